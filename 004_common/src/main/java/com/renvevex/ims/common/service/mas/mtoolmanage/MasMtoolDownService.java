/*
 * Takes tools off an order in two flows, each a check step followed by a save step. One flow
 * releases a single tool named by org_code and mtool_code; the other releases every active tool
 * link of an order. The check methods validate input and store what they read in a nested DataRow
 * under the params key "row": the tool header as mtool_hd, the active mes_mo_eam link as ld or all
 * links as ds_ld, dosage and tpwp rows, the chosen progress row and a computed wp_mtld_stat. The
 * save methods read those entries back, so a save must receive the same params object its check
 * filled. Saving updates bs_mtool directly or, when EAM is enabled, goes through
 * EamMtoolCommonService. It then releases the link, adds usage counts, writes an EAM log, updates
 * bs_mo_prog_wp and calls the MasServiceIntercept hooks.
 */
package com.renvevex.ims.common.service.mas.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relies on BaseService for checkHelper, messageHelper, masterDaoHelper, grantHelper and
 * requestHelper; every field is injected or constant, so all per-call data travels in the params
 * passed in.
 */
public class MasMtoolDownService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Custom hooks run at the end of each check and save flow, each wrapped by
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;
    /**
     * Used instead of direct bs_mtool updates whenever grantHelper.enableEam() is true.
     */
    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;
    /**
     * Key in the nested row for the mo_tpwp_id whose progress row is looked up;
     * checkMtoolDownDsTpwp sets it to the first tpwp by tp_seq.
     */
    private final static String TPWP_LIST_ID = "tpwp_list_id";

    /**
     * 刀具下机命令 –校验
     */
    public void checkMtoolDown(final DataRow params) {
        // Must run first: it fills org_code, mtool_code, mmd_type and tf_code from the a-prefixed
        // keys and defaults ais_prog_wp, and every later step reads these.
        mesMtoolOffLineByIdSet(params);
        // Sets gjh_name before the lookups below, which use it as the tool label in their error
        // messages.
        setGjh(params);
        checkMtoolDownParams(params);
        // Order matters from here: the tool header goes to row.mtool_hd, then the active link to
        // row.ld, and each later check reads ld's mo_code and wp_code.
        checkMtoolDownRsMtool(params);
        checkMtoolDownLd(params);
        // With ais_prog_wp set to n, the dosage, tpwp and progress checks are skipped, so row gets
        // no ds_mn, ds_tp_wp, wp_mtld_stat or prog_wp; saveMtoolDownUpProgWp returns early in the
        // same case, so the save does not need them.
        if (params.existsAndNotEmpty("ais_prog_wp") && "n".equals(params.getString("ais_prog_wp"))) {
            checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolOffLineCheckForApi(params));
            return;
        }
        checkMtoolDownDsMn(params);
        checkMtoolDownDsTpwp(params);
        // Reads the ds_mn loaded two steps earlier; checkMtoolDownProgWp then uses the
        // TPWP_LIST_ID set by checkMtoolDownDsTpwp.
        checkMtoolDownLdQty(params);
        checkMtoolDownProgWp(params);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolOffLineCheckForApi(params));
    }

    /**
     * 刀具下机命令 -- 保存
     */
    @MasterTransactional
    public void saveMtoolDown(final DataRow params) {
        // Only org_code and mtool_code are checked again; row.mtool_hd and row.ld must already be
        // in params from checkMtoolDown, or the steps below cannot read them.
        saveMtoolDownParams(params);
        // Runs before the log step because the non-EAM branch stores its bs_mtool update as
        // row.mtool_log, which saveMtoolDownUpEamLog attaches.
        saveMtoolDownEam(params);
        // The link is released before saveMtoolDownUpProgWp, which recounts active links, so by
        // then this link already has is_rel_mo n.
        saveMtoolDownLd(params);
        saveMtoolDownUpEamLog(params);
        saveMtoolDownUpMt(params);
        saveMtoolDownUpProgWp(params);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolOffLineSaveForApi(params));
    }

    /**
     * 制令完工并下机命令 –校验
     */
    public void checkMesMtoolOffLineMo(final DataRow params) {
        // Unlike checkMtoolDown, this flow needs only aorg_code and amo_code.
        mesMtoolOffLineMoParams(params);
        // Loads every active link of the order; when none exists it sets end, which makes the
        // later save return at once.
        mesMtoolOffLineMoCkDsLd(params);
        // The hook runs even when end was set.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolOffLineCheckForApi(params));
    }

    /**
     * 制令完工并下机命令 -- 保存
     */
    @MasterTransactional
    public void saveMesMtoolOffLineMo(final DataRow params) {
        // The parameter check is repeated here, but row.ds_ld must still come from
        // checkMesMtoolOffLineMo.
        mesMtoolOffLineMoParams(params);
        // end means the check found no active links; the save then does nothing, and the save hook
        // is skipped too.
        if (params.exists("end")) return;
        // Each link is released before the progress rows of the order are reset.
        mesMtoolOffLineMoDsLd(params);
        mesMtoolOffLineMoProdWp(params);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolOffLineSaveForApi(params));
    }

    /**
     * 获取刀具下机命令结果
     */
    public void getResultMtoolDown(final DataRow params) {
        // Requires org_code, row and mtool_code; row must carry the ld link left by
        // checkMtoolDown, because the order lookup reads its mo_code.
        checkResultMtoolDown(params);
        DataRow row = params.getObject("row", DataRow.class);
        params.setObject("row", row);
        // Order and product fields are written first, then the tool code and name.
        getResultMtoolDownMoProd(params, row);
        getMoMtoolData(params, row);
    }

    /**
     * After all links of the order are released, sets every open progress row (tf_code null) whose
     * wp_mtld_stat is 1 or 2 back to 0, leaving rows in any other state unchanged; skipped when
     * ais_prog_wp is n.
     */
    private void mesMtoolOffLineMoProdWp(final DataRow params) {
        if (params.existsAndNotEmpty("ais_prog_wp") && "n".equals(params.getString("ais_prog_wp"))) return;
        String sql = "select org_code,mo_code,wp_mtld_stat,seq \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code =:org_code and mo_code =:mo_code and \n" +
                " tf_code is null and wp_mtld_stat in(1,2)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = super.masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) return;
        dts.forEach(b -> {
            DataRow up = new DataRowImpl();
            // Each row is matched by org_code, mo_code and seq, with its current wp_mtld_stat
            // passed as the old value.
            up.setObject("old_org_code", b.getObject("org_code"));
            up.setObject("old_mo_code", b.getObject("mo_code"));
            up.setObject("old_seq", b.getObject("seq"));
            up.setObject("old_wp_mtld_stat", b.getObject("wp_mtld_stat"));
            up.setObject("wp_mtld_stat", 0);
            super.masterDaoHelper.updateTable("bs_mo_prog_wp", up);
        });
    }

    /**
     * Writes one EAM log entry with event EVT_EAM000030 for the tool in row.mtool_hd, using its
     * tool and model codes and model source 2. The bs_mtool section is added only when
     * row.mtool_log is present; in this class only saveMtoolDownUpBsMtool, on the non-EAM
     * single-tool path, sets it.
     */
    private void saveMtoolDownUpEamLog(final DataRow params) {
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
        bsService.insertBsEamLog(logDto);
    }

    /**
     * Loads all links of the order still marked is_rel_mo y with eam_src 2 into row.ds_ld; an
     * empty table is stored as well, and end=y tells saveMesMtoolOffLineMo to stop.
     */
    private void mesMtoolOffLineMoCkDsLd(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", params.getObject("amo_code"));
        in.setObject("is_rel_mo", "y");
        String sql = "select * from mes_mo_eam  \n" +
                "where org_code =:org_code and mo_code  =:mo_code  \n" +
                "and is_rel_mo =:is_rel_mo and eam_src = 2 ";
        DataTable dts = super.masterDaoHelper.select(sql, in);
        if (dts.isEmpty())
            params.setString("end", "y");
        row.setObject("ds_ld", dts);
    }

    /**
     * Defaults ais_prog_wp to y, requires aorg_code and amo_code, creates row if absent and copies
     * the two codes to org_code and mo_code. Both check and save call it, and a second call keeps
     * the existing row with its ds_ld.
     */
    private void mesMtoolOffLineMoParams(final DataRow params) {
        if (params.notExistsOrIsEmpty("ais_prog_wp")) params.setObject("ais_prog_wp", "y");
        super.checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        params.setObject("org_code", params.getString("aorg_code"));
        params.setObject("mo_code", params.getString("amo_code"));
    }

    /**
     * Handles each link in ds_ld in a fixed order. The tool header is loaded into row.mtool_hd
     * first because the location update, counter update and log all read it. Each pass overwrites
     * mtool_hd with the next tool.
     */
    private void mesMtoolOffLineMoDsLd(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("ds_ld", DataTable.class);
        dts.forEach(b -> {
            mesMtoolOffLineGetMtoolData(params, row, b);
            mesMtoolOffLineMoDsLdEam(params, b);
            mesMtoolOffLineMoMmEam(params, b);
            mesMtoolOfflineUpMtoolTimes(params, row, b);
            saveMtoolDownUpEamLog(params);
        });
    }

    /**
     * Looks the tool up through checkHelper.checkData with model bs_mtool, throws when it is
     * undefined or is_valid is n, then adds mtool_code and mtool_name to row; returns with no
     * change when mtool_code is empty.
     */
    private void getMoMtoolData(final DataRow params, DataRow row) {
        if (params.notExistsOrIsEmpty("mtool_code")) return;
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        in.setLong("check_type", 0);
        DataRow dataRow = super.checkHelper.checkData(in);
        if (null == dataRow) {
            String msg = super.messageHelper.getAsFormat("common.undefined.with.org",
                    super.messageHelper.getColumn("mtool_code_d"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }
        if ("n".equals(dataRow.getString("is_valid"))) {
            String msg = super.messageHelper.getAsFormat("common.not.enabled.with.org",
                    super.messageHelper.getColumn("mtool_code_d"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }
        row.setObject("mtool_code", params.getObject("mtool_code"));
        row.setObject("mtool_name", dataRow.getObject("mtool_name"));
    }

    /**
     * Non-EAM release on the order path: sets loc_stat to 1 for the tool in row.mtool_hd and, when
     * EAM is off, also clears wp_code, pl_code and dev_code. From mesMtoolOffLineMoDsLdEam it is
     * reached only after enableEam() returned false there.
     */
    private void mesMtoolOffLineUpMtool(final DataRow params, DataRowImpl b) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", mtoolHd.getObject("org_code"));
        up.setObject("old_mtool_code", mtoolHd.getObject("mtool_code"));
        up.setObject("old_loc_stat", mtoolHd.getObject("loc_stat"));
        up.setObject("loc_stat", 1);
        if (!super.grantHelper.enableEam()) {
            up.setObject("old_wp_code", mtoolHd.getObject("wp_code"));
            up.setObject("wp_code", null);
            up.setObject("old_pl_code", mtoolHd.getObject("pl_code"));
            up.setObject("pl_code", null);
            up.setObject("old_dev_code", mtoolHd.getObject("dev_code"));
            up.setObject("dev_code", null);
        }
        super.masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * With EAM on, passes the tool to eamCheckMtoolForOffline with ammd_type 4, looks up the
     * bs_mtool row again through checkData and hands it as dsMtool to eamSaveMtoolForOffline.
     * Without EAM, bs_mtool is updated directly.
     */
    private void mesMtoolOffLineMoDsLdEam(final DataRow params, DataRowImpl b) {
        if (super.grantHelper.enableEam()) {
            DataRow eamTemp = new DataRowImpl();
            eamTemp.setObject("aorg_code", b.getObject("org_code"));
            eamTemp.setObject("amtool_code", b.getObject("eam_code"));
            eamTemp.setObject("ammd_type", 4);
            eamMtoolCommonService.eamCheckMtoolForOffline(eamTemp);
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mtool");
            in.setObject("org_code", b.getObject("org_code"));
            in.setObject("mtool_code", b.getObject("eam_code"));
            in.setLong("check_type", 0);
            DataRow dsMtool = super.checkHelper.checkData(in);
            if (null == dsMtool) {
                String msg = super.messageHelper.getAsFormat("common.undefined.with.org", super.messageHelper.getColumn("mtool_code_d"),
                        params.getString("mtool_code"), params.getString("org_code"));
                throw new BusinessException(msg);
            }
            eamTemp.setObject("dsMtool", dsMtool);
            eamMtoolCommonService.eamSaveMtoolForOffline(eamTemp);
        } else {
            mesMtoolOffLineUpMtool(params, b);
        }
    }

    /**
     * Adds the link's this_used_times to both uk_used_times and tot_used_times of the current tool
     * header in long arithmetic; for example, uk 10 and tot 50 with this 3 become 13 and 53.
     */
    private void mesMtoolOfflineUpMtoolTimes(final DataRow params, DataRow row, DataRowImpl b) {
        DataRow bsMtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        long t1 = bsMtoolHd.getLong("uk_used_times") + b.getLong("this_used_times");
        long t2 = bsMtoolHd.getLong("tot_used_times") + b.getLong("this_used_times");
        up.setObject("old_org_code", params.getObject("aorg_code"));
        up.setObject("old_mtool_code", b.getObject("eam_code"));
        up.setObject("old_uk_used_times", bsMtoolHd.getObject("uk_used_times"));
        up.setObject("uk_used_times", t1);
        up.setObject("old_tot_used_times", bsMtoolHd.getObject("tot_used_times"));
        up.setObject("tot_used_times", t2);
        super.masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * Releases one mes_mo_eam link matched by moeam_inc: is_rel_mo goes to n, un_rel_by to the
     * current user and un_rel_date to the database server time; tf_code is replaced only when
     * atf_code was given.
     */
    private void mesMtoolOffLineMoMmEam(final DataRow params, DataRowImpl mesMoMtoolLdHd) {
        DataRow up = new DataRowImpl();
        up.setObject("old_moeam_inc", mesMoMtoolLdHd.getObject("moeam_inc"));
        up.setObject("old_is_rel_mo", mesMoMtoolLdHd.getObject("is_rel_mo"));
        up.setObject("is_rel_mo", "n");
        up.setObject("old_un_rel_by", mesMoMtoolLdHd.getObject("un_rel_by"));
        up.setObject("un_rel_by", requestHelper.getUser().getUserCode());
        up.setObject("old_un_rel_date", mesMoMtoolLdHd.getObject("un_rel_date"));
        up.setObject("un_rel_date", super.masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("atf_code")) {
            up.setObject("old_tf_code", mesMoMtoolLdHd.getObject("tf_code"));
            up.setObject("tf_code", params.getObject("atf_code"));
        }
        super.masterDaoHelper.updateTable("mes_mo_eam", up);
    }

    /**
     * Loads the tool of link b through checkData into row.mtool_hd and throws when it is undefined
     * or disabled; the error text takes mtool_code and org_code from params.
     */
    private void mesMtoolOffLineGetMtoolData(final DataRow params, DataRow row, DataRowImpl b) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mtool_code", b.getObject("eam_code"));
        in.setLong("check_type", 0);
        DataRow dataRow = super.checkHelper.checkData(in);
        if (null == dataRow) {
            String msg = super.messageHelper.getAsFormat("common.undefined.with.org", super.messageHelper.getColumn("mtool_code_d"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }
        if ("n".equals(dataRow.getString("is_valid"))) {
            String msg = super.messageHelper.getAsFormat("common.not.enabled.with.org", super.messageHelper.getColumn("mtool_code_d"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }
        row.setObject("mtool_hd", dataRow);
    }

    /**
     * Reads mo_code from row.ld and fills row with org_code, mo_code and the order's prod_code,
     * prod_name and prod_desc; the left join leaves the product fields null when vi_bs_prod has no
     * match.
     */
    private void getResultMtoolDownMoProd(final DataRow params, DataRow row) {
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        String sql = "select mo.org_code,mo.mo_code,mo.prod_code,prod.prod_name,prod.prod_desc \n" +
                "from bs_mo mo \n" +
                "left join vi_bs_prod prod on prod.org_code = mo.org_code and prod.prod_code = mo.prod_code where mo.org_code = :org_code and mo.mo_code=:mo_code ";
        DataRow dataRow = super.masterDaoHelper.selectOne(sql, in);
        row.setObject("org_code", params.getObject("org_code"));
        row.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        row.setObject("prod_code", dataRow.getObject("prod_code"));
        row.setObject("prod_name", dataRow.getObject("prod_name"));
        row.setObject("prod_desc", dataRow.getObject("prod_desc"));
    }

    private void checkResultMtoolDown(final DataRow params) {
        super.checkHelper.checkParams(params, new String[]{"org_code", "row", "mtool_code"}, 3);
    }

    /**
     * Picks the tool label for error messages from mmd_type: 1 gives column.mtool_code_m, 2
     * column.stencil_code, 3 column.scraper_code and 4 column.bs_cutter_code. Any other value, or
     * no mmd_type, keeps column.mtool_code_d. The result is stored as gjh_name.
     */
    public void setGjh(final DataRow params) {
        String aname = super.messageHelper.get("column.mtool_code_d");
        if (params.existsAndNotEmpty("mmd_type")) {
            if (2 == params.getInt("mmd_type")) {
                aname = super.messageHelper.get("column.stencil_code");
            } else if (3 == params.getInt("mmd_type")) {
                aname = super.messageHelper.get("column.scraper_code");
            } else if (1 == params.getInt("mmd_type")) {
                aname = super.messageHelper.get("column.mtool_code_m");
            } else if (4 == params.getInt("mmd_type")) {
                aname = messageHelper.get("column.bs_cutter_code");
            }
        }
        params.setString("gjh_name", aname);
    }

    /**
     * Selects the order's bs_mo_prog_wp rows with tf_code null, narrowed by wu_code when the link
     * has one, and stores them all as prog_wps. The first whose mo_tpwp_id equals TPWP_LIST_ID
     * becomes prog_wp. When nothing matches, prog_wp is set to null, which saveMtoolDownUpProgWp
     * treats as nothing to update.
     */
    private void checkMtoolDownProgWp(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        // mo_tpwp_id is used only by the filter below, not by the SQL.
        in.setObject("mo_tpwp_id", row.getObject(TPWP_LIST_ID));
        String sql = "select * \n" +
                " from bs_mo_prog_wp \n" +
                "where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataRow ld = row.getObject("ld", DataRow.class);
        if (ld.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code=:wu_code";
            in.setObject("wu_code", ld.getObject("wu_code"));
        }
        DataTable dts = super.masterDaoHelper.select(sql, in);
        row.setObject("prog_wps", dts);
        if (dts.isEmpty()) {
            row.setNull("prog_wp");
            return;
        }
        //筛选未完
        List<DataRowImpl> p1 = dts.stream().filter(b -> b.notExistsOrIsEmpty("tf_code") &&
                b.getString("mo_tpwp_id").equals(in.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (p1.isEmpty()) {
            row.setNull("prog_wp");
            return;
        }
        // With several matches, the first row returned by the query wins.
        row.setObject("prog_wp", p1.get(0));
    }

    /**
     * Prepares input for the single-tool flow: ais_prog_wp defaults to y, and atf_code and
     * ammd_type are copied whenever given. When org_code and mtool_code are both already present,
     * the a-prefixed codes are ignored. Otherwise aorg_code and amtool_code are required and
     * copied, and mo_code is copied from amo_code whenever that key exists, even if empty.
     */
    private void mesMtoolOffLineByIdSet(final DataRow params) {
        if (params.notExistsOrIsEmpty("ais_prog_wp")) params.setObject("ais_prog_wp", "y");
        if (params.existsAndNotEmpty("atf_code")) params.setObject("tf_code", params.getObject("atf_code"));
        if (params.existsAndNotEmpty("ammd_type")) params.setObject("mmd_type", params.getObject("ammd_type"));
        if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("mtool_code")) return;
        super.checkHelper.checkParams(params, new String[]{"aorg_code", "amtool_code"}, 3);
        params.setObject("org_code", params.getObject("aorg_code"));
        params.setObject("mtool_code", params.getObject("amtool_code"));
        if (params.exists("amo_code")) {
            params.setObject("mo_code", params.getObject("amo_code"));
        }
    }

    /**
     * With EAM on, gets the tool from eamCheckMtoolForOffline and passes its dsmtool, plus the
     * link's pl_code and wp_code when set, to eamSaveMtoolForOffline; row.mtool_log stays unset on
     * this path. Without EAM, bs_mtool is updated here.
     */
    private void saveMtoolDownEam(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (super.grantHelper.enableEam()) {
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", params.getObject("org_code"));
            p.setObject("amtool_code", params.getObject("mtool_code"));
            DataRow resultRow = this.eamMtoolCommonService.eamCheckMtoolForOffline(p);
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
            saveMtoolDownUpBsMtool(params, row);
        }
    }

    /**
     * Counts active links of the order for ld's wp_code (and wu_code when set) whose tool model
     * has mmd_type 1 or 4, and stores the count as ld_qty. It then compares the count with the
     * summed dosage of ds_mn to set wp_mtld_stat: 1 when count >= dosage, otherwise 0 when the
     * count is 0, otherwise 2. Example: dosages 2 and 1 sum to 3, so a count of 3 gives 1, 2 gives
     * 2 and 0 gives 0.
     */
    private void checkMtoolDownLdQty(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMns = row.getObject("ds_mn", DataTable.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("wp_code", mesMoMtoolLdHd.getObject("wp_code"));
        in.setObject("is_rel_mo", "y");
        String sql = "select count(1) qty from mes_mo_eam m \n" +
                "inner join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code\n" +
                "inner join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code\n" +
                "where m.org_code =:org_code and m.mo_code =:mo_code and m.wp_code =:wp_code \n" +
                "and m.is_rel_mo ='y'and m.eam_src =2 and md.mmd_type in (1,4) ";
        DataRow ld = row.getObject("ld", DataRow.class);
        if (ld.existsAndNotEmpty("wu_code")) {
            sql = sql + " and m.wu_code =:wu_code ";
            in.setObject("wu_code", ld.getObject("wu_code"));
        }
        DataRow dts = super.masterDaoHelper.selectOne(sql, in);
        row.setObject("ld_qty", dts.getLong("qty"));
        long ldQty = dts.getLong("qty");
        BigDecimal dosage = BigDecimal.ZERO;
        if (dsMns.isNotEmpty()) {
            for (DataRowImpl dsMnsRow : dsMns.getRows()) {
                dosage = NumberUtils.add(dosage, dsMnsRow.getNumeric("dosage"));
            }
        }
        // This test comes first, so a dosage sum of zero always gives 1, even with no active
        // links.
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), dosage)) {
            row.setInt("wp_mtld_stat", 1);
            return;
        }
        if (ldQty == 0) {
            row.setInt("wp_mtld_stat", 0);
            return;
        }
        row.setInt("wp_mtld_stat", 2);

    }

    /**
     * Loads the order's bs_mo_tpwp rows for ld's wp_code, ordered by tp_seq, into ds_tp_wp and
     * puts the first row's mo_tpwp_id into TPWP_LIST_ID; with no rows it raises mes.msg.0060
     * naming the order and wp code.
     */
    private void checkMtoolDownDsTpwp(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", mesMoMtoolLdHd.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("wp_code", mesMoMtoolLdHd.getObject("wp_code"));
        String sql = "select mo_tpwp_id,org_code,mo_code,tp_code,tp_seq \n" +
                "from bs_mo_tpwp  \n" +
                "where org_code =:org_code and mo_code =:mo_code and \n" +
                "wp_code =:wp_code order by tp_seq asc";
        DataTable dts = super.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            String msg = super.messageHelper.getAsFormat("mes.msg.0060",
                    mesMoMtoolLdHd.getString("mo_code"), mesMoMtoolLdHd.getString("wp_code"));
            throw new BusinessException(msg);
        }
        row.setObject("ds_tp_wp", dts);
        row.setObject(TPWP_LIST_ID, dts.get(0).getObject("mo_tpwp_id"));
    }

    /**
     * Loads the main-model dosage rows (is_main_mmd y) of bs_mo_mn_mtool for the order and ld's
     * wp_code into ds_mn; with none it raises mas.msg.2020 when mmd_type was given and
     * mas.msg.2003 otherwise.
     */
    private void checkMtoolDownDsMn(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", mesMoMtoolLdHd.getObject("org_code"));
        in.setObject("mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        in.setObject("wp_code", mesMoMtoolLdHd.getObject("wp_code"));
        String sql = "select dosage,org_code,mo_code,seq \n" +
                "from bs_mo_mn_mtool where org_code =:org_code and mo_code =:mo_code and \n" +
                "wp_code =:wp_code and is_main_mmd = 'y' ";
        DataTable dts = super.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            if (params.existsAndNotEmpty("mmd_type")) {
                String msg = super.messageHelper.getAsFormat("mas.msg.2020", params.getString("org_code")
                        , mesMoMtoolLdHd.getString("mo_code"), mesMoMtoolLdHd.getString("wp_code"));
                throw new BusinessException(msg);
            } else {
                String msg = super.messageHelper.getAsFormat("mas.msg.2003", params.getString("org_code")
                        , mesMoMtoolLdHd.getString("mo_code"), mesMoMtoolLdHd.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }
        row.setObject("ds_mn", dts);
    }

    /**
     * Repeats the progress selection and update for each tpwp after the first, overwriting
     * TPWP_LIST_ID and prog_wp each time. Index 0 is skipped because that entry is the one
     * checkMtoolDownDsTpwp already put in TPWP_LIST_ID.
     */
    private void saveMtoolDownDsTpWpFor(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsTpWp = row.getObject("ds_tp_wp", DataTable.class);
        for (int i = 0; i < dsTpWp.size(); i++) {
            if (i == 0) continue;
            row.setObject(TPWP_LIST_ID, dsTpWp.get(i).getObject("mo_tpwp_id"));
            checkMtoolDownProgWp(params);
            saveMtoolDownUpProgWp(params);
        }
    }

    /**
     * Writes a freshly computed wp_mtld_stat to the progress row chosen during the check.
     * saveMtoolDownLd has already released this link, so a count that included it drops by one.
     * Example with dosage 3: a count of 3 gave 1 at check time, and the count of 2 after release
     * stores 2. Nothing is written when ais_prog_wp is n, prog_wp is null or its wp_mtld_stat is
     * 10.
     */
    private void saveMtoolDownUpProgWp(final DataRow params) {
        if (params.existsAndNotEmpty("ais_prog_wp") && "n".equals(params.getString("ais_prog_wp"))) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        checkMtoolDownLdQty(params);
        DataRow progWpHd = row.getObject("prog_wp", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        int wpMtldStat = row.getInt("wp_mtld_stat");
        if (null == progWpHd) return;
        if (progWpHd.getInt("wp_mtld_stat") == 10) return;
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", mesMoMtoolLdHd.getObject("mo_code"));
        up.setObject("old_seq", progWpHd.getObject("seq"));
        up.setObject("old_wp_mtld_stat", progWpHd.getObject("wp_mtld_stat"));
        up.setObject("wp_mtld_stat", wpMtldStat);
        super.masterDaoHelper.updateTable("bs_mo_prog_wp", up);
    }

    /**
     * Adds the link's this_used_times to the tool's uk_used_times and tot_used_times as BigDecimal
     * through NumberUtils.add, using values read into row.mtool_hd and row.ld during the check;
     * for example, 4 and 120 plus 5 become 9 and 125.
     */
    private void saveMtoolDownUpMt(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMtoolHd = row.getObject("mtool_hd", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow up = new DataRowImpl();
        BigDecimal t1 = NumberUtils.add(bsMtoolHd.getNumeric("uk_used_times"),
                mesMoMtoolLdHd.getNumeric("this_used_times"));
        BigDecimal t2 = NumberUtils.add(bsMtoolHd.getNumeric("tot_used_times"),
                mesMoMtoolLdHd.getNumeric("this_used_times"));
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mtool_code", params.getObject("mtool_code"));
        up.setObject("old_uk_used_times", bsMtoolHd.getObject("uk_used_times"));
        up.setObject("uk_used_times", t1);
        up.setObject("old_tot_used_times", bsMtoolHd.getObject("tot_used_times"));
        up.setObject("tot_used_times", t2);
        super.masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * Releases the single link in row.ld: is_rel_mo is set to n, un_rel_by to the current user and
     * un_rel_date to server time; tf_code changes only when tf_code is set, which
     * mesMtoolOffLineByIdSet copies from atf_code.
     */
    private void saveMtoolDownLd(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow mesMoMtoolLdHd = row.getObject("ld", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_moeam_inc", mesMoMtoolLdHd.getObject("moeam_inc"));
        up.setObject("old_is_rel_mo", mesMoMtoolLdHd.getObject("is_rel_mo"));
        up.setObject("is_rel_mo", "n");
        up.setObject("old_un_rel_by", mesMoMtoolLdHd.getObject("un_rel_by"));
        up.setObject("un_rel_by", requestHelper.getUser().getUserCode());
        up.setObject("un_rel_date", super.masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("tf_code")) {
            up.setObject("old_tf_code", mesMoMtoolLdHd.getObject("tf_code"));
            up.setObject("tf_code", params.getObject("tf_code"));
        }
        super.masterDaoHelper.updateTable("mes_mo_eam", up);
    }

    /**
     * Direct bs_mtool release without EAM: sets loc_stat to 1 and wp_code, pl_code and dev_code to
     * null, with old values taken from row.mtool_hd. The same update row is kept as row.mtool_log
     * so the EAM log records it.
     */
    private void saveMtoolDownUpBsMtool(final DataRow params, DataRow row) {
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
        super.masterDaoHelper.updateTable("bs_mtool", up);
        row.setObject("mtool_log", up);
    }

    private void saveMtoolDownParams(final DataRow params) {
        super.checkHelper.checkParams(params, new String[]{"org_code", "mtool_code"}, 3);
    }

    /**
     * Finds the mes_mo_eam link whose eam_code is this tool and whose is_rel_mo is y, and stores
     * it as row.ld; when none exists, mas.msg.2004 names the tool using gjh_name.
     */
    private void checkMtoolDownLd(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("eam_code", params.getObject("mtool_code"));
        in.setString("is_rel_mo", "y");
        String sql = "select * from mes_mo_eam \n" +
                "where org_code =:org_code and eam_code =:eam_code and is_rel_mo =:is_rel_mo";
        DataRow dataRow = super.masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String msg = super.messageHelper.getAsFormat("mas.msg.2004", params.getString("gjh_name"), params.getString("mtool_code"));
            throw new BusinessException(msg);
        }
        row.setObject("ld", dataRow);
    }

    /**
     * Loads the tool with its model's mmd_type into row.mtool_hd and rejects it when it is
     * undefined, disabled (is_valid n) or of the wrong type. When mmd_type was given, the types
     * must match; without it, the tool must be type 4. The type error shows the tool's type as its
     * columnMapHelper display name.
     */
    private void checkMtoolDownRsMtool(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        String sql = "select m.loc_stat,d.mmd_type,m.is_valid,m.mtool_code,m.uk_used_times,\n" +
                "m.tot_used_times,m.wp_code,m.pl_code,m.dev_code,m.mmd_code \n" +
                "from bs_mtool m \n" +
                "left join bs_mtool_md d on d.org_code =m.org_code and d.mmd_code =m.mmd_code \n" +
                " where m.org_code =:org_code and m.mtool_code =:mtool_code";
        DataRow dataRow = super.masterDaoHelper.selectOne(sql, in);
        // Stored before the null check, so row.mtool_hd holds null when the tool is missing.
        row.setObject("mtool_hd", dataRow);
        if (null == dataRow) {
            throw new BusinessException(super.messageHelper.getAsFormat("common.undefined.with.org"
                    , params.getString("gjh_name"), params.getString("mtool_code"), params.getString("org_code")));
        }
        if ("n".equals(dataRow.getString("is_valid"))) {
            throw new BusinessException(super.messageHelper.getAsFormat("common.not.enabled.with.org"
                    , params.getString("gjh_name"), params.getString("mtool_code"), params.getString("org_code")));
        }
        if (params.existsAndNotEmpty("mmd_type")) {
            if (params.getInt("mmd_type") != dataRow.getInt("mmd_type")) {
                String columMtoolCode = params.getString("gjh_name");
                String columnMmdType = messageHelper.get("column.mmd_type");
                int mmdType = dataRow.getInt("mmd_type");
                String mtoolCode = dataRow.getString("mtool_code");
                String value = columnMapHelper.getColumnValueName("mmd_type", mmdType);
                String message = messageHelper.getAsFormat("common.column.stat.not.opt", columMtoolCode, mtoolCode,
                        columnMmdType, value);
                throw new BusinessException(message);
            }
        } else {
            if (4 != dataRow.getInt("mmd_type")) {
                String columMtoolCode = params.getString("gjh_name");
                String columnMmdType = messageHelper.get("column.mmd_type");
                int mmdType = dataRow.getInt("mmd_type");
                String mtoolCode = dataRow.getString("mtool_code");
                String value = columnMapHelper.getColumnValueName("mmd_type", mmdType);
                String message = messageHelper.getAsFormat("common.column.stat.not.opt", columMtoolCode, mtoolCode,
                        columnMmdType, value);
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Requires org_code and mtool_code and creates row only when it is absent, so a row passed in
     * by the caller is kept.
     */
    private void checkMtoolDownParams(final DataRow params) {
        super.checkHelper.checkParams(params, new String[]{"org_code", "mtool_code"}, 3);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }
}
