/*
 * Registers the mn_inc database sequence, described as the outbound sequence, for database
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class MnIncSequence extends Sequence {

	public MnIncSequence() {
		super("mn_inc", "出库序列");
	}

}
