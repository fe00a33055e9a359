package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The helpers used throughout (checkHelper, masterDaoHelper, messageHelper, requestHelper,
 * uuidHelper) are not declared here and are inherited from BaseService.
 */
public class EamStorelocAdjustService extends BaseService{

	/**
	 * Key under which getRecommendStoreloc places the candidate location table in params; it is
	 * only set when the result flag is "success".
	 */
	public static final String RECOMMEND_STORELOC_DATA_TABLE = "recommend_storeloc_data_table";
	/**
	 * Key under which checkOldStorelocCode places the per-model content summary of the old
	 * location.
	 */
	public static final String DS_EAM_TABLE="ds_eam_table";
	
	/**
	 * Resolves a scanned code into atag and ref_data_row; it takes its inputs under the keys
	 * aorg_code and aeam_code.
	 */
	@Autowired
	private EamCommonCheckService eamCommonCheckService;
	/**
	 * Used for the user store-permission check and for writing EAM event logs.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * @param params {org_code,storeloc_code}
	 * 根据库位号字段翻译表bs_storeloc返回库位所在store_code,并校验
	 */
	public void checkStorelocCode(DataRow params) {
		// Both org_code and storeloc_code are required; the target location is looked up by code
		// within the whole org, with no store filter.
		checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code"}, 3L);
		String storelocCode = params.getString("storeloc_code");
		// The left joins keep ordinary locations that have no matching swh_dev or swh_dmd row;
		// their swh_dmd_type is then null. The same storeloc_code in several stores of one org
		// yields several rows.
		String sql = "select a.store_code,a.is_swh_loc,c.swh_dmd_type,a.is_valid \n"
				+ "from bs_storeloc a\n"
				+ "left join bs_swh_dev b on a.swh_dev_code=b.swh_dev_code \n"
				+ "left join bs_swh_dmd c on b.swh_dmd_code=c.swh_dmd_code \n"
				+ "where a.org_code=:org_code \n"
				+ "and a.storeloc_code=:storeloc_code";
		DataTable dsLoc = masterDaoHelper.select(sql, params);
		
		//1、库位库是否存在
		BusinessAssertion.isFalse(dsLoc.isEmpty(), checkHelper.getColumnUndefinedMsg(params, new String[]{"storeloc_code", "org_code"}));

		//2、库位是否启用
		List<DataRowImpl> dsLocList = dsLoc.getRows();
		// Only rows whose is_valid is exactly "y" survive; "n", null or any other value counts as
		// disabled.
		dsLocList = dsLocList.stream().filter(el -> "y".equals(el.getString("is_valid"))).collect(Collectors.toList());
		// If every matching row was disabled, the location is reported as not enabled.
		if(dsLocList.size() == 0) {
			throw new BusinessException(checkHelper.getColumnNotEnableMsg(params, new String[]{"org_code", "storeloc_code"}));
		}

		//3、若库位是立体库库位，仅swh_dmd_type为2、3时可做库位调整
		List<Integer> swhDmdTypeList = Arrays.asList(2, 3);
		// A row passes when is_swh_loc is anything but "y", or when swh_dmd_type is 2 or 3. For
		// example, a "y" row of type 1 is dropped, while an "n" row passes and its null type is
		// never read because of the short-circuit.
		dsLocList = dsLocList.stream().filter(el -> !"y".equals(el.getString("is_swh_loc")) || swhDmdTypeList.contains(el.getInt("swh_dmd_type"))).collect(Collectors.toList());
		// All remaining rows were automated-warehouse locations of a type other than 2 or 3, so
		// the location is rejected with wms.msg.0201.
		if(dsLocList.size() == 0) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0201",storelocCode));
		}

