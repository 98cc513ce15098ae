/*
 * Answers a block info request with a result code, a flag telling whether the block info changed,
 * the block file name and the block content bytes. encodeBody writes these in that order and
 * decodeBody reads them in the same order.
 */
package ib.pdu.emma3;

import ib.frame.exception.PduException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Answer to MMGPduBlockInfoReq; sent inside an MMGPduCrypto (method 1001).
 */
public class MMGPduBlockInfoRes extends MMGPdu {

	private int authResCode = -1;
	/**
	 * The flag defaults to 'N', so an instance that never sets it encodes as unchanged.
	 */
	private char changedBlockInfo = 'N';
	private String blockFileInfo = null;
	private byte[] blockContent = null;

	@Override
	public int getPduType() {
		return 16842762;
	}

	@Override
	protected void encodeBody(DataOutputStream out) throws IOException {
		out.writeInt(authResCode);
		// The char goes out through writeFlag and comes back through readFlag, so both ends must
		// use that pair for the later fields to line up.
		writeFlag(out, changedBlockInfo);
		writeString(out, blockFileInfo);
		writeBytes(out, blockContent);
	}

	@Override
	protected void decodeBody(ByteBuffer body) throws PduException {
		authResCode = body.getInt();
		changedBlockInfo = readFlag(body);
		blockFileInfo = readString(body);
		blockContent = readBytes(body);
	}

	public int getAuthResCode() {
		return authResCode;
	}

	public void setAuthResCode(int authResCode) {
		this.authResCode = authResCode;
	}

	public char getChangedBlockInfo() {
		return changedBlockInfo;
	}

	public void setChangedBlockInfo(char changedBlockInfo) {
		this.changedBlockInfo = changedBlockInfo;
	}

	/**
	 * The block file name.
	 */
	public String getBlockFileInfo() {
		return blockFileInfo;
	}

	public void setBlockFileInfo(String blockFileInfo) {
		this.blockFileInfo = blockFileInfo;
	}

	public byte[] getBlockContent() {
		return blockContent;
	}

	public void setBlockContent(byte[] blockContent) {
		this.blockContent = blockContent;
	}
}
