/*
 * Timer task that saves the collected method performance statistics on every run.
 */
package dorvizo.pi3000.framework.perf;

import java.util.TimerTask;

/**
 * 
 * <b>类描述：</b><br>
 * 保存方法性能统计的定时任务
 * <br><br> 
 */
public class SaveStaticTask extends TimerTask
{
    @Override
    public void run()
    {
        PerfDataOperator.saveMethodPerf();
    }
    
}
