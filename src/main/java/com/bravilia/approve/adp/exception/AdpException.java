/*
 * Unchecked exception that returns its stored text from both getMessage and getMsg, since no
 * message reaches the superclass.
 */
package com.bravilia.approve.adp.exception;

public class AdpException extends RuntimeException{
    private String msg;

    public AdpException(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    public String getMsg(){
        return msg;
    }

}
