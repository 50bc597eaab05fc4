/*
 * Replacement for the beans that the maker's modules (bralabex.core, bralabex.data,
 * bralabex.sysmgt) would supply, which cannot be had: the DAOs, the user fetcher, the security
 * validator, the Shiro realm and web security manager, the caches and the entity packages.
 * Registered by stubs' META-INF/spring/...AutoConfiguration.imports.
 */
package bralabex.stubs;

import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import bralabex.core.context.ZSpringApplicationListener;
import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.ReadWriteDao;
import bralabex.sysmgt.SecurityValidator;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.auth.DefaultAuthorizingRealm;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.auth.support.CurrentUserPrincipalShiroProvider;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.support.AbstractSecurityValidator;

@Configuration(proxyBeanMethods = false)
@AutoConfigurationPackage(basePackages = { "bralabex.sysmgt.domain", "bralabex.web.domain" })
@EnableCaching
public class StubsConfiguration {

	@Bean
	public static ZSpringApplicationListener zSpringApplicationListener() {
		return new ZSpringApplicationListener();
	}

	@Bean
	@Primary
	public ReadWriteDao readWriteDao() {
		return new ReadWriteDao();
	}

	@Bean
	public ReadWriteDao readOnlyDao() {
		return new ReadWriteDao();
	}

	@Bean
	public SysmgtDao sysmgtDao() {
		return new SysmgtDao();
	}

	/**
	 * The user of the current Shiro subject.
	 */
	@Bean
	public UserFetcher<User> userFetcher(@Qualifier("readOnlyDao") CommonDao readOnlyDao) {
		return throwOnNotFound -> {
			UserPrincipal principal = CurrentUserPrincipalShiroProvider.INSTANCE.getCurrent(throwOnNotFound);
			return principal == null ? null : readOnlyDao.find(User.class, principal.getUserId());
		};
	}

	@Bean
	public SecurityValidator securityValidator() {
		return new AbstractSecurityValidator() {
		};
	}

	@Bean
	public DefaultAuthorizingRealm realm() {
		return new DefaultAuthorizingRealm();
	}

	@Bean
	public DefaultWebSecurityManager securityManager(DefaultAuthorizingRealm realm) {
		return new DefaultWebSecurityManager(realm);
	}

	@Bean
	public CacheManager localCacheManager() {
		return new ConcurrentMapCacheManager();
	}
}
