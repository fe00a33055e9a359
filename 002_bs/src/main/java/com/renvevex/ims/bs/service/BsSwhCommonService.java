/*
 * Generates the storage locations of a stacker warehouse device from its layer rows in
 * bs_swh_devlayer and a numbering rule passed in params. insertBsOnlineMtrlloc writes online
 * locations to bs_online_mtrlloc, and insetBsStoreloc writes warehouse locations to bs_storeloc.
 * Both stop when an existing location of the device is still referenced, build one row per layer
 * and per serial step, and replace the device's old rows. Both then insert in batches of 10000 and
 * finally store crt_storeloc_rule on bs_swh_dev. Each location code comes from the three-argument
 * setStorelocCode.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;
import java.util.List;

/**
 * 立体库公共处理逻辑
 */
public class BsSwhCommonService extends BaseService {
	
	/**
	 * Saves the numbering rule on the device row matched by swh_dev_code. The returned row is
	 * always empty, and both callers ignore it.
	 */
	private DataRow updateCrtStorelocRule(DataRow params) {
		checkHelper.checkParams(params, "crt_storeloc_rule", 5L);
		
		DataRow result = DataRowImpl.create();
		
		String sql = "";
		sql += "update bs_swh_dev set crt_storeloc_rule=:crt_storeloc_rule where  swh_dev_code =:swh_dev_code";
		masterDaoHelper.update(sql, params);
		
		return result;
	}

	/**
	 * 生成虚拟库位
	 * 
	 * @param params	org_code、swh_dev_code、first_number、connector1、connector2、serialnumber、spacing、crt_storeloc_rule
	 * @return 空数据表
	 */
	@MasterTransactional
	public DataTable insertBsOnlineMtrlloc(DataRow params) {
		// checkParams runs on crt_storeloc_rule before anything is read or written.
		checkHelper.checkParams(params, "crt_storeloc_rule", 5L);
		String userCode = requestHelper.getUser().getUserCode();

		// One server timestamp and one user code are shared by every generated row, so all rows of
		// a run carry identical created and updated values.
		Date curDate = masterDaoHelper.getServerDateTime();
		
		int firstNumber = params.getNumeric("first_number").intValue();
		// Filter row holding org_code and swh_dev_code. It is reused by the existing-location
		// query and by the later delete.
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "swh_dev_code");

		// 查询出层次
		String sql = "select * from bs_swh_devlayer where swh_dev_code = :swh_dev_code";
		DataTable bsSwhDevlayerTable = masterDaoHelper.select(sql, queryParams);// 得到层次

		// Without layer rows no location can be generated, so the run stops here with a
		// BusinessException.
		if (bsSwhDevlayerTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty", new Object[] { messageHelper.get("bs.msg.0057") }));
		}
		
		// 查询在用是否关联到表bs_mn_lpn_loc
		String querySql = "select org_code,onlineloc_code from bs_online_mtrlloc where org_code =:org_code and swh_dev_code =:swh_dev_code \n";
		DataTable oldLocData = masterDaoHelper.select(querySql, queryParams);
		
		String bsLpnMnLocDt = "select 1 from bs_mn_lpn_loc where org_code=:org_code and onlineloc_code=:onlineloc_code \n";
		// Every existing online location of the device is checked against bs_mn_lpn_loc. The first
		// one still referenced aborts the run before the old rows are deleted.
		for (
				DataRow row : oldLocData.getRows()) {
			if (masterDaoHelper.hasData(bsLpnMnLocDt, row)) {
				throw new SystemException(checkHelper.getDeleteReferenceMsg(row, "onlineloc_code", "bs_mn_lpn_loc"));
			}
		}
		
