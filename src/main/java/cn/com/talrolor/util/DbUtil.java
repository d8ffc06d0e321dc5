/*
 * Sets up a Proxool connection pool from ProxoolConf.xml in the classpath root and hands out
 * pooled JDBC connections by alias. configure has to run first, because a "proxool.<alias>" URL
 * only resolves to a pool that the configuration registered. Connection failures are printed and
 * give null, so callers check for null and close what they get. shutdownDB closes the pools.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class DbUtil {

    private static Logger log = Logger.getLogger(DbUtil.class);

    public static void configure() {
        try {
            // The classpath root must be a directory, because it is turned into a File from its
            // URI.
            String appDir = new File(URI.create(DbUtil.class.getClassLoader().getResource("").toString())).getPath();
            log.info("proxool.dbpool appDir:" + appDir);
            String path = appDir + File.separator + "ProxoolConf.xml";
            // The false argument turns off XML validation of the configuration file.
            JAXPConfigurator.configure(path, false);
            log.info("proxool.dbpool init succ!");
        } catch (ProxoolException e) {
            e.printStackTrace();
        }
    }

    public static Connection getConnection() {
        Connection conn = null;
        try {
            Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
            conn = DriverManager.getConnection("proxool.db_appuser");
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blank or null db falls back to "db_appuser", so getConnection(null) reaches the same pool as
     * getConnection().
     */
    public static Connection getConnection(String db) {
        Connection conn = null;
        try {
            String dbName = getDbName(db);
            Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
            conn = DriverManager.getConnection("proxool." + dbName);
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: "" or "  " becomes "db_appuser", while "im_sh" is returned unchanged.
     */
    public static String getDbName(String db) {
        if (StringUtils.isBlank(db)) {
            db = "db_appuser";
        }
        return db;
    }

    public static void shutdownDB() {
        // Shuts down every registered pool; 20 is the delay argument passed to Proxool.
        ProxoolFacade.shutdown(20);
    }
}
