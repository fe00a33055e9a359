/*
 * Supplies the query that reads one vi_bs_prod row by org_code and prod_code. The row is widened
 * through left joins with the unit name, phase, SMT, drawing and, when requested, weight columns.
 * check then runs the validations and enrichments that the check_type bit mask selects. Each set
 * bit enables one independent block, the blocks run in fixed source order, and the first failing
 * rule throws BusinessException, so later blocks are skipped. Validation blocks compare params
 * with the row or query related tables, while enrichment blocks write has_cad, sampling values,
 * draw_no, tp_code or joined_board back into the row. Every block does nothing when dataRow is
 * null.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ViBsProdCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	/**
	 * Reads the per-organisation parameter bsp001, whose value 1 makes the phase checks below
	 * apply.
	 */
	@Autowired
	protected BsOrgPrmService bsOrgPrmService;

	@Autowired
	protected MessageHelper messageHelper;

	/**
	 * Runs the ad-hoc SQL used by the tool-code lookup and the bs_prod_lb duplicate checks.
	 */
	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Override
	public String getModelCode() {
		return "vi_bs_prod";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		// These names match the :org_code and :prod_code placeholders that both getSql variants
		// bind.
		return new String[] { "org_code", "prod_code" };
	}

	@Override
	public String getSql(final DataRow params) {
		StringBuilder sql = new StringBuilder();
		// exists only tests that the key is present, so is_mas with any value, even empty, selects
		// the longer query, which adds the mas_prod_wight join and unit_wqty. Because every join
		// is a left join, the product row is still returned when related rows are missing, with
		// those columns null.
		if (params.exists("is_mas")) {
			sql.append("select vi_bs_prod.*,vi_bs_munit.munit_name,\n" + 
					"bs_phase.phase_name,bs_phase.phase_type,bs_phase.cal_res_type, bs_phase_mas.phase_resource,bs_mtrl_smt.first_bom_side,bs_mtrl_mas.draw_no,mas_prod_wight.unit_wqty \n" + 
					"from vi_bs_prod\n" + 
					"left join bs_mtrl_smt on bs_mtrl_smt.org_code = vi_bs_prod.org_code and bs_mtrl_smt.mtrl_code = vi_bs_prod.prod_code \n" + 
					"left join bs_phase on vi_bs_prod.org_code = bs_phase.org_code and vi_bs_prod.phase_code = bs_phase.phase_code\n" + 
					" left join bs_phase_mas on bs_phase_mas.org_code = bs_phase.org_code and bs_phase_mas.phase_code = bs_phase.phase_code \n" + 
					"left join bs_mtrl_mas on vi_bs_prod.org_code=bs_mtrl_mas.org_code and vi_bs_prod.prod_code=bs_mtrl_mas.mtrl_code \n" + 
					"left join vi_bs_munit on vi_bs_munit.munit = vi_bs_prod.munit and vi_bs_munit.org_code = vi_bs_prod.org_code \n" + 
					"left join mas_prod_wight on mas_prod_wight.prod_code =vi_bs_prod.prod_code and mas_prod_wight.org_code =vi_bs_prod.org_code \n" + 
					"where vi_bs_prod.org_code=:org_code and vi_bs_prod.prod_code=:prod_code");
			return sql.toString();
		}

		sql.append("select vi_bs_prod.*,vi_bs_munit.munit_name,\n" + 
				"bs_phase.phase_name,bs_phase.phase_type,bs_phase.cal_res_type, bs_phase_mas.phase_resource,bs_mtrl_smt.first_bom_side,bs_mtrl_mas.draw_no\n" + 
				"from vi_bs_prod\n" + 
				"left join bs_mtrl_smt on bs_mtrl_smt.org_code = vi_bs_prod.org_code and bs_mtrl_smt.mtrl_code = vi_bs_prod.prod_code \n" + 
				"left join bs_phase on vi_bs_prod.org_code = bs_phase.org_code and vi_bs_prod.phase_code = bs_phase.phase_code\n" + 
				" left join bs_phase_mas on bs_phase_mas.org_code = bs_phase.org_code and bs_phase_mas.phase_code = bs_phase.phase_code \n" + 
				"left join bs_mtrl_mas on vi_bs_prod.org_code=bs_mtrl_mas.org_code and vi_bs_prod.prod_code=bs_mtrl_mas.mtrl_code \n" + 
				"left join vi_bs_munit on vi_bs_munit.munit = vi_bs_prod.munit and vi_bs_munit.org_code = vi_bs_prod.org_code \n" + 
				"where vi_bs_prod.org_code=:org_code and vi_bs_prod.prod_code=:prod_code");
		return sql.toString();
	}

	/**
	 * @see AbstractCheckDataIntercept#check(DataRow, DataRow)
	 */
	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Several bits may be set at once: check_type 270336 (262144 + 8192) runs both the
		// material-equality block and the mtrl_ptype block, in that order.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		//产品不能作为本阶可生产物料资源代码
		if(CoreUtils.bitIsSet(checkType, 262144L) && dataRow!=null) {
			// The block is gated on params holding mtrl_code, so an absent key never fails.
			// StringUtils.equals also treats two nulls as equal.
			if(params.exists("mtrl_code") && StringUtils.equals(params.getString("mtrl_code"), dataRow.getString("prod_code"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0800",messageHelper.getColumn("prod_code"),dataRow.getObject("prod_code"),messageHelper.getColumn("mtrl_code"),params.getObject("mtrl_code"));
				throw new BusinessException(msg);
			}
		}
		//产品不能作为本阶可生产物料
		if(CoreUtils.bitIsSet(checkType, 524288L) && dataRow!=null) {
			// Same rule as the block above, applied to the replacement material code.
			if(params.exists("repl_mtrl_code") && StringUtils.equals(params.getString("repl_mtrl_code"), dataRow.getString("prod_code"))) {
				String msg = messageHelper.getAsFormat("bs.msg.0800",messageHelper.getColumn("prod_code"),dataRow.getObject("prod_code"),messageHelper.getColumn("repl_mtrl_code"),params.getObject("repl_mtrl_code"));
				throw new BusinessException(msg);
			}
		}
		//检测产品表的物料性质
		if (CoreUtils.bitIsSet(checkType, 8192L)) {
			// Skipped when the row does not carry mtrl_ptype, so neither rule below is applied.
			if (dataRow != null && dataRow.exists("mtrl_ptype")) {
				//物料生产阶别是否必填校验
				int bsp001 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp001",
						true);
				if (1 == bsp001) {
					if (dataRow.notExistsOrIsEmpty("phase_code")) {
						throw new BusinessException(
								messageHelper.getAsFormat("bs.msg.2377", params.getString("prod_code")));
					}
				}
				// For example, mtrl_ptype 1 or 4 throws, while 2 or 3 passes.
				if (!(3 == dataRow.getInt("mtrl_ptype") || 2 == dataRow.getInt("mtrl_ptype"))) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,
							"prod_code", "mtrl_ptype"));
				}
			}
		}
		//检测是否存在CAD图纸
		if (CoreUtils.bitIsSet(checkType, 16384L)) {
			if(dataRow!=null) {
				// The CAD lookup is keyed from the row itself. has_cad is only ever set to "y" on
				// a hit and is never reset here, so an absent value means either no CAD or that
				// this bit was not set.
				DataRow cadRow = checkHelper.checkData("bs_cad", dataRow, 0L);
				if(cadRow !=null) {
					dataRow.setString("has_cad", "y");
				}
			}
		}
		//检测生产阶别代码标识不与主数据生产阶别必填相符
		if(CoreUtils.bitIsSet(checkType, 32768L) && dataRow!=null) {
			// Unlike the 8192 block, the org is taken from dataRow, and the phase comparison is
			// enforced only when bsp001 is 1.
			int bsp001 = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp001", true);
			if(1 == bsp001) {
				if(!params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "prod_code", "phase_code"));
				}
			}
		}
		//取抽样标准
		if(CoreUtils.bitIsSet(checkType, 65536L) && dataRow!=null) {
			// A fresh DataRow is built so the caller's params are not touched. When qc_mtrl has no
			// row, the four sampling fields are zeroed, so later code always finds them set.
			DataRow qcMtrlInfoParams = DataRowImpl.create();
			qcMtrlInfoParams.setString("model_code", "qc_mtrl");
			qcMtrlInfoParams.setLong("check_type", 0);
			qcMtrlInfoParams.setString("org_code", params.getString("org_code"));
			qcMtrlInfoParams.setString("mtrl_code", params.getString("prod_code"));
			DataRow qcMtrlRow = checkHelper.checkData(qcMtrlInfoParams);
			if(qcMtrlRow!=null) {
				dataRow.setInt("pspl_fst_type", qcMtrlRow.getInt("pspl_fst_type"));
				dataRow.setNumeric("pspl_fst_pqty", qcMtrlRow.getNumeric("pspl_fst_pqty"));
				dataRow.setNumeric("pspl_fst_rate", qcMtrlRow.getNumeric("pspl_fst_rate"));
				dataRow.setNumeric("pspl_fst_times", qcMtrlRow.getNumeric("pspl_fst_times"));
			}else {
				 dataRow.setInt("pspl_fst_type", 0);
				 dataRow.setNumeric("pspl_fst_pqty", BigDecimal.ZERO);
				 dataRow.setNumeric("pspl_fst_rate", BigDecimal.ZERO);
				 dataRow.setNumeric("pspl_fst_times", BigDecimal.ZERO);
			}
		}
		//取图纸号
		if(CoreUtils.bitIsSet(checkType, 2097152L) && dataRow!=null) {
			// Overwrites the draw_no that the query already joined from bs_mtrl_mas, and sets it
			// to null when no master row is found.
			DataRow rowParam = DataRowImpl.create();
			rowParam.setString("model_code", "bs_mtrl_mas");
			rowParam.setLong("check_type", 0);
			rowParam.setString("org_code", params.getString("org_code"));
			rowParam.setString("mtrl_code", params.getString("prod_code"));
			DataRow mtrlMasRow = checkHelper.checkData(rowParam);
			if(mtrlMasRow!=null) {
				dataRow.setString("draw_no", mtrlMasRow.getString("draw_no"));
			}else {
				dataRow.setNull("draw_no");
			}
		}
		//工程代码
		if(CoreUtils.bitIsSet(checkType, 4194304L) && dataRow!=null) {
			// Picks the default template: is_def 'y' with no BOM version.
			StringBuilder fixTpSql = new StringBuilder();
			fixTpSql.append("select tp_code \n" + 
					"from bs_fixtp \n" + 
					"where org_code = :org_code \n" + 
					"and prod_code = :prod_code \n" + 
					"and is_def = 'y' \n" + 
					"and bom_ver is null \n");
			// Only the literal "y" restricts the result to bom_side 0; any other or absent value
			// leaves the side unrestricted.
			if("y".equals(params.getString("is_general"))) {
				fixTpSql.append(" and bom_side = 0 ");
			}
			DataRow defParam = DataRowImpl.create();
			defParam.setString("org_code", params.getString("org_code"));
			defParam.setString("prod_code", params.getString("prod_code"));
			DataRow fixtpRow = masterDaoHelper.selectOne(fixTpSql.toString(), defParam);
			if(fixtpRow!=null) {
				dataRow.setString("tp_code", fixtpRow.getString("tp_code"));
			}else {
				// Clears any tp_code already on the row, so a stale value never survives a miss.
				dataRow.setNull("tp_code");
			}
		}
		//取物料SMT主数据-拼版
		if(CoreUtils.bitIsSet(checkType, 131072L) && dataRow!=null) {
			// joined_board falls back to zero when no bs_mtrl_smt row exists.
			DataRow prodParams = DataRowImpl.create();
			prodParams.setString("model_code", "bs_mtrl_smt");
			prodParams.setLong("check_type", 0);
			prodParams.setString("org_code", params.getString("org_code"));
			prodParams.setString("mtrl_code", params.getString("prod_code"));
			DataRow mtrlSmtRow = checkHelper.checkData(prodParams);
			if(mtrlSmtRow!=null) {
				dataRow.setNumeric("joined_board", mtrlSmtRow.getNumeric("joined_board"));
			}else {
				dataRow.setNumeric("joined_board", BigDecimal.ZERO);
			}
		}
		//产品不能作为本阶复合物料资源代码
		if(CoreUtils.bitIsSet(checkType, 1048576L) && dataRow!=null) {
			if(params.exists("complex_mtrl_code") && StringUtils.equals(params.getString("complex_mtrl_code"), dataRow.getString("prod_code"))) {
				// The message labels the row's value with the complex_prod_code column caption,
				// not prod_code.
				String msg = messageHelper.getAsFormat("bs.msg.0800",messageHelper.getColumn("complex_prod_code"),dataRow.getObject("prod_code"),messageHelper.getColumn("complex_mtrl_code"),params.getObject("complex_mtrl_code"));
				throw new BusinessException(msg);
			}
		}
		//产品输入的bom版本时，不允许产品控制BOM版本为否
		if(CoreUtils.bitIsSet(checkType, 8388608L) && dataRow!=null) {
			// Only the literal "n" fails; null or any other value passes.
			if("n".equals(dataRow.getString("is_bomver_ctrl"))) {
				String msg = messageHelper.getAsFormat("mas.msg.0687", dataRow.getObject("prod_code"));
				throw new BusinessException(msg);
			}
		}
		//产品生产阶别错误
         if(CoreUtils.bitIsSet(checkType, 16777216L) && dataRow!=null){
	     
	           // Applies only when params gives a non-empty phase_code, and, unlike the 32768
	           // block, it does not depend on bsp001.
	           if(params.existsAndNotEmpty("phase_code")){	
		     if(!dataRow.getString("phase_code").equals(params.getString("phase_code"))){
		         
			    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0772"
                        ,dataRow.getString("prod_code"),params.getString("phase_code")));

	             }
		    }
	 	
		}
			//产品阶别类型不允许设置成委外
		if(CoreUtils.bitIsSet(checkType, 33554432L) && dataRow!=null ) {
	          // Runs only when the row carries phase_type, and hands the helper the status value
	          // 3.
	          if(dataRow.exists("phase_type")) {
	             checkHelper.checkStatNot(dataRow, "prod_code", "phase_type", 3);   
	           }
		}
		
		//产品与阶别客户重复
		if(CoreUtils.bitIsSet(checkType, 67108864L) && dataRow!=null ) {
			// The query binds params directly, so params must also carry org_code. A matching
			// bs_prod_lb row for the same product and customer throws.
			if(params.exists("prod_code") && params.exists("cust_code")) {
				String sql = "select 1 from bs_prod_lb where org_code=:org_code and prod_code=:prod_code and cust_code=:cust_code";
		        Boolean hasData = masterDaoHelper.hasData(sql, params);
		        if(hasData) {
		        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.0221", params.getString("cust_code")));
		        }
			}
		}
		//产品不能与替代客户重复
				if(CoreUtils.bitIsSet(checkType, 134217728L) && dataRow!=null ) {
					if(params.exists("prod_code") && params.exists("cust_code")) {
						// Same test against bs_prod_lb_sub, raising the same bs.msg.0221 message.
						String sql = "select 1 from bs_prod_lb_sub where org_code=:org_code and prod_code=:prod_code and cust_code=:cust_code";
				        Boolean hasData = masterDaoHelper.hasData(sql, params);
				        if(hasData) {
				        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.0221", params.getString("cust_code")));
				        }
					}
				}
	               // 产品输入阶别类型为 段别转移组
	               if(CoreUtils.bitIsSet(checkType, 268435456L) && dataRow!=null ) {
	            	   if(dataRow.exists("phase_type")) {
	            		   // Same guard as above, but calls checkStat with the value 5.
	            		   checkHelper.checkStat(dataRow, "prod_code", "phase_type", 5); 
	            	   }
	               }
			 if (CoreUtils.bitIsSet(checkType,536870912L) && dataRow!=null ) {
				 // Passes org_code and store_code to the helper's parameter check before either
				 // lookup runs.
				 checkHelper.checkParams(params, new String[] {"org_code", "store_code"}, 3);
				 // Writes into the caller's params, so mtrl_code stays changed after check
				 // returns. The wms_bs_mtrl lookup sees the product code as mtrl_code.
				 params.setString("mtrl_code", dataRow.getString("prod_code"));
				 DataRow row1 = checkHelper.checkData("wms_bs_mtrl", params, 0);
				 // A product with no wms_bs_mtrl row is treated as not bonded ("n").
				 if(row1==null) {
					 row1 =  DataRowImpl.create();
					 row1.setString("is_bonded", "n");
				 }
				 DataRow storeRow = checkHelper.checkData("bs_store", params, 0);
				 // A missing store passes. Otherwise, for example, a material "n" against a store
				 // "y" throws mas.msg.0868.
				 if(null != storeRow && !(row1.getString("is_bonded").equals(storeRow.getString("is_bonded")))) {
					 throw new BusinessException(messageHelper.getAsFormat("mas.msg.0868",dataRow.getString("prod_code"), params.getString("store_code")));
				 }
			 }
			
	        //重复录入PTL
			if (CoreUtils.bitIsSet(checkType, 1073741824L) && dataRow != null) {
				String sql = "select 1 from bs_prod_lb where org_code=:org_code and prod_code=:prod_code";
				// Binds dataRow, so the keys come from the row. Any bs_prod_lb row for the product
				// throws, whatever its customer.
				Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
				if(hasData) {
					throw new BusinessException(checkHelper.getColumnExistsMsg(dataRow, new String[] { "org_code", "prod_code"}));
				}
			}
	}	
}
