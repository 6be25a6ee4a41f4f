/* Stand-in for the payroll application's SDK: the data a list rule is judged on (entity fields
   used and one map per salary file) and the calculation period. */
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AfterQueryDataForRuleEventArgs {

    private final Map<String, Set<String>> entityFieldMap;
    private final List<Map<String, Object>> dataList;
    private Date startDate;
    private Date endDate;

    public AfterQueryDataForRuleEventArgs(Map<String, Set<String>> entityFieldMap, List<Map<String, Object>> dataList) {
        this.entityFieldMap = entityFieldMap;
        this.dataList = dataList;
    }

    public Map<String, Set<String>> getEntityFieldMap() {
        return entityFieldMap;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
