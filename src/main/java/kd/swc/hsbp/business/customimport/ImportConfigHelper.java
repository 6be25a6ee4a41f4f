/*
 * Reads the enabled import configuration for a target entity and turns it into settings on the
 * ImportContext plus a list of extension plugin instances. loadExtPlugins calls loadImportConfig,
 * copies opkey, result column position and batch size into the context when set, then instantiates
 * each enabled entry of pluginentryentity by class name. Any class that cannot be loaded or does
 * not implement ISWCBizDataImportPlugin stops the whole load with a business error, so callers get
 * either every enabled plugin or an exception.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * <h1>导入配置 Helper</h1>
 * <p>
 * 设计思路：
 * <ul>
 *   <li>职责：加载导入配置及扩展插件实例</li>
 * </ul>
 * </p>
 *
 */
public class ImportConfigHelper {

    private static final Log log = LogFactory.getLog(ImportConfigHelper.class);

    private static final String RES_MODULE = "swc-hsbp-business";

    private ImportConfigHelper() {
        // 工具类，禁止实例化
    }

    /**
     * 加载扩展插件实例
     * <p>
     * 根据 pluginentryentity 中的 classname 加载扩展插件实例。
     * 支持 isenbale 开关：只有 isenbale=true 的扩展插件才会被加载。
     * </p>
     *
     * @param context 导入上下文（用于获取targetEntity）
     * @return 扩展插件实例列表
     */
    public static List<ISWCBizDataImportPlugin> loadExtPlugins(ImportContext context) {
        List<ISWCBizDataImportPlugin> plugins = new ArrayList<>();

        String targetEntity = context.getTargetEntity();

        // 加载导入配置
        DynamicObject cfg = loadImportConfig(targetEntity);
        if (cfg == null) {
            // 如果没有配置，返回空插件列表（不报错，允许无配置的情况）
            return plugins;
        }

        // 配置了opkey时写入上下文
        String opKey = cfg.getString("opkey");
        // Context values are only overwritten when the config supplies them, so a blank opkey or
        // result position and a batch size of 0 or less leave whatever the context already holds.
        if (opKey != null && !opKey.isEmpty()) {
            context.setOpKey(opKey);
        }

        // 配置了结果列位置时写入上下文
        String resultColPos = cfg.getString("resultcolposition");
        if (resultColPos != null && !resultColPos.isEmpty()) {
            context.setResultColumnPosition(resultColPos);
        }

        // 批次大小大于0时写入上下文
        int batchSize = cfg.getInt("batchsize");
        if (batchSize > 0) {
            context.setBatchSize(batchSize);
        }

        // 加载扩展插件实例（从 pluginentryentity 中，根据 classname 通过反射加载）
        DynamicObjectCollection pluginEntries = cfg.getDynamicObjectCollection("pluginentryentity");
        if (pluginEntries == null || pluginEntries.isEmpty()) {
            return plugins;
        }

        // Plugins are returned in entry order; entries switched off by isenbale or with a blank
        // classname are skipped without error.
        for (DynamicObject entry : pluginEntries) {
            String className = entry.getString("classname");
            boolean isEnable = entry.getBoolean("isenbale");

            // 跳过未启用的插件
            if (!isEnable) {
                continue;
            }

            if (className == null || className.trim().isEmpty()) {
                continue;
            }

            Object pluginInstance;
            try {
                // 使用反射通过类名加载扩展插件类的实例
                Class<?> pluginClass = Class.forName(className.trim());
                // newInstance needs an accessible no-argument constructor; a missing class, a
                // failing constructor or lack of access all land in the catch below.
                pluginInstance = pluginClass.newInstance();
            } catch (Exception e) {
                // The failure is logged with its cause before being replaced by an error naming
                // the class and trace id, and plugins already created in this call are discarded.
                log.error("BizDataImport#ImportConfigHelper#loadExtPlugins: 加载扩展插件失败={}", className, e);
                String traceId = RequestContext.get().getTraceId();
                throw new KDBizException(new ErrorCode("ImportConfigHelper", ResManager
                        .loadKDString("加载扩展插件失败={0}，请联系管理员。traceId={1}", "ImportConfigHelper_0", RES_MODULE,
                                new Object[]{className, traceId})),
                        new Object[0]);
            }

            // A class that loads but has the wrong type is also fatal rather than skipped.
            if (pluginInstance instanceof ISWCBizDataImportPlugin) {
                plugins.add((ISWCBizDataImportPlugin) pluginInstance);
                log.info("BizDataImport#ImportConfigHelper#loadExtPlugins: 加载扩展插件成功={}", className);
            } else {
                String traceId = RequestContext.get().getTraceId();
                throw new KDBizException(new ErrorCode("ImportConfigHelper", ResManager
                        .loadKDString("扩展插件类{0}未实现ISWCBizDataImportPlugin接口，请联系管理员。traceId={1}",
                                "ImportConfigHelper_1", RES_MODULE, new Object[]{className,
                                        traceId})),
                        new Object[0]);
            }
        }

        return plugins;
    }

    /**
     * 加载导入配置
     *
     * @param targetEntity 目标实体编码
     * @return 导入配置对象
     */
    private static DynamicObject loadImportConfig(String targetEntity) {
        // A null or empty entity skips the query and reads as no configuration.
        if (targetEntity == null || targetEntity.isEmpty()) {
            return null;
        }

        // Only configurations whose importentity equals the target and whose enable flag is true
        // are read.
        QFilter filter = new QFilter("importentity", "=", targetEntity)
                .and("enable", "=", Boolean.valueOf(true));

        DynamicObject[] cfgs = BusinessDataServiceHelper.load("hsbs_bizdataimpcfg",
                SWCEntityServiceHelper.getSelectProperties("hsbs_bizdataimpcfg"),
                new QFilter[]{filter});

        // If several configurations match, the first one returned by load is used; no match gives
        // null, which loadExtPlugins treats as no config.
        return (cfgs != null && cfgs.length > 0) ? cfgs[0] : null;
    }

}
