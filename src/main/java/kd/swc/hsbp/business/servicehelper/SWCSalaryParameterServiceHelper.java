/*
 * Keeps parameter sets as JSON text in the data field of hsbs_salaryparam records, one record per
 * parameter configuration, found by its paramcfg id or number. Readers load only the data field
 * and parse it into a map or a single value, and return null when no record exists. Writers load
 * the full record, then either build a new record with creator, modifier and timestamps or update
 * the existing one. Writing one key merges it into the stored JSON; writing a map replaces the
 * whole JSON. A few accessors read fixed configurations and apply defaults.
 */
package kd.swc.hsbp.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCJSONUtils;

/** 
* 公共参数服务类  注意不适合用于保存业务数据，保存在数据对象hsbs_salaryparam的data字段中，请谨慎使用
*
*/
public class SWCSalaryParameterServiceHelper {

    private static final String DATA = "data";
    private static final String HSBS_SALARYPARAM = "hsbs_salaryparam";
    /**
     * One shared helper bound to the hsbs_salaryparam entity serves all lookups and saves.
     */
    private static SWCDataServiceHelper helper = new SWCDataServiceHelper(HSBS_SALARYPARAM);

    public static Object getSalaryParam(long paramCfgId, String paramKey) {
        String data = getSalaryParamData(paramCfgId);
        // Parses the whole stored JSON on each call just to read one key; a missing record and a
        // missing key both give null.
        return data != null ? JSONObject.parseObject(data).get(paramKey) : null;
    }

    public static Map<String, Object> getSalaryParam(long paramCfgId) {
        String data = getSalaryParamData(paramCfgId);
        return data != null ? SWCJSONUtils.jsonToMap(data) : null;
    }

    public static Map<String, Object> getSalaryParam(String paramCfgNmber) {
        String data = getSalaryParamData(paramCfgNmber);
        return data != null ? SWCJSONUtils.jsonToMap(data) : null;
    }

    public static Object getSalaryParam(String paramCfgNmber, String paramKey) {
        String data = getSalaryParamData(paramCfgNmber);
        return data != null ? JSONObject.parseObject(data).get(paramKey) : null;
    }

    /**
     * All properties are loaded so that an update writes back a complete record rather than the
     * data field alone.
     */
    public static void setSalaryParam(long paramCfgId, Map<String, Object> paramMap) {
        String selectProperties = SWCEntityServiceHelper.getSelectProperties(HSBS_SALARYPARAM);
        DynamicObject dynamicObject = queryParameterById(selectProperties, paramCfgId , helper);
        saveMap(paramCfgId ,paramMap, helper, dynamicObject);
    }

    /**
     * The configuration id is read from the loaded record, or from the configuration itself when
     * no record exists for the number yet.
     */
    public static void setSalaryParam(String paramCfgNmber, Map<String, Object> paramMap) {
        String selectProperties = SWCEntityServiceHelper.getSelectProperties(HSBS_SALARYPARAM);
        DynamicObject dynamicObject = queryParameterByNumber(selectProperties, paramCfgNmber, helper);
        saveMap(getParamCfgId(paramCfgNmber, dynamicObject) ,paramMap, helper, dynamicObject);
    }

    public static void setSalaryParam(long paramCfgId, String paramKey, Object paramValue) {
        String selectProperties = SWCEntityServiceHelper.getSelectProperties(HSBS_SALARYPARAM);
        DynamicObject dynamicObject = queryParameterById(selectProperties, paramCfgId , helper);
        savaOne(paramCfgId,paramKey, paramValue, helper, dynamicObject);
    }

    public static void setSalaryParam(String paramCfgNmber, String paramKey, Object paramValue) {
        String selectProperties = SWCEntityServiceHelper.getSelectProperties(HSBS_SALARYPARAM);
        DynamicObject dynamicObject = queryParameterByNumber(selectProperties, paramCfgNmber, helper);
        savaOne(getParamCfgId(paramCfgNmber, dynamicObject) ,paramKey, paramValue, helper, dynamicObject);
    }

