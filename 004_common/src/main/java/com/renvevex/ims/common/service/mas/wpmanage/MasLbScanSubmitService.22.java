package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

	@Autowired
	private MasLbScanCheckService masLbScanCheckService;
	@Autowired
	private BsMoLbRpService bsMoLbRpService;
	/**
	 * 条码工序进度提交
	 * 
	 * @param params
	 */
	public void updateWpProg(DataRow params) {
		// 检查
		DataRow rpInfo = checkHelper.checkData("mas_rp_hd", params, 1L);
		
		DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
		DataRow rpFirst = wpInfo.getObject("rp_info", DataRow.class);

		// 获取当前进度位置信息
		DataRow moWp = checkHelper.checkData("bs_mo_tpwp_mas", params,
				1L);
		// 检查条码信息
		DataRow lbRow = checkHelper.checkData("mes_mo_lb", rpInfo,
				1L);
		DataRow moInfo = checkHelper.checkData("bs_mo",
				params, 1L);

		// 更新工序进度
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		// 获取工艺路线
		List<DataRowImpl> wpList = masLbScanCheckService.getWpList(orgCode,
				moCode);

		// 获取当期条码合格履历信息(同MO)
		List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(
				orgCode, moCode, wpList);

		// 获取条码的提交工序信息
		 masLbScanCheckService.getLastClctWp(tpstruList, wpList);

		// The first position's record info is copied so its fields bind the query's named
		// parameters. lb_code is set from rp_lb_code.
		DataRow newWp = new DataRowImpl();
		newWp.addAll(rpFirst);
		newWp.setString("lb_code", rpInfo.getString("rp_lb_code"));
		// 判断 当前扫条码位置<=航检计划位置
		if (wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
			// 判断条码为同一工单且非本次条码,在此位置上(不需要在此位置上自检)，或者是 ：
			// 1) 批自检 2) 跳点提前报
			String sql = "select m.*,N'y' self_lbwp,a.is_ngdeal_wp,a.tp_seq from mes_mo_lbwp m\n"
					+ " left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n"
					+ " left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n"
					+ " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and \n"
					+ " ((b.lb_work_type = 2 and m.mo_tpwp_id <>:mo_tpwp_id) or a.is_bat_qc = 'y' or a.is_tf_lb = 'y' \n"
					+ " or (b.lb_work_type = 3 and m.mo_tpwp_id = :mo_tpwp_id)) \n"
					+ " and b.rp_code is null and m.lbwp_pbdate <= :created_date\n"
					+ " order by  case when lbwp_pedate is not null then lbwp_pedate else lbwp_pbdate END desc, a.tp_seq desc, wp_rs desc";
			// Only rows without an rp_code are taken, with a start date no later than
			// created_date. Type 2 work rows at other steps, type 3 rows at this step, and batch
			// QC or early-report steps all qualify.
			DataTable table = masterDaoHelper.select(sql, newWp);

			// One change header is made per call. It is written as system-triggered and already
			// audited, with the same user and server time used for post and audit.
			DataRow mesMoLbclDto = DataRowImpl.create();
			mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
			mesMoLbclDto.setString("org_code", params.getString("org_code"));
			mesMoLbclDto.setString("mo_code", params.getString("mo_code"));
			mesMoLbclDto.setString("lb_code", params.getString("lb_code"));
			mesMoLbclDto.setString("lbtype_code",
					lbRow.getString("lbtype_code"));
			mesMoLbclDto.setNumeric("lb_qty", lbRow.getNumeric("lb_qty"));
			mesMoLbclDto.setString("clb_mo_tpwp_id",
					wpInfo.getString("mo_tpwp_id"));
			mesMoLbclDto.setString("cle_mo_tpwp_id",
					moWp.getString("mo_tpwp_id"));
			mesMoLbclDto.setInt("cl_lau_type", 1); // 跳点类型:系统
			mesMoLbclDto.setString("cl_cause", messageHelper.get("mas.msg.0337")); // 跳点原因:系统自动更新
			mesMoLbclDto.setInt("lbcel_stat", 3); // 单据状态:已审核
			mesMoLbclDto.setString("post_by", requestHelper.getUser()
					.getUserCode());
			mesMoLbclDto.setDate("post_date",
					masterDaoHelper.getServerDateTime());
			mesMoLbclDto.setString("audit_by", requestHelper.getUser()
					.getUserCode());
			mesMoLbclDto.setDate("audit_date",
					masterDaoHelper.getServerDateTime());
			List<DataRow> mesMoLbclDtList = new ArrayList<DataRow>();
			mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);

			Map<String, String> map = new HashMap<String, String>();
			// Rows come newest first, by end date or else start date, then by position and result
			// descending. The map keeps only the first, newest row per wp_code, so each step's
			// counters are adjusted once per call.
			for (int i = 0; i < table.size(); i++) {
				DataRow wpCur = table.get(i);
				// 当期主表或变更表
				DataRow bsMoTpwpDataRow = null;
				// The 0L argument lets a missing row come back as null. The code then falls back
				// to an alter record of type 2 for the same step. If none is found, the empty row
				// has no is_ngdeal_wp and is treated as a non-NG step.
				DataRow nowWp = checkHelper.checkData("bs_mo_tpwp_mas", wpCur, 0L);
				if(null == nowWp){
					// 取原始进度是否有变更工序
					bsMoTpwpDataRow = DataRowImpl.create();
					String wpSql = "select * from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and alter_type = 2";
					DataTable dataTable = masterDaoHelper.select(wpSql, wpCur);
					if(dataTable.isNotEmpty()){
						DataRow bsMoTpwpAlterDataRow = dataTable.get(0);
						bsMoTpwpDataRow.addAll(bsMoTpwpAlterDataRow);
					}
				}else{
					bsMoTpwpDataRow = nowWp;
				}
				// 判断当前位置非为NG返工工序
				if (null != bsMoTpwpDataRow && !"y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
					if (!map.containsKey(wpCur.getString("wp_code"))) {
						map.put(wpCur.getString("wp_code"), "y");
						if (!wpCur.getString("mo_tpwp_id").equals(
								rpInfo.getString("mo_tpwp_id"))) {
							// 非当前航检工序
							String wuCode = wpCur.getString("wu_code");
							DataRow bsMoProgWpDataRow = masLbScanCheckService
									.getWpProg(moInfo, wpCur, wuCode);
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("lb_code",
									wpCur.getString("lb_code"));
							dataRow.setString("cl_mo_tpwp_id",
									wpCur.getString("mo_tpwp_id"));
							String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
									+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
							// The lookup runs before this call inserts its own detail row, so a
							// non-null result means this barcode was already recorded for this
							// step by an earlier change. In that case the first-pass count is left
							// as it is.
							DataRow mesMoLbclDtDataRow = masterDaoHelper
									.selectOne(clSql, dataRow);
							// The old_ values carry this row's key and the prior values read here.
							// They are passed with the new values to the update.
							DataRow updateBsMoProgWp = DataRowImpl.create();
							updateBsMoProgWp.setObject("old_org_code",
									bsMoProgWpDataRow.getObject("org_code"));
							updateBsMoProgWp.setObject("old_mo_code",
									bsMoProgWpDataRow.getObject("mo_code"));
							updateBsMoProgWp.setObject("old_seq",
									bsMoProgWpDataRow.getObject("seq"));
							BigDecimal wpClqty = rpInfo
									.getNumeric("rp_lb_qty");
							BigDecimal oldWpClQty = bsMoProgWpDataRow
									.getNumeric("wp_clqty");
							// Example: wp_tqty 100 and rp_lb_qty 5 give 95. The same quantity is
							// then added to wp_clqty, so 2 becomes 7.
							BigDecimal wpTqty = NumberUtils.subtract(
									bsMoProgWpDataRow.getNumeric("wp_tqty"),
									wpClqty);
							if (!wpCur.getString("mo_tpwp_id").equals(
									rpInfo.getString("mo_tpwp_id"))) {
								// 非当前工序
								updateBsMoProgWp.setObject("old_wp_tqty",
										bsMoProgWpDataRow.getObject("wp_tqty"));
								updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);
							}
							// The result decides which counter is taken back. 1 lowers the passed
							// count, 0 lowers the scrap count, and an empty or other value changes
							// only the to-do and collected counts.
							if (wpCur.existsAndNotEmpty("wp_rs") && wpCur.getInt("wp_rs") == 1) {
								// 若没有跳点则扣减首次合格数
								if (null == mesMoLbclDtDataRow) {
									BigDecimal wpFpsqty = NumberUtils.subtract(
											bsMoProgWpDataRow
													.getNumeric("wp_fpsqty"),
											wpClqty);
									updateBsMoProgWp.setObject("old_wp_fpsqty",
											bsMoProgWpDataRow
													.getObject("wp_fpsqty"));
									updateBsMoProgWp.setNumeric("wp_fpsqty",
											wpFpsqty);
								}
								BigDecimal wpPsqty = NumberUtils.subtract(
										bsMoProgWpDataRow
												.getNumeric("wp_psqty"),
										wpClqty);
								updateBsMoProgWp.setObject("old_wp_psqty",
										bsMoProgWpDataRow.getObject("wp_psqty"));
								updateBsMoProgWp.setNumeric("wp_psqty",
										wpPsqty);
							} else if (wpCur.existsAndNotEmpty("wp_rs")&& wpCur.getInt("wp_rs") == 0) {
								// 扣减报废数
								BigDecimal wpNgqty = NumberUtils.subtract(
										bsMoProgWpDataRow
												.getNumeric("wp_ngqty"),
										wpClqty);
								updateBsMoProgWp.setObject("old_wp_ngqty",
										bsMoProgWpDataRow.getObject("wp_ngqty"));
								updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
							}
							updateBsMoProgWp.setObject("old_wp_clqty",
									oldWpClQty);
							updateBsMoProgWp.setNumeric("wp_clqty",
									NumberUtils.add(oldWpClQty, wpClqty));
							masterDaoHelper.updateTable("bs_mo_prog_wp",
									updateBsMoProgWp);
							DataRow mesMoLbClDtAdd = DataRowImpl.create();
							mesMoLbClDtAdd.setString("lbcl_id",
									mesMoLbclDto.getString("lbcl_id"));
							mesMoLbClDtAdd.setString("lb_code",
									params.getString("lb_code"));
							// The sequence is the 1-based index in the query result, not a running
							// count of inserted details. If rows 0 and 2 are recorded, they get 1
							// and 3.
							mesMoLbClDtAdd.setLong("cl_tpwp_seq", (i + 1));
							mesMoLbClDtAdd.setString("cl_mo_tpwp_id",
									wpCur.getString("mo_tpwp_id"));
							mesMoLbClDtAdd.setString("cl_dev_code",
									wpCur.getString("dev_code"));
							mesMoLbClDtAdd.setString("cl_wu_code",
									wpCur.getString("wu_code"));
							mesMoLbClDtAdd.setString("lbwp_id",
									wpCur.getString("lbwp_id"));
							masterDaoHelper
									.insertTable("mes_mo_lbcl_dt", mesMoLbClDtAdd);
							mesMoLbclDtList.add(mesMoLbClDtAdd);
						} else {
							// 当前航检工序
							String wuCode = wpCur.getString("wu_code");
							DataRow bsMoProgWpDataRow = masLbScanCheckService
									.getWpProg(moInfo, wpCur, wuCode);
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("lb_code",
									wpCur.getString("lb_code"));
							dataRow.setString("cl_mo_tpwp_id",
									wpCur.getString("mo_tpwp_id"));
							String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
									+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
							masterDaoHelper
									.selectOne(clSql, dataRow);
							// For the position under inspection, only the collected count grows.
							// The to-do, passed and scrap counts are left unchanged.
							DataRow updateBsMoProgWp = DataRowImpl.create();
							updateBsMoProgWp.setObject("old_org_code",
									bsMoProgWpDataRow.getObject("org_code"));
							updateBsMoProgWp.setObject("old_mo_code",
									bsMoProgWpDataRow.getObject("mo_code"));
							updateBsMoProgWp.setObject("old_seq",
									bsMoProgWpDataRow.getObject("seq"));
							BigDecimal wpClqty = rpInfo
									.getNumeric("rp_lb_qty");
							BigDecimal oldWpClQty = bsMoProgWpDataRow
									.getNumeric("wp_clqty");

							updateBsMoProgWp.setObject("old_wp_clqty",
									oldWpClQty);
							updateBsMoProgWp.setNumeric("wp_clqty",
									NumberUtils.add(oldWpClQty, wpClqty));
							masterDaoHelper.updateTable("bs_mo_prog_wp",
									updateBsMoProgWp);
						} 
					} 
					// The loop stops after handling the step whose wp_code matches the target
					// position, so only steps from the newest record back to that position are
					// adjusted. This check sits inside the non-NG branch, so a matching NG rework
					// row does not stop the loop.
					if (wpCur.getString("wp_code").equals(
							moWp.getString("wp_code"))) {
						break;
					}
				}
			}
			// The header is inserted whenever this branch runs, even if no detail row was added.
			// Its list holds the details inserted above.
			masterDaoHelper.insertTable("mes_mo_lbcl",
					mesMoLbclDto);
		}
	}

	/**
	 * 航检时条码扣除累积数据并累积批自检跳过工序，或者重新提交时跳过数据。
	 * 
	 * @param params
	 */
	public void upRpWpProgCur(DataRow params) {
		// 检查
		DataRow rpInfo = checkHelper.checkData("mas_rp_hd", params, 1L);
		
		DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
		DataRow rpFirst = wpInfo.getObject("rp_info", DataRow.class);

		// 获取当前进度位置信息
		DataRow moWp = checkHelper.checkData("bs_mo_tpwp_mas", params,
				1L);
		// 检查条码信息
		 checkHelper.checkData("mes_mo_lb", rpInfo,
				1L);
		DataRow moInfo = checkHelper.checkData("bs_mo",
				params, 1L);

		// 判断 当前扫条码位置<=航检计划位置
		if (wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
			// 判断条码为同一工单且非本次条码,在此位置上(不需要在此位置上自检)，或者是 ：
			// 1) 批自检 2) 跳点提前报
			String sql = "select m.*,N'y' self_lbwp,a.is_ngdeal_wp,a.tp_seq from mes_mo_lbwp m\n"
					+ " left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n"
					+ " left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n"
					+ " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and \n"
					+ " ((b.lb_work_type = 2 and m.mo_tpwp_id <>:mo_tpwp_id) or a.is_bat_qc = 'y' or a.is_tf_lb = 'y' \n"
					+ " or (b.lb_work_type = 3 and m.mo_tpwp_id = :mo_tpwp_id)) \n"
					+ " and b.rp_code is null and m.created_date <= :created_date \n"
					+ " order by  case when lbwp_pedate is not null then lbwp_pedate else lbwp_pbdate END desc,a.tp_seq desc, wp_rs desc";
			// Rows are matched with m.created_date instead of the start date, using the parameters
			// of the record header.
			DataTable table = masterDaoHelper.select(sql, rpInfo);

			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < table.size(); i++) {
				DataRow wpCur = table.get(i);
				if (!map.containsKey(wpCur.getString("wp_code"))) {
					map.put(wpCur.getString("wp_code"), "y");
					if (!wpCur.getString("mo_tpwp_id").equals(
							rpInfo.getString("mo_tpwp_id"))) {
						// 非当前航检工序
						String wuCode = wpCur.getString("wu_code");
						DataRow bsMoProgWpDataRow = masLbScanCheckService
								.getWpProg(moInfo, wpCur, wuCode);
						DataRow dataRow = DataRowImpl.create();
						dataRow.setString("lb_code", wpCur.getString("lb_code"));
						dataRow.setString("cl_mo_tpwp_id",
								wpCur.getString("mo_tpwp_id"));
						String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
								+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
						DataRow mesMoLbclDtDataRow = masterDaoHelper.selectOne(
								clSql, dataRow);
						DataRow updateBsMoProgWp = DataRowImpl.create();
						updateBsMoProgWp.setObject("old_org_code",
								bsMoProgWpDataRow.getObject("org_code"));
						updateBsMoProgWp.setObject("old_mo_code",
								bsMoProgWpDataRow.getObject("mo_code"));
						updateBsMoProgWp.setObject("old_seq",
								bsMoProgWpDataRow.getObject("seq"));
						BigDecimal wpClqty = rpInfo.getNumeric("rp_lb_qty");
						BigDecimal oldWpClQty = bsMoProgWpDataRow
								.getNumeric("wp_clqty");
						BigDecimal wpTqty = NumberUtils.subtract(
								bsMoProgWpDataRow.getNumeric("wp_tqty"),
								wpClqty);
						if (!wpCur.getString("mo_tpwp_id").equals(
								rpInfo.getString("mo_tpwp_id"))) {
							// 非当前工序
							updateBsMoProgWp.setObject("old_wp_tqty",
									bsMoProgWpDataRow.getObject("wp_tqty"));
							updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);
						}
						// 1 lowers the passed count, and the first-pass count too when no earlier
						// change detail exists. 0 lowers the scrap count.
						if (wpCur.existsAndNotEmpty("wp_rs") && wpCur.getInt("wp_rs") == 1) {
							// 若没有跳点则扣减首次合格数
							if (null == mesMoLbclDtDataRow) {
								BigDecimal wpFpsqty = NumberUtils.subtract(
										bsMoProgWpDataRow
												.getNumeric("wp_fpsqty"),
										wpClqty);
								updateBsMoProgWp.setObject("old_wp_fpsqty",
										bsMoProgWpDataRow.getObject("wp_fpsqty"));
								updateBsMoProgWp.setNumeric("wp_fpsqty",
										wpFpsqty);
							}
							BigDecimal wpPsqty = NumberUtils.subtract(
									bsMoProgWpDataRow.getNumeric("wp_psqty"),
									wpClqty);
							updateBsMoProgWp.setObject("old_wp_psqty",
									bsMoProgWpDataRow.getObject("wp_psqty"));
							updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);
						} else if (wpCur.existsAndNotEmpty("wp_rs")&& wpCur.getInt("wp_rs") == 0) {
							// 扣减报废数
							BigDecimal wpNgqty = NumberUtils.subtract(
									bsMoProgWpDataRow.getNumeric("wp_ngqty"),
									wpClqty);
							updateBsMoProgWp.setObject("old_wp_ngqty",
									bsMoProgWpDataRow.getObject("wp_ngqty"));
							updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
						}
						updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
						updateBsMoProgWp.setNumeric("wp_clqty",
								NumberUtils.add(oldWpClQty, wpClqty));
						masterDaoHelper.updateTable("bs_mo_prog_wp",
								updateBsMoProgWp);
					} else {
						// 当前航检工序
						String wuCode = wpCur.getString("wu_code");
						DataRow bsMoProgWpDataRow = masLbScanCheckService
								.getWpProg(moInfo, wpCur, wuCode);
						DataRow dataRow = DataRowImpl.create();
						dataRow.setString("lb_code", wpCur.getString("lb_code"));
						dataRow.setString("cl_mo_tpwp_id",
								wpCur.getString("mo_tpwp_id"));
						String clSql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n"
								+ " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
						masterDaoHelper.selectOne(
								clSql, dataRow);
						DataRow updateBsMoProgWp = DataRowImpl.create();
						updateBsMoProgWp.setObject("old_org_code",
								bsMoProgWpDataRow.getObject("org_code"));
						updateBsMoProgWp.setObject("old_mo_code",
								bsMoProgWpDataRow.getObject("mo_code"));
						updateBsMoProgWp.setObject("old_seq",
								bsMoProgWpDataRow.getObject("seq"));
						BigDecimal wpClqty = rpInfo.getNumeric("rp_lb_qty");
						BigDecimal oldWpClQty = bsMoProgWpDataRow
								.getNumeric("wp_clqty");

						updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
						updateBsMoProgWp.setNumeric("wp_clqty",
								NumberUtils.add(oldWpClQty, wpClqty));
						masterDaoHelper.updateTable("bs_mo_prog_wp",
								updateBsMoProgWp);
					} // end if
				} // end if
				// Stop after the target position's wp_code. Here the check runs for every row,
				// including rows already skipped by the map.
				if (wpCur.getString("wp_code").equals(
						moWp.getString("wp_code"))) {
					break;
				}
			}
		}
	}
}
