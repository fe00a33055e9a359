package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pass-station checks for label scanning on an MO, plus the data fill for a new closed-loop alarm.
 * Confirm prompts are ClientConfirmException; hard stops are BusinessException.
 */
public class MasLbScanCommonService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 设置关联数据
     *
     * @param mesMoSdclDataRow
     */
    private void setRelationData(DataRow mesMoSdclDataRow) {

        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1L);

        mesMoSdclDataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        mesMoSdclDataRow.setString("pl_code", bsMoDataRow.getString("pl_code"));

        String orgCode = bsMoDataRow.getString("org_code");
        String moCode = bsMoDataRow.getString("mo_code");
        String wpCode = mesMoSdclDataRow.getString("wp_code");

        //获取下一批QC工序
        DataRow batQcDataRow = nextBatQc(mesMoSdclDataRow);
        // current_is_bat_qc picks both the error message below and how the source process is
        // chosen.
        String selectBatQcWpSd = mesMoSdclDataRow.getString("current_is_bat_qc");

        // An alarm cannot be built without a next batch-QC process, so this is a hard error.
        if (batQcDataRow == null) {
            if ("y".equals(selectBatQcWpSd)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0517", wpCode));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0518", wpCode));
            }
        }

        // 物料编号
        mesMoSdclDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        // 客户编码
        mesMoSdclDataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
        // 供应商编码
        mesMoSdclDataRow.setString("sup_code", bsMoDataRow.getString("sup_code"));
        // 生产批号
        mesMoSdclDataRow.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
        // 产品SKU编码
        mesMoSdclDataRow.setString("prod_sku_code", bsMoDataRow.getString("prod_sku_code"));

        //工单工序
        String sql = "select b.global_id, b.mo_tpwp_id, b.org_code, b.mo_code, b.tp_code, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp, b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest, b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp, b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.lbcre_type, b.new_lbtype_code, b.lb_stdqty, b.lbrule_code, b.olbrule_code, b.label_temp_code, b.is_pspl_fst, b.remark, b.wp_work_type, b.is_auto_scrap, b.rp_scrap_times\n" +
                " from bs_mo_tpwp b\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, b.wp_code asc";
        DataTable dataTable = masterDaoHelper.select(sql, bsMoDataRow);
        List<DataRowImpl> bsMoTpwpList = dataTable.getRows();

        //如果当前是批量QC工序
        if ("y".equals(selectBatQcWpSd)) {
            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));

            // When the current process is itself batch QC, the source is the previous collecting,
            // non-random process before it. If there is none, any previous process is used. get(0)
            // requires at least one result.
            List<DataRowImpl> bsMoTpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpList);
            // 获取QC工序前面的工序
            List<DataRowImpl> preNotNgdealWps = masLbScanCheckService.getPrevClctNotRndWps(0, moCode,
                    batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            // 未找到时改取前面的工序
            if (preNotNgdealWps.size() == 0) {
                preNotNgdealWps = masLbScanCheckService.getPrevWps(batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            }

            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preNotNgdealWps.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preNotNgdealWps.get(0).getString("wp_code"));
        } else {
            // Otherwise the source is the current process. get(0) requires the current wp_code to
            // be in the MO's process list.
            List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(mesMoSdclDataRow.getString("wp_code"))).collect(Collectors.toList());
            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preBsMoTpwpList.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preBsMoTpwpList.get(0).getString("wp_code"));

            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));
        }

        // The alarm code is generated from rule MES_MO_SDCL within the MO's organisation.
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("dn_rule_code", "MES_MO_SDCL");
        // 报警编码
        mesMoSdclDataRow.setString("sdcl_code", bsService.createCode(dataRow));
        // 报警人
        mesMoSdclDataRow.setString("sd_cl_user", requestHelper.getUser().getUserCode());
        // 报警时间
        mesMoSdclDataRow.setDate("sd_cl_date", masterDaoHelper.getServerDateTime());
        // 报警状态
        mesMoSdclDataRow.setInt("sdcl_stat", 2);
        // 闭合等级类型
        mesMoSdclDataRow.setInt("cl_lev_type", batQcDataRow.getInt("cl_lev_type"));
        // 报警时间范围(起)
        mesMoSdclDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        // 报警时间范围(止)
        mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
    }

    /**
     * mes过站报警检查，新型工单
     *
     * @param params
     */
    public void mesCheckBtUpMoTfSd(DataRow params) {
        // The order matters. mesCheckBtUpMoTfPreWpSd stores pre_wp_list in row, and the
        // all-previous and stock-label checks read it. If it returns early, pre_wp_list is never
        // set and those two checks do nothing.
        try {
            //过站提交参数检查
            mesCheckBtUpMoTfSdParams(params);

            //工单检查
            mesCheckBtUpMoTfMoSd(params);

            //当前工序检查
            mesCheckBtUpMoTfWpSd(params);

            //前一工序检查
            mesCheckBtUpMoTfPreWpSd(params);

            //当前工序报废和返工情况检查
            mesCheckBtUpMoTfWpRsSd(params);

            //检查闭环报警
            mesCheckBtUpMoTfSdclSd(params);

            //所有前工序检查
            mesCheckBtUpMoTfAllPreWpSd(params);

            //阶段产出未提交数据检查(合批拆批或者阶伙合批)
            mesCheckBtUpMoTfRphoSd(params);

            //前工序库存标签检查
            mesCheckBtUpMoTfStoreLbSd(params);
        } catch (ClientConfirmException e) {
            // A confirm prompt ends the run without an error, and later checks do not run on this
            // pass. The caller gets tips_msg. On resubmission the tips_msg_9/tips_msg_10 flags set
            // before the throw skip the prompts already confirmed.
            params.setObject("tips_msg", e.getMessage());
        }
    }


    /**
     * 前工序存在未转移的库存标签时提示确认
     *
     * @param params
     */
    private void mesCheckBtUpMoTfStoreLbSd(DataRow params) {
        // Once the client has confirmed this prompt, the check is skipped and the stale tips_msg
        // from the earlier pass is dropped.
        if (params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))) {
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        List<DataRowImpl> list = row.getObject("pre_wp_list", List.class);
        if (list.isEmpty()) {
            return;
        }
        // The check looks only at the first previous process; when it is an NG-deal process, no
        // labels are checked.
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        // The IDs found here feed the IN list. Only labels with positive quantity that have not
        // been transferred count.
        List<String> moTpwpIds = queryPreWps(params, list);
        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids", moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            return;
        }
        // 最多显示3个条码
        StringBuilder s = new StringBuilder();
        // At most three label codes are listed, each followed by the stop-sign separator.
        for (int i = 0; i < lbs.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(lbs.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        // This drops the trailing separator, so it assumes common.stopsign is one character.
        String s1 = s.substring(0, s.length() - 1);
        // The bs.msg.3107 suffix is added whenever more than one label is found, even when all of
        // them are listed. The phase check below uses a limit of three.
        if (lbs.size() > 1) {
            s1 = s1 + messageHelper.get("bs.msg.3107") + messageHelper.get("common.comma");
        } else {
            s1 = s1 + messageHelper.get("common.comma");
        }

        String msg = messageHelper.getAsFormat("mes.msg.1702", params.getString("awp_code"), s1);
        // The flag is set before the throw so it stays in params. The confirmed resubmission then
        // passes this check.
        params.setString("tips_msg_10", "y");
        throw new ClientConfirmException("tips_msg", msg);

    }

    /**
     * 阶段产出未提交数据检查(合批拆批 或者阶伙合批)
     *
     * @param params
     */
    private void mesCheckBtUpMoTfRphoSd(DataRow params) {
        //已确认过提示则跳过
        if (params.existsAndNotEmpty("tips_msg_9") && "y".equals(params.getString("tips_msg_9"))) {
            params.remove("tips_msg");
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = null;
        // 阶段类型为5时查合批数据
        if (5 == phaseHd.getInt("phase_type")) {
            String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" +
                    "and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
            temp.setObject("merge_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);

        } else {
            // 检查未提交成功的数据
            String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" +
                    "and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
            temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);
        }
        if (dts.isEmpty()) {
            return;
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dts.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(dts.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0, s.length() - 1);
        // The suffix appears only when the list was cut at three codes.
        if (dts.size() > 3) {
            s1 = s1 + messageHelper.get("bs.msg.3107");
        }
        String msg = messageHelper.getAsFormat("mes.msg.0985", s1);
        params.setString("tips_msg_9", "y");
        throw new ClientConfirmException("tips_msg", msg);
    }

    /**
     * 所有前工序状态检查
     *
     * @param params
     */
    private void mesCheckBtUpMoTfAllPreWpSd(DataRow params) {
        //前面工序状态检查
        if (params.notExistsOrIsEmpty("tf_mo_stat")) {
            return;
        }
        // When tf_mo_stat is missing or 2, previous-process state is not enforced. Only tf_mo_stat
        // 1 can raise the error below.
        if (2 == params.getInt("tf_mo_stat")) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        List<DataRowImpl> list = row.getObject("pre_wp_list", List.class);
        if (!list.isEmpty() && "y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        List<String> preWps = new ArrayList<>();
        // A fresh pre_wps list is shared through row. The helper fills it with the codes named in
        // the error.
        row.setString("stop_pre_wp", "y");
        row.setObject("pre_wps", preWps);

        mesCheckBtUpMoTfAllPreWpForSd(params, list);
    }

    private void mesCheckBtUpMoTfAllPreWpForSd(DataRow params, List<DataRowImpl> list) {
        if (list.isEmpty()) {
            return;
        }
        // 是否停掉当前工序
        AtomicBoolean flag = new AtomicBoolean(false);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable progWps = row.getObject("bs_mo_prog_wps", DataTable.class);
        List<String> preWps = row.getObject("pre_wps", List.class);
        AtomicInteger counts = new AtomicInteger(0);
        List<String> wps = new ArrayList<>();
        // These are the progress rows for the first previous process. get(0) below requires at
        // least one match in bs_mo_prog_wps.
        List<DataRowImpl> preWp = (List) progWps.stream()
                .filter(b -> list.get(0).getString("wp_code").equals(b.getString("wp_code")))
                .collect(Collectors.toList());
        //前工序不是分组工序
        if (preWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {
            preWp.forEach(b -> {
                // 记下前面工序的编号
                if (!preWps.contains(b.getString("wp_code"))) {
                    preWps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    counts.addAndGet(1);
                }
            });
            //存在工序状态为4的前工序则不提示
            if (counts.get() > 0) {
                return;
            }
            if (1 == params.getInt("tf_mo_stat")) {
                flag.set(true);
            }
            if (flag.get()) {
                StringBuilder preWpmsg = new StringBuilder();
                for (int i = 0; i < preWps.size(); i++) {
                    if (!wps.contains(preWps.get(i))) {
                        if (wps.size() == 3) {
                            break;
                        }
                        wps.add(preWps.get(i));
                        preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                    }
                }
                String names = preWpmsg.substring(0, preWpmsg.length() - 1);
                // 前工序没有过站，无法过站当前工序
                String msg = messageHelper.getAsFormat("mes.msg.0984", names, params.getString("awp_code"));
                throw new BusinessException(msg);
            }
            return;
        }
        // Every progress row with the same par_wp_grp belongs to the previous process's group.
        List<DataRowImpl> preWpGrp = (List) progWps.stream()
                .filter(b -> preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp")))
                .collect(Collectors.toList());
        List<String> wpTemps = new ArrayList<>();
        List<String> wpTemps1 = new ArrayList<>();
        //  前工序是分组工序,前工序必须全部完工	分组类型=1
        if (1 == preWp.get(0).getInt("par_wp_grp_type")) {
            preWpGrp.forEach(b -> {
                if (!wpTemps.contains(b.getString("wp_code"))) {
                    wpTemps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    if (!wpTemps1.contains(b.getString("wp_code"))) {
                        wpTemps1.add(b.getString("wp_code"));
                        counts.addAndGet(1);
                    }
                } else {
                    // Codes of unfinished members go into the message list. Duplicates are removed
                    // when the message is built.
                    preWps.add(b.getString("wp_code"));
                }
            });
            if (counts.get() != wpTemps.size()) {
                if (1 == params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }
        //	前工序是分组工序,前工序其中一个完工	分组类型=2
        if (2 == preWp.get(0).getInt("par_wp_grp_type")) {
            preWpGrp.forEach(b -> {
                if (!wpTemps.contains(b.getString("wp_code"))) {
                    wpTemps.add(b.getString("wp_code"));
                }
                if (4 == b.getInt("wp_stat")) {
                    counts.addAndGet(1);
                } else {
                    preWps.add(b.getString("wp_code"));
                }
            });
            if (counts.get() <= 0) {
                if (1 == params.getInt("tf_mo_stat")) {
                    flag.set(true);
                }
            }
        }
        if (flag.get()) {
            StringBuilder preWpmsg = new StringBuilder();
            // The message names at most three distinct process codes.
            for (int i = 0; i < preWps.size(); i++) {
                if (!wps.contains(preWps.get(i))) {
                    if (wps.size() == 3) {
                        break;
                    }
                    wps.add(preWps.get(i));
                    preWpmsg.append(preWps.get(i) + messageHelper.get("common.stopsign"));
                }
            }
            String names = preWpmsg.substring(0, preWpmsg.length() - 1);
            // 前工序没有过站，无法过站当前工序
            String msg = messageHelper.getAsFormat("mes.msg.0984", names, params.getString("awp_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 闭环报警限制
     * <p>未闭环的不能过站</p>
     *
     * @param params
     */
    private void mesCheckBtUpMoTfSdclSd(DataRow params) {
        // Status 1 and 2 are open alarms, and they are matched on the alarm's QC process.
        // setRelationData creates alarms with status 2, so a new alarm blocks passing the QC
        // process until its status changes.
        String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
                "and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < dts.size(); i++) {
                // 最多显示3个
                if (i == 3) {
                    break;
                }
                DataRow dataRow = dts.get(i);
                s.append(dataRow.getString("cl_code") + messageHelper.get("common.stopsign"));
            }
            String tempSdcl = s.substring(0, s.length() - 1);
            String msg = messageHelper.getAsFormat("mes.msg.1749", params.getString("awp_code"), tempSdcl);
            throw new BusinessException(msg);
        }
    }

    /**
     * 当前工序报废和返工情况限制
     *
     * @param params
     */
    private void mesCheckBtUpMoTfWpRsSd(DataRow params) {
        //当前工序存在 wp_rs = 99 的标签则不允许过站
        String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wp_rs = 99";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
        if (masterDaoHelper.hasData(sql, temp)) {
            String name = columnMapHelper.getColumnValueName("wp_rs", 99);
            String msg = messageHelper.getAsFormat("mes.msg.1748", params.getObject("awp_code"), name);
            throw new BusinessException(msg);
        }
    }

    /**
     * 前工序是否全部完成
     *
     * @param params
     */
    private void mesCheckBtUpMoTfPreWpSd(DataRow params) {
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String wpCode = params.getString("awp_code");
        //0. 获取bs_mo_tpwp中的工序信息
        List<DataRowImpl> bsMoTpwpForms = masLbScanCheckService.getWpList(orgCode, moCode);
        //1. 获取工艺结构
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        //2 .根据当前工序编号获取前一工序
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setObject("mo_code", moCode);
        bsMoTpwpDataRow.setObject("wp_code", wpCode);
        bsMoTpwpDataRow.setObject("org_code", orgCode);
        // An empty result means there is no previous process, so nothing is checked or stored in
        // row.
        DataTable list = disForPreWp(bsMoTpwpDataRow);
        if (list.isEmpty()) {
            return;
        }
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            // 前一工序 is_ngdeal_wp 为 y 时不做检查
            return;
        }
        //3. 数据放进row  前一工序可能是分组或一站串联
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("bs_mo_tpwp_forms", bsMoTpwpForms);
        row.setObject("tpstru_list", tpstruList);
        row.setObject("pre_wp_list", list.getRows());

        //4. 单个检查
        mesCheckBtUpMoTfPreWpOneSd(params, list.getRows());
    }

}
