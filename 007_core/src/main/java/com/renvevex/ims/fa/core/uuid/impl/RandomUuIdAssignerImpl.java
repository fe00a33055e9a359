/*
 * Picks a datacenter ID and a worker ID once, from a SecureRandom, and returns the same pair for
 * the lifetime of the instance.
 */
package com.renvevex.ims.fa.core.uuid.impl;

import com.renvevex.ims.fa.core.uuid.util.UuIdAssigner;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 随机分配数据中心ID和机器ID
 */
public class RandomUuIdAssignerImpl implements UuIdAssigner {
    private final int workId;
    private final int datacenterId;

    public RandomUuIdAssignerImpl(final int maxDatacenterId, final int maxWorkId) {
        final Random random = new SecureRandom();
        // The bound of nextInt is exclusive, so a bound of 127 yields an ID in 0..126.
        this.datacenterId = random.nextInt(maxDatacenterId);
        this.workId = random.nextInt(maxWorkId);
    }

    @Override
    public int getWorkerId() {
        return this.workId;
    }

    @Override
    public int getDatacenterId() {
        return this.datacenterId;
    }
}
