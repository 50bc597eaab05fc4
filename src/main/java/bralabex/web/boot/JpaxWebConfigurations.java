/*
 * Registers one open-entity-manager-in-view interceptor per numbered JPA configuration, each
 * enabled on its own by "<n>.spring.jpa.open-in-view=true" in a servlet application with Spring
 * MVC present. Each nested configurer binds its interceptor to the persistence unit name of its
 * ordinal, so requests keep an EntityManager open for that unit only. Only ordinals 1 and 2 are
 * covered.
 */
package bralabex.web.boot;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.web.context.request.WebRequestInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class JpaxWebConfigurations {



    /**
     * The property must equal "true"; when it is missing or has any other value, neither this
     * configurer nor its interceptor is registered.
     */
    @ConditionalOnProperty(prefix = "1.spring.jpa", name = "open-in-view", havingValue = "true")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass({ WebMvcConfigurer.class })
    @Configuration
    static class Jpa1WebMvcConfigurer extends AbstractJpaWebMvcConfigurer {

        public Jpa1WebMvcConfigurer() {
            super(1);
        }


        // The ordinal in the method name keeps the bean names of the two configurers distinct.
        @Bean
        public WebRequestInterceptor openEntityManagerInViewInterceptor1() {
            OpenEntityManagerInViewInterceptor interceptor =
                    new OpenEntityManagerInViewInterceptor();
            interceptor.setPersistenceUnitName(this.persistenceUnitName);
            return interceptor;
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Calling the @Bean method inside a @Configuration class goes through Spring's proxy,
            // so the registered singleton is added rather than a second interceptor.
            registry.addWebRequestInterceptor(openEntityManagerInViewInterceptor1());
        }
    }


    @ConditionalOnProperty(prefix = "2.spring.jpa", name = "open-in-view", havingValue = "true")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass({ WebMvcConfigurer.class })
    @Configuration
    static class Jpa2WebMvcConfigurer extends AbstractJpaWebMvcConfigurer {

        public Jpa2WebMvcConfigurer() {
            super(2);
        }


        @Bean
        public WebRequestInterceptor openEntityManagerInViewInterceptor2() {
            OpenEntityManagerInViewInterceptor interceptor =
                    new OpenEntityManagerInViewInterceptor();
            interceptor.setPersistenceUnitName(this.persistenceUnitName);
            return interceptor;
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Same registration as for unit 1, bound to the second persistence unit.
            registry.addWebRequestInterceptor(openEntityManagerInViewInterceptor2());
        }
    }

}
