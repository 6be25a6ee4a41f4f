/*
 * A payroll calculation task (hsas_calpayrolltask) as the people filters read it: its type, scene,
 * payroll group and period, the calculation, attendance and tax dates, whether adding people is
 * limited, and the list rule content stored on the task.
 */
package kd.swc.hsbp.common.vo;

import java.util.Date;

/**
 * Plain mutable holder with no checks of its own: every reference field may stay null, and the two
 * boolean flags stay false until they are set.
 */
public class CalPayRollTaskVO {
    /**
     * Key of the task row; the refresh test also reads the task's progress value from the
     * application cache under a key built from it.
     */
    private Long id;
    /**
     * Task type code; the tests in this document use "", "0" and "1", and the candidates a refresh
     * offers differ by this value.
     */
    private String taskType;
    private Long payrollsceneId;
    private Long payrollgroupId;
    private Long periodId;
    private Long periodTypeId;
    /**
     * Start of the task's range. In the filter service test, a salary file version that ends
     * 2026-11-30 is not matched for a task set to 2026-12-01..2026-12-31.
     */
    private Date startdate;
    private Date enddate;
    /**
     * In the service test, clearing this flag drops the file that matched only through attendance
     * data.
     */
    private boolean enableAtt;
    /**
     * Attendance has its own range, apart from startdate..enddate; the December tasks here use
     * 2026-11-21..2026-12-20.
     */
    private Date attStartDate;
    private Date attEndDate;
    private Date taxStartDate;
    private Date taxEndDate;
    /**
     * For type "1" tasks, the tests show that true limits candidates to files already on the task,
     * while false offers the whole payroll group.
     */
    private boolean islimitadd;
    private Long countryId;
    private Date exratedate;
    private Date paydate;
    private String payrollmonth;
    private String payrollyear;
    /**
     * Raw JSON of a list rule in the shape of RuleConditionInfo. The rule tests show that a value
     * here is used in place of the scene's rule.
     */
    private String ruleContent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getPayrollsceneId() {
        return payrollsceneId;
    }

    public void setPayrollsceneId(Long payrollsceneId) {
        this.payrollsceneId = payrollsceneId;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public boolean isEnableAtt() {
        return enableAtt;
    }

    public void setEnableAtt(boolean enableAtt) {
        this.enableAtt = enableAtt;
    }

    public Date getAttStartDate() {
        return attStartDate;
    }

    public void setAttStartDate(Date attStartDate) {
        this.attStartDate = attStartDate;
    }

    public Date getAttEndDate() {
        return attEndDate;
    }

    public void setAttEndDate(Date attEndDate) {
        this.attEndDate = attEndDate;
    }

    public Date getTaxStartDate() {
        return taxStartDate;
    }

    public void setTaxStartDate(Date taxStartDate) {
        this.taxStartDate = taxStartDate;
    }

    public Date getTaxEndDate() {
        return taxEndDate;
    }

    public void setTaxEndDate(Date taxEndDate) {
        this.taxEndDate = taxEndDate;
    }

    public boolean isIslimitadd() {
        return islimitadd;
    }

    public void setIslimitadd(boolean islimitadd) {
        this.islimitadd = islimitadd;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public Date getExratedate() {
        return exratedate;
    }

    public void setExratedate(Date exratedate) {
        this.exratedate = exratedate;
    }

    public Date getPaydate() {
        return paydate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public String getPayrollmonth() {
        return payrollmonth;
    }

    public void setPayrollmonth(String payrollmonth) {
        this.payrollmonth = payrollmonth;
    }

    public String getPayrollyear() {
        return payrollyear;
    }

    public void setPayrollyear(String payrollyear) {
        this.payrollyear = payrollyear;
    }

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(String ruleContent) {
        this.ruleContent = ruleContent;
    }
}
