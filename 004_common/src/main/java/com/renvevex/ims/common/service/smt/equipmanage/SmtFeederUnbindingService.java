/*
 * Unbinds a whole feeder station and validates a scanned code before doing so. checkFeederCode
 * validates the scanned code and derives its prefix. It confirms the spare and its model exist,
 * with smd_type 2, and returns a warning text about lots still bound. smtFeederUnBindById may
 * first notify the device depth-dock platform, then runs innerSmtFeederUnBindById inside a master
 * transaction. That method takes status-2 lots offline through MES, resets the bs_spare row
 * through the EAM offline path or a direct update, then marks each bound bs_mn_lpn row unbound and
 * writes logs. smtServiceIntercept hooks run at the start and end of the check and at the end of
 * the save.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT设备管理 - 站位解绑 - 站位解绑(整站) <br>
 */
public class SmtFeederUnbindingService extends BaseService {

    /**
     * Used only to turn the numeric smd_type into its display name for the wrong-type message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used only when grantHelper.enableEam() is true, to check and save the spare for offline.
     */
    @Autowired
    private EamSpareCommonService eamSpareCommonService;

    @Autowired
    private BsService bsService;

    /**
     * Removes the pre-pull record of each lot the unbind releases.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /**
     * Takes lots offline in MES when a bound lot has status 2.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * Custom hooks called before the check, after the check and at the end of the save; their
     * exceptions reach the caller.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Sends the unbind message to the device depth-dock platform.
     */
    @Autowired
    private SmtDevDepthDockService smtDevDepthDockService;

    /**
     * 校验并获取站位码
     */
    public String checkFeederCode(DataRow params) {
        // Both values are required and read with the plain org_code and feeder_code keys, unlike
        // the a-prefixed keys used by the unbind methods.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String feederCode = checkHelper.checkParamsAndGetValue(params, "feeder_code", 3L, String.class);

        // The before-check hook runs before any validation, so it sees the params exactly as
        // passed in.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtBeforeCheckForFeederUnBindApi(params));

        // 检查站位码格式
        boolean correct = smtEquipCommonService.isFeederCodeFormatCorrect(feederCode);
        // A bad format stops here with bs.msg.2601, before any database lookup.
        BusinessAssertion.isTrue(correct,
                messageHelper.getAsFormat("bs.msg.2601"));

        // 获取站位码前缀
        String sid = smtEquipCommonService.getFeederCodePrefix(feederCode);

        // The spare is looked up by the derived prefix, not by the full scanned code. check_type 0
        // is paired with the explicit null assertion below, while the model lookup with check_type
        // 1 is used without one.
        DataRow spareParams = DataRowImpl.create();
        spareParams.setString("model_code", "bs_spare");
        spareParams.setString("spare_code", sid);
        spareParams.setString("org_code", orgCode);
        spareParams.setLong("check_type", 0L);
        DataRow dsSpare = checkHelper.checkData(spareParams);
        BusinessAssertion.isFalse(dsSpare == null,
                messageHelper.getAsFormat("common.undefined.with.org",
                        messageHelper.get("column.feeder_code"),
                        sid,
                        orgCode
                ));

        // The model row is found through the smd_code of the spare just read.
        DataRow spareMdParams = DataRowImpl.create();
        spareMdParams.setString("model_code", "bs_spare_md");
        spareMdParams.setString("smd_code", dsSpare.getString("smd_code"));
        spareMdParams.setString("org_code", orgCode);
        spareMdParams.setLong("check_type", 1L);
        DataRow spareMdRow = checkHelper.checkData(spareMdParams);

        // 站位类型必须为 2
        boolean smdTypeBool = spareMdRow.getInt("smd_type") != 2;
        String smdTypeName = columnMapHelper.getColumnValueName("smd_type", spareMdRow.getInt("smd_type"));
        BusinessAssertion.isFalse(smdTypeBool,
                messageHelper.getAsFormat("smt.msg.0300",
                        sid,
                        dsSpare.getString("smd_code"),
                        smdTypeName)
        );


        // Bound lots are searched by the prefix in the listed lpn_mp_stat values; this result only
        // decides the returned message.
        String sql = "select mn_inc, mn_code, mn_src_type, lpn_mp_stat\n" +
                "from bs_mn_lpn\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and feeder_code =:feeder_code\n" +
                "  and is_bind ='y'\n" +
                "  and lpn_mp_stat in (1, 2, 4, 6)";

        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("org_code", orgCode);
        lpnParams.setString("feeder_code", sid);
        DataTable mnLpnTable = masterDaoHelper.select(sql, lpnParams);

        // The derived prefix is written back into the caller's params as sid, so the after-check
        // hook sees it.
        params.setString("sid", sid);
        String msg = "";
        // With no bound lots the text is smt.msg.0301. Otherwise only status-2 rows are counted:
        // three bound rows with two at status 2 give smt.msg.0302 with count 2, and none at status
        // 2 gives an empty string.
        if (mnLpnTable.isEmpty()) {
            msg = messageHelper.getAsFormat("smt.msg.0301", sid);
        } else {
            long packCount = mnLpnTable.stream().filter(
                    e -> e.getInt("lpn_mp_stat") == 2).count();
            msg = packCount > 0L ? messageHelper.getAsFormat("smt.msg.0302",
                    sid, Long.valueOf(packCount)) : "";
        }

        // 执行自定义接口
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtCheckForFeederUnBindApi(params));

