/*
 * Value object that identifies one exchange rate lookup by target currency, source currency, date
 * and rate table, and serves as the cache key in ExchangeRateManager. Equality and hashing cover
 * all four fields, so two keys match only when every field matches, nulls included.
 */
package kd.swc.hsbp.business.exchangerate;

import java.util.Objects;

/**
 * @description: 汇率的key，唯一确定记录
 */
public class ExchangeRateKey {

    private Long curId;
    private Long orgCurId;
    /**
     * ExchangeRateManager reads this as milliseconds for new Date, so it must be set before a
     * lookup; two times on the same day, such as 0 and 3600000, make different keys.
     */
    private Long exRateDate;
    private Long exRateTableId;

    public ExchangeRateKey() {
    }

    public ExchangeRateKey(Long curId, Long orgCurId, Long exRateDate, Long exRateTableId) {
        this.curId = curId;
        this.orgCurId = orgCurId;
        this.exRateDate = exRateDate;
        this.exRateTableId = exRateTableId;
    }

    public Long getCurId() {
        return curId;
    }

    public void setCurId(Long curId) {
        this.curId = curId;
    }

    public Long getOrgCurId() {
        return orgCurId;
    }

    public void setOrgCurId(Long orgCurId) {
        this.orgCurId = orgCurId;
    }

    public Long getExRateDate() {
        return exRateDate;
    }

    public void setExRateDate(Long exRateDate) {
        this.exRateDate = exRateDate;
    }

    public Long getExRateTableId() {
        return exRateTableId;
    }

    public void setExRateTableId(Long exRateTableId) {
        this.exRateTableId = exRateTableId;
    }

    /**
     * Objects.equals treats two null fields as equal, so keys built with the no-arg constructor
     * and never set are equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExchangeRateKey)) {
            return false;
        }
        ExchangeRateKey exRateKey = (ExchangeRateKey) obj;
        return Objects.equals(curId, exRateKey.curId)
                && Objects.equals(orgCurId, exRateKey.orgCurId)
                && Objects.equals(exRateDate, exRateKey.exRateDate)
                && Objects.equals(exRateTableId, exRateKey.exRateTableId);
    }

    /**
     * Uses the same four fields as equals; if a setter changes any of them after the key is stored
     * in a map, the key sits in the wrong hash bucket and lookups miss.
     */
    @Override
    public int hashCode() {
        return Objects.hash(curId, orgCurId, exRateDate, exRateTableId);
    }
}
