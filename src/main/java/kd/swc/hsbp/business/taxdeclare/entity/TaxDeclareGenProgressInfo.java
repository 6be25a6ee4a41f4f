/*
 * Progress of one tax declaration generation (or send) run, kept in the app cache: how many
 * persons in all, finished, succeeded and failed, the failure messages by person id, the run
 * status (0 waiting, 1 running, 2 finished), the batch size and the record detail id.
 */
package kd.swc.hsbp.business.taxdeclare.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TaxDeclareGenProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;

    private int finish;

    private int success;

    private int fail;

    private int status;

    private int pageSize;

    private Date startDate;

    private Long recordDetailId;

    private Map<Long, String> failMap = new HashMap<>(16);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getRecordDetailId() {
        return recordDetailId;
    }

    public void setRecordDetailId(Long recordDetailId) {
        this.recordDetailId = recordDetailId;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }
}
