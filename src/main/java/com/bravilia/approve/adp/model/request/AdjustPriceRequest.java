package com.bravilia.approve.adp.model.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 调价请求 body
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdjustPriceRequest {
    /**
     * 审批单据号
     */
    private String orderId;
    /**
     * 客户名称
     */
    private String customerName;
    /**
     * 申请人userid
     */
    private String userId;
    /**
     * 申请人所在部门id
     */
    private String deptId;
    /**
     * 申请人姓名
     */
    private String userName;
    /**
     * 审批人
     */
    private List<String> approvers;
    /**
     * 抄送人
     */
    private List<String> ccList;
    /**
     * 明细
     */
    private List<AdjustPriceDetailRequest> goods;
}
