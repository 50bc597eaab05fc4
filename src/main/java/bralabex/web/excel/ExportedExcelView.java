package bralabex.web.excel;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.hibernate.ScrollableResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.servlet.view.AbstractView;

import org.apache.commons.lang3.time.StopWatch;
import bralabex.web.controllers.QueryResult;
import bralabex.web.util.ZWebUtils;

/**
 * Renders one sheet in three bands: the header tree from row 0, then the addition rows, then one
 * row per result item. Subclasses pick the file extension and the workbook implementation.
 */
public abstract class ExportedExcelView extends AbstractView {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/** sheet headers, define the header value, bounded properties, etc */
	protected final SheetHeadersBuilder sheetHeaders;
	/** the export result, should be subclass of QueryResult */
	protected final Object result;
	
	protected final RowCellValueExtractor rowCellValueExtractor;
	
	/** file name of the download file*/
	protected final String fileNameToDownload;
	
	/**
	 * the array to hold column styles, indexed by column index,
	 * fieldBoundHeaders#size
	 */
	protected CellStyle[] columnStyles;
	
	/**
	 * 
	 * @param sheetHeaders
	 * @param result result to export, only {@link QueryResult} is now supported
	 * @param rowCellValueExtractor help to extract field bound value from row data
	 * @param fileNameToDownload file name to download, without extension
	 */
	public ExportedExcelView(SheetHeadersBuilder sheetHeaders, Object result,
			RowCellValueExtractor rowCellValueExtractor,
			String fileNameToDownload) {
		Assert.hasText(fileNameToDownload, "[fileNameToDownload] is required");
		
		if(sheetHeaders == null)
			throw new IllegalArgumentException("[sheetHeaders] can not be empty");
		// A null result also fails this check, so an instance always holds a QueryResult.
		if( ! (result instanceof QueryResult) ) {
			throw new IllegalArgumentException(
				"[result] must be QueryResult, but the given is "+result
			);
		}
		Assert.notNull(rowCellValueExtractor, "[rowCellValueExtractor] is required");
		
		this.sheetHeaders = sheetHeaders;
		this.result = result;
		this.rowCellValueExtractor = rowCellValueExtractor;
		// getFileExtension runs during construction, before subclass fields are set, so it must
		// not read subclass instance state. For example, "report" with extension "xlsx" becomes
		// "report.xlsx".
		this.fileNameToDownload = fileNameToDownload + '.' + getFileExtension();
		
		if(logger.isDebugEnabled()) {
			logger.debug("init an {} with {} root headers and {}",
				getClass().getSimpleName(), sheetHeaders.rootSize(), rowCellValueExtractor.getClass().getName()
			);
		}
	}
	
	protected abstract String getFileExtension();
	
