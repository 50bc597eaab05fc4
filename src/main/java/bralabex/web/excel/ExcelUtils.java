/*
 * Static helpers around Apache POI workbooks: creating an empty workbook from a file extension
 * (xls gives HSSF, xlsx gives XSSF) or opening one from disk, fetching rows and cells with
 * optional creation, writing and reading typed cell values, and anchoring a picture onto one cell.
 * Three lookup tables, built by mapFor when the class initialises, translate POI alignments and
 * border styles into short text keywords such as "middle" or "solid 2px". The row-and-column
 * getCell overloads delegate to getRow and then to the Row-based getCell. So a missing row or cell
 * is created unless createIfNull is false.
 */
package bralabex.web.excel;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.apache.poi.util.IOUtils;

/**
 * Abstract with a private constructor, so it is neither instantiated nor subclassed from outside;
 * every member is static.
 */
public abstract class ExcelUtils {
    public static final String FILE_EXT_2003 = "xls";
    public static final String FILE_EXT_2007 = "xlsx";

    /**
     * Lookups return null for any alignment not listed here; FILL and JUSTIFY fall back to "left"
     * and CENTER_SELECTION to "center".
     */
    public static final Map<HorizontalAlignment, String> ALIGN_H = mapFor(
            // @formatter:off
            HorizontalAlignment.LEFT, "left",
            HorizontalAlignment.CENTER, "center",
            HorizontalAlignment.RIGHT, "right",
            HorizontalAlignment.FILL, "left",
            HorizontalAlignment.JUSTIFY, "left",
            HorizontalAlignment.CENTER_SELECTION, "center"
            // @formatter:on
    );

    /**
     * POI's CENTER becomes "middle"; alignments not listed look up as null.
     */
    public static final Map<VerticalAlignment, String> ALIGN_V = mapFor(
            // @formatter:off
            VerticalAlignment.BOTTOM, "bottom",
            VerticalAlignment.CENTER, "middle",
            VerticalAlignment.TOP, "top"
            // @formatter:on
    );

    /**
     * Each value pairs a line style with a width in pixels; the dash-dot and slanted variants
     * collapse to plain "dashed", so the mapping cannot be reversed.
     */
    public static final Map<BorderStyle, String> BORDER = mapFor(
            // @formatter:off
            BorderStyle.NONE, "none",
            BorderStyle.DASH_DOT, "dashed 1px",
            BorderStyle.DASH_DOT_DOT, "dashed 1px",
            BorderStyle.DASHED, "dashed 1px",
            BorderStyle.DOTTED, "dotted 1px",
            BorderStyle.DOUBLE, "double 3px",
            BorderStyle.HAIR, "solid 1px",
            BorderStyle.MEDIUM, "solid 2px",
            BorderStyle.MEDIUM_DASH_DOT, "dashed 2px",
            BorderStyle.MEDIUM_DASH_DOT_DOT, "dashed 2px",
            BorderStyle.MEDIUM_DASHED, "dashed 2px",
            BorderStyle.SLANTED_DASH_DOT, "dashed 2px",
            BorderStyle.THICK, "solid 3px",
            BorderStyle.THIN, "solid 1px"
            // @formatter:on
    );

    private ExcelUtils() {
    }

    /**
     * 根据 {@code fileExt} 创建出Excel工作簿实例
     */
    public static Workbook newWorkbook(String fileExtension) {
        // An empty string is not caught here but falls through the switch to the
        // unsupported-extension error.
        if (fileExtension == null)
            throw new IllegalArgumentException("fileExt can not be empty");

        // Only one leading dot is stripped and matching ignores case, so ".XLSX" becomes "xlsx"
        // and yields an XSSFWorkbook, while "..xls" or "xls " are rejected.
        if (fileExtension.startsWith(".")) {
            fileExtension = fileExtension.substring(1);
        }

        switch (fileExtension.toLowerCase()) {
            case FILE_EXT_2003:
                return new HSSFWorkbook();
            case FILE_EXT_2007:
                return new XSSFWorkbook();
        }
        throw new IllegalArgumentException("unsupported file extension : " + fileExtension);
    }

