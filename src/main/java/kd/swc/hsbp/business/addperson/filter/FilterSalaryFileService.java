/*
 * Selects, for a payroll task, which salary files take part and which version of each file to use.
 * filterSalaryFileVoList runs everything in order: it queries file versions whose effective range
 * overlaps the task period, then splits them by calculation style. Files of styles without
 * business items are kept outright. Files of styles with business items are kept only when unused
 * nonrecurring or attendance business data for those items falls in the task's dates. The result
 * keeps, per file, the newest version and a DataSrcEnum telling which route matched it.
 */
package kd.swc.hsbp.business.addperson.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.MatchedSalaryFileVO;

import org.apache.commons.collections.MapUtils;

/**
 * Each instance serves one task and one set of inputs. Every call to filterSalaryFileVoList or
 * filterSalaryFileVIdList queries the data again.
 */
public class FilterSalaryFileService {
    private static final Log logger = LogFactory.getLog(FilterSalaryFileService.class);
    private List<Long> salaryFileIdList;
    private CalPayRollTaskVO calPayRollTaskVO;
    /**
     * Maps each calculation style id to the business item ids that its files must have data for; a
     * style with a null or empty list here never lets a file through.
     */
    private Map<Long, List<Long>> salaryStyleWithBizItemMap;
    /**
     * Styles whose files match by style alone. A style id present both here and in
     * salaryStyleWithBizItemMap is treated as one without business items, because
     * separateSalaryFileHisWithBizData tests this set first.
     */
    private Set<Long> salaryStyleWithoutBizItemSet;
    /**
     * Only the first element is ever added to the version query; the rest are ignored.
     */
    private List<QFilter> authorizedFilterList;
    /**
     * Installed on the running thread at the start of filterSalaryFileVoList, so the data queries
     * run under that context on whatever thread calls it.
     */
    private RequestContext requestContext;

    /**
     * Stores the given collections and task as they are, with no copy, so later changes by the
     * caller are seen by the next filter run.
     */
    public FilterSalaryFileService(CalPayRollTaskVO calPayRollTaskVO, List<Long> salaryFileIdList,
                                   Map<Long, List<Long>> salaryStyleWithBizItemMap,
                                   Set<Long> salaryStyleWithoutBizItemSet, List<QFilter> authorizedFilterList,
                                   RequestContext requestContext) {
        this.calPayRollTaskVO = calPayRollTaskVO;
        this.salaryFileIdList = salaryFileIdList;
        this.salaryStyleWithBizItemMap = salaryStyleWithBizItemMap;
        this.salaryStyleWithoutBizItemSet = salaryStyleWithoutBizItemSet;
        this.authorizedFilterList = authorizedFilterList;
        this.requestContext = requestContext;
    }

    /**
     * Reruns the whole filter and keeps only the chosen version ids, dropping nulls and
     * duplicates, in the order the result map yields them.
     */
    public List<Long> filterSalaryFileVIdList() {
        return filterSalaryFileVoList().stream().map(MatchedSalaryFileVO::getFileVId).filter(Objects::nonNull)
                .distinct().collect(Collectors.toList());
    }

