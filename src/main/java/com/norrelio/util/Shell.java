package com.norrelio.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

	public static class ShellExecuteResult {
		public int exitValue;
		public String stdout;
		public String stderr;

		public ShellExecuteResult(final int rc, final String output, final String error) {
			exitValue = rc;
			stdout = output;
			stderr = error;
		}
	}

	/**
	 * Runtime.exec splits cmd on whitespace with no shell, so pipes, redirection and quoting are
	 * not interpreted.
	 */
	public static ShellExecuteResult execute(final String cmd) {
		ShellExecuteResult result;
		try {
			final Process proc = Runtime.getRuntime().exec(cmd);

			// Standard error is read on its own thread while standard output is read here, so a
			// command that fills one pipe never waits on a reader blocked on the other.
			final StringBuilder buf_err = new StringBuilder();
			final Thread errReader = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
						String line;
						// readLine drops line terminators. Each line gets '\n' back, so non-empty
						// output always ends with one.
						while ((line = reader.readLine()) != null) {
							buf_err.append(line);
							buf_err.append('\n');
						}
						reader.close();
					} catch (final IOException e) {
						// stderr is then cut short
					}
				}
			});
			errReader.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			StringBuilder buf_out = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				buf_out.append(line);
				buf_out.append('\n');
			}
			reader.close();
			errReader.join();

			result = new ShellExecuteResult(proc.waitFor(), buf_out.toString(), buf_err.toString());
		} catch (final IOException | InterruptedException e) {
			Log.e("Shell", "Command execute failed: " + cmd, e);
			// A command that cannot start yields -1 and empty strings, never null.
			result = new ShellExecuteResult(-1, "", "");
		}
		return result;
	}

	// Utility class, do not instantiate
	private Shell() {
		super();
	}
}
