/*
 * Covers ExchangeRateHelper and ExchangeRateManager against bd_exrate rows saved once in
 * BeforeAll, all in one rate table. The rows are two direct USD-to-CNY rates effective in January
 * and June and one indirect CNY-to-USD rate from June. The first test reads rate info by date, the
 * second converts amounts by quote type, and the third shows that a manager caches each key,
 * including misses.
 */
package kd.swc.hsbp.business.exchangerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;

class ExchangeRateTest {

    private static long usd;
    private static long cny;
    private static long eur;
    private static long table;

    /**
     * Sets alternating name and value arguments, so pairs must have even length, then saves the
     * row and returns the generated id.
     */
    private static long save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return (Long) obj.getPkValue();
    }

    private static void rate(long from, long to, String date, String rate, boolean indirect) {
        save("bd_exrate", "orgcur", from, "cur", to, "exratetable", table, "effdate", Date.valueOf(date),
                "excval", new BigDecimal(rate), "indirect", indirect);
    }

    @BeforeAll
    static void saveRates() {
        usd = save("bd_currency", "number", "USD");
        cny = save("bd_currency", "number", "CNY");
        eur = save("bd_currency", "number", "EUR");
        table = save("bd_exratetable", "number", "BASE");
        rate(usd, cny, "2024-01-01", "7.1", false);
        rate(usd, cny, "2024-06-01", "7.2", false);
        rate(cny, usd, "2024-06-01", "7.2", true);
    }

    /**
     * Argument order is target then source: key(cny, usd, ...) matches a row saved with orgcur usd
     * and cur cny.
     */
    private static ExchangeRateKey key(long cur, long orgCur, String date) {
        return new ExchangeRateKey(cur, orgCur, Date.valueOf(date).getTime(), table);
    }

    @Test
    void rateInfoComesFromTheRateInEffect() {
        // The rate in effect is the latest one dated on or before the asked date: July picks
        // June's 7.2, March picks January's 7.1, and a date before January finds none.
        ExchangeRateInfo info = ExchangeRateHelper.getExchangeRateInfo(usd, cny, table, Date.valueOf("2024-07-01"));
        assertEquals(0, new BigDecimal("7.2").compareTo(info.getExchangeRate()));
        // A direct row reports quote type false; the indirect row reports true.
        assertFalse(info.getQuoteType());
        assertEquals(0, new BigDecimal("7.1").compareTo(
                ExchangeRateHelper.getExchangeRateInfo(usd, cny, table, Date.valueOf("2024-03-01")).getExchangeRate()));
        assertTrue(ExchangeRateHelper.getExchangeRateInfo(cny, usd, table, Date.valueOf("2024-07-01")).getQuoteType());
        assertNull(ExchangeRateHelper.getExchangeRateInfo(usd, cny, table, Date.valueOf("2023-12-31")));
        // The same currency on both sides, or table 0, gives null info.
        assertNull(ExchangeRateHelper.getExchangeRateInfo(usd, usd, table, Date.valueOf("2024-07-01")));
        assertNull(ExchangeRateHelper.getExchangeRateInfo(usd, cny, 0L, Date.valueOf("2024-07-01")));
    }

    @Test
    void amountIsMultipliedOrDividedByQuoteTypeAndScaled() {
        ExchangeRateManager manager = new ExchangeRateManager();
        BigDecimal hundred = new BigDecimal("100");
        // The direct 7.2 multiplies: 100 × 7.2 = 720.00 at scale 2.
        assertEquals(new BigDecimal("720.00"),
                ExchangeRateHelper.exchangeRateAmount(manager, key(cny, usd, "2024-07-01"), hundred, 2, RoundingMode.HALF_UP));
        // The indirect row divides: 100 / 7.2 = 13.888..., rounded HALF_UP to 13.89.
        assertEquals(new BigDecimal("13.89"),
                ExchangeRateHelper.exchangeRateAmount(manager, key(usd, cny, "2024-07-01"), hundred, 2, RoundingMode.HALF_UP));
        // The same currency returns the amount unchanged, so the null rounding mode is not used.
        assertEquals(hundred, ExchangeRateHelper.exchangeRateAmount(manager, key(usd, usd, "2024-07-01"), hundred, 2, null));
        // A null amount, or a pair with no rate such as EUR, gives null.
        assertNull(ExchangeRateHelper.exchangeRateAmount(manager, key(cny, usd, "2024-07-01"), null, 2, RoundingMode.HALF_UP));
        assertNull(ExchangeRateHelper.exchangeRateAmount(manager, key(eur, usd, "2024-07-01"), hundred, 2, RoundingMode.HALF_UP));
    }

    @Test
    void managerAsksOncePerKeyAMissingRateIncluded() {
        ExchangeRateManager manager = new ExchangeRateManager();
        ExchangeRateKey eurToUsd = key(usd, eur, "2024-08-01");
        // The first miss is cached: after a matching row is saved, the same manager still returns
        // null while a new manager finds 1.1.
        assertNull(manager.getExRate(eurToUsd));
        rate(eur, usd, "2024-08-01", "1.1", false);
        assertNull(manager.getExRate(eurToUsd));
        assertEquals(0, new BigDecimal("1.1").compareTo(new ExchangeRateManager().getExRate(eurToUsd).getExchangeRate()));

        ExchangeRateKey usdToCny = key(cny, usd, "2024-09-01");
        // A hit is cached too: this manager does not see the later 7.3 row effective on the asked
        // date and keeps June's 7.2.
        assertEquals(0, new BigDecimal("7.2").compareTo(manager.getExRate(usdToCny).getExchangeRate()));
        rate(usd, cny, "2024-09-01", "7.3", false);
        assertEquals(0, new BigDecimal("7.2").compareTo(manager.getExRate(usdToCny).getExchangeRate()));
    }
}
