package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能描述:表面貼裝->智慧調機->按機種調機
 */
public class SmtIntelligenceTranByDevService extends BaseService {

	@Autowired
	private BsService bsService;

	@Autowired
	private SmtPreTranService smtPreTranService;

	/**
	 * 功能描述:ut版存在有否消耗完成料捲需要處理時,使用該服務進行批次更新
	 */
	private void batchUpdateWithUnUseUpList(String orgCode, String tfCode, String moCode, String devCode, List<DataRow> tmpUnUseUpRowList) {
		//定義mnIncSet,在下方會用到
		Set<Long> mnIncSet = tmpUnUseUpRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet());
		//定義lpnIdSet,在下方會用到
		Set<String> lpnIdSet = tmpUnUseUpRowList.stream().map(x -> x.getString("lpn_id")).collect(Collectors.toSet());
		//獲取待更新的bsMnLpnList
		List<DataRow> bsMnLpnRowList = getBsMnLpnBatch(orgCode, new ArrayList<>(mnIncSet));
		//獲取等更新的bsLpnStockList
		List<DataRow> bsLpnStockRowList = getBsLpnStockBatch(orgCode, new ArrayList<>(lpnIdSet));

		List<DataRow> tmpUpdateBsMnLpnList = new ArrayList<>();
		List<DataRow> tmpUpdateBsLpnStockList = new ArrayList<>();

