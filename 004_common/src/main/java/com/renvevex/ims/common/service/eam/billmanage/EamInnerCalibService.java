/*
 * Runs the calibration workflow for a maintenance task whose items are devices (eam_model_src 1,
 * bs_dev) or molds (eam_model_src 2, bs_mtool). Before calibration, checkEamCode validates a
 * scanned code and stores the matching device or mold row in params as eam_ref_row; save then
 * reads that row to record a scanned detail line, set the item's status, count it on the task
 * detail, write transaction and optional queue rows, and report all_done once no detail row is
 * returned. After calibration, queryCalibComplete and queryCalibCompleteDatas find the pending
 * detail lines. doSingleSaveCmpAdj records one line's result, restores the item's status and
 * closes the task header once nothing is left pending. Every step reads the selected task detail
 * from index 0 of the table stored under EAM_MN_MD_DT_TABLE, and every write goes through
 * masterDaoHelper inside a master transaction where one is declared.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *校准
 *
 */
public class EamInnerCalibService extends BaseService {

    /**
     * Used to create transaction codes with the BS_TRX_CODE rule and to check the current user's
     * permission on the item's store.
     */
    @Autowired
    private BsService bsService;

    /**
     * Provides per-organisation parameter lists (bsp173 for devices, bsp174 for molds); a queue
     * row is written only when the item's model type appears in the matching list.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Used only by saveExtValibAtts, to remove attachments that are no longer in the request.
     */
    @Autowired
    protected AttHelper attHelper;

    /**
     * Re-reads the task's model-detail rows through queryMnMdDtScrapById, both to swap the
     * selected row in getEamCodeShowInfo and to decide all_done in save.
     */
    @Autowired
    private EamScrapBillService eamScrapBillService;

    /**
     * Customer hook called inside checkHelper.checkCustomInterfaceCall with operation type 6; its
     * output row is merged back into params.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * Key under which params carries the task's model-detail DataTable; all methods here treat row
     * 0 of that table as the currently selected detail.
     */
    public static final String EAM_MN_MD_DT_TABLE = "eam_mn_md_dt_table";

    /**
     * 获取推荐存放信息
     */
    public void getRecommendInfo(DataRow params){
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        // An empty table is rejected here, so row 0 below always exists.
        BusinessAssertion.isFalse(mnMdDtTable.isEmpty(), messageHelper.getAsFormat("common.not.data.operator"));

        DataRow row = mnMdDtTable.get(0);
        // The selected row is passed under the temporary key sel_row because
        // getRecommendInfoBySelRow reads it from params, and it is removed afterwards so it does
        // not stay in the response.
        params.setObject("sel_row", row);
        this.getRecommendInfoBySelRow(params);
        params.remove("sel_row");
    }

    public void getRecommendInfoBySelRow(DataRow params){
        DataRow row = params.getObject("sel_row", DataRow.class);

        // eam_model_src picks the query: 1 builds the device candidate query, 2 the mold one.
        int eamModelSrc = params.getInt("eam_model_src");
        String mdCode = "";
        // The CTEs give the stores the user may use: stores of the org that have a valid
        // bs_store_power row with ref_obj_type 1 for this user; when the user has no such row, the
        // not exists branch falls back to every store of the org.
        String sql = "with tmp_all_store as (\n" +
                "  select * from bs_store where org_code =:org_code \n" +
                "), \n" +
                "tmp_store_fp as (\n" +
                "  select b.* \n" +
                "  from bs_store_power a \n" +
                "    inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n" +
                "  where a.ref_obj_type =1 \n" +
                "    and a.ref_obj_code=:user_code \n" +
                "    and a.is_valid='y' \n" +
                "),\n" +
                "tmp_valid_store as (\n" +
                "  select * from tmp_store_fp\n" +
                "  union all\n" +
                "  select * \n" +
                "  from tmp_all_store \n" +
                "  where not exists(select 1 from tmp_store_fp)\n" +
                ") ";

        StringBuilder sqlBuil = new StringBuilder(sql);
        if (1 == eamModelSrc){
            mdCode = "dmd_code";

            // Device candidates must belong to the same model (dmd_code), have a model marked
            // need_adjust 'y', sit in an allowed store and have dev_stat 2 or 8. These are the
            // same statuses checkEamCode accepts.
            sqlBuil.append(" select a.store_code,a.storeloc_code,a.dev_code as bs_code \n" +
                    "  from bs_dev a \n" +
                    "    inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n" +
                    "    inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "  where b.org_code=:org_code\n" +
                    "    and b.dmd_code=:dmd_code\n" +
                    "    and b.need_adjust='y' " +
                    "    and a.dev_stat in (2,8) \n");
            // Higher dev_stat ranks first, so status 8 comes before 2; ties are then ranked by
            // oadj_date.
            sqlBuil.append("  order by a.dev_stat desc,a.oadj_date");
        }else if (2 == eamModelSrc){
            mdCode = "mmd_code";

            // Mold candidates also need loc_stat 1 and mtool_stat 0 or 6, which mirrors the checks
            // in the mold branch of checkEamCode.
            sqlBuil.append(" select a.store_code,a.storeloc_code,a.mtool_code as bs_code \n" +
                    "  from bs_mtool a \n" +
                    "    inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n" +
                    "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "  where b.org_code=:org_code\n" +
                    "    and b.mmd_code=:mmd_code\n" +
                    "    and b.need_adjust='y' " +
                    "    and a.loc_stat=1\n" +
                    "    and a.mtool_stat in (0,6) \n");
            sqlBuil.append("  order by a.mtool_stat desc,a.oadj_date ");
        }

        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", params.getString("org_code"));
        // The model code column is bound under the name matching the chosen query, e.g. with
        // eam_model_src 2 the selected row's eam_model_code is bound as :mmd_code.
        sqlParam.setString(mdCode, row.getString("eam_model_code"));
        sqlParam.setString("user_code", requestHelper.getUser().getUserCode()); //当前用户编码

        // selectOne returns a single candidate row, or null when no item qualifies.
        DataRow dataRow = masterDaoHelper.selectOne(sqlBuil.toString(), sqlParam);
        if (dataRow == null) {
            // With no candidate, only the 'n' flag is set, so recommend_info and recommend_code
            // keep whatever values the row already had.
            row.setString("recommend_info_bool", "n");
        } else {
            row.setString("recommend_info_bool", "y");
            //设置推荐
            row.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
            row.setString("recommend_code", dataRow.getString("bs_code"));
        }
    }

