package ib.bridge.server.factory;

/**
 * Base of the factories that make a bridge's parts.
 */
public abstract class AbstractUnitFactory {

	/**
	 * Null until a subclass constructor sets it; AbstractSocketUnitFactory reads it from
	 * bridge.id.
	 */
	protected String bridgeId = null;

	public String getBridgeId() {
		return bridgeId;
	}
}
