/*
 * Spring Boot host for the tests: switches the approval module on and registers Recorder, an
 * AdjustPriceCallback that keeps every result it is handed, in arrival order.
 */
package com.bravilia.approve.adp.host;

import com.bravilia.approve.adp.EnableAdjustPriceApprove;
import com.bravilia.approve.adp.api.AdjustPriceCallback;
import com.bravilia.approve.adp.model.response.AdjustPriceResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * The tests' host: switches the module on and records every result handed to its callback.
 */
@SpringBootApplication
@EnableAdjustPriceApprove
public class TestHost {

    @Component
    static class Recorder implements AdjustPriceCallback {
        /**
         * Copy-on-write, because results are added on the embedded server's request threads while
         * the test thread reads and clears the list.
         */
        final List<AdjustPriceResult> results = new CopyOnWriteArrayList<>();

        @Override
        public void callback(AdjustPriceResult result) {
            results.add(result);
        }
    }
}
