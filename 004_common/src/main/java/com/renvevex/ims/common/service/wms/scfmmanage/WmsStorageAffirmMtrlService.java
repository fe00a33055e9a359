/*
 * Handles handheld putaway confirmation of a putaway document (scfm_code) one material at a time.
 * queryStoreCfmMtrlDts lists the detail rows still to store. The check methods validate the
 * document, an optional scanned location and a client confirmation; the save methods then audit
 * through WmsScfmCommonService. checkByMtrlForAuditMn leaves its result under save_params in the
 * caller's params and saveByMtrlForAuditMn consumes it, so the two must run in that order on the
 * same row. For a partial submission, saveByMtrlForAuditMtrlDts moves the submitted rows to a new
 * document code, prunes bs_lpn_tree nodes of outer LPNs no longer used, audits, and writes grouped
 * bs_storeloc_tran rows when a location was scanned.
 */
package com.renvevex.ims.common.service.wms.scfmmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按品规上架
 **/
public class WmsStorageAffirmMtrlService extends BaseService {

	/**
	 * Used only for debug-level JSON dumps of the rows written by the batch insert, update and
	 * delete steps below.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private WmsStoreCfmHdService wmsStoreCfmHdService;
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsScfmCommonService wmsScfmCommonService;
	@Autowired
	private WmsStorelocBindService wmsStorelocBindService;
	@Autowired
	private ColumnMapHelper columnMapHelper;


	/**
	 * 查询待上架信息
	 */
	public DataRow queryStoreCfmMtrlDts(DataRow params) {
		// The result holds one DataTable under the key from getTableName, which is also the key
		// under which the client submits the rows back.
		DataRow result = DataRowImpl.create();
		DataRow wmsStoreCfmHdRow = checkHelper.checkData("wms_store_cfm_hd", params, 1);//在wms_store_cfm_hd表中查出输入的上架编码所对应的数据
		// A document already marked is_scfm = y yields an empty table, not an error, so the client
		// simply sees nothing left to store.
		if ("y".equals(wmsStoreCfmHdRow.getString("is_scfm"))) {   //如果已经上架完成的
			result.setObject(getTableName(), new DataTable());
			return result;
		}
		// ro_code must be in params, because the inner join to wms_ro_lpn_dt filters on it and
		// pairs each putaway detail with its receipt LPN line by seq and sub_seq; the left joins
		// only add display names and keep rows whose store, customer, material or SKU is missing.
		String sql = "select b.mtrl_code,m.mtrl_name,m.mtrl_desc\n" +
			",a.store_code,s.store_name\n" +
			",a.lpn_qty,a.qcdeal_qty,a.qc_scfm_stat,a.qlty_stat\n" +
			",b.erp_lotno,b.lotno\n" +
			",b.sku_code,sku.sku_name\n" +
			",b.cust_code,c.cust_name\n" +
			",a.scfm_id,a.seq,a.sub_seq,a.lpn,a.ext_lpn\n" +
			"from wms_store_cfm_dt a\n" +
			"inner join wms_ro_lpn_dt b on a.org_code=b.org_code and b.ro_code=:ro_code and a.seq=b.seq and a.sub_seq=b.sub_seq\n" +
			"left join bs_store s on a.org_code=s.org_code and a.store_code=s.store_code\n" +
			"left join bs_cust c on b.cust_code=c.cust_code\n" +
			"left join bs_mtrl m on b.org_code=m.org_code and b.mtrl_code=m.mtrl_code\n" +
			"left join bs_mtrl_sku_hd sku on b.org_code=sku.org_code and b.mtrl_code=sku.mtrl_code and b.sku_code=sku.sku_code\n" +
			"where a.scfm_code =:scfm_code and a.org_code =:org_code ";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		result.setObject(getTableName(), dataTable);
		return result;
	}


	/**
	 * The same name serves as the result key, the key of the submitted detail rows and a required
	 * parameter name in checkByMtrlForAuditMtrlDts.
	 */
	public String getTableName() {
		return "wms_store_scfm_dt";
	}

