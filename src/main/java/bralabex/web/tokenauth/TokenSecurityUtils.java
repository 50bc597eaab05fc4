/*
 * Request-scoped store for the claims of a verified token. The map is kept as one request
 * attribute and the getters read it back. getUsername takes the "sub" claim, which the
 * authenticators fill with the username.
 */
package bralabex.web.tokenauth;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * API 安全验证相关工具类
 */
public abstract class TokenSecurityUtils {

	private TokenSecurityUtils() {
	    // 不支持创建本类实例
	}


	/**
	 * 在 requet中传递token内容的属性名。 key 为：bralabex.web.api.token.contents
	 */
	public static final String REQ_ATT_TOKEN_CONTENTS = "bralabex.web.api.token.contents";


	/**
	 * 设置token内容
	 * 
	 * @param request
	 * @param contents
	 */
	public static void setTokenContents(HttpServletRequest request, Map<?, ?> contents) {
	    // A null map is replaced by an empty one, so once this has run the attribute is never null
	    // and lookups simply return null per key.
	    if (contents == null) {
	        contents = Collections.emptyMap();
	    }
	    request.setAttribute(REQ_ATT_TOKEN_CONTENTS, contents);
	}

	/**
	 * 获取token内容
	 * 
	 * @param request
	 * @return 如果从未设置过，返回 null。
	 */
	public static Map<?, ?> getTokenContents(HttpServletRequest request) {
		return (Map<?, ?>) request.getAttribute(REQ_ATT_TOKEN_CONTENTS);
	}


	/**
	 * 从token中获取属性
	 * 
	 * @param request
	 * @param propertyName
	 * @return 如果token尚未生成，返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getTokenProperty(HttpServletRequest request, String propertyName) {
		Map<?, ?> contents = getTokenContents(request);
		// The cast is unchecked, so asking for the wrong type fails with a ClassCastException at
		// the caller's assignment, not here.
		return contents != null ? (T) contents.get(propertyName) : null;
	}

	/**
	 * 获取当前请求的用户名
	 * 
	 * @param request
	 * @return 如果token尚未生成，返回null
	 */
	public static String getUsername(HttpServletRequest request) {
		return (String) getTokenProperty(request, "sub");
	}

}
