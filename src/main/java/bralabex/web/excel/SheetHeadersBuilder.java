package bralabex.web.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Holds the root headers. setup derives, once, the field-bound column list, their max depth and
 * the leaf count of each header.
 */
public class SheetHeadersBuilder {
	
	/** store the root headers */
	private final List<SheetHeader> rootHeaders = new ArrayList<SheetHeader>();
	
	/**
	 * number of rows to put additional attributes
	 * @see {@link QueryResult#getCustomAttributes()}
	 */
	private int additionRows = 0;
	
	private List<SheetHeader> fieldBoundHeaders = Collections.emptyList();
	
	private int fieldBoundHeaderMaxDepth = 0;
	
	/** store how many leaf nodes under the key */
	private Map<SheetHeader, Integer> header_leafSize_map = new HashMap<SheetHeader, Integer>();
	
	private boolean setupAlready;
	
	public SheetHeadersBuilder() {}
	
	/**
	 * @param additionRows number of rows to put additional information,
	 * see #getCustomAttributes
	 */
	public SheetHeadersBuilder(int additionRows) {
		this.additionRows = additionRows;
	}
	
	public int getAdditionRows() {
		return additionRows;
	}
	
	/**
	 * @see {@link SheetHeader#SheetHeader(SheetHeader, String, String, Class, String, HorizontalAlignment, HorizontalAlignment)}
	 */
	public SheetHeader addHeader(String text, String property,
		Class<?> columnType, String pattern, HorizontalAlignment headerAlign, HorizontalAlignment bodyAlign) {
		SheetHeader header = new SheetHeader(null, text, property, columnType, pattern, headerAlign, bodyAlign);
		rootHeaders.add(header);
		return header;
	}
	
	public int rootSize() {
		return rootHeaders.size();
	}
	
	public List<SheetHeader> getRootHeaders() {
		return rootHeaders;
	}
	
	public void setup() {
		// Runs only once; headers added after the first setup are not reflected.
		if(setupAlready)
			return;
		
		// all leaves are field bound, some field bound headers may be non-leaf
		fieldBoundHeaders = new ArrayList<SheetHeader>(rootHeaders.size() * 2);
		// Roots are at depth 1.
		extractLeafFieldBoundHeaders(rootHeaders, 1);
		
		// Each bound header counts 1 for itself and adds 1 to every ancestor. Take root A over
		// bound B and unbound C, where C holds bound D and E: A=3 and C=2.
		for(SheetHeader header : fieldBoundHeaders) {
			header_leafSize_map.put(header, 1);
			SheetHeader p = header.getParent();
			while(p != null) {
				Integer size = header_leafSize_map.get(p);
				header_leafSize_map.put(p, size == null ? 1 : size + 1);
				p = p.getParent();
			}
		}
		
		setupAlready = true;
	}
	
	private void extractLeafFieldBoundHeaders(List<SheetHeader> headers, int depth) {
		for(SheetHeader h : headers) {
			// Descent stops at the first field-bound header, so its children are not collected. An
			// unbound header must have children, because getChildren returns null otherwise and
			// the loop fails.
			if(h.isFieldBound()) {
				fieldBoundHeaders.add(h);
				fieldBoundHeaderMaxDepth = Math.max(fieldBoundHeaderMaxDepth, depth);
				
				continue;
			}
			extractLeafFieldBoundHeaders(h.getChildren(), depth + 1);
		}
	}
	
	public List<SheetHeader> getFieldBoundHeaders() {
		return fieldBoundHeaders;
	}
	
	public int getFieldBoundHeaderMaxDepth() {
		return fieldBoundHeaderMaxDepth;
	}

	public int getLeafSize(SheetHeader header) {
		Integer leafSize = header_leafSize_map.get(header);
		
		// Headers not reached by setup report 0.
		return leafSize != null ? leafSize.intValue() : 0;
	}

}
