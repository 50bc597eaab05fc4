/*
 * Shiro form-login filter that routes login through an optional AuthenticationListener and
 * CaptchaHandler, which are injected or else looked up in the Spring context. executeLogin builds
 * a token, trying the listener first and then the form default, and wraps it as an SSO token when
 * the request is marked as SSO. It then checks the captcha unless the request is SSO, logs the
 * subject in, and hands off to the success or failure callback. Later handlers can read failures
 * from the ATT_LOGIN_FAILURE request attribute.
 */
package bralabex.web.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import bralabex.core.beans.ZBeanUtils;
import bralabex.sysmgt.auth.SsoAuthenticationToken;
import bralabex.sysmgt.auth.support.SimpleSsoAuthenticationToken;
import bralabex.sysmgt.support.ExpiredEncryptionKeyException;
import bralabex.web.captcha.CaptchaHandler;
import bralabex.web.captcha.ExpiredCaptchaException;
import bralabex.web.captcha.IncorrectCaptchaAnswerException;

public class ZFormAuthenticationFilter extends FormAuthenticationFilter implements ApplicationContextAware {

    /**
     * Request attribute that holds the exception from a failed login. It is set for authentication
     * failures and for expired captcha or encryption-key errors.
     */
    public static final String ATT_LOGIN_FAILURE = "bralabex.login_failure";

    /**
     * Any non-null request attribute under this key marks the request as SSO; see isSsoRequest.
     */
    public static final String ATT_SSO_REQUEST = "bralabex.sso_request";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Optional; when it is not injected, setApplicationContext fills it by a lookup.
     */
    @Autowired(required = false)
    private AuthenticationListener authenticationListener;

    @Autowired(required = false)
    private CaptchaHandler captchaHandler;

    @SuppressWarnings("Duplicates")
    @Override
    public boolean executeLogin(ServletRequest request, ServletResponse response) throws Exception {
        // The token is created outside the try, so a null token fails loudly instead of being
        // handled as an authentication failure.
        AuthenticationToken token = createToken(request, response);
        if (token == null) {
            throw new IllegalStateException("createToken method must return an valid AuthenticationToken, but now is null");
        }

        try {
            checkCaptchaIfNeed(request);
            Subject subject = getSubject(request, response);
            subject.login(token);

            return onLoginSuccess(token, subject, request, response);
        } catch (AuthenticationException e) {
            if (logger.isErrorEnabled()) {
                logger.error("failed to login with token[{}]", token, e);
            }
            return onLoginFailure(token, e, request, response);
        } catch (SessionException e) {
            if (logger.isErrorEnabled()) {
                logger.error("failed to login with token[{}]", token, e);
            }
            // A session problem during login saves the request and sends the user back to the
            // login page, bypassing onLoginFailure and the listener.
            saveRequestAndRedirectToLogin(request, response);
            return false;
        } catch (ExpiredCaptchaException | ExpiredEncryptionKeyException e) {
            // An expired captcha or key is stored for the view, and returning true lets the
            // request continue down the filter chain instead of redirecting.
            request.setAttribute(ATT_LOGIN_FAILURE, e);
            return true;
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // A null context leaves both fields unchanged, and an already injected bean is never
        // replaced.
        if (applicationContext != null) {
            if (authenticationListener == null) {
                authenticationListener = ZBeanUtils.findBean(applicationContext, AuthenticationListener.class);
            }
            if (captchaHandler == null) {
                captchaHandler = ZBeanUtils.findBean(applicationContext, CaptchaHandler.class);
            }
        }
    }

    public static boolean isSsoRequest(ServletRequest request) {
        if (request.getAttribute(ATT_SSO_REQUEST) != null) {
            return true;
        }
        return false;
    }

    /**
     * 检查验证码(若需要的话)
     */
    protected void checkCaptchaIfNeed(ServletRequest request) {
        // SSO logins skip every captcha check.
        if (isSsoRequest(request)) return;

        if (authenticationListener != null) {
            // A listener returning true has taken over the captcha check, so the CaptchaHandler is
            // not consulted.
            if (authenticationListener.checkCaptcha((HttpServletRequest) request)) return;
        }
        if (captchaHandler != null) {
            // A false answer aborts the login before subject.login is reached.
            if (!captchaHandler.checkAnswer(request, true)) {
                throw new IncorrectCaptchaAnswerException();
            }
        }
    }

    @Override
    protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) {
        AuthenticationToken token = null;
        if (authenticationListener != null) {
            token = authenticationListener.createToken((HttpServletRequest) request, (HttpServletResponse) response);
        }
        if (token == null) {
            // Falls back to Shiro's username/password token built from the form parameters.
            token = super.createToken(request, response);
        }

        // Only a token that is not already an SsoAuthenticationToken is wrapped, so a listener
        // token implementing it passes through unchanged.
        if (isSsoRequest(request) && !(token instanceof SsoAuthenticationToken)) {
            return new SimpleSsoAuthenticationToken(token);
        }
        return token;
    }

    /**
     * 登录成功后的回调
     *
     * @return 是否继续执行过滤器链
     */
    protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response) throws Exception {
        if (authenticationListener != null) {
            Boolean r = authenticationListener.onLoginSuccess(token, subject, (HttpServletRequest) request, (HttpServletResponse) response);
            // A non-null listener result is returned as is, which skips the saved-request cleanup
            // and the redirect.
            if (r != null) {
                return r;
            }
        }

        // Drops the request saved before login from the session; the redirect below goes straight
        // to the success URL.
        clearSavedRequest();
        if (!isSsoRequest(request)) {
            WebUtils.issueRedirect(request, response, getSuccessUrl(), null);
        }

        // False stops the filter chain, for SSO requests too, even though no redirect was issued
        // for them.
        return false;
    }

    private void clearSavedRequest() {
        try {
            // getSession(false) avoids creating a session just to clear it, and any exception is
            // swallowed so cleanup cannot break a successful login.
            Session session = SecurityUtils.getSubject().getSession(false);
            if (session != null) {
                session.removeAttribute(WebUtils.SAVED_REQUEST_KEY);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException ex, ServletRequest request, ServletResponse response) {
        // The listener is notified first; then the exception is stored and Shiro's default failure
        // handling runs.
        if (authenticationListener != null) {
            authenticationListener.onLoginFailure(token, ex, (HttpServletRequest) request, (HttpServletResponse) response);
        }

        request.setAttribute(ATT_LOGIN_FAILURE, ex);
        // Shiro's default records the failure attribute and returns true, so the request continues
        // to the login page.
        return super.onLoginFailure(token, ex, request, response);
    }

}
