/*
 * Maintains warehouse material settings in wms_bs_mtrl, listed with base material fields, org name
 * and creator and updater names. New rows default enable_oqc and is_bonded to n. Saves are checked
 * for the fl_day range and for existing org and material references. The lotno_tran_cls column
 * holds a comma-separated list of mapped codes: import turns each Excel value into its code,
 * export turns codes back into display names, and beforeUpdateRow rejects a non-empty list when
 * the base material's mg_type is 2.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@DataModel("wms/wmsBsMtrl")
public class WmsBsMtrlModel extends MasterDataModel {

	public WmsBsMtrlModel() {
		setModelCode("wms_bs_mtrl");
		setBaseSelectSql("select wms_bs_mtrl.*,\n" + 
				"bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.erp_mtrl_code,bs_mtrl.mtype_code,bs_mtrl.mtrl_spcl,\n" + 
				"bs_mtrl.mtrl_lev,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.is_msd,bs_mtrl.is_led,bs_mtrl.is_valid,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from wms_bs_mtrl \n" + 
				"left join bs_mtrl on wms_bs_mtrl.org_code = bs_mtrl.org_code \n" + 
				"and wms_bs_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" + 
				"left join ims_org on wms_bs_mtrl.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on wms_bs_mtrl.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on wms_bs_mtrl.updated_by=vi_updated_name.user_code\n");
		
		// These defaults fill new rows, so both flags start as n unless the caller supplies a
		// value.
		setDefaultValueProvider((values) ->{
			values.setString("enable_oqc", "n");
			values.setString("is_bonded", "n");
		});
		
		
		// fl_day 防护期（天） 范围	
        this.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 2051L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        // 1.ims_org是否有该值，此处为引用关系检查
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
        // 2.bs_mtrl是否有该值，此处为引用关系检查
        this.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",CoreUtils.bitOr(9L)));
    		
	}
	
	/**
	 * Only lotno_tran_cls gets a custom conversion; every other column gets an empty string here.
	 * For that column each comma-separated Excel value is mapped to its stored code, checked, and
	 * the codes are rejoined with commas, so two names give two codes joined by a comma; an empty
	 * value yields an empty string.
	 */
	public String importColumnCustomConverter(final String columnCode, final String excelValue) {
		if ("lotno_tran_cls".equals(columnCode)) {
			StringBuilder sBuilder = new StringBuilder();
			if(StringUtils.isNotEmpty(excelValue)) {
				String[] exceValueArr = excelValue.split(","); 
				for (String s:exceValueArr) {
					String v = this.columnMapHelper.getColumnValue(columnCode, s);
					// Each mapped value is checked before it joins the result.
					this.columnMapHelper.checkColumnValue(columnCode, v);
					if (sBuilder.length() > 0) {
						sBuilder.append(",");
					}
					sBuilder.append(v);
				}
			}
			return sBuilder.toString();
		}
		return "";
	}
	
	
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		// Only inserts and updates are checked; any other update type skips the rule.
		boolean isInsOrUpdateFlg = Arrays.asList(new String[] { "insert",
				"update" })
				.contains(event.getUpdateType());
		// Comparing the event's model with this skips events raised for other models in the same
		// save; the rule also needs a present, non-empty lotno_tran_cls.
		if (event.getModel() == this&&isInsOrUpdateFlg&&currentRow.existsAndNotEmpty("lotno_tran_cls")) {
			DataRow checkParams = DataRowImpl.create();
			// Builds the lookup key for the base material from org_code and mtrl_code.
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow,new String[] {"org_code","mtrl_code"});
			DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", checkParams, 1L);
			// A material whose mg_type is 2 may not carry lotno_tran_cls; the assertion fails with
			// message bs.msg.2207 naming the material, the mg_type column and value, and
			// lotno_tran_cls.
			BusinessAssertion.isFalse(2==bsMtrlRow.getInt("mg_type"), this.messageHelper.getAsFormat("bs.msg.2207", this.checkHelper.getColumnNameAndValue(bsMtrlRow, "mtrl_code"),this.messageHelper.getColumn("mg_type"),this.columnMapHelper.getColumnValueName("mg_type",2),this.messageHelper.getColumn("lotno_tran_cls")));
		}	
		
	}
	
	/**
	 * Runs the standard export with a hook that rewrites lotno_tran_cls into display names; for
	 * every other column the hook returns null.
	 */
	protected void internalExport(Params exportParams, HttpServletResponse response) {
		beforeExport(exportParams, response);
		this.exportHelper.export(this, exportParams, response, (eventObject) -> {
			if (eventObject.getModel() == this && eventObject.isColumnMap() && "lotno_tran_cls".equals(eventObject.getColumnCode())) {
				StringBuilder sBuilder = new StringBuilder();
				String val=eventObject.getDataRow().getString("lotno_tran_cls");
				// The stored codes are split on commas, each replaced by its display name, and
				// rejoined with commas.
				String[] values=val.split(",");
				for (String s:values) {   //对多个值进行遍历
					if (sBuilder.length() > 0) {
						sBuilder.append(",");
					}
					sBuilder.append(this.columnMapHelper.getColumnValueName("lotno_tran_cls", s));  //单个字符和多对拼接
				}
				return sBuilder.toString();
			}
			return null;
		});
			// afterExport runs only after the export helper returns.
			afterExport(exportParams);
	}

}
