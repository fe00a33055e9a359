/*
 * Declares the moeam_inc sequence; the same name appears as a column in mes_lbwp_mtool.
 */
package com.renvevex.ims.mes.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class MoeamIncSequence extends Sequence {

	public MoeamIncSequence() {
		super("moeam_inc", "工单EAM序列");
	}

}
