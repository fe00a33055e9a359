/*
 * Maintains return-to-warehouse types in wms_ro_type through the MasterDataModel base, and seeds
 * each type's parameter rows in wms_ro_type_prm. The constructor sets the model code, base query,
 * new-row defaults and verification rules. initWmsRoPrm branches on check_type. Value 1 previews:
 * it loads the parameter template through checkInitRoPrmData and runs all eight getDiffInit*
 * builders over it. Value 2 writes: updateWmsRoPrmData loads the same template, overlays the
 * values of one builder chosen by default_ro_prm_type, and inserts the result. Both paths refuse
 * to run once parameter rows exist for the org_code and ro_type_code pair.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 功能名称： 退仓类型 模型：对表wms_ro_type的维护上进行逻辑扩展
 */
@DataModel("wms/wmsRoType")
public class WmsRoTypeModel extends MasterDataModel {
	
    @Autowired
    private EventHelper eventHelper;
   
	/**
	 * Everything the base class relies on is registered here, before any request arrives: model
	 * code, base query, defaults for new rows, and checks run on update and delete.
	 */
	public WmsRoTypeModel() {
		// 指定数据模型编号，该编号要与数据表wms_ro_type的表名一致
		this.setModelCode("wms_ro_type");
		
		// 指定数据记录查询操作的基础SQL
		// 查询出的结果必须包含模型对应的表中有的字段，还应包含表中主要字段相关联的外部表中的数据项
		// 这样便于客户端记录插入、修改、刷新操作的使用
		String baseSelectSql = "select wms_ro_type.*,\n" 
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from wms_ro_type\n"
				+ "left join ims_org on wms_ro_type.org_code = ims_org.org_code\n"
			    + "left join vi_created_name on wms_ro_type.created_by=vi_created_name.user_code\n"
			    + "left join vi_updated_name on wms_ro_type.updated_by=vi_updated_name.user_code\n";		
		// The left joins keep every type row even when its org or user has no matching name row;
		// in that case org_name, created_name or updated_name come back null.
		this.setBaseSelectSql(baseSelectSql);
		
		// 增加默认值提供器
		this.setDefaultValueProvider(values -> {
			// New types default to is_valid "y", which is the only value the tree query in
			// WmsRoTypePrmModel accepts.
			values.setString("is_valid", "y");
			//单据状态默认值为正常
			values.setInt("sts_trx_type", 0);
		});
		
		// 关联校验
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", 
		         CoreUtils.bitOr(9L)));
		
		// Adds a delete-time reference check against wms_ro_hd for rows of this model.
		this.addVerificationRule(new DeleteReferenceVerificationRule("wms_ro_hd"));
		
	}
	
	
	//退仓参数初始化
	@ResponseBody
    @PostMapping("/initWmsRoPrm")
    public DataRow initWmsRoPrm(@RequestBody Params params) {
        // The "add" permission is checked for org_code before check_type is read, so even the
        // preview branch (check_type 1) needs it.
        authorityHelper.checkUrl("add", params.getString("org_code"));
        int checkType = checkHelper.checkParamsAndGetValue(params, "check_type", 3L, Integer.class);
        // Case 1 works from the row returned here, while case 2 works from the raw request params.
        DataRow originalRow = checkHelper.checkData("wms_ro_type", params, 1L);
        switch (checkType) {
            case 1:
                //获取退仓类型，参数默认值
                return checkAndGetWmsRoTypePrmData(originalRow);
            case 2:
                //更新退仓类型默认值
                this.updateWmsRoPrmData(params);
                // After the insert, an empty row is returned, so the caller gets none of the
                // written parameter data back.
                return DataRowImpl.create();
            default:
                // Any check_type other than 1 or 2 is rejected with a formatted BusinessException.
                throw new BusinessException(
            			messageHelper.getAsFormat("common.invalid.operator.type", checkType));
        }
        
    }
	
	/**
	 * Writes the full parameter set for one type. For example, with default_ro_prm_type 7,
	 * template row ro0014 gets "1,2,3" from getDiffInitStoreRoPrm, while ro0001 keeps its template
	 * value.
	 */
	private void updateWmsRoPrmData(DataRow params) {
	
		int initRoPrmType = checkHelper.checkParamsAndGetValue(params, "default_ro_prm_type", 3L, Integer.class);
		DataTable initData = checkInitRoPrmData(params);
		DataTable diffData = new DataTable();
		if(initRoPrmType == 1) {
			diffData = this.getDiffInitSupPoRoPrm(initData);
		}else if(initRoPrmType == 2) {
			diffData = this.getDiffInitNoSupPoRoPrm(initData);
		}else if(initRoPrmType == 3) {
			diffData = this.getDiffInitAsnRoPrm(initData);
		}else if(initRoPrmType == 4) {
			diffData = this.getDiffInitCustRoPrm(initData);
		}else if(initRoPrmType == 5) {
			diffData = this.getDiffInitOtherRoPrm(initData);
		}else if(initRoPrmType == 6) {
			diffData = this.getDiffInitCustRmaRoPrm(initData);
		}else if(initRoPrmType == 7) {
			diffData = this.getDiffInitStoreRoPrm(initData);
		}else if(initRoPrmType == 8) {
			diffData = this.getDiffInitNoRefErpRoPrm(initData);
		}
		// A default_ro_prm_type outside 1..8 leaves diffData empty, so every row keeps its
		// template value. Grouping by ro_prm_code gives each code a list of its override rows.
		DataRow diffRows = BsUtils.dataTableConvertDataRow(diffData, new String[]{"ro_prm_code"});
		
		initData.forEach(row -> {
			// org_code must come from params. In the template query it comes from the left-joined
			// wms_ro_type_prm row, which checkInitRoPrmData has just proved absent, so it would
			// otherwise be null.
			row.setString("org_code", params.getString("org_code"));
			String roPrmCode = BsUtils.getKey(row, new String[]{"ro_prm_code"});
			if(diffRows.exists(roPrmCode)) {
				List<DataRow> diffList = diffRows.getObject(roPrmCode, List.class);
				if(!diffList.isEmpty()) {
					// Only the first override is used. Each builder emits at most one row per
					// template row, so one per code as long as template codes are unique.
					row.setString("ro_prm_value", diffList.get(0).getString("ro_prm_value"));
				}
			}
		});
		// Every template row is inserted here, not only the ro0001–ro0016 subset that the preview
		// shows.
		masterDaoHelper.insertTable("wms_ro_type_prm", initData);
	}

	/**
	 * Guard and template loader shared by both branches. It throws if the pair is already
	 * configured; otherwise it returns the template rows.
	 */
	private DataTable checkInitRoPrmData(DataRow params) {
		String querySql = "select 1 from wms_ro_type_prm where org_code=:org_code and ro_type_code=:ro_type_code \n";
		// A pure existence check on org_code plus ro_type_code. Any single row blocks a repeat,
		// and the message is formatted with the ro_type_code.
		boolean initialized = masterDaoHelper.hasData(querySql, params);
        if (initialized) {
        	String roTypeCode = params.getString("ro_type_code");
        	//该货主存在退仓类型配置[{0}]的退仓参数配置数据，不允许重复获取默认
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2243", roTypeCode));
        }else {
        	// Returns one row per wms_ro_type_prm_init entry, ordered by ro_prm_code, with
        	// ro_type_code echoed from the parameter. Value and remark come from a matching saved
        	// row if there is one, else from the template. Name and description are the
        	// ims_message texts for the current locale, and are null when no text exists.
        	String queryInitSql = "select b.org_code,:ro_type_code ro_type_code,a.ro_prm_code,a.ro_prm_name_key,a.ro_prm_desc_key,ims_message.msg_value ro_prm_name,ims_message1.msg_value ro_prm_desc,case when b.ro_prm_code is null then a.ro_prm_value else b.ro_prm_value end ro_prm_value,\n" + 
        			"a.prm_control_type,a.prm_rule,case when b.ro_prm_code is null then a.remark else b.remark end remark\n" + 
        			"from wms_ro_type_prm_init a \n" + 
        			"left join wms_ro_type_prm b on a.ro_prm_code=b.ro_prm_code \n" + 
        			"and b.org_code=:org_code and b.ro_type_code=:ro_type_code\n" + 
        			"left join ims_message on a.ro_prm_name_key = ims_message.msg_key \n" + 
        			"and ims_message.locale_code = :current_locale_code\n" + 
        			"left join ims_message ims_message1 on a.ro_prm_desc_key = ims_message1.msg_key \n" + 
        			"and ims_message1.locale_code = :current_locale_code\n" + 
        			"where 1=1 order by a.ro_prm_code \n";
        	// current_locale_code is set on a new row instead of on params, leaving the caller's
        	// row unchanged for its later reads.
        	DataRow queryParams = DataRowImpl.create().addAll(params);
        	queryParams.setString("current_locale_code", this.requestHelper.getLocaleCode());
        	DataTable initData = masterDaoHelper.select(queryInitSql, queryParams);
			return initData;
        }
	}


	/**
	 * Builds the preview: init_data holds the filtered template, and default_ro_prm_type_1..8 each
	 * hold only the rows that the matching builder would override.
	 */
	private DataRow checkAndGetWmsRoTypePrmData(DataRow params) {
		DataRow result = DataRowImpl.create();
		DataTable initData = checkInitRoPrmData(params);
		List<String> partCodeList = new ArrayList<>(16);
		partCodeList.add("ro0001");
		partCodeList.add("ro0002");
		partCodeList.add("ro0003");
		partCodeList.add("ro0004");
		partCodeList.add("ro0005");
		partCodeList.add("ro0006");
		partCodeList.add("ro0007");
		partCodeList.add("ro0008");
		partCodeList.add("ro0009");
		partCodeList.add("ro0010");
		partCodeList.add("ro0011");
		partCodeList.add("ro0012");
		partCodeList.add("ro0013");
		partCodeList.add("ro0014");
		partCodeList.add("ro0015");
		partCodeList.add("ro0016");
		
		// Keeps only codes ro0001 to ro0016; any other template code is dropped from the preview.
		Collection<DataRowImpl> filterList = initData.subRows(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			return partCodeList.contains(roPrmCode);
		}); //过滤数据
		// The table is refilled in place, so the builders below and the returned init_data all see
		// only the filtered rows.
		initData.clearRows();
		initData.addRows(filterList);
		result.setObject("init_data", initData);
		// Each key's number matches the default_ro_prm_type value that selects the same builder in
		// updateWmsRoPrmData.
		result.setObject("default_ro_prm_type_1", this.getDiffInitSupPoRoPrm(initData));
		result.setObject("default_ro_prm_type_2", this.getDiffInitNoSupPoRoPrm(initData));
		result.setObject("default_ro_prm_type_3", this.getDiffInitAsnRoPrm(initData));
		result.setObject("default_ro_prm_type_4", this.getDiffInitCustRoPrm(initData));
		result.setObject("default_ro_prm_type_5", this.getDiffInitOtherRoPrm(initData));
		result.setObject("default_ro_prm_type_6", this.getDiffInitCustRmaRoPrm(initData));
		result.setObject("default_ro_prm_type_7", this.getDiffInitStoreRoPrm(initData));
		result.setObject("default_ro_prm_type_8", this.getDiffInitNoRefErpRoPrm(initData));
		return result;
	}

	/**
	 * Overrides for default_ro_prm_type 7: ro0012 to "1", ro0013 to "0", ro0014 to "1,2,3", ro0015
	 * to "1". A code missing from initData yields no row.
	 */
	private DataTable getDiffInitStoreRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(4);
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		diffCodes.add("ro0014");
		diffCodes.add("ro0015");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(row.getString("ro_prm_code"))) {
				// Returning from the lambda only skips this row; iteration continues with the next
				// one.
				return;
			}
			String val = "";
			if(StringUtils.equals("ro0012", roPrmCode)){
				val = String.valueOf(1);
			}else if(StringUtils.equals("ro0013", roPrmCode)) {
				val = String.valueOf(0);
			}else if(StringUtils.equals("ro0014", roPrmCode)) {
				val = String.format("%d,%d,%d", 1,2,3);
			}else {
				val = String.valueOf(1);
			}
			// The row is copied before its value changes, so initData keeps its template values
			// for the other builders.
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}
	
	/**
	 * Overrides for default_ro_prm_type 8: ro0011 to "30", ro0012 to "3", ro0013 to "1", and
	 * ro0014, via the else branch, to "1,2,3".
	 */
	private DataTable getDiffInitNoRefErpRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(4);
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		diffCodes.add("ro0014");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}
			String val = "";
			if(StringUtils.equals("ro0011", roPrmCode)){
				val = String.valueOf(30);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else if(StringUtils.equals("ro0013", roPrmCode)) {
				val = String.valueOf(1);
			}else {
				val = String.format("%d,%d,%d", 1,2,3);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}

	/**
	 * Overrides for default_ro_prm_type 5: ro0001 to "5,6", ro0011 to "30", ro0012 to "3", and
	 * ro0013, via the else branch, to "1".
	 */
	private DataTable getDiffInitOtherRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(4);
		diffCodes.add("ro0001");
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}
			String val = "";
			if(StringUtils.equals("ro0001", roPrmCode)){
				val = String.format("%d,%d", 5,6);
			}else if(StringUtils.equals("ro0011", roPrmCode)) {
				val = String.valueOf(30);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else{
				val = String.valueOf(1);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}

	/**
	 * Overrides for default_ro_prm_type 1: ro0001 to "1", ro0011 to "30", ro0012 to "3", ro0013 to
	 * "1", ro0016 to "1".
	 */
	private DataTable getDiffInitSupPoRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(5);
		diffCodes.add("ro0001");
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		diffCodes.add("ro0016");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}
			String val = "";
			if(StringUtils.equals("ro0001", roPrmCode)){
				val = String.valueOf(1);
			}else if(StringUtils.equals("ro0011", roPrmCode)) {
				val = String.valueOf(30);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else if(StringUtils.equals("ro0013", roPrmCode)) {
				val = String.valueOf(1);
			}else {
				val = String.valueOf(1);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}
	
	/**
	 * Overrides for default_ro_prm_type 2. Codes and values are the same as getDiffInitOtherRoPrm:
	 * ro0001 "5,6", ro0011 "30", ro0012 "3", ro0013 "1".
	 */
	private DataTable getDiffInitNoSupPoRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(4);
		diffCodes.add("ro0001");
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}
			String val = "";
			if(StringUtils.equals("ro0001", roPrmCode)){
				val = String.format("%d,%d", 5,6);
			}else if(StringUtils.equals("ro0011", roPrmCode)) {
				val = String.valueOf(30);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else{
				val = String.valueOf(1);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}

	/**
	 * Overrides for default_ro_prm_type 3. Same as type 1 except that ro0001 becomes "3".
	 */
	private DataTable getDiffInitAsnRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(5);
		diffCodes.add("ro0001");
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		diffCodes.add("ro0016");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}

			String val = "";
			if(StringUtils.equals("ro0001", roPrmCode)){
				val = String.valueOf(3);
			}else if(StringUtils.equals("ro0011", roPrmCode)) {
				val = String.valueOf(30);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else if(StringUtils.equals("ro0013", roPrmCode)) {
				val = String.valueOf(1);
			}else {
				val = String.valueOf(1);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}
	
	/**
	 * Overrides for default_ro_prm_type 4. Same as type 1 except that ro0001 becomes "2".
	 */
	private DataTable getDiffInitCustRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(5);
		diffCodes.add("ro0001");
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		diffCodes.add("ro0016");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}

			String val = "";
			if(StringUtils.equals("ro0001", roPrmCode)){
				val = String.valueOf(2);
			}else if(StringUtils.equals("ro0011", roPrmCode)) {
				val = String.valueOf(30);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else if(StringUtils.equals("ro0013", roPrmCode)) {
				val = String.valueOf(1);
			}else {
				val = String.valueOf(1);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}	
	
	/**
	 * Overrides for default_ro_prm_type 6: ro0001 "2", ro0003 "2,3", ro0011 "0", ro0012 "3",
	 * ro0013 "1", ro0016 "1".
	 */
	private DataTable getDiffInitCustRmaRoPrm(DataTable initData) {
		DataTable diffDataTable = new DataTable();
		List<String> diffCodes = new ArrayList<String>(6);
		diffCodes.add("ro0001");
		diffCodes.add("ro0003");
		diffCodes.add("ro0011");
		diffCodes.add("ro0012");
		diffCodes.add("ro0013");
		diffCodes.add("ro0016");
		initData.forEach(row -> {
			String roPrmCode = row.getString("ro_prm_code");
			if(!diffCodes.contains(roPrmCode)) {
				return;
			}

			String val = "";
			if(StringUtils.equals("ro0001", roPrmCode)){
				val = String.valueOf(2);
			}else if(StringUtils.equals("ro0003", roPrmCode)){
				val = String.format("%d,%d", 2,3);
			}else if(StringUtils.equals("ro0011", roPrmCode)) {
				val = String.valueOf(0);
			}else if(StringUtils.equals("ro0012", roPrmCode)) {
				val = String.valueOf(3);
			}else if(StringUtils.equals("ro0013", roPrmCode)) {
				val = String.valueOf(1);
			}else {
				val = String.valueOf(1);
			}
			DataRowImpl diffRow = new DataRowImpl();
			diffRow.addAll(row);
			diffRow.setString("ro_prm_value", val);
			diffDataTable.add(diffRow);
		});
		return diffDataTable;
	}	
	
}
