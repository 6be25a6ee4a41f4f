/*
 * Supports a custom import form whose Excel header columns are mapped to import fields. A mapping
 * control is stored Base64-serialized in the page cache under "headDynMappingControl".
 * setImpFieldRelEnt reads it and rebuilds the impfieldrelent entry, one row per column-to-field
 * pair. The validators read that entry back and group its rows by Excel column. They check the
 * same-group rule and required mappings against an id-keyed field map built by
 * queryCustomDataImportField. Field and base data ids travel as combined ids of the form
 * "fieldId&$&basedataId", or as a bare "fieldId" when no base data is chosen.
 */
package kd.swc.hsbp.business.customimport.headctl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.common.util.QFilterJsonUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description: 表头动态映射辅助类
 */
public class HeadDynMappingHelper {

    private static final Log log = LogFactory.getLog(HeadDynMappingHelper.class);

    /**
     * 校验：表头名称重复
     *
     * @return 错误提示，null表示校验通过
     */
    public static String validateRepeatHead(HeadDynMappingControl control) {
        // A null control counts as passing, so the caller shows no message.
        if (control == null) {
            return null;
        }
        Map<String, String> colKeyToFullNameMap = control.getColFullIndexToFullNameMap();
        if (colKeyToFullNameMap == null || colKeyToFullNameMap.isEmpty()) {
            return null;
        }
        // 表头名称存在重复即返回提示
        Set<String> seen = new HashSet<>();
        // The first name that is already in the set triggers the message. For example, if columns
        // A and C are both "Salary", the check stops at C. Null names are skipped, so several null
        // names never count as duplicates.
        for (String fullName : colKeyToFullNameMap.values()) {
            if (fullName == null) {
                continue;
            }
            if (!seen.add(fullName)) {
                return ResManager.loadKDString("导入文件中表头名称存在重复，请检查。",
                        "HeadDynMappingHelper_3", "swc-hsbp-business");
            }
        }
        return null;
    }

    /**
     * 获取附件url
     */
    public static String getFileUrl(AttachmentPanel attachmentPanel) {
        String url = null;
        // Only the first attachment's "url" entry is read; any further attachments are ignored. A
        // null panel or empty data yields null.
        List<Map<String, Object>> attachmentData = attachmentPanel == null ? null : attachmentPanel.getAttachmentData();
        if (attachmentData != null && !attachmentData.isEmpty()) {
            url = MapUtils.getString(attachmentData.get(0), "url");
        }
        return url;
    }

    /**
     * 获取动态映射器
     *
     * @param view 表单视图
     */
    public static HeadDynMappingControl loadHeadDynMappingControl(IFormView view) {
        // Returns null when nothing has been cached yet. Callers such as setImpFieldRelEnt treat
        // that as having no mappings.
        String base64Str = view.getPageCache().get("headDynMappingControl");
        if (base64Str == null || base64Str.isEmpty()) {
            return null;
        }
        return (HeadDynMappingControl) SerializationUtils.deSerializeFromBase64(base64Str);
    }

