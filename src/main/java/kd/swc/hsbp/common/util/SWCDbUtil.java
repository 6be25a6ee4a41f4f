/*
 * Plain SQL access for the salary applications.
 */
package kd.swc.hsbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SWCDbUtil {

    private SWCDbUtil() {
    }

    /**
     * Runs a parameterised query on the route and returns its rows as a data set, which the
     * caller closes.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }
}
