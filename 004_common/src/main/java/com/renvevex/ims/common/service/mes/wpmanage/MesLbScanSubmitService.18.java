package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Undoes what lb_code gained at this wp for the mo: acclb binding, lbwp_uno and rndlb rows,
     * lbtime control, and the mes_mo_lb flags. Each query is limited to rows created between
     * lbInfo's before_date and after_date.
     */
    private void lbRecover(DataRow lbInfo, DataRow wpInfo, DataRow mesMoLbclDataRow, List<DataRowImpl> moTpwpList,
                           List<DataRowImpl> moTpstruList, List<DataRowImpl> lbwpDataRows){
        // Shared named parameters for the queries below. The date window comes from lbInfo, not
        // wpInfo.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",wpInfo.getString("org_code"));
        dataRow.setString("mo_code",wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        dataRow.setDate("before_date",lbInfo.getDate("before_date"));
        dataRow.setDate("after_date",lbInfo.getDate("after_date"));
        dataRow.setString("lb_code",lbInfo.getString("lb_code"));

        String sql = "select mo_acclb_id, lb_code, mo_tpwp_id, is_use from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and created_date between :before_date and :after_date";
        DataTable dataTable = masterDaoHelper.select(sql,dataRow);
        if(dataTable.isNotEmpty()){
            for(DataRow mesMoLbAcclbDataRow:dataTable.getRows()){
                DataRow updateMesMoLbAcclb = DataRowImpl.create();
                // Each update row pairs old_ keys carrying the values just read with plain keys
                // carrying the values to write.
                updateMesMoLbAcclb.setObject("old_mo_acclb_id",mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
                updateMesMoLbAcclb.setObject("old_lb_code",mesMoLbAcclbDataRow.getObject("lb_code"));
                updateMesMoLbAcclb.setObject("old_mo_tpwp_id",mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
                updateMesMoLbAcclb.setObject("old_is_use",mesMoLbAcclbDataRow.getObject("is_use"));
                updateMesMoLbAcclb.setString("lb_code",null);
                updateMesMoLbAcclb.setString("mo_tpwp_id",null);
                updateMesMoLbAcclb.setString("is_use","n");
                masterDaoHelper.updateTable("mes_mo_lb_acclb",updateMesMoLbAcclb);
            }
        }
        if(wpInfo.existsAndNotEmpty("par_wp_grp")){
            sql= "select lbwp_uno_id from mes_mo_lbwp_uno\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
            // These three keys are written into the caller's wpInfo row. The bs_mo_tpwp query
            // further down runs on wpInfo and needs before_date and after_date from here. Both
            // blocks test par_wp_grp, so removing this block breaks that query.
            wpInfo.setString("lb_code",lbInfo.getString("lb_code"));
            wpInfo.setDate("before_date",lbInfo.getDate("before_date"));
            wpInfo.setDate("after_date",lbInfo.getDate("after_date"));
            DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql,wpInfo);
            if(mesMoLbwpUnoDataTable.isNotEmpty()){
                List<DataRow> delList = new ArrayList<DataRow>(mesMoLbwpUnoDataTable.size());
                for(DataRow mesMoLbwpUno:mesMoLbwpUnoDataTable.getRows()){
                    DataRow delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_lbwp_uno_id",mesMoLbwpUno.getObject("lbwp_uno_id"));
                    delList.add(delDataRow);
                }
                masterDaoHelper.deleteTable("mes_mo_lbwp_uno",delList);
            }
        }
        // Completion flags are reset only when is_rnd_wp_type is 2 and rnd_wp_type is 1 or 2. A
        // flag that is not "y" gets no old_ key and is left unchanged.
        if(wpInfo.getInt("is_rnd_wp_type")==2 && (wpInfo.getInt("rnd_wp_type")==1 || wpInfo.getInt("rnd_wp_type")==2)){
            sql = "select rndlb_id, is_rndgrp_cmp, is_rnd_cmp, is_skip_rnd from mes_mo_rndlb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
            DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql,dataRow);
            if(null!=mesMoRndlbDataRow && ("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp")) || "y".equals(mesMoRndlbDataRow.getString("is_skip_rnd")))){
                DataRow updateDataRow = DataRowImpl.create();
                updateDataRow.setObject("old_rndlb_id",mesMoRndlbDataRow.getObject("rndlb_id"));
                if("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp"))){
                    updateDataRow.setObject("old_is_rnd_cmp",mesMoRndlbDataRow.getObject("is_rnd_cmp"));
                    updateDataRow.setObject("is_rnd_cmp","n");
                }
                if("y".equals(mesMoRndlbDataRow.getString("is_skip_rnd"))){
                    updateDataRow.setObject("old_is_skip_rnd",mesMoRndlbDataRow.getObject("is_skip_rnd"));
                    updateDataRow.setObject("is_skip_rnd","n");
                }
                masterDaoHelper.updateTable("mes_mo_rndlb",updateDataRow);
            }
        }
        String wpCode = wpInfo.getString("wp_code");
        if(wpInfo.existsAndNotEmpty("par_wp_grp")){
            sql = "select org_code, mo_code, seq, wp_code from bs_mo_tpwp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and created_date between :before_date and :after_date";
            DataTable bsMoTpwpDataTable = masterDaoHelper.select(sql,wpInfo);
            // This picks the lowest seq in the wp's par_wp_grp. For a group at seq 30 and 40, the
            // search starts from the seq 30 wp_code. With no rows in the window, get() throws
            // NoSuchElementException.
            DataRow firstParWp = bsMoTpwpDataTable.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            wpCode = firstParWp.getString("wp_code");
        }
        // Random wps are looked up from the first wp of the parallel group rather than the wp
        // passed in, so every group member finds the same following wps.
        List<DataRowImpl> nextRndWpList = mesLbScanCheckService.getNextRndWps(0,wpInfo.getString("mo_code"),wpCode,"y",moTpstruList);
        if(nextRndWpList.size()>0){
            for(DataRow rndWp:nextRndWpList){
                if(rndWp.getInt("rnd_wp_type")==1 || rndWp.getInt("rnd_wp_type")==2){
                    // Rows from getNextRndWps are changed in place and must already hold org_code,
                    // mo_code and mo_tpwp_id for this query.
                    rndWp.setDate("before_date",lbInfo.getDate("before_date"));
                    rndWp.setDate("after_date",lbInfo.getDate("after_date"));
                    rndWp.setString("lb_code",lbInfo.getString("lb_code"));
                    sql = "select rndlb_id from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
                    DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql,rndWp);
                    if(null!=mesMoRndLbDataRow){
                        DataRow del = DataRowImpl.create();
                        del.setObject("old_rndlb_id",mesMoRndLbDataRow.getObject("rndlb_id"));
                        masterDaoHelper.deleteTable("mes_mo_rndlb",del);
                    }
                }
            }
        }
        // Only control rows this wp actually set (ctrl_wp_rs not 0 and ctrl_lbwp_id present) are
        // reset to 0 with their dates cleared.
        sql = "select lbtime_id, ctrl_wp_rs, ctrl_lbwp_id\n" +
                " from mes_mo_lbtime\n" +
                " where org_code =:org_code and mo_code =:mo_code and ctrl_mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and ctrl_wp_rs <> 0 and ctrl_lbwp_id is not null and created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql,dataRow);
        if(dataTable.isNotEmpty()){
            List<DataRow> updateList = new ArrayList<DataRow>();
            for(DataRow mesMoLbTimeDataRow:dataTable.getRows()){
                DataRow update = DataRowImpl.create();
                update.setObject("old_lbtime_id",mesMoLbTimeDataRow.getObject("lbtime_id"));
                update.setObject("old_ctrl_wp_rs",mesMoLbTimeDataRow.getObject("ctrl_wp_rs"));
                update.setObject("old_ctrl_lbwp_id",mesMoLbTimeDataRow.getObject("ctrl_lbwp_id"));
                update.setDate("ctrl_wp_pbdate",null);
                update.setDate("ctrl_wp_pedate",null);
                update.setInt("ctrl_wp_rs",0);
                update.setString("ctrl_lbwp_id",null);
                updateList.add(update);
            }
            masterDaoHelper.updateTable("mes_mo_lbtime",updateList);
        }

        // lbtime rows that name this wp as the previous wp are deleted, not reset.
        sql = "select lbtime_id from mes_mo_lbtime\n" +
                " where org_code =:org_code and mo_code =:mo_code and pre_mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql,dataRow);
        if(dataTable.isNotEmpty()){
            List<DataRow> deleteList = new ArrayList<DataRow>();
            for(DataRow mesMoLbTimeDataRow:dataTable.getRows()){
                DataRow delete = DataRowImpl.create();
                delete.setObject("old_lbtime_id",mesMoLbTimeDataRow.getObject("lbtime_id"));
                deleteList.add(delete);
            }
            masterDaoHelper.deleteTable("mes_mo_lbtime",deleteList);
        }
        // The mes_mo_lb row is matched on org_code, mo_code and lb_code taken from lbInfo.
        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code",lbInfo.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code",lbInfo.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code",lbInfo.getObject("lb_code"));
        if("y".equals(lbInfo.getString("is_sdcl"))){
            updateMesMoLb.setObject("old_is_sdcl",lbInfo.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user",lbInfo.getObject("sd_cl_user"));
            updateMesMoLb.setString("is_sdcl","n");
            updateMesMoLb.setString("sd_cl_user",null);
            updateMesMoLb.setDate("sd_cl_date",null);
        }

        // This flag is kept on lbInfo so that mes_mo_lb_rp and the mes_lb_tp tree are deleted at
        // most once per lbInfo. Once the flag is set to "y", later calls still clear
        // rework_tp_code but skip the deletes.
        if(lbInfo.notExists("clear_rework_tp_code")){
            lbInfo.setString("clear_rework_tp_code","n");
        }
        if(mesMoLbclDataRow.getInt("cl_lau_type")==2 && lbInfo.existsAndNotEmpty("rework_tp_code")){
            updateMesMoLb.setObject("old_rework_tp_code",lbInfo.getObject("rework_tp_code"));
            updateMesMoLb.setString("rework_tp_code",null);
            if("n".equals(lbInfo.getString("clear_rework_tp_code"))){
                DataRow delDataRow = DataRowImpl.create();
                delDataRow.setObject("old_org_code",lbInfo.getObject("org_code"));
                delDataRow.setObject("old_mo_code",lbInfo.getObject("mo_code"));
                delDataRow.setObject("old_lb_code",lbInfo.getObject("lb_code"));
                masterDaoHelper.deleteTable("mes_mo_lb_rp",delDataRow);

                // Only a valid mes_lb_tp row in the window is removed. Its mes_lb_tpstru and
                // mes_lb_tpwp children are then found through the lb_tp_id of that selected row.
                sql = "select lb_tp_id from mes_lb_tp\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y' and created_date between :before_date and :after_date";
                DataRow mesLbTpDataRow = masterDaoHelper.selectOne(sql,dataRow);
                if(null!=mesLbTpDataRow){
                    delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_lb_tp_id",mesLbTpDataRow.getObject("lb_tp_id"));
                    masterDaoHelper.deleteTable("mes_lb_tp",delDataRow);

                    sql = "select lb_tpstru_id from mes_lb_tpstru where lb_tp_id =:lb_tp_id";
                    DataTable mesLbTpstruDataTable = masterDaoHelper.select(sql,mesLbTpDataRow);
                    if(mesLbTpstruDataTable.isNotEmpty()){
                        List<DataRowImpl> delList = new ArrayList<DataRowImpl>(mesLbTpstruDataTable.size());
                        for(DataRow mesLbTpstru:mesLbTpstruDataTable.getRows()){
                            DataRowImpl del = new DataRowImpl();
                            del.setObject("old_lb_tpstru_id",mesLbTpstru.getObject("lb_tpstru_id"));
                            delList.add(del);
                        }
                        masterDaoHelper.deleteTable("mes_lb_tpstru",delList);
                    }
                    sql = "select lb_tpwp_id from mes_lb_tpwp where lb_tp_id =:lb_tp_id";
                    DataTable mesLbTpwpDataTable = masterDaoHelper.select(sql,mesLbTpDataRow);
                    if(mesLbTpwpDataTable.isNotEmpty()){
                        List<DataRowImpl> delList = new ArrayList<DataRowImpl>(mesLbTpwpDataTable.size());
                        for(DataRow mesLbTpwp:mesLbTpwpDataTable.getRows()){
                            DataRowImpl del = new DataRowImpl();
                            del.setObject("old_lb_tpwp_id",mesLbTpwp.getObject("lb_tpwp_id"));
                            delList.add(del);
                        }
                        masterDaoHelper.deleteTable("mes_lb_tpwp",delList);
                    }
                }
                lbInfo.setString("clear_rework_tp_code","y");
            }
        }
        if("y".equals(lbInfo.getString("is_wp_cmp"))){
            updateMesMoLb.setObject("old_is_wp_cmp",lbInfo.getObject("is_wp_cmp"));
            updateMesMoLb.setString("is_wp_cmp","n");
        }

        if("y".equals(lbInfo.getString("is_tf_lb"))){
            updateMesMoLb.setObject("old_is_tf_lb",lbInfo.getObject("is_tf_lb"));
            updateMesMoLb.setString("is_tf_lb","n");
            if(lbInfo.existsAndNotEmpty("pallet_code")){
                updateMesMoLb.setObject("old_pallet_code",lbInfo.getObject("pallet_code"));
                updateMesMoLb.setString("pallet_code",null);
            }
            if("y".equals(lbInfo.getString("is_cpx_pack"))){
                updateMesMoLb.setObject("old_is_cpx_pack",lbInfo.getObject("is_cpx_pack"));
                updateMesMoLb.setString("is_cpx_pack","n");
            }
        }
        if(mesMoLbclDataRow.getInt("cl_lau_type")==2 && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")){
            updateMesMoLb.setObject("old_next_mo_tpwp_id",lbInfo.getObject("next_mo_tpwp_id"));
            updateMesMoLb.setString("next_mo_tpwp_id",null);
        }
        if(mesMoLbclDataRow.getInt("cl_lau_type")==2 && lbInfo.existsAndNotEmpty("next_wp_code")){
            updateMesMoLb.setObject("old_next_wp_code",lbInfo.getObject("next_wp_code"));
            updateMesMoLb.setString("next_wp_code",null);
        }

        if(lbInfo.existsAndNotEmpty("cur_wvalue")){
            updateMesMoLb.setObject("old_cur_wvalue",lbInfo.getObject("cur_wvalue"));
            updateMesMoLb.setString("cur_wvalue",null);
        }

        boolean update = false;
        // Full restore happens only when this wp is the cle_mo_tpwp_id of mesMoLbclDataRow.
        // Otherwise only the changed-lbtype case at the end applies.
        if(wpInfo.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
            List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
            if(mesMoLbwpDataRows.size()==0){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
            if("y".equals(wpInfo.getString("is_tf_lb"))){
                // The lbtype already equals new_lbtype_code, so the type change made at this wp is
                // reverted instead of restoring from a previous wp.
                if(wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))){
                    tflbRecover(updateMesMoLb,lbInfo);
                    commonlbRecover(updateMesMoLb,lbInfo);
                    update = true;
                }else{
                    DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                    // When lbwp_dpart_type is 1 and exactly two lbwp rows exist, the second one is
                    // used; in every other case the first.
                    if(1 == wpInfo.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size()==2){
                        mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
                    }
                    // A previous wp present means the lb's state is restored from that wp's lbwp
                    // row. A missing previous lbwp row raises mes.msg.0514.
                    if(mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")){
                        String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
                        List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(preMoTpwpId) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                        if(preMesMoLbwpDataRows.size()==0){
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                        }
                        DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
                        updateByMesMoLbwp(updateMesMoLb,lbInfo,preMesMoLbwpDataRow);
                        if(mesMoLbclDataRow.getInt("cl_lau_type")==2){
                            String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
                            List<DataRowImpl> preBsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId)).collect(Collectors.toList());
                            if(preBsMoTpwpList.size()>0){
                                DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
                                if(prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")){
                                    String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
                                    // If the previous wp belongs to a parallel group, next wps are
                                    // computed from the group's lowest-seq member.
                                    List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                                    prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                                }
                                List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"),"y",moTpstruList);
                                updateMesMoLb.setObject("old_next_wp_code",lbInfo.getObject("next_wp_code"));
                                // next_wp_code is set only when exactly one next wp exists and it
                                // has an empty par_wp_grp. Several next wps or a parallel group
                                // leave it null.
                                if(nextWpList.size()==1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")){
                                    updateMesMoLb.setString("next_wp_code",nextWpList.get(0).getString("wp_code"));
                                }else{
                                    updateMesMoLb.setString("next_wp_code",null);
                                }
                            }
                        }
                        update = true;
                    }
                    else
                    {
                        // With no previous wp, recovery is only allowed at the first wp; anywhere
                        // else raises mes.msg.0514.
                        if(!"y".equals(wpInfo.getString("is_first_wp"))){
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                        }
                        initlbRecover(updateMesMoLb,lbInfo);
                        commonlbRecover(updateMesMoLb,lbInfo);
                        update = true;
                    }
                }
            }else{
                DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                if(1 == wpInfo.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size()==2){
                    mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
                }
                if(mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")){
                    String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
                    List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(preMoTpwpId) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                    if(preMesMoLbwpDataRows.size()==0){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                    }
                    DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
                    updateByMesMoLbwp(updateMesMoLb,lbInfo,preMesMoLbwpDataRow);
                    if(mesMoLbclDataRow.getInt("cl_lau_type")==2){
                        String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
                        List<DataRowImpl> preBsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId)).collect(Collectors.toList());
                        if(preBsMoTpwpList.size()>0){
                            DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
                            if(prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")){
                                String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
                                List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                                prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                            }
                            List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"),"y",moTpstruList);
                            updateMesMoLb.setObject("old_next_wp_code",lbInfo.getObject("next_wp_code"));
                            if(nextWpList.size()==1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")){
                                updateMesMoLb.setString("next_wp_code",nextWpList.get(0).getString("wp_code"));
                            }else{
                                updateMesMoLb.setString("next_wp_code",null);
                            }
                        }
                    }
                    update = true;
                }
                else
                {
                    if(!"y".equals(wpInfo.getString("is_first_wp"))){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514",new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                    }
                    initlbRecover(updateMesMoLb,lbInfo);
                    commonlbRecover(updateMesMoLb,lbInfo);
                    update = true;
                }
            }
        } else if("y".equals(wpInfo.getString("is_tf_lb")) && wpInfo.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))){
            tflbRecover(updateMesMoLb,lbInfo);
            commonlbRecover(updateMesMoLb,lbInfo);
            update = true;
        }
        // Only this call writes mes_mo_lb. Every change staged in updateMesMoLb above (is_sdcl,
        // rework_tp_code, is_wp_cmp, is_tf_lb, pallet_code, next_*, cur_wvalue) is dropped unless
        // a branch below sets update to true.
        if(update){
            masterDaoHelper.updateTable("mes_mo_lb",updateMesMoLb);
        }

        // Callers must pass at least one lbwp row for this mo_code, mo_tpwp_id and lb_code. get(0)
        // below relies on it, and only the cle_mo_tpwp_id branch checks it first.
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(wpInfo.getString("mo_code")) && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        DataRow mesMoLbclDtDataRow = DataRowImpl.create();
        mesMoLbclDtDataRow.setString("lbcl_id",mesMoLbclDataRow.getString("lbcl_id"));
        mesMoLbclDtDataRow.setString("lb_code",lbInfo.getString("lb_code"));
        // This continues the sequence kept on mesMoLbclDataRow: a missing cl_tpwp_seq gives 1, and
        // 3 gives 4. The value is written back below, so three calls on the same row yield 1, 2
        // and 3.
        long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq")+1:1;
        mesMoLbclDtDataRow.setLong("cl_tpwp_seq",clTpwpSeq);
        mesMoLbclDtDataRow.setString("cl_mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        mesMoLbclDtDataRow.setString("cl_dev_code",mesMoLbwpDataRows.get(0).getString("dev_code"));
        mesMoLbclDtDataRow.setString("cl_wu_code",mesMoLbwpDataRows.get(0).getString("wu_code"));
        mesMoLbclDtDataRow.setString("lbwp_id",mesMoLbwpDataRows.get(0).getString("lbwp_id"));

        // The mes_mo_lbcl_dts list must already be on mesMoLbclDataRow. The detail row is only
        // collected here, not written to the database.
        List<DataRow> mesMoLbclDtList = mesMoLbclDataRow.getObject("mes_mo_lbcl_dts",List.class);
        mesMoLbclDtList.add(mesMoLbclDtDataRow);

        // The incremented seq is stored back so the next detail row for this mesMoLbclDataRow
        // continues from it.
        mesMoLbclDataRow.setLong("cl_tpwp_seq",clTpwpSeq);
    }

}
