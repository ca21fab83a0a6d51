/*
 * Exercises the Hibernate-backed sqlHbPerson DataSource on an H2 database, with SqlTestPerson as
 * its mapped entity. Records added through DSRequest and through a Hibernate Session must see each
 * other. Text match styles, update and remove are checked for each operation. Mapped-class
 * listings and generated DataSource definitions are compared with SqlTestPerson's fields, and
 * concurrent first requests for one named configuration must share a SessionFactory.
 */
package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.sql.Connection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.tool.schema.TargetType;
import org.junit.jupiter.api.Test;

class HibernateDataSourceTest {

    /**
     * An entity left out of the initial mappings, whose id has no generator. One test adds it as a
     * mapping, and another names it in hibernate.sqlNamed.mappings and hibernate.sqlRace.mappings.
     */
    @Entity
    public static class SqlTestPet {
        @Id
        Long id;
        String name;
    }

    @Test
    void addAndFetchThroughSessions() throws Exception {
        DSRequest add = new DSRequest("sqlHbPerson", "add");
        add.setValues(Map.of("name", "Ann", "age", "41"));
        // age goes in as the string "41" but comes back as the Integer 41, and the returned record
        // has its id filled in.
        Map added = add.execute().getRecords().get(0);
        assertNotNull(added.get("id"));
        assertEquals(41, added.get("age"));

        // Bob is written straight through a Hibernate Session and committed, so the DataSource
        // fetch below must see a row it did not add itself.
        Session s = HB.getSession();
        Transaction tx = HB.getTransaction(s);
        SqlTestPerson p = new SqlTestPerson();
        p.setName("Bob");
        p.setAge(7);
        s.save(p);
        HB.commitTransaction(tx);
        HB.returnSession(s);

        DSRequest fetch = new DSRequest("sqlHbPerson", "fetch");
        // A list value matches any of its entries, so both Ann and Bob qualify.
        fetch.setCriteria(Map.of("name", List.of("Ann", "Bob")));
        // Ages 41 and 7 sorted descending put Ann first, so rows 0 up to 1 return only Ann, while
        // getTotalRows still counts both matches, 2.
        fetch.setSortBy("-age");
        fetch.setStartRow(0);
        fetch.setEndRow(1);
        DSResponse resp = fetch.execute();
        assertEquals(List.of("Ann"), resp.getRecords().stream().map(r -> r.get("name")).toList());
        assertEquals(2, resp.getTotalRows());
    }

    /**
     * Builds and runs a sqlHbPerson request in one call; null criteria, values or style go to the
     * setters unchanged.
     */
    static DSResponse run(String op, Map criteria, Map values, String textMatchStyle) throws Exception {
        DSRequest req = new DSRequest("sqlHbPerson", op);
        req.setCriteria(criteria);
        req.setValues(values);
        req.setTextMatchStyle(textMatchStyle);
        return req.execute();
    }

    @Test
    void textMatchUpdateAndRemove() throws Exception {
        Object id = run("add", null, Map.of("name", "Hank_Q", "age", 5), null).getRecords().get(0).get("id");
        // Under substring, ANK_ is found inside Hank_Q despite the case difference; startsWith
        // fails because the name does not begin with it, and exact rejects the partial name Hank.
        assertEquals(1, run("fetch", Map.of("name", "ANK_"), null, "substring").getRecords().size());
        assertEquals(0, run("fetch", Map.of("name", "ANK_"), null, "startsWith").getRecords().size());
        assertEquals(0, run("fetch", Map.of("name", "Hank"), null, "exact").getRecords().size());

        // update answers with the whole record after the change: the string "6" is stored as the
        // Integer 6 and name is untouched.
        assertEquals(List.of(Map.of("id", id, "name", "Hank_Q", "age", 6)), run("update", Map.of("id", id), Map.of("age", "6"), null).getRecords());
        // remove answers with the key of the removed row; a second remove of the same id finds
        // nothing and returns an empty list rather than a failure.
        assertEquals(List.of(Map.of("id", id)), run("remove", Map.of("id", id), null, null).getRecords());
        assertEquals(List.of(), run("remove", Map.of("id", id), null, null).getRecords());
        // With no criteria there is no primary key to update by, and the status is STATUS_FAILURE.
        assertEquals(DSResponse.STATUS_FAILURE, run("update", null, Map.of("age", 1), null).getStatus());
    }

