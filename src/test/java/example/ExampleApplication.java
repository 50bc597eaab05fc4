/*
 * A Spring Boot application that also serves a few routes of its own. Unless example.api is set to
 * something other than true, it registers an API authenticator. That authenticator signs and
 * verifies tokens with a fixed secret. /api/whoami returns the username that TokenSecurityUtils
 * reads from the request's token.
 */
package example;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

import bralabex.data.jpa.CommonDao;
import bralabex.web.tokenauth.ApiTokenAuthenticator;
import bralabex.web.tokenauth.TokenSecurityUtils;
import bralabex.web.tokenauth.jwt.ApiUsernamePasswordAuthenticator;

/**
 * An application that uses the library as a host would: its entities, its list and form
 * controllers, its API authenticator and one API route of its own.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Autowired
	private CommonDao readWriteDao;

	/**
	 * matchIfMissing makes the authenticator present by default; only example.api=false or another
	 * non-true value removes it.
	 */
	@Bean
	@ConditionalOnProperty(name = "example.api", havingValue = "true", matchIfMissing = true)
	public ApiTokenAuthenticator apiTokenAuthenticator() {
		return new ApiUsernamePasswordAuthenticator() {
			@Override
			protected String getSecret() {
				// ApiTokenTest signs its expired token with this same value, so that token fails
				// only on its expiry.
				return "example-secret";
			}
		};
	}

	/** the login page, shown again with the failure after a refused login */
	@RequestMapping("/login")
	public ModelAndView login() {
		// Only names the view "login"; LoginTest expects refused logins to end at
		// /WEB-INF/views/login.jsp.
		return new ModelAndView("login");
	}

	/** the skills of an employee, a lazy collection that is read after this returns */
	@GetMapping("/employee/skills/{id}")
	public List<Skill> skills(@PathVariable String id) {
		return readWriteDao.<Employee>find(Employee.class, id).getSkills();
	}

	@GetMapping("/api/whoami")
	public String whoami(HttpServletRequest request) {
		// Returns the username that TokenSecurityUtils reads from the request's token.
		return TokenSecurityUtils.getUsername(request);
	}
}
