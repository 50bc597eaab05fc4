/*
 * Builds the message source bean "zmessages" from messages bundled on the classpath plus an
 * optional bundle named in the properties, and creates the ZMessages.Holder bean only after that
 * source exists.
 */
package bralabex.web.boot;

import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;

import bralabex.web.ZMessages;

@EnableConfigurationProperties(WebProperties.class)
@Configuration
public class MessagesConfiguration {

    /**
     * Built-in messages act as common messages; an optional bundle basename from bralabex.web
     * properties adds to them.
     */
    @Bean("zmessages")
    public ResourceBundleMessageSource messages(WebProperties webProperties) throws Exception {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();

        PropertiesFactoryBean factoryBean = new PropertiesFactoryBean();
        // The leading "/" makes the path absolute from the classpath root instead of relative to
        // the ZMessages package.
        factoryBean.setLocation(new ClassPathResource("/bralabex/web/messages.properties", ZMessages.class));
        // The factory bean is not managed by Spring here, so afterPropertiesSet is called by hand
        // to load the file before getObject.
        factoryBean.afterPropertiesSet();
        // Spring consults common messages only when no basename bundle has the code, so these act
        // as the fallback.
        messageSource.setCommonMessages(factoryBean.getObject());

        if(webProperties.getMessageExtension() != null){
            // Codes in the extension bundle take precedence over the built-in common messages.
            messageSource.setBasename(webProperties.getMessageExtension());
        }

        return messageSource;
    }


    /**
     * Forces the "zmessages" bean to be created before the holder.
     */
    @DependsOn("zmessages")
    @Bean
    public ZMessages.Holder messagesHolder() {
        return new ZMessages.Holder();
    }
}
