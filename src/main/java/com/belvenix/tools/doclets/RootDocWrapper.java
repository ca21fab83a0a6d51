/*
 * Wraps the javadoc RootDoc given to a doclet. The constructor removes every -visibility row from
 * the option table and passes its value to IsoGlobal.setVisibility. The class lookups and listings
 * return only classes that pass IsoGlobal.isVisible. The package lookups and listings return only
 * packages that still have a class after IsoGlobal.excludeNonVisible. Results are reused when
 * already wrapped and wrapped otherwise, and diagnostic printing goes straight to the wrapped
 * root.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SourcePosition;

import java.util.ArrayList;
import java.util.List;

public class RootDocWrapper extends DocWrapper
                            implements RootDoc
{
    /**
     * The option table without any -visibility rows, built once in the constructor and returned by
     * options().
     */
    private String[][] opts;

    public RootDocWrapper(RootDoc rootDoc)
    {
        super(rootDoc);

        String[][] options = rootDoc.options();
        List<String[]> otherOptions = new ArrayList<String[]>();
        for(int oi = 0; oi < options.length; oi++) {
            String[] os = options[oi];
            // Lowercasing makes the match case-insensitive, so -Visibility is consumed too.
            String opt = os[0].toLowerCase();
            // For example, rows {-d, out} and {-visibility, protected} leave only {-d, out} in
            // opts and pass "protected" to setVisibility. A row holding only the option name
            // passes null. Each matching row triggers its own call.
            if("-visibility".equals(opt)) {
                // drop the -visibility option
                IsoGlobal.setVisibility(os.length > 1 ? os[1] : null);
            } else {
                otherOptions.add(os);
            }
        }

        // The zero-length String[][] argument fixes the runtime type, and an empty list yields an
        // empty table.
        opts = otherOptions.toArray(new String[0][0]);
    }

    @Override
    public RootDoc getDoc()
    {
        return (RootDoc) wrappedDoc;
    }

    @Override
    public String[][] options()
    {
        // The same array is returned on every call, so a caller that edits it changes what later
        // callers see.
        return opts;
    }

    @Override
    public PackageDoc[] specifiedPackages()
    {
        List<PackageDocWrapper> visiblePackages = new ArrayList<PackageDocWrapper>();
        PackageDoc[] packages = getDoc().specifiedPackages();
        for (PackageDoc packageDoc : packages) {
            // A package is kept only if at least one of its raw allClasses() entries survives
            // excludeNonVisible. A package whose classes all fail is dropped entirely.
            if (IsoGlobal.excludeNonVisible(packageDoc.allClasses()).length > 0) {
                if(packageDoc instanceof PackageDocWrapper) {
                    visiblePackages.add((PackageDocWrapper) packageDoc);
                } else {
                    visiblePackages.add(new PackageDocWrapper(packageDoc));
                }
            }
        }
        return visiblePackages.toArray(new PackageDocWrapper[0]);
    }

    @Override
    public ClassDoc[] specifiedClasses()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().specifiedClasses();
        for (ClassDoc classDoc : classes) {
            if (IsoGlobal.isVisible(classDoc)) {
                if (classDoc instanceof ClassDocWrapper) {
                    visibleClasses.add((ClassDocWrapper) classDoc);
                } else {
                    visibleClasses.add(new ClassDocWrapper(classDoc));
                }
            }
        }
        return visibleClasses.toArray(new ClassDocWrapper[0]);
    }

    @Override
    public ClassDoc[] classes()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().classes();
        for (ClassDoc classDoc : classes) {
            if (IsoGlobal.isVisible(classDoc)) {
                if (classDoc instanceof ClassDocWrapper) {
                    visibleClasses.add((ClassDocWrapper) classDoc);
                } else {
                    visibleClasses.add(new ClassDocWrapper(classDoc));
                }
            }
        }
        return visibleClasses.toArray(new ClassDocWrapper[0]);
    }

    @Override
    public PackageDoc packageNamed(String packageName)
    {
        // A missing package and one with no visible class both yield null.
        PackageDoc foundPackage = getDoc().packageNamed(packageName);
        if ( foundPackage != null &&
                IsoGlobal.excludeNonVisible(foundPackage.allClasses()).length > 0) {
            // only packages with at least one visible class are returned

            if ( foundPackage instanceof PackageDocWrapper ) {
                return foundPackage;
            } else {
                return new PackageDocWrapper(foundPackage);
            }
        } else {
            return null;
        }
    }

    @Override
    public ClassDoc classNamed(String className)
    {
        ClassDoc foundClass = getDoc().classNamed(className);
        // As with packageNamed, a missing class and a hidden class both give null.
        if ( foundClass != null && IsoGlobal.isVisible(foundClass)) {

            if ( foundClass instanceof ClassDocWrapper ) {
                return foundClass;
            } else {
                return new ClassDocWrapper(foundClass);
            }
        } else {
            return null;
        }
    }

    @Override
    public void printError(String message)
    {
        // The print methods forward to the wrapped root unchanged.
        getDoc().printError(message);
    }

    @Override
    public void printError(SourcePosition position, String message)
    {
        getDoc().printError(position, message);
    }

    @Override
    public void printWarning(String message)
    {
        getDoc().printWarning(message);
    }

    @Override
    public void printWarning(SourcePosition position, String message)
    {
        getDoc().printWarning(position, message);
    }

    @Override
    public void printNotice(String message)
    {
        getDoc().printNotice(message);
    }

    @Override
    public void printNotice(SourcePosition position, String message)
    {
        getDoc().printNotice(position, message);
    }

}
