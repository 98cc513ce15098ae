/*
 * Checks the attachment handler's key handling. A key whose '?' path segments climb out of the
 * base directory must be refused by both saveFile and checkFile, leaving nothing written. Turning
 * a client key into a bridge key and back must give the original key.
 */
package ib.bridge.emma3.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ib.bridge.emma3.BridgeTestSupport;
import ib.bridge.emma3.server.factory.EMMA3SocketUnitFactory;
import ib.frame.exception.SysException;

import java.io.File;

import org.junit.jupiter.api.Test;

class EMMA3AttachFileHandlerTest {

	@Test
	void keyThatLeadsOutsideTheBaseIsRefused() throws Exception {
		BridgeTestSupport.server();
		EMMA3AttachFileHandler handler = ((EMMA3SocketUnitFactory) BridgeTestSupport.factory).getEMMA3AttachFileHandlerInstance();
		// '?' separates path segments, so the three ".." parts would lead above the attachment
		// base to a directory named outside.
		String key = "1_..?..?..?outside@a.jpg";
		assertThrows(SysException.class, () -> handler.saveFile(key, new byte[] { 1 }, "C1"));
		assertThrows(SysException.class, () -> handler.checkFile(key, "C1"));
		// The refusal comes before any directory is made, so nothing appears outside the base.
		assertFalse(new File("./attachfiles/outside").exists());
	}

	@Test
	void bridgeFileKeyTurnsBackIntoTheClientKey() throws Exception {
		BridgeTestSupport.server();
		EMMA3AttachFileHandler handler = ((EMMA3SocketUnitFactory) BridgeTestSupport.factory).getEMMA3AttachFileHandlerInstance();
		String key = "7_2026?12@a.jpg";
		assertEquals(key, handler.getEMMA3FileKey(handler.getEMBPFileKey(key, "C1")));
	}
}
