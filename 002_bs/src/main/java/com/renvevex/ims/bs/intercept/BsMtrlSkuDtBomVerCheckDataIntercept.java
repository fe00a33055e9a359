/*
 * Validates a BOM-version request against SKU detail rows. It acts only when bit 512 of check_type
 * is set, and looks up the SKU detail rows for the given org_code, material (bound from prod_code)
 * and sku_type_value. Any matching SKU with special type 3 whose header is marked invalid is
 * rejected first. Only after that pass is any matching row whose special type is not 3 rejected.
 * getModelCode, getKeyColumns and getSql supply the model code, key columns and lookup SQL for
 * this check, and check is the entry point that hands off to the private method.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMtrlSkuDtBomVerCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	
	public String getModelCode() {
		return "bs_mtrl_sku_dt_bom_ver";
	}
	
	public String[] getKeyColumns(final DataRow params) {
		// These keys match the named parameters in getSql; prod_code is compared against
		// bs_mtrl_sku_dt.mtrl_code rather than a prod_code column.
		return new String[] {"prod_code", "org_code", "sku_type_value"};
	}
	
	public String getSql(final DataRow params) {
		return "select bs_mtrl_sku_dt.global_id,bs_mtrl_sku_dt.sku_code,bs_sku_type_hd.sku_type_spcl,\n" + 
		"bs_mtrl_sku_dt.org_code,bs_mtrl_sku_dt.mtrl_code,bs_mtrl_sku_dt.sku_type_value  from bs_mtrl_sku_dt \n" + 
		"left join bs_sku_type_hd on bs_sku_type_hd.org_code = bs_mtrl_sku_dt.org_code \n" + 
		"and bs_sku_type_hd.sku_type_code = bs_mtrl_sku_dt.sku_type_code\n" + 
		"where bs_mtrl_sku_dt.org_code =:org_code and bs_mtrl_sku_dt.mtrl_code =:prod_code \n" + 
		"and bs_mtrl_sku_dt.sku_type_value= :sku_type_value ";
	}
	
	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Only bit 512 (0x200) is acted on, and any other bits pass with no checks; for example,
		// check_type 513 has bit 512 set, so validation runs.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if (CoreUtils.bitIsSet(checkType, 512L)) {
			this.checkSkuTypeValueForBomVer(params, dataRow);
		}
	}
	
	// 检查SKU类型值对应的SKU是否已启用且SKU类型特性是否可用
    private void checkSkuTypeValueForBomVer(DataRow params, DataRow row) {
    	// This is the getSql query with sku_type_code added, bound from params, so params must
    	// carry org_code, prod_code and sku_type_value.
    	String sql = "select bs_mtrl_sku_dt.sku_type_code,bs_mtrl_sku_dt.global_id,bs_mtrl_sku_dt.sku_code,bs_sku_type_hd.sku_type_spcl,\n" + 
		"bs_mtrl_sku_dt.org_code,bs_mtrl_sku_dt.mtrl_code,bs_mtrl_sku_dt.sku_type_value  from bs_mtrl_sku_dt \n" + 
		"left join bs_sku_type_hd on bs_sku_type_hd.org_code = bs_mtrl_sku_dt.org_code \n" + 
		"and bs_sku_type_hd.sku_type_code = bs_mtrl_sku_dt.sku_type_code\n" + 
		"where bs_mtrl_sku_dt.org_code =:org_code and bs_mtrl_sku_dt.mtrl_code =:prod_code \n" + 
		"and bs_mtrl_sku_dt.sku_type_value= :sku_type_value ";
		DataTable dataTable = this.masterDaoHelper.select(sql, params);
		String tempMessage = "";
		boolean flag = false;
		// First pass: only rows whose special type is 3 are examined, each against its own SKU
		// header.
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = dataTable.get(i);
			if (3 == dataRow.getInt("sku_type_spcl")) {
				// The result row itself is the bind set for sqlHd, so is_valid and prod_code are
				// written onto it, while org_code and sku_code are already columns from the query.
				dataRow.setString("is_valid", "n");
				String sqlHd = "select 1 from bs_mtrl_sku_hd where org_code =:org_code and mtrl_code =:prod_code and sku_code =:sku_code and is_valid=:is_valid ";
				// sqlHd binds :prod_code, so the row's mtrl_code is copied under that name.
				dataRow.setString("prod_code", dataRow.getString("mtrl_code"));
				if (!this.masterDaoHelper.hasData(sqlHd, dataRow)) {
					continue;
				}
				// When several SKUs are disabled, each overwrites tempMessage, so the exception
				// reports the last one found.
				tempMessage = this.messageHelper.getAsFormat("common.multi.column.not.enabled", new Object[] {this.checkHelper.getColumnNameAndValue(dataRow, new String[]{"prod_code", "sku_code", "org_code", "sku_type_value"})});
				flag = true;
			}
		}
		// Throwing here, after the whole loop, makes disabled-SKU errors win over the type errors
		// of the second pass; an empty result passes both passes.
		if (flag) {
			throw new BusinessException(tempMessage);
		}
		// Second pass: the first row whose special type is not 3 throws bs.msg.0225 with the
		// requested sku_type_value and that type's display name.
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = dataTable.get(i);
			if (3 != dataRow.getInt("sku_type_spcl")) {
				String skuTypeValue = params.getString("sku_type_value");
				int skuTypeSpcl = dataRow.getInt("sku_type_spcl");
				String columnValueName = this.columnMapHelper.getColumnValueName("sku_type_spcl", skuTypeSpcl);
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0225", new Object[] {skuTypeValue, columnValueName }));
			}
		}
	}
}
