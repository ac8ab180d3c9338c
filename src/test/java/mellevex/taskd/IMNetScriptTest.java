/*
 * Tests IMNetScript's peer gating: run carries out the subclass's command only while no peer named
 * by getPeer is marked down, and detachPeer leaves a marker file VAR/<peer>.down that holds its
 * minutes. Both tests share those marker files through the environment, so each one ends by
 * attaching its peers again.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class IMNetScriptTest {
	/** The README's example: writes TEXT into FILE unless a peer of 1PPE is down. */
	static class WriteScript extends IMNetScript {
		/**
		 * The value may name several peers separated by spaces: the test passes "t7up t7down", and
		 * run skips the command when only t7down is down.
		 */
		protected String getPeer(Properties command) {
			return command.getProperty("1PPE");
		}

		/**
		 * This 0 is what run returns once the command has gone ahead.
		 */
		protected int runCommand(Properties command, int delayTime_min, IMScriptContext context) {
			Helper.writeTextFile(command.getProperty("FILE"), command.getProperty("TEXT"));
			return 0;
		}
	}

	static File marker(String peer) {
		return new File(IMEnvBase.getEnv("VAR") + "/" + peer + ".down");
	}

	@Test
	void runSkipsTheCommandWhileAPeerIsDown() throws Exception {
		Path out = Files.createTempFile("netscript", ".txt");
		String[] args = { "1PPE=t7up t7down", "FILE=" + out, "TEXT=written" };
		WriteScript script = new WriteScript();
		IMNetScript.detachPeer("t7down", 30);
		try {
			// With t7down detached for 30 minutes, run returns 1 and the empty temp file stays
			// empty.
			assertEquals(1, script.run(args, 0, "type", "data"));
			assertEquals("", Files.readString(out));
			assertTrue(IMNetScript.attachPeer("t7down"));
			assertEquals(0, script.run(args, 0, "type", "data"));
			assertEquals("written", Files.readString(out));
			// An argument without an equals sign makes run return -1.
			assertEquals(-1, script.run(new String[] { "no-equals-sign" }, 0, null, null));
			Properties cmd = new Properties();
			cmd.setProperty("1PPE", "t7up");
			assertEquals("t7up", script.getProperty("1PPE", cmd));
		} finally {
			IMNetScript.attachPeer("t7down");
			Files.delete(out);
		}
	}

	@Test
	void markersHoldTheirMinutesOrFortyEightHours() throws Exception {
		long min = 60 * 1000;
		File f = marker("t7p1");
		IMNetScript.detachPeer("t7p1", 30);
		assertEquals("30", Files.readString(f.toPath()));
		assertTrue(IMNetScript.isPeerDown("t7p1"));
		assertEquals(f.lastModified() + 30 * min, IMNetScript.getPeerDownExpireTime("t7p1"));

		// Backdating the marker by 31 minutes passes its 30, so isPeerDown deletes it and the
		// expire time falls to 0.
		f.setLastModified(System.currentTimeMillis() - 31 * min);
		assertFalse(IMNetScript.isPeerDown("t7p1"));
		assertFalse(f.exists());
		assertEquals(0, IMNetScript.getPeerDownExpireTime("t7p1"));

		// A text of 0 or nothing means the default of 48 hours, so a marker 47 hours old still
		// counts.
		for (String text : new String[] { "0", "" }) {
			Helper.writeTextFile(f.getPath(), text);
			f.setLastModified(System.currentTimeMillis() - 47 * 60 * min);
			assertTrue(IMNetScript.isPeerDown("t7p1"));
			assertEquals(f.lastModified() + 48 * 60 * min, IMNetScript.getPeerDownExpireTime("t7p1"));
		}
		assertTrue(IMNetScript.attachPeer("t7p1"));
		assertFalse(IMNetScript.attachPeer("t7p1"));
	}
}
