/* Stand-in for the host platform: the ORM entry for counts and paged data sets over the stand-in's store. */
package kd.bos.orm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.stub.Query;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The number of distinct objects that pass the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.objects(EntityMetadataCache.getDataEntityType(entityName), filters, null, 0, 0).size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return count(algoKey, entityName, "id", filters, WithDistinctable.get());
    }

    /** The number of rows of the select fields, repeated rows counted once when distinct. */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctable) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object[]> rows = Query.query(type, selectFields, filters, null, 0, 0).rows;
        if (distinctable == null || !distinctable.isDistinct()) {
            return rows.size();
        }
        Set<List<Object>> distinct = new HashSet<>();
        for (Object[] row : rows) {
            distinct.add(Arrays.asList(row));
        }
        return distinct.size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int top, Distinctable distinctable) {
        Query.Result result = Query.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, 0, top);
        if (distinctable != null && distinctable.isDistinct()) {
            Set<List<Object>> seen = new HashSet<>();
            result.rows.removeIf(row -> !seen.add(Arrays.asList(row)));
        }
        return result.toDataSet();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, 0);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, 0);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, top);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int start, int limit) {
        return Query.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, start, limit).toDataSet();
    }

    public long[] genLongIds(String entityName, int count) {
        return kd.bos.db.DB.genLongIds(entityName, count);
    }
}
