/*
 * Turns invalid field parse results into ParseError entries attached to each SWCImportBillData.
 * collectFieldErrors walks every bill, first its main-entity field results and then every entry
 * row. For each invalid result that carries an error type, it either reuses the prepared message
 * or builds one from a column letter, header name, raw value and extra parameters. The
 * column-to-header mapping and the import-result-column flag come from ImportContext and are
 * shared unchanged by all rows. Nothing is returned; errors build up on each bill through
 * addParseError.
 */
package kd.swc.hsbp.business.customimport;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

/**
 * 字段级错误收集与错误消息构建工具类
 * <p>从各字段的 {@link FieldValueResult} 中提取错误，生成 {@link ParseError} 并挂载到对应 {@link SWCImportBillData} 上。</p>
 */
public class FieldErrorCollector {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private FieldErrorCollector() {
    }

    /**
     * 字段级错误收集
     * <p>遍历所有行的所有字段结果（主实体字段 + 分录字段），
     * 将非 valid 且有 errorType 的结果转为 ParseError 挂载到对应 SWCImportBillData。</p>
     *
     * @param billDataList 导入数据列表
     * @param context      导入上下文（含列映射信息）
     */
    public static void collectFieldErrors(List<SWCImportBillData> billDataList,
                                           ImportContext context) {
        // Read once and passed down, so every row and entry uses the same column offset when
        // computing letters.
        boolean hasImportResultCol = context.isHasImportResultCol();

        for (SWCImportBillData billData : billDataList) {
            collectFieldErrorsForBillData(billData, context, hasImportResultCol);
        }
    }

    /**
     * 单个 SWCImportBillData 的字段错误收集
     */
    private static void collectFieldErrorsForBillData(SWCImportBillData billData,
                                                       ImportContext context,
                                                       boolean hasImportResultCol) {
        // Keys are the same unshifted column indexes stored in FieldValueResult, so the header
        // lookup ignores the offset applied to the letter.
        Map<Integer, String> colToHeaderName = context.getColToHeaderNameMapping();

        // 主实体字段错误
        generateErrorsFromResults(billData, billData.getFieldResults(),
                colToHeaderName, hasImportResultCol);

        // 分录字段错误
        for (List<Map<String, FieldValueResult>> entryRows : billData.getEntryResults().values()) {
            // Errors from every entry row are added to the owning bill, not kept per entry, in the
            // iteration order of getEntryResults.
            for (Map<String, FieldValueResult> row : entryRows) {
                generateErrorsFromResults(billData, row.values(),
                        colToHeaderName, hasImportResultCol);
            }
        }
    }

    /**
     * 从字段结果集合中生成 ParseError
     */
    private static void generateErrorsFromResults(SWCImportBillData billData,
                                                   Collection<FieldValueResult> results,
                                                   Map<Integer, String> colToHeaderName,
                                                   boolean hasImportResultCol) {
        for (FieldValueResult result : results) {
            // A valid result never produces an error, whatever else it carries.
            if (result.isValid()) {
                continue;
            }

            String errorType = result.getErrorType();
            // An invalid result without an error type is dropped silently, so a parser must set
            // both the invalid state and errorType for an error to surface.
            if (errorType == null) {
                continue;
            }

            // 优先使用 FieldValueResult 中预生成的 errorMsg
            String message = result.getErrorMsg();
            // On the prepared-message path the column is -1 and the header is null, so these
            // errors carry only the row index, type and text.
            if (message != null) {
                billData.addParseError(new ParseError(
                        result.getRowIndex(), -1, null,
                        null, null, errorType, message));
                continue;
            }

            // 兜底：从 FieldValueResult 字段构建错误消息
            int colOffset = hasImportResultCol ? 0 : 1;
            String colLetter = convertToExcelColumn(result.getColIndex() + colOffset);
            // A missing header becomes an empty string, so formatting still works; the same value
            // is stored on the ParseError.
            String headerName = colToHeaderName.getOrDefault(result.getColIndex(), "");
            String rawValue = result.getRawValue() != null ? result.getRawValue() : "";

            // The parameter order must match the placeholders of every HSBPErrInfoEnum format used
            // below.
            Object[] params = buildParams(colLetter, headerName, rawValue, result.getErrParams());
            message = buildErrorMessage(errorType, params);

            billData.addParseError(new ParseError(
                    result.getRowIndex(), -1, null,
                    headerName, null, errorType, message));
        }
    }

