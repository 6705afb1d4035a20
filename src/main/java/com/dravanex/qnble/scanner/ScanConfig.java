/*
 * Holds three scan times in ms, fixed once built; a field whose setter was never called stays 0
 * and so turns that timing off.
 */
package com.dravanex.qnble.scanner;

/**
 * Times of the shared scan, in ms; 0 turns each off. duration: length of one scan window;
 * interval: pause before the next window; scanOutTime: how long a scan may see nothing before it
 * fails with code 6.
 */
public class ScanConfig {

    private final long duration;
    private final long interval;
    private final long scanOutTime;

    private ScanConfig(Builder builder) {
        this.duration = builder.duration;
        this.interval = builder.interval;
        this.scanOutTime = builder.scanOutTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getDuration() {
        return duration;
    }

    public long getInterval() {
        return interval;
    }

    public long getScanOutTime() {
        return scanOutTime;
    }

    /**
     * Starts at 0 for all three; setters return the builder so calls chain, and build copies the
     * values, so setters called later leave a built config unchanged.
     */
    public static class Builder {
        private long duration;
        private long interval;
        private long scanOutTime;

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setScanOutTime(long scanOutTime) {
            this.scanOutTime = scanOutTime;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
