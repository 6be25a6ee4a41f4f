/*
 * Renames calculation elements inside stored formula expressions when item names change.
 * getChangeMap compares new names with stored ones and returns old-to-new tokens of the form
 * type[name]. It also fills uniqueCodeRelMap with each old token's unique code.
 * updateCalElementName holds one cluster-wide lock, finds formulas whose dependency field contains
 * each unique code, rewrites their originalexp text through numbered placeholders and saves them
 * in one update. It must receive the uniqueCodeRelMap that getChangeMap filled for the same
 * itemType.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式辅助类
 *
 */
public class FormulaHelper
{
    /**
     * Item type codes. getChangeMap maps each code to an entity name, and getQfilter maps it to
     * the formula field listing dependencies; BSP has only a filter.
     */
    public static final String ITEM_TYPE_SL = "SL";

    public static final String ITEM_TYPE_BS = "BS";

    public static final String ITEM_TYPE_AC = "AC";

    public static final String ITEM_TYPE_SP = "SP";

    public static final String ITEM_TYPE_FT = "FT";

    public static final String ITEM_TYPE_BSP = "BSP";

    /**
     * Placeholder pattern; index 1 yields replace[1].
     */
    public static final String replaceKey = "replace[%d]";

    private static final Log log = LogFactory.getLog(FormulaHelper.class);

    public static void updateCalElementName(Map<String, String> changeMap, Map<String, String> uniqueCodeRelMap, String itemType)
    {
        if (changeMap == null || changeMap.size() == 0)
        {
            return;
        }
        // One fixed key for every item type, so all formula renames across the cluster run one at
        // a time.
        String lockKey = "_updateFormula";
        DLock lock = DLock.create(lockKey);
        try
        {
            // Waits up to 300000 ms (five minutes); on timeout the failure is only logged and no
            // formula is changed.
            if (lock.tryLock(300000L))
            {
                doUpdateCalElementName(changeMap, uniqueCodeRelMap, itemType);
            }
            else
            {
                log.error("获取分布式锁超时");
            }
        }
        catch (Exception e)
        {
            log.error("update formula error", e);
            // The exception is logged and rethrown, so the caller still sees the failure.
            throw e;
        }
        finally
        {
            lock.unlock();
            lock.close();
        }
    }

    private static void doUpdateCalElementName(Map<String, String> changeMap, Map<String, String> uniqueCodeRelMap, String itemType)
    {
        Map<String, String> replaceMap = new HashMap(changeMap.size());
        Set<String> oldNameSet = changeMap.keySet();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");

        // 1.查询出相关公式
        List<DynamicObject> allFormulaList = new ArrayList<>(10);
        // Fills allFormulaList with each matching formula once, and returns per-name lists that
        // share those same objects.
        Map<String, List<DynamicObject>> formulaListMap = searchFormulaByElementName(oldNameSet, allFormulaList, uniqueCodeRelMap, itemType);

        // 没有查询到公式，直接不做处理
        if (CollectionUtils.isEmpty(allFormulaList))
        {
            return;
        }

        // 2.替换公式中旧名称为临时占位符
        int index = 1;
        // Two passes stop renames that feed each other from chaining. Swapping SL[A]→SL[B] and
        // SL[B]→SL[A] in one pass would turn A into B and then back into A. Here the first pass
        // yields replace[1] and replace[2], and the second pass turns them into SL[B] and SL[A].
        for (Map.Entry<String, String> entry : changeMap.entrySet())
        {
            String oldName = entry.getKey();
            String tempExp = String.format(Locale.ROOT, replaceKey, index++);
            replaceMap.put(oldName, tempExp);
            List<DynamicObject> formulaList = formulaListMap.get(oldName);
            // Every key of changeMap has a list here, possibly empty, because the search adds one
            // for each name.
            for (DynamicObject formula : formulaList)
            {
                String originalExp = formula.getString("originalexp");
                originalExp = originalExp.replace(oldName, tempExp);
                formula.set("originalexp", originalExp);
            }
        }

        // 3.替换占位符为新名称
        for (Map.Entry<String, String> entry : changeMap.entrySet())
        {
            String oldName = entry.getKey();
            String newName = entry.getValue();
            String tempExp = replaceMap.get(oldName);
            List<DynamicObject> formulaList = formulaListMap.get(oldName);
            for (DynamicObject formula : formulaList)
            {
                String originalExp = formula.getString("originalexp");
                originalExp = originalExp.replace(tempExp, newName);
                formula.set("originalexp", originalExp);
            }
        }

        // 4.更新公式信息
        DynamicObject[] formulas = new DynamicObject[allFormulaList.size()];
        allFormulaList.toArray(formulas);
        helper.update(formulas);
    }

