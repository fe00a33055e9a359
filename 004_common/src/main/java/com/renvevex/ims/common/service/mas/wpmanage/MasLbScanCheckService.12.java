package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasJobWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Validates a production order's route before a batch scan is reported. checkMoWp reads and writes
 * the shared mesWpContext row. It either throws BusinessException or leaves the resolved step,
 * work unit, device and related steps in the context.
 */
@Service
public class MasLbScanCheckService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MasJobWorkService masJobWorkService;

    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Check whether the production order process route data is correct.
     *
     * @param mesWpContext The report page shares data related entities with the back end.
     */
    public void checkMoWp(DataRow mesWpContext) {

        if (mesWpContext.existsAndNotEmpty("wp_code") && mesWpContext.notExistsOrIsEmpty("wp_info")) {
            // 根据工序获取工序信息
            DataRow wpInfo = getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
        }

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

        if (null == lbInfo) {
            return;
        }

        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow lbwpInfo = null;
        DataRow wpInfo = null;
        List<DataRowImpl> mesMoLbwpUnoList = getMesMoLbwpUnos(moInfo, curLbDataTable);
        // 需要报废批次
        List<DataRow> scrapLbAcross=new ArrayList<>();

        List<DataRowImpl> nextWpList = new ArrayList<>();
        for (DataRow lbForm : curLbDataTable.getRows()) {
            if (lbForm.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbForm.getString("isrp_tpwp"))) {
                lbForm.setString("is_pack", "y");

                DataRow wpRow = null;
				if(mesWpContext.existsAndNotEmpty("wp_code")) {
					wpRow = masReportWorkPublicFunService.getLbNextWp(lbForm, mesWpContext.getString("wp_code"));
				}
				else {
					wpRow = masReportWorkPublicFunService.getLbNextWp(lbForm, null);
				}
                wpRow.setString("org_code", lbForm.getString("org_code"));
                wpRow.setString("mo_code", lbForm.getString("mo_code"));
                DataRow wp = checkHelper.checkData("bs_mo_tpwp_mas", wpRow, 1L);
                wpRow.addAll(wp);
                
                // A packing row only seeds nextWpList while the list is still empty. Later packing
                // rows neither replace it nor narrow it, and later ordinary batches intersect with
                // it.
                if (nextWpList.isEmpty())
                {
                	List<DataRowImpl> newList = new ArrayList<>();
                	newList.add((DataRowImpl) wpRow);
                	nextWpList = newList;
                }
                // Packing rows skip every check below, including the zero-quantity checks and the
                // lbwp_info assignment.
                continue;
            }

            // Checks apply only at wp_rs 0. ng_judge_type 3 is the scrap plan, per the comment
            // further down.
            if (lbForm.getInt("wp_rs") == 0) {
                if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO) && lbForm.getInt("ng_judge_type") == 3) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1059", new Object[]{lbForm.getString("lb_code")}));
                }
                if (lbForm.getInt("ng_judge_type") == 4) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1112", new Object[]{lbForm.getString("lb_code")}));
                }
            }
            // A zero-quantity batch always fails here. The message is 0821 if some route step
            // creates this batch type, else 0817. Order and org come from the context, not the
            // batch.
            if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("new_lbtype_code", lbForm.getString("lbtype_code"));
                String sql = "select global_id from bs_mo_tpwp\n"
                        + " where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:new_lbtype_code";
                DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if(null != bsMoTpwpDataRow)
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821",  new Object[]{lbForm.getString("lb_code")}));
                }
                else
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",  new Object[]{lbForm.getString("lb_code")}));
                }
            }

            // 转换生成的批次必须有原批次
            if(isTfLb(moTpwpList, lbForm))
            {
                // Only a present-but-empty src_lb_code fails; a missing key passes.
                if(lbForm.existsAndIsEmpty("src_lb_code"))
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", new Object[]{lbForm.getString("lb_code")}));
                }

            }
            List<DataRowImpl> lbNextWpList = new ArrayList<>();

            // When unbinding into new_lb_code, the new batch's mo_tpwp_id and wp_rs replace the
            // scanned batch's values. The step lookup below then follows the new batch.
            if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
				if (lbForm.existsAndNotEmpty("new_lb_code")) {
					if (!mesWpContext.existsAndNotEmpty("wp_code")) {
						// 字段%s1是不能为空.
						throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
								new Object[] { messageHelper.getColumn("wp_code") }));
					}
					
		            DataRow dataRow = DataRowImpl.create();
		            dataRow.setString("org_code", mesWpContext.getString("org_code"));
		            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
		            dataRow.setString("lb_code", lbForm.getString("new_lb_code"));
		            dataRow.setDate("before_date", moInfo.getDate("created_date"));
		            // created_date is bounded from the order's creation to one day past server
		            // time. The same window is used for every batch-level table below.
		            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, org_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code,  is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, remark from mes_mo_lb\n"
									+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
					DataRow newLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
					if (null == newLbDataRow) {
						throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
								new String[] { "org_code", "mo_code", "lb_code" }));
					}
					lbForm.setObject("outer_lb_info", newLbDataRow);
					lbForm.setString("mo_tpwp_id", newLbDataRow.getString("mo_tpwp_id"));
					lbForm.setInt("wp_rs", newLbDataRow.getInt("wp_rs"));
				}

            }
            // lbwpInfo is declared outside the loop and never reset. A batch whose mo_tpwp_id is
            // not in moTpwpList therefore keeps the previous batch's step. The bs_mo_tpwp_alter
            // fallback and its 0819 error only run while no earlier batch has resolved a step.
            if (lbForm.existsAndNotEmpty("mo_tpwp_id")) {
            	
            	List<DataRow> findByMoTpwpId=moTpwpList.stream().filter(w->w.getString("mo_tpwp_id").equals(lbForm.getString("mo_tpwp_id"))).collect(Collectors.toList());

            	if (findByMoTpwpId!=null&&findByMoTpwpId.size()>0) {            		
            		lbwpInfo =  findByMoTpwpId.get(0);
            	}

            	if (null == lbwpInfo) {

      			   DataRow dataRow = DataRowImpl.create();
                   dataRow.setString("org_code", mesWpContext.getString("org_code"));
                 
                   dataRow.setString("mo_tpwp_id", lbForm.getString("mo_tpwp_id")); 
                   String sql = "select mo_tpwp_alter_id, alter_type, tp_code, tp_seq, mo_tpwp_id, org_code, mo_code, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark from bs_mo_tpwp_alter where org_code =:org_code and mo_tpwp_id =:mo_tpwp_id";
                   DataTable dataTable = masterDaoHelper.select( sql, dataRow);
                   if(dataTable.isNotEmpty())
                   {
                	   lbwpInfo = dataTable.get(0);
                   }

                   if (null == lbwpInfo) {
                       throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbForm.getString("lb_code")}));
                   }
                }
            }
            // The context keeps the first batch's step; later batches only set their own
            // lbwp_info.
            if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
                mesWpContext.setObject("lbwp_info", lbwpInfo);
            }

            lbForm.setObject("lbwp_info", lbwpInfo);
            
            List<DataRowImpl> mesMoLbwpUnos = mesMoLbwpUnoList.stream()
                    .filter(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code").equals(lbForm.getString("lb_code")))
                    .collect(Collectors.toList());
            lbNextWpList = getLbWps(mesWpContext, lbForm, mesMoLbwpUnos);

            lbNextWpList = fillNextParWpGrpWps(lbForm, lbNextWpList, moTpwpList, mesMoLbwpUnos);
            if (lbNextWpList == null || lbNextWpList.size()< 1) {
                // 批次没有获取到下工序
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbForm.getString("lb_code")}));
            }
            // With wp_code given, each batch on its own must offer that step, before any
            // intersection.
            if (mesWpContext.existsAndNotEmpty("wp_code") && lbNextWpList.size() > 0) {
                final List<DataRow> findByWpCode=lbNextWpList.stream().filter(b->b.getString("wp_code").equals(mesWpContext.getString("wp_code"))).collect(Collectors.toList());
                if(findByWpCode == null ||findByWpCode.size() < 1) {
                    List<String> nextWpCodeList = lbNextWpList.stream()
                            .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name")).collect(Collectors.toList());

                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                                    lbForm.getString("lb_code"), nextWpCodeList
                    }));
                }
            }

            // 多个批次时取各批次下工序的交集
            if (nextWpList.size() < 1) nextWpList = lbNextWpList;
            else{
                // Next steps of several batches are intersected by mo_tpwp_id. For example, ids
                // {A,B} and then {B,C} leave {B}. The surviving rows are taken again from
                // moTpwpList, so fields carried only by the per-batch rows are not kept.
                List<String> beforeMoTpwpIdList = nextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                List<String> afterMoTpwpIdList = lbNextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                beforeMoTpwpIdList.retainAll(afterMoTpwpIdList);
                if(beforeMoTpwpIdList.size() > 0){
                    nextWpList = moTpwpList.stream().filter(bsMoTpwp -> beforeMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                }
                else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                            lbForm.getString("lb_code"), "[]"
                    }));
                }
            }
        }

        List<String> nextWpCodeList = nextWpList.stream()
                .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name")).collect(Collectors.toList());

        if (mesWpContext.existsAndNotEmpty("wp_code") ) {
            final List<DataRow> findByWpCode=nextWpList.stream().filter(b->b.getString("wp_code").equals(mesWpContext.getString("wp_code"))).collect(Collectors.toList());
            if(findByWpCode == null ||findByWpCode.size() < 1) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                                lbInfo.getString("lb_code"), nextWpCodeList
                }));
            }
            wpInfo=findByWpCode.get(0);
        }
        else {
            // Without wp_code the lowest seq wins. An empty cur_lbs leaves nextWpList empty, and
            // get(0) then throws.
            if(nextWpList.size() > 1) {
                //报工扫描批次没有传入工序时,获取工序排序最小的工序
                wpInfo = nextWpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            } else {
                wpInfo = nextWpList.get(0);
            }
        }

        if (wpInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
        }
        // wp_kind comes from the order route master first, else from the step master.
        if(wpInfo.notExistsOrIsEmpty("wp_kind"))
        {
            DataRow row = checkHelper.checkData("bs_mo_tpwp_mas", wpInfo, 0L);
            if(null != row)
            {
                wpInfo.setInt("wp_kind", row.getInt("wp_kind"));
            }
            else
            {
                DataRow wp = checkHelper.checkData("bs_wp_mas", wpInfo, 0L);
                wpInfo.setInt("wp_kind", wp.getInt("wp_kind"));
            }
        }
        // On the first step of an order with mo_stat 5 outside a related order, mesp0075 = 1 sets
        // production_confirm and returns early. That skips every check below. Any other value
        // throws 0823.
        if ("y".equals(wpInfo.getString("is_first_wp"))&&moInfo.getInt("mo_stat")==5&&!checkMoInRelMo(moInfo)) {
            Integer mesP0075 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
                        "mesp0075", false);
            if(mesP0075.intValue() == 1) {
            	mesWpContext.setString("production_confirm", "y");
            	return;
            }else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0823", new Object[]{moInfo.getString("mo_code")}));
            }
        }

        List<DataRow> bsMoLbStdaccList=selectByMoAndWpBySplit(moInfo.getString("org_code"),moInfo.getString("mo_code"),wpInfo.getString("mo_tpwp_id")); 
        wpInfo.setObject("acc_lbs",bsMoLbStdaccList);

        // For wp_type 1 a transfer step always throws. The message is 1152 when the step's std
        // quantity exceeds the order's, where a missing order value counts as 0, else 1151.
        if(mesWpContext.existsAndNotEmpty("wp_type") && 1 == mesWpContext.getInt("wp_type")){
            if("y".equals(wpInfo.getString("is_tf_lb"))){
                BigDecimal initLbQty = BigDecimal.ZERO;
                if (moInfo.existsAndNotEmpty("lb_stdqty")) {
                    initLbQty = moInfo.getNumeric("lb_stdqty");
                }
                BigDecimal tfLbQty = wpInfo.getNumeric("lb_stdqty");
                if(NumberUtils.greater(tfLbQty,initLbQty)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1152", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1151", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                }
            }
            if(wpInfo.existsAndNotEmpty("acc_lbs")){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1153", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
            if ("y".equals(wpInfo.getString("is_bat_qc"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1154", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }else if(1 == wpInfo.getInt("lbwp_dpart_type")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1155", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }else if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                 throw new BusinessException(messageHelper.getAsFormat("mes.msg.1156", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
           
        }
        //批量起始[lbwp_dpart_type=1]
        if (wpInfo.getInt("lbwp_dpart_type") == 1) {
            // On a start scan, each batch and each batch in its group goes through
            // checkHasFristScan.
            if(mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
	             DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
	             for(DataRow curLb: curLbs.getRows()) {
	                 checkHasFristScan(curLb, wpInfo);
	                 
	                 if(curLb.existsAndNotEmpty("grp_other_lbs")) {
		                 List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
		                 for(DataRow lbGrp:lbsGrpList) {
		                     checkHasFristScan(lbGrp, wpInfo);
		                 }
	                 }
	             }
            }
            //起始批量和结束批量都为空时,先取参数,再按物料和工序取工序参数
            if(wpInfo.existsAndIsEmpty("lbwp_min_dpart") && wpInfo.existsAndIsEmpty("lbwp_max_dpart") && wpInfo.getInt("lbwp_dpart_dtsrc") == 0) {
            	BigDecimal lbwpMinDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0086", false);
            	BigDecimal lbwpMaxDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0087", false);
            	String sqlBsWpparm = "select b.lbwp_max_dpart, b.lbwp_min_dpart from bs_wpparm b\n"
            			+ " where b.org_code =:org_code and b.prod_code =:prod_code and b.wp_code =:wp_code and b.tp_code is null";
            	DataRow dataRow = DataRowImpl.create();
            	dataRow.setString("org_code", mesWpContext.getString("org_code"));
            	dataRow.setString("prod_code", moInfo.getString("prod_code"));
            	dataRow.setString("wp_code", wpInfo.getString("wp_code"));
            	DataRow bsWpparmDataRow = masterDaoHelper.selectOne(sqlBsWpparm, dataRow);
            	if(null != bsWpparmDataRow && (bsWpparmDataRow.existsAndNotEmpty("lbwp_min_dpart") || bsWpparmDataRow.existsAndNotEmpty("lbwp_max_dpart"))) {
            		lbwpMinDpart = bsWpparmDataRow.getNumeric("lbwp_min_dpart");
            		lbwpMaxDpart = bsWpparmDataRow.getNumeric("lbwp_max_dpart");
            	}
            	wpInfo.setNumeric("lbwp_min_dpart", lbwpMinDpart);
            	wpInfo.setNumeric("lbwp_max_dpart", lbwpMaxDpart);
            }
            // Both bounds equal to zero after the fallback is rejected, so a batch window step
            // needs at least one limit.
            if (NumberUtils.equal(wpInfo.getNumeric("lbwp_min_dpart"), BigDecimal.ZERO) && NumberUtils.equal(wpInfo.getNumeric("lbwp_max_dpart"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1196",
                        new Object[]{wpInfo.getString("wp_code")}));
            }
        }
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // is_retest_wp is reset to "n" on every call, then set to "y" only if the step is in
        // retest_wps.
        mesWpContext.setString("is_retest_wp", "n");
        if (mesWpContext.existsAndNotEmpty("retest_wps")) {
            List<DataRow> retestWpList = mesWpContext.getObject("retest_wps", List.class);
            List<DataRow> findByBsMoTpwpId=retestWpList.stream().filter(b->b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByBsMoTpwpId.size()>0) {
                mesWpContext.setString("is_retest_wp", "y");
            }
        }

        //下一工序不良处理工序,选择不良处理下一工序
        if("y".equals(wpInfo.getString("is_ngdeal_wp")))
        {
            // These two writes must stay ahead of the select at 381, because that SQL binds
            // :pre_tp_seq from wpInfo itself. lbwpInfo here is whatever the batch loop left last:
            // the current step of the last batch that resolved one.
            wpInfo.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            mesWpContext.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            String sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
                            	 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
											+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n"
											+ "union all \n"
											+ "select wp_code, wp_name, tp_seq, rw from (\n"
											+ "select a.wp_code, b.wp_name, a.tp_seq, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n"
											+ "  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
											+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n"
											+ " left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n"
											+ " where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n"
											+ ") x where rw = 1";
			// With context wp_rs 0 only the is_pre_pass 'n' successors are candidates. Otherwise
			// the candidates are the passing successors up to pre_tp_seq plus the first collect
			// step after it (rw = 1).
			if(mesWpContext.getInt("wp_rs") == 0) {
				sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
						 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
									+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
			}
			DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
			// next_wp_code and next_wp_name are only filled when exactly one candidate exists.
			// With several candidates the caller must pass next_tpwp_code.
			if(dataTable.size()==1)
	        	{
	        	    mesWpContext.setString("next_wp_code", dataTable.get(0).getString("wp_code"));
	        	    mesWpContext.setString("next_wp_name", dataTable.get(0).getString("wp_name"));
	        	}
			if(mesWpContext.existsAndNotEmpty("next_tpwp_code"))
            {
                if(dataTable.isEmpty())
                {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined",new Object[] {messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
                List<DataRow> temp=dataTable.stream().filter(pointWp -> pointWp.getString("wp_code").equals(mesWpContext.getString("next_tpwp_code"))).collect(Collectors.toList());
                if(temp.size()==0)
                {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined",new Object[] {messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
                DataRow nextWp = temp.get(0);
                DataRow finalNextWp = nextWp;
                // The chosen next step must match a route row on both wp_code and tp_seq,
                // otherwise 0859.
                temp=moTpwpList.stream().filter(bsMoTpwp -> finalNextWp.getString("wp_code").equals(bsMoTpwp.getString("wp_code")) && finalNextWp.getLong("tp_seq") == bsMoTpwp.getLong("tp_seq")).collect(Collectors.toList());
                if(temp.size() == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0859", new Object[]{mesWpContext.getString("next_tpwp_code")}));
                }
                nextWp=temp.get(0);
                mesWpContext.setObject("next_wp_info", nextWp);
            }
        }

        //返回工序
        mesWpContext.setObject("wp_info", wpInfo);
        mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));
        mesWpContext.setString("wp_name", wpInfo.getString("wp_name"));

        //工序[is_clct_wp='n']时,不能采集工序!
        if ("n".equals(wpInfo.getString("is_clct_wp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0826", new Object[]{wpInfo.getString("wp_code")}));
        }
        
        //判断是否是最后一道分层抽检判定工序
        boolean isLastRndWp = false;
        // Only the lowest-seq is_last_wp step is used. isLastRndWp later lets completed batches
        // pass at 605.
        if((wpInfo.getInt("is_rnd_wp_type") == 2) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            List<DataRow> lastWps = moTpwpList.stream().filter(w -> "y".equals(w.getString("is_last_wp"))).collect(Collectors.toList());
            if(lastWps != null && lastWps.size() > 0) {
            	DataRow lastWp = null;
            	if(lastWps.size() > 1) {
            		lastWp = lastWps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            	} else {
            		lastWp = lastWps.get(0);
            	}

                List<DataRowImpl> nextRndWps = getNextRndWps(0, mesWpContext.getString("mo_code"), lastWp.getString("wp_code"), "y", moTpstruList);
                if(nextRndWps != null && nextRndWps.size() > 0) {
                	List<DataRow> findById = nextRndWps.stream().filter(n-> n.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
                	isLastRndWp =  findById != null && findById.size() > 0;
                }
            }
        }

        List<String> lbCodeList = curLbDataTable.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        // Codes are queried in chunks of 500 to keep each IN list bounded. For example, 1200 codes
        // make three queries.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        DataTable clDtDataTable = new DataTable();
        for (List<String> grp : grpList) {
            DataRow in = DataRowImpl.create();
            in.setObject("lb_code", grp);
            in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            in.setDate("before_date", moInfo.getDate("created_date"));
            in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String clDtSql = "select mmld.lb_code from mes_mo_lbcl_dt mmld\n"
										+ " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
					DataTable dataTable = masterDaoHelper.select(clDtSql, in);

            clDtDataTable.addRows(dataTable.getRows());
        }

        for (DataRow curLb : curLbDataTable.getRows()) {

            // Batches flagged is_check skip every per-batch check in this loop, including
            // is_lb_cl.
            if(curLb.existsAndNotEmpty("is_check") && "y".equals(curLb.getString("is_check"))) {
                continue;
            }

            final List<DataRow> temp =clDtDataTable.stream().filter(m-> m.getString("lb_code").equals(curLb.getString("lb_code"))).collect(Collectors.toList());
            curLb.setString("is_lb_cl", temp.size()>0 ? "y" : "n");

            // Batch groups are not allowed when the step already has acc_lbs or when new batches
            // exist.
            if(wpInfo.existsAndNotEmpty("acc_lbs") && curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> accLbs=wpInfo.getObject("acc_lbs",List.class);
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                if(accLbs.size()>0 && lbsGrpList.size()>0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0827", new Object[]{wpInfo.getString("wp_code")}));
                }
            }

            if(mesWpContext.existsAndNotEmpty("new_lbs") && curLb.existsAndNotEmpty("grp_other_lbs")) {
                DataTable newLbDataTable=mesWpContext.getObject("new_lbs",DataTable.class);
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                if (newLbDataTable.isNotEmpty() && lbsGrpList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0828", new Object[]{wpInfo.getString("wp_code")}));
                }
            }

            // A batch with wp_rs 0 may only be reported at a bad-product handling step.
            if (curLb.getInt("wp_rs") == 0 && "n".equals(wpInfo.getString("is_ngdeal_wp"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0829", new Object[]{curLb.getString("lb_code")}));
            }

            if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                Integer mesp0108 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
							"mesp0108", false);
                if(null != mesp0108 && mesp0108 != 0) {

							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", wpInfo.getString("org_code"));
							dataRow.setString("mo_code", wpInfo.getString("mo_code"));
							dataRow.setString("lb_code", curLb.getString("lb_code"));
							dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							String sql = "select lbwp_id from mes_mo_lbwp\n"
											+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
							DataTable dataTable = masterDaoHelper.select(sql, dataRow);

							// mesp0108 caps the records per batch at this step. For example, with
							// 2, a batch that already has two records is rejected. A null or 0
							// value disables the cap.
							if (dataTable.size() >= mesp0108) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0893", new Object[]{curLb.getString("lb_code"), mesp0108}));
                    }

                }

            }

            // A final_rs 0 batch at a normal step needs a failing-branch successor.
            if (curLb.getInt("final_rs") == 0 && wpInfo.getString("is_ngdeal_wp").equals("n") && curLb.notExistsOrIsEmpty("lbwp_ng_judge_type"))
            {
                 List<DataRowImpl> bsMoTpwpDataRows = getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
                 if(bsMoTpwpDataRows == null || bsMoTpwpDataRows.size() < 1)
                 {
                     throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{curLb.getString("lb_code")}));
                 }
            }


            // Group members are checked against the scanned batch. Removal edits the grp_other_lbs
            // list held in the context.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                String curMoTpwpId = curLb.getString("mo_tpwp_id");
                String nextMoTpwpId = curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                    DataRow lbGrp = iterator.next();
                    
                    // Scrapped members are dropped at normal steps. Cross-layer ones are also
                    // collected for scrap_lb_across.
                    if(lbGrp.getInt("ng_judge_type")==3 && "n".contentEquals(wpInfo.getString("is_ngdeal_wp")))//批次不良处理方案==报废,不能报工
                    {
                    	//如果批次是跨层包的批次,则批次报废
                        if(lbGrp.existsAndNotEmpty("is_lb_across") && "y".equals(lbGrp.getString("is_lb_across"))) {
                            scrapLbAcross.add(lbGrp); 
                        }
                    	iterator.remove();
                        continue;
                    }
                    
                    if (NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                    	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",  new Object[]{lbGrp.getString("lb_code")}));
                    }

                    String curGrpMoTpwpId = lbGrp.getString("mo_tpwp_id");
                    String nextGrpMoTpwpId = lbGrp.getString("next_mo_tpwp_id");
                    // A different current or next step, or a different wp_rs, throws at normal
                    // steps. At bad-product handling steps the member is only dropped.
                    if (!curMoTpwpId.equals(curGrpMoTpwpId) || !nextMoTpwpId.equals(nextGrpMoTpwpId)) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            //批量组的当前工序和下一工序和主批次不一致
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                        }
                        iterator.remove();
                        continue;
                    }

                    int grpLbWpRs = lbGrp.getInt("wp_rs");
                    if (mainLbWpRs != grpLbWpRs) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            //批次组的当前工序产品状态和扫描的主批次不一致
                        	throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[]{lbGrp.getString("lb_grp")}));
                        }
                        iterator.remove();
                        continue;
                    }
                    
                    if(isTfLb(moTpwpList, lbGrp))
                    {
                        if(lbGrp.existsAndIsEmpty("src_Lb_code"))
                        {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", new Object[]{lbGrp.getString("lb_code")}));
                        }

                    }
                }
            }
            // Non-start scans need lbwp_pbdate. wp_rs must be 99 unless the step is a retest.
            if(wpInfo.getInt("lbwp_dpart_type") == 1 && (mesWpContext.notExists("is_start_lbwp") || "n".equals(mesWpContext.getString("is_start_lbwp")))){
            	//非起始扫描时,批量开始时间不能为空
	            checkHelper.checkDataRow(curLb, new String[]{"lbwp_pbdate"}, 3L);
               if (curLb.getInt("wp_rs") != 99 && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.1063", new Object[]{curLb.getString("lb_code")}));
               }
               //校验批量起始到现在的时间差(分钟)
               BigDecimal lbwpMinDpart = wpInfo.getNumeric("lbwp_min_dpart");
               BigDecimal lbwpMaxDpart = wpInfo.getNumeric("lbwp_max_dpart");
               
               long second = DateTimeUtils.betweenSecond(curLb.getDate("lbwp_pbdate"), masterDaoHelper.getServerDateTime());
               // Minutes elapsed are seconds / 60, cut down to QTY precision. For example, 930
               // seconds gives 15.5. With min 10 and max 15 the range text reads "10~15" and flag
               // ends false.
               BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
               boolean flag=true;
               String timeRange = "";
               // A bound of zero or null is ignored. With only a max set, the text is "<=max".
               // With only a min set, the text is ">=min".
               if(lbwpMinDpart != null && NumberUtils.greater(lbwpMinDpart, BigDecimal.ZERO)) {
            	   flag = NumberUtils.greaterEqual(timeGap, lbwpMinDpart);
            	   timeRange = ">=" + lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
               }
               if(lbwpMaxDpart != null && NumberUtils.greater(lbwpMaxDpart, BigDecimal.ZERO)) {
            	   if(StringUtils.isEmpty(timeRange)) {
            		   timeRange = "<=" + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            	   } else {
            		   timeRange = lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "~"  + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            	   }
            	   if(flag)
            	   flag =  NumberUtils.lessEqual(timeGap, lbwpMaxDpart);
               }
               // An out-of-window time only throws for final_rs 1. Otherwise flag is stored on
               // wpInfo, and each batch overwrites it, so the last batch's value remains.
               if(!flag && curLb.getInt("final_rs") == 1) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.0870", new Object[]{timeGap, timeRange}));
               }
               wpInfo.setObject("flag", flag);
            }
            boolean isUnBindLbwp = curLb.existsAndNotEmpty("is_unbind_lbwp") && curLb.getString("is_unbind_lbwp").contentEquals("y");
            // A completed batch is rejected unless this is a retest, the last sampling judge step,
            // or an unbind.
            if ("n".equals(mesWpContext.getString("is_retest_wp")) && "y".equals(curLb.getString("is_wp_cmp")) && !isLastRndWp && !isUnBindLbwp) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{curLb.getString("lb_code")}));
	        }

        }

        // Cross-order packed batches at a batch-QC step require every other order containing them
        // to use the same cl_lev_type at this step.
        if("y".equals(wpInfo.getString("is_bat_qc"))) {
            List<DataRowImpl> cpxPackLbList = curLbDataTable.stream().filter(curLb -> "y".equals(curLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            if(cpxPackLbList.size() > 0) {
                lbCodeList = cpxPackLbList.stream().map(cpxPackLb -> cpxPackLb.getString("lb_code")).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setObject("lb_code", lbCodeList);
				String sql = "select distinct mo_code from mes_mo_lb\n"
						+ " where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code)";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);

                if(dataTable.isNotEmpty()) {
                    List<String> moCodeList = dataTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
                    dataRow = DataRowImpl.create();
					dataRow.setString("org_code", moInfo.getString("org_code"));
					dataRow.setString("wp_code", wpInfo.getString("wp_code"));
					dataRow.setObject("mo_code", moCodeList);
					dataRow.setInt("cl_lev_type", wpInfo.getInt("cl_lev_type"));
					sql = "select distinct mo_code from bs_mo_tpwp\n"
							+ " where org_code =:org_code and mo_code in (:mo_code) and wp_code =:wp_code and cl_lev_type <>:cl_lev_type";
					dataTable = masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1109", new Object[]{dataTable.get(0).getString("mo_code"), wpInfo.getString("wp_code")}));
                    }
                }
            }
        }

        checkTransLbs(mesWpContext);
        mesWpContext.setObject("scrap_lb_across", scrapLbAcross);
        // 工作单元
        String wuCode = mesWpContext.getString("wu_code");
        // wuCode is replaced by the resolved work unit and used for all progress lookups below.
        DataRow wuInfo = getWuByWp(moInfo, wpInfo, wuCode);
        if (null != wuInfo) {
            wuCode = wuInfo.getString("wu_code");
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
            mesWpContext.setString("wu_name", wuInfo.getString("wu_name"));
        }
        else {
            // wu_name is cleared so an earlier value does not remain when no work unit resolves.
            mesWpContext.setString("wu_name", null);
        }

        // 设备
        DataRow devInfo = getDevByWu(wuInfo);
        if (null != devInfo) {
            mesWpContext.setObject("dev_info", devInfo);
            mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
        }

        // 作业组
        if (mesWpContext.existsAndNotEmpty("wc_code")) {
            DataRow wcInfo = checkHelper.checkData("bs_wc", mesWpContext, 9L);
            mesWpContext.setObject("wc_info", wcInfo);
        }

        if(mesWpContext.existsAndNotEmpty("team_code")) {
            DataRow teamInfo = checkHelper.checkData("bs_team", mesWpContext, 9L);
            mesWpContext.setObject("team_info", teamInfo);
        }

        // Job checks run only when is_check_wu is "y" and the order uses jobs.
        if("y".equals(mesWpContext.getString("is_check_wu"))) {
        if("y".equals(moInfo.getString("use_job"))&&mesWpContext.existsAndNotEmpty("convert_lb")&&"y".equals(mesWpContext.getString("convert_lb"))) {
            mesWpContext.setString("batch", "n");
            mesWpContext.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            masJobWorkService.checkJob(mesWpContext);
        }
        if("y".equals(moInfo.getString("use_job"))&&mesWpContext.existsAndNotEmpty("box_lb")&&"y".equals(mesWpContext.getString("box_lb"))) {
            mesWpContext.setString("batch", "n");
            mesWpContext.setString("rp_is_normal", "y");
            masJobWorkService.jobBoxLbCheck(mesWpContext);
        }
        if ("y".equals(moInfo.getString("use_job")) && mesWpContext.existsAndNotEmpty("report_work_type") && 8 == mesWpContext.getInt("report_work_type")) {
            mesWpContext.setString("batch", "n");
            mesWpContext.setString("scan_lb_code", "y");
            masJobWorkService.checkJob(mesWpContext);
        }
        }
        masTpwpQcCheck(mesWpContext);

        // FIFO is checked for non-transfer, non-batch-QC steps. Transfer steps are checked only
        // under job conversion with the work-unit check on.
        if ("n".equals(wpInfo.getString("is_tf_lb"))) {
            if ("n".equals(wpInfo.getString("is_bat_qc"))) {
                masReportWorkPublicFunService.checkLbFifo(moInfo, lbInfo, wpInfo, "n", null);
            }
        } else if ("y".equals(moInfo.getString("use_job")) && mesWpContext.existsAndNotEmpty("convert_lb")
                && "y".equals(mesWpContext.getString("convert_lb")) && "y".equals(mesWpContext.getString("is_check_wu"))) {
            masReportWorkPublicFunService.checkLbFifo(moInfo, lbInfo, wpInfo, "n", null);
        }

        // 检查订单工序生产
        List<DataRow> relationWpList = new ArrayList<>();
		DataRow bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, wuCode);
        // A missing progress row throws for cal_res_type 2 without a work unit and for every
        // cal_res_type 1 case. The message depends on whether a wu_code was entered.
        if (null == bsMoProgWpDataRow) {
        	if(moInfo.getInt("cal_res_type")==2&&null==wuInfo) {
        		throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wu_code")}));
        	}
        	else if(moInfo.getInt("cal_res_type")==1) {
        		if(null==wuInfo) {
	        		if(StringUtils.isBlank(wuCode)) {
	            		throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wu_code")}));
	            	}
	        		else {
            			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
	        		}
	        	}else {
        			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
	        	}
        	}
        }
        // The first step is rejected when its progress wp_stat is 4.
        if("y".equals(wpInfo.getString("is_first_wp"))&&bsMoProgWpDataRow.getInt("wp_stat")==4) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + wpInfo.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
        }
        
        notFirstWpProduction(mesWpContext);
        // The progress row is read again after notFirstWpProduction; everything below uses this
        // second read.
        bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, wuCode);
        checkWpProduction(mesWpContext);
        // production_confirm stops here, before checkMp and the post and related-step checks.
        if(mesWpContext.existsAndNotEmpty("production_confirm")&&"y".equals(mesWpContext.getString("production_confirm"))) {
        	return;
        }
        // 检查投产范围
        checkMp(mesWpContext);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
 		       // "-" is the work-unit key for progress without a work unit. The same value is
 		       // tested at 802.
 		       dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
        DataRow temp = getBsMoProgWpTotal(dataRow);
        bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
        bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));
        // wp_stat 1 is rejected for cal_res_type 1 outside phase_type 2, unless the order is in a
        // related order.
        if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && null != bsMoProgWpDataRow
                && bsMoProgWpDataRow.getInt("wp_stat") == 1) {
        	if(!checkMoInRelMo(moInfo)) {
           dataRow = new DataRowImpl();
           dataRow.setObject("wp_code", wpInfo.getObject("wp_code"));
           dataRow.setObject("wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
           String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "wp_code","wp_stat");
           throw new BusinessException(msg);
        }
        }

        // Bad-product handling steps check only themselves. Other steps also check their related
        // steps.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            relationWpList = getRelationWps(mesWpContext);
        }else{
            relationWpList.add(wpInfo);
        }
        mesWpContext.setObject("relation_wps", relationWpList);
        

		Integer mesP0123 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
				"mesp0123", false);
		// 同岗位多人报工时,检查当前用户是否为该岗位的上岗人员
		if (2 == mesP0123 && mesWpContext.notExistsOrIsEmpty("lbwp_src_type")) {
			can: {
				String sql = "select 1 from bs_mo_mn_post bm\n"
						+ " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
				if (!masterDaoHelper.hasData(sql, wpInfo))
					break can;
				String userCode = requestHelper.getUser().getUserCode();
				dataRow = DataRowImpl.create();
				dataRow.setString("org_code", mesWpContext.getString("org_code"));
				dataRow.setString("login_user_code", userCode);
				sql = "select em_code from bs_emp where org_code =:org_code and login_user_code =:login_user_code";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);

				boolean isError = false;
				if (dataTable.isEmpty())
					isError = true;
				if (!isError) {
					String emCode = dataTable.get(0).getString("em_code");
					sql = "select ml.pstld_user, ml.wu_code from mes_mo_post_ld ml\n"
							+ " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1 and ml.created_date between :before_date and :after_date";
					DataTable mesMoPostLdDataTable = masterDaoHelper.select( sql, wpInfo);
					DataRow finalBsMoProgWpDataRow = bsMoProgWpDataRow;
					List<DataRowImpl> curMesPostLdList = mesMoPostLdDataTable.stream()
							.filter(mesMoPostLd -> finalBsMoProgWpDataRow.getString("wu_code")
									.equals(mesMoPostLd.getString("wu_code")))
							.collect(Collectors.toList());
					if (curMesPostLdList.size() > 0) {
						List<DataRowImpl> otherMesPostLdList = curMesPostLdList.stream()
								.filter(mesMoPostLd -> !emCode.equals(mesMoPostLd.getString("pstld_user")))
								.collect(Collectors.toList());
						// Any open post on the same work unit held by another employee, or a user
						// with no employee record, raises 1203 or 1204.
						if (otherMesPostLdList.size() > 0)
							isError = true;
					}
				}
				if (isError) {
					if ("-".equals(bsMoProgWpDataRow.getString("wu_code")))
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1204", new Object[]{userCode,
								wpInfo.getString("wp_code")}));
					else
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1203", new Object[]{userCode,
								wpInfo.getString("wp_code"), bsMoProgWpDataRow.getString("wu_code")}));
				}
			}
		}
        
        
        for(DataRow bsMoTpwpDataRow: relationWpList) {
            if (bsMoTpwpDataRow.getString("wp_code").equals(wpInfo.getString("wp_code"))) {
	            if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && bsMoProgWpDataRow.getInt("wp_stat") == 1) {
	            	if(!checkMoInRelMo(moInfo)) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + bsMoTpwpDataRow.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
	            	}
	            }
	            
	            //检查工序产出批量
	            if(moInfo.getInt("mo_type")!= 3) {
	            	// Output batch checks are skipped for mo_type 3.
	            	checkProgWp(moInfo, wpInfo, curLbDataTable.getRows());
	            }
	        }else {
                // A related step's progress is found with its own work unit, but its totals are
                // read with the scanned step's wuCode.
                String wuCodeTemp=getWuByMoWp(bsMoTpwpDataRow);
            DataRow otherBsMoProgWpDataRow = getWpProg(moInfo, bsMoTpwpDataRow, wuCodeTemp);
            if (null == otherBsMoProgWpDataRow) {
            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", new Object[]{moInfo.getString("mo_code"),bsMoTpwpDataRow.getString("wp_code")}));
            }
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
            temp = getBsMoProgWpTotal(dataRow);
            otherBsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            otherBsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && otherBsMoProgWpDataRow.getInt("wp_stat") == 1) {
	            	if(!checkMoInRelMo(moInfo)) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + bsMoTpwpDataRow.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
	            	}
	            }

            //检查工序产出批量
            if(moInfo.getInt("mo_type")!= 3) {
            	checkProgWp(moInfo, bsMoTpwpDataRow, curLbDataTable.getRows());
            }
            }
        }
        // The draw check runs last, after all step and post checks have passed.
        checkWpDraw(moInfo, wpInfo);
    }
}
