/*
 * Loads a mas_tra_task row together with its manufacturing order, wp and transfer path, and
 * resolves the path's source and destination positions. It then applies status rules chosen by
 * check_type flags. check runs the inherited checks first and returns when no row was found. The
 * flag rules are tested in the order 512, 1024, 2048, 4096, and the first one that fails throws a
 * BusinessException, so later rules are never reached.
 */
package com.renvevex.ims.common.intercept.mas;

import static org.apache.commons.lang3.StringUtils.LF;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasTraTaskCheckDataIntercept extends AbstractCheckDataIntercept{
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Override
	public String getSql(DataRow params) {
		// Each end of the path is joined twice to mas_tra_pos, once guarded by pos type 1 and once
		// by type 2, so only one alias can match. Type 1 fills the waiting location and pt columns
		// (src_wait_loc_name, src_pt_name and the matching to_ columns), while type 2 fills the
		// supplier columns. For example, a path with src_pos_type 2 returns src_sup_code and
		// src_sup_name, while src_tra_pos_name stays null.
		String qrySql = "select mas_tra_task.*,bs_mo.mo_stat,bs_mo.prod_code,bs_wp.wp_name,bs_wp.wp_work_type,mas_tra_path.tra_path_name,mas_tra_path.tra_tool,mas_tra_path.src_pos_type,mas_tra_path.src_pos_code,mas_tra_path.to_pos_type,mas_tra_path.to_pos_code," + LF+
				"mas_tra_pos1.tra_pos_name as src_tra_pos_name," + LF+
				"mas_tra_pos1.wait_loc_code as src_wait_loc_code," + LF+
				"mas_tra_pos2.sup_code as src_sup_code," + LF+
				"bs_wait_loc1.wait_loc_name as src_wait_loc_name," + LF+
				"bs_wait_loc1.pt_code as src_pt_code," + LF+
				"bs_pt1.pt_name as src_pt_name," + LF+
				"bs_sup1.sup_name as src_sup_name," + LF+
				"mas_tra_pos3.tra_pos_name as to_tra_pos_name," + LF+
				"mas_tra_pos3.wait_loc_code as to_wait_loc_code," + LF+
				"mas_tra_pos4.sup_code as to_sup_code," + LF+
				"bs_wait_loc2.wait_loc_name as to_wait_loc_name," + LF+
				"bs_wait_loc2.pt_code as to_pt_code," + LF+
				"bs_pt2.pt_name as to_pt_name," + LF+
				"bs_sup2.sup_name as to_sup_name," + LF+
				"ims_user.user_name as audit_name" + LF + LF+
				"from mas_tra_task" + LF+
				"left join bs_mo on bs_mo.org_code =mas_tra_task.org_code and bs_mo.mo_code =mas_tra_task.mo_code" + LF+
				"left join bs_wp on bs_wp.org_code =mas_tra_task.org_code and bs_wp.wp_code =mas_tra_task.wp_code" + LF+
				"left join mas_tra_path on mas_tra_path.org_code =mas_tra_task.org_code and mas_tra_path.tra_path_code =mas_tra_task.tra_path_code" + LF + LF+
				"left join mas_tra_pos mas_tra_pos1 on mas_tra_pos1.org_code = mas_tra_path.org_code and mas_tra_pos1.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 1 " + LF+
				"left join mas_tra_pos mas_tra_pos2 on mas_tra_pos2.org_code = mas_tra_path.org_code and mas_tra_pos2.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 2" + LF+
				"left join bs_wait_loc bs_wait_loc1 on bs_wait_loc1.org_code = mas_tra_pos1.org_code and bs_wait_loc1.wait_loc_code =mas_tra_pos1.wait_loc_code" + LF+
				"left join bs_pt bs_pt1 on bs_pt1.org_code =bs_wait_loc1.org_code and bs_pt1.pt_code =bs_wait_loc1.pt_code" + LF+
				"left join bs_sup bs_sup1 on bs_sup1.sup_code =mas_tra_pos2.sup_code " + LF+ LF+
				"left join mas_tra_pos mas_tra_pos3 on mas_tra_pos3.org_code = mas_tra_path.org_code and mas_tra_pos3.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 1 " + LF+
				"left join mas_tra_pos mas_tra_pos4 on mas_tra_pos4.org_code = mas_tra_path.org_code and mas_tra_pos4.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 2" + LF+
				"left join bs_wait_loc bs_wait_loc2 on bs_wait_loc2.org_code = mas_tra_pos3.org_code and bs_wait_loc2.wait_loc_code =mas_tra_pos3.wait_loc_code" + LF+
				"left join bs_pt bs_pt2 on bs_pt2.org_code =bs_wait_loc2.org_code and bs_pt2.pt_code =bs_wait_loc2.pt_code" + LF+
				"left join bs_sup bs_sup2 on bs_sup2.sup_code =mas_tra_pos4.sup_code" + LF+
				"left join ims_user on mas_tra_task.audit_by  = ims_user.user_code" + LF+
				"where mas_tra_task.org_code= :org_code and mas_tra_task.tra_task_code= :tra_task_code " + LF;
		
		return qrySql;
	}

	@Override
	public String getModelCode() {
		return "mas_tra_task";
	}
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// The inherited checks run before check_type is read and before the null test, so they
		// also see a missing row.
		super.check(params, dataRow);
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if(null == dataRow) return;

		//校验审核,未审批不能维护交接计划
		if(CoreUtils.bitIsSet(checkType, 512)&& dataRow.getInt("mas_audit_stat") != 2) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_task_code", "mas_audit_stat"));
		}
		//交接任务关闭后不能维护
		if(CoreUtils.bitIsSet(checkType, 1024)&& dataRow.getInt("tra_task_status") == 3) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_task_code", "tra_task_status"));
		}
		//交接任务不为生效的不能生成交接批次
		if(CoreUtils.bitIsSet(checkType, 2048)&& dataRow.getInt("tra_task_status") != 2) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_task_code", "tra_task_status"));
		}
		//交接任务未生成批次不能执行交接
		if(CoreUtils.bitIsSet(checkType, 4096)) {
	        // The lot lookup binds org_code and tra_task_code from the loaded task row, not from
	        // params. It passes only when at least one mas_tra_lb row with tra_lb_status 1 exists
	        // for the task.
	        String sql = "select 1 from mas_tra_lb where org_code =:org_code and tra_task_code =:tra_task_code and tra_lb_status =1";
	        DataRow lbRow = masterDaoHelper.selectOne(sql, dataRow);
	        if(lbRow == null) {
	        	// mas.msg.0757 is formatted with the task code as its only argument.
	        	throw new BusinessException(messageHelper.getAsFormat("mas.msg.0757", new Object[]{dataRow.getString("tra_task_code")}));
	        }
		}
	}
}
