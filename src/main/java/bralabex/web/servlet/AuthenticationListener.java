/*
 * Hook points with do-nothing defaults that ZFormAuthenticationFilter and ZLogoutFilter call
 * during login and logout. They let an application add captcha checks, build custom tokens, react
 * to success or failure, and pick logout redirects. The filters treat a false or null default
 * return as "use the built-in behaviour", so an implementation overrides only the hooks it needs.
 */
package bralabex.web.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

public interface AuthenticationListener {

    /**
     * 由ZFormAuthenticationFilter(登录拦截器)调用，提交登录时若需要自行实现验证码校验，可在此方法中返回true
     */
    default boolean checkCaptcha(HttpServletRequest request) {
        // With false, the filter still runs its CaptchaHandler check if one is configured; true
        // skips that check entirely.
        return false;
    }

    /**
     * 由ZFormAuthenticationFilter(登录拦截器)调用，创建自定义的验证令牌，即用于登录的AuthenticationToken实现，返回null表示交由默认机制创建
     */
    default AuthenticationToken createToken(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    /**
     * 由ZFormAuthenticationFilter(登录拦截器)调用，登录失败时调用
     */
    default void onLoginFailure(AuthenticationToken token, AuthenticationException exception, HttpServletRequest request, HttpServletResponse response) {

    }

    /**
     * 由ZFormAuthenticationFilter(登录拦截器)调用，登录成功时调用
     *
     * @return 非null时直接作为登录处理结果并跳过默认的后续操作(默认为null)
     */
    default Boolean onLoginSuccess(AuthenticationToken token, Subject subject, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // With null, the filter clears the saved request and redirects to the success URL, except
        // for SSO requests.
        return null;
    }

    /**
     * 由ZLogoutFilter(注销拦截器)调用，注销时调用
     *
     * @see org.apache.shiro.web.filter.authc.LogoutFilter#getRedirectUrl(ServletRequest, ServletResponse, Subject)
     */
    default String getRedirectUrlOnLogout(Subject subject, HttpServletRequest request, HttpServletResponse response) {
        // With null, ZLogoutFilter falls back to the redirect URL configured on LogoutFilter.
        return null;
    }

    /**
     * 由ZLogoutFilter(注销拦截器)调用
     *
     * @see org.apache.shiro.web.filter.authc.LogoutFilter#preHandle(ServletRequest, ServletResponse)
     */
    default void onLogout(PrincipalCollection principals, HttpServletRequest request, HttpServletResponse response) {

    }

}
