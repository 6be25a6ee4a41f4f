/*
 * Finds which protected fields of entity objects differ from their stored copies and turns the
 * differences into error messages. checkFieldNotAllowedModify calls checkNotAllowedModifyField,
 * which loads the stored rows for all given ids in one query through getModifyNotAllowedData. It
 * compares each listed field according to its property kind and records the field name and stored
 * value of each difference. The outer method then maps each object with differences to one message
 * naming the changed fields by their localized display names. Objects with no stored row, such as
 * ones not yet saved, never produce an error.
 */
package kd.swc.hsbp.business.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCErrorInfoEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *  某些场景下，需要判断某些字段信息在保存时是否发生了变化，如果变化了，则处理不允许保存逻辑
 */
public class ModifyNotAllowedHelper {


    private ModifyNotAllowedHelper() {
    }


    /**
     * 调用此入口，提前判断数据是否发生变化，如果变化，返回not allowed modified field cause errMsg
     * @param entityDys 当前的数据对象集合
     * @param unModifiedFields 不允许修改的字段集合
     * @return 错误结果
     */
    public static Map<DynamicObject, String> checkFieldNotAllowedModify(Collection<DynamicObject> entityDys, List<String> unModifiedFields) {

        // 具体实现数据变更没有修改的字段
        Map<Long, List<Map<String, Object>>> errEntityFields = checkNotAllowedModifyField(entityDys, unModifiedFields);

        // 组装处理不允许修改的字段信息
        Map<DynamicObject, String> errEntityMap = new HashMap<>(entityDys.size());
        for (DynamicObject entityDy : entityDys) {
            long entityId = entityDy.getLong("id");
            // The lookup is by id, so two objects sharing an id receive the same list of changed
            // fields.
            List<Map<String, Object>> notAllowedModifyFields = errEntityFields.get(entityId);
            if (notAllowedModifyFields == null) {
                continue;
            }
            // Changed fields are joined with the locale's comma delimiter, and each display name
            // is wrapped in the COMMON_QUOTES format.
            StringJoiner unModifiedFieldSj = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());

            // 处理普通字段、基础资料字段的错误提示结果
            DataEntityPropertyCollection properties = entityDy.getDataEntityType().getProperties();
            for (Map<String, Object> notAllowedModifyField : notAllowedModifyFields) {
                // The property is looked up on the current object's type by the field name
                // recorded in the difference map, and its localized display name is used in the
                // message.
                IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get((String) notAllowedModifyField.get("unModifiedField"));

                LocaleString displayName = iDataEntityProperty.getDisplayName();
                unModifiedFieldSj.add(SWCErrorInfoEnum.COMMON_QUOTES.getErrInfo(displayName.getLocaleValue()));
            }

            if (unModifiedFieldSj.length() > 0) {
                errEntityMap.put(entityDy, SWCErrorInfoEnum.COMMON_DATA_MODIFY_NOT_ALLOWED.getErrInfo(unModifiedFieldSj.toString()));
            }

        }
        return errEntityMap;

    }

    /**
     * 判断当前的数据对象相比于数据库中的是否发生了变化
     * @param entityDys 当前的数据对象集合
     * @param unModifiedFields 不允许修改的字段集合
     * @return 判断结果
     */
    public static Map<Long, List<Map<String, Object>>> checkNotAllowedModifyField(Collection<DynamicObject> entityDys, List<String> unModifiedFields) {

        // Null or empty input returns an empty map without querying the database.
        if (entityDys == null || entityDys.size() == 0) {
            return new HashMap<>(0);
        }
        List<Long> entityIds = entityDys.stream().map(entityDy -> entityDy.getLong("id")).collect(Collectors.toList());

        // The entity type is taken from the first object and used for every id, so all objects are
        // expected to share one entity type.
        String entityNumber = entityDys.iterator().next().getDataEntityType().getName();
        // 当前数据在数据库中的信息
        Map<Long, DynamicObject> modifyNotAllowedData = getModifyNotAllowedData(entityNumber, entityIds);

        Map<Long, List<Map<String, Object>>> errEntityMap = new HashMap<>(entityDys.size());
        // 判断哪些不允许修改的字段发生了变化
        Map<String, Object> notEqualsField;
        List<Map<String, Object>> notEqualsFields;
        boolean isInvalid;
        for (DynamicObject entityDy : entityDys) {
            long entityId = entityDy.getLong("id");
            DynamicObject entityDyInDb = modifyNotAllowedData.get(entityId);
            // An object with no stored row has nothing to compare against and is skipped.
            if (entityDyInDb == null) {
                continue;
            }
            DataEntityPropertyCollection properties = entityDyInDb.getDataEntityType().getProperties();
            notEqualsFields = new ArrayList<>(unModifiedFields.size());
            for (String unModifiedField : unModifiedFields) {
                isInvalid = false;
                notEqualsField = new HashMap<>();
                IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(unModifiedField);
                // The comparison depends on the stored property's type. Basedata fields compare
                // referenced ids, so stored id 100 against new id 200 flags the field even when
                // the displayed names match. Property types not handled below, such as dates or
                // booleans, are never flagged.
                if (iDataEntityProperty instanceof BasedataProp) {
                    isInvalid = entityDyInDb.getLong(unModifiedField + ".id") != entityDy.getLong(unModifiedField + ".id");
                } else if (iDataEntityProperty instanceof BigIntProp) {
                    isInvalid = entityDy.getLong(unModifiedField) != entityDyInDb.getLong(unModifiedField);
                } else if (iDataEntityProperty instanceof IntegerProp) {
                    // Integer fields are read as long on both sides, so they are compared the same
                    // way as big-integer fields.
                    isInvalid = entityDy.getLong(unModifiedField) != entityDyInDb.getLong(unModifiedField);
                } else if (iDataEntityProperty instanceof DecimalProp) {
                    BigDecimal newVal = entityDy.getBigDecimal(unModifiedField);
                    BigDecimal oldVal = entityDyInDb.getBigDecimal(unModifiedField);
                    // A null on only one side counts as a change and two nulls do not; compareTo
                    // ignores scale, so 1.0 and 1.00 count as equal.
                    isInvalid = (newVal == null && oldVal != null) || (newVal != null && oldVal == null) || (newVal != null && newVal.compareTo(oldVal) != 0);
                } else if (iDataEntityProperty instanceof TextProp
                        || iDataEntityProperty instanceof ComboProp) {
                    // Text and combo values are compared as strings through SWCStringUtils.equals.
                    isInvalid = !SWCStringUtils.equals(
                            entityDy.getString(unModifiedField),
                            entityDyInDb.getString(unModifiedField)
                    );
                }
                if (isInvalid) {

                    notEqualsField.put("unModifiedField", unModifiedField);
                    // The stored value is recorded alongside the field name;
                    // checkFieldNotAllowedModify reads only the name.
                    notEqualsField.put("oldValue", entityDyInDb.get(unModifiedField));
                    notEqualsFields.add(notEqualsField);
                }
            }
            // Only objects with at least one changed field get an entry, so a present list is
            // never empty.
            if (notEqualsFields.size() > 0) {
                errEntityMap.put(entityId, notEqualsFields);
            }
        }
        return errEntityMap;
    }

    /**
     * 在数据库中捞取数据信息
     * @param entityNumber 实体标识
     * @param entityIds 当前的id 集合
     * @return 数据集
     */
    private static Map<Long, DynamicObject> getModifyNotAllowedData(String entityNumber, List<Long> entityIds) {

        // 查询当前不允许保存的信息，来自数据库
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // All ids are fetched in a single in query rather than one load per object.
        QFilter filter = new QFilter("id", "in", entityIds);
        DynamicObject[] cfgData = helper.loadDynamicObjectArray(filter.toArray());
        if (cfgData == null) {
            return new HashMap<>(0);
        }
        // If an id appears more than once, the merge function keeps the first loaded object.
        return Arrays.stream(cfgData).collect(Collectors.toMap((cfgDy) -> cfgDy.getLong("id"), (cfgDy) -> cfgDy, (oldVal, newVal) -> oldVal));

    }

}
