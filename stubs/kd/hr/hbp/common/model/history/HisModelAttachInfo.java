/* Stand-in for the HR base platform: an attached entity to version together with the main data (its entity number). */
package kd.hr.hbp.common.model.history;

public class HisModelAttachInfo {

    private String entityNumber;

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
}
