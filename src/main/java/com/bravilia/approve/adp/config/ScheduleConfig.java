/*
 * Enables Spring's processing of @Scheduled methods in the application context.
 */
package com.bravilia.approve.adp.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@Configuration
public class ScheduleConfig {
}
