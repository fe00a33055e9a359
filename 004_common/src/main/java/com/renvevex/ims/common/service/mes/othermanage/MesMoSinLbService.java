/*
 * Creates, imports, deletes and labels lb rows in mes_mo_lb that belong to a production order in
 * bs_mo. Single generation is a two-step pair. checkStSinLb validates params and fills a nested
 * "row" DataRow with mo_hd, exist_num and an optional end flag. saveStSinLb then reads those same
 * entries, computes need_lb_num and last_qty, asks MesMoLbCommonService for codes and inserts
 * them, so it expects checkStSinLb to have run on the same params. Import works one row at a time:
 * importCreLbs validates one lb and buffers it in request attributes, and insertMesMoLbs later
 * writes the buffered tables. Deletion likewise pairs checkDelMoLb with delMoLb, and
 * getPrintSinLabel resolves a label template code into params.
 */
package com.renvevex.ims.common.service.mes.othermanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-call state of its own; data moves through the caller's params, their nested row
 * entry and request-scoped attributes.
 */
public class MesMoSinLbService extends BaseService {

    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    @Autowired
    private BsService bsService;

    /**
     * 钢包逐个生成检查.
     * awp_rs 为 y 时,只调用接口后直接结束.
     */
    public void checkStSinLb(DataRow params) {
        // 检查参数
        checkStSinLbParams(params);
        // 获取行数据
        DataRow row = params.getObject("row", DataRow.class);
        // 判断单据是否存在和作废
        checkStSinLbRsMo(params);

        // With awp_rs equal to y, only the order lookup and cancel check above run before the API
        // hook; the quantity checks are skipped.
        if ("y".equals(params.getString("awp_rs"))) {
            checkHelper.checkCustomInterfaceCall(() -> {
                // 接口
                mesServiceIntercept.mesMoSinLbCheckForApi(params);
            });
            return;
        }
        // 检查已使用的杂件
        checkStSinLbExistNum(params);
        // 参数数量和已使用的杂件
        checkStSinLbAlbQtys(params);
        // 强制结束
        if (row.exists("end")) {
            // The end flag means the requested quantity fits within p_qty (see
            // checkStSinLbAlbQtys), so the max-quantity strategy is not consulted.
            checkHelper.checkCustomInterfaceCall(() -> {
                // 接口
                mesServiceIntercept.mesMoSinLbCheckForApi(params);
            });
            return;
        }
        // 判断最大生产量
        checkStSinLbTactics(params);

        // 接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // 接口
            mesServiceIntercept.mesMoSinLbCheckForApi(params);
        });
    }

    /**
     * 逐个生产生产钢包条码并写入mes_mo_lb表.
     * 参数 alb_qtys 为要生产数量.
     */
    @MasterTransactional
    public void saveStSinLb(DataRow params) {
        // Creates the nested row only if it is absent; on this path it normally already holds
        // mo_hd and exist_num from checkStSinLb, which saveStSinLbIsEmpty and
        // saveStSinLbAddMesMoLb read.
        checkStSinLbParams(params);
        // 要生产数量
        saveStSinLbIsEmpty(params);
        // 参数数量
        saveStSinLbNotEmpty(params);
        // By now exactly one of saveStSinLbIsEmpty or saveStSinLbNotEmpty has set need_lb_num and
        // last_qty in row, chosen by whether alb_qtys is present; this step turns them into a
        // count of codes.
        saveStSinLbCreLb(params);
        // If tips_msg is present in params after code creation, the method stops without inserting
        // any mes_mo_lb rows.
        if (params.existsAndNotEmpty("tips_msg")) {
            return;
        }
        // Inserts the codes stored in row.rs_lb_code with the quantities planned in the steps
        // above.
        saveStSinLbAddMesMoLb(params);
    }

    /**
     * 检查在调用 delMoLb 方法之前,是否满足可删除的必要条件.
     */
    public void checkDelMoLb(DataTable lbDts) {
        // 循环参数
        delMoLbParams(lbDts);
        // 杂件已使用则不可删除
        checkDelBefMesMoSinLb(lbDts);

        // 检查是否绑定了 bs_mo_tpwp
        checkMoTpwp(lbDts);
    }

    /**
     * Blocks deletion of an lb whose mes_mo_lb row already carries a mo_tpwp_id or
     * next_mo_tpwp_id; an lb with no mes_mo_lb row passes this check.
     */
    private void checkMoTpwp(DataTable lbDts) {
        if (lbDts.isNotEmpty()) {
            lbDts.forEach((b) -> {
                String sql = "select mo_tpwp_id,next_mo_tpwp_id from mes_mo_lb where org_code=:org_code and lb_code=:lb_code and mo_code=:mo_code ";
                DataRow in = new DataRowImpl();
                in.setObject("org_code", b.getObject("org_code"));
                in.setObject("lb_code", b.getObject("lb_code"));
                in.setObject("mo_code", b.getObject("mo_code"));
                DataRow dataRow = masterDaoHelper.selectOne(sql, in);
                if (null != dataRow) {
                    String msg = messageHelper.getAsFormat("mes.msg.0009", messageHelper.getColumn("lb_code"), in.getString("lb_code"));
                    if (dataRow.existsAndNotEmpty("mo_tpwp_id") || dataRow.existsAndNotEmpty("next_mo_tpwp_id")) {
                        throw new BusinessException(msg);
                    }
                }
            });
        }
    }

    /**
     * 删除钢包.
     * <pre>{@code
     * 1.调用checkDelMoLb
     * 2.调用此删除方法
     * }</pre>
     */
    @MasterTransactional
    public void delMoLb(DataTable lbDts) {
        // 循环参数
        delMoLbParams(lbDts);
        // delMoMoLbs binds org_code, mo_code and lb_code from each row, which is why the key check
        // above runs again even after checkDelMoLb.
        delMoMoLbs(lbDts);
    }

    /**
     * 导入逐个生产钢包信息
     * par || org_code mo_code lb_code lb_qty init_lb_qty
     */
    public void importCreLbs(DataRow par) {
        // 检查参数
        checkImportCreLbsPar(par);
        // 获取生产令号
        getMo(par);
        // 检查生产令好当前 钢包号是否存在
        importCreLbsCurrMesMoLb(par);
        // 检查生产令号其他 钢包号是否存在
        importCreLbsUpMesMoLb(par);
        // 检查钢包品种
        importCreLbsCkLbType(par);
        // 检查导入重量
        importCreLbsCkQty(par);
        // 新增钢包数据
        addMesMoLbs(par);
    }

    private void checkImportLbProdLotno(DataRow currentRow) {
    }

    /**
     * 检查钢包品种
     */
    private void importCreLbsCkLbType(DataRow par) {
        // Candidate types come from the order's bs_mo_tpwp steps with is_tf_lb = 'y' whose
        // new_lbtype_code has lb_crt_type 1 or 2. The WHERE condition on t drops steps without a
        // matching bs_lbtype, and seq desc puts the highest-seq step first.
        String sql = "select b.wp_code,t.lbtype_name, t.lbtype_code, b.lb_stdqty, b.lbrule_code \n" +
                "from bs_mo_tpwp b left join bs_mo mo on mo.org_code =b.org_code and mo.mo_code = b.mo_code \n" +
                "left join bs_lbtype t on t.org_code =b.org_code and t.lbtype_code = b.new_lbtype_code \n" +
                "where b.org_code = :aorg_code and  b.mo_code = :amo_code and b.is_tf_lb='y' and t.lb_crt_type in (1,2) order by b.seq desc\n";
        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", par.getString("org_code"));
        temp.setObject("amo_code", par.getString("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 如果没有钢包类型,取生产令工序绑定的第一个钢包类型
        if (par.notExistsOrIsEmpty("lbtype_code")) {
            if (!dts.isNotEmpty()) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn("lbtype_code"));
                throw new BusinessException(msg);
            }
            // With no lbtype_code supplied, the type of the highest-seq candidate is used, so it
            // always passes the match check that follows.
            par.setObject("lbtype_code", dts.get(0).getObject("lbtype_code"));
        }
        String lbtypeCode = par.getString("lbtype_code");
        // 导入的钢包类型 和当前登录工序绑定了放流钢包的钢包类型
        if (dts.isNotEmpty()) {
            // An explicit type must match one of the candidates; otherwise it is accepted only if
            // it equals the header's init_lbtype_code. Example: with candidates A and B and an
            // import of C, a header init of C passes, while a header init of A fails with
            // mes.msg.1757.
            List<DataRowImpl> list = dts.stream().filter(b -> lbtypeCode.equals(b.getString("lbtype_code"))).collect(Collectors.toList());
            if (list.isEmpty()) {
                // 初始钢包类型
                DataRow moHd = par.getObject("mo_hd", DataRow.class);
                if (moHd.notExistsOrIsEmpty("init_lbtype_code")) {
                    String msg = messageHelper.getAsFormat("mes.msg.1786", moHd.getString("mo_code"));
                    throw new BusinessException(msg);
                }
                if (!lbtypeCode.equals(moHd.getString("init_lbtype_code"))) {
                    String lbtypeCodeName = checkHelper.getColumnNameAndValue(par, "lbtype_code");
                    String msg = messageHelper.getAsFormat("mes.msg.1757", lbtypeCodeName);
                    throw new BusinessException(msg);
                }
            }
        }
        // Without any candidate step, the header's init_lbtype_code must be set and must exist in
        // bs_lbtype, and the imported type must equal it.
        if (dts.isEmpty()) {
            // 初始钢包类型
            DataRow moHd = par.getObject("mo_hd", DataRow.class);
            if (moHd.notExistsOrIsEmpty("init_lbtype_code")) {
                String msg = messageHelper.getAsFormat("mes.msg.1786", moHd.getString("mo_code"));
                throw new BusinessException(msg);
            }
            String initLbtypeCode = moHd.getString("init_lbtype_code");
            // 判断初始钢包类型是否存在
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_lbtype");
            in.setObject("org_code", par.getObject("org_code"));
            in.setObject("lbtype_code", initLbtypeCode);
            in.setLong("check_type", 1);
            // The init type is confirmed in bs_lbtype before the comparison, so an unknown init
            // type fails here rather than at the equality test.
            checkHelper.checkData(in);

            if (!lbtypeCode.equals(initLbtypeCode)) {
                String lbtypeCodeName = checkHelper.getColumnNameAndValue(par, "lbtype_code");
                String msg = messageHelper.getAsFormat("mes.msg.1757", lbtypeCodeName);
                throw new BusinessException(msg);
            }
        }

    }

    /**
     * Builds one mes_mo_lb row per code in rs_lb_code. Each row starts with lb_qty and init_lb_qty
     * equal to ainit_lb_qty, and the last row takes a nonzero last_qty. Example: codes X1 to X3
     * with ainit_lb_qty 100 and last_qty 50 give lb_qty 100, 100 and 50, all with init_lb_qty 100.
     */
    private void saveStSinLbAddMesMoLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        @SuppressWarnings("unchecked") List<String> lbCodeList = row.getObject("rs_lb_code", List.class);
        // Rows are flushed in batches of 10000, so one insertTable call receives at most that
        // many; each batch gets its own before-save and after-save hooks.
        int count = 10000;
        DataTable adds = new DataTable();
        //流程码
        List<String> listLntno = new ArrayList<>();
        List<String> listLntno1 = new ArrayList<>();

        if (params.existsAndNotEmpty("prod_lotno")) {
            DataRow v = new DataRowImpl();
            v.setObject("org_code", params.getObject("aorg_code"));
            v.setObject("lbrule_code", params.getObject("prod_lotno"));
            v.setObject("anum", lbCodeList.size());
            v.setObject("asystem", "mes");
            // Requests one lot number per lb code from the lbrule named by prod_lotno.
            listLntno = bsService.bsCrtLbCode(v);
        }
        for (int i = 0; i < lbCodeList.size(); i++) {
            DataRowImpl in = new DataRowImpl();
            adds.add(in);
            in.setObject("lb_code", lbCodeList.get(i));
            in.setObject("org_code", params.getObject("aorg_code"));
            in.setObject("mo_code", params.getObject("amo_code"));
            in.setObject("init_lb_qty", params.getObject("ainit_lb_qty"));
            in.setObject("lb_qty", params.getObject("ainit_lb_qty"));
            if (params.existsAndNotEmpty("prod_lotno")) {
                // Both branches of the condition yield listLntno1.size(), so row i takes the i-th
                // generated lot number: with lot numbers L0, L1 and L2 the three rows get L0, L1
                // and L2 in order.
                String s = listLntno.get(listLntno1.isEmpty() ? 0 : listLntno1.size());
                listLntno1.add(s);
                in.setObject("prod_lotno", s);
            }

            // last_qty is zero when the quantity divides evenly, and then every row keeps
            // ainit_lb_qty.
            boolean flag = row.exists("last_qty") && NumberUtils.notEqual(row.getNumeric("last_qty"), BigDecimal.ZERO);
            if (lbCodeList.size() - 1 == i && flag) {
                in.setObject("lb_qty", row.getObject("last_qty"));
            }
            in.setObject("lbtype_code", params.getObject("albtype_code"));
            in.setObject("is_print", "n");
            in.setObject("is_wp_cmp", "y");
            in.setObject("wp_rs", 1);
            // An awp_rs of 0 marks the row with wp_rs 0 and ng_judge_type 4; other integer values
            // keep wp_rs 1.
            if (params.existsAndNotEmpty("awp_rs")) {
                int awpRs = params.getInt("awp_rs");
                if (0 == awpRs) {
                    in.setObject("ng_judge_type", 4);
                    in.setObject("wp_rs", 0);
                }
            }
            if (adds.size() >= count) {
                checkHelper.checkCustomInterfaceCall(() -> {
                    // 保存前接口
                    mesServiceIntercept.mesMoSinLbBeforeSaveForApi(params, adds);
                });
                masterDaoHelper.insertTable("mes_mo_lb", adds);
                DataRow moData = row.getObject("mo_hd", DataRow.class);
                // Inside a full batch, the mes_mo_lb_mas rows for orders with phase_type 5 are
                // written before the after-save hook.
                if (5 == moData.getInt("phase_type") && adds.isNotEmpty()) {
                    addMasLb(moData, adds);
                }
                checkHelper.checkCustomInterfaceCall(() -> {
                    // 保存后接口
                    mesServiceIntercept.mesMoSinLbAfterSaveForApi(params, adds);
                });
                // The table is cleared after each flushed batch, so the final block below sees
                // only the leftover rows.
                adds.clear();
            }
        }
        if (adds.isNotEmpty()) {
            checkHelper.checkCustomInterfaceCall(() -> {
                // 保存前接口
                mesServiceIntercept.mesMoSinLbBeforeSaveForApi(params, adds);
            });
            masterDaoHelper.insertTable("mes_mo_lb", adds);
            checkHelper.checkCustomInterfaceCall(() -> {
                // 保存后接口
                mesServiceIntercept.mesMoSinLbAfterSaveForApi(params, adds);
            });
        }
        // For the last partial batch, the mes_mo_lb_mas rows are added after the after-save hook.
        // When the code count is an exact multiple of 10000, adds is empty here and nothing more
        // is written.
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        if (5 == moData.getInt("phase_type") && adds.isNotEmpty()) {
            addMasLb(moData, adds);
        }
    }

    /**
     * Writes one mes_mo_lb_mas row per lb in adds. Each row has the order's keys, zero wp_flow_qty
     * and wp_pass_qty, wp_flow_stat 0, lb_is_out and isrp_tpwp set to n, and null heat and rp
     * fields.
     */
    private void addMasLb(DataRow moData, DataTable adds) {
        DataTable masAdds = new DataTable();
        for (int i = 0; i < adds.size(); i++) {
            DataRow lbrow = adds.get(i);
            DataRowImpl add = new DataRowImpl();
            masAdds.add(add);
            add.setObject("org_code", moData.getObject("org_code"));
            add.setObject("mo_code", moData.getObject("mo_code"));
            add.setObject("lb_code", lbrow.getString("lb_code"));
            add.setObject("heat_code", null);
            add.setObject("heat_lotno", null);
            add.setObject("wp_flow_qty", BigDecimal.ZERO);
            add.setObject("wp_pass_qty", BigDecimal.ZERO);
            add.setObject("lb_is_out", "n");
            add.setObject("scrap_type", null);
            add.setObject("isrp_tpwp", "n");
            add.setObject("rp_code", null);
            add.setObject("wp_flow_stat", 0);
        }
        masterDaoHelper.insertTable("mes_mo_lb_mas", masAdds);
    }

    /**
     * Turns need_lb_num and last_qty into alb_numb, the number of codes to create, and stores the
     * returned codes in row.rs_lb_code.
     */
    private void saveStSinLbCreLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        params.setObject("aSystem", "mes");
        BigDecimal lastQty = row.getNumeric("last_qty");
        BigDecimal needLbNum = row.getNumeric("need_lb_num");

        // An even split creates need_lb_num codes; otherwise one extra code carries the remainder.
        // Example: alb_qtys 250 with ainit_lb_qty 100 gives need 2 and last 50, so alb_numb is 3.
        if (row.exists("last_qty") && NumberUtils.equal(lastQty, BigDecimal.ZERO)) {
            // When one lb covers the whole alb_qtys, last_qty becomes alb_qtys so the single row
            // is saved with that quantity. Example: ainit_lb_qty 100 with alb_qtys 60 gives one
            // code with lb_qty 60 and init_lb_qty 100.
            if (NumberUtils.equal(needLbNum, BigDecimal.ONE) && params.existsAndNotEmpty("alb_qtys")) {
                row.setObject("last_qty", params.getNumeric("alb_qtys"));
            }
            params.setObject("alb_numb", row.getObject("need_lb_num"));
        } else {
            // 创建 last_qty lb
            params.setObject("alb_numb", needLbNum.add(BigDecimal.ONE));
        }
        params.setObject("lb_skip", "n");
        params.setObject("ck_mo_stat", "y");
        // 创建钢包条码
        List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(params);
        row.setObject("rs_lb_code", lbs);
    }

    /**
     * Splits a given alb_qtys into full lbs of ainit_lb_qty plus a remainder.
     */
    private void saveStSinLbNotEmpty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("alb_qtys")) {
            return;
        }
        BigDecimal ainitLbQty = params.getNumeric("ainit_lb_qty");
        BigDecimal albQtys = params.getNumeric("alb_qtys");
        // A request no larger than one lb yields need 1 and remainder 0, which saveStSinLbCreLb
        // later turns into a single lb of exactly alb_qtys.
        if (NumberUtils.greaterEqual(ainitLbQty, albQtys)) {
            row.setObject("need_lb_num", BigDecimal.ONE);
            row.setObject("last_qty", BigDecimal.ZERO);
        } else {
            // Example: alb_qtys 250 with ainit_lb_qty 100 gives quotient 2 and remainder 50.
            BigDecimal[] bigDecimals = albQtys.divideAndRemainder(ainitLbQty);
            row.setObject("need_lb_num", bigDecimals[0]);
            row.setObject("last_qty", bigDecimals[1]);
        }
    }

    /**
     * Without alb_qtys, the whole remaining order quantity is planned.
     */
    private void saveStSinLbIsEmpty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (params.existsAndNotEmpty("alb_qtys")) {
            return;
        }
        long existNum = row.getLong("exist_num");
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // The remaining quantity is p_qty minus exist_num. Example: p_qty 1000, exist_num 250 and
        // ainit_lb_qty 300 give a remainder of 750, so need_lb_num is 2 and last_qty is 150, which
        // later become three lbs of 300, 300 and 150.
        BigDecimal pQty = NumberUtils.subtract(moHd.getNumeric("p_qty"), existNum);
        BigDecimal ainitLbQty = params.getNumeric("ainit_lb_qty");
        BigDecimal[] bigDecimals = pQty.divideAndRemainder(ainitLbQty);
        row.setObject("need_lb_num", bigDecimals[0]);
        row.setObject("last_qty", bigDecimals[1]);
    }

    /**
     * Runs only when alb_qtys pushes the total past p_qty, because checkStSinLbAlbQtys sets end in
     * every other passing case. The total may then go up to the limit from getMaxLbStdqty.
     */
    private void checkStSinLbTactics(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        BigDecimal existNum = row.getNumeric("exist_num");
        BigDecimal albQtys = params.getNumeric("alb_qtys");
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        BigDecimal maxLbStdqty = getMaxLbStdqty(moHd);
        // Example: exist_num 800 plus alb_qtys 300 is 1100, which exceeds a limit of 1050 and
        // throws mes.msg.0007 with that limit.
        if (NumberUtils.greater(NumberUtils.add(existNum, albQtys), maxLbStdqty)) {
            String msg = messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty);
            throw new BusinessException(msg);
        }
    }

    /**
     * Selects the upper bound for an order's total lb quantity from phase parameter mesp0097;
     * org_code and p_qty are required on the header.
     */
    private BigDecimal getMaxLbStdqty(DataRow moData) {
        checkHelper.checkDataRow(moData, "org_code", 5);
        checkHelper.checkDataRow(moData, "p_qty", 5);
        BigDecimal pQty = moData.getNumeric("p_qty");

        String orgCode = moData.getString("org_code");
        String phaseCode = moData.getString("phase_code");
        // 获取生产参数mesp0097：最大钢包量策略
        int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);

        // Strategy 0 disables the limit by returning the largest int64 value, and the allowance
        // parameters are then not read.
        if (0 == mes97) {
            // 当参数为0时,不检查
            return DbConstants.INT64_MAX_VALUE;
        }
        // 获取生产参数参数mesp0098：最大钢包赠量
        BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
        // 获取生产参数mesp0099：最大钢包赠率
        BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
        // 赠率除100
        mes99 = NumberUtils.divide(mes99, 100);

        // Strategy 1 allows p_qty, 2 adds the fixed mesp0098, 3 adds mesp0099 percent of p_qty, 4
        // takes the larger of 2 and 3, and any other value falls back to p_qty. Example: p_qty
        // 1000, mesp0098 50 and mesp0099 10 give 1000, 1050, 1100 and 1100.
        if (1 == mes97) {
            return pQty;
        } else if (2 == mes97) {
            return NumberUtils.add(mes98, pQty);
        } else if (3 == mes97) {
            return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else if (4 == mes97) {
            return NumberUtils.greater(NumberUtils.add(pQty, mes98), NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ? NumberUtils.add(pQty, mes98) :
                    NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else {
            return pQty;
        }
    }

    /**
     * Decides whether generation stays within p_qty and records that by setting row.end.
     */
    private void checkStSinLbAlbQtys(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        long existNum = row.getLong("exist_num");
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // The two negated tests together mean that alb_qtys is present and non-empty.
        if (!params.notExistsOrIsEmpty("alb_qtys") && !params.existsAndIsEmpty("alb_qtys")) {
            // 输入生产令重量,作为本次生产钢包的重量
            BigDecimal albQtys = params.getNumeric("alb_qtys");
            // Exceeding p_qty returns without setting end, which leaves the decision to
            // checkStSinLbTactics. Example: with p_qty 1000 and exist_num 800, alb_qtys 150 sets
            // end but alb_qtys 300 does not.
            if (NumberUtils.greater(NumberUtils.add(albQtys, existNum), moHd.getNumeric("p_qty"))) {
                return;
            }
            row.setObject("end", "end");
        } else {
            // Without alb_qtys the order must still have room; an exist_num at or above p_qty
            // throws mes.msg.0210.
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(existNum), moHd.getNumeric("p_qty"))) {
                String msg = messageHelper.getAsFormat("mes.msg.0210", params.getObject("amo_code"));
                throw new BusinessException(msg);
            }
            row.setObject("end", "end");
        }
    }

    /**
     * exist_num sums lb_qty over the order's rows with is_wp_cmp y and no lbwp_id, and it is read
     * back as a long.
     */
    private void checkStSinLbExistNum(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select sum(lb_qty) as sum from mes_mo_lb where org_code = :aorg_code and mo_code=:amo_code  and lbwp_id is null and is_wp_cmp =:is_wp_cmp ";
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("amo_code", params.getObject("amo_code"));
        in.setObject("is_wp_cmp", "y");
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // 获取已使用的钢包量
        row.setLong("exist_num", dataRow.getLong("sum"));
    }

    /**
     * Loads the order header, rejects a cancelled order, and stores the header in row.mo_hd for
     * the later checks and for the phase_type test in saveStSinLbAddMesMoLb.
     */
    private void checkStSinLbRsMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", params.getObject("amo_code"));
        DataRow moHd = checkHelper.checkData("bs_mo", in, 4097L);
        if ("y".equals(moHd.getString("is_cancel"))) {
            String msg = messageHelper.getAsFormat("bs.msg.0544", params.getString("amo_code"));
            throw new BusinessException(msg);
        }
        row.setObject("mo_hd", moHd);
    }

    private void checkStSinLbParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "aorg_code",
                "amo_code",
                "albtype_code",
                "ainit_lb_qty",
        }, 3);
        // The nested row is created only when missing, so a params object reused from checkStSinLb
        // keeps the values written there.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * Buffers one import row instead of inserting it. The mes_mo_lb row goes to request attribute
     * mes_mo_sin_lb_data1 and the bs_lb_unichk row to mes_mo_sin_lb_data2; both tables are created
     * on first use and written later by insertMesMoLbs.
     */
    private void addMesMoLbs(DataRow params) {
        boolean flag = true;
        // is_bs_lb_unichk is set by importCreLbsCurrMesMoLb when the lb_code is already in
        // bs_lb_unichk, and it suppresses the second row so the code is not registered twice.
        if (params.existsAndNotEmpty("is_bs_lb_unichk")) {
            flag = false;
        }
        DataRow moData = params.getObject("mo_hd", DataRow.class);
        DataRowImpl add = new DataRowImpl();
        DataRowImpl addLbUn = new DataRowImpl();
        addLbUn.setObject("lb_code", params.getString("lb_code"));
        addLbUn.setObject("req_doc_code", moData.getObject("mo_code"));
        addLbUn.setObject("req_sys_code", requestHelper.getMenuCode());
        add.setObject("org_code", moData.getObject("org_code"));
        add.setObject("mo_code", moData.getObject("mo_code"));
        add.setObject("lb_code", params.getString("lb_code"));
        add.setObject("lb_qty", params.getObject("lb_qty"));
        if (params.existsAndNotEmpty("prod_lotno")) {
            add.setObject("prod_lotno", params.getObject("prod_lotno"));
        }
        // init_lb_qty is copied only when it is present and nonzero.
        if (params.existsAndNotEmpty("init_lb_qty") && NumberUtils.notEqual(params.getNumeric("init_lb_qty"), BigDecimal.ZERO)) {
            add.setObject("init_lb_qty", params.getObject("init_lb_qty"));
        }
        // The imported lbtype_code overrides the header's init_lbtype_code; after
        // importCreLbsCkLbType it is always set in params.
        if (moData.existsAndNotEmpty("init_lbtype_code")) {
            add.setObject("lbtype_code", moData.getObject("init_lbtype_code"));

        }
        if (params.existsAndNotEmpty("lbtype_code")) {
            add.setObject("lbtype_code", params.getObject("lbtype_code"));
        }
        add.setObject("is_print", "n");
        add.setObject("is_wp_cmp", "y");
        add.setObject("wp_rs", 1);
        if (params.existsAndNotEmpty("awp_rs")) {
            int awpRs = params.getInt("awp_rs");
            if (0 == awpRs) {
                add.setObject("ng_judge_type", 4);
                add.setObject("wp_rs", 0);
            }
        }
        DataTable data1s = null;
        Object obj1 = requestHelper.getAttribute("mes_mo_sin_lb_data1");
        if (null == obj1) {
            data1s = new DataTable();
            requestHelper.setAttribute("mes_mo_sin_lb_data1", data1s);
        } else {
            data1s = (DataTable) obj1;
        }
        DataTable data2s = null;
        Object obj2 = requestHelper.getAttribute("mes_mo_sin_lb_data2");
        if (null == obj2) {
            data2s = new DataTable();
            requestHelper.setAttribute("mes_mo_sin_lb_data2", data2s);
        } else {
            data2s = (DataTable) obj2;
        }
        data1s.add(add);
        if (flag) {
            data2s.add(addLbUn);
        }
    }

    /**
     * Keeps a running total per order across the import. The first row of an order reads the
     * stored sum, and its later rows add to the total cached in the request, so the p_qty limit
     * applies to the whole import.
     * Example: stored 500, p_qty 1000, then rows of 300 and 300; the second row reaches 1100 and
     * throws. The total is saved only after a row passes.
     */
    private void importCreLbsCkQty(DataRow par) {
        // 生产令表头
        DataRow moHd = par.getObject("mo_hd", DataRow.class);
        // When init_lb_qty is given it caps lb_qty unless it is zero; otherwise the order's
        // lb_stdqty caps it unless that is zero. Example: lb_stdqty 100 with lb_qty 120 throws
        // mes.msg.0004.
        BigDecimal lbQty = par.getNumeric("lb_qty");
        // 钢包量和钢包初始量的关系
        if (par.existsAndNotEmpty("init_lb_qty")) {
            BigDecimal initLbQty = par.getNumeric("init_lb_qty");
            if (NumberUtils.less(initLbQty, lbQty) && NumberUtils.notEqual(initLbQty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0213", par.getObject("lb_code"), lbQty, initLbQty));
            }
        } else {
            BigDecimal lbStdqty = moHd.getNumeric("lb_stdqty");
            if (NumberUtils.notEqual(lbStdqty, BigDecimal.ZERO) && NumberUtils.greater(lbQty, lbStdqty)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0004", lbQty, lbStdqty));
            }
        }
        // The running total is capped at plain p_qty here, not at the mesp0097 strategy limit that
        // checkStSinLbTactics uses.
        BigDecimal maxLbStdqty = moHd.getNumeric("p_qty");
        String sqlSum = "select sum(mes_mo_lb.lb_qty) as lb_qty\n" +
                "from mes_mo_lb   \n" +
                "where mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code and lbwp_id is null and is_wp_cmp =:is_wp_cmp ";
        DataRow sum = new DataRowImpl();
        sum.setObject("org_code", par.getObject("org_code"));
        sum.setObject("mo_code", par.getObject("mo_code"));
        sum.setObject("is_wp_cmp", "y");
        // The key includes org_code and mo_code, so each order in one request keeps its own total.
        String sumQtyKey = "mes_mo_sin_lb_sum_qty" + par.getString("org_code") + par.getString("mo_code");
        BigDecimal sumQty = (BigDecimal) requestHelper.getAttribute(sumQtyKey);
        if (null == sumQty) {
            DataRow sumRow = masterDaoHelper.selectOne(sqlSum, sum);
            sumQty = sumRow.getNumeric("lb_qty");
        }
        sumQty = NumberUtils.add(sumQty, lbQty);
        if (NumberUtils.greater(sumQty, maxLbStdqty)) {
            String msg = messageHelper.getAsFormat("mes.msg.0210", par.getObject("mo_code"));
            throw new BusinessException(msg);
        }

        requestHelper.setAttribute(sumQtyKey, sumQty);
    }

    /**
     * The order header is cached in a request attribute. A later import row in the same request
     * reuses it only when it carries the same org_code and mo_code; otherwise it is read again.
     */
    private void getMo(DataRow params) {
        // Only the most recent header is cached, so an import that alternates between orders
        // re-reads the header each time.
        DataRow obj = (DataRow) requestHelper.getAttribute("mes_mo_sin_lb_mo_hd");
        if (null == obj || !params.getString("mo_code").equals(obj.getString("mo_code"))
                || !params.getString("org_code").equals(obj.getString("org_code"))) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            requestHelper.setAttribute("mes_mo_sin_lb_mo_hd", dataRow);
            obj = dataRow;
        }
        params.setObject("mo_hd", obj);
    }

    /**
     * Rejects an lb_code that appears in any order of the same org with is_wp_cmp 'n', and names
     * that order in mes.msg.0212.
     */
    private void importCreLbsUpMesMoLb(DataRow par) {
        String sql = "select mo_code from mes_mo_lb where org_code =:org_code and lb_code =:lb_code and is_wp_cmp = 'n' ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", par.getObject("org_code"));
        in.setObject("lb_code", par.getObject("lb_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null != dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0212", in.getObject("lb_code"), dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Rejects an lb_code already present in this order with mes.msg.1701.
     */
    private void importCreLbsCurrMesMoLb(DataRow params) {
        String sql = "select 1 from mes_mo_lb where org_code =:org_code and mo_code=:mo_code and lb_code =:lb_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lb_code", params.getObject("lb_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        if (masterDaoHelper.hasData(sql, in)) {
            String msg = messageHelper.getAsFormat("mes.msg.1701",
                    messageHelper.getColumn("lb_code"),
                    params.getString("lb_code"),
                    messageHelper.getColumn("mo_code"),
                    params.getString("mo_code")
            );
            throw new BusinessException(msg);
        }
        // bs_lb_unichk is searched by lb_code alone, binding directly from params. A hit sets
        // is_bs_lb_unichk, so addMesMoLbs skips its registry row.
        String sql2 = "select 1 from bs_lb_unichk where lb_code =:lb_code ";
        if (masterDaoHelper.hasData(sql2, params)) {
            params.setString("is_bs_lb_unichk", "y");
        }
    }

    private void checkImportCreLbsPar(DataRow par) {
        checkHelper.checkDataRow(par, new String[]{"org_code", "mo_code", "lb_qty", "lb_code", "lbtype_code"}, 3);
        checkHelper.checkNumberDataRow(par, "lb_qty", 1 | 512);
        if (par.existsAndNotEmpty("init_lb_qty")) {
            if (!NumberUtils.equal(par.getNumeric("init_lb_qty"), par.getNumeric("lb_qty"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2201", messageHelper.getColumn("init_lb_qty"), messageHelper.getColumn("lb_qty"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Deletes the given lbs from mes_mo_lb in one batch. bs_mo is looked up only for the first
     * row, so that order's phase_type decides whether the mes_mo_lb_mas rows of all given lbs are
     * deleted too.
     */
    private void delMoMoLbs(DataTable lbDts) {
        // batchUpdate takes an array, so the table's rows are copied into one in order.
        DataRow[] rows = new DataRow[lbDts.size()];
        for (int i = 0; i < lbDts.size(); i++) {
            rows[i] = lbDts.get(i);
        }
        String sql = "delete from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
        masterDaoHelper.batchUpdate(sql, rows);

        DataRow moRow = checkHelper.checkData("bs_mo", lbDts.get(0), 1);
        if (5 == moRow.getInt("phase_type")) {
            String sqlMas = "delete from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            masterDaoHelper.batchUpdate(sqlMas, rows);
        }
    }

    /**
     * Any mes_mo_sin_lb row with the same org_code and lb_code blocks deletion, whichever order it
     * belongs to.
     */
    private void checkDelBefMesMoSinLb(DataTable lbDts) {
        lbDts.forEach((b) -> {
            String sql = "select sin_code,org_code,lb_code from mes_mo_sin_lb where org_code=:org_code and lb_code=:lb_code";
            DataRow in = new DataRowImpl();
            in.setObject("org_code", b.getObject("org_code"));
            in.setObject("lb_code", b.getObject("lb_code"));
            if (masterDaoHelper.hasData(sql, in)) {
                String msg = messageHelper.getAsFormat("mes.msg.0214", b.getObject("lb_code"));
                throw new BusinessException(msg);
            }
        });
    }

    // 循环参数
    private void delMoLbParams(DataTable lbDts) {
        // Each row must carry the three keys that the usage lookups and delete statements bind.
        lbDts.forEach((b) -> {
            checkHelper.checkDataRow(b, new String[]{
                    "org_code",
                    "mo_code",
                    "lb_code",
            }, 3);
        });
    }

    /**
     * Resolves label_temp_code into params for one lb; it is left unset when no source provides
     * one.
     */
    public void getPrintSinLabel(DataRow params) {
        // 检查参数
        printSinLabelParams(params);
        // 获取打印标签代码
        getprintSinLabelCode(params);
    }

    private void getprintSinLabelCode(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mes_mo_lb");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("lb_code", params.getObject("lb_code"));
        in.setLong("check_type", 1);
        DataRow lb = checkHelper.checkData(in);
        // Without an lbtype_code on the lb, the order header's label_temp_code is used.
        if (lb.notExistsOrIsEmpty("lbtype_code")) {
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow mo = checkHelper.checkData(in);
            if (mo.existsAndNotEmpty("label_temp_code")) {
                params.setString("label_temp_code", mo.getString("label_temp_code"));
            }
        } else {
            // Otherwise the first bs_mo_tpwp row whose new_lbtype_code matches supplies the
            // template. The query has no ORDER BY, so with several matches the database order
            // decides.
            String sql = "select global_id,label_temp_code " +
                    " from bs_mo_tpwp " +
                    "where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:lbtype_code ";
            in.clear();
            in.addAll(params, new String[]{"org_code", "mo_code"});
            in.setObject("lbtype_code", lb.getObject("lbtype_code"));
            DataTable dts = masterDaoHelper.select(sql, in);
            // A matching step with an empty label_temp_code leaves params unchanged; the header
            // fallback below applies only when no step matches.
            if (dts.isNotEmpty()) {
                if (dts.get(0).existsAndNotEmpty("label_temp_code")) {
                    params.setString("label_temp_code", dts.get(0).getString("label_temp_code"));
                }
            } else {
                in.clear();
                in.setObject("model_code", "bs_mo");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("mo_code", params.getObject("mo_code"));
                in.setLong("check_type", 1);
                DataRow mo = checkHelper.checkData(in);
                if (mo.existsAndNotEmpty("label_temp_code")) {
                    params.setString("label_temp_code", mo.getString("label_temp_code"));
                }
            }
        }
    }

    private void printSinLabelParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_code"}, 3);
    }

    /**
     * Writes the rows buffered by addMesMoLbs, mes_mo_lb first and then bs_lb_unichk. With no
     * buffered mes_mo_lb table it returns before touching bs_lb_unichk, and the attributes are not
     * cleared here.
     */
    @MasterTransactional
    public void insertMesMoLbs() {
        Object lbs = requestHelper.getAttribute("mes_mo_sin_lb_data1");
        if (null == lbs) {
            return;
        }
        DataTable addLbs = (DataTable) lbs;
        if (addLbs.isNotEmpty()) {
            masterDaoHelper.insertTable("mes_mo_lb", addLbs);
        }

        Object lbs2 = requestHelper.getAttribute("mes_mo_sin_lb_data2");
        if (null == lbs2) {
            return;
        }
        DataTable addLbs2 = (DataTable) lbs2;
        if (addLbs2.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_lb_unichk", addLbs2);
        }
    }

}
