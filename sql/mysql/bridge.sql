-- Bridge database for the MySQL handler (MariaDB 10.11 / MySQL).
-- Run as the database root: mariadb -u root < sql/mysql/bridge.sql
-- Safe to run again: nothing that exists is dropped except the procedures, which are rebuilt.

CREATE DATABASE IF NOT EXISTS bridge CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;

CREATE USER IF NOT EXISTS 'bridge'@'localhost' IDENTIFIED BY 'bridge_pwd';
CREATE USER IF NOT EXISTS 'bridge'@'127.0.0.1' IDENTIFIED BY 'bridge_pwd';
GRANT ALL PRIVILEGES ON bridge.* TO 'bridge'@'localhost';
GRANT ALL PRIVILEGES ON bridge.* TO 'bridge'@'127.0.0.1';
-- Connector/J reads the parameter lists of the procedures here.
GRANT SELECT ON mysql.proc TO 'bridge'@'localhost';
GRANT SELECT ON mysql.proc TO 'bridge'@'127.0.0.1';

USE bridge;

-- Client groups
CREATE TABLE IF NOT EXISTS eb_client_group (
	group_code            VARCHAR(20) NOT NULL,
	group_credit_check_yn CHAR(1)     NOT NULL DEFAULT 'N',
	PRIMARY KEY (group_code)
) ENGINE=InnoDB;

-- Clients. Flags: 'Y' enables. pri_*: 'S' slow, 'F' fast, 'VF' very fast.
-- public_key stays NULL until the client registers its key.
CREATE TABLE IF NOT EXISTS eb_client (
	client_id       VARCHAR(32) NOT NULL,
	client_pwd      VARCHAR(64) NOT NULL,
	client_code     VARCHAR(20) NOT NULL,
	group_code      VARCHAR(20) NOT NULL,
	public_key      BLOB        NULL,
	use_smsmt       CHAR(1)     NOT NULL DEFAULT 'Y',
	use_urlmt       CHAR(1)     NOT NULL DEFAULT 'Y',
	use_mmsmt       CHAR(1)     NOT NULL DEFAULT 'Y',
	use_smsmo       CHAR(1)     NOT NULL DEFAULT 'Y',
	use_mmsmo       CHAR(1)     NOT NULL DEFAULT 'Y',
	max_sendline    SMALLINT    NOT NULL DEFAULT 1,
	max_reportline  SMALLINT    NOT NULL DEFAULT 1,
	max_smsmoline   SMALLINT    NOT NULL DEFAULT 1,
	max_mmsmoline   SMALLINT    NOT NULL DEFAULT 1,
	credit_check_yn CHAR(1)     NOT NULL DEFAULT 'N',
	spam_check_yn   CHAR(1)     NOT NULL DEFAULT 'N',
	use_tran_info   CHAR(1)     NOT NULL DEFAULT 'N',
	pri_sms_slow    VARCHAR(2)  NULL DEFAULT 'S',
	pri_sms_fast    VARCHAR(2)  NULL DEFAULT 'F',
	pri_sms_real    VARCHAR(2)  NULL DEFAULT 'VF',
	pri_url_slow    VARCHAR(2)  NULL DEFAULT 'S',
	pri_url_fast    VARCHAR(2)  NULL DEFAULT 'F',
	pri_url_real    VARCHAR(2)  NULL DEFAULT 'VF',
	pri_mms_slow    VARCHAR(2)  NULL DEFAULT 'S',
	pri_mms_fast    VARCHAR(2)  NULL DEFAULT 'F',
	pri_mms_real    VARCHAR(2)  NULL DEFAULT 'VF',
	crypto_method   SMALLINT    NOT NULL DEFAULT 1001,
	crypto_keysize  SMALLINT    NOT NULL DEFAULT 128,
	PRIMARY KEY (client_id),
	KEY ix_eb_client_code (client_code)
) ENGINE=InnoDB;

