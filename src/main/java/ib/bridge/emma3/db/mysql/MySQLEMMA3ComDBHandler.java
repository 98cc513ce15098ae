/*
 * Runs the EMMA 3.0 client stored procedures on MySQL over the connection inherited from
 * DBHandler, and maps the first row each one returns into a result object. The base getDBHander
 * builds this handler when bridge.db.type is 3 and calls init, which must run first so the cf*
 * procedure names exist. Each query method checks the connection, builds a "call prefix+name(...)"
 * string and executes it. It sets code 1000 when a row came back and 1001 when none did.
 * SQLException and any other exception are rethrown as SysException, and statements are closed in
 * finally blocks that ignore close failures.
 */
package ib.bridge.emma3.db.mysql;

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
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EMMA 3.0 서버 클라이언트 정보 DB 조회 S/P를 실행하는 클래스, MySQL전용 핸들러
 *  1. stored procedure 실행
 *  2. 리턴속성값을 특정 VO로 변환하여 리턴
 */
public class MySQLEMMA3ComDBHandler extends EMMA3ComDBHandler {
	// 로그 출력기
	static final Logger logger = LoggerFactory.getLogger(MySQLEMMA3ComDBHandler.class);

	/**
	 * Only defers to the base init, which runs DBHandler.init and then loads the procedure names
	 * that every query string below is built from.
	 */
	@Override
	public void init() throws IBException {
		super.init();
	}

