/*
 * Wires the price-adjustment approval module: the callback controller, the approval support, the
 * DingTalk and adjust-price services, and one DingTalk client built from the bound
 * AdjustPriceProperties. Only the result callback is conditional, so an application-supplied
 * AdjustPriceCallback replaces the default one. The controller is created with new and registered
 * as a bean, so the container fills its @Autowired fields.
 */
package com.bravilia.approve.adp.config;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.bravilia.approve.adp.api.AdjustPriceCallback;
import com.bravilia.approve.adp.api.AdjustPriceService;
import com.bravilia.approve.adp.api.DingTalkService;
import com.bravilia.approve.adp.api.impl.AdjustPriceServiceImpl;
import com.bravilia.approve.adp.api.impl.DingTalkServiceImpl;
import com.bravilia.approve.adp.callback.AdjustPriceCallbackController;
import com.bravilia.approve.adp.support.AdjustPriceApproveSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(AdjustPriceProperties.class)
public class AdjustPriceConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AdjustPriceConfiguration.class);

    /**
     * Supplies the gateway URL used to build the DingTalk client.
     */
    @Autowired
    private AdjustPriceProperties adjustPriceProperties;

    /**
     * 调价结果回调处理
     */
    @Bean
    @ConditionalOnMissingBean
    public AdjustPriceCallback adjustPriceCallbackService() {
        // The default only logs a warning, so approval outcomes are dropped until the application
        // defines its own AdjustPriceCallback bean.
        return o -> log.warn("缺少调价审批回调处理的实现");
    }

    @Bean
    public DingTalkService dingTalkService() {
        return new DingTalkServiceImpl();
    }

    @Bean
    public AdjustPriceService adjustPriceService() {
        return new AdjustPriceServiceImpl();
    }

    @Bean
    public AdjustPriceApproveSupport adjustPriceApproveSupport() {
        return new AdjustPriceApproveSupport();
    }

    /**
     * Registering the controller here maps its callback endpoint even when component scanning does
     * not reach this package.
     */
    @Bean
    public AdjustPriceCallbackController adjustPriceCallbackController() {
        return new AdjustPriceCallbackController();
    }

    /**
     * Every AdjustPriceService call shares this single client bound to the gateway address approve.ap.gateway-url.
     */
    @Bean
    public DingTalkClient dingTalkClient() {
        return new DefaultDingTalkClient(adjustPriceProperties.getGatewayUrl());
    }
}
