/*
 * Supplies the default business end date: the system maximum date.
 */
package kd.swc.hsbp.business.history;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class BaseDataHistoryHelper {

    public static Date getDefBsled() {
        return HRDateTimeUtils.getSysMaxDate();
    }

}
