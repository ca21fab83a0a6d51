package com.belvenix.interfaces;

import jakarta.servlet.ServletContext;

/**
 * Gives access to a Spring bean factory; implementations are named by the setting
 * {@code interfaces.ISpringBeanFactory}.
 */
public interface ISpringBeanFactory {

    Object getBeanFactory(ServletContext servletContext);
}
