/*
 * Guards form opening with a custom flag: setSwcSecurityFlag marks a FormShowParameter as "true"
 * under swc_security_flag before the form is shown. The pre-open checks then cancel any form
 * without that mark and set a no-permission message built from the form caption and its open
 * status. The widget variant still lets an unmarked form open when it has both an app id and a
 * parent form id.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class SWCSecurityServiceHelper {

  private static final String SWC_SECURITY_FLAG = "swc_security_flag";
  private static final String SWC_HSBP_BUSINESS = "swc-hsbp-business";

  private SWCSecurityServiceHelper() {
  }

  /**
   * Must be called on the show parameter before the form opens, so that the pre-open checks in
   * this class find the flag; a null parameter is ignored.
   */
  public static void setSwcSecurityFlag(FormShowParameter show) {
    if (show != null) {
      show.setCustomParam(SWC_SECURITY_FLAG, String.valueOf(Boolean.TRUE));
    }
  }

  public static void checkSwcSecurityFlag(PreOpenFormEventArgs evt) {
    FormShowParameter formShowParameter = evt.getFormShowParameter();
    // The flag is compared as the exact text "true", so a missing parameter or any other value
    // cancels the opening.
    check(!String.valueOf(Boolean.TRUE).equals(formShowParameter.getCustomParam(SWC_SECURITY_FLAG)), evt);
  }

  public static void checkSwcSecurityFlagForWidgets(PreOpenFormEventArgs evt) {
    FormShowParameter formShowParameter = evt.getFormShowParameter();
    if (!String.valueOf(Boolean.TRUE).equals(formShowParameter.getCustomParam(SWC_SECURITY_FLAG))) {
      // An unmarked widget opens only when both app id and parent form id are present; if either
      // is null, the opening is cancelled.
      check((formShowParameter.getAppId() == null || formShowParameter.getParentFormId() == null), evt);
    }
  }

  /**
   * Only acts when isCancel is true; it cancels the event and builds a message of the form "no
   * {operation} permission on {caption}".
   */
  private static void check(boolean isCancel, PreOpenFormEventArgs evt) {
    if (isCancel) {
      FormShowParameter formShowParameter = evt.getFormShowParameter();
      evt.setCancel(true);
      String permName = ResManager.loadKDString("查询", "SWCSecurityServiceHelper_2", "swc-hsbp-business", new Object[0]);
      // The operation name comes from the open status: add-new and edit get their own labels, and
      // view or any other status falls back to the query label set above.
      if (OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
        permName = ResManager.loadKDString("新增", "SWCSecurityServiceHelper_0", "swc-hsbp-business", new Object[0]);
      } else if (OperationStatus.EDIT.equals(formShowParameter.getStatus())) {
        permName = ResManager.loadKDString("修改", "SWCSecurityServiceHelper_1", "swc-hsbp-business", new Object[0]);
      } else if (OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
        permName = ResManager.loadKDString("查询", "SWCSecurityServiceHelper_2", "swc-hsbp-business", new Object[0]);
      }
      // A form without a caption is named with a generic "current page" label in the message.
      String caption = (formShowParameter.getCaption() == null) ? ResManager.loadKDString("当前页面", "SWCSecurityServiceHelper_3", "swc-hsbp-business", new Object[0]) : formShowParameter.getCaption();
      evt.setCancelMessage(ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。", "SWCSecurityServiceHelper_4", "swc-hsbp-business", new Object[] { caption, permName }));
    }
  }
}
