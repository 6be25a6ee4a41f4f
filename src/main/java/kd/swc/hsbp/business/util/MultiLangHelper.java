/*
 * Delimiters for messages that list several items in the user's language.
 */
package kd.swc.hsbp.business.util;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangHelper {

    private MultiLangHelper() {
    }

    public static String getMultiLangCommaDelimiter() {
        return ResManager.loadKDString("、", "MultiLangHelper_0", "swc-hsbp-business");
    }
}
