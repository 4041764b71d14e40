/*
 * Gives an activated node 80 plus 20 times its free share of memory, and any other state 0.
 */
package dorvizo.pi3000.framework.servlets;

import dorvizo.pi3000.framework.platform.PlatformState;

public class ServiceLevelCal {
    public static int calcLevel(String p_state, long freeMem, long totalMem) {
        int res = 0;
        if (PlatformState.ACTIVATED.name().equalsIgnoreCase(p_state)) {
            // E.g. 256 MB free of 1024 MB gives 0.25 × 20 = 5, truncated, for a level of 85.
            res = 80 + (int) ((float) freeMem / totalMem * 20);
        }
        return res;
    }
}
