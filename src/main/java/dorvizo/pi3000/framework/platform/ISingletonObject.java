package dorvizo.pi3000.framework.platform;

/**
 * 
 * <b>类描述：</b><br>
 *     单例对象接口
 *     <br><br>
 */
public interface ISingletonObject
{
    /**
     * 
     * 加载
     */
    void load();
    
    /**
     * 
     * 卸载
     */
    void unload();
}
