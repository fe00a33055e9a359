package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class QcClService extends BaseService {
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	
	/**
	 * Adjusts a material's inspection level in qc_mtrl_lev from its recent audited qc_cl results
	 * and the matching qc_spl_rule. It returns without change whenever no rule, no history or no
	 * threshold applies, and throws when no usable level row exists.
	 */
	@MasterTransactional
    public void updateQcRule(DataRow mixData,Integer lauType) {
		String mtrlCode = DataRowUtils.getStringOrOld(mixData, "mtrl_code");
		
		DataRow mtrl = DataRowImpl.create();
		mtrl.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		mtrl.setString("mtrl_code", mtrlCode);
		mtrl = checkHelper.checkData("qc_mtrl", mtrl, 9L);
		String qcLevTarget = mtrl.getString("qc_lev_target");
		// Levels are adjusted only for the lau_type values listed in the material's qc_lev_target.
		if(!BsUtils.includeElement(qcLevTarget, lauType)) {
			return;
		}
		int qcruleType = 0;
		int qcprocType = 0;
		Date qcLevDate105e = null;
		Date qcLevDate1916 = null;
		DataRow mtrlLev = null;
		DataRow mtrlLevSup = null;
		DataRow mtrlLevCust = null; 
		int curQcLev1916Def = 7;
		String sql = "";
		DataRow param = null;
		
		//判断qcproc_type值,为qc_spl_rule表获取规则做准备
		if(lauType == 1) {
			qcprocType = 1;
		}else if(lauType == 7) {
			qcprocType = 3;
		}else if(lauType == 8) {
			qcprocType = 2;
		}else if(lauType == 13) {
			qcprocType = 4;
		}
		
		//qc_mtrl_lev表的三种情况(物料、供应商、客户)
		boolean canSupLev = (lauType == 1 || lauType == 13)
				&& (mixData.existsAndNotEmpty("sup_code") || mixData.existsAndNotEmpty("old_sup_code"));
		boolean canCustLev = (lauType == 7 || lauType == 8)
				&& (mixData.existsAndNotEmpty("cust_code") || mixData.existsAndNotEmpty("old_cust_code"));
		// For lau_type 1 or 13, a customer code overrides the supplier code, so the customer level
		// row is used.
		if(lauType == 1 && (mixData.existsAndNotEmpty("cust_code") || mixData.existsAndNotEmpty("old_cust_code"))) {
			canSupLev = false;
			canCustLev = true;
		}
		if(lauType == 13 && (mixData.existsAndNotEmpty("cust_code") || mixData.existsAndNotEmpty("old_cust_code"))) {
			canSupLev = false;
			canCustLev = true;
		}
		//获取qc_mtrl_lev表中相关数据
		if(canSupLev) {
			sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
					+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid"
					+ " from qc_mtrl_lev"
					+ " where org_code=:org_code"
					+ " and mtrl_code=:mtrl_code"
					+ " and lau_type=:lau_type"
					+ " and lev_target_type=:lev_target_type"
					+ " and lev_target_value=:lev_target_value";
			param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
			param.setInt("lau_type", lauType);
			param.setString("mtrl_code", mtrlCode);
			param.setInt("lev_target_type", 1);
			param.setString("lev_target_value", DataRowUtils.getStringOrOld(mixData, "sup_code"));
			mtrlLevSup = masterDaoHelper.selectOne(sql, param);
			if(null != mtrlLevSup && rowIsValid(mtrlLevSup)) {
				qcLevDate105e = mtrlLevSup.existsAndNotEmpty("qc_lev_date105e")?
						mtrlLevSup.getDate("qc_lev_date105e"):null;
				qcLevDate1916 = mtrlLevSup.existsAndNotEmpty("qc_lev_date1916")?
						mtrlLevSup.getDate("qc_lev_date1916"):null;
			}
		}else if(canCustLev) {
			sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
					+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid"
					+ " from qc_mtrl_lev"
					+ " where org_code=:org_code"
					+ " and mtrl_code=:mtrl_code"
					+ " and lau_type=:lau_type"
					+ " and lev_target_type=:lev_target_type"
					+ " and lev_target_value=:lev_target_value";
			param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
			param.setInt("lau_type", lauType);
			param.setString("mtrl_code", mtrlCode);
			param.setInt("lev_target_type", 2);
			param.setString("lev_target_value", DataRowUtils.getStringOrOld(mixData, "cust_code"));
			mtrlLevCust = masterDaoHelper.selectOne(sql, param);
			if(null != mtrlLevCust && rowIsValid(mtrlLevCust)) {
				qcLevDate105e = mtrlLevCust.existsAndNotEmpty("qc_lev_date105e")?
						mtrlLevCust.getDate("qc_lev_date105e"):null;
				qcLevDate1916 = mtrlLevCust.existsAndNotEmpty("qc_lev_date1916")?
						mtrlLevCust.getDate("qc_lev_date1916"):null;
			}
		}
		// This falls back to the material-wide row (lev_target_type 0) when no valid supplier or
		// customer row was found. If none is usable, message 0641 is raised when some row exists
		// but is not valid, and 0612 when no row exists at all.
		if((null == mtrlLevSup || !rowIsValid(mtrlLevSup)) && (null == mtrlLevCust || !rowIsValid(mtrlLevCust))) {
			sql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
					+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid"
					+ " from qc_mtrl_lev"
					+ " where org_code=:org_code"
					+ " and mtrl_code=:mtrl_code"
					+ " and lau_type=:lau_type"
					+ " and lev_target_type=:lev_target_type ";
			param = DataRowImpl.create();
			param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
			param.setInt("lau_type", lauType);
			param.setString("mtrl_code", mtrlCode);
			param.setInt("lev_target_type", 0);
			mtrlLev = masterDaoHelper.selectOne(sql, param);
			if(null != mtrlLev && rowIsValid(mtrlLev)) {
				qcLevDate105e = mtrlLev.existsAndNotEmpty("qc_lev_date105e")?
						mtrlLev.getDate("qc_lev_date105e"):null;
				qcLevDate1916 = mtrlLev.existsAndNotEmpty("qc_lev_date1916")?
						mtrlLev.getDate("qc_lev_date1916"):null;
			}else {
				if((null != mtrlLevSup && !rowIsValid(mtrlLevSup))
						|| (null != mtrlLevCust && !rowIsValid(mtrlLevCust))) {
					String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType);
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641",mtrlCode,lauTypeValue,lauTypeValue));
				}else if(null != mtrlLev){
					String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType);
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0641",mtrlCode,lauTypeValue,lauTypeValue));
				}else {
					String lauTypeValue = columnMapHelper.getColumnValueName("lau_type", lauType);
					throw new BusinessException(messageHelper.getAsFormat("qc.msg.0612",mtrlCode,lauTypeValue,lauTypeValue));
				}
			}
		}
		//获取qc_cl数据的值
		int splSchType = DataRowUtils.getIntOrOld(mixData, "spl_sch_type");
		String splSchCode = DataRowUtils.getStringOrOld(mixData, "spl_sch_code");
		int clRs = DataRowUtils.getIntOrOld(mixData, "cl_rs");
		// This query is built up across several steps. The level-date filter is added here, the
		// supplier or customer filter after the rule lookup, and the ordering last, so the order
		// clause must stay the final append.
		sql = "select cl_rs from qc_cl where is_audit = 'y' and is_sts_qc != 'y' and org_code=:org_code and mtrl_code=:mtrl_code ";
		param = DataRowImpl.create();
		param.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		param.setString("mtrl_code", mtrlCode);
		// spl_sch_type 1 to 3 drive qc_lev105e and 5 to 6 drive qc_lev1916. Any other type leaves
		// qcruleType at 0 and returns.
		if(Arrays.asList(1,2,3).contains(splSchType)) {
			int qcLev105e = DataRowUtils.getIntOrOld(mixData, "qc_lev105e");
			if(null != qcLevDate105e) {
				// Only inspections created since the level last changed are counted. Each update
				// below stamps the date with server time, so results counted once are not reused
				// for the next step.
				sql += " and created_date >=:qc_lev105e ";
				param.setDate("qc_lev105e", qcLevDate105e);
			}
			// Only these four level/result pairs adjust anything. Any other pair, such as level 2
			// with cl_rs 2, leaves the type at 0 and the method returns.
			if(1 == qcLev105e && 1 == clRs) {
				qcruleType = 2;
			}else if(1 == qcLev105e && 2 == clRs) {
				qcruleType = 1;
			}else if(2 == qcLev105e && 1 == clRs) {
				qcruleType = 3;
			}else if(3 == qcLev105e && 2 == clRs) {
				qcruleType = 4;
			}
		}else if(Arrays.asList(5,6).contains(splSchType)) {
			int qcLev1916 = DataRowUtils.getIntOrOld(mixData, "qc_lev1916");
			if(null != qcLevDate1916) {
				sql += " and created_date >=:qc_lev1916 ";
				param.setDate("qc_lev1916", qcLevDate1916);
			}
			// The branch order matters around the threshold 7. Level 7 with cl_rs 1 gives type 2
			// and with cl_rs 2 gives type 1. Below 7 with cl_rs 1 gives 3, and above 7 with cl_rs
			// 2 gives 4. For example, 5 with cl_rs 1 gives 3, and 9 with cl_rs 2 gives 4.
			if(qcLev1916 >= curQcLev1916Def && 1 == clRs) {
				qcruleType = 2;
			}else if(qcLev1916 <= curQcLev1916Def && 2 == clRs) {
				qcruleType = 1;
			}else if(qcLev1916 < curQcLev1916Def && 1 == clRs) {
				qcruleType = 3;
			}else if(qcLev1916 > curQcLev1916Def && 2 == clRs) {
				qcruleType = 4;
			}
			//检验降低到规定数值不再降低；检验提高到规定数值不再提高
			boolean flag1 = qcruleType == 2 && qcLev1916 == 9;
			boolean flag2 = qcruleType == 1 && qcLev1916 == 1;
			if(flag1 || flag2) {
				qcruleType = 0;
			}
		}
		if(qcruleType == 0) {
			return;
		}
		//从qc_spl_rule中获取相关信息
		String ruleSql = "select qcrule_type from qc_spl_rule where org_code =:org_code and spl_sch_code=:spl_sch_code and qcproc_type in (:qcproc_type_list) group by qcrule_type";
		DataRow ruleParam = DataRowImpl.create();
		ruleParam.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		ruleParam.setString("spl_sch_code",splSchCode);
		List<Integer> qcprocTypeList = new ArrayList<>();
		// Rules with qcproc_type 0 apply to every process, so they are fetched together with the
		// process-specific ones.
		qcprocTypeList.add(qcprocType);
		qcprocTypeList.add(0);
		ruleParam.setObject("qcproc_type_list", qcprocTypeList);
		DataTable qcSplRuleTable = masterDaoHelper.select(ruleSql, ruleParam);
		// A non-empty rule set must hold at least four distinct qcrule_type values, otherwise it
		// is an error. An empty set passes here and later ends in a silent return.
		if(qcSplRuleTable.isNotEmpty() && qcSplRuleTable.size() < 4) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0199",mtrlCode));
		}
		DataRow mtrlSplRuleParam = DataRowImpl.create();
		mtrlSplRuleParam.setString("org_code", DataRowUtils.getStringOrOld(mixData, "org_code"));
		mtrlSplRuleParam.setString("spl_sch_code", splSchCode);
		mtrlSplRuleParam.setInt("qcproc_type", qcprocType);
		mtrlSplRuleParam.setInt("qcrule_type", qcruleType);
		DataRow mtrlSplRule = checkHelper.checkData("qc_spl_rule", mtrlSplRuleParam, 0L);
		// A rule specific to the process takes precedence. The generic qcproc_type 0 rule is the
		// fallback, and with neither there is nothing to adjust.
		if(null == mtrlSplRule) {
			mtrlSplRuleParam.setInt("qcproc_type", 0);
			mtrlSplRule = checkHelper.checkData("qc_spl_rule", mtrlSplRuleParam, 0L);
			if(null == mtrlSplRule) {//没有获取到相关没有调整值
				return;
			}
		}
		
		if(canSupLev && null != mtrlLevSup) {
			sql += " and sup_code =:sup_code ";
			param.setString("sup_code", DataRowUtils.getStringOrOld(mixData, "sup_code"));
		}else if(canCustLev && null != mtrlLevCust) {
			sql += " and cust_code =:cust_code ";
			param.setString("cust_code", DataRowUtils.getStringOrOld(mixData, "cust_code"));
		}
		
		
		int splLtQty = mtrlSplRule.getInt("spl_lt_qty");
		sql += " order by created_date desc ";
		// Only the spl_lt_qty most recent results are examined. An empty history means no change.
		DataTable qcSplRuleTable2 = masterDaoHelper.selectTop(sql,param,splLtQty);
		if(qcSplRuleTable2.isEmpty()) {
			return;
		}
		int curSplLtQty1 = 0;
		int curSplLtQty2 = 0;
		boolean ltQtyFlag = false;
		// Rows arrive newest first. curSplLtQty1 counts consecutive matching results and resets on
		// any other result, while curSplLtQty2 never resets and counts every match in the window.
		// Reaching either threshold that is present allows the adjustment; if a threshold column
		// is empty, that test is skipped.
		for(DataRow mtrlQc1: qcSplRuleTable2.getRows()) {
			int mtrlQcRs = mtrlQc1.getInt("cl_rs");
			boolean isTrue1 = (qcruleType == 2 || qcruleType == 3) && (mtrlQcRs == 1);
			boolean isTrue2 = (qcruleType == 1 || qcruleType == 4) && (mtrlQcRs == 2);
			if(isTrue1 || isTrue2) {
				curSplLtQty1 ++;
				curSplLtQty2++;
				if(mtrlSplRule.existsAndNotEmpty("spl_lt_qty1")
						&& curSplLtQty1 >= mtrlSplRule.getInt("spl_lt_qty1")) {
					ltQtyFlag = true;
					break;
				}else if(mtrlSplRule.existsAndNotEmpty("spl_lt_qty2") 
						&& curSplLtQty2 >= mtrlSplRule.getInt("spl_lt_qty2")) {
					ltQtyFlag = true;
					break;
				}
			}else {
				curSplLtQty1 = 0;
			}
		}
		if(!ltQtyFlag) {
			return;
		}
		
		//更新qc_mtrl_lev
		if(Arrays.asList(1,2,3).contains(splSchType)) {
			if(canSupLev && null != mtrlLevSup) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
	
				// The old_ keys carry the row key and the level and date as read, alongside the
				// new values.
				mixData1.setObject("old_org_code",mtrlLevSup.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevSup.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevSup.getLong("seq"));
				mixData1.setObject("old_qc_lev105e", mtrlLevSup.getObject("qc_lev105e"));
				if(mtrlLevSup.existsAndNotEmpty("qc_lev_date105e")) {
					mixData1.setObject("old_qc_lev_date105e", mtrlLevSup.getObject("qc_lev_date105e"));
				}
				// Combined with the mapping above, level 1 with cl_rs 1 becomes 3, level 1 with
				// cl_rs 2 becomes 2, and levels 2 or 3 become 1.
				if(qcruleType == 1) {
					mixData1.setObject("qc_lev105e", 2);
				}else if(qcruleType == 2) {
					mixData1.setObject("qc_lev105e", 3);
				}else {
					mixData1.setObject("qc_lev105e", 1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else if(canCustLev && null != mtrlLevCust) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
	
				mixData1.setObject("old_org_code",mtrlLevCust.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevCust.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevCust.getLong("seq"));
				mixData1.setObject("old_qc_lev105e", mtrlLevCust.getObject("qc_lev105e"));
				if(mtrlLevCust.existsAndNotEmpty("qc_lev_date105e")) {
					mixData1.setObject("old_qc_lev_date105e", mtrlLevCust.getObject("qc_lev_date105e"));
				}
				if(qcruleType == 1) {
					mixData1.setObject("qc_lev105e", 2);
				}else if(qcruleType == 2) {
					mixData1.setObject("qc_lev105e", 3);
				}else {
					mixData1.setObject("qc_lev105e", 1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLev.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLev.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLev.getLong("seq"));
				mixData1.setObject("old_qc_lev105e", mtrlLev.getObject("qc_lev105e"));
				if(mtrlLev.existsAndNotEmpty("qc_lev_date105e")) {
					mixData1.setObject("old_qc_lev_date105e", mtrlLev.getObject("qc_lev_date105e"));
				}
				if(qcruleType == 1) {
					mixData1.setObject("qc_lev105e", 2);
				}else if(qcruleType == 2) {
					mixData1.setObject("qc_lev105e", 3);
				}else {
					mixData1.setObject("qc_lev105e", 1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}
		}else if(Arrays.asList(5,6).contains(splSchType)) {
			if(canSupLev && null != mtrlLevSup) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLevSup.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevSup.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevSup.getLong("seq"));
				mixData1.setObject("old_qc_lev1916", mtrlLevSup.getObject("qc_lev1916"));
				if(mtrlLevSup.existsAndNotEmpty("qc_lev_date1916")) {
					mixData1.setObject("old_qc_lev_date1916", mtrlLevSup.getObject("qc_lev_date1916"));
				}
				if(qcruleType == 1 || qcruleType == 4) {
					mixData1.setObject("qc_lev1916", mtrlLevSup.getInt("qc_lev1916")-1);
				}else {
					mixData1.setObject("qc_lev1916", mtrlLevSup.getInt("qc_lev1916")+1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else if(canCustLev && null != mtrlLevCust) {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLevCust.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLevCust.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLevCust.getLong("seq"));
				mixData1.setObject("old_qc_lev1916", mtrlLevCust.getObject("qc_lev1916"));
				if(mtrlLevCust.existsAndNotEmpty("qc_lev_date1916")) {
					mixData1.setObject("old_qc_lev_date1916", mtrlLevCust.getObject("qc_lev_date1916"));
				}
				if(qcruleType == 1 || qcruleType == 4) {
					mixData1.setObject("qc_lev1916", mtrlLevCust.getInt("qc_lev1916")-1);
				}else {
					mixData1.setObject("qc_lev1916", mtrlLevCust.getInt("qc_lev1916")+1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}else {
				DataRow mixData1 = DataRowImpl.create();
				mixData1.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
				
				mixData1.setObject("old_org_code",mtrlLev.getString("org_code"));
				mixData1.setObject("old_mtrl_code",mtrlLev.getString("mtrl_code"));
				mixData1.setObject("old_seq",mtrlLev.getLong("seq"));
				mixData1.setObject("old_qc_lev1916", mtrlLev.getObject("qc_lev1916"));
				if(mtrlLev.existsAndNotEmpty("qc_lev_date1916")) {
					mixData1.setObject("old_qc_lev_date1916", mtrlLev.getObject("qc_lev_date1916"));
				}
				if(qcruleType == 1 || qcruleType == 4) {
					mixData1.setObject("qc_lev1916", mtrlLev.getInt("qc_lev1916")-1);
				}else {
					mixData1.setObject("qc_lev1916", mtrlLev.getInt("qc_lev1916")+1);
				}
				masterDaoHelper.updateTable("qc_mtrl_lev",mixData1);
			}
		}
    }
}
