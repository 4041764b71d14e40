/*
 * Finds the JAR files that the code-tip scanners read. These come from the "lib" folder under the
 * platform config directory and from a lib/ext folder two levels above the working directory, when
 * that folder exists. getExtJars limits both folders to the comma-separated names in
 * CodeTip.ExtJars.
 */
package dorvizo.pi3000.framework.codetip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

public class JarFileParser {
	
	public File[] getPlatformJars() {
		// Plain concatenation, so the config directory must already end with a separator.
		String appLibPath = Platform.getPlatform().getConfigDir() + "lib";

		File[] jars = null;
		
		// listFiles returns null for a missing directory; without lib/ext that null is returned as
		// is.
		File[] libJars = new File(appLibPath).listFiles(new PlatformJarFilter());
		
		// For example, with user.dir at /opt/app/bin this resolves to /opt/lib/ext.
		File extPath = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+".."+File.separator+"lib"+File.separator+"ext"+File.separator);
		if (extPath.exists()){
			File[] libExtJars = extPath.listFiles(new PlatformJarFilter());
			if (libJars == null)
				libJars = new File[0];
			if (libExtJars == null)
				libExtJars = new File[0];
			
			// Files from lib come first, followed by those from lib/ext.
			jars = new File[libJars.length + libExtJars.length];
			
			for (int i=0;i<libJars.length;i++){
				jars[i] = libJars[i];
			}
			
			for (int i=0;i<libExtJars.length;i++){
				jars[libJars.length+i] = libExtJars[i];
			}
			
		}else{
			jars = libJars;
		}
		
		return jars;
	}
	
	/**
	 * 获得额外的jar,通过配置项CodeTip.ExtJars配置，以逗号为间隔
	 * @return
	 */
	public File[] getExtJars() {
		String appLibPath = Platform.getPlatform().getConfigDir() + "lib";

		String platformExtJar = Platform.getPlatform().getConfig().getValue("CodeTip.ExtJars");
		
		List<File> extJars = new ArrayList<File>();
		
		// An unset option yields an empty array, never null.
		if (!StringUtil.isNullOrEmpty(platformExtJar)){
			String[] platformExtJars = StringUtil.split(platformExtJar, ",");
			for (String s:platformExtJars){
				// Names missing from lib are skipped silently. A name present in both folders is
				// added twice.
				File f = new File(appLibPath + File.separator + s);
				if (f.exists()){
					extJars.add(f);
				}	
			}
			
			File extPath = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+".."+File.separator+"lib"+File.separator+"ext"+File.separator);
			if (extPath.exists()){
				
				for (String s:platformExtJars){
					File f = new File(extPath + File.separator + s);
					if (f.exists()){
						extJars.add(f);
					}	
				}
			}
			
		}

		return extJars.toArray(new File[extJars.size()]);
	}

}
