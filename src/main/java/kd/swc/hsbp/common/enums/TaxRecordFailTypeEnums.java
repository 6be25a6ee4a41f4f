/*
 * Why a person got no tax person record or withholding declaration in a generation run; the code is
 * stored as the fail type of the failure row and the name as its reason.
 */
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum TaxRecordFailTypeEnums {

    /**
     * Codes run from "1" to "12" in declaration order and are stored as text. If they are ever
     * sorted, "10" comes before "2".
     */
    TAX_INFO_NULL("1", new MultiLangEnumBridge("员工个税信息为空。", "TaxRecordFailTypeEnums_0", "swc-hsbp-common")),
    /**
     * This and the next code concern the tax person report data: one is still being generated, the
     * other is already sent for the period. Codes 8 and 9 are the same pair for the withholding
     * declaration.
     */
    TAX_SENDING("2", new MultiLangEnumBridge("该员工正在生成个税人员报送数据。", "TaxRecordFailTypeEnums_1", "swc-hsbp-common")),
    TAX_SENDED("3", new MultiLangEnumBridge("该员工本期个税人员报送数据已报送。", "TaxRecordFailTypeEnums_2", "swc-hsbp-common")),
    TAX_CUREMPTAXSTATUSSTOP("4", new MultiLangEnumBridge("本期个税申报状态为不预扣不缴税。", "TaxRecordFailTypeEnums_3", "swc-hsbp-common")),
    TAX_TASKNULL("5", new MultiLangEnumBridge("核算任务为空。", "TaxRecordFailTypeEnums_4", "swc-hsbp-common")),
    TAX_TAXDATENULL("6", new MultiLangEnumBridge("核算任务的个税期间为空。", "TaxRecordFailTypeEnums_5", "swc-hsbp-common")),
    /**
     * Unlike the other reasons, this one reports a mutex that could not be taken, not a state of
     * the person's data. The message asks the user to try again later.
     */
    AQUIRE_LOCK_FAIL("7", new MultiLangEnumBridge("获取互斥锁失败，请稍后再试。", "TaxRecordFailTypeEnums_6", "swc-hsbp-common")),
    TAX_DECLARING("8", new MultiLangEnumBridge("该员工正在生成个税扣缴申报数据。", "TaxRecordFailTypeEnums_7", "swc-hsbp-common")),
    TAX_DECLARED("9", new MultiLangEnumBridge("该员工本期个税扣缴申报数据已申报。", "TaxRecordFailTypeEnums_8", "swc-hsbp-common")),
    TAX_NOT_CALCULATED("10", new MultiLangEnumBridge("核算名单未计算。", "TaxRecordFailTypeEnums_9", "swc-hsbp-common")),
    TAX_CALCULATING("11", new MultiLangEnumBridge("核算名单正在计算或计算失败。", "TaxRecordFailTypeEnums_10", "swc-hsbp-common")),
    /**
     * Raised when an amount item's currency is not RMB.
     */
    TAX_DIFF_CURRENCY("12", new MultiLangEnumBridge("金额项目的币种不是人民币。", "TaxRecordFailTypeEnums_11", "swc-hsbp-common"));

    private final String code;

    /**
     * The bridge keeps the default text with its resource id and project, so the name is
     * translated when it is read.
     */
    private final MultiLangEnumBridge i18nName;

    TaxRecordFailTypeEnums(String code, MultiLangEnumBridge i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }
}
