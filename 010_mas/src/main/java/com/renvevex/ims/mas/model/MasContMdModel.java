/*
 * Defines the master data model for container items (mas_cont_md) and an endpoint that checks
 * whether an item is referenced. The constructor joins display names for the organization,
 * container type, unit, default store, currency and the creating and updating users. It also sets
 * defaults and verification rules. Deletion is refused while mas_cont, mas_cont_num_stock or
 * eam_po_dt still reference the item. checkMasContMdReference runs the same three reference checks
 * directly and reports 1 or 0.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.math.BigDecimal;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 包装资料
 */
@DataModel("mas/masContMd")
public class MasContMdModel extends MasterDataModel {	

	public MasContMdModel() {
		this.setModelCode("mas_cont_md");
	    StringBuilder sql = new StringBuilder();
	    sql.append("select mas_cont_md.*,").append("\n");
	    sql.append("mas_cont_type.cont_mtype_name,").append("\n");
	    sql.append("vi_bs_munit.munit_name,").append("\n");
	    sql.append("bs_store.store_name def_store_name,").append("\n");
	    sql.append("bs_currency.currency_name,").append("\n");
	    sql.append("ims_org.org_name,").append("\n");
	    sql.append("vi_created_name.created_name,").append("\n");
	    sql.append("vi_updated_name.updated_name").append("\n");
	    sql.append("from mas_cont_md").append("\n");
	    sql.append("left join ims_org on mas_cont_md.org_code = ims_org.org_code").append("\n");
	    sql.append("left join vi_created_name on mas_cont_md.created_by=vi_created_name.user_code").append("\n");
	    sql.append("left join vi_updated_name on mas_cont_md.updated_by=vi_updated_name.user_code").append("\n");
	    sql.append("left join bs_currency on mas_cont_md.currency_code = bs_currency.currency_code").append("\n");
	    sql.append("left join mas_cont_type on  mas_cont_md.cont_mtype_code =mas_cont_type.cont_mtype_code and mas_cont_md.org_code =mas_cont_type.org_code ").append("\n");
	    sql.append("left join vi_bs_munit on vi_bs_munit.munit = mas_cont_md.munit and vi_bs_munit.org_code = mas_cont_md.org_code ").append("\n");
	    sql.append("left join bs_store on bs_store.store_code = mas_cont_md.def_store_code and bs_store.org_code = mas_cont_md.org_code ").append("\n");
	    this.setBaseSelectSql(sql.toString());
	    // New items are valid ("y"), of content and management type 1, with price 0. Management
	    // type decides how the outgoing flow model counts stock.
	    this.setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setInt("cont_md_type", 1);
			values.setInt("cont_mg_type", 1);
	    	values.setNumeric("price", BigDecimal.ZERO);
	    });	    

	    this.addVerificationRule(new DeleteReferenceVerificationRule("mas_cont"));
	    this.addVerificationRule(new DeleteReferenceVerificationRule("mas_cont_num_stock"));
	    // 设置关联特殊字段的映射
	    DataRowImpl eamModelCodeMap = new DataRowImpl();
	    eamModelCodeMap.setString("cont_md_code", "eam_model_code");
	    this.addVerificationRule(new DeleteReferenceVerificationRule("eam_po_dt", eamModelCodeMap));
	    
	    this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));
	    this.addVerificationRule(new UpdateRelationVerificationRule("cont_mtype_code", "mas_cont_type",
				CoreUtils.bitOr(9L)));
	    
	    this.addVerificationRule(new UpdateRelationVerificationRule("munit", "vi_bs_munit",
	    		CoreUtils.bitOr(9L)));
	    
	    // bs_store and bs_storeloc use store_code and storeloc_code, while this table stores them
	    // as def_store_code and def_storeloc_code. The map links each pair for both rules.
	    DataRow columnMap = new DataRowImpl();
	    columnMap.setString("store_code", "def_store_code");
	    columnMap.setString("storeloc_code", "def_storeloc_code");
	    this.addVerificationRule(new UpdateRelationVerificationRule("def_store_code", "bs_store",
	    		CoreUtils.bitOr(65545L), columnMap));
	    this.addVerificationRule(new UpdateRelationVerificationRule("def_storeloc_code", "bs_storeloc",
	    		CoreUtils.bitOr(1033L), columnMap));	    	    
	    
	    this.addVerificationRule(new UpdateRelationVerificationRule("currency_code", "bs_currency",
	    		CoreUtils.bitOr(9L)));
	    
	    // Price may range from 0 to DbConstants.AMOUNT_MAX_VALUE.
	    this.addVerificationRule(new UpdateNumberVerificationRule("price", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
	}
	
	/**
	 * 检查包装物品 是否已经引用
	 * @param dataTable
	 * @return Params
	 */
	@ResponseBody
	@RequestMapping(value = "/checkMasContMdReference", method = RequestMethod.POST)
	public Params checkMasContMdReference(final @RequestBody DataTable dataTable) {
		Params result = new Params();
		// Only the first row is checked, so the table needs at least one row; an empty table makes
		// get(0) throw.
		DataRowImpl masContMdRow = dataTable.getRows().get(0);
		// 检查包装物品的外键

		DataRow paramRow = DataRowImpl.create();
		paramRow.setString("org_code", masContMdRow.getString("org_code"));
		paramRow.setString("cont_md_code", masContMdRow.getString("cont_md_code"));

		StringBuilder sql = new StringBuilder();
		sql.append("select 1 ").append("\n");
		sql.append("from mas_cont ").append("\n");
		sql.append("where mas_cont.org_code = :org_code and mas_cont.cont_md_code = :cont_md_code");

		StringBuilder masContNumStockSql = new StringBuilder();
		masContNumStockSql.append("select 1 ").append("\n");
		masContNumStockSql.append("from mas_cont_num_stock ").append("\n");
		masContNumStockSql
				.append("where mas_cont_num_stock.org_code = :org_code and mas_cont_num_stock.cont_md_code = :cont_md_code");
		
		String eamPoDtSql = "select 1 from eam_po_dt where org_code = :org_code and eam_model_code = :cont_md_code";
		
		// The checks stop at the first table that has a match, in order mas_cont,
		// mas_cont_num_stock, eam_po_dt. Any match returns result 1, otherwise 0. These are the
		// same three tables the delete rules guard.
		if (this.masterDaoHelper.hasData(sql.toString(), paramRow)
				|| this.masterDaoHelper.hasData(masContNumStockSql.toString(), paramRow)
				|| this.masterDaoHelper.hasData(eamPoDtSql, paramRow)) {
			return result.setInt("result", 1);
		}
		else {
			return result.setInt("result", 0);
		}
	}
}
