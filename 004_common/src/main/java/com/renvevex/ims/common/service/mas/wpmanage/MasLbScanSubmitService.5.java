package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 生产作业-卷标扫描 提交实现类
 */
@Service
public class MasLbScanSubmitService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private MasLbScanCheckService masLbScanCheckService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	/**
	 * 标签使用 检测工单物料及物料包装
	 *
	 * @param mesWpContext 工位上下文
	 */
	public void checkMoMtrl(DataRow mesWpContext) {
		// 返工作业不处理
		if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
			return;
		}
		List<DataRow> useMtrlList = getFinalLbList(mesWpContext, true, true);
		if (useMtrlList.size() < 1) {
			return;
		}
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// Phase type 2 continues only when checkSmtDevBjoint passes.
		if (moInfo.getInt("phase_type") == 2 && !checkSmtDevBjoint(moInfo)) {
			return;
		}
		// Without relation_wps the loop never runs and no table is written.
		List<DataRow> tpwpDbList = new ArrayList<>(); // 标签关联工序 ("relation_wps")
		if (mesWpContext.existsAndNotEmpty("relation_wps")) {
			tpwpDbList = mesWpContext.getObject("relation_wps", List.class);
		}
		List<DataRowImpl> bsMoMtrllocList = getMoMtrllocsByMo(moInfo);
		List<DataRow> mesMoMtrlLdParams = new ArrayList<>(); // 工单物料卷标
		List<DataRow> bsLpnStockParams = new ArrayList<>(); // 卷标库存
		List<DataRow> bsMnLpnParams = new ArrayList<>(); // 卷标信息
		List<DataRow> msdParams = new ArrayList<>(); // MSD
		List<BsLogDto> bsLogList = new ArrayList<>();
		List<DataRow> mesMoTraceMtrlList = new ArrayList<>(); // 工单消耗物料使用登记明细
		for (int i = 0; i < tpwpDbList.size(); i++) {  // 循环工单工序，可能有多工序均为同一个工序工位
			DataRow bsMoTpwpDataRow = tpwpDbList.get(i);
			// The work order is skipped as finished when cal_res_type is 1 and mo_stat is 4. For
			// any other cal_res_type it is skipped only when cal_res_type is 2 and the process
			// step's wp_stat is 4.
			DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
			// 工单或工序已完成时不处理
			if (moInfo.getInt("cal_res_type") == 1 ? moInfo.getInt("mo_stat") != 4
					: (moInfo.getInt("cal_res_type") != 2 || null == bsMoProgWpDataRow || bsMoProgWpDataRow.getInt("wp_stat") != 4)) {
				String wuCode = bsMoProgWpDataRow.getString("wu_code");
				// Only the row for the current step keeps wu_code; other rows pass null.
				if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
					wuCode = null; // 预设的不属于当前工序的工序的预设的标签，不限制工作循环
				}
				// 工单当前工序预设卷标
				List<DataRowImpl> mesMoMtrlLdList = masLbScanCheckService.getMoMtrlLdsByMo(moInfo, bsMoTpwpDataRow, wuCode);
				if (mesMoMtrlLdList.size() == 0) {
					continue;
				}
				if (mesMoMtrlLdList != null && mesMoMtrlLdList.size() > 0) {
					//过滤掉需要检验点的检验点失败的卷标
					Iterator<DataRowImpl> iterator = mesMoMtrlLdList.iterator();
					while (iterator.hasNext()) {
						DataRow mesMoMtrlLdDataRow = iterator.next();
						String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
						int ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
						if (isLdQc.equals("y") && ldQcQlty == 0) {
							iterator.remove();
						}
					}
				}
				List<String> lbCodeList = useMtrlList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
				// 代扣卷标且只使用一个卷标时，改用当前卷标查询
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1) {
					lbCodeList.clear();
					DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
					List<String> tfLbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
					lbCodeList.addAll(tfLbCodeList);
				}
				// 分批次查询
				List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
				DataTable dataTable = new DataTable();
				for (List<String> grp : grpList) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", wpInfo.getString("org_code"));
					dataRow.setString("mo_code", wpInfo.getString("mo_code"));
					dataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
					dataRow.setObject("lb_code", grp);
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					// The window runs from the work order's creation to one day past server time,
					// so rows stamped slightly ahead still match.
					dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					String sql = "select lb_code from mes_mo_lbcl_dt mmld\n" +
							" where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
					DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
					dataTable.addRows(grpDataTable.getRows());
				}
				BigDecimal revokeQty = BigDecimal.ZERO; //反扣卷标明细数量
				// revokeQty stays zero unless the single-label is_tf_lb case found rows. It then
				// sums lb_qty of the current labels already recorded for this step, for example
				// 100 + 50 = 150.
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1 && dataTable.isNotEmpty()) {
					lbCodeList = dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
					DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
					List<String> finalLbCodeList = lbCodeList;
					List<DataRow> temp = curLbDataTable.stream().filter(mesMoLb1 -> finalLbCodeList.contains(mesMoLb1.getString("lb_code"))).collect(Collectors.toList());
					if (temp.size() > 0) {
						for (DataRow curLb : temp) {
							revokeQty = NumberUtils.add(revokeQty, curLb.getNumeric("lb_qty"));
						}
					}
				}
				if (dataTable.isNotEmpty()) { //存在在mes_mo_lbcl_dt表，过滤掉，不进行消耗处理
					lbCodeList = dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
					List<String> finalLbCodeList = lbCodeList;
					List<DataRow> temp = useMtrlList.stream().filter(mesMoLb1 -> !finalLbCodeList.contains(mesMoLb1.getString("lb_code"))).collect(Collectors.toList());
					// When every used label is already recorded for this step, nothing is consumed
					// for it.
					if (temp.size() >= 1) {
						produceDedCutMtrlLd(moInfo, temp, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList, mesMoMtrlLdParams,
								bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);
					}
				} else {
					produceDedCutMtrlLd(moInfo, useMtrlList, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList, mesMoMtrlLdParams,
							bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);
				}
			}
		}
		// 更新预设卷标使用结果信息
		if (mesMoMtrlLdParams.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_mtrl_ld", mesMoMtrlLdParams);
		}
		if (bsLpnStockParams.size() > 0) {
			masterDaoHelper.updateTable("bs_lpn_stock", bsLpnStockParams);
		}
		if (bsMnLpnParams.size() > 0) {
			masterDaoHelper.updateTable("bs_mn_lpn", bsMnLpnParams);
		}
		if (bsLogList.size() > 0) {
			bsService.insertBsLog(bsLogList);
		}
		if (mesMoTraceMtrlList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_trace_mtrl", mesMoTraceMtrlList);
		}
		if (msdParams.size() > 0) {  // 处理已拆包卷标
			// Each MSD row is checked before its packet use is saved.
			for (DataRow msdDataRow : msdParams) {
				wmsMsdManageService.disposeCheckPacketLpn(msdDataRow); //检查包装记录，确认包装是否可以使用
				wmsMsdManageService.disposeSaveLpnPacket(msdDataRow); //保存包装记录被使用
			}
		}
	}

}
