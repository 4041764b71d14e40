package dorvizo.pi3000.framework.ormapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(TableMapping)，表定义实体类型与数据库表的映射关系(Object table mapping)。
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableMapping
{
    /**
     * 电网系统基础数据结构模块 - 实体关联关系(TableMapping)，指定数据库表的名称，使用时会在前面加上模型的Schema。必须定义。
     * 
     * @return 数据库表的全名称。
     */
    String fullTableName();
}
