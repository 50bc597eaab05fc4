/*
 * Fixed set of outcomes for login and token checks. Each constant carries a success flag, a
 * numeric code, a user-facing message and an HTTP status. The authenticators hand a constant to
 * their response writer, which sets the status and writes toJson() as the body. Codes in the 100s
 * cover login input, the 200s cover token checks and 900 covers server errors.
 */
package bralabex.web.tokenauth;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

import bralabex.data.jackson.JacksonUtils;

/**
 * 令牌认证响应对象。
 */
public enum TokenAuthcResponse {

    /**
     * 认证成功
     */
    SUCCESS(true, 0, "", HttpStatus.OK),
    
    /**
     * 登录时 缺少用户名和密码
     */
    MISSING_USERNAME_PWD(false, 101, "必须在请求里带上 账号和密码", HttpStatus.BAD_REQUEST),
    
    /**
     * 登录时 用户名或密码不正确
     */
    INCORRECT_USER_PWD(false, 102, "账号或密码不正确", HttpStatus.UNAUTHORIZED),
    
    /**
     * 请求中未找到令牌
     */
    MISSING_TOKEN(false, 201, "未能在请求里找到令牌", HttpStatus.UNAUTHORIZED),
    
    /**
     * 令牌不合法
     */
    ILLEGAL_TOKEN(false, 202, "错误的令牌格式", HttpStatus.UNAUTHORIZED),
    
    /**
     * 令牌已过期
     */
    EXPIRED_TOKEN(false, 203, "令牌已过期，请重新验证", HttpStatus.UNAUTHORIZED),

    /**
     * 抱歉，操作失败。服务器内部错误
     */
    INTERNAL_SERVER_ERROR(false, 900, "抱歉，操作失败", HttpStatus.INTERNAL_SERVER_ERROR);


    private final boolean success;
    private final int code;
    private final String message;
    /**
     * Kept as the plain int from HttpStatus.value(), for example 401 for UNAUTHORIZED, so it can
     * go straight to a servlet status setter.
     */
    private final int httpStatus;
    
    
    private TokenAuthcResponse(boolean success, int code, String message, HttpStatus httpStatus) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus.value();
    }


    public boolean getSuccess() {
        return success;
    }


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
    
    public int getHttpStatus() {
        return httpStatus;
    }
    
    /**
     * Always emits the same four keys, so SUCCESS serializes with an empty message and httpStatus
     * 200.
     */
    public final String toJson() {
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("success", success);
        map.put("code", code);
        map.put("message", message);
        map.put("httpStatus", httpStatus);
        
        return JacksonUtils.toJson(map);
    }
    
}
