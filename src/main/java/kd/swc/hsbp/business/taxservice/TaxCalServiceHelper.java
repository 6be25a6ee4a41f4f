/*
 * Answers whether tax calculation is enabled for salary calculation. Every enable-status query,
 * whether given a country, a task id or a task object, returns false, and setTaxCalCacheMap does
 * nothing. Only the string overload of isOpenTaxCalByCalEngine looks at its argument.
 */
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税服务---计算规则
 */
public class TaxCalServiceHelper {

    private static final String HSBS_TAX_CAL_PARAM = "hsbs_tax_cal_param";
    private static final String TAXSERVICE_CALCULATE = "taxservice_calculate";
    private static final Long COUNTRY_CN = 1000001L;

    public static void setTaxCalCacheMap() {

    }

    public static Boolean getTaxCalEnableStatus() {
        return Boolean.FALSE;
    }

    public static Boolean getTaxCalEnableStatusByCountryId(long countryId){
        return Boolean.FALSE;
    }

    public static Boolean getTaxCalEnableStatusByTaskId(Long taskId){
        return Boolean.FALSE;
    }

    public static Boolean getTaxCalEnableStatusByTask(DynamicObject taskObj){
        return Boolean.FALSE;
    }

    public static Boolean getTaxCalEnableStatusByCountryNumber(String countryNumber){
        return Boolean.FALSE;
    }

    public static Boolean isOpenTaxCalByCalEngine(DynamicObject taskObj) {
        return Boolean.FALSE;
    }

    /**
     * 是否开通云账户的个税计算
     */
    public static Boolean isOpenTaxCalByCalEngine(String openTaxCal) {
        // Only the value "2" counts as open, so any other value gives false.
        return SWCStringUtils.equals("2", openTaxCal);
    }

}
