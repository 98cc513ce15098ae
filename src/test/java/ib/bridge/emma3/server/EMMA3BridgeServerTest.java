/*
 * Checks the server's key pair persistence. With the files in ./cert deleted, a new server must
 * generate a pair and write it there. A second server must then read back the same pair instead of
 * making another.
 */
package ib.bridge.emma3.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ib.bridge.emma3.BridgeTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EMMA3BridgeServerTest {

	@Test
	void keyPairIsMadeOnceAndReused() throws Exception {
		BridgeTestSupport.server();
		File pri = new File("./cert/bridge_pri.der");
		File pub = new File("./cert/bridge_pub.der");
		// Deleting both files first forces the first setServerRSAKey call to generate and save a
		// new pair.
		Files.deleteIfExists(pri.toPath());
		Files.deleteIfExists(pub.toPath());

		EMMA3BridgeServer first = new EMMA3BridgeServer();
		first.setServerRSAKey();
		assertArrayEquals(first.getServerPriKey(), Files.readAllBytes(pri.toPath()));
		assertArrayEquals(first.getServerPubKey(), Files.readAllBytes(pub.toPath()));

		// With the files now present, this instance has to load them, so its keys must equal the
		// first instance's keys.
		EMMA3BridgeServer next = new EMMA3BridgeServer();
		next.setServerRSAKey();
		assertArrayEquals(first.getServerPubKey(), next.getServerPubKey());
		assertArrayEquals(first.getServerPriKey(), next.getServerPriKey());
	}
}
