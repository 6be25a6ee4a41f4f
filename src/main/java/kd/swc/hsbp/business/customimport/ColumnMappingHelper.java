/*
 * Turns a parsed dynamic header tree into per-column lookup tables on the ImportContext. Leaf
 * header nodes give column index to field ID list and column index to header name. Reference
 * fields that have a reffield also get a derived field ID added after them. Columns holding entry
 * fields are then split into groups, so that a field set repeated across columns becomes separate
 * entry groups. parseHeadResultMapping runs this whole path and calls buildEntryGroupIndex last,
 * which reads back the mapping it just stored. All state lives in the context.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.HeaderNode;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * 列映射辅助工具类
 * <p>
 * 解析动态表头结果（支持多级嵌套表头），并将映射关系保存到 {@link ImportContext}。
 * </p>
 * <p>
 * <strong>功能说明</strong>：
 * <ul>
 *   <li><b>解析表头结果</b>：递归收集叶子节点，按列索引构建字段 ID 列表映射</li>
 *   <li><b>派生字段扩展</b>：为有 reffield 的参照字段注册派生 ID 映射</li>
 *   <li><b>构建分录分组索引</b>：按分录计算各列的分组索引</li>
 * </ul>
 * </p>
 */
public class ColumnMappingHelper {

    private static final Log log = LogFactory.getLog(ColumnMappingHelper.class);

    private ColumnMappingHelper() {
        // 工具类，防止实例化
    }

    // ==================== 解析表头结果构建映射 ====================

    /**
     * 解析表头结果，构建 colToFieldMapping 和 colToHeaderNameMapping，并构建分录分组索引。
     * <p>
     * colToFieldMapping：列索引 → 字段 ID 列表；colToHeaderNameMapping：列索引 → 表头名称。
     * 表头列、列全索引名称映射或表头字段关系任一为空时不做处理。
     * </p>
     *
     * @param context              导入上下文
     * @param headDynMappingControl 动态字段解析结果
     */
    public static void parseHeadResultMapping(ImportContext context, HeadDynMappingControl headDynMappingControl) {
        // A null control, or any null input checked below, returns before anything is written, so
        // the context keeps whatever mappings it already had and no group index is built.
        if (headDynMappingControl == null) {
            return;
        }

        List<HeaderNode> headColumns = headDynMappingControl.getHeadColumns();
        Map<String, String> colFullIndexToFullNameMap = headDynMappingControl.getColFullIndexToFullNameMap();
        Map<String, List<String>> headToCombFullIdRel = headDynMappingControl.getHeadToCombFullIdRel();

        if (headColumns == null || colFullIndexToFullNameMap == null || headToCombFullIdRel == null) {
            return;
        }

        // 用于收集叶子节点映射，key 为列索引
        Map<Integer, List<String>> colToFieldMapping = new HashMap<>();
        // 用于收集列索引到表头名称的映射（仅叶子节点）
        Map<Integer, String> colToHeaderNameMapping = new HashMap<>();

        // 递归收集叶子节点的字段映射
        collectLeafColumns(headColumns, headToCombFullIdRel, colToFieldMapping, colToHeaderNameMapping);

        // 为有 reffield 的参照字段注册派生 ID 映射（fieldId&$&reffield）
        enrichWithDerivedFieldIds(colToFieldMapping, context.getFieldMetaCache());

        // 设置到上下文
        context.setColToFieldMapping(colToFieldMapping);
        // Both maps are stored before buildEntryGroupIndex runs, because that method reads the
        // field mapping back from the context rather than taking it as an argument. Derived IDs
        // are already appended at this point, so they also take part in entry key and group
        // detection.
        context.setColToHeaderNameMapping(colToHeaderNameMapping);

        log.info("BizDataImport#ColumnMappingHelper#parseHeadResultMapping: "
                        + "列映射解析完成, colToFieldMapping.size={}, colToHeaderNameMapping.size={}",
                colToFieldMapping.size(), colToHeaderNameMapping.size());

        // 构建分录分组索引
        buildEntryGroupIndex(context);
    }

