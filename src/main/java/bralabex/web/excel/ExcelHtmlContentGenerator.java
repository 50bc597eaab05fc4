/*
 * Renders an Excel workbook as HTML. It produces one shared style sheet plus one table per
 * worksheet. generate first picks an HSSF or XSSF colour helper, then writes the default CSS and
 * one rule per distinct cell style, then each sheet in turn. Each sheet gets a lettered column
 * header, a row-number column, blank rows for gaps, and colspan/rowspan for merged regions. The
 * methods pass state through instance fields: the current formatter, sheet index, data column
 * bounds and merged-cell lookups. The order set by generate must therefore be kept. The default
 * CSS text is static and shared by all instances.
 */
package bralabex.web.excel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.Assert;
import org.springframework.web.util.HtmlUtils;

import org.apache.poi.util.IOUtils;
import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZStringUtils;
import bralabex.web.excel.support.EmptyMockRow;
import bralabex.web.excel.support.Excel2003HtmlHelper;
import bralabex.web.excel.support.Excel2007HtmlHelper;

/**
 * 输出Excel模板的HTML表达
 * 
 */
public class ExcelHtmlContentGenerator {

    /**
     * Loaded once from the class-path resource by ensureDefaultStyle. It stays null until fully
     * read.
     */
    private static volatile StringBuilder defaultCss;

    /**
     * 读取的excel工作簿
     */
    private Workbook workbook;

    private ExcelHtmlHelper htmlHelper;

    /**
     * 输出临时缓冲区
     */
    private Formatter outFormatter;

    /**
     * 当前sheet索引
     */
    private int sheetIndex;

    /**
     * 有数据的列开始范围
     */
    private int firstColumnOfSheet;

    /**
     * 有数据的列结束范围
     */
    private int endColumnOfSheet;

    /**
     * Holds the "row_col" key of every cell covered by a merged region on the current sheet.
     */
    private Set<String> mergedAddresses;

    /**
     * Maps only the top-left "row_col" key of each merged region to that region.
     */
    private Map<String, CellRangeAddress> firstAddressesOfMerged;

    private static final String CLASS_DEFAULTS = "excelDefaults";

    private static final String CLASS_COL_HEAD = "colHeader";

    private static final String CLASS_ROW_HEAD = "rowHeader";

    /**
     * These maps translate POI alignment and border codes into CSS values. A code missing from a
     * map produces no CSS property.
     */
    private static final Map<Short, String> ALIGN_H;
    private static final Map<Short, String> ALIGN_V;
    private static final Map<Short, String> BORDER;

    static {
        ALIGN_H = mapFor(
                HorizontalAlignment.LEFT.getCode(), "left",
                HorizontalAlignment.CENTER.getCode(), "center",
                HorizontalAlignment.RIGHT.getCode(), "right",
                HorizontalAlignment.FILL.getCode(), "left",
                HorizontalAlignment.JUSTIFY.getCode(), "left",
                HorizontalAlignment.CENTER_SELECTION.getCode(), "center");

        ALIGN_V = mapFor(
                VerticalAlignment.BOTTOM.getCode(), "bottom",
                VerticalAlignment.CENTER.getCode(), "middle",
                VerticalAlignment.TOP.getCode(), "top");

        BORDER = mapFor(
                BorderStyle.DASH_DOT_DOT.getCode(), "dashed 1pt",
                BorderStyle.DASH_DOT.getCode(), "dashed 1pt",
                BorderStyle.DASHED.getCode(), "dashed 1pt",
                BorderStyle.DOTTED.getCode(), "dotted 1pt",
                BorderStyle.DOUBLE.getCode(), "double 3pt",
                BorderStyle.HAIR.getCode(), "solid 1px",
                BorderStyle.MEDIUM.getCode(), "solid 2pt",
                BorderStyle.MEDIUM_DASH_DOT.getCode(), "dashed 2pt",
                BorderStyle.MEDIUM_DASH_DOT_DOT.getCode(), "dashed 2pt",
                BorderStyle.MEDIUM_DASHED.getCode(), "dashed 2pt",
                BorderStyle.NONE.getCode(), "none",
                BorderStyle.SLANTED_DASH_DOT.getCode(), "dashed 2pt",
                BorderStyle.THICK.getCode(), "solid 3pt",
                BorderStyle.THIN.getCode(), "solid 1pt");
    }

