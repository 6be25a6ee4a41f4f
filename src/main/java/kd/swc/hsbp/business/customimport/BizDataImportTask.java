/*
 * Imports spreadsheet rows into a target entity, acting as the consumer half of a
 * producer-consumer pair. execute() first sets up field processors, employee-match settings and
 * plugins. It then submits a resolve task that fills the context's queue, and drains that queue in
 * batches. For each batch, processBatch turns rows into SWCImportBillData and may merge them.
 * doProcessBatch then runs field processors, plugin events, and permission and error checks,
 * builds DynamicObjects and saves them through an operation. All steps share one ImportContext:
 * its queue, the resolveEnd flag, the atomic counters, the row error map and extParams. initialize
 * must run before importData, because every batch uses the processor map, plugin list and required
 * flags it sets.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterConvertEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterFieldProcessEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterInitializeEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterRowParseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.BeforeSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.ImportBaseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.EntryRawValueMapping;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.fieldprocessor.BaseDataFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.BigIntFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.BooleanFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.ComboFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.DateFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.DecimalFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.IFieldValueProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.IntegerFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.MulComboFieldProcessor;
import kd.swc.hsbp.business.customimport.fieldprocessor.TextFieldProcessor;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.business.customimport.model.ImportResult;
import kd.swc.hsbp.business.customimport.permission.BaseDataPermissionChecker;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 业务数据导入核心执行任务
 * <p>
 * 采用"生产者-消费者"模式：
 * - 生产者线程（BizDataImportResolveTask）：负责读取Excel文件，解析每行数据
 * - 消费者线程（BizDataImportTask，当前类）：从队列中取出数据，进行校验、匹配、保存
 * <p>
 * 处理流程：
 * - execute() → initialize()（加载员工匹配配置+创建字段处理器+触发 afterInitialize 事件）
 * → startResolveTask()（提交生产者任务）→ importData()（消费者主循环）
 * → processBatch()（单批次处理）→ convertToBillData() → mergeRows() → doProcessBatch()
 * → doFieldProcess() → 权限校验 → collectFieldErrors() → convertBillDataToEntityFormat()
 * → beforeSave 事件 → invokeOpAndHandleResult() → afterSave 事件 → writeErrorReport() → setProgress()
 * <p>
 * 线程模型：
 * - execute() 在同步执行时由调用线程直接执行，或在线程池中作为 Runnable 提交执行
 * - importData() 消费者主循环在 execute() 线程中运行
 * - processBatch() 逐批次处理，每批 batchSize 行
 * - dataQueue 为生产者-消费者间的异步缓冲区（LinkedBlockingQueue）
 * <p>
 * 子类扩展点：
 * - initFieldProcessors() / registerFieldProcessor()：字段处理器注册
 * - invokeOpAndHandleResult()：OP 操作调用与结果处理
 * - writeErrorReport()：错误报告生成
 *
 * @see ISWCBizDataImportPlugin 业务数据导入扩展接口
 */
public class BizDataImportTask implements Runnable {

    private static final Log log = LogFactory.getLog(BizDataImportTask.class);

    /** 消费者等待生产者数据的最大超时次数 */
    private static final int CONSUMER_TIMEOUT_LIMIT = 5;

    /** 消费者每次等待生产者数据的间隔秒数 */
    private static final int CONSUMER_WAIT_SECONDS = 5;

    /** 默认批量处理大小 */
    private static final int BATCH_SIZE = 1000;

    /* ==================== 公共成员变量（子类可访问） ==================== */

    /** 字段处理器映射，key=字段类型，value=处理器，由 initFieldProcessors() 初始化 */
    protected Map<String, IFieldValueProcessor> fieldProcessorMap;

    /** 导入结果 */
    protected ImportResult importResult;

    /** 导入上下文 */
    protected ImportContext importContext;

    /** 扩展插件列表 */
    protected List<ISWCBizDataImportPlugin> extPlugins;

    /** 请求上下文 */
    protected RequestContext requestContext;

    /** 记录各列上一行的有效值：value = 最后一次实际非空值（用于 FillDown 补齐），跨批次保留 */
    private final Map<Integer, String> fillDownCache = new HashMap<>();

    /* ==================== 构造函数 ==================== */

    public BizDataImportTask(RequestContext requestContext, ImportContext importContext) {
        // Only stores the two contexts. fieldProcessorMap, extPlugins and importResult stay null
        // until execute() runs initialize(), so the other protected methods see them unset if
        // called before execute().
        this.requestContext = requestContext;
        this.importContext = importContext;
    }

    // Runnable 接口实现，线程池提交时执行入口

    @Override
    public void run() {
        // Entry point when submitted to a pool; execute() binds the stored request context to
        // whichever thread runs it.
        execute();
    }

    /* ==================== 模板方法 ==================== */

    /**
     * 模板方法：定义导入流水线
     * <p>
     * 步骤：
     * 1. initialize() - 初始化（加载员工匹配配置 + 创建字段处理器 + 触发 afterInitialize 事件）
     * 2. startResolveTask() - 提交生产者任务
     * 3. importData() - 消费者主循环
     * 4. writeErrorReport() - 写错误报告
     * 5. setProgress() - 设置最终进度
     * 6. 设置 ImportResult 最终状态
     *
     * 异常处理：捕获所有异常，构建错误 ImportResult，写错误报告，保存任务结果
     */
    public void execute() throws KDException {
        log.info("业务数据导入任务开始执行");
        // Binds a copy of the stored request context to the current thread before any service
        // call, so later lookups and saves on this thread run under that context.
        RequestContext.copyAndSet(requestContext);
        ImportContext context = importContext;
        // A new result is created on every execute(). invokeOpAndHandleResult and handleOpFailure
        // add saved primary keys to it while batches run.
        importResult = new ImportResult();
        importResult.setImportRecordId(context.getTaskId());
        importResult.setStartTime(new Date());

        try {
            // 1. 初始化（员工匹配配置 + 处理器 + afterInitialize 事件）
            initialize(context);

            // 2. 提交生产者任务，负责读取 Excel 并将行数据放入 dataQueue
            startResolveTask(requestContext, context);

            // 3. 消费者主循环，从 dataQueue 取出数据进行处理
            importData(context);

            // 4. 写错误报告（如果有失败行）
            writeErrorReport(context);

            // 5. 设置最终进度（100%）
            setProgress(context, true);

            // 6. 组装最终结果
            importResult.setEndTime(new Date());
            // Counts come from the shared atomic counters that doProcessBatch and processBatch
            // increase per batch. totalDataRows may already have been lowered by processBatch when
            // rows were merged.
            importResult.setSuccessCount(context.getSuccessCount().get());
            importResult.setFailCount(context.getFailCount().get());
            importResult.setTotalRows(context.getTotalDataRows().get());
            importResult.setErrorReportPath(context.getErrorReportPath());
            // Duration is end minus start in milliseconds; a start at t and an end at t+4500 ms
            // give 4500.
            importResult.setDuration(importResult.getEndTime().getTime() - importResult.getStartTime().getTime());

            log.info("BizDataImport#BizDataImportTask#execute: 任务完成, taskId={}, 成功={}, 失败={}", context.getTaskId(), context.getSuccessCount().get(), context.getFailCount().get());

            // 若有系统级异常（如生产者线程异常），记录到结果和任务表
            if (context.getSystemErrLog() != null) {
                // The error log may have been set on the context by another step sharing it. On
                // this path it is copied only when present, so a clean run sends no systemErrLog.
                importResult.setSystemErrLog(context.getSystemErrLog());
            }

            // 保存任务结果（isTerminator=false），更新任务状态为成功/失败
            dealTaskResult(context, importResult, false);
        } catch (Exception e) {
            // 异常处理：标记生产者已结束，写错误信息到错误报告
            log.error("BizDataImport#BizDataImportTask#execute: 业务数据导入任务异常, taskId={}",
                     context.getTaskId(),
                     e);

            // 强制标记生产者结束，避免消费者线程无限等待
            context.setResolveEnd(true);
            // The final progress call reports 100% and computes failures as total minus success,
            // so rows that were never processed after the error show as failed.
            setProgress(context, true);

            // 尝试写入错误报告，记录已处理的行数和失败信息
            String errLog = truncateStackTrace(e);
            context.setSystemErrLog(errLog);
            // lastProcessedRowIndex is updated only after a batch returns, so it still holds the
            // last row of the previous successful batch. If it is 0, a row is computed from the
            // header values: headStartRow 1 and headRowNum 2 give 2, and the error goes on row 3.
            int lastProcessedRow = context.getLastProcessedRowIndex();
            if (lastProcessedRow == 0) {
                lastProcessedRow = context.getHeadStartRow() + context.getHeadRowNum() - 1;
            }
            int errRowIndex = lastProcessedRow + 1;
            context.addRowError(errRowIndex, errLog);
            // The report writer may see both the batch errors added by processBatch and the extra
            // row error added just above.
            try {
                writeErrorReport(context);
            } catch (Exception ex) {
                log.error("BizDataImport#BizDataImportTask#execute: 写错误报告异常", ex);
                // A failure while writing the report is rethrown, but the finally block still
                // records the task result first.
                throw ex;
            } finally {
                int total = context.getTotalDataRows().get();
                int success = context.getSuccessCount().get();
                // Failures here are total minus success, not the fail counter. For example, 1000
                // total and 600 saved gives 400 failed, whatever the counter held.
                int fail = total - success;
                importResult.setEndTime(new Date());
                importResult.setSuccessCount(success);
                importResult.setFailCount(fail);
                importResult.setTotalRows(total);
                importResult.setErrorReportPath(context.getErrorReportPath());
                importResult.setSystemErrLog(errLog);
                // dealTaskResult rethrows its own errors. An exception thrown here replaces the
                // one rethrown from writeErrorReport.
                dealTaskResult(context, importResult, false);
            }
        }
    }

    /* ==================== 初始化 ==================== */

    /**
     * 初始化导入任务
     * <p>
     * 步骤：
     * 1. 初始化字段处理器映射（fieldProcessorMap）
     * 2. 如果启用了员工匹配：加载员工匹配配置，标记员工匹配字段为必填
     * 3. 加载扩展插件列表并触发 afterInitialize 事件
     * 4. 应用 afterInitialize 中的字段必填关系（扩展插件动态调整必填字段）
     * <p>
     * 注意：第2步在 afterInitialize 事件之前执行，
     * 扩展插件输出的字段必填关系在第4步应用。
     *
     * @param context 导入上下文
     */
    protected void initialize(ImportContext context) {
        log.info("BizDataImport#BizDataImportTask#initialize: taskId={}, targetEntity={}, matchType={}, empMatchEnabled={}",
                 context.getTaskId(),
                 context.getTargetEntity(),
                 context.getMatchType(),
                 isEmployeeMatchEnabled(context));

        // 初始化字段处理器
        initFieldProcessors(context);

        // 1. 加载员工匹配配置并标记必填字段（在 afterInitialize 事件之前执行）
        if (isEmployeeMatchEnabled(context)) {
            // Must come before markEmpMatchFieldsRequired, which reads the id set this call
            // stores. The plugin must-input relation is applied after afterInitialize, so a plugin
            // can set these fields back to optional.
            loadEmployeeMatchConfig(context);
            // 标记员工匹配字段为必填，确保员工匹配所需的字段在校验时不会遗漏
            markEmpMatchFieldsRequired(context);
        }

        // 2. 加载扩展插件
        initExtPlugins(context);

        // 3. 触发 afterInitialize 事件
        AfterInitializeEventArgs initArgs = buildBaseEventArgs(new AfterInitializeEventArgs(), context);
        // 复制 extParams，插件修改后由 syncFromEventArgs 合并回 context
        initArgs.setExtParams(new HashMap<>(context.getExtParams()));
        // 预填充 mergeEnabled 默认值（matchType=2 时默认合并，扩展插件可覆盖）
        boolean defaultMergeEnabled = "2".equals(context.getMatchType());
        // matchType "2" turns merging on by default and any other value leaves it off. A plugin
        // may change it in afterInitialize, and the value read back below decides whether
        // processBatch calls mergeRows.
        initArgs.setMergeEnabled(defaultMergeEnabled);
        // 预填充字段相关映射
        initArgs.setFieldKeyToIdMap(buildFieldKeyToIdMap(context));
        // Both maps are built from fieldMetaCache so plugins can address fields by import key
        // rather than by id or column.
        initArgs.setFieldKeyToColIndexMap(buildFieldKeyToColIndexMap(context));
        // A plugin exception leaves initialize and reaches execute's catch, so in that case no
        // producer task is started.
        fireEvent(plugin -> plugin.afterInitialize(initArgs));
        // Write-back overwrites opKey, checkRightAppId and targetEntity only when the plugin left
        // a non-empty value. extParams are merged entry by entry, so keys removed from the copy
        // stay in the context.
        syncFromEventArgs(context, initArgs);
        context.setMergeEnabled(initArgs.isMergeEnabled());
        // 将 extParams 中的 resultColumnPosition 同步到 context
        Object resultColPos = initArgs.getExtParams().get("resultColumnPosition");
        // Only a String is accepted. Any other type, or no value, leaves the context's result
        // column position unchanged.
        if (resultColPos instanceof String) {
            context.setResultColumnPosition((String) resultColPos);
        }

        // 4. 应用 afterInitialize 中的字段必填关系：扩展插件通过 extParams 的 FieldsMustInputOrNot 动态调整必填字段，
        //    此处统一回写到 context.getFieldMetaCache() 中，确保后续 validateRequiredFields() 校验生效
        applyFieldMustInputRelation(initArgs, context);

        log.info("BizDataImport#BizDataImportTask#initialize: taskId={}, 初始化完成, mergeEnabled={}, extPlugins={}, resultColumnPosition={}",
                 context.getTaskId(),
                 context.isMergeEnabled(),
                 context.getExtPlugins() != null ? context.getExtPlugins().size() : 0,
                 context.getResultColumnPosition());
    }

