/*
 * Validates a packing-list (qc_cl) row against optional rules, each switched on by one bit of the
 * check_type value in params. getSql builds a lookup of one qc_cl row by cl_code and org_code,
 * with the material, sampling-type and organization names joined in. check then tests the given
 * row, running the rules in ascending bit order and reporting each failed rule through
 * BusinessAssertion. The 0x4000 rule also writes tspl_std_qty back into the row, so later code
 * reading that row sees the capped sample count.
 */
package com.renvevex.ims.common.intercept.qc;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 箱单检验类型拦截器
 */
public class QcClCheckDataIntercept extends AbstractCheckDataIntercept{
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	protected MessageHelper messageHelper;
	
	@Override
	public String getModelCode() {
		return "qc_cl";
	}

	@Override
	public String getSql(DataRow params) {
		// The left joins keep the qc_cl row even when its material, sampling type or organization
		// has no match; the joined name columns are then null.
		return "select\n" + //
				"qc_cl.*,\n" + //
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,\n" + //
				"qc_tspl_type.tspl_type_name,\n" + //
				"ims_org.org_name\n" + //
				"from qc_cl\n" + //
				"left join ims_org on ims_org.org_code = qc_cl.org_code\n" + //
				"left join bs_mtrl on bs_mtrl.org_code = qc_cl.org_code and bs_mtrl.mtrl_code = qc_cl.mtrl_code\n" + //
				"left join qc_tspl_type on qc_tspl_type.org_code = qc_cl.org_code and qc_tspl_type.tspl_type_code = qc_cl.tspl_type_code\n" + //
				"where qc_cl.cl_code = :cl_code and qc_cl.org_code = :org_code";
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// A missing row passes every rule here, because existence is not checked in this class.
		if(dataRow == null) {
			return;
			
		}
		
		// Bit 0x200 fails with the message from getColumnStatNotOptMsg, built from cl_code and
		// tspl_ctrl.
		if(CoreUtils.bitIsSet(checkType, 0x200L)) {
			boolean flag = dataRow.getInt("tspl_ctrl") == 1;
			// 抽样生成类型(tspl_ctrl)不等于1时报错
			BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(dataRow, "cl_code", "tspl_ctrl"));
		}

		if(CoreUtils.bitIsSet(checkType, 0x400L)) {
			boolean flag = dataRow.getInt("tspl_stat") != 2;
			// tspl_stat等于2时报错
			BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(dataRow, "cl_code", "tspl_stat"));
		}

		if(CoreUtils.bitIsSet(checkType, 0x800L)) {
			boolean flag = (dataRow.getInt("cl_stat") == 1 || dataRow.getInt("cl_stat") == 2);
			// 箱单状态（CL_STAT）不为1或2时报错
			BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(dataRow, "cl_code", "cl_stat"));
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x1000L)) {
			// is_sts_qc不为n时报错
			boolean flag = Objects.equals(dataRow.getString("is_sts_qc"), "n");
			BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("qc.msg.0401", new Object[] {dataRow.getString("cl_code")}));
		}

		if(CoreUtils.bitIsSet(checkType, 0x2000L)) {
			// 校验抽样类型编码是否为空
			boolean flag = dataRow.existsAndIsEmpty("tspl_type_code");
			BusinessAssertion.isFalse(flag, checkHelper.getColumnValueEmptyMsg(dataRow, "tspl_type_code"));
		}

		// Bit 0x4000 finds the standard whose tspl_std_lsl to tspl_std_usl range contains
		// pack_cnt. The range test sits in the left-join condition, so when no range matches, the
		// query still returns the qc_cl row with tspl_std_qty null instead of returning no row.
		if(CoreUtils.bitIsSet(checkType, 0x4000L)) {
			String sql = // 
			"select q.cl_code ,t.tspl_type_code ,std.tspl_std_qty \n" + //
			"from qc_cl q \n" + //
			"left join qc_tspl_type t on t.org_code =q.org_code and t.tspl_type_code =q.tspl_type_code \n" + //
			"left join qc_tspl_type_std std on std.org_code =q.org_code and std.tspl_type_code =q.tspl_type_code \n" + //
			"and q.pack_cnt between std.tspl_std_lsl and std.tspl_std_usl \n" + //
			"where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code";

			// dataRow is the parameter source, so its own org_code and cl_code bind the query.
			DataRow row = masterDaoHelper.selectOne(sql, dataRow);

			// When the lookup returns null, the sampling checks and the write-back are all
			// skipped.
			if(row != null) {
				// 抽样类型未定义
				BusinessAssertion.isFalse(row.existsAndIsEmpty("tspl_type_code"), checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"tspl_type_code"}));
				boolean stdQtyNull = row.existsAndIsEmpty("tspl_std_qty");
				// 箱数对应的抽样标准数不存在
				BusinessAssertion.isFalse(stdQtyNull, messageHelper.getAsFormat("qc.msg.0412", new Object[]{dataRow.getString("tspl_type_code"), NumberUtils.toStr(dataRow.getNumeric("pack_cnt"))}));
				
				sql = "select count(1) cn from qc_cl_lpn where org_code =:org_code and cl_code =:cl_code";
				// count(1) always yields one row, so getNumeric is read from a non-empty result;
				// zero LPNs gives 0.
				BigDecimal cn = masterDaoHelper.selectOne(sql, dataRow).getNumeric("cn");
				// 抽样标准数不超过实际LPN数量
				boolean stdQtyB = NumberUtils.greater(row.getNumeric("tspl_std_qty"), cn);
				// The stored quantity is the smaller of the standard and the LPN count. For
				// example, a standard of 8 with 5 LPNs stores 5, while a standard of 3 with 5 LPNs
				// keeps 3.
				dataRow.setObject("tspl_std_qty", stdQtyB ? cn : row.getNumeric("tspl_std_qty"));
			}
		}

		if(CoreUtils.bitIsSet(checkType, 0x8000L)) {
			boolean flag = Objects.equals(dataRow.getString("is_audit"), "n");
			// is_audit不为n时报错
			BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("qc.msg.0402", new Object[] {dataRow.getString("cl_code")}));
		}

		if(CoreUtils.bitIsSet(checkType, 0x10000L)) {
			boolean flag = dataRow.getInt("cl_stat") == 0;
			// 箱单状态（CL_STAT）为0时报错
			BusinessAssertion.isFalse(flag, checkHelper.getColumnStatNotOptMsg(dataRow, "cl_code", "cl_stat"));
		}

		if(CoreUtils.bitIsSet(checkType, 0x20000L)) {
			// 如果原材料性质（BS_MTRL.MG_TYPE）不等于1，则报错
			checkHelper.checkStat(dataRow, "mtrl_code", "mg_type", 1);
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x40000L)) {
			// Bit 0x40000 passes the lau_type values 7 and 8 to checkStatNot, with cl_code named
			// in its message.
			checkHelper.checkStatNot(dataRow, "cl_code", "lau_type", new int[]{7,8});
		}

		if(CoreUtils.bitIsSet(checkType, 0x80000L)) {
			String sql = "select 1 from qc_mrb where org_code = :org_code and cl_code = :cl_code";
			// Only existence is tested, so any qc_mrb row for this cl_code and org_code blocks the
			// operation.
			Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
			// 当单据存在对应的MRB单时不允许操作
			BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("qc.msg.0420", new Object[] {dataRow.getString("cl_code")}));
		}
	}
}
