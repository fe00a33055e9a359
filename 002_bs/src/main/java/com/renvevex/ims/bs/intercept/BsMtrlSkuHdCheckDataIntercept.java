/*
 * Validates material-SKU requests through a set of independent checks, each chosen by one bit of
 * check_type and run in the order written in check. The first check that fails throws
 * BusinessException or fails a BusinessAssertion. The checks cover the material master through
 * checkHelper, whether the SKU's linked types include or exclude a special type, whether a BOM
 * option (bs_mn_opts, joined to bs_mn_mtrl in some queries) holds the SKU with a usable quantity,
 * and whether a mo_code maps the material and SKU in bs_mo_mtrlloc. Most queries bind named
 * parameters straight from params, so params must carry org_code, mtrl_code and sku_code plus the
 * codes each bit needs. Several bits are skipped when dataRow is null.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料SKU(BsMtrlSkuHdCheckDataIntercept)
 */
public class BsMtrlSkuHdCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	protected MessageHelper messageHelper;
	
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	
	public String getModelCode() {
		return "bs_mtrl_sku_hd";
	}

	public String getSql(final DataRow params) {
		return "select bs_mtrl_sku_hd.* from bs_mtrl_sku_hd\n" + 
		"where bs_mtrl_sku_hd.org_code=:org_code and bs_mtrl_sku_hd.mtrl_code=:mtrl_code and bs_mtrl_sku_hd.sku_code=:sku_code";
	}
	
	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// Bit 32768 hands dataRow to checkHelper against the bs_mtrl model with mask 0x201, which
		// is bits 512 and 1 of that check.
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 32768L)) {
			checkHelper.checkData("bs_mtrl", dataRow, 0x201L);//bs_mtrl
		}
		
		// Bit 512 requires special type 1 among the SKU's types, bit 8192 requires type 2, and bit
		// 131072 further down forbids type 2; none of these depend on dataRow.
		if(CoreUtils.bitIsSet(checkType, 512L)) {
			this.checkMtrlorSku(params, 1);
		}
		if(CoreUtils.bitIsSet(checkType, 8192L)) {
			this.checkMtrlorSku(params, 2);
		}
		// 检查BOM是否存在该SKU
		if (CoreUtils.bitIsSet(checkType, 16384L)) {
			this.checkIsPgmValidate(params, dataRow);
		}
		
		// Bit 1024: a BOM option row for mn_code must exist, and only a quantity of exactly zero
		// fails, so a negative sku_mn_qty passes here, unlike bits 4096 and 65536, which use
		// lessEqual.
		if (CoreUtils.bitIsSet(checkType, 1024L) && dataRow != null) {
			String sql = "select x.sku_mn_qty from bs_mn_opts x where x.org_code=:org_code and x.mtrl_code=:mtrl_code " +
						 "and x.sku_code=:sku_code and x.mn_code=:mn_code";
			DataRow row = masterDaoHelper.selectOne(sql, params);
			// mes.msg.0110 names mn_code, mtrl_code and sku_code when no option row matches;
			// mes.msg.0111 reports the zero quantity.
			BusinessAssertion.isFalse(row == null, messageHelper.getAsFormat("mes.msg.0110", 
					new Object[] { params.getString("mn_code"), params.getString("mtrl_code"), params.getString("sku_code") }));
			BusinessAssertion.isFalse(row.getNumeric("sku_mn_qty").compareTo(BigDecimal.ZERO) == 0, 
					messageHelper.getAsFormat("mes.msg.0111", new Object[] { params.getString("mn_code"), 
							params.getString("mtrl_code"), params.getString("sku_code") }));
		}
		
		if (CoreUtils.bitIsSet(checkType, 2048L) && dataRow != null) {
			String sql = "select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mtrl_code=:mtrl_code " +
						 "and x.sku_code=:sku_code and x.mo_code=:mo_code";
			// Bit 2048: mo_code must have a bs_mo_mtrlloc entry for this material and SKU,
			// otherwise mes.msg.0112 names the mo_code and mtrl_code.
			Boolean flag = masterDaoHelper.hasData(sql, params);
			
			BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mes.msg.0112", 
					new Object[] { params.getString("mo_code"), params.getString("mtrl_code") }));
		}
		
		if (CoreUtils.bitIsSet(checkType, 4096L) && dataRow != null) {
			// Bit 4096 first requires the five parameters through checkParams with mode 3, then
			// matches options only on BOM lines whose main_code fits, joined by org_code, mn_code
			// and seq, and needs a quantity above zero.
			checkHelper.checkParams(params, new String[]{"org_code","mn_code", "sku_code", "mtrl_code", "main_code"},
					3L);
			String moCode = params.getString("mn_code");
			String mtrlCode = params.getString("mtrl_code");
			String mainCode = params.getString("main_code");
			String skuCode = params.getString("sku_code");
		  String sql = "select x.sku_mn_qty from bs_mn_opts x \n"
						+ "inner join bs_mn_mtrl y on x.org_code=y.org_code and x.mn_code=y.mn_code and x.seq=y.seq \n"
						+ "where x.org_code=:org_code and x.mtrl_code=:mtrl_code and x.sku_code=:sku_code and x.mn_code=:mn_code and y.main_code=:main_code";
			DataRow row = masterDaoHelper.selectOne(sql, params);
			BusinessAssertion.isFalse(row == null,
					messageHelper.getAsFormat("mes.msg.1889", new Object[] { moCode, mtrlCode, mainCode, skuCode }));
			
			BusinessAssertion.isFalse(NumberUtils.lessEqual(row.getNumeric("sku_mn_qty"), BigDecimal.ZERO),
					messageHelper.getAsFormat("mes.msg.1890", new Object[] { moCode, mtrlCode, mainCode, skuCode }));
		}
		
		// Bit 65536 runs the bit 1024 lookup without the main_code join but fails on zero or
		// negative quantity, reporting mes.msg.0113 for a missing row and mes.msg.0114 for the
		// quantity.
		if (CoreUtils.bitIsSet(checkType, 65536L) && dataRow != null) {
			String sql = "select x.sku_mn_qty from bs_mn_opts x where x.org_code=:org_code and mtrl_code=:mtrl_code "
					+ "and sku_code=:sku_code and x.mn_code=:mn_code";
			DataRow row = masterDaoHelper.selectOne(sql, params);
			BusinessAssertion.isFalse(row == null, messageHelper.getAsFormat("mes.msg.0113",
					new Object[] { params.getString("mn_code"), params.getString("mtrl_code"), params.getString("sku_code") }));
			BusinessAssertion.isFalse(NumberUtils.lessEqual(row.getNumeric("sku_mn_qty"), BigDecimal.ZERO),
					messageHelper.getAsFormat("mes.msg.0114", new Object[] { params.getString("mn_code"),
							params.getString("mtrl_code"), params.getString("sku_code") }));
		}
		if(CoreUtils.bitIsSet(checkType, 131072L)) {
			this.checkMtrlorSkuNot(params, 2);
		}
	}

	// 料号和SKU关联的SKU类型中不存在指定的特殊类型时提示错误
	private void checkMtrlorSku(DataRow params, int targetSkuTypeSpcl) {
		// The left joins give one row per SKU detail row, with no special type when a type has no
		// header; a header with no detail rows still yields one row.
		String sql = "select bs_sku_type_hd.sku_type_spcl \n"
				+ "from bs_mtrl_sku_hd left join bs_mtrl_sku_dt on bs_mtrl_sku_hd.org_code = bs_mtrl_sku_dt.org_code  \n"
				+ "and bs_mtrl_sku_hd.mtrl_code = bs_mtrl_sku_dt.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_mtrl_sku_dt.sku_code \n"
				+ "left join bs_sku_type_hd on bs_mtrl_sku_dt.org_code=bs_sku_type_hd.org_code \n"
				+ "and bs_mtrl_sku_dt.sku_type_code=bs_sku_type_hd.sku_type_code \n"
				+ "where bs_mtrl_sku_hd.org_code=:org_code and bs_mtrl_sku_hd.mtrl_code=:mtrl_code and bs_mtrl_sku_hd.sku_code =:sku_code  ";
		DataTable dts = masterDaoHelper.select(sql, params);

		// For example, with target 1 and rows of types 2 and 3, no row matches, so the error names
		// the display value of type 2, taken from the first row.
		List<DataRowImpl> spcls = dts.stream().filter(b -> targetSkuTypeSpcl == b.getInt("sku_type_spcl"))
				.collect(Collectors.toList());
		
		if (spcls.isEmpty()) {
			String columnSkuCode = messageHelper.get("column.sku_code");
			String columnSkuTypeSpcl = messageHelper.get("column.sku_type_spcl");
			// When the query returns nothing, the type name in the message is an empty string.
			String columnValueName = dts.isEmpty() ? "" : columnMapHelper.getColumnValueName("sku_type_spcl", dts.get(0).getInt("sku_type_spcl"));
			
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] { columnSkuCode, params.getString("sku_code"), columnSkuTypeSpcl, columnValueName });
			
			throw new BusinessException(message);
		}
	}
	
	// 料号和SKU关联的SKU类型中存在指定的特殊类型时提示错误
	private void checkMtrlorSkuNot(DataRow params, int targetSkuTypeSpcl) {
		// Same join as checkMtrlorSku, but the error fires when any row carries the target type.
		String sql = "select bs_sku_type_hd.sku_type_spcl \n"
				+ "from bs_mtrl_sku_hd left join bs_mtrl_sku_dt on bs_mtrl_sku_hd.org_code = bs_mtrl_sku_dt.org_code  \n"
				+ "and bs_mtrl_sku_hd.mtrl_code = bs_mtrl_sku_dt.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_mtrl_sku_dt.sku_code \n"
				+ "left join bs_sku_type_hd on bs_mtrl_sku_dt.org_code=bs_sku_type_hd.org_code \n"
				+ "and bs_mtrl_sku_dt.sku_type_code=bs_sku_type_hd.sku_type_code \n"
				+ "where bs_mtrl_sku_hd.org_code=:org_code and bs_mtrl_sku_hd.mtrl_code=:mtrl_code and bs_mtrl_sku_hd.sku_code =:sku_code  ";
		DataTable dts = masterDaoHelper.select(sql, params);

		List<DataRowImpl> spcls = dts.stream().filter(b -> targetSkuTypeSpcl == b.getInt("sku_type_spcl"))
				.collect(Collectors.toList());
		
		if (spcls != null && spcls.size() > 0) {
			int skuTypeSpcl = dts.get(0).getInt("sku_type_spcl");
			String columnSkuCode = messageHelper.get("column.sku_code");
			String columnSkuTypeSpcl = messageHelper.get("column.sku_type_spcl");
			String columnValueName = columnMapHelper.getColumnValueName("sku_type_spcl", skuTypeSpcl);
			
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] { columnSkuCode, params.getString("sku_code"), columnSkuTypeSpcl, columnValueName });
			
			throw new BusinessException(message);
		}
	}
	
	
	// 检查BOM是否存在该SKU
	private void checkIsPgmValidate(DataRow params, DataRow dataRow) {
		// checkParams with mode 5 validates the four values before they are bound.
		this.checkHelper.checkParams(params, new String[] { "org_code", "mtrl_code", "main_code", "sku_code" }, 5L);
		String orgCode = params.getString("org_code");
		String mtrlCode = params.getString("mtrl_code");
		String mainCode = params.getString("main_code");
		String skuCode = params.getString("sku_code");
		
		// Only options with sku_mn_qty above zero count, and the CASE maps a null or empty option
		// sku_code to '-', so a request with sku_code '-' matches BOM lines that carry no SKU.
		String sql = "select 1 from bs_mn_opts x \n" + 
				"inner join bs_mn_mtrl y on x.org_code =y.org_code and x.mn_code =y.mn_code \n" + 
				"and x.seq=y.seq \n" + 
				"where y.org_code =:org_code and y.mtrl_code =:mtrl_code and y.main_code =:main_code \n" + 
				"and x.sku_mn_qty>0 \n" + 
				"and case when x.sku_code is null or x.sku_code ='' then ";
		sql += "N'-' ";
		sql += "else x.sku_code end =:sku_code\n" + 
				"";
		// A fresh row binds just these four values, so no other keys in params reach the query.
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);
		p.setObject("main_code", mainCode);
		p.setObject("sku_code", skuCode);
		
		Boolean hasData = masterDaoHelper.hasData(sql, p);
		
		if (!hasData) {
			// bs.msg.0616 reports the material, SKU and organisation for which no BOM line was
			// found.
			String errMsg = messageHelper.getAsFormat("bs.msg.0616", new Object[] { mtrlCode, skuCode, orgCode });
			
			throw new BusinessException(errMsg);
		}
	}

}
