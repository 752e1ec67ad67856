package com.bravilia.approve.adp.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 调价审批配置，前缀 approve.ap
 */
@Data
@ConfigurationProperties(prefix = "approve.ap")
public class AdjustPriceProperties {
    /**
     * 审批流唯一码
     */
    private String processCode;
    /**
     * 抄送时间：START、FINISH、START_FINISH
     */
    private String ccPosition;
    /**
     * 钉钉开放接口地址
     */
    private String apiUrl = "https://oapi.dingtalk.com";
    /**
     * 钉钉网关地址
     */
    private String gatewayUrl = "https://eco.taobao.com/router/rest";
    /**
     * 回调注册的 token
     */
    private String token;
    /**
     * 回调注册的 aes key（43位）
     */
    private String aesKey;
    /**
     * 企业ID
     */
    private String corpId;
    /**
     * 企业应用密钥
     */
    private String corpSecret;
}
