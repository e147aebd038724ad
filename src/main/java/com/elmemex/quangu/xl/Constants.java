/*
 * Holds a server address string and five string fields whose values equal their names; all are
 * mutable statics, not final.
 */
package com.elmemex.quangu.xl;

public class Constants {
    /**
     * 服务器地址
     */
    public static String URL = "http://api.example/index.php?c=api&m=app&appid=YOUR_APP_ID";
    public static String ifShow = "ifShow";
    public static String ShowWeb = "ShowWeb";
    public static String Url = "Url";
    public static String UpdateUrl = "UpdateUrl";
    public static String IsUpdate = "IsUpdate";

}
