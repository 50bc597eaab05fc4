/*
 * Resolves exceptions thrown by Spring MVC handlers into an error view plus an HTTP status. It
 * runs first among resolvers (order 0). Each exception is stored as a request attribute, the
 * response status is looked up from a class-to-code map, and a translator chosen per handler turns
 * the exception into a readable message under one model key. afterPropertiesSet must run before
 * resolution so that the status map holds its defaults when none was configured.
 */
package bralabex.web.controllers.support;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.OptimisticLockException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.session.SessionException;
import org.hibernate.StaleStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpStatus;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

import bralabex.core.util.ZCollectionUtils;
import bralabex.web.DataNotFoundException;
import bralabex.sysmgt.BadFormatPasswordException;
import bralabex.sysmgt.auth.AbnormalUserStateException;
import bralabex.sysmgt.license.LicenseExpiredException;
import bralabex.sysmgt.support.ExpiredEncryptionKeyException;
import bralabex.web.BadRequestException;
import bralabex.web.ZMessages;
import bralabex.web.captcha.ExpiredCaptchaException;
import bralabex.web.captcha.IncorrectCaptchaAnswerException;
import bralabex.web.controllers.AbstractCtrller;
import bralabex.web.controllers.ControllerExceptionTranslator;
import bralabex.web.util.ZWebUtils;

/**
 * 可配置化的Z-HandlerExceptionResolver，其配置方式与SpringMVC原有的ExceptionResolver一致。
 */
