/*
 * Stand-in for DingTalk's callback encryptor (com.dingtalk.oapi.lib.aes), which no registry serves, written from
 * its callers: the 43-character aes key plus "=" is the Base64 of a 32-byte AES key; AES/CBC with the key's first
 * 16 bytes as IV over 16 random bytes, the message's 4-byte big-endian length, the message and the corp id, padded
 * PKCS#7-style to a multiple of 32; the signature is the SHA-1 hex of token, timestamp, nonce and encrypt, sorted
 * and joined.
 */
package com.dingtalk.oapi.lib.aes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DingTalkEncryptor {

    private static final int BLOCK = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String token;
    private final byte[] aesKey;
    private final String corpId;

    public DingTalkEncryptor(String token, String encodingAesKey, String corpId) throws DingTalkEncryptException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new DingTalkEncryptException("aes key 应为43个字符");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.corpId = corpId;
    }

    /**
     * The encrypted reply: msg_signature, encrypt, timeStamp and nonce.
     */
    public Map<String, String> getEncryptedMap(String plaintext, long timeStamp, String nonce) throws DingTalkEncryptException {
        String encrypt = encrypt(plaintext);
        Map<String, String> map = new HashMap<>();
        map.put("msg_signature", signature(String.valueOf(timeStamp), nonce, encrypt));
        map.put("encrypt", encrypt);
        map.put("timeStamp", String.valueOf(timeStamp));
        map.put("nonce", nonce);
        return map;
    }

    /**
     * Checks the signature, decrypts and checks that the message was sealed for our corp id.
     */
    public String getDecryptMsg(String msgSignature, String timeStamp, String nonce, String encrypt) throws DingTalkEncryptException {
        if (!signature(timeStamp, nonce, encrypt).equals(msgSignature)) {
            throw new DingTalkEncryptException("签名不匹配");
        }
        ByteBuffer plain;
        try {
            plain = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypt)));
            plain.limit(plain.limit() - (plain.get(plain.limit() - 1) & 0xff));
            plain.position(16);
            byte[] message = new byte[plain.getInt()];
            plain.get(message);
            byte[] receiveId = new byte[plain.remaining()];
            plain.get(receiveId);
            if (corpId.equals(new String(receiveId, StandardCharsets.UTF_8))) {
                return new String(message, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new DingTalkEncryptException("解密失败：" + e);
        }
        throw new DingTalkEncryptException("消息不属于本企业");
    }

    private String encrypt(String plaintext) throws DingTalkEncryptException {
        byte[] message = plaintext.getBytes(StandardCharsets.UTF_8);
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(random, 0, random.length);
        out.write(ByteBuffer.allocate(4).putInt(message.length).array(), 0, 4);
        out.write(message, 0, message.length);
        byte[] id = corpId.getBytes(StandardCharsets.UTF_8);
        out.write(id, 0, id.length);
        int pad = BLOCK - out.size() % BLOCK;
        for (int i = 0; i < pad; i++) {
            out.write(pad);
        }
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(out.toByteArray()));
        } catch (Exception e) {
            throw new DingTalkEncryptException("加密失败：" + e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
        return cipher;
    }

    private String signature(String timeStamp, String nonce, String encrypt) throws DingTalkEncryptException {
        String[] parts = {token, timeStamp, nonce, encrypt};
        try {
            Arrays.sort(parts);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new DingTalkEncryptException("签名失败：" + e);
        }
    }
}
