/*
 * Generates 64-bit IDs as decimal strings from the seconds elapsed since a fixed epoch, a
 * datacenter ID, a worker ID and a per-second sequence, and parses such strings back into their
 * parts. BitsAllocator fixes the field widths and does the packing, while a UuIdAssigner, random
 * by default, supplies the two node IDs. generatorId keeps sequence and lastSecond as shared state
 * under the instance lock, and parse reverses the layout with the same allocator.
 */
package com.renvevex.ims.fa.core.uuid.impl;

import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.core.uuid.util.BitsAllocator;
import com.renvevex.ims.fa.core.uuid.util.UuIdAssigner;
import com.renvevex.ims.fa.core.uuid.util.UuidDto;
import com.renvevex.ims.fa.core.uuid.util.UuidException;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 生成 Unique ID
 */
public class UuidHelperImpl implements UuidHelper {
    // Start Date 格式 yyyy-MM-dd
    private static final String EPO_CH_STR = "2024-04-01";
    /**
     * EPO_CH_STR is a compile-time constant, so it is already set when this static initializer
     * calls getBeginDate; a parse failure there aborts class initialization.
     */
    private static final long EPO_CH_SECONDS = TimeUnit.MILLISECONDS.toSeconds(getBeginDate().getTime());
    private UuIdAssigner uuIdAssigner;
    private BitsAllocator bitsAllocator;

    /**
     * 记录上一次的sequence值
     */
    private long sequence = 0L;
    /**
     * 记录上一次的timestamp值，如果当前时间小于这个时间，表明时间不准，就拒绝生成Uid。
     */
    private long lastSecond = -1L;

    /**
     * The assigner is built from the allocator's maxima (127 and 255), so the random IDs fit their
     * 7-bit and 8-bit fields.
     */
    public UuidHelperImpl() {
        // 占位(*1) + 时间(*30) + 数据中心ID(*7) + 机器ID(*8) + 序列号(*18) = 64
        bitsAllocator = new BitsAllocator(30, 7, 8, 18);

        // Initialize UuIdAssigner
        uuIdAssigner = new RandomUuIdAssignerImpl((int) bitsAllocator.getMaxdatacenterId(), (int) bitsAllocator.getMaxWorkerId());
    }

    @Override
    public String next() throws UuidException {
        return Long.toString(this.generatorId());
    }

    @Override
    public UuidDto parse(final String id) {
        UuidDto result = new UuidDto();
        // A non-numeric string makes Long.parseLong throw NumberFormatException.
        long v = Long.parseLong(id);

        // 逆向逐步解析数据
        long timestamp = TimeUnit.SECONDS.toMillis(EPO_CH_SECONDS + (v >>> bitsAllocator.getTimestampShift()));
        result.setTimestamp(new Date(timestamp));

        // Shifting left by 31 drops the sign and timestamp bits, then >>> 57 keeps the 7
        // datacenter bits; the worker and sequence lines apply the same trim at their own offsets.
        result.setDatacenterId((v << (bitsAllocator.getSignBits() + bitsAllocator.getTimestampBits())) >>> (64 - bitsAllocator.getDatacenterIdBits()));

        result.setWorkId((v << (bitsAllocator.getSignBits() + bitsAllocator.getTimestampBits() + bitsAllocator.getDatacenterIdBits())) >>> (64 - bitsAllocator.getWorkerIdBits()));

        result.setSequence((v << (64 - bitsAllocator.getSequenceBits())) >>> (64 - bitsAllocator.getSequenceBits()));

        return result;
    }

    public UuIdAssigner getUuIdAssigner() {
        return uuIdAssigner;
    }

    public void setUuIdAssigner(final UuIdAssigner uuIdAssigner) {
        this.uuIdAssigner = uuIdAssigner;
    }

    /**
     * 生成 Unique ID
     */
    private synchronized long generatorId() throws UuidException {
        long currentSecond = getCurrentSecond();

        // Refuses rather than waits when the clock goes back, since reusing an earlier second
        // could repeat IDs.
        if (currentSecond < lastSecond) {
            long refusedSeconds = lastSecond - currentSecond;
            throw new UuidException(String.format("Clock moved backwards. Refusing for %d seconds.", refusedSeconds));
        }

        if (currentSecond == lastSecond) {
            sequence = (sequence + 1) & bitsAllocator.getMaxSequence();
            // With 18 bits the sequence wraps to 0 after 262143; the loop then spins until the
            // next second so that the new IDs do not collide with this second's.
            if (sequence == 0) currentSecond = getNextSecond(lastSecond);
        } else {
            sequence = 0L;
        }

        lastSecond = currentSecond;

        return bitsAllocator.allocate(currentSecond - EPO_CH_SECONDS, uuIdAssigner.getDatacenterId(), uuIdAssigner.getWorkerId(), sequence);
    }

    private long getCurrentSecond() {
        long currentSecond = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        if (currentSecond < EPO_CH_SECONDS) {
            throw new UuidException("The computer time is not correct. It must be after " + EPO_CH_STR);
        }

        // The delta must fit the 30-bit timestamp field, which holds at most 1073741823 seconds.
        if (currentSecond - EPO_CH_SECONDS > bitsAllocator.getMaxDeltaSeconds()) {
            throw new UuidException("Timestamp bits is exhausted. Refusing uId generate. Now: " + currentSecond);
        }

        return currentSecond;
    }

    private long getNextSecond(final long lastTimestamp) {
        long timestamp = getCurrentSecond();
        while (timestamp <= lastTimestamp) {
            timestamp = getCurrentSecond();
        }
        return timestamp;
    }

    private static Date getBeginDate() {
        try {
            return DateTimeUtils.parseDate(EPO_CH_STR, new String[]{"yyyy-MM-dd"});
        } catch (ParseException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
