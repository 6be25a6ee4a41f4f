/* Stand-in for the HR base platform: the ids of the versions a create-version call stored. */
package kd.hr.hbp.common.model.history.param;

import java.util.List;

public class HisCreateVersionReturnData {

    private final List<Long> versionIds;

    public HisCreateVersionReturnData(List<Long> versionIds) {
        this.versionIds = versionIds;
    }

    public List<Long> getVersionIds() { return versionIds; }
}