    /**
     * 校验设备/模具编码
     */
    public void checkEamCode(DataRow params) {
        // Validates a scanned device or mold code against task eam_mn_code. Success leaves
        // eam_model_code and eam_ref_row in params and may move the matching detail row to index 0
        // of the detail table; any failed rule throws a BusinessException.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        /*
         * 模具来源
         */
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

        // Only values 1 and 2 are handled. Any other value falls into the mold column names below,
        // but neither lookup branch runs.
        boolean mmdBool = 2 == eamModelSrc;
        boolean dmdBool = 1 == eamModelSrc;
        //设备的Code
        String tableEamCode = dmdBool ? "dev_code" : "mtool_code";
        //设备编码
        String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);
        // Holds the model-code column name, used after the branches to read the model code from
        // the item row.
        String tableMdCode = mmdBool ? "mmd_code" : "dmd_code";
        //任务单
        checkHelper.checkData("eam_mn_hd", params, 2099713L);

        // Set by whichever branch runs; it is later handed to save through params as eam_ref_row.
        DataRow eamRefRow = null;

        // This one parameter row is reused for the following lookups, and each step adds the code
        // under another column name.
        DataRow eamParam = DataRowImpl.create();
        eamParam.setString("org_code", params.getString("org_code"));

        if (dmdBool) {
            eamParam.setString("dev_code", eamCode);
            // The scanned code must exist as a device in this org.
            DataRow devDb = checkHelper.checkData("bs_dev", eamParam, 16393L);

            eamRefRow = devDb;

            // The same code is also looked up as a mold and as a spare part, because a code that
            // names more than one kind of item is refused.
            eamParam.setString("mtool_code", eamCode);
            DataRow existsMtool = checkHelper.checkData("bs_mtool", eamParam, 0L);

            eamParam.setString("spare_code", eamCode);
            DataRow existsSpare = checkHelper.checkData("bs_spare", eamParam, 0L);

            // If the code is both a mold and a spare part, one combined message names all three
            // categories; otherwise the two single assertions below report whichever one clashes.
            if (null != existsMtool && null != existsSpare) {
                String repeatStr = messageHelper.get("eam.msg.0337") + "、" + messageHelper.get("eam.msg.0336") + "、" + messageHelper.get("eam.msg.0338");
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0335", eamCode, repeatStr));
            }

            BusinessAssertion.isTrue(existsMtool==null, messageHelper.getAsFormat("eam.msg.0185", eamCode));
            BusinessAssertion.isTrue(existsSpare==null, messageHelper.getAsFormat("eam.msg.0186", eamCode));

            // Only devices in status 2 or 8 may be calibrated; any other dev_stat throws.
            checkHelper.checkStat(devDb, "dev_code", "dev_stat", new int[]{2, 8});

            // The device's model must be flagged need_adjust 'y'; the message names both the
            // device and its model.
            boolean needAdjBool = "y".equals(devDb.getString("need_adjust"));
            BusinessAssertion.isTrue(needAdjBool, messageHelper.getAsFormat("eam.msg.0384", eamCode, devDb.getString("dmd_code")));

            // The device must be stored somewhere, both for the store permission check and because
            // the transaction rows written by save copy its store_code.
            if (devDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0222", devDb.getString("dev_code"), orgCode));
            }

            // Throws unless the current user has permission on the device's store.
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", devDb.getString("org_code"));
            storePowerParam.setString("store_code", devDb.getString("store_code"));
            storePowerParam.setString("user_code",requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(storePowerParam);

            // eam_model_code now holds the device's model; getEamCodeShowInfo compares it with the
            // selected detail row.
            params.setString("eam_model_code", devDb.getString("dmd_code"));
        }else if (mmdBool) {

            // The mold branch applies the same rules as the device branch, but with mold statuses
            // 0 or 6, a required loc_stat of 1 and its own message keys.
            eamParam.setString("mtool_code", eamCode);
            DataRow mtoolDb = checkHelper.checkData("bs_mtool", eamParam, 9L);
            eamRefRow = mtoolDb;

            // Cross-checks the code as a device and as a spare part, as the device branch does for
            // molds.
            eamParam.setString("dev_code", eamCode);
            DataRow existsDev = checkHelper.checkData("bs_dev", eamParam, 0L);

            eamParam.setString("spare_code", eamCode);
            DataRow existsSpare = checkHelper.checkData("bs_spare", eamParam, 0L);

            if (null != existsDev && null != existsSpare) {
                String repeatStr = messageHelper.get("eam.msg.0337") + "、" + messageHelper.get("eam.msg.0336") + "、" + messageHelper.get("eam.msg.0338");
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0335", eamCode, repeatStr));
            }

            BusinessAssertion.isTrue(existsDev==null, messageHelper.getAsFormat("eam.msg.0185", eamCode));
            BusinessAssertion.isTrue(existsSpare==null, messageHelper.getAsFormat("eam.msg.0187", eamCode));

            // Only molds in status 0 or 6 pass.
            checkHelper.checkStat(mtoolDb, "mtool_code", "mtool_stat", new int[]{0, 6});

            // loc_stat must be exactly 1; the message is built from the mold's current loc_stat.
            boolean locStatBool = 1 == mtoolDb.getInt("loc_stat");
            BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(mtoolDb, "mtool_code", "loc_stat"));

            // The mold's model must be flagged need_adjust 'y'.
            boolean needAdjBool = "y".equals(mtoolDb.getString("need_adjust"));
            BusinessAssertion.isTrue(needAdjBool, messageHelper.getAsFormat("eam.msg.0385", eamCode, mtoolDb.getString("mmd_code")));

            // A mold without a store is refused, so the guarded block below always runs when
            // reached.
            if (mtoolDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0178", mtoolDb.getString("mtool_code")));
            }

            // Throws unless the current user has permission on the mold's store.
            if(mtoolDb.existsAndNotEmpty("store_code")){
                DataRow storePowerParam = DataRowImpl.create();
                storePowerParam.setString("org_code", mtoolDb.getString("org_code"));
                storePowerParam.setString("store_code", mtoolDb.getString("store_code"));
                storePowerParam.setString("user_code",requestHelper.getUser().getUserCode());
                bsService.bsCheckUserStorePower(storePowerParam);
            }

            // eam_model_code now holds the mold's model.
            params.setString("eam_model_code", mtoolDb.getString("mmd_code"));
        }

