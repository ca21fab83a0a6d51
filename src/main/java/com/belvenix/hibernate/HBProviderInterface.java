/*
 * Declares what a Hibernate configuration holder offers: its SessionFactory and Metadata, session
 * and transaction helpers used in pairs (getSession with returnSession, getTransaction with commit
 * or rollback), lookup of entity and collection mappings, registration of further mappings, and
 * schema export and update tools.
 */
package com.belvenix.hibernate;

import java.util.Iterator;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Supplies the SessionFactory and mappings of one Hibernate configuration (see HB).
 */
public interface HBProviderInterface {

    SessionFactory get();

    Session getSession();

    void returnSession(Session session);

    Transaction getTransaction(Session session);

    void commitTransaction(Transaction tx);

    void rollbackTransaction(Transaction tx);

    Dialect getDialect();

    Metadata getMetadata();

    Iterator<PersistentClass> getMappings();

    PersistentClass getMapping(String entityName);

    Collection getCollectionMapping(String role);

    void addMapping(String mapping);

    void addMapping(Class mapping);

    SchemaExport getSchemaExport();

    SchemaUpdate getSchemaUpdate();
}
