/*
 * Sets up Shiro's web filter. Unless the application defines its own ShiroFilterFactoryBean, it
 * creates one with "/login" as login URL, "/" as success URL, three named filters and the chain
 * definitions built by WebProperties. The nested factory bean passes the Spring context to each of
 * its filters that implements ApplicationContextAware just before Shiro builds the filter chain
 * manager. It receives the SecurityManager through resource injection.
 */
package bralabex.web.boot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.Filter;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.mgt.FilterChainManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import bralabex.web.servlet.ZFormAuthenticationFilter;
import bralabex.web.servlet.ZLogoutFilter;

@EnableConfigurationProperties(WebProperties.class)
@Configuration
public class ShiroWebConfiguration {

    private final ApplicationContext applicationContext;
    private final WebProperties webProperties;

    public ShiroWebConfiguration(ApplicationContext applicationContext, WebProperties webProperties) {
        this.applicationContext = applicationContext;
        this.webProperties = webProperties;
    }


    @ConditionalOnMissingBean(ShiroFilterFactoryBean.class)
    @Bean
    public ShiroFilterFactoryBean shiroFilter() {
        // The configuration itself is passed in so the factory can read its context and
        // properties.
        return new ZShiroFilterFactoryBean(this);
    }


    public static class ZShiroFilterFactoryBean extends ShiroFilterFactoryBean {

        private final ApplicationContext applicationContext;

        public ZShiroFilterFactoryBean(ShiroWebConfiguration shiroConfiguration) {
            this.applicationContext = shiroConfiguration.applicationContext;
            this.setLoginUrl("/login");
            this.setSuccessUrl("/");
            this.setBuiltinFilters();
            this.setFilterChainDefinitions(shiroConfiguration.webProperties.buildFilterChainDefinitions());
        }


        private void setBuiltinFilters(){
            // The names zAuthc, quickLogin and zLogout are the ones the default chain in
            // WebProperties maps to "/login", "/quickLogin" and "/logout".
            Map<String, Filter> filterMap = new HashMap<>(4);

            ZFormAuthenticationFilter zAuthc = new ZFormAuthenticationFilter();
            filterMap.put("zAuthc", zAuthc);

            ZFormAuthenticationFilter quickLogin = new ZFormAuthenticationFilter();
            // Set explicitly, giving this instance its own login and success URLs instead of the
            // factory-wide ones.
            quickLogin.setLoginUrl("/quickLogin");
            quickLogin.setSuccessUrl("/quickLoginSuccess");
            filterMap.put("quickLogin", quickLogin);

            ZLogoutFilter zLogout = new ZLogoutFilter();
            filterMap.put("zLogout", zLogout);

            // These named filters sit alongside Shiro's built-in ones such as anon, user and
            // noSessionCreation, which the default chain also uses.
            super.setFilters(filterMap);
        }


        @Override
        protected FilterChainManager createFilterChainManager() {
            // The context must be set before the super call, which builds the chain from these
            // same filter instances.
            if(this.getFilters() != null){
                for(Filter filter : this.getFilters().values()) {
                    if (filter instanceof ApplicationContextAware) {
                        ((ApplicationContextAware) filter).setApplicationContext(applicationContext);
                    }
                }
            }
            return super.createFilterChainManager();
        }


        @Override
        @Resource
        public void setSecurityManager(org.apache.shiro.mgt.SecurityManager securityManager){
            super.setSecurityManager(securityManager);
        }
    }
}
