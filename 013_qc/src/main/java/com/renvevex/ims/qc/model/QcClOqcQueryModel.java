/*
 * Defines the query behind qc/qcClOqcQuery: qc_cl header rows limited to one lau_type, each
 * enriched with names from material, SKU, sample type, org, customer and user tables. The
 * constructor sets the header SQL, then registers sub models that load the child rows of one
 * header (projects, LPNs, processing records, lot-numbered LPNs and material attachments) through
 * the :org_code and :cl_code parameters. beforeSelect supplies a default sort only when the caller
 * gives none.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registers the model under the qc/qcClOqcQuery path with attachment support switched on.
 */
@DataModel(value="qc/qcClOqcQuery", supportAtt = true)
public class QcClOqcQueryModel extends QueryDataModel {

	@Autowired
	protected  MasterDaoHelper masterDaoHelper;

	public QcClOqcQueryModel() {
		setModelCode("qc_cl");
		// Every lookup is a left join, so a header row is still returned when its material, SKU,
		// customer or user record is missing, and those name columns come back null. Only rows
		// with lau_type 8 are returned. The trailing fragment inside $@ … #, with $[l.lpn =lpn],
		// uses the framework's template syntax to filter by LPN. It keeps headers that have a
		// qc_cl_lpn row matching the given lpn.
		setBaseSelectSql("select q.*,m.mtrl_name,m.mtrl_desc,m.munit,cu.user_name cl_user_name,sdu.user_name sd_user_name,au.user_name audit_user_name,r.org_name,bs_cust.cust_name,bs_mtrl_sku_hd.sku_name,qc_mtrl.spl_type_code,qc_spl_type.spl_type_name,vcn.created_name,vun.updated_name\n" + 
						"from qc_cl q \n" + 
						"left join bs_mtrl m on m.org_code =q.org_code and m.mtrl_code =q.mtrl_code \n" + 
						"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = q.org_code and bs_mtrl_sku_hd.mtrl_code = q.mtrl_code and bs_mtrl_sku_hd.sku_code = q.sku_code \n" + 
						"left join qc_mtrl on q.org_code = qc_mtrl.org_code and q.mtrl_code = qc_mtrl.mtrl_code\n" + 
						"left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and q.org_code = qc_spl_type.org_code\n" +
						"left join ims_org r on r.org_code =q.org_code \n" + 
						"left join bs_cust on q.cust_code = bs_cust.cust_code\n" + 
						"left join ims_user sdu on q.sd_user=sdu.user_code \n" + 
						"left join ims_user cu on q.cl_user=cu.user_code \n" + 
						"left join ims_user au on q.audit_user=au.user_code \n" +
						"left join vi_created_name vcn on vcn.user_code = q.created_by \n" + 
						"left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
						"where q.lau_type = 8" +
						"$@and exists (select 1 from qc_cl_lpn l where l.org_code = q.org_code\n" +
						" and l.cl_code =q.cl_code $[l.lpn =lpn] )#");

		// Each sub model's :org_code and :cl_code parameters are bound to one header's keys, so it
		// returns only that header's children.
		SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
		qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,bs_spl_prj.spl_prj_name,qc_spl_sch.spl_sch_name,qc_spl_sch.spl_sch_type,vi_bs_spl_tool.spl_tool_name,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
										"from qc_cl_prj\n" +
										"left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
										"left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
										"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
										"left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
										"left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
										"left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
										"where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
		this.add(qcsClPrjModel);
		
		SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
		qcsClLpnModel.setBaseSelectSql("select q.*,vcn.created_name,vun.updated_name\n" + 
						"from qc_cl_lpn q \n" + 
						"left join vi_created_name vcn on vcn.user_code = q.created_by \n" + 
						"left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
						"where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n");
		this.add(qcsClLpnModel);

		SubDataModel qcsClProcModel = new SubDataModel("qc_cl_proc");
		// Each processing row takes its SKU, LPN, lot and external LPN from the qc_cl_lpn row
		// whose seq equals its lpn_seq. It takes its material from the header. The SKU name join
		// needs both of these, so it is null when lpn_seq matches no LPN row.
		qcsClProcModel.setBaseSelectSql("select q.*,bs_ng_item.ng_item_name,m.mtrl_code,m.mtrl_name,m.mtrl_desc,m.munit,h.sku_name,p.spl_prj_name,vcn.created_name,vun.updated_name,l.sku_code,l.lpn,l.lotno,l.ext_lpn\n" + 
				"from qc_cl_proc q \n" + 
				"left join qc_cl_lpn l on l.org_code =q.org_code and l.cl_code =q.cl_code and q.lpn_seq =l.seq \n" +
				"left join qc_cl c on c.org_code =q.org_code and c.cl_code =q.cl_code \n" +
				"left join bs_mtrl m on m.org_code =c.org_code and m.mtrl_code =c.mtrl_code \n" +
				"left join bs_mtrl_sku_hd h on h.org_code =l.org_code and h.mtrl_code =c.mtrl_code and h.sku_code =l.sku_code \n" +
				"left join bs_spl_prj p on p.org_code =q.org_code and p.spl_prj_code =q.spl_prj_code \n" + 
				"left join bs_ng_item on bs_ng_item.org_code= q.org_code and bs_ng_item.ng_item_code = q.ng_item_code " + 
				"left join vi_created_name vcn on vcn.user_code = q.created_by \n" + 
				"left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
				"where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n");
		this.add(qcsClProcModel);

		// Reads the same qc_cl_lpn table as the LPN sub model but keeps only rows that have a lot
		// number. setTableName ties it to qc_cl_lpn because the model's name differs from the
		// table.
		SubDataModel qcsClLotnoModel = new SubDataModel("qc_cl_lotno");
		qcsClLotnoModel.setBaseSelectSql("select q.*,vcn.created_name,vun.updated_name\n" +
											"from qc_cl_lpn q \n" + 
											"left join vi_created_name vcn on vcn.user_code = q.created_by \n" + 
											"left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
											"where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code  and q.lotno is not null\n");
		qcsClLotnoModel.setTableName("qc_cl_lpn");
		this.add(qcsClLotnoModel);

		// Lists attachments of the header's material: ims_atts rows whose att_ref_id equals the
		// global_id of the qc_mtrl row for the header's org and material. Because these are inner
		// joins, nothing is returned when no qc_mtrl row or attachment exists.
		SubDataModel imsMtrlAttsModel = new SubDataModel("ims_mtrl_atts");
		imsMtrlAttsModel.setBaseSelectSql("select a.* , \n" + 
									" vcn.created_name,\n" + 
									" vun.updated_name \n" + 
				"from qc_mtrl m \n" + 
				"inner join qc_cl c on c.org_code =m.org_code and c.mtrl_code =m.mtrl_code \n" + 
				"inner join ims_atts a on m.global_id =a.att_ref_id \n" + 
				"left join vi_created_name vcn on vcn.user_code = a.created_by \n" + 
				"left join vi_updated_name vun on vun.user_code = a.updated_by \n" + 
				"where 1=1 and m.org_code =:org_code and c.cl_code =:cl_code\n");
		// The rows come from ims_atts, not a table named after the model, so the table is set
		// explicitly.
		imsMtrlAttsModel.setTableName("ims_atts");
		this.add(imsMtrlAttsModel);
		
		this.add(new ImsAttsDataModel());
	}
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// An explicit sort from the caller is never overridden. The default orders by org_code
		// ascending, then higher is_urgent first, then most recently updated first, with global_id
		// breaking any remaining ties.
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy(" org_code asc,is_urgent desc ,updated_date desc,global_id");
		}
	}
}
