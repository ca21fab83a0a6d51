/*
 * Runs JavaScript snippets in pooled GraalJS contexts, with one commons-pool pool per set of
 * preloaded context files. executeScript finds or creates the pool keyed by the sorted file names
 * and borrows a context. It then installs the bindings as globals, clears isc._response, evaluates
 * the script wrapped in a function and reads isc._response back. Finally it removes the bindings
 * and returns the context to the pool. ContextFactory builds each context on the shared Engine and
 * evaluates every context file into it. Since contexts are reused, globals a script creates other
 * than the bindings stay on that context.
 */
package com.belvenix.scripting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * Pools of GraalJS contexts, one pool (of up to maxPoolSize contexts) per distinct set of context
 * files. A context file {@code name} is the class path resource {@code js/<name>.js}, loaded once
 * into each context of its pool. A script runs with its bindings as globals; its result is what
 * it hands to {@code isc.dsResponse(..)}.
 */
public class GraalContextPoolManager {
    private static final GraalContextPoolManager instance = new GraalContextPoolManager();

    /**
     * One Engine shared by every context, so contexts share compiled code. The option silences the
     * warning printed when running without a JIT.
     */
    private final Engine engine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build();
    private final Map<String, GenericObjectPool<Context>> pools = new ConcurrentHashMap<>();

    public static GraalContextPoolManager getInstance() {
        return instance;
    }

    public static class PoolConfig {
        /**
         * A sorted set, so order and duplicates do not matter: ("b", "a", "a") and ("a", "b") both
         * name the pool "a,b".
         */
        private final TreeSet<String> contextFiles = new TreeSet<>();
        /**
         * Read only when a pool is first created. A later config with the same files but another
         * size reuses the existing pool unchanged.
         */
        private int maxPoolSize = 4;

        public void addContextFiles(String... files) {
            for (String f : files) {
                if (!f.trim().isEmpty()) contextFiles.add(f.trim());
            }
        }

        public void setMaxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
        }
    }

    public Object executeScript(PoolConfig poolConfig, String script, Map<String, Object> bindings) throws Exception {
        GenericObjectPool<Context> pool = pools.computeIfAbsent(String.join(",", poolConfig.contextFiles), k -> {
            GenericObjectPool<Context> p = new GenericObjectPool<>(new ContextFactory(poolConfig.contextFiles));
            // Max idle equals max total, so returned contexts are kept rather than closed down to
            // a smaller idle count.
            p.setMaxTotal(poolConfig.maxPoolSize);
            p.setMaxIdle(poolConfig.maxPoolSize);
            return p;
        });
        // With the pool's defaults, this waits while all of its contexts are borrowed. It sits
        // before the try, so a failed borrow never reaches the finally that returns the context.
        Context ctx = pool.borrowObject();
        Value globals = ctx.getBindings("js");
        try {
            bindings.forEach(globals::putMember);
            Value isc = globals.getMember("isc");
            // Clears the previous script's result on this reused context. A context without an isc
            // global skips this and always yields null.
            if (isc != null) isc.putMember("_response", null);
            // The function wrapper lets the script use return and keeps its var declarations out
            // of the shared global scope.
            ctx.eval(Source.newBuilder("js", "(function(){\n" + script + "\n})();", "script").build());
            Value result = isc == null ? null : isc.getMember("_response");
            // A Java object handed over comes back as itself. Other JS values are converted with
            // as(Object.class), and null or undefined give null.
            return result == null || result.isNull() ? null
                    : result.isHostObject() ? result.asHostObject() : result.as(Object.class);
        } finally {
            // Runs even when the script throws, so bindings do not carry over to the next borrower
            // of this context.
            bindings.keySet().forEach(globals::removeMember);
            pool.returnObject(ctx);
        }
    }

    private class ContextFactory extends BasePooledObjectFactory<Context> {
        private final String[] files;

        ContextFactory(TreeSet<String> files) {
            this.files = files.toArray(new String[0]);
        }

        @Override
        public Context create() throws IOException {
            Context ctx = Context.newBuilder("js").engine(engine).allowHostAccess(HostAccess.ALL)
                    .allowHostClassLookup(name -> true).build();
            // Evaluated in sorted name order, so a file may use globals defined by a file that
            // sorts before it.
            for (String name : files) {
                String path = "js/" + name + ".js";
                InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
                // A missing file fails context creation, so borrowObject throws and the script
                // never runs.
                if (in == null) throw new IOException("Context file not found on the class path: " + path);
                try (in) {
                    ctx.eval(Source.newBuilder("js", new String(in.readAllBytes(), StandardCharsets.UTF_8), path).build());
                }
            }
            return ctx;
        }

        @Override
        public PooledObject<Context> wrap(Context ctx) {
            return new DefaultPooledObject<>(ctx);
        }

        @Override
        public void destroyObject(PooledObject<Context> p) {
            p.getObject().close();
        }
    }
}
