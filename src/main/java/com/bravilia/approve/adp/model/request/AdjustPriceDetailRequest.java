package com.bravilia.approve.adp.model.request;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 调价单详情
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdjustPriceDetailRequest {
    /**
     * 订单商品ID
     */
    private String orderGoodsId;
    /**
     * 商品
     */
    private String goodsName;
    /**
     * 供应商
     */
    private String supplierName;
    /**
     * 归属品牌
     */
    private String brandName;
    /**
     * 原定价
     */
    private BigDecimal originalUnitPrice;
    /**
     * 调整价
     */
    private BigDecimal adjustUnitPrice;
    /**
     * 现金折让
     */
    private BigDecimal cashDiscountPrice;
    /**
     * 重量
     */
    private BigDecimal weight;
    /**
     * 备注（选填）
     */
    private String remark;
}
