/*
 * Holds a user's login name, password, token, and last online and offline login times.
 */
package com.solvito.cloud.offline.models;

public class User {
    public int ID;
    public String UserName;
    public String Password;
    public long LastOnlineLogin;
    public long LastOfflineLogin;
    public String Token;
}
