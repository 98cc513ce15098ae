package ib.bridge.server.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ib.bridge.server.socket.transaction.TransactionManager;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;

import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

class EBServerSessionManagerTest {

	@Test
	void clientHoldsAtMostItsMaximumSessionsOfAType() throws Exception {
		EBServerSessionManager manager = new EBServerSessionManager(new TransactionManager());
		assertEquals(1000, manager.addSession(session(manager, 1001)));
		assertEquals(1006, manager.addSession(session(manager, 1001)));
		assertEquals(1000, manager.addSession(session(manager, 1002)));
	}

	private static EBServerSession session(EBServerSessionManager manager, int sessionType) throws Exception {
		EBServerSession session = new EBServerSession(manager);
		session.setClientCode("C1");
		session.setSessionType(sessionType);
		session.setMaxMtsSessionCnt(1);
		session.setMaxMtrSessionCnt(1);
		session.setReadableSocketChannel(BufferedSocketChannelWrapper.getWrapper(SocketChannel.open()));
		return session;
	}
}
