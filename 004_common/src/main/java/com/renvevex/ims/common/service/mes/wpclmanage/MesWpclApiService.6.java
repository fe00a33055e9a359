package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesPackWpScanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handlers for the MES work-position behaviour steps: closing a box, creating and checking
 * transfer labels, and checking complex pack labels.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesAccWpScanService mesAccWpScanService;
    @Autowired
    private MesPackWpScanService mesPackWpScanService;

    /**
     * 关箱检查:当前标签数量加新标签数量不得超过标准包装数,刚好达到时设置跳转下一步
     */
    public DataRow checkCloseBox(DataRow inParams) {
        this.checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        // Both cur_lbs and wp_info must be present. A missing cur_lbs is reported as an empty
        // lb_code.
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal newLbQty = BigDecimal.ZERO;
        // Without lb_stdqty the standard stays zero, so any positive quantity fails the capacity
        // check.
        BigDecimal lbStdQty = BigDecimal.ZERO;
        BigDecimal lbQty = BigDecimal.ZERO;
        if (wpInfo.existsAndNotEmpty("lb_stdqty")) {
            lbStdQty = wpInfo.getNumeric("lb_stdqty");
        }
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbs.isNotEmpty()) {
                // Only the first new label's lb_qty is counted.
                newLbQty = newLbs.get(0).getNumeric("lb_qty");
            }
        }
        DataTable curLbs = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        if (mesWpContext.existsAndNotEmpty("cpx_context")) {
            DataRow cpxContext = (DataRow) mesWpContext.getObject("cpx_context", DataRow.class);
            for (String moCode : cpxContext.keySet()) {
                DataRow newContext = (DataRow) cpxContext.getObject(moCode, DataRow.class);
                DataTable lbTable = (DataTable) newContext.getObject("cur_lbs", DataTable.class);
                // Labels of every mo in cpx_context are appended to curLbs. A label listed both
                // here and in the context's own cur_lbs is collapsed by the de-duplication below.
                curLbs.addRows(lbTable.getRows());
            }
        }
        // 按列数倒序排列,去重时保留信息最全的标签行
        List<DataRowImpl> datas = (List<DataRowImpl>) curLbs.stream().sorted(Comparator.comparing(HashMap::size, Comparator.reverseOrder())).collect(Collectors.toList());
        curLbs.clear();
        curLbs.addRows(datas);
        // TreeSet keeps the first row for each lb_code and drops later duplicates, so the sort
        // above decides which row survives. The result comes out ordered by the lb_code key.
        // Example: A(5 columns), A(3 columns), B gives A(5 columns), B.
        List<DataRowImpl> rows = (List<DataRowImpl>) curLbs.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(
                                Comparator.comparing(dataRow -> BsUtils.getKey(dataRow, new String[]{"lb_code"}))
                        )), ArrayList::new));
        curLbs.clear();
        curLbs.addRows(rows);
        curLbs.setColumnAttribute(new ColumnAttribute("wp_rs", "i"));
        curLbs.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
        curLbs.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
        curLbs.setColumnAttribute(new ColumnAttribute("lb_grp_capacity", "n"));
        // Capacity is checked on de-duplicated labels. Example: current 30 + 40, new 20, standard
        // 100 gives 90, which passes. A new label of 30 reaches exactly 100 and sets jump_next. A
        // new label of 40 gives 110 and fails with 110 and 100 in the message.
        lbQty = (BigDecimal) curLbs.stream().map((o) -> {
            return o.getNumeric("lb_qty");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal addQty = NumberUtils.add(lbQty, newLbQty);
        if (NumberUtils.greater(addQty, lbStdQty)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2671", new Object[]{addQty, lbStdQty}));
        }
        // The jump is only marked when behavior_seq is supplied. Without it, reaching the standard
        // exactly just passes.
        if (NumberUtils.equal(addQty, lbStdQty) && inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("jump_next", "y");
            } else {
                // With no step row for this behavior_seq, one is appended with behavior_seq,
                // input, empty output and show_info, plus jump_next.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", inParams.getString("avalue"));
                DataRow output = new DataRowImpl();
                dataRow.setObject("output", new Params(output));
                dataRow.setObject("jump_next", "y");
                DataRow showInfo = new DataRowImpl();
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        return result;
    }

    /**
     * 生成转出调拨标签,并记录到上下文的new_lbs中
     */
    public DataRow createOutTfLb(DataRow inParams) {
        // 检查参数
        this.checkParams(inParams, null);
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        BigDecimal lbStdQty = BigDecimal.ZERO;
        if (wpInfo.existsAndNotEmpty("lb_stdqty")) {
            lbStdQty = wpInfo.getNumeric("lb_stdqty");
        }
        // Only one transfer label per box: if new_lbs already holds one, generation fails and
        // names it.
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2672", new Object[]{newLbs.get(0).getString("lb_code")}));
        }
        String sql = "select wp_code,new_lbtype_code,label_temp_code \n" +
                "from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and new_lbtype_code=:lbtype_code and label_temp_code is not null";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", mesWpContext.getObject("org_code"));
        p.setObject("mo_code", mesWpContext.getObject("mo_code"));
        p.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
        // The new label type must be configured with a label template on a bs_mo_tpwp row of this
        // mo.
        Boolean hasData = masterDaoHelper.hasData(sql, p);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.1873", new Object[]{wpInfo.getString("new_lbtype_code")}));
        DataRow temp = DataRowImpl.create();
        temp.setObject("org_code", mesWpContext.getObject("org_code"));
        temp.setObject("mo_code", mesWpContext.getObject("mo_code"));
        temp.setObject("wp_code", mesWpContext.getObject("wp_code"));
        // Exactly one label is requested, so only the first entry of new_tf_lbs is used below.
        temp.setObject("trans_total", 1);
        temp.setObject("lb_stdqty", lbStdQty);
        temp.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
        temp.setObject("diy_type", 2);
        temp.setObject("is_check_qty", "n");
        // 生成一个新的转包标签
        DataRow newTfLbs = this.mesAccWpScanService.lbCreate(temp);
        List<String> newTfLbList = (List<String>) newTfLbs.getObject("new_tf_lbs", List.class);
        DataTable dataTable = new DataTable();
        dataTable.add((DataRowImpl) DataRowImpl.create().setObject("lb_code", newTfLbList.get(0)));
        // The new label is recorded in the context and the context is stored on the step row, so
        // later steps see new_lbs set.
        mesWpContext.setObject("new_lbs", dataTable);
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            // An existing step row is expected to already carry show_info.
            DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("ext_lb_code", newTfLbList.get(0));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            // 中间结果记录到标签行为原始类型数据集的show_info字段中
            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("ext_lb_code", newTfLbList.get(0));
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 检查行为步骤-检查转出调拨标签
     */
    public DataRow checkOutTfLb(DataRow inParams) {
        this.checkParams(inParams, "bs_ext_lb_code");
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        String extLbCode = inParams.getString("avalue");
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("lb_code")}));
        }
        // A box that already has a new label cannot take a scanned transfer label. This is the
        // same rule createOutTfLb applies.
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbs = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2673", new Object[]{newLbs.get(0).getString("lb_code")}));
        }
        if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
            throw new BusinessException(messageHelper.get("bs.msg.2670"));
        }
        // new_lbs is filled before checkTransLbs runs. If the check throws, this context object
        // already holds the scanned label.
        DataTable dataTable = new DataTable();
        dataTable.add((DataRowImpl) DataRowImpl.create().setObject("lb_code", extLbCode));
        mesWpContext.setObject("new_lbs", dataTable);
        // 检查转出调拨标签
        this.mesLbScanCheckService.checkTransLbs(mesWpContext);
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
            showInfo.setObject("ext_lb_code", extLbCode);
            // The context is stored on the step row only after checkTransLbs passes.
            dataRow.setObject("meswp_context", new Params(mesWpContext));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            // 中间结果记录到标签行为原始类型数据集的show_info字段中
            DataRow showInfo = new DataRowImpl();
            showInfo.setObject("ext_lb_code", extLbCode);
            dataRow.setObject("show_info", new Params(showInfo));
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            behaviorParam.add(dataRow);
        }
        return result;
    }

    /**
     * 扫描复合包装标签:检查重复扫描与混袋,未确认生产时再做关箱检查
     */
    public DataRow checkLbCpxPack(DataRow inParams) {
        // 检查参数
        this.checkParams(inParams, "lb_code");
        // 输入的值放在avalue属性上
        String lbCode = inParams.getString("avalue");
        DataRow result = DataRowImpl.create();
        // 输出参数中包含行为步骤集
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
        // 包装上下文
        DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);

        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbs = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            // Scanning a label already in cur_lbs is rejected before anything is queried or
            // changed.
            boolean lbCodeBool = curLbs.stream().anyMatch((row) -> row.getString("lb_code").equals(lbCode));
            if (lbCodeBool) {
                String mess = messageHelper.getColumn("lb_code") + messageHelper.get("common.colon") + lbCode;
                throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{mess}));
            }
        }
        // Group lookup is off unless org_code, mo_code and wp_code are all in the context and the
        // bs_mo_tpwp row has is_bat_exec = y.
        String aIsBatExec = "n";
        if (mesWpContext.existsAndNotEmpty("org_code") && mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")) {
            String sql = "select is_bat_exec from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            // The whole context serves as the bind parameters, so its org_code, mo_code and
            // wp_code keys feed the query.
            DataRow dataRow = this.masterDaoHelper.selectOne(sql, mesWpContext);
            if (dataRow != null) {
                aIsBatExec = dataRow.getString("is_bat_exec");
            }
        }
        DataTable dsGrpLb = new DataTable();
        if ("y".equals(aIsBatExec)) {
            // Newest created_date first, so selectOne takes the latest mo the label was bound to.
            String sql = "select a.mo_code,a.lb_code from mes_mo_lb a \n" +
                    "where a.org_code=:org_code and a.lb_code=:lb_code order by created_date desc";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", mesWpContext.getObject("org_code"));
            p.setObject("lb_code", lbCode);
            DataRow dsLbMo = this.masterDaoHelper.selectOne(sql, p);
            if (dsLbMo != null) {
                // These are all labels of that mo sharing the scanned label's lb_grp, the scanned
                // label included. A null lb_grp yields no rows, and only the scanned label is
                // added.
                sql = "select a.lb_code from mes_mo_lb a where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                        "and exists (select 1 from mes_mo_lb x where x.org_code=:org_code and x.mo_code=:mo_code \n" +
                        " and x.lb_code=:lb_code and x.lb_grp is not null and a.lb_grp=x.lb_grp)";
                p.setObject("mo_code", dsLbMo.getObject("mo_code"));
                dsGrpLb = this.masterDaoHelper.select(sql, p);
            }
        }
        DataTable curLbs = new DataTable();
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            curLbs = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        }
        // A found group replaces the single scanned label, so the whole group enters cur_lbs at
        // once.
        if (dsGrpLb.isNotEmpty()) {
            curLbs.addRows(dsGrpLb.getRows());
        } else {
            DataRowImpl lbRow = new DataRowImpl();
            lbRow.setObject("lb_code", lbCode);
            curLbs.add(lbRow);
        }
        //将当前扫描的标签加入
        mesWpContext.setObject("cur_lbs", curLbs);
        mesWpContext.setObject("wp_type", 4);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        //检查混袋
        boolean mixedBags = this.mesPackWpScanService.mixedBagsForWpcl(mesWpContext);
        DataTable behaviorParam = (DataTable) inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
        if (dataRow != null) {
            dataRow.setObject("is_break", mixedBags ? "y" : "n");
            // meswp_context is stored on the step row before checkCloseBox is called with the same
            // inParams.
            dataRow.setObject("meswp_context", new Params(mesWpContext));
            if (mixedBags) {
                // When production is confirmed, the scanned lb_code is taken back out of cur_lbs
                // and the step is broken with jump_rule p and an empty show_info. Group members
                // added with it stay.
                if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
                    List<DataRowImpl> curList = (List<DataRowImpl>) curLbs.stream().filter(row -> !row.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
                    curLbs = new DataTable();
                    curLbs.addRows(curList);
                    mesWpContext.setObject("cur_lbs", curLbs);
                    dataRow.setObject("meswp_context", new Params(mesWpContext));
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setObject("is_break", "y");
                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                } else {
                    // Otherwise jump_rule is cleared and the close-box check runs. It throws when
                    // the box would exceed its standard quantity.
                    dataRow.remove("jump_rule");
                    DataRow closeResult = this.checkCloseBox(inParams);
                    DataTable closeParam = (DataTable) closeResult.getObject(this.getBehaviorParamsKey(), DataTable.class);
                    DataRowImpl closeRow = (DataRowImpl) closeParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
                    if (closeRow != null && closeRow.existsAndNotEmpty("jump_next")) {
                        dataRow.setObject("jump_next", closeRow.getObject("jump_next"));
                    }
                }
            }
            // show_info is the row's existing one, or the empty one set just above when production
            // was confirmed.
            DataRow showInfo = (DataRow) dataRow.getObject("show_info", DataRow.class);
            if (dsGrpLb.isNotEmpty()) {
                List<String> collect = (List<String>) dsGrpLb.stream().map((row) -> row.getString("lb_code")).collect(Collectors.toList());
                // Group labels are shown as one string joined with "、".
                showInfo.setObject("lb_code", String.join("、", collect));
            } else {
                showInfo.setObject("lb_code", lbCode);
            }
            dataRow.setObject("show_info", new Params(showInfo));
        } else {
            dataRow = new DataRowImpl();
            dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
            dataRow.setString("input", inParams.getString("avalue"));
            DataRow output = new DataRowImpl();
            dataRow.setObject("output", new Params(output));
            dataRow.setObject("is_break", mixedBags ? "y" : "n");

            dataRow.setObject("meswp_context", new Params(mesWpContext));
            if (mixedBags) {
                if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
                    List<DataRowImpl> curList = (List<DataRowImpl>) curLbs.stream().filter(row -> !row.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
                    curLbs = new DataTable();
                    curLbs.addRows(curList);
                    mesWpContext.setObject("cur_lbs", curLbs);
                    dataRow.setObject("meswp_context", new Params(mesWpContext));
                    dataRow.setObject("jump_rule", "p");
                    dataRow.setObject("is_break", "y");
                    // 中间结果记录到标签行为原始类型数据集的show_info字段中
                    DataRow showInfo = new DataRowImpl();
                    dataRow.setObject("show_info", new Params(showInfo));
                } else {
                    dataRow.remove("jump_rule");
                    // The new step row is added and put back on inParams before checkCloseBox
                    // runs. That way checkCloseBox finds it by behavior_seq and marks jump_next on
                    // this row instead of appending a fresh one.
                    behaviorParam.add(dataRow);
                    inParams.setObject(this.getBehaviorParamsKey(), behaviorParam);
                    DataRow closeResult = this.checkCloseBox(inParams);
                    DataTable closeParam = (DataTable) closeResult.getObject(this.getBehaviorParamsKey(), DataTable.class);
                    DataRowImpl closeRow = (DataRowImpl) closeParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);

                    if (closeRow != null && closeRow.existsAndNotEmpty("jump_next")) {
                        dataRow.setObject("jump_next", closeRow.getObject("jump_next"));
                    }
                }
            }
            DataRow showInfo = new DataRowImpl();
            if (dsGrpLb.isNotEmpty()) {
                List<String> collect = (List<String>) dsGrpLb.stream().map((row) -> row.getString("lb_code")).collect(Collectors.toList());
                showInfo.setObject("lb_code", String.join("、", collect));
            } else {
                showInfo.setObject("lb_code", lbCode);
            }
            dataRow.setObject("show_info", new Params(showInfo));
            behaviorParam.add(dataRow);
        }
        return result;
    }

}
