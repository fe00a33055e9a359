/*
 * Declares the database sequence swh_queue_inc for the dbinit framework, with a Chinese
 * description string.
 */
package com.renvevex.ims.wms.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class SwhQueueIncSequence extends Sequence {

    public SwhQueueIncSequence() {
        super("swh_queue_inc", "仓储设备指令队列表序列");
    }
}
