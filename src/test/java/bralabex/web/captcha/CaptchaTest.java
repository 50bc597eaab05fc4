/*
 * Exercises the captcha over real HTTP. It fetches an image, keeps the session cookie, reads the
 * expected answer from the server-side session through the embedded Tomcat manager, and checks the
 * answer. A right answer gives "true", a wrong one "false", and once a wrong answer has been given
 * the image is spent, so even the right answer gets 400.
 */
package bralabex.web.captcha;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import bralabex.web.ExampleTestSupport;

/**
 * The arithmetic captcha over real HTTP: the image, the session cookie, the answer check.
 */
class CaptchaTest extends ExampleTestSupport {

	@Autowired
	TestRestTemplate http;

	@Test
	void genThenCheckRightAndWrongInOneSession() throws Exception {
		// No cookie is sent, so the server creates a session and returns its id in Set-Cookie.
		ResponseEntity<byte[]> gen = http.getForEntity("/bralabex/captcha/gen", byte[].class);
		assertThat(gen.getHeaders().getContentType().toString()).isEqualTo("image/png");
		assertThat(gen.getHeaders().getCacheControl()).contains("no-cache");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(gen.getBody()));
		// The image must be 110 × 35 pixels.
		assertThat(image.getWidth()).isEqualTo(110);
		assertThat(image.getHeight()).isEqualTo(35);
		String cookie = gen.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
		assertThat(cookie).startsWith("JSESSIONID=");
		// The id lies between "JSESSIONID=" and the first ';'; for example, "JSESSIONID=AB12;
		// Path=/" gives "AB12".
		String sessionId = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));

		// The answer cannot be read from the picture, so it is taken from the session on the
		// server.
		String answer = storedAnswer(sessionId);
		HttpHeaders headers = new HttpHeaders();
		// Only the name=value part of the cookie is sent back, without attributes such as Path.
		headers.add(HttpHeaders.COOKIE, cookie.substring(0, cookie.indexOf(';')));
		assertThat(check(headers, answer)).isEqualTo("true");
		// Appending "1" always changes the answer, for example "7" becomes "71", so this check
		// must be answered "false".
		assertThat(check(headers, answer + "1")).isEqualTo("false");
		// a wrong answer used the image up: the right one now finds it expired
		assertThat(http.exchange("/bralabex/captcha/check?answer=" + answer, HttpMethod.GET, new HttpEntity<>(headers), String.class)
				.getStatusCodeValue()).isEqualTo(400);
	}

	private String check(HttpHeaders headers, String answer) {
		return http.exchange("/bralabex/captcha/check?answer=" + answer, HttpMethod.GET, new HttpEntity<>(headers), String.class)
				.getBody();
	}

	/** reads the answer the way the handler qualifies it: the question's answer after the session id */
	private String storedAnswer(String sessionId) {
		// Reaches into the embedded Tomcat to read the session directly.
		org.apache.catalina.Manager manager = tomcatManager();
		try {
			String stored = (String) manager.findSession(sessionId).getSession().getAttribute(CaptchaHandler.ATT_CAPTCHA_ANSWER);
			assertThat(stored).startsWith(sessionId + "@");
			// Strips the "<session id>@" prefix, so "AB12@7" gives "7".
			return stored.substring(sessionId.length() + 1);
		} catch (java.io.IOException e) {
			// findSession declares IOException, so it is rethrown as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext context;

	private org.apache.catalina.Manager tomcatManager() {
		org.springframework.boot.web.embedded.tomcat.TomcatWebServer server = (org.springframework.boot.web.embedded.tomcat.TomcatWebServer) context
				.getWebServer();
		// Takes the host's first child, the single web application context of the embedded server,
		// to get its session manager.
		return ((org.apache.catalina.Context) server.getTomcat().getHost().findChildren()[0]).getManager();
	}
}
