package com.renvevex.ims.fa.core.uuid.util;

/**
 * 分配 work_id / datacenter_id
 */
public interface UuIdAssigner {

    /**
     * @return assigned datacenter Id
     */
    int getDatacenterId();

    /**
     * @return assigned worker Id
     */
    int getWorkerId();
}
