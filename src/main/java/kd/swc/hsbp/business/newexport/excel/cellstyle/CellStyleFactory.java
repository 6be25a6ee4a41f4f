/*
 * Builds and copies workbook cell styles by name. Each name is looked up as a
 * CellStyleGeneratorSupplier extension, and the supplied generator decorates the style. A
 * CustomParamCellStyleGenerator built from the parameter map runs last, so explicit parameters win
 * over named styling. cloneCellStyle copies an existing style's attributes before the same
 * decoration, and cloneFont gives a style its own font with selected attributes overridden.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <单元格样式生成工厂>定义
 */
public class CellStyleFactory {

    private static final Log log = LogFactory.getLog(CellStyleFactory.class);

    /**
     * 生成器扩展工厂
     */
    private static final ExtensionFactory<CellStyleGeneratorSupplier> SUPPLIER_MAP = ExtensionFactory.getExtensionFacotry(CellStyleGeneratorSupplier.class);

    /**
     * 生成 cellStyle
     *
     * @param wb          工作簿
     * @param param         装饰器额外参数
     * @param generatorName 生成器名称
     */
    public static CellStyle generateCellStyle(Workbook wb, Map<String, Object> param, String generatorName) {
        // The style is created in wb before any generator runs, so a failed lookup still returns a
        // plain style.
        CellStyle cellStyle = wb.createCellStyle();
        if (!StringUtils.isEmpty(generatorName)) {
            // When the supplied generator is a CustomParamCellStyleGenerator, its ofParams has
            // already moved the font.-prefixed keys out of param before the step below reads the
            // map.
            BaseCellStyleGenerator prevGenerator = getGeneratorByName(generatorName, param);
            if (prevGenerator != null) {
                prevGenerator.decorate(cellStyle, wb);
            }
        }
        // Parameters are applied after the named generator, so a dataFormat in param replaces one
        // the generator set.
        if (!MapUtils.isEmpty(param)) {
            new CustomParamCellStyleGenerator()
                    .ofParams(param)
                    .decorate(cellStyle, wb);
        }
        return cellStyle;
    }

    /**
     * 根据已有样式创建新样式
     */
    public static CellStyle cloneCellStyle(Workbook wb, CellStyle fromStyle, Map<String, Object> param,
                                           String... generatorNames) {
        // Attributes are copied one by one into a new style of wb, leaving fromStyle unchanged.
        CellStyle toStyle = wb.createCellStyle();
        toStyle.setAlignment(fromStyle.getAlignment());
        toStyle.setBorderBottom(fromStyle.getBorderBottom());
        toStyle.setBorderLeft(fromStyle.getBorderLeft());
        toStyle.setBorderRight(fromStyle.getBorderRight());
        toStyle.setBorderTop(fromStyle.getBorderTop());
        toStyle.setTopBorderColor(fromStyle.getTopBorderColor());
        toStyle.setBottomBorderColor(fromStyle.getBottomBorderColor());
        toStyle.setRightBorderColor(fromStyle.getRightBorderColor());
        toStyle.setLeftBorderColor(fromStyle.getLeftBorderColor());
        toStyle.setFillBackgroundColor(fromStyle.getFillBackgroundColor());
        toStyle.setFillForegroundColor(fromStyle.getFillForegroundColor());
        toStyle.setDataFormat(fromStyle.getDataFormat());
        toStyle.setFillPattern(fromStyle.getFillPattern());
        // The font index is resolved in wb, so fromStyle must belong to the same workbook. The
        // copy shares that font object rather than receiving its own.
        toStyle.setFont(wb.getFontAt(fromStyle.getFontIndexAsInt()));
        toStyle.setHidden(fromStyle.getHidden());
        toStyle.setIndention(fromStyle.getIndention());
        toStyle.setLocked(fromStyle.getLocked());
        toStyle.setRotation(fromStyle.getRotation());
        toStyle.setVerticalAlignment(fromStyle.getVerticalAlignment());
        toStyle.setWrapText(fromStyle.getWrapText());

        // Named generators and param then adjust only the copy.
        decorate(wb, toStyle, param, generatorNames);

        return toStyle;
    }

    /**
     * 生成cellStyle
     *
     * @param generatorNames 生成器名称列表
     */
    public static CellStyle generateCellStyle(Workbook wb, Map<String, Object> param,
                                              String... generatorNames) {
        CellStyle cellStyle = wb.createCellStyle();
        decorate(wb, cellStyle, param, generatorNames);
        return cellStyle;
    }

