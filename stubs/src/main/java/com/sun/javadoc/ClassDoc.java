package com.sun.javadoc;

/**
 * Stand-in for the {@code com.sun.javadoc} doclet API interface of the same name, which left the JDK in
 * version 13. It holds only the members that the doclet wrappers implement or call.
 */
public interface ClassDoc extends ProgramElementDoc, Type {
    ConstructorDoc[] constructors();
    ConstructorDoc[] constructors(boolean filter);
    boolean definesSerializableFields();
    FieldDoc[] enumConstants();
    FieldDoc[] fields();
    FieldDoc[] fields(boolean filter);
    ClassDoc findClass(String className);
    ClassDoc[] importedClasses();
    PackageDoc[] importedPackages();
    ClassDoc[] innerClasses();
    ClassDoc[] innerClasses(boolean filter);
    Type[] interfaceTypes();
    ClassDoc[] interfaces();
    boolean isAbstract();
    boolean isExternalizable();
    boolean isSerializable();
    MethodDoc[] methods();
    MethodDoc[] methods(boolean filter);
    FieldDoc[] serializableFields();
    MethodDoc[] serializationMethods();
    boolean subclassOf(ClassDoc cd);
    ClassDoc superclass();
    Type superclassType();
    ParamTag[] typeParamTags();
    TypeVariable[] typeParameters();
}
