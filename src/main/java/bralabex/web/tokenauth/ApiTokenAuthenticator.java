package bralabex.web.tokenauth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 令牌认证接口。对于"用户名/密码"模式，"认证"代表用户登录输入用户名密码并提交到认证方进行认证；对于"令牌"
 * 模式，"认证"代表用户提交令牌时对令牌进行认证。
 */
public interface ApiTokenAuthenticator {
    
    /**
     * 用户名/密码认证。认证失败时，通过输出流向客户端发回错误响应对象。
     * 
     * @param request
     * @param response
     */
    void authenticate(HttpServletRequest request, HttpServletResponse response);
    
    /**
     * 令牌验证。验证失败时，通过输出流向客户端发回错误响应对象。
     * 
     * @param request
     * @param response
     */
    boolean verifyToken(HttpServletRequest request, HttpServletResponse response);
    
}
