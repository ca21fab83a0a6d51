/*
 * Wraps a javadoc ProgramElementDoc so that the enclosing class and package it reports come back
 * as ClassDocWrapper and PackageDocWrapper. This keeps navigation upward from a member among
 * wrapped objects. All other methods forward to the wrapped doc unchanged, with no visibility
 * check applied here.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ProgramElementDoc;

public class ProgramElementDocWrapper extends DocWrapper
                                      implements ProgramElementDoc
{

    public ProgramElementDocWrapper(ProgramElementDoc doc)
    {
        super(doc);
    }

    @Override
    public ProgramElementDoc getDoc()
    {
        return (ProgramElementDoc) wrappedDoc;
    }

    @Override
    public ClassDoc containingClass()
    {
        ClassDoc containingClass = getDoc().containingClass();
        // A null containing class is returned as null rather than wrapped.
        if (containingClass == null) {
            return null;
        }
        // An existing wrapper is reused so that wrappers never nest.
        if (containingClass instanceof ClassDocWrapper) {
            return containingClass;
        } else {
            return new ClassDocWrapper(containingClass);
        }
    }

    @Override
    public PackageDoc containingPackage()
    {
        PackageDoc containingPackage = getDoc().containingPackage();
        if (containingPackage == null) {
            return null;
        }
        // Wrapping the package means that listings reached from a member go through
        // PackageDocWrapper's visibility filtering.
        if (containingPackage instanceof PackageDocWrapper) {
            return containingPackage;
        } else {
            return new PackageDocWrapper(containingPackage);
        }
    }

    @Override
    public String qualifiedName()
    {
        return getDoc().qualifiedName();
    }

    @Override
    public int modifierSpecifier()
    {
        // The modifier and access queries below forward unchanged and are not affected by the
        // visibility setting.
        return getDoc().modifierSpecifier();
    }

    @Override
    public String modifiers()
    {
        return getDoc().modifiers();
    }

    @Override
    public AnnotationDesc[] annotations()
    {
        return getDoc().annotations();
    }

    @Override
    public boolean isPublic()
    {
        return getDoc().isPublic();
    }

    @Override
    public boolean isProtected()
    {
        return getDoc().isProtected();
    }

    @Override
    public boolean isPrivate()
    {
        return getDoc().isPrivate();
    }

    @Override
    public boolean isPackagePrivate()
    {
        return getDoc().isPackagePrivate();
    }

    @Override
    public boolean isStatic()
    {
        return getDoc().isStatic();
    }

    @Override
    public boolean isFinal()
    {
        return getDoc().isFinal();
    }

}