        return msg;
    }

    /**
     * 站位解绑(非事务)
     */
    public void smtFeederUnBindById(DataRow inParam) {
        // Notification happens only when is_send_synch is missing, empty or "n", and runs outside
        // the transaction and before it. The row passed on carries no is_send_synch, so the sender
        // does not raise on a non-zero ret_code. With "y", nothing is sent here.
        if (inParam.notExistsOrIsEmpty("is_send_synch") || "n".equals(inParam.getString("is_send_synch"))) {
            // 发送深度对接平台系统
            DataRow p = DataRowImpl.create();
            // Maps the a-prefixed input keys to the org_code and sid keys the sender reads.
            p.setString("org_code", inParam.getString("aorg_code"));
            p.setString("sid", inParam.getString("afeeder_code"));
            sendFeederUnBindForDevDepthDock(p);
        }
        // All database work of the unbind commits or rolls back together; the notification above
        // is not part of it.
        checkHelper.doMasterTransactionWrapper(() -> innerSmtFeederUnBindById(inParam));
    }

    /**
     * 站位解绑
     */
    @MasterTransactional
    public void innerSmtFeederUnBindById(DataRow inParam) {
        String orgCode = checkHelper.checkParamsAndGetValue(inParam, "aorg_code", 3L, String.class);
        String feederCode = checkHelper.checkParamsAndGetValue(inParam, "afeeder_code", 3L, String.class);

        // One server timestamp and one user are used for every row unbound in this call.
        Date now = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();

        // Reads every bound row of the station regardless of lpn_mp_stat, with all columns the
        // per-lot log needs.
        String sql = "select\n" +
                " org_code,mn_code,lpn_id,is_bind,unbind_by,\n" +
                " unbind_date,mn_inc,lpn,mtrl_code,bind_by,\n" +
                " bind_date,feeder_code,pl_code,wp_code,dev_code,\n" +
                " sub_code,pos_code\n" +
                "from bs_mn_lpn\n" +
                "where org_code =:aorg_code\n" +
                " and feeder_code =:afeeder_code\n" +
                " and is_bind = 'y'";
        DataTable mnLpnTable = masterDaoHelper.select(sql, inParam);
        // Offline processing can change these rows, so they are read again to get current values
        // for the old_ fields.
        if (mnLpnTable.isNotEmpty()) {
            // 若有物料线边库存,调用mes的物料下线
            callMtrlOffLine(inParam);
            // 重新获取数据
            mnLpnTable = masterDaoHelper.select(sql, inParam);
        }
        // The rows are stored in inParam as remove_lpn, where the save hook at the end can read
        // them.
        inParam.setObject("remove_lpn", mnLpnTable);

        String aFlg;
        // 设备集成版本
        boolean enableEam = grantHelper.enableEam();
        DataRow dsSpare = DataRowImpl.create();
        // aFlg becomes "y" only when eamCheckSpareForOffline returns normally. Any exception is
        // swallowed and the direct update below is used instead, so a failed check does not stop
        // the unbind.
        if (enableEam) {
            try {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setObject("aorg_code", orgCode);
                checkParams.setObject("aspare_code", feederCode);
                DataRow checkRet = eamSpareCommonService.eamCheckSpareForOffline(checkParams);
                dsSpare = checkRet.getObject("dsspare", DataRow.class);
                aFlg = "y";
            } catch (Exception e) {
                aFlg = "n";
            }
        } else {
            aFlg = "n";
        }

        // EAM path: the offline save runs first, then bs_spare is read again and only fed_bind_flg
        // is changed here.
        if ("y".equals(aFlg)) {
            // 更新 & 插入设备日志
            DataRow saveParams = DataRowImpl.create();
            saveParams.setObject("aorg_code", orgCode);
            saveParams.setObject("aspare_code", feederCode);
            saveParams.setObject("dsspare", dsSpare);
            eamSpareCommonService.eamSaveSpareForOffline(saveParams);

            // 更新 bs_spare 字段
            DataRow spareParams = DataRowImpl.create();
            spareParams.setString("model_code", "bs_spare");
            spareParams.setString("spare_code", feederCode);
            spareParams.setString("org_code", orgCode);
            spareParams.setLong("check_type", 1L);
            dsSpare = checkHelper.checkData(spareParams);

            DataRow updateBsSpare = DataRowImpl.create();
            // "000000" clears the binding flag. The old_ values carry the row key and the previous
            // flag next to the new value.
            updateBsSpare.setObject("fed_bind_flg", "000000");
            // 旧数据赋值
            updateBsSpare.setObject("old_org_code", orgCode);
            updateBsSpare.setObject("old_spare_code", feederCode);
            updateBsSpare.setObject("old_fed_bind_flg", dsSpare.getObject("fed_bind_flg"));
            masterDaoHelper.updateTable("bs_spare", updateBsSpare);
            // 插入日志
            insertLog(dsSpare, updateBsSpare, null);
        } else {
            // Direct path: the model is joined only to read is_spare_rcvtn. If no bs_spare row
            // matches, no spare update or log is done, but the lot rows below are still unbound.
            String spareSql = "select \n" +
                    "  bs_spare.org_code ,bs_spare.spare_code ,bs_spare.smd_code ," +
                    "bs_spare.fed_bind_flg,bs_spare.pl_code,bs_spare.dev_code," +
                    "bs_spare.loc_stat,bs_spare_md.is_spare_rcvtn\n" +
                    "from\n" +
                    "  bs_spare\n" +
                    " left join bs_spare_md on bs_spare.org_code = bs_spare_md.org_code" +
                    " and bs_spare.smd_code = bs_spare_md.smd_code\n" +
                    "  where bs_spare.org_code = :aorg_code and bs_spare.spare_code = :afeeder_code";
            DataRow dataRow = masterDaoHelper.selectOne(spareSql, inParam);
            if (dataRow != null) {
                DataRow updateBsSpare = DataRowImpl.create();
                updateBsSpare.setObject("fed_bind_flg", "000000");
                updateBsSpare.setNull("pl_code");
                updateBsSpare.setNull("dev_code");
                // 非设备集成版本或站位类型不需要接收时,重置位置状态
                if (!enableEam || "n".equals(dataRow.getString("is_spare_rcvtn"))) {
                    updateBsSpare.setObject("loc_stat", 1);
                }

                // 旧数据赋值
                updateBsSpare.setObject("old_org_code", orgCode);
                updateBsSpare.setObject("old_spare_code", feederCode);
                updateBsSpare.setObject("old_pl_code", dataRow.getObject("pl_code"));
                updateBsSpare.setObject("old_dev_code", dataRow.getObject("dev_code"));
                updateBsSpare.setObject("old_fed_bind_flg", dataRow.getObject("fed_bind_flg"));
                updateBsSpare.setObject("old_loc_stat", dataRow.getObject("loc_stat"));

                masterDaoHelper.updateTable("bs_spare", updateBsSpare);
                // 插入日志
                insertLog(dataRow, updateBsSpare, null);
            }
        }

        // 更新 bs_mn_lpn
        for (DataRow row : mnLpnTable.getRows()) {
            DataRow updateMnLpn = DataRowImpl.create();
            updateMnLpn.setObject("is_bind", "n");
            updateMnLpn.setObject("unbind_by", userCode);
            updateMnLpn.setObject("unbind_date", now);
            // 旧数据赋值
            updateMnLpn.setObject("old_is_bind", row.getObject("is_bind"));
            updateMnLpn.setObject("old_unbind_by", row.getObject("unbind_by"));
            updateMnLpn.setObject("old_unbind_date", row.getObject("unbind_date"));
            updateMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpn);

            // 更新备料拉取记录表
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("aorg_code", row.getObject("org_code"));
            dataRow.setObject("amo_code", row.getObject("mn_code"));
            dataRow.setObject("remove_tag", 0);
            dataRow.setObject("alpn_id", row.getObject("lpn_id"));
            dataRow.setObject("aremark", messageHelper.getAsFormat("smt.msg.0312", feederCode));
            smtRelieveCommonService.smtRemovePreSL(dataRow);

            // The log takes old values from the row as read and new values from updateMnLpn.
            insertBsLog(row, updateMnLpn);
        }
        // The save hook runs last inside the transaction, so an exception from it rolls back the
        // whole unbind.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtSaveForFeederUnBindApi(inParam));
    }

    /**
     * 出现物料线边库存,需要调用mes的物料下线
     */
    private void callMtrlOffLine(DataRow inParam) {
        masterDaoHelper.getServerDateTime();

        // Grouping yields each distinct mn_code, dev_code, sub_code and pos_code once, and only
        // for bound rows at status 2.
        String mnLpnSql = "select org_code, mn_code, dev_code, sub_code, pos_code\n" +
                "from bs_mn_lpn\n" +
                "where  org_code = :aorg_code\n" +
                "  and feeder_code =:afeeder_code\n" +
                "  and is_bind = 'y'\n" +
                "  and lpn_mp_stat = 2\n" +
                "group by org_code, mn_code, dev_code, sub_code, pos_code";
        DataTable mnLpnTable = masterDaoHelper.select(mnLpnSql, inParam);

        for (DataRow dataRow : mnLpnTable.getRows()) {
            // 查找物料下线的获取最新一条在180天内的lpn
            dataRow.setDate("date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
            // Within one position, row_number orders by ld_inc descending, so rw = 1 keeps the
            // latest load with ld_stat 1 inside the cutoff.
            String mtrlLdSql = "select org_code,lpn,lpn_id,rw from \n" +
                    "(select org_code,lpn,lpn_id,row_number() over(partition by dev_code,sub_code,pos_code order by dev_code,sub_code,pos_code,ld_inc desc)rw\n" +
                    "  from mes_mo_mtrl_ld\n" +
                    "  where\n" +
                    "    org_code = :org_code\n" +
                    "    and mo_code = :mn_code\n" +
                    "    and dev_code = :dev_code\n" +
                    "    and sub_code = :sub_code\n" +
                    "    and pos_code = :pos_code\n" +
                    "    and ld_stat = 1\n" +
                    "    and ld_date >=:date\n" +
                    " )a where rw = 1";
            DataRow mtrlLdRow = masterDaoHelper.selectOne(mtrlLdSql, dataRow);
            // A position with no such load record is skipped without error.
            if (mtrlLdRow != null) {
                DataRow lpnRow = new DataRowImpl();
                lpnRow.setObject("aorg_code", mtrlLdRow.getObject("org_code"));
                lpnRow.setObject("alpn_id", mtrlLdRow.getObject("lpn_id"));
                // lpn_offline_all "n" is passed. The check fills the shared result row that the
                // save then receives, so the check must run first.
                lpnRow.setObject("lpn_offline_all", "n");
                DataRow result = DataRowImpl.create();
                mesLpnOfflineService.checkLpnOffline(lpnRow, result);
                mesLpnOfflineService.saveLpnOffline(lpnRow, result);
            }
        }
    }

    /**
     * 插入日志
     */
    private void insertBsLog(DataRow dsLpnRow, DataRow updateMnLpn) {
        // The event is EVT_MES00002, keyed by lot and mn_code. The bs_mn_lpn detail pairs the new
        // unbind values with the row's previous binding and location values.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", dsLpnRow.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00002");
        bsLogDto.getBody().setObject("lpn_id", dsLpnRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", dsLpnRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", dsLpnRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", dsLpnRow.getObject("mn_code"));
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.setObject("is_bind", updateMnLpn.getObject("is_bind"));
        otherRow.setObject("unbind_by", updateMnLpn.getObject("unbind_by"));
        otherRow.setObject("unbind_date", updateMnLpn.getObject("unbind_date"));
        otherRow.setObject("old_is_bind", dsLpnRow.getObject("is_bind"));
        otherRow.setObject("old_unbind_by", dsLpnRow.getObject("unbind_by"));
        otherRow.setObject("old_unbind_date", dsLpnRow.getObject("unbind_date"));
        otherRow.setObject("old_bind_by", dsLpnRow.getObject("bind_by"));
        otherRow.setObject("old_bind_date", dsLpnRow.getObject("bind_date"));
        otherRow.setObject("old_feeder_code", dsLpnRow.getObject("feeder_code"));
        otherRow.setObject("old_pl_code", dsLpnRow.getObject("pl_code"));
        otherRow.setObject("old_mn_code", dsLpnRow.getObject("mn_code"));
        otherRow.setObject("old_wp_code", dsLpnRow.getObject("wp_code"));
        otherRow.setObject("old_dev_code", dsLpnRow.getObject("dev_code"));
        otherRow.setObject("old_sub_code", dsLpnRow.getObject("sub_code"));
        otherRow.setObject("old_pos_code", dsLpnRow.getObject("pos_code"));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 添加更新日志
     *
     * @param dataRow 主单数据行
     * @param updateParams 修改字段
     * @param remark 备注
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // log_type "m". doc_code is read from the spare_code column, which both callers' rows
        // contain.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "spare_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Collects the station's bound lots in statuses 1, 2, 4 and 6 and sends them as one message.
     * It returns an empty row when there are none; otherwise it returns the sender's result.
     */
    public DataRow sendFeederUnBindForDevDepthDock(DataRow params){
        String orgCode = params.getString("org_code");
        String feederCode = params.getString("sid");

        // 查询站位当前绑定的物料
        DataRow result = DataRowImpl.create();
        String sql = "select\n" +
                " org_code,mn_code,lpn_id,is_bind,unbind_by,\n" +
                " unbind_date,mn_inc,lpn,mtrl_code,bind_by,\n" +
                " bind_date,feeder_code,pl_code,wp_code,dev_code,\n" +
                " sub_code,pos_code,main_code,pos_type,lpn_init_qty,remain_qty\n" +
                "from bs_mn_lpn\n" +
                "where org_code =:org_code\n" +
                " and feeder_code =:feeder_code\n" +
                "  and is_bind ='y'\n" +
                "  and lpn_mp_stat in (1, 2, 4, 6)";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("feeder_code", feederCode);

        DataTable mnLpnTable = masterDaoHelper.select(sql, p);
        if (mnLpnTable.isEmpty()) {
            return result;
        }

        // Each lot copies the listed columns; feeder_code is the given sid and qty equals
        // remain_qty.
        List<DataRow> lpnList = new ArrayList<>(16);
        for (DataRow mnLpnRow : mnLpnTable.getRows()) {
            DataRow lpnRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(lpnRow, mnLpnRow,
                    "lpn_id", "lpn", "mtrl_code", "sub_code", "pos_code");
            lpnRow.setString("feeder_code", feederCode);
            lpnRow.setObject("qty", mnLpnRow.getObject("remain_qty"));
            BsUtils.setColumnCodeAndValueFromRow(lpnRow, mnLpnRow,
                    "mn_inc", "mn_code", "is_bind", "wp_code", "main_code",
                    "pos_type", "lpn_init_qty", "remain_qty", "org_code",
                    "pl_code", "dev_code");
            lpnList.add(lpnRow);
        }
        // org_code, pl_code and dev_code of the whole message come from the first row returned
        // only.
        DataRow firstMnLpnRow = mnLpnTable.get(0);

        DataRow businessParams = DataRowImpl.create();
        businessParams.setInt("dev_opt_type", 8);
        businessParams.setInt("ims_exec_type", 2);
        BsUtils.setColumnCodeAndValueFromRow(businessParams, firstMnLpnRow,
                "org_code", "pl_code", "dev_code");
        businessParams.setObject("lpn_list", lpnList);

        DataRow sendParams = DataRowImpl.create();
        sendParams.setString("org_code", firstMnLpnRow.getString("org_code"));
        sendParams.setString("pl_code", firstMnLpnRow.getString("pl_code"));
        sendParams.setString("dev_code", firstMnLpnRow.getString("dev_code"));
        // Only with is_send_synch "y" is async "n" requested; otherwise async is not set.
        if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))) {
            sendParams.setObject("async", "n");
        }
        sendParams.setObject("business_params", businessParams);
        result = smtDevDepthDockService.devDepthDockSendEntrance(sendParams);

        // Only in the synchronous case does a non-zero ret_code raise BusinessException with
        // ret_msg. A missing ret_code returns the result unchanged.
        if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch")) &&
                result.existsAndNotEmpty("ret_code") && result.getInt("ret_code") != 0) {
            throw new BusinessException(result.getString("ret_msg"));
        }
        return result;
    }
}
