/*
 * Outcome of one import run: when it started and ended, how many rows there were, how many were
 * saved or failed, the ids of the saved bills, the error report and any system error.
 */
package kd.swc.hsbp.business.customimport.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mutable counters filled in by the import run; everything but successIds starts null or zero
 * until its setter is called.
 */
public class ImportResult {

    private Long importRecordId;
    private Date startTime;
    private Date endTime;
    /**
     * Stored as given, not worked out from startTime and endTime, so it can disagree with them.
     */
    private long duration;
    /**
     * Nothing here makes successCount plus failCount add up to totalRows, or keeps successCount
     * equal to the size of successIds.
     */
    private int totalRows;
    private int successCount;
    private int failCount;
    private String errorReportPath;
    private String systemErrLog;
    /**
     * Created empty and never replaced; with no setter, callers add saved bill ids to the list
     * that getSuccessIds returns.
     */
    private final List<Long> successIds = new ArrayList<>();

    public Long getImportRecordId() { return importRecordId; }
    public void setImportRecordId(Long importRecordId) { this.importRecordId = importRecordId; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public int getTotalRows() { return totalRows; }
    public void setTotalRows(int totalRows) { this.totalRows = totalRows; }
    public int getSuccessCount() { return successCount; }
    public void setSuccessCount(int successCount) { this.successCount = successCount; }
    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }
    public String getErrorReportPath() { return errorReportPath; }
    public void setErrorReportPath(String errorReportPath) { this.errorReportPath = errorReportPath; }
    public String getSystemErrLog() { return systemErrLog; }
    public void setSystemErrLog(String systemErrLog) { this.systemErrLog = systemErrLog; }
    /**
     * Returns the live list, not a copy, so anything added through it changes this result.
     */
    public List<Long> getSuccessIds() { return successIds; }
}
