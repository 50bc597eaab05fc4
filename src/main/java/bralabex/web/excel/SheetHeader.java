package bralabex.web.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

import bralabex.core.util.ZStringUtils;

/**
 * define the sheet row, including display text, properties list, etc.
 * the SheetHeader may have children headers, some of the leaf headers
 * have property bindings, and rows will be fill into the leaf headers.
 * 
 * <ul>
 * <li>DO NOT create the instances by constructor, introduce
 * {@link SheetHeadersBuilder#addHeader(String, String, Class, String, HorizontalAlignment, HorizontalAlignment)}
 * </li>
 * <li>children are created by
 * {@link #addHeader(String, String, Class, String, HorizontalAlignment, HorizontalAlignment)}</li>
 * <li>once created, becomes immutable, except the setter supplied</li>
 * </ul>
 * 
 */
public class SheetHeader {
	/** text display in the header cell */
	private String text;
	/** for leaf headers, the property path to export, for non-leaf headers, it can be null */
	private final String property;
	
	/**
	 * The parent is fixed at construction. The constructor adds this header to the parent's
	 * children, so creation order is column order.
	 */
	private final SheetHeader parent;
	
	/** created by {@link #addHeader(String, String, Class, String, HorizontalAlignment, HorizontalAlignment)} */
	private List<SheetHeader> children;
	
	private final Class<?> columnType;
	
	private String pattern;
	
	/** the header alignment, default to null, which means the nearest parent value is used */
	private final HorizontalAlignment headerAlign;
	
	/** the body cell alignment, null means same as header, use getBodyAlign() to get the alignment */
	private final HorizontalAlignment bodyAlign;
	
	/** the number of visible chars, used to set the column width */
	private Integer visibleChars;
	
	/**
	 * store the column type, will be used on filling cell value,
	 * 
	 * @param headerAlign
	 * o if not null, header and the output body cell will be of the specified alignment.
	 * o null means give a chance to parent, or no alignment if parent is null too
	 * @param bodyAlign
	 * o if null, same as header
	 * o if not null, the body cell will be aligned by it
	 */
	SheetHeader(SheetHeader parent, String text, String property,
			Class<?> columnType, String pattern,
			HorizontalAlignment headerAlign, HorizontalAlignment bodyAlign) {
		
		this.text = ZStringUtils.emptyIfNull(text);
		this.property = property;
		this.parent = parent;
		if(this.parent != null) this.parent.ensureChildren().add(this);
		
		this.columnType = columnType;
		this.pattern = pattern;
		
		this.headerAlign = headerAlign;
		this.bodyAlign = bodyAlign;
	}
	
	public SheetHeader addHeader(String text, String property,
			Class<?> columnType, String pattern,
			HorizontalAlignment headerAlign, HorizontalAlignment bodyAlign) {
		
		return new SheetHeader(this, text, property, columnType, pattern, headerAlign, bodyAlign);
	}
	
	@Override
	public String toString() {
		return String.format("header[%s, type=%s, children=%d]",
			text, columnType.getSimpleName(), getChildrenSize()
		);
	}
	
	private List<SheetHeader> ensureChildren() {
		if(children == null) children = new ArrayList<SheetHeader>(2);
		return children;
	}

	public SheetHeader getParent() {
		return parent;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	/** a header is field bound if it holds the value of a class member */
	public boolean isFieldBound() {
		// An empty property counts as unbound, the same as null.
		if(this.property != null && ! this.property.isEmpty())
			return true;
		
		return false;
	}

	public boolean isLeaf() {
		return ! hasChildren();
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getProperty() {
		return property;
	}
	
	public int getDepth() {
		// Depth is 1-based: a root is 1 and its child is 2.
		return 1 + (parent == null ? 0 : parent.getDepth());
	}
	
	public boolean hasChildren() {
		if(children == null || children.isEmpty())
			return false;
		return true;
	}
	
	public int getChildrenSize() {
		return children != null ? children.size() :  0;
	}
	
	/**
	 * Returns null, not an empty list, when no child was ever added.
	 */
	public List<SheetHeader> getChildren() {
		return children;
	}
	
	/**
	 * Throws IllegalStateException when there are no children. An index outside the list fails in
	 * List.get.
	 */
	public SheetHeader getChild(int index) {
		if(children == null)
			throw new IllegalStateException(this.toString()+" does not have children");
		
		return children.get(index);
	}

	public Class<?> getColumnType() {
		return columnType;
	}

	public String getPattern() {
		return pattern;
	}
	
	/**
	 * get the header alignment, may keep tracing up to parent
	 * @return header alignment, null if no alignment set
	 */
	public HorizontalAlignment getHeaderAlign() {
		// Falls back to the nearest ancestor that has an alignment set. With a CENTER root and a
		// null child, the child gets CENTER.
		if(headerAlign != null)
			return headerAlign; 
		
		if(parent != null)
			return parent.getHeaderAlign();
		
		return null;
	}
	
	public HorizontalAlignment getBodyAlign() {
		// The body alignment falls back to the header alignment, which may itself be inherited.
		if(bodyAlign == null)
			return getHeaderAlign();
		
		return bodyAlign;
	}

	public int getVisibleCharsOrDefault() {
		 // Falls back to 20 chars when not set.
		 return visibleChars != null ? visibleChars : 20;
	}

	public void setVisibleChars(Integer visibleChars) {
		this.visibleChars = visibleChars;
	}
	
}
