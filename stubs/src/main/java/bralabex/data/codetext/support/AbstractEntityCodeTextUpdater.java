/*
 * Replacement for the maker's bralabex.data.codetext.support.AbstractEntityCodeTextUpdater (the
 * data module cannot be had), written from its callers.
 */
package bralabex.data.codetext.support;

import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.domain.UuidEntity;

/**
 * Keeps the cached code-text table of an entity class current when one of its entities changes.
 */
public abstract class AbstractEntityCodeTextUpdater {

	/** What an update did: the code-text table it dropped from the cache. */
	public static class CodeTextUpdateResult {
		private final String tableName;

		public CodeTextUpdateResult(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}
	}

	public boolean supports(Object entity) {
		return entity instanceof UuidEntity;
	}

	public CodeTextUpdateResult update(UuidEntity entity) {
		String tableName = entity.getClass().getSimpleName();
		CodeTextUtils.getCacheManipulater().evictFromCentralCache(tableName);
		return new CodeTextUpdateResult(tableName);
	}
}
