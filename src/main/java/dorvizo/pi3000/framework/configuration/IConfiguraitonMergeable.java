package dorvizo.pi3000.framework.configuration;

/**
 * 实现此接口用来表示实现类型的实例可以使用其他实例合并。
 */
public interface IConfiguraitonMergeable {
	/**
	 * 合并两个实例。
	 * @param mergeSource 合并数据源。
	 */
	public void merge(Object mergeSource);
}
