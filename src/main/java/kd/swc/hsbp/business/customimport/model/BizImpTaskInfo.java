/*
 * Serializable record of one bulk import task's progress, holding row counters, a status code,
 * start and end times, a percentage, the source form and list page, an optional failure message
 * and two data URLs. Every accessor is a plain get or set with no validation or cross-field
 * checks, so callers must keep the counters, status and percentage consistent with each other.
 * toString prints every field except needRefreshBillFromList.
 */
package kd.swc.hsbp.business.customimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * START, RUN and STOP are the only status codes defined, and a new instance starts at RUN, not
 * START.
 */
public class BizImpTaskInfo implements Serializable {

    //程序执行
    public static final int START = 0;
    //导入中
    public static final int RUN = 1;
    //导入结束，包含失败和成功
    public static final int STOP = 2;

    /**
     * totalRows is not initialised, so it reads 0 until set. No code here relates it to
     * resolveRows, dealRows or failRows, or derives percentage from them.
     */
    private int totalRows;
    private Long taskId;
    /**
     * This field is package-private, unlike the others, so code in this package can read or write
     * it without the accessors.
     */
    String floatingTaskId;
    // 0 程序执行 1 导入中 2 导入结束，
    private int status = BizImpTaskInfo.RUN;
    /**
     * toString prints this field under the label pageId.
     */
    private String billFromListPageId;
    // 解析行数
    private int resolveRows = 0;
    // 待处理行数
    private int waitDealRows = 0;
    // 开始时间
    private Date startTime;
    // 结束时间
    private Date endTime;
    // 已处理行数
    private int dealRows = 0;
    // 失败行数
    private int failRows = 0;
    // 进度百分比 0 - 100
    private int percentage = 0;
    // 导入数据来源表单
    private String billFrom;
    /**
     * Defaults to false and is only stored and returned here; nothing in this class acts on it.
     */
    private boolean needRefreshBillFromList = false;
    /**
     * 任务失败的提示信息
     */
    private String message;
    /**
     * errDataUrl and allDataUrl stay null until set and are kept exactly as given, with no format
     * check.
     */
    private String errDataUrl;
    private String allDataUrl;

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is a plain int, so any value is stored, including codes other than START, RUN and
     * STOP.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getBillFromListPageId() {
        return billFromListPageId;
    }

    public void setBillFromListPageId(String billFromListPageId) {
        this.billFromListPageId = billFromListPageId;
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

    public String getFloatingTaskId() {
        return floatingTaskId;
    }

    public void setFloatingTaskId(String floatingTaskId) {
        this.floatingTaskId = floatingTaskId;
    }

    public int getResolveRows() {
        return resolveRows;
    }

    public void setResolveRows(int resolveRows) {
        this.resolveRows = resolveRows;
    }

    public int getWaitDealRows() {
        return waitDealRows;
    }

    public void setWaitDealRows(int waitDealRows) {
        this.waitDealRows = waitDealRows;
    }

    public int getDealRows() {
        return dealRows;
    }

    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    public int getFailRows() {
        return failRows;
    }

    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * The value is stored as given, so numbers outside 0 to 100 are not clamped.
     */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public String getErrDataUrl() {
        return errDataUrl;
    }

    public void setErrDataUrl(String errDataUrl) {
        this.errDataUrl = errDataUrl;
    }

    public String getAllDataUrl() {
        return allDataUrl;
    }

    public void setAllDataUrl(String allDataUrl) {
        this.allDataUrl = allDataUrl;
    }

    public String getBillFrom() {
        return billFrom;
    }

    public void setBillFrom(String billFrom) {
        this.billFrom = billFrom;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNeedRefreshBillFromList() {
        return needRefreshBillFromList;
    }

    public void setNeedRefreshBillFromList(boolean needRefreshBillFromList) {
        this.needRefreshBillFromList = needRefreshBillFromList;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and dates print through Date.toString. A null field
        // prints as null.
        return "BizImpTaskInfo{" +
                "totalRows=" + totalRows +
                ", taskId=" + taskId +
                ", floatingTaskId='" + floatingTaskId + '\'' +
                ", status=" + status +
                ", pageId='" + billFromListPageId + '\'' +
                ", resolveRows=" + resolveRows +
                ", waitDealRows=" + waitDealRows +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", dealRows=" + dealRows +
                ", failRows=" + failRows +
                ", percentage=" + percentage +
                ", billFrom='" + billFrom + '\'' +
                ", message='" + message + '\'' +
                ", errDataUrl='" + errDataUrl + '\'' +
                ", allDataUrl='" + allDataUrl + '\'' +
                '}';
    }
}
