/*
 * Holds the outcome of an extraction run: a success flag, a message, and per-row error results
 * grouped by parent row. Results added for the same parent row are merged into the first one, so
 * each parent row has at most one entry in the list and the map. Both collections are created
 * together on first use and cleared by onSuccess and by onFailure. Setting a final outcome
 * therefore discards the accumulated row results.
 */
package bralabex.web.excel.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.ZMessages;

public class ExtractionResult {

	private boolean success;

	private List<ExtractedEntityResult> entityResults;
	/**
	 * Index over entityResults keyed by parent row; every add and every clear touches both
	 * collections together.
	 */
	private Map<Integer, ExtractedEntityResult> parentRow_result_map;

	private String message;

	public boolean getSuccess() {
		return this.success;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public ExtractionResult onSuccess() {
		this.success = true;
		this.message = null;
		clearHolders();
		return this;
	}

	public ExtractionResult onFailure() {
		return onFailure(null);
	}

	public ExtractionResult onFailure(final String message) {
		// A null or empty message falls back to the shared default failure text.
		this.message = ZStringUtils.notEmpty(message) ? message : ZMessages.failure;
		this.success = false;
		clearHolders();
		return this;
	}

	public ExtractedEntityResult[] getEntityResults() {
		ExtractedEntityResult[] results = null;
		if (entityResults != null) {
			results = entityResults.toArray(new ExtractedEntityResult[entityResults.size()]);
			// Sorts a copy by row, so the stored list keeps insertion order.
			Arrays.sort(results);
			return results;
		}
		return new ExtractedEntityResult[0];
	}

	public ExtractionResult addEntityResult(final ExtractedEntityResult result) {
		if (result != null) {
			initHoldersIfNeed();
			// Example: a result for parentRow 3, row 5 is added, then one for parentRow 3, row 6.
			// The second one's errors are appended to the first, and the list still holds one
			// entry.
			ExtractedEntityResult existent = parentRow_result_map.get(result.getParentRow());
			if (existent != null) {
				existent.merge(result);
			} else {
				entityResults.add(result);
				parentRow_result_map.put(result.getParentRow(), result);
			}
		}
		return this;
	}

	private void initHoldersIfNeed() {
		if (entityResults == null) {// init on fly....
			entityResults = new ArrayList<>(6);
			parentRow_result_map = new HashMap<>();
		}
	}

	private void clearHolders() {
		if (entityResults != null) {
			entityResults.clear();
			parentRow_result_map.clear();
		}
	}

	public boolean isRequiredMiss(final int row) {
		if (parentRow_result_map == null) {
			return false;
		}
		// The argument is looked up as a parent-row key, so it matches only the entry registered
		// under that parent row.
		ExtractedEntityResult result = parentRow_result_map.get(row);
		if (result != null && result.isRequiredMissed()) {
			return true;
		}
		return false;
	}

	public ExtractedEntityResult findOrCreate(final int parentRow) {
		initHoldersIfNeed();
		ExtractedEntityResult result = parentRow_result_map.get(parentRow);
		if (result == null) {
			result = new ExtractedEntityResult();
			// A newly created entry uses the parent row for both row and parentRow.
			result.setRows(parentRow, parentRow);
			entityResults.add(result);
			parentRow_result_map.put(parentRow, result);
		}
		return result;
	}

	public boolean hasFailedEntity() {
		// True when any row result is held, whether or not that result has errors yet.
		return ZCollectionUtils.notEmpty(entityResults);
	}

	public boolean noFailedEntity() {
		if (entityResults == null || entityResults.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		if (noFailedEntity()) {
			return new StringBuilder().append(success ? "success" : "failure").append(" : ").append(ZStringUtils.emptyIfNull(message)).toString();
		}
		return new StringBuilder().append(entityResults.size()).append(" failed entities").toString();
	}

}
