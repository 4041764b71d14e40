/*
 * Turns license text into and out of Base64-wrapped DES/CBC ciphertext, and parses decrypted text
 * into key/value Properties. encryptLic and the byte[] getLicense build their cipher the same way,
 * with the same fixed key and IV. So a string from encryptLic decrypts back to the original
 * through getLicense(String). Input ending in "PIEncrypt" is handed to EncrpytionUtil instead, and
 * parseLic takes the decrypted comma-separated text.
 */
package dorvizo.pi3000.framework.utility;

import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;

import org.apache.commons.codec.binary.Base64;

public class LicenseUtil {

	/**
	 * Strings ending in "PIEncrypt" skip DES entirely. All others must be Base64 of DES
	 * ciphertext, or doFinal fails and an MWRuntimeException is thrown.
	 */
	public static String getLicense( String p_cipherLic ) {
		if ( p_cipherLic.endsWith( "PIEncrypt" ) ) {
			return EncrpytionUtil.decryptString( p_cipherLic );
		}
		byte[] licData = Base64.decodeBase64( p_cipherLic.getBytes( ) );

		return getLicense( licData );
	}

	/**
	 * Failures in cipher setup and in decryption (wrong key, bad padding, a length that is not a
	 * multiple of 8) both surface as MWRuntimeException. The plaintext bytes become a String in
	 * the platform default charset, which must match the charset encryptLic used for a clean round
	 * trip.
	 */
	public static String getLicense( byte[] p_cipherLic ) {
		Cipher dectryptor = null;

		try {
			byte[] key = "KEY_PHLD".getBytes( );
			byte[] iv = "IV__PHLD".getBytes( );

			DESKeySpec desKeySpec = new DESKeySpec( key );
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
			SecretKey secretKey = keyFactory.generateSecret( desKeySpec );
			IvParameterSpec ivp = new IvParameterSpec( iv );

			dectryptor = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
			dectryptor.init( Cipher.DECRYPT_MODE, secretKey, ivp );
		} catch ( final Exception e ) {
			e.printStackTrace( );
			throw new MWRuntimeException( "无法分析证书信息:" + e.toString( ) );
		}

		try {
			return new String( dectryptor.doFinal( p_cipherLic ) );
		} catch ( final Exception e ) {
			throw new MWRuntimeException( "无法分析证书信息:" + e.toString( ) );
		}
	}

	/**
	 * Mirrors the decrypting setup but in ENCRYPT_MODE, then Base64-encodes the ciphertext so the
	 * result is printable text that getLicense(String) accepts.
	 */
	public static String encryptLic( String p_lic ) {
		Cipher dectryptor = null;

		try {
			byte[] key = "KEY_PHLD".getBytes( );
			byte[] iv = "IV__PHLD".getBytes( );

			DESKeySpec desKeySpec = new DESKeySpec( key );
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
			SecretKey secretKey = keyFactory.generateSecret( desKeySpec );
			IvParameterSpec ivp = new IvParameterSpec( iv );

			dectryptor = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
			dectryptor.init( Cipher.ENCRYPT_MODE, secretKey, ivp );
		} catch ( final Exception e ) {
			e.printStackTrace( );
			throw new MWRuntimeException( "无法分析证书信息:" + e.toString( ) );
		}
		String result = null;
		byte[] bs = null;
		try {
			bs = dectryptor.doFinal( p_lic.getBytes( ) );
			result = new String( Base64.encodeBase64( bs ) );
			return result;
		} catch ( final Exception e ) {
			e.printStackTrace( );
			throw new MWRuntimeException( "无法分析证书信息:" + e.toString( ) );
		}
	}

	/**
	 * Splits on commas, then splits each piece at '='; keys and values are trimmed, and a repeated
	 * key keeps its last value. Null or empty input yields an empty Properties. Example:
	 * "evaluation=true" gives key "evaluation" with value "true".
	 */
	public static Properties parseLic( final String p_decryptedLic ) {
		Properties p = new Properties( );
		if ( StringUtil.isNullOrEmpty( p_decryptedLic ) )
			return p;
		String[] kvs = StringUtil.split( p_decryptedLic, "," );
		for ( String kv : kvs ) {
			String key = StringUtil.substringBefore( kv, "=" ).trim( );
			String value = StringUtil.substringAfter( kv, "=" ).trim( );

			p.put( key, value );
		}
		return p;
	}

	public static void main( String[] args ) {
		String lic = "mac=00-00-5E-00-53-01,expire=2010-12-23,evaluation=true";
		System.out.println( lic.length( ) );
		String encryptedLic = encryptLic( lic );

		System.out.println( encryptedLic );
		System.out.println( getLicense( encryptedLic ) );

		parseLic( getLicense( encryptedLic ) );

		Platform.getPlatform( ).startup( false );

		System.out.println( Platform.getPlatform( ).isEvaluation( ) );
	}
}
