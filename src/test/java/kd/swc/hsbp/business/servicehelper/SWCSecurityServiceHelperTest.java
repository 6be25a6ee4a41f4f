/*
 * Checks the form-opening guard. A show parameter marked by setSwcSecurityFlag passes
 * checkSwcSecurityFlag. An unmarked one is cancelled with a message built from its caption and the
 * label of its operation status. The widget check lets the same unmarked parameter through once it
 * carries both an app id and a parent form id. Each case wraps the parameter in a fresh
 * PreOpenFormEventArgs, so no cancel state carries over from the case before.
 */
package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

class SWCSecurityServiceHelperTest {

    @Test
    void onlyMarkedFormsOpen() {
        FormShowParameter marked = new FormShowParameter();
        SWCSecurityServiceHelper.setSwcSecurityFlag(marked);
        PreOpenFormEventArgs markedOpen = new PreOpenFormEventArgs(null, marked);
        SWCSecurityServiceHelper.checkSwcSecurityFlag(markedOpen);
        assertFalse(markedOpen.isCancel());

        FormShowParameter unmarked = new FormShowParameter();
        unmarked.setCaption("Payroll");
        unmarked.setStatus(OperationStatus.EDIT);
        PreOpenFormEventArgs unmarkedOpen = new PreOpenFormEventArgs(null, unmarked);
        SWCSecurityServiceHelper.checkSwcSecurityFlag(unmarkedOpen);
        assertTrue(unmarkedOpen.isCancel());
        // The expected text holds the caption "Payroll" and the label for OperationStatus.EDIT, so
        // changing either setter above changes this message.
        assertEquals("无“Payroll”的“修改”权限，请联系管理员。", unmarkedOpen.getCancelMessage());

        unmarked.setAppId("hsas");
        PreOpenFormEventArgs widgetWithoutParent = new PreOpenFormEventArgs(null, unmarked);
        SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(widgetWithoutParent);
        assertTrue(widgetWithoutParent.isCancel());
        // Only the parent form id differs from the cancelled widget case, so it alone decides
        // whether the widget check lets the form open.
        unmarked.setParentFormId("hsas_home");
        PreOpenFormEventArgs widget = new PreOpenFormEventArgs(null, unmarked);
        SWCSecurityServiceHelper.checkSwcSecurityFlagForWidgets(widget);
        assertFalse(widget.isCancel());
    }
}
