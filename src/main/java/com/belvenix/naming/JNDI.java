package com.belvenix.naming;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.Reference;

/**
 * JNDI searches. Where neither the container nor a jndi.properties file names an initial context
 * factory, the shared in-memory context of simple-jndi ("/" separated names) is used.
 */
public class JNDI {

    private static Logger log = new Logger(JNDI.class);

    public static Context getInitialContext() throws NamingException {
        try {
            InitialContext ctx = new InitialContext();
            ctx.getEnvironment();
            return ctx;
        } catch (NoInitialContextException e) {
            // no provider configured
        }
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        env.put("org.osjava.sj.jndi.shared", "true");
        env.put("org.osjava.sj.delimiter", "/");
        return new InitialContext(env);
    }

    public static List searchTreeForClass(String root, Class cls) throws NamingException {
        return searchTreeForClass(root, cls, null);
    }

    /**
     * Walks the tree below root ("" for the initial context itself) and returns a
     * JNDISearchResult for every bound object that is an instance of cls. Contexts whose name or
     * full path is in excludedNames are not entered.
     */
    public static List searchTreeForClass(String root, Class cls, List excludedNames) throws NamingException {
        List results = new ArrayList();
        Context ctx = getInitialContext();
        Object start = root == null || root.length() == 0 ? ctx : ctx.lookup(root);
        if (start instanceof Context) {
            search((Context) start, root == null ? "" : root, cls, excludedNames, results, true);
        } else if (cls.isInstance(start)) {
            results.add(new JNDISearchResult(root));
        }
        return results;
    }

    private static void search(Context ctx, String path, Class cls, List excludedNames, List results,
                               boolean isRoot) throws NamingException {
        NamingEnumeration bindings;
        try {
            bindings = ctx.listBindings("");
        } catch (NamingException e) {
            if (isRoot) throw e;
            log.debug("Can't list JNDI context " + path + ": " + e);
            return;
        }
        while (bindings.hasMore()) {
            Binding binding = (Binding) bindings.next();
            String name = binding.getName();
            String fullPath = path.length() == 0 ? name : path + "/" + name;
            if (excludedNames != null && (excludedNames.contains(name) || excludedNames.contains(fullPath))) {
                continue;
            }
            Object obj = binding.getObject();
            // a container may list an entry as a Reference; looking it up gives the object itself
            if (obj instanceof Reference) obj = ctx.lookup(name);
            if (cls.isInstance(obj)) {
                results.add(new JNDISearchResult(fullPath));
            } else if (obj instanceof Context) {
                search((Context) obj, fullPath, cls, excludedNames, results, false);
            }
        }
    }
}
