/*
 * Registers a database sequence named resuck_inc, which differs from the class name, with its
 * description through the Sequence base constructor.
 */
package com.renvevex.ims.smt.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/***
 * @Class : SmtResuckIncSequence.java
 * @Description	:	设备系统LPN待扣序列
***/
@DbMetaData
public class SmtResuckIncSequence extends Sequence {
    public SmtResuckIncSequence() {
        super("resuck_inc", "设备系统LPN待扣序列");
    }
}
