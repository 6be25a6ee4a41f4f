/*
 * Styles a cell from a free-form parameter map. ofParams splits keys starting with "font." into a
 * separate font map, and doDecorate applies a string dataFormat and any font overrides. ofParams
 * must run first, because doDecorate does nothing while params is null.
 */
package kd.swc.hsbp.business.newexport.excel.cellstyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <自定义参数生成的单元格样式>定义
 */
public class CustomParamCellStyleGenerator extends BaseCellStyleGenerator {

    private Map<String, Object> params;
    private Map<String, Object> fontParams;

    public CustomParamCellStyleGenerator ofParams(Map<String, Object> params) {
        this.params = params;
        if (params != null) {
            this.fontParams = new HashMap<>(params.size());
            Set<String> specKey = new HashSet<>(params.size());
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // The five-character prefix is cut off, so "font.bold" is stored as "bold" for
                // cloneFont.
                if (key.startsWith("font.")) {
                    this.fontParams.put(key.substring(5), entry.getValue());
                    specKey.add(key);
                }
            }
            // The font keys are removed from a private copy, so the caller's map is left as it was.
            this.params = new HashMap<>(params);
            this.params.keySet().removeAll(specKey);
        }
        return this;
    }

    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        if (this.params == null) {
            return;
        }

        Object dataFormat = this.params.get("dataFormat");
        // A non-String dataFormat is ignored.
        if (dataFormat instanceof String) {
            DataFormat format = wb.createDataFormat();
            cellStyle.setDataFormat(format.getFormat((String) dataFormat));
        }

        if (this.fontParams != null && this.fontParams.size() > 0) {
            // The style's current font is cloned rather than edited, so other styles sharing it
            // keep their look.
            Font font = wb.getFontAt(cellStyle.getFontIndexAsInt());
            Font newFont = CellStyleFactory.cloneFont(font, wb, this.fontParams);
            cellStyle.setFont(newFont);
        }
    }

    /**
     * A new generator is returned on each call because each one holds its own parameters.
     */
    public static class Supplier implements CellStyleGeneratorSupplier {
        @Override
        public BaseCellStyleGenerator supply() {
            return new CustomParamCellStyleGenerator();
        }
    }
}
