/*
 * Wraps a javadoc ClassDoc so that each query listing related program elements keeps only the
 * entries that pass IsoGlobal.isVisible and returns them as wrappers from this package. Elements
 * that are already wrappers are reused, and plain ones get a new FieldDocWrapper,
 * MethodDocWrapper, ConstructorDocWrapper, ClassDocWrapper or PackageDocWrapper. Single-element
 * queries such as superclass, findClass and asClassDoc return null when the element is absent or
 * fails the visibility check. Names, predicates and generic type information are forwarded
 * unchanged to the wrapped doc.
 */
package com.belvenix.tools.doclets;

import com.sun.javadoc.AnnotationTypeDoc;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.Type;
import com.sun.javadoc.TypeVariable;
import com.sun.javadoc.WildcardType;

import java.util.ArrayList;
import java.util.List;

public class ClassDocWrapper extends ProgramElementDocWrapper implements com.sun.javadoc.ClassDoc { 
    
    public ClassDocWrapper(com.sun.javadoc.ClassDoc doc) {
        super(doc);
    }

    /**
     * The cast relies on wrappedDoc holding the ClassDoc given to the only constructor.
     */
    public com.sun.javadoc.ClassDoc getDoc() {
        return (com.sun.javadoc.ClassDoc) wrappedDoc;
    }   
    
    
    public boolean isAbstract() {
        return getDoc().isAbstract();
    }
    
