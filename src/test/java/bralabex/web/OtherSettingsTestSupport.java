package bralabex.web;

import org.springframework.test.context.TestPropertySource;

/**
 * The example with its other settings: no captcha, no API authenticator, and open-in-view by JPA
 * configuration 1 in place of Boot's own.
 */
@TestPropertySource(properties = { "bralabex.web.captcha=false", "example.api=false", "spring.jpa.open-in-view=false",
		"1.spring.jpa.open-in-view=true" })
public abstract class OtherSettingsTestSupport extends ExampleTestSupport {
}