    private static long getParamCfgId(String paramCfgNmber, DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            return dynamicObject.getLong("paramcfg.id");
        }
        QFilter filter = new QFilter("number", "=", paramCfgNmber);
        return new SWCDataServiceHelper("hsbs_salaryparamcfg").queryOne(new QFilter[] {filter}).getLong("id");
    }

    /**
     * Only the data field is selected, so a single column is read; if more than one record
     * matches, queryOne decides which one is returned.
     */
    public static String getSalaryParamData(long paramCfgId) {
        DynamicObject dynamicObject = queryParameterById(DATA, paramCfgId , helper);
        return dynamicObject != null ? dynamicObject.getString(DATA) : null;
    }

    private static DynamicObject queryParameterById(String selectProperties, long paramCfgId, SWCDataServiceHelper helper){
        QFilter filter = new QFilter("paramcfg.id", "=", paramCfgId);
        DynamicObject dynamicObject = helper.queryOne(selectProperties, new QFilter[] {filter});
        return dynamicObject;
    }

    private static String getSalaryParamData(String paramCfgNmber) {
        DynamicObject dynamicObject = queryParameterByNumber(DATA, paramCfgNmber, helper);
        return dynamicObject != null ? dynamicObject.getString(DATA) : null;
    }

    private static DynamicObject queryParameterByNumber(String selectProperties, String paramCfgNmber,
            SWCDataServiceHelper helper) {
        QFilter filter = new QFilter("paramcfg.number", "=", paramCfgNmber);
        DynamicObject dynamicObject = helper.queryOne(selectProperties, new QFilter[] {filter});
        return dynamicObject;
    }

    /**
     * Merges one key into the parameter JSON: with no record, a new record holds a JSON object
     * with just this key; otherwise the stored text is parsed, the key is added or overwritten,
     * and the other keys are kept.
     */
    private static void savaOne(long paramCfgId,String paramKey, Object paramValue,
            SWCDataServiceHelper helper, DynamicObject dynamicObject) {
        Date operateDate = new Date();
        if (dynamicObject == null) {
            dynamicObject = helper.generateEmptyDynamicObject();
            JSONObject json = new JSONObject();
            json.put(paramKey, paramValue);
            // A new record stores the JSONObject itself, while saveMap stores serialized text in
            // the same field.
            dynamicObject.set("data", json);
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("createtime", operateDate);
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("modifytime", operateDate);
            dynamicObject.set("paramcfg", paramCfgId);
            helper.saveOne(dynamicObject);
        } else {
            JSONObject json = JSONObject.parseObject(dynamicObject.getString(DATA));
            json.put(paramKey, paramValue);
            dynamicObject.set(DATA, json);
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("modifytime", operateDate);
            helper.updateOne(dynamicObject);
        }
    }

    private static void saveMap(long paramCfgId, Map<String, Object> paramMap,
                                SWCDataServiceHelper helper, DynamicObject dynamicObject) {
        Date operateDate = new Date();
        // Circular reference detection is off, so an object that appears more than once in the map
        // is written out in full each time instead of as a "$ref" reference.
        String data = JSON.toJSONString(paramMap, SerializerFeature.DisableCircularReferenceDetect);
        if (dynamicObject == null) {
            dynamicObject = helper.generateEmptyDynamicObject();
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("createtime", operateDate);
            dynamicObject.set(DATA, data);
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("modifytime", operateDate);
            dynamicObject.set("paramcfg", paramCfgId);
            helper.saveOne(dynamicObject);
        } else {
            // The serialized map overwrites the entire stored JSON, so keys that are not in
            // paramMap are removed.
            dynamicObject.set(DATA, data);
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("modifytime", operateDate);
            helper.updateOne(dynamicObject);
        }

    }

    /**
     * 薪资项目名称重复配置
     * @return
     */
    public static boolean isAllowSalaryItemDuplicateName(){
        Map<String, Object> paramMap = getSalaryParam("saitemduplicatename");
        if (paramMap == null) {
            return false;
        }
        // Only a real Boolean true counts; a missing key, a missing record or a string such as
        // "true" all give false.
        return Boolean.TRUE.equals(paramMap.getOrDefault("allowduplicatename", Boolean.FALSE));
    }

    /**
     * 获取薪资项目名称重复重新命名名称后的分隔符
     * @return
     */
    public static String getDuplicateNameSeparator(){
        Map<String, Object> paramMap = getSalaryParam("saitemduplicatename");
        if (paramMap == null) {
            return "&";
        }
        Object separator = paramMap.get("duplicatenameseparator");
        // Falls back to "&" when the record or key is absent; a stored value that is not a String
        // throws on the cast.
        return separator != null ? (String) separator : "&";
    }


    public static Map<String, Object> getSalaryParamForPerson(){
        String paramCfgNmber = "salaryaudit_person";
        String data = getSalaryParamData(paramCfgNmber);
        // Returns an empty map instead of null when the configuration has no record, so callers
        // can read from it without a null check.
        return data != null ? SWCJSONUtils.jsonToMap(data) : Collections.emptyMap();
    }

}
