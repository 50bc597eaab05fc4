/*
 * Strategy behind CodeTextCtrller. Each method gets the current request and a table name and
 * returns an object that the controller writes out as the response body.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;

/**
 * 处理代码表数据
 */
public interface CodeTextHandler {

	Object get(HttpServletRequest request, String tableName);

	Object getById(HttpServletRequest request, String tableName, String id);

	/**
	 * The code and other lookup keys may arrive as null, because the controller maps them as
	 * optional parameters.
	 */
	Object getByCode(HttpServletRequest request, String tableName, String code);

	Object getChildren(HttpServletRequest request, String tableName, String parentCode);

	Object getItemsWithCodePrefix(HttpServletRequest request, String tableName, String codePrefix);

	Object fuzzyQuery(HttpServletRequest request, String tableName, String keyword);

	/**
	 * Remove single code text table cache.
	 * 
	 * @param request
	 * @param tableName
	 */
	void evictFromCentralCache(HttpServletRequest request, String tableName);
}
