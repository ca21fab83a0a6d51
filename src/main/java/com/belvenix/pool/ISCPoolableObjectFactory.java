package com.belvenix.pool;

/**
 * Makes the objects of an unkeyed pool (for example database connections).
 */
public abstract class ISCPoolableObjectFactory implements IPoolableObjectFactory {

    public abstract Object makeObject() throws Exception;

    public void destroyObject(Object obj) throws Exception {
    }

    public boolean validateObject(Object obj) {
        return true;
    }
}
