/*
 * Declares the sequence im_msg_stat_code with its description, a counter separate from
 * im_msg_code.
 */
package com.renvevex.ims.system.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 消息顺序编码。
 */
@DbMetaData
public class ImMsgStatCodeSequence extends Sequence {

	/**
	 * 构造函数。
	 */
	public ImMsgStatCodeSequence() {
		super("im_msg_stat_code", "消息顺序编码");
	}
}
