/*
 * Wraps a javadoc FieldDoc, forwarding every field query, including type, modifiers, serial tags
 * and constant value, to the wrapped doc without filtering.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.SerialFieldTag;
import com.sun.javadoc.Type;

public class FieldDocWrapper extends MemberDocWrapper implements FieldDoc {
    
    public FieldDocWrapper(FieldDoc doc) {
        super(doc);
    }

    public FieldDoc getDoc() {
        return (FieldDoc) wrappedDoc;
    }
    
    /**
     * The type comes back unwrapped and unchecked, so it is not replaced by null when hidden.
     */
    public Type type() {
        return getDoc().type();
    }
    public boolean isTransient() {
        return getDoc().isTransient();
    }
    public boolean isVolatile() {
        return getDoc().isVolatile();
    }
    public SerialFieldTag[] serialFieldTags() {
        return getDoc().serialFieldTags();
    }
    
    public Object constantValue() {
        return getDoc().constantValue();
    }
    public String constantValueExpression() {
        return getDoc().constantValueExpression();
    }

}
