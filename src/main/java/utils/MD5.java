/*
 * The MD5 of a string as 32 lowercase hex digits; GasDetail names a photo's cache file with it.
 */
package utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private String s;
	
	public MD5(String s) {
		this.s = s;
	}
	
	public String GetMd5() {
		StringBuilder hex = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hex.toString();
	}
}
