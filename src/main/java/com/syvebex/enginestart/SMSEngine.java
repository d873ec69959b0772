/*
 * Reads settings from a sqlite.db file in the working directory: on construction it loads the SMPP
 * gateway settings first, then every plugin row into a list of Field objects. updatePluginStatus
 * hands each plugin's connection details to UpdatePluginStatus to check. getArrayObejct prints
 * each plugin and, by its dbtype, calls one of four data methods on a pool thread. Each data
 * method connects to the external database, runs the plugin's select, sends one SMS per row
 * through StressClient using the shared SMPP settings, and then runs the plugin's update with that
 * row's id. The four data methods are synchronized on the engine, so only one plugin's batch runs
 * at a time even though they are submitted to a pool. Errors are written to WriteLog and not
 * rethrown.
 */
package com.syvebex.enginestart;

import com.syvebex.logs.WriteLog;
import com.syvebex.pluginstatus.UpdatePluginStatus;
import com.syvebex.smpp.StressClient;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SMSEngine {   

    /**
     * These three constants are passed unchanged as the timer, degree and outstanding arguments of
     * every StressClient built in the data methods.
     */
    private final static Long transactionTimer = 2000L;
    private final static Integer processorDegree = 3;
    private final static Integer maxOutstanding = 10; 
    /**
     * Each driver class is loaded with Class.forName just before its DriverManager call, so only
     * the driver for a dbtype that is actually used has to be on the classpath.
     */
    private String oracleDriver = "oracle.jdbc.driver.OracleDriver";
    private String mysqlDriver = "com.mysql.jdbc.Driver";
    private String sqlServerDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private String postgreDriver = "org.postgresql.Driver";

   //Oracle
    private String oracleUrl;

    //MySQL
    private String mysqlUrl;
    
    //SQL Server
    private String sqlserverUrl;

    //POSTGRESQL
    private String postgreUrl;

    /**
     * Absolute working directory with forward slashes; both SQLite reads build the database path
     * from it, so it must be set before getSMPPSettings runs.
     */
    String currentPath;
    /**
     * Set by getSMPPSettings. They stay null if the smpp_setting table is empty or unreadable;
     * Integer.parseInt(null) in a data method then throws NumberFormatException, which that
     * method's catch block logs.
     */
    String smpphost = null;
    String smppport = null;
    String smppusername=null;
    String smpppwd = null;

    /**
     * Filled only by the constructor; getAllPlugins hands out this same list.
     */
    List<Field>  allPlugins = new ArrayList<Field>();

    public SMSEngine(){
        Path currentRelativePath = Paths.get("");
        currentPath = currentRelativePath.toAbsolutePath().toString();
        // A Windows path such as C:\app\run becomes C:/app/run before it is put into the
        // jdbc:sqlite URL.
        currentPath = currentPath.replace("\\","/");
            getSMPPSettings();
            Connection conn = null;
            PreparedStatement  pst = null;
            ResultSet rs = null;
            String databasePath = currentPath + "/sqlite.db";

         try{
             Class.forName("org.sqlite.JDBC").newInstance();
             conn = DriverManager.getConnection("jdbc:sqlite:"+databasePath);
              // Columns are read by name below, so the plugin table must have every one of these
              // names. A missing column throws on the first row; rows already added stay in the
              // list and the rest are skipped.
              pst = conn.prepareStatement("select * from plugin");
              rs = pst.executeQuery();
             while (rs.next()){
                 String name = rs.getString("name");
                 String dbtype = rs.getString("dbtype");
                 String dbname = rs.getString("dbname");
                 String ip = rs.getString("host");
                 String pwd = rs.getString("pwd");
                 String username = rs.getString("username");
                 String port = rs.getString("port");
                 String sql_query = rs.getString("sql_query");
                 String update_sql = rs.getString("update_sql");
                 String senderid_col = rs.getString("senderid_col");
                 String msg_col = rs.getString("msg_col");
                 String id_col = rs.getString("id_col");
                 String msisdn_col = rs.getString("msisdn_col");
                 String status = rs.getString("status");
                 String user = rs.getString("user");

                 // Argument order follows Field's constructor, with dbname third.
                 allPlugins.add(new Field(name, dbtype,dbname, ip, pwd, username, port, sql_query, update_sql, senderid_col, msg_col, id_col, msisdn_col, status, user));
             }
         } catch (Exception e) {
             // The failure is only logged, so the engine is still built with whatever plugins were
             // read before it, possibly none; the two public methods then log "Empty Plugin
             // table".
             WriteLog ws = new WriteLog();
             ws.write(e.getMessage());
         } finally {
             try {
                 if (conn != null) {
                     conn.close();
                 }
             } catch (Exception e) {
                 WriteLog ws = new WriteLog();
                 ws.write(e.getMessage());
             }
         }

    }

    /**
     * Reads the gateway settings by column position 2 to 5, skipping column 1. Each row overwrites
     * the four fields, so with several rows the last one returned wins.
     */
    private void getSMPPSettings() {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        String databasePath = currentPath + "/sqlite.db";
        try {
            Class.forName("org.sqlite.JDBC").newInstance();
            conn = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
            pst = conn.prepareStatement("select * from smpp_setting");
            rs = pst.executeQuery();
            while (rs.next()) {
                smpphost = rs.getString(2);
                smppport = rs.getString(3);
                smppusername = rs.getString(4);
                smpppwd = rs.getString(5);
                // Host, port and username are printed for each row, but the password is not.
                System.out.println(smpphost);
                System.out.println(smppport);
                System.out.println(smppusername);
                System.out.println("********");

            }
        }catch(Exception e){
            WriteLog ws = new WriteLog();
            ws.write("SQLite_SMPPSetting: "+e.getMessage());
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
                WriteLog ws = new WriteLog();
                ws.write("SQLite_SMPPSetting: "+e.getMessage());
            }
        }
}

    /**
     * Each plugin gets its own pool of 10 threads with a single task. shutdown() lets that task
     * finish but returns at once, so this method does not wait for any check to complete. The
     * anonymous Runnable can capture a because the enhanced-for variable is effectively final.
     */
    public void updatePluginStatus(){
        List<Field> f = getAllPlugins();
        if (f.isEmpty()) {
            WriteLog ws = new WriteLog();
            ws.write("Empty Plugin table");
        } else {
             for (Field a : f) {
                  ExecutorService threadPool = Executors.newFixedThreadPool(10);
                 threadPool.submit(new Runnable() {
                     @Override
                     public void run() {
                         // UpdatePluginStatus takes port before ip, which differs from Field's
                         // constructor order, so keep this order when editing the call.
                         UpdatePluginStatus up = new UpdatePluginStatus(a.getName(),a.getDbtype(),a.getDBName() ,a.getPort(),a.getIp(),a.getUsername(),a.getPwd());
                         up.checkConnection();
                     }
                 });
                 threadPool.shutdown();
             }
        }
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by a caller are seen by later
     * calls on this engine.
     */
    public List<Field> getAllPlugins(){
        return this.allPlugins;
    }

    public void getArrayObejct(){
        List<Field> f = getAllPlugins();
        if (f.isEmpty()) {
            WriteLog ws = new WriteLog();
            ws.write("Empty Plugin table");
        } else {
                // One pool of 10 threads serves all plugins. shutdown() after the loop stops new
                // submissions but does not wait, so the method returns while tasks may still be
                // running.
                ExecutorService threadPool = Executors.newFixedThreadPool(10);
                for (Field a : f) {
                 threadPool.submit(new Runnable(){
                     @Override
                     public  void run(){
                         System.out.println("--------\n");

                         System.out.println("name: " + a.getName());
                         System.out.println("Host: " + a.getIp());
                         System.out.println("type: " + a.getDbtype());
                         System.out.println("DBName: " + a.getDBName());
                         System.out.println("username: " + a.getUsername());
                         // The password is masked here; every other setting is printed in full.
                         System.out.println("password: ********");
                         System.out.println("port: " + a.getPort());
                         System.out.println("sql_query: " + a.getSql_query());
                         System.out.println("update_query: " + a.getUpdate_sql());
                         System.out.println("senderid_col: " + a.getSenderid_col());
                         System.out.println("msg_col: " + a.getMsg_col());
                         System.out.println("id_col: " + a.getId_col());
                         System.out.println("msisdn_col: " + a.getMsisdn_col());
                         System.out.println("status: " + a.getStatus());
                         System.out.println("user: " + a.getUser());
                         System.out.println("--------\n");

                         // Matching is exact and case-sensitive, so "mysql" falls to default. A
                         // null dbtype makes the switch throw NullPointerException inside the
                         // task; because the task was passed to submit(), that exception is kept
                         // in the discarded Future and never logged.
                         switch(a.getDbtype()) {
                             case "MYSQL" :
                                 getMysqlData(a.getName(), a.getIp(), a.getUsername(),a.getPwd(),a.getPort(),a.getDBName(),a.getId_col(),a.getMsisdn_col(),a.getSql_query(),a.getUpdate_sql(),a.getMsg_col(),a.getSenderid_col());
                                 break;
                             case "ORACLE":
                                 getOracleData(a.getName(), a.getIp(), a.getUsername(),a.getPwd(),a.getPort(),a.getDBName(),a.getId_col(),a.getMsisdn_col(),a.getSql_query(),a.getUpdate_sql(),a.getMsg_col(),a.getSenderid_col());
                                 break;
                             case "SQLSERVER":
                                 getSQLServerData(a.getName(), a.getIp(), a.getUsername(),a.getPwd(),a.getPort(),a.getDBName(),a.getId_col(),a.getMsisdn_col(),a.getSql_query(),a.getUpdate_sql(),a.getMsg_col(),a.getSenderid_col());
                                 break;
                             case "POSTGRES":
                                 getPostgresData(a.getName(), a.getIp(), a.getUsername(),a.getPwd(),a.getPort(),a.getDBName(),a.getId_col(),a.getMsisdn_col(),a.getSql_query(),a.getUpdate_sql(),a.getMsg_col(),a.getSenderid_col());
                                 break;
                             default:
                                 WriteLog ws = new WriteLog();
                                 ws.write("Plugin for "+a.getDbtype()+" not available!!!");
                         }
                     }
                 });
                 }
                threadPool.shutdown();
        }
    }
    
        /**
         * Synchronized on the engine, so pool tasks for different plugins queue here and in the
         * other three data methods one at a time; this also keeps the shared URL field from being
         * overwritten mid-call. Each call opens its own connection and closes it in finally.
         */
        public synchronized void getMysqlData(String connectionName,String host, String username, String password,String portNumber,String databaseName,String id_col, String msisdn_col, String query,String updateQuery,String textMsg, String sender) {
            Connection mysqlConn = null;
            PreparedStatement pst = null;
            PreparedStatement updatePst = null;
            ResultSet rs = null;
            
            int id = 0;
            String phoneNumber = null;
            
            //MySQL
            mysqlUrl="jdbc:mysql://"+host+":"+portNumber+"/"+databaseName;

            // Only the size of this list is used. It counts every row fetched, whether or not its
            // update changed anything: with 3 rows where one update returns 0, the log still says
            // "3 records updated".
            List<String> updateCount = new ArrayList<String>();
            
            try {
                Class.forName(mysqlDriver).newInstance();
                mysqlConn = DriverManager.getConnection(mysqlUrl, username, password);
                pst = mysqlConn.prepareStatement(query);
                rs = pst.executeQuery();
                
                while(rs.next()){
                    // Values are read by the column names stored in the plugin, so the select must
                    // return columns named by id_col and msisdn_col, and the id must be readable
                    // as an int.
                    id = rs.getInt(id_col);
                    phoneNumber = rs.getString(msisdn_col);
                    updateCount.add(phoneNumber);
                    // The destination number is trimmed but the greeting uses it untrimmed: a
                    // stored value " 123" sends to "123" with the text "Hi  123,  " followed by
                    // the message.
                    StressClient stressClient = new StressClient(0,smpphost,Integer.parseInt(smppport),1, smppusername,smpppwd, sender, phoneNumber.trim(), transactionTimer, processorDegree, maxOutstanding, "Hi "+phoneNumber+",  "+textMsg);
                    // run() is invoked directly on this thread, so the row's update below starts
                    // only after it returns.
                    stressClient.run();
                    // The update is prepared again for each row, and the row id is bound to
                    // parameter 1, so update_sql needs its first placeholder to take that id.
                    updatePst = mysqlConn.prepareStatement(updateQuery);
                    updatePst.setInt(1, id);
                    int result = updatePst.executeUpdate();
                    updatePst.close();
                    // The result is only printed; a row whose update changes nothing is still
                    // counted and is not retried.
                    if(result >0){
                        System.out.println("Record updated!!!");
                    }else{
                        System.out.println("Not updated!!!");
                    }
                }
            WriteLog ws = new WriteLog();
            ws.write("Engine:--"+updateCount.size()+" records updated for "+connectionName+" plugin");

            } catch (Exception e) {
                // Any failure, including the SMPP port parse or a send error, ends this plugin's
                // batch. Updates already run on the connection remain in effect under JDBC's
                // default auto-commit.
                WriteLog ws = new WriteLog();
                ws.write(connectionName+"--- "+e.getMessage());
            } finally {
                try {
                    if(rs != null) rs.close();
                    if(pst != null) pst.close();
                    if(mysqlConn != null) mysqlConn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    
    /**
     * Same flow as getMysqlData. The thin URL uses the host:port:name form, so databaseName is
     * taken as the Oracle SID.
     */
    public synchronized void getOracleData(String connectionName,String host, String username, String password,String portNumber,String databaseName,String id_col, String msisdn_col, String query,String updateQuery,String textMsg, String sender) {
         Connection oracleConn = null;
         PreparedStatement  pst = null;
         PreparedStatement  updatePst = null;
         ResultSet rs = null;
          int id = 0;
          String phoneNumber = null;

        //Oracle
         oracleUrl = "jdbc:oracle:thin:@"+host+":"+portNumber+":"+databaseName;
         List<String> updateCount = new ArrayList<String>();
         try {
             Class.forName(oracleDriver).newInstance();
             oracleConn = DriverManager.getConnection(oracleUrl, username, password);
              pst = oracleConn.prepareStatement(query);
              rs = pst.executeQuery();
             while (rs.next()) {
                 id = rs.getInt(id_col);
                 phoneNumber = rs.getString(msisdn_col);
                 updateCount.add(phoneNumber);
                 StressClient stressClient = new StressClient(0,smpphost,Integer.parseInt(smppport),1, smppusername,smpppwd, sender, phoneNumber.trim(), transactionTimer, processorDegree, maxOutstanding, "Hi "+phoneNumber+",  "+textMsg);
                 stressClient.run();
                 updatePst = oracleConn.prepareStatement(updateQuery);
                 updatePst.setInt(1, id);
                 int result = updatePst.executeUpdate();
                 updatePst.close();
                 if(result >0){
                     System.out.println("Record updated!!!");
                 }else{
                     System.out.println("Not updated!!!");
                 }
             }
             // Reached only when every row was processed without an exception; otherwise the catch
             // block logs instead.
             WriteLog ws = new WriteLog();
             ws.write("Engine:--"+updateCount.size()+" records updated for "+connectionName+" plugin");
        } catch (Exception e) {
             WriteLog ws = new WriteLog();
             ws.write(connectionName+"--- "+e.getMessage());
        } finally {
             try {
                 if(rs != null) rs.close();
                 if(pst != null) pst.close();
                 if(oracleConn != null) oracleConn.close();
            } catch (SQLException ex) {
                 ex.printStackTrace();
            }
         }
    }
    
    /**
     * Same flow as getMysqlData. The database is passed in the databaseName URL property rather
     * than in the path.
     */
    public synchronized void getSQLServerData(String connectionName,String host, String username, String password,String portNumber,String databaseName,String id_col, String msisdn_col, String query,String updateQuery,String textMsg, String sender) {
        Connection sqlserverConn = null;
        PreparedStatement  pst = null;
        PreparedStatement  updatePst = null;
        ResultSet rs = null;
        int id = 0;
        String phoneNumber = null;

        //SQL Server
        sqlserverUrl = "jdbc:sqlserver://" +host+ ":"+portNumber+";databaseName="+databaseName;
        List<String> updateCount = new ArrayList<String>();
        try {
            Class.forName(sqlServerDriver).newInstance();
            sqlserverConn = DriverManager.getConnection(sqlserverUrl, username, password);
            pst = sqlserverConn.prepareStatement(query);
            rs = pst.executeQuery();
            while (rs.next()) {
                id = rs.getInt(id_col);
                phoneNumber = rs.getString(msisdn_col);
                updateCount.add(phoneNumber);
                StressClient stressClient = new StressClient(0,smpphost,Integer.parseInt(smppport),1, smppusername,smpppwd, sender, phoneNumber.trim(), transactionTimer, processorDegree, maxOutstanding, "Hi "+phoneNumber+",  "+textMsg);
                stressClient.run();
                updatePst = sqlserverConn.prepareStatement(updateQuery);
                updatePst.setInt(1, id);
                int result = updatePst.executeUpdate();
                updatePst.close();
                if(result >0){
                    System.out.println("Record updated!!!");
                }else{
                    System.out.println("Not updated!!!");
                }
            }
            WriteLog ws = new WriteLog();
            ws.write("Engine:--"+updateCount.size()+" records updated for "+connectionName+" plugin");
        } catch (Exception e) {
            WriteLog ws = new WriteLog();
            ws.write(connectionName+"--- "+e.getMessage());
        } finally {
            try {
                if(rs != null) rs.close();
                if(pst != null) pst.close();
                if(sqlserverConn != null) sqlserverConn.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }
    
     /**
      * Same flow as getMysqlData, with the database name as the final path segment of the
      * PostgreSQL URL.
      */
     public synchronized void getPostgresData(String connectionName,String host, String username, String password,String portNumber,String databaseName,String id_col, String msisdn_col, String query,String updateQuery,String textMsg, String sender) {
         Connection postgresConn = null;
         PreparedStatement  pst = null;
         PreparedStatement  updatePst = null;
         ResultSet rs = null;
         int id = 0;
         String phoneNumber = null;
             List<String> updateCount = new ArrayList<String>();
        //PostgreSQL
        postgreUrl = "jdbc:postgresql://" +host+ ":"+portNumber+"/"+databaseName;
        try {
            Class.forName(postgreDriver).newInstance();
            postgresConn = DriverManager.getConnection(postgreUrl, username, password);
            pst = postgresConn.prepareStatement(query);
            rs = pst.executeQuery();
            while (rs.next()) {
                id = rs.getInt(id_col);
                phoneNumber = rs.getString(msisdn_col);
                     updateCount.add(phoneNumber);
                // The same SMPP host, port and credentials from getSMPPSettings are used for every
                // plugin; only the sender and message come from the plugin row.
                StressClient stressClient = new StressClient(0,smpphost,Integer.parseInt(smppport),1, smppusername,smpppwd, sender, phoneNumber.trim(), transactionTimer, processorDegree, maxOutstanding, "Hi "+phoneNumber+",  "+textMsg);
                stressClient.run();
                updatePst = postgresConn.prepareStatement(updateQuery);
                updatePst.setInt(1, id);
                int result = updatePst.executeUpdate();
                updatePst.close();
                if(result >0){
                    System.out.println("Record updated!!!");
                }else{
                    System.out.println("Not updated!!!");
                }
            }
            // A select that returns no rows still reaches this point and logs "0 records updated".
            WriteLog ws = new WriteLog();
            ws.write("Engine:--"+updateCount.size()+" records updated for "+connectionName+" plugin");
        } catch (Exception e) {
            WriteLog ws = new WriteLog();
            ws.write(connectionName+"--- "+e.getMessage());
        } finally {
            try {
                // Closing happens in finally whether the batch succeeded or failed, so the
                // connection is released before the next queued data method runs.
                if(rs != null) rs.close();
                if(pst != null) pst.close();
                if(postgresConn != null) postgresConn.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

}
