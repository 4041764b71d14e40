package dorvizo.pi3000.framework.ormapping;

import dorvizo.pi3000.framework.data.DataRow;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(AscOrder)，实现Order，Asc排序设置，Asc在Order的基础上，增加{@link AscOrder#toSQL()}用于生成Asc的SQL字句
 * 字段。
 * 
 */
public class AscOrder extends Order
{
    /**
     * 电网系统基础数据结构模块 - 实体关联关系(AscOrder)，使用指定的字段名，实例化Asc排序能力，能理解为，字段名，加Asc，生成SQL时使用的Order By字段。
     * 
     * @param p_fieldName
     *            字段名，输入的字段名必须存在且有效。
     */
    public AscOrder(String p_fieldName)
    {
        // The field name is kept as given and later concatenated into SQL unquoted, so it must
        // already be a valid column name.
        super(p_fieldName);
    }

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(AscOrder).toSQL()，参见接口说明，生成Asc的SQL字句字段名，字段名Asc。
     * 
     * @see Order#toSQL
     */
    @Override
    public String toSQL()
    {
        // A field name "NAME" yields "NAME asc"; no leading comma or "order by" is added here.
        return fieldName + " asc";
    }

    /**
     * 电网系统基础数据结构模块 - 实体关联关系(AscOrder).compare(DataRow, DataRow)，按字段值升序比较两行，null排在最前。
     * 
     * @see Order#compare
     */
    @Override
    public int compare(DataRow p_row1, DataRow p_row2)
    {
        return compareValues(p_row1.getValue(fieldName), p_row2.getValue(fieldName));
    }
}
