/*
 * Shared string constants: blacklist source codes "100", "101" and "102", each paired with a
 * Chinese description, plus two charset names.
 */
package cn.com.talrolor.util;

public interface CrontabConstant {
    /**
     * 黑名单来源
     */
    public static final String SOURCE_TYPE_DLPT = "100";
    public static final String SOURCE_TYPE_DLPT_DESC = "独立平台黑名单";
    public static final String SOURCE_TYPE_PLATFORM = "101";
    public static final String SOURCE_TYPE_PLATFORM_DESC = "大平台黑名单";
    public static final String SOURCE_TYPE_SPBLACK = "102";
    public static final String SOURCE_TYPE_SPBLACK_DESC = "企业黑名单";

    /**
     * Both values are charset names Java accepts, usable as a charsetType argument.
     */
    public static final String CHARSET_TYPE_UTF8 = "utf-8";
    public static final String CHARSET_TYPE_GBK = "gbk";
}
