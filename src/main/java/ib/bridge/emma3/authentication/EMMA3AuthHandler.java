/*
 * Looks up per-client data through EMMA3ComDBHandler: authentication data, public key
 * registration, run information and block information. The constructor calls init, which fetches
 * the handler once and keeps it in dbHandler. Each process method connects, makes one handler
 * call, and closes in a finally block, so close runs even when connect throws. Failures are logged
 * and returned as a result code rather than thrown. All four verifyAuth overloads throw
 * UnsupportedOperationException.
 */
package ib.bridge.emma3.authentication;

import ib.bridge.authentication.AuthResult;
import ib.bridge.authentication.IAuthHandler;
import ib.bridge.emma3.db.EMMA3ComDBHandler;
import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA3AuthHandler implements IAuthHandler
{
	static final Logger logger = LoggerFactory.getLogger(EMMA3AuthHandler.class);
	/**
	 * Set by init; every process method dereferences it, so init must finish before any of them
	 * runs.
	 */
	EMMA3ComDBHandler dbHandler = null;
	
	public EMMA3AuthHandler() throws IBException
	{
		init();
	}

	public void init() throws IBException
	{
		dbHandler = EMMA3ComDBHandler.getDBHander();
	}
	
	
	
	
	
	/**
	 * verify client.
	 */
	@Override
	public AuthResult verifyAuth(String clientId, byte[] clientPwd, byte[] hashSeed) throws IBException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public AuthResult verifyAuth(String clientId, String clientPwd) throws IBException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public AuthResult verifyAuth(String groupCode, String clientId, byte[] clientPwd, byte[] hashSeed) throws IBException
	{
		throw new UnsupportedOperationException();
	}
	public AuthResult verifyAuth(String groupCode, String clientId, String clientPwd) throws IBException
	{
		throw new UnsupportedOperationException();
	}
	
	
	
	/**
	 * On success the result comes straight from getClientAuth. An exception from connect or the
	 * lookup leaves result unassigned, so the catch builds an empty EMMA3ClientAuthResult marked
	 * 1002, and callers read getAuthResCode instead of catching.
	 */
	public EMMA3ClientAuthResult processClientAuth(String clientId) throws IBException
	{
		EMMA3ClientAuthResult result = null;

		try
		{
			dbHandler.connect();
		
			result = dbHandler.getClientAuth(clientId);
		}
		catch(Exception e)
		{
			if(result == null)
				result = new EMMA3ClientAuthResult();
			
			result.setAuthResCode(1002);
			logger.error("Auth Exception", e);
		}
		finally
		{
			dbHandler.close();
		}
		
		return result;
	}
	
	public int processPublicKeyRegReq(String clientId, String clientPwd, byte[] pubkey) throws IBException
	{
		// Starts at 1003, the same code the catch writes, so any path that does not complete
		// regClientPubKey returns 1003.
		int result = 1003;

		try
		{
			dbHandler.connect();
			result = dbHandler.regClientPubKey(clientId, StringUtil.nvl(clientPwd), pubkey);
		}
		catch(Exception e)
		{
			result = 1003;
			logger.error("Auth Exception", e);
		}
		finally
		{
			dbHandler.close();
		}
		
		return result;
	}

	
	public EMMA3RunInfoResult processRunInfo(String clientId, String lastBlock) throws IBException
	{
		EMMA3RunInfoResult result = null;

		try
		{
			dbHandler.connect();
		
			result = dbHandler.getRunInfoResult(clientId);
		}
		catch(Exception e)
		{
			if(result == null)
				result = new EMMA3RunInfoResult();
			
			result.setAuthResCode(1002);
			logger.error("Auth Exception", e);
		}
		finally
		{
			dbHandler.close();
		}
		
		return result;
	}
	
	
	public EMMA3BlockInfoResult processBlockInfo(String clientId, String lastBlock) throws IBException
	{
		EMMA3BlockInfoResult result = null;

		try
		{
			dbHandler.connect();
		
			result = dbHandler.getBlockInfoResult(clientId, lastBlock);
		}
		catch(Exception e)
		{
			if(result == null)
				result = new EMMA3BlockInfoResult();
			
			result.setAuthResCode(1002);
			logger.error("Auth Exception", e);
		}
		finally
		{
			dbHandler.close();
		}
		
		return result;
	}
	
}
