/*
 * Checks a mo_grp before it is bound to feeders. getSql finds open bs_mo orders in that group
 * scheduled on the given pl_code, and check throws a BusinessException based on check_type bits
 * and on whether a dataRow was passed. With bit 1 and no row, a second query picks the message:
 * the group has no scheduled order at all, or it is scheduled on some pl_code, of which the first
 * found is reported. With bit 512 and a row whose mo_grp_type is not 2, the message carries that
 * type's display name.
 */
package com.renvevex.ims.common.intercept.smt;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工序绑定供料器组校验
 */
public class SmtMoGrpCodeFeederBindCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Override
	public String getModelCode() {
		// Model code that ties this checker to the mo_grp_code_feeder_bind model.
		return "mo_grp_code_feeder_bind";
	}

	@Override
	public boolean isBaseCheck(DataRow params) {
		return false;
	}

	public String[] getKeyColumns(final DataRow params) {
		// Rows are identified by mo_grp alone.
		return new String[] { "mo_grp" };
	}

	@Override
	public String getSql(DataRow params) {
		String sql = "";
		sql = "select * from bs_mo \n";
		// Although this is a left join, the filter on bs_mo_sched.pl_code below drops orders that
		// have no schedule row.
		sql += "left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n";
		sql += "left join bs_pl on bs_pl.org_code=bs_mo_sched.org_code and bs_pl.pl_code=bs_mo_sched.pl_code \n";
		sql += "where bs_mo.org_code=:org_code \n";
		// Only orders not in mo_stat 4 and with is_cancel and is_over both 'n' count as open.
		sql += "and bs_mo.mo_stat<>4 \n";
		sql += "and bs_mo.is_cancel='n' \n";
		sql += "and bs_mo.is_over='n' \n";
		// Empty and null mo_grp are both mapped to '-' and then excluded, so for example mo_grp ''
		// becomes '-' and fails the test, as does a literal '-'.
		sql += "and case when bs_mo.mo_grp='' or bs_mo.mo_grp is null then N'-' else bs_mo.mo_grp end<>N'-'  \n";
		sql += "and bs_mo_sched.pl_code=:pl_code\n";
		sql += "and bs_mo.mo_grp=:mo_grp\n";
		return sql;
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		String sql = "";
		// 判断工序组是否有绑定生产排程信息
        if (CoreUtils.bitIsSet(checkType, 1L) && dataRow==null) {
        	// Unlike getSql, this query has no pl_code filter, and the inner join keeps only
        	// orders that have a schedule with a pl_code, so it finds the group's schedules on any
        	// pl_code.
        	sql = "select bs_mo_sched.pl_code  from bs_mo  \n" +
                  "inner join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code\n" +
                  "and bs_mo.mo_stat<>4 \n" +
                  "and bs_mo.is_cancel='n' \n" +
                  "and bs_mo.is_over='n' and bs_mo.org_code=:org_code and bs_mo.mo_grp=:mo_grp and bs_mo_sched.pl_code is not null ";
        	DataTable moPlTable=this.masterDaoHelper.select(sql, params);
        	// Both branches throw, so bit 1 with no row always rejects: 1013 when nothing is
        	// scheduled, 1028 with the first row's pl_code otherwise.
        	if(moPlTable.isEmpty()){
        		throw new BusinessException(messageHelper.getAsFormat("smt.msg.1013", new Object[]{DataRowUtils.getStringOrOld(params, "mo_grp"),DataRowUtils.getStringOrOld(params, "org_code")}));
        	}else{
        		throw new BusinessException(messageHelper.getAsFormat("smt.msg.1028", new Object[]{DataRowUtils.getStringOrOld(params, "mo_grp"),moPlTable.get(0).getString("pl_code")}));
        	}
        } else if (CoreUtils.bitIsSet(checkType, 512L) && dataRow!=null && dataRow.getInt("mo_grp_type")!=2) {
        	// Turns the numeric mo_grp_type into its mapped display name for the message.
        	String moGrpTypeValue=columnMapHelper.getColumnValueName("mo_grp_type",dataRow.getInt("mo_grp_type"));
        	throw new BusinessException(messageHelper.getAsFormat("smt.msg.1025", new Object[]{DataRowUtils.getStringOrOld(params, "mo_grp"),moGrpTypeValue}));
        }
	}

}
