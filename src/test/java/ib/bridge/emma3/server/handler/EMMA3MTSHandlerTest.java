/*
 * Sends messages on an authenticated MTS session and checks the answer codes and what lands on the
 * shared send queue. mts() creates, keys and authenticates a client and clears the queue, and
 * fill, mms and file build requests. queued() drains the send queue and keeps only this client's
 * requests, so each check sees only what the last requests added. MMS requests that name an
 * unknown attachment key ask for the file first and are queued only once it has been uploaded.
 */
package ib.bridge.emma3.server.handler;

import static ib.bridge.emma3.BridgeTestSupport.drain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.bridge.emma3.BridgeTestSupport;
import ib.bridge.emma3.BridgeTestSupport.Client;
import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.billing.callback.BridgeBillingCallback;
import ib.bridge.server.billing.callback.BridgeBillingResult;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.MPduTranInfo;
import ib.pdu.bridge.socket.EMBPduMtMmsReq;
import ib.pdu.bridge.socket.EMBPduMtReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.emma3.MMGPStructAttachFileInfo;
import ib.pdu.emma3.MMGPStructAttachFileKey;
import ib.pdu.emma3.MMGPStructContentInfo;
import ib.pdu.emma3.MMGPStructRecipientInfo;
import ib.pdu.emma3.MMGPduMtFileReq;
import ib.pdu.emma3.MMGPduMtFileRes;
import ib.pdu.emma3.MMGPduMtMmsReq;
import ib.pdu.emma3.MMGPduMtMmsRes;
import ib.pdu.emma3.MMGPduMtReq;
import ib.pdu.emma3.MMGPduMtRes;
import ib.pdu.emma3.MMGPduMtSmsReq;
import ib.pdu.emma3.MMGPduMtSmsRes;
import ib.pdu.emma3.MMGPduMtUrlReq;
import ib.pdu.emma3.MMGPduMtUrlRes;
import ib.pdu.emma3.MMGPduSesChkReq;
import ib.pdu.emma3.MMGPduSesChkRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Messages sent on an authenticated MTS session.
 */
class EMMA3MTSHandlerTest {

	@Test
	void smsIsQueuedWithItsTranInfo() throws Exception {
		// use_tran_info Y makes the server also put a transaction record on tran DB queue 0,
		// linked to the message by its credit key.
		try (Client client = mts("t_sms", "use_tran_info", "Y")) {
			MMGPduMtSmsRes res = (MMGPduMtSmsRes) send(client, fill(new MMGPduMtSmsReq(), "s1", true));
			assertEquals(1000, res.getMtResCode());
			assertEquals("s1", res.getClientMsgKey());

			EMBPduMtSmsReq queued = (EMBPduMtSmsReq) queued(client).get(0);
			assertEquals("hello", queued.getContent());
			assertEquals("01012345678", queued.getReceipientInfos().get(0).getRecipientNum());
			// With billing off, the queued message carries bill status "0".
			assertEquals("0", queued.getBillStatus());
			MPduTranInfo tranInfo = (MPduTranInfo) mine(client, drain(TranQueFactory.getTranDBQueInstance(0))).get(0);
			assertEquals(queued.getCreditKey(), tranInfo.getCreditKey());
			assertEquals(1, tranInfo.getTrancnt());
		}
	}

	@Test
	void urlIsQueued() throws Exception {
		try (Client client = mts("t_url")) {
			assertEquals(1000, ((MMGPduMtUrlRes) send(client, fill(new MMGPduMtUrlReq(), "u1", true))).getMtResCode());
			assertTrue(queued(client).get(0) instanceof EMBPduMtUrlReq);
		}
	}

