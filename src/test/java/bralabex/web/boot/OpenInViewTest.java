/*
 * Runs with the alternative settings, where the numbered JPA configuration turns open-in-view on.
 * The test creates an employee with one skill, logs in without a captcha, and expects the JSON for
 * that employee's skills to contain the skill, which is read from a lazy collection.
 */
package bralabex.web.boot;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import bralabex.web.OtherSettingsTestSupport;
import example.Employee;
import example.Skill;

/**
 * With 1.spring.jpa.open-in-view=true, a lazy one-to-many is read after the handler returns.
 */
class OpenInViewTest extends OtherSettingsTestSupport {

	@Test
	void lazyCollectionIsReadAfterTheHandler() throws Exception {
		// Both rows are committed together, and the skill sets its own employee reference, so the
		// relation is saved from the skill's side.
		Employee e = inTx(() -> {
			Employee x = new Employee();
			x.setName("oiv");
			readWriteDao.persist(x);
			Skill s = new Skill();
			s.setName("lazy");
			s.setEmployee(x);
			readWriteDao.persist(s);
			return x;
		});
		user("oiv", "oiv-pwd", null);
		MockHttpSession session = new MockHttpSession();
		// The captcha is off in these settings, so a username and password are enough to log in.
		mvc.perform(post("/login").session(session).param("username", "oiv").param("password", "oiv-pwd"));
		mvc.perform(get("/employee/skills/" + e.getId()).session(session)).andExpect(status().isOk())
				.andExpect(jsonPath("$[0].name").value("lazy"));
	}
}