    /**
     * 递归收集叶子节点（无 children）的字段映射。
     * <p>
     * 处理逻辑：
     * <ul>
     *   <li>若 HeaderNode.children 为空/无，则为叶子节点：按节点 key 从 headToCombFullIdRel 获取字段 ID 列表，按 colIndex 存储</li>
     *   <li>若 HeaderNode.children 不为空，则为非叶子节点：递归到子节点，直到最终叶子为止</li>
     * </ul>
     * </p>
     *
     * @param headColumns            表头节点列表
     * @param headToCombFullIdRel    表头 key 到字段 ID 列表的映射
     * @param colToFieldMapping      列索引到字段ID列表的映射（输出参数）
     * @param colToHeaderNameMapping 列索引到表头名称的映射（输出参数）
     */
    private static void collectLeafColumns(List<HeaderNode> headColumns,
                                            Map<String, List<String>> headToCombFullIdRel,
                                            Map<Integer, List<String>> colToFieldMapping,
                                            Map<Integer, String> colToHeaderNameMapping) {
        // Recursion goes as deep as the header nesting. Only leaves write to the maps, and a later
        // leaf with the same colIndex overwrites an earlier one in both maps.
        for (HeaderNode headerNode : headColumns) {
            List<HeaderNode> children = headerNode.getChildren();
            if (children == null || children.isEmpty()) {
                // 叶子节点：按 colIndex 存储字段映射
                int colIndex = headerNode.getColIndex();
                String dataIndex = headerNode.getKey();
                String headerName = headerNode.getName();

                // 存储表头名称映射
                colToHeaderNameMapping.put(colIndex, headerName);

                // 按 dataIndex 从 headToCombFullIdRel 获取字段 ID 列表
                List<String> fieldIds = headToCombFullIdRel.get(dataIndex);
                // The header name was stored above even when no field IDs exist, so a column can
                // have a name but no entry in colToFieldMapping. Later steps treat such a column
                // as unmatched.
                if (fieldIds != null && !fieldIds.isEmpty()) {
                    // Copied because enrichWithDerivedFieldIds clears and refills these lists in
                    // place. The copy keeps the control's own lists unchanged.
                    List<String> fieldIdList = new ArrayList<>(fieldIds);
                    colToFieldMapping.put(colIndex, fieldIdList);
                }
            } else {
                // 有子节点：递归到子级
                collectLeafColumns(children, headToCombFullIdRel, colToFieldMapping, colToHeaderNameMapping);
            }
        }
    }

    // ==================== 派生字段扩展 ====================

    /**
     * 为有 reffield 的参照字段注册派生 ID（{@code fieldId&$&reffield}）映射。
     * <p>
     * 仅当字段为参照类型（basedataid &gt; 0）、reffield 非空，且字段元数据缓存中存在派生 ID 时，
     * 才把派生 ID 追加到该列的字段 ID 列表中原字段 ID 之后。
     * </p>
     *
     * @param colToFieldMapping 列索引到字段ID列表的映射（会被就地修改）
     * @param fieldMetaCache    字段元数据缓存（只读，用于判断 reffield 是否有效）
     */
    private static void enrichWithDerivedFieldIds(Map<Integer, List<String>> colToFieldMapping,
                                                   Map<String, FieldMetaDto> fieldMetaCache) {
        // Used only to decide whether to log.
        int derivedCount = 0;
        for (Map.Entry<Integer, List<String>> entry : colToFieldMapping.entrySet()) {
            List<String> fieldIds = entry.getValue();
            // Each ID can add at most one derived ID, so twice the size is the most the list can
            // need.
            List<String> newFieldIds = new ArrayList<>(fieldIds.size() * 2);
            for (String fieldId : fieldIds) {
                newFieldIds.add(fieldId);
                // IDs without metadata are kept as they are, with no derived ID.
                FieldMetaDto meta = fieldMetaCache.get(fieldId);
                if (meta == null) {
                    continue;
                }
                String reffield = meta.getReffield();
                Long basedataid = meta.getBasedataid();
                // 仅对参照类型字段（basedataid>0）且 reffield 非空的情况扩展派生 ID
                if (reffield != null && !reffield.isEmpty() && basedataid != null && basedataid > 0) {
                    // For example, fieldId "a" with reffield "b" gives "a&$&b", placed right after
                    // "a", so [a, c] becomes [a, a&$&b, c].
                    String derivedId = fieldId + "&$&" + reffield;
                    // 只有 fieldMetaCache 中存在对应派生字段才注册
                    if (fieldMetaCache.containsKey(derivedId)) {
                        newFieldIds.add(derivedId);
                        derivedCount++;
                    }
                }
            }
            // 更新映射列表
            if (newFieldIds.size() > fieldIds.size()) {
                fieldIds.clear();
                fieldIds.addAll(newFieldIds);
            }
        }
        if (derivedCount > 0) {
            log.info("BizDataImport#ColumnMappingHelper#enrichWithDerivedFieldIds: "
                            + "派生字段扩展完成, derivedCount={}",
                    derivedCount);
        }
    }

