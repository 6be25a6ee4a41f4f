/* Stand-in for the host platform: base data services; exchange rates come from the stored bd_exrate rows. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The rate from one currency to another in a rate table that is in effect at the date (the
     * latest effective date not after it): "exchangeRate" and "quoteType" (true for an indirect
     * quote); null when there is none.
     */
    public static Map<String, Object> getExchangeRateMap(Long orgCurId, Long curId, Long exRateTableId, Date date) {
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval,indirect,effdate", new QFilter[]{
                new QFilter("orgcur", "=", orgCurId), new QFilter("cur", "=", curId),
                new QFilter("exratetable", "=", exRateTableId), new QFilter("effdate", "<=", date)}, "effdate desc", 1);
        if (rates.length == 0) {
            return null;
        }
        Map<String, Object> rate = new HashMap<>(2);
        rate.put("exchangeRate", rates[0].getBigDecimal("excval"));
        rate.put("quoteType", rates[0].getBoolean("indirect"));
        return rate;
    }
}
