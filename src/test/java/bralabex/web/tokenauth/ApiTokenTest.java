/*
 * Exercises the JWT API end to end. token() creates a user, posts the credentials to /api/auth and
 * reads the token field from the JSON reply; that token then authenticates /api/whoami. refusals
 * maps each failure to a status and a code: wrong password, missing password, no token, foreign
 * signature, altered token and expired token. PlainAuthenticator exposes the protected verify and
 * create methods to show how an authenticator without its own secret behaves.
 */
package bralabex.web.tokenauth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import bralabex.data.jackson.JacksonUtils;
import bralabex.web.ExampleTestSupport;
import bralabex.web.tokenauth.jwt.ApiUsernamePasswordAuthenticator;

/**
 * Authenticate at /api/auth, then call the example's /api route with the JWT.
 */
class ApiTokenTest extends ExampleTestSupport {

	private String token() throws Exception {
		user("apiuser", "api-pwd", null);
		// The status check stops the test on a refusal before the body is parsed as a token reply.
		String body = mvc.perform(post("/api/auth").param("username", "apiuser").param("password", "api-pwd"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return (String) JacksonUtils.toMap(body).get("token");
	}

	@Test
	void authenticateThenCall() throws Exception {
		String token = token();
		assertThat(token).isNotEmpty();
		// whoami echoes the username, so the token resolves to apiuser both as a query parameter
		// and as a header.
		mvc.perform(get("/api/whoami").param("token", token)).andExpect(content().string("apiuser"));
		mvc.perform(get("/api/whoami").header("token", token)).andExpect(content().string("apiuser"));
	}

	@Test
	void refusals() throws Exception {
		user("apiuser", "api-pwd", null);
		// A wrong password gives 401 with code 102, and a missing password on /api/authenticate
		// gives 400 with code 101.
		mvc.perform(post("/api/auth").param("username", "apiuser").param("password", "wrong")).andExpect(status().isUnauthorized())
				.andExpect(jsonPath("$.code").value(102));
		mvc.perform(post("/api/authenticate").param("username", "apiuser")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.code").value(101));

		// With no token at all the reply is 401 with code 201.
		mvc.perform(get("/api/whoami")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(201));
		// This token is signed with a secret other than the application's "example-secret", so its
		// signature check fails with code 202.
		String foreign = JWT.create().withClaim("sub", "apiuser").sign(Algorithm.HMAC256("other-secret"));
		mvc.perform(get("/api/whoami").param("token", foreign)).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(202));
		// Inserts "x" after the first dot, which changes the signed content, so this also fails
		// with code 202.
		String altered = token().replaceFirst("\\.(.)", ".x$1");
		mvc.perform(get("/api/whoami").param("token", altered)).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(202));
		// Signed with the right secret but expired a minute ago, which gives its own code, 203.
		String expired = JWT.create().withClaim("sub", "apiuser").withExpiresAt(new Date(System.currentTimeMillis() - 60000))
				.sign(Algorithm.HMAC256("example-secret"));
		mvc.perform(get("/api/whoami").param("token", expired)).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(203));
	}

	/** an authenticator that keeps the base class's secret */
	static class PlainAuthenticator extends ApiUsernamePasswordAuthenticator {
		boolean verifies(String token) {
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setParameter("token", token);
			// Puts the token in the token parameter, the same place the route tests above send it.
			return verifyToken(request, new MockHttpServletResponse());
		}

		String sign(String username) {
			return createToken(username, null, null);
		}
	}

	@Test
	void withoutItsOwnSecretAnAuthenticatorTakesOnlyTheTokensItSigned() {
		PlainAuthenticator one = new PlainAuthenticator();
		assertThat(one.verifies(one.sign("apiuser"))).isTrue();
		// A second instance rejects a token signed by the first, so without an overridden
		// getSecret two instances do not share a key.
		assertThat(new PlainAuthenticator().verifies(one.sign("apiuser"))).isFalse();
	}
}
