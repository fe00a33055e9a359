/*
 * Declares the sequence im_msg_code with its description, and the class does nothing beyond this
 * constructor call.
 */
package com.renvevex.ims.system.dbinit.sequence;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 消息编码。
 */
@DbMetaData
public class ImMsgCodeSequence extends Sequence {

	/**
	 * 构造函数。
	 */
	public ImMsgCodeSequence() {
		super("im_msg_code", "消息编码");
	}
}
