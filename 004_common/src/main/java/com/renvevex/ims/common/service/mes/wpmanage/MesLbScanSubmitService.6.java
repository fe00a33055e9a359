package com.renvevex.ims.common.service.mes.wpmanage;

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

@Service
public class MesLbScanSubmitService extends BaseService {
	@Autowired
	private BsService bsService;
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;


	/**
	 * Takes the rows from new_lbs when present. Otherwise it takes each cur_lbs row followed by
	 * its grp_other_lbs rows. When excludeLbUnknown is true, rows with final_rs 99 are dropped.
	 */
	private List<DataRowImpl> getFinalLbList(DataRow mesWpContext, boolean excludeLbUnknown)
	{
		List<DataRowImpl> finalLbList = new ArrayList<>();
		if (mesWpContext.existsAndNotEmpty("new_lbs"))
		{
			DataTable newLbDataTable = (DataTable)mesWpContext.getObject("new_lbs", DataTable.class);
			for (DataRowImpl newLb : newLbDataTable.getRows())
			{
				finalLbList.add(newLb);
			}
		}
		else
		{
			DataTable curLbDataTable = (DataTable)mesWpContext.getObject("cur_lbs", DataTable.class);
			for (DataRowImpl curLb : curLbDataTable.getRows())
			{
				if (curLb.getInt("final_rs") != 99 || !excludeLbUnknown)
				{
					finalLbList.add(curLb);
				}

				// Group rows are still visited when their parent was dropped, and each one is
				// filtered on its own final_rs.
				if (curLb.existsAndNotEmpty("grp_other_lbs"))
				{
					List<DataRowImpl> lbsGrpList = (List<DataRowImpl>)curLb.getObject("grp_other_lbs", List.class);
					for (DataRowImpl curLbGrp : lbsGrpList)
					{
						if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown)
						{
							continue;
						}

						finalLbList.add(curLbGrp);
					}
				}
			}
		}

