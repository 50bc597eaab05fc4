/*
 * Holds shared message texts in public static String fields, which a Spring-managed Holder bean
 * fills from the MessageSource bean named by BEAN_ID once injection finishes. Holder also stores
 * itself in the static holder field so code can reach that MessageSource later. Until Holder
 * initializes, both the holder field and every message field read null.
 */
package bralabex.web;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;

import bralabex.core.util.ZReflectionUtils;

public abstract class ZMessages {

	public static final String BEAN_ID = "zmessages";

	private static Holder holder;

	private ZMessages() {
	}

	public static Holder getHolder() {
		return holder;
	}

	public static class Holder implements InitializingBean {
		@Resource(name = BEAN_ID)
		private MessageSource source;

		/**
		 * @return the source
		 */
		public MessageSource getSource() {
			return source;
		}

		public void afterPropertiesSet() throws Exception {
			initZMessagesFields();
		}

		/**
		 * Init field public static String xxx with values in message source
		 */
		private void initZMessagesFields() {
			ZMessages.holder = this;

			// getFields returns only public fields, so the non-final check drops BEAN_ID and each
			// remaining String field's own name serves as its message key, e.g. field staleState
			// is loaded from key "staleState".
			for (Field field : ZMessages.class.getFields()) {
				if (!Modifier.isFinal(field.getModifiers()) //
						&& Modifier.isPublic(field.getModifiers()) //
						&& field.getType() == String.class) {

					String value = source.getMessage(field.getName(), null, null);

					// The target object is null because every field set here is static.
					ZReflectionUtils.setFieldValue(field, null, value);
				}
			}
		}
	}

	public static String success;
	public static String failure;

	public static String badRequest;
	public static String unauthorized;

	/**
	 * Besides unauthorized (access denied), there is unauthenticated.
	 */
	public static String unauthenticated;

	public static String dataNotFound;

	public static String staleState;
	public static String incorrectUserPassword;
	public static String incorrectCurrentPassword;
	public static String disabledUser;
	public static String lockedUser;
	public static String abnormalUserState;
	public static String duplicateName;
	public static String duplicateUser;

	public static String badFormatData;
	public static String invalidData;
	public static String incorrectCaptchaAnswer;

	public static String sessionExpired;
	public static String captchaExpired;
	public static String encryptionKeyExpired;
	public static String licenseExpired;
}
