package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

	/**
	 * 移转标签撤销时，按合盘单回写标签工序、标签状态与合盘单状态
	 *
	 * @param updateMesMoLb
	 * @param lbInfo
	 * @param wpInfo
	 * @param revokeWpInfo
	 */
	private void updateByMesMoLbNull(DataRow updateMesMoLb,
									 DataRow lbInfo, DataRow wpInfo, DataRow revokeWpInfo) {

		// isRevoke becomes 1 only after both tables below are written. Any lookup that finds
		// nothing before that point ends in the exception at the end, with nothing written.
		int isRevoke = 0;

		if (lbInfo.getString("is_tf_lb").equals("y")) {
			// Rows are ordered newest first, so the merge record read below is the latest one for
			// the label, as the note below says.
			String sql = "select a.rp_code,a.org_code,a.lb_code,b.is_tf_lb,b.tp_seq,(select tp_code from mas_lb_tp where rp_code = a.rp_code \n" +
					"  and org_code = a.org_code ) tp_code from mas_mo_lbrp_merge a\n" +
					"  left join bs_mo_tpwp b on a.mo_code = b.mo_code and a.org_code=b.org_code \n" +
					"  and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"  where a.lb_code =:lb_code and a.org_code=:org_code \n" +
					"  order by a.created_date desc";

			//最新的合盘单号.按合盘单反查工序
			DataRow mesRow = masterDaoHelper.selectOne(sql, lbInfo);
			// Revocation needs a transfer-label merge step that is not earlier than the revoked
			// step. For example, revoking tp_seq 20 against a merge at 30 passes, but revoking 40
			// does not.
			if (null != mesRow && "y".equals(mesRow.getString("is_tf_lb"))
					&& revokeWpInfo.getLong("tp_seq") <= mesRow.getLong("tp_seq")) {
				if (mesRow.existsAndNotEmpty("tp_code")) { //存在合盘单关系后更新标签工序绑定数据
					// mesRow supplies lb_code, org_code and rp_code as bind values. The newest
					// sub-record comes first, and global_id breaks ties on equal created_date.
					String subSql = "  select a.lbwp_id,a.rp_code,a.bat_lbwp_id,a.lbwp_pbdate,a.lbwp_pedate,\n" +
							"a.wu_code,a.dev_code,a.mo_tpwp_id,a.org_code from mes_mo_lbwp_sub a \n" +
							"  where a.lb_code =:lb_code and a.org_code=:org_code and a.rp_code =:rp_code\n" +
							"  order by a.created_date desc,a.global_id desc";
					DataRow lbWpRow = masterDaoHelper.selectOne(subSql, mesRow);//标签工序表数据
					if(null!=lbWpRow){
						// The old_* keys hold lbInfo's current values, so the update row carries
						// both the prior and the new value of each field.
						updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
						updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
						updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
						updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
						updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));
						updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
						updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));

						updateMesMoLb.setString("mo_tpwp_id", lbWpRow.getString("mo_tpwp_id"));
						updateMesMoLb.setString("lbwp_id", lbWpRow.getString("lbwp_id"));
						updateMesMoLb.setString("bat_lbwp_id", lbWpRow.getString("bat_lbwp_id"));
						updateMesMoLb.setDate("lbwp_pbdate", lbWpRow.getDate("lbwp_pbdate"));
						updateMesMoLb.setDate("lbwp_pedate", lbWpRow.getDate("lbwp_pedate"));
						updateMesMoLb.setString("wu_code", lbWpRow.getString("wu_code"));
						updateMesMoLb.setString("dev_code", lbWpRow.getString("dev_code"));
						// Clearing the new-label fields removes the link that the transfer set.
						updateMesMoLb.setString("new_lbtype_code", null);
						updateMesMoLb.setString("new_lb_code", null);
						// Only a wp_rs of 99, the value both recover methods write, is put back to
						// 1. Other values are left as they are.
						if(lbInfo.getInt("wp_rs")==99){
							updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
							updateMesMoLb.setInt("wp_rs", 1);
						}

						String masSql = "  select a.wp_flow_stat,a.lb_stat,a.rp_code,a.isrp_tpwp,b.mo_tpwp_id from mes_mo_lb_mas a \n" +
								" left join mes_mo_lb b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code=:org_code and a.mo_code =:mo_code\n";
						// This is bound with lbInfo, so lbInfo must carry mo_code as well as
						// lb_code and org_code.
						DataRow masRow = masterDaoHelper.selectOne(masSql, lbInfo);
						// The old_org_code, old_mo_code and old_lb_code keys tie this row to the
						// label. The status fields go back to 1 and 2 under the merge's rp_code.
						DataRow upMas = new DataRowImpl();
						upMas.setObject("old_org_code", lbInfo.getObject("org_code"));
						upMas.setObject("old_mo_code", lbInfo.getObject("mo_code"));
						upMas.setObject("old_lb_code", lbInfo.getObject("lb_code"));
						upMas.setObject("old_wp_flow_stat", masRow.getObject("wp_flow_stat"));
						upMas.setObject("old_lb_stat", masRow.getObject("lb_stat"));
						upMas.setObject("old_rp_code", masRow.getObject("rp_code"));
						upMas.setObject("old_isrp_tpwp", masRow.getObject("isrp_tpwp"));
						upMas.setObject("wp_flow_stat",1);
						upMas.setObject("lb_stat",2);
						upMas.setObject("rp_code",lbWpRow.getObject("rp_code"));
						upMas.setObject("isrp_tpwp","y");
						masterDaoHelper.updateTable("mes_mo_lb_mas", upMas);

						// lbWpRow carries rp_code and org_code from the sub-record select.
						DataRow rpInfo = checkHelper.checkData("mas_rp_hd", lbWpRow, 1L);
						DataRow updateRp = new DataRowImpl();
						updateRp.setObject("lb_merge_stat", 1);
						updateRp.setObject("old_lb_merge_stat", rpInfo.getObject("lb_merge_stat"));
						updateRp.setObject("old_org_code",rpInfo.getObject("org_code"));
						updateRp.setObject("old_rp_code",rpInfo.getObject("rp_code"));
						masterDaoHelper.updateTable("mas_rp_hd", updateRp);
						isRevoke = 1;
					}
				}
			}
		}
		// The message is filled with the label code and the revoked process code.
		if (isRevoke == 0)
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",
					new Object[]{lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));
	}

	/**
	 * 按标签工序记录回写标签的工序信息，并记录旧值
	 *
	 * @param updateMesMoLb
	 * @param lbInfo
	 * @param mesMoLbwpDataRow
	 */
	private void updateByMesMoLbwp(DataRow updateMesMoLb, DataRow lbInfo, DataRow mesMoLbwpDataRow) {

		// Same write-back as the merge branch of updateByMesMoLbNull. mesMoLbwpDataRow must not be
		// null.
		updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
		updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
		updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
		updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
		updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));
		updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
		updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));

		updateMesMoLb.setString("mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
		updateMesMoLb.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
		updateMesMoLb.setString("bat_lbwp_id", mesMoLbwpDataRow.getString("bat_lbwp_id"));
		updateMesMoLb.setDate("lbwp_pbdate", mesMoLbwpDataRow.getDate("lbwp_pbdate"));
		updateMesMoLb.setDate("lbwp_pedate", mesMoLbwpDataRow.getDate("lbwp_pedate"));
		updateMesMoLb.setString("wu_code", mesMoLbwpDataRow.getString("wu_code"));
		updateMesMoLb.setString("dev_code", mesMoLbwpDataRow.getString("dev_code"));
		updateMesMoLb.setString("new_lbtype_code", null);
		updateMesMoLb.setString("new_lb_code", null);
		if (lbInfo.getInt("wp_rs") == 99) {
			updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
			updateMesMoLb.setInt("wp_rs", 1);
		}
	}

	/**
	 * 清空新标签信息，并把下一工序设为指定工序
	 *
	 * @param updateMesMoLb
	 * @param lbInfo
	 * @param wpInfo
	 */
	private void updateByClctWp(DataRow updateMesMoLb, DataRow lbInfo, DataRow wpInfo) {

		// Unlike updateByMesMoLbwp, the current step fields stay as they are. Only the next step
		// is pointed at wpInfo.
		updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
		updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));
		updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));

		updateMesMoLb.setString("new_lbtype_code", null);
		updateMesMoLb.setString("new_lb_code", null);
		updateMesMoLb.setString("next_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
	}

	/**
	 * 移转标签恢复：记录旧值，清空数量与工序信息
	 *
	 * @param targetDataRow
	 * @param sourceDataRow
	 */
	private void tflbRecover(DataRow targetDataRow, DataRow sourceDataRow) {

		// Unlike initlbRecover, transfer-label recovery also zeroes lb_qty.
		targetDataRow.setObject("old_lb_qty", sourceDataRow.getObject("lb_qty"));
		targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
		targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
		targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
		targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));

		targetDataRow.setNumeric("lb_qty", BigDecimal.ZERO);
		targetDataRow.setString("mo_tpwp_id", null);
		targetDataRow.setDate("lbwp_pbdate", null);
		targetDataRow.setDate("lbwp_pedate", null);
		// updateByMesMoLbwp and updateByMesMoLbNull turn 99 back into 1.
		targetDataRow.setInt("wp_rs", 99);

		targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
		targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
		targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
		targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
		targetDataRow.setInt("ng_judge_type", 0);
		targetDataRow.setInt("wp_rp_qty", 0);
		targetDataRow.setInt("wp_mj_qty", 0);
		targetDataRow.setInt("wp_rw_qty", 0);

		targetDataRow.setString("lbwp_id", null);
		targetDataRow.setString("bat_lbwp_id", null);
	}

	/**
	 * 初始标签恢复：记录旧值并清空工序信息
	 *
	 * @param targetDataRow
	 * @param sourceDataRow
	 */
	private void initlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {

		targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
		targetDataRow.setString("mo_tpwp_id", null);
		targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
		targetDataRow.setString("lbwp_id", null);
		targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));
		targetDataRow.setString("bat_lbwp_id", null);
		targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
		targetDataRow.setInt("wp_rs", 99);
		targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));

		targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
		targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
		targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
		targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
		targetDataRow.setInt("ng_judge_type", 0);
		targetDataRow.setInt("wp_rp_qty", 0);
		targetDataRow.setInt("wp_mj_qty", 0);
		targetDataRow.setInt("wp_rw_qty", 0);

		targetDataRow.setDate("lbwp_pbdate", null);
		targetDataRow.setDate("lbwp_pedate", null);
	}


	/**
	 * 公共恢复：清空新标签或来源标签、栈板、复合包装、单元与设备信息，并记录旧值
	 *
	 * @param targetDataRow
	 * @param sourceDataRow
	 */
	private void commonlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {

		// Only an exact "y" takes the transfer branch. Null or any other value clears the
		// source-label fields instead.
		if ("y".equals(sourceDataRow.getString("is_tf_lb"))) {
			targetDataRow.setObject("old_new_lbtype_code", sourceDataRow.getObject("new_lbtype_code"));
			targetDataRow.setObject("old_new_lb_code", sourceDataRow.getObject("new_lb_code"));

			targetDataRow.setString("new_lbtype_code", null);
			targetDataRow.setString("new_lb_code", null);
		}else{

			targetDataRow.setObject("old_src_lb_code", sourceDataRow.getObject("src_lb_code"));
			targetDataRow.setObject("old_src_mo_code", sourceDataRow.getObject("src_mo_code"));
			targetDataRow.setObject("old_src_lb_type", sourceDataRow.getObject("src_lb_type"));

			targetDataRow.setString("src_lb_code", null);
			targetDataRow.setString("src_mo_code", null);
			// src_lb_type is reset to 99, not null.
			targetDataRow.setInt("src_lb_type", 99);
		}

		targetDataRow.setObject("old_pallet_code", sourceDataRow.getObject("pallet_code"));
		targetDataRow.setString("pallet_code", null);

		// old_is_cpx_pack is recorded only when the flag is "y". Otherwise the field is left
		// untouched.
		if ("y".equals(sourceDataRow.getString("is_cpx_pack")) && sourceDataRow.getString("is_cpx_pack").equals("y")) {  //是否复合包装
			targetDataRow.setObject("old_is_cpx_pack", sourceDataRow.getObject("is_cpx_pack"));
			targetDataRow.setString("is_cpx_pack", "n");
		}

		targetDataRow.setObject("old_wu_code", sourceDataRow.getObject("wu_code"));
		targetDataRow.setString("wu_code", null);
		targetDataRow.setObject("old_dev_code", sourceDataRow.getObject("dev_code"));
		targetDataRow.setString("dev_code", null);
	}

	/**
	 * 递归收集本标签及其移转前的来源标签
	 *
	 * @param orgCode
	 * @param moCode
	 * @param lbCode
	 * @param lbCodes
	 */
	private void getTfLbsPrev(String orgCode, String moCode, String lbCode, List<String> lbCodes) {

		//自身标签
		if (!lbCodes.contains(lbCode)) {
			// The check keeps each code once when several transfer records lead back to the same
			// label. The label itself comes first, then its predecessors depth first.
			lbCodes.add(lbCode);
		}

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("new_lb_code", lbCode);

		//移转标签数据
		String sql = "select * from mes_mo_tflb\n" +
				" where org_code =:org_code and mo_code =:mo_code and new_lb_code =:new_lb_code";
		// Each mes_mo_tflb row whose new_lb_code is this label names a predecessor in lb_code. For
		// example, if C came from B and B came from A, the list becomes [C, B, A].
		DataTable dataTable = masterDaoHelper.select(sql, dataRow);
		if (dataTable.isNotEmpty()) {
			for (final DataRow mesMoTflb : dataTable.getRows()) {
				getTfLbsPrev(orgCode, moCode, mesMoTflb.getString("lb_code"), lbCodes);
			}
		}
	}

	/**
	 * 判断起始工序是否出现在结束工序及其之后的标签工序记录中
	 *
	 * @param mesMoLbwpDataRows
	 * @param startWp
	 * @param endWp
	 * @return
	 */
	private boolean checkLbRevokeLbwp(List<DataRowImpl> mesMoLbwpDataRows, DataRow startWp, DataRow endWp) {
		boolean flag = false;

		//没有标签工序记录
		if (mesMoLbwpDataRows == null || mesMoLbwpDataRows.size() < 1) {
			// A null or empty record list always returns false.
			return flag;
		}

		int endIndex = -1;//结束工序所在位置

		//【结束工序】定位
		for (int i = 0; i < mesMoLbwpDataRows.size(); i++) {
			// The scan returns true only if start's mo_tpwp_id appears at or after the first row
			// matching end. For example, with [A, B, C] and end B, start C gives true and start A
			// gives false.
			if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(endWp.getString("mo_tpwp_id"))) {
				endIndex = i;
				// When start and end are the same step, the first match returns true.
				if (endWp.getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
					flag = true;
					return flag;
				}
			}

			//找到结束工序后，判断是否存在起始工序
			boolean pass = false;
			if (endIndex != -1) {
				if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
					pass = true;
				}
			}

			if (pass) {
				flag = true;
				break;
			}
		}
		return flag;
	}
}
