/*
 * Describes one bean to register: its name, its class and a map of extra attributes.
 */
package com.renvevex.ims.fa.core.util;

import java.util.HashMap;
import java.util.Map;

public class BeanDto {

    private final String beanName;

    private final Class<?> beanClass;

    /**
     * Starts empty; only setAttribute fills it.
     */
    private final Map<String, Object> attributes = new HashMap<>(16);

    public BeanDto(String beanName, Class<?> beanClass) {
        this.beanName = beanName;
        this.beanClass = beanClass;
    }

    /**
     * The name is derived from the class's simple name by CoreUtils.generateBeanName.
     */
    public BeanDto(Class<?> beanClass) {
        this.beanName = CoreUtils.generateBeanName(beanClass.getSimpleName());
        this.beanClass = beanClass;
    }

    public String getBeanName() {
        return this.beanName;
    }

    public Class<?> getBeanClass() {
        return this.beanClass;
    }

    public Object getAttribute(String attributeName) {
        return CurrencyMapUtils.getObject(attributes, attributeName);
    }

    /**
     * Setting the same attribute name again overwrites the earlier value.
     */
    public void setAttribute(String attributeName, Object value) {
        attributes.put(attributeName, value);
    }
}
