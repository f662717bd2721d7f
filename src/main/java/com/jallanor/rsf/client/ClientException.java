/*
 * Checked exception whose message describes a failed client operation.
 */
package com.jallanor.rsf.client;

public class ClientException extends Exception {

    // =========================================================== Constructors

    public ClientException(String s) {
        super(s);
    }
}
