/*
 * Defines pluggable builders of WorkbookInfo, found through ExtensionFactory by a type code.
 * generateWith looks up the builder, lets it build the workbook, then attaches the data returned
 * by generateData.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作簿信息生成器
 */
public interface WorkbookInfoGenerator {

    Log LOGGER = LogFactory.getLog(WorkbookInfoGenerator.class);


    ExtensionFactory<WorkbookInfoGenerator> GENERATOR_MAP = ExtensionFactory.getExtensionFacotry(WorkbookInfoGenerator.class);


    /**
     * 生成typeCode对应的workbookInfo<br>
     * 通过{@link WorkbookInfo#setDataListMap(Map)}设置默认的数据
     * @param param 参数
     * @return 工作簿信息
     */
    WorkbookInfo generate(Map<String, Object> param);


    /**
     * 生成数据
     *
     * @param param 参数
     * @return 默认生成null
     */
    default Map<String, List<?>> generateData(Map<String, Object> param){
        return null;
    }


    /**
     * 生成typeCode对应的workbookInfo
     *
     * @param typeCode 标识
     * @param param 参数
     * @return workbookInfo
     */
    static WorkbookInfo generateWith(String typeCode, Map<String, Object> param) {
        try {
            if (StringUtils.isEmpty(typeCode)) {
                // An empty or null code returns null without any lookup.
                return null;
            }
            WorkbookInfoGenerator generator = GENERATOR_MAP.getExtension(typeCode);
            WorkbookInfo workbookInfo = generator.generate(param);

            if (workbookInfo != null) {
                // A non-null generateData result replaces any data map that generate() stored;
                // a null result keeps the map that generate() set.
                Map<String, List<?>> dataList = generator.generateData(param);
                if (dataList != null) {
                    workbookInfo.setDataListMap(dataList);
                }
            }

            return workbookInfo;
        } catch (Exception e) {
            // Any failure, whether from the lookup, generate or generateData, is logged and
            // rethrown as a KDBizException carrying the original message.
            LOGGER.warn("Error occurs when generate WorkbookInfo With ", e);
            throw new KDBizException(ResManager.loadKDString("生成文件异常：{0}", "WorkbookInfoGenerator_0", "sit-sitbp-business", e.getMessage()));
        }

    }


}
