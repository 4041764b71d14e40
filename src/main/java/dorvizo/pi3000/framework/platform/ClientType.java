package dorvizo.pi3000.framework.platform;

/**
 * <b>类描述：</b><br>
 * 客户端类型.
 * <br><br> 
 */
public enum ClientType 
{
    /**
     * 未知
     */
    unknow, 
    /**
     * 手机
     */
    mobile,  
    /**
     * web
     */
    web,
    /**
     * 模型设计器
     */
    modelDesigner;
}
