/*
 * Reads performance settings from perf.xml in the platform config directory once, in the
 * constructor, and serves them through a singleton: the method names to monitor, a save interval
 * in minutes and a SQL timeout. Monitoring is on only when at least one method name was read. load
 * and unload, the singleton lifecycle hooks, start and stop a timer that runs SaveStaticTask to
 * save method statistics at that interval.
 */
package dorvizo.pi3000.framework.perf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;

/**
 * 
 * <b>类描述：</b><br>
 *     性能配置加载器
 * <br><br> 
 */
public class PerfConfigLoader implements ISingletonObject
{    
    /**
     * 性能方法
     */
    private List<String> methodNames = new ArrayList<String>();
    
    /**
     * 定时器
     */
    private Timer ti = null ;
    
    /**
     * 频率(分钟为单位)
     */
    private int freq = -1; 
    
    /**
     * sql超时时间
     */
    private int sqlTimeOut = -1;
    
    /**
     * 构造函数
     */
    public PerfConfigLoader()
    {
        // Without the file the constructor returns early, leaving freq and sqlTimeOut at -1 and
        // the method list empty, so isPerf is false and start schedules nothing.
        final File f = new File(Platform.getPlatform().getConfigDir() + File.separator + "perf.xml");
        if (!f.exists())
        { return ; }
        
        try
        {
            final SAXReader sr = new SAXReader();
            sr.setDocumentFactory(new DOMDocumentFactory());
            
            final DOMDocument perfDom = (DOMDocument) sr.read(f);
            Node node = perfDom.getRootElement().selectSingleNode("Freq");
            // The default is set before parsing, so a non-numeric Freq still leaves 15, but the
            // parse exception jumps to the outer catch and the Method and Timeout entries are then
            // never read.
            freq = 15;
            if (node != null)
            {
                final String sFreq = node.getText();
                freq = Integer.parseInt(sFreq);
                if (freq <= 0)
                { freq = 15; }
                
                // Only 1, 5, 15, 30, 45 or 60 minutes are kept; for example 10 or 0 becomes 15.
                if (!(freq == 1 || freq == 5 || freq == 15 || freq == 30 || freq == 45 || freq == 60))
                { freq = 15; }
            }
            
            // Each Method element's text is added as-is, so duplicates stay and containMethod
            // matches exactly and case-sensitively.
            final List nodes = perfDom.getRootElement().selectNodes("MethodPerf/Methods/Method");
            for (int i = 0; i < nodes.size(); i++)
            {
                final Node n = (Node) nodes.get(i);
                methodNames.add(n.getText());
            }
            
            node = perfDom.getRootElement().selectSingleNode("SqlPerf/Timeout");
            if (node != null)
            {
                try
                {
                    // A bad Timeout value falls back to -1 here instead of reaching the outer
                    // catch.
                    sqlTimeOut = Integer.parseInt(node.getText());
                }
                catch (Exception ex1)
                {
                    sqlTimeOut = -1;
                }
            }
        }
        catch (Exception ex)
        { //lint !e704
            ex.printStackTrace();
        }
    }
    
    /**
     * 
     * 获取性能单例
     * 
     * @return 性能配置单例
     */
    public static PerfConfigLoader getInstance()
    {
        return (PerfConfigLoader) SingletonObjectFactory.getInstance(PerfConfigLoader.class);
    }
    
    /**
     * 
     * 是否包含此方法.
     * 
     * @param methodName 方法名称
     * @return true 包含 false 不包含
     */
    public boolean containMethod(final String methodName)
    {
        return methodNames.contains(methodName);
    }
    
    /**
     * 
     * 获取频率(分钟).
     * 
     * @return 频率
     */
    public int getFreq()
    {
        return this.freq;
    }
    
    /**
     * 
     * 开始性能(延迟5分钟后按频率保存).
     * 
     */
    public void start()
    {
        if (methodNames.size()>0)
        {
            ti = new Timer();
            // The first save runs after 300,000 ms (five minutes), then every freq minutes; for
            // freq 15 the period is 900,000 ms.
            ti.scheduleAtFixedRate(new SaveStaticTask(), 300000, freq*60*1000);
        }
    }
    
    /**
     * 
     * 
     * 结束性能.
     * 
     */
    public void stop()
    {
        if (ti != null)
        {
            // ti keeps the cancelled Timer, and a later start replaces it with a new one.
            ti.purge();
            ti.cancel();
        }
    }
    
    /**
     * 
     * 是否开启性能.
     * 
     * @return true 开启 false没有开启
     */
    public boolean isPerf()
    {
        return methodNames.size()>0;
    }
    
    /**
     * 
     * 
     * 获取SqlTimeOut.
     * 
     * @return sql超时时间
     */
    public int getSqlTimeOut()
    {
        return this.sqlTimeOut;
    }
    
    /**
     * 
     * 加载.
     * 
     */
    public void load()
    {
        this.start();
    }
    
    /**
     * 
     * 卸载.
     * 
     */
    public void unload()
    {
        this.stop();
    }
    
    /**
     * 
     * 主方法.
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        Platform.getPlatform().getConfig().refresh();
        PerfConfigLoader loader = PerfConfigLoader.getInstance();
        System.out.println(loader.containMethod("a"));
        System.out.println(loader.getFreq());
        System.out.println(loader.getSqlTimeOut());
    }
}