    /**
     * 根据主键查询要素变更后的数据
     *
     * @param dataMap
     * @param itemType
     * @param uniqueCodeRelMap
     * @return
     */
    public static Map<String, String> getChangeMap(Map<Long, String> dataMap, String itemType, Map<String, String> uniqueCodeRelMap)
    {
        if (dataMap == null || dataMap.isEmpty())
        {
            return new HashMap(0);
        }
        // Unknown types, including BSP, yield an empty map before any query.
        String itemMeta = null;
        switch (itemType)
        {
            case ITEM_TYPE_SL:
                itemMeta = "hsbs_salaryitem";
                break;
            case ITEM_TYPE_BS:
                itemMeta = "hsbs_bizitem";
                break;
            case ITEM_TYPE_AC:
                itemMeta = "hsas_accumulator";
                break;
            case ITEM_TYPE_SP:
                itemMeta = "hsbs_supportitem";
                break;
            case ITEM_TYPE_FT:
                itemMeta = "hsbs_fetchitem";
                break;
            default:
                return new HashMap(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(itemMeta);
        // Loads the stored rows for every id in dataMap; ids with no row are ignored.
        DynamicObject[] oldDatas = helper.query("id,name,uniquecode", new QFilter[] {new QFilter("id", "in", dataMap.keySet())});
        if (oldDatas == null || oldDatas.length <= 0)
        {
            return new HashMap(0);
        }
        Map<String, String> changeMap = new HashMap(16);
        // For type SL, id 101 stored as Bonus and given Bonus2 yields SL[Bonus] → SL[Bonus2], and
        // uniqueCodeRelMap gets SL[Bonus] → that row's uniquecode.
        String keyFormat = itemType + "[%s]";
        for (DynamicObject oldData : oldDatas)
        {
            String oldName = oldData.getString("name");
            String newName = dataMap.get(oldData.getLong("id"));
            // Unchanged names are left out, so formulas are only touched for real renames.
            if (!SWCStringUtils.equals(oldName, newName))
            {
                changeMap.put(String.format(Locale.ROOT, keyFormat, oldName), String.format(Locale.ROOT, keyFormat, newName));
                uniqueCodeRelMap.put(String.format(Locale.ROOT, keyFormat, oldName), oldData.getString("uniquecode"));
            }
        }
        return changeMap;
    }

    /**
     * 查询出要素名称所在的公式，返回要素名和要素名在的公式的映射，同时也更新指定公式集合
     *
     * @param elementNameSet
     * @param allFormulaList
     * @param itemType
     * @return
     */
    private static Map<String, List<DynamicObject>> searchFormulaByElementName(Set<String> elementNameSet, List<DynamicObject> allFormulaList,
            Map<String, String> uniqueCodeRelMap, String itemType)
    {
        // Tracks formulas already loaded, by id. A formula that depends on several renamed
        // elements is then one shared object in every list; separate copies would each be saved,
        // and the last save would drop the other renames.
        Map<Long, DynamicObject> formulaMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> formulaListMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        for (String elementName : elementNameSet)
        {
            List<DynamicObject> formulaList = new ArrayList<>(10);
            // Formulas are found through the element's unique code, not its name.
            QFilter filter = getQfilter(uniqueCodeRelMap.get(elementName), itemType);
            DynamicObject[] formulas = helper.query("id,originalexp", new QFilter[] {filter});
            for (DynamicObject formula : formulas)
            {
                Long formulaId = formula.getLong("id");
                if (!formulaMap.containsKey(formulaId))
                {
                    formulaMap.put(formulaId, formula);
                    formulaList.add(formula);
                    allFormulaList.add(formula);
                }
                else
                {
                    formulaList.add(formulaMap.get(formulaId));
                }
            }
            formulaListMap.put(elementName, formulaList);
        }
        return formulaListMap;
    }

    private static QFilter getQfilter(String uniqueCode, String itemType)
    {
        QFilter filter = null;
        String value = "%" + uniqueCode + "%";
        switch (itemType)
        {
            case ITEM_TYPE_SL:
                filter = new QFilter("dependonsitem", "like", value);
                break;
            case ITEM_TYPE_BS:
                filter = new QFilter("dependonbsitem", "like", value);
                break;
            case ITEM_TYPE_AC:
                filter = new QFilter("dependonacc", "like", value);
                break;
            case ITEM_TYPE_SP:
                filter = new QFilter("dependonspitem", "like", value);
                break;
            case ITEM_TYPE_FT:
                filter = new QFilter("dependonftitem", "like", value);
                break;
            case ITEM_TYPE_BSP:
                filter = new QFilter("bsitemprop", "like", value);
                break;
            default:
                // For an unrecognized type the condition is always false, so no formula is
                // selected.
                filter = new QFilter("1", "!=", 1);
                break;
        }
        return filter;
    }
}
