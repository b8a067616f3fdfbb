/*
 * Runs real commands through Shell.execute on the host shell and checks exit codes, both output
 * streams, and that output too big for a pipe buffer still completes.
 */
package com.norrelio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellTest {
	@Test
	public void executeWaitsForTheExitCodeAndKeepsBothStreams() {
		// Repeated: an exit code read before the process is reaped fails at random.
		for (int i = 0; i < 30; i++) {
			Shell.ShellExecuteResult ok = Shell.execute("echo hello");
			assertEquals(0, ok.exitValue);
			assertEquals("hello\n", ok.stdout);
			assertEquals("", ok.stderr);
			Shell.ShellExecuteResult failed = Shell.execute("cat /nonexistent/x");
			assertEquals(1, failed.exitValue);
			assertEquals("", failed.stdout);
			assertEquals("cat: /nonexistent/x: No such file or directory\n", failed.stderr);
		}
	}

	/**
	 * The timeout turns a hang into a failure.
	 */
	@Test(timeout = 20000)
	public void outputLargerThanThePipeDoesNotHang() {
		Shell.ShellExecuteResult big = Shell.execute("seq 1 100000");
		assertEquals(0, big.exitValue);
		// The digits of 1 to 100000 total 488895 (9 + 180 + 2700 + 36000 + 450000 + 6), and one
		// newline per number brings that to 588895.
		assertEquals(588895, big.stdout.length());
	}
}
