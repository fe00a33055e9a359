/*
 * Declares the hisy_file_inc sequence, passing its name and a program-file-history description to
 * Sequence under the DbMetaData marker.
 */
package com.renvevex.ims.mes.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class HisyFileIncSequence extends Sequence {

	public HisyFileIncSequence() {
		super("hisy_file_inc", "程序文件历史序列");
	}

}
