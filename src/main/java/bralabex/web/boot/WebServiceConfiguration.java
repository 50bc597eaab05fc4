/*
 * Spring configuration that registers the web layer's default beans, most of them only when the
 * application has not defined its own. The constructor runs first and changes shared state. It
 * pushes the configured maximum page size into ServletRequestQuery and fills in the JSP view
 * prefix and suffix when they are unset. The page-rule fetcher and the captcha handler exist only
 * when their properties are set. The attachment service is chosen from the attachment-service
 * property, and the exception translator takes its development flag from the JSP init parameters.
 */
package bralabex.web.boot;

import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import bralabex.web.domain.AttachmentListener;
import bralabex.core.util.ProgramBindingsProvider;
import bralabex.data.beans.ManyToOnePropertyCodeTextLoader;
import bralabex.sysmgt.auth.CurrentUserPrincipalProvider;
import bralabex.web.attachment.AttachmentService;
import bralabex.web.servlet.ZServletContextListener;
import bralabex.web.attachment.support.DbStorageAttachmentService;
import bralabex.web.attachment.support.DefaultAttachmentListener;
import bralabex.web.attachment.support.LocalFileStorageAttachmentService;
import bralabex.web.auth.support.CurrentUserPrincipalGeneralProvider;
import bralabex.web.beans.support.DefaultManyToOnePropertyCodeTextLoader;
import bralabex.web.captcha.CaptchaHandler;
import bralabex.web.controllers.CacheableMultiselectTupleFetcher;
import bralabex.web.controllers.ControllerExceptionTranslator;
import bralabex.web.controllers.ServletRequestQuery;
import bralabex.web.controllers.support.DefaultControllerExceptionTranslator;
import bralabex.web.rule.PageRuleFetcher;
import bralabex.web.rule.RuleHandlerResolver;
import bralabex.web.rule.Rules;
import bralabex.web.rule.support.DefaultPageRuleFetcher;
import bralabex.web.rule.support.SpringRuleHandlerResolver;
import bralabex.web.util.SimpleProgramBindingsProvider;

/**
 * Ordered ahead of WebMvcAutoConfiguration, so the view defaults set in the constructor are
 * already in place when that configuration is processed.
 */
@EnableConfigurationProperties(WebProperties.class)
@ServletComponentScan("bralabex.web.servlet")
@AutoConfigureBefore(WebMvcAutoConfiguration.class)
@Configuration
public class WebServiceConfiguration {
	
	/**
	 * Kept after construction because attachmentService reads it when that bean is created.
	 */
	private final WebProperties webProperties;
	
	/**
	 * Both steps write into objects that other beans share: the page-size limit goes into a static
	 * setting on ServletRequestQuery, and the view defaults go into the bound MVC properties.
	 */
	public WebServiceConfiguration(WebProperties webProperties, WebMvcProperties mvcProperties){
		this.webProperties = webProperties;
		
		ServletRequestQuery.setMaxPageSize(webProperties.getMaxPageSize());
		setDefaultProperties(mvcProperties);
	}
	
	/**
	 * Only fills gaps. A prefix or suffix set in configuration is left as it is, so a view named
	 * "home" resolves to /WEB-INF/views/home.jsp only under both defaults.
	 */
	private void setDefaultProperties(WebMvcProperties mvcProperties) {
		WebMvcProperties.View view = mvcProperties.getView();
		if(view != null) {
			if(view.getPrefix()==null) {
				view.setPrefix("/WEB-INF/views/");	
			}
			if(view.getSuffix()==null) {
				view.setSuffix(".jsp");
			}
		}
			
	}

	/**
	 * Publishes the application's attributes into the servlet context at startup.
	 */
	@Bean
	public ZServletContextListener zServletContextListener(ApplicationContext applicationContext){
		return new ZServletContextListener(applicationContext);
	}
	
	/**
	 * Always registered, since it has no missing-bean condition.
	 */
	@Bean
	public Rules rules(){
		return new Rules();
	}
	
	/**
	 * Created only if the context has no bean of this type, as with every bean here marked this
	 * way, so an application can supply its own.
	 */
	@ConditionalOnMissingBean
	@Bean
	public RuleHandlerResolver ruleHandlerResolver(){
		return new SpringRuleHandlerResolver();
	}
	
	/**
	 * The page-rule fetcher exists only when the constant pageRule is "true".
	 */
	@ConditionalOnProperty(name="pageRule", havingValue="true")
	@ConditionalOnMissingBean
	@Bean
	public PageRuleFetcher pageRuleFetcher(){
		return new DefaultPageRuleFetcher();
	}
	
	@ConditionalOnMissingBean
	@Bean
	public CurrentUserPrincipalProvider currentUserPrincipalProvider(){
		return new CurrentUserPrincipalGeneralProvider();
	}
	
	@ConditionalOnMissingBean
	@Bean
	public ControllerExceptionTranslator controllerExceptionTranslator(ServerProperties serverProperties){
		DefaultControllerExceptionTranslator t = new DefaultControllerExceptionTranslator();
		// The flag is true only for the exact, case-sensitive value "true" of the JSP init
		// parameter "development". A missing map, a missing key or "TRUE" all give false.
		Map<String,String> params = serverProperties.getServlet().getJsp().getInitParameters();
		String v = params != null ? params.get("development") : null;
		t.setIsDevelopment(v!=null && v.equals("true"));
		return t;
	}
	
	/**
	 * Always registered, since it has no missing-bean condition.
	 */
	@Bean
	public CacheableMultiselectTupleFetcher cacheableMultiselectTupleFetcher(){
		return new CacheableMultiselectTupleFetcher();
	}

	@ConditionalOnMissingBean
	@Bean
	public ManyToOnePropertyCodeTextLoader manyToOnePropertyCodeTextLoader(){
		return new DefaultManyToOnePropertyCodeTextLoader();
	}
	
	@ConditionalOnMissingBean
	@Bean
	public ProgramBindingsProvider programBindingsProvider(){
		return new SimpleProgramBindingsProvider();
	}
	
	/**
	 * The captcha handler exists only when bralabex.web.captcha is "true".
	 */
	@ConditionalOnProperty(prefix="bralabex.web", name="captcha", havingValue="true")
	@Bean
	public CaptchaHandler captchaHandler() {
		return new CaptchaHandler();
	}
	
	@ConditionalOnMissingBean
	@Bean
	public AttachmentListener attachmentListener() {
		return new DefaultAttachmentListener();
	}
	
	@ConditionalOnMissingBean
	@Bean
	public AttachmentService attachmentService() {
		// An unset value or "file:/..." selects local file storage in that directory;
		// "file:/data/att" stores under "/data/att". "db" in any case selects database storage. Any
		// other value fails at startup.
		String fileProtocal = "file:/";
		boolean notSpecified = webProperties.getAttachmentService()==null;
		if(notSpecified || webProperties.getAttachmentService().startsWith(fileProtocal)) {
			LocalFileStorageAttachmentService s = new LocalFileStorageAttachmentService();
			// With no value set, the store directory is left at the service's own default.
			if(!notSpecified)
				s.setStoreDirectory(webProperties.getAttachmentService().substring(fileProtocal.length() - 1));
			
			return s;
		}else if(webProperties.getAttachmentService().equalsIgnoreCase("db"))
			return new DbStorageAttachmentService();
		else
			throw new UnsupportedOperationException("unsupported attachment service type: "+webProperties.getAttachmentService());

	}
	
}
