/*
 * Ant task that rewrites the release's WEB-INF/web.xml after a build. It renames the file to
 * webbk.xml and copies it back line by line in UTF-8. Any line that is exactly the KeepIt marker
 * comment, apart from surrounding blanks, becomes a StartMode context parameter.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import dorvizo.pi3000.framework.utility.StringUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AfterBuildTask extends Task {
	
	private String releaseDir = null;

	@Override
	public void execute() throws BuildException {
		// The task does nothing when releaseDir is unset or empty, or when pi3000java_release.txt
		// exists in the user's home directory.
		if(StringUtil.isNullOrEmpty(releaseDir) ) return;		
		
		File home = new File(System.getProperty("user.home") + File.separator + "pi3000java_release.txt");
		
		if( home.exists()) return;
		
		File f = new File(releaseDir + File.separator + "/WEB-INF/web.xml");
		File bak = new File(releaseDir + File.separator + "/WEB-INF/webbk.xml");

		// If the rename fails, nothing is written and only a message is printed. The backup is
		// deleted only after both streams close, so an exception leaves webbk.xml in place.
		if (f.renameTo(bak)) {
			try {
				f.createNewFile();

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(bak), "UTF-8"));

				String line = null;
				while (true) {
					line = reader.readLine();
					if (line == null)
						break;
					if (line.trim().equals("<!--KeepIt!-->")) {
						writer.write("<context-param><param-name>StartMode</param-name><param-value>DorviZo</param-value></context-param>");
					} else {
						writer.write(new String(line.getBytes()));
					}
					writer.newLine();
				}
				reader.close();
				writer.close();
				bak.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("无法自动处理WEB-INF/web.xml文件");
		}
	}

	public String getReleaseDir() {
		return releaseDir;
	}

	/**
	 * Ant calls this for a releaseDir attribute on the task element.
	 */
	public void setReleaseDir(String releaseDir) {
		this.releaseDir = releaseDir;
	}
}
