/*
 * Counts failed logins per user name and per source address in two in-memory maps, guarded by
 * synchronized methods. isMaxLoginAttempt reports whether either count has reached its limit,
 * recordFailedLoginAttempt increments both, and resetFailedLoginAttemptCount removes both entries.
 * When a count reaches its limit, a single-thread scheduler sets that counter back to zero after
 * the configured lockout duration.
 */
package com.se.dcos.authn;

import com.se.common.util.ExecutorUtils;
import com.se.common.util.spring.Duration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LockedSessions {
    private static final Logger logger = LoggerFactory.getLogger(LockedSessions.class);
    // failed attempts are tracked in memory only
    private Map<String, FailedLoginAttempt> userAttempts = new HashMap<>();
    private Map<String, FailedLoginAttempt> sourceAddressAttempts = new HashMap<>();
    /**
     * Runs the delayed resets; the task touches only the entry's AtomicInteger, never the plain
     * HashMaps.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Defaults are 3 failures per user, 3 per address, and a 30 minute lockout.
     */
    @Value("${authn.login.rate-limit.user:3}")
    private int userRateLimit;
    @Value("${authn.login.rate-limit.address:3}")
    private int addressRateLimit;
    @Value("${authn.login.rate-limit.lockout-duration:30m}")
    private Duration duration;

    synchronized boolean isMaxLoginAttempt(final String sourceAddress, final String userName) {
        // Either limit blocks: a user name at 3 failures is locked from any address, and an
        // address at 3 is locked for any user name.
        return isRateLimitReached(userAttempts, userName, userRateLimit) ||
                isRateLimitReached(sourceAddressAttempts, sourceAddress, addressRateLimit);
    }

    synchronized Pair<Integer, Integer> recordFailedLoginAttempt(final String sourceAddress, final String userName) {
        // Left holds the user-name count and right the address count; both are incremented on
        // every failure.
        return Pair.of(recordFailedLoginAttempt(userAttempts, userName, userRateLimit),
                recordFailedLoginAttempt(sourceAddressAttempts, sourceAddress, addressRateLimit));
    }

    synchronized void resetFailedLoginAttemptCount(final String sourceAddress, final String userName) {
        resetFailedLoginAttemptCount(userAttempts, userName);
        resetFailedLoginAttemptCount(sourceAddressAttempts, sourceAddress);
    }

    private boolean isRateLimitReached(Map<String, FailedLoginAttempt> attemptMap, final String key, int rateLimit) {
        if (attemptMap.containsKey(key)) {
            // With limit 3, counts 0 to 2 pass and 3 or more block.
            return attemptMap.get(key).attempts.get() >= rateLimit;
        }
        return false;
    }

    private int recordFailedLoginAttempt(Map<String, FailedLoginAttempt> attemptMap, final String key, int rateLimit) {
        FailedLoginAttempt attempt = attemptMap.computeIfAbsent(key, k -> new FailedLoginAttempt(key));
        int numAttempts = attempt.attempts.incrementAndGet();
        // With limit 3 the third failure returns 3 and schedules a reset; each later failure at or
        // above the limit schedules another one.
        if (numAttempts >= rateLimit) {
            // rate limit reached, the counter is reset once the lockout duration has passed
            logger.info("login failure rate limit has been reached, locking out user for {}", duration);
            scheduler.schedule(attempt, duration.getValue(), duration.getUnit());
        }

        return numAttempts;
    }

    private void resetFailedLoginAttemptCount(Map<String, FailedLoginAttempt> attemptMap, final String key) {
        if (attemptMap.containsKey(key)) {
            logger.info("resetting failed login attempt counts");
            // The entry is removed rather than zeroed, so a pending reset only touches the
            // detached object.
            attemptMap.remove(key);
        }
    }

    @PreDestroy
    private void onPreDestroy() {
        // Waits up to 10 seconds for scheduled resets to stop.
        ExecutorUtils.shutdownAndAwaitTermination(scheduler, 10L, TimeUnit.SECONDS, getClass().getSimpleName());
    }

    private static class FailedLoginAttempt implements Runnable {
        private final String key;
        private AtomicInteger attempts = new AtomicInteger();

        FailedLoginAttempt(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            logger.info("resetting failed login attempt counts");
            // Only the count is cleared; the map entry stays in place.
            attempts.set(0);
        }
    }
}
