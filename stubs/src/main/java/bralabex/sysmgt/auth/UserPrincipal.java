/*
 * Replacement for the maker's bralabex.sysmgt.auth.UserPrincipal (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth;

import java.io.Serializable;

import bralabex.core.beans.ZBeanUtils;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.sysmgt.auth.support.CurrentUserPrincipalShiroProvider;

/**
 * Who the current user is: the principal of a logged-in subject.
 */
public class UserPrincipal implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userId;

	private final String name;

	public UserPrincipal(String userId, String name) {
		this.userId = userId;
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the principal that the application's {@link CurrentUserPrincipalProvider} gives, or
	 *         the Shiro subject's
	 */
	public static UserPrincipal getCurrent(boolean throwOnNotFound) {
		CurrentUserPrincipalProvider provider = ZSpringApplicationListener.getContext() == null ? null
				: ZBeanUtils.findBean(ZSpringApplicationListener.getContext(), CurrentUserPrincipalProvider.class);
		return (provider != null ? provider : CurrentUserPrincipalShiroProvider.INSTANCE).getCurrent(throwOnNotFound);
	}

	@Override
	public String toString() {
		return name;
	}
}