    /**
     * 加载扩展插件列表
     * <p>
     * 直接使用 ImportContext 中已加载的插件列表，为空时使用空列表
     */
    protected void initExtPlugins(ImportContext context) {
        // The list is taken from the context by reference. A null list is replaced locally so
        // fireEvent can iterate, but the context keeps its null.
        this.extPlugins = context.getExtPlugins();
        if (this.extPlugins == null) {
            this.extPlugins = new ArrayList<>();
        }
    }

    /**
     * 遍历所有扩展插件并执行指定操作
     * <p>
     * 使用 lambda 统一处理 8 个事件的分发逻辑。
     * 任何插件抛异常将传播到上层 execute() 的 try-catch 中，终止任务执行并写入错误报告。
     *
     * @param action 要对每个插件执行的操作
     */
    protected void fireEvent(Consumer<ISWCBizDataImportPlugin> action) {
        // With no plugins every event is a no-op, and behaviour is decided only by this class.
        if (extPlugins == null || extPlugins.isEmpty()) {
            return;
        }
        // 逐个调用插件的事件处理方法，任何异常直接向上传播
        for (ISWCBizDataImportPlugin plugin : extPlugins) {
            try {
                action.accept(plugin);
            } catch (Exception e) {
                log.error("BizDataImport#BizDataImportTask#fireEvent: 扩展插件执行异常, plugin={}",
                         plugin.getClass().getName(),
                         e);
                // The first failing plugin stops dispatch: later plugins in the list do not get
                // this event. The exception reaches execute() through initialize or processBatch.
                throw e;
            }
        }
    }

    /**
     * 构建事件参数的公共字段
     * <p>
     * 自动填充所有事件通用的字段属性（targetEntity、checkRightAppId、matchType、opKey、
     * empMatchConfig、colToHeaderNameMapping、hasImportResultCol、permissionItemId），
     * 调用方只需再设置事件特有的属性。
     *
     * @param args    事件参数对象（由调用点传入 new 的实例）
     * @param context 导入上下文
     * @return 设置好公共字段的事件参数对象
     */
    private <T extends ImportBaseEventArgs> T buildBaseEventArgs(T args, ImportContext context) {
        // Values are read from the context when the args are built. Each event therefore sees
        // settings as they stand after earlier write-backs, such as an opKey changed in a previous
        // batch's beforeSave.
        args.setTargetEntity(context.getTargetEntity());
        args.setCheckRightAppId(context.getCheckRightAppId());
        args.setMatchType(context.getMatchType());
        args.setOpKey(context.getOpKey());
        args.setEmpMatchConfig(context.getEmpMatchConfig());
        args.setColToHeaderNameMapping(context.getColToHeaderNameMapping());
        args.setHasImportResultCol(context.isHasImportResultCol());
        args.setPermissionItemId(context.getPermissionItemId());
        return args;
    }

    /* ==================== 字段处理器初始化 ==================== */

    /**
     * 初始化字段处理器映射
     * <p>
     * 根据字段类型注册对应的值处理器（文本、基础资料、下拉、多选下拉、布尔、日期、长整型、整型、小数），
     * 子类可覆盖此方法以添加自定义处理器。
     */
    protected void initFieldProcessors(ImportContext context) {
        // The map is rebuilt on each call. Order matters because registration overwrites by field
        // type: a later processor that claims the same type replaces an earlier one.
        fieldProcessorMap = new HashMap<>();
        registerFieldProcessor(new TextFieldProcessor());
        registerFieldProcessor(new BaseDataFieldProcessor());
        registerFieldProcessor(new ComboFieldProcessor());
        registerFieldProcessor(new MulComboFieldProcessor());
        registerFieldProcessor(new BooleanFieldProcessor());
        registerFieldProcessor(new DateFieldProcessor());
        registerFieldProcessor(new BigIntFieldProcessor());
        registerFieldProcessor(new IntegerFieldProcessor());
        registerFieldProcessor(new DecimalFieldProcessor());
    }

    /**
     * 注册字段值处理器
     * <p>
     * 根据处理器支持的字段类型列表注册到 fieldProcessorMap，
     * 子类可在 initFieldProcessors() 中扩展自定义处理器或覆盖此方法
     *
     * @param processor 字段值处理器
     */
    protected void registerFieldProcessor(IFieldValueProcessor processor) {
        for (String fieldType : processor.getSupportedFieldTypes()) {
            // One processor may be stored under several types; one that supports two types appears
            // twice among the map's values.
            fieldProcessorMap.put(fieldType, processor);
        }
    }

    /* ==================== 员工匹配配置加载 ==================== */

    /**
     * 加载员工匹配配置并提取匹配字段ID集合
     * <p>
     * 通过 empMatchConfigId 从实体 hsbs_empmatchconfig 加载配置单据，
     * 遍历分录中的字段映射信息，提取所有已映射字段的ID集合，
     * 存入 context.empMatchFieldIds 和 context.empMatchConfigNumber。
     * 为 null 时跳过（不启用员工匹配或配置缺失）
     *
     * @param context 导入上下文
     */
    protected void loadEmployeeMatchConfig(ImportContext context) {
        Long empMatchConfigId = context.getEmpMatchConfigId();
        // A null, zero or negative id means no configuration. empMatchFieldIds then stays as the
        // context had it, and no field is made required.
        if (empMatchConfigId == null || empMatchConfigId.compareTo(0L) <= 0) {
            log.info( "BizDataImport#BizDataImportTask#loadEmployeeMatchConfig: empMatchConfigId 为空，跳过加载");
            return;
        }

        // 从数据库查询员工匹配配置
        DynamicObject matchConfig = BusinessDataServiceHelper.loadSingle(
                empMatchConfigId,
                "hsbs_empmatchconfig"
        );

        if (matchConfig == null) {
            log.warn("BizDataImport#BizDataImportTask#loadEmployeeMatchConfig: 未找到员工匹配配置，id={}", empMatchConfigId);
            return;
        }

        // 遍历分录，收集所有已映射的导入字段ID
        DynamicObjectCollection entries = matchConfig.getDynamicObjectCollection("entryentity");
        Set<String> matchFieldIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            // Entries without a referenced import field are skipped. The referenced long id is
            // turned into a String so it matches fieldMetaCache keys and the field ids on results.
            DynamicObject fieldRef = entry.getDynamicObject(
                    "bizdataimpfield");
            if (fieldRef != null) {
                String fieldId = String.valueOf(
                        fieldRef.getLong("id"));
                matchFieldIds.add(fieldId);
            }
        }

        // This set drives two later rules: markEmpMatchFieldsRequired makes these fields required,
        // and buildFieldValueResult marks their results as not storable.
        context.setEmpMatchFieldIds(matchFieldIds);
        context.setEmpMatchConfigNumber(
                matchConfig.getString("number"));

