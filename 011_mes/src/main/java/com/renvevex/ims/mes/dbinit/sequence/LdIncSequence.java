/*
 * Declares the ld_inc sequence, giving Sequence its name and a loading-number description under
 * DbMetaData.
 */
package com.renvevex.ims.mes.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class LdIncSequence extends Sequence {

	public LdIncSequence() {
		super("ld_inc", "上料序号");
	}

}
