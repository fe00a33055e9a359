/*
 * Builds the system parameter entries, reusing one local ParamDto variable. Each block creates a
 * fresh object, sets its type code, description, seq, default value and control type, adds any
 * option labels, and then passes it to the inherited add. The type codes currency and security
 * match those registered in IotParamTypeDml.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.ParamDto;
import com.renvevex.ims.iot.util.BaseIotParamDml;

/**
 * IOT_PARAM插入语句集合
 *
 */
@DbMetaData
public class IotParamDml extends BaseIotParamDml {

	public IotParamDml() {
		ParamDto param = null;

		param = new ParamDto("save_message", "保存原始消息数据");
		param.setParamTypeCode("currency");
		param.setParmDesc("");
		param.setSeq(1);
		// The default names content and command, two of the three option keys added below, so
		// result is left out.
		param.setParamValue(CoreUtils.getCommaStr("content", "command"));
		param.setParamControlType("listCombox");
		param.addMapValue("content", "主体消息");
		param.addMapValue("result", "响应消息");
		param.addMapValue("command", "命令消息");
		this.add(param);

		// A new instance is created, so reassigning param leaves the already added save_message
		// entry unchanged. Its seq of 1 is the same as save_message's.
		param = new ParamDto("GMDATA_SAVE", "保存工序过站设备参数");
		param.setParamTypeCode("currency");
		param.setParmDesc("");
		param.setSeq(1);
		param.setParamValue(CoreUtils.getCommaStr("STANDARD"));
		param.setParamControlType("listCombox");
		param.addMapValue("GENERAL", "平台存储");
		param.addMapValue("STANDARD", "项目存储");
		this.add(param);

		param = new ParamDto("save_message_att", "保存原始消息附件数据");
		param.setParamTypeCode("currency");
		param.setParmDesc("");
		param.setSeq(3);
		param.setParamValue(CoreUtils.getCommaStr("content", "command"));
		param.setParamControlType("listCombox");
		param.addMapValue("content", "主体消息");
		param.addMapValue("result", "响应消息");
		param.addMapValue("command", "命令消息");
		this.add(param);

		param = new ParamDto("save_smt_board", "保存SMT生产过板数据");
		param.setParamTypeCode("currency");
		param.setParmDesc("");
		param.setSeq(5);
		// Bool controls take y or n, and only this flag defaults to y.
		param.setParamValue("y");
		param.setParamControlType("bool");
		this.add(param);

		param = new ParamDto("save_smt_muinfo", "保存SMT位置吸取数据");
		param.setParamTypeCode("currency");
		param.setParmDesc("");
		param.setSeq(10);
		param.setParamValue("n");
		param.setParamControlType("bool");
		this.add(param);

		param = new ParamDto("save_smt_nozzle", "保存SMT吸嘴吸取数据");
		param.setParamTypeCode("currency");
		param.setParmDesc("");
		param.setSeq(15);
		param.setParamValue("n");
		param.setParamControlType("bool");
		this.add(param);

		param = new ParamDto("enable_anonymous_upload_message", "启用匿名消息上传接口");
		// This is the only entry under the security type, and it defaults to n.
		param.setParamTypeCode("security");
		param.setParmDesc("");
		param.setSeq(20);
		param.setParamValue("n");
		param.setParamControlType("bool");
		this.add(param);
	}

}
