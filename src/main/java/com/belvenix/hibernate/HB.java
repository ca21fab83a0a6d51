/*
 * Routes Hibernate work (session factory, sessions, transactions, dialect, mappings, schema tools)
 * to a provider object picked per named configuration. Every operation has a short overload that
 * passes "" for the default configuration and a named one that delegates to getProvider.
 * getProvider keeps one provider per name in a static map, building it on a miss through
 * initializeProvider and instantiateProvider. Those read the global config, settle on a provider
 * class name and construct it reflectively with the config as Properties. formatSQL is separate:
 * it picks a SQL formatter class from the Hibernate version and calls it reflectively.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.Version;
import org.hibernate.boot.Metadata;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class HB {

    private static final String CLASS_NAME = HB.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Root config key. Named configurations live as subtrees beneath it, and HB_PROVIDER spells
     * the full key "hibernate.provider".
     */
    public static final String HB_PREFIX = "hibernate";

    public static final String PROVIDER = "provider";
    public static final String CONFIG_LOOKUP_STYLE = "config.lookupStyle";
    public static final String LOOKUP_STYLE_SPRING = "spring";
    /**
     * Used when the configuration sets neither a provider nor a lookup style.
     */
    public static final String DEFAULT_HB_PROVIDER = "com.belvenix.hibernate.HB6Provider";
    public static final String DEFAULT_SPRING_HB_PROVIDER = "com.belvenix.hibernate.SpringHB6Provider";
    public static final String HB_PROVIDER = HB_PREFIX + "." + PROVIDER;

    public static final String TRANSACTION_ATTR = "_isc_hibernate_transaction_";

    public static final String SHORT_TRANSACTION_ATTR = "hibernate";

    /**
     * Keyed by configuration name, with "" for the default. In the shown code it is read and
     * written only inside the synchronized getProvider and initializeProvider.
     */
    private static final HashMap<String, HBProviderInterface> providers = new HashMap<String, HBProviderInterface>();

    /**
     * The empty name selects the top-level hibernate subtree rather than a nested one.
     */
    public static SessionFactory get() {
        return HB.get("");
    }

    public static SessionFactory get(String configName) {
        return getProvider(configName).get();
    }

    public static Session getSession() throws HibernateException {
        return HB.getSession("");
    }

    /**
     * Pass the same configName to returnSession, so the session goes back to the same cached
     * provider that issued it.
     */
    public static Session getSession(String configName) throws HibernateException {

        return getProvider(configName).getSession();
    }

    public static void returnSession(Session session) {
        HB.returnSession("", session);
    }

    public static void returnSession(String configName, Session session) {
        getProvider(configName).returnSession(session);
    }

    public static Transaction getTransaction(Session session) throws HibernateException {
        return HB.getTransaction("", session);
    }

    public static Transaction getTransaction(String configName, Session session) throws HibernateException {
        return getProvider(configName).getTransaction(session);
    }

    public static void commitTransaction(Transaction tx) throws HibernateException {
        HB.commitTransaction("", tx);
    }

    public static void commitTransaction(String configName, Transaction tx) throws HibernateException {
        getProvider(configName).commitTransaction(tx);
    }

    public static void rollbackTransaction(Transaction tx) {
        HB.rollbackTransaction("", tx);
    }

    public static void rollbackTransaction(String configName, Transaction tx) {
        getProvider(configName).rollbackTransaction(tx);
    }

    public static Dialect getDialect() {
        return HB.getDialect("");
    }

    public static Dialect getDialect(String configName) {

        return getProvider(configName).getDialect();
    }

    public static Metadata getMetadata() {
        return HB.getMetadata("");
    }

    public static Metadata getMetadata(String configName) {

        return getProvider(configName).getMetadata();
    }

    public static Iterator<PersistentClass> getMappings() {
        return HB.getMappings("");
    }

    public static Iterator<PersistentClass> getMappings(String configName) {

        return getProvider(configName).getMappings();
    }

    public static PersistentClass getMapping(String entityName) {
        return HB.getMapping("", entityName);
    }

    public static PersistentClass getMapping(String configName, String entityName) {

        return getProvider(configName).getMapping(entityName);
    }

    public static Collection getCollectionMapping(String role) {
        return HB.getCollectionMapping("", role);
    }

    public static Collection getCollectionMapping(String configName, String role) {

        return getProvider(configName).getCollectionMapping(role);
    }

    public static void addMapping(String mapping) {
        HB.addMapping("", mapping);
    }

    public static void addMapping(String configName, String mapping) {

        getProvider(configName).addMapping(mapping);
    }

    public static void addMapping(Class mapping) {
        HB.addMapping("", mapping);
    }

    public static void addMapping(String configName, Class mapping) {

        getProvider(configName).addMapping(mapping);
    }

    public static SchemaUpdate getSchemaUpdate() {
        return HB.getSchemaUpdate("");
    }

    public static SchemaUpdate getSchemaUpdate(String configName) {
        return getProvider(configName).getSchemaUpdate();
    }

    public static SchemaExport getSchemaExport() {
        return HB.getSchemaExport("");
    }

    public static SchemaExport getSchemaExport(String configName) {
        return getProvider(configName).getSchemaExport();
    }

    // Returns the cached provider for the configuration, creating it on first use; one thread at a
    // time, so that a configuration gets one provider
    protected static synchronized HBProviderInterface getProvider(String configName) {

        // A null name shares the default's cache entry, so it never creates a second default
        // provider.
        if (configName == null) {
            configName = "";
        }

        HBProviderInterface hbProvider = providers.get(configName);
        if (hbProvider == null) {
            hbProvider = initializeProvider(configName);
        }
        return hbProvider;
    }

    private static synchronized HBProviderInterface initializeProvider(String configName) {

        // For a name such as reporting, settings come from the reporting subtree under hibernate;
        // the empty name uses the hibernate subtree itself.
        Config hbConfig = Config.getGlobal().getSubtree(HB_PREFIX);
        if (!"".equals(configName)) {
            hbConfig = hbConfig.getSubtree(configName);
        }

        String hbProviderClassName = hbConfig.getString(PROVIDER);
        // Worked cases: with no provider key and lookupStyle "spring", the Spring default is used.
        // With any other lookupStyle value it throws. With neither key set, the plain default is
        // used.
        if (hbProviderClassName == null) {
            String lookupStyle = hbConfig.getString(CONFIG_LOOKUP_STYLE);
            if (lookupStyle != null) {
                if (LOOKUP_STYLE_SPRING.equals(lookupStyle)) {
                    hbProviderClassName = DEFAULT_SPRING_HB_PROVIDER;
                } else {
                    throw new HibernateException("Lookup style '" + lookupStyle + "' is not supported by Hibernate data source");
                }
            } else {
                hbProviderClassName = DEFAULT_HB_PROVIDER;
            }
            // Writes the chosen name back into the config, so the Properties handed to the
            // provider carry the provider key as well.
            hbConfig.put(PROVIDER, hbProviderClassName);
        }

        log.info("Instantiating HB provider: " + hbProviderClassName + " for " +
                 ("".equals(configName) ? "default " : "") + "configuration" +
                 ("".equals(configName) ? "" : " '" + configName + "'"));

        // Any failure here throws before the put below, so no entry is cached and the next call
        // for this name tries again.
        HBProviderInterface hbProvider = instantiateProvider(hbProviderClassName, hbConfig.asProperties());

        providers.put(configName, hbProvider);

        return hbProvider;
    }

    private static synchronized HBProviderInterface instantiateProvider(String className, Properties providerProperties) {

        try {
            // asSubclass throws if the named class does not implement HBProviderInterface. The
            // catch below turns that into a HibernateException, as it does for a class that cannot
            // be found.
            Class<? extends HBProviderInterface> hbProviderClass =
                    (Class<? extends HBProviderInterface>) Reflection.classForName(className).asSubclass(HBProviderInterface.class);

            // Null properties use the no-argument constructor. Otherwise the class needs a public
            // constructor taking Properties, since getConstructor finds only public ones.
            if (providerProperties == null) {
                return hbProviderClass.newInstance();
            } else {
                Constructor<? extends HBProviderInterface> hbProviderConstructor = hbProviderClass.getConstructor(Properties.class);
                return hbProviderConstructor.newInstance(providerProperties);
            }
        } catch (Exception ex) {
            // Covers every reflective failure, including an exception thrown inside the provider's
            // constructor, and keeps the cause attached.
            throw new HibernateException("Unable to initialize HB provider: " + className, ex);
        }
    }

    /**
     * Filled in on the first formatSQL call, so the version check runs only once.
     */
    private static String BASIC_FORMATTER_IMPL_CLASSNAME = null;

    public static String formatSQL(String sql) throws Exception {
        // Get the formatter class name from the version since we can't import it in our
        //  source code directly due to version dependencies

        if (BASIC_FORMATTER_IMPL_CLASSNAME == null) {
            String versionString = Version.getVersionString();
            // A version string starting with "3", such as "3.6.10", selects the older package. Any
            // other version uses the engine.jdbc.internal package.
            if (versionString.startsWith("3")) {
                BASIC_FORMATTER_IMPL_CLASSNAME = "org.hibernate.jdbc.util.BasicFormatterImpl";
            } else {
                BASIC_FORMATTER_IMPL_CLASSNAME = "org.hibernate.engine.jdbc.internal.BasicFormatterImpl";
            }
        }

        // A fresh formatter instance is created on every call; only its class name is cached.
        Object formatter =
                Reflection.instantiateClass(BASIC_FORMATTER_IMPL_CLASSNAME);

        // Calls format with the SQL as its only argument and casts the result to String.
        return (String) Reflection.invokeMethod(formatter, "format",
                                            new Object[]{sql});
    }

}
