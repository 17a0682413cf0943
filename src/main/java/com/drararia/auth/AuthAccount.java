/*
 * One player's credentials and login history as a JSON-mapped record; salt and hash are Base64,
 * times epoch milliseconds.
 */
package com.drararia.auth;

/** Account record, stored in accounts.json. */
public class AuthAccount {
    public String name = "";
    public String salt = "";
    public String hash = "";
    public int iterations = 120000;
    public String lastIp = "";
    public long lastLogin;
    public long created;
    public String regIp = "";
}