	/**
	 * DB 정보를 이용하여 EMMA3 server 클라이언트인지 여부 검사
	 * 
	 * @param clientId == 아이디
	 * @return EMMA3ClientAuth Result Object(리턴 결과를 속성별로 가지고 있다)
	 * @throws SysException
	 */
	@Override
	public EMMA3ClientAuthResult getClientAuth(String clientId) throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rset = null;
		EMMA3ClientAuthResult authResult = new EMMA3ClientAuthResult();
		// The connection is checked before any statement is built, so a dropped connection
		// surfaces as DBException instead of the SysException used for query failures.
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// With the default name the text is " call " + cfDbSpPrefix +
		// "sp_eb_e3com_clientauth_select(?); ", with clientId bound to the single placeholder.
		String strQuery = new StringBuilder(" ").append("call ").append(cfDbSpPrefix).append(cfSpClientAuthSelect)
				.append("(?)").append("; ").toString();
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, clientId);
			cstmt.execute();
			rset = cstmt.getResultSet();

			// Only the first row is read and further rows are ignored; a procedure that yields no
			// result set lands in the 1001 branch like an unknown id.
			if (rset != null && rset.next()) {

				Blob blob = rset.getBlob("public_key");
				// The whole key is read, whatever its length; an empty blob gives an empty key.
				InputStream is = blob.getBinaryStream();
				byte[] bufPubkey = is.readAllBytes();
				is.close();
				if (logger.isDebugEnabled()) {
					logger.debug("client pubkey = {}", ByteUtil.byteToHex(bufPubkey, 0, bufPubkey.length));
				}

				authResult.setAuthResCode(1000);
				authResult.setClientPubKey(bufPubkey);
				authResult.setClientId(rset.getString("client_id"));
				authResult.setClientCode(rset.getString("client_code"));
				// group_code is the only string column trimmed; a null or empty flag column makes
				// trim, charAt or equalsIgnoreCase throw, which the generic catch turns into
				// SysException.
				authResult.setClientGroupCode(rset.getString("group_code").trim());
				// Each use flag is taken from its own column.
				authResult.setUseSmsMt((rset.getString("use_smsmt").charAt(0)));
				authResult.setUseCallbackUrl((rset.getString("use_urlmt").charAt(0)));
				authResult.setUseMmsMt((rset.getString("use_mmsmt").charAt(0)));
				authResult.setUseSmsMo((rset.getString("use_smsmo").charAt(0)));
				authResult.setUseMmsMo((rset.getString("use_mmsmo").charAt(0)));
				authResult.setMaxMtsLine(rset.getInt("max_sendline"));
				authResult.setMaxMtrLine(rset.getInt("max_reportline"));
				authResult.setMaxSmoLine(rset.getInt("max_smsmoline"));
				authResult.setMaxMmoLine(rset.getInt("max_mmsmoline"));
				// Billing is on only when both the client and its group say y in any case: "Y" and
				// "y" give true, "Y" and "n" give false.
				authResult.setUseBilling(rset.getString("credit_check_yn").equalsIgnoreCase("y")
						&& rset.getString("group_credit_check_yn").equalsIgnoreCase("y"));
				authResult.setUseSpamCheck(rset.getString("spam_check_yn").equalsIgnoreCase("y"));
				authResult.setUseTranInfo(rset.getString("use_tran_info").equalsIgnoreCase("y"));
				// The nine priority columns go through StringUtil.nvl, unlike the other string
				// columns, which are stored as read.
				authResult.setPrioritySmsSlow(StringUtil.nvl(rset.getString("pri_sms_slow")));
				authResult.setPrioritySmsFast(StringUtil.nvl(rset.getString("pri_sms_fast")));
				authResult.setPrioritySmsReal(StringUtil.nvl(rset.getString("pri_sms_real")));
				authResult.setPriorityUrlSlow(StringUtil.nvl(rset.getString("pri_url_slow")));
				authResult.setPriorityUrlFast(StringUtil.nvl(rset.getString("pri_url_fast")));
				authResult.setPriorityUrlReal(StringUtil.nvl(rset.getString("pri_url_real")));
				authResult.setPriorityMmsSlow(StringUtil.nvl(rset.getString("pri_mms_slow")));
				authResult.setPriorityMmsFast(StringUtil.nvl(rset.getString("pri_mms_fast")));
				authResult.setPriorityMmsReal(StringUtil.nvl(rset.getString("pri_mms_real")));
			} else {
				authResult.setAuthResCode(1001);
			}

		} catch (SQLException e) {
			throw new SysException(e);
		} catch (Exception e) {
			throw new SysException(e);
		} finally {
			// If prepareCall failed, rset and cstmt are still null; the resulting exception is
			// swallowed here so the original SysException propagates.
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
		return authResult;
	}

	/**
	 * EMMA3 server 클라이언트 공용키를 등록하기 위해, 아이디와 패스워드를 이용하여 해당 클라이언트 검사
	 * 
	 * @param clientId
	 * @param clientPwd
	 * @return error code
	 * @throws SysException
	 */
	@Override
	public int regClientPubKey(String clientId, String clientPwd, byte[] pubkey) throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rset = null;
		ByteArrayInputStream bais = null;
		int result = -1;
		// The key is logged before the connection check, so it appears in the log even when the
		// call is then refused.
		logger.info("recieved client pubkey = {}", ByteUtil.byteToHex(pubkey, 0, pubkey.length));

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" ").append("call ").append(cfDbSpPrefix).append(cfSpPubkeyReg)
				.append("(?, ?, ?)").toString();
		try {
			// Auto-commit is turned off so whatever the procedure writes is kept or discarded as
			// one unit, by the commit or rollback below.
			conn.setAutoCommit(false);
			bais = new ByteArrayInputStream(pubkey);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, clientId);
			cstmt.setString(2, clientPwd);
			// The key bytes go to the third parameter as a stream of exactly pubkey.length bytes.
			cstmt.setBinaryStream(3, bais, pubkey.length);
			cstmt.execute();
			rset = cstmt.getResultSet();

			if (rset != null && rset.next()) {
				int prevRegCnt = rset.getInt("v_prev_reg_cnt");
				// Checks run in order: an earlier registration gives 1005 even with a wrong
				// password; otherwise the given password is compared with the returned client_pwd,
				// for example "abc" against "abd" gives 1004.
				if (prevRegCnt > 0) {
					logger.error("client key is aleady registed, clientid={}", clientId);
					result = 1005;
				} else {
					String inClientPwd = rset.getString("client_pwd");
					if (clientPwd.equals(inClientPwd)) {
						result = 1000;
					} else {
						logger.error("password is not match, clientid={}", clientId);
						result = 1004;
					}
				}
			} else {
				result = 1001;
				logger.error("no id input={}", clientId);
			}
			// The commit runs for every result code reached without an exception, including 1004,
			// 1005 and 1001.
			conn.commit();
		} catch (SQLException e) {
			try {
				// A failing rollback is ignored so the caught exception, not the rollback error,
				// is the one rethrown.
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ignore) {
			}
			throw new SysException(e);
		} finally {
			try {
				bais.close();
			} catch (Exception e) {
			}
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Client ID를 이용하여 모든 Run 정보 획득
	 * 
	 * @param clientId
	 * @return EMMA3 RunInfo Object(리턴결과를 속성별로 가지고 있다)
	 * @throws SysException
	 */
	@Override
	public EMMA3RunInfoResult getRunInfoResult(String clientId) throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rset = null;
		CallableStatement cstmtRs = null;
		ResultSet rsetRs = null;
		EMMA3RunInfoResult runInfo = new EMMA3RunInfoResult();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" ").append("call ").append(cfDbSpPrefix).append(cfSpRuninfoSelect)
				.append("(?)").append("; ").toString();

		// Both call strings are built up front, but the redirect query runs only after the
		// run-info query has found a row.
		String strQueryRs = new StringBuilder(" ").append("call ").append(cfDbSpPrefix).append(cfSpRsAddressSelect)
				.append("(?)").append("; ").toString();

		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, clientId);
			cstmt.execute();
			rset = cstmt.getResultSet();
                
			if (rset != null && rset.next()) {
				
				Blob blob = rset.getBlob("public_key");
				InputStream is = blob.getBinaryStream();
				byte[] bufPubkey = is.readAllBytes();
				is.close();
				if (logger.isDebugEnabled()) {
					logger.debug("client pubkey = {}", ByteUtil.byteToHex(bufPubkey, 0, bufPubkey.length));
				}

				runInfo.setAuthResCode(1000);
				runInfo.setClientPubKey(bufPubkey);
				runInfo.setCryptoMethod(rset.getShort("crypto_method"));
				runInfo.setCryptoKeySize(rset.getShort("crypto_keysize"));
				runInfo.setUseSmsMt((rset.getString("use_smsmt").charAt(0)));
				runInfo.setUseCallbackUrl((rset.getString("use_urlmt").charAt(0)));
				runInfo.setUseMmsMt(rset.getString("use_mmsmt").charAt(0));
				runInfo.setUseSmsMo(rset.getString("use_smsmo").charAt(0));
				runInfo.setUseMmsMo(rset.getString("use_mmsmo").charAt(0));
				// The session line limits are read as shorts here, whereas getClientAuth reads the
				// same columns with getInt.
				runInfo.setCntSessionMt(rset.getShort("max_sendline"));
				runInfo.setCntSessionReport(rset.getShort("max_reportline"));
				runInfo.setCntSessionSmsMo(rset.getShort("max_smsmoline"));
				runInfo.setCntSessionMmsMo(rset.getShort("max_mmsmoline"));
				// Block data is fixed to 'N' and nulls here, matching what getBlockInfoResult
				// returns.
				runInfo.setChangeBlockInfo('N');
				runInfo.setBlockFileName(null);
				runInfo.setBlockContent(null);

				// 클라이언트 코드로 Redirect 주소 목록 조회
				cstmtRs = conn.prepareCall(strQueryRs);
				// The redirect lookup is keyed on the client_code from the run-info row, not on
				// the clientId that was passed in.
				cstmtRs.setString(1, rset.getString("client_code"));
				cstmtRs.execute();
				rsetRs  = cstmtRs.getResultSet();

				List<String> rsAddresses = new LinkedList<String>();

				// Each row becomes "host:port", so conn_host "relay1" and conn_port "9000" give
				// "relay1:9000", kept in procedure order.
				while (rsetRs.next()) {
					rsAddresses.add(new StringBuilder().append(rsetRs.getString("conn_host")).append(":")
							.append(rsetRs.getString("conn_port")).toString());
				}

				runInfo.setRsAddresses(rsAddresses);
				
				// Returning inside try still runs the finally block, which closes all four
				// objects; the return at the end is reached only on the no-row path.
				return runInfo;

			} else {
				runInfo.setAuthResCode(1001);
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} catch (Exception e) {
			throw new SysException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
			// On the no-row path the redirect statement was never made, so these closes hit null
			// and the failure is swallowed.
			try {
				rsetRs.close();
			} catch (Exception e) {
			}
			try {
				cstmtRs.close();
			} catch (Exception e) {
			}
		}
		return runInfo;
	}

	/**
	 * Client ID를  이용하여 모든 Block 정보 획득
	 * 
	 * @param clientId
	 * @param lastBlock
	 * @return EMMA3 BlockInfo Object(리턴결과를 속성별로 가지고 있다)
	 * @throws SysException
	 */
	@Override
	public EMMA3BlockInfoResult getBlockInfoResult(String clientId, String lastBlock) throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rset = null;
		EMMA3BlockInfoResult blockInfo = new EMMA3BlockInfoResult();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		// Two placeholders: the client id and lastBlock, passed through unchanged as strings.
		String strQuery = new StringBuilder(" ").append("call ").append(cfDbSpPrefix).append(cfSpBlockInfoSelect)
				.append("(?, ?)").append("; ").toString();
            
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, clientId);
			cstmt.setString(2, lastBlock);
			cstmt.execute();
			rset = cstmt.getResultSet();

			if (rset != null && rset.next()) {
				
				// The key is read whole, here with getBytes. A null column throws inside the debug
				// log, but only when debug logging is enabled.
				byte[] bufPubkey = rset.getBytes("public_key");
				if (logger.isDebugEnabled()) {
					logger.debug("client pubkey = {}", ByteUtil.byteToHex(bufPubkey, 0, bufPubkey.length));
				}
				// Only the code and the key come from the database; every block field is set to
				// fixed values.
				blockInfo.setAuthResCode(1000);
				blockInfo.setClientPubKey(bufPubkey);
				blockInfo.setChangeBlockInfo('N'); /* TODO blockFile 부재->조회? 일단은 blockFile 부재가정 */
				
				blockInfo.setBlockFileName(null); /* TODO blockFileName 부재 가정 */
				blockInfo.setBlockContent(null); /* TODO blockContent 부재 가정 */

			} else {
				blockInfo.setAuthResCode(1001);
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} catch (Exception e) {
			throw new SysException(e);
		} finally {
			try {
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}
		return blockInfo;
	}

	/**
	 * MO 정보 설정, MySQL 핸들러에서는 처리 없음
	 * 
	 * @param map
	 * @throws SysException
	 */
	@Override
	public void setMoInfo(Map<String, String> map) throws IBException {
	}
}
