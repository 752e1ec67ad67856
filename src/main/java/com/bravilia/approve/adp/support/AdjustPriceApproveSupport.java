/*
 * Fetches and keeps the DingTalk access token, and handles the encrypted approval callbacks with
 * the configured callback token, AES key and corp id. The token is fetched once at startup and
 * held in a volatile field. The scheduled refresh replaces it only when the new fetch returns a
 * value, so getAccessToken returns the latest successful token or the startup result. An incoming
 * callback payload is decrypted and parsed into an ApproveResponse. The reply to a callback is the
 * word success, encrypted into a map and returned as a JSON object.
 */
package com.bravilia.approve.adp.support;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.oapi.lib.aes.DingTalkEncryptException;
import com.dingtalk.oapi.lib.aes.DingTalkEncryptor;
import com.google.gson.Gson;
import com.bravilia.approve.adp.config.AdjustPriceProperties;
import com.bravilia.approve.adp.model.response.ApproveResponse;
import com.zhongzijinfu.commons.CommonUtils;
import com.zhongzijinfu.commons.web.HttpConnectionManager;
import com.zhongzijinfu.commons.web.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 调价审批工具类
 */
@Component
@EnableScheduling
@EnableConfigurationProperties(AdjustPriceProperties.class)
public class AdjustPriceApproveSupport {

    private static final Logger log = LoggerFactory.getLogger(AdjustPriceApproveSupport.class);
    /**
     * Volatile, so a token written by the scheduler thread is seen by request threads calling
     * getAccessToken without locking.
     */
    private volatile String token;

    @Autowired
    private Gson gson;

    @Autowired
    private AdjustPriceProperties adjustPriceProperties;

    /**
     * Runs after injection, so the properties and Gson are set before the first fetch; if that
     * fetch fails, the token stays empty or null until a later refresh succeeds.
     */
    @PostConstruct
    public void prepareToken() {
        token = generateAccessToken();
    }

    public String getAccessToken() {
        return token;
    }

    public String getProcessCode() {
        return adjustPriceProperties.getProcessCode();
    }

    public String getCcPosition() {
        return adjustPriceProperties.getCcPosition();
    }

    public String getApiUrl() {
        return adjustPriceProperties.getApiUrl();
    }

    public ApproveResponse decryptMsg(String signature, String timestamp, String nonce, String encrypt) {

        // Stays empty when decryption fails; Gson parses an empty string to null, so the caller
        // gets null rather than an exception.
        String msg = "";
        try {
            // A new encryptor is built on each call from the callback token, AES key and corp id,
            // not from the access token.
            DingTalkEncryptor encryptor = new DingTalkEncryptor(adjustPriceProperties.getToken(), adjustPriceProperties.getAesKey(), adjustPriceProperties.getCorpId());
            msg = encryptor.getDecryptMsg(signature, timestamp, nonce, encrypt);
        } catch (DingTalkEncryptException e) {
            log.warn("钉钉审批回调参数解密错误，错误原因：{}", e.getMessage());
        }
        return gson.fromJson(msg, ApproveResponse.class);
    }

    public JSONObject generateSuccessMsg(String timestamp, String nonce) {

        // A non-numeric timestamp throws NumberFormatException here, before any encryption is
        // attempted.
        long timeStampLong = Long.parseLong(timestamp);

        Map<String, String> jsonMap;
        try {
            DingTalkEncryptor encryptor = new DingTalkEncryptor(adjustPriceProperties.getToken(), adjustPriceProperties.getAesKey(), adjustPriceProperties.getCorpId());
            jsonMap = encryptor.getEncryptedMap("success", timeStampLong, nonce);
        } catch (DingTalkEncryptException e) {
            log.warn("回调返回数据加密失败：{}", e.getMessage());
            // The caller gets null instead of an encrypted reply.
            return null;
        }

        JSONObject json = new JSONObject();
        // Copies the entries of the encrypted map into the JSON object sent back to the callback.
        json.putAll(jsonMap);
        return json;
    }

    /**
     * Runs every two hours at minute zero, replacing the current token; a failed fetch keeps it.
     */
    @Scheduled(cron = "0 0 0/2 * * ?")
    public void refreshToken() {
        String accessToken = generateAccessToken();
        if (CommonUtils.isNotEmpty(accessToken)) {
            token = accessToken;
        }
    }

    private String generateAccessToken() {


        // Returns an empty string if the request or parsing fails, or null if the response has no
        // access_token field; only the startup fetch stores such a value, a refresh keeps the old token.
        String accessToken = "";
        String url = adjustPriceProperties.getApiUrl() + "/gettoken?corpid=" + adjustPriceProperties.getCorpId() + "&corpsecret=" + adjustPriceProperties.getCorpSecret();
        // the corp secret is kept out of the log
        log.info("请求钉钉获取token,请求地址:{}", adjustPriceProperties.getApiUrl() + "/gettoken");
        try {
            String response = HttpRequester.get(HttpConnectionManager.wrapClient(HttpConnectionManager.getHttpClient()), url);
            // An empty response makes fromJson return null, so the next line throws, and the catch
            // leaves the result as the empty string.
            HashMap<String, String> map = gson.fromJson(response, HashMap.class);
            accessToken = map.get("access_token");
        } catch (Exception e) {
            log.warn("获取钉钉token异常", e);
        }
        return accessToken;
    }
}
