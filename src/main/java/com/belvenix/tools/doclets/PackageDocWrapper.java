/*
 * Wraps a javadoc PackageDoc so that its class listings return only entries that pass
 * IsoGlobal.isVisible, each as a ClassDocWrapper. Each listing method takes the raw array from
 * getDoc(), keeps the entries that pass the check, reuses entries that are already wrappers, wraps
 * the rest, and copies the list into a ClassDocWrapper array. Annotation types get the same check
 * but are not wrapped. findClass applies the check to a single lookup, and package annotations
 * pass through unfiltered.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.AnnotationTypeDoc;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.PackageDoc;

import java.util.ArrayList;
import java.util.List;

public class PackageDocWrapper extends DocWrapper
                               implements PackageDoc
{

    public PackageDocWrapper(PackageDoc doc)
    {
        super(doc);
    }

    @Override
    public PackageDoc getDoc()
    {
        // The cast relies on wrappedDoc holding the PackageDoc passed to the constructor; anything
        // else would throw ClassCastException in every method below.
        return (PackageDoc) wrappedDoc;
    }

    @Override
    public ClassDoc[] allClasses(boolean filter)
    {
        // Every listing method uses this filter-and-wrap loop; only the source array differs. The
        // instanceof test reuses an existing ClassDocWrapper instead of wrapping it again, so
        // wrappers never nest.
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().allClasses(filter);
        for (ClassDoc classDoc : classes) {
            if (IsoGlobal.isVisible(classDoc)) {
                if (classDoc instanceof ClassDocWrapper) {
                    visibleClasses.add((ClassDocWrapper) classDoc);
                } else {
                    visibleClasses.add(new ClassDocWrapper(classDoc));
                }
            }
        }
        // A zero-length ClassDocWrapper array makes toArray return an array of that runtime type,
        // sized to the number of visible classes. For example, five classes with two failing
        // isVisible give a length of three, and if none pass, the result is empty rather than
        // null.
        return visibleClasses.toArray(new ClassDocWrapper[0]);
    }

    @Override
    public ClassDoc[] allClasses()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().allClasses();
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
    public ClassDoc[] ordinaryClasses()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().ordinaryClasses();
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
    public ClassDoc[] exceptions()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().exceptions();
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
    public ClassDoc[] errors()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().errors();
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
    public ClassDoc[] enums()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().enums();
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
    public ClassDoc[] interfaces()
    {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().interfaces();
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
    public AnnotationTypeDoc[] annotationTypes()
    {
        // Unlike the class listings, annotation types that pass the check are returned as they
        // are, not wrapped.
        List<AnnotationTypeDoc> visibleAnnotationTypes = new ArrayList<AnnotationTypeDoc>();
        AnnotationTypeDoc[] annotationTypes = getDoc().annotationTypes();
        for (AnnotationTypeDoc annotationTypeDoc : annotationTypes) {
            if (IsoGlobal.isVisible(annotationTypeDoc)) {
                visibleAnnotationTypes.add(annotationTypeDoc);
            }
        }
        return visibleAnnotationTypes.toArray(new AnnotationTypeDoc[0]);
    }

    @Override
    public AnnotationDesc[] annotations()
    {
        // Package annotations are not filtered by visibility.
        return getDoc().annotations();
    }

    @Override
    public ClassDoc findClass(String className)
    {
        ClassDoc foundClass = getDoc().findClass(className);
        // A missing class and a class that fails isVisible both yield null, so callers cannot tell
        // the two cases apart.
        if ( foundClass != null && IsoGlobal.isVisible(foundClass)) {

            // Same reuse-or-wrap rule as the listing methods.
            if ( foundClass instanceof ClassDocWrapper ) {
                return foundClass;
            } else {
                return new ClassDocWrapper(foundClass);
            }
        } else {
            return null;
        }
    }

}
