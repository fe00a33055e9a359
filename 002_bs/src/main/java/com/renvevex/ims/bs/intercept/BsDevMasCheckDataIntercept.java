/*
 * Validates a device record against optional rules selected by a bit mask. getSql supplies the
 * device query, joined to its assignment, model, process, work center, employee and organization
 * names, and filtered by org_code and dev_code. check reads check_type from params and runs one
 * rule per set bit, in a fixed order. The first rule that fails throws a BusinessException with a
 * formatted message, so later rules are not evaluated. Several rules run extra lookups through
 * masterDaoHelper that bind their named parameters from params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsDevMasCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected MessageHelper messageHelper;
	
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	@Autowired
	protected CheckHelper checkHelper;
	
	@Override
	public String getModelCode() {
		return "bs_dev_mas";
	}

	@Override
	public String getSql(DataRow params) {
		return "select bs_dev.*,bs_dev_mas.pic_emp_code,bs_dev_mas.wc_code,bs_dev_md.dmd_name,bs_pt.pt_name"
			   + " ,bs_wc.wc_name ,bs_emp.em_name as pic_emp_name,bs_dev_md.dmd_type,\n" 
			   + "ims_org.org_name\n"	
			   + "from bs_dev\n"
			   + "left join ims_org on bs_dev.org_code = ims_org.org_code\n"
			   + "left join bs_dev_mas on bs_dev.org_code =bs_dev_mas.org_code and bs_dev.dev_code =bs_dev_mas.dev_code\n"
			   + "left join bs_dev_md on bs_dev.org_code =bs_dev_md.org_code and bs_dev.dmd_code =bs_dev_md.dmd_code \n"
			   + "left join bs_wc on bs_dev_mas.org_code =bs_wc.org_code and bs_dev_mas.wc_code =bs_wc.wc_code \n"
			   + "left join bs_pt on bs_dev.pt_code =bs_pt.pt_code and bs_dev.org_code =bs_pt.org_code \n"
			   + "left join bs_emp on bs_emp.org_code =bs_dev_mas.org_code and bs_emp.em_code =bs_dev_mas.pic_emp_code\n"
			   + "where bs_dev.org_code = :org_code and bs_dev.dev_code= :dev_code\n";
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// check_type is a bit mask and each rule below tests its own bit, so one call can request
		// several checks; for example, 1024 + 2048 = 3072 runs the work center check and the unit
		// check.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		
		// Without a row no rule runs at all, so every later rule can read dataRow.
		if (dataRow == null) return;
		
		
		/**
		 * 保养时检查设备是否对应到保养计划
		 */		
		if (CoreUtils.bitIsSet(checkType, 32768) && (dataRow != null && params.existsAndNotEmpty("wp_code"))) {
			// This rule runs only when params carries a non-empty wp_code, so an empty value skips
			// it; org_code and dev_code are also bound from params.
			String sql = "select 1 from bs_dev_wp where org_code =:org_code and dev_code =:dev_code and wp_code =:wp_code";
			
			if (masterDaoHelper.hasData(sql, params)== false) {
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.2137", new Object[] {params.getString("org_code"),params.getString("wp_code"),params.getString("dev_code")}));
			}
		}			
		
		/**
		 * 是检测设备是否分配到作业中心
		 */
		if (CoreUtils.bitIsSet(checkType, 1024) && (dataRow != null && params.existsAndNotEmpty("wc_code"))) {
			// Reads the assignment table directly instead of dataRow and matches it against the
			// wc_code passed in params.
			String sql = "select 1 from bs_dev_mas where org_code =:org_code and dev_code =:dev_code and wc_code =:wc_code";
			
			if (masterDaoHelper.hasData(sql, params)== false) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2033", new Object[] {params.getString("dev_code"),params.getString("wc_code")}));
			}
		}		
		
		/**
		 * 检测设备参数维护的单位与用户上传的单位是否一致
		 */
		if (CoreUtils.bitIsSet(checkType, 2048) && (dataRow != null && params.existsAndNotEmpty("wu_code"))) {
			// Compares the stored unit with the one in params as an exact, case-sensitive string.
			if(!dataRow.getString("wu_code").equals(params.getString("wu_code"))){	
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2035", new Object[] { params.getString("dev_code"),params.getString("wu_code") }));
			}		
		}
		/**
		 * 检测设备的机型是否可用
		 */
		if (CoreUtils.bitIsSet(checkType, 4096) && (dataRow != null && dataRow.exists("dmd_type") && dataRow.getInt("dmd_type") != 10)) {
			// Fails when dmd_type is present with any value other than 10; a row without the
			// column passes.
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "dev_code", "dmd_type"));	
		}
					
		/**
		 * 检测设备是否已对映到其他产线
		 */
		if (CoreUtils.bitIsSet(checkType, 8192)) {
			// Finds a mapping of the same device under any team_code other than the one in params.
			// For example, if device D1 is already mapped to T2 and params asks for T1, this
			// returns that row and the error names T2.
			String sql = "select bs_team_dev.* from bs_team_dev where bs_team_dev.team_code <>:team_code and bs_team_dev.dev_code=:dev_code and bs_team_dev.org_code=:org_code";
			DataRow bsTeamDevRow = this.masterDaoHelper.selectOne(sql, params);
			if (bsTeamDevRow != null) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2750", new Object[] { dataRow.getString("dev_code"),bsTeamDevRow.getString("team_code") }));	
			}
		}
		
		/**
		 * 制程代码为空时不通过检查
		 */
		if (CoreUtils.bitIsSet(checkType, 16384) && (dataRow.notExistsOrIsEmpty("pt_code"))) {
			// Unlike the earlier rules, this reads pt_code from dataRow, so a missing or empty
			// value fails whatever params holds.
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2751", new Object[] { dataRow.getString("dev_code")}));	
		}		

	}

}
