package com.brinotix.ipcmera.network.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Account checks and the password forms that are sent and stored.
 */
public class Utils {

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isPhone(String account) {
		return account.matches("1[3-9]\\d{9}");
	}

	public static boolean isEmail(String account) {
		return account.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** 6 to 16 letters or digits. */
	public static boolean checkPasswordFormat(String pwd) {
		return pwd.matches("[A-Za-z0-9]{6,16}");
	}

	/** The lower-case hex MD5 digest of the text's UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reverses the text, so a second call gives the first text back. */
	public static String pwdConvert(String pwd) {
		return new StringBuilder(pwd).reverse().toString();
	}
}
