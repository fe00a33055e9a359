/*
 * Registers the unapplylog_inc database sequence, described as the order-return log sequence, for
 * database initialisation.
 */
package com.renvevex.ims.bs.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class UnapplylogIncSequence extends Sequence {

	public UnapplylogIncSequence() {
		super("unapplylog_inc", "退单日志序列");
	}

}
