/*
 * Encrypts strings with AES-CBC under the class key and computes MD5 digests. encryptString draws
 * a fresh random IV, prepends it to the ciphertext, Base64-encodes the pair and appends suffix;
 * decryptString undoes those steps in reverse. Because the IV differs on every call, equal texts
 * yield different ciphertexts. Every failure is rethrown as MWRuntimeException.
 */
package dorvizo.pi3000.framework.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 字符串加解密工具：AES/CBC/PKCS5Padding，固定密钥，随机IV置于密文之前，整体Base64编码后附加后缀{@link #suffix}。
 */
public final class EncrpytionUtil {

	/**
	 * 加密文本的后缀，用于识别已加密的值。
	 */
	public static final String suffix = "PIEncrypt";

	/**
	 * 固定的AES-128密钥（16字节）。
	 */
	private static final byte[] KEY = "PI3000-Framework".getBytes(StandardCharsets.US_ASCII);

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static final SecureRandom random = new SecureRandom();

	private EncrpytionUtil() {
	}

	/**
	 * 加密字符串（按UTF-8编码）。
	 * @return Base64密文加后缀{@link #suffix}；null返回null
	 */
	public static String encryptString(String p_text) {
		if (p_text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			// PKCS5 padding always adds 1 to 16 bytes, so a 5-byte text gives 16 cipher bytes and
			// 32 bytes before Base64.
			byte[] enc = cipher.doFinal(p_text.getBytes(StandardCharsets.UTF_8));
			byte[] data = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(enc, 0, data, iv.length, enc.length);
			return Base64.encodeBase64String(data) + suffix;
		} catch (Exception e) {
			throw new MWRuntimeException("加密字符串时发生异常。", e);
		}
	}

	/**
	 * 解密由{@link #encryptString(String)}生成的字符串，末尾的后缀{@link #suffix}（如有）先被去掉。
	 * @return 明文；null返回null
	 * @throws MWRuntimeException 密文无效时
	 */
	public static String decryptString(String p_cipherText) {
		if (p_cipherText == null) {
			return null;
		}
		String text = p_cipherText;
		if (text.endsWith(suffix)) {
			// Only one trailing suffix is removed; text without a suffix is decoded as bare
			// Base64.
			text = text.substring(0, text.length() - suffix.length());
		}
		try {
			byte[] data = Base64.decodeBase64(text);
			// A valid payload holds the 16-byte IV plus at least one block. This exception is
			// caught just below and wrapped like any other failure.
			if (data.length <= IV_LENGTH) {
				throw new IllegalArgumentException("密文长度无效");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
					new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new MWRuntimeException("解密字符串时发生异常。", e);
		}
	}

	/**
	 * 计算字符串（按UTF-8编码）的MD5摘要。
	 * @return 32位小写十六进制串；null返回null
	 */
	public static String str2MD5(String p_str) {
		if (p_str == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(p_str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, high nibble first, with the mask
				// removing sign extension. Byte 0xA3 (-93) gives "a3" and 0x05 gives "05", so the
				// result is always 32 characters.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new MWRuntimeException("计算MD5摘要时发生异常。", e);
		}
	}
}
