package bralabex.web.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Declares hooks around Shiro login and logout: building an authentication token from the HTTP
 * request, checking a captcha, reacting to a successful or failed login, choosing the logout
 * redirect URL and handling logout for the given principals. onLoginSuccess returns a Boolean and
 * may throw any exception.
 */
public interface ZAuthenticationListener {
	AuthenticationToken createToken(HttpServletRequest request, HttpServletResponse response);

	Boolean onLoginSuccess(AuthenticationToken token, Subject subject, HttpServletRequest request, HttpServletResponse response) throws Exception;

	void onLoginFailure(AuthenticationToken token, AuthenticationException e, HttpServletRequest request, HttpServletResponse response);

	String getRedirectUrlOnLogout(Subject subject, HttpServletRequest request, HttpServletResponse response);

	void onLogout(PrincipalCollection principles, HttpServletRequest request, HttpServletResponse response);

	boolean checkCaptcha(HttpServletRequest request);
}
