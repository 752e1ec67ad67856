package com.bravilia.approve.adp.host;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.bravilia.approve.adp.EnableAdjustPriceApprove;
import com.bravilia.approve.adp.api.AdjustPriceService;
import com.bravilia.approve.adp.api.DingTalkService;
import com.bravilia.approve.adp.exception.AdpException;
import com.bravilia.approve.adp.model.request.AdjustPriceDetailRequest;
import com.bravilia.approve.adp.model.request.AdjustPriceRequest;
import com.bravilia.approve.adp.model.response.AdjustPriceResult;
import com.bravilia.approve.adp.support.AdjustPriceApproveSupport;
import com.bravilia.approve.stub.DingTalkStandIn;
import com.dingtalk.api.response.SmartworkBpmsProcessinstanceGetResponse.FormComponentValueVo;
import com.dingtalk.api.response.SmartworkBpmsProcessinstanceGetResponse.ProcessInstanceTopVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Every job through the module as a host switches it on, against the stubs/ DingTalk stand-in in-process.
 */
@SpringBootTest(classes = TestHost.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdjustPriceApproveTest {

    private static final Properties STAND_IN_SETTINGS = new Properties();
    private static DingTalkStandIn standIn;

    @Autowired
    private AdjustPriceService adjustPriceService;
    @Autowired
    private DingTalkService dingTalkService;
    @Autowired
    private AdjustPriceApproveSupport adjustPriceApproveSupport;
    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired
    private TestHost.Recorder recorder;
    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private Gson gson;
    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void startStandIn(DynamicPropertyRegistry registry) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/dingtalk.properties"), StandardCharsets.UTF_8)) {
            STAND_IN_SETTINGS.load(in);
        }
        STAND_IN_SETTINGS.setProperty("port", "0");
        standIn = new DingTalkStandIn(STAND_IN_SETTINGS);
        hostSettings().forEach((key, value) -> registry.add(key, () -> value));
    }

    private static Map<String, Object> hostSettings() {
        Map<String, Object> settings = new HashMap<>();
        for (String key : Arrays.asList("corp-id", "corp-secret", "process-code", "token", "aes-key")) {
            settings.put("approve.ap." + key, STAND_IN_SETTINGS.getProperty(key));
        }
        settings.put("approve.ap.api-url", "http://localhost:" + standIn.getPort());
        settings.put("approve.ap.gateway-url", "http://localhost:" + standIn.getPort() + "/router/rest");
        return settings;
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void callbacksComeHere() {
        // Reset before every test because the callback-less host test redirects pushes to its own
        // port; the main host's port is only known once the context is up, hence here and not in
        // startStandIn.
        STAND_IN_SETTINGS.setProperty("callback-url", "http://localhost:" + port + "/approve/ap/_callback");
        recorder.results.clear();
    }

    @Test
    void tokenFetchedAtStartWorksAndIsReplacedEveryTwoHours() {
        String first = adjustPriceApproveSupport.getAccessToken();
        assertThat(dingTalkService.queryUserInfo("manager").getDepartment()).containsExactly(101L, 102L);

        adjustPriceApproveSupport.refreshToken();
        assertThat(adjustPriceApproveSupport.getAccessToken()).isNotEmpty().isNotEqualTo(first);
        assertThat(dingTalkService.queryUserInfo("boss").getDepartment()).containsExactly(100L);
        String secret = STAND_IN_SETTINGS.getProperty("corp-secret");
        STAND_IN_SETTINGS.setProperty("corp-secret", "changed");
        String current = adjustPriceApproveSupport.getAccessToken();
        adjustPriceApproveSupport.refreshToken();
        // Restored before asserting, so a failed assertion cannot leave the secret wrong for later
        // tests.
        STAND_IN_SETTINGS.setProperty("corp-secret", secret);
        assertThat(adjustPriceApproveSupport.getAccessToken()).isEqualTo(current);
        // Cron fires at second 0, minute 0 of every second hour; the runnable's toString names the
        // bean method it calls.
        assertThat(scheduledTaskHolder.getScheduledTasks()).anyMatch(task -> task.getTask() instanceof CronTask
                && ((CronTask) task.getTask()).getExpression().equals("0 0 0/2 * * ?")
                && task.getTask().getRunnable().toString().endsWith("AdjustPriceApproveSupport.refreshToken"));
    }

    @Test
    void employeeInNoDepartmentGivesAdpException() {
        assertThatThrownBy(() -> dingTalkService.queryUserInfo("newcomer"))
                .isInstanceOf(AdpException.class).hasMessage("发起人不存在或发起人不在任何部门，无法发起审批");
    }

    @Test
    void publishedRequestIsReadBackWithItsForm() {
        String id = adjustPriceService.publish(request("boss", "finance"));

        ProcessInstanceTopVo instance = adjustPriceService.query(id);
        assertThat(instance.getStatus()).isEqualTo("RUNNING");
        // manager is in departments 101 and 102 (first test); the instance carries 101, the first
        // of them.
        assertThat(instance.getOriginatorDeptId()).isEqualTo("101");
        assertThat(instance.getApproverUserids()).containsExactly("boss", "finance");
        assertThat(instance.getFormComponentValues()).extracting(FormComponentValueVo::getName)
                .containsExactly("订单编号", "客户", "客户经理", "商品单明细");
        assertThat(instance.getFormComponentValues().get(0).getValue()).isEqualTo("AP-001");
        // The goods table arrives as one JSON string: a list of rows, each a list of cell maps
        // whose value key holds the text.
        List<List<Map<String, String>>> rows = gson.fromJson(instance.getFormComponentValues().get(3).getValue(),
                new TypeToken<List<List<Map<String, String>>>>() { }.getType());
        // Supplier, brand and goods are joined with '-'; 1E+3 comes out as 1000 and 975.50 keeps
        // its scale, so prices are written in plain notation.
        assertThat(rows.get(0)).extracting(entry -> entry.get("value"))
                .containsExactly("宝钢-宝武-螺纹钢", "1000", "980", "975.50", "12.5", "月底前发货");
        // The second good sets no cash discount, yet its row keeps six cells; the missing discount
        // cell is an empty map.
        assertThat(rows.get(1)).hasSize(6);
        assertThat(rows.get(1).get(3)).isEmpty();
    }

    @Test
    void dingTalksRefusalGivesAdpExceptionWithItsMessage() {
        assertThatThrownBy(() -> adjustPriceService.publish(request("stranger")))
                .isInstanceOf(AdpException.class).hasMessage("发起调价审批失败：审批人不存在：stranger");
    }

    @Test
    void approverActionsReachTheCallbackAsStates() throws Exception {
        String[][] actionsAndStates = {{"agree", "1"}, {"refuse", "2"}, {"redirect", "4"}, {"terminate", "3"}, {"transfer", "0"}};
        for (String[] actionAndState : actionsAndStates) {
            // A new instance for each action, since agree, refuse and terminate end an instance.
            String id = adjustPriceService.publish(request("boss"));
            // Right after act returns, the last recorded result is read; this relies on the host
            // calling the callback before it answers the push, which act waits for and decrypts.
            assertThat(standIn.act(id, actionAndState[0], "价格合理")).isEqualTo("success");

            AdjustPriceResult result = recorder.results.get(recorder.results.size() - 1);
            assertThat(result.getApprovalId()).isEqualTo(id);
            assertThat(result.getState()).isEqualTo(Integer.valueOf(actionAndState[1]));
            assertThat(result.getRemark()).isEqualTo(actionAndState[0].equals("terminate") ? "申请已撤销" : "价格合理");
        }
        // Exactly one callback per action, with no duplicates.
        assertThat(recorder.results).hasSize(actionsAndStates.length);
    }

    @Test
    void messageWithWrongSignatureReachesNoCallback() {
        // A one-character signature can never equal the 40-digit SHA-1 hex, so the host must drop
        // the message; it still answers 200, with an empty body instead of an encrypted success.
        ResponseEntity<String> answer = restTemplate.postForEntity("/approve/ap/_callback?signature=0&timestamp=1&nonce=n",
                "{\"encrypt\":\"AAAA\"}", String.class);
        assertThat(answer.getStatusCodeValue()).isEqualTo(200);
        assertThat(answer.getBody()).isNull();
        assertThat(recorder.results).isEmpty();
    }

    /**
     * A second host with the module but no AdjustPriceCallback bean, started by hand in the test
     * below.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableAdjustPriceApprove
    static class HostWithoutCallback {
    }

    @Test
    void hostWithoutCallbackStillAnswersAndUnreachableGatewayGivesAdpException() throws Exception {
        Map<String, Object> settings = hostSettings();
        try (ServerSocket closed = new ServerSocket(0)) {
            settings.put("approve.ap.gateway-url", "http://localhost:" + closed.getLocalPort() + "/router/rest");
        }
        // Random port, so it does not clash with the main test host.
        settings.put("server.port", 0);
        try (ConfigurableApplicationContext host = new SpringApplicationBuilder(HostWithoutCallback.class).properties(settings).run()) {
            assertThatThrownBy(() -> host.getBean(AdjustPriceService.class).publish(request("boss")))
                    .isInstanceOf(AdpException.class).hasMessage("发起调价审批失败，内部调用异常");

            String id = adjustPriceService.publish(request("boss"));
            STAND_IN_SETTINGS.setProperty("callback-url", "http://localhost:" + host.getEnvironment().getProperty("local.server.port") + "/approve/ap/_callback");
            // The callback-less host still decrypts and answers success, and nothing reaches the
            // main host's Recorder.
            assertThat(standIn.act(id, "agree", "同意")).isEqualTo("success");
            assertThat(recorder.results).isEmpty();
        }
    }

    /**
     * Order AP-001 from manager, cc finance, two goods; the first uses 1E+3 to check plain
     * rendering, the second leaves cash discount price and remark unset.
     */
    private static AdjustPriceRequest request(String... approvers) {
        return AdjustPriceRequest.builder().orderId("AP-001").customerName("华东钢贸").userId("manager").userName("王经理")
                .approvers(Arrays.asList(approvers)).ccList(Collections.singletonList("finance"))
                .goods(Arrays.asList(
                        AdjustPriceDetailRequest.builder().supplierName("宝钢").brandName("宝武").goodsName("螺纹钢")
                                .originalUnitPrice(new BigDecimal("1E+3")).adjustUnitPrice(new BigDecimal("980"))
                                .cashDiscountPrice(new BigDecimal("975.50")).weight(new BigDecimal("12.5")).remark("月底前发货").build(),
                        AdjustPriceDetailRequest.builder().supplierName("沙钢").brandName("沙钢").goodsName("盘螺")
                                .originalUnitPrice(new BigDecimal("4200")).adjustUnitPrice(new BigDecimal("4150"))
                                .weight(new BigDecimal("8")).build()))
                .build();
    }
}
