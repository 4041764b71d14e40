/*
 * Checks the crypto, XML and network helpers of the utility package against known values and round
 * trips. The AES test first stores a key of its own choosing in the static AESCrypto.AESKeySpec,
 * and every later AES call in that test uses it. The Base64 part also uses the class's static iv.
 * The XML test gives the dom4j-based and the DOM/XPath-based helpers the same kinds of input. The
 * network test passes NetUtil fake requests made by a dynamic proxy.
 */
package dorvizo.pi3000.framework.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Crypto round trips with a key the caller sets, the XML helpers on own XML, the URL/IP helpers. */
public class CryptoXmlUtilTest {

	/**
	 * AESKeySpec is static, so the key set here stays in place for any later user of AESCrypto in
	 * the same JVM.
	 */
	@Test
	public void aesWithTheCallersKey(@TempDir Path p_dir) throws Exception {
		// FIPS-197 C.3: AES-256 of 00112233..ff under key 000102..1f
		AESCrypto.AESKeySpec = AESCrypto.getKeySpecFromBytes("00067880F5E256C7C47EEF1BB4E86325E82DCEBCDFAD870F21490F3DAED05397");
		// hex2byte reads the hex text as ASCII bytes and yields the 16-byte plaintext block of the
		// vector.
		byte[] block = AESCrypto.hex2byte("00112233445566778899AABBCCDDEEFF".getBytes());
		// Only the first 32 hex characters are checked, which are the one-block ciphertext.
		// Anything encryptForByte puts after them is not checked.
		assertTrue(AESCrypto.encryptForByte(block).startsWith("8EA2B7CA516745BFEAFC49904B496089"));
		assertEquals("plain text", AESCrypto.decrypt(AESCrypto.encrypt("plain text")));
		// A 16-character input comes back exactly.
		assertEquals("1234567890abcdef", AESCrypto.decryptForJS(AESCrypto.encryptForJS("1234567890abcdef")));
		// The 4-character input comes back only after trim, so the JS variant's decryption keeps
		// characters at the ends that trim removes.
		assertEquals("abcd", AESCrypto.decryptForJS(AESCrypto.encryptForJS("abcd")).trim());

		// Base64 through commons-codec: decryptBase64 reads CBC with the class's iv, from encryptBase64 or a client
		assertEquals("plain text", AESCrypto.decryptBase64(AESCrypto.encryptBase64("plain text")));
		// The ciphertext is built outside AESCrypto with plain JCE CBC/PKCS5 under the same key
		// and iv. This shows decryptBase64 accepts any standard CBC output and not only its own
		// encryptBase64.
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(Cipher.ENCRYPT_MODE, AESCrypto.AESKeySpec, new IvParameterSpec(AESCrypto.iv));
		assertEquals("from a client", AESCrypto.decryptBase64(Base64.encodeBase64String(cbc.doFinal("from a client".getBytes()))));

		// writeString returns the Path, which is turned into a File for the File-based API.
		File plain = Files.writeString(p_dir.resolve("plain.txt"), "file text").toFile();
		AESCrypto.encryptFile(plain, p_dir.resolve("enc").toFile());
		AESCrypto.decryptFile(p_dir.resolve("enc").toFile(), p_dir.resolve("back.txt").toFile());
		assertEquals("file text", Files.readString(p_dir.resolve("back.txt")));
		// openHandles counts entries of /proc/self/fd that point at the plain file, so this check
		// only works on Linux. A count above zero means encryptFile left its input open.
		assertEquals(0, ZipUtilTest.openHandles(plain), "encryptFile closes what it read");
	}

	@Test
	public void keyedAndSuffixedEncryption() {
		// The ciphertext ends with the class's suffix marker, and the non-ASCII characters and the
		// space survive the round trip.
		String cipher = EncrpytionUtil.encryptString("口令 1");
		assertTrue(cipher.endsWith(EncrpytionUtil.suffix));
		assertEquals("口令 1", EncrpytionUtil.decryptString(cipher));
		// str2MD5 returns lowercase hex, and this is the known MD5 digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncrpytionUtil.str2MD5("abc"));

		String keyInfo = EncryptionWithKey.getKeyInfo("pwd", "theKey");
		assertEquals("theKey", EncryptionWithKey.getKey("pwd", keyInfo));
		// A password that does not match the key info gives the empty string, not null or an
		// exception.
		assertEquals("", EncryptionWithKey.getKey("pw2", keyInfo));
		String text = EncryptionWithKey.encrypt(keyInfo, "pwd", "hello");
		assertEquals("hello", EncryptionWithKey.decrypt(keyInfo, "pwd", text));
		// With the wrong password, encrypt and decrypt both return null instead of throwing.
		assertNull(EncryptionWithKey.encrypt(keyInfo, "pw2", "hello"));
		assertNull(EncryptionWithKey.decrypt(keyInfo, "pw2", text));
	}

