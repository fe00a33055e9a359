package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * 扫描公共应用
 *
 */
public class MesLbScanCommonService extends BaseService {
	
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	/***
	 * 批调qc
	 * @param params 请求参数
	 */
	@SuppressWarnings("unchecked")
	public DataTable batQcLb(final DataRow params) {
		// Returns the lots waiting for batch QC for the order. The result is an empty table when
		// no batch QC process can be found. The caller's params is written to along the way, for
		// example qc_wp_code, pre_mo_tpwp_id, mo_tpwp_id and the date window.
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","wp_code","is_sd"}, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wpCode = params.getString("wp_code");
		String isSd = params.getString("is_sd");
		//判断当前工序是否是批调qc，
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", orgCode);
        bsMoTpwpDataRow.setString("mo_code", moCode);
        bsMoTpwpDataRow.setString("wp_code", wpCode);
        bsMoTpwpDataRow.setLong("check_type", 1L);
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        DataRow bsWpDataRow = new DataRowImpl();
        bsWpDataRow.setString("model_code", "bs_wp");
        bsWpDataRow.setString("org_code", orgCode);
        bsWpDataRow.setString("wp_code", wpCode);
        bsWpDataRow.setLong("check_type", 1L);
        bsWpDataRow = checkHelper.checkData(bsWpDataRow);
        
        //当前登录工序不是批调qc则自动计算出下一道批调qc并赋值当前工序
        DataRow currentBatQcDataRow = null;
        // When the logged-in process is itself a batch QC it is used directly. qc_wp_code is put
        // into params because the sdcl queries bind :qc_wp_code from params.
        if("y".equals(bsMoTpwpDataRow.getString("is_bat_qc"))) {
        	currentBatQcDataRow = bsMoTpwpDataRow;
    		params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
        }else {
        	// The flag is set before nextBatQc receives params.
        	params.setString("current_is_bat_qc","n");
        	currentBatQcDataRow = this.nextBatQc(params);//计算下一道批调qc
        	if (currentBatQcDataRow != null) {
    			params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
        	}
        }
        // No batch QC process at or after this one means there is nothing to scan, so an empty
        // table is returned rather than null.
        if(null == currentBatQcDataRow){
            return new DataTable();
        }
        
        DataRow qcWpDataRow = new DataRowImpl();
        qcWpDataRow.setString("model_code", "bs_wp");
        qcWpDataRow.setString("org_code", orgCode);
        qcWpDataRow.setString("wp_code", currentBatQcDataRow.getString("wp_code"));
        qcWpDataRow.setLong("check_type", 1L);
        qcWpDataRow = checkHelper.checkData(qcWpDataRow);
        List<DataRowImpl> bsMoTpwpForms = this.mesLbScanCheckService.getWpList(orgCode, moCode);
        List<DataRowImpl> tpstruList = this.mesLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        // The branch below depends on whether a previous reported non-rnd process exists. Only its
        // first element is used afterwards.
        List<DataRowImpl> prevClctNotRndWps = this.mesLbScanCheckService.getPrevClctNotRndWps(0, moCode, currentBatQcDataRow.getString("wp_code"), "y", tpstruList);
        if(prevClctNotRndWps.size() == 0){// 没有上一道扫描汇报的非研磨工序
        	if ("n".equals(isSd)) { // 非半成品
                String sql=" select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name\n"
                		+ "from mes_mo_lb m \n"
                		+ "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n"
                		+ "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n"
                		+ "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n"
                		+" left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                		+ "where \n"
                		+ " tf.global_id is null and m.wp_rs = 1 \n";

                	sql = sql + "\tand m.next_mo_tpwp_id =:mo_tpwp_id \n";
                sql=sql+"   and m.is_chg_lb = 'n' \n   and m.lb_qty <> 0 \n"+
                "\tand m.org_code =:org_code  \n\tand m.mo_code =:mo_code  \n\tand m.is_sdcl = 'n'  \n\tand m.is_wp_cmp = 'n' \n";
                // The bind source is currentBatQcDataRow, not params, so :mo_tpwp_id, :org_code
                // and :mo_code come from the row returned by checkData.
                DataTable dataTable = this.masterDaoHelper.select(sql, currentBatQcDataRow);
                // An empty result returns at once and skips the rnd query.
                if(dataTable.isEmpty()) {
                	return dataTable;
                }
                this.mesMoSdclLbNewList(dataTable, orgCode);
                // For each lb_code, mo_tpwp_id and rnd_grp row this sums lb_qty over every member
                // of the same rnd_grp whose is_rnd_cmp is 'y' or whose lot is already is_sdcl 'y',
                // across all processes of the order. For example, members with 10, 20 and 30 where
                // the first is complete and the second is sdcl give 30 on each row of that group.
                String sql2="select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ,sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty\n"
                		+ " from mes_mo_rndlb mmr\n"
                		+ " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.rnd_grp = mmr.rnd_grp\n"
                		+ "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n"
                		+" where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                // Binds :org_code and :mo_code from params.
                DataTable rndDataTable = this.masterDaoHelper.select(sql2, params);
                for (DataRow form : dataTable.getRows()) {
                    // wp_code and wp_name are overwritten with the logged-in process. In the
                    // branch further down, the batch QC process is used instead.
                    form.setString("wp_code", bsWpDataRow.getString("wp_code"));
                    form.setString("wp_name", bsWpDataRow.getString("wp_name"));
                    if(rndDataTable.isEmpty())
                    	continue;
                    // Matches on the lot's own lb_code and mo_tpwp_id. The first match wins, and
                    // the values go to rnd_cmp_qty and rnd_grp.
                    DataRow rndForm = rndDataTable.stream().filter(o -> o.getString("lb_code").equals(form.getString("lb_code")) 
                    		&& o.getString("mo_tpwp_id").equals(form.getString("mo_tpwp_id"))).findFirst().orElse(null);
                    if(rndForm == null)
                    	continue;
                    form.setNumeric("rnd_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                    form.setString("rnd_grp", rndForm.getString("rnd_grp"));
                }
                return dataTable;
            } else {
                 String sql=" select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp2.wp_code, wp2.wp_name,"+
                            " sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date\n"
                            + "  from mes_mo_sdcl sd\n"
                            + "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n"
                            + "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n"
                            + "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n"
                            + "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n"
                            + "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n"
                            + "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n"
                            + "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n"
                            +" left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n"
                            + " where 1 = 1  ";
                 String lbName = "lb_code";
				// With cl_lev_type 2, sdlb becomes a subquery grouped by org_code, sdcl_code and
				// ext_lb_code. Each outer lot then joins once per sdcl instead of once per inner
				// lb row.
				if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {// 拆包质检，使用外包号进行查询
					lbName = "ext_lb_code";
					sql = sql.replace("mes_mo_sdcl_lb sdlb",
							" (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
				}                       		
                if("y".equals(isSd)) {//半成品
                	sql=sql+" and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                    sql = sql.replace("${lb_code}",lbName);// 质检类型为拆包质检，则需要使用外包号进行查询质检
                }
                DataTable dataTable = this.masterDaoHelper.select(sql, params);
                
                this.mesMoSdclLbNewList(dataTable, orgCode);
                
                return dataTable;
            }
        }else{// 存在上一道扫描汇报的非研磨工序
        	DataRow prevWp = prevClctNotRndWps.get(0);
        	if (prevWp.existsAndNotEmpty("par_wp_grp")) { // 有并批工序组
        		DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", params.getString("mo_code"));
                dataRow.setString("qc_mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                List<Integer> sdclStat = new ArrayList<>();
                sdclStat.add(1);
                sdclStat.add(2);
                // The list is expanded into the in (:sdcl_stat) clause.
                dataRow.setObject("sdcl_stat", sdclStat);
                String sql=" select sd.global_id,m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, wp2.wp_code, wp2.wp_name, "
                		+"sd.sd_cl_user, sd.sd_cl_date, vi_created_name.created_name sd_cl_name, sdlb.updated_by, sdlb.updated_date, vi_updated_name.updated_name\n"
                		+ "  from mes_mo_sdcl sd\n"
                		+ "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n"
                		+ "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n"
                		+ "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n"
                		+ "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n"
                		+ "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n"
                		+ "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n"
                		+ "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n"+
                		" left join vi_updated_name on sdlb.updated_by = vi_updated_name.user_code\n"+
                		" where m.is_sdcl = 'y' and sd.org_code =:org_code and sd.mo_code =:mo_code and sd.qc_mo_tpwp_id =:qc_mo_tpwp_id and sd.sdcl_stat in (:sdcl_stat) ";
                String lbName = "lb_code";
  				// This branch reads cl_lev_type from the batch QC row, and its grouped subquery is
  				// also limited to :org_code.
  				if (2 == currentBatQcDataRow.getInt("cl_lev_type")) {// 拆包质检，使用外包号进行查询
  					lbName = "ext_lb_code";
  					sql = sql.replace("mes_mo_sdcl_lb sdlb",
  							" (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb where org_code =:org_code group by org_code, sdcl_code, ext_lb_code ) sdlb ");
  				}        
  				// The placeholder is filled before the is_sd check. If is_sd is not "n", or
  				// par_wp_grp_type is neither 1 nor 2, this sdcl query is the one that runs.
  				sql = sql.replace("${lb_code}",lbName);// 质检类型为拆包质检，则需要使用外包号进行查询质检
                if("n".equals(isSd)) {
                	List<String> parWpGrpList = new ArrayList<>();
                	String parWpGrp = prevWp.getString("par_wp_grp");
                	// bsMoTpwpForms is narrowed to the processes sharing the previous process's
                	// par_wp_grp, and their ids are bound as :par_wp_grp_mo_tpwp_id.
                	bsMoTpwpForms = bsMoTpwpForms.stream().filter(m -> parWpGrp.equals(m.getString("par_wp_grp"))).collect(Collectors.toList());
                	for (DataRow temp : bsMoTpwpForms) {
                		parWpGrpList.add(temp.getString("mo_tpwp_id"));
                	}
                	dataRow.setObject("par_wp_grp_mo_tpwp_id", parWpGrpList);
                	// Type 1 keeps a lot only if it has one open mes_mo_lbwp_uno row (no
                	// mes_mo_lbcl_dt) for every process in the group. For example, a group of 3
                	// processes needs count(*) = 3.
                	if (prevWp.getInt("par_wp_grp_type")==1) { // 并批同批
                		sql="select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name\n"
                        		+ " from mes_mo_lb m\n"
                        		+ " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id\n"
                        		+ " left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code\n"
                        		+ " left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code\n"
                        		+ " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                        		+ "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' and m.is_sdcl = 'n' and m.is_chg_lb = 'n' and m.wp_rs = 1 and tf.global_id is null and m.lb_qty <> 0"
                        		+ " and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 "
                        		+ "and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) "
                        		+ "and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) "
                        		+ "and m.lb_code = mmlu.lb_code group by lb_code having count(*) = "+parWpGrpList.size() + ")";
                	} else if (prevWp.getInt("par_wp_grp_type")==2){
                		// Type 2 keeps a lot that sits at one of the group processes and has
                		// exactly one open record among them. For ids A and B this builds " and
                		// (m.mo_tpwp_id = 'A' or m.mo_tpwp_id = 'B' )". The isBlank check only
                		// adds " and (" on the first pass.
                		String fixSql = "";
                		int index = 1;
                		for (String moTpwpId : parWpGrpList) {
                			if (StringUtils.isBlank(fixSql))
                				fixSql += " and (";
                			if (index == 1) {
                				fixSql += "m.mo_tpwp_id = '"+moTpwpId+"'";
                			} else {
                				fixSql += " or m.mo_tpwp_id = '"+moTpwpId+"'";
                			}
                			index++;
                		}
                		fixSql += " )";
                		sql="select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name\n"
                        		+ " from mes_mo_lb m\n"
                        		+ " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id\n"
                        		+ " left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code\n"
                        		+ " left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code\n"
                        		+ " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                        		+ "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' and m.is_sdcl = 'n' and m.is_chg_lb = 'n' and m.wp_rs = 1 and m.lb_qty <> 0"
                        		+ " and tf.global_id is null " + fixSql
                        		+" and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 "
                        		+ "and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) "
                        		+ "and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) "
                        		+ "and m.lb_code = mmlu.lb_code group by lb_code having count(*) = 1)";
                	}
                }
                // dataRow supplies every bind name used by the sdcl query and by both group
                // queries.
                DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
                
                this.mesMoSdclLbNewList(dataTable, orgCode);
                
                // Unlike the non-sd query above, the self join also matches mo_tpwp_id, so the sum
                // only counts group members at the same process.
                String sql2="select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ,sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty "
                		+" from mes_mo_rndlb mmr\n"
                		+" left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.rnd_grp = mmr.rnd_grp\n"
                		+"  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n"
                		+" where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                DataTable rndDataTable = this.masterDaoHelper.select(sql2, params);
                for (DataRow form : dataTable.getRows()) {
                	if(rndDataTable.isEmpty())
                    	continue;
                	// currentBatQcDataRow is assigned more than once above, so it is not
                	// effectively final, and the lambda below needs this final copy to capture it.
                	DataRow finalCurrentBatQcDataRow = currentBatQcDataRow;
                	DataRow rndForm = rndDataTable.stream().filter(o -> o.getString("lb_code").equals(form.getString("lb_code")) 
                			&& o.getString("mo_tpwp_id").equals(finalCurrentBatQcDataRow.getString("mo_tpwp_id"))).findFirst().orElse(null);
                    if(rndForm == null)
                    	continue;
                    form.setNumeric("mes_rndgrp_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                    form.setString("mes_rndgrp_code", rndForm.getString("rnd_grp"));
                }
                return dataTable;
        	} else {
                String sql=" select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp1.wp_code, wp1.wp_name, "
                		+"sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date\n"+
                            "  from mes_mo_sdcl sd\n"
	                		+ "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n"
	                		+ "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n"
	                		+ "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n"
	                		+ "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n"
	                		+ "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n"
	                		+ "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n"
	                		+ "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n"+
	                		" left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n"+
	                            " where 1 = 1  ";
                 String lbName = "lb_code";
				if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {// 拆包质检，使用外包号进行查询
					lbName = "ext_lb_code";
					sql = sql.replace("mes_mo_sdcl_lb sdlb",
							" (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
				}                       		
                if("y".equals(isSd)) {//半成品
                	sql=sql+" and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                    sql = sql.replace("${lb_code}",lbName);// 质检类型为拆包质检，则需要使用外包号进行查询质检
                }else if("n".equals(isSd)) {
                	if(prevClctNotRndWps.size()>0) {
						// Processes from getNextRndWps after the previous process are added to the
						// previous list, except the batch QC itself, so lots sitting at them are
						// also picked up.
						List<DataRowImpl> rndWpList = this.mesLbScanCheckService.getNextRndWps(0, moCode, prevClctNotRndWps.get(0).getString("wp_code"), "y", tpstruList);
						for(DataRowImpl rndWp : rndWpList) {
							if(!rndWp.getString("mo_tpwp_id").equals(currentBatQcDataRow.getString("mo_tpwp_id"))){
								prevClctNotRndWps.add(rndWp);
							}
						}
					}
                	if(prevClctNotRndWps.size() == 0)
                		return null;
                	List<DataRowImpl> lastWpList = bsMoTpwpForms.stream().filter(bsMoTpwp->"y".equals(bsMoTpwp.getString("is_last_wp"))).collect(Collectors.toList());
                	List<String> lastWpIdList = lastWpList.stream().map(lastWp->lastWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                	List<String> preMoTpwpIds = prevClctNotRndWps.stream().map(bsMoTpwp->bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                	params.setObject("pre_mo_tpwp_id", preMoTpwpIds);
                	params.setString("mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                    // Only lots created from 180 days before to 1 day after the database server
                    // time are read. The clock comes from getServerDateTime, not from the JVM.
                    params.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                    params.setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
                	sql=" select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name  \n"
                    		+ "from mes_mo_lb m \n"
                    		+ "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n"
                    		+ "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n"
                    		+ "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n"
                    		+" left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n"
                    		+ "where \n"
                    		+ " tf.global_id is null and m.wp_rs = 1 and m.lb_qty <> 0\n"
                    		+ "\tand (m.mo_tpwp_id in (:pre_mo_tpwp_id) or m.next_mo_tpwp_id =:mo_tpwp_id) \n"
                    		+ " and m.org_code =:org_code\n"
                    		+ " and m.is_chg_lb = 'n'\n"
                    		+ " and m.mo_code =:mo_code\n"+
                    		" and m.is_sdcl = 'n'\n"+
                    		" and m.created_date between :before_date and :after_date\n";
                	// is_wp_cmp = 'n' is added when the batch QC is not a last process. It is also
                	// added when it is a last process but no last process has is_rnd_wp_type 2.
                	// The two conditions exclude each other, so the clause is added at most once.
                	// Completed lots stay visible only for a last process with a type 2 last
                	// process.
                	if(!lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id")))
                		sql+=" and m.is_wp_cmp = 'n'";
                	List<DataRowImpl> lastRndWpList = lastWpList.stream().filter(lastWp->lastWp.getInt("is_rnd_wp_type")==2).collect(Collectors.toList());
                	if(lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id")) && lastRndWpList.size() == 0)
                		sql+=" and m.is_wp_cmp = 'n'";
                    DataTable dataTable = this.masterDaoHelper.select(sql, params);
                    if(dataTable.isEmpty())
                    	return dataTable;
                    this.mesMoSdclLbNewList(dataTable, orgCode);
                    String sql2="select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ,sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty "
                    		+ " from mes_mo_rndlb mmr\n"
                    		+ " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.rnd_grp = mmr.rnd_grp\n"
                    		+ "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n"
                    		+" where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                    DataTable rndDataTable = this.masterDaoHelper.select(sql2, params);
                    for (DataRow form : dataTable.getRows()) {
                    	// Every row is labeled with the batch QC process, not with the process the
                    	// lot sits at.
                    	form.setString("wp_code", qcWpDataRow.getString("wp_code"));
                        form.setString("wp_name", qcWpDataRow.getString("wp_name"));
                        if(rndDataTable.isEmpty())
                        	continue;
                        DataRow finalCurrentBatQcDataRow = currentBatQcDataRow;
                        DataRow rndForm = rndDataTable.stream().filter(o -> o.getString("lb_code").equals(form.getString("lb_code")) 
                        		&& o.getString("mo_tpwp_id").equals(finalCurrentBatQcDataRow.getString("mo_tpwp_id"))).findFirst().orElse(null);
                        if(rndForm == null)
                        	continue;
                        form.setNumeric("mes_rndgrp_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                        form.setString("mes_rndgrp_code", rndForm.getString("rnd_grp"));
                    }
                    return dataTable;

                }
                // Reached for is_sd "y". :qc_wp_code was put into params earlier from the batch QC
                // row.
                DataTable dataTable = this.masterDaoHelper.select(sql, params);
                this.mesMoSdclLbNewList(dataTable, orgCode);
                return dataTable; 
        	}           
        }
    }
}
