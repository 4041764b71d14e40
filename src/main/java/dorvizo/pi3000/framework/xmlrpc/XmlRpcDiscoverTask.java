/*
 * Ant task that runs XmlRpcDiscoverer over the configured class path and writes the description to
 * the destination file; both values arrive from task attributes through the setters.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class XmlRpcDiscoverTask extends Task {
	// 类路径
	private String srcClassPath;
	// 目标描述文件名
	private String destFileName;
	
	public void execute() throws BuildException {
		try {
			XmlRpcDiscoverer discoverer = new XmlRpcDiscoverer();
			discoverer.DiscoverPath(srcClassPath,destFileName,true);
		} catch (IOException e) {
			// An IOException is only printed, so the build does not fail.
			e.printStackTrace();
		}
	}
	
	public String getSrcClassPath() {
		return srcClassPath;
	}

	public void setSrcClassPath(String srcClassPath) {
		this.srcClassPath = srcClassPath;
	}

	public String getDestFileName() {
		return destFileName;
	}

	public void setDestFileName(String p_destFileName) {
		this.destFileName = p_destFileName;
	}
}
