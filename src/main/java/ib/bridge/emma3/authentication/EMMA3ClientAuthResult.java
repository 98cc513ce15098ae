/*
 * Carries one client's settings as read for authentication: identity codes, public key, a result
 * code, service flags, session parameters, nine delivery priorities, four line caps and three
 * further boolean flags. Each field starts at a sentinel until set: -1 for numeric codes and
 * priorities, null for strings and the key, 'N' for service flags, false for the booleans and
 * Integer.MAX_VALUE for the caps. Each priority has an int setter that stores the value as given
 * and a String setter that maps S, F and VF, ignoring case, to 1, 2 and 3. An unrecognised code
 * falls back to the tier in the field name: 1 for Slow, 2 for Fast, 3 for Real.
 */
package ib.bridge.emma3.authentication;

public class EMMA3ClientAuthResult
{
	private byte[] clientPubKey = null;
	/**
	 * Stays -1 until set; EMMA3AuthHandler writes 1002 here when the lookup throws.
	 */
	private int authResCode = -1;
	private String clientId = null;
	private String clientCode = null;
	private String clientGroupCode = null;	
	
	/**
	 * Each service flag is a single character set to 'N' by default; no other value is checked in
	 * this class.
	 */
	private char useSmsMt = 'N';
	private char useCallbackUrl = 'N';
	private char useMmsMt = 'N';
	private char useSmsMo = 'N';
	private char useMmsMo = 'N';
	
	private int cryptoMethod = -1;
	private int pduVersion = -1;
	private int sessionType = -1;
	private String emmaVersion = null;					// emma client sw ver
	private String sessionCharset = null;

 	/**
 	 * -1 marks a priority not yet set; the String overloads only ever store 1, 2 or 3.
 	 */
 	private int prioritySmsSlow = -1;
 	private int prioritySmsFast = -1;
 	private int prioritySmsReal = -1;
 	private int priorityUrlSlow = -1;
 	private int priorityUrlFast = -1;
 	private int priorityUrlReal = -1;
 	private int priorityMmsSlow = -1;
 	private int priorityMmsFast = -1;
 	private int priorityMmsReal = -1;
 	
 	/**
 	 * The caps are the largest int value until a setter is called, rather than a small default.
 	 */
 	private int maxMtsLine = Integer.MAX_VALUE;							//SMS_MT
 	private int maxMtrLine = Integer.MAX_VALUE;							//REPORT
 	private int maxSmoLine = Integer.MAX_VALUE;							//SMS_MO
 	private int maxMmoLine = Integer.MAX_VALUE;							//MMS_MO

 	//Non Socket infos
 	private boolean useBilling = false;
 	private boolean useSpamCheck = false;
 	private boolean useTranInfo = false;
 	

