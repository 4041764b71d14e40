/*
 * Encrypts and decrypts strings, byte arrays and files with AES, and encodes ciphertext as
 * uppercase hex or Base64. Most methods read the shared static AESKeySpec, so a caller must set it
 * first, through getKeySpecFromBytes, getKeySpecFromString or getAESKeySpec, before any encrypt or
 * decrypt call. The SQL pair instead builds its key from a token argument. Hex text passes through
 * byte2hex and hex2byte. The ForJS and SQL decryptors use the Bouncy Castle provider in ECB mode
 * with no padding, so plaintext there is zero-filled to 16-byte blocks. The test methods load
 * sample keys into AESKeySpec and print decrypted or round-tripped text.
 */
package dorvizo.pi3000.framework.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.apache.commons.codec.binary.Base64;

/**
 * Every member is static, so the key and IV are shared by all callers in the JVM, and assigning
 * AESKeySpec changes the key for every later call from any thread.
 */
public class AESCrypto {
    private static final String KEY = "<AES_KEY_128>";
    private static final String KEY_256 = "<AES_KEY_256>";
    /**
     * Fixed location where getAESKeySpec writes the raw key bytes and reads them back on later
     * calls.
     */
    private static final String KEY_FILE = "C:\\aes.key";
    /**
     * Key used by every method that takes no key argument; it is null until a caller assigns it,
     * so assign it before calling those methods.
     */
    public static SecretKeySpec AESKeySpec;
    /**
     * One AES block (16 bytes) of initialization vector, used by both encryptBase64 and
     * decryptBase64; a round trip needs the same bytes on both sides, and the array is public and
     * mutable.
     */
    public static byte[] iv = { 0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31,
            0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31
    };

    /**
     * Returns intSize * 2 lowercase hex digits, so intSize counts the bytes the string would
     * encode; for example, intSize 16 gives 32 characters, and zero or a negative size gives an
     * empty string.
     */
    public static String getRandomHexString(int intSize) {
        String result = "";
        String charSet = "0123456789abcdef";
        int intLoc = 0;
        for (int i = 0; i < (intSize * 2); i++) {
            // Math.random is in [0, 1), so intLoc is always 0..15 and the substring never goes out
            // of range.
            intLoc = (int) Math.floor(Math.random() * charSet.length());
            result += charSet.substring(intLoc, intLoc + 1);
        }
        return result;
    }

