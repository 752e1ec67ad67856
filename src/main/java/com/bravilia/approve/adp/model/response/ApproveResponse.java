package com.bravilia.approve.adp.model.response;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 钉钉审批回调事件（解密后）
 */
@Data
public class ApproveResponse {
    /**
     * 事件类型：bpms_task_change、bpms_instance_change
     */
    @SerializedName("EventType")
    private String eventType;
    /**
     * 审批实例ID
     */
    private String processInstanceId;
    /**
     * finish、terminate 等
     */
    private String type;
    /**
     * agree、refuse、redirect
     */
    private String result;
    /**
     * 审批意见
     */
    private String remark;
}
