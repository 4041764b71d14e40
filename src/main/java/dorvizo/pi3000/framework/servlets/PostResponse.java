/*
 * Outcome of one management POST: the HTTP status plus the body, where a body starting with "FAIL"
 * marks a failure reported by the server.
 */
package dorvizo.pi3000.framework.servlets;

import dorvizo.pi3000.framework.utility.StringUtil;

public class PostResponse {
	private int code;
	private String result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getResult() {
		// Strips the "FAIL," prefix so callers see only the reason, e.g. "FAIL,abc" gives "abc".
		if (result != null && result.startsWith("FAIL,")) {
			return StringUtil.substringAfter(result, "FAIL,");
		} else {
			return result;
		}
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return code == 200 && (StringUtil.isNullOrEmpty(result) || !result.startsWith("FAIL"));
	}
}
