/*
 * Carries the server's run settings to the client as one flat body. The order is an int result
 * code, a string list of addresses, two shorts, five flags, four shorts, one more flag, a string
 * and a byte array. encodeBody and decodeBody walk the fields in the same sequence, so a new field
 * must sit at the same point in both. Getters return the stored objects themselves, so changes
 * made through them show up in the next encode.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to MMGPduRunInfoReq; sent inside an MMGPduCrypto (method 1001). Flags are 'Y'/'N'.
 */
public class MMGPduRunInfoRes extends MMGPdu {

	/**
	 * Ints and shorts start at -1 and every flag at 'N', so a reply sent without any setter calls
	 * carries -1 values and 'N' flags.
	 */
	private int authResCode = -1;
	private List<String> rsAddresses = new ArrayList<String>();
	private short cryptoMethod = -1;
	private short cryptoKeySize = -1;
	/**
	 * Flags pass through writeFlag and readFlag as chars. The setters accept any char, so nothing
	 * in this class limits a flag to 'Y' or 'N'.
	 */
	private char useSmsMt = 'N';
	private char useCallbackUrl = 'N';
	private char useMmsMt = 'N';
	private char useSmsMo = 'N';
	private char useMmsMo = 'N';
	/**
	 * The four session counts are two-byte shorts, so each holds a value from -32768 to 32767.
	 */
	private short cntSessionMt = -1;
	private short cntSessionReport = -1;
	private short cntSessionSmsMo = -1;
	private short cntSessionMmsMo = -1;
	private char changeBlockInfo = 'N';
	private String blockFileName = null;
	private byte[] blockContent = null;

	@Override
	public int getPduType() {
		return 16842756;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		out.writeInt(authResCode);
		writeStrings(out, rsAddresses);
		// cryptoMethod and cryptoKeySize take two bytes each; reading them as ints would shift the
		// flags that follow.
		out.writeShort(cryptoMethod);
		out.writeShort(cryptoKeySize);
		writeFlag(out, useSmsMt);
		writeFlag(out, useCallbackUrl);
		writeFlag(out, useMmsMt);
		writeFlag(out, useSmsMo);
		writeFlag(out, useMmsMo);
		out.writeShort(cntSessionMt);
		out.writeShort(cntSessionReport);
		out.writeShort(cntSessionSmsMo);
		out.writeShort(cntSessionMmsMo);
		writeFlag(out, changeBlockInfo);
		writeString(out, blockFileName);
		writeBytes(out, blockContent);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		authResCode = body.getInt();
		// The address list is replaced by the one readStrings returns, so addresses added before
		// decoding are dropped.
		rsAddresses = readStrings(body);
		cryptoMethod = body.getShort();
		cryptoKeySize = body.getShort();
		useSmsMt = readFlag(body);
		useCallbackUrl = readFlag(body);
		useMmsMt = readFlag(body);
		useSmsMo = readFlag(body);
		useMmsMo = readFlag(body);
		cntSessionMt = body.getShort();
		cntSessionReport = body.getShort();
		cntSessionSmsMo = body.getShort();
		cntSessionMmsMo = body.getShort();
		changeBlockInfo = readFlag(body);
		blockFileName = readString(body);
		blockContent = readBytes(body);
	}

	public int getAuthResCode() {
		return authResCode;
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}

	public List<String> getRsAddresses() {
		return rsAddresses;
	}

	/**
	 * Adds to whichever list the field holds at the time, which after decodeBody is the list
	 * readStrings returned.
	 */
	public void addRsAddress(String rsAddress) {
		rsAddresses.add(rsAddress);
	}

	public short getCryptoMethod() {
		return cryptoMethod;
	}

	public void setCryptoMethod(short cryptoMethod) {
		this.cryptoMethod = cryptoMethod;
	}

	public short getCryptoKeySize() {
		return cryptoKeySize;
	}

	public void setCryptoKeySize(short cryptoKeySize) {
		this.cryptoKeySize = cryptoKeySize;
	}

	public char getUseSmsMt() {
		return useSmsMt;
	}

	public void setUseSmsMt(char useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	public char getUseCallbackUrl() {
		return useCallbackUrl;
	}

	public void setUseCallbackUrl(char useCallbackUrl) {
		this.useCallbackUrl = useCallbackUrl;
	}

	public char getUseMmsMt() {
		return useMmsMt;
	}

	public void setUseMmsMt(char useMmsMt) {
		this.useMmsMt = useMmsMt;
	}

	public char getUseSmsMo() {
		return useSmsMo;
	}

	public void setUseSmsMo(char useSmsMo) {
		this.useSmsMo = useSmsMo;
	}

	public char getUseMmsMo() {
		return useMmsMo;
	}

	public void setUseMmsMo(char useMmsMo) {
		this.useMmsMo = useMmsMo;
	}

	public short getCntSessionMt() {
		return cntSessionMt;
	}

	public void setCntSessionMt(short cntSessionMt) {
		this.cntSessionMt = cntSessionMt;
	}

	public short getCntSessionReport() {
		return cntSessionReport;
	}

	public void setCntSessionReport(short cntSessionReport) {
		this.cntSessionReport = cntSessionReport;
	}

	public short getCntSessionSmsMo() {
		return cntSessionSmsMo;
	}

	public void setCntSessionSmsMo(short cntSessionSmsMo) {
		this.cntSessionSmsMo = cntSessionSmsMo;
	}

	public short getCntSessionMmsMo() {
		return cntSessionMmsMo;
	}

	public void setCntSessionMmsMo(short cntSessionMmsMo) {
		this.cntSessionMmsMo = cntSessionMmsMo;
	}

	public char getChangeBlockInfo() {
		return changeBlockInfo;
	}

	public void setChangeBlockInfo(char changeBlockInfo) {
		this.changeBlockInfo = changeBlockInfo;
	}

	public String getBlockFileName() {
		return blockFileName;
	}

	public void setBlockFileName(String blockFileName) {
		this.blockFileName = blockFileName;
	}

	public byte[] getBlockContent() {
		return blockContent;
	}

	public void setBlockContent(byte[] blockContent) {
		this.blockContent = blockContent;
	}
}
