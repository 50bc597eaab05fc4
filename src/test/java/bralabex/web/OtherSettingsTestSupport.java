package bralabex.web;

import org.springframework.context.annotation.Import;
import org.springframework.test.context.TestPropertySource;

import bralabex.web.servlet.AuthenticationListenerTest;

/**
 * The example with its other settings: no captcha, no API authenticator, open-in-view by JPA
 * configuration 1 in place of Boot's own, and an AuthenticationListener.
 */
@TestPropertySource(properties = { "bralabex.web.captcha=false", "example.api=false", "spring.jpa.open-in-view=false",
		"1.spring.jpa.open-in-view=true" })
@Import(AuthenticationListenerTest.RecordingListener.class)
public abstract class OtherSettingsTestSupport extends ExampleTestSupport {
}
