/*
 * Builds a zip with a ZipUtil instance from a DataTable, local and URL-addressed files, raw bytes
 * and the entries of another zip, then checks it with ZipUtil's static readers. Nothing is written
 * until save. Each static reader opens the zip by its File. openHandles, which CryptoXmlUtilTest
 * also uses, counts this process's Linux descriptors on a file to check that readers and writers
 * close it.
 */
package dorvizo.pi3000.framework.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;

/** A zip written with data, files, a merged zip and META.MF, then read back. */
public class ZipUtilTest {

	/**
	 * This throws NullPointerException if the entry is absent, because getEntryInputStream then
	 * returns null, so it is only called for entries known to exist.
	 */
	private static String read(File p_zip, String p_entry) throws Exception {
		try (InputStream in = ZipUtil.getEntryInputStream(p_zip, p_entry)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** How many of this process's descriptors (Linux /proc/self/fd) are open on the file. */
	static long openHandles(File p_file) throws IOException {
		// Files.list keeps a directory handle open, so the stream is closed by try-with-resources.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// isSameFile resolves each fd link. An fd that closes between the listing and
					// the check throws IOException, which counts as no match.
					return Files.isSameFile(fd, p_file.toPath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void writesAndReadsAZip(@TempDir Path p_dir) throws Exception {
		DataTable dt = new DataTable("gadget");
		dt.appendColumn("OBJ_ID").setColumnType(Types.VARCHAR);
		dt.appendColumn("QTY").setColumnType(Types.INTEGER);
		dt.appendColumn("NOTE").setColumnType(Types.VARCHAR);
		dt.appendColumn("MADE").setColumnType(Types.TIMESTAMP);
		DataRow r = dt.appendRow();
		r.setValue("OBJ_ID", "A1");
		r.setValue("QTY", 3);
		r.setValue("NOTE", "two\nlines");
		// new Timestamp(1000) is 1000 ms after the epoch, and the data XML writes it as "1000".
		r.setValue("MADE", new Timestamp(1000));
		// The second row sets only OBJ_ID, leaving QTY, NOTE and MADE null.
		dt.appendRow().setValue("OBJ_ID", "A2");

		Path local = Files.writeString(p_dir.resolve("a.txt"), "alpha");
		Path web = Files.writeString(p_dir.resolve("web.txt"), "gamma");
		File src = p_dir.resolve("src.zip").toFile();
		ZipUtil srcZip = new ZipUtil(src.getPath());
		// The last argument is the folder, which becomes the entry's path prefix. "root/sub" gives
		// root/sub/e.txt.
		srcZip.addFile("d.txt", "delta".getBytes(StandardCharsets.UTF_8), "root");
		srcZip.addFile("e.txt", "epsilon".getBytes(StandardCharsets.UTF_8), "root/sub");
		srcZip.save(false);

		File zip = p_dir.resolve("out.zip").toFile();
		ZipUtil z = new ZipUtil(zip.getPath());
		assertTrue(z.addData("gadget", dt));
		assertTrue(z.addLocalFile(local.toString(), "docs"));
		// A missing local file still returns true but adds no entry. docs lists only a and b, and
		// the read of docs/missing.txt gives null.
		assertTrue(z.addLocalFile(p_dir.resolve("missing.txt").toString(), "docs"));
		assertTrue(z.addFile("b.txt", "beta".getBytes(StandardCharsets.UTF_8), "docs"));
		// This overload fetches the content from a URL, here a file: URI, and stores it as
		// web/c.txt.
		assertTrue(z.addFile(web.toUri().toString(), "c.txt", "web"));
		// Entries under "root" in src are copied with the prefix renamed to "merged", so
		// root/sub/e.txt becomes merged/sub/e.txt and no path "root" remains.
		z.mergeFile(src, "root", "merged");
		// Meta entries are written as key=value lines ending in CRLF into META-INF/META.MF.
		z.addMetaEntry("module", "demo");
		z.save(true);

		assertEquals(Arrays.asList("docs/a.txt", "docs/b.txt"), ZipUtil.getSubEntryNames(zip, "docs/"));
		// querySubEntryNames matches the prefix without regard to case ("MERGED/"), and so does
		// containsPath below ("Merged/Sub").
		assertEquals(Arrays.asList("merged/d.txt", "merged/sub/e.txt"), ZipUtil.querySubEntryNames(zip, "MERGED/"));
		assertEquals("alpha", read(zip, "docs/a.txt"));
		assertEquals("gamma", read(zip, "web/c.txt"));
		assertEquals("epsilon", read(zip, "merged/sub/e.txt"));
		assertEquals("module=demo\r\n", read(zip, "META-INF/META.MF"));
		assertNull(ZipUtil.getEntryInputStream(zip, "docs/missing.txt"));
		assertTrue(ZipUtil.containsEntry(zip, "web/c.txt"));
		assertFalse(ZipUtil.containsEntry(zip, "web/d.txt"));
		assertTrue(ZipUtil.containsPath(zip, "Merged/Sub"));
		assertFalse(ZipUtil.containsPath(zip, "root"));
		// After all the static reads above, no descriptor on the zip may remain open.
		assertEquals(0, openHandles(zip), "the readers close the zip");

		// The data entry is named from the upper-cased table name plus "_Data.xml".
		Document doc = DocumentHelper.parseText(read(zip, "GADGET_Data.xml"));
		assertEquals("GADGET", doc.valueOf("/Data/Table/@name"));
		// The TIMESTAMP column is written with the type name DATETIME.
		assertEquals("VARCHAR,INTEGER,VARCHAR,DATETIME", String.join(",", doc.selectNodes("//Cs/C/@type").stream().map(n -> n.getText()).toList()));
		// The Pk element names OBJ_ID even though the test never declared a key on the table.
		assertEquals("OBJ_ID", doc.valueOf("//Pk/@cols"));
		// Values sit in positional elements p1 to p4 by column order. The newline in NOTE is kept,
		// and the timestamp is written as milliseconds.
		assertEquals("A1|3|two\nlines|1000", doc.valueOf("//R[1]/p1") + "|" + doc.valueOf("//R[1]/p2") + "|" + doc.valueOf("//R[1]/p3") + "|" + doc.valueOf("//R[1]/p4"));
		// nulls leave gaps: the second row has p1 only
		assertEquals("p1", String.join(",", doc.selectNodes("//R[2]/*").stream().map(n -> n.getName()).toList()));
	}
}
