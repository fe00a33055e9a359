package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Private helpers for manufacturing-order label checks and for assigning label codes from number
 * pools. State moves between steps through the "row" entry of the parameters, which holds keys
 * such as pool, ds_lbpool, lbs and anum.
 */
public class MesMoLbService extends BaseService {
    @Autowired
    private BsService bsService;

    /**
     * Works out how many accessory labels may still be created and stores it in row "anum": p_qty
     * / lb_stdqty * lb_cnt minus labels already made. For example, 100 / 10 * 2 = 20 allowed with
     * 5 existing leaves 15.
     */
    private void checkAccLbCode(DataRow parameters) {
        DataRow row = (DataRow)parameters.getObject("row", DataRow.class);

        DataRow moData = (DataRow)row.getObject("mo_hd", DataRow.class);

        BigDecimal pQty = moData.getNumeric("p_qty");
        BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");
        DataRow temp = new DataRowImpl();
        temp.addAll(parameters, new String[]{"org_code", "mo_code"});
        temp.setObject("sub_lbtype_code", parameters.getString("sub_lbtype_code"));
        // With a stdacc id the existing count covers only that row, otherwise every row of the sub
        // label type.
        if(parameters.existsAndNotEmpty("bs_mo_lb_stdacc_id")) temp.setObject("bs_mo_lb_stdacc_id", parameters.getString("bs_mo_lb_stdacc_id"));
        long count = queryMesMoLbAcclbCount(temp);
        DataRow dataRow = (DataRow)row.getObject("bs_mo_lb_stdacc_hd_tf", DataRow.class);
        BigDecimal lbCnt = dataRow.getNumeric("lb_cnt");
        checkOlbruleCode(dataRow, moData);
        if("part".equals(parameters.getString("diy_option"))) pQty = this.getMaxLbStdqty(moData);
        BigDecimal maxNum = NumberUtils.divide(pQty, lbStdqty);
        maxNum = NumberUtils.multiply(maxNum, lbCnt);
        // Keeps the full allowance, before existing labels are subtracted, for the error message.
        BigDecimal tempNum = maxNum;
        maxNum = NumberUtils.subtract(maxNum, count);
        if("part".equals(parameters.getString("diy_option"))) {
            BigDecimal diyQty = parameters.getNumeric("diy_qty");
            if(NumberUtils.greater(diyQty, maxNum) ) {
                // Only an explicit is_check_qty of "n" stops the exception. In that case anum
                // becomes 1 when the limit is exceeded and is otherwise left as it was.
                if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1740", new Object[]{tempNum}));
                }
                row.setObject("anum", BigDecimal.ONE);
            }
            if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) row.setObject("anum", diyQty);
        } else {

            if(NumberUtils.lessEqual(maxNum, BigDecimal.ZERO)) {
                if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0008", new Object[0]));
                }
                row.setObject("anum", BigDecimal.ONE);
            }
            if(!parameters.existsAndNotEmpty("is_check_qty") || !"n".equals(parameters.getString("is_check_qty"))) row.setObject("anum", maxNum);
        }
        // Overwritten only after the count, so the count above used the caller's sub_lbtype_code.
        parameters.setObject("sub_lbtype_code", dataRow.getObject("sub_lbtype_code"));
    }

    /**
     * The left join keeps stdacc rows with no matching label type, with null lbtype columns.
     */
    private DataTable getBsMoLbStdacc(DataRow parameters) {
        String sql = "select bs_mo_lb_stdacc.sub_lbtype_code,bs_mo_lb_stdacc.org_code,bs_mo_lb_stdacc.bs_mo_lb_stdacc_id,\n" +
                "bs_lbtype.lbtype_code,bs_lbtype.lbtype_name,bs_mo_lb_stdacc.lb_cnt,\n" +
                "bs_mo_lb_stdacc.sub_lbrule_code,bs_mo_lb_stdacc.olbrule_code\n" +
                "from bs_mo_lb_stdacc  \n" +
                "left join bs_lbtype on bs_lbtype.org_code = bs_mo_lb_stdacc.org_code and bs_lbtype.lbtype_code = bs_mo_lb_stdacc.sub_lbtype_code  \n" +
                "where bs_mo_lb_stdacc.org_code =:org_code and bs_mo_lb_stdacc.mo_code =:mo_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(parameters, new String[]{"org_code", "mo_code"});
        return this.masterDaoHelper.select(sql, temp);
    }

    /**
     * Returns 0 when no row comes back. Filtering on stdacc columns drops acclb rows that have no
     * matching stdacc row.
     */
    private long queryMesMoLbAcclbCount(DataRow parameters) {
        String sql = "select count(a.acclb_code) as qty  \n" +
                "from mes_mo_lb_acclb a\n" +
                "left join bs_mo_lb_stdacc stdacc on stdacc.bs_mo_lb_stdacc_id = a.bs_mo_lb_stdacc_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code ";
        // The stdacc id, when present, takes precedence over sub_lbtype_code.
        if(parameters.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
            sql = sql + " and stdacc.bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
        } else {
            sql = sql + " and stdacc.sub_lbtype_code =:sub_lbtype_code ";
        }
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, parameters);
        if(null == dataRow) return 0L;
        return dataRow.getLong("qty");
    }

    /**
     * Passes when olbrule_code is absent or empty. Throws when it holds a value.
     */
    private void checkOlbruleCode(DataRow rowBsMoLbStdacc, DataRow mo) {
        if(rowBsMoLbStdacc.notExists("olbrule_code")) return;

        if(rowBsMoLbStdacc.existsAndNotEmpty("olbrule_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0006", new Object[]{rowBsMoLbStdacc.getString("sub_lbtype_code")}));
        }
    }

    private void checkLbCnt(DataRow rowBsMoLbStdacc, DataRow moData) {
        this.checkHelper.checkDataRow(rowBsMoLbStdacc, "lb_cnt", 5L);
        this.getMaxLbStdqty(moData);
        // lb_cnt must lie between 1 and the 64-bit maximum.
        this.checkHelper.checkNumberDataRow(rowBsMoLbStdacc, "lb_cnt", 2048L, BigDecimal.ONE, DbConstants.INT64_MAX_VALUE);
    }

    /**
     * diy_genlbcode 1 generates codes through BsService, and 2 takes them from a number pool. Any
     * other value returns null.
     */
    private List<String> genLbCodes(DataRow parameters) {
        DataRow row = (DataRow)parameters.getObject("row", DataRow.class);
        DataRow moHd = (DataRow)row.getObject("mo_hd", DataRow.class);
        List<String> lbCodes = null;
        int diyGenlbcode = row.getInt("diy_genlbcode");
        DataRow temp = new DataRowImpl();
        if(1 == diyGenlbcode) {
            temp.addAll(row, new String[]{"org_code", "lbrule_code", "anum", "asystem"});
            temp.setObject("amo_code",moHd.getObject("mo_code"));
            lbCodes = bsService.bsCrtLbCode(temp);
        }
        if(2 == diyGenlbcode){
            // The "a"-prefixed keys are the inputs the pool lookup steps read.
            parameters.setObject("aorg_code",moHd.getObject("org_code"));
            parameters.setObject("aprod_code",moHd.getObject("prod_code"));
            parameters.setObject("acust_code", moHd.getObject("cust_code"));
            parameters.setObject("albtype_code", parameters.getObject("new_lbtype_code"));
            parameters.setObject("anum", row.getObject("anum"));

            this.numberPoolsLboool(parameters);

            List<String> lbs = this.numberPoolsGetLboool(parameters);
            // 看是否需要保存
            boolean flag = parameters.existsAndNotEmpty("lb_skip") && "n".equals(parameters.getString("lb_skip"));
            // Returns null without saving when lb_skip is "n" and a shortage message was recorded,
            // so the caller can show tips_msg first.
            if(parameters.exists("tips_msg") && flag) return lbCodes;

            this.numberPoolsSaveLbpool(parameters);
            lbCodes = lbs;
        }
        return lbCodes;
    }

    /**
     * Marks each chosen code as assigned in bs_lbpool_lb and records it in bs_lb_unichk. Every
     * update row carries old_ values next to the new ones.
     */
    private void numberPoolsUpLbpoolLb(DataRow parameters) {
        final DataRow row = (DataRow)parameters.getObject("row", DataRow.class);
        List<String> lbs =  (List<String>)row.getObject("lbs", List.class);

        DataTable lbpoolHd =  (DataTable)row.getObject("lbpool_lbs", DataTable.class);
        DataTable ups = new DataTable();
        DataTable addLbUns = new DataTable();
        for (String lb : lbs) {
            // Linear scan of the pool rows for each code. Codes not found among the unassigned
            // rows are skipped.
            List<DataRowImpl> lbCodes = (List) lbpoolHd.stream().filter(b -> lb.equals(b.getString("lb_code"))).collect(Collectors.toList());

            if(lbCodes.isEmpty()) {
                continue;
            }
            DataRowImpl dataRow = lbCodes.get(0);
            DataRowImpl up = new DataRowImpl();
            DataRowImpl addLbUn = new DataRowImpl();
            ups.add(up);
            addLbUns.add(addLbUn);
            // 记录创建唯一码
            addLbUn.setObject("lb_code", lb);
            up.setObject("old_mo_code", dataRow.getObject("mo_code"));
            // amo_code overrides mo_code, and only then is req_doc_code recorded.
            if(parameters.existsAndNotEmpty("amo_code")){
                addLbUn.setObject("req_doc_code", parameters.getObject("amo_code"));
                up.setObject("mo_code", parameters.getObject("amo_code"));
            }else {
                up.setObject("mo_code", parameters.getObject("mo_code"));
            }
            up.setObject("old_org_code", dataRow.getObject("org_code"));
            if(parameters.existsAndNotEmpty("aorg_code")){
                up.setObject("org_code", parameters.getObject("aorg_code"));
            }else {
                up.setObject("org_code", parameters.getObject("org_code"));
            }
            // 唯一码记录 单据系统
            addLbUn.setObject("req_sys_code", this.requestHelper.getMenuCode());
            up.setObject("old_lb_code", lb);
            up.setObject("old_is_assigned", dataRow.getObject("is_assigned"));
            up.setObject("is_assigned", "y");
            up.setObject("old_assigned_user", dataRow.getObject("assigned_user"));
            up.setObject("assigned_user", this.requestHelper.getUser().getUserCode());
            up.setObject("assigned_date", this.masterDaoHelper.getServerDateTime());
        }

        // Both writes run only when at least one code matched.
        if(ups.isNotEmpty()) this.masterDaoHelper.updateTable("bs_lbpool_lb", ups.getRows());

        if(addLbUns.isNotEmpty()) this.masterDaoHelper.insertTable("bs_lb_unichk", addLbUns);
    }

    /**
     * Moves the count of codes actually taken from unassigned to assigned. For example, 10
     * unassigned with 10 taken gives assigned_cnt +10, unassigned_cnt 0 and is_assigned_cmp "y".
     */
    private void numberPoolsUpLbpool(DataRow parameters) {
        final DataRow row = (DataRow)parameters.getObject("row", DataRow.class);
        List<String> lbs = (List<String>)row.getObject("lbs", List.class);
        // 直接取就是要取的 可分配 条码池 数据
        DataRow lbpoolHd = (DataRow)row.getObject("lbpool_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_lbpool_code", lbpoolHd.getObject("lbpool_code"));
        // 可分配数量与本次分配数量相同时 标记为分配完成
        long unassignedCnt = lbpoolHd.getLong("unassigned_cnt");
        // Uses the size of lbs, not anum, so a pool that was short is reduced only by what it
        // gave.
        if((unassignedCnt - lbs.size()) == 0) {
            up.setObject("old_is_assigned_cmp", lbpoolHd.getObject("is_assigned_cmp"));
            up.setObject("is_assigned_cmp", "y");
        }
        // 已分配数量 + =数量
        up.setObject("old_assigned_cnt", lbpoolHd.getObject("assigned_cnt"));
        up.setObject("assigned_cnt", (lbpoolHd.getLong("assigned_cnt") + lbs.size()));
        // 可分配数量 - 数量
        up.setObject("old_unassigned_cnt", lbpoolHd.getObject("unassigned_cnt"));
        up.setObject("unassigned_cnt", (lbpoolHd.getLong("unassigned_cnt") - lbs.size()));
        this.masterDaoHelper.updateTable("bs_lbpool", up);
    }
    private void numberPoolSaveLbpool(DataRow parameters) {
        this.checkHelper.checkParams(parameters,new String[]{"aorg_code", "row"}, 3L);
    }

    /**
     * Takes the first anum unassigned codes in ascending lb_code order, or all of them when anum
     * exceeds what is there. For example, 5 unassigned with anum 3 takes the 3 lowest codes.
     */
    private void numberPoolsLbooolGetLbs(DataRow parameters) {
        final DataRow row = (DataRow)parameters.getObject("row", DataRow.class);
        DataRow pool = (DataRow)row.getObject("pool", DataRow.class);
        String sql = " select lb_code, lbpool_code, is_assigned, assigned_user,\n" +
                " assigned_date, org_code, mo_code\n" +
                " from bs_lbpool_lb \n" +
                " where lbpool_code =:lbpool_code and is_assigned = 'n' \n" +
                " order by lb_code asc ";
        DataTable lbs = this.masterDaoHelper.select(sql, pool);
        // 保存未分配条码以便后续更新
        row.setObject("lbpool_lbs", lbs);
        // 截取需要分配的条码
        List<String> listCrLb = new ArrayList<>();
        long anum = parameters.getLong("anum");
        if(anum > lbs.size()) {
            lbs.forEach(b -> listCrLb.add(b.getString("lb_code")));
        }else {
            for (int i = 0; i < lbs.size() && i != anum ; i++) {
                listCrLb.add(lbs.get(i).getString("lb_code"));
            }
        }
        row.setObject("lbs", listCrLb);
    }

    private void numberPoolsLbooolCkCnt(DataRow parameters) {
        final DataRow row = (DataRow)parameters.getObject("row", DataRow.class);
        DataRow pool = (DataRow)row.getObject("pool", DataRow.class);
        String lbpoolCode = pool.getString("lbpool_code");
        String sql = "select lbpool_code, lbpool_name, lbpool_cnt, assigned_cnt,\n" +
                "unassigned_cnt, is_assigned_cmp, cust_code\n" +
                "from bs_lbpool where lbpool_code = :lbpool_code ";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, pool);
        // Stored before the null check, so row holds null when the pool is missing.
        row.setObject("lbpool_hd", dataRow);
        if(null == dataRow) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }
        long anum = parameters.getLong("anum");
        long unassignedCnt = dataRow.getLong("unassigned_cnt");
        // lb_skip 为 n 且已有提示信息时 跳过数量检测
        boolean flag = parameters.existsAndNotEmpty("lb_skip") && "n".equals(parameters.getString("lb_skip"));
        // Second pass after the shortage message was shown: the message is dropped and the check
        // skipped.
        if(parameters.exists("tips_msg") && flag) {
            parameters.remove("tips_msg");
            return;
        }
        if(anum > unassignedCnt) {
            // lb_skip 为 y 时 可分配数量不足直接报错 否则记录提示信息
            boolean flag2 = parameters.existsAndNotEmpty("lb_skip") && "y".equals(parameters.getString("lb_skip"));
            if(flag2) {
                // Arguments are requested, code, available and shortfall. For example, anum 12
                // against 10 gives 12, code, 10, 2.
                String msg = this.messageHelper.getAsFormat("mes.msg.0990", new Object[]{anum,  lbpoolCode, unassignedCnt, anum - unassignedCnt});
                throw new BusinessException(msg);
            }
            String msg = this.messageHelper.getAsFormat("mes.msg.0005", new Object[]{anum,  lbpoolCode, unassignedCnt, anum - unassignedCnt});
            parameters.setString("tips_msg", msg);
        }
    }

    private void numberPoolsLbooolParams(DataRow parameters) {
        this.checkHelper.checkParams(parameters,new String[]{"aorg_code", "albtype_code", "row", "anum"}, 3L);
        // 未传 lb_skip 时默认为 y
        if(parameters.notExistsOrIsEmpty("lb_skip")) parameters.setString("lb_skip", "y");
    }

    /**
     * Fallback pool choice. When no product-specific pool was set, takes the customer-filtered
     * pool with an empty prod_code and the earliest updated_date. Throws if none exists.
     */
    private void numberPoolsDsLbpoolIsNullProd(DataRow parameters) {
        final DataRow row = (DataRow) parameters.getObject("row", DataRow.class);
        if(row.existsAndNotEmpty("pool")) return;

        DataTable dsLdpoolCust = (DataTable)row.getObject("ds_lbpool_cust", DataTable.class);
        List<DataRowImpl> prodNulls = (List) dsLdpoolCust.stream().filter(b -> b.notExistsOrIsEmpty("prod_code")).collect(Collectors.toList());
        if(prodNulls.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }

        // Ascending sort, so element 0 is the earliest. Every candidate needs a non-null
        // updated_date, since a null key fails the comparison.
        List<DataRowImpl> pbdates = prodNulls.stream().sorted(Comparator.comparing(j -> j.getDate("updated_date"), Comparator.naturalOrder())).collect(Collectors.toList());

        ((DataRow)parameters.getObject("row", DataRow.class)).setObject("pool", pbdates.get(0));
    }

    /**
     * Picks the earliest-updated pool whose prod_code equals aprod_code. aprod_code must be
     * non-null. With no match pool stays unset so the empty-product selection can choose.
     */
    private void numberPoolsDsLbpoolNotProd(DataRow parameters) {
        String aprodCode = parameters.getString("aprod_code");
        final DataRow row = (DataRow) parameters.getObject("row", DataRow.class);
        DataTable dsLbpoolCust = (DataTable)row.getObject("ds_lbpool_cust", DataTable.class);
        List<DataRowImpl> prods = (List) dsLbpoolCust.stream().filter(b -> aprodCode.equals(b.getString("prod_code"))).collect(Collectors.toList());
        if(prods.isEmpty()) return;

        // 取最早更新的条码池
        List<DataRowImpl> pbdates = prods.stream().sorted(Comparator.comparing(j -> j.getDate("updated_date"), Comparator.naturalOrder())).collect(Collectors.toList());
        row.setObject("pool", pbdates.get(0));
    }

    /**
     * When customer filtering left nothing, falls back to pools with an empty cust_code. Throws
     * when there are none either.
     */
    private void numberPoolsIsNullCust(DataRow parameters) {
        final DataRow row = (DataRow) parameters.getObject("row", DataRow.class);
        if(row.existsAndNotEmpty("ds_lbpool_cust")) return;

        DataTable dsLbpool = (DataTable)row.getObject("ds_lbpool", DataTable.class);
        List<DataRowImpl> dsLbpoolCustNull = (List) dsLbpool.stream().filter(b -> b.notExistsOrIsEmpty("cust_code")).collect(Collectors.toList());
        if(dsLbpoolCustNull.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }
        DataTable temps = new DataTable();
        if(!dsLbpoolCustNull.isEmpty()) temps.addRows(dsLbpoolCustNull);
        row.setObject("ds_lbpool_cust", temps);
    }

    /**
     * Without acust_code, ds_lbpool_cust is left unset. With no match it is set to an empty table.
     */
    private void numberPoolsNotCust(DataRow parameters) {
        if(parameters.notExistsOrIsEmpty("acust_code")) return;

        String acustCode = parameters.getString("acust_code");
        final DataRow row = (DataRow) parameters.getObject("row", DataRow.class);
        DataTable dsLbPool = (DataTable)row.getObject("ds_lbpool", DataTable.class);
        List<DataRowImpl> dsLbpoolCust = (List) dsLbPool.stream().filter(b -> acustCode.equals(b.getString("cust_code"))).collect(Collectors.toList());
        DataTable temps = new DataTable();
        if(!dsLbpoolCust.isEmpty()) temps.addRows(dsLbpoolCust);
        row.setObject("ds_lbpool_cust", temps);
    }

    /**
     * Throws when no valid, incomplete pool with unassigned codes exists for the organisation and
     * label type.
     */
    private void numberPoolsDsLbPool(DataRow parameters) {
        // 查询有效且仍有未分配条码的条码池
        String sql = "select b.cust_code,a.global_id,a.lbpool_code,a.seq,a.org_code,a.lbtype_code,\n" +
                "a.prod_code,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n" +
                "from bs_lbpool_lbtype a\n" +
                "inner join bs_lbpool b on a.lbpool_code=b.lbpool_code\n" +
                "where a.org_code=:org_code and a.lbtype_code=:lbtype_code \n" +
                " and b.is_valid='y' and b.is_assigned_cmp='n' and b.unassigned_cnt > 0 \n" +
                " and exists (select 1 from bs_lbpool_lb c where c.lbpool_code = b.lbpool_code \n" +
                " and c.is_assigned = 'n')";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", parameters.getObject("aorg_code"));
        temp.setObject("lbtype_code", parameters.getObject("albtype_code"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0003", new Object[]{parameters.getObject("albtype_code")});
            throw new BusinessException(msg);
        }
        ((DataRow)parameters.getObject("row", DataRow.class)).setObject("ds_lbpool", dts);
    }

    private void numberPoolsParams(DataRow parameters) {
        this.checkHelper.checkParams(parameters,new String[]{"aorg_code", "albtype_code"}, 3L);
        // Created so later steps have somewhere to store their results.
        if(parameters.notExistsOrIsEmpty("row")) parameters.setObject("row", new DataRowImpl());
    }

    /**
     * Computes how many new-type labels may still be made: (p_qty - labels already made) /
     * lb_stdqty. The result goes to row "anum".
     */
    private void checkChangeLbCode(DataRow parameters) {
        final DataRow row = (DataRow) parameters.getObject("row", DataRow.class);
        DataRow moData = (DataRow)row.getObject("mo_hd", DataRow.class);
        // 生产数量
        BigDecimal pQty = moData.getNumeric("p_qty");
        DataRow dataRow = (DataRow)row.getObject("bs_mo_tpwp_hd_tf", DataRow.class);
        // 新条码类型
        String newLbtypeCode = dataRow.getString("new_lbtype_code");
        // 标准数量
        BigDecimal lbStdqty = dataRow.getNumeric("lb_stdqty");

        parameters.setObject("lb_stdqty", lbStdqty);
        parameters.setObject("new_lbtype_code", newLbtypeCode);

        // 已产生条码的数量
        DataRow temp = new DataRowImpl();
        temp.setObject("new_lbtype_code", newLbtypeCode);
        temp.addAll(moData, new String[]{"org_code", "mo_code", "created_date"});
        BigDecimal mesMoLbQty = this.getInitMmlBsMoTpwpQty(temp);

        if("all".equals(parameters.getString("diy_option"))) {
            BigDecimal b1 = NumberUtils.subtract(pQty, mesMoLbQty);
            // Skips the remainder when nothing is left or the standard quantity is zero, since
            // dividing by zero would throw. For example, 105 left at 10 each gives remainder 5 for
            // the last package.
            if(NumberUtils.notEqual(b1, BigDecimal.ZERO) && NumberUtils.notEqual(BigDecimal.ZERO, lbStdqty)){
                BigDecimal[] bigDecimals = b1.divideAndRemainder(lbStdqty);
                BigDecimal bigDecimal = bigDecimals[1];
                if(NumberUtils.notEqual(bigDecimal, BigDecimal.ZERO)){
                    // 最后一包数量不足标准数量
                    parameters.setObject("lb_stdqty_last", bigDecimal);
                }
            }
        }

        BigDecimal maxNum = NumberUtils.divide(NumberUtils.subtract(pQty, mesMoLbQty), lbStdqty);

        if("part".equals(parameters.getString("diy_option"))) {

            BigDecimal maxLbStdqty = this.getMaxLbStdqty(moData);

            // In part mode the ceiling comes from getMaxLbStdqty instead of p_qty.
            maxNum = NumberUtils.divide(NumberUtils.subtract(maxLbStdqty, mesMoLbQty), lbStdqty);

            if(NumberUtils.lessEqual(maxNum, BigDecimal.ZERO)) {
                // Only an explicit "n" turns the error into anum = 1 and returns early.
                if(parameters.existsAndNotEmpty("is_check_qty") && "n".equals(parameters.getString("is_check_qty"))) {
                    row.setObject("anum", BigDecimal.ONE);
                    return;
                }
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0007", new Object[]{maxLbStdqty}));
            }

            // 部分生成时 存在了需要判断自定义数量
            BigDecimal diyQty = parameters.getNumeric("diy_qty");
            // diy_qty only bounds the request here. anum is still set to maxNum below.
            if(NumberUtils.greater(diyQty, maxNum)) {
                if(parameters.existsAndNotEmpty("is_check_qty") && "n".equals(parameters.getString("is_check_qty"))) {
                    row.setObject("anum", BigDecimal.ONE);
                    return;
                }
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0007", new Object[]{maxLbStdqty}));
            }
        }else {
            if(NumberUtils.lessEqual(maxNum, BigDecimal.ZERO)) {
                if(parameters.existsAndNotEmpty("is_check_qty") && "n".equals(parameters.getString("is_check_qty"))) {
                    row.setObject("anum", BigDecimal.ONE);
                    return;
                }
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0008", new Object[0]));
            }
        }

        row.setObject("anum", maxNum);
    }
}
