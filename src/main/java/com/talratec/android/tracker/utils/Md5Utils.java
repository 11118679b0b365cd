package com.talratec.android.tracker.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple utility that provides a standardized MD5 hash function used in the
 * protocol implementation.
 *
 */
public final class Md5Utils {
	/**
	 * Returns a NULL-safe MD5 hash in the form of a byte array for the given
	 * data
	 * 
	 * @param data
	 *            String value that needs to be hashed
	 * @return The MD5 hash as a byte array. If string was null it returns a
	 *         0-length byte array; if the hash could not be performed, null
	 */
	public static final byte[] md5Bytes(final String data) {
		if (data != null) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (final NoSuchAlgorithmException e) {
				return null;
			}
			md.update(data.getBytes(), 0, data.length());
			return md.digest();
		}
		return new byte[0];
	}

	/**
	 * Returns a NULL-safe MD5 hash in the form of a String for the given data
	 * 
	 * @param data
	 *            String value that needs to be hashed
	 * @return The MD5 hash. If string was null or the hash could not be
	 *         performed, it returns null
	 */
	public static String md5Hex(final String data) {
		if (data == null) {
			return null;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			return null;
		}
		md.update(data.getBytes(), 0, data.length());
		final byte[] hash = md.digest();
		String hex = "";
		for (final byte element : hash) {
			final int modHash = (element + 256) % 256;
			hex = hex + Integer.toHexString(modHash >> 4);
			hex = hex + Integer.toHexString(modHash & 0x0F);
		}
		return hex;
	}

	/**
	 * Convenience function that compares two MD5 hash byte arrays to ensure
	 * they represent the same value.
	 * 
	 * @param md5A
	 *            MD5 Hash to be compared
	 * @param md5B
	 *            MD5 Hash to be compared
	 * @return True if both hashes have the same value
	 */
	public static final boolean bytesEqual(final byte md5A[], final byte md5B[]) {
		for (int i = md5A.length - 1; i >= 0; i--) {
			if (md5A[i] != md5B[i]) {
				return false;
			}
		}
		return true;
	}
}
