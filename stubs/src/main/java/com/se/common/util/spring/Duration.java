// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.util.spring;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.convert.DurationStyle;

/**
 * A duration given as text such as "30m" (ms, s, m, h or d), as Spring converts a setting.
 */
public class Duration {
    private final String text;
    private final java.time.Duration duration;

    public Duration(String text) {
        this.text = text;
        this.duration = DurationStyle.SIMPLE.parse(text);
    }

    public long getValue() {
        return duration.toMillis();
    }

    public TimeUnit getUnit() {
        return TimeUnit.MILLISECONDS;
    }

    @Override
    public String toString() {
        return text;
    }
}
