/*
 * Shiro logout filter that lets an optional AuthenticationListener observe each logout and choose
 * the redirect URL. The listener is injected or, failing that, looked up in the Spring context.
 * preHandle notifies it with the subject's principals before the parent logs the subject out, and
 * getRedirectUrl prefers the listener's URL over the configured one.
 */
package bralabex.web.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.LogoutFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import bralabex.core.beans.ZBeanUtils;

/**
 * 定制的注销拦截器
 */
public class ZLogoutFilter extends LogoutFilter implements ApplicationContextAware {

    @Autowired(required = false)
    private AuthenticationListener authenticationListener;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // An injected listener is kept; the lookup only fills a missing one.
        if (applicationContext != null && authenticationListener == null) {
            authenticationListener = ZBeanUtils.findBean(applicationContext, AuthenticationListener.class);
        }
    }

    @Override
    protected String getRedirectUrl(ServletRequest request, ServletResponse response, Subject subject) {
        if (authenticationListener != null) {
            String url = authenticationListener.getRedirectUrlOnLogout(subject, (HttpServletRequest) request, (HttpServletResponse) response);
            // Null means no preference, so the configured redirect URL is used.
            if (url != null) {
                return url;
            }
        }
        return super.getRedirectUrl(request, response, subject);
    }

    @Override
    protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
        if (authenticationListener != null) {
            // This must run before super.preHandle logs the subject out, while the principals are
            // still attached to the subject.
            authenticationListener.onLogout(getSubject(request, response).getPrincipals(), (HttpServletRequest) request, (HttpServletResponse) response);
        }
        return super.preHandle(request, response);
    }
}