        // The rest of the method checks the task itself against the item's model code, taken from
        // the item row rather than from the request.
        String curMdCode = eamRefRow.getString(tableMdCode);
        DataRow mnDtParam = DataRowImpl.create();
        mnDtParam.setObject("org_code",orgCode);
        mnDtParam.setObject("eam_mn_code",eamMnCode);
        mnDtParam.setObject("eam_model_code",curMdCode);

        // The task must have a model-detail row for this model.
        String sqlMnDt =  "select audit_uncmp_qty from eam_mn_md_dt where eam_model_code = :eam_model_code and org_code = :org_code and eam_mn_code = :eam_mn_code ";
        DataRow mnDtDb = masterDaoHelper.selectOne(sqlMnDt, mnDtParam);
        // The message shows the translated column label (column.dev_code or column.mtool_code),
        // the code, its model and the task.
        BusinessAssertion.isNotNull(mnDtDb, messageHelper.getAsFormat("eam.msg.0219", messageHelper.get("column." + (tableEamCode)), eamCode, curMdCode, eamMnCode));

        // Some units for this model must still be uncompleted; an audit_uncmp_qty of 0 or less
        // means the task needs no more units of it.
        boolean flag = NumberUtils.greater(mnDtDb.getNumeric("audit_uncmp_qty"), 0);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0264", messageHelper.get("column."+tableEamCode), eamCode, curMdCode));

        // Each item may appear only once as a scanned detail line (eam_mn_id_dt) of a task,
        // whatever its devid_rs.
        String mnIdDtSql = "select 1 from eam_mn_id_dt where org_code=:org_code and eam_mn_code=:eam_mn_code and ref_code=:ref_code " ;
        DataRow mnIdDtParam = DataRowImpl.create();
        mnIdDtParam.setString("org_code", orgCode);
        mnIdDtParam.setString("eam_mn_code", eamMnCode);
        mnIdDtParam.setString("ref_code", eamCode);

        // The check is done before the key is added so the query sees only org, task and ref_code.
        boolean mnIdDtHasData = masterDaoHelper.hasData(mnIdDtSql, mnIdDtParam);

