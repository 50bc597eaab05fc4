/*
 * Unchecked exception that checkAnswer throws when the session holds no captcha answer.
 */
package bralabex.web.captcha;

public class ExpiredCaptchaException extends RuntimeException {

}