		DataTable insertDataTable = new DataTable();
		// 生成库位表
		for (DataRowImpl row : bsSwhDevlayerTable.getRows()) {
			// For each layer, i runs from first_number to first_number + shwloc_num - 1 in steps
			// of spacing. For example, first_number 1, shwloc_num 10 and spacing 2 give 1, 3, 5,
			// 7, 9.
			for (int i = firstNumber; i <= firstNumber + row.getInt("shwloc_num")-1
					; i += params.getInt("spacing")) {
				// The code is built from the layer number and serial i, and it doubles as the
				// location name.
				String locCode = setStorelocCode(params, row.getInt("swh_devlayer_no"), i);

				DataRowImpl insertRow = new DataRowImpl();
				insertRow.setString("org_code", params.getString("org_code"));
				insertRow.setString("onlineloc_code", locCode);
				insertRow.setString("onlineloc_name", locCode);
				insertRow.setInt("onlineloc_type", 2);
				insertRow.setString("swh_dev_code", params.getString("swh_dev_code"));
				insertRow.setInt("swh_devlayer_no", row.getInt("swh_devlayer_no"));
				insertRow.setInt("swh_loc_no", i);
				insertRow.setInt("swh_loc_layer", row.getInt("swh_devlayer_no"));
				insertRow.setObject("onlineloc_stat", 1);
				
				// 库位序号超出流水号位数
				if ((i + "").length() > params.getInt("serialnumber")) {
					String num = "";
					for (int j = 0;j < params.getInt("serialnumber"); j++) {
						num = num + "9";
					}
					throw new SystemException(messageHelper.getAsFormat("bs.msg.0123", new Object[] { i, num }));
				}
						
				insertRow.setString("_update_type_", "insert");
				insertRow.setString("global_id", uuidHelper.next());
				insertRow.setString("is_valid", "y");
				insertRow.setString("created_by", userCode);
				insertRow.setDate("created_date", curDate);
				insertRow.setString("updated_by", userCode);
				insertRow.setDate("updated_date", curDate);
				
				insertDataTable.add(insertRow);
			}
		}
		// Old rows are deleted only when new rows were generated, so a device whose layers yield
		// no serials keeps its previous locations.
		if (insertDataTable.isNotEmpty()) {
			
			// 删除之前的数据
			
			String deleteSql = "";
			deleteSql += "delete from bs_online_mtrlloc where org_code =:org_code and swh_dev_code =:swh_dev_code \n";
			masterDaoHelper.update(deleteSql, queryParams);
			
			int batchSize = 10000; // 设置批处理数据集的大小
			// Rows are inserted in slices of 10000. For example, 25000 rows take three passes over
			// [0,10000), [10000,20000) and [20000,25000). The pass whose index equals size/10000
			// ends at size, so an exact multiple such as 20000 ends with an empty sublist.
			for (int i = 0; i < (insertDataTable.size() / batchSize) + 1; i++) {
				int start = i * batchSize;
				int end = (i + 1) * batchSize;
				if (i == (insertDataTable.size() / batchSize)) {
					end = insertDataTable.size();
				}
				List<DataRowImpl> dataRows = insertDataTable.getRows().subList(start, end);
				masterDaoHelper.insertTable("bs_online_mtrlloc", dataRows);
			}
		}
		
		// The rule is saved only after the locations, so a failure above returns before bs_swh_dev
		// is touched in this call.
		updateCrtStorelocRule(params);// 更新数据
		
