package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 批次上线报工扫描的公共类
 */
public class MesLbScanCommonService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private ColumnMapHelper columnMapHelper;


    /******************************************************************************  bt_tf_up  */
    /**
     * 检查工单转进所有前置工序是否转进
     * @param list
     */
    private void mesCheckBtUpMoTfAllPreWpFor(DataRow params, List<DataRowImpl> list) {
        // An empty list means there are no predecessors, so there is nothing to check.
        if (list.isEmpty()) {
            return;
        }
        AtomicBoolean flag = new AtomicBoolean(false);
        DataRow row =  (DataRow)params.getObject("row", DataRow.class);
        DataTable progWps = (DataTable)row.getObject("bs_mo_prog_wps", DataTable.class);
        //前置工序集合
        List<String> preWps = (List<String>)row.getObject("pre_wps", List.class);
        AtomicInteger counts = new AtomicInteger(0);
        // This is shared by both message loops, but at most one of them runs before a throw.
        List<String> wps = new ArrayList<>();
        // Only the first entry of list is used. Every progress row with that wp_code is collected.
        List<DataRowImpl> preWp = (List<DataRowImpl>)progWps.stream().filter(b ->list.get(0).getString("wp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        if (preWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {
            preWp.forEach(b -> {
                if (!preWps.contains(b.getString("wp_code"))) {
                    preWps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    counts.addAndGet(1);
                }
            });
            // If any one row of the single predecessor is in status 4, the check passes.
            if (counts.get() > 0) {
                return;
            }
            // An error is raised only when tf_mo_stat is 1. In any other state the missing
            // predecessor is allowed.
            if (1 ==  params.getInt("tf_mo_stat")) {
                flag.set(true);
            }
            if (flag.get()) {
                StringBuilder preWpmsg = new StringBuilder();
                // The message lists at most three distinct codes, in first-seen order. For
                // example, preWps [A, B, A, C, D] gives A, B and C.
                for (int i =0 ; i < preWps.size(); i++) {
                    if (!wps.contains(preWps.get(i))) {
                        if (wps.size() == 3) {
                            break;
                        }
                        wps.add(preWps.get(i));
                        preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                    }
                }
                // This cuts the separator after the last code, and it removes exactly one
                // character.
                String names =  preWpmsg.substring(0, preWpmsg.length() - 1);
                String msg = messageHelper.getAsFormat("mes.msg.0984",new Object[]{names,params.getString("awp_code")});
                throw new BusinessException(msg);
            }
            return;
        }
        //前置是工序组
        List<DataRowImpl> preWpGrp = (List<DataRowImpl>)progWps.stream().filter(b ->preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
        List<String> wpTemps = new ArrayList<>();
        List<String> wpTemps1 = new ArrayList<>();
        //工序组类型为1时，组内工序须全部为状态4
        if (1 == preWp.get(0).getInt("par_wp_grp_type")) {
            preWpGrp.forEach(b -> {
                if (!wpTemps.contains(b.getString("wp_code"))) {
                    wpTemps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    if (!wpTemps1.contains(b.getString("wp_code"))) {
                        wpTemps1.add(b.getString("wp_code"));
                        // A code is counted once even if it has several progress rows, so the
                        // total can match the distinct count in wpTemps.
                        counts.addAndGet(1);
                    }
                } else {
                    // Codes not in status 4 are appended, possibly more than once. The message
                    // loop removes duplicates.
                    preWps.add(b.getString("wp_code"));
                }
            });
            if (counts.get() != wpTemps.size()) {//组内工序未全部为状态4时
                if (1 ==  params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }
        //工序组类型为2时，组内至少一道工序为状态4
        if (2 == preWp.get(0).getInt("par_wp_grp_type")) {
            preWpGrp.forEach(b -> {
                if (!wpTemps.contains(b.getString("wp_code"))) {
                    wpTemps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    // Rows are counted without removing duplicates. That is enough here because
                    // the total is only compared with zero.
                    counts.addAndGet(1);
                } else {
                    preWps.add(b.getString("wp_code"));
                }
            });
            if (counts.get() <= 0) {
                if (1 ==  params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }

        // Group types other than 1 and 2 never set the flag, so they never raise an error.
        if (flag.get()) {
            StringBuilder preWpmsg = new StringBuilder();
            for (int i =0 ; i < preWps.size(); i++) {
                if (!wps.contains(preWps.get(i))) {
                    if (wps.size() == 3) {
                        break;
                    }
                    wps.add(preWps.get(i));
                    preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                }
            }
            String names =  preWpmsg.substring(0, preWpmsg.length() - 1);
            String msg = messageHelper.getAsFormat("mes.msg.0984",new Object[]{names,params.getString("awp_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查工单转进工序质检结果
     * @param params
     */
    private void mesCheckBtUpMoTfWpRs(DataRow params) {
        //工作单元下存在 wp_rs = 99 的批次时报错
        String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code and wp_rs = 99";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("wu_code", params.getObject("awu_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        // A single lot of this process and work unit with wp_rs 99 is enough to block the scan.
        if (masterDaoHelper.hasData(sql, temp)) {
            String name =  columnMapHelper.getColumnValueName("wp_rs",99);
            String msg = messageHelper.getAsFormat("mes.msg.0982",new Object[]{params.getObject("awp_code"),params.getObject("awu_code"),name});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查不良品处理单
     * @param params
     */
    private void mesCheckBtUpMoTfSdcl(DataRow params) {
        //存在 sdcl_stat 为 1、2 的不良品处理单时报错，最多列出3个
        String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
                "and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        DataTable dts =  masterDaoHelper.select(sql,temp);
        if (dts.isNotEmpty()) {
            StringBuilder s = new StringBuilder();
            for (int i =0 ; i < dts.size(); i++) {
                // At most three cl_code values are listed, in the order the query returns them.
                if (i == 3) {
                    break;
                }
                DataRow dataRow = dts.get(i);
                s.append(dataRow.getString("cl_code") + messageHelper.get("common.stopsign"));
            }
            // This drops the separator appended after the last code.
            String  tempSdcl = s.substring(0, s.length() - 1);
            String msg = messageHelper.getAsFormat("mes.msg.0983",new Object[]{params.getString("awp_code"),params.getString("awu_code"),tempSdcl});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查上一工序工序是否转出
     * @param params
     */
    private void mesCheckBtUpMoTfPreWp(DataRow params) {
        //单据头数据
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String wpCode = params.getString("awp_code");
        // 查询批次上线工单的所有工序
        List<DataRowImpl> bsMoTpwpForms = mesLbScanCheckService.getWpList(orgCode, moCode);
        // 查询批次上线工单的工艺结构所有工序
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setObject("mo_code", moCode);
        bsMoTpwpDataRow.setObject("wp_code", wpCode);
        bsMoTpwpDataRow.setObject("org_code", orgCode);
        //查询前置工序
        DataTable list = disForPreWp(bsMoTpwpDataRow);
        // With no qualifying predecessor there is nothing to check.
        if (list.isEmpty()) {
            return;
        }
        // A defect-handling predecessor skips the predecessor check.
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        // These results are put on the shared row so that checks running later in the same scan
        // can reuse them.
        DataRow row =  (DataRow)params.getObject("row", DataRow.class);
        row.setObject("bs_mo_tpwp_forms",bsMoTpwpForms);
        row.setObject("tpstru_list",tpstruList);
        row.setObject("pre_wp_list",list.getRows());
        mesCheckBtUpMoTfPreWpOne(params,list.getRows());
    }

    /**
     * 判断前置工序
     * @param params
     * @return
     */
    private DataTable disForPreWp(DataRow params) {

        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
        bsMoTpwpDataRow.setLong("check_type", 4609L);
        // The row is replaced by the record returned from the check. Later steps read par_wp_grp
        // and the query parameters from it.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        // 如果是工序组，取数据
        if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("mo_code", params.getString("mo_code"));
            dataRow.setString("par_wp_grp", bsMoTpwpDataRow.getString("par_wp_grp"));
            String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                    " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                bsMoTpwpDataRow = dataTable.get(0);
            }
        }
        // Only predecessors with is_clct_wp 'y' and is_ngdeal_wp 'n' are returned. Other processes
        // in the structure never block the scan here.
        String sql = "select pretp.mo_tpwp_id, pretp.org_code, pretp.mo_code, pretp.tp_code, pretp.tp_seq, pretp.wp_code, pretp.seq, pretp.is_clct_wp, pretp.is_ngdeal_wp, pretp.is_bat_exec, pretp.is_rex_bat, pretp.is_tf_lb, pretp.is_bat_qc, pretp.cl_lev_type, pretp.lbwp_dpart_type, pretp.is_retest, pretp.is_rnd_wp_type, pretp.rnd_wp_type, pretp.rnd_wp_nu, pretp.rnd_wp_de, pretp.rnd_ctl_type, pretp.is_auto_rp, pretp.bat_qc_rnd_type, pretp.wrule_code, pretp.rework_tp_code, pretp.par_wp_grp, pretp.par_wp_grp_type, pretp.lbcre_type, pretp.new_lbtype_code, pretp.lb_stdqty, pretp.lbrule_code, pretp.olbrule_code, pretp.label_temp_code, pretp.is_pspl_fst, pretp.remark, pretp.wp_work_type, pretp.is_auto_scrap, pretp.rp_scrap_times\n" +
                " from bs_mo_tpstru t\n" +
                " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
                " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
                " where t.org_code =:org_code and t.mo_code =:mo_code and t.wp_code =:wp_code and pretp.is_clct_wp = 'y' and pretp.is_ngdeal_wp = 'n' ";
        DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dataTable.isEmpty()) {
            // No predecessor gives an empty table, and callers treat that as "nothing to check".
            return new DataTable();
        }
        DataRow dataRow = dataTable.get(0);
        // A first predecessor with is_rnd_wp_type 2 does not count: the lookup repeats from that
        // process, so it continues back until a predecessor of another type is found or none is
        // left.
        if (2 == dataRow.getInt("is_rnd_wp_type")) {
            String wpCode = dataRow.getString("wp_code");
            // This overwrites wp_code on the row used for the query, so the recursive call starts
            // from the skipped predecessor.
            bsMoTpwpDataRow.setString("wp_code", wpCode);
            return disForPreWp(bsMoTpwpDataRow);
        }
        return dataTable;
    }

    /**
     * 检查上一工序工序是否转出
     * @param params
     * @param list
     */
    private void mesCheckBtUpMoTfPreWpOne(DataRow params,List<DataRowImpl> list) {
        DataRow row =  (DataRow)params.getObject("row", DataRow.class);
        // Only the first predecessor row is checked.
        DataRow dataRow = list.get(0);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", dataRow.getObject("wp_code"));
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n" +
                " from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n'";
        DataTable progs = masterDaoHelper.select(sql, temp);
        // The progress rows are stored before the emptiness check. mesCheckBtUpMoTfAllPreWpFor
        // reads them back from the row under this key.
        row.setObject("bs_mo_prog_wps",progs);
        // An order with no uncancelled progress row stops the scan.
        if (progs.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042",new Object[]{params.getString("aorg_code"),params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        //根据前置工序取进度中的工序
        List<DataRowImpl> progWps = (List<DataRowImpl>)progs.stream().filter(b ->b.getString("wp_code").equals(dataRow.getString("wp_code"))).collect(Collectors.toList());
        if (progWps.isEmpty()) {
            return;
        }
        AtomicBoolean flag1 = new AtomicBoolean(true);
        StringBuilder s1 = new StringBuilder();
        // Only rows outside a group are examined here. Any row in status 4 or 5 clears flag1.
        progWps.forEach(b ->{

            if (b.notExistsOrIsEmpty("par_wp_grp")) {
                if (5 == b.getInt("wp_stat") || 4 == b.getInt("wp_stat")) {
                    flag1.set(false);
                } else {
                    String name = columnMapHelper.getColumnValueName("wp_stat",b.getInt("wp_stat"));
                    String msg1 =  messageHelper.getAsFormat("mes.msg.0981",new Object[]{b.getString("wp_code"),name});
                    // A return inside the lambda skips only this element. Only the first failing
                    // row's message is kept.
                    if (s1.toString().length() > 0) {
                        return;
                    }
                    s1.append(msg1);
                }
            }
        });

        //非工序组
        if (progWps.get(0).notExistsOrIsEmpty("par_wp_grp")) {
            // The error is thrown only when no row of the predecessor is in status 4 or 5.
            if (flag1.get()) {
                if (s1.toString().length() > 0) {
                    throw new BusinessException(s1.toString());
                }
            }
            return;
        } else {
            String parWpGrp = progWps.get(0).getString("par_wp_grp");
            List<DataRowImpl> progGrp = (List<DataRowImpl>)progs.stream().filter(b ->parWpGrp.equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
            List<DataRow> preWps = new ArrayList<>();
            StringBuilder msgs = new StringBuilder();
            StringBuilder msgVals = new StringBuilder();
            AtomicBoolean flag = new AtomicBoolean(false);
            List<String> wpStopSuccess1 = new ArrayList<>();
            List<String> wpStopSuccess2 = new ArrayList<>();
            //1表示组中所有工序都必须是5或者4，否则提示错误
            if (1 == progWps.get(0).getInt("par_wp_grp_type")) {
                progGrp.forEach(b -> {
                    if (!wpStopSuccess2.contains(b.getString("wp_code"))) {
                        wpStopSuccess2.add(b.getString("wp_code"));
                    }
                    if (5 == b.getInt("wp_stat") || 4 == b.getInt("wp_stat") ) {
                        if (!wpStopSuccess1.contains(b.getString("wp_code"))) {
                            wpStopSuccess1.add(b.getString("wp_code"));
                        }
                    } else {
                        preWps.add(b);
                    }
                });
                // This compares distinct passing codes with distinct codes in the group. Duplicate
                // progress rows therefore cannot hide a failing member.
                if (wpStopSuccess1.size() != wpStopSuccess2.size()) {
                    flag.set(true);
                }
            }
            //2表示组中至少有一道工序是5或者4，否则提示错误
            if (2 == progWps.get(0).getInt("par_wp_grp_type")) {
                progGrp.forEach(b -> {
                    if (5 == b.getInt("wp_stat") || 4 == b.getInt("wp_stat")) {
                        if (!wpStopSuccess1.contains(b.getString("wp_code"))) {
                            wpStopSuccess1.add(b.getString("wp_code"));
                        }
                    } else {
                        preWps.add(b);
                    }
                });
                if (wpStopSuccess1.size() == 0) {
                    flag.set(true);
                }
            }
            List<String> wps = new ArrayList<>();
            if (flag.get ()){
                // At most three codes are reported. msgs and msgVals are appended together, so
                // each code stays aligned with its status name.
                for (int i = 0 ; i< preWps.size() ; i++) {
                    //前置工序中已经做过一次,跳过,不报错.
                    if (!wps.contains(preWps.get(i).getString("wp_code")) && !wpStopSuccess1.contains(preWps.get(i).getString("wp_code"))) {
                        if (wps.size() == 3) {
                            break;
                        }
                        wps.add(preWps.get(i).getString("wp_code"));
                        msgs.append(preWps.get(i).getString("wp_code")  + messageHelper.get("common.stopsign"));
                        String value = columnMapHelper.getColumnValueName("wp_stat",preWps.get(i).getInt("wp_stat"));
                        msgVals.append(value  + messageHelper.get("common.stopsign"));
                    }
                }
                String names = msgs.substring(0, msgs.length() - 1);
                String nameVals = msgVals.substring(0, msgVals.length() - 1);
                String msg = messageHelper.getAsFormat("mes.msg.0981",new Object[]{names,nameVals});
                throw new BusinessException(msg);
            }

        }
    }
    /**
     * 检查工序可用状态
     * @param params
     */
    private void mesCheckBtUpMoTfWp(DataRow params) {
        // This stays ahead of the read below, which expects mo_prog_wps on the row.
        getBtWpInvestData(params);
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataTable moProgWps = (DataTable) row.getObject("mo_prog_wps", DataTable.class);
        // Without a work unit, the status check is skipped.
        if (params.notExistsOrIsEmpty("awu_code")) return;
        String awuCode = params.getString("awu_code");
        List<DataRowImpl> list = (List<DataRowImpl>) moProgWps.stream().filter(b -> awuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }
        // Every progress row for the work unit must be in status 2 or 3 and must not be a
        // defect-handling process. The first row that fails throws and ends the loop.
        list.forEach(b -> {
            if (b.getInt("wp_stat") != 2 && b.getInt("wp_stat") != 3) {
                String name = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
                String msg = messageHelper.getAsFormat("mes.msg.1792", new Object[]{params.getString("amo_code"), params.getString("awp_code"), awuCode, name});
                throw new BusinessException(msg);
            } else if ("y".equals(b.getString("is_ngdeal_wp"))) {
                String msg = messageHelper.getAsFormat("bs.msg.0942", new Object[]{params.getString("awp_code")});
                throw new BusinessException(msg);
            }
        });
    }

    /**
     * 检查工单可用状态
     * @param params
     */
    private void mesCheckBtUpMoTfMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        DataRow moHd = checkHelper.checkData(in);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("mo_hd", moHd);
        // The same input row is reused. model_code and org_code are overwritten, and mo_code is
        // left in place.
        in.setString("model_code", "bs_phase");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("phase_code", moHd.getString("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phaseHd = checkHelper.checkData(in);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("phase_hd", phaseHd);
        // Only cal_res_type 2 is accepted. Any other value raises an error showing the value's
        // display name.
        if (2 != moHd.getInt("cal_res_type")) {
            String name = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0561", new Object[]{moHd.getString("mo_code"),name});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查入参
     * @param params
     */
    private void mesCheckBtUpMoTfParams(DataRow params) {
//        aorg_code=机构
//        amo_code=工单号
//        awp_code=工序号
//        awu_code=工作单元
//        row（临时表1）
        if (params.notExistsOrIsEmpty("aorg_code")) checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
        if (params.notExistsOrIsEmpty("amo_code")) checkHelper.checkDataRow(params, new String[]{"mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("awp_code")) checkHelper.checkDataRow(params, new String[]{"wp_code"}, 3L);
        if (params.notExistsOrIsEmpty("awu_code")) checkHelper.checkDataRow(params, new String[]{"wu_code"}, 3L);
        // An empty row is created when none is passed, so later steps can always store their
        // results in it.
        if (params.notExistsOrIsEmpty("row")) params.setObject("row", new DataRowImpl());
    }


}
