package com.belvenix.sql;

/**
 * A user name that, when not empty, is used as the schema for table lookups.
 */
public class DataSourceUserNameCustom {

    public static String userName = "";
}
