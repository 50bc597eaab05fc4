package bralabex.web.excel;

/**
 * required by {@link ExportedExcelView}
 * @see {@link ExportedExcelView#fillRow(org.apache.poi.ss.usermodel.Row, Object)}
 */
public interface RowCellValueExtractor {
	
	/**
	 * extract cell value from row data
	 * @param rowData row data to export
	 * @param property property path to extract
	 * @return value associated with the given property
	 */
	Object extract(Object rowData, String property);
}
