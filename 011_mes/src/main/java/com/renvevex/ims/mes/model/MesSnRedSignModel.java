/*
 * Backs a page for lot barcodes in mes_mo_lb and their red-sign (bs_rc) links. The constructor
 * sets a master query that lists each barcode with its order, line, product, work procedures and
 * an is_rc flag, and adds a bs_rc_lpn sub-model holding the links of the selected barcode. The
 * setLbIsRc endpoint groups the posted rows by org_code and mo_code, checks modify rights for each
 * group and passes each group to BsRcService.setLbIsRc. A failure stops only its own group, and
 * the reply counts rows, not groups, as succeeded or failed.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mes/mesSnRedSign")
public class MesSnRedSignModel extends MasterDataModel {
	
	
	/**
	 * Does the marking in setLbIsRc; each call gets the full request params together with one
	 * org_code/mo_code group of rows.
	 */
	@Autowired
	private BsRcService bsRcService;  
	@Autowired
	private BsService bsService;      
	
	
	public MesSnRedSignModel() {
		this.setModelCode("mes_sn_red_sign");
		// The query runs in three steps: temp_lb joins each mes_mo_lb row to its order, schedule
		// line, product, phase, current and next work procedure, lb types, org and user names, and
		// applies the optional filters; temp_rc keeps the org/mo/lb triples that have a bs_rc_lpn
		// link to a bs_rc with rc_stat 1; temp_rc_result marks every temp_lb row 'y' or 'n' in
		// is_rc by that match. The is_rc filter sits in the outer select because the column exists
		// only after the last step.
		this.setBaseSelectSql("with temp_lb as (\n" + 
				"select l.*,pl.pl_code ,pl.pl_name ,mo.prod_code,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,\n" + 
				"mo.phase_code,ph.phase_name,\n" + 
				"wp.wp_code,wp.wp_name,\n" + 
				"nwp.wp_code bs_next_wp_code,\n" + 
				"nwp.wp_name bs_next_wp_name,\n" + 
				"lt.lbtype_name ,nlt.lbtype_name bs_new_lbtype_name,\n" + 
				"r.org_name ,vcn.created_name,vun.updated_name\n" + 
				"from  mes_mo_lb l \n" + 
				"left join bs_mo mo on mo.org_code =l.org_code and mo.mo_code =l.mo_code \n" + 
				"left join bs_mo_sched sch on sch.org_code =l.org_code and sch.mo_code =l.mo_code \n" + 
				"left join bs_pl pl on pl.org_code =sch.org_code and pl.pl_code =sch.pl_code \n" + 
				"left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" + 
				"left join bs_phase ph on ph.org_code =mo.org_code and ph.phase_code =mo.phase_code \n" + 
				"left join bs_mo_tpwp np on np.mo_tpwp_id =l.next_mo_tpwp_id and np.mo_code =l.mo_code \n" + 
				"left join bs_mo_tpwp mowp on mowp.mo_tpwp_id =l.mo_tpwp_id and mowp.mo_code =l.mo_code \n" + 
				"left join bs_wp wp on wp.org_code =mowp.org_code and wp.wp_code =mowp.wp_code \n" + 
				"left join bs_wp nwp on nwp.org_code =np.org_code and nwp.wp_code =np.wp_code \n" + 
				"left join bs_lbtype lt on lt.org_code =l.org_code and lt.lbtype_code =l.lbtype_code \n" + 
				"left join bs_lbtype nlt on nlt.org_code =l.org_code and nlt.lbtype_code =l.new_lbtype_code \n" + 
				"left join ims_org r on r.org_code =l.org_code \n" + 
				"left join vi_created_name vcn on vcn.user_code = l.created_by \n" + 
				"left join vi_updated_name vun on vun.user_code = l.updated_by\n" + 
				"where 1=1 \n" + 
				"$[l.mo_code = mo_code] \n" + 
				"$[mo.prod_code = prod_code] \n" + 
				"$[wp.wp_code = wp_code] \n" + 
				"$[sch.pl_code = pl_code] \n" + 
				"$[l.lb_code = lb_code] \n" + 
				"$[l.org_code = org_code] \n" + 
				"$[l.created_date = created_date] \n" + 
				"$[l.lbwp_pedate = lbwp_pedate] \n" + 
				"),\n" + 
				"temp_rc as (\n" + 
				"select a.org_code,a.mo_code,a.lb_code \n" + 
				"from temp_lb a \n" + 
				"where 1=1 and exists (select 1 from bs_rc_lpn lpn \n" + 
				"inner join bs_rc rc on rc.org_code =lpn.org_code and rc.rc_code =lpn.rc_code \n" + 
				"where lpn.org_code =a.org_code and lpn.lpn =a.lb_code and rc.rc_stat =1)\n" + 
				"),\n" + 
				"temp_rc_result as (\n" + 
				"select a.*,case when b.lb_code is not null then 'y' else 'n' end is_rc \n" + 
				"from temp_lb a\n" + 
				"left join temp_rc\n" + 
				"b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.lb_code=b.lb_code\n" + 
				"where 1=1 \n" + 
				")select a.* from temp_rc_result a \n" + 
				"where 1=1 \n" + 
				"$[is_rc = is_rc] \n");
		this.setTableName("mes_mo_lb");
		
		// Detail rows for the selected barcode, bound by its org_code and lb_code; unlike the
		// master's is_rc test, this lists the links whatever their rc_stat.
		SubDataModel bsRcLpnModel = new SubDataModel("bs_rc_lpn");
		bsRcLpnModel.setBaseSelectSql("select lpn.global_id,lpn.rc_lpn_id,rc.rc_code,rc.disable_date,rc.rc_name,rc.rc_stat,rc.rc_type,lpn.wp_code,wp.wp_name,\n" + 
				"rc.disable_user,eu.user_name disable_name,rc.mtrl_code,mt.mtrl_name,mt.mtrl_desc\n" + 
				"from bs_rc_lpn lpn \n" + 
				"left join bs_rc rc on rc.org_code =lpn.org_code and rc.rc_code =lpn.rc_code \n" + 
				"left join ims_user eu on eu.user_code =rc.disable_user \n" + 
				"left join bs_wp wp on wp.org_code =lpn.org_code and wp.wp_code =lpn.wp_code \n" + 
				"left join bs_mtrl mt on mt.org_code =rc.org_code and mt.mtrl_code =rc.mtrl_code \n" + 
				"where 1=1 \n" + 
				"and lpn.org_code =:org_code \n" + 
				"and lpn.lpn=:lb_code"
		);
		this.add(bsRcLpnModel);
	}
	
	@ResponseBody
	@RequestMapping(value = "/setLbIsRc", method = RequestMethod.POST)
	public DataRow setLbIsRc(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		
		DataTable dataTable = params.getObject("data_table", DataTable.class);
		// An empty selection is rejected before any grouping, so the reply is never built for zero
		// rows.
		if(dataTable.isEmpty())throw new SystemException(messageHelper.get("common.no.data.operator"));
		// Rows that share the key BsUtils.getKey builds from org_code and mo_code form one group,
		// so a batch of 10 rows spread over 3 orders leads to 3 service calls.
		Map<String, List<DataRowImpl>> map = dataTable.stream().collect(Collectors.groupingBy(e -> {return BsUtils.getKey(e, "org_code", "mo_code");}));
		Set<String> keySet = map.keySet();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		int errorLbCount = 0;
		for(String key:keySet){
			DataTable dataTable1 = new DataTable();
			dataTable1.addRows(map.get(key));
			// Each group has its own try, so a failing group is logged and counted while the other
			// groups still run. errorCount grows by one per failed group and only limits the
			// messages; errorLbCount adds the group's rows for the totals.
			try {
				// The group is checked once, with the org_code of its first row, which every row
				// in the group shares because org_code is part of the key.
				this.authorityHelper.checkUrl("modify", dataTable1.get(0).getString("org_code"));
				this.bsRcService.setLbIsRc(params, dataTable1);
			} catch (Exception ex) {
				this.logger.error(ex.getMessage(), ex);
				errorLbCount += dataTable1.size();
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) sBuilder.append("\n");
					sBuilder.append(ex.getMessage());
				}
			} 
		}
		
		String message = "";
		// Counts come from rows: if 10 rows are sent and one group of 4 fails, the reply gives
		// total 10, success 6 and error 4, using the error variant of the message followed by that
		// group's error text.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorLbCount, errorLbCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorLbCount, errorLbCount) + "\n" + sBuilder;
		}

		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorLbCount);
		result.setInt("total_error_count", errorLbCount);
		return result;
		
	}
	
}
