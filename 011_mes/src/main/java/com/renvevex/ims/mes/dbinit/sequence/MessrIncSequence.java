/*
 * Declares the messr_inc sequence, giving Sequence its name and a paste-and-glue log description
 * under DbMetaData.
 */
package com.renvevex.ims.mes.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class MessrIncSequence extends Sequence {

	public MessrIncSequence() {
		super("messr_inc", "锡膏胶水日志序列");
	}

}
