/*
 * Builds a name-to-value map for programs from three sources, in order: the current HTTP request,
 * the current user principal, and a per-thread map set through setThreadBindings. Later sources
 * are added with put or putAll, so a thread binding overrides a request or user entry with the
 * same key. Within the request, the JSON bindings parameter overrides plain parameters and the
 * bindings attribute overrides both. Each getBindings call builds a fresh map, and programContext
 * is not used.
 */
package bralabex.web.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;

import bralabex.core.util.ProgramBindingsProvider;
import bralabex.core.util.ZCollectionUtils;
import bralabex.data.jackson.JacksonUtils;
import bralabex.sysmgt.auth.UserPrincipal;

public class SimpleProgramBindingsProvider implements ProgramBindingsProvider {
	
	/**
	 * Bindings stay on the thread until setThreadBindings(null) removes them.
	 */
	private static ThreadLocal<Map> currentBindings = new ThreadLocal<Map>();
	
	public static void setThreadBindings(Object data) {
		if (data instanceof Map) {
			// A Map is stored as given, not copied.
			currentBindings.set((Map)data);
			return;
		}
		if (data instanceof Object[]) {
			Object[] a = (Object[]) data;
			// The array is read as key-value pairs; for example, {"a", 1, "b", 2} gives a→1 and
			// b→2. An odd length is rejected.
			if (a.length % 2 != 0) throw new IllegalArgumentException("length of the given array must be an even number");
			Map map = new HashMap(a.length+2);
			for (int i = 0; i < a.length; i+=2) {
				map.put(a[i], a[i+1]);
			}
			currentBindings.set(map);
			return;
		}
		// Only null clears the bindings; any other type is rejected.
		if (data != null) {
			throw new IllegalArgumentException("unsupported data : "+data);
		}
		currentBindings.remove();
	}

	public Map<String, Object> getBindings() {
		return getBindings(null);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public Map<String, Object> getBindings(Object programContext) {
		Map<String, Object> bindings = ZCollectionUtils.stringMap();
		addEntriesFromRequest(bindings);
		addEntriesFromUserPrincipal(bindings);
		addEntriesFromThread(bindings);
		return bindings;
	}
	
	/**
	 * 增加request中相关值
	 */
	@SuppressWarnings("unchecked")
	protected HttpServletRequest addEntriesFromRequest(Map<String, Object> bindings) {
		// Outside a request nothing is added, and null is returned.
		HttpServletRequest request = ZWebUtils.getCurrentRequest(false);
		
		//request parameters
		if (request == null) return null;
		for (Map.Entry<String, String[]> entry: request.getParameterMap().entrySet()) {
			String[] pValue = entry.getValue();
			if (pValue == null || pValue.length == 0) continue;
			// A single-valued parameter binds as a String, and a multi-valued one as the whole
			// String[].
			if (pValue.length == 1) {
				bindings.put(entry.getKey(), pValue[0]);
				continue;
			}
			bindings.put(entry.getKey(), pValue);
		}
		//bindings from parameter
		String maybeJson = request.getParameter("bindings");
		// A "bindings" parameter is HTML-unescaped and parsed as JSON, and any parse error is
		// silently ignored.
		if (maybeJson != null) {
			try {
				Map map = JacksonUtils.toObject(StringEscapeUtils.unescapeHtml4(maybeJson), Map.class);
				if (map != null) bindings.putAll(map);
			} catch (Exception e) {
			}
		}
		//bindings from attribute
		Object attValue = request.getAttribute("bindings");
		// A Map stored under the "bindings" request attribute is applied last among the request
		// sources.
		if (attValue instanceof Map) {
			bindings.putAll((Map) attValue);
		}
		return request;
	}
	
	/**
	 * 增加当前用户相关值
	 */
	protected UserPrincipal addEntriesFromUserPrincipal(Map<String, Object> bindings) {
		//当前用户相关数据
		UserPrincipal userPrincipal = UserPrincipal.getCurrent(false);
		// This entry is bound under "userPrincipal" only when a current user exists.
		if (userPrincipal != null) {
			bindings.put("userPrincipal", userPrincipal);
		}
		return userPrincipal;
	}
	
	/**
	 * 增加从当前线程中获得值
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Map addEntriesFromThread(Map<String, Object> bindings) {
		Map map = currentBindings.get();
		if (map != null) {
			bindings.putAll(map);
		}
		return map;
	}
	
}
