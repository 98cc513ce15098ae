/*
 * Decodes framed PDUs from a buffer or a channel. Each frame starts with an 8-byte header: a type
 * int, then a body-length int. The channel readers read the header and check the length. They then
 * pick a concrete MMGPdu for the type and read the body into one buffer that repeats the header,
 * so each PDU's own decode sees the whole packet. The keyed variants first decode an outer
 * MMGPduCrypto, then decrypt it with a symmetric key and decode the plain bytes again through the
 * buffer path.
 */
package ib.bridge.emma3.pdu.util;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.NIOTcpUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.emma3.MMGPdu;
import ib.pdu.emma3.MMGPduAuthClientReq;
import ib.pdu.emma3.MMGPduAuthClientRes;
import ib.pdu.emma3.MMGPduBlockInfoReq;
import ib.pdu.emma3.MMGPduBlockInfoRes;
import ib.pdu.emma3.MMGPduCrypto;
import ib.pdu.emma3.MMGPduCryptoReq;
import ib.pdu.emma3.MMGPduMtFileReq;
import ib.pdu.emma3.MMGPduMtFileRes;
import ib.pdu.emma3.MMGPduMtMmsReq;
import ib.pdu.emma3.MMGPduMtMmsRes;
import ib.pdu.emma3.MMGPduMtReportReq;
import ib.pdu.emma3.MMGPduMtReportRes;
import ib.pdu.emma3.MMGPduMtSmsReq;
import ib.pdu.emma3.MMGPduMtSmsRes;
import ib.pdu.emma3.MMGPduMtUrlReq;
import ib.pdu.emma3.MMGPduMtUrlRes;
import ib.pdu.emma3.MMGPduPublicKeyRegReq;
import ib.pdu.emma3.MMGPduPublicKeyRegRes;
import ib.pdu.emma3.MMGPduPublicKeyReq;
import ib.pdu.emma3.MMGPduPublicKeyRes;
import ib.pdu.emma3.MMGPduRunInfoReq;
import ib.pdu.emma3.MMGPduRunInfoRes;
import ib.pdu.emma3.MMGPduSesChkReq;
import ib.pdu.emma3.MMGPduSesChkRes;
import ib.pdu.util.IPduBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Keeps no per-call state in fields; every buffer is local to the call that allocates it.
 */
public class EMMA3PduBuilder implements IPduBuilder{

	public BridgePdu decodePdu(ByteBuffer buf) throws PduException {
		// Reading the type advances the position by 4, so the buffer is rewound before the PDU
		// decodes itself from the type onward.
		int pduType = buf.getInt();
		BridgePdu res = getPduInstance(pduType);
		// rewind moves to position 0, not to where reading began, so buf must hold the packet
		// starting at index 0.
		res.decode(buf.rewind());
		return res;
	}

