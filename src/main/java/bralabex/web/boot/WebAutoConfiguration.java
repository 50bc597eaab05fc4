/*
 * Groups the web module's setup by importing six configuration classes, so importing this one
 * class brings in JPA open-in-view, workflow, messages, web service, Shiro and MVC configuration.
 */
package bralabex.web.boot;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import bralabex.bpm.boot.BpmAutoConfiguration;

@Import({
        JpaxWebConfigurations.class, BpmAutoConfiguration.class,
        MessagesConfiguration.class, WebServiceConfiguration.class,
        ShiroWebConfiguration.class, MvcConfiguration.class
})
@Configuration
public class WebAutoConfiguration{


}
