/*
 * Wraps a javadoc ConstructorDoc, inheriting filtered thrown exceptions and all other delegation
 * from ExecutableMemberDocWrapper.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.ConstructorDoc;

public class ConstructorDocWrapper extends ExecutableMemberDocWrapper implements ConstructorDoc {
    
    public ConstructorDocWrapper(ConstructorDoc doc) {
        super(doc);
    }

    public ConstructorDoc getDoc() {
        return (ConstructorDoc) wrappedDoc;
    }
    
    
}
