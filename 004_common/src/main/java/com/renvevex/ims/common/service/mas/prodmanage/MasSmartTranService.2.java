package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.mtoolmanage.MasMtoolCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasSmartTranService extends BaseService {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private MasMtoolCommonService masMtoolCommonService;

    private void addStTfBsQueue(DataRow params) {
        // Only a tf_mo_stat of 1 queues anything. Any other value returns without side effects.
        if(params.getInt("tf_mo_stat")!=1) return;
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int mesp0044 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0044", true);

        // A transaction is queued only when the phase parameter mesp0044 is 0.
        if (0 == mesp0044) {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setObject("org_code", moHd.getObject("org_code"));
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = bsService.createCode(codeParams);

            DataRow add = new DataRowImpl();
            add.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            add.setObject("org_code", moHd.getObject("org_code"));
            add.setObject("trx_code", aTrxCode);
            add.setObject("trx_seq", 1);
            add.setObject("trx_date", startTime);
            add.setObject("ref_trx_seq", 0);
            add.setObject("merge_qty", 0);
            add.setObject("trx_by", requestHelper.getUser().getUserCode());
            add.setObject("trx_type", "MES0001");
            add.setObject("o_inf_type", 1);
            add.setObject("quantity", row.getObject("q"));
            add.setObject("opt_src_type", 49);
            add.setObject("erp_mo", moHd.getObject("mo_code"));
            // Work process and work unit are recorded only when cal_res_type is 2, the same case
            // in which the sum below is filtered by them.
            if (moHd.getInt("cal_res_type") == 2) {
                if (params.existsAndNotEmpty("wp_code")) {
                    add.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    add.setObject("wu_code", params.getObject("wu_code"));
                }
            }
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("trx_post", "n");
            add.setObject("is_del", "n");
            add.setObject("post_num", BigDecimal.ZERO);
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", moHd.getObject("org_code"));
            temp.setObject("mo_code", moHd.getObject("mo_code"));
            // quantity is always replaced here by the produced total, so the value copied from row
            // above does not reach the insert.
            if (moHd.getInt("cal_res_type") == 2) {
                String sql = """
                        select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys 
                        from bs_mo_prog_wp a
                        left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code 
                        and a.mo_tpwp_id = b.mo_tpwp_id 
                        where a.org_code=:org_code and a.mo_code=:mo_code
                        """;
                if (params.existsAndNotEmpty("wp_code")) {
                    sql += " and b.wp_code =:wp_code ";
                    temp.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    sql += " and a.wu_code =:wu_code ";
                    temp.setObject("wu_code", params.getObject("wu_code"));
                }
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                if(null == dataRow){
                    String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] {params.getObject("mo_code_c")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qtys"));
            } else {
                // Unlike the other query, this sum is not coalesced. With no progress rows
                // quantity is null, and the positive-quantity check before the insert then
                // decides.
                String sql = "select sum(t_qty) t_qty from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                if(dataRow==null){
                    String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] {moHd.getString("mo_code")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qty"));
            }
            // These header values replace the mo_code and erp_mo taken earlier from params, so the
            // queued row always carries the header's own codes.
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("mo_code", moHd.getObject("mo_code"));
            add.setObject("erp_mo", moHd.getObject("erp_mo"));
            if ("y".equals(moHd.getString("is_complex_mo"))) {//复合订单成品
                addStTfBsQueueIcmY(params, add);
            } else {//普通订单
                // Only a positive quantity is queued, so zero or empty progress leaves bs_queue
                // untouched.
                if (add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"), BigDecimal.ZERO)) {
                    masterDaoHelper.insertTable("bs_queue", add);
                }
            }   
        }
    }

    private void addStTfBsQueueIcmY(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Child rows keep the complex order code as their reference.
        add.setObject("ref_trx_code", moHd.getObject("mo_code"));
        //取实投子订单
        DataRow tempParams = new DataRowImpl();
        tempParams.setObject("org_code_c", moHd.getObject("org_code"));
        tempParams.setObject("mo_code_c", moHd.getObject("mo_code"));
        tempParams.setObject("prod_code_c", moHd.getObject("prod_code"));
        tempParams.setObject("p_qty_c", moHd.getObject("p_qty"));

        // tempParams carries no wp_code or wu_code, so the work-process filters in addStTfBqIcmYsQ
        // never apply on this path. The progress sum there covers the whole complex order.
        addStTfBqIcmYs(tempParams, add);
    }

    private void addStTfBqIcmYs(DataRow params, DataRow add) {
        // The order matters. The parameter check creates "row", the loaders then fill row with
        // ds_prod_c, ds_mo_s, ds_mo_s_prod_qtys and q, and only then does the loop read them.
        addStTfBqIcmYsParams(params);
        addStTfBqIcmYsGetDatas(params);
        addStTfBqIcmYsFor(params, add);
    }

    private void addStTfBqIcmYsFor(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoSprodQtys = row.getObject("ds_mo_s_prod_qtys", DataTable.class);
        dsMoSprodQtys.forEach(b -> {
            DataTable dsMoS = row.getObject("ds_mo_s", DataTable.class);
            List<DataRowImpl> dsMosDt = dsMoS.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code"))).collect(Collectors.toList());
            DataTable dsProdC = row.getObject("ds_prod_c", DataTable.class);
            List<DataRowImpl> es = dsProdC.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code"))).collect(Collectors.toList());
            String isComplex = null;
            BigDecimal dtQtys = null;
            BigDecimal q = row.getNumeric("q");
            // A product listed in the complex material uses board_qty times q. Otherwise q is
            // split by the product's share of the complex order's p_qty.
            if (es.size() > 0) {//配板
                BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                dtQtys = NumberUtils.multiply(boardQty, q);
                isComplex = "y";
            } else {//非配板
                BigDecimal pQtys = b.getNumeric("p_qtys");
                BigDecimal pQtyC = params.getNumeric("p_qty_c");
                dtQtys = NumberUtils.multiply(q, NumberUtils.divide(pQtys, pQtyC));
                isComplex = "n";
            }
            DataTable adds = new DataTable();
            for (int i = 0; i < dsMosDt.size(); i++) {
                DataRowImpl k = dsMosDt.get(i);
                DataRowImpl tempAdd = new DataRowImpl();
                adds.add(tempAdd);
                // The copy brings in the header fields shared by all children. The fields set next
                // replace the product, order and quantity values.
                tempAdd.addAll(add);

                // Each queue row takes its own sequence value. trx_seq restarts at 1 for each
                // product code under the same trx_code.
                tempAdd.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tempAdd.setObject("mtrl_code", k.getObject("prod_code"));
                tempAdd.setObject("mo_code", k.getObject("mo_code"));
                tempAdd.setObject("erp_mo", k.getObject("erp_mo"));
                tempAdd.setObject("trx_seq", i+1);
                if ("y".equals(isComplex)) {//配板
                    // The last child order takes whatever remains of the product total, so the
                    // queued shares always add up to dtQtys whatever rounding the divisions do.
                    // For example, with board_qty 2, q 10 and children of p_qty 30 and 20 (p_qtys
                    // 50), the total is 20, the first child gets 20*30/50 = 12 and the last gets
                    // 8.
                    if (i == dsMosDt.size() - 1) {
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                        BigDecimal quantity = NumberUtils.multiply(NumberUtils.multiply(q, boardQty), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);
                    }
                } else {//非配板
                    // Same remainder rule for a product with no board rows. With q 10, p_qty_c 100
                    // and children of 30 and 20, the product total is 10*50/100 = 5, the first
                    // child gets 5*30/50 = 3 and the last gets 2.
                    if (i == dsMosDt.size() - 1) {
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        BigDecimal quantity = NumberUtils.multiply(NumberUtils.multiply(q, NumberUtils.divide(b.getNumeric("p_qtys"), params.getNumeric("p_qty_c"))), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);
                    }
                }
            }
            if (adds.isNotEmpty()) {
                DataTable ts = new DataTable();
                adds.forEach(k -> {
                    // A share, including the last child's remainder, that is zero or negative is
                    // dropped rather than queued.
                    if (k.existsAndNotEmpty("quantity") && NumberUtils.greater(k.getNumeric("quantity"), BigDecimal.ZERO)) {
                        ts.add(k);
                    }
                });
                if (ts.isNotEmpty()) {
                    masterDaoHelper.insertTable("bs_queue", ts);
                }
            }
        });

        // A complex order with no child orders falls back to one queue row holding the header
        // quantity summed by the caller.
        if (dsMoSprodQtys.isEmpty()) {
            if (add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"), BigDecimal.ZERO)) {
                masterDaoHelper.insertTable("bs_queue", add);
            }
        }
    }

    private void addStTfBqIcmYsGetDatas(DataRow params) {
        addStTfBqIcmYsDsProdC(params);
        addStTfBqIcmYsDsMoS(params);
        addStTfBqIcmYsDmsq(params);
        addStTfBqIcmYsQ(params);
    }

    private void addStTfBqIcmYsQ(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Loaded only when the caller did not already put a header into row. The complex path
        // always starts with an empty row.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code_c"));
            in.setObject("mo_code", params.getObject("mo_code_c"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = "";
        if (moHd.getInt("cal_res_type") == 2) {
            // The sum is forced to 0 when there is no progress, so one row always comes back and q
            // is never null.
            sql = """
                    select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys 
                    from bs_mo_prog_wp a
                    left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code 
                    and a.mo_tpwp_id = b.mo_tpwp_id 
                    where a.org_code=:org_code_c and a.mo_code=:mo_code_c
                    """;
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and b.wp_code =:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql += " and a.wu_code =:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        } else {
            sql = "select case when sum(t_qty) is null then 0 else sum(t_qty) end t_qtys from bs_mo_prog where org_code=:org_code_c and mo_code=:mo_code_c";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if(null == dataRow){
            String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] {params.getObject("mo_code_c")});
            throw new BusinessException(msg);
        }

        row.setObject("q", dataRow.getObject("t_qtys"));
    }

    private void addStTfBqIcmYsDmsq(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        // is_complex_mo<>'y' also drops rows where is_complex_mo is NULL, because a NULL
        // comparison is never true in SQL.
        String sql = "select prod_code,sum(p_qty) p_qtys from bs_mo where org_code=:org_code_c and complex_mo_code=:mo_code_c  and is_complex_mo<>'y' group by prod_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s_prod_qtys", dts);
    }

    private void addStTfBqIcmYsDsMoS(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = """
                select mo_code,erp_mo,prod_code,p_qty from bs_mo 
                where org_code=:org_code_c and complex_mo_code=:mo_code_c and is_complex_mo<>'y'""";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s", dts);
    }

    private void addStTfBqIcmYsDsProdC(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("prod_code_c", params.getObject("prod_code_c"));
        String sql = """
                select b.prod_code,sum(b.board_qty) board_qty from bs_complex_mtrl_hd a 
                left join bs_complex_mtrl b on a.org_code=b.org_code and a.complex_mtrl_code=b.complex_mtrl_code 
                where a.org_code=:org_code_c and a.complex_prod_code=:prod_code_c group by b.prod_code""";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_prod_c", dts);
    }

    private void addStTfBqIcmYsParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code_c","mo_code_c", "prod_code_c", "p_qty_c"}, 3);
        if(params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * Reads mtool_tf_list, which ckMdTfTmdtOt must have stored in row first.
     */
    private void ckMdTfPtl(DataRow params, DataRow row) {
        DataTable dsPostLd = row.getObject("mtool_tf_list", DataTable.class);
        List<String> mtList = new ArrayList<>();
        dsPostLd.forEach(b -> {
            // Only the first row for each eam_code is used, so each tool is brought online once.
            if(mtList.contains(b.getString("eam_code"))) return;
            mtList.add(b.getString("eam_code"));

            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code_t"));
            temp.setObject("awp_code", b.getObject("wp_code"));
            temp.setObject("awu_code", b.getObject("wu_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            DataRow in = new DataRowImpl();
            in.setObject("mtool_code", temp.getObject("amtool_code"));
            in.setObject("org_code", params.getObject("org_code"));
            // The tool's mold type is looked up through its bs_mtool record and then its
            // bs_mtool_md record, and it goes along with the online request.
            DataRow dataRow = checkHelper.checkData("bs_mtool", in,1);
            in.setObject("mmd_code", dataRow.getObject("mmd_code"));
            in.setObject("org_code", params.getObject("org_code"));
            DataRow dataRow2 = checkHelper.checkData("bs_mtool_md", in,1);
            temp.setObject("ammd_type", dataRow2.getObject("mmd_type"));
            masMtoolCommonService.masMtoolOnLine(temp);
        });
    }

    /**
     * Reads mtool_off_line_list from ckMdTfTmdtOt. Unlike the online path, it passes mo_code and
     * no work process or work unit.
     */
    private void ckMdTfDpl(DataRow params, DataRow row) {
        DataTable mtoolOffLineList = row.getObject("mtool_off_line_list", DataTable.class);
        List<String> mtList = new ArrayList<>();
        mtoolOffLineList.forEach(b -> {
            // Each tool is taken offline once even if it appears in several rows.
            if(mtList.contains(b.getString("eam_code"))) return;
            mtList.add(b.getString("eam_code"));

            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            DataRow in = new DataRowImpl();
            in.setObject("mtool_code", temp.getObject("amtool_code"));
            in.setObject("org_code", params.getObject("org_code"));
            DataRow dataRow = checkHelper.checkData("bs_mtool", in,1);
            in.setObject("mmd_code", dataRow  .getObject("mmd_code"));
            in.setObject("org_code", params.getObject("org_code"));
            DataRow dataRow2 = checkHelper.checkData("bs_mtool_md", in,1);

            temp.setObject("ammd_type", dataRow2.getObject("mmd_type"));
            masMtoolCommonService.masMtoolOffLineById(temp);
        });
    }

    private void ckMdTfTmdtOt(DataRow params, DataRow row) {
        DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
        int tMtoolDealType = row.getInt("t_mtool_deal_type");
        // A forced deal type of 1 or 3 overrides every row's own mtool_deal_type and tf_code
        // before grouping.
        if (1 == tMtoolDealType || 3 == tMtoolDealType) {
            dsMtoolLd.forEach(b -> {
                b.setObject("mtool_deal_type", tMtoolDealType);
                b.setObject("tf_code", params.getObject("tf_code"));
            });
        }
        //数据分组
        DataTable mtoolOffLineList = new DataTable();
        DataTable mtoolTfList = new DataTable();
        // The lists are stored in row before they are filled, so callers that read them later see
        // every row added below.
        row.setObject("mtool_tf_list", mtoolTfList);
        row.setObject("mtool_off_line_list", mtoolOffLineList);
        DataTable upMtools = new DataTable();
        dsMtoolLd.forEach(b -> {
            // Type 3 rows only move their existing mes_mo_eam record to the new tf_code. Every
            // other row is taken offline, and type 2 rows are also put on the transfer list.
            if (b.getInt("mtool_deal_type") == 3) {//更新台帐表
                DataRowImpl up = new DataRowImpl();
                upMtools.add(up);

                DataRow in = new DataRowImpl();
                in.setObject("model_code", "mes_mo_eam");
                in.setObject("moeam_inc", b.getObject("moeam_inc"));
                in.setLong("check_type", 1);
                DataRow dataRow = checkHelper.checkData(in);

                up.setObject("old_moeam_inc", b.getObject("moeam_inc"));
                up.setObject("old_tf_code", dataRow.getObject("tf_code"));
                up.setObject("tf_code", b.getObject("tf_code"));
            } else {
                mtoolOffLineList.add(b);
                if (2 == b.getInt("mtool_deal_type")) {
                    mtoolTfList.add(b);
                }
            }
        });
        if (upMtools.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_eam", upMtools.getRows());
        }
    }

    private void ckMdTfNotDsMtoolMn(DataRow params, DataRow row) {
        // A deal type already decided as 1 or 3 needs no binding check.
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==1) return;
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==3) return;

        DataTable dsMtoolMn = row.getObject("ds_mtool_mn", DataTable.class);

        // With no part binding, mtool_tf_type 1 or 2 maps to deal type 1 and 3 or 4 maps to 3. Any
        // other value leaves the deal type unset.
        if(dsMtoolMn.isEmpty()){//无对应部件绑定记录
            if(params.getInt("mtool_tf_type")==1 || params.getInt("mtool_tf_type")==2) row.setInt("t_mtool_deal_type", 1);//投入上线 单立体
            if(params.getInt("mtool_tf_type")==4 || params.getInt("mtool_tf_type")==3) row.setInt("t_mtool_deal_type", 3);//转工序上线
            return;
        }

        DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
        Map<String, Long> aList = new HashMap<>(dsMtoolLd.size());
        row.setObject("a_list", aList);
        dsMtoolLd.forEach(b -> {
            // The flag and match tables are reset for each row so the helpers see only the current
            // row's matches.
            row.setObject("is_tf", false);
            DataTable dsMtoolMnMatch = new DataTable();
            DataTable dsMoSchedWpMatch = new DataTable();
            row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
            row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
            ckMdTfNotDsMtoolMnFor(params, row, b);
            ckMdTfNotDpmDmswmNot(params, row, b);

        });
    }

}
