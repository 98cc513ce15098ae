/*
 * Runs the opening handshake on one freshly accepted socket. It reads a public-key request,
 * answers with the server public key, a random int and the server time in seconds, then reads one
 * more request decoded with the server private key. Each of the four supported follow-up requests
 * is checked by comparing client-supplied bytes with clientId, the random value and the server
 * time joined by underscores, and a pooled auth handler supplies the client's records. A
 * successful client-auth request becomes a session, is registered with the session manager and is
 * handed to a dispatcher picked round-robin for its session type, which keeps the socket open. The
 * other requests write one response and close the socket, and an unsupported request or any
 * exception also ends in a close.
 */
package ib.bridge.emma3.server.handler;

import ib.bridge.emma3.authentication.EMMA3AuthHandler;
import ib.bridge.emma3.authentication.EMMA3BlockInfoResult;
import ib.bridge.emma3.authentication.EMMA3ClientAuthResult;
import ib.bridge.emma3.authentication.EMMA3RunInfoResult;
import ib.bridge.emma3.constant.EMMA3ServerConst;
import ib.bridge.emma3.pdu.util.EMMA3PduBuilder;
import ib.bridge.emma3.server.EMMA3BridgeServer;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.bridge.server.socket.worker.AbstractDispatcherPool;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.emma3.MMGPduAuthClientReq;
import ib.pdu.emma3.MMGPduAuthClientRes;
import ib.pdu.emma3.MMGPduBlockInfoReq;
import ib.pdu.emma3.MMGPduBlockInfoRes;
import ib.pdu.emma3.MMGPduCrypto;
import ib.pdu.emma3.MMGPduPublicKeyRegReq;
import ib.pdu.emma3.MMGPduPublicKeyRegRes;
import ib.pdu.emma3.MMGPduPublicKeyReq;
import ib.pdu.emma3.MMGPduPublicKeyRes;
import ib.pdu.emma3.MMGPduRunInfoReq;
import ib.pdu.emma3.MMGPduRunInfoRes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3AcceptHandler extends AbstractAcceptHandler {

	/**
	 * Static, so all handler instances share one logger.
	 */
	static final Logger logger = LoggerFactory.getLogger(EMMA3AcceptHandler.class);

	private EMMA3PduBuilder pduBuilder = null;
	private EMMA3BridgeServer server = null;
	/**
	 * Captured once at construction and null when the channel or its socket is null; every log
	 * line then prints empty strings instead of address and port.
	 */
	private InetSocketAddress remoteAddress = null;

	public EMMA3AcceptHandler(AbstractDispatcher dispatcher, SocketChannel sc, AbstractSocketUnitFactory unitFactory) throws IBException {

		super(dispatcher, sc, unitFactory);
		// Both casts require the factory to hand out EMMA3 types, otherwise the constructor fails
		// with ClassCastException.
		this.pduBuilder = (EMMA3PduBuilder) unitFactory.getPduBuilderInstance();
		this.server = (EMMA3BridgeServer) unitFactory.getBridgeServerInstacne();

		if(sc != null && sc.socket() != null){
			this.remoteAddress = (InetSocketAddress) sc.socket().getRemoteSocketAddress(); 
		}
	}

	/**
	 * The whole exchange runs on the calling thread, and each read blocks for up to
	 * DEFAULT_SOCKET_READ_TIMEOUT.
	 */
	public void run() {

		BridgePdu recvPdu = null;

		try {
			logger.debug("auth run start.");
			// The first PDU is decoded without the server private key.
			recvPdu = pduBuilder.decodePdu(sc, EMMA3ServerConst.DEFAULT_SOCKET_READ_TIMEOUT);

			MMGPduPublicKeyReq publicKeyReq = null;
			MMGPduPublicKeyRes publicKeyRes = null;

			// Only a public-key request may open the exchange; anything else goes to
			// processNotSupportPdu, which throws into the catch below that closes the socket.
			if(recvPdu instanceof MMGPduPublicKeyReq){
				logger.info("PUBLIC KEY REQ RECV. [{}:{}]", (remoteAddress != null) ? remoteAddress.getAddress() : "", (remoteAddress != null) ? remoteAddress.getPort() : "" );
				publicKeyReq = (MMGPduPublicKeyReq)recvPdu;
				publicKeyRes = new MMGPduPublicKeyRes();

				byte[] publicKey = server.getServerPubKey();
				// randomValue and serverTime exist only as locals of this run and are passed to
				// the second-step handler, so the expected challenge string is valid for this one
				// connection only.
				int randomValue = (new SecureRandom()).nextInt();
				// Epoch seconds, truncated to int.
				int serverTime = (int)(System.currentTimeMillis() / 1000l);

				publicKeyRes.setPublicKey(publicKey);
				publicKeyRes.setRandomValue(randomValue);
				publicKeyRes.setServerTime(serverTime);

				writePdu(publicKeyRes.encode());
				logger.info("PUBLIC KEY RES SEND. [{}:{}]", (remoteAddress != null) ? remoteAddress.getAddress() : "", (remoteAddress != null) ? remoteAddress.getPort() : "" );
				// The second PDU is decoded with the server private key, so the client must use
				// the public key sent just above.
				recvPdu = pduBuilder.decodePdu(sc, server.getServerPriKey(), EMMA3ServerConst.DEFAULT_SOCKET_READ_TIMEOUT);

				if(recvPdu instanceof MMGPduAuthClientReq){
					processAuthClientReq((MMGPduAuthClientReq) recvPdu, randomValue, serverTime);
				}else if(recvPdu instanceof MMGPduPublicKeyRegReq){
					processPublicKeyRegReq((MMGPduPublicKeyRegReq) recvPdu, randomValue, serverTime);
				}else if(recvPdu instanceof MMGPduRunInfoReq){
					processRunInfoReq((MMGPduRunInfoReq) recvPdu, randomValue, serverTime);
				}else if(recvPdu instanceof MMGPduBlockInfoReq){
					processBlockInfoReq((MMGPduBlockInfoReq) recvPdu, randomValue, serverTime);
				}else{
					// A second request outside the four handled types also throws and closes the
					// socket.
					processNotSupportPdu();
				}
			}else{
				processNotSupportPdu();
			}
		} catch (NetException e) {
			// Each catch branch logs and closes the socket; the order runs from the narrower
			// exception types to Exception.
			logger.error("NetException occurred when accepting connection.", e);
			closeChannel(sc);
		} catch (PduException e) {
			logger.error("IBException occurred when accepting connection.", e);
			closeChannel(sc);
		} catch (IBException e) {
			logger.error("IBException occurred when accepting connection.", e);
			closeChannel(sc);
		} catch (Exception e) {
			logger.error("Exception occurred when accepting connection.", e);
			closeChannel(sc);
		}
	}

	/**
	 * Builds the auth result from the handler, checks the challenge and the session type,
	 * dispatches a session on 1000, then writes the code back; the socket is closed unless the
	 * final code is 1000.
	 */
	private void processAuthClientReq(MMGPduAuthClientReq authClientReq, int randomValue, int serverTime) throws Exception{

		int cryptoMethod;
		EMMA3ClientAuthResult result = null;
		MMGPduAuthClientRes authClientRes = new MMGPduAuthClientRes();

		// request message
		String clientId = authClientReq.getClientId(); 
		// Raw client value; it is mapped to cryptoMethod below, and values other than SEED or AES
		// end up as CRYPTO_NONE.
		int cryptoMethod_ = authClientReq.getCryptoMethod(); 
		short cryptoKeySize = authClientReq.getCryptoKeySize(); 
		String sessionType = authClientReq.getSessionType(); 
		String pduVersion = authClientReq.getPduVersion(); 
		String emmaVersion = authClientReq.getEmmaVersion(); 
		String sessionCharset = authClientReq.getSessionCharset(); 

		logger.info("CLIENT AUTH. [id:{}/cryto:{}({})/sessionType:{}/pdu:{}/emma:{}/charset:{}/ip:{}/port:{}]"
				, clientId, cryptoMethod_, cryptoKeySize, sessionType, pduVersion, emmaVersion, sessionCharset, (remoteAddress != null) ? remoteAddress.getAddress() : "", (remoteAddress != null) ? remoteAddress.getPort() : "" );

		// handler
		EMMA3AuthHandler authHandler = null;

		// Polls the factory until it returns a handler, sleeping 10 ms after each try, including
		// the successful one; there is no timeout, so an exhausted pool blocks this thread.
		while(authHandler == null){
			authHandler = (EMMA3AuthHandler)unitFactory.getAuthHandlerInstance();
			ThreadUtil.sleep(10L);
		}
		try {
			result = authHandler.processClientAuth(clientId);
		} finally {
			// Returned in finally so an exception from processClientAuth does not keep the handler
			// out of the pool.
			unitFactory.finishAuthHandlerInstance(authHandler);
		}

		// This value is overwritten on every branch below; at this point only the client public
		// key matters.
		int authResCode = result.getAuthResCode();
		// Used to decode the client's challenge bytes, so the handler's result must carry the key
		// registered for clientId.
		byte[] clientPubKey = result.getClientPubKey();
		
		result.setPduVersion(StringUtil.parseIntIgnoreChar(pduVersion));
		result.setEmmaVersion(emmaVersion);
		result.setSessionCharset(sessionCharset);

		// setting crypto method; unknown values fall back to 1000
		if(cryptoMethod_ == MMGPduCrypto.CRYPTO_NONE){
			cryptoMethod = MMGPduCrypto.CRYPTO_NONE;
		}else if(cryptoMethod_ == MMGPduCrypto.CRYPTO_SEED){
			cryptoMethod = MMGPduCrypto.CRYPTO_SEED;
		}else if(cryptoMethod_ == MMGPduCrypto.CRYPTO_AES){
			cryptoMethod = MMGPduCrypto.CRYPTO_AES;
		}else{
			cryptoMethod = MMGPduCrypto.CRYPTO_NONE;
		}
		// Stored on the result so that dispatchSession can copy it onto the session.
		result.setCryptoMethod(cryptoMethod);

		// authResCode check
		byte[] CI_RV_ST = authClientReq.getCI_RV_ST(clientPubKey); 
		// Expected bytes for this connection; for clientId "abc", random 42 and time 500 they are
		// the bytes of "abc_42_500".
		byte[] expectCI_RV_ST = getCI_RV_ST(clientId, randomValue, serverTime);

		// A mismatch answers 1002 and skips the session-type check.
		if(!Arrays.equals(CI_RV_ST, expectCI_RV_ST)){
			authResCode = 1002;
			logger.error("CI_RV_ST DOES NOT MATCH.");
		}else{

			// checkSessionType also writes the numeric session type into result, which
			// dispatchSession later switches on, so it must run before dispatch.
			if(!checkSessionType(result, sessionType)){
				authResCode = 1002;
				logger.error("SESSIONTYPE AUTH FAIL. {}", sessionType);
			}else{
				// The handler's own code is forwarded; a non-1000 code passes checkSessionType and
				// is reported unchanged.
				authResCode = result.getAuthResCode();
			}
		}

		// The session is registered and handed to a dispatcher before the response is written. The
		// socket stays open and belongs to the session from here on. The code that dispatchSession
		// returns is the result, so a session that addSession refuses (1006) is told so and closed.
		if(authResCode == 1000) {
			authResCode = dispatchSession(result);
		}

		authClientRes.setAuthResCode(authResCode);
		writePdu(authClientRes.encode());

		logger.info("CLIENT AUTH RESULT ({})", authResCode);

		// On 1000 the socket now belongs to the dispatched session and must stay open.
		if(authResCode != 1000) {
			closeChannel(sc);
		}
	}

	/**
	 * Checks the challenge before consulting the handler, writes the code without symmetric
	 * encryption and always closes, so a client that registers a key must reconnect to
	 * authenticate.
	 */
	private void processPublicKeyRegReq(MMGPduPublicKeyRegReq publicKeyRegReq, int randomValue, int serverTime) throws Exception{

		// request message
		String clientId = publicKeyRegReq.getClientId(); 
		String clientPwd = publicKeyRegReq.getClientPassword(); 
		byte[] CI_RV_ST = publicKeyRegReq.getCI_RV_ST(); 
		byte[] clientPubKey = publicKeyRegReq.getPublicKey(); 

		logger.info("PUBLIC KEY REG. [id:{}/ip:{}/port:{}]"
				, clientId, (remoteAddress != null) ? remoteAddress.getAddress() : "", (remoteAddress != null) ? remoteAddress.getPort() : "");

		byte[] expectCI_RV_ST = getCI_RV_ST(clientId, randomValue, serverTime);
		// Default for the mismatch path; only the handler can replace it.
		int authResCode = 1002;

		if(Arrays.equals(CI_RV_ST, expectCI_RV_ST)){
			EMMA3AuthHandler authHandler = null;

			// Same unbounded 10 ms polling for a pooled handler as in processAuthClientReq.
			while(authHandler == null){
				authHandler = (EMMA3AuthHandler)unitFactory.getAuthHandlerInstance();
				ThreadUtil.sleep(10L);
			}
			try {
				authResCode = authHandler.processPublicKeyRegReq(clientId, clientPwd, clientPubKey);
			} finally {
				unitFactory.finishAuthHandlerInstance(authHandler);
			}
		}else{
			authResCode = 1002;
			logger.error("CI_RV_ST DOES NOT MATCH.");
		}

		MMGPduPublicKeyRegRes publicKeyRegRes = new MMGPduPublicKeyRegRes();
		publicKeyRegRes.setAuthResCode(authResCode);
		writePdu(publicKeyRegRes.encode());

		logger.info("PUBLIC KEY REG RESULT({})", authResCode);

		closeChannel(sc);
	}

	/**
	 * Recovers a symmetric key from the request with the server private key, then asks the handler
	 * before checking the challenge, because the client public key needed for that check comes
	 * from the handler's result.
	 */
	private void processRunInfoReq(MMGPduRunInfoReq runInfoReq, int randomValue, int serverTime) throws Exception {

		// This key later SEED-encrypts the response, so the client must already hold it.
		byte[] symmkey = runInfoReq.getSymmKey(server.getServerPriKey());
		// request message
		String clientId = runInfoReq.getClientId(); 
		String lastBlock = runInfoReq.getLastBlock(); 

		logger.info("RUNINFO REQ RECV. [id:{}/ip:{}/port:{}]"
				, clientId, (remoteAddress != null) ? remoteAddress.getAddress() : "", (remoteAddress != null) ? remoteAddress.getPort() : "");

		// handler
		EMMA3AuthHandler authHandler = null;

		while(authHandler == null){
			authHandler = (EMMA3AuthHandler)unitFactory.getAuthHandlerInstance();
			ThreadUtil.sleep(10L);
		}
		EMMA3RunInfoResult result = null;
		try {
			result = authHandler.processRunInfo(clientId, lastBlock);
		} finally {
			unitFactory.finishAuthHandlerInstance(authHandler);
		}

		// result is dereferenced without a null check, so processRunInfo must return an object.
		byte[] clientPubKey = result.getClientPubKey();

		byte[] CI_RV_ST = runInfoReq.getCI_RV_ST(clientPubKey);
		byte[] expectCI_RV_ST = getCI_RV_ST(clientId, randomValue, serverTime);

		int authResCode = 1002;

		// Only a challenge mismatch forces 1002; both other branches forward the handler's code.
		if(!Arrays.equals(CI_RV_ST, expectCI_RV_ST)){
			authResCode = 1002;
			logger.error("CI_RV_ST not correct.");
		}else if(result.getAuthResCode() != 1000){
			authResCode = result.getAuthResCode();
		}else{
			authResCode = result.getAuthResCode();
		}

		MMGPduRunInfoRes runInfoRes = new MMGPduRunInfoRes();

		runInfoRes.setAuthResCode(authResCode);
		// Body fields are filled only on 1000; otherwise the response carries just the code.
		if(authResCode == 1000){
			// RS ip address
			for(String rsAddress : result.getRsAddresses()){
				runInfoRes.addRsAddress(rsAddress);
			}
			// crypto
			runInfoRes.setCryptoMethod(result.getCryptoMethod());
			runInfoRes.setCryptoKeySize(result.getCryptoKeySize());
			// usage
			runInfoRes.setUseSmsMt(result.getUseSmsMt());
			runInfoRes.setUseCallbackUrl(result.getUseCallbackUrl());
			runInfoRes.setUseMmsMt(result.getUseMmsMt());
			runInfoRes.setUseSmsMo(result.getUseSmsMo());
			runInfoRes.setUseMmsMo(result.getUseMmsMo());
			// session count
			runInfoRes.setCntSessionMt(result.getCntSessionMt());
			runInfoRes.setCntSessionReport(result.getCntSessionReport());
			runInfoRes.setCntSessionSmsMo(result.getCntSessionSmsMo());
			runInfoRes.setCntSessionMmsMo(result.getCntSessionMmsMo());
			// block info
			runInfoRes.setChangeBlockInfo(result.getChangeBlockInfo());
			runInfoRes.setBlockFileName(result.getBlockFileName());
			runInfoRes.setBlockContent(result.getBlockContent());
		}
		// write packet
		writePdu(MMGPduCrypto.encode(runInfoRes, symmkey, MMGPduCrypto.CRYPTO_SEED));
		
		// Reads the usage flags from result even when the code is not 1000.
		logger.info("RUNINFO RES [{}/useSmt:{}/useUrl:{}/useMmt:{}/useSmo:{}/useMmo:{}]", authResCode
				, result.getUseSmsMt(), result.getUseCallbackUrl(), result.getUseMmsMt(), result.getUseSmsMo(), result.getUseMmsMo());
		// The run-info exchange always ends by closing the socket.
		closeChannel(sc);
	}

	/**
	 * Follows the run-info pattern: symmetric key from the request, handler lookup, challenge
	 * check, SEED-encrypted response, close; only the block fields go into the body.
	 */
	private void processBlockInfoReq(MMGPduBlockInfoReq blockInfoReq, int randomValue, int serverTime) throws Exception {

		byte[] symmkey = blockInfoReq.getSymmKey(server.getServerPriKey());
		// request message
		String clientId = blockInfoReq.getClientId(); 
		String lastBlock = blockInfoReq.getLastBlock(); 

		logger.info("BLOCKINFO REQ RECV. [id:{}/ip:{}/port:{}]"
				, clientId, (remoteAddress != null) ? remoteAddress.getAddress() : "", (remoteAddress != null) ? remoteAddress.getPort() : "");

		// handler
		EMMA3AuthHandler authHandler = null;

		while(authHandler == null){
			authHandler = (EMMA3AuthHandler)unitFactory.getAuthHandlerInstance();
			ThreadUtil.sleep(10L);
		}
		EMMA3BlockInfoResult result = null;
		try {
			// As in run info, the handler result supplies the client public key for the challenge
			// check below.
			result = authHandler.processBlockInfo(clientId, lastBlock);
		} finally {
			unitFactory.finishAuthHandlerInstance(authHandler);
		}

		byte[] clientPubKey = result.getClientPubKey();

		byte[] CI_RV_ST = blockInfoReq.getCI_RV_ST(clientPubKey);
		byte[] expectCI_RV_ST = getCI_RV_ST(clientId, randomValue, serverTime);

		int authResCode = 1002;

		// Only a mismatch forces 1002; both other branches forward the handler's code.
		if(!Arrays.equals(CI_RV_ST, expectCI_RV_ST)){
			authResCode = 1002;
			logger.error("CI_RV_ST not correct.");
		}else if(result.getAuthResCode() != 1000){
			authResCode = result.getAuthResCode();
		}else{
			authResCode = result.getAuthResCode();
		}

		MMGPduBlockInfoRes blockInfoRes = new MMGPduBlockInfoRes();

		blockInfoRes.setAuthResCode(authResCode);
		// Block fields are sent only on 1000.
		if(authResCode == 1000){
			blockInfoRes.setChangedBlockInfo(result.getChangeBlockInfo());
			blockInfoRes.setBlockFileInfo(result.getBlockFileName());
			blockInfoRes.setBlockContent(result.getBlockContent());
		}

		// write packet
		writePdu(MMGPduCrypto.encode(blockInfoRes, symmkey, MMGPduCrypto.CRYPTO_SEED));

		logger.info("BLOCKINFO RES RESULT({})", authResCode);
		// Always closed after the response, whatever the code.
		closeChannel(sc);
	}

	/**
	 * Always throws; callers rely on run's catch to close the socket.
	 */
	private void processNotSupportPdu() throws IBException{
		throw new PduException("Not supporting Pdu recieved.");
	}

	/**
	 * Copies the auth result and the connection data onto a new session, lets the session manager
	 * accept or refuse it, and on 1000 hands it to a dispatcher; it returns the addSession code.
	 */
	private int dispatchSession(EMMA3ClientAuthResult result) throws IBException {

		EBServerSession newSession= null;
		AbstractDispatcherPool targetPool = null;
		AbstractDispatcher targetDispathcer = null;

		String clientId = result.getClientId();
		String clientCode = result.getClientCode();
		String clientGroup = result.getClientGroupCode();

		boolean useTranInfo = result.isUseTranInfo();
		boolean useBilling = result.isUseBilling();
		boolean useSpamCheck = result.isUseSpamCheck();

		int sessionType = result.getSessionType();
		int cryptoMethod = result.getCryptoMethod();
		// Every session created here has report receipt switched on.
		boolean reportRecvYn = true;
		// Each usage flag is true only for the char 'Y'; any other value, including lowercase 'y',
		// gives false.
		boolean useSmsMt = (result.getUseSmsMt() == 'Y');
		boolean useCallbackUrl = (result.getUseCallbackUrl() == 'Y');
		boolean useMmsMt = (result.getUseMmsMt() == 'Y');
		boolean useSmsMo = (result.getUseSmsMo() == 'Y');
		boolean useMmsMo = (result.getUseMmsMo() == 'Y');

		int prioritySmsSlow = result.getPrioritySmsSlow();
		int prioritySmsFast = result.getPrioritySmsFast();
		int prioritySmsReal = result.getPrioritySmsReal();
		int priorityUrlSlow = result.getPriorityUrlSlow();
		int priorityUrlFast = result.getPriorityUrlFast();
		int priorityUrlReal = result.getPriorityUrlReal();
		int priorityMmsSlow = result.getPriorityMmsSlow();
		int priorityMmsFast = result.getPriorityMmsFast();
		int priorityMmsReal = result.getPriorityMmsReal();

		// session information
		String clientIpAddress = sc.socket().getInetAddress().getHostAddress();
		// Taken from the live socket rather than remoteAddress, so a socket that is already closed
		// or unconnected fails here.
		int clientPort = sc.socket().getPort();
		EBServerSessionManager sessionManager = unitFactory.getSessionManager();
		newSession = new EBServerSession(sessionManager);

		// set session information
		newSession.setClientId(clientId);
		newSession.setClientCode(clientCode);
		newSession.setGroupCode(clientGroup);
		newSession.setClientType("E3");
		newSession.setClientIpAddr(clientIpAddress);
		newSession.setClientPort(clientPort);
		// Connection time is stored as a formatted string.
		newSession.setConnTime(StringUtil.getToDate("", "YYYYMMDDhhmiss"));
		newSession.setListenerIdx(listnerIndex);
		newSession.setListenerPort(listenerPort);
		newSession.setUseBilling(useBilling);
		newSession.setUseSpamCheck(useSpamCheck);
		newSession.setUseTranInfo(useTranInfo);
		newSession.setPduVersion(result.getPduVersion());
		newSession.setSessionType(sessionType);
		newSession.setBridgeId(bridgeId);
		// The socket is wrapped and handed to the session, which reads from it once it is
		// dispatched.
		newSession.setReadableSocketChannel(BufferedSocketChannelWrapper.getWrapper(sc));
		newSession.setReportRecvYn(reportRecvYn);
		// setting crypto information
		newSession.setClientVersion(result.getEmmaVersion());
		newSession.setSessionCharset(result.getSessionCharset());
		newSession.setCryptoMethod(cryptoMethod);
		newSession.setUseSmsMt(useSmsMt);
		newSession.setUseCallbackUrl(useCallbackUrl);
		newSession.setUseMmsMt(useMmsMt);
		newSession.setUseSmsMo(useSmsMo);
		newSession.setUseMmsMo(useMmsMo);
		// max sessoin count
		newSession.setMaxMtsSessionCnt(result.getMaxMtsLine());
		newSession.setMaxMtrSessionCnt(result.getMaxMtrLine());
		newSession.setMaxSmoSessionCnt(result.getMaxSmoLine());
		newSession.setMaxMmoSessionCnt(result.getMaxMmoLine());

		newSession.setPrioritySmsSlow(prioritySmsSlow);
		newSession.setPrioritySmsFast(prioritySmsFast);
		newSession.setPrioritySmsReal(prioritySmsReal);
		newSession.setPriorityUrlSlow(priorityUrlSlow);
		newSession.setPriorityUrlFast(priorityUrlFast);
		newSession.setPriorityUrlReal(priorityUrlReal);
		newSession.setPriorityMmsSlow(priorityMmsSlow);
		newSession.setPriorityMmsFast(priorityMmsFast);
		newSession.setPriorityMmsReal(priorityMmsReal);

		// A non-1000 code leaves the session undispatched, and processAuthClientReq then sends
		// that code and closes the socket.
		int authResCode = sessionManager.addSession(newSession);

		if(authResCode == 1000) {
			// Values set by checkSessionType: 1001 MTS, 1002 MTR, 1003 SMOR, 1004 MMOR; each picks
			// its own pool, and round-robin chooses the dispatcher within it.
			switch (sessionType) {
			case 1001:
				targetPool = unitFactory.getMTSDispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();

				logger.info("Session [CC={}/CI{}/GC={}]/[{}:{}] will dispatcheed to {}."
						, clientCode, clientId, clientGroup, clientIpAddress, clientPort, targetDispathcer.getName());

				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			case 1002:
				targetPool = unitFactory.getMTRDispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();

				logger.info("Session [CC={}/CI{}/GC={}]/[{}:{}] will dispatcheed to {}."
						, clientCode, clientId, clientGroup, clientIpAddress, clientPort, targetDispathcer.getName());

				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			case 1003:
				targetPool = unitFactory.getSMODispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();

				logger.info("Session [CC={}/CI{}/GC={}]/[{}:{}] will dispatcheed to {}."
						, clientCode, clientId, clientGroup, clientIpAddress, clientPort, targetDispathcer.getName());

				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			case 1004:
				targetPool = unitFactory.getMMODispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();

				logger.info("Session [CC={}/CI{}/GC={}]/[{}:{}] will dispatcheed to {}."
						, clientCode, clientId, clientGroup, clientIpAddress, clientPort, targetDispathcer.getName());

				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			// Reached for a type outside 1001 to 1004; the socket is closed here while the
			// addSession code is still returned.
			default:
				logger.info("Session [CC={}/CI{}/GC={}]/[{}:{}] since sessionType={}."
						, clientCode, clientId, clientGroup, clientIpAddress, clientPort, sessionType);
				closeChannel(sc);
			break;
			}
		}
		return authResCode;
	}

	/**
	 * Maps the client's session type string to an int, ignoring case, and passes when the matching
	 * dispatcher is enabled; for example "mtr" with the MTR dispatcher on gives 1002 and true. An
	 * unknown string leaves the result's earlier type in place, and a null string throws.
	 */
	private boolean checkSessionType(EMMA3ClientAuthResult result, String sessionType) {

		boolean useMts = unitFactory.isCfUseMTSDispatcher();
		boolean useMtr = unitFactory.isCfUseMTRDispatcher();
		boolean useSmo = unitFactory.isCfUseSMODispatcher();
		boolean useMmo = unitFactory.isCfUseMMODispatcher();

		if(sessionType.equalsIgnoreCase("MTS")){
			result.setSessionType(1001);
		}else if(sessionType.equalsIgnoreCase("MTR")) {
			result.setSessionType(1002);
		}else if(sessionType.equalsIgnoreCase("SMOR")){
			result.setSessionType(1003);
		}else if(sessionType.equalsIgnoreCase("MMOR")){
			result.setSessionType(1004);
		}

		int iSessionType = result.getSessionType();
		logger.info("sessionType={}, iSessionType={}", sessionType, iSessionType);

		// A non-1000 handler code also returns true, so that failure code is reported instead of
		// the 1002 for a session-type failure.
		if(
				(useMts && iSessionType==1001)||
				(useMtr && iSessionType==1002)||
				(useSmo && iSessionType==1003)||
				(useMmo && iSessionType==1004)||
				(result.getAuthResCode() != 1000)){
			return true;
		}else {
			return false;
		}


	}

	/**
	 * Writes the whole buffer in one call and wraps an IOException as NetException, so run's
	 * NetException branch closes the socket.
	 */
	private void writePdu(ByteBuffer buf) throws NetException, PduException {
		try {
			this.sc.write(buf);

		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the remote address from the socket at close time and ignores an IOException from
	 * close.
	 */
	private void closeChannel(SocketChannel channel){
		try{
			InetSocketAddress remote = (InetSocketAddress) channel.socket().getRemoteSocketAddress();

			logger.info("SOCKET CLOSE. [{}:{}]", (channel.socket() != null) ? remote.getAddress() : "", (channel.socket() != null) ? remote.getPort() : "" );
			channel.close();

		}catch(IOException e){}
	}

	/**
	 * Builds the server's expected challenge as clientId, "_", randomValue, "_", serverTime; for
	 * clientId "abc", random -7 and time 500 it gives "abc_-7_500".
	 */
	private byte[] getCI_RV_ST(String clientId, int randomValue, int serverTime){
		StringBuilder text = new StringBuilder();

		text.append(clientId).append("_").append(String.valueOf(randomValue)).append("_").append(serverTime);

		// getBytes with no argument uses the platform default charset, so both sides need the same
		// encoding of clientId for the bytes to match.
		return text.toString().getBytes();
	}

}
