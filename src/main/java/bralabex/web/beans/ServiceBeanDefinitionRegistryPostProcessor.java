/*
 * Extends the base registry post-processor to register default bean definitions for services,
 * captcha, attachment storage, Shiro security and page rules. Most are added only when the
 * application hasn't defined one of its own. Choices come from the constants map, with keys such
 * as captcha, pageRule, sessionTimeout, quickLogin and attachmentService. Beans refer to each
 * other by name: the filter uses "securityManager", which uses "realm", so overriding one must
 * keep those names. Unit-test mode leaves out the security manager and filter, and after bean
 * factory post-processing a context-refresh listener for ServletRequestQuery is registered.
 */
package bralabex.web.beans;

import org.apache.shiro.realm.Realm;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.ManagedMap;

import bralabex.core.beans.BaseBeanDefinitionRegistryPostProcessor;
import bralabex.core.beans.IntrospectionExtensionFetcher;
import bralabex.core.context.ContextRefreshEventPublisher;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.support.ReadWriteDao;
import bralabex.sysmgt.auth.CurrentUserPrincipalProvider;
import bralabex.sysmgt.auth.DefaultAuthorizingRealm;
import bralabex.web.auth.support.CurrentUserPrincipalGeneralProvider;
import bralabex.web.captcha.CaptchaHandler;
import bralabex.web.controllers.CacheableMultiselectTupleFetcher;
import bralabex.web.controllers.ControllerExceptionTranslator;
import bralabex.web.controllers.ServletRequestQuery;
import bralabex.web.controllers.support.DefaultControllerExceptionTranslator;
import bralabex.web.domain.AttachmentListener;
import bralabex.web.domain.support.DefaultAttachmentListener;
import bralabex.web.filters.ZFormAuthenticationFilter;
import bralabex.web.filters.ZLogoutFilter;
import bralabex.web.rule.PageRuleFetcher;
import bralabex.web.rule.RuleHandlerResolver;
import bralabex.web.rule.Rules;
import bralabex.web.rule.support.DefaultPageRuleFetcher;
import bralabex.web.rule.support.SpringRuleHandlerResolver;
import bralabex.web.service.AttachmentService;
import bralabex.web.service.ServiceRequirement;
import bralabex.web.service.support.CommonServiceImpl;
import bralabex.web.service.support.DbStorageAttachmentService;
import bralabex.web.service.support.LocalFileStorageAttachmentService;
import bralabex.web.util.ZWebUtils;

/**
 * 注册一些默认的服务相关的bean
 *
 */
public class ServiceBeanDefinitionRegistryPostProcessor extends BaseBeanDefinitionRegistryPostProcessor {

	/**
	 * This one value is the constant key, the filter name and the URL path for quick login.
	 */
	private static final String KEY_QUICK_LOGIN = "quickLogin";
	/**
	 * False by default, so the security manager and Shiro filter are registered unless this is
	 * set.
	 */
	private boolean unittestMode;

	/**
	 * 是否为单元测试方式。单元测试方式下不注册securityManager和shiroFilter
	 */
	public void setUnittestMode(boolean unittestMode) {
		this.unittestMode = unittestMode;
	}

	@Override
	protected void addDefaultBeanDefs() {
		// The base defaults are added first, before this class's own.
		super.addDefaultBeanDefs();

		// requirement
		String serviceRequirementBeanName = ZStringUtils.uncapitalizeSimpleName(ServiceRequirement.class);
		// Always registered, with no local-definition check, and then given the aliases
		// "requirement" and "serviceRequirement".
		doAddBeanDef(serviceRequirementBeanName, ServiceRequirement.class);
		super.registerAlias(serviceRequirementBeanName, "requirement", "serviceRequirement");

		addCaptchaHandlerIfNeed();
		processAttachmentService();

		addBeanDefIfLocalAbsent(CurrentUserPrincipalProvider.class, CurrentUserPrincipalGeneralProvider.class);
		addBeanDefIfLocalAbsent(AttachmentListener.class, DefaultAttachmentListener.class);
		addBeanDefIfLocalAbsent(ControllerExceptionTranslator.class, DefaultControllerExceptionTranslator.class);
		addBeanDefIfLocalAbsent(CacheableMultiselectTupleFetcher.class);

		addBeanDefIfLocalAbsent(IntrospectionExtensionFetcher.class, CacheableIntrospectionExtensionFetcher.class);

		// The realm is still added in unit-test mode; only the security manager and filter that
		// use it are skipped.
		addRealmIfLocalAbsent();
		if (!unittestMode) {
			addSecurityManagerIfLocalAbsent();
			addShiroFilterIfLocalAbsent();
		}

		addBeanDefIfLocalAbsent(RuleHandlerResolver.class, SpringRuleHandlerResolver.class);
		addPageRuleRelatedsIfNeed();

		registerAlias(ReadWriteDao.class, "attachmentContentDao");

		// bean alias
		registerAlias(CommonServiceImpl.class, "service", "bizService");
	}

