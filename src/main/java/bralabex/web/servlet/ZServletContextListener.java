/*
 * Publishes application-wide values as servlet context attributes at startup so views can read
 * them. contextInitialized pulls the WebProperties, MultipartProperties and SecurityValidator
 * beans from the Spring context given to the constructor, and each must exist or getBean throws.
 * Several values are stored under two names each. Nothing is removed when the context is
 * destroyed.
 */
package bralabex.web.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;

import bralabex.core.util.ZStringUtils;
import bralabex.sysmgt.SecurityValidator;
import bralabex.web.boot.WebProperties;

@EnableConfigurationProperties({WebProperties.class, ServerProperties.class, MultipartProperties.class})
public class ZServletContextListener implements ServletContextListener {

    private final ApplicationContext applicationContext;

    public ZServletContextListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        setWebAppAttributes(sce.getServletContext());
    }

    private void setWebAppAttributes(ServletContext sc) {
        WebProperties webProperties = applicationContext.getBean(WebProperties.class);
        // Without a configured version, the startup time in milliseconds is used instead, so the
        // value differs on every restart.
        sc.setAttribute("appVersion", ZStringUtils.notEmpty(webProperties.getAppVersion())? webProperties.getAppVersion(): Long.toString(System.currentTimeMillis()));
        // The same value is stored under two names, and views may read either one.
        sc.setAttribute("ctxPath", sc.getContextPath());
        sc.setAttribute("contextPath", sc.getContextPath());
        // A blank app name falls back to a fixed "unnamed project" label, which is stored under
        // both appName and projectName.
        String appName = ZStringUtils.notEmpty(webProperties.getAppName())? webProperties.getAppName(): "未命名的项目";
        sc.setAttribute("appName", appName);
        sc.setAttribute("projectName", appName);
        sc.setAttribute("captcha", webProperties.getCaptcha());
        // quickLogin is always true here, whatever the configuration says.
        sc.setAttribute("quickLogin", true);
        
        MultipartProperties multipartProperties = applicationContext.getBean(MultipartProperties.class);
        // The size is stored in bytes under two names; for example, a 10MB setting yields
        // 10485760.
        sc.setAttribute("maxUploadSizePerFile", multipartProperties.getMaxFileSize().toBytes());
		sc.setAttribute("maxFileSize", multipartProperties.getMaxFileSize().toBytes());

		sc.setAttribute("passwordEncryptionMode", applicationContext.getBean(SecurityValidator.class).getClientPasswordEncryptionMode());

    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }
    
}
