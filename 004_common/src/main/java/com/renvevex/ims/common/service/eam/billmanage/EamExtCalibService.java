/*
 * Runs the scan-and-confirm flow for calibration bills (eam_mn_hd with model details in
 * eam_mn_md_dt and scanned asset lines in eam_mn_id_dt) for devices and maintenance tools. On the
 * scanning side, getRecommendInfo suggests a stock location and checkEamCode validates a scanned
 * asset code. checkEamCode then leaves eam_ref_row and eam_model_code in params, which save reads
 * to insert the asset line, change asset status, move one unit from uncompleted to completed, and
 * write transaction and queue rows. On the app side, queryCalibComplete finds the single open bill
 * holding a scanned code, and doSingleSaveCmpAdj records each adjustment result and closes the
 * header once nothing is pending. saveExtValibAtts makes a bill's stored attachments match the
 * list the client sends.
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
 * Service whose validation, messages, SQL and current-user lookups all go through the checkHelper,
 * messageHelper, masterDaoHelper and requestHelper inherited from BaseService.
 */
public class EamExtCalibService extends BaseService {
    /**
     * Key under which callers pass the model-detail DataTable in params; the methods here read, or
     * in getEamCodeShowInfo replace, only its row 0.
     */
    public static final String EAM_MN_MD_DT_TABLE = "eam_mn_md_dt_table";

    /**
     * Used for the user's store-power check and for creating BS_TRX_CODE transaction numbers.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies the organization parameter lists bsp129 and bsp130, which decide whether a bs_queue
     * row is written at all.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    protected AttHelper attHelper;

    /**
     * Its queryMnMdDtScrapById re-reads the bill's model details; save uses an empty result to set
     * all_done.
     */
    @Autowired
    private EamScrapBillService eamScrapBillService;

    /**
     * Custom hooks are called with the same in/out pattern and the flag 5 from both checkEamCode
     * and save.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 只读取一条推荐信息（用于弹出页面时获取数据时）
     *
     * @param params 程序上下文
     */
    public void getRecommendInfo(DataRow params) {
        // 必须有模型明细数据
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        // An empty detail table stops here with a business error, so the get(0) below always has a
        // row.
        BusinessAssertion.isFalse(mnMdDtTable.isEmpty(), messageHelper.getAsFormat("common.not.data.operator"));
        // 获取第一行
        DataRow row = mnMdDtTable.get(0);

        // getRecommendInfoBySelRow reads its target row from params, so it is passed through the
        // temporary sel_row key and removed afterwards to keep params as the caller sent it.
        params.setObject("sel_row", row);
        getRecommendInfoBySelRow(params);
        params.remove("sel_row");
    }


    /**
     * 只读取一条推荐信息（用于弹出页面时获取数据时）
     *
     * @param params 程序上下文
     */
    public void getRecommendInfoBySelRow(DataRow params) {
        // The recommendation fields are written onto this same row object, so the caller sees them
        // in its detail table without a return value.
        DataRow row = params.getObject("sel_row", DataRow.class);
        // Only 1 (device) and 2 (maintenance tool) add a main select below; the value also picks
        // which named parameter carries the model code.
        int eamModelSrc = params.getInt("eam_model_src");

        String mdCode = "";


        // Common table expressions narrow the stores: tmp_store_fp keeps the org's stores for
        // which the current user has a valid power row with ref_obj_type 1. tmp_valid_store uses
        // that set, or every store of the org when the user has no such rows. Example: a user with
        // power on store S1 only sees S1; a user with no power rows sees all stores.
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

        // Device candidates must belong to the requested model, have need_adjust 'y' on the model,
        // sit in a permitted store and have dev_stat 2 or 8.
        if (1 == eamModelSrc) {
            // 设备
            mdCode = "dmd_code";
            sqlBuil.append(" select a.store_code,a.storeloc_code,a.dev_code as bs_code \n" +
                    "  from bs_dev a \n" +
                    "    inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n" +
                    "    inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "  where b.org_code=:org_code\n" +
                    "    and b.dmd_code=:dmd_code\n" +
                    "    and b.need_adjust='y' " +
                    "    and a.dev_stat in (2,8) \n");
            // The ordering decides which row counts as the recommendation: status 8 ranks before
            // 2, then the oldest oadj_date first.
            sqlBuil.append("  order by a.dev_stat desc,a.oadj_date");

        } else if (2 == eamModelSrc) {
            //维修工具
            mdCode = "mmd_code";
            // Tool candidates follow the same rules on the tool tables, additionally requiring
            // loc_stat 1 and mtool_stat 0 or 6.
            sqlBuil.append(" select a.store_code,a.storeloc_code,a.mtool_code as bs_code \n" +
                    "  from bs_mtool a \n" +
                    "    inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n" +
                    "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "  where b.org_code=:org_code\n" +
                    "    and b.mmd_code=:mmd_code\n" +
                    "    and b.need_adjust='y' " +
                    "    and a.loc_stat=1\n" +
                    "    and a.mtool_stat in (0,6) \n");

            // mtool_stat 6 ranks before 0, then the oldest oadj_date; updateEamRefOfCmpAdj stamps
            // oadj_date, so recently adjusted tools fall behind.
            sqlBuil.append("  order by a.mtool_stat desc,a.oadj_date ");
        }
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", params.getString("org_code"));
        // mdCode is the placeholder name used by the chosen branch (:dmd_code or :mmd_code),
        // filled from the detail row's eam_model_code.
        sqlParam.setString(mdCode, row.getString("eam_model_code"));
        sqlParam.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow dataRow = masterDaoHelper.selectOne(sqlBuil.toString(), sqlParam);

        // With no candidate row only the flag is set, and recommend_info and recommend_code are
        // left untouched on the row.
        if (dataRow == null) {
            row.setString("recommend_info_bool", "n");
        } else {
            row.setString("recommend_info_bool", "y");
            // The display text joins store and location with " / ", e.g. store S01 and location
            // L03 give "S01 / L03".
            row.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
            row.setString("recommend_code", dataRow.getString("bs_code"));
        }
    }


