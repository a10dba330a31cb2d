/*
 * Holds a user id and password as a plain mutable bean; the password setter passes its argument
 * through the static encrypt method and stores whatever that returns.
 */
package com.bravoria.pjc.security;

public class CredentialCarrier {

    private String userId;
    private String password;
    
    public CredentialCarrier() { }
    
    public static String encrypt(String _password) {
        return _password;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public String getUserId() {
        return this.userId;
    }
    
    public void setPassword(String newPassword) {
        this.password = CredentialCarrier.encrypt(newPassword);
    }
    
    public void setUserId(String newUserId) {
        this.userId = newUserId;
    }
}
