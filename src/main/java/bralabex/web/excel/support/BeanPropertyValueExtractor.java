/*
 * Reads one cell value from an entity for a named property. A property path containing extData is
 * read by a script closure, and any other path by a property accessor. The evaluator is built on
 * first use and cached by property string, so later rows reuse it. Failures caused by reading
 * through a null or undefined intermediate value are swallowed and yield null, while other
 * failures are logged and rethrown. Strings are HTML-unescaped, and booleans read by an accessor
 * may be rendered through a JsonBooleanFormat annotation.
 */
package bralabex.web.excel.support;

import java.util.Date;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.expression.spel.SpelMessage;
import org.springframework.format.annotation.DateTimeFormat;

import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.web.jackson.annotation.JsonBooleanFormat;
import bralabex.core.util.DatetimeScale;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.SimplePropertyInfo;
import bralabex.web.excel.RowCellValueExtractor;

public class BeanPropertyValueExtractor implements RowCellValueExtractor {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static final String ROOT_OBJECT_VAR = "_root";

	/**
	 * Cache of evaluators keyed only by the property string, so the entry built for the first
	 * entity's class is reused for every later entity with that property.
	 */
	private final Map<String, Object> evaluatorMap = ZCollectionUtils.stringMap();

	@Override
	public Object extract(Object entity, String property) {
		if (entity == null) {
			return null;
		}
		Object evaluator = evaluatorMap.get(property);
		if (evaluator == null) {
			if (property.contains("extData")) {// 处理扩展字段
				// For a property extData.code the body passed in is "return _root.extData.code ;",
				// and _root is bound to the current entity on each call.
				String closure = JavaScriptingEvaluator.getClosureDefinition("_root", new StringBuilder("return ").append(ROOT_OBJECT_VAR).append(".").append(property).append(" ;").toString());
				evaluator = new JavaScriptingEvaluator(closure, false);
			} else {
				evaluator = SimplePropertyInfo.getInfo(entity.getClass(), property);
			}
			evaluatorMap.put(property, evaluator);
		}
		Object value = null;
		try {
			if (evaluator instanceof JavaScriptingEvaluator) {
				ScriptContext scriptContext = ((JavaScriptingEvaluator) evaluator).getEngine().getContext();
				// The binding must come before eval because the closure reads _root from the
				// engine context.
				scriptContext.setAttribute(ROOT_OBJECT_VAR, entity, ScriptContext.ENGINE_SCOPE);
				value = ((JavaScriptingEvaluator) evaluator).eval();
			} else {
				value = ((SimplePropertyInfo) evaluator).eval(entity);
			}
		} catch (Exception e) {
			// An ignorable error leaves value null, so a missing intermediate object gives an
			// empty cell instead of aborting the row.
			if (false == canIgnore(e)) {
				if (logger.isErrorEnabled()) {
					logger.error(new StringBuilder("failed to eval [").append(property).append("] with root object : ").append(entity).toString(), e);
				}
				throw e;
			}
		}
		if (value instanceof String) {
			return ZStringUtils.unescapeHtml4((String) value);
		} else if (value instanceof Boolean) {
			// Only property-accessor evaluators can carry the format annotation, so script results
			// fall back to "true" or "false".
			return (evaluator instanceof AbstractPropertyInfo) ? convertBooleanToString((AbstractPropertyInfo) evaluator, (Boolean) value) : value.toString();
		} else {
			return value;
		}
	}

	/**
	 * Walks the whole cause chain, so a null-navigation failure wrapped by another exception is
	 * still recognised. Script errors are matched by message text and SpEL errors by message code.
	 */
	protected boolean canIgnore(final Exception e) {
		Throwable error = e;
		while (error != null) {
			if (error instanceof ScriptException) {
				String msg = error.getMessage();
				if (msg != null && (msg.contains(" of null ") || msg.contains(" from null") || msg.contains(" from undefined"))) {
					return true;
				}
			} else if (error instanceof SpelEvaluationException) {
				if (((SpelEvaluationException) error).getMessageCode() == SpelMessage.PROPERTY_OR_FIELD_NOT_READABLE_ON_NULL) {
					return true;
				}
			}
			error = error.getCause();
		}
		return false;
	}

	protected String convertBooleanToString(final AbstractPropertyInfo info, final Boolean value) {
		// Assumes the info is a SimplePropertyInfo; any other subtype throws ClassCastException
		// here.
		SimplePropertyInfo simpleFieldInfo = (SimplePropertyInfo) info;
		JsonBooleanFormat format = simpleFieldInfo.getAnnotationFromLeaf(JsonBooleanFormat.class);
		if (format != null) {
			return value.booleanValue() ? format.trueText() : format.falseText();
		}
		return value.toString();
	}

	protected String convertDateToString(final AbstractPropertyInfo info, final Date value) {
		SimplePropertyInfo simpleFieldInfo = (SimplePropertyInfo) info;
		DateTimeFormat format = simpleFieldInfo.getAnnotationFromLeaf(DateTimeFormat.class);
		if (format != null) {
			return ZDateUtils.format(value, format.pattern());
		}
		// Without a DateTimeFormat annotation on the leaf property, the date is formatted at day
		// scale.
		return DatetimeScale.DAY.format(value);
	}

}
