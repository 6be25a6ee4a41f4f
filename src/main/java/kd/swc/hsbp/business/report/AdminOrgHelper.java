/*
 * Helps with administrative organization hierarchies. Two pure string functions work on long
 * numbers whose levels are separated by '!'. Two lookups call IHAOSBatchAdminOrgInfoQueryService
 * of the "haos" service through SWCMServiceUtils, one for all subordinate organizations and one
 * for a single organization's structure. The KEY_ constants name keys of organization data maps.
 */
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 管理组织帮助类
 */
public class AdminOrgHelper {

    /**
     * 管理组织层级间的分隔符
     */
    public static final char   REGEX_ORGLONGNUMBER_SPLIT   = '!';

    /**
     * 组织ID属性标识
     */
    public static final String KEY_ORGID                   = "orgId";
    /**
     * 组织编码属性标识
     */
    public static final String KEY_ORGNUMBER               = "orgNumber";
    /**
     * 组织层级属性标识
     */
    public static final String KEY_ORGLEVEL                = "orgLevel";
    /**
     * 组织名称属性标识
     */
    public static final String KEY_ORGNAME                  = "orgName";
    /**
     * 组织编码路径属性标识
     */
    public static final String KEY_STRUCTLONGNUMBER        = "structLongNumber";

    /**
     * 组织编码路径属性标识
     */
    public static final String KEY_ORGLONGNUMBER                   = "longnumber";

    /**
     * 根据管理组织编码路径来计算管理组织的层级<br>
     * orgLongNumber管理组织编码路径,用"!"来分割
     *
     * 比如 :orgLongNumber =A!B!C!D!E<br>
     * 层级计算： "!"的个数+1，比如上面的就是5<br>
     *
     * @param orgLongNumber 管理组织编码路径
     * @return 返回层级
     */
    public static int getAdminOrgLevel(String orgLongNumber) {
        if (StringUtils.isBlank(orgLongNumber)) {
            return 0;
        }

        int count = 0;
        int index = 0;
        // Each search starts one past the previous hit, so every separator is counted once:
        // "A!B!C" finds 2 and returns 3. Empty segments still count, so "A!!B" returns 3.
        while ((index = orgLongNumber.indexOf(REGEX_ORGLONGNUMBER_SPLIT, index)) != -1) {
            index++;
            count++;
        }
        return count + 1;
    }

    /**
     * 根据给定的层级，截取管理组织编码长路径<BR>
     *
     * 例如： longnumber =A9!CA02!CCA02!CCCA02，层级 2 时返回 A9!CA02<br>
     */
    public static String getAdminOrgNumberByLevel(String orgLongNumber, int level) {
        if (StringUtils.isBlank(orgLongNumber) || level < 1) {
            return "";
        }

        StringBuilder orgLongNumberSb = new StringBuilder();
        // split takes a regular expression, so the separator is prefixed with a backslash and
        // matched literally; trailing empty segments are dropped by split.
        String[] subAdminOrg = orgLongNumber.split("\\" + REGEX_ORGLONGNUMBER_SPLIT);

        // Stops at whichever runs out first: "A9!CA02!CCA02" with level 2 gives "A9!CA02", and
        // with level 5 gives the whole path.
        for (int i = 0; i < subAdminOrg.length && i < level; i++) {
            if (i == 0) {
                orgLongNumberSb.append(subAdminOrg[i]);
            } else {
                orgLongNumberSb.append(REGEX_ORGLONGNUMBER_SPLIT).append(subAdminOrg[i]);
            }
        }
        return orgLongNumberSb.toString();
    }
    

    /**
     * 获取管理组织的所有下级管理组织（直到末级）
     * 
     * @param topOrgId 管理组织Id
     * @return 下级管理组织列表
     */
    public static List<Map<String, Object>> getAllSubAdminOrg(Long topOrgId) {
        List<Long> topOrgIds = new ArrayList<>(1);
        topOrgIds.add(topOrgId);
        // Wraps the single id in a list and queries as of the current date.
        return getAllSubAdminOrg(topOrgIds, new Date());
    }

    /**
     * 获取管理组织的所有下级管理组织（直到末级）
     * 
     * @param topOrgIds 管理组织Id
     * @param searchDate 查询日期
     * @return 下级管理组织列表
     */
    public static List<Map<String, Object>> getAllSubAdminOrg(List<Long> topOrgIds, Date searchDate) {
        // Passes topOrgIds, searchDate and null as the three service arguments, and casts the
        // untyped result to a list of maps.
        List<Map<String, Object>> adminOrgMapList = (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService(
                "haos",
                "IHAOSBatchAdminOrgInfoQueryService", "querySubOrgToList",
                new Object[] { topOrgIds, searchDate,
                        null });
        return adminOrgMapList;
    }
    
    /**
     * 
     * 获取单个组织的结构
     * 
     * @param adminorgId
     * @return 组织结构数据
     */
    public static Map<String, Object> getAdminOrgDataMap(Long adminorgId) {
        List<Long> adminorgIds = new  ArrayList<>(1);
        adminorgIds.add(adminorgId);
        Map<String, Map<String,Object>> orgMap = 
                (Map<String, Map<String,Object>>) SWCMServiceUtils.invokeHRMPService(
                "haos", 
                "IHAOSBatchAdminOrgInfoQueryService", 
                "queryOrgStructToMap", 
                new Object[] {adminorgIds,new Date(),true });
        // The result map is keyed by the id as a string, so the Long is converted first; an id
        // missing from the result yields null.
        Map<String,Object> orgStructMap = orgMap.get(String.valueOf(adminorgId));
        return orgStructMap;
    }  
}
