/*
 * Exercises small helpers under Robolectric. File copies from the class path and reads and writes
 * small files. ReflectionUtil sets and reads Android system properties, Countdown reports ticks,
 * completion or interruption to its callback, and ManagerFactory returns what was registered under
 * a name.
 */
package com.norrelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.norrelio.adapi.manager.IManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.android.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File, ReflectionUtil, Countdown and ManagerFactory. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileCopiesResourcesAndReadsAndWritesSmallFiles() throws Exception {
		java.io.File copy = tmp.newFile();
		// robolectric.properties comes from the test class path, and the next line expects its
		// content to be exactly sdk=35.
		File.copyFileFromResource(getClass().getClassLoader(), "robolectric.properties", copy);
		assertEquals("sdk=35\n", File.readSysClassAsString(copy.getPath()));
		// A non-ASCII string read back equal shows that writing and reading use the same encoding.
		File.writeSysClass(copy.getPath(), "\u00e9t\u00e9");
		assertEquals("\u00e9t\u00e9", File.readSysClassAsString(copy.getPath()));
		// A missing file yields an empty array rather than an exception.
		assertEquals(0, File.readSysClassAsByteArray(tmp.getRoot() + "/missing").length);
	}

	@Test
	public void systemPropertiesAreSetThenRead() {
		ReflectionUtil.setSystemProperty("persist.easyplay.test", "42");
		assertEquals("42", ReflectionUtil.getSystemProperty("persist.easyplay.test"));
		assertEquals("d", ReflectionUtil.getSystemProperty("persist.easyplay.unset", "d"));
	}

	@Test
	public void countdownTicksCompletesOrIsInterrupted() throws Exception {
		List<String> events = new ArrayList<>();
		Countdown.CountdownCallback callback = new Countdown.CountdownCallback() {
			public void onCompleted() { events.add("completed"); }
			public void onInterrupted() { events.add("interrupted"); }
			public void onTick(int elapsed) { events.add("tick " + elapsed); }
		};
		// run() is called on the test thread: 1000 ms in 200 ms steps gives five ticks, 200 to
		// 1000, then completed, all before the assert.
		new Countdown(1000, 200, callback).run();
		assertEquals(List.of("tick 200", "tick 400", "tick 600", "tick 800", "tick 1000", "completed"), events);

		events.clear();
		// Interrupted right after start, a 60 s countdown reports only interrupted, with no tick;
		// join waits at most 2 s.
		Thread thread = new Thread(new Countdown(60000, 0, callback));
		thread.start();
		thread.interrupt();
		thread.join(2000);
		assertEquals(List.of("interrupted"), events);
	}

	@Test
	public void managersAreFoundByTheirName() {
		// IManager has one abstract method returning boolean, so a lambda can stand for it.
		IManager manager = () -> true;
		ManagerFactory.registerManager(ManagerFactory.AuthenticationManager, manager);
		assertSame(manager, ManagerFactory.getMananger(ManagerFactory.AuthenticationManager));
		// A name never registered gives null.
		assertNull(ManagerFactory.getMananger("unknown"));
	}
}
