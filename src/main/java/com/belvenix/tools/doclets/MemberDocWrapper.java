/*
 * Wraps a javadoc MemberDoc, forwarding the synthetic-member check and narrowing getDoc() for the
 * field and executable member wrappers.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.MemberDoc;

public class MemberDocWrapper extends ProgramElementDocWrapper implements MemberDoc {

    public MemberDocWrapper(MemberDoc doc) {
        super(doc);
    }

    public MemberDoc getDoc() {
        return (MemberDoc) wrappedDoc;
    }
    
    public boolean isSynthetic() {
        return getDoc().isSynthetic();    
    }

}
