/*
 * Decides which salary files in a calculation task satisfy a rule's conditions, and appends the
 * vids of the matching files to a list the caller supplies. filterFilev runs the steps in a fixed
 * order. First, queryFile loads the files and derives their employee, position-relation,
 * assignment and main-assignment ids. Next, queryData uses those ids to bulk-load each entity
 * named in the rule's entity/field map into caches keyed by id or by composite strings. packInfo
 * then flattens, for each file, the current row of each entity into one map keyed "entity.field",
 * and an extension plugin may process those maps. Finally each condition is judged into a per-file
 * result map, and the rule's bracket/and/or expression is evaluated over those results.
 */
package kd.swc.hsbp.business.addperson.rulefilte;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin;
import kd.sdk.swc.hsas.common.events.calperson.AfterQueryDataForRuleEventArgs;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCBooleanPareUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionExpressInfo;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

/**
 * Description 根据规则的增减员快速增减员的分析服务
 * 
 */
public class AnalysisRuleService {

    public static final Log log = LogFactory.getLog(AnalysisRuleService.class);

    /**
     * Salary file ids to analyse, copied from the constructor argument; queryFile reads the
     * hsas_salaryfile rows whose id is in this list.
     */
    private List<Long> fileVids;
    /**
     * Rule configuration mapping an entity number to the field names its conditions read. It
     * decides which entity queries queryData runs, which extra columns each query selects, and
     * which "entity.field" keys packInfo fills.
     */
    private Map<String, Set<String>> entityFiledMap;
    /**
     * Passed unchanged to JudeConditionHelper for every condition judgement.
     */
    private Map<String, Set<String>> subAdminOrgMap;

    //增减员服务，调用参数
    private List<Long> assignmentIds = new ArrayList<>(AddPersonByRuleHelper.BATCH_SIZE);
    /**
     * Filled by queryFile with one entry per loaded file, alongside empposorgrelIds and
     * assignmentIds. The lists keep duplicates and serve only as in-lists for the entity queries.
     */
    private List<Long> empolyeeIds = new ArrayList<>(AddPersonByRuleHelper.BATCH_SIZE);
    private List<Long> empposorgrelIds = new ArrayList<>(AddPersonByRuleHelper.BATCH_SIZE);
    /**
     * Maps a salary file vid to its main assignment id; built by getMainAssignment. A file whose
     * main assignment could not be found has no entry.
     */
    private Map<Long, Long> fileAssignmentMap;
    /**
     * Distinct values of fileAssignmentMap. The perserlen, trialperiod and terminationinfo queries
     * filter on these ids instead of the files' own assignments.
     */
    private List<Long> mainAssignmentIds = new ArrayList<>(AddPersonByRuleHelper.BATCH_SIZE);
    /**
     * Calculation period read from the task map. The end date selects the valid part-time-to-main
     * mapping, and several entity queries keep only rows whose range overlaps startDate..endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Tax period read from the task map; only the employeetaxcn overlap filter uses it.
     */
    private Date taxStartDate;
    private Date taxEndDate;

    /**
     * Task data. It supplies the period dates and the values of hsas_calpayrolltask fields, and it
     * is handed to every condition judgement.
     */
    private Map<String, Object> taskMap;

    //增减员服务，调用缓存
    private List<DynamicObject> filevObjs;
    /**
     * Caches filled by queryData, each holding a list of rows per key. List order follows the
     * query's sort, so where a query sorts by start date the last element is the latest-starting
     * row. This one is keyed by empposorgrel id, and employeeMap is keyed by employee id.
     */
    private Map<Long, List<DynamicObject>> empposorgrelMap;
    private Map<Long, List<DynamicObject>> employeeMap;
    /**
     * Keyed by "assignmentId_empstageId", using the file's own assignment.
     */
    private Map<String, List<DynamicObject>> empjobrelMap;
    private Map<Long, List<DynamicObject>> empentrelMap;
    /**
     * Keyed by "mainAssignmentId_empstageId", as are perserlenMap and terminationinfoMap, so they
     * match the lookups packInfo makes with the main assignment.
     */
    private Map<String, List<DynamicObject>> trialperiodMap;
    private Map<Long, List<DynamicObject>> assignmentMap;
    private Map<String, List<DynamicObject>> terminationinfoMap;
    private Map<String, List<DynamicObject>> perserlenMap;
    /**
     * Keyed by assignment id; holds at most one row per tax unit, namely the one with the latest
     * start date.
     */
    private Map<Long, List<DynamicObject>> employeetaxcnMap;
    /**
     * The rule: the conditions to judge, plus the bracketed expression that combines their results
     * by condition name.
     */
    private RuleConditionInfo conditionInfo;

