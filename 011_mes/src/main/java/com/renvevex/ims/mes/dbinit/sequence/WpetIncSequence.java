/*
 * Declares the wpet_inc sequence, giving Sequence its name and a step-consumption number
 * description under DbMetaData.
 */
package com.renvevex.ims.mes.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class WpetIncSequence extends Sequence {

	public WpetIncSequence() {
		super("wpet_inc", "工单工序耗用序号");
	}

}
