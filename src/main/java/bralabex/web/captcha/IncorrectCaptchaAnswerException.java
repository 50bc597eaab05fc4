/*
 * Shiro authentication failure for a wrong captcha answer, whose readable message is taken from
 * ZMessages.incorrectCaptchaAnswer.
 */
package bralabex.web.captcha;

import org.apache.shiro.authc.AuthenticationException;

import bralabex.core.ReadableException;
import bralabex.web.ZMessages;

public class IncorrectCaptchaAnswerException extends AuthenticationException implements ReadableException {

	@Override
	public String getReadableMessage() {
		return ZMessages.incorrectCaptchaAnswer;
	}

}
