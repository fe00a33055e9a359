/*
 * Describes the lookup of a mes_wp_out record by org_code and wp_out_code, joined with supplier,
 * order, phase, organisation and department names. check never rejects anything. It only enriches
 * the row. When the row's phase_type is 5, fields are filled in from the mes_wp_out_mas and
 * bs_mo_mas models through checkHelper.checkData. Those fields are set to null when the related
 * row is missing.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesWpOutCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	protected CheckHelper checkHelper;
	
	public String getModelCode() {
		return "mes_wp_out";
	}

	/**
	 * phase_type comes from bs_phase through the order's phase_code, and check reads it from here.
	 */
	public String getSql(final DataRow params) {
		return "select mes_wp_out.* \n"
				+ ",bs_sup.sup_name \n"
				+ ",bs_mo.prod_code,bs_mo.phase_code \n"
				+ ",bs_phase.phase_type \n"
				+ ",ims_org.org_name,ims_dept.dept_name \n"
				+ "from mes_wp_out \n"
				+ "left join bs_sup on mes_wp_out.sup_code = bs_sup.sup_code \n"
				+ "left join bs_wp on mes_wp_out.wp_code = bs_wp.wp_code and bs_wp.org_code = mes_wp_out.org_code \n"
				+ "left join bs_mo on mes_wp_out.mo_code = bs_mo.mo_code and bs_mo.org_code = mes_wp_out.org_code \n"
				+ "left join bs_phase on bs_phase.phase_code = bs_mo.phase_code and bs_mo.org_code = bs_phase.org_code \n"
				+ "left join ims_org on mes_wp_out.org_code = ims_org.org_code\n"
				+ "left join ims_dept on mes_wp_out.dept_code = ims_dept.dept_code  and ims_dept.org_code = mes_wp_out.org_code \n"
				+ "where mes_wp_out.org_code =:org_code and mes_wp_out.wp_out_code =:wp_out_code \n";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		CoreUtils.getBigInteger(params,"check_type");
		// With no row found, nothing is added and no error is raised.
		if(null==dataRow) {
			return;
		}
		
		if(5==dataRow.getInt("phase_type")) {
			// 从mes_wp_out_mas补充字段,无数据时置空
			String moMasCodeArr[]=new String[] {
				"out_lack_qty",
				"wc_code",
				"mo_job_dt_code"
			};
			
			// dataRow itself is used as the parameter row for the mes_wp_out_mas lookup, with
			// check type 0.
			DataRow outMasRow=checkHelper.checkData("mes_wp_out_mas", dataRow,0L);
			if(outMasRow!=null) {
				BsUtils.setColumnCodeAndValueFromRow(dataRow, outMasRow, moMasCodeArr);
			}else {
				// Setting these fields to null when no mes_wp_out_mas row exists makes the three
				// columns present either way.
				dataRow.setNull(moMasCodeArr);
			}
			
			// 从bs_mo_mas补充字段,无数据时置空
			String moJobArr[]=new String[] {
				"use_job"
			};
			
			// bs_mo_mas is looked up the same way, also with check type 0. use_job is copied from
			// it, or set to null when no row is found.
			DataRow bsMoMasRow=checkHelper.checkData("bs_mo_mas", dataRow,0L);
			if(bsMoMasRow!=null) {
				BsUtils.setColumnCodeAndValueFromRow(dataRow, bsMoMasRow, moJobArr);
			}else {
				dataRow.setNull(moJobArr);
			}
		}
	}
}
