/*
 * Holds the shared state of one spreadsheet import: file and sheet position, header layout and
 * column-to-field mappings, lookup caches, per-row error lists, counters and a queue of row maps.
 * The constructor creates every map, counter and the queue as concurrent types, so several threads
 * can add to them without locking. The setters replace whole maps, and a map passed in may not be
 * concurrent. The volatile flags resolveBegin and resolveEnd, together with lastProcessedRowIndex
 * and systemErrLog, let writes from one thread be seen by readers on another.
 */
package kd.swc.hsbp.business.customimport.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.sdk.swc.hsbp.common.EmpMatchConfigDto;

public class ImportContext {

    private String serverUrl;

    private String fileName;

    private int sheetIndex;

    private int headStartRow;

    private int headRowNum;

    /**
     * There is no setter, so the constructor's counter lives for the whole import and callers
     * update it through the returned reference.
     */
    private AtomicInteger totalDataRows;

    private String matchType;

    private List<HeaderNode> headerNodes;

    /**
     * The value is a list, so one column can map to several field keys.
     */
    private Map<Integer, List<String>> colToFieldMapping;

    private Map<Integer, String> colToHeaderNameMapping;

    private Map<Integer, Integer> colToEntryGroupIndex;

    /**
     * Keeps a list of group indexes per column, beside colToEntryGroupIndex, which keeps at most
     * one index per column.
     */
    private Map<Integer, java.util.List<Integer>> colToEntryGroupIndexList;

    private boolean mergeEnabled;

    private Map<String, FieldMetaDto> fieldMetaCache;

    private Map<String, Long> baseDataCache;

    /**
     * 反向映射注册表: 字段标识 → {原始值→ID}
     */
    private Map<String, Map<String, Long>> fieldMappingRegistry;

    private EmpMatchConfigDto empMatchConfig;

    /**
     * Each row's list is created by addRowError as a CopyOnWriteArrayList, so reading a list while
     * another thread appends to it does not throw.
     */
    private Map<Integer, List<String>> rowErrors;

    private AtomicInteger successCount;

    private AtomicInteger failCount;

    private String errorReportPath;

    private Long taskId;

    /**
     * This field is package-private rather than private, so classes in this package can read and
     * write it without the accessors.
     */
    String floatingTaskId;

    /**
     * 队列形式的读入行数据
     */
    private transient LinkedBlockingQueue<Map<Integer, String>> dataQueue;
    /**
     * 是否开始解析
     */
    private volatile boolean resolveBegin;

    /**
     * 是否有导入结果列
     */
    private boolean hasImportResultCol;

    /**
     * 是否解析完毕
     */
    private volatile boolean resolveEnd;

    /**
     * 系统异常消息
     */
    private volatile String systemErrLog;

    /**
     * 最后处理的数据行号
     */
    private volatile int lastProcessedRowIndex;

    /** 导入结果列的位置（默认first） */
    private String resultColumnPosition = "first";

    /** 每次批处理的行数（默认1000行） */
    private int batchSize = 1000;

    /** 检测到的文件格式 */
    private String detectedFileType;

    /**
     * This is a ConcurrentHashMap, so putExtParam or getExtParam with a null key, or putExtParam
     * with a null value, throws NullPointerException.
     */
    private Map<String, Object> extParams;

    /**
     * 权限检查应用
     */
    private String checkRightAppId;
    /**
     * 权限项
     */
    private String permissionItemId;
    /**
     * 模板主业务组织字段Key
     */
    private String mainOrgFieldKey;
    /**
     * 目标实体编码
     */
    private String targetEntity;
    /**
     * 操作类型，默认save
     */
    private String opKey = "save";
    /**
     * 扩展点-导入
     */
    private List<ISWCBizDataImportPlugin> extPlugins;

    /**
     * Every collection, counter and the queue is non-null after construction. The String fields,
     * taskId and extPlugins stay null until set. headerNodes is a plain ArrayList, not a
     * concurrent list.
     */
    public ImportContext() {
        this.headerNodes = new ArrayList<>();
        this.colToFieldMapping = new ConcurrentHashMap<>(16);
        this.colToHeaderNameMapping = new ConcurrentHashMap<>(16);
        this.colToEntryGroupIndex = new ConcurrentHashMap<>(16);
        this.colToEntryGroupIndexList = new ConcurrentHashMap<>(16);
        this.fieldMetaCache = new ConcurrentHashMap<>(16);
        this.baseDataCache = new ConcurrentHashMap<>(16);
        this.fieldMappingRegistry = new ConcurrentHashMap<>(16);
        this.empMatchConfig = new EmpMatchConfigDto();
        this.rowErrors = new ConcurrentHashMap<>(16);
        this.successCount = new AtomicInteger(0);
        this.failCount = new AtomicInteger(0);
        this.totalDataRows = new AtomicInteger(0);
        this.extParams = new ConcurrentHashMap<>(16);
        this.dataQueue = new LinkedBlockingQueue<>();
        this.resolveBegin = false;
        this.resolveEnd = false;
    }

