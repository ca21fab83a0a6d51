package com.belvenix.datasource;

/**
 * A DataSource whose records are files.
 */
public class FilesystemDataSource extends DataSource {
}
