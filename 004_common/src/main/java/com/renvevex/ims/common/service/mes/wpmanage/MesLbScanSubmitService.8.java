package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService{
	/**
	 * This sets fields on lbForm for one lot submit and adds each changed column name to
	 * updateFieldList. It appends one lbwp row to mesMoLbwpDtoList, and an uno row for parallel
	 * steps. For unbinding and rework it also writes to the database directly.
	 */
	private void updateMesMoLb(DataRow mesWpContext, DataRow lbForm, boolean isFinalLb,
			DataRow wpInfo, List<DataRow> mesMoLbwpDtoList, List<DataRow> mesMoLbwpUnoDtos,
			Set<String> updateFieldList){
		// The end time is read separately and can be a little later than the start time.
		Date lbwpPbdate = masterDaoHelper.getServerDateTime();
		Date lbwpPedate = masterDaoHelper.getServerDateTime();
		String moTpwpId = wpInfo.getString("mo_tpwp_id");
		String wuCode = null;
		if (mesWpContext.existsAndNotEmpty("wu_code")) {
			wuCode = mesWpContext.getString("wu_code");
		} else {
			wuCode = "-";
		}
		String devCode = null;
		if (mesWpContext.existsAndNotEmpty("dev_code")) {
			devCode = mesWpContext.getString("dev_code");
		}
		int finalRs = lbForm.getInt("final_rs");
		if (wpInfo.getString("is_tf_lb").equals("y")) {
			//是批次转换，如果转换前后料种类型一致，采用最早转换数据的时间；否则，采用原【工序开始生产时间】
			if (lbForm.existsAndNotEmpty("lbtype_code") && wpInfo.existsAndNotEmpty("new_lbtype_code")
					&& lbForm.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code"))) {
				Date wpPbdate = getFirstTfLbData(mesWpContext);
				if (wpPbdate != null) {
					lbwpPbdate = wpPbdate;
				}
			} else if (lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
				lbwpPbdate = lbForm.getDate("old_lbwp_pbdate");
			}
		}
		// Type 1 splits a step into a start scan and a submit scan. Other types stamp start and
		// end together.
		boolean checkWpTime = wpInfo.getInt("lbwp_dpart_type") == 1;
		if (checkWpTime) {
			if (mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
				lbForm.setDate("lbwp_pbdate", lbwpPbdate);
				lbForm.setDate("lbwp_pedate", null);
				updateFieldList.add("lbwp_pbdate");
				updateFieldList.add("lbwp_pedate");
				if (mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
					lbForm.setString("tmp_lb_grp", mesWpContext.getString("tmp_lb_grp"));
					updateFieldList.add("tmp_lb_grp");
				}
			} else {
				//提交时，清空【临时批组号】
				lbForm.setString("tmp_lb_grp", null);
				updateFieldList.add("tmp_lb_grp");
				boolean flag = (Boolean)wpInfo.getObject("flag", Boolean.class);
				if (flag || finalRs == 0) {
					lbForm.setDate("lbwp_pedate", lbwpPedate);
					updateFieldList.add("lbwp_pedate");
					//【工序开始生产时间】为空时，取原【工序开始生产时间】
					if (lbForm.existsAndIsEmpty("lbwp_pbdate") && lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
						lbForm.setDate("lbwp_pbdate", lbForm.getDate("old_lbwp_pbdate"));
						updateFieldList.add("lbwp_pbdate");
					}
					if (flag) {
						lbForm.setInt("wp_rs", 1);
					} else if (finalRs == 0) {
						//将最终结果更新为0:不良
						lbForm.setInt("wp_rs", 0);
					}
					updateFieldList.add("wp_rs");
				}
			}
		} else {
			//更新【工序开始生产时间】
			lbForm.setDate("lbwp_pbdate", lbwpPbdate);
			updateFieldList.add("lbwp_pbdate");
			//更新【工序结束生产时间】
			lbForm.setDate("lbwp_pedate", lbwpPedate);
			updateFieldList.add("lbwp_pedate");
		}
		if (!isFinalLb) {
			//非最终料批，转换标志改为y
			lbForm.setString("is_tf_lb", "y");
			updateFieldList.add("is_tf_lb");
			//【下工序】为空
			lbForm.setString("next_wp_code", null);
			updateFieldList.add("next_wp_code");
		}
		if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
			//不是测试站，更新【工单-工序】ID
			lbForm.setString("mo_tpwp_id", moTpwpId);
			updateFieldList.add("mo_tpwp_id");
		}
		//更新最终结果
		lbForm.setInt("wp_rs", finalRs);
		updateFieldList.add("wp_rs");
		// Every submit gets a fresh lbwp_id. Outside a batch, bat_lbwp_id falls back to it.
		lbForm.setString("lbwp_id", uuidHelper.next());
		updateFieldList.add("lbwp_id");
		//批量报工ID
		if (mesWpContext.existsAndNotEmpty("bat_lbwp_id")) {
			lbForm.setString("bat_lbwp_id", mesWpContext.getString("bat_lbwp_id"));
		} else {
			lbForm.setString("bat_lbwp_id", lbForm.getString("lbwp_id"));
		}
		updateFieldList.add("bat_lbwp_id");
		// lbQty is a working copy. It is written back to lb_qty only for a final lot whose
		// final_rs is not 99. For example, lb_qty 100 with a batch-collection scrap of 5 and judge
		// type 3 with no judge quantity gives tmpQty 95, wp_sp_qty grows by 95, and lbQty ends at
		// 0.
		BigDecimal lbQty = lbForm.getNumeric("lb_qty");//料数量
		//存在cl_code，且有批数据采集的报废数量，按其结果更新
		if (mesWpContext.existsAndNotEmpty("cl_code") && lbForm.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
			//批数据采集的【报废数量】
			BigDecimal clScrapQty = lbForm.getNumeric("lbwp_cl_scrap_qty");
			//更新料数量=原料数量 - 报废数量
			lbQty = NumberUtils.subtract(lbQty, clScrapQty);
			//更新【报废数量】=原【报废数量】+批数据采集报废数量
			lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), clScrapQty));
			updateFieldList.add("wp_sp_qty");
		}
		//最终结果为不良，且工序自动报废，处置方式为报废
		if (0 == finalRs && "y".equals(wpInfo.getString("is_auto_scrap"))) {
			lbForm.setInt("lbwp_ng_judge_type", 3);
		//最终结果为不良，且【不良处置自动报废标志】为y
		} else if (0 == finalRs && "y".equals(lbForm.getString("ng_is_auto_scrap"))) {
			lbForm.setInt("lbwp_ng_judge_type", 3);
		}
		//退回/报废/免检/返修数量相关
		if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
			// With no explicit judge quantity, the whole remaining lbQty is treated as judged.
			BigDecimal tmpQty = lbForm.existsAndNotEmpty("lbwp_ng_judge_qty") ? lbForm.getNumeric("lbwp_ng_judge_qty") : lbQty;
			//退回
			if (lbForm.getInt("lbwp_ng_judge_type") == 1) {
				lbForm.setNumeric("wp_rp_qty", tmpQty);
				updateFieldList.add("wp_rp_qty");
			//免检
			} else if (lbForm.getInt("lbwp_ng_judge_type") == 2) {
				lbForm.setNumeric("wp_mj_qty", tmpQty);
				updateFieldList.add("wp_mj_qty");
			//报废
			} else if (lbForm.getInt("lbwp_ng_judge_type") == 3) {
				//更新wp_sp_qty，报废数量 = 报废数量(mo_lb) + 处置数量
				lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), tmpQty));
				updateFieldList.add("wp_sp_qty");
				//料数量扣减【不良处置数量】，不小于0
				lbQty = NumberUtils.subtract(lbQty, tmpQty);//更新后的料数
				// Scrap can exceed the quantity left. For example, 10 minus 12 is held at 0 rather
				// than going negative.
				lbQty = NumberUtils.greaterEqual(lbQty, BigDecimal.ZERO) ? lbQty : BigDecimal.ZERO;
			//返修
			} else if (lbForm.getInt("lbwp_ng_judge_type") == 4) {
				lbForm.setNumeric("wp_rw_qty", tmpQty);
				updateFieldList.add("wp_rw_qty");
			}
			//更新处置方式，即【mes_mo_lbwp.lbwp_ng_judge_type】
			lbForm.setInt("ng_judge_type", lbForm.getInt("lbwp_ng_judge_type"));
			updateFieldList.add("ng_judge_type");
			//更新【不良处置数量】
			lbForm.setNumeric("ng_judge_qty", tmpQty);
			updateFieldList.add("ng_judge_qty");
		} else if (lbForm.getInt("ng_judge_type") != 0){
			//清零【不良处置方式】
			lbForm.setInt("ng_judge_type", 0);
			updateFieldList.add("ng_judge_type");
		}
		//最终结果是不良，并且【不良处置方式】为【返修】，既【是否完成工序】为y
		if (lbForm.getInt("wp_rs")==0 && lbForm.getInt("ng_judge_type")==4) {
			lbForm.setString("is_wp_cmp", "y");
			updateFieldList.add("is_wp_cmp");
		}
		//更新最新工序的【机台】，与原【机台】值不相同
		String oldWuCode = null;
		if (lbForm.existsAndNotEmpty("wu_code")) {
			oldWuCode = lbForm.getString("wu_code");
		}
		// wuCode is never null here because it defaults to "-". A lot with no wu_code therefore
		// always gets one written.
		if (!wuCode.equals(oldWuCode)) {
			lbForm.setString("wu_code", wuCode);
			updateFieldList.add("wu_code");
		}
		//更新最新工序的【最新设备】，与原【最新设备】值不相同
		String oldDevCode = null;
		if (lbForm.existsAndNotEmpty("dev_code")) {
			oldDevCode = lbForm.getString("dev_code");
		}
		// dev_code is rewritten when it goes from none to a non-blank value, from a value to none,
		// or to a different value. A blank new value over none is ignored.
		if ((null == oldDevCode && StringUtils.isNotBlank(devCode)) || null != oldDevCode && null == devCode
				|| (null != oldDevCode && null != devCode && !oldDevCode.equals(devCode))) {
			lbForm.setString("dev_code", devCode);
			updateFieldList.add("dev_code");
		}
		//【工序当前参数值】不为空，更新当前参数值【cur_wvalue】
		if (lbForm.existsAndNotEmpty("lbwp_cur_wvalue")) {
			lbForm.setString("cur_wvalue", lbForm.getString("lbwp_cur_wvalue"));
			updateFieldList.add("cur_wvalue");
		}
		//解绑料批次，删除mes_mo_tflb并更新目标料批次
		if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
			// outer_lb_info must be present. Without it the error names the target lot, because
			// lb_code is set to new_lb_code first.
			DataRow newLb = (DataRow)lbForm.getObject("outer_lb_info", DataRow.class);
			if (newLb == null) {
				mesWpContext.setString("lb_code", lbForm.getString("new_lb_code"));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "mo_code", "lb_code"}));
			}
			//删除mes_mo_tflb资料
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", mesWpContext.getString("org_code"));
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			dataRow.setString("lb_code", lbForm.getString("lb_code"));
			dataRow.setString("new_lb_code", lbForm.getString("new_lb_code"));
			String sql = "delete from mes_mo_tflb\n" 
					+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and new_lb_code =:new_lb_code";
			masterDaoHelper.update(sql, dataRow);
			//按目标料批次查询mes_mo_lb
			sql = "select org_code, mo_code, lb_code, lb_qty, wp_rw_qty, wp_sp_qty, src_lb_code, mo_tpwp_id, is_wp_cmp, is_cpx_pack"
					+ " from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
			newLb = masterDaoHelper.selectOne(sql, newLb);
			DataRow updateOuterLb = DataRowImpl.create();
			// The old_ keys carry the target row's current values next to the new ones handed to
			// updateTable and deleteTable.
			updateOuterLb.setObject("old_org_code", newLb.getObject("org_code"));
			updateOuterLb.setObject("old_mo_code", newLb.getObject("mo_code"));
			updateOuterLb.setObject("old_lb_code", newLb.getObject("lb_code"));
			updateOuterLb.setObject("old_lb_qty", newLb.getObject("lb_qty"));
			// This takes the unadjusted lb_qty of this lot off the target lot. For example, target
			// 50 and this lot 20 gives 30. At 0 the target row is deleted when it is a complex
			// assembly, otherwise its mo_tpwp_id is cleared.
			updateOuterLb.setNumeric("lb_qty", NumberUtils.subtract(newLb.getNumeric("lb_qty"), lbForm.getNumeric("lb_qty")));
			if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
				// Here the whole lb_qty is moved to scrap or rework on the target, not
				// lbwp_ng_judge_qty.
				BigDecimal tmpQty = lbForm.getNumeric("lb_qty");
				if (lbForm.getInt("lbwp_ng_judge_type") == 3) {//报废
					updateOuterLb.setObject("old_wp_sp_qty", newLb.getObject("wp_sp_qty"));
					updateOuterLb.setNumeric("wp_sp_qty", NumberUtils.add(newLb.getNumeric("wp_sp_qty"), tmpQty));
				} else if (lbForm.getInt("lbwp_ng_judge_type") == 4) {//返修
					updateOuterLb.setObject("old_wp_rw_qty", newLb.getObject("wp_rw_qty"));
					updateOuterLb.setNumeric("wp_rw_qty", NumberUtils.add(newLb.getNumeric("wp_rw_qty"), tmpQty));
				}
			}
			if (newLb.getString("src_lb_code").equals(lbForm.getString("lb_code"))) {
				updateOuterLb.setObject("old_src_lb_code", newLb.getObject("src_lb_code"));
				updateOuterLb.setString("src_lb_code", null);
			}
			if (NumberUtils.equal(updateOuterLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				if ("y".equals(newLb.getString("is_cpx_pack"))) {
					//删除复杂组装品记录
					DataRow delLb = DataRowImpl.create();
					delLb.setObject("old_org_code", newLb.getString("org_code"));
					delLb.setObject("old_mo_code", newLb.getString("mo_code"));
					delLb.setObject("old_lb_code", newLb.getString("lb_code"));
					masterDaoHelper.deleteTable("mes_mo_lb", delLb);
				} else {
					//清空【工单-工序】
					updateOuterLb.setObject("old_mo_tpwp_id", newLb.getObject("mo_tpwp_id"));
					updateOuterLb.setString("mo_tpwp_id", null);
					masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
				}
			} else {
				masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
			}
			//目标料批次、复杂组装品都已完工，对工单结算数量进行处理
			if ("y".equals(lbForm.getString("is_wp_cmp")) && "y".equals(newLb.getString("is_wp_cmp"))
					&& "y".equals(wpInfo.getString("is_last_wp")) //是最末道工序
					&& wpInfo.getInt("is_rnd_wp_type") == 2) {
				DataRow moInfo = (DataRow)mesWpContext.getObject("mo_info", DataRow.class);
				updateMoTqtyByWpCmp(moInfo, lbForm.getNumeric("lb_qty"), 0);
			}
			//清空新料批【mes_mo_lb】资料
			lbForm.setString("new_lb_code", null);
			lbForm.setString("new_lbtype_code", null);
			lbForm.setString("is_tf_lb", "n");
			lbForm.setString("is_wp_cmp", "n");
			updateFieldList.add("new_lb_code");
			updateFieldList.add("new_lbtype_code");
			updateFieldList.add("is_tf_lb");
			updateFieldList.add("is_wp_cmp");
			if ("y".equals(lbForm.getString("is_cpx_pack"))) {
				lbForm.setString("is_cpx_pack", "n");
				updateFieldList.add("is_cpx_pack");
			}
		}
		//更新mes_mo_lb资料
		if (isFinalLb && lbForm.getInt("final_rs") != 99) {
			//找到最新的下工序小类
			if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
				DataRow nextWpInfo = (DataRow)mesWpContext.getObject("next_wp_info", DataRow.class);
				lbForm.setString("next_mo_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
				lbForm.setString("next_wp_code", nextWpInfo.getString("wp_code"));
				updateFieldList.add("next_mo_tpwp_id");
				updateFieldList.add("next_wp_code");
			} else {
				lbForm.setString("next_mo_tpwp_id", null);
				updateFieldList.add("next_mo_tpwp_id");
				//不是测试站，按工序的下工序更新mes_mo_lb记录
				if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
					lbForm.setString("next_wp_code", null);
					if (wpInfo.existsAndNotEmpty("next_wp")) {
						DataRow nextWp = (DataRow)wpInfo.getObject("next_wp", DataRow.class);
						lbForm.setString("next_wp_code", nextWp.getString("wp_code"));
					}
					updateFieldList.add("next_wp_code");
				}
			}
			//清除【批组号】
			if (mesWpContext.existsAndNotEmpty("is_clear_lb_grp") && mesWpContext.getString("is_clear_lb_grp").equals("y") 
					&& lbForm.existsAndNotEmpty("lb_grp")) {
				lbForm.setString("lb_grp", null);
				updateFieldList.add("lb_grp");
			}
			//清空【批组号】
			if ("y".equals(wpInfo.getString("is_rex_bat"))) {
				lbForm.setString("lb_grp", null);
				updateFieldList.add("lb_grp");
			}
			//当前参数值为空
			lbForm.setString("cur_wvalue", null);
			updateFieldList.add("cur_wvalue");
			lbForm.setNumeric("lb_qty", lbQty);
			updateFieldList.add("lb_qty");
		}
		if (!isFinalLb && lbForm.existsAndNotEmpty("next_mo_tpwp_id")) {
			//有下工序ID，更新为null
			lbForm.setString("next_mo_tpwp_id", null);
			updateFieldList.add("next_mo_tpwp_id");
		}
		//复杂组装品标志
		if (mesWpContext.existsAndNotEmpty("is_cpx_pack")) {
			lbForm.setString("is_cpx_pack", mesWpContext.getString("is_cpx_pack"));
			updateFieldList.add("is_cpx_pack");
		}
		//存在cl_code且为批数据采集工序，清除【临时批组号】
		if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))
				&& lbForm.existsAndNotEmpty("tmp_lb_grp")) {
			// With mesp0115 set to 1 the temporary group survives a failed result. Any other value
			// clears it regardless of result.
			int mesp0115 = wpInfo.getInt("mesp0115");
			if (mesp0115 == 1) {
				// 合格时才清除
				if (lbForm.getInt("wp_rs")==1) {
					lbForm.setString("tmp_lb_grp", null);
					updateFieldList.add("tmp_lb_grp");
				}
			} else {
				lbForm.setString("tmp_lb_grp", null);
				updateFieldList.add("tmp_lb_grp");
			}
		} 
		//不合格品处理工序合格时，清空【临时批组号】
		if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && lbForm.existsAndNotEmpty("tmp_lb_grp") 
				&& lbForm.getInt("wp_rs")==1) {
			lbForm.setString("tmp_lb_grp", null);
			updateFieldList.add("tmp_lb_grp");
		}
		// The lbwp row copies lbForm only after every lbForm change above. A field set on lbForm
		// later, like rework_tp_code, must also be set on mesMoLbwpForm by hand.
		DataRow mesMoLbwpForm = DataRowImpl.create();
		mesMoLbwpForm.addAll(lbForm);
		//更新【工单-工序】ID
		mesMoLbwpForm.setString("mo_tpwp_id", moTpwpId);
		//更新工序小类编码，工序结果取当前结果
		mesMoLbwpForm.setString("wp_code", wpInfo.getString("wp_code"));
		// The lbwp history row records cur_rs, while the mes_mo_lb row keeps final_rs.
		mesMoLbwpForm.setInt("wp_rs", lbForm.getInt("cur_rs"));
		mesMoLbwpForm.setInt("wp_flow_stat", 1);
		//生产线代码
		mesMoLbwpForm.setString("pl_code", mesWpContext.getString("pl_code"));
		//0-非测试站；1-测试站
		mesMoLbwpForm.setInt("retest_stat", "y".equals(mesWpContext.getString("is_retest_wp"))?1:0);
		//属于料批次复制
		mesMoLbwpForm.setString("is_lbwp_copy", "n");
		//清空上工序
		mesMoLbwpForm.setString("pre_mo_tpwp_id", null);
		mesMoLbwpForm.setString("pre_wp_code", null);
		//撤销工序，改变工序流程状态
		if (lbForm.getInt("wp_rs") == 99) {
			mesMoLbwpForm.setInt("wp_flow_stat", 0);
		}
		//无下工序时，按工序的下工序更新
		if (mesMoLbwpForm.notExistsOrIsEmpty("next_mo_tpwp_id") && mesMoLbwpForm.notExistsOrIsEmpty("next_wp_code") 
				&& wpInfo.existsAndNotEmpty("next_wp") && "n".equals(mesWpContext.getString("is_retest_wp"))) {
			DataRow nextWp = (DataRow)wpInfo.getObject("next_wp", DataRow.class);
			mesMoLbwpForm.setString("next_mo_tpwp_id", nextWp.getString("mo_tpwp_id"));
			mesMoLbwpForm.setString("next_wp_code", nextWp.getString("wp_code"));
		}
		if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
			//更新上工序编码：更换为当前工序
			if (lbForm.existsAndNotEmpty("cur_mo_tpwp_id")) {
				mesMoLbwpForm.setString("pre_mo_tpwp_id", lbForm.getString("cur_mo_tpwp_id"));
			}
			//更新上工序小类
			if (lbForm.existsAndNotEmpty("cur_wp_code")) {
				mesMoLbwpForm.setString("pre_wp_code", lbForm.getString("cur_wp_code"));
			}
			//有规则组且上工序为本工序时，取此前被取消记录的上工序
			if (wpInfo.existsAndNotEmpty("wrule_code") && mesMoLbwpForm.getString("mo_tpwp_id").equals(mesMoLbwpForm.getString("pre_mo_tpwp_id"))) {
				DataRow moInfo = (DataRow)mesWpContext.getObject("mo_info", DataRow.class);
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				dataRow.setString("lb_code", lbForm.getString("lb_code"));
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
				String sql = "select m.pre_mo_tpwp_id, m.pre_wp_code\n"
						+ " from mes_mo_lbwp m\n"
						+ " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id"
						+ " and m.lb_code =:lb_code and m.created_date between :before_date and :after_date"
						+ " and m.wp_flow_stat = 0 and m.retest_stat = 0 order by m.created_date, m.global_id";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					DataRow mesMoLbwp = dataTable.get(0);
					mesMoLbwpForm.setString("pre_mo_tpwp_id", mesMoLbwp.getString("pre_mo_tpwp_id"));
					mesMoLbwpForm.setString("pre_wp_code", mesMoLbwp.getString("pre_wp_code"));
				}
			}
		} else {
			//是测试站，不记录下一个工序
			mesMoLbwpForm.setString("next_mo_tpwp_id", null);
			mesMoLbwpForm.setString("next_wp_code", null);
		}
		// For phase type 2, et_side and track_num default to 0 when the context has none.
		if (mesWpContext.getInt("phase_type") == 2) {
			Integer etSide = 0;
			if (mesWpContext.existsAndNotEmpty("et_side")) {
				etSide = mesWpContext.getInt("et_side");
			}
			mesMoLbwpForm.setInt("et_side", etSide);
			Integer trackNum = 0;
			if (mesWpContext.existsAndNotEmpty("track_num")) {
				trackNum = mesWpContext.getInt("track_num");
			}
			mesMoLbwpForm.setInt("track_num", trackNum);
		}
		//【工序备注】不为空
		if (lbForm.existsAndNotEmpty("lbwp_remark")) {
			mesMoLbwpForm.setString("remark", lbForm.getString("lbwp_remark"));
		}
		//更新mes_mo_lbwp_uno资料
		if (wpInfo.existsAndNotEmpty("par_wp_grp") && mesMoLbwpForm.getInt("wp_flow_stat") == 1) { //判断此工序是否并联工序
			DataRow mesMoLbwpUnoDto = DataRowImpl.create();
			mesMoLbwpUnoDto.setString("lbwp_uno_id", uuidHelper.next());
			mesMoLbwpUnoDto.setString("org_code", mesWpContext.getString("org_code"));
			mesMoLbwpUnoDto.setString("mo_code", lbForm.getString("mo_code"));
			mesMoLbwpUnoDto.setString("lb_code", lbForm.getString("lb_code"));
			mesMoLbwpUnoDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
			mesMoLbwpUnoDto.setString("mo_tpwp_id", moTpwpId);
			mesMoLbwpUnoDto.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
			mesMoLbwpUnoDto.setInt("wp_rs", finalRs);
			mesMoLbwpUnoDto.setString("lbwp_id", mesMoLbwpForm.getString("lbwp_id"));
			mesMoLbwpUnoDtos.add(mesMoLbwpUnoDto);
		}
		//属于料批次复制，都设置为否
		mesMoLbwpForm.setString("is_lbwp_copy", "n");
		mesMoLbwpDtoList.add(mesMoLbwpForm);
		// lbForm holds the same row object that went into the list, so later changes to
		// mesMoLbwpForm show in both.
		lbForm.setObject("mes_mo_lbwp", mesMoLbwpForm);
		//不合格品处理工序，处置方式为5且有工艺结构信息时，生成【料批次返工库】与mes_lb_tp
		if (lbForm.getInt("final_rs") == 1 && wpInfo.getString("is_ngdeal_wp").equals("y") 
				&& lbForm.existsAndNotEmpty("lbwp_ng_judge_type") && lbForm.getInt("lbwp_ng_judge_type") == 5
				&& mesWpContext.existsAndNotEmpty("tpstru_info")) {
			lbForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
			updateFieldList.add("rework_tp_code");
			mesMoLbwpForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
			DataRow mesMoLbRpDto = DataRowImpl.create();
			mesMoLbRpDto.setString("org_code", lbForm.getString("org_code"));
			mesMoLbRpDto.setString("mo_code", lbForm.getString("mo_code"));
			mesMoLbRpDto.setString("lb_code", lbForm.getString("lb_code"));
			mesMoLbRpDto.setNumeric("lb_qty", lbForm.getNumeric("lb_qty"));
			// init_lb_qty starts equal to lb_qty, which by now holds the reduced quantity for a
			// final lot.
			mesMoLbRpDto.setNumeric("init_lb_qty", lbForm.getNumeric("lb_qty"));
			mesMoLbRpDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
			// The new rework-pool row starts with wp_rs 99, no judge type and the step not
			// complete.
			mesMoLbRpDto.setInt("wp_rs", 99);
			mesMoLbRpDto.setInt("ng_judge_type", 0);
			mesMoLbRpDto.setString("is_wp_cmp", "n");
			mesMoLbRpDto.setString("is_sdcl", "n");
			masterDaoHelper.insertTable("mes_mo_lb_rp", mesMoLbRpDto);
			String tpStruInfo = mesWpContext.getString("tpstru_info");
			DataRow mesLbTp = DataRowImpl.create();
			mesLbTp.setString("lb_tp_id", uuidHelper.next());
			mesLbTp.setString("org_code", lbForm.getString("org_code"));
			mesLbTp.setString("mo_code", lbForm.getString("mo_code"));
			mesLbTp.setString("lb_code", lbForm.getString("lb_code"));
			mesLbTp.setString("lbwp_id", lbForm.getString("lbwp_id"));
			mesLbTp.setString("tp_code", mesWpContext.getString("rework_tp_code"));
			mesLbTp.setString("tpstru_info", tpStruInfo);
			mesLbTp.setString("is_valid", "y");
			masterDaoHelper.insertTable("mes_lb_tp", mesLbTp);
			// This runs after the mes_lb_tp insert and passes the new lb_tp_id.
			analysisTpstruInfo(lbForm.getString("org_code"), mesLbTp.getString("lb_tp_id"), tpStruInfo);
		}
	}	


}
