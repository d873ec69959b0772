-- Settings that the engine reads from sqlite.db in its working directory.
-- smpp_setting is read by position: an id first, then host, port, username, password.
CREATE TABLE smpp_setting (
    id INTEGER PRIMARY KEY,
    host TEXT,
    port TEXT,
    username TEXT,
    password TEXT
);

-- One row per source database. dbtype is MYSQL, ORACLE, SQLSERVER or POSTGRES.
CREATE TABLE plugin (
    name TEXT,
    dbtype TEXT,
    dbname TEXT,
    host TEXT,
    pwd TEXT,
    username TEXT,
    port TEXT,
    sql_query TEXT,
    update_sql TEXT,
    senderid_col TEXT,
    msg_col TEXT,
    id_col TEXT,
    msisdn_col TEXT,
    status TEXT,
    user TEXT
);
