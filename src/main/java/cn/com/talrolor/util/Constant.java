/*
 * Maps platform codes, the decimal strings "1" to "34", to a database name and to a matching
 * upper-case identifier used as the platform's password entry. Codes 1, 2, 5, 9, 17, 24, 26, 28
 * and 33 have their own names; every other code shares "imessage" and "IMESSAGE_DB_PASSWORD". The
 * two maps are filled in the same static block and must keep the same keys so that both lookups
 * agree for a platform. Any other key, such as "01", " 1" or "35", gives null from both getters.
 */
package cn.com.talrolor.util;

import java.util.HashMap;
import java.util.Map;

public class Constant {

    /**
     * Keys are decimal strings with no leading zeros or spaces.
     */
    private static Map<String, String> dbMap = new HashMap<String, String>();
    /**
     * Parallel to dbMap: each key here names the same platform as in dbMap.
     */
    private static Map<String, String> passwordMap = new HashMap<String, String>();

    static {
        dbMap.put("1", "im_zx");
        dbMap.put("2", "im_bh");
        dbMap.put("3", "imessage");
        dbMap.put("4", "imessage");
        dbMap.put("5", "im_sh");
        dbMap.put("6", "imessage");
        dbMap.put("7", "imessage");
        dbMap.put("8", "imessage");
        dbMap.put("9", "im_cq");
        dbMap.put("10", "imessage");
        dbMap.put("11", "imessage");
        dbMap.put("12", "imessage");
        dbMap.put("13", "imessage");
        dbMap.put("14", "imessage");
        dbMap.put("15", "imessage");
        dbMap.put("16", "imessage");
        dbMap.put("17", "im_sd");
        dbMap.put("18", "imessage");
        dbMap.put("19", "imessage");
        dbMap.put("20", "imessage");
        dbMap.put("21", "imessage");
        dbMap.put("22", "imessage");
        dbMap.put("23", "imessage");
        dbMap.put("24", "im_ss");
        dbMap.put("25", "imessage");
        dbMap.put("26", "im_fj");
        dbMap.put("27", "imessage");
        dbMap.put("28", "im_gd");
        dbMap.put("29", "imessage");
        dbMap.put("30", "imessage");
        dbMap.put("31", "imessage");
        dbMap.put("32", "imessage");
        dbMap.put("33", "im_nx");
        dbMap.put("34", "imessage");

        passwordMap.put("1", "IM_ZX_DB_PASSWORD");
        passwordMap.put("2", "IM_BH_DB_PASSWORD");
        passwordMap.put("3", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("4", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("5", "IM_SH_DB_PASSWORD");
        passwordMap.put("6", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("7", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("8", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("9", "IM_CQ_DB_PASSWORD");
        passwordMap.put("10", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("11", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("12", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("13", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("14", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("15", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("16", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("17", "IM_SD_DB_PASSWORD");
        passwordMap.put("18", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("19", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("20", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("21", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("22", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("23", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("24", "IM_SS_DB_PASSWORD");
        passwordMap.put("25", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("26", "IM_FJ_DB_PASSWORD");
        passwordMap.put("27", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("28", "IM_GD_DB_PASSWORD");
        passwordMap.put("29", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("30", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("31", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("32", "IMESSAGE_DB_PASSWORD");
        passwordMap.put("33", "IM_NX_DB_PASSWORD");
        passwordMap.put("34", "IMESSAGE_DB_PASSWORD");
    }

    /**
     * Looks up by exact string, so "9" gives "im_cq" while null or "35" gives null.
     */
    public static String getDbNameByPlatform(String platform){
        return dbMap.get(platform);
    }

    /**
     * "9" gives "IM_CQ_DB_PASSWORD"; unknown codes give null.
     */
    public static String getPasswordByPlatform(String platform){
        return passwordMap.get(platform);
    }
}
