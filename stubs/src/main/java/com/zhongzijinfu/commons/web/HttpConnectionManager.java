/*
 * Stand-in for the maker's commons (com.zhongzijinfu.commons.web), which no registry serves: hands on to Apache
 * HttpClient.
 */
package com.zhongzijinfu.commons.web;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpConnectionManager {

    private static final HttpClient CLIENT = HttpClients.createDefault();

    /**
     * The one pooled client shared by every call.
     */
    public static HttpClient getHttpClient() {
        return CLIENT;
    }

    /**
     * Hands the client on as it is: no transport settings are added here.
     */
    public static HttpClient wrapClient(HttpClient client) {
        return client;
    }
}