    public boolean isSerializable() {
        return getDoc().isSerializable();
    }
    public boolean isExternalizable() {
        return getDoc().isExternalizable();
    }
    /**
     * Keeps serialization methods that pass IsoGlobal.isVisible, in the wrapped doc's order, and
     * adds an element that is already a MethodDocWrapper as is so it is never wrapped twice. The
     * returned array's runtime type is MethodDocWrapper[], so storing a plain MethodDoc into it
     * would throw ArrayStoreException.
     */
    public MethodDoc[] serializationMethods() {
        List<MethodDocWrapper> visibleMethods = new ArrayList<MethodDocWrapper>();
        MethodDoc[] methods = getDoc().serializationMethods();
        for (MethodDoc methodDoc : methods) if (IsoGlobal.isVisible(methodDoc)) visibleMethods.add(
                methodDoc instanceof MethodDocWrapper ? 
                        (MethodDocWrapper) methodDoc : new MethodDocWrapper(methodDoc));
        return visibleMethods.toArray(new MethodDocWrapper[0]);            
    }
    /**
     * Same filter-and-wrap pattern as serializationMethods with FieldDocWrapper elements; an empty
     * source array gives an empty array, not null.
     */
    public FieldDoc[] serializableFields() {
        List<FieldDocWrapper> visibleFields = new ArrayList<FieldDocWrapper>();
        FieldDoc[] fields = getDoc().serializableFields();
        for (FieldDoc fieldDoc : fields) if (IsoGlobal.isVisible(fieldDoc)) visibleFields.add(fieldDoc instanceof FieldDocWrapper ?
                (FieldDocWrapper) fieldDoc : new FieldDocWrapper(fieldDoc));
        return visibleFields.toArray(new FieldDocWrapper[0]);            
    }
    public boolean definesSerializableFields() {
        return getDoc().definesSerializableFields();
    }
    /**
     * Returns null both when the wrapped class has no superclass, as for java.lang.Object or an
     * interface, and when the superclass fails IsoGlobal.isVisible, so callers see the two cases
     * the same way.
     */
    public ClassDoc superclass() {
        ClassDoc superclass =  getDoc().superclass();
        return superclass != null && IsoGlobal.isVisible(superclass) ? 
               superclass instanceof ClassDocWrapper ? superclass : new ClassDocWrapper(superclass) : null;
    }
    /**
     * Uses superclass() only as a visibility gate: for class B extending a hidden class A,
     * superclass() is null, so this returns null too even though the wrapped doc would report A.
     * When the gate passes, the type is fetched again from the wrapped doc; a plain ClassDoc is
     * wrapped, and any other Type, such as a ParameterizedType, is returned unchanged.
     */
    public Type superclassType() {
        // if the super class is not visible, we have to return null
        if (superclass() != null) {
            Type t = getDoc().superclassType();
            // TODO: see if we can return other ClassDoc subclasses, eg AnnotationTypeDocWrapper
            if (t instanceof ClassDocWrapper) return t;
            else if (t instanceof ClassDoc) return new ClassDocWrapper((ClassDoc) t);
            else return t;
        }
        else {
            return null; 
        }
    }
    /**
     * Unwraps a ClassDocWrapper argument so the wrapped doc compares against the kind of object it
     * produced itself; a null argument returns false without reaching the wrapped doc, and no
     * visibility check is made.
     */
    public boolean subclassOf(ClassDoc cd) {
        if (cd == null) return false;
        return cd instanceof ClassDocWrapper ? 
            getDoc().subclassOf(((ClassDocWrapper) cd).getDoc()) :
            getDoc().subclassOf(cd);
    }
    /**
     * Keeps directly implemented interfaces that pass the visibility check, in declared order.
     */
    public ClassDoc[] interfaces() {
        List<ClassDocWrapper> visibleInterfaces = new ArrayList<ClassDocWrapper>();
        ClassDoc[] interfaces = getDoc().interfaces();
        for (ClassDoc classDoc : interfaces) if (IsoGlobal.isVisible(classDoc)) visibleInterfaces.add(
                classDoc instanceof ClassDocWrapper ? 
                        (ClassDocWrapper) classDoc : new ClassDocWrapper(classDoc));
        return visibleInterfaces.toArray(new ClassDocWrapper[0]);        
    }
    public Type[] interfaceTypes() {
        List<Type> interfaceTypesList = new ArrayList<Type>();
        // Visibility is judged on asClassDoc() of each type, so a parameterized interface such as
        // Comparable<T> is kept or dropped according to its class Comparable.
        Type[] interfaceTypes = getDoc().interfaceTypes();
        // visible interface types are always returned as ClassDocWrapper, built from asClassDoc() when needed
        for (Type interfaceType : interfaceTypes) if (IsoGlobal.isVisible(interfaceType.asClassDoc())) 
            interfaceTypesList.add(interfaceType instanceof ClassDocWrapper ? 
                (ClassDocWrapper) interfaceType : 
                interfaceType instanceof ClassDoc ?
                        new ClassDocWrapper((ClassDoc) interfaceType) : 
                        new ClassDocWrapper(interfaceType.asClassDoc()));
        return interfaceTypesList.toArray(new Type[0]); 
    }