    @Test
    void providerMappingsAndDefinitions() throws Exception {
        assertEquals(List.of(Map.of("entityName", SqlTestPerson.class.getName(), "table", "SqlTestPerson")),
                     HibernateDataSource.getMappedClasses(true));
        assertTrue(HB.getDialect().getClass().getSimpleName().startsWith("H2"));
        assertTrue(HB.formatSQL("select a from b where c = 1").contains("\n"));

        // The generated definition lists id, age and name in that order; the identity key becomes
        // a "sequence" field and @Column(length = 40) becomes a length of 40.
        DataSource ds = HibernateDataSource.fromMappedClass("SqlTestPerson", "sqlHbGen");
        assertEquals(List.of("id", "age", "name"), ds.getFieldNames());
        assertEquals("sequence", ds.getField("id").get("type"));
        assertEquals(40, ds.getField("name").get("length"));

        Connection conn = HibernateDataSource.getConnection();
        try {
            assertFalse(conn.isClosed());
        } finally {
            HibernateDataSource.freeConnection(conn);
        }
        DataSource fromTable = HibernateDataSource.fromTable("SqlTestPerson", null, "sqlHbTable");
        assertEquals(SqlTestPerson.class.getName(), fromTable.getConfig().get("entityName"));

        // SchemaExport and SchemaUpdate run on the provider metadata: export recreates the (emptied) table
        HB.getSchemaExport().create(EnumSet.of(TargetType.DATABASE), HB.getMetadata());
        HB.getSchemaUpdate().execute(EnumSet.of(TargetType.DATABASE), HB.getMetadata());
        assertEquals(0, new DSRequest("sqlHbPerson", "fetch").execute().getTotalRows());
        assertNull(HB.getMapping("NoSuchEntity"));

        // an added mapping rebuilds the SessionFactory, which then makes its table
        HB.addMapping(SqlTestPet.class);
        assertEquals(2, HibernateDataSource.getMappedClasses(false).size());
        Session s = HB.getSession();
        try {
            // The count query yields a Long, hence 0L; the session goes back in finally even if
            // the query throws.
            assertEquals(0L, s.createQuery("select count(p) from " + SqlTestPet.class.getName() + " p").uniqueResult());
        } finally {
            HB.returnSession(s);
        }
    }

    @Test
    void namedConfigurationsAndLookupStyles() throws Exception {
        // hibernate.<name>.* make a provider of their own; an unknown lookup style is an error
        Config.getGlobal().put("hibernate.sqlNamed.mappings", SqlTestPet.class.getName());
        Config.getGlobal().put("hibernate.sqlOdd.config.lookupStyle", "jndi");
        Config.getGlobal().put("hibernate.sqlRace.mappings", SqlTestPet.class.getName());
        try {
            assertNotNull(HB.getMapping("sqlNamed", SqlTestPet.class.getName()));
            assertNull(HB.getMapping("sqlNamed", "SqlTestPerson"));
            assertThrows(HibernateException.class, () -> HB.get("sqlOdd"));
            // threads asking at once for a new configuration get one provider
            ExecutorService pool = Executors.newFixedThreadPool(8);
            // The barrier holds each task until all eight are waiting, so the eight calls to get
            // start together.
            CyclicBarrier start = new CyclicBarrier(8);
            Callable<SessionFactory> get = () -> {
                start.await();
                return HB.get("sqlRace");
            };
            List<Future<SessionFactory>> all = pool.invokeAll(Collections.nCopies(8, get));
            pool.shutdown();
            // Every Future must hold the very same SessionFactory instance as the first one.
            for (Future<SessionFactory> f : all) assertSame(all.get(0).get(), f.get());
        } finally {
            Config.getGlobal().remove("hibernate.sqlNamed.mappings");
            Config.getGlobal().remove("hibernate.sqlRace.mappings");
            Config.getGlobal().remove("hibernate.sqlOdd.config.lookupStyle");
        }
    }
}
