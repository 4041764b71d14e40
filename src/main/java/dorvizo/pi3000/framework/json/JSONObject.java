package dorvizo.pi3000.framework.json;

/**
 * JSON 对象，基于 org.json 实现。
 */
public class JSONObject extends org.json.JSONObject {

	/**
	 * 创建空的 JSON 对象。
	 */
	public JSONObject() {
		super();
	}

	/**
	 * 由 JSON 文本创建 JSON 对象。
	 * @param p_source JSON 对象文本，如 {"a":1}
	 */
	public JSONObject(String p_source) {
		// Throws org.json's JSONException when the text is not a valid JSON object.
		super(p_source);
	}
}
