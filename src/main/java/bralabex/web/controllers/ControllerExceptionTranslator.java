/*
 * Turns an exception, or only an exception type, into a displayable message.
 */
package bralabex.web.controllers;

public interface ControllerExceptionTranslator {

	public String getReadableMessage(Throwable e);
	
	public String getReadableMessage(Class<?> ex);
}
