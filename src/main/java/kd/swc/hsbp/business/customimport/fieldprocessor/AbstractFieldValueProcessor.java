/*
 * Base for import field processors. batchProcess walks every bill without errors and gathers each
 * header field result and each entry-row field result whose type the subclass supports and that is
 * not yet handled. It wraps each one in a FieldValueEntry together with its field metadata, then
 * hands the whole list to the subclass's doProcess in a single call. Subclasses use the shared
 * helpers to resolve target-entity fields and to write value, validity and error details into the
 * collected FieldValueResult objects.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * 字段值处理器抽象基类
 * 模板方法模式，约束标准处理流程
 */
public abstract class AbstractFieldValueProcessor implements IFieldValueProcessor {

    /**
     * Built with getClass(), so log lines are attributed to the concrete subclass.
     */
    protected final Log log = LogFactory.getLog(getClass());

    protected static final String RES_MODULE = "swc-hsbp-business";


    /**
     * 批量处理字段值（模板方法）
     * 收集待处理字段值 → 子类批量处理
     */
    @Override
    public void batchProcess(List<SWCImportBillData> billDataList, ImportContext context) {
        List<FieldValueEntry> entries = collectFieldValueResults(billDataList, context);
        // doProcess is never called with an empty list, so subclasses need not guard against it.
        if (entries.isEmpty()) {
            return;
        }

        // 子类实现的具体处理逻辑
        doProcess(entries, context);
    }

    /**
     * 子类实现的具体处理逻辑
     *
     * @param entries 待处理的字段值条目列表
     * @param context 导入上下文
     */
    protected abstract void doProcess(List<FieldValueEntry> entries, ImportContext context);

    /**
     * 收集所有子类支持的 FieldValueResult
     * 同时遍历 fieldResults（主表字段）和 entryResults（分录字段）
     *
     * @param billDataList 单据数据列表
     * @param context      导入上下文
     * @return 字段值条目列表
     */
    protected List<FieldValueEntry> collectFieldValueResults(List<SWCImportBillData> billDataList,
            ImportContext context) {
        List<FieldValueEntry> entries = new ArrayList<>();
        Set<String> supportedTypes = getSupportedFieldTypes();
        for (SWCImportBillData billData : billDataList) {
            // Bills already flagged with an error are left out entirely, both their header fields
            // and their entry fields.
            if (billData.hasError()) {
                continue;
            }
            // Header fields are collected before entry fields, so within each bill the list holds
            // its header entries first.
            collectFromFieldResults(billData, supportedTypes, context, entries);
            collectFromEntryResults(billData, supportedTypes, context, entries);
        }
        return entries;
    }

    /**
     * 从主表字段结果中收集
     */
    private void collectFromFieldResults(SWCImportBillData billData, Set<String> supportedTypes,
            ImportContext context, List<FieldValueEntry> entries) {
        List<FieldValueResult> fieldResults = billData.getFieldResults();
        if (fieldResults == null || fieldResults.isEmpty()) {
            return;
        }
        // 人员匹配关联的字段不在此处收集
        Set<String> empMatchFieldIds = context.getEmpMatchFieldIds();
        for (FieldValueResult result : fieldResults) {
            if (!supportedTypes.contains(result.getFieldType())) {
                continue;
            }
            if (isAlreadyProcessed(result)) {
                continue;
            }
            // 字段在人员匹配关联列表中时跳过
            String fieldId = result.getFieldId();
            // A null id set or a null field id disables this skip. The skip covers header fields
            // only; entry-row fields are collected even when their id is in this set.
            if (empMatchFieldIds != null && fieldId != null && empMatchFieldIds.contains(fieldId)) {
                continue;
            }
            // Metadata is looked up in the context cache by field id. A null id or a cache miss
            // leaves fieldMeta null, which getFieldKeyFromEntry and getFieldName both tolerate.
            FieldMetaDto fieldMeta = result.getFieldId() != null ? context.getFieldMetaCache().get(result.getFieldId())
                    : null;
            // Header entries take their key from the result's own field key.
            entries.add(new FieldValueEntry(billData, result.getFieldKey(), result, fieldMeta));
        }
    }

    /**
     * 从分录字段结果中收集
     */
    private void collectFromEntryResults(SWCImportBillData billData, Set<String> supportedTypes,
            ImportContext context, List<FieldValueEntry> entries) {
        // Entry results map each entry name to a list of rows, and each row maps a field key to
        // its result.
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        if (entryResults == null || entryResults.isEmpty()) {
            return;
        }
        for (List<Map<String, FieldValueResult>> entryRows : entryResults.values()) {
            for (Map<String, FieldValueResult> row : entryRows) {
                for (Map.Entry<String, FieldValueResult> field : row.entrySet()) {
                    FieldValueResult result = field.getValue();
                    if (!supportedTypes.contains(result.getFieldType())) {
                        continue;
                    }
                    if (isAlreadyProcessed(result)) {
                        continue;
                    }
                    String fieldId = result.getFieldId();
                    FieldMetaDto fieldMeta = fieldId != null ? context.getFieldMetaCache().get(fieldId) : null;
                    // Here the key comes from the row map rather than from result.getFieldKey(),
                    // and no person-match filtering is applied.
                    entries.add(new FieldValueEntry(billData, field.getKey(), result, fieldMeta));
                }
            }
        }
    }