    private String tid;
    /**
     * Output list owned by the caller; vids of files that satisfy the rule are appended and
     * nothing is removed.
     */
    private List<Long> filterList;

    public AnalysisRuleService(Map<String, Object> task, List<Long> fileIds, Map<String, Set<String>> entityFiledMap,
        RuleConditionInfo conditionInfo, List<Long> filterList, Map<String, Set<String>> subAdminOrgMap) {
        // fileIds is copied, while the other collections, including filterList, are kept by
        // reference. The task values are cast to Date, so those keys must hold a Date or null.
        this.taskMap = task;
        this.fileVids = new ArrayList<>(fileIds);
        this.startDate = (Date)task.get("startdate");
        this.endDate = (Date)task.get("enddate");
        this.taxStartDate = (Date)task.get("taxstartdate");
        this.taxEndDate = (Date)task.get("taxenddate");
        this.entityFiledMap = entityFiledMap;
        this.conditionInfo = conditionInfo;
        this.filterList = filterList;
        this.subAdminOrgMap = subAdminOrgMap;
    }

    /**
     * Runs the whole analysis for this batch. queryFile has to come before queryData because every
     * entity query filters on the id lists and main assignment ids it fills, and packInfo reads
     * only the caches queryData built.
     */
    public void filterFilev() {
        // Records the calling thread's id on this instance.
        this.tid = String.valueOf(Thread.currentThread().getId());
        // 查询数据
        queryFile();
        queryData();
        // 组装参数Map
        List<Map<String, Object>> infos = new ArrayList<>(AddPersonByRuleHelper.BATCH_SIZE);
        // 组装数据
        packInfo(infos);
        // 调用扩展插件
        callExtService(infos);
        // 逐一判断文件是否符合规则条件
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        judeFitFileByInfos(infos, conditionList);
    }

