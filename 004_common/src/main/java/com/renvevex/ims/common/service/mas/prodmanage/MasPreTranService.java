/*
 * Checks, saves and cancels bs_mo_tf transfer records, and builds the merge analysis that gives
 * each on-line LPN row of source order fm a target location in order tm and a tf_m_stat. Each
 * public entry point passes one DataRow through a chain of private steps. Those steps share tables
 * in a scratch DataRow named row, kept as params.row in the report flows. In per-row loops a step
 * skips the rest of that row's steps by putting end into row. Orders with a mo_grp take the merge
 * path and others the no-merge path; statements, first preparation and replacement analysis build
 * on these reports.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.Comparator;
import com.renvevex.ims.bs.util.BsLogDto;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;

/**
 * checkHelper, messageHelper, masterDaoHelper and requestHelper are not declared in this class and
 * come from BaseService; every check, message, query and user lookup below goes through them.
 */
public class MasPreTranService extends BaseService {

    /**
     * Organization-level parameters, read only for bsp024, which decides whether an LED material's
     * stock supplier must match one of the target's option rows during SKU filtering.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    // Column Map Helper.
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used for new transfer codes (createCode), SKU difference lookups (bsGetDiffSkuValue) and
     * document log entries (insertBsDocLog).
     */
    @Autowired
    private BsService bsService;

    // 阶段控制参数服务
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Custom hooks, each run through checkHelper.checkCustomInterfaceCall: one before and one
     * after the transfer checks, and one after the transfer save.
     */
    @Autowired()
    private MasServiceIntercept masServiceIntercept;

    private static final String RESULT1 = "result_1";
    private static final String RESULT2 = "result_2";
    private static final String RESULT3 = "result_3";
    private static final String RESULT4 = "result_4";

