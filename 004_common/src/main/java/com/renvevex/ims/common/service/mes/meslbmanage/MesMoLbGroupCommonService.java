package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

public class MesMoLbGroupCommonService extends BaseService {

	/**
	 * 批量绑定车间标签
	 * 
	 * @param params
	 *            参数：<br/>
	 *            [ 必要字段 orgCode 组织代码 <br/>
	 *            moCode 生产工单号 <br/>
	 *            partCode 物料代码 <br/>
	 *            lbTypeCode 托类型代码 <br/>
	 *            row DataRow对象 <br/>
	 *            ----ups 更新数据列表 $qty 数量，使用不同托时，累积计算 $mnInc 底层单据号码 $reopenBtag
	 *            是否重号标记]<br/>
	 *            [条件字段 saveType 保存类型(b 绑定，u 更新底层单号)]<br/>
	 * @return resultBind 绑定结果（y 成功，n 失败）
	 */
	@MasterTransactional
	public void bindingLbCodes(DataRow params) {
		// org_code, mo_code and row must be present; the row is expected to carry an "ups"
		// DataTable of mes_mo_lb rows.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "row" }, 0X03L);
		DataRow row = params.getObject("row", DataRow.class);
		DataTable ups = row.getObject("ups", DataTable.class);
		// When ups is empty, nothing is updated and no log is written, yet result_bind is still
		// set to "y".
		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
			// 保存日志
			DataRow logParams = new DataRowImpl();
			// The log entry holds the whole ups table under doc_code = mo_code. It is written only
			// after updateTable has returned.
			logParams.setObject("log_type", "m");
			logParams.setObject("log_data", ups);
			logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[] { "mo_code" }));
			masterDaoHelper.insertImsLog(logParams);
		}
		// The method is void, so the outcome reaches the caller only through params.
		params.setObject("result_bind", "y");
	}
}
