/*
 * Tracks a listener's dispatched sessions keyed by socket channel. It caps sessions per client and
 * type on add, and rolls back a session's open transaction on close.
 */
package ib.bridge.server.session;

import ib.bridge.server.socket.transaction.TransactionManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dispatched sessions of a listener, by channel.
 */
public class EBServerSessionManager {

	static final Logger logger = LoggerFactory.getLogger(EBServerSessionManager.class);

	/**
	 * A ConcurrentHashMap lets closeSession remove entries without the lock that addSession holds.
	 */
	private final Map<SocketChannel, EBServerSession> sessions = new ConcurrentHashMap<SocketChannel, EBServerSession>();
	private final TransactionManager tranManager;

	public EBServerSessionManager(TransactionManager tranManager) {
		this.tranManager = tranManager;
	}

	/**
	 * 1000 when added; 1006 when the client already holds its maximum sessions of the type.
	 */
	public synchronized int addSession(EBServerSession session) {
		// Scans every session for the same type and client code. The method is synchronized so two
		// concurrent adds can't both pass the cap. With a cap of 1 and one matching session, count
		// 1 >= 1 gives 1006.
		int count = 0;
		for (EBServerSession s : sessions.values()) {
			if (s.getSessionType() == session.getSessionType() && Objects.equals(s.getClientCode(), session.getClientCode())) {
				count++;
			}
		}
		if (count >= getMaxSessionCnt(session)) {
			logger.info("SESSION LIMIT. [CC={}/type={}/count={}]", session.getClientCode(), session.getSessionType(), count);
			return 1006;
		}
		sessions.put(session.getSocketChannel().getChannel(), session);
		return 1000;
	}

	/**
	 * Rolls back the session's open transaction, drops the session and closes the channel.
	 */
	public void closeSession(SocketChannel sc) {
		// A channel that was never added gives null here, and it is still closed below.
		EBServerSession session = sessions.remove(sc);
		if (session != null) {
			tranManager.rollbackTransaction(session);
			logger.info("SESSION CLOSE. [CC={}/type={}/{}:{}]", session.getClientCode(), session.getSessionType(), session.getClientIpAddr(), session.getClientPort());
		}
		try {
			// A close error is ignored because the session is already out of the map.
			sc.close();
		} catch (IOException e) {
		}
	}

	private static int getMaxSessionCnt(EBServerSession session) {
		switch (session.getSessionType()) {
		case 1001: return session.getMaxMtsSessionCnt();
		case 1002: return session.getMaxMtrSessionCnt();
		case 1003: return session.getMaxSmoSessionCnt();
		case 1004: return session.getMaxMmoSessionCnt();
		default: return 0;
		}
	}
}