    // ==================== 分录分组索引构建 ====================

    /**
     * 构建分录分组索引。
     * <p>
     * 先按列所属分录的 entrykey 对列分组，再对每个分录内的列按列索引升序，
     * 用 {@link #computeGroupIndexForEntry} 分配分组索引：
     * <ul>
     *   <li>列的字段 key 与当前组已出现的字段 key 冲突时，开启新组</li>
     *   <li>同一列内同一字段 key 出现多次时，该列按最大重复次数分配多个连续的分组索引</li>
     * </ul>
     * 没有任何分录列时不做处理。
     * </p>
     * <p>
     * 最终存入 {@link ImportContext#setColToEntryGroupIndex}（主组索引）和
     * {@link ImportContext#setColToEntryGroupIndexList}（多组索引列表）。</p>
     *
     * @param context 导入上下文（需要已填充 colToFieldMapping）
     */
    public static void buildEntryGroupIndex(ImportContext context) {
        // Requires colToFieldMapping and fieldMetaCache to be set on the context, since both are
        // used without null checks.
        Map<Integer, List<String>> colToFieldMapping = context.getColToFieldMapping();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();

        // 按 entrykey 分组收集列索引
        Map<String, List<Integer>> entryKeyToColIndexes = new LinkedHashMap<>();
        // colToFieldMapping is a HashMap in parseHeadResultMapping, so columns arrive in no set
        // order. That is why each entry's list is sorted before grouping.
        for (Map.Entry<Integer, List<String>> entry : colToFieldMapping.entrySet()) {
            int colIndex = entry.getKey();
            // The entry is decided by the first field ID that has an entrykey. Columns with none
            // are header-level fields and get no group index at all.
            String entryKey = getEntryKeyForColumn(entry.getValue(), fieldMetaCache);
            if (entryKey != null) {
                entryKeyToColIndexes.computeIfAbsent(entryKey, k -> new ArrayList<>()).add(colIndex);
            }
        }

        // With no entry columns, neither group map is set on the context.
        if (entryKeyToColIndexes.isEmpty()) {
            return;
        }

        // 列索引 → 主组索引；列索引 → 多组索引列表
        Map<Integer, Integer> colToEntryGroupIndex = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of assignment: entry by entry, and ascending columns
        // within each entry.
        Map<Integer, List<Integer>> colToEntryGroupIndexList = new LinkedHashMap<>();

        // 每个 entrykey 内部独立计算分组索引（从 0 开始），不同 entrykey 的分组之间互不干扰
        for (List<Integer> colIndexes : entryKeyToColIndexes.values()) {
            // 按列索引升序处理，保证分组顺序可预测
            Collections.sort(colIndexes);
            // Group numbers restart at 0 for each entry, so two entries can both have a group 0. A
            // group index only has meaning together with the column's entry key.
            computeGroupIndexForEntry(colIndexes, colToFieldMapping, fieldMetaCache,
                    colToEntryGroupIndex, colToEntryGroupIndexList);
        }

        context.setColToEntryGroupIndex(colToEntryGroupIndex);
        context.setColToEntryGroupIndexList(colToEntryGroupIndexList);

        log.info("BizDataImport#ColumnMappingHelper#buildEntryGroupIndex: "
                        + "分录分组完成, entryKeyCount={}, colToEntryGroupIndex.size={}, hasOneToMany={}",
                entryKeyToColIndexes.size(), colToEntryGroupIndex.size(),
                hasOneToMany(colToEntryGroupIndexList));
    }

