/*
 * Validates, saves and cancels pending material transfers between manufacturing orders (bs_mo_tf),
 * builds transfer reports for a source order, and scores other orders as transfer candidates by
 * the materials and locations they share. The reports sort the source order's loaded material rows
 * in tb_result by tf_m_stat, assign target slots on other orders, and list the target locations
 * still uncovered in tb_result_db. Steps pass data through one mutable DataRow with short keys
 * such as forg, fm, tm and tfy, plus a scratch DataRow stored under row, so each public method's
 * call order must be kept. Several helpers signal a stop through an end key, which the caller then
 * removes.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Date;

/**
 * Extends BaseService. The checkHelper, messageHelper, masterDaoHelper and requestHelper members
 * used throughout are not declared here, so they come from the superclass.
 */
public class SmtPreTranService extends BaseService {
    /**
     * Turns status codes such as tf_stat and phase_type into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used for document logs, code generation, SKU difference lookups, and the pcb_tag and aux_tag
     * checks.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the phase parameters the reports branch on: bsp0001, mesp0031, mesp0032, mesp0033,
     * mesp0035, mesp0121 and wmsp0007 to wmsp0009.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Reads the org-level parameter bsp024, which switches on the supplier check for is_led
     * materials.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Holds the custom hooks that checkUpMoTfs calls before and after its checks, and that
     * saveUpMoTfs calls after saving.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    /**
     * These constants hold the same text as the result_1 to result_4 keys that statementsSepData
     * writes, although that method spells the keys out literally.
     */
    private static final String RESULT1 = "result_1";
    private static final String RESULT2 = "result_2";
    private static final String RESULT3 = "result_3";
    private static final String RESULT4 = "result_4";

    /**
     * Validates a request to create or update a bs_mo_tf transfer for the order in params.tf. It
     * must run before saveUpMoTfs with the same params, because it creates the scratch DataRow
     * under row and fills mo_hd, either bs_mo_tf_hd or bs_mo_tf_is_empty, and mo_hd_new when
     * mo_code_t is given; the save steps read all of these. Which branch applies depends only on
     * whether tf carries a tf_code.
     */
    public void checkUpMoTfs(DataRow params) {
        // The interceptor's pre-check receives params before any parameter validation has run.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranBeforeCheckForApi(params));
        //检查参数
        checkUpMoTfsParams(params);
        // The scratch row is put into params before the checks so every check can share it, and
        // saveUpMoTfsParams later requires this key to be present.
        DataRow row = new DataRowImpl();
        params.setObject("row", row);
        //检查移转是否为空
        checkUpMoTfsTfIsEmpty(params);
        //移转不为空
        checkUpMoTfsTfIsNotEmpty(params);
        //检查返回参数值
        checkUpMoTfsBsMo(params);
        // The post-check runs after checkUpMoTfsBsMo, so the interceptor can already read
        // row.mo_hd and, when a target order was given, row.mo_hd_new.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranCheckForApi(params));
    }

    /**
     * Persists the transfer that checkUpMoTfs validated. Exactly one of saveUpMoTfsAdd and
     * saveUpMoTfsUp writes: the first when row holds bs_mo_tf_is_empty, the second when it does
     * not. A document log and the interceptor's save hook follow. saveUpMoTfsParams requires row,
     * which only checkUpMoTfs creates, so the check has to be called first with the same params.
     */
    @MasterTransactional
    public void saveUpMoTfs(DataRow params) {
        //检查保存传入参数
        saveUpMoTfsParams(params);
        //保存新增数据
        saveUpMoTfsAdd(params);
        //保存更新数据
        saveUpMoTfsUp(params);
        //保存日志
        saveUpMoTfsLog(params);
        // The save hook runs last, after the insert or update and both logs.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranSaveForApi(params));
    }

    /**
     * Validates a cancel request. org_code, mo_code and tf_code must be present, the order must
     * pass the bs_mo check, and the bs_mo_tf record must exist without tf_stat 2. Call it before
     * cancelMotfsUp, which makes no checks of its own.
     */
    public void checkCancelMotfsUp(DataRow params) {
        //检查参数
        checkCancelMotfsUpParams(params);
        //检查数据
        checkCancelMotfsUpData(params);
    }

    /**
     * Deletes the bs_mo_tf record named by tf_code and writes an IMS log of the deleted key. It
     * then writes a document log for the order. It relies on checkCancelMotfsUp having confirmed
     * that the record exists.
     */
    @MasterTransactional
    public void cancelMotfsUp(DataRow params) {
        //删除移转待处理
        cancelMotfsDelMoTf(params);
        //增加日志
        cancelMotfsAddLog(params);
    }

    /**
     * Ranks other orders as transfer candidates for the order in params. It loads the order, the
     * candidate orders in the same phase and schedule window, and the material locations of both.
     * Each candidate is scored by how many of the old order's distinct materials and
     * material-location pairs it shares. Candidates that pass the thresholds for tf_mo_stat end up
     * in params.ds_tj_mo, best score first. Unlike smtAnalystReMoData, every load here throws
     * common.not.data.operator when it finds nothing.
     */
    public void analystReMoData(DataRow params) {
        // The scratch row stays local and is never stored in params. Each step reads the tables
        // the step before left in it, so the order of the calls must be kept.
        DataRow row = new DataRowImpl();
        //检查分析量身接口传入旧工单参数
        analystReMoDataParams(params);
        //检查工单状态
        analystReGetMo(params, row);
        //检查新工单状态及改善量身是否勾选
        analystReDsNewMo(params, row);
        //获取旧工单表位机种机板
        analystReDsOldMoLoc(params, row);
        //获取新工单表位机种机板
        analystReDsNewMoLoc(params, row);
        //检查旧工单线边仓物料是否存在
        analystReDsOldMtrl(row);
        //检查旧工单在线物料是否存在
        analystReDsOldWpMtrl(row);
        //整理新工单、旧工单物料
        analystReForDsNewMo(params, row);
    }

    /**
     * Builds the transfer report for a source order fm that has no mo_grp. It loads fm's loaded
     * material rows into params.tb_result, gives each row a target slot on order tm where the
     * rules allow, and sets tf_m_stat to 1, 2 or 3. It then flags quantity shortfalls and lists in
     * tb_result_db the main locations of tm that nothing covers yet. Params need forg, fm, tfy,
     * ms, fk and fc; tm is optional.
     */
    public void getTyNoMergeMoTfReport(DataRow params) {
        //检查不合并报表参数
        ngMergeMoTfParams(params);
        // row is stored in params because deeper helpers such as preTfGetTmSkuMtrlLoc,
        // ngMergeMoTfSmtMoRel and getAnalystReMoData receive only params and fetch row from it.
        DataRow row = new DataRowImpl();
        params.setObject("row", row);
        //获取旧工单机种、机板、公母、测试模式
        ngMergeMoData(params, row);
        //检查工单实体
        ngMergeMoTfCkBsMo(params, row);
        //检查客批,非保税、保税、品类限制
        ngMergeMoTfCkCr(params, row);
        //获取不合并处需入库的待处理详细
        ngMergeMoTfGetTbResult(params);
        //通过旧工单待处理物料获取系统建议表?
        ngMergeMoTfCkTbTm(params, row);
        //旧工单待处理与新工单物料获取待处理详细
        ngMergeMoTbResults(params, row);
        //整合旧工单待处理详细、系统建议表信息
        ngMergeMoTagSysCle(params, row);
        //准备std_comp_out接口所使用datatable
        if (params.notExistsOrIsEmpty("tm")) {
            // Without a target order there are no locations to compare against, so only the
            // presence of tb_result_db is ensured; a table the caller passed in is kept.
            setTbResultDbData(params);
            return;
        }
        // ngMergeMoTm reads tb_tm and the tf_m_stat 3 rows set by the steps above, so it must stay
        // last.
        ngMergeMoTm(params, row);
    }

    /**
     * Builds the same report for a source order fm that belongs to an order group. Instead of one
     * target, it walks the other orders of the group (tb_tms, by planned start date) and lets each
     * one claim the rows of tb_result that are still unassigned, so an earlier order wins a row.
     * Rows still at tf_m_stat 0 after the loop get 1 or 2 from tfy, the quantity checks follow,
     * and tb_result_db is built for tm as in the no-merge report.
     */
    public void getTyMergeMoTfReport(DataRow params) {
        //检查合并接口报表参数
        mergeMoTfParams(params);
        DataRow row = new DataRowImpl();
        // Stored in params for the same reason as in the no-merge report: helpers that get only
        // params look row up there.
        params.setObject("row", row);
        //检查并获取旧新工单机种，机板，公母
        mergeMoData(params, row);
        //检查工单实体
        mergeMoTfCkBsMo(params, row);
        //获取旧工单物料、待处理详细、表头数据
        mergeMoTfGetTbResult(params);
        //提取新旧工单的BOM待处理物料
        mergeMoTfTbTms(params, row);
        //处理提取的BOM待处理物料
        mergeMoTfForTbTms(params, row);
        //将处理的BOM待处理物料与旧工单待处理、旧工单与新工单的BOM替代 进行处理
        DataTable tbTms = row.getObject("tb_tms",DataTable.class);
        // For each group order, mergeMoTfTms reloads tb_tm, tm_mn, fm_mn, tm_mn_opts and auto_sl
        // for that order and assigns targets. mergeMoTfTmsTbResult then sets tf_m_stat and
        // collects temp_cds, and mergeMoTbResultsNotEmpty marks the rows that bind automatically.
        // tb_tm and the other per-order keys are overwritten on each pass.
        tbTms.forEach(ttm->{
            //准备tfs_data
            mergeMoTfTms(params, row, ttm);
            //从旧工单统计入待返仓保税物料信息
            mergeMoTfTmsTbResult(params, row, ttm);
            // temp_cds is not cleared between passes, so entries that find no match here remain
            // for the next group order.
            mergeMoTbResultsNotEmpty(params, row);
        });
        // Runs once after the loop. Only rows still at tf_m_stat 0, which no group order claimed
        // or marked, are changed here.
        mergeMoTfTrTfmStat(params);
        //整合完成勾选理论替代的数据
        mergeMoTagSysCle(params, row);
        //准备std_comp_out接口所使用datatable
        if (params.notExistsOrIsEmpty("tm")) {
            setTbResultDbData(params);
            return;
        }
        // With a target order, tb_result_db lists the main locations of tm not covered by tm's own
        // rows or by this report's tf_m_stat 3 rows aimed at tm.
        mergeMoTm(params, row);
    }

    /**
     * Looks for an unfinished transfer (tf_stat 1, mtrl_tf_type 2 or 3) whose target mo_code_t is
     * the order in params. It reruns the transfer report for that transfer's source order with the
     * stored settings and returns only the report rows with tf_m_stat 3. It returns an empty table
     * when no such transfer exists or the report has no rows.
     */
    public DataTable getTyMoFristBlTable(DataRow params) {
        //检查参数并准备数据
        getTyMoFristBtParams(params);
        // This scratch row is local; getTyMoFristBtHd leaves bs_mo_tf_hd in it, and
        // getTyMoFristBtToDb reads it.
        DataRow row = new DataRowImpl();
        //检查工单存在
        checkTyMoFristBlTable(params);
        //检测送料数据状态
        getTyMoFristBtHd(params, row);
        //准备传递到外部接口的数据
        getTyMoFristBtToDb(params, row);
        DataTable tbResult3 = new DataTable();
        // getTyMoFristBtToDb sets tb_result only when a pending transfer was found, so its absence
        // means there is nothing to return.
        if(params.notExistsOrIsEmpty("tb_result")){
            return tbResult3;
        }
        DataTable tbResult = params.getObject("tb_result",DataTable.class);
        tbResult.forEach(b->{
            // Only rows the report gave a target slot (tf_m_stat 3) are returned; rows with 0, 1
            // or 2 are dropped.
            if (3 == b.getInt("tf_m_stat")){
                tbResult3.add(b);
            }
        });
        return tbResult3;
    }

    /**
     * 查询本地参数
     *
     * @param params essential:<br />
     *               org_code<br />
     *               stat_code      -   统计名称编号<br />
     */
    public void queryLocalPrm(DataRow params) {
        //检查入参
        queryLocalPrmParams(params);
        //查询单行数据
        queryLocalPrmData(params);
    }

    /**
     * 修改本地参数
     *
     * @param params essential:<br />
     *               org_code<br />
     *               stat_code      -   统计名称编号<br />
     *               stat_value     -   局部参数值<br />
     */
    @MasterTransactional
    public void upLocalPrm(DataRow params) {
        //检查入参
        queryLocalPrmParams(params);
        //检查删除
        upLocalPrmDel();
        //检查更新
        upLocalPrmAdd(params);
    }

    /**
     * 根据物料种类查询明细
     * @param params
     * result:
     *    tb_result
     *    tb_result_db
     */
    public void queryStatements(DataRow params){
        //检查号出参数并准备数据,查询数据,分拣整理数据
        DataRow dataRow = queryCommStatements(params);
        //分拣整理数据
        statementsSepData(dataRow);
        // Copies tb_result, tb_result_db and the result holder with result_1 to result_4 from the
        // working row back into the caller's params.
        params.addAll(dataRow);
    }

    /**
     *检查号出参数并准备数据,查询数据,分拣整理数据
     */
    public DataRow queryCommStatements(DataRow params) {
        // result is a separate holder. The dev_code filter replaces the tables in result with new
        // ones and leaves params.tb_result and params.tb_result_db as the report produced them.
        DataRow result = new DataRowImpl();
        //检查号出参数并准备数据
        queryStatementsParams(params);
        //查询数据
        statementsQueryData(params);
        //分拣整理数据
        queryCommStatementsResult(params, result);
        //过滤指定机台数据
        queryCommStatementsResultDev(params, result);
        return result;
    }

    /**
     * 获取退补库及补充库代码清单
     * <p>
     * params
     *    org_code
     *    mo_code
     * result
     *    pt_list       -
     *    pl_list       -
     */
    public DataRow setPtOrPlList(DataRow params) {
        //检查传入参数值
        setPtOrPlListParams(params);
        //检查传入参数中的代码清单
        ckPtOrPlList(params);
        //检查end
        if (params.exists("end")) {
            // Both lists came in non-empty, so they are used as given and no order data is loaded.
            // The flag is removed because the same params may later reach code that reads end,
            // such as ngMergeMoFmTbResult when this runs from getAnalystReMoData.
            params.remove("end");
            return params;
        }
        //设置清单数据
        setListData(params);
        //设置清单
        setList(params);
        //清除临时值
        if (params.exists("temp_row")) {
            // temp_row only caches the two headers for setList, so it is dropped before params go
            // back to the caller.
            params.remove("temp_row");
        }
        return params;
    }

    /**
     * When dev_code is given, keeps only the rows whose dev_code equals it exactly, in both
     * tables; rows without a dev_code are dropped. Empty tables are left as they are.
     */
    private void queryCommStatementsResultDev(DataRow params, DataRow result) {
        if (params.notExistsOrIsEmpty("dev_code")){
            return;
        }
        String devCode = params.getString("dev_code");
        DataTable tbResult = result.getObject("tb_result", DataTable.class);
        DataTable tbResultDb = result.getObject("tb_result_db", DataTable.class);
        if (tbResult.isNotEmpty()){
            DataTable tbResult1 = new DataTable();
            List<DataRowImpl> d1s = tbResult.stream().filter(b -> devCode.equals(b.getString("dev_code"))).collect(Collectors.toList());
            tbResult1.addRows(d1s);
            // The matching rows go into a new table that replaces the entry in result.
            result.setObject("tb_result",tbResult1);
        }
        if (tbResultDb.isNotEmpty()){
            DataTable tbResult1 = new DataTable();
            List<DataRowImpl> d1s = tbResultDb.stream().filter(b -> devCode.equals(b.getString("dev_code"))).collect(Collectors.toList());
            tbResult1.addRows(d1s);
            result.setObject("tb_result_db",tbResult1);
        }
    }

    /**
     * 整合退料源旧工单详细与补料源新工单详细信息
     * @param params
     *    auto_sl    -是否自动绑定改善量身
     *    tb_result
     * @param row
     *    temp_cds
     */
    private void mergeMoTbResultsNotEmpty(DataRow params, DataRow row) {
        // temp_cds is created only by mergeMoTbResultsTempCdsAdd, for bound rows when tfy is 2 or
        // 3 and fc is n; in every other case this step changes nothing.
        if (row.notExists("temp_cds")) {
            return;
        }
        DataTable tempCds = row.getObject("temp_cds", DataTable.class);
        if (tempCds.isEmpty()) {
            return;
        }
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        //整合退料源旧工单与补料源新工单双工序详细信息
        tbResult.forEach(b -> {
            // The key is dev_code+pos_code+sub_code. temp_cds entries are tb_result rows
            // themselves, so a row collected there matches its own entry. getField throws a
            // BusinessException if any of the three parts is empty in a temp_cds row.
            String tempSrc = b.getString("dev_code") + b.getString("pos_code") + b.getString("sub_code");
            List<DataRowImpl> rowList = tempCds.stream().filter(k -> (getField(k, "dev_code") + getField(k, "pos_code") + getField(k, "sub_code")).equals(tempSrc)).collect(Collectors.toList());
            //检测取替代类型与补料目标是否一致
            boolean flag1 = false;
            //检测取替代位号与补料位号是否一致
            boolean flag2 = false;
            if (rowList.size() > 0) {
                // flag1 needs both position types to be non-blank and numerically equal. A row
                // whose target fields were cleared, with pos_type_t 0 or null, can still pass only
                // if its own pos_type is 0.
                if (StringUtils.isNotBlank(b.getString("pos_type")) && StringUtils.isNotBlank(b.getString("pos_type_t")) && b.getInt("pos_type") == b.getInt("pos_type_t")) {
                    flag1 = true;
                }
                if (flag1) {
                    // flag2 accepts the target position when it equals the source, when both codes
                    // end in a dash, or when the text after the last dash is the same in both and
                    // at least one contains a dash. Example: A-07 and B-07 both end in the part 07
                    // and in the character 7, so flag2 is true; A-07 and B-08 fail all three
                    // tests.
                    if (StringUtils.equals(b.getString("pos_code"), b.getString("pos_code_t"))) {
                        flag2 = true;
                    }
                    if (StringUtils.isNotBlank(b.getString("pos_code")) && StringUtils.isNotBlank(b.getString("pos_code_t"))) {
                        String posCode = b.getString("pos_code");
                        String posCodeT = b.getString("pos_code_t");
                        // Both codes ending in a dash is tested separately because String.split
                        // drops the trailing empty part: A- splits to just A, so the last-part
                        // comparison would compare A with B.
                        if (posCodeT.contains("-") && posCode.contains("-") && posCode.length() - 1 == posCode.lastIndexOf("-") && posCodeT.length() - 1 == posCodeT.lastIndexOf("-")) {
                            flag2 = true;
                        }
                        String[] split1 = posCode.split("-");
                        String[] split2 = posCodeT.split("-");
                        if (split1.length > 0 && split2.length > 0
                                && split1[split1.length - 1].equals(split2[split2.length - 1])
                                && (posCodeT.contains("-") || posCode.contains("-"))
                                && posCodeT.substring(posCodeT.length() - 1).equals(posCode.substring(posCode.length() - 1))) {
                            flag2 = true;
                        }
                    }
                }
            }
            // is_auto_bind is set for every row that meets all three tests, whatever auto_sl says.
            if (rowList.size() > 0 && flag1 && flag2) {
                b.setObject("is_auto_bind", "y");
                // Automatic loading (mp_stat_t 2 and auto_sl y on the row) also needs auto_sl y in
                // params, lpn_mp_stat 2, a positive remain_qty, and target pl, dev, pos and sub
                // codes equal to the source ones. isExistss only checks that the keys are present;
                // sub_code_t is not in its list but is still compared.
                if ("y".equals(params.getString("auto_sl"))) {
                    if (b.getInt("lpn_mp_stat") == 2) {
                        BigDecimal remainQty = b.getNumeric("remain_qty");
                        if (NumberUtils.greater(remainQty, BigDecimal.ZERO)) {
                            String[] fs = {"pl_code_t", "pl_code", "dev_code_t", "dev_code", "pos_code_t", "pos_code"};
                            if (isExistss(b, fs) && StringUtils.equals(b.getString("pl_code_t"), b.getString("pl_code"))
                                    && StringUtils.equals(b.getString("dev_code_t"), b.getString("dev_code"))
                                    && StringUtils.equals(b.getString("pos_code_t"), b.getString("pos_code"))
                                    && StringUtils.equals(b.getString("sub_code_t"), b.getString("sub_code"))) {
                                b.setObject("mp_stat_t", 2);
                                b.setObject("auto_sl", "y");
                            }
                        }
                    }
                }
                // Only the first matching entry is consumed, so one temp_cds entry can confirm at
                // most one tb_result row.
                tempCds.remove(rowList.get(0));
            }
        });


    }

    /**
     * 检查工单是否存在
     * @param params
     *     org_code
     *     mo_code
     */
    private void checkTyMoFristBlTable(DataRow params) {
        //#region 检查并取值
        DataRow inMo = new DataRowImpl();
        // Only confirms that the order exists; the loaded row is not kept.
        inMo.setString("model_code", "bs_mo");
        inMo.setObject("org_code", params.getObject("org_code"));
        inMo.setObject("mo_code", params.getObject("mo_code"));
        inMo.setLong("check_type", 2251799813685257L);
        //#endregion
        checkHelper.checkData(inMo);
    }