		return finalLbList;
	}

	/**
	 * Changes from every related procedure are collected first and written once after the loop,
	 * one batch per table. The method returns early for a retest, an empty label list, or
	 * phase_type 2 when checkSmtDevBjoint is false.
	 */
	private void checkMoMtrl(DataRow mesWpContext) {
		if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
			return;
		}

		List<DataRow> useMtrlList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
		//使用的标签，如果标签小于1则返回
		if (useMtrlList.size() < 1) {
			return;
		}

		DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
		if (moInfo.getInt("phase_type") == 2) {
			if (!checkSmtDevBjoint(moInfo)) {
				return;
			}
		}

		// Without relation_wps the loop does not run and nothing is written.
		List<DataRow> tpwpDbList = new ArrayList<>();
		if (mesWpContext.existsAndNotEmpty("relation_wps")) {
			tpwpDbList = (List<DataRow>) mesWpContext.getObject("relation_wps", List.class);
		}

		List<DataRowImpl> bsMoMtrllocList = this.getMoMtrllocsByMo(moInfo);  //获取生产用材料列表
		List<DataRow> mesMoMtrlLdParams = new ArrayList<>();
		List<DataRow> bsLpnStockParams = new ArrayList<>();
		List<DataRow> bsMnLpnParams = new ArrayList<>();
		List<DataRow> msdParams = new ArrayList<>();
		List<BsLogDto> bsLogList = new ArrayList<>();
		List<DataRow> mesMoTraceMtrlList = new ArrayList<>();

		for (int i = 0; i < tpwpDbList.size(); i++) {
			DataRow bsMoTpwpDataRow = tpwpDbList.get(i);  //当前工序或相关工序
			DataRow bsMoProgWpDataRow = (DataRow) wpInfo.getObject("bs_mo_prog_wp", DataRow.class);

			// 检查生产单是否已完成
			boolean flag = false;
			// With cal_res_type 1 the order status is checked, and with 2 the progress row status.
			// A value of 4 skips the procedure. Any other cal_res_type never skips.
			if (moInfo.getInt("cal_res_type") == 1) {
				if (moInfo.getInt("mo_stat") == 4) {
					flag = true;
				}
			} else if (moInfo.getInt("cal_res_type") == 2) {
				if (null != bsMoProgWpDataRow) {
					if (bsMoProgWpDataRow.getInt("wp_stat") == 4) {
						flag = true;
					}
				}
			}

			if (flag) {
				continue;
			}

			// wu_code narrows the lookup only for the current procedure. Related procedures are
			// matched without it.
			String wuCode = bsMoProgWpDataRow.getString("wu_code");
			if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
				wuCode = null;
			}

			// mes_mo_mtrl_ld
			List<DataRowImpl> mesMoMtrlLdList = mesLbScanCheckService.getMoMtrlLdsByMo(moInfo, bsMoTpwpDataRow, wuCode);
			if (mesMoMtrlLdList.size() == 0) {
				continue;
			}

			if (mesMoMtrlLdList != null && mesMoMtrlLdList.size() > 0) {
				Iterator<DataRowImpl> iterator = mesMoMtrlLdList.iterator();
				while (iterator.hasNext()) {
					DataRow mesMoMtrlLdDataRow = iterator.next();
					String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
					int ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
					// Rows that need loading inspection and have a result of 0 are left out of
					// deduction.
					if (isLdQc.equals("y") && ldQcQlty == 0) { //移除需上料检验且检验结果为0的记录
						iterator.remove();
					}
				}
			}
			List<String> lbCodeList = useMtrlList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());  //使用标签
			// When is_tf_lb is y and exactly one label is used, the lookup checks all current
			// labels instead of the used one.
			if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1) {
				lbCodeList.clear();
				DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
				List<String> tfLbCodeList = (List<String>) curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList()); //当前标签
				lbCodeList.addAll(tfLbCodeList);  
			}

			// Labels are queried in chunks of 200 to keep each IN list bounded. For example, 450
			// labels give three queries of 200, 200 and 50, and their rows are merged into one
			// table.
			List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);  //按200个一组拆分标签
			DataTable dataTable = new DataTable();
			for (List<String> grp : grpList) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", wpInfo.getString("org_code")); //机构号
				dataRow.setString("mo_code", wpInfo.getString("mo_code"));  //生产单
				dataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));  //当前工序
				dataRow.setObject("lb_code", grp);
				dataRow.setDate("before_date", moInfo.getDate("created_date"));  //生产单创建日期
				// The search window runs from the order's creation date to one day after the
				// server time.
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));  //服务器时间加一天
				String sql = "select lb_code from mes_mo_lbcl_dt mmld\n" +
						" where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
				DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
				dataTable.addRows(grpDataTable.getRows());
			}

			BigDecimal revokeQty = BigDecimal.ZERO;
			// revokeQty is the total lb_qty of the current labels that are already recorded. It
			// stays zero unless the is_tf_lb single-label case applies and records were found.
			if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) && useMtrlList.size() == 1 && dataTable.isNotEmpty()) {
				//如果工序 is_tf_lb 为 y，且当前使用标签仅为一个时
				lbCodeList = (List<String>) dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
				DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class); //当前标签
				List<String> finalLbCodeList = lbCodeList;
				List<DataRow> temp = (List<DataRow>) curLbDataTable.stream().filter(mesMoLb -> finalLbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList()); //已有记录的当前标签
				if (temp.size() > 0) { //当前标签至少一个
					for (DataRow curLb : temp) {
						revokeQty = NumberUtils.add(revokeQty, curLb.getNumeric("lb_qty"));//当前标签数量累加
					}
				}
			}

			if (mesWpContext.existsAndNotEmpty("cl_code")) {
				bsMoTpwpDataRow.setString("cl_code", mesWpContext.getString("cl_code"));
			}

			if (dataTable.isNotEmpty())
			{
				// Only used labels with no mes_mo_lbcl_dt record for the current procedure go on
				// to deduction. If every used label already has one, this procedure is skipped.
				lbCodeList = (List<String>) dataTable.stream().map(m -> m.getString("lb_code")).collect(Collectors.toList());
				List<String> finalLbCodeList = lbCodeList;

				List<DataRow> temp = useMtrlList.stream().filter(mesMoLb -> !finalLbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList()); //尚无记录的使用标签
				if (temp.size() < 1) {
					continue;
				}

				produceDedCutMtrlLd(moInfo, temp, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList,
						mesMoMtrlLdParams, bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);

			} else {
				produceDedCutMtrlLd(moInfo, useMtrlList, revokeQty, bsMoTpwpDataRow, bsMoMtrllocList, mesMoMtrlLdList,
						mesMoMtrlLdParams, bsLpnStockParams, bsMnLpnParams, bsLogList, mesMoTraceMtrlList, msdParams);
			}
		}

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

		if (msdParams.size() > 0) {
			for (DataRow msdDataRow : msdParams) {
				wmsMsdManageService.disposeCheckPacketLpn(msdDataRow);
				wmsMsdManageService.disposeSaveLpnPacket(msdDataRow);
			}
		}
	}


}
