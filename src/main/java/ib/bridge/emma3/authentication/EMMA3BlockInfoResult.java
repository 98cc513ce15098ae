/*
 * Carries the block-info reply for a client: public key, result code, change flag, and a block
 * file's name and bytes. Everything starts unset (null references, code -1, flag 0x00); after a
 * failed lookup EMMA3AuthHandler.processBlockInfo returns an empty one with code 1002.
 */
package ib.bridge.emma3.authentication;

public class EMMA3BlockInfoResult
{
	private byte[] clientPubKey = null;
	private int authResCode = -1;
	private char changeBlockInfo = 0x00;
	private String blockFileName = null;
	private byte[] blockContent = null;		
	
	
	
	
	public byte[] getClientPubKey()
	{
		return clientPubKey;
	}
	public void setClientPubKey(byte[] clientPubKey)
	{
		this.clientPubKey = clientPubKey;
	}
	
	public int getAuthResCode()
	{
		return authResCode;
	}
	public void setAuthResCode(int authResCode)
	{
		this.authResCode = authResCode;
	}
	
	public char getChangeBlockInfo()
	{
		return changeBlockInfo;
	}
	public void setChangeBlockInfo(char changeBlockInfo)
	{
		this.changeBlockInfo = changeBlockInfo;
	}
	
	public String getBlockFileName()
	{
		return blockFileName;
	}
	public void setBlockFileName(String blockFileName)
	{
		this.blockFileName = blockFileName;
	}
	
	/**
	 * Returns the stored array itself, so caller edits change this object.
	 */
	public byte[] getBlockContent()
	{
		return blockContent;
	}
	public void setBlockContent(byte[] blockContent)
	{
		this.blockContent = blockContent;
	}
	
	
}
