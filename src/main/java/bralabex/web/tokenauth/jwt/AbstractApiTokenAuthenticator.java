/*
 * Shared JWT logic for the authenticators. createToken signs an HS256 token holding the username
 * as "sub" and an expiry as "exp". verifyToken reads a token from the "token" parameter or header,
 * checks signature and expiry with the same secret, and stores the claims in the request through
 * TokenSecurityUtils. Every failure is reported by writing a TokenAuthcResponse and returning null
 * or false, so callers only test that result. Subclasses supply authenticate and may override the
 * secret, payload, expiry and preProcess hooks.
 */
package bralabex.web.tokenauth.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator.Builder;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import bralabex.core.util.DatetimeScale;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jackson.JacksonUtils;
import bralabex.web.tokenauth.ApiTokenAuthenticator;
import bralabex.web.tokenauth.TokenAuthcResponse;
import bralabex.web.tokenauth.TokenSecurityUtils;

/**
 * 令牌认证基类。
 */
public abstract class AbstractApiTokenAuthenticator implements ApiTokenAuthenticator {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	protected CommonDao dao;

	
	/**
	 * Made at random for each authenticator, so that no key stands in the source.
	 */
	private final String secret = new BigInteger(256, new SecureRandom()).toString(36);

	/**
	 * 密钥。默认为每个认证器随机生成的密钥，其签发的令牌在应用重启后失效；需要长期有效或多实例共享时，请重写本方法。
	 * 
	 * @return
	 */
	protected String getSecret() {
	    return secret;
	}

	/**
	 * 认证前置处理。日志等前置操作，可重写本方法。<br>
	 * 注意，非重要的处理，比如数据缓存等处理，请不要放到本方法内。
	 * 
	 * @param request
	 * @param response
	 */
	protected void preProcess(HttpServletRequest request, HttpServletResponse response) {
	    // does nothing
	}

	/**
	 * 创建令牌。
	 * 
	 * @param username
	 * @param request
	 * @param response
	 * @return
	 */
	protected String createToken(String username, HttpServletRequest request, HttpServletResponse response) {
		try {
			Builder builder = JWT.create();
			builder.withHeader(ZCollectionUtils.toMap(
			        "typ", "JWT", 
			        "alg", "HS256"
			));
			// getSecret is called again when verifying, so an override must return the same value
			// each time, or issued tokens come back as ILLEGAL_TOKEN.
			return setPayload(builder, username, request)
					.sign(Algorithm.HMAC256(getSecret()));
		} catch (Exception e) {
			// 失败时向客户端返回服务器内部错误
		}

		// Reached only when building or signing threw. The 500 body is written here, so the null
		// return tells the caller to write nothing more.
		writeToResponse(response, TokenAuthcResponse.INTERNAL_SERVER_ERROR);
		return null;
	}

	protected void writeToResponse(HttpServletResponse response, Object object) {
		String strToWrite = null;
		// Only enum responses set the status; strings and other objects go out with the response's
		// current status, 200 unless changed.
		if (object instanceof TokenAuthcResponse) {
	        TokenAuthcResponse ar = (TokenAuthcResponse) object;
	        response.setStatus(ar.getHttpStatus());
	        strToWrite = ar.toJson();
		} else if (object instanceof String) {
		    strToWrite = object.toString();
		} else {
		    strToWrite = JacksonUtils.toJson(object);
		}
		
		try {
		    final String str = strToWrite == null ? "" : strToWrite;
		    response.getOutputStream().write(str.getBytes("UTF-8"));
		} catch (IOException ignore) {
		}
	}

	protected Builder setPayload(Builder builder, String username, HttpServletRequest request) {
		return builder
		.withClaim("sub", username)
		.withClaim("exp", getTokenExpireDate(request));
	}

	/**
	 * 令牌过期日期
	 * @param request
	 * @return
	 */
	protected Date getTokenExpireDate(HttpServletRequest request) {
		// Default lifetime is one year from issue: a token issued now expires at the same moment
		// next year, after which verification yields EXPIRED_TOKEN.
		return DatetimeScale.YEAR.add(new Date(), 1);
	}


	@Override
	public boolean verifyToken(HttpServletRequest request, HttpServletResponse response) {
		preProcess(request, response);

		final String tokenKey = "token";
		// The request parameter wins; the header is read only when the parameter is absent or
		// empty.
		String token = request.getParameter(tokenKey);
		if (ZStringUtils.isEmpty(token)) {
			token = request.getHeader(tokenKey);
		}
		
		if (ZStringUtils.isEmpty(token)) {
			writeToResponse(response, TokenAuthcResponse.MISSING_TOKEN);
			return false;
		}

		DecodedJWT jwt;
		try {
			JWTVerifier verifier = JWT.require(Algorithm.HMAC256(getSecret())).build(); 
			jwt = verifier.verify(token);
		} catch (SignatureVerificationException e) {
			writeToResponse(response, TokenAuthcResponse.ILLEGAL_TOKEN);
			return false;
		} catch (TokenExpiredException e) {
			writeToResponse(response, TokenAuthcResponse.EXPIRED_TOKEN);
			return false;
		} catch (Exception e) {
		    writeToResponse(response, TokenAuthcResponse.ILLEGAL_TOKEN);
		    return false;
		}
		
		onVerifySuccess(request, jwt);
		return true;
	}

	/**
	 * 验证通过后，将token内容存入请求
	 * 
	 * @param request
	 * @param jwt 不能为null，验签、过期验证要已通过
	 */
	protected void onVerifySuccess(HttpServletRequest request, DecodedJWT jwt) {
		TokenSecurityUtils.setTokenContents(request, createTokenContents(request, jwt));
	}

	/**
	 * Each claim is converted to a plain Java object, so handlers read values without depending on
	 * the JWT library's Claim type.
	 */
	protected Map<String, Object> createTokenContents(HttpServletRequest request, DecodedJWT jwt) {
		Map<String, Claim> map = jwt.getClaims();
		Map<String, Object> ret = new HashMap<String, Object>(map != null ? map.size() : 2);
		if (map != null) {
			map.forEach((k, v) -> {
				ret.put(k, v.as(Object.class));
			});
		}

		return ret;
	}

}
