package ib.bridge.emma3.db;

import ib.bridge.db.DBHandler;
import ib.bridge.emma3.authentication.EMMA3BlockInfoResult;
import ib.bridge.emma3.authentication.EMMA3ClientAuthResult;
import ib.bridge.emma3.authentication.EMMA3RunInfoResult;
import ib.bridge.emma3.db.mysql.MySQLEMMA3ComDBHandler;
import ib.bridge.emma3.db.oracle.OracleEMMA3ComDBHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EMMA 3.0 서버 클라이언트 정보 DB 조회 S/P를 실행하는 클래스
 *  1. 프로퍼티 파일에 정의된 dbms종류에 따라 적절한 DB핸들러 생성
 *  2. stored procedure 실행
 *  3. 리턴속성값을 특정 VO로 변환하여 리턴
 */
public abstract class EMMA3ComDBHandler extends DBHandler {

    /**
     * Subclasses declare their own logger field with the same name, which hides this one inside
     * them.
     */
    static final Logger logger = LoggerFactory.getLogger(EMMA3ComDBHandler.class);

    /*
     * EMMA 3.0 서버용 DB패키지 이름
     */
    protected String cfPkgEmma3 = null;

    /*
     * EMMA 3.0 서버 클라이언트 정보 조회 Stored procedure명
     */
    protected String cfSpClientAuthSelect = null;

    /*
     * EMMA 3.0 서버 클라이언트의 공개키를 DB에 저장하는 Stored procedure명
     */
    protected String cfSpPubkeyReg = null;

    /*
     * EMMA 3.0 서버 클라이언트 Run 정보 조회 Stored procedure명
     */
    protected String cfSpRuninfoSelect = null;

    /*
     * EMMA 3.0 서버 클라이언트 Redirect 정보 조회 Stored Procedure명
     */
    protected String cfSpRsAddressSelect = null;

    /*
     * EMMA 3.0 서버 클라이언트 Block 정보 조회 Stored Procedure명
     */
    protected String cfSpBlockInfoSelect = null;

    /*
     * EMMA 3.0 서버 MO 정보 조회 Stored Procedure명
     */
    protected String cfSpMoInfoSelect = null;


    /**
     * dbms종류에 따라 적절한 핸들러를 생성하고 반환
     *
     * @return
     * @throws IBException
     */
    public static EMMA3ComDBHandler getDBHander() throws IBException {

        int dbType = 0;
        EMMA3ComDBHandler dbHandler = null;

        /*
         * 주의, 기본 DB 컨피규레이션에 있는 정보 사용
         */
        dbConf = IBConfiguration.getInstance("db.cf");
        // Missing bridge.db.type falls back to 1, so Oracle is the default backend.
        dbType = dbConf.getInt("bridge.db.type", 1);
        // Only types 1 and 3 build a handler; any other value returns null, so callers must check
        // the result.
        switch (dbType) {
            case 1: // Oracle
                dbHandler = new OracleEMMA3ComDBHandler();
                // init() runs here, so a returned handler already has its configuration and stored
                // procedure names loaded.
                dbHandler.init();
                break;
            case 3: // MySQL
                dbHandler = new MySQLEMMA3ComDBHandler();
                dbHandler.init();
                break;
        }

        return dbHandler;
    }

    @Override
    public void init() throws IBException {
        // The base init runs first because readDBMSCF reads from the dbConf that is set up before
        // this call.
        super.init();
        readDBMSCF();
    }

    /**
     * Dbms 종류에 종속적인 configuration 정보 읽기
     *
     * @throws IBException
     */
    private void readDBMSCF() throws IBException {
        /*
         * EMMA 3.0 서버용 DB패키지 이름 <bridge.pkgname.emma3=bridge_pkg_emma3>
         */
        this.cfPkgEmma3 = dbConf.get("bridge.pkgname.emma3", "bridge_pkg_emma3");
        /*
         * EMMA 3.0 서버 클라이언트 정보 조회 PS명 <spname.sp_eb_e3com_clientauth_select
         * =sp_eb_e3com_clientauth_select>
         */
        this.cfSpClientAuthSelect = dbConf.get("spname.sp_eb_e3com_clientauth_select", "sp_eb_e3com_clientauth_select");
        /*
         * EMMA 3.0 서버 클라이언트의 공개키를 DB에 저장하는 PS명 <spname.sp_eb_e3com_pubkey_reg=
         * sp_eb_e3com_pubkey_reg>
         */
        this.cfSpPubkeyReg = dbConf.get("spname.sp_eb_e3com_pubkey_reg", "sp_eb_e3com_pubkey_reg");
        /*
         * EMMA 3.0 서버 클라이언트 Run 정보 조회 PS명 <spname.sp_eb_e3com_runinfo_select=
         * sp_eb_e3com_runinfo_select>
         */
        this.cfSpRuninfoSelect = dbConf.get("spname.sp_eb_e3com_runinfo_select", "sp_eb_e3com_runinfo_select");
        /*
         * EMMA 3.0 서버 클라이언트 Redirect 정보 조회 S/P명 <spname.sp_eb_e3com_rsaddress_select=
         * sp_eb_e3com_rsaddress_select>
         */
        this.cfSpRsAddressSelect = dbConf.get("spname.sp_eb_e3com_rsaddress_select", "sp_eb_e3com_rsaddress_select");
        /*
         * EMMA 3.0 서버 클라이언트 Block 정보 조회 PS명 <spname.sp_eb_e3com_blockinfo_select=
         * sp_eb_e3com_blockinfo_select>
         */
        this.cfSpBlockInfoSelect = dbConf.get("spname.sp_eb_e3com_blockinfo_select", "sp_eb_e3com_blockinfo_select");
        /*
         * EMMA 3.0 서버 MO 정보 조회 PS명 <spname.sp_eb_e3com_moinfo_select=sp_eb_e3com_moinfo_select>
         */
        this.cfSpMoInfoSelect = dbConf.get("spname.sp_eb_e3com_moinfo_select", "sp_eb_e3com_moinfo_select");
    }

    /**
     * 리소스 정리
     */
    @Override
    public void close() {
        super.close();
    }

    public abstract EMMA3ClientAuthResult getClientAuth(String clientId) throws IBException;

    public abstract int regClientPubKey(String clientId, String clientPwd, byte[] pubkey) throws IBException;

    public abstract EMMA3RunInfoResult getRunInfoResult(String clientId) throws IBException;

    public abstract EMMA3BlockInfoResult getBlockInfoResult(String clientId, String lastBlock) throws IBException;

    public abstract void setMoInfo(Map<String, String> map) throws IBException;

}
