/*
 * Holds a javadoc Doc and forwards each Doc method to it; subclasses narrow getDoc() by casting
 * the held wrappedDoc to their own type. Comment text, tags, kind predicates and position pass
 * through unchanged. compareTo, equals and hashCode look through wrappers, so two wrappers around
 * the same doc order, compare and hash as that doc does.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.Doc;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Tag;

public class DocWrapper implements Doc {
    
    /**
     * Set by the constructor and not reassigned in this class; subclass getDoc() casts rely on it
     * holding the type their constructor accepted.
     */
    protected Doc wrappedDoc;
    
    public DocWrapper(Doc doc) {
        this.wrappedDoc = doc;
    }

    public Doc getDoc() {
        return wrappedDoc;
    }

    public String commentText() {
        return wrappedDoc.commentText();
    }

    public Tag[] tags() {
        return wrappedDoc.tags();
    }

    public Tag[] tags(String tagName) {
        return wrappedDoc.tags(tagName);
    }

    public SeeTag[] seeTags() {
        return wrappedDoc.seeTags();
    }

    public Tag[] inlineTags() {
        return wrappedDoc.inlineTags();        
    }

    public Tag[] firstSentenceTags() {
        return wrappedDoc.firstSentenceTags();        
    }

    public String getRawCommentText() {
        return wrappedDoc.getRawCommentText();        
    }

    /**
     * Writes through to the wrapped doc, so the new text is seen by the doc itself and by any
     * other wrapper around it.
     */
    public void setRawCommentText(String rawText) {
        wrappedDoc.setRawCommentText(rawText);        
    }

    public String name() {
        return wrappedDoc.name();        
    }

    /**
     * Unwraps a DocWrapper argument before delegating so two wrappers order like the docs they
     * hold; a plain Doc is passed as is, and any other object, null included, gives -1.
     */
    public int compareTo(Object other) {
        if (other instanceof DocWrapper) {
            return wrappedDoc.compareTo(((DocWrapper) other).wrappedDoc);
        } else if (other instanceof Doc) {
            return wrappedDoc.compareTo (other);
        } else {
            return -1;
        }
    }

    public boolean isField() {
        return wrappedDoc.isField();        
    }

    public boolean isEnumConstant() {
        return wrappedDoc.isEnumConstant();        
    }

    public boolean isConstructor() {
        return wrappedDoc.isConstructor();        
    }

    public boolean isMethod() {
        return wrappedDoc.isMethod();        
    }

    public boolean isAnnotationTypeElement() {
        return wrappedDoc.isAnnotationTypeElement();        
    }

    public boolean isInterface() {
        return wrappedDoc.isInterface();        
    }

    public boolean isException() {
        return wrappedDoc.isException();        
    }

    public boolean isError() {
        return wrappedDoc.isError();        
    }

    public boolean isEnum() {
        return wrappedDoc.isEnum();        
    }

    public boolean isAnnotationType() {
        return wrappedDoc.isAnnotationType();        
    }

    public boolean isOrdinaryClass() {
        return wrappedDoc.isOrdinaryClass();        
    }

    public boolean isClass() {
        return wrappedDoc.isClass();        
    }

    public boolean isIncluded() {
        return wrappedDoc.isIncluded();        
    }

    public SourcePosition position() {
        return wrappedDoc.position();
    }

    @Override
    public boolean equals(Object other) {
        // Mirrors compareTo: a wrapper argument is unwrapped, a plain Doc is compared directly,
        // and anything else, null included, is unequal.
        if (other instanceof DocWrapper) {
            return wrappedDoc.equals(((DocWrapper) other).wrappedDoc);
        } else if (other instanceof Doc) {
            return wrappedDoc.equals(other);
        } 
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the held doc so that wrappers judged equal through their held docs share a hash
        // code.
        return wrappedDoc.hashCode();        
    }
    
}
