/*
 * Registers the eamlog_inc database sequence, described as the EAM log sequence, for
 * initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class EamlogIncSequence extends Sequence {

	public EamlogIncSequence() {
		super("eamlog_inc", "EAM日志序列");
	}

}
