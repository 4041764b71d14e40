/*
 * Builds a zip archive on disk through one ZipOutputStream opened in the constructor with GBK
 * entry-name encoding. Static helpers open existing archives with the same encoding to list, test
 * or read entries. The instance methods append entries to the shared stream: serialized DataTable
 * XML, local files, URL contents, byte arrays, other streams, and entries copied out of another
 * archive. Key/value pairs collected by addMetaEntry are written only when save(true) finishes the
 * archive. Writes must come after construction and before save or close, since both close the
 * stream. Most methods report failure by returning false or null or by printing the stack trace
 * instead of throwing.
 */
package dorvizo.pi3000.framework.utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.data.DataColumn;
import dorvizo.pi3000.framework.data.DataColumnCollection;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.DbTypeConverter;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.testbase.TestBase;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil{
	private String zipFileName;
	/**
	 * Shared by every writing method; each one appends entries at the current end of the archive.
	 */
	private ZipOutputStream zipout = null;
	/**
	 * A repeated key replaces the earlier value, and the manifest lines follow HashMap iteration
	 * order, not insertion order.
	 */
	private HashMap<String,String> props = new HashMap<String,String>();
	
	/**
	 * Any existing file at the path is deleted and recreated empty. Any failure, for example a
	 * missing parent directory, becomes an MWRuntimeException naming the file.
	 */
	public ZipUtil(String targetZipFile){
		this.zipFileName = targetZipFile;
		try{
			File f= new File(zipFileName);
			if (f.exists()){
				f.delete();
			}
			f.createNewFile();
			zipout = new ZipOutputStream(new FileOutputStream(zipFileName));
			// The static readers below open archives with the same GBK name encoding, so non-ASCII
			// entry names read back as they were written.
			zipout.setEncoding("GBK");
		}catch(Exception e){
			throw new MWRuntimeException("无法创建压缩文件:"+zipFileName);
		}
	}
	
	/**
	 * Writes one TABLE_Data.xml entry holding column metadata and rows; returns true once written,
	 * false on a failure.
	 */
	public boolean addData(String tableName,DataTable dt){
		XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
		try {
			// The writer wraps zipout directly. It emits nothing until writeStartDocument, so all
			// of its output lands inside the entry opened on the next line.
			XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(zipout,"UTF-8");
			// For example, the table name "user" gives the entry "USER_Data.xml".
			zipout.putNextEntry(new ZipEntry(tableName.toUpperCase() + "_Data.xml"));
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("Data");
			xmlWriter.writeStartElement("Table");
			xmlWriter.writeAttribute("name",tableName.toUpperCase());
			
			xmlWriter.writeStartElement("Meta");
			
			DataColumnCollection dcs = dt.getColumns();
			xmlWriter.writeStartElement("Cs");
			
			Iterator<String> keys = dcs.keySet().iterator();
			// skeys keeps the column order used for Meta. Each row later numbers its values by
			// that same order, so the nth C element describes every pN element.
			StringCollection skeys = new StringCollection();
			while(keys.hasNext()){
				String key = keys.next().toUpperCase();
				skeys.add(key);
				DataColumn dc = dcs.get(key);
				xmlWriter.writeStartElement("C");
				xmlWriter.writeAttribute("name",dc.getColumnName());
				// getSqliteDataType maps INT32 to INTEGER and TIMESTAMP to DATETIME; every other
				// type name passes through.
				xmlWriter.writeAttribute("type",getSqliteDataType(DbTypeConverter.getDbTypeName(dc.getColumnType())));
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			
			// Keys were uppercased above, so a column named obj_id in any case also produces the
			// Pk element, for example PK_USER_OBJID.
			if (skeys.contains("OBJ_ID")){
				xmlWriter.writeStartElement("Pk");
				xmlWriter.writeAttribute("name","PK_" + tableName.toUpperCase() + "_OBJID");
				xmlWriter.writeAttribute("cols","OBJ_ID");
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			
			xmlWriter.writeStartElement("Rs");
			for(DataRow row:dt.getRows()){
				xmlWriter.writeStartElement("R");
				// i advances even for null values, which are skipped. With columns OBJ_ID and
				// NAME, a row with OBJ_ID 7 and a null NAME writes only <p1>7</p1>, and the next
				// column would still be p3.
				int i=1;
				for(String col:skeys){
					Object value = row.getValue(col);
					if (value != null){
						xmlWriter.writeStartElement("p" + i);
						if (value instanceof Date){
							// Dates are stored as epoch milliseconds.
							xmlWriter.writeCharacters(String.valueOf(((Date)value).getTime()));
						}else if (value instanceof String){
							String sValue = (String)value;
							// Strings containing a carriage return or a line feed go into a CDATA
							// section; all other strings are written as escaped characters.
							if (!StringUtil.contains(sValue,"\r") && !StringUtil.contains(sValue,"\n") && !StringUtil.contains(sValue,"\r\n"))
							{
								xmlWriter.writeCharacters(value.toString());
							}else{
								xmlWriter.writeCData(sValue);							
							}
						}else{
							xmlWriter.writeCharacters(value.toString());
						}
						xmlWriter.writeEndElement();
					}
					i++;
				}
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			// Per the StAX contract, closing the writer leaves zipout open. It must come before
			// closeEntry so that the writer's output is inside the entry before it ends.
			xmlWriter.close();
			zipout.closeEntry();
			return true;
		} catch (Exception e){
			
		}
		return false;
	}
	
	public boolean addLocalFile(String p_fileName,String zipEntryPath){
		File f = new File(p_fileName);
		// A missing file counts as success and adds nothing. Otherwise the entry takes the file's
		// own name under zipEntryPath.
		if (!f.exists()) return true;
		try {
			writeStreamData(f.getName(),new FileInputStream(f),zipEntryPath);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Names the entry "zipEntryPath/fileName", or just fileName when the path is empty. It then
	 * copies the input in 512-byte chunks and closes both the input and the entry.
	 */
	private void writeStreamData(String fileName,InputStream inio,String zipEntryPath) throws Exception{
		if (StringUtil.isNullOrEmpty(zipEntryPath)){
			zipout.putNextEntry(new ZipEntry(fileName));
		}else{
			zipout.putNextEntry(new ZipEntry(zipEntryPath + "/" + fileName));
		}
		byte[] buf = new byte[512];
		int len = -1;
		while ((len = inio.read(buf)) > 0) {
			zipout.write(buf, 0, len);
		}
		inio.close();
		zipout.closeEntry();
	}
	
	public boolean addFile(String p_url,String fileName,String zipEntryPath){
		URLConnection conn = null;
		try {
			// Any scheme that java.net.URL can open works here. A connect or read failure is
			// printed and returns false.
			URL url = new URL(p_url);
			conn = url.openConnection();
			conn.connect();
			writeStreamData(fileName,conn.getInputStream(),zipEntryPath);
			conn = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			conn = null;
		}
	}
	
	public boolean addFile(String fileName,byte[] data,String zipEntryPath){
		try {
			writeStreamData(fileName,new ByteArrayInputStream(data),zipEntryPath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void addMetaEntry(String key,String value){
		props.put(key,value);
	}
	
	/**
	 * Copies every entry of another archive into this one. With an empty srcEntryPath, names are
	 * prefixed by destEntryPath and "/": "a/b.txt" becomes "out/a/b.txt", or "/a/b.txt" when the
	 * destination is null or empty. Otherwise the first path segment is replaced: "docs/a/b.txt"
	 * becomes "out/a/b.txt", or "a/b.txt" with no destination.
	 */
	public void mergeFile(File zipFile,String srcEntryPath,String destEntryPath) {
		ZipFile zf = null;
		try {
			if (destEntryPath == null) destEntryPath = "";
			boolean isSrcRoot = false;
			zf = new ZipFile(zipFile, "GBK");
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entrys = zf.getEntries();
			String newEntryName = "";
			if (StringUtil.isNullOrEmpty(srcEntryPath)){
				srcEntryPath = "";
				isSrcRoot = true;
			}else
				srcEntryPath = srcEntryPath.toLowerCase();
			while (entrys.hasMoreElements()) {
				ZipEntry entry = entrys.nextElement();
				if (isSrcRoot){
					newEntryName = destEntryPath + "/" +  entry.getName();
				}else{					
					if (StringUtil.isNullOrEmpty(destEntryPath))
					{
						newEntryName = StringUtil.substringAfter(entry.getName(), "/");
					}else{						
						newEntryName = destEntryPath + "/" +  StringUtil.substringAfter(entry.getName(), "/");
					}
				}
				// Skips any entry whose computed name comes out empty.
				if (StringUtil.isNullOrEmpty(newEntryName)) continue;
				if (entry.isDirectory()){
					zipout.putNextEntry(new ZipEntry(newEntryName));
				}
				else{
					// File data goes through addFile with an empty path, so newEntryName is used
					// as the full entry name, and that method closes the source stream.
					addFile(newEntryName, zf.getInputStream(entry), "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (zf != null)
			{
				//zf.close may cause exception safely ignore here.
				try {
					zf.close();
				} catch (Exception e2) {}
				zf = null;
			}
		}		
	}
	
	public void addFile(String fileName,InputStream inStream,String zipEntryPath){
		try {
				if (StringUtil.isNullOrEmpty(zipEntryPath))
					zipEntryPath = fileName;
				else
					zipEntryPath = zipEntryPath + "/" + fileName;
				// No closeEntry follows here; the stream finishes the open entry when the next
				// putNextEntry or close runs.
				zipout.putNextEntry(new ZipEntry(zipEntryPath));
				byte[] buf = new byte[1024];
				int len = -1;
				while((len = inStream.read(buf)) != -1){
					zipout.write(buf, 0, len);
				}
				inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void save(boolean createMf){
		try {
			if (createMf){
				// Writes one "key=value" line per collected pair, each encoded as UTF-8 and ended
				// by CRLF.
				zipout.putNextEntry(new ZipEntry("META-INF/META.MF"));
				Iterator<Map.Entry<String,String>> its = props.entrySet().iterator();
				while(its.hasNext()){
					Map.Entry<String,String> entry = its.next();
					zipout.write((entry.getKey() + "=" + entry.getValue()).getBytes("UTF-8"));
					zipout.write("\r\n".getBytes());
				}
				zipout.closeEntry();				
			}
			zipout.flush();
			// After this the stream is finished, so later add calls fail through their own error
			// handling.
			zipout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private String getSqliteDataType(String dbit){
		// The comparison ignores case, so "int32" also maps to INTEGER.
		if ("INT32".equalsIgnoreCase(dbit)){
			return "INTEGER";
		}else if ("TIMESTAMP".equalsIgnoreCase(dbit)){
			return "DATETIME";
		}else
			return dbit;
	}
	
	/**
	 * Matches names by a case-insensitive prefix and returns them in their stored case, including
	 * every nested level rather than just direct children. Root "Attachments/" matches
	 * "attachments/a.png". A prefix without a slash, such as "Attach", also matches
	 * "AttachmentsOld/x". Any error, including a null root name, returns null.
	 */
	public static List<String> getSubEntryNames(File zipFile,String rootEntryName) {
		try (ZipFile zf = new ZipFile(zipFile, "GBK")) {
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entrys = zf.getEntries();
			List<String> subEntrys = new ArrayList<String>();
			String entryName = "";
			rootEntryName = rootEntryName.toLowerCase();
			while (entrys.hasMoreElements()) {
				ZipEntry entry = entrys.nextElement();
				entryName = entry.getName().toLowerCase();
				// Case-insensitive prefix match that excludes the root entry itself.
				if (entryName.startsWith(rootEntryName.toLowerCase()) && !StringUtil.equals(entryName,rootEntryName)) {
					subEntrys.add(entry.getName());
				}
			}
			return subEntrys;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Gives the same result as getSubEntryNames, but closes the archive in finally instead of
	 * try-with-resources.
	 */
	public static List<String> querySubEntryNames(File zipFile,String rootEntryName){
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile, "GBK");
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entrys = zf.getEntries();
			List<String> subEntrys = new ArrayList<String>();
			String entryName = "";
			rootEntryName = rootEntryName.toLowerCase();
			while (entrys.hasMoreElements()) {
				ZipEntry entry = entrys.nextElement();
				entryName = entry.getName().toLowerCase();
				if (entryName.startsWith(rootEntryName.toLowerCase()) && !StringUtil.equals(entryName,rootEntryName)) {
					subEntrys.add(entry.getName());
				}
			}
			return subEntrys;
		} catch (Exception e) {
			return null;
		}finally{
			if (zf != null)
			{
				//zf.close may cause exception safely ignore here.
				try {
					zf.close();
				} catch (Exception e2) {}
				zf = null;
			}
		}
				
	}
	
	public static InputStream getEntryInputStream(File zipFile,String entryName){
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile, "GBK");
			// The lookup uses the exact, case-sensitive entry name. An absent entry or any error
			// gives null.
			ZipEntry entry = zf.getEntry(entryName);
			// The entry is read into memory, since the ZipFile is closed in finally.
			if (entry != null)
				return new ByteArrayInputStream(zf.getInputStream(zf.getEntry(entryName)).readAllBytes());
			else
				return null;
		} catch (Exception e) {
			return null;
		}finally{
			if (zf != null)
			{
				//zf.close may cause exception safely ignore here.
				try {
					zf.close();
				} catch (Exception e2) {}
				zf = null;
			}
		}		
	}
	
	/**
	 * The caller receives an open ZipFile and is responsible for closing it. Failure to open
	 * returns null.
	 */
	public static ZipFile getZipFile(File zipFile) {
		try {
			return new ZipFile(zipFile, "GBK");
		} catch (Exception exception) {
			return null;
		}		
	}
	
	public static boolean containsEntry(File zipFile,String entryName){
		try (ZipFile zf = new ZipFile(zipFile, "GBK")) {
			// This is an exact name lookup. A directory such as "Attachments/" is found only if
			// the archive stores an entry with that name; containsPath instead does a
			// case-insensitive prefix match.
			ZipEntry entry = zf.getEntry(entryName);
			if (entry == null)
				return false;
			else
				return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true as soon as any entry name starts with the path, ignoring case. An empty path is
	 * therefore true for any archive with at least one entry.
	 */
	public static boolean containsPath(File zipFile,String entryPath){
		try (ZipFile zf = new ZipFile(zipFile, "GBK")) {
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entrys = zf.getEntries();
			String entryName = "";
			entryPath = entryPath.toLowerCase();
			while (entrys.hasMoreElements()) {
				ZipEntry entry = entrys.nextElement();
				entryName = entry.getName().toLowerCase();
				if (entryName.startsWith(entryPath)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}		
	}
	
	public void close(){
		if (zipout != null)
		{
			//zipout.close may cause exception safely ignore here.
			try {
				zipout.close();
			} catch (Exception e2) {}
			// Nulling the field makes a second close call do nothing.
			zipout = null;
		}
	}
	
	public static void main(String[] args) {
		// Prints containsEntry's answer for a fixed archive and entry, between TestBase setup and
		// release.
		TestBase.setup();
		System.out.println(containsEntry(new File("E:/upload_jobs/4C63ECAF-02FD-44C2-B62B-E0B04207FAFE.zip"), "Attachments/"));
		TestBase.release();
	}
}
