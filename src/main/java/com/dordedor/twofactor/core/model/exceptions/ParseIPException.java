/*
 * Checked exception for IP parsing failures. It can optionally carry a message and an underlying
 * cause.
 */
package com.dordedor.twofactor.core.model.exceptions;

public class ParseIPException extends Exception {
    public ParseIPException(){

    }

    public ParseIPException(String message){
        super(message);
    }

    public ParseIPException(String message, Throwable cause){
        super(message,cause);
    }
}