-- Relay (redirect) addresses handed to a client in its run info
CREATE TABLE IF NOT EXISTS eb_client_rsaddress (
	client_code VARCHAR(20) NOT NULL,
	conn_host   VARCHAR(64) NOT NULL,
	conn_port   INT         NOT NULL,
	PRIMARY KEY (client_code, conn_host, conn_port)
) ENGINE=InnoDB;

DELIMITER //

-- Client and group settings; a row only for a known client with a registered key.
DROP PROCEDURE IF EXISTS sp_eb_e3com_clientauth_select //
CREATE PROCEDURE sp_eb_e3com_clientauth_select(IN p_client_id VARCHAR(32))
BEGIN
	SELECT c.client_id, c.client_code, c.group_code, c.public_key,
		c.use_smsmt, c.use_urlmt, c.use_mmsmt, c.use_smsmo, c.use_mmsmo,
		c.max_sendline, c.max_reportline, c.max_smsmoline, c.max_mmsmoline,
		c.credit_check_yn, g.group_credit_check_yn, c.spam_check_yn, c.use_tran_info,
		c.pri_sms_slow, c.pri_sms_fast, c.pri_sms_real,
		c.pri_url_slow, c.pri_url_fast, c.pri_url_real,
		c.pri_mms_slow, c.pri_mms_fast, c.pri_mms_real
	FROM eb_client c
	JOIN eb_client_group g ON g.group_code = c.group_code
	WHERE c.client_id = p_client_id AND c.public_key IS NOT NULL;
END //

-- Stores the key where id and password match and no key is stored yet.
-- Answers v_prev_reg_cnt (1 where a key was already stored) and the stored client_pwd;
-- no row for an unknown id.
DROP PROCEDURE IF EXISTS sp_eb_e3com_pubkey_reg //
CREATE PROCEDURE sp_eb_e3com_pubkey_reg(IN p_client_id VARCHAR(32), IN p_client_pwd VARCHAR(64),
	IN p_public_key BLOB)
BEGIN
	DECLARE v_prev_reg_cnt INT DEFAULT 0;

	SELECT COUNT(public_key) INTO v_prev_reg_cnt
	FROM eb_client WHERE client_id = p_client_id FOR UPDATE;

	IF v_prev_reg_cnt = 0 THEN
		UPDATE eb_client SET public_key = p_public_key
		WHERE client_id = p_client_id AND client_pwd = p_client_pwd AND public_key IS NULL;
	END IF;

	SELECT v_prev_reg_cnt AS v_prev_reg_cnt, client_pwd
	FROM eb_client WHERE client_id = p_client_id;
END //

-- Run info; a row only for a known client with a registered key.
DROP PROCEDURE IF EXISTS sp_eb_e3com_runinfo_select //
CREATE PROCEDURE sp_eb_e3com_runinfo_select(IN p_client_id VARCHAR(32))
BEGIN
	SELECT client_id, client_code, public_key, crypto_method, crypto_keysize,
		use_smsmt, use_urlmt, use_mmsmt, use_smsmo, use_mmsmo,
		max_sendline, max_reportline, max_smsmoline, max_mmsmoline
	FROM eb_client
	WHERE client_id = p_client_id AND public_key IS NOT NULL;
END //

-- Relay addresses of a client code.
DROP PROCEDURE IF EXISTS sp_eb_e3com_rsaddress_select //
CREATE PROCEDURE sp_eb_e3com_rsaddress_select(IN p_client_code VARCHAR(20))
BEGIN
	SELECT conn_host, conn_port
	FROM eb_client_rsaddress
	WHERE client_code = p_client_code
	ORDER BY conn_host, conn_port;
END //

-- Block info; a row only for a known client with a registered key (p_last_block is not used).
DROP PROCEDURE IF EXISTS sp_eb_e3com_blockinfo_select //
CREATE PROCEDURE sp_eb_e3com_blockinfo_select(IN p_client_id VARCHAR(32), IN p_last_block VARCHAR(64))
BEGIN
	SELECT client_id, public_key
	FROM eb_client
	WHERE client_id = p_client_id AND public_key IS NOT NULL;
END //

DELIMITER ;
