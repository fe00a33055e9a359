package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoLbService extends BaseService {
    @Autowired
    private BsService bsService;

    /**
     * 根据工单表头补全标签行信息，并按diy_type处理
     *
     * @param params.row       标签行，包含mo_hd工单表头
     * @param params.diy_type  处理类型
     */
    private void checkRule(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // 获取工单表头信息
        DataRow moData = row.getObject("mo_hd", DataRow.class);

        // 加入org_code，mo_code，prod_code，设置asystem为mes
        row.setObject("org_code", moData.getObject("org_code"));
        row.setObject("mo_code", moData.getObject("mo_code"));
        row.setObject("prod_code", moData.getObject("prod_code"));
        row.setObject("asystem", "mes");

        // The diy_type checks are independent, so each handler runs only for its own value. Values
        // outside 1 to 3 get only the copied fields.
        if (1 == params.getInt("diy_type")) {
            disposeLbtypeOne(params);
        }
        if (2 == params.getInt("diy_type")) {
            disposeLbtypeTwo(params);
        }
        if (3 == params.getInt("diy_type")) {
            disposeLbtypeThree(params);
        }
    }

    /**
     * 获取需要打印的数据
     *
     * @param params.acclb_code   散货单号
     * @param params.org_code     组织ID
     */
    private void mesGetMoLbPrintDsMoAcclb(DataRow params) {
        // row不存在则创建并设置到params的row中
        if (params.notExistsOrIsEmpty("row")) {
            // Creates row so that ds_mo_lb can be stored in it below.
            params.setObject("row", new DataRowImpl());
        }
        // 获取单条散货单表数据，存在ds_mo_lb中
        String sql = "select mes_mo_lb_acclb.org_code,mes_mo_lb_acclb.mo_acclb_id,\n" +
                "mes_mo_lb_acclb.mo_code,stdacc.sub_lbtype_code\n" +
                "from mes_mo_lb_acclb \n" +
                "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code\n" +
                "where mes_mo_lb_acclb.org_code=:org_code and mes_mo_lb_acclb.acclb_code=:acclb_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "acclb_code"});
        // Only the first matching bulk row is used. When there are none, the message names
        // acclb_code and org_code.
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            String msg = checkHelper.getColumnUndefinedMsg(temp, new String[]{"acclb_code", "org_code"});
            throw new BusinessException(msg);
        }
        // 数据加入到row数据集的ds_mo_lb中
        params.getObject("row", DataRow.class).setObject("ds_mo_lb", lbs.get(0));
    }

    /**
     * 获取打印数据
     *
     * @param params.row.ds_mo_lb     工单标签信息数据集
     */
    private void mesGetMoLbPrintDsMoLbPrints(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dtsTemp = queryDataPrints(params, row);

        params.setObject("ds_mo_lb_print", dtsTemp);
        // 汇总装箱标签数量
        disSneakPackQty(params);
        // 查询小箱数据
        queryLbInDts(params);
    }

    /**
     * 查询打印数据
     *
     * @param params.org_code     组织ID
     * @param params.mo_code      工单ID
     * @param params.lb_code      标签ID
     * @param params.lb_codes     标签ID列表
     * @param row.ds_mo_lb        单条标签数据
     */
    private DataTable queryDataPrints(DataRow params, DataRow row) {
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String sql = "select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n" +
                "a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,\n" +
                "a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,\n" +
                "a.new_lb_code,a.src_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,\n" +
                "a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,\n" +
                "a.lpn_id,a.lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,\n" +
                "a.is_wp_cmp,a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,\n" +
                "a.print_user,a.print_date,a.print_times,a.is_sdcl,a.sd_cl_user,a.sd_cl_date,\n" +
                "a.is_cpx_pack,a.pallet_code,a.rework_tp_code,a.remark,a.created_by,a.created_date,\n" +
                "a.updated_by,a.updated_date,a.org_lb_code,a.is_third_print,a.next_wp_code,\n" +
                "b.prod_code,b.prod_sku_code,c.prod_name,c.prod_desc,b.cust_code,\n" +
                "d.cust_name,c.prod_model,\n" +
                "case when a.prod_lotno is null then b.prod_lotno else a.prod_lotno end prod_lotno \n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n" +
                "left join vi_bs_prod c on a.org_code=c.org_code and b.prod_code=c.prod_code\n" +
                "left join bs_cust d on b.cust_code=d.cust_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        // The order code from ds_mo_lb is the default; a non-empty mo_code in params replaces it.
        // queryLbInDts passes params without mo_code, so its lookup stays on the label's own
        // order.
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        if (params.existsAndNotEmpty("mo_code")) {
            temp.setObject("mo_code", params.getObject("mo_code"));
        }
        DataTable dtsTemp = new DataTable();
        // Maximum number of label codes bound into one IN list. For example, 450 codes run three
        // queries of 200, 200 and 50, and their rows are appended in that order.
        int count = 200;

        if (params.existsAndNotEmpty("lb_codes")) {
            // 分批查询，每批最多count个标签
            sql = sql + " and a.lb_code in (:lb_codes) ";
            List<String> lbs = params.getObject("lb_codes", List.class);
            List<String> tempLbs = new ArrayList<>();
            for (int i = 0; i < lbs.size(); i++) {
                tempLbs.add(lbs.get(i));
                if (tempLbs.size() >= count) {
                    // The same list object is bound and then cleared, so the select must finish
                    // before the clear. Results are copied into dtsTemp with addRows.
                    temp.setObject("lb_codes", tempLbs);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    if (dts.isNotEmpty()) {
                        dtsTemp.addRows(dts.getRows());
                    }
                    tempLbs.clear();
                }
            }
            // Runs the final partial batch. When the count is an exact multiple of 200, this list
            // is empty and no query runs.
            if (tempLbs.size() > 0) {
                temp.setObject("lb_codes", tempLbs);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dtsTemp.addRows(dts.getRows());
                }
            }
        } else {
            // 单个标签查询
            sql = sql + " and a.lb_code =:lb_code ";
            // Without lb_codes this filters on a single lb_code. A missing lb_code is bound as it
            // is rather than rejected.
            temp.setObject("lb_code", params.getObject("lb_code"));
            DataTable dts = masterDaoHelper.select(sql, temp);
            if (dts.isNotEmpty()) {
                dtsTemp.addRows(dts.getRows());
            }
        }
        return dtsTemp;
    }

    /**
     * 查询转换到打印标签上的标签，作为明细加入打印数据
     *
     * @param params.org_code        组织ID
     * @param params.ds_mo_lb_print  标签打印信息表
     * @param params.row.ds_mo_lb    单条标签数据
     */
    private void queryLbInDts(DataRow params) {
        if (params.notExistsOrIsEmpty("ds_mo_lb_print")) {
            return;
        }
        DataTable dsMoLbPrint = params.getObject("ds_mo_lb_print", DataTable.class);
        if (dsMoLbPrint.isEmpty()) {
            return;
        }
        int count = 200;
        List<String> newLbList = new ArrayList<>();
        List<String> newPackLbList = new ArrayList<>();
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        // 查询转换到打印标签上的标签
        String sql = "select lb_code from mes_mo_tflb where org_code =:org_code\n" +
                "and new_lb_code in(:new_lbs)";
        // Collects the print rows' label codes in batches of 200, in the same way as
        // queryDataPrints. Every mes_mo_tflb lb_code whose new_lb_code is one of them is gathered
        // into newPackLbList.
        for (DataRowImpl b : dsMoLbPrint.getRows()) {
            newLbList.add(b.getString("lb_code"));
            if (newLbList.size() >= count) {
                t.setObject("new_lbs", newLbList);
                DataTable dts = masterDaoHelper.select(sql, t);
                if (dts.isNotEmpty()) {
                    for (DataRowImpl lb : dts.getRows()) {
                        newPackLbList.add(lb.getString("lb_code"));
                    }
                }
                newLbList.clear();
            }
        }
        if (newLbList.size() > 0) {
            t.setObject("new_lbs", newLbList);
            DataTable dts = masterDaoHelper.select(sql, t);
            if (dts.isNotEmpty()) {
                for (DataRowImpl lb : dts.getRows()) {
                    newPackLbList.add(lb.getString("lb_code"));
                }
            }
        }

        if (newPackLbList.size() > 0) {
            DataRow row1 = params.getObject("row", DataRow.class);
            // t is reused for the detail lookup. It is cleared so the batching key new_lbs is not
            // sent, and only org_code and lb_codes are set.
            t.clear();
            t.setObject("lb_codes", newPackLbList);
            t.setObject("org_code", params.getObject("org_code"));

            DataTable dtsTemp = queryDataPrints(t, row1);
            if (dtsTemp.isNotEmpty()) {
                //给dsMoLbPrint的新正标添加明细表
                dsMoLbPrint.forEach(b1 -> {
                    String lbCode = b1.getString("lb_code");
                    // Detail rows belong to the print row whose lb_code equals their new_lb_code.
                    // Rows that match no print row are dropped.
                    List<DataRowImpl> ls = dtsTemp.stream().filter(k -> lbCode.equals(k.getString("new_lb_code"))).collect(Collectors.toList());
                    if (!ls.isEmpty()) {
                        for (int i = 0; i < ls.size(); i++) {
                            // seq restarts at 1 for each print label. Three details give 1, 2, 3,
                            // numbered in query result order.
                            ls.get(i).setLong("seq", i + 1);
                        }
                        b1.setString("new_lb_code", lbCode);
                        // lb_qty has already been replaced by the summed quantity when
                        // disSneakPackQty ran first, so new_lb_qty carries that total.
                        b1.setObject("new_lb_qty", b1.getObject("lb_qty"));
                        b1.setObject("print_table_datas", ls);
                    }
                });
            }
        }
    }

    /**
     * 汇总装箱标签下的标签数量
     *
     * @param params.org_code 组织ID
     * @param params.ds_mo_lb_print 标签打印信息查询表
     */
    private void disSneakPackQty(DataRow params) {
        if (params.notExistsOrIsEmpty("ds_mo_lb_print")) {
            return;
        }
        DataTable dsMoLbPrint = params.getObject("ds_mo_lb_print", DataTable.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        dsMoLbPrint.forEach(b -> {
            // Only the exact value "n" is skipped. Null, "y" or any other value is treated as a
            // packing label and summed.
            if ("n".equals(b.getString("is_cpx_pack"))) {
                // 非装箱标签不处理
                return;
            }
            temp.setObject("new_lb_code", b.getObject("lb_code"));
            // Runs one query per packing label. The cost grows with the number of print rows.
            String sql = "select lb_qty from mes_mo_lb where org_code =:org_code and new_lb_code =:new_lb_code";
            DataTable lbs = masterDaoHelper.select(sql, temp);
            if (lbs.isEmpty()) {
                // With no child labels, the packing label keeps its own lb_qty.
                return;
            }
            BigDecimal sumQty = BigDecimal.ZERO;
            for (DataRowImpl lb : lbs.getRows()) {
                sumQty = NumberUtils.add(sumQty, lb.getNumeric("lb_qty"));
            }
            // Overwrites lb_qty with the sum of the children, for example 10 + 15 + 5 = 30.
            b.setObject("lb_qty", sumQty);
        });
    }

    /**
     * 获取工单信息及打印模板编号
     *
     * @param params.row.ds_mo_lb   标签数据
     */
    private void mesGetMoLbPrintDsMo(DataRow params) {
        // Loads mo_hd first, because mesGetMoLbPrintInit reads init_lbtype_code and
        // label_temp_code from it.
        getDsMo(params);
        mesGetMoLbPrintInit(params);
        // Each lookup sets "end" once it has chosen a_print_temp_code, and that stops the later
        // lookups. The flag is removed before returning so it does not stop the next call that
        // shares params.
        if (params.exists("end")) {
            params.remove("end");
            return;
        }
        // bs_mo_tpwp（工序标签模板号）
        mesGetMoLbPrintTr(params);
        if (params.exists("end")) {
            params.remove("end");
            return;
        }
        // bs_mo_lb_stdacc（标准拆装打印模板）
        mesGetMoLbPrintAcc(params);
        if (params.exists("end")) {
            params.remove("end");
        }
    }

    /**
     * 获取工单信息及拆装打印模板编号
     *
     * @param params.row.ds_mo_lb 标签数据
     */
    private void mesGetMoLbPrintDsMoAcc(DataRow params) {
        getDsMo(params);
        mesGetMoLbPrintAcc(params);
    }
    /**
     * 根据拆装标准获取打印模板编号
     * @param params.row.ds_mo_lb 标签数据
     */
    private void mesGetMoLbPrintAcc(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String msg = null;
        // A bulk order without sub_lbtype_code cannot select a standard. The message names
        // acclb_code when there is no lb_code.
        if (dsMoLb.notExistsOrIsEmpty("sub_lbtype_code")) {
            if (params.notExistsOrIsEmpty("lb_code")) {
                msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("acclb_code")});
            } else {
                msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
            }
            throw new BusinessException(msg);
        }
        // 获取符合条件的入库成品标准信息
        String sql = "select bs_mo_tpwp.wp_code chk_wp_code,bs_mo_lb_stdacc.sub_lbtype_code,bs_mo_lb_stdacc.label_temp_code \n" +
                "from bs_mo_lb_stdacc left join bs_mo_tpwp on bs_mo_lb_stdacc.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id\n" +
                "where bs_mo_lb_stdacc.org_code=:org_code and bs_mo_lb_stdacc.mo_code=:mo_code and bs_mo_lb_stdacc.sub_lbtype_code=:lbtype_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        temp.setObject("lbtype_code", dsMoLb.getObject("sub_lbtype_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 取第一个已配置的打印模板编号
        if (dts.isNotEmpty()) {
            String labelTempCode = "";
            // Takes the first row with a non-empty label_temp_code. If several standards match,
            // the result depends on row order because the query has no ORDER BY.
            for (DataRowImpl dtsRow : dts.getRows()) {
                if (dtsRow.existsAndNotEmpty("label_temp_code")) {
                    labelTempCode = dtsRow.getString("label_temp_code");
                    break;
                }
            }
            // Rows exist, but none has a template. This is an error, not a fall-through.
            if (StringUtils.isEmpty(labelTempCode)) {
                if (params.notExistsOrIsEmpty("lb_code")) {
                    msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("acclb_code")});
                } else {
                    msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
                }
                throw new BusinessException(msg);
            }
            // end = y tells mesGetMoLbPrintDsMo to stop the chain.
            params.setObject("a_print_temp_code", labelTempCode);
            params.setObject("end", "y");
            return;
        }
        // No standard matched the order and the sub label type.
        if (params.notExistsOrIsEmpty("lb_code")) {
            msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("acclb_code")});
        } else {
            msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
        }
        throw new BusinessException(msg);
    }
    /**
     * 根据工序的转换标签类型获取打印模板编号
     * @param params.row.ds_mo_lb 标签对象
     */
    private void mesGetMoLbPrintTr(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        String sql = "select wp_code,new_lbtype_code,label_temp_code \n" +
                "from bs_mo_tpwp \n" +
                "where org_code=:org_code and mo_code=:mo_code and new_lbtype_code=:lbtype_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", dsMoLb.getObject("mo_code"));
        // Matches the label's current lbtype_code against the new_lbtype_code of the order's
        // processes.
        temp.setObject("lbtype_code", dsMoLb.getObject("lbtype_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 取第一个已配置的打印模板编号
        if (dts.isNotEmpty()) {
            String labelTempCode = "";
            for (DataRowImpl dtsRow : dts.getRows()) {
                if (dtsRow.existsAndNotEmpty("label_temp_code")) {
                    labelTempCode = dtsRow.getString("label_temp_code");
                    break;
                }
            }
            // A matching process without a template is an error. If no process matches at all, the
            // method returns without setting end, so mesGetMoLbPrintAcc is tried next.
            if (StringUtils.isEmpty(labelTempCode)) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
                throw new BusinessException(msg);
            }
            params.setObject("a_print_temp_code", labelTempCode);
            params.setObject("end", "y");
            return;
        }
    }
    /**
     * 标签类型等于工单初始标签类型时，取工单的打印模板编号
     * @param params.row.mo_hd 工单
     */
    private void mesGetMoLbPrintInit(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class);
        // 源头
        if (dsMoLb.getString("lbtype_code").equals(dsMo.getString("init_lbtype_code"))) {
            // A missing template on the order throws here instead of falling through to the
            // process or standard lookups.
            if (dsMo.notExistsOrIsEmpty("label_temp_code")) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0558", new Object[]{params.getString("lb_code")});
                throw new BusinessException(msg);
            }
            params.setObject("a_print_temp_code", dsMo.getObject("label_temp_code"));
            params.setObject("end", "y");
        }
    }

    /**
     * 获取工单
     * @param params.row.ds_mo_lb   标签数据
     */
    private void getDsMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoLb = row.getObject("ds_mo_lb", DataRow.class);
        // 查询工单
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", dsMoLb.getString("org_code"));
        in.setString("mo_code", dsMoLb.getString("mo_code"));
        // The row that checkData returns is stored as mo_hd, and later steps read their fields
        // from it.
        in.setLong("check_type", 1L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    /**
     * 根据标签查询标签信息
     * @param params.lb_code    标签ID
     * @param params.org_code   组织ID
     */
    private void mesGetMoLbPrintDsMoLb(DataRow params) {
        // Creates row so that ds_mo_lb can be stored in it below.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        String sql = "select org_code,mo_code,lbtype_code,new_lbtype_code,lb_code\n" +
                "from mes_mo_lb  where org_code=:org_code and lb_code=:lb_code  order by created_date desc ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "lb_code"});
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            String msg = checkHelper.getColumnUndefinedMsg(temp, new String[]{"lb_code", "org_code"});
            throw new BusinessException(msg);
        }
        // Only the first row is kept.
        params.getObject("row", DataRow.class).setObject("ds_mo_lb", lbs.get(0));
    }

    /**
     * 检查必要的参数：组织编号，工单编号，是否赋值
     */
    private void checkGenerateLbCodeParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    /**
     * 检查参数
     *
     * @param params     aorg_code     组织编号
     * @param params     amo_code      工单编号
     * @param params     alb_numb      标签数量
     * @param params     albtype_code  标签类型
     */
    private void ckMesCrtLbCodeByLbtypeCodeParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "alb_numb", "albtype_code"}, 3L);
        // row is created only when the key is absent. An existing empty row is kept.
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 检查散货拆装单明细能否删除
     *
     * @param params.org_code   组织ID
     * @param params.dts        整单散货单明细表
     */
    private void checkAccMoLbDel(DataRow params) {
        DataTable dts = params.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        String sql = "select global_id,org_code,mo_code,lb_code,acclb_code,is_use \n" +
                "from mes_mo_lb_acclb  \n" +
                "where org_code = :org_code and mo_code = :mo_code  and created_date between :start and :end ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        // The window runs from the order's creation to one day after the server time, so rows
        // created today are included.
        temp.setObject("start", moHd.getObject("created_date"));
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", temp);
        DataTable accLbs = bsService.queryDatasExceed(q);
        // 判断运行的标签是否使用了该散货单，如使用则无法删除
        if (accLbs.isNotEmpty() && dts.isNotEmpty()) {
            List<DataRowImpl> list = new ArrayList<>();
            Map<String, DataRow> maps = new HashMap<>();
            // Only key membership is used. Duplicate acclb_code values in dts collapse into one
            // key.
            dts.forEach(b -> maps.put(b.getString("acclb_code"), b));
            accLbs.forEach(b -> {
                if (maps.containsKey(b.getString("acclb_code"))) {
                    list.add(b);
                }
            });
            // Every bulk row of this order whose acclb_code appears in dts is passed to
            // checkMesMoLbAcclbIsUse.
            list.forEach(b -> checkMesMoLbAcclbIsUse(b));
        }
    }

    /**
     * 检查更换标签明细能否删除
     *
     * @param params.org_code   组织ID
     * @param params.dts        整单更换标签详细表
     */
    private void checkChangeMoLbDel(DataRow params) {
        DataTable dts = params.getObject("dts", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String sql = "select org_code,mo_code,mo_tpwp_id,next_mo_tpwp_id,lb_code \n" +
                " from mes_mo_lb  \n" +
                " where org_code = :org_code and mo_code = :mo_code  and created_date between :start and :end ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("start", moHd.getObject("created_date"));
        // The same window as checkAccMoLbDel, from the order's created_date to the server time
        // plus one day.
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", temp);
        DataTable moLbs = bsService.queryDatasExceed(q);
        if (moLbs.isNotEmpty() && dts.isNotEmpty()) {
            List<DataRowImpl> list = new ArrayList<>();
            Map<String, DataRow> maps = new HashMap<>();
            dts.forEach(b -> maps.put(b.getString("lb_code"), b));
            moLbs.forEach(b -> {
                if (maps.containsKey(b.getString("lb_code"))) {
                    list.add(b);
                }
            });
            // Every label of this order whose lb_code appears in dts is passed to
            // checkMesMoLbTpSeq.
            list.forEach(b -> checkMesMoLbTpSeq(b));
        }
    }
}
