/*
 * A DataSource that can perform and report its own initialization.
 */
package com.se.dcos.authn;

import javax.sql.DataSource;

public interface AuthNDataSource extends DataSource {
    boolean initializeDataSource();
    boolean isDataSourceInitialized();
}
