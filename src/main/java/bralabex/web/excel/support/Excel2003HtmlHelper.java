/*
 * Turns the colours of an HSSF cell style into CSS declarations. printColorStyles takes the fill
 * foreground, font and four border colour indices and passes each one to printAttr. printAttr
 * looks the index up in the workbook's custom palette, built once in the constructor, and writes
 * one "name: #rrggbb;" line to the caller's Formatter.
 */
package bralabex.web.excel.support;

import java.util.Formatter;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;

import bralabex.web.excel.ExcelHtmlHelper;

public class Excel2003HtmlHelper implements ExcelHtmlHelper {
	private final HSSFWorkbook workbook;
	private final HSSFPalette colors;
	private final static HSSFColor HSSF_AUTO = new HSSFColor.AUTOMATIC();

	public Excel2003HtmlHelper(HSSFWorkbook workbook) {
		this.workbook = workbook;
		colors = workbook.getCustomPalette();
	}

	@Override
	public void printColorStyles(CellStyle style, Formatter formatter) {
		HSSFCellStyle cs = (HSSFCellStyle) style;

		printAttr(formatter, "background-color", cs.getFillForegroundColor()); // bg
		printAttr(formatter, "color", cs.getFont(workbook).getColor()); // fg
		printAttr(formatter, "border-left-color", cs.getLeftBorderColor());
		printAttr(formatter, "border-right-color", cs.getRightBorderColor());
		printAttr(formatter, "border-top-color", cs.getTopBorderColor());
		printAttr(formatter, "border-bottom-color",	cs.getBottomBorderColor());
	}

	private void printAttr(Formatter formatter, String attr, short index) {
		HSSFColor color = colors.getColor(index);
		// The automatic index and indices the palette cannot resolve produce no output, so the CSS
		// keeps its default for that attribute.
		if (index == HSSF_AUTO.getIndex() || color == null) {
			return;
		}
		short[] rgb = color.getTriplet();
		// An all-zero triplet is skipped as well, so black never prints; a triplet of {255, 0, 0}
		// prints "#ff0000".
		if (rgb[0] > 0 || rgb[1] > 0 || rgb[2] > 0) {
			formatter.format("  %s: #%02x%02x%02x; %n", attr, rgb[0], rgb[1], rgb[2]);
		}
	}
}
