/*
 * Serves a master-detail data model whose master rows come from wms_ts_sch, limited to tss_type 1,
 * and whose detail rows come from wms_ts_sch_rg for the same org_code and tss_code. Each master
 * row carries a ts_ref_flag that shows whether wms_ts_hd refers to it. Once wms_ts_hd refers to a
 * schedule, beforeUpdateRow blocks deleting it, changing its key fields and any change to its
 * detail rows. Detail values are checked against the parent's tss_lp_opt on save and on import.
 * After a detail row is written, afterUpdateRow rejects a store_code/tss_lp_value pair that
 * another detail row already holds. Export turns coded values into display names through the
 * column map and getTsSchObRute.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsTsSch")
public class WmsTsSchModel extends MasterDataModel {
	
	/**
	 * Used here only to generate a new tss_code from the WMS_TSS_CODE rule when a master row is
	 * inserted.
	 */
	@Autowired
    private BsService bsService;
	
	public WmsTsSchModel(){
		setModelCode("wms_ts_sch");
		// ts_ref_flag is 'y' when any wms_ts_hd row has the same org_code and tss_code, which is
		// the same test beforeUpdateRow makes through checkWmsTsHdRefTssCode; the tss_type 1
		// filter matches the default given to new rows.
		final String baseSelectSql = "select wms_ts_sch.*,\n" +
				"case when wms_ts_hd.tss_code is not null then 'y' else 'n' end ts_ref_flag, \n" +
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n"+
				"vi_updated_name.updated_name\n"+
				"from wms_ts_sch\n" +
				"left join ims_org on wms_ts_sch.org_code = ims_org.org_code\n" +
				"left join wms_ts_hd on wms_ts_sch.org_code = wms_ts_hd.org_code and \n" +
				"wms_ts_sch.tss_code = wms_ts_hd.tss_code \n" + 
				"left join vi_created_name on wms_ts_sch.created_by=vi_created_name.user_code\n"+
				"left join vi_updated_name on wms_ts_sch.updated_by=vi_updated_name.user_code\n"+				
				"where wms_ts_sch.tss_type = 1\n";
		
		setBaseSelectSql(baseSelectSql);
	    setAutoCodeColumns("tss_code");
	    setUpdateWhereColumns("tss_lp_opt");
	    // New schedules start with tss_lp_opt 1, so their detail tss_lp_value is checked against
	    // the mtrl_lev column map until the option is changed.
	    setDefaultValueProvider(values -> {
	        values.setString("is_valid", "y");
	        values.setInt("tss_lp_opt", 1);
	        values.setInt("div_store", 1);
	        values.setInt("tss_type", 1);
	        values.setInt("lp_type", 1);
	        values.setInt("tss_cy_value", 30);
	    });
	    addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
	    // tss_cy_value must lie between 1 and DbConstants.INT_MAX_VALUE; the default of 30 falls
	    // inside that range.
	    addVerificationRule(new UpdateNumberVerificationRule("tss_cy_value", 98305L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
		
	    final SubDataModel wmsTsSchRgModel = new SubDataModel("wms_ts_sch_rg");
	    // The detail query binds :tss_code and :org_code, the master's key columns, so it lists
	    // only the rows of one schedule; tss_lp_value is joined to bs_mtrl_type only to show
	    // mtype_name.
	    final String subBaseSelectSql = "select wms_ts_sch_rg.*,\n" +
	    		"bs_store.store_name,\n" +
	    		"bs_cust.cust_name,\n" +
	    		"bs_mtrl_type.mtype_name, \n" +
	    		"ims_org.org_name,\n" +
	    		"vi_created_name.created_name,\n"+
	    		"vi_updated_name.updated_name\n"+
	    		"from wms_ts_sch_rg\n" +
	    		"left join ims_org on wms_ts_sch_rg.org_code = ims_org.org_code\n" +
	    		"left join bs_store on wms_ts_sch_rg.org_code = bs_store.org_code \n" +
	    		"and wms_ts_sch_rg.store_code = bs_store.store_code \n" +
	    		"left join bs_cust on wms_ts_sch_rg.cust_code = bs_cust.cust_code \n" +
	    		"left join bs_mtrl_type on wms_ts_sch_rg.org_code = bs_mtrl_type.org_code \n" +
	    		"and wms_ts_sch_rg.tss_lp_value = bs_mtrl_type.mtype_code\n" +
	    		"left join vi_created_name on wms_ts_sch_rg.created_by=vi_created_name.user_code\n"+
	    		"left join vi_updated_name on wms_ts_sch_rg.updated_by=vi_updated_name.user_code\n"+
	    		"where wms_ts_sch_rg.tss_code=:tss_code and wms_ts_sch_rg.org_code=:org_code";
	    wmsTsSchRgModel.setBaseSelectSql(subBaseSelectSql);
	    // Each detail store_code must exist in bs_store, and store_name is named alongside it in
	    // the rule.
	    wmsTsSchRgModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
	            CoreUtils.bitOr(66057L), "store_name"));
	    // seq numbers the detail rows from 1; together with tss_code it identifies the saved row
	    // that checkIntersectionBeAfter leaves out of its query.
	    wmsTsSchRgModel.setAutoIncColumnCode("seq");
	    wmsTsSchRgModel.setAutoIncBaseNum(1);
	    wmsTsSchRgModel.setUpdateWhereColumns("store_code");
		add(wmsTsSchRgModel);
		
		
	}
	
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		boolean isInsert="insert".equals(event.getUpdateType());
		boolean isUpdate="update".equals(event.getUpdateType());
		boolean isDelete="delete".equals(event.getUpdateType());
		DataRow currentRow=event.getCurrentRow();
		DataRow parentRow=event.getParentRow();
		
		//查询当前路线图是否被引用
		final DataRow wmsTsHdRow=checkWmsTsHdRefTssCode(currentRow);
		if(event.getModel() == this) {
			if(isInsert) {
				DataRow params = new DataRowImpl();
		        params.setString("org_code", currentRow.getString("org_code"));
		        params.setString("dn_rule_code", "WMS_TSS_CODE");
		        // Any tss_code sent by the client is overwritten with a code from bsService,
		        // generated per org_code.
		        event.getCurrentRow().setString("tss_code",bsService.createCode(params));
		        checkHelper.checkDataRow(currentRow, "tss_lp_opt", 3L);
			}
			if(isDelete) {
				//判断wms_ts_hd中是否已引用当前路线图，有引用不能删除
				if(wmsTsHdRow!=null)
					throw new BusinessException(checkHelper.getDeleteReferenceMsg(wmsTsHdRow, "tss_code", "wms_ts_hd"));
			}if(isUpdate) {
				//判断路线图是否被引用，被引用时以下字段不能修改
				if(wmsTsHdRow!=null) {
					// Only columns present in the update row are rejected, so an update that
					// leaves these five columns alone still passes on a referenced schedule.
					checkIfExistsThrowException(currentRow,"tss_name");
					checkIfExistsThrowException(currentRow,"tss_cy_value");
					checkIfExistsThrowException(currentRow,"tss_lp_opt");
					checkIfExistsThrowException(currentRow,"div_store");
					checkIfExistsThrowException(currentRow,"ob_rute");
				}
			}
		}
		// Any insert, update or delete of a detail row fails while the schedule is referenced,
		// because the lookup uses the detail row's own org_code and tss_code.
		if(event.getModel() == getModel("wms_ts_sch_rg")) {
			if(wmsTsHdRow!=null)
				throw new BusinessException(checkHelper.getUpdateReferenceMsg(wmsTsHdRow, "tss_code", "wms_ts_hd"));
			if(isInsert) {
				//检查是否存在仓库和划分信息，没有，保存时报错。
				checkHelper.checkParams(currentRow, "store_code", 3);
				checkHelper.checkParams(currentRow, "tss_lp_value", 3);
			}
			if(isUpdate) {
				// On update the columns are checked only when sent, while on insert both are
				// always checked.
				if(currentRow.exists("store_code"))
					checkHelper.checkParams(currentRow, "store_code", 2);
				if(currentRow.exists("tss_lp_value"))
					checkHelper.checkParams(currentRow, "tss_lp_value", 2);
			}
			if(isInsert || isUpdate) {
				if(currentRow.existsAndNotEmpty("tss_lp_value")) {
					// The option comes from the parent row, new value first and old value
					// otherwise. For example, with parent tss_lp_opt 2 the value must be an
					// mtype_code in bs_mtrl_type for the same org.
					int lpOpt= DataRowUtils.getIntOrOld(parentRow, "tss_lp_opt");
					String lpValue=DataRowUtils.getStringOrOld(currentRow, "tss_lp_value");
					String orgCode=DataRowUtils.getStringOrOld(currentRow, "org_code");
					final DataRowImpl checkLpValueParams= new DataRowImpl();
					checkLpValueParams.setString("org_code", orgCode);
					checkLpValueParams.setInt("tss_lp_opt", lpOpt);
					checkLpValueParams.setString("tss_lp_value", lpValue);
					checkSubFormLpValueByLpOpt(checkLpValueParams);
				}
			}			
		}
	}
	
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		super.afterUpdateRow(event);
		boolean isInsert="insert".equals(event.getUpdateType());
		boolean isUpdate="update".equals(event.getUpdateType());
		
		if(event.getModel() == getModel("wms_ts_sch_rg")) {
			if(isInsert || isUpdate) {
				final DataRow dataRow=event.getCurrentRow();
				// This runs after the write, so the query leaves out the saved row itself. A match
				// on a different seq or a different schedule is an error.
				if(dataRow.existsAndNotEmpty("store_code")||dataRow.existsAndNotEmpty("tss_lp_value")) {
					DataRow checkSubFormParams=new DataRowImpl();
					// Each column is taken from the new value or else the old one, so an update
					// that sends only store_code is still checked with the unchanged tss_lp_value
					// and seq.
					BsUtils.setColumnCodeAndValueFromRowOrOld(checkSubFormParams, dataRow,
							"org_code","tss_code","store_code","tss_lp_value","seq");
					checkIntersectionBeAfter(checkSubFormParams);
				}
			}
		}
	}
	
	/**
	 * Returns the first wms_ts_hd row that uses this org_code and tss_code, or null when none
	 * does; callers treat a non-null result as "referenced".
	 */
	private DataRow checkWmsTsHdRefTssCode(DataRow params) {
		DataRow queryParams=DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, params,"org_code","tss_code");
		final String querySql="select tss_code,ts_code from wms_ts_hd where org_code=:org_code and tss_code =:tss_code";
		final DataRow dataRow = masterDaoHelper.selectOne(querySql, queryParams);
		return dataRow;
	}
	
	/**
	 * The message wms.msg.0060 names the schedule's tss_code and the column's display name, and
	 * the assertion fails whenever the row carries that column at all.
	 */
	private void checkIfExistsThrowException(final DataRow dataRow,final String columnCode) {
		String errorMessage=messageHelper.getAsFormat("wms.msg.0060", new Object[] { DataRowUtils.getStringOrOld(dataRow, "tss_code"),
				messageHelper.getColumn(columnCode) });
		BusinessAssertion.isFalse(dataRow.exists(columnCode), errorMessage);
	}
	
	private void checkIntersectionBeAfter(DataRow checkSubFormParams) {
		// Example: saving seq 2 of schedule A with store S1 and value 1 fails with a column-exists
		// message if seq 1 of A already has S1 and 1, and fails with wms.msg.0061 naming B if
		// schedule B has S1 and 1.
		final String querySql="select org_code,store_code,tss_lp_value,tss_code,seq from wms_ts_sch_rg where org_code=:org_code and tss_lp_value=:tss_lp_value and store_code=:store_code and not (tss_code=:tss_code and seq=:seq)";
		final DataRow dataRow= masterDaoHelper.selectOne(querySql, checkSubFormParams);
		if(dataRow!=null) {
			String tssCode=dataRow.getString("tss_code");
			String formTssCode=checkSubFormParams.getString("tss_code");
			// The query leaves out the saved row, so a match in the same schedule is another seq.
			if(tssCode.equals(formTssCode)) {
				String errorMessage=checkHelper.getColumnExistsMsg(dataRow, new String[] {"store_code","tss_lp_value"});
				throw new BusinessException(errorMessage);
			}else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0061", 
						new Object[]{tssCode}));
			}
		}
	}
	
	@ResponseBody
    @RequestMapping(value = "/checkIntersectionByStoreCode", method = RequestMethod.POST)
	public DataRow checkIntersectionByStoreCode(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[] {"org_code","store_code","tss_lp_value"}, 3);
		StringBuilder querySql=new StringBuilder();
		querySql.append("select tss_code from wms_ts_sch_rg where org_code=:org_code ");
		querySql.append(" and store_code=:store_code ");
		// A given tss_code is excluded so the schedule being edited does not match itself.
		if(params.existsAndNotEmpty("tss_code"))
			querySql.append(" and tss_code <>:tss_code");
		DataRow dataRow=masterDaoHelper.selectOne(querySql.toString(), params);
		DataRow result=DataRowImpl.create();
		result.setInt("_error_code_", 1);
		result.setString("_error_message_", StringUtils.EMPTY);
		if(dataRow!=null) {
			result.setInt("_error_code_", 2);
			result.setString("_error_message_", messageHelper.getAsFormat("wms.msg.0062", 
					new Object[]{dataRow.getString("tss_code")}));
			// The condition is appended to the same builder, so the second query keeps the
			// store_code and tss_code filters and only narrows them.
			querySql.append(" and tss_lp_value=:tss_lp_value ");
			DataRow lpValueSameRow=masterDaoHelper.selectOne(querySql.toString(), params);
			if(lpValueSameRow!=null) {
				result.setInt("_error_code_",3);//返回3时报错
				result.setString("_error_message_", messageHelper.getAsFormat("wms.msg.0061", 
						new Object[]{dataRow.getString("tss_code")}));
			}
			return result;
		}
		return result;
	}
	
	@ResponseBody
    @RequestMapping(value = "/getTsSchObRute", method = RequestMethod.POST)
	public DataRow getTsSchObRute(@RequestBody final Params params) {
		DataRow paramsItem=DataRowImpl.create();
		paramsItem.setString("1",messageHelper.getColumn("mtype_code"));
		paramsItem.setString("2",messageHelper.getColumn("mtrl_code"));
		paramsItem.setString("3",messageHelper.getColumn("cust_code"));
		paramsItem.setString("4",messageHelper.getColumn("storesub_code"));
		paramsItem.setString("5",messageHelper.getColumn("storerack_code"));
		paramsItem.setString("6",messageHelper.getColumn("storeloc_code"));
		return paramsItem;
	}

	/**
	 * 导出 根据配置对路线图编码进行转换
	 */
	@Override
	protected void internalExport(Params exportParams, HttpServletResponse response) {
		// The callback returns a display value for the two mapped columns and null for every other
		// cell; it maps only when the export asks for enable_column_map 'y'.
		beforeExport(exportParams, response);
		exportHelper.export(this, exportParams, response, eventObject -> {
			DataRow dataRow = eventObject.getDataRow();
			String enableColumnMap = eventObject.getExportParams().getString("enable_column_map");
			// 明细存货水平
			if(eventObject.getModel() == getModel("wms_ts_sch_rg") && "y".equals(enableColumnMap)
					&& "tss_lp_value".equals(eventObject.getColumnCode())
					&& dataRow.existsAndNotEmpty("tss_lp_value")) {
				// Detail tss_lp_value is shown through the mtrl_lev column map, whatever the
				// parent's tss_lp_opt is.
				return columnMapHelper.getColumnValueName("mtrl_lev", dataRow.getString("tss_lp_value"));
			}
			// OB光顾路线,如果配置了可以转换
			if(eventObject.getModel() == this && "y".equals(enableColumnMap) && "ob_rute".equals(eventObject.getColumnCode())
					&& dataRow.existsAndNotEmpty("ob_rute")) {
				final Params params = Params.create();
				final DataRow tsSchObRute = getTsSchObRute(params);
				final String obRute = dataRow.getString("ob_rute");
				// Example: ob_rute "1,3" becomes the display names for mtype_code and cust_code
				// joined with a comma.
				final String[] obRuteArr = obRute.split(",");
				for (int i=0;i<obRuteArr.length;i++) {
					obRuteArr[i] = tsSchObRute.getString(obRuteArr[i]);
				}
				final String updatedObRute = StringUtils.join(obRuteArr, ",");
				return updatedObRute;
			}
			return null;
		});
		afterExport(exportParams);
	}

	@Override
	protected void beforeVirtualImportRow(final ImportRowEventObject event) {
		this.checkVirtualImportRow(event);
		if (event.getModel() == getModel("wms_ts_sch_rg")) {
			DataRow parentRow = event.getParentRow();
			DataRow dataRow = event.getCurrentRow();
			if (dataRow.existsAndNotEmpty("_error_message_")) {
				return;
			}
			//检查是否存在仓库和划分信息，没有，保存时报错。
			checkHelper.checkDataRow(dataRow, new String[] {"store_code", "tss_lp_value"}, 3);
		    String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
		    int lpOpt= DataRowUtils.getIntOrOld(parentRow, "tss_lp_opt");
		    String lpValue = DataRowUtils.getStringOrOld(dataRow, "tss_lp_value");
			 // 明细存货水平值,如果有自动转换，需要转码
		    if(parentRow.existsAndNotEmpty("tss_lp_opt")) {
		    	if(1==lpOpt){
		    		final String enableColumnMap = event.getImportParams().getString("enable_column_map");
					if("y".equals(enableColumnMap)) {
						// With mapping on, the imported text is first turned into its mtrl_lev
						// code and the code is then checked; with mapping off, the raw value must
						// already be a valid code.
						final String columnValue = columnMapHelper.getColumnValue("mtrl_lev", lpValue);
						columnMapHelper.checkColumnValue("mtrl_lev", columnValue);
					} else {
						columnMapHelper.checkColumnValue("mtrl_lev", lpValue);
					}
		    	}
		    	else {
		    		final DataRow checkLpValueParams= new DataRowImpl();
		    		checkLpValueParams.setString("org_code", orgCode);
		    		checkLpValueParams.setInt("tss_lp_opt", lpOpt);
		    		checkLpValueParams.setString("tss_lp_value", lpValue);
					checkSubFormLpValueByLpOpt(checkLpValueParams);
		    	}		    	
		    }
		}
		event.setApplied(true);
	}
	
	/**
	 * Validates one detail value by option: 1 against the mtrl_lev column map, 2 against
	 * bs_mtrl_type in the same org, 3 against bs_cust by cust_code alone; any other option gets no
	 * lookup after the required-field checks.
	 */
	private void checkSubFormLpValueByLpOpt(DataRow checkLpValueParams) {
		checkHelper.checkParams(checkLpValueParams, "org_code", 3);
		checkHelper.checkParams(checkLpValueParams, "tss_lp_opt", 3);
		checkHelper.checkParams(checkLpValueParams, "tss_lp_value", 3);
		String orgCode=checkLpValueParams.getString("org_code");
		int lpOpt=checkLpValueParams.getInt("tss_lp_opt");
		String lpValue=checkLpValueParams.getString("tss_lp_value");
		//检查明细的值
    	if(1==lpOpt){
    		// The stored value is checked against the column map as is, as in an import
    		// with mapping disabled.
			columnMapHelper.checkColumnValue("mtrl_lev", lpValue);
    	}
    	final DataRow params = new DataRowImpl();
		// Both the material-type and customer lookups use check type 9; only model_code and the
		// key columns differ.
		params.setLong("check_type", 9L);
		if(2==lpOpt) {
			params.setString("model_code", "bs_mtrl_type");
	        params.setString("org_code", orgCode);
	        params.setString("mtype_code", lpValue);
	        checkHelper.checkData(params);
		}
		if(3==lpOpt) {
			 params.setString("model_code", "bs_cust");
	         params.setString("cust_code", lpValue);
	         checkHelper.checkData(params);
		}
	}

	
}
