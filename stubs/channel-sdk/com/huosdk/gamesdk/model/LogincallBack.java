/* Stand-in for the channel SDK (sign-in and billing service, not served anywhere): only what the app calls. */
package com.huosdk.gamesdk.model;

public class LogincallBack {
    public String mem_id;
    public String user_token;
    public String ddm;
}
