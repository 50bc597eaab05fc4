/*
 * Excel export view that writes the binary .xls format by supplying an HSSF workbook and its
 * extension to the shared ExportedExcelView flow.
 */
package bralabex.web.excel.support;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

import bralabex.web.excel.ExportedExcelView;
import bralabex.web.excel.RowCellValueExtractor;
import bralabex.web.excel.SheetHeadersBuilder;

public class ExportedExcel2003View extends ExportedExcelView {

	public ExportedExcel2003View(SheetHeadersBuilder sheetHeaders, Object result, RowCellValueExtractor rowCellValueExtractor, String fileNameToDownload) {
		super(sheetHeaders, result, rowCellValueExtractor, fileNameToDownload);
	}

	@Override
	protected String getFileExtension() {
		return "xls";
	}

	@Override
	protected Workbook createWorkbook(HttpServletRequest request) {
		// Creates a fresh in-memory workbook on each call, and the request is not consulted.
		return new HSSFWorkbook();
	}
}