	/**
	 * 检查是否扫描库位/存放区，并且扫描的库位是否在待上上架中存在
	 * @param params
	 * @return com.renvevex.ims.fa.core.dao.util.DataRow
	 */
	public DataRow checkStepScanStoreloc(DataRow params) {
		// store_code_list starts empty and stays empty when no location is scanned, so callers get
		// an empty list rather than a missing key.
		DataRow result = DataRowImpl.create();
		result.setObject("store_code_list", new ArrayList<String>());     //初始化存放区列表
		if(params.existsAndNotEmpty("storeloc_code")){
			List<String> storeCodeList = result.getObject("store_code_list", List.class);
			// The query below reads scfm_store_list and the message reads store_codes from params;
			// this class sets neither, so they come from the params as passed or from the bind
			// check that runs with get_store_list = y.
			params.setString("get_store_list", "y");
			wmsStorelocBindService.checkStorelocCodeForBindByLpn(params);   //登记时，检查扫描的库位或者存放区是否存在
			String sql = "select distinct store_code from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code and store_code in (:scfm_store_list)";
			DataTable dataTable = masterDaoHelper.select(sql, params);       //用输入的上架编码和组织在上架单据表中查找对应的数据
			// If no detail row of this document is in any of those stores, the scanned location
			// cannot take anything from it, so the scan is rejected with the location, the stores
			// and the document code.
			if(dataTable.isEmpty()){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1621", params.getString("storeloc_code"),
					params.getString("store_codes"), params.getString("scfm_code")));
			}
			dataTable.forEach(row -> storeCodeList.add(row.getString("store_code")));
		}
		return result;
	}

	/**
	 * 检查上架编码
	 * @param params
	 */
	public void checkStepSelectScfmCode(DataRow params) {
		wmsStoreCfmHdService.checkPdaStorageMtrlScfm(params); //检查PDA按物料上架的上架单
		// The location check runs on a copy, so the flags and lists it adds to its params stay out
		// of the caller's params.
		DataRow checkStorelocParams = DataRowImpl.create().addAll(params);    //定义库位参数并赋值
		checkStepScanStoreloc(checkStorelocParams);                            //检查库位或存放区
		DataRow scfmHdRow = checkHelper.checkData("wms_store_cfm_hd", params, 1);    //按单个数据查找wms_store_cfm_hd表中
		// mtrl_code must be copied in before the bs_mtrl lookup below, which reads it from params;
		// ro_code is copied for the queries that join wms_ro_lpn_dt.
		params.setString("mtrl_code", scfmHdRow.getString("mtrl_code"));             //将查询到的数据中的“物料编码”存入到输入的参数中
		params.setString("ro_code", scfmHdRow.getString("ro_code"));                 //将查询到的数据中的“RO编码”存入到输入的参数中
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);             //按单个数据查找bs_mtrl表中
		// mg_type later decides whether error messages name the material code (value 2) or the ERP
		// lot number (any other value).
		params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));                       //将查询到的数据中的“物料管理类型”存入到输入的参数中
	}
	/**
	 * 上架
	 * @param params
	 */
	@MasterTransactional
	public void saveByMtrlForAuditMn(DataRow params){
		// save_params is the row that checkByMtrlForAuditMn built on this same params, so that
		// check must have run first.
		DataRow saveParams = params.getObject("save_params", DataRow.class);
		if(params.existsAndNotEmpty("storeloc_code")){
			saveParams.setString("abind_storeloc_code", params.getString("storeloc_code"));
		}
		wmsScfmCommonService.saveByAuditOne(saveParams);            //上架信息实际操作
		// Removing save_params after the save stops the params row from carrying the built save
		// data any further.
		params.remove("save_params");
	}

	/**
	 * 上架
	 * @param params
	 */
	public void checkByMtrlForAuditMn(DataRow params){
		// All checks run on a copy, so the fields they add stay out of params; only save_params is
		// written back at the end.
		DataRow checkParams = DataRowImpl.create().addAll(params);
		//根据单号检查库位，上架单号，找出对应上架单号的物料
		checkStepSelectScfmCode(checkParams);   //查找物料编号
		if (checkParams.existsAndNotEmpty("storeloc_code")) {
			// The common location check expects a-prefixed names, such as aorg_code, plus the
			// detail table name.
			DataRow checkScfmParams = BsUtils.addColumnCodePrefixA(checkParams, "org_code", "scfm_code", "storeloc_code",
				"wms_store_scfm_dt");            //给参数名添加前缀a
			wmsScfmCommonService.wmsCheckStorelocForScfm(checkScfmParams);        //检查物料是否允许存放在此库位
		}
		String confirmName = "storage_affirm_mtrl";
		// Unless storage_affirm_mtrl holds a value other than n, a ClientConfirmException asks the
		// client to confirm. Only a resend with the flag set reaches the LPN audit check and the
		// building of save params.
		if (checkParams.notExistsOrIsEmpty(confirmName) || "n".equals(checkParams.getString(confirmName))) {
			String confirmMsg = messageHelper.getAsFormat("wms.msg.1640", checkParams.getString("scfm_code"));
			throw new ClientConfirmException(confirmName, confirmMsg);
		}
		wmsStoreCfmHdService.checkAuditLpn(checkParams);
		DataRow saveParams = wmsScfmCommonService.checkByAuditOne(checkParams);
		params.setObject("save_params", saveParams);
	}

	/**
	 * 按品种上架前检查数据
	 * @param params
	 */
	public void checkByMtrlForAuditMtrlDts(DataRow params){
		// org_code, scfm_code and the submitted detail table are all required.
		checkHelper.checkParams(params, new String[]{"org_code", "scfm_code", this.getTableName()}, 3);        //校验org_code, scfm_code, this.getTableName()表中的值是否有空（手机上输入的值）

		DataRow checkParams = DataRowImpl.create().addAll(params);                                  //复制输入参数用于检查

		//根据单号检查库位，上架单号，找出对应上架单号的物料
		checkStepSelectScfmCode(checkParams);                                                       //检查上架单
		if (checkParams.existsAndNotEmpty("storeloc_code")) {                                       //检查库位编码不为空
			DataRow checkScfmParams = BsUtils.addColumnCodePrefixA(checkParams, "org_code", "scfm_code", "storeloc_code",
				this.getTableName());
			wmsScfmCommonService.wmsCheckStorelocForScfm(checkScfmParams);                         //检查库位编码可以使用
		}
		String confirmName = "storage_affirm_mtrl";                                                 //客户端确认项名称
		if (checkParams.notExistsOrIsEmpty(confirmName) || "n".equals(checkParams.getString(confirmName))) {   //未确认时要求客户端确认
			String confirmMsg = messageHelper.getAsFormat("wms.msg.1619", checkParams.getString("scfm_code"));
			throw new ClientConfirmException(confirmName, confirmMsg);
		}

		// Each submitted row carries the ten compare columns as returned by queryStoreCfmMtrlDts,
		// plus mtrl_code and erp_lotno, which are used in the error messages.
		DataTable dsScfmLpn = params.getObject(getTableName(), DataTable.class);       //取出手机端提交的上架明细
		// Each scfm_id is listed once, so every id is queried once and the row count per batch can
		// be compared with the id count.
		List<String> scfmIdList = new ArrayList<>(16);                                              //定义一个用于存放上架明细id的列表
		// The case-sensitive row serves as a set of composite keys; a row whose quantity, status,
		// store, LPN or outer LPN changed later produces a key that is not in it.
		DataRow oldScfmData = CaseSensitiveDataRowImpl.create();                                    //记录手机端明细的比较键
		String[] compareKey = new String[]{"scfm_id", "seq", "sub_seq", "lpn", "qc_scfm_stat", "qlty_stat", "ext_lpn", "lpn_qty", "qcdeal_qty", "store_code"};
		dsScfmLpn.forEach(row -> {
			String scfmId1 = row.getString("scfm_id");                              //取出上架明细id
			if (!scfmIdList.contains(scfmId1)) {                                    //如果列表中不包含该id
				scfmIdList.add(scfmId1);
			}
			oldScfmData.setString(BsUtils.getKey(row, compareKey), "y");            //记录该明细
		});

		String mtrlErrorMsgPrefix;                                                  //定义一个字符窜，用于存放物料上架的错误信息
		int mgType = checkParams.getInt("mg_type");                                 //物料管理类型：2按料号，否则按批号
		if(mgType == 2){
			mtrlErrorMsgPrefix = messageHelper.getColumn("mtrl_code");              //按物料上架
		}else{
			mtrlErrorMsgPrefix = messageHelper.getColumn("erp_lotno");
		}
		String sql = "select a.scfm_id, a.seq, a.sub_seq, a.scfm_code, a.org_code, a.lpn, a.qc_scfm_stat, a.qlty_stat, a.ext_lpn, a.lpn_qty, a.qcdeal_qty, a.store_code \n" +
			",b.sku_code,b.erp_lotno,b.lotno,b.cust_code \n" +
			"from wms_store_cfm_dt a \n" +
			"inner join wms_ro_lpn_dt b on a.org_code=b.org_code and b.ro_code=:aro_code and a.seq=b.seq and a.sub_seq=b.sub_seq \n" +
			"where a.scfm_id in (:scfm_id_list) and a.org_code=:aorg_code and a.scfm_code=:ascfm_code\n";
		// The prefix matches the :aorg_code, :aro_code and :ascfm_code placeholders in the query.
		DataRow queryParams = BsUtils.addColumnCodePrefixA(params, "org_code", "ro_code", "scfm_code");     //给param中的org_code,ro_code,scfm_code添加前缀a
		// Ids are queried 100 at a time; 250 ids take three queries, of 100, 100 and 50 ids.
		List<List<String>> scfmIdListList = BsUtils.splitList(scfmIdList, 100);                     //将list分割成指定长度的新的list
		for (List<String> scfmIds : scfmIdListList) {
			queryParams.setObject("scfm_id_list", scfmIds);
			DataTable scfmDtTable = masterDaoHelper.select(sql, queryParams);                       //查询数据库中的上架明细
			// A size mismatch means some submitted id has no row in this document with a matching
			// receipt line; the first such id is reported by the material code or lot number of
			// its submitted row.
			if(scfmIds.size() != scfmDtTable.size()){
				Set<String> scfmIdSet = scfmDtTable.stream().map(row -> row.getString("scfm_id")).collect(Collectors.toSet());
				for(String scfmId : scfmIds){
					if(!scfmIdSet.contains(scfmId)){
						DataRowImpl errorRow = dsScfmLpn.stream().filter(row -> row.getString("scfm_id").equals(scfmId)).findAny().orElse(null);
						String mtrlErrorMsgValue;
						if(mgType == 2){
							mtrlErrorMsgValue=  errorRow.getString("mtrl_code");
						}else{
							mtrlErrorMsgValue=  errorRow.getString("erp_lotno");
						}
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1618", mtrlErrorMsgPrefix, mtrlErrorMsgValue));
					}
				}
				return;
			}
			scfmDtTable.forEach(row -> {
				// mtrl_code is copied from the header so that the messages built from this row can
				// name the material.
				row.setString("mtrl_code",  checkParams.getString("mtrl_code"));
				// Rows with qlty_stat 1 are rejected; the message names the row's material code or
				// lot number and the display name of that status.
				if(row.getInt("qlty_stat") == 1){
					String msg = this.checkHelper.getColumnNameAndValue(row,
						(params.getInt("mg_type") == 2) ? new String[]{"mtrl_code"} :  new String[]{"erp_lotno"});
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1824", msg,this.columnMapHelper.getColumnValueName("qlty_stat", row.getInt("qlty_stat"))));
				}
				// For example, if the client read a row with lpn_qty 10 and the database now holds
				// 8, the keys differ and the submission is rejected as out of date.
				if(oldScfmData.notExists(BsUtils.getKey(row,compareKey))){
					String mtrlErrorMsgValue;
					if(mgType == 2){
						mtrlErrorMsgValue=  row.getString("mtrl_code");
					}else{
						mtrlErrorMsgValue=  row.getString("erp_lotno");
					}
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1618", mtrlErrorMsgPrefix, mtrlErrorMsgValue));

				}
			});

		}

	}

	/**
	 * Falls back to an empty string when the column has no value, so callers can test the result
	 * with isNotBlank.
	 */
	private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode){
		return DataRowUtils.getStringOrDef(dataRow,columnCode,"");
	}

	/**
	 * addOrUpdateScfmHdAndDtList either keeps the original document, when the submitted rows cover
	 * its whole m_qty, or moves those rows to a new document code; each code it puts into mapHd is
	 * then checked and audited through the common service.
	 */
	@MasterTransactional
	public void saveByMtrlForAuditMtrlDts(DataRow params){
		this.checkHelper.checkParams(params, new String[]{"org_code", "scfm_code"}, 3);
		DataRow dsOldHd = this.checkHelper.checkData("wms_store_cfm_hd", params, 1);
		DataTable dsScfmLpn = params.getObject(this.getTableName(), DataTable.class);
		String astorelocCode = this.getStringOrDefaultBlank(params, "storeloc_code");
		// addOrUpdateScfmHdAndDtList fills this with exactly one document code, either the
		// original code or the new split code.
		Map<String, Integer> mapHd = new HashMap(16);
		this.addOrUpdateScfmHdAndDtList(params, mapHd, dsScfmLpn, dsOldHd);
		mapHd.forEach((ascfmCode, atag) -> {
			DataRow auditParams = DataRowImpl.create();
			auditParams.setString("org_code", params.getString("org_code"));
			auditParams.setString("scfm_code",ascfmCode );
			DataRow saveParams = this.wmsScfmCommonService.checkByAuditOne(auditParams);
			// With a scanned location, write_bs_storeloc_tran = n goes to the common save;
			// addBsStorelocTranList then writes location transactions from the submitted rows,
			// grouped by material and store.
			if(StringUtils.isNotBlank(astorelocCode)){
				saveParams.setString("abind_storeloc_code", astorelocCode);
				saveParams.setString("write_bs_storeloc_tran","n");
			}

			this.wmsScfmCommonService.saveByAuditOne(saveParams);
		});
		this.addBsStorelocTranList(params, dsScfmLpn);
	}

	/**
	 * 拼装 bs_storeloc_tran
	 * @param params
	 */
	private void addBsStorelocTranList(DataRow params,DataTable dsScfmLpn){
		String astorelocCode = this.getStringOrDefaultBlank(params, "storeloc_code");
		if(StringUtils.isNotBlank(astorelocCode)){
			// Only rows with qc_scfm_stat 1 or 3 and a positive lpn_qty produce location
			// transactions.
			List<DataRow> dsSubLpns = this.filterQcScfmStatAndLpnQty(dsScfmLpn);
			Map<String,DataRow> msRowMap = new HashMap(16);

			for(DataRow dsSubLpn:dsSubLpns){
				// For example, rows (M1, S1, 5), (M1, S1, 3) and (M2, S1, 2) give two
				// transactions: M1/S1 with trx_qty 8 and M2/S1 with trx_qty 2.
				String key = BsUtils.getKey(dsSubLpn,"mtrl_code","store_code");
				DataRow dsTran = msRowMap.get(key);
				if(dsTran == null){
					dsTran = DataRowImpl.create();
					dsTran.setString("storeloc_code", astorelocCode);
					dsTran.setObject("org_code", this.getStringOrDefaultBlank(params, "org_code"));
					dsTran.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
					// requireNonNull throws NullPointerException when the request has no user.
					dsTran.setObject("trx_by", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
					dsTran.setObject("opt_src_type", 3);
					dsTran.setObject("trx_qty", dsSubLpn.getNumeric("lpn_qty"));
					dsTran.setObject("io_type", 1);
					dsTran.setObject("mtrl_code", this.getStringOrDefaultBlank(dsSubLpn, "mtrl_code"));
					dsTran.setObject("store_code", this.getStringOrDefaultBlank(dsSubLpn, "store_code"));
					msRowMap.put(key, dsTran);
				}else{
					dsTran.setObject("trx_qty", NumberUtils.add(dsTran.getNumeric("trx_qty"), dsSubLpn.getNumeric("lpn_qty")));
				}
			}

			if(!msRowMap.isEmpty()){
				// Each transaction row gets a loctran_inc value from the sequence of the same
				// name.
				this.batchInsertTable("bs_storeloc_tran", "loctran_inc", msRowMap.values());
			}
		}
	}


	/**
	 * Keeps, in table order, the rows whose qc_scfm_stat is 1 or 3 and whose lpn_qty is greater
	 * than zero.
	 */
	private List<DataRow> filterQcScfmStatAndLpnQty(DataTable dataTable) {
	    return dataTable.stream()
            .filter(row -> {
                if((1 == row.getInt("qc_scfm_stat") ||  3 == row.getInt("qc_scfm_stat"))
                        && NumberUtils.greater(row.getNumeric("lpn_qty"),BigDecimal.ZERO)) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
    }

	private void batchInsertTable(String tableName, String sequenceName, Collection<DataRow> insertDataList) {
		// Empty input returns early, so no sequence values are taken and no insert runs.
		if (insertDataList.isEmpty()) {
			return;
		}

		if (StringUtils.isNotBlank(sequenceName)) {
			// One sequence value per row is fetched in a single call and assigned, in iteration
			// order, to a column named after the sequence.
			List<Long> incList = masterDaoHelper.getSequenceValueList(sequenceName, insertDataList.size());

			int i = 0;
			for (DataRow row : insertDataList) {
				row.setLong(sequenceName, incList.get(i));
				i++;
			}
		}

		masterDaoHelper.insertTable(tableName, insertDataList);
		if (logger.isDebugEnabled()) {
			logger.debug("----------------------" + tableName + "_list----------------------");
			logger.debug(CoreUtils.objectToJson(insertDataList));
		}
	}




	/**
	 * Totals the submitted rows. When they do not cover the whole document, it reduces the old
	 * header, inserts a copied header under a new code and moves the detail rows to that code.
	 */
	private void addOrUpdateScfmHdAndDtList(DataRow params,Map<String, Integer> mapHd,DataTable dsScfmLpn,DataRow dsOldHd) {
		Map<String,String> delScfmIdMap = new HashMap(16);
		List<DataRow> batchInsertHdList = new ArrayList(16);
		List<DataRow> batchUpdateHdList = new ArrayList(16);
		List<DataRow> batchUpdateDtList = new ArrayList(16);
		BigDecimal amQty = BigDecimal.ZERO;
		BigDecimal agoodQty = BigDecimal.ZERO;
		BigDecimal abadQty = BigDecimal.ZERO;

		for (DataRowImpl dsLpn : dsScfmLpn.getRows()) {
			// m adds lpn_qty plus qcdeal_qty of every row; good adds lpn_qty where qlty_stat is 2;
			// bad adds lpn_qty where qlty_stat is 3, plus every qcdeal_qty. For example, (lpn 10,
			// qcdeal 2, status 2) and (lpn 5, qcdeal 0, status 3) give m 17, good 10, bad 7.
			amQty = NumberUtils.add(new BigDecimal[]{amQty, dsLpn.getNumeric("lpn_qty"), dsLpn.getNumeric("qcdeal_qty")});
			if (2== dsLpn.getInt("qlty_stat")){
				agoodQty = NumberUtils.add(agoodQty ,dsLpn.getNumeric("lpn_qty"));
			}
			if(3== dsLpn.getInt("qlty_stat")){
				abadQty = NumberUtils.add(abadQty , dsLpn.getNumeric("lpn_qty"));
			}
			abadQty = NumberUtils.add(abadQty , dsLpn.getNumeric("qcdeal_qty"));
		}

		// When the total equals the header's m_qty, the whole document is being stored, so it is
		// audited under its own code and no split is written.
		if(NumberUtils.equal(amQty, dsOldHd.getNumeric("m_qty"))){
			mapHd.put(dsOldHd.getString("scfm_code"),1);
			return;
		}

		DataRow params1 = new DataRowImpl();
		params1.setString("org_code", params.getString("org_code"));
		params1.setString("dn_rule_code", "WMS_SCFM_CODE");
		// The new code comes from the numbering rule WMS_SCFM_CODE for the given organization.
		String newScfmCode = this.bsService.createCode(params1);
		DataRow updateHdRow = DataRowImpl.create();
		// The update row carries old_ values, and old_is_scfm = n, beside the reduced quantities.
		// For example, a header with m_qty 30 and 17 submitted is left with 13.
		BsUtils.setOldColumnCodeAndValueFromRow(updateHdRow, dsOldHd, new String[]{"m_qty", "good_qty", "bad_qty"});
		BsUtils.setOldColumnCodeAndValueFromRow(updateHdRow, params, new String[]{"org_code", "scfm_code"});
		updateHdRow.setObject("old_is_scfm", "n");
		updateHdRow.setObject("m_qty", NumberUtils.subtract(dsOldHd.getNumeric("m_qty"), amQty));
		updateHdRow.setObject("good_qty", NumberUtils.subtract(dsOldHd.getNumeric("good_qty"), agoodQty));
		updateHdRow.setObject("bad_qty", NumberUtils.subtract(dsOldHd.getNumeric("bad_qty"), abadQty));
		batchUpdateHdList.add(updateHdRow);
		// The new header copies every column of the old one; the audit columns are nulled and the
		// quantities replaced by the submitted totals.
		DataRow insertHdRow = DataRowImpl.create().addAll(dsOldHd);
		insertHdRow.setNull(new String[]{"created_date", "created_by", "updated_date", "updated_by"});
		insertHdRow.setObject("scfm_code", newScfmCode);
		insertHdRow.setObject("m_qty", amQty);
		insertHdRow.setObject("good_qty", agoodQty);
		insertHdRow.setObject("bad_qty", abadQty);
		insertHdRow.remove("is_scfm_y");
		batchInsertHdList.add(insertHdRow);
		mapHd.put(newScfmCode, 1);

		for (DataRowImpl dsLpn : dsScfmLpn.getRows()) {
			DataRow updateDtRow = DataRowImpl.create();
			BsUtils.setOldColumnCodeAndValueFromRow(updateDtRow, dsLpn, new String[]{"scfm_id", "lpn", "ext_lpn"});
			BsUtils.setOldColumnCodeAndValueFromRow(updateDtRow, params, new String[]{"scfm_code"});
			updateDtRow.setObject("scfm_code", newScfmCode);
			// A moved row leaves its outer LPN: ext_lpn is nulled and the scfm_id is recorded so
			// the tree nodes of that outer LPN can be pruned.
			if (dsLpn.existsAndNotEmpty("ext_lpn")) {
				updateDtRow.setNull("ext_lpn");
				delScfmIdMap.put(dsLpn.getString("scfm_id"), "y");
			}

			batchUpdateDtList.add(updateDtRow);
		}

		// new_scfm_code must be set before delExtLpnRelation, which does nothing without it.
		params.setString("new_scfm_code", newScfmCode);
		// Runs before the detail update, so its query by the old scfm_code still sees the moved
		// rows together with their ext_lpn values.
		this.delExtLpnRelation(delScfmIdMap, params);
		if (!batchInsertHdList.isEmpty()) {
			this.masterDaoHelper.insertTable("wms_store_cfm_hd", batchInsertHdList);
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("----------------------batchInsertHdList----------------------");
				this.logger.debug(CoreUtils.objectToJson(batchInsertHdList));
			}
		}

		if (!batchUpdateHdList.isEmpty()) {
			this.masterDaoHelper.updateTable("wms_store_cfm_hd", batchUpdateHdList);
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("----------------------batchUpdateHdList----------------------");
				this.logger.debug(CoreUtils.objectToJson(batchUpdateHdList));
			}
		}

		if (!batchUpdateDtList.isEmpty()) {
			List<DataRow> newBatchUpdateDtList = new ArrayList(16);

			for (DataRow updateDtRow : batchUpdateDtList) {
				if (updateDtRow.exists("scfm_code") || updateDtRow.exists("ext_lpn")) {
					newBatchUpdateDtList.add(updateDtRow);
				}
			}

			// Detail updates are sent in chunks of 1000 rows.
			List<List<DataRow>> batchUpdateDtss = BsUtils.splitList(newBatchUpdateDtList, 1000);

			for (List<DataRow> batchUpdateDts : batchUpdateDtss) {
				this.masterDaoHelper.updateTable("wms_store_cfm_dt", batchUpdateDts);
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("----------------------batchUpdateDts----------------------");
					this.logger.debug(CoreUtils.objectToJson(batchUpdateDts));
				}
			}
		}
	}

	/**
	 * Sorts the ext_lpn values of the old document's rows into those of moved rows and those of
	 * rows that stay, then prunes the LPN tree from them.
	 */
	private Map<String, DataRow> delExtLpnRelation(Map<String, String> delScfmIdMap,DataRow params){
		if(params.notExistsOrIsEmpty("new_scfm_code")){
			return new HashMap(16);
		}else{
			Map<String,String> delExtLpnMap = new HashMap(16);
			Map<String,String> subExtLpnMap = new HashMap(16);
			String sql = "select a.scfm_id, a.lpn, a.ext_lpn \n" +
				"from wms_store_cfm_dt a \n" +
				"where a.org_code=:org_code and a.scfm_code =:scfm_code and a.ext_lpn is not null \n";
			DataRow queryParams = DataRowImpl.create();
			queryParams.setString("org_code", params.getString("org_code"));
			queryParams.setString("scfm_code", params.getString("scfm_code"));
			DataTable scfmDtTable = this.masterDaoHelper.select(sql,queryParams);
			scfmDtTable.forEach(row ->{
				// An ext_lpn shared by moved rows and staying rows lands in both maps.
				if(delScfmIdMap.get(row.getString("scfm_id"))==null){
					subExtLpnMap.put(row.getString("ext_lpn"),"y");
				}else{
					delExtLpnMap.put(row.getString("ext_lpn"),"y");
				}
			});
			Map<String,DataRow> scanExtLpnMap = new HashMap(16);
			this.batchDelBsLpnTreeList(params,delExtLpnMap,subExtLpnMap);
			return scanExtLpnMap;
		}
	}

	private void batchDelBsLpnTreeList(DataRow params, Map<String, String> delExtLpnMap, Map<String, String> subExtLpnMap)  {
		List<String> delFirstExtLpnList = new ArrayList<>(16);
		// Only outer LPNs used by moved rows and by no staying row become candidates for deletion.
		for (String delExtLpn  : delExtLpnMap.keySet()){
			if(subExtLpnMap.get(delExtLpn)==null){
				delFirstExtLpnList.add(delExtLpn);
			}
		}

		if(!delFirstExtLpnList.isEmpty()){
			Map<String, String> notNullExtLpnMap = new HashMap<>(16);
			List<DataRow> nullExtLpnRowList = new ArrayList<>(16);
			// Loads every node of the trees those candidates belong to, keyed by lpn.
			Map<String, DataRow> toBeDelExtLpnMap = this.getAllDelExtLpnBsLpnTreeList(params, delFirstExtLpnList);
			// Each node still used by a staying row is marked as kept, together with all its
			// ancestors.
			toBeDelExtLpnMap.forEach((lpn, bsLpnTreeRow) -> {
				if (subExtLpnMap.get(lpn) != null) {
					this.setNotNullExtLpnMapForUpLevelExtLpn(bsLpnTreeRow, notNullExtLpnMap, toBeDelExtLpnMap);
				}
			});
			// Every other loaded node is deleted, matched on its old key columns. For example,
			// with parent P and children C1 and C2, where moved rows used C1 and staying rows used
			// C2, P and C2 stay and C1 is deleted.
			toBeDelExtLpnMap.forEach( (lpn, bsLpnTreeRow)-> {
				if(notNullExtLpnMap.get(lpn)==null){
					DataRow delBsLpnTreeRow = DataRowImpl.create();
					BsUtils.setOldColumnCodeAndValueFromRow(delBsLpnTreeRow, bsLpnTreeRow, new String[]{"tree_node", "ext_lpn", "node_path", "node_level", "lpn"});
					nullExtLpnRowList.add(delBsLpnTreeRow);

				}
			});
			if(!nullExtLpnRowList.isEmpty()){
				this.masterDaoHelper.deleteTable("bs_lpn_tree", nullExtLpnRowList);
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("----------------------删除的nullExtLpnRowList----------------------");
					this.logger.debug(CoreUtils.objectToJson(nullExtLpnRowList));
				}
			}

		}
	}

	/**
	 * Walks up the ext_lpn chain from a node and marks each lpn as kept; a parent missing from the
	 * loaded trees raises wms.msg.2084 naming the child lpn.
	 */
	private void setNotNullExtLpnMapForUpLevelExtLpn(DataRow bsLpnTreeRow, Map<String, String> notNullExtLpnMap, Map<String, DataRow> toBeDelExtLpnMap){
		notNullExtLpnMap.put(bsLpnTreeRow.getString("lpn"),"y");
		if(bsLpnTreeRow.existsAndNotEmpty("ext_lpn")){
			DataRow extLpnRow = toBeDelExtLpnMap.get(bsLpnTreeRow.getString("ext_lpn"));
			if(extLpnRow == null){
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2084", bsLpnTreeRow.getString("lpn")));
			}else{
				this.setNotNullExtLpnMapForUpLevelExtLpn(extLpnRow, notNullExtLpnMap, toBeDelExtLpnMap);
			}
		}
	}



	/**
	 * Finds the root path of each candidate's tree, 100 lpns per query, and returns all nodes
	 * under those roots.
	 */
	private Map<String,DataRow> getAllDelExtLpnBsLpnTreeList(DataRow params,List<String> lpnList){
		Map<String,DataRow> extLpnMap = new HashMap<>(16);
		DataRow lpnParams = DataRowImpl.create();
		lpnParams.setObject("org_code", params.getString("org_code"));
		String lpnSql = "select lpn,ext_lpn,node_path from bs_lpn_tree where lpn in (:lpn_list) and org_code =:org_code";
		List<String> nodePathList = new ArrayList<>(16);
		for(List<String> lpns : BsUtils.splitList(lpnList,100)){
			lpnParams.setObject("lpn_list",lpns);
			DataTable extLpnTable = masterDaoHelper.select(lpnSql,lpnParams);
			extLpnTable.forEach(row ->{
				// For a path such as ".12.34.", split gives "", "12" and "34", so index 1 is the
				// first segment and the root prefix becomes ".12.".
				String firstNodePath = row.getString("node_path").split("\\.")[1];
				String topNodePath = "." + firstNodePath + ".";
				if (!nodePathList.contains(topNodePath)) {
					nodePathList.add(topNodePath);
				}
			});
		}

		// If none of the candidates is found in bs_lpn_tree, there is nothing to prune.
		if(nodePathList.isEmpty()){
			return  extLpnMap;
		}

		return this.getAllBsLpnTreeListByNodePaths(lpnParams, nodePathList, extLpnMap);
	}

	/**
	 * Builds UNION ALL queries of up to 100 LIKE branches each, with parameters p1, p2 and so on
	 * holding each prefix plus "%". For example, 250 prefixes run three queries, at i = 100, 200
	 * and 250, with a new builder started at i = 1, 101 and 201.
	 */
	private Map<String,DataRow> getAllBsLpnTreeListByNodePaths(DataRow lpnParams,List<String> nodePathList,Map<String,DataRow> extLpnMap){
		StringBuilder query = new StringBuilder();
		for(int i = 1;i<=nodePathList.size();i++){
			if(i%100 == 1){
				query = new StringBuilder();
			}else{
				query.append( "union all \n");
			}
			query.append("select tree_node,org_code,lpn,ext_lpn,node_path,node_level from bs_lpn_tree"
				+ " where org_code =:org_code and node_path like :p" + i + "\n");
			lpnParams.setObject("p" + i, nodePathList.get(i-1)+"%");
			if (i%100 == 0 || i==nodePathList.size()){
				DataTable lpnDataTable = this.masterDaoHelper.select(query.toString(), lpnParams);
				lpnDataTable.forEach(row ->{
					// A node matched by more than one branch is kept once; the last row read wins.
					extLpnMap.put(row.getString("lpn"),row);
				});
			}
		}
		return extLpnMap;
	}
}
