/*
 * Checks TripleDES against a fixed cipher text and covers its empty and null inputs.
 */
package eltaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TripleDESTest {

	private static final String KEY = "AAAAAAAAAAAAAAAABBBBBBBBBBBBBBBBCCCCCCCCCCCCCCCC";

	/**
	 * The expected text is fixed, so any change to key parsing, cipher mode, padding or Base64
	 * breaks it.
	 */
	@Test
	public void encryptsAsDESedeOfTheHexKeyInBase64() throws Exception {
		// The same text encrypted by openssl enc -des-ede3 -K <KEY> -nosalt -a
		assertEquals("rDqdvBA+YcI=", TripleDES.encrypt(KEY, "secret"));
		assertEquals("secret", TripleDES.decrypt(KEY, "rDqdvBA+YcI="));
	}

	@Test
	public void emptyTextComesBackAndNoStoredKeyGivesNull() throws Exception {
		// Empty text must survive the round trip as an empty string.
		assertEquals("", TripleDES.decrypt(KEY, TripleDES.encrypt(KEY, "")));
		assertNull(TripleDES.decrypt(KEY, null));
	}
}
