/*
 * Registers the excetmp_inc database sequence, carrying the generic description "sequence", for
 * database initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsExceTmpIncSequence extends Sequence {

	public BsExceTmpIncSequence() {
		super("excetmp_inc", "序列");
	}

}
