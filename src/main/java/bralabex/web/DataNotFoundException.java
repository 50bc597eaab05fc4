/*
 * Unchecked exception for a requested record that cannot be found; it carries an optional readable
 * message, separate from the exception message, that callers set after construction.
 */
package bralabex.web;

import java.io.Serializable;

import bralabex.core.ReadableException;

/**
 * 没有找到用户所需要的数据
 * 
 */
public class DataNotFoundException extends RuntimeException implements ReadableException {
	private String readableMessage;

	public DataNotFoundException() {
		super();
	}

	/**
	 * The message reads "could not find [<class name>] with id [<id>]"; a null class or id prints
	 * as the word null instead of failing.
	 */
	public DataNotFoundException(Class<?> entityClass, Serializable id) {
		super(String.format("could not find [%s] with id [%s]",
				entityClass != null ? entityClass.getName() : "null",
				id != null ? id : "null"));
	}

	public DataNotFoundException(String msg) {
		super(msg);
	}

	public DataNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public String getReadableMessage() {
		// Stays null until setReadableMessage is called, because no constructor sets it.
		return readableMessage;
	}

	/**
	 * 设置可读的错误信息。对外打印信息、及跳转到错误页面时，优先使用这里的消息。
	 */
	public void setReadableMessage(String readableMessage) {
		this.readableMessage = readableMessage;
	}
}
