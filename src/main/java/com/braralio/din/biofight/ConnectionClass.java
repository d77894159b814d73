package com.braralio.din.biofight;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a connection to the game's server. The driver class and the URL are settings (Java system
 * properties biofight.db.driver and biofight.db.url); by default the real server's SQL Server driver.
 */
public class ConnectionClass {
    static final String DRIVER = "net.sourceforge.jtds.jdbc.Driver";
    static final String URL = "jdbc:jtds:sqlserver://biofight-db.example:1433/biofight;user=biofight;password=biofight;loginTimeout=10";

    /** Returns an open connection, or null when none can be had. */
    public Connection getconnect() {
        try {
            Class.forName(System.getProperty("biofight.db.driver", DRIVER));
            return DriverManager.getConnection(System.getProperty("biofight.db.url", URL));
        } catch (Exception e) {
            return null;
        }
    }
}
