/*
 * Checks whether a database can be reached with stored connection details. The constructor keeps
 * the host, port, database name and credentials, and checkConnection picks one of four vendor
 * tests by the databaseType string. Each test builds a vendor JDBC URL into its own field, loads
 * the driver class by name, opens a connection through DriverManager and closes it at once. Each
 * test overwrites the shared conn field.
 */
package com.syvebex.dbtest;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBHelper {

    private String connectionName;
    private String databaseType;
    private String databaseName;
    private String portNumber;
    private String host;
    private String userName;
    private String password;
    private String oracleDriver = "oracle.jdbc.driver.OracleDriver";
    private String mysqlDriver = "com.mysql.jdbc.Driver";
    private String sqlServerDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private String postgreDriver = "org.postgresql.Driver";
    private String oracleUrl;
    private String mysqlUrl;
    private String sqlserverUrl;
    private String postgreUrl;

    /**
     * Holds the connection from whichever test ran last. A test closes it before it returns true.
     */
    Connection conn = null;

    public DBHelper(String connectionName, String databaseType, String databaseName,
            String portNumber, String host, String userName, String password) {
        this.connectionName = connectionName;
        this.databaseType = databaseType;
        this.databaseName = databaseName;
        this.portNumber = portNumber;
        this.host = host;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Matching is exact and case-sensitive, so "MySQL" or any unknown type falls through every
     * branch and returns false without trying a connection. A null databaseType throws
     * NullPointerException from equals.
     */
    public boolean checkConnection() {
        boolean result = false;
        if (this.databaseType.equals("mysql")) {
            result = testMysqlConnection();
        } else if (this.databaseType.equals("oracle")) {
            result = testOracleConnection();
        } else if (this.databaseType.equals("sqlserver")) {
            result = testSQlServerConnection();
        } else if (this.databaseType.equals("postgres")) {
            result = testPostgreConnection();
        }
        return result;
    }

    public boolean testMysqlConnection() {
        boolean connected = false;
        mysqlUrl = "jdbc:mysql://" + host + ":" + portNumber + "/" + databaseName;

        try {
            // load the driver.
            Class.forName(mysqlDriver).newInstance();
            // A refused login or an unreachable host throws here, so control jumps past the close
            // and connected stays false.
            conn = DriverManager.getConnection(mysqlUrl, userName, password);
            if (conn != null) {
                conn.close();
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception x) {
        }
        // Exceptions in this test are caught without any output, so a false result carries no
        // reason.
        return connected;
    }

    public boolean testOracleConnection() {
        boolean connected = false;
        // databaseName is the SID; host "db", port "1521" and databaseName "XE" give
        // jdbc:oracle:thin:@db:1521:XE.
        oracleUrl = "jdbc:oracle:thin:@" + host + ":" + portNumber + ":" + databaseName;
        try {
            Class.forName(oracleDriver).newInstance();
            conn = DriverManager.getConnection(oracleUrl, userName, password);
            if (conn != null) {
                conn.close();
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return connected;
    }

    public boolean testSQlServerConnection() {
        boolean connected = false;
        sqlserverUrl = "jdbc:sqlserver://" + host + ":" + portNumber + ";databaseName=" + databaseName;

        try {
            Class.forName(sqlServerDriver).newInstance();
            conn = DriverManager.getConnection(sqlserverUrl, userName, password);
            if (conn != null) {
                conn.close();
                connected = true;
            } else {
                connected = false;

            }
        } catch (Exception x) {
            // The failure is printed to standard error and reported to the caller only as false.
            x.printStackTrace();
        }
        return connected;
    }

    public boolean testPostgreConnection() {
        boolean connected = false;
        postgreUrl = "jdbc:postgresql://" + host + ":" + portNumber + "/" + databaseName;
        try {
            Class.forName(postgreDriver).newInstance();
            conn = DriverManager.getConnection(postgreUrl, userName, password);
            if (conn != null) {
                // If close throws, connected is never set, so the test reports false even though
                // the connection opened.
                conn.close();
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return connected;
    }
}
