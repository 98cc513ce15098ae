/*
 * Holds one client connection's identity and permissions: its buffered channel, client and group
 * codes, address, session type, per-service flags, per-type session caps and priorities. The
 * fields have no locking. EBServerSessionManager reads the type, client code and matching cap from
 * the thread calling addSession, and a dispatcher reads the channel, crypto method and report flag
 * from its own thread. A session handed over through addSessionToDispatcher goes through a
 * concurrent queue, so fields set before that call are visible to the dispatcher thread.
 */
package ib.bridge.server.session;

import ib.frame.net.wrapper.BufferedSocketChannelWrapper;

/**
 * A client session handed to a dispatcher after authentication.
 */
public class EBServerSession {

	/**
	 * Fixed at construction; the manager whose addSession and closeSession govern this session.
	 */
	private final EBServerSessionManager sessionManager;
	/**
	 * Null until setReadableSocketChannel. addSession, dispatcher registration and closeSession
	 * all dereference it, so a session needs its channel before it is added anywhere.
	 */
	private BufferedSocketChannelWrapper socketChannel = null;
	private String clientId = null;
	/**
	 * Groups sessions for the per-client cap in addSession, compared with Objects.equals so two
	 * null codes count as one client. It also names the report queue folder report/<clientCode>/.
	 */
	private String clientCode = null;
	private String groupCode = null;
	private String clientType = null;
	private String clientIpAddr = null;
	private int clientPort = 0;
	private String connTime = null;
	private int listenerIdx = 0;
	private int listenerPort = 0;
	private boolean useBilling = false;
	private boolean useSpamCheck = false;
	private boolean useTranInfo = false;
	private int pduVersion = 0;
	/**
	 * One of 1001 MTS, 1002 MTR, 1003 SMO or 1004 MMO; any other value gives a cap of 0, so
	 * addSession refuses the session.
	 */
	private int sessionType = 0;
	private String bridgeId = null;
	/**
	 * When false, the MTR dispatcher's idle pass skips this session and leaves its client's
	 * reports queued.
	 */
	private boolean reportRecvYn = false;
	private String clientVersion = null;
	private String sessionCharset = null;
	/**
	 * Passed with getSymmKey to the PDU builder on every read of this session.
	 */
	private int cryptoMethod = 0;
	private boolean useSmsMt = false;
	private boolean useCallbackUrl = false;
	private boolean useMmsMt = false;
	private boolean useSmsMo = false;
	private boolean useMmsMo = false;
	/**
	 * Per-client caps by type. The default of 0 makes addSession refuse every session of that
	 * type, since count starts at 0 and 0 >= 0. With maxMtrSessionCnt 2 and two MTR sessions of
	 * the same client already added, a third gets 1006.
	 */
	private int maxMtsSessionCnt = 0;
	private int maxMtrSessionCnt = 0;
	private int maxSmoSessionCnt = 0;
	private int maxMmoSessionCnt = 0;
	private int prioritySmsSlow = 0;
	private int prioritySmsFast = 0;
	private int prioritySmsReal = 0;
	private int priorityUrlSlow = 0;
	private int priorityUrlFast = 0;
	private int priorityUrlReal = 0;
	private int priorityMmsSlow = 0;
	private int priorityMmsFast = 0;
	private int priorityMmsReal = 0;

