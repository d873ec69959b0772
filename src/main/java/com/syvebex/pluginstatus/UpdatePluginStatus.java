/*
 * Checks whether a configured MySQL, Oracle, SQL Server or PostgreSQL database accepts the stored
 * credentials. It records the result as status "1" or "0" in the plugin table of a SQLite file
 * under the working directory. The constructor stores the connection details and resolves the
 * working directory. checkConnection picks one test method by type; that method builds a JDBC URL,
 * opens and closes a connection, then calls updatePluginTable and writes a log line. Errors are
 * logged and turned into status "0" instead of being thrown.
 */
package com.syvebex.pluginstatus;

import com.syvebex.logs.WriteLog;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * One instance describes one named connection, and every test method writes its result under that
 * same name.
 */
public class UpdatePluginStatus {

    /**
     * Used as the value matched against the name column, so it must equal the plugin row's name
     * exactly.
     */
    private String connectionName;
    private String databaseType;
    private String databaseName;
    private String portNumber;
    private String host;
    private String userName;
    private String password;
    /**
     * The four driver class names are loaded by Class.forName just before the matching URL is
     * used.
     */
    private String oracleDriver = "oracle.jdbc.driver.OracleDriver";
    private String mysqlDriver = "com.mysql.jdbc.Driver";
    private String sqlServerDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private String postgreDriver = "org.postgresql.Driver";
    /**
     * Each URL field is rebuilt from host, port and database name on every call of its test
     * method.
     */
    private String oracleUrl;
    private String mysqlUrl;
    private String sqlserverUrl;
    private String postgreUrl;
    /**
     * Each test method puts the connection it just opened here and closes it once it has answered.
     */
    Connection conn = null;
    /**
     * Holds the working directory with forward slashes; the SQLite file is resolved against it.
     */
    String currentPath;
    
    
    public UpdatePluginStatus(String connectionName,String databaseType, String databaseName, String portNumber, String host,String userName, String password) {
        
        this.connectionName = connectionName;
        this.databaseType = databaseType;
        this.databaseName = databaseName;
        this.portNumber = portNumber;
        this.host = host;
        this.userName = userName;
        this.password = password;
        
        // An empty relative path made absolute gives the working directory, so the database
        // location depends on where the program was started.
        Path currentRelativePath = Paths.get("");
        currentPath = currentRelativePath.toAbsolutePath().toString();
        // A working directory of C:\app becomes C:/app, giving the SQLite URL
        // jdbc:sqlite:C:/app/sqlite.db.
        currentPath = currentPath.replace("\\", "/");
    }
    
    
    public void checkConnection(){
    
        // Matching is exact and case-sensitive, so "mysql" or any unknown type runs no test and
        // writes no status; a null type throws NullPointerException.
        if(databaseType.equals("MYSQL")) testMysqlConnection();
        else if(databaseType.equals("ORACLE")) testOracleConnection();
        else if(databaseType.equals("SQLSERVER")) testSQlServerConnection();
        else if(databaseType.equals("POSTGRES")) testPostgreConnection();
        
    }
    
    
    /**
     * The connectionName parameter and the local conn hide the fields of the same names.
     */
    public void updatePluginTable(String connectionName, String statusValue){
        
        Connection conn = null;
        PreparedStatement pst = null;
        String databasePath = currentPath + "/sqlite.db";
        try {
            
            Class.forName("org.sqlite.JDBC").newInstance();
            conn = DriverManager.getConnection("jdbc:sqlite:"+ databasePath);
            pst = conn.prepareStatement("update plugin set status = ? where name = ?");
            pst.setString(1, statusValue);
            pst.setString(2, connectionName);
            // Changes every row whose name matches; if none match, nothing changes and no error is
            // raised.
            pst.executeUpdate();
           
        } catch (Exception e) {
            
            // Any failure here is logged and swallowed, so callers never learn that the status was
            // not stored.
            WriteLog ws = new WriteLog();
            ws.write("Update Plugin Status: " + e.getMessage());
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                WriteLog ws = new WriteLog();
                ws.write("Update Plugin Status: " + e.getMessage());
            }
        }
    
    }
    /**
     * Test connection to MySQL database and record the result in the plugin table.
     */
       public void testMysqlConnection(){
            
            mysqlUrl = "jdbc:mysql://"+ host + ":" + portNumber + "/" + databaseName;
            try {
                //Load the class for Mysql Driver
                Class.forName(mysqlDriver).newInstance();
                conn = DriverManager.getConnection(mysqlUrl,userName,password);
                if(conn != null){
                    conn.close();
                    // The probe connection is closed before the status is written, so the SQLite
                    // update is never done while the target connection is open.
                    updatePluginTable(connectionName, "1");
                    WriteLog ws = new WriteLog();
                    ws.write("Mysql connection active");
                }else{
                    updatePluginTable(connectionName, "0");
                    WriteLog ws = new WriteLog();
                    ws.write("Mysql connection inactive");
                }

            } catch (Exception  e) {
                // A missing driver, wrong credentials or an unreachable host all end here and mark
                // the plugin inactive; if close throws, the status is also "0".
                updatePluginTable(connectionName, "0");
                WriteLog ws = new WriteLog();
                ws.write("Mysql connection test : " + e.getMessage());
                
            }

            
        }

        /**
         * Test connection to Oracle database and record the result in the plugin table.
         */
        public void testOracleConnection(){
            
            // databaseName is the SID.
            oracleUrl = "jdbc:oracle:thin:@"+ host +":"+ portNumber +":"+ databaseName;
            // With host db, port 1521 and SID ORCL, the URL is jdbc:oracle:thin:@db:1521:ORCL.
            try {
                //Load the class for Oracle Driver
                Class.forName(oracleDriver).newInstance();
                conn = DriverManager.getConnection(oracleUrl,userName,password);
                if(conn != null){
                    conn.close();
                    updatePluginTable(connectionName, "1");
                    WriteLog ws = new WriteLog();
                    ws.write("Oracle connection active");
                }else{
                     updatePluginTable(connectionName, "0");
                    WriteLog ws = new WriteLog();
                    ws.write("Oracle connection inactive");
                }


            } catch (Exception e) {
                updatePluginTable(connectionName, "0");
                WriteLog ws = new WriteLog();
                ws.write("Oracle connection test : " + e.getMessage());
                
            }

        }

        /**
         * Test connection to SQLServer database and record the result in the plugin table.
         */
        public void testSQlServerConnection(){
            
            sqlserverUrl = "jdbc:sqlserver://"+host+":"+portNumber+";databaseName="+databaseName;
            try {
                //Load class for SQLServer Driver
                Class.forName(sqlServerDriver).newInstance();
                conn = DriverManager.getConnection(sqlserverUrl, userName, password);
                 if(conn != null){
                     conn.close();
                     updatePluginTable(connectionName, "1");
                    WriteLog ws = new WriteLog();
                    ws.write("Sql Server connection active");
                }else{
                     updatePluginTable(connectionName, "0");
                    WriteLog ws = new WriteLog();
                    ws.write("Sql Server connection inactive");
                }

            } catch (Exception e) {
                
                updatePluginTable(connectionName, "0");
                WriteLog ws = new WriteLog();
                ws.write("Sqlserver connection test : " + e.getMessage());
            }
        }

         /**
          * Follows the same open, close, record and log steps as the other three tests.
          */
         public void testPostgreConnection(){
            
            postgreUrl = "jdbc:postgresql://"+ host + ":" + portNumber + "/" + databaseName;
            
            try {
                //Load the class for Postgres Driver
                Class.forName(postgreDriver).newInstance();
                conn = DriverManager.getConnection(postgreUrl,userName,password);
                if(conn != null){
                    conn.close();
                    updatePluginTable(connectionName, "1");
                    WriteLog ws = new WriteLog();
                    ws.write("Postgres connection active");
                }else{
                    updatePluginTable(connectionName, "0");
                    WriteLog ws = new WriteLog();
                    ws.write("Postgres connection inactive");
                }

            } catch (Exception  e) {
                // Failures are recorded as inactive and logged with the exception message, like
                // the other tests.
                updatePluginTable(connectionName, "0");
                WriteLog ws = new WriteLog();
                ws.write("Postgres connection test : " + e.getMessage());
                
            }

            
        }
    
    
}