    /**
     * 构建错误消息参数（公共前缀 + 扩展参数）
     * <p>所有错误消息的公共前三项为：列字母、字段头名称、原始值。
     * 如果 errParams 不为空，则扩展参数追加在公共前缀之后。</p>
     */
    private static Object[] buildParams(String colLetter, String headerName, String rawValue,
                                        List<String> errParams) {
        // Example: errParams ["10"] yields {letter, header, raw, "10"}; null or empty yields the
        // three common items only.
        if (errParams == null || errParams.isEmpty()) {
            return new Object[]{colLetter, headerName, rawValue};
        }
        Object[] params = new Object[3 + errParams.size()];
        params[0] = colLetter;
        params[1] = headerName;
        params[2] = rawValue;
        for (int i = 0; i < errParams.size(); i++) {
            params[3 + i] = errParams.get(i);
        }
        return params;
    }

    /**
     * 将列索引（0-based）转换为 Excel 列字母（A, B, ..., Z, AA, AB, ...）
     */
    public static String convertToExcelColumn(int colIndex) {
        // This is bijective base 26: the remainder picks the letter, and one is subtracted after
        // dividing. Trace 27: 'B', then index 0 gives 'A', then index -1 stops, so the result is
        // "AB". 26 gives "AA", and a negative input returns "".
        StringBuilder sb = new StringBuilder();
        int index = colIndex;
        while (index >= 0) {
            sb.insert(0, (char) ('A' + (index % 26)));
            index = (index / 26) - 1;
        }
        return sb.toString();
    }

    /**
     * 根据错误类型构建错误消息
     *
     * @param errorType 错误类型
     * @param params    消息参数 {列字母, 字段头名称, 原始值, ...}
     * @return 错误消息
     */
    public static String buildErrorMessage(String errorType, Object... params) {
        // Switching on a null errorType throws NullPointerException, and the caller filters nulls
        // out first. Any unlisted type falls to the default format.
        switch (errorType) {
            case "ERROR_1":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_TYPE_1.getStrFormatDesc(params);
            case "REQUIRED_FIELD_EMPTY":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_REQUIRED_EMPTY.getStrFormatDesc(params);
            case "BASEDATA_NOT_FOUND":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_BASEDATA_NOT_FOUND.getStrFormatDesc(params);
            case "BASEDATA_NO_PERMISSION":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_BASEDATA_NO_PERMISSION.getStrFormatDesc(params);
            case "ENUM_CONVERT_ERROR":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_ENUM_CONVERT.getStrFormatDesc(params);
            case "CHECKBOX_CONVERT_ERROR": {
                String boolTrueCn = HSBPErrInfoEnum.COMMON_DESC_YES.getDesc();
                String boolFalseCn = HSBPErrInfoEnum.COMMON_DESC_NO.getDesc();
                // Only the first three common parameters are kept, padded with "" when absent,
                // followed by the yes and no descriptions, so extra errParams are dropped for this
                // type.
                Object[] checkboxParams = new Object[]{
                        params.length > 0 ? params[0] : "",
                        params.length > 1 ? params[1] : "",
                        params.length > 2 ? params[2] : "",
                        boolTrueCn,
                        boolFalseCn
                };
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_CHECKBOX_CONVERT.getStrFormatDesc(checkboxParams);
            }
            // These three types share one data-format message.
            case "EMP_SYS_ID_FORMAT_ERROR":
            case "BASEDATA_ID_FORMAT_ERROR":
            case "DATA_FORMAT_ERROR":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_DATA_FORMAT.getStrFormatDesc(params);
            case "NUMBER_FORMAT_ERROR":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_NUMBER_RANGE.getStrFormatDesc(params);
            case "NUMBER_PRECISION_OVERFLOW":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_PRECISION_OVERFLOW.getStrFormatDesc(params);
            case "TEXT_OVER_MAX_LENGTH":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_TEXT_OVER_LENGTH.getStrFormatDesc(params);
            case "MAPPING_NOT_FOUND":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_MAPPING_NOT_FOUND.getStrFormatDesc(params);
            case "MAPPING_ID_INVALID":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_MAPPING_ID_INVALID.getStrFormatDesc(params);
            case "PRESET_ID_INVALID":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_PRESET_ID_INVALID.getStrFormatDesc(params);
            // The employee messages use getDesc and ignore all parameters.
            case "EMPLOYEE_NOT_FOUND":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_EMP_NOT_FOUND.getDesc();
            case "EMPLOYEE_MULTI_MATCH":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_EMP_MULTI_MATCH.getDesc();
            case "DERIVED_BASEDATA_INVALID":
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_DERIVED_INVALID.getStrFormatDesc(params);
            default:
                return HSBPErrInfoEnum.BIZ_IMPORT_ERR_DEFAULT.getStrFormatDesc(params);
        }
    }
}
