/*
 * Checks how failed requests become an HTTP status and a readable message, using real routes that
 * fail for real reasons. expect() performs a request and requires the given status, a forward to
 * the shared error page and the message in the z_error_msg model attribute. The second test goes
 * through a real HTTP client to confirm that the rendered page contains the message text.
 */
package bralabex.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;

import bralabex.sysmgt.license.LicenseUtils;
import bralabex.web.ExampleTestSupport;
import bralabex.web.ZMessages;
import example.Employee;

/**
 * ControllerExceptionResolver: the status and the readable message of each kind of failure, from
 * real requests.
 */
class ExceptionMappingTest extends ExampleTestSupport {

	@Autowired
	TestRestTemplate http;

	/**
	 * Every mapped failure forwards to the same error view, so only the status and the message
	 * differ between cases.
	 */
	private void expect(RequestBuilder request, int status, String message) throws Exception {
		mvc.perform(request).andExpect(status().is(status)).andExpect(forwardedUrl("/WEB-INF/views/errors/default.jsp"))
				.andExpect(model().attribute("z_error_msg", message));
	}

	@Test
	void eachFailureGetsItsStatusAndMessage() throws Exception {
		MockHttpSession session = login("mapper", null);
		Employee e = inTx(() -> {
			Employee x = new Employee();
			x.setName("mapped");
			readWriteDao.persist(x);
			return x;
		});
		// A download request carrying only readableFileName is answered with 400.
		expect(get("/bralabex/attachment/download").param("readableFileName", "a.txt").session(session), 400, ZMessages.badRequest);
		expect(get("/employee/form/cu/nope").session(session), 404, ZMessages.dataNotFound);
		// The row was just persisted, so version 99 cannot match it and the save reports stale
		// state with 404.
		expect(post("/employee/form/save").param(".id", e.getId()).param("version", "99").param("name", "x").session(session), 404,
				ZMessages.staleState);
		// An upload aimed at the secrets field of Employee is refused with 401.
		expect(multipart("/bralabex/attachment/upload").file(new MockMultipartFile("file", "a.txt", "text/plain", "a".getBytes()))
				.param("ownerClass", Employee.class.getName()).param("oneToManyField", "secrets").session(session), 401,
				ZMessages.unauthorized);
		// Sent without a session; the captcha check still answers 400 with the expired message.
		expect(get("/bralabex/captcha/check").param("answer", "1"), 400, ZMessages.captchaExpired);
		// An unknown table name ends in the generic failure with 500.
		expect(get("/bralabex/codeText/get").param("tableName", "NoSuchTable"), 500, ZMessages.failure);
		// LicenseUtils.context is static and shared by every test, so clearing it to force 403 is
		// undone in finally by restoring "test".
		LicenseUtils.context = null;
		try {
			expect(get("/employee/form/cu").session(session), 403, ZMessages.licenseExpired);
		} finally {
			LicenseUtils.context = "test";
		}
	}

	@Test
	void thePageShowsTheMessage() {
		// A full server round trip, unlike MockMvc, so the error JSP is actually rendered into the
		// body.
		ResponseEntity<String> page = http.getForEntity("/bralabex/captcha/check?answer=1", String.class);
		assertThat(page.getStatusCodeValue()).isEqualTo(400);
		assertThat(page.getBody()).contains(ZMessages.captchaExpired);
	}
}
