package com.bravilia.approve.adp;

import com.bravilia.approve.adp.config.AdjustPriceConfiguration;
import com.bravilia.approve.adp.config.ScheduleConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 标识注解，开启调价审批功能
 * @see AdjustPriceConfiguration
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Import({AdjustPriceConfiguration.class, ScheduleConfig.class})
public @interface EnableAdjustPriceApprove {
}
