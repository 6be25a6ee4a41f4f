/*
 * Error messages shared by the salary applications, each with a code by which a confirm box
 * reports back. Arguments fill {0}, {1} ... in order.
 */
package kd.swc.hsbp.common.enums;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public enum SWCErrorInfoEnum {

    /**
     * Wraps its single argument in full-width quotes; for example, the argument 工资 gives “工资”.
     */
    COMMON_QUOTES("SWC_COMMON_QUOTES", "“{0}”", "SWCErrorInfoEnum_0"),
    COMMON_DATA_MODIFY_NOT_ALLOWED("SWC_DATA_MODIFY_NOT_ALLOWED", "{0}不允许修改。", "SWCErrorInfoEnum_1"),
    COMMON_FUNCTION_RIGHT_CHANGED("SWC_FUNCTION_RIGHT_CHANGED", "您的{0}功能权限已变更，请关闭页面后重新打开。", "SWCErrorInfoEnum_2"),
    COMMON_DATA_RIGHT_CHANGED("SWC_DATA_RIGHT_CHANGED", "您的数据权限已变更，请关闭页面后重新打开。", "SWCErrorInfoEnum_3");

    private static final String PROJECT = "swc-hsbp-common";

    /**
     * The code is not translated, so it stays the same in every language.
     */
    private final String errCode;

    private final String errInfo;

    private final String resourceId;

    SWCErrorInfoEnum(String errCode, String errInfo, String resourceId) {
        this.errCode = errCode;
        this.errInfo = errInfo;
        this.resourceId = resourceId;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrInfo(Object... args) {
        String text = ResManager.loadKDString(errInfo, resourceId, PROJECT);
        // With no arguments, or a null array, the loaded text comes back as it is, and {0} stays
        // literal. With arguments, MessageFormat formats numbers and dates by locale, so 1234
        // becomes "1,234" in an English locale.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
