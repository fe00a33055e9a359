/*
 * Registers a database sequence named smtqueue_inc with its description through the Sequence base
 * constructor.
 */
package com.renvevex.ims.smt.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/***
 * @Class : SmtQueueIncSequence.java
 * @Description	:	设备系统队列序列
***/
@DbMetaData
public class SmtQueueIncSequence extends Sequence {
    public SmtQueueIncSequence() {
        super("smtqueue_inc", "设备系统队列序列");
    }
}