		//通过params返回store_codes
		String stroeCode = dsLocList.stream().map(e -> e.getString("store_code")).collect(Collectors.joining("、"));
		params.setString("store_codes", stroeCode);
	}
	
	/**
	 * 返回推荐库位
	 * @param params {org_code,eam_code}
	 */
	public void getRecommendStoreloc(DataRow params) {
		// Needs org_code and eam_code; the output goes into params as store_code,
		// recommend_storeloc and, on success, the candidate table.
		checkHelper.checkParams(params, new String[]{"org_code", "eam_code"}, 3L);
		String orgCode = params.getString("org_code");
		String eamCode = params.getString("eam_code");
		
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("aeam_code", eamCode);
		// atag picks the item's table and ref_data_row carries its current row, including
		// store_code and the model code that the queries below use.
		DataRow result = eamCommonCheckService.eamGetRefTypeByCode(p);
		int tag = result.getInt("atag");
		DataRow refDataRow = result.getObject("ref_data_row",DataRow.class);
		// Without a store on the item there is no store to search in, so the method stops with
		// eam.msg.0522.
		if(refDataRow.notExistsOrIsEmpty("store_code")) {
			// The label follows atag: 1 gives the dev_code label, 2 the mtool_code label, and any
			// other value the spare_code label.
			String messColumn = 1 == tag?messageHelper.getColumn("dev_code"):(2 == tag?messageHelper.getColumn("mtool_code"):messageHelper.getColumn("spare_code"));
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0522",messColumn,eamCode));
		}
		// store_code is written back before any recommendation is made, so the caller has it even
		// when the result is "failed".
		params.setObject("store_code", refDataRow.getString("store_code"));
		
		DataRow dsLocParam = DataRowImpl.create();
		dsLocParam.setObject("org_code", orgCode);
		dsLocParam.setObject("store_code", refDataRow.getString("store_code"));
		
		StringBuilder sql = new StringBuilder();
		
		// The first pass looks for locations in the same store that already hold items of the same
		// model (dmd_code, mmd_code or smd_code by atag). The join to bs_storeloc adds the
		// sub-area and rack for display.
		if(tag == 1) {//设备
			dsLocParam.setObject("dmd_code", refDataRow.getString("dmd_code"));
			sql.append("select distinct a.storeloc_code,\n");
			sql.append("b.storesub_code,b.storerack_code from bs_dev a \n");
			sql.append("inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code \n");
			sql.append("where a.org_code=:org_code and a.dmd_code=:dmd_code and a.store_code=:store_code  \n");
			sql.append("order by a.storeloc_code");
		}else if(tag == 2) {//工装
			dsLocParam.setObject("mmd_code", refDataRow.getString("mmd_code"));
			sql.append("select distinct a.storeloc_code,\n");
			sql.append("b.storesub_code,b.storerack_code from bs_mtool a \n");
			sql.append("inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code \n");
			sql.append("where a.org_code=:org_code and a.mmd_code=:mmd_code and a.store_code=:store_code \n");
			sql.append("order by a.storeloc_code");
		}else {//备件
			dsLocParam.setObject("smd_code", refDataRow.getString("smd_code"));
			sql.append("select distinct a.storeloc_code,\n");
			sql.append("b.storesub_code,b.storerack_code from bs_spare a  \n");
			sql.append("inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code \n");
			sql.append("where a.org_code=:org_code and a.smd_code=:smd_code and a.store_code=:store_code \n");
			sql.append("order by a.storeloc_code");
		}
		
		// Asks selectTop for at most three rows, in storeloc_code order.
		DataTable dsLoc = masterDaoHelper.selectTop(sql.toString(), dsLocParam,3);
		// Fallback when no location holds this model: ordinary (is_swh_loc 'n') locations in the
		// store that no bs_dev, bs_spare, bs_mtool or bs_spare_nid_stock row points to. This query
		// has no order by, so which three empty locations come back is not fixed by the SQL.
		if(dsLoc.isEmpty()) {
			//非立体库库位，且没有存放任何设备、备件、工装
			String sqlLoc = "select storeloc_code,storesub_code,storerack_code from bs_storeloc a \n"
					+ "where org_code=:org_code and store_code=:store_code  and is_swh_loc='n'\n"
					+ "and not exists(select 1 from bs_dev x where a.org_code=x.org_code and a.store_code=x.store_code and a.storeloc_code=x.storeloc_code)\n"
					+ "and not exists(select 1 from bs_spare x where a.org_code=x.org_code and a.store_code=x.store_code and a.storeloc_code=x.storeloc_code)\n"
					+ "and not exists(select 1 from bs_mtool x where a.org_code=x.org_code and a.store_code=x.store_code and a.storeloc_code=x.storeloc_code)\n"
					+ "and not exists(select 1 from bs_spare_nid_stock x where a.org_code=x.org_code and a.store_code=x.store_code and a.storeloc_code=x.storeloc_code)";  
			dsLoc = masterDaoHelper.selectTop(sqlLoc, dsLocParam,3);
			if(dsLoc.isEmpty()) {
				// Callers must test recommend_storeloc before reading the table key, because the
				// table is only stored on success.
				params.setString("recommend_storeloc", "failed");
			}else {
				params.setObject(RECOMMEND_STORELOC_DATA_TABLE, dsLoc);
				params.setString("recommend_storeloc", "success");
			}
		}else {
			params.setObject(RECOMMEND_STORELOC_DATA_TABLE, dsLoc);
			params.setString("recommend_storeloc", "success");
		}
	}

	/**
	 * @param params {org_code,eam_code,storeloc_code}，输出{atag,ref_data_row}
	 * 根据条码判断工装（mmd_code)、备件(smd_code)、设备（dmd_code)来源;
	 * 校验用户库存权限及库位基础信息（bs_storeloc）
	 */
	public void checkEamCode(DataRow params) {
		// org_code, eam_code and the target storeloc_code are all required.
		checkHelper.checkParams(params, new String[]{"org_code", "eam_code", "storeloc_code"}, 3L);
		String orgCode = params.getString("org_code");
		String eamCode = params.getString("eam_code");
		String storelocCode = params.getString("storeloc_code");
		
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("aeam_code", eamCode);
		// The code is resolved the same way as in getRecommendStoreloc; messColumn is built before
		// the checks so every error names the right kind of item.
		DataRow result = eamCommonCheckService.eamGetRefTypeByCode(p);
		
		int tag = result.getInt("atag");
		DataRow refDataRow = result.getObject("ref_data_row",DataRow.class);
		String messColumn = 1 == tag?messageHelper.getColumn("dev_code"):(2 == tag?messageHelper.getColumn("mtool_code"):messageHelper.getColumn("spare_code"));
		// The item must already sit in a store and a location to be moved; a missing store gives
		// eam.msg.0522 and a missing location eam.msg.0523.
		if(refDataRow.notExistsOrIsEmpty("store_code")) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0522",messColumn,eamCode));
		}
		if(refDataRow.notExistsOrIsEmpty("storeloc_code")) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0523",messColumn,eamCode));
		}
		// store_code is taken from the item and put into params before the bs_storeloc check
		// below, which receives this same params row.
		params.setString("store_code",refDataRow.getString("store_code"));
		
		//用户是否有库存权限
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", refDataRow.getString("store_code"));
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		// Store-permission check for the logged-in user's code on the item's store.
		bsService.bsCheckUserStorePower(paramsPower);
		
		//库位基础信息校验
		DataRow storeLocRow = checkHelper.checkData("bs_storeloc", params ,9L);
		List<Integer> swhDmdTypeList = Arrays.asList(2, 3);
		// is_swh_loc "n" passes; "y" passes only with swh_dmd_type 2 or 3; any other value,
		// including null, fails. For example, "y" with type 1 leaves flag false and raises
		// wms.msg.0201.
		boolean flag = "n".equals(storeLocRow.getString("is_swh_loc")) || ("y".equals(storeLocRow.getString("is_swh_loc")) && (swhDmdTypeList.contains(storeLocRow.getInt("swh_dmd_type"))));
		if(!flag) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0201",storeLocRow.getString("storeloc_code")));
		}
		// Moving an item to the location it already occupies is rejected with eam.msg.0524.
		if(storelocCode.equals(refDataRow.getString("storeloc_code"))) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0524",messColumn,eamCode,storelocCode));
		}
		// save reads atag and ref_data_row from params instead of resolving the code again, so
		// these two keys are the handover to the save step.
		params.setObject("atag", tag);
		params.setObject("ref_data_row", refDataRow);
	}
	
	/**
	 * checkStorelocCode runs first and adds store_codes; checkEamCode then resolves the item, sets
	 * store_code, atag and ref_data_row, and validates the location again against the item's
	 * store.
	 */
	public void checkBeforeSave(DataRow params) {
		checkStorelocCode(params);
		checkEamCode(params);
	}

	/**
	 * @param params
	 * 修改对应的工装、备件、设备存放库位
	 */
	@MasterTransactional
	public void save(DataRow params) {
		// Besides these keys, params must also hold ref_data_row, as set by checkEamCode; it
		// supplies the current location and model codes.
		checkHelper.checkParams(params, new String[]{"org_code", "eam_code", "storeloc_code", "atag"}, 3L);
		
		String orgCode = params.getString("org_code");
		String eamCode = params.getString("eam_code");
		String storelocCode = params.getString("storeloc_code");
		int tag = params.getInt("atag");
		DataRow refDataRow = params.getObject("ref_data_row", DataRow.class);
		String eamModelCode = "";
		String eamModel = "";

		// The old_ entries hold the row's current key values and current location, and
		// storeloc_code holds the new value; each branch adds its own code key to this row before
		// calling updateTable.
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("old_org_code", orgCode);
		updateP.setObject("old_storeloc_code", refDataRow.getString("storeloc_code"));
		updateP.setObject("storeloc_code", storelocCode);
		
		// atag 1 updates bs_dev, 2 updates bs_mtool, and any other value updates bs_spare.
		if(1 == tag) {//设备
			updateP.setObject("old_dev_code", eamCode);
			masterDaoHelper.updateTable("bs_dev", updateP);
			eamModelCode = refDataRow.getString("dmd_code");
			eamModel = "bs_dev";
			
			// Item and model codes and names are copied into params so the caller can show what
			// was moved.
			params.setString("dev_code", eamCode);
			params.setString("dmd_code", refDataRow.getString("dmd_code"));
			params.setString("dmd_name", refDataRow.getString("dmd_name"));
		}else if(2 == tag) {//工装
			updateP.setObject("old_mtool_code", eamCode);
			masterDaoHelper.updateTable("bs_mtool", updateP);
			
			eamModelCode = refDataRow.getString("mmd_code");
			eamModel = "bs_mtool";
			
			params.setString("mtool_code", eamCode);
			params.setString("mmd_code", refDataRow.getString("mmd_code"));
			params.setString("mmd_name", refDataRow.getString("mmd_name"));
		}else {//备件
			// The spare branch keys on the spare_code from refDataRow, while the device and
			// tooling branches use eamCode directly.
			updateP.setObject("old_spare_code", refDataRow.getString("spare_code"));
			masterDaoHelper.updateTable("bs_spare", updateP);
			
			eamModelCode = refDataRow.getString("smd_code");
			eamModel = "bs_spare";
			
			params.setString("spare_code", eamCode);
			params.setString("smd_code", refDataRow.getString("smd_code"));
			params.setString("smd_name", refDataRow.getString("smd_name"));
		}
		
		// The generic change log uses type "m" with the whole update row as data, filed under the
		// scanned eam_code.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateP);
		logParams.setString("doc_code", CoreUtils.getColumnValue(params, "eam_code"));
		masterDaoHelper.insertImsLog(logParams);
		
		// The EAM event log uses EVT_BS00006 with eam_model_src equal to atag.
		// logDto.add(eamModel) opens a section named after the updated table that holds the new
		// and old locations.
		BsLogDto logDto = new BsLogDto();
		logDto.getBody().setString("org_code", params.getString("org_code"));
		logDto.getBody().setString("evt_code", "EVT_BS00006");
		logDto.getBody().setString("eam_code", eamCode);
		logDto.getBody().setString("eam_model_code", eamModelCode);
		logDto.getBody().setInt("eam_model_src", tag);
		DataRow otherRow = logDto.add(eamModel);
		otherRow.setObject("storeloc_code", storelocCode);
		otherRow.setObject("old_storeloc_code", refDataRow.getString("storeloc_code"));
		bsService.insertBsEamLog(logDto);
	}
	
	@MasterTransactional
	public void saveByQty(DataRow params) {
		// org_code is only checked for presence; its value is read from params later when the logs
		// are built.
		checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
		String storelocCode = checkHelper.checkParamsAndGetValue(params, "storeloc_code",3L, String.class);
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty",3L, BigDecimal.class);
		// qty is range-checked against BigDecimal.ZERO and DbConstants.INT_MAX_VALUE before any
		// write.
		checkHelper.checkNumberDataRow(params, "qty", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		
		// Only the first row of ds_nid_stock is used; any other rows are ignored.
		DataTable dsNidStock = checkHelper.checkParamsAndGetValue(params, "ds_nid_stock", 3L,DataTable.class);
		DataRow spareNidStoreRow = dsNidStock.get(0);
		BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");
		
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("old_nid_stock_id", spareNidStoreRow.getObject("nid_stock_id"));
		
		// When the moved quantity equals the row's quantity, the whole row is relocated in place
		// and no new row is created. For example, spare_qty 10 with qty 10 updates only
		// storeloc_code.
		if(NumberUtils.equal(inQty,spareQty)) {
			updateRow.setObject("old_storeloc_code",spareNidStoreRow.getObject("storeloc_code"));//old库位
			updateRow.setObject("storeloc_code", storelocCode);
			masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
			
			BsLogDto logDto = new BsLogDto();
			logDto.getBody().setString("org_code", params.getString("org_code"));
			logDto.getBody().setString("evt_code", "EVT_BS00006");
			logDto.getBody().setString("eam_code", null);
			logDto.getBody().setString("eam_model_code", spareNidStoreRow.getString("smd_code"));
			logDto.getBody().setInt("eam_model_src", 3);
			DataRow otherRow = logDto.add("bs_spare_nid_stock");
			otherRow.setObject("storeloc_code", storelocCode);
			otherRow.setObject("old_storeloc_code", spareNidStoreRow.getString("storeloc_code"));
			bsService.insertBsEamLog(logDto);
		}else if(NumberUtils.less(inQty, spareQty)){
			DataRow insertRow = DataRowImpl.create();
			insertRow.setObject("nid_stock_id", uuidHelper.next());
			insertRow.setObject("org_code", spareNidStoreRow.getObject("org_code"));
			insertRow.setObject("smd_code", spareNidStoreRow.getObject("smd_code"));
			insertRow.setObject("store_code", spareNidStoreRow.getObject("store_code"));
			insertRow.setObject("storeloc_code", storelocCode);//new库位
			insertRow.setObject("spare_qty", inQty);
			// The new row copies org, model, store and spare_stat from the source, so only its
			// location and quantity differ.
			insertRow.setObject("spare_stat", spareNidStoreRow.getObject("spare_stat"));
			masterDaoHelper.insertTable("bs_spare_nid_stock", insertRow);
			
			DataRow logParams = new DataRowImpl();//插入日志
			logParams.setString("log_type", "a");
			logParams.setObject("log_data", insertRow);
			// doc_code is read from params' smd_code, which checkBeforeSaveByQty's steps expect
			// the caller to supply.
			logParams.setString("doc_code", CoreUtils.getColumnValue(params, "smd_code"));
			masterDaoHelper.insertImsLog(logParams);
			
			BsLogDto logDto = new BsLogDto();
			logDto.getBody().setString("org_code", params.getString("org_code"));
			logDto.getBody().setString("evt_code", "EVT_BS00006");
			logDto.getBody().setString("eam_code", null);
			logDto.getBody().setString("eam_model_code", spareNidStoreRow.getString("smd_code"));
			logDto.getBody().setInt("eam_model_src", 3);
			// The split's insert is logged with all of insertRow's attributes, filtered through
			// BsUtils.exludeEmptyAttr.
			logDto.add("bs_spare_nid_stock").addAll(BsUtils.exludeEmptyAttr(insertRow));
			bsService.insertBsEamLog(logDto);
			
			// The source row is updated after the insert and its logs, with the old quantity
			// recorded beside the remainder.
			updateRow.setObject("old_spare_qty", spareQty);
			updateRow.setObject("spare_qty", spareQty.subtract(inQty));
			masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
			
			logParams = new DataRowImpl();//插入日志
			logParams.setString("log_type", "m");
			logParams.setObject("log_data", updateRow);
			logParams.setString("doc_code", CoreUtils.getColumnValue(params, "smd_code"));
			masterDaoHelper.insertImsLog(logParams);
			
			BsLogDto logDto2 = new BsLogDto();
			logDto2.getBody().setString("org_code", params.getString("org_code"));
			logDto2.getBody().setString("evt_code", "EVT_BS00006");
			logDto2.getBody().setString("eam_code", null);
			logDto2.getBody().setString("eam_model_code", spareNidStoreRow.getString("smd_code"));
			logDto2.getBody().setInt("eam_model_src", 3);
			DataRow otherRow = logDto2.add("bs_spare_nid_stock");
			// The second event log records the source row's quantity change: the remainder, and
			// the old value read from the passed row.
			otherRow.setObject("spare_qty", spareQty.subtract(inQty));
			otherRow.setObject("old_spare_qty", spareNidStoreRow.getObject("spare_qty"));
			bsService.insertBsEamLog(logDto2);
		}
		
		// Returned in both branches so the caller can show the source location.
		params.setObject("old_storeloc_code", spareNidStoreRow.getString("storeloc_code"));
		
	}
	
	/**
	 * Order matters: org and store first, then the target location, then whether movable stock of
	 * the model exists (this step adds smd_name), and finally the chosen row and qty. params must
	 * already hold ds_nid_stock.
	 */
	public void checkBeforeSaveByQty(DataRow params) {
		checkOrgAndStore(params);
		checkStorelocCodeByQty(params);
		checkSmdCodeOfAdjustByQty(params);
		checkInputQuantity(params);
	}
	
	public void checkInputQuantity(DataRow params) {
		checkHelper.checkParams(params, new String[]{"qty"}, 3L);
		BigDecimal inQty = params.getNumeric("qty");
		
		// ds_nid_stock must be present and non-empty here; only its first row is checked.
		DataTable spareNidStoreTable = params.getObject("ds_nid_stock", DataTable.class);
		DataRow spareNidStoreRow = spareNidStoreTable.get(0);
		
		// The database is read again to confirm the chosen row still qualifies: same id, org,
		// model and store, status 0 or 6, quantity above zero, and a location other than the
		// target. A null location compares as N'-', so stock with no location counts as different
		// from any target except "-".
		String sql = "select 1 from bs_spare_nid_stock a\n"
				+"where a.nid_stock_id =:nid_stock_id and a.org_code=:org_code and a.smd_code=:smd_code and a.store_code=:store_code and a.spare_stat in(0,6) \n"
				+"and a.spare_qty>0 and case when a.storeloc_code is null then N'-' else a.storeloc_code end <>:storeloc_code";
		
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("nid_stock_id", spareNidStoreRow.getObject("nid_stock_id"));
		dataRow.setObject("org_code", spareNidStoreRow.getObject("org_code"));
		dataRow.setObject("smd_code", spareNidStoreRow.getObject("smd_code"));
		dataRow.setObject("store_code", spareNidStoreRow.getObject("store_code"));
		dataRow.setObject("storeloc_code", params.getObject("storeloc_code"));
		
		boolean hasData = masterDaoHelper.hasData(sql, dataRow);
		// If the row has changed or vanished since it was listed, eam.msg.0525 reports it by
		// smd_code.
		if(!hasData) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0525",params.getString("smd_code")));
		}
		
		BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");
		// qty must be above zero and at most the spare_qty of the passed row (not the database
		// value). With spare_qty 5: 0 fails, 5 passes, 6 fails.
		boolean flag = NumberUtils.lessEqual(inQty, 0) || NumberUtils.greater(inQty, spareQty);
		BusinessAssertion.isFalse(flag,messageHelper.getAsFormat("eam.msg.0526",inQty,spareQty));
	}
	
	//取ds_nid_stock第一行的数量
	public void getSelSpareNidStock(DataRow params) {
		// An empty ds_nid_stock fails with eam.msg.0078; otherwise the first row's spare_qty is
		// copied to params.spare_qty.
		DataTable table = params.getObject("ds_nid_stock", DataTable.class);
		BusinessAssertion.isFalse(table.isEmpty(),messageHelper.getAsFormat("eam.msg.0078"));
		DataRow row = table.get(0);
		params.setNumeric("spare_qty", row.getNumeric("spare_qty"));
	}
	/**
	 * @param params{org_code,smd_code,store_code,storeloc_code}
	 * @return {ds_nid_stock}
	 * 查询不在指定库位、状态为0或6且数量大于0的备件库存数据
	 */
	public DataRow queryNotSpareNidStock(DataRow params) {
		// All four keys are required; params is left unchanged and the rows come back in a new
		// DataRow under ds_nid_stock.
		checkHelper.checkParams(params, new String[]{"org_code", "smd_code", "store_code", "storeloc_code"}, 3L);
		
		// The filter matches the one in checkInputQuantity minus the id, so any row listed here
		// passes that later check unless the data changes in between. The left join leaves
		// smd_name null when the model row is missing.
		String sql = "select a.nid_stock_id,a.org_code,a.smd_code,b.smd_name,a.store_code,a.storeloc_code,a.spare_stat,a.spare_qty from bs_spare_nid_stock a\n"
				+"left join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code\n"
				+"where a.org_code=:org_code and a.smd_code=:smd_code and a.store_code=:store_code and a.spare_stat in(0,6) \n"
				+"and a.spare_qty>0 and case when a.storeloc_code is null then N'-' else a.storeloc_code end <>:storeloc_code";
		
		DataTable dsNidStock = masterDaoHelper.select(sql, params);
		DataRow result = DataRowImpl.create();
		result.setObject("ds_nid_stock", dsNidStock);
		
		return result;
		
	}
	/**
	 * 判断bs_spare_md的smd_code、org_code、store_code不为空、在bs_spare_nid_stock中存在，spare_stat in(0,6) ，spare_qty>0 and storeloc_code <>库位,并从bs_spare_md表中翻译smd_name
	 */
	public void checkSmdCodeOfAdjustByQty(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "smd_code", "store_code", "storeloc_code"}, 3L);
		// The model row is fetched first; smd_name is copied into params only after the stock
		// check passes.
		DataRow smdDb = checkHelper.checkData("bs_spare_md", params, 2057L);
		
		// An existence test only: one qualifying row anywhere in the store is enough, with the
		// same null-location rule as the other queries.
		String sql = "select 1 from bs_spare_nid_stock \n"
				+"where org_code=:org_code and smd_code=:smd_code and store_code=:store_code and spare_stat in(0,6) \n"
				+"and spare_qty>0 and case when storeloc_code is null then N'-' else storeloc_code end <>:storeloc_code";
		
		boolean hasData = masterDaoHelper.hasData(sql, params);
	
		if(!hasData) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0525",params.getString("smd_code")));
		}
		params.setObject("smd_name", smdDb.getObject("smd_name"));
	}

	/**
	 * @param params
	 * 校验bs_storeloc库位，要求is_swh_loc='n' 或 (is_swh_loc='y' 且 swh_dmd_type in (2,3))，否则报0201错误
	 */
	public void checkStorelocCodeByQty(DataRow params) {
		// Does no checkParams of its own, so the caller must pass a row that already holds what
		// the bs_storeloc lookup needs. The flag logic is the same as in checkEamCode.
		DataRow storeLocRow = checkHelper.checkData("bs_storeloc", params ,9L);
		List<Integer> swhDmdTypeList = Arrays.asList(2, 3);
		boolean flag = "n".equals(storeLocRow.getString("is_swh_loc")) || ("y".equals(storeLocRow.getString("is_swh_loc")) && (swhDmdTypeList.contains(storeLocRow.getInt("swh_dmd_type"))));
		if(!flag) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0201",storeLocRow.getString("storeloc_code")));
		}
	}

	/**
	 * @param params
	 * ims_org、bs_store校验
	 */
	public void checkOrgAndStore(DataRow params) {
		// Both lookups' return values are discarded; only the validation that checkData performs
		// matters here.
		checkHelper.checkData("ims_org", params ,9L);
		checkHelper.checkData("bs_store", params ,328713L);
	}
	
	/**
	 * 整库调整(旧库位号)
	 * @param params
	 * bs_storeloc校验，并查询原库位下的设备/工装/备件
	 */
	public void checkOldStorelocCode(DataRow params) {
		// Validates the old location, then summarises what it holds; an empty location cannot be
		// moved as a whole.
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);
		checkStorelocCodeByQty(params);//旧库位号检查
		
		// Four groups are joined with union all. For bs_dev, bs_mtool and bs_spare, cn counts rows
		// per model; for bs_spare_nid_stock it sums spare_qty, so one column mixes item counts and
		// quantities. Inner joins drop items whose model row is missing, and a spare model can
		// appear twice, once per spare table.
		String sql = "select a.dmd_code eam_model_code,b.dmd_name eam_model_name,count(1) cn from bs_dev a\n"
				+ "inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code  \n"
				+ "where a.org_code=:org_code and a.store_code=:store_code and a.storeloc_code=:storeloc_code \n"
				+ "group by a.dmd_code,b.dmd_name \n"
				+ "union all \n"
				+ "select a.mmd_code eam_model_code,b.mmd_name eam_model_name,count(1) cn from bs_mtool a\n"
				+ "inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code  \n"
				+ "where a.org_code=:org_code and a.store_code=:store_code and a.storeloc_code=:storeloc_code \n"
				+ "group by a.mmd_code,b.mmd_name \n"
				+ "union all \n"
				+ "select a.smd_code eam_model_code,b.smd_name eam_model_name,count(1) cn from bs_spare a\n"
				+ "inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code  \n"
				+ "where a.org_code=:org_code and a.store_code=:store_code and a.storeloc_code=:storeloc_code \n"
				+ "group by a.smd_code,b.smd_name  \n"
				+ "union all \n"
				+ "select a.smd_code eam_model_code,b.smd_name eam_model_name,sum(spare_qty) cn from bs_spare_nid_stock a\n"
				+ "inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code\n"
				+ "where a.org_code=:org_code and a.store_code=:store_code and a.storeloc_code=:storeloc_code \n"
				+ "group by a.smd_code,b.smd_name";
		
		DataTable eamTable = masterDaoHelper.select(sql, params);
		//原库位没有设备/工装/备件
		BusinessAssertion.isFalse(eamTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0527",params.getString("storeloc_code")));
		// The summary is stored even though saveByStoreloc re-reads the tables itself; it serves
		// the caller's display.
		params.setObject(DS_EAM_TABLE, eamTable);
	}
	
	/**
	 * 整库调整(新库位号)
	 * @param params
	 * 新库位bs_storeloc校验，且新旧库位不能相同
	 */
	private void checkToStorelocCode(DataRow params) {
		// to_storeloc_code is required along with the old location.
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code", "to_storeloc_code"}, 3L);
		String storelocCode = params.getString("storeloc_code");
		String toStorelocCode = params.getString("to_storeloc_code");
		
		// A separate row carries the target code as storeloc_code, so checkStorelocCodeByQty
		// validates the target within the same org and store without overwriting the old code in
		// params.
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("org_code", params.getString("org_code"));
		dataRow.setObject("store_code", params.getString("store_code"));
		dataRow.setObject("storeloc_code", toStorelocCode);
		checkStorelocCodeByQty(dataRow);
		// StringUtils.equals also treats two nulls as equal; a target equal to the source is
		// rejected with eam.msg.0528.
		if(StringUtils.equals(storelocCode, toStorelocCode)) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0528",toStorelocCode));
		}
	}

	/**
	 * The old location is checked and summarised first, then the target is validated and compared
	 * with it.
	 */
	public void checkBeforeSaveByStoreloc(DataRow params) {
		checkOldStorelocCode(params);
		checkToStorelocCode(params);
	}
	
	/**
	 * 保存整库调整数据
	 * @param params
	  1、原库位下bs_dev、bs_spare、bs_mtool、bs_spare_nid_stock表数据storeloc_code更新为新库位
	 */
	@MasterTransactional
	public void saveByStoreloc(DataRow params) {
		// All four tables are read before any update, so each loop works from the location's
		// contents as they stood before the move.
		checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code", "to_storeloc_code"}, 3L);
		
		String sqlDev = "select org_code,dev_code,dmd_code,storeloc_code,dev_stat from bs_dev \n"
				+"where org_code=:org_code and store_code=:store_code  and storeloc_code=:storeloc_code";
		DataTable devTable = masterDaoHelper.select(sqlDev, params);
		
		String sqlMtool = "select org_code,mtool_code,mmd_code,storeloc_code,mtool_stat from bs_mtool \n"
				+"where org_code=:org_code and store_code=:store_code  and storeloc_code=:storeloc_code";
		DataTable mtoolTable = masterDaoHelper.select(sqlMtool, params);
		
		String sqlSpare = "select org_code,spare_code,smd_code,storeloc_code,spare_stat from bs_spare \n"
				+"where org_code=:org_code and store_code=:store_code  and storeloc_code=:storeloc_code";
		DataTable spareTable = masterDaoHelper.select(sqlSpare, params);
		
		// The select returns a literal null as spare_code, so the event logs for these rows carry
		// a null eam_code.
		String sqlNid = "select nid_stock_id,smd_code,null spare_code,storeloc_code,spare_stat,spare_qty from bs_spare_nid_stock \n"
				+"where org_code=:org_code and store_code=:store_code  and storeloc_code=:storeloc_code";
		DataTable nidTable = masterDaoHelper.select(sqlNid, params);
		
		// Each row is updated on its own key plus its old location and gets its own event log.
		// Unlike save, no insertImsLog entry is written here.
		for (DataRow dev : devTable.getRows()) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("storeloc_code", params.getString("to_storeloc_code"));
			updateRow.setObject("old_org_code", dev.getString("org_code"));
			updateRow.setObject("old_dev_code", dev.getString("dev_code"));
			updateRow.setObject("old_storeloc_code", dev.getString("storeloc_code"));
			 masterDaoHelper.updateTable("bs_dev", updateRow);
			 
			 BsLogDto logDto = new BsLogDto();
			 logDto.getBody().setString("org_code", params.getString("org_code"));
			 logDto.getBody().setString("evt_code", "EVT_BS00006");
			 logDto.getBody().setString("eam_code", dev.getString("dev_code"));
			 logDto.getBody().setString("eam_model_code", dev.getString("dmd_code"));
			 logDto.getBody().setInt("eam_model_src", 1);
			 DataRow otherRow = logDto.add("bs_dev");
			 otherRow.setObject("storeloc_code", updateRow.getString("storeloc_code"));
			 otherRow.setObject("old_storeloc_code", updateRow.getString("old_storeloc_code"));
			 bsService.insertBsEamLog(logDto);
		}
		// Tooling rows follow the same per-row update and log pattern with eam_model_src 2.
		for (DataRow mtool : mtoolTable.getRows()) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("storeloc_code", params.getString("to_storeloc_code"));
			updateRow.setObject("old_org_code", mtool.getString("org_code"));
			updateRow.setObject("old_mtool_code", mtool.getString("mtool_code"));
			updateRow.setObject("old_storeloc_code", mtool.getString("storeloc_code"));
			masterDaoHelper.updateTable("bs_mtool", updateRow);
			
			 BsLogDto logDto = new BsLogDto();
			 logDto.getBody().setString("org_code", params.getString("org_code"));
			 logDto.getBody().setString("evt_code", "EVT_BS00006");
			 logDto.getBody().setString("eam_code", mtool.getString("mtool_code"));
			 logDto.getBody().setString("eam_model_code", mtool.getString("mmd_code"));
			 logDto.getBody().setInt("eam_model_src", 2);
			 DataRow otherRow = logDto.add("bs_mtool");
			 otherRow.setObject("storeloc_code", updateRow.getString("storeloc_code"));
			 otherRow.setObject("old_storeloc_code", updateRow.getString("old_storeloc_code"));
			 bsService.insertBsEamLog(logDto);
		}
		// Spare rows are keyed on org and spare_code and logged with eam_model_src 3.
		for (DataRow spare : spareTable.getRows()) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("storeloc_code", params.getString("to_storeloc_code"));
			updateRow.setObject("old_org_code", spare.getString("org_code"));
			updateRow.setObject("old_spare_code", spare.getString("spare_code"));
			updateRow.setObject("old_storeloc_code", spare.getString("storeloc_code"));
			masterDaoHelper.updateTable("bs_spare", updateRow);
			
			BsLogDto logDto = new BsLogDto();
			logDto.getBody().setString("org_code", params.getString("org_code"));
			logDto.getBody().setString("evt_code", "EVT_BS00006");
			logDto.getBody().setString("eam_code", spare.getString("spare_code"));
			logDto.getBody().setString("eam_model_code", spare.getString("smd_code"));
			logDto.getBody().setInt("eam_model_src", 3);
			DataRow otherRow = logDto.add("bs_spare");
			otherRow.setObject("storeloc_code", updateRow.getString("storeloc_code"));
			otherRow.setObject("old_storeloc_code", updateRow.getString("old_storeloc_code"));
			bsService.insertBsEamLog(logDto);
		}
		// Non-ID stock rows are keyed only on nid_stock_id and the old location, and logged under
		// bs_spare_nid_stock with eam_model_src 3.
		for (DataRow nid : nidTable.getRows()) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("storeloc_code", params.getString("to_storeloc_code"));
			updateRow.setObject("old_nid_stock_id", nid.getString("nid_stock_id"));
			updateRow.setObject("old_storeloc_code", nid.getString("storeloc_code"));
			masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
			
			BsLogDto logDto = new BsLogDto();
			logDto.getBody().setString("org_code", params.getString("org_code"));
			logDto.getBody().setString("evt_code", "EVT_BS00006");
			logDto.getBody().setString("eam_code", nid.getString("spare_code"));
			logDto.getBody().setString("eam_model_code", nid.getString("smd_code"));
			logDto.getBody().setInt("eam_model_src", 3);
			DataRow otherRow = logDto.add("bs_spare_nid_stock");
			otherRow.setObject("storeloc_code", updateRow.getString("storeloc_code"));
			otherRow.setObject("old_storeloc_code", updateRow.getString("old_storeloc_code"));
			bsService.insertBsEamLog(logDto);
		}
		
	}
	
	/**
	 * @param params{org_code,eam_code}
	 * 根据条码判断工装（mmd_code)、备件(smd_code)、设备（dmd_code)来源，校验库存权限，并输出{store_code,storeloc_code,atag,ref_data_row}
	 */
	public void checkEamCodePutOutById(DataRow params) {
		// Works like checkEamCode without a target location: the item must have a store and a
		// location, and the user must hold permission on that store.
		checkHelper.checkParams(params, new String[]{"org_code", "eam_code"}, 3L);
		String orgCode = params.getString("org_code");
		String eamCode = params.getString("eam_code");
		
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("aeam_code", eamCode);
		DataRow result = eamCommonCheckService.eamGetRefTypeByCode(p);
		
		int tag = result.getInt("atag");
		DataRow refDataRow = result.getObject("ref_data_row",DataRow.class);
		String messColumn = 1 == tag?messageHelper.getColumn("dev_code"):(2 == tag?messageHelper.getColumn("mtool_code"):messageHelper.getColumn("spare_code"));
		if(refDataRow.notExistsOrIsEmpty("store_code")) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0522",messColumn,eamCode));
		}
		if(refDataRow.notExistsOrIsEmpty("storeloc_code")) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0523",messColumn,eamCode));
		}
		//用户是否有库存权限
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", refDataRow.getString("store_code"));
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
		
		// The current store and location go back to the caller together with atag and ref_data_row
		// for savePutOutById.
		params.setObject("store_code", refDataRow.getString("store_code"));
		params.setObject("storeloc_code", refDataRow.getString("storeloc_code"));
		params.setObject("atag", tag);
		params.setObject("ref_data_row", refDataRow);
	}
	
	/**
	 * @param params
	 * 移除
	 */
	@MasterTransactional
	public void savePutOutById(DataRow params) {
		// ref_data_row must also be present, as set by checkEamCodePutOutById; the current
		// location is read from it.
		checkHelper.checkParams(params, new String[]{"org_code", "eam_code", "atag"}, 3L);
		
		String orgCode = params.getString("org_code");
		String eamCode = params.getString("eam_code");
		int tag = params.getInt("atag");
		DataRow refDataRow = params.getObject("ref_data_row", DataRow.class);
		String eamModelCode = "";
		String eamModel = "";

		DataRow updateP = DataRowImpl.create();
		updateP.setObject("old_org_code", orgCode);
		updateP.setObject("old_storeloc_code", refDataRow.getString("storeloc_code"));
		// storeloc_code is set to null, which clears the item's location while its store is left
		// as it is.
		updateP.setNull("storeloc_code");
		
		// Table choice and the params echo match save: 1 is bs_dev, 2 is bs_mtool, any other value
		// is bs_spare keyed on refDataRow's spare_code.
		if(1 == tag) {//设备
			updateP.setObject("old_dev_code", eamCode);
			masterDaoHelper.updateTable("bs_dev", updateP);
			
			eamModelCode = refDataRow.getString("dmd_code");
			eamModel = "bs_dev";
			
			params.setString("dev_code", eamCode);
			params.setString("dmd_code", refDataRow.getString("dmd_code"));
			params.setString("dmd_name", refDataRow.getString("dmd_name"));
		}else if(2 == tag) {//工装
			updateP.setObject("old_mtool_code", eamCode);
			masterDaoHelper.updateTable("bs_mtool", updateP);
			
			eamModelCode = refDataRow.getString("mmd_code");
			eamModel = "bs_mtool";
			
			params.setString("mtool_code", eamCode);
			params.setString("mmd_code", refDataRow.getString("mmd_code"));
			params.setString("mmd_name", refDataRow.getString("mmd_name"));
		}else {//备件
			updateP.setObject("old_spare_code", refDataRow.getString("spare_code"));
			masterDaoHelper.updateTable("bs_spare", updateP);
			
			eamModelCode = refDataRow.getString("smd_code");
			eamModel = "bs_spare";
			
			params.setString("spare_code", eamCode);
			params.setString("smd_code", refDataRow.getString("smd_code"));
			params.setString("smd_name", refDataRow.getString("smd_name"));
		}
		
		// Put-out uses event EVT_WMS00051 instead of EVT_BS00006 and logs a null new location
		// against the old one.
		BsLogDto logDto = new BsLogDto();
		logDto.getBody().setString("org_code", params.getString("org_code"));
		logDto.getBody().setString("evt_code", "EVT_WMS00051");
		logDto.getBody().setString("eam_code", eamCode);
		logDto.getBody().setString("eam_model_code", eamModelCode);
		logDto.getBody().setInt("eam_model_src", tag);
		DataRow otherRow = logDto.add(eamModel);
		otherRow.setNull("storeloc_code");
		otherRow.setObject("old_storeloc_code", refDataRow.getString("storeloc_code"));
		bsService.insertBsEamLog(logDto);
		
		// Here the generic change log is written after the event log, the reverse of the order in
		// save; doc_code is eamCode directly.
		DataRow logRow = new DataRowImpl();
		logRow.setString("log_type", "m");
		logRow.setObject("log_data", updateP);
		logRow.setString("doc_code", eamCode);
		masterDaoHelper.insertImsLog(logRow);
	}

}
