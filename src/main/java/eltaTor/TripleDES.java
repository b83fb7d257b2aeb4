package eltaTor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede) of the values stored in the properties file.
 * The key is 48 hex digits: the three 8-byte DES keys of a 24-byte DESede key.
 * The encrypted value is the Base64 of the cipher text of the UTF-8 text.
 */
public class TripleDES {

	public static String encrypt(String key, String text) throws Exception {
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(cipherText);
	}

	/** A Control ID with no stored key yet hands in null: it gives back null. */
	public static String decrypt(String key, String text) throws Exception {
		if (text == null) {
			return null;
		}
		byte[] plainText = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text));
		return new String(plainText, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(key), "DESede"));
		return cipher;
	}
}
