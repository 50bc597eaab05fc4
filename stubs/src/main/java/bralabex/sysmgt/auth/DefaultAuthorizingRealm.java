/*
 * Replacement for the maker's bralabex.sysmgt.auth.DefaultAuthorizingRealm (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.auth;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.annotation.Resource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;

/**
 * Authenticates a user by name and password against the User table (a single-sign-on token by
 * name alone), and gives the subject the user's permissions.
 */
public class DefaultAuthorizingRealm extends AuthorizingRealm {

	@Resource(name = "readOnlyDao")
	private CommonDao dao;

	private final SimpleCredentialsMatcher passwordMatcher = new SimpleCredentialsMatcher();

	public DefaultAuthorizingRealm() {
		setCredentialsMatcher((token, info) -> token instanceof SsoAuthenticationToken
				? new AllowAllCredentialsMatcher().doCredentialsMatch(token, info)
				: passwordMatcher.doCredentialsMatch(token, info));
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		return token instanceof UsernamePasswordToken || token instanceof SsoAuthenticationToken;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		String name = (String) token.getPrincipal();
		User user = name == null ? null : dao.findFirst(User.class, "from User where name = ?1", name);
		if (user == null) {
			throw new UnknownAccountException("no user named [" + name + "]");
		}
		return new SimpleAuthenticationInfo(new UserPrincipal(user.getId(), user.getName()), user.getPassword(), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		UserPrincipal principal = (UserPrincipal) principals.getPrimaryPrincipal();
		User user = dao.find(User.class, principal.getUserId());
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		String[] codes = user == null ? null : ZStringUtils.split(user.getPermissions());
		if (codes != null) {
			info.addStringPermissions(java.util.Arrays.asList(codes));
		}
		return info;
	}

	/**
	 * @return the permissions of the subject of the principals
	 */
	public Collection<String> getPermissions(PrincipalCollection principals) {
		Collection<String> permissions = getAuthorizationInfo(principals).getStringPermissions();
		return permissions == null ? new LinkedHashSet<>() : permissions;
	}
}
