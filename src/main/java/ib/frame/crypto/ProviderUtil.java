package ib.frame.crypto;

import java.security.Provider;
import java.security.Security;

public class ProviderUtil {

	private static final String BC_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Registers the BouncyCastle provider ("BC") by class name, unless it is already there.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void addProvider() throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// The check and the add run under the class lock, so repeated calls register the provider
		// at most once.
		if (Security.getProvider("BC") != null) {
			return;
		}
		// Loaded by name, so the BouncyCastle classes are needed only when this runs; otherwise
		// ClassNotFoundException.
		Security.addProvider((Provider) Class.forName(BC_CLASS).newInstance());
	}
}
