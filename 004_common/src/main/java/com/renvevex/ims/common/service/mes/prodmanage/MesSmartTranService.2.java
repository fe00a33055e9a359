package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesSmartTranService extends BaseService {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private MesMtoolCommonService mesMtoolCommonService;

    /***************************智能转台/委外单相关********************************************/
    /**
     * 写入委外单日志到系统日志中
     * @param params
     */
    private void upSmartTranTfComAddLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = (Date) row.getDate("s_time");
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");//生产日志
        logParams.setObject("doc_code", params.getObject("mo_code"));
        String msgs = "";
        if (params.existsAndNotEmpty("wp_code")) {
            msgs += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getObject("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            // The separator is added only when both a process and a work unit are present.
            if (msgs.length() > 0) {
                msgs += " 、 ";
            }
            msgs += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getObject("wu_code");
        }
        // Both times come from the same s_time field, so tempStartTime equals eTime. v2 is
        // therefore the current time, and the last argument is the elapsed time in seconds.
        Date sTime = row.getDate("s_time");
        Date eTime = new Date();
        long resultTime = eTime.getTime() - sTime.getTime();
        long tempStartTime = startTime.getTime() + resultTime;
        String v1 = DateTimeUtils.format(startTime, "yyyy-MM-dd HH:mm:ss");
        String v2 = DateTimeUtils.format(new Date(tempStartTime), "yyyy-MM-dd HH:mm:ss");
        String msg = messageHelper.getAsFormat("mes.msg.0206"
                , new Object[]{v1, v2, NumberUtils.divide(BigDecimal.valueOf(resultTime), 1000)});
        logParams.setObject("remark", msgs + msg);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中
     *
     * @param params
     */
    private void addStTfBsQueue(DataRow params) {
        // Queue rows are written only for tf_mo_stat 1. Any other status leaves this method
        // without changes.
        if (params.getInt("tf_mo_stat") != 1) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int mesp0044 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0044", true);
        // Only parameter value 0 writes to the queue. Any other value skips everything below.
        if (0 == mesp0044) {
            DataRow codeParams = DataRowImpl.create(); // 需要获取单号
            codeParams.setObject("org_code", moHd.getObject("org_code")); // 组织编码
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE"); // 单据名称
            String aTrxCode = bsService.createCode(codeParams);
            DataRow add = new DataRowImpl();
            // Each queue row takes its own sequence value, and split rows each draw one again.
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
            // This quantity is provisional and is always replaced below by the summed progress
            // quantity.
            add.setObject("quantity", row.getObject("q"));
            add.setObject("opt_src_type", 49);
            add.setObject("erp_mo", moHd.getObject("mo_code"));//生产单号
            if (moHd.getInt("cal_res_type") == 2) {
                if (params.existsAndNotEmpty("wp_code")) {
                    add.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    add.setObject("wu_code", params.getObject("wu_code"));
                }
            }
            add.setObject("mo_code", params.getObject("mo_code")); //生产单号
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("trx_post", "n");
            add.setObject("is_del", "n");
            add.setObject("post_num", BigDecimal.ZERO);

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", moHd.getObject("org_code"));
            temp.setObject("mo_code", moHd.getObject("mo_code"));
            if (moHd.getInt("cal_res_type") == 2) {
                // The CASE turns a missing sum into 0, so a process with no progress gives
                // quantity 0 and no insert in the plain path.
                String sql = "select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys \n" +
                        "from bs_mo_prog_wp a\n" +
                        "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                        "where a.org_code=:org_code and a.mo_code=:mo_code\n";
                if (params.existsAndNotEmpty("wp_code")) {
                    sql += " and b.wp_code =:wp_code ";
                    temp.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    sql += " and a.wu_code =:wu_code ";
                    temp.setObject("wu_code", params.getObject("wu_code"));
                }
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                if (null == dataRow) {
                    String msg = messageHelper.getAsFormat("mes.msg.0284",
                            new Object[]{params.getObject("mo_code_c")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qtys"));
            } else {
                // Unlike the process query, this sum can be null. The null then fails the
                // existsAndNotEmpty check below, so nothing is inserted.
                String sql = "select sum(t_qty) t_qty from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                if (dataRow == null) {
                    String msg = messageHelper.getAsFormat("mes.msg.0284",
                            new Object[]{moHd.getString("mo_code")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qty"));
            }
            // These values replace the ones set above. erp_mo becomes the header's erp_mo instead
            // of its mo_code.
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("mo_code", moHd.getObject("mo_code"));
            add.setObject("erp_mo", moHd.getObject("erp_mo"));
            // Composite orders write one row per sub-order through the split logic. Other orders
            // write the single row only when its quantity is positive.
            if (("y").equals(moHd.getString("is_complex_mo"))) {//复材处理后,入库数量处理
                addStTfBsQueueIcmY(params, add);
            } else {
                if (add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"),
                        BigDecimal.ZERO)) {
                    masterDaoHelper.insertTable("bs_queue", add);
                }
            }
        }
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)
     *
     * @param params
     */
    private void addStTfBsQueueIcmY(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Every split row carries the composite order code as its reference.
        add.setObject("ref_trx_code", moHd.getObject("mo_code"));
        //获取数据
        DataRow tempParams = new DataRowImpl();
        tempParams.setObject("org_code_c", moHd.getObject("org_code"));
        tempParams.setObject("mo_code_c", moHd.getObject("mo_code"));
        tempParams.setObject("prod_code_c", moHd.getObject("prod_code"));//复材成品
        // Header planned quantity, used as the denominator for products outside the composite BOM.
        tempParams.setObject("p_qty_c", moHd.getObject("p_qty"));
        addStTfBqIcmYs(tempParams, add);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)逻辑过程处理
     *
     * @param params
     */
    private void addStTfBqIcmYs(DataRow params, DataRow add) {
        //1.参数合法性验证
        addStTfBqIcmYsParams(params);
        //2.获取数据
        addStTfBqIcmYsGetDatas(params);
        //3.遍历写入
        addStTfBqIcmYsFor(params, add);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)遍历写入
     *
     * @param params
     */
    private void addStTfBqIcmYsFor(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoSprodQtys = row.getObject("ds_mo_s_prod_qtys", DataTable.class);
        // Each product group from the sub-order totals is split across that product's sub-orders.
        // The last sub-order takes whatever is left, so the group always adds up to dtQtys
        // exactly, whatever rounding the division applies.
        dsMoSprodQtys.forEach(b -> {
            DataTable dsMoS = row.getObject("ds_mo_s", DataTable.class);
            List<DataRowImpl> dsMosDt = (List) dsMoS.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code")))
                    .collect(Collectors.toList());
            DataTable dsProdC = row.getObject("ds_prod_c", DataTable.class);
            List<DataRowImpl> es = (List) dsProdC.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code"))).collect(Collectors.toList());
            String isComplex = null;
            BigDecimal dtQtys = null;
            BigDecimal q = row.getNumeric("q");//完工数量计算
            if (es.size() > 0) {//复材处理
                // A product found in the composite BOM is scaled by its summed board_qty. For
                // example, q=10 and board_qty=4 give 40.
                BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                dtQtys = NumberUtils.multiply(boardQty, q);
                isComplex = "y";
            } else {
                BigDecimal pQtys = b.getNumeric("p_qtys");
                BigDecimal pQtyC = params.getNumeric("p_qty_c");
                // Products outside the composite BOM get a share of the completed quantity in
                // proportion to their planned total against the header's p_qty_c.
                dtQtys = NumberUtils.multiply(q, NumberUtils.divide(pQtys, pQtyC));
                isComplex = "n";
            }
            DataTable adds = new DataTable();
            for (int i = 0; i < dsMosDt.size(); i++) { //生产单遍历
                DataRowImpl k = dsMosDt.get(i);
                DataRowImpl tempAdd = new DataRowImpl();
                adds.add(tempAdd);
                // Every split row starts as a copy of the header row, including trx_code and
                // ref_trx_code. Only the fields set after this differ.
                tempAdd.addAll(add);
                tempAdd.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tempAdd.setObject("mtrl_code", k.getObject("prod_code"));
                tempAdd.setObject("mo_code", k.getObject("mo_code"));
                tempAdd.setObject("erp_mo", k.getObject("erp_mo"));
                // trx_seq restarts at 1 for each product group, so rows of different groups can
                // share a sequence number under the same trx_code.
                tempAdd.setObject("trx_seq", (i + 1));
                if (("y").equals(isComplex)) {//复材
                    // Example: q=10 and board_qty=2 give dtQtys=20. With sub-orders p_qty 1 and 2
                    // (p_qtys 3), the first gets 20×1/3 and the last gets 20 minus that share.
                    if (i == dsMosDt.size() - 1) {//最后一条处理直接相分
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                        BigDecimal quantity =
                                NumberUtils.multiply(NumberUtils.multiply(q, boardQty), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);//减掉使用的数量
                    }
                } else {
                    // Example: q=50, p_qtys=30 and p_qty_c=60 give dtQtys=25. With sub-orders
                    // p_qty 10 and 20, the first gets 25×10/30 and the last gets the remainder.
                    if (i == dsMosDt.size() - 1) {//最后一条处理直接相分
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        BigDecimal quantity = NumberUtils.multiply(NumberUtils.multiply(q,
                                NumberUtils.divide(b.getNumeric("p_qtys"), params.getNumeric("p_qty_c"))), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);//减掉使用的数量
                    }
                }
            }
            //写入数据
            if (adds.isNotEmpty()) {
                DataTable ts = new DataTable();
                adds.forEach(k -> {
                    // Zero, negative or empty shares are dropped, so a group may insert fewer rows
                    // than it has sub-orders.
                    if (k.existsAndNotEmpty("quantity") && NumberUtils.greater(k.getNumeric("quantity"),
                            BigDecimal.ZERO)) {
                        ts.add(k);
                    }
                });
                if (ts.isNotEmpty()) {
                    masterDaoHelper.insertTable("bs_queue", ts);
                }
            }
        });
        // With no sub-orders under the composite order, the header row is inserted unsplit, but
        // only when its quantity is positive.
        if (dsMoSprodQtys.isEmpty() && add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"),
                BigDecimal.ZERO)) {
            masterDaoHelper.insertTable("bs_queue", add);
        }
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)数据获取
     *
     * @param params
     */
    private void addStTfBqIcmYsGetDatas(DataRow params) {
        // The order matters only for the scratch row. All four steps write into it, and step 280
        // also loads mo_hd when it is absent.
        addStTfBqIcmYsDsProdC(params);
        addStTfBqIcmYsDsMoS(params);//生产单数据
        addStTfBqIcmYsDmsq(params);
        addStTfBqIcmYsQ(params);
    }

    /**
     * Sets row "q" to the composite order's total completed quantity, taken per process when
     * cal_res_type is 2 and from bs_mo_prog otherwise. The split above depends on this value.
     */
    private void addStTfBqIcmYsQ(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code_c"));
            in.setObject("mo_code", params.getObject("mo_code_c"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = "";
        if (moHd.getInt("cal_res_type") == 2) {
            sql = "select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys \n" +
                    "from bs_mo_prog_wp a\n" +
                    "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                    "where a.org_code=:org_code_c and a.mo_code=:mo_code_c\n";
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
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0284",
                    new Object[]{params.getObject("mo_code_c")});
            throw new BusinessException(msg);
        }
        row.setObject("q", dataRow.getObject("t_qtys"));
    }

    private void addStTfBqIcmYsDmsq(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = "select prod_code,sum(p_qty) p_qtys from bs_mo where org_code=:org_code_c and complex_mo_code=:mo_code_c  and is_complex_mo<>'y' group by prod_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s_prod_qtys", dts);
    }

    private void addStTfBqIcmYsDsMoS(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = "select mo_code,erp_mo,prod_code,p_qty from bs_mo \n" +
                "where org_code=:org_code_c and complex_mo_code=:mo_code_c and is_complex_mo<>'y'";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s", dts);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)数据获取-数据主要来源于MES自身的BOM关系
     *
     * @param params
     */
    private void addStTfBqIcmYsDsProdC(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("prod_code_c", params.getObject("prod_code_c"));
        String sql = "select b.prod_code,sum(b.board_qty) board_qty from bs_complex_mtrl_hd a \n" +
                "left join bs_complex_mtrl b on a.org_code=b.org_code and a.complex_mtrl_code=b.complex_mtrl_code \n" +
                "where a.org_code=:org_code_c and a.complex_prod_code=:prod_code_c group by b.prod_code";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_prod_c", dts);
    }

    private void addStTfBqIcmYsParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "org_code_c" //组织
                , "mo_code_c"//通知单号
                , "prod_code_c"//成品物料
                , "p_qty_c" //成品总量
        }, 3L);
        // The caller passes a fresh parameter row, so this normally creates a new scratch row. The
        // lookups never touch the caller's own row.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 新增机台的上线操作处理
     *
     * @param params
     * @param row
     */
    private void ckMdTfPtl(DataRow params, DataRow row) {
        DataTable dsPostLd = row.getObject("mtool_tf_list", DataTable.class);
        // Duplicates are matched by eam_code, and only the first row for each piece of equipment
        // is used.
        List<String> mtList = new ArrayList<>();//过滤重复数据
        dsPostLd.forEach(b -> {
            if (mtList.contains(b.getString("eam_code"))) {
                return;
            }
            mtList.add(b.getString("eam_code"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            // Online binds to mo_code_t, whereas the offline step uses mo_code.
            temp.setObject("amo_code", params.getObject("mo_code_t"));
            temp.setObject("awp_code", b.getObject("wp_code"));
            temp.setObject("awu_code", b.getObject("wu_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            mesMtoolCommonService.mesMtoolOnLine(temp);
        });
    }

    /**
     * 新增机台的下线操作
     *
     * @param params
     * @param row
     */
    private void ckMdTfDpl(DataRow params, DataRow row) {
        DataTable mtoolOffLineList = row.getObject("mtool_off_line_list", DataTable.class);
        // Only the first row per eam_code is taken offline, so repeated rows do not trigger a
        // second offline call.
        List<String> mtList = new ArrayList<>();//过滤重复数据
        mtoolOffLineList.forEach(b -> {
            if (mtList.contains(b.getString("eam_code"))) {
                return;
            }
            mtList.add(b.getString("eam_code"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            mesMtoolCommonService.mesMtoolOffLineById(temp);
        });
    }

    /**
     * 机台上下线的处理
     *
     * @param params 参数
     * @param row    中间变量
     */
    private void ckMdTfTmdtOt(DataRow params, DataRow row) {
        DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
        // Deal types 1 and 3 on the header are stamped onto every equipment row, together with the
        // current tf_code, replacing each row's own type.
        int tMtoolDealType = row.getInt("t_mtool_deal_type");
        if (1 == tMtoolDealType || 3 == tMtoolDealType) {
            dsMtoolLd.forEach(b -> {
                b.setObject("mtool_deal_type", tMtoolDealType);
                b.setObject("tf_code", params.getObject("tf_code"));
            });
        }

        DataTable mtoolOffLineList = new DataTable();
        DataTable mtoolTfList = new DataTable();
        // Both lists are stored on row before they are filled. ckMdTfPtl and ckMdTfDpl read these
        // same tables, so this method must run before them.
        row.setObject("mtool_tf_list", mtoolTfList);
        row.setObject("mtool_off_line_list", mtoolOffLineList);
        DataTable upMtools = new DataTable();

        dsMtoolLd.forEach(b -> {
            // Type 3 keeps the equipment attached and only moves its mes_mo_eam record from the
            // old tf_code to the new one.
            if (b.getInt("mtool_deal_type") == 3) {//新增上下线的同时处理
                DataRowImpl up = new DataRowImpl();
                upMtools.add(up);
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "mes_mo_eam");
                in.setObject("moeam_inc", b.getObject("moeam_inc"));
                in.setLong("check_type", 1L);
                DataRow dataRow = checkHelper.checkData(in);
                up.setObject("old_moeam_inc", b.getObject("moeam_inc"));
                up.setObject("old_tf_code", dataRow.getObject("tf_code"));
                up.setObject("tf_code", b.getObject("tf_code"));
            } else {
                // Every type other than 3 goes offline. Type 2 is also queued to come back online,
                // and type 1 only goes offline.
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
}
