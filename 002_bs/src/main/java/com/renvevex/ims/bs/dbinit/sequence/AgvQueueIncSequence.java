/*
 * Registers the agv_queue_inc database sequence, described as the AGV queue sequence, for
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class AgvQueueIncSequence extends Sequence {

	public AgvQueueIncSequence() {
		super("agv_queue_inc", "AGV队列序列");
	}

}
