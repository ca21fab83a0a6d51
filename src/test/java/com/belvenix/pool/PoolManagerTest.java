/*
 * Drives a PoolManager through a counting Factory. Its makeObject names each new object key#n,
 * with n a running count, and returns null for key "none"; its passivateObject throws for key
 * "discard". The test follows objects through borrow, return and invalidate, and reads the idle
 * and destroy counts to see what the pool keeps.
 */
package com.belvenix.pool;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class PoolManagerTest {

    static class Factory extends ISCKeyedPoolableObjectFactory {
        final AtomicInteger made = new AtomicInteger();
        @Override
        public Object makeObject(Object key) {
            return "none".equals(key) ? null : key + "#" + made.incrementAndGet();
        }
        @Override
        public void passivateObject(Object key, Object obj) throws Exception {
            if ("discard".equals(key)) throw new Exception("discard");
        }
    }

    @Test
    void borrowsReturnsAndInvalidates() throws Exception {
        Factory f = new Factory();
        PoolManager pool = new PoolManager("test", f);
        Object a = pool.borrowObject("a", null);
        Object a2 = pool.borrowObject("a", null);
        assertNotEquals(a, a2);
        pool.returnObject("a", a);
        assertSame(a, pool.borrowObject("a", null));

        pool.invalidateObject("a", a);
        // a#1 was invalidated and a#2 is still out, so the next borrow makes a fresh object with
        // count 3.
        assertEquals("a#3", pool.borrowObject("a", null));
        assertNull(pool.borrowObject("none", null));

        // an object the pool does not track is destroyed on return
        Object unpooled = pool.borrowUnpooledObject("a", null);
        pool.returnObject("a", unpooled);
        assertEquals(0, pool.getNumIdle("a"));
        // Two destroys so far: the invalidated a#1 and the unpooled object given back.
        assertEquals(2, f.numDestroyObjectCalls);

        // a passivation failure discards the object
        Object d = pool.borrowObject("discard", null);
        pool.returnObject("discard", d);
        assertNotSame(d, pool.borrowObject("discard", null));

        pool.close();
        assertTrue(pool.isClosed());
    }
}
