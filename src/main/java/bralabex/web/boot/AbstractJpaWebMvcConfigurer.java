/*
 * Base for MVC configurers tied to one numbered JPA configuration; the subclass passes its
 * ordinal, and the matching persistence unit name is resolved once at construction.
 */
package bralabex.web.boot;

import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import bralabex.data.boot.AbstractJpaConfiguration;

public abstract class AbstractJpaWebMvcConfigurer implements WebMvcConfigurer {

    protected final String persistenceUnitName;


    public AbstractJpaWebMvcConfigurer(int jpaConfigOrdinal){
        this.persistenceUnitName = AbstractJpaConfiguration.getPersistenceUnitName(jpaConfigOrdinal);
    }

}