public class ControllerExceptionResolver extends AbstractHandlerExceptionResolver 
		implements InitializingBean {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Request attribute key under which the handled exception is stored, so later rendering code
	 * can read the raw exception.
	 */
	public static final String REQ_ATT_EXCEPTION = ControllerExceptionResolver.class.getName();
	/**
	 * Both the translated message and the ZMessages.failure fallback are put under this key, so
	 * error views read one name.
	 */
	public static final String DEFAULT_ERR_MSG_KEY = "z_error_msg";
	
	protected String defaultErrorView = "errors/default";
	/**
	 * Used when the status map lookup yields null.
	 */
	protected int defaultStatusCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
	protected Map<Class<?>, String> exceptionViewMap;
	protected Map<Class<?>, Integer> exceptionStatusCodeMap;

	@Resource
	protected ControllerExceptionTranslator exceptionTranslator;
	
	public ControllerExceptionResolver() {
		// Order 0 places this resolver ahead of resolvers with higher order values.
		setOrder(0); 
		setWarnLogCategory(getClass().getSimpleName());
	}
	
	public void setExceptionViewMap(Map<Class<?>, String> exceptionViewMap) {
		this.exceptionViewMap = exceptionViewMap;
	}

	public void setExceptionStatusCodeMap(Map<Class<?>, Integer> exceptionStatusCodeMap) {
		this.exceptionStatusCodeMap = exceptionStatusCodeMap;
	}

	public void setDefaultErrorView(String defaultErrorView) {
		// A null argument is ignored, so the "errors/default" view stays in place.
		if (defaultErrorView != null) {
			this.defaultErrorView = defaultErrorView;
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		prepareExceptionStatusCodeMap();
	}

	protected void prepareExceptionStatusCodeMap() {
		// Defaults are filled in only when no map, or an empty one, was configured; supplying any
		// map replaces this whole table, including the Throwable catch-all.
		if (ZCollectionUtils.isEmpty(exceptionStatusCodeMap)) {
			exceptionStatusCodeMap = new HashMap<Class<?>, Integer>();
			// Throwable maps to 500; the other entries below map client, lookup, lock, auth, and
			// license exceptions to 400, 404, 401, or 403.
			exceptionStatusCodeMap.put(Throwable.class, HttpStatus.INTERNAL_SERVER_ERROR.value());
			exceptionStatusCodeMap.put(SessionException.class, HttpStatus.BAD_REQUEST.value());

			exceptionStatusCodeMap.put(ExpiredCaptchaException.class, HttpStatus.BAD_REQUEST.value());
			exceptionStatusCodeMap.put(ExpiredEncryptionKeyException.class, HttpStatus.BAD_REQUEST.value());
			exceptionStatusCodeMap.put(IncorrectCaptchaAnswerException.class, HttpStatus.BAD_REQUEST.value());
			exceptionStatusCodeMap.put(BadRequestException.class, HttpStatus.BAD_REQUEST.value());
			exceptionStatusCodeMap.put(BadFormatPasswordException.class, HttpStatus.BAD_REQUEST.value());

			exceptionStatusCodeMap.put(DataNotFoundException.class, HttpStatus.NOT_FOUND.value());
			exceptionStatusCodeMap.put(StaleStateException.class, HttpStatus.NOT_FOUND.value());
			exceptionStatusCodeMap.put(ObjectOptimisticLockingFailureException.class, HttpStatus.NOT_FOUND.value());
			exceptionStatusCodeMap.put(OptimisticLockException.class, HttpStatus.NOT_FOUND.value());
			exceptionStatusCodeMap.put(UnauthorizedException.class, HttpStatus.UNAUTHORIZED.value());
			exceptionStatusCodeMap.put(UnauthenticatedException.class, HttpStatus.UNAUTHORIZED.value());
			exceptionStatusCodeMap.put(IncorrectCredentialsException.class, HttpStatus.FORBIDDEN.value());
			exceptionStatusCodeMap.put(UnknownAccountException.class, HttpStatus.FORBIDDEN.value());
			exceptionStatusCodeMap.put(DisabledAccountException.class, HttpStatus.FORBIDDEN.value());
			exceptionStatusCodeMap.put(LockedAccountException.class, HttpStatus.FORBIDDEN.value());
			exceptionStatusCodeMap.put(AbnormalUserStateException.class, HttpStatus.FORBIDDEN.value());

			exceptionStatusCodeMap.put(LicenseExpiredException.class, HttpStatus.FORBIDDEN.value());
		}
	}

	@Override
	protected void logException(Exception ex, HttpServletRequest request) {
		if (logger.isWarnEnabled()) {
			// Logs through this class's own logger at warn level with the stack trace attached,
			// and only when warn is enabled.
			logger.warn(buildLogMessage(ex, request), ex);
		}
	}
	
	@Override
	protected ModelAndView doResolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		// The exception is stored and the status is set before any view is chosen, so every path,
		// including the translator-less fallback, gets both.
		request.setAttribute(REQ_ATT_EXCEPTION, ex);
		setResponseStatus(request, response, handler, ex);

		HandlerMethod handlerMethod = null;
		AbstractCtrller ctrller = null;
		if (handler instanceof HandlerMethod) {
			handlerMethod = (HandlerMethod)handler;
		}
		// The controller is used only when the handler is a HandlerMethod whose bean type extends
		// AbstractCtrller; other handlers fall back to the injected translator.
		if (handlerMethod != null && AbstractCtrller.class.isAssignableFrom(handlerMethod.getBeanType())) {
			ctrller = (AbstractCtrller)handlerMethod.getBean();
		}
		
		ControllerExceptionTranslator exTrans = null;
		if (ctrller != null) {
			// A controller that returns a null translator does not fall back to the injected one;
			// it gets the default view and ZMessages.failure.
			exTrans = ctrller.getExceptionTranslator();
		} else {
			exTrans = exceptionTranslator;
		}
		if (exTrans != null) {
			return doResolveZCtrllerException(request, response, exTrans, ex);
		} else {
			return new ModelAndView(defaultErrorView, DEFAULT_ERR_MSG_KEY, ZMessages.failure);
		}
	}

	protected void setResponseStatus(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		// The class is looked up through ZWebUtils.getClassMappedValue; a null result leaves the
		// default of 500.
		Integer statusCode = (Integer)ZWebUtils.getClassMappedValue(exceptionStatusCodeMap, ex.getClass());
		if (statusCode != null) {
			response.setStatus(statusCode);
			
		} else {
			response.setStatus(defaultStatusCode);
		}
	}
	
	/**
	 * Determines the view name to use for the given exception,
	 * searching the exception view map.
	 * @return the view name, or the default error view if none found
	 */
	protected String findMatchingViewName(Exception ex) {
		String viewName = (String)ZWebUtils.getClassMappedValue(exceptionViewMap, ex.getClass());
		return (viewName != null) ? viewName : defaultErrorView;
	}

	protected ModelAndView doResolveZCtrllerException(
			HttpServletRequest request, HttpServletResponse response,
			ControllerExceptionTranslator exceptionTranslator,
			Exception ex) {
		String viewName = findMatchingViewName(ex);
		ModelAndView mv = new ModelAndView(viewName);
		// The translator parameter shadows the field, so the message comes from the controller's
		// translator when one was chosen.
		mv.addObject(DEFAULT_ERR_MSG_KEY, exceptionTranslator.getReadableMessage(ex));
		
		return mv;
	}
}