    /**
     * Type parameters and their tags come straight from the wrapped doc, neither filtered nor
     * wrapped.
     */
    public TypeVariable[] typeParameters() {
        return getDoc().typeParameters();
    }
    public ParamTag[] typeParamTags() {
        return getDoc().typeParamTags();
    }
    public FieldDoc[] fields() {
        List<FieldDocWrapper> visibleFields = new ArrayList<FieldDocWrapper>();
        FieldDoc[] fields = getDoc().fields();
        for (FieldDoc fieldDoc : fields) if (IsoGlobal.isVisible(fieldDoc)) visibleFields.add(fieldDoc instanceof FieldDocWrapper ?
                (FieldDocWrapper) fieldDoc : new FieldDocWrapper(fieldDoc));
        return visibleFields.toArray(new FieldDocWrapper[0]);   
    }
    /**
     * The filter flag is handed to the wrapped doc first and the visibility check runs on whatever
     * it returns, so a field must pass both to appear.
     */
    public FieldDoc[] fields(boolean filter) {
        List<FieldDocWrapper> visibleFields = new ArrayList<FieldDocWrapper>();
        FieldDoc[] fields = getDoc().fields(filter);
        for (FieldDoc fieldDoc : fields) if (IsoGlobal.isVisible(fieldDoc)) visibleFields.add(fieldDoc instanceof FieldDocWrapper ?
                (FieldDocWrapper) fieldDoc : new FieldDocWrapper(fieldDoc));
        return visibleFields.toArray(new FieldDocWrapper[0]);
    }
    /**
     * Enum constants pass the same visibility check as ordinary fields.
     */
    public com.sun.javadoc.FieldDoc[] enumConstants() {
        List<FieldDocWrapper> visibleFields = new ArrayList<FieldDocWrapper>();
        FieldDoc[] fields = getDoc().enumConstants();
        for (FieldDoc fieldDoc : fields) if (IsoGlobal.isVisible(fieldDoc)) visibleFields.add( fieldDoc instanceof FieldDocWrapper ? 
                (FieldDocWrapper) fieldDoc : new FieldDocWrapper(fieldDoc));
        return visibleFields.toArray(new FieldDocWrapper[0]);
    }
    public MethodDoc[] methods() {
        List<MethodDocWrapper> visibleMethods = new ArrayList<MethodDocWrapper>();
        MethodDoc[] methods = getDoc().methods();
        for (MethodDoc methodDoc : methods) if (IsoGlobal.isVisible(methodDoc)) visibleMethods.add(
                methodDoc instanceof MethodDocWrapper ? 
                    (MethodDocWrapper) methodDoc : new MethodDocWrapper(methodDoc));
        return visibleMethods.toArray(new MethodDocWrapper[0]);
    }
    /**
     * As with fields(boolean), the wrapped doc applies the flag and the visibility check is added
     * on top.
     */
    public MethodDoc[] methods(boolean filter) {
        List<MethodDocWrapper> visibleMethods = new ArrayList<MethodDocWrapper>();
        MethodDoc[] methods = getDoc().methods(filter);
        for (MethodDoc methodDoc : methods) if (IsoGlobal.isVisible(methodDoc)) visibleMethods.add(
                methodDoc instanceof MethodDocWrapper ? 
                        (MethodDocWrapper) methodDoc : new MethodDocWrapper(methodDoc));
        return visibleMethods.toArray(new MethodDocWrapper[0]);
    }
    public com.sun.javadoc.ConstructorDoc[] constructors() {
        List<ConstructorDocWrapper> visibleConstructors = new ArrayList<ConstructorDocWrapper>();
        ConstructorDoc[] constructors = getDoc().constructors();
        for (ConstructorDoc constructorDoc : constructors) if (IsoGlobal.isVisible(constructorDoc)) visibleConstructors.add(
                constructorDoc instanceof ConstructorDocWrapper ?
                    (ConstructorDocWrapper) constructorDoc : new ConstructorDocWrapper(constructorDoc));
        return visibleConstructors.toArray(new ConstructorDocWrapper[0]);
    }
    /**
     * Constructors must pass both the wrapped doc's own filter and IsoGlobal.isVisible.
     */
    public com.sun.javadoc.ConstructorDoc[] constructors(boolean filter) {
        List<ConstructorDocWrapper> visibleConstructors = new ArrayList<ConstructorDocWrapper>();
        ConstructorDoc[] constructors = getDoc().constructors(filter);
        for (ConstructorDoc constructorDoc : constructors) if (IsoGlobal.isVisible(constructorDoc)) visibleConstructors.add(
                constructorDoc instanceof ConstructorDocWrapper ?
                    (ConstructorDocWrapper) constructorDoc : new ConstructorDocWrapper(constructorDoc));
        return visibleConstructors.toArray(new ConstructorDocWrapper[0]);
    }
    public com.sun.javadoc.ClassDoc[] innerClasses() {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().innerClasses();
        for (ClassDoc classDoc : classes) if (IsoGlobal.isVisible(classDoc)) visibleClasses.add(
                classDoc instanceof ClassDocWrapper ? 
                        (ClassDocWrapper) classDoc : new ClassDocWrapper(classDoc));
        return visibleClasses.toArray(new ClassDocWrapper[0]);
    }
    /**
     * Nested classes must pass both the wrapped doc's own filter and IsoGlobal.isVisible.
     */
    public com.sun.javadoc.ClassDoc[] innerClasses(boolean filter) {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().innerClasses(filter);
        for (ClassDoc classDoc : classes) if (IsoGlobal.isVisible(classDoc)) visibleClasses.add(
                classDoc instanceof ClassDocWrapper ?
                        (ClassDocWrapper) classDoc : new ClassDocWrapper(classDoc));
        return visibleClasses.toArray(new ClassDocWrapper[0]);

    }
    /**
     * The name is resolved by the wrapped doc; the result is null when nothing is found or the
     * class fails IsoGlobal.isVisible, otherwise a wrapper.
     */
    public com.sun.javadoc.ClassDoc findClass(String name) {
        ClassDoc foundClass = getDoc().findClass(name);
        return foundClass != null && IsoGlobal.isVisible(foundClass) ? 
                foundClass instanceof ClassDocWrapper ? foundClass : new ClassDocWrapper(foundClass) : null;
    }
    /**
     * Imported classes are filtered and wrapped like interfaces().
     */
    public ClassDoc[] importedClasses() {
        List<ClassDocWrapper> visibleClasses = new ArrayList<ClassDocWrapper>();
        ClassDoc[] classes = getDoc().importedClasses();
        for (ClassDoc classDoc : classes) if (IsoGlobal.isVisible(classDoc)) visibleClasses.add(
                classDoc instanceof ClassDocWrapper ? 
                        (ClassDocWrapper) classDoc : new ClassDocWrapper(classDoc));
        return visibleClasses.toArray(new ClassDocWrapper[0]);
    }
    public com.sun.javadoc.PackageDoc[] importedPackages() {
        List<PackageDocWrapper> visiblePackages = new ArrayList<PackageDocWrapper>();
        PackageDoc[] packages = getDoc().importedPackages();
        // A package is kept only when IsoGlobal.excludeNonVisible leaves at least one of its
        // allClasses(); a package with three classes of which none pass is dropped, while a single
        // passing class keeps it.
        for (PackageDoc packageDoc : packages) if (IsoGlobal.excludeNonVisible(packageDoc.allClasses()).length > 0) visiblePackages.add(
                packageDoc instanceof PackageDocWrapper ? 
                        (PackageDocWrapper) packageDoc : new PackageDocWrapper(packageDoc));
        return visiblePackages.toArray(new PackageDocWrapper[0]);                
    }
    
