/*
 * Automatically prepares newly received stock onto the production order linked to the receipt
 * line. autoMpToMo finds that single order and then handles each given LPN in turn. It sends each
 * LPN down the per-LPN path or the per-material path, chosen by the material's mg_type. Both paths
 * load the LPN stock and the order, then choose one of five preparation save services from
 * phase_type, include_pos and mo_type. One setMainCode helper then fills in location and main_code
 * fields. One mutable parameter row passes through the helper, the service's check method and its
 * save method, in that order, and the check result is merged into the row before the save.
 */
package com.renvevex.ims.common.service.wms.scfmmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @功能描述： 自动按物料&LPN备废料
 */
public class WmsScfmToMoMpService extends BaseService{


	/**
	 * Each of the five save services below has a check and save pair for each mode (ByMtrlForThird
	 * and ByLpnForThird), and both paths call them in the same pattern.
	 */
	@Autowired
	private WmsNotImsMpSaveService wmsNotImsMpSaveService;//无工序备料保存
	@Autowired
	private WmsReturnBackMpSaveService wmsReturnBackMpSaveService;//备料保存-退料生产
	@Autowired
	private WmsTrialProduceMpSaveService wmsTrialProduceMpSaveService;//备料保存-贴片试生产
	@Autowired
	private WmsSmtMpSaveService wmsSmtMpSaveService;//备料保存-贴片生产
	@Autowired
	private WmsUniversalMpSaveService wmsUniversalMpSaveService;//备料保存-工单二次用料
	@Autowired
	private MasMoMpSaveService masMoMpSaveService;//备料保存-普通生产
	/**
	 * Used only to ask whether two SKUs can replace each other while picking a location for SMT
	 * and MES orders.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Used only to turn phase_type and mo_type into display names for the unsupported-order
	 * exception.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 说明：收料后自动按物料或LPN备料到工单
	 */
	@MasterTransactional
	public void autoMpToMo(DataRow params,List<String> lpnIds) {

		// Requires org_code, mtrl_code and ro_code before anything is read.
		checkHelper.checkParams(params, new String[]{"org_code","mtrl_code","ro_code"},3L);

		// Loads the material master row. Its mg_type, mtrl_spcl and is_use_sku drive all later
		// branching for every LPN.
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);

		// 从配料物料计划明细表找到：生产工单编码
		String sql="select distinct mo_code from wms_ro_mtrl_dt" +
				" where ro_code =:ro_code and mtrl_code =:mtrl_code and org_code =:org_code ";

		// Collects the distinct order codes planned for this receipt and material.
		DataTable dataTable = masterDaoHelper.select(sql, params);
		// If no order is planned for this receipt and material, there is nothing to prepare, so
		// the method returns without touching any LPN.
		if(dataTable.isEmpty()) {
			return;
		}

