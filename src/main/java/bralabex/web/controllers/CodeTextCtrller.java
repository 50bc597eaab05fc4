/*
 * Serves code-table lookups over HTTP under two base paths. Every endpoint accepts GET and POST
 * and passes the request and its parameters straight to a CodeTextHandler, then returns the
 * handler's result as the response body. Spring calls afterPropertiesSet once autowiring is done,
 * and at that point it installs DefaultCodeTextHandler if no handler bean was injected.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import bralabex.web.controllers.support.DefaultCodeTextHandler;

/**
 * Both base paths route to this controller, so a client may use either casing of the segment.
 */
@RequestMapping({ CodeTextCtrller.URI_CTRLLER, "/bralabex/codetext" })
@Controller
public class CodeTextCtrller extends AbstractCtrller implements InitializingBean {

	public static final String URI_CTRLLER = "/bralabex/codeText";

	// Optional injection lets the context start without a CodeTextHandler bean, and
	// afterPropertiesSet then supplies the default.
	@Autowired(required = false)
	private CodeTextHandler handler;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after autowiring, so the null check sees the injection outcome, and no endpoint
		// ever sees a null handler.
		if (handler == null)
			handler = new DefaultCodeTextHandler();
	}

	// tableName is required here, so Spring rejects a request without it before the handler is
	// called.
	@RequestMapping(value = "get", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody Object get(HttpServletRequest request, @RequestParam String tableName) {
		return handler.get(request, tableName);
	}

	// Parameters without annotations bind by name as optional simple values, so tableName and id
	// may reach the handler as null.
	@RequestMapping(value = "getById", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody Object getById(HttpServletRequest request, String tableName, String id) {
		return handler.getById(request, tableName, id);
	}
	
	@RequestMapping(value = "getByCode", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody Object getByCode(HttpServletRequest request, String tableName, @RequestParam(required = false) String code) {
		return handler.getByCode(request, tableName, code);
	}
	
	// parentCode is null when the parameter is absent, and the handler decides what that means.
	@RequestMapping(value = "getChildren", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody Object getChildren(HttpServletRequest request, @RequestParam String tableName,
			@RequestParam(value = "parentCode", required = false) String parentCode) {
		return handler.getChildren(request, tableName, parentCode);
	}
	
	@RequestMapping(value = "getItemsWithCodePrefix", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody Object getItemsWithCodePrefix(HttpServletRequest request, @RequestParam String tableName,
			@RequestParam(required = false) String codePrefix) {
		return handler.getItemsWithCodePrefix(request, tableName, codePrefix);
	}
	
	@RequestMapping(value = "fuzzyQuery", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody Object fuzzyQuery(HttpServletRequest request, @RequestParam String tableName,
			@RequestParam(required = false) String keyword) {
		return handler.fuzzyQuery(request, tableName, keyword);
	}
	
	// Exposed as refreshCaches and returns no value, so the response body is empty once the
	// handler has evicted the table's cache.
	@RequestMapping(value = "refreshCaches", method = { RequestMethod.POST, RequestMethod.GET })
	public @ResponseBody void evictFromCentralCache(HttpServletRequest request, @RequestParam String tableName) {
		handler.evictFromCentralCache(request, tableName);
	}
}