    /**
     * 判断字段值是否已被处理过
     * 基础资料类型看是否已匹配，其他类型看是否已校验通过；子类可覆写此方法
     *
     * @param result 字段值
     * @return 是否已处理过
     */
    protected boolean isAlreadyProcessed(FieldValueResult result) {
        // 基础资料或多选基础资料 已匹配的跳过，反之则执行后续流程
        if ("basedata".equals(result.getFieldType()) || "mulbasedata".equals(result.getFieldType())) {
            // For reference types only the matched flag counts, so a matched value is skipped even
            // if it is not yet valid; every other type is judged by the valid flag alone.
            return result.isMatched();
        }
        // 其他类型校验通过的跳过
        return result.isValid();
    }

    // ==================== 公共工具方法 ====================

    /**
     * 获取目标实体的元数据
     *
     * @param entityNumber 实体编码
     * @return 实体元数据，未找到返回 null
     */
    protected EntityMetadata loadEntityMetadata(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return null;
        }
        try {
            // The entity number is resolved to a form id first, and the runtime entity metadata is
            // then read by that id. A blank number, an unknown number or any error gives null
            // instead of an exception.
            String metaId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
            if (metaId == null || metaId.isEmpty()) {
                return null;
            }
            return (EntityMetadata) MetadataDao.readRuntimeMeta(metaId, MetaCategory.Entity);
        } catch (Exception e) {
            log.error("loadEntityMetadata error: entityNumber={}", entityNumber, e);
            return null;
        }
    }

    /**
     * 从字段缓存中获取字段元数据，缓存未命中时从实体元数据读取并缓存
     *
     * @param entityMetadata 实体元数据
     * @param fieldKey       字段Key
     * @param fieldCache     字段缓存 Map
     * @return 字段元数据，未找到返回 null
     */
    protected Field<?> getFieldFromCache(EntityMetadata entityMetadata, String fieldKey,
            Map<String, Field<?>> fieldCache) {
        // With null metadata every lookup returns null, so callers see the field as unknown rather
        // than failing.
        if (entityMetadata == null || fieldKey == null || fieldKey.isEmpty()) {
            return null;
        }
        // computeIfAbsent records no mapping when the function returns null, so a key that cannot
        // be resolved is looked up again on every call. Fields that are found are reused for the
        // rest of the batch.
        return fieldCache.computeIfAbsent(fieldKey, k -> {
            try {
                return entityMetadata.getFieldByKey(k);
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * 获取实体字段键
     * 有 fieldMeta 时使用 fieldMeta.getImportfield()，否则回退 entry.getFieldKey()
     */
    protected String getFieldKeyFromEntry(FieldValueEntry entry) {
        FieldMetaDto fieldMeta = entry.getFieldMeta();
        // With no metadata the collected key is used; otherwise the metadata's import field is
        // used even if it differs from the collected key.
        if (fieldMeta == null) {
            return entry.getFieldKey();
        }
        return fieldMeta.getImportfield();
    }

    /**
     * 获取字段显示名称
     */
    protected String getFieldName(FieldValueEntry entry) {
        FieldMetaDto fieldMeta = entry.getFieldMeta();
        return fieldMeta != null ? fieldMeta.getName() : null;
    }

    /**
     * 判断原始值是否为空
     */
    protected boolean isRawValueEmpty(FieldValueEntry entry) {
        String rawValue = entry.getRawValue();
        // Whitespace-only text counts as empty: "  " is empty, "0" is not.
        return rawValue == null || rawValue.trim().isEmpty();
    }

    /**
     * 设置转换值并标记为有效
     */
    protected void setValueAndMarkValid(FieldValueEntry entry, Object value) {
        FieldValueResult result = entry.getResult();
        result.setValue(value);
        result.setValid(true);
    }

    /**
     * 标记为有效
     */
    protected void markValid(FieldValueEntry entry) {
        entry.getResult().setValid(true);
    }

    /**
     * 标记为无效
     */
    protected void markInvalid(FieldValueEntry entry) {
        entry.getResult().setValid(false);
    }

    /**
     * 标记解析错误
     */
    protected void recordParseError(FieldValueEntry entry, String errorCode, String message) {
        // The result is always marked invalid and its error type is always replaced, but a null
        // message keeps any message already on the result.
        markInvalid(entry);
        FieldValueResult result = entry.getResult();
        result.setErrorType(errorCode);
        if (message != null) {
            result.setErrorMsg(message);
        }
    }

    /**
     * 标记解析错误（带错误参数）
     */
    protected void recordParseErrorWithParams(FieldValueEntry entry, String errorCode, List<String> errParams) {
        // Unlike recordParseError, no message is set here; the parameter list is stored as given
        // and replaces any earlier one.
        markInvalid(entry);
        FieldValueResult result = entry.getResult();
        result.setErrorType(errorCode);
        result.setErrParams(errParams);
    }

    // ==================== 内部类 ====================

    /**
     * 字段值条目：封装一个单据的一个字段的处理上下文
     */
    public static class FieldValueEntry {
        /**
         * The entry's own fields never change after construction; all processing state is written
         * through the FieldValueResult it points to.
         */
        private final SWCImportBillData billData;
        private final String fieldKey;
        private final FieldValueResult result;
        private final FieldMetaDto fieldMeta;

        public FieldValueEntry(SWCImportBillData billData, String fieldKey, FieldValueResult result,
                FieldMetaDto fieldMeta) {
            this.billData = billData;
            this.fieldKey = fieldKey;
            this.result = result;
            this.fieldMeta = fieldMeta;
        }

        public SWCImportBillData getBillData() {
            return billData;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public FieldValueResult getResult() {
            return result;
        }

        public FieldMetaDto getFieldMeta() {
            return fieldMeta;
        }

        /**
         * The raw value and the field id are read from the result on each call rather than copied
         * at construction.
         */
        public String getRawValue() {
            return result.getRawValue();
        }

        public String getFieldId() {
            return result.getFieldId();
        }
    }
}