	public int getPduVersion()
	{
		return pduVersion;
	}
	public void setPduVersion(int pduVersion)
	{
		this.pduVersion = pduVersion;
	}
	public String getClientId()
	{
		return clientId;
	}
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}
	public int getSessionType()
	{
		return sessionType;
	}
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}
	/**
	 * Returns the stored array itself, not a copy, so caller edits change this result.
	 */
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
	public String getClientCode()
	{
		return clientCode;
	}
	public void setClientCode(String clientCode)
	{
		this.clientCode = clientCode;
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
	public String getEmmaVersion()
	{
		return emmaVersion;
	}
	public void setEmmaVersion(String emmaVersion)
	{
		this.emmaVersion = emmaVersion;
	}
	public String getSessionCharset()
	{
		return sessionCharset;
	}
	public void setSessionCharset(String sessionCharset)
	{
		this.sessionCharset = sessionCharset;
	}
	
	public int getCryptoMethod()
	{
		return cryptoMethod;
	}
	public void setCryptoMethod(int cryptoMethod)
	{
		this.cryptoMethod = cryptoMethod;
	}
	
	public int getPrioritySmsSlow()
	{
		return prioritySmsSlow;
	}
	public void setPrioritySmsSlow(int prioritySmsSlow)
	{
		this.prioritySmsSlow = prioritySmsSlow;
	}
	/**
	 * Example: "f" matches F ignoring case and stores 2, while "X" matches nothing and stores 1.
	 * The argument must not be null, because equalsIgnoreCase is called on it and would throw
	 * NullPointerException.
	 */
	public void setPrioritySmsSlow(String prioritySmsSlow)
	{
		if(prioritySmsSlow.equalsIgnoreCase("S"))
			this.prioritySmsSlow = 1;
		else if(prioritySmsSlow.equalsIgnoreCase("F"))
			this.prioritySmsSlow = 2;
		else if(prioritySmsSlow.equalsIgnoreCase("VF"))
			this.prioritySmsSlow = 3;
		else
			// default is Slow
			this.prioritySmsSlow = 1;
	}
	public int getPrioritySmsFast()
	{
		return prioritySmsFast;
	}
	public void setPrioritySmsFast(int prioritySmsFast)
	{
		this.prioritySmsFast = prioritySmsFast;
	}
	/**
	 * Unmatched codes store 2 here, unlike the Slow setter: "VF" gives 3, "ab" gives 2. Null input
	 * throws NullPointerException.
	 */
	public void setPrioritySmsFast(String prioritySmsFast)
	{
		if(prioritySmsFast.equalsIgnoreCase("S"))
			this.prioritySmsFast = 1;
		else if(prioritySmsFast.equalsIgnoreCase("F"))
			this.prioritySmsFast = 2;
		else if(prioritySmsFast.equalsIgnoreCase("VF"))
			this.prioritySmsFast = 3;
		else
			// default is Fast
			this.prioritySmsFast = 2;
	}
	public int getPrioritySmsReal()
	{
		return prioritySmsReal;
	}
	public void setPrioritySmsReal(int prioritySmsReal)
	{
		this.prioritySmsReal = prioritySmsReal;
	}
	
	/**
	 * Unmatched codes store 3, so "" and "VF" both give 3 while "S" gives 1.
	 */
	public void setPrioritySmsReal(String prioritySmsReal)
	{
		if(prioritySmsReal.equalsIgnoreCase("S"))
			this.prioritySmsReal = 1;
		else if(prioritySmsReal.equalsIgnoreCase("F"))
			this.prioritySmsReal = 2;
		else if(prioritySmsReal.equalsIgnoreCase("VF"))
			this.prioritySmsReal = 3;
		else
			// default is Very Fast
			this.prioritySmsReal = 3;
	}
	
	public int getPriorityUrlSlow()
	{
		return priorityUrlSlow;
	}
	public void setPriorityUrlSlow(int priorityUrlSlow)
	{
		this.priorityUrlSlow = priorityUrlSlow;
	}
	/**
	 * Same mapping as setPrioritySmsSlow(String); for example "vf" gives 3 and "zz" gives 1.
	 */
	public void setPriorityUrlSlow(String priorityUrlSlow)
	{
		if(priorityUrlSlow.equalsIgnoreCase("S"))
			this.priorityUrlSlow = 1;
		else if(priorityUrlSlow.equalsIgnoreCase("F"))
			this.priorityUrlSlow = 2;
		else if(priorityUrlSlow.equalsIgnoreCase("VF"))
			this.priorityUrlSlow = 3;
		else
			// default is Slow
			this.priorityUrlSlow = 1;
	}
	public int getPriorityUrlFast()
	{
		return priorityUrlFast;
	}
	public void setPriorityUrlFast(int priorityUrlFast)
	{
		this.priorityUrlFast = priorityUrlFast;
	}
	/**
	 * Same mapping as setPrioritySmsFast(String): "s" gives 1, anything unmatched gives 2.
	 */
	public void setPriorityUrlFast(String priorityUrlFast)
	{
		if(priorityUrlFast.equalsIgnoreCase("S"))
			this.priorityUrlFast = 1;
		else if(priorityUrlFast.equalsIgnoreCase("F"))
			this.priorityUrlFast = 2;
		else if(priorityUrlFast.equalsIgnoreCase("VF"))
			this.priorityUrlFast = 3;
		else
			// default is Fast
			this.priorityUrlFast = 2;
	}
	public int getPriorityUrlReal()
	{
		return priorityUrlReal;
	}
	public void setPriorityUrlReal(int priorityUrlReal)
	{
		this.priorityUrlReal = priorityUrlReal;
	}
	/**
	 * Example: "s" gives 1, while "real" matches no code and gives 3.
	 */
	public void setPriorityUrlReal(String priorityUrlReal)
	{
		if(priorityUrlReal.equalsIgnoreCase("S"))
			this.priorityUrlReal = 1;
		else if(priorityUrlReal.equalsIgnoreCase("F"))
			this.priorityUrlReal = 2;
		else if(priorityUrlReal.equalsIgnoreCase("VF"))
			this.priorityUrlReal = 3;
		else
			// default is Very Fast
			this.priorityUrlReal = 3;
	}
	public int getPriorityMmsSlow()
	{
		return priorityMmsSlow;
	}
	public void setPriorityMmsSlow(int priorityMmsSlow)
	{
		this.priorityMmsSlow = priorityMmsSlow;
	}
	/**
	 * Unmatched codes give 1; "F" gives 2.
	 */
	public void setPriorityMmsSlow(String priorityMmsSlow)
	{
		if(priorityMmsSlow.equalsIgnoreCase("S"))
			this.priorityMmsSlow = 1;
		else if(priorityMmsSlow.equalsIgnoreCase("F"))
			this.priorityMmsSlow = 2;
		else if(priorityMmsSlow.equalsIgnoreCase("VF"))
			this.priorityMmsSlow = 3;
		else
			// default is Slow
			this.priorityMmsSlow = 1;
	}
	public int getPriorityMmsFast()
	{
		return priorityMmsFast;
	}
	public void setPriorityMmsFast(int priorityMmsFast)
	{
		this.priorityMmsFast = priorityMmsFast;
	}
	/**
	 * Unmatched codes give 2; "S" gives 1.
	 */
	public void setPriorityMmsFast(String priorityMmsFast)
	{
		if(priorityMmsFast.equalsIgnoreCase("S"))
			this.priorityMmsFast = 1;
		else if(priorityMmsFast.equalsIgnoreCase("F"))
			this.priorityMmsFast = 2;
		else if(priorityMmsFast.equalsIgnoreCase("VF"))
			this.priorityMmsFast = 3;
		else
			// default is Fast
			this.priorityMmsFast = 2;
	}
	public int getPriorityMmsReal()
	{
		return priorityMmsReal;
	}
	public void setPriorityMmsReal(int priorityMmsReal)
	{
		this.priorityMmsReal = priorityMmsReal;
	}
	/**
	 * Unmatched codes give 3; "F" gives 2. Null input throws NullPointerException, as in every
	 * String priority setter.
	 */
	public void setPriorityMmsReal(String priorityMmsReal)
	{
		if(priorityMmsReal.equalsIgnoreCase("S"))
			this.priorityMmsReal = 1;
		else if(priorityMmsReal.equalsIgnoreCase("F"))
			this.priorityMmsReal = 2;
		else if(priorityMmsReal.equalsIgnoreCase("VF"))
			this.priorityMmsReal = 3;
		else
			// default is Very Fast
			this.priorityMmsReal = 3;

	}
	/**
	 * Returns Integer.MAX_VALUE unless setMaxMtsLine has been called; the other three caps behave
	 * the same way.
	 */
	public int getMaxMtsLine()
	{
		return maxMtsLine;
	}
	public void setMaxMtsLine(int maxMtsLine)
	{
		this.maxMtsLine = maxMtsLine;
	}
	public int getMaxMtrLine()
	{
		return maxMtrLine;
	}
	public void setMaxMtrLine(int maxMtrLine)
	{
		this.maxMtrLine = maxMtrLine;
	}
	
	public int getMaxSmoLine()
	{
		return maxSmoLine;
	}
	public void setMaxSmoLine(int maxSmoLine)
	{
		this.maxSmoLine = maxSmoLine;
	}
	public int getMaxMmoLine()
	{
		return maxMmoLine;
	}
	public void setMaxMmoLine(int maxMmoLine)
	{
		this.maxMmoLine = maxMmoLine;
	}
	public String getClientGroupCode()
	{
		return clientGroupCode;
	}
	public void setClientGroupCode(String clientGroupCode)
	{
		this.clientGroupCode = clientGroupCode;
	}
	/**
	 * The three boolean flags start false and change only through their setters.
	 */
	public boolean isUseBilling()
	{
		return useBilling;
	}
	public void setUseBilling(boolean useBilling)
	{
		this.useBilling = useBilling;
	}
	public boolean isUseSpamCheck()
	{
		return useSpamCheck;
	}
	public void setUseSpamCheck(boolean useSpamCheck)
	{
		this.useSpamCheck = useSpamCheck;
	}
	public boolean isUseTranInfo()
	{
		return useTranInfo;
	}
	public void setUseTranInfo(boolean useTranInfo)
	{
		this.useTranInfo = useTranInfo;
	}
	
	
}