    /**
     * 检测送料作业传入未完成作业参数
     * @param params
     *     org_code
     *     mo_code
     *     tf_code
     */
    private void checkCancelMotfsUpData(DataRow params) {
        //#region 检查并获取补料源工单
        DataRow in = new DataRowImpl();
        // The source order must pass the bs_mo check; mo_stat 3 and 4 are handed to checkHelper
        // under _stat_values_not_mo_stat.
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Arrays.asList(3, 4));
        in.setLong("check_type", 65L);
        //#endregion
        checkHelper.checkData(in);
        //检查工单移转
        in.clear();
        in.setString("model_code", "bs_mo_tf");
        in.setString("tf_code", params.getString("tf_code"));
        // check_type 0 is used together with the null test below, so a missing transfer becomes
        // mes.msg.0318 with the order code.
        in.setLong("check_type", 0L);
        DataRow dataRow = checkHelper.checkData(in);
        if (null == dataRow) {
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", params.getString("mo_code"));
            throw new BusinessException(errMsg);
        }
        //#region 检测移转状态
        if (Integer.valueOf(2).equals(dataRow.getInt("tf_stat"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0323", params.getString("mo_code"), columnMapHelper.getColumnValueName("tf_stat", dataRow.getInt("tf_stat")));
            throw new BusinessException(msg);
        }
    }

    /**
     * 检测送料作业出取消未完成作业参数
     * @param params
     *     org_code
     *     mo_code
     *     tf_code
     */
    private void checkCancelMotfsUpParams(DataRow params) {
        //#region 验证传入参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // tf_code is checked separately so that a missing one gets the order-specific mes.msg.0318
        // instead of checkParams' own message.
        if (params.notExistsOrIsEmpty("tf_code")) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        //#endregion
    }
    /**
     * 分拣整理数据
     * @param params
     * @param result
     *     tb_result
     *     tb_result_db
     */
    private void queryCommStatementsResult(DataRow params, DataRow result) {
        //#region 分拣数据
        result.setObject("tb_result", new DataTable());
        // Both keys always get a table, so callers such as queryCommStatementsResultDev and
        // statementsSepData can read them without a null check.
        result.setObject("tb_result_db", new DataTable());
        // A table is copied only when it is non-empty; otherwise the new empty table stays in
        // place.
        if (params.existsAndNotEmpty("tb_result_db")) {
            result.addAll(params, "tb_result_db");
        }
        if (params.existsAndNotEmpty("tb_result")) {
            result.addAll(params, "tb_result");
        }
        //#endregion
    }

    /**
     * 设置清单数据
     * @param params
     *     org_code
     *     mo_code
     *     temp_row
     */
    private void setListData(DataRow params) {
        // temp_row caches the schedule header and the order header for as long as it stays in
        // params, so each is fetched at most once per temp_row.
        if (params.notExists("temp_row")) {
            params.setObject("temp_row", DataRowImpl.create());
        }
        DataRow row = params.getObject("temp_row", DataRow.class);
        if (row.notExists("mo_sched_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_sched_hd", dataRow);
        }
        if (row.notExists("bs_mo_fm_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("bs_mo_fm_hd", dataRow);
        }
    }

    /**
     * 检查传入参数中的代码清单
     * @param params
     *     pt_list     -退料源机板列表
     *     pl_list     -目标库别代码清单
     */
    private void ckPtOrPlList(DataRow params) {
        // Missing or empty lists are replaced by new mutable lists, which setList then fills in
        // place.
        if (params.notExistsOrIsEmpty("pt_list")) {
            List<String> ptList = new ArrayList<>();
            params.setObject("pt_list", ptList);
        }
        if (params.notExistsOrIsEmpty("pl_list")) {
            List<String> plList = new ArrayList<>();
            params.setObject("pl_list", plList);
        }
        List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
        List<String> plList = (List<String>) params.getObject("pl_list", List.class);
        boolean flag = true;
        // end is set only when both lists are non-empty. If either one is empty, setPtOrPlList
        // goes on to fill it from the order data.
        if (ptList.isEmpty() || plList.isEmpty()) {
            flag = false;
        }
        if (flag) {
            params.setString("end", "y");
        }
    }

    /**
     * org_code and mo_code are required; the lists themselves are optional.
     */
    private void setPtOrPlListParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",}, 3L);
    }

    /**
     * Fills only the empty lists: pt_list gets the order's pt_code and pl_list the schedule's
     * pl_code, each only when that value is non-empty. A list can therefore stay empty, and then
     * the candidate queries add no pt or pl filter. is_pl_list_null y keeps pl_list empty on
     * purpose.
     */
    private void setList(DataRow params) {
        //格式化到新线仓物料
        List<String> ptList = (List<String>) params.getObject("pt_list",List.class);
        List<String> plList = (List<String>) params.getObject("pl_list",List.class);
        DataRow row = params.getObject("temp_row",DataRow.class);
        if (ptList.isEmpty()){
            DataRow moHd = row.getObject("bs_mo_fm_hd",DataRow.class);
            if (moHd.existsAndNotEmpty("pt_code")){
                ptList.add(moHd.getString("pt_code"));
            }
        }
        if (plList.isEmpty()){
            if (params.existsAndNotEmpty("is_pl_list_null") && "y".equals(params.getString("is_pl_list_null"))){
                return;
            }
            DataRow dataRow = row.getObject("mo_sched_hd",DataRow.class);
            if (dataRow.existsAndNotEmpty("pl_code")){
                plList.add(dataRow.getString("pl_code"));
            }
        }
    }

    /**
     * 检查号出参数并准备数据
     * @param params
     *    org_code
     *    mo_code
     *    mtrl_tf_type(物料事务类型 2-补料 3-退料)
     *    mo_code_t
     *    tf_mo_stat(工单需要的状态)
     *    is_rx_bind_k(客户批次管理)
     *    is_rx_bind_c(机种批次管理)
     */
    private void queryStatementsParams(DataRow params) {
        //#region 检查传入参数
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "mtrl_tf_type", "tf_mo_stat", "is_rx_bind_k", "is_rx_bind_c"}, 3L);
        // An empty mo_code_t is normalised to an empty string before the type check.
        if (params.existsAndIsEmpty("mo_code_t")) {
            params.setString("mo_code_t", "");
        }
        // A target order is required only for mtrl_tf_type 2 and 3. Other types return here, and
        // the statement is built without a target.
        if (!Integer.valueOf(2).equals(params.getInt("mtrl_tf_type"))
                && !Integer.valueOf(3).equals(params.getInt("mtrl_tf_type"))) {
            return;
        }
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                    messageHelper.getColumn("mo_code_t")));
        }
    }

    /**
     * 旧工单物料与新工单物料合并获取待处理详细,并整理成系统建议表
     * @param params
     *    forg
     *    tm
     *    tb_result
     *    tb_result_db
     * @param row
     *    tm_mp
     *    tb_tm
     */
    private void mergeMoTm(DataRow params, DataRow row) {
        // tm_mp holds what tm already has: its own loaded rows (lpn_mp_stat 1 or 2), plus rows
        // moved onto it (lpn_mp_stat 6) reported under their target device and position.
        mergeMoTmGetTmMp(params, row);
        //获取物料包含新旧工单,tm_mp是新工单的物料与旧工单物料去重后包含替代的数据
        DataTable tbResult = params.getObject("tb_result",DataTable.class);
        DataTable tmMp = row.getObject("tm_mp",DataTable.class);
        //将新旧工单包含替代别的物料去重
        DataTable tmMpSum = new DataTable();
        tmMpSum.addRows(tmMp.getRows());
        // Adds this report's tf_m_stat 3 rows aimed at tm, keyed by material and target dev, pos
        // and sub, when tm_mp has no row with the same four values. Example: a row for material M
        // targeted at D1, P3, S0 is added unless tm_mp already has M at D1, P3, S0.
        tbResult.forEach(b->{
            // Only rows whose mn_code_t equals tm count, because the group loop may have given
            // other rows to other group orders.
            if ((b.getInt("tf_m_stat") == 3) && (b.getString("mn_code_t").equals(params.getString("tm")))){
                String mtrlCode   = b.getString("mtrl_code");
                String mtrlSpcl   = b.getString("mtrl_spcl");
                String devCode    = b.getString("dev_code_t");
                String posCode    = b.getString("pos_code_t");
                String subCode    = b.getString("sub_code_t");
                String temp = mtrlCode + devCode + posCode + subCode;
                AtomicBoolean flag = new AtomicBoolean(true);
                //匹配tm_mp内是否已包含新旧工单一样的物料
                tmMp.forEach(j->{
                    String mtrlCodej   = j.getString("mtrl_code");
                    String devCodej = j.getString("dev_code");
                    String posCodej = j.getString("pos_code");
                    String subCodej = j.getString("sub_code");
                    String temp21 = mtrlCodej + devCodej + posCodej + subCodej;
                    if (temp.equals(temp21)){
                        flag.set(false);
                    }
                });
                if (flag.get()){
                    DataRowImpl temp1 = new DataRowImpl();
                    temp1.setObject("mtrl_code",mtrlCode);
                    temp1.setObject("mtrl_spcl",mtrlSpcl);
                    temp1.setObject("dev_code",devCode);
                    temp1.setObject("pos_code",posCode);
                    temp1.setObject("sub_code",subCode);
                    tmMpSum.add(temp1);
                }
            }
        });
        // tm_mp is replaced by the combined table, and the checks below use tmMpSum directly.
        row.remove("tm_mp");
        row.setObject("tm_mp",tmMpSum);
        if (params.notExists("tb_result_db")) {
            params.setObject("tb_result_db", new DataTable());
        }
        // tb_tm is reloaded for tm here, because after the group loop it holds the locations of
        // the last group order.
        mergeMoTfTmsTbTmRe(params, row);
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c->{
            // Only main locations are compared; rows with is_main n are skipped.
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            DataTable tbResultDb = params.getObject("tb_result_db", DataTable.class);
            //#region 处理特殊物料
            if (Integer.valueOf(4).equals(c.getInt("mtrl_spcl"))) {
                boolean flag = true;
                //取PCB静态参数
                if (params.existsAndNotEmpty("tm")) {
                    DataRow temp = new DataRowImpl();
                    temp.setObject("aorg_code",params.getObject("forg"));
                    temp.setObject("amo_code",params.getObject("tm"));
                    DataRow dataRow = bsService.bsGetPcbCanUseTag(temp);
                    if (dataRow.getInt("pcb_tag") == 1) {
                        flag = false;
                    }
                }
                if (ckTmMpPcb(params, tmMpSum) || flag) {
                    return;
                }
                //添加待处理明细_下载
                tbResultDb.add(c);
            } else if (Integer.valueOf(5).equals(c.getInt("mtrl_spcl"))) {
                boolean flag2 = true;
                //取辅料静态参数
                if (params.existsAndNotEmpty("tm")) {
                    DataRow temp = new DataRowImpl();
                    temp.setString("aorg_code",params.getString("forg"));
                    temp.setString("amo_code",params.getString("tm"));
                    DataRow auxRow = bsService.bsGetAuxCanUseTag(temp);
                    if (1 == auxRow.getInt("aux_tag")) {
                        flag2 = false;
                    }
                }
                if (ckTmMpMa(c.getString("mtrl_code"), tmMpSum) || flag2) {
                    return;
                }
                //添加待处理明细_下载
                tbResultDb.add(c);
            } else {
                // Any other material: the location is added when no tmMpSum row sits at the same
                // dev, pos and sub, whatever material that row holds.
                String devCode  = c.getString("dev_code");
                String posCode  = c.getString("pos_code");
                String subCode  = c.getString("sub_code");
                String tempSrc = devCode + posCode + subCode;
                List<DataRowImpl> list = tmMpSum.stream().filter(k -> (k.getString("dev_code") + k.getString("pos_code") + k.getString("sub_code")).equals(tempSrc)).collect(Collectors.toList());
                if (list.isEmpty()) {
                    //添加待处理明细_下载
                    tbResultDb.add(c);
                }
            }
        });
    }


    /**
     * Loads tm's locations for materials of type 1, 4 and 5 into row.tb_tm, keeping SKU codes only
     * for materials that use SKUs. The query is the same as in mergeMoTfTmsTbTm but bound to
     * params.tm instead of a group order.
     */
    private void mergeMoTfTmsTbTmRe(DataRow params, DataRow row) {
        String sql = "select a.global_id,b.mtrl_spcl,a.pl_code,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku,\n" +
                " case when b.is_use_sku='y' then a.sku_code else  null end sku_code,\n" +
                " c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                " inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where a.org_code=:forg  and c.mo_code=:tm and b.mtrl_spcl in (1,4,5) \n" +
                "order by a.dev_code,a.sub_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    /**
     * Rows of tm with lpn_mp_stat 1 or 2, united with rows whose mn_code_t is tm and lpn_mp_stat
     * is 6; the latter are reported at their target device and position, with pos_type taken from
     * the device model. UNION also removes duplicates between the two parts.
     */
    private void mergeMoTmGetTmMp(DataRow params, DataRow row) {
        String sql = "select a.sub_code,a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code \n" +
                "from bs_mn_lpn a\n" +
                "where a.org_code=:forg and a.mn_code=:tm and a.lpn_mp_stat in(1,2) \n" +
                "group by a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code,a.sub_code \n" +
                "union \n" +
                "select a.sub_code,a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t from bs_mn_lpn a\n" +
                "inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n" +
                "inner join bs_dev_md_pos c on a.org_code=c.org_code and b.dmd_code=c.dmd_code and a.pos_code=c.pos_code\n" +
                "where a.org_code=:forg and a.mn_code_t=:tm and  a.lpn_mp_stat =6 \n" +
                "group by  a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t,a.sub_code ";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tm_mp", dts);
    }

    /**
     * Runs the quantity checks on the source order unless phase parameter mesp0035 is 2 or
     * fns_mo_flg is not n. The four loads must come before mergeMoFmTbResult, which reads fm_mn,
     * fm_qty, fm_ld and fm_bup. fm_mn is reloaded here with the main bs_mn_mtrl rows, replacing
     * the not_merge rows that mergeMoFmMnp left under the same key during the group loop.
     */
    private void mergeMoTagSysCle(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = bsMoFmHd.getString("org_code");
        String mesp0035 = "mesp0035";
        int value35 = this.bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
        if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
            this.mergeMoFmMn(params, row);
            this.mergeMoFmQty(params, row);
            this.mergeMoFmLd(params, row);
            this.mergeMoFmBup(params, row);
            this.mergeMoFmTbResult(params, row);
        }
    }

    /**
     * Flags each tb_result row whose main material falls short, using the same helpers as the
     * no-merge report. Rows already marked is_check_qty y, for example for a negative remain_qty,
     * are skipped so their first cause is kept.
     */
    private void mergeMoFmTbResult(DataRow params, DataRow row) {
        DataRow fmQty = row.getObject("fm_qty", DataRow.class);
        BigDecimal thisQtyTemp = null;
        // thisQty is zero when p_qty is already covered by progress that has a tf_date (t_qtys
        // minus t_qty), and otherwise the undated t_qty. Example: p_qty 800, t_qtys 500, t_qty 120
        // gives 380 dated, below 800, so thisQty is 120; t_qtys 950 and t_qty 50 give 900, so
        // thisQty is 0. A caller's this_t_qty overrides both.
        if (NumberUtils.lessEqual(fmQty.getNumeric("p_qty"), NumberUtils.subtract(fmQty.getNumeric("t_qtys"), fmQty.getNumeric("t_qty")))) {
            thisQtyTemp = BigDecimal.ZERO;
        } else {
            thisQtyTemp = fmQty.getNumeric("t_qty");
        }

        if (params.existsAndNotEmpty("this_t_qty")) {
            thisQtyTemp = params.getNumeric("this_t_qty");
        }
        // Copied to a final local so the lambda below can use it.
        BigDecimal thisQty = thisQtyTemp;
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            if ("y".equals(b.getString("is_check_qty"))) {
                return;
            }
            // The helper reports a missing main_code, BOM row or issue record through params.end,
            // which is removed here before the next row.
            this.ngMergeMoFmTbResultFmMnLd(params, row, b);
            if (params.exists("end")) {
                params.remove("end");
                // When nothing is left to transfer (thisQty 0), a row without BOM or issue data is
                // not flagged.
                if (NumberUtils.greater(thisQty, BigDecimal.ZERO)) {
                    b.setObject("mp_stat_t", 0);
                    b.setObject("is_check_qty", "y");
                    b.setObject("check_cause", this.messageHelper.getAsFormat("smt.msg.0900", new Object[]{b.getString("main_code")}));
                }
            } else {
                this.ngMergeMoFmTrThisQty(params, row, b, thisQty);
            }
        });
    }

    /**
     * fm_bup: for each main material, device and position of fm, the lowest lpn among issue
     * records with chkqty_stat 1; ngMergeMoFmTrThisQtyThr quotes that lpn.
     */
    private void mergeMoFmBup(DataRow params, DataRow row) {
        String sql = "select main_code,dev_code,pos_code,min(lpn) lpn  \n" +
                "from mes_mo_mtrl_ld a where a.mo_code=:fm and a.org_code=:forg and chkqty_stat=1\n" +
                "group by a.main_code,a.dev_code,a.pos_code ";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_bup", dts);
    }

    /**
     * fm_ld: for each main material, the issued quantity (used_qty for records with ld_stat 3,
     * ld_qty otherwise) and the total used_qty, counting only records with no tf_code.
     */
    private void mergeMoFmLd(DataRow params, DataRow row) {
        String sql = "select main_code,sum(case when a.ld_stat=3 then used_qty else ld_qty end) ld_qty,\n" +
                "sum(used_qty) used_qty from mes_mo_mtrl_ld a \n" +
                "where  a.mo_code=:fm  and a.org_code=:forg  and a.tf_code is null group by a.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_ld", dts);
    }

    /**
     * One row for fm: p_qty, the sum of all progress t_qty as t_qtys, and the sum of t_qty on
     * progress rows without tf_date as t_qty. The left join keeps the row when there is no
     * progress, with null sums.
     */
    private void mergeMoFmQty(DataRow params, DataRow row) {
        String sql = "select max(a.p_qty) p_qty,sum(b.t_qty) t_qtys,\n" +
                "sum(case when b.tf_date is null then b.t_qty else 0 end) t_qty from bs_mo a \n" +
                "left join bs_mo_prog b on a.mo_code=b.mo_code and a.org_code=b.org_code \n" +
                "where a.mo_code=:fm and a.org_code=:forg";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        row.setObject("fm_qty", dataRow);
    }

    /**
     * Loads fm's BOM materials with a positive quantity into fm_mn for mergeMoTfTmsTactics. The
     * quantity is tn_qty when bsp0001 is 0 and tn_qty_s otherwise. not_merge is the maximum over
     * all rows with the same main_code, so one y in a group marks every member y.
     */
    private void mergeMoFmMnp(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        String sql = "select a.mtrl_code,a.main_code,a.not_merge from\n" +
                "(select  a.mtrl_code,a.main_code,max(a.not_merge) \n" +
                "over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s\n" +
                "from bs_mn_mtrl a where a.org_code=:forg and a.mn_code=:fm ) a \n" +
                "where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0 \n" +
                "group by a.mtrl_code,a.main_code,a.not_merge";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        in.setObject("p13", p13);
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    /**
     * Loads fm's main BOM rows with all their columns, including the dosage that
     * ngMergeMoFmTrThisQty multiplies.
     */
    private void mergeMoFmMn(DataRow params, DataRow row) {
        String sql = "select * from bs_mn_mtrl a \n" +
                "where a.org_code=:forg and a.mn_code=:fm and a.is_main='y'";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    /**
     * Settles rows still at tf_m_stat 0: tfy 1 or 2 gives 1, tfy 3 or 4 gives 2, and a material
     * listed in row.tb_bk is forced to 1. Other tfy values leave 0, and statementsSepData puts
     * such rows in no result group.
     */
    private void mergeMoTfTrTfmStat(DataRow params) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") != 0) {
                return;
            }
            if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                b.setObject("tf_m_stat", 1);
            }
            if (3 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
                b.setObject("tf_m_stat", 2);
            }
            // tb_bk here is the table the last pass of the group loop loaded.
            DataRow row = params.getObject("row", DataRow.class);
            if (row.exists("tb_bk")) {
                DataTable tbBk = row.getObject("tb_bk", DataTable.class);
                if (tbBk.isNotEmpty()) {
                    String mtrlCode = b.getString("mtrl_code");
                    List<DataRowImpl> mtrlBk = tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                    if (mtrlBk.size() > 0) {
                        b.setObject("tf_m_stat", 1);
                    }
                }
            }
        });
    }

    /**
     * Writes the EVT_MES00018 document log for the order in row.mo_hd with the new transfer
     * settings. For an update it adds the old values from bs_mo_tf_hd, which checkUpMoTfs set
     * whenever it did not set bs_mo_tf_is_empty.
     */
    private void saveUpMoTfsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
        otherBsLogRow.setObject("is_rx_bind_k", "n");
        otherBsLogRow.setObject("is_rx_bind_c", "n");
        if (row.notExists("bs_mo_tf_is_empty")) {
            DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
            otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
            otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
            otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
            otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
            otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
            otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        }
        bsLogDto.getBody().setObject("remark", this.messageHelper.get("mes.msg.0241"));
        this.bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Sets tf_m_stat on every tb_result row against the current group order ttm. A negative
     * remain_qty flags a row but does not stop it. Rows with is_rc y that pass the mo_type test
     * get 1 and stop. Rows without a target stay for mergeMoTfTrTfmStat. Type 4 and 5 materials
     * keep a target only if ttm allows them; otherwise the target is cleared unless an earlier
     * pass set 3. Other rows become 3, and bound ones may join temp_cds.
     */
    private void mergeMoTfTmsTbResult(DataRow params, DataRow row, DataRowImpl ttm) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataRow bsMoHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            b.getString("lpn");
            BigDecimal remainQty = b.getNumeric("remain_qty");
            if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", this.messageHelper.get("mes.msg.0225"));
            }
            boolean f1 = "y".equals(b.getString("is_rc"));
            // mo_type 0 or 3 always qualifies. mo_type 2 qualifies when the material is not the
            // order's prod_code and the lpn has no attribute of lpnattr_type 1. mo_type 1
            // qualifies when the material is not prod_code.
            boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            boolean f3 = 2 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code")) && b.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) {
                b.setObject("tf_m_stat", 1);
                return;
            }
            // A row that no pass has given a target keeps tf_m_stat 0 here.
            if (b.existsAndIsEmpty("mn_code_t")) {
                return;
            }
            if (b.getInt("mtrl_spcl") == 4) {
                // If ttm has no mo_code, a type 4 row is neither cleared nor set to 3, and it goes
                // on to the is_bind check.
                if (ttm.existsAndNotEmpty("mo_code")) {
                    DataRow temp = new DataRowImpl();
                    temp.setObject("aorg_code", params.getObject("forg"));
                    temp.setObject("amo_code", ttm.getObject("mo_code"));
                    DataRow dataRow = this.bsService.bsGetPcbCanUseTag(temp);
                    if (dataRow.getInt("pcb_tag") != 1) {
                        // A row already set to 3 by an earlier group order keeps that target even
                        // when this order rejects the material.
                        if (b.existsAndNotEmpty("tf_m_stat") && 3 == b.getInt("tf_m_stat")) {
                            return;
                        }
                        // Clearing every target field makes the row unassigned again, so a later
                        // pass or mergeMoTfTrTfmStat decides it.
                        b.setNull("mn_code_t");
                        b.setNull("mo_code_t");
                        b.setNull("wp_code_t");
                        b.setNull("pl_code_t");
                        b.setNull("dev_code_t");
                        b.setNull("sub_code_t");
                        b.setNull("pos_code_t");
                        b.setObject("pos_type_t", 0);
                        return;
                    } else {
                        b.setObject("tf_m_stat", 3);
                    }
                }
            } else {
                // Unlike type 4, the aux check runs even when ttm has no mo_code; with the
                // placeholder order it is asked about mo_code -.
                if (b.getInt("mtrl_spcl") == 5) {
                    DataRow temp = new DataRowImpl();
                    temp.setString("aorg_code", params.getString("forg"));
                    temp.setString("amo_code", ttm.getString("mo_code"));
                    DataRow auxRow = this.bsService.bsGetAuxCanUseTag(temp);
                    if (1 != auxRow.getInt("aux_tag")) {

                        if (b.existsAndNotEmpty("tf_m_stat") && 3 == b.getInt("tf_m_stat")) {
                            return;
                        }

                        b.setNull("mn_code_t");
                        b.setNull("mo_code_t");
                        b.setNull("wp_code_t");
                        b.setNull("pl_code_t");
                        b.setNull("dev_code_t");
                        b.setNull("sub_code_t");
                        b.setNull("pos_code_t");
                        b.setObject("pos_type_t", 0);
                        return;
                    }
                }
                b.setObject("tf_m_stat", 3);
            }
            // Only bound rows (is_bind y) can enter temp_cds, and only when tfy is 2 or 3 and fc
            // is n.
            if (!"y".equals(b.getString("is_bind"))) {
                return;
            }
            if (params.getInt("tfy") == 2 && "n".equals(params.getString("fc"))) {
                this.mergeMoTbResultsTempCdsAdd(row, b);
            }
            if (params.getInt("tfy") == 3 && "n".equals(params.getString("fc"))) {
                this.mergeMoTbResultsTempCdsAdd(row, b);
            }
        });
    }

    /**
     * Adds the row to temp_cds unless an entry with the same dev_code+pos_code is already there,
     * so the first row seen in tb_result order wins a device position. sub_code is not part of
     * this key, while mergeMoTbResultsNotEmpty matches on dev, pos and sub.
     */
    private void mergeMoTbResultsTempCdsAdd(DataRow row, DataRowImpl b) {
        if (row.notExists("temp_cds")) {
            row.setObject("temp_cds", new DataTable());
        }
        DataTable tempCds = row.getObject("temp_cds", DataTable.class);
        if (tempCds.isEmpty()) {
            tempCds.add(b);
            return;
        }
        String tempSrc = b.getString("dev_code") + b.getString("pos_code");

        List<DataRowImpl> rows = tempCds.stream().filter(k ->
                (k.getString("dev_code") + k.getString("pos_code")).equals(tempSrc)).collect(Collectors.toList());
        if (rows.isEmpty()) {
            tempCds.add(b);
        }
    }

    /**
     * Loads one group order's data into row and assigns targets. tb_bk and tb_tm are always
     * loaded. For tfy other than 1 and 4 it also loads tm_mn, fm_mn with not_merge and tm_mn_opts,
     * assigns slots and sets auto_sl. With tfy 1 or 4 no row gets a target from this order.
     */
    private void mergeMoTfTms(DataRow params, DataRow row, DataRowImpl ttm) {
        this.mergeMoTfTmsTbBk(params, row);
        this.mergeMoTfTmsTbTm(params, row, ttm);
        if (1 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
            return;
        }
        this.mergeMoTfTmsTmMn(params, row, ttm);
        this.mergeMoFmMnp(params, row);
        this.mergeMoTfGetTmMnOpts(params, row, ttm);
        this.mergeMoTfTmsTmTbResult(params, row);
        this.mergeMoTfTmsTmAlistAutoSl(params, row);
    }

    /**
     * tm_mn_opts: the group order's material options that have a SKU and a positive sku_mn_qty;
     * preTfGetTmSkuMtrlLoc uses them to vet slots that carry a SKU.
     */
    private void mergeMoTfGetTmMnOpts(DataRow params, DataRow row, DataRowImpl ttm) {
        String orgCode = params.getString("forg");
        String sql = "select mtrl_code,sku_code,sup_code  \n" +
                "from bs_mn_opts \n" +
                "where org_code=:org_code and mn_code=:tm \n" +
                "and sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        in.setObject("tm", ttm.getString("mo_code"));
        in.setObject("org_code", orgCode);
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    /**
     * Sets params.auto_sl for this pass. It is always y when fm's mo_grp_type is 2. Otherwise it
     * starts as n and becomes y only when tm's p_qty is at most mesp0032 and tm's location overlap
     * rate reaches mesp0031; a missing rate counts as zero. Example: mesp0032 500, p_qty 300,
     * mesp0031 80 and a rate of 85 give y. p_qty comes from tm's header, not from the current
     * group order.
     */
    private void mergeMoTfTmsTmAlistAutoSl(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        if (2 == bsMoFmHd.getInt("mo_grp_type")) {
            params.setObject("auto_sl", "y");
            return;
        }
        row.remove("a_list");
        params.setObject("auto_sl", "n");
        DataRow bsPhaseFmHd = row.getObject("bs_phase_fm_hd", DataRow.class);
        DataRow bsMoTmHd = row.getObject("bs_mo_tm_hd", DataRow.class);
        BigDecimal pQty = bsMoTmHd.getNumeric("p_qty");
        int bsp032 = this.bsPhasePrmService.getInt(bsPhaseFmHd.getString("org_code"), bsPhaseFmHd.getString("phase_code"), "mesp0032", true);
        if (NumberUtils.lessEqual(pQty, bsp032)) {
            BigDecimal bsp031 = this.bsPhasePrmService.getNumeric(bsPhaseFmHd.getString("org_code"), bsPhaseFmHd.getString("phase_code"), "mesp0031", true);
            BigDecimal tempRate = null;
            // getAnalystReMoData also writes org_code, mo_code, tf_mo_stat, pt_list, pl_list,
            // init_pbdate, init_pedate and ds_tj_mo into these params.
            DataRow rate = this.getAnalystReMoData(params);
            if (null == rate) {
                tempRate = BigDecimal.ZERO;
            } else {
                tempRate = rate.getNumeric("mes_mtrl_pos_rate");
            }
            if (NumberUtils.greaterEqual(tempRate, bsp031)) {
                params.setObject("auto_sl", "y");
            }
        }
    }

    /**
     * tb_bk: the materials in mes_nthd_mtrl whose nthd_type contains 3. params is used directly as
     * the bind row for :forg. Rows with these materials get no target and end with tf_m_stat 1.
     */
    private void mergeMoTfTmsTbBk(DataRow params, DataRow row) {
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:forg and nthd_type like '%3%'";
        DataTable dts = this.masterDaoHelper.select(sql, params);
        row.setObject("tb_bk", dts);
    }

    /**
     * Gives a target slot on the current group order to each row that has none yet. A row is
     * skipped when its material is not in tm_mn or is in tb_bk, or when mergeMoTfTmsTactics
     * forbids merging it. Otherwise its candidate slots are collected in tb_tm_sub and one is
     * chosen. alist starts empty on each pass and records the slots handed out.
     */
    private void mergeMoTfTmsTmTbResult(DataRow params, DataRow row) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataTable alist = new DataTable();
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            tbReSultSub.getString("lpn");
            // Rows that already hold a target are not reassigned, so orders earlier by pbdate take
            // precedence.
            if (tbReSultSub.existsAndNotEmpty("mn_code_t")) {
                return;
            }
            this.mergeMoTfTmsTmMnNotTbBk(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            this.mergeMoTfTmsTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            this.mergeMoTfTmsSub(tbReSultSub, row);
            this.mergeMoTfTmsTmSub(tbReSultSub, params);
            // tb_tm_sub is removed so the next row starts with a new candidate list;
            // mergeMoTfTmsSub creates it only when it is absent.
            row.remove("tb_tm_sub");
        });
    }

    /**
     * Chooses one slot from tb_tm_sub in three steps. For a SKU material, a single slot left after
     * the SKU filter wins. Next comes the slot at the row's own dev, pos and sub, if it is not yet
     * in alist, or the row has lpn_mp_stat 2, or it is bound. Last comes the first slot not in
     * alist, falling back to the last slot. An empty tb_tm_sub leaves the row without a target.
     */
    private void mergeMoTfTmsTmSub(DataRowImpl tbReSultSub, DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        //1.直接使用sku换盘
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            // For SKU materials the list is narrowed first, and the narrowed list replaces
            // tb_tm_sub for steps 2 and 3 as well.
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);
            DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
            if (tbTmSub.size() == 1) {
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        //2.判断现有站位表是否有相同站位
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m3 = tbReSultSub.getString("dev_code");
            String m4 = tbReSultSub.getString("pos_code");
            String m5 = tbReSultSub.getString("sub_code");
            String n3 = tbTmSub.get(i).getString("dev_code");
            String n4 = tbTmSub.get(i).getString("pos_code");
            String n5 = tbTmSub.get(i).getString("sub_code");
            String t1 = m3 + m4 + m5;
            String t2 = n3 + n4 + n5;
            if (t1.equals(t2)) {
                //判断是否换过站位置,以及是否已经拆盘 或者 绑定的物料
                DataTable alist = row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                alist.forEach(k -> {
                    String k3 = k.getString("dev_code");
                    String k4 = k.getString("pos_code");
                    String k5 = k.getString("sub_code");
                    String temp2 = k3 + k4 + k5;
                    if (t2.equals(temp2)) {
                        flagAlist.set(false);
                    }
                });
                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                // A slot already handed out can still go to its own row when the row has
                // lpn_mp_stat 2 or is bound.
                if (flagAlist.get() || 2 == lpnMpStat || "y".equals(tbReSultSub.getString("is_bind"))) {
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }
        // 3.取第一个未使用的站位，都已使用则取最后一个
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m3 = tbTmSub.get(i).getString("dev_code");
            String m4 = tbTmSub.get(i).getString("pos_code");
            String m5 = tbTmSub.get(i).getString("sub_code");
            DataTable alist = row.getObject("alist", DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            String tempAlist1 = m3 + m4 + m5;
            alist.forEach(k -> {
                String k3 = k.getString("dev_code");
                String k4 = k.getString("pos_code");
                String k5 = k.getString("sub_code");
                String temp2 = k3 + k4 + k5;
                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });
            // When every slot is taken the last one is still assigned, so several rows can share
            // one target slot.
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    /**
     * Removes from a copy of tb_tm_sub the slots a SKU-managed row cannot use, then stores the
     * copy back as tb_tm_sub and returns it. A slot with a SKU is dropped when tm_mn_opts has no
     * option for this material with that SKU, when bsGetDiffSkuValue reports a difference from the
     * row's SKU, or, for is_led slots with bsp024 1, when no option has the lpn's supplier. A slot
     * without a SKU is dropped when the material has options, or when the row has a SKU and
     * mesp_0121 is not 2.
     */
    private DataTable preTfGetTmSkuMtrlLoc(DataRowImpl tbReSultSub, DataRow params) {
        // Requires tm_mn_opts, tb_tm_sub and mesp_0121 in row; mesp_0121 is set by
        // ngMergeMoTfCkBsMo or mergeMoTfCkBsMo.
        preTfGetTmSkuMtrlLocParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable tmMnOpts = row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        DataTable tbTmSubResult = new DataTable();
        tbTmSubResult.addRows(tbTmSub.getRows());
        tbTmSub.forEach(b -> {
            if (b.existsAndNotEmpty("sku_code")) {
                // Options are matched on material code plus SKU joined into one string; an option
                // without a material code contributes only its SKU.
                String tempMtrlSku = tbReSultSub.getString("mtrl_code") + b.getString("sku_code");
                List<DataRowImpl> list = tmMnOpts.stream().filter(k -> {
                    return tempMtrlSku.equals((k.existsAndNotEmpty("mtrl_code")
                                ? k.getString("mtrl_code")
                                : "")
                                + k.getString("sku_code"));
                }).collect(Collectors.toList());
                if (list.isEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                // 拆盘建议时，不能使用SKU属性不一致的料
                DataTable dsTmOpts = new DataTable();
                dsTmOpts.addRows(list);
                DataRow inParams = DataRowImpl.create();
                inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
                inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
                inParams.setObject("ato_sku_code", b.getObject("sku_code"));
                inParams.setObject("afm_sku_code", tbReSultSub.getObject("sku_code"));
                DataTable dsDiffSkuValue = this.bsService.bsGetDiffSkuValue(inParams);
                if (dsDiffSkuValue.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                //当排阻器时判断供应商是否一致
                if ("y".equals(b.getString("is_led"))) {
                    //系统参数是否启用排阻供应商校验
                    int bsp024Val = this.bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                    if (bsp024Val == 1) {
                        //根据原始物料条码资讯拿到供应商
                        String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                        DataRow temp1 = new DataRowImpl();
                        temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                        if (null != dataRow) {
                            // A missing supplier is compared as an empty string on both sides, so
                            // two missing suppliers match.
                            String supCode = dataRow.existsAndNotEmpty("sup_code") ? dataRow.getString("sup_code") : "";
                            List<DataRowImpl> list1 = dsTmOpts.stream().filter(k -> {
                                return (k.existsAndNotEmpty("sup_code") ? k.getString("sup_code") : "").equals(supCode);
                            }).collect(Collectors.toList());
                            if (list1.isEmpty()) {
                                tbTmSubResult.remove(b);
                            }
                        }
                    }
                }
            } else {
                //根据站位表替换料号，过滤自己
                DataTable list  = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                } else {
                    if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                        return;
                    }
                    boolean f1 = 2 == mesp0121;
                    if (f1) {
                        return;
                    }
                    tbTmSubResult.remove(b);
                }
            }
        });
        row.setObject("tb_tm_sub", tbTmSubResult);
        return tbTmSubResult;
    }

    private void preTfGetTmSkuMtrlLocParams(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        this.checkHelper.checkParams(row, new String[] { "tm_mn_opts", "tb_tm_sub", "mesp_0121" }, 0x5L);
    }

    /**
     * Collects into tb_tm_sub the group order's locations in tb_tm for the row's material whose
     * material and main_code pair also appears in tm_mn. The one-entry map is only an equality
     * test on the joined codes. Nothing is collected when tm_mn is empty.
     */
    private void mergeMoTfTmsSub(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                if (tmMn.isNotEmpty()) {
                    Map<String, Boolean> m = new HashMap<>();
                    m.put(temp1, Boolean.TRUE);
                    boolean f = false;
                    for (DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }
                    if (f) {
                        row.getObject("tb_tm_sub", DataTable.class).add(b);
                    }
                }
            }
        });
    }

    /**
     * Sets row.end to skip the row when merging is not allowed for its material: with bsp0001 0,
     * when a main_code group containing the material has two or more rows in tm_mn; or when any
     * tm_mn row for the material has not_merge y. The same two tests then run on fm_mn. Example:
     * tm_mn rows (M1, G) and (M2, G) with bsp0001 0 stop M1, since group G has two members.
     */
    private void mergeMoTfTmsTactics(DataRowImpl tbReSultSub, DataRow row) {
        DataRow bsPhaseFmHd = row.getObject("bs_phase_fm_hd", DataRow.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable fmMn = row.getObject("fm_mn", DataTable.class);
        String orgCode = bsPhaseFmHd.getString("org_code");
        String phaseCode = bsPhaseFmHd.getString("phase_code");
        int bsp001 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        AtomicInteger countTm = new AtomicInteger(0);
        AtomicInteger countFm = new AtomicInteger(0);
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        if (tmMn.isNotEmpty()) {
            List<DataRowImpl> tmMtrls = tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            if (!tmMtrls.isEmpty()) {
                for (DataRowImpl d : tmMtrls) {
                    String mainCode = d.getString("main_code");
                    List<DataRowImpl> tmMains = tmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    // Only the first group found with two or more members is counted, and the
                    // count is only compared against two.
                    if (tmMains.size() >= 2) {
                        countTm.set(tmMains.size());
                        break;
                    }
                }
            }
            boolean flags = (0 == bsp001 && countTm.get() >= 2);
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            List<DataRowImpl> list1 = tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());
            if (!list1.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
        if (fmMn.isNotEmpty()) {
            List<DataRowImpl> fmMtrls = fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            if (!fmMtrls.isEmpty()) {
                for (DataRowImpl d : fmMtrls) {
                    String mainCode = d.getString("main_code");
                    List<DataRowImpl> fmMains = fmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    if (fmMains.size() >= 2) {
                        countFm.set(fmMains.size());
                        break;
                    }
                }
            }
            boolean flags = (0 == bsp001 && countFm.get() >= 2);
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            List<DataRowImpl> list2 = fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());
            if (!list2.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
    }

    /**
     * Sets row.end when the material is not in tm_mn, or is in both tm_mn and tb_bk; only
     * materials the group order needs and that are not in tb_bk go on.
     */
    private void mergeMoTfTmsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable tbBk = row.getObject("tb_bk", DataTable.class);
        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);
        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });
        if (!t1.get()) {
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }
        if (!t1.get() && !t2.get()) {
            return;
        }
        row.setObject("end", "y");
    }

    /**
     * tm_mn for the group order ttm: BOM materials with a positive quantity (tn_qty when bsp0001
     * is 0, else tn_qty_s), with not_merge spread across each main_code group by max. bsp0001 is
     * read for the source order's phase.
     */
    private void mergeMoTfTmsTmMn(DataRow params, DataRow row, DataRowImpl ttm) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        String sql =
            "select a.mtrl_code,a.main_code,a.not_merge from (select  \n" + "a.mtrl_code,a.main_code,max(a.not_merge) over(partition by\n"
                + "a.main_code) not_merge,a.tn_qty,a.tn_qty_s from bs_mn_mtrl a\n"
                + "where a.org_code=:forg and a.mn_code=:ttm ) a where case when :p13=0\n"
                + "then a.tn_qty  else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code,a.not_merge";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("ttm", ttm.getObject("mo_code"));
        in.setObject("p13", p13);
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tm_mn", dts);
    }

    /**
     * tb_tm for the group order: its locations of type 1, 4 and 5 materials with SKU, names and
     * is_led, ordered by device and sub code.
     */
    private void mergeMoTfTmsTbTm(DataRow params, DataRow row, DataRow ttm) {
        String sql =
            "select a.global_id,b.mtrl_spcl,a.pl_code,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku,\n"
            + " case when b.is_use_sku='y' then a.sku_code else  null end sku_code,\n"
            + " c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" + "from bs_mo_mtrlloc a \n"
            + " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
            + " inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" + "where a.org_code=:forg  and c.mo_code=:tm and b.mtrl_spcl in (1,4,5) \n"
            + "order by a.dev_code,a.sub_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("tm", ttm.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    /**
     * Adds a placeholder row with mo_code - when no group order was found, so the per-order loop
     * still runs once; the tag checks in that pass are then asked about mo_code -.
     */
    private void mergeMoTfForTbTms(DataRow params, DataRow row) {
        DataTable tbTms = row.getObject("tb_tms", DataTable.class);
        if (tbTms.isEmpty()) {
            DataRowImpl temp = new DataRowImpl();
            temp.setObject("mo_code", "-");
            tbTms.add(temp);
        }
    }

    /**
     * Lists the other orders of fm's group with mo_stat 1, 2, 3 or 5, ordered by planned start
     * date. tm only switches the lookup on: the list holds all group orders, whether or not they
     * are tm.
     */
    private void mergeMoTfTbTms(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String sql =
            "select a.mo_code from bs_mo a \n" + "inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        if (params.existsAndNotEmpty("tm")) {
            sql = sql
                + " where a.org_code=:org_code and a.mo_stat in (1,2,3,5) and a.mo_grp=:mo_grp and a.mo_code<>:fm order by b.pbdate ";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("forg"));
            temp.setObject("mo_grp", bsMoFmHd.getObject("mo_grp"));
            temp.setObject("fm", bsMoFmHd.getObject("mo_code"));
            DataTable tbTms = this.masterDaoHelper.select(sql, temp);
            row.setObject("tb_tms", tbTms);
        } else {
            // where 1=0 returns a table with the same column and no rows.
            sql += " where 1=0 ";
            DataTable tbTms = this.masterDaoHelper.select(sql);
            row.setObject("tb_tms", tbTms);
        }
    }

    /**
     * Loads fm's loaded material rows with lpn_mp_stat 1 or 2 and material type 1, 4 or 5 into
     * params.tb_result. remain_qty comes from the open issue record for lpn_mp_stat 2 and from
     * bs_mn_lpn otherwise. The sort by device, sub code, position sequence, higher lpn_mp_stat,
     * newer issue and bound first sets which rows claim target slots first.
     */
    private void mergeMoTfGetTbResult(DataRow params) {
        String sql =
            "select a.mn_code_t as mo_code_t,a.mn_code as mo_code,a.wp_code,a.pl_code,a.org_code,b.mtrl_code,\n"
            + "a.global_id,a.is_bind,a.lpn_id,a.lpn,\n" + "a.lpn_mp_stat,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.is_main,a.main_code,c.is_use_sku, \n"
            + "case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n" + "     0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,a.is_rc,a.tf_code,case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,c.is_led,c.mtrl_name,c.mtrl_desc,c.munit,a.mn_out_way,a.feeder_code,a.check_cause,att.lpnattr_type   \n"
            + "from bs_mn_lpn a \n" + "    inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code\n"
            + "    left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code\n"
            + "    left join bs_dev d  on a.dev_code = d.dev_code and a.org_code=d.org_code\n"
            + "    left join bs_dev_md_pos e on d.dmd_code = e.dmd_code and a.sub_code=e.sub_code and a.pos_code=e.pos_code and a.org_code=e.org_code\n"
            + "    left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n" + " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n"
            + "  where a.org_code=:forg and a.mn_code=:fm and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  " + "order by a.dev_code,a.sub_code,e.pos_seq,a.lpn_mp_stat desc,f.ld_inc desc,a.is_bind desc";
        DataRow in = new DataRowImpl();
        in.addAll(params, new String[] { "forg", "fm" });
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                // Target fields start as null here, while the no-merge report uses empty strings.
                // mp_stat_t 0 and the n flags replace any stored values.
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("sub_code_t");
                b.setNull("pos_code_t");
                b.setNull("pos_type_t");
                b.setObject("mp_stat_t", 0);
                b.setObject("pos_code_final", "n");
                b.setObject("is_auto_bind", "n");
                // is_check_qty and check_cause are reset only when fns_mo_flg is absent, empty or
                // n; otherwise the stored values are kept.
                if (params.notExistsOrIsEmpty("fns_mo_flg")
                    || params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg"))) {
                    b.setObject("is_check_qty", "n");
                    b.setNull("check_cause");
                }
                b.setObject("auto_sl", "n");
                b.setObject("is_check_force", "n");
            });
        }
        params.setObject("tb_result", dts);
    }

	/**数据校验完成*/
	private void mergeMoTfCkBsMo(DataRow params, DataRow row) {
		// 更换mo数据校验
		{
			// fm must exist with is_prochk other than n, and its phase must have phase_type 2;
			// either failure throws with the order and phase in the message.
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code", params.getObject("fm"));
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			if ("n".equals(dataRow.getString("is_prochk"))) {
				String msg = messageHelper.getAsFormat("mes.msg.0220",
						new Object[] { messageHelper.getColumn("mo_code"), params.getString("fm") });
				throw new BusinessException(msg);
			}

			// 阶段校验
			in.clear();
			in.setObject("model_code", "bs_phase");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("phase_code", dataRow.getObject("phase_code"));
			in.setLong("check_type", 9);
			DataRow phaseRow = checkHelper.checkData(in);
			if (2 != phaseRow.getInt("phase_type")) {
				String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
				String msg = messageHelper.getAsFormat("mes.msg.0221", new Object[] { params.getString("fm"),
						dataRow.getString("phase_code"), value });
				throw new BusinessException(msg);
			}

			// The fm order and phase headers are kept for later steps; their phase_code drives the
			// phase parameter lookups.
			row.setObject("bs_mo_fm_hd", dataRow);
			row.setObject("bs_phase_fm_hd", phaseRow);
		}

		// 如果指定了目标mo,TM
		{
			// bs_mo_tm_hd is set only when tm is given; the auto_sl steps read its p_qty.
			if (params.existsAndNotEmpty("tm")) {
				DataRow in = new DataRowImpl();
				in.setObject("model_code", "bs_mo");
				in.setObject("org_code", params.getObject("forg"));
				in.setObject("mo_code", params.getObject("tm"));
				in.setLong("check_type", 1);
				DataRow dataRow = checkHelper.checkData(in);
				row.setObject("bs_mo_tm_hd", dataRow);
			}

			// mesp_0121 decides in preTfGetTmSkuMtrlLoc whether a row with a SKU may use a slot
			// without one; the value 2 allows it.
			int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"),
					row.getObject("bs_mo_fm_hd", DataRow.class).getString("phase_code"), "mesp0121", true);
			row.setObject("mesp_0121", mesp0121);
		}
	}

	/**校验工单业绩维护*/
	private void mergeMoData(DataRow params, DataRow row) {
		// Stores fm's schedule header; setArGetData later finds it in row and skips its own
		// lookup.
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code", params.getObject("fm"));
		in.setLong("check_type", 1);
		DataRow data = checkHelper.checkData(in);
		row.setObject("mo_sched_hd", data);

		// 如果没有指定下机标志
		if (params.notExists("fns_mo_flg")) {
			// These defaults are set only when the key is absent, so an explicit empty value is
			// kept.
			params.setObject("fns_mo_flg", "n");
		}
		// 如果没有指定目标工单
		if (params.notExists("auto_sl")) {
			params.setObject("auto_sl", "n");
		}
	}

	/**合成工单转移,参数校验*/
	private void mergeMoTfParams(DataRow params) {
		// 校验参数完整
		String[] keys = new String[] { "forg", "fm", "tfy", "ms", "fk", "fc" };
		checkHelper.checkParams(params, keys, 3);
	}

	/**数据校验完成*/
	private void ngMergeMoData(DataRow params, DataRow row) {
		{
			// Same schedule load and defaults as mergeMoData, for the no-merge report.
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo_sched");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code", params.getObject("fm"));
			in.setLong("check_type", 1);
			DataRow data = checkHelper.checkData(in);
			row.setObject("mo_sched_hd", data);

			// 如果没有指定下机标志
			if (params.notExists("fns_mo_flg")) {
				params.setObject("fns_mo_flg", "n");
			}
			// 如果没有指定目标工单
			if (params.notExists("auto_sl")) {
				params.setObject("auto_sl", "n");
			}
		}
	}

	/**如果不存在默认一个*/
	private void setTbResultDbData(DataRow params) {
		// An existing tb_result_db is left untouched, even a non-empty one from the caller.
		if (params.exists("tb_result_db")) {
			return;
		}
		params.setObject("tb_result_db", new DataTable());
	}

	/**Ty:工单物料转移*/
	private void getTyMoFristBtToDb(DataRow params, DataRow row) {
		// 有未回退的数据,直接回退该工单
		{
			// With no pending transfer the method returns and params gets no tb_result.
			DataTable bsMoTfHd = row.getObject("bs_mo_tf_hd", DataTable.class);
			if (bsMoTfHd.isEmpty()) {
				return;
			}

			/*
			 * org_code,mo_code,tf_type,mtrl_tf_type, tf_stat,tf_mo_stat
			 * ,is_rx_bind_k,is_rx_bind_c, mo_code_t
			 */
			// 仅有一条记录
			DataRow r1 = bsMoTfHd.get(0);
			// 校验MO
			{
				// The order checked here is params.mo_code, the transfer's target. Its mo_grp, not
				// that of the source order, selects the merge or no-merge report.
				DataRow in = new DataRowImpl();
				in.setObject("model_code", "bs_mo");
				in.setObject("org_code", params.getObject("org_code"));
				in.setObject("mo_code", params.getObject("mo_code"));
				in.setLong("check_type", 1);
				DataRow dataRow = checkHelper.checkData(in);

				DataRow temp = new DataRowImpl();
				// 组织代码
				temp.setObject("forg", r1.getObject("org_code"));
				// 更换工单
				temp.setObject("fm", r1.getObject("mo_code"));
				// 合成工单转移:mtrl_tf_type:2:合并
				temp.setObject("tfy", r1.getObject("mtrl_tf_type"));
				// 更换方式
				temp.setObject("ms", r1.getObject("tf_mo_stat"));
				// 是否驱动卡绑定
				temp.setObject("fk", r1.getObject("is_rx_bind_k"));
				// 是否驱动卡绑定
				temp.setObject("fc", r1.getObject("is_rx_bind_c"));

				// 可以为空
				if (r1.existsAndNotEmpty("mo_code_t")) {
					temp.setObject("tm", r1.getObject("mo_code_t"));
				}
				if (params.existsAndNotEmpty("this_t_qty")) {
					temp.setObject("this_t_qty", params.getObject("this_t_qty"));
				}

				// 不存在合成工单.需要重新构建
				if (dataRow.notExistsOrIsEmpty("mo_grp")) {
					// 工单无合成组-不能合成
					this.getTyNoMergeMoTfReport(temp);
				} else {
					// 获取合成工单明细出库和退料报表
					getTyMergeMoTfReport(temp);
				}
				// Only tb_result is copied back; the rerun's tb_result_db is not.
				params.setObject("tb_result", temp.getObject("tb_result"));
			}
		}
	}

	/**Ty:工单物料转移,通过中转工单获取原始工单,转移单头*/
	private void getTyMoFristBtHd(DataRow params, DataRow row) {
		// 获取该工单是作为更换工单存在,未完成的转移
		String sql = "select * \n" + //
				"from bs_mo_tf \n" + //
				"where mo_code_t=:mo_code and org_code=:org_code  \n" + //
				"and tf_stat=1 and mtrl_tf_type in(2,3)";
		// Selects transfers still open (tf_stat 1) with mtrl_tf_type 2 or 3 whose target order
		// mo_code_t is params.mo_code.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql, in);
		row.setObject("bs_mo_tf_hd", dts);
	}

	/**Ty:工单物料转移,通过中转工单获取原始工单,参数校验*/
	private void getTyMoFristBtParams(DataRow params) {
		// org_code:string:m:组织代码
		// mo_code:string:m:原始工单
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3);
	}

	/**判断lpn是否在领料信息中*/
	private boolean checkMoLpnLd(DataRow params, DataRowImpl b) {
		// Returns true when fm has no mes_mo_mtrl_ld record for the row's lpn_id, and false when
		// it has one or more.
		String sql = "select count(*) qty  " + //
				"from mes_mo_mtrl_ld where \n" + //
				"org_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id";

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("forg"));
		temp.setObject("mo_code", params.getObject("fm"));
		temp.setObject("lpn_id", b.getObject("lpn_id"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

		long qty = dataRow.getLong("qty");
		if (qty == 0) {
			return true;
		}
		return false;
	}

	/**转移替代物料替代关系判断,如果不符合删除*/
	private void mergeMoTfTmsTmSubDel(DataRowImpl tbReSultSub, DataRow params) {
		// Filters row.tb_tm_sub by mesp_0121. With 2, the list stays whole when no slot has a SKU
		// and no option of the material in tm_mn_opts has a SKU. Otherwise tb_tm_sub becomes a new
		// table: with 1 and no row SKU, only slots without a SKU go in; with 1 and a row SKU, only
		// slots with a SKU are checked. Checked slots stay if bsGetDiffSkuValue finds no
		// difference and, for is_led slots with bsp024 1, an option matches the row's SKU,
		// material and supplier.
		DataRow row = params.getObject("row", DataRow.class);

		// 如果是换料不走替代
		// 替代独立防呆
		DataTable tmMnOpts = row.getObject("tm_mn_opts", DataTable.class);
		DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);

		int mesp0121 = row.getInt("mesp_0121");
		// 默认替换
		boolean f1 = 2 == mesp0121;
		if (f1) {
			// 替代是否一品多料
			boolean f2 = true;
			if (tbTmSub.isNotEmpty()) {
				List<DataRowImpl> list = tbTmSub.stream().filter(b -> {
					return b.notExistsOrIsEmpty("sku_code");
				}).collect(Collectors.toList());
				if (list.size() != tbTmSub.size()) {
					f2 = false;
				}
			}

			/** 当前料号是否设了 选料表 是否同型号独立替换 */
			boolean f3 = true;
			if (tmMnOpts.isNotEmpty()) {
				DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"),
						"mtrl_code", true);
				if (list.isNotEmpty()) {
					List<DataRowImpl> list1 = list.stream().filter(b -> {
						return b.notExistsOrIsEmpty("sku_code");
					}).collect(Collectors.toList());
					if (list.size() != list1.size()) {
						f3 = false;
					}
				}
			}
			// 替换,并且不是一品多料,当前料号同型号可替换
			if (f1 && f2 && f3) {
				return;
			}
		}
		// 是否是拆 合发替换
		DataTable temp = new DataTable();
		// From here tb_tm_sub is the new table temp, while the local tbTmSub still refers to the
		// list being filtered.
		row.setObject("tb_tm_sub", temp);

		boolean d1 = 1 == mesp0121;
		// 拆替
		if (d1) {
			// 当前料号没有型号,不需要管.任何都能换.直接返回
			if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
				tbTmSub.forEach(b -> {
					if (b.notExistsOrIsEmpty("sku_code")) {
						temp.add(b);
					}
				});
				return;
			}

			// 当前料号有型号,替代为同型号或者没填型号料，无需校验
			DataTable tbTmsubTemps = new DataTable();
			tbTmSub.forEach(b -> {
				tbTmsubTemps.add(b);
				if (b.notExistsOrIsEmpty("sku_code")) {
					tbTmsubTemps.remove(b);
				}
			});
			// 全部删除了,直接中断
			if (tbTmsubTemps.isEmpty()) {
				return;
			}
			tbTmSub = tbTmsubTemps;
		}

		String skuCode = tbReSultSub.getString("sku_code");
		// 除了拆替和换替，其余确认填写正确型号.
		{
			// 获取tm工单选料信息,或者获取mp选料信息.
			{
				// Loads mn_opts_tm for params.tm unless row already holds a non-empty copy; the
				// is_led check reads it.
				queryMnOptsTm(params);
			}

			// 所有替代保留同型号的料
			tbTmSub.forEach(b -> {
				{
					DataRow inParams = DataRowImpl.create();
					// 组织代码
					inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
					// 物料代码
					inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
					// 替代料号型号
					inParams.setObject("ato_sku_code", b.getObject("sku_code"));
					// 本阶或分割后的型号
					inParams.setObject("afm_sku_code", skuCode);

					// Each slot is added first and removed again by any failed check, so only
					// slots that pass every test remain.
					temp.add(b);
					DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
					if (dataTable.isNotEmpty()) {
						temp.remove(b);
						return;
					}
				}
				// 如果是LED专用料,需要判断同BIN或者不存在BIN
				if ("y".equals(b.getString("is_led"))) {
					// bs_lpn_stock
					// 是否使用LED退料防呆:0-否;1-是
					// 替代料是LED专用料时做退料判断,是 ,1 否 2 原功能
					// 是否根据型号状态即SKU_STAT分判断LED退料:0-否；1-是
					// 改版选否原先LED功能
					int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
					if (bsp024Val == 1) {
						// 判断同LED BIN等级,如果为为补,则无需判断
						String sql = "select * from bs_lpn_stock where lpn_id  =:lpn_id ";
						DataRow temp11 = new DataRowImpl();
						temp11.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
						DataRow dataRow = masterDaoHelper.selectOne(sql, temp11);
						// 不存在,不走替代
						if (null == dataRow) {
							temp.remove(b);
							return;
						}
						// 当前LNP-BIN
						String supCode = dataRow.getString("sup_code");
						// 当前料号
						String mtrlCode = tbReSultSub.getString("mtrl_code");

						// mn options(tm)
						if (row.notExistsOrIsEmpty("mn_opts_tm")) {
							// 删除
							temp.remove(b);
							return;
						}

						DataTable mnOptsTm = row.getObject("mn_opts_tm", DataTable.class);
						if (mnOptsTm.isEmpty()) {
							// 删除
							temp.remove(b);
							return;
						}

						// 判断同物料同BIN,BIN存在的情况下
						List<DataRowImpl> sups = mnOptsTm.stream().filter(k -> {
							return skuCode.equals(k.getString("sku_code")) && mtrlCode.equals(k.getString("mtrl_code"))
									&& supCode.equals(k.getString("sup_code"));
						}).collect(Collectors.toList());

						if (sups.isEmpty()) {
							// 删除
							temp.remove(b);
							return;
						}
					}
				}
			});
		}
	}

	/**查询MN的选料,mn options(tm),编码必须唯一*/
	private void queryMnOptsTm(DataRow params) {
		// Caches all option rows of params.tm in row.mn_opts_tm. A non-empty cache is reused,
		// while an empty result is queried again on the next call.
		DataRow row = params.getObject("row", DataRow.class);

		if (row.existsAndNotEmpty("mn_opts_tm")) {
			return;
		}

		String sql = "select * from bs_mn_opts where org_code =:org_code and mn_code =:mn_code ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("forg"));
		temp.setObject("mn_code", params.getObject("tm"));
		DataTable dts = masterDaoHelper.select(sql, temp);

		row.setObject("mn_opts_tm", dts);
	}

	/**处理合成工单-目标工单tf_m_stat=3*/
	private void ngMergeMoTm(DataRow params, DataRow row) {
		// 包含了mp中未下发完
		ngMergeMoTmGetTmMp(params, row);

		// tm_mp was just loaded by ngMergeMoTmGetTmMp. Unlike mergeMoTm, every tf_m_stat 3 row is
		// added, because tm is the only possible target in this report.
		DataTable tbResult = params.getObject("tb_result", DataTable.class);
		DataTable tmMp = row.getObject("tm_mp", DataTable.class);

		DataTable tmMpSum = new DataTable();
		tmMpSum.addRows(tmMp.getRows());

		// 获取该目标工单未下发完的物料数据,0-0位置，可以看看替代关系
		tbResult.forEach(b -> {
			if (b.getInt("tf_m_stat") != 3) {
				return;
			}

			// 物料编码
			String mtrlCode = b.getString("mtrl_code");
			// 物料属性
			String mtrlSpcl = b.getString("mtrl_spcl");

			// m:目标机台代码
			String devCode = b.getString("dev_code_t");
			// m:目标插槽代码
			String posCode = b.getString("pos_code_t");
			// m:目标子插槽代码
			String subCode = b.getString("sub_code_t");

			String temp = mtrlCode + devCode + posCode + subCode;

			AtomicBoolean flag = new AtomicBoolean(true);
			tmMp.forEach(j -> {
				// 物料编码
				String mtrlCodej = j.getString("mtrl_code");
				String devCodej = j.getString("dev_code");
				String posCodej = j.getString("pos_code");
				String subCodej = j.getString("sub_code");
				String temp2 = mtrlCodej + devCodej + posCodej + subCodej;

				if (temp.equals(temp2)) {
					flag.set(false);
				}
			});

			if (flag.get()) {
				DataRowImpl temp1 = new DataRowImpl();
				temp1.setObject("mtrl_code", mtrlCode);
				temp1.setObject("mtrl_spcl", mtrlSpcl);
				temp1.setObject("dev_code", devCode);
				temp1.setObject("pos_code", posCode);
				temp1.setObject("sub_code", subCode);
				tmMpSum.add(temp1);
			}
		});

		row.remove("tm_mp");
		row.setObject("tm_mp", tmMpSum);

		// 如果没有例外
		if (params.notExists("tb_result_db")) {
			params.setObject("tb_result_db", new DataTable());
		}

		// tb_tm is the table ngMergeMoTfGetTbTm loaded for tm; it is still current because this
		// report has no group loop.
		DataTable tbTm = row.getObject("tb_tm", DataTable.class);

		tbTm.forEach(c -> {
			// 过滤主料
			if ("n".equals(c.getString("is_main"))) {
				return;
			}

			DataTable tbResultDb = params.getObject("tb_result_db", DataTable.class);

			// 主板和喷码板类型
			if (c.getInt("mtrl_spcl") == 4) {
				// 判断pcb tag,pcb_tag=0是可以使用,pcb_tag=1是不可以使用
				boolean flag = true;
				if (params.existsAndNotEmpty("tm")) {
					DataRow temp = new DataRowImpl();
					temp.setObject("aorg_code", params.getObject("forg"));
					temp.setObject("amo_code", params.getObject("tm"));
					DataRow dataRow = bsService.bsGetPcbCanUseTag(temp);
					if (dataRow.getInt("pcb_tag") == 1) {
						flag = false;
					}
				}
				// flag stays true unless tm gave pcb_tag 1, so a type 4 location is listed only
				// for pcb_tag 1 and only when tmMpSum holds no type 4 material.
				if ((ckTmMpPcb(params, tmMpSum) || flag)) {
					return;
				}
				tbResultDb.add(c);
			}
			// 辅料
			else if (c.getInt("mtrl_spcl") == 5) {
				// 判断 aux_tag=0是可以使用,aux_tag=1是不可以使用
				boolean flag = true;

				if (params.existsAndNotEmpty("tm")) {
					DataRow temp = new DataRowImpl();
					temp.setString("aorg_code", params.getString("forg"));
					temp.setString("amo_code", params.getString("tm"));
					DataRow auxRow = bsService.bsGetAuxCanUseTag(temp);
					// 控制开关是否使用中
					if (1 == auxRow.getInt("aux_tag")) {
						flag = false;
					}
				}

				if ((ckTmMpMa(c.getString("mtrl_code"), tmMpSum) || flag)) {
					return;
				}
				tbResultDb.add(c);
			} else {
				String devCode = c.getString("dev_code");
				String posCode = c.getString("pos_code");
				String subCode = c.getString("sub_code");

				String tempSrc = devCode + posCode + subCode;
				List<DataRowImpl> list = tmMpSum.stream().filter(k -> {
					String temp = k.getString("dev_code") + k.getString("pos_code") + k.getString("sub_code");
					return temp.equals(tempSrc);
				}).collect(Collectors.toList());
				// Matching is on location only, so a location already filled with a different
				// material is not listed.
				if (list.isEmpty()) {
					tbResultDb.add(c);
				}
			}
		});
	}

	/**如果存在uv胶料不对*/
	private boolean ckTmMpMa(String mtrlCode, DataTable tmMp) {
		// True when any tmMpSum row has exactly this material code.
		AtomicBoolean flag = new AtomicBoolean(false);
		tmMp.forEach(b -> {
			if (mtrlCode.equals(b.getString("mtrl_code"))) {
				flag.set(true);
			}
		});
		return flag.get();
	}

	/**如果存在pcb载具不对*/
	private boolean ckTmMpPcb(DataRow params, DataTable tmMp) {
		// True when any tmMpSum row's material has mtrl_spcl 4 in bs_mtrl. Every row costs one
		// checkData call, and the loop does not stop at the first hit.
		AtomicBoolean flag = new AtomicBoolean(false);
		tmMp.forEach(b -> {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mtrl");
			in.setString("org_code", params.getString("forg"));
			in.setString("mtrl_code", b.getString("mtrl_code"));
			in.setLong("check_type", 1);

			DataRow dataRow = checkHelper.checkData(in);

			if (4 == dataRow.getInt("mtrl_spcl")) {
				flag.set(true);
			}
		});
		return flag.get();
	}

	/**获取工单中的机台配置,用于和真正目标工单的物料进行对比*/
	private void ngMergeMoTmGetTmMp(DataRow params, DataRow row) {
		/**
		 * 需排除下列情况:已上料-LPN_MP_STAT=5; 排除：上料中lp=3,记录不存在数据中,特殊情况有可能连续转移多次。
		 */
		String sql = "select a.sub_code,a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code \n"
				+ "from bs_mn_lpn a\n"
				+ "where a.org_code=:forg and a.mn_code=:tm and a.lpn_mp_stat in(1,2) \n"
				+ "group by a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code,a.sub_code  \n"
				+ "union \n"
				+ "select a.sub_code,a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t from bs_mn_lpn a\n"
				+ "inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n"
				+ "inner join bs_dev_md_pos c on a.org_code=c.org_code and b.dmd_code=c.dmd_code and a.pos_code=c.pos_code\n"
				+ "where a.org_code=:forg and a.mn_code_t=:tm and  a.lpn_mp_stat =6 \n"
				+ "group by  a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t,a.sub_code";

		// The result becomes row.tm_mp, which ngMergeMoTm then extends with this report's own
		// targeted rows.
		DataRow in = new DataRowImpl();
		in.setObject("forg", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		DataTable dts = masterDaoHelper.select(sql, in);

		row.setObject("tm_mp", dts);
	}

	/**清楚原始工单数据*/
	private void ngMergeMoTagSysCle(DataRow params, DataRow row) {
		// 如果工单未封机
		DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
		String phaseCode = bsMoFmHd.getString("phase_code");
		String orgCode = bsMoFmHd.getString("org_code");
		// 如果工单封机时,不更新工单或者mn数据
		// 阶段参数：工单下机转备料时同步工业系统0-否；1-同步备料入库；2-工单还余留物料不同步备料入库(默认0否)
		String mesp0035 = "mesp0035";
		int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
		// Same gate as mergeMoTagSysCle: the quantity checks are skipped when mesp0035 is 2 or
		// when fns_mo_flg is not n.
		if (value35 != 2) {
			// 如果没有封工单
			if ("n".equals(params.getString("fns_mo_flg"))) {
				ngMergeMoFmMn(params, row);
				ngMergeMoFmQty(params, row);
				ngMergeMoFmLd(params, row);
				ngMergeMoFmBup(params, row);
				ngMergeMoFmTbResult(params, row);
			}
		}
	}

	/**原始工单清除remark*/
	private void ngMergeMoFmTbResult(DataRow params, DataRow row) {
		DataRow fmQty = row.getObject("fm_qty", DataRow.class);

		// thisQty works as in mergeMoFmTbResult. Example: p_qty 1000, t_qtys 900 and t_qty 200
		// give 700 with a tf_date, below 1000, so thisQty is 200; with t_qtys 1200 and t_qty 100
		// the dated 1100 covers 1000 and thisQty is 0.
		BigDecimal thisQtyTemp = null;

		// 如果还额够转移数
		if (NumberUtils.lessEqual(fmQty.getNumeric("p_qty"),
				NumberUtils.subtract(fmQty.getNumeric("t_qtys"), fmQty.getNumeric("t_qty")))) {
			thisQtyTemp = BigDecimal.ZERO;
		} else {
			thisQtyTemp = fmQty.getNumeric("t_qty");
		}

		if (params.existsAndNotEmpty("this_t_qty")) {
			thisQtyTemp = params.getNumeric("this_t_qty");
		}

		final BigDecimal thisQty = thisQtyTemp;
		// 删除更换mo中,余留物料明细,转为可上料
		DataTable tbResult = params.getObject("tb_result", DataTable.class);
		// 残留数据若物料还存在主线中置可替代 Y
		tbResult.forEach(b -> {
			// 无固定好料条码更换工单,换料不影响原工单的可替代状态
			if ("y".equals(b.getString("is_check_qty"))) {
				return;
			}

			// lpn
			ngMergeMoFmTbResultFmMnLd(params, row, b);

			if (params.exists("end")) {
				params.remove("end");
				if (NumberUtils.greater(thisQty, BigDecimal.ZERO)) {
					b.setObject("mp_stat_t", 0);
					b.setObject("is_check_qty", "y");
					// 未領料BOM删除!
					b.setObject("check_cause",
							messageHelper.getAsFormat("smt.msg.0900", new Object[] { b.getString("main_code") }));
				}
			} else {
				ngMergeMoFmTrThisQty(params, row, b, thisQty);
			}

		});
	}

    /**
     * Sets params.end when the row cannot be checked: main_code is empty, no fm_mn row has
     * mtrl_code equal to main_code, or fm_ld has no total for main_code. Any end left from before
     * is removed first, so the flag always reflects this row. Callers must remove it again,
     * because setPtOrPlList reads the same key.
     */
    private void ngMergeMoFmTbResultFmMnLd(DataRow params, DataRow temp, DataRowImpl tb) {
        if (params.exists("end")) {
            params.remove("end");
        }
        if (tb.existsAndIsEmpty("main_code")) {
            params.setObject("end", "y");
            return;
        }
        String main_code = tb.getString("main_code");
        DataTable fm_mn = temp.getObject("fm_mn", DataTable.class);
        List<DataRowImpl> mntrl = fm_mn.stream().filter(item -> main_code.equals(item.getString("mtrl_code")))
                .collect(Collectors.toList());
        if (mntrl.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        DataTable fm_ld = temp.getObject("fm_ld", DataTable.class);
        List<DataRowImpl> mtrl_ld = fm_ld.stream().filter(item -> main_code.equals(item.getString("main_code")))
                .collect(Collectors.toList());

        if (mtrl_ld.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
    }

    /**
     * Compares the row's main material issues with the need, dosage times thisQty. With mesp0035
     * 0, used_qty below the need flags 0901; otherwise a lpn_mp_stat 2 row goes to the fm_bup
     * check. With any other value, ld_qty below the need flags 0903; otherwise used_qty below it
     * flags 0901 for lpn_mp_stat 2 rows, and other lpn_mp_stat 2 rows go to the fm_bup check.
     * Example: dosage 2 and thisQty 150 need 300, so ld_qty 280 flags 0903.
     */
    private void ngMergeMoFmTrThisQty(DataRow params, DataRow temp, DataRowImpl tb, BigDecimal thisQty) {
        String main_code = tb.getString("main_code");
        DataTable fm_lds = temp.getObject("fm_ld", DataTable.class);
        DataTable fm_mns = temp.getObject("fm_mn", DataTable.class);
        // get(0) needs a match, which ngMergeMoFmTbResultFmMnLd has just confirmed for this
        // main_code in both tables.
        DataRowImpl fm_ld = fm_lds.stream().filter(item -> item.get("main_code").equals(main_code))
                .collect(Collectors.toList()).get(0);
        DataRowImpl fm_mn = fm_mns.stream().filter(item -> item.get("mtrl_code").equals(main_code))
                .collect(Collectors.toList()).get(0);
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        String phase_code = bshd.getString("phase_code");
        String forg = params.getString("forg");
        String wms035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(forg, phase_code, wms035, true);
        if (value35 == 0) {
            if (NumberUtils.less(fm_ld.getNumeric("used_qty"), NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty)))
                ngMergeMoFmTrThisQtyTwo(tb, fm_ld, fm_mn, main_code, thisQty);
            else {
                if (tb.getInt("lpn_mp_stat") == 2) {
                    ngMergeMoFmTrThisQtyThr(temp, tb);
                }
            }
        } else {
            if (NumberUtils.less(fm_ld.getNumeric("ld_qty"), NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty)))
                ngMergeMoFmTrThisQtyOne(tb, fm_ld, fm_mn, main_code, thisQty);
            else if (NumberUtils.less(fm_ld.getNumeric("used_qty"), NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty))
                    && tb.getInt("lpn_mp_stat") == 2)
                ngMergeMoFmTrThisQtyTwo(tb, fm_ld, fm_mn, main_code, thisQty);
            else if (tb.getInt("lpn_mp_stat") == 2)
                ngMergeMoFmTrThisQtyThr(temp, tb);
        }
    }

    /**
     * Flags a lpn_mp_stat 2 row when fm has an issue record with chkqty_stat 1 at the same main
     * material, device and position, and forces the check with is_check_force y. The message names
     * the lowest such lpn. getField throws if any of the three codes is empty.
     */
    private void ngMergeMoFmTrThisQtyThr(DataRow temp, DataRowImpl tb) {
        DataTable fm_bup = temp.getObject("fm_bup", DataTable.class);
        if (fm_bup.isEmpty())
            return;
        String tempSrc = getField(tb, "main_code") + getField(tb, "dev_code") + getField(tb, "pos_code");
        List<DataRowImpl> dataRows = fm_bup.stream().filter(item -> tempSrc.equals(getField(item, "main_code")
                + getField(item, "dev_code") + getField(item, "pos_code"))).collect(Collectors.toList());
        if (!dataRows.isEmpty()) {
            tb.setObject("mp_stat_t", 0);
            tb.setObject("is_check_qty", "y");
            tb.setObject("is_check_force", "y");
            String msg = messageHelper.getAsFormat("smt.msg.0902", dataRows.get(0).getObject("lpn"));
            tb.setObject("check_cause", msg);
        }
    }

    /**
     * Marks a used_qty shortfall; the message carries main_code, used_qty, the need, thisQty and
     * dosage in that order.
     */
    private void ngMergeMoFmTrThisQtyTwo(DataRowImpl tb, DataRowImpl fm_ld, DataRowImpl fm_mn, String main_code, BigDecimal thisQty) {
        tb.setObject("mp_stat_t", 0);
        tb.setObject("is_check_qty", "y");
        String msg = messageHelper.getAsFormat("smt.msg.0901", main_code, fm_ld.getNumeric("used_qty"),
                NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty), thisQty, fm_mn.getNumeric("dosage"));
        tb.setObject("check_cause", msg);
    }

    /**
     * Marks an ld_qty shortfall with the same message arguments as the used_qty case, but with
     * ld_qty in place of used_qty.
     */
    private void ngMergeMoFmTrThisQtyOne(DataRowImpl tb, DataRowImpl fm_ld, DataRowImpl fm_mn, String main_code, BigDecimal thisQty) {
        tb.setObject("mp_stat_t", 0);
        tb.setObject("is_check_qty", "y");
        String msg = messageHelper.getAsFormat("smt.msg.0903", main_code, fm_ld.getNumeric("ld_qty"),
                NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty), thisQty, fm_mn.getNumeric("dosage"));
        tb.setObject("check_cause", msg);
    }

    /**
     * Same query as mergeMoFmBup, stored as fm_bup.
     */
    private void ngMergeMoFmBup(DataRow params, DataRow temp) {
        String sql = "select main_code,dev_code,pos_code,min(lpn) lpn  \n" + "from mes_mo_mtrl_ld a where a.mo_code=:fm and a.org_code=:forg and chkqty_stat=1\n"
                + "group by a.main_code,a.dev_code,a.pos_code ";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        temp.setObject("fm_bup", dts);
    }

    /**
     * Same query as mergeMoFmLd, stored as fm_ld.
     */
    private void ngMergeMoFmLd(DataRow params, DataRow temp) {
        String sql = "select main_code,sum(case when a.ld_stat=3 then used_qty else ld_qty end) ld_qty,\n"
                + "sum(used_qty) used_qty from mes_mo_mtrl_ld a \n" + "where  a.mo_code=:fm  and a.org_code=:forg  and a.tf_code is null group by a.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        temp.setObject("fm_ld", dts);
    }

    /**
     * Same query as mergeMoFmQty; selectOne gives a single row even with no progress.
     */
    private void ngMergeMoFmQty(DataRow params, DataRow temp) {
        String sql = "select max(a.p_qty) p_qty,sum(b.t_qty) t_qtys,\n" + "sum(case when b.tf_date is null then b.t_qty else 0 end) t_qty from bs_mo a \n"
                + "left join bs_mo_prog b on a.mo_code=b.mo_code and a.org_code=b.org_code \n"
                + "where a.mo_code=:fm and a.org_code=:forg";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        temp.setObject("fm_qty", dataRow);
    }

    /**
     * Loads only mtrl_code and dosage of the main materials, which is all
     * ngMergeMoFmTbResultFmMnLd and ngMergeMoFmTrThisQty read.
     */
    private void ngMergeMoFmMn(DataRow params, DataRow temp) {
        String sql = "select  mtrl_code,a.dosage from bs_mn_mtrl a \n" + "where a.org_code=:forg and a.mn_code=:fm and a.is_main='y'";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        temp.setObject("fm_mn", dts);
    }

    /**
     * The first step sets tf_m_stat and collects temp_cds, and the second step uses temp_cds, so
     * the order matters.
     */
    private void ngMergeMoTbResults(DataRow params, DataRow temp) {
        ngMergeMoTbResultsEx(params, temp);
        ngMergeMoTbResultsNotEmpty(params, temp);
    }

    /**
     * Same binding test as mergeMoTbResultsNotEmpty, run once over all rows, since this report has
     * a single target order.
     */
    private void ngMergeMoTbResultsNotEmpty(DataRow params, DataRow temp) {
        if (temp.notExists("temp_cds"))
            return;
        DataTable temp_cds = temp.getObject("temp_cds", DataTable.class);
        if (temp_cds.isEmpty())
            return;
        DataTable tb_result = params.getObject("tb_result", DataTable.class);
        tb_result.forEach(tb -> {
            tb.getString("lpn");
            String tempSrc = tb.getString("dev_code") + tb.getString("pos_code") + tb.getString("sub_code");
            List<DataRowImpl> rows = temp_cds.stream().filter(item -> (getField(item, "dev_code") + getField(item, "pos_code") + getField(item, "sub_code")).equals(tempSrc))
                    .collect(Collectors.toList());
            boolean flag = false;
            boolean flag2 = false;
            if (rows.size() > 0) {
                if (StringUtils.isNotBlank(tb.getString("pos_type")) && StringUtils.isNotBlank(tb.getString("pos_type_t"))) {
                    if (tb.getInt("pos_type") == tb.getInt("pos_type_t"))
                        flag = true;
                }
                if (flag) {
                    if (StringUtils.equals(tb.getString("pos_code"), tb.getString("pos_code_t")))
                        flag2 = true;
                    if (StringUtils.isNotBlank(tb.getString("pos_code")) && StringUtils.isNotBlank(tb.getString("pos_code_t"))) {
                        String txxb = tb.getString("pos_code");
                        String syz = tb.getString("pos_code_t");
                        // Both codes ending in a dash count as a match; this needs its own test
                        // because split drops the trailing empty part.
                        if (syz.contains("-") && txxb.contains("-"))
                            if (((txxb.length() - 1) == txxb.lastIndexOf("-")) && ((syz.length() - 1) == syz.lastIndexOf("-")))
                                flag2 = true;
                        String[] split1 = txxb.split("-");
                        String[] split2 = syz.split("-");
                        if (split1.length > 0 && split2.length > 0 && split1[split1.length - 1].equals(split2[split2.length - 1]) && (syz.contains("-") || txxb.contains("-")))
                            if (syz.substring(syz.length() - 1).equals(txxb.substring(txxb.length() - 1)))
                                flag2 = true;
                    }
                }
            }
            if (rows.size() > 0 && flag && flag2) {
                tb.setObject("is_auto_bind", "y");
                if ("y".equals(params.getString("auto_sl")) && tb.getInt("lpn_mp_stat") == 2) {
                    BigDecimal remain_qty = tb.getNumeric("remain_qty");
                    if (NumberUtils.greater(remain_qty, BigDecimal.ZERO)) {
                        String[] fs = new String[] { "pl_code_t", "pl_code", "dev_code_t", "dev_code", "pos_code_t", "pos_code" };
                        boolean existss = isExistss(tb, fs);
                        if (existss) {
                            if (StringUtils.equals(tb.getString("pl_code_t"), tb.getString("pl_code"))
                                    && StringUtils.equals(tb.getString("dev_code_t"), tb.getString("dev_code"))
                                    && StringUtils.equals(tb.getString("pos_code_t"), tb.getString("pos_code"))
                                    && StringUtils.equals(tb.getString("sub_code_t"), tb.getString("sub_code"))) {
                                tb.setObject("mp_stat_t", 2);
                                tb.setObject("auto_sl", "y");
                            }
                        }
                    }
                }
                temp_cds.remove(rows.get(0));
            }
        });
    }

    /**
     * Decides tf_m_stat for each row after target assignment. Qualifying is_rc rows get 1. Rows
     * without a target get 1 or 2 by tfy, with tb_bk materials forced to 1 and target fields
     * cleared. Type 4 or 5 materials also get 1 or 2 unless tm gives pcb_tag or aux_tag 1. All
     * remaining rows get 3, and those not marked is_bind n may enter temp_cds.
     */
    private void ngMergeMoTbResultsEx(DataRow params, DataRow temp) {
        DataTable tb_result = params.getObject("tb_result", DataTable.class);
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        tb_result.forEach(tb -> {
            BigDecimal remain_qty = tb.getNumeric("remain_qty");
            if (NumberUtils.less(remain_qty, BigDecimal.ZERO)) {
                tb.setObject("is_check_qty", "y");
                tb.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }
            boolean f1 = "y".equals(tb.getString("is_rc"));
            boolean f2 = 0 == bshd.getInt("mo_type") || 3 == bshd.getInt("mo_type");
            boolean f3 = 2 == bshd.getInt("mo_type") && !bshd.getString("prod_code").equals(tb.getString("mtrl_code")) && tb.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bshd.getInt("mo_type") && !bshd.getString("prod_code").equals(tb.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) {
                tb.setObject("tf_m_stat", 1);
                return;
            }
            // Target fields were set to empty strings by ngMergeMoTfGetTbResult, so every row that
            // addAlist did not fill lands here.
            if (tb.existsAndIsEmpty("mn_code_t")) {
                if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                    tb.setObject("tf_m_stat", 1);
                } else {
                    tb.setObject("tf_m_stat", 2);
                }
                if (temp.exists("tb_bk")) {
                    DataTable tb_bk = temp.getObject("tb_bk", DataTable.class);
                    if (tb_bk.isNotEmpty()) {
                        String mtrl_code = tb.getString("mtrl_code");
                        List<DataRowImpl> mtrl_bks = tb_bk.stream().filter(item -> mtrl_code.equals(item.getString("mtrl_code")))
                                .collect(Collectors.toList());
                        if (mtrl_bks.size() > 0) {
                            tb.setObject("tf_m_stat", 1);
                        }
                    }
                }
                tb.setNull("mn_code_t");
                tb.setNull("mo_code_t");
                tb.setNull("wp_code_t");
                tb.setNull("pl_code_t");
                tb.setNull("dev_code_t");
                tb.setNull("sub_code_t");
                tb.setNull("pos_code_t");
                tb.setObject("pos_type_t", 0);
                return;
            }
            // Only the type 4 test is guarded by existsAndNotEmpty; the type 5 test reads
            // mtrl_spcl directly.
            if (tb.existsAndNotEmpty("mtrl_spcl") && 4 == tb.getInt("mtrl_spcl")) {
                boolean flag = true;
                if (params.existsAndNotEmpty("tm")) {
                    DataRow temps = new DataRowImpl();
                    temps.setObject("aorg_code", params.getObject("forg"));
                    temps.setObject("amo_code", params.getObject("tm"));
                    DataRow dataRow = bsService.bsGetPcbCanUseTag(temps);
                    if (dataRow.getInt("pcb_tag") == 1) {
                        flag = false;
                    }
                }
                if (params.notExistsOrIsEmpty("tm") || flag) {
                    if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                        tb.setObject("tf_m_stat", 1);
                    } else {
                        tb.setObject("tf_m_stat", 2);
                    }
                    return;
                }
            } else if (tb.getInt("mtrl_spcl") == 5) {
                boolean flag = true;
                if (params.existsAndNotEmpty("tm")) {
                    DataRow temps = new DataRowImpl();
                    temps.setString("aorg_code", params.getString("forg"));
                    temps.setString("amo_code", params.getString("tm"));
                    DataRow auxRow = bsService.bsGetAuxCanUseTag(temps);
                    if (1 == auxRow.getInt("aux_tag")) {
                        flag = false;
                    }
                }
                if (params.notExistsOrIsEmpty("tm") || flag) {
                    if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                        tb.setObject("tf_m_stat", 1);
                    } else {
                        tb.setObject("tf_m_stat", 2);
                    }
                    return;
                }
            }
            tb.setObject("tf_m_stat", 3);

            // Rows with is_bind missing or empty still go on to temp_cds; only an explicit n stops
            // them, while the group report requires y.
            if (tb.existsAndNotEmpty("is_bind") && "n".equals(tb.getString("is_bind")))
                return;
            ngMergeMoTbResultsTempCds(params, temp, tb);
        });
    }

    /**
     * Collects only when tfy is 2 or 3 and fc is n.
     */
    private void ngMergeMoTbResultsTempCds(DataRow params, DataRow temp, DataRowImpl tb) {
        if (2 == params.getInt("tfy") && "n".equals(params.getString("fc"))) {
            ngMergeMoTbResultsTempCdsAdd(temp, tb);
        }
        if (3 == params.getInt("tfy") && "n".equals(params.getString("fc"))) {
            ngMergeMoTbResultsTempCdsAdd(temp, tb);
        }
    }

    /**
     * Works like mergeMoTbResultsTempCdsAdd, keyed on dev_code+pos_code, but getField throws when
     * an existing entry lacks either code.
     */
    private void ngMergeMoTbResultsTempCdsAdd(DataRow temp, DataRowImpl tb) {
        if (temp.notExists("temp_cds"))
            temp.setObject("temp_cds", new DataTable());
        DataTable temp_cds = temp.getObject("temp_cds", DataTable.class);
        if (temp_cds.isEmpty()) {
            temp_cds.add(tb);
            return;
        }
        String tempSrc = tb.getString("dev_code") + tb.getString("pos_code");
        List<DataRowImpl> rows = temp_cds.stream().filter(item -> (getField(item, "dev_code") + getField(item, "pos_code")).equals(tempSrc))
                .collect(Collectors.toList());
        if (rows.isEmpty()) {
            temp_cds.add(tb);
        }
    }

    /**
     * Returns the field as a string, or throws common.column.value.is.null naming the field when
     * it is missing or empty, so a blank key part stops the report instead of being joined into a
     * key.
     */
    private String getField(DataRow params, String field) {
        if (params.existsAndNotEmpty(field)) {
            return params.getString(field);
        }
        throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn(field)));
    }

    /**
     * Changes a row with tf_m_stat 1 or 3 to 2 and clears its quantity flag and cause when fm's
     * cal_res_type is 2, wp_array is given, and the work-process query returns any row at all,
     * whatever its wp_stat. The query binds wp_array and wu_array as lists for its in clauses.
     */
    private void ngMergeMoCrtWpArray(DataRow params, DataRow temp, DataRowImpl tb) {
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        if (bshd.getInt("cal_res_type") != 2)
            return;
        if (!params.exists("wp_array") || !params.existsAndNotEmpty("wp_array"))
            return;
        if (tb.getInt("tf_m_stat") != 1 && tb.getInt("tf_m_stat") != 3)
            return;
        String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and \n"
                + "(a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) and b.wu_code not in (:wu_array))  then 1 else 0 end) wp_stat  \n"
                + "from (select mtrl_code,wp_code  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n"
                + "  inner join (\n" + "select wp_code,wp_stat,wu_code \n"
                + "from (select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id, b.wu_code \n"
                + "order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n" + "from bs_mo a \n"
                + "      inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                + "      inner join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
                + "    where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n"
                + "    ) x where rw=1 \n" + "  ) b on a.wp_code=b.wp_code   group by mtrl_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", tb.getObject("org_code"));
        in.setObject("mo_code", tb.getObject("mo_code"));
        in.setObject("wp_array", params.getObject("wp_array"));
        in.setObject("wu_array", params.getObject("wu_array"));
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            return;
        }
        tb.setObject("tf_m_stat", 2);
        tb.setObject("is_check_qty", "n");
        tb.setObject("check_cause", "");
    }

    /**
     * Reads phase parameters wmsp0007, wmsp0008 and wmsp0009 as strings for fm's phase into
     * row.cr; tbResultMtrlLev picks one of them by the material's mtrl_lev.
     */
    private void ngMergeMoTfCkCr(DataRow params, DataRow temp) {
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        String phase_code = bshd.getString("phase_code");
        String forg = params.getString("forg");
        String wmsp0007 = "wmsp0007";
        String wmsp0008 = "wmsp0008";
        String wmsp0009 = "wmsp0009";
        String value7 = bsPhasePrmService.getString(forg, phase_code, wmsp0007, false);
        String value8 = bsPhasePrmService.getString(forg, phase_code, wmsp0008, false);
        String value9 = bsPhasePrmService.getString(forg, phase_code, wmsp0009, false);

        DataRow cr = new DataRowImpl();
        cr.setObject(wmsp0007, value7);
        cr.setObject(wmsp0008, value8);
        cr.setObject(wmsp0009, value9);

        temp.setObject("cr", cr);
    }

  /**
   * Loads tb_bk and tb_tm. For tfy other than 1 and 4 it then loads tm_mn and tm_mn_opts, assigns
   * target slots and sets auto_sl. With tfy 1 or 4 no row gets a target, so ngMergeMoTbResultsEx
   * gives every row 1 or 2.
   */
  private void ngMergeMoTfCkTbTm(DataRow params, DataRow row) {
    ngMergeMoTfGetTbBk(params, row);
    ngMergeMoTfGetTbTm(params, row);
    if (1 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
      return;
    }
    ngMergeMoTfGetTmMn(params, row);
    ngMergeMoTfGetTmMnOpts(params, row);
    ngMergeMoTfTbTmTbResult(params, row);
    // smt_mo_rel
    ngMergeMoTfSmtMoRel(params, row);
  }

  /**
   * Same option query as mergeMoTfGetTmMnOpts, bound to params.tm.
   */
  private void ngMergeMoTfGetTmMnOpts(DataRow params, DataRow row) {
    String orgCode = params.getString("forg");
    String sql = "select mtrl_code,sku_code,sup_code  \n"
        + "from bs_mn_opts \n"
        + "where org_code=:org_code and mn_code=:tm \n"
        + "and sku_mn_qty>0 and sku_code is not null ";
    DataRow in = new DataRowImpl();
    in.setObject("tm", params.getObject("tm"));
    in.setObject("org_code", orgCode);
    DataTable dts = masterDaoHelper.select(sql, in);
    row.setObject("tm_mn_opts", dts);
  }

  /**
   * Sets auto_sl y when fm has a smt_mo_rel record. Otherwise it applies the same p_qty and
   * overlap-rate test as mergeMoTfTmsTmAlistAutoSl, but leaves auto_sl unchanged (n by default)
   * when the test fails.
   */
  private void ngMergeMoTfSmtMoRel(DataRow params, DataRow row) {
    DataRow in = new DataRowImpl();
    in.setString("model_code", "smt_mo_rel");
    in.setObject("org_code", params.getObject("forg"));
    in.setObject("mo_code", params.getObject("fm"));
    // check_type 0 is used together with a null test, so a missing relation falls through to the
    // quantity rule.
    in.setLong("check_type", 0L);
    DataRow dataRow = checkHelper.checkData(in);
    if (null != dataRow) {
      params.setObject("auto_sl", "y");
      return;
    }
    // p_qty control
    DataRow bsMoTmHd = row.getObject("bs_mo_tm_hd", DataRow.class);
    DataRow bsPhaseFmHd = row.getObject("bs_phase_fm_hd", DataRow.class);
    BigDecimal pQty = bsMoTmHd.getNumeric("p_qty");
    int bsp032 = bsPhasePrmService.getInt(bsPhaseFmHd.getString("org_code"),
        bsPhaseFmHd.getString("phase_code"), "mesp0032",
        true);
    if (NumberUtils.lessEqual(pQty, bsp032)) {
      BigDecimal bsp031 = bsPhasePrmService.getNumeric(bsPhaseFmHd.getString("org_code"),
          bsPhaseFmHd.getString("phase_code"), "mesp0031",
          true);
      BigDecimal tempRate = null;
      DataRow rate = getAnalystReMoData(params);
      if (null == rate) {
        tempRate = BigDecimal.ZERO;
      } else {
        tempRate = rate.getNumeric("mes_mtrl_pos_rate");
      }
      if (NumberUtils.greaterEqual(tempRate, bsp031)) {
        params.setObject("auto_sl", "y");
      }
    }
  }

  /**
   * Returns the ds_tj_mo row for tm from a fresh candidate analysis of fm, or null when the
   * analysis produced no candidates or tm is not among them. It first maps forg, fm and ms onto
   * org_code, mo_code and tf_mo_stat in the same params, so it can run on report params.
   */
  private DataRow getAnalystReMoData(DataRow params) {
    // 参数
    setAnalystReMoData(params);
    // 取数
    smtAnalystReMoData(params);
    if (params.notExists("ds_tj_mo")) {
      return null;
    }
    DataTable dsTfMo = params.getObject("ds_tj_mo", DataTable.class);
    if (dsTfMo.isEmpty()) {
      return null;
    }
    DataRow t = null;
    // The loop does not stop at a match, so the last row whose mo_code is tm is returned.
    for (int i = 0; i < dsTfMo.size(); i++) {
      DataRow dataRow = dsTfMo.get(i);
      if (dataRow.getString("mo_code").equals(params.getString("tm"))) {
        t = dataRow;
      }
    }
    return t;
  }

  /**
   * 分析调换车
   *
   * @param params
   */
  private void smtAnalystReMoData(DataRow params) {
    // row 分析 调换车 参数
    DataRow row = new DataRowImpl();
    // 新车，新车料位，旧车料位，旧车料号，旧车有效工站料号
    analystReMoDataParams(params);
    // 调换车，取明细
    analystReGetMo(params, row);
    // 新车
    smtAnalystReDsNewMo(params, row);
    // 旧车料位
    smtAnalystReDsOldMoLoc(params, row);
    // 新车料位
    smtAnalystReDsNewMoLoc(params, row);
    // When the candidate list or a location table is missing, the analysis ends quietly, and
    // getAnalystReMoData returns null instead of the exception analystReMoData would throw.
    if (row.notExists("ds_new_mo") || row.notExists("ds_old_mo_loc")
        || row.notExists("ds_new_mo_loc")) {
      return;
    }
    // 旧车料号
    analystReDsOldMtrl(row);
    // 旧车有效工站料号
    analystReDsOldWpMtrl(row);
    smtAnalystReForDsNewMo(params, row);
  }

  /**
   * Scores each candidate as analystReForDsNewMo does, but returns without error when none passes
   * and then does not write ds_tj_mo to params.
   */
  private void smtAnalystReForDsNewMo(DataRow params, DataRow row) {
    DataTable dts = row.getObject("ds_new_mo", DataTable.class);
    dts.forEach(b -> {
      // new_mo_code selects the candidate's rows in analystReForDsNewOneLoc; the rate keys in row
      // are overwritten for each candidate.
      row.setObject("new_mo_code", b.getObject("mo_code"));
      // 新车料位
      analystReForDsNewOneLoc(row);
      // 保留料号
      analystReForDsNewMtrl(row);
      // 保留料数量
      analystReForNewNum(row);
      // 调换程度
      analystReForMtrlRate(row);
      analystReForDsNewPosMtrl(row);
      // pos_mtrl_control
      analystReForNewPosNum(row);
      // 工站占比
      analystReForMtrlWpRate(row);
      // 本地设定
      getLocalPrmData(row);
      // 判定
      // 完全调换
      analystReForIsTfMoStat(params, row);
      if (row.exists("end")) {
        row.remove("end");
      } else {
        // 不调换
        analystReForNotTfMoStat(params, row);
        if (row.exists("end")) {
          row.remove("end");
        } else {
          // 后续处理
          analystReForDsTjMo(row, b);
        }
      }
    });
    if (row.notExists("ds_tj_mo")) {
      return;
    }
    DataTable dsTjMo = row.getObject("ds_tj_mo", DataTable.class);
    // Sorted by mes_tj_rate in descending order before being stored in params.
    List<DataRowImpl> datas =
        dsTjMo.stream()
            .sorted(Comparator.comparing(j -> j.getNumeric("mes_tj_rate"), Comparator.reverseOrder()))
            .collect(Collectors.toList());
    DataTable temps = new DataTable();
    temps.addRows(datas);
    params.setObject("ds_tj_mo", temps);
  }

  /**
   * Loads the material locations of the candidate orders with the filters of analystReDsNewMoLoc,
   * except that the planned-date window applies only without tm.
   */
  private void smtAnalystReDsNewMoLoc(DataRow params, DataRow row) {
    DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
    // mo_sched sub
    setPtOrPlList(params);
    List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
    List<String> plList = (List<String>) params.getObject("pl_list", List.class);
    DataRow in = new DataRowImpl();
    in.setObject("org_code", bsMoHd.getObject("org_code"));
    in.setObject("mo_code", bsMoHd.getObject("mo_code"));
    in.setObject("phase_code", bsMoHd.getObject("phase_code"));
    in.setObject("created_date",
        CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    in.setObject("is_prochk", "y");
    in.setObject("is_cancel", "n");
    String sql = "with tmp_newmo as (\n"
        + "select a.mo_code,a.org_code  \n"
        + "from bs_mo a\n"
        + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
        + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
        + "where a.mo_type in (0,3) \n"
        + "  and a.mo_stat in (1,2,5)\n"
        + "  and a.phase_code=:phase_code  \n"
        + "  and a.is_prochk=:is_prochk  \n"
        + "  and a.include_pos=1   and a.is_cancel=:is_cancel  \n"
        + "  and a.mo_code<>:mo_code \n"
        + "  and a.org_code=:org_code \n"
        + "  and a.created_date >:created_date  ";
    if (!ptList.isEmpty()) {
      sql += " and a.pt_code in (:pt_list) ";
      in.setObject("pt_list", ptList);
    }
    if (!plList.isEmpty()) {
      sql += " and b.pl_code in (:pl_list) ";
      in.setObject("pl_list", plList);
    }

    // Without tm the schedule window bounds the candidates; with tm the window is left out, so tm
    // is found whatever its dates.
    if (params.notExistsOrIsEmpty("tm")) {
      sql += " and b.pbdate between :start and :end ";

      in.setObject("start", params.getObject("init_pbdate"));
      in.setObject("end", params.getObject("init_pedate"));
    }

    if (bsMoHd.existsAndNotEmpty("mo_grp")) {
      sql += " and a.mo_grp = :mo_grp";
      in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
    } else {
      sql += " and a.mo_grp is null";
    }

    if (params.existsAndNotEmpty("cust_code")) {
      sql += " and a.cust_code = :cust_code";
      in.setObject("cust_code", params.getObject("cust_code"));
    }
    sql +=
        " )"
            + "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
            + "   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
            + "from bs_mo_mtrlloc a \n   inner join bs_mtrl b on a.mtrl_code=b.mtrl_code "
            + "and a.org_code=b.org_code\n"
            + "where a.org_code=:org_code \n"
            + "and b.mtrl_spcl in (1,4,5) ";
    String temp =
        " and exists(select 1 from tmp_newmo y "
            + "where a.org_code=y.org_code and a.mo_code=y.mo_code) and exists("
            + "select 1 from bs_mn_mtrl x where a.org_code=x.org_code "
            + "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code";
    // With bsp0001 0 a BOM row also needs tn_qty above zero; otherwise any BOM row for the
    // material qualifies.
    int bsp0001 =
        bsPhasePrmService.getInt(params.getString("org_code"),
            bsMoHd.getString("phase_code"), "bsp0001",
            true);
    if (0 == bsp0001) {
      temp += " and x.tn_qty>0 ";
    }
    temp += " ) ";
    sql += temp;
    DataTable dts = masterDaoHelper.select(sql, in);
    if (dts.isEmpty()) {
      return;
    }
    // With tm only tm's rows are kept. If tm failed the filters the stored table is empty, and its
    // overlap rates come out as zero.
    if (params.existsAndNotEmpty("tm")) {
      DataTable dtsTemps = new DataTable();
      if (dts.isNotEmpty()) {
        List<DataRowImpl> list = dts.stream()
            .filter(b -> params.getString("tm").equals(b.getString("mo_code"))).collect(
                Collectors.toList());
        dtsTemps.addRows(list);
      }
      row.setObject("ds_new_mo_loc", dtsTemps);
    } else {
      row.setObject("ds_new_mo_loc", dts);
    }
  }

  /**
   * The old order's distinct locations of type 1, 4 and 5 materials that are in its BOM, with
   * tn_qty above zero when bsp0001 is 0. Nothing is stored when no such location exists.
   */
  private void smtAnalystReDsOldMoLoc(DataRow params, DataRow row) {
    DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
    String sql =
        "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
            + " case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
            + "from bs_mo_mtrlloc a \n"
            + " inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n"
            + "where a.org_code=:org_code \n"
            + "and a.mo_code =:mo_code \n"
            + "and b.mtrl_spcl in (1,4,5)";
    String temp =
        " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code "
            + "\nand a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";

    int bsp0001 =
        bsPhasePrmService.getInt(params.getString("org_code"),
            bsMoHd.getString("phase_code"), "bsp0001",
            true);
    if (0 == bsp0001) {
      temp =
          " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
    }
    DataRow in = new DataRowImpl();
    in.setObject("org_code", bsMoHd.getObject("org_code"));
    in.setObject("mo_code", bsMoHd.getObject("mo_code"));
    sql += temp;
    DataTable dts = masterDaoHelper.select(sql, in);
    if (dts.isEmpty()) {
      return;
    }
    row.setObject("ds_old_mo_loc", dts);
  }

  /**
   * With tm, the only candidate is tm itself, loaded without any status, phase or date filter.
   * Without tm, candidates are found as in analystReDsNewMo, and an empty result leaves ds_new_mo
   * unset.
   */
  private void smtAnalystReDsNewMo(DataRow params, DataRow row) {
    DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
    if (params.existsAndNotEmpty("tm")) {
      String sql =
          "select cast (0 as numeric(10,2)) tj_rate,\n"
              + "cast(0 as numeric(10, 2))  mtrl_rate,\n"
              + "cast(0 as numeric(10, 2))  mtrl_wp_rate,\n"
              + "cast(1 as numeric(4))  tj_mtrl_tf_type,\n"
              + "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n"
              + "from bs_mo a\n"
              + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
              + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
              + "where a.org_code =:org_code  and a.mo_code =:mo_code \n"
              + "order by b.pbdate\n";
      DataRow temp = new DataRowImpl();
      temp.addAll(bsMoHd, "org_code");
      temp.setObject("mo_code", params.getObject("tm"));
      DataTable dts = masterDaoHelper.select(sql, temp);
      row.setObject("ds_new_mo", dts);
    } else {
      // mo_sched sub
      setPtOrPlList(params);
      List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
      List<String> plList = (List<String>) params.getObject("pl_list", List.class);
      String sql =
          "select a.mo_type,cast (0 as numeric(10,2)) mes_tj_rate,\n"
              + "cast(0 as numeric(10, 2))  mes_mtrl_rate,\n"
              + "cast(0 as numeric(10, 2))  mes_mtrl_pos_rate,\n"
              + "cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n"
              + "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n"
              + ",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n"
              + "from bs_mo a\n"
              + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
              + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
              + "where a.mo_type in (0,3) \n"
              + "  and a.mo_stat in (1,2,5) \n"
              + "  and a.phase_code=:phase_code \n"
              + "  and a.is_prochk=:is_prochk \n"
              + "  and a.include_pos=1   and a.is_cancel=:is_cancel\n"
              + "  and a.mo_code<>:mo_code\n"
              + "  and a.org_code=:org_code\n"
              + "  and b.pbdate between :start and :end\n"
              + "  and a.created_date >:created_date";
      DataRow in = new DataRowImpl();
      in.setObject("org_code", bsMoHd.getObject("org_code"));
      in.setObject("mo_code", bsMoHd.getObject("mo_code"));
      in.setObject("phase_code", bsMoHd.getObject("phase_code"));
      in.setObject("created_date",
          CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
      in.setObject("start", params.getObject("init_pbdate"));
      in.setObject("end", params.getObject("init_pedate"));
      in.setObject("is_prochk", "y");
      in.setObject("is_cancel", "n");
      if (!ptList.isEmpty()) {
        sql += " and a.pt_code in (:pt_list) ";
        in.setObject("pt_list", ptList);
      }
      if (!plList.isEmpty()) {
        sql += " and b.pl_code in (:pl_list) ";
        in.setObject("pl_list", plList);
      }
      if (bsMoHd.existsAndNotEmpty("mo_grp")) {
        sql += " and a.mo_grp = :mo_grp";
        in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
      } else {
        sql += " and a.mo_grp is null";
      }

      if (params.existsAndNotEmpty("cust_code")) {
        sql += " and a.cust_code = :cust_code";
        in.setObject("cust_code", params.getObject("cust_code"));
      }
      sql += " order by b.pbdate ";
      DataTable dts = masterDaoHelper.select(sql, in);
      if (dts.isEmpty()) {
        return;
      }
      row.setObject("ds_new_mo", dts);
    }
  }

  /**
   * Maps the report keys onto the names the analysis checks expect, then fills pt_list, pl_list,
   * init_pbdate and init_pedate; analystReMoDataParams inside smtAnalystReMoData requires all of
   * them.
   */
  private void setAnalystReMoData(DataRow params) {
    params.setObject("org_code", params.getObject("forg"));
    params.setObject("mo_code", params.getObject("fm"));
    params.setObject("tf_mo_stat", params.getObject("ms"));
    setPtOrPlList(params);
    setArGetData(params);
    setAnalystReMoDataGetDate(params);
  }

  /**
   * Makes sure params.row exists and holds fm's schedule header. In the reports mergeMoData or
   * ngMergeMoData already set it, so no extra lookup runs.
   */
  private void setArGetData(DataRow params) {
    if (params.notExists("row")) {
      params.setObject("row", DataRowImpl.create());
    }
    DataRow row = params.getObject("row", DataRow.class);
    if (row.notExists("mo_sched_hd")) {
      DataRow in = new DataRowImpl();
      in.setString("model_code", "bs_mo_sched");
      in.setObject("org_code", params.getObject("forg"));
      in.setObject("mo_code", params.getObject("fm"));
      in.setLong("check_type", 1L);
      DataRow dataRow = checkHelper.checkData(in);
      row.setObject("mo_sched_hd", dataRow);
    }
  }

  /**
   * The candidate date window defaults to fm's scheduled pbdate and pedate; init_pbdate_re and
   * init_pedate_re override each bound separately.
   */
  private void setAnalystReMoDataGetDate(DataRow params) {
    DataRow row = params.getObject("row", DataRow.class);
    DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
    if (params.notExistsOrIsEmpty("init_pbdate_re")) {
      params.setObject("init_pbdate", moSchedHd.getObject("pbdate"));
    } else {
      params.setObject("init_pbdate", params.getObject("init_pbdate_re"));
    }
    if (params.notExistsOrIsEmpty("init_pedate_re")) {
      params.setObject("init_pedate", moSchedHd.getObject("pedate"));
    } else {
      params.setObject("init_pedate", params.getObject("init_pedate_re"));
    }
  }

  /**
   * Loads the scoring thresholds and weights saved for the current user under the fixed code
   * smt1150.001, parsed from JSON. Without a saved row it uses 60 and 40 as material and location
   * thresholds with weight 0.5 each, for both the comp and the stop sets. It runs one query per
   * candidate, since it is called inside the candidate loop.
   */
  private void getLocalPrmData(DataRow row) {
    String sql =
        "select global_id,local_prm_value  from bs_local_prm "
            + "where user_code =:user_code and local_prm_code =:local_prm_code ";
    DataRow in = new DataRowImpl();
    in.setObject("user_code", requestHelper.getUser().getUserCode());
    in.setObject("local_prm_code", "smt1150.001");
    DataRow dataRow = masterDaoHelper.selectOne(sql, in);
    if (null == dataRow) {
      DataRow temp = new DataRowImpl();
      temp.setObject("comp_mtrl_rate", 60);
      temp.setObject("comp_mtrl_seq", 0.5);
      temp.setObject("comp_mtrl_pos_rate", 40);
      temp.setObject("comp_mtrl_pos_seq", 0.5);
      temp.setObject("stop_mtrl_rate", 60);
      temp.setObject("stop_mtrl_seq", 0.5);
      temp.setObject("stop_mtrl_pos_rate", 40);
      temp.setObject("stop_mtrl_pos_seq", 0.5);
      row.setObject("prm_data", temp);
    } else {
      DataRowImpl temp =
          CoreUtils.jsonToObject(dataRow.getString("local_prm_value"), DataRowImpl.class);
      row.setObject("prm_data", temp);
    }
  }

  // tb_result
  private void ngMergeMoTfTbTmTbResult(DataRow params, DataRow row) {
    // Gives each tb_result row a target slot on tm. A row is skipped when the cr parameter for its
    // mtrl_lev does not allow it, when its material is not in tm_mn or is in tb_bk, or when
    // tbResultTactics forbids merging. Otherwise its candidate slots are gathered and one is
    // chosen. alist starts empty and collects the slots handed out.
    DataTable tbResult = params.getObject("tb_result", DataTable.class);
    if (tbResult.isEmpty()) {
      return;
    }
    DataTable alist = new DataTable();
    row.setObject("alist", alist);
    tbResult.forEach(
        tbReSultSub -> {
          // 获取主副料号
          tbResultGetMtrl(tbReSultSub, row);
          // tbResultGetMtrl has just left bs_mtrl_result_hd in row for this check.
          tbResultMtrlLev(row);
          if (row.exists("end")) {
            row.remove("end");
            return;
          }
          // 判断是否调拨领料
          tbResultIsTmMnNotTbBk(tbReSultSub, row);
          if (row.exists("end")) {
            row.remove("end");
            return;
          }
          // 生成策略
          tbResultTactics(tbReSultSub, row);
          if (row.exists("end")) {
            row.remove("end");
            return;
          }
          // 生成子单
          tbResultTbTmSub(tbReSultSub, row);
          tbResultSkuTbTmSub(tbReSultSub, params);
          row.remove("tb_tm_sub");
        });
  }

    /**
     * Same three-step slot choice as mergeMoTfTmsTmSub, used by the no-merge report.
     */
    private void tbResultSkuTbTmSub(DataRowImpl tbReSultSub, DataRow params) {
    	DataRow row=params.getObject("row",DataRow.class);
    	String isUseSku=tbReSultSub.getString("is_use_sku");
    	if("y".equals(isUseSku)) {
    		preTfGetTmSkuMtrlLoc(tbReSultSub, params);
    		DataTable tbTmSub=row.getObject("tb_tm_sub", DataTable.class);
    		if(tbTmSub.size()==1) {
    			addAlist(tbReSultSub, tbTmSub.get(0), row);
    			return;
    		}    		
    	}
    	DataTable tbTmSub=row.getObject("tb_tm_sub", DataTable.class);
    	// First try the target location that matches the result row's own dev/pos/sub
    	for(int i=0;i<tbTmSub.size();i++) {
    		String m1=tbReSultSub.getString("dev_code");
    		String m2=tbReSultSub.getString("pos_code");
    		String m3=tbReSultSub.getString("sub_code");
    		String n1=tbTmSub.get(i).getString("dev_code");
    		String n2=tbTmSub.get(i).getString("pos_code");
    		String n3=tbTmSub.get(i).getString("sub_code");
    		String t1=m1+m2+m3;
    		String t2=n1+n2+n3;
    		if(t1.equals(t2)) {
    			DataTable alist=row.getObject("alist",DataTable.class);
    			AtomicBoolean flagAlist=new AtomicBoolean(true);
    			alist.forEach(k->{
    				String k1=k.getString("dev_code");
    				String k2=k.getString("pos_code");
    				String k3=k.getString("sub_code");
    				String temp2=k1+k2+k3;
    				if(t2.equals(temp2)) {
    					flagAlist.set(false);
    				}
    			});
    			int lpnMpStat=tbReSultSub.getInt("lpn_mp_stat");
    			if(flagAlist.get() || 2==lpnMpStat || "y".equals(tbReSultSub.getString("is_bind"))) {
    				addAlist(tbReSultSub, tbTmSub.get(i), row);
        			return;
    			}    			
    		}
    	}
    	// Otherwise take the first target location not yet in alist, or the last one
    	for(int i=0;i<tbTmSub.size();i++) {
    		String m1=tbTmSub.get(i).getString("dev_code");
    		String m2=tbTmSub.get(i).getString("pos_code");
    		String m3=tbTmSub.get(i).getString("sub_code");
    		DataTable alist=row.getObject("alist",DataTable.class);
			AtomicBoolean flagAlist=new AtomicBoolean(true);
			String tempAlist1=m1+m2+m3;
			alist.forEach(k->{
				String k1=k.getString("dev_code");
				String k2=k.getString("pos_code");
				String k3=k.getString("sub_code");
				String temp2=k1+k2+k3;
				if(tempAlist1.equals(temp2)) {
					flagAlist.set(false);
				}
			});
			if(flagAlist.get() || tbTmSub.size()-1==i) {
				addAlist(tbReSultSub, tbTmSub.get(i), row);
    			return;
			}
    	}
    }

    /**
     * Copies the chosen slot onto the row as its target; the slot's mo_code goes to both mn_code_t
     * and mo_code_t. pos_code_final y marks a row whose target dev, sub, pos and pl codes equal
     * its own. The slot is then recorded in alist unless one with the same dev_code+pos_code is
     * already there, so slots that differ only in sub_code share one record.
     */
    private void addAlist(DataRow tbReSultSub,DataRow data,DataRow row) { 
		
		tbReSultSub.setObject("mn_code_t", data.getObject("mo_code"));
    	tbReSultSub.setObject("mo_code_t", data.getObject("mo_code"));
    	tbReSultSub.setObject("wp_code_t", data.getObject("wp_code"));
    	tbReSultSub.setObject("pl_code_t", data.getObject("pl_code"));
    	
    	tbReSultSub.setObject("dev_code_t", data.getObject("dev_code"));
    	tbReSultSub.setObject("sub_code_t", data.getObject("sub_code"));
    	tbReSultSub.setObject("pos_code_t", data.getObject("pos_code"));
    	tbReSultSub.setObject("pos_type_t", data.getObject("pos_type"));
    	String[] fleds=new String[] {"sub_code_t","sub_code","dev_code_t","dev_code","pos_code_t","pos_code","pl_code_t","pl_code"};
    	if(isExistss(tbReSultSub,fleds) 
    			&& StringUtils.equals(tbReSultSub.getString("dev_code_t"), tbReSultSub.getString("dev_code"))
    			&& StringUtils.equals(tbReSultSub.getString("sub_code_t"), tbReSultSub.getString("sub_code"))
    			&& StringUtils.equals(tbReSultSub.getString("pos_code_t"), tbReSultSub.getString("pos_code"))
    			&& StringUtils.equals(tbReSultSub.getString("pl_code_t"), tbReSultSub.getString("pl_code"))) {
    		tbReSultSub.setObject("pos_code_final", "y");
    	}
    	DataTable alist=null;
    	if(row.notExists("alist")) {
    		alist=new DataTable();
    	}else {
    		alist=row.getObject("alist", DataTable.class);
    	}
    	// When alist is empty the slot is added here, and the check below then finds it, so it is
    	// not added twice.
    	if(alist.isEmpty()) {
    		alist.add((DataRowImpl)data);
    	}
    	String m1=data.getString("dev_code");
    	String m2=data.getString("pos_code");
    	String temp1=m1+m2;
    	List<DataRowImpl> alists=alist.stream().filter(k->{
    		String t1=k.getString("dev_code")+k.getString("pos_code");
    		return t1.equals(temp1);
    	}).collect(Collectors.toList());
    	if(alists.isEmpty()) {
    		alist.add((DataRowImpl)data);
    	}
	}

	/**
	 * True only when every named key is present; it tests presence with notExists, not whether the
	 * values are empty.
	 */
	private boolean isExistss(DataRow tbReSultSub,String[] fleds) {
		boolean flag=true;
		for(String fled:fleds) {
			if(tbReSultSub.notExists(fled)) {
				flag=false;
			}
		}
		return flag;
	}

	/**
	 * Same as mergeMoTfTmsSub; the return inside the lambda only ends the current tb_tm row.
	 */
	private void tbResultTbTmSub(DataRowImpl tbReSultSub, DataRow row) {
    	String mtrlCode=tbReSultSub.getString("mtrl_code");
    	DataTable tbTm=row.getObject("tb_tm",DataTable.class);
    	DataTable tmMn=row.getObject("tm_mn",DataTable.class);
    	DataTable temp=new DataTable();
    	if(row.notExists("tb_tm_sub")) {
    		row.setObject("tb_tm_sub", temp);
    	}
    	tbTm.forEach(b->{
    		if(mtrlCode.equals(b.getString("mtrl_code"))) {
    			String mainCode1=b.getString("main_code");
    			String temp1=mtrlCode+mainCode1;
    			if(tmMn.isNotEmpty()) {
    				Map<String,Boolean> m=new HashMap<>();
        			m.put(temp1, Boolean.TRUE);
        			boolean f=false;
        			for(DataRowImpl k:tmMn.getRows()){
        				String temp2=k.getString("mtrl_code")+k.getString("main_code");
        				if(m.containsKey(temp2)) {
        					f=true;
        					break;
        				}
					}
        			if(f) {
        				row.getObject("tb_tm_sub", DataTable.class).add(b);
        			}
        			return;
    			}
    		}
    	});
    }

	/**
	 * Stops a row only when bsp0001 is 0, phase parameter mesp0033 is 1, and a main_code group
	 * containing the material has at least two tm_mn rows. Unlike mergeMoTfTmsTactics, not_merge
	 * and fm_mn are not consulted, and a material absent from tm_mn returns at once. The
	 * parameters are read for the row's org_code.
	 */
	private void tbResultTactics(DataRowImpl tbReSultSub, DataRow row) {
		String mtrlCode=tbReSultSub.getString("mtrl_code");
		DataRow bsMoFmHd=row.getObject("bs_mo_fm_hd",DataRow.class);
		DataTable tmMn=row.getObject("tm_mn",DataTable.class);
		AtomicInteger count=new AtomicInteger(0);
		String orgCode=tbReSultSub.getString("org_code");
		String phaseCode=bsMoFmHd.getString("phase_code");
		int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
	    int bsp033 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0033", true);
		if(tmMn.isNotEmpty()) {			
			List<DataRowImpl> tmMtrls=tmMn.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
			if(tmMtrls.isEmpty()) {
				return;
			}else{
				for(DataRowImpl d:tmMtrls) {
					String mainCode=d.getString("main_code");
					List<DataRowImpl> tmMains=tmMn.stream().filter(b->mainCode.equals(b.getString("main_code"))).collect(Collectors.toList());
					if(tmMains.size()>=2) {
						count.set(tmMains.size());
						break;
					}
				}
				if(0==bsp001 && bsp033==1 && count.get()>=2) {
					row.setObject("end", "y");
					return;
				}
			}
		}
	}

	/**
	 * Same rule as mergeMoTfTmsTmMnNotTbBk: only a material that is in tm_mn and not in tb_bk goes
	 * on.
	 */
	private void tbResultIsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
		String mtrlCode=tbReSultSub.getString("mtrl_code");
		DataTable tmMn=row.getObject("tm_mn",DataTable.class);
		DataTable tbBk=row.getObject("tb_bk",DataTable.class);
		AtomicBoolean t1=new AtomicBoolean(true);
		AtomicBoolean t2=new AtomicBoolean(false);
		tmMn.forEach(j->{
			if(j.get("mtrl_code").equals(mtrlCode)) {
				t1.set(false);
			}
		});
		if(!t1.get()) {
			tbBk.forEach(j->{
				if(j.get("mtrl_code").equals(mtrlCode)) {
					t2.set(true);
				}
			});
		}
		if(t1.get() || t2.get()) {
			row.setObject("end", "y");
		}
	}

	/**
	 * mtrl_lev 1 uses wmsp0007, 2 uses wmsp0008 and any other value uses wmsp0009. The row is
	 * stopped when that parameter is empty or when BsUtils.includeElement does not find 1 in it.
	 */
	private void tbResultMtrlLev(DataRow row) {
		DataRow bsMtrlResultHd=row.getObject("bs_mtrl_result_hd",DataRow.class);
		DataRow cr=row.getObject("cr",DataRow.class);
		int mtrlLev=bsMtrlResultHd.getInt("mtrl_lev");
		String temp=null;
		if(1==mtrlLev) {
			temp="wmsp0007";
		}else if(2==mtrlLev) {
			temp="wmsp0008";
		}else {
			temp="wmsp0009";
		}
		if(cr.notExistsOrIsEmpty(temp)) {
			row.setObject("end", "y");
			return;
		}
		String value = cr.getString(temp);
		if (!BsUtils.includeElement(value, 1)) {
			row.setObject("end","y");
		}
	}

	/**
	 * Loads the bs_mtrl record for the row's material into bs_mtrl_result_hd, which is overwritten
	 * for every row.
	 */
	private void tbResultGetMtrl(DataRowImpl tbReSultSub, DataRow row) {
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", tbReSultSub.getObject("org_code"));
		in.setObject("mtrl_code", tbReSultSub.getObject("mtrl_code"));
		in.setLong("check_type",9L);
		DataRow dataRow=checkHelper.checkData(in);
		row.setObject("bs_mtrl_result_hd", dataRow);
	}

	/**
	 * Same as mergeMoTfTmsTbBk: materials whose nthd_type contains 3, bound through params.
	 */
	private void ngMergeMoTfGetTbBk(DataRow params, DataRow row) {
		String sql="select mtrl_code from mes_nthd_mtrl where org_code=:forg and nthd_type like '%3%'";
		DataTable dts=masterDaoHelper.select(sql, params);
		row.setObject("tb_bk", dts);
	}

	/**
	 * Unlike mergeMoTfTmsTmMn, the result has no not_merge column, only mtrl_code and main_code
	 * pairs with a positive quantity.
	 */
	private void ngMergeMoTfGetTmMn(DataRow params, DataRow row) {
		DataRow bsMoFmHd=row.getObject("bs_mo_fm_hd",DataRow.class);
		String orgCode=params.getString("forg");
		String phaseCode=bsMoFmHd.getString("phase_code");
		int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
		String sql="select  a.mtrl_code,a.main_code  from bs_mn_mtrl a \n" + 
				"where a.org_code=:forg and a.mn_code=:tm and case when :p13=0 \n" + 
				"then a.tn_qty  else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code";
		DataRow in=new DataRowImpl();
		in.setObject("forg", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		in.setObject("p13", p13);
		DataTable dts=masterDaoHelper.select(sql, in);
		row.setObject("tm_mn", dts);
	}

	/**
	 * Without tm no tb_tm is stored; tm_mn bound to a null tm matches no rows, so
	 * tbResultIsTmMnNotTbBk stops every row before tb_tm would be read.
	 */
	private void ngMergeMoTfGetTbTm(DataRow params, DataRow row) {
		if(params.notExistsOrIsEmpty("tm")) {
			return;
		}
		String sql="select a.global_id,b.mtrl_spcl,a.pl_code,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku,\n" + 
				"case when b.is_use_sku='y' then a.sku_code else  null end sku_code,\n" + 
				"c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" + 
				"from bs_mo_mtrlloc a \n" + 
				"inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" + 
				"inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" + 
				"where a.org_code=:forg  and c.mo_code=:tm   and b.mtrl_spcl in (1,4,5)   \n" + 
				"order by a.dev_code,a.sub_code";
		DataRow in=new DataRowImpl();
		in.setObject("forg", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		DataTable dts=masterDaoHelper.select(sql, in);
		row.setObject("tb_tm", dts);
	}

	/**
	 * Same source query as mergeMoTfGetTbResult, stored as params.tb_result.
	 */
	private void ngMergeMoTfGetTbResult(DataRow params) {
		String sql="select a.mn_code_t as mo_code_t,a.pl_code,a.mn_code as mo_code,a.wp_code,a.org_code,b.mtrl_code,\n" + 
				"a.global_id,a.is_bind,a.lpn_id,a.lpn,a.lpn_mp_stat,\n" + 
				"a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.is_main,\n" + 
				"a.main_code,c.is_use_sku, case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n" + 
				" 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,a.is_rc,a.tf_code,case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,c.is_led,c.mtrl_name,c.mtrl_desc,c.munit,a.mn_out_way,a.feeder_code,a.check_cause,att.lpnattr_type   \n" + 
				"from bs_mn_lpn a \n" + 
				"inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code\n" + 
				"left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code\n" + 
				"left join bs_dev d  on a.dev_code = d.dev_code and a.org_code=d.org_code\n" + 
				"left join bs_dev_md_pos e on d.dmd_code = e.dmd_code and a.sub_code=e.sub_code and a.pos_code=e.pos_code and a.org_code=e.org_code\n" + 
				"left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n"+
				" left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n"+
				"where a.org_code=:forg and a.mn_code=:fm and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  order by a.dev_code,a.sub_code,e.pos_seq,a.lpn_mp_stat desc,f.ld_inc desc,a.is_bind desc";
		DataRow in=new DataRowImpl();
		in.addAll(params,new String[]{"forg","fm"});
		DataTable dts=masterDaoHelper.select(sql, in);
		if(dts.isNotEmpty()) {
			dts.forEach(b->{
				// Target fields are set to empty strings, which ngMergeMoTbResultsEx reads as no
				// target. pos_type_t is empty as well, which is why the binding test checks it
				// with isNotBlank before comparing.
				b.setObject("mn_code_t", "");
				b.setObject("wp_code_t", "");
				b.setObject("pl_code_t", "");
				
				b.setObject("dev_code_t", "");
				b.setObject("sub_code_t", "");
				b.setObject("pos_code_t", "");
				b.setObject("pos_type_t", "");
				b.setObject("mp_stat_t", 0);
				b.setObject("pos_code_final", "n");
				b.setObject("is_auto_bind", "n");
				if(params.notExistsOrIsEmpty("fns_mo_flg") || (params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg")))) {
					b.setObject("is_check_qty", "n");
					b.setNull("check_cause");
				}
				b.setObject("auto_sl", "n");
				b.setObject("is_check_force" , "n");
			});
		}
		params.setObject("tb_result", dts);
	}

	/**
	 * Same checks as mergeMoTfCkBsMo on fm, its phase and tm, storing the same row keys and
	 * mesp_0121.
	 */
	private void ngMergeMoTfCkBsMo(DataRow params, DataRow row) {
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code",params.getObject("fm"));
		in.setLong("check_type",1L);
		DataRow dataRow=checkHelper.checkData(in);
		if("n".equals(dataRow.getString("is_prochk"))) {
			String msg=messageHelper.getAsFormat("mes.msg.0220", new Object[] {messageHelper.getColumn("mo_code"),params.getString("fm")});
			throw new BusinessException(msg);
		}
		in.clear();
		in.setObject("model_code", "bs_phase");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("phase_code",dataRow.getObject("phase_code"));
		in.setLong("check_type",9L);
		DataRow phaseRow=checkHelper.checkData(in);
		if(2!=phaseRow.getInt("phase_type")) {
			String value=columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
			String msg=messageHelper.getAsFormat("mes.msg.0221", new Object[] {params.getString("fm"),dataRow.getString("phase_code"),value});
			throw new BusinessException(msg);
		}
		row.setObject("bs_mo_fm_hd", dataRow);
		row.setObject("bs_phase_fm_hd",phaseRow);
		if(params.existsAndNotEmpty("tm")) {
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code",params.getObject("tm"));
			in.setLong("check_type",1L);
			DataRow dataRow2=checkHelper.checkData(in);
			row.setObject("bs_mo_tm_hd", dataRow2);
		}
		int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121", true);
        row.setObject("mesp_0121", mesp0121);
	}

	private void ngMergeMoTfParams(DataRow params) {
		checkHelper.checkParams(params, new String[]{"forg","fm","tfy","ms","fk","fc"}, 3L);
		
	}

	/**
	 * For each candidate, this picks its locations, counts the distinct materials shared with the
	 * old order and derives the material rate, then counts the shared material-location pairs and
	 * derives the location rate. It then loads the thresholds and scores the candidate under
	 * tf_mo_stat 1 (comp values) or 2 (stop values). A candidate below both thresholds is skipped;
	 * the others are appended to ds_tj_mo.
	 */
	private void analystReForDsNewMo(DataRow params, DataRow row) {
		DataTable dts=row.getObject("ds_new_mo",DataTable.class);
		dts.forEach(b->{
			row.setObject("new_mo_code", b.getObject("mo_code"));
			analystReForDsNewOneLoc(row);
			analystReForDsNewMtrl(row);
			analystReForNewNum(row);
			analystReForMtrlRate(row);
			analystReForDsNewPosMtrl(row);
			analystReForNewPosNum(row);
			analystReForMtrlWpRate(row);
			getLocalPrmData(row);
			analystReForIsTfMoStat(params, row);
			if(row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForNotTfMoStat(params, row);
			if(row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForDsTjMo(row, b);
		});
		// When no candidate passed, this analysis fails with common.not.data.operator, whereas
		// smtAnalystReForDsNewMo returns quietly.
		if(row.notExists("ds_tj_mo")) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		}
		DataTable dsTjMo=row.getObject("ds_tj_mo",DataTable.class);
		// Highest mes_tj_rate first
		List<DataRowImpl> datas=dsTjMo.stream().sorted(Comparator.comparing((j)->j.getNumeric("mes_tj_rate"),Comparator.reverseOrder())).collect(Collectors.toList());
		
		DataTable temps=new DataTable();
		temps.addRows(datas);
		params.setObject("ds_tj_mo", temps);
	}

    /**
     * 填充转产 可转产 数据
     * part1 参数校验
     */
    private void analystReMoDataParams(DataRow params) {
        // org_code, mo_code, init_pbdate, init_pedate and tf_mo_stat are checked with one check
        // level, and pt_list and pl_list with another; setPtOrPlList fills the lists later when
        // they are empty.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "init_pbdate", "init_pedate", "tf_mo_stat"}, 3L);
        checkHelper.checkParams(params, new String[]{"pt_list", "pl_list"}, 1L);
    }

    /**
     * The old order's distinct locations of type 1, 4 and 5 materials that are in its BOM; with
     * bsp0001 0 the BOM row also needs tn_qty above zero. No result throws
     * common.not.data.operator.
     */
    private void analystReDsOldMoLoc(DataRow params, DataRow row) {
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);

        StringBuilder sql = new StringBuilder("select distinct a.mo_code,a.global_id,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n");
        sql.append(" case when b.is_use_sku='y' then a.sku_code else null end sku_code\n");
        sql.append("from bs_mo_mtrlloc a \n");
        sql.append(" inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n");
        sql.append("where a.org_code=:org_code \n");
        sql.append("and a.mo_code =:mo_code \n");
        sql.append("and b.mtrl_spcl in (1,4,5)");
        String temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001", true);
        if (0 == bsp0001) {
            temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                    "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));

        sql.append(temp);

        DataTable dts = masterDaoHelper.select(sql.toString(), in);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_old_mo_loc", dts);
    }

    /**
     * Locations of every candidate order, found through a with clause using the same filters as
     * analystReDsNewMo, limited to materials in each candidate's BOM; throws when there are none.
     */
    private void analystReDsNewMoLoc(DataRow params, DataRow row) {
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);

        setPtOrPlList(params);
        List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
        List<String> plList = (List<String>) params.getObject("pl_list", List.class);

        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        in.setObject("phase_code", bsMoHd.getObject("phase_code"));
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");

        StringBuilder sql = new StringBuilder("with tmp_newmo as (\n");
        sql.append("select  a.global_id,a.mo_code,a.org_code  \n");
        sql.append("from bs_mo a\n  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n");
        sql.append("left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n");
        sql.append("where a.mo_type in (0,3) \n  and a.mo_stat in (1,2,5)\n  and a.phase_code=:phase_code  \n");
        sql.append("  and a.is_prochk=:is_prochk  \n  and a.include_pos=1   and a.is_cancel=:is_cancel  \n");
        sql.append("  and a.mo_code<>:mo_code \n  and a.org_code=:org_code \n  and b.pbdate between :start and :end\n");
        sql.append("  and a.created_date >:created_date  ");
        if (!ptList.isEmpty()) {
            sql.append(" and a.pt_code in (:pt_list) ");
            in.setObject("pt_list", ptList);
        }
        if (!plList.isEmpty()) {
            sql.append(" and b.pl_code in (:pl_list) ");
            in.setObject("pl_list", plList);
        }

        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql.append(" and a.mo_grp = :mo_grp");
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql.append(" and a.mo_grp is null");
        }

        if (params.existsAndNotEmpty("cust_code")) {
            sql.append(" and a.cust_code = :cust_code");
            in.setObject("cust_code", params.getObject("cust_code"));
        }
        sql.append(" )");

        sql.append("select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n");
        sql.append("   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n");
        sql.append("from bs_mo_mtrlloc a \n");
        sql.append("   inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n");
        sql.append("where a.org_code=:org_code \n");
        sql.append("and b.mtrl_spcl in (1,4,5) ");
        String temp = " and exists(select 1 from tmp_newmo y where a.org_code=y.org_code and a.mo_code=y.mo_code) " +
                "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code";
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001", true);
        if (0 == bsp0001) {
            temp += " and x.tn_qty>0 ";
        }
        temp = temp + " ) ";
        sql.append(temp);

        DataTable dts = masterDaoHelper.select(sql.toString(), in);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_new_mo_loc", dts);
    }

    /**
     * Counts the distinct material+SKU keys of the old order into old_num and keeps one row per
     * key in ds_old_mtrl; a later row with the same key replaces an earlier one. A null SKU joins
     * as the text null, so M1 without a SKU and M1 with SKU S1 are two keys.
     */
    private void analystReDsOldMtrl(DataRow row) {
        DataTable dts = row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldMtrl = new DataTable();
        row.setObject("ds_old_mtrl", dsOldMtrl);
        dts.forEach(oldRow -> {
            String mtrlCode = oldRow.getString("mtrl_code");
            String skuCode = oldRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, oldRow);
        });

        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsOldMtrl.add((DataRowImpl) next.getValue());
        }

        row.setInt("old_num", count.size());
    }

    /**
     * Same as analystReDsOldMtrl, keyed on material, device, SKU and position, giving old_wp_num.
     */
    private void analystReDsOldWpMtrl(DataRow row) {
        DataTable dts = row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldWpMtrl = new DataTable();
        row.setObject("ds_old_wp_mtrl", dsOldWpMtrl);

        dts.forEach(moLocRow -> {
            String mtrlCode = moLocRow.getString("mtrl_code");
            String skuCode = moLocRow.getString("sku_code");
            String devCode = moLocRow.getString("dev_code");
            String posCode = moLocRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            count.put(mtrlCode + devCode + skuCode + posCode, moLocRow);
        });

        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsOldWpMtrl.add((DataRowImpl) next.getValue());
        }
        row.setInt("old_wp_num", count.size());
    }

    /**
     * Picks the current candidate's rows out of ds_new_mo_loc into a new ds_new_one_loc.
     */
    private void analystReForDsNewOneLoc(DataRow row) {
        DataTable dts = row.getObject("ds_new_mo_loc", DataTable.class);
        String newMoCode = row.getString("new_mo_code");
        DataTable dsNewOneLoc = new DataTable();
        row.setObject("ds_new_one_loc", dsNewOneLoc);
        dts.forEach(moLocRow -> {
            String moCode = moLocRow.getString("mo_code");
            if (newMoCode.equals(moCode)) {
                dsNewOneLoc.add(moLocRow);
            }
        });
    }

    /**
     * Distinct material+SKU rows of the current candidate, built the same way as ds_old_mtrl.
     */
    private void analystReForDsNewMtrl(DataRow row) {
        DataTable dts = row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewMtrl = new DataTable();
        row.setObject("ds_new_mtrl", dsNewMtrl);
        dts.forEach(oneLocRow -> {
            String mtrlCode = oneLocRow.getString("mtrl_code");
            String skuCode = oneLocRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, oneLocRow);
        });

        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsNewMtrl.add((DataRowImpl) next.getValue());
        }
    }

    /**
     * new_num is how many of the candidate's distinct material+SKU keys also occur in the old
     * order. Example: old keys M1, M2, M3, M4 and candidate keys M2, M4, M9 give new_num 2.
     */
    private void analystReForNewNum(DataRow row) {
        DataTable dsOldMtrl = row.getObject("ds_old_mtrl", DataTable.class);
        DataTable dsNewMtrl = row.getObject("ds_new_mtrl", DataTable.class);

        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);

        dsOldMtrl.forEach(oldRow -> {
            String mtrlCode = oldRow.getString("mtrl_code");
            String skuCode = oldRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + skuCode, oldRow);
        });
        dsNewMtrl.forEach(newRow -> {
            String mtrlCode = newRow.getString("mtrl_code");
            String skuCode = newRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            String key = mtrlCode + skuCode;
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });

        row.setInt("new_num", count.size());
    }

    /**
     * mes_mtrl_rate is new_num divided by old_num, times 100: 2 of 4 gives 50. The quotient is
     * rounded however NumberUtils.divide rounds.
     */
    private void analystReForMtrlRate(DataRow row) {
        long newNum = row.getLong("new_num");
        long oldNum = row.getLong("old_num");
        BigDecimal n1 = new BigDecimal(newNum);
        BigDecimal n2 = new BigDecimal(oldNum);
        BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_rate", divide);
    }

    /**
     * Distinct material, device, SKU and position rows of the current candidate, stored as
     * ds_new_wp_mtrl.
     */
    private void analystReForDsNewPosMtrl(DataRow row) {
        DataTable dts = row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewPosMtrl = new DataTable();
        row.setObject("ds_new_wp_mtrl", dsNewPosMtrl);
        dts.forEach(oneLocRow -> {
            String mtrlCode = oneLocRow.getString("mtrl_code");
            String skuCode = oneLocRow.getString("sku_code");
            String devCode = oneLocRow.getString("dev_code");
            String posCode = oneLocRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            count.put(mtrlCode + devCode + skuCode + posCode, oneLocRow);
        });
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsNewPosMtrl.add((DataRowImpl) next.getValue());
        }
    }

    /**
     * new_wp_num is how many of the candidate's distinct material-location keys also occur in the
     * old order.
     */
    private void analystReForNewPosNum(DataRow row) {
        DataTable dsOldWpMtrl = row.getObject("ds_old_wp_mtrl", DataTable.class);
        DataTable dsNewPosMtrl = row.getObject("ds_new_wp_mtrl", DataTable.class);

        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);

        dsOldWpMtrl.forEach(oldRow -> {
            String mtrlCode = oldRow.getString("mtrl_code");
            String skuCode = oldRow.getString("sku_code");
            String devCode = oldRow.getString("dev_code");
            String posCode = oldRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + devCode + skuCode + posCode, oldRow);
        });
        dsNewPosMtrl.forEach(newRow -> {
            String mtrlCode = newRow.getString("mtrl_code");
            String skuCode = newRow.getString("sku_code");
            String devCode = newRow.getString("dev_code");
            String posCode = newRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            String key = mtrlCode + devCode + skuCode + posCode;
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });
        row.setInt("new_wp_num", count.size());
    }

    /**
     * mes_mtrl_pos_rate is new_wp_num divided by old_wp_num, times 100: 3 of 12 gives 25.
     */
    private void analystReForMtrlWpRate(DataRow row) {
        long newNum = row.getLong("new_wp_num");
        long oldNum = row.getLong("old_wp_num");
        BigDecimal n1 = new BigDecimal(newNum);
        BigDecimal n2 = new BigDecimal(oldNum);
        BigDecimal value = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_pos_rate", value);
    }

    /**
     * Applies only for tf_mo_stat 1. The candidate is skipped through end when both rates are
     * below comp_mtrl_rate and comp_mtrl_pos_rate, so passing one threshold is enough; otherwise
     * mes_tj_rate is the weighted sum of the two rates.
     */
    private void analystReForIsTfMoStat(DataRow params, DataRow row) {
        if (params.getInt("tf_mo_stat") == 1) {
            DataRowImpl prmData = row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("comp_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("comp_mtrl_pos_rate");

            BigDecimal mtrlRate = row.getObject("mes_mtrl_rate", BigDecimal.class);
            BigDecimal mtrlWpRate = row.getObject("mes_mtrl_pos_rate", BigDecimal.class);

            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal compMtrlSeq = prmData.getNumeric("comp_mtrl_seq");
            BigDecimal compMtrlPosSeq = prmData.getNumeric("comp_mtrl_pos_seq");

            // Example with the defaults: a material rate of 70 and a location rate of 30 pass,
            // since 70 is at least 60, and score 70 times 0.5 plus 30 times 0.5, which is 50,
            // giving type 2; a score of 0 gives type 1.
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, compMtrlSeq), NumberUtils.multiply(mtrlWpRate, compMtrlPosSeq));

            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 2);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 1);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    /**
     * Applies only for tf_mo_stat 2, with the stop thresholds and weights; a positive score gives
     * type 3 and any other score type 4.
     */
    private void analystReForNotTfMoStat(DataRow params, DataRow row) {
        if (params.getInt("tf_mo_stat") == 2) {
            DataRowImpl prmData = row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("stop_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("stop_mtrl_pos_rate");

            BigDecimal mtrlRate = row.getObject("mes_mtrl_rate", BigDecimal.class);
            BigDecimal mtrlWpRate = row.getObject("mes_mtrl_pos_rate", BigDecimal.class);

            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal stopMtrlSeq = prmData.getNumeric("stop_mtrl_seq");
            BigDecimal stopMtrlPosSeq = prmData.getNumeric("stop_mtrl_pos_seq");

            // Example with the defaults: rates of 50 and 45 pass because 45 reaches 40, and score
            // 25 plus 22.5, which is 47.5.
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, stopMtrlSeq), NumberUtils.multiply(mtrlWpRate, stopMtrlPosSeq));

            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 3);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 4);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    /**
     * Appends the candidate row itself to ds_tj_mo and copies the current rates and type onto it;
     * mtrl_tf_type gets the same value as mes_tj_mtrl_tf_type.
     */
    private void analystReForDsTjMo(DataRow row, DataRowImpl tjRow) {
        DataTable dsTjMo = null;
        if (row.exists("ds_tj_mo")) {
            dsTjMo = row.getObject("ds_tj_mo", DataTable.class);
        } else {
            dsTjMo = new DataTable();
        }
        row.setObject("ds_tj_mo", dsTjMo);

        dsTjMo.add(tjRow);
        tjRow.setObject("mes_mtrl_rate", row.getObject("mes_mtrl_rate"));
        tjRow.setObject("mes_mtrl_pos_rate", row.getObject("mes_mtrl_pos_rate"));
        tjRow.setObject("mes_tj_rate", row.getObject("mes_tj_rate"));
        tjRow.setObject("mes_tj_mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
        tjRow.setObject("mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
    }

    /**
     * Candidate orders have mo_type 0 or 3 and mo_stat 1, 2 or 5, share the phase, have is_prochk
     * y and include_pos 1, are not cancelled and are not the old order. Their planned start falls
     * in the init_pbdate to init_pedate window and they were created recently. They match pt_list
     * and pl_list when these are non-empty, share the old order's mo_grp (or have none when it has
     * none), and match cust_code when given. Ordered by pbdate; throws when empty.
     */
    private void analystReDsNewMo(DataRow params, DataRow row) {

        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        setPtOrPlList(params);
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);
        String sql = "select  a.mo_type,a.global_id,cast (0 as numeric(10,2)) mes_tj_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_pos_rate,\n" +
                "cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n" +
                "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n" +
                ",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n" +
                "from bs_mo a\n" +
                "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n" +
                "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n" +
                "where a.mo_type in (0,3) \n" +
                "  and a.mo_stat in (1,2,5) \n" +
                "  and a.phase_code=:phase_code \n" +
                "  and a.is_prochk=:is_prochk \n" +
                "  and a.include_pos=1   and a.is_cancel=:is_cancel\n" +
                "  and a.mo_code<>:mo_code\n" +
                "  and a.org_code=:org_code\n" +
                "  and b.pbdate between :start and :end\n" +
                "  and a.created_date >:created_date";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        in.setObject("phase_code", bsMoHd.getObject("phase_code"));
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));  // 默认180天内新生成的工单
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");

        if (!ptList.isEmpty()) {
            sql += " and a.pt_code in (:pt_list) ";
            in.setObject("pt_list", ptList);
        }
        if (!plList.isEmpty()) {
            sql += " and b.pl_code in (:pl_list) ";
            in.setObject("pl_list", plList);
        }
        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql += " and a.mo_grp = :mo_grp";
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql += " and a.mo_grp is null";
        }
        if (params.existsAndNotEmpty("cust_code")) {
            sql += " and a.cust_code = :cust_code";
            in.setObject("cust_code", params.getObject("cust_code"));
        }

        sql += " order by b.pbdate ";
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_new_mo", dts);

    }

    /**
     * Loads the old order's header into row.mo_hd, which every later analysis step reads.
     */
    private void analystReGetMo(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    private void cancelMotfsAddLog(DataRow params) {
        masterDaoHelper.getServerDateTime();
        // Document log EVT_MES00019 for the order, with doc_src_type 3 as in saveUpMoTfsLog.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00019");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0322"));
        bsService.insertBsDocLog(bsLogDto);

    }

    /**
     * The record is deleted by tf_code, passed under old_tf_code, the same prefix the update in
     * saveUpMoTfsUp uses for prior values. The same key row is then logged with log_type d.
     */
    private void cancelMotfsDelMoTf(DataRow params) {
        DataRow del = new DataRowImpl();
        del.setObject("old_tf_code", params.getObject("tf_code"));
        masterDaoHelper.deleteTable("bs_mo_tf", del);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "d");
        logParams.setObject("log_data", del);
        logParams.setObject("doc_code", params.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0322"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * For an existing transfer, updates bs_mo_tf with each new value next to its old_ value from
     * bs_mo_tf_hd, and stamps btf_user and btf_date with the current user and server time. Without
     * mo_code_t the target fields mo_code_t, prod_code_t and pl_code_t are set to null. An IMS log
     * with log_type m records the update row.
     */
    private void saveUpMoTfsUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // A new transfer is handled by saveUpMoTfsAdd, so this step does nothing then.
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);

        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        up.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));

        if(params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            up.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            up.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            up.setObject("pl_code_t", moHdNew.getObject("pl_code"));
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
        } else {
            up.setNull("mo_code_t");
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            up.setNull("prod_code_t");
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            up.setNull("pl_code_t");
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));

        }


        masterDaoHelper.updateTable("bs_mo_tf", up);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", up);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * For a new transfer, generates tf_code from rule BS_TF_CODE, copies the order fields from
     * params.tf and the type fields from params, and starts tf_stat at 1. When mo_code_t is given
     * it adds the target fields from mo_hd_new. It then inserts the record and logs it with
     * log_type a.
     */
    private void saveUpMoTfsAdd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }

        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        String tfCode = bsService.createCode(selParams);

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.addAll(tf, "org_code", "mo_code", "prod_code", "pl_code");
        in.addAll(params, "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type");
        in.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        in.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());

        if(params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
        }

        masterDaoHelper.insertTable("bs_mo_tf", in);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", in);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsParams(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tf", "row"}, 3L);
    }

    /**
     * Checks the transfer's order in this sequence: mo_stat 4 is rejected; an order with
     * is_tf_lock y needs tf_lock_date and is rejected until more than three minutes have passed;
     * is_prochk n and is_cancel y are rejected. Example: a lock set 150 seconds ago gives 150000
     * ms, not above 180000, so the request fails.
     */
    private void checkUpMoTfsBsMo(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.addAll(tf, "org_code", "mo_code");
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if (4 == dataRow.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            if (null == tfLockDate) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn("tf_lock_date"));
                throw new BusinessException(msg);
            }
            Date currTime = masterDaoHelper.getServerDateTime();
            if (currTime.getTime() - tfLockDate.getTime() <= 3 * 60 * 1000L) {
                String msg = messageHelper.getAsFormat("mes.msg.0319", tf.getObject("mo_code"));
                throw new BusinessException(msg);
            }

        }
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0220", paramMoCode, dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0321", paramMoCode, dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", dataRow);
        // The save steps read the target order from "mo_hd_new" whenever mo_code_t is given.
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow inNew = new DataRowImpl();
            inNew.setObject("model_code", "bs_mo");
            inNew.setObject("org_code", tf.getObject("org_code"));
            inNew.setObject("mo_code", params.getObject("mo_code_t"));
            inNew.setLong("check_type", 1L);
            DataRow moNew = checkHelper.checkData(inNew);
            // The same DataRow is reused with model_code switched to bs_mo_sched, so the target's
            // pl_code comes from its schedule while mo_code and prod_code come from the order.
            inNew.setObject("model_code", "bs_mo_sched");
            DataRow schedNew = checkHelper.checkData(inNew);
            DataRow moHdNew = new DataRowImpl();
            moHdNew.setObject("mo_code", moNew.getObject("mo_code"));
            moHdNew.setObject("prod_code", moNew.getObject("prod_code"));
            moHdNew.setObject("pl_code", schedNew.getObject("pl_code"));
            row.setObject("mo_hd_new", moHdNew);
        }
    }

    /**
     * With a tf_code, loads that bs_mo_tf record into row.bs_mo_tf_hd; a missing record throws
     * mes.msg.0318 and one with tf_stat 2 is rejected.
     */
    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        if (tf.notExistsOrIsEmpty("tf_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tf.getObject("tf_code"));
        in.setObject("org_code", tf.getObject("org_code"));

        String sql = "select * from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", tf.getObject("mo_code"));
            throw new BusinessException(msg);
        }

        if (2 == dataRow.getInt("tf_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("bs_mo_tf_hd", dataRow);
    }

    /**
     * Without a tf_code a new transfer is allowed only if the order has no other transfer with
     * tf_stat 1. bs_mo_tf_is_empty then tells the save steps to insert.
     */
    private void checkUpMoTfsTfIsEmpty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (tf.existsAndNotEmpty("tf_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.addAll(tf, "org_code", "mo_code");

        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        if (masterDaoHelper.hasData(sql, in)) {
            String msg = messageHelper.getAsFormat("mes.msg.0317", in.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        row.setObject("bs_mo_tf_is_empty", "y");
    }

    private void checkUpMoTfsParams(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tf"}, 3L);
    }

    /**
     * Stores in params.result the current user's saved value for the current menu code, or null
     * when none is saved.
     */
    private void queryLocalPrmData(DataRow params) {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code ";

        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        in.setObject("local_prm_code", requestHelper.getMenuCode());

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        params.setObject("result", dataRow);

    }

    /**
     * Only org_code is required, although the queries are keyed on user and menu code.
     */
    private void queryLocalPrmParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
    }

    /**
     * Inserts a row for the current user and menu with the value from params.local_prm_value and a
     * name built from mes.msg.0229 and the menu's name text. upLocalPrmDel runs first to remove
     * the previous row.
     */
    private void upLocalPrmAdd(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        in.setObject("local_prm_code", requestHelper.getMenuCode());
        in.setObject("local_prm_name", messageHelper.getAsFormat("mes.msg.0229",
                messageHelper.get("menu_name_key." + requestHelper.getMenuCode())));
        in.setObject("local_prm_value", params.getObject("local_prm_value"));
        in.setObject("is_valid", "y");
        masterDaoHelper.insertTable("bs_local_prm", in);

    }

    /**
     * Deletes the saved row for the current user and menu when one exists; the key fields carry
     * the old_ prefix, as in cancelMotfsDelMoTf.
     */
    private void upLocalPrmDel() {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:old_user_code and local_prm_code =:old_local_prm_code ";

        DataRow in = new DataRowImpl();
        in.setObject("old_user_code", requestHelper.getUser().getUserCode());
        in.setObject("old_local_prm_code", requestHelper.getMenuCode());

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null != dataRow) {
            masterDaoHelper.deleteTable("bs_local_prm", in);
        }
    }

    /**
     * 按 tf_m_stat 将 tb_result 拆分到 result_1/result_2/result_3，tb_result_db 放入 result_4
     *
     * @param params
     */
    private void statementsSepData(DataRow params) {
        // result_4 takes tb_result_db only when its first row has a mo_code; otherwise it stays an
        // empty table. Rows with tf_m_stat 0, or any value other than 1, 2 and 3, appear in no
        // group.
        DataRow result = new DataRowImpl();
        params.setObject("result", result);
        DataTable result1 = new DataTable();
        DataTable result2 = new DataTable();
        DataTable result3 = new DataTable();
        result.setObject("result_1", result1);
        result.setObject("result_2", result2);
        result.setObject("result_3", result3);
        result.setObject("result_4", new DataTable());
        if (params.existsAndNotEmpty("tb_result_db")) {
            DataTable tbResultDb = params.getObject("tb_result_db", DataTable.class);
            if (tbResultDb.isNotEmpty() && tbResultDb.get(0).existsAndNotEmpty("mo_code")) {
                result.setObject("result_4", tbResultDb);
            }
        }

        if (params.existsAndNotEmpty("tb_result")) {
            DataTable tbResutl = params.getObject("tb_result", DataTable.class);
            tbResutl.forEach(
                    b -> {
                        if (b.getInt("tf_m_stat") == 1) {
                            result1.add(b);
                        } else if (b.getInt("tf_m_stat") == 2) {
                            result2.add(b);
                        } else if (b.getInt("tf_m_stat") == 3) {
                            result3.add(b);

                        }
                    }
            );
        }
    }

    /**
     * Loads the order, builds a fresh DataRow with the report's short keys, and runs the no-merge
     * report when the order has no mo_grp or the merge report when it has one. Only tb_result and
     * tb_result_db are copied back, so the report's scratch data stays in the local row.
     */
    private void statementsQueryData(DataRow params) {
        DataRow mo = new DataRowImpl();
        mo.setObject("model_code", "bs_mo");
        mo.setObject("org_code", params.getObject("org_code"));
        mo.setObject("mo_code", params.getObject("mo_code"));
        mo.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(mo);

        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("org_code"));
        in.setObject("fm", params.getObject("mo_code"));
        in.setObject("tfy", params.getObject("mtrl_tf_type"));
        in.setObject("tm", params.getObject("mo_code_t"));
        in.setObject("ms", params.getObject("tf_mo_stat"));
        in.setObject("fk", params.getObject("is_rx_bind_k"));
        in.setObject("fc", params.getObject("is_rx_bind_c"));
        // fns_mo_flg is copied even when empty; the reports default it to n only when the key is
        // absent.
        if (params.exists("fns_mo_flg")) {
            in.setObject("fns_mo_flg", params.getObject("fns_mo_flg"));
        }
        if (params.existsAndNotEmpty("init_pbdate_re")) {
            in.addAll(params, "init_pbdate_re");
        }
        if (params.existsAndNotEmpty("init_pedate_re")) {
            in.addAll(params, "init_pedate_re");
        }
        if (params.existsAndNotEmpty("pt_list")) {
            in.addAll(params, "pt_list");
        }
        if (params.existsAndNotEmpty("pl_list")) {
            in.addAll(params, "pl_list");
        }
        if (params.existsAndNotEmpty("this_t_qty")) {
            in.setObject("this_t_qty", params.getObject("this_t_qty"));
        }
        if (dataRow.notExistsOrIsEmpty("mo_grp")) {
            // 无工单组：非合并工单报表
            getTyNoMergeMoTfReport(in);
        } else {
            // 有工单组：合并工单报表
            getTyMergeMoTfReport(in);
        }
        if (in.exists("tb_result")) {
            params.addAll(in, "tb_result");
        }
        if (in.exists("tb_result_db")) {
            params.addAll(in, "tb_result_db");

        }

    }
}
