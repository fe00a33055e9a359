/*
 * Registers the tran_inc database sequence, described as the material transaction sequence, for
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class TranIncSequence extends Sequence {

	public TranIncSequence() {
		super("tran_inc", "物料交易序列");
	}

}
