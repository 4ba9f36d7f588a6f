/*
 * Encrypts and decrypts strings with AES, using a key derived on each call from the password in
 * TVPrefs.key. The password's UTF-8 bytes are hashed with SHA-256 to give a 32-byte key.
 * Ciphertext travels as Base64 without line breaks. Both public methods log and return null on any
 * failure, such as a wrong key or malformed Base64.
 */
package com.ralleren.tvlauncher;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TVCrypto {
	private static final String TAG = "TVCrypto";
	
	public static final String KEY_ALGORITHM = "AES";
	public static final String CIPHER_ALGORITHM = "AES";
	public static final String PASS_HASH_ALGORITHM = "SHA-256";

	/**
	 * The key is read at call time, so a change to TVPrefs.key applies from the next call.
	 */
	public static String encrypt(String strToEncrypt) {
		try {
			Cipher cipher = buildCipher(TVPrefs.key, Cipher.ENCRYPT_MODE);
			byte[] encryptedData = cipher.doFinal(strToEncrypt.getBytes("UTF8"));
			return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
		} catch (Exception e) {
			TVLog.w(TAG, e.getMessage());
			return null;
		}
	}

	public static String decrypt(String strToDecrypt) {
		try {
			Cipher cipher = buildCipher(TVPrefs.key, Cipher.DECRYPT_MODE);
			byte[] decodedData = Base64.decode(strToDecrypt, Base64.NO_WRAP);
			byte[] clearData = cipher.doFinal(decodedData);
	        return new String(clearData, "UTF8");     
		} catch (Exception e) {
			TVLog.w(TAG, e.getMessage());
			return null;
		}
	}
	
	private static Cipher buildCipher(String password, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, buildKey(password));
        return cipher;
	}
	
	private static Key buildKey(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest hasher = MessageDigest.getInstance(PASS_HASH_ALGORITHM);
        // String.valueOf turns a null password into the text "null", so hashing never receives
        // null.
        hasher.update(String.valueOf(password).getBytes("UTF8"));
        byte[] keyBytes = hasher.digest(); 
        return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
	}
}
