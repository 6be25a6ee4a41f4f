/*
 * Counts of one batch operation: how many items in all, how many succeeded, and the failure
 * message of each failed item by its id.
 */
package kd.swc.hsbp.common.vo;

import java.util.Map;

public class SWCOperationResult {

    private final int total;

    private final int success;

    private final Map<Long, String> failMap;

    public SWCOperationResult(int total, int success, Map<Long, String> failMap) {
        this.total = total;
        this.success = success;
        this.failMap = failMap;
    }

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }
}