	@Test
	void mmsAsksForMissingFileOnceAndLmsIsQueuedAtOnce() throws Exception {
		try (Client client = mts("t_mms")) {
			String seq = Long.toString(System.currentTimeMillis());
			String key = seq + "_2026?12@a.jpg";
			MMGPduMtMmsRes res = (MMGPduMtMmsRes) send(client, mms("m1", key));
			// The file behind the key is missing, so the answer lists the key back and nothing is
			// queued yet.
			assertEquals(key, res.getAttachFileKeys().getAttachFileKeyList().get(0).getAttachFileKey());
			MMGPduMtFileRes fileRes = (MMGPduMtFileRes) send(client, file("m1", key, "a.jpg", new byte[] { 1, 2, 3 }, 3));
			assertEquals(1000, fileRes.getMtResCode());
			assertTrue(new File("./attachfiles/mmsmt/client_" + client.code + "/2026/12/" + seq + "@a.jpg").exists());
			EMBPduMtMmsReq queued = (EMBPduMtMmsReq) queued(client).get(0);
			// The queued MMS carries the bridge form of the key: bridge id, seq, client directory,
			// then the '?' path with the file name.
			assertEquals("BRIDGE01_" + seq + "_client_" + client.code + "?2026?12@a.jpg", queued.getAttachFileKeys().get(0));

			// The file now exists, so a second MMS with the same key asks for nothing and is
			// queued at once.
			res = (MMGPduMtMmsRes) send(client, mms("m2", key));
			assertEquals(1000, res.getMtResCode());
			assertEquals(0, res.getAttachFileKeys().getAttachFileKeyList().size());
			assertEquals(1, queued(client).size());

			// Without any attachment key the request is treated as LMS and queued straight away.
			res = (MMGPduMtMmsRes) send(client, mms("l1", null));
			assertEquals(1000, res.getMtResCode());
			assertEquals("l1", queued(client).get(0).getClientMsgKey());
		}
	}

	@Test
	void sessionCheckIsEchoed() throws Exception {
		try (Client client = mts("t_chk")) {
			MMGPduSesChkReq req = new MMGPduSesChkReq();
			req.setClientMsgKey("c1");
			assertEquals("c1", ((MMGPduSesChkRes) send(client, req)).getClientMsgKey());
		}
	}

	@Test
	void refusedRequestsAnswerWithTheirOwnResponse() throws Exception {
		// URL and MMS are switched off for this client, so both are refused with 1009, each in the
		// response type matching its request.
		try (Client client = mts("t_refuse", "use_urlmt", "N", "use_mmsmt", "N")) {
			MMGPduMtRes res = (MMGPduMtRes) send(client, fill(new MMGPduMtUrlReq(), "r1", true));
			assertTrue(res instanceof MMGPduMtUrlRes);
			assertEquals(1009, res.getMtResCode());
			res = (MMGPduMtRes) send(client, mms("r2", null));
			assertTrue(res instanceof MMGPduMtMmsRes);
			assertEquals(1009, res.getMtResCode());
		}
		try (Client client = mts("t_norcpt")) {
			// A request with no recipient is refused with 1010 and nothing is queued.
			assertEquals(1010, ((MMGPduMtRes) send(client, fill(new MMGPduMtSmsReq(), "r3", false))).getMtResCode());
			assertEquals(0, queued(client).size());
		}
	}

	@Test
	void unpaidBillingIsRefused() throws Exception {
		// Static and shared, so the finally block resets it and the billing result, keeping later
		// tests on the default unpaid answer with billing off.
		BridgeTestSupport.billingOn = true;
		try (Client client = mts("t_bill", "credit_check_yn", "Y")) {
			// credit_check_yn Y and the default EXCEED answer give 1002; after SUCCESS the message
			// is accepted and queued with bill status "2".
			assertEquals(1002, ((MMGPduMtRes) send(client, fill(new MMGPduMtSmsReq(), "b1", true))).getMtResCode());
			BridgeBillingCallback.setResult(BridgeBillingResult.SUCCESS);
			assertEquals(1000, ((MMGPduMtRes) send(client, fill(new MMGPduMtSmsReq(), "b2", true))).getMtResCode());
			assertEquals("2", ((EMBPduMtReq) queued(client).get(0)).getBillStatus());
		} finally {
			BridgeBillingCallback.setResult(BridgeBillingResult.EXCEED);
			BridgeTestSupport.billingOn = false;
		}
	}

