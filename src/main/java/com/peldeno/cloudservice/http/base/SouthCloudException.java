/*
 * Checked exception that carries only a message string.
 */
package com.peldeno.cloudservice.http.base;

public class SouthCloudException extends Exception {

    public SouthCloudException(String message) {
        super(message);
    }
}
