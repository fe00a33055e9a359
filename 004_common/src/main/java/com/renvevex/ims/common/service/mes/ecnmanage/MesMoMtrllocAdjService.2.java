package com.renvevex.ims.common.service.mes.ecnmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks and saves material-location adjustments for a manufacturing order. Each add method
 * re-runs its check, takes a new adjustment code, records it, backs up bs_mo_mtrlloc and then
 * applies the change, all in one transaction.
 */
public class MesMoMtrllocAdjService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;

    /**
     * 不管控调整前检查
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_nld_table 不管控调整页面 调整项物料表 ds_nld 不管控物料表(nctl_ld即不管控)
     * @param result 通用授权输出格式result
     */
    public void checkNotControlAdjust(DataRow params, DataRow result) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        StringBuilder message = new StringBuilder();
        DataTable dsNldTable = params.getObject("ds_nld_table", DataTable.class);
        // Keeps only rows whose nctl_ld was changed. StringUtils.equals treats two nulls as equal,
        // so null to null is no change, while null to a value is a change.
        List<DataRowImpl> dataRowList = dsNldTable.stream().filter(p -> !StringUtils.equals(p.getString("nctl_ld_old"), p.getString("nctl_ld"))).collect(Collectors.toList());
        // An empty change list is a business error, so the confirm step is never reached with
        // nothing to adjust.
        BusinessAssertion.isFalse(dataRowList.isEmpty(), messageHelper.get("common.not.data.operator"));
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 15)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 不管控调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_nld_table 不管控调整页面 调整项物料表 ds_nld 不管控物料表(nctl_ld即不管控)
     */
    @MasterTransactional
    public void addNotControlAdjust(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        // Re-runs the full check inside the transaction. The confirmation written into the
        // throwaway result is discarded here.
        this.checkNotControlAdjust(params, DataRowImpl.create());
        DataTable dsNldTable = params.getObject("ds_nld_table", DataTable.class);
        // This filter must stay identical to the one in checkNotControlAdjust, which has already
        // rejected an empty result.
        List<DataRowImpl> dsNld = dsNldTable.stream().filter(p -> !StringUtils.equals(p.getString("nctl_ld_old"), p.getString("nctl_ld"))).collect(Collectors.toList());
        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", orgCode);
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        // The adjustment code is drawn from rule MES_ADJ_CODE for the organisation, only after
        // validation has passed. Each call gets its own code.
        String adjCode = bsService.createCode(adjCodeParams);
        //写入mes_mo_mtrlloc_adj
        insertMesMoMtrllocAdjByNotControl(params, adjCode);
        // adj_code is placed into params only after the adjustment record call, so every later
        // call in this method sees it.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        insertBsMoMtrllocBak(params, adjCode);
        //调整知会
        insertMesMoMtrllocAdjSubByNotControl(dsNld, orgCode, adjCode);
        //修改bs_mo_mtrlloc
        updateBsMoMtrllocByNotControl(dsNld);

        //判断bs_mo_mp_stat是否存在别的不管控维护
        updataMoMpStat(params);
        //收集调整涉及的工序工位
        Map<String, List<DataRowImpl>> collect = dsNld.stream().collect(java.util.stream.Collectors.groupingBy(item -> item.getString("wp_code")));
        // Copied into a new list because keySet is a view of the map. Its order follows the hash
        // map, not the table.
        List<String> wpCodeList = new ArrayList<>(collect.keySet());
        params.setObject("wp_code_list", wpCodeList);
        //重新计算bs_mo下发去重料件
        bsMoByMoMpStat(params, 15);
    }


    /**
     * 不管控调整中查询工序工位料件列表的sql
     *
     * @param params params org_code mo_code phase_type
     * @return 工序工位料件列表
     */

    public DataTable getNoControlAdjustWpList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);
        StringBuilder sql = new StringBuilder();
        sql.append("select a.mtrlloc_id,a.nctl_ld,a.mtrl_code,a.mo_code,a.wp_code,d.mtrl_name,d.mtrl_desc,\n");
        // nctl_ld is returned a second time as nctl_ld_old. The caller edits nctl_ld and sends
        // both back, and the change filter compares them.
        sql.append("b.wp_name,a.dosage,a.sku_code,c.sku_name,a.nctl_ld as nctl_ld_old\n");
        sql.append("from bs_mo_mtrlloc a \n");
        sql.append("left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n");
        sql.append("left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code and a.mtrl_code=c.mtrl_code\n");
        sql.append("left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n");
        sql.append("where a.org_code=:org_code and a.mo_code=:mo_code\n");
        // For phase_type 5, positions listed in bs_mo_tpwp with wp_work_type 2 for this order are
        // left out.
        if (5 == params.getInt("phase_type")) {
            sql.append("and not exists (select 1 from bs_mo_tpwp tp where tp.org_code=a.org_code and tp.mo_code=a.mo_code and tp.wp_code=a.wp_code and tp.wp_work_type=2)\n");
        }
        sql.append("order by a.mtrl_code");
        return masterDaoHelper.select(sql.toString(), params);
    }


    /**
     * 工序工位料件调整相关前置检查
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code_old 工序工位编号(调整前)
     *               [1] mtrl_code 物料代码
     *               [1] wp_code_new 工序工位编号(调整后)
     * @param result 通用授权输出格式result
     */
    public void checkWpMtrlAdjust(DataRow params, DataRow result) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        String wpCodeOld = checkHelper.checkParamsAndGetValue(params, "wp_code_old", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String wpCodeNew = checkHelper.checkParamsAndGetValue(params, "wp_code_new", 3L, String.class);

        //调整后工序工位与调整前工序工位不能相同
        boolean ignoreCase = StringUtils.equals(wpCodeOld, wpCodeNew);
        BusinessAssertion.isFalse(ignoreCase, messageHelper.getAsFormat("mes.msg.0765"));

        //调整前的工序工位中是否存在所选物料
        String sql = "select 1 from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code and mtrl_code = :mtrl_code and wp_code = :wp_code_old \n";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0766", wpCodeOld, mtrlCode, moCode));

        StringBuilder message = new StringBuilder();
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 10)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 工序工位料件调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code_old 工序工位编号(调整前)
     *               [1] mtrl_code 物料代码
     *               [1] wp_code_new 工序工位编号(调整后)
     */

    @MasterTransactional
    public void addWpMtrlAdjust(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        String wpCodeOld = checkHelper.checkParamsAndGetValue(params, "wp_code_old", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String wpCodeNew = checkHelper.checkParamsAndGetValue(params, "wp_code_new", 3L, String.class);

        // Re-runs the check inside the transaction, so the same-position and material-exists rules
        // are enforced even without a prior confirm call.
        this.checkWpMtrlAdjust(params, DataRowImpl.create());

        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode=bsService.createCode(adjCodeParams);

        //增加工序工位调整记录
        this.insertMesMoMtrllocAdjByWpMtrlAdjust(params, adjCode);
        // Set after the adjustment record is written and before the backup, so all following steps
        // see adj_code in params.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        this.insertBsMoMtrllocBak(params, adjCode);
        //获取待插入的bs_mn_lpn_offline状态数据
        this.getLpmMpStatByWpMtrlAndLpnOffline(params);
        //更新bs_mn_lpn条码
        this.updateBsMnLpnByWpMtrlAdjust(params);
        //判断bs_mo_mp_stat是否存在别的工序工位维护
        this.updataMoMpStat(params);
        //按调整前后的工序工位重新计算bs_mo下发去重料件
        List<String> wpCodeList = new ArrayList<>();
        // Both the old and the new position are recalculated, since the material leaves one and
        // joins the other.
        wpCodeList.add(wpCodeOld);
        wpCodeList.add(wpCodeNew);
        params.setObject("wp_code_list", wpCodeList);
        // 10 matches the adj_type value used in checkWpMtrlAdjust's confirm message.
        bsMoByMoMpStat(params, 10);
    }

    /**
     * SKU调整前校验
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] mtrl_code 物料代码
     *               [1] wp_code 工序工位
     * @param result 通用授权输出格式result
     */
    public void checkSkuAdjust(DataRow params, DataRow result) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        StringBuilder message = new StringBuilder();
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 12)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * SKU调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] mtrl_code 物料代码
     *               [1] main_code 主料
     *               [1] wp_code 工序工位
     */
    @MasterTransactional
    public void addSkuAdjust(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        this.checkSkuAdjust(params, DataRowImpl.create());
        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);

        //写入mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdjBySkuAdjust(params, adjCode);
        // Set before the backup and the reads that follow, so they see adj_code in params. The
        // backup runs before bs_mo_mtrlloc is modified, so it reflects the state before the
        // adjustment.
        params.setObject("adj_code", adjCode);
        insertBsMoMtrllocBak(params, adjCode);
        //获取mes_mo_mtrl_ld
        this.getMesMoMtrlLdByWpAndMtrl(params);
        //获取bs_mn_lpn
        this.getBsMnLpnByWpAndMtrl(params);
        //修改bs_mo_mtrlloc
        this.updateBsMoMtrlloc(params);

        //判断是否存在别的SKU调整维护
        this.updataMoMpStat(params);

        //重新计算bs_mo下发去重料件
        this.bsMoByMoMpStat(params, 12);
    }

    /**
     * 用量调整前校验
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code 工序工位
     *               [1] mtrl_code 物料代码
     *               [1] dosage_old 用量(调整前)
     *               [1] dosage_new 用量(调整后)
     *               [1] mes_nn_qty_add 新增无需投产量
     *               [1] mes_nn_qty_subtract 减少无需投产量
     * @param result 通用授权输出格式result
     */
    public void checkDosageAdjust(DataRow params, DataRow result) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        BigDecimal dosageOld = checkHelper.checkParamsAndGetValue(params, "dosage_old", 3L, BigDecimal.class);
        BigDecimal dosageNew = checkHelper.checkParamsAndGetValue(params, "dosage_new", 3L, BigDecimal.class);

        // True only when the new dosage is strictly greater. Equal dosages fall to the else
        // branch, so old 3 and new 3 still require mes_nn_qty_subtract.
        boolean isDosage = NumberUtils.less(dosageOld, dosageNew);
        if (isDosage) {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_add", 3L, BigDecimal.class);
        } else {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_subtract", 3L, BigDecimal.class);
        }

        //判断是否扣减的数量大于可扣减的数量
        String sql = "select sum(tn_qty) as sum_tn_qty from bs_mn_mtrl where org_code = :org_code and mn_code =:mo_code and main_code =:mtrl_code";
        // Sums tn_qty over bs_mn_mtrl rows whose main_code is this material on this order. A
        // missing row is treated as zero.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        BigDecimal sumTnQty = dataRow != null ? dataRow.getNumeric("sum_tn_qty") : BigDecimal.ZERO;
        // Rejects only when the dosage strictly drops and the requested reduction exceeds the
        // summed tn_qty. For example, subtract 5 against a sum of 3 fails, while subtract 3
        // against 3 passes. When the dosage is unchanged this limit is not applied.
        boolean flag = NumberUtils.less(dosageNew, dosageOld) && NumberUtils.greater(params.getNumeric("mes_nn_qty_subtract"), sumTnQty);
        if (flag) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0768", params.getNumeric("mes_nn_qty_subtract"), sumTnQty));
        }

        StringBuilder message = new StringBuilder();
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 18)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 用量调整
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] wp_code 工序工位
     *               [1] mtrl_code 物料代码
     *               [1] dosage_old 用量(调整前)
     *               [1] dosage_new 用量(调整后)
     *               [1] mes_nn_qty_add 新增无需投产量
     *               [1] mes_nn_qty_subtract 减少无需投产量
     */
    @MasterTransactional
    public void addDosageAdjust(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        BigDecimal dosageOld = checkHelper.checkParamsAndGetValue(params, "dosage_old", 3L, BigDecimal.class);
        BigDecimal dosageNew = checkHelper.checkParamsAndGetValue(params, "dosage_new", 3L, BigDecimal.class);

        // Re-runs the check, including the deduction limit, inside the transaction. The
        // confirmation result is discarded.
        this.checkDosageAdjust(params, DataRowImpl.create());
        boolean isDosage = NumberUtils.less(dosageOld, dosageNew);
        if (isDosage) {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_add", 3L, BigDecimal.class);
        } else {
            checkHelper.checkParamsAndGetValue(params, "mes_nn_qty_subtract", 3L, BigDecimal.class);
        }
        // Read once before any update, and passed to both the bs_mtrl update and the refresh queue
        // call.
        DataRow bsMo = getBsMo(orgCode, moCode);

        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", orgCode);
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);

        //写入mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdjByDosageAdjust(params, adjCode, isDosage);
        // The backup below runs before any update in this method, so it reflects bs_mo_mtrlloc
        // before the dosage change.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        insertBsMoMtrllocBak(params, adjCode);
        //更新bs_mn_lpn与mes_mo_mtrl_ld
        this.updateBsMnLpnAndMesMoMtrlLd(params, dosageNew);
        //更新bs_mtrl
        this.updateBsMtrl(params, bsMo, isDosage);
        //触发排程刷新队列
        this.invokeBsRefreshQueue(params, bsMo);
        //修改bs_mo_mtrlloc用量
        this.updateBsMoMtrllocByDosageAdjust(params);

        //判断bs_mo_mp_stat是否存在别的用量维护
        this.updataMoMpStat(params);

        //重新计算bs_mo下发去重料件
        this.bsMoByMoMpStat(params, 18);

    }

    /**
     * 自动上料调整  查询 工单的所有工序工位料件
     *
     * @param params params的结构如下
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     * @return 工序工位料件列表
     */
    public DataTable getAutoMaterialFeedAdjustWpList(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        // auto_mp and auto_ld are also returned as *_old columns for the change test. Rows without
        // a bs_mo_mtrlloc_mas record come back with nulls in both, which compare as unchanged.
        String sql = "select a.mtrlloc_id,a.wp_code,b.wp_name,a.mtrl_code,d.mtrl_name,d.mtrl_desc,a.dosage,a.sku_code,\n" +
                "  c.sku_name,bm.auto_mp ,bm.auto_ld,bm.auto_mp auto_mp_old ,bm.auto_ld auto_ld_old\n" +
                "from bs_mo_mtrlloc a \n" +
                "  left join bs_wp b on a.org_code=b.org_code and a.wp_code=b.wp_code\n" +
                "  left join bs_mtrl_sku_hd c on a.org_code=c.org_code and a.sku_code=c.sku_code\n" +
                "  left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n" +
                "  left join bs_mo_mtrlloc_mas bm on bm.mtrlloc_id =a.mtrlloc_id \n" +
                "where a.org_code=:org_code\n" +
                "and a.mo_code=:mo_code\n" +
                "and not exists (select 1 from bs_mn_mtrl m where m.org_code=a.org_code and m.mn_code=a.mo_code and m.is_main='n' and (m.mtrl_code=a.mtrl_code or m.main_code=a.mtrl_code))\n" +
                "and not exists (select 1 from bs_mo_tpwp tp where tp.org_code=a.org_code and tp.mo_code=a.mo_code and tp.wp_code=a.wp_code and tp.wp_work_type=2)\n" +
                "order by a.mtrl_code";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 自动上料调整检查
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_auto_table 自动上料调整列表 ds_auto
     * @param result 通用授权输出格式result
     */

    public void checkAutoMaterialFeedAdjust(DataRow params, DataRow result) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);

        StringBuilder message = new StringBuilder();
        DataTable dsNldTable = params.getObject("ds_auto_table", DataTable.class);
        //判断是否存在调整项
        boolean autoMpBool = dsNldTable.stream().anyMatch(p -> !StringUtils.equals(p.getString("auto_mp_old"), p.getString("auto_mp")));
        boolean autoLdBool = dsNldTable.stream().anyMatch(p -> !StringUtils.equals(p.getString("auto_ld_old"), p.getString("auto_ld")));
        // Passes only if at least one row changed auto_mp or auto_ld. A table with no edits is
        // rejected.
        BusinessAssertion.isFalse(!(autoMpBool || autoLdBool), messageHelper.get("common.not.data.operator"));

        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask", columnMapHelper.getColumnValueName("adj_type", 19)));
        this.authorConfirm(orgCode, message, result, params);
    }

    /**
     * 自动上料调整保存
     *
     * @param params params的结构如下
     *               <p>
     *               [1] org_code 组织代码
     *               [1] mo_code 工单编号
     *               [1] adj_type 调整类型
     *               [1] ds_auto_table 自动上料调整列表 ds_auto
     */
    @MasterTransactional
    public void addAutoMaterialFeedAdjust(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
        this.checkAutoMaterialFeedAdjust(params, DataRowImpl.create());

        DataTable dsNldTable = params.getObject("ds_auto_table", DataTable.class);
        // A row is kept when either auto_ld or auto_mp changed. This matches the two anyMatch
        // tests in checkAutoMaterialFeedAdjust, so the list is never empty here.
        List<DataRowImpl> dsNld = dsNldTable.stream().filter(p -> !StringUtils.equals(p.getString("auto_ld_old"), p.getString("auto_ld"))
                || !StringUtils.equals(p.getString("auto_mp_old"), p.getString("auto_mp"))).collect(Collectors.toList());

        //获取调整编号
        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", params.getString("org_code"));
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(adjCodeParams);

        //写入mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdjByAutoMaterial(params, adjCode);
        // The backup below runs before bs_mo_mtrlloc is modified, so it holds the flags before
        // adjustment.
        params.setObject("adj_code", adjCode);
        //备份bs_mo_mtrlloc
        insertBsMoMtrllocBak(params, adjCode);
        //调整知会
        insertMesMoMtrllocAdjSubByAutoMaterial(dsNld, orgCode, adjCode);
        //修改bs_mo_mtrlloc
        updateBsMoMtrllocByAutoMaterial(dsNld);

    }


}
