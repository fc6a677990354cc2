// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.dbcp;

import org.apache.commons.dbcp2.BasicDataSource;

public class PostgreSQLDataSource extends BasicDataSource {
}
