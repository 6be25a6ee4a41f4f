/*
 * Fills export header cells with a data type, scale, number format and rounding mode. These come
 * either from a form property or from the data-type settings of a salary or tax item. The same
 * settings are later used to turn imported cell text into BigDecimal, Integer, Date or
 * length-checked String values. The fill methods must run before formatValue, because formatValue
 * reads the data type, scale, round mode and length limit from the cell. When a cell is stored as
 * a string, the parsed value is turned back into text after scaling, so the stored text matches
 * the cell's precision.
 */
package kd.swc.hsbp.business.newexport;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.newexport.datatype.BaseDataTypeEnum;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 针对单元格列设置
 */
public class HeadCellInfoHelper {


    /**
     * Maps a data-precision id to a number of decimal places, for example 1030 gives 2 and 1110
     * gives 10.
     */
    private static final Map<Long, Integer> dataprecisionMap = ImmutableMap.<Long, Integer>builder()
            .put(1010L, 0).put(1020L, 1).put(1030L, 2)
            .put(1040L, 3).put(1050L, 4).put(1060L, 5)
            .put(1070L, 6).put(1080L, 7).put(1090L, 8)
            .put(1100L, 9).put(1110L, 10).build();

    /**
     * 将字符串类型的值转换成浮点型、日期型等
     *
     * @param valueStr
     * @param headCellInfo
     * @return
     */
    public static Object formatValue(String valueStr, HeadCellInfo headCellInfo) {
        // Null and empty text are returned unchanged, so blank cells never reach the parsers.
        if (StringUtils.isEmpty(valueStr)) {
            return valueStr;
        }

        String dataType = headCellInfo.getDataType();
        Object valueObject;

        // DOUBLE and CURRENCY share the decimal path; any other type, including a null one, is
        // handled as text with a length check unless it is INTEGER or DATE.
        if (StringUtils.equals(dataType, BaseDataTypeEnum.DOUBLE.name()) || StringUtils.equals(dataType, BaseDataTypeEnum.CURRENCY.name())) {
            valueObject = formatDecimalVal(valueStr, headCellInfo);
        } else if (StringUtils.equals(dataType, BaseDataTypeEnum.INTEGER.name())) {
            valueObject = formatIntVal(valueStr, headCellInfo);
        } else if (StringUtils.equals(dataType, BaseDataTypeEnum.DATE.name())) {
            valueObject = formatDateVal(valueStr, headCellInfo);
        } else {
            valueObject = formatStrVal(valueStr, headCellInfo);
        }

        return valueObject;
    }

