package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each public method takes behavior parameters and returns a row holding the same behavior-params
 * value under getBehaviorParamsKey(). Results reach the caller by changing the matching behavior
 * row inside that value.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;

    @Autowired
    private MesWpInvestService mesWpInvestService;

    @Autowired
    private MesInvestService mesInvestService;

    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;

    /**
     * 生產報工,依 mo_info 的 cal_res_type 與 include_pos 選擇報工方式
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow moWpProduction(DataRow inParams) {
        // checkParams runs before anything else in every method here, and no context is read until
        // it passes.
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        // The result carries the incoming behavior-params value, so changes made below to rows of
        // inParams' table are what the caller sees.
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // The branch chooses both the service and the parameter names. Only cal_res_type 2 takes
        // the work-procedure path with a-prefixed keys and requires wp_info in the context. Every
        // other value falls through to the include_pos choice below.
        if (2 == moInfo.getInt("cal_res_type")) {
            DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", moInfo.getObject("org_code"));
            p.setObject("amo_code", moInfo.getObject("mo_code"));
            p.setObject("amo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
            p.setObject("awp_code", wpInfo.getObject("wp_code"));
            // awu_code is set only when wu_code is present and non-empty. Otherwise the key is
            // left out rather than sent as empty.
            if (mesWpContext.existsAndNotEmpty("wu_code")) {
                p.setObject("awu_code", mesWpContext.getObject("wu_code"));
            }

            // The check runs outside the transaction, so a failing check throws before any write
            // starts. Only the save runs inside the master transaction.
            mesWpInvestService.mesWpProductionCheck(p);
            checkHelper.doMasterTransactionWrapper(() -> mesWpInvestService.mesWpProduction(p));
        } else {
            // include_pos exactly 1 uses the invest service. Any other value, including 0, uses
            // the no-material-location variant. Both get the same five keys from mo_info.
            if (1 == moInfo.getInt("include_pos")) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", moInfo.getObject("org_code"));
                p.setObject("pl_code", moInfo.getObject("pl_code"));
                p.setObject("mo_code", moInfo.getObject("mo_code"));
                p.setObject("pbdate", moInfo.getObject("pbdate"));
                p.setObject("phase_code", moInfo.getObject("phase_code"));

                // Validation comes first and outside the transaction, the same as the other
                // branches.
                mesInvestService.checkInvest(p);
                checkHelper.doMasterTransactionWrapper(() -> mesInvestService.saveInvest(p));
            } else {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", moInfo.getObject("org_code"));
                p.setObject("pl_code", moInfo.getObject("pl_code"));
                p.setObject("mo_code", moInfo.getObject("mo_code"));
                p.setObject("pbdate", moInfo.getObject("pbdate"));
                p.setObject("phase_code", moInfo.getObject("phase_code"));

                mesInvestNoMtrlLocService.checkInvestMo(p);
                checkHelper.doMasterTransactionWrapper(() -> mesInvestNoMtrlLocService.saveInvest(p));
            }
        }
        // production_confirm is removed only after the chosen save returns. If a check or save
        // throws, the flag stays in the context for the next call.
        mesWpContext.remove("production_confirm");
        return result;
    }

    /**
     * LB 條碼 Rc 檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkLbRc(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkLbCodeRcForWpcl(mesWpContext);

            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            // Finds the behavior row whose behavior_seq matches this call's. If none matches, a
            // new row is appended below with input taken from avalue, an empty output and an empty
            // show_info, so later behaviors can still find this context.
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                // The row's earlier meswp_context is replaced by the context as changed by the
                // check above.
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                dataRow.setObject("meswp_context", new Params(mesWpContext));
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    /**
     * 工序時間管控檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkWpTime(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.wpTimeControllForWpcl(mesWpContext, false);

            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                dataRow.setObject("meswp_context", new Params(mesWpContext));
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    /**
     * Rpho 狀態檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkRpho(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkRphoStatForWpcl(mesWpContext);

            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                dataRow.setObject("meswp_context", new Params(mesWpContext));
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    /**
     * 抽樣檢驗檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkSampleQc(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkSampleQC(mesWpContext);

            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                dataRow.setObject("meswp_context", new Params(mesWpContext));
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    /**
     * Sdcl 條碼檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkSdclLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            mesLbScanCheckService.checkSdclLbForWpcl(mesWpContext);

            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                dataRow.setObject("meswp_context", new Params(mesWpContext));
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    /**
     * 首件檢查,有 cpx_context 時逐個工單檢查
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow checkFirstQc(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }
        // 不返工的資料,需要檢查
        if (mesWpContext.notExistsOrIsEmpty("is_rework") || "n".equals(mesWpContext.getString("is_rework"))) {
            // 逻辑全在这里
            if (mesWpContext.existsAndNotEmpty("cpx_context")) {
                DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
                // Each key of cpx_context maps to its own context row, and every one is checked in
                // keySet order. The first one that throws stops the rest, and nothing is written
                // back.
                for (String moCode : cpxContext.keySet()) {
                    DataRow newContext = cpxContext.getObject(moCode, DataRow.class);
                    mesLbScanCheckService.checkMoFirstPieceForWpcl(newContext);
                }
            } else {
                mesLbScanCheckService.checkMoFirstPieceForWpcl(mesWpContext);
            }

            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // 把 meswp_context 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("meswp_context", new Params(mesWpContext));
            } else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                dataRow.setObject("meswp_context", new Params(mesWpContext));
                behaviorParam.add(dataRow);
            }
        }
        return result;
    }

    /**
     * WP提交
     *
     * @param inParams 行為參數
     * @return 帶回行為參數的結果
     */
    public DataRow wpSubmit(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // 没条码,直接报错
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
        }

        // 每筆條碼的 old_lbwp_pbdate 設為伺服器時間
        DataTable dataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        // getServerDateTime is called once per row, so rows in the same batch can get different
        // stamps. The stamp is written before the wp_info check, so the rows are already changed
        // when that check throws.
        dataTable.forEach(row -> row.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime()));
        // wp_info must be present for submit. This runs after the date stamping above and before
        // lb_info is set.
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataTable table = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        // cur_lbs was checked non-empty above, so get(0) always has a row. Only the first scanned
        // label becomes lb_info for the submit.
        mesWpContext.setObject("lb_info", table.get(0));
        // The submit runs in a master transaction. If it throws, the context is not written back
        // to the behavior row.
        checkHelper.doMasterTransactionWrapper(() -> mesLbScanSubmitService.submitForWpcl(mesWpContext));

        // Unlike the check methods, submit ignores is_rework. The context is always written back
        // after a successful submit, and a row is appended if none matches.
        DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(rowP -> rowP.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        // 把 meswp_context 存入對應的行為參數
        if (dataRow != null) {
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            DataRow showInfo = new DataRowImpl();
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }

        return result;
    }

    /**
     * 取得來源條碼的列印資料
     *
     * @param inParams 行為參數,含 print_method 與 avalue(條碼)
     * @return 帶回行為參數的結果
     */
    public DataRow printSrcLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        // printData starts as an empty row, not null. When any required key is missing, an empty
        // print_data is still written to the matching behavior row. Only a null return from the
        // service skips the write.
        DataRow printData = DataRowImpl.create();
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        // org_code, mo_code and wp_code are read from the top level of the context, not from
        // mo_info or wp_info as in moWpProduction.
        if (mesWpContext.existsAndNotEmpty("org_code")
                && mesWpContext.existsAndNotEmpty("mo_code")
                && mesWpContext.existsAndNotEmpty("wp_code")
                && inParams.existsAndNotEmpty("print_method")) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("mo_code", mesWpContext.getObject("mo_code"));
            p.setObject("wp_code", mesWpContext.getObject("wp_code"));
            p.setObject("print_method", inParams.getObject("print_method"));
            // The label to print comes from avalue, not from cur_lbs in the context.
            p.setObject("lb_code", inParams.getObject("avalue"));

            printData = mesLbScanCommonService.getPrintMoTpwpData(p);
        }
        if (printData != null) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

            // 把 print_data 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("print_data", new Params(printData));
            }
        }
        return result;
    }

    /**
     * 取得新產生條碼(new_lbs)的列印資料
     *
     * @param inParams 行為參數,含 print_method
     * @return 帶回行為參數的結果
     */
    public DataRow printTfLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        // The condition holds whenever the branch below is skipped, because printData starts as an
        // empty row. print_data is then still written as empty. It is skipped only when
        // getPrintData returns null.
        DataRow printData = DataRowImpl.create();
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.existsAndNotEmpty("org_code")
                && mesWpContext.existsAndNotEmpty("mo_code")
                && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.existsAndNotEmpty("new_lbs")
                && inParams.existsAndNotEmpty("print_method")) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("mo_code", mesWpContext.getObject("mo_code"));
            p.setObject("select_data", mesWpContext.getObject("new_lbs"));
            // type 1 is paired with new_lbs here. printAccLb passes type 2 with acc_lbs to the
            // same getPrintData call.
            p.setObject("type", 1);
            p.setObject("print_method", inParams.getObject("print_method"));

            printData = mesLbScanCommonService.getPrintData(p);
        }
        if (printData != null) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

            // 把 print_data 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("print_data", new Params(printData));
            }
        }
        return result;
    }

    /**
     * 取得 acc_lbs 條碼的列印資料
     *
     * @param inParams 行為參數,含 print_method
     * @return 帶回行為參數的結果
     */
    public DataRow printAccLb(DataRow inParams) {
        checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
        // Starts as an empty row, so a context without acc_lbs or print_method still gets an empty
        // print_data written below.
        DataRow printData = DataRowImpl.create();
        DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.existsAndNotEmpty("org_code")
                && mesWpContext.existsAndNotEmpty("mo_code")
                && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.existsAndNotEmpty("acc_lbs")
                && inParams.existsAndNotEmpty("print_method")) {
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("mo_code", mesWpContext.getObject("mo_code"));
            p.setObject("select_data", mesWpContext.getObject("acc_lbs"));
            // type 2 goes with acc_lbs. printTfLb uses type 1 with new_lbs.
            p.setObject("type", 2);
            p.setObject("print_method", inParams.getObject("print_method"));

            printData = mesLbScanCommonService.getPrintData(p);
        }
        if (printData != null) {
            DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

            // 把 print_data 存入對應的行為參數
            if (dataRow != null) {
                dataRow.setObject("print_data", new Params(printData));
            }
        }
        return result;
    }

}
