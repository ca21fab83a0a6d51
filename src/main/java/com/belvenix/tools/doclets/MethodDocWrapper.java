/*
 * Wraps a javadoc MethodDoc, passing the overridden class and overridden method through
 * IsoGlobal.isVisible and wrapping them, while return type and overridden type come back
 * unwrapped.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.Type;

public class MethodDocWrapper extends ExecutableMemberDocWrapper implements MethodDoc {

    public MethodDocWrapper(MethodDoc doc) {
        super(doc);
    }

    public MethodDoc getDoc() {
        return (MethodDoc) wrappedDoc;
    }
    
    
    public boolean isAbstract() {
        return getDoc().isAbstract();
    }
    public Type returnType() {
        return getDoc().returnType();
    }
    /**
     * Returns null when the method overrides nothing or when the class it overrides from fails the
     * visibility check; a visible result is wrapped unless it already is.
     */
    public ClassDoc overriddenClass() {
        ClassDoc overriddenClass =  getDoc().overriddenClass();
        return overriddenClass != null && IsoGlobal.isVisible(overriddenClass) ? 
               overriddenClass instanceof ClassDocWrapper ? overriddenClass : 
               new ClassDocWrapper(overriddenClass) : null;
    }
    /**
     * Not filtered, so it can report a type even when overriddenClass() returns null for it.
     */
    public Type overriddenType() {
        return getDoc().overriddenType();
    }
    /**
     * Same null-or-wrap rule as overriddenClass, applied to the overridden method itself.
     */
    public MethodDoc overriddenMethod() {
        MethodDoc overriddenMethod = getDoc().overriddenMethod();
        return overriddenMethod != null && IsoGlobal.isVisible(overriddenMethod) ? 
                overriddenMethod instanceof MethodDocWrapper ? overriddenMethod : 
                    new MethodDocWrapper(overriddenMethod) : null;
    }
    /**
     * Unwraps a MethodDocWrapper argument so the wrapped doc compares against the kind of object
     * it produced; any other argument, null included, is passed on unchanged.
     */
    public boolean overrides(MethodDoc md) {
        return md instanceof MethodDocWrapper ? getDoc().overrides(((MethodDocWrapper) md).getDoc()) : 
               getDoc().overrides(md);
    }

}
