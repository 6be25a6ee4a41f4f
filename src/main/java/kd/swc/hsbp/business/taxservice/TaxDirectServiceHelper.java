/*
 * Reads tax-direct settings for salary calculation and keeps them in the app cache named by
 * HSBS_TAX_DIRECT_PARAM. The enable flag comes from the hsbs_taxdirectconfig salary parameter,
 * which is loaded on first read or refreshed by setTaxDirectCacheMap. The service URL comes from
 * the enabled hsbs_taxurlconfig record and is cached under taxCloudUrl. isTaxDirectConnect reads
 * only the given task's rule-version fields and touches no cache.
 */
package kd.swc.hsbp.business.taxservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaxDirectServiceHelper {

    public static final String HSBS_TAX_DIRECT_PARAM = "hsbs_tax_direct_param";
    public static final String TAX_CONFIG_URL_KEY = "taxCloudUrl";
    private static final String KEY_ISTAXDIRECT = "istaxdirect";

    /**
     * Overwrites the cached map every time, so a later getTaxDirectEnableStatus sees the reloaded
     * parameter.
     */
    public static void setTaxDirectCacheMap() {
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_taxdirectconfig");
        ISWCAppCache appCache = SWCAppCache.get(HSBS_TAX_DIRECT_PARAM);
        appCache.put("hsbs_taxdirectconfig", paramMap);
    }

    public static Boolean getTaxDirectEnableStatus() {
        ISWCAppCache appCache = SWCAppCache.get(HSBS_TAX_DIRECT_PARAM);
        Map<String, Object> paramMap = appCache.get("hsbs_taxdirectconfig", Map.class);
        if(paramMap == null){
            paramMap =SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_taxdirectconfig");
            if(paramMap != null){
                appCache.put("hsbs_taxdirectconfig", paramMap);
                Boolean enable = (Boolean) paramMap.get(KEY_ISTAXDIRECT);
                return enable == null ? Boolean.FALSE : enable;
            }else{
                // When no parameter is found, a map holding false is cached, so later calls return
                // false without loading the parameter again.
                paramMap = new HashMap(16);
                paramMap.put(KEY_ISTAXDIRECT, Boolean.FALSE);
                appCache.put("hsbs_taxdirectconfig", paramMap);
                return Boolean.FALSE;
            }
        } else {
            Boolean enableTaxCal = (Boolean) paramMap.get(KEY_ISTAXDIRECT);
            // A missing istaxdirect entry counts as disabled.
            if (null == enableTaxCal) {
                enableTaxCal = Boolean.FALSE;
            }
            return enableTaxCal;
        }
    }
    
	/**
	 * 获取个税域名
	 */
	public static String getTaxUrl() {
        ISWCAppCache appCache = SWCAppCache.get(HSBS_TAX_DIRECT_PARAM);
        String url = appCache.get(TAX_CONFIG_URL_KEY, String.class);
        // An empty or absent cached URL falls through to the database query.
        if (SWCStringUtils.isNotEmpty(url)) {
            return url;
        }
        // Filters on enable equal to "1" and reads id and url from one matching record.
        DynamicObject taxUrlData = new SWCDataServiceHelper("hsbs_taxurlconfig").queryOriginalOne("id,url",
                new QFilter[] { new QFilter("enable", "=", "1") });
        if (taxUrlData != null) {
            url = taxUrlData.getString("url");
            appCache.put(TAX_CONFIG_URL_KEY, url);
            return url;
        } else {
            // Nothing is cached on this path, so each later call queries again until an enabled
            // record exists.
            String message = ResManager.loadKDString("个税云地址配置没有配置可用的数据，无法获取调用域名。", "TaxDirectServiceHelper_0",
                "swc-hsbp-business", new Object[0]);
            throw new KDBizException(message);
        }
    }

    public static boolean isTaxDirectConnect(DynamicObject calTask) {
    	if (calTask == null) {
    		return false;
    	}
        String openTaxCal = calTask.getString("calrulev.opentaxcal");
        boolean istrdtaxcal = calTask.getBoolean("calrulev.istrdtaxcal");
        String trdTaxCalMethod = calTask.getString("calrulev.trdtaxcalmethod");
        // All three conditions must hold. For example, opentaxcal "2", istrdtaxcal true and
        // trdtaxcalmethod "2" give true, while trdtaxcalmethod "1" gives false.
        if ("2".equals(openTaxCal) && istrdtaxcal && "2".equals(trdTaxCalMethod)) {
           return true;
        }
        return false;
    }

}
