/*
 * Describes how a 64-bit ID splits into sign, timestamp, datacenter, worker and sequence fields,
 * and precomputes each field's maximum and left shift from the widths given to the constructor.
 * allocate packs four values with those shifts, and the getters let decoders such as
 * UuidHelperImpl.parse undo the layout. The instance does not change after construction.
 */
package com.renvevex.ims.fa.core.uuid.util;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BitsAllocator {
    /**
     * Total 64 bits
     */
    public static final int TOTAL_BITS = 1 << 6;
    /**
     * Bits for [sign-> second-> datacenterId -> workerId -> sequence]
     */
    private final int signBits = 1;
    private final int timestampBits;
    private final int datacenterIdBits;
    private final int workerIdBits;
    private final int sequenceBits;
    /**
     * Max value for timestamp & datacenterId & workId & sequence
     */
    private final long maxDeltaSeconds;
    private final long maxdatacenterId;
    private final long maxWorkerId;
    private final long maxSequence;
    /**
     * Shift for timestamp & datacenterId & workerId
     */
    private final int timestampShift;
    private final int datacenterIdShift;
    private final int workerIdShift;

    /**
     * Constructor with timestampBits, datacenterIdBits, workerIdBits, sequenceBits<br>
     * The highest bit used for sign, so 63 bits for timestampBits, datacenterIdBits, workerIdBits, sequenceBits
     */
    public BitsAllocator(final int timestampBits, final int datacenterIdBits, final int workerIdBits, final int sequenceBits) {
        // 确保所有比特位的总和为64
        int allocateTotalBits = signBits + timestampBits + datacenterIdBits + workerIdBits + sequenceBits;
        // Only the total of the widths is checked, not each width on its own.
        if (allocateTotalBits != TOTAL_BITS) {
            throw new UuidException("allocate not enough 64 bits");
        }

        // 初始化比特位
        this.timestampBits = timestampBits;
        this.datacenterIdBits = datacenterIdBits;
        this.workerIdBits = workerIdBits;
        this.sequenceBits = sequenceBits;

        // 初始化最大值
        this.maxDeltaSeconds = ~(-1L << timestampBits);
        this.maxWorkerId = ~(-1L << workerIdBits);
        this.maxdatacenterId = ~(-1L << datacenterIdBits);
        this.maxSequence = ~(-1L << sequenceBits);

        // 初始化偏移量
        timestampShift = datacenterIdBits + workerIdBits + sequenceBits;
        datacenterIdShift = workerIdBits + sequenceBits;
        workerIdShift = sequenceBits;
    }

    /**
     * Allocate bits for UuId
     */
    public long allocate(final long deltaSeconds, final long datacenterId, final long workerId, final long sequence) {
        // Inputs are not masked, so each must stay within its maximum or it spills into the next
        // field up. Example: delta 10, datacenter 3, worker 5 and sequence 7 give 85899345920 +
        // 201326592 + 1310720 + 7 = 86101983239.
        return (deltaSeconds << timestampShift) | (datacenterId << datacenterIdShift) | (workerId << workerIdShift) | sequence;
    }

    // 获取符号位，最高位用于符号，且始终为0
    public int getSignBits() {
        return signBits;
    }

    public int getTimestampBits() {
        return timestampBits;
    }

    public int getDatacenterIdBits() {
        return datacenterIdBits;
    }

    public int getWorkerIdBits() {
        return workerIdBits;
    }

    public int getSequenceBits() {
        return sequenceBits;
    }

    public long getMaxDeltaSeconds() {
        return maxDeltaSeconds;
    }

    public long getMaxdatacenterId() {
        return maxdatacenterId;
    }

    public long getMaxWorkerId() {
        return maxWorkerId;
    }

    public long getMaxSequence() {
        return maxSequence;
    }

    public int getTimestampShift() {
        return timestampShift;
    }

    public int getDatacenterIdShift() {
        return datacenterIdShift;
    }

    public int getWorkerIdShift() {
        return workerIdShift;
    }

    @Override
    public String toString() {
        // Reflection prints every field, including the derived maxima and shifts.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
