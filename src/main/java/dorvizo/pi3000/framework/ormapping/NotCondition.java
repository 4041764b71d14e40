/*
 * Negates one wrapped condition: row checks return the opposite of the inner result, and SQL
 * output puts not in front of the inner clause.
 */
package dorvizo.pi3000.framework.ormapping;

import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(NotCondition)，实现Condition实现类，NotCondition将内部通过构造函数设置的条件进行取反运算处理。
 * 
 */
public class NotCondition extends Condition
{
    /**
     * 电网系统基础数据结构模块 - 实体关联关系(NotCondition)，内部条件，通过NotCondition ctor进行设置，其值被Condition方法实现中逻辑引用。
     */
    private Condition innerCondition;

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(NotCondition)，构造一个NotCondition，使用一个有效内部条件实例作为构造函数的参数。
     * 
     * @param p_condition
     *            一个条件#内部条件，必须有效。
     */
    public NotCondition(Condition p_condition)
    {
        // Stored as given; isValid and toSQL call it directly, so it must be non-null.
        innerCondition = p_condition;
    }

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(NotCondition).isValid(DataRow)，对内部条件innerCondition的isValid结果取反，来实现NotCondition的isValid方法。
     * 
     * @see Condition#isValid
     * 
     * @return 内部条件innerCondition的isValid方法结果取反。
     */
    @Override
    public boolean isValid(DataRow p_row)
    {
        return !innerCondition.isValid(p_row);
    }

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(NotCondition).toSQL(DataParameterCollection)，生成innerCondition的SQL条件，并在前面追加not，进行取反表达。
     * 
     * @see Condition#toSQL
     * @return 面向SQL的进行否定的条件字段，内部条件为空时返回空字符串。
     */
    @Override
    public String toSQL(DataParameterCollection p_params)
    {
        String sql = innerCondition.toSQL(p_params);
        // An inner condition that yields no SQL makes this one yield none too, rather than a bare
        // not; any parameters the inner condition added stay in p_params.
        if (sql.equals(""))
            return "";
        // No parentheses are added, so an inner a = ? becomes not a = ?.
        return "not " + sql;
    }
}