		// Two or more distinct orders make the target ambiguous, so the whole call stops with a
		// business exception before any LPN is saved.
		if(dataTable.size()>1) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1344", params.getString("ro_code"),params.getString("mtrl_code")));
		}

		String moCode = dataTable.get(0).getString("mo_code");

		// A planned line with a blank order code is skipped quietly, the same as having no order.
		if(StringUtils.isBlank(moCode)) {
			return;
		}

		// LPNs are handled one at a time in list order. An exception on a later LPN comes after
		// earlier LPNs have already gone through their save calls. An empty list does nothing.
		for (int i = 0; i < lpnIds.size(); i++) {
			String lpnId = lpnIds.get(i);
			DataRow checkParam = DataRowImpl.create();
			//物料使用规格标识
			checkParam.setInt("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
			checkParam.setString("is_use_sku", bsMtrlRow.getString("is_use_sku"));
			checkParam.setString("org_code",params.getString("org_code"));
			checkParam.setString("lpn_id", lpnId);
			checkParam.setString("mo_code", moCode);
			// Only the last LPN carries is_update_mo = y. With three LPNs, indexes 0 and 1 get n
			// and index 2 gets y.
			checkParam.setString("is_update_mo", "n");
			checkParam.setString("over_flag", "y");
			checkParam.setString("scfm_to_mo_mp", "y");
			if(i==lpnIds.size()-1) {
				checkParam.setString("is_update_mo", "y");
			}

			// mg_type 1 means the per-LPN path. Any other value uses the per-material path.
			if(1==bsMtrlRow.getInt("mg_type")) {
				// 按lpn
				autoMpToMoForLpn(checkParam);
			}else {
				// 按物料
				autoMpToMoForMtrl(checkParam);
			}
		}
	}

	/**
	 * Per-material path. It builds the parameter row from the LPN stock, routes by the order's
	 * type and calls the matching service's ByMtrlForThird check and save.
	 */
	private void autoMpToMoForMtrl(DataRow checkParam) {

		// Loads the stock row for the LPN. Its material, quantity, type, lot and SKU feed every
		// later step.
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkParam, 1L);
		//保存备废料参数
		DataRow mpParams = DataRowImpl.create();
		// Copying checkParam carries mo_code, org_code and the flags set by the caller
		// (is_update_mo, over_flag, scfm_to_mo_mp) through to the services.
		mpParams.addAll(checkParam);
		mpParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		mpParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		//是否跳过超领校验
		mpParams.setString("is_skip_over", "n");
		//是否检查FIFO
		mpParams.setString("is_check_fifo", "n");
		//是否检查装箱状态
		mpParams.setString("is_check_bulk", "n");
		//是否检查MSD
		mpParams.setString("is_check_msd", "y");
		//是否检查时间锁
		mpParams.setString("is_check_ts_lock", "y");
		// The full LPN quantity goes into select_out_qty for every lpn_type here. Type 2 writes
		// the same value again, and other types also get split_out_qty.
		mpParams.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));


		if(2==bsLpnStockRow.getInt("lpn_type")){
			//整包出库

			mpParams.setString("pack_lpn_out_flag", "y");//按整包出库
			mpParams.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}else {
			//按数量出库
			mpParams.setString("pack_lpn_out_flag", "n");
			mpParams.setNumeric("split_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}

        mpParams.setString("is_mes","n");
		//查询工单
		DataRow bsMoRow =checkHelper.checkData("bs_mo", mpParams, 1L);
		// The order's phase_code is copied in so the services see the process step of the order.
		mpParams.setString("phase_code", bsMoRow.getString("phase_code"));//工序号

		//备废料类型：1MES工单二次备料；2贴片生产备料/贴片试生产备料；3线边库备料
		int phaseType = bsMoRow.getInt("phase_type");
		// Line-side orders (phase_type 3) are handled before the mtrl_spcl test, so they are
		// prepared whatever the material's mtrl_spcl value.
		if(3==phaseType) {//线边库备料
			//根据辅助批次号匹配明细批次号\SKU、位置信息
			setMainCodeToMpParamsForNotLoc(mpParams,bsLpnStockRow);

			//检查
			DataRow  saveParams = wmsNotImsMpSaveService.checkByMtrlForThird(mpParams);

			// The check result is laid over the parameters, then split_out_qty is dropped, so the
			// save call does not receive it. The same merge, remove and opt_src_type 2 steps
			// repeat in every branch, and only the event code changes.
			mpParams.addAll(saveParams);
			mpParams.remove("split_out_qty");
			mpParams.setObject("opt_src_type", 2);
			mpParams.setString("aevt_code", "EVT_WMS00032");//退补料货流事件

			wmsNotImsMpSaveService.saveByMtrlForThird(mpParams);

		}else {
			//备废料最后走向
			//一键工单是否含设备货流：0不含设备货流，1含设备货流
			if(2==checkParam.getInt("mtrl_spcl") || 3== checkParam.getInt("mtrl_spcl")) {

				// For any order that is not line-side, mtrl_spcl 2 or 3 ends this LPN with no
				// save. The loop then moves on, and if this was the last LPN, its is_update_mo = y
				// reaches no service.
				return;
			}
			// include_pos 0 selects the no-device branches. Any other value selects the device
			// branches.
			if(0==bsMoRow.getInt("include_pos")) {
				//不含设备

				boolean isReturnMo = 1 == bsMoRow.getInt("mo_type") 
						|| 2 == bsMoRow.getInt("mo_type");

				//退料
				if(isReturnMo) {
					//根据辅助批次号匹配明细批次号\SKU、位置信息
					setMainCodeToMpParamsForNotLoc(mpParams,bsLpnStockRow);

					// mo_type 1 or 2 uses the return-back service. Every other mo_type uses the
					// trial-production service.
					DataRow  saveParams = wmsReturnBackMpSaveService.checkByMtrlForThird(mpParams);
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00033");//退补料货流事件
					wmsReturnBackMpSaveService.saveByMtrlForThird(mpParams);
				}else {
					//试生产

					//根据辅助批次号匹配明细批次号\SKU、位置信息
					setMainCodeToMpParamsForNotLoc(mpParams,bsLpnStockRow);

					// 检查
					DataRow  saveParams = wmsTrialProduceMpSaveService.checkByMtrlForThird(mpParams);

					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00063");//备退补货流事件
					wmsTrialProduceMpSaveService.saveByMtrlForThird(mpParams);

				}
			}else {
				// 含设备
				//备废料保存
				if(2==bsMoRow.getInt("phase_type")) {
					//SMT生产,产线、站位、设备、机号、机位号根据工单用料位置获取
					setMainCodeToMpParamsForSmt(mpParams,bsLpnStockRow);

					//查询保存参数
					DataRow  saveParams = wmsSmtMpSaveService.checkByMtrlForThird(mpParams);

					// The SMT device branch uses the location chosen by
					// setMainCodeToMpParamsForSmt, and all three device branches share one event
					// code.
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00031");

					wmsSmtMpSaveService.saveByMtrlForThird(mpParams);

				}else if(1==bsMoRow.getInt("phase_type")) {
					//工单二次用料

					//产线、站位、设备根据工单用料位置获取，资源组根据工单排程工序获取
					setMainCodeToMpParamsForMes(mpParams,bsLpnStockRow);

					//查询保存参数
					DataRow  saveParams = wmsUniversalMpSaveService.checkByMtrlForThird(mpParams);

					// phase_type 1 and phase_type 5 both fill locations through
					// setMainCodeToMpParamsForMes but go to different save services.
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00031");

					wmsUniversalMpSaveService.saveByMtrlForThird(mpParams);

				}else if(5==bsMoRow.getInt("phase_type")) {
					//普通生产

					//产线、站位、设备根据工单用料位置获取，资源组根据工单排程工序获取
					setMainCodeToMpParamsForMes(mpParams,bsLpnStockRow);

					//查询保存参数
					DataRow  saveParams = masMoMpSaveService.checkByMtrlForThird(mpParams);

					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00031");

					masMoMpSaveService.saveByMtrlForThird(mpParams);

				}else {
					// Reached only for device orders whose phase_type is not 1, 2 or 5, because
					// phase_type 3 was handled earlier. The message names the order and the
					// display names of its types.
					throw new BusinessException(
							"工单编码：" + mpParams.getString("mo_code") +"，工艺段类型："
							+ columnMapHelper.getColumnValueName("phase_type",bsMoRow.getInt("phase_type")) + "，工单类型："
							+ columnMapHelper.getColumnValueName("mo_type",bsMoRow.getInt("mo_type"))+"-按物料，数据异常，待补充收料自动备料到工单方法。"
							);
				}
			}
		}
	}


	/**
	 * Per-LPN path. It mirrors autoMpToMoForMtrl step for step but also passes the lpn code and
	 * calls the ByLpnForThird check and save methods.
	 */
	private void autoMpToMoForLpn(DataRow checkParam) {
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkParam, 1L);
		//保存备废料参数
		DataRow mpParams = DataRowImpl.create();
		mpParams.addAll(checkParam);
		mpParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// The lpn code is added only on this path. The per-material path passes just lpn_id.
		mpParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		mpParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));

		//是否跳过超领校验
		mpParams.setString("is_skip_over", "n");
		//是否检查FIFO
		mpParams.setString("is_check_fifo", "n");
		//是否检查装箱状态
		mpParams.setString("is_check_bulk", "n");
		//是否检查MSD
		mpParams.setString("is_check_msd", "y");
		//是否检查时间锁
		mpParams.setString("is_check_ts_lock", "y");


		// Here select_out_qty is set only for whole-package LPNs (lpn_type 2). Other types carry
		// only split_out_qty, and that key is removed again after the check.
		if(2==bsLpnStockRow.getInt("lpn_type")){
			//整包出库

			mpParams.setString("pack_lpn_out_flag", "y");//按整包出库
			mpParams.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}else {
			//按数量出库
			mpParams.setString("pack_lpn_out_flag", "n");
			mpParams.setNumeric("split_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
		}

        mpParams.setString("is_mes","n");
		//查询工单
		DataRow bsMoRow =checkHelper.checkData("bs_mo", mpParams, 1L);
		mpParams.setString("phase_code", bsMoRow.getString("phase_code"));//工序号

		//备废料类型：1MES工单二次备料；2贴片生产备料/贴片试生产备料；3线边库备料
		int phaseType = bsMoRow.getInt("phase_type");
		// Line-side orders again skip the mtrl_spcl test that follows.
		if(3==phaseType) {//线边库备料
			//根据辅助批次号匹配明细批次号\SKU、位置信息
			setMainCodeToMpParamsForNotLoc(mpParams,bsLpnStockRow);

			//检查
			DataRow  saveParams = wmsNotImsMpSaveService.checkByLpnForThird(mpParams);

			mpParams.addAll(saveParams);
			mpParams.remove("split_out_qty");
			mpParams.setObject("opt_src_type", 2);
			mpParams.setString("aevt_code", "EVT_WMS00032");//退补料货流事件

			wmsNotImsMpSaveService.saveByLpnForThird(mpParams);

		}else {
			//备废料最后走向
			//一键工单是否含设备货流：0不含设备货流，1含设备货流
			if(2==checkParam.getInt("mtrl_spcl") || 3==checkParam.getInt("mtrl_spcl")) {

				// Same silent stop as the per-material path for mtrl_spcl 2 or 3.
				return;
			}
			if(0==bsMoRow.getInt("include_pos")) {
				//不含设备

				boolean isReturnMo = 1 == bsMoRow.getInt("mo_type")
						|| 2 == bsMoRow.getInt("mo_type");

				//退料
				if(isReturnMo) {
					//根据辅助批次号匹配明细批次号\SKU、位置信息
					setMainCodeToMpParamsForNotLoc(mpParams,bsLpnStockRow);

					// Return orders (mo_type 1 or 2) use the return-back service, and all other
					// no-device orders use trial production.
					DataRow  saveParams = wmsReturnBackMpSaveService.checkByLpnForThird(mpParams);
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00033");//退补料货流事件
					wmsReturnBackMpSaveService.saveByLpnForThird(mpParams);
				}else {
					//试生产

					//根据辅助批次号匹配明细批次号\SKU、位置信息
					setMainCodeToMpParamsForNotLoc(mpParams,bsLpnStockRow);

					// 检查
					DataRow  saveParams = wmsTrialProduceMpSaveService.checkByLpnForThird(mpParams);
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00063");//备退补货流事件
					wmsTrialProduceMpSaveService.saveByLpnForThird(mpParams);

				}
			}else {
				// 含设备
				//备废料保存
				if(2==bsMoRow.getInt("phase_type")) {
					//SMT生产,产线、站位、设备、机号、机位号根据工单用料位置获取
					setMainCodeToMpParamsForSmt(mpParams,bsLpnStockRow);

					//查询保存参数
					DataRow  saveParams = wmsSmtMpSaveService.checkByLpnForThird(mpParams);
					// Device branches follow the same rule as the per-material path: phase_type 2
					// goes to SMT, 1 and 5 to the MES-style services.
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00031");

					wmsSmtMpSaveService.saveByLpnForThird(mpParams);

				}else if(1==bsMoRow.getInt("phase_type")) {
					//工单二次用料

					//产线、站位、设备根据工单用料位置获取，资源组根据工单排程工序获取
					setMainCodeToMpParamsForMes(mpParams,bsLpnStockRow);

					//查询保存参数
					DataRow  saveParams = wmsUniversalMpSaveService.checkByLpnForThird(mpParams);
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00031");

					wmsUniversalMpSaveService.saveByLpnForThird(mpParams);

				}else if(5==bsMoRow.getInt("phase_type")) {
					//普通生产

					//产线、站位、设备根据工单用料位置获取，资源组根据工单排程工序获取
					setMainCodeToMpParamsForMes(mpParams,bsLpnStockRow);

					//查询保存参数
					DataRow  saveParams = masMoMpSaveService.checkByLpnForThird(mpParams);
					mpParams.addAll(saveParams);
					mpParams.remove("split_out_qty");
					mpParams.setObject("opt_src_type", 2);
					mpParams.setString("aevt_code", "EVT_WMS00031");

					masMoMpSaveService.saveByLpnForThird(mpParams);

				}else {
					// Same unsupported-order exception as the per-material path, tagged as by LPN.
					throw new BusinessException(
							"工单编码：" + mpParams.getString("mo_code") +"，工艺段类型："
							+ columnMapHelper.getColumnValueName("phase_type",bsMoRow.getInt("phase_type")) + "，工单类型："
							+ columnMapHelper.getColumnValueName("mo_type",bsMoRow.getInt("mo_type"))+"-按LPN，数据异常，待补充收料自动备料到工单方法。"
							);
				}
			}
		}
	}

	/**
	 * Chooses one order material location for the LPN and writes it into mpParams through
	 * setSmtMpParams. It prefers an unfinished location in the LPN's lot, then, for SKU materials,
	 * an unfinished location with an interchangeable SKU in any lot. After that it takes any
	 * candidate, and last of all the first location row.
	 */
	private void setMainCodeToMpParamsForSmt(DataRow mpParams,DataRow bsLpnStockRow) {
		StringBuilder query = new StringBuilder();
		// Each location row gets the lot of the plan option that matches its main_code and
		// material, has a positive sku_mn_qty and has the same SKU, with both null also counting
		// as a match.
		query.append("select bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code \n");
		query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.dev_code \n");
		query.append(",bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
		query.append(",bs_mo_mtrlloc.sku_code ,bs_mn_opts.lotno ,bs_mo_mtrlloc.fbl_cmp \n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("left join bs_mn_mtrl on bs_mn_mtrl.org_code =bs_mo_mtrlloc.org_code and bs_mn_mtrl.mn_code  =bs_mo_mtrlloc.mo_code \n");
		query.append("and bs_mn_mtrl.main_code  =bs_mo_mtrlloc.main_code and bs_mn_mtrl.mtrl_code  =bs_mo_mtrlloc.mtrl_code \n");
		query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code  =bs_mn_opts.mn_code  and bs_mn_mtrl.seq  =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");
		query.append("and ((bs_mo_mtrlloc.sku_code is null and bs_mn_opts.sku_code is null) or (bs_mo_mtrlloc.sku_code=bs_mn_opts.sku_code))\n");
		query.append("where bs_mo_mtrlloc.mo_code =:mo_code and bs_mo_mtrlloc.org_code =:org_code and bs_mo_mtrlloc.mtrl_code =:mtrl_code \n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), mpParams);
		// An order with no location for this material cannot be prepared, so this throws.
		if(dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1166",mpParams.getString("mtrl_code"),mpParams.getString("mo_code")));
		}

		//所有的明细批次+位置
		List<DataRowImpl> list = new ArrayList<DataRowImpl>();
		//lpn的批次
		String lotno = bsLpnStockRow.getString("lotno");
		//lpn的sku
		String skuCode = bsLpnStockRow.getString("sku_code");

		//已查询过的sku替换结果缓存
		DataRow existsRow = CaseSensitiveDataRowImpl.create();
		
		// First pass: keep only rows in the LPN's lot. An exact SKU match is inserted at index 0,
		// so the last exact match read ends up first. Other SKUs are appended without checking
		// when is_use_sku is n, and otherwise only if they can replace the LPN's SKU.
		for(DataRowImpl row : dataTable.getRows()) {
			if(!row.getString("lotno").equals(lotno)) {
				continue;
			}
			if( row.getString("sku_code").equals(skuCode)) {
				//sku一致
				list.add(0,row);
				continue;
			}
			
			if("n".equals( mpParams.getString("is_use_sku"))) {
				//不按sku扣减
				list.add(row);
				continue;
			}
			
			
			DataRow inParams= DataRowImpl.create();
			inParams.setString("aorg_code", mpParams.getString("org_code"));
			inParams.setString("amtrl_code", mpParams.getString("mtrl_code"));
			inParams.setString("afm_sku_code", bsLpnStockRow.getString("sku_code"));  //lpn的sku
			inParams.setString("ato_sku_code", row.getString("sku_code")); //当前sku,是否可以替换它

			// The cache key combines both SKUs, so each pair is looked up at most once per call,
			// and the cache is shared with the second pass below.
			String key = BsUtils.getKey(inParams, "ato_sku_code","afm_sku_code");
			if(existsRow.exists(key)) {
				if("y".equals(existsRow.getString(key))) {
					//可以相互替换
					list.add(row);
				}
			} else {

				// An empty result from bsGetDiffSkuValue means the SKUs are interchangeable. Any
				// returned row marks the pair as not interchangeable.
				DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
				if(skuDataTable.isEmpty()) {
					list.add(row);
					existsRow.setString(key, "y");
				}else {
					existsRow.setString(key, "n");
				}
			}
			
			
		}

		//按顺序先找没有完工的
		for(DataRowImpl locRow: list) {
			// The first candidate whose fbl_cmp is n wins and ends the method.
			if("n".equals(locRow.getString("fbl_cmp"))) {
				
				setSmtMpParams(mpParams, locRow);
				return;
			}
		}
		
		//所有的明细批次+位置
		List<DataRowImpl> skuLocList = new ArrayList<DataRowImpl>();
		
		// The second pass ignores the lot and runs only for materials deducted by SKU, again
		// putting exact SKU matches in front.
		if("y".equals( mpParams.getString("is_use_sku"))) {
			//按sku扣减
			for(DataRowImpl row : dataTable.getRows()) {
				if( row.getString("sku_code").equals(skuCode)) {
					//sku一致
					skuLocList.add(0,row);
					continue;
				}
				
				DataRow inParams= DataRowImpl.create();
				inParams.setString("aorg_code", mpParams.getString("org_code"));
				inParams.setString("amtrl_code", mpParams.getString("mtrl_code"));
				inParams.setString("afm_sku_code", bsLpnStockRow.getString("sku_code"));  //lpn的sku
				inParams.setString("ato_sku_code", row.getString("sku_code")); //当前sku,是否可以替换它

				String key = BsUtils.getKey(inParams, "ato_sku_code","afm_sku_code");
				if(existsRow.exists(key)) {
					if("y".equals(existsRow.getString(key))) {
						//可以相互替换
						skuLocList.add(row);
					}
				} else {

					DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
					if(skuDataTable.isEmpty()) {
						skuLocList.add(row);
						existsRow.setString(key, "y");
					}else {
						existsRow.setString(key, "n");
					}
				}
				
			}
			
			//按顺序先找没有完工的
			for(DataRowImpl locRow: skuLocList) {
				if("n".equals(locRow.getString("fbl_cmp"))) {
					
					setSmtMpParams(mpParams, locRow);
					return;
				}
			}
			
		}
		
		//只找到完成的
		DataRow oneRow = DataRowImpl.create();
		// All candidates are finished at this point. skuLocList's first row is copied in first and
		// list's first row on top, so with both present, the lot-matched row's values win for keys
		// both rows hold.
		if(!skuLocList.isEmpty()) {
			oneRow.addAll(skuLocList.get(0));
		}
		if(!list.isEmpty()) {
			oneRow.addAll(list.get(0));
		}

		// If neither pass kept a row, for example when no location shares the LPN's lot and
		// is_use_sku is n, the first queried location is used.
		if(oneRow.isEmpty()) {
			// 如果找不到则带第一条
			oneRow = dataTable.get(0);
		}
		
		setSmtMpParams(mpParams, oneRow);
	}

	/**
	 * 设置SMT参数
	 * @param mpParams
	 * @param oneRow
	 */
	private void setSmtMpParams(DataRow mpParams, DataRow oneRow) {
		// Writes pl_code and main_code under their own names, and the work place, device, sub and
		// position codes under sel_ prefixed keys for the save services.
		mpParams.setString("pl_code",oneRow.getString("pl_code"));
		mpParams.setString("sel_wp_code", oneRow.getString("wp_code"));
		mpParams.setString("sel_dev_code", oneRow.getString("dev_code"));
		mpParams.setString("sel_sub_code", oneRow.getString("sub_code"));
		mpParams.setString("sel_pos_code", oneRow.getString("pos_code"));
		mpParams.setString("main_code", oneRow.getString("main_code"));
	}

	/**
	 * Fills location fields for phase_type 1 and 5 orders. It reuses the SMT location choice, then
	 * adds the work unit scheduled for the chosen work place.
	 */
	private void setMainCodeToMpParamsForMes(DataRow mpParams,DataRow bsLpnStockRow) {
		setMainCodeToMpParamsForSmt(mpParams,bsLpnStockRow);

		// 如果产线是无效的
		if (mpParams.existsAndNotEmpty("pl_code") && "-".equals(mpParams.getString("pl_code"))) {
			mpParams.remove("pl_code");
		}

        StringBuilder query = new StringBuilder();
        query.append("select b.mo_code,b.wp_code,a.wu_code\n");
        query.append("from bs_mo_sched_wp a \n");
        query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        // Looks up non-cancelled scheduled work units for the order's chosen work place. No match
        // gives "-", and several matches use the first returned.
        query.append("where a.is_cancel='n' and b.org_code=:org_code and b.mo_code=:mo_code and b.wp_code=:sel_wp_code\n");

        DataTable wuDataTable = masterDaoHelper.select(query.toString(), mpParams);

        if (wuDataTable.isEmpty()) {
			mpParams.setString("sel_wu_code", "-");//资源
		} else {
			mpParams.setString("sel_wu_code", wuDataTable.get(0).getString("wu_code"));//资源
		}

		// Sub and position codes come from the SMT selection but are removed before a MES-style
		// save.
		mpParams.remove(new String[]{"sel_sub_code","sel_pos_code"}); //一次备料带到二次备料时，工单无效数据默认"-",二次备料时去掉

	}

	/**
	 * 设置非上线入线参数
	 * @param mpParams
	 */
	private void setMainCodeToMpParamsForNotLoc(DataRow mpParams,DataRow bsLpnStockRow) {
		// Sets main_code for orders without a machine location by matching the LPN against the
		// order's planned material options, falling back to the material code.
		StringBuilder query = new StringBuilder();
		query.append("select bs_mn_mtrl.mtrl_code ,bs_mn_mtrl.main_code ,bs_mn_opts.sku_code ,bs_mn_opts.lotno \n");
		query.append("from bs_mn_mtrl \n");
		//如果辅助批次号对应多个明细批次号+物料，优先级：skucode+lpn批次号，其次skucode，最后默认物料编码
		query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code  =bs_mn_opts.mn_code  and bs_mn_mtrl.seq  =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");
		query.append("where bs_mn_mtrl.mn_code =:mo_code and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mtrl_code =:mtrl_code \n");

		String compKey = BsUtils.getKey(bsLpnStockRow, "sku_code","lotno");   //优先级：skucode、lpn批次号排在首位
		// For materials not deducted by SKU, matching uses the lot alone. Otherwise it uses SKU
		// plus lot, built the same way for both the LPN and each row.
		if("n".equals( mpParams.getString("is_use_sku"))) {
			//不按SKU扣减的物料，仅根据批次号去匹配明细批次
			compKey = BsUtils.getKey(bsLpnStockRow, "lotno");
		}

		// Rows come from a left join, so a plan material with no qualifying option still appears
		// with an empty SKU and lot.
		DataTable dataTable = masterDaoHelper.select(query.toString(), mpParams);
		for(DataRowImpl row : dataTable.getRows()) {
			String  curKey = BsUtils.getKey(row, "sku_code","lotno");
			if("n".equals( mpParams.getString("is_use_sku"))) {
				//不按SKU扣减的物料，仅根据批次号去匹配明细批次
				curKey = BsUtils.getKey(row, "lotno");
			}

			// The first row whose key matches supplies main_code and ends the search.
			if(curKey.equals(compKey)) {
				mpParams.setString("main_code", row.getString("main_code"));
				return;
			}
		}

		// If nothing matched on SKU plus lot, a SKU-only match is tried for SKU materials. If that
		// fails too, or for materials without SKU deduction, main_code falls back to the material
		// code.
		if("y".equals( mpParams.getString("is_use_sku"))) {
			//按SKU扣减的物料，根据skucode去匹配明细批次
			for(DataRowImpl row : dataTable.getRows()) {
				if( row.getString("sku_code").equals(bsLpnStockRow.getString("sku_code"))) {
					mpParams.setString("main_code", row.getString("main_code"));
					return;
				}
			}
		}
		//默认用物料编码
		mpParams.setString("main_code", mpParams.getString("mtrl_code"));
	}
}
