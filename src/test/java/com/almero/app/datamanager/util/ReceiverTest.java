/*
 * Drives Receiver with Robolectric package broadcasts, then checks its log messages under the
 * DM-UTIL tag and the bytes it writes to the obex file under the USBIO_ROOT directory. Each test
 * broadcasts through send and then polls the log through logs, because the messages can arrive
 * after the main looper is idle.
 */
package com.almero.app.datamanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	/**
	 * Expected file content in lowercase hex, the format HexFormat.of() produces when the written
	 * bytes are compared.
	 */
	private static final String ABORT = "5527001400646174616d616e616765725f70726f746f636f6c53000e000000000000020000cb91";
	/**
	 * If USBIO_ROOT is unset, the parent is null and the path resolves relative to the working
	 * directory as dev/obex.
	 */
	private final File obex = new File(System.getenv("USBIO_ROOT"), "dev/obex");

	@Before
	public void setUp() {
		// Creating the directory and deleting any old file lets every test start with no obex
		// file, which the ignore test relies on.
		obex.getParentFile().mkdirs();
		obex.delete();
	}

	private void send(String action, String pkg) {
		Context context = RuntimeEnvironment.getApplication();
		// A null pkg gives an intent with no data URI, covering the missing-data case.
		Intent intent = new Intent(action, pkg == null ? null : Uri.parse("package:" + pkg));
		intent.setClassName(context, Receiver.class.getName());
		context.sendBroadcast(intent);
		// Runs the queued main-looper work so onReceive executes before send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls for at most five seconds until the receiver has logged count messages. */
	private List<String> logs(int count) throws InterruptedException {
		List<String> messages = null;
		// Runs at most 50 tries of 100 ms and stops early once count messages exist. A shorter
		// list is returned as is, so the assertion shows what was logged.
		for (int i = 0; i < 50 && (messages == null || messages.size() < count); i++) {
			Thread.sleep(100);
			messages = ShadowLog.getLogsForTag("DM-UTIL").stream().map(log -> log.msg).collect(Collectors.toList());
		}
		return messages;
	}

	private void assertAbortSent(String first) throws Exception {
		assertEquals(Arrays.asList(first, "obex send Abort packet", "DSPort write Success", "close Success"), logs(4));
		assertEquals(ABORT, HexFormat.of().formatHex(Files.readAllBytes(obex.toPath())));
	}

	@Test
	public void dataManagerForceStopSendsAbort() throws Exception {
		send(Intent.ACTION_PACKAGE_RESTARTED, "com.almero.app.datamanager.pi2");
		assertAbortSent("DataManager is killed");
	}

	@Test
	public void notepadRemovalSendsAbort() throws Exception {
		send(Intent.ACTION_PACKAGE_REMOVED, "com.almero.app.notepad");
		assertAbortSent("Notepad is removed");
	}

	@Test
	public void otherPackagesAndMissingDataAreIgnored() throws Exception {
		send(Intent.ACTION_PACKAGE_RESTARTED, "com.almero.app.notepad");
		send(Intent.ACTION_PACKAGE_REMOVED, "com.almero.app.datamanager.pi2");
		send(Intent.ACTION_PACKAGE_RESTARTED, null);
		send(Intent.ACTION_PACKAGE_REMOVED, null);
		// Checked right away without polling.
		assertEquals(0, ShadowLog.getLogsForTag("DM-UTIL").size());
		assertFalse(obex.exists());
	}

	@Test
	public void failedWriteStillClosesPort() throws Exception {
		// Removing the directory, which setUp left empty, makes the write fail. The expected log
		// shows that close is still attempted after the failed write.
		obex.getParentFile().delete();
		send(Intent.ACTION_PACKAGE_RESTARTED, "com.almero.app.datamanager.pi2");
		assertEquals(Arrays.asList("DataManager is killed", "obex send Abort packet", "DSPort write Fail - Device is not opened", "close Fail"), logs(4));
	}
}
