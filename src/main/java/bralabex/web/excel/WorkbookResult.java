/*
 * Collects one SheetResult per sheet index plus optional watermark bytes; adding at an existing
 * index replaces the earlier result.
 */
package bralabex.web.excel;

import java.util.HashMap;
import java.util.Map;

public class WorkbookResult {

	private Map<Integer, SheetResult> sheetResultMap = new HashMap<>();

	private byte[] watermarkData;

	public SheetResult addSheetResult() {
		return addSheetResult(-1);
	}

	public SheetResult addSheetResult(int sheetIndex) {
		// A negative index means the current map size: after adding indexes 0 and 5, the next
		// default is 2.
		SheetResult sheetResult = new SheetResult(this, (sheetIndex < 0 ? sheetResultMap.size() : sheetIndex));

		sheetResultMap.put(sheetResult.getSheetIndex(), sheetResult);
		return sheetResult;
	}

	public SheetResult getSheetResult(int sheetIndex) {
		SheetResult sheetResult = sheetResultMap.get(sheetIndex);
		// Fails fast instead of returning null for an index that was never added.
		if (sheetResult == null) {
			throw new IllegalArgumentException(
					new StringBuilder().append("WorkbookResult does not contain sheet[").append(sheetIndex)
							.append("] result").toString());
		} //if 

		return sheetResult;
	}

	public byte[] getWatermarkData() {
		return watermarkData;
	}

	public void setWatermarkData(byte[] watermarkData) {
		this.watermarkData = watermarkData;
	}

}
