/*
 * The payroll scene and payroll group a task adds people for, with the scene's calculation list
 * rule (the rule's business object id).
 */
package kd.swc.hsbp.common.vo;

public class SceneGroupVO {
    private Long payrollSceneId;
    private Long payrollGroupId;
    private Long calListRuleId;

    public Long getPayrollSceneId() {
        return payrollSceneId;
    }

    public void setPayrollSceneId(Long payrollSceneId) {
        this.payrollSceneId = payrollSceneId;
    }

    public Long getPayrollGroupId() {
        return payrollGroupId;
    }

    public void setPayrollGroupId(Long payrollGroupId) {
        this.payrollGroupId = payrollGroupId;
    }

    public Long getCalListRuleId() {
        return calListRuleId;
    }

    public void setCalListRuleId(Long calListRuleId) {
        this.calListRuleId = calListRuleId;
    }
}
