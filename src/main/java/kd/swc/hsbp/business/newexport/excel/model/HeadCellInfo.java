/*
 * Describes one header cell of an export sheet and the column it heads: its text and translation
 * keys, grid position and spans, value type, number format and style parameters. A HeadCellBar
 * calls ready with a map shared across all of its cells. That call settles the final column, fills
 * default head and body style parameters and records a position flag. fullFormat builds the Excel
 * number format from sign, base format and scale, and the default body style stores it under
 * "dataFormat". getWidth derives a column width from the default description when none was set.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.newexport.datatype.BaseDataTypeEnum;
import kd.swc.hsbp.business.newexport.excel.cellstyle.CellStyleName;
import kd.swc.hsbp.business.newexport.valuewrapper.ValueWrapper;
import kd.swc.hsbp.business.newexport.valuewrapper.ValueWrapperName;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * description: 表头单元格信息
 */
public class HeadCellInfo implements Serializable {
    private static final long serialVersionUID = 8974833028880778456L;

    /**
     * 默认单元格格式串
     */
    public static final String DEFAULT_FORMAT = "@";

    // region 基本信息

    /**
     * 字段前缀+字段名
     * <p>
     * 这是最基本的一个单元格信息，若该字段值为空，则这个单元格仅起展示作用，不绑定单元格
     */
    private String valueProp;

    /**
     * 是否必填
     */
    private boolean required;

    /**
     * 是否隐藏
     */
    private boolean hidden;

    /**
     * 表头单元格值包装器
     */
    private String headValueWrapper;

    /**
     * 内容单元格值包装器
     */
    private String bodyValueWrapper;

    /**
     * 无国际化时默认描述
     */
    private String defaultDesc;

    /**
     * 国际化base
     */
    private String i18nBase;

    /**
     * 国际化key
     */
    private String i18nKey;
    // endregion

    // <editor-fold desc="位置信息">
    /**
     * 高度
     */
    private short height;

    /**
     * 宽度
     */
    private int width;

    /**
     * 行号，从0开始
     */
    private int rowNum;

    /**
     * 列号，从0开始
     */
    private int colNum;

    /**
     * 表头单元格行跨度
     */
    private int rowSpan = 1;

    /**
     * 表头单元格列跨度
     */
    private int colSpan = 1;

    /**
     * 是否已经准备好
     */
    private boolean ready;

    // </editor-fold>

    // <editor-fold desc="值信息">

    /**
     * 是否合并值相同的相邻行
     */
    private boolean mergeRowWithSameValue;

    /**
     * 基本（业务）字段类型
     */
    private String dataType;
    /**
     * 对应的数据库数据类型
     */
    private String dbDataType;

    /**
     * 值格式
     */
    private String baseFormat = DEFAULT_FORMAT;

    /**
     * 完整格式
     */
    private String fullFormat;

    /**
     * 符号
     */
    private String sign;

    /**
     * 小数长度
     */
    private int scale;

    /**
     * 取值时的舍入模式
     */
    private RoundingMode dataRoundMode;

    /**
     * 表头样式包装器名
     */
    private String headStyleName;

    /**
     * 内容样式包装器名
     */
    private String bodyStyleName;

    /**
     * Style settings for the header cell as key-value pairs, such as the "font.bold" and
     * "font.color" entries added for required cells. A non-empty map or a headStyleName makes
     * needHeadSpecialStyle true.
     */
    private Map<String, Object> headStyleParam;

    /**
     * Style settings for content cells. ready fills "dataFormat" here when neither this map nor
     * bodyStyleName was set.
     */
    private Map<String, Object> bodyStyleParam;

    /**
     * 批注信息
     */
    private String comment;

    /**
     * 位置标标识，形如 R0C0
     */
    private String posFlag;

    /**
     * 字段长度限制
     */
    private int fieldLengthLimit;

    /**
     * 下拉属性
     */
    private List<String> dropDownVals;

    // </editor-fold>

