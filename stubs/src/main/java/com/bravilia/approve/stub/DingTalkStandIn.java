/*
 * Stand-in for DingTalk's server, which can't be reached from here: gettoken, user/get, the gateway router/rest
 * (dingtalk.smartwork.bpms.processinstance.create and .get) and an approver's action, /_act, which pushes the
 * encrypted approval callback to the host as DingTalk does. It answers from its settings (dingtalk.properties) and
 * from what it is given, kept in memory. Start: mvn -f stubs/pom.xml exec:java
 */
package com.bravilia.approve.stub;

import com.dingtalk.oapi.lib.aes.DingTalkEncryptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;
import com.zhongzijinfu.commons.web.HttpConnectionManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class DingTalkStandIn {

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Properties settings;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> instances = new ConcurrentHashMap<>();

    /**
     * Starts on the settings' port (0: a free one). Settings are read at each use, so callback-url may be set later.
     */
    public DingTalkStandIn(Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port", "0"))), 0);
        route("/gettoken", this::getToken);
        route("/user/get", this::getUser);
        route("/router/rest", this::gateway);
        // /_act has no counterpart in DingTalk; it plays an approver's action over HTTP.
        route("/_act", p -> "宿主应答解密为：" + act(p.get("process_instance_id"), p.get("action"), p.get("remark")));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        System.out.println("钉钉服务替身已启动：http://localhost:" + new DingTalkStandIn(settings).getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An approver acts: agree, refuse, redirect or terminate; any other action goes out as the task's result as it
     * is. Updates the instance, pushes the event to callback-url and gives the host's answer decrypted.
     */
    public String act(String id, String action, String remark) throws Exception {
        Map<String, Object> instance = instances.get(id);
        if (instance == null) {
            throw new IllegalArgumentException("审批实例不存在：" + id);
        }
        boolean terminate = "terminate".equals(action);
        Map<String, Object> event = map("EventType", terminate ? "bpms_instance_change" : "bpms_task_change",
                "processInstanceId", id, "corpId", settings.getProperty("corp-id"), "type", terminate ? "terminate" : "finish");
        if (terminate) {
            instance.put("status", "TERMINATED");
        } else {
            event.put("result", action);
            event.put("remark", remark);
            instance.put("status", "redirect".equals(action) ? "RUNNING" : "COMPLETED");
            instance.put("result", action);
        }
        DingTalkEncryptor encryptor = new DingTalkEncryptor(settings.getProperty("token"), settings.getProperty("aes-key"), settings.getProperty("corp-id"));
        long timestamp = System.currentTimeMillis();
        String nonce = UUID.randomUUID().toString().substring(0, 8);
        Map<String, String> sealed = encryptor.getEncryptedMap(gson.toJson(event), timestamp, nonce);
        HttpPost post = new HttpPost(settings.getProperty("callback-url") + "?signature=" + sealed.get("msg_signature") + "&timestamp=" + timestamp + "&nonce=" + nonce);
        post.setEntity(new StringEntity(gson.toJson(Collections.singletonMap("encrypt", sealed.get("encrypt"))), ContentType.APPLICATION_JSON));
        HttpResponse response = HttpConnectionManager.getHttpClient().execute(post);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        Map<String, String> answer = response.getStatusLine().getStatusCode() == 200 ? gson.fromJson(body, Map.class) : null;
        if (answer == null) {
            return "（无加密应答，HTTP " + response.getStatusLine().getStatusCode() + "）" + body;
        }
        return encryptor.getDecryptMsg(answer.get("msg_signature"), answer.get("timeStamp"), answer.get("nonce"), answer.get("encrypt"));
    }

    private Object getToken(Map<String, String> p) {
        if (!settings.getProperty("corp-id").equals(p.get("corpid")) || !settings.getProperty("corp-secret").equals(p.get("corpsecret"))) {
            return map("errcode", 40089, "errmsg", "不合法的corpid或corpsecret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return map("errcode", 0, "errmsg", "ok", "access_token", token, "expires_in", 7200);
    }

    private Object getUser(Map<String, String> p) {
        String user = settings.getProperty("user." + p.get("userid"));
        if (!tokens.contains(p.get("access_token"))) {
            return map("errcode", 40014, "errmsg", "不合法的access_token");
        } else if (user == null) {
            return map("errcode", 60121, "errmsg", "找不到该用户");
        }
        return map("errcode", 0, "errmsg", "ok", "userid", p.get("userid"), "name", user.split(":")[0], "department", departments(user));
    }

    private Object gateway(Map<String, String> p) {
        String method = String.valueOf(p.get("method"));
        Map<String, Object> result;
        if (!tokens.contains(p.get("session"))) {
            return map("error_response", map("code", 27, "msg", "Invalid session", "sub_msg", "会话无效"));
        } else if ("dingtalk.smartwork.bpms.processinstance.create".equals(method)) {
            result = create(p);
        } else if ("dingtalk.smartwork.bpms.processinstance.get".equals(method)) {
            Map<String, Object> instance = instances.get(p.get("process_instance_id"));
            result = instance == null ? map("success", false, "ding_open_errcode", 1, "error_msg", "审批实例不存在")
                    : map("success", true, "ding_open_errcode", 0, "process_instance", instance);
        } else {
            return map("error_response", map("code", 22, "msg", "Invalid method", "sub_msg", "不支持的接口：" + method));
        }
        return map(method.replace('.', '_') + "_response", map("result", result));
    }

    private Map<String, Object> create(Map<String, String> p) {
        String originator = p.get("originator_user_id");
        String user = settings.getProperty("user." + originator);
        List<String> approvers = list(p.get("approvers"));
        String refusal = null;
        if (!settings.getProperty("process-code").equals(p.get("process_code"))) {
            refusal = "审批流不存在：" + p.get("process_code");
        } else if (user == null) {
            refusal = "发起人不存在：" + originator;
        } else if (departments(user).stream().map(String::valueOf).noneMatch(d -> d.equals(p.get("dept_id")))) {
            refusal = "发起人不在部门：" + p.get("dept_id");
        }
        for (String approver : approvers) {
            if (refusal == null && settings.getProperty("user." + approver) == null) {
                refusal = "审批人不存在：" + approver;
            }
        }
        if (refusal != null) {
            return map("is_success", false, "ding_open_errcode", 1, "error_msg", refusal);
        }
        String id = UUID.randomUUID().toString();
        instances.put(id, map("title", user.split(":")[0] + "提交的调价审批", "originator_userid", originator,
                "originator_dept_id", p.get("dept_id"), "approver_userids", map("string", approvers),
                "cc_userids", map("string", list(p.get("cc_list"))), "cc_position", p.get("cc_position"),
                "form_component_values", map("form_component_value_vo", gson.fromJson(p.get("form_component_values"), List.class)),
                "status", "RUNNING"));
        return map("is_success", true, "ding_open_errcode", 0, "process_instance_id", id);
    }

    /**
     * A user's setting is "name:department id,department id…"; nothing after the colon means no department.
     */
    private static List<Long> departments(String user) {
        List<Long> ids = new ArrayList<>();
        for (String id : list(user.substring(user.indexOf(':') + 1))) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    private static List<String> list(String commaSeparated) {
        return commaSeparated == null || commaSeparated.isEmpty() ? new ArrayList<>() : Arrays.asList(commaSeparated.split(","));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private interface Handler {
        Object handle(Map<String, String> params) throws Exception;
    }

    /**
     * Query and form body are read as one set of parameters; the answer is JSON, or text for a String.
     */
    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            Object answer;
            try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
                Map<String, String> params = new HashMap<>();
                parse(exchange.getRequestURI().getRawQuery(), params);
                parse(body.hasNext() ? body.next() : "", params);
                answer = handler.handle(params);
            } catch (Exception e) {
                answer = "失败：" + e.getMessage();
            }
            byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/plain" : "application/json") + ";charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static void parse(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyAndValue[0], "UTF-8"), keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8") : "");
        }
    }
}
