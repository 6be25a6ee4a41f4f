/*
 * Serves two jobs for payroll calculation. checkItemIsUsedForFormula finds which formulas depend
 * on given item codes: it picks a dependency column by item type, queries formulas in batches with
 * LIKE filters, then splits each formula's comma-separated list to keep only exact matches. The
 * progress methods keep per-record counters in an app cache. updateProgress adds to them, and
 * getCalProgerssFromPage reads them under a distributed lock. On a cache miss,
 * updateCalProgressFromDB rebuilds the pre-tax, tax and final-stage maps by counting calculation
 * persons per status through SQL built in totalCount and getParamsByData. updatePushDataToTaxCount
 * adds push totals under its own lock and reports when pushed equals total.
 */
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class FormulaCacheUtils {
  private static final Log logger = LogFactory.getLog(FormulaCacheUtils.class);

  
  /**
   * Returns a map from each item code to the names of the formulas that use it; codes used by no
   * formula are absent from the map rather than mapped to an empty set.
   */
  public static Map<String,Set<String>> checkItemIsUsedForFormula(List<String> itemUniqueCodeList,String itemType){
    logger.info("checkItemIsUsedForFormula begin,itemType = {}",itemType);
    // A null itemType throws NullPointerException from the string switch in getFieldByType, before
    // the empty check below can return.
    String field = getFieldByType(itemType);
    if(SWCStringUtils.isEmpty(field) || SWCListUtils.isEmpty(itemUniqueCodeList)){
      return new HashMap<>(0);
    }
    // The batch size comes from the ksql.check.andordeepth setting, default 2800, because each
    // code adds one OR term to a query; for example, 6000 codes with the default give three
    // queries.
    int andOrDeepthSize = ConfigurationUtil.getInteger("ksql.check.andordeepth", 2800);
    List<List<String>> splitList = SWCListUtils.split(itemUniqueCodeList, andOrDeepthSize);
    DynamicObjectCollection formulaData = new DynamicObjectCollection();
    for (List<String> tempList : splitList) {
      formulaData.addAll(getFormulaData(tempList,field));
    }
    // An empty result here also covers codes that only matched rows whose dependency column is
    // blank, which dealItemData would skip anyway.
    if(formulaData.isEmpty()){
      return new HashMap<>(0);
    }
    // The map is sized for every input code, though only codes actually found in some formula get
    // an entry.
    Map<String, Set<String>> itemRelMap = new HashMap<>(itemUniqueCodeList.size());
    for(DynamicObject formula:formulaData){
      dealItemData(formula,itemRelMap,itemUniqueCodeList,field);  
    }
    logger.info("checkItemIsUsedForFormula end,itemType = {}",itemType);
    return itemRelMap;
  }

  /**
   * Builds one OR chain of LIKE "%code%" terms on the dependency column and combines it with the
   * status filter, so both must hold.
   */
  private static DynamicObjectCollection getFormulaData(List<String> itemUniqueCodeList,String field){
    // Only formulas whose datastatus is one of these four values are searched.
    QFilter filter = new QFilter("datastatus", "in", new String[]{"0","1","2","-3"});
    // The first code creates the filter and later codes are ORed onto it; the callers pass only
    // non-empty lists, so the filter is never left null.
    QFilter uniqueCodeFilter = null;
    for(String uniqueCode:itemUniqueCodeList){
      if(uniqueCodeFilter==null){
        uniqueCodeFilter= new QFilter(field, "like", "%"+uniqueCode+"%");
      }else{
        uniqueCodeFilter.or(field, "like", "%"+uniqueCode+"%");
      }
    }
    // Only the dependency column, id and name are read, which is all dealItemData needs.
    String fields = field+",id,name"; 
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
    DynamicObjectCollection formulaData = helper.queryOriginalCollection(fields,new QFilter[]{filter,uniqueCodeFilter});
    return formulaData;
  }
  
  /**
   * Adds the formula's name under each listed code it references, creating the set on first use; a
   * set ignores the duplicate when the same name is added twice.
   */
  private static void dealItemData(DynamicObject formula,Map<String, Set<String>> itemRelMap,List<String> itemUniqueCodeList,String field){
    String itemStr = formula.getString(field);
    if(SWCStringUtils.isEmpty(itemStr)){
      return;
    }
    // LIKE can match a code that is only part of a longer code, so the column is split on commas
    // and each part is compared exactly to the requested codes.
    String[] itemArray = itemStr.split(",");
    Set<String> tempSet = null;
    for(String itemUniqueCode : itemArray){
      if(itemUniqueCodeList.contains(itemUniqueCode)){
        tempSet = itemRelMap.get(itemUniqueCode);
        if(tempSet==null){
          tempSet = new HashSet<>(16);
          itemRelMap.put(itemUniqueCode,tempSet);
        }
        tempSet.add(formula.getString("name"));
      }
    }
  }
  
  /**
   * Returns the formula column that lists dependencies of the given item type; BS and ATTBS share
   * the same column, and an unknown type gives null.
   */
  private static String getFieldByType(String itemType){
    String field = null;
    switch (itemType){
      case "SL":
        field = "dependonsitem";
        break;
      case "BS":
        field = "dependonbsitem";
        break;
      case "FC":
        field = "dependonfunc";
        break;
      case "FT":
        field = "dependonftitem";
        break;
      case "AC":
        field = "dependonacc";
        break;
      case "BR":
        field = "dependondatagrade";
        break;
      case "SP":
        field = "dependonspitem";
        break;
      case "ATTBS":
        field = "dependonbsitem";
        break;
      default:
        break;
    }
    return field;
  }


  /**
   * 缓存进度数据
   * 
   * @param appCache
   * @param successCount
   * @param failCount
   * @param onlyPreCalCount
   * @param cacheKey
   * @return
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Integer> updateProgress(ISWCAppCache appCache, int successCount, int failCount,int onlyPreCalCount, String cacheKey) {
    // Adds this call's counts to the totals already cached under cacheKey and writes the merged
    // map back; a missing or empty cached map starts every count at zero.
    Map<String, Integer> calProgressMap = (Map<String, Integer>) appCache.get(cacheKey, Map.class);
    if (calProgressMap == null|| calProgressMap.size() == 0) {
      calProgressMap = new HashMap<>(3);
    }
    Integer existSuccessCount = calProgressMap.get("sucesscount");
    if (existSuccessCount == null) {
      existSuccessCount = 0;
    }
    // Example: a cached success count of 40 plus successCount 10 stores 50; the fail and
    // onlyPreCalCount totals are added up the same way.
    existSuccessCount += successCount;

    Integer existOnlyPreCalCount = calProgressMap.get("onlyPreCalCount");
    if (existOnlyPreCalCount == null) {
      existOnlyPreCalCount = 0;
    }
    existOnlyPreCalCount += onlyPreCalCount;

    Integer existFailCount = calProgressMap.get("failcount");
    if (existFailCount == null) {
      existFailCount = 0;
    }
    existFailCount += failCount;
    calProgressMap.put("sucesscount", existSuccessCount);
    calProgressMap.put("failcount", existFailCount);
    calProgressMap.put("onlyPreCalCount", existOnlyPreCalCount);
    logger.info("updateProgress,success:{},fail:{},cacheKey:{}",existSuccessCount,existFailCount,cacheKey);
    // 缓存进度数据
    appCache.put(cacheKey, calProgressMap);
    // Returns the same map instance that was written to the cache.
    return calProgressMap;
  }


  /**
   * 查询计算进度数据
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Integer> getCalProgerssFromPage(long calRecordId, String cacheKey) {
    // Reads one progress map from the record's cache while holding a per-record lock, so only one
    // caller at a time can rebuild the cache from the database.
    Map<String, Integer> calProgressMap;
    ISWCAppCache calProgressAppCache = SWCAppCache
        .get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
    String lockKey = "_swcCalUpdateSaveProcess_" + calRecordId;
    DLock lock = DLock.create(lockKey);
    try {
      // If the lock is not obtained within the 30000 wait, no cache read happens and an empty map
      // is returned below.
      if (lock.tryLock(30000)) {
        calProgressMap = (Map<String, Integer>)calProgressAppCache.get(cacheKey, Map.class);
        if (calProgressMap != null) {
          return calProgressMap;
        } else {
          // The rebuild writes only the pretax, tax and calrecord progress keys, so the second
          // read finds a map only if cacheKey is one of those; with no detail rows nothing is
          // written and null can be returned.
          updateCalProgressFromDB(calRecordId);
          calProgressMap = (Map<String, Integer>)calProgressAppCache.get(cacheKey, Map.class);
          return calProgressMap;
        }
      }
    } catch (Exception ex) {
      logger.error("getCalProgerssFromPage error.", ex);
      // The exception is logged and rethrown, and the finally block still releases and closes the
      // lock.
      throw ex;
    } finally {
      lock.unlock();
      lock.close();
    }
    return new HashMap<>(0);
  }

  @SuppressWarnings("unchecked")
  public static void updateCalProgressFromDB(long calRecordId) {
    logger.info("updateCalProgressFromDB start,recordId = {}",calRecordId);
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
    QFilter filter = new QFilter("record", "=", calRecordId);
    DynamicObjectCollection calDetailData = helper.queryOriginalCollection("calpersonid",
        new QFilter[]{filter});

    if (calDetailData.isEmpty()) {
      return;
    }
    List<Long> calPersonIdList =
        calDetailData.stream().map(obj -> obj.getLong("calpersonid"))
            .collect(Collectors.toList());
    Map<String, Integer> calStatusCountMap = new HashMap<>(16);
    // Person ids are counted in batches of at most 30000, and each batch adds its per-status
    // counts into the same map.
    List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, 30000);// 每批最多3万条
    for (List<Long> tempList : splitList) {
      totalCount(tempList, calStatusCountMap);
    }

    // dataSize holds the person count of the status being processed; the other variables are
    // running totals for each stage.
    int preSucCount = 0, preFailCount = 0, taxSucCount = 0, taxFailCount =0, afterSucCount = 0, afterFailCount = 0, onlyPreCalCount = 0,
        dataSize = 0;

    for (Map.Entry<String, Integer> entry : calStatusCountMap.entrySet()) {
      dataSize = entry.getValue();
      // Each status adds its count to every stage it implies. Example: 10 PRECAL_ERROR and 5
      // AFTERCAL_ERROR give pre success 5 and fail 10, tax success 5 and fail 10, and after
      // success 0 and fail 15. A status not listed counts toward no stage.
      if(CalStateEnum.PRECAL_ERROR.getCode().equals(entry.getKey())) {//前置计算错误，之后的执行都是失败的
        preFailCount += dataSize;
        taxFailCount += dataSize;
        afterFailCount += dataSize;
      }else if(CalStateEnum.PUSHTAX_ERROR.getCode().equals(entry.getKey()) || CalStateEnum.TAXCAL_ERROR.getCode().equals(entry.getKey()) || CalStateEnum.PULLTAX_ERROR.getCode().equals(entry.getKey())) {//推送计算、税款计算、取收税结果错误，表明前置薪酬计算成功，之后的执行都是失败的
        taxFailCount += dataSize;
        afterFailCount += dataSize;
        preSucCount += dataSize;
      } else if(CalStateEnum.AFTERCAL_ERROR.getCode().equals(entry.getKey())) {//后置计算错误，表明之前的计算都成功了
        afterFailCount += dataSize;
        taxSucCount += dataSize;
        preSucCount += dataSize;
      }else if(CalStateEnum.ALL_CALED.getCode().equals(entry.getKey())) {//全部计算完成，表明之前的计算都成功了
        taxSucCount += dataSize;
        preSucCount += dataSize;
        afterSucCount += dataSize;
      }else if(CalStateEnum.TAX_CALED.getCode().equals(entry.getKey())){//个税计算完成，表明前置薪酬计算完成
        taxSucCount += dataSize;
        preSucCount += dataSize;
      }else if(CalStateEnum.PRECAL_CALED.getCode().equals(entry.getKey())) {//前置薪酬计算完成，表明前置计算成功
        preSucCount += dataSize;
      }else if(CalStateEnum.PARTIAL_CALED.getCode().equals(entry.getKey())){//部分计算完成，表明部分计算成功
        preSucCount += dataSize;
        onlyPreCalCount += dataSize;
      }
    }


    Map<String, Integer> preCalProgressMap = new HashMap<>(3);
    preCalProgressMap.put("sucesscount", preSucCount);
    preCalProgressMap.put("failcount", preFailCount);
    preCalProgressMap.put("onlyPreCalCount", onlyPreCalCount);
    Map<String, Integer> taxCalProgressMap = new HashMap<>(3);
    taxCalProgressMap.put("sucesscount", taxSucCount);
    taxCalProgressMap.put("failcount", taxFailCount);
    taxCalProgressMap.put("onlyPreCalCount", onlyPreCalCount);
    Map<String, Integer> afterCalProgressMap = new HashMap<>(3);
    afterCalProgressMap.put("sucesscount", afterSucCount);
    afterCalProgressMap.put("failcount", afterFailCount);
    afterCalProgressMap.put("onlyPreCalCount", onlyPreCalCount);
    // The cache name and the three keys are built from the record id the same way that
    // getCalProgerssFromPage builds them, so its later reads find these maps.
    ISWCAppCache calProgressAppCache = SWCAppCache
        .get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
    calProgressAppCache
        .put(String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId),
            preCalProgressMap);
    calProgressAppCache
        .put(String.format(Locale.ROOT, "tax_cal_progress_%s", calRecordId),
            taxCalProgressMap);
    calProgressAppCache
        .put(String.format(Locale.ROOT, "calrecord_progress_%s", calRecordId),
            afterCalProgressMap);

    logger.info(
        "preSucCount:{},preFailCount:{},taxSucCount:{},taxFailCount:{},afterSucCount:{},afterFailCount:{}",
        preSucCount, preFailCount, taxSucCount, taxFailCount, afterSucCount, afterFailCount);
    logger.info("updateCalProgressFromDB end,recordId = {}",calRecordId);
  }

  /**
   * Counts the persons in one id batch per FCALSTATUS with a GROUP BY query that takes one bound
   * parameter per id, and adds each count to any count already in the map.
   */
  private static void totalCount(List<Long> calPersonIdList, Map<String, Integer> calStatusCountMap) {
    String querySql="SELECT FCALSTATUS ,COUNT(FID) NUM FROM T_HSAS_CALPERSON_S WHERE FID IN ("+getParamsByData(calPersonIdList)+") GROUP BY FCALSTATUS";
    Object[] params = new Object[calPersonIdList.size()];
    calPersonIdList.toArray(params);
    try(
        DataSet dateSet = SWCDbUtil.queryDataSet("queryCalStatusCountService", SWCConstants.SWC_ROUETE,querySql,params);
        ) {
      Integer count;
      while (dateSet.hasNext()) {
        Row row=dateSet.next();
        count = calStatusCountMap.get(row.getString("FCALSTATUS"));
        if (count == null) {
          count = 0;
        }
        // Adding the existing count lets several batches add up; for example, 200 from one batch
        // and 150 from the next store 350 for that status.
        calStatusCountMap.put(row.getString("FCALSTATUS"), row.getInteger("NUM")+count);
      }
    }
  }

  /**
   * Returns one "?" per id, joined by commas: three ids give "?,?,?," and the last comma is cut
   * off. An empty or null list gives a single space.
   */
  private static String getParamsByData(List<Long> paramList) {
    StringBuilder param=new StringBuilder();
    if(SWCListUtils.isEmpty(paramList)){
      return param.append(' ').toString();
    }
    paramList.forEach(key -> param.append('?').append(','));
    return param.substring(0,param.length() - 1);
  }

  /**
   * 多个异步线程中更新，更新count数量，并返回是否走完整个计算流程。
   * 
   * @param appCache			
   * @param totalCount
   * @param pushedCount
   * @param calRecordId
   * @return
   */
  @SuppressWarnings("unchecked")
  public static boolean updatePushDataToTaxCount(ISWCAppCache appCache, int totalCount, int pushedCount,
                                                 final long calRecordId) {
    // Adds this call's total and pushed counts to the record's cached sums under a per-record
    // lock, so concurrent threads do not overwrite each other's updates.
    String lockKey = "_updatePushedToTaxCount_" + calRecordId;
    boolean isFinish = false;
    DLock lock = DLock.create(lockKey);
    try {
      // If tryLock fails, the cache is left unchanged and false is returned.
      if (lock.tryLock(8000)) {
        String cacheKey = String.format(Locale.ROOT, "updatePushToTaxCount_%s",
            calRecordId);
        Map<String, Integer> pushedMap = (Map<String, Integer>) appCache.get(cacheKey, Map.class);
        if (pushedMap == null) {
          pushedMap = new HashMap<>(2);
        }
        Integer existTotalCount = pushedMap.get("totalCount");
        Integer existPushCount = pushedMap.get("pushedCount");
        if (existTotalCount == null) {
          existTotalCount = 0;
        }
        if (existPushCount == null) {
          existPushCount = 0;
        }
        existTotalCount += totalCount;
        existPushCount += pushedCount;
        pushedMap.put("totalCount", existTotalCount);
        pushedMap.put("pushedCount", existPushCount);
        appCache.put(cacheKey, pushedMap);
        // Example: one thread adds total 100 and pushed 40, another adds total 0 and pushed 60;
        // the second call sees 100 equal to 100 and returns true.
        if (existTotalCount.equals(existPushCount)) {
          isFinish = true;
          // Removing the entry once the sums match lets the next round of pushes for this record
          // start again from zero.
          appCache.remove(cacheKey);
        }
      }
    } finally {
      lock.unlock();
      lock.close();
    }
    return isFinish;
  }

}
