/*
 * Holds one process-wide base directory path in a static field, normalized to end with the
 * platform separator so callers can append a file name directly.
 */
package dorvizo.pi3000.framework.platform;

import java.io.File;

/**
 * 
 * <b>类描述：</b><br>
 *     基础路径常量
 *     <br>
 */
public class BaseDirConstant
{
    /**
     * 基本路径
     */
    private static String baseDir ;
    
    /**
     * 
     * 设置基础路径(保证以分隔符结尾).
     * 
     * @param p_baseDir 基础路径
     * 
     */
    public static void setBaseDir(final String p_baseDir)
    {
        // A null argument throws NullPointerException, and getBaseDir returns null until this is
        // called.
        if (p_baseDir.endsWith(File.separator))
        { baseDir = p_baseDir; }
        else
        { baseDir = p_baseDir + File.separator; }
    }
    
    /**
     * 
     * 获取基础路径.
     * 
     * @return 基础路径
     */
    public static String getBaseDir()
    {
        return baseDir;
    }
    
}
