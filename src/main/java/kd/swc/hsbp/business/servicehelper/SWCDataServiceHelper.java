/*
 * Wraps the platform's data services around one entity name held by each instance, so callers can
 * create empty objects and entry rows, load, query, count, save and delete bills without repeating
 * the entity key. Most instance methods read the name through getEntityName and forward to an
 * overload that takes the name explicitly. That overload then calls BusinessDataServiceHelper,
 * QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper or ORM directly. The load family
 * returns entity objects built from metadata, while the queryOriginal and queryColl family returns
 * plain query rows, and queryDataSet hands back a DataSet the caller must close. The only mutable
 * state is the entity name, so a call to setEntityName redirects every later call on the same
 * instance.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 获取单据元数据／保存提交单据／查询单据等
 */
public class SWCDataServiceHelper {

    /**
     * Shared logger, used only by the pk-based queryOne overloads to record a failed load before
     * they return null.
     */
    private static final Log log = LogFactory.getLog(SWCDataServiceHelper.class);
    /**
     * Entity key used by every method without an explicit entityName parameter; nothing here
     * checks it for null, so a bad name only surfaces when a platform call uses it.
     */
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Replaces the key for all later calls on this instance; nothing is synchronized, so callers
     * sharing an instance see each other's change.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /*
     * 生成一个空分录，注意没有创建分录集合
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        // Resolves the instance's entity name and delegates; the returned row is detached and not
        // added to any entry collection.
        return generateEmptyEntryDynamicObject(getEntityName(), entryEntity);
    }

    /*
     *  返回一个空的分录实体
     *  @param entityName 实体名称
     *  @param entryEntity 分录标识
     */
    public DynamicObject generateEmptyEntryDynamicObject(final String entityName, final String entryEntity) {
        // Looks up the main entity's metadata by key, then picks the entry's type out of
        // getAllEntities by the entry key, so entryEntity must name an entity declared on that
        // bill; createInstance yields a fresh row typed for that entry.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        @SuppressWarnings("unchecked")
        EntityType type = (EntityType) mainType.getAllEntities().get(entryEntity);
        return (DynamicObject) type.createInstance();
    }

    /*
     * 返回一个空的分录实体
     *  @param entryEntity 分录标识
     */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject dy, final String entryEntity) {
        // Same lookup as the name-based overload, but the metadata comes from an existing object,
        // so the cast to MainEntityType needs dy to be a top-level bill object rather than an
        // entry row.
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        @SuppressWarnings("unchecked")
        EntityType type = (EntityType) mainType.getAllEntities().get(entryEntity);
        return (DynamicObject) type.createInstance();
    }

    /*
     * 生成空的分录集合
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        @SuppressWarnings("unchecked")
        EntityType type = (EntityType) mainType.getAllEntities().get(entryEntity);

        // The collection is created with dy as its parent and then stored under the entry key,
        // replacing whatever collection dy held there; callers add rows to the returned
        // collection.
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
        dy.set(entryEntity, dyColl);
        return dyColl;
    }

    /*
     * 生成空的分录集合,但是不赋值给对象
     */
    public DynamicObjectCollection genEmptyEntryCollection(DynamicObject dy, String entryEntity) {
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        @SuppressWarnings("unchecked")
        EntityType type = (EntityType) mainType.getAllEntities().get(entryEntity);

        // Differs from generateEmptyEntryCollection only in skipping dy.set, so dy's existing
        // entries stay untouched until the caller assigns this collection.
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
        return dyColl;
    }

    /*
     * 生成空的子分录集合，并赋值给分录
     */
    public DynamicObjectCollection generateEmptySubEntryCollection(DynamicObject dy, DynamicObject entryentity, String subEntryEntity) {
        // The sub-entry type is resolved from the top-level object's metadata, so subEntryEntity
        // is looked up among all entities of dy, not of the entry row.
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();
        @SuppressWarnings("unchecked")
        EntityType type = (EntityType) mainType.getAllEntities().get(subEntryEntity);

        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, entryentity);
        // The new collection is attached to the entry row passed in, replacing that row's previous
        // collection under the same key.
        entryentity.set(subEntryEntity, dyColl);
        return dyColl;
    }

    /**
     * 构建空的实体对象（带初始化数据包）
     *
     * @return 空的实体对象
     */
    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(getEntityName());
    }

    /**
     * 构建空的实体对象（带初始化数据包）
     *
     * @param entityName 实体名称
     * @return 空的实体对象
     */
    public DynamicObject generateEmptyDynamicObject(final String entityName) {
        // Unlike the entry helpers, which call createInstance on the entry type, this goes through
        // BusinessDataServiceHelper.newDynamicObject.
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 根据id加载单据
     *
     * @param pk               主键ID
     * @param selectProperties 需要返回的字段，根据平台规则应该有“id”字段
     * @return 单据
     */
    public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        return generateDynamicObject(getEntityName(), pk, selectProperties);
    }

    /**
     * 根据id加载单据
     *
     * @param dobj             单据对象
     * @param selectProperties 需要返回的字段，根据平台规则应该有“id”字段
     * @return 单据
     */
    public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {
        return generateDynamicObject(getEntityName(), dobj, selectProperties);
    }

    /**
     * 根据id加载单据
     *
     * @param entityName       实体名称
     * @param dobj             单据对象
     * @param selectProperties 字段名
     * @return 单据
     */
    public DynamicObject generateDynamicObject(final String entityName, DynamicObject dobj, String selectProperties) {
        // Only the primary key of dobj is used; its current field values play no part, and the
        // result comes from a new load limited to the selected properties.
        return generateDynamicObject(entityName, dobj.getPkValue(), selectProperties);
    }

    /**
     * 根据id加载单据
     *
     * @param entityName       实体名称
     * @param pk               主键ID
     * @param selectProperties 需要返回的字段，根据平台规则应该有“id”字段
     * @return 单据
     */
    public DynamicObject generateDynamicObject(final String entityName, Object pk, String selectProperties) {
        // Every generateDynamicObject overload ends here, passing selectProperties unchanged to
        // loadSingle.
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    /*
     *  更新一条数据
     */
    public Object updateOne(DynamicObject dobj) {
        // The object is wrapped in a one-element array because SaveServiceHelper.save works on
        // arrays, so the first returned key belongs to it; the body matches saveOne.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[] { dobj });
        return pks[0];
    }

    /*
     *  更新多条数据
     */
    public Object[] update(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /*
     * 获取一条数据
     */
    public DynamicObject queryOne(Object pk) {
        // Any RuntimeException from the load is caught, logged with entity and key, and turned
        // into null, so callers cannot tell a missing record from a failed load and must
        // null-check.
        try {
            return BusinessDataServiceHelper.loadSingle(pk, getEntityName());
        } catch (RuntimeException runtimeException) {
            log.error("Error occurs when query {}[{}]", getEntityName(), pk);
            return null;
        }
    }

    /**
     * 获取一条数据
     *
     * @param selectProperties 需要加载的字段
     * @param pk               单据主键
     * @return 实体对象
     */
    @Deprecated
    public DynamicObject queryOne(String selectProperties, Object pk) {
        try {
            // Same catch-and-return-null handling as queryOne(Object), but only selectProperties
            // are loaded.
            return BusinessDataServiceHelper.loadSingle(pk, getEntityName(), selectProperties);
        } catch (RuntimeException runtimeException) {
            log.error("Error occurs when query {}[{}]", getEntityName(), pk);
            return null;
        }
    }

    /**
     * 获取一条数据.如果不存在，返回null
     *
     * @param filters 过滤条件
     * @return 单据体
     */
    public DynamicObject queryOne(QFilter[] filters) {
        // Loads only the id field with no ordering through the three-argument queryOne, so the
        // result serves for key lookup, not for reading other fields.
        return queryOne("id", filters, null);
    }

    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        return loadOne(selectProperties, filters, null);
    }

    /**
     * 获取一条数据.如果不存在返回null
     *
     * @param selectProperties 需要加载的字段
     * @param filters          过滤条件
     * @param order            排序字段
     * @return 单据体
     */
    public DynamicObject loadOne(String selectProperties, QFilter[] filters, String order) {
        // Passing 1 as the top count limits the load to a single record; with an order string the
        // first record of that sort comes back, and with null no sort is requested.
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, order, 1);
        // An empty result array maps to null instead of an exception.
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

    /*
     * 获取一条数据
     */
    @Deprecated
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    /**
     * 获取一条数据.如果不存在返回null
     *
     * @param selectProperties 需要加载的字段
     * @param filters          过滤条件
     * @param order            排序字段
     * @return 单据体
     */
    @Deprecated
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        // Body is identical to loadOne with an order, top count of 1 included.
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, order, 1);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

    /**
     * 获取一条数据(原数据库查询，不区分原单据类型还是子类型)
     *
     * @param selectFields 需要加载的字段
     * @param pk           单据主键
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        // Builds a single equality filter on "id", so pk must match the type of the primary key.
        QFilter filter = new QFilter("id", "=", pk);
        return queryOriginalOne(selectFields, new QFilter[] { filter });
    }

    /**
     * 获取一条数据
     *
     * @param selectFields 需要加载的字段
     * @param filters      过滤条件
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        // QueryServiceHelper.queryOne yields a plain row holding the selected fields rather than
        // an object loaded from entity metadata.
        return QueryServiceHelper.queryOne(getEntityName(), selectFields, filters);
    }

    /**
     * 查询数据(原数据库查询)，返回第一条，不存在返回null
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @param orderBys     排序
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
        // No top count is passed here, so every matching row is fetched and all but the first are
        // dropped; filters that match many rows cost a full read.
        DynamicObjectCollection collection = QueryServiceHelper.query(getEntityName(), selectFields, filters, orderBys);
        if (collection.size() > 0) {
            return collection.get(0);
        }
        return null;
    }

    /**
     * 查询数据(原数据库查询)
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @return 数据集合
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(getEntityName(), selectFields, filters);
    }

    /**
     * 查询数据(原数据库查询)
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @return 数据数组
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        DynamicObjectCollection dyColl = queryOriginalCollection(selectFields, filters);
        // Copies the collection into an array of equal size element by element; an empty
        // collection gives a zero-length array.
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        for (int i = 0, size = dyColl.size(); i < size; i++) {
            dys[i] = dyColl.get(i);
        }
        return dys;
    }

    /**
     * 查询数据
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @param orderBys     排序
     * @return 数据集合
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(getEntityName(), selectFields, filters, orderBys);
    }

    /**
     * 根据id加载单据（加载所有字段）
     *
     * @param pkArray 主键ID
     * @return 单据
     */
    @Deprecated
    public DynamicObject[] query(Object[] pkArray) {
        // Resolving the full metadata makes the load include every field for each key in pkArray.
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityName());
        return BusinessDataServiceHelper.load(pkArray, type);
    }

    /**
     * 获取一条或多条数据（仅加载id字段）
     *
     * @param filters 过滤条件
     * @return 单据
     */
    @Deprecated
    public DynamicObject[] query(QFilter[] filters) {
        // Goes through the private loadData overload that fixes the select list to "id".
        return loadData(getEntityName(), filters);
    }

    /**
     * 获取一条或多条数据
     *
     * @param selectProperties 需要加载的字段
     * @param filters          过滤条件
     * @return 单据
     */
    @Deprecated
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // Same call as load(String, QFilter[]), without ordering or a top count.
        return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
    }

    /**
     * 获取一条或多条数据
     *
     * @param selectProperties 需要加载的字段
     * @param filters          过滤条件
     * @return 单据
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
    }

    /**
     * 根据条件加载单据（仅加载id字段）
     *
     * @param filters  过滤条件
     * @param orderBys 排序字段
     * @return 单据
     */
    @Deprecated
    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        // Only ids are loaded, sorted by orderBys.
        return loadData(getEntityName(), filters, orderBys);
    }

    /**
     * 根据条件加载单据（仅加载id字段）
     *
     * @param filters  过滤条件
     * @param orderBys 排序字段
     * @return 单据
     */
    public DynamicObject[] load(QFilter[] filters, String orderBys) {
        // Same body as query(QFilter[], String): only ids, sorted by orderBys.
        return loadData(getEntityName(), filters, orderBys);
    }

    /*
     * 获取一条或多条数据
     */
    @Deprecated
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        // Same body as load(String, QFilter[], String).
        return loadData(getEntityName(), selectProperties, filters, orderBys);
    }

    /**
     * 加载单据
     *
     * @param selectProperties 字段
     * @param filters          过滤条件
     * @param orderBys         排序字段
     * @return 单据
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderBys) {
        return loadData(getEntityName(), selectProperties, filters, orderBys);
    }

    /**
     * 获取数据
     *
     * @param selectProperties 需要加载的字段
     * @param filters          过滤条件
     * @param orderby          排序字段
     * @param top              加载条数
     * @return 单据对象数组
     */
    @Deprecated
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        // Same body as load with a top count.
        return loadData(getEntityName(), selectProperties, filters, orderby, top);
    }

    /**
     * 获取数据
     *
     * @param selectProperties 需要加载的字段
     * @param filters          过滤条件
     * @param orderby          排序字段
     * @param top              加载条数
     * @return 单据对象数组
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderby, int top) {
        return loadData(getEntityName(), selectProperties, filters, orderby, top);
    }

    /**
     * 查询数据(集合形式)
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @param orderBys     排序
     */
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBys) {
        // Same call as queryOriginalCollection with orderBys, returning plain rows.
        return QueryServiceHelper.query(getEntityName(), selectFields, filters, orderBys);
    }

    /**
     * 查询数据集合
     *
     * @param algoKey 分析标识
     * @param selectFields 查询字段集合
     * @return DataSet 数据集
     */
    public DataSet queryDataSet(String algoKey, String selectFields) {
        // Null filters and null order are passed, so the DataSet covers every row of the entity;
        // algoKey labels the query, and the caller must close the result.
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, null, null);
    }

    /**
     * 查询数据集合
     *
     * @param algoKey      分析标识
     * @param selectFields 查询字段集合
     * @param orderBys     排序
     * @return DataSet 数据集
     */
    public DataSet queryDataSet(String algoKey, String selectFields, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, null, orderBys);
    }

    /**
     * 查询数据集合
     *
     * @param algoKey      分析标识
     * @param selectFields 查询字段集合
     * @param filters      查询条件
     * @return DataSet 数据集
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        // Filters apply, but no order is requested.
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, null);
    }

    /**
     * 查询数据集合
     *
     * @param algoKey      分析标识
     * @param selectFields 查询字段集合
     * @param filters      查询条件
     * @param orderBys     排序
     * @return DataSet 数据集
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, orderBys);
    }

    /**
     * 查询数据集合
     *
     * @param selectFields 查询字段集合
     * @param filters      查询条件
     * @param orderBys     排序
     * @param distinctable 去重规则
     * @return DataSet 数据集
     */
    public DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, Distinctable distinctable) {
        // A fresh ORM instance runs the query, with the algo key built from the entity name, e.g.
        // entity "demo_bill" gives "QueryServiceHelper.demo_bill", and -1 passed as the top
        // argument alongside the distinct rule.
        ORM orm = ORM.create();
        return orm.queryDataSet("QueryServiceHelper." + getEntityName(), getEntityName(), selectFields, filters, orderBys, -1, distinctable);
    }

    /**
     * 判断是否存在
     *
     * @param pk 主键
     * @return 是否存在
     */
    public boolean isExists(Object pk) {
        // Existence is checked by key through QueryServiceHelper.exists without loading the
        // record.
        return QueryServiceHelper.exists(getEntityName(), pk);
    }

    /**
     * 判断是否存在
     *
     * @param filters 条件
     * @return 是否存在
     */
    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(getEntityName(), filters);
    }

    /*
     * 删除一条数据
     */
    public void deleteOne(Object pk) {
        // The private delete wraps the key in a one-element array and passes the entity's metadata
        // to DeleteServiceHelper.
        delete(getEntityName(), pk);
    }

    /**
     * 删除单据
     *
     * @param pks 主键id数组
     */
    public void delete(Object[] pks) {
        delete(getEntityName(), pks);
    }

    /**
     * 根据过滤条件删除单据
     *
     * @param filters 过滤条件
     * @return 删除的数据条数
     */
    public int deleteByFilter(QFilter[] filters) {
        // Unlike the key-based deletes, this passes the entity name string rather than metadata
        // and returns the count reported by DeleteServiceHelper.
        return delete(getEntityName(), filters);
    }

    /**
     * 保存单据
     *
     * @param dobj 单据对象
     * @return 保存结果
     */
    public Object saveOne(DynamicObject dobj) {
        // Takes the first key from the save result, as updateOne does.
        return SaveServiceHelper.save(new DynamicObject[] { dobj })[0];
    }

    /**
     * 保存单据
     *
     * @param dobjs 单据对象
     * @return 保存结果
     */
    public Object[] save(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 保存单据
     *
     * @param dobjs  单据对象
     * @param option 操作选项
     * @return 保存结果
     */
    public Object[] save(DynamicObject[] dobjs, OperateOption option) {
        // A null option is replaced with OperateOption.create(), so SaveServiceHelper always
        // receives a non-null option.
        if (option == null) {
            option = OperateOption.create();
        }
        return SaveServiceHelper.save(dobjs, option);
    }

    /**
     * 保存单据
     *
     * @param dobjColl 单据对象集合
     * @return 保存结果
     */
    public Object[] save(final DynamicObjectCollection dobjColl) {
        // result stays null when dobjColl is null or empty, so callers must null-check; an empty
        // collection returns null, while an empty array given to save(DynamicObject[]) still
        // reaches SaveServiceHelper.
        Object[] result = null;
        if (dobjColl != null) {
            int size = dobjColl.size();
            if (size > 0) {
                // Copies the rows into an array because SaveServiceHelper.save takes
                // DynamicObject[].
                DynamicObject[] dobjs = new DynamicObject[size];
                for (int i = 0; i < size; i++) {
                    dobjs[i] = dobjColl.get(i);
                }
                result = SaveServiceHelper.save(dobjs);
            }
        }
        return result;
    }

    /**
     * 查询数据量
     * 
     * @param filters 查询条件
     * @return 数据量
     */
    public int count(QFilter[] filters) {
        // Reads the field directly, which gives the same value as getEntityName.
        return count(entityName, filters);
    }

    /**
     * 查询数据量
     *
     * @param entityName 实体名称
     * @param filters    查询条件
     * @return 数据量
     */
    public int count(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        // The count runs on a new ORM instance with the algo key "QueryServiceHelper." plus the
        // passed name, so the argument, not the instance field, decides which entity is counted.
        return orm.count("QueryServiceHelper." + entityName, entityName, filters);
    }

    /**
     * 查询数据量（按字段去重）
     *
     * @param entityName   实体名称
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @param distinctable 去重规则
     * @return 数据量
     */
    public int count(String entityName, String selectFields, QFilter[] filters, Distinctable distinctable) {
        ORM orm = ORM.create();
        // Passes selectFields and the distinct rule on to ORM.count, so the count follows those
        // fields rather than whole rows.
        return orm.count("QueryServiceHelper." + entityName, entityName, selectFields, filters, distinctable);
    }

    /*
     * 获取实体数据
     */
    private DynamicObject[] loadData(final String entityName, QFilter[] filters) {
        // The select list is fixed to "id", so objects from query(QFilter[]) carry only primary
        // keys.
        return BusinessDataServiceHelper.load(entityName, "id", filters);
    }

    /*
     * 获取实体数据
     */
    private DynamicObject[] loadData(final String entityName, QFilter[] filters, String orderBys) {
        // Fixed "id" select list as above, with orderBys passed through for sorting.
        return BusinessDataServiceHelper.load(entityName, "id", filters, orderBys);
    }

    /*
     * 获取实体数据
     */
    private DynamicObject[] loadData(final String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys);
    }

    /*
     * 获取实体数据
     */
    private DynamicObject[] loadData(final String entityName, String selectProperties, QFilter[] filters, String orderby, int top) {
        // The top count goes straight to BusinessDataServiceHelper.load, capping how many objects
        // come back.
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderby, top);
    }

    /**
     * 删除单独数据
     *
     * @param entityName 实体名称
     * @param pk         ID
     */
    private void delete(final String entityName, Object pk) {
        Object[] pks = { pk };
        // Deletion by key needs the entity's metadata, resolved from the name each call.
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);// 获取实体
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 删除数据
     *
     * @param entityName 实体名称
     * @param pks        id数组
     */
    private void delete(final String entityName, Object[] pks) {
        // Same metadata lookup as the single-key delete, but the caller's key array is passed as
        // given.
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据条件删除删除数据
     *
     * @param entityName 实体名称
     * @param filters    条件
     * @return 删除的数据条数
     */
    private int delete(final String entityName, QFilter[] filters) {
        // Returns the number of deleted rows as reported by DeleteServiceHelper.
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /**
     * 将过滤条件作用到实体上，并返回DynamicObject数组形式。（过滤条件中尽量加上id条件，此过程会读取整个数据列表）
     *
     * @param filters 过滤条件
     * @return DynamicObject数组
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(getEntityName(), filters);
    }

    /**
     * 将过滤条件作用到实体上，并返回DynamicObject数组形式。（过滤条件中尽量加上id条件，此过程会读取整个数据列表）
     *
     * @param entityName 实体名称
     * @param filters    过滤条件
     * @return DynamicObject数组
     */
    public DynamicObject[] loadDynamicObjectArray(final String entityName, QFilter[] filters) {
        DataSet ds = null;
        // Collects the ids from the first pass in the order the DataSet yields them.
        List<Object> listIds = new ArrayList();
        try {
            // 构建查询ID的数据集
            ds = QueryServiceHelper.queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters, null);
            // row.get(0) is the id because "id" is the only selected field.
            ds.forEach(row -> listIds.add(row.get(0)));
        } finally {
            if (ds != null) {
                // 关闭数据集
                ds.close();
            }
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // 带上查询到的 ID 重新到数据库中加载源对象
        return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
    }

    /**
     * 根据主键加载单据
     *
     * @param pk 单据主键ID
     * @return 单据
     */
    public DynamicObject loadSingle(Object pk) {
        return loadSingle(getEntityName(), pk);
    }

    /**
     * 根据主键加载单据
     *
     * @param entityName 实体名称
     * @param pk         单据主键ID
     * @return 单据
     */
    public DynamicObject loadSingle(final String entityName, Object pk) {
        // Loads the object with all fields by resolving the entity's full metadata first.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /**
     * 根据id数组加载bos单据（加载所有字段）
     *
     * @param pkArray 主键ID数组
     * @return DynamicObject对象数组
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        // Same as query(Object[]): every field of each object is loaded through the full metadata.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityName());
        return BusinessDataServiceHelper.load(pkArray, type);
    }

    /**
     * 根据id数组加载bos单据（加载所有字段）
     *
     * @param entityName 实体名称
     * @param pkArray    主键ID数组
     * @return DynamicObject对象数组
     */
    public DynamicObject[] loadDynamicObjectArray(final String entityName, Object[] pkArray) {
        // Name-based form of the array load; pkArray is passed to BusinessDataServiceHelper.load
        // as given.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.load(pkArray, type);
    }
}
