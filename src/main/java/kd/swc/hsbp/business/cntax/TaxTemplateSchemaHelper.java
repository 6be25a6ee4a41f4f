/*
 * Loads tax template records from hsas_taxtemplate for one scene type, keeping only those with
 * status "C" and enable "1". It can narrow the result by tax category, by tax group, or to default
 * templates only.
 */
package kd.swc.hsbp.business.cntax;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaxTemplateSchemaHelper {
    private static final String DEFAULT_SELECT_FIELDS = "id,name,number,scene,scenetype,taxgroup,taxcategory,defaulttemplate";

    /***
     * 通过场景类型查询模板档案
     * @return 模板档案
     */
    public static DynamicObject[] getTaxTemplateBySceneTypeAndScene(String sceneType, Long taxGroupId, Long taxCateGoryId,
                                                                    boolean onlyDefault, String selectFields){
        // A null or empty scene type returns an empty array without a query.
        if (SWCStringUtils.isEmpty(sceneType)) {
            return new DynamicObject[0];
        }
        // When no select fields are given, the default field list is used.
        selectFields = SWCStringUtils.isEmpty(selectFields) ? TaxTemplateSchemaHelper.DEFAULT_SELECT_FIELDS : selectFields;
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("scenetype", QCP.equals, sceneType));
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, "1"));
        // The category filter applies only to scene type "2" and a positive id; for other scene
        // types taxCateGoryId is ignored.
        if("2".equals(sceneType) && null != taxCateGoryId && taxCateGoryId > 0L){
            filters.add(new QFilter("taxcategory.id", QCP.equals, taxCateGoryId));
        }
        // The group filter applies only to scene type "3" and a positive id, so for "2" taxGroupId
        // has no effect.
        if("3".equals(sceneType) && null != taxGroupId && taxGroupId > 0L){
            filters.add(new QFilter("taxgroup.id", QCP.equals, taxGroupId));
        }
        // When onlyDefault is true, only records with defaulttemplate "1" are returned.
        if(onlyDefault){
            filters.add(new QFilter("defaulttemplate", QCP.equals, "1"));
        }
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_taxtemplate");
        return swcDataServiceHelper.load(selectFields, filters.toArray(new QFilter[0]));
    }
}
