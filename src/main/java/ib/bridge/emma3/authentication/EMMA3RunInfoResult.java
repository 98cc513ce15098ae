/*
 * Holds the run-information reply for a client: public key, result code, a list of address
 * strings, crypto method and key size, five service flags, four per-session counts and block data.
 * Numeric fields other than the result code are shorts starting at -1, service flags and
 * changeBlockInfo start at 'N', and references start null. After a failed lookup
 * EMMA3AuthHandler.processRunInfo returns an otherwise empty one with code 1002.
 */
package ib.bridge.emma3.authentication;

import java.util.List;

public class EMMA3RunInfoResult
{
	//auth info
	private byte[] clientPubKey = null;				//클라이언트의 공개키 Binary 타입
	private int authResCode = -1;
	
	//rs address
	private List<String> rsAddresses = null;
	
	 
	/**
	 * Stored as short, so only -32768 to 32767 fit, and callers holding an int must cast when
	 * setting.
	 */
	private short cryptoMethod = -1;
	private short cryptoKeySize = -1;
	 
	//service info
	private char useSmsMt = 'N';
	private char useCallbackUrl = 'N';
	private char useMmsMt = 'N';					//MMS Msg 유무
	private char useSmsMo = 'N';
	private char useMmsMo = 'N';
	
	//limit cnt
	private short cntSessionMt = -1;
	private short cntSessionSmsMo = -1;
	private short cntSessionMmsMo = -1;
	private short cntSessionReport = -1;
	
	//block info
	private char changeBlockInfo = 'N';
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
	
	/**
	 * Returns the stored list itself, so edits through it change this result; null until
	 * setRsAddresses is called.
	 */
	public List<String> getRsAddresses()
	{
		return rsAddresses;
	}
	public void setRsAddresses(List<String> rsAddresses)
	{
		this.rsAddresses = rsAddresses;
	}
	
	public short getCryptoMethod()
	{
		return cryptoMethod;
	}
	public void setCryptoMethod(short cryptoMethod)
	{
		this.cryptoMethod = cryptoMethod;
	}
	
	public short getCryptoKeySize()
	{
		return cryptoKeySize;
	}
	public void setCryptoKeySize(short cryptoKeySize)
	{
		this.cryptoKeySize = cryptoKeySize;
	}
	
	public char getUseSmsMt()
	{
		return useSmsMt;
	}
	public void setUseSmsMt(char useSmsMt)
	{
		this.useSmsMt = useSmsMt;
	}
	
	public char getUseCallbackUrl()
	{
		return useCallbackUrl;
	}
	public void setUseCallbackUrl(char useCallbackUrl)
	{
		this.useCallbackUrl = useCallbackUrl;
	}
	
	public char getUseMmsMt()
	{
		return useMmsMt;
	}
	public void setUseMmsMt(char useMmsMt)
	{
		this.useMmsMt = useMmsMt;
	}
	
	public char getUseSmsMo()
	{
		return useSmsMo;
	}
	public void setUseSmsMo(char useSmsMo)
	{
		this.useSmsMo = useSmsMo;
	}
	
	public char getUseMmsMo()
	{
		return useMmsMo;
	}
	public void setUseMmsMo(char useMmsMo)
	{
		this.useMmsMo = useMmsMo;
	}
	
	public short getCntSessionMt()
	{
		return cntSessionMt;
	}
	public void setCntSessionMt(short cntSessionMt)
	{
		this.cntSessionMt = cntSessionMt;
	}
	
	public short getCntSessionSmsMo()
	{
		return cntSessionSmsMo;
	}
	public void setCntSessionSmsMo(short cntSessionSmsMo)
	{
		this.cntSessionSmsMo = cntSessionSmsMo;
	}
	
	public short getCntSessionMmsMo()
	{
		return cntSessionMmsMo;
	}
	public void setCntSessionMmsMo(short cntSessionMmsMo)
	{
		this.cntSessionMmsMo = cntSessionMmsMo;
	}
	public short getCntSessionReport()
	{
		return cntSessionReport;
	}
	public void setCntSessionReport(short cntSessionReport)
	{
		this.cntSessionReport = cntSessionReport;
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
	 * Returns the stored array, not a copy.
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
