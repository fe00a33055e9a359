/*
 * Registers a database sequence named dev_queue_inc with its description through the Sequence base
 * constructor.
 */
package com.renvevex.ims.smt.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/***
 * @Class : DevQueueIncSequence.java
 * @Description	:	设备指令队列序列
***/
@DbMetaData
public class DevQueueIncSequence extends Sequence {
    public DevQueueIncSequence() {
        super("dev_queue_inc", "设备指令队列序列");
    }
}
