/*
 * A salary file chosen for a payroll task: the file id, the version id used and the route that
 * matched it.
 */
package kd.swc.hsbp.common.vo;

public class MatchedSalaryFileVO {

    /**
     * ONLY_FROM_SALARY_TYPE: the calculation style alone; FROM_BIZ_DATA: business data of the
     * style's items; MATCH_BOTH: both.
     */
    public enum DataSrcEnum {
        ONLY_FROM_SALARY_TYPE, FROM_BIZ_DATA, MATCH_BOTH
    }

    private Long fileId;
    private Long fileVId;
    private DataSrcEnum dataSrcEnum;

    public MatchedSalaryFileVO(Long fileId, Long fileVId, DataSrcEnum dataSrcEnum) {
        this.fileId = fileId;
        this.fileVId = fileVId;
        this.dataSrcEnum = dataSrcEnum;
    }

    public Long getFileId() {
        return fileId;
    }

    public Long getFileVId() {
        return fileVId;
    }

    public void setFileVId(Long fileVId) {
        this.fileVId = fileVId;
    }

    public DataSrcEnum getDataSrcEnum() {
        return dataSrcEnum;
    }

    public void setDataSrcEnum(DataSrcEnum dataSrcEnum) {
        this.dataSrcEnum = dataSrcEnum;
    }
}
