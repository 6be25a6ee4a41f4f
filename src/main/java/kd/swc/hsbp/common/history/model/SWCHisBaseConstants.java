/*
 * Data status values of history-versioned base data: "0" not yet in effect, "1" in effect,
 * "2" expired; "-1", "-2" and "-3" mark versions that no longer count (temporary, discarded,
 * superseded).
 */
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SWCHisBaseConstants {

    private SWCHisBaseConstants() {
    }

    public static Set<String> getValidStatus() {
        return new HashSet<>(Arrays.asList("0", "1", "2"));
    }

    public static Set<String> getInValidStatus() {
        return new HashSet<>(Arrays.asList("-1", "-2", "-3"));
    }
}
