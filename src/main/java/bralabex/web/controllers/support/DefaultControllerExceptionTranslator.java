/*
 * Turns exceptions into user-facing message text. Once Spring has set the properties,
 * afterPropertiesSet fills the class-to-message map with defaults if none was injected, then
 * copies the extension map on top. getReadableMessage takes a ReadableException's own text first.
 * Otherwise it looks up the exception class in that map and falls back to ZMessages.failure. In
 * development mode it appends an HTML summary of the cause chain, using <br> breaks, to that text.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.OptimisticLockException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.session.SessionException;
import org.hibernate.StaleStateException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.util.Assert;

import bralabex.core.ReadableException;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.DataNotFoundException;
import bralabex.sysmgt.BadFormatPasswordException;
import bralabex.sysmgt.DuplicateNameException;
import bralabex.sysmgt.DuplicateUserException;
import bralabex.sysmgt.auth.AbnormalUserStateException;
import bralabex.sysmgt.license.LicenseExpiredException;
import bralabex.sysmgt.support.ExpiredEncryptionKeyException;
import bralabex.web.BadRequestException;
import bralabex.web.ZMessages;
import bralabex.web.captcha.ExpiredCaptchaException;
import bralabex.web.captcha.IncorrectCaptchaAnswerException;
import bralabex.web.controllers.ControllerExceptionTranslator;
import bralabex.web.util.ZWebUtils;

public class DefaultControllerExceptionTranslator implements ControllerExceptionTranslator, InitializingBean
{
	@Autowired
	protected ZMessages.Holder messagesHolder;
	/**
	 * Maps exception classes to message text. It is either injected through the setter or replaced
	 * with the defaults when empty, and getReadableMessage(Class) reads it.
	 */
	protected Map<Class<?>, String> exceptionMessages;
	/**
	 * Each entry is put into exceptionMessages after the defaults are prepared, so it overrides
	 * any default for the same class.
	 */
	protected Map<Class<?>, String> exceptionMessagesExtension;
	/**
	 * When true, messages also carry the exception chain, with the class, message and top frame of
	 * each cause.
	 */
	protected boolean isDevelopment;

	public void setExceptionMessages(Map<Class<?>, String> exceptionMessages)
	{
		this.exceptionMessages = exceptionMessages;
	}

	public void setExceptionMessagesExtension(Map<Class<?>, String> exceptionMessagesExtension)
	{
		this.exceptionMessagesExtension = exceptionMessagesExtension;
	}

	public void setIsDevelopment(boolean isDevelopment)
	{
		this.isDevelopment = isDevelopment;
	}

	public boolean getIsDevelopment()
	{
		return isDevelopment;
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		prepareExceptionMessages();
	}
	
	/**
	 * Order matters: defaults are installed only when no map was supplied, and the extension
	 * entries are applied afterwards so they win over both injected and default entries.
	 */
	protected void prepareExceptionMessages()
	{
		if(ZCollectionUtils.isEmpty(exceptionMessages))
		{
			setDefaultExceptionMessages();
		}

		if (ZCollectionUtils.notEmpty(exceptionMessagesExtension))
		{
			for (Map.Entry<Class<?>, String> entry : exceptionMessagesExtension.entrySet())
			{
				exceptionMessages.put(entry.getKey(), entry.getValue());
			}
			return;
		}
	}

	/**
	 * Replaces the map entirely. Several types share one message: the three stale-state and
	 * optimistic-lock types all map to staleState, and unknown account and incorrect credentials
	 * both map to incorrectUserPassword. Throwable maps to the generic failure text.
	 */
	protected void setDefaultExceptionMessages()
	{
		exceptionMessages = new HashMap<>(32);
		exceptionMessages.put(Throwable.class, ZMessages.failure);
		exceptionMessages.put(SessionException.class, ZMessages.sessionExpired);
		exceptionMessages.put(ExpiredCaptchaException.class, ZMessages.captchaExpired);
		exceptionMessages.put(ExpiredEncryptionKeyException.class, ZMessages.encryptionKeyExpired);
		exceptionMessages.put(IncorrectCaptchaAnswerException.class, ZMessages.incorrectCaptchaAnswer);
		exceptionMessages.put(BadRequestException.class, ZMessages.badRequest);
		exceptionMessages.put(DataNotFoundException.class, ZMessages.dataNotFound);
		exceptionMessages.put(StaleStateException.class, ZMessages.staleState);
		exceptionMessages.put(ObjectOptimisticLockingFailureException.class, ZMessages.staleState);
		exceptionMessages.put(OptimisticLockException.class, ZMessages.staleState);
		exceptionMessages.put(UnauthorizedException.class, ZMessages.unauthorized);
		exceptionMessages.put(UnauthenticatedException.class, ZMessages.unauthenticated);
		exceptionMessages.put(IncorrectCredentialsException.class, ZMessages.incorrectUserPassword);
		exceptionMessages.put(UnknownAccountException.class, ZMessages.incorrectUserPassword);
		exceptionMessages.put(DisabledAccountException.class, ZMessages.disabledUser);
		exceptionMessages.put(LockedAccountException.class, ZMessages.lockedUser);
		exceptionMessages.put(AbnormalUserStateException.class, ZMessages.abnormalUserState);
		exceptionMessages.put(DuplicateNameException.class, ZMessages.duplicateName);
		exceptionMessages.put(DuplicateUserException.class, ZMessages.duplicateUser);
		exceptionMessages.put(BadFormatPasswordException.class, ZMessages.badFormatData);
		exceptionMessages.put(LicenseExpiredException.class, ZMessages.licenseExpired);
	}

	@Override
	public String getReadableMessage(Throwable exception)
	{
		// A null exception fails here with IllegalArgumentException instead of producing a
		// message.
		Assert.notNull(exception, "[exception] is required");

		String readableMsg = null;
		if (exception instanceof ReadableException)
		{
			readableMsg = ((ReadableException) exception).getReadableMessage();
		}

		// A ReadableException whose own message is null or empty still gets a message, taken from
		// the class mapping.
		if (ZStringUtils.isEmpty(readableMsg))
		{
			readableMsg = getReadableMessage(exception.getClass());
		}

		if (isDevelopment)
		{
			StringBuilder sb = ZStringUtils.sb(800).append(readableMsg);
			appendReadableCallStack(sb, exception);
			return sb.toString();
		}
		
		return readableMsg;
	}

	@Override
	public String getReadableMessage(Class<?> exceptionClass)
	{
		Assert.notNull(exceptionClass, "[exceptionClass] is required");

		// A missing mapping yields null from the lookup, so the generic failure message is used
		// instead.
		String msg = (String) ZWebUtils.getClassMappedValue(exceptionMessages, exceptionClass);
		return msg != null ? msg : ZMessages.failure;
	}
	
	/**
	 * Skips the whole summary when the top exception is an authentication, captcha-expiry or
	 * encryption-key-expiry exception. Only the top exception is checked, not its causes.
	 */
	private void appendReadableCallStack(StringBuilder sb, Throwable topException)
	{
		if (topException instanceof AuthenticationException
			|| topException instanceof ExpiredCaptchaException
			|| topException instanceof ExpiredEncryptionKeyException )
		{
			return;
		}

		// At most four throwables are printed. For a chain A→B→C→D→E→F of six, stack has six
		// entries and toShow becomes A, B, E, F, with an omission notice placed between B and E.
		final int maxCallsToShow = 4;
		final int half = maxCallsToShow / 2;

		// The separator is added only when the message text before it is non-empty.
		if(sb.length() > 0)
		{
			sb.append("<br>");
		}
		
		List<Throwable> stack = new ArrayList<>(maxCallsToShow * 2);
		for (Throwable ex = topException; ex != null; ex = ex.getCause())
		{
			stack.add(ex);
		}

		boolean ignoreSomeExceptions = stack.size() > maxCallsToShow;
		List<Throwable> toShow = null;
		
		if(ignoreSomeExceptions)
		{
			toShow = new ArrayList<>(maxCallsToShow);
			
			for(int i = 0; i < half; i++)
			{
				toShow.add(stack.get(i));
			}
			
			for(int i = stack.size() - half; i < stack.size(); i++)
			{
				toShow.add(stack.get(i));
			}
		}
		else
		{
			toShow = stack;
		}
		
		int idx = -1;
		String exMsg;
		for (Throwable ex : toShow)
		{
			idx++;
			
			// When idx reaches half (2), the notice that part of the call stack was left out is
			// written before the third shown entry. The regular "caused by" marker below still
			// follows it.
			if(ignoreSomeExceptions && idx == half)
			{
				sb.append("caused by ==========>")
				.append("<br>").append(ZStringUtils.NEW_LINE)
				.append("call stack太深，此处略去了部分调用...")
				.append("<br>");
			}
			
			if (idx > 0)
			{
				sb.append("caused by ==========>")
				.append("<br>").append(ZStringUtils.NEW_LINE);
			}

			sb.append(ex.getClass().getName()).append("<br>");

			exMsg = ex.getMessage();
			if (exMsg != null)
			{
				sb.append("[ ").append(exMsg).append(" ]").append("<br>");
			}

			// Only the top frame of each throwable is shown: its file name, the line number unless
			// the method is native, and the method name.
			StackTraceElement[] elements = ex.getStackTrace();
			if (elements.length > 0)
			{
				StackTraceElement element0 = elements[0];
				sb.append(element0.getFileName());
				
				if(!element0.isNativeMethod())
				{
					sb.append("，第 ").append(element0.getLineNumber()).append(" 行");
				}
				
				sb.append("，").append(element0.getMethodName()).append("(...)").append("<br>");
			}
		}
	}
}
