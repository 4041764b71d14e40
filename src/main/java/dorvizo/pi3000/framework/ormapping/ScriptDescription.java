/*
 * Annotation naming a script and the model it belongs to: type, model name and model ID.
 */
package dorvizo.pi3000.framework.ormapping;

public @interface ScriptDescription {
	/***
	 * 脚本的名称
	 * */
	String name() default "";

	/***
	 * 模型类型
	 * */
	String type();

	/**
	 * 这个脚本属于哪个模型
	 * */
	String modelName();

	/***
	 * 模型标志，用于唯一标志模型
	 * */
	String modelID();
}