	/**
	 * Read Full PDU Packet from connection 
	 * @param sc channel
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc) throws NetException, PduException{
		int pduType = -1;
		int bodyLength = -1;
		BridgePdu res = null;
		// Exactly the header size; readPacket is asked for 8 bytes so type and length are both
		// present before flip.
		ByteBuffer headBuf = ByteBuffer.allocate(8); 
		ByteBuffer pduBuf = null; 
		
		try{
			// read 8 bytes
			NIOTcpUtil.readPacket(sc, headBuf, 8);
			
			// make head 
			headBuf.flip();
			pduType = headBuf.getInt();
			bodyLength = headBuf.getInt();
			// Checked before allocation, so a negative or oversized length throws PduException
			// instead of allocating.
			checkBodyLength(bodyLength);
			// Resolving the type before reading the body means an unknown type throws while its
			// body is still unread on the channel.
			res = getPduInstance(pduType);
			// Room for header plus body, for example bodyLength 100 gives a 108-byte buffer.
			pduBuf = ByteBuffer.allocate(bodyLength + 8);
			// After two getInt calls headBuf sits at position 8; rewind resets it to 0 with limit
			// 8, so exactly the 8 header bytes are copied in first.
			pduBuf.put(headBuf.rewind());
			
			// read body
			NIOTcpUtil.readPacket(sc, pduBuf, bodyLength);
			
			// make packet
			pduBuf.flip();
			// After flip the buffer spans header and body, positioned at the type int as decode
			// expects.
			res.decode(pduBuf);
			return res;
		}catch(NetException e){
			throw e;
		}
	}
	
	/**
	 * Read Full PDU Packet from connection 
	 * @param sc channel
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout) throws NetException, PduException{
		// Same framing as the untimed reader, with the timeout passed to both header and body
		// reads.
		int pduType = -1;
		int bodyLength = -1;
		BridgePdu res = null;
		ByteBuffer headBuf = ByteBuffer.allocate(8); 
		ByteBuffer pduBuf = null; 
		
		try{
			// read 8 bytes
			NIOTcpUtil.readPacket(sc, headBuf, 8, timeout);
			
			// make head 
			headBuf.flip();
			pduType = headBuf.getInt();
			bodyLength = headBuf.getInt();
			checkBodyLength(bodyLength);
			res = getPduInstance(pduType);
			pduBuf = ByteBuffer.allocate(bodyLength + 8);
			pduBuf.put(headBuf.rewind());
			
			// read body
			NIOTcpUtil.readPacket(sc, pduBuf, bodyLength, timeout);
			
			// make packet
			pduBuf.flip();
			res.decode(pduBuf);
			return res;
		}catch(NetException e){
			throw e;
		}
	}

	/**
	 * Read Full PDU Packet from connection
	 * 
	 * @param sc
	 *            channel
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, byte[] serverPriKey,
			long timeout) throws NetException, PduException {
		// Same framing as the timed reader, plus a server private key used only by crypto request
		// PDUs.
		int pduType = -1;
		int bodyLength = -1;
		BridgePdu res = null;
		ByteBuffer headBuf = ByteBuffer.allocate(8);
		ByteBuffer pduBuf = null;

		try {
			// read 8 bytes
			NIOTcpUtil.readPacket(sc, headBuf, 8, timeout);

			// make head
			headBuf.flip();
			pduType = headBuf.getInt();
			bodyLength = headBuf.getInt();
			checkBodyLength(bodyLength);
			res = getPduInstance(pduType);
			pduBuf = ByteBuffer.allocate(bodyLength + 8);
			pduBuf.put(headBuf.rewind());

			// read body
			NIOTcpUtil.readPacket(sc, pduBuf, bodyLength, timeout);

			// make packet
			pduBuf.flip();
			// Only MMGPduCryptoReq receives the private key; every other type decodes as usual and
			// the key is ignored.
			if(res instanceof MMGPduCryptoReq) {
				((MMGPduCryptoReq)res).decode(pduBuf, serverPriKey);
			}else {
				res.decode(pduBuf);
			}
			return res;
		} catch (NetException e) {
			throw e;
		}
	}

	/**
	 * Not supported for streams
	 */
	public BridgePdu decodePdu(InputStream is) throws NetException, PduException{
		throw new UnsupportedOperationException();
	}

	/**
	 * Largest body a peer may announce, so that a header alone cannot make the buffer allocated
	 * for the body exhaust memory.
	 */
	private static final int MAX_BODY_LENGTH = 10 * 1024 * 1024;

	private static void checkBodyLength(int bodyLength) throws PduException {
		// Bounds are inclusive: 0 and exactly MAX_BODY_LENGTH pass, while -1 or MAX_BODY_LENGTH +
		// 1 throw.
		if (bodyLength < 0 || bodyLength > MAX_BODY_LENGTH) {
			throw new PduException("invalid bodyLength:" + bodyLength);
		}
	}

	private static MMGPdu getPduInstance(int pduType) throws PduException {
		MMGPdu instance = null;

		// Each known type maps to a fresh instance per call; any other value throws, with the type
		// shown in hex in the message.
		switch (pduType) {
		case 16842753: instance = new MMGPduPublicKeyReq(); break;
		case 16842754: instance = new MMGPduPublicKeyRes(); break;
		case 16842755: instance = new MMGPduRunInfoReq(); break;
		case 16842756: instance = new MMGPduRunInfoRes(); break;
		case 16842757: instance = new MMGPduAuthClientReq(); break;
		case 16842758: instance = new MMGPduAuthClientRes(); break;
		case 16842761: instance = new MMGPduBlockInfoReq(); break;
		case 16842762: instance = new MMGPduBlockInfoRes(); break;
		case 16842763: instance = new MMGPduPublicKeyRegReq(); break;
		case 16842764: instance = new MMGPduPublicKeyRegRes(); break;
		case 16908289: instance = new MMGPduMtSmsReq(); break;
		case 16908290: instance = new MMGPduMtSmsRes(); break;
		case 16908291: instance = new MMGPduMtUrlReq(); break;
		case 16908292: instance = new MMGPduMtUrlRes(); break;
		case 16908293: instance = new MMGPduMtMmsReq(); break;
		case 16908294: instance = new MMGPduMtMmsRes(); break;
		case 16908296: instance = new MMGPduMtFileRes(); break;
		case 16908295: instance = new MMGPduMtFileReq(); break;			
		case 16908297: instance = new MMGPduMtReportReq(); break;
		case 16908298: instance = new MMGPduMtReportRes(); break;
		case 16908303: instance = new MMGPduSesChkReq(); break;
		case 16908304: instance = new MMGPduSesChkRes(); break;
		
		// Outer wrapper type, which the keyed decoders cast to and decrypt.
		case 17039361: instance = new MMGPduCrypto(); break;
			
		default: throw new PduException("not support pduType:" + Integer.toHexString(pduType));
		}

		return instance;
	}

