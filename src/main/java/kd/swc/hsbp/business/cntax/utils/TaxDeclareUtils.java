/*
 * Saves the result of a tax declaration run. It writes one hsas_taxrecorddetail row holding the
 * counts for a detail id, and one hsas_taxrecordfail row for each failed item, linked to that row
 * by taxrcddetailid. Failure entries are maps keyed by an item id. The short fail-data overload
 * fills in any missing employee ids from hsas_calperson, then the long overload builds and saves
 * the rows.
 */
package kd.swc.hsbp.business.cntax.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class TaxDeclareUtils {

	public static void genTaxRecordDetail(Long detailId, long calTaskId, Date createTime, Long userId, int total, int success, int fail,
			String operateType) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxrecorddetail");
		QFilter filter = new QFilter("id", "=", detailId);
		DynamicObject taxRecordDetail = helper.loadOne("id,totalcount,sucesscount,failcount,modifytime,modifier",
				new QFilter[] { filter });
		// No row with this id exists yet, so it is created under the caller's detailId; later
		// calls with the same id then update this row instead of adding another.
		if (taxRecordDetail == null) {
			taxRecordDetail = helper.generateEmptyDynamicObject();
			taxRecordDetail.set("id", detailId);
			taxRecordDetail.set("number", CodeRuleHelper.getNumber(taxRecordDetail, null));
			taxRecordDetail.set("caltask_id", calTaskId);
			taxRecordDetail.set("createtime", createTime);
			taxRecordDetail.set("creator", userId);
			taxRecordDetail.set("modifytime", createTime);
			taxRecordDetail.set("modifier", userId);
			taxRecordDetail.set("totalcount", success + fail);
			taxRecordDetail.set("sucesscount", success);
			taxRecordDetail.set("failcount", fail);
			taxRecordDetail.set("operatetype", operateType);
		} else {
			// Counts replace the stored values and are not added to them, so each call must pass
			// the run's full totals; success 8 and fail 2 leave totalcount 10 whatever was stored
			// before. createTime also serves as the modify time.
			taxRecordDetail.set("totalcount", success + fail);
			taxRecordDetail.set("sucesscount", success);
			taxRecordDetail.set("failcount", fail);
			taxRecordDetail.set("modifytime", createTime);
			taxRecordDetail.set("modifier", userId);
		}
		helper.saveOne(taxRecordDetail);
	}

	public static void genTaxRecordFailData(long taxRecordDetailId, Map<Long, Map<String, Object>> errorDataMap, Date createTime,
			Long userId, Map<Long, String> failMap) {
		Map<Long, Long> calPersonToEmployeeMap = new HashMap<>(errorDataMap.size());
		Set<Long> needQueryCalPersonIds = new HashSet<>(errorDataMap.size());
		for (Entry<Long, Map<String, Object>> entry : errorDataMap.entrySet()) {
			Long calPersonId = MapUtils.getLong(entry.getValue(), "calPersonId");
			Long employeeId = MapUtils.getLong(entry.getValue(), "employeeId");
			// An employee id of null or 0 counts as missing, and the entry is resolved through its
			// calPersonId; an entry with neither id stays unresolved.
			if (employeeId == null || employeeId == 0L) {
				if (calPersonId != null) {
					needQueryCalPersonIds.add(calPersonId);
				}
			} else {
				calPersonToEmployeeMap.put(calPersonId, employeeId);
			}
		}

		if (!needQueryCalPersonIds.isEmpty()) {
			SWCDataServiceHelper calPersoHelper = new SWCDataServiceHelper("hsas_calperson");
			QFilter filter = new QFilter("id", "in", needQueryCalPersonIds);
			// One batch query covers all unresolved cal persons; an id the query does not return
			// stays unmapped and ends with a null employee.
			DynamicObjectCollection calPersonColl = calPersoHelper.queryOriginalCollection("id,employee.id", new QFilter[] { filter });
			if (calPersonColl != null) {
				for (DynamicObject dy : calPersonColl) {
					calPersonToEmployeeMap.put(dy.getLong("id"), dy.getLong("employee.id"));
				}
			}
		}

		genTaxRecordFailData(taxRecordDetailId, errorDataMap, createTime, userId, failMap, calPersonToEmployeeMap);
	}

	public static void genTaxRecordFailData(long taxRecordDetailId, Map<Long, Map<String, Object>> errorDataMap, Date createTime,
			Long userId, Map<Long, String> failMap, Map<Long, Long> calPersonToEmployeeMap) {

		// A null map is treated as empty, so every entry then has to carry its own employee id.
		calPersonToEmployeeMap = calPersonToEmployeeMap == null ? Maps.newHashMapWithExpectedSize(0) : calPersonToEmployeeMap;
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxrecordfail");
		List<DynamicObject> taxRecordFailList = new ArrayList<>(errorDataMap.size());

		for (Entry<Long, Map<String, Object>> entry : errorDataMap.entrySet()) {
			DynamicObject taxRecordFailObj = helper.generateEmptyDynamicObject();
			taxRecordFailObj.set("taxrcddetailid", taxRecordDetailId);
			Map<String, Object> errorMap = entry.getValue();
			if (errorMap == null || errorMap.size() == 0) { // MAP全部为空，不处理。
				continue;
			}

			Long calPersonId = MapUtils.getLong(errorMap, "calPersonId");
			Long employeeId = MapUtils.getLong(errorMap, "employeeId");
			// The entry's own employee id is used first; if it is 0 or null, the resolved map is
			// used instead, so employeeId 0 with calPersonId 55 mapped to 900 stores 900.
			employeeId = employeeId == null || employeeId == 0L ? calPersonToEmployeeMap.get(calPersonId) : employeeId;
			taxRecordFailObj.set("employee_id", employeeId);

			String errorMsg = (String) errorMap.get("errorMsg");
			taxRecordFailObj.set("failreason", errorMsg);
			taxRecordFailObj.set("failtype", errorMap.get("failType"));
			taxRecordFailObj.set("createtime", createTime);
			taxRecordFailObj.set("creator", userId);
			taxRecordFailObj.set("modifytime", createTime);
			taxRecordFailObj.set("modifier", userId);
			taxRecordFailList.add(taxRecordFailObj);

			// Only entries that produced a row are reported back in failMap, under the same key as
			// in errorDataMap; empty error maps were skipped above and never appear here.
			failMap.put(entry.getKey(), errorMsg);
		}

		// All rows are written in one save call after the loop.
		helper.save(taxRecordFailList.toArray(new DynamicObject[taxRecordFailList.size()]));
	}

}
