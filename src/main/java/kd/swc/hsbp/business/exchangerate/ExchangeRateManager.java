/*
 * Caches exchange rate lookups per ExchangeRateKey for the life of one manager instance. It calls
 * ExchangeRateHelper only for keys not yet present and gives later callers the cached value,
 * including null when no rate was found.
 */
package kd.swc.hsbp.business.exchangerate;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;

/**
 * @description: 汇率管理
 */
public class ExchangeRateManager {
    private static final Log logger = LogFactory.getLog(ExchangeRateManager.class);
    private Map<ExchangeRateKey, ExchangeRateInfo> exRateData = new NullableConcurrentHashMap<>(true);

    /**
     * 获取汇率信息
     *
     * @param key 汇率key，唯一确定记录
     * @return ExchangeRateInfo
     */
    public ExchangeRateInfo getExRate(ExchangeRateKey key) {
        if (!exRateData.containsKey(key)) {
            // orgCurId is passed as the source currency and curId as the target; exRateDate is
            // unboxed for the Date, so a key without a date throws NullPointerException here.
            ExchangeRateInfo exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(
                    key.getOrgCurId(),
                    key.getCurId(),
                    key.getExRateTableId(),
                    new Date(key.getExRateDate()));
            if (exchangeRateInfo == null || exchangeRateInfo.getExchangeRate() == null) {
                // A missing rate is stored as a null entry so the key counts as present and the
                // helper is not asked again for it.
                exRateData.put(key, null);
            }
            exRateData.putIfAbsent(key, exchangeRateInfo);
        }
        return exRateData.get(key);
    }


}
