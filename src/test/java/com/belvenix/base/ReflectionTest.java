/*
 * Tests Reflection. adaptArgsAndInvoke is expected to match required and optional
 * ReflectionArgument values to a method's parameters by type. The test fixes how unmatched
 * parameters, Map-to-bean conversion and surplus arguments behave, along with getBeanFields and
 * the reflective invoke helpers.
 */
package com.belvenix.base;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ReflectionTest {

    /**
     * getBeanFields is expected to list id, then name, with the type names "long" and "String".
     */
    public static class Item {
        private long id;
        private String name;
        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class Target {
        /**
         * No argument matches the Thread or int parameters; they are expected to receive null and
         * 0.
         */
        public String describe(String a, long n, Map values, Thread unmatched, int none) {
            return a + "/" + n + "/" + values + "/" + unmatched + "/" + none;
        }
        public String bean(Item item) {
            return item.getId() + ":" + item.getName();
        }
    }

    /**
     * Returns the first public method with that name, which is enough because Target has no
     * overloads.
     */
    static Method method(String name) {
        for (Method m : Target.class.getMethods()) if (m.getName().equals(name)) return m;
        throw new IllegalArgumentException(name);
    }

    @Test
    void adaptsArgumentsByType() throws Exception {
        Target t = new Target();
        // The first optional argument names a class that cannot be loaded, yet every call using it
        // is expected to succeed.
        ReflectionArgument[] optional = {
                new ReflectionArgument("org.example.Missing", "never", false, false),
                new ReflectionArgument(Map.class, Map.of("id", 7, "name", "x"), true, true)};
        // required first, then optional; a number fits a long; unmatched parameters get null or 0
        Object result = Reflection.adaptArgsAndInvoke(t, method("describe"),
                new ReflectionArgument[]{new ReflectionArgument(Integer.class, 5), new ReflectionArgument(String.class, "s")},
                optional, null, null);
        // The Integer 5 fills the long parameter and "s" fills the String parameter, even though
        // "s" is passed second. Map.of has no fixed iteration order, so replace normalizes either
        // rendering of the Map.
        assertEquals("s/5/{id=7, name=x}/null/0", result.toString().replace("{name=x, id=7}", "{id=7, name=x}"));
        // a convertible Map fills a bean parameter
        assertEquals("7:x", Reflection.adaptArgsAndInvoke(t, method("bean"), null, optional, null, null));
        // a required argument matching no parameter fails only when it says so
        ReflectionArgument extra = new ReflectionArgument(Double.class, 1.5, false, true);
        // bean(Item) has no parameter a Double can fill, so this required argument is expected to
        // throw.
        assertThrows(Exception.class, () -> Reflection.adaptArgsAndInvoke(t, method("bean"),
                new ReflectionArgument[]{extra}, optional, null, null));

        assertEquals(List.of(Map.of("name", "id", "type", "long"), Map.of("name", "name", "type", "String")),
                Reflection.getBeanFields(Item.class.getName()));
        // An unknown class name is expected to surface as ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> Reflection.getBeanFields("org.example.Missing"));
        assertEquals("ab", Reflection.invokeMethod("a", "concat", "b"));
        // parseInt returns an int, which is boxed, so it compares equal to the Integer 12.
        assertEquals(12, Reflection.invokeStaticMethod("java.lang.Integer", "parseInt", "12"));
    }
}
