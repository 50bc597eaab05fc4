/*
 * Handles login by reading username and password from request parameters and looking up a matching
 * User through the DAO. On a match it writes a JSON object holding a new token; each failure
 * writes the matching TokenAuthcResponse instead.
 */
package bralabex.web.tokenauth.jwt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.sysmgt.domain.User;
import bralabex.web.tokenauth.TokenAuthcResponse;

/**
 * 用户名/密码认证
 *
 */
public class ApiUsernamePasswordAuthenticator extends AbstractApiTokenAuthenticator {

    @Override
    public void authenticate(HttpServletRequest request, HttpServletResponse response) {
        preProcess(request, response);

        // =========================================================================================
        // 获取客户端请求参数中的 用户名和密码
        // =========================================================================================
        final String username = request.getParameter("username");
        final String password = request.getParameter("password");

        // Both values must be non-empty; one missing value is enough for a 400
        // MISSING_USERNAME_PWD.
        if (ZStringUtils.isEmpty(username) || ZStringUtils.isEmpty(password)) {
            writeToResponse(response, TokenAuthcResponse.MISSING_USERNAME_PWD);
            return;
        }

        // =========================================================================================
        // 验证用户名密码
        // =========================================================================================
        User data = dao.findFirst(User.class, "from User where name = ?1 and password = ?2",
                new Object[]{username, password});

        // When no row matches both values, the reply is a 401 that does not say which value was
        // wrong.
        if (data == null) {
            writeToResponse(response, TokenAuthcResponse.INCORRECT_USER_PWD);
            return;
        }

        // == 返回token给客户端 ===========================================================
        String token = createToken(username, request, response);
        // A null token means createToken already wrote the 500 response, so nothing more is
        // written. On success the body is {"token": ...} with the default status.
        if (token != null) {
            writeToResponse(response, ZCollectionUtils.toMap("token", token));
        }
    }
}
