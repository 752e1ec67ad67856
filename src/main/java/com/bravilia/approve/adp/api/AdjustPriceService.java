package com.bravilia.approve.adp.api;

import com.dingtalk.api.response.SmartworkBpmsProcessinstanceGetResponse;
import com.bravilia.approve.adp.exception.AdpException;
import com.bravilia.approve.adp.model.request.AdjustPriceRequest;

/**
 * Starts a price adjustment approval on DingTalk and reads it back; the ID returned by publish is
 * the key that query expects.
 */
public interface AdjustPriceService {

    /**
     * 请求发起调价审批
     *
     * @param approveRequest 数据对象
     * @return 审批单实例ID
     */
    String publish(AdjustPriceRequest approveRequest) throws AdpException;

    /**
     * 查询审批单详情
     *
     * @param approvalId 审批单ID
     * @return 审批单信息
     * @see #publish(AdjustPriceRequest)
     */
    SmartworkBpmsProcessinstanceGetResponse.ProcessInstanceTopVo query(String approvalId) throws AdpException;
}
