/* Stand-in for the salary application's SDK shared with import extension plugins: the settings every import event carries. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.Map;

import kd.sdk.swc.hsbp.common.EmpMatchConfigDto;

public class ImportBaseEventArgs {

    private String targetEntity;
    private String checkRightAppId;
    private String matchType;
    private String opKey;
    private EmpMatchConfigDto empMatchConfig;
    private Map<Integer, String> colToHeaderNameMapping;
    private boolean hasImportResultCol;
    private String permissionItemId;
    private Map<String, Object> extParams;

    public String getTargetEntity() { return targetEntity; }
    public void setTargetEntity(String targetEntity) { this.targetEntity = targetEntity; }
    public String getCheckRightAppId() { return checkRightAppId; }
    public void setCheckRightAppId(String checkRightAppId) { this.checkRightAppId = checkRightAppId; }
    public String getMatchType() { return matchType; }
    public void setMatchType(String matchType) { this.matchType = matchType; }
    public String getOpKey() { return opKey; }
    public void setOpKey(String opKey) { this.opKey = opKey; }
    public EmpMatchConfigDto getEmpMatchConfig() { return empMatchConfig; }
    public void setEmpMatchConfig(EmpMatchConfigDto empMatchConfig) { this.empMatchConfig = empMatchConfig; }
    public Map<Integer, String> getColToHeaderNameMapping() { return colToHeaderNameMapping; }
    public void setColToHeaderNameMapping(Map<Integer, String> colToHeaderNameMapping) { this.colToHeaderNameMapping = colToHeaderNameMapping; }
    public boolean isHasImportResultCol() { return hasImportResultCol; }
    public void setHasImportResultCol(boolean hasImportResultCol) { this.hasImportResultCol = hasImportResultCol; }
    public String getPermissionItemId() { return permissionItemId; }
    public void setPermissionItemId(String permissionItemId) { this.permissionItemId = permissionItemId; }
    public Map<String, Object> getExtParams() { return extParams; }
    public void setExtParams(Map<String, Object> extParams) { this.extParams = extParams; }
}
