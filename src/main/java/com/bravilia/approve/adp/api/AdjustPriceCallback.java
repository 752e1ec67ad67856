package com.bravilia.approve.adp.api;

import com.bravilia.approve.adp.model.response.AdjustPriceResult;

/**
 * 调价审批回调处理类
 */
public interface AdjustPriceCallback {

    /**
     * 审批后回调处理方法
     * @param result 审批结果
     */
    void callback(AdjustPriceResult result);
}