    /**
     * Takes alternating key and value arguments. For example, (k1, "a", k2, "b") gives {k1=a,
     * k2=b}. An odd argument count fails on the missing final value.
     */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> mapFor(Object... pairs) {
        Map<K, V> map = new HashMap<>(pairs.length / 2 + 5);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((K) pairs[i], (V) pairs[i + 1]);
        }
        return map;
    }

    public ExcelHtmlContentGenerator(String excelPath) {
        this(Paths.get(excelPath));
    }

    public ExcelHtmlContentGenerator(Path excelPath) {
        Assert.notNull(excelPath);
        try {
            // 立即close会不会影响getSheetAt()？
            this.workbook = WorkbookFactory.create(excelPath.toFile(), null, true);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("failed to read excel file : " + excelPath.toString(),
                    exception);
        } finally {
            IOUtils.closeQuietly(workbook);
        }
    }

    public WorkbookHtmlContent generate() {
        WorkbookHtmlContent workbookContent = new WorkbookHtmlContent(workbook);

        // Must run before the style output, because printCellStyle writes colours through
        // htmlHelper.
        setupColorMap();
        printGlobalStyles(workbookContent);
        printSheets(workbookContent);

        return workbookContent;
    }

    /**
     * Chooses the colour helper by workbook format. Any type other than HSSF or XSSF is rejected.
     */
    private void setupColorMap() {
        if (workbook instanceof HSSFWorkbook) {
            htmlHelper = new Excel2003HtmlHelper((HSSFWorkbook) workbook);
        } else if (workbook instanceof XSSFWorkbook) {
            htmlHelper = new Excel2007HtmlHelper();
        } else {
            throw new IllegalArgumentException("unknown workbook type: " + workbook.getClass().getSimpleName());
        }
    }

    private void ensureDefaultStyle() {
        if (defaultCss != null) {
            return;
        }
        // Filled aside and published only once whole, so no generator sees it half read.
        StringBuilder css = new StringBuilder(1024 - 4);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    this.getClass().getResourceAsStream("excelStyle.css")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are concatenated with no separator, so the CSS must not rely on line
                // breaks between lines.
                css.append(line);
            }
            System.out.printf("defaultCss.length = %d\n", css.length());
            // The volatile write publishes the buffer only after it is fully filled. Two instances
            // racing here each read the file, and the last one to finish wins.
            defaultCss = css;
        } catch (IOException e) {
            throw new IllegalStateException("failed to read default css", e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * @param workbookContent
     */
    private void printGlobalStyles(WorkbookHtmlContent workbookContent) {
        outFormatter = new Formatter(workbookContent.getStyles());
        ensureDefaultStyle();
        // The default CSS goes first, so the per-style rules written after it override it wherever
        // specificity is equal.
        outFormatter.format("%s\n", defaultCss.toString());

        //把所有cell中使用到style收集起来，以避免重复输出
        Map<Short, CellStyle> cellStyles = new HashMap<>(32);
        // This reuses the sheetIndex field as the loop variable. printSheets resets it to 0 later.
        for (sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); ++sheetIndex) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            @SuppressWarnings("unchecked")
            Iterator<Row> rows = sheet.rowIterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                for (Cell cell : row) {
                    CellStyle style = cell.getCellStyle();
                    Short styleIndex = style.getIndex();
                    // A style used in many cells or sheets is kept once, under its first-seen
                    // index.
                    if (cellStyles.containsKey(styleIndex)) {
                        continue;
                    }
                    cellStyles.put(styleIndex, style);
                }
            }
        }
        //按索引进行排序，有利于排错
        CellStyle[] styleArray = cellStyles.values().toArray(new CellStyle[cellStyles.size()]);
        // Rules are written in ascending style index, for example s_0003 before s_0015.
        Arrays.sort(styleArray, CellStyleComparator.INSTANCE);
        for (CellStyle style : styleArray) {
            printCellStyle(style);
        }
        outFormatter.close();
    }

    /**
     * @param style
     */
    private void printCellStyle(CellStyle style) {
        String styleName = getStyleName(style);
        // Scoping each rule under the table's class keeps style rules such as ".excelDefaults
        // .s_0007" confined to the generated tables.
        outFormatter.format(".%s .%s {\n", CLASS_DEFAULTS, styleName);

        printStyleAttr("text-align", style.getAlignment(), ALIGN_H);
        printStyleAttr("vertical-align", style.getVerticalAlignment(), ALIGN_V);

        printFontStyle(style);
        printBorderStyles(style);

        htmlHelper.printColorStyles(style, outFormatter);
        outFormatter.format("}\n");
    }

    /**
     * @param style
     */
    private void printBorderStyles(CellStyle style) {
        printStyleAttr("border-left", style.getBorderLeft(), BORDER);
        printStyleAttr("border-right", style.getBorderRight(), BORDER);
        printStyleAttr("border-top", style.getBorderTop(), BORDER);
        printStyleAttr("border-bottom", style.getBorderBottom(), BORDER);
    }

    /**
     * @param style
     */
    private void printFontStyle(CellStyle style) {
        Font font = workbook.getFontAt(style.getFontIndex());
        if (font.getBold()) {
            outFormatter.format("  font-weight: bold;\n");
        }
        if (font.getItalic()) {
            outFormatter.format("  font-style: italic;\n");
        }
        int fontheight = font.getFontHeightInPoints();
        // A 9pt font is written as 10pt. Every other size is written unchanged.
        if (fontheight == 9) fontheight = 10;
        outFormatter.format("  font-size: %dpt;\n", fontheight);
        outFormatter.format("  font-family: %s;\n", font.getFontName());
    }

    /**
     * 获取指定样式的名称
     * 
     * @param style
     * @return
     */
    private static String getStyleName(CellStyle style) {
        if (style == null) {
            throw new IllegalArgumentException("[style] can not be null");
        }
        // The index is zero-padded to four digits. For example, index 7 gives "s_0007", the same
        // name that printSheetRow puts in each cell's class.
        return String.format("s_%04d", style.getIndex());
    }

    /**
     * 以键值方式输出样式属性
     * 
     * @param attr
     * @param key
     * @param mapping
     */
    private <K> void printStyleAttr(String attr, K key, Map<K, String> mapping) {
        // Codes missing from the mapping write nothing. For example, a vertical alignment code
        // other than bottom, center or top adds no vertical-align.
        String value = mapping.get(key);
        if (value != null) {
            outFormatter.format("  %s: %s;\n", attr, value);
        }
    }

    /**
     * @param workbookContent
     */
    private void printSheets(WorkbookHtmlContent workbookContent) {
        for (sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); ++sheetIndex) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            printSheet(sheet, workbookContent);
        }
    }

    /**
     * @param sheet
     */
    private void printSheet(Sheet sheet, WorkbookHtmlContent workbookContent) {
        // Each sheet writes to its own buffer, taken from the workbook content by the current
        // sheetIndex.
        outFormatter = new Formatter(workbookContent.getSheetContent(sheetIndex).getHtml());
        outFormatter.format("<table class=\"%s\">\n", CLASS_DEFAULTS);
        printColumns(sheet);
        printSheetRows(sheet);
        outFormatter.format("</table>\n");
        outFormatter.close();
    }

    /**
     * @param sheet
     */
    private void printColumns(Sheet sheet) {
        // This extra col matches the row-number column that printSheetRow adds at the start of
        // each row.
        outFormatter.format("<col/>\n");
        ensureColumnBounds(sheet);
        // For example, first = 1 and end = 4 add three more col elements, four in all.
        for (int colIndex = firstColumnOfSheet; colIndex < endColumnOfSheet; colIndex++) {
            outFormatter.format("<col/>\n");
        }
    }

    /**
     * 预处理有效数据的列边界
     * 
     * @param sheet
     */
    private void ensureColumnBounds(Sheet sheet) {
        @SuppressWarnings("unchecked")
        Iterator<Row> rowIterator = sheet.rowIterator();
        // A sheet with no rows gets the bounds 0 and 0. A sheet whose rows all lack cells keeps
        // MAX_VALUE and 0. In both cases no data columns are produced.
        firstColumnOfSheet = rowIterator.hasNext() ? Integer.MAX_VALUE : 0;
        endColumnOfSheet = 0;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            short firstCellNum = row.getFirstCellNum();
            // A negative first cell number marks a row without cells, which is left out of the
            // bounds.
            if (firstCellNum >= 0) {
                firstColumnOfSheet = Math.min(firstColumnOfSheet, firstCellNum);
                // getLastCellNum is one past the last cell, so endColumnOfSheet is an exclusive
                // bound.
                endColumnOfSheet = Math.max(endColumnOfSheet, row.getLastCellNum());
            }
        }
    }

    /**
     * @param sheet
     */
    private void printColumnHeads(Sheet sheet) {
        outFormatter.format("<thead>\n");
        outFormatter.format("  <tr class=\"%s\">\n", CLASS_COL_HEAD);
        // For example, last row index 99 means 100 rows, which has 3 digits, so the row-number
        // header is 33px wide.
        int rowCountDigits = Integer.toString(1 + sheet.getLastRowNum()).length();
        int rowNumWidth = 11 * rowCountDigits;
        outFormatter.format("    <th class=\"%s\" style=\"width:%dpx;\"></th>\n", CLASS_COL_HEAD, rowNumWidth);
        StringBuilder sb = new StringBuilder(4);
        for (int i = firstColumnOfSheet; i < endColumnOfSheet; ++i) {
            // If the width lookup throws, the 20px default is used.
            int columnWidth = 20;
            try {
                //可能抛出异常
                columnWidth = (int) sheet.getColumnWidthInPixels(i);
            } catch (Exception ignored) {

            }
            sb.setLength(0);
            //列头按A/B/C进行输出，超过26列时为AA/AB...
            int cnum = i;
            // Converts the column index into bijective base-26 letters. For example, 0 gives A, 25
            // gives Z, 26 gives AA, and 27 gives B, then (27/26 - 1 = 0) A, which is AB.
            do {
                char c = (char) (65 + (cnum % 26));
                sb.insert(0, c);
                cnum = cnum / 26 - 1;
            } while (cnum >= 0);
            outFormatter.format("    <th class=\"%s\" style=\"width:%dpx;\">%s</th>\n", CLASS_COL_HEAD, columnWidth,
                    sb.toString());
        }
        outFormatter.format("  </tr>\n");
        outFormatter.format("</thead>\n");
    }

    /**
     * @param sheet
     */
    private void printSheetRows(Sheet sheet) {
        printColumnHeads(sheet);
        // Must run before any row is printed, because printSheetRow reads both merged lookups.
        initSheetMergedInfo(sheet);
        outFormatter.format("<tbody>\n");
        EmptyMockRow mockRow = new EmptyMockRow();
        // Starting at -1 means that rows missing before the first stored row are filled in too.
        int lastRowNum = -1;
        @SuppressWarnings("unchecked")
        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            // For example, stored rows 0 and 3 produce placeholder rows 1 and 2, so the HTML row
            // numbers match the sheet's.
            for (int rowIndex = lastRowNum + 1; rowIndex < row.getRowNum(); ++rowIndex) {
                mockRow.setRowNum(rowIndex);
                printSheetRow(mockRow);
            }
            printSheetRow(row);
            lastRowNum = row.getRowNum();
        }
        outFormatter.format("</tbody>\n");
    }

    private String getCellAddressKey(int row, int col) {
        // For example, row 3 and column 5 give "3_5".
        return new StringBuilder(3 + 4).append(row)
                .append('_').append(col)
                .toString();
    }

    /**
     * @param sheet
     */
    private void initSheetMergedInfo(Sheet sheet) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // Empty shared collections stand in when the sheet has no merges, so printSheetRow's
        // lookups still work.
        if (mergedRegions.isEmpty()) {
            mergedAddresses = Collections.emptySet();
            firstAddressesOfMerged = Collections.emptyMap();
            return;
        }
        mergedAddresses = new StringPatriciaTrieSet();
        firstAddressesOfMerged = new HashMap<>();

        for (final CellRangeAddress range : mergedRegions) {
            firstAddressesOfMerged.put(getCellAddressKey(range.getFirstRow(), range.getFirstColumn()),
                    range);
            // Every cell of the region is recorded. For example, rows 2–3 by columns 1–2 add four
            // keys, while only "2_1" goes into firstAddressesOfMerged.
            for (int i = range.getFirstRow(); i <= range.getLastRow(); ++i) {
                for (int j = range.getFirstColumn(); j <= range.getLastColumn(); ++j) {
                    mergedAddresses.add(getCellAddressKey(i, j));
                }
            }
        }
    }

    /**
     * @param row
     */
    private void printSheetRow(Row row) {
        int rowIndex = row.getRowNum();
        // For example, a 15pt row becomes an 18px cell height.
        int rowHeight = (int) (row.getHeightInPoints() * 1.2);
        outFormatter.format("  <tr>\n");
        outFormatter.format("    <td class=\"%s\" style=\"height: %dpx;\">%d</td>\n", CLASS_ROW_HEAD, rowHeight,
                row.getRowNum() + 1);
        for (int colIndex = firstColumnOfSheet; colIndex < endColumnOfSheet; ++colIndex) {
            String addressKey = getCellAddressKey(rowIndex, colIndex);
            final boolean inMerged = mergedAddresses.contains(addressKey);
            final CellRangeAddress mergedRegion = inMerged ? firstAddressesOfMerged.get(addressKey) : null;
            // This is a covered cell inside a merged region, but not its top-left cell. The
            // top-left cell's span already fills its place, so no td is written.
            if (inMerged && mergedRegion == null) {
                continue;
            }
            // Empty or missing cells still get a non-breaking space.
            String content = "&nbsp;";
            CellStyle cellStyle = null;
            StringBuilder styleAtts = new StringBuilder();
            if (colIndex >= row.getFirstCellNum() && colIndex <= row.getLastCellNum()) {
                Cell cell = row.getCell(colIndex);
                if (cell != null) {
                    cellStyle = cell.getCellStyle();
                    styleAtts.append(getTextAlignAtt(cell, cellStyle));
                    String cellContent = getCellContent(cell, cellStyle);
                    if (ZStringUtils.notEmpty(cellContent)) {
                        // Cell text is HTML-escaped, so characters such as < and & show literally.
                        content = HtmlUtils.htmlEscape(cellContent);
                    }
                }
            }
            StringBuilder optionalAtts = new StringBuilder();
            if (cellStyle != null) {
                optionalAtts.append(" class=\"").append(getStyleName(cellStyle)).append("\"");
            }
            if (inMerged) {
                // The top-left cell of a merge gets its spans here, and this call also attaches
                // the collected style text.
                appendFirstCellAtts(cellStyle, optionalAtts, styleAtts, mergedRegion);
            } else if (styleAtts.length() > 0) {
                optionalAtts.append(" style=\"").append(styleAtts).append("\"");
            }
            outFormatter.format("    <td%s>%s</td>\n", optionalAtts.toString(), content);
        }
        outFormatter.format("  </tr>\n");
    }

    /**
     * 获取 cell 的内容（以 String 返回），按 cell 的数据格式显示
     *
     * @param cell
     * @param cellstyle
     * @return
     */
    private String getCellContent(Cell cell, CellStyle cellstyle) {
        // Returns the value as Excel would show it under the cell's data format, for example a
        // number with its thousands separators or a formatted date.
        return new DataFormatter().formatCellValue(cell);
    }

    /**
     * @param cellStyle
     * @param optionalAtts
     * @param styleAtts
     * @param mergedRegion
     */
    private void appendFirstCellAtts(CellStyle cellStyle, StringBuilder optionalAtts, StringBuilder styleAtts,
            CellRangeAddress mergedRegion) {
        // For example, a region over rows 2–3 and columns 1–3 gives colspan 3 and rowspan 2. A
        // one-cell region gets neither.
        int cols = mergedRegion.getLastColumn() - mergedRegion.getFirstColumn() + 1;
        if (cols > 1) {
            optionalAtts.append(" colspan=\"").append(cols).append("\"");
        }
        int rows = mergedRegion.getLastRow() - mergedRegion.getFirstRow() + 1;
        if (rows > 1) {
            optionalAtts.append(" rowspan=\"").append(rows).append("\"");
        }
        if (cellStyle != null && (cols > 1 || rows > 1)) {
            // The top border's CSS value is applied to the right edge of a multi-column span and
            // to the bottom edge of a multi-row span.
            String borderTop = BORDER.get(cellStyle.getBorderTop());
            if (cols > 1) {
                styleAtts.append(" border-right: ").append(borderTop).append(";");
            }
            if (rows > 1) {
                styleAtts.append(" border-bottom: ").append(borderTop).append(";");
            }
        }
        if (styleAtts.length() > 0) {
            optionalAtts.append(" style=\"").append(styleAtts).append("\"");
        }
    }

    /**
     * @param cell
     * @param cellStyle
     * @return
     */
    private String getTextAlignAtt(Cell cell, CellStyle cellStyle) {
        // 0: general alignment
        if (cellStyle.getAlignment() == 0) {
            // Alignment code 0 is General, so text alignment follows the value's type. Numbers
            // align right, booleans and errors centre, and strings align left. Other types, such
            // as blank or formula, add nothing.
            int type = cell.getCellType();
            switch (type) {
                case Cell.CELL_TYPE_NUMERIC:
                    return " text-align: right;";
                case Cell.CELL_TYPE_BOOLEAN:
                case Cell.CELL_TYPE_ERROR:
                    return " text-align: center;";
                case Cell.CELL_TYPE_STRING:
                    return " text-align: left;";
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Orders styles by ascending index, the same index that getStyleName uses for rule names.
     */
    private static class CellStyleComparator implements Comparator<CellStyle> {
        static final CellStyleComparator INSTANCE = new CellStyleComparator();

        @Override
        public int compare(CellStyle o1, CellStyle o2) {
            return Short.compare(o1.getIndex(), o2.getIndex());
        }
    }

}