    /* Type methods */
    public String typeName() {
        return getDoc().typeName();
    }
    public String qualifiedTypeName() {
        return getDoc().qualifiedTypeName();
    }
    public String simpleTypeName() {
        return getDoc().simpleTypeName();
    }
    public String dimension() {
        return getDoc().dimension();
    }
    public boolean isPrimitive() {
        return getDoc().isPrimitive();
    }
    public com.sun.javadoc.ClassDoc asClassDoc() {
        // Passes the wrapped doc's own result through the same visibility check, so a visible
        // class yields a new wrapper rather than this object, and a hidden one yields null.
        ClassDoc asClass =  getDoc().asClassDoc();
        return asClass != null && IsoGlobal.isVisible(asClass) ? 
               asClass instanceof ClassDocWrapper ? asClass : new ClassDocWrapper(asClass) : null;    
    }
    /**
     * These generic views come straight from the wrapped doc, so anything reached through them is
     * neither filtered nor wrapped.
     */
    public ParameterizedType asParameterizedType() {
        return getDoc().asParameterizedType();
    }
    public TypeVariable asTypeVariable() {
        return getDoc().asTypeVariable();
    }
    public WildcardType asWildcardType() {
        return getDoc().asWildcardType();
    }
    @Override
    public AnnotationTypeDoc asAnnotationTypeDoc() {
        // Forwarded unwrapped, so the annotation type view is not checked for visibility.
        return getDoc().asAnnotationTypeDoc();
    }
}
