/*
 * Registers default web-layer bean definitions on top of the base set. The exception resolver is
 * always offered, while the JSP view resolver and the Shiro lifecycle, auto-proxy and
 * authorization advisor definitions are offered only outside unit-test mode. Each definition is
 * added only when no local definition of that type exists. When added, the auto-proxy creator is
 * made to depend on the lifecycle post-processor and to proxy by class, and the advisor gets a
 * reference to a SecurityManager bean.
 */
package bralabex.web.beans;

import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

import bralabex.core.beans.BaseBeanDefinitionRegistryPostProcessor;
import bralabex.core.util.ZStringUtils;
import bralabex.web.controllers.support.ControllerExceptionResolver;

public class WebBeanDefinitionRegistryPostProcessor extends BaseBeanDefinitionRegistryPostProcessor {

	/**
	 * Defaults to false; when set, only the exception resolver is added beyond the base defaults.
	 */
	private boolean unittestMode;
	public void setUnittestMode(boolean unittestMode) {
		this.unittestMode = unittestMode;
	}

	@Override
	protected void addDefaultBeanDefs() {
		// Base defaults are registered first, before the web ones.
		super.addDefaultBeanDefs();
		
		addBeanDefIfLocalAbsent(ControllerExceptionResolver.class);
		if (!this.unittestMode) {
			addJspResolverIfLocalAbsent();
			addShiroBeansIfLocalAbsent();
		}
	}
	
	protected void addJspResolverIfLocalAbsent() {
		// Leaves an existing local view resolver alone. Otherwise "jspViewResolver" maps a view
		// name such as "home" to /WEB-INF/views/home.jsp.
		if (this.containsLocalBeanDefFor(InternalResourceViewResolver.class)) {
			return;
		}
		GenericBeanDefinition beanDef = doAddBeanDef("jspViewResolver", InternalResourceViewResolver.class);
		MutablePropertyValues props = new MutablePropertyValues();
		beanDef.setPropertyValues(props);
		props.add("prefix", "/WEB-INF/views/");
		props.add("suffix", ".jsp");
	}
	
	protected void addShiroBeansIfLocalAbsent() {
		GenericBeanDefinition postProcBean = addBeanDefIfLocalAbsent(LifecycleBeanPostProcessor.class);
		GenericBeanDefinition proxyCreatorBean = addBeanDefIfLocalAbsent(DefaultAdvisorAutoProxyCreator.class);
		// Only a creator added here is configured; the code treats a null result as nothing added.
		if (proxyCreatorBean != null) {
			String dependsOn = null;
			// A lifecycle processor added just now is named by its uncapitalized simple class
			// name. Otherwise the first name the factory reports for that type is used.
			if (postProcBean != null) {
				dependsOn = ZStringUtils.uncapitalizeSimpleName(LifecycleBeanPostProcessor.class);
			} else {
				dependsOn = factory.getBeanNamesForType(LifecycleBeanPostProcessor.class)[0];
			}
			proxyCreatorBean.setDependsOn(new String[] {dependsOn});
			MutablePropertyValues props = new MutablePropertyValues();
			// Makes the auto-proxy creator build class-based proxies rather than interface-based
			// ones.
			props.add("proxyTargetClass", "true");
			proxyCreatorBean.setPropertyValues(props);
		}
		
		GenericBeanDefinition authAdvisorBean = addBeanDefIfLocalAbsent(AuthorizationAttributeSourceAdvisor.class);
		if (authAdvisorBean != null) {
			MutablePropertyValues props = new MutablePropertyValues();
			String securityMgrPropName = ZStringUtils.uncapitalizeSimpleName(org.apache.shiro.mgt.SecurityManager.class);
			// The property name doubles as the fallback bean name, so with no SecurityManager
			// found the advisor references a bean named "securityManager".
			String securityMgrBeanName = this.findBeanNameFor(org.apache.shiro.mgt.SecurityManager.class, true);
			if (securityMgrBeanName == null) {
				securityMgrBeanName = securityMgrPropName;
			}
			props.add(securityMgrPropName, new RuntimeBeanReference(securityMgrBeanName));
			authAdvisorBean.setPropertyValues(props);
		}
	}
	
}
