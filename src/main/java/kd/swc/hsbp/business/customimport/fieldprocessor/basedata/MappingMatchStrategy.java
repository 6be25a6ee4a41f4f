/*
 * Turns each raw value into a base data ID through the import context's mapping table, then
 * confirms that the ID really exists before writing it back. The first pass works only in memory.
 * An entry with no mapping fails at once with MAPPING_NOT_FOUND. A mapped entry is remembered
 * together with its ID and entity object, and its ID is added to the per-entity group. The second
 * pass runs a single batch existence check over all groups. The third pass writes either the
 * mapped Long value or MAPPING_ID_INVALID into each remembered entry's result.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.fieldprocessor.AbstractFieldValueProcessor.FieldValueEntry;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * <p>映射匹配策略：baseDataMatchMode == "mapping"</p>
 *
 * <p><b>处理流程：</b></p>
 * <ol>
 *   <li>映射ID查找（纯内存）：通过导入上下文的 resolveMapping 查映射</li>
 *   <li>收集含映射ID的字段，按 entityObject（@Di）分组收集映射后的ID</li>
 *   <li>批量校验：每组一次查询校验ID是否存在</li>
 *   <li>回写结果：有效ID写回 value(Long) 字段，标记 matched=true; 无效ID标记 MAPPING_ID_INVALID</li>
 * </ol>
 */
public class MappingMatchStrategy extends AbstractBaseDataMatchStrategy {

    /**
     * 映射成功的待校验条目
     */
    private static class ResolvedEntry {
        /**
         * Pairs an entry that passed the mapping lookup with its mapped ID and entity object, so
         * write-back does not need to resolve or read metadata again.
         */
        final FieldValueEntry entry;
        final Long mappedId;
        final String entityObject;

        ResolvedEntry(FieldValueEntry entry, Long mappedId, String entityObject) {
            this.entry = entry;
            this.mappedId = mappedId;
            this.entityObject = entityObject;
        }
    }

    @Override
    public String getMatchMode() {
        return "mapping";
    }

    @Override
    public void process(List<FieldValueEntry> entries, ImportContext context,
                        Map<String, String> entityDisplayNameMap) {
        Map<String, Set<Long>> entityIdMap = new HashMap<>();
        List<ResolvedEntry> resolvedEntries = new ArrayList<>();

        // ===== 阶段1：映射查找（纯内存）=====
        for (FieldValueEntry entry : entries) {
            String fieldId = entry.getFieldId();
            String rawValue = entry.getRawValue();
            FieldValueResult result = entry.getResult();
            Long mappedId = context.resolveMapping(fieldId, rawValue);
            if (mappedId == null) {
                result.setMatched(false);
                result.setValid(false);
                result.setErrorType("MAPPING_NOT_FOUND");
                String entityObject = getEntityObject(entry);
                // The display name falls back to the raw entity object name, and to an empty
                // string when that is null too, so the error parameters never hold null; the same
                // name fills both parameters.
                String entityDisplayName = entityDisplayNameMap.getOrDefault(entityObject,
                        (entityObject != null ? entityObject : ""));
                result.setErrParams(Arrays.asList(entityDisplayName, entityDisplayName));
                continue;
            }
            String entityObject = getEntityObject(entry);
            // An entry without an entity object is still kept for write-back but adds no ID to any
            // query, so it always ends as MAPPING_ID_INVALID.
            if (entityObject != null && !entityObject.isEmpty()) {
                entityIdMap.computeIfAbsent(entityObject, k -> new HashSet<>()).add(mappedId);
            }
            resolvedEntries.add(new ResolvedEntry(entry, mappedId, entityObject));
        }

        // When nothing mapped, every entry already carries MAPPING_NOT_FOUND and the database
        // check is skipped.
        if (resolvedEntries.isEmpty()) {
            return;
        }

        // ===== 阶段2：批量校验ID存在性 =====
        Map<String, Set<Long>> validIdMap = batchValidateIds(entityIdMap);

        // ===== 阶段3：回写结果 =====
        writeBackResults(resolvedEntries, validIdMap);
    }

    /**
     * 根据校验结果回写映射匹配结果
     */
    private void writeBackResults(List<ResolvedEntry> resolvedEntries,
                                  Map<String, Set<Long>> validIdMap) {
        for (ResolvedEntry resolved : resolvedEntries) {
            FieldValueEntry entry = resolved.entry;
            FieldValueResult result = entry.getResult();
            Long mappedId = resolved.mappedId;
            String entityObject = resolved.entityObject;

            boolean valid = false;
            if (entityObject != null && !entityObject.isEmpty()) {
                Set<Long> validIds = validIdMap.get(entityObject);
                // Example: mapped ID 1001 under entity object A counts as valid only if the load
                // for A returned a row with id 1001.
                valid = (validIds != null && validIds.contains(mappedId));
            }

            if (valid) {
                result.setValue(mappedId);
                result.setMatched(true);
                result.setValid(true);
            } else {
                result.setMatched(false);
                result.setValid(false);
                // On failure the imported text is put back on the result, so the error shows what
                // the user entered rather than the mapped ID.
                result.setRawValue(entry.getRawValue());
                result.setErrorType("MAPPING_ID_INVALID");
            }
        }
    }
}
