/*
 * Checks ResourceManager after reload. A SQL in PROJECT-HOME/resource.xml overrides the one copied
 * from WEB-INF. Ids defined only in WEB-INF are still found. An unknown id, or a database type the
 * id has no entry for, throws ResourceException.
 */
package dorvizo.pi3000.framework.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.testsupport.TestEnv;

public class ResourceManagerTest {

	@Test
	public void projectResourcesWinOverWebInfAndAMissingIdFails() throws Exception {
		File base = TestEnv.baseDir("resource", TestEnv.config(null));
		Files.createDirectories(base.toPath().resolve("PROJECT-HOME"));
		Files.writeString(base.toPath().resolve("PROJECT-HOME/resource.xml"),
				"<resource><dbss><sql id=\"ConnectionTest\"><oracle>select 2 from dual</oracle></sql></dbss></resource>");
		ResourceManager.getInstance().reload();

		assertEquals("select 2 from dual", ResourceManager.getInstance().getDBSS("ConnectionTest", "ORACLE"));
		// GetDbDateTime comes only from the copied WEB-INF resources, so both sources are read.
		assertEquals("select sysdate from dual", ResourceManager.getInstance().getDBSS("GetDbDateTime", "ORACLE"));
		assertThrows(ResourceException.class, () -> ResourceManager.getInstance().getDBSS("NoSuchSql", "ORACLE"));
		assertThrows(ResourceException.class, () -> ResourceManager.getInstance().getDBSS("ConnectionTest", "DB2"));
	}
}
