package dorvizo.pi3000.framework.ormapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(ColumnMapping)，表定义实体字段与数据库表字段的映射关系。
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMapping
{
    /**
     * 电网系统基础数据结构模块 - 实体关联关系(ColumnMapping)，数据库表的字段名称。必须定义。
     * 
     * @return 数据库表的字段名称。
     */
    String columnName();

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(ColumnMapping)，数据库表的字段类型。必须定义。
     * 
     * @return 数据库表的字段类型。
     */
    int dataType();

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(ColumnMapping)，定义数据库字段是否是主键的一部份，默认不是。 主键可以由多个字段组合而成。
     * 
     * @return 字段是否是数据库主键的一部份，是返回true，否则返回false。
     */
    boolean isPrimaryKey() default false;

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(ColumnMapping)，定义数据库字段是否已经建立索引，默认为否。
     * 
     * @return 字段是否已经在数据库中建立索引，已经建立索引，返回true，否则返回false。
     */
    boolean isIndex() default false;

    /**
     * 此字段需要关联的字段
     * */
    String refAlias() default "";

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(ColumnMapping)，定义数据库字段是否可空，默认为可空。
     * 
     */
    boolean isNullable() default true;

    /**
     * 这是不是一个时间戳字段
     * */
    boolean isTimeStamp() default false;

    /**
     * 这个字段是不是需要数据库持久化
     * */
    boolean isDBPersist() default true;
}
