/*
 * Base for conditions built from other conditions. Subclasses decide how the held conditions
 * combine in isValid and toSQL. This class only collects them in insertion order and exposes them
 * read-only.
 */
package dorvizo.pi3000.framework.ormapping;

import java.util.Collections;
import java.util.List;

import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(CompositeCondition)，composite条件的内部，维护了一个条件集合，它表达了condition条件间的复合关系。在内部，创建了一个条件集合，
 * 并初始化为一个空集合。使用add方法，添加新的条件到集合中。
 * 
 * @see Condition#isValid
 */
public abstract class CompositeCondition extends Condition
{
    /**
     * 电网系统基础数据结构模块 - 实体关联关系(CompositeCondition).conditions，存储条件集合，使用add方法，添加新的条件到条件集合。
     */
    protected ConditionCollection conditions = new ConditionCollection();

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(CompositeCondition).add(Condition)，向conditions集合中添加一个新的条件。
     * 
     * @param p_condition
     *            向conditions集合中要添加的新条件，必须有效。
     */
    public void add(Condition p_condition)
    {
        // Appends to the end of the list with no check, so a null or a condition added twice is
        // kept as given and later seen by subclasses in that order.
        conditions.add(p_condition);
    }

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(CompositeCondition).getConditions()，返回conditions条件集合对象，返回的集合对象为只读，不能够通过其他方法修改它。
     * 
     * @return conditions条件集合对象，不能够通过其他方式修改，其只读。
     */
    public List<Condition> getConditions()
    {
        // Returns a live read-only view: conditions added afterwards show up in it, and any write
        // through it throws UnsupportedOperationException.
        return Collections.unmodifiableList(conditions);
    }

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(CompositeCondition).isValid(DataRow)，该isValid方法为抽象方法。派生类必须提供此方法的实现逻辑。
     * 
     * @see Condition#isValid
     */
    @Override
    public abstract boolean isValid(DataRow p_row);

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(CompositeCondition).toSQL(DataParameterCollection)，该toSQL方法为抽象方法。派生类必须提供此方法的实现逻辑。
     * 
     * @see Condition#toSQL
     */
    @Override
    public abstract String toSQL(DataParameterCollection p_params);
}