	public EBServerSession(EBServerSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public EBServerSessionManager getSessionManager() {
		return sessionManager;
	}

	public BufferedSocketChannelWrapper getSocketChannel() {
		return socketChannel;
	}

	/**
	 * Only stores the wrapper; the dispatcher thread registers the channel for OP_READ later.
	 */
	public void setReadableSocketChannel(BufferedSocketChannelWrapper socketChannel) {
		this.socketChannel = socketChannel;
	}

	/**
	 * Nothing sets the symmetric key, so sessions run plain; always null.
	 */
	public byte[] getSymmKey() {
		return null;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientIpAddr() {
		return clientIpAddr;
	}

	public void setClientIpAddr(String clientIpAddr) {
		this.clientIpAddr = clientIpAddr;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public void setConnTime(String connTime) {
		this.connTime = connTime;
	}

	public void setListenerIdx(int listenerIdx) {
		this.listenerIdx = listenerIdx;
	}

	public void setListenerPort(int listenerPort) {
		this.listenerPort = listenerPort;
	}

	public boolean getUseBilling() {
		return useBilling;
	}

	public void setUseBilling(boolean useBilling) {
		this.useBilling = useBilling;
	}

	public boolean getUseSpamCheck() {
		return useSpamCheck;
	}

	public void setUseSpamCheck(boolean useSpamCheck) {
		this.useSpamCheck = useSpamCheck;
	}

	public boolean getUseTranInfo() {
		return useTranInfo;
	}

	public void setUseTranInfo(boolean useTranInfo) {
		this.useTranInfo = useTranInfo;
	}

	public void setPduVersion(int pduVersion) {
		this.pduVersion = pduVersion;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public boolean getReportRecvYn() {
		return reportRecvYn;
	}

	public void setReportRecvYn(boolean reportRecvYn) {
		this.reportRecvYn = reportRecvYn;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setSessionCharset(String sessionCharset) {
		this.sessionCharset = sessionCharset;
	}

	public int getCryptoMethod() {
		return cryptoMethod;
	}

	public void setCryptoMethod(int cryptoMethod) {
		this.cryptoMethod = cryptoMethod;
	}

	public boolean getUseSmsMt() {
		return useSmsMt;
	}

	public void setUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public boolean getUseCallbackUrl() {
		return useCallbackUrl;
	}

	public void setUseCallbackUrl(boolean useCallbackUrl) {
		this.useCallbackUrl = useCallbackUrl;
	}

	public boolean getUseMmsMt() {
		return useMmsMt;
	}

	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public void setUseSmsMo(boolean useSmsMo) {
		this.useSmsMo = useSmsMo;
	}

	public void setUseMmsMo(boolean useMmsMo) {
		this.useMmsMo = useMmsMo;
	}

	public int getMaxMtsSessionCnt() {
		return maxMtsSessionCnt;
	}

	public void setMaxMtsSessionCnt(int maxMtsSessionCnt) {
		this.maxMtsSessionCnt = maxMtsSessionCnt;
	}

	public int getMaxMtrSessionCnt() {
		return maxMtrSessionCnt;
	}

	public void setMaxMtrSessionCnt(int maxMtrSessionCnt) {
		this.maxMtrSessionCnt = maxMtrSessionCnt;
	}

	public int getMaxSmoSessionCnt() {
		return maxSmoSessionCnt;
	}

	public void setMaxSmoSessionCnt(int maxSmoSessionCnt) {
		this.maxSmoSessionCnt = maxSmoSessionCnt;
	}

	public int getMaxMmoSessionCnt() {
		return maxMmoSessionCnt;
	}

	public void setMaxMmoSessionCnt(int maxMmoSessionCnt) {
		this.maxMmoSessionCnt = maxMmoSessionCnt;
	}

	public void setPrioritySmsSlow(int prioritySmsSlow) {
		this.prioritySmsSlow = prioritySmsSlow;
	}

	public void setPrioritySmsFast(int prioritySmsFast) {
		this.prioritySmsFast = prioritySmsFast;
	}

	public void setPrioritySmsReal(int prioritySmsReal) {
		this.prioritySmsReal = prioritySmsReal;
	}

	public void setPriorityUrlSlow(int priorityUrlSlow) {
		this.priorityUrlSlow = priorityUrlSlow;
	}

	public void setPriorityUrlFast(int priorityUrlFast) {
		this.priorityUrlFast = priorityUrlFast;
	}

	public void setPriorityUrlReal(int priorityUrlReal) {
		this.priorityUrlReal = priorityUrlReal;
	}

	public void setPriorityMmsSlow(int priorityMmsSlow) {
		this.priorityMmsSlow = priorityMmsSlow;
	}

	public void setPriorityMmsFast(int priorityMmsFast) {
		this.priorityMmsFast = priorityMmsFast;
	}

	public void setPriorityMmsReal(int priorityMmsReal) {
		this.priorityMmsReal = priorityMmsReal;
	}
}
