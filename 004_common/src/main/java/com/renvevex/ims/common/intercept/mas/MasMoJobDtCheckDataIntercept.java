/*
 * Validates one production job detail row (mas_mo_job_dt), loaded together with its mas_mo_job
 * header fields and the names of its resources and employee. check is driven by power-of-two flags
 * in check_type: 512 requires confirmation, 1024 matches the operator, 2048 and 4096 compare
 * mo_code and wp_code with params, and 8192 limits quantity. Each of these throws a
 * BusinessException with a formatted message on failure. Flag 16384 does not throw; it refreshes
 * the row's resource columns from mes_mo_lbwp_sub.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/** 生产作业明细检查拦截类*/
public class MasMoJobDtCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Override
	public String getModelCode() {
		return "mas_mo_job_dt";
	}
	@Override
	public String getSql(final DataRow params) {
		// The where clause tests m.org_code, so a detail with no matching mas_mo_job header
		// returns no row despite the left join.
		return "select d.*,m.mo_code,m.mo_job_type,m.job_audit_stat,m.mo_job_stat,\n"
				+ "bs_wc.wc_name,bs_team.team_name,bs_wu.wu_name,bs_dev.dev_name,be.login_user_code,\n"
				+ "be.em_name\n"
				+ " from mas_mo_job_dt d\n"
				+ "left join mas_mo_job m on d.mo_job_code=m.mo_job_code and m.org_code=d.org_code \n"
				+ "left join bs_wc on d.org_code = bs_wc.org_code and d.wc_code = bs_wc.wc_code \n"
				+ "left join bs_team on d.org_code = bs_team.org_code and d.team_code = bs_team.team_code \n"
				+ "left join bs_wu on d.wu_code = bs_wu.wu_code and d.org_code = bs_wu.org_code \n"
				+ "left join bs_dev on d.dev_code = bs_dev.dev_code and d.org_code = bs_dev.org_code \n"
				+ "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n"
				+ "where  d.mo_job_dt_code=:mo_job_dt_code and m.org_code =:org_code";
	}
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// With no loaded row there is nothing to check, so the method returns without error.
		if (null == dataRow)
			return;
		/* 判断当前作业明细是否已确认 */
		if (CoreUtils.bitIsSet(checkType, 512L)) {
			// Only the exact value "y" counts as confirmed; null, empty or any other value throws
			// mas.msg.0188.
			if (!"y".equals(dataRow.getString("is_job_cfm"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0188",
						new Object[] { dataRow.getString("mo_job_dt_code") }));
			}
		}
		/* 判断当前用户是否与作业明细中的用户一致 */
		if (CoreUtils.bitIsSet(checkType, 1024L)) {
			// The whole operator check is skipped when the detail has no em_code or the request
			// has no login_user_code.
			if (dataRow.existsAndNotEmpty("em_code") && params.existsAndNotEmpty("login_user_code")) {
				// 先判断当前的操作者是不是有效人员, 并且是否在职
				String jobSql = " select org_code,em_code,em_name,is_valid,stat from bs_emp where login_user_code =:login_user_code and org_code =:org_code ";
				// The operator is looked up by login_user_code within the request's org_code. A
				// missing, invalid or non-active employee each throws its own message.
				DataRow row = this.masterDaoHelper.selectOne(jobSql, params);
				if(null == row) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0263", new Object[] {params.getString("login_user_code")}));
				}
				if(!"y".equals(row.getString("is_valid"))) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0265", new Object[] {params.getString("login_user_code")}));
				}
				// stat is only enforced when the column is present, and any value other than 1 is
				// rejected. The message shows the display name of stat from columnMapHelper.
				if(row.exists("stat") && row.getInt("stat") != 1) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0264", new Object[] {params.getString("login_user_code"),this.columnMapHelper.getColumnValueName("stat", row.getString("stat"))}));
				}
				// 再判断作业明细中的emCode是不是有效的, 在职的
				String emSql = " select org_code,em_code,em_name,is_valid,stat from bs_emp where em_code =:em_code and org_code =:org_code ";
				// dataRow is used as the bind source, so em_code and org_code come from the detail
				// row, not the request.
				DataRow emRow = this.masterDaoHelper.selectOne(emSql, dataRow);
				if(null == emRow) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0284", new Object[] {dataRow.getString("mo_job_dt_code"),dataRow.getString("em_code")}));
				}
				if(!"y".equals(emRow.getString("is_valid"))) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0286", new Object[] {dataRow.getString("mo_job_dt_code"),dataRow.getString("em_code")}));
				}
				if(emRow.exists("stat") && emRow.getInt("stat") != 1) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0285", new Object[] {dataRow.getString("mo_job_dt_code"),dataRow.getString("em_code"),this.columnMapHelper.getColumnValueName("stat", emRow.getString("stat"))}));
				}
				// The right-hand value is be.login_user_code from getSql. If the detail's employee
				// has no login user, that value is null, equals returns false, and the call throws
				// mas.msg.0191.
				if (!params.getString("login_user_code").equals(dataRow.getString("login_user_code"))) {
					// 在获取作业明细相关人员
					checkHelper.checkData("bs_emp", dataRow, 521L);
					throw new BusinessException(
							messageHelper.getAsFormat("mas.msg.0191", new Object[] { params.getString("login_user_code"),
									row.getString("em_code"), dataRow.getString("mo_job_dt_code"), dataRow.getString("em_code") }));
				}
			}
		}
		/* 判断选择的工单和明细中的工单是否一致 */
		if (CoreUtils.bitIsSet(checkType, 2048L) && dataRow.existsAndNotEmpty("mo_code")
				&& params.existsAndNotEmpty("mo_code") && !dataRow.getString("mo_code").equals(params.getString("mo_code"))) {
			// The mismatch is raised only when both sides have a mo_code. The message pairs the
			// requested mo_code with the detail code and the detail's own mo_code.
			String col1 = checkHelper.getColumnNameAndValue(params, "mo_code");
			String col2 = checkHelper.getColumnNameAndValue(dataRow, "mo_job_dt_code");
			String col3 = checkHelper.getColumnNameAndValue(dataRow, "mo_code");
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0189", new Object[] { col1, col2, col3 }));
		}

		/* 判断选择的工序和明细中的工序是否一致 */
		if (CoreUtils.bitIsSet(checkType, 4096L) && dataRow.existsAndNotEmpty("wp_code")
				&& params.existsAndNotEmpty("wp_code") && !dataRow.getString("wp_code").equals(params.getString("wp_code"))) {
			// This uses the same message, mas.msg.0189, as the mo_code check, here filled with
			// wp_code pairs.
			String col1 = checkHelper.getColumnNameAndValue(params, "wp_code");
			String col2 = checkHelper.getColumnNameAndValue(dataRow, "mo_job_dt_code");
			String col3 = checkHelper.getColumnNameAndValue(dataRow, "wp_code");
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0189", new Object[] { col1, col2, col3 }));
		}
		/* 判断未完工数量是否大于本次作业数量 */
		if (CoreUtils.bitIsSet(checkType, 8192L)) {
			// The check throws when uncmp_qty <= now_job_qty, so the remaining quantity must be
			// strictly greater. For example, 10 against 10 throws, while 10 against 8 passes.
			if (NumberUtils.lessEqual(dataRow.getNumeric("uncmp_qty"), dataRow.getNumeric("now_job_qty"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0262",
						new Object[] { dataRow.getString("mo_job_dt_code") }));
			}
		}
		// 根据子领板工序号更新明细的资源信息
		if (CoreUtils.bitIsSet(checkType, 16384L)) {
			// Without lbwp_sub_id in params, the row's resource columns are left as loaded.
			if(params.existsAndNotEmpty("lbwp_sub_id")) {
				String jobSql = " select a.org_code,a.wc_code,a.team_code,a.wu_code,a.dev_code,b.wc_name,c.team_name,\n"
						+ "d.wu_name,e.dev_name from mes_mo_lbwp_sub a \n"
						+ " left join bs_wc b on a.wc_code = b.wc_code and a.org_code = b.org_code \n"
						+ " left join bs_team c on a.team_code = c.team_code and a.org_code = c.org_code \n"
						+ " left join bs_wu d on a.wu_code = d.wu_code and a.org_code = d.org_code \n"
						+ " left join bs_dev e on a.dev_code = e.dev_code and a.org_code = e.org_code \n"
						+ "where a.lbwp_sub_id =:lbwp_sub_id ";
				// The sub record is looked up by lbwp_sub_id alone. If no row is found, dataRow is
				// left unchanged.
				DataRow subInfo = this.masterDaoHelper.selectOne(jobSql, params);
				if(null != subInfo) {
					// wc, team and dev columns are overwritten unconditionally, so a null in the
					// sub record clears the loaded value.
					dataRow.setString("wc_code", subInfo.getString("wc_code"));
					dataRow.setString("wc_name", subInfo.getString("wc_name"));
					dataRow.setString("team_code", subInfo.getString("team_code"));
					dataRow.setString("team_name", subInfo.getString("team_name"));
					// wu_code 可能为 - , 此时不更新
					if(!"-".equals(subInfo.getString("wu_code"))) {
						dataRow.setString("wu_code", subInfo.getString("wu_code"));
						dataRow.setString("wu_name", subInfo.getString("wu_name"));
					}
					dataRow.setString("dev_code", subInfo.getString("dev_code"));
					dataRow.setString("dev_name", subInfo.getString("dev_name"));
				}
			}
		}
	}
}
