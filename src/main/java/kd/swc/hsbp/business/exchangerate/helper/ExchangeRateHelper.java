/*
 * Reads rates from the platform's base data service and converts amounts with them.
 * getExchangeRateInfo turns the service's result map into an ExchangeRateInfo, or null.
 * exchangeRateAmount goes through an ExchangeRateManager so repeated keys reuse the cached rate,
 * then divides or multiplies depending on the quote type.
 */
package kd.swc.hsbp.business.exchangerate.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;

import org.apache.commons.lang3.Validate;

/**
 * @description: 汇率工具类
 */
public class ExchangeRateHelper {
    public ExchangeRateHelper() {
    }

    /**
     * <h2>根据币种、汇率类型，获取汇率信息。</h2>
     *
     * @param originalCurrencyId <p>源币种</p>
     * @param targetCurrencyId   <p>目标币种</p>
     * @param exchangeRateTypeId <p>汇率类型</p>
     * @param conversionDate     <p>日期</p>
     * @return 汇率信息 ExchangeRateInfo
     */
    public static ExchangeRateInfo getExchangeRateInfo(Long originalCurrencyId, Long targetCurrencyId, Long exchangeRateTypeId, Date conversionDate) {
        // Any missing or zero id, or a missing date, gives null without calling the service.
        if (originalCurrencyId == null || originalCurrencyId == 0L || targetCurrencyId == null || targetCurrencyId == 0L || exchangeRateTypeId == null || exchangeRateTypeId == 0L || conversionDate == null) {
            return null;
        } else if (originalCurrencyId.equals(targetCurrencyId)) {
            // Identical source and target currencies also give null; exchangeRateAmount returns
            // the amount before it reaches this case.
            return null;
        }
        // 根据币种和汇率类型获取汇率信息
        Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(originalCurrencyId, targetCurrencyId, exchangeRateTypeId, conversionDate);
        if (exchangeRateByRules == null) {
            return null;
        }
        Boolean quoteType = (Boolean) exchangeRateByRules.get("quoteType");
        BigDecimal exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
        // Both map entries must be present; if either is missing the result is null, never a
        // partial ExchangeRateInfo.
        if (exchangeRate != null && quoteType != null) {
            return new ExchangeRateInfo(quoteType, exchangeRate);
        } else {
            return null;
        }
    }

    /**
     * 转换金额
     *
     * @param rateManager  汇率管理器，用于获取汇率
     * @param rateKey      汇率的key，用于获取汇率
     * @param amount       用于计算金额
     * @param scale        保留小数点位数
     * @param roundingMode 保留小数点取整方式
     * @return java.math.BigDecimal 转换后的的金额。如果汇率获取不到或用于计算的金额为空，则返回null。
     */
    public static BigDecimal exchangeRateAmount(ExchangeRateManager rateManager, ExchangeRateKey rateKey, BigDecimal amount, int scale,
                                                RoundingMode roundingMode) {
        // Validate.notNull throws NullPointerException with the given message.
        Validate.notNull(rateManager, "rateManager is required.");
        Validate.notNull(rateKey, "rateKey is required.");

        // 币种相同，不转换，直接返回源金额
        if (Objects.equals(rateKey.getCurId(), rateKey.getOrgCurId())) {
            // The currencies are compared before any lookup, so a same-currency conversion needs
            // no rate and returns even a null amount unchanged.
            return amount;
        }

        ExchangeRateInfo exRate = rateManager.getExRate(rateKey);
        // 汇率不存在，返回null
        if (exRate == null) {
            return null;
        }

        // 用于计算的金额为空，返回null
        if (amount == null) {
            return null;
        }

        Boolean quoteType = exRate.getQuoteType();
        BigDecimal exchangeRate = exRate.getExchangeRate();
        BigDecimal convertAmount;
        // A true quote type divides, a false one multiplies; both round to scale with
        // roundingMode: 100 / 7.2 at scale 2 with HALF_UP gives 13.89, 100 × 7.2 gives 720.00.
        Objects.requireNonNull(roundingMode, "roundingMode is required.");
        if (quoteType) {
            convertAmount = amount.divide(exchangeRate, scale, roundingMode);
        } else {
            convertAmount = amount.multiply(exchangeRate).setScale(scale, roundingMode);
        }

        return convertAmount;
    }
}
