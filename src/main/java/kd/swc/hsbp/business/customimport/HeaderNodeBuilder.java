/*
 * Turns the header area of an import sheet into a tree of HeaderNode objects, either from a POI
 * Sheet with merged regions or from rows already read as column-to-text maps. For a Sheet, build
 * finds the first filled column of the first header row and hands that span to parseHeaderRow.
 * parseHeaderRow walks one row left to right and recurses one row down under each group cell,
 * using findMergedRegion for spans and getCellStringValue for text. For raw rows, buildFromRawRows
 * makes flat FIELD nodes for a one-row header and otherwise calls buildMultiRowHeaders, which
 * gives at most two levels. Nodes are keyed "col_n" or "group_n" by column, and child keys in the
 * Sheet path append the child's position to the parent key.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.customimport.model.HeaderNode;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * <h1>表头节点构建器（支持多级嵌套和跨行）</h1>
 * <p>
 * 设计思路：
 * <ul>
 *   <li>读取Excel前N行作为表头区域</li>
 *   <li>根据合并单元格构建表头树结构</li>
 *   <li>支持多级嵌套和跨行合并</li>
 * </ul>
 * </p>
 *
 */
public class HeaderNodeBuilder {

    private static final Log log = LogFactory.getLog(HeaderNodeBuilder.class);

    private HeaderNodeBuilder() {
        // 工具类，禁止实例化
    }

    /**
     * 解析Excel表头，构建表头节点树
     *
     * @param sheet    Excel模板Sheet
     * @param startRow 表头开始行（从1开始）
     * @param rowNum   表头行数
     * @return 表头节点树列表
     */
    public static List<HeaderNode> build(Sheet sheet, int startRow, int rowNum) {
        List<HeaderNode> headerNodes = new ArrayList<>(10);

        int rowIndex = startRow - 1; // 转换为0索引
        Row firstRow = sheet.getRow(rowIndex);
        // A missing first header row yields an empty list rather than null, so callers can iterate
        // the result without a check.
        if (firstRow == null) {
            log.warn("表头起始行为空，rowIndex={}", rowIndex);
            return headerNodes;
        }

        // 获取合并单元格信息
        List<org.apache.poi.ss.util.CellRangeAddress> mergedRegions = sheet.getMergedRegions();

        // 找到第一行的第一个非空列
        int startCol = findFirstNonEmptyCol(firstRow);
        // Columns to the left of the first filled cell are never visited; a first row with no text
        // at all also gives an empty list.
        if (startCol < 0) {
            log.warn("表头行全部为空");
            return headerNodes;
        }

        // 第一行的最后一列
        int lastCol = firstRow.getLastCellNum();

        // 递归解析表头（从第一行开始）
        parseHeaderRow(sheet, mergedRegions, rowIndex, rowNum, 
                startCol, lastCol, headerNodes, "");

        return headerNodes;
    }

