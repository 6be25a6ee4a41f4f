/*
 * Converts numeric cell text to a BigDecimal sized to the target field. doProcess strips thousands
 * commas and turns a trailing % into a division by 100. It then checks the text with
 * SWCNumberValidateUtils.isRealNumber and builds the BigDecimal. Next it reads precision and scale
 * from a cached DecimalField to bound the integer digits and round the fraction. Failing the text
 * check or the construction gives DATA_FORMAT_ERROR, and too many integer digits give
 * NUMBER_PRECISION_OVERFLOW with the allowed count as parameter.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;

/**
 * <p>浮点字段处理器</p>
 * <p>支持 decimal 类型，对应高精度数字输入框。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>输入值为字符串，将其转为高精度数字</li>
 *   <li>转换失败 → 转换失败，记录错误</li>
 * </ul>
 * <p>转换步骤（doProcess）：</p>
 * <ul>
 *   <li>识别原始值中的千分位逗号并删除，例如1,234.56 转换为 1234.56</li>
 *   <li>百分比处理：识别原始值末尾的 % 符号并除以 100，例如 50% 转换为 0.5</li>
 *   <li>判断是否为真正的数字，不是数字 → 记录错误 DATA_FORMAT_ERROR</li>
 *   <li>是数字则尝试转换为高精度数值，失败 → 记录错误 DATA_FORMAT_ERROR</li>
 *   <li>通过 fieldKey 获取 Field 对象，缓存相同 fieldKey 的字段对象；若为 DecimalField 则取其精度与小数位数</li>
 *   <li>整数位超出 → 记录错误 NUMBER_PRECISION_OVERFLOW，否则按小数位数四舍五入</li>
 * </ul>
 *
 */
public class DecimalFieldProcessor extends AbstractFieldValueProcessor {
    /** 默认整数位上限 */
    private static final int DEFAULT_INTEGER_PLACES = 13;

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("decimal");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        // DecimalFieldProcessor 需要加载 entity metadata 获取精度信息
        EntityMetadata entityMetadata = loadEntityMetadata(context.getTargetEntity());
        Map<String, Field<?>> fieldCache = new HashMap<>();

        for (FieldValueEntry entry : entries) {
            if (isRawValueEmpty(entry)) {
                continue;
            }
            String trimmedValue = entry.getRawValue().trim();

            // Every comma is removed before any other step, so "1,234.56" becomes "1234.56" and
            // "1,2,3" becomes "123".
            trimmedValue = trimmedValue.replace(",", "");

            boolean isPercent = trimmedValue.endsWith("%");
            if (isPercent) {
                // The inner trim lets "50 %" be read the same as "50%".
                trimmedValue = trimmedValue.substring(0, trimmedValue.length() - 1).trim();
            }

            if (!SWCNumberValidateUtils.isRealNumber(trimmedValue)) {
                recordParseError(entry, "DATA_FORMAT_ERROR", null);
                continue;
            }

            BigDecimal number;
            try {
                number = new BigDecimal(trimmedValue);
            } catch (NumberFormatException e) {
                recordParseError(entry, "DATA_FORMAT_ERROR", null);
                continue;
            }

            if (isPercent) {
                // movePointLeft(2) divides by 100 exactly, so "12.5%" becomes 0.125.
                number = number.movePointLeft(2);
            }

            // 从 entityMetadata 获取 DecimalField 的精度、小数位数信息
            String fieldKey = getFieldKeyFromEntry(entry);
            Field<?> field = getFieldFromCache(entityMetadata, fieldKey, fieldCache);
            // Without a DecimalField the default of 13 integer digits applies and decimalPlaces
            // stays -1, so the number keeps the scale it was typed with.
            int integerPlaces = DEFAULT_INTEGER_PLACES;
            int decimalPlaces = -1;

            if (field instanceof DecimalField) {
                int precision = ((DecimalField) field).getPrecision();
                int scale = ((DecimalField) field).getScale();
                if (precision > 0 || scale >= 0) {
                    // With precision 10 and scale 2 this allows 8 integer digits and rounds to 2
                    // places, so "1234.567" passes the check and becomes 1234.57 by HALF_UP.
                    integerPlaces = precision - scale;
                    decimalPlaces = scale;
                }
            }

            if (decimalPlaces >= 0) {
                number = number.setScale(decimalPlaces, RoundingMode.HALF_UP);
            }

            if (!checkIntegerPlaces(number, integerPlaces)) {
                recordParseErrorWithParams(entry, "NUMBER_PRECISION_OVERFLOW",
                    Collections.singletonList(String.valueOf(integerPlaces)));
                continue;
            }

            // Any zero, such as 0.00 or 0.000, is replaced by plain BigDecimal.ZERO, which drops
            // the scale it carried.
            if (number != null && BigDecimal.ZERO.compareTo(number) == 0) {
                number = BigDecimal.ZERO;
            }

            setValueAndMarkValid(entry, number);
        }
    }

    /**
     * 检查数字的实际整数位数是否不超过字段允许的最大整数位数
     * 使用 BigDecimal.precision() - scale() 计算实际整数位数
     * 当 precision - scale <= 0 时直接返回 true（纯小数）
     *
     * @param number        数值
     * @param integerPlaces 整数位上限
     * @return true=未超过上限，false=超过上限
     */
    private boolean checkIntegerPlaces(BigDecimal number, int integerPlaces) {
        BigDecimal absValue = number.abs();
        // The digits left of the point are precision minus scale of the absolute value. 1234.5
        // gives 5 - 1 = 4 and 1E+3 gives 1 - (-3) = 4. 0.05 gives 1 - 2 = -1, so it passes.
        int actualIntegerPlaces = absValue.precision() - absValue.scale();
        if (actualIntegerPlaces <= 0) {
            return true;
        }
        return actualIntegerPlaces <= integerPlaces;
    }


}
