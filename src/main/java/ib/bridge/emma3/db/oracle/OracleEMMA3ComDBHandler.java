/*
 * Looks up and registers EMMA3 clients through Oracle stored procedures. Each method builds an
 * anonymous PL/SQL block that calls one procedure in the configured package, binds an OUT REF
 * CURSOR as parameter 1 and the inputs after it, then maps the cursor's first row into a result. A
 * found client gets code 1000 and a missing one gets 1001. Every method uses the inherited
 * connection conn, which must report isConnected() first or DBException is thrown. Failures are
 * wrapped in SysException, and statements and cursors are closed in finally blocks with close
 * errors ignored. Only regClientPubKey manages a transaction itself, committing or rolling back by
 * outcome.
 */
package ib.bridge.emma3.db.oracle;

import ib.bridge.emma3.authentication.EMMA3BlockInfoResult;
import ib.bridge.emma3.authentication.EMMA3ClientAuthResult;
import ib.bridge.emma3.authentication.EMMA3RunInfoResult;
import ib.bridge.emma3.db.EMMA3ComDBHandler;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle implementation of the EMMA3 communication DB handler.
 * 
 */

public class OracleEMMA3ComDBHandler extends EMMA3ComDBHandler
{
    /**
     * Shared by all instances; key hex dumps go to debug in some methods and to info in others.
     */
    final static Logger logger = LoggerFactory.getLogger(OracleEMMA3ComDBHandler.class);

    
    /**
     * Delegates entirely to the parent; nothing Oracle-specific is set up here.
     */
    @Override
    public void init() throws IBException
    {   
        super.init();
        
    }
    /**
     * Fills an auth result from the first cursor row for clientId, with code 1000 and the public
     * key, flags and priorities on a hit, or only code 1001 when no row comes back.
     */
    @Override
    public EMMA3ClientAuthResult getClientAuth(String clientId) throws IBException  
    {
        CallableStatement cstmt = null;
        ResultSet rset = null;
        String strQuery = null;
        EMMA3ClientAuthResult authResult = new EMMA3ClientAuthResult();
        // Checked before any statement is prepared, so nothing is opened on a missing connection.
        if( !isConnected() )
        {
            throw new DBException("DB Connection is not available.");
        }   

        // Prefix and package are joined with no separator, so prefix X_, package PKG and procedure
        // SP give " begin X_PKG.SP(?, ?); end;".
        strQuery = (new StringBuilder(" begin ")).append(cfDbSpPrefix)
             .append(cfPkgEmma3).append(".")
             .append(cfSpClientAuthSelect).append("(?, ?); \n ")
             .append(" end; \n ").toString();         
        try
        {             
            cstmt = conn.prepareCall(strQuery);

            // Slot 1 receives the procedure's result cursor and clientId goes to slot 2, so the
            // procedure must take its cursor argument first.
            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2 , clientId);
                                                
            cstmt.execute();
            
            // The cursor comes back through getObject(1); only its first row is read.
            rset = (ResultSet) cstmt.getObject(1);            
            if( rset != null && rset.next() )
            {
                // The cast to OracleResultSet ties this to the Oracle driver so the key can be
                // read as a BLOB stream.
                BLOB blob = ((OracleResultSet)rset).getBLOB("public_key");
                
                InputStream is = blob.getBinaryStream();
                
                // The whole key is read into memory and the stream closed before the remaining
                // columns are read.
                byte[] bufPubkey = is.readAllBytes();
                is.close();
                if(logger.isDebugEnabled())
                {
                    logger.debug("client pubkey = {}", ByteUtil.byteToHex(bufPubkey, 0, bufPubkey.length) );
                }
                authResult.setAuthResCode(1000);
                authResult.setClientPubKey(bufPubkey);             
                authResult.setClientId(rset.getString("client_id"));
                authResult.setClientCode(rset.getString("client_code"));
                // group_code is trimmed directly, so the column must not be null here.
                authResult.setClientGroupCode(rset.getString("group_code").trim());
                // Each use_* flag keeps only its first character, so these columns must be
                // non-empty.
                authResult.setUseSmsMt(rset.getString("use_smsmt").charAt(0));
                authResult.setUseCallbackUrl(rset.getString("use_urlmt").charAt(0));
                authResult.setUseMmsMt(rset.getString("use_mmsmt").charAt(0));
                authResult.setUseSmsMo(rset.getString("use_smsmo").charAt(0));
                authResult.setUseMmsMo(rset.getString("use_mmsmo").charAt(0));
                // Priority columns pass through StringUtil.nvl, unlike the flag columns above.
                authResult.setPrioritySmsSlow(StringUtil.nvl( rset.getString("pri_sms_slow")));
                authResult.setPrioritySmsFast(StringUtil.nvl( rset.getString("pri_sms_fast")));
                authResult.setPrioritySmsReal(StringUtil.nvl( rset.getString("pri_sms_real")));
                authResult.setPriorityUrlSlow(StringUtil.nvl( rset.getString("pri_url_slow")));
                authResult.setPriorityUrlFast(StringUtil.nvl( rset.getString("pri_url_fast")));
                authResult.setPriorityUrlReal(StringUtil.nvl( rset.getString("pri_url_real")));
                authResult.setPriorityMmsSlow(StringUtil.nvl( rset.getString("pri_mms_slow")));
                authResult.setPriorityMmsFast(StringUtil.nvl( rset.getString("pri_mms_fast")));
                authResult.setPriorityMmsReal(StringUtil.nvl( rset.getString("pri_mms_real")));
            }              
            else //id not found
            {
                // Reached when the cursor is null or empty; every other field keeps the value of a
                // fresh result object.
                authResult.setAuthResCode(1001);
            }
        }
        catch (SQLException e)
        {
            throw new SysException(e);
        }
        catch (Exception e)
        {
            // Also covers stream I/O and runtime errors raised while mapping columns.
            throw new SysException(e); 
        }       
        finally
        {
            // Swallowing errors also absorbs the NullPointerException when rset or cstmt was never
            // assigned because an earlier step threw.
            try { rset.close();                 } catch (Exception e) { }        
            try { cstmt.close();                } catch (Exception e) { }            
        }
        return authResult;
    }
    
    
    /**
     * Returns 1000 when the key is accepted, 1001 for an unknown id, 1004 for a wrong password and
     * 1005 when a key was already registered. The procedure receives the key, and the Java side
     * then decides whether to commit.
     */
    @Override
    public int regClientPubKey(String clientId, String clientPwd, byte[] pubkey ) throws IBException  
    {
        
        CallableStatement cstmt = null;
        ResultSet rset = null;
        String strQuery = null;
        ByteArrayInputStream bais = null;
        int result = -1;
        
        // Runs before the connection check and reads pubkey.length, so pubkey must be non-null.
        logger.info("recieved client pubkey = {}", ByteUtil.byteToHex(pubkey, 0, pubkey.length) );
        if( !isConnected() )
        {
            throw new DBException("DB Connection is not available.");
        }   

        strQuery = (new StringBuilder(" begin ")).append(cfDbSpPrefix)
             .append(cfPkgEmma3).append(".")
             .append(cfSpPubkeyReg).append("(?, ?, ?, ?); \n ")
             .append(" end; \n ").toString();         
        try
        {             
            // Keeps the procedure's changes pending until the outcome code below is known.
            conn.setAutoCommit(false);

            bais = new ByteArrayInputStream(pubkey);
            
            cstmt = conn.prepareCall(strQuery);

            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2 , clientId);   // user id
            cstmt.setString(3 , clientPwd);  // password
            // The key is streamed as exactly pubkey.length bytes from an in-memory array.
            cstmt.setBinaryStream(4, bais, pubkey.length);
            
            cstmt.execute();
            
            rset = (ResultSet) cstmt.getObject(1);
            
            if( rset != null && rset.next() )
            {
                
                // The earlier-registration check comes first, so a repeat registration with a
                // wrong password still yields 1005, not 1004.
                int prevRegCnt = rset.getInt("v_prev_reg_cnt");
                if(prevRegCnt > 0)
                {
                    logger.error("client key is aleady registed, clientid={}", clientId);
                    result = 1005;               
                }
                else
                {
                    String inClientPwd = rset.getString("client_pwd");
                    // The password is compared in Java against the returned client_pwd column;
                    // equals is called on clientPwd, so it must be non-null.
                    if(clientPwd.equals(inClientPwd))
                    {
                        result = 1000;               
                    }
                    else
                    {
                        logger.error("password is not match, clientid={}", clientId);
                        result = 1004;  //password is not match             
                    }
                }
                
            }              
            else //id not found
            {
                result = 1001;
                logger.error("no id input={}", clientId);
                
            }
            // Only 1000 commits; 1001, 1004 and 1005 all roll back, so a rejected registration
            // leaves no change from this call.
            if(result == 1000)
            {
                conn.commit();
            }
            else
            {
                conn.rollback();
            }
        }
        catch (SQLException e)
        {
            // Rollback errors are ignored so the original SQLException is the one wrapped and
            // thrown.
            try  { conn.rollback();  } catch (Exception e1) {  }
            
            throw new SysException(e);
        }
        catch (Exception e)
        {
            try  { conn.rollback();  } catch (Exception e1) {  }
            
            throw new SysException(e); 
        }       
        finally
        {
            // Each close is guarded separately, so one failure or unassigned variable does not
            // skip the others.
            try { bais.close();                 } catch (Exception e) { }        
            try { rset.close();                 } catch (Exception e) { }        
            try { cstmt.close();                } catch (Exception e) { }            
        }
        return result;
    }
    
    
    
    /**
     * Makes two procedure calls: the first reads run settings for clientId, and only on a hit the
     * second reads relay addresses for that client. Block change info is always set to 'N' with no
     * file or content.
     */
    @Override
    public EMMA3RunInfoResult getRunInfoResult(String clientId) throws IBException  
    {
        CallableStatement cstmt = null;
        ResultSet rset = null;
        String strQuery = null;

        CallableStatement cstmtRs = null;
        ResultSet rsetRs = null;
        String strQueryRs = null;

        EMMA3RunInfoResult runInfo = new EMMA3RunInfoResult();
        if( !isConnected() )
        {
            throw new DBException("DB Connection is not available.");
        }   

        strQuery = (new StringBuilder(" begin ")).append(cfDbSpPrefix)
             .append(cfPkgEmma3).append(".")
             .append(cfSpRuninfoSelect).append("(?, ?); \n ")
             .append(" end; \n ").toString();         

        // Prepared as a string up front, but the second call is executed only when the first one
        // finds the client.
        strQueryRs = (new StringBuilder(" begin ")).append(cfDbSpPrefix)
             .append(cfPkgEmma3).append(".")
             .append(cfSpRsAddressSelect).append("(?, ?); \n ")
             .append(" end; \n ").toString();
        
        
        try
        {             
            cstmt = conn.prepareCall(strQuery);

            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2 , clientId);
                                                
            cstmt.execute();
            
            rset = (ResultSet) cstmt.getObject(1);            
            if( rset != null && rset.next() )
            {
                BLOB blob = ((OracleResultSet)rset).getBLOB("public_key");
                
                InputStream is = blob.getBinaryStream();
                
                byte[] bufPubkey = is.readAllBytes();
                is.close();
                logger.info("client pubkey = {}", ByteUtil.byteToHex(bufPubkey, 0, bufPubkey.length) );

                runInfo.setAuthResCode(1000);
                runInfo.setClientPubKey(bufPubkey);             
                // Crypto settings and per-channel session line counts are read as shorts.
                runInfo.setCryptoMethod(rset.getShort("crypto_method"));
                runInfo.setCryptoKeySize(rset.getShort("crypto_keysize"));
                runInfo.setUseSmsMt(rset.getString("use_smsmt").charAt(0));
                runInfo.setUseCallbackUrl(rset.getString("use_urlmt").charAt(0));
                runInfo.setUseMmsMt(rset.getString("use_mmsmt").charAt(0));
                runInfo.setUseSmsMo(rset.getString("use_smsmo").charAt(0));
                runInfo.setUseMmsMo(rset.getString("use_mmsmo").charAt(0));
                runInfo.setCntSessionMt(rset.getShort("max_sendline"));
                runInfo.setCntSessionReport(rset.getShort("max_reportline"));
                runInfo.setCntSessionSmsMo(rset.getShort("max_smsmoline"));
                runInfo.setCntSessionMmsMo(rset.getShort("max_mmsmoline"));
                // No block data is produced here; the change flag is fixed at 'N'.
                runInfo.setChangeBlockInfo('N');
                runInfo.setBlockFileName(null);
                runInfo.setBlockContent(null);
                
                cstmtRs = conn.prepareCall(strQueryRs);

                cstmtRs.registerOutParameter(1, OracleTypes.CURSOR);
                // Keyed by client_code from the first row rather than by clientId, so rset must
                // still sit on that row.
                cstmtRs.setString(2 , rset.getString("client_code"));
                                                    
                cstmtRs.execute();
                
                rsetRs = (ResultSet) cstmtRs.getObject(1);            
                List<String> rsAddresses = new LinkedList<>();
        
                // Each row becomes "host:port", for example host relay1 and port 7100 give
                // "relay1:7100". A null host or port prints as "null", and an empty cursor yields
                // an empty list.
                while (rsetRs.next()) 
                { 
                    rsAddresses.add(new StringBuilder(String.valueOf(rsetRs.getString("conn_host"))).append(":").append(rsetRs.getString("conn_port")).toString());
                }
                runInfo.setRsAddresses(rsAddresses);
            }              
            else //id not found
            {
                runInfo.setAuthResCode(1001);
            }
        }
        catch (SQLException e)
        {
            throw new SysException(e);
        }
        catch (Exception e)
        {
            throw new SysException(e); 
        }       
        finally
        {
            // The second statement and cursor stay null when no client row was found; the guarded
            // closes absorb that.
            try { rset.close();                 } catch (Exception e) { }        
            try { cstmt.close();                } catch (Exception e) { }        
            
            try { rsetRs.close();                 } catch (Exception e) { }        
            try { cstmtRs.close();                } catch (Exception e) { }            
        }
        return runInfo;
    }
    
    
    
    /**
     * Passes lastBlock as the third procedure argument, and returns only the found code and public
     * key, with block change fixed at 'N'.
     */
    @Override
    public EMMA3BlockInfoResult getBlockInfoResult(String clientId, String lastBlock) throws IBException  
    {
        CallableStatement cstmt = null;
        ResultSet rset = null;
        String strQuery = null;
        EMMA3BlockInfoResult blockInfo = new EMMA3BlockInfoResult();
        if( !isConnected() )
        {
            throw new DBException("DB Connection is not available.");
        }   

        strQuery = (new StringBuilder(" begin ")).append(cfDbSpPrefix)
             .append(cfPkgEmma3).append(".")
             .append(cfSpBlockInfoSelect).append("(?, ?, ?); \n ")
             .append(" end; \n ").toString();         
        try
        {             
            cstmt = conn.prepareCall(strQuery);

            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2 , clientId);
            cstmt.setString(3 , lastBlock);
                                                
            cstmt.execute();
            
            rset = (ResultSet) cstmt.getObject(1);            
            if( rset != null && rset.next() )
            {
                // Here the key is read with plain getBytes rather than through an Oracle BLOB
                // stream.
                byte[] bufPubkey = rset.getBytes("public_key");
                if(logger.isDebugEnabled())
                {
                    logger.debug("client pubkey = {}", ByteUtil.byteToHex(bufPubkey, 0, bufPubkey.length) );
                }
                blockInfo.setAuthResCode(1000);
                blockInfo.setClientPubKey(bufPubkey);             
                blockInfo.setChangeBlockInfo('N');
                blockInfo.setBlockFileName(null);
                blockInfo.setBlockContent(null);
            }              
            else //id not found
            {
                // Code 1001 covers both a null cursor and one with no rows.
                blockInfo.setAuthResCode(1001);
            }
        }
        catch (SQLException e)
        {
            throw new SysException(e);
        }
        catch (Exception e)
        {
            throw new SysException(e); 
        }       
        finally
        {
            try { rset.close();                 } catch (Exception e) { }        
            try { cstmt.close();                } catch (Exception e) { }            
        }
        return blockInfo;
    }
    
    
    @Override
    public void setMoInfo(Map<String, String> map) throws IBException
    {
    }
}
