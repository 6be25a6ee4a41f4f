/*
 * Writes one value into a DynamicObject property, choosing how to write it from the property type.
 * A multi-select basedata property is rebuilt as collection rows, a single basedata property gets
 * its ID through the key with "_id" appended, and anything else gets a plain set. The key-only
 * overload looks the property up on the object's own type and delegates to the typed overload.
 */
package kd.swc.hsbp.business.customimport;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * DynamicObject 值设置工具类。
 * <p>
 * 提供统一的 DynamicObject 属性值设置方法，按属性类型区分赋值方式：
 * </p>
 * <ul>
 *   <li>多选基础资料（{@link MulBasedataProp}）：值为 {@link Collection}&lt;{@code Object}&gt;，需要通过 {@link DynamicObjectCollection} 逐个添加</li>
 *   <li>单选基础资料（{@link BasedataProp}）：值为 {@link Long} 类型的 ID，使用 {@code set(fieldKey + "_id", id)} 赋值</li>
 *   <li>普通属性（字符串、日期等）：直接使用 {@code set(fieldKey, value)} 赋值</li>
 * </ul>
 */
public class DynamicObjectValueHelper {

    private DynamicObjectValueHelper() {
        // 工具类，防止实例化
    }

    /**
     * 根据字段key自动从 DynamicObject 的动态属性集合中获取对应的属性，并设置字段值。
     * <p>
     * 按属性类型（多选基础资料、单选基础资料、普通字段）使用不同的赋值方式。
     * </p>
     *
     * @param dy       目标 DynamicObject
     * @param fieldKey 字段标识
     * @param value    字段值（多选基础资料为 {@link Collection}&lt;{@code Object}&gt;，单选基础资料为 {@link Long} ID，普通字段为对应类型）
     */
    public static void setPropertyValue(DynamicObject dy, String fieldKey, Object value) {
        // A null value is never written, so the current value stays. Null cannot be used to clear
        // a field.
        if (value == null) {
            return;
        }
        IDataEntityProperty property = dy.getDynamicObjectType()
                .getProperties()
                .get(fieldKey);
        setPropertyValue(dy, property, fieldKey, value);
    }

    /**
     * 根据字段属性类型和 fieldKey，正确设置字段值。
     * <p>
     * 处理逻辑：
     * <ul>
     * <li>多选基础资料（{@link MulBasedataProp}）：值为 {@link Collection}&lt;{@code Object}&gt;，
     * 需要通过 {@link DynamicObjectCollection} 逐个添加大于 0 的 {@code Long} ID</li>
     * <li>单选基础资料（{@link BasedataProp}）：值为大于 0 的 {@link Long} ID，
     * 使用 {@code set(fieldKey + "_id", id)} 赋值</li>
     * <li>普通属性（字符串、日期等）：值直接使用 {@code set(fieldKey, value)} 赋值</li>
     * </ul>
     * </p>
     *
     * @param dy       目标 DynamicObject
     * @param property 字段属性对象（为 null 时不赋值）
     * @param fieldKey 字段标识
     * @param value    字段值
     */
    public static void setPropertyValue(DynamicObject dy, IDataEntityProperty property, String fieldKey, Object value) {
        if (property == null || value == null) {
            return;
        }
        if (property instanceof MulBasedataProp) {
            // 多选基础资料：逐个添加到 DynamicObjectCollection
            if (value instanceof Collection) {
                DynamicObjectCollection collection = dy.getDynamicObjectCollection(fieldKey);
                // Existing rows are cleared first, so the given collection replaces the old
                // selection, and an empty collection leaves no rows. A value that is not a
                // Collection leaves the rows untouched.
                collection.clear();
                for (Object item : (Collection<?>) value) {
                    // 使用 ObjectConverter 统一处理各种类型到 Long 的转换
                    Long id = (Long) ObjectConverter.convert(item, Long.class, false);
                    if (id != null && id > 0) {
                        DynamicObject row = collection.addNew();
                        // Each new row holds the selected ID under fbasedataid_id.
                        row.set("fbasedataid_id", id);
                    }
                }
            }
        } else if (property instanceof BasedataProp) {
            // 单选基础资料：使用 fieldKey_id 赋值
            if (value instanceof Long) {
                // Only a Long value is accepted here. Other types are ignored, and an ID of 0 or
                // below also leaves the field unchanged.
                Long id = (Long) value;
                if (id > 0) {
                    dy.set(fieldKey + "_id", id);
                }
            }
        } else {
            // 普通属性：直接赋值
            dy.set(fieldKey, value);
        }
    }
}
