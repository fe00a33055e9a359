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

/**
 * Service for SMT pre-transfer work on production orders. Every entry point passes its inputs,
 * intermediate tables and results through the one params DataRow, so the order of the steps in
 * each method is the order of data flow.
 */
public class SmtPreTranService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    private static final String RESULT1 = "result_1";
    private static final String RESULT2 = "result_2";
    private static final String RESULT3 = "result_3";
    private static final String RESULT4 = "result_4";

    public void checkUpMoTfs(DataRow params) {
        // The custom hook runs before the built-in checks and again after them at the end, so it
        // sees the raw input first and the checked state last.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranBeforeCheckForApi(params));
        //检查参数
        checkUpMoTfsParams(params);
        DataRow row = new DataRowImpl();
        // The steps below receive only params, so the scratch row has to be attached here, before
        // any of them runs, for them to reach it.
        params.setObject("row", row);
        //检查移转是否为空
        checkUpMoTfsTfIsEmpty(params);
        //移转不为空
        checkUpMoTfsTfIsNotEmpty(params);
        //检查返回参数值
        checkUpMoTfsBsMo(params);
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranCheckForApi(params));
    }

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
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranSaveForApi(params));
    }

    public void checkCancelMotfsUp(DataRow params) {
        //检查参数
        checkCancelMotfsUpParams(params);
        //检查数据
        checkCancelMotfsUpData(params);
    }

    @MasterTransactional
    public void cancelMotfsUp(DataRow params) {
        //删除移转待处理
        cancelMotfsDelMoTf(params);
        //增加日志
        cancelMotfsAddLog(params);
    }

    public void analystReMoData(DataRow params) {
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

    public void getTyNoMergeMoTfReport(DataRow params) {
        //检查不合并报表参数
        ngMergeMoTfParams(params);
        DataRow row = new DataRowImpl();
        // The scratch row is attached to params and also passed directly, so both paths point at
        // the same object.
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
            // Without a "tm" value only the download table is prepared; ngMergeMoTm is skipped
            // entirely.
            setTbResultDbData(params);
            return;
        }
        ngMergeMoTm(params, row);
    }

    public void getTyMergeMoTfReport(DataRow params) {
        //检查合并接口报表参数
        mergeMoTfParams(params);
        DataRow row = new DataRowImpl();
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
        DataTable tbTms = (DataTable) row.getObject("tb_tms",DataTable.class);
        // For each tb_tms row the three steps run in this order. mergeMoTbResultsNotEmpty reads
        // and consumes row "temp_cds", so the steps before it must fill it for the current row.
        tbTms.forEach(ttm->{
            //准备tfs_data
            mergeMoTfTms(params, row, ttm);
            //从旧工单统计入待返仓保税物料信息
            mergeMoTfTmsTbResult(params, row, ttm);
            mergeMoTbResultsNotEmpty(params, row);
        });
        // This runs once, after every tb_tms row has been processed.
        mergeMoTfTrTfmStat(params);
        //整合完成勾选理论替代的数据
        mergeMoTagSysCle(params, row);
        //准备std_comp_out接口所使用datatable
        if (params.notExistsOrIsEmpty("tm")) {
            setTbResultDbData(params);
            return;
        }
        mergeMoTm(params, row);
    }

    public DataTable getTyMoFristBlTable(DataRow params) {
        //检查参数并准备数据
        getTyMoFristBtParams(params);
        DataRow row = new DataRowImpl();
        //检查工单存在
        checkTyMoFristBlTable(params);
        //检测送料数据状态
        getTyMoFristBtHd(params, row);
        //准备传递到外部接口的数据
        getTyMoFristBtToDb(params, row);
        DataTable tbResult3 = new DataTable();
        // A missing or empty tb_result gives an empty table, never null.
        if(params.notExistsOrIsEmpty("tb_result")){
            return tbResult3;
        }
        DataTable tbResult = (DataTable) params.getObject("tb_result",DataTable.class);
        tbResult.forEach(b->{
            // Only rows whose tf_m_stat is 3 are returned.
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
        // The result keys (tb_result, tb_result_db) are copied onto the caller's params.
        params.addAll(dataRow);
    }

    /**
     *检查号出参数并准备数据,查询数据,分拣整理数据
     */
    public DataRow queryCommStatements(DataRow params) {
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
            params.remove("end");
            return params;
        }
        //设置清单数据
        setListData(params);
        //设置清单
        setList(params);
        //清除临时值
        if (params.exists("temp_row")) {
            // temp_row holds the cached header lookups and is dropped before params goes back to
            // the caller.
            params.remove("temp_row");
        }
        return params;
    }

    /**
     * Filtering needs an exact dev_code match, so rows with a null dev_code are dropped. Empty
     * tables are left as they are.
     */
    private void queryCommStatementsResultDev(DataRow params, DataRow result) {
        if (params.notExistsOrIsEmpty("dev_code")){
            return;
        }
        String devCode = params.getString("dev_code");
        DataTable tbResult = (DataTable) result.getObject("tb_result", DataTable.class);
        DataTable tbResultDb = (DataTable) result.getObject("tb_result_db", DataTable.class);
        if (tbResult.isNotEmpty()){
            DataTable tbResult1 = new DataTable();
            List<DataRowImpl> d1s = tbResult.stream().filter(b -> devCode.equals(b.getString("dev_code"))).collect(Collectors.toList());
            tbResult1.addRows(d1s);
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
        // Each tb_result row is paired with at most one temp_cds row whose dev_code + pos_code +
        // sub_code key matches.
        if (row.notExists("temp_cds")) {
            return;
        }
        DataTable tempCds = (DataTable) row.getObject("temp_cds", DataTable.class);
        if (tempCds.isEmpty()) {
            return;
        }
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        //整合退料源旧工单与补料源新工单双工序详细信息
        tbResult.forEach(b -> {
            String tempSrc = b.getString("dev_code") + b.getString("pos_code") + b.getString("sub_code");
            List<DataRowImpl> rowList = tempCds.stream().filter(k -> (getField(k, "dev_code") + getField(k, "pos_code") + getField(k, "sub_code")).equals(tempSrc)).collect(Collectors.toList());
            //检测取替代类型与补料目标是否一致
            boolean flag1 = false;
            //检测取替代位号与补料位号是否一致
            boolean flag2 = false;
            if (rowList.size() > 0) {
                // Both position types must be non-blank and numerically equal. A blank on either
                // side never pairs.
                if (StringUtils.isNotBlank(b.getString("pos_type")) && StringUtils.isNotBlank(b.getString("pos_type_t")) && b.getInt("pos_type") == b.getInt("pos_type_t")) {
                    flag1 = true;
                }
                if (flag1) {
                    // Two null pos_codes also count as equal here.
                    if (StringUtils.equals(b.getString("pos_code"), b.getString("pos_code_t"))) {
                        flag2 = true;
                    }
                    if (StringUtils.isNotBlank(b.getString("pos_code")) && StringUtils.isNotBlank(b.getString("pos_code_t"))) {
                        String posCode = b.getString("pos_code");
                        String posCodeT = b.getString("pos_code_t");
                        // The position codes match when both end in "-", e.g. "R1-" and "C5-".
                        if (posCodeT.contains("-") && posCode.contains("-") && posCode.length() - 1 == posCode.lastIndexOf("-") && posCodeT.length() - 1 == posCodeT.lastIndexOf("-")) {
                            flag2 = true;
                        }
                        // String.split drops trailing empty parts, so "R1-" splits to ["R1"]. A
                        // code of only "-" splits to an empty array, which the length check
                        // guards.
                        String[] split1 = posCode.split("-");
                        String[] split2 = posCodeT.split("-");
                        // Example: "U3-A" and "A" match, because their last segments are both "A",
                        // one of them contains "-", and their last characters are equal.
                        if (split1.length > 0 && split2.length > 0
                                && split1[split1.length - 1].equals(split2[split2.length - 1])
                                && (posCodeT.contains("-") || posCode.contains("-"))
                                && posCodeT.substring(posCodeT.length() - 1).equals(posCode.substring(posCode.length() - 1))) {
                            flag2 = true;
                        }
                    }
                }
            }
            // Any paired row is marked is_auto_bind. auto_sl is set additionally only when
            // requested, the row has lpn_mp_stat 2, remain_qty is above zero, and the pl, dev, pos
            // and sub codes equal their _t counterparts.
            if (rowList.size() > 0 && flag1 && flag2) {
                b.setObject("is_auto_bind", "y");
                if ("y".equals(params.getString("auto_sl"))) {
                    if (b.getInt("lpn_mp_stat") == 2) {
                        BigDecimal remainQty = b.getNumeric("remain_qty");
                        if (NumberUtils.greater(remainQty, BigDecimal.ZERO)) {
                            String[] fs = {"pl_code_t", "pl_code", "dev_code_t", "dev_code", "pos_code_t", "pos_code"};
                            // sub_code is not in the existence list, so two null sub_codes still
                            // pass the last comparison.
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
                // The consumed candidate is removed so a later tb_result row with the same key
                // pairs with the next one. Without this, every row would match the first
                // candidate.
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
        in.setLong("check_type", 0L);
        DataRow dataRow = checkHelper.checkData(in);
        // A missing transfer record reports the same message as a missing tf_code.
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
        result.setObject("tb_result_db", new DataTable());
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
        // The headers are cached in temp_row and queried only when absent, so a caller-supplied
        // temp_row skips both lookups.
        if (params.notExists("temp_row")) {
            params.setObject("temp_row", DataRowImpl.create());
        }
        DataRow row = (DataRow) params.getObject("temp_row", DataRow.class);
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
        // Missing or empty lists are replaced with new ArrayLists, so setList can add to them.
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
        if (ptList.isEmpty() || plList.isEmpty()) {
            flag = false;
        }
        if (flag) {
            params.setString("end", "y");
        }
    }

    private void setPtOrPlListParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",}, 3L);
    }

    private void setList(DataRow params) {
        //格式化到新线仓物料
        List<String> ptList = (List<String>) params.getObject("pt_list",List.class);
        List<String> plList = (List<String>) params.getObject("pl_list",List.class);
        DataRow row = (DataRow) params.getObject("temp_row",DataRow.class);
        // An empty pt_list falls back to the order header's pt_code, if that is set.
        if (ptList.isEmpty()){
            DataRow moHd = (DataRow) row.getObject("bs_mo_fm_hd",DataRow.class);
            if (moHd.existsAndNotEmpty("pt_code")){
                ptList.add(moHd.getString("pt_code"));
            }
        }
        if (plList.isEmpty()){
            // With is_pl_list_null "y", pl_list is deliberately left empty.
            if (params.existsAndNotEmpty("is_pl_list_null") && "y".equals(params.getString("is_pl_list_null"))){
                return;
            }
            DataRow dataRow = (DataRow) row.getObject("mo_sched_hd",DataRow.class);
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
        // A mo_code_t that is present but empty is normalised to "".
        if (params.existsAndIsEmpty("mo_code_t")) {
            params.setString("mo_code_t", "");
        }
        // Only types 2 and 3 require mo_code_t. The Integer.valueOf comparison also treats a null
        // type as "other" instead of throwing.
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
        // This extends tm_mp with the old-order rows already resolved (tf_m_stat 3) for the target
        // order "tm". Their _t codes are used as the position key.
        mergeMoTmGetTmMp(params, row);
        //获取物料包含新旧工单,tm_mp是新工单的物料与旧工单物料去重后包含替代的数据
        DataTable tbResult = (DataTable) params.getObject("tb_result",DataTable.class);
        DataTable tmMp = (DataTable) row.getObject("tm_mp",DataTable.class);
        //将新旧工单包含替代别的物料去重
        DataTable tmMpSum = new DataTable();
        tmMpSum.addRows(tmMp.getRows());
        tbResult.forEach(b->{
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
        // tm_mp is replaced with the combined set under the same key. tmMpSum is also what the
        // PCB, auxiliary and position checks below compare against.
        row.remove("tm_mp");
        row.setObject("tm_mp",tmMpSum);
        // The loop below appends into tb_result_db, so it must exist before the loop starts.
        if (params.notExists("tb_result_db")) {
            params.setObject("tb_result_db", new DataTable());
        }
        mergeMoTfTmsTbTmRe(params, row);
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c->{
            // Rows flagged as not main are never downloaded.
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            DataTable tbResultDb = (DataTable) params.getObject("tb_result_db", DataTable.class);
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
                // Auxiliary rows (mtrl_spcl 5) follow the same rule, using the aux tag and
                // ckTmMpMa on the material code.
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
                // Any other row is added only when no combined tm_mp row has the same dev_code +
                // pos_code + sub_code key.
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

}