    /**
     * 是否存在一列对应多个分组索引的情况。
     */
    private static boolean hasOneToMany(Map<Integer, List<Integer>> colToEntryGroupIndexList) {
        // Used only for the log line.
        for (List<Integer> list : colToEntryGroupIndexList.values()) {
            if (list != null && list.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算同一分录内各列的分组索引。
     * <p>
     * 列内字段 key 无重复时：若与当前组已出现的字段 key 冲突则开启新组，该列得到一个分组索引。<br>
     * 列内同一字段 key 重复出现时：按最大重复次数分配多个分组索引，第一个在冲突时开启新组，之后每个都开启新组。
     * </p>
     * <p>
     * 字段键使用字段元数据的 {@code importfield}。无效列（字段映射为空）不参与去重。
     * </p>
     *
     * @param colIndexes          当前分录的列索引列表（已按升序排序）
     * @param colToFieldMapping   列索引到字段 ID 列表的映射
     * @param fieldMetaCache      字段元数据缓存
     * @param colToEntryGroupIndex 列索引 → 主组索引的总映射（输出参数）
     * @param colToEntryGroupIndexList 列索引 → 多组索引列表的总映射（输出参数）
     */
    private static void computeGroupIndexForEntry(List<Integer> colIndexes,
                                                   Map<Integer, List<String>> colToFieldMapping,
                                                   Map<String, FieldMetaDto> fieldMetaCache,
                                                   Map<Integer, Integer> colToEntryGroupIndex,
                                                   Map<Integer, List<Integer>> colToEntryGroupIndexList) {
        // 当前组已出现的字段 key 集合（用于检测同字段跨组重复）
        Set<String> currentGroupSeen = new HashSet<>();
        // 当前组索引，从 0 开始递增
        int groupIndex = 0;

        // For example, columns 3, 4 and 5 with keys {name}, {age} and {name} are handled as
        // follows. Column 3 gets group 0 and seen becomes {name}. Column 4 gets group 0 and seen
        // becomes {name, age}. Column 5 conflicts, so it gets group 1 and seen is reset to {name}.
        for (int colIndex : colIndexes) {
            // 收集该列对应的所有字段 key
            List<String> fieldKeys = getEntryFieldKeys(colIndex, colToFieldMapping, fieldMetaCache);
            // A skipped column gets no entry in either output map, even though it was grouped
            // under an entry key.
            if (fieldKeys.isEmpty()) {
                // 字段映射为空（无法匹配），跳过，不参与去重
                continue;
            }

            // 列内字段重复检测：统计当前列的各字段 key 出现次数
            Map<String, Integer> fieldKeyCountMap = new HashMap<>(fieldKeys.size());
            // Duplicates survive in the key list from getEntryFieldKeys, so a count above 1 means
            // the same importfield maps more than once into this one column.
            for (String fk : fieldKeys) {
                fieldKeyCountMap.merge(fk, 1, Integer::sum);
            }
            // 找出出现次数最多的字段（即最大重复次数）
            int maxRepeat = 1;
            for (int count : fieldKeyCountMap.values()) {
                if (count > maxRepeat) {
                    maxRepeat = count;
                }
            }

            // 列内同一字段多次出现时，按重复次数分配多个组索引
            if (maxRepeat == 1) {
                // 无列内重复，分配单组索引
                boolean hasConflict = false;
                for (String fk : fieldKeys) {
                    if (currentGroupSeen.contains(fk)) {
                        hasConflict = true;
                        break;
                    }
                }
                // After a conflict, seen is reset and then refilled with this column's keys, so
                // the following columns are compared against the new group only.
                if (hasConflict) {
                    groupIndex++;
                    currentGroupSeen.clear();
                }
                currentGroupSeen.addAll(fieldKeys);
                colToEntryGroupIndex.put(colIndex, groupIndex);
                List<Integer> singleList = new ArrayList<>(1);
                singleList.add(groupIndex);
                colToEntryGroupIndexList.put(colIndex, singleList);
            } else {
                // 列内重复字段：按重复次数分配多个分组索引
                List<Integer> groupIndexes = new ArrayList<>(maxRepeat);
                // For example, keys [x, x, y] give maxRepeat 2. Starting with seen empty and
                // groupIndex 0: r=0 has no conflict, giving group 0 and seen {x, y}. r=1 is forced
                // into group 1. The list is [0, 1], and a later column with x will conflict and
                // move on to group 2.
                for (int r = 0; r < maxRepeat; r++) {
                    // 第一次分配在冲突时开启新组，之后每次重复都开启新组
                    boolean hasConflict = false;
                    // Conflicts are checked on the distinct keys only, not on the repeated
                    // occurrences.
                    for (String fk : fieldKeyCountMap.keySet()) {
                        if (currentGroupSeen.contains(fk)) {
                            hasConflict = true;
                            break;
                        }
                    }
                    if (hasConflict || r > 0) {
                        groupIndex++;
                        currentGroupSeen.clear();
                    }
                    currentGroupSeen.addAll(fieldKeyCountMap.keySet());
                    groupIndexes.add(groupIndex);
                }
                // The primary index is the group of the first repetition.
                colToEntryGroupIndex.put(colIndex, groupIndexes.get(0));
                colToEntryGroupIndexList.put(colIndex, groupIndexes);
            }
        }
    }

    /**
     * 获取指定列中分录字段的字段 key 列表（用于分组去重检测）。
     * <p>
     * 只有 entrykey 非空的字段参与，字段 key 取其 importfield。
     * </p>
     *
     * @param colIndex             列索引
     * @param colToFieldMapping    列索引到字段ID列表的映射
     * @param fieldMetaCache       字段元数据缓存
     * @return 该列的字段 key 列表
     */
    private static List<String> getEntryFieldKeys(int colIndex,
                                                   Map<Integer, List<String>> colToFieldMapping,
                                                   Map<String, FieldMetaDto> fieldMetaCache) {
        // An empty result makes computeGroupIndexForEntry skip the column.
        List<String> keys = new ArrayList<>();
        List<String> fieldIds = colToFieldMapping.get(colIndex);
        if (fieldIds == null || fieldIds.isEmpty()) {
            return keys;
        }

        // Any field with a non-empty entrykey counts, not only fields of the entry the column was
        // grouped under. Field order and duplicates are kept.
        for (String fieldId : fieldIds) {
            FieldMetaDto meta = fieldMetaCache.get(fieldId);
            // 只有分录字段才参与去重检测
            if (meta == null || meta.getEntrykey() == null || meta.getEntrykey().isEmpty()) {
                continue;
            }
            // 使用 importfield 做字段唯一标识
            String fieldKey = meta.getImportfield();
            // Entry fields without an importfield add no key. If none have one, the column is
            // skipped.
            if (fieldKey != null && !fieldKey.isEmpty()) {
                keys.add(fieldKey);
            }
        }
        return keys;
    }

    /**
     * 获取列对应的分录 entrykey（用于按分录分组）。
     * <p>
     * 从列的字段 ID 列表中找到第一个有 entrykey 的字段，返回其 entrykey。
     * 无 entrykey 的列返回 null。
     * </p>
     *
     * @param fieldIds       字段ID列表
     * @param fieldMetaCache 字段元数据缓存
     * @return 分录 entrykey，无分录字段时返回 null
     */
    private static String getEntryKeyForColumn(List<String> fieldIds,
                                                Map<String, FieldMetaDto> fieldMetaCache) {
        // The first match in list order wins, so when a column's IDs span several entries, the
        // order from headToCombFullIdRel decides the entry. Derived IDs sit after their base ID,
        // so they are reached later.
        for (String fieldId : fieldIds) {
            FieldMetaDto meta = fieldMetaCache.get(fieldId);
            if (meta != null && meta.getEntrykey() != null && !meta.getEntrykey().isEmpty()) {
                return meta.getEntrykey();
            }
        }
        return null;
    }
}
