/*
 * Receives approval event callbacks over POST, decrypts them and passes each recognized outcome to
 * the AdjustPriceCallback bean as an AdjustPriceResult carrying the process instance id, a numeric
 * state and a remark. The query parameters signature, timestamp and nonce go to
 * AdjustPriceApproveSupport.decryptMsg together with the encrypted text taken from the body. That
 * same support object builds the success reply from the timestamp and nonce. Two event kinds are
 * handled: the instance-level terminate and the task-level finish.
 */
package com.bravilia.approve.adp.callback;

import com.alibaba.fastjson.JSONObject;
import com.bravilia.approve.adp.api.AdjustPriceCallback;
import com.bravilia.approve.adp.model.response.AdjustPriceResult;
import com.bravilia.approve.adp.model.response.ApproveResponse;
import com.bravilia.approve.adp.support.AdjustPriceApproveSupport;
import com.zhongzijinfu.commons.CommonUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 调价审批回调处理
 */
@RestController
public class AdjustPriceCallbackController {
    private static final Logger log = LoggerFactory.getLogger(AdjustPriceCallbackController.class);

    @Autowired
    private AdjustPriceCallback adjustPriceCallback;

    @Autowired
    private AdjustPriceApproveSupport adjustPriceApproveSupport;


    /**
     * The path comes from the property approve.ap.callback-url and falls back to
     * /approve/ap/_callback when it is not set.
     */
    @RequestMapping(value = "${approve.ap.callback-url:/approve/ap/_callback}", method = RequestMethod.POST)
    public ResponseEntity eventCallback(@RequestBody(required = false) String body , @RequestParam(required = false) Map<String, String> paramMap){
        String signature = paramMap.get("signature");
        String timestamp = paramMap.get("timestamp");
        String nonce = paramMap.get("nonce");

        // Strips the JSON wrapper by plain text replacement instead of parsing, so a body of
        // {"encrypt":"abc"} becomes abc.
        String encrypt = body.replace("{\"encrypt\":\"","").replace("\"}","");
        ApproveResponse response = adjustPriceApproveSupport.decryptMsg(signature, timestamp, nonce, encrypt);
        if (CommonUtils.isEmpty(response)) {
            log.warn("审批流程：解析回调失败");
            // When decryption yields nothing, the reply is 200 with an empty body: no callback is
            // made and no success message is generated.
            return ResponseEntity.ok(null);
        }
        log.info("审批流程回调消息：{}",response);
        String eventType = response.getEventType();
        String type = response.getType();
        String result = response.getResult();
        // BPMS审批终止
        if ("bpms_instance_change".equals(eventType) && "terminate".equals(type)) {
            // A terminated instance is reported as state 3 with a fixed remark, whatever result
            // the event carries.
            adjustPriceCallback.callback(AdjustPriceResult.builder().approvalId(response.getProcessInstanceId()).state(3).remark("申请已撤销").build());
        }

        // This check is independent of the terminate check above, so an event that matches neither
        // still gets the success reply below.
        if ("bpms_task_change".equals(eventType) && "finish".equals(type)) {
            Integer state;
            // Maps the task result to a state: agree gives 1, refuse 2, redirect 4, and any other
            // value 0.
            switch (result){
                case "agree":
                    state = 1;
                    break;
                case "refuse":
                    state = 2;
                    break;
                case "redirect":
                    state = 4;
                    break;
                default:
                    state = 0;
                    break;
            }
            adjustPriceCallback.callback(AdjustPriceResult.builder().approvalId(response.getProcessInstanceId()).state(state).remark(response.getRemark()).build());
        }

        // The reply is built from the same timestamp and nonce that were used for decryption.
        JSONObject returnMsg = adjustPriceApproveSupport.generateSuccessMsg(timestamp, nonce);
        return ResponseEntity.ok(returnMsg);
    }
}
