/*
 * Stand-in for the maker's commons (com.zhongzijinfu.commons.web), which no registry serves: an HTTP GET through
 * Apache HttpClient.
 */
package com.zhongzijinfu.commons.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpRequester {

    public static String get(String url) throws IOException {
        return get(HttpConnectionManager.getHttpClient(), url);
    }

    /**
     * Gives the body of a 200 answer; any other status or a failed call throws.
     */
    public static String get(HttpClient client, String url) throws IOException {
        HttpResponse response = client.execute(new HttpGet(url));
        String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + "：" + url);
        }
        return body;
    }
}
