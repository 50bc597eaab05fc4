/*
 * Replacement for the maker's bralabex.data.util.OffsetBasedPagination (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.util;

public class OffsetBasedPagination implements Pagination {

	private final int offset;

	private final int length;

	public OffsetBasedPagination(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getLength() {
		return length;
	}
}
