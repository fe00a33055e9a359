/*
 * Declares the lbtrack_inc sequence, giving Sequence its name and a label pass-order description
 * under DbMetaData.
 */
package com.renvevex.ims.mes.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class LbtrackIncSequence extends Sequence {

	public LbtrackIncSequence() {
		super("lbtrack_inc", "标签过站顺序序列");
	}

}
