package com.belvenix.pool;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

/**
 * A keyed object pool (commons-pool2) whose objects an {@link ISCKeyedPoolableObjectFactory}
 * makes. The pool never blocks: it makes a new object whenever none is idle. A key for which the
 * factory makes null yields null.
 */
public class PoolManager {

    private static final Logger log = new Logger(PoolManager.class.getName());

    /** thrown inside the pool when the factory makes no object for a key */
    private static class NoObjectException extends Exception {
    }

    private final String name;
    private final ISCKeyedPoolableObjectFactory factory;
    private final GenericKeyedObjectPool<String, Object> pool;

    public PoolManager(String name, ISCKeyedPoolableObjectFactory factory) {
        this.name = name;
        this.factory = factory;
        GenericKeyedObjectPoolConfig<Object> config = new GenericKeyedObjectPoolConfig<>();
        config.setMaxTotal(-1);
        config.setMaxTotalPerKey(-1);
        config.setBlockWhenExhausted(false);
        config.setTestOnBorrow(true);
        config.setJmxEnabled(false);
        pool = new GenericKeyedObjectPool<>(new BaseKeyedPooledObjectFactory<String, Object>() {
            @Override
            public Object create(String key) throws Exception {
                Object obj = factory.makeObject(key);
                if (obj == null) throw new NoObjectException();
                return obj;
            }

            @Override
            public PooledObject<Object> wrap(Object obj) {
                return new DefaultPooledObject<>(obj);
            }

            @Override
            public void destroyObject(String key, PooledObject<Object> p) throws Exception {
                factory.destroyObject(key, p.getObject());
            }

            @Override
            public void activateObject(String key, PooledObject<Object> p) throws Exception {
                factory.activateObject(key, p.getObject());
            }

            @Override
            public void passivateObject(String key, PooledObject<Object> p) throws Exception {
                factory.passivateObject(key, p.getObject());
            }

            @Override
            public boolean validateObject(String key, PooledObject<Object> p) {
                return factory.validateObject(key, p.getObject());
            }
        }, config);
    }

    /** An idle or new object for the key, made on behalf of the request; null when there is none. */
    public Object borrowObject(String key, DSRequest dsRequest) throws Exception {
        factory.setDSRequest(dsRequest);
        try {
            return pool.borrowObject(key);
        } catch (NoObjectException e) {
            return null;
        } finally {
            factory.removeDSRequest();
        }
    }

    /** A new object for the key that the pool does not track. */
    public Object borrowUnpooledObject(String key, DSRequest dsRequest) throws Exception {
        factory.setDSRequest(dsRequest);
        try {
            return factory.makeUnpooledObject(key);
        } finally {
            factory.removeDSRequest();
        }
    }

    /** Gives the object back to the pool; an object the pool does not track is destroyed. */
    public void returnObject(String key, Object obj) {
        try {
            pool.returnObject(key, obj);
        } catch (IllegalStateException e) {
            destroyQuietly(key, obj);
        }
    }

    /** Destroys the object and drops it from the pool. */
    public void invalidateObject(String key, Object obj) {
        try {
            pool.invalidateObject(key, obj);
        } catch (IllegalStateException e) {
            destroyQuietly(key, obj);
        } catch (Exception e) {
            log.warn("Pool '" + name + "': error invalidating an object of key '" + key + "': " + e);
        }
    }

    private void destroyQuietly(String key, Object obj) {
        try {
            factory.destroyObject(key, obj);
        } catch (Exception e) {
            log.warn("Pool '" + name + "': error destroying an object of key '" + key + "': " + e);
        }
    }

    /** Destroys the idle objects of the key. */
    public void clearPool(String key) {
        pool.clear(key);
    }

    public void close() {
        pool.close();
    }

    public boolean isClosed() {
        return pool.isClosed();
    }

    public int getNumActive(String key) {
        return pool.getNumActive(key);
    }

    public int getNumIdle(String key) {
        return pool.getNumIdle(key);
    }
}
