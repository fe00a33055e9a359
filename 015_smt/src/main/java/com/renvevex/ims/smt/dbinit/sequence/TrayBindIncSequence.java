/*
 * Registers a database sequence named tray_bind_inc with its description through the Sequence base
 * constructor.
 */
package com.renvevex.ims.smt.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/***
 * @Class : TrayBindIncSequence.java
 * @Description	:	绑定序号
***/
@DbMetaData
public class TrayBindIncSequence extends Sequence {
    public TrayBindIncSequence() {
        super("tray_bind_inc", "绑定序号");
    }
}
