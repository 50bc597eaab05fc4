/*
 * Excel export view for .xlsx that uses POI's streaming SXSSF workbook, which keeps only a window
 * of rows in memory. It also reapplies the per-column style after each cell value is written.
 */
package bralabex.web.excel.support;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import bralabex.web.excel.ExportedExcelView;
import bralabex.web.excel.RowCellValueExtractor;
import bralabex.web.excel.SheetHeader;
import bralabex.web.excel.SheetHeadersBuilder;

public class ExportedExcel2007View extends ExportedExcelView {

	public ExportedExcel2007View(SheetHeadersBuilder sheetHeaders, Object result, RowCellValueExtractor rowCellValueExtractor, String fileNameToDownload) {
		super(sheetHeaders, result, rowCellValueExtractor, fileNameToDownload);
	}

	@Override
	protected String getFileExtension() {
		return "xlsx";
	}

	@Override
	protected Workbook createWorkbook(HttpServletRequest request) {
		return new SXSSFWorkbook();// SXSSFWorkbook is for BIG data
	}

	@Override
	protected void setCellValue(final Cell cell, final int columnIndex, final SheetHeader header, final Object rowData) {
		super.setCellValue(cell, columnIndex, header, rowData);
		// Runs after super.setCellValue, so this column style is the one left on the cell.
		// columnStyles needs an entry for every column index, or this throws
		// ArrayIndexOutOfBoundsException.
		cell.setCellStyle(columnStyles[columnIndex]);
	}

}
