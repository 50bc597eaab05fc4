/*
 * Shiro username/password token that can read its credentials and other values from an HTTP
 * request, looking at the request parameter first and then at the request attribute of the same
 * name. The constructors without explicit credentials fill "username" and "password" this way
 * without requiring them, and the typed getters let login code read further fields from the same
 * request.
 */
package bralabex.web.auth.support;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.UsernamePasswordToken;

import bralabex.core.util.ZStringUtils;
import bralabex.web.BadRequestException;

public final class RequestParametersToken extends UsernamePasswordToken {

    private final HttpServletRequest request;


    public RequestParametersToken(HttpServletRequest request, String username, String password, boolean rememberMe) {
        super(username, password, rememberMe);
        this.request = request;
    }

    public RequestParametersToken(HttpServletRequest request, boolean rememberMe) {
        this.request = request;
        this.setUsername(get("username", false));
        String pwd = get("password", false);
        // A missing password becomes a null char array, not an empty one.
        this.setPassword(pwd != null ? pwd.toCharArray() : null);
        this.setRememberMe(rememberMe);
    }

    public RequestParametersToken(HttpServletRequest request) {
        this.request = request;
        this.setUsername(this.get("username", false));
        String pwd = this.get("password", false);
        this.setPassword(pwd != null ? pwd.toCharArray() : null);
        // The flag goes through the same parameter-then-attribute lookup and is parsed by
        // ZStringUtils.isTrue; an absent value does not throw.
        this.setRememberMe(this.getBoolean("rememberMe", false));
    }


    public HttpServletRequest getRequest() {
        return this.request;
    }

    public String get(String name) {
        return this.get(name, true);
    }

    public String get(String name, boolean throwOnAbsent) {
        String v = this.request.getParameter(name);
        // An empty parameter falls through to the attribute, so code earlier in the request can
        // supply a value by setting a request attribute; a non-String attribute fails the cast
        // with ClassCastException.
        if(ZStringUtils.isEmpty(v)) v = (String) this.request.getAttribute(name);
        // With throwOnAbsent false, an empty or absent value is returned as found, which may be
        // null or empty.
        if(ZStringUtils.isEmpty(v) && throwOnAbsent) this.throwOnAbsent(name);
        return v;
    }

    public Boolean getBoolean(String name) {
        return this.getBoolean(name, true);
    }

    public Boolean getBoolean(String name, boolean throwOnAbsent) {
        String v = this.get(name, throwOnAbsent);
        return ZStringUtils.isTrue(v);
    }

    public Integer getInteger(String name) {
        return this.getInteger(name, true);
    }

    public Integer getInteger(String name, boolean throwOnAbsent) {
        String v = this.get(name, throwOnAbsent);
        // Empty yields null; non-numeric text throws NumberFormatException from Integer.parseInt
        // rather than BadRequestException.
        return ZStringUtils.isEmpty(v) ? null : Integer.parseInt(v);
    }

    private void throwOnAbsent(String name) {
        throw new BadRequestException("request must contain parameter : " + name);
    }
}
