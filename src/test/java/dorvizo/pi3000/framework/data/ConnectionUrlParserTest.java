/*
 * Checks that ConnectionUrlParser turns a jdbc:mwdbc URL of semicolon-separated KEY=value
 * properties into a driver class name and a native JDBC URL for each DBMS type. It also covers the
 * data-source form, the exceptions for missing properties and malformed URLs, and the decryption
 * of an encrypted password. The assertMaps helper does the parse-and-compare step shared by the
 * simple cases.
 */
package dorvizo.pi3000.framework.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.utility.DataBaseUtil;
import dorvizo.pi3000.framework.utility.EncrpytionUtil;

public class ConnectionUrlParserTest {

	/**
	 * Parses p_url and compares both the driver class and the native URL it is translated to.
	 */
	private static void assertMaps(String p_url, String p_driver, String p_nativeUrl) {
		ConnectionUrlParser parser = new ConnectionUrlParser(p_url);
		assertEquals(p_driver, parser.getDriverClassName());
		assertEquals(p_nativeUrl, parser.getNativeConnectionUrl());
	}

	@Test
	public void everyDbmsTypeMapsToItsDriverAndUrl() {
		// The two SERVER entries h1:1521 and h2:1522 become two ADDRESS elements plus LOAD_BALANCE
		// and FAILOVER. PASSWORD=p=q shows that only the first '=' splits key from value, so the
		// password stays p=q.
		assertMaps("jdbc:mwdbc:oracle://SERVER=h1:1521,h2:1522;DATABASE=orcl;USER=u;PASSWORD=p=q", "oracle.jdbc.driver.OracleDriver",
				"jdbc:oracle:thin:u/p=q@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=h1)(PORT=1521))"
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST=h2)(PORT=1522))(LOAD_BALANCE=yes)(FAILOVER=yes))(CONNECT_DATA=(SERVICE_NAME=orcl)))");
		// With one server the native URL has a single ADDRESS, no LOAD_BALANCE or FAILOVER
		// entries, and port 1521.
		assertMaps(DataBaseUtil.buildConnectionString(null, "h", null, "orcl", "u", "p", 0), "oracle.jdbc.driver.OracleDriver",
				"jdbc:oracle:thin:u/p@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=orcl)))");
		assertMaps("jdbc:mwdbc:db2://SERVER=h:50000;DATABASE=d", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://h:50000/d");
		assertMaps("jdbc:mwdbc:sqlserver://SERVER=h:1433;DATABASE=d", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://h:1433;DataBaseName=d;");
		// VERSION=2000 switches the same DBMS type to a different driver class and URL form.
		assertMaps("jdbc:mwdbc:sqlserver://SERVER=h:1433;DATABASE=d;VERSION=2000", "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://h:1433/d");
		assertMaps("jdbc:mwdbc:dm://SERVER=h:5236;DATABASE=d", "dm.jdbc.driver.DmDriver", "jdbc:dm://h:5236/d");
		assertMaps("jdbc:mwdbc:kingbase://SERVER=h:54321;DATABASE=d", "com.kingbase.Driver", "jdbc:kingbase://h:54321/d");
		// Checked field by field so that the parsed DbmsType is asserted as well.
		ConnectionUrlParser iq = new ConnectionUrlParser("jdbc:mwdbc:sybaseiq://SERVER=h:2638;DATABASE=d");
		assertEquals(DbmsType.SYBASEIQ, iq.getDbmsType());
		assertEquals("com.sybase.jdbc3.jdbc.SybDriver", iq.getDriverClassName());
		assertEquals("jdbc:sybase:Tds:h:2638/d", iq.getNativeConnectionUrl());

		// Surrounding spaces and a trailing ';' are accepted. A DataSource URL needs no SERVER or
		// DATABASE and yields no driver class, and MaxRows comes back as the string "50".
		ConnectionUrlParser ds = new ConnectionUrlParser(" jdbc:mwdbc:oracle://DataSource=jdbc/x;MaxRows=50; ");
		assertTrue(ds.hasDataSource());
		assertEquals("jdbc/x", ds.getDataSource());
		assertEquals("50", ds.getMaxRows());
		assertEquals(null, ds.getDriverClassName());
	}

	@Test
	public void missingPropertiesAndUnknownDbmsAreRefused() {
		String full = "jdbc:mwdbc:oracle://SERVER=h:1521;DATABASE=d;USER=u;PASSWORD=p";
		// Each of SERVER, DATABASE, USER and PASSWORD is removed in turn from an otherwise full
		// URL, and every variant must throw. The key is passed as the assertion message to name
		// the failing case; PASSWORD is last, so its leading ';' is removed with it.
		for (String key : new String[] { "SERVER=h:1521;", "DATABASE=d;", "USER=u;", ";PASSWORD=p" })
			assertThrows(MissConnectionPropertyException.class, () -> new ConnectionUrlParser(full.replace(key, "")), key);
		// A server without a ":port" also counts as a missing property.
		assertThrows(MissConnectionPropertyException.class, () -> new ConnectionUrlParser(full.replace("h:1521", "h")));
		// These URLs lack SERVER and DATABASE respectively; USER and PASSWORD are not demanded
		// here, as the passing URLs above show.
		assertThrows(MissConnectionPropertyException.class, () -> new ConnectionUrlParser("jdbc:mwdbc:db2://DATABASE=d"));
		assertThrows(MissConnectionPropertyException.class, () -> new ConnectionUrlParser("jdbc:mwdbc:kingbase://SERVER=h:1"));
		// An unrecognised DBMS name, and a property with no '=', are treated as a malformed URL
		// rather than as a missing property.
		assertThrows(InvalidConnectionUrlException.class, () -> new ConnectionUrlParser("jdbc:mwdbc:mysql://SERVER=h:1;DATABASE=d"));
		assertThrows(InvalidConnectionUrlException.class, () -> new ConnectionUrlParser("jdbc:mwdbc:oracle://SERVER"));
	}

	@Test
	public void anEncryptedPasswordIsDecrypted() {
		// Base64 text may hold "//", as the URL's own separator does
		String encrypted = EncrpytionUtil.encryptString("s3cret");
		// The loop relies on successive encryptions differing, retrying up to 10000 times until
		// the text holds "//", so the parse below proves the parser does not split on it.
		for (int i = 0; i < 10000 && !encrypted.contains("//"); i++)
			encrypted = EncrpytionUtil.encryptString("s3cret");
		assertTrue(encrypted.contains("//"));
		// PASSWORD sits between USER and DATABASE, so the encrypted value with its "//" is
		// followed by more properties.
		ConnectionUrlParser parser = new ConnectionUrlParser("jdbc:mwdbc:oracle://SERVER=h:1521;USER=u;PASSWORD=" + encrypted + ";DATABASE=d");
		assertEquals("s3cret", parser.getPassword());
		assertTrue(parser.getNativeConnectionUrl().startsWith("jdbc:oracle:thin:u/s3cret@"));
		// A password that is not encrypted text comes back as written.
		assertEquals("plain", new ConnectionUrlParser("jdbc:mwdbc:db2://SERVER=h:1;DATABASE=d;PASSWORD=plain").getPassword());
	}
}
