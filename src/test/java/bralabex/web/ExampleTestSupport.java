/*
 * Base class for integration tests that boot the example application on a random port and drive it
 * through MockMvc. It provides a transaction helper and an idempotent way to create users. The
 * login flow must request a captcha image before posting the login form, so the session already
 * holds the answer that captchaAnswer reads back. Subclasses share one cached Spring context, so
 * database rows made in one test can still be there in later tests.
 */
package bralabex.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.web.captcha.CaptchaHandler;
import example.ExampleApplication;

/**
 * Boots the example application behind the licence check: the test's own code sets the licence
 * context before the context starts.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ExampleTestSupport {

	static {
		LicenseUtils.context = "test";
	}

	@Autowired
	protected MockMvc mvc;

	@Autowired
	protected CommonDao readWriteDao;

	@Autowired
	protected TransactionTemplate tx;

	protected <T> T inTx(Supplier<T> work) {
		// Runs the work in one transaction, which commits when the work returns and rolls back if
		// it throws a runtime exception; the supplier's value is passed through.
		return tx.execute(s -> work.get());
	}

	/** the user, made when it is not there yet */
	protected User user(String name, String password, String permissions) {
		return inTx(() -> {
			// The lookup by name makes this idempotent across tests. An existing user is returned
			// unchanged, so the password and permissions passed on a later call are ignored.
			User u = readWriteDao.findFirst(User.class, "from User where name = ?1", name);
			if (u == null) {
				u = new User();
				u.setName(name);
				u.setPassword(password);
				u.setPermissions(permissions);
				readWriteDao.persist(u);
			}
			return u;
		});
	}

	/** the answer to the captcha image that the session was last given */
	protected static String captchaAnswer(MockHttpSession session) {
		String stored = (String) session.getAttribute(CaptchaHandler.ATT_CAPTCHA_ANSWER);
		// The stored value carries a prefix before '@'; for example, "X@42" gives "42". With no
		// '@', indexOf is -1 and the whole string is returned. If no captcha was generated, the
		// attribute is null and this line throws.
		return stored.substring(stored.indexOf('@') + 1);
	}

	/** logs in as a user of the example, answering the captcha, and gives the session */
	protected MockHttpSession login(String name, String permissions) throws Exception {
		// The password is derived from the name: user "filer" gets "filer-pwd", which the login
		// post repeats.
		user(name, name + "-pwd", permissions);
		MockHttpSession session = new MockHttpSession();
		// The captcha request puts the answer into the session; without it, captchaAnswer has
		// nothing to read.
		mvc.perform(get("/bralabex/captcha/gen").session(session));
		// Only a successful login redirects to "/", so a rejected answer or password fails this
		// expectation.
		mvc.perform(post("/login").session(session).param("username", name).param("password", name + "-pwd")
				.param("answer", captchaAnswer(session))).andExpect(redirectedUrl("/"));
		return session;
	}
}
