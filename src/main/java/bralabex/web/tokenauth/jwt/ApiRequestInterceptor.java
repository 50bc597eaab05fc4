/*
 * Spring MVC interceptor that lets a request reach its handler only after the injected
 * authenticator accepts its token. On rejection the authenticator has already written the error
 * response, so returning false just stops the handler chain.
 */
package bralabex.web.tokenauth.jwt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import bralabex.web.tokenauth.ApiTokenAuthenticator;

/**
 * API 请求拦截器，对请求进行 token 认证。
 * 
 */
public class ApiRequestInterceptor extends HandlerInterceptorAdapter {

    @Autowired
    private ApiTokenAuthenticator authenticator;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        // =========================================================================================
        // 检查请求中是否存在token，以及是否合法
        // =========================================================================================
        if (!authenticator.verifyToken(request, response)) {
            return false;
        }

        // On success the token's claims are already stored as a request attribute for the handler
        // to read.
        return true;
    }
}