    /**
     * Reuses the key in KEY_FILE when the file exists; otherwise it generates a key of keySize
     * bits and writes it there, so later calls get the same key. The buffer length comes from the
     * keySize passed in, not from the size that was stored.
     */
    public static SecretKeySpec getAESKeySpec(int keySize)
            throws IOException, NoSuchAlgorithmException {
        // Any other size falls back to 256. For example, keySize 100 becomes 256, which gives a
        // 32-byte buffer.
        if (keySize != 128 && keySize != 192 && keySize != 256) {
            keySize = 256;
        }
        int byteLength = keySize / 8;
        byte[] bytes = new byte[byteLength];
        File f = new File(KEY_FILE);
        SecretKey key = null;
        // reuse the stored key if present, otherwise generate and store a new one
        if (f.exists()) {
            FileInputStream fileIn = new FileInputStream(f);
            fileIn.read(bytes);
        } else {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(keySize); // 192 and 256 bits may not be available
            key = kgen.generateKey();
            // getEncoded replaces the zeroed buffer with the generated key, which has keySize / 8
            // bytes.
            bytes = key.getEncoded();
            FileOutputStream fileOut = new FileOutputStream(f);
            fileOut.write(bytes);
        }
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Uses the string's bytes in the platform default charset directly as key material, so
     * Cipher.init accepts it only if that comes to 16, 24 or 32 bytes. For example, a 16-character
     * ASCII string gives a 128-bit key.
     */
    public static SecretKeySpec getKeySpecFromString(String strKey)
            throws NoSuchAlgorithmException {
        return new SecretKeySpec(strKey.getBytes(), "AES");
    }

    /**
     * Reads the string as hex, two digits per key byte: 32 digits give a 16-byte key, 48 give 24
     * bytes and 64 give 32 bytes. An odd length makes hex2byte throw.
     */
    public static SecretKeySpec getKeySpecFromBytes(String strBytes)
            throws NoSuchAlgorithmException {
        return new SecretKeySpec(hex2byte(strBytes.getBytes()),
                "AES");
    }

    /**
     * Parses ASCII hex digits pairwise, and Integer.parseInt with radix 16 takes both cases. For
     * example, "0AFF" gives 0x0A and 255, and the cast wraps 255 to -1, which is byte 0xFF. A pair
     * that is not hex throws NumberFormatException.
     */
    public static byte[] hex2byte(byte[] b) {
        if ((b.length % 2) != 0)
            throw new IllegalArgumentException("长度不是偶数!");
        byte[] b2 = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            // Decodes the two bytes in the default charset, which keeps ASCII hex digits
            // unchanged.
            String item = new String(b, n, 2);
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个进制字节
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }

    /**
     * Builds a new Bouncy Castle provider on each call, and with ECB and no padding the output is
     * exactly as long as the zero-filled input.
     */
    static public String encryptForJS(String text) throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, AESCrypto.AESKeySpec);
        byte[] bytes = text.getBytes("UTF-8");
        // NoPadding: the text is filled up with zero bytes to whole blocks, which the reader trims
        byte[] byteEnc = cipher.doFinal(Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16));
        return byte2hex(byteEnc);
    }

    /**
     * Cipher.getInstance("AES") takes the provider's default mode and padding, which in the
     * standard JDK provider is ECB with PKCS5 padding. Each 16-byte block gives 32 hex characters:
     * "abcd" pads to one block (32 characters), while 16 bytes pad to two blocks (64 characters).
     */
    static public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, AESCrypto.AESKeySpec);
        byte[] byteEnc = cipher.doFinal(text.getBytes("UTF-8"));
        return byte2hex(byteEnc);
    }

    /**
     * Takes the key from the characters of p_token through getKeySpecFromString instead of from
     * AESKeySpec, so it does not depend on the shared state.
     */
    static public String encryptSQL(String p_token, String p_text)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, getKeySpecFromString(p_token));
        byte[] byteEnc = cipher.doFinal(p_text.getBytes("UTF-8"));
        return byte2hex(byteEnc);
    }

    /**
     * Masks each byte with 0xFF so negative bytes become 128..255 instead of sign-extended ints,
     * then left-pads single digits with "0" so every byte takes exactly two characters. For
     * example, 0x0A and 0xFF give "0aff", which is returned as "0AFF"; an empty array gives "".
     */
    static public String byte2hex(byte[] b) { // 二进制转字符串
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs += ("0" + stmp);
            else
                hs += stmp;
        }
        return hs.toUpperCase();
    }

    /**
     * CBC with PKCS5 padding and the shared iv, returning Base64 instead of hex; decryptBase64
     * reverses it with the same key and iv.
     */
    static public String encryptBase64(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, AESCrypto.AESKeySpec,
                new IvParameterSpec(iv));
        byte[] byteEnc = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeBase64String(byteEnc);
    }

    /**
     * Works like encrypt but takes raw bytes, so data that isn't text can be encrypted. Under the
     * default PKCS5 padding a 16-byte input becomes two blocks, 64 hex characters.
     */
    static public String encryptForByte(byte[] msg) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, AESCrypto.AESKeySpec);
        byte[] byteEnc = cipher.doFinal(msg);
        return byte2hex(byteEnc);
    }

    /**
     * Reverses encrypt: hex to bytes, then the default transformation, which strips the padding.
     * The input must have an even length and cover whole blocks, or hex2byte or doFinal throws.
     */
    static public String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, AESCrypto.AESKeySpec);
        return new String(cipher.doFinal(hex2byte(text.getBytes("UTF-8"))), "UTF-8");
    }

    /**
     * Reverses encryptForJS. Because there is no padding, the zero fill comes back as NUL
     * characters, and callers remove them with trim.
     */
    static public String decryptForJS(String text) throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.DECRYPT_MODE, AESCrypto.AESKeySpec);
        return new String(cipher.doFinal(hex2byte(text.getBytes("UTF-8"))), "UTF-8");
    }

    /**
     * Decrypts hex ciphertext with a key given as hex in p_token (32 digits make a 128-bit key),
     * using ECB with no padding. Then trim drops the zero fill, together with any leading or
     * trailing whitespace of the original text.
     */
    static public String decrptSQL(String p_token, String p_text)
            throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.DECRYPT_MODE,
                getKeySpecFromBytes(p_token.toUpperCase()));
        return new String(cipher.doFinal(hex2byte(p_text.getBytes("UTF-8"))),
                "UTF-8").trim();
    }

    /**
     * Uses the Bouncy Castle provider, while encryptBase64 uses the default one; both ask for the
     * same CBC/PKCS5Padding transformation and the same iv.
     */
    static public String decryptBase64(String text) throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        cipher.init(Cipher.DECRYPT_MODE, AESCrypto.AESKeySpec,
                new IvParameterSpec(iv));
        return new String(cipher.doFinal(Base64.decodeBase64(text)), "UTF-8");
    }

    /**
     * Builds the same spec as getKeySpecFromString and does not assign AESKeySpec.
     */
    public static SecretKeySpec getAESKeySpecFromString(String strKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return new SecretKeySpec(strKey.getBytes(), "AES");
    }

    /**
     * Hex of the current shared key, so a 16-byte key gives 32 characters; if AESKeySpec was never
     * set, the getEncoded call throws NullPointerException.
     */
    public static String getAESKeyString() {
        return byte2hex(AESKeySpec.getEncoded());
    }

    /**
     * Decodes the raw key bytes as text in the default charset, which gives back the original
     * string only for keys built from a string, as getKeySpecFromString does.
     */
    public static String getAESKeyStringForJS() {
        return new String(AESKeySpec.getEncoded());
    }

    /**
     * Returns the same value as getAESKeyString; the hex length follows whatever key size
     * AESKeySpec holds.
     */
    public static String getAES256KeyString() {
        return byte2hex(AESKeySpec.getEncoded());
    }

    /**
     * Streams the file through the cipher with no full buffering. Closing the CipherOutputStream
     * at the end of the try block runs doFinal and writes the last padded block, so the output
     * would be cut short without that close.
     */
    public static void encryptFile(File in, File out) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, AESCrypto.AESKeySpec);

        try (FileInputStream is = new FileInputStream(in);
                CipherOutputStream os = new CipherOutputStream(
                        new FileOutputStream(out), aesCipher)) {
            copy(is, os);
        }
    }

    /**
     * Reverses encryptFile: the CipherInputStream decrypts as copy reads, and out is created or
     * overwritten.
     */
    public static void decryptFile(File in, File out) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.DECRYPT_MODE, AESCrypto.AESKeySpec);

        try (CipherInputStream is = new CipherInputStream(
                new FileInputStream(in), aesCipher);
                FileOutputStream os = new FileOutputStream(out)) {
            copy(is, os);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the i bytes actually read,
     * because the last chunk is usually shorter. It does not close either stream; the callers' try
     * blocks do.
     */
    private static void copy(InputStream is, OutputStream os)
            throws IOException {
        int i;
        byte[] b = new byte[1024];
        while ((i = is.read(b)) != -1) {
            os.write(b, 0, i);
        }
    }

    /**
     * Replaces the shared AESKeySpec with the key parsed from ocKey as hex, decrypts each sample
     * through decrypt and prints it; the key stays set after the method returns.
     */
    public static void testOCAES128Encryption() throws Exception {
        String ocKey = "e2f45e4b7d7f8649";
        String[] ocEncrypted = {
                "598ae65c48c86067c832df7ff25e68a1996dc93adedba5ebc347e52c0fd5091a0b5f6900eb0a4f91423f9f9710132b3f2f9b435b8cfe38cf25f727f9ea32b25fbdf0658694cf841ea31768dd84a56283",
                "d05e2780e430f5b8d04da0094001fe59fef5e31ca8cd0aa53571df39f97c7c9061f97085997476979380c1321dc8df527cd8997860a6487739a87236328c4a431295cd17515d2109",
                "9b3c7c6f0ce2dc7622f1f1ce1855b311d7ceb74aacd4d92622f1f1ce1855b311f0425b1afb4c2285",
                "8cd8e047bb348b2603ed34b6e14d01a6103db83c19b163fc",
                "afe60f1162736a36fbf2e35ed4f24bc40a1c595092df320de6f22883c22bdc3f",
                "586ae5d74968e4b26c7eaa17c9c434e76b1ab4e26c07b9a939862d62d886a91a" };
        System.out.println("測試AES 128 Load OC Key and Enrypted text 加密解密");
        AESKeySpec = AESCrypto.getKeySpecFromBytes(ocKey.toUpperCase());
        System.out.println(AESCrypto.getAESKeyString());
        for (int i = 0; i < ocEncrypted.length; i++) {
            String cipherText = ocEncrypted[i].toUpperCase();
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decrypt(cipherText);
            System.out.println("明文：");
            System.out.println(plainText);
        }
    }

    public static void testOCAES256Encryption()
            throws InvalidKeyException, NoSuchAlgorithmException,
            UnsupportedEncodingException {
    }

    /**
     * Decrypts the samples with a 16-byte key from 32 hex digits, using decrypt's default
     * transformation.
     */
    public static void testAndroidAES128Encryption() throws Exception {
        String androidKey = "4B1A1EC74FF1EC871398EEE2B58CA882";
        String[] androidEncrypted = {
                "4039E284A012B4A69DE71799B8006BCF9B7852515469356879B653CA07BA8D94E863A65454D517154B5B5E766ABCFA2D92B3ADFD05731FB52D6EF1A4F0ADA4950B20AC7F1249E6E2A3E865C969A9BD0A",
                "83A5D78BC12BF5418E2EA1F17DF7A7B6394F223E22D715B88DE5ACF11FB4ED9BCD6B2BA1693AF913664CBA6A6460E1E8E34718D58CA3B976A2555ADF92673A568F070A4EAFA20330AB03CD914214137F",
                "2533A1F726AAB531E6840A4E38B399FC4092E758FDD7F8FE43176816DDEE4C7AEA0721EB7DDDC89773250107B46FC7E7",
                "3DD7EE1652C6B8AD1C0C76486AB5EEF9687EE3A34E9DDAF505933BDBCD32D221",
                "5FB644AAABA694B733241182F361641C05680A6972344BD7110D7E4B18A7FC37",
                "DD9DAEF28984FDA17936309B1034B05245C4F8A54F1A2B5E976446AE91B5B775" };
        System.out.println("測試AES 128 Load Android Key and Enrypted text 加密解密");
        AESKeySpec = AESCrypto.getKeySpecFromBytes(androidKey.toUpperCase());
        System.out.println(AESCrypto.getAESKeyString());
        for (int i = 0; i < androidEncrypted.length; i++) {
            String cipherText = androidEncrypted[i].toUpperCase();
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decrypt(cipherText);
            System.out.println("明文：");
            System.out.println(plainText);
        }
    }

    /**
     * Follows the same steps as the 128-bit test, but the 64 hex digits give a 32-byte key.
     */
    public static void testAndroidAES256Encryption() throws Exception {
        String androidKey = "25DF3C2E093BB038AE106FDE17B1EA4205C1D48CE6EB705F0768457C550DDAE2";
        String[] androidEncrypted = {
                "DE263FC1F2C1893BF72ED34AD4FB2A9AD0C19906537D861BB49BA91B79DF07B4C10A0ED6148465AB4E8DBF18898C9408DB38A1D45B1C4DFED7EB78C99D1802B1CA3502F80EB03866834169284CB24476",
                "0D73CDB0FA470730D0AF6E43DD684BE9CAD44505645114633ECB6FD775CB91976844B56740E3755E6830A83B8FE8B44E661B8AC4D1C45A5723518952B3587623179C6864A5CD213F320EE170680148BF",
                "E3E37FE1DA8BB7A96456D1BDF9D7C16F1AF6584E7BD77E15F0F4EDF7447B60B8E95A3EA51C00060B942030EA5E8F816F",
                "9E60E29B7A43EF8FD5B127EEC591B7497FE1E6ABA985EF7D42B09604FD8843D2",
                "7C2B0E35FBEF0B588F22912AE86125502F36133935DE5CF446C1B0628FA0BAE6",
                "103E937459C682AEDBFE8650D0F6A1C8ED172BF814AF291BC0B1EB92AA4F38D6" };
        System.out.println("測試AES 256 Load Android Key and Enrypted text 加密解密");
        AESKeySpec = AESCrypto.getKeySpecFromBytes(androidKey.toUpperCase());
        System.out.println(AESCrypto.getAESKeyString());
        for (int i = 0; i < androidEncrypted.length; i++) {
            String cipherText = androidEncrypted[i].toUpperCase();
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decrypt(cipherText);
            System.out.println("明文：");
            System.out.println(plainText);
        }
    }

    /**
     * Here decryptForJS gets the original lowercase string, and the uppercased copy is only
     * printed. trim removes the NUL fill left by the no-padding scheme.
     */
    public static void testJSAES128Encryption() throws Exception {
        String jsKey = "becd18c638a04c76cdeac283493bd02b";
        String[] jsEncrypted = { "c4a586e5f890916213189d1432169813",
                "6841c6ecfa483faf5b5cf5007e1961bf11ff5751a15b44d300675fbe90ae13ff6a553a65c75c9ce5f8ea830a01030a7f" };
        System.out.println("測試AES Load JS Key and Enrypted text 加密解密");
        AESKeySpec = AESCrypto.getKeySpecFromBytes(jsKey.toUpperCase());
        System.out.println(AESCrypto.getAESKeyString());
        for (int i = 0; i < jsEncrypted.length; i++) {
            String cipherText = jsEncrypted[i].toUpperCase();
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decryptForJS(jsEncrypted[i]);
            System.out.println("明文：");
            System.out.println(plainText.trim());
        }
    }

    /**
     * The 48 hex digits give a 24-byte key, the 192-bit case of the JS test.
     */
    public static void testJSAES192Encryption() throws Exception {
        String jsKey = "31520c71dc225465756489265e20e0c73d85af5e6683100f";
        String[] jsEncrypted = {
                "e4e9f4f3a28f979b6ecd3978cf1381736e5d243ddb0abe144e4ab56bee9e03b9f408fb30286b01d079282c5a329eebb6",
                "e2ee4bd6289685d6d984c64e52d44d55" };
        System.out.println("測試AES Load JS Key and Enrypted text 加密解密");
        AESKeySpec = AESCrypto.getKeySpecFromBytes(jsKey.toUpperCase());
        System.out.println(AESCrypto.getAESKeyString());
        for (int i = 0; i < jsEncrypted.length; i++) {
            String cipherText = jsEncrypted[i].toUpperCase();
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decryptForJS(jsEncrypted[i]);
            System.out.println("明文：");
            System.out.println(plainText.trim());
        }
    }

    /**
     * The 64 hex digits give a 32-byte key, the 256-bit case of the JS test.
     */
    public static void testJSAES256Encryption() throws Exception {
        String jsKey = "7d1aab80cef5f4569d2db8b9c87cde02215caeab445c3df07c4580fc1eb4a330";
        String[] jsEncrypted = { "e5e6a0887cac252dcbb358845ee12630",
                "116f0e04f7758216a5e087a45c658ec380893952466518f1a9b615a6d3b3ef88" };
        System.out.println("測試AES Load JS Key and Enrypted text 加密解密");
        AESKeySpec = AESCrypto.getKeySpecFromBytes(jsKey.toUpperCase());
        System.out.println(AESCrypto.getAESKeyString());
        for (int i = 0; i < jsEncrypted.length; i++) {
            String cipherText = jsEncrypted[i].toUpperCase();
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decryptForJS(jsEncrypted[i]);
            System.out.println("明文：");
            System.out.println(plainText.trim());
        }
    }

    /**
     * Round-trips each sample through encryptForJS and decryptForJS with a 24-byte key. Nothing is
     * trimmed here, so "abcd" comes back as 16 characters, 4 letters plus 12 NULs, while
     * "1234567890abcdef" fills one block exactly.
     */
    public static void testJS() throws Exception {
        String strAESKey = "ee6d8a787c36beeb77cf139df378d56420a1e6823181c1a1";
        AESKeySpec = AESCrypto.getKeySpecFromBytes(strAESKey.toUpperCase());
        System.out.println(strAESKey);
        String[] strTest = new String[] { "1234567890abcdef",
                "1234567890abcdef", "abcd", "abcdef", "abcdefgh" };
        for (int i = 0; i < strTest.length; i++) {
            String cipherText = AESCrypto.encryptForJS(strTest[i]);
            System.out.println("密文：");
            System.out.println(cipherText);
            String plainText = AESCrypto.decryptForJS(cipherText);
            System.out.println("明文：");
            System.out.println(plainText);
        }
    }

    /**
     * Prints the ciphertext length for inputs on both sides of the block boundary. With PKCS5
     * padding, 15 bytes give 32 hex characters and 16 bytes give 64, because a full block gets a
     * whole extra block of padding.
     */
    public static void testAESEncryptLength() throws Exception {
        String jsKey = "bfc36809740be8e7d82242ab5489ba80405c7c6c6d54c329";
        AESKeySpec = AESCrypto.getKeySpecFromBytes(jsKey.toUpperCase());
        String[] strTest = new String[] { "abcd", "abcdefgh", "abcdefghi",
                "abcdefghijklmno", "abcdefghijklmnop", "1234567890abcdefg",
                "1234567890abcdefghijklmn", "abcdefghijklmnopqrstuvwxyz",
                "abcdefghijklmnopqrstuvwxyz12345",
                "abcdefghijklmnopqrstuvwxyz123456",
                "abcdefghijklmnopqrstuvwxyz123456dd1234567890abc",
                "1234567890ab1234567890ab1234567890ab1234567890ab" };
        for (int i = 0; i < strTest.length; i++) {
            String cipherText = AESCrypto.encrypt(strTest[i]);
            System.out.println("密文：" + cipherText.length() + "\n");
            System.out.println(cipherText);
            String plainText = AESCrypto.decrypt(cipherText);
            System.out.println("明文：" + plainText.length() + "\n");
            System.out.println(plainText);
        }
    }

    /**
     * Encrypts one block with a 32-byte key and decrypts it back. Under default padding the
     * printed hex has 64 characters: the message block followed by a full padding block.
     */
    public static void testAESEncryptFIPS() throws Exception {
        String jsKey = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
        AESKeySpec = AESCrypto.getKeySpecFromBytes(jsKey.toUpperCase());
        byte[] msg = new byte[16];
        msg[0] = 0x00;
        msg[1] = 0x11;
        msg[2] = 0x22;
        msg[3] = 0x33;
        msg[4] = 0x44;
        msg[5] = 0x55;
        msg[6] = 0x66;
        msg[7] = 0x77;
        // Values above 0x7F need the cast because Java bytes are signed.
        msg[8] = (byte) 0x88;
        msg[9] = (byte) 0x99;
        msg[10] = (byte) 0xaa;
        msg[11] = (byte) 0xbb;
        msg[12] = (byte) 0xcc;
        msg[13] = (byte) 0xdd;
        msg[14] = (byte) 0xee;
        msg[15] = (byte) 0xff;
        String cipherText = AESCrypto.encryptForByte(msg);
        System.out.print(cipherText + "\n");
        System.out.println(AESCrypto.decrypt(cipherText));
    }

    /**
     * Runs decrptSQL with a 32-digit hex token (a 16-byte key) and 64 hex digits of ciphertext
     * (two blocks), then prints the plaintext or the stack trace.
     */
    public static void main(String[] args) throws Exception {
        try {
            System.out.println(AESCrypto.decrptSQL(
                    "3D948A5D782A435488FB2C8B93FC1CAD",
                    "06e6f8c5cec5a306e07ef275f7c7ddebe340ed4d687b1783edd7e6f0daf34424"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
