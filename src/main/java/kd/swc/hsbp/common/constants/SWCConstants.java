/*
 * Constants shared by the salary applications.
 */
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public final class SWCConstants {

    /**
     * The database route of the salary tables.
     */
    public static final DBRoute SWC_ROUETE = new DBRoute("swc");

    private SWCConstants() {
    }
}
