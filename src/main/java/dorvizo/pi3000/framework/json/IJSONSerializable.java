package dorvizo.pi3000.framework.json;

import dorvizo.pi3000.framework.utility.StringCollection;

/**
 * JSON序列化和反序列化接口
 *
 */
public interface IJSONSerializable {

    /**
     * 获取指定类的JSONObject实例，并将其序列化
     *
     * @param p_path
     *            属性层级路径
     * @return 指定类的JSONObject实例
     */
    public JSONObject toJSON(StringCollection p_path);

    /**
     * 将指定的JSON字符串反序列化到当前类
     *
     * @param p_json
     *            JSON字符串
     */
    public void fromJSON(String p_json);

}