	private void addCaptchaHandlerIfNeed() {
		Object value = getConstants().get("captcha");
		// "yzm" is read only when "captcha" is absent, so captcha=false wins even if yzm is true.
		if (value == null) {
			value = getConstants().get("yzm");
		}

		if (ZWebUtils.isTrue(value)) {
			addBeanDefIfLocalAbsent(CaptchaHandler.class);
		}
	}

	private void addPageRuleRelatedsIfNeed() {
		Object value = getConstants().get("pageRule");
		if (ZWebUtils.isTrue(value)) {
			addBeanDefIfLocalAbsent(Rules.class);
			addBeanDefIfLocalAbsent(PageRuleFetcher.class, DefaultPageRuleFetcher.class);
		}
	}

	private void addSecurityManagerIfLocalAbsent() {
		GenericBeanDefinition securityManagerBeanDef = addBeanDefIfLocalAbsent("securityManager",
				WebSecurityManager.class, DefaultWebSecurityManager.class);

		// Null means the application already defines this bean, so its properties are left alone.
		if (securityManagerBeanDef == null) {
			return;
		}

		MutablePropertyValues props = new MutablePropertyValues();
		securityManagerBeanDef.setPropertyValues(props);

		// Refers to the bean named "realm", which is the name addRealmIfLocalAbsent registers; a
		// custom realm must use that name.
		props.add("realm", new RuntimeBeanReference("realm")); // 引用Shiro Realm
		props.add("sessionManager", addSessionManagerBean());

		// cache manager
		GenericBeanDefinition cacheManagerBeanDef = new GenericBeanDefinition();
		cacheManagerBeanDef.setBeanClassName("org.apache.shiro.cache.ehcache.EhCacheManager");
		cacheManagerBeanDef.setPropertyValues(new MutablePropertyValues().add("cacheManager",
				new RuntimeBeanReference("ehCacheManager"))); // ehCacheManager必须在ApplicationContext.xml里配置
		props.add("cacheManager", cacheManagerBeanDef);

	}

	private Object addSessionManagerBean() {
		Object timeout = getConstants().get("sessionTimeout"); // 支持如：30m
		if (timeout == null) {
			// With no timeout set, a plain instance keeps Shiro's default session timeout; Spring
			// accepts either an instance or a definition as a property value.
			return new DefaultWebSessionManager();
		}

		// The parsed value is what goes into globalSessionTimeout.
		timeout = ZDateUtils.parseMillis(timeout.toString());

		// session man
		GenericBeanDefinition mgrBeanDef = new GenericBeanDefinition();
		mgrBeanDef.setBeanClass(DefaultWebSessionManager.class);

		MutablePropertyValues props = new MutablePropertyValues();
		mgrBeanDef.setPropertyValues(props);
		props.add("globalSessionTimeout", timeout);

		return mgrBeanDef;
	}

	private void addShiroFilterIfLocalAbsent() {
		GenericBeanDefinition definition = addBeanDefIfLocalAbsent("shiroFilter", ShiroFilterFactoryBean.class,
				ShiroFilterFactoryBean.class);
		if (definition == null) {
			return;
		}

		// Read once, because both the filter map and the default chain depend on it.
		final boolean quickLogin = ZWebUtils.isTrue(getConstants().get(KEY_QUICK_LOGIN));

		// 准备属性
		MutablePropertyValues props = new MutablePropertyValues();
		definition.setPropertyValues(props);

		// login page url
		props.add("loginUrl", getConstantsOrDefault("loginUrl", "/login"));

		// login success URL
		props.add("successUrl", getConstantsOrDefault("successUrl", "/"));

		// 设置securityManager
		String securityManagerBeanName = getConstantsOrDefault("securityManager", "securityManager");
		props.add("securityManager", new RuntimeBeanReference(securityManagerBeanName));

		// 过滤配置
		props.add("filters", setupShiroFileterMap(quickLogin));

		// 配置filterChainDefinitions
		Object chains = getConstants().get("shiroFilterChainDefinitions");
		// A full chain setting replaces everything, so the built-in paths, quick login and extra
		// chains are all ignored.
		if (chains != null) {
			props.add("filterChainDefinitions", chains.toString());
		}
		else {
			// 配置的filterChainDefinitions，次序很重要
			StringBuilder chainsBuilder = new StringBuilder(400);
			chainsBuilder.append("/bralabex/captcha/** = anon").append(ZStringUtils.NEW_LINE)
					.append("/bralabex/codeText/** = anon").append(ZStringUtils.NEW_LINE).append("/api/** = anon")
					.append(ZStringUtils.NEW_LINE).append("/static/** = noSessionCreation, anon").append(ZStringUtils.NEW_LINE)
					.append("/custom/** = noSessionCreation, anon").append(ZStringUtils.NEW_LINE)
					.append("/favicon.ico = noSessionCreation, anon").append(ZStringUtils.NEW_LINE)
					.append("/errors/** = noSessionCreation, anon").append(ZStringUtils.NEW_LINE)
					.append("/login = zAuthc").append(ZStringUtils.NEW_LINE)
					.append("/logout = noSessionCreation, zLogout").append(ZStringUtils.NEW_LINE);

			if (quickLogin) {
				// Produces the line "/quickLogin=quickLogin", which maps the path to the filter
				// registered under the same name.
				chainsBuilder.append('/').append(KEY_QUICK_LOGIN).append('=').append(KEY_QUICK_LOGIN)
						.append(ZStringUtils.NEW_LINE);
			}

			// extra
			Object extraChains = getConstants().get("shiroExtraFilterChainDefinitions");
			if (extraChains == null) {
				extraChains = getConstants().get("shiroFilterChainDefinitionsExt");
			}

			if (extraChains != null) {
				chainsBuilder.append(ZStringUtils.NEW_LINE).append(extraChains.toString().trim())
						.append(ZStringUtils.NEW_LINE);
			}

			// others
			props.add("filterChainDefinitions", chainsBuilder.append("/** = user").toString());
		}
	}