    /**
     * 校验扫描的校验码
     *
     * @param params 程序上下文
     */
    public void checkEamCode(DataRow params) {
        // Required inputs are read through checkHelper with the same flag as elsewhere in this
        // class, before any table is touched.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

        boolean mmdBool = 2 == eamModelSrc;
        boolean dmdBool = 1 == eamModelSrc;

        // The column names follow the source: source 1 scans dev_code and compares dmd_code;
        // source 2 scans mtool_code and compares mmd_code.
        String tableEamCode = dmdBool ? "dev_code" : "mtool_code";
        String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);

        String tableMdCode = mmdBool ? "mmd_code" : "dmd_code";
        // 检查单据头状态
        checkHelper.checkData("eam_mn_hd", params, 35329L);
        DataRow eamRefRow = null;

        // One parameter row is reused for every lookup; each code key is added on top of org_code
        // as the next table is probed.
        DataRow eamParam = DataRowImpl.create();
        eamParam.setString("org_code", params.getString("org_code"));
        DataRow existsMtool;
        DataRow existsSpare;
        boolean flag;
        if (dmdBool) {
            eamParam.setString("dev_code", eamCode);
            // The scanned code must exist as a device; the returned row is kept as eamRefRow for
            // the later detail lookup and for save.
            DataRow devDb = checkHelper.checkData("bs_dev", eamParam, 16393L);
            eamRefRow = devDb;

            // 判断编码是否重复
            eamParam.setString("mtool_code", eamCode);
            // With flag 0, checkData is used as a probe: a non-null row means the same code also
            // exists as a maintenance tool or spare part.
            existsMtool = checkHelper.checkData("bs_mtool", eamParam, 0);
            eamParam.setString("spare_code", eamCode);
            existsSpare = checkHelper.checkData("bs_spare", eamParam, 0);
            // When the code exists in both other tables, one message lists all three type labels;
            // otherwise the two assertions below report whichever single table clashes.
            if (existsMtool != null && existsSpare != null) {
                String repeatStr = messageHelper.get("eam.msg.0337") + "、" + messageHelper.get("eam.msg.0336") + "、" + messageHelper.get("eam.msg.0338");
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0335", eamCode, repeatStr));
            }
            // 如果有重复的 ，则校验失败
            BusinessAssertion.isTrue(existsMtool == null, messageHelper.getAsFormat("eam.msg.0185", eamCode));
            BusinessAssertion.isTrue(existsSpare == null, messageHelper.getAsFormat("eam.msg.0186", eamCode));

            // 检查设备的状态
            checkHelper.checkStat(devDb, "dev_code", "dev_stat", 2, 8);
            // 设备档案的需调整必须是：是
            flag = "y".equals(devDb.getString("need_adjust"));
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0384", eamCode, devDb.getString("dmd_code")));

            // A store is required because the power check and the later transaction and queue rows
            // all use the asset's store_code.
            if (devDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0222", devDb.getString("dev_code"), orgCode));
            }

            // 判断扫描的校验码库位是否有权限
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", devDb.getString("org_code"));
            storePowerParam.setString("store_code", devDb.getString("store_code"));
            storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
            // Rejects the scan when the current user has no power on the asset's store.
            bsService.bsCheckUserStorePower(storePowerParam);

            // 记录当前明细
            params.setString("eam_model_code", devDb.getString("dmd_code"));

        } else if (mmdBool) {
            eamParam.setString("mtool_code", eamCode);
            // The maintenance-tool branch mirrors the device one, checking bs_dev and bs_spare for
            // code clashes instead.
            DataRow mtoolDb = checkHelper.checkData("bs_mtool", eamParam, 9L);
            eamRefRow = mtoolDb;

            // 判断编码是否重复
            eamParam.setString("dev_code", eamCode);
            DataRow existsDev = checkHelper.checkData("bs_dev", eamParam, 0);
            eamParam.setString("spare_code", eamCode);
            existsSpare = checkHelper.checkData("bs_spare", eamParam, 0);
            if (existsDev != null && existsSpare != null) {
                String repeatStr = messageHelper.get("eam.msg.0337") + "、" + messageHelper.get("eam.msg.0336") + "、" + messageHelper.get("eam.msg.0338");
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0335", eamCode, repeatStr));
            }
            // 如果有重复的 ，则校验失败
            BusinessAssertion.isTrue(existsDev == null, messageHelper.getAsFormat("eam.msg.0185", eamCode));
            BusinessAssertion.isTrue(existsSpare == null, messageHelper.getAsFormat("eam.msg.0187", eamCode));

            // 检查维修工具的状态
            checkHelper.checkStat(mtoolDb, "mtool_code", "mtool_stat", 0, 6);

            // 维修工具的位置状态为在库
            flag = 1 == mtoolDb.getInt("loc_stat");
            BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(mtoolDb, "mtool_code", "loc_stat"));

            // 校验需调整= 是
            flag = "y".equals(mtoolDb.getString("need_adjust"));
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0385", eamCode, mtoolDb.getString("mmd_code")));

            if (mtoolDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0178", mtoolDb.getString("mtool_code")));
            }

            // 判断扫描的校验码库位是否有权限
            if (mtoolDb.existsAndNotEmpty("store_code")) {
                DataRow storePowerParam = DataRowImpl.create();
                storePowerParam.setString("org_code", mtoolDb.getString("org_code"));
                storePowerParam.setString("store_code", mtoolDb.getString("store_code"));
                storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
                bsService.bsCheckUserStorePower(storePowerParam);
            }

