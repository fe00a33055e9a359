/*
 * Registers the wpcllog_inc database sequence, described as the process engine log sequence, for
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class WpcllogIncSequence extends Sequence {

    public WpcllogIncSequence() {
        super("wpcllog_inc", "过程引擎日志序列");
    }

}
