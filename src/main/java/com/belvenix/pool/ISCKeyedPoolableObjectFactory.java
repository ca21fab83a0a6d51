package com.belvenix.pool;

import com.belvenix.datasource.DSRequest;

/**
 * Makes, checks and destroys the objects a keyed {@link PoolManager} holds. The counters record
 * how often each life-cycle call was made.
 */
public abstract class ISCKeyedPoolableObjectFactory implements IPoolableObjectFactory {

    public int numMakeObjectCalls = 0;
    public int numDestroyObjectCalls = 0;
    public int numActivateObjectCalls = 0;
    public int numPassivateObjectCalls = 0;
    public int numValidateObjectCalls = 0;

    /** A new object for the pool, or null when none can be made for the key. */
    public abstract Object makeObject(Object key) throws Exception;

    /** A new object that the pool does not track. */
    public Object makeUnpooledObject(Object key) throws Exception {
        return makeObject(key);
    }

    public void destroyObject(Object key, Object obj) throws Exception {
        numDestroyObjectCalls++;
    }

    public void activateObject(Object key, Object obj) throws Exception {
        numActivateObjectCalls++;
    }

    /** Called when an object goes back to the pool; an exception discards the object. */
    public void passivateObject(Object key, Object obj) throws Exception {
        numPassivateObjectCalls++;
    }

    /** False discards the object instead of handing it out. */
    public boolean validateObject(Object key, Object obj) {
        numValidateObjectCalls++;
        return true;
    }

    /** A factory of the same kind for the key. */
    public IPoolableObjectFactory newInstance(Object key) throws Exception {
        return this;
    }

    /** Request on whose behalf the current thread makes objects; ignored unless overridden. */
    public void setDSRequest(DSRequest value) {
    }

    public void removeDSRequest() {
    }
}
