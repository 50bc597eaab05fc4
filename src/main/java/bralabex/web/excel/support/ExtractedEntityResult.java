/*
 * Collects validation error messages for one extracted row, identified by its own row and by the
 * row of its parent entity. The error list is created lazily and can take errors merged from
 * another result with the same parent row. Results sort by row number.
 */
package bralabex.web.excel.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.util.Assert;

import bralabex.core.util.ZStringUtils;

public class ExtractedEntityResult implements Comparable<ExtractedEntityResult> {

	private int row;
	/**
	 * Row of the root entity this row belongs to, and the key ExtractionResult groups results by.
	 */
	private int parentRow;

	private Object extData;

	private boolean isRequiredMissed;

	private List<String> errors;

	@Override
	public int compareTo(final ExtractedEntityResult x) {
		return Integer.compare(this.row, x.row);
	}

	@Override
	public String toString() {
		return ZStringUtils.sb(64).append(row).append(":").append(errors != null ? errors.size() : 0).append(" errors").toString();
	}

	public boolean isRequiredMissed() {
		return isRequiredMissed;
	}

	public void missRequired(final Boolean withOneToMany) {
		// Only the first call adds the message, so a row missing several required cells reports it
		// once. When withOneToMany is true the message is prefixed with the row number; row 12,
		// for example, gives the 第 12 行 prefix.
		if (!isRequiredMissed) {
			isRequiredMissed = true;
			String msg = "";
			if (Boolean.TRUE.equals(withOneToMany)) {
				msg = new StringBuilder("第 ").append(row).append(" 行").toString();
			}
			msg += "务必完整填写带 * 号的列";
			addError(msg);
		}
	}

	public int getRow() {
		return this.row;
	}

	public int getParentRow() {
		return this.parentRow;
	}

	public void setRows(final int parentRow, final int row) {
		this.row = row;
		this.parentRow = parentRow;
	}

	public Object getExtData() {
		return extData;
	}

	public void setExtData(final Object extData) {
		this.extData = extData;
	}

	public ExtractedEntityResult merge(final ExtractedEntityResult another) {
		if (another != null && another.hasError()) {
			// Spring's Assert throws IllegalArgumentException when the parent rows differ. A
			// result without errors is neither checked nor copied.
			Assert.isTrue(Objects.equals(parentRow, another.parentRow));
			ensureErrors().addAll(another.errors);
		}
		return this;
	}

	public ExtractedEntityResult addErrors(final Collection<String> errors) {
		if (errors != null) {
			ensureErrors().addAll(errors);
		}
		return this;
	}

	public ExtractedEntityResult addError(final String error) {
		if (ZStringUtils.notEmpty(error)) {
			ensureErrors().add(error);
		}
		return this;
	}

	private List<String> ensureErrors() {
		// The list is created lazily, so rows without errors allocate nothing. hasError and
		// noError treat a null list and an empty list alike.
		if (errors == null) {
			errors = new ArrayList<>(5);
		}
		return errors;
	}

	public String[] getErrors() {
		// Returns a copy, so callers cannot change the internal list through it.
		return errors != null ? errors.toArray(new String[errors.size()]) : ZStringUtils.EMPTY_STRING_ARRAY;
	}

	public boolean hasError() {
		if (errors != null && errors.size() > 0) {
			return true;
		}
		return false;
	}

	public boolean noError() {
		if (errors == null || errors.size() == 0) {
			return true;
		}
		return false;
	}

}
