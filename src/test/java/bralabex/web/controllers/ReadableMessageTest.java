/*
 * Starts the context with an extra message bundle and JSP development mode. It then checks that
 * the zmessages source serves keys from that bundle and lets it replace an existing text. It also
 * checks that the translator builds messages both from those keys and from an exception's own
 * readable text, which takes the lead while the cause's text is still included.
 */
package bralabex.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.test.context.TestPropertySource;

import bralabex.sysmgt.DuplicateNameException;
import bralabex.web.DataNotFoundException;
import bralabex.web.ExampleTestSupport;

/**
 * A readable exception's own message, the message extension bundle and the development mode.
 */
@TestPropertySource(properties = { "bralabex.web.message-extension=example-messages",
		"server.servlet.jsp.init-parameters.development=true" })
class ReadableMessageTest extends ExampleTestSupport {

	@Autowired
	@Qualifier("zmessages")
	MessageSource zmessages;

	@Autowired
	ControllerExceptionTranslator translator;

	@Test
	void readableMessageAndExtension() {
		assertThat(zmessages.getMessage("exampleGreeting", null, Locale.ROOT)).isEqualTo("hello");
		assertThat(zmessages.getMessage("duplicateName", null, Locale.ROOT)).isEqualTo("name taken");
		// DuplicateNameException uses the duplicateName key, so the replaced text begins the
		// readable message.
		assertThat(translator.getReadableMessage(new DuplicateNameException("x"))).startsWith("name taken");

		DataNotFoundException e = new DataNotFoundException("no row", new IllegalStateException("the cause"));
		e.setReadableMessage("该员工已离职");
		String message = translator.getReadableMessage(e);
		assertThat(message).startsWith("该员工已离职").contains("the cause");
	}
}
