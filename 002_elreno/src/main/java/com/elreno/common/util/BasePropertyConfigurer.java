/*
 * Serves a Properties object to Spring as a FactoryBean, filled from Apollo configuration. In
 * singleton mode, the default, it is built once in afterPropertiesSet and then returned by every
 * getObject call. Otherwise it is rebuilt on each call. Keys from the optional extra namespace are
 * loaded first, and the application namespace then overwrites them.
 */
package com.elreno.common.util;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;

import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.CollectionUtils;

/**
 * @description 支持apollo配置拉取另一个命名空间的配置
 */
public class BasePropertyConfigurer implements FactoryBean<Properties>, InitializingBean {
    private boolean singleton = true;
    private String namespace;


    private Properties singletonInstance;

    /**
     * Set this before afterPropertiesSet runs. If it is switched to true afterwards, getObject
     * returns the never-built null instance.
     */
    public final void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }

    @Override
    public Properties getObject() throws Exception {
        if (this.singleton) {
            return this.singletonInstance;
        }
        return this.createProperties();
    }

    @Override
    public Class<Properties> getObjectType() {
        return Properties.class;
    }

    @Override
    public boolean isSingleton() {
        return this.singleton;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (this.singleton) {
            this.singletonInstance = createProperties();
        }
    }

    /**
     * add Apollo configuration into properties; the application namespace overrides the extra namespace
     */
    private Properties createProperties() {
        Properties result = new Properties();
        Config config = ConfigService.getAppConfig();
        if (config == null) return result;
        // With no extra namespace and no application keys, there is nothing to copy, so an empty
        // Properties is returned.
        if (namespace == null && CollectionUtils.isEmpty(config.getPropertyNames())) return result;

        if (namespace != null) {
            Config nameConfig = ConfigService.getConfig(namespace);
            // Each key is read with a default of "", so a key listed without a value still gets an
            // entry.
            nameConfig.getPropertyNames().stream().forEach(key -> result.setProperty(key, nameConfig.getProperty(key, "")));
        }


        // Running last lets the application value win. If key "x" is "1" in the extra namespace
        // and "2" in the application namespace, the result holds "2".
        config.getPropertyNames().stream().forEach(key -> result.setProperty(key, config.getProperty(key, "")));
        return result;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
