/*
 * Texts and error messages of the salary base platform. Parameters fill {0}, {1} ... in order;
 * the import messages take the column letter, the header name and the raw value first.
 */
package kd.swc.hsbp.common.enums;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * The import messages take the column letter, header name and raw value as {0}, {1} and {2}. Any
 * further parameters start at {3}.
 */
public enum HSBPErrInfoEnum {

    COMMON_DESC_YES("是", "HSBPErrInfoEnum_0"),
    COMMON_DESC_NO("否", "HSBPErrInfoEnum_1"),
    COMMON_DESC_SUCCESS("成功", "HSBPErrInfoEnum_2"),
    COMMON_DESC_IMPORT_RESULT("导入结果", "HSBPErrInfoEnum_3"),
    COMMON_DESC_IMPORT_FAILED("导入失败", "HSBPErrInfoEnum_4"),
    /**
     * {3} takes the reason text that follows the colon.
     */
    BIZ_IMPORT_ERR_TYPE_1("{0}列“{1}”的值“{2}”无法导入：{3}", "HSBPErrInfoEnum_5"),
    BIZ_IMPORT_ERR_REQUIRED_EMPTY("{0}列“{1}”为必录项，不能为空。", "HSBPErrInfoEnum_6"),
    BIZ_IMPORT_ERR_BASEDATA_NOT_FOUND("{0}列“{1}”的值“{2}”在系统中不存在。", "HSBPErrInfoEnum_7"),
    BIZ_IMPORT_ERR_BASEDATA_NO_PERMISSION("{0}列“{1}”的值“{2}”无数据权限。", "HSBPErrInfoEnum_8"),
    BIZ_IMPORT_ERR_ENUM_CONVERT("{0}列“{1}”的值“{2}”不是可选的选项。", "HSBPErrInfoEnum_9"),
    /**
     * {3} and {4} take the two texts the column accepts.
     */
    BIZ_IMPORT_ERR_CHECKBOX_CONVERT("{0}列“{1}”的值“{2}”只能填写“{3}”或“{4}”。", "HSBPErrInfoEnum_10"),
    BIZ_IMPORT_ERR_DATA_FORMAT("{0}列“{1}”的值“{2}”格式不正确。", "HSBPErrInfoEnum_11"),
    BIZ_IMPORT_ERR_NUMBER_RANGE("{0}列“{1}”的值“{2}”超出数值范围。", "HSBPErrInfoEnum_12"),
    /**
     * {3} is the allowed number of integer digits. In the next message it is the maximum text
     * length.
     */
    BIZ_IMPORT_ERR_PRECISION_OVERFLOW("{0}列“{1}”的值“{2}”整数部分超过{3}位。", "HSBPErrInfoEnum_13"),
    BIZ_IMPORT_ERR_TEXT_OVER_LENGTH("{0}列“{1}”的值“{2}”超过最大长度{3}。", "HSBPErrInfoEnum_14"),
    BIZ_IMPORT_ERR_MAPPING_NOT_FOUND("{0}列“{1}”的值“{2}”没有对应的映射。", "HSBPErrInfoEnum_15"),
    BIZ_IMPORT_ERR_MAPPING_ID_INVALID("{0}列“{1}”的值“{2}”映射的数据不存在或不可用。", "HSBPErrInfoEnum_16"),
    BIZ_IMPORT_ERR_PRESET_ID_INVALID("{0}列“{1}”的值“{2}”对应的预置数据不存在或不可用。", "HSBPErrInfoEnum_17"),
    /**
     * The employee matching messages have no placeholders, so any parameters passed are ignored.
     */
    BIZ_IMPORT_ERR_EMP_NOT_FOUND("未匹配到员工。", "HSBPErrInfoEnum_18"),
    BIZ_IMPORT_ERR_EMP_MULTI_MATCH("匹配到多个员工。", "HSBPErrInfoEnum_19"),
    BIZ_IMPORT_ERR_DERIVED_INVALID("{0}列“{1}”的值“{2}”带出的基础资料不存在或不可用。", "HSBPErrInfoEnum_20"),
    BIZ_IMPORT_ERR_DEFAULT("{0}列“{1}”的值“{2}”有误。", "HSBPErrInfoEnum_21"),
    /**
     * {0} is the number of the earlier row that this row repeats.
     */
    BIZ_IMPORT_ERR_DUPLICATE_ROW("与第{0}行的数据完全相同。", "HSBPErrInfoEnum_22");

    /**
     * The resource project under which every resource id of this enum is looked up.
     */
    private static final String PROJECT = "swc-hsbp-common";

    private final String desc;

    private final String resourceId;

    HSBPErrInfoEnum(String desc, String resourceId) {
        this.desc = desc;
        this.resourceId = resourceId;
    }

    /**
     * The text is loaded by resource id on each call rather than kept in the constant.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resourceId, PROJECT);
    }

    /**
     * The text with its placeholders filled from the parameters; placeholders without a
     * parameter stay as they are.
     */
    public String getStrFormatDesc(Object... params) {
        // A null array gives an empty argument list, so every placeholder stays as written.
        Object[] texts = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < texts.length; i++) {
            // A null parameter shows as empty quotes instead of "null". Passing a string also
            // keeps MessageFormat from formatting numbers by locale. For example, row 1234 stays
            // "1234" rather than becoming "1,234".
            texts[i] = params[i] == null ? "" : String.valueOf(params[i]);
        }
        // MessageFormat treats an ASCII apostrophe as a quote character. The patterns here use the
        // full-width “ ” marks, which pass through unchanged.
        return MessageFormat.format(getDesc(), texts);
    }
}
