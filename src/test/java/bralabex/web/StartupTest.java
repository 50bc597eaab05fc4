/*
 * Checks that the default context contains exactly one of each library controller and service. It
 * also checks the Shiro filter factory, the message bean with its success text loaded, and the
 * absence of the numbered open-in-view interceptor.
 */
package bralabex.web;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import bralabex.web.attachment.AttachmentService;
import bralabex.web.captcha.CaptchaHandler;
import bralabex.web.controllers.ApiTokenAuthenticationCtrller;
import bralabex.web.controllers.AttachmentCtrller;
import bralabex.web.controllers.CaptchaCtrller;
import bralabex.web.controllers.CodeTextCtrller;

/**
 * The example application comes up, behind the licence check, with the library's beans.
 */
class StartupTest extends ExampleTestSupport {

	@Autowired
	ApplicationContext context;

	@Test
	void contextHoldsTheLibraryBeans() {
		for (Class<?> c : new Class<?>[] { AttachmentCtrller.class, CaptchaCtrller.class, CodeTextCtrller.class,
				ApiTokenAuthenticationCtrller.class, AttachmentService.class, CaptchaHandler.class }) {
			// Exactly one bean is required, so a type registered twice (for example by both
			// @Import and scanning) also fails.
			assertThat(context.getBeansOfType(c)).as(c.getSimpleName()).hasSize(1);
		}
		// The "&" prefix asks for the FactoryBean itself rather than the object it produces.
		assertThat(context.getBean("&shiroFilter")).isInstanceOf(ShiroFilterFactoryBean.class);
		assertThat(context.getBean(ZMessages.BEAN_ID)).isNotNull();
		assertThat(ZMessages.success).isEqualTo("操作成功");
		// Only the "1.spring.jpa.open-in-view=true" setting in OtherSettingsTestSupport turns this
		// interceptor on, so it must be absent here.
		assertThat(context.containsBean("openEntityManagerInViewInterceptor1")).isFalse();
	}
}
