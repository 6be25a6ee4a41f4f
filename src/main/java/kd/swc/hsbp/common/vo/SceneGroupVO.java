/*
 * The payroll scene and payroll group a task adds people for, as far as this code reads it: the
 * scene's calculation list rule (the rule's business object id).
 */
package kd.swc.hsbp.common.vo;

public class SceneGroupVO {
    private Long calListRuleId;

    public Long getCalListRuleId() {
        return calListRuleId;
    }

    public void setCalListRuleId(Long calListRuleId) {
        this.calListRuleId = calListRuleId;
    }
}
