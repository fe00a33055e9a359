package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * mes_mo_sin维护模块
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation{

	@Autowired
	private CheckHelper checkHelper;

	/**
	 * 一般入库流程-下架
	 */
	@ResponseBody
	@RequestMapping(value = "/queryLbPass", method = RequestMethod.POST)
	public DataTable queryLbPass(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		//bs_mo数据行
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
		
		//时间范围初始化，限定按创建日期查询
		params.setDate("before_date", bsMoDataRow.getDate("created_date"));
		// The window runs from the order's creation date to one day past server time. Label rows
		// created earlier than the order are excluded, and rows created up to now are always
		// included.
		params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		
		String sql = "";
		// phase_type 5 (补货) also pulls heat_code and heat_lotno from mes_mo_lb_mas, plus a
		// lack_qty that is fixed at 0.
		if (5 == bsMoDataRow.getInt("phase_type")) {
			//补货流程
			sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code\n" +
							", bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type" +
							", mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno,cast (0 as numeric(20,6)) as lack_qty \n" +
							" from mes_mo_lb mml\n" +
							" left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
							"left join mes_mo_lb_mas on mml.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mml.mo_code \n " +
							"and mes_mo_lb_mas.lb_code = mml.lb_code \n" +
							"where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and "
							+ " mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' "
							+ "and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
							"and not exists\n" +
							" (select 1 from mes_mo_sin_lb mmsl " +
							" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code)" +
							")and not exists\n" +
							" (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  brp.org_code and brl.rc_code = brp.rc_code and brl.lpn =  brp.lpn where brl.org_code =:org_code and brp.global_id is null and brl.org_code = mml.org_code and brl.lpn = mml.lb_code) "+
							"and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n')";
		} else {
			// A label is excluded in three cases. First, it is already registered in mes_mo_sin_lb
			// for this order, as either lb_code or ext_lb_code. Second, it has a bs_rc_lpn row
			// without a bs_rc_pass global_id. Third, it still sits unfinished on another order
			// with the same is_cpx_pack.
			sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type\n" +
							" from mes_mo_lb mml\n" +
							" left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
							"where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and "
							+ " mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' "
							+ "and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
							"and not exists\n" +
							" (select 1 from mes_mo_sin_lb mmsl " +
							" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code)"
							+")and not exists\n" +
							" (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  brp.org_code and brl.rc_code = brp.rc_code and brl.lpn =  brp.lpn where brl.org_code =:org_code and brp.global_id is null and brl.org_code = mml.org_code and brl.lpn = mml.lb_code) "+
							"and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n') ";
		}

		DataTable mesMoLbDataTable = masterDaoHelper.select(sql, params);	
		// An empty result is returned as-is, with no combined-pack or SKU processing.
		if (mesMoLbDataTable.isEmpty()) {
			return mesMoLbDataTable;
		}
		
		//处理合装的情况
		DataTable dataTable = this.mesMoSinLbNewList(mesMoLbDataTable, params);
		this.findSkuCode(orgCode, moCode, dataTable);
		
		// This is the same table object as dataTable, so the appended cross-order rows also get
		// the template code.
		for (DataRow mesMoLb: mesMoLbDataTable.getRows()) {
			//面单模板编码
			mesMoLb.setString("label_temp_code", bsMoDataRow.getString("label_temp_code"));
			if (mesMoLb.existsAndNotEmpty("prod_lotno")) {
				mesMoLb.setString("lb_prod_lotno", mesMoLb.getString("prod_lotno"));
			}
		}
		
		return dataTable;
	}
	
	/**
	 * 一般入库流程-更异
	 */
	@ResponseBody
	@RequestMapping(value = "/queryLbNg", method = RequestMethod.POST)
	public DataTable queryLbNg(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3);
		String orgCode = params.getString("org_code");
		String moCode =  params.getString("mo_code");
		//bs_mo的行数据
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
		
		//时间范围初始化，限定按创建日期查询
		params.setDate("before_date", bsMoDataRow.getDate("created_date"));
		params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		
		String sql = "";
		// The replenishment NG query takes only labels with wp_rs 0 and a positive quantity, whose
		// scrap type is 1 or 3 or which have no mo_tpwp_id.
		if (5 == bsMoDataRow.getInt("phase_type")) {
			//补货流程特殊处理
			sql = "select  mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, \n" +
					  "mml.wp_rs, mml.lb_qty, mml.pallet_code, \n" +
					  "mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type \n" +
					  "as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type, "+
					  "bs_mo.label_temp_code,\n mmlm.heat_code, mmlm.heat_lotno \n" +
					  "from mes_mo_lb mml\n" +
					  "left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
					  "left join mes_mo_lb_mas mmlm on mml.org_code = mmlm.org_code and mml.mo_code = mmlm.mo_code\n " +
					  " and mml.lb_code = mmlm.lb_code\n"+
					  "left join bs_mo on mml.org_code = bs_mo.org_code and mml.mo_code = bs_mo.mo_code\n" +
					  "where mml.org_code =:org_code and mml.mo_code =:mo_code \n " +
					  "and mml.wp_rs = 0 and (mmlm.scrap_type in (1,3)" +
					  " or mml.mo_tpwp_id is null ) \n" +
					  "and mml.lb_qty > 0 and mml.is_chg_lb = 'n' \n " +
					  "and ( mml.ng_judge_type = 3 " +
					  "or mml.ng_judge_type = 4) " +
					  "and mml.created_date between :before_date and :after_date\n" +
					  " and not exists (select 1 from mes_mo_sin_lb mmsl \n" +
					  " where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code " +
					  "and mmsl.created_date between :before_date and :after_date\n" +
					  " and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code))\n" +
					  "and not exists\n" +
					  " (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  \n" +
					  " brp.org_code and brl.rc_code = brp.rc_code and brl.lpn =  \n" +
					  " brp.lpn where brl.org_code =:org_code and brp.global_id is null \n" +
					  " and brl.org_code = mml.org_code and brl.lpn = mml.lb_code)";
		} else {
			// For NG judge type 3 the quantity shown is wp_sp_qty, and for type 4 it is lb_qty.
			// Unlike the replenishment branch, there is no positive-quantity filter here.
			sql = "select  mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, case when mml.ng_judge_type = 3 then mml.wp_sp_qty when mml.ng_judge_type = 4 then mml.lb_qty end lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type\n" +
					" from mes_mo_lb mml\n" +
					" left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
					" where mml.org_code =:org_code and mml.mo_code =:mo_code and ( mml.ng_judge_type = 3 or mml.ng_judge_type = 4)" +
				  " and mml.is_chg_lb ='n' and mml.created_date between :before_date and :after_date\n" +
					" and not exists\n" +
					" (select 1 from mes_mo_sin_lb mmsl  " +
					" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code)" +
					")\n" +
					"and not exists\n" +
					" (select 1 from bs_rc_lpn brl left join bs_rc_pass brp on brl.org_code =  brp.org_code and brl.rc_code = brp.rc_code and brl.lpn = brp.lpn where brl.org_code =:org_code and brp.global_id is null and brl.org_code = mml.org_code and brl.lpn = mml.lb_code)";

		}
		DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
		if (mesMoSinLbDataTable.isEmpty()) {
			return mesMoSinLbDataTable;
		}
		
		DataTable dataTable = this.mesMoSinLbNewList(mesMoSinLbDataTable, params);
		
		this.findSkuCode(orgCode, moCode, dataTable);
		
		for (DataRow mesMoLb: dataTable.getRows()) {
			//面单模板编码
			mesMoLb.setString("label_temp_code", bsMoDataRow.getString("label_temp_code"));
			if (mesMoLb.existsAndNotEmpty("prod_lotno")) {
				mesMoLb.setString("lb_prod_lotno", mesMoLb.getString("prod_lotno"));
			}
		}
		
		return dataTable;
	}
	
	//查找sku代码
	private void findSkuCode(String orgCode, String moCode, DataTable dataTable) {
		if (dataTable.isNotEmpty()) {
			// A fresh row holding just org_code and mo_code is built, so the lookup does not
			// depend on the caller's params.
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", orgCode);
			dataRow.setString("mo_code", moCode);
			DataRow bsMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1);
			
			if (null != bsMoDataRow) {
				dataTable.forEach((mesMoSinLb) -> {
					if (mesMoSinLb.existsAndIsEmpty("sku_code")) {
						mesMoSinLb.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
					}
				});
			}
			
		}
	}
	
	//跨单打包
	private DataTable mesMoSinLbNewList(DataTable mesMoLbDataTable, Params params) {
		// Returns the same table it was given. When there are combined-pack rows, matching rows
		// from other orders are appended to it. The callers therefore see the extra rows whether
		// they loop over the argument or the result.
		List<DataRowImpl> temp = mesMoLbDataTable.stream().filter(sinLb -> "y".equals(sinLb.getString("is_cpx_pack"))).collect(Collectors.toList());
		if (temp.size() == 0) {
			return mesMoLbDataTable;
		}
		
		//合装信息分组
		Map<String, List<DataRowImpl>> moMesSinLbGrp = temp.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
		List<String> lbCodeList = temp.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
		Set<String> lbtypeCodeSet = temp.stream().map(mesMoLb -> mesMoLb.getString("lbtype_code")).collect(Collectors.toSet());
		List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);
		
		//分组查询跨单打包数据
		List<List<String>> lbGrpList = BsUtils.splitList(lbCodeList, 500);
		for(List<String> lbGrp: lbGrpList) {
			// This writes into the caller's request params, so afterwards "lb_code" holds a list
			// and "lbtype_code" holds a single code. Later queries that share this params object
			// will bind these values.
			params.setObject("lb_code", lbGrp);
			params.setString("lbtype_code", lbtypeCodeList.get(0));
			// Finds the same labels on other orders that are work-complete and not yet in
			// mes_mo_sin_lb. The left join with "mmsl.sin_code is null" keeps only rows with no
			// matching sin label.
			String mesMoLbSql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type"
							+ "  from mes_mo_lb mml\n"
							+ " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n"
							+ " left join mes_mo_sin_lb mmsl on mml.org_code = mmsl.org_code and mml.mo_code = mmsl.mo_code and mml.lb_code = mmsl.lb_code\n"
							+ " where mml.org_code =:org_code and mml.mo_code <>:mo_code and mml.lb_code in (:lb_code) and mml.lbtype_code =:lbtype_code and mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_cpx_pack = 'y' and mml.is_tf_lb = 'n' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date"
							+ " and mmsl.sin_code is null";
			DataTable dataTable = masterDaoHelper.select(mesMoLbSql, params);
			if (dataTable.isNotEmpty()) {
				//合装添加到未生成序列号的列表中
				for(DataRowImpl cpxLb: dataTable.getRows()) {
					if (moMesSinLbGrp.containsKey(cpxLb.getString("lb_code"))) {
						List<DataRowImpl> mesMoLbList = moMesSinLbGrp.get(cpxLb.getString("lb_code"));
						//合装信息同步
						cpxLb.setString("lbtype_name", mesMoLbList.get(0).getString("lbtype_name"));
						cpxLb.setInt("lb_lpn_type", mesMoLbList.get(0).getInt("lb_lpn_type"));
						cpxLb.setString("pallet_code", mesMoLbList.get(0).getString("pallet_code"));
						mesMoLbDataTable.getRows().add(cpxLb);
					}
				}
			}
		}
		
		return mesMoLbDataTable;
	}
	
	/**
	 * 一般入库流程-客户条码/CPX锁定
	 */
	@ResponseBody
	@RequestMapping(value = "/findLbtype", method = RequestMethod.POST)
	public DataTable findLbtype(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[]{"mo_code", "org_code", "store_code", "store_type"}, 3);
		
		//仓库类型：储位
		int storeType = params.getInt("store_type");
		// Only store type 1 (储位) gets label types. Every other store type gets an empty table.
		if(1 != storeType) {
			return new DataTable();
		}
		
		//bs_mo的行数据
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1);
		
		//时间范围初始化，限定按创建日期查询
		params.setDate("before_date", bsMoDataRow.getDate("created_date"));
		params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		params.setInt("type", 0);
		
		//一般入库流程：查询客户条码列表
		DataTable mesMoSinLbDataTable = this.queryLb(params);
		DataTable dataTable = new DataTable();
		
		if (mesMoSinLbDataTable.isNotEmpty()) {
			//提取lbCodeList
			List<String> lbCodeList = mesMoSinLbDataTable.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
			
			//第一行的标签类型
			DataRow firstMesMoSinLb = mesMoSinLbDataTable.get(0);
			DataRowImpl dataRow = new DataRowImpl();
			dataRow.setString("lbtype_code", firstMesMoSinLb.getString("lbtype_code"));
			dataRow.setString("lbtype_name", firstMesMoSinLb.getString("lbtype_name"));
			dataRow.setInt("type", 0);
			dataTable.add(dataRow);
			
			//跨单转移判断
			DataRowImpl second = new DataRowImpl();
			boolean flag = true;
			params.setString("lb_code", firstMesMoSinLb.getString("lb_code"));
			params.setString("lbtype_code", firstMesMoSinLb.getString("lbtype_code"));
			
			String sql = "select mmt.lb_code, mmt.lbtype_code, mmt.lb_qty, mmt.new_lb_qty, mmt.new_lbtype_code, mmt.mo_tpwp_id, bl.lbtype_name from mes_mo_tflb mmt\n" +
							" left join bs_lbtype bl on mmt.org_code = bl.org_code and bl.lbtype_code = mmt.lbtype_code\n" +
							" where mmt.org_code =:org_code and mmt.mo_code =:mo_code and mmt.new_lb_code in (:lb_code) and mmt.new_lbtype_code =:lbtype_code and mmt.mo_tpwp_id is not null " +
						 "and mmt.created_date between :before_date and :after_date and mmt.lbtype_code <> mmt.new_lbtype_code";

			List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
			DataRow mesMoTflbDataRow = null;
			// The first batch that returns a transfer row wins. Later batches are not queried.
			for(List<String> grp: grpList) {
				params.setObject("lb_code", grp);
				DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, params);
				if (mesMoTflbDataTable.isNotEmpty()) {
					mesMoTflbDataRow = mesMoTflbDataTable.get(0);
					break;
				}
			}
			
			if (null != mesMoTflbDataRow) {
				//更改物料判断是否可以跨单转移
				BigDecimal oldLbQty = mesMoTflbDataRow.getNumeric("lb_qty");
			
				// mo_tpwp_id is bound from the transfer row itself, which is passed in as the
				// parameter source.
				sql = "select lb_stdqty from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id";
				DataRow bsMoTpwp = masterDaoHelper.selectOne(sql, mesMoTflbDataRow);
				BigDecimal newLbQty = bsMoTpwp.getNumeric("lb_stdqty");
				// A transfer is allowed only when the old label quantity does not exceed the
				// target standard quantity. For example, old 120 and standard 100 gives no second
				// row. Old 100 and standard 100 gives one2one "y". Old 50 and standard 100 gives
				// "n".
				if (NumberUtils.greater(oldLbQty, newLbQty)) {
					flag = false;
				} else {
					//是否为一对一转移就是对比是否相等
					if (NumberUtils.equal(oldLbQty, newLbQty)) {
						second.put("one2one", "y");
					} else {
						second.put("one2one", "n");
					}
					
					// The second row carries the label type from before the transfer, tagged type
					// 1. The first row carries the current type, tagged type 0.
					second.put("lbtype_code", mesMoTflbDataRow.getString("lbtype_code"));
					second.put("lbtype_name", mesMoTflbDataRow.getString("lbtype_name"));
					second.setInt("type", 1);
				}
			}
			
			// The second row is added only when a transfer row was found and the quantity check
			// passed. Otherwise second stays empty.
			if (flag && second.size() > 0) {
				dataTable.add(second);
			}
			
			return dataTable;
		} else {
			// With no labels found, the label types come from the request instead. If an external
			// type is given, the request type becomes type 1 and the external type becomes type 0.
			if (params.existsAndNotEmpty("lbtype_code") && params.existsAndNotEmpty( "lbtype_name")) {
				DataRowImpl dataRow = new DataRowImpl();
				dataRow.setString("lbtype_code", params.getString("lbtype_code"));
				dataRow.setString("lbtype_name", params.getString("lbtype_name"));
			
				if (params.existsAndNotEmpty("extlbtype_code")) {
					//有外部标签类型
					dataRow.setInt("type", 1);
				} else {
					dataRow.setInt("type", 0);
				}
				dataTable.add(dataRow);
				
				if (params.existsAndNotEmpty("extlbtype_code")) {
					DataRowImpl dataRow2 = new DataRowImpl();
					dataRow2.setString("lbtype_code", params.getString("extlbtype_code"));
					dataRow2.setString("lbtype_name", params.getString("extlbtype_code"));
					dataRow2.setInt("type", 0);
					dataTable.add(dataRow2);
				}
			}
			
			return dataTable;
		}
	}
	
}
