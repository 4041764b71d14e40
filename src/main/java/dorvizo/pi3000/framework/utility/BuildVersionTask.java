/*
 * Ant task that stamps a module's version file, a UTF-8 text file of "label: value" lines kept in
 * moduleDir. execute reads any existing file and takes its four-part version, but only when the
 * file names the same module. When the second and third parts match today's year and month-day, it
 * adds one to the fourth part; otherwise it starts a new version with build 0. writeVersionInfo
 * then rewrites the whole file. Ant must set moduleName and moduleDir before execute runs;
 * versionFileName is optional.
 */
package dorvizo.pi3000.framework.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class BuildVersionTask extends Task {

	public static final String DEFAULT_VERSION_FILE_NAME = "version.txt";

	/**
	 * These labels are used twice: they are written before ": " on each line, and found again with
	 * contains when the file is read back. Changing one stops files written earlier from being
	 * recognised.
	 */
	public static final String MODULE_NAME = "模块名称";
	public static final String VERSION_NUMBER = "版本";
	public static final String COMPANY_NAME = "公司名称";
	public static final String PRODUCT_NAME = "产品名称";
	public static final String COPYRIGHT = "版权";
	public static final String TRADEMARK = "商标";
	public static final String BUILD_DATE = "构建时间";

	private String moduleName;
	private String moduleDir; // 指定文件路径
	private String versionFileName;

	/**
	 * 写版本信息文件
	 */
	private void writeVersionInfo(String[] p_subVersions, File p_file) {
		if (p_file.exists()) {
			p_file.delete();
		}
		OutputStreamWriter outputStreamWriter = null;
		try {
			// The inner try closes the writer. The outer catch only logs a failure at error level,
			// so the build goes on even if the file was left deleted or half written.
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(p_file);

				//-- 中文注意转码
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
				outputStreamWriter.write(MODULE_NAME + ": " + moduleName + "\r\n");
				// p_subVersions needs at least four entries, joined with dots into the form
				// 1.2YY.MD.N.
				outputStreamWriter.write(VERSION_NUMBER + ": " + p_subVersions[0]
						+ "." + p_subVersions[1] + "." + p_subVersions[2] + "."
						+ p_subVersions[3] + "\r\n");

				outputStreamWriter.write(COMPANY_NAME + ": " + "Example Company" + "\r\n");
				outputStreamWriter.write(PRODUCT_NAME + ": " + "电力业务基础软件平台"
						+ "\r\n");
				outputStreamWriter
						.write(COPYRIGHT + ": "
								+ "Copyright (C) 2000-2006 Example Company" + "\r\n");
				outputStreamWriter.write(TRADEMARK + ": " + "Example PI3000" + "\r\n");
				// The build time is local time to the second, and it is never read back.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				outputStreamWriter.write(BUILD_DATE + ": "
						+ dateFormat.format(new Date()) + "\r\n");
			} finally {
				if (outputStreamWriter != null) {
					outputStreamWriter.close();
				}
			}
		} catch (Exception e) {
			this.log(e.getMessage(), Project.MSG_ERR);
		}
	}

	@Override
	public void execute() throws BuildException {
		String fileName = this.versionFileName;
		// A null or empty versionFileName falls back to version.txt inside moduleDir.
		if (StringUtil.isNullOrEmpty(fileName)) {
			fileName = DEFAULT_VERSION_FILE_NAME;
		}
		File versionfile = new File(this.moduleDir + File.separator + fileName);

		// 已存在的版本号
		String[] subVersions = null;

		// 版本文件已存在时读取其中的版本号
		if (versionfile.exists()) {
			// 读取文件获取版本号
			BufferedReader bufferedReader = null;
			FileReader fileReader = null;

			try {
				try {
					fileReader = new FileReader(versionfile, StandardCharsets.UTF_8);

					bufferedReader = new BufferedReader(fileReader);
					String versionInfo = null;
					// Scanning stops at the first version line. It stops earlier at a module-name
					// line that names a different module; other lines are ignored.
					while (null != (versionInfo = bufferedReader.readLine())) {
						// 比对名称是否一致
						if (versionInfo.contains(MODULE_NAME)) {
							// The value is the text after the first colon, trimmed. A line with no
							// colon keeps its whole text, because indexOf gives -1.
							versionInfo = versionInfo.substring(versionInfo
									.indexOf(":") + 1);
							versionInfo = versionInfo.trim();

							// 名称不一致的话 跳过
							if (!this.moduleName.equals(versionInfo)) {
								// A different module name leaves subVersions null, so a fresh
								// version is written and the file is taken over by this module.
								break;
							}
						}

						// 版本行
						if (versionInfo.contains(VERSION_NUMBER)) {
							versionInfo = versionInfo.substring(versionInfo
									.indexOf(":") + 1);
							versionInfo = versionInfo.trim();

							// 版本
							subVersions = versionInfo.split("\\.");
							// Any count other than exactly four dot-separated parts is discarded,
							// which also forces a fresh version.
							if (subVersions.length != 4) {
								subVersions = null;
							}

							break;
						}
					}// end file line while

				} finally {
					// 关闭
					if (bufferedReader != null) {
						bufferedReader.close();
					}
					if (fileReader != null) {
						fileReader.close();
					}
				}
			} catch (Exception e) {
				// Read errors are only logged. Execution goes on with whatever subVersions holds
				// at that point.
				this.log(e.getMessage(), Project.MSG_ERR);
			}

		}

		// currentYear keeps the last two digits of the year. currentMonthDate joins month and day
		// without padding, so month 3 day 7 gives "37" and month 11 day 2 gives "112".
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("M");

		// 年
		String currentYear = String.valueOf(calendar.get(Calendar.YEAR))
				.substring(2);
		// 月日
		String currentMonthDate = dateFormat.format(new Date())
				+ String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

		if (null != subVersions) {
			// The second part has one leading digit before the year digits, and substring(1)
			// removes it before comparing. A same-day match adds one to the build number, e.g.
			// 1.2YY.37.4 becomes 1.2YY.37.5.
			String versionYear = subVersions[1].substring(1);
			String versionMonthDate = subVersions[2];
			if (versionYear.equals(currentYear)
					&& versionMonthDate.equals(currentMonthDate)) {
				subVersions[3] = String
						.valueOf(Integer.parseInt(subVersions[3]) + 1);
				// 写入文件
				this.writeVersionInfo(subVersions, versionfile);
				return;
			}
		}

		// 创建一个新的
		subVersions = new String[4];
		subVersions[0] = "1";
		// 2 + currentYear is string concatenation, giving "2" followed by the two year digits, so
		// a new version reads 1.2YY.MD.0.
		subVersions[1] = 2 + currentYear;
		subVersions[2] = currentMonthDate;
		subVersions[3] = "0";
		// 写入文件
		this.writeVersionInfo(subVersions, versionfile);

	}

	/**
	 * @return the moduleDir
	 */
	public String getModuleDir() {
		return moduleDir;
	}

	/**
	 * @param moduleDir
	 *            the moduleDir to set
	 */
	public void setModuleDir(String moduleDir) {
		this.moduleDir = moduleDir;
	}

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * @param moduleName
	 *            the moduleName to set
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * @return the versionFileName
	 */
	public String getVersionFileName() {
		return versionFileName;
	}

	/**
	 * @param versionFileName
	 *            the versionFileName to set
	 */
	public void setVersionFileName(String versionFileName) {
		this.versionFileName = versionFileName;
	}
}
