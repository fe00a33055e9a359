/*
 * Registers the exce_hand_inc database sequence, described as the exception sequence, for database
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsExceHandleIncSequence extends Sequence {

	public BsExceHandleIncSequence() {
		super("exce_hand_inc", "异常序列");
	}

}
