/*
 * Turns the colours of an .xlsx cell style into CSS declarations. Each of six colours (the fill,
 * the font and the four borders) goes through printAttr, which writes a line only for an explicit
 * colour that is not black.
 */
package bralabex.web.excel.support;

import java.util.Formatter;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

import bralabex.web.excel.ExcelHtmlHelper;

/**
 * Writes CSS color declarations for an XSSF (.xlsx) cell style into a Formatter.
 */
public class Excel2007HtmlHelper implements ExcelHtmlHelper {

	@Override
	public void printColorStyles(CellStyle style, Formatter formatter) {
		// The style must come from an XSSF workbook; any other CellStyle fails this cast.
		XSSFCellStyle cs = (XSSFCellStyle) style;

		printAttr(formatter, "background-color", cs.getFillForegroundXSSFColor()); // bg
		printAttr(formatter, "color", cs.getFont().getXSSFColor()); // fg
		printAttr(formatter, "border-left-color", cs.getLeftBorderXSSFColor());
		printAttr(formatter, "border-right-color", cs.getRightBorderXSSFColor());
		printAttr(formatter, "border-top-color", cs.getTopBorderXSSFColor());
		printAttr(formatter, "border-bottom-color", cs.getBottomBorderXSSFColor());
	}

	private void printAttr(Formatter formatter, String attr, XSSFColor color) {
		// No color, or the automatic one, prints nothing, so the page default applies.
		if (color == null || color.isAuto()) {
			return;
		}
		// Java bytes are signed, so each byte is masked with 0xff before it is printed in hex. For
		// example, bytes -1, -128, 0 become 255, 128, 0 and are printed as "#ff8000".
		byte[] rgb = color.getRGB();
		// As for .xls, black is never written.
		if (rgb != null && (rgb[0] != 0 || rgb[1] != 0 || rgb[2] != 0)) {
			// %n writes the platform's line separator after each declaration.
			formatter.format("  %s: #%02x%02x%02x; %n", attr, rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
		}
	}
}