        log.info("BizDataImport#BizDataImportTask#loadEmployeeMatchConfig: 加载完成，配置编码={}，匹配字段数={}",
                 matchConfig.getString("number"),
                 matchFieldIds.size());
    }

    /**
     * 标记员工匹配字段为必填
     * <p>
     * 员工匹配依赖已映射字段，这些字段必须非空
     *
     * @param context 导入上下文
     */
    private void markEmpMatchFieldsRequired(ImportContext context) {
        Set<String> matchFieldIds = context.getEmpMatchFieldIds();
        if (matchFieldIds == null || matchFieldIds.isEmpty()) {
            return;
        }

        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        if (fieldMetaCache == null) {
            return;
        }

        // 将员工匹配所依赖的字段标记为必填
        for (String fieldId : matchFieldIds) {
            // Ids with no metadata entry are ignored without a warning.
            FieldMetaDto meta = fieldMetaCache.get(fieldId);
            if (meta != null) {
                meta.setMustInput(true);
            }
        }
    }

    /**
     * 判断是否启用员工匹配功能
     * <p>
     * 从 extParams 中读取 "enableEmployeeMatch" 标识
     *
     * @param context 导入上下文
     * @return 是否启用员工匹配
     */
    protected boolean isEmployeeMatchEnabled(ImportContext context) {
        Object extParam = context.getExtParam("enableEmployeeMatch");
        if (extParam != null) {
            // Only a Boolean TRUE enables matching. A String "true" or any other value counts as
            // disabled.
            return Boolean.TRUE.equals(extParam);
        }
        return false;
    }

    /* ==================== 生产者任务 ==================== */

    /**
     * 启动Excel解析任务（生产者线程）
     * <p>
     * 创建 BizDataImportResolveTask 并通过线程池提交，
     * 生产者负责读取Excel并将行数据放入 context.dataQueue
     *
     * @param requestContext 请求上下文
     * @param context 导入上下文
     */
    protected void startResolveTask(RequestContext requestContext, ImportContext context) {
        BizDataImportResolveTask resolveTask = new BizDataImportResolveTask(requestContext, context);
        // The producer runs asynchronously on the shared context and importData does not wait for
        // it to start. It relies on the polling timeout and the resolveEnd flag to tell a slow
        // producer from a finished one.
        SWCThreadPoolFactory.getCommonImportThreadpool().submit(resolveTask);
    }

    /* ==================== 消费者主循环 ==================== */

    /**
     * 消费者主循环
     * <p>
     * 从 dataQueue 中批量取出数据行（每批 batchSize 行）进行处理。
     * 循环退出条件（任一满足即退出）：
     * - 生产者已标记结束（context.isResolveEnd() = true）且队列已空
     * - 队列为空且连续等待超过 CONSUMER_TIMEOUT_LIMIT 次
     * - 线程被中断
     * <p>
     * 注意：此为 execute() 流水线内的阻塞消费循环，运行在 execute() 所在的线程中
     * （同步执行或线程池 Runnable 入口），通过 poll(超时) 方式阻塞等待生产者数据
     *
     * 处理流程：
     * 1. 从 dataQueue 批量取数（每批 batchSize 行，不足 batchSize 时 drain 剩余数据）
     * 2. 调用 processBatch() 处理当前批次
     * 3. 更新进度
     */
    protected void importData(ImportContext context) {
        int timeout = 0;
        int batchSize = context.getBatchSize();
        if (batchSize <= 0) {
            // A non-positive batch size in the context falls back to 1000.
            batchSize = BATCH_SIZE;
        }
        LinkedBlockingQueue<Map<Integer, String>> dataQueue = context.getDataQueue();

        // The loop ends normally only when the producer has set the end flag and the queue is
        // empty. Checking both keeps the loop going while rows queued before the flag was set are
        // still waiting.
        while (!(context.isResolveEnd() && dataQueue.isEmpty())) {
            // timeout persists across outer rounds and is reset only when a row arrives, so empty
            // rounds in a row add up here.
            if (timeout > CONSUMER_TIMEOUT_LIMIT) {
                log.warn("BizDataImport#BizDataImportTask#importData: 消费者等待超时，退出循环, taskId={}", context.getTaskId());
                break;
            }

            List<Map<Integer, String>> batchRows = new ArrayList<>(batchSize);
            try {
                // 每次最多取 batchSize 条数据
                Map<Integer, String> rowData = null;
                while (batchRows.size() < batchSize) {
                    // poll waits up to one second and returns null on timeout. While the producer
                    // runs, each miss on an empty batch also sleeps 5 seconds. The sixth miss in a
                    // row makes timeout 6, above the limit of 5, so about 6 s of polling plus 25 s
                    // of sleep pass without data before the consumer stops.
                    rowData = dataQueue.poll(1, TimeUnit.SECONDS);
                    // An empty map is treated as no data: it never reaches processBatch, and it
                    // counts toward the timeout while the batch is still empty.
                    if (rowData != null && !rowData.isEmpty()) {
                        timeout = 0;
                        batchRows.add(rowData);
                        if (batchRows.size() < batchSize) {
                            // After one row arrives, drainTo takes whatever is already queued
                            // without waiting, up to the remaining room. With batch size 1000 and
                            // 300 queued, the batch reaches 301 rows at once. The loop then polls
                            // again, and a miss with rows in hand closes the batch.
                            dataQueue.drainTo(batchRows, batchSize - batchRows.size());
                        }
                    } else {
                        if (batchRows.isEmpty()) {
                            timeout++;
                            if (timeout > CONSUMER_TIMEOUT_LIMIT) {
                                break;
                            }
                            // Once the producer has finished, the consumer skips the sleep and
                            // leaves, so the outer condition can see the empty queue and stop.
                            if (context.isResolveEnd()) {
                                // 生产者已完成，交由外层循环判断是否还有数据
                                break;
                            } else {
                                sleep(CONSUMER_WAIT_SECONDS);
                            }
                        } else {
                            // 已有部分数据，立即处理
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.error("BizDataImport#BizDataImportTask#importData: 消费者线程被中断", e);
                Thread.currentThread().interrupt();
                // An interrupt ends consumption at once, without processing rows already taken
                // into batchRows. The flag is restored so callers can see it.
                return;
            }

            if (batchRows.isEmpty()) {
                // An empty batch skips processing and returns to the top, where the end condition
                // and the timeout are checked again.
                continue;
            }

            // 处理当前批次
            processBatch(context, batchRows);

            // 记录最后一行的位置（用于异常时写入正确行位置）
            updateLastProcessedRowIndex(context, batchRows);

            // 更新进度
            if (!context.isResolveEnd() || !dataQueue.isEmpty()) {
                // Intermediate progress is pushed only while more data may follow. The final 100%
                // is set by execute after the error report is written.
                setProgress(context, false);
            }
        }
    }

    /**
     * 从批次中提取最后处理行号并更新
     * <p>
     * 通过特殊 key（-99）获取行号，用于异常时精确定位错误行
     *
     * @param context   导入上下文
     * @param batchRows 当前批次数据
     */
    private void updateLastProcessedRowIndex(ImportContext context, List<Map<Integer, String>> batchRows) {
        if (batchRows.isEmpty()) {
            return;
        }
        Map<Integer, String> lastRow = batchRows.get(batchRows.size() - 1);
        // The row number travels in the row map under key -99. Only larger values are stored, so
        // the field keeps the highest row of the last completed batch.
        String rowIndexStr = lastRow.get(-99);
        if (rowIndexStr != null) {
            int rowIndex = Integer.parseInt(rowIndexStr);
            if (rowIndex > context.getLastProcessedRowIndex()) {
                context.setLastProcessedRowIndex(rowIndex);
            }
        }
    }

    /**
     * 处理单批次数据
     * <p>
     * 外层异常安全网：doProcessBatch 抛出未捕获异常时，
     * 将异常信息写入当前批次所有行的错误信息后继续向上抛出
     *
     * @param context   导入上下文
     * @param batchRows 当前批次的原始行数据
     */
    protected void processBatch(ImportContext context, List<Map<Integer, String>> batchRows) {
        // 在当前线程设置请求上下文
        RequestContext.copyAndSet(requestContext);

        // 1. 校验派生基础资料字段的有效性
        Map<String, Set<Long>> invalidDerivedIdsByEntity = initDerivedRefFieldValidation(context);

        // 2. 转换为 SWCImportBillData（含字段解析和校验）
        List<SWCImportBillData> billDataList = convertToBillData(context, batchRows, invalidDerivedIdsByEntity);

        // 3. 合并行（如果启用合并模式）
        if (context.isMergeEnabled()) {
            // Merging turns several rows into one bill, and the total is lowered by the difference
            // so totals and progress count bills. For example, 1000 rows merged into 400 bills
            // lowers totalDataRows by 600.
            billDataList = mergeRows(billDataList, context);
            // 合并后的实际数据行数
            int decNum = batchRows.size() - billDataList.size();
            context.getTotalDataRows().getAndAdd(-decNum);
        }

        final List<SWCImportBillData> finalBillDataList = billDataList;
        try {
            doProcessBatch(context, finalBillDataList);
        } catch (Exception e) {
            log.error("BizDataImport#BizDataImportTask#processBatch: 批次处理异常，将异常写入当前批次所有行, taskId={}", context.getTaskId(),e);
            // Every bill in the batch gets the trimmed stack trace on its start row, all of them
            // count as failed, and the log is stored on the context. The rethrow then ends
            // importData and sends execute into its catch.
            String errMsg = truncateStackTrace(e);
            for (SWCImportBillData billData : finalBillDataList) {
                context.addRowError(billData.getStartIndex(), errMsg);
            }
            context.getFailCount().addAndGet(finalBillDataList.size());
            context.setSystemErrLog(errMsg);
            throw e;
        }
    }

    /**
     * 实际的批量处理逻辑
     * <p>
     * 处理流程编排（顺序执行）：
     * 1. afterRowParse 事件：扩展插件逐行干预解析后的原始数据
     * 2. doFieldProcess：字段处理器批量处理字段值
     * 3. doEmployeeMatch + afterEmployeeMatch 事件：员工匹配（如果启用）
     * 4. afterFieldProcess 事件：扩展插件在字段处理后调整结果
     * 5. 权限校验：BaseDataPermissionChecker
     * 6. collectFieldErrors：收集字段错误信息
     * 7. convertBillDataToEntityFormat：无错误数据转换为实体格式（DynamicObject）
     * 8. afterConvert 事件：扩展插件干预实体数据
     * 9. beforeSave 事件：保存前干预，插件标记错误的数据将被剔除
     * 10. invokeOpAndHandleResult：调用OP批量保存，处理返回结果
     * 11. afterSave 事件
     * 12. 统计成功/失败数并更新 ImportContext
     * <p>
     * 注意：
     * - 仅当 dynamicObjects 非空时调用 OP，afterSave 事件始终触发
     * - 员工匹配（doEmployeeMatch + afterEmployeeMatch）受 isEmployeeMatchEnabled() 控制
     *
     * @param context       导入上下文
     * @param finalBillDataList 待处理的数据列表
     */
    private void doProcessBatch(ImportContext context, List<SWCImportBillData> finalBillDataList) {
        // The timestamps up to t7 only feed the per-stage cost logs.
        long batchStart = System.currentTimeMillis();
        int batchRowCount = finalBillDataList.size();
        // 当前批次的 extParams 副本，在批次内各事件间共享
        Map<String, Object> batchExtParams = new HashMap<>(context.getExtParams());

        // 1. afterRowParse 事件：扩展插件逐行干预
        AfterRowParseEventArgs rowParseArgs = buildBaseEventArgs(new AfterRowParseEventArgs(), context);
        // All events of this batch share one copy of extParams taken from the context. A plugin's
        // change is visible to later events in the same batch but is never written back to the
        // context or passed to the next batch.
        rowParseArgs.setExtParams(batchExtParams);
        for (SWCImportBillData billData : finalBillDataList) {
            // afterRowParse is called once per bill with the same args object, so state a plugin
            // keeps in the args carries from bill to bill.
            fireEvent(plugin -> plugin.afterRowParse(billData, rowParseArgs));
        }
        // Reading the map back keeps a replacement map, in case a plugin set a new map on the args
        // instead of changing the shared one.
        batchExtParams = rowParseArgs.getExtParams();
        long t1 = System.currentTimeMillis();
        log.info("BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, afterRowParse cost={}ms, rows={}", context.getTaskId(), t1 - batchStart,
                 batchRowCount);

        // 2. doFieldProcess：字段值处理委托给具体的 IFieldValueProcessor 实现
        doFieldProcess(context, finalBillDataList);
        long t2 = System.currentTimeMillis();
        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, doFieldProcess cost={}ms", context.getTaskId(), t2 - t1);

        // 3. 员工匹配（当 isEmployeeMatchEnabled() = true 时）
        //    doEmployeeMatch：执行员工匹配逻辑
        //    afterEmployeeMatch：员工匹配后处理
        if (isEmployeeMatchEnabled(context)) {
            // Matching runs after doFieldProcess, so match plugins see converted values. This
            // class only dispatches doEmployeeMatch and afterEmployeeMatch; the plugins perform
            // the matching.
            DoEmployeeMatchEventArgs matchArgs = buildBaseEventArgs(new DoEmployeeMatchEventArgs(), context);
            // 各事件共享同一个 Map 对象，插件的改动对后续事件可见
            matchArgs.setExtParams(batchExtParams);
            fireEvent(plugin -> plugin.doEmployeeMatch(finalBillDataList, matchArgs));
            AfterEmployeeMatchEventArgs afterMatchArgs = buildBaseEventArgs(new AfterEmployeeMatchEventArgs(), context);
            afterMatchArgs.setExtParams(batchExtParams);
            fireEvent(plugin -> plugin.afterEmployeeMatch(finalBillDataList, afterMatchArgs));
        }

        // 4. afterFieldProcess 事件：扩展插件在字段处理后调整结果
        AfterFieldProcessEventArgs fieldArgs = buildBaseEventArgs(new AfterFieldProcessEventArgs(), context);
        fieldArgs.setExtParams(batchExtParams);
        // afterFieldProcess runs whether or not employee matching is enabled, and before the
        // permission check, so plugin changes here are checked too.
        fireEvent(plugin -> plugin.afterFieldProcess(finalBillDataList, fieldArgs));
        long t3 = System.currentTimeMillis();
        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, employeeMatch+afterFieldProcess cost={}ms", context.getTaskId(), t3 - t2);

        // 5. 权限校验
        BaseDataPermissionChecker.check(context, finalBillDataList);

        // 6. collectFieldErrors：收集字段错误信息
        collectFieldErrors(finalBillDataList, context);
        long t4 = System.currentTimeMillis();
        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, permCheck+collectFieldErrors cost={}ms", context.getTaskId(), t4 - t3);

        // 隔离有错误信息的数据，仅处理无错误的数据
        List<SWCImportBillData> successList = new ArrayList<>();
        for (SWCImportBillData billData : finalBillDataList) {
            // Bills that carry errors after the permission check and error collection are left out
            // of conversion and saving, but they are still counted as failures below.
            if (!billData.hasError()) {
                successList.add(billData);
            }
        }

        // 7. 转换为实体格式
        List<DynamicObject> dynamicObjects = convertBillDataToEntityFormat(successList, context);
        long t5 = System.currentTimeMillis();
        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, convertToEntity cost={}ms, successCount={}", context.getTaskId(), t5 - t4, dynamicObjects.size());

        // 8. afterConvert 事件：扩展插件在实体转换后、保存前做最后的数据调整
        AfterConvertEventArgs convertArgs = buildBaseEventArgs(new AfterConvertEventArgs(), context);
        convertArgs.setExtParams(batchExtParams);
        // afterConvert gets the bill list only; the converted entity objects are given to plugins
        // in beforeSave.
        fireEvent(plugin -> plugin.afterConvert(successList, convertArgs));

        // 构建操作选项
        OperateOption operateOption = buildDefaultOperateOption(context.getCheckRightAppId());

        // 9. beforeSave 事件：保存前干预
        BeforeSaveEventArgs saveArgs = buildBaseEventArgs(new BeforeSaveEventArgs(), context);
        saveArgs.setExtParams(batchExtParams);
        saveArgs.setDynamicObjects(dynamicObjects);
        saveArgs.setOperateOption(operateOption);
        fireEvent(plugin -> plugin.beforeSave(successList, saveArgs));
        long t6 = System.currentTimeMillis();
        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, afterConvert+beforeSave cost={}ms", context.getTaskId(), t6 - t5);

        if (saveArgs.getOpKey() != null && !saveArgs.getOpKey().equals(context.getOpKey())) {
            // Only the beforeSave args are read back for opKey in this method. A changed key is
            // stored in the context, so every later batch uses it as well.
            context.setOpKey(saveArgs.getOpKey());
        }

        // 剔除扩展插件标记错误的数据
        Set<Object> extErrorPkIds = new HashSet<>();
        for (SWCImportBillData billData : successList) {
            if (billData.hasError()) {
                // A plugin fails a bill in beforeSave by giving it an error. Its entity object is
                // then found by comparing the object's id with the bill's pre-generated pkId and
                // removed before saving.
                extErrorPkIds.add(billData.getPkId());
            }
        }
        if (!extErrorPkIds.isEmpty()) {
            dynamicObjects.removeIf(dy -> extErrorPkIds.contains(dy.get("id")));
        }

        // 10. 调用OP处理
        OperationResult opResult = null;
        // With nothing left to save, the operation is skipped and afterSave receives a null
        // result.
        if (!dynamicObjects.isEmpty()) {
            opResult = invokeOpAndHandleResult(dynamicObjects, operateOption, successList, context);
        }
        long t7 = System.currentTimeMillis();
        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, invokeOp cost={}ms, dynamicObjects={}", context.getTaskId(), t7 - t6, dynamicObjects.size());

        // 11. afterSave 事件：保存后通知
        AfterSaveEventArgs afterSaveArgs = buildBaseEventArgs(new AfterSaveEventArgs(), context);
        afterSaveArgs.setExtParams(batchExtParams);
        afterSaveArgs.setOpResult(opResult);
        afterSaveArgs.setOperateOption(operateOption);
        afterSaveArgs.setDynamicObjects(dynamicObjects);
        afterSaveArgs.setBillDataList(successList);
        // afterSave fires in every case, including when nothing was saved or the operation call
        // threw.
        fireEvent(plugin -> plugin.afterSave(successList, afterSaveArgs));

        // 统计成功/失败数
        int successCount = 0;
        int failedCount = 0;
        // Counting runs over all bills after saving. Bills rejected during parsing, by plugins, or
        // by operation errors that invokeOpAndHandleResult adds through addParseError are all
        // counted here. Counts are per bill, and after merging one bill may cover several rows.
        for (SWCImportBillData billData : finalBillDataList) {
            if (billData.hasError()) {
                failedCount++;
                // 为该单据覆盖的每一行写入错误信息
                Map<Integer, List<String>> errorRowMessages = new HashMap<>();
                for (ParseError error : billData.getParseErrors()) {
                    errorRowMessages.computeIfAbsent(error.getRowIndex(), k -> new ArrayList<>()).add(error.getMessage());
                }
                // Every row from startIndex to endIndex goes into the error map, and rows without
                // their own message get an empty one. A bill spanning rows 5 to 7 with one error
                // on row 6 writes that message to row 6 and empty messages to rows 5 and 7.
                for (int rowIdx = billData.getStartIndex(); rowIdx <= billData.getEndIndex(); rowIdx++) {
                    List<String> messages = errorRowMessages.get(rowIdx);
                    if (messages != null && !messages.isEmpty()) {
                        for (String msg : messages) {
                            context.addRowError(rowIdx, msg);
                        }
                    } else {
                        context.addRowError(rowIdx, "");
                    }
                }
            } else {
                successCount++;
            }
        }
        // 更新 ImportContext 中的成功/失败数
        context.getFailCount().addAndGet(failedCount);
        // The shared counters are increased once per batch, after every event has run. An
        // exception before this point leaves this batch's bills to the counting in processBatch.
        context.getSuccessCount().addAndGet(successCount);

        log.info( "BizDataImport#BizDataImportTask#doProcessBatch: taskId={}, total cost={}ms, rows={}, success={}, fail={}", context.getTaskId(), System.currentTimeMillis() - batchStart,
                 batchRowCount, successCount, failedCount);
    }

    /* ==================== 数据转换为单据模型 ==================== */

    /**
     * 转换数据为单据模型(数据行级)
     * <p>
     * 遍历该批次的数据行
     * 1. 应用合并单元格补齐（FillDown）
     * 2. 将每行转换为一个 SWCImportBillData
     * 3. 将每个字段值放入 fieldResults 或 entryResults 中
     *
     * @param context 导入上下文
     * @param batchRows 当前批次数据
     * @param invalidDerivedIdsByEntity 派生基础资料无效 ID 映射
     * @return 单据数据列表
     */
    protected List<SWCImportBillData> convertToBillData(ImportContext context, List<Map<Integer, String>> batchRows, Map<String, Set<Long>> invalidDerivedIdsByEntity) {
        // The result keeps the batch order one bill per row. Merging happens later, in
        // processBatch.
        List<SWCImportBillData> result = new ArrayList<>(batchRows.size());

        // 获取合并列索引集合
        Set<Integer> fillDownCols = resolveFillDownColIndexes(context);

        // The fill-down cache is kept on the task, so values carry across batches; the first row
        // of a batch is filled from the previous batch.
        for (Map<Integer, String> rowData : batchRows) {
            // 应用合并单元格补齐：空列用上一行值填充
            applyFillDown(rowData, fillDownCols, fillDownCache);
            // Fill-down changes rowData in place before conversion, so parsing and the required
            // checks see the filled value.
            SWCImportBillData billData = convertRowToBillData(context, rowData, invalidDerivedIdsByEntity);
            result.add(billData);
        }

        return result;
    }

    /**
     * 将单行数据转换为 SWCImportBillData
     * <p>
     * 处理流程：
     * 1. 从 rowData 获取行号（key 为 -99）
     * 2. 遍历 colToFieldMapping，对每列解析其值
     * 3. 根据字段类型分发给对应的处理器
     * 4. 将解析结果存入 fieldResults（主字段）或 entryResults（分录字段）
     * 5. 执行必填字段校验
     */
    protected SWCImportBillData convertRowToBillData(ImportContext context, Map<Integer, String> rowData, Map<String, Set<Long>> invalidDerivedIdsByEntity) {
        int excelRowIndex = 0;
        String rowIndexStr = rowData.get(-99);
        if (rowIndexStr != null) {
            // A row without the -99 entry gets row index 0 as its start and end.
            excelRowIndex = Integer.parseInt(rowIndexStr);
        }

        SWCImportBillData billData = new SWCImportBillData();
        billData.setMainEntityId(context.getTargetEntity());
        billData.setStartIndex(excelRowIndex);
        // A new bill covers exactly one row; mergeRows can later widen the start-to-end range.
        billData.setEndIndex(excelRowIndex);

        // Every mapped column is parsed, including columns missing from the row. After that,
        // broadcasting runs before the required check, so a value copied into later entry groups
        // satisfies the requirement there.
        Map<Integer, List<String>> colToFieldMapping = context.getColToFieldMapping();

        // 遍历所有映射的列
        for (Map.Entry<Integer, List<String>> colToFieldEntry : colToFieldMapping.entrySet()) {
            Integer colIndex = colToFieldEntry.getKey();
            // The -99 key holds the row number, not a cell, so it is skipped if it appears in the
            // column mapping.
            if (colIndex == null || colIndex.intValue() == -99) {
                continue;
            }

            // 获取单元格原始值
            String cellValue = rowData.get(colIndex);
            // 注意：空单元格也需参与处理，以便必填校验能识别并报错

            // 解析单元格值到字段结果
            parseCellToFields(context, billData, colIndex, cellValue, excelRowIndex, invalidDerivedIdsByEntity);
        }

        // 合并列补齐：同一分录内，未填写的字段用第一个分组的值补齐
        // 仅对 broadcastFieldKeys 中登记的字段生效，无需广播的字段保持原有解析结果不变
        broadcastEntryFields(billData, context);

        // 校验必填字段
        validateRequiredFields(context, billData, excelRowIndex);

        return billData;
    }

    /**
     * 对列索引应用 FillDown 逻辑（合并列值的上行值补齐）
     * <p>
     * 遍历 fillDownCols 中的每个列索引，检查 rowData 中该列是否为空：
     * - 非空：更新 fillDownCache 为当前值（作为后续空行的补齐来源）
     * - 为空：取 fillDownCache 中的最后一次有效值补齐（上行值）
     *
     * @param rowData       当前行数据
     * @param fillDownCols  需要补齐的列索引集合
     * @param fillDownCache 各列上一行的有效值缓存
     */
    private void applyFillDown(Map<Integer, String> rowData, Set<Integer> fillDownCols, Map<Integer, String> fillDownCache) {
        if (fillDownCols == null || fillDownCols.isEmpty()) {
            return;
        }
        for (Integer colIndex : fillDownCols) {
            // Whitespace-only cells count as empty. A column reading A, blank, B, blank becomes A,
            // A, B, B; a blank before the first value stays blank.
            String value = rowData.get(colIndex);
            if (value != null && !value.trim().isEmpty()) {
                // 有值：更新缓存
                fillDownCache.put(colIndex, value);
            } else {
                // 为空：用上一个非空值补齐
                String lastValue = fillDownCache.get(colIndex);
                if (lastValue != null) {
                    rowData.put(colIndex, lastValue);
                }
            }
        }
    }

    /**
     * 根据 extParams 中的 fillDownFieldKeys 解析需要补齐的列索引集合
     * <p>
     * 从 context.fieldMetaCache 中找出 importField 属于合并字段集合的字段，
     * 返回对应的 colIndex 列表
     *
     * @param context 导入上下文
     * @return 需要补齐的列索引集合
     */
    @SuppressWarnings("unchecked")
    private Set<Integer> resolveFillDownColIndexes(ImportContext context) {
        // The set holds import field keys, not column numbers. Each key is matched against a
        // field's importfield and turned into that field's column index.
        Set<String> fillDownFieldKeys = (Set<String>) context.getExtParam(
                "fillDownFieldKeys");
        if (fillDownFieldKeys == null || fillDownFieldKeys.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Integer> colIndexes = new HashSet<>();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        if (fieldMetaCache != null) {
            for (FieldMetaDto dto : fieldMetaCache.values()) {
                if (dto.getImportfield() != null
                        && fillDownFieldKeys.contains(dto.getImportfield())
                        && dto.getIndex() != null) {
                    colIndexes.add(dto.getIndex());
                }
            }
        }
        return colIndexes;
    }

    /**
     * 合并列补齐：同一分录内，未填写的字段用第一个分组的值补齐
     * <p>
     * 处理逻辑：
     * 1. 遍历 entryResults 中每个分录的分组列表
     * 2. 取第一个分组作为源
     * 3. 对每个目标分组，将源中存在而目标中不存在的字段补入
     * <p>
     * 仅处理 extParams 中 broadcastFieldKeys 集合登记的字段（key = importfield），
     * 无需广播的字段保持原有解析结果不变
     *
     * @param billData 单据数据（entryResults 已含所有分组）
     * @param context  导入上下文
     */
    @SuppressWarnings("unchecked")
    private void broadcastEntryFields(SWCImportBillData billData, ImportContext context) {
        Set<String> broadcastFieldKeys =
                (Set<String>) context.getExtParam("broadcastFieldKeys");
        if (broadcastFieldKeys == null || broadcastFieldKeys.isEmpty()) {
            return;
        }
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        if (entryResults == null) {
            return;
        }
        for (List<Map<String, FieldValueResult>> groups : entryResults.values()) {
            // Only entries with two or more groups need broadcasting; a single group has nothing
            // to fill.
            if (groups == null || groups.size() <= 1) {
                continue;
            }
            // 取第一个分组作为源
            Map<String, FieldValueResult> firstGroup = groups.get(0);
            if (firstGroup == null) {
                continue;
            }
            for (String fieldKey : broadcastFieldKeys) {
                FieldValueResult sourceResult = firstGroup.get(fieldKey);
                if (sourceResult == null) {
                    continue;
                }
                // 将第一个分组中的结果对象补入后续分组（仅补齐空缺字段）
                for (int i = 1; i < groups.size(); i++) {
                    Map<String, FieldValueResult> targetGroup = groups.get(i);
                    if (targetGroup != null) {
                        // putIfAbsent keeps any value a later group parsed itself. Otherwise the
                        // same result object from group 0 is placed, not a copy, so later changes
                        // to it show in every group. With groups 0 and 1 and a field dept set only
                        // in 0, group 1 gains group 0's dept result.
                        targetGroup.putIfAbsent(fieldKey, sourceResult);
                    }
                }
            }
        }
    }

    /**
     * 将单元格值解析到字段结果列表
     * <p>
     * 处理流程：
     * 1. 获取该列对应的所有字段元数据
     * 2. 派生字段直接构建结果，普通字段分发给对应的处理器（IFieldValueProcessor）
     * 3. 判断是否为分录字段（entrykey 是否为空）
     * 4. 将解析结果存入 fieldResults（主字段）或 entryResults（分录字段）
     * @param invalidDerivedIdsByEntity 派生基础资料无效 ID 映射（entityObject → 无效 ID 集合）
     */
    protected void parseCellToFields(ImportContext context, SWCImportBillData billData, int colIndex, String cellValue, int excelRowIndex, Map<String, Set<Long>> invalidDerivedIdsByEntity) {
        // A column can map to several fields; a column with no mapped metadata adds nothing.
        List<FieldMetaDto> fieldMetas = getFieldMetasByColIndex(context, colIndex);
        // 列级 groupIndex 列表，按普通字段顺序分配
        List<Integer> groupIndexList = context.getColToEntryGroupIndexList() != null
                ? context.getColToEntryGroupIndexList().get(colIndex)
                : null;

        // 本地映射，用于派生字段找到其父字段的 groupIndex
        Map<String, Integer> fieldIdToGroupIndex = new HashMap<>(fieldMetas.size());
        // seq counts only non-derived entry fields of this column, so the nth such field takes the
        // nth value of the column's group index list.
        int seq = 0;

        for (int i = 0; i < fieldMetas.size(); i++) {
            FieldMetaDto fieldMeta = fieldMetas.get(i);
            String fieldType = fieldMeta.getFieldtype();
            String fieldKey = fieldMeta.getImportfield();
            String entryKey = fieldMeta.getEntrykey();

            // 构建 FieldValueResult
            FieldValueResult result;
            // Derived fields ignore the cell text and take their value from metadata. Ordinary
            // fields start with the raw text and are parsed by the processor for their type; with
            // no processor for the type, the value stays unset.
            if (fieldMeta.isDerived()) {
                result = buildDerivedFieldValueResult(fieldMeta, colIndex, excelRowIndex, invalidDerivedIdsByEntity);
            } else {
                result = buildFieldValueResult(fieldMeta, cellValue, colIndex, excelRowIndex, fieldType, context);
                // 根据字段类型获取处理器进行解析
                IFieldValueProcessor processor = fieldProcessorMap.get(fieldType);
                if (processor != null) {
                    processor.parse(result, cellValue, fieldMeta, context);
                }
            }

            // 分录字段：统一处理 groupIndex 分配和分录行创建
            if (entryKey != null && !entryKey.trim().isEmpty()) {
                int groupIndex;
                if (fieldMeta.isDerived()) {
                    // 派生字段：继承父字段的 groupIndex
                    String parentFieldId = extractParentFieldId(fieldMeta.getId());
                    // A derived field takes its parent's group from ids recorded earlier in this
                    // column, so the parent must come first in the mapping; otherwise the column's
                    // default group, or 0, is used. Parent id 123 in group 2 and derived id
                    // 123&$&name end up in the same group 2.
                    groupIndex = fieldIdToGroupIndex.getOrDefault(parentFieldId,
                            context.getColToEntryGroupIndex().getOrDefault(colIndex, 0));
                } else {
                    // 普通字段：使用预计算的 groupIndex
                    if (groupIndexList != null && seq < groupIndexList.size()) {
                        groupIndex = groupIndexList.get(seq);
                    } else {
                        groupIndex = context.getColToEntryGroupIndex().getOrDefault(colIndex, 0);
                    }
                    // 记录 fieldId → groupIndex，供后续派生字段使用
                    fieldIdToGroupIndex.put(fieldMeta.getId(), groupIndex);
                    seq++;
                }

                // A negative group index puts the entry field into the main field list instead of
                // an entry group.
                if (groupIndex >= 0) {
                    // 获取或创建该 entryKey 的分录组
                    List<Map<String, FieldValueResult>> entryRows = billData.getEntryResults()
                            .computeIfAbsent(entryKey, k -> new ArrayList<>());
                    // 确保有足够的分录行
                    while (entryRows.size() <= groupIndex) {
                        // Missing groups are filled with empty maps, so group index 2 on an empty
                        // list adds three maps. LinkedHashMap keeps field insertion order for the
                        // later entity filling.
                        entryRows.add(new LinkedHashMap<>());
                    }
                    // 将字段存入对应分录行
                    result.setGroupIndex(groupIndex);
                    entryRows.get(groupIndex).put(fieldKey, result);
                } else {
                    // groupIndex < 0：存入主字段列表
                    billData.getFieldResults().add(result);
                }
            } else {
                // 主字段：放入 fieldResults 列表
                billData.getFieldResults().add(result);
            }
        }
    }

    /**
     * 从派生字段ID中提取父字段ID
     * <p>
     * 派生字段ID格式：{parentFieldId}&$&{propName}，提取最后一个分隔符之前的部分
     */
    private String extractParentFieldId(String derivedFieldId) {
        String separator = "&$&";
        int lastSepIndex = derivedFieldId.lastIndexOf(separator);
        // "123&$&name" gives "123". If the separator is absent or at position 0, the id is
        // returned unchanged; with several separators only the last part is cut.
        if (lastSepIndex > 0) {
            return derivedFieldId.substring(0, lastSepIndex);
        }
        return derivedFieldId;
    }

    /**
     * 派生基础资料有效性校验
     * <p>
     * 遍历 fieldMetaCache 中所有派生字段元数据，通过 entityobject + basedataid
     * 去数据库验证派生基础资料是否存在，以及实体有 enable 字段时是否为启用状态，
     * 返回按实体分组的无效 ID 集合
     */
    protected Map<String, Set<Long>> initDerivedRefFieldValidation(ImportContext context) {
        // Runs once per batch before rows are converted. It checks every derived id found in the
        // metadata, not ids taken from the rows.
        Map<String, Set<Long>> invalidDerivedIdsByEntity = new HashMap<>();

        // 按 entityObject 分组收集待校验的派生字段ID（同 entity 批量查询减少 DB 调用）
        Map<String, Set<Long>> derivedIdsByEntity = collectDerivedIdsByEntity(context);

        if (derivedIdsByEntity.isEmpty()) {
            return invalidDerivedIdsByEntity;
        }

        // 逐实体查询有效 ID，找出无效 ID
        for (Map.Entry<String, Set<Long>> entry : derivedIdsByEntity.entrySet()) {
            findInvalidIds(entry.getKey(), entry.getValue(), invalidDerivedIdsByEntity);
        }

        if (!invalidDerivedIdsByEntity.isEmpty()) {
            log.warn("BizDataImport#BizDataImportTask#initDerivedRefFieldValidation: 检测到失效派生基础资料 ID, byEntity={}", invalidDerivedIdsByEntity);
        }

        return invalidDerivedIdsByEntity;
    }

    /**
     * 收集所有派生基础资料字段的ID并按实体分组
     * <p>
     * 从 fieldMetaCache 中找出 reffield 非空、basedataid 有效、entityobject 非空的字段元数据
     *
     * @return Map<entityObject, Set<basedataid>>
     */
    private Map<String, Set<Long>> collectDerivedIdsByEntity(ImportContext context) {
        Map<String, Set<Long>> result = new HashMap<>();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        if (fieldMetaCache == null || fieldMetaCache.isEmpty()) {
            return result;
        }
        for (FieldMetaDto fieldMeta : fieldMetaCache.values()) {
            String reffield = fieldMeta.getReffield();
            Long basedataId = fieldMeta.getBasedataid();
            String entityObject = fieldMeta.getEntityobject();
            if (reffield != null && !reffield.isEmpty()
                    && basedataId != null && basedataId > 0
                    && entityObject != null && !entityObject.isEmpty()) {
                // A field counts here when it has a reffield, a positive basedataid and an entity.
                // Ids are grouped so each entity needs only one query.
                result.computeIfAbsent(entityObject, k -> new HashSet<>()).add(basedataId);
            }
        }
        return result;
    }

    /**
     * 向数据库查询 id 集合，找到不存在的 id 或 id 存在但实体 enable 字段为未启用状态的 id，
     * 加入 invalidByEntity 的对应 Set 中
     */
    private void findInvalidIds(String entityObject, Set<Long> candidateIds, Map<String, Set<Long>> invalidByEntity) {
        if (candidateIds.isEmpty()) {
            return;
        }

        // 组装查询条件：id 范围
        QFilter idFilter = new QFilter("id", "in", candidateIds);
        // 实体有 enable 字段时附加启用条件
        QFilter[] filters;
        if (entityHasEnableField(entityObject)) {
            // When the entity has an enable property, an existing but disabled record is also
            // invalid, because the filter keeps it out of the valid set.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            filters = new QFilter[]{idFilter, enableFilter};
        } else {
            filters = new QFilter[]{idFilter};
        }
        DynamicObject[] valid = BusinessDataServiceHelper.load(entityObject, "id", filters);
        Set<Long> validIds = new HashSet<>(valid.length);
        for (DynamicObject dy : valid) {
            validIds.add(dy.getLong("id"));
        }

        Set<Long> invalidIds = null;
        // Candidates {10, 11, 12} with 10 and 12 returned give invalid {11}. The entity's set is
        // created only when an invalid id exists, so the result map never holds empty sets.
        for (Long id : candidateIds) {
            if (!validIds.contains(id)) {
                if (invalidIds == null) {
                    invalidIds = invalidByEntity.computeIfAbsent(entityObject, k -> new HashSet<>());
                }
                invalidIds.add(id);
            }
        }
    }

    /**
     * 校验实体是否包含 enable 字段（通过元数据缓存判断）
     */
    private boolean entityHasEnableField(String entityObject) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityObject);
            return entityType != null && entityType.getProperties().containsKey("enable");
        } catch (Exception e) {
            log.warn("BizDataImport#BizDataImportTask#entityHasEnableField: 获取实体元数据失败, entity={}", entityObject, e);
            // A metadata lookup failure is logged and treated as having no enable property, so the
            // query then checks existence only.
            return false;
        }
    }

    /**
     * 构建 FieldValueResult 基础实例
     * <p>
     * 员工匹配字段标记 storable = false
     */
    private FieldValueResult buildFieldValueResult(FieldMetaDto fieldMeta, String cellValue, int colIndex, int rowIndex, String fieldType, ImportContext context) {
        FieldValueResult result = new FieldValueResult();
        result.setFieldKey(fieldMeta.getImportfield());
        result.setFieldId(fieldMeta.getId());
        result.setColIndex(colIndex);
        result.setRowIndex(rowIndex);
        result.setRawValue(cellValue);
        // The parsed value is not set here. bizValue starts as the raw text, and the processor's
        // parse fills in the rest.
        result.setBizValue(cellValue);
        result.setFieldType(fieldType);

        // 基础资料类型需要额外设置 prop、matchMode
        if ("basedata".equals(fieldType)) {
            result.setProp(fieldMeta.getImportprop());
            // 判断匹配模式：查询 vs 映射 vs 预设
            String fieldId = fieldMeta.getId();
            // Precedence: a registered mapping field wins, then a positive preset basedata id
            // gives preset, and anything else is query.
            if (context.isMappingField(fieldId)) {
                result.setMatchMode("mapping");
            } else if (fieldMeta.getBasedataid() != null && fieldMeta.getBasedataid() > 0) {
                result.setMatchMode("preset");
            } else {
                result.setMatchMode("query");
            }
        }

        // 员工匹配字段不直接存储到目标实体
        Set<String> empMatchFieldIds = context.getEmpMatchFieldIds();
        String fieldIdStr = result.getFieldId();
        if (empMatchFieldIds != null && fieldIdStr != null
                && empMatchFieldIds.contains(fieldIdStr)) {
            // Employee-match fields are still parsed and validated, but storable false keeps them
            // out of both the main-field and entry-field filling.
            result.setStorable(false);
        }
        return result;
    }

    /*
     * 构建派生基础资料字段结果，根据预查询的无效 ID 映射判断有效性
     * <p>
     * 如果映射不可用（为 null），默认标记为有效，不影响正常流程。
     */
    private FieldValueResult buildDerivedFieldValueResult(FieldMetaDto fieldMeta, int colIndex, int rowIndex, Map<String, Set<Long>> invalidDerivedIdsByEntity) {
        FieldValueResult derived = new FieldValueResult();
        derived.setFieldKey(fieldMeta.getImportfield());
        derived.setFieldId(fieldMeta.getId());
        derived.setFieldType("basedata");
        // The derived result is always matched and storable, with the preset id as its value. Only
        // an id in the invalid set for its entity gets the error type; a null map or an entity
        // without invalid ids leaves it valid.
        derived.setValue(fieldMeta.getBasedataid());
        derived.setMatched(true);
        derived.setStorable(true);
        derived.setDerived(true);
        derived.setColIndex(colIndex);
        derived.setRowIndex(rowIndex);
        // 从预查询的映射中判断 id 有效性
        String entityObject = fieldMeta.getEntityobject();
        Set<Long> invalidIds = invalidDerivedIdsByEntity == null ? null : invalidDerivedIdsByEntity.get(entityObject);
        if (invalidIds != null && invalidIds.contains(fieldMeta.getBasedataid())) {
            // 无效：该 id 不存在或未启用
            derived.setErrorType("DERIVED_BASEDATA_INVALID");
        } else {
            derived.setValid(true);
        }
        return derived;
    }

    /**
     * 获取指定列索引对应的所有字段元数据
     * <p>
     * 一列可能对应多个字段（如基础资料字段可能映射为多个字段），
     * 从 context 的 fieldMetaCache 中按 fieldId 列表批量获取
     *
     * @param context  导入上下文
     * @param colIndex Excel 列索引
     * @return 该列对应的字段元数据列表
     */
    protected List<FieldMetaDto> getFieldMetasByColIndex(ImportContext context, int colIndex) {
        Map<Integer, List<String>> colToFieldMapping = context.getColToFieldMapping();
        List<String> fieldIds = colToFieldMapping.get(colIndex);
        if (fieldIds == null || fieldIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<FieldMetaDto> result = new ArrayList<>();
        for (String fieldId : fieldIds) {
            // Ids without metadata are dropped, so the list can be shorter than the mapping. The
            // order follows the mapping, which the seq counter in parseCellToFields relies on.
            FieldMetaDto fieldMeta = context.getFieldMetaCache().get(fieldId);
            if (fieldMeta != null) {
                result.add(fieldMeta);
            }
        }
        return result;
    }

    /**
     * 校验 mustInput 字段的必填约束
     * <p>
     * 遍历 colToFieldMapping 中所有映射字段，检查 mustInput=true 的字段是否在 Excel 中有值。
     * 主字段原始值为空时标记 REQUIRED_FIELD_EMPTY 错误，分录字段交由 validateEntryFieldRequired 校验。
     * 此校验在 convertRowToBillData 中调用，早于 doFieldProcess 阶段。
     *
     * @param context     导入上下文
     * @param billData    当前行的单据数据
     * @param excelRowIndex 当前行号
     */
    private void validateRequiredFields(ImportContext context,
            SWCImportBillData billData, int excelRowIndex) {
        Map<Integer, List<String>> colToFieldMapping = context.getColToFieldMapping();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        // 主字段结果映射，按 fieldId 查找
        Map<String, FieldValueResult> fieldResultsByFieldId = billData.getFieldResultsByFieldId();
        List<FieldValueResult> fieldResults = billData.getFieldResults();

        for (Map.Entry<Integer, List<String>> entry : colToFieldMapping.entrySet()) {
            int colIndex = entry.getKey();
            List<String> fieldIds = entry.getValue();

            for (String fieldId : fieldIds) {
                FieldMetaDto fieldMeta = fieldMetaCache.get(fieldId);
                // Every mapped field is checked, not only cells present in the row. Only a
                // mustInput of exactly Boolean TRUE makes a field required; null counts as
                // optional.
                if (fieldMeta == null || !Boolean.TRUE.equals(fieldMeta.getMustInput())) {
                    continue;
                }

                String entryKey = fieldMeta.getEntrykey();
                String fieldKey = fieldMeta.getImportfield();

                if (entryKey == null || entryKey.isEmpty()) {
                    // 主字段：检查 Excel 中是否有值
                    FieldValueResult result = fieldResultsByFieldId.get(fieldId);
                    // A main field passes when its raw text is non-empty. Text is not trimmed
                    // here, so a cell of spaces passes.
                    if (result != null && result.getRawValue() != null && !result.getRawValue().isEmpty()) {
                        // Excel 中有值，无需校验
                        continue;
                    }
                    // Excel 中无值，没有结果时补建结果
                    if (result == null) {
                        // When no result exists yet, one is created and added to both the list and
                        // the by-id lookup, so the error points at this column.
                        result = new FieldValueResult();
                        result.setFieldKey(fieldKey);
                        result.setFieldId(fieldId);
                        result.setColIndex(colIndex);
                        result.setRowIndex(excelRowIndex);
                        result.setFieldType(fieldMeta.getFieldtype());
                        fieldResults.add(result);
                        fieldResultsByFieldId.put(fieldId, result);
                    }
                    // Setting the error type on an existing result keeps its parsed data;
                    // collectFieldErrors later picks the error up.
                    result.setErrorType("REQUIRED_FIELD_EMPTY");
                } else {
                    // 分录字段：检查各分录组是否有值
                    validateEntryFieldRequired(billData, entryKey, fieldId, fieldKey,
                            colIndex, excelRowIndex, fieldMeta);
                }
            }
        }
    }

    /**
     * 校验分录字段的必填约束
     * <p>
     * 分录字段在每个分录组中都需检查：原始值为空且没有解析值的分录组标记错误。
     * 如果该分录不存在或没有分录组，则在主字段结果中记录错误。
     *
     * @param billData    当前行的单据数据
     * @param entryKey    分录标识
     * @param fieldId     字段ID
     * @param fieldKey    字段标识
     * @param colIndex    Excel 列索引
     * @param excelRowIndex 当前行号
     * @param fieldMeta   字段元数据
     */
    private void validateEntryFieldRequired(SWCImportBillData billData, String entryKey,
            String fieldId, String fieldKey, int colIndex, int excelRowIndex, FieldMetaDto fieldMeta) {
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        List<Map<String, FieldValueResult>> entryRows =
                entryResults == null ? null : entryResults.get(entryKey);

        // 该分录不存在或分录行为空
        if (entryRows == null || entryRows.isEmpty()) {
            // With no group at all for this entry, one error is recorded among the main field
            // results so the row still fails.
            FieldValueResult result = new FieldValueResult();
            result.setFieldKey(fieldKey);
            result.setFieldId(fieldId);
            result.setColIndex(colIndex);
            result.setRowIndex(excelRowIndex);
            result.setFieldType(fieldMeta.getFieldtype());
            result.setErrorType("REQUIRED_FIELD_EMPTY");
            billData.getFieldResults().add(result);
            return;
        }

        // 遍历每个分录行，检查字段值
        for (Map<String, FieldValueResult> row : entryRows) {
            FieldValueResult result = row.get(fieldKey);
            // A group fails only when both its raw text is empty and it has no value, so broadcast
            // or derived values pass. With two groups where only group 0 has the field and it is
            // not broadcast, group 1 gets a new result marked REQUIRED_FIELD_EMPTY.
            if ((result == null || result.getRawValue() == null || result.getRawValue().isEmpty())
                    && (result == null || result.getValue() == null)) {
                // 当前分录行该字段为空
                if (result == null) {
                    result = new FieldValueResult();
                    result.setFieldKey(fieldKey);
                    result.setFieldId(fieldId);
                    result.setColIndex(colIndex);
                    result.setRowIndex(excelRowIndex);
                    result.setFieldType(fieldMeta.getFieldtype());
                    row.put(fieldKey, result);
                }
                result.setErrorType("REQUIRED_FIELD_EMPTY");
            }
        }
    }

    /* ==================== 合并行 ==================== */

    /**
     * 合并数据行
     * <p>
     * 当 isMergeEnabled = true 时调用，由 BillDataMergeHelper 将属于同一单据的多行合并为一个 SWCImportBillData
     *
     * @param billDataList 原始数据列表
     * @param context      导入上下文
     * @return 合并后的数据列表
     */
    protected List<SWCImportBillData> mergeRows(List<SWCImportBillData> billDataList, ImportContext context) {
        // Delegates to BillDataMergeHelper; processBatch then lowers the row total by how many
        // fewer bills come back.
        return BillDataMergeHelper.mergeRows(billDataList, context);
    }

    /* ==================== 字段处理 ==================== */

    /**
     * 字段处理
     * <p>
     * 依次调用所有字段处理器的 batchProcess，将原始文本值转换为系统可识别的格式。
     * afterFieldProcess 事件由 doProcessBatch 在本方法（及员工匹配）之后、权限校验之前触发。
     *
     * @param context        导入上下文
     * @param billDataList   待处理的数据列表
     */
    protected void doFieldProcess(ImportContext context, List<SWCImportBillData> billDataList) {
        // 遍历所有字段处理器，进行批量字段处理
        for (IFieldValueProcessor processor : fieldProcessorMap.values()) {
            // Each processor runs over the whole batch. HashMap gives no fixed order, and a
            // processor registered under several types appears once per type in values(), so it
            // runs that many times.
            processor.batchProcess(billDataList, context);
        }
    }

    /**
     * 收集字段错误
     * <p>
     * 委托 FieldErrorCollector 将字段结果中的错误收集到 SWCImportBillData 中
     */
    protected void collectFieldErrors(List<SWCImportBillData> billDataList, ImportContext context) {
        // Runs after the permission check, so errors from every earlier step are gathered before
        // doProcessBatch splits off the failed bills.
        FieldErrorCollector.collectFieldErrors(billDataList, context);
    }

    /* ==================== 格式转换 ==================== */

    /**
     * 将批量数据转换为实体数据对象
     * <p>
     * 将 SWCImportBillData 的字段结果转换为实体数据（DynamicObject），并批量加载引用
     *
     * @param context 导入上下文
     * @param billDataList 无错误的数据列表
     * @return 实体数据对象列表
     */
    protected List<DynamicObject> convertBillDataToEntityFormat(List<SWCImportBillData> billDataList, ImportContext context) {
        String targetEntity = context.getTargetEntity();

        List<DynamicObject> dynamicObjects = convertToDynamicObject(billDataList, targetEntity);

        // 批量加载基础资料引用
        if (!dynamicObjects.isEmpty()) {
            // Reference loading uses the first object's type, which every object shares because
            // all are created from the same target-entity helper. With no objects the load is
            // skipped.
            BusinessDataServiceHelper.loadRefence(
                    dynamicObjects.toArray(new DynamicObject[0]),
                    dynamicObjects.get(0).getDataEntityType());
        }

        return dynamicObjects;
    }

    /**
     * 将 SWCImportBillData 转换为实体数据对象（DynamicObject）
     * <p>
     * 每个有主字段结果的 billData 对应一个 DynamicObject，预先生成主键并回写到 billData，
     * 字段结果写入到对应实体对象上
     *
     * @param billDataList 无错误的数据列表
     * @param targetEntity 目标实体标识
     * @return DynamicObject 列表
     */
    protected List<DynamicObject> convertToDynamicObject(List<SWCImportBillData> billDataList,
                                                         String targetEntity) {
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // A missing target entity or an empty list returns an empty list, and doProcessBatch then
        // skips the operation.
        if (targetEntity == null || targetEntity.isEmpty() || billDataList.isEmpty()) {
            return dynamicObjects;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(targetEntity);
        // 批量生成主实体 ID，减少 DB 调用次数
        long[] mainIds = DB.genLongIds(targetEntity, billDataList.size());
        for (int i = 0; i < billDataList.size(); i++) {
            SWCImportBillData billData = billDataList.get(i);
            List<FieldValueResult> fieldResults = billData.getFieldResults();
            if (fieldResults == null || fieldResults.isEmpty()) {
                billData.addParseError(new ParseError(billData.getStartIndex(),
                        "无主字段数据，单据未保存"));
                continue;
            }

            DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
            long mainId = mainIds[i];
            dynamicObject.set("id", mainId);
            // The pkId written back links entity objects to bills for the beforeSave removal,
            // operation error matching and success ids.
            billData.setPkId(mainId);

            // 设置主字段
            setMainFieldsFromResults(dynamicObject, fieldResults);

            // 设置分录数据（同时生成分录PK）
            setEntryFieldsFromResults(dynamicObject, billData, targetEntity);

            dynamicObjects.add(dynamicObject);
        }

        return dynamicObjects;
    }

    /**
     * 从 FieldValueResult 列表设置主实体字段值
     * <p>
     * 注意：只填充 storable == true 且校验通过的字段
     */
    private void setMainFieldsFromResults(DynamicObject dynamicObject,
                                          List<FieldValueResult> fieldResults) {
        for (FieldValueResult result : fieldResults) {
            // Only storable, valid results with a non-null value are written; everything else
            // leaves the property at its empty default.
            if (!result.isStorable() || !result.isValid()) {
                continue;
            }
            String fieldKey = result.getFieldKey();
            Object value = result.getValue();
            if (value == null) {
                continue;
            }

            // 使用字段元数据判断处理方式
            IDataEntityProperty property = dynamicObject.getDynamicObjectType().getProperties().get(fieldKey);
            DynamicObjectValueHelper.setPropertyValue(dynamicObject, property, fieldKey, value);

        }
    }

    /**
     * 从 FieldValueResult 列表设置分录字段值
     * <p>
     * entryResults 的 value 是行列表（List），每行是字段键到 FieldValueResult 的映射
     */
    private void setEntryFieldsFromResults(DynamicObject dynamicObject,
                                           SWCImportBillData billData,
                                           String targetEntity) {
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        if (entryResults == null || entryResults.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<Map<String, FieldValueResult>>> entryEntry : entryResults.entrySet()) {
            String entryKey = entryEntry.getKey();
            List<Map<String, FieldValueResult>> entryRows = entryEntry.getValue();
            if (entryRows.isEmpty()) {
                continue;
            }

            IDataEntityProperty property = dynamicObject.getDynamicObjectType().getProperties().get(entryKey);
            // Entries whose key is not an entry property of the target type are skipped without a
            // warning.
            if (!(property instanceof EntryProp)) {
                continue;
            }

            DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection(entryKey);
            if (entryCollection == null) {
                continue;
            }

            // 批量生成分录 ID，减少 DB 调用次数
            long[] entryIds = DB.genLongIds(targetEntity + "_" + entryKey, entryRows.size());

            for (int j = 0; j < entryRows.size(); j++) {
                Map<String, FieldValueResult> row = entryRows.get(j);
                long entryId = entryIds[j];
                // The entry row is added before its fields are filled, so a group whose fields are
                // all skipped still yields an empty entry row.
                DynamicObject entryDy = entryCollection.addNew();
                entryDy.set("id", entryId);
                for (Map.Entry<String, FieldValueResult> field : row.entrySet()) {
                    FieldValueResult result = field.getValue();
                    // Entry fields are filtered by error type and error message instead of
                    // isValid, unlike main fields.
                    if (!result.isStorable() || !HRStringUtils.isEmpty(result.getErrorType()) || !HRStringUtils.isEmpty(result.getErrorMsg())) {
                        continue;
                    }
                    String fk = field.getKey();
                    Object val = result.getValue();
                    if (val == null) {
                        continue;
                    }

                    IDataEntityProperty entryProp = entryDy.getDynamicObjectType()
                            .getProperties().get(fk);
                    DynamicObjectValueHelper.setPropertyValue(entryDy, entryProp, fk, val);
                }

                // 构建该分录行所有字段的原始值映射，并关联分录主键
                List<EntryRawValueMapping> rowMappings = buildEntryRawValueMappings(row, j);
                for (EntryRawValueMapping mapping : rowMappings) {
                    mapping.setEntryPkId(entryId);
                }
                // 按分录主键登记原始值映射
                billData.getEntryRawValueMappings().put(entryId, rowMappings);
            }
        }
    }

    /**
     * 根据同一分录组内各字段的解析结果，构建分录行原始值映射列表
     * <p>
     * 以整个分录组为粒度，为每个字段生成独立的 {@link EntryRawValueMapping}。
     * <p>
     * - groupIndex：分录组索引
     * - presetBasedataId：当 matchMode = "preset" 且值为 Long 时，记录预设的基础资料 ID，其他情况不设置
     *
     * @param row        分录组内各字段的解析结果映射（fieldKey → FieldValueResult）
     * @param groupIndex 分录组索引（0, 1, 2, ...）
     * @return 原始值映射列表
     */
    private List<EntryRawValueMapping> buildEntryRawValueMappings(Map<String, FieldValueResult> row, int groupIndex) {

        List<EntryRawValueMapping> mappings = new ArrayList<>(row.size());
        for (Map.Entry<String, FieldValueResult> field : row.entrySet()) {
            FieldValueResult result = field.getValue();
            EntryRawValueMapping mapping = new EntryRawValueMapping();
            mapping.setGroupIndex(groupIndex);
            mapping.setFieldKey(field.getKey());
            mapping.setFieldId(result.getFieldId());
            mapping.setColIndex(result.getColIndex());
            mapping.setRowIndex(result.getRowIndex());
            mapping.setValue(result.getValue());
            mapping.setBizValue(result.getBizValue());
            // 基础资料预设字段：记录基础资料 ID
            if ("preset".equals(result.getMatchMode())
                    && result.getValue() instanceof Long) {
                // Only preset results holding a Long record the preset id; all others leave it
                // unset.
                mapping.setPresetBasedataId((Long) result.getValue());
            }
            // entryPkId 在外层 setEntryFieldsFromResults 中设置
            mappings.add(mapping);
        }
        return mappings;
    }

    /* ==================== OP调用与结果处理 ==================== */

    /**
     * 构建 OperateOption
     * <p>
     * - ishasright = true
     * - skipCheckDataPermission = false（不跳过数据权限校验）
     * - skipCheckSpecialDataPermission = false（不跳过特殊数据权限校验）
     * - currbizappid = checkRightAppId（当前业务应用ID）
     *
     * @param checkRightAppId 校验权限的应用ID
     * @return OperateOption
     */
    protected OperateOption buildDefaultOperateOption(String checkRightAppId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.FALSE.toString());
        operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.FALSE.toString());
        // 设置当前业务应用ID
        operateOption.setVariableValue("currbizappid", checkRightAppId);
        return operateOption;
    }

    /**
     * 将扩展插件事件处理后的值同步回 ImportContext
     * <p>
     * 扩展插件在 args 中修改 opKey、checkRightAppId、targetEntity、extParams 后，
     * 需要将修改结果写回 context，供后续步骤使用
     *
     * @param context 导入上下文
     * @param args    事件参数
     */
    private void syncFromEventArgs(ImportContext context, ImportBaseEventArgs args) {
        // Blank values from plugins are ignored, so a plugin cannot clear these settings, only
        // replace them.
        if (args.getOpKey() != null && !args.getOpKey().isEmpty()) {
            context.setOpKey(args.getOpKey());
        }
        if (args.getCheckRightAppId() != null && !args.getCheckRightAppId().isEmpty()) {
            context.setCheckRightAppId(args.getCheckRightAppId());
        }
        if (args.getTargetEntity() != null && !args.getTargetEntity().isEmpty()) {
            context.setTargetEntity(args.getTargetEntity());
        }
        // 将扩展插件修改后的 extParams 合并回 context
        if (args.getExtParams() != null) {
            for (Map.Entry<String, Object> entry : args.getExtParams().entrySet()) {
                context.putExtParam(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 应用扩展插件在 afterInitialize 中动态调整的字段必填关系
     * <p>
     * 对于 extParams 中 FieldsMustInputOrNot 的每个条目，更新字段元数据缓存中的 mustInput。
     * 仅当值发生变化时记录日志，避免刷屏。
     *
     * @param initArgs 事件参数（包含扩展插件设置的必填关系）
     * @param context  导入上下文（包含字段缓存）
     */
    @SuppressWarnings("unchecked")
    private void applyFieldMustInputRelation(AfterInitializeEventArgs initArgs, ImportContext context) {
        // The map is keyed by import field key, so one entry changes every field sharing that key.
        // A missing map changes nothing.
        Map<String, Boolean> fieldsMustInputOrNotMap = (Map<String, Boolean>) initArgs.getExtParams().getOrDefault(
                "FieldsMustInputOrNot", Collections.emptyMap());
        List<String> changedToRequired = new ArrayList<>(fieldsMustInputOrNotMap.size());
        List<String> changedToOptional = new ArrayList<>(fieldsMustInputOrNotMap.size());

        for (FieldMetaDto fieldMetaDto : context.getFieldMetaCache().values()) {
            Boolean mustInput = fieldsMustInputOrNotMap.get(fieldMetaDto.getImportfield());
            // If field amount is optional and the map says true, it is listed as changed to
            // required and updated. A field absent from the map keeps its current flag.
            if (mustInput != null && !mustInput.equals(fieldMetaDto.getMustInput())) {
                // 仅记录发生变化的字段
                if (mustInput) {
                    changedToRequired.add(fieldMetaDto.getImportfield());
                } else {
                    changedToOptional.add(fieldMetaDto.getImportfield());
                }
            }
            // 更新缓存中的必填项（未配置的字段保持原值）
            if (mustInput != null) {
                fieldMetaDto.setMustInput(mustInput);
            }
        }

        // 有变化才记录日志，避免刷屏
        if (!changedToRequired.isEmpty() || !changedToOptional.isEmpty()) {
            log.info("BizDataImport#BizDataImportTask#applyFieldMustInputRelation: 必填→{}, 非必填→{}",
                    changedToRequired, changedToOptional);
        }
    }

    /**
     * 构建 fieldKey → fieldId 映射
     * <p>
     * 从 ImportContext 的 fieldMetaCache 构建，供 afterInitialize 事件中扩展插件通过 fieldKey 获取字段 id
     *
     * @param context 导入上下文（包含 fieldMetaCache）
     * @return fieldKey → fieldId 映射，同一 fieldKey 对应多个字段时后者覆盖前者
     */
    private Map<String, String> buildFieldKeyToIdMap(ImportContext context) {
        Map<String, String> fieldKeyToIdMap = new HashMap<>();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        if (fieldMetaCache != null) {
            for (Map.Entry<String, FieldMetaDto> entry : fieldMetaCache.entrySet()) {
                FieldMetaDto dto = entry.getValue();
                if (dto.getImportfield() != null) {
                    // Several fields sharing one import key collapse to one entry, the last in map
                    // iteration order.
                    fieldKeyToIdMap.put(dto.getImportfield(), dto.getId());
                }
            }
        }
        return fieldKeyToIdMap;
    }

    /**
     * 构建 fieldKey → colIndex（excel列）映射
     * <p>
     * 从 ImportContext 的 fieldMetaCache 构建，供 afterInitialize 事件中扩展插件获取字段所在列
     *
     * @param context 导入上下文（包含 fieldMetaCache）
     * @return fieldKey → colIndex 集合映射
     */
    private Map<String, Set<Integer>> buildFieldKeyToColIndexMap(ImportContext context) {
        Map<String, Set<Integer>> result = new HashMap<>();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        if (fieldMetaCache != null) {
            for (FieldMetaDto dto : fieldMetaCache.values()) {
                if (dto.getImportfield() != null && dto.getIndex() != null) {
                    // Unlike the id map, columns are collected as a set, so a key used in several
                    // columns keeps all of them.
                    result.computeIfAbsent(dto.getImportfield(), k -> new HashSet<>()).add(dto.getIndex());
                }
            }
        }
        return result;
    }

    /**
     * 调用OP批量保存并处理结果
     * <p>
     * 使用 context 中的 opKey（为空时使用 save）调用目标实体的操作，
     * 成功时记录成功主键，失败时将错误信息写入对应 SWCImportBillData 的 parseErrors；
     * 调用异常时为所有数据记录错误并返回 null
     *
     * @param dynamicObjects   DynamicObject 列表
     * @param operateOption    操作选项
     * @param successList      提交的数据列表
     * @param context          导入上下文（含 opKey）
     * @return OperationResult 操作结果
     */
    protected OperationResult invokeOpAndHandleResult(List<DynamicObject> dynamicObjects, OperateOption operateOption, List<SWCImportBillData> successList, ImportContext context) {
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            String opKey = context.getOpKey();
            if (HRStringUtils.isEmpty(opKey)) {
                // An empty opKey falls back to save.
                opKey = "save";
            }
            OperationResult opResult = opImpl.localInvokeOperation(
                    opKey,
                    dynamicObjects.toArray(new DynamicObject[0]),
                    operateOption);
            if (opResult != null && opResult.isSuccess()) {
                // On full success every submitted bill with a pkId and no error is recorded as
                // saved.
                addSuccessIds(successList);
            } else {
                // A failed or null result goes to handleOpFailure; for null it only logs a
                // warning.
                handleOpFailure(opResult, successList, context);
            }
            return opResult;
        } catch (Exception e) {
            log.error("BizDataImport#BizDataImportTask#invokeOpAndHandleResult: OP操作写入数据异常, taskId={}", context.getTaskId(), e);
            // Any exception in the call puts its message on every submitted bill's start row and
            // returns null. The batch then continues to afterSave and counting instead of failing.
            for (SWCImportBillData billData : successList) {
                billData.addParseError(new ParseError(billData.getStartIndex(),
                        "OP操作异常: " + e.getMessage()));
            }
            return null;
        }
    }

    /**
     * 处理 OP 操作失败的情况：将失败信息写入对应 billData 的 parseErrors
     * <p>
     * 通过 pkValue 精确匹配对应哪行数据失败；无法匹配任何数据的错误写入所有数据。
     * 无错误的数据视为成功。
     *
     * @param opResult     操作结果
     * @param successList  提交数据列表
     * @param context      导入上下文
     */
    private void handleOpFailure(OperationResult opResult, List<SWCImportBillData> successList, ImportContext context) {
        if (opResult == null) {
            log.warn("BizDataImport#BizDataImportTask#handleOpFailure: opResult is empty, taskId={}", context.getTaskId());
            return;
        }
        // 构建 pkId -> billData 映射
        Map<Object, SWCImportBillData> pkIdToBillData = new HashMap<>(successList.size());
        for (SWCImportBillData billData : successList) {
            // With pks 101, 102 and 103 and an error for 102, bill 102 gets the message while 101
            // and 103 become success ids. Errors whose pkValue matches no bill are put on every
            // submitted bill, so a bill that never got a pkId must not catch a pk-less error.
            if (billData.getPkId() != null) {
                pkIdToBillData.put(billData.getPkId(), billData);
            }
        }
        // 逐条处理失败信息，精确匹配 pkValue 关联到对应行
        List<IOperateInfo> errors = opResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errors) {
            Object pkValue = errorInfo.getPkValue();
            SWCImportBillData billData = pkIdToBillData.get(pkValue);
            if (billData != null) {
                billData.addParseError(new ParseError(
                        billData.getStartIndex(),
                        errorInfo.getMessage()
                ));
            } else {
                for (SWCImportBillData each : successList) {
                    each.addParseError(new ParseError(each.getStartIndex(), errorInfo.getMessage()));
                }
            }
        }
        // 成功的数据：每条失败信息都已写入对应数据，无错误的即为成功
        addSuccessIds(successList);
    }

    /**
     * Records every bill with a pkId and no error as saved. Success ids go to importResult, which
     * execute creates before any batch.
     */
    private void addSuccessIds(List<SWCImportBillData> billDataList) {
        if (importResult != null) {
            for (SWCImportBillData billData : billDataList) {
                Object pkId = billData.getPkId();
                if (pkId != null && !billData.hasError()) {
                    importResult.getSuccessIds().add((Long) pkId);
                }
            }
        }
    }

    /* ==================== 错误报告 ==================== */

    /**
     * 写Excel错误报告
     * <p>
     * 将导入过程中产生的错误信息写入错误报告（委托 ImportErrorReportWriter）
     *
     * @param context 导入上下文
     */
    protected void writeErrorReport(ImportContext context) {
        // Runs after the consumer loop, and again in execute's catch with the extra system error
        // row added.
        ImportErrorReportWriter.write(context);
    }

    /* ==================== 进度管理 ==================== */

    /**
     * 更新导入进度
     * <p>
     * 从 ImportContext 读取当前状态，计算进度百分比，
     * 更新 ImportLockManager 中的任务信息缓存，并通过 HRBackgroundTaskHelper 反馈悬浮球进度。
     * <p>
     * 进度计算规则：
     * - 生产者未结束：已处理行数占比，最多 99%
     * - 生产者已结束：已处理行数占比，总数为 0 时 100%
     * - 进入终态：100%
     *
     * @param context 导入上下文
     * @param isEnd   是否进入终态
     */
    protected void setProgress(ImportContext context, boolean isEnd) {
        Long taskId = context.getTaskId();
        String floatingTaskId = context.getFloatingTaskId();
        int total = context.getTotalDataRows().get();
        int success = context.getSuccessCount().get();
        // 终态时失败数按总数减成功数计算
        int fail = isEnd ? (total - success) : context.getFailCount().get();

        // 计算进度百分比
        int progress;
        if (isEnd) {
            progress = 100;
        } else if (!context.isResolveEnd()) {
            // While the producer runs, progress is processed over total, capped at 99: 900 saved
            // plus 100 failed out of 2000 gives 50. After the producer ends, a total of 0 gives
            // 100.
            progress = total == 0 ? 0 : Math.min((success + fail) * 100 / total, 99);
        } else {
            progress = total == 0 ? 100 : (success + fail) * 100 / total;
        }

        // 更新缓存到 ImportLockManager
        final int finalProgress = progress;
        // The cache update is outside the try, so its failure reaches the caller; only the
        // floating progress feedback below is guarded.
        ImportLockManager.updateBizImpTaskInfoCache(taskId, bizImpTaskInfo -> {
            bizImpTaskInfo.setDealRows(success + fail);
            bizImpTaskInfo.setFailRows(fail);
            bizImpTaskInfo.setPercentage(finalProgress);
            bizImpTaskInfo.setTotalRows(total);

            if (isEnd) {
                // Only the final call sets status 2 and an end time.
                bizImpTaskInfo.setStatus(2);
                bizImpTaskInfo.setEndTime(new Date());
            }

            return bizImpTaskInfo;
        });

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("successCount", success);
            params.put("failCount", fail);
            params.put("totalCount", total);
            params.put("isEnd", isEnd);
            // Feedback failures are logged and swallowed, so progress reporting cannot stop the
            // import.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, finalProgress, "", params);
        } catch (Exception e) {
            log.error("BizDataImport#BizDataImportTask#setProgress: 悬浮球进度更新异常, taskId={}, floatingTaskId={}", context.getTaskId(), floatingTaskId, e);
        }
    }

    /* ==================== 任务结果处理 ==================== */

    /**
     * 保存任务结果
     * <p>
     * 将导入最终结果数据写入任务表，
     * 调用 HRImExptTaskServiceHelper.dealTaskResult() 保存任务执行结果
     *
     * @param context        导入上下文
     * @param result         导入结果
     * @param isTerminator   是否为终态处理（对应 HRImExptTaskServiceHelper 的第三个参数）
     */
    protected void dealTaskResult(ImportContext context, ImportResult result,
                                  boolean isTerminator) {
        Long taskId = context.getTaskId();
        // A null or zero task id means there is no task record, and nothing is written.
        if (taskId == null || taskId == 0L) {
            return;
        }

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("totalAmount", result.getTotalRows());
            params.put("sucAmount", result.getSuccessCount());
            // Times are sent as epoch milliseconds, so both start and end must be set before this
            // call.
            params.put("startTime", result.getStartTime().getTime());
            params.put("endTime", result.getEndTime().getTime());
            if (result.getSystemErrLog() != null) {
                params.put("systemErrLog", result.getSystemErrLog());
            }

            HRImExptTaskServiceHelper.dealTaskResult(taskId, params, isTerminator);
            log.info("BizDataImport#BizDataImportTask#dealTaskResult: 任务结果已更新，taskId={}", taskId);
        } catch (Exception e) {
            log.error("BizDataImport#BizDataImportTask#dealTaskResult: 更新任务结果异常，taskId={}", taskId, e);
            // Failures are rethrown; on execute's error path this exception escapes from the
            // finally block.
            throw e;
        }
    }

    /* ==================== 线程工具 ==================== */

    /**
     * 线程休眠
     *
     * @param seconds 休眠秒数
     */
    protected void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.error("BizDataImport#BizDataImportTask#sleep: 线程休眠被中断", e);
            // The interrupt flag is restored, so the next poll in importData throws
            // InterruptedException and ends the loop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 异常栈截取至最多2000字符
     *
     * @param e 异常
     * @return 截取后的错误日志（最多2000字符）
     */
    static String truncateStackTrace(Exception e) {
        String stackTrace = ExceptionUtils.getStackTrace(e);
        if (stackTrace != null && stackTrace.length() > 2000) {
            // Keeps the first 2000 characters of the full stack trace: a 5000-character trace is
            // cut to 2000, and shorter ones are returned whole.
            stackTrace = stackTrace.substring(0, 2000);
        }
        return stackTrace;
    }
}
