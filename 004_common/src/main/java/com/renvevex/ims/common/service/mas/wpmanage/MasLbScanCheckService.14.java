package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {
	
	@Autowired
	private BsService bsService;
	// 生产批次管理服务
	@Autowired
	private MesMoLbService mesMoLbService;

	// 检查转换批次
	public void checkTransLbs(DataRow mesWpContext) {
		// 工单数据
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		// 工序数据
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// 是否是转换批（来自：工序表）
		if(wpInfo.getString("is_tf_lb").equals("y") && mesWpContext.getInt("wp_rs") == 1){
			// 新批次类型为空的时候报错
			if(wpInfo.existsAndIsEmpty("new_lbtype_code")){
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0888", new Object[]{wpInfo.getString("wp_code")}));
			}
			// 工序类型为3时，当前批次量不得小于标准批量
			if(mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 3){
				// 当前批次
				DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
				// 循环当前批次
				for(DataRow curLb : curLbDataTable.getRows()){
					// Process type 3 rejects any current batch whose lb_qty is below lb_stdqty. A
					// quantity equal to the standard passes.
					if(NumberUtils.greater(wpInfo.getNumeric("lb_stdqty"), curLb.getNumeric("lb_qty"))){
						throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1102", new Object[]{wpInfo.getString("wp_code"),
								curLb.getNumeric("lb_qty")}));
					}
				}
			}
			// 需要检查的新批次
			if(mesWpContext.existsAndNotEmpty("new_lbs")){
				// 新批次数据表
				DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
				// 新批次代码数据集合
				List<String> lbCodeList = newLbDataTable.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());

				// 查询批次类型数据
				DataRow bsLbtypeDataRow = new DataRowImpl();
				bsLbtypeDataRow.setString("model_code", "bs_lbtype");
				bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
				bsLbtypeDataRow.setString("lbtype_code", wpInfo.getString("new_lbtype_code"));
				bsLbtypeDataRow.setLong("check_type", 1L);
				// The looked-up type row replaces the request row. Its lb_crt_type picks the
				// branch taken for codes that have no stored batch.
				bsLbtypeDataRow = this.checkHelper.checkData(bsLbtypeDataRow);
				// 分割批次列表
				List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
				// 工单批次数据
				DataTable dataTable = new DataTable();
				for(List<String> grp : grpList){
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", moInfo.getString("org_code"));
					dataRow.setString("mo_code", moInfo.getString("mo_code"));
					dataRow.setObject("lb_code", grp);
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					// The date window runs from the work order's creation to one day past server
					// time. Batches created before the work order are not matched.
					dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
					
					String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, " +
							"lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, " +
							"src_lb_code, org_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, " +
							"cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, is_print, print_user, " +
							"print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, remark\n" + 
							" from mes_mo_lb m\n" + 
							" where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";
					DataTable grpDataTable = this.masterDaoHelper.select(sql, dataRow);
					dataTable.addRows(grpDataTable.getRows());
				}

				// 遍历新批次列表检查数据
				List<DataRowImpl> newLbs = newLbDataTable.getRows();
				// An index loop is used because each entry is replaced in place at the end of the
				// pass.
				for(int i = 0; i < newLbs.size(); i++){
					// 新批次号
					String lbCode = newLbs.get(i).getString("lb_code");
					// 新批次号生产批次数据
					List<DataRowImpl> temp = dataTable.stream().filter(m -> m.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
					DataRowImpl newLbDb = null;
					// 存在，则取第一个对象
					if(temp.size() > 0){
						// If the window holds several rows with the same lb_code, the first one is
						// used.
						newLbDb = temp.get(0);
					}
					// 不存在时
					if(newLbDb == null){
						// 批次创建类型为3时
						if(bsLbtypeDataRow.getInt("lb_crt_type") == 3){
							// 校验外部批次号
							if(wpInfo.existsAndNotEmpty("olbrule_code")){
								// 外部批次
								DataRow dataRow = DataRowImpl.create();
								dataRow.setString("aorg_code", moInfo.getString("org_code"));
								dataRow.setString("aolbrule_code", wpInfo.getString("olbrule_code"));
								dataRow.setString("alabel_id", lbCode);
								this.bsService.bsCheckOllabel(dataRow);
							}
							// 单机作业时校验新批次的入库完工情况
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", moInfo.getString("org_code"));
							dataRow.setString("mo_code", moInfo.getString("mo_code"));
							// 是否单机作业
							if(mesWpContext.existsAndNotEmpty("is_single_use") && "y".equals(mesWpContext.getString("is_single_use"))){
								DataRowImpl lbDataRow = new DataRowImpl();
								lbDataRow.setString("lb_code", lbCode);
								DataTable lbDataTable = new DataTable();
								lbDataTable.add(lbDataRow);
								// 设置参数
								dataRow.setObject("lb_list",lbDataTable);
								this.mesMoLbService.mesMoLbImpCheckPhase(dataRow);
							}
							// This placeholder stands in for a batch not yet stored. It has zero
							// quantity, lb_stdqty as the initial quantity, wp_rs 99 and is_exist
							// "n", so the checks below treat it like a stored row.
							newLbDb = new DataRowImpl();
							String sql = "select 1 from bs_lb_unichk where lb_code =:lb_code";
							dataRow = DataRowImpl.create();
							dataRow.setString("lb_code", lbCode);
							// The uniqueness record is attached only when the code is not yet
							// registered. It reuses the row already holding lb_code and adds the
							// work order and "mes" as the requester.
							if(!this.masterDaoHelper.hasData(sql, dataRow)){
								dataRow.setString("req_doc_code", moInfo.getString("mo_code"));
								dataRow.setString("req_sys_code", "mes");
								newLbDb.setObject("bs_lb_unichk", dataRow);
							}
							newLbDb.setString("org_code", mesWpContext.getString("org_code"));
							newLbDb.setString("mo_code", mesWpContext.getString("mo_code"));
							newLbDb.setString("lb_code", lbCode);
							newLbDb.setNumeric("init_lb_qty", wpInfo.getNumeric("lb_stdqty"));
							newLbDb.setNumeric("lb_qty", BigDecimal.ZERO);
							// The type is taken from the looked-up type row, not from the process.
							newLbDb.setString("lbtype_code", bsLbtypeDataRow.getString("lbtype_code"));
							newLbDb.setInt("wp_rs", 99);
							newLbDb.setString("lb_grp", null);
							newLbDb.setString("mo_tpwp_id", null);
							newLbDb.setString("next_mo_tpwp_id", null);
							newLbDb.setInt("ng_judge_type", 0);
							newLbDb.setNumeric("wp_rp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_mj_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_sp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_rw_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_pt_qty", BigDecimal.ZERO);
							newLbDb.setInt("et_side", 0);
							newLbDb.setInt("track_num", 0);
							newLbDb.setString("is_tf_lb", "n");
							newLbDb.setString("is_print", "n");
							newLbDb.setString("is_sdcl", "n");
							newLbDb.setString("is_chg_lb", "n");
							newLbDb.setString("is_split_lb", "n");
							newLbDb.setString("is_wp_cmp", "n");
							// 是否整包批次取自上下文
							if(mesWpContext.existsAndNotEmpty("is_cpx_pack") && "y".equals(mesWpContext.getString("is_cpx_pack"))){
								newLbDb.setString("is_cpx_pack", "y");
							}else{
								newLbDb.setString("is_cpx_pack", "n");
							}
							newLbDb.setString("is_exist", "n");
						}else{
							// 是否整包批次
							if(mesWpContext.notExists("is_cpx_pack") 
									|| "n".equals(mesWpContext.getString("is_cpx_pack"))){
								// lb_code is written into the caller's context so the error
								// message can name the batch.
								mesWpContext.setString("lb_code", lbCode);
								throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesWpContext, 
										new String[]{"org_code", "mo_code", "lb_code"}));
							}
							newLbDb = new DataRowImpl();
							newLbDb.setString("org_code", mesWpContext.getString("org_code"));
							newLbDb.setString("mo_code", mesWpContext.getString("mo_code"));
							newLbDb.setString("lb_code", lbCode);
							newLbDb.setNumeric("init_lb_qty", wpInfo.getNumeric("lb_stdqty"));
							newLbDb.setNumeric("lb_qty", BigDecimal.ZERO);
							newLbDb.setString("lbtype_code", bsLbtypeDataRow.getString("lbtype_code"));
							newLbDb.setInt("wp_rs", 99);
							newLbDb.setString("lb_grp", null);
							newLbDb.setString("mo_tpwp_id", null);
							newLbDb.setString("next_mo_tpwp_id", null);
							newLbDb.setInt("ng_judge_type", 0);
							newLbDb.setNumeric("wp_rp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_mj_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_sp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_rw_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_pt_qty", BigDecimal.ZERO);
							newLbDb.setInt("et_side", 0);
							newLbDb.setInt("track_num", 0);
							newLbDb.setString("is_tf_lb", "n");
							newLbDb.setString("is_print", "n");
							newLbDb.setString("is_sdcl", "n");
							newLbDb.setString("is_chg_lb", "n");
							newLbDb.setString("is_split_lb", "n");
							newLbDb.setString("is_wp_cmp", "n");
							// 是否整包批次取自上下文
							if(mesWpContext.existsAndNotEmpty("is_cpx_pack") && "y".equals(mesWpContext.getString("is_cpx_pack"))){
								newLbDb.setString("is_cpx_pack", "y");
							}else{
								newLbDb.setString("is_cpx_pack", "n");
							}
							newLbDb.setString("is_exist", "n");
						}
					}
					
					// 如果新批次号不为空，且不等于批次号，则报错
					if (newLbDb.existsAndNotEmpty("new_lb_code")
							&& (!newLbDb.getString("new_lb_code").equals(newLbDb.getString("lb_code")))) {
						
						String newLbCode = newLbDb.getString("new_lb_code");
						// "-" means the real new codes are in mes_mo_tflb, excluding source types
						// 2 and 3. If no row is found, "-" itself appears in the message.
						if("-".equals(newLbCode)) {
							String sql = "select new_lb_code from mes_mo_tflb\n" + 
							" where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
							DataTable mesMoTflbDataTable = this.masterDaoHelper.select(sql, newLbDb.asMap());
							if(mesMoTflbDataTable.isNotEmpty()) {
								List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code")).collect(Collectors.toList());
								// The message names at most three codes. For example, five rows
								// give "A,B,C".
								if(newLbCodeList.size() > 3) newLbCodeList = newLbCodeList.subList(0, 3);
								newLbCode = String.join(",", newLbCodeList);
							}
						}
						
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806",
								new Object[] {newLbDb.getString("lb_code"), newLbCode }));
					}
					// 批次类型不为给定的新批次类型
					if (!(newLbDb.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code")))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846",
								new Object[] { newLbDb.getString("lb_code") }));
					}
					// 存在生产工序，且与当前工序不一致
					if(newLbDb.existsAndNotEmpty("mo_tpwp_id") && !(newLbDb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")))){
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0847", new Object[]{newLbDb.getString("lb_code")}));
					}
					// 工序类型为4时，校验新批次的在制值与工序标准批量
					if(mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 4){
						BigDecimal newLbQty = newLbDb.getNumeric("lb_qty");
						BigDecimal otherCpxPackQty = BigDecimal.ZERO;
						if("y".equals(newLbDb.getString("is_cpx_pack"))){
							// 新批次在其他工单的整包批次量
							String sql = "select mo_code, lb_qty from mes_mo_lb\n" + 
									" where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_tf_lb = 'n'";
							DataTable cpxLbDataTable = this.masterDaoHelper.select(sql, newLbDb.asMap());
							if(cpxLbDataTable.isNotEmpty()){
								for(DataRow cpxLb : cpxLbDataTable.getRows()){
									otherCpxPackQty = NumberUtils.add(cpxLb.getNumeric("lb_qty"), otherCpxPackQty);
								}
							}
						}
						// 汇总在制值大于等于标准批量
						if(NumberUtils.greaterEqual(NumberUtils.add(newLbQty, otherCpxPackQty), wpInfo.getNumeric("lb_stdqty"))){
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0848", new Object[]{newLbDb.getString("lb_code")}));
						}
						// 加上当前批次后，汇总在制值大于标准批量
						if(mesWpContext.existsAndNotEmpty("cur_lbs")){
							// 当前批次的在制值总额
							BigDecimal curLbQty = BigDecimal.ZERO;
							// 当前批次数据
							DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
							for(DataRow curLb : curLbDataTable.getRows()){
								curLbQty = NumberUtils.add(curLb.getNumeric("lb_qty"), curLbQty);
							}
							// Adding the current batches may reach the standard but not exceed it.
							// With a standard of 100, new 60 plus current 40 passes, while new 60
							// plus current 41 fails.
							if(NumberUtils.greater(NumberUtils.add(newLbQty, otherCpxPackQty, curLbQty), wpInfo.getNumeric("lb_stdqty"))){
								throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1185", new Object[]{newLbDb.getString("lb_code"), wpInfo.getNumeric("lb_stdqty")}));
							}
						}
					}
					// 新批次重新赋值
					newLbs.set(i, newLbDb);
				}
				// 检查新批次
				this.checkNewLb(moInfo, newLbs);
			}

		}
	}
	
	// 检查新批次
	private void checkNewLb(DataRow moInfo, List<DataRowImpl> newLbs){
		// 没有新批次时不检查
		if(newLbs.size() == 0){
			return;
		}
		// 重复合批
		String sql1 = "select lb_code from mes_mo_sin_lb\n" + 
				" where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
		String sql2 = "select lb_code from mes_mo_sin_lb\n" + 
				" where org_code =:org_code and mo_code =:mo_code and ext_lb_code in (:lb_code) and created_date between :before_date and :after_date";
		List<String> lbCodeList = newLbs.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList());
		// 分割批次列表
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", moInfo.getString("org_code"));
		dataRow.setString("mo_code", moInfo.getString("mo_code"));
		dataRow.setDate("before_date", moInfo.getDate("created_date"));
		dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
		// 按批次号检查
		for(List<String> grp : grpList){
			// One parameter row is reused for every group, and only lb_code changes between
			// groups.
			dataRow.setObject("lb_code", grp);
			DataTable dataTable = this.masterDaoHelper.select(sql1, dataRow);
			if(dataTable.isNotEmpty()){
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0836", new Object[]{dataTable.get(0).getString("lb_code")}));
			}
			// 按外部批次号检查
			dataTable = this.masterDaoHelper.select(sql2, dataRow);
			if(dataTable.isNotEmpty()){
				// For an ext_lb_code match, the message shows the row's lb_code, not the external
				// code.
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0836", new Object[]{dataTable.get(0).getString("lb_code")}));
			}
		}

	}
	
	// 获取工单工序所在工作单元
	public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode){
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", moInfo.getString("org_code"));
		dataRow.setString("mo_code", moInfo.getString("mo_code"));
		dataRow.setString("pl_code", moInfo.getString("pl_code"));
		dataRow.setString("wp_code", wpInfo.getString("wp_code"));
		dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		
		String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" + 
				" from bs_wu b\n" + 
				" where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";
		if("y".equals(wpInfo.getString("is_ngdeal_wp"))){
			sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" + 
				" from bs_wu b\n" + 
				" where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";
		}
		DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
		// With a single candidate, an empty wuCode accepts it. A non-empty wuCode must match it
		// exactly.
		if(dataTable.isNotEmpty() && dataTable.size() == 1){
			if(StringUtils.isNotEmpty(wuCode) 
					&& !dataTable.getRows().get(0).getString("wu_code").equals(wuCode)){
				DataRow temp = DataRowImpl.create();
				temp.setString("mo_code", moInfo.getString("mo_code"));
				temp.setString("wp_code", wpInfo.getString("wp_code"));
				temp.setString("wu_code", wuCode);
				throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
			}
			return dataTable.getRows().get(0);
		}else if(dataTable.getRows().size() > 1){
			// 没有工作单元信息
			if(StringUtils.isEmpty(wuCode)){
				// With several candidates and no wuCode, an error is raised only when is_bat_qc is
				// "n". Otherwise the first row is returned.
				if("n".equals(wpInfo.getString("is_bat_qc"))){
					throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", 
							new Object[]{this.messageHelper.getColumn("wu_code")}));
				}
				return dataTable.getRows().get(0);
			}
			// With several candidates, a given wuCode must match exactly one of them.
			List<DataRow> bsWuList = (List)dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
			if(bsWuList.size() == 0){
				// The error message depends on whether is_wp_need is filled.
				if(wpInfo.existsAndNotEmpty("is_wp_need")){
					throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1157", new Object[]{wuCode, wpInfo.getString("wp_code")}));
				}else{
					DataRow temp = DataRowImpl.create();
					temp.setString("mo_code", moInfo.getString("mo_code"));
					temp.setString("wp_code", wpInfo.getString("wp_code"));
					temp.setString("wu_code", wuCode);
					throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
				}
			}else if(bsWuList.size() == 1){
				return bsWuList.get(0);
			}
		}
		// null is returned when there are no candidates, or when wuCode matches more than one.
		return null;
	}
	
	// 获取设备
	public DataRow getDevByWu(DataRow wuInfo){
		if(null != wuInfo){
			String sql = "select org_code, dmd_code, dev_code, dev_name, pt_code, pl_code, wu_code, dev_stat, iot_dev_code from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
			DataTable dataTable = this.masterDaoHelper.select(sql, wuInfo);
			if(dataTable.isNotEmpty() && dataTable.size() == 1){
				return dataTable.get(0);
			}
		}
		return null;
	}

}