    public void checkUpMoTfs(DataRow params) {
        // checkUpMoTfsParams must run before the other checks because it creates params.row, which
        // they write into. Exactly one of the two tf checks does work: the empty check only when
        // tf has no tf_code, the non-empty check only when it has one. What they leave in row
        // (bs_mo_tf_is_empty or bs_mo_tf_hd, plus mo_hd) is what saveUpMoTfs later relies on.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranBeforeCheckForApi(params));
        checkUpMoTfsParams(params);
        checkUpMoTfsTfIsEmpty(params);
        checkUpMoTfsTfIsNotEmpty(params);
        checkUpMoTfsBsMo(params);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranCheckForApi(params));
    }

    @MasterTransactional
    public void saveUpMoTfs(DataRow params) {
        // Expects params already prepared by checkUpMoTfs. saveUpMoTfsAdd inserts only when row
        // carries bs_mo_tf_is_empty and saveUpMoTfsUp updates only when it does not, so each call
        // writes one bs_mo_tf change, then the document log, then runs the save hook.
        saveUpMoTfsParams(params);

        saveUpMoTfsAdd(params);
        saveUpMoTfsUp(params);
        saveUpMoTfsLog(params);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranSaveForApi(params));
    }

    public void checkCancelMotfsUp(DataRow params) {
        // The parameter check runs first so a missing tf_code fails before any lookup; the data
        // check then confirms the order state and that the transfer record exists and is not at
        // tf_stat 2.
        checkCancelMotfsUpParams(params);
        checkCancelMotfsUpData(params);
    }

    @MasterTransactional
    public void cancelMotfsUp(DataRow params) {
        // Deletes the transfer record by tf_code and then writes the document log; neither step
        // tests state, so checkCancelMotfsUp is expected to have run on the same params first.
        cancelMotfsDelMoTf(params);
        cancelMotfsAddLog(params);
    }

    /**
     * 工单盘点分析，分析盘点数据的准确性
     *
     * @param params 参数包
     */
    public void analystReMoData(DataRow params) {
        // row collects every intermediate table. Order matters: analystReGetMo stores mo_hd, which
        // the candidate and location queries read, and the old-order sets (ds_old_mtrl,
        // ds_old_wp_mtrl with their counts) must exist before analystReForDsNewMo compares each
        // candidate with them. The scored and sorted result ends up in params.ds_tj_mo.
        DataRow row = new DataRowImpl();
        analystReMoDataParams(params);
        analystReGetMo(params, row);
        analystReDsNewMo(params, row);
        analystReDsOldMoLoc(params, row);
        analystReDsNewMoLoc(params, row);
        analystReDsOldMtrl(row);
        analystReDsOldWpMtrl(row);
        analystReForDsNewMo(params, row);

    }

    /**
     * 生成工单转移不合并托
     *
     * @param params 查询参数
     */
    public void getTyNoMergeMoTfReport(DataRow params) {
        // Only forg, fm and tfy are required on this path; tm is optional, and without it the
        // target-side steps find nothing to place.
        ngMergeMoTfParams(params);
        DataRow row = new DataRowImpl();
        // Nested helpers such as tbResultSkuTbTmSub and preTfGetTmSkuMtrlLoc read the scratch row
        // back from params.row, so it must be stored before the steps run.
        params.setObject("row", row);
        ngMergeMoData(params, row);
        ngMergeMoTfCkBsMo(params, row);
        // cr must be loaded before ngMergeMoTfCkTbTm, whose material-level test reads it;
        // tb_result and tb_tm are loaded in between because that same step walks tb_result and
        // matches each row against tb_tm.
        ngMergeMoTfCkCr(params, row);
        ngMergeMoTfGetTbResult(params);
        ngMergeMoTfGetTbTm(params, row);
        ngMergeMoTfCkTbTm(params, row);
        // Runs after target matching, so rows that received a target (mn_code_t set by addAlist)
        // are set to tf_m_stat 3 here.
        ngMergeMoTbResults(params, row);
        ngMergeMoTagSysCle(params, row);
        // Without a target order there is nothing to add to tb_result_db, but callers still read
        // that key, so it is created empty before returning.
        if (params.notExistsOrIsEmpty("tm")) {
            //不发送任务
            setTbResultDbData(params);
            return;
        }
        ngMergeMoTm(params, row);
    }

    /**
     * 生成工单转移合并托 根据起始工单/终止工单
     *
     * @param params fm 起始工单 tm：终止工单 tfy：转移类型：1-投料/扫计划：任务 2-投料单：任务 3-拖帐：任务 4-拖帐单：任务 forg: 组织
     */
    public void getTyMergeMoTfReport(DataRow params) {
        // Requires forg, fm, ms and tfy. The step order matters: the source check stores
        // bs_mo_fm_hd, bs_phase_fm_hd and mesp_0121; tb_result must exist before fm_mn, tb_bk and
        // tb_tms are used in the per-target loop.
        mergeMoTfParams(params);
        DataRow row = new DataRowImpl();
        params.setObject("row", row);
        mergeMoData(params, row);
        mergeMoTfCkBsMo(params, row);
        mergeMoTfGetTbResult(params);
        mergeMoTfFmMn(params, row);
        mergeMoTfTbBk(params, row);
        mergeMoTfTbTms(params, row);
        mergeMoTfForTbTms(row);
        // One pass per group order from tb_tms, or one pass on a placeholder. Each pass first
        // tries to place the rows still without a target, then re-evaluates tf_m_stat for every
        // row, so rows placed in an earlier pass become 3 unless they qualify for 1.
        DataTable tbTms = row.getObject("tb_tms", DataTable.class);
        tbTms.forEach(ttm -> {
            mergeMoTfTms(params, row, ttm);
            mergeMoTfTmsTbResult(params);
        });
        // Rows never placed and still at the initial 0 get their status from tfy and tb_bk here.
        mergeMoTfTrTfmStat(params, row);
        // Runs after the status is set because it only looks at rows already at 1 or 3.
        mergeMoCrtWpArray(params, row);
        // Runs after mergeMoCrtWpArray, so the flags the source-order checks set here are not
        // cleared by that step.
        mergeMoTagSysCle(params, row);
        if (params.notExistsOrIsEmpty("tm")) {
            //不发送任务
            setTbResultDbData(params);
            return;
        }
        mergeMoTm(params, row);

    }

    /**
     * 只喲给我第一备料（拖账单）
     *
     * @param params org_code mo_code
     * @return 第一备料
     */
    public DataTable getTyMoFristBlTable(DataRow params) {
        // Requires org_code and mo_code.
        getTyMoFristBtParams(params);
        DataRow row = new DataRowImpl();
        // Finds active transfers of type 2 or 3 whose target is this order; only the first one
        // found is used, and with none the result stays empty.
        getTyMoFristBtHd(params, row);
        getTyMoFristBtToDb(params, row);
        DataTable tbResult3 = new DataTable();
        // tb_result is absent when no matching transfer was found.
        if (params.notExistsOrIsEmpty("tb_result")) {
            return tbResult3;
        }
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            // Only rows at tf_m_stat 3 are returned.
            if (3 == (b.getInt("tf_m_stat"))) {
                tbResult3.add(b);
            }
        });
        return tbResult3;
    }

    /**
     * 查询本地参数
     *
     * @param params phase_code org_code
     */
    public void queryLocalPrm(DataRow params) {
        queryLocalPrmData(params);
    }

    /**
     * @param params 更新本地参数
     */
    @MasterTransactional
    public void upLocalPrm(DataRow params) {
        // The user's existing valid entry for this menu code (plus key_ex when given) is deleted
        // before the insert, so the new value replaces it.
        upLocalPrmDel(params);
        upLocalPrmAdd(params);
    }

    public void queryStatements(DataRow params) {
        // The last two queries write result_5 and result_6 into the params.result row that
        // statementsSepData creates, so they must run after it.
        queryStatementsParams(params);
        // 查询本地数据
        statementsQueryData(params);
        // 组装本地数据
        statementsSepData(params);
        // 查询中台数据
        queryEamDatas(params);
        // 组装中台数据
        queryPostLdDatas(params);
    }

    public DataRow queryCommStatements(DataRow params) {
        // Runs the same report as queryStatements but returns tb_result and tb_result_db as they
        // are, without splitting by tf_m_stat or adding equipment and post data.
        DataRow result = new DataRowImpl();
        queryStatementsParams(params);
        // 查询本地数据
        statementsQueryData(params);
        // 组装本地数据
        queryCommStatementsResult(params, result);
        return result;
    }

    public DataRow setPtOrPlList(DataRow params) {
        // Requires org_code and mo_code. If the caller supplied both pt_list and pl_list they come
        // back unchanged; otherwise each empty list is filled from the order. Example: pt_list
        // empty, pl_list [L1], order pt_code T1: the result has pt_list [T1] and pl_list [L1].
        setPtOrPlListParams(params);
        //判断传递字段
        ckPtOrPlList(params);
        // end is a marker set by ckPtOrPlList and must not stay in the returned params.
        if (params.exists("end")) {
            params.remove("end");
            return params;
        }
        //组装行格式
        setArGetData(params);
        setList(params);
        // temp_row holds the headers loaded by setArGetData; it is removed so it does not leak
        // into the returned params, and the next call loads the headers again.
        if (params.exists("temp_row")) {
            params.remove("temp_row");
        }
        return params;
    }

    private void queryCommStatementsResult(DataRow params, DataRow result) {
        // Both keys start as empty tables so callers always find them; the report tables replace
        // them only when present and not empty.
        result.setObject("tb_result", new DataTable());
        result.setObject("tb_result_db", new DataTable());
        if (params.existsAndNotEmpty("tb_result_db")) {
            result.addAll(params, new String[]{"tb_result_db"});
        }
        if (params.existsAndNotEmpty("tb_result")) {
            result.addAll(params, new String[]{"tb_result"});
        }
    }


    private void queryStatementsParams(DataRow params) {
        //校验入参
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mtrl_tf_type", "tf_mo_stat"}, 3L);
        // Transfer types 2 and 3 work against a target order, so mo_code_t is required for them.
        // Example: mtrl_tf_type 3 without mo_code_t fails with common.column.value.is.null naming
        // mo_code_t, while type 1 needs no target.
        if (
                (2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type"))
                        && params.notExistsOrIsEmpty("mo_code_t")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("mo_code_t")}));
        }
    }

    private void mergeMoData(DataRow params, DataRow row) {
        // Loads the schedule header of order fm in organization forg into mo_sched_hd.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setLong("check_type", 1L);
        DataRow data1 = checkHelper.checkData(in);
        row.setObject("mo_sched_hd", data1);
        // fns_mo_flg defaults to n, which enables the source-order checks in mergeMoTagSysCle and
        // makes the tb_result load reset is_check_qty to n.
        if (params.notExists("fns_mo_flg")) {
            params.setObject("fns_mo_flg", "n");
        }
    }

    private void ngMergeMoData(DataRow params, DataRow row) {
        // Same as mergeMoData for the no-merge path; the n default enables ngMergeMoTagSysCle and
        // the reset of is_check_qty and check_cause in ngMergeMoTfGetTbResult.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setLong("check_type", 1L);
        DataRow data1 = checkHelper.checkData(in);
        row.setObject("mo_sched_hd", data1);
        if (params.notExists("fns_mo_flg")) {
            params.setObject("fns_mo_flg", "n");
        }
    }

    private void getTyMoFristBtToDb(DataRow params, DataRow row) {
        // Only the first row of the lookup is used; the query has no ORDER BY, so with several
        // active transfers the choice follows database order.
        DataTable bsMoTfHd = row.getObject("bs_mo_tf_hd", DataTable.class);
        if (bsMoTfHd.isEmpty()) {
            return;
        }
        DataRow r1 = bsMoTfHd.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        // The order's own header decides the report path: without mo_grp the no-merge report is
        // built, otherwise the merge report.
        DataRow dataRow = checkHelper.checkData(in);
        // temp is built in the report's own key names: forg, fm, tfy and ms from the transfer
        // record, tm from its mo_code_t when present, and the optional process and work-unit
        // filters from params.
        DataRow temp = new DataRowImpl();
        temp.setObject("forg", params.getObject("org_code"));
        temp.setObject("fm", r1.getObject("mo_code"));
        temp.setObject("tfy", r1.getObject("mtrl_tf_type"));
        temp.setObject("ms", r1.getObject("tf_mo_stat"));
        if (params.existsAndNotEmpty("wp_code")) {
            temp.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        if (r1.existsAndNotEmpty("mo_code_t")) {
            temp.setObject("tm", r1.getObject("mo_code_t"));
        }
        if (dataRow.notExistsOrIsEmpty("mo_grp")) {
            this.getTyNoMergeMoTfReport(temp);

        } else {
            this.getTyMergeMoTfReport(temp);
        }
        String[] fie = {"tb_result"};
        // Only tb_result is copied back into params, through BsUtils.copyNotBlankValue.
        BsUtils.copyNotBlankValue(temp, params, fie);
    }

    private void getTyMoFristBtHd(DataRow params, DataRow row) {
        // Matches transfers pointing at this order as target (mo_code_t), with tf_stat 1 and
        // mtrl_tf_type 2 or 3.
        String sql = "select mo_code,mtrl_tf_type,tf_mo_stat,tf_code,mo_code_t \n" +
                "from bs_mo_tf \n" +
                "where mo_code_t=:mo_code and org_code=:org_code  \n" +
                "and tf_stat=1 and mtrl_tf_type in(2,3)";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("bs_mo_tf_hd", dts);
    }

    private void getTyMoFristBtParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    private void setTbResultDbData(DataRow params) {
        // An existing table, possibly filled by a target step, is left as it is.
        if (params.exists("tb_result_db")) {
            return;
        }
        params.setObject("tb_result_db", new DataTable());
    }

    private void mergeMoTm(DataRow params, DataRow row) {
        // Finds main-material locations of target tm that are neither on line in tm nor about to
        // receive a placed row, and adds them to tb_result_db. tm_mp is first widened with the
        // target locations of rows at tf_m_stat 3, then tb_tm is reloaded and compared with it.
        mergeMoTmGetTmMp(params, row);
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataTable tmMp = row.getObject("tm_mp", DataTable.class);
        // tempRow starts as a copy of tm_mp's rows so new locations can be appended while tm_mp is
        // still being read in the inner loop.
        DataTable tempRow = new DataTable();
        tempRow.addRows(tmMp.getRows());
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") != 3) {
                return;
            }
            String mtrlCode = b.getString("mtrl_code");
            String wpCode = b.getString("wp_code_t");
            String wuCode = b.getString("wu_code_t");
            String devCode = b.getString("dev_code_t");
            String posCode = b.getString("pos_code_t");
            // Keys join five codes without a separator, in the same order on both sides. Example:
            // mtrl_code M1, wp_code_t WP1, wu_code_t WU1, dev_code_t D1 and pos_code_t P1 give
            // M1WP1WU1D1P1, which matches a tm_mp row with the same five codes.
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            AtomicBoolean flag = new AtomicBoolean(true);
            tmMp.forEach(j -> {
                String mtrlCodej = j.getString("mtrl_code");
                String wpCodej = j.getString("wp_code");
                String wuCodej = j.getString("wu_code");
                String devCodej = j.getString("dev_code");
                String posCodej = j.getString("pos_code");
                String temp21 = mtrlCodej + wpCodej + wuCodej + devCodej + posCodej;
                if (temp.equals(temp21)) {
                    flag.set(false);
                }
            });
            if (flag.get()) {
                DataRowImpl temp1 = new DataRowImpl();
                temp1.setObject("mtrl_code", mtrlCode);
                temp1.setObject("wp_code", wpCode);
                temp1.setObject("wu_code", wuCode);
                temp1.setObject("dev_code", devCode);
                temp1.setObject("pos_code", posCode);
                tempRow.add(temp1);
            }
        });
        // The widened list replaces tm_mp in row.
        row.remove("tm_mp");
        row.setObject("tm_mp", tempRow);
        // tb_tm is queried anew here for params.tm, replacing whatever the per-target loop left in
        // row.
        this.mergeMoTmGetTbTm(params, row);
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c -> {
            // Only main-material locations are considered; rows with is_main n are skipped.
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            String mtrlCode = c.getString("mtrl_code");
            String wpCode = c.getString("wp_code");
            String wuCode = c.getString("wu_code");
            String devCode = c.getString("dev_code");
            String posCode = c.getString("pos_code");
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            AtomicBoolean flag = new AtomicBoolean(true);
            tempRow.forEach(j -> {
                String mtrlCodej = j.getString("mtrl_code");
                String wpCodej = j.getString("wp_code");
                String wuCodej = j.getString("wu_code");
                String devCodej = j.getString("dev_code");
                String posCodej = j.getString("pos_code");
                String temp2 = mtrlCodej + wpCodej + wuCodej + devCodej + posCodej;
                if (temp.equals(temp2)) {
                    flag.set(false);
                }
            });
            // A main location with no match in tempRow is appended to tb_result_db, created on
            // first use. Example: tb_tm has main M2 at WP1/WU1/D2/P3 and neither tm_mp nor any
            // placed row has that key, so the tb_tm row goes to tb_result_db.
            if (flag.get()) {
                DataTable tbResultDb = null;
                if (params.exists("tb_result_db")) {
                    tbResultDb = params.getObject("tb_result_db", DataTable.class);
                } else {
                    tbResultDb = new DataTable();
                }
                params.setObject("tb_result_db", tbResultDb);
                tbResultDb.add(c);
            }
        });
    }

    private void mergeMoTmGetTbTm(DataRow params, DataRow row) {
        // Location rows of target tm whose material has mtrl_spcl 1, 4 or 5. Subquery g lists, per
        // process of tm, the scheduled work units that still have a progress row with wp_stat
        // other than 4; a location whose process has none gets wu_code '-'. A location appears
        // once per such work unit.
        String sql = "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code,a.wp_code, \n" +
                "case when g.wu_code is null then cast('-' as varchar(256))  else  cast(g.wu_code as varchar(256))\n" +
                "end wu_code ,a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, case when \n" +
                "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n" +
                "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a   \n" +
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n" +
                "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n" +
                "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n" +
                "left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n" +
                "left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n" +
                "left join ( select distinct x1.wp_code,x2.wu_code \n" +
                "from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n" +
                "where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n" +
                "and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code and x.mo_code=x1.mo_code \n" +
                "and x1.mo_tpwp_id=x.mo_tpwp_id \n" +
                "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n" +
                "where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n" +
                "order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable tbTm = masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", tbTm);
    }

    private void mergeMoTmGetTmMp(DataRow params, DataRow row) {
        // Locations where tm already has material on line: LPN rows of tm at lpn_mp_stat 1 or 2 at
        // their own codes, united with rows moved to tm at lpn_mp_stat 6 at their _t codes, the
        // latter kept only when the target device's model has that pos_code. The union drops
        // duplicate locations.
        String sql = "select  a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code \n" +
                "from bs_mn_lpn a\n" +
                "where a.org_code =:org_code   and a.mn_code=:tm  and  a.lpn_mp_stat in(1,2) \n" +
                "group by a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code \n" +
                "union \n" +
                "select a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t \n" +
                "from bs_mn_lpn a\n" +
                "inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n" +
                " inner join bs_dev_md_pos c on b.dmd_code=c.dmd_code and a.pos_code=c.pos_code and b.org_code=c.org_code \n" +
                "where a.org_code=:org_code and a.mn_code_t=:tm and  a.lpn_mp_stat =6\n" +
                "group by a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mp", dts);
    }

    private void mergeMoTagSysCle(DataRow params, DataRow row) {
        // Source-order checks run only when phase parameter mesp0035 is not 2 and fns_mo_flg is n.
        // They load fm_mn, fm_qty, fm_ld and fm_bup and then flag rows of tb_result; the fm_mn
        // loaded here replaces the one from mergeMoTfFmMn, which the per-target loop has finished
        // with.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = bsMoFmHd.getString("org_code");
        String mesp0035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
        if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
            ngMergeMoFmMn(params, row);
            ngMergeMoFmQty(params, row);
            ngMergeMoFmLd(params, row);

            ngMergeMoFmBup(params, row);
            ngMergeMoFmTbResult(params, row);
        }
    }

    private void mergeMoCrtWpArray(DataRow params, DataRow row) {
        // Applies only to orders with cal_res_type 2 when a non-empty wp_array was given.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        if (bsMoFmHd.getInt("cal_res_type") != 2 || (!params.exists("wp_array"))
                || (!params.existsAndNotEmpty("wp_array"))) {
            return;
        }
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            // Only rows at 1 or 3 can be moved to 2.
            if (b.getInt("tf_m_stat") != 1 && b.getInt("tf_m_stat") != 3) {
                return;
            }
            // The query is keyed by order fm and the row's org_code, not by the row's material, so
            // its answer is the same for every candidate row of one organization.
            DataTable dts = getMergeMoDsMtrlWpStat(params, b);
            if (dts.isEmpty()) {
                return;
            }
            // Moving a row to 2 also clears any quantity flag and cause set earlier on it.
            b.setObject("tf_m_stat", 2);
            b.setObject("is_check_qty", "n");
            b.setObject("check_cause", "");
        });
    }

    private DataTable getMergeMoDsMtrlWpStat(DataRow params, DataRowImpl b) {
        // One row per material located in order fm on a process with progress rows. For each
        // process and work unit only the latest progress row (highest seq) is used, and only
        // processes with is_ngdeal_wp n and is_rnd_wp_type 1 count. wp_stat is 1 when such a row
        // is in state 1, 2 or 3 and lies outside the given arrays.
        String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and (a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) \n" +
                "and b.wu_code not in (:wp_array)) then 1 else 0 end) wp_stat  \n" +
                "from (select mtrl_code,wp_code  from bs_mo_mtrlloc \n" +
                "where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n" +
                " inner join (\n" +
                " select wp_code,wp_stat,wu_code \n" +
                " from ( select c.wp_code,b.wu_code,b.wp_stat,row_number() over(\n" +
                " partition by b.mo_tpwp_id, b.wu_code order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n" +
                " from bs_mo a \n" +
                " inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n" +
                " ) x where rw=1 \n" +
                ") b on a.wp_code=b.wp_code group by mtrl_code";
        // org_code comes from the result row itself, while mo_code is the source order fm.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", b.getObject("org_code"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("wp_array", params.getObject("wp_array"));
        return masterDaoHelper.select(sql, in);
    }

    private void mergeMoTfTrTfmStat(DataRow params, DataRow row) {
        // Only rows still at the initial 0 change, so placed rows and rows set by earlier steps
        // keep their status.
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") != 0) {
                return;
            }
            // Example: tfy 2 gives 1 and tfy 4 gives 2; if tb_bk lists the row's material the row
            // ends at 1 whatever tfy is. With a tfy outside 1 to 4 and no tb_bk match the row
            // stays at 0.
            if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                b.setObject("tf_m_stat", 1);
            }
            if (3 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
                b.setObject("tf_m_stat", 2);
            }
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
     * 校验 tb_result 各行的剩余数量并设置 tf_m_stat
     */
    private void mergeMoTfTmsTbResult(DataRow params) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        // The scratch row is read from params.row because this method receives only params.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            BigDecimal remainQty = b.getNumeric("remain_qty");
            if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }

            // A row goes to 1 when is_rc is y and the order fits f2, f3 or f4; otherwise it goes
            // to 3 if it has a target (mn_code_t). Example: mo_type 1, product P, row material M,
            // is_rc y: f4 holds, so 1. With mo_type 2 the same row gets 1 only without
            // lpnattr_type. Rows matching neither keep their status, so unplaced rows stay 0 here.
            boolean f1 = "y".equals(b.getString("is_rc"));
            boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            boolean f3 = 2 == bsMoHd.getInt("mo_type")
                    && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"))
                    && b.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bsMoHd.getInt("mo_type")
                    && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) {
                b.setObject("tf_m_stat", 1);
            } else if (b.existsAndNotEmpty("mn_code_t")) {
                b.setObject("tf_m_stat", 3);
            }
            // The one-time-issue check runs only for rows with a positive remaining quantity whose
            // LPN has no issue record in order fm.
            if (NumberUtils.greater(remainQty, BigDecimal.ZERO) && checkMoLpnLd(params, b)) {
                mergeMoNctlLd(params, b);
            }
        });
    }

    /**
     * 该 LPN 在工单领料记录中不存在时返回 true
     */
    private boolean checkMoLpnLd(DataRow params, DataRowImpl b) {
        // Any issue row for the same organization, order fm and lpn_id counts; its state is not
        // examined.
        String sql = "select 1 from mes_mo_mtrl_ld where \n" +
                "org_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mo_code", params.getObject("fm"));
        temp.setObject("lpn_id", b.getObject("lpn_id"));
        if (masterDaoHelper.hasData(sql, temp)) {
            return false;
        }
        return true;
    }

    /**
     * 检查主物料或更换的主物料是否为一次性领料，如果是则，领料单必须刷入条码或LPN单
     */
    private void mergeMoNctlLd(DataRow params, DataRowImpl b) {
        // Looks for a main-material location of order fm with nctl_ld y for the row's main_code,
        // narrowed to the row's process when the row has one.
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("main_code", b.getObject("main_code"));
        if (b.existsAndNotEmpty("wp_code")) {
            in.setObject("wp_code", b.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // If the main material is not marked for one-time issue, nothing is checked.
        if (null == dataRow) {
            return;
        }
        String sql1 = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
        in.clear();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("mn_inc", b.getObject("mn_inc"));
        // The row is flagged when no issue record of order fm carries its mn_inc; the cause names
        // the LPN when the row has one, otherwise the material code.
        if (!masterDaoHelper.hasData(sql1, in)) {
            b.setObject("is_check_qty", "y");
            if (b.existsAndNotEmpty("lpn")) {
                String val = checkHelper.getColumnNameAndValue(b, "lpn");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            } else {
                String val = checkHelper.getColumnNameAndValue(b, "mtrl_code");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            }
        }
    }

    /**
     * tb_tms 为空时补一行 mo_code 为 "-" 的占位行
     */
    private void mergeMoTfForTbTms(DataRow row) {
        DataTable tbTms = row.getObject("tb_tms", DataTable.class);
        // The placeholder makes the per-target loop in getTyMergeMoTfReport run once even with no
        // group orders, so tf_m_stat is still evaluated for every row; the target queries of that
        // pass run with mo_code '-'.
        if (tbTms.isEmpty()) {
            DataRowImpl temp = new DataRowImpl();
            temp.setObject("mo_code", "-");
            tbTms.add(temp);
        }
    }

    /**
     * 获取工序论单的生产投料行
     */
    private void mergeMoTfTms(DataRow params, DataRow row, DataRowImpl ttm) {
        // For tfy 1 and 4 no target matching is done; the caller still re-evaluates tf_m_stat for
        // the pass.
        if (1 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
            return;
        }
        // Loads, for target order ttm, the location rows (tb_tm), the materials that still have
        // quantity (tm_mn) and the SKU option rows (tm_mn_opts), then matches tb_result against
        // them.
        mergeMoTfTmsTbTm(params, row, ttm);
        mergeMoTfTmsTmMn(params, row, ttm);
        mergeMoTfGetTmMnOpts(params, row, ttm);
        mergeMoTfTmsTmTbResult(params, row);
    }

    private void mergeMoTfGetTmMnOpts(DataRow params, DataRow row, DataRowImpl ttm) {
        // Option rows of target ttm that carry an SKU and a positive sku_mn_qty;
        // preTfGetTmSkuMtrlLoc compares candidate SKUs and suppliers with them.
        String orgCode = params.getString("forg");
        String sql = "select mtrl_code,sku_code,sup_code  \n" +
                "from bs_mn_opts \n" +
                "where org_code=:org_code and mn_code=:tm \n" +
                "and sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        in.setObject("tm", ttm.getString("mo_code"));
        in.setObject("org_code", orgCode);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    /**
     * 遍历处理 TbResult
     */
    private void mergeMoTfTmsTmTbResult(DataRow params, DataRow row) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        // alist is reset for each target order; it records target locations already taken in this
        // pass, so later rows prefer other locations.
        DataTable alist = new DataTable();
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            if (tbReSultSub.existsAndNotEmpty("mn_code_t")) { // 已有 mn_code_t 的行跳过
                return;
            }
            mergeMoTfTmsTmMnNotTbBk(tbReSultSub, row);
            // Each gate may put end into row; the key is removed so the next row starts without
            // it.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            mergeMoTfTmsTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            mergeMoTfTmsSub(tbReSultSub, row);
            mergeMoTfTmsTmSub(tbReSultSub, params);
            // tb_tm_sub is removed so mergeMoTfTmsSub builds a fresh candidate list for the next
            // row instead of appending to this one.
            row.remove("tb_tm_sub");

        });
    }

    /**
     * 获取符合条件的生产投料
     */
    private void mergeMoTfTmsTmSub(DataRowImpl tbReSultSub, DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String isUseSku = tbReSultSub.getString("is_use_sku");
        // With is_use_sku y the candidates are first filtered by SKU, and if exactly one survives
        // it is taken at once.
        if ("y".equals(isUseSku)) {
            //有开启替代料 需要控制料号替代关系
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);

            //只剩一条时直接加入 alist
            DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
            if (tbTmSub.size() == 1) {
                //add alist
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        // First pass: the first candidate at the row's own process, work unit, device and position
        // is taken if its six-code key is not yet in alist, or in any case when the row's
        // lpn_mp_stat is 2. Example: candidates A at P1 and B at P2, the row at P2, B already in
        // alist and lpn_mp_stat 1: nothing is taken in this pass.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m1 = tbReSultSub.getString("wp_code"); //生产工厂
            String m2 = tbReSultSub.getString("wu_code"); //加工单位
            String m3 = tbReSultSub.getString("dev_code"); //加工设备
            String m4 = tbReSultSub.getString("pos_code"); //工位
            String n0 = tbTmSub.get(i).getString("mtrl_code");
            String n1 = tbTmSub.get(i).getString("wp_code"); //生产工厂
            String n2 = tbTmSub.get(i).getString("wu_code"); //加工单位
            String n3 = tbTmSub.get(i).getString("dev_code"); //加工设备
            String n4 = tbTmSub.get(i).getString("pos_code"); //工位
            String n5 = tbTmSub.get(i).getString("main_code");
            String t1 = m1 + m2 + m3 + m4;
            String t2 = n1 + n2 + n3 + n4;
            if (t1.equals(t2)) {
                DataTable alist = row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                t2 = n0 + t2 + n5;
                if (alist.isNotEmpty()) {
                    for (int k = 0; k < alist.getRows().size(); k++) {
                        String k0 = alist.get(k).getString("mtrl_code");
                        String k1 = alist.get(k).getString("wp_code"); //生产工厂
                        String k2 = alist.get(k).getString("wu_code"); //加工单位
                        String k3 = alist.get(k).getString("dev_code"); //加工设备
                        String k4 = alist.get(k).getString("pos_code"); //工位
                        String k5 = alist.get(k).getString("main_code"); //主物料
                        String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                        if (t2.equals(temp2)) {
                            flagAlist.set(false);
                        }
                    }
                }
                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                if (flagAlist.get() || 2 == lpnMpStat) {
                    //add alist
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }
        // Second pass: the first candidate whose key is not yet in alist is taken; if all are
        // taken, the last candidate is. With no candidates nothing is assigned and the row keeps a
        // null mn_code_t. In the example above A is taken here.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m0 = tbTmSub.get(i).getString("mtrl_code");
            String m1 = tbTmSub.get(i).getString("wp_code"); //生产工厂
            String m2 = tbTmSub.get(i).getString("wu_code"); //加工单位
            String m3 = tbTmSub.get(i).getString("dev_code"); //加工设备
            String m4 = tbTmSub.get(i).getString("pos_code"); //工位
            String m5 = tbTmSub.get(i).getString("main_code");
            DataTable alist = row.getObject("alist", DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            String tempAlist1 = m0 + m1 + m2 + m3 + m4 + m5;
            alist.forEach(k -> {
                String k0 = k.getString("mtrl_code");
                String k1 = k.getString("wp_code"); //生产工厂
                String k2 = k.getString("wu_code"); //加工单位
                String k3 = k.getString("dev_code"); //加工设备
                String k4 = k.getString("pos_code"); //工位
                String k5 = k.getString("main_code"); //主物料
                String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                //add alist
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    private DataTable preTfGetTmSkuMtrlLoc(DataRowImpl tbReSultSub, DataRow params) {
        // Narrows tb_tm_sub for a row that uses SKUs and stores the narrowed table back into row,
        // replacing the unfiltered one.
        preTfGetTmSkuMtrlLocParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable tmMnOpts = row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        DataTable tbTmSubResult = new DataTable();
        // Removals go to this copy while the loop walks the original, so every candidate is
        // examined exactly once.
        tbTmSubResult.addRows(tbTmSub.getRows());
        tbTmSub.forEach(b -> {
            if (b.existsAndNotEmpty("sku_code")) {//替代sku
                //sku需要先比对mtrl_code
                String tempMtrlSku = tbReSultSub.getString("mtrl_code") + b.getString("sku_code");
                // An SKU candidate stays only if some option row has the row's material and the
                // candidate's SKU; an option row without mtrl_code compares as an empty material.
                // Example: row material M1, candidate SKU S2: an option row M1/S2 keeps it, while
                // option rows for M1/S3 alone drop it.
                List<DataRowImpl> list = tmMnOpts.stream().filter(k -> tempMtrlSku.equals((k.existsAndNotEmpty("mtrl_code") ? k.getString("mtrl_code") : "") + k.getString("sku_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    tbTmSubResult.remove(b);
                } else {
                    DataTable dsTmOpts = new DataTable();
                    dsTmOpts.addRows(list);
                    DataRow inParams = DataRowImpl.create();
                    inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
                    inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
                    inParams.setObject("ato_sku_code", b.getObject("sku_code"));
                    inParams.setObject("afm_sku_code", tbReSultSub.getObject("sku_code"));
                    // bsGetDiffSkuValue is asked about the row's material with the candidate SKU
                    // as target and the row's own SKU as source; any returned row drops the
                    // candidate.
                    DataTable dsDiffSkuValue = bsService.bsGetDiffSkuValue(inParams);

                    if (dsDiffSkuValue.isNotEmpty()) {//替代sku存在差异值
                        tbTmSubResult.remove(b);
                    } else {
                        if ("y".equals(b.getString("is_led"))) {
                            //bsp024=1 即包装盒条码与投料需要供应商匹配，投料时需要验证
                            int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                            if (bsp024Val == 1) {
                                //有关联包装盒条码的要比对供应商
                                String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                                DataRow temp = new DataRowImpl();
                                temp.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

                                if (null != dataRow) {
                                    String supCode = dataRow.existsAndNotEmpty("sup_code") ? dataRow.getString("sup_code") : "";
                                    List<DataRowImpl> list1 = dsTmOpts.stream().filter(k -> (k.existsAndNotEmpty("sup_code") ? k.getString("sup_code") : "").equals(supCode)).collect(Collectors.toList());
                                    if (list1.isEmpty()) {
                                        tbTmSubResult.remove(b);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {//主料
                // A candidate without SKU is a main-material location; it is dropped when the
                // target has SKU option rows for this material.
                DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                } else {
                    // Otherwise it stays when the row itself has no SKU, or when mesp_0121 is 2; a
                    // row with an SKU under any other mesp_0121 drops it.
                    if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                        return;
                    }
                    // 开启替代需要控制料号替代关系=2时不管领料单是否有SKU都可提交
                    boolean f1 = 2 == mesp0121;
                    if (f1) {
                        return;//不需要控制料号替代关系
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
        // The three keys come from the target-loading steps (tm_mn_opts, tb_tm_sub) and from the
        // source check (mesp_0121).
        checkHelper.checkParams(row, new String[]{"tm_mn_opts", "tb_tm_sub", "mesp_0121"}, 5L);
    }

    /**
     * 删除无效的tm_mn
     */
    private void mergeMoTfTmsTmSubDel(DataRowImpl tbReSultSub, DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable tmMnOpts = row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        // 是否控制SKU料号替代关系
        boolean f1 = 2 == mesp0121;
        if (f1) {
            boolean f2 = true;
            if (tbTmSub.isNotEmpty()) {
                List<DataRowImpl> list = tbTmSub.stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
                // 都是主料
                if (list.size() != tbTmSub.size()) {
                    f2 = false;
                }
            }
            boolean f3 = true;
            if (tmMnOpts.isNotEmpty()) {
                // 只有sku
                DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    List<DataRowImpl> list1 = list.stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
                    //  都是主料
                    if (list.size() != list1.size()) {
                        f3 = false;
                    }
                }
            }
            if (f1 && f2 && f3) {
                return;  //不需要控制料号替代关系 且 投料和条码表都为主料
            }
        }

        DataTable temp = new DataTable();//重建 tb_tm_sub
        row.setObject("tb_tm_sub", temp);
        boolean d1 = 1 == mesp0121; // 是否控制SKU料号替代关系
        if (d1) {
            if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                tbTmSub.forEach(b -> {
                    if (b.notExistsOrIsEmpty("sku_code")) {// 只保留主料
                        temp.add(b);
                    }
                });
                return;
            } else {
                DataTable tbTmsubTemps = new DataTable();
                tbTmSub.forEach(b -> {
                    tbTmsubTemps.add(b);
                    if (b.notExistsOrIsEmpty("sku_code")) {// 只保留 sku 物料
                        tbTmsubTemps.remove(b);
                    }
                });
                if (tbTmsubTemps.isEmpty()) {
                    return;
                }
                tbTmSub = tbTmsubTemps;
            }

        }
        String skuCode = tbReSultSub.getString("sku_code");
        queryMnOptsTm(params);
        tbTmSub.forEach(b -> {
            temp.add(b);
            DataRow inParams = DataRowImpl.create();
            inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
            inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
            inParams.setObject("ato_sku_code", b.getObject("sku_code"));
            inParams.setObject("afm_sku_code", skuCode);
            DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
            if (dataTable.isNotEmpty()) {//替代sku存在差异值
                temp.remove(b);
            } else {
                if ("y".equals(b.getString("is_led"))) {
                    //bsp024=1 即包装盒条码与投料需要供应商匹配，投料时需要验证
                    int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                    if (bsp024Val == 1) {
                        //有关联包装盒条码的要比对供应商
                        String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                        DataRow temp1 = new DataRowImpl();
                        temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                        if (null == dataRow) {
                            temp.remove(b);
                        } else {
                            String supCode = dataRow.getString("sup_code");
                            String mtrlCode = tbReSultSub.getString("mtrl_code");
                            if (row.notExistsOrIsEmpty("mn_opts_tm")) {
                                temp.remove(b);
                            } else {
                                DataTable mnOptsTm = row.getObject("mn_opts_tm", DataTable.class);
                                if (mnOptsTm.isEmpty()) {
                                    temp.remove(b);
                                } else {
                                    List<DataRowImpl> sups = mnOptsTm.stream().filter(k -> skuCode.equals(k.getString("sku_code")) && mtrlCode.equals(k.getString("mtrl_code")) && supCode.equals(k.getString("sup_code"))).collect(Collectors.toList());
                                    if (sups.isEmpty()) {
                                        temp.remove(b);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        });
    }

    private void queryMnOptsTm(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Loaded once per scratch row: an existing non-empty mn_opts_tm is reused. Unlike the
        // target option query, this keeps every option row of tm, with or without SKU.
        if (row.existsAndNotEmpty("mn_opts_tm")) {
            return;
        }
        String sql = "select org_code, mn_code, seq, sub_seq, mtrl_code, lotno, sku_code,\n" +
                "  sku_grp_code, sup_code, sku_mn_qty, audit_uncmp_qty, audit_cmp_qty \n" +
                "  from bs_mn_opts where org_code =:org_code and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mn_code", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("mn_opts_tm", dts);
    }

    private void mergeMoTfTmsSub(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        // An existing tb_tm_sub is appended to; callers remove it after each row so the list
        // starts empty.
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                // A tb_tm row becomes a candidate when it has the row's material and its material
                // plus main_code pair also appears in tm_mn; with an empty tm_mn no candidate is
                // produced. The one-entry map acts as an equality test on that pair.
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
     * [方法说明]----------工单合并:阶段控制参数BSP0001=0时,
     * 同一主料下物料数不少于2个或物料标记为不合并则跳出<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTmsTactics (DataRowImpl tbReSultSub, DataRow ds) {

        // 源阶段头.
        DataRow bsPhaseFmHd = ds.getObject("bs_phase_fm_hd", DataRow.class);
        // 目标备份工单任务物料
        DataTable tmMn = ds.getObject("tm_mn",DataTable.class);
        // 源备份工单任务物料
        DataTable fmMn = ds.getObject("fm_mn",DataTable.class);

        // 机构
        String orgCode = bsPhaseFmHd.getString("org_code");
        // bsp0001 is read for the source order's phase and decides whether group size blocks a
        // merge.
        String phaseCode = bsPhaseFmHd.getString("phase_code");
        // 阶段控制参数BSP0001
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);
        // 计数器
        AtomicInteger countTm = new AtomicInteger(0);
        AtomicInteger countFm = new AtomicInteger(0);
        // 源工单备料物料编码.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        if (tmMn.isNotEmpty()) {
            // 1、目标工单中同一主料下的物料计数
            List<DataRowImpl> tmMtrls = tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            // countTm takes the size of the first main-material group that contains the row's
            // material and has at least two tm_mn rows; smaller groups are skipped. Example: tm_mn
            // holds M1 and M2 under main A and M3 under main B, and the row is M1: group A has two
            // rows, so countTm is 2.
            if(!tmMtrls.isEmpty()) {
                for (DataRowImpl d : tmMtrls) {
                    String mainCode = d.getString("main_code");
                    // 获取相同主料
                    List<DataRowImpl> tmMains = tmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    if (tmMains.size() < 2) {
                        continue;
                    }
                    countTm.set(tmMains.size());
                    break;
                }
            }

            // 若目标工单物料子件计数大于1，则不允许合并操作
            boolean flags = (0 == bsp001 && countTm.get() >= 2);
            // With bsp0001 0, the example above ends the row, which stays unplaced for this
            // target.
            if (flags) {
                ds.setObject("end","y");
                return;
            }

            // 物料标记为不合并则跳出
            List<DataRowImpl> list1 = tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());

            // not_merge in tm_mn is already the maximum over its main group (see
            // mergeMoTfTmsTmMn), so one member marked y blocks every material of that group.
            if (!list1.isEmpty()) {
                ds.setObject("end","y");
                return;
            }

        }

        // The same two tests then run on the source order's fm_mn; an empty tm_mn goes straight to
        // them.
        if (fmMn.isNotEmpty()) {
            // 2、源工单中同一主料下的物料计数
            List<DataRowImpl> fmMtrls = fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            if(!fmMtrls.isEmpty()) {
                for (DataRowImpl d : fmMtrls) {
                    String mainCode = d.getString("main_code");
                    // 获取相同主料
                    List<DataRowImpl> fmMains = fmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    if (fmMains.size() < 2) {
                        continue;
                    }
                    countFm.set(fmMains.size());
                    break;
                }
            }

            // 若源工单物料子件计数大于1，则不允许合并操作
            boolean flags = (0 == bsp001 && countFm.get() >= 2);
            if (flags) {
                ds.setObject("end","y");
                return;
            }

            // 物料标记为不合并则跳出
            List<DataRowImpl> list2 = fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());

            if (!list2.isEmpty()) {
                ds.setObject("end","y");
            }

        }
    }

    /**
     * [方法说明]----------目标工单未包含此物料,或此物料为不合并主料时跳出<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTmsTmMnNotTbBk (DataRowImpl tbReSultSub, DataRow ds) {
        // The row is skipped for this target when tm_mn has no row for its material, or when it
        // has one and tb_bk lists the material. Example: material M1 present in tm_mn and absent
        // from tb_bk continues; M1 missing from tm_mn ends the row.
        String mtrlCode = tbReSultSub.getString("mtrl_code");

        // 目标备份工单任务物料
        DataTable tmMn = ds.getObject("tm_mn",DataTable.class);
        // mes_nthd_mtrl不合并主料信息
        DataTable tbBk = ds.getObject("tb_bk",DataTable.class);

        // 1、目标工单未包含此物料
        AtomicBoolean t1 = new AtomicBoolean(true);
        // 2、不合并主料
        AtomicBoolean t2 = new AtomicBoolean(false);

        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });

        if (!t1.get()) {// 目标工单已有此物料时,判断此物料是否为不合并主原料
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }

        if (t1.get() || t2.get()) {
            ds.setObject("end","y");
        }
    }

    /**
     * [方法说明]----------目标工单任务下物料<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTmsTmMn (DataRow params, DataRow ds, DataRowImpl ttm) {

        // 源备份工单头
        DataRow bsMoFmHd = ds.getObject("bs_mo_fm_hd", DataRow.class);

        // Target materials of order ttm that still have quantity: tn_qty is tested when bsp0001 is
        // 0, tn_qty_s otherwise.
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // 阶段控制参数BSP0001
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);

        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.mtrl_code,a.main_code,a.not_merge\n");
        // not_merge is taken as the maximum over each main_code before grouping, so a group
        // holding both y and n reads y for every member.
        sqlSb.append("from (select  a.mtrl_code,a.main_code,max(a.not_merge)\n");
        sqlSb.append("over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s\n");
        sqlSb.append("from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:ttm ) a\n");
        sqlSb.append("where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0\n");
        sqlSb.append("group by a.mtrl_code,a.main_code,a.not_merge ");

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("ttm", ttm.getObject("mo_code"));
        // bsp0001 is read for the source order's phase, not the target's.
        in.setObject("p13", p13);
        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        // 目标备份工单记录
        ds.setObject("tm_mn", dts);
    }

	  /**
	   * [方法说明]----------目标工单物料定位信息<br>
	   * [参数说明]----------<br>
	   * [返回数据]----------
	   */
    private void mergeMoTfTmsTbTm (DataRow params, DataRow ds, DataRow ttm) {

        // Same location query as mergeMoTmGetTbTm, bound to the current target ttm instead of
        // params.tm.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code,a.wp_code, \n");
        sqlSb.append("case when g.wu_code is null then cast('-' as varchar(256))  else  cast(g.wu_code as varchar(256))\n");
        sqlSb.append("end wu_code ,a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, case when \n");
        sqlSb.append("b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n");
        sqlSb.append("c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n");
        sqlSb.append("from bs_mo_mtrlloc a   \n");
        sqlSb.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n");
        sqlSb.append("inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n");
        sqlSb.append("left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n");
        sqlSb.append("left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n");
        sqlSb.append("left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n");
        sqlSb.append("left join ( select distinct x1.wp_code,x2.wu_code \n");
        sqlSb.append("from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n");
        sqlSb.append("where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n");
        sqlSb.append("and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code and x.mo_code=x1.mo_code \n");
        sqlSb.append("and x1.mo_tpwp_id=x.mo_tpwp_id \n");
        sqlSb.append("and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n");
        sqlSb.append("where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n");
        sqlSb.append("order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code");
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", ttm.getObject("mo_code"));

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        ds.setObject("tb_tm", dts);
    }

    /**
     * [方法说明]----------目标基准工单<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTbTms (DataRow params, DataRow ds) {

        // 查询同组工单
        StringBuffer sqlSb = new StringBuffer();
        // Group orders of the source: same mo_grp, mo_stat 1, 2, 3 or 5, other than fm, earliest
        // pbdate first.
        sqlSb.append("select a.mo_code  \n");
        sqlSb.append("from bs_mo a  \n");
        sqlSb.append("inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n");
        sqlSb.append("where \n");
        DataRow in = new DataRowImpl();
        // Without a tm the predicate 1 = 0 makes the query return no rows, so the loop runs only
        // on the placeholder that mergeMoTfForTbTms adds.
        if (params.notExistsOrIsEmpty("tm")) {
            sqlSb.append(" 1 = 0 ");
        } else {
            sqlSb.append(" 1 = 1 ");
        }
        sqlSb.append(" and a.org_code=:org_code and a.mo_stat in (1,2,3,5)  \n");
        sqlSb.append(" and a.mo_grp=:mo_grp  and a.mo_code<>:fm  order by b.pbdate");

        DataRow bsMoFmHd = ds.getObject("bs_mo_fm_hd", DataRow.class);
        in.setObject("mo_grp", bsMoFmHd.getObject("mo_grp"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);

        ds.setObject("tb_tms", dts);

    }

    /**
     * [方法说明]----------不合并主料<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfTbBk (DataRow params, DataRow ds) {
        // Materials whose nthd_type text contains 3; the per-row checks use this list to block
        // merging and to force tf_m_stat 1.
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  like '%3%'";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        DataTable dts = this.masterDaoHelper.select(sql, temp); // 不合并主料
        ds.setObject("tb_bk", dts);
    }

    // 源工单备料物料信息
    private void mergeMoTfFmMn (DataRow params, DataRow ds) {


        // 源备份工单信息
        DataRow bsMoFmHd = ds.getObject("bs_mo_fm_hd", DataRow.class);

        // Source materials of fm that still have quantity, with not_merge spread over each main
        // group as in mergeMoTfTmsTmMn; mergeMoTfTmsTactics reads it.
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // 阶段控制参数BSP0001
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);

        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select a.mtrl_code,a.main_code,a.not_merge \n");
        sqlSb.append("from (select  a.mtrl_code,a.main_code,max(a.not_merge) \n");
        sqlSb.append("over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s \n");
        sqlSb.append("from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:fm ) a \n");
        sqlSb.append("where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0 \n");
        sqlSb.append("group by a.mtrl_code,a.main_code,a.not_merge ");

        DataRow in = new DataRowImpl();
        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("p13", p13);

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        ds.setObject("fm_mn", dts);
    }

    /**
     * [方法说明]----------获取物料列表定位信息备料信息<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void mergeMoTfGetTbResult (DataRow params) {

        // 源工单上料信息
        StringBuffer sqlSb = new StringBuffer();
        // On-line LPN rows (lpn_mp_stat 1 or 2) of source order fm, each starting at tf_m_stat 0.
        // A null wu_code reads as '-', and sku_code is kept only for materials with is_use_sku y.
        sqlSb.append("select a.pl_code,f.feeder_code,c.munit,a.mn_out_way,c.mtrl_name,\n");
        sqlSb.append("c.mtrl_desc,a.global_id,a.org_code,\n");
        sqlSb.append("a.mtrl_code,a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,a.sub_code,\n");
        sqlSb.append("case when a.wu_code is null then cast('-' as varchar(256)) else cast(a.wu_code as varchar(256)) end wu_code ,\n");
        sqlSb.append("a.dev_code,a.pos_code,a.is_main,a.main_code,c.is_use_sku, \n");
        sqlSb.append("case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n");
        sqlSb.append(" 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,a.is_rc,a.tf_code,  \n");
        // For lpn_mp_stat 2 the remaining quantity comes from the active issue record (ld_stat 1)
        // joined by mn_inc; otherwise from the LPN row.
        sqlSb.append(" case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n");
        sqlSb.append(" a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type  ");
        sqlSb.append("from bs_mn_lpn a \n");
        sqlSb.append("inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n");
        sqlSb.append("left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code  \n");
        sqlSb.append("left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n");
        sqlSb.append( " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n");
        sqlSb.append("where a.mn_code=:fm  and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5) and a.org_code=:org_code ");

        DataRow in = new DataRowImpl();

        // Each optional filter appends its own clause and bind value; wp_array is applied whenever
        // the key exists.
        if (params.exists("wp_array")) {
            sqlSb.append(" and a.wp_code in (:wp_array) ");
            in.setObject("wp_array", params.getObject("wp_array"));
        }
        if (params.existsAndNotEmpty("wu_array")) {
            sqlSb.append(" and a.wu_code in(:wu_array) ");
            in.setObject("wu_array", params.getObject("wu_array"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            sqlSb.append(" and a.wp_code = :wp_code ");
            in.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            sqlSb.append(" and a.wu_code =:wu_code ");
            in.setObject("wu_code", params.getObject("wu_code"));
        }

        // The order keeps rows of one location together, stat 2 rows and newer issue records
        // first; the candidate choice walks tb_result in this order, so earlier rows claim
        // locations first.
        sqlSb.append(" order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, a.lpn_mp_stat desc,f.ld_inc desc");
        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));

        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                // Target fields start null so later steps can tell placed rows (mn_code_t set)
                // from unplaced ones.
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("wu_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("pos_code_t");
                b.setNull("mp_stat_t");
                b.setNull("main_code_t");

                // With fns_mo_flg n or missing, every row's flag becomes n and its cause null;
                // otherwise a missing is_check_qty defaults to n. The query selects no
                // is_check_qty, so every row starts at n either way. pos_code_final starts at n
                // and addAlist may set it to y.
                if (params.notExistsOrIsEmpty("fns_mo_flg") || (params.existsAndNotEmpty("fns_mo_flg")
                    && "n".equals(params.getString("fns_mo_flg")))) {
                    b.setObject("is_check_qty", "n");
                    b.setNull("check_cause");

                }
                if (b.notExistsOrIsEmpty("is_check_qty")) {
                    b.setObject("is_check_qty", "n");
                }
                b.setObject("pos_code_final", "n");
            });
        }

        params.setObject("tb_result", dts);
    }

    // 源工单阶段类型须为备份工单
    private void mergeMoTfCkBsMo (DataRow params, DataRow ds) {

        // Rejects a source order whose is_prochk is n, and one whose phase_type is not 5; in the
        // second message the type value is shown through its column value name.
        DataRow in = new DataRowImpl();

        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getString("forg"));
        in.setObject("mo_code", params.getString("fm"));
        in.setLong("check_type", 1);

        DataRow dataRow = this.checkHelper.checkData(in);

        if ("n".equals(dataRow.getString("is_prochk"))) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0220",
                new Object[] {this.messageHelper.getColumn("mo_code"), params.getString("fm")});
            throw new BusinessException(msg);
        }

        in.clear();

        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("phase_code", dataRow.getObject("phase_code"));
        in.setLong("check_type", 9);

        DataRow phaseRow = this.checkHelper.checkData(in);

        if (5 != phaseRow.getInt("phase_type")) {
            String value = this.columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
            String msg = this.messageHelper.getAsFormat("mes.msg.0221",
                new Object[] {params.getString("fm"), dataRow.getString("phase_code"), value});
            throw new BusinessException(msg);
        }

        // tm 校验目标工单 //
        if (params.existsAndNotEmpty("tm")) {
            in.clear();

            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("forg"));
            in.setObject("mo_code", params.getObject("tm"));
            in.setLong("check_type", 1);

            DataRow dataRow2 = this.checkHelper.checkData(in);
            ds.setObject("bs_mo_tm_hd", dataRow2);
        }

        ds.setObject("bs_mo_fm_hd", dataRow);
        ds.setObject("bs_phase_fm_hd", phaseRow);

        // 阶段参数mesp0121
        int mesp0121 = this.bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121",true);

        ds.setObject("mesp_0121", mesp0121);
    }

    // 校验必填参数
    private void mergeMoTfParams (DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"forg", "fm",
            "ms", "tfy"}, 3);
    }

    /**
     * [方法说明]----------不合并主料合并<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void ngMergeMoTm (DataRow params, DataRow ds) {

        // 目标备份工单物料上料信息
        this.ngMergeMoTmGetTmMp(params, ds);

        // Same gap check as mergeMoTm, but it uses the tb_tm loaded by ngMergeMoTfGetTbTm instead
        // of querying again.
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataTable tmMp = ds.getObject("tm_mp", DataTable.class);
        DataTable tempRow = new DataTable();
        tempRow.addRows(tmMp.getRows());

        tbResult.forEach(b -> {
            // 只处理tf_m_stat为3的记录
            if (b.getInt("tf_m_stat") != 3) {
                return;
            }
            // 已经上线LPN物料
            String mtrlCode = b.getString("mtrl_code");
            String wpCode = b.getString("wp_code_t");
            String wuCode = b.getString("wu_code_t");
            String devCode = b.getString("dev_code_t");
            String posCode = b.getString("pos_code_t");
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            AtomicBoolean flag = new AtomicBoolean(true);
            tmMp.forEach(j -> {
                String mtrlCodej = j.getString("mtrl_code");
                String wpCodej = j.getString("wp_code");
                String wuCodej = j.getString("wu_code");
                String devCodej = j.getString("dev_code");
                String posCodej = j.getString("pos_code");
                String temp21 = mtrlCodej + wpCodej + wuCodej + devCodej + posCodej;
                if (temp.equals(temp21)) {
                    flag.set(false);
                }
            });
            if (flag.get()) {
                DataRowImpl temp1 = new DataRowImpl();
                temp1.setObject("mtrl_code", mtrlCode);
                temp1.setObject("wp_code", wpCode);
                temp1.setObject("wu_code", wuCode);
                temp1.setObject("dev_code", devCode);
                temp1.setObject("pos_code", posCode);
                tempRow.add(temp1);
            }
        });

        ds.remove("tm_mp");
        ds.setObject("tm_mp", tempRow);
        // 目标工单物料定位信息
        DataTable tbTm = ds.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c -> {
            // 只考虑主料
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            String mtrlCode = c.getString("mtrl_code");
            String wpCode = c.getString("wp_code");
            String wuCode = c.getString("wu_code");
            String devCode = c.getString("dev_code");
            String posCode = c.getString("pos_code");
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            // 是否已存在于上料列表
            List<DataRowImpl> rowList = tempRow.stream()
                .filter(j -> temp.equals(j.getString("mtrl_code") + j.getString("wp_code") + j.getString("wu_code")
                    + j.getString("dev_code") + j.getString("pos_code")))
                .collect(Collectors.toList());
            // 已存在则跳过
            if (rowList.size() > 0) {
                return;
            }
            DataTable tbResultDb = null;
            if (params.exists("tb_result_db")) {
                tbResultDb = params.getObject("tb_result_db", DataTable.class);
            } else {
                tbResultDb = new DataTable();
            }
            params.setObject("tb_result_db", tbResultDb);
            tbResultDb.add(c);
        });
    }

    /**
     * [方法说明]----------目标工单上料信息<br>
     * [参数说明]----------<br>
     * [返回数据]----------
     */
    private void ngMergeMoTmGetTmMp (DataRow params, DataRow ds) {

        // Same on-line location query as mergeMoTmGetTmMp.
        StringBuffer sqlSb = new StringBuffer();
        sqlSb.append("select  a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code         \n");
        sqlSb.append("from bs_mn_lpn  a\n");
        sqlSb.append("where  a.org_code =:org_code   and a.mn_code=:tm  and  a.lpn_mp_stat in(1,2) \n");
        sqlSb.append("group by a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code       \n");
        sqlSb.append("union  \n");
        sqlSb.append("select  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t  \n");
        sqlSb.append("from bs_mn_lpn  a\n");
        sqlSb.append("inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n");
        sqlSb.append("    inner join bs_dev_md_pos c on b.dmd_code=c.dmd_code and a.pos_code=c.pos_code and b.org_code=c.org_code \n");
        sqlSb.append("where  a.org_code=:org_code   and a.mn_code_t=:tm and  a.lpn_mp_stat =6\n");
        sqlSb.append("group by  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t ");

        DataRow in = new DataRowImpl();

        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = this.masterDaoHelper.select(sqlSb.toString(), in);
        // 目标备份工单
        ds.setObject("tm_mp", dts);
    }

	/**
	 * 合并生产订单时的来源单据检查：
	 * 参数mesp0035不为2且fns_mo_flg为n时，加载来源单据数据并逐行检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTagSysCle(DataRow pars,DataRow mainrow){
		// Phase and organization come from the source order header.
		DataRow bsMo = mainrow.getObject("bs_mo_fm_hd", DataRow.class);//来源单据
		String phaseCode = bsMo.getString("phase_code");
		String org_code = bsMo.getString("org_code");
		String mesp0035 = "mesp0035";
		int value35 = this.bsPhasePrmService.getInt(org_code,phaseCode, mesp0035,true);
		if(2 !=value35
			&& "n".equals(pars.getString("fns_mo_flg"))){
			//来源单据的检查
			this.ngMergeMoFmMn(pars,mainrow);	//单据
			this.ngMergeMoFmQty(pars,mainrow);	//数量
			this.ngMergeMoFmLd(pars,mainrow);
			this.ngMergeMoFmBup(pars,mainrow);
			this.ngMergeMoFmTbResult(pars,mainrow);
		}
	}

	/**
	 * 来源检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmTbResult(DataRow pars,DataRow mainrow){
		// Each row must first pass the location check; rows without a matching source location, or
		// already flagged, skip the quantity checks.
		DataTable tb_result = pars.getObject("tb_result", DataTable.class);//操作结果集
		tb_result.forEach((DataRowImpl b)->{
			this.ngMergeMoFmTrBsMoMtrlloc(pars,mainrow,b);
			if(mainrow.exists("end")){
				mainrow.remove("end");
				return;
			}
			this.ngMergeMoFmTrThisQty(pars,mainrow,b);
		});
	}

	/**
	 * 来源数量检查
	 * @param pars
	 * @param mainrow
	 * @param b
	 */
	private void ngMergeMoFmTrThisQty(DataRow pars,DataRow mainrow,DataRowImpl b){
		// The source quantities of the row's process decide how much of it counts as merged.
		DataTable fm_qty = mainrow.getObject("fm_qty", DataTable.class);
		String wp_code = b.getString("wp_code");
		List<DataRowImpl> wps = fm_qty.stream().filter(k-> k.getString("wp_code").equals(wp_code)).collect(Collectors.toList());
		// Only the first fm_qty row for this wp_code is read. A process without progress rows
		// reads as zero quantities, so nothing of it is merged.
		if(wps.isEmpty()) wps.add((DataRowImpl) DataRowImpl.create().setNumeric("p_qty", BigDecimal.ZERO)
				.setNumeric("t_qtys", BigDecimal.ZERO).setNumeric("t_qty", BigDecimal.ZERO));
		// Only the first quantity row for the process is read. Example: p_qty 100, t_qtys 120,
		// t_qty 30: 100 is not at most 90, so thisQty is 30. With t_qtys 150, 100 is at most 120
		// and thisQty is 0.
		BigDecimal p_qty = wps.get(0).getNumeric("p_qty");
		BigDecimal t_qtys = wps.get(0).getNumeric("t_qtys");
		BigDecimal t_qty = wps.get(0).getNumeric("t_qty");
		BigDecimal thisQty = null;
		if(NumberUtils.lessEqual(p_qty, NumberUtils.subtract(t_qtys , t_qty))){//计划数量<=可合并数量
			thisQty = BigDecimal.ZERO;
		}else{
			thisQty = t_qty;
		}
		//领料通知单检查
		this.ngMergeMoFmTrTqFmMnFmLd(mainrow,b,thisQty);
		if(mainrow.exists("end")){
			mainrow.remove("end");
			return;
		}
		//数量规则检查
		this.ngMergeMoFmTrTqRule(pars,mainrow,b,thisQty);
	}

	/**
	 * 数量规则主要检查
	 * @param pars
	 * @param mainrow
	 * @param b
	 */
	private void ngMergeMoFmTrTqRule(DataRow pars,DataRow mainrow,DataRowImpl b,BigDecimal thisQty){
		// Compares the quantity that thisQty needs with the issued and used quantities of the
		// row's main material and process.
		DataRow bsMo = mainrow.getObject("bs_mo_fm_hd", DataRow.class);//来源单据
		String phaseCode = bsMo.getString("phase_code");
		String org_code = pars.getString("forg");
		DataTable fm_ld = mainrow.getObject("fm_ld", DataTable.class);//来源领料数量
		DataTable fm_mn = mainrow.getObject("fm_mn", DataTable.class);//来源班次要货
		String main_code = b.getString("main_code");
		int lpn_mp_stat = b.getInt("lpn_mp_stat");
		String wms035 = "mesp0035";
		int value35 = this.bsPhasePrmService.getInt(org_code,phaseCode, wms035,true);
		BigDecimal used_qty = BigDecimal.ZERO;
		BigDecimal dosage = BigDecimal.ZERO;
		BigDecimal dosages = BigDecimal.ZERO;
		BigDecimal ld_qty = BigDecimal.ZERO;
		// 物料编号+工序代码为key
		String sumCode = b.getString("main_code") + b.getString("wp_code");
		List<DataRowImpl> fmLdSums= fm_ld.stream().filter(j-> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))).collect(Collectors.toList());
		List<DataRowImpl> fmMnSums= fm_mn.stream().filter(j-> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))).collect(Collectors.toList());
		if(fmLdSums.size() >0){
			used_qty = fmLdSums.get(0).getNumeric("used_qty");
			ld_qty = fmLdSums.get(0).getNumeric("ld_qty");
		}
		if(fmMnSums.size() >0){
			dosage = fmMnSums.get(0).getNumeric("dosage");
			dosages = fmMnSums.get(0).getNumeric("dosages");
		}
		// Needed quantity is dosage times thisQty divided by dosages. Example: dosage 6, dosages
		// 4, thisQty 10 gives 15; with mesp0035 0 and used_qty 12 the row is flagged with
		// mes.msg.0223.
		BigDecimal div = NumberUtils.divide(NumberUtils.multiply(dosage, thisQty), dosages);//当前合并数量要领用量
		if(value35 == 0){
			if(used_qty.compareTo(div) == -1){ //领料已用数量小于要领用量不允许合并
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0223",new Object[]{main_code,used_qty,div,thisQty,NumberUtils.divide(dosage, dosages)}));
				return;
			}
		}else{
			// For other mesp0035 values ld_qty is tested first, then used_qty only for lpn_mp_stat
			// 2. Example: ld_qty 20 and used_qty 12 against 15 pass for a stat 1 row but fail on
			// used_qty for a stat 2 row.
			if(ld_qty.compareTo(div) == -1){ //领料数量小于要领用量不允许合并
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0998",new Object[]{main_code,ld_qty,div,thisQty,NumberUtils.divide(dosage, dosages)}));
				return;
			}
			if(used_qty.compareTo(div) == -1 && lpn_mp_stat ==2){ //领料已用数量小于要领用量不允许合并
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0223",new Object[]{main_code,used_qty,div,thisQty,NumberUtils.divide(dosage, dosages)}));
				return;
			}
		}
		DataTable fm_bup = mainrow.getObject("fm_bup", DataTable.class);//来源批退
		// A stat 2 row whose five-code location matches a batch-return record is flagged; return
		// inside the lambda only ends that iteration, so a later match overwrites the cause with
		// its own lpn.
		if(lpn_mp_stat == 2){
			String mtrl_code = b.getString("mtrl_code");
			String wp_code = b.getString("wp_code");
			String wu_code = b.getString("wu_code");
			String dev_code = b.getString("dev_code");
			String pos_code = b.getString("pos_code");
			String temp1 = mtrl_code + wp_code + wu_code + dev_code + pos_code;
			fm_bup.forEach(k-> {
				String mtrl_codeb = k.getString("mtrl_code");
				String wp_codeb = k.getString("wp_code");
				String wu_codeb = k.getString("wu_code");
				String dev_codeb = k.getString("dev_code");
				String pos_codeb = k.getString("pos_code");
				String temp2 = mtrl_codeb + wp_codeb + wu_codeb + dev_codeb + pos_codeb;
				if(temp1.equals(temp2)){
					b.setObject("is_check_qty", "y");
					b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0224",new Object[]{k.getString("lpn")}));
					return;
				}
			});
		}
	}

	/**
	 * 领料通知单与班次要货结构差异不合并
	 * @param mainrow
	 * @param b
	 * @param thisQty
	 */
	private void ngMergeMoFmTrTqFmMnFmLd(DataRow mainrow,DataRowImpl b,BigDecimal thisQty){
		// The row's main_code plus wp_code must appear in both fm_mn and fm_ld; if either lacks
		// it, the row's remaining checks end here.
		DataTable fm_mn = mainrow.getObject("fm_mn", DataTable.class);//来源班次要货
		DataTable fm_ld = mainrow.getObject("fm_ld", DataTable.class);//来源领料数量
		String main_code = b.getString("main_code");
		String wp_code = b.getString("wp_code");
		String sumb = main_code + wp_code;//物料编号+工序代码
		//检查结构
		AtomicBoolean mnFlag = new AtomicBoolean(false);
		fm_mn.forEach(k-> {
			String mtrl_code = k.getString("main_code");
			String wp_code_mn = k.getString("wp_code");
			if((mtrl_code + wp_code_mn).equals(sumb)){
				mnFlag.set(true);
			}
		});
		AtomicBoolean ldFlag = new AtomicBoolean(false);
		fm_ld.forEach(k-> {
			String mtrl_code = k.getString("main_code");
			String wp_code_ld = k.getString("wp_code");
			if((mtrl_code + wp_code_ld).equals(sumb)){
				ldFlag.set(true);
			}
		});
		if(!mnFlag.get() || !ldFlag.get()){
			mainrow.setObject("end", "y");
			// The row is flagged only when some quantity counts as merged; with thisQty 0 it just
			// skips the rule check without a flag.
			if(NumberUtils.greater(thisQty, BigDecimal.ZERO)){
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0222",new Object[]{main_code}));
			}
		}
	}

	/**
	 * 是否是合并基本料
	 * @param pars
	 * @param b
	 */
	private void ngMergeMoFmTrBsMoMtrlloc(DataRow pars,DataRow mainrow,DataRowImpl b){
		// The row's exact location record (material, is_main, main material and process) must
		// exist in the source order.
		String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n"
				+ "where org_code =:org_code and mo_code =:mo_code \n" 
				+ "and mtrl_code =:mtrl_code and  is_main =:is_main and main_code =:main_code and wp_code=:wp_code ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("wp_code", b.getObject("wp_code"));
		in.setObject("mtrl_code", b.getObject("mtrl_code"));
		in.setObject("is_main", b.getObject("is_main"));
		in.setObject("main_code", b.getObject("main_code"));
		DataRow dataRow =  this.masterDaoHelper.selectOne(sql, in);
		if(null == dataRow){
			mainrow.setObject("end", "y");
			return;
		}
		// Rows already flagged are not checked further, so the first cause found is kept.
		if("y".equals(b.getString("is_check_qty"))){
			mainrow.setObject("end", "y");
			return;
		}
	}

	/**
	 * 来源单据批退信息
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmBup(DataRow pars,DataRow mainrow){
		// Batch-return records of fm with chkqty_stat 1 from the last 180 days of server time, one
		// per location and material, carrying the smallest lpn.
		String sql = "select main_code,wp_code,wu_code,dev_code,pos_code,min(lpn) lpn,a.mtrl_code  \n"
				+ "from mes_mo_mtrl_ld a \n"
				+ "where a.mo_code=:fm  and a.org_code=:org_code  and chkqty_stat=1 and a.ld_date>=:date1   "
				+ "\n"
				+ "group by main_code,wp_code,wu_code,dev_code,pos_code, mtrl_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		in.setObject("date1", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
		DataTable dts = this.masterDaoHelper.select(sql,in);
		mainrow.setObject("fm_bup", dts);
	}

	/**
	 * 来源单据领料数量
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmLd(DataRow pars,DataRow mainrow){
		// Issued and used quantities of fm per main material and process, from issue records
		// without tf_code in the last 180 days; for ld_stat 3 the used quantity counts as issued.
		String sql = "select main_code,wp_code,"
				+ "sum(case when a.ld_stat =3 then used_qty else ld_qty end) ld_qty, \n"
				+ "sum(used_qty) used_qty \n" 
				+ "from mes_mo_mtrl_ld a \n"
				+ "where  a.mo_code=:fm  and a.org_code=:org_code  and a.tf_code is null \n"
				+ "and a.ld_date>=:date1 group by a.main_code ,a.wp_code  ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		in.setObject("date1", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
		DataTable dts = this.masterDaoHelper.select(sql,in);
		mainrow.setObject("fm_ld", dts);
	}

	/**
	 * 获取来源单据各工序的计划数量及工序数量
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmQty(DataRow pars,DataRow mainrow){
		// Per process of fm: the plan quantity, the sum of all progress quantities (t_qtys) and of
		// those without tf_code (t_qty). The left joins give one row with a null wp_code when fm
		// has no progress rows.
		String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,\n"
				+"sum(case when b.tf_code is null then b.wp_tqty else 0 end) t_qty \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ "left join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
				+ "where a.org_code=:org_code and a.mo_code=:fm group by c.wp_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		DataTable dataRow = this.masterDaoHelper.select(sql, in);
		mainrow.setObject("fm_qty", dataRow);
	}

	/**
	 * 来源单据班次要货
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmMn(DataRow pars,DataRow mainrow){
		// Per main material and process: the largest main dosage times the process dosage divided
		// by prod_dosage, each zero read as 1; dosages sums the process dosages of one main
		// material. Example: 2 times 3 divided by 1 gives 6, and processes with dosage 3 and 1
		// give dosages 4.
		String sql = "select a.main_code,b.wp_code, case when a.dosage=0 then 1 else a.dosage end * \n"
				+"case when b.dosage=0 then 1 else b.dosage end / case when b.prod_dosage=0 \n"
				+"then 1 else b.prod_dosage end dosage,\n"
				+"  sum(case when b.dosage=0 then 1 else b.dosage end) over(partition by b.main_code) dosages \n"
				+"from (select main_code,max(dosage) dosage from bs_mn_mtrl a where a.is_main='y' \n"
				+"and a.org_code=:org_code and a.mn_code=:fm group by main_code) a \n"
				+"  inner join (select main_code,wp_code,max(dosage) dosage,max(prod_dosage) prod_dosage \n"
				+"  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:fm \n "
				+"  group by main_code,wp_code) b on a.main_code=b.main_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		DataTable dts = this.masterDaoHelper.select(sql,in);
		mainrow.setObject("fm_mn", dts);
	}

	/**
	 * 数量及状态检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTbResults(DataRow pars,DataRow mainrow){
		DataTable tb_result = pars.getObject("tb_result", DataTable.class);//操作结果集
		DataRow bsMo = mainrow.getObject("bs_mo_fm_hd", DataRow.class);//生产订单
		// Sets tf_m_stat on every row after target matching. Example outcomes: is_rc y with
		// mo_type 0 gives 1; otherwise a row with mn_code_t gives 3; otherwise tfy 1 or 2 gives 1,
		// other tfy values give 2, and a material listed in tb_bk forces 1.
		tb_result.forEach((DataRowImpl b)->{
			// remain_qty is expected on every row; a negative value is flagged with mes.msg.0225,
			// and the row still continues through the status logic.
			BigDecimal remainQty = b.getNumeric("remain_qty");
			if(remainQty.compareTo(BigDecimal.ZERO)==-1){//负数
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause",this.messageHelper.get("mes.msg.0225"));
			}
			boolean f1 = "y".equals(b.getString("is_rc"));
			boolean f2 = 0 ==bsMo.getInt("mo_type") || 3 == bsMo.getInt("mo_type");
			boolean f3 = 2 == bsMo.getInt("mo_type")
						&& !bsMo.getString("prod_code").equals(b.getString("mtrl_code"))
						&& b.notExistsOrIsEmpty("lpnattr_type")
					;
			boolean f4 = 1 == bsMo.getInt("mo_type")
					&& !bsMo.getString("prod_code").equals(b.getString("mtrl_code"))
				
				;
			if(f1
					&&(f2
						||f3	
						||f4
						) 
				){
					b.setObject("tf_m_stat", 1);  //盲录
			}else if(b.existsAndNotEmpty("mn_code_t")){ //选择了班次要货的直接合并
				b.setObject("tf_m_stat", 3);  //直接合并
			}else{
				if(1 !=pars.getInt("tfy") && 2 != pars.getInt("tfy")){
					b.setObject("tf_m_stat", 2);  //提示窗口选择合并哪种模式
				}else{
					b.setObject("tf_m_stat", 1);  //盲录
				}
					
				//tb_bk 中存在该物料时改为盲录
				if(mainrow.exists("tb_bk")){
					DataTable tb_bk = mainrow.getObject("tb_bk", DataTable.class);
					if(tb_bk.isNotEmpty()){
						String mtrl_code = b.getString("mtrl_code");
						List<DataRowImpl> mtrl_bk = tb_bk.stream().filter(k-> mtrl_code.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
						if(mtrl_bk.size() >0){
							b.setObject("tf_m_stat", 1);  //盲录
						}
					}
				}
			}
			// The one-time-issue check runs for rows with positive remaining quantity and no issue
			// record for their LPN.
			if(NumberUtils.greater(remainQty, BigDecimal.ZERO)
					&& this.checkMoLpnLd(pars,b)){
				//剩余数量大于0时进行基本料检查
				this.ngMergeMoNctlLd(pars,b);//良品仓库超发基本料
			}
			// The process-state adjustment runs per row, after its status is set.
			this.ngMergeMoCrtWpArray(pars,mainrow,b);
		});
	}

	/**
     * 按工序数组检查物料所在工序状态，调整合并方式
     * @param mainrow
     */
    private void ngMergeMoCrtWpArray(DataRow pars,DataRow mainrow,DataRowImpl b){
    	DataRow moHd = mainrow.getObject("bs_mo_fm_hd", DataRow.class);//生产订单
    	// Applies only for cal_res_type 2 with a non-empty wp_array; a row at 1 or 3 moves to 2
    	// when the query returns any row, and its flag and cause are cleared.
    	if(moHd.getInt("cal_res_type") ==2 && pars.exists("wp_array") && pars.existsAndNotEmpty("wp_array")){
    		if(!(b.getInt("tf_m_stat")==1 || b.getInt("tf_m_stat")==3)){//盲录或直接合并，其他的提示窗口选择
    			return;
    		}
    		DataTable dts = this.getngMergeMoDsMtrlWpStat(pars,b);
    		if(dts.isEmpty()){
    			return;
    		}
    		//查询有结果时改为提示窗口选择，并清除错误信息
    		b.setObject("tf_m_stat", 2);
    		b.setObject("is_check_qty", "n");  //不是错误信息
    		b.setObject("check_cause", "");   //错误信息
    		return;
    	}
    }

    /**
     * 查询各物料所在工序的状态：工序或工位不在 wp_array/wu_array 内且状态为1、2、3时 wp_stat 为1
     * @param pars
     * @param b
     * @return
     */
    private DataTable getngMergeMoDsMtrlWpStat(DataRow pars,DataRowImpl b){
    	// Per material located in fm: wp_stat 1 when the latest progress row of some process and
    	// work unit is in state 1, 2 or 3 and either the process is outside wp_array, or it is
    	// inside and the work unit is outside wu_array.
    	String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and \n"
    			+ "(a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) and b.wu_code not in (:wu_array))  then 1 else 0 end) wp_stat  \n"
    			+ "from (select mtrl_code,wp_code  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n"
    			+ "  inner join (\n"
    			
    			+ "select wp_code,wp_stat,wu_code \n"
    			+ "from (select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id, b.wu_code \n"
    			+ "order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n"
    			

    			+ "from bs_mo a \n " 
    			+ "inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
    			+ "inner join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
    			+ "where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n "
    			+ ") x where rw=1 \n "
    			
    			+ ") b on a.wp_code=b.wp_code   group by mtrl_code";
		DataRow in = new DataRowImpl();
		// This query uses the row's own org_code, and the source order fm as mo_code.
		in.setObject("org_code", b.getObject("org_code"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("wp_array", pars.getObject("wp_array"));	
		in.setObject("wu_array", pars.getObject("wu_array"));	
		return this.masterDaoHelper.select(sql,in);
    }

	/**
	 * 良品仓库超发基本料
	 * @param pars
	 * @param b
	 */
	private void ngMergeMoNctlLd(DataRow pars,DataRowImpl b){
		// Same one-time-issue check as mergeMoNctlLd.
		String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n"
				+ "where org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("main_code", b.getObject("main_code"));
		if(b.existsAndNotEmpty("wp_code")){
			in.setObject("wp_code", b.getObject("wp_code"));
			sql += " and wp_code=:wp_code ";
		}
		DataRow dataRow =  this.masterDaoHelper.selectOne(sql, in);
		if(null == dataRow){
			return;
		}
		String sql1 = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
		in.clear();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("mn_inc", b.getObject("mn_inc"));
		if(!this.masterDaoHelper.hasData(sql1, in)){//该生产订单领料中没有该物料，判定物料不正确
			b.setObject("is_check_qty", "y");
			if(b.existsAndNotEmpty("lpn")){
				String val = this.checkHelper.getColumnNameAndValue(b, "lpn");
				b.setObject("check_cause",this.messageHelper.getAsFormat("mes.msg.0299",new Object[]{val}));
			}else{
				String val = this.checkHelper.getColumnNameAndValue(b, "mtrl_code");
				b.setObject("check_cause",this.messageHelper.getAsFormat("mes.msg.0299",new Object[]{val}));
			}
		}
	}

	/**
	 * 读取合并检查参数 wmsp0007、wmsp0008、wmsp0009，放入 cr
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTfCkCr(DataRow pars,DataRow mainrow){
		// Reads the three material-level parameters for the source phase as strings;
		// tbResultMtrlLev later picks one of them per material level.
		DataRow bsMo = mainrow.getObject("bs_mo_fm_hd", DataRow.class);//来源生产订单
		String phaseCode = bsMo.getString("phase_code");
		String org_code = pars.getString("forg");
		String wmsp0007 = "wmsp0007";
		String wmsp0008 = "wmsp0008";
		String wmsp0009 = "wmsp0009";
		String value7 = this.bsPhasePrmService.getString(org_code,phaseCode, wmsp0007,false);
		String value8 = this.bsPhasePrmService.getString(org_code,phaseCode, wmsp0008,false);
		String value9 = this.bsPhasePrmService.getString(org_code,phaseCode, wmsp0009,false);
		DataRow cr = new DataRowImpl();
		cr.setObject(wmsp0007, value7);
		cr.setObject(wmsp0008, value8);
		cr.setObject(wmsp0009, value9);
		mainrow.setObject("cr", cr);
	}

	/**
	 * 电子料，工具检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTfCkTbTm(DataRow pars,DataRow mainrow){
		// tb_bk is loaded before the tfy test so ngMergeMoTbResults can read it in every case.
		this.ngMergeMoTfGetTbBk(pars,mainrow);//获取下一工序电子料
		// For tfy 1 and 4 no target matching is done and every row stays unplaced.
		if(1 ==pars.getInt("tfy") || 4 ==pars.getInt("tfy")){
			return;
		}
		this.ngMergeMoTfGetTmMn(pars,mainrow);
		this.ngMergeMoTfGetTmMnOpts(pars,mainrow);
		this.ngMergeMoTfTbTmTbResult(pars,mainrow);
	}

	/**
	 * 工具通用法包含班次要货及标准备料
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTfGetTmMnOpts(DataRow pars,DataRow mainrow){
		// SKU option rows of target tm with positive sku_mn_qty, used by the SKU filter.
		String org_code = pars.getString("forg");
		//合并标准备料
		String sql = "select mtrl_code,sku_code,sup_code  \n"
				+ "from bs_mn_opts \n"
				+ "where org_code=:org_code and mn_code=:tm \n"
				+ "and sku_mn_qty>0 and sku_code is not null ";
		DataRow in = new DataRowImpl();
		in.setObject("tm", pars.getObject("tm"));
		in.setObject("org_code", org_code);
		DataTable dts = this.masterDaoHelper.select(sql, in);
		mainrow.setObject("tm_mn_opts", dts);//标准备料
	}

    private void ngMergeMoTfTbTmTbResult(DataRow params, DataRow row) {

        DataTable tbResult = params.getObject("tb_result",DataTable.class);
        // alist records target locations taken during this pass, so later rows prefer free ones.
        DataTable alist = new DataTable();
        row.setObject("alist",alist);

        tbResult.forEach(tbReSultSub -> {

            // 查询物料信息，按物料等级检查对应参数
            tbResultGetMtrl(tbReSultSub,row);

            // Skips rows whose material level is not enabled in cr; bs_mtrl_result_hd from the
            // line above is what it reads.
            tbResultMtrlLev(row);

            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            // 物料不在用料中，或在 tb_bk 中时跳过
            tbResultIsTmMnNotTbBk(tbReSultSub,row);

            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            // 按阶段参数与同一主料下的用料数判断是否跳过
            tbResultTactics(tbReSultSub, row);

            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            // 取 tb_tm 中与当前物料及用料主料匹配的记录
            tbResultTbTmSub(tbReSultSub, row);

            // Chooses at most one candidate and writes it into the row through addAlist.
            tbResultSkuTbTmSub(tbReSultSub,params);

            // Removing tb_tm_sub makes tbResultTbTmSub start an empty list for the next row.
            row.remove("tb_tm_sub");

        });
    }

    private void tbResultSkuTbTmSub(DataRowImpl tbReSultSub,DataRow params) {

        DataRow row = params.getObject("row",DataRow.class);

        String isUseSku = tbReSultSub.getString("is_use_sku");

        // Same choice as mergeMoTfTmsTmSub: a single survivor of the SKU filter is taken at once,
        // otherwise the same-location pass, then the first free or last candidate.
        if ("y".equals(isUseSku)) {

            // 启用 sku 时按 sku 取料位记录
            preTfGetTmSkuMtrlLoc(tbReSultSub,params);

            DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);

            // 只有一条时直接加入 alist
            if (1 == tbTmSub.size()) {
                addAlist(tbReSultSub,tbTmSub.get(0),row);
                return;
            }

        }

        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);

        // alist 增加行逻辑
        // 1- 先取工序、单元、设备、站位都匹配且未在 alist 中的记录（lpn_mp_stat 为 2 时不论是否已在 alist 中）
        // 2- 否则取第一条未在 alist 中的记录，都已在 alist 中则取最后一条

        for (int i = 0 ; i < tbTmSub.size() ; i++) {

            String tbResultMtrl = tbReSultSub.getString("mtrl_code");
            String tbResultWp = tbReSultSub.getString("wp_code");
            String tbResultWu = tbReSultSub.getString("wu_code");
            String tbResultDev = tbReSultSub.getString("dev_code");
            String tbResultPos = tbReSultSub.getString("pos_code");

            String bs_mn_mtrlMtrl = tbTmSub.get(i).getString("mtrl_code");
            String bs_mn_mtrlWp = tbTmSub.get(i).getString("wp_code");
            String bs_mn_mtrlWu = tbTmSub.get(i).getString("wu_code");
            String bs_mn_mtrlDev = tbTmSub.get(i).getString("dev_code");
            String bs_mn_mtrlPos = tbTmSub.get(i).getString("pos_code");
            String bs_mn_mtrlMain = tbTmSub.get(i).getString("main_code");

            String t1 = tbResultWp+tbResultWu+tbResultDev+tbResultPos;
            String t2 = bs_mn_mtrlWp+bs_mn_mtrlWu+bs_mn_mtrlDev+bs_mn_mtrlPos;

            if (t1.equals(t2)) {

                DataTable alist = row.getObject("alist",DataTable.class);

                AtomicBoolean flagAlist = new AtomicBoolean(true);

                t2 = bs_mn_mtrlMtrl + t2 + bs_mn_mtrlMain;

                if (alist.isNotEmpty()) {

                    for (int k = 0 ; k < alist.getRows().size() ; k++) {

                        String ALisBsMNMtrlMtrl = alist.get(k).getString("mtrl_code");
                        String ALisBsMNMaterialWp = alist.get(k).getString("wp_code");
                        String ALisBsMNMaterialWu = alist.get(k).getString("wu_code");
                        String ALisBsMNMaterialDev = alist.get(k).getString("dev_code");
                        String ALisBsMNMaterialPos = alist.get(k).getString("pos_code");
                        String ALisBsMNMaterialMain = alist.get(k).getString("main_code");

                        String temp2 = ALisBsMNMtrlMtrl+ALisBsMNMaterialWp+ALisBsMNMaterialWu+ALisBsMNMaterialDev+ALisBsMNMaterialPos+ALisBsMNMaterialMain;

                        if (t2.equals(temp2)) {
                            flagAlist.set(false);
                        }
                    }
                }

                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");

                // A row already on line (lpn_mp_stat 2) takes its own location even if another row
                // took it earlier.
                if (flagAlist.get() || 2 == lpnMpStat) {
                    addAlist(tbReSultSub,tbTmSub.get(i),row);
                    return;
                }

            }
        }

        for (int i = 0 ; i < tbTmSub.size() ; i++) {

            String bs_mn_mtrlMtrl = tbTmSub.get(i).getString("mtrl_code");
            String bs_mn_mtrlWp = tbTmSub.get(i).getString("wp_code");
            String bs_mn_mtrlWu = tbTmSub.get(i).getString("wu_code");
            String bs_mn_mtrlDev = tbTmSub.get(i).getString("dev_code");
            String bs_mn_mtrlPos = tbTmSub.get(i).getString("pos_code");
            String bs_mn_mtrlMain = tbTmSub.get(i).getString("main_code");

            DataTable alist = row.getObject("alist",DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);

            String tempAlist1 = bs_mn_mtrlMtrl + bs_mn_mtrlWp + bs_mn_mtrlWu + bs_mn_mtrlDev + bs_mn_mtrlPos + bs_mn_mtrlMain;

            alist.forEach( k -> {

                String ALisBsMNMtrlMtrl = k.getString("mtrl_code");
                String ALisBsMNMaterialWp = k.getString("wp_code");
                String ALisBsMNMaterialWu = k.getString("wu_code");
                String ALisBsMNMaterialDev = k.getString("dev_code");
                String ALisBsMNMaterialPos = k.getString("pos_code");
                String ALisBsMNMaterialMain = k.getString("main_code");

                String temp2 = ALisBsMNMtrlMtrl+ALisBsMNMaterialWp+ALisBsMNMaterialWu+ALisBsMNMaterialDev+ALisBsMNMaterialPos+ALisBsMNMaterialMain;

                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });

            // Example: candidates A and B both already in alist: A is passed over and B, the last,
            // is taken.
            if (flagAlist.get() || (tbTmSub.size() - 1) == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    private void addAlist(DataRow tbReSultSub, DataRow data, DataRow row) {

       // pos_code_final becomes y when the chosen location has the row's own pos_code, or when
       // process, work unit, device, position and line all equal the row's own.
       if (StringUtils.equals(data.getString("pos_code"),tbReSultSub.getString("pos_code"))) {
           tbReSultSub.setObject("pos_code_final","y");
       }

        // The target order code comes from the candidate's mo_code column, which the location
        // queries select from bs_mo.
        tbReSultSub.setObject("mn_code_t",data.getObject("mo_code"));
        tbReSultSub.setObject("wp_code_t",data.getObject("wp_code"));
        tbReSultSub.setObject("wu_code_t",data.getObject("wu_code"));
        tbReSultSub.setObject("pl_code_t",data.getObject("pl_code"));
        tbReSultSub.setObject("dev_code_t",data.getObject("dev_code"));
        tbReSultSub.setObject("pos_code_t",data.getObject("pos_code"));
        tbReSultSub.setObject("main_code_t",data.getObject("main_code"));

        String[] fleds = {
                "wp_code_t","wp_code","wu_code_t","wu_code","dev_code_t","dev_code","pos_code_t","pos_code","pl_code_t","pl_code"
        };

        // isExistss first confirms the ten keys are present; StringUtils.equals treats two nulls
        // as equal.
        if (isExistss(tbReSultSub,fleds)
                && StringUtils.equals(tbReSultSub.getString("wp_code_t"),tbReSultSub.getString("wp_code"))
                && StringUtils.equals(tbReSultSub.getString("wu_code_t"),tbReSultSub.getString("wu_code"))
                && StringUtils.equals(tbReSultSub.getString("dev_code_t"),tbReSultSub.getString("dev_code"))
                && StringUtils.equals(tbReSultSub.getString("pos_code_t"),tbReSultSub.getString("pos_code"))
                && StringUtils.equals(tbReSultSub.getString("pl_code_t"),tbReSultSub.getString("pl_code"))) {
            tbReSultSub.setObject("pos_code_final", "y");
        }

        DataTable alist = null;

        // When row has no alist, a new table is used for this call only.
        if (row.notExists("alist")) {
            alist = new DataTable();
        } else {
            alist = row.getObject("alist",DataTable.class);
        }

        // An empty alist receives data at once; the duplicate check below then finds it and does
        // not add it again.
        if (alist.isEmpty()) {
            alist.add((DataRowImpl) data);
        }

        AtomicBoolean flag = new AtomicBoolean(true);

        // 条件:不重复

        String m0 = data.getString("mtrl_code");
        String m1 = data.getString("wp_code");
        String m2 = data.getString("wu_code");
        String m3 = data.getString("dev_code");
        String m4 = data.getString("pos_code");
        String m5 = data.getString("main_code");

        // Six-code key: material, process, work unit, device, position and main material, joined
        // without separators.
        String temp1 = m0+m1+m2+m3+m4+m5;

        alist.forEach(k -> {
            String k0 = k.getString("mtrl_code");
            String k1 = k.getString("wp_code");
            String k2 = k.getString("wu_code");
            String k3 = k.getString("dev_code");
            String k4 = k.getString("pos_code");
            String k5 = k.getString("main_code");
            String temp2 = k0+k1+k2+k3+k4+k5;
            if (temp1.equals(temp2)) {
                flag.set(false);
            }
        });

        if (flag.get()) {
            alist.add((DataRowImpl) data);
        }

    }

    /**
     * True only when every listed key is present on the row; one missing key makes it false.
     */
    private boolean isExistss(DataRow tbReSultSub, String[] fleds) {

        boolean flag = true;

        for (String fled : fleds) {
            if (tbReSultSub.notExists(fled)) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Same candidate building as mergeMoTfTmsSub: tb_tm rows of the row's material whose material
     * and main_code pair is in tm_mn.
     */
    private void tbResultTbTmSub(DataRowImpl tbReSultSub, DataRow row) {

        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = row.getObject("tb_tm",DataTable.class);
        DataTable tmMn = row.getObject("tm_mn",DataTable.class);

        DataTable temp = new DataTable();

        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub",temp);
        }

        tbTm.forEach( b -> {

            if (mtrlCode.equals(b.getString("mtrl_code"))) {

                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode+mainCode1;

                if (tmMn.isNotEmpty()) {

                    Map<String,Boolean> m = new HashMap<>();
                    m.put(temp1,Boolean.TRUE);

                    boolean f = false;

                    for(DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }

                    if (f) {
                        row.getObject("tb_tm_sub",DataTable.class).add(b);
                    }

                }

            }
        });

    }

    private void tbResultTactics(DataRowImpl tbReSultSub, DataRow row) {

        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd",DataRow.class);
        DataTable tmMn = row.getObject("tm_mn",DataTable.class);
        AtomicInteger count = new AtomicInteger(0);

        String orgCode = tbReSultSub.getString("org_code");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // bsp0001 and mesp0033 are read for the row's org_code and the source phase.
        int bsp001 = this.bsPhasePrmService.getInt(orgCode,phaseCode,"bsp0001",true);
        int bsp033 = this.bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0033",true);

        // An empty tm_mn, or no entry for the row's material, leaves the row unaffected here.
        if (tmMn.isNotEmpty()) {

            List<DataRowImpl> tmMtrls = tmMn.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code")))
                    .collect(Collectors.toList());

            if (tmMtrls.isEmpty()) {
                return;
            }

            // count ends as the size of the last group of two or more among the row's tm_mn
            // entries. Example: the row's material under main A, which has three tm_mn rows, gives
            // 3; with bsp0001 0 and mesp0033 1 the row is then skipped.
            for (DataRowImpl d : tmMtrls) {
                String mainCode = d.getString("main_code");
                List<DataRowImpl> tmMains = tmMn.stream().filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                if (tmMains.size() >= 2) {
                    count.set(tmMains.size());
                }
            }

            // bsp0001 为 0、mesp0033 为 1 且同一主料下有两条及以上用料时跳过
            if (0 == bsp001 && bsp033 == 1 && count.get() >= 2) {
                row.setObject("end", "y");
            }
        }
    }

    /**
     * Same test as mergeMoTfTmsTmMnNotTbBk, against tm_mn of tm.
     */
    private void tbResultIsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {

        String mtrlCode = tbReSultSub.getString("mtrl_code");

        DataTable tmMn = row.getObject("tm_mn",DataTable.class);
        DataTable tbBk = row.getObject("tb_bk",DataTable.class);

        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);

        tmMn.forEach( j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });

        if (!t1.get()) {
            tbBk.forEach( j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }

        // 在用料中且不在 tb_bk 中时继续，否则结束
        if (!t1.get() && !t2.get()) {
            return;
        }
        row.setObject("end", "y");

    }

    private void tbResultMtrlLev(DataRow row) {

        // bs_mtrl_result_hd is set by tbResultGetMtrl just before this call.
        DataRow bsMtrlResultHd = row.getObject("bs_mtrl_result_hd",DataRow.class);

        DataRow cr = row.getObject("cr",DataRow.class);

        int mtrlLev = bsMtrlResultHd.getInt("mtrl_lev");

        String temp = null;

        // Example: mtrl_lev 2 reads wmsp0008; any level other than 1 and 2 reads wmsp0009. A
        // missing or empty parameter ends the row.
        if (1 == mtrlLev) {
            temp = "wmsp0007";
        } else if (2 == mtrlLev) {
            temp = "wmsp0008";
        } else {
            temp = "wmsp0009";
        }

        if (cr.notExistsOrIsEmpty(temp)) {
            row.setObject("end","y");
            return;
        }

        String value = cr.getString(temp);

        // The row continues only when BsUtils.includeElement accepts the parameter value for
        // element 1.
        if (!BsUtils.includeElement(value,new Object[]{1})) {
            row.setObject("end", "y");
        }

    }

    /**
     * Loads the material master for the row's organization and material into the scratch row.
     */
    private void tbResultGetMtrl(DataRowImpl tbReSultSub, DataRow row) {

        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mtrl");
        in.setObject("org_code",tbReSultSub.getObject("org_code"));
        in.setObject("mtrl_code",tbReSultSub.getObject("mtrl_code"));
        in.setLong("check_type",9L);

        DataRow dataRow = this.checkHelper.checkData(in);

        row.setObject("bs_mtrl_result_hd",dataRow);

    }

    private void ngMergeMoTfGetTbBk(DataRow params, DataRow row) {

        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  like '%3%'";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("forg"));

        DataTable dts = this.masterDaoHelper.select(sql,temp);

        row.setObject("tb_bk",dts);
    }

    private void ngMergeMoTfGetTmMn(DataRow params, DataRow row) {

        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd",DataRow.class);

        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");

        int p13 = this.bsPhasePrmService.getInt(orgCode,phaseCode,"bsp0001",true);

        // Target materials of tm with quantity: tn_qty when p13 compares equal to '0', otherwise
        // tn_qty_s; only p13 and tm are bound.
        String sql = "select  a.mtrl_code,a.main_code  \n" +
                "from bs_mn_mtrl a where  a.mn_code=:tm and \n" +
                "case when :p13='0' then  a.tn_qty  else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code";

        DataRow in = new DataRowImpl();
        in.setObject("tm",params.getObject("tm"));
        in.setObject("p13",p13);

        DataTable dts = this.masterDaoHelper.select(sql,in);

        row.setObject("tm_mn",dts);

    }

    // 查询目标工单的料位用料，放入 tb_tm
    private void ngMergeMoTfGetTbTm(DataRow params, DataRow row) {

        // Without a target there is nothing to load, and tb_tm stays unset.
        if (params.notExistsOrIsEmpty("tm")) {
            return;
        }

        String sql = "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code,a.wp_code, \n" +
                "case when g.wu_code is null then cast('-' as varchar(256))  else  cast(g.wu_code as varchar(256))\n" +
                "end wu_code ,a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, case when \n" +
                "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n" +
                "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a   \n" +
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n" +
                "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n" +
                "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n" +
                "left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n" +
                "left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n" +
                "left join ( select distinct x1.wp_code,x2.wu_code \n" +
                "from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n" +
                "where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n" +
                "and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code and x.mo_code=x1.mo_code \n" +
                "and x1.mo_tpwp_id=x.mo_tpwp_id \n" +
                "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n" +
                "where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n" +
                "order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code";

        DataRow in = new DataRowImpl();

        in.setObject("org_code",params.getObject("forg"));
        in.setObject("tm",params.getObject("tm"));

        DataTable dts = this.masterDaoHelper.select(sql,in);

        row.setObject("tb_tm",dts);
    }

    private void ngMergeMoTfGetTbResult(DataRow params) {
        // Same source row query as mergeMoTfGetTbResult, also selecting pos_type, sub_code and the
        // stored is_check_qty.
        String sql = "select a.pl_code,f.feeder_code,a.pos_type,c.munit,a.sub_code,a.mn_out_way,c.mtrl_name,\n" +
                "c.mtrl_desc,a.global_id,a.org_code,a.mtrl_code,\n" +
                "a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,case when a.wu_code is null \n" +
                "then cast('-' as varchar(256))  else cast(a.wu_code as varchar(256)) end wu_code ,\n" +
                "a.dev_code,a.pos_code,a.is_main,a.main_code,c.is_use_sku, \n" +
                "case when c.is_use_sku='y' then b.sku_code else null end sku_code, 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,\n"+
                "a.is_rc,a.tf_code,case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n"+
                "a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type "+
                "  ";

        sql = sql + " from bs_mn_lpn a inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n" +
                "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code  left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n"+
                " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n" +
                "where a.mn_code=:mo_code and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  and a.org_code=:org_code ";

        DataRow in = new DataRowImpl();
        in.setObject("mo_code",params.getObject("fm"));
        in.setObject("org_code",params.getObject("forg"));

        // Here wp_array is applied only when it is present and not empty.
        if (params.existsAndNotEmpty("wp_array")) {
            sql = sql + " and a.wp_code in (:wp_array) ";
            in.setObject("wp_array",params.getObject("wp_array"));
        }

        if (params.existsAndNotEmpty("wu_array")) {
            sql = sql + " and a.wu_code in(:wu_array) ";
            in.setObject("wu_array",params.getObject("wu_array"));
        }

        if (params.existsAndNotEmpty("wp_code")) {
            sql = sql + " and a.wp_code = :wp_code ";
            in.setObject("wp_code",params.getObject("wp_code"));
        }

        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and a.wu_code =:wu_code ";
            in.setObject("wu_code",params.getObject("wu_code"));

        }

        sql = sql + " order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, a.lpn_mp_stat desc, f.ld_inc  desc";

        DataTable dts = this.masterDaoHelper.select(sql,in);

        if (dts.isNotEmpty()) {

            dts.forEach( b -> {
                        b.setNull("mn_code_t");
                        b.setNull("wp_code_t");
                        b.setNull("wu_code_t");
                        b.setNull("pl_code_t");
                        b.setNull("dev_code_t");
                        b.setNull("pos_code_t");
                        b.setNull("mp_stat_t");
                        b.setNull("main_code_t");
                // With fns_mo_flg n or missing, the stored flag becomes n and the cause an empty
                // string; otherwise stored flags are kept, an empty one defaulting to n.
                if (params.notExistsOrIsEmpty("fns_mo_flg") ||
                        (params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg")))) {
                    b.setObject("is_check_qty","n");
                    b.setObject("check_cause","");
                }
                if(b.notExistsOrIsEmpty("is_check_qty")){
                    b.setObject("is_check_qty" , "n");
                }
                b.setObject("pos_code_final", "n");
            });

        }
        params.setObject("tb_result",dts);
    }

    // 换料分析：校验业务数据
    private void ngMergeMoTfCkBsMo(DataRow params, DataRow row) {
        // 校验源工单信息
        DataRow in = new DataRowImpl();
        // Same checks as mergeMoTfCkBsMo for the no-merge path, storing the headers before the
        // optional target lookup.
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0220", new Object[] {
                    messageHelper.getColumn("mo_code"), params.getString("fm")
            });
            throw new BusinessException(msg);
        }
        in.clear();
        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("phase_code", dataRow.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow phaseRow = checkHelper.checkData(in);
        if (5 != phaseRow.getInt("phase_type")) {
            String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0221", new Object[] {
                    params.getString("fm"), dataRow.getString("phase_code"), value
            });
            throw new BusinessException(msg);
        }
        row.setObject("bs_mo_fm_hd", dataRow);
        row.setObject("bs_phase_fm_hd", phaseRow);

        // 校验源工单的目标工单信息
        if (params.existsAndNotEmpty("tm")) {
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("forg"));
            in.setObject("mo_code", params.getObject("tm"));
            in.setLong("check_type", 1L);
            DataRow dataRow2 = checkHelper.checkData(in);
            row.setObject("bs_mo_tm_hd", dataRow2);
        }

        // 获取参数
        int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"),
                dataRow.getString("phase_code"), "mesp0121", true);
        row.setObject("mesp_0121", mesp0121);
    }

    // 换料分析参数校验
    private void ngMergeMoTfParams(DataRow params) {
        checkHelper.checkParams(params,
                new String[] { "forg", "fm", "tfy" }, 3L);
    }

    // 分析可替换工单
    private void analystReForDsNewMo(DataRow params, DataRow row) {
        // 遍历新工单最佳用料信息
        DataTable dts = row.getObject("ds_new_mo", DataTable.class);
        // Every candidate order is scored in the same scratch row, so values such as mes_mtrl_rate
        // and mes_tj_rate are overwritten on each iteration.
        dts.forEach(b -> {
            row.setObject("new_mo_code", b.getObject("mo_code"));
            // 提取当前工单仓位相关数据
            analystReForDsNewOneLoc(row);
            // 提取当前工单物料相关数据抽
            analystReForDsNewMtrl(row);
            // 获取当前工单的新物料数量
            analystReForNewNum(row);
            // 计算当前工单物料满足率
            analystReForMtrlRate(row);
            // 提取当前工单物料+位置抽
            analystReForDsNewWpMtrl(row);
            // 获取新物料+位置数量
            analystReForNewWpNum(row);
            // 计算当前工单物料+位置满足率
            analystReForMtrlWpRate(row);
            // 获取当前人员设定的参数
            getLocalPrmData(row);
            // 如果是可替代的物料
            analystReForIsTfMoStat(params, row);
            // A candidate below both thresholds sets end and is left out of ds_tj_mo.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            // 如果是不可替代的物料
            analystReForNotTfMoStat(params, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            // 保存sql结果数据
            analystReForDsTjMo(row, b);
        });

        // 对数据进行排序
        if (row.notExists("ds_tj_mo")) {
            // Having no candidate that passes the thresholds is reported as no data.
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }
        DataTable dsTjMo = row.getObject("ds_tj_mo", DataTable.class);
        // Candidates are ordered by mes_tj_rate, highest first.
        List<DataRowImpl> datas = dsTjMo.stream()
                .sorted(Comparator.comparing(j -> j.getNumeric("mes_tj_rate"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        DataTable temps = new DataTable();
        temps.addRows(datas);
        params.setObject("ds_tj_mo", temps);
    }

    // 计算参数
    private void getLocalPrmData(DataRow row) {
        // 可替代工单物料占比
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code ";
        // Reads this user's saved value for the current menu code, without the is_valid filter and
        // key_ex suffix that queryLocalPrmData applies; the stored text is parsed as JSON into a
        // row.
        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        in.setObject("local_prm_code", requestHelper.getMenuCode());
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            // 默认值
            DataRow temp = new DataRowImpl();
            // Defaults when nothing is saved: thresholds 60 for the material rate and 40 for the
            // material plus process rate, weights 0.5 each, for both tf_mo_stat 1 (comp_) and 2
            // (stop_).
            temp.setObject("comp_mtrl_rate", 60);
            temp.setObject("comp_mtrl_seq", 0.5);
            temp.setObject("comp_mtrl_wp_rate", 40);
            temp.setObject("comp_mtrl_wp_seq", 0.5);
            temp.setObject("stop_mtrl_rate", 60);
            temp.setObject("stop_mtrl_seq", 0.5);
            temp.setObject("stop_mtrl_wp_rate", 40);
            temp.setObject("stop_mtrl_wp_seq", 0.5);
            row.setObject("prm_data", temp);
        } else {
            // 解析已保存的参数
            DataRowImpl temp = CoreUtils.jsonToObject(dataRow.getString("local_prm_value"),
                    DataRowImpl.class);
            row.setObject("prm_data", temp);
        }
    }

    // 保存结果集
    private void analystReForDsTjMo(DataRow row, DataRowImpl b) {
        // 保存结果集
        DataTable dsTjMo = null;
        // ds_tj_mo is created on the first passing candidate.
        if (row.exists("ds_tj_mo")) {
            dsTjMo = row.getObject("ds_tj_mo", DataTable.class);
        } else {
            dsTjMo = new DataTable();
        }
        row.setObject("ds_tj_mo", dsTjMo);
        dsTjMo.add(b);
        // The candidate row gets the rates and the suggested transfer type, replacing the zero
        // defaults from analystReDsNewMo.
        b.setObject("mes_mtrl_rate", row.getObject("mes_mtrl_rate"));
        b.setObject("mes_mtrl_wp_rate", row.getObject("mes_mtrl_wp_rate"));
        b.setObject("mes_tj_rate", row.getObject("mes_tj_rate"));
        b.setObject("mes_tj_mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
        b.setObject("mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
    }

    // 非可替代工单，获取推荐对象
    private void analystReForNotTfMoStat(DataRow params, DataRow row) {
        // 非可替代 2
        if (params.getInt("tf_mo_stat") == 2) {
            // Applies only for tf_mo_stat 2, using the stop_ thresholds and weights.
            DataRowImpl prmData = row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("stop_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("stop_mtrl_wp_rate");
            // 可替代工单物料率满足率
            BigDecimal mtrlRate = row.getObject("mes_mtrl_rate", BigDecimal.class);
            // 可替代工单物料+位置满足率
            BigDecimal mtrlWpRate = row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
            // A candidate is kept if at least one rate reaches its threshold. Example with the
            // defaults: material rate 50 and location rate 45 pass, because 45 is at least 40.
            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal stopMtrlSeq = prmData.getNumeric("stop_mtrl_seq");
            BigDecimal stopMtrlPosSeq = prmData.getNumeric("stop_mtrl_wp_seq");
            // 可替代工单物料率满足率 * a1 + 可替代工单物料+位置满足率 * a2
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, stopMtrlSeq),
                    NumberUtils.multiply(mtrlWpRate, stopMtrlPosSeq));
            // Example: 50 times 0.5 plus 45 times 0.5 gives 47.5, above zero, so the suggested
            // type is 3; a zero score gives 4.
            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 3);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 4);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    // 如果是可替代的物料
    private void analystReForIsTfMoStat(DataRow params, DataRow row) {
        // 如果是可替代的物料 1
        if (params.getInt("tf_mo_stat") == 1) {
            // Applies only for tf_mo_stat 1, using the comp_ thresholds and weights; a positive
            // score suggests type 2, otherwise 1.
            DataRowImpl prmData = row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("comp_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("comp_mtrl_wp_rate");
            // 可替代工单物料率满足率
            BigDecimal mtrlRate = row.getObject("mes_mtrl_rate", BigDecimal.class);
            // 可替代工单物料+位置满足率
            BigDecimal mtrlWpRate = row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal compMtrlSeq = prmData.getNumeric("comp_mtrl_seq");
            BigDecimal compMtrlPosSeq = prmData.getNumeric("comp_mtrl_wp_seq");
            // 可替代工单物料率满足率 * a1 + 可替代工单物料+位置满足率 * a2
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, compMtrlSeq),
                    NumberUtils.multiply(mtrlWpRate, compMtrlPosSeq));
            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 2);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 1);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    // 计算物料+位置满足率
    private void analystReForMtrlWpRate(DataRow row) {
        // Share of the old order's distinct material, process and SKU keys that the candidate also
        // has, as a percentage. Example: 6 of 8 keys gives 75.
        long newNum = row.getLong("new_wp_num");
        long oldNum = row.getLong("old_wp_num");
        BigDecimal n1 = BigDecimal.valueOf(newNum);
        BigDecimal n2 = BigDecimal.valueOf(oldNum);
        BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_wp_rate", divide);
    }

    // 获取新物料+位置数量
    private void analystReForNewWpNum(DataRow row) {
        DataTable dsOldWpMtrl = row.getObject("ds_old_wp_mtrl", DataTable.class);
        DataTable dsNewWpMtrl = row.getObject("ds_new_wp_mtrl", DataTable.class);
        // Keys join mtrl_code, wp_code and sku_code; a null part appears as the text null, as Java
        // string concatenation does. A row with all three blank is ignored.
        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);
        dsOldWpMtrl.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");
            String wpCode = j.getString("wp_code");

            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + wpCode + skuCode, j);
        });

        dsNewWpMtrl.forEach(k -> {
            String mtrlCode = k.getString("mtrl_code");
            String skuCode = k.getString("sku_code");
            String wpCode = k.getString("wp_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }
            String key = mtrlCode + wpCode + skuCode;
            // Only new keys that are also in the old set are counted; duplicates collapse in the
            // map.
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });
        row.setInt("new_wp_num", count.size());
    }

    // 创建新抽
    private void analystReForDsNewWpMtrl(DataRow row) {
        // Distinct material, process and SKU rows of the current candidate; on a duplicate key the
        // last row wins, and the result follows HashMap iteration order, not query order.
        DataTable dts = row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewWpMtrl = new DataTable();
        row.setObject("ds_new_wp_mtrl", dsNewWpMtrl);
        dts.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");
            String wpCode = j.getString("wp_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }
            count.put(mtrlCode + wpCode + skuCode, j);
        });
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsNewWpMtrl.add((DataRowImpl) iterator.next().getValue());
        }
    }

    // 计算物料满足率
    private void analystReForMtrlRate(DataRow row) {
        // Example: 3 shared material and SKU keys out of 4 old ones gives 75.
        long newNum = row.getLong("new_num");
        long oldNum = row.getLong("old_num");
        BigDecimal n1 = BigDecimal.valueOf(newNum);
        BigDecimal n2 = BigDecimal.valueOf(oldNum);
        BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_rate", divide);
    }

    // 获取新物料数量
    private void analystReForNewNum(DataRow row) {
        // Counts the candidate's material and SKU keys that the old order also has.
        DataTable dsOldMtrl = row.getObject("ds_old_mtrl", DataTable.class);
        DataTable dsNewMtrl = row.getObject("ds_new_mtrl", DataTable.class);
        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);
        dsOldMtrl.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");

            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + skuCode, j);
        });

        dsNewMtrl.forEach(k -> {
            String mtrlCode = k.getString("mtrl_code");
            String skuCode = k.getString("sku_code");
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

    // 创建新抽
    private void analystReForDsNewMtrl(DataRow row) {
        // Distinct material and SKU rows of the current candidate, one per key.
        DataTable dts = row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewMtrl = new DataTable();
        row.setObject("ds_new_mtrl", dsNewMtrl);
        dts.forEach(j -> {
            String mtrlCode = j.getString("mtrl_code");
            String skuCode = j.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, j);
        });
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsNewMtrl.add((DataRowImpl) iterator.next().getValue());
        }
    }

    // 提取当前工单仓位相关数据
    private void analystReForDsNewOneLoc(DataRow row) {
        // Filters the pooled location rows down to the candidate named in new_mo_code.
        DataTable dts = row.getObject("ds_new_mo_loc", DataTable.class);
        String newMoCode = row.getString("new_mo_code");
        DataTable dsNewOneLoc = new DataTable();
        row.setObject("ds_new_one_loc", dsNewOneLoc);
        dts.forEach(j -> {
            String moCode = j.getString("mo_code");
            if (newMoCode.equals(moCode)) {
                dsNewOneLoc.add(j);
            }
        });
    }

    // 提取老工单 物料 规格 仓位抽
    private void analystReDsOldWpMtrl(DataRow row) {
        // Distinct material, process and SKU keys of the current order; their count is old_wp_num.
        // Example: rows M1/WP1, M1/WP2 and M2/WP1 without SKU give 3.
        DataTable dts = row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldWpMtrl = new DataTable();
        row.setObject("ds_old_wp_mtrl", dsOldWpMtrl);
        dts.forEach(b -> {
            String mtrlCode = b.getString("mtrl_code");
            String skuCode = b.getString("sku_code");
            String wpCode = b.getString("wp_code");

            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
                return;
            }

            count.put(mtrlCode + wpCode + skuCode, b);
        });
        // 遍历结果集
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsOldWpMtrl.add((DataRowImpl) iterator.next().getValue());
        }
        row.setInt("old_wp_num", count.size());
    }

    // 提取老工单 物料 规格抽
    private void analystReDsOldMtrl(DataRow row) {
        // Distinct material and SKU keys of the current order; their count is old_num. For the
        // same example rows, M1 and M2 give 2.
        DataTable dts = row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldMtrl = new DataTable();
        row.setObject("ds_old_mtrl", dsOldMtrl);
        dts.forEach(b -> {
            String mtrlCode = b.getString("mtrl_code");
            String skuCode = b.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, b);
        });
        // 遍历结果集
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            dsOldMtrl.add((DataRowImpl) iterator.next().getValue());
        }
        row.setInt("old_num", count.size());
    }

    // 重新获取 分配工单中的所有数据
    private void analystReDsNewMoLoc(DataRow params, DataRow row) {

        // Pulls location rows for all candidate orders in one query; the CTE repeats the candidate
        // filters of analystReDsNewMo.
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        // 生成 pt_list、pl_list
        setPtOrPlList(params);
        // setPtOrPlList already ran in analystReDsNewMo, so the lists usually come back as they
        // were.
        List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
        List<String> plList = (List<String>) params.getObject("pl_list", List.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        in.setObject("phase_code", bsMoHd.getObject("phase_code"));
        // 创建时间在180天以内
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");
        String sql = "with tmp_newmo as (\n" + "select a.mo_code,a.org_code  \n" + "from bs_mo a\n"
                + "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
                + "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
                + "where a.mo_type in (0,3) \n  and a.mo_stat in (1,2,5)\n  and a.phase_code=:phase_code  \n"
                + "  and a.is_prochk=:is_prochk  \n"
                + "  and a.include_pos=1   and a.is_cancel=:is_cancel  \n  and a.mo_code<>:mo_code \n"
                + "  and a.org_code=:org_code \n  and b.pbdate between :start and :end\n"
                + "  and a.created_date >:created_date  ";
        if (!ptList.isEmpty()) {
            sql += " and a.pt_code in (:pt_list) ";
            in.setObject("pt_list", ptList);
        }
        if (!plList.isEmpty()) {
            sql += " and b.pl_code in (:pl_list) ";
            in.setObject("pl_list", plList);
        }
        // Candidates share the current order's mo_grp, or have none when it has none.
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
        // Location rows of the candidates for materials with mtrl_spcl 1, 4 or 5, the SKU kept
        // only where is_use_sku is y.
        sql += " )" + "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
                + "   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
                + "from bs_mo_mtrlloc a \n   inner join bs_mtrl b on "
                + "a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n" + "where a.org_code=:org_code \n"
                + "and b.mtrl_spcl in (1,4,5) ";
        // A location counts only if its material appears in the order's bs_mn_mtrl; with bsp0001 0
        // it must also have positive tn_qty there.
        String temp = " and exists(select 1 from tmp_newmo y where a.org_code=y.org_code and a.mo_code=y.mo_code) and "
                + "exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and "
                + "a.mtrl_code=x.mtrl_code";

        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001",
                true);
        if (0 == bsp0001) {
            temp += " and x.tn_qty>0 ";
        }
        temp += " ) ";
        sql += temp;

        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator", new Object[] {}));
        }
        row.setObject("ds_new_mo_loc", dts);
    }

    private void analystReDsOldMoLoc(DataRow params, DataRow row) {
        // Same location rows for the current order, under the same bs_mn_mtrl and tn_qty rule.
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        String sql = "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n" +
                " case when b.is_use_sku='y' then a.sku_code else null end sku_code\n" +
                "from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code =:mo_code \n" +
                "and b.mtrl_spcl in (1,4,5)";
        String temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"),
                bsMoHd.getString("phase_code"), "bsp0001", true);
        if (0 == bsp0001) {
            temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                    "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        sql += temp;
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_old_mo_loc", dts);
    }

    private void analystReMoDataParams(DataRow params) {
        // Requires org_code, mo_code, the planned date range and tf_mo_stat; pt_list and pl_list
        // go through a separate check with type 1.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "init_pbdate", "init_pedate", "tf_mo_stat"}, 3);
        checkHelper.checkParams(params, new String[]{"pt_list", "pl_list"}, 1);
    }

    private void analystReDsNewMo(DataRow params, DataRow row) {
        // Candidate orders: mo_type 0 or 3, mo_stat 1, 2 or 5, same phase, is_prochk y,
        // include_pos 1, not cancelled, not the current order, planned start between init_pbdate
        // and init_pedate, created in the last 180 days.
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        //组织班组与生产线
        setPtOrPlList(params);
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);

        // Rate columns start at zero and the suggested type at 1; analystReForDsTjMo overwrites
        // them for passing candidates.
        String sql = "select a.mo_type,cast (0 as numeric(10,2)) mes_tj_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_wp_rate,\n" +
                "cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n" +
                "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n" +
                ",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n" +
                "from bs_mo a\n " +
                " inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n" +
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
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");
        //班组
        if (!ptList.isEmpty()) {
            sql += " and a.pt_code in (:pt_list) ";
            in.setObject("pt_list", ptList);
        }
        //生产线
        if (!plList.isEmpty()) {
            sql += " and b.pl_code in (:pl_list) ";
            in.setObject("pl_list", plList);
        }
        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql = sql + " and a.mo_grp = :mo_grp";
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql = sql + " and a.mo_grp is null";
        }
        //客户编码 根据条件判断是否执行客户过滤 and 目标工单的客户编码 等于 调拨完成的客户编码 入参中包含客户编码的时候，才执行相应过滤
        if (params.existsAndNotEmpty("cust_code")){
            sql+= " and a.cust_code = :cust_code";
            in.setObject("cust_code",params.getObject("cust_code"));
        }
        // Sorted by planned start; analystReForDsNewMo later re-sorts passing candidates by score.
        sql += " order by b.pbdate ";
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_new_mo", dts);
    }

    /**
     * Missing or empty lists are replaced by new empty lists that later steps fill in place.
     */
    private void ckPtOrPlList(DataRow params) {
        if (params.notExistsOrIsEmpty("pt_list")) {
            List<String> ptList = new ArrayList<>();
            params.setObject("pt_list", ptList);
        }
        if (params.notExistsOrIsEmpty("pl_list")) {
            List<String> plList = new ArrayList<>();
            params.setObject("pl_list", plList);
        }
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);
        boolean flag = true;
        // end is set only when both lists were supplied non-empty, so nothing needs filling.
        if (ptList.isEmpty() || plList.isEmpty()) {
            flag = false;
        }
        if (flag) {
            params.setString("end", "y");
        }
    }

    private void setPtOrPlListParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
    }

    /**
     * Fills empty lists in place: pt_list from the order's pt_code, and pl_list from the
     * schedule's pl_code unless is_pl_list_null is y.
     */
    private void setList(DataRow params) {
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);
        DataRow row = params.getObject("temp_row", DataRow.class);
        if (ptList.isEmpty()) {
            DataRow moHd = row.getObject("bs_mo_fm_hd", DataRow.class);
            if (moHd.existsAndNotEmpty("pt_code")) {
                ptList.add(moHd.getString("pt_code"));
            }
        }
        if (plList.isEmpty()) {
            if (params.existsAndNotEmpty("is_pl_list_null") && "y".equals(params.getString("is_pl_list_null"))) {
                return;
            }
            DataRow dataRow = row.getObject("mo_sched_hd", DataRow.class);
            if (dataRow.existsAndNotEmpty("pl_code")) {
                plList.add(dataRow.getString("pl_code"));
            }
        }
    }

    private void setArGetData(DataRow params) {
        // Headers are loaded only when temp_row lacks them.
        if (params.notExists("temp_row")) {
            params.setObject("temp_row", DataRowImpl.create());
        }
        DataRow row = params.getObject("temp_row", DataRow.class);
        if (row.notExists("mo_sched_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_sched_hd", dataRow);
        }
        if (row.notExists("bs_mo_fm_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("bs_mo_fm_hd", dataRow);
        }
    }

    /**
     * Loads the current order header into mo_hd for the analysis steps.
     */
    private void analystReGetMo(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    /**
     * Document log with event EVT_MES00019 and doc_src_type 3 for the order.
     */
    private void cancelMotfsAddLog(DataRow params) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00019");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0322"));
        bsService.insertBsDocLog(bsLogDto);
    }

    private void cancelMotfsDelMoTf(DataRow params) {
        DataRow del = new DataRowImpl();
        // The delete is keyed by tf_code passed as old_tf_code, and the same row is written to the
        // change log with log_type d.
        del.setObject("old_tf_code", params.getObject("tf_code"));
        masterDaoHelper.deleteTable("bs_mo_tf", del);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "d");
        logParams.setObject("log_data", del);
        logParams.setObject("doc_code", params.getObject("mo_code"));
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0322"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsLog(DataRow params) {
        // mo_hd is the header stored by checkUpMoTfsBsMo.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));//工单物料调拨类型
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));//调拨后工单状态
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));//工装调拨类型
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));//岗位人员{1:随机调拨,2:指定调拨 }
        otherBsLogRow.setObject("is_rx_bind_k", "n");//接收前原单
        otherBsLogRow.setObject("is_rx_bind_c", "n");//完成后原单
        // Old values are logged only when an existing transfer was updated; a new transfer has
        // none.
        if (row.notExists("bs_mo_tf_is_empty")) {
            DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
            otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
            otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
            otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
            otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
            otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));//接收前原单
            otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));//完成后原单
        }
        bsLogDto.getBody().setObject("remark", this.messageHelper.get("mes.msg.0241"));
        bsService.insertBsDocLog(bsLogDto);
    }

    private void saveUpMoTfsUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // New transfers are handled by saveUpMoTfsAdd.
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
        // Each changed column is passed with its old_ value from bs_mo_tf_hd, and old_tf_code
        // names the record. The receive-binding flags reset to n and the transfer user and date
        // are set to the current user and server time.
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));//工单物料调拨类型
        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));//调拨后工单状态
        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        up.setObject("is_rx_bind_k", "n");//接收前原
        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", "n");//完成后原
        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));//工装调拨类型
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));//岗位人员{1:随机调拨,2:指定调拨 }
        //判断是否需要处理目标工单相关信息
        if (params.existsAndNotEmpty("mo_code_t")) {
            // mo_hd_new must be in row when mo_code_t is given; without mo_code_t the three target
            // columns are cleared.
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
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsAdd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // Runs only when no active transfer existed for the order.
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // The new tf_code comes from code rule BS_TF_CODE for the organization.
        String tfCode = bsService.createCode(selParams);

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        // Order, product and line come from tf, the four type columns from params; the new record
        // starts at tf_stat 1.
        in.addAll(tf, new String[]{"org_code", "mo_code", "prod_code", "pl_code"});
        in.addAll(params, new String[]{"mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type"});
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("mo_code_t")) {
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
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"tf_mo_stat", "mtrl_tf_type",
                "mtool_tf_type", "post_tf_type", "tf", "row"}, 3);
    }

    /**
     * Rejects, in this order, frozen orders (mo_stat 4), orders locked for transfer within the
     * last three minutes, orders with is_prochk n and cancelled orders; otherwise stores the
     * header as mo_hd.
     */
    private void checkUpMoTfsBsMo(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        if (4 == dataRow.getInt("mo_stat")) {//工单已冻结
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            // A lock flag without a lock time is reported as a missing detail.
            if (null == tfLockDate) {
                String msg = this.messageHelper.getAsFormat("common.detail.not.empty",
                        new Object[]{this.messageHelper.getColumn("tf_lock_date")});
                throw new BusinessException(msg);
            }
            Date currTime = masterDaoHelper.getServerDateTime();//当前时间
            //当前时间 - 锁定时间 <= 3分钟
            if (currTime.getTime() - tfLockDate.getTime() <= 180000) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0319",
                        new Object[]{tf.getObject("mo_code")});
                throw new BusinessException(msg);
            }
        }
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = this.messageHelper.getColumn("mo_code");
            String msg = this.messageHelper.getAsFormat("mes.msg.0220",
                    new Object[]{paramMoCode, dataRow.getObject("mo_code")});
            throw new BusinessException(msg);
        }
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = this.messageHelper.getColumn("mo_code");
            String msg = this.messageHelper.getAsFormat("mes.msg.0321",
                    new Object[]{paramMoCode, dataRow.getObject("mo_code")});
            throw new BusinessException(msg);
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", dataRow);
    }

    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        // Only an existing transfer code is looked up here.
        if (tf.notExistsOrIsEmpty("tf_code")) {
            return;
        }
        String tfCode = tf.getString("tf_code");

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", tf.getObject("org_code"));
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, " +
                "tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, " +
                "tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type " +
                "from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0318",
                    new Object[]{tf.getObject("mo_code")});
            throw new BusinessException(msg);
        }
        //tf_stat <> 2 已删除的业务
        if (2 == dataRow.getInt("tf_stat")) {
            // A transfer at tf_stat 2 can no longer be changed.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("bs_mo_tf_hd", dataRow);
    }

    /**
     * 检查上移流转信息是否为空
     */
    private void checkUpMoTfsTfIsEmpty(DataRow params){
        DataRow row=params.getObject("row", DataRow.class);
        DataRow tf=params.getObject("tf",DataRow.class);
        // Only a new transfer (no tf_code) is checked here.
        if(tf.existsAndNotEmpty("tf_code")){
            return;
        }
        DataRow in=new DataRowImpl();
        in.setObject("org_code",tf.getObject("org_code"));
        in.setObject("mo_code",tf.getObject("mo_code"));
        //判断流转信息是否存在
        String sql="select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        // An active transfer (tf_stat 1) already present for the order blocks a new one; otherwise
        // the bs_mo_tf_is_empty marker tells the save to insert.
        if(masterDaoHelper.hasData(sql,in)){
            String msg=messageHelper.getAsFormat("mes.msg.0960",in.getObject("mo_code"));
            throw new BusinessException(msg);
        }else {
            row.setObject("bs_mo_tf_is_empty","bs_mo_tf_is_empty");
        }
    }

    //校验上移流转信息参数是否正确 1.流转状态 2.物料上移类型 3.工具上移类型 4.岗位上移类型
    private void checkUpMoTfsParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type","tf"},3L);
        // A caller may pass its own row; otherwise a new one is created for the later checks.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row=new DataRowImpl();
            params.setObject("row",row);
        }
    }

    //查询本地参数
    private void queryLocalPrmData(DataRow params){
        // Only valid entries are read; the key is the menu code, extended by key_ex when given,
        // and result is null when nothing is saved.
        String sql="select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code and is_valid = 'y' ";
        DataRow in=new DataRowImpl();
        in.setObject("user_code",requestHelper.getUser().getUserCode());
        if(params.existsAndNotEmpty("key_ex")){
            in.setObject("local_prm_code",requestHelper.getMenuCode()+params.getString("key_ex"));
        }else {
            in.setObject("local_prm_code",requestHelper.getMenuCode());
        }
        DataRow dataRow= masterDaoHelper.selectOne(sql,in);
        params.setObject("result",dataRow);

    }

    //更新本地参数 插入
    private void upLocalPrmAdd(DataRow params){
        DataRow in=new DataRowImpl();
        in.setObject("user_code",requestHelper.getUser().getUserCode());
        if(params.existsAndNotEmpty("key_ex")){
            in.setObject("local_prm_code",requestHelper.getMenuCode()+params.getString("key_ex"));
        }else {
            in.setObject("local_prm_code",requestHelper.getMenuCode());
        }
        if(params.existsAndNotEmpty("ims_menu_msg")){
            in.setObject("local_prm_name",params.getObject("ims_menu_msg"));
        }else {
            // Without ims_menu_msg the name is built from message mes.msg.0229 with the menu's
            // name key.
            in.setObject("local_prm_name",messageHelper.getAsFormat("mes.msg.0229",messageHelper.get("menu_name_key."+requestHelper.getMenuCode())));
        }
        in.setObject("local_prm_value",params.getObject("local_prm_value"));
        in.setObject("is_valid","y");
        masterDaoHelper.insertTable("bs_local_prm",in);
    }

    //删除本地参数
    private void upLocalPrmDel(DataRow params){
        String sql="select global_id,local_prm_value  from bs_local_prm where user_code =:old_user_code and local_prm_code =:old_local_prm_code and is_valid = 'y' ";
        DataRow in=new DataRowImpl();
        in.setObject("old_user_code",requestHelper.getUser().getUserCode());
        if(params.existsAndNotEmpty("key_ex")){
            in.setObject("old_local_prm_code",requestHelper.getMenuCode()+params.getString("key_ex"));
        }else {
            in.setObject("old_local_prm_code",requestHelper.getMenuCode());
        }
        DataRow dataRow= masterDaoHelper.selectOne(sql,in);
        // The delete runs only if a valid entry exists; the key columns are passed under old_
        // names.
        if(null!=dataRow){
            masterDaoHelper.deleteTable("bs_local_prm",in);
        }
    }

    /*
     * 预处理 分将查询的数据放置在不同的分区
     */
    private void statementsSepData(DataRow params){
        // Rows go to result_1, result_2 or result_3 by tf_m_stat 1, 2 or 3; rows still at 0 are
        // left out.
        DataRow result=new DataRowImpl();
        params.setObject("result",result);
        DataTable result1=new DataTable();
        DataTable result2=new DataTable();
        DataTable result3=new DataTable();
        result.setObject("result_1",result1);
        result.setObject("result_2",result2);
        result.setObject("result_3",result3);
        result.setObject("result_4",new DataTable());
        // tb_result_db goes to result_4 only when its first row carries mo_code, as rows taken
        // from tb_tm do.
        if(params.existsAndNotEmpty("tb_result_db")){
            DataTable tbResultDb=params.getObject("tb_result_db",DataTable.class);
            if(tbResultDb.isNotEmpty()){
                if(tbResultDb.get(0).existsAndNotEmpty("mo_code")) {
                    result.setObject("result_4",tbResultDb);
                }
            }
        }
        if(params.existsAndNotEmpty("tb_result")){
            DataTable tbResutl=params.getObject("tb_result",DataTable.class);
            tbResutl.forEach(b->{
                if(b.getInt("tf_m_stat")==1){
                    result1.add(b);
                }else if(b.getInt("tf_m_stat")==2){
                    result2.add(b);
                }else if(b.getInt("tf_m_stat")==3){
                    result3.add(b);
                }
            });
        }
    }

    /*
     * 查询单据报表数据
     */
    private void statementsQueryData(DataRow params){
        // The order header decides the report path by mo_grp.
        DataRow mo=new DataRowImpl();
        mo.setObject("model_code","bs_mo");
        mo.setObject("org_code",params.getObject("org_code"));
        mo.setObject("mo_code",params.getObject("mo_code"));
        mo.setLong("check_type",1);
        DataRow dataRow=checkHelper.checkData(mo);
        DataRow in=new DataRowImpl();
        // Statement keys are renamed into report keys: org_code to forg, mo_code to fm,
        // mtrl_tf_type to tfy, mo_code_t to tm and tf_mo_stat to ms.
        in.setObject("forg",params.getObject("org_code"));
        in.setObject("fm",params.getObject("mo_code"));
        in.setObject("tfy",params.getObject("mtrl_tf_type"));
        in.setObject("tm",params.getObject("mo_code_t"));
        in.setObject("ms",params.getObject("tf_mo_stat"));
        if(params.existsAndNotEmpty("wp_code")){
            in.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            in.setObject("wu_code",params.getObject("wu_code"));
        }
        if(params.exists("fns_mo_flg")){
            in.setObject("fns_mo_flg",params.getObject("fns_mo_flg"));
        }
        if(dataRow.notExistsOrIsEmpty("mo_grp")){
            getTyNoMergeMoTfReport(in);
        }else {
            getTyMergeMoTfReport(in);
        }
        // Only the two result tables are copied back into params.
        if(in.exists("tb_result")){
            params.addAll(in,new String[]{"tb_result"});
        }
        if(in.exists("tb_result_db")){
            params.addAll(in,new String[]{"tb_result_db"});
        }



    }

    /*
     * 检查取消上移单准备
     */
    private void checkCancelMotfsUpData(DataRow params){
        // The order check passes statuses 3 and 4 as _stat_values_not_mo_stat under check type 65;
        // the transfer is then loaded by tf_code.
        DataRow in=new DataRowImpl();
        in.setString("model_code","bs_mo");
        in.setString("org_code",params.getString("org_code"));
        in.setString("mo_code",params.getString("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Arrays.asList(new Integer[]{3,4}));
        in.setLong("check_type",65L);
        checkHelper.checkData(in);
        in.clear();
        in.setString("model_code","bs_mo_tf");
        in.setString("tf_code",params.getString("tf_code"));
        in.setLong("check_type",0);
        DataRow dataRow=checkHelper.checkData(in);
        // No transfer record is reported with mes.msg.0318; a transfer at tf_stat 2 is reported
        // with its status name.
        if(null==dataRow){
            String errMsg=messageHelper.getAsFormat("mes.msg.0318",params.getString("mo_code"));
            throw new BusinessException(errMsg);
        }else {
            if(2==dataRow.getInt("tf_stat")){
                String msg=messageHelper.getAsFormat("mes.msg.0323",params.getString("mo_code"), columnMapHelper.getColumnValueName("tf_stat", dataRow.getInt("tf_stat")));
                throw new BusinessException(msg);
            }
        }

    }

    /*
     * 取消上移单检查请求参数
     */
    private void checkCancelMotfsUpParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"},3L);
        // A missing tf_code is reported with the same message as a missing transfer record.
        if(params.notExistsOrIsEmpty("tf_code")){
            String msg=messageHelper.getAsFormat("mes.msg.0318",params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /*
     * 统计联查
     */
    public void queryStatementEts(DataRow params){
        // queryStatements already runs the equipment and post queries; the calls after it run them
        // again and write result_5 and result_6 once more.
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","wu_code","wp_code","mtrl_tf_type","tf_mo_stat"},3L);
        queryStatements(params);//基础查询
        queryEamDatas(params);//查询生产设备
        queryPostLdDatas(params);//查询岗位信息
    }

    //查询岗位信息
    private void queryPostLdDatas(DataRow params){
        // Active post assignments (pstld_stat 1) of the order with employee, post and group names,
        // optionally narrowed by process and work unit.
        String sql="select a.global_id,a.pstld_user,i.em_name as pstld_name,a.ps_code,b.ps_name,\n" +
                "a.gop_code,c.gop_name\n" +
                "from mes_mo_post_ld a\n" +
                "left join bs_emp i on i.org_code = a.org_code and i.em_code = a.pstld_user \n" +
                "left join bs_post b on b.org_code = a.org_code  and a.ps_code = b.ps_code \n" +
                "left join bs_gop c on c.org_code = a.org_code and a.gop_code = c.gop_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and \n" +
                "  a.pstld_stat = 1 ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        if(params.existsAndNotEmpty("wp_code")){
            sql=sql+" and a.wp_code=:wp_code ";
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            sql=sql+" and a.wu_code=:wu_code ";
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        DataTable dts=masterDaoHelper.select(sql,temp);
        // params.result must already exist, as statementsSepData creates it.
        params.getObject("result",DataRow.class).setObject("result_6",dts);
    }

    //查询生产设备
    private void queryEamDatas(DataRow params){
        // Equipment linked to the order (is_rel_mo y) with its tool name, optionally narrowed by
        // process and work unit; the result goes to result_5.
        String sql="select a.global_id,a.eam_code mtool_code,b.mtool_name  from mes_mo_eam a\n" +
                "left join bs_mtool b on a.org_code = b.org_code and a.eam_code = b.mtool_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_rel_mo ='y' ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        if(params.existsAndNotEmpty("wp_code")){
            sql=sql+" and a.wp_code=:wp_code ";
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            sql=sql+" and a.wu_code=:wu_code ";
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        DataTable dts=masterDaoHelper.select(sql,temp);
        params.getObject("result",DataRow.class).setObject("result_5",dts);
    }

    //查询工序数量相关数据,结果放入 row
    public void cfWpQty(DataRow params){
        // Each step writes one entry into params.row; the first also makes sure row and mo_hd
        // exist, which the mesp0129 steps read.
        cfWpQtyParams(params);
        cfWpQtyDsWpWuTqtys(params);
        cfWpQtyDsWpWuPqty(params);
        cfWpQtyDsWpTqtys(params);
        cfWpQtyDsPreWpQty(params);
        cfWpQtyDsNowWpQty(params);
    }

    //参数mesp0129为2时生成
    private void cfWpQtyDsNowWpQty(DataRow params){
        // With mesp0129 2: the collecting process wp_code of the order, its uncancelled work units
        // and their count.
        String sql="with temp_wu as ( \n" +
                " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n" +
                " from bs_mo_tpwp a \n" +
                " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n" +
                " group by a.mo_tpwp_id \n" +
                ")\n"+
                "select a.mo_tpwp_id,b.wu_code,c.wu_cn from bs_mo_tpwp a \n" +
                "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.wp_code=:wp_code and a.par_wp_grp_type=0 \n";
        DataRow row=params.getObject("row",DataRow.class);
        DataRow moHd=row.getObject("mo_hd",DataRow.class);
        int mesp0129=bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code"),"mesp0129",true);
        if(2==mesp0129){
            DataRow t=new DataRowImpl();
            t.addAll(params,new String[]{"org_code","mo_code","wp_code"});
            DataRow dsNowWpQty=masterDaoHelper.selectOne(sql,t);
            params.getObject("row",DataRow.class).setObject("ds_now_wp_qty",dsNowWpQty);
        }
    }

    //参数mesp0129不为2时不用生成
    private void cfWpQtyDsPreWpQty(DataRow params){
        // With mesp0129 2: collecting processes that bs_mo_tpstru lists as pre_clct_wp_code of
        // wp_code, with their progress total pre_tqty.
        String sql="with temp_wu as ( \n" +
                " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n" +
                " from bs_mo_tpwp a \n" +
                " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n" +
                " and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code and x.wp_code=:wp_code)\n" +
                " group by a.mo_tpwp_id \n" +
                ")\n"+
                "select a.mo_tpwp_id,b.wu_code,c.wu_cn,\n" +
                "sum(b.wp_tqty) over(partition by a.mo_tpwp_id ) pre_tqty\n" +
                "from bs_mo_tpwp a \n" +
                "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n" +
                "and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code  and x.wp_code=:wp_code)\n";
        DataRow row=params.getObject("row",DataRow.class);
        
        DataRow moHd=row.getObject("mo_hd",DataRow.class);
        int mesp0129=bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code"),"mesp0129",true);
        if(2==mesp0129){
            DataRow t=new DataRowImpl();
            t.addAll(params,new String[]{"org_code","mo_code","wp_code"});
            DataRow dsPreWpQty=masterDaoHelper.selectOne(sql,t);
            params.getObject("row",DataRow.class).setObject("ds_pre_wp_qty",dsPreWpQty);
        }

    }

    private void cfWpQtyDsWpTqtys(DataRow params){
        // Counts progress rows of the order with tf_code '-' or null and a positive quantity.
        String sql="select count(1) cn from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0 ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        params.getObject("row",DataRow.class).setObject("ds_wp_tqtys",dataRow);
    }

    private void cfWpQtyDsWpWuPqty(DataRow params){
        // Plan quantity of the process, for one work unit when wu_code is given.
        String sql="select a.p_qty from bs_mo_sched_wp a \n" +
                "inner join bs_mo_tpwp b on a.org_code =b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code","wp_code"});
        if(params.existsAndNotEmpty("wu_code")){
            temp.addAll(params,new String[]{"wu_code"});
            sql=sql+"  and a.wu_code=:wu_code ";
        }
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        params.getObject("row",DataRow.class).setObject("ds_wp_wu_pqty",dataRow);
    }

    private void cfWpQtyDsWpWuTqtys(DataRow params){
        // Progress totals of the process split by tf_code: rows with a real tf_code go to t_qty
        // and scrap_qty, rows with '-' or null to this_tqty and this_scrapqty.
        String sql="select a.p_qty,sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_tqty else 0 end) t_qty,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_scqty else 0 end) scrap_qty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n" +
                "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp=new DataRowImpl();
        // The work-unit filter is appended inside the join condition of bs_mo_prog_wp, so it must
        // be added before the next join clause.
        if(params.existsAndNotEmpty("wu_code")){
            sql=sql+" and b.wu_code=:wu_code ";
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        sql=sql+" inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code and c.wp_code=:wp_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code  group by a.p_qty ";
        temp.addAll(params,new String[]{"org_code","mo_code","wp_code"});
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        params.getObject("row",DataRow.class).setObject("ds_wp_wu_tqtys",dataRow);
    }

    private void cfWpQtyParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code","wp_code"},3L);
        // wu_code is required unless is_wu is given and not n. Example: is_wu missing or n
        // requires wu_code; is_wu y leaves it optional.
        if (params.notExistsOrIsEmpty("is_wu") ||"n".equals(params.getString("is_wu"))) {
            checkHelper.checkParams(params, new String[]{"wu_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        DataRow row = params.getObject("row", DataRow.class);
        // mo_hd is loaded only once per row.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow mo=checkHelper.checkData(in);
            row.setObject("mo_hd",mo);
        }
    }
}