        // The code is added under its own column name only so that getColumnExistsMsg can name the
        // duplicate as task plus device or mold code.
        mnIdDtParam.setString(tableEamCode,eamCode);
        BusinessAssertion.isFalse(mnIdDtHasData, checkHelper.getColumnExistsMsg(mnIdDtParam, new String[]{"eam_mn_code", tableEamCode}));
        /**
         * 验证非框架接口
         */
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook gets a copy of params, so it cannot change the caller's row directly; only
            // what it writes to outParams is merged back.
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 6);
            params.addAll(outParams);
        });

        // save depends on eam_ref_row: its store_code, code, status and model type columns feed
        // the status update, transaction and queue rows.
        params.setObject("eam_ref_row",eamRefRow);
        // Makes sure row 0 of the detail table is the detail line for the scanned item's model.
        this.getEamCodeShowInfo(params);
    }

    /**
     * 获取 EamCodeShowInfo
     */
    public void getEamCodeShowInfo(DataRow params) {
        // Expects a non-empty detail table and a set eam_model_code, as checkEamCode leaves them.
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        DataRow selMnDtRow = mnMdDtTable.get(0);
        // Nothing to do when the selected row already belongs to the scanned item's model.
        if (selMnDtRow.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
            return;
        }

        // Reloads the task's current detail rows so the row for the scanned model can be found
        // even if the client sent only the selected one.
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);

        // An empty reload means the task has nothing left to work on, so the scan is refused.
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }
        int rownum = 0;
        // rownum counts the rows passed over, so the match's 0-based position is stored on it,
        // e.g. a match in the third reloaded row gets rownum "2".
        for (DataRowImpl row : dataTable.getRows()) {
            // The first matching row replaces the former selection. If no row matches, the loop
            // ends and the table is left unchanged.
            if (row.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
                // 删除
                mnMdDtTable.remove(0);
                // 添加
                row.setString("rownum", String.valueOf(rownum));
                mnMdDtTable.add(row);
                break;
            }
            rownum ++;
        }
    }
    /**
     * 保存校准
     * @param params
     */
    @MasterTransactional
    public void save(DataRow params){
        // Records the start of one item's calibration. Expects params to carry the detail table
        // and the eam_ref_row left by checkEamCode, and runs as one master transaction so a
        // failure in any step rolls back all of them.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        // Value 3 selects spare-part column names and 2 mold names; any other value, including 1,
        // uses device names.
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        // For example, with eam_model_src 2 the columns are mtool_code, mtool_stat, mmd_type and
        // mmd_code.
        String tableEamCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
        String tableEamStat = smdBool ? "spare_stat" : (mmdBool ? "mtool_stat" : "dev_stat");
        String tableEamModelType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");
        String tableEamModelCode = smdBool ? "smd_code" : (mmdBool ? "mmd_code" : "dmd_code");
        // The item code is taken from params under the chosen column name, e.g. dev_code for
        // devices.
        String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);

        // extParam carries the derived column names, the item code and one server time to the
        // helper steps, so every row written in this save shares the same timestamp.
        DataRow extParam = DataRowImpl.create(); /* 扩展：增加部分属性 */
        Date now = masterDaoHelper.getServerDateTime();
        extParam.setDate("now", now);
        extParam.setString("table_eam_code", tableEamCode);
        extParam.setString("eam_code", eamCode);
        extParam.setString("table_eam_model_type", tableEamModelType);
        extParam.setString("table_eam_model_code", tableEamModelCode);
        extParam.setString("table_eam_stat", tableEamStat);
        /**
         * 1.生成eam_mn_id_dt一行明细，设备已完成
         */
        this.insertEamMnIdDt(params, extParam);
        /**
         * 2.设备/模具状态改为待校准 ,同时记录log表
         */
        this.updateEamRef(params, extParam);
        /**
         * 3.更新任务单子表偏差数量（已新增、未新增相关字段）
         */
        this.updateEamMnMdDt(params, extParam);
        /**
         * 4.生成校准流水记录
         */
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code",orgCode);
        codeParams.setString("dn_rule_code","BS_TRX_CODE");
        // The transaction code must exist before the queue and transaction rows, since both read
        // trx_code from extParam; it comes from the BS_TRX_CODE numbering rule of this org.
        String aTrxCode = bsService.createCode(codeParams);
        extParam.setString("trx_code", aTrxCode);
        // The queue row is written only for model types listed in the org parameter; the
        // transaction row is always written.
        this.insertBsQueue(params, extParam);
        this.insertEamTrans(params, extParam);
        /**
         * 非框架接口
         */
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook runs after all writes of this save, inside the same transaction, and its
            // output is merged into params.
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 6);
            params.addAll(outParams);
        });
        // Re-reads the task's detail rows after the quantity update.
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);

        // An empty result marks the whole task as done for the caller; otherwise all_done is not
        // set.
        if (dataTable.isEmpty()) {
            params.setString("all_done", "y");
        }
    }

    /**
     * 4.1 生成校准流水记录
     */
    private void insertEamTrans(DataRow params, DataRow extParam) {
        // Writes one outgoing (io_type 2) transaction row of quantity 1 for the item sent to
        // calibration.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

        // The model code comes from the selected detail row and the store from the item row that
        // checkEamCode stored.
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        String trxCode = extParam.getString("trx_code");
        Date now = extParam.getDate("now");
        String eamCode = extParam.getString("eam_code");
        String tableEamModelCode = extParam.getString("table_eam_model_code");
        String tableEamCode = extParam.getString("table_eam_code");
        boolean dmdBool = 1 == eamModelSrc;
        // eam_model_src 1 writes to eam_dmd_trans with type EAM0036; any other value writes to
        // eam_mmd_trans with EAM0037.
        String tableTrans = dmdBool ? "eam_dmd_trans" : "eam_mmd_trans";
        String trxType = dmdBool ? "EAM0036" : "EAM0037";

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code",orgCode);
        transDataRow.setObject("trx_code", trxCode);
        // Each transaction code holds one line, so seq is fixed at 1.
        transDataRow.setObject("seq",1);
        transDataRow.setObject("trx_type", trxType);
        transDataRow.setObject("trx_date", now);
        transDataRow.setObject(tableEamModelCode, eamModelCode);
        transDataRow.setObject(tableEamCode, eamCode);
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", eamRefRow.getString("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", eamMnCode);
        // Links the row back to the task and to the detail line's seq.
        transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));
        masterDaoHelper.insertTable(tableTrans, transDataRow);
    }

    /**
     * 4.2 判断是否要通知框架
     */
    private void insertBsQueue(DataRow params, DataRow extParam) {
        // Writes a bs_queue row for the calibration start, but only when the item's model type is
        // listed in the org parameter.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        String trxCode = extParam.getString("trx_code");
        Date now = extParam.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        String eamCode = extParam.getString("eam_code");
        String tableEamModelType = extParam.getString("table_eam_model_type");
        // The model type is read from the item row under the column in extParam, e.g. dmd_type for
        // devices.
        int eamModelType = eamRefRow.getInt(tableEamModelType);
        boolean dmdBool = 1 == eamModelSrc;
        String bspCode = dmdBool ? "bsp173" : "bsp174";
        int optSrcType = dmdBool ? 113 : 114;
        // The list holds strings, so the type is compared as text, e.g. model type 5 qualifies
        // only if "5" is in the bsp173 list.
        boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false).contains(String.valueOf(eamModelType));
        if (containsDmdType) {
            String trxType = dmdBool ? "EAM0036" : "EAM0037";
            DataRow insertRow = DataRowImpl.create();
            // Each queue row gets a fresh key from the queue_inc sequence.
            insertRow.setLong("queue_inc",masterDaoHelper.getSequenceValue("queue_inc"));
            insertRow.setObject("org_code", orgCode);
            insertRow.setObject("trx_code", trxCode);
            insertRow.setObject("trx_seq",1);
            insertRow.setObject("trx_date", now);
            insertRow.setObject("trx_by", userCode);
            insertRow.setObject("trx_type", trxType);
            // lpn holds the individual device or mold code and mtrl_code its model code, both with
            // quantity 1.
            insertRow.setObject("lpn", eamCode);
            insertRow.setObject("mtrl_code",eamModelCode);
            insertRow.setObject("store_code", eamRefRow.getString("store_code"));
            insertRow.setObject("quantity",BigDecimal.ONE);
            insertRow.setObject("ref_trx_code", eamMnCode);
            insertRow.setObject("opt_src_type",optSrcType);
            insertRow.setObject("o_inf_type",1);
            // The start queue row uses ref_trx_seq 0; the calibration-result queue row written
            // later uses 1.
            insertRow.setObject("ref_trx_seq",0);
            insertRow.setObject("merge_qty",BigDecimal.ZERO);
            // The row starts unposted, with post_num and merge_qty at zero and is_del 'n'.
            insertRow.setObject("trx_post","n");
            insertRow.setObject("post_num",BigDecimal.ZERO);
            insertRow.setObject("is_del","n");

            masterDaoHelper.insertTable("bs_queue", insertRow);
        }
    }

    /**
     * 2.设备/模具状态改为待校准
     */
    private void updateEamRef(DataRow params, DataRow extParam) {
        // Moves the item into the calibration status: 9 for devices, 5 for molds. It reads code
        // and status from eam_ref_row and logs the change.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
        String tableEamCode = extParam.getString("table_eam_code");
        String tableEamStat = extParam.getString("table_eam_stat");
        boolean dmdBool = 1 == eamModelSrc;
        String eamTable = dmdBool ? "bs_dev" : "bs_mtool";
        // Any eam_model_src other than 1 updates bs_mtool.
        int eamRefStat = dmdBool ? 9 : 5;

        DataRow updateRow = DataRowImpl.create();
        // The old_ entries hold the org, code and status the row has now, taken from eam_ref_row;
        // the plain entry holds the new status.
        updateRow.setObject("old_org_code", orgCode);
        updateRow.setObject("old_" + tableEamCode, eamRefRow.getObject(tableEamCode));
        updateRow.setObject("old_" + tableEamStat, eamRefRow.getObject(tableEamStat));

        updateRow.setObject(tableEamStat, eamRefStat);
        masterDaoHelper.updateTable(eamTable, updateRow);
        // The log's doc_code is taken from params under the item code column, which save has
        // already checked.
        this.insertLog(params, updateRow, new String[]{tableEamCode});
    }

    /***
     * 更新日志
     *
     * @param dataRow
     * @param updateParams
     * @param codeNames
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String[] codeNames) {
        // Writes an ims log entry of type "m" that holds the whole update row, with doc_code taken
        // from the given columns of dataRow.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 3 更新任务单子表偏差数量（已新增、未新增相关字段）
     */
    private void updateEamMnMdDt(DataRow params, DataRow extParam) {
        // Moves one unit from uncompleted to completed on the selected detail line, e.g.
        // audit_cmp_qty 2 and audit_uncmp_qty 3 become 3 and 2.
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);

        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        // Both quantities come from the in-memory detail row; checkEamCode has already required
        // audit_uncmp_qty above 0 from the database.
        BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");

        BigDecimal newUncmpQty = auditUncmpQty.subtract(BigDecimal.ONE);

        DataRow dataRow = DataRowImpl.create();

        dataRow.setObject("audit_cmp_qty", auditCmpQty.add(BigDecimal.ONE));
        dataRow.setObject("audit_uncmp_qty", newUncmpQty);

        // The old_ entries hold the quantities and key (org, task, seq) the row has now, next to
        // the new quantities.
        dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
        dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);

        dataRow.setObject("old_org_code", eamMnMdDtRow.getObject("org_code"));
        dataRow.setObject("old_eam_mn_code", eamMnMdDtRow.getObject("eam_mn_code"));
        dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));

        masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
    }

    /**
     * 1.生成 eam_mn_id_dt 一行明细，校准设备已完成
     */
    private void insertEamMnIdDt(DataRow params, DataRow extParam) {
        // Adds the scanned item as a new detail line with quantity 1, marked scanned at the save
        // time and given devid_rs 4, the value the completion queries look for.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        DataRow eamMnMdDtRow = mnMdDtTable.get(0);
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");

        String eamCode = extParam.getString("eam_code");
        Date now = extParam.getDate("now");
        // sub_seq numbers the item lines under the selected detail seq.
        Object autoSubSeq = this.autoSubSeq(orgCode, eamMnCode, eamMnMdDtRow.getObject("seq"));
        DataRow idDtParam = DataRowImpl.create();

        idDtParam.setObject("org_code", orgCode);
        idDtParam.setObject("eam_mn_code", eamMnCode);
        // The line shares the detail row's seq, which links it to the model line whose count
        // updateEamMnMdDt changes.
        idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
        idDtParam.setObject("sub_seq", autoSubSeq);
        idDtParam.setObject("ref_code", eamCode);
        idDtParam.setObject("eam_model_code", eamModelCode);

        idDtParam.setObject("qty", BigDecimal.ONE);
        idDtParam.setObject("is_scan", "y");
        idDtParam.setObject("scan_date", now);
        idDtParam.setObject("devid_rs", 4);
        masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
    }

    /**
     * 获取下一个子序号
     */
    private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {

        // Computes the next sub_seq as the largest existing one plus 1 for this org, task and seq,
        // or 1 when there is none, e.g. existing 1 and 2 give 3.
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("eam_mn_code", eamMnCode);
        dtParam.setObject("org_code", orgCode);
        dtParam.setObject("seq", seq);
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from eam_mn_id_dt \n" +
                "where org_code = :org_code \n" +
                "and eam_mn_code = :eam_mn_code and seq = :seq";
        // An aggregate query always returns one row, so subSeqRow is not null here.
        DataRow subSeqRow = masterDaoHelper.selectOne(sqlDt, dtParam);

        return subSeqRow.getObject("sub_seq");
    }

    /***
     * 查询校准完成单据
     *
     * @param params
     * @return
     */
    public DataRow queryCalibComplete(DataRow params) {
        // Finds the single open calibration task (eam_mn_type 7, eam_mn_stat 2) that still has a
        // pending line (devid_rs 4) for the given item code, and returns its lines, model source,
        // task code and header attachments.
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);
        String refCode = checkHelper.checkParamsAndGetValue(params, "aref_code", 3L, String.class);
        /**
         * 验证查询条件对应的校准任务单据
         */
        String sql= "select a.global_id,a.eam_mn_code,a.eam_model_src \n"+
                " from eam_mn_hd a   \n"+
                " inner join eam_mn_id_dt b on a.org_code =b.org_code and a.eam_mn_code =b.eam_mn_code  \n"+
                " where a.org_code=:aorg_code   \n"+
                " and a.eam_mn_type =7   \n"+
                " and a.eam_mn_stat =2  \n"+
                " and b.ref_code =:aref_code  \n"+
                " and b.devid_rs=4 ";

        DataTable dsOrgMn = masterDaoHelper.select(sql, params);
        // With no match the method always throws: the message says whether the code is a known
        // device, a known mold, or neither in this org.
        if(dsOrgMn.isEmpty()) {
            /*
             * 弹出Dialog 进行提示
             */
            String refSql = "select 1 from bs_dev where org_code=:aorg_code and dev_code=:aref_code ";
            boolean devHasData = masterDaoHelper.hasData(refSql, params);

            BusinessAssertion.isFalse(devHasData, messageHelper.getAsFormat("eam.msg.0430", messageHelper.getColumn("dev_code"), refCode));

            refSql = "select 1 from bs_mtool where org_code=:aorg_code and mtool_code=:aref_code ";
            boolean mtoolHasData = masterDaoHelper.hasData(refSql, params);

            BusinessAssertion.isFalse(mtoolHasData, messageHelper.getAsFormat("eam.msg.0430", messageHelper.getColumn("mtool_code"), refCode));

            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0451", refCode, orgCode));
        }else if(dsOrgMn.size() != 1) {
            // More than one row is an error; distinct lists each task code once, joined with "、",
            // e.g. two lines of task M1 plus one of M2 give "M1、M2".
            String eamMnCodes = dsOrgMn.stream().map(e -> e.getString("eam_mn_code")).distinct().collect(Collectors.joining("、"));
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0431", eamMnCodes));
        }

        DataRow orgMnRow = dsOrgMn.get(0);
        int eamModelSrc = orgMnRow.getInt("eam_model_src");
        // params is updated in place because queryCalibCompleteDatas reads eam_model_src and
        // eam_mn_code from it.
        params.setObject("eam_model_src", eamModelSrc);
        params.setString("eam_mn_code", orgMnRow.getString("eam_mn_code"));

        DataTable dsMn = this.queryCalibCompleteDatas(params);

        //附件
        String attSql = "select * from ims_atts where att_ref_id=:att_ref_id ";
        // Header attachments are linked by the task header's global_id.
        DataRow attParam = DataRowImpl.create();
        attParam.setObject("att_ref_id", orgMnRow.getObject("global_id"));

        DataTable mnHdAttDataTable = masterDaoHelper.select(attSql, attParam);

        result.setObject("datatable", dsMn);
        result.setObject("eam_model_src",eamModelSrc);
        result.setObject("eam_mn_code",orgMnRow.getString("eam_mn_code"));
        result.setObject("ims_atts",mnHdAttDataTable);
        return result;
    }

    /**
     * 校准单据明细
     * @param params
     * @return
     */
    public DataTable queryCalibCompleteDatas(DataRow params){
        // Lists the pending lines of one open calibration task, joined with their model and with
        // the device or mold row; aorg_code and eam_mn_code must be in params.
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        checkHelper.checkParams(params, "aorg_code", 3L);
        checkHelper.checkParams(params, "eam_mn_code", 3L);

        String sql = "select b.global_id,b.eam_mn_code,b.ref_code,b.seq,b.sub_seq,b.devid_rs ,b.eam_model_code ,a.eam_model_src ,a.org_code, a.is_cmpadj,a.cmpadj_date,a.cmpadj_user ";
        // Extra model and item columns are added only for sources 1 and 2; doSingleSaveCmpAdj
        // later reads these columns from the returned rows.
        if (1 == eamModelSrc) {
            sql += ",c.dmd_code,c.dmd_name,c.dmd_type,d.dev_code,d.dev_name,d.store_code,d.dev_stat ";
        } else if (2 == eamModelSrc) {
            sql += ",c.mmd_code,c.mmd_name,c.mmd_type,d.mtool_code,d.mtool_name,d.store_code,d.mtool_stat ";
        }
        sql += " from eam_mn_hd a ";
        sql += " inner join eam_mn_id_dt b on a.org_code =b.org_code and a.eam_mn_code =b.eam_mn_code ";

        if (1 == eamModelSrc) {
            sql += " inner join bs_dev_md c on a.org_code =c.org_code and b.eam_model_code = c.dmd_code ";
            // The item is left-joined, so a line whose device row is missing is still listed with
            // empty item columns, while the model join is inner and drops lines without a model
            // row.
            sql += " left join bs_dev d on a.org_code =d.org_code and b.ref_code = d.dev_code ";
        } else if (2 == eamModelSrc) {
            sql += " inner join bs_mtool_md c on a.org_code =c.org_code and b.eam_model_code = c.mmd_code ";
            sql += " left join bs_mtool d on a.org_code =d.org_code and b.ref_code = d.mtool_code ";
        }

        // Only lines still awaiting a result (devid_rs 4) of an open type-7 task are returned.
        sql += "where a.org_code=:aorg_code  and a.eam_mn_code=:eam_mn_code and a.eam_mn_type =7  and a.eam_mn_stat =2  and b.devid_rs=4 ";
        sql += "order by b.eam_model_code,b.ref_code";

        DataTable dsMn = masterDaoHelper.select(sql, params);
        return dsMn;
    }

    /**
     * 查询任务单附件
     *
     * @param params
     * @return
     */
    public DataRow queryEamMnHdAtts(DataRow params) {
        // Returns every attachment linked to the task header through its global_id; org_code and
        // eam_mn_code are required.
        DataRow result = DataRowImpl.create();
        checkHelper.checkDataRow(params, new String[]{"org_code", "eam_mn_code"}, 3L);

        //附件
        String attSql = "select * from ims_atts a " +
                " inner join eam_mn_hd b on a.att_ref_id=b.global_id " +
                " where b.org_code=:org_code and b.eam_mn_code=:eam_mn_code ";
        DataTable mnHdAttDataTable = masterDaoHelper.select(attSql, params);

        result.setObject("ims_atts", mnHdAttDataTable);
        return result;
    }


    /**
     * 单个设备 校准确认
     */
    @MasterTransactional
    public DataRow doSingleSaveCmpAdj(DataRow dataRow, DataRow params) {
        // Records the result of one calibrated line. dataRow must hold that line's columns as
        // queryCalibCompleteDatas lists them, with devid_rs set to the result. params must hold
        // org_code, eam_mn_code and the time under "now", which this method does not set. Nothing
        // is returned in the row yet.
        DataRow result = new DataRowImpl();//校准结果暂时不返回
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkDataRow(dataRow, "eam_model_src", 3L); //扩展:包含此对象对应的表的字段
        /**
         * 1.更新校准详情数据
         */
        this.updateEamMnIdDtOfCmpAdj(dataRow, params);
        /**
         * 2.更新设备/模具状态、校准日期
         */
        this.updateEamRefOfCmpAdj(dataRow, params);
        /**
         * 3.生成校准流水记录
         */
        //调用出入库分录表BCL
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code",orgCode);
        codeParams.setString("dn_rule_code","BS_TRX_CODE");
        String aTrxCode = bsService.createCode(codeParams);
        // The new code is stored in params because both result-posting helpers read trx_code from
        // there.
        params.setString("trx_code", aTrxCode);
        this.insertBsQueueOfCmpAdj(dataRow, params);
        this.insertEamTransOfCmpAdj(dataRow, params);

        /**
         * 5.更新任务单状态
         */
        this.updateEamMnHdOfCmpAdj(dataRow, params);

        return result;
    }

    /**
     * 4.更新任务单状态
     * 说明：1.所有明细数据都已校准完成，则更新已完成，否则仍是执行中
     */
    private void updateEamMnHdOfCmpAdj(DataRow dataRow, DataRow params) {
        // Closes the task only when no line is still pending (devid_rs 4) and no model line has an
        // uncompleted quantity above 0.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
        Date now = params.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();

        // The left join also keeps model lines without item lines, so their audit_uncmp_qty still
        // counts as pending.
        String sql="select 1 \n" +
                "from eam_mn_hd a \n" +
                "inner join eam_mn_md_dt b on a.org_code=b.org_code and a.eam_mn_code =b.eam_mn_code\n" +
                "  left join eam_mn_id_dt c on a.org_code=c.org_code and a.eam_mn_code =c.eam_mn_code and b.seq=c.seq\n" +
                "where a.org_code=:org_code \n" +
                "  and a.eam_mn_code=:eam_mn_code\n" +
                "  and a.eam_mn_type =7\n" +
                "  and a.eam_mn_stat =2\n" +
                "  and (c.devid_rs=4 or b.audit_uncmp_qty>0)\n";
        Boolean flog = masterDaoHelper.hasData(sql, params);
        if(!flog) {
            // Closing sets status 3, records the closing user and time, and marks the task as
            // calibration-complete with the same user and time.
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("eam_mn_stat", 3);
            updateRow.setObject("close_user", userCode);
            updateRow.setObject("close_date", now);

            // The old_ entries hold status 2 and null close and calibration fields, and
            // old_is_cmpadj comes from dataRow.
            updateRow.setObject("old_eam_mn_stat", 2);
            updateRow.setObject("old_close_user", null); //设置close_user
            updateRow.setObject("old_close_date", null); //设置close_date

            //扩展信息更新
            updateRow.setObject("is_cmpadj", "y");
            updateRow.setObject("cmpadj_date", now);
            updateRow.setObject("cmpadj_user", userCode);

            updateRow.setObject("old_is_cmpadj", dataRow.getObject("is_cmpadj"));
            updateRow.setObject("old_cmpadj_date", null);
            updateRow.setObject("old_cmpadj_user", null);

            updateRow.setObject("old_org_code", orgCode);
            updateRow.setObject("old_eam_mn_code", eamMnCode);
            masterDaoHelper.updateTable("eam_mn_hd", updateRow);
            // The log's doc_code is the task code from params.
            this.insertLog(params, updateRow, new String[]{"eam_mn_code"});
        }
    }

    /**
     * 3.1.生成校准流水记录 ==> 生成设备/模具出入库流水记录
     */
    private void insertEamTransOfCmpAdj(DataRow dataRow, DataRow params) {
        // Writes one incoming (io_type 1) transaction of quantity 1 for the item coming back from
        // calibration, the counterpart of the outgoing row written by save.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
        Date now = params.getDate("now");
        requestHelper.getUser().getUserCode();
        String trxCode = params.getString("trx_code");
        boolean dmdBool = 1 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;

        String tableTrans = dmdBool ? "eam_dmd_trans" : "eam_mmd_trans";

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code",orgCode);
        transDataRow.setObject("trx_code", trxCode);
        transDataRow.setObject("seq",1);
        transDataRow.setObject("trx_date",now);
        // Model and item codes are set only for sources 1 and 2, with types EAM0038 and EAM0039;
        // any other source writes to eam_mmd_trans without them.
        if(dmdBool) {
            transDataRow.setObject("dmd_code", dataRow.getObject("dmd_code")); //设备
            transDataRow.setObject("dev_code", dataRow.getObject("dev_code")); //设备
            transDataRow.setObject("trx_type", "EAM0038");
        }else if(mmdBool){
            transDataRow.setObject("mmd_code", dataRow.getObject("mmd_code")); //模具
            transDataRow.setObject("mtool_code", dataRow.getObject("mtool_code")); //模具
            transDataRow.setObject("trx_type", "EAM0039");
        }
        transDataRow.setObject("io_type", 1);
        // The store is taken from the line's joined item row, so it is empty if the item row was
        // missing from the query.
        transDataRow.setObject("store_code", dataRow.getString("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", eamMnCode);
        masterDaoHelper.insertTable(tableTrans, transDataRow);
    }

    /**
     * 3.2.判断是否要通知框架
     */
    private void insertBsQueueOfCmpAdj(DataRow dataRow, DataRow params) {
        // Same rule as insertBsQueue: a queue row is written only when the line's model type is in
        // the bsp173 (device) or bsp174 (mold) parameter list of the org.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
        Date now = params.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        String trxCode = params.getString("trx_code");
        boolean dmdBool = 1 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        String bspCode = dmdBool ? "bsp173" : "bsp174";
        String tableEamModelType = dmdBool ? "dmd_type" : "mmd_type";
        // The type column comes from the line row, e.g. dmd_type for devices.
        int eamModelType = dataRow.getInt(tableEamModelType);
        boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false).contains(String.valueOf(eamModelType));
        if (containsDmdType) {
            DataRow insertRow = DataRowImpl.create();
            insertRow.setLong("queue_inc",masterDaoHelper.getSequenceValue("queue_inc"));
            insertRow.setObject("org_code", orgCode);
            insertRow.setObject("trx_code", trxCode);
            insertRow.setObject("trx_seq",1);
            insertRow.setObject("trx_date", now);
            insertRow.setObject("trx_by", userCode);
            // Transaction type, source type, lpn and material code depend on the source; for any
            // source other than 1 or 2 these columns stay unset.
            if (dmdBool) {
                insertRow.setObject("trx_type", "EAM0038");
                insertRow.setObject("opt_src_type", 113);
                insertRow.setObject("lpn", dataRow.getObject("dev_code")); //设备编码
                insertRow.setObject("mtrl_code",dataRow.getObject("dmd_code"));
            } else if (mmdBool) {
                insertRow.setObject("trx_type", "EAM0039");
                insertRow.setObject("opt_src_type", 114);
                insertRow.setObject("lpn", dataRow.getObject("mtool_code")); //模具编码
                insertRow.setObject("mtrl_code",dataRow.getObject("mmd_code"));
            }

            insertRow.setObject("store_code", dataRow.getString("store_code"));
            insertRow.setObject("quantity",BigDecimal.ONE);
            insertRow.setObject("ref_trx_code", eamMnCode);
            insertRow.setObject("o_inf_type",1);
            insertRow.setObject("ref_trx_seq",1);
            insertRow.setObject("merge_qty",BigDecimal.ZERO);
            insertRow.setObject("trx_post","n");
            insertRow.setObject("post_num",BigDecimal.ZERO);
            insertRow.setObject("is_del","n");

            masterDaoHelper.insertTable("bs_queue", insertRow);
        }
    }

    /**
     * 1.更新校准详情数据
     */
    private void updateEamMnIdDtOfCmpAdj(DataRow dataRow, DataRow params) {
        // Writes the result onto the line. Because old_devid_rs is 4, the old_ entries describe
        // only a line still pending, and the line's devid_rs becomes the submitted value with the
        // calibration time.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        Date now = params.getDate("now");
        DataRow idDtParam = DataRowImpl.create();

        idDtParam.setObject("old_org_code", orgCode);
        idDtParam.setObject("old_eam_mn_code", eamMnCode);
        idDtParam.setObject("old_seq", dataRow.getObject("seq"));
        idDtParam.setObject("old_sub_seq", dataRow.getObject("sub_seq"));
        idDtParam.setObject("old_devid_rs", 4);

        idDtParam.setObject("devid_rs", dataRow.getObject("devid_rs"));
        idDtParam.setObject("cmpadj_date", now);

        masterDaoHelper.updateTable("eam_mn_id_dt", idDtParam);
    }

    /**
     * 2.更新设备/模具 状态 dev_stat/mtool_stat
     */
    private void updateEamRefOfCmpAdj(DataRow dataRow, DataRow params) {
        // Sets the item's status from the result: devid_rs 1 gives dev_stat 2 or mtool_stat 0, and
        // any other value gives 8 or 6. All of these are statuses that checkEamCode accepts again.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        Date now = params.getDate("now");
        //模具来源
        int eamModelSrc = dataRow.getInt("eam_model_src");
        boolean dmdBool = 1 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        String eamTable = dmdBool ? "bs_dev" : "bs_mtool";

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code", orgCode);
        if(dmdBool) {
            // The item is identified by the line's ref_code, and its status before the update
            // comes from the row returned by the query.
            updateRow.setObject("old_dev_code", dataRow.getString("ref_code"));
            updateRow.setObject("old_dev_stat", dataRow.getObject("dev_stat"));
            if(dataRow.getInt("devid_rs") == 1) {
                updateRow.setObject("dev_stat", 2);
            }else{
                updateRow.setObject("dev_stat", 8);
            }
        }else if(mmdBool){
            updateRow.setObject("old_mtool_code", dataRow.getString("ref_code"));
            updateRow.setObject("old_mtool_stat", dataRow.getObject("mtool_stat"));
            if(dataRow.getInt("devid_rs") == 1) {
                updateRow.setObject("mtool_stat", 0);
            }else{
                updateRow.setObject("mtool_stat", 6);
            }
        }
        //不管校准正常/异常，都更新
        updateRow.setObject("iadj_date", now);

        masterDaoHelper.updateTable(eamTable, updateRow);
        // The log's doc_code is the line's ref_code.
        this.insertLog(dataRow, updateRow, new String[]{"ref_code"});
    }

    /**
     * 校准完保存附件信息
     * @param params
     * @return
     */
    @MasterTransactional
    public DataRow saveExtValibAtts(DataRow params){
        // Syncs the task header's attachments with the request list by att_code. Request entries
        // not yet stored are inserted under the header's global_id, and stored entries missing
        // from the request are removed. Entries present on both sides are left unchanged.
        DataRow result = new DataRowImpl();//校准结果暂时不返回
        checkHelper.checkDataRow(params, new String[]{"org_code","eam_mn_code"}, 3L);
        DataTable imsAtts = checkHelper.checkParamsAndGetValue(params, "ims_atts", 1L, DataTable.class);
        // The header row must exist; its global_id links the attachments.
        DataRow eamMnHdDb =  checkHelper.checkData("eam_mn_hd",params, 1L);

        //查询当前已有附件，与请求附件同步到ims_atts 中
        String sql="select att_code,att_ref_id,att_name,att_st_type from ims_atts where att_ref_id=:att_ref_id ";

        DataRow attParam = DataRowImpl.create();
        attParam.setObject("att_ref_id",eamMnHdDb.getObject("global_id"));
        DataTable existsAtts = masterDaoHelper.select(sql,attParam);

        // Existing codes are collected before the insert loop, so rows inserted in this call are
        // not seen by the delete loop.
        List<String> existsAttCodeList = existsAtts.stream().map(e->e.getString("att_code")).collect(Collectors.toList());
        for (DataRow att : imsAtts.getRows()) {
            String attCode = att.getString("att_code");
            if (existsAttCodeList.contains(attCode)){
                continue;
            }
            // Only new attachments get att_ref_id set here; the request row is inserted as given
            // otherwise.
            att.setObject("att_ref_id",eamMnHdDb.getObject("global_id")); //添加上数据
            masterDaoHelper.insertTable("ims_atts",att);
        }
        List<String> reqAttCodeList = imsAtts.stream().map(e->e.getString("att_code")).collect(Collectors.toList());
        String delImsAttsSql="delete from ims_atts where att_code=:att_code ";
        for (DataRow existsAtt : existsAtts.getRows()) {
            String attCode = existsAtt.getString("att_code");
            if (reqAttCodeList.contains(attCode)){
                continue;
            }
            // A removed attachment is passed to attHelper.delete and its ims_atts row is deleted
            // by att_code.
            attHelper.delete(existsAtt);
            masterDaoHelper.update(delImsAttsSql, existsAtt);
        }

        return result;
    }
}