	private MMGPdu decrypt(MMGPduCrypto cryptPdu, byte[] symmKey, int cryptoMethod)
			throws PduException {
		byte[] encBuf = null;
		ByteBuffer decBuf = null;
		if (cryptPdu instanceof MMGPduCrypto) {

			try {
				// The decrypted bytes from getBuffer are copied into a new buffer so they start at
				// index 0, which decodePdu(ByteBuffer) requires.
				encBuf = cryptPdu.getBuffer(symmKey, cryptoMethod);

				decBuf = ByteBuffer.allocate(encBuf.length);
				decBuf.put(encBuf);
				decBuf.flip();
				// The plain bytes are decoded as a complete inner packet through the same type
				// lookup.
				return (MMGPdu) decodePdu(decBuf);
			} catch (SysException e) {
				// Keeps the SysException as cause so callers only handle PduException.
				throw new PduException(e.getMessage(), e);
			}
		}
		return null;
	}

	public BridgePdu decodePdu(ByteBuffer buf, byte[] symmKey, int cryptoMethod)
			throws PduException {
		// 1000: no encryption
		if (cryptoMethod == MMGPduCrypto.CRYPTO_NONE
				|| symmKey == null) {
			// A null key falls back to a plain decode even when a crypto method is given.
			return decodePdu(buf);
		}

		// Keys must be at least 32 bytes; a 16-byte key is rejected, while a longer key passes.
		if (symmKey != null && symmKey.length < 32) {
			throw new PduException("INVALID KEY LENGTH");
		}

		// decode for cryptopdu
		BridgePdu cryptPdu = decodePdu(buf);

		// The outer PDU is decoded first, then decrypted and decoded a second time to yield the
		// inner PDU.
		return decrypt((MMGPduCrypto) cryptPdu, symmKey, cryptoMethod);
	}
	
	public BridgePdu decodePdu(InputStream is, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException {
		if (cryptoMethod == MMGPduCrypto.CRYPTO_NONE
				|| symmKey == null) {
			return decodePdu(is);
		}

		if (symmKey != null && symmKey.length < 32) {
			throw new PduException("INVALID KEY LENGTH");
		}

		// decode for cryptopdu
		BridgePdu cryptPdu = decodePdu(is);

		return decrypt((MMGPduCrypto) cryptPdu, symmKey, cryptoMethod);
	}
	
	/**
	 * Untimed channel counterpart of the keyed buffer decoder, with the same key rules.
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException {
		if (cryptoMethod == MMGPduCrypto.CRYPTO_NONE
				|| symmKey == null) {
			return decodePdu(sc);
		}

		if (symmKey != null && symmKey.length < 32) {
			throw new PduException("INVALID KEY LENGTH");
		}

		// decode for cryptopdu
		BridgePdu cryptPdu = decodePdu(sc);

		return decrypt((MMGPduCrypto) cryptPdu, symmKey, cryptoMethod);
	}
	
	/**
	 * Timed channel counterpart; the timeout applies only to reading the outer packet, since
	 * decryption works in memory.
	 */
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException {
		if (cryptoMethod == MMGPduCrypto.CRYPTO_NONE
			|| symmKey == null) {
			return decodePdu(sc, timeout);
		}
	
		if (symmKey != null && symmKey.length < 32) {
			throw new PduException("INVALID KEY LENGTH");
		}
	
		// decode for cryptopdu
		BridgePdu cryptPdu = decodePdu(sc, timeout);
	
		return decrypt((MMGPduCrypto) cryptPdu, symmKey, cryptoMethod);
	}
}