    /**
     * 过滤前，调用扩展插件处理数据
     * 
     * @param infos
     */
    private void callExtService(List<Map<String, Object>> infos) {
        // AnalysisRuleExtService is the default implementation passed to the proxy factory,
        // together with the extension-point interface and its name.
        ICalPersonAddExtPlugin analysisRuleExtService = new AnalysisRuleExtService();
        HRPluginProxy<ICalPersonAddExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(analysisRuleExtService,
            ICalPersonAddExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin", null);
        // The event carries the rule's entity/field map, the per-file info maps and the
        // calculation period dates.
        AfterQueryDataForRuleEventArgs event = new AfterQueryDataForRuleEventArgs(entityFiledMap, infos);
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        // 替换为业务调用
        hrPluginProxy.callReplaceIfPresent((extPlugin -> {
            extPlugin.afterQueryDataForRule(event);
            return null;
        }));
    }

    /**
     * Each file map is judged against every condition into a fresh result map (condition name to
     * outcome) before its expression is evaluated, so results never carry over from one file to
     * the next.
     */
    private void judeFitFileByInfos(List<Map<String, Object>> infos, List<ConditionInfo> conditionList) {
        for (Map<String, Object> data : infos) {
            Map<String, Boolean> resultMap = new HashMap<>(conditionList.size());
            for (ConditionInfo conditionInfo : conditionList) {
                JudeConditionHelper.judeCondition(data, resultMap, conditionInfo, subAdminOrgMap, taskMap);
            }
            // Reads the expression list from the conditionInfo field via this, not from the loop
            // variable of the same name used in the inner loop.
            List<ConditionExpressInfo> conditionExpressList = this.conditionInfo.getConditionExpressList();
            judeFileIsFit(data, resultMap, conditionExpressList);
        }
    }

    /**
     * 判断指定的薪资档案是否匹配
     * 
     * @param data 薪资数据
     * @param resultMap 每个条件的结果集
     * @param conditionExpressList 条件表达式
     */
    private void judeFileIsFit(Map<String, Object> data, Map<String, Boolean> resultMap,
        List<ConditionExpressInfo> conditionExpressList) {
        // 获取表达式,需要维护括号\and\or
        StringBuilder sb = getExpressStr(resultMap, conditionExpressList);
        // The string holds only brackets, true/false literals and & or | signs, for example
        // "(true&false)|true". SWCBooleanPareUtils.dealBrackets reduces it to one boolean.
        String resultRxpress = sb.toString();
        boolean isfit = SWCBooleanPareUtils.dealBrackets(resultRxpress);
        // 符合规则
        if (isfit) {
            // vid is the file id that packInfo stored for this map.
            filterList.add((Long)data.get("vid"));
        }
    }

    /**
     * 获取真伪判断表达式
     * 
     * @param resultMap 每个条件的结果集
     * @param conditionExpressList 条件表达式
     * @return 表达式
     */
    private StringBuilder getExpressStr(Map<String, Boolean> resultMap, List<ConditionExpressInfo> conditionExpressList) {
        // Each expression item adds, in order, its left bracket, its condition's result, its right
        // bracket and its connector. Example: the items ("(", c1, "", "and"), ("", c2, ")", "or"),
        // ("", c3, "", "") with c1 true, c2 false and c3 true produce "(true&false)|true".
        StringBuilder sb = new StringBuilder();
        for (ConditionExpressInfo conditionExpressInfo : conditionExpressList) {
            String leftBracket = conditionExpressInfo.getLeftBracket();
            String name = conditionExpressInfo.getName();
            String rightBracket = conditionExpressInfo.getRightBracket();
            String logical = conditionExpressInfo.getLogical();

            if (SWCStringUtils.isNotEmpty(leftBracket)) {
                sb.append(leftBracket);
            }
            // A name absent from resultMap, such as one that no judged condition produced, counts
            // as false instead of failing.
            Boolean result = resultMap.get(name);
            // 存在表达式中携带多余参数，需要直接置为false
            if (result == null) {
                result = Boolean.FALSE;
            }
            sb.append(result);
            if (SWCStringUtils.isNotEmpty(rightBracket)) {
                sb.append(rightBracket);
            }
            if (SWCStringUtils.isNotEmpty(logical)) {
                // Spaces are removed before the comparison, which is case-sensitive. Only exactly
                // "and" maps to &; any other non-empty connector becomes |.
                logical = logical.replaceAll(" ", "");
                if (SWCStringUtils.equals("and", logical)) {
                    sb.append('&');
                } else {
                    sb.append('|');
                }
            }
        }
        return sb;
    }

    /**
     * 组装获取到的条件相关字段数据，以便判断
     * 
     * @param infos
     */
    private void packInfo(List<Map<String, Object>> infos) {
        // Builds one map per loaded file, in filevObjs order, reading only the caches queryData
        // filled. Entities not in entityFiledMap add no keys, so conditions on them see no value.
        for (DynamicObject filevObj : filevObjs) {
            Map<String, Object> info = new HashMap<>(16);
            // The file id is stored as vid, the value later added to filterList.
            info.put("vid", filevObj.getLong("id"));
            Long employeeId = filevObj.getLong("employee.id");
            info.put("employee.id", employeeId);
            Long assignmentId = filevObj.getLong("assignment.id");
            // The file's own assignment id is stored under the key assignmentId.id.
            info.put("assignmentId.id", assignmentId);
            // 主任职id
            Long mainAssignmentId = fileAssignmentMap.get(filevObj.getLong("id"));
            // The period dates are added to every map, whatever the rule configures.
            info.put("caltask.enddate", endDate);
            info.put("caltask.startdate", startDate);
            // 任职经历关系 + 任职经历中任职经历id
            Long empposorgrelId = filevObj.getLong("empposorgrel.id");
            // The file's position relation supplies the empstage id used in most composite keys;
            // if the relation is missing, 0 is used.
            DynamicObject empposorgrel = getLastDy(empposorgrelMap.get(empposorgrelId));
            Long empstageId = empposorgrel == null ? 0L : empposorgrel.getLong("empstage.id");
            for (Map.Entry<String, Set<String>> entityFiledEntry : entityFiledMap.entrySet()) {
                String entity = entityFiledEntry.getKey();
                Set<String> fileds = entityFiledEntry.getValue();
                DynamicObject obj = null;
                switch (entity) {
                    case "hsas_salaryfile":
                        obj = filevObj;
                        break;
                    case "hsbs_employee":
                        List<DynamicObject> employees = employeeMap.get(employeeId);
                        obj = getLastDy(employees);
                        break;
                    case "hsbs_empposorgrel":
                        List<DynamicObject> empposorgrels = empposorgrelMap.get(empposorgrelId);
                        obj = getLastDy(empposorgrels);
                        break;
                    case "hsbs_empjobrel":
                        // Job relations are looked up by the file's own assignment and empstage,
                        // then narrowed to the latest row whose orgrelseq equals that of the
                        // file's position relation (0 when that relation is missing).
                        List<DynamicObject> empjobrels = empjobrelMap.get(assignmentId + "_" + empstageId);
                        DynamicObject empposorgrelObj = getLastDy(empposorgrelMap.get(empposorgrelId));
                        int orgrelSeq = 0;
                        if (empposorgrelObj != null) {
                            orgrelSeq = empposorgrelObj.getInt("orgrelseq");
                        }
                        obj = getLastEmpJobRelData(empjobrels, orgrelSeq);
                        break;
                    case "hsbs_empentrel":
                        List<DynamicObject> empentrels = empentrelMap.get(empstageId);
                        obj = getLastDy(empentrels);
                        break;
                    case "hsbs_perserlen":
                        // Service length, trial period and termination are looked up by the main
                        // assignment, so a file on a part-time assignment reads the values of its
                        // main assignment.
                        List<DynamicObject> perserlens = perserlenMap.get(mainAssignmentId + "_" + empstageId);
                        obj = getLastDy(perserlens);
                        break;
                    case "hsbs_trialperiod":
                        List<DynamicObject> trialperiods = trialperiodMap.get(mainAssignmentId + "_" + empstageId);
                        obj = getLastDy(trialperiods);
                        break;
                    case "hsbs_assignment":
                        List<DynamicObject> assignments = assignmentMap.get(assignmentId);
                        obj = getLastDy(assignments);
                        break;
                    case "hsbs_terminationinfo":
                        List<DynamicObject> terminationinfos = terminationinfoMap.get(mainAssignmentId + "_" + empstageId);
                        obj = getLastDy(terminationinfos);
                        break;
                    case "hsbs_employeetaxcn":
                        List<DynamicObject> employeetaxcns = employeetaxcnMap.get(assignmentId);
                        // Tax rows are used only when the assignment has exactly one distinct tax
                        // unit in the tax period; with none or with several, no employeetaxcn keys
                        // are added.
                        if (employeetaxcns != null && employeetaxcns.size() == 1) {
                            obj = employeetaxcns.get(0);
                        }
                        break;
                    default:
                        break;
                }
                // Each configured field becomes the key "entity.field". A referenced object is
                // reduced to its primary key, so conditions compare ids rather than objects.
                if (obj != null) {
                    for (String filed : fileds) {
                        Object filedValue = obj.get(filed);
                        if (filedValue instanceof DynamicObject) {
                            filedValue = ((DynamicObject)filedValue).getPkValue();
                        }
                        info.put(entity + "." + filed, filedValue);
                    }
                }
                // 计算任务字段取自任务数据
                if (SWCStringUtils.equals(entity, "hsas_calpayrolltask")) {
                    Set<String> taskFields = entityFiledMap.get("hsas_calpayrolltask");
                    if (taskFields != null) {
                        for (String taskField : taskFields) {
                            info.put(entity + "." + taskField, taskMap.get(taskField));
                        }
                    }
                }
            }

            infos.add(info);
        }
    }

    /**
     * Scans from the end, so with rows sorted by start date the latest-starting row with the given
     * orgrelseq is chosen. Returns null for an empty list or when no row matches.
     */
    private DynamicObject getLastEmpJobRelData(List<DynamicObject> dataList, int orgrelSeq) {
        if (SWCListUtils.isEmpty(dataList)) {
            return null;
        }
        DynamicObject obj = null;
        for (int index = dataList.size() - 1; index >= 0; index--) {
            obj = dataList.get(index);
            if (obj.getInt("orgrelseq") == orgrelSeq) {
                return obj;
            }
        }
        return null;
    }

    /**
     * 根据文件数据查询相关业务数据
     */
    private void queryData() {
        // Collects the empstage ids of the files' position relations, which the empjobrel,
        // empentrel, perserlen, trialperiod and terminationinfo queries filter on. The first
        // getEmpposorgrel call, with no extra fields, runs before the loop so this list is filled
        // whatever the iteration order of the map.
        List<Long> empstageIds = new ArrayList<>(10);
        // 重组需要查询的字段数据，批次查询
        // 员工任职表
        getEmpposorgrel(null, empstageIds);
        // 获取相关实体的数据
        for (Map.Entry<String, Set<String>> entityFiledEntry : entityFiledMap.entrySet()) {
            String entity = entityFiledEntry.getKey();
            Set<String> fileds = entityFiledEntry.getValue();
            switch (entity) {
                case "hsbs_employee":
                    queryEmployee(fileds);
                    break;
                case "hsbs_empposorgrel":
                    // When the rule reads position-relation fields, the relations are queried
                    // again with those fields; this replaces empposorgrelMap and appends the
                    // empstage ids once more.
                    getEmpposorgrel(fileds, empstageIds);
                    break;
                case "hsbs_empjobrel":
                    getEmpjobrel(fileds, empstageIds);
                    break;
                case "hsbs_empentrel":
                    getEmpentrel(fileds, empstageIds);
                    break;
                case "hsbs_perserlen":
                    getPerserlen(fileds, empstageIds);
                    break;
                case "hsbs_trialperiod":
                    getTrialperiod(fileds, empstageIds);
                    break;
                case "hsbs_assignment":
                    getAssignment(fileds);
                    break;
                case "hsbs_terminationinfo":
                    getTerminationinfo(fileds, empstageIds);
                    break;
                case "hsbs_employeetaxcn":
                    getEmployeetaxcn(fileds);
                    break;
                // Other entities, including hsas_salaryfile and hsas_calpayrolltask, need no query
                // here: file fields come from queryFile and task fields from the task map.
                default:
                    break;
            }
        }
    }

    /**
     * 查询该任务中的文件
     */
    private void queryFile() {
        // Reads the batch's salary files with the fixed columns the later steps need, plus any
        // file fields configured on the rule.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectFields =
            "id,number,org.id,adminorg.id,empgroup.id,empposorgrel.id,employee.id,boid,assignment.id";
        // 增加规则上配置的档案字段返回
        Set<String> fileds = entityFiledMap.get("hsas_salaryfile");
        if (fileds != null) {
            selectFields = getSelectProperties(fileds, selectFields);
        }

        // Only ids in fileVids are read; an id with no row simply yields no file and no map.
        filevObjs = helper.queryOriginalCollection(selectFields, new QFilter[] {new QFilter("id", "in", fileVids)});
        // 收集员工、任职经历及任职ID
        for (DynamicObject fileObj : filevObjs) {
            // Ids are collected per file in load order, and getMainAssignment runs only after all
            // three lists are complete, because it queries by assignmentIds.
            empolyeeIds.add(fileObj.getLong("employee.id"));
            empposorgrelIds.add(fileObj.getLong("empposorgrel.id"));
            assignmentIds.add(fileObj.getLong("assignment.id"));
        }
        // 通过任职信息 assignments 查询每个文件对应的主任职id
        getMainAssignment();
    }

    /**
     * Returns the last row of the list, or null for a null or empty list. For caches whose query
     * sorts by start date, this is the latest-starting row.
     */
    public DynamicObject getLastDy(List<DynamicObject> dys) {
        if (dys == null) {
            return null;
        }
        return dys.size() > 0 ? dys.get(dys.size() - 1) : null;
    }

    /**
     * 查询员工的数据，以便后续处理
     * 
     * @param fileds Set<String> 规则上配置的属性
     */
    private void queryEmployee(Set<String> fileds) {
        // Employees are read by the files' employee ids, with the filter first passed to
        // BaseDataHisHelper.addHisCurrFilter, and then grouped by id.
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsbs_employee");
        String selectProperties = getSelectProperties(fileds, "id");
        QFilter qFilter = new QFilter("id", "in", empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection employees = personHelper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        employeeMap = employees.stream().collect(Collectors.groupingBy(emp -> emp.getLong("id")));
    }

    /**
     * 查询文件：主任职的id
     */
    private void getMainAssignment() {
        // With no files, the map and mainAssignmentIds are both set empty and no query runs.
        fileAssignmentMap = new HashMap<>(SWCListUtils.isEmpty(filevObjs) ? 0 : filevObjs.size());
        if (SWCListUtils.isEmpty(filevObjs)) {
            this.mainAssignmentIds = new ArrayList<>(0);
            return;
        }
        SWCDataServiceHelper assignHelper = new SWCDataServiceHelper("hsbs_assignment");
        // isprimary for each of the files' assignments decides whether a file's own assignment is
        // already its main one.
        DynamicObjectCollection assignmentColl = assignHelper.queryOriginalCollection("id,isprimary",
            new QFilter[] {new QFilter("id", "in", assignmentIds)});

        Map<Long, Boolean> assignmentPrimaryMap =
            new HashMap<>(SWCListUtils.isEmpty(assignmentColl) ? 0 : assignmentColl.size());
        if (!SWCListUtils.isEmpty(assignmentColl)) {
            for (DynamicObject assignObj : assignmentColl) {
                assignmentPrimaryMap.put(assignObj.getLong("id"), assignObj.getBoolean("isprimary"));
            }
        }

        // 非主任职型任职经历
        Set<Long> notPrimaryAssignmentIds = new HashSet<>(assignmentIds.size());
        for (Long assignmentId : assignmentIds) {
            // An assignment with no row, or with isprimary false or null, is treated as
            // non-primary and looked up in the mapping table.
            if (!Boolean.TRUE.equals(assignmentPrimaryMap.get(assignmentId))) {
                notPrimaryAssignmentIds.add(assignmentId);
            }
        }
        // 兼职型任职经历：根据任职经历id集合和计算期间结束日期得到主任职
        // 方便后面计算期间的主任职数据一次性查询，区分主任职
        Map<Long, Long> notPrimaryToMainMap = getMainAssignmentByMag(notPrimaryAssignmentIds);

        // 构造文件ID与主任职ID的对应关系。
        for (DynamicObject filevObj : filevObjs) {
            Long fileVid = filevObj.getLong("id");
            Long assignmentId = filevObj.getLong("assignment.id");
            Long mainAssignmentId;
            // Example: a file on primary assignment 11 maps to 11. A file on non-primary
            // assignment 12 maps to whatever getMainAssignmentByMag found for 12. If nothing was
            // found, or the result is 0, the file gets no entry.
            if (Boolean.TRUE.equals(assignmentPrimaryMap.get(assignmentId))) {
                mainAssignmentId = assignmentId;
            } else {
                mainAssignmentId = notPrimaryToMainMap.get(assignmentId);
            }
            // 未找到主任职的文件不建立对应关系
            if (mainAssignmentId == null || mainAssignmentId == 0) {
                continue;
            }
            fileAssignmentMap.put(fileVid, mainAssignmentId);
        }
        // Deduplicated through a set, so two files sharing a main assignment contribute it once;
        // the order of the list is not defined.
        this.mainAssignmentIds = new ArrayList<>(new HashSet<>(fileAssignmentMap.values()));
    }

    /**
     * 兼职->主任职。
     * 获取非主任职任职经历在计算期间结束日期有效的主任职。
     *
     * @param notPrimaryAssignmentIds 兼职/非主任职任职经历集合
     * @return 兼职任职与主任职对应map
     */
    private Map<Long, Long> getMainAssignmentByMag(Set<Long> notPrimaryAssignmentIds) {
        Map<Long, Long> result = new HashMap<>(notPrimaryAssignmentIds.size());
        if (notPrimaryAssignmentIds.isEmpty()) {
            return result;
        }
        // Mapping rows must cover the period end date (startdate <= endDate <= enddate) and are
        // sorted with the newest start first.
        SWCDataServiceHelper magHelper = new SWCDataServiceHelper("hsbs_assignmentmag");
        QFilter qFilter = new QFilter("assignment", "in", notPrimaryAssignmentIds);
        qFilter.and(new QFilter("startdate", "<=", endDate));
        qFilter.and(new QFilter("enddate", ">=", endDate));
        DynamicObjectCollection magColl = magHelper.queryOriginalCollection("assignment.id,primaryassignment.id,startdate,enddate",
            new QFilter[] {qFilter}, "startdate desc");

        if (SWCListUtils.isEmpty(magColl)) {
            return result;
        }
        // 取第一个，也就是开始日期最新的
        for (DynamicObject magObj : magColl) {
            // putIfAbsent keeps the first row per assignment, which is the one with the latest
            // start date when several rows are valid.
            result.putIfAbsent(magObj.getLong("assignment.id"), magObj.getLong("primaryassignment.id"));
        }
        return result;
    }

    /**
     * 查询员工任职经历表
     * 
     * @param fileds：任职经历字段集合
     */
    public void getEmpposorgrel(Set<String> fileds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        // Position relations are read by the files' relation ids; id, orgrelseq and empstage.id
        // are always selected because packInfo and the empstage list need them. A null or empty
        // field set adds nothing.
        QFilter qFilter = new QFilter("id", "in", empposorgrelIds);
        String selectProperties = "id,orgrelseq,empstage.id";
        if (fileds != null && fileds.size() > 0) {
            selectProperties = getSelectProperties(fileds, selectProperties);
        }
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        // An empty result leaves empstageIds unchanged and the cache empty.
        if (CollectionUtils.isEmpty(empPosOrgRels)) {
            this.empposorgrelMap = new HashMap<>(0);
        } else {
            this.empposorgrelMap =
                empPosOrgRels.stream().collect(Collectors.groupingBy(empPosRogRel -> empPosRogRel.getLong("id")));
            empstageIds.addAll(empPosOrgRels.stream().map(empPosRogRel -> empPosRogRel.getLong("empstage.id")).collect(Collectors.toList()));
        }
    }

    /**
     * 查询任职信息表
     * 
     * @param fileds：任职信息字段集合
     */
    public void getEmpjobrel(Set<String> fileds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empjobrel");
        // Rows are limited to the files' assignments and empstages, and to ranges overlapping the
        // period: starting on or before endDate and ending on or after startDate.
        QFilter qFilter = new QFilter("assignment", "in", assignmentIds);
        qFilter.and("empstage.id", "in", empstageIds);
        qFilter.and(new QFilter("startdate", "<=", endDate));
        qFilter.and(new QFilter("enddate", ">=", startDate));
        String selectProperties = getSelectProperties(fileds, "id,assignment.id,orgrelseq,startdate,enddate,empstage.id");
        // Sorted by assignment and then by start date, so the later rows in each group start
        // later; getLastEmpJobRelData relies on this order.
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},
            "assignment.id,startdate,enddate");
        if (CollectionUtils.isEmpty(empPosOrgRels)) {
            this.empjobrelMap = new HashMap<>(0);
        } else {
            this.empjobrelMap = empPosOrgRels.stream()
                .collect(Collectors.groupingBy(o -> o.getLong("assignment.id") + "_" + o.getLong("empstage.id")));
        }
    }

