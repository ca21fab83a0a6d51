package com.belvenix.criteria;

/**
 * The operators an AdvancedCriteria understands, each with the name it has in a criteria map.
 */
public enum DefaultOperators {
    And("and"), Or("or"), Not("not"),
    Equals("equals"), NotEqual("notEqual"), IEquals("iEquals"),
    Contains("contains"), IContains("iContains"), StartsWith("startsWith"), IStartsWith("iStartsWith"),
    GreaterThan("greaterThan"), LessThan("lessThan"), GreaterOrEqual("greaterOrEqual"), LessOrEqual("lessOrEqual"),
    InSet("inSet"), NotInSet("notInSet"), IsNull("isNull"), NotNull("notNull");

    private final String id;

    DefaultOperators(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public boolean isLogical() {
        return this == And || this == Or || this == Not;
    }

    /** The operator with the given criteria-map name; an unknown name is an IllegalArgumentException. */
    public static DefaultOperators fromString(String name) {
        for (DefaultOperators op : values()) {
            if (op.id.equals(name)) return op;
        }
        throw new IllegalArgumentException("Unknown criteria operator '" + name + "'");
    }
}
