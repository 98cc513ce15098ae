package ib.bridge.queue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.BridgePdu;

import java.util.HashMap;
import java.util.Map;

/**
 * One cached queue per folder under que.root of bridge.cf (default ./que/).
 */
public class TranQueFactory {

	/**
	 * Only touched under getQueInstance's lock; holds one queue object per folder for the life of
	 * the process.
	 */
	private static final Map<String, IBFlexNIOQue> ques = new HashMap<String, IBFlexNIOQue>();

	/** que/send/: accepted messages going upstream. */
	public static IBFlexNIOQue getSendQueInstance() throws SysException {
		return getQueInstance("send/");
	}

	/** que/tran/: accepted messages of async transactions. */
	public static IBFlexNIOQue getTranQueInstance() throws SysException {
		return getQueInstance("tran/");
	}

	/** que/trandb/&lt;n&gt;/: transaction records for the database. */
	public static IBFlexNIOQue getTranDBQueInstance(int n) throws SysException {
		return getQueInstance("trandb/" + n + "/");
	}

	/** que/report/&lt;clientCode&gt;/: reports waiting for the client's MTR sessions. */
	public static IBFlexNIOQue getReportQueInstance(String clientCode) throws SysException {
		return getQueInstance("report/" + clientCode + "/");
	}

	/**
	 * Puts the PDU as an IBPduWrapper (class name + packet) at the tail of the queue.
	 */
	public static void putPdu(IBFlexNIOQue que, BridgePdu pdu) throws SysException {
		IBPduWrapper wrapper = new IBPduWrapper();
		wrapper.setPduType(pdu.getClass().getName());
		wrapper.setPduBytes(pdu.encode());
		que.putToTail(wrapper.encode());
	}

	/**
	 * synchronized so two callers asking for a new folder at once share one queue object.
	 */
	private static synchronized IBFlexNIOQue getQueInstance(String folder) throws SysException {
		IBFlexNIOQue que = ques.get(folder);
		if (que == null) {
			String root = IBConfiguration.getInstance("bridge.cf").get("que.root", "./que/");
			// Adds a slash only when que.root lacks one: "./q" with "send/" gives "./q/send/".
			que = new IBFlexNIOQue(root + (root.endsWith("/") ? "" : "/") + folder);
			ques.put(folder, que);
		}
		return que;
	}
}
