package com.belvenix.pool;

/**
 * Marker for factories whose objects a {@link PoolManager} pools.
 */
public interface IPoolableObjectFactory {
}
