/*
 * Validates a material code entered against a document (mn_code, with source type mn_src_type);
 * getSql loads the material's bs_mtrl row by org_code and mtrl_code. check first requires the
 * material to be valid and listed in bs_mn_mtrl for that document with a positive quantity, the
 * quantity column being chosen by a phase-level or org-level parameter. For source type 2 it loads
 * the bs_mo order and appends station and board-side conditions to the same SQL builder, so each
 * later query repeats all earlier conditions. Every failure throws BusinessException with a
 * formatted message.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** 
* 此类描述的是:物料编码校验
*/ 
public class WmsAuxBadBackMtrlCodeCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	
	@Override
	public String getModelCode() {
		return "wms_aux_bad_back_mtrl_code";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		return new String[] {"org_code","mtrl_code"};
	}
	
	@Override
	public String getSql(final DataRow params) {
		return "select a.* from bs_mtrl a \n"
			 + "where a.org_code=:org_code and a.mtrl_code=:mtrl_code\n";
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// When no bs_mtrl row exists for the key, nothing in this method runs and no error is
		// raised here.
		if (dataRow != null) {
			//单据信息
			checkHelper.checkDataRow(params, new String[]{"org_code", "mtrl_code", "mn_code", "mn_src_type"}, 3L);
			// mn_code is copied into mo_code, so later lookups by mo_code use the document code.
			params.setString("mo_code", params.getString("mn_code"));
			int mnSrcType = params.getInt("mn_src_type");
			String orgCode = params.getString("org_code");
			String phaseCode = params.getString("phase_code");
			String mtrlCode = params.getString("mtrl_code");
			String mnCode = params.getString("mn_code");
			String mnMtrlSql ="select a.org_code,a.mtrl_code,a.mtrl_name,a.mtrl_spcl from bs_mtrl a \n"
							+ "where a.org_code=:org_code and a.mtrl_code=:mtrl_code\n"
							+ "and a.is_valid='y'\n"
							+ "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mn_code=:mn_code)";

			final DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, params);
			if (mnMtrlRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode,mnCode}));
			}
			
			// A parameter value of 1 gives "n", which tests tn_qty_s; any other value gives "y",
			// which tests tn_qty. The phase parameter bsp0001 is used when phase_code is set, and
			// the org parameter bsp023 otherwise.
			final String apointTag;
			if (StringUtils.isNotBlank(phaseCode)) {
				final int assignMtrl = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
				if (1 == assignMtrl) {
					apointTag = "n";
				} else {
					apointTag = "y";
				}
			} else {
				final int assignMtrl = bsOrgPrmService.getInt(orgCode, "bsp023", true);
				if (1 == assignMtrl) {
					apointTag = "n";
				} else {
					apointTag = "y";
				}
			}
			
			final DataRow sqlParam = DataRowImpl.create();
			sqlParam.setString("org_code", orgCode);
			sqlParam.setString("mn_code", mnCode);
			sqlParam.setString("mtrl_code", mtrlCode);
			
			String errMsg = null;
			boolean hasData;
			final StringBuilder strBl = new StringBuilder();
			strBl.append("select a.org_code,a.mtrl_code,a.mtrl_name,a.mtrl_spcl from bs_mtrl a \n"
						+ "where a.org_code=:org_code and a.mtrl_code=:mtrl_code\n"
						+ "and a.is_valid='y'\n"
						+ "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mn_code=:mn_code \n");
			if ("y".equals(apointTag)) {
				strBl.append(" and x.tn_qty>0 \n");
			} else {
				strBl.append(" and x.tn_qty_s>0 \n");
			}
			// This closes the exists clause, so the clauses appended later land in the outer where
			// and add to all earlier conditions.
			strBl.append(")\n");
			errMsg = messageHelper.getAsFormat("wms.msg.0413", new Object[]{mtrlCode,mnCode});
			hasData = masterDaoHelper.hasData(strBl.toString(), sqlParam);
			if (!hasData) {
				throw new BusinessException(errMsg);
			}
		
			if (mnSrcType == 2) { //生产单
				final DataRow moParam = DataRowImpl.create();
				moParam.setString("org_code", orgCode);
				moParam.setString("mo_code", mnCode);
				final DataRow moDb = checkHelper.checkData("bs_mo", moParam, 1L);
				// bom_side and first_bom_side are copied into sqlParam because the board-side
				// clause below binds them by name.
				BsUtils.copyNotBlankValue(moDb, sqlParam,"bom_side", "first_bom_side");
				
				final int phaseType = moDb.getInt("phase_type");
				// The station check is skipped when phase_type is 3 or when include_pos is not 1.
				if (3 != phaseType) {
					if (1 == moDb.getInt("include_pos")) {//装配单是否包含了物料工位
						strBl.append(" and exists(select 1 from bs_mo_mtrlloc x where a.org_Code=x.org_code and a.mtrl_code=x.mtrl_code and x.mo_code=:mn_code )\n");
						errMsg = messageHelper.getAsFormat("wms.msg.0414", new Object[]{mtrlCode,mnCode});
						hasData = masterDaoHelper.hasData(strBl.toString(), sqlParam);
						if (!hasData) {
							throw new BusinessException(errMsg);
						}
						checkHelper.checkStatNot(mnMtrlRow, "mtrl_code", "mtrl_spcl", new int[]{2,3});//物料特性不能为2、3
					}
				}
				
				final int bomSide = moDb.getInt("bom_side");
				// Example: phase_type 2, bom_side 1, first_bom_side 2 makes the flag true. The
				// query then rejects only materials with mtrl_spcl 4, because the two side values
				// differ.
				final boolean flag = (2 == phaseType) 
						&& (1==bomSide || 2==bomSide) 
						&& 0 != moDb.getInt("first_bom_side");
				if (flag) {
					//是否可以关键件换面
					strBl.append(" and 1=case when a.mtrl_spcl<>4 then 1 \n"
								+ "when :first_bom_side=:bom_side then 1 \n"
								+ "else 0 end\n");
					hasData =  masterDaoHelper.hasData(strBl.toString(), sqlParam);
					if (!hasData) {
						// If no other order in the same wplan_code is found, the message names the
						// current document instead.
						String otherSideMoCode = mnCode;
						final String otherMoSql = "select a.mo_code from bs_mo a left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code "
								+ " where a.org_code=:org_code and a.wplan_code=:wplan_code and a.mo_code <> :mo_code ";
						final DataRow otherSideParam = DataRowImpl.create();
						BsUtils.setColumnCodeAndValueFromRow(otherSideParam, moDb, "org_code", "wplan_code", "mo_code");
						final DataRow otherSideMoRow =masterDaoHelper.selectOne(otherMoSql, otherSideParam);
						if(otherSideMoRow != null) {
							otherSideMoCode = otherSideMoRow.getString("mo_code");
						}
						
						// The special-type label comes from dataRow, the material row loaded by
						// getSql's query, and the side label comes from the order's
						// first_bom_side.
						errMsg = messageHelper.getAsFormat("wms.msg.0415", new Object[]{mtrlCode
								,columnMapHelper.getColumnValueName("mtrl_spcl", dataRow.getInt("mtrl_spcl")),otherSideMoCode
								,columnMapHelper.getColumnValueName("bom_side", moDb.getInt("first_bom_side")) });
						throw new BusinessException(errMsg);
					}
				}
			}
		}
	}
}
