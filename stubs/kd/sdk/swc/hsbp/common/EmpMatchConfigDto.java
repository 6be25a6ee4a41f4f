/* Stand-in for the salary application's SDK shared with import extension plugins: the employee-match settings of an import. */
package kd.sdk.swc.hsbp.common;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EmpMatchConfigDto {

    private Long configId;
    private String configNumber;
    private Date matchDate;
    private Set<String> matchFieldIds = new HashSet<>();

    public Long getConfigId() { return configId; }
    public void setConfigId(Long configId) { this.configId = configId; }
    public String getConfigNumber() { return configNumber; }
    public void setConfigNumber(String configNumber) { this.configNumber = configNumber; }
    public Date getMatchDate() { return matchDate; }
    public void setMatchDate(Date matchDate) { this.matchDate = matchDate; }
    public Set<String> getMatchFieldIds() { return matchFieldIds; }
    public void setMatchFieldIds(Set<String> matchFieldIds) { this.matchFieldIds = matchFieldIds; }
}
