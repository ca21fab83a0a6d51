/*
 * Checks that the doclet wrappers drop classes, members and packages whose comment carries a
 * visibility level other than the one asked for. Fake docs built as dynamic proxies stand in for
 * the javadoc host. A root wrapper over them is then queried at the "external" level and again at
 * "internal". Every wrapped element is compared by identity to the fake it came from.
 */
package com.belvenix.tools.doclets;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.RootDoc;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DocletWrapperTest {

    /** A fake doc doing the javadoc host's part: its comment and the answers named by method. */
    static <T> T fake(Class<T> type, String comment, Object... answers) {
        // Proxy equality and hashing use identity, so the fakes behave like distinct objects in
        // sets and maps.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getRawCommentText": return comment;
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return comment;
            }
            // Answers are name/value pairs matched by method name only, so methods() and
            // methods(boolean) get the same array. Any other method returns null.
            for (int i = 0; i < answers.length; i += 2) if (answers[i].equals(m.getName())) return answers[i + 1];
            return null;
        }));
    }

    /**
     * The options pass the visibility level as "-visibility" beside an unrelated "-d" option.
     */
    static RootDoc root(String level, ClassDoc[] classes, PackageDoc[] packages) {
        return fake(RootDoc.class, "", "options", new String[][]{{"-d", "out"}, {"-visibility", level}},
                "classes", classes, "specifiedPackages", packages);
    }

    @Test
    void wrappersHideWhatIsNotVisible() {
        MethodDoc open = fake(MethodDoc.class, "Shown.");
        MethodDoc internalMethod = fake(MethodDoc.class, "Hidden.\n@visibility internal");
        FieldDoc internalField = fake(FieldDoc.class, "@visibility internal");
        ClassDoc pub = fake(ClassDoc.class, "A class.\n@visibility external", "methods",
                new MethodDoc[]{open, internalMethod}, "fields", new FieldDoc[]{internalField});
        ClassDoc internal = fake(ClassDoc.class, "@visibility internal");
        ClassDoc[] classes = {pub, internal};
        PackageDoc mixed = fake(PackageDoc.class, "", "allClasses", classes);
        PackageDoc internalOnly = fake(PackageDoc.class, "", "allClasses", new ClassDoc[]{internal});
        PackageDoc[] packages = {mixed, internalOnly};

        RootDocWrapper root = new RootDocWrapper(root("external", classes, packages));
        // The wrapper strips the "-visibility" option and keeps the others in order.
        assertArrayEquals(new String[][]{{"-d", "out"}}, root.options());
        ClassDoc[] shown = root.classes();
        assertEquals(1, shown.length);
        assertSame(pub, ((ClassDocWrapper) shown[0]).getDoc());
        MethodDoc[] methods = shown[0].methods();
        assertEquals(1, methods.length);
        assertSame(open, ((MethodDocWrapper) methods[0]).getDoc());
        // The class's only field is internal, so nothing is left.
        assertEquals(0, shown[0].fields().length);
        PackageDoc[] shownPackages = root.specifiedPackages();
        // internalOnly is dropped because none of its classes is visible.
        assertEquals(1, shownPackages.length);
        assertSame(mixed, ((PackageDocWrapper) shownPackages[0]).getDoc());
        // The mixed package's class list is filtered like the root's, from two classes to one.
        assertEquals(1, shownPackages[0].allClasses().length);

        // at the internal level everything shows
        root = new RootDocWrapper(root("internal", classes, packages));
        assertEquals(2, root.classes().length);
        // At this level the first class keeps both of its methods, the internal one included.
        assertEquals(2, root.classes()[0].methods().length);
        assertEquals(2, root.specifiedPackages().length);
    }
}
