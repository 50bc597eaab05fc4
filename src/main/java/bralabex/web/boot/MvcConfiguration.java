/*
 * Spring configuration that brings in the library's four controllers through @Import and declares
 * the beans they rely on. The service, its requirement holder and the introspection fetcher are
 * defaults: each is created only when the application has not declared a bean of that type. The
 * nested configuration applies only when an ApiTokenAuthenticator bean exists, and then adds a
 * token-checking interceptor in front of the /api routes.
 */
package bralabex.web.boot;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import bralabex.core.beans.IntrospectionExtensionFetcher;
import bralabex.web.beans.CacheableIntrospectionExtensionFetcher;
import bralabex.web.controllers.ApiTokenAuthenticationCtrller;
import bralabex.web.controllers.AttachmentCtrller;
import bralabex.web.controllers.CaptchaCtrller;
import bralabex.web.controllers.CodeTextCtrller;
import bralabex.web.controllers.support.ControllerExceptionResolver;
import bralabex.web.service.CommonService;
import bralabex.web.service.ServiceRequirement;
import bralabex.web.service.support.CommonServiceImpl;
import bralabex.web.tokenauth.ApiTokenAuthenticator;
import bralabex.web.tokenauth.jwt.ApiRequestInterceptor;

/**
 * Registers the library's controllers, exception resolver, service, introspection fetcher and the
 * API token interceptor.
 */
@Import({ AttachmentCtrller.class, CaptchaCtrller.class, CodeTextCtrller.class, ApiTokenAuthenticationCtrller.class })
@Configuration
public class MvcConfiguration {

	// Declared without a condition, so this resolver is present even when the application defines
	// its own.
	@Bean
	public ControllerExceptionResolver controllerExceptionResolver() {
		return new ControllerExceptionResolver();
	}

	// ConditionalOnMissingBean matches on the return type, so any application bean of the same
	// type takes the place of this one.
	@ConditionalOnMissingBean
	@Bean
	public ServiceRequirement serviceRequirement() {
		return new ServiceRequirement();
	}

	@ConditionalOnMissingBean
	@Bean
	public CommonService service() {
		return new CommonServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean
	public IntrospectionExtensionFetcher introspectionExtensionFetcher() {
		// The default fetcher is the cacheable implementation.
		return new CacheableIntrospectionExtensionFetcher();
	}

	/**
	 * Verifies the token of every /api request but those that authenticate.
	 */
	@ConditionalOnBean(ApiTokenAuthenticator.class)
	@Configuration
	public static class ApiTokenConfiguration implements WebMvcConfigurer {

		/**
		 * The interceptor is a bean so that the container creates and wires it.
		 */
		@Bean
		public ApiRequestInterceptor apiRequestInterceptor() {
			return new ApiRequestInterceptor();
		}

		@Override
		public void addInterceptors(InterceptorRegistry registry) {
			registry.addInterceptor(apiRequestInterceptor()).addPathPatterns("/api/**").excludePathPatterns("/api/authenticate",
					"/api/auth");
		}
	}
}
