/*
 * Turns a set of properties into a Hibernate SessionFactory and its boot Metadata, built lazily on
 * first use and then cached. The constructor gives every key the hibernate. prefix, copies
 * connection settings from the global SQL configuration when neither a connection URL nor a
 * datasource is set, and splits the mappings list. build() registers each mapping and builds the
 * metadata and the factory under the object's lock. Adding a mapping discards both, so the next
 * get(), getMetadata() or mapping lookup rebuilds them with the longer list. The session and
 * transaction helpers all work on the factory that get() returns.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Builds a SessionFactory from the hibernate.* settings of one configuration. Mappings are the
 * comma-separated annotated class names or hbm.xml resources of "hibernate.mappings", plus those
 * added with addMapping. Without hibernate.connection.url the connection settings of the SQL
 * database "hibernate.dbName" (default sql.defaultDatabase) are used.
 */
public class HB6Provider implements HBProviderInterface {

    private static Logger log = new Logger(HB6Provider.class.getName());

    /**
     * Every key here carries the hibernate. prefix, and the whole map is handed to the service
     * registry, so framework keys such as hibernate.dbName and hibernate.mappings travel along
     * with the Hibernate ones.
     */
    protected Properties settings = new Properties();
    /**
     * Holds Class objects or class and resource names, in the order build() registers them;
     * addMappingObject drops entries that are equal to one already held.
     */
    protected List<Object> mappings = new ArrayList<Object>();
    /**
     * Null until build() runs, and cleared together with sessionFactory by addMappingObject; a
     * non-null sessionFactory is what marks the pair as built.
     */
    protected Metadata metadata;
    protected SessionFactory sessionFactory;

    public HB6Provider() {
        this(new Properties());
    }

    public HB6Provider(Properties properties) {
        // A key without the prefix gets it and a prefixed key is kept as is: "dialect" and
        // "hibernate.dialect" both end up as hibernate.dialect, and whichever is read last wins.
        for (String key : properties.stringPropertyNames()) {
            settings.setProperty(key.startsWith("hibernate.") ? key : "hibernate." + key, properties.getProperty(key));
        }
        // The fallback runs only when the caller gave neither a URL nor a datasource, so explicit
        // connection settings always take precedence over the global configuration.
        if (settings.getProperty("hibernate.connection.url") == null && settings.getProperty("hibernate.connection.datasource") == null) {
            Config global = Config.getGlobal();
            // For example, with hibernate.dbName "main" the setting sql.main.driver.url becomes
            // hibernate.connection.url, and driver becomes driver_class.
            String dbName = settings.getProperty("hibernate.dbName", global.getString("sql.defaultDatabase"));
            Config db = global.getSubtree("sql." + dbName);
            String[][] keys = {{"driver.url", "url"}, {"driver.user", "username"}, {"driver.password", "password"}, {"driver", "driver_class"}};
            for (String[] k : keys) {
                // Only settings that are present are copied, so a database entry without a
                // password adds no hibernate.connection.password key.
                if (db.getString(k[0]) != null) settings.setProperty("hibernate.connection." + k[1], db.getString(k[0]));
            }
        }
        // Entries are trimmed and blanks are dropped: "a.B, c.hbm.xml," yields two mappings.
        for (String m : settings.getProperty("hibernate.mappings", "").split(",")) {
            if (!m.trim().isEmpty()) mappings.add(m.trim());
        }
    }

    /**
     * Synchronized and guarded by the null check, so concurrent first calls build only one factory
     * and later calls return at once.
     */
    protected synchronized void build() {
        if (sessionFactory != null) return;
        StandardServiceRegistry registry = new StandardServiceRegistryBuilder().applySettings((Map) settings).build();
        try {
            MetadataSources sources = new MetadataSources(registry);
            for (Object m : mappings) {
                // A Class is registered directly, a name ending in ".xml" is loaded as an hbm
                // resource, and any other string is treated as an annotated class name.
                if (m instanceof Class) sources.addAnnotatedClass((Class) m);
                else if (m.toString().endsWith(".xml")) sources.addResource(m.toString());
                else sources.addAnnotatedClassName(m.toString());
            }
            metadata = sources.buildMetadata();
            sessionFactory = metadata.buildSessionFactory();
            log.info("Hibernate session factory built with " + mappings.size() + " mapping(s)");
        } catch (RuntimeException e) {
            // The registry is released on failure and the exception is rethrown; sessionFactory
            // stays null, so the next call tries the whole build again.
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }

    public SessionFactory get() {
        build();
        return sessionFactory;
    }

    public Session getSession() {
        return get().openSession();
    }

    public void returnSession(Session session) {
        // A null or already closed session is ignored, so it can be called from a finally block
        // whatever happened before.
        if (session != null && session.isOpen()) session.close();
    }

    public Transaction getTransaction(Session session) {
        return session.beginTransaction();
    }

    public void commitTransaction(Transaction tx) {
        tx.commit();
    }

    public void rollbackTransaction(Transaction tx) {
        // Does nothing for a null or inactive transaction, so a catch block can call it even when
        // getTransaction failed and tx was never assigned.
        if (tx != null && tx.isActive()) tx.rollback();
    }

    public Dialect getDialect() {
        // The dialect is not on the public SessionFactory API; it is reached through the
        // implementor view and its JDBC services.
        return get().unwrap(SessionFactoryImplementor.class).getJdbcServices().getDialect();
    }

    public Metadata getMetadata() {
        build();
        return metadata;
    }

    public Iterator<PersistentClass> getMappings() {
        return getMetadata().getEntityBindings().iterator();
    }

    /** The mapping of an entity, by entity name, JPA entity name or unqualified class name. */
    public PersistentClass getMapping(String entityName) {
        // An exact entity name is tried first; otherwise the bindings are scanned, and the first
        // one whose JPA entity name equals the argument or whose entity name ends in "." plus it
        // is taken, so "Order" finds "com.x.Order".
        PersistentClass pc = getMetadata().getEntityBinding(entityName);
        // The loop stops as soon as pc is set, which also skips the scan when the exact lookup
        // succeeded.
        for (Iterator<PersistentClass> i = getMappings(); pc == null && i.hasNext(); ) {
            PersistentClass candidate = i.next();
            String name = candidate.getEntityName();
            if (entityName.equals(candidate.getJpaEntityName()) || name.endsWith("." + entityName)) pc = candidate;
        }
        return pc;
    }

    public Collection getCollectionMapping(String role) {
        return getMetadata().getCollectionBinding(role);
    }

    /** Adds a mapping; the SessionFactory is rebuilt on next use. */
    public synchronized void addMapping(String mapping) {
        // Synchronized like build(), so a mapping cannot be added while a factory is half built.
        addMappingObject(mapping);
    }

    public synchronized void addMapping(Class mapping) {
        addMappingObject(mapping);
    }

    /**
     * Not synchronized itself; both callers shown hold the lock. A duplicate returns without
     * touching the factory; otherwise the open factory is closed and both cached objects are
     * cleared so the next use rebuilds.
     */
    protected void addMappingObject(Object mapping) {
        if (mappings.contains(mapping)) return;
        mappings.add(mapping);
        if (sessionFactory != null) sessionFactory.close();
        sessionFactory = null;
        metadata = null;
    }

    /** A schema export; run it with getMetadata(). */
    public SchemaExport getSchemaExport() {
        // Each call makes a fresh, unconfigured instance; nothing is built or run here.
        return new SchemaExport();
    }

    /** A schema update; run it with getMetadata(). */
    public SchemaUpdate getSchemaUpdate() {
        return new SchemaUpdate();
    }
}
