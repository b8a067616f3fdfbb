/*
 * Writes each XML sample to a temporary file and parses it through the file's URL. The user and
 * password come from the security element. userPref props, including those nested in a group,
 * become name/value objects, and a prop without a name is skipped. Missing sections give null, and
 * a file that does not parse gives null instead of a ConfigXml.
 */
package com.norrelio.adapi.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigXmlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encoding as UTF-8 keeps the file's bytes matching the text given.
	 */
	private ConfigXml parse(String xml) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		return ConfigXml.parse(file.toURI().toURL());
	}

	@Test
	public void securityAndUserPrefPropsOrNullForABrokenFile() throws Exception {
		ConfigXml xml = parse("<config><security><user>admin</user><password>pw</password></security>"
				+ "<userPref><prop name=\"a\" value=\"1\"/><group><prop name=\"b\"/></group><prop value=\"nameless\"/></userPref></config>");
		assertEquals("admin", xml.getUsername());
		assertEquals("pw", xml.getPassword());
		assertEquals("{\"userPref\":[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\"}]}", xml.getUserPrefJSON().toString());

		xml = parse("<config/>");
		assertNull(xml.getUsername());
		assertNull(xml.getUserPrefJSON());
		// The unclosed elements make parsing fail, so parse returns null itself.
		assertNull(parse("<config><security>"));
	}
}