    /**
     * 递归解析表头行
     * <p>
     * 支持多级嵌套和跨行合并。
     * </p>
     *
     * @param templateSheet   Excel模板Sheet
     * @param mergedRegions   合并单元格列表
     * @param currentRowIndex 当前行索引
     * @param remainingRows   剩余要解析的行数
     * @param startCol        起始列索引
     * @param endCol          结束列索引
     * @param parentList      父节点列表（用于添加子节点）
     * @param parentKey       父节点key（用于生成子节点key）
     */
    private static void parseHeaderRow(Sheet templateSheet, 
                                        List<org.apache.poi.ss.util.CellRangeAddress> mergedRegions,
                                        int currentRowIndex, 
                                        int remainingRows, 
                                        int startCol, int endCol,
                                        List<HeaderNode> parentList,
                                        String parentKey) {
        // remainingRows drops by one per recursion level, so parsing stops after the last header
        // row even if the sheet has more rows below; a null row also ends that branch with no
        // children.
        if (remainingRows <= 0 || currentRowIndex < 0) {
            return;
        }

        Row currentRow = templateSheet.getRow(currentRowIndex);
        if (currentRow == null) {
            return;
        }
        
        // The replacement is local only; with an empty list every cell counts as a 1x1 span.
        if (mergedRegions == null) {
            mergedRegions = new ArrayList<>(0);
        }

        // endCol is exclusive: the top call passes getLastCellNum, which POI reports as the last
        // cell index plus one, and a group call passes its region's last column plus one.
        int col = startCol;
        // Counts only cells that produce a node, so blank cells leave no gaps in child keys.
        int nodeIndex = 0;

        while (col < endCol) {
            Cell cell = currentRow.getCell(col);
            String cellValue = getCellStringValue(cell);

            // 检查当前单元格是否在合并区域内
            org.apache.poi.ss.util.CellRangeAddress currentRegion = 
                findMergedRegion(mergedRegions, currentRowIndex, col);

            // Without a merged region a cell spans one column and one row; a region covering
            // columns 2..4 and rows 0..1 gives colSpan 3 and rowSpan 2.
            int colSpan = 1;
            int rowSpan = 1;

            if (currentRegion != null) {
                colSpan = currentRegion.getLastColumn() - currentRegion.getFirstColumn() + 1;
                rowSpan = currentRegion.getLastRow() - currentRegion.getFirstRow() + 1;
            }

            // 如果当前单元格为空，尝试从合并区域的第一个单元格获取值
            if ((cellValue == null || cellValue.trim().isEmpty()) && currentRegion != null) {
                // In POI only the top-left cell of a merged region holds the value, so a cell
                // reached inside a region, for example on a lower row under a vertical merge,
                // borrows that cell's text.
                Row firstRegionRow = templateSheet.getRow(currentRegion.getFirstRow());
                if (firstRegionRow != null) {
                    Cell firstRegionCell = firstRegionRow.getCell(currentRegion.getFirstColumn());
                    cellValue = getCellStringValue(firstRegionCell);
                }
            }

            // Key example: a top-level cell at column 3 spanning two columns becomes group_3, a
            // single-column one col_3, and the first and second named children below group_3
            // become group_3_0 and group_3_1.
            if (cellValue != null && !cellValue.trim().isEmpty()) {
                // 顶层节点按列号生成Key，子节点按父Key加序号生成
                String nodeKey = parentKey.isEmpty() 
                    ? (colSpan > 1 ? "group_" + col : "col_" + col)
                    : parentKey + "_" + nodeIndex;
                nodeIndex++;

                log.info("解析表头: rowIdx={}, colIdx={}, value={}, colSpan={}, rowSpan={}, remainingRows={}", 
                    currentRowIndex, col, cellValue, colSpan, rowSpan, remainingRows);

                // 优先处理：如果当前单元格在合并区域内，且跨多列，且还有下一行可以解析，则创建分组节点
                // 这样可以正确处理多级嵌套，避免提前创建 FIELD 节点
                if (colSpan > 1 && remainingRows > 1 && currentRegion != null
                        && currentRegion.getLastRow() - currentRowIndex + 1 < remainingRows) {
                    // 有下一行，创建分组节点并递归解析子节点
                    HeaderNode groupNode = new HeaderNode(nodeKey, cellValue.trim(), col, colSpan);

                    // 递归解析子节点
                    parseHeaderRow(templateSheet, mergedRegions, currentRegion.getLastRow() + 1,
                            remainingRows - (currentRegion.getLastRow() - currentRowIndex + 1),
                            currentRegion.getFirstColumn(), currentRegion.getLastColumn() + 1,
                            groupNode.getChildren(), nodeKey);

                    // 如果没有子节点，说明这是叶子FIELD节点
                    if (groupNode.getChildren().isEmpty()) {
                        // A wide group with nothing named under it becomes a single FIELD, and its
                        // colSpan drops to 1 even though the region covered several columns.
                        groupNode.setType(HeaderNode.NodeType.FIELD);
                        groupNode.setColSpan(1);
                    }

                    // The node is added only after recursion, so its children are complete, and
                    // col then jumps past the whole region so the other columns of the merge are
                    // not read again as separate cells.
                    parentList.add(groupNode);
                    col = currentRegion.getLastColumn() + 1;
                }
                // 如果单元格有跨行合并（rowSpan >= remainingRows），说明是跨行叶子节点
                else if (rowSpan >= remainingRows) {
                    // 跨行合并的叶子FIELD节点
                    HeaderNode leafNode = new HeaderNode(nodeKey, cellValue.trim(), col);
                    // Taken for any cell on the last header row, since rowSpan is at least 1, and
                    // for a cell merged down through every remaining row, e.g. rowSpan 2 with two
                    // rows left.
                    parentList.add(leafNode);
                    // 处理跨行合并的叶子节点后，需要跳过合并区域
                    log.info("创建跨行 FIELD 节点: key={}, name={}, rowSpan={}", nodeKey, cellValue.trim(), rowSpan);
                    // A plain cell consumes one column; a merged one skips its whole horizontal
                    // extent.
                    col = (currentRegion != null) ? currentRegion.getLastColumn() + 1 : col + 1;
                } 
                // 如果是最后一行，创建叶子FIELD节点
                else if (remainingRows == 1) {
                    HeaderNode leafNode = new HeaderNode(nodeKey, cellValue.trim(), col);
                    parentList.add(leafNode);
                    log.info("创建最后一行 FIELD 节点: key={}, name={}", nodeKey, cellValue.trim());
                    col++;
                } 
                // 其他情况：根据下一行对应列是否有值决定创建分组节点还是叶子节点
                else {
                    // Handles a single-column cell with at least two rows left that is not merged
                    // down to the bottom; only the same column in the next row decides between
                    // group and leaf.
                    Row nextRow = templateSheet.getRow(currentRowIndex + 1);
                    if (nextRow != null) {
                        Cell nextRowCell = nextRow.getCell(col);
                        String nextRowValue = getCellStringValue(nextRowCell);

                        if (nextRowValue != null && !nextRowValue.trim().isEmpty()) {
                            // 下一行有值，创建分组节点并递归解析子节点
                            HeaderNode groupNode = new HeaderNode(nodeKey, cellValue.trim(), col, 1);

                            // 递归解析子节点
                            parseHeaderRow(templateSheet, mergedRegions, currentRowIndex + 1, remainingRows - 1,
                                       col, col + 1, groupNode.getChildren(), nodeKey);

                            // The recursion covers just this one column, so such a group has at
                            // most one direct child; if that child is blank the node becomes a
                            // FIELD and keeps colSpan 1.
                            if (groupNode.getChildren().isEmpty()) {
                                groupNode.setType(HeaderNode.NodeType.FIELD);
                            }

                            parentList.add(groupNode);
                        } else {
                            // 下一行没有值，创建叶子节点
                            HeaderNode leafNode = new HeaderNode(nodeKey, cellValue.trim(), col);
                            parentList.add(leafNode);
                        }
                    } else {
                        // 下一行不存在，创建叶子节点
                        HeaderNode leafNode = new HeaderNode(nodeKey, cellValue.trim(), col);
                        parentList.add(leafNode);
                    }
                    // Unlike the merged-group branch, every case here advances exactly one column.
                    col++;
                }
            } else {
                col++;
            }
        }
    }

