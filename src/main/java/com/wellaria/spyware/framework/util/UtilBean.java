/*
 * Hands code that Spring does not create the beans of the context. Spring calls
 * setApplicationContext when it creates this bean, and that call stores the context in a static
 * field. getBean then reads that field, so getBean works only after this bean exists.
 */
package com.wellaria.spyware.framework.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives classes that Spring does not create (the Axis service, the DAOs) the beans of the
 * context. It is itself a bean of the context, declared first.
 */
public class UtilBean implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