    public static void copyCellStyle(Cell srcCell, Cell destCell) {
        // A fresh style is created in the destination's workbook rather than sharing srcCell's
        // style object, so later edits to either style stay independent; each call adds one more
        // style to that workbook.
        CellStyle destStyle = destCell.getRow().getSheet().getWorkbook().createCellStyle();
        CellStyle srcStyle = srcCell.getCellStyle();
        destStyle.cloneStyleFrom(srcStyle);
        destCell.setCellStyle(destStyle);
    }

    public static Row getRow(Sheet sheet, int rowIndex) {
        return getRow(sheet, rowIndex, true);
    }

    public static Row getRow(Sheet sheet, int rowIndex, boolean createIfNull) {
        Row row = sheet.getRow(rowIndex);
        // Null is returned only when the row is absent and createIfNull is false.
        if (row == null && createIfNull) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        return getCell(sheet, rowIndex, colIndex, true);
    }

    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex, boolean createIfNull) {
        Cell cell = null;
        // When createIfNull is true a missing row is created before the cell lookup, so the result
        // is never null; when false, a missing row or cell gives null.
        Row row = getRow(sheet, rowIndex, createIfNull);
        if (row != null) {
            return getCell(row, colIndex, createIfNull);
        }
        return cell;
    }

    public static Cell getCell(Row row, int colIndex) {
        return getCell(row, colIndex, true);
    }

    public static Cell getCell(Row row, int colIndex, boolean createIfNull) {
        // row must be non-null; a missing cell is created only when createIfNull is true.
        Cell cell = row.getCell(colIndex);
        if (cell == null && createIfNull) {
            cell = row.createCell(colIndex);
        }
        return cell;
    }

    public static Workbook openWorkbook(Path filePath) {
        // With the default of true the returned workbook has already been closed, so this overload
        // suits only a brief look at the file.
        return openWorkbook(filePath, true);
    }

    public static Workbook openWorkbook(Path filePath, boolean closeImmediately) {
        if (filePath == null)
            throw new NullPointerException(String.format("[%s] is required", "filePath"));

        Workbook workbook = null;
        try {
            // The null argument is the password and true opens the file read-only.
            workbook = WorkbookFactory.create(filePath.toFile(), null, true);
        } catch (Exception e) {
            // Any failure, whether a missing file, an unreadable format or an I/O error, is
            // rethrown as UnsupportedOperationException with the original cause attached.
            throw new UnsupportedOperationException("failed to open template file : " + filePath, e);
        } finally {
            if (closeImmediately) {
                // 仅需打开来完成一些动作则使用后立即关闭
                IOUtils.closeQuietly(workbook);
            }
        }
        return workbook;
    }

    public static void setCellValue(Cell cell, Object cellValue, Class<?> cellType) {
        if (cellType == null)
            throw new IllegalArgumentException(String.format("[%s] is required", "propertyType"));

        // A null, String or Character value always becomes a STRING cell, whatever cellType says,
        // so the later branches only see a non-null, non-String value.
        boolean valueIsStringOrNull = cellValue == null || cellValue instanceof String;
        // When cellType is String a non-String value is stored through toString, e.g. Integer 42
        // becomes the text "42", and a Character 'x' becomes "x".
        if (valueIsStringOrNull || cellType == String.class || cellValue instanceof Character) {
            cell.setCellType(CellType.STRING);
            cell.setCellValue(valueIsStringOrNull ? (String) cellValue : cellValue.toString());
        } else if (cellType == Boolean.class || cellType == Boolean.TYPE) {
            cell.setCellType(CellType.BOOLEAN);
            // The value must actually be a Boolean; anything else fails with ClassCastException.
            cell.setCellValue((Boolean) cellValue);
        } else if (Number.class.isAssignableFrom(cellType) || cellType.isPrimitive()) {
            cell.setCellType(CellType.NUMERIC);
            cell.setCellValue(((Number) cellValue).doubleValue());
        } else if (Date.class.isAssignableFrom(cellType)) {
            // date 设置为数字类型
            cell.setCellType(CellType.NUMERIC);
            // A Date is written as a date, while a Number is taken as an already converted date
            // serial and stored as is.
            if (cellValue instanceof Date) {
                cell.setCellValue((Date) cellValue);
            } else if (cellValue instanceof Number) {
                cell.setCellValue(((Number) cellValue).doubleValue());
            } else {
                throw new UnsupportedOperationException(String.format("can not set Cell[%s, %s] with value[%s]",
                        cell.getAddress().formatAsString(), cellType.getSimpleName(), cellValue.getClass().getName()));
            }
        } else if (RichTextString.class.isAssignableFrom(cellType)) {
            // rich string
            cell.setCellType(CellType.STRING);
            // The value is cast without a check, so anything other than a RichTextString fails
            // with ClassCastException.
            cell.setCellValue((RichTextString) cellValue);
        } else {
            // Any other declared type, for example a java.time class, ends here.
            throw new UnsupportedOperationException(String.format("can not set Cell[%s, %s] with value[%s]",
                    cell.getAddress().formatAsString(), cellType.getSimpleName(), cellValue.getClass().getName()));
        }
    }

    public static int getPictureType(String ext) {
        if (ext == null)
            throw new IllegalArgumentException("[ext] is required");

        // Matching ignores case but, unlike newWorkbook, does not strip a leading dot, so "PNG"
        // maps to the PNG type while ".png" is rejected.
        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
                return Workbook.PICTURE_TYPE_JPEG;
            case "png":
                return Workbook.PICTURE_TYPE_PNG;
            case "bmp":
                // A bmp file is registered as a DIB picture.
                return Workbook.PICTURE_TYPE_DIB;
        }
        throw new IllegalArgumentException("unsupported file type: " + ext);
    }

    public static void setImage(Cell cell, int picType, byte[] content) {
        Sheet sheet = cell.getRow().getSheet();
        Workbook workbook = sheet.getWorkbook();
        // The bytes are stored in the workbook and the returned index links the drawing shape to
        // them.
        int picIndex = workbook.addPicture(content, picType);

        CreationHelper creationHelper = workbook.getCreationHelper();
        ClientAnchor anchor = creationHelper.createClientAnchor();

        // The anchor runs from this cell's top-left corner to the top-left corner of the cell
        // diagonally below and to the right, so the picture covers exactly this one cell.
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + 1);
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 1);

        Drawing drawing = sheet.createDrawingPatriarch();
        drawing.createPicture(anchor, picIndex);
    }

    public static Object getCellValue(Cell cell, Class<?> columnType) {
        Object value;
        switch (cell.getCellTypeEnum()) {
            case NUMERIC:
                // Only the exact Date class yields a Date; any other columnType, including a Date
                // subclass, gets the raw Double.
                value = columnType == Date.class ? cell.getDateCellValue() : cell.getNumericCellValue();
                break;
            case STRING:
                value = cell.getStringCellValue();
                break;
            case BOOLEAN:
                value = cell.getBooleanCellValue();
                break;
            // FORMULA, BLANK and ERROR cells land here. A date-formatted blank cell or numeric
            // formula yields its date and anything else an empty string.
            default:
                // A formula is not evaluated; its cached result type decides the branch.
                CellType resultType = cell.getCellTypeEnum() == CellType.FORMULA
                        ? cell.getCachedFormulaResultTypeEnum() : cell.getCellTypeEnum();
                if ((resultType == CellType.NUMERIC || resultType == CellType.BLANK)
                        && DateUtil.isCellDateFormatted(cell)) {
                    value = cell.getDateCellValue();
                } else {
                    value = "";
                }
        }
        return value;
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, a repeated key keeps its later value, and the unchecked casts only fail where a
     * value is used. Example: 12 arguments give 6 entries in a map sized 8.
     */
    private static <K, V> Map<K, V> mapFor(Object... pairs) {
        Map<K, V> map = new HashMap<>(pairs.length / 2 + 2);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((K) pairs[i], (V) pairs[i + 1]);
        }
        return map;
    }


    /**
     * Unmapped or null keys give null, so callers must handle a missing entry.
     */
    public static String getMappedValue(HorizontalAlignment k) {
        return ALIGN_H.get(k);
    }

    public static String getMappedValue(VerticalAlignment k) {
        return ALIGN_V.get(k);
    }

    public static String getMappedValue(BorderStyle k) {
        return BORDER.get(k);
    }

    public static double pixel2WidthUnits(int pixels) {
        // Non-positive widths clamp to 0; otherwise the count is divided by 7.995, e.g. 80 px
        // gives about 10.006.
        return pixels <= 0 ? 0D : 1.0 * pixels / 7.995;
    }

    public static float pixel2HeightInPoints(float pixels) {
        // Scales by 72/96 with no sign check, e.g. 96 px gives 72 points and 20 px gives 15
        // points.
        return 72.0f * pixels / 96.0f;
    }
}