    /**
     * 找到第一行第一个非空列
     *
     * @param row 表头行
     * @return 第一个非空列索引，-1表示全部为空
     */
    private static int findFirstNonEmptyCol(Row row) {
        if (row == null) {
            return -1;
        }
        // Scans up to the exclusive getLastCellNum and treats cells whose text trims to empty like
        // missing ones, so a leading cell holding only spaces is skipped.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            String value = getCellStringValue(cell);
            if (value != null && !value.trim().isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 查找包含指定单元格的合并区域
     *
     * @param mergedRegions 合并区域列表
     * @param rowIndex      行索引
     * @param colIndex      列索引
     * @return 合并区域，未找到返回null
     */
    private static org.apache.poi.ss.util.CellRangeAddress findMergedRegion(
            List<org.apache.poi.ss.util.CellRangeAddress> mergedRegions, int rowIndex, int colIndex) {
        // Linear scan returning the first region that contains the cell; it runs once per visited
        // cell, so cost grows with cells times regions.
        for (org.apache.poi.ss.util.CellRangeAddress region : mergedRegions) {
            if (region.isInRange(rowIndex, colIndex)) {
                return region;
            }
        }
        return null;
    }

    /**
     * 获取单元格字符串值
     *
     * @param cell 单元格
     * @return 字符串值，空单元格返回null（区分空单元格和空字符串）
     */
    private static String getCellStringValue(Cell cell) {
        if (cell == null) {
            return null; // 空单元格返回null，而不是空字符串
        }

        // Only STRING, NUMERIC, BOOLEAN and FORMULA yield text; BLANK, ERROR and any other type
        // give null, which callers treat like an empty cell.
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // 处理数字类型，转换为整数字符串
                double numVal = cell.getNumericCellValue();
                // Whole numbers lose the decimal point, so 3.0 reads as "3" and 2.5 as "2.5"; the
                // infinity check keeps infinite values out of the long cast.
                if (numVal == Math.floor(numVal) && !Double.isInfinite(numVal)) {
                    // 是整数，转换为整数字符串
                    return String.valueOf((long) numVal);
                } else {
                    // 是小数，转换为字符串
                    return String.valueOf(numVal);
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // 公式类型，先按字符串取值，失败再按数值取值
                try {
                    // POI throws when a formula's cached result is not text, which falls through
                    // to the numeric read; that read uses String.valueOf on the double, so 3 comes
                    // back as "3.0".
                    return cell.getStringCellValue();
                } catch (Exception e) {
                    try {
                        return String.valueOf(cell.getNumericCellValue());
                    } catch (Exception ex) {
                        // If both reads fail, the cell counts as empty.
                        return null;
                    }
                }
            default:
                return null; // 其他类型返回null
        }
    }

    /**
     * 从原始数据构建表头树
     * <p>
     * 从原始数据（List<Map<Integer, String>>）构建表头树。
     * <ul>
     *   <li>单行表头：每列一个FIELD节点</li>
     *   <li>多行表头：由第一行的值与最后一个非空行的值组成表头（最多两级）</li>
     * </ul>
     * </p>
     *
     * @param allRows  原始数据（从Excel读取的data数据）
     * @param startRow 表头开始行（从1开始）
     * @param rowNum   表头行数
     * @return 表头节点树列表
     */
    public static List<HeaderNode> buildFromRawRows(List<Map<Integer, String>> allRows, int startRow, int rowNum) {
        List<HeaderNode> headerNodes = new ArrayList<>(32);

        if (allRows == null || allRows.isEmpty()) {
            return headerNodes;
        }

        // 1. 获取表头行（从startRow开始，共rowNum行）
        int headerStartRow = startRow - 1; // 转换为0索引
        // startRow is 1-based; 0, a negative value or a row past the cached data is logged and
        // yields an empty list.
        if (headerStartRow < 0 || headerStartRow >= allRows.size()) {
            log.warn("buildFromRawRows: startRow={} 超出缓存行数={}", startRow, allRows.size());
            return headerNodes;
        }

        // The end is clamped to the data, so asking for 3 header rows from row 5 of a 6-row list
        // reads 0-based rows 4 and 5 only; rowNum 0 gives an empty slice and an empty result.
        int headerEndRow = Math.min(headerStartRow + rowNum, allRows.size());
        // subList is a view backed by allRows, so allRows must not be structurally changed while
        // the header is built.
        List<Map<Integer, String>> headerRows = allRows.subList(headerStartRow, headerEndRow);

        if (headerRows.isEmpty()) {
            return headerNodes;
        }

        // 2. 找到最大列索引（通过headerRows中所有可能的key）
        int maxCol = 0;
        // maxCol is the highest key in any header row, starting from 0, so later loops visit every
        // column 0..maxCol even where some rows lack that key; negative keys are never visited.
        for (Map<Integer, String> row : headerRows) {
            if (row != null) {
                for (Integer colKey : row.keySet()) {
                    if (colKey != null && colKey > maxCol) {
                        maxCol = colKey;
                    }
                }
            }
        }

        // 3. 根据rowNum决定如何构建表头树
        if (rowNum == 1) {
            // 单级表头：每列对应一个FIELD节点
            Map<Integer, String> firstRow = headerRows.get(0);
            if (firstRow == null || firstRow.isEmpty()) {
                return headerNodes;
            }

            // Nodes come out in ascending column order whatever the map's own order, and blank or
            // missing entries are skipped without shifting keys, since keys use the column index.
            for (int col = 0; col <= maxCol; col++) {
                String cellValue = firstRow.get(col);
                if (cellValue != null && !cellValue.trim().isEmpty()) {
                    String nodeKey = "col_" + col;
                    HeaderNode leafNode = new HeaderNode(nodeKey, cellValue.trim(), col);
                    headerNodes.add(leafNode);
                }
            }
        } else {
            // 多级表头：检查第一行和最后一行的值组成表头
            buildMultiRowHeaders(headerRows, maxCol, headerNodes);
        }

        return headerNodes;
    }

    /**
     * 构建多级表头
     *
     * @param headerRows 表头行（多级表头）
     * @param maxCol     最大列索引
     * @param result     结果列表
     */
    private static void buildMultiRowHeaders(List<Map<Integer, String>> headerRows, int maxCol, 
            List<HeaderNode> result) {
        // Works in two passes: the first classifies each column by its first-row text and lowest
        // lower-row text and creates group nodes, the second emits nodes left to right. Example:
        // first row {0:"Name",1:"Pay"}, second row {1:"Base",2:"Bonus"} gives leaf col_0 "Name",
        // then group_1 "Pay" with children col_1 "Base" and col_2 "Bonus" and colSpan 2.
        Map<Integer, String> firstRow = headerRows.get(0);
        if (firstRow == null) {
            return;
        }

        // 记录最近一个第一行有值的列，供第一行为空的列归属
        String lastNonEmptyFirstRowValue = null;
        // -1 means no first-row text has been seen yet in this pass.
        int lastNonEmptyFirstRowCol = -1;

        // 以分组起始列为键的分组节点
        Map<Integer, HeaderNode> groupNodes = new LinkedHashMap<>(maxCol + 1);
        // 记录每列对应的分组节点起始列（用于关联子节点）
        Map<Integer, Integer> colToGroupStartCol = new HashMap<>(maxCol + 1);

        // 第一遍：构建分组节点的关联关系
        for (int col = 0; col <= maxCol; col++) {
            String firstRowValue = firstRow.get(col);
            boolean firstRowHasValue = firstRowValue != null && !firstRowValue.trim().isEmpty();

            // 如果第一行有值，记录下来供后续列使用
            if (firstRowHasValue) {
                firstRowValue = firstRowValue.trim();
                lastNonEmptyFirstRowValue = firstRowValue;
                lastNonEmptyFirstRowCol = col;
            }

            // 获取最后一行的值
            String lastRowValue = null;
            // Rows below the first are searched bottom up, so each column takes its lowest
            // non-blank text; with a single header row, as when rowNum is above 1 but the data
            // ends, the loop does nothing and every filled column becomes a standalone field.
            for (int r = headerRows.size() - 1; r >= 1; r--) { // 从最后一行向前找到第一个非空值
                Map<Integer, String> row = headerRows.get(r);
                if (row != null) {
                    String val = row.get(col);
                    if (val != null && !val.trim().isEmpty()) {
                        lastRowValue = val.trim();
                        break;
                    }
                }
            }

            // Columns blank in every header row get no entry and are skipped later; a column blank
            // in the first row but filled below, with no filled first-row column to its left, is
            // mapped to -1 and then also yields no node, because its first-row text is empty.
            if (firstRowHasValue && lastRowValue == null) {
                // 第一行有值，后续行无值：独立的叶子字段（-1 表示独立的叶子字段）
                colToGroupStartCol.put(col, -1);
            } else if (firstRowHasValue && lastRowValue != null) {
                // 第一行有值且后续行有值：两级结构，当前列作为分组节点
                colToGroupStartCol.put(col, col);
                String groupKey = "group_" + col;
                // The check keeps the node created by the first column that reaches this group, so
                // later columns of the same group only add children.
                if (!groupNodes.containsKey(col)) {
                    groupNodes.put(col, new HeaderNode(groupKey, firstRowValue, col, 1));
                }
            } else if (!firstRowHasValue && lastRowValue != null) {
                // 第一行无值，后续行有值：归属于左侧最近的第一行有值的分组
                colToGroupStartCol.put(col, lastNonEmptyFirstRowCol);
                if (lastNonEmptyFirstRowCol >= 0 && !groupNodes.containsKey(lastNonEmptyFirstRowCol)) {
                    colToGroupStartCol.put(lastNonEmptyFirstRowCol, lastNonEmptyFirstRowCol);
                    String groupKey = "group_" + lastNonEmptyFirstRowCol;
                    groupNodes.put(lastNonEmptyFirstRowCol, 
                            new HeaderNode(groupKey, lastNonEmptyFirstRowValue, lastNonEmptyFirstRowCol, 1));
                }
            }
        }

        // 第二遍：创建所有节点（分组节点和叶子节点）
        Set<Integer> processedGroups = new HashSet<>(16); // 记录已处理的分组节点
        // A group node is added to result at its first member column, so it keeps its
        // left-to-right place among standalone fields, and processedGroups stops it being added
        // twice.
        for (int col = 0; col <= maxCol; col++) {
            Integer groupStartCol = colToGroupStartCol.get(col);
            if (groupStartCol != null) {
                if (groupStartCol == -1) {
                    // 独立的叶子节点，取第一行的值
                    String cellValue = firstRow.get(col);
                    if (cellValue != null && !cellValue.trim().isEmpty()) {
                        String nodeKey = "col_" + col;
                        result.add(new HeaderNode(nodeKey, cellValue.trim(), col));
                    }
                } else {
                    // 这一列属于某个分组，先添加分组节点（如果还未添加）
                    if (!processedGroups.contains(groupStartCol)) {
                        processedGroups.add(groupStartCol);
                        HeaderNode groupNode = groupNodes.get(groupStartCol);
                        if (groupNode != null) {
                            result.add(groupNode);
                        }
                    }
                    // 再添加到分组节点的子节点列表中（如果存在且该列有最后一行值）
                    HeaderNode groupNode = groupNodes.get(groupStartCol);
                    if (groupNode != null) {
                        // 检查最后一行是否有值
                        String lastRowValue = null;
                        // Same bottom-up search as the first pass, repeated because the first pass
                        // keeps no per-column result.
                        for (int r = headerRows.size() - 1; r >= 1; r--) {
                            Map<Integer, String> row = headerRows.get(r);
                            if (row != null) {
                                String val = row.get(col);
                                if (val != null && !val.trim().isEmpty()) {
                                    lastRowValue = val.trim();
                                    break;
                                }
                            }
                        }
                        if (lastRowValue != null) {
                            // 最后一行有值，添加到分组节点的子节点列表中
                            String childKey = "col_" + col;
                            groupNode.getChildren().add(new HeaderNode(childKey, lastRowValue, col));
                        }
                        // colSpan is reset after each member column, so it ends equal to the
                        // number of children, one per member column that has lower-row text.
                        groupNode.setColSpan(groupNode.getChildren().size());
                    }
                }
            }
        }
    }
}
