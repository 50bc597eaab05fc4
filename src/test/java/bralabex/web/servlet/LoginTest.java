/*
 * Drives the Shiro filters through MockMvc, with one session per flow. A logged-in session reaches
 * the employee form, loses access after /logout, and a fresh session is sent to a login URL. Each
 * login that sends a captcha answer first requests /bralabex/captcha/gen in the same session, then
 * reads the answer with captchaAnswer(session). A refused login is forwarded to the login view,
 * and the failure is left as a request attribute.
 */
package bralabex.web.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.ServletContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import bralabex.web.ExampleTestSupport;
import bralabex.web.captcha.IncorrectCaptchaAnswerException;

/**
 * Form login, quick login and logout through the Shiro filters, against the User table.
 */
class LoginTest extends ExampleTestSupport {

	@Autowired
	ServletContext servletContext;

	@Test
	void loginThenLogout() throws Exception {
		// login comes from the support class and returns a session already authenticated as the
		// named user.
		MockHttpSession session = login("alice", null);
		mvc.perform(get("/employee/form/cu").session(session)).andExpect(status().isOk());

		mvc.perform(get("/logout").session(session)).andExpect(redirectedUrl("/"));
		// A new session has no subject, so the protected form redirects to a login URL, which may
		// carry a query.
		mvc.perform(get("/employee/form/cu").session(new MockHttpSession())).andExpect(redirectedUrlPattern("/login*"));
	}

	@Test
	void quickLoginHasItsOwnSuccessUrl() throws Exception {
		user("quick", "quick-pwd", null);
		MockHttpSession session = new MockHttpSession();
		// The captcha must be generated in this session before its answer can be read.
		mvc.perform(get("/bralabex/captcha/gen").session(session));
		mvc.perform(post("/quickLogin").session(session).param("username", "quick").param("password", "quick-pwd")
				.param("answer", captchaAnswer(session))).andExpect(redirectedUrl("/quickLoginSuccess"));
	}

	@Test
	void refusedLoginsGoOnToTheLoginViewWithTheFailure() throws Exception {
		user("bob", "bob-pwd", null);
		// Each row holds a password, whether to send the right captcha answer, and the expected
		// failure class. A wrong password with a right answer fails on credentials; a right
		// password with a wrong answer fails on the captcha.
		Object[][] cases = { { "bob-wrong", true, IncorrectCredentialsException.class },
				{ "bob-pwd", false, IncorrectCaptchaAnswerException.class } };
		for (Object[] c : cases) {
			MockHttpSession session = new MockHttpSession();
			mvc.perform(get("/bralabex/captcha/gen").session(session));
			// Appending "9" guarantees the answer differs from the generated one.
			String answer = (Boolean) c[1] ? captchaAnswer(session) : captchaAnswer(session) + "9";
			MvcResult r = mvc.perform(post("/login").session(session).param("username", "bob").param("password", (String) c[0])
					.param("answer", answer)).andExpect(forwardedUrl("/WEB-INF/views/login.jsp")).andReturn();
			assertThat(r.getRequest().getAttribute(ZFormAuthenticationFilter.ATT_LOGIN_FAILURE)).isInstanceOf((Class<?>) c[2])
					.isInstanceOf(AuthenticationException.class);
			// A refused login leaves the session unauthenticated, so the form still redirects to
			// login.
			mvc.perform(get("/employee/form/cu").session(session)).andExpect(redirectedUrlPattern("/login*"));
		}
	}

	@Test
	void servletContextHoldsTheApplicationAttributes() {
		// For the last three names only their presence is checked, not their values.
		assertThat(servletContext.getAttribute("appName")).isEqualTo("example");
		assertThat(servletContext.getAttribute("captcha")).isEqualTo(Boolean.TRUE);
		assertThat(servletContext.getAttribute("passwordEncryptionMode")).isEqualTo("none");
		for (String name : new String[] { "appVersion", "ctxPath", "maxFileSize" }) {
			assertThat(servletContext.getAttribute(name)).as(name).isNotNull();
		}
	}
}
