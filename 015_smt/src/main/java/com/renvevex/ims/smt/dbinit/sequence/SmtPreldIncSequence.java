/*
 * Registers a database sequence named smt_preld_inc with its description through the Sequence base
 * constructor.
 */
package com.renvevex.ims.smt.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/***
 * @Class : SmtPreldIncSequence.java
 * @Description	:	设备系统插拔序号
***/
@DbMetaData
public class SmtPreldIncSequence extends Sequence {
    public SmtPreldIncSequence() {
        super("smt_preld_inc", "插拔序号");
    }
}
