/*
 * Holds the settings for a spreadsheet import as a serializable bean: template file name and
 * caption, a warning text, per-import and total row limits, the row count actually read, the
 * header row position, the import mode, field annotations and required or optional field sets, and
 * whether to split the import into batches. File name and caption start as "defaultName", both row
 * limits as 10000, rowCount as 0 and the mode as Partial. The warning text is loaded through
 * ResManager when each instance is created, so a later language change does not alter an existing
 * instance. The collections stay null until set, and no setter checks its value.
 */
package kd.swc.hsbp.business.export.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入配置类.
 *
 */
public class ImportConfig implements Serializable {

    private static final long serialVersionUID = -6164456193123150608L;

    /**
     * Only two modes exist, and a new config starts as Partial; the setter also accepts null,
     * which leaves no mode at all.
     */
    public enum ImportType {
        /**
         * 导入类型:部分导入
         */
        Partial,
        /**
         * 导入类型:全部导入
         */
        Complete
    }

    /**
     * 导入模板
     */
    private String templateFileName = "defaultName";

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 模板抬头
     */
    private String templateCaption = "defaultName";

    /**
     * 模板警示信息
     */
    private String templateWarningInfo = ResManager.loadKDString("请勿修改模板。", "SWCExportEntryHelper_0", "swc-hsbp-business", new Object[0]);

    /**
     * 最大导入行数
     */
    private int maxRowCount = 10000;

    /**
     * 总最大导入行数
     */
    private int totalMaxRowCount = 10000;

    /**
     * 实际导入行数
     */
    private int rowCount = 0;

    /**
     * 模板字段标题行所在行数
     */
    private int headHeight;

    /**
     * 导入类型
     */
    private ImportConfig.ImportType importType = ImportConfig.ImportType.Partial;

    /**
     * 字段注释 key:字段名,value:注释
     */
    private Map<String, String> fieldAnnotation;

    /**
     * 导入必填字段
     */
    private Set<String> mustInputFields;

    /**
     * 导入非必填字段
     */
    private Set<String> notMustInputFields;

    /**
     * 是否拆分批次导入，默认否
     */
    private boolean needSplitBatchImport = false;

    public String getTemplateFileName() {
        return templateFileName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    /**
     * Replaces the localized text loaded at construction with the given string exactly as passed.
     */
    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    /**
     * No check ties this limit to totalMaxRowCount, so a caller can set the per-import limit above
     * the total limit.
     */
    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }

    public ImportConfig.ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportConfig.ImportType importType) {
        this.importType = importType;
    }

    /**
     * Returns the stored map itself, or null if none was set, so callers must handle null before
     * looking up a field.
     */
    public Map<String, String> getFieldAnnotation() {
        return fieldAnnotation;
    }

    public void setFieldAnnotation(Map<String, String> fieldAnnotation) {
        this.fieldAnnotation = fieldAnnotation;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Records how many rows were actually read; unlike the two limits, it starts at 0 and is never
     * compared against them here.
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public Set<String> getMustInputFields() {
        return mustInputFields;
    }

    public void setMustInputFields(Set<String> mustInputFields) {
        this.mustInputFields = mustInputFields;
    }

    public Set<String> getNotMustInputFields() {
        return notMustInputFields;
    }

    public void setNotMustInputFields(Set<String> notMustInputFields) {
        this.notMustInputFields = notMustInputFields;
    }

    public boolean isNeedSplitBatchImport() {
        return needSplitBatchImport;
    }

    public void setNeedSplitBatchImport(boolean needSplitBatchImport) {
        this.needSplitBatchImport = needSplitBatchImport;
    }

    public int getTotalMaxRowCount() {
        return totalMaxRowCount;
    }

    /**
     * Kept apart from maxRowCount; both start at 10000, and each is changed only through its own
     * setter.
     */
    public void setTotalMaxRowCount(int totalMaxRowCount) {
        this.totalMaxRowCount = totalMaxRowCount;
    }

}
