/*
 * One exchange rate as read from the base data service: the rate and its quote type (true: the
 * amount is divided by the rate, false: multiplied).
 */
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {

    private final Boolean quoteType;

    private final BigDecimal exchangeRate;

    public ExchangeRateInfo(Boolean quoteType, BigDecimal exchangeRate) {
        this.quoteType = quoteType;
        this.exchangeRate = exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }
}
