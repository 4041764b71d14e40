package dorvizo.pi3000.framework.configuration;

import java.util.Set;

/**
 * 配置组件的接口。
 * <br>
 * 配置组件支持两种形式的配置：<br>
 * 1）Key-Value一对一的方式。<br>
 * 2）自定义类型。此类型应该是一个拥有默认构造函数的简单JavaBean对象。<br>
 */
public interface IConfiguration {
	/**
	 * 主动刷新所有配置项（只针对xml配置文件）。
	 */
	public void refresh();

	/**
	 * 保存配置项。
	 * <br>
	 * 如果当前配置使用的是XML文件，此方法将配置项保存到XML文件中。其他保存方式取决于配置文件实现方案。
	 * 对于从数据库读取配置项的情况，对配置项进行修改后一般在此方法中进行配置项到数据库的写入操作。
	 */
	public void saveConfigInfo();

	/**
	 * 获取Key-Value形式配置项的Key值列表。
	 * @return 以字符串形式保存的Key-Value配置项的Key值列表。
	 */
	public Set<String> getKeys();

	/**
	 * 获取指定Key所对应的值。
	 * @param key 配置项的Key值。
	 * @return 指定Key所对应的值，如果指定的Key不存在则返回null。
	 */
	public String getValue(String key);

	/**
	 * 获取指定Key所对应的值，
	 * @param key 指定Key。
	 * @return 以boolean形式所表示的值，如果指定的Key不存在则返回false。
	 */
	public boolean getBooleanValue(String key);

	/**
	 * 获取指定Key所对应的值。
	 * @param key 指定Key。
	 * @param defaultValue 如果指定的Key不存在时返回的默认值。
	 * @return 以boolean形式所表示的值，如果指定的Key不存在则返回指定的默认值。
	 */
	public boolean getBooleanValue(String key, boolean defaultValue);

	/**
	 * 设置Key-Value形式的配置项。
	 * <br>
	 * 此方法拥有和setValue(String key, String value, true)相同的行为。
	 * @param key 指定配置项的Key。
	 * @param value 要绑定值的字符串表现形式，如果需要绑定的值不是字符串的类型，请到绑定之前转换成字符串类型。
	 */
	public void setValue(String key, String value);

	/**
	 * 设置Key-Value形式的配置项。
	 * <br>
	 * 如果指定的Key已经存在，则置换其值；否则，新建一个配置项。
	 * @param key 指定配置项的Key。
	 * @param value 要绑定值的字符串表现形式，如果需要绑定的值不是字符串的类型，请到绑定之前转换成字符串类型。
	 * @param save 如果此参数指定为true，则配置组件在配置项绑定完成后就进行持久化操作。
	 */
	public void setValue(String key, String value, boolean save);

	/**
	 * 移除一个Key-Value值对。只移除Key-Value类型的配置项的值，自定义类型不需要此方法。
	 * @param key 要移除的Key-Value配置项的Key。
	 */
	public void removeKey(String key);

	/**
	 * 设置自定义配置项的类型。
	 * <br>
	 * 如果使用XML配置文件，被加入进来的自定义配置项XML节将放置在配置文件的添加节点的<configSections></configSections>中。
	 * @param name 自定义配置项的名称。
	 * @param type 自定义配置项的实现类型。
	 */
	public void addCustomType(String name, Class type);

	/**
	 * 将某一特定的类型从配置文件中移除。（这个方法仅适用于XML方案）
	 * @param name 要移除的类型对应的名称。
	 */
	public void removeCustomType(String name);

	/**
	 * 获取指定名称的自定义类型。
	 * @param name 指定类型的名称。
	 * @return 名称对应的类型。
	 */
	public Class getCustomType(String name);

	/**
	 * 获取类型名称为指定名称的自定义类型对象。
	 * @param type 要获取的节的类型。
	 * @return 返回指定名称的自定义配置节的对象。
	 */
	public <T> T getObject(Class<T> type);

	/**
	 * 根据参数所提供的名称获取配置的对象。
	 * @param name 对象的名称。
	 * @return 根据名称获取的配置对象。
	 */
	public Object getObject(String name);

	/**
	 * 绑定配置类型实例。
	 * <br>
	 * 如果指定的类型还没有定义过或者对应类型已经移除，系统将抛出异常。
	 * @param config 要绑定的配置实例。
	 */
	public void setObject(Object config);

	/**
	 * 绑定配置类型实例。
	 * <br>
	 * 如果指定的类型还没有定义过或者对应类型已经移除，系统将抛出异常。
	 * @param config 要绑定的配置实例。
	 * @param save 如果此参数指定为true，则配置组件在配置项绑定完成后就进行持久化操作。
	 */
	public void setObject(Object config, boolean save);

	/**
	 * 从配置集合中移除指定实例。
	 * <br>
	 * 如果移除实例已经存在于配置数据源（包括XML配置文件和数据库表），则此实例将从配置数据源中被移除。
	 * @param config 要移除的对象。
	 */
	public void removeObject(Object config);

	/**
	 * 获取配置项是否被正确配置的标识。
	 * @return 如果配置项配置成功则返回true，否则返回false。
	 */
	public boolean isConfiged();

	/**
	 * 获取配置文件加载或者解析失败的原因。
	 * @return 如果配置文件加载或者解析时出错，则返回出错描述。
	 */
	public String getFailReason();

	/**
	 * 主动刷新指定类名的配置数据。
	 * @param p_typeName 配置类型的全名。
	 */
	public void refresh(String p_typeName);
}
