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

public class MasPreTranService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired()
    private MasServiceIntercept masServiceIntercept;

    private static final String RESULT1 = "result_1";
    private static final String RESULT2 = "result_2";
    private static final String RESULT3 = "result_3";
    private static final String RESULT4 = "result_4";

    public void checkUpMoTfs(DataRow params) {
        // The custom hook runs before the standard checks, and the second hook runs after them.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranBeforeCheckForApi(params));
        checkUpMoTfsParams(params);
        checkUpMoTfsTfIsEmpty(params);
        checkUpMoTfsTfIsNotEmpty(params);
        checkUpMoTfsBsMo(params);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranCheckForApi(params));
    }

    @MasterTransactional
    public void saveUpMoTfs(DataRow params) {
        saveUpMoTfsParams(params);

        saveUpMoTfsAdd(params);
        saveUpMoTfsUp(params);
        saveUpMoTfsLog(params);
        // The custom save hook runs last, after the log is written.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranSaveForApi(params));
    }

    public void checkCancelMotfsUp(DataRow params) {
        checkCancelMotfsUpParams(params);
        checkCancelMotfsUpData(params);
    }

    @MasterTransactional
    public void cancelMotfsUp(DataRow params) {
        cancelMotfsDelMoTf(params);
        cancelMotfsAddLog(params);
    }

    /**
     * 工单盘点分析，分析盘点数据的准确性
     *
     * @param params 参数包
     */
    public void analystReMoData(DataRow params) {
        // row is scratch state shared by the analysis steps, and later steps read what earlier
        // ones stored.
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
        ngMergeMoTfParams(params);
        DataRow row = new DataRowImpl();
        // The working row is also stored in params under "row".
        params.setObject("row", row);
        ngMergeMoData(params, row);
        ngMergeMoTfCkBsMo(params, row);
        ngMergeMoTfCkCr(params, row);
        ngMergeMoTfGetTbResult(params);
        ngMergeMoTfGetTbTm(params, row);
        ngMergeMoTfCkTbTm(params, row);
        ngMergeMoTbResults(params, row);
        ngMergeMoTagSysCle(params, row);
        // Without a target order no target-side step runs, but tb_result_db is still guaranteed to
        // exist.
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
        DataTable tbTms = (DataTable) row.getObject("tb_tms", DataTable.class);
        // For each entry in tb_tms, its target data is built and then merged into tb_result before
        // the next entry.
        tbTms.forEach(ttm -> {
            mergeMoTfTms(params, row, ttm);
            mergeMoTfTmsTbResult(params);
        });
        mergeMoTfTrTfmStat(params, row);
        mergeMoCrtWpArray(params, row);
        mergeMoTagSysCle(params, row);
        // Same as the non-merge report: with no target order, only tb_result_db is guaranteed.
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
        getTyMoFristBtParams(params);
        DataRow row = new DataRowImpl();
        getTyMoFristBtHd(params, row);
        getTyMoFristBtToDb(params, row);
        DataTable tbResult3 = new DataTable();
        if (params.notExistsOrIsEmpty("tb_result")) {
            return tbResult3;
        }
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            // Only lines at tf_m_stat 3 are returned.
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
        upLocalPrmDel(params);
        upLocalPrmAdd(params);
    }

    public void queryStatements(DataRow params) {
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
        DataRow result = new DataRowImpl();
        queryStatementsParams(params);
        // 查询本地数据
        statementsQueryData(params);
        // 组装本地数据
        queryCommStatementsResult(params, result);
        return result;
    }

    public DataRow setPtOrPlList(DataRow params) {
        setPtOrPlListParams(params);
        //判断传递字段
        ckPtOrPlList(params);
        // When the check leaves an "end" key, the key is dropped and params come back without
        // building rows.
        if (params.exists("end")) {
            params.remove("end");
            return params;
        }
        //组装行格式
        setArGetData(params);
        setList(params);
        // temp_row is working data and is removed before params are returned.
        if (params.exists("temp_row")) {
            params.remove("temp_row");
        }
        return params;
    }

    private void queryCommStatementsResult(DataRow params, DataRow result) {
        // Both keys are always present, as empty tables unless params holds non-empty ones.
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
        // Transfer types 2 and 3 need a target order, so mo_code_t is required for them.
        if (
                (2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type"))
                        && params.notExistsOrIsEmpty("mo_code_t")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("mo_code_t")}));
        }
    }

    private void mergeMoData(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setLong("check_type", 1L);
        DataRow data1 = checkHelper.checkData(in);
        row.setObject("mo_sched_hd", data1);
        // Defaulting to "n" lets mergeMoTagSysCle run its steps when the caller gives no flag.
        if (params.notExists("fns_mo_flg")) {
            params.setObject("fns_mo_flg", "n");
        }
    }

    private void ngMergeMoData(DataRow params, DataRow row) {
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
        DataTable bsMoTfHd = (DataTable) row.getObject("bs_mo_tf_hd", DataTable.class);
        if (bsMoTfHd.isEmpty()) {
            return;
        }
        // Only the first matching transfer is used. The query has no ORDER BY, so which row that
        // is depends on the database.
        DataRow r1 = bsMoTfHd.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // The report methods read forg, fm, tfy, ms, tm, wp_code and wu_code, so the transfer
        // fields are renamed into that layout.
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
        // An order without mo_grp goes through the non-merge report. Any other order goes through
        // the merge report.
        if (dataRow.notExistsOrIsEmpty("mo_grp")) {
            this.getTyNoMergeMoTfReport(temp);

        } else {
            this.getTyMergeMoTfReport(temp);
        }
        // Only a non-blank tb_result is copied back. getTyMoFristBlTable returns an empty table
        // when none arrives.
        String[] fie = {"tb_result"};
        BsUtils.copyNotBlankValue(temp, params, fie);
    }

    private void getTyMoFristBtHd(DataRow params, DataRow row) {
        // The query finds active transfers (tf_stat 1) of type 2 or 3 that target this order
        // through mo_code_t.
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
        // An existing tb_result_db is kept. The table is only created when absent, so callers can
        // always read it.
        if (params.exists("tb_result_db")) {
            return;
        }
        params.setObject("tb_result_db", new DataTable());
    }

    /**
     * Adds target-order locations to tb_result_db, creating that table if it is absent. Only
     * result rows with tf_m_stat 3 and only main rows of tb_tm (is_main other than "n") are
     * considered.
     */
    private void mergeMoTm(DataRow params, DataRow row) {
        mergeMoTmGetTmMp(params, row);
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        DataTable tmMp = (DataTable) row.getObject("tm_mp", DataTable.class);
        DataTable tempRow = new DataTable();
        // tempRow starts as a copy of tm_mp. The check below compares only against the original
        // tm_mp rows, and every unmatched result location is appended.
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
            // The key joins the five target fields with no separator. Null fields concatenate as
            // the text "null", so two rows that are both missing the same field still match.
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
        // tm_mp is replaced by the widened list, so later lookups on the row see the result
        // locations as well.
        row.remove("tm_mp");
        row.setObject("tm_mp", tempRow);
        this.mergeMoTmGetTbTm(params, row);
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c -> {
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
            // Locations already in tempRow are skipped. The matching tb_tm row itself is appended
            // to tb_result_db.
            if (flag.get()) {
                DataTable tbResultDb = null;
                if (params.exists("tb_result_db")) {
                    tbResultDb = (DataTable) params.getObject("tb_result_db", DataTable.class);
                } else {
                    tbResultDb = new DataTable();
                }
                params.setObject("tb_result_db", tbResultDb);
                tbResultDb.add(c);
            }
        });
    }

    private void mergeMoTmGetTbTm(DataRow params, DataRow row) {
        // Only materials with mtrl_spcl 1, 4 or 5 are returned. wu_code comes from work units
        // whose progress is not status 4, and is "-" when none matches. The org is taken from
        // forg.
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
        // The first branch takes locations on the target order with lpn_mp_stat 1 or 2. The second
        // takes the destination locations of stat 6 entries moving to it, kept only when the
        // position exists on that device's model. UNION removes duplicates across the two.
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
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = bsMoFmHd.getString("org_code");
        String mesp0035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
        // fns_mo_flg defaults to "n" in mergeMoData and ngMergeMoData, so unless the caller sets
        // it, only mesp0035 decides whether these steps run.
        if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
            ngMergeMoFmMn(params, row);
            ngMergeMoFmQty(params, row);
            ngMergeMoFmLd(params, row);

            ngMergeMoFmBup(params, row);
            ngMergeMoFmTbResult(params, row);
        }
    }

    private void mergeMoCrtWpArray(DataRow params, DataRow row) {
        // Nothing changes unless cal_res_type is 2 and a non-empty wp_array was passed.
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        if (bsMoFmHd.getInt("cal_res_type") != 2 || (!params.exists("wp_array"))
                || (!params.existsAndNotEmpty("wp_array"))) {
            return;
        }
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") != 1 && b.getInt("tf_m_stat") != 3) {
                return;
            }
            DataTable dts = getMergeMoDsMtrlWpStat(params, b);
            // Any returned row, whatever its wp_stat value, moves the line to status 2 and turns
            // its quantity check off.
            if (dts.isEmpty()) {
                return;
            }
            b.setObject("tf_m_stat", 2);
            b.setObject("is_check_qty", "n");
            b.setObject("check_cause", "");
        });
    }

    private DataTable getMergeMoDsMtrlWpStat(DataRow params, DataRowImpl b) {
        // row_number keeps only the highest seq per process and work unit, so only the latest
        // progress record counts. The flag is 1 when that record is in status 1 to 3 and the
        // process or unit is outside wp_array.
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
        DataRow in = new DataRowImpl();
        in.setObject("org_code", b.getObject("org_code"));
        in.setObject("mo_code", b.getObject("mo_code"));
        in.setObject("wp_array", params.getObject("wp_array"));
        return masterDaoHelper.select(sql, in);
    }

    /**
     * Only lines still at status 0 are set here. tfy 1 or 2 gives 1, tfy 3 or 4 gives 2, and any
     * other tfy leaves 0.
     */
    private void mergeMoTfTrTfmStat(DataRow params, DataRow row) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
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
            // A matching material in tb_bk overrides the tfy rule and forces status 1.
            if (row.exists("tb_bk")) {
                DataTable tbBk = (DataTable) row.getObject("tb_bk", DataTable.class);
                if (tbBk.isNotEmpty()) {
                    String mtrlCode = b.getString("mtrl_code");
                    List<DataRowImpl> mtrlBk = (List<DataRowImpl>) tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                    if (mtrlBk.size() > 0) {
                        b.setObject("tf_m_stat", 1);
                    }
                }
            }
        });
    }
}
