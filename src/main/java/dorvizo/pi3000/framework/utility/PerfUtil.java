/*
 * Measures nanoseconds elapsed between a call to start() and end().
 */
package dorvizo.pi3000.framework.utility;

public class PerfUtil {
	private long start;

	public void start( ) {
		start = System.nanoTime( );
	}

	public long end( ) {
		return System.nanoTime( ) - start;
	}

}