	/**
	 * zAuthc is also registered as a named top-level bean, while zLogout exists only as an inner
	 * definition in this map.
	 */
	private Object setupShiroFileterMap(boolean quickLogin) {
		ManagedMap<String, Object> filters = new ManagedMap<String, Object>(4);
		filters.put("zAuthc", doAddBeanDef("zAuthc", ZFormAuthenticationFilter.class));

		// quick login
		if (quickLogin) {
			filters.put(KEY_QUICK_LOGIN, addQuickLoginAuthcBean());
		}

		GenericBeanDefinition logoutBeanDef = new GenericBeanDefinition();
		logoutBeanDef.setBeanClass(ZLogoutFilter.class);
		filters.put("zLogout", logoutBeanDef);

		// 添加其它filters
		String extra = (String) getConstants().get("shiroExtraFilters"); // 如：f1=filterBean1,f2=filterBean2（值为bean名称）
		if (extra == null) {
			extra = (String) getConstants().get("shiroFiltersExt");
		}

		if (ZStringUtils.notEmpty(extra)) {
			String[] pairs = ZStringUtils.split(extra.trim());
			for (String p : pairs) {
				String[] keyValue = ZStringUtils.split(p, "=");
				filters.put(keyValue[0], new RuntimeBeanReference(keyValue[1]));
			}
		}

		return filters;
	}

	private GenericBeanDefinition addQuickLoginAuthcBean() {
		// Uses the same filter class as zAuthc but is registered as its own named bean with
		// separate URLs.
		GenericBeanDefinition authc = doAddBeanDef(KEY_QUICK_LOGIN, ZFormAuthenticationFilter.class);

		MutablePropertyValues props = new MutablePropertyValues();
		authc.setPropertyValues(props);

		String quickLoginUrl = "/" + KEY_QUICK_LOGIN;
		props.add("loginUrl", getConstantsOrDefault("quickLoginUrl", quickLoginUrl));
		// By default the URLs are "/quickLogin" and "/quickLoginSuccess".
		props.add("successUrl", getConstantsOrDefault("quickLoginSuccessUrl", quickLoginUrl + "Success"));

		return authc;
	}

	private void addRealmIfLocalAbsent() {
		GenericBeanDefinition beanDef = addBeanDefIfLocalAbsent("realm", Realm.class, DefaultAuthorizingRealm.class);
		if (beanDef == null) {
			return;
		}

		MutablePropertyValues props = new MutablePropertyValues();
		beanDef.setPropertyValues(props);

		// cache name
		props.add("authorizationCacheName", "shiroAuthorization");
		props.add("authenticationCacheName", "shiroAuthentication");
	}

	private void processAttachmentService() {
		if (containsLocalBeanDefFor(AttachmentService.class)) {
			// 配置了的就根据配置设置
			return;
		}

		final String beanName = ZStringUtils.uncapitalizeSimpleName(AttachmentService.class);
		// The constant uses the same key as the bean name and is lowercased, with null read as
		// empty.
		final String serviceType = ZStringUtils.toLowerCaseOrEmpty((String) getConstants().get(beanName));
		// The local check comes before the db check, so "localdb" picks local file storage; an
		// empty value also gives local storage.
		if (serviceType.isEmpty() || serviceType.contains("local") || serviceType.contains("appserver")
				|| serviceType.startsWith("file:/")) {
			// 本地服务器或默认应用所在服务器的附件存储是默认选项。如果指定了路径，则进一步设置
			GenericBeanDefinition beanDef = doAddBeanDef(beanName, LocalFileStorageAttachmentService.class);
			// A "file:/..." value, after lowercasing, is used as the storage directory.
			if (serviceType.startsWith("file:/")) {
				MutablePropertyValues props = new MutablePropertyValues();
				beanDef.setPropertyValues(props);
				props.add("storeDirectory", serviceType);
			}
		}
		else if (serviceType.contains("db")) {
			// 使用数据库存储
			doAddBeanDef(beanName, DbStorageAttachmentService.class);
		}
		else {
			// Any value matching neither branch, such as "ftp", stops the context from starting.
			throw new IllegalArgumentException("unsupported AttachmentService type : " + serviceType);
		}
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		super.postProcessBeanFactory(factory);

		// The listener is added after the base processing, once per call to this method.
		ContextRefreshEventPublisher.addListener(new ServletRequestQuery.ContextListener());
	}

}
