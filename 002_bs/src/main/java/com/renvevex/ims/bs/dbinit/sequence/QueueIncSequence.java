/*
 * Registers the queue_inc database sequence, described as the queue sequence, for database
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class QueueIncSequence extends Sequence {

	public QueueIncSequence() {
		super("queue_inc", "队列序列");
	}

}
