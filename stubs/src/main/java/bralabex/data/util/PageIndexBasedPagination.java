/*
 * Replacement for the maker's bralabex.data.util.PageIndexBasedPagination (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.util;

public class PageIndexBasedPagination implements Pagination {

	private final int pageIndex;

	private final int pageSize;

	public PageIndexBasedPagination(int pageIndex, int pageSize) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	@Override
	public int getOffset() {
		return pageIndex * pageSize;
	}

	@Override
	public int getLength() {
		return pageSize;
	}
}