            // 记录当前明细
            params.setString("eam_model_code", mtoolDb.getString("mmd_code"));
        }


        // The model code is read from the asset row, not from the client, so the detail lookup
        // follows the database.
        String curMdCode = eamRefRow.getString(tableMdCode);

        //  校验mn_md_dt  audit_uncmp_qty  > 0 ，扫描的校验码，是否有对应的校验单据明细，且该明细未完成数量(audit_uncmp_qty) 需要 > 0；
        DataRow mnDtParam = DataRowImpl.create();
        mnDtParam.setObject("org_code", orgCode);
        mnDtParam.setObject("eam_mn_code", eamMnCode);
        mnDtParam.setObject("eam_model_code", curMdCode);
        String sqlMnDt = "select audit_uncmp_qty from eam_mn_md_dt where eam_model_code = :eam_model_code and org_code = :org_code and eam_mn_code = :eam_mn_code ";
        // The bill must have a detail for this model; otherwise the error names the asset type,
        // code, model and bill.
        DataRow mnDtDb = masterDaoHelper.selectOne(sqlMnDt, mnDtParam);
        BusinessAssertion.isNotNull(mnDtDb,
                messageHelper.getAsFormat("eam.msg.0219", messageHelper.get("column." + tableEamCode), eamCode, curMdCode, eamMnCode));
        // The detail must still have uncompleted quantity; e.g. audit_uncmp_qty 0 fails here, so a
        // model cannot be over-scanned.
        flag = NumberUtils.greater(mnDtDb.getNumeric("audit_uncmp_qty"), 0);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0264", messageHelper.get("column." + tableEamCode), eamCode, curMdCode));

        //  校验当前校验单据明细中  资产编码 是否已经存在 校验码
        // 当前明细中扫描了 校验码
        String mnIdDtSql = "select 1 from eam_mn_id_dt where org_code=:org_code and eam_mn_code=:eam_mn_code and ref_code=:ref_code ";
        DataRow mnIdDtParam = DataRowImpl.create();
        mnIdDtParam.setString("org_code", orgCode);
        mnIdDtParam.setString("eam_mn_code", eamMnCode);
        mnIdDtParam.setString("ref_code", eamCode);
        boolean mnIdDtHasData = masterDaoHelper.hasData(mnIdDtSql, mnIdDtParam);
        // 当前资产编码是否在其他明细中
        mnIdDtParam.setString(tableEamCode, eamCode);
        BusinessAssertion.isFalse(mnIdDtHasData, checkHelper.getColumnExistsMsg(mnIdDtParam, "eam_mn_code", tableEamCode));

        // 自定义接口校验
        checkHelper.checkCustomInterfaceCall(
                () -> {
                    DataRow inParams = DataRowImpl.create().addAll(params);
                    DataRow outParams = DataRowImpl.create();
                    eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 5);
                    params.addAll(outParams);
                });

        // 返回一条明细
        params.setObject("eam_ref_row", eamRefRow);
        getEamCodeShowInfo(params);
    }

    /**
     * 拿校验页面显示的id明细
     *
     * @param params 程序上下文
     */
    public void getEamCodeShowInfo(DataRow params) {
        // Aligns detail row 0 with the scanned model. If row 0 already has that model, nothing
        // changes. Otherwise the details are re-queried, and the first row whose model matches
        // replaces row 0. Its rownum is set to the number of non-matching rows before it; e.g.
        // models [A, B, C] with C scanned give rownum "2". If no row matches, the table is left as
        // it was.
        DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        // 拿到选择的mn_md明细
        DataRow selMnDtRow = mnMdDtTable.get(0);
        if (selMnDtRow.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
            // 选择的mn_md明细的 校验模型 和当前影响的mn_md的校验模型一致
            return;
        }
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        // An empty re-query means there is nothing left to operate on and stops with a business
        // error.
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }
        int rownum = 0;
        for (DataRowImpl row : dataTable.getRows()) {
            if (!row.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
                rownum++;
                continue;
            }
            // Removing row 0 before adding leaves the matched detail as the row every save helper
            // reads as get(0).
            mnMdDtTable.remove(0);
            row.setString("rownum", String.valueOf(rownum));
            mnMdDtTable.add(row);
            break;
        }
    }

    /**
     * 校验单据-保存
     *
     * @param params 程序上下文
     */
    @MasterTransactional
    public void save(DataRow params) {
        // Requires the params left by checkEamCode (eam_ref_row and the detail table's row 0); the
        // whole sequence runs in one master transaction.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        //备件
        boolean smdBool = 3 == eamModelSrc;
        //维修工具
        boolean mmdBool = 2 == eamModelSrc;

        // 列名
        String tableEamCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
        // 资产状态
        String tableEamStat = smdBool ? "spare_stat" : mmdBool ? "mtool_stat" : "dev_stat";
        // 资产模型类型
        String tableEamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";
        // 资产模型编码
        String tableEamModelCode = smdBool ? "smd_code" : mmdBool ? "mmd_code" : "dmd_code";

        // 选择的资产编码
        String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);

        // extParam carries the derived column names and a single server timestamp, so every row
        // written by this save gets the same time.
        DataRow extParam = DataRowImpl.create();
        Date now = masterDaoHelper.getServerDateTime();
        extParam.setDate("now", now);
        extParam.setString("table_eam_code", tableEamCode);
        extParam.setString("eam_code", eamCode);
        extParam.setString("table_eam_model_type", tableEamModelType);
        extParam.setString("table_eam_model_code", tableEamModelCode);
        extParam.setString("table_eam_stat", tableEamStat);

        // 插入校验明细
        insertEamMnIdDt(params, extParam);

        // 修改设备或维修工具状态
        updateEamRef(params, extParam);

        // 修改完成和未完成数量
        updateEamMnMdDt(params, extParam);

        // 产生事务流水号
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String aTrxCode = bsService.createCode(codeParams);
        extParam.setString("trx_code", aTrxCode);

        // 插入排队单
        insertBsQueue(params, extParam);

        // 插入流水号档
        insertEamTrans(params, extParam);

        // 自定义接口校验
        checkHelper.checkCustomInterfaceCall(
                () -> {
                    DataRow inParams = DataRowImpl.create().addAll(params);
                    DataRow outParams = DataRowImpl.create();
                    eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 5);
                    params.addAll(outParams);
                });

        // 判断当前mn_md是否全部完成
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
        if (dataTable.isEmpty()) {
            // mn_md明细全部完成
            params.setString("all_done", "y");
        }

    }

    /**
     * 插入校验流水号档
     *
     * @param params       程序上下文
     * @param extParamData 内部数据
     */
    private void insertEamTrans(DataRow params, DataRow extParamData) {
        // 要影响的组织
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // Writes one transaction row per scan. Source 1 goes to eam_dmd_trans with EAM0024, any
        // other source to eam_mmd_trans with EAM0025. The row has io_type 2 and quantity 1, and
        // src_trx_code/src_trx_seq point back to the bill and the detail seq.
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");

        String trxCode = extParamData.getString("trx_code");
        Date now = extParamData.getDate("now");
        String eamCode = extParamData.getString("eam_code");
        String tableEamModelCode = extParamData.getString("table_eam_model_code");
        String tableEamCode = extParamData.getString("table_eam_code");

        boolean dmdBool = 1 == eamModelSrc;
        String tableTrans = dmdBool ? "eam_dmd_trans" : "eam_mmd_trans";

        String trxType = dmdBool ? "EAM0024" : "EAM0025";

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", trxCode);
        // seq is fixed at 1 because each save creates a fresh trx_code holding a single line.
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", trxType);
        transDataRow.setObject("trx_date", now);
        // The model and asset columns are named from extParam, so the insert targets
        // dmd_code/dev_code or mmd_code/mtool_code to match the chosen table.
        transDataRow.setObject(tableEamModelCode, eamModelCode);
        transDataRow.setObject(tableEamCode, eamCode);
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", eamRefRow.getString("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", eamMnCode);
        transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));
        masterDaoHelper.insertTable(tableTrans, transDataRow);

    }

    /**
     * 插入排队单
     *
     * @param params       程序上下文
     * @param extParamData 内部数据
     */
    @SuppressWarnings({"ConstantConditions", "StringBufferReplaceableByString"})
    private void insertBsQueue(DataRow params, DataRow extParamData) {
        // 要影响的组织
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");

        String trxCode = extParamData.getString("trx_code");
        Date now = extParamData.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        String eamCode = extParamData.getString("eam_code");
        String tableEamModelType = extParamData.getString("table_eam_model_type");
        // The model type comes from the asset row under dmd_type or mmd_type, as chosen in save.
        int eamModelType = eamRefRow.getInt(tableEamModelType);

        boolean dmdBool = 1 == eamModelSrc;

        // bsp129 holds device model types and bsp130 tool model types; operation source type 100
        // marks devices and 101 tools.
        String bspCode = dmdBool ? "bsp129" : "bsp130";
        // 操作源类型
        int optSrcType = dmdBool ? 100 : 101;

        // 只有组织参数中配置了该模型类型时才插入排队单
        List<String> eamTypeList = bsOrgPrmService.getList(orgCode, bspCode, false);
        // The list holds strings, so the integer type is compared in its string form; e.g. list
        // ["1", "3"] with type 3 inserts, with type 2 returns without a queue row.
        boolean containsDmdType = eamTypeList.contains(String.valueOf(eamModelType));
        if (!containsDmdType) {
            return;
        }
        String trxType = dmdBool ? "EAM0024" : "EAM0025";
        DataRow insertRow = DataRowImpl.create();
        // queue_inc is taken from the database sequence, so each queue row gets its own key.
        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", orgCode);
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", 1);
        insertRow.setObject("trx_date", now);
        insertRow.setObject("trx_by", userCode);
        insertRow.setObject("trx_type", trxType);
        // 资产编码
        insertRow.setObject("lpn", eamCode);
        // 资产模型编码
        insertRow.setObject("mtrl_code", eamModelCode);
        insertRow.setObject("store_code", eamRefRow.getString("store_code"));
        insertRow.setObject("quantity", BigDecimal.ONE);
        // 校验单编号
        insertRow.setObject("ref_trx_code", eamMnCode);
        insertRow.setObject("opt_src_type", optSrcType);
        insertRow.setObject("o_inf_type", 1);
        // Scan-time queue rows use ref_trx_seq 0, whereas insertBsQueueOfCmpAdj uses 1.
        insertRow.setObject("ref_trx_seq", 0);
        insertRow.setObject("merge_qty", BigDecimal.ZERO);
        insertRow.setObject("trx_post", "n");
        insertRow.setObject("post_num", BigDecimal.ZERO);
        insertRow.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", insertRow);
    }

    /**
     * 更新-设备 或 维修工具
     *
     * @param params       程序上下文
     * @param extParamData 内部数据
     */
    private void updateEamRef(DataRow params, DataRow extParamData) {
        // 要影响的组织
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
        // eamCode 表字段
        String tableEamCode = extParamData.getString("table_eam_code");
        // eamStat 表字段
        String tableEamStat = extParamData.getString("table_eam_stat");

        boolean dmdBool = 1 == eamModelSrc;
        String eamTable = dmdBool ? "bs_dev" : "bs_mtool";
        // After a scan the device status becomes 9 and the tool status 5; updateEamRefOfCmpAdj
        // later moves them to 2/8 or 0/6.
        int eamRefStat = dmdBool ? 9 : 5;

        DataRow updateRow = DataRowImpl.create();
        // Keys prefixed old_ hold the values read earlier (org, asset code, current status) and
        // the unprefixed key the new status, the convention every updateTable call here follows.
        updateRow.setObject("old_org_code", orgCode);
        updateRow.setObject("old_" + tableEamCode, eamRefRow.getObject(tableEamCode));
        updateRow.setObject("old_" + tableEamStat, eamRefRow.getObject(tableEamStat));
        updateRow.setObject(tableEamStat, eamRefStat);
        masterDaoHelper.updateTable(eamTable, updateRow);
        // 记录修改日志
        insertLog(params, updateRow, tableEamCode);
    }

    /**
     * Writes a modification log entry ('m') whose data is the whole update row and whose doc_code
     * is the value CoreUtils finds in dataRow for the given column names.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String... codeNames) {

        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        //校验的业务数据
        logParams.setObject("log_data", updateParams);
        //修改后数据的code
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 更新- eam_mn_md_dt 校验模型明细档
     *
     * @param params       程序上下文
     * @param extParamData 内部数据
     */
    private void updateEamMnMdDt(DataRow params, DataRow extParamData) {
        // Moves one unit from uncompleted to completed on detail row 0; e.g. audit_cmp_qty 3 and
        // audit_uncmp_qty 2 become 4 and 1. The values previously read are used as old_ values,
        // and the row is keyed by org, bill and seq.
        DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
        BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");
        // checkEamCode already required audit_uncmp_qty > 0, so one scan cannot push the stored
        // value below zero.
        BigDecimal newUncmpQty = auditUncmpQty.subtract(BigDecimal.ONE);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("audit_cmp_qty", auditCmpQty.add(BigDecimal.ONE));
        dataRow.setObject("audit_uncmp_qty", newUncmpQty);
        dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
        dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);
        dataRow.setObject("old_org_code", eamMnMdDtRow.getObject("org_code"));
        dataRow.setObject("old_eam_mn_code", eamMnMdDtRow.getObject("eam_mn_code"));
        dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));
        masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
    }

    /**
     * 插入校验单明细档
     *
     * @param params       程序上下文
     * @param extParamData 内部数据
     */
    private void insertEamMnIdDt(DataRow params, DataRow extParamData) {
        // 要影响的组织
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        // The line is filed under detail row 0's seq, which getEamCodeShowInfo has aligned to the
        // scanned model.
        DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        String eamCode = extParamData.getString("eam_code");
        Date now = extParamData.getDate("now");

        // The next sub_seq is computed within this detail seq before inserting, so lines under one
        // detail get increasing numbers.
        Object autoSubSeq = autoSubSeq(orgCode, eamMnCode, eamMnMdDtRow.getObject("seq"));

        // 插入校验单明细档
        DataRow idDtParam = DataRowImpl.create();
        idDtParam.setObject("org_code", orgCode);
        idDtParam.setObject("eam_mn_code", eamMnCode);
        idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
        idDtParam.setObject("sub_seq", autoSubSeq);
        idDtParam.setObject("ref_code", eamCode);
        idDtParam.setObject("eam_model_code", eamModelCode);
        idDtParam.setObject("qty", BigDecimal.ONE);
        // Scan lines are marked scanned and stamped with the shared save time.
        idDtParam.setObject("is_scan", "y");
        idDtParam.setObject("scan_date", now);

        // devid_rs 3 is the value the app-side queries filter on and that updateEamMnIdDtOfCmpAdj
        // matches as the old value.
        idDtParam.setObject("devid_rs", 3);
        masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
    }


    /**
     * 获取校验单明细档的下一个子序号
     *
     * @param orgCode  组织
     * @param eamMnCode  校验单编号
     * @param seq  明细序号
     * @return subSeq
     */
    private Object autoSubSeq(String orgCode,String eamMnCode,Object seq) {
        // Returns max(sub_seq)+1 for the bill and detail seq, or 1 when none exist; e.g. existing
        // 1 and 2 give 3. The aggregate query always returns one row, so row3 is present.
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("eam_mn_code", eamMnCode);
        dtParam.setObject("org_code", orgCode);
        dtParam.setObject("seq", seq);
        // 获取最大subSeq+1
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from eam_mn_id_dt \n" +
                "where org_code = :org_code \n" +
                "and eam_mn_code = :eam_mn_code and seq = :seq";
        DataRow row3 = masterDaoHelper.selectOne(sqlDt, dtParam);
        return row3.getObject("sub_seq");
    }

    //===========================================app端校准提交==============================================

    /**
     * 查询校准单资产校准完成数据
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    public DataRow queryCalibComplete(DataRow params) {
        // Finds the one bill for a scanned code on the app side: headers with eam_mn_type 4 and
        // eam_mn_stat 2 that have a scan line for the code with devid_rs 3. params is passed
        // straight to SQL, so its keys must be aorg_code and aref_code.
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);
        String refCode = checkHelper.checkParamsAndGetValue(params, "aref_code", 3L, String.class);
        // 查询校验单头档（eam_mn_type=4，eam_mn_stat=2）下明细中扫描了该校验码（ref_code，devid_rs=3）的校验单
        String sql = "select a.global_id,a.eam_mn_code,a.eam_model_src \n" +
                " from eam_mn_hd a   \n" +
                " inner join eam_mn_id_dt b on a.org_code =b.org_code and a.eam_mn_code =b.eam_mn_code  \n" +
                " where a.org_code=:aorg_code   \n" +
                " and a.eam_mn_type =4   \n" +
                " and a.eam_mn_stat =2  \n" +
                " and b.ref_code =:aref_code  \n" +
                " and b.devid_rs=3 ";
        DataTable dsOrgMn = masterDaoHelper.select(sql, params);

        // With no bill found, every path throws: the message names the asset as a device or tool
        // if the code exists there, and otherwise uses the general not-found message.
        if (dsOrgMn.isEmpty()) {
            String refSql = "select 1 from bs_dev where org_code=:aorg_code and dev_code=:aref_code ";
            boolean devHasData = masterDaoHelper.hasData(refSql, params);
            BusinessAssertion.isFalse(devHasData, messageHelper.getAsFormat("eam.msg.0250", messageHelper.getColumn("dev_code"), refCode));

            refSql = "select 1 from bs_mtool where org_code=:aorg_code and mtool_code=:aref_code ";
            boolean mtoolHasData = masterDaoHelper.hasData(refSql, params);
            BusinessAssertion.isFalse(mtoolHasData, messageHelper.getAsFormat("eam.msg.0250", messageHelper.getColumn("mtool_code"), refCode));

            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0451", refCode, orgCode));
        }

        // More than one match fails, listing distinct bill codes joined by "、"; two scan lines on
        // the same bill also count as two rows and fail.
        if (dsOrgMn.size() != 1) {
            String eamMnCodes = dsOrgMn.stream().map(e -> e.getString("eam_mn_code")).distinct().collect(Collectors.joining("、"));
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0251", eamMnCodes));
        }
        DataRow orgMnRow = dsOrgMn.get(0);

        int eamModelSrc = orgMnRow.getInt("eam_model_src");
        // These keys are added to params because queryCalibCompleteDatas reads eam_model_src and
        // eam_mn_code from it.
        params.setObject("eam_model_src", eamModelSrc);
        params.setString("eam_mn_code", orgMnRow.getString("eam_mn_code"));

        //根据eamMnCode查询校准资产数据datatable返回给前端
        DataTable dsMn = queryCalibCompleteDatas(params);
        //ims_atts查询单据附件档
        String attSql = "select * from ims_atts where att_ref_id=:att_ref_id ";
        DataRow attParam = DataRowImpl.create();
        // Attachments are linked to the header's global_id through att_ref_id.
        attParam.setObject("att_ref_id", orgMnRow.getObject("global_id"));
        DataTable mnHdAttDataTable = masterDaoHelper.select(attSql, attParam);
        result.setObject("datatable", dsMn);
        result.setObject("eam_model_src", eamModelSrc);
        result.setObject("eam_mn_code", orgMnRow.getString("eam_mn_code"));
        result.setObject("ims_atts", mnHdAttDataTable);
        return result;
    }

    /**
     * 根据eamMnCode查询校准资产数据datatable返回给前端
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    public DataTable queryCalibCompleteDatas(DataRow params) {
        // Builds one SQL query whose columns and joins depend on the source: 1 joins device model
        // and device tables, 2 joins tool model and tool tables.
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        checkHelper.checkParams(params, "aorg_code", 3L);
        checkHelper.checkParams(params, "eam_mn_code", 3L);
        String sql = "select b.global_id,b.eam_mn_code,b.ref_code,b.seq,b.sub_seq,b.devid_rs ,b.eam_model_code ,a.eam_model_src ,a.org_code, a.is_cmpadj,a.cmpadj_date,a.cmpadj_user ";
        if (1 == eamModelSrc) {
            //设备
            sql += ",c.dmd_code,c.dmd_name,c.dmd_type,d.dev_code,d.dev_name,d.store_code,d.dev_stat ";
        } else if (2 == eamModelSrc) {
            //维修工具
            sql += ",c.mmd_code,c.mmd_name,c.mmd_type,d.mtool_code,d.mtool_name,d.store_code,d.mtool_stat ";
        }
        sql += " from eam_mn_hd a ";
        sql += " inner join eam_mn_id_dt b on a.org_code =b.org_code and a.eam_mn_code =b.eam_mn_code ";
        if (1 == eamModelSrc) {
            //设备
            sql += " inner join bs_dev_md c on a.org_code =c.org_code and b.eam_model_code = c.dmd_code ";
            // A left join keeps scan lines whose asset row is missing, with null asset columns,
            // while the model join is inner.
            sql += " left join bs_dev d on a.org_code =d.org_code and b.ref_code = d.dev_code ";
        } else if (2 == eamModelSrc) {
            //维修工具
            sql += " inner join bs_mtool_md c on a.org_code =c.org_code and b.eam_model_code = c.mmd_code ";
            sql += " left join bs_mtool d on a.org_code =d.org_code and b.ref_code = d.mtool_code ";
        }
        // Only scan lines still at devid_rs 3 on open type-4 bills are returned, sorted by model
        // then asset code.
        sql += "where a.org_code=:aorg_code " +
                " and a.eam_mn_code=:eam_mn_code " +
                "and a.eam_mn_type =4 " +
                " and a.eam_mn_stat =2 " +
                " and b.devid_rs=3 ";//只取 devid_rs=3 的明细
        sql += "order by b.eam_model_code,b.ref_code";

        return masterDaoHelper.select(sql, params);
    }

    /**
     * Returns the bill's attachments found through the header's global_id; params must contain
     * org_code and eam_mn_code.
     */
    public DataRow queryEamMnHdAtts(DataRow params) {
        DataRow result = DataRowImpl.create();
        checkHelper.checkDataRow(params, new String[]{"org_code", "eam_mn_code"}, 3L);
        //ims_atts查询单据附件档
        String attSql = "select * from ims_atts a " +
                " inner join eam_mn_hd b on a.att_ref_id=b.global_id " +
                " where b.org_code=:org_code and b.eam_mn_code=:eam_mn_code ";
        DataTable mnHdAttDataTable = masterDaoHelper.select(attSql, params);
        result.setObject("ims_atts", mnHdAttDataTable);
        return result;

    }

    /**
     * 保存 - 设备、维修工具调整（更新调整状态、更新设备/维修工具状态、记录状态更新日志、生成设备流水档/维修工具流水档、生成排队单）
     *
     * @param dataRow 设备校验单-提交调整-修改表格数据
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    @MasterTransactional
    public DataRow doSingleSaveCmpAdj(DataRow dataRow, DataRow params) {

        // Applies one adjustment result from the app grid. dataRow is a row shaped like
        // queryCalibCompleteDatas output plus the client's devid_rs, and params holds org_code,
        // eam_mn_code and now. An empty result row is returned.
        DataRow result = new DataRowImpl();

        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        checkHelper.checkDataRow(dataRow, "eam_model_src", 3L);
        // 更新eam_mn_id_dt
        updateEamMnIdDtOfCmpAdj(dataRow, params);

        //更新设备 或 维修工具状态
        updateEamRefOfCmpAdj(dataRow, params);

        // 产生事务流水号
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // The transaction number goes into params, where the queue and transaction helpers read
        // it.
        String aTrxCode = bsService.createCode(codeParams);
        params.setString("trx_code", aTrxCode);

        //待插入排队单
        insertBsQueueOfCmpAdj(dataRow, params);

        //待插入流水号档
        insertEamTransOfCmpAdj(dataRow, params);

        // Runs last so the close check sees this request's scan-line change within the same
        // transaction.
        updateEamMnHdOfCmpAdj(dataRow, params);

        return result;
    }

    /**
     * 全部调整完成时更新校验单头档
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    private void updateEamMnHdOfCmpAdj(DataRow dataRow, DataRow params) {
        // Closes the header only when the query finds no detail with audit_uncmp_qty > 0 and no
        // scan line still at devid_rs 3. The left join lets details without scan lines count
        // through their quantity alone. Example: two scan lines, one updated to 1 and one still 3,
        // means the header stays open.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
        Date now = params.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        // 校验单下已没有 devid_rs=3 的明细且没有未完成数量时：
        // 更新校验单状态为校验完成，同时更新校验完成人、日期，校验单调整状态更新为已调整，同时更新调整人员、调整日期
        String sql = "select 1 \n" +
                "from eam_mn_hd a \n" +
                "inner join eam_mn_md_dt b on a.org_code=b.org_code and a.eam_mn_code =b.eam_mn_code\n" +
                "  left join eam_mn_id_dt c on a.org_code=c.org_code and a.eam_mn_code =c.eam_mn_code and b.seq=c.seq\n" +
                "where a.org_code=:org_code \n" +
                "  and a.eam_mn_code=:eam_mn_code\n" +
                "  and a.eam_mn_type =4\n" +
                "  and a.eam_mn_stat =2\n" +
                "  and (c.devid_rs=3 or b.audit_uncmp_qty>0)\n";
        Boolean flog = masterDaoHelper.hasData(sql, params);
        if (!flog) {
            DataRow updateRow = DataRowImpl.create();
            // The header moves from status 2 to 3, setting the close and adjustment user and date
            // together with is_cmpadj 'y'.
            updateRow.setObject("eam_mn_stat", 3);
            updateRow.setObject("close_user", userCode);
            updateRow.setObject("close_date", now);
            updateRow.setObject("old_eam_mn_stat", 2);
            updateRow.setObject("old_close_user", null);
            updateRow.setObject("old_close_date", null);
            updateRow.setObject("is_cmpadj", "y");
            updateRow.setObject("cmpadj_date", now);
            updateRow.setObject("cmpadj_user", userCode);
            updateRow.setObject("old_is_cmpadj", dataRow.getObject("is_cmpadj"));
            updateRow.setObject("old_cmpadj_date", null);
            updateRow.setObject("old_cmpadj_user", null);
            updateRow.setObject("old_org_code", orgCode);
            updateRow.setObject("old_eam_mn_code", eamMnCode);
            masterDaoHelper.updateTable("eam_mn_hd", updateRow);
            // The log takes its doc_code from params' eam_mn_code.
            insertLog(params, updateRow, "eam_mn_code");
        }
    }


    /**
     * 待插入流水号档
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    private void insertEamTransOfCmpAdj(DataRow dataRow, DataRow params) {
        // Adjustment transactions use io_type 1, the reverse of the io_type 2 written at scan
        // time. The type is EAM0026 for devices and EAM0027 for tools, and the columns come from
        // the grid row.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
        Date now = params.getDate("now");
        requestHelper.getUser().getUserCode();
        String trxCode = params.getString("trx_code");
        // 要影响的明细
        boolean dmdBool = 1 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;

        // Source 1 writes to eam_dmd_trans and any other source to eam_mmd_trans, matching the
        // columns set below only for sources 1 and 2.
        String tableTrans = dmdBool ? "eam_dmd_trans" : "eam_mmd_trans";

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", trxCode);
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_date", now);
        if (dmdBool) {
            transDataRow.setObject("dmd_code", dataRow.getObject("dmd_code"));
            transDataRow.setObject("dev_code", dataRow.getObject("dev_code"));
            transDataRow.setObject("trx_type", "EAM0026");
        } else if (mmdBool) {
            transDataRow.setObject("mmd_code", dataRow.getObject("mmd_code"));
            transDataRow.setObject("mtool_code", dataRow.getObject("mtool_code"));
            transDataRow.setObject("trx_type", "EAM0027");
        }
        transDataRow.setObject("io_type", 1);
        transDataRow.setObject("store_code", dataRow.getString("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", eamMnCode);
        masterDaoHelper.insertTable(tableTrans, transDataRow);
    }

    /**
     * 待插入排队单
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    private void insertBsQueueOfCmpAdj(DataRow dataRow, DataRow params) {
        // Follows the same bsp129/bsp130 model-type gate as insertBsQueue, but reads dmd_type or
        // mmd_type and the codes from the grid row.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
        Date now = params.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        String trxCode = params.getString("trx_code");

        // 要影响的明细
        boolean dmdBool = 1 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;

        String bspCode = dmdBool ? "bsp129" : "bsp130";
        String tableEamModelType = dmdBool ? "dmd_type" : "mmd_type";
        int eamModelType = dataRow.getInt(tableEamModelType);

        // 返回需要处理设备类型
        List<String> eamTypeList = bsOrgPrmService.getList(orgCode, bspCode, false);
        boolean containsDmdType = eamTypeList.contains(String.valueOf(eamModelType));
        if (!containsDmdType) {
            return;
        }
        DataRow insertRow = DataRowImpl.create();
        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", orgCode);
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", 1);
        insertRow.setObject("trx_date", now);
        insertRow.setObject("trx_by", userCode);

        // Adjustment queue rows use trx types EAM0026/EAM0027 with the same operation source types
        // 100/101 as scan time.
        if (dmdBool) {
            insertRow.setObject("trx_type", "EAM0026");
            insertRow.setObject("opt_src_type", 100);
            insertRow.setObject("lpn", dataRow.getObject("dev_code"));
            insertRow.setObject("mtrl_code", dataRow.getObject("dmd_code"));
        } else if (mmdBool) {
            insertRow.setObject("trx_type", "EAM0027");
            insertRow.setObject("opt_src_type", 101);
            insertRow.setObject("lpn", dataRow.getObject("mtool_code"));
            insertRow.setObject("mtrl_code", dataRow.getObject("mmd_code"));

        }

        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("quantity", BigDecimal.ONE);
        insertRow.setObject("ref_trx_code", eamMnCode);
        insertRow.setObject("o_inf_type", 1);
        insertRow.setObject("ref_trx_seq", 1);
        insertRow.setObject("merge_qty", BigDecimal.ZERO);
        insertRow.setObject("trx_post", "n");
        insertRow.setObject("post_num", BigDecimal.ZERO);
        insertRow.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", insertRow);
    }

    /**
     * 更新eam_mn_id_dt
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    private void updateEamMnIdDtOfCmpAdj(DataRow dataRow, DataRow params) {
        // Matches the scan line by org, bill, seq, sub_seq and devid_rs 3, then replaces devid_rs
        // with the client's result and stamps cmpadj_date; a line already moved off 3 no longer
        // matches.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        Date now = params.getDate("now");

        DataRow idDtParam = DataRowImpl.create();
        idDtParam.setObject("old_org_code", orgCode);
        idDtParam.setObject("old_eam_mn_code", eamMnCode);

        idDtParam.setObject("old_seq", dataRow.getObject("seq"));
        idDtParam.setObject("old_sub_seq", dataRow.getObject("sub_seq"));
        idDtParam.setObject("old_devid_rs", 3);

        idDtParam.setObject("devid_rs", dataRow.getObject("devid_rs"));
        idDtParam.setObject("cmpadj_date", now);
        masterDaoHelper.updateTable("eam_mn_id_dt", idDtParam);
    }

    /**
     * 更新设备 或 维修工具状态
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    private void updateEamRefOfCmpAdj(DataRow dataRow, DataRow params) {
        // Result devid_rs 1 returns the asset to dev_stat 2 or mtool_stat 0, and any other result
        // to 8 or 6. These are exactly the statuses checkEamCode accepts for a new scan.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        Date now = params.getDate("now");
        int eamModelSrc = dataRow.getInt("eam_model_src");

        boolean dmdBool = 1 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        String eamTable = dmdBool ? "bs_dev" : "bs_mtool";

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code", orgCode);
        if (dmdBool) {
            // The grid's ref_code is the asset code, and its current status is the old value
            // matched on.
            updateRow.setObject("old_dev_code", dataRow.getString("ref_code"));
            updateRow.setObject("old_dev_stat", dataRow.getObject("dev_stat"));
            if (dataRow.getInt("devid_rs") == 1) {
                updateRow.setObject("dev_stat", 2);
            } else {
                updateRow.setObject("dev_stat", 8);
            }
        } else if (mmdBool) {
            updateRow.setObject("old_mtool_code", dataRow.getString("ref_code"));
            updateRow.setObject("old_mtool_stat", dataRow.getObject("mtool_stat"));
            if (dataRow.getInt("devid_rs") == 1) {
                updateRow.setObject("mtool_stat", 0);
            } else {
                updateRow.setObject("mtool_stat", 6);
            }
        }

        // oadj_date is stamped with the shared time; the recommendation query sorts on it.
        updateRow.setObject("oadj_date", now);
        masterDaoHelper.updateTable(eamTable, updateRow);
        // The log's doc_code is the grid row's ref_code.
        insertLog(dataRow, updateRow, "ref_code");
    }

    /**
     * 保存提交调整单据附件
     *
     * @param params 需要提交数据的组织和主表code+ims_atts附件档数据（附件档数据中来自客户端的数据根据根据ims_atts唯一主键：att_code进行比较，不存在不重复的将来自客户端新添加的数据添加到eam_mn_hd表的att_ref_id字段，与客户端共同在来自客户端的数据列表，将在数据库中存在，而来自客户端不存在的数据进行删除）
     */
    @SuppressWarnings({"ConstantConditions", "JavaDoc"})
    @MasterTransactional
    public DataRow saveExtValibAtts(DataRow params) {
        // Makes the bill's stored attachments equal the client list by att_code. Example: stored
        // {A, B} and client {B, C} insert C and delete A, leaving B alone.
        DataRow result = new DataRowImpl();
        checkHelper.checkDataRow(params, new String[]{"org_code", "eam_mn_code"}, 3L);
        DataTable imsAtts = checkHelper.checkParamsAndGetValue(params, "ims_atts", 1L, DataTable.class);
        //根据组织编码、校验单编号 获取主表数据
        DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", params, 1L);
        //ims_atts查询单据附件档数据（根据eam_mn_hd.global_id=ims_atts.att_ref_id 查询主表附件档明细）：
        String sql = "select att_code,att_ref_id,att_name,att_st_type from ims_atts where att_ref_id=:att_ref_id ";
        DataRow attParam = DataRowImpl.create();
        attParam.setObject("att_ref_id", eamMnHdDb.getObject("global_id"));
        DataTable existsAtts = masterDaoHelper.select(sql, attParam);
        //根据ims_atts.att_code比较，将新增附件插入ims_atts
        List<String> existsAttCodeList = existsAtts.stream().map(e -> e.getString("att_code")).collect(Collectors.toList());
        for (DataRow att : imsAtts.getRows()) {
            String attCode = att.getString("att_code");
            // Codes already stored are skipped, so resending the same list inserts nothing.
            if (existsAttCodeList.contains(attCode)) {
                continue;
            }
            //需插入att_ref_id
            att.setObject("att_ref_id", eamMnHdDb.getObject("global_id"));
            masterDaoHelper.insertTable("ims_atts", att);
        }

        //与客户端共同在来自客户端的数据列表，将在数据库中存在，而来自客户端不存在的数据进行删除
        List<String> reqAttCodeList = imsAtts.stream().map(e -> e.getString("att_code")).collect(Collectors.toList());
        String delImsAttsSql = "delete from ims_atts where att_code=:att_code ";
        for (DataRow existsAtt : existsAtts.getRows()) {
            String attCode = existsAtt.getString("att_code");
            if (reqAttCodeList.contains(attCode)) {
                continue;
            }
            // Each removed attachment is passed to attHelper.delete before its ims_atts row is
            // deleted by att_code.
            attHelper.delete(existsAtt);
            masterDaoHelper.update(delImsAttsSql, existsAtt);
        }
        return result;
    }


}
