package bralabex.web;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import bralabex.sysmgt.license.LicenseUtils;
import example.ExampleApplication;

/**
 * Boots the example application behind the licence check: the test's own code sets the licence
 * context before the context starts.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
public abstract class ExampleTestSupport {

	static {
		LicenseUtils.context = "test";
	}

	@Autowired
	protected MockMvc mvc;
}
