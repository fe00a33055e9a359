/*
 * Takes production tools off manufacturing orders, either one tool at a time (checkMtoolDown, then
 * saveMtoolDown) or every tool linked to one order (checkMesMtoolOffLineMo, then
 * saveMesMtoolOffLineMo); getResultMtoolDown builds a display row for the single-tool case. The
 * public methods share one params row. Check methods validate input and store the records they
 * look up under params.row (mtool_hd, ld, ds_mn, prog_wp, ds_ld and others), plus the end flag.
 * The matching save methods read those entries back, so each save must receive the same params
 * object its check filled. Saving marks the mes_mo_eam link as released, resets the tool's
 * location and adds to its usage counters in bs_mtool (or hands the tool to EamMtoolCommonService
 * when EAM is enabled), and writes an EAM log. Unless ais_prog_wp is 'n', it also sets the tooling
 * status on bs_mo_prog_wp. MesServiceIntercept hooks run during checking and at the end of saving.
 */
package com.renvevex.ims.common.service.mes.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Besides the injected collaborators below, the helpers used through this (checkHelper,
 * masterDaoHelper, messageHelper, grantHelper, requestHelper) come from the BaseService hierarchy.
 */
public class MesMtoolDownService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;
    private static final String TPWP_LIST_ID = "tpwp_list_id";

    /**
     * Checks a single tool before it goes offline. The order of steps matters: normalization
     * supplies org_code and mtool_code, checkMtoolDownParams creates row, and the tool (mtool_hd)
     * and its active order link (ld) must be loaded before the order-level steps, which read
     * mo_code, wp_code and wu_code from row.ld.
     */
    public void checkMtoolDown(DataRow params) {
        //参数标准化
        this.mesMtoolOffLineByIdSet(params);
        //校验参数
        this.checkMtoolDownParams(params);
        //校验治具
        this.checkMtoolDownRsMtool(params);
        //校验治具与工单的关联信息
        this.checkMtoolDownLd(params);
        //自定义校验
        this.checkHelper.checkCustomInterfaceCall(()-> this.mesServiceIntercept.mesMtoolOffLineCheckForApi(params));
        // With ais_prog_wp 'n' the demand, process and progress lookups are skipped, so row.ds_mn,
        // row.tpwp_list_id and row.prog_wp stay unset; saveMtoolDownUpProgWp returns early on the
        // same flag and never needs them.
        if (params.existsAndNotEmpty("ais_prog_wp") && "n".equals(params.getString("ais_prog_wp"))) {
            return;
        }
        //获取工单工序治具需求
        this.checkMtoolDownDsMn(params);
        //校验工序
        this.checkMtoolDownDsTpwp(params);
        //校验关联数量
        this.checkMtoolDownLdQty(params);
        //获取工单工序进度
        this.checkMtoolDownProgWp(params);
    }

    /**
     * Expects params that already passed through checkMtoolDown, which fills row.mtool_hd, row.ld
     * and, for progress updates, row.ds_mn and row.prog_wp. No normalization runs here, so
     * org_code and mtool_code must already be present. The tool update runs before the log because
     * the non-EAM path leaves row.mtool_log for the log step. The link is released before the
     * progress step, which recounts active links.
     */
    @MasterTransactional
    public void saveMtoolDown(DataRow params) {
        //校验参数
        this.saveMtoolDownParams(params);
        //同步EAM或更新治具状态
        this.saveMtoolDownEam(params);
        //关联信息更新成无效
        this.saveMtoolDownLd(params);
        //记录EAM日志
        this.saveMtoolDownUpEamLog(params);
        //更新BS_MTOOL使用次数
        this.saveMtoolDownUpMt(params);
        //更新BS_MO_PROG_WP
        this.saveMtoolDownUpProgWp(params);
        // The custom save hook runs last, after every table update in this method.
        this.checkHelper.checkCustomInterfaceCall(()->this.mesServiceIntercept.mesMtoolOffLineSaveForApi(params));
    }

    /**
     * Order-level check. It needs aorg_code and amo_code, which mesMtoolOffLineMoParams copies to
     * org_code and mo_code for checkMtoolUpMoData. It then collects the order's active tool links
     * for saving.
     */
    public void checkMesMtoolOffLineMo(DataRow params) {
        //校验参数
        this.mesMtoolOffLineMoParams(params);
        //校验工单
        this.checkMtoolUpMoData(params);
        //获取mes_mo_eam数据
        this.mesMtoolOffLineMoCkDsLd(params);
    }

    /**
     * Loads every active (is_rel_mo 'y') link with eam_src 2 for the order. The result is stored
     * as row.ds_ld even when empty, and saveMesMtoolOffLineMo loops over it.
     */
    private void mesMtoolOffLineMoCkDsLd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", params.getObject("amo_code"));
        in.setObject("is_rel_mo", "y");
        String sql = "select moeam_inc, org_code, mo_code, pl_code, eam_code, eam_src,\nis_tail_cmp, last_msg_date, tf_code, is_rel_mo, rel_by, rel_date,\nun_rel_by, un_rel_date, this_used_times, tot_used_times, uk_used_times,\nfirst_panel_qty, last_panel_qty, wp_code, wu_code, rel_dev_code,\neam_is_main, eam_main_code, is_set_zero, set_zero_rqdate,\niot_flag_stat, mes_usemo_date from mes_mo_eam  \nwhere org_code =:org_code and mo_code  =:mo_code  \nand is_rel_mo =:is_rel_mo and eam_src = 2  ";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        // An empty result sets the end flag, which makes saveMesMtoolOffLineMo return without
        // changing anything.
        if (dts.isEmpty()) {
            params.setString("end", "y");
        }

        row.setObject("ds_ld", dts);
    }

    /**
     * 参数标准化：ais_prog_wp默认y，row检查和保存共用
     */
    private void mesMtoolOffLineMoParams(DataRow params) {
        // An absent or empty flag defaults to 'y', so progress rows are updated unless the caller
        // passes 'n' explicitly.
        if (params.notExistsOrIsEmpty("ais_prog_wp")) {
            params.setObject("ais_prog_wp", "y");
        }
        // Shared by check and save, so both get the same defaults. The copied org_code and mo_code
        // are what checkMtoolUpMoData and the unprefixed lookups read.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        params.setObject("org_code", params.getString("aorg_code"));
        params.setObject("mo_code", params.getString("amo_code"));
    }

    /**
     * Relies on row.ds_ld and the end flag that checkMesMtoolOffLineMo put in the same params.
     * Links are released one by one first, and only then are the order's process tooling states
     * reset.
     */
    @MasterTransactional
    public void saveMesMtoolOffLineMo(DataRow params) {
        //参数标准化
        this.mesMtoolOffLineMoParams(params);
        //无数据直接结束
        if (params.exists("end")) {
            return;
        }

        //解除工单关联的治具
        this.mesMtoolOffLineMoDsLd(params);
        //重置工序上治具状态
        this.mesMtoolOffLineMoProdWp(params);
        this.checkHelper.checkCustomInterfaceCall(()->this.mesServiceIntercept.mesMtoolOffLineSaveForApi(params));
    }

    /**
     * Resets every open process row of the order (tf_code null) whose wp_mtld_stat is 1 or 2 back
     * to 0, whichever tools were released. Rows with other status values are left alone. It reads
     * aorg_code and amo_code directly.
     */
    private void mesMtoolOffLineMoProdWp(DataRow params) {
        if (params.existsAndNotEmpty("ais_prog_wp") && "n".equals(params.getString("ais_prog_wp"))) {
            return;
        }
        String sql = "select org_code,mo_code,wp_mtld_stat,seq \nfrom bs_mo_prog_wp \nwhere org_code =:org_code and mo_code =:mo_code and \n tf_code is null and wp_mtld_stat in(1,2)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }

        // One update per row. The old_ keys carry the row's org, order, seq and previously read
        // status, and wp_mtld_stat carries the new value.
        dts.forEach(old-> {
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", old.getObject("org_code"));
            up.setObject("old_mo_code", old.getObject("mo_code"));
            up.setObject("old_seq", old.getObject("seq"));
            up.setObject("old_wp_mtld_stat", old.getObject("wp_mtld_stat"));
            up.setObject("wp_mtld_stat", 0);
            this.masterDaoHelper.updateTable("bs_mo_prog_wp", up);
        });
    }

    /**
     * Builds the result row for a single-tool release. It needs org_code, row and mtool_code, and
     * it reads row.ld, which only checkMtoolDown sets, so it must run on params that already went
     * through that check.
     */
    public void getResultMtoolDown(DataRow params) {
        //校验参数
        this.checkResultMtoolDown(params);
        DataRow row = params.getObject("row", DataRow.class);
        params.setObject("row", row);
        //获取工单产品信息
        this.getResultMtoolDownMoProd(params, row);
        //获取MO+治具维度信息
        this.getMoMtoolData(params, row);
    }

    /**
     * Order validation in a fixed sequence: inputs, the order itself, its tool demand, its release
     * schedule, then the user's production-line permission. The order and schedule records are
     * stored in row as mo_hd and mo_sched_hd.
     */
    public void checkMtoolUpMoData(DataRow params) {
        //校验参数
        this.checkMtoolUpMoParams(params);
        //校验工单，获取工单数据
        this.checkMtoolUpMoGetMoData(params);
        //校验工单是否有治具需求
        this.checkMtoolUpMoBsMoMnMtool(params);
        //校验工单是否已下达
        this.checkMtoolUpMoBsMoSched(params);
        //校验用户班组权限
        this.checkMtoolUpMoPlAuth(params);
    }

    /**
     * Rejects orders with no bs_mo_mn_mtool demand rows, since count 0 means the order never asked
     * for tools.
     */
    private void checkMtoolUpMoBsMoMnMtool(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        String sql = " select count(*) qty from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
        DataRow countData = this.masterDaoHelper.selectOne(sql, in);
        if (countData.getLong("qty") == 0L) {
            String message = this.messageHelper.getAsFormat("bs.msg.0801",new Object[]{this.messageHelper.getColumn("mo_code"), params.getString("mo_code")});
            throw new BusinessException(message);
        }
    }

    /**
     * checkHelper.checkData with check_type 9 returns the schedule record. A production-line
     * mismatch is raised only when both the input and the schedule carry a pl_code. For example,
     * input A against schedule B fails, and input A against a schedule with no pl_code passes.
     */
    private void checkMtoolUpMoBsMoSched(DataRow params) {
        // 工单下达状态[已下达]
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = this.checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_sched_hd", dataRow);
        // 校验工单班组与传入班组是否一致
        if (!params.notExistsOrIsEmpty("pl_code")) {
            // 工单已分派，且工单的班组和传入的班组不一致
            if (dataRow.notExistsOrIsEmpty("pl_code")) {
                return;
            }

            if (!params.getString("pl_code").equals(dataRow.getString("pl_code"))) {
                String columnNameAndValue = this.checkHelper.getColumnNameAndValue(dataRow, new String[]{"mo_code", "pl_code"});
                String msg = this.messageHelper.getAsFormat("mes.msg.0040", new Object[]{columnNameAndValue});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Looks up the order through checkHelper.checkData, passing the list [4] under
     * _stat_values_not_mo_stat and check_type 6217. The returned record becomes row.mo_hd.
     */
    private void checkMtoolUpMoGetMoData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        in.setLong("check_type", 6217L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    /**
     * The permission check runs only when the caller names a production line. It checks the
     * current request user against that line.
     */
    private void checkMtoolUpMoPlAuth(DataRow params) {
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setObject("org_code", params.getObject("org_code"));
        paramsPower.setObject("pl_code", params.getObject("pl_code"));
        paramsPower.setObject("user_code", this.requestHelper.getUser().getUserCode());
        this.bsService.bsCheckUserPlPower(paramsPower);
    }

    /**
     * Requires org_code and mo_code, and creates row when absent so later steps can write into it.
     */
    private void checkMtoolUpMoParams(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * Writes event EVT_EAM000030 for the tool in row.mtool_hd, with eam_model_src 2. The bs_mtool
     * section is added only when row.mtool_log exists. saveMtoolDownUpBsMtool sets it on the
     * non-EAM single-tool path, and nothing in the order-level loop sets it.
     */
    private void saveMtoolDownUpEamLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMtoolHd = row.getObject("mtool_hd", DataRow.class);
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", params.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000030");
        logDto.getBody().setString("eam_code", bsMtoolHd.getString("mtool_code"));
        logDto.getBody().setString("eam_model_code", bsMtoolHd.getString("mmd_code"));
        logDto.getBody().setInt("eam_model_src", 2);
        if (row.existsAndNotEmpty("mtool_log")) {
            DataRow mtoolLog = row.getObject("mtool_log", DataRow.class);
            logDto.add("bs_mtool").addAll(mtoolLog);
        }

        this.bsService.insertBsEamLog(logDto);
    }

    /**
     * For each active link, the steps run in this order: hook check, load the tool into
     * row.mtool_hd, update location or EAM, release the link, add usage counters, write the log.
     * row.mtool_hd is overwritten on each pass, so every later step in a pass works on that pass's
     * tool. An exception on any link stops the loop.
     */
    private void mesMtoolOffLineMoDsLd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("ds_ld", DataTable.class);
        dts.forEach(ldRow->{
            this.checkHelper.checkCustomInterfaceCall(()->this.mesServiceIntercept.mesMtoolOffLineCheckForApi(params));
            this.mesMtoolOffLineGetMtoolData(params, row, ldRow);
            this.mesMtoolOffLineMoDsLdEam(params, ldRow);
            this.mesMtoolOffLineMoMmEam(params, ldRow);
            this.mesMtoolOfflineUpMtoolTimes(params, row, ldRow);
            this.saveMtoolDownUpEamLog(params);
        });
    }

    /**
     * Does nothing without mtool_code. Otherwise the tool must exist (checkData check_type 0) and
     * must not have is_valid 'n'. Its code and name are then copied into the result row.
     */
    private void getMoMtoolData(DataRow params, DataRow row) {
        if (params.notExistsOrIsEmpty("mtool_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        in.setLong("check_type", 0L);
        DataRow dataRow = this.checkHelper.checkData(in);
        if (null == dataRow) {
            String msg = this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{this.messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")});
            throw new BusinessException(msg);
        } else if ("n".equals(dataRow.getString("is_valid"))) {
            String msg = this.messageHelper.getAsFormat("common.not.enabled.with.org", new Object[]{this.messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")});
            throw new BusinessException(msg);
        } else {
            row.setObject("mtool_code", params.getObject("mtool_code"));
            row.setObject("mtool_name", dataRow.getObject("mtool_name"));
        }
    }

    /**
     * Non-EAM location update for one tool in the order loop, setting loc_stat to 1. It is called
     * only from the non-EAM branch of mesMtoolOffLineMoDsLdEam, so the clearing of wp_code,
     * pl_code and dev_code below always runs on this path.
     */
    private void mesMtoolOffLineUpMtool(DataRow params, DataRowImpl ldRow) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", mtoolHd.getObject("org_code"));
        up.setObject("old_mtool_code", mtoolHd.getObject("mtool_code"));
        up.setObject("old_loc_stat", mtoolHd.getObject("loc_stat"));
        up.setObject("loc_stat", 1);
        if (!this.grantHelper.enableEam()) {
            up.setObject("old_wp_code", mtoolHd.getObject("wp_code"));
            up.setObject("wp_code", null);
            up.setObject("old_pl_code", mtoolHd.getObject("pl_code"));
            up.setObject("pl_code", null);
            up.setObject("old_dev_code", mtoolHd.getObject("dev_code"));
            up.setObject("dev_code", null);
        }

        this.masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * With EAM enabled, it first runs EAM's offline check for the tool (ammd_type 1), then reloads
     * the bs_mtool record and passes it as dsMtool to EAM's offline save. A missing record throws
     * before anything is saved. Without EAM, only bs_mtool is updated.
     */
    private void mesMtoolOffLineMoDsLdEam(DataRow params, DataRowImpl ldRow) {
        if (this.grantHelper.enableEam()) {
            DataRow eamTemp = new DataRowImpl();
            eamTemp.setObject("aorg_code", ldRow.getObject("org_code"));
            eamTemp.setObject("amtool_code", ldRow.getObject("eam_code"));
            eamTemp.setObject("ammd_type", 1);
            this.eamMtoolCommonService.eamCheckMtoolForOffline(eamTemp);
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mtool");
            in.setObject("org_code", ldRow.getObject("org_code"));
            in.setObject("mtool_code", ldRow.getObject("eam_code"));
            in.setLong("check_type", 0L);
            DataRow dsMtool = this.checkHelper.checkData(in);
            if (null == dsMtool) {
                String msg = this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{this.messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")});
                throw new BusinessException(msg);
            } else {
                eamTemp.setObject("dsMtool", dsMtool);
                this.eamMtoolCommonService.eamSaveMtoolForOffline(eamTemp);
            }
        } else {
            this.mesMtoolOffLineUpMtool(params, ldRow);
        }
    }

    /**
     * Adds the link's this_used_times to both counters of the tool loaded in this pass. For
     * example, uk_used_times 100, tot_used_times 500 and this_used_times 20 become 120 and 520.
     * The old_ values are the ones read into mtool_hd.
     */
    private void mesMtoolOfflineUpMtoolTimes(DataRow params, DataRow row, DataRowImpl ldRow) {
        DataRow bsMtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        long t1 = bsMtoolHd.getLong("uk_used_times") + ldRow.getLong("this_used_times");
        long t2 = bsMtoolHd.getLong("tot_used_times") + ldRow.getLong("this_used_times");
        up.setObject("old_org_code", params.getObject("aorg_code"));
        up.setObject("old_mtool_code", ldRow.getObject("eam_code"));
        up.setObject("old_uk_used_times", bsMtoolHd.getObject("uk_used_times"));
        up.setObject("uk_used_times", t1);
        up.setObject("old_tot_used_times", bsMtoolHd.getObject("tot_used_times"));
        up.setObject("tot_used_times", t2);
        this.masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * Marks one link as released: is_rel_mo becomes 'n', un_rel_by becomes the current user and
     * un_rel_date becomes the server time. tf_code is overwritten only when atf_code was supplied.
     */
    private void mesMtoolOffLineMoMmEam(DataRow params, DataRowImpl mesMoMtoolLdHd) {
        DataRow up = new DataRowImpl();
        up.setObject("old_moeam_inc", mesMoMtoolLdHd.getObject("moeam_inc"));
        up.setObject("old_is_rel_mo", mesMoMtoolLdHd.getObject("is_rel_mo"));
        up.setObject("is_rel_mo", "n");
        up.setObject("old_un_rel_by", mesMoMtoolLdHd.getObject("un_rel_by"));
        up.setObject("un_rel_by", this.requestHelper.getUser().getUserCode());
        up.setObject("old_un_rel_date", mesMoMtoolLdHd.getObject("un_rel_date"));
        up.setObject("un_rel_date", this.masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("atf_code")) {
            up.setObject("old_tf_code", mesMoMtoolLdHd.getObject("tf_code"));
            up.setObject("tf_code", params.getObject("atf_code"));
        }

        this.masterDaoHelper.updateTable("mes_mo_eam", up);
    }

    /**
     * Loads the tool named by the link's eam_code under aorg_code. An unknown tool or one with
     * is_valid 'n' throws, otherwise it becomes row.mtool_hd for the rest of this pass.
     */
    private void mesMtoolOffLineGetMtoolData(DataRow params, DataRow row, DataRowImpl ldRow) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mtool_code", ldRow.getObject("eam_code"));
        in.setLong("check_type", 0L);
        DataRow dataRow = this.checkHelper.checkData(in);
        if (null == dataRow) {
            String msg = this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{this.messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")});
            throw new BusinessException(msg);
        } else if ("n".equals(dataRow.getString("is_valid"))) {
            String msg = this.messageHelper.getAsFormat("common.not.enabled.with.org", new Object[]{this.messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")});
            throw new BusinessException(msg);
        } else {
            row.setObject("mtool_hd", dataRow);
        }
    }

    /**
     * Fills order and product fields from the order in row.ld. The product table is left-joined,
     * so prod_name and prod_desc come back empty when the product is not found.
     */
    private void getResultMtoolDownMoProd(DataRow params, DataRow row) {
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        String sql = "select mo.org_code,mo.mo_code,mo.prod_code,prod.prod_name,prod.prod_desc \nfrom bs_mo mo \nleft join vi_bs_prod prod on prod.org_code = mo.org_code and prod.prod_code = mo.prod_code where mo.org_code = :org_code and mo.mo_code=:mo_code ";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        row.setObject("org_code", params.getObject("org_code"));
        row.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        row.setObject("prod_code", dataRow.getObject("prod_code"));
        row.setObject("prod_name", dataRow.getObject("prod_name"));
        row.setObject("prod_desc", dataRow.getObject("prod_desc"));
    }

    /**
     * Rejects the call unless org_code, row and mtool_code are all present.
     */
    private void checkResultMtoolDown(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "row", "mtool_code"}, 3L);
    }

    /**
     * Loads the order's open progress rows, narrowed to the link's wu_code when set, into
     * row.prog_wps. row.prog_wp becomes the first of them whose mo_tpwp_id equals
     * row.tpwp_list_id, so this must run after checkMtoolDownDsTpwp. For example, with
     * tpwp_list_id T1 and rows T2 and T1, the T1 row is chosen, and with no match prog_wp is set
     * to null.
     */
    private void checkMtoolDownProgWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("mo_tpwp_id", row.getObject("tpwp_list_id"));
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\nwp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\nwp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\nwp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\ntf_date, tf_user, tf_code, pspl_fst_rs \n from bs_mo_prog_wp \nwhere org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataRow ld = row.getObject("ld", DataRow.class);
        // The work-unit filter applies only when the link has a wu_code. Otherwise every open row
        // of the order is considered.
        if (ld.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code=:wu_code";
            in.setObject("wu_code", ld.getObject("wu_code"));
        }

        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("prog_wps", dts);
        if (dts.isEmpty()) {
            row.setNull("prog_wp");
        } else {
            List<DataRowImpl> p1 = dts.stream().filter((wpRow) -> {
                return wpRow.notExistsOrIsEmpty("tf_code") && wpRow.getString("mo_tpwp_id").equals(in.getString("mo_tpwp_id"));
            }).collect(Collectors.toList());
            if (p1.isEmpty()) {
                row.setNull("prog_wp");
            } else {
                row.setObject("prog_wp", p1.get(0));
            }
        }
    }

    /**
     * Accepts either unprefixed org_code and mtool_code, in which case only the ais_prog_wp
     * default applies, or the a-prefixed aorg_code and amtool_code. amo_code and atf_code are
     * copied whenever their keys exist, even when empty, and the copied tf_code is what
     * saveMtoolDownLd writes to the link.
     */
    private void mesMtoolOffLineByIdSet(DataRow params) {
        if (params.notExistsOrIsEmpty("ais_prog_wp")) {
            params.setObject("ais_prog_wp", "y");
        }
        if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("mtool_code")) {
            return;
        }
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "amtool_code"}, 3L);
        params.setObject("org_code", params.getObject("aorg_code"));
        params.setObject("mtool_code", params.getObject("amtool_code"));
        if (params.exists("amo_code")) {
            params.setObject("mo_code", params.getObject("amo_code"));
        }
        if (params.exists("atf_code")) {
            params.setObject("tf_code", params.getObject("atf_code"));
        }
    }

    /**
     * Chooses the release path. With EAM, EamMtoolCommonService does the offline check and save.
     * Without it, bs_mtool is updated here and row.mtool_log is set for the log.
     */
    private void saveMtoolDownEam(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (this.grantHelper.enableEam()) {
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", params.getObject("org_code"));
            p.setObject("amtool_code", params.getObject("mtool_code"));
            DataRow resultRow = this.eamMtoolCommonService.eamCheckMtoolForOffline(p);
            // The dsmtool record from the EAM check is fed into the EAM save. Production line and
            // process come from the link and are passed only when non-empty.
            p.setObject("dsmtool", resultRow.getObject("dsmtool", DataRow.class));
            DataRow ld = row.getObject("ld", DataRow.class);
            if (ld.existsAndNotEmpty("pl_code")) {
                p.setObject("apl_code", ld.getObject("pl_code"));
            }

            if (ld.existsAndNotEmpty("wp_code")) {
                p.setObject("awp_code", ld.getObject("wp_code"));
            }

            this.eamMtoolCommonService.eamSaveMtoolForOffline(p);
        } else {
            this.saveMtoolDownUpBsMtool(params, row);
        }
    }

    /**
     * Counts active links (eam_src 2, tool model type 1 or 4) on the same order and process, plus
     * work unit when the link has one, and compares the count with the summed dosage in row.ds_mn
     * to set row.wp_mtld_stat. It runs during checking and again during saving.
     */
    private void checkMtoolDownLdQty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMns = row.getObject("ds_mn", DataTable.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("wp_code", mesMoMtoolLdHd.getObject("wp_code"));
        in.setObject("is_rel_mo", "y");
        String sql = "select count(1) qty from mes_mo_eam m \ninner join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code\ninner join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code\nwhere m.org_code =:org_code and m.mo_code =:mo_code and m.wp_code =:wp_code \nand m.is_rel_mo ='y'and m.eam_src =2 and md.mmd_type in (1,4)";
        DataRow ld = row.getObject("ld", DataRow.class);
        if (ld.existsAndNotEmpty("wu_code")) {
            sql = sql + " and m.wu_code =:wu_code ";
            in.setObject("wu_code", ld.getObject("wu_code"));
        }

        DataRow dts = this.masterDaoHelper.selectOne(sql, in);
        row.setObject("ld_qty", dts.getLong("qty"));
        long ldQty = dts.getLong("qty");
        BigDecimal dosage = BigDecimal.ZERO;
        if (dsMns.isNotEmpty()) {
            for (DataRowImpl dsMnsRow : dsMns.getRows()) {
                dosage = NumberUtils.add(dosage, dsMnsRow.getNumeric("dosage"));
            }
        }

        // The order of tests decides the result. With a dosage sum of 2, a count of 2 or 3 gives
        // 1, a count of 1 gives 2 and a count of 0 gives 0. With a dosage sum of 0, a count of 0
        // gives 1, because the comparison runs before the zero test.
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), dosage)) {
            row.setInt("wp_mtld_stat", 1);
        } else if (ldQty == 0L) {
            row.setInt("wp_mtld_stat", 0);
        } else {
            row.setInt("wp_mtld_stat", 2);
        }

    }

    /**
     * Finds the order's process routing rows for the link's process, ordered by tp_seq. If there
     * are none it throws mes.msg.0060. Otherwise the first row's mo_tpwp_id becomes
     * row.tpwp_list_id, which checkMtoolDownProgWp matches against.
     */
    private void checkMtoolDownDsTpwp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", mesMoMtoolLdHd.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("wp_code", mesMoMtoolLdHd.getObject("wp_code"));
        String sql = "select mo_tpwp_id,org_code,mo_code,tp_code,tp_seq \nfrom bs_mo_tpwp  \nwhere org_code =:org_code and mo_code =:mo_code and \nwp_code =:wp_code order by tp_seq asc";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0060", new Object[]{mesMoMtoolLdHd.getString("mo_code"), mesMoMtoolLdHd.getString("wp_code")});
            throw new BusinessException(msg);
        } else {
            row.setObject("ds_tp_wp", dts);
            row.setObject("tpwp_list_id", dts.get(0).getObject("mo_tpwp_id"));
        }
    }

    /**
     * Loads the order's tool demand rows for the link's process into row.ds_mn. If there are none
     * it throws mes.msg.0041, so the later dosage sum always has rows on the check path.
     */
    private void checkMtoolDownDsMn(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", mesMoMtoolLdHd.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("wp_code", mesMoMtoolLdHd.getObject("wp_code"));
        String sql = "select dosage,org_code,mo_code,seq \nfrom bs_mo_mn_mtool where org_code =:org_code and mo_code =:mo_code and \nwp_code =:wp_code ";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0041", new Object[]{params.getString("org_code"), mesMoMtoolLdHd.getString("mo_code"), mesMoMtoolLdHd.getString("wp_code")});
            throw new BusinessException(msg);
        } else {
            row.setObject("ds_mn", dts);
        }
    }

    /**
     * Recounts linked tools here, after saveMtoolDownLd has written is_rel_mo 'n' for this link,
     * instead of reusing the status computed during checking. It needs row.ds_mn and row.prog_wp
     * from checkMtoolDown. If no progress row matched during checking, nothing is updated.
     */
    private void saveMtoolDownUpProgWp(DataRow params) {
        if (params.existsAndNotEmpty("ais_prog_wp") && "n".equals(params.getString("ais_prog_wp"))) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        this.checkMtoolDownLdQty(params);
        DataRow progWpHd = row.getObject("prog_wp", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        int wpMtldStat = row.getInt("wp_mtld_stat");
        if (null == progWpHd) {
            return;
        }
        // Progress rows whose current wp_mtld_stat is 10 keep that value, and any other value is
        // replaced by the recomputed one.
        if (progWpHd.getInt("wp_mtld_stat") != 10) {
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", mesMoMtoolLdHd.getObject("mo_code"));
            up.setObject("old_seq", progWpHd.getObject("seq"));
            up.setObject("old_wp_mtld_stat", progWpHd.getObject("wp_mtld_stat"));
            up.setObject("wp_mtld_stat", wpMtldStat);
            this.masterDaoHelper.updateTable("bs_mo_prog_wp", up);
        }

    }

    /**
     * Adds the link's this_used_times to the tool's uk_used_times and tot_used_times using
     * NumberUtils on BigDecimal values. For example, 100 and 500 plus 20 give 120 and 520. The
     * old_ values come from mtool_hd as read during checking.
     */
    private void saveMtoolDownUpMt(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow up = new DataRowImpl();
        BigDecimal t1 = NumberUtils.add(bsMtoolHd.getNumeric("uk_used_times"), mesMoMtoolLdHd.getNumeric("this_used_times"));
        BigDecimal t2 = NumberUtils.add(bsMtoolHd.getNumeric("tot_used_times"), mesMoMtoolLdHd.getNumeric("this_used_times"));
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mtool_code", params.getObject("mtool_code"));
        up.setObject("old_uk_used_times", bsMtoolHd.getObject("uk_used_times"));
        up.setObject("uk_used_times", t1);
        up.setObject("old_tot_used_times", bsMtoolHd.getObject("tot_used_times"));
        up.setObject("tot_used_times", t2);
        this.masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * Releases the single link in row.ld: is_rel_mo becomes 'n', un_rel_by becomes the current
     * user and un_rel_date becomes the server time. tf_code is replaced only when the normalized
     * tf_code is non-empty.
     */
    private void saveMtoolDownLd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_moeam_inc", mesMoMtoolLdHd.getObject("moeam_inc"));
        up.setObject("old_is_rel_mo", mesMoMtoolLdHd.getObject("is_rel_mo"));
        up.setObject("is_rel_mo", "n");
        up.setObject("old_un_rel_by", mesMoMtoolLdHd.getObject("un_rel_by"));
        up.setObject("un_rel_by", this.requestHelper.getUser().getUserCode());
        up.setObject("un_rel_date", this.masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("tf_code")) {
            up.setObject("old_tf_code", mesMoMtoolLdHd.getObject("tf_code"));
            up.setObject("tf_code", params.getObject("tf_code"));
        }

        this.masterDaoHelper.updateTable("mes_mo_eam", up);
    }

    /**
     * Sets loc_stat to 1 and nulls wp_code, pl_code and dev_code. The same update row, old values
     * included, is kept as row.mtool_log so the EAM log can attach it.
     */
    private void saveMtoolDownUpBsMtool(DataRow params, DataRow row) {
        DataRow bsMtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mtool_code", params.getObject("mtool_code"));
        up.setObject("old_loc_stat", bsMtoolHd.getObject("loc_stat"));
        up.setObject("loc_stat", 1);
        up.setObject("old_wp_code", bsMtoolHd.getObject("wp_code"));
        up.setObject("old_pl_code", bsMtoolHd.getObject("pl_code"));
        up.setObject("old_dev_code", bsMtoolHd.getObject("dev_code"));
        up.setNull(new String[]{"wp_code", "pl_code", "dev_code"});
        this.masterDaoHelper.updateTable("bs_mtool", up);
        row.setObject("mtool_log", up);
    }

    /**
     * Only checks that the keys are present, with no a-prefix mapping, so save callers must pass
     * params that already hold org_code and mtool_code.
     */
    private void saveMtoolDownParams(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mtool_code"}, 3L);
    }

    /**
     * Finds the tool's active link (eam_code equals mtool_code, is_rel_mo 'y') with any eam_src.
     * If there is none it throws mes.msg.0059. The link becomes row.ld and supplies mo_code,
     * wp_code, wu_code, pl_code and this_used_times to every later step.
     */
    private void checkMtoolDownLd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("eam_code", params.getObject("mtool_code"));
        in.setString("is_rel_mo", "y");
        String sql = "select moeam_inc, org_code, mo_code, pl_code, eam_code,\neam_src, is_tail_cmp, last_msg_date, tf_code, is_rel_mo,\nrel_by, rel_date, un_rel_by, un_rel_date, this_used_times,\ntot_used_times, uk_used_times, first_panel_qty, last_panel_qty,\nwp_code, wu_code, rel_dev_code, eam_is_main, eam_main_code, is_set_zero,\nset_zero_rqdate, iot_flag_stat, mes_usemo_date\nfrom mes_mo_eam \nwhere org_code =:org_code and eam_code =:eam_code and is_rel_mo =:is_rel_mo";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0059", new Object[]{params.getString("mtool_code")});
            throw new BusinessException(msg);
        } else {
            row.setObject("ld", dataRow);
        }
    }

    /**
     * Loads the tool with its model type and rejects, in this order, a missing tool, a tool with
     * is_valid 'n' and a model type other than 1. The type message shows the type's display name
     * from columnMapHelper. A tool that passes becomes row.mtool_hd.
     */
    private void checkMtoolDownRsMtool(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        String sql = "select m.loc_stat,d.mmd_type,m.is_valid,m.mtool_code,m.uk_used_times,\nm.tot_used_times,m.wp_code,m.pl_code,m.dev_code,m.mmd_code \nfrom bs_mtool m \nleft join bs_mtool_md d on d.org_code =m.org_code and d.mmd_code =m.mmd_code \n where m.org_code =:org_code and m.mtool_code =:mtool_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{this.messageHelper.get("column.mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")}));
        } else if ("n".equals(dataRow.getString("is_valid"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.not.enabled.with.org", new Object[]{this.messageHelper.get("column.mtool_code_m"), params.getString("mtool_code"), params.getString("org_code")}));
        } else if (1 != dataRow.getInt("mmd_type")) {
            String columMtoolCode = this.messageHelper.get("column.mtool_code_m");
            String columnMmdType = this.messageHelper.get("column.mmd_type");
            int mmdType = dataRow.getInt("mmd_type");
            String mtoolCode = dataRow.getString("mtool_code");
            String value = this.columnMapHelper.getColumnValueName("mmd_type", mmdType);
            String message = this.messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{columMtoolCode, mtoolCode, columnMmdType, value});
            throw new BusinessException(message);
        } else {
            row.setObject("mtool_hd", dataRow);
        }
    }

    /**
     * Requires org_code and mtool_code, which mesMtoolOffLineByIdSet has already filled from the
     * a-prefixed keys when needed, and creates row so later checks can store their results.
     */
    private void checkMtoolDownParams(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mtool_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }

    }

}
