package dorvizo.pi3000.framework.ormapping;

import java.util.ArrayList;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(ConditionCollection)，条件集合，用于复合条件（CompositeCondition）内部存储多个条件。
 * 
 */
public class ConditionCollection extends ArrayList<Condition>
{
    /**
     * 电网系统基础数据结构模块 - 实体关联关系(ConditionCollection)，构造一个空的条件集合，仅限包内及派生类使用。
     */
    protected ConditionCollection()
    {
    }
}
