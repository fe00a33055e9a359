/*
 * Lists tool records whose model has mmd_type 2, enriched with model, device, line, organisation
 * and user names, plus who last handled each tool under transaction types EAM0031 and EAM0029. The
 * transaction CTE and the outer filter both read :org_power_list, which beforeSelect fills from
 * the authority helper for "select", so both the tools and their ranked transactions come from
 * those organisations only. beforeSelect also supplies a default sort when the caller gives none.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamSteelMeshPositionQuery")
public class EamSteelMeshPositionQueryModel extends QueryDataModel {

	public EamSteelMeshPositionQueryModel() {
		setModelCode("eam_steel_mesh_position_query");
		//设置查询表名
		setTableName("bs_mtool");
		// The CTE ranks each tool's EAM0031 and EAM0029 transactions newest first by trx_date, and
		// each join keeps rn = 1 before testing the type. So get_* is filled only when the newest
		// of the two types is EAM0031, and eam_return_* only when it is EAM0029. For example, with
		// an EAM0031 on day 1 and an EAM0029 on day 5, rn 1 is the EAM0029 row, so get_by is null.
		// The code is also exposed as stencil_code and stencil_name.
		setBaseSelectSql("""
with temp_trans as (
    select org_code
 ,mtool_code,mmd_code,trx_code,trx_type,created_by
 ,created_date
 ,row_number() over(partition by org_code,mtool_code order by trx_date desc ) rn
 from eam_mmd_trans 
 where 1=1  
 and org_code in (:org_power_list)
 and trx_type in('EAM0031','EAM0029')$[trx_date=trx_date]$[mtool_code=mtool_code]
$[mmd_code=mmd_code]
)
select mtool.global_id,mtool.org_code,mtool.mmd_code,
 mtool.mtool_code,mtool.mtool_name,mtool.mf_dev_sn,
 mtool.sup_code,mtool.mf_code,mtool.asset_code,mtool.loc_stat,
 mtool.mtool_stat,mtool.store_code,mtool.storeloc_code,mtool.scrap_time,
 mtool.mf_date,mtool.pur_date,mtool.last_uk_date,mtool.uk_used_times,
 mtool.tot_used_times,mtool.wp_code,mtool.pl_code,mtool.dev_code,mtool.po_code,
 mtool.in_date,mtool.iadj_date,mtool.oadj_date,mtool.mdt_pas_stat,mtool.mtool_src_type,
 mtool.is_valid,mtool.updated_date,md.mmd_name,bd.dev_name,bp.pl_name,
 mtool.mtool_code stencil_code,mtool.mtool_name stencil_name,mtool.created_by,mtool.remark,
 rs8.created_by get_by,rs8.created_date get_date,u8.user_name get_name,
 rs33.created_by eam_return_by,rs33.created_date eam_return_date,u33.user_name eam_return_name,
 vcn.created_name,vun.updated_name,r.org_name,mtool.updated_by
 from bs_mtool mtool
 inner join bs_mtool_md md on md.org_code =mtool.org_code and mtool.mmd_code = md.mmd_code 
 left join temp_trans rs8 on rs8.org_code=mtool.org_code and rs8.mtool_code=mtool.mtool_code and rs8.rn = 1 
 and rs8.trx_type ='EAM0031'
 left join temp_trans rs33 on rs33.org_code=mtool.org_code and rs33.mtool_code=mtool.mtool_code and rs33.rn = 1 
 and rs33.trx_type ='EAM0029'
 left join ims_user u8 on rs8.created_by=u8.user_code 
 left join ims_user u33 on rs33.created_by=u33.user_code 
 left join bs_dev bd on bd.org_code =mtool.org_code and mtool.dev_code = bd.dev_code 
 left join bs_pl bp on bp.org_code =mtool.org_code and bp.pl_code = mtool.pl_code 
 left join ims_org r on r.org_code =mtool.org_code 
 left join vi_created_name vcn on vcn.user_code = mtool.created_by 
 left join vi_updated_name vun on vun.user_code = mtool.updated_by 
 where md.mmd_type = 2 and mtool.is_valid =N'y' and md.is_valid =N'y'
 and mtool.org_code in (:org_power_list)
 $[mtool.mtool_code=mtool_code]
 $[mtool.mmd_code=mmd_code] 
$@and exists (select 1 from mes_mo_eam ld join bs_mo mo on ld.org_code =mo.org_code and ld.mo_code = mo.mo_code 
 where mtool.mtool_code = ld.eam_code $[mo.mo_code =mo_code])#
""");
	}

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// The default sort applies only when the request brings no order of its own. It puts
		// organisations in ascending order and the most recently updated tools first within each.
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("org_code asc,updated_date desc");
		}
		// Both :org_power_list placeholders in the SQL read this list, so it must be set before
		// the select runs.
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
	}

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		super.afterSelect(selectParams, fixedParams, dataTable);
	}
}
