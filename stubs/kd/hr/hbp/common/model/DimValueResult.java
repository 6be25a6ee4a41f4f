/* Stand-in for the HR base platform: the values of one permission dimension a user holds; all of them, or the listed ids. */
package kd.hr.hbp.common.model;

import java.util.Set;

public class DimValueResult {

    private final boolean all;
    private final Set<String> dimValueIds;

    public DimValueResult(boolean all, Set<String> dimValueIds) {
        this.all = all;
        this.dimValueIds = dimValueIds;
    }

    public boolean isAll() {
        return all;
    }

    public Set<String> getDimValueIds() {
        return dimValueIds;
    }
}
