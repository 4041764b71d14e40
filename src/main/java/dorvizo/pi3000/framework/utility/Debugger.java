/*
 * Optional console timing helper. Each instance reads the invokeDebug config flag once when it is
 * created. startTimer and stopTimer print time stamps and the elapsed milliseconds only when the
 * flag is true, whereas print and println always write.
 */
package dorvizo.pi3000.framework.utility;

import java.sql.Timestamp;

import dorvizo.pi3000.framework.platform.Platform;

/**
 * 开发过程中使用的调试类
 */
public final class Debugger {

  private Timestamp tsStart;
  private Timestamp tsEnd;

  /**
   * Read from the platform config when the instance is built; a missing or non-"true" value, in
   * any case, turns output off.
   */
  private boolean debug = StringUtil.equalsIgnoreCase("true",Platform.getPlatform().getConfig().getValue("invokeDebug"));


  public void startTimer(String p_caption) {

    if(this.debug){

      this.tsStart = new Timestamp(System.currentTimeMillis());
      System.out.println(p_caption + " : " + this.tsStart.toString());

    }

  }

  public void stopTimer(String p_caption) {

    if(this.debug){

      this.tsEnd = new Timestamp(System.currentTimeMillis());
      // Requires an earlier startTimer on the same instance while debug is on, otherwise tsStart
      // is still null.
      long timeUsed = this.tsEnd.getTime() - this.tsStart.getTime();
      System.out.println(p_caption + " : " + this.tsEnd.toString() +
                         " 耗时(ms) : " +
                         String.valueOf
                         (timeUsed));
      this.println();

    }

  }

  public void print(String p_info) {
    System.out.println(p_info);
  }
   public void println() {
     System.out.println("----------------------------------------------------------------------");

   }

}
