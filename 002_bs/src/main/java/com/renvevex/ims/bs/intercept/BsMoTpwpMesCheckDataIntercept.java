/*
 * Validates one work-order process row (model bs_mo_tpwp_mes) against a set of check_type flags,
 * and throws a BusinessException with a coded message for the first rule that fails. getSql and
 * getKeyColumns describe how the row is looked up: by org_code, mo_code and wp_code, with the
 * process name from bs_wp added. check receives the request params and the row, which may be null.
 * When phase_type is 5, check first fills in the work centre and team. It then runs independent
 * flag tests in a fixed order, so when several flags are set, only the earliest failing rule is
 * reported.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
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

/** 工单工序-工单-工序视图检查拦截器 */
public class BsMoTpwpMesCheckDataIntercept extends AbstractCheckDataIntercept {

	/**
	 * The helpers are injected by Spring. checkHelper fetches related rows and builds "not
	 * allowed" messages, messageHelper formats coded messages, masterDaoHelper runs the ad hoc SQL
	 * below, and columnMapHelper turns column values into display names.
	 */
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	protected ColumnMapHelper columnMapHelper;

	@Override
	public String getModelCode() {
		return "bs_mo_tpwp_mes";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		// These three key columns match the three named parameters in getSql's where clause, so a
		// change to one must be matched in the other.
		return new String[] { "org_code", "mo_code", "wp_code" };
	}

