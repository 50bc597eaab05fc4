/*
 * Holds the "bralabex.web" settings. Several setters turn an empty string into null so that an
 * empty property acts like an unset one, and buildFilterChainDefinitions turns the chain settings
 * into the Shiro filter chain text.
 */
package bralabex.web.boot;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

import bralabex.core.util.ZStringUtils;

/**
 * Bound from "bralabex.web.*" properties.
 */
@ConfigurationProperties("bralabex.web")
public class WebProperties {


    private String appName;
    private String appVersion;
    private boolean captcha;
    /**
     * Used when the property is not set.
     */
    private int maxPageSize = 1000;

    private String messageExtension;
    private String attachmentService;
    private String filterChainDefinitions;
    private String filterChainDefinitionsExtension;

    /**
     * Free-form key/value settings bound as given.
     */
    private Map<String, String> custom;


    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public boolean getCaptcha() {
        return this.captcha;
    }

    public void setCaptcha(boolean captcha) {
        this.captcha = captcha;
    }

    public int getMaxPageSize() {
        return this.maxPageSize;
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }


    public String getMessageExtension() {
        return this.messageExtension;
    }

    public void setMessageExtension(String messageExtension) {
        // Only a value that ZStringUtils.notEmpty accepts is stored; otherwise the previous value,
        // null by default, stays.
        if(ZStringUtils.notEmpty(messageExtension)) this.messageExtension = messageExtension;
    }

    public String getAttachmentService() {
        return this.attachmentService;
    }

    public void setAttachmentService(String attachmentService) {
        // Only the exact empty string becomes null; whitespace is kept.
        if("".equals(attachmentService)) attachmentService = null;
        this.attachmentService = attachmentService;
    }

    public String getFilterChainDefinitions() {
        return this.filterChainDefinitions;
    }

    public void setFilterChainDefinitions(String filterChainDefinitions) {
        if("".equals(filterChainDefinitions)) filterChainDefinitions = null;
        this.filterChainDefinitions = filterChainDefinitions;
    }

    public String getFilterChainDefinitionsExtension() {
        return filterChainDefinitionsExtension;
    }

    public void setFilterChainDefinitionsExtension(String filterChainDefinitionsExtension) {
        if("".equals(filterChainDefinitionsExtension)) filterChainDefinitionsExtension = null;
        this.filterChainDefinitionsExtension = filterChainDefinitionsExtension;
    }

    public String buildFilterChainDefinitions() {
        if(this.filterChainDefinitions != null) return this.filterChainDefinitions;

        // Shiro matches chain entries in order and the first match wins, so specific paths come
        // before the catch-all.
        StringBuilder chainsBuilder = new StringBuilder(400)
                .append("/bralabex/captcha/** = anon\n")
                .append("/bralabex/codeText/** = anon\n")
                .append("/bralabex/api/** = noSessionCreation, anon\n")
                .append("/api/** = noSessionCreation, anon\n")
                .append("/static/** = noSessionCreation, anon\n")
                .append("/custom/** = noSessionCreation, anon\n")
                .append("/plugin/** = noSessionCreation, anon\n")
                .append("/favicon.ico = noSessionCreation, anon\n")
                .append("/errors/** = anon\n")
                .append("/login = zAuthc\n")
                .append("/quickLogin = quickLogin\n")
                .append("/logout = zLogout\n");

        if(this.filterChainDefinitionsExtension != null) chainsBuilder.append(this.filterChainDefinitionsExtension).append('\n');

        // Any path not matched earlier requires a known user, whether logged in or remembered,
        // through Shiro's user filter.
        return chainsBuilder.append("/** = user\n").toString();
    }

    public Map<String, String> getCustom() {
        return this.custom;
    }

    public void setCustom(Map<String, String> custom) {
        this.custom = custom;
    }


}
