package kd.swc.hsbp.business.customimport.fieldprocessor.basedata;

import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.customimport.fieldprocessor.AbstractFieldValueProcessor.FieldValueEntry;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * <p>基础资料匹配策略接口</p>
 * <p>每种 baseDataMatchMode 对应一个实现：</p>
 * <ul>
 *   <li>query → {@link QueryMatchStrategy}：按名称/代码查询匹配，收集同类字段聚合查询</li>
 *   <li>preset → {@link PresetMatchStrategy}：ID即为最终值，直接存在性校验</li>
 *   <li>mapping → {@link MappingMatchStrategy}：查映射得到ID后校验并写回</li>
 * </ul>
 */
public interface IBaseDataMatchStrategy {

    /**
     * <p>获取此策略对应的匹配模式</p>
     *
     * @return 匹配模式（query/preset/mapping）
     */
    String getMatchMode();

    /**
     * <p>处理一组相同 matchMode 的基础资料字段</p>
     *
     * <p>策略内部可以选择：</p>
     * <ul>
     *   <li>聚合查询：收集同 entityObject+prop 的多个字段，合并一次 BusinessDataServiceHelper.load()（QueryMatchStrategy）</li>
     *   <li>逐条映射：逐字段查映射+批量校验（MappingMatchStrategy）</li>
     *   <li>直接校验：直接校验存在性（PresetMatchStrategy）</li>
     * </ul>
     *
     * @param entries 需要处理的字段条目列表
     * @param context 导入上下文（mapping 策略需要查映射）
     * @param entityDisplayNameMap @Di → 中文名缓存
     */
    default void process(List<FieldValueEntry> entries, ImportContext context,
                         Map<String, String> entityDisplayNameMap) {
        // 默认空实现，子类按需覆盖
    }
}
