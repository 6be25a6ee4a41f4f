/* Stand-in for the HR base platform: the ids of the records a disable call changed. */
package kd.hr.hbp.common.model.history.param;

import java.util.List;

public class HisEnableDisableReturnData {

    private final List<Long> ids;

    public HisEnableDisableReturnData(List<Long> ids) {
        this.ids = ids;
    }

    public List<Long> getIds() { return ids; }
}
