/*
 * Replacement for the maker's bralabex.sysmgt.SysmgtDao (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt;

import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;

/**
 * Reads the system-management entities.
 */
public class SysmgtDao {

	private final CommonDao dao;

	public SysmgtDao(CommonDao dao) {
		this.dao = dao;
	}

	public User findUserByName(String name) {
		return dao.findFirst(User.class, "from User where name = ?1", name);
	}
}
