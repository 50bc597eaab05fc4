package bralabex.web.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bralabex.core.util.ZCollectionUtils;
import bralabex.web.excel.support.BeanPropertyValueExtractor;

/**
 * result for a sheet
 */
public class SheetResult {
	/**
	 * The owning workbook result, which supplies the fallback watermark.
	 */
	private final WorkbookResult workbookResult;
	
	private final int sheetIndex;
	
	/** stores the rows of result, one list per block */
	private List<List<?>> blockContents = new ArrayList<List<?>>(5);
	
	/** the watermark data, the workbook's one is used when empty */
	private byte[] watermarkData;
	
	/**
	 * provide a {@link Map} interface to supply additional attributes. Some properties
	 * only suitable for special case, and it is not cheap to provide each setter, then
	 * get place-holder a better idea.
	 */
	private Map<String, Object> customAttributes;
	
	private RowCellValueExtractor extractor;
	
	/**
	 * Package-private, so sheets are created through the workbook result.
	 */
	SheetResult(WorkbookResult workbookResult, int sheetIndex) {
		this.workbookResult = workbookResult;
		this.sheetIndex = sheetIndex;
	}

	public WorkbookResult getWorkbookResult() {
		return workbookResult;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}
	
	public byte[] getWatermarkData() {
		// The sheet's own watermark is used only when non-empty; otherwise the workbook's is used.
		if(ZCollectionUtils.notEmpty(watermarkData))
			return watermarkData;
		
		return workbookResult.getWatermarkData();
	}
	
	public SheetResult setWatermarkData(byte[] watermarkData) {
		this.watermarkData = watermarkData;
		return this;
	}
	
	public RowCellValueExtractor getExtractor() {
		// A BeanPropertyValueExtractor is created on first use and kept. After setExtractor(null),
		// the next call creates a new default.
		if(extractor == null)
			extractor = new BeanPropertyValueExtractor();
		
		return extractor;
	}
	
	public SheetResult setExtractor(RowCellValueExtractor extractor) {
		this.extractor = extractor;
		return this;
	}
	
	public List<?> getBlockContent(int blockIndex) {
		// An index past the end throws IllegalArgumentException. A negative index passes this
		// check and fails in List.get.
		if(blockIndex >= this.blockContents.size())
			throw new IllegalArgumentException(String.format(
				"Result contains %d block contents only, but you request [%d]",
				this.blockContents.size(), blockIndex
			));
		return this.blockContents.get(blockIndex);
	}

	public SheetResult addBlockContent(List<?> blockContent) {
		// Blocks are indexed in the order they are added.
		this.blockContents.add(blockContent);
		
		return this;
	}

	/**
	 * @return the custom attributes, null if none has been put yet
	 */
	public Map<String, Object> getCustomAttributes() {
		// Stays null until ensureCustomAttributes or putCustomAttribute creates the map.
		return customAttributes;
	}
	
	public Map<String, Object> ensureCustomAttributes() {
		if(customAttributes == null)
			customAttributes = new HashMap<String, Object>(8);
		
		return customAttributes;
	}
	
	public SheetResult putCustomAttribute(String key, Object value) {
		ensureCustomAttributes().put(key, value);
		
		return this;
	}
}
