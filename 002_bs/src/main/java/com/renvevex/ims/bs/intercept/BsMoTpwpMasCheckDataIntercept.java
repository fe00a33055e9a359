/*
 * Checks a manufacturing-order process step for the bs_mo_tpwp_mas model. getSql loads the step by
 * org_code, mo_code and wp_code, the same three columns getKeyColumns returns, adding
 * work-process, work-centre, team and kind data from left joins. check reads the check_type
 * bitmask from params; some bits reject the row with a BusinessException, while others look up
 * related data and write results into the row, such as wu_code, dev_code, is_exists_wu and
 * acc_is_exists, or pass the row through params to bsMoLbRpService. Tests run in the order
 * written, 0x2000000 first and then rising from 0x200, and the first rejection stops the rest.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BsMoTpwpMasCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	@Autowired
	protected BsMoLbRpService bsMoLbRpService;
	public BsMoTpwpMasCheckDataIntercept() {
	}

	public String getModelCode() {
		return "bs_mo_tpwp_mas";
	}

	/**
	 * These match the three named parameters in the getSql where clause.
	 */
	public String[] getKeyColumns(DataRow params) {
		return new String[] { "org_code", "mo_code", "wp_code" };
	}
	
	public String getSql(final DataRow params) {
		return "select bs_mo_tpwp.*,bs_wp.is_valid,bs_wp.wp_name,bs_mo_tpwp_mas.wc_code,bs_wc.wc_name,\n" + 
				"bs_mo_mas.team_code,bs_team.team_name,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type \n" + 
				" from bs_mo_tpwp \n" + 
				"left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" + 
				"left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n" + 
				"left join bs_mo_tpwp_mas on bs_mo_tpwp.mo_tpwp_id = bs_mo_tpwp_mas.mo_tpwp_id\n" + 
				"left join bs_wc on bs_mo_tpwp.org_code = bs_wc.org_code and bs_mo_tpwp_mas.wc_code = bs_wc.wc_code\n" + 
				"left join bs_mo_mas on bs_mo_mas.org_code = bs_mo_tpwp.org_code and bs_mo_mas.mo_code = bs_mo_tpwp.mo_code \n" + 
				"left join bs_team on bs_team.org_code = bs_mo_mas.org_code and bs_team.team_code = bs_mo_mas.team_code\n" + 
				"where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// A null row skips all tests, including the lookups that would fill in fields.
		if(null == dataRow) {
			return;
		}
		// Any non-empty wrule_code rejects the step; the message takes wp_code from params.
		if(CoreUtils.bitIsSet(checkType, 0x2000000)) {
			if(dataRow.existsAndNotEmpty("wrule_code")) {
				String msg = this.messageHelper.getAsFormat("mes.msg.0825", new Object[]{params.getString("wp_code")});
				throw new BusinessException(msg);
			}
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x200)) {
			// The int is widened to compare with 2L, so any work type but 2 fails, and
			// columnMapHelper turns the value into its display name for the message.
			if(dataRow.getInt("wp_work_type") != 2L) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2031", new Object[]{params.getString("wp_code"), this.columnMapHelper.getColumnValueName("wp_work_type", dataRow.getInt("wp_work_type"))}));
			}
		}
		if (CoreUtils.bitIsSet(checkType, 0x400) && ("y".equals(dataRow.getString("is_tf_lb")))) {
			String msg = this.messageHelper.getAsFormat("mas.msg.0216", dataRow.getString("mo_code"),dataRow.getString("wp_code"));
			throw new BusinessException(msg);
		}
		// 2048 is bit 0x800 written in decimal; only an explicit "n" for is_clct_wp fails.
		if(CoreUtils.bitIsSet(checkType, 2048) && "n".equals(dataRow.getString("is_clct_wp"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0941", new Object[]{dataRow.getString("wp_code")}));
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x1000)) {
			// existsAndIsEmpty fails only when par_wp_grp is present but empty; an absent column
			// passes. With check_type 0x3000 a present par_wp_grp fails one of the two tests,
			// empty here or filled below.
			if(dataRow.existsAndIsEmpty("par_wp_grp")) {
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0258", new Object[]{dataRow.getString("wp_code")}));
			}
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x2000)) {
			if(dataRow.existsAndNotEmpty("par_wp_grp")) {
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0257", new Object[]{dataRow.getString("wp_code"), dataRow.getString("par_wp_grp")}));
			}
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x4000)) {
			// Finds the non-cancelled work units linked to this order and work process through
			// bs_mo_prog_wp.
			String sql = "select bw.org_code,bw.wu_code,wc.wc_code,wc.wc_name,bw.wu_name from bs_mo_prog_wp pw \n" + 
					"inner join bs_wu bw on bw.org_code =pw.org_code and bw.wu_code =pw.wu_code \n" + 
					"inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n" + 
					"left join bs_wu_mas wm on bw.org_code =wm.org_code and bw.wu_code =wm.wu_code\n" + 
					"left join bs_wc wc on wc.org_code =wm.org_code and wc.wc_code =wm.wc_code\n" + 
					"where pw.org_code =:org_code\n" + 
					"and pw.mo_code=:mo_code and bm.wp_code =:wp_code \n" + 
					"and pw.is_cancel='n'\n" + 
					"";
			
			// Bound from params rather than the row.
			DataTable table = this.masterDaoHelper.select(sql, params);
			// Only a single match is used; zero or several units leave the row unchanged.
			if(!table.isEmpty() && table.size() == 1) {
				DataRow row = table.get(0);
				// A "-" unit code is treated like an empty one and copies nothing.
				if(!row.existsAndIsEmpty("wu_code") && !row.getString("wu_code").equals("-")) {
					dataRow.setString("wu_code", row.getString("wu_code"));
					dataRow.setString("wu_name", row.getString("wu_name"));
					String devSql = "select org_code,dev_code,dev_name from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
					// Looks up valid devices by the unit row's org_code and wu_code; the device is
					// copied only when exactly one matches.
					DataTable dataTable = masterDaoHelper.select(devSql, row);
					if(dataTable.isNotEmpty() && dataTable.size() == 1) {
						dataRow.setObject("dev_code", dataTable.get(0).getObject("dev_code"));
						dataRow.setObject("dev_name", dataTable.get(0).getObject("dev_name"));
					}
				}
			}
		}
		if(CoreUtils.bitIsSet(checkType, 0x8000)) {
			// The row and its wp_code reach getRpMergeInfo through params, which this call
			// changes; its return value is not read here.
			params.setString("check_merge_wp_code",dataRow.getString("wp_code"));
			params.setObject("wp_data",dataRow);
			bsMoLbRpService.getRpMergeInfo(params);
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x10000) && ("y".equals(dataRow.getString("is_ngdeal_wp")))) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0942", dataRow.getString("wp_code")));
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x20000) ) {
			if("y".equals(dataRow.getString("is_bat_qc")) ) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0947", dataRow.getString("wp_code"))); //{?1}工序已存在批FQC
			}
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x40000)) {
			// Binds tp_code, org_code, mo_code and wp_code from the row and finds a step with
			// is_bat_qc 'y' whose structure entry names this work process in pre_clct_wp_code.
			String sql = "select tt.wp_code from bs_mo_tpwp tt join bs_mo_tpstru bt on tt.wp_code=bt.wp_code and tt.tp_code=bt.tp_code and bt.org_code=tt.org_code and bt.mo_code=tt.mo_code\n"
					+ "where tt.tp_code=:tp_code and tt.org_code=:org_code and tt.is_bat_qc='y' and tt.mo_code=:mo_code and bt.pre_clct_wp_code=:wp_code\n";
			//3310:此工序允许QC报工，但后续工序【{?1}】存在批FQC，是否确定允许报工？
			DataRow row = masterDaoHelper.selectOne(sql, dataRow);
			// Any such step rejects the check, and its wp_code goes into the message beside this
			// one.
			if (null != row) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3310", new Object[] { dataRow.getString("wp_code"), row.getString("wp_code") }));
			}
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x80000) ) {
			// Bits 0x80000 and 0x100000 run a like existence test with opposite outcomes: the
			// first fails when no bs_mo_lb_stdacc row exists for this step, the second when one
			// does.
			String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b \n" +
					"left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where b.org_code =:org_code and b.mo_code =:mo_code and a.wp_code =:wp_code";
			if (!this.masterDaoHelper.hasData(sql, dataRow)) {  // 1017:当前工序【{?1}】还未生成对应的累进产出标准阈值，无法转LOT，请维护
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1017", new Object[]{dataRow.getString("wp_code")}));  
			} 
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x100000) ) {
			String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id where b.org_code =:org_code and b.mo_code =:mo_code and bmt.wp_code =:wp_code";
			if (this.masterDaoHelper.hasData(sql, dataRow)) {  // 1016:当前工序【{?1}】已生成累进产出标准阈值，无需再建立，请选择其他工序进行建立
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1016", new Object[]{dataRow.getString("wp_code")}));  
			} 
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x200000) ) {
			String sql = "select 1 from bs_mo_prog_wp pw \n" +
					"inner join bs_wu bw on bw.org_code =pw.org_code and bw.wu_code =pw.wu_code \n" +
					"inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n" +
					"left join bs_wu_mas wm on bw.org_code =wm.org_code and bw.wu_code =wm.wu_code\n" +
					"left join bs_wc wc on wc.org_code =wm.org_code and wc.wc_code =wm.wc_code\n" +
					"where pw.org_code =:org_code\n" +
					"and pw.mo_code=:mo_code and bm.wp_code =:wp_code \n" +
					"and pw.is_cancel='n'\n";
			// The flag is set to "n" first so it is always filled when the bit is set; it becomes
			// "y" if any non-cancelled unit exists, using the same joins as the 0x4000 lookup.
			dataRow.setString("is_exists_wu", "n");
			if (this.masterDaoHelper.hasData(sql, dataRow)) {  
				dataRow.setString("is_exists_wu", "y");
			} 
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x400000) ) {
			String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id where b.org_code =:org_code and b.mo_code =:mo_code and bmt.wp_code =:wp_code";
			// Same default-then-set pattern as is_exists_wu, with the bs_mo_lb_stdacc query used
			// by bit 0x100000.
			dataRow.setString("acc_is_exists", "n");
			if (masterDaoHelper.hasData(sql, dataRow)) {
				dataRow.setString("acc_is_exists", "y");
			}
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x800000) ) {
			// Only a value of exactly 2 rejects the step.
			if(dataRow.getInt("is_rnd_wp_type") == 2 )  {  //2:自动抽样
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0949", dataRow.getString("wp_code")));
			}
		}
		
		// StringUtils.equals is null-safe, so a missing is_retest passes and only "y" rejects.
		if(CoreUtils.bitIsSet(checkType, 0x1000000) && StringUtils.equals("y", dataRow.getString("is_retest"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.3331", new Object[]{dataRow.getString("wp_code")}));
		}
	}
}
