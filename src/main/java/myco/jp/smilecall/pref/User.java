/*
 * Process-wide static holder for the API token and user name.
 */
package myco.jp.smilecall.pref;

public class User {
    public static String accessToken = "";
    public static String name;
}
