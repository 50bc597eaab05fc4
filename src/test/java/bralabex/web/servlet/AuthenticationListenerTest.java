/*
 * Checks the order in which the login and logout filters call the application's listener bean. One
 * session goes through a wrong password, then the right one, then a logout. RecordingListener
 * appends one label per call to a list. The test clears that list before each phase, so it can
 * expect exact sequences. The listener's logout URL shows up as the redirect after /logout.
 */
package bralabex.web.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import bralabex.web.OtherSettingsTestSupport;

/**
 * The login and logout filters call the application's AuthenticationListener.
 */
public class AuthenticationListenerTest extends OtherSettingsTestSupport {

	/** records the calls; sends a logout to /bye */
	public static class RecordingListener implements AuthenticationListener {
		/**
		 * The bean keeps this list between requests and tests, so the test clears it itself before
		 * each phase it checks.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		public boolean checkCaptcha(HttpServletRequest request) {
			calls.add("checkCaptcha");
			// The test shows that a false answer here still lets a right password reach
			// onLoginSuccess.
			return false;
		}

		@Override
		public AuthenticationToken createToken(HttpServletRequest request, HttpServletResponse response) {
			calls.add("createToken");
			// Returning null does not stop the login, as the successful case in the test shows.
			return null;
		}

		@Override
		public void onLoginFailure(AuthenticationToken token, AuthenticationException e, HttpServletRequest request,
				HttpServletResponse response) {
			calls.add("onLoginFailure");
		}

		@Override
		public Boolean onLoginSuccess(AuthenticationToken token, Subject subject, HttpServletRequest request,
				HttpServletResponse response) {
			calls.add("onLoginSuccess");
			// A null answer leaves the filter's usual redirect in place, which the test sees as
			// "/".
			return null;
		}

		@Override
		public void onLogout(PrincipalCollection principals, HttpServletRequest request, HttpServletResponse response) {
			// The principals print as the username, giving "onLogout:listened" in the test.
			calls.add("onLogout:" + principals);
		}

		@Override
		public String getRedirectUrlOnLogout(Subject subject, HttpServletRequest request, HttpServletResponse response) {
			return "/bye";
		}
	}

	@Autowired
	RecordingListener listener;

	@Test
	void filtersCallTheListener() throws Exception {
		user("listened", "listened-pwd", null);
		MockHttpSession session = new MockHttpSession();
		listener.calls.clear();
		mvc.perform(post("/login").session(session).param("username", "listened").param("password", "wrong"));
		// createToken comes before checkCaptcha, and a wrong password ends in onLoginFailure with
		// no success call.
		assertThat(listener.calls).containsExactly("createToken", "checkCaptcha", "onLoginFailure");

		listener.calls.clear();
		mvc.perform(post("/login").session(session).param("username", "listened").param("password", "listened-pwd"))
				.andExpect(redirectedUrl("/"));
		mvc.perform(get("/logout").session(session)).andExpect(redirectedUrl("/bye"));
		// The list is not cleared between the second login and the logout, so their calls collect
		// as one sequence.
		assertThat(listener.calls).containsExactly("createToken", "checkCaptcha", "onLoginSuccess", "onLogout:listened");
	}
}
