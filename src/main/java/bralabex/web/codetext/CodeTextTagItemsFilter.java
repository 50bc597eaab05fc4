/*
 * Filter over the code-text items that a tag shows. TagItemsFilterContext works as a cursor, from
 * which each filter reads the current item, its index, and the table and tag names.
 */
package bralabex.web.codetext;

import bralabex.core.util.Filter;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;

public interface CodeTextTagItemsFilter extends Filter<CodeTextTagItemsFilter.TagItemsFilterContext> {

	/**
	 * A null result makes CodeTextTagUtils apply the filter to every table; any other value
	 * applies it only to the table with exactly that name.
	 */
	String getTargetTableName();
	
	public class TagItemsFilterContext {
		private final CodeText[] items;
		private final String tableName;
		private final String tagName;
		/**
		 * Starts before the first item, so current() is valid only after moveNext has returned
		 * true.
		 */
		private int itemIndex = -1;
		
		public TagItemsFilterContext(CodeText[] items, String tableName, String tagName) {
			// Null arguments become an empty array or empty strings, so filters need not check
			// them for null.
			this.items = items!=null? items: CodeTextTable.EMPTY_CT_ARRAY;
			this.tableName = tableName!=null? tableName: "";
			this.tagName = tagName!=null? tagName: "";
		}

		public CodeText[] getItems() {
			return items;
		}
		public String getTableName() {
			return tableName;
		}
		public String getTagName() {
			return tagName;
		}

		/**
		 * With two items, calls return true (index 0), then true (index 1), then false, which
		 * leaves the index on the last item.
		 */
		public boolean moveNext() {
			if(itemIndex<items.length-1){
				++itemIndex;
				return true;
			}else
				return false;
		}
		
		public int index() {
			return itemIndex;
		}
		public CodeText current(){
			return items[itemIndex];
		}
		
	}
}