    // region 值包装器对象
    private ValueWrapper<Object, Object> bodyValueWrapperObj;
    // endregion

    public HeadCellInfo() {
    }

    public HeadCellInfo(String valueProp) {
        this.valueProp = valueProp;
    }

    /**
     * 计算行号列号等
     *
     * @param colNumOfRow 以行号为key，以该行下一个可用列号为value的映射
     * @return 是否计算成功
     */
    public boolean ready(Map<Integer, Integer> colNumOfRow) {
        // The map must have been filled by cells already processed in column-then-row order. A
        // cell whose colNum lies left of the row's next free column is moved there, so two cells
        // both declared at R0C0 end up at C0 and C1.
        Integer nextColNum = colNumOfRow.get(this.rowNum);
        if (nextColNum != null && nextColNum > this.colNum) {
            this.colNum = nextColNum;
        }
        // The next free column is recorded for the cell's own row and for every row its rowSpan
        // covers. A cell at R0C2 with colSpan 2 and rowSpan 3 marks rows 0, 1 and 2 as free from
        // column 4.
        nextColNum = this.colNum + this.colSpan;
        colNumOfRow.put(this.rowNum, nextColNum);
        if (rowSpan > 1) {
            for (int i = 1; i < rowSpan; i++) {
                colNumOfRow.put(this.rowNum + i, nextColNum);
            }
        }

        // Defaults apply only when neither a style name nor parameters were given. An explicit
        // style name therefore suppresses the bold red font of required cells.
        if (MapUtils.isEmpty(this.headStyleParam) && StringUtils.isEmpty(this.headStyleName)) {
            // 表头默认样式
            genDefaultHeadStyle();
        }
        if (MapUtils.isEmpty(this.bodyStyleParam) && StringUtils.isEmpty(this.bodyStyleName)) {
            genDefaultBodyStyle();
        }

        // The flag is built after the shift above, so it holds the final column, such as R1C3.
        this.posFlag = "R" + this.rowNum + "C" + this.colNum;
        this.ready = true;
        // Every path reaches this return, so ready always reports success.
        return true;
    }

    public String getPosFlag() {
        return posFlag;
    }

    public boolean isContent() {
        return !StringUtils.isEmpty(this.valueProp);
    }

    public String getI18nDesc() {
        return ResManager.loadKDString(this.defaultDesc, this.i18nKey, this.i18nBase);
    }

    public String fullFormat() {
        // An explicit or previously built full format wins over everything else.
        if (!StringUtils.isEmpty(fullFormat)) {
            return fullFormat;
        }
        // Number types combine the sign and the base format, and a null sign is stored back as an
        // empty string. Non-decimal numbers return this combination without caching it. Decimals
        // add a point and scale zeros and cache the result: sign "" with base "#,##0" and scale 2
        // gives "#,##0.00". A scale of 0 or below adds no point.
        if (BaseDataTypeEnum.isNumber(this.dataType) && !StringUtils.isEmpty(baseFormat)) {
            if (this.sign == null) {
                this.sign = "";
            }
            String styleStr = this.sign + this.baseFormat;
            if (!BaseDataTypeEnum.isDecimal(this.dataType)) {
                return styleStr;
            }
            StringBuilder sb = new StringBuilder(styleStr);
            if (this.scale > 0) {
                sb.append('.');
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
            }
            this.fullFormat = sb.toString();
            return this.fullFormat;
        }
        // Non-number types, and numbers with an empty base format, get the base format as it is,
        // which may be null or empty.
        return this.baseFormat;
    }

    /**
     * Before ready this reflects only what callers set. After ready the head map exists but stays
     * empty for cells that are not required, so the result is still false unless a style was
     * given.
     */
    public boolean needHeadSpecialStyle() {
        return !MapUtils.isEmpty(this.headStyleParam)
                || !StringUtils.isEmpty(this.headStyleName);
    }

