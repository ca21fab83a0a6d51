/*
 * Wraps a javadoc ExecutableMemberDoc as the shared base of the method and constructor wrappers.
 * Only thrownExceptions filters through IsoGlobal.isVisible and wraps its results; parameters,
 * tags, signatures, thrown exception types and type parameters come straight from the wrapped doc.
 * As a result thrownExceptions() can hold fewer entries than thrownExceptionTypes() for the same
 * member.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ThrowsTag;
import com.sun.javadoc.Type;
import com.sun.javadoc.TypeVariable;

import java.util.ArrayList;
import java.util.List;

public class ExecutableMemberDocWrapper extends MemberDocWrapper implements ExecutableMemberDoc {
    
    public ExecutableMemberDocWrapper(ExecutableMemberDoc doc) {
        super(doc);
    }

    public ExecutableMemberDoc getDoc() {
        return (ExecutableMemberDoc) wrappedDoc;
    }
    
    /**
     * Keeps declared exception classes that pass IsoGlobal.isVisible, in declared order, reusing
     * any that are already ClassDocWrapper instances; for a member declaring IOException and one
     * exception that fails the check, only the IOException wrapper is returned.
     */
    public ClassDoc[] thrownExceptions() {
        List<ClassDocWrapper> visibleExceptions = new ArrayList<ClassDocWrapper>();
        ClassDoc[] thrownExceptions = getDoc().thrownExceptions();
        for (ClassDoc classDoc : thrownExceptions) if (IsoGlobal.isVisible(classDoc)) visibleExceptions.add(
                classDoc instanceof ClassDocWrapper ?
                        (ClassDocWrapper) classDoc : new ClassDocWrapper(classDoc));
        return visibleExceptions.toArray(new ClassDocWrapper[0]);        
    }
    public Type[] thrownExceptionTypes() {
        return getDoc().thrownExceptionTypes();
    }
    
    public boolean isNative() {
        return getDoc().isNative();
    }
    public boolean isSynchronized() {
        return getDoc().isSynchronized();        
    }
    public boolean isVarArgs() {
        return getDoc().isVarArgs();
    }
    public Parameter[] parameters() {
        return getDoc().parameters();
    }
    public ThrowsTag[] throwsTags() {
        return getDoc().throwsTags();
    }
    public ParamTag[] paramTags() {
        return getDoc().paramTags();
    }
    public ParamTag[] typeParamTags() {
        return getDoc().typeParamTags();
    }
    /**
     * Signatures are built by the wrapped doc and are not filtered, so they may name classes that
     * fail IsoGlobal.isVisible.
     */
    public String signature() {
        return getDoc().signature();
    }
    public String flatSignature() {
        return getDoc().flatSignature();
    }
    public TypeVariable[] typeParameters() {
        return getDoc().typeParameters();
    }
    

}
