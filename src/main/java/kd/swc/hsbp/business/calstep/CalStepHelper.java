/*
 * Adjusts how forms open when the parent view was itself opened from the calculation step page,
 * which is marked by the custom parameter sourcepage set to calStep. setPageDrawer rewrites a show
 * parameter in place. buildBaseShowParameter builds a read-only form parameter and passes it
 * through setPageDrawer, so callers get the drawer layout without checking the source themselves.
 */
package kd.swc.hsbp.business.calstep;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalStepHelper {
    public static void setPageDrawer(IFormView parentView, FormShowParameter parameter) {
        ShowType showType = parameter.getOpenStyle().getShowType();
        String sourcePage = (String) parentView.getFormShowParameter().getCustomParam("sourcepage");
        // Only a main new tab becomes a right-side drawer at 90% width; other show types keep
        // their style but still get the marker below.
        if (SWCStringUtils.equals(sourcePage, "calStep") && showType == ShowType.MainNewTabPage) {
            parameter.getOpenStyle().setPlaceholder(false);
            parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            parameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("90%");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setCustomParam("sourcepage", "calStep");
        }
        if (SWCStringUtils.equals(sourcePage, "calStep")) {
            // Passing sourcepage on means that the page opened here takes this same path when it
            // opens further pages.
            parameter.setCustomParam("sourcepage", "calStep");
            if (parameter instanceof ListShowParameter) {
                String billFormId = ((ListShowParameter) parameter).getBillFormId();
                if (SWCStringUtils.isNotEmpty(billFormId)) {
                    String appId = FormMetadataCache.getFormAppId(billFormId);
                    SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("bos_devportal_bizapp");
                    DynamicObject app = swcDataServiceHelper.queryOriginalOne("id,bizcloud.id", new QFilter[]{new QFilter("number", "=", appId)});
                    // The application is looked up by the bill form's app number. The step list
                    // plugin is added only when the application is found and its business cloud id
                    // equals the fixed value.
                    if (app != null && SWCStringUtils.equals(app.getString("bizcloud.id"), "/U+QDTL900//")) {
                        parameter.addCustPlugin("kd.swc.hsbp.formplugin.web.calstep.SWCStepList");
                    }
                }
            }
        }
    }
    /**
     * Opens record pkId of formId in view status with rights granted. MainNewTabPage is set first
     * so that setPageDrawer can turn it into a drawer.
     */
    public static BaseShowParameter buildBaseShowParameter (IFormView view ,String formId,Object pkId){
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setHasRight(true);
        baseShowParameter.setPkId(pkId);
        CalStepHelper.setPageDrawer(view,baseShowParameter);
        return baseShowParameter;
    }
}