    /**
     * 填充导入字段关系实体
     *
     * @param view  表单视图
     * @param model 表单数据模型
     */
    public static void setImpFieldRelEnt(IFormView view, IDataModel model) {
        HeadDynMappingControl control = loadHeadDynMappingControl(view);
        // 先清空
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        // The entry is cleared before anything else, so rebuilding never adds duplicate rows on
        // top of old ones.
        formModel.deleteEntryData("impfieldrelent");
        // 为空，直接结束
        if (control == null) {
            // The cache is updated even on early exit, so the emptied entry is kept.
            formModel.updateCache();
            return;
        }
        Map<String, List<String>> headToCombFullIdRel = control.getHeadToCombFullIdRel();
        if (headToCombFullIdRel == null || headToCombFullIdRel.isEmpty()) {
            formModel.updateCache();
            return;
        }
        // Keys are the same column keys used in headToCombFullIdRel. They are used to find the
        // header text shown in the excelfield column.
        Map<String, String> colToFullNameMap = control.getColFullIndexToFullNameMap();
        // 开始初始化
        formModel.beginInit();
        // 遍历每列的字段映射，一列可能映射多个
        TableValueSetter vs = new TableValueSetter();
        // The field order here sets the order of values in each addRow array below: excelfield,
        // then impfield, then impbasedataid.
        vs.addField("excelfield");
        vs.addField("impfield");
        vs.addField("impbasedataid");
        for (Map.Entry<String, List<String>> entry : headToCombFullIdRel.entrySet()) {
            String colKey = entry.getKey();
            List<String> combFullIds = entry.getValue();
            // 原始的列名称
            String colFullName = colToFullNameMap != null ? colToFullNameMap.get(colKey) : colKey;
            // 遍历映射,combFullId=impField&$&basedataId或combFullId=impField
            if (combFullIds == null) {
                continue;
            }
            for (String combFullId : combFullIds) {
                if (combFullId == null || combFullId.isEmpty()) {
                    continue;
                }
                // 拆分字段id与基础资料id
                int sepIdx = combFullId.indexOf("&$&");
                // Example: for "101&$&2002", sepIdx is 3, so fieldId is "101" and basedataId is
                // the text from index 6, "2002". Without the separator the whole value is the
                // field id and basedataId stays null.
                if (sepIdx >= 0) {
                    String fieldId = combFullId.substring(0, sepIdx);
                    String basedataId = combFullId.substring(sepIdx + "&$&".length());
                    vs.addRow(new Object[]{colFullName, fieldId, basedataId});
                } else {
                    vs.addRow(new Object[]{colFullName, combFullId, null});
                }
            }
        }
        // 批量插入
        formModel.batchCreateNewEntryRow("impfieldrelent", vs);
        // 结束初始化
        formModel.endInit();
        // 保存到缓存中
        formModel.updateCache();
    }

    /**
     * 校验一个excel列所映射的字段列表中，是否满足同组多选规则。
     * 映射多个字段时，所有字段须有分组且属于同一分组，否则判为不满足同组多选规则。
     *
     * @param selectedValues 选中的字段值，每个值的格式为字段id或者字段id&$&基础资料id。
     * @param impFieldMap    导入字段map，key为字段id
     * @return 如果校验不通过，则返回错误提示；否则返回null
     */
    public static String validateGroupSelection(List<String> selectedValues, Map<Long, BizDataImpField> impFieldMap) {
        // Zero or one selected value always passes, because the rule only applies when a column
        // maps several fields.
        if (selectedValues == null || selectedValues.size() <= 1) {
            return null;
        }
        String msg = ResManager.loadKDString("非险种项目、险种属性列不可映射多个。",
                "HeadDynMappingHelper_4", "swc-hsbp-business");
        // 出现的分组集合
        Set<String> groups = Sets.newHashSetWithExpectedSize(16);
        for (String combFullId : selectedValues) {
            // Base data ids after the separator are dropped. Only the field id decides the group,
            // so two base data items of the same field share a group.
            String fieldIdStr = combFullId;
            // 字段id
            int sepIdx = combFullId.indexOf("&$&");
            if (sepIdx >= 0) {
                fieldIdStr = combFullId.substring(0, sepIdx);
            }
            // 分组标识。
            String group = null;
            // The text is converted to Long so it can be looked up in the map. If the field is not
            // in the map, or the map is null, the group is null and the method fails at once.
            Long fieldId = BaseDataConverter.convert(fieldIdStr, Long.class);
            BizDataImpField impField = impFieldMap != null ? impFieldMap.get(fieldId) : null;
            group = impField != null ? impField.getGroup() : null;
            // 分组号为空，则表示不满足同组多选规则
            if (SWCStringUtils.isEmpty(group)) {
                return msg;
            }
            groups.add(group);
        }
        // 映射到多个分组则不满足同组多选规则
        if (groups.size() > 1) {
            return msg;
        }
        return null;
    }

