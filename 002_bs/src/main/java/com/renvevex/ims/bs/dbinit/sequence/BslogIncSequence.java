/*
 * Registers the bslog_inc database sequence, described as the log sequence, for database
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BslogIncSequence extends Sequence {

	public BslogIncSequence() {
		super("bslog_inc", "日志序列");
	}

}