		return new DataTable();
	}
	
	
	/**
	 * 作用:根据库位规划结果生成库位
	 * @param params
	 * @return 生成的库位
	 */
	@MasterTransactional
	public DataTable insetBsStoreloc(DataRow params) {
		// checkParams runs on crt_storeloc_rule before the layer query.
		checkHelper.checkParams(params,"crt_storeloc_rule",5L);

		DataRow dataRow = DataRowImpl.create();
		int firstNumber = params.getNumeric("first_number").intValue();
		int serialnumber = params.getInt("serialnumber");

		// 查询出层次
		String sql = "select * from bs_swh_devlayer where swh_dev_code = :swh_dev_code";
		// dataRow is reused. Here it carries only swh_dev_code for the layer query, then it is
		// cleared and refilled with the columns shared by all new rows.
		dataRow.clear();
		dataRow.setString("swh_dev_code", params.getString("swh_dev_code"));
		// There is no empty check on the layers here. With no layer rows, the device's old
		// bs_storeloc rows are still deleted below and nothing new is inserted.
		DataTable bsSwhDevlayerTable = masterDaoHelper.select(sql, dataRow);// 得到层次

		// 存位查询的sql
		String querySql = "select * from bs_storeloc where  org_code =:org_code and swh_dev_code =:swh_dev_code ";
		String deleteSql = "delete from bs_storeloc where  org_code =:org_code and swh_dev_code =:swh_dev_code ";
		// 保存
		String addSql = "insert into bs_storeloc(\nglobal_id,org_code,store_code,storesub_code,storeloc_type,storeloc_code,is_swh_loc,swh_dev_code,swh_devlayer_no,swh_loc_no,swh_loc_stat,is_valid,created_by,created_date,updated_by,updated_date)\nvalues(:global_id,:org_code,:store_code,:storesub_code,:storeloc_type,:storeloc_code,:is_swh_loc,:swh_dev_code,:swh_devlayer_no,:swh_loc_no,1,:is_valid,:created_by,:created_date,:updated_by,:updated_date)";
		String renewSql = "update bs_storeloc set storeloc_code=:storeloc_code,swh_loc_no =:swh_loc_no where  org_code =:org_code and store_code =:store_code and storeloc_type =:storeloc_type and swh_dev_code =:swh_dev_code and swh_devlayer_no =:swh_devlayer_no ";
		// 用于更新和新增的公用参数
		dataRow.clear();
		// These shared columns also bind the old-row query, the delete and the final result query
		// through org_code, store_code, storeloc_type and swh_dev_code.
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("store_code", params.getString("store_code"));
		dataRow.setString("storesub_code", params.getString("storesub_code"));
		// storeloc_type 1 is both written to every new row and used to filter the returned
		// locations.
		dataRow.setInt("storeloc_type", 1);
		dataRow.setString("is_swh_loc", params.getString("is_swh_loc"));
		dataRow.setString("swh_dev_code", params.getString("swh_dev_code"));
		// This swh_loc_no is overwritten with the serial i on each generated row.
		dataRow.setInt("swh_loc_no", params.getInt("swh_loc_no"));

		List<DataRowImpl> rows = bsSwhDevlayerTable.getRows();
		
		String userCode = requestHelper.getUser().getUserCode();
		Date curDate = masterDaoHelper.getServerDateTime();
		
		DataTable select = masterDaoHelper.select(querySql, dataRow);
		String getBsLpnStock = "select * from bs_lpn_stock where org_code=:org_code and store_code=:store_code and storeloc_code=:storeloc_code";
		// Any existing location of the device with stock in bs_lpn_stock aborts the run before the
		// delete.
		for (DataRow row : select.getRows()){
			//查询是否在用 在用的库备不进行删除库位操作
			if (masterDaoHelper.hasData(getBsLpnStock,row)) {	
				throw new SystemException(checkHelper.getDeleteReferenceMsg(row, "storeloc_code", "bs_lpn_stock"));
			}
		}	
		
		//如果查询到旧数据
		if (!select.isEmpty()) {
			String deleteSql2 = "";
			deleteSql2 += "delete from bs_storeloc where  org_code =:org_code and swh_dev_code =:swh_dev_code ";	
			masterDaoHelper.update(deleteSql2, dataRow);
		}
		
		DataTable setDataTable = new DataTable();		
		// 生成库位表
		for (DataRowImpl devlayerRow : rows) {
			// Same serial range and step as in insertBsOnlineMtrlloc.
			for (int i = firstNumber; i <= firstNumber + devlayerRow.getInt("shwloc_num") - 1
					; i += params.getInt("spacing")) {
				
				DataRowImpl storelocRow = new DataRowImpl();
				// Copies the shared columns, then overrides storeloc_code and swh_loc_no for this
				// row.
				storelocRow.addAll(dataRow);// 拷贝共用参数
				storelocRow.setString("storeloc_code", setStorelocCode(params, devlayerRow.getInt("swh_devlayer_no"), i));
				storelocRow.setInt("swh_loc_no", i);
				
				// 库位序号超出流水号位数
				if ((i + "").length() > serialnumber) {
					String num = "";					
					for (int j = 0;j < serialnumber; j++) {
						num = num + "9";
					}
					throw new SystemException(messageHelper.getAsFormat("bs.msg.0123", new Object[] { i, num }));
				}								
				
				storelocRow.setInt("swh_devlayer_no", devlayerRow.getInt("swh_devlayer_no"));
				storelocRow.setString("_update_type_", "insert");
				storelocRow.setString("global_id", uuidHelper.next());
				storelocRow.setString("is_valid", "y");
				storelocRow.setString("created_by", userCode);
				storelocRow.setDate("created_date", curDate);
				storelocRow.setString("updated_by", userCode);
				storelocRow.setDate("updated_date", curDate);
				storelocRow.setObject("swh_loc_stat", 1);
				
				setDataTable.add(storelocRow);
			}
		}
		
		int batchSize = 10000; // 设置批处理数据集的大小
		// Same slicing as in insertBsOnlineMtrlloc. With no generated rows, the single pass
		// inserts an empty sublist.
		for (int i = 0; i < (setDataTable.size() / batchSize) + 1; i++) {
			int start = i * batchSize;
			int end = (i + 1) * batchSize;
			if (i == (setDataTable.size() / batchSize)) {
				end = setDataTable.size();
			}
			List<DataRowImpl> dataRows = setDataTable.getRows().subList(start, end);
			masterDaoHelper.insertTable("bs_storeloc", dataRows);
		}

		// 查询生成的库位并返回前台

		String resultQuerySql = "";
		// Reads back the device's locations for this store and type, joined with org, store and
		// sub-store names. This is the table returned to the caller.
		resultQuerySql += "select a.*,b.org_name,c.store_name,d.storesub_name  from bs_storeloc a\n";
		resultQuerySql += "left join ims_org b on a.org_code =b.org_code \n";
		resultQuerySql += "left join bs_store c on a.org_code =c.org_code and a.store_code =c.store_code  \n";
		resultQuerySql += "left join bs_storesub d on a.org_code =d.org_code and a.storesub_code=d.storesub_code and a.store_code =d.store_code \n";
		resultQuerySql += "where  a.org_code =:org_code \n";
		resultQuerySql += "and a.store_code =:store_code \n";
		resultQuerySql += "and a.storeloc_type =:storeloc_type \n";
		resultQuerySql += "and a.swh_dev_code =:swh_dev_code ";

		dataRow.remove("swh_devlayer_no");

		DataTable result = masterDaoHelper.select(resultQuerySql, dataRow);
		updateCrtStorelocRule(params);//更新数据
		return result;
	}

	// setStorelocCode库位拼接
	public String setStorelocCode(DataRow params, int swhLocNo) {
		// Builds a list of up to eight codes that share one prefix: swh_dev_code, connector1,
		// swhLocNo, connector2 and serialnumber - 1 zeros. The prefix is followed by 1, then 1 +
		// spacing, and so on while the number stays at or below 8, with entries joined by 、. For
		// example, prefix P and spacing 2 give P1、P3、P5、P7; after 7 the next number is 9, so no
		// separator follows.
		String num = "";
		int sumnum = 1;
		String storelocCode = "";
		String oldStorelocCode = "";
		for (int i = 1; i < params.getInt("serialnumber"); i++) {
			num += "0";
		}
		storelocCode += params.getString("swh_dev_code") + params.getString("connector1") + swhLocNo + params.getString("connector2") + num;
		oldStorelocCode = storelocCode;
		storelocCode = "";
		for (int i = 1; i <= 8; i += params.getInt("spacing")) {
			storelocCode += oldStorelocCode + sumnum;
			sumnum += params.getInt("spacing");
			if (sumnum <= 8) {
				storelocCode += "、";
			}
		}

		return storelocCode;
	}

	// 库位拼接
	public String setStorelocCode(DataRow params, int swhLocNo, int swhLocNoTo) {
		// Returns swh_dev_code + connector1 + swhLocNo + connector2 + swhLocNoTo, left-padded with
		// zeros to serialnumber digits. For example, A, -, 3, -, serialnumber 3 and 5 give
		// A-3-005.
		String num = "";
		String sumnum = swhLocNoTo + "";
		String storelocCode = "";

		storelocCode += params.getString("swh_dev_code") + params.getString("connector1") + swhLocNo + params.getString("connector2");

		// The count is serialnumber minus the digits of swhLocNoTo. When that is zero or negative,
		// no zeros are added.
		for (int i = 0; i < params.getInt("serialnumber") - sumnum.length(); i++) {
			num += "0";
		}
		storelocCode += num + swhLocNoTo;

		return storelocCode;

	}
}