    /**
     * After ready this is usually true, since the default body style puts a "dataFormat" entry in
     * most cases.
     */
    public boolean needBodySpecialStyle() {
        return !MapUtils.isEmpty(this.bodyStyleParam)
                || !StringUtils.isEmpty(this.bodyStyleName);
    }

    /**
     * The map is created even when nothing is added, so getHeadStyleParam is non-null after ready.
     */
    private void genDefaultHeadStyle() {
        // 表头默认样式-必填项
        if (this.headStyleParam == null) {
            this.headStyleParam = new HashMap<>(4);
        }
        if (this.required) {
            headStyleParam.put("font.bold", Boolean.TRUE);
            // The colour is stored as the POI IndexedColors short index, not as a colour object.
            headStyleParam.put("font.color", IndexedColors.RED.getIndex());
        }
    }

    private void genDefaultBodyStyle() {
        if (this.bodyStyleParam == null) {
            bodyStyleParam = new HashMap<>(4);
        }
        // Because baseFormat defaults to "@", this branch is taken unless the base format was set
        // to empty or null. The date and text fallbacks below apply only then.
        String format = this.fullFormat();
        if (!StringUtils.isEmpty(format)) {
            bodyStyleParam.put("dataFormat", format);
        } else {
            if (!StringUtils.isEmpty(this.dataType)) {
                // Date types get date or date-time patterns. Any other non-empty type gets no
                // "dataFormat" at all, and only an empty type falls back to text "@".
                switch (this.dataType){
                    case "DATE":
                    case "LOCAL_DATE":
                        bodyStyleParam.put("dataFormat", "yyyy-MM-dd");
                        break;
                    case "DATE_TIME":
                    case "LOCAL_DATE_TIME":
                        bodyStyleParam.put("dataFormat", "yyyy-MM-dd HH:mm:ss");
                }
            } else {
                bodyStyleParam.put("dataFormat", "@");
            }
        }
    }

    /**
     * A null name clears the head wrapper rather than keeping the previous one.
     * ofBodyValueWrapper, setHeadStyle and setBodyStyle follow the same rule.
     */
    public HeadCellInfo ofHeadValueWrapper(ValueWrapperName valueWrapperInstName) {
        if (valueWrapperInstName == null) {
            setHeadValueWrapper(null);
        } else {
            setHeadValueWrapper(valueWrapperInstName.getWrapperName());
        }
        return this;
    }

    public HeadCellInfo ofBodyValueWrapper(ValueWrapperName valueWrapperInstName) {
        if (valueWrapperInstName == null) {
            setBodyValueWrapper(null);
        } else {
            setBodyValueWrapper(valueWrapperInstName.getWrapperName());
        }
        return this;
    }

    public void setHeadStyle(CellStyleName cellStyleName) {
        if (cellStyleName != null) {
            setHeadStyleName(cellStyleName.getStyleName());
        } else {
            setHeadStyleName(null);
        }
    }

    public void setBodyStyle(CellStyleName cellStyleName) {
        if (cellStyleName != null) {
            setBodyStyleName(cellStyleName.getStyleName());
        } else {
            setBodyStyleName(null);
        }
    }

    public Map<String, Object> getHeadStyleParam() {
        return headStyleParam;
    }

    public Map<String, Object> getBodyStyleParam() {
        return bodyStyleParam;
    }

    public void setHeadStyleParam(Map<String, Object> headStyleParam) {
        this.headStyleParam = headStyleParam;
    }

    public void setBodyStyleParam(Map<String, Object> bodyStyleParam) {
        this.bodyStyleParam = bodyStyleParam;
    }

    public String getHeadStyleName() {
        return headStyleName;
    }

    public void setHeadStyleName(String headStyleName) {
        this.headStyleName = headStyleName;
    }

    public String getBodyStyleName() {
        return bodyStyleName;
    }

    public void setBodyStyleName(String bodyStyleName) {
        this.bodyStyleName = bodyStyleName;
    }

    public String getValueProp() {
        return valueProp;
    }