	protected abstract Workbook createWorkbook(HttpServletRequest request);
	
	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// The whole workbook is built before the response is touched, so a failure while building
		// throws before anything is written for the download.
		Workbook workbook = buildExcelWorkbook(request, response);
		ZWebUtils.prepareResponseForDownload(response, fileNameToDownload);
		ServletOutputStream out = response.getOutputStream();
		workbook.write(out);
		out.flush();
	}

	protected Workbook buildExcelWorkbook(HttpServletRequest request, HttpServletResponse response) {
		StopWatch watch = StopWatch.createStarted();
		
		// This must come first, because the styles, header area and fill all read the field-bound
		// headers, the max depth and the leaf sizes that setup computes. Repeated calls are
		// no-ops.
		sheetHeaders.setup();
		Workbook workbook = createWorkbook(request);
		Sheet sheet = workbook.createSheet();
		
		sheet.setDefaultRowHeightInPoints(getDefaultRowHeightInPoints());
		
		// Column styles and widths are set before any cell is created, and the header area is
		// built before the fill, which writes below it.
		setColumnsStyle(sheet);
		createFieldBoundHeaderArea(sheet);
		fillSheet(sheet);
		
		watch.stop();
		if(logger.isInfoEnabled()) {
			// getLastRowNum is the 0-based index of the last row, and it includes the header and
			// addition rows.
			logger.info("{}s to create and fill the sheet with {} columns, {} rows",
				watch.getTime() / 1000.0, sheetHeaders.getFieldBoundHeaders().size(),
				sheet.getLastRowNum()
			);
		}
		
		return workbook;
	}
	
	private void setColumnsStyle(Sheet sheet) {
		int columnIndex = 0;
		List<SheetHeader> leafHeaders = sheetHeaders.getFieldBoundHeaders();
		columnStyles = new CellStyle[leafHeaders.size()];
		for(SheetHeader header : leafHeaders) {
			setColumnStyle(sheet, columnIndex++, header);
		}
	}
	
	private void setColumnStyle(Sheet sheet, int columnIndex, SheetHeader header) {
		Class<?> columnType = header.getColumnType();
		// Only these types, including any Number subclass, are accepted; any other type aborts the
		// whole export. A null column type fails with a NullPointerException in isAssignableFrom.
		if( ! (columnType == String.class
			|| columnType == Date.class
			|| columnType == Boolean.class
			|| Number.class.isAssignableFrom(columnType))
		) {
			throw new UnsupportedOperationException(
				"unsupported column type : "+columnType.getName()
			);
		}
				
		// One style per field-bound column, stored at the same index the column occupies.
		CellStyle columnStyle = sheet.getWorkbook().createCellStyle();
		columnStyles[columnIndex] = columnStyle;
		sheet.setDefaultColumnStyle(columnIndex, columnStyle);
		
		HorizontalAlignment align = header.getBodyAlign();
		if(align != null) {
			columnStyle.setAlignment(align);
		}
		
		if(header.getPattern() != null) {
			DataFormat format = sheet.getWorkbook().createDataFormat();
			columnStyle.setDataFormat(format.getFormat(header.getPattern()));
		}
		Font font = sheet.getWorkbook().createFont();
		font.setFontHeightInPoints((short)11);
		columnStyle.setFont(font);
	}
	
	protected void setText(Cell cell, String text) {
		cell.setCellType(CellType.STRING);
		cell.setCellValue(text);
	}
	
	private void createFieldBoundHeaderArea(Sheet sheet) {
		int depth = sheetHeaders.getFieldBoundHeaderMaxDepth();
		for(int r = 0; r < depth; r++) {
			Row row = ExcelUtils.getRow(sheet, r);
			// Every cell of every header row is created first, so each merged region has backing
			// cells.
			for(int c = 0; c < sheetHeaders.getFieldBoundHeaders().size(); c++) {
				 ExcelUtils.getCell(row, c);
				 
				 // column width comes from the header's visible chars, set once on the last header row
				if(r == depth - 1) {
					// Width is in 1/256 of a character. The default of 20 chars gives 256*20+256 =
					// 5376, which is 21 characters including one character of padding.
					sheet.setColumnWidth(c, 256 * sheetHeaders.getFieldBoundHeaders().get(c)
					.getVisibleCharsOrDefault() + 256);
				}
			}
			row.setHeightInPoints(getHeaderRowHeightInPoints());
		}
		
		int startCol = 0;
		// Root headers are laid out left to right, each starting where the previous one's leaf
		// columns end.
		for(int c = 0; c < sheetHeaders.rootSize(); c++) {
			int mergeCol = createFieldBoundHeader(sheet,
				sheetHeaders.getRootHeaders().get(c), 0, startCol
			);
			// skip columns when render multiple root headers
			startCol += mergeCol;
		}
	}
	
	protected float getDefaultRowHeightInPoints() {
		return 18;
	}
	
	protected float getHeaderRowHeightInPoints() {
		return 24;
	}
	
	/**
	 * create the header cell (text and style) for the given header, and its children recursively
	 * @param sheet
	 * @param header
	 * @param r index of row, 0 based
	 * @param c index of column, 0 based
	 * @return how many columns the header needs
	 * @see {link {@link #createFieldBoundHeaderArea(Sheet)}}
	 */
	protected int createFieldBoundHeader(Sheet sheet, SheetHeader header, int r, int c) {
		// A leaf stretches down to the last header row. With a max depth of 3, a leaf at depth 1
		// spans 3 rows.
		int mergeRows = 1, mergeCols = 1;
		if(header.isLeaf()) {
			mergeRows = sheetHeaders.getFieldBoundHeaderMaxDepth() - header.getDepth() + 1;
		}
		// The header spans as many columns as it has field-bound headers beneath it. A parent over
		// 3 bound leaves spans 3 columns.
		mergeCols = sheetHeaders.getLeafSize(header);
		
		if(mergeRows > 1 || mergeCols > 1) {
			CellRangeAddress rangeAddress = new CellRangeAddress(r, r+mergeRows-1, c, c+mergeCols-1);
			sheet.addMergedRegion(rangeAddress);
		}
		
		// Text and style go on the top-left cell of the merged region.
		Cell cell = ExcelUtils.getCell(sheet, r, c);
		setText(cell, header.getText());
		setHeaderStyle(sheet, cell, header.getHeaderAlign());
		
		List<SheetHeader> children = header.getChildren();
		if(children != null) {
			int startCol = c;
			for(int i = 0; i < children.size(); i++) {
				// Children sit one row lower, packed left to right from the parent's first column.
				int subMergeCols = createFieldBoundHeader(sheet, children.get(i), r + 1, startCol);
				startCol += subMergeCols;
			}
			return mergeCols;
		}
		return mergeCols;
	}
	
	protected void setHeaderStyle(Sheet sheet, Cell cell, HorizontalAlignment align) {
		Workbook workbook = sheet.getWorkbook();
		// Each header cell gets a new style and a new font, so the style count grows with the
		// number of header cells.
		CellStyle style = workbook.createCellStyle();
		cell.setCellStyle(style);
		
		Font font = workbook.createFont();
		font.setBold(true);
		font.setFontHeightInPoints((short)13);
		style.setFont(font);
		if(align != null) {
			style.setAlignment(align);
		}
		style.setVerticalAlignment(VerticalAlignment.CENTER);
	}
	
	/**
	 * fill the whole sheet
	 * @param sheet sheet with header created already
	 */
	protected void fillSheet(Sheet sheet) {
		if(result == null) {
			return;
		}
		
		if(result instanceof QueryResult) {
			QueryResult queryResult = (QueryResult)result;
			
			fillHeaderAdditions(sheet, queryResult.getCustomAttributes());
			
			fillSheetByList(sheet, queryResult.getContent());
		}
		else {
			throw new IllegalStateException("unsupported result : "+result.getClass());
		}
	}
	
	/**
	 * search keys in {@link QueryResult#getCustomAttributes()} which satisfy
	 * <i>'ha_' + #row + '_' + #property</i>, then get the value from the map
	 * based on the key, and put the value into the cell of that addition row
	 * and the column of the field bound header
	 * <ul>
	 * <li>row keeps growing from 0 to `sheetHeaders#additionRows - 1`,
	 * the addition rows start from row #sheetHeaders#fieldBoundHeaderMaxDepth</li>
	 * <li>column keeps growing from 0 to `sheetHeaders#fieldBoundHeader#size - 1`</li>
	 * <li>'.' in the property name will be replaced by '_' when construct the key</li>
	 * </ul>
	 * for instance, a key named "ha_1_amount" will put the value into addition row#1,
	 * in the column bound to property "amount"
	 * @param sheet
	 * @param customAttributes
	 */
	protected void fillHeaderAdditions(Sheet sheet, Map<String, Object> customAttributes) {
		int additionRows = sheetHeaders.getAdditionRows();
		if(additionRows == 0)
			return;
		
		for(int r = 0; r < additionRows; r++) {
			// Addition rows follow directly after the header rows, at indexes maxDepth to maxDepth
			// + additionRows - 1.
			ExcelUtils.getRow(sheet, r + sheetHeaders.getFieldBoundHeaderMaxDepth()).setHeightInPoints(getHeaderRowHeightInPoints());
		}
		
		int c = -1;
		for(SheetHeader fieldBoundHeader : sheetHeaders.getFieldBoundHeaders()) {
			c++;
			for(int r = 0; r < additionRows; r++) {
				
				Object value = null;
				if(customAttributes != null && fieldBoundHeader.getProperty() != null) {
					// For example, property "order.amount" in addition row 0 gives the key
					// "ha_0_order_amount".
					String placeholder = (new StringBuilder())
						.append("ha_").append(r).append('_')
						.append(fieldBoundHeader.getProperty().replace('.', '_'))
					.toString();
					
					value = customAttributes.get(placeholder);
				}
				
				// A cell with no matching attribute is left unstyled and empty.
				if(value != null) {
					Cell cell = ExcelUtils.getCell(sheet, r + sheetHeaders.getFieldBoundHeaderMaxDepth(), c);
					setHeaderStyle(sheet, cell, fieldBoundHeader.getBodyAlign());
					cell.setCellType(CellType.STRING);
					cell.setCellValue(value != null ? value.toString() : "");
				}
			}
		}
	}
	
	protected int fillSheetByList(Sheet sheet, List<?> list) {
		int rowSize = 0;
		// Data starts below the headers and additions. A depth of 2 with 1 addition row puts the
		// first data row at index 3.
		int startRowIndex = sheetHeaders.getFieldBoundHeaderMaxDepth() + sheetHeaders.getAdditionRows();
		
		for(Object rowData : list) {
			org.apache.poi.ss.usermodel.Row row = sheet.createRow(startRowIndex++);
			fillRow(row, rowData);
			rowSize++;
		}
		return rowSize;
	}
	
	@SuppressWarnings("deprecation")
	protected int fillSheetByScrollableResults(Sheet sheet, ScrollableResults scrollable) {
		int rowSize = 0;
		int startRowIndex = sheetHeaders.getFieldBoundHeaderMaxDepth();
		
		try {
			// Only column 0 of each scrolled row is exported. The finally block closes the results
			// even if filling fails.
			while(scrollable.next()) {
				Row row = sheet.createRow(startRowIndex++);
				fillRow(row, scrollable.get(0));
				rowSize++;
			}
			return rowSize;
		}
		finally {
			scrollable.close();
		}
	}
	
	/**
	 * fill the row, call {@link #setCellValue(Cell, int, SheetHeader, Object)}
	 * to set cell value
	 * @param row row to fill
	 * @param rowData row data to export
	 */
	protected void fillRow(Row row, Object rowData) {
		int columnIndex = 0;
		for(SheetHeader header : sheetHeaders.getFieldBoundHeaders()) {
			// The cell index matches the header's position in the field-bound list, the same index
			// used for the column style and width.
			Cell cell = row.createCell(columnIndex);
			
			setCellValue(cell, columnIndex, header, rowData);
			
			columnIndex++;
		}
	}
	
	protected void setCellValue(Cell cell, int columnIndex, SheetHeader header, Object rowData) {
		Object cellValue = rowCellValueExtractor.extract(rowData, header.getProperty());
		// The value is converted according to the header's declared column type.
		ExcelUtils.setCellValue(cell, cellValue, header.getColumnType());
	}
}