    /**
     * 扩展点：封装导出格式，将导出字段 DynamicProperty 的数据类型，制定导出样式标记（数据类型、精度、格式、舍入方式）
     *
     * @param cellInfo
     * @param dynProperty
     */
    public static void fillStyleInfoByProp(HeadCellInfo cellInfo, DynamicProperty dynProperty) {
        if (dynProperty == null) {
            dealStringType(cellInfo);
        }

        // A null property also reaches this chain and ends in the final else, so its type ends up
        // as STRING.
        if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
            dealDateType(cellInfo);
        } else if (dynProperty instanceof DecimalProp) {
            // Decimal properties keep their own scale and always round with HALF_UP, for example
            // scale 2 gives format 0.00 and turns 1.231 into 1.23.
            dealDecimalType(cellInfo, ((DecimalProp) dynProperty).getScale(), RoundingMode.HALF_UP);
        } else {
            // 总是default成字符串类型吧
            dealStringType(cellInfo);
        }
    }

    /**
     * 对薪酬项目进行处理
     *
     * @param cellInfo
     * @param salaryItem
     */
    public static void fillStyleInfoBySalItemDyn(HeadCellInfo cellInfo, DynamicObject salaryItem) {
        if (salaryItem == null) {
            return;
        }
        // Salary items take their amount precision from the outputcurrency reference, while tax
        // fields below use currencyid.
        setItemStyleInfo(cellInfo, salaryItem, "outputcurrency");
        // The display type is chosen from the item, but the storage type is then forced to STRING
        // whatever display type was picked.
        cellInfo.setValueProp(salaryItem.getString("id"));
        // 入库总是使用字符串类型
        cellInfo.setDbDataType(BaseDataTypeEnum.STRING.name());

    }

    /**
     * 对个税自定义字段进行处理
     *
     * @param cellInfo
     * @param trdTaxField
     */
    public static void fillStyleInfoByTrdItemDyn(HeadCellInfo cellInfo, DynamicObject trdTaxField) {
        if (trdTaxField == null) {
            return;
        }
        setItemStyleInfo(cellInfo, trdTaxField, "currencyid");
        cellInfo.setValueProp(trdTaxField.getString("id"));

        // 入库总是使用字符串类型
        cellInfo.setDbDataType(BaseDataTypeEnum.STRING.name());

    }

    private static Object formatDecimalVal(String valueStr, HeadCellInfo headCellInfo) {
        Object valueObject;
        try {

            // Parses the text, then rounds it to the cell's scale with its round mode, for example
            // "3.14159" at scale 2 with HALF_UP gives 3.14; any failure becomes a business error
            // that names the column and the raw text.
            BigDecimal convert = BaseDataConverter.convert(valueStr, BigDecimal.class);
            valueObject = convert.setScale(headCellInfo.getScale(), headCellInfo.getDataRoundMode());
            // toPlainString keeps the scaled digits without exponent notation, so 1E+3 at scale 2
            // is stored as 1000.00.
            if (headCellInfo.isDbStringType()) {
                // 如果入库用字符串，则需要用setScale后的值
                valueObject = ((BigDecimal) valueObject).toPlainString();
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("数值字段“{0}”格式错误：{1}。", "HeadCellInfoHelper_0", "swc-hsbp-business", new Object[]{headCellInfo.getDefaultDesc(), valueStr});
            // Currency columns get an amount-specific message instead of the general numeric one.
            if (headCellInfo.getDataType().equals(BaseDataTypeEnum.CURRENCY.name()))
                msg = ResManager.loadKDString("金额字段“{0}”格式错误：{1}。", "HeadCellInfoHelper_4", "swc-hsbp-business",  new Object[]{headCellInfo.getDefaultDesc(), valueStr});
            throw new KDBizException(msg);
        }
        return valueObject;
    }

    private static Object formatIntVal(String valueStr, HeadCellInfo headCellInfo) {
        Object valueObject;
        try {
            valueObject = BaseDataConverter.convert(valueStr, Integer.class);
            // String storage keeps the text of the parsed Integer rather than the raw input.
            if (headCellInfo.isDbStringType()) {
                valueObject = valueObject.toString();
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("整数字段“{0}”格式错误：{1}。", "HeadCellInfoHelper_1", "swc-hsbp-business", new Object[]{headCellInfo.getDefaultDesc(), valueStr}));
        }
        return valueObject;
    }

    private static Object formatDateVal(String valueStr, HeadCellInfo headCellInfo) {
        Object valueObject;
        try {
            valueObject = BaseDataConverter.convert(valueStr, Date.class);
            if (headCellInfo.isDbStringType()) {
                // Stored dates become day-precision text, and any time part is dropped.
                valueObject = SWCDateTimeUtils.format(((Date) valueObject), "yyyy-MM-dd");
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("日期字段“{0}”格式错误：{1}。", "HeadCellInfoHelper_2", "swc-hsbp-business", new Object[]{headCellInfo.getDefaultDesc(), valueStr}));
        }
        return valueObject;
    }

    /***
     * 字符串类型则需要限制长度
     * @param valueStr
     * @param headCellInfo
     * @return
     */
    private static Object formatStrVal(String valueStr, HeadCellInfo headCellInfo) {
        //限制长度
        int lengthLimit = headCellInfo.getFieldLengthLimit();
        // A limit of zero or less means no limit; length counts UTF-16 chars, so a limit of 5
        // rejects "abcdef".
        if (lengthLimit > 0 && valueStr.length() > lengthLimit) {
            throw new KDBizException(ResManager.loadKDString("“{0}”的数据超出字段长度{1}。", "HeadCellInfoHelper_3", "swc-hsbp-business", new Object[]{headCellInfo.getDefaultDesc(), lengthLimit}));
        }
        return valueStr;
    }

    /*
    设置薪酬福利项目的样式信息
     */
    private static void setItemStyleInfo(HeadCellInfo cellInfo, DynamicObject itemDy, String currencyField) {
        if (itemDy == null) {
            return;
        }

        // The item's data type id selects one of five styling branches; amount and numeric both
        // produce decimal cells but take their precision from different places.
        Long dataTypeId = itemDy.getLong("datatype.id");
        // 金额类型
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            // The amount precision comes from the referenced currency; dealDecimalType sets
            // DOUBLE, which the next line replaces with CURRENCY, so this order matters.
            dealDecimalType(cellInfo, itemDy.getInt(currencyField+".amtprecision"), getRoundingMode(itemDy.getLong("dataround.id")));
            cellInfo.setDataType(BaseDataTypeEnum.CURRENCY.name());
        } else if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) { // 数值类型
            // Numeric precision is looked up through dataprecisionMap, for example precision id
            // 1050 gives 4 decimals.
            dealDecimalType(cellInfo, dataprecisionMap.get(itemDy.getLong("dataprecision.id")), getRoundingMode(itemDy.getLong("dataround.id")));
        } else if (DataTypeEnum.INTEGER.getDbId() == dataTypeId) {
            dealIntType(cellInfo);
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) { // 日期类型
            dealDateType(cellInfo);
        } else {// 默认字符串类型，需要进行长度限制
            dealStringType(cellInfo);
            // Only text items get a length limit, read from the item's datalength, and
            // formatStrVal enforces it later.
            cellInfo.setFieldLengthLimit(itemDy.getInt("datalength"));
        }
    }

    private static void dealIntType(HeadCellInfo cellInfo) {
        cellInfo.setDataType(BaseDataTypeEnum.INTEGER.name());
    }

    /**
     * 处理 舍入方式
     * @param dataRoundId
     * @return
     */
    private static RoundingMode getRoundingMode(long dataRoundId) {
        // Ids 1010, 1020 and 1030 select HALF_UP, DOWN and UP, and any other id falls back to
        // HALF_UP; for example 2.345 at scale 2 gives 2.35 under HALF_UP and 2.34 under DOWN.
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030) {
            return RoundingMode.UP;
        } else {
            return RoundingMode.HALF_UP;
        }
    }

    private static void dealStringType(HeadCellInfo cellInfo) {
        cellInfo.setDataType(BaseDataTypeEnum.STRING.name());
    }

    private static void dealDateType(HeadCellInfo cellInfo) {
        // The display format and the string storage in formatDateVal both use yyyy-MM-dd.
        cellInfo.setBaseFormat("yyyy-MM-dd");
        cellInfo.setDataType(BaseDataTypeEnum.DATE.name());
    }

    private static void dealDecimalType(HeadCellInfo cellInfo, int scale, RoundingMode roundingMode) {
        String styleStr = "0";

        StringBuilder sb = new StringBuilder(styleStr);

        // Builds a number pattern with one zero per decimal place, for example scale 3 gives
        // 0.000; a scale of zero or less leaves the pattern as 0.
        if (scale > 0) {
            sb.append('.');
            for (int i=0; i<scale; i++) {
                sb.append('0');
            }
        }

        // The scale and round mode saved here are the ones formatDecimalVal applies later when
        // parsing.
        cellInfo.setScale(scale);
        cellInfo.setFullFormat(sb.toString());
        cellInfo.setDataType(BaseDataTypeEnum.DOUBLE.name());
        cellInfo.setDataRoundMode(roundingMode);
    }

}
