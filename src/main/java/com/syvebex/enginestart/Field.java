/*
 * Holds one row of the SQLite plugin table: how to reach an external database (type, database
 * name, host, port, username, password), the select and update SQL to run there, the names of the
 * id, phone-number, message and sender-id columns, and a status and user value. SMSEngine builds
 * one per row through the constructor and reads it back through the getters. Every field is a
 * mutable String with no checks, so null or empty values pass through unchanged.
 */
package com.syvebex.enginestart;

public class Field {
    private  String name;
    private  String dbtype;
    private  String dbname;
    /**
     * Filled from the plugin table's "host" column, so ip is the host name or address of the
     * external database.
     */
    private  String ip;
    private  String pwd;
    private  String username;
    private  String port;
    private  String sql_query;
    private  String update_sql;
    private  String senderid_col;
    private  String msg_col;
    private  String id_col;
    private  String msisdn_col;
    private  String status;
    private  String user;
    
    /**
     * Parameter order must match the call in SMSEngine's constructor: dbname is the third
     * argument, between dbtype and ip, even though it is assigned last.
     */
    public Field(String name,String dbtype,String dbname,String ip,String pwd,String username,String port,String sql_query,String update_sql,String senderid_col,String msg_col,String id_col,String msisdn_col,String status,String user) {
        this.name=name;
        this.dbtype=dbtype;
        this.ip=ip;
        this.pwd=pwd;
        this.username=username;
        this.port=port;
        this.sql_query=sql_query;
        this.update_sql=update_sql;
        this.senderid_col=senderid_col;
        this.msg_col=msg_col;
        this.id_col=id_col;
        this.msisdn_col=msisdn_col;
        this.status=status;
        this.user=user;
        this.dbname=dbname;
        
    }
    
    /**
     * The database-name accessors are spelled setDBName/getDBName, unlike the underscore or
     * camel-case style of the other accessors, so callers must use this spelling.
     */
    public void setDBName(String dbname){
        this.dbname=dbname;
    }
    
    public String getDBName(){
        return this.dbname;
    }
    
    public void setName(String name){
        this.name=name;
    }
    public void setDbtype(String dbtype){
        this.dbtype=dbtype;
    }
    public void setIp(String ip){
        this.ip=ip;
    }
    public void setPwd(String pwd){
        this.pwd=pwd;
    }
    public void setUsername(String username){
        this.username=username;
    }
    public void setPort(String port){
        this.port=port;
    }
    public void setSql_query(String sql_query){
        this.sql_query=sql_query;
    }
    public void setUpdate_sql(String update_sql){
        this.update_sql=update_sql;
    }
    public void setSenderid_col(String senderid_col){
        this.senderid_col=senderid_col;
    }
    public void setMsg_col(String msg_col){
        this.msg_col=msg_col;
    }
    public void setId_col(String id_col){
        this.id_col=id_col;
    }
    public void setMsisdn_col(String msisdn_col){
        this.msisdn_col=msisdn_col;
    }
    public void setStatus(String status){
        this.status=status;
    }
    public void setUser(String user){
        this.user=user;
    }
    
     public String getName(){
        return this.name;
    }
    public String getDbtype(){
        return this.dbtype;
    }
    public String getIp(){
        return this.ip;
    }
    /**
     * Returns the stored password as given; SMSEngine masks it when it prints a plugin but passes
     * it on as-is to the connection code.
     */
    public String getPwd(){
        return this.pwd;
    }
    public String getUsername(){
        return this.username;
    }
    public String getPort(){
        return this.port;
    }
    public String getSql_query(){
        return this.sql_query;
    }
    public String getUpdate_sql(){
        return this.update_sql;
    }
    public String getSenderid_col(){
        return this.senderid_col;
    }
    public String getMsg_col(){
        return this.msg_col;
    }
    public String getId_col(){
        return this.id_col;
    }
    public String getMsisdn_col(){
        return this.msisdn_col;
    }
    public String getStatus(){
        return this.status;
    }
    public String getUser(){
        return this.user;
    }
   
}
