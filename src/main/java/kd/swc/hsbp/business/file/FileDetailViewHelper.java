/*
 * Lists the embedded sub-forms shown on a salary file's detail view, so callers can learn which
 * related entities to load. It reads the runtime form metadata of a fixed detail-view form and,
 * for each embedded form item, records the referenced entity number, its model type and the right
 * join field. An entity is kept only if it is not in the exclusion list, its entity type has a
 * "status" field and it is not a DynamicFormModel. The result keeps the order of the metadata
 * items.
 */
package kd.swc.hsbp.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.embedform.EmbedFormAp;
import kd.bos.metadata.form.control.embedform.EmbedFormShowParam;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

public class FileDetailViewHelper {
    /**
     * Entity numbers in this list are always dropped from the result, even when they have a
     * "status" field.
     */
    private static final List<String> EXINCLUDE_PAGES = Arrays.asList("hsas_salaryfile","hsas_paysetting","hsas_onholdfile","hsas_itemgrpcfg","hsas_empposorgrel","hsbs_perbankcard","hsbs_perbankcard_modify","hsas_recurbizdata","hsas_salarystd_file_e");

    /**
     * 获取人员档案附表和嵌入表单
     *
     * @return
     */
    public static List<Map<String,Object>> findFileDetailRelateEntity(String entityName) {
        // The salary file detail view is the default; only "hcdm_adjfileinfo" switches to the
        // adjustment file detail view, and any other entity name, null included, keeps the
        // default.
        String fileDetailEntityName = "hsas_salaryfiledetailview";
        if("hcdm_adjfileinfo".equals(entityName)){
            fileDetailEntityName = "hcdm_adjfiledetailview";
        }

        FormMetadata entMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(fileDetailEntityName, MetaCategory.Form), MetaCategory.Form);
        List<Map<String,Object>> relateEntitys = new ArrayList<>(10);
        // Metadata items come back as a raw list, and every item that is not an EmbedFormAp is
        // ignored.
        List items = entMetadata.getItems();
        for (Object item : items) {
            if(item instanceof EmbedFormAp ){
                EmbedFormAp embedFormAp = (EmbedFormAp) item;
                EmbedFormShowParam showParam = embedFormAp.getShowParam();
                Map<String,Object> map = new HashMap<>(16);
                map.put("entityNumber",showParam.getRefEntityNumber());
                map.put("modelType",showParam.getRefModelType());
                map.put("rightJoinField",showParam.getRightJoinField());
                // The exclusion check runs before the entity type is loaded, which saves a
                // metadata lookup for these pages.
                if (EXINCLUDE_PAGES.contains(showParam.getRefEntityNumber())){
                    continue;
                }
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(showParam.getRefEntityNumber());
                List<String> fields = SWCEntityServiceHelper.getFields(mainEntityType);
                // The field check runs before the model type check, so the entity type is loaded
                // even for a DynamicFormModel form that is then skipped.
                if(!fields.contains("status") || "DynamicFormModel".equals(showParam.getRefModelType())){
                    continue;
                }
                // Each kept entry is a fresh map with the keys "entityNumber", "modelType" and
                // "rightJoinField".
                relateEntitys.add(map);
            }
        }
        return relateEntitys;
    }

}