		// Duplicate mn_inc values collapse in the lookup sets but not in this loop, so each
		// duplicate row adds its own bs_mn_lpn update entry.
		for (DataRow tbResultRow : tmpUnUseUpRowList) {
			//獲取mnInc
			long mnInc = tbResultRow.getLong("mn_inc");
			//獲取lpnId
			String lpnId = tbResultRow.getString("lpn_id");
			//tfMstat
			int tfMstat = tbResultRow.getInt("tf_m_stat");

			//查找oldBsMnLpn
			Optional<DataRow> bsMnLpnFindFirst = bsMnLpnRowList.stream()
					.filter(x -> x.getLong("mn_inc") == mnInc)
					.findFirst();
			if (!bsMnLpnFindFirst.isPresent()) {
				String mnIncName = messageHelper.getColumn("mn_inc");
				String msg = messageHelper.getAsFormat("common.undefined.with.org", mnIncName, mnInc, orgCode);
				throw new BusinessException(msg);
			}
			//拿取oldBsMnLpnRow
			DataRow oldBsMnLpnRow = bsMnLpnFindFirst.get();
			//處理lpnMpStat
			int lpnMpStat = 0;
			// Maps tf_m_stat to lpn_mp_stat: 1 gives 4, 2 gives 1, 3 gives 6 and 5 gives 3. Any
			// other value leaves 0. insertBsMoTfMtrl repeats this mapping, so change both
			// together.
			if (tfMstat == 1) {
				lpnMpStat = 4;
			}
			if (tfMstat == 2) {
				lpnMpStat = 1;
			}
			if (tfMstat == 3) {
				lpnMpStat = 6;
			}
			if (tfMstat == 5) {
				lpnMpStat = 3;
			}
			//****************以下是更新bs_mn_lpn表的相關代碼*******************
			//定義更新bs_mn_lpn的p
			DataRow p = DataRowImpl.create();
			p.setObject("tf_code", tfCode);
			p.setObject("mp_stat_t", tbResultRow.getObject("mp_stat_t"));
			p.setObject("tf_m_stat", tbResultRow.getObject("tf_m_stat"));
			p.setObject("lpn_mp_stat", lpnMpStat);
			p.setObject("mn_code_t", tbResultRow.getObject("mn_code_t"));
			p.setObject("wp_code_t", tbResultRow.getObject("wp_code_t"));
			p.setObject("pl_code_t", tbResultRow.getObject("pl_code_t"));
			p.setObject("dev_code_t", tbResultRow.getObject("dev_code_t"));
			p.setObject("sub_code_t", tbResultRow.getObject("sub_code_t"));
			p.setObject("pos_code_t", tbResultRow.getObject("pos_code_t"));
			p.setObject("is_auto_bind", tbResultRow.getObject("is_auto_bind"));
			p.setObject("is_check_qty", tbResultRow.getObject("is_check_qty"));
			p.setObject("check_cause", tbResultRow.getObject("check_cause"));
			p.setObject("updated_by", requestHelper.getUser().getUserCode());
			p.setObject("updated_date", masterDaoHelper.getServerDateTime());
			//新增old參數
			p.setObject("old_mn_inc", oldBsMnLpnRow.getObject("mn_inc"));
			p.setObject("old_tf_code", oldBsMnLpnRow.getObject("tf_code"));
			p.setObject("old_mp_stat_t", oldBsMnLpnRow.getObject("mp_stat_t"));
			p.setObject("old_tf_m_stat", oldBsMnLpnRow.getObject("tf_m_stat"));
			p.setObject("old_lpn_mp_stat", oldBsMnLpnRow.getObject("lpn_mp_stat"));
			p.setObject("old_mn_code_t", oldBsMnLpnRow.getObject("mn_code_t"));
			p.setObject("old_wp_code_t", oldBsMnLpnRow.getObject("wp_code_t"));
			p.setObject("old_pl_code_t", oldBsMnLpnRow.getObject("pl_code_t"));
			p.setObject("old_dev_code_t", oldBsMnLpnRow.getObject("dev_code_t"));
			p.setObject("old_sub_code_t", oldBsMnLpnRow.getObject("sub_code_t"));
			p.setObject("old_pos_code_t", oldBsMnLpnRow.getObject("pos_code_t"));
			p.setObject("old_is_auto_bind", oldBsMnLpnRow.getObject("is_auto_bind"));
			p.setObject("old_is_check_qty", oldBsMnLpnRow.getObject("is_check_qty"));
			p.setObject("old_check_cause", oldBsMnLpnRow.getObject("check_cause"));

			tmpUpdateBsMnLpnList.add(p);
			//****************以上是更新bs_mn_lpn表的相關代碼*******************

			//****************以下是更新bs_lpn_stock表的相關代碼*******************

			if (tfMstat == 5) {
				//查找bsLpnStock
				Optional<DataRow> bsLpnStockFindFirst = bsLpnStockRowList.stream()
						.filter(x -> StringUtils.equals(x.getString("lpn_id"), lpnId))
						.findFirst();
				// Stock is looked up only for tf_m_stat 5, so a missing lpn_id fails only for
				// those rows.
				if (!bsLpnStockFindFirst.isPresent()) {
					String lpnIdName = messageHelper.getColumn("lpn_id");
					String msg = messageHelper.getAsFormat("common.undefined.with.org", lpnIdName, lpnId, orgCode);
					throw new BusinessException(msg);
				}
				//bs_lpn_stock表的相關處理
				DataRow bsLpnStockRow = bsLpnStockFindFirst.get();
				String isUseup = bsLpnStockRow.getString("is_useup");
				// Null or any value other than lower-case "y" counts as not used up. Reels already
				// marked "y" get neither a stock update nor a bs log.
				if (!StringUtils.equals(isUseup, "y")) {

					//定義更新 bs_lpn_stock 的 p2
					DataRow p2 = DataRowImpl.create();
					p2.setObject("is_useup", "y");
					p2.setObject("updated_by", requestHelper.getUser().getUserCode());
					p2.setObject("updated_date", masterDaoHelper.getServerDateTime());
					p2.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
					p2.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup"));
					tmpUpdateBsLpnStockList.add(p2);
					//定義bsLog
					BsLogDto bsLogDto = new BsLogDto();
					DataRow body = bsLogDto.getBody();
					body.setObject("org_code", orgCode);
					body.setObject("evt_code","EVT_MES00006");
					body.addAll(bsLpnStockRow,"lpn_id","lpn","mtrl_code");
					body.setObject("mo_code",moCode);
					bsLogDto.add("bs_lpn_stock").addAll(p2);
					// The log is written per reel inside the loop, while the bs_lpn_stock update
					// it describes runs only after the loop.
					bsService.insertBsLog(bsLogDto);
				}
			}
			//****************以上是更新bs_lpn_stock表的相關代碼*******************
		}
		//最後才进行更新
		if (tmpUpdateBsMnLpnList.size() > 0) {
			// Updates run only after the loop, so a missing mn_inc or lpn_id throws before either
			// table is changed by this method. Bs logs already inserted for earlier rows are not
			// undone here.
			masterDaoHelper.updateTable("bs_mn_lpn", tmpUpdateBsMnLpnList);
		}
		if (tmpUpdateBsLpnStockList.size() > 0) {
			masterDaoHelper.updateTable("bs_lpn_stock", tmpUpdateBsLpnStockList);
		}
	}

	/**
	 * 功能描述:公用新增 bs_mo_tf_mtrl
	 */
	private void insertBsMoTfMtrl(String orgCode, String tfCode, DataRow bsMoRow, DataRow tbResultRow,
								  DataTable tbUseQtyTable) {
		DataRow p = DataRowImpl.create();
		long mnInc = tbResultRow.getLong("mn_inc");
		int tfMstat = tbResultRow.getInt("tf_m_stat");
		int lpnMpStat = 0;
		// This is the same tf_m_stat to lpn_mp_stat mapping as in batchUpdateWithUnUseUpList, and
		// the two must stay identical.
		if (tfMstat == 1) {
			lpnMpStat = 4;
		}
		if (tfMstat == 2) {
			lpnMpStat = 1;
		}
		if (tfMstat == 3) {
			lpnMpStat = 6;
		}
		if (tfMstat == 5) {
			lpnMpStat = 3;
		}
		//處理remainQty
		BigDecimal remainQty = tbResultRow.getNumeric("remain_qty");
		//若remainQty有更新,則替換新的值進去
		Optional<DataRowImpl> findFirst = tbUseQtyTable
				.stream()
				.filter(x -> x.getLong("mn_inc") == mnInc)
				.findFirst();
		// A row in tbUseQtyTable with the same mn_inc overrides remain_qty, and only the first
		// match is used. Without a match the value from tbResultRow stays.
		if (findFirst.isPresent()) {
			remainQty = findFirst.get().getNumeric("remain_qty");
		}
		p.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
		p.setObject("org_code", orgCode);
		p.addAll(tbResultRow,
				"mo_code",
				"mn_inc",
				"wp_code",
				"pl_code",
				"dev_code",
				"sub_code",
				"pos_code",
				"pos_type",
				"lpn_id",
				"lpn",
				"mtrl_code",
				"is_main",
				"main_code",
				"tf_m_stat",
				"used_qty",
				"loss_qty",
				"mo_code_t",
				"wp_code_t",
				"pl_code_t",
				"dev_code_t",
				"sub_code_t",
				"pos_code_t",
				"mp_stat_t",
				"is_auto_bind",
				"is_check_qty",
				"check_cause"
		);
		// prod_code comes from bsMoRow, and every other column comes from tbResultRow or the
		// arguments.
		p.setObject("prod_code", bsMoRow.getObject("prod_code"));
		p.setObject("lpn_mp_stat", lpnMpStat);
		p.setObject("tf_code", tfCode);
		p.setObject("remain_qty", remainQty);
		masterDaoHelper.insertTable("bs_mo_tf_mtrl", p);
	}

	/**
	 * 功能描述:更新bs_mn_lpn表的tf_code
	 */
	private void updateBsMnLpnTfCode(String orgCode, String tfCode, String moCode, String devCode) {
		// Only fills tf_code where it is null or empty, so rows that already have a code keep it.
		// The mo_code parameter is matched against the mn_code column.
		String sql = "update bs_mn_lpn \n" +
				" set tf_code=:tf_code \n" +
				" where org_code=:org_code and mn_code=:mo_code \n" +
				" and dev_code=:dev_code \n" +
				" and (tf_code is null or tf_code='')";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("tf_code", tfCode);
		masterDaoHelper.update(sql, p);
	}

	/**
	 * 功能描述:更新bs_mn_lpn且is_bind為n
	 */
	private void updateBsMnLpnIsBindToN(long mnInc) {
		//這里进行is_bind的处理
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		//置空p参数
		p.clear();
		p.setObject("is_bind", "n");
		p.setObject("old_is_bind", bsMnLpnRow.getObject("is_bind"));
		p.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
		//更新
		masterDaoHelper.updateTable("bs_mn_lpn", p);
	}

	/**
	 * Runs the shared query, then keeps only rows whose dev_code equals devCode in both tb_result
	 * and tb_result_db. The same table objects are cleared and refilled, so either may end up
	 * empty. A null devCode keeps only rows with a null dev_code.
	 */
	private DataRow invokeToGetCurrentDevCodeTbResult(String orgCode, String moCode, String devCode, String moCodeT,
													  BigDecimal thisTqty, DataRow tfParamRow) {
		//查詢的入參param
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("mo_code_t", moCodeT);
		p.setNumeric("this_t_qty", thisTqty);
		p.addAll(tfParamRow);
		//執行對接查詢服務
		DataRow resultRow = smtPreTranService.queryCommStatements(p);
		//從 resultRow 中获取tbResultTable
		DataTable tbResultTable = (DataTable) resultRow.getObject("tb_result", DataTable.class);
		//獲取 tb_result_db
		DataTable tbResultDbTable = (DataTable) resultRow.getObject("tb_result_db", DataTable.class);
		//拿到過濾后的tbResultRowList
		List<DataRowImpl> tbResultRowList = tbResultTable.stream()
				.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode))
				.collect(Collectors.toList());
		//拿到過濾后的tbResultDbList
		List<DataRowImpl> tbResultDbRowList = tbResultDbTable.stream()
				.filter(x -> StringUtils.equals(x.getString("dev_code"), devCode))
				.collect(Collectors.toList());
		//清空原來的tbResultTable/tbResultDbTable並塞入重新過濾后的rowList
		tbResultTable.clear();
		tbResultTable.addRows(tbResultRowList);
		tbResultDbTable.clear();
		tbResultDbTable.addRows(tbResultDbRowList);
		//放入到resultRow中
		resultRow.setObject("tb_result", tbResultTable);
		resultRow.setObject("tb_result_db", tbResultDbTable);
		return resultRow;
	}
}
