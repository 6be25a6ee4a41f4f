/*
 * Checks how CalStepHelper adapts show parameters when the parent view was opened with sourcepage
 * calStep. In that case a main-tab form becomes a right-side drawer that passes the marker on. A
 * list of a form that belongs to the cloud numbered SWC also gets the step list plugin, while
 * other parents leave the parameter untouched. The plugin lookup goes from the form's metadata row
 * to its app and from the app to its cloud, so the second test builds that chain and changes the
 * app's cloud between calls.
 */
package kd.swc.hsbp.business.calstep;

import static kd.swc.hsbp.business.cal.calitemtree.CalItemTreeServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalStepHelperTest {

    /**
     * A parent view whose show parameter carries the given sourcepage marker.
     */
    private static FormView parent(String sourcePage) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("sourcepage", sourcePage);
        return new FormView(parameter);
    }

    @Test
    void opensFormsFromTheCalculationStepAsDrawers() {
        // The form id and primary key become a base show parameter opened in view status.
        BaseShowParameter drawer = CalStepHelper.buildBaseShowParameter(parent("calStep"), "hsas_formula", 42L);
        assertEquals(ShowType.PageDrawer, drawer.getOpenStyle().getShowType());
        assertEquals(FloatingDirection.RightCenter, drawer.getOpenStyle().getFloatingDirection());
        assertEquals("90%", drawer.getOpenStyle().getInlineStyleCss().getWidth());
        assertFalse(drawer.getOpenStyle().isPlaceholder());
        assertEquals("calStep", drawer.getCustomParam("sourcepage"));
        assertEquals(BillOperationStatus.VIEW, drawer.getBillStatus());
        assertEquals(42L, drawer.getPkId());

        // A form not opened in a main tab keeps its style but still passes the marker on.
        FormShowParameter other = new FormShowParameter();
        other.getOpenStyle().setShowType(ShowType.PageDrawer);
        CalStepHelper.setPageDrawer(parent("calStep"), other);
        // No inline style was set, so the drawer width was not applied to this parameter.
        assertNull(other.getOpenStyle().getInlineStyleCss());
        assertEquals("calStep", other.getCustomParam("sourcepage"));

        // Other parents leave the parameter as it was.
        BaseShowParameter plain = CalStepHelper.buildBaseShowParameter(parent("payroll"), "hsas_formula", 42L);
        // MainNewTabPage stays as buildBaseShowParameter set it, and no marker is copied.
        assertEquals(ShowType.MainNewTabPage, plain.getOpenStyle().getShowType());
        assertNull(plain.getCustomParam("sourcepage"));
    }

    @Test
    void listsOfTheCalculationCloudGetTheStepListPlugin() {
        DeleteServiceHelper.delete("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", "hsas")});
        DeleteServiceHelper.delete("bos_formmeta", new QFilter[] {new QFilter("number", "=", "hsas_formula")});
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("hsas_formula");
        CalStepHelper.setPageDrawer(parent("calStep"), list);
        // With no app or form metadata the cloud cannot be resolved, and no plugin is added.
        assertTrue(list.getCustPlugins().isEmpty());

        DeleteServiceHelper.delete("bos_devportal_bizcloud", new QFilter[] {new QFilter("number", "in", new String[] {"OTHER", "SWC"})});
        save("bos_devportal_bizcloud", "id", "OTHER_CLOUD", "number", "OTHER");
        save("bos_devportal_bizcloud", "id", "/U+QDTL900//", "number", "SWC");
        DynamicObject app = save("bos_devportal_bizapp", "number", "hsas", "bizcloud", "OTHER_CLOUD");
        // bizappid stores the app id as a string.
        save("bos_formmeta", "number", "hsas_formula", "bizappid", String.valueOf(app.getLong("id")));
        CalStepHelper.setPageDrawer(parent("calStep"), list);
        // The app belongs to the OTHER cloud, so there is still no plugin.
        assertTrue(list.getCustPlugins().isEmpty());

        app.set("bizcloud", "/U+QDTL900//");
        SaveServiceHelper.update(new DynamicObject[] {app});
        // Once the app points at the SWC cloud's id the plugin is added, and after three calls on
        // the same list it is listed just once.
        CalStepHelper.setPageDrawer(parent("calStep"), list);
        assertEquals(Arrays.asList("kd.swc.hsbp.formplugin.web.calstep.SWCStepList"), list.getCustPlugins());
        assertEquals("calStep", list.getCustomParam("sourcepage"));
    }
}
