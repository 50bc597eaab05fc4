/*
 * Resolves a one-to-many field to the child entities themselves: from an id array through
 * CommonDao, or from the entity's own collection, forcing that collection to load.
 */
package bralabex.web.util;

import java.util.Collection;
import java.util.Collections;

import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;

/**
 * 一对多字段的子项查找器
 */
public class OneToManyEntitiesFinder implements OneToManyDataFinder {
	private CommonDao dao;
	
	public OneToManyEntitiesFinder(CommonDao dao) {
		this.dao = dao;
	}
	
	public Object find(OneToManyInfo oneToManyInfo, UuidEntity entity, Object[] ids) {
		// Null or empty ids give an empty list without any query.
		if (ids == null || ids.length == 0) return Collections.<UuidEntity>emptyList();
		String[] idStrings = null;
		if (!(ids instanceof String[])) {
			idStrings = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				// Each id is cast to String, so a non-string id throws ClassCastException.
				idStrings[i] = (String)ids[i];
			}
		} else {
			idStrings = (String[])ids;
		}
		return dao.findByIds(oneToManyInfo.getTargetEntityClass(), idStrings);
	}

	public Object find(OneToManyInfo oneToManyInfo, UuidEntity entity) {
		Collection<?> manys = (Collection<?>) oneToManyInfo.eval(entity);
		if (manys == null) {
			return Collections.<UuidEntity>emptyList();
		}
		// Calling size() forces a lazy collection to load before it is returned.
		manys.size();//触发查询
		return manys;
	}
}