    /**
     * 按生成器名称及参数装饰已有样式
     */
    public static void decorate(Workbook wb, CellStyle cellStyle, Map<String, Object> param, String[] generatorNames) {
        // Names run in array order and each decorates the same style, so with two names the second
        // overrides the first wherever both set an attribute. Null or empty names and failed
        // lookups are skipped.
        if (generatorNames != null) {
            for (String name : generatorNames) {
                if (!StringUtils.isEmpty(name)) {
                    BaseCellStyleGenerator prevGenerator = getGeneratorByName(name, param);
                    if (prevGenerator != null) {
                        prevGenerator.decorate(cellStyle, wb);
                    }
                }
            }
        }

        // Running the parameter step last means that a named generator setting format yyyy-MM-dd
        // plus param {"dataFormat": "0.00"} leaves the style with format 0.00.
        if (param != null && param.size() > 0) {
            new CustomParamCellStyleGenerator()
                    .ofParams(param)
                    .decorate(cellStyle, wb);
        }
    }

    /**
     * 根据扩展名称获取样式生成器
     */
    private static BaseCellStyleGenerator getGeneratorByName(String name, Map<String, Object> param) {
        CellStyleGeneratorSupplier extension = null;
        try {
            // Any exception from the extension lookup is logged and turned into a null result,
            // which callers treat as having no generator.
            extension = SUPPLIER_MAP.getExtension(name);
        } catch (Exception e) {
            log.error("CellStyleFactory getGeneratorByName error:", e);
            return null;
        }
        BaseCellStyleGenerator supply = extension.supply();

        // Only parameterized generators receive param; other generators ignore it.
        if (supply instanceof CustomParamCellStyleGenerator) {
            ((CustomParamCellStyleGenerator) supply).ofParams(param);
        }

        return supply;
    }

    /**
     * 复制字体样式
     */
    public static Font cloneFont(Font font, Workbook wb, Map<String, Object> fontParams) {
        // A new font is created so the changes do not reach other styles that share the source
        // font. Every attribute is copied before the overrides are applied.
        Font newFont = wb.createFont();
        newFont.setBold(font.getBold());
        newFont.setColor(font.getColor());
        newFont.setItalic(font.getItalic());
        newFont.setCharSet(font.getCharSet());
        newFont.setTypeOffset(font.getTypeOffset());
        newFont.setFontHeight(font.getFontHeight());
        newFont.setFontName(font.getFontName());
        newFont.setStrikeout(font.getStrikeout());
        newFont.setUnderline(font.getUnderline());
        if (fontParams != null && fontParams.size() > 0) {
            for (Map.Entry<String, Object> entry : fontParams.entrySet()) {
                // Each value is converted to the setter's type through BaseDataConverter.convert,
                // with the source font's value as the third argument. For example {"bold": true,
                // "fontHeight": 240} gives a bold font of height 240 twentieths of a point, that
                // is 12 pt.
                switch (entry.getKey()) {
                    case "bold":
                        newFont.setBold(BaseDataConverter.convert(entry.getValue(), Boolean.class, font.getBold()));
                        break;
                    case "color":
                        newFont.setColor(BaseDataConverter.convert(entry.getValue(), Short.class, font.getColor()));
                        break;
                    case "italic":
                        newFont.setItalic(BaseDataConverter.convert(entry.getValue(), Boolean.class, font.getItalic()));
                        break;
                    case "charSet":
                        newFont.setCharSet(BaseDataConverter.convert(entry.getValue(), Integer.class, font.getCharSet()));
                        break;
                    case "typeOffset":
                        newFont.setTypeOffset(BaseDataConverter.convert(entry.getValue(), Short.class, font.getTypeOffset()));
                        break;
                    case "fontHeight":
                        newFont.setFontHeight(BaseDataConverter.convert(entry.getValue(), Short.class, font.getFontHeight()));
                        break;
                    case "fontName":
                        newFont.setFontName(BaseDataConverter.convert(entry.getValue(), String.class, font.getFontName()));
                        break;
                    case "strikeout":
                        newFont.setStrikeout(BaseDataConverter.convert(entry.getValue(), Boolean.class, font.getStrikeout()));
                        break;
                    case "underline":
                        newFont.setUnderline(BaseDataConverter.convert(entry.getValue(), Byte.class, font.getUnderline()));
                        break;
                    // Unknown keys are ignored.
                    default:
                        break;
                }
            }
        }
        return newFont;
    }

}