    public void setValueProp(String valueProp) {
        this.valueProp = valueProp;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getHeadValueWrapper() {
        return headValueWrapper;
    }

    public void setHeadValueWrapper(String headValueWrapper) {
        this.headValueWrapper = headValueWrapper;
    }

    public String getBodyValueWrapper() {
        return bodyValueWrapper;
    }

    public void setBodyValueWrapper(String bodyValueWrapper) {
        this.bodyValueWrapper = bodyValueWrapper;
    }

    public String getDefaultDesc() {
        return defaultDesc;
    }

    public void setDefaultDesc(String defaultDesc) {
        this.defaultDesc = defaultDesc;
    }

    public String getI18nBase() {
        return i18nBase;
    }

    public void setI18nBase(String i18nBase) {
        this.i18nBase = i18nBase;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public int getWidth() {
        // A zero width with a description is derived from the description's UTF-8 byte count times
        // 260 and stored, so a later setDefaultDesc does not change it. A four-byte description
        // gives 1040, which is then raised to the floor.
        if (width == 0 && this.defaultDesc != null) {
            try {
                width = this.defaultDesc.getBytes("UTF-8").length * 260;
            } catch (UnsupportedEncodingException e) {
                width = this.defaultDesc.length() * 520;
            }
        }
        // The cap applies only to the returned value and the field keeps the larger width, whereas
        // the floor below is written back to the field. Six three-byte characters give 18 bytes,
        // that is 4680, which passes both bounds.
        if(width > 65280){
            return 65280;
        }
        if (width < 2600) {
            return (width = 2600);
        }
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isMergeRowWithSameValue() {
        return mergeRowWithSameValue;
    }

    public void setMergeRowWithSameValue(boolean mergeRowWithSameValue) {
        this.mergeRowWithSameValue = mergeRowWithSameValue;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDbDataType() {
        return dbDataType;
    }

    public void setDbDataType(String dbDataType) {
        this.dbDataType = dbDataType;
    }

    public String getBaseFormat() {
        return baseFormat;
    }

    public void setBaseFormat(String baseFormat) {
        this.baseFormat = baseFormat;
    }

    public String getFullFormat() {
        return fullFormat;
    }

    public void setFullFormat(String fullFormat) {
        this.fullFormat = fullFormat;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public RoundingMode getDataRoundMode() {
        return dataRoundMode;
    }

    public void setDataRoundMode(RoundingMode dataRoundMode) {
        this.dataRoundMode = dataRoundMode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<String> getDropDownVals() {
        return dropDownVals;
    }

    public void setDropDownVals(List<String> dropDownVals) {
        this.dropDownVals = dropDownVals;
    }

    public ValueWrapper<Object, Object> getBodyValueWrapperObj() {
        return bodyValueWrapperObj;
    }

    public void setBodyValueWrapperObj(ValueWrapper<Object, Object> bodyValueWrapperObj) {
        this.bodyValueWrapperObj = bodyValueWrapperObj;
    }

    public int getFieldLengthLimit() {
        return fieldLengthLimit;
    }

    public void setFieldLengthLimit(int fieldLengthLimit) {
        this.fieldLengthLimit = fieldLengthLimit;
    }

    /**
     * 此字段是否是文本类型
     *
     * @return 是否是文本类型
     */
    public boolean isDbStringType() {
        // A null or any other dbDataType gives false; the comparison is against the enum
        // constant's name.
        return StringUtils.equals(dbDataType, BaseDataTypeEnum.STRING.name());
    }

    public static class PosComparator implements Comparator<HeadCellInfo> {
        @Override
        public int compare(HeadCellInfo o1, HeadCellInfo o2) {
            // Orders by column, then by row, so all cells of one column are processed top to
            // bottom before the next column; R1C0 comes before R0C1.
            int div = o1.getColNum() - o2.getColNum();
            if (div != 0) {
                return div;
            }
            return o1.getRowNum() - o2.getRowNum();
        }
    }
}