	@Override
	public String getSql(final DataRow params) {
		// bs_wp is left-joined, so a row without a process master is still returned, with a null
		// wp_name. ims_org is joined, but none of its columns are selected.
		return "select bs_mo_tpwp.*,bs_wp.wp_name from bs_mo_tpwp \n"
		        + "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
		        + "left join ims_org on bs_mo_tpwp.org_code = ims_org.org_code\n"
		        + "where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Each rule below tests one flag value on checkType, for example 512 or 33554432, so a
		// single call can run many rules. The values go up to 268435456.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		String wpCode = params.getString("wp_code");

		// With no row there is nothing to test, so every flag, including the phase_type
		// enrichment, passes silently.
		if (null == dataRow) {
			return;
		}

		// phase_type 为 5 时，从 bs_mo_tpwp_mas 补充工作中心、班组，并带出工作中心名称
		if (params.existsAndNotEmpty("phase_type") && 5 == params.getInt("phase_type")) {
			// The bs_mo_tpwp_mas row is looked up with the loaded row's own key values, and the 0
			// is passed as given. A null result leaves dataRow unchanged.
			DataRow bsMotpWpMasRow = checkHelper.checkData("bs_mo_tpwp_mas", dataRow, 0);
			if (bsMotpWpMasRow != null) {
				// Copying wc_code and team_code onto dataRow comes first, because the bs_wc lookup
				// below keys on the copied wc_code.
				BsUtils.setColumnCodeAndValueFromRow(dataRow, bsMotpWpMasRow, new String[] { "wc_code", "team_code" });
				if (dataRow.existsAndNotEmpty("wc_code")) {
					DataRow bsWcRow = checkHelper.checkData("bs_wc", dataRow, 0);
					if (bsWcRow != null) {
						dataRow.setString("wc_name", bsWcRow.getString("wc_name"));
					}
				}
			}
		}

		// 工单工序视图,工序不需要收集
		if (CoreUtils.bitIsSet(checkType, 512) && "n".equals(dataRow.getString("is_clct_wp"))) {
			// Flags 512 and 33554432 are opposite tests on is_clct_wp. Any value other than y or
			// n, including null, passes both.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0941", wpCode));
		}

		// 工单工序视图,工序为收集工序
		if (CoreUtils.bitIsSet(checkType, 33554432) && "y".equals(dataRow.getString("is_clct_wp"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0959", wpCode));
		}

		// 工单工序视图,引用工艺的工序为批次工序
		if (CoreUtils.bitIsSet(checkType, 1024) && "y".equals(dataRow.getString("is_bat_qc"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0947", wpCode));
		}

		// 工单工序视图,工序不为批次工序
		if (CoreUtils.bitIsSet(checkType, 1048576) && "n".equals(dataRow.getString("is_bat_qc"))) {
			// Flags 1024 and 1048576 are the matching pair on is_bat_qc: one rejects y and the
			// other rejects n.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0969", wpCode));
		}

		// 工单工序视图,引用工艺的工序不领料工序
		if (CoreUtils.bitIsSet(checkType, 16384) && "n".equals(dataRow.getString("is_tf_lb"))) {
		}

		// 工单工序视图,引用工艺的工序为领料工序
		if (CoreUtils.bitIsSet(checkType, 2048) && "y".equals(dataRow.getString("is_tf_lb"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0946", wpCode));
		}

		// 工单工序视图,引用工艺的工序为NG处理工序
		if (CoreUtils.bitIsSet(checkType, 4096) && "y".equals(dataRow.getString("is_ngdeal_wp"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0942", wpCode));
		}
		
		/**
		 * 工单工序视图勾选<是否重测>项
		 */
		if (CoreUtils.bitIsSet(checkType, 67108864) && StringUtils.equals("y", dataRow.getString("is_retest"))) {
			// This message takes wp_code from dataRow rather than from params as most rules here
			// do.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.3331", dataRow.getString("wp_code")));
		}

		// 工单工序视图,模拟投入工序不能执行
		if (CoreUtils.bitIsSet(checkType, 8192) && dataRow.getInt("is_rnd_wp_type") == 2) {
			// Only is_rnd_wp_type equal to 2 is rejected; every other value passes this flag.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0949", wpCode));
		}

		// 工单工序视图,工序不为领料工序
		if (CoreUtils.bitIsSet(checkType, 32768) && 1 == dataRow.getInt("lbwp_dpart_type")) {
			// The message is filled with label and value pairs: the wp_code label with the row's
			// code, then the lbwp_dpart_type label with the display name of value 1.
			throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", //
					messageHelper.getColumn("wp_code"), dataRow.getString("wp_code"),//
					messageHelper.getColumn("lbwp_dpart_type"), columnMapHelper.getColumnValueName("lbwp_dpart_type", 1)));
		}

		// 工序对应零星领料方式不为工序有配备线边库
		if (CoreUtils.bitIsSet(checkType, 2097152) && 0 == dataRow.getInt("lbwp_dpart_type")) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.1020", wpCode));
		}

		// 工序视图，已经引用路由工序存在转序键
		if (CoreUtils.bitIsSet(checkType, 65536) && dataRow.existsAndNotEmpty("wrule_code")) {
			// Flags 65536 and 134217728 both reject a row whose wrule_code is non-empty, but they
			// report different messages, so the caller picks the wording by choosing the flag.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.1015", wpCode));
		}

		// 已关联工序转序键(wrule_code)，工序[{0}]不容许任务分配
		if (CoreUtils.bitIsSet(checkType, 134217728) && dataRow.existsAndNotEmpty("wrule_code")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0825", dataRow.getString("wp_code")));
		}

		// 工序视图，已经引用路由工序存在前置工序组
		if (CoreUtils.bitIsSet(checkType, 268435456) && dataRow.existsAndNotEmpty("par_wp_grp")) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0991", dataRow.getString("wp_code")));
		}

		// 当前工序，已存在 bs_mo_lb_stdacc 记录
		if (CoreUtils.bitIsSet(checkType, 131072)) {
			// The named parameters are bound from dataRow, not from params. The filter on
			// a.wp_code means only stdacc rows whose joined work-order process has this wp_code
			// can match.
			String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b \n"
			        + "left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
			        + "where b.org_code =:org_code and b.mo_code =:mo_code and a.wp_code =:wp_code";

			DataTable dataTable = masterDaoHelper.select(sql, dataRow);
			if (dataTable.isNotEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1016", wpCode));
			}
		}

		// 当前工序，不存在 bs_mo_lb_stdacc 记录
		if (CoreUtils.bitIsSet(checkType, 262144)) {
			// Flag 262144 is the opposite of flag 131072: it throws when no stdacc row matches.
			// Its join here uses only mo_tpwp_id.
			String sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b "
			        + "left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id "
			        + "where b.org_code =:org_code and b.mo_code =:mo_code and bmt.wp_code =:wp_code";
			DataTable dataTable = masterDaoHelper.select(sql, dataRow);
			if (dataTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1017", wpCode));
			}
		}

		// 不为ng处理工序类型
		if (CoreUtils.bitIsSet(checkType, 524288) && "n".equals(dataRow.getString("is_ngdeal_wp"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.1018", wpCode));
		}

		// 当前工序，不是第一个紧前工序
		if (CoreUtils.bitIsSet(checkType, 4194304) && "n".equals(dataRow.getString("is_pspl_fst"))) {
			String msg = messageHelper.getAsFormat("bs.msg.3201", dataRow.getString("wp_code"));
			throw new BusinessException(msg);
		}

		//工序工单视图不能存在委外工序
		if(CoreUtils.bitIsSet(checkType, 8388608)&&5==params.getInt("phase_type")) {
			// This rule is applied only with phase_type 5. It asks bs_wp_mas whether this process
			// is recorded with wp_kind 2.
			String sql="select 1 from bs_wp_mas\n"
					+" where org_code =:org_code and wp_code =:wp_code and wp_kind = 2";
			if(masterDaoHelper.hasData(sql, dataRow)) {
				// A throwaway row holding just wp_code and wp_kind 2 is built so that
				// getColumnStatNotOptMsg can format the message from those two columns.
				DataRow temp= DataRowImpl.create();
				temp.setString("wp_code", dataRow.getString("wp_code"));
				temp.setInt("wp_kind", 2);
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(temp, "wp_code", "wp_kind"));
			}
		}
		//工序作业类型(wp_work_type)不为 1 时不允许操作
		if(CoreUtils.bitIsSet(checkType, 16777216)&&1!=dataRow.getInt("wp_work_type")){
			// Any wp_work_type other than 1 fails. Both labels come from the column.* message
			// keys, and both values are converted to display names. For example, wp_work_type 3 is
			// rejected and shown by its display name.
			String msg=messageHelper.getAsFormat("common.column.stat.not.opt",
					messageHelper.get("column."+"wp_code"),columnMapHelper.getColumnValueName("wp_code",dataRow.getString("wp_code")),
					messageHelper.get("column."+"wp_work_type"),columnMapHelper.getColumnValueName("wp_work_type",dataRow.getInt("wp_work_type")));
			throw new BusinessException(msg);
		}
	}

}
