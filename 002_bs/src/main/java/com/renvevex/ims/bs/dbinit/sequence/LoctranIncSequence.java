/*
 * Registers the loctran_inc database sequence, described as the storage-location transaction
 * sequence, for initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class LoctranIncSequence extends Sequence {

	public LoctranIncSequence() {
		super("loctran_inc", "储位交易序列");
	}

}
