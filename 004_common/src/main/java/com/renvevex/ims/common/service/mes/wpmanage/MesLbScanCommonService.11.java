package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private BsService bsService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Runs the label scan checks for the sdcl labels against the qc work process.
     * @param mesMoSdclDataRow
     * @param allMesMolbs
     */
    private void checkSdLb(DataRow mesMoSdclDataRow, List<DataRowImpl> allMesMolbs) {
        // The labels are checked against qc_wp_code, which setRelationData fills, so that method
        // must run first. The fixed values are wp_type 8 and no grouping by label work process.
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setInt("wp_type", 8);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        DataTable curLbs = new DataTable();
        curLbs.addRows(allMesMolbs);
        mesWpContext.setObject("cur_lbs", curLbs);
        // Only the duration of the check call is logged, in milliseconds.
        long startTime = System.currentTimeMillis();
        mesLbScanCheckService.check(mesWpContext);
        long endTime = System.currentTimeMillis();
        logger.info("--------------- sdcl check --------" + (endTime - startTime));
    }

    /**
     * Requires setRelationData to have run first, because prod_lotno and sd_trx_code come from
     * fields it fills, and "sdcl_dts" must be present.
     */
    private void sendQcs(DataRow mesMoSdclDataRow) {
        mesMoSdclDataRow.setInt("lau_type", 7);
        mesMoSdclDataRow.setString("sd_trx_code", mesMoSdclDataRow.getString("mo_code"));
        DataTable mesMoSdclLbDataTable = (DataTable) mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        DataTable lpns = new DataTable();
        for (DataRow mesMoSdclLbDataRow : mesMoSdclLbDataTable.getRows()) {
            DataRowImpl bsLpnStockDto = new DataRowImpl();
            // lb_code is used as both the lpn and ext_seq.
            bsLpnStockDto.setString("lpn", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setString("ext_seq", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setNumeric("lpn_qty", mesMoSdclLbDataRow.getNumeric("lb_qty"));
            bsLpnStockDto.setString("ext_lpn", mesMoSdclLbDataRow.getString("ext_lb_code"));
            bsLpnStockDto.setString("lotno", mesMoSdclDataRow.getString("prod_lotno"));
            bsLpnStockDto.setString("sku_code", mesMoSdclLbDataRow.getString("sku_code"));
            lpns.add(bsLpnStockDto);
        }
        mesMoSdclDataRow.setObject("lpns", lpns);
        long startTime = System.currentTimeMillis();
        // The check runs before the save, so a rejected inspection writes nothing through
        // saveInspectByFqc.
        this.qcClCommonService.checkInspectByFqc(mesMoSdclDataRow);
        DataRow returnDataRow = this.qcClCommonService.saveInspectByFqc(mesMoSdclDataRow);
        long endTime = System.currentTimeMillis();
        logger.info("-----------qc sdcl------------" + (endTime - startTime));
        // The inspection results are copied back onto the sd row for the caller to persist.
        mesMoSdclDataRow.setString("cl_code", returnDataRow.getString("cl_code"));
        mesMoSdclDataRow.setString("is_sts_qc", returnDataRow.getString("is_sts_qc"));
        mesMoSdclDataRow.setString("is_audit", returnDataRow.getString("is_audit"));

    }

    private void setRelationData(DataRow mesMoSdclDataRow) {
        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", mesMoSdclDataRow, 1L);
        mesMoSdclDataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        mesMoSdclDataRow.setString("pl_code", bsMoDataRow.getString("pl_code"));
        String orgCode = bsMoDataRow.getString("org_code");
        String moCode = bsMoDataRow.getString("mo_code");
        String wpCode = mesMoSdclDataRow.getString("wp_code");

        DataRow batQcDataRow = nextBatQc(mesMoSdclDataRow);
        String selectBatQcWpSd = mesMoSdclDataRow.getString("current_is_bat_qc");

        // nextBatQc must find a qc work process. The message depends on whether the current work
        // process is itself a batch qc one.
        if (batQcDataRow == null) {
            if ("y".equals(selectBatQcWpSd)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0517", wpCode));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0518", wpCode));
            }
        }
        mesMoSdclDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        mesMoSdclDataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
        mesMoSdclDataRow.setString("sup_code", bsMoDataRow.getString("sup_code"));
        mesMoSdclDataRow.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
        mesMoSdclDataRow.setString("prod_sku_code", bsMoDataRow.getString("prod_sku_code"));
        // query bsMoTpwpList
        String sql = "select b.global_id, b.mo_tpwp_id, b.org_code, b.mo_code, b.tp_code, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp, b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest, b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp, b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.lbcre_type, b.new_lbtype_code, b.lb_stdqty, b.lbrule_code, b.olbrule_code, b.label_temp_code, b.is_pspl_fst, b.remark, b.wp_work_type, b.is_auto_scrap, b.rp_scrap_times\n" +
                " from bs_mo_tpwp b\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, b.wp_code asc";
        // The rows are ordered by seq and then wp_code, so the template structure built from them
        // follows process order.
        DataTable dataTable = masterDaoHelper.select(sql, bsMoDataRow);
        List<DataRowImpl> bsMoTpwpList = dataTable.getRows();
        // 获取上一个有效工序
        if ("y".equals(selectBatQcWpSd)) {
            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));
            List<DataRowImpl> bsMoTpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode,bsMoTpwpList);
            // The first previous collected, non-rnd work process becomes the sd work process. If
            // there is none, the plain previous work processes are used. If both lists are empty,
            // get(0) throws.
            List<DataRowImpl> preNotNgdealWps = mesLbScanCheckService.getPrevClctNotRndWps(0, moCode, batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            if (preNotNgdealWps.size() == 0) {
                preNotNgdealWps = mesLbScanCheckService.getPrevWps(batQcDataRow.getString("wp_code"), "y", bsMoTpstruList);
            }
            // 获取sd wp
            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preNotNgdealWps.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preNotNgdealWps.get(0).getString("wp_code"));
        } else {
            // The sd work process is the current wp_code. It must appear in bs_mo_tpwp, or get(0)
            // throws.
            List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList
                    .stream()
                    .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(mesMoSdclDataRow.getString("wp_code")))
                    .collect(Collectors.toList());
            mesMoSdclDataRow.setString("sd_mo_tpwp_id", preBsMoTpwpList.get(0).getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("sd_wp_code", preBsMoTpwpList.get(0).getString("wp_code"));
            mesMoSdclDataRow.setString("qc_mo_tpwp_id", batQcDataRow.getString("mo_tpwp_id"));
            mesMoSdclDataRow.setString("qc_wp_code", batQcDataRow.getString("wp_code"));
        }

        // generated sdcl code
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("dn_rule_code", "MES_MO_SDCL");
        // A new sdcl code is drawn from the MES_MO_SDCL rule for this org on each call.
        mesMoSdclDataRow.setString("sdcl_code", bsService.createCode(dataRow));
        mesMoSdclDataRow.setString("sd_cl_user", this.requestHelper.getUser().getUserCode());
        mesMoSdclDataRow.setDate("sd_cl_date", masterDaoHelper.getServerDateTime());
        mesMoSdclDataRow.setInt("sdcl_stat", 2);
        mesMoSdclDataRow.setInt("cl_lev_type", batQcDataRow.getInt("cl_lev_type"));
        // The window runs from the MO creation time to one day after the current server time.
        mesMoSdclDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
        mesMoSdclDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
    }

    /**
     * Runs the sd checks in order; a confirmation request is stored in "tips_msg".
     * @param params
     */
    public void mesCheckBtUpMoTfSd(DataRow params) {
        // The order sets precedence. The first ClientConfirmException stops the remaining checks
        // and its text is stored in "tips_msg". A BusinessException is not caught and reaches the
        // caller.
        try {
            mesCheckBtUpMoTfSdParams(params);
            mesCheckBtUpMoTfMoSd(params);
            mesCheckBtUpMoTfWpSd(params);
            mesCheckBtUpMoTfPreWpSd(params);
            mesCheckBtUpMoTfWpRsSd(params);
            mesCheckBtUpMoTfSdclSd(params);
            mesCheckBtUpMoTfAllPreWpSd(params);
            mesCheckBtUpMoTfRphoSd(params);
            mesCheckBtUpMoTfStoreLbSd(params);
        } catch (ClientConfirmException e) {
            params.setObject("tips_msg",e.getMessage());
        }

    }

    private void mesCheckBtUpMoTfStoreLbSd(DataRow params) {
        // A "y" here means the user already confirmed this prompt. Any message copied into
        // "tips_msg" is cleared, and the later checks run when the same params are submitted
        // again.
        if(params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))){
            params.remove("tips_msg");
            return;
        }
        // Nothing is checked when there are no previous work processes, or when the first one is
        // an ng-deal work process.
        DataRow row = (DataRow)params.getObject("row",DataRow.class);
        if(row.notExistsOrIsEmpty("pre_wp_list")){
            return;
        }
        List<DataRowImpl> list = (List)row.getObject("pre_wp_list",List.class);
        if(list.isEmpty()){
            return;
        }
        if("y".equals(list.get(0).getString("is_ngdeal_wp"))){
            return;
        }

        // Labels still held at the previous work processes with positive quantity and not tf
        // labels trigger the prompt.
        List<String> moTpwpIds = queryPreWps(params, list);
        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids",moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql,temp);
        if(lbs.isEmpty()){
            return;
        }
        StringBuilder s = new StringBuilder();
        for(int i=0; i<lbs.size(); i++){
            // At most three label codes are listed.
            if(i == 3){
                break;
            }
            s.append(lbs.get(i).getString("lb_code")+messageHelper.get("common.stopsign"));
        }
        // This drops the trailing separator. It relies on "common.stopsign" being a single
        // character and on at least one code having been appended.
        String s1 = s.substring(0,s.length()-1);
        // "bs.msg.3107" is added whenever more than one label is found, not only when the list was
        // cut at three.
        if(lbs.size() > 1){
            s1 = s1 + messageHelper.get("bs.msg.3107")+messageHelper.get("common.comma");
        }else{
            s1 = s1 +messageHelper.get("common.comma");
        }
        String msg =messageHelper.getAsFormat("mes.msg.1702",params.getString("awp_code"),s1);
        // The flag is set before throwing, so a re-submission skips this prompt instead of showing
        // it again.
        params.setString("tips_msg_10","y");
        throw new ClientConfirmException("tips_msg",msg);
    }



    private void mesCheckBtUpMoTfRphoSd(DataRow params) {
        if(params.existsAndNotEmpty("tips_msg_9") && "y".equals(params.getString("tips_msg_9"))){
            params.remove("tips_msg");
            return;
        }
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow phaseHd = (DataRow) row.getObject("phase_hd",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        DataTable dts = null;
        // For phase_type 5, the open merges on mas_rp_hd (lb_merge_stat 1) for this work process
        // are checked. For any other type, labels still at wp_rs 0 with a positive quantity are
        // checked.
        if(5 == phaseHd.getInt("phase_type")){
            String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" +
                    "and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
            temp.setObject("merge_tpwp_id",params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql,temp);
        }else{
            String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" +
                    "and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
            temp.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql,temp);
        }

        if(dts.isEmpty()){
            return;
        }
        StringBuilder s = new StringBuilder();
        for(int i=0; i<dts.size(); i++){
            if(i == 3){
                break;
            }
            s.append(dts.get(i).getString("lb_code")+messageHelper.get("common.stopsign"));
        }
        String s1 = s.substring(0,s.length()-1);
        // The suffix is added only when more than three labels exist, which is exactly when the
        // listing was cut short.
        if(dts.size() > 3){
            s1 = s1 +messageHelper.get("bs.msg.3107");
        }
        String msg = messageHelper.getAsFormat("mes.msg.0985",s1);
        // The flag is set before throwing, so a re-submission skips this prompt and moves on to
        // the label-store check.
        params.setString("tips_msg_9","y");
        throw new ClientConfirmException ("tips_msg",msg);
    }

    /**
     * A missing tf_mo_stat, or the value 2, skips the check. Only tf_mo_stat 1 can lead to the
     * error thrown in mesCheckBtUpMoTfAllPreWpForSd.
     */
    private void mesCheckBtUpMoTfAllPreWpSd(DataRow params) {
        if(params.notExistsOrIsEmpty("tf_mo_stat")){
            return;
        }
        if(2 == params.getInt("tf_mo_stat")){
            return;
        }
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        if(row.notExistsOrIsEmpty("pre_wp_list")){
            return;
        }
        List<DataRowImpl> list = (List) row.getObject("pre_wp_list",List.class);
        if(!list.isEmpty()){
            if("y".equals(list.get(0).getString("is_ngdeal_wp"))){
                return;
            }
        }
        List<String> preWps = new ArrayList<>();
        // These values are stored on "row" so that mesCheckBtUpMoTfAllPreWpForSd reads the same
        // list and fills it with the blocking work processes.
        row.setString("stop_pre_wp","y");
        row.setObject("pre_wps",preWps);
        mesCheckBtUpMoTfAllPreWpForSd(params,list);
    }

    private void mesCheckBtUpMoTfAllPreWpForSd(DataRow params, List<DataRowImpl> list) {

        if(list.isEmpty()){
            return;
        }
        AtomicBoolean flag = new AtomicBoolean(false);
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataTable progWps = (DataTable)row.getObject("bs_mo_prog_wps",DataTable.class);
        List<String> preWps = (List<String>)row.getObject("pre_wps",List.class);
        AtomicInteger counts = new AtomicInteger(0);
        List<String> wps = new ArrayList<>();

        // progWps must contain the first previous work process. If it does not, the get(0) calls
        // below throw IndexOutOfBoundsException.
        List<DataRowImpl> preWp = (List<DataRowImpl>) progWps.stream().filter(b -> list.get(0).getString("wp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        // When there is no parallel group, a single row with wp_stat 4 is enough to pass.
        // Otherwise, tf_mo_stat 1 raises the error.
        if(preWp.get(0).notExistsOrIsEmpty("par_wp_grp")){
            preWp.forEach(b -> {
                if(!preWps.contains(b.getString("wp_code"))){
                    preWps.add(b.getString("wp_code"));
                }
                if(4 == b.getInt("wp_stat")){
                    counts.addAndGet(1);
                }
            });
            if(counts.get() >0){
                return;
            }
            if(1 == params.getInt("tf_mo_stat")){
                flag.set(true);
            }
            if(flag.get()){
                StringBuilder preWpmsg = new StringBuilder();
                for(int i=0;i<preWps.size();i++){
                    if(!wps.contains(preWps.get(i))){
                        if(wps.size() == 3){
                            break;
                        }else{
                            wps.add(preWps.get(i));
                            preWpmsg.append(preWps.get(i)+messageHelper.get("common.stopsign"));
                        }

                    }

                }
                String names = preWpmsg.substring(0,preWpmsg.length()-1);
                String msg = messageHelper.getAsFormat("mes.msg.0984",names,params.getString("awp_code"));
                throw new BusinessException (msg);
            }
            return;
        }
        List<DataRowImpl> preWpGrp = (List<DataRowImpl>) progWps.stream().filter(b ->preWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
        List<String> wpTemps = new ArrayList<>();
        List<String> wpTemps1 = new ArrayList<>();
        // Type 1 requires every distinct work process in the group to be at wp_stat 4. For
        // example, with group A, B, C where only A and B are at 4, the count is 2, which differs
        // from 3, so the check fails.
        if(1 == preWp.get(0).getInt("par_wp_grp_type")){
            preWpGrp.forEach(b -> {
                if(!wpTemps.contains(b.getString("wp_code"))){
                    wpTemps.add(b.getString("wp_code"));
                }
                if(4 == b.getInt("wp_stat")){
                    if(!wpTemps1.contains(b.getString("wp_code"))){
                        wpTemps1.add(b.getString("wp_code"));
                        counts.addAndGet(1);
                    }
                }else{
                    // Rows not at stat 4 are appended without removing duplicates. The message
                    // loop below removes duplicates.
                    preWps.add(b.getString("wp_code"));
                }
            });
            if(counts.get() != wpTemps.size()){
                if(1 == params.getInt("tf_mo_stat")){
                    flag.set(true);
                }
            }
        }
        // Type 2 needs at least one row in the group at wp_stat 4.
        if(2 == preWp.get(0).getInt("par_wp_grp_type")){
            preWpGrp.forEach(b -> {
                if(!wpTemps.contains(b.getString("wp_code"))){
                    wpTemps.add(b.getString("wp_code"));
                }
                if(4 == b.getInt("wp_stat")){
                    counts.addAndGet(1);
                }else{
                    preWps.add(b.getString("wp_code"));
                }
            });
            if(counts.get() <= 0){
                if(1 == params.getInt("tf_mo_stat")){
                    flag.set(true);
                }
            }
        }

        if(flag.get()){
            StringBuilder preWpmsg = new StringBuilder();
            // At most three distinct codes are listed in the message.
            for(int i=0;i<preWps.size();i++){
                if(!wps.contains(preWps.get(i))){
                    if(wps.size() == 3){
                        break;
                    }else{
                        wps.add(preWps.get(i));
                        preWpmsg.append(preWps.get(i)+messageHelper.get("common.stopsign"));
                    }

                }

            }
            String names = preWpmsg.substring(0,preWpmsg.length()-1);
            String msg = messageHelper.getAsFormat("mes.msg.0984",names,params.getString("awp_code"));
            throw new BusinessException (msg);
        }
    }

    /**
     * Any sd record in state 1 or 2 on this qc work process blocks the action. Up to three cl_code
     * values are listed.
     */
    private void mesCheckBtUpMoTfSdclSd(DataRow params) {
        String sql = "select global_id,sdcl_code,cl_code,sdcl_stat from mes_mo_sdcl where org_code = :org_code and mo_code =:mo_code \n" +
                "and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1,2)" ;
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isNotEmpty()){
            StringBuilder s = new StringBuilder();
            for(int i=0; i<dts.size(); i++){
                if(i == 3){
                    break;
                }
                DataRow dataRow = dts.get(i);
                s.append(dataRow.getString("cl_code")+messageHelper.get("common.stopsign"));
            }
            String tempSdcl = s.substring(0,s.length()-1);
            String msg = messageHelper.getAsFormat("mes.msg.1749",params.getString("awp_code"),tempSdcl);
            throw new BusinessException (msg);
        }

    }

    /**
     * A single label at wp_rs 99 on this work process blocks the action. The display name for 99
     * comes from the column map.
     */
    private void mesCheckBtUpMoTfWpRsSd(DataRow params) {
        String sql = "select 1 from mes_mo_lb where org_code = :org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wp_rs = 99";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
        if(masterDaoHelper.hasData(sql,temp)){
            String name = columnMapHelper.getColumnValueName("wp_rs",99);
            String msg = messageHelper.getAsFormat("mes.msg.1748",params.getObject("awp_code"),name);
            throw new BusinessException (msg);
        }

    }

}