    /**
     * A null message is stored as the text "null", so readers of a row's list never meet a null
     * entry. For example, addRowError(5, "a") then addRowError(5, null) leaves row 5 with ["a",
     * "null"].
     */
    public void addRowError(int rowIndex, String errorMsg) {
        if (errorMsg == null) {
            errorMsg = "null";
        }
        // computeIfAbsent on the concurrent map creates the list atomically, so two threads adding
        // the first error for the same row share one list and neither error is lost.
        rowErrors.computeIfAbsent(rowIndex, k -> new CopyOnWriteArrayList<>())
            .add(errorMsg);
    }

    /**
     * Returns false both when the row has no entry and when its list exists but is empty, which
     * can happen after a replacement map is set or a list is cleared.
     */
    public boolean hasRowError(int rowIndex) {
        List<String> errors = rowErrors.get(rowIndex);
        return errors != null && !errors.isEmpty();
    }

    public Object getExtParam(String key) {
        return extParams.get(key);
    }

    public void putExtParam(String key, Object value) {
        extParams.put(key, value);
    }

    /**
     * Sums two separate reads, for example 7 successes and 3 failures give 10. The two reads are
     * not atomic together, so under concurrent updates the total can briefly mix old and new
     * values.
     */
    public int getProcessedCount() {
        return successCount.get() + failCount.get();
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public int getHeadStartRow() {
        return headStartRow;
    }

    public void setHeadStartRow(int headStartRow) {
        this.headStartRow = headStartRow;
    }

    public int getHeadRowNum() {
        return headRowNum;
    }

    public void setHeadRowNum(int headRowNum) {
        this.headRowNum = headRowNum;
    }

    /**
     * Returns the live counter, not a copy, so increments through it change this context's total.
     */
    public AtomicInteger getTotalDataRows() {
        return totalDataRows;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public List<HeaderNode> getHeaderNodes() {
        return headerNodes;
    }

    public void setHeaderNodes(List<HeaderNode> headerNodes) {
        this.headerNodes = headerNodes;
    }

    /**
     * Returns the live map, so changes made by callers are seen by every stage that shares this
     * context.
     */
    public Map<Integer, List<String>> getColToFieldMapping() {
        return colToFieldMapping;
    }

    public void setColToFieldMapping(Map<Integer, List<String>> colToFieldMapping) {
        this.colToFieldMapping = colToFieldMapping;
    }

    public Map<Integer, String> getColToHeaderNameMapping() {
        return colToHeaderNameMapping;
    }

    public void setColToHeaderNameMapping(Map<Integer, String> colToHeaderNameMapping) {
        this.colToHeaderNameMapping = colToHeaderNameMapping;
    }

    public Map<Integer, Integer> getColToEntryGroupIndex() {
        return colToEntryGroupIndex;
    }

    public void setColToEntryGroupIndex(Map<Integer, Integer> colToEntryGroupIndex) {
        this.colToEntryGroupIndex = colToEntryGroupIndex;
    }

    public Map<Integer, java.util.List<Integer>> getColToEntryGroupIndexList() {
        return colToEntryGroupIndexList;
    }

    public void setColToEntryGroupIndexList(Map<Integer, java.util.List<Integer>> colToEntryGroupIndexList) {
        this.colToEntryGroupIndexList = colToEntryGroupIndexList;
    }

    public boolean isMergeEnabled() {
        return mergeEnabled;
    }

    public void setMergeEnabled(boolean mergeEnabled) {
        this.mergeEnabled = mergeEnabled;
    }

    public Map<String, FieldMetaDto> getFieldMetaCache() {
        return fieldMetaCache;
    }

    public void setFieldMetaCache(Map<String, FieldMetaDto> fieldMetaCache) {
        this.fieldMetaCache = fieldMetaCache;
    }

    public Map<String, Long> getBaseDataCache() {
        return baseDataCache;
    }

    public void setBaseDataCache(Map<String, Long> baseDataCache) {
        this.baseDataCache = baseDataCache;
    }

    /**
     * 注册字段的反向映射原始值→ID
     */
    public void registerFieldMapping(String fieldId, Map<String, Long> mapping) {
        // A second registration for the same field replaces the earlier map. The map is stored by
        // reference, and a null fieldId or mapping throws NullPointerException because the
        // registry is a ConcurrentHashMap.
        this.fieldMappingRegistry.put(fieldId, mapping);
    }

    /**
     * 按字段查找原始值对应的ID，未命中返回null
     */
    public Long resolveMapping(String fieldId, String rawValue) {
        // A null result means either that the field has no mapping or that the value is absent
        // from it. Use isMappingField to tell the two cases apart. A null fieldId throws
        // NullPointerException.
        Map<String, Long> mapping = fieldMappingRegistry.get(fieldId);
        if (mapping == null) {
            return null;
        }
        return mapping.get(rawValue);
    }

    /**
     * 判断字段是否有反向映射
     */
    public boolean isMappingField(String fieldId) {
        return fieldMappingRegistry.containsKey(fieldId);
    }

    public EmpMatchConfigDto getEmpMatchConfig() {
        return empMatchConfig;
    }

    public void setEmpMatchConfig(EmpMatchConfigDto empMatchConfig) {
        this.empMatchConfig = empMatchConfig;
    }

    /**
     * These accessors read from and write to the current EmpMatchConfigDto. After
     * setEmpMatchConfig(null) they throw NullPointerException, and after a replacement they act on
     * the new object.
     */
    public Long getEmpMatchConfigId() {
        return empMatchConfig.getConfigId();
    }

    public void setEmpMatchConfigId(Long empMatchConfigId) {
        this.empMatchConfig.setConfigId(empMatchConfigId);
    }

    public Date getMatchDate() {
        return empMatchConfig.getMatchDate();
    }

    public void setMatchDate(Date matchDate) {
        this.empMatchConfig.setMatchDate(matchDate);
    }

    public Set<String> getEmpMatchFieldIds() {
        return empMatchConfig.getMatchFieldIds();
    }

    public void setEmpMatchFieldIds(Set<String> empMatchFieldIds) {
        this.empMatchConfig.setMatchFieldIds(empMatchFieldIds);
    }

    public String getEmpMatchConfigNumber() {
        return empMatchConfig.getConfigNumber();
    }

    public void setEmpMatchConfigNumber(String empMatchConfigNumber) {
        this.empMatchConfig.setConfigNumber(empMatchConfigNumber);
    }

    /**
     * Returns the live map of row index to error list, the same one addRowError fills.
     */
    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }

    public AtomicInteger getSuccessCount() {
        return successCount;
    }

    public AtomicInteger getFailCount() {
        return failCount;
    }

    public String getErrorReportPath() {
        return errorReportPath;
    }

    public void setErrorReportPath(String errorReportPath) {
        this.errorReportPath = errorReportPath;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * The field is transient and has no setter. The constructor makes the queue unbounded, so
     * adding to it never waits for capacity.
     */
    public LinkedBlockingQueue<Map<Integer, String>> getDataQueue() {
        return dataQueue;
    }

    public String getFloatingTaskId() {
        return floatingTaskId;
    }

    public void setFloatingTaskId(String floatingTaskId) {
        this.floatingTaskId = floatingTaskId;
    }

    public boolean isResolveBegin() {
        return resolveBegin;
    }

    /**
     * The field is volatile, so a value set here is visible to other threads that poll
     * isResolveBegin.
     */
    public void setResolveBegin(boolean resolveBegin) {
        this.resolveBegin = resolveBegin;
    }

    public boolean isHasImportResultCol() {
        return hasImportResultCol;
    }

    public void setHasImportResultCol(boolean hasImportResultCol) {
        this.hasImportResultCol = hasImportResultCol;
    }

    public boolean isResolveEnd() {
        return resolveEnd;
    }

    /**
     * The field is volatile, so a thread reading the queue can check isResolveEnd to see that no
     * more rows will be added.
     */
    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    public String getSystemErrLog() {
        return systemErrLog;
    }

    /**
     * The field is volatile, so an error message set by one thread is visible to others without
     * locking.
     */
    public void setSystemErrLog(String systemErrLog) {
        this.systemErrLog = systemErrLog;
    }

    public int getLastProcessedRowIndex() {
        return lastProcessedRowIndex;
    }

    /**
     * The volatile write makes the last value visible to other threads, but a read-then-set from
     * two threads is not atomic, so one update can be lost.
     */
    public void setLastProcessedRowIndex(int lastProcessedRowIndex) {
        this.lastProcessedRowIndex = lastProcessedRowIndex;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public String getResultColumnPosition() {
        return resultColumnPosition;
    }

    /**
     * Defaults to "first". The setter stores any value without checking it.
     */
    public void setResultColumnPosition(String resultColumnPosition) {
        this.resultColumnPosition = resultColumnPosition;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Defaults to 1000. The setter does no range check, so zero or a negative value is stored as
     * given.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getDetectedFileType() {
        return detectedFileType;
    }

    public void setDetectedFileType(String detectedFileType) {
        this.detectedFileType = detectedFileType;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getMainOrgFieldKey() {
        return mainOrgFieldKey;
    }

    public void setMainOrgFieldKey(String mainOrgFieldKey) {
        this.mainOrgFieldKey = mainOrgFieldKey;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * Defaults to "save" until replaced.
     */
    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    /**
     * Returns null until setExtPlugins is called, because the constructor does not create this
     * list.
     */
    public List<ISWCBizDataImportPlugin> getExtPlugins() {
        return extPlugins;
    }

    public void setExtPlugins(List<ISWCBizDataImportPlugin> extPlugins) {
        this.extPlugins = extPlugins;
    }
}