    public List<MatchedSalaryFileVO> filterSalaryFileVoList() {
        long startTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        logger.info("FilterSalaryFileService.filterSalaryFileVoList begin: taskId = {}, thread name = {}",
                calPayRollTaskVO.getId(), threadName);
        // Must come before any query below, since each SWCDataServiceHelper call runs on this
        // thread.
        RequestContext.copyAndSet(requestContext);
        // The version query takes both kinds of style, so one query covers every file the task may
        // keep.
        ArrayList<Long> sumSalaryStyleIdList = new ArrayList<>(salaryStyleWithBizItemMap.keySet());
        sumSalaryStyleIdList.addAll(salaryStyleWithoutBizItemSet);
        List<DynamicObject> salaryFileHisDyList = querySalaryFileHis(calPayRollTaskVO, salaryFileIdList, sumSalaryStyleIdList);
        // Four maps filled by separateSalaryFileHisWithBizData and read by
        // filterLastSalaryFileMap: version id to start date, file id to chosen result, style to
        // (file id to version id), and file id to employee id.
        Map<Long, Date> salaryHisFileBsedMap = new HashMap<>(10000);
        Map<Long, MatchedSalaryFileVO> lastSalaryFileMap = new HashMap<>(10000);
        Map<Long, Map<Long, Long>> salaryFileHisInfoGroupByStyleMap = new HashMap<>(salaryStyleWithBizItemMap.size());
        Map<Long, Long> salaryFileIdToEmployeeIdMap = new HashMap<>(16);
        separateSalaryFileHisWithBizData(salaryFileHisDyList, salaryHisFileBsedMap, lastSalaryFileMap,
                salaryFileHisInfoGroupByStyleMap, salaryFileIdToEmployeeIdMap);
        filterLastSalaryFileMap(salaryHisFileBsedMap, lastSalaryFileMap, salaryFileHisInfoGroupByStyleMap,
                salaryFileIdToEmployeeIdMap);

        long costTime = System.currentTimeMillis() - startTime;
        logger.info("FilterSalaryFileService.filterSalaryFileVoList end: taskId = {}," +
                        " thread name = {}, cost time = {}, sub size is {}",
                calPayRollTaskVO.getId(), threadName, costTime, lastSalaryFileMap.size());
        // lastSalaryFileMap is keyed by file id, so each file appears at most once in the result.
        return new ArrayList<>(lastSalaryFileMap.values());
    }

