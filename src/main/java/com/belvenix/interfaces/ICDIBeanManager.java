package com.belvenix.interfaces;

/**
 * Gives access to a CDI BeanManager; implementations are named by the setting
 * {@code interfaces.ICDIBeanManager}.
 */
public interface ICDIBeanManager {

    Object getBeanManager();
}