    /**
     * 验证实体中的所有excel列映射的字段列表，是否满足同组多选规则。
     * 返回第一个找到的错误。
     *
     * @param dataEntity  数据实体
     * @param impFieldMap 导入字段map。key为字段id
     * @return 错误提示，null表示校验通过
     */
    public static String validateGroupInEntries(DynamicObject dataEntity, Map<Long, BizDataImpField> impFieldMap) {
        if (dataEntity == null) {
            return null;
        }
        // 映射配置
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("impfieldrelent");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // 按excel列收集的映射
        Map<String, List<String>> groupedByCol = Maps.newHashMapWithExpectedSize(entries.size());
        // 收集每个excel列映射的字段列表
        for (DynamicObject entry : entries) {
            String excelField = entry.getString("excelfield");
            String impFieldId = entry.getString("impfield" + ".id");
            String basedataId = entry.getString("impbasedataid");
            String combFullId;
            // A base data id of "0" is treated like an empty one, so such a row is keyed by the
            // bare field id. This matches the format produced by setImpFieldRelEnt.
            if (basedataId != null && !basedataId.isEmpty()
                    && !"0".equals(basedataId)) {
                // 映射到基础资料，id格式为 字段id&$&基础资料id
                combFullId = impFieldId + "&$&" + basedataId;
            } else {
                // 未映射到基础资料，id格式为 字段id
                combFullId = impFieldId;
            }
            // 将组合id加入到集合中
            groupedByCol.computeIfAbsent(excelField, k -> Lists.newArrayListWithExpectedSize(10))
                    .add(combFullId);
        }
        // 遍历每个列，检查是否满足同组多选规则
        for (List<String> values : groupedByCol.values()) {
            String msg = validateGroupSelection(values, impFieldMap);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }

    /**
     * 查询自定义导入字段
     *
     * @param horizonLongType 横向长表类型
     * @return 字段集合
     */
    public static Map<Long, BizDataImpField> queryCustomDataImportField(String horizonLongType) {
        // 通用字段与指定类型的字段
        List<String> typeValues = Lists.newArrayList("0", horizonLongType);
        // Field definitions with type "0" are always included along with those of the requested
        // type. The result is sorted ascending by "index", and the LinkedHashMap keeps that order.
        QFilter typeFilter = new QFilter("horizonlongtype", "in", typeValues);
        QFilter enableFilter = new QFilter("enable", "=", true);
        // 字段集
        String selectAllFields = "id,number,name,"
                + "fieldtype,isloadbasedataid,"
                + "entityobject.number,entityobject.name,importentity,importfield,importprop,ismust,entrykey,horizonlongtype,"
                + "index,enable,storerule";
        // 查询
        DynamicObject[] fields = BusinessDataServiceHelper.load("hsbs_bizdataimpfield", selectAllFields,
                new QFilter[]{enableFilter, typeFilter}, "index asc");
        // 转换成数据实体
        Map<Long, BizDataImpField> fieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject field : fields) {
            // 数据转换
            BizDataImpField impField = new BizDataImpField();
            impField.setId(field.getLong("id"));
            impField.setNumber(field.getString("number"));
            impField.setName(field.getString("name"));
            impField.setLoadBasedataId(field.getBoolean("isloadbasedataid"));
            // 基础资料数据实体
            impField.setEntityObject(field.getString("entityobject.number"));
            impField.setEntityName(field.getString("entityobject.name"));
            // 导入实体等属性
            impField.setImportEntity(field.getString("importentity"));
            impField.setImportField(field.getString("importfield"));
            impField.setImportProp(field.getString("importprop"));
            impField.setMust(field.getBoolean("ismust"));
            impField.setEntryKey(field.getString("entrykey"));
            impField.setHorizonLongType(field.getString("horizonlongtype"));
            impField.setIndex(field.getInt("index"));
            impField.setEnable(field.getBoolean("enable"));
            // 设置分组
            String importField = impField.getImportField();
            String group;
            // The withholddate and perioddate fields share one group, so they may map to the same
            // column. Every other field is grouped by its base data entity number. Plain fields
            // with no entity get an empty group and so can never be mapped together with another
            // field.
            if ("withholddate".equals(importField) || "perioddate".equals(importField)) {
                group = "withholddate";
            } else {
                group = impField.getEntityObject();
            }
            impField.setGroup(group);
            // 需要加载基础资料
            if (impField.isLoadBasedataId()
                    && SWCStringUtils.isNotEmpty(impField.getEntityObject())) {
                // 基础资料过滤条件
                String storeRule = field.getString("storerule");
                QFilter[] extraFilter = null;
                if (SWCStringUtils.isNotEmpty(storeRule)) {
                    try {
                        // If the storerule JSON fails to parse, the failure is logged and
                        // extraFilter stays null. Base data is then loaded with only the default
                        // status and enable filters.
                        extraFilter = QFilterJsonUtils.fromJsonArray(storeRule);
                    } catch (Exception e) {
                        log.warn("queryCustomDataImportField: storerule parse failed, fieldId={}, storerule={}",
                                impField.getId(), storeRule);
                    }
                }
                DynamicObject[] baseDataItems = loadBaseDataItems(impField.getEntityObject(), extraFilter);
                // A null result means loadBaseDataItems hit an exception. The field is still
                // added, but without a baseDataMap.
                if (baseDataItems != null) {
                    // 基础资料映射Map，key为基础资料id
                    Map<Long, BizDataImpField> baseDataMap = Maps.newLinkedHashMapWithExpectedSize(16);
                    for (DynamicObject baseData : baseDataItems) {
                        // 封装为BizDataImpField
                        BizDataImpField baseField = new BizDataImpField();
                        baseField.setId(baseData.getLong("id"));
                        baseField.setNumber(baseData.getString("number"));
                        baseField.setName(baseData.getString("name"));
                        // Each base data item copies the import target (field, entity, prop, entry
                        // key) from its parent field. The item's own id, number and name are taken
                        // from the base data record.
                        baseField.setImportField(impField.getImportField());
                        baseField.setImportEntity(impField.getImportEntity());
                        baseField.setImportProp(impField.getImportProp());
                        baseField.setEntryKey(impField.getEntryKey());
                        baseDataMap.put(baseField.getId(), baseField);
                    }
                    impField.setBaseDataMap(baseDataMap);
                }
            }
            // 字段加入到Map中
            fieldMap.put(impField.getId(), impField);
        }
        return fieldMap;
    }

