/*
 * Answers whether a one-to-many field has any children, returning a Boolean rather than entities.
 * Given ids, non-strict mode trusts their presence, while strict mode counts matching target rows.
 * Given the entity, it avoids loading a lazy Hibernate collection by running a count query on the
 * mappedBy property instead.
 */
package bralabex.web.util;

import java.util.Arrays;
import java.util.Collection;

import org.hibernate.collection.spi.PersistentCollection;

import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;

/**
 * 一对多字段的存在性判断查找器
 */
public class OneToManyExistenceFinder implements OneToManyDataFinder {
	private CommonDao dao;
	
	/**
	 * When false, any non-empty id array counts as existing, with no query at all.
	 */
	private boolean strictMode;
	
	public OneToManyExistenceFinder(CommonDao dao, boolean strictMode) {
		this.dao = dao;
		this.strictMode = strictMode;
	}
	
	public Object find(OneToManyInfo oneToManyInfo, UuidEntity entity, Object[] ids) {
		if (ids == null || ids.length == 0) return false;
		
		if (!strictMode) return true;
		// Even a partial match is enough; for example, three ids of which one exists give count 1
		// and true.
		long count = dao.getSingleLong("select count(x) from "+oneToManyInfo.getTargetEntityClass().getName()+" x where x.id in ?1", 
				Arrays.asList(ids));
		if (count > 0L) return true;
		return false;
	}
	
	public Object find(OneToManyInfo oneToManyInfo, UuidEntity entity) {
		Collection<?> manys = (Collection<?>) oneToManyInfo.eval(entity);
		if (manys == null) {
			return Boolean.FALSE;
		}
		// A plain, non-Hibernate collection is checked in memory.
		if (!(manys instanceof PersistentCollection)) {
			if (manys.size() > 0) {
				return true;
			}
			return false;
		}
		PersistentCollection proxy = (PersistentCollection) manys;
		// An already loaded collection is answered without a query.
		if (proxy.wasInitialized()) {
			return !proxy.empty();
		}
		// The count filters targets whose mappedBy property equals the owner returned by
		// getLeafOwner.
		Object leafOwner = oneToManyInfo.getLeafOwner(entity);
		long count = dao.getSingleLong("select count(x) from "+oneToManyInfo.getTargetEntityClass().getName()+" x where x."+oneToManyInfo.getAnnotation().mappedBy()+" = ?1", leafOwner);
		if (count > 0L) return true;
		return false;
	}
}
