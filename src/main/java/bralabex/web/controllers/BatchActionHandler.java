/*
 * Offers an extension point for batch actions; its default handle does nothing, so implementations
 * override it.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;

import bralabex.web.service.CommonService;

/** 为后台处理batch类的action提供的程序扩展点 */
public interface BatchActionHandler {

	default void handle(HttpServletRequest request, ActionResult actionResult, CommonService service, Class<?> entityClass, String ids) {}
}