    /**
     * 查询基础资料
     *
     * @param entityObject 实体标识
     * @param extraFilters 过滤条件
     * @return 基础资料
     */
    public static DynamicObject[] loadBaseDataItems(String entityObject, QFilter[] extraFilters) {
        try {
            // The status must equal "C" and enable must equal "1". Any extra filters are added on
            // top of these, so they can narrow the result but never widen it.
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            List<QFilter> filters = Lists.newArrayList(statusFilter, enableFilter);
            if (extraFilters != null) {
                Collections.addAll(filters, extraFilters);
            }
            return BusinessDataServiceHelper.load(entityObject, "id,number,name",
                    filters.toArray(new QFilter[0]));
        } catch (Exception e) {
            log.warn("loadBaseDataItems: 查询基础资料异常, entityObject={}", entityObject, e);
            return null;
        }
    }

    /**
     * 保存自定义导入配置时，验证必填字段
     *
     * @param dataEntity  数据实体
     * @param impFieldMap 字段Map
     * @return 错误提示列表，无导入字段时返回null
     */
    public static List<String> validateMust(DynamicObject dataEntity, Map<Long, BizDataImpField> impFieldMap) {
        if (dataEntity == null) {
            return null;
        }
        // When the caller passes no field map, the map is queried here using the entity's
        // matchtype. An empty matchtype defaults to "1".
        if (impFieldMap == null || impFieldMap.isEmpty()) {
            String matchType = dataEntity.getString("matchtype");
            if (SWCStringUtils.isEmpty(matchType)) {
                matchType = "1";
            }
            impFieldMap = HeadDynMappingHelper.queryCustomDataImportField(matchType);
        }
        if (impFieldMap == null || impFieldMap.isEmpty()) {
            // Null here means no import fields are defined at all. An empty list means fields were
            // checked and all requirements are met.
            return null;
        }
        // errorMsg
        List<String> errorMsgs = Lists.newArrayListWithExpectedSize(10);
        // 导入字段关系实体
        DynamicObjectCollection fieldRelEntries = dataEntity.getDynamicObjectCollection("impfieldrelent");
        // 收集已映射的字段 id
        Set<Long> mappedFieldIds = new HashSet<>();
        if (fieldRelEntries != null) {
            for (DynamicObject entry : fieldRelEntries) {
                Long fieldId = entry.getLong("impfield" + ".id");
                // Only positive ids are collected, which skips rows with no field chosen.
                if (fieldId > 0) {
                    mappedFieldIds.add(fieldId);
                }
            }
        }
        // 员工匹配配置中的字段
        Set<Long> empMatchFieldIds = new HashSet<>();
        // Fields used for employee matching must be mapped just like required fields, even when
        // they are not flagged as required.
        DynamicObject empMatchConfig = dataEntity.getDynamicObject("empmatchconfig");
        if (empMatchConfig != null) {
            DynamicObjectCollection matchEntries = empMatchConfig.getDynamicObjectCollection("entryentity");
            if (matchEntries != null) {
                for (DynamicObject entry : matchEntries) {
                    empMatchFieldIds.add(entry.getLong("bizdataimpfield" + ".id"));
                }
            }
        }
        // 是否存在险种项目字段
        boolean hasItemField = false;
        // 险种项目是否设置了映射
        boolean itemHasMapped = false;
        // 是否存在险种属性字段
        boolean hasWelfareType = false;
        // 未设置映射的字段名称
        List<String> unmappedNames = new ArrayList<>();
        // A single pass collects three kinds of facts: which required or matching fields are
        // unmapped, whether any insurance-item field exists and is mapped, and whether any
        // welfare-type field exists.
        for (BizDataImpField impField : impFieldMap.values()) {
            // 险种属性
            if ("sitbs_welfaretype".equals(impField.getEntityObject())) {
                hasWelfareType = true;
            }
            // 险种项目，至少需有一个映射
            if ("sitbs_insuranceitem".equals(impField.getEntityObject())) {
                hasItemField = true;
                if (mappedFieldIds.contains(impField.getId())) {
                    itemHasMapped = true;
                }
            }
            // 员工匹配字段和必填字段，必须有映射
            if ((empMatchFieldIds.contains(impField.getId()) || impField.isMust()) && !mappedFieldIds.contains(impField.getId())) {
                // Insurance-item base data fields are left out of the per-name list. They are
                // covered by the at-least-one rule below, so each one is not reported on its own.
                if (impField.isLoadBasedataId()) {
                    // 基础资料，显示实体名称
                    if (!"sitbs_insuranceitem".equals(impField.getEntityObject())) {
                        unmappedNames.add(impField.getEntityName());
                    }
                } else {
                    // 普通字段，显示字段名称
                    unmappedNames.add(impField.getName());
                }
            }
        }
        // 校验字段映射
        if (!unmappedNames.isEmpty()) {
            // Example: if "Name" and "ID number" are both unmapped, one message is built listing
            // "Name、ID number" instead of two separate messages.
            String joinedNames = StringUtils.join(unmappedNames, "、");
            errorMsgs.add(ResManager.loadKDString("请设置“{0}”与导入表格字段的映射。",
                    "HeadDynMappingHelper_0", "swc-hsbp-business", joinedNames));
        }
        // 存在险种项目字段时，至少一个需设置映射
        if (hasItemField && !itemHasMapped) {
            errorMsgs.add(ResManager.loadKDString("险种项目至少要有一个设置了映射。",
                    "HeadDynMappingHelper_2", "swc-hsbp-business"));
        }
        // 存在险种属性字段时，险种映射至少设置一条
        if (hasWelfareType) {
            // The welfare-type check looks only at whether the impwelfaretypeent entry has rows.
            // It does not depend on the column mappings.
            DynamicObjectCollection welfareEntries = dataEntity.getDynamicObjectCollection("impwelfaretypeent");
            if (welfareEntries == null || welfareEntries.isEmpty()) {
                errorMsgs.add(ResManager.loadKDString("险种映射至少设置一条记录。",
                        "HeadDynMappingHelper_1", "swc-hsbp-business"));
            }
        }
        // Messages are added in a fixed order: unmapped fields first, then insurance items, then
        // welfare types.
        return errorMsgs;
    }
}
