/*
 * Handles changing the SKU recorded on an LPN against a production order (bill_type 0, mo_code) or
 * a purchase order (bill_type 1, pmn_code). scanLpnFindMtrl resolves a scanned code to its
 * material and latest order link. checkLpn, selectDetail and checkLpnStock check or list the
 * candidate stock rows. commonCheckLpn validates the target SKU against the order, and changeSku
 * writes it to bs_lpn_stock and bs_mn_lpn and logs both. All steps share one mutable paramRow:
 * checkLpn stores the resolved LPN as lp, checkLpnStock stores detailtable, and commonCheckLpn
 * stores bs_mn_lpn_* keys that changeSku reads, so these checks have to run on the same row before
 * changeSku.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesOnlineSkuChangeByLpnService extends BaseService {

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;


	/**
	 * 扫LPN查物料
	 * @param dataRow
	 * org_code
	 * scan_lpn_find_mtrl_code 扫描码
	 * @return 以 row 为键的结果
	 */
	public DataRow scanLpnFindMtrl(Params dataRow){
		String orgCode = checkHelper.checkDataRowAndGetValue(dataRow,"org_code", 3L, String.class);
		String scanLpnFindMtrlCode = checkHelper.checkDataRowAndGetValue(dataRow,"scan_lpn_find_mtrl_code", 3L, String.class);

		//查LPN
		DataRow paramsForLpn = DataRowImpl.create();
		paramsForLpn.setString("org_code", orgCode);
		paramsForLpn.setString("lpn_qrcode", scanLpnFindMtrlCode);
		// The scanned code is mapped to the LPN it identifies, and every later lookup uses this
		// resolved LPN rather than the raw scan.
		String lpn = bsIdQrcodeService.getLpn(paramsForLpn);
		boolean isPackLpn = bsLpnCommonService.isPackLpn(lpn);
		// Pack LPNs are refused here; the message quotes the LPN and the display name of lpn_type
		// value 2.
		if (isPackLpn) {
			String errorMessage = messageHelper.getAsFormat("common.column.stat.not.opt",messageHelper.get("column.lpn"), lpn, messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", 2));
			throw new BusinessException(errorMessage);
		}

		// check_type 5121 is passed through to the stock attribute check, which returns the LPN's
		// stock row; its mtrl_code and lpn_id drive all remaining lookups.
		DataRow checkLpnParamsRow = DataRowImpl.create();
		checkLpnParamsRow.setString("org_code", orgCode);
		checkLpnParamsRow.setString("lpn", lpn);
		checkLpnParamsRow.setLong("check_type", 5121L);
		//查具体lpn
		DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParamsRow);
		DataRow bsMtrlParams = DataRowImpl.create();
		bsMtrlParams.setString("org_code", orgCode);
		bsMtrlParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		//校验物料存在
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsMtrlParams, 9L);

		//校验启用批管理
		BusinessAssertion.isTrue(1 == bsMtrlRow.getInt("mg_type"),messageHelper.getAsFormat("mes.msg.1808",lpn,bsMtrlRow.getString("mtrl_code"),columnMapHelper.getColumnValueName("mg_type",bsMtrlRow.getInt("mg_type"))));

		//校验启用SKU
		BusinessAssertion.isTrue("y".equals(bsMtrlRow.getString("is_use_sku")),messageHelper.getAsFormat("wms.msg.0852",lpn,bsMtrlRow.getString("mtrl_code")));

		// The LPN's latest order link is fetched by lpn_id; a null result means no link exists,
		// and the LPN is rejected with mes.msg.0115.
		DataRow params = DataRowImpl.create();
		params.setString("aorg_code",orgCode);
		params.setString("alpn_id",bsLpnStockRow.getString("lpn_id"));

		DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(params);

		BusinessAssertion.isFalse(dsLpnMnRow == null,messageHelper.getAsFormat("mes.msg.0115",lpn));

		// 从bs_mn_opts表的SKU中找"SKU代码不为空且不为'-'"的记录
		String sql = "select 1 from bs_mn_opts \n" +
				"where org_code=:aorg_code and mtrl_code=:amtrl_code \n" +
				"and case when sku_code is null or sku_code='' then N'-' else sku_code end <>N'-' \n" +
				"and mn_code=:amn_code";

		DataRow paramsForBsMnOpts = DataRowImpl.create();
		paramsForBsMnOpts.setString("aorg_code", orgCode);
		paramsForBsMnOpts.setString("amtrl_code", bsLpnStockRow.getString("mtrl_code"));
		paramsForBsMnOpts.setString("amn_code", dsLpnMnRow.getString("mn_code"));
		// Only SKUs that are not null, empty or '-' count, so an order whose option rows for this
		// material all carry '-' is treated as having no SKU maintained.
		Boolean dataQuery = masterDaoHelper.hasData(sql,paramsForBsMnOpts);

		// Both errors quote the LPN, material and order code; mn_src_type 2 gets mes.msg.0122, and
		// any other value gets mes.msg.0121.
		if(!dataQuery){
			//未维护SKU，请检查！
			if(dsLpnMnRow.getInt("mn_src_type") == 2){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0122",lpn,bsLpnStockRow.getString("mtrl_code"),dsLpnMnRow.getString("mn_code")));
			}
			//未维护SKU，请检查！
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0121",lpn,bsLpnStockRow.getString("mtrl_code"),dsLpnMnRow.getString("mn_code")));
		}

		// 设置物料代码字段
		dsLpnMnRow.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

		// The order-link row, with the material code added, is returned under the key row.
		return DataRowImpl.create().setObject("row", dsLpnMnRow);
	}

	/**
	 * 校验条码
	 * @param paramRow
	 * org_code 组织代码
	 * mtrl_code 物料代码
	 * after_change_sku_code 变更后的批次
	 * lpn LPN代码
	 * bill_type 单据类型
	 * mo_code 生产订单号
	 * pmn_code 采购订单号
	 */
	public void checkLpn(DataRow paramRow){
		// bill_type decides which order code is required: 0 needs mo_code, 1 needs pmn_code, and
		// any other value leaves refCode as an empty string for the query below.
		checkHelper.checkParams(paramRow,new String[]{"org_code", "mtrl_code", "after_change_sku_code", "lpn","bill_type"},3L);
		String aorgCode = paramRow.getString("org_code");
		String amtrlCode = paramRow.getString("mtrl_code");
		String atoSkuCode = paramRow.getString("after_change_sku_code");
		String lpn = paramRow.getString("lpn");
		int refType = paramRow.getInt("bill_type");
		String refCode = "";
		if (refType == 0){
			refCode = checkHelper.checkParamsAndGetValue(paramRow,"mo_code", 3L, String.class);
		}
		else if (refType == 1){
			refCode = checkHelper.checkParamsAndGetValue(paramRow,"pmn_code", 3L, String.class);
		}
		DataRow paramsRow = DataRowImpl.create();
		paramsRow.setString("org_code",aorgCode);
		paramsRow.setString("lpn_qrcode",lpn);
		// The resolved LPN is stored back as lp; selectDetail, checkLpnStock, commonCheckLpn and
		// changeSku all read lp rather than the scanned lpn.
		String lp = bsIdQrcodeService.getLpn(paramsRow);
		paramRow.setString("lp", lp);

		// 校验 Lp
		DataRow bsCfmTplHdParams = DataRowImpl.create().setString("lpn", lp);
		DataRow bsCfmTplHdRow = checkHelper.checkData("bs_lpn_reg", bsCfmTplHdParams, 0L);
		// A null registration row or an lpn_type other than 2 takes the else branch; only lpn_type
		// 2 runs the eligibility query.
		if (!(bsCfmTplHdRow == null || bsCfmTplHdRow.getInt("lpn_type") != 2)) {
			// select_detail is set only on this branch and removed otherwise, so its presence in
			// paramRow afterwards shows whether the eligibility query ran.
			paramRow.setString("select_detail","select_detail");
			// A stock row qualifies if it matches org, material and LPN, has lpn_type 2, loc_stat
			// 2, qlty_stat not 1 and lpn_lock_type 0, and has a SKU other than the target (null or
			// empty count as '-'). A bs_mn_lpn row must also link it to the order with
			// lpn_out_stat 1, lpn_mp_stat 0, 1, 4 or 6 and a recent mn_out_date. Example: a null
			// sku_code qualifies for target A1 but not for target '-'.
			String sql = "select * from bs_lpn_stock a\n" +
					"where\n" +
					"  org_code =:aorg_code\n" +
					"  and mtrl_code =:amtrl_code\n" +
					"  and lpn =:lp\n" +
					"  and lpn_type = 2\n" +
					"  and loc_stat = 2\n" +
					"  and qlty_stat <> 1\n" +
					"  and lpn_lock_type = 0\n" +
					"  and case when sku_code is null or sku_code = '' then N'-' else sku_code end <>:ato_sku_code\n" +
					"  and exists( select 1 from bs_mn_lpn x\n" +
					"  where\n" +
					"    a.org_code = x.org_code\n" +
					"    and a.lpn_id = x.lpn_id\n" +
					"    and a.mtrl_code = x.mtrl_code\n" +
					"    and x.mn_code =:ref_code\n" +
					"    and x.lpn_out_stat = 1\n" +
					"    and x.mn_out_date >=:mn_out_date\n" +
					"    and x.lpn_mp_stat in (0, 1, 4, 6))";
			DataRow paramsBsLpnStockRow = DataRowImpl.create();
			paramsBsLpnStockRow.setString ("aorg_code",aorgCode);
			paramsBsLpnStockRow.setString ("amtrl_code",amtrlCode);
			paramsBsLpnStockRow.setString ("lp",lp);
			paramsBsLpnStockRow.setString ("ato_sku_code",atoSkuCode);
			paramsBsLpnStockRow.setString ("ref_code",refCode);
			// The cutoff is server time minus 180 days, compared with >=, so with server time at
			// day D a link dated D-180 is kept and one dated D-181 is excluded.
			paramsBsLpnStockRow.setDate("mn_out_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
			DataTable detailtable = masterDaoHelper.select(sql,paramsBsLpnStockRow);
			// Only emptiness matters: no match fails with wms.msg.0854, and the matching rows are
			// otherwise discarded.
			BusinessAssertion.isFalse(detailtable.isEmpty(),messageHelper.getAsFormat("wms.msg.0854",lp));
		}else {
			paramRow.remove("select_detail");
		}
	}

	/**输出条码符合条件的批次
	 * @param paramRow
	 * org_code 组织代码
	 * mtrl_code 物料代码
	 * after_change_sku_code 变更后的批次
	 * lpn LPN代码
	 * bill_type 单据类型
	 * mo_code 生产订单号
	 * pmn_code 采购订单号
	 * @return detailtable
	 */
	public DataRow selectDetail(DataRow paramRow){

		// lp must already be present, so checkLpn has to run on this row first.
		checkHelper.checkParams(paramRow,new String[]{"org_code", "mtrl_code", "after_change_sku_code", "lpn","bill_type","lp"}, 3L);
		String aorgCode = paramRow.getString("org_code");
		String amtrlCode = paramRow.getString("mtrl_code");
		String atoSkuCode = paramRow.getString("after_change_sku_code");
		String lp = paramRow.getString("lp");
		int refType = paramRow.getInt("bill_type");
		String refCode = "";
		if (refType == 0){
			refCode = checkHelper.checkParamsAndGetValue(paramRow,"mo_code", 3L, String.class);
		}else if (refType == 1){
			refCode = checkHelper.checkParamsAndGetValue(paramRow,"pmn_code", 3L, String.class);
		}

		// Uses the same filter as checkLpn's query, and adds the link's remain_qty, mn_out_date
		// and lpn_init_qty and the SKU name through left joins; a missing SKU header gives a null
		// sku_name instead of dropping the row.
		String sql = "select a.*,b.remain_qty ,b.mn_out_date,b.lpn_init_qty,c.sku_name from bs_lpn_stock a\n" +
				"left join bs_mn_lpn b on a.org_code = b.org_code and a.lpn_id =b.lpn_id\n" +
				"left join bs_mtrl_sku_hd c on a.org_code = c.org_code and a.mtrl_code =c.mtrl_code and a.sku_code =c.sku_code\n" +
				"where\n" +
				"  a.org_code =:aorg_code\n" +
				"  and a.mtrl_code =:amtrl_code\n" +
				"  and a.lpn =:lp\n" +
				"  and a.lpn_type = 2\n" +
				"  and a.loc_stat = 2\n" +
				"  and a.qlty_stat <> 1\n" +
				"  and a.lpn_lock_type = 0\n" +
				"  and case when a.sku_code is null or a.sku_code = '' then N'-' else a.sku_code end <>:ato_sku_code\n" +
				"  and exists( select 1 from bs_mn_lpn x\n" +
				"  where\n" +
				"    a.org_code = x.org_code\n" +
				"    and a.lpn_id = x.lpn_id\n" +
				"    and a.mtrl_code = x.mtrl_code\n" +
				"    and x.mn_code =:ref_code\n" +
				"    and x.lpn_out_stat = 1\n" +
				"    and x.mn_out_date >=:mn_out_date\n" +
				"    and x.lpn_mp_stat in (0, 1, 4, 6))";
		DataRow paramsBsLpnStockRow = DataRowImpl.create();
		paramsBsLpnStockRow.setString ("aorg_code",aorgCode);
		paramsBsLpnStockRow.setString ("amtrl_code",amtrlCode);
		paramsBsLpnStockRow.setString ("lp",lp);
		paramsBsLpnStockRow.setString ("ato_sku_code",atoSkuCode);
		paramsBsLpnStockRow.setString ("ref_code",refCode);
		paramsBsLpnStockRow.setDate("mn_out_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
		// An empty result is not rejected; it is returned as is under detailtable.
		DataTable dataQuery = masterDaoHelper.select(sql,paramsBsLpnStockRow);
		DataRow params = DataRowImpl.create();
		params.setObject("detailtable",dataQuery);
		return params;
	}

	/**
	 * 校验条码库存
	 * @param paramRow
	 * org_code 组织代码
	 * mtrl_code 物料代码
	 * after_change_sku_code 变更后的批次
	 * lpn LPN代码
	 * bill_type 单据类型
	 * mo_code 生产订单号
	 * pmn_code 采购订单号
	 */
	public void checkLpnStock(DataRow paramRow){
		checkHelper.checkParams(paramRow,new String[]{"org_code", "mtrl_code", "after_change_sku_code", "lpn","bill_type","lp"},3L);
		String aorgCode = paramRow.getString("org_code");
		String atoSkuCode = paramRow.getString("after_change_sku_code");
		String lp = paramRow.getString("lp");
		int refType = paramRow.getInt("bill_type");
		// The order code is only checked for presence here; this method does not use it otherwise.
		if (refType == 0){
			checkHelper.checkParamsAndGetValue(paramRow,"mo_code", 3L, String.class);
		}else if (refType == 1){
			checkHelper.checkParamsAndGetValue(paramRow,"pmn_code", 3L, String.class);
		}
		DataRow bsLpnStockParams = DataRowImpl.create();
		bsLpnStockParams.setString("org_code",aorgCode);
		bsLpnStockParams.setString("lpn",lp);
		// The stock row is loaded by org and lp, and the row it returns becomes the LPN's stock
		// row for the later steps.
		DataRow dsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 8590103553L);
		// The LPN must hold the requested material, and its current SKU must differ from the
		// target; a null current SKU never equals the target, so it passes.
		boolean flag = paramRow.getString("mtrl_code").equals(dsLpnStockRow.getString("mtrl_code"));
		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("wms.msg.0763", lp, dsLpnStockRow.getString("mtrl_code")));
		BusinessAssertion.isFalse(atoSkuCode.equals(dsLpnStockRow.getString("sku_code")),messageHelper.getAsFormat("wms.msg.0856",lp,atoSkuCode));
		// Wrapping the row in a one-row DataTable under detailtable gives it the shape that
		// commonCheckLpn and changeSku read with get(0), and it replaces any detailtable already
		// in paramRow.
		DataTable dataTable  =new  DataTable();
		dataTable.add((DataRowImpl) dsLpnStockRow);
		paramRow.setObject("detailtable",dataTable);

	}

	/**
	 * 公共条码校验
	 * @param paramRow
	 */
	public void commonCheckLpn(DataRow paramRow){
		checkHelper.checkParams(paramRow,new String[]{"detailtable","org_code", "mtrl_code", "after_change_sku_code", "lpn","bill_type","lp"},3L);
		// Only the first detailtable row is used, as the LPN's stock row.
		DataRow dsLpnStockRow = paramRow.getObject("detailtable", DataTable.class).get(0);
		String aorgCode = paramRow.getString("org_code");
		String amtrlCode = paramRow.getString("mtrl_code");
		String atoSkuCode = paramRow.getString("after_change_sku_code");
		String lp = paramRow.getString("lp");
		int refType = paramRow.getInt("bill_type");
		String refCode = "";
		int includePos =0;
		// include_pos is required only for production orders; for every other bill_type it stays
		// 0, so the bs_mo_mtrlloc check below is skipped.
		if (refType == 0){
			refCode = checkHelper.checkParamsAndGetValue(paramRow,"mo_code", 3L, String.class);
			includePos = checkHelper.checkParamsAndGetValue(paramRow,"include_pos", 3L, Integer.class);

		}else if (refType == 1){
			refCode = checkHelper.checkParamsAndGetValue(paramRow,"pmn_code", 3L, String.class);
		}

		DataRow params = DataRowImpl.create();
		params.setString("aorg_code",aorgCode);
		params.setString("amtrl_code",amtrlCode);
		params.setString("ato_sku_code",atoSkuCode);
		params.setString("lp",lp);
		params.setString("ref_code",refCode);

		DataRow paramsRow = DataRowImpl.create();
		paramsRow.setString("aorg_code",aorgCode);
		paramsRow.setString("alpn_id",dsLpnStockRow.getString("lpn_id"));
		// The LPN's latest order link must exist, and its mn_code must equal the order named in
		// the request.
		DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(paramsRow);
		BusinessAssertion.isFalse(dsLpnMnRow == null,messageHelper.getAsFormat("mes.msg.0115",lp));
		// A mismatch throws mes.msg.0116 for production orders and mes.msg.0117 for purchase
		// orders; for any other bill_type refCode is empty and a mismatch passes without error.
		if (!refCode.equals(dsLpnMnRow.getString("mn_code")) ){
			if (refType == 0){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0116",lp,dsLpnMnRow.getString("mn_code")));
			}
			else if (refType == 1){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0117",lp,dsLpnMnRow.getString("mn_code")));
			}

		}

		// The link is rejected while its lpn_mp_stat is 2.
		checkHelper.checkStatNot(dsLpnMnRow,"lpn","lpn_mp_stat",2);
		// 记下bs_mn_lpn原值，供变更批次时使用
		paramRow.setObject("bs_mn_lpn_mn_inc",dsLpnMnRow.getObject("mn_inc"));
		paramRow.setString("bs_mn_lpn_sku_code",dsLpnMnRow.getString("sku_code"));
		paramRow.setString("bs_mn_lpn_is_cmp_sku",dsLpnMnRow.getString("is_cmp_sku"));
		paramRow.setInt("bs_mn_lpn_lpn_mp_stat",dsLpnMnRow.getInt("lpn_mp_stat"));
		paramRow.setNumeric("bs_mn_lpn_lpn_init_qty",dsLpnMnRow.getNumeric("lpn_init_qty"));
		paramRow.setNumeric("bs_mn_lpn_remain_qty",dsLpnMnRow.getNumeric("remain_qty"));
		//校验单据BOM物料的批次
		if (refType == 0){
			DataRow bsMoSchedParams = DataRowImpl.create();
			bsMoSchedParams.setString("org_code",aorgCode);
			bsMoSchedParams.setString("mo_code",refCode);
			bsMoSchedParams.setString("model_code","bs_mo_sched");
			bsMoSchedParams.setLong("check_type",1L);
			// The production order schedule must exist (check mode 1); if it names a production
			// line, the current user must have rights on that line.
			DataRow bsMoSchedRow = checkHelper.checkData(bsMoSchedParams);
			if(StringUtils.isNotBlank(bsMoSchedRow.getString("pl_code"))){
				DataRow paramsPower = DataRowImpl.create();
				paramsPower.setString("org_code",aorgCode);
				paramsPower.setString("pl_code",bsMoSchedRow.getString("pl_code"));
				paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
				bsService.bsCheckUserPlPower(paramsPower);
			}
			// With include_pos 1, the target SKU must also appear in the order's bs_mo_mtrlloc
			// rows for this material.
			if (1 == includePos){
				String sql = "select 1 from bs_mo_mtrlloc where org_code=:aorg_code and mtrl_code=:amtrl_code and sku_code=:ato_sku_code and mo_code=:ref_code";
				Boolean dataQuery = masterDaoHelper.hasData(sql,params);
				BusinessAssertion.isTrue(dataQuery,messageHelper.getAsFormat("mes.msg.0118",amtrlCode,atoSkuCode,refCode));
			}
		}

		// The order's SKU options for the material, excluding null, empty and '-' SKUs, must exist
		// and include the target with sku_mn_qty above zero. Example: with options A1 qty 0 and B2
		// qty 5, target A1 fails with mes.msg.0120 and target C3 fails with mes.msg.0119.
		String sql = "select sku_code,sku_mn_qty from bs_mn_opts where org_code=:aorg_code and mtrl_code=:amtrl_code and mn_code=:ref_code \n" +
				"and (case when sku_code is null or sku_code='' then N'-' else sku_code end <>N'-')";
		DataTable bsOptsTable = masterDaoHelper.select(sql,params);
		BusinessAssertion.isFalse(bsOptsTable.isEmpty(),messageHelper.getAsFormat("mes.msg.0119",refCode,amtrlCode,atoSkuCode));

		boolean flag = bsOptsTable.stream().anyMatch(item->atoSkuCode.equals(item.getString("sku_code")));
		BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("mes.msg.0119",refCode,amtrlCode,atoSkuCode));

		boolean flag2 = bsOptsTable.stream().anyMatch(item->atoSkuCode.equals(item.getString("sku_code"))&& NumberUtils.greater(item.getNumeric("sku_mn_qty"), BigDecimal.ZERO));
		BusinessAssertion.isTrue(flag2,messageHelper.getAsFormat("mes.msg.0120",refCode,amtrlCode,atoSkuCode));

		// With no SKU currently on the stock row there is nothing to compare against, so the
		// SKU-type checks are skipped.
		String afm_sku_code = dsLpnStockRow.getString("sku_code");
		if (StringUtils.isEmpty(afm_sku_code)){
			return;
		}
		DataRow inParams = DataRowImpl.create();
		inParams.setString("aorg_code",aorgCode);
		inParams.setString("amtrl_code",amtrlCode);
		inParams.setString("ato_sku_code",atoSkuCode);
		inParams.setString("afm_sku_code",afm_sku_code);
		// Each row returned for the current (afm) and target (ato) SKU pair is checked in order;
		// an empty result passes.
		DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
		if (dataTable.isEmpty()){
			return;
		}
		for (int i= 0;i<dataTable.size();i++) {
			DataRow  dataRow=   dataTable.get(i);
			int fmSkuTypeSpcl = dataRow.getInt("fm_sku_type_spcl");
			int toSkuTypeSpcl = dataRow.getInt("to_sku_type_spcl");
			String fmSkuTypeValue = dataRow.getString("fm_sku_type_value");
			String toSkuTypeValue = dataRow.getString("to_sku_type_value");


			// The first row with fm_sku_type_spcl 2 or 1, or with to_sku_type_spcl 1, aborts with
			// wms.msg.0857, 0858 or 0859 respectively; within a row the fm checks are made before
			// the to check.
			if (fmSkuTypeSpcl == 2 ){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0857",lp,fmSkuTypeValue));
			}
			if (fmSkuTypeSpcl == 1){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0858",lp,fmSkuTypeValue));
			}
			if (toSkuTypeSpcl == 1){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0859",lp,toSkuTypeValue));
			}
		}

	}

	/**
	 * 保存前校验
	 * @param paramRow
	 */
	public void checkBeforeSave(DataRow paramRow){
		// detailtable and lp must be present on entry, even though checkLpn recomputes lp and, for
		// non-pack LPNs, checkLpnStock replaces detailtable.
		checkHelper.checkParams(paramRow,new String[]{"detailtable","org_code", "mtrl_code", "after_change_sku_code", "lpn","bill_type","lp"},3L);
		//校验条码
		checkLpn(paramRow);
		// For pack LPNs the caller's detailtable is kept and passed unchanged to commonCheckLpn.
		boolean isPackLpn = bsLpnCommonService.isPackLpn(paramRow.getString("lp"));
		//校验条码库存
		if(!isPackLpn){
			checkLpnStock(paramRow);
		}
		//公共校验
		commonCheckLpn(paramRow);

	}


	/**
	 * 变更批次
	 * @param paramRow
	 */
	@MasterTransactional
	public void changeSku(DataRow paramRow){
		checkHelper.checkParams(paramRow,new String[]{"detailtable","org_code", "mtrl_code", "after_change_sku_code", "lpn","bill_type","lp"},3L);
		// The first detailtable row supplies the stock row's current sku_code and lpn_id; the
		// bs_mn_lpn_* keys read below come from commonCheckLpn, so it must have run on this
		// paramRow.
		DataRow dsLpnStockRow = paramRow.getObject("detailtable", DataTable.class).get(0);
		String aorgCode = paramRow.getString("org_code");
		String amtrlCode = paramRow.getString("mtrl_code");
		String atoSkuCode = paramRow.getString("after_change_sku_code");
		String lp = paramRow.getString("lp");
		int refType = paramRow.getInt("bill_type");
		int includePos =0;
		// The order codes are only re-checked for presence; include_pos decides how bs_mn_lpn is
		// updated.
		if (refType == 0){
			checkHelper.checkParamsAndGetValue(paramRow,"mo_code", 3L, String.class);
			includePos = checkHelper.checkParamsAndGetValue(paramRow,"include_pos", 3L, Integer.class);
		}else if (refType == 1){
			checkHelper.checkParamsAndGetValue(paramRow,"pmn_code", 3L, String.class);
		}
		// The stock update sets the new sku_code and passes the row's previous sku_code and lpn_id
		// under old_ keys.
		DataRow bsLpnStockParams =DataRowImpl.create();
		bsLpnStockParams.setObject("sku_code",atoSkuCode);
		bsLpnStockParams.setObject("old_sku_code",dsLpnStockRow.getObject("sku_code"));
		bsLpnStockParams.setObject("old_lpn_id",dsLpnStockRow.getObject("lpn_id"));

		masterDaoHelper.updateTable("bs_lpn_stock",bsLpnStockParams);
		// The previous stock SKU is recorded in paramRow as lpn_old_sku_code.
		paramRow.setString("lpn_old_sku_code",dsLpnStockRow.getString("sku_code"));

		// The same update parameters are stored as log_data in an IMS log of type m, with the LPN
		// as doc_code.
		DataRow paramRowLog = new  DataRowImpl();
		paramRowLog.setString("log_type","m");
		paramRowLog.setObject("log_data",bsLpnStockParams);
		paramRowLog.setString("doc_code",lp);
		masterDaoHelper.insertImsLog(paramRowLog);

		DataRow bsMnLpnParams = DataRowImpl.create();
		// For production orders with include_pos 1, the link keeps its sku_code and only
		// is_cmp_sku changes: y when the link's own SKU equals the target, otherwise n. With
		// include_pos 0, or for purchase orders, the link takes the target SKU with is_cmp_sku y.
		// For any other bill_type only the old_ keys are set.
		if (refType == 0 && 1 == includePos) {
			if (paramRow.getString("bs_mn_lpn_sku_code").equals(atoSkuCode)) {
				bsMnLpnParams.setObject("is_cmp_sku", "y");
			} else {
				bsMnLpnParams.setObject("is_cmp_sku", "n");
			}
		}
		else if(refType == 0 && 0 == includePos) {
			bsMnLpnParams.setObject("sku_code", atoSkuCode);
			bsMnLpnParams.setObject("is_cmp_sku", "y");
		}
		else if(refType == 1) {
			bsMnLpnParams.setObject("sku_code", atoSkuCode);
			bsMnLpnParams.setObject("is_cmp_sku", "y");
		}
		// The old_ keys carry the link values captured by commonCheckLpn, including mn_inc.
		bsMnLpnParams.setObject("old_mn_inc",paramRow.getObject("bs_mn_lpn_mn_inc"));
		bsMnLpnParams.setObject("old_sku_code",paramRow.getObject("bs_mn_lpn_sku_code"));
		bsMnLpnParams.setObject("old_is_cmp_sku",paramRow.getObject("bs_mn_lpn_is_cmp_sku"));
		masterDaoHelper.updateTable("bs_mn_lpn",bsMnLpnParams);

		// Event EVT_WMS00045 records the change with server time and the current user; production
		// orders log mo_code, and every other bill_type logs pmn_code as ref_trx_code.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code",aorgCode);
		bsLogDto.getBody().setObject("evt_code","EVT_WMS00045");
		bsLogDto.getBody().setObject("evt_date",masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setObject("evt_by",requestHelper.getUser().getUserCode());
		bsLogDto.getBody().setObject("lpn_id",dsLpnStockRow.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn",dsLpnStockRow.getObject("lpn"));
		bsLogDto.getBody().setObject("mtrl_code",amtrlCode);
		if (refType == 0){
			bsLogDto.getBody().setObject("mo_code",paramRow.getObject("mo_code"));
		}else{
			bsLogDto.getBody().setObject("ref_trx_code",paramRow.getObject("pmn_code"));
		}
		// A bs_lpn_stock detail entry in the event holds the new and the previous SKU.
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("sku_code",atoSkuCode);
		otherBsLogRow.setObject("old_sku_code",dsLpnStockRow.getObject("sku_code"));
		bsService.insertBsLog(bsLogDto);
	}


}
