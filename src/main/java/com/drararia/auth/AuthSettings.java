/*
 * Holds editable auth options with defaults; mode is auto, on or off.
 */
package com.drararia.auth;

public class AuthSettings {

    /** auto, on или off. */
    public String mode = "auto";
    public int sessionMinutes = 30;
    public int timeoutSeconds = 120;
    public int maxAttempts = 5;
    public int minLength = 6;
    public int maxPerIp = 3;
}
