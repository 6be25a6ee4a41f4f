/*
 * Static queries over calculation item entities through SWCDataServiceHelper, plus metadata
 * lookups for their combo fields. getItemMapList limits any filter to enabled rows with status
 * "C", runs getItemCol and turns each row into a map holding only the selected fields.
 * getComboItemDataByEntityNumber reads an entity's property metadata and also looks one level into
 * its entry properties.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.DynamicTransformUtil;

/**
 * 计算项目辅助类
 */
public class CalItemHelper
{

    /**
     * 获取计算项目数据
     * 
     * @param entityName 薪酬要素实体名
     * @param selectFields 查询字段
     * @param filter 查询条件
     * @param orderBys orderby语句
     * @return 薪酬要素数据集合
     */
    public static List<Map<String, Object>> getItemMapList(String entityName, String selectFields, QFilter filter, String orderBys)
    {
        List<Map<String, Object>> itemMapList = new ArrayList<>(10);
        // The enable and status condition is joined onto the caller's own filter object before the
        // query.
        filter.and(getEnableAuditFilter());
        DynamicObjectCollection itemCol = getItemCol(entityName, selectFields, filter, orderBys);
        // The field list doubles as the key list for the maps; for example, "id,number,name" keeps
        // the keys id, number and name.
        List<String> needKeys = Arrays.asList(selectFields.split(","));
        for (DynamicObject item : itemCol)
        {
            Map<String, Object> itemMap = DynamicTransformUtil.dynamicObjectToMap(item, null, needKeys);
            itemMapList.add(itemMap);
        }
        return itemMapList;
    }

    public static DynamicObjectCollection getItemCol(String entityName, String selectFields, QFilter filter, String orderBys)
    {
        // A helper is built on each call for the given entity; nothing is kept between calls.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBys);
    }

    public static DynamicObject getItemOne(String entityName, String selectFields, QFilter filter)
    {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        return helper.queryOne(selectFields, new QFilter[] {filter});
    }

    public static boolean isExists(String entityName, QFilter filter)
    {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        return helper.isExists(new QFilter[] {filter});
    }

    public static QFilter getEnableAuditFilter()
    {
        // Both conditions must hold: enable equal to "1" and status equal to "C".
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        return filter;
    }

    /**
     * 根据实体获取下拉框类型数据
     *
     * @param entityNumber
     * @return
     */
    public static Map<String, ComboProp> getComboItemDataByEntityNumber(String entityNumber)
    {
        Map<String, ComboProp> comboFieldMap = new HashMap<>(16);
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Only direct properties and the properties of entry row types are examined. Combo fields
        // deeper than one entry level are not collected.
        for (IDataEntityProperty dtProp : properties)
        {
            if (dtProp instanceof ComboProp)
            {
                // Keyed by property name; a later property with the same name replaces the earlier
                // one.
                comboFieldMap.put(dtProp.getName(), (ComboProp)dtProp);
                continue;
            }
            if (dtProp instanceof EntryProp)
            {
                addEntryComboFieldData(dtProp, comboFieldMap);
            }
        }
        return comboFieldMap;
    }

    /**
     * 添加分录的下拉框数据
     *
     * @param dtProp
     * @param comboFieldMap
     */
    private static void addEntryComboFieldData(IDataEntityProperty dtProp, Map<String, ComboProp> comboFieldMap)
    {
        EntryProp entryProp = (EntryProp)dtProp;
        // The entry's row type supplies the properties that are searched for combo fields.
        IDataEntityType entryEntitytype = entryProp.getItemType();
        DataEntityPropertyCollection properties = entryEntitytype.getProperties();
        for (IDataEntityProperty prop : properties)
        {
            if (prop instanceof ComboProp)
            {
                comboFieldMap.put(prop.getName(), (ComboProp)prop);
            }
        }
    }
}
