/*
 * Stand-in for DingTalk's callback encryptor (com.dingtalk.oapi.lib.aes), which no registry serves.
 */
package com.dingtalk.oapi.lib.aes;

public class DingTalkEncryptException extends Exception {

    public DingTalkEncryptException(String message) {
        super(message);
    }
}
