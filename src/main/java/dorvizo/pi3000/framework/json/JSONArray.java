package dorvizo.pi3000.framework.json;

/**
 * JSON 数组，基于 org.json 实现。
 */
public class JSONArray extends org.json.JSONArray {

	/**
	 * 创建空的 JSON 数组。
	 */
	public JSONArray() {
		super();
	}

	/**
	 * 由 JSON 文本创建 JSON 数组。
	 * @param p_source JSON 数组文本，如 [1,2]
	 */
	public JSONArray(String p_source) {
		// Throws org.json's JSONException when the text is not a valid JSON array.
		super(p_source);
	}
}
