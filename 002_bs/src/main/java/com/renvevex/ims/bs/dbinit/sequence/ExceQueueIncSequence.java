/*
 * Registers the exce_queue_inc database sequence, described as the exception queue sequence, for
 * database initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ExceQueueIncSequence extends Sequence {

	public ExceQueueIncSequence() {
		super("exce_queue_inc", "异常队列序列");
	}

}
