/*
 * One record of a call made for a tax API task, as TaxDirectTaskRecordHelper builds it before it is
 * saved to hsas_taxdirecttaskrecord.
 */
package kd.swc.hsbp.business.cntax.entity;

import java.util.Date;

/**
 * Plain mutable holder with no checks: every field starts null, and each setter stores its
 * argument as given, so a record can be saved with any field unset.
 */
public class TaxDirectTaskRecordEntity {
    private String reciveId;
    /**
     * Boxed Long, so null means the task id was never set rather than zero.
     */
    private Long taskId;
    private String taskType;
    private Long taxUnitId;
    /**
     * Kept as text, as are taskType and taskStatus; nothing here parses or checks the values.
     */
    private String belongPeriod;
    private String taskStatus;
    private String description;
    /**
     * Setters keep the Date reference passed in, so later changes to that Date object show in this
     * record.
     */
    private Date startTime;
    /**
     * Set on its own, with no link to startTime; nothing here makes end come after start.
     */
    private Date endTime;

    public String getReciveId() {
        return reciveId;
    }

    public void setReciveId(String reciveId) {
        this.reciveId = reciveId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public void setTaxUnitId(Long taxUnitId) {
        this.taxUnitId = taxUnitId;
    }

    public String getBelongPeriod() {
        return belongPeriod;
    }

    public void setBelongPeriod(String belongPeriod) {
        this.belongPeriod = belongPeriod;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
