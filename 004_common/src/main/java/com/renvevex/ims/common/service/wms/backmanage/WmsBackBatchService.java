/*
 * Supports batch return of materials issued on an out-store document. queryBackBatch lists the
 * document's returnable labels. checkLpn matches a scanned code to exactly one of those rows.
 * checkBackModifiedQty checks an edited return quantity against the issued-minus-returned totals.
 * saveBackBatch validates one label and passes it to the label return services. Both
 * checkBackModifiedQty and saveBackBatch read the user's selected rows from select_rows, and
 * saveBackBatch runs queryBackBatch again to find pack-material groups that were only partly
 * selected.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsBackBatchService extends BaseService {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private WmsBackCommonService wmsBackCommonService;

	@Autowired
	private WmsBackLpnCommonService wmsBackLpnCommonService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	@Autowired
	private WmsOutStoreCancelByTreeService wmsOutStoreCancelByTreeService;
	@Autowired
	private WmsOutStoreCancelByBatchService wmsOutStoreCancelByBatchService;
	

	/**
	 * 查询出库单据下可批量退料的标签
	 * @param params
	 */
	public DataTable queryBackBatch(final DataRow params){

		// check
		checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(params, "mn_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(params, "lpn_mp_stat", 3L, String.class);

		DataRow dsSelect = new DataRowImpl();

		// tmp_lpn holds the document's label rows in the requested statuses, and tmp_inc keeps the
		// highest mn_inc per lpn_id, so each label appears only through its latest record, and
		// only rows with lpn_out_stat=1 are returned. cn counts the rows that share the same lpn
		// text, and the wms_mod_remain_* columns are always returned as null. lpn_mp_stat feeds
		// two IN clauses, so it may be a single value or a list.
		String sql = "with tmp_lpn as (\n" +
				"select *\n" +
				"from bs_mn_lpn  \n" +
				"where org_code=:org_code\n" +
				"and mn_code=:mn_code\n" +
				"and lpn_mp_stat in (:lpn_mp_stat)\n" +
				"),\n" +
				"tmp_inc as (\n" +
				"  select max(a.mn_inc) max_mn_inc\n" +
				"  from bs_mn_lpn a \n" +
				"    inner join tmp_lpn b on a.lpn_id=b.lpn_id\n" +
				"  group by a.lpn_id\n" +
				")\n" +
				"select a.global_id,a.org_code,a.mn_code,a.mn_inc,a.mtrl_code,d.mtrl_name,d.mtrl_desc,a.lpn,a.lpn_id,a.lotno,a.feeder_code,\n" +
				"a.lpn_mp_stat,a.is_check_qty,a.check_cause,a.lpn_init_qty,a.remain_qty,a.bk_qty,\n" +
				"null wms_mod_remain_qty,\n" +
				"null wms_mod_remain_by,\n" +
				"null wms_mod_remain_name,\n" +
				"null wms_mod_remain_date,\n" +
				"d.mtrl_lev,d.mg_type,a.wp_code,bs_wp.wp_name,a.dev_code,a.pos_code,\n" +
				"a.ud_date, b.online_chk_qlty,b.online_chk_qty,b.in_qc_stat,\n" +
				"e.lpn_type,e.ext_lpn,a.out_store_code,\n" +
				"count(1) over(partition by a.lpn) cn,ims_org.org_name,vi_updated_name.updated_name \n" +
				"from tmp_lpn a \n" +
				"  left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc\n" +
				"  left join ims_org on a.org_code = ims_org.org_code \n" +
				"  left join bs_wp on a.org_code = bs_wp.org_code and a.wp_code = bs_wp.wp_code \n" +
				"  left join vi_updated_name on vi_updated_name.user_code = a.org_code \n" +
				"  inner join tmp_inc c on a.mn_inc=c.max_mn_inc\n" +
				"  inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n" +
				"  inner join bs_lpn_stock e on e.lpn_id = a.lpn_id\n" +
				"where a.lpn_mp_stat in (:lpn_mp_stat)\n" +
				"  and a.lpn_out_stat=1\n" +
				"order by a.mtrl_code";
		DataTable dsMain = masterDaoHelper.select(sql, params);

		// return dsMain
		return dsMain;

	}

	/**
	 * Validates and saves the return of one selected label inside a master transaction. params
	 * must carry the label keys, wms_mod_remain_qty as numeric text, select_rows with every row
	 * the user selected, and lpn_mp_stat_list for the re-query.
	 */
	@MasterTransactional
	public void saveBackBatch(final DataRow params)  {

		// Loads the label's document row and stock row and copies the listed key columns into
		// params, where the later SQL and the save services read them.
		DataRow dsMnLpn= checkHelper.checkData("bs_mn_lpn",params,1L) ;
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(params,dsMnLpn,new String[]{"org_code","mn_inc"});

		DataRow drLpnStock= checkHelper.checkData("bs_lpn_stock",params,1L) ;
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(params,drLpnStock,new String[]{"lpn_id","lpn","lpn_qty","store_code"});

		// new BigDecimal throws when wms_mod_remain_qty is null or not numeric, so the client must
		// send it as numeric text.
		params.setNumeric("back_qty",new BigDecimal(params.getString("wms_mod_remain_qty")));

		params.setString("lpn_qrcode",params.getString("lpn"));

		// Storage-location binding defaults to off, and nothing below turns it on.
		params.setString("ais_bind_storeloc","n");

		DataRow drMtrl=checkHelper.checkData("bs_mtrl",params,1L);

		//退料数量为0时跳过质检状态校验
		if(NumberUtils.equal(params.getNumeric("back_qty"),BigDecimal.ZERO)){
			params.setString("askip_qc_stat_check","y");
		}

		// Only a positive quantity runs the pack-material and online-location checks below; zero
		// goes straight to the shared save checks.
		if(NumberUtils.greater(params.getNumeric("back_qty"),BigDecimal.ZERO)){

			//多箱包材需要判断多箱包材是否都有选择
			String curCheckedLpn = drLpnStock.getString("lpn");
			String curCheckedExtLpn = drLpnStock.getString("ext_lpn");
			int curLpnType = drLpnStock.getInt("lpn_type");
			// A label counts as pack material when lpn_type is 2 and its outer label equals its
			// own lpn. For example, type 2 with lpn P1 and ext_lpn P1 is pack material, while
			// ext_lpn P9 is not.
			boolean curIsPackMtrl = (2 == curLpnType && curCheckedLpn.equals(curCheckedExtLpn));

			if(curIsPackMtrl){

				//后台判断逻辑，一个内部标签下的包材只允许一次性退料
				DataTable checkedDataTable = params.getObject("select_rows", DataTable.class);
				// Collects every selected row that belongs to the same pack label, including the
				// current row when it was selected.
				List<DataRowImpl> samePackCheckedList = checkedDataTable.stream().filter(dataRow -> {
					String lpn = dataRow.getString("lpn");
					String extLpn = dataRow.getString("ext_lpn");
					int lpnType = dataRow.getInt("lpn_type");
					boolean isPackMtrl = (2 == lpnType && lpn.equals(extLpn));
					return isPackMtrl && (curCheckedLpn.equals(lpn));
				}).collect(Collectors.toList());

				//如果当前内部标签对应需要退的包材数量 > 1 且这些包材归属于不同仓库，抛出异常！
				long diffStoreCount = samePackCheckedList.stream().map(dataRow -> dataRow.getString("out_store_code")).distinct().count();
				// For example, two pack rows issued from stores S1 and S2 give a count of 2, and
				// the save is refused.
				if(diffStoreCount > 1L){
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.2041", new Object[]{
							curCheckedLpn
					}));
				}

				//根据物料数量判断储位是否绑定
				long diffMtrlCount = samePackCheckedList.stream().map(dataRow -> dataRow.getString("mtrl_code")).distinct().count();
				if(diffMtrlCount > 1L){		//多个物料时不提供储位绑定
					params.setString("ais_bind_storeloc","n");
				}

				//校验包材外标
				if(StringUtils.isNotEmpty(curCheckedLpn)){
					wmsOutStoreCancelByTreeService.checkPackLpnHasNotImsMtrl(params.getString("org_code"), curCheckedLpn);
					DataRow checkMn = DataRowImpl.create();
					checkMn.setString("ext_lpn", curCheckedLpn);
					checkMn.setString("mn_code", params.getString("mn_code"));
					checkMn.setString("org_code", params.getString("org_code"));
					wmsOutStoreCancelByBatchService.checkExtLpnHaveOtherOutStatData(checkMn);
				}

				params.setString("ext_lpn", curCheckedExtLpn);

				//判断是否出现包材有些选了有些没选择的情况
				DataRow queryParams = DataRowImpl.create();
				BsUtils.copyNotBlankValue(params,queryParams,new String[]{"org_code","mn_code"});
				queryParams.setObject("lpn_mp_stat",params.getObject("lpn_mp_stat_list"));
				// Queries every returnable row again with the status list, so the user's selection
				// can be compared with the full candidate set.
				DataTable dtAll = this.queryBackBatch(queryParams);
				// Keeps the candidates whose global_id is not among the selected rows; the list of
				// selected ids is rebuilt for each candidate.
				List<DataRowImpl> notCheckedList = dtAll.stream().filter(dataRow -> {
					return !checkedDataTable.stream().map(checkedRow -> checkedRow.getString("global_id")).collect(Collectors.toList())
							.contains(dataRow.getString("global_id"));
				}).collect(Collectors.toList());
				if(!notCheckedList.isEmpty()){
					DataTable notCheckedDataTable = new DataTable();
					notCheckedDataTable.addRows(notCheckedList);
					notCheckedDataTable.forEach(drNotChecked -> {
						String curNotCheckedLpn = drNotChecked.getString("lpn");
						String curNotCheckedExtLpn = drNotChecked.getString("ext_lpn");
						int lpnType = drNotChecked.getInt("lpn_type");
						// An unselected pack row whose lpn and ext_lpn match a selected row means
						// the pack was only partly chosen. For example, pack P1 has three rows and
						// only two are selected, so the save is refused.
						boolean isPackMtrl = (2 == lpnType && curNotCheckedLpn.equals(curNotCheckedExtLpn));
						if(isPackMtrl){
							boolean isExist = checkedDataTable.stream().anyMatch(drChecked -> {
								return curNotCheckedLpn.equals(drChecked.getString("lpn")) && curNotCheckedExtLpn.equals(drChecked.getString("ext_lpn"));
							});
							if(isExist){
								throw new BusinessException(messageHelper.getAsFormat("wms.msg.2006", new Object[]{
										curNotCheckedLpn
								}));
							}
						}
					});
				}



			}else{		//非包材，清理外标
				// Non-pack labels must not carry an outer label into the save.
				if(params.existsAndNotEmpty("ext_lpn")){
					params.remove("ext_lpn");
				}
			}


			//材料仍在线上储位中时不可批量退，需先处理完线上
			String sql = "select a.onlineloc_code,b.swh_dev_code from bs_mn_lpn_loc a \n" +
					"inner join bs_online_mtrlloc b on a.org_code=b.org_code and a.onlineloc_code=b.onlineloc_code \n" +
					"where a.mn_inc=:mn_inc";
			// A location row joined to an online material location blocks the return, and the
			// message names the device that holds the material.
			DataRow res = masterDaoHelper.selectOne(sql, dsMnLpn);
			if (res != null) {

				String msg=messageHelper.getAsFormat("wms.msg.2133",new Object[]{messageHelper.getColumn("lpn"),drLpnStock.getString("lpn"),res.getString("swh_dev_code")});
				throw new BusinessException(msg);
			}

		}


		//是否步进式扫描
		params.remove("select_rows");
		// select_rows is removed before the downstream calls. mg_type 1 (label-managed material)
		// also runs the step-scan check.
		if(1==drMtrl.getInt("mg_type")){
			wmsBackLpnCommonService.checkStepScanLpn(params);
		}

		//保存前校验
		wmsBackLpnCommonService.checkBeforeSave(params);

			// The API check and the save use the same code 33, and the check runs first, so a
			// failed check stops before anything is saved.
			wmsBackLpnCommonService.checkByLpnApi(params,33);
		wmsBackLpnCommonService.saveByLpnAndApi(params,33);


	}



	/**
	 * Returns one material's issued-minus-returned quantity on the document in column sum; SQL SUM
	 * gives null when no label matches. For example, two labels with lpn_init_qty 100 and bk_qty
	 * 30 and 20 give 150.
	 */
	public DataRow sumOutStockQty(final DataRow params){


		checkHelper.checkParams(params,new String[]{"org_code","mn_code","mtrl_code"},3L);

		String sql="select sum(lpn_init_qty-bk_qty) as sum from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
		DataRow drSumOutStockQty=masterDaoHelper.selectOne(sql,params);


		return drSumOutStockQty;
	}

	/**
	 * Checks one edited return quantity against every selected row and returns those rows under
	 * datatable. A negative quantity is refused; zero passes the outstanding checks and skips the
	 * label-level check.
	 */
	public DataRow checkBackModifiedQty(DataRow params){
			  checkHelper.checkParams(params,new String[] {"org_code","mn_code","wms_mod_remain_qty"},3L);

			DataTable selectRow=params.getObject("select_rows",DataTable.class);
			BigDecimal modQty=params.getNumeric("wms_mod_remain_qty");

			String message="";
			if(NumberUtils.less(modQty,BigDecimal.ZERO)){
				message=messageHelper.get("wms.msg.0382");
				throw new BusinessException(message);
			}

			//逐行检验
			for(DataRow row:selectRow.getRows()){
				String sql="select sum(lpn_init_qty-bk_qty) as sum from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
				// params doubles as the query binding, so its mtrl_code is overwritten with each
				// row's material and holds the last row's value afterwards.
				params.setString("mtrl_code",row.getString("mtrl_code"));
				DataRow drSumOutStockQty=masterDaoHelper.selectOne(sql,params);

				DataRow drMtrl=checkHelper.checkData("bs_mtrl",row,1L);

				//退料数量不可大于可退数量
				if(drSumOutStockQty != null
						&& NumberUtils.greater(modQty,drSumOutStockQty.getNumeric("sum"))){

					// Reached when the entered quantity exceeds the outstanding total, for example
					// 160 against 150. The message names the label, material or lot for mg_type 1,
					// 2 or 3, and it shows the outstanding total.
					if(1==drMtrl.getInt("mg_type")){
						message=messageHelper.getAsFormat("wms.msg.1402",new Object[]{messageHelper.getColumn("lpn"),row.getString("lpn"),drSumOutStockQty.getNumeric("sum")});
					}else if(2==drMtrl.getInt("mg_type")){
						message=messageHelper.getAsFormat("wms.msg.1402",new Object[]{messageHelper.getColumn("mtrl_code"),row.getString("mtrl_code"),drSumOutStockQty.getNumeric("sum")});
					}else if(3==drMtrl.getInt("mg_type")){
						DataRow bsLpnStockRow=checkHelper.checkData("bs_lpn_stock",row,1L);
						message=messageHelper.getAsFormat("wms.msg.1402",new Object[]{messageHelper.getColumn("lotno"),bsLpnStockRow.getString("lotno"),drSumOutStockQty.getNumeric("sum")});
					}

					throw new BusinessException(message);
				}
				//按标签管理的物料校验退料数量
				if(1==drMtrl.getInt("mg_type") && NumberUtils.greater(modQty,BigDecimal.ZERO)){
					// Label-managed rows with a positive quantity also pass through the shared
					// return-quantity check, keyed by the row's org_code and mn_inc.
					DataRow checkQtyParams = DataRowImpl.create();
					checkQtyParams.setString("aorg_code",row.getString("org_code"));
					checkQtyParams.setLong("amn_inc",row.getLong("mn_inc"));
					checkQtyParams.setNumeric("artn_qty",modQty);
					wmsBackCommonService.wmsCheckRtnQty(checkQtyParams);
				}

			}
			DataRow result = new DataRowImpl();
			result.setObject("datatable",selectRow);
		return result;
	}

	//返回扫描标签在待退料列表中对应的行
	public DataRow checkLpn(DataRow params) {


		checkHelper.checkDataRow(params,new String[]{"org_code","lpn_mp_stat","lpn","dt_rows"},3L);

		//判断单据号
		if(params.notExistsOrIsEmpty("bill_type") && params.existsAndIsEmpty("mn_code")){
			// Reached only when bill_type is missing and mn_code is present but empty.
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",
					new Object[]{ messageHelper.get("column.pmn_code") }));
		}

		// bill_type 0 reports a missing mn_code under the mo_code caption and any other value
		// reports it under pmn_code; the check itself is the same in both branches.
		if (0 == params.getInt("bill_type")){
			try{
				checkHelper.checkDataRow(params,new String[]{"mn_code"},3L);
			}catch (Exception e){
				throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",
						new Object[]{ messageHelper.get("column.mo_code") }));
			}
		}else{
			try{
				checkHelper.checkDataRow(params,new String[]{"mn_code"},3L);
			}catch (Exception e){
				throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",
						new Object[]{ messageHelper.get("column.pmn_code") }));
			}
		}

		if(params.getInt("dt_rows")==0){
			throw new BusinessException(messageHelper.get("wms.msg.1406"));
		}
		// Candidates come from the same query as the list, using the lpn_mp_stat in params.
		DataTable dtBackMtrl = queryBackBatch(params);
		String lpn = params.getString("lpn").trim();

		params.setString("lpn_qrcode", lpn);
		// The trimmed scan text is passed as lpn_qrcode and resolved to a label code before
		// matching.
		lpn = bsIdQrcodeService.getLpn(params);

		List<DataRowImpl> backMtrlList = dtBackMtrl.getRows();
		if(backMtrlList.isEmpty()){
			throw new BusinessException(messageHelper.get("wms.msg.1406"));
		}

		String finalLpn = lpn;
		// Matches lpn exactly and case-sensitively. No match raises wms.msg.1947 and more than one
		// raises wms.msg.1948, so only a unique row is returned.
		List<DataRowImpl> dsSubLpn = backMtrlList.stream().filter(dataRow -> {
			return dataRow.getString("lpn").equals(finalLpn);
		}).collect(Collectors.toList());


		if(dsSubLpn.isEmpty()){
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1947",new Object[]{lpn}));
		}

		if(dsSubLpn.size() > 1){
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1948",new Object[]{lpn}));
		}
		return dsSubLpn.get(0);
	}


}
