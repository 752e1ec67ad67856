/*
 * Starts a Spring Boot host with the adjust-price approval module switched on, then reads an
 * AdjustPriceRequest from the JSON file named by the first argument, using the context's own Gson
 * bean. It publishes the request through AdjustPriceService and queries the new instance back to
 * print its status and every form field. main never closes the context, so approval results keep
 * reaching PrintingCallback afterwards.
 */
package com.bravilia.example;

import com.bravilia.approve.adp.EnableAdjustPriceApprove;
import com.bravilia.approve.adp.api.AdjustPriceCallback;
import com.bravilia.approve.adp.api.AdjustPriceService;
import com.bravilia.approve.adp.exception.AdpException;
import com.bravilia.approve.adp.model.request.AdjustPriceRequest;
import com.bravilia.approve.adp.model.response.AdjustPriceResult;
import com.dingtalk.api.response.SmartworkBpmsProcessinstanceGetResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 示例宿主：发起参数中 JSON 文件里的调价审批并读回，之后继续接收审批回调
 */
@SpringBootApplication
@EnableAdjustPriceApprove
public class ExampleApplication {

    public static void main(String[] args) throws IOException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        // args[0] must name the file; it is read only after the context has started, so a missing
        // argument fails after startup.
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        AdjustPriceRequest request = context.getBean(Gson.class).fromJson(json, AdjustPriceRequest.class);
        AdjustPriceService adjustPriceService = context.getBean(AdjustPriceService.class);
        try {
            String id = adjustPriceService.publish(request);
            System.out.println("审批实例ID：" + id);
            SmartworkBpmsProcessinstanceGetResponse.ProcessInstanceTopVo instance = adjustPriceService.query(id);
            System.out.println("审批状态：" + instance.getStatus());
            instance.getFormComponentValues().forEach(value -> System.out.println(value.getName() + "：" + value.getValue()));
        } catch (AdpException e) {
            // Only AdpException from publish or query is caught and reduced to its message; any
            // other exception leaves main.
            System.out.println(e.getMessage());
        }
    }

    @Component
    static class PrintingCallback implements AdjustPriceCallback {
        @Override
        public void callback(AdjustPriceResult result) {
            System.out.println("审批结果：" + result);
        }
    }
}