	@Test
	public void xmlHelpers() throws Exception {
		// Gw occurs twice, nested first and then directly under the root. The lookups below work
		// on the first one in document order, so "x" stays untouched.
		String xml = "<Cls><Attrs><Gw>王五</Gw></Attrs><Gw>x</Gw></Cls>";
		Dom4jUtil d4 = Dom4jUtil.getInstance();
		assertEquals("王五", d4.getElementValue(xml, "Gw"));
		assertEquals("<Cls><Attrs><Gw>赵六</Gw></Attrs><Gw>x</Gw></Cls>", d4.setElementValue(xml, "Gw", "赵六"));
		// A name with no match is added as a new last child of the root element.
		assertEquals("<Cls><Attrs><Gw>王五</Gw></Attrs><Gw>x</Gw><G>v</G></Cls>", d4.setElementValue(xml, "G", "v"));
		// Unclosed XML gives null rather than an exception.
		assertNull(d4.getDocumentByXml("<Cls>"));
		assertNull(StaxUtil.getElementValue(xml, "None"));

		XmlUtil xu = XmlUtil.getInstance();
		// A occurs at /Root/A and at /Root/B/A, so the plain lookup returns the first one, "1".
		String ascii = "<Root><A>1</A><B><A>2</A></B></Root>";
		assertEquals("1", xu.getElementValue(ascii, "A"));
		assertNull(xu.getElementValue(ascii, "C"));
		assertEquals("<Root><A>1</A><B><A>2</A></B><C>3</C></Root>", xu.setElementValue(ascii, "C", "3"));
		String order = xu.setElementValue("<order><status>new</status></order>", "status", "已付款");
		// The returned string has no XML declaration, even though the value is non-ASCII.
		assertEquals("<order><status>已付款</status></order>", order);
		assertEquals("已付款", xu.getElementValue(order, "status"));
		// The GB2312 declaration is only text inside a Java String. The characters are read as
		// they are, and the output of setElementValue drops the declaration.
		String declared = "<?xml version=\"1.0\" encoding=\"GB2312\"?><order><status>已付款</status></order>";
		assertEquals("已付款", xu.getElementValue(declared, "status"));
		assertEquals("<order><status>已付款</status><paid>是</paid></order>", xu.setElementValue(declared, "paid", "是"));
		Document doc = xu.getDocumentByXml(ascii);
		// The absolute XPath picks the nested A, whose text is "2".
		assertEquals("2", xu.selectSingleNode(doc, "/Root/B/A").getTextContent());
		assertEquals(2, xu.selectNodes(doc, "//A").getLength());
		// Both A elements are removed, so B is left empty and comes out self-closing. The
		// serialized form has no declaration.
		xu.removeNodes(doc, "//A");
		assertEquals("<Root><B/></Root>", xu.transformDocToString(doc));
	}

	@Test
	public void urlAndIpHelpers() {
		String url = "http://svc.example:8080/app/xmlrpc/";
		// getHost keeps the port, getHostName drops it, and getPort returns the port as a String.
		assertEquals("svc.example:8080", NetUtil.getHost(url));
		assertEquals("svc.example", NetUtil.getHostName(url));
		assertEquals("8080", NetUtil.getPort(url));
		// getProtocal upper-cases the scheme.
		assertEquals("HTTP", NetUtil.getProtocal(url));
		assertEquals("svc.example", NetUtil.getHostName("https://svc.example/x"));
		assertEquals("HTTPS", NetUtil.getProtocal("https://svc.example/x"));
		// For this URL, "xmlrpc/" is dropped from the path and "manageService" is appended after
		// "/app/".
		assertEquals("http://svc.example:8080/app/manageService", NetUtil.getManageUrlFromServiceUrl(url));
		assertTrue(NetUtil.isIp("127.0.0.1"));
		assertFalse(NetUtil.isIp("svc.example"));
		// A URL whose host is already an IP address comes back unchanged.
		assertEquals("http://127.0.0.1:80/x", NetUtil.parseIp("http://127.0.0.1:80/x"));
		assertTrue(NetUtil.isSelfIp("127.0.0.1"));
		assertFalse(NetUtil.getSelfIps().contains("127.0.0.1"));

		assertEquals("10.0.0.7", NetUtil.getClientRealIpAddr(request(Map.of("X-Forwarded-For", "unknown,10.0.0.7,10.0.0.1"), "127.0.0.1")));
		// An X-Forwarded-For holding only "unknown" falls through to WL-Proxy-Client-IP.
		assertEquals("10.0.0.8", NetUtil.getClientRealIpAddr(request(Map.of("X-Forwarded-For", "unknown", "WL-Proxy-Client-IP", "10.0.0.8"), "127.0.0.1")));
		// With no headers, the remote address is used.
		assertEquals("127.0.0.1", NetUtil.getClientRealIpAddr(request(Map.of(), "127.0.0.1")));
	}

	/**
	 * The proxy answers getHeader from the map (null for an absent name) and getRemoteAddr. Every
	 * other method returns null, so a NetUtil call to a method with a primitive return type would
	 * throw NullPointerException on unboxing.
	 */
	private static HttpServletRequest request(Map<String, String> p_headers, String p_remote) {
		return (HttpServletRequest) Proxy.newProxyInstance(CryptoXmlUtilTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getHeader") ? p_headers.get(args[0]) : m.getName().equals("getRemoteAddr") ? p_remote : null);
	}
}
