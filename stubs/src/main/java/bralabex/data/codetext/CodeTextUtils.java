/*
 * Replacement for the maker's bralabex.data.codetext.CodeTextUtils (the data module cannot be
 * had), written from its callers.
 */
package bralabex.data.codetext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import bralabex.core.context.ZSpringApplicationListener;
import bralabex.data.jpa.CommonDao;

/**
 * Code-text tables read from the database and kept in a cache until evicted. A table is named by
 * an entity name; its entity has the properties <code>code</code> and <code>text</code>, and may
 * have <code>disabled</code>.
 */
public abstract class CodeTextUtils {

	/** Gives a code-text table by its name. */
	public interface Fetcher {
		CodeTextTable get(String tableName);
	}

	/** Drops cached tables. */
	public interface CacheManipulater {
		void evictFromCentralCache(String tableName);
	}

	private static final Map<String, CodeTextTable> cache = new ConcurrentHashMap<>();

	private static final Fetcher fetcher = tableName -> cache.computeIfAbsent(tableName, CodeTextUtils::load);

	private static final CacheManipulater cacheManipulater = tableName -> cache.remove(tableName);

	public static Fetcher getFetcher() {
		return fetcher;
	}

	public static CacheManipulater getCacheManipulater() {
		return cacheManipulater;
	}

	public static CodeText getById(String tableName, String id, boolean throwOnNotFound) {
		return fetcher.get(tableName).getById(id, throwOnNotFound);
	}

	public static CodeText getByCode(String tableName, String code, boolean throwOnNotFound) {
		return fetcher.get(tableName).getByCode(code, throwOnNotFound);
	}

	private static CodeTextTable load(String tableName) {
		CommonDao dao = ZSpringApplicationListener.getContext().getBean("readOnlyDao", CommonDao.class);
		EntityManager em = dao.getEntityManager();
		EntityType<?> entity = null;
		for (EntityType<?> e : em.getMetamodel().getEntities()) {
			if (e.getName().equals(tableName)) {
				entity = e;
			}
		}
		if (entity == null) {
			throw new IllegalArgumentException("[" + tableName + "] is not a code-text table");
		}
		boolean hasDisabled = entity.getAttributes().stream().anyMatch(a -> a.getName().equals("disabled"));
		String ql = "select x.id, x.code, x.text" + (hasDisabled ? ", x.disabled" : "") + " from " + entity.getName() + " x order by x.code";
		List<CodeText> items = new ArrayList<>();
		for (Object[] row : dao.findAll(Object[].class, ql)) {
			items.add(new CodeText((String) row[0], (String) row[1], (String) row[2], hasDisabled && Boolean.TRUE.equals(row[3])));
		}
		return new CodeTextTable(tableName, items);
	}
}
