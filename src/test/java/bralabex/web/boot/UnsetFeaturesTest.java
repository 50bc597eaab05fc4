/*
 * Runs with the captcha turned off and no API authenticator. The test checks that neither the
 * captcha handler nor the API interceptor exists, and that their routes fail with 500 and a
 * message naming the missing piece. It also posts over real HTTP to check that the container's
 * error page still renders and shows the failure text.
 */
package bralabex.web.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.MvcResult;

import bralabex.web.OtherSettingsTestSupport;
import bralabex.web.ZMessages;
import bralabex.web.captcha.CaptchaHandler;
import bralabex.web.tokenauth.jwt.ApiRequestInterceptor;

/**
 * Without the captcha setting and without an API authenticator the application starts, and their
 * routes fail as their controllers say.
 */
class UnsetFeaturesTest extends OtherSettingsTestSupport {

	@Autowired
	ApplicationContext context;

	@Autowired
	TestRestTemplate http;

	/**
	 * Joins the messages of the whole cause chain, one per line, so an assertion finds the text at
	 * whatever depth it is wrapped.
	 */
	private static String messages(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (; e != null; e = e.getCause()) {
			sb.append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}

	@Test
	void captchaAndApiAreOff() throws Exception {
		assertThat(context.getBeansOfType(CaptchaHandler.class)).isEmpty();
		assertThat(context.getBeansOfType(ApiRequestInterceptor.class)).isEmpty();

		// Without a CaptchaHandler bean, the controller fails with 500, and the message names the
		// missing captchaHandler.
		MvcResult captcha = mvc.perform(get("/bralabex/captcha/gen")).andExpect(status().isInternalServerError()).andReturn();
		assertThat(messages(captcha.getResolvedException())).contains("[captchaHandler] is required but not found");

		// The API interceptor does not exist here, and /api/auth is excluded from it anyway, so
		// the 500 comes from the controller having no authenticator.
		MvcResult auth = mvc.perform(post("/api/auth").param("username", "u").param("password", "p"))
				.andExpect(status().isInternalServerError()).andReturn();
		assertThat(messages(auth.getResolvedException())).contains("[authenticator] is not specified yet");
		// the error page renders where sessions are off
		ResponseEntity<String> page = http.postForEntity("/api/auth", null, String.class);
		// Unlike MockMvc, TestRestTemplate goes through the embedded container, so this response
		// is the rendered error page and not just a resolved exception.
		assertThat(page.getStatusCodeValue()).isEqualTo(500);
		assertThat(page.getBody()).contains(ZMessages.failure);
	}
}