    /**
     * Appends the rule fields not already in the comma-separated list; null fields, or fields all
     * present, leave it unchanged. Example: the base "id,empstage.id" with fields {empstage.id,
     * number} gives "id,empstage.id,number". Appended fields follow the set's iteration order.
     */
    private String getSelectProperties(Set<String> fileds, String selectProperties) {
        if (fileds == null) {
            return selectProperties;
        }
        String[] oriFileds = selectProperties.split(",");
        Set<String> selectFileds = Arrays.stream(oriFileds).collect(Collectors.toSet());
        // 取出api未查询的但是规则上配置的字段
        String ruleFileds =
            fileds.stream().filter(filed -> !selectFileds.contains(filed)).collect(Collectors.joining(","));
        if (SWCStringUtils.isNotEmpty(ruleFileds)) {
            selectProperties = selectProperties + "," + ruleFileds;
        }
        return selectProperties;
    }

    /**
     * 查询任入司型任职经历表
     * 
     * @param fileds：入职经历字段集合
     */
    public void getEmpentrel(Set<String> fileds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empentrel");
        // Entry relations are read by empstage alone, with no date filter. They are sorted by
        // employee and then start date and grouped by empstage, so getLastDy picks the
        // latest-starting row of each stage.
        QFilter qFilter = new QFilter("empstage.id", "in", empstageIds);
        String selectProperties = getSelectProperties(fileds, "id,empstage.id,startdate,enddate");
        DynamicObjectCollection objvs = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},
            "employee.id,startdate,enddate");
        if (CollectionUtils.isEmpty(objvs)) {
            this.empentrelMap = new HashMap<>(0);
        } else {
            this.empentrelMap = objvs.stream().collect(Collectors.groupingBy(obj -> obj.getLong("empstage.id")));
        }
    }

    /**
     * 查询司龄数据
     *
     * @param fileds：司龄字段集合
     */
    public void getPerserlen(Set<String> fileds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perserlen");
        // 司龄字段：得到主任职[主任职的司龄、兼职的司龄]。兼职不同于主任职
        QFilter qFilter = new QFilter("assignment", "in", mainAssignmentIds);// 主任职，不包括兼职id
        qFilter.and("empstage.id", "in", empstageIds);
        // Keeps only rows overlapping the calculation period, as in getEmpjobrel.
        qFilter.and(new QFilter("startdate", "<=", endDate));
        qFilter.and(new QFilter("enddate", ">=", startDate));
        String selectProperties = getSelectProperties(fileds, "id,assignment.id,startdate,enddate,empstage.id");
        DynamicObjectCollection objvs = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},
            "assignment.id,startdate,enddate,empstage.id");
        if (CollectionUtils.isEmpty(objvs)) {
            this.perserlenMap = new HashMap<>(0);
        } else {
            // Grouped under the main assignment id, matching packInfo's mainAssignmentId + "_" +
            // empstageId key.
            this.perserlenMap = objvs.stream()
                .collect(Collectors.groupingBy(o -> o.getLong("assignment.id") + "_" + o.getLong("empstage.id")));
        }
    }

    /**
     * 查询员工纳税档案
     * 
     * @param fileds
     */
    private void getEmployeetaxcn(Set<String> fileds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employeetaxcn");
        QFilter qFilter = new QFilter("assignment", "in", assignmentIds);
        // Only rows with taxstatus "1" whose range overlaps the tax period, rather than the
        // calculation period, are read.
        qFilter.and("taxstatus", "=", "1");
        qFilter.and(new QFilter("startdate", "<=", taxEndDate));
        qFilter.and(new QFilter("enddate", ">=", taxStartDate));
        String selectProperties = getSelectProperties(fileds, "id,startdate,enddate,assignment.id,taxstatus,employee.id,taxunit.id");
        // Rows arrive sorted by assignment, newest start first, which the deduplication below
        // relies on.
        DynamicObject[] employeeTaxCNs = helper.load(selectProperties, new QFilter[] {qFilter}, "assignment.id,startdate desc");
        this.employeetaxcnMap = new HashMap<>(0);
        if (!ArrayUtils.isEmpty(employeeTaxCNs)) {
            Set<String> existKeySet = new HashSet<>(employeeTaxCNs.length);
            for (DynamicObject employeeTaxCN : employeeTaxCNs) {
                Long assignmentId = employeeTaxCN.getLong("assignment.id");
                Long taxUnitId = employeeTaxCN.getLong("taxunit.id");
                String key = assignmentId + "_" + taxUnitId;
                // The first row per assignment and tax unit wins, so each tax unit keeps its
                // latest-starting row. Example: assignment 7 with two rows in unit A and one in
                // unit B yields two entries, and packInfo then adds no tax fields for it.
                if (existKeySet.add(key)) {
                    List<DynamicObject> employeeTaxCNList = employeetaxcnMap.computeIfAbsent(assignmentId, k -> new ArrayList<>(10));
                    employeeTaxCNList.add(employeeTaxCN);
                }
            }
        }
    }

    /**
     * 查询试用关系
     * 
     * @param fileds：试用关系字段集合
     */
    public void getTrialperiod(Set<String> fileds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trialperiod");
        // Trial periods are read by main assignment and empstage without a date filter; after the
        // start-date sort, the last row of each key is the one used.
        QFilter qFilter = new QFilter("assignment", "in", mainAssignmentIds);
        qFilter.and("empstage.id", "in", empstageIds);
        String selectProperties = getSelectProperties(fileds, "id,assignment.id,startdate,enddate,empstage.id");
        DynamicObjectCollection objvs = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},
            "assignment.id,startdate,enddate");
        if (CollectionUtils.isEmpty(objvs)) {
            this.trialperiodMap = new HashMap<>(0);
        } else {
            this.trialperiodMap = objvs.stream()
                .collect(Collectors.groupingBy(o -> o.getLong("assignment.id") + "_" + o.getLong("empstage.id")));
        }
    }

    /**
     * 查询任职信息
     * 
     * @param fileds：任职信息字段集合
     */
    public void getAssignment(Set<String> fileds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_assignment");
        // Assignments are read by the files' own assignment ids and grouped by id; the rows within
        // a group are not sorted.
        QFilter qFilter = new QFilter("id", "in", assignmentIds);
        String selectProperties = getSelectProperties(fileds, "id");
        DynamicObjectCollection assignments = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(assignments)) {
            this.assignmentMap = new HashMap<>(0);
        } else {
            this.assignmentMap = assignments.stream().collect(Collectors.groupingBy(obj -> obj.getLong("id")));
        }
    }

    /**
     * 查询离职信息
     * 
     * @param fileds：离职信息字段集合
     */
    public void getTerminationinfo(Set<String> fileds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_terminationinfo");
        // Terminations use the main assignment ids and the period-overlap filter, and are grouped
        // the same way as perserlen.
        QFilter qFilter = new QFilter("assignment", "in", mainAssignmentIds);
        qFilter.and("empstage.id", "in", empstageIds);
        qFilter.and(new QFilter("startdate", "<=", endDate));
        qFilter.and(new QFilter("enddate", ">=", startDate));
        String selectProperties = getSelectProperties(fileds, "id,assignment.id,startdate,enddate,empstage.id");
        DynamicObjectCollection terminationinfos = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},
            "assignment.id,startdate,enddate");
        if (CollectionUtils.isEmpty(terminationinfos)) {
            this.terminationinfoMap = new HashMap<>(0);
        } else {
            this.terminationinfoMap = terminationinfos.stream()
                .collect(Collectors.groupingBy(o -> o.getLong("assignment.id") + "_" + o.getLong("empstage.id")));
        }
    }

    /**
     * 得到时间范围过滤器
     * 
     * @param startDate 日期范围-开始
     * @param endDate 日期范围-结束
     * @return 时间过滤条件
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        // Builds bsed <= endDate and (bsled >= startDate or bsled is null), so a row with no bsled
        // counts as open-ended and still valid.
        QFilter filter = new QFilter("bsed", "<=", endDate);
        QFilter brledFilter = new QFilter("bsled", ">=", startDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }

}