	@Test
	void badAttachmentsAreRefusedInOrder() throws Exception {
		try (Client client = mts("t_badfile")) {
			byte[] data = { 1 };
			// The checks run in this order: empty key 1014, empty content 1017 even with an empty
			// name, empty name 1015, then size 0 1016; none of them queues anything.
			assertEquals(1014, uploadCode(client, "1_x@a.jpg", file("f", "", "a.jpg", data, 1)));
			assertEquals(1017, uploadCode(client, "2_x@a.jpg", file("f", "2_x@a.jpg", "", new byte[0], 1)));
			assertEquals(1015, uploadCode(client, "3_x@a.jpg", file("f", "3_x@a.jpg", "", data, 1)));
			assertEquals(1016, uploadCode(client, "4_x@a.jpg", file("f", "4_x@a.jpg", "a.jpg", data, 0)));
			assertEquals(0, queued(client).size());
		}
	}

	private static int uploadCode(Client client, String key, MMGPduMtFileReq fileReq) throws Exception {
		// Each upload is preceded by an MMS naming the key, so the server expects a file before
		// the bad one arrives.
		send(client, mms("f", key));
		return ((MMGPduMtFileRes) send(client, fileReq)).getMtResCode();
	}

	static Client mts(String id, String... columnValues) throws Exception {
		Client client = new Client(id, columnValues).storeKey();
		assertEquals(1000, client.auth("MTS"));
		// Drains what is already on the send queue so later calls to queued() see only this test's
		// messages.
		queued(client);
		return client;
	}

	static BridgePdu send(Client client, BridgePdu req) throws Exception {
		// Exactly one answer is read per request, so a request the server does not answer makes
		// the read fail instead of returning.
		client.write(req.encode());
		return client.read();
	}

	static <T extends MMGPduMtReq> T fill(T req, String msgKey, boolean withRecipient) {
		req.setClientMsgKey(msgKey);
		req.setContentInfo(new MMGPStructContentInfo(0, "hello"));
		req.setCallback("0212345678");
		if (withRecipient) {
			req.getRecipients().addRecipientInfo(new MMGPStructRecipientInfo("01012345678"));
		}
		return req;
	}

	static MMGPduMtMmsReq mms(String msgKey, String fileKey) {
		MMGPduMtMmsReq req = fill(new MMGPduMtMmsReq(), msgKey, true);
		req.setSubject("subject");
		if (fileKey != null) {
			req.getAttachFileKeys().addAttachFileKey(new MMGPStructAttachFileKey(fileKey));
		}
		return req;
	}

	/**
	 * The declared size is set apart from the content length, so a test can send a size that does
	 * not match the bytes.
	 */
	static MMGPduMtFileReq file(String msgKey, String fileKey, String name, byte[] content, int size) {
		MMGPStructAttachFileInfo info = new MMGPStructAttachFileInfo();
		info.setAttachFileKey(new MMGPStructAttachFileKey(fileKey));
		info.setAttachFileName(name);
		info.setAttahFileContent(content);
		info.setAttachFileSize(size);
		MMGPduMtFileReq req = new MMGPduMtFileReq();
		req.setClientMsgKey(msgKey);
		req.getAttachFileInfos().addAttachFileInfo(info);
		return req;
	}

	/**
	 * The client's EMB requests taken from the send queue.
	 */
	static List<EMBPduMtReq> queued(Client client) throws Exception {
		List<EMBPduMtReq> mine = new ArrayList<EMBPduMtReq>();
		// The send queue is shared and drained whole, so entries of other clients are taken off
		// and dropped here.
		for (BridgePdu pdu : mine(client, drain(TranQueFactory.getSendQueInstance()))) {
			mine.add((EMBPduMtReq) pdu);
		}
		return mine;
	}

	static List<BridgePdu> mine(Client client, List<BridgePdu> pdus) {
		List<BridgePdu> mine = new ArrayList<BridgePdu>();
		for (BridgePdu pdu : pdus) {
			// Anything that is not an EMBPduMtReq is cast to MPduTranInfo, so this works only on
			// queues holding those two types.
			String code = pdu instanceof EMBPduMtReq ? ((EMBPduMtReq) pdu).getClientCode() : ((MPduTranInfo) pdu).getClientCode();
			if (client.code.equals(code)) {
				mine.add(pdu);
			}
		}
		return mine;
	}
}
