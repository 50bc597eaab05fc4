/*
 * Offers validation helpers that page rule scripts call. Each helper returns null when the check
 * passes and the failure message when it fails. A failure is also written to the ActionResult
 * bound as "actionResult" in the current script bindings, if there is one. unique queries the
 * injected readWriteDao to look for another entity with the same property values.
 */
package bralabex.web.rule;

import java.util.Objects;

import javax.script.Bindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.web.ZMessages;
import bralabex.web.controllers.ActionResult;

/**
 * 页面规则中可调用的常用校验方法
 */
public class Rules {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	protected CommonDao readWriteDao;

	/**
	 * @return the readWriteDao
	 */
	public CommonDao getDao() {
		return readWriteDao;
	}

	public org.slf4j.Logger getLogger() {
		return logger;
	}

	protected ActionResult getBindingActionResult() {
		// Returns null when no script bindings are current or "actionResult" is missing or not an
		// ActionResult; the helpers then only return their message.
		Bindings bindings = JavaScriptingEvaluator.getCurrentBindings();
		Object actionResult = bindings != null ? bindings.get("actionResult") : null;
		if (actionResult instanceof ActionResult) {
			return (ActionResult) actionResult;
		}
		return null;
	}

	/**
	 * 调用失败, 调用者应该直接返回
	 * 
	 * @param failureMsg
	 * @return failureMsg 自身, 方便判断或扩展
	 */
	public String onFailure(String failureMsg) {
		if (failureMsg == null) {
			// A null message is replaced by ZMessages.invalidData, so a failing check always
			// returns a message.
			failureMsg = ZMessages.invalidData;
		}
		ActionResult actionResult = getBindingActionResult();
		if (actionResult != null) {
			// Earlier messages are cleared only on the first failure, while the result still
			// reports success, so they are not mixed with failure messages; later failures append.
			if (actionResult.getSuccess()) {
				actionResult.clearMessage();
			}

			actionResult.setSuccess(false);
			if (failureMsg != null) {
				actionResult.addFailure(failureMsg);
			}
		}
		return failureMsg;
	}

	public String check(boolean condition, String failureMsg) {
		return condition ? null : onFailure(failureMsg);
	}

	public String notEmpty(String strToTest, String failureMsg) {
		return ZStringUtils.notEmpty(strToTest) ? null : onFailure(failureMsg);
	}

	public String allNotEmpty(String failureMsg, String... strsToTest) {
		// A null or empty argument list counts as a failure.
		if (strsToTest == null || strsToTest.length == 0) {
			return onFailure(failureMsg);
		}

		for (String item : strsToTest) {
			// Stops at the first empty string; the message is recorded once whichever value is
			// empty.
			if (ZStringUtils.isEmpty(item)) {
				return onFailure(failureMsg);
			}
		}
		return null;
	}

	/**
	 * 唯一索引验证
	 * 
	 * @param entity
	 * @param propertyNamesAndErrMsg
	 *            属性名, 最后一个为错误信息
	 */
	public String unique(final UuidEntity entity, String... propertyNamesAndErrMsg) {
		if (entity == null) {
			throw new NullPointerException("[entity] is required");
		} else if (propertyNamesAndErrMsg == null) {
			throw new NullPointerException("[propertyNamesAndErrMsg] is required");
		} else if (propertyNamesAndErrMsg.length < 2) {
			// The last argument is the error message, so at least one property name must come
			// before it.
			throw new IllegalArgumentException("propertyNamesAndErrMsg.length must be greater than 1");
		}

		CachedIntrospectionResultsProxy pds = CachedIntrospectionResultsProxy.forClass(ZReflectionUtils.findOriginalClass(entity.getClass()));
		String entityName = entity.getClass().getSimpleName();

		Object[] propertyValues = new Object[propertyNamesAndErrMsg.length - 1];
		// For example, unique(user, "name", "org", "duplicate") on a User builds "select id from
		// User where name = ?1 and org = ?2" with the two property values as positional
		// parameters.
		StringBuilder ql = new StringBuilder(64 + entityName.length() + propertyNamesAndErrMsg.length * 10);
		ql.append("select id from ").append(entityName).append(" where ");
		for (int i = 0; i < propertyValues.length; i++) {
			if (i > 0) {
				ql.append(" and ");
			}

			ql.append(propertyNamesAndErrMsg[i]).append(" = ?").append(i + 1);
			propertyValues[i] = pds.getPropertyValue(entity, propertyNamesAndErrMsg[i]);
		}
		Object r = readWriteDao.findFirst(Object.class, ql.toString(), propertyValues);
		// A match carrying the entity's own id is not a conflict, so saving an existing entity
		// unchanged passes. Only the first id returned is compared.
		if (r != null && !Objects.equals(entity.getId(), r)) {
			return onFailure(propertyNamesAndErrMsg[propertyNamesAndErrMsg.length - 1]);
		}
		return null;
	}
}
