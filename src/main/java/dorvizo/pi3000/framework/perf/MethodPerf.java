package dorvizo.pi3000.framework.perf;

import java.sql.Types;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.TableMapping;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * Entity mapped to MWT_IS_PERF; the method name is the primary key, so there is one row per
 * method.
 */
@TableMapping(fullTableName = "MWT_IS_PERF")
public class MethodPerf extends BusinessEntity
{
    /**
     * 序列化
     */
    private static final long serialVersionUID = 4521138878189911951L;
    /**
     * 方法名称
     */
    @ColumnMapping(columnName = "METHOD_NAME", isPrimaryKey = true, isNullable = false, dataType = Types.CHAR)
    private String name ;
    /**
     * Average and maximum are stored as floats in lowercase columns "avg" and "max", while the
     * name column mapping is uppercase.
     */
    @ColumnMapping(columnName = "avg", isPrimaryKey = false, isNullable = false, dataType = Types.NUMERIC)
    private float avg ;
    
    @ColumnMapping(columnName = "max", isPrimaryKey = false, isNullable = false, dataType = Types.NUMERIC)
    private float max ;
    
    /**
     * Start time is kept as a string, not a timestamp type.
     */
    @ColumnMapping(columnName="st_time", isPrimaryKey = false, isNullable = false, dataType = Types.CHAR)
    private String  stTime ;

    @Override
    public boolean equals(Object p_businessEntity)
    {
        // Equal by method name, the primary key.
        return p_businessEntity instanceof MethodPerf && StringUtil.equals(name, ((MethodPerf) p_businessEntity).name);
    }

    @Override
    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean isSame(BusinessEntity p_businessEntity)
    {
        return equals(p_businessEntity);
    }

    /**
     * @return the avg
     */
    public float getAvg()
    {
        return avg;
    }

    /**
     * @param p_avg the avg to set
     */
    public void setAvg(final float p_avg)
    {
        avg = p_avg;
    }

    /**
     * @return the max
     */
    public float getMax()
    {
        return max;
    }

    /**
     * @param p_max the max to set
     */
    public void setMax(final float p_max)
    {
        max = p_max;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param p_name the name to set
     */
    public void setName(final String p_name)
    {
        name = p_name;
    }

    /**
     * @return the stTime
     */
    public String getStTime()
    {
        return stTime;
    }

    /**
     * @param p_stTime the stTime to set
     */
    public void setStTime(final String p_stTime)
    {
        stTime = p_stTime;
    }
}
