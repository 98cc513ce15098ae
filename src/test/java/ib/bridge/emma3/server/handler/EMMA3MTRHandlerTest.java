/*
 * Checks that a delivery report put on the client's report queue reaches its MTR session and stays
 * queued until the client answers it with 1000. Answering 1001 first makes the server resend the
 * same report. Once 1000 arrives, the queue empties and nothing more is sent.
 */
package ib.bridge.emma3.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ib.bridge.emma3.BridgeTestSupport;
import ib.bridge.emma3.BridgeTestSupport.Client;
import ib.bridge.queue.TranQueFactory;
import ib.frame.collection.IBFlexNIOQue;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma3.MMGPduMtReportReq;
import ib.pdu.emma3.MMGPduMtReportRes;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Delivery reports handed to an MTR session.
 */
class EMMA3MTRHandlerTest {

	@Test
	void reportReachesTheClientAndStaysQueuedUntilAnswered1000() throws Exception {
		try (Client client = new Client("t_report").storeKey()) {
			IBFlexNIOQue que = TranQueFactory.getReportQueInstance(client.code);
			// Clears reports left by earlier runs so the only report on the queue is the one put
			// below.
			BridgeTestSupport.drain(que);
			assertEquals(1000, client.auth("MTR"));
			EMBPduMtReportReq report = new EMBPduMtReportReq();
			report.setReportType(0);
			report.setClientMsgKey("k9");
			report.setRecipientNum("01012345678");
			report.setDateRslt("20261212100000");
			report.setBridgeId("BRIDGE01");
			report.addDivisionKey("etag");
			// An empty second division key comes out as a null bridge tag, while the first becomes
			// the EMMA tag.
			report.addDivisionKey("");
			TranQueFactory.putPdu(que, report);

			MMGPduMtReportReq sent = answer(client, 1001);
			// Report type 0 on the queue reaches the client as 1001.
			assertEquals(1001, sent.getReportType());
			assertEquals("k9", sent.getClientMsgKey());
			assertEquals("etag", sent.getEmmaTag());
			assertNull(sent.getBridgeTag());

			// After the 1001 answer the same report arrives again; the 1000 answer is what lets
			// the server remove it.
			assertEquals("k9", answer(client, 1000).getClientMsgKey());
			// Gives the server time to handle the 1000 answer before the queue size is checked.
			Thread.sleep(300);
			assertEquals(0, que.size());
			// On a non-blocking channel 0 means no data and no end of stream: the connection is
			// still open and no further report was sent.
			assertEquals(0, client.sc.read(ByteBuffer.allocate(1)));
		}
	}

	private static MMGPduMtReportReq answer(Client client, int resCode) throws Exception {
		MMGPduMtReportReq sent = (MMGPduMtReportReq) client.read();
		MMGPduMtReportRes res = new MMGPduMtReportRes();
		res.setClientMsgKey(sent.getClientMsgKey());
		res.setMtResCode(resCode);
		client.write(res.encode());
		return sent;
	}
}