    /**
     * Merges files that match through business data into lastSalaryFileMap, which already holds
     * the style-only matches. It works style by style, keeping the newest version and updating
     * DataSrcEnum.
     */
    private void filterLastSalaryFileMap(Map<Long, Date> salaryHisFileBsedMap,
                                         Map<Long, MatchedSalaryFileVO> lastSalaryFileMap,
                                         Map<Long, Map<Long, Long>> salaryFileHisInfoGroupByStyleMap,
                                         Map<Long, Long> salaryFileIdToEmployeeIdMap) {
        String threadName = Thread.currentThread().getName();
        logger.info("FilterSalaryFileService.filterLastSalaryFileMap begin: taskId = {}, thread name = {}",
                calPayRollTaskVO.getId(), threadName);
        long startTime = System.currentTimeMillis();
        for (Map.Entry<Long, Map<Long, Long>> salaryFileHisInfo : salaryFileHisInfoGroupByStyleMap.entrySet()) {
            Long calStyleId = salaryFileHisInfo.getKey();
            List<Long> bizDataItemList = salaryStyleWithBizItemMap.get(calStyleId);
            // A style with no business items can never enable a file, so its grouped versions are
            // dropped.
            if (bizDataItemList == null || bizDataItemList.isEmpty()) {
                continue;
            }
            Map<Long, Long> salaryFileHisMap = salaryFileHisInfo.getValue();
            // Nonrecurring data is searched only for this style's files, but attendance data is
            // searched for every file with business items across all styles. Files outside this
            // style then get a null version from salaryFileHisMap, find no date and are skipped.
            Set<Long> enableSalaryFileIdSet = filterSalaryFileSeparateByStyleIdSet(calPayRollTaskVO, bizDataItemList,
                    salaryFileHisMap.keySet());
            Set<Long> enableSalaryFileIdSetByAttBizData = filterSalaryFileByAttBizDataSeparateByStyleIdSet(calPayRollTaskVO,
                    bizDataItemList, salaryFileIdToEmployeeIdMap);
            // A file enabled by either kind of business data counts once, as the set removes
            // duplicates.
            enableSalaryFileIdSet.addAll(enableSalaryFileIdSetByAttBizData);
            Date currDate, oldDate;
            // keep, per salary file, the version with the latest start date
            for (Long enableSalaryFileId : enableSalaryFileIdSet) {
                Long currSalaryFileVid = salaryFileHisMap.get(enableSalaryFileId);
                // A null version id or a version with no start date cannot be compared, so that
                // file is passed over for this style.
                if ((currDate = salaryHisFileBsedMap.get(currSalaryFileVid)) == null) {
                    continue;
                }
                MatchedSalaryFileVO matchedSalaryFileVO = lastSalaryFileMap.get(enableSalaryFileId);
                // A file already kept by style alone that also matches here becomes MATCH_BOTH,
                // even if its stored version is newer and is kept below.
                if (matchedSalaryFileVO != null &&
                        matchedSalaryFileVO.getDataSrcEnum() == MatchedSalaryFileVO.DataSrcEnum.ONLY_FROM_SALARY_TYPE) {
                    matchedSalaryFileVO.setDataSrcEnum(MatchedSalaryFileVO.DataSrcEnum.MATCH_BOTH);
                }
                // An existing version that starts on the same day or later wins, so ties keep the
                // first one stored. If the stored version has no date, the new one replaces it.
                if (matchedSalaryFileVO != null && (oldDate = salaryHisFileBsedMap.get(matchedSalaryFileVO.getFileVId())) != null &&
                        !currDate.after(oldDate)) {
                    continue;
                }
                // Example: file 7 kept by style alone with a version starting on the 1st, and this
                // style's version starting on the 15th, ends as MATCH_BOTH pointing at the 15th's
                // version.
                if (matchedSalaryFileVO == null) {
                    matchedSalaryFileVO = new MatchedSalaryFileVO(enableSalaryFileId, currSalaryFileVid,
                            MatchedSalaryFileVO.DataSrcEnum.FROM_BIZ_DATA);
                    lastSalaryFileMap.put(enableSalaryFileId, matchedSalaryFileVO);
                } else {
                    // A file first found through business data stays FROM_BIZ_DATA when a later
                    // style offers a newer version. Any other source becomes MATCH_BOTH.
                    if (matchedSalaryFileVO.getDataSrcEnum() != MatchedSalaryFileVO.DataSrcEnum.FROM_BIZ_DATA) {
                        matchedSalaryFileVO.setDataSrcEnum(MatchedSalaryFileVO.DataSrcEnum.MATCH_BOTH);
                    } else {
                        matchedSalaryFileVO.setDataSrcEnum(MatchedSalaryFileVO.DataSrcEnum.FROM_BIZ_DATA);
                    }
                    matchedSalaryFileVO.setFileVId(currSalaryFileVid);
                }
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        logger.info("FilterSalaryFileService.filterLastSalaryFileMap end: taskId = {}, thread name = {}, cost time = {}",
                calPayRollTaskVO.getId(), threadName, costTime);
    }

    /**
     * Sorts each queried version row by the kind of its style. Files of styles without business
     * items go straight into the result with their newest version. Files of the other styles are
     * grouped by style for filterLastSalaryFileMap, together with the employee of each file.
     */
    private void separateSalaryFileHisWithBizData(List<DynamicObject> salaryFileHisDyList,
                                                  Map<Long, Date> salaryHisFileBsedMap,
                                                  Map<Long, MatchedSalaryFileVO> salaryFileWithoutBizItemMap,
                                                  Map<Long, Map<Long, Long>> salaryFileHisInfoGroupByStyleMap,
                                                  Map<Long, Long> salaryFileIdToEmployeeIdMap) {
        long startTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        logger.info("FilterSalaryFileService.separateSalaryFileHisWithBizData begin: taskId = {}, thread name = {}",
                calPayRollTaskVO.getId(), threadName);
        // Row order matters only for ties: in the grouped map a later row for the same file and
        // style overwrites an earlier one.
        for (DynamicObject salaryFileHisDyObj : salaryFileHisDyList) {
            Long salaryFileVId = salaryFileHisDyObj.getLong("id");
            Long salaryFileId;
            salaryFileId = salaryFileHisDyObj.getLong("boid");
            // Every version's start date is recorded, including those of business-item styles,
            // since filterLastSalaryFileMap compares dates across both groups.
            salaryHisFileBsedMap.put(salaryFileVId, salaryFileHisDyObj.getDate("bsed"));
            Long salaryStyleId = salaryFileHisDyObj.getLong("salarycalcstyle.id");
            Date oldVidBsed, newVidBsed;
            if (salaryStyleWithoutBizItemSet.contains(salaryStyleId)) {
                // A version without a start date is never kept by style alone.
                if ((newVidBsed = salaryHisFileBsedMap.get(salaryFileVId)) == null) {
                    continue;
                }
                MatchedSalaryFileVO matchedSalaryFileVO = salaryFileWithoutBizItemMap.get(salaryFileId);
                // The new version replaces the stored one only if there is none, the stored one
                // has no start date, or the stored one starts strictly earlier. Example: stored
                // starts on the 1st and new starts on the 1st, so the stored one stays.
                boolean isValid = matchedSalaryFileVO == null ||
                        (oldVidBsed = salaryHisFileBsedMap.get(matchedSalaryFileVO.getFileVId())) == null ||
                        oldVidBsed.before(newVidBsed);
                if (isValid) {
                    if (matchedSalaryFileVO != null) {
                        matchedSalaryFileVO.setFileVId(salaryFileVId);
                    } else {
                        matchedSalaryFileVO = new MatchedSalaryFileVO(salaryFileId, salaryFileVId, MatchedSalaryFileVO.DataSrcEnum.ONLY_FROM_SALARY_TYPE);
                        salaryFileWithoutBizItemMap.put(salaryFileId, matchedSalaryFileVO);
                    }
                }
            } else {
                // One inner map per style, keyed by file id, so a file whose versions carry
                // different styles is checked once under each style.
                Map<Long, Long> salaryFileInfoMap = salaryFileHisInfoGroupByStyleMap.
                        computeIfAbsent(salaryStyleId, key -> new HashMap<>(16));
                Long oldVid = salaryFileInfoMap.get(salaryFileId);
                newVidBsed = salaryHisFileBsedMap.get(salaryFileVId);
                if (oldVid == null || (oldVidBsed = salaryHisFileBsedMap.get(oldVid)) == null ||
                        (newVidBsed != null && !newVidBsed.before(oldVidBsed))) {
                    salaryFileInfoMap.put(salaryFileId, salaryFileVId);
                }
                // Keyed by file id, so the last row seen for a file fixes its employee for the
                // attendance check.
                salaryFileIdToEmployeeIdMap.put(salaryFileId, salaryFileHisDyObj.getLong("employee.id"));
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        logger.info("FilterSalaryFileService.separateSalaryFileHisWithBizData end: taskId = {}, thread name = {}, " +
                        "cost time = {}",
                calPayRollTaskVO.getId(), threadName, costTime);

    }

    /**
     * Loads version rows of the given files whose effective range overlaps the task period,
     * limited to the given styles and, if present, the first authorization filter. Only the fields
     * read by separateSalaryFileHisWithBizData are selected. It never returns null.
     */
    public List<DynamicObject> querySalaryFileHis(CalPayRollTaskVO calPayRollTask,
                                                  List<Long> salaryFileBoIdList,
                                                  List<Long> sumSalaryStyleIdList) {
        String threadName = Thread.currentThread().getName();
        logger.info("FilterSalaryFileService.querySalaryFileHis begin: taskId = {}, thread name = {}",
                calPayRollTaskVO.getId(), threadName);
        long startTime = System.currentTimeMillis();

        Date calPeriodEndTime = calPayRollTask.getEnddate();
        Date calPeriodStartTime = calPayRollTask.getStartdate();
        // salaryFileBoIdList is matched against boid, so callers pass file ids, and each may yield
        // several version rows.
        QFilter qFilter = new QFilter("boid", "in", salaryFileBoIdList);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter payStatusFilter = new QFilter("paystatus", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        // Together with the next filter this keeps versions that overlap the period. Example: a
        // period from the 1st to the 31st keeps a version running from the 20th of the prior month
        // to the 5th, but not one ending the day before the 1st.
        QFilter bsedFilter = new QFilter("bsed", "<=", calPeriodEndTime);
        QFilter bsledFilter = new QFilter("bsled", ">=", calPeriodStartTime);
        QFilter salaryCalStyleFilter = new QFilter("salarycalcstyle.id", "in", sumSalaryStyleIdList);
        qFilter.and(payStatusFilter);
        qFilter.and(dataStatusFilter);
        qFilter.and(bsedFilter);
        qFilter.and(bsledFilter);
        qFilter.and(salaryCalStyleFilter);
        // Only the first authorization filter is applied, and only when the list is not empty.
        if (!this.authorizedFilterList.isEmpty()) {
            qFilter.and(authorizedFilterList.get(0));
        }

        SWCDataServiceHelper salaryFileHisHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFileHisDyArr = salaryFileHisHelper.queryOriginalArray(
                "id," +
                        "boid," +
                        "salarycalcstyle.id," +
                        "bsed," +
                        "employee.id",
                qFilter.toArray());
        // An empty result returns early, so the end log line is skipped.
        if (SWCArrayUtils.isEmpty(salaryFileHisDyArr)) {
            return new ArrayList<>(0);
        }
        long costTime = System.currentTimeMillis() - startTime;
        logger.info("FilterSalaryFileService.querySalaryFileHis end: taskId = {}, thread name = {}, cost time = {}",
                calPayRollTaskVO.getId(), threadName, costTime);
        // The list is fixed-size and backed by the query array, so callers cannot add to or remove
        // from it.
        return Arrays.asList(salaryFileHisDyArr);
    }

    /**
     * Returns the files that share an assignment with unused, status "C" nonrecurring business
     * data for the given items, with a start date inside the task period. Returns an empty set
     * when there are no files or no items.
     */
    private Set<Long> filterSalaryFileSeparateByStyleIdSet(CalPayRollTaskVO calPayRollTaskVO,
                                                           List<Long> bizDataItemList,
                                                           Set<Long> salaryFileIdSet) {
        long startTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        logger.info("FilterSalaryFileService.filterSalaryFileForDetailStyle begin: taskId = {}, thread name = {}",
                calPayRollTaskVO.getId(), threadName);
        if (salaryFileIdSet.isEmpty() || bizDataItemList.isEmpty()) {
            return new HashSet<>(0);
        }
        // The period ends are passed through replaceDateTime with "00:00:00" and "23:59:59" before
        // being used as startdate bounds on both sides.
        Date taskStartDate = HandleProrationHelper.replaceDateTime(calPayRollTaskVO.getStartdate(), "00:00:00");
        Date taskEndDate = HandleProrationHelper.replaceDateTime(calPayRollTaskVO.getEnddate(), "23:59:59");
        // The business data is found by assignment, not by file, so the given file ids are first
        // turned into their assignments.
        Set<Long> assignmentIdSet = getAssignmentIdSet(salaryFileIdSet);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("assignment.id", "in", assignmentIdSet);
        filter.and("bizitem.id", "in", bizDataItemList);
        filter.and("usagecount", "=", Integer.valueOf(0));
        filter.and("startdate", ">=", taskStartDate);
        filter.and("startdate", "<=", taskEndDate);
        filter.and("status", "=", "C");
        DynamicObjectCollection nonRecurBizDataColl = helper.queryOriginalCollection(
                "id" + "," +
                        "payrollgroup" + "." + "id" + "," +
                        "assignment" + "." + "id",
                filter.toArray());
        Set<Long> enableSalaryFileIdSet;
        if (CollectionUtils.isEmpty(nonRecurBizDataColl)) {
            enableSalaryFileIdSet = new HashSet<>(0);
        } else {
            // Each business data row maps to the files of its assignment and payroll group. Only
            // the union of those files is needed here, not which row enabled which file.
            Map<Long, List<Long>> bizDataSalaryFileMap = assembleBizDataSalaryFileMap(new ArrayList<>(nonRecurBizDataColl));
            enableSalaryFileIdSet = new HashSet<>(0);
            for (List<Long> salaryfileIds : bizDataSalaryFileMap.values()) {
                enableSalaryFileIdSet.addAll(salaryfileIds);
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        logger.info("FilterSalaryFileService.filterSalaryFileSeparateByStyleIdSet end: taskId = {}, thread name = {}, " +
                        "cost time = {}",
                calPayRollTaskVO.getId(), threadName, costTime);
        return enableSalaryFileIdSet;
    }

    /**
     * Looks up the assignment of each given file id. The set merges files that share an
     * assignment.
     */
    private Set<Long> getAssignmentIdSet(Set<Long> salaryFileIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", salaryFileIdSet);
        DynamicObjectCollection salaryFileColl = helper.queryOriginalCollection("id,assignment.id", filter.toArray());
        return salaryFileColl.stream().map(salaryFileDy -> salaryFileDy.getLong("assignment.id")).collect(Collectors.toSet());
    }

    /**
     * Returns the files whose employee has unused, status "C" attendance business data for the
     * given items within the task's attendance period. It returns an empty set when attendance is
     * off for the task, no items are given or there are no files.
     */
    private Set<Long> filterSalaryFileByAttBizDataSeparateByStyleIdSet(CalPayRollTaskVO calPayRollTaskVO,
                                                                       List<Long> bizDataItemList,
                                                                       Map<Long, Long> salaryFileIdToEmployeeIdMap) {
        long startTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        logger.info("FilterSalaryFileService.filterSalaryFileByAttBizDataSeparateByStyleIdSet begin: taskId = {}," +
                        " thread name = {}",
                calPayRollTaskVO.getId(), threadName);
        // isEnableAtt is checked last, so the attendance dates are read only when attendance is
        // on.
        if (salaryFileIdToEmployeeIdMap.isEmpty() || bizDataItemList.isEmpty() || !calPayRollTaskVO.isEnableAtt()) {
            return new HashSet<>(0);
        }
        Date attStartDate = HandleProrationHelper.replaceDateTime(calPayRollTaskVO.getAttStartDate(), "00:00:00");
        Date attEndDate = HandleProrationHelper.replaceDateTime(calPayRollTaskVO.getAttEndDate(), "23:59:59");

        SWCDataServiceHelper attBizDataDetailHelper = new SWCDataServiceHelper("hsas_attbizdatadetail");
        SWCDataServiceHelper attBizDataSummaryHelper = new SWCDataServiceHelper("hsas_attbizdatasummary");
        // The filter is built by employee, so every file of a matching employee is enabled,
        // whatever its style.
        QFilter filter = new QFilter("employee.id", "in", salaryFileIdToEmployeeIdMap.values());
        filter.and("attbizitem.id", "in", bizDataItemList);
        filter.and("usagecount", "=", Integer.valueOf(0));
        filter.and("attstartdate", ">=", attStartDate);
        filter.and("attenddate", "<=", attEndDate);
        filter.and("auditstatus", "=", "C");
        // Detail and summary records are queried with the same filter, and a match in either one
        // is enough.
        DynamicObjectCollection attBizDataDetails = attBizDataDetailHelper.queryOriginalCollection("employee" + "." + "id", filter.toArray());
        DynamicObjectCollection attBizDataSummarys = attBizDataSummaryHelper.queryOriginalCollection("employee" + "." + "id", filter.toArray());
        Set<Long> enableSalaryFileIdSet = new HashSet<>(salaryFileIdToEmployeeIdMap.size());

        // Stays null when neither query returns rows, and then no file is added.
        Set<Long> enableEmployeeIdSet = null;
        if (!CollectionUtils.isEmpty(attBizDataDetails)) {
            enableEmployeeIdSet = attBizDataDetails.stream().map(attBizDataDetail ->
                    attBizDataDetail.getLong("employee.id")).collect(Collectors.toSet());
        }
        if (!CollectionUtils.isEmpty(attBizDataSummarys)) {
            if (enableEmployeeIdSet == null) {
                enableEmployeeIdSet = attBizDataSummarys.stream().map(attBizDataSummary ->
                        attBizDataSummary.getLong("employee.id")).collect(Collectors.toSet());
            } else {
                enableEmployeeIdSet.addAll(attBizDataSummarys.stream().map(attBizDataSummary ->
                        attBizDataSummary.getLong("employee.id")).collect(Collectors.toSet()));
            }
        }
        if (enableEmployeeIdSet != null) {
            for (Map.Entry<Long, Long> entry : salaryFileIdToEmployeeIdMap.entrySet()) {
                if (enableEmployeeIdSet.contains(entry.getValue())) {
                    enableSalaryFileIdSet.add(entry.getKey());
                }
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        logger.info("FilterSalaryFileService.filterSalaryFileSeparateByStyleIdSet end: taskId = {}, thread name = {}, " +
                        "cost time = {}",
                calPayRollTaskVO.getId(), threadName, costTime);
        return enableSalaryFileIdSet;
    }

    /**
     * Maps each business data row id to the current salary files of its assignment. Rows are
     * expected to carry id, payrollgroup.id and assignment.id. Only files with status "C" that
     * pass addHisCurrFilter are used. A row whose assignment has no such file still gets an entry
     * with an empty list.
     */
    public static Map<Long, List<Long>> assembleBizDataSalaryFileMap(List<DynamicObject> validDyList) {
        Map<Long, List<Long>> bizDataSalaryFileMap = new HashMap<>(validDyList.size());
        // Assignment id to (payroll group id to file id). Two files with the same assignment and
        // group keep only the last one read.
        Map<Long, Map<Long, Long>> assignGrpFileMap = new HashMap<>(validDyList.size());

        Set<Long> assignmentIdSet = validDyList.stream()
                .map(single -> single.getLong("assignment.id")).collect(Collectors.toSet());

        // One query for all assignments in the rows, rather than one per row.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("assignment.id", "in", assignmentIdSet);
        filter.and("status", "=", "C");
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection fileObjs = helper.queryOriginalCollection("id,assignment.id,payrollgroup.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(fileObjs)) {
            logger.info("bizDataSalaryFileMap:{}", bizDataSalaryFileMap);
            return bizDataSalaryFileMap;
        }
        // Builds the lookup before the loop over rows so each row needs only map reads.
        for (DynamicObject fileObj : fileObjs) {
            Map<Long, Long> grpFileMap = assignGrpFileMap.computeIfAbsent(fileObj.getLong("assignment.id"), single -> new HashMap<>(16));
            grpFileMap.put(fileObj.getLong("payrollgroup.id"), fileObj.getLong("id"));
        }

        for (DynamicObject validObj : validDyList) {
            Long bizDataId = validObj.getLong("id");
            Long payrollgroupId = validObj.getLong("payrollgroup.id");
            Long assignmentId = validObj.getLong("assignment.id");
            // Rows that share an id share one list, so their files add up.
            List<Long> fileIdList = bizDataSalaryFileMap.computeIfAbsent(bizDataId, single -> new ArrayList<>(10));

            Map<Long, Long> grpFileMap = assignGrpFileMap.get(assignmentId);

            // without a payroll group, every salary file of the assignment matches
            if (MapUtils.isNotEmpty(grpFileMap)) {
                // A positive payroll group matches only that group's file. Otherwise every file of
                // the assignment matches. Example: assignment 5 has file 100 in group 1 and file
                // 101 in group 2. A row with group 2 gets [101], and a row with group 0 gets [100,
                // 101].
                if (payrollgroupId > 0) {
                    Long fileId = grpFileMap.get(payrollgroupId);
                    if (fileId != null) {
                        fileIdList.add(fileId);
                    }
                } else {
                    fileIdList.addAll(grpFileMap.values());
                }
            }
        }

        logger.info("bizDataSalaryFileMap:{}", bizDataSalaryFileMap);
        return bizDataSalaryFileMap;
    }

}
