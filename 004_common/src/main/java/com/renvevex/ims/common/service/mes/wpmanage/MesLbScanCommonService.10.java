package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService {

    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * <p>间歇加工流程配置获取</p>
     */
    private void getBtWpInvestData(DataRow params) {
        // 检索工序信息
        DataRow in = new DataRowImpl();
        // Looks up the process step (bs_wp) and this order's routing steps for it. Reads
        // aorg_code, amo_code and awp_code from params, and params must already hold a "row"
        // DataRow. It writes wp_hd and mo_prog_wps into that row and mo_tpwp_id into params.
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wp_code", params.getString("awp_code"));
        in.setLong("check_type", 1L);
        DataRow wpHd = this.checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("wp_hd", wpHd);
        // 检索生产订单工艺路线
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        // Keeps routing steps that are not cancelled and either have no tf_code or have wp_stat 4,
        // limited to this order and process code.
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, "
                + "a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, "
                + "a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, "
                + "a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs,"
                + " b.is_ngdeal_wp, b.wp_code\n"
                + " from bs_mo_prog_wp a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code\n"
                + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n"
                + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
                + "where (a.tf_code is null or a.wp_stat = 4) and a.org_code =:org_code and a.mo_code =:mo_code\n"
                + "and b.wp_code =:wp_code  and a.is_cancel ='n'";
        DataTable progWps = this.masterDaoHelper.select(sql, temp);
        // No matching routing step for the order is a business error (mes.msg.0042), reported with
        // the org and order codes.
        if (progWps.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        params.getObject("row", DataRow.class).setObject("mo_prog_wps", progWps);
        // 获取对应工序
        DataRow row9 = params.getObject("row", DataRow.class);
        DataTable moProgWps = row9.getObject("mo_prog_wps", DataTable.class);
        // The query already limits rows to awp_code, so the first row returned supplies
        // mo_tpwp_id.
        List<DataRowImpl> wps = moProgWps.stream().filter(b -> params.getString("awp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        params.setObject("mo_tpwp_id", wps.get(0).getObject("mo_tpwp_id"));
    }


    /**
     * 添加合并的子批到主批中
     *
     * @param mesMoSdclDataRow 子批合并单主档
     */
    private void updateSdclMesMoLb(DataRow mesMoSdclDataRow) {
        // Marks the lots listed on the merge order as merged into it (is_sdcl 'y', tmp_lb_grp =
        // sdcl_code). A detail's ext_lb_code takes precedence over its lb_code, and the set drops
        // duplicate codes.
        DataTable mesMoSdclDtDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        Set<String> sdclLbCodes = mesMoSdclDtDataTable.stream().map(obj -> {
            if (obj.existsAndNotEmpty("ext_lb_code")) {
                return obj.getString("ext_lb_code");
            }
            return obj.getString("lb_code");
        }).collect(Collectors.toSet());
        List<String> lbCodeList = new ArrayList<>(sdclLbCodes);
        // The codes are queried in chunks of 500 to keep each IN list bounded. Lots are only
        // matched within the order and the created_date window before_date..after_date, bounds
        // included.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        String sql = "select org_code, mo_code, lb_code, is_sdcl, tmp_lb_grp, lbtype_code, sd_cl_user, is_cpx_pack " +
                "from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code " +
                "and created_date between :before_date and :after_date and lb_code in (:lb_code)";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));
        DataTable dataTable = new DataTable();
        for (List<String> lbCodes : grpList) {
            dataRow.setObject("lb_code", lbCodes);
            DataTable temp = this.masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(temp.getRows());
        }
        // If none of the lots exist, the method returns and nothing is updated.
        if (dataTable.isEmpty()) {
            return;
        }
        List<DataRow> temp = dataTable.stream()
                .filter(mesMoLb -> "y".equals(mesMoLb.getString("is_cpx_pack"))).collect(Collectors.toList());
        // A compound-pack lot can also exist under other orders. Those copies with wp_rs 1,
        // is_cpx_pack 'y' and is_tf_lb 'n' are marked as well, matched on the first lbtype_code
        // found.
        if (temp.size() > 0) {
            lbCodeList = temp.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
            Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
            List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);
            DataRow in = DataRowImpl.create();
            in.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            in.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            in.setObject("lb_code", lbCodeList);
            in.setString("lbtype_code", lbtypeCodeList.get(0));
            String mesMoLbSql = "select org_code, mo_code, lb_code, is_sdcl, sd_cl_user, tmp_lb_grp from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code !=:mo_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and " +
                    "wp_rs = 1 and is_cpx_pack = 'y' and is_tf_lb = 'n'";
            DataTable otherDataTable = this.masterDaoHelper.select(mesMoLbSql, in);
            if (otherDataTable.isNotEmpty()) {
                dataTable.addRows(otherDataTable.getRows());
            }
        }
        List<DataRow> updateList = new ArrayList<>(dataTable.size());
        for (DataRow mesMoLbDataRow : dataTable.getRows()) {
            DataRow updateMesMoLb = DataRowImpl.create();
            // The old_* fields carry the key and prior values as read. The remaining fields are
            // the new values.
            updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
            updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
            updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
            updateMesMoLb.setObject("old_is_sdcl", mesMoLbDataRow.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user", mesMoLbDataRow.getObject("sd_cl_user"));
            updateMesMoLb.setObject("old_tmp_lb_grp", mesMoLbDataRow.getObject("tmp_lb_grp"));
            updateMesMoLb.setString("is_sdcl", "y");
            updateMesMoLb.setString("sd_cl_user", this.requestHelper.getUser().getUserCode());
            updateMesMoLb.setDate("sd_cl_date", this.masterDaoHelper.getServerDateTime());
            updateMesMoLb.setString("tmp_lb_grp", mesMoSdclDataRow.getString("sdcl_code"));
            updateList.add(updateMesMoLb);
        }
        if (updateList.size() > 0) {
            this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }
    }

    /**
     * 获取合并工序后工序
     *
     * @param moTpwpId    当前工序ID
     * @param struList 工序步骤
     * @return 后工序
     */
    private DataRow getAfterBsMoTpwp(String moTpwpId, List<DataRowImpl> struList) {

        // Returns the first step in list order whose predecessor has this mo_tpwp_id and whose own
        // step is not an NG-handling step (is_ngdeal_wp 'n'). Steps without a predecessor or
        // without bs_mo_tpwp are skipped. Returns null if no step matches, and moTpwpId must not
        // be null.
        for (DataRow bsMoTpstruDataRow : struList) {
            if (!bsMoTpstruDataRow.existsAndNotEmpty("prev_bs_mo_tpwp")) {
                continue;
            }
            if (moTpwpId.equals(bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class).getString("mo_tpwp_id"))) {
                DataRow bsMoTpwpDataRow = bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
                if (null == bsMoTpwpDataRow) {
                    continue;
                }
                if ("n".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                    return bsMoTpwpDataRow;
                }
            }
        }
        return null;
    }

    /**
     * 操作子批合并单批次
     *
     * @param mesMoSdclDataRow 子批合并单主档DatRow
     */
    private void dealSdLbs(DataRow mesMoSdclDataRow) {
        // Loads the merge order's sub-lots, validates them and picks the lot that continues in
        // production. It then stamps the details, totals lb_qty into the header, and inserts
        // mes_mo_sdcl_lb and mes_mo_sdcl_flb. Only lots with wp_rs 1 inside the order and date
        // window are loaded, in chunks of 500.
        DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        List<String> lbCodeList = sdclLbDataTable.stream().map(sdclLb -> sdclLb.getString("lb_code")).collect(Collectors.toList());
        List<List<String>> childList = BsUtils.splitList(lbCodeList, 500);
        List<DataRowImpl> curMesMolbs = new ArrayList<>(sdclLbDataTable.size());
        List<DataRowImpl> otherMesMoLbs = new ArrayList<>();
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));
        for (List<String> lbCodes : childList) {
            dataRow.setObject("lb_code", lbCodes);
            String sql = "select lb.lb_code, lb.lb_qty, lb.is_cpx_pack from mes_mo_lb lb\n "
                    + " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.created_date between :before_date and :after_date and lb.wp_rs = 1 and lb.lb_code in (:lb_code)";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                curMesMolbs.addAll(dataTable.getRows());
            }
        }
        // 复合包装批次合并到子批中，需要在其他批次中进行查询
        List<DataRowImpl> cpxPackMesMoLbList = curMesMolbs.stream().filter(curMesMolb -> "y".equals(curMesMolb.getString("is_cpx_pack"))).collect(Collectors.toList());
        if (cpxPackMesMoLbList.size() > 0) {
            List<String> cpxLbCodeList = cpxPackMesMoLbList.stream().map(cpxPackMesMoLb -> cpxPackMesMoLb.getString("lb_code")).collect(Collectors.toList());
            childList = BsUtils.splitList(cpxLbCodeList, 500);
            for (List<String> lbCodes : childList) {
                dataRow.setObject("lb_code", lbCodes);
                String sql = "select lb.lb_code, lb.lb_qty from mes_mo_lb lb\n "
                        + " where lb.org_code =:org_code and lb.mo_code <>:mo_code and lb.lb_code in (:lb_code) and lb.wp_rs = 1";
                DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    otherMesMoLbs.addAll(dataTable.getRows());
                }
            }
            if (otherMesMoLbs.size() > 0) {
                Map<String, List<DataRowImpl>> mesMoLbGrp = otherMesMoLbs.stream().collect(Collectors.groupingBy(mesMoLb -> mesMoLb.getString("lb_code")));
                // A compound-pack lot's quantity includes the same lot code under other orders.
                // For example, 10 here plus 4 and 6 elsewhere gives lb_qty 20. This changes the
                // loaded rows that later feed the detail quantities and the total.
                for (DataRowImpl cpxPackLb : cpxPackMesMoLbList) {
                    if (mesMoLbGrp.containsKey(cpxPackLb.getString("lb_code"))) {
                        List<DataRowImpl> cpxLbList = mesMoLbGrp.get(cpxPackLb.getString("lb_code"));
                        BigDecimal lbQty = cpxPackLb.getNumeric("lb_qty");
                        for (DataRowImpl cpxLb : cpxLbList) {
                            lbQty = NumberUtils.add(lbQty, cpxLb.getNumeric("lb_qty"));
                        }
                        cpxPackLb.setNumeric("lb_qty", lbQty);
                    }
                }
            }
        }
        //验证合并批次是否存在
        if (curMesMolbs.size() != lbCodeList.size()) {
            List<String> existsLbList = curMesMolbs.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            List<String> notExistsLbList = lbCodeList.stream().filter(lbCode -> !existsLbList.contains(lbCode)).collect(Collectors.toList());
            if (notExistsLbList.size() > 0) {
                dataRow.setString("lb_code", notExistsLbList.get(0));
                throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "lb_code"}));
            }
        }

        // 验证合并批次状态
        checkSdLb(mesMoSdclDataRow, curMesMolbs);
        int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // 选择合并子批成功本为当作当前在制批次
        if (1 == clLevType) {
            // The first loaded lot continues as the in-process lot. new_lb_code and lb_code must
            // be set on the header before the hasData queries, because the header is their
            // parameter source.
            mesMoSdclDataRow.setString("new_lb_code", curMesMolbs.get(0).getString("lb_code"));

            String sql = "select 1 from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code "
                    + "and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and lbtype_code <> new_lbtype_code";
            // cl_lb_type is 2 when the lot came from a transfer that changed lot type, otherwise
            // 1. The employee-split check below runs afterwards, so a 3 overrides either value.
            if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                // 转投流程
                mesMoSdclDataRow.setInt("cl_lb_type", 2);
            } else {
                // 正常合并流程
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }

            mesMoSdclDataRow.setString("lb_code", curMesMolbs.get(0).getString("lb_code"));

            // 验证当前子批是否依据人数拆分成员工本
            sql = "select 1 from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code "
                    + "and created_date between :before_date and :after_date and lb_code =:lb_code";
            if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                // 员工本合并操作
                mesMoSdclDataRow.setInt("cl_lb_type", 3);
            }

            // 更新每一个合并批次当前子批【qty】
            for (DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
                List<DataRowImpl> temp = curMesMolbs.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(mesMoSdclLb.getString("lb_code"))).collect(Collectors.toList());
                // The existence check above ensures each detail finds its loaded lot.
                mesMoSdclLb.setNumeric("lb_qty", temp.get(0).getNumeric("lb_qty"));
            }
        }
        // 选择合并子批成功内码为当作当前在制批次
        else if (2 == clLevType) {
            // 查询合并批次是否转投过，需要查找每一个子批转投后的在制批次
            childList = BsUtils.splitList(lbCodeList, 500);
            List<DataRowImpl> tfLbList = new ArrayList<>(lbCodeList.size());
            for (List<String> grp : childList) {
                dataRow.setObject("lb_code", grp);
                // Finds, per sub-lot, the transfer records that produced it with a type change.
                // The sub-lot code is returned as ext_lb_code and the source lot as lb_code.
                String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code, 1 wp_rs from mes_mo_tflb tf\n "
                        + " where tf.org_code =:org_code and tf.mo_code =:mo_code "
                        + "and tf.created_date between :before_date and :after_date and tf.new_lb_code in (:lb_code) and tf.lbtype_code <> tf.new_lbtype_code";
                DataTable dataTable = this.masterDaoHelper.select(sqlForInnerLb, dataRow);
                tfLbList.addAll(dataTable.getRows());
            }
            Map<String, List<DataRowImpl>> tfLbGrpByNewLbCode = tfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
            //需要添加到当前子合并批次中的内码，不在合并批次中
            Set<String> curExtLbCodeSet = tfLbGrpByNewLbCode.keySet();
            // 【curLb】为合并前子批数据
            for (DataRowImpl curLb : curMesMolbs) {
                // Each source record takes is_cpx_pack, and the sub-lot's quantity as new_lb_qty.
                if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                    List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                    for (DataRowImpl innerLb : values) {
                        innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                        innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                    }
                }
                // A sub-lot with no transfer record is kept as is, with new_lb_qty 0.
                if (!curExtLbCodeSet.contains(curLb.getString("lb_code"))) {
                    // 扩展内码不包含当前子批次
                    curLb.setNumeric("new_lb_qty", BigDecimal.ZERO);
                    tfLbList.add(curLb);
                }
            }
            // 已转投的子本批次合并
            sdclLbDataTable.clear();
            // The details are replaced by the source records plus the untransferred sub-lots.
            sdclLbDataTable.addRows(tfLbList);
            // 验证转投批次数量
            List<DataRowImpl> temp = sdclLbDataTable.stream()
                    .filter(sdclLbDataRow ->
                            NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO)
                                    && NumberUtils.greater(sdclLbDataRow.getNumeric("lb_qty"), sdclLbDataRow.getNumeric("new_lb_qty")))
                    .collect(Collectors.toList());
            if (temp.size() > 0) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1131", new Object[]{temp.get(0).getString("lb_code")}));
            }
            // 查询复合子批数据所在其他合并数据
            temp = sdclLbDataTable.stream().filter(sdclLb -> "y".equals(sdclLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            // For compound-pack rows, transfer records into the same sub-lot under other orders
            // are added as details with the same new_lb_qty. This happens after the quantity check
            // above.
            if (temp.size() > 0) {
                Set<String> extLbCodeSet = temp.stream().map(sdclLb -> sdclLb.getString("ext_lb_code")).collect(Collectors.toSet());
                childList = BsUtils.splitList(new ArrayList<>(extLbCodeSet), 500);
                String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code from mes_mo_tflb tf\n "
                        + " where tf.org_code =:org_code and tf.mo_code !=:mo_code and tf.new_lb_code in (:lb_code) and tf.lbtype_code <> tf.new_lbtype_code";
                List<DataRowImpl> cpxPackTfLbList = new ArrayList<>(lbCodeList.size());
                for (List<String> grp : childList) {
                    dataRow.setObject("lb_code", grp);
                    DataTable otherSdclLbDataTable = this.masterDaoHelper.select(sqlForInnerLb, dataRow);
                    if (otherSdclLbDataTable.isNotEmpty()) {
                        cpxPackTfLbList.addAll(otherSdclLbDataTable.getRows());
                    }
                }
                tfLbGrpByNewLbCode = cpxPackTfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
                for (DataRowImpl curLb : curMesMolbs) {
                    if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                        List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                        for (DataRowImpl innerLb : values) {
                            innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                            innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                        }
                    }
                }
                sdclLbDataTable.addRows(cpxPackTfLbList);
            }
            //更新数据
            mesMoSdclDataRow.setObject("sdcl_dts", sdclLbDataTable);
            // The first detail with new_lb_qty above 0 is a transfer source, and its original
            // lb_code continues as the lot. cl_lb_type follows the same 1/2/3 rules as above. With
            // no such detail the type is 1 and new_lb_code is not set here.
            temp = sdclLbDataTable.stream()
                    .filter(sdclLbDataRow -> NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO))
                    .collect(Collectors.toList());
            if (temp.size() > 0) {
                mesMoSdclDataRow.setString("new_lb_code", temp.get(0).getString("lb_code"));
                String sql = "select 1 from mes_mo_tflb\n " +
                        "where org_code =:org_code and mo_code =:mo_code "
                        + " and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and lbtype_code <> new_lbtype_code";
                // 验证合并子批是否转投,1-人为操作，2-转投
                if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 2);
                } else {
                    mesMoSdclDataRow.setInt("cl_lb_type", 1);
                }
                mesMoSdclDataRow.setString("lb_code", temp.get(0).getString("lb_code"));
                // 验证当前合并批次是否依据人数拆分成员工本
                sql = "select 1 from mes_mo_lb_acclb\n" +
                        " where org_code =:org_code and mo_code =:mo_code "
                        + "and created_date between :before_date and :after_date and lb_code =:lb_code";
                if (this.masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 3);
                }
            } else {
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }
        }
        // Every detail is stamped with the header keys, and sku_code is taken from prod_sku_code.
        // The header's lb_qty is the sum of the details, for example 5 + 7 + 8 = 20.
        BigDecimal totalLbQty = BigDecimal.ZERO;
        for (DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
            mesMoSdclLb.setString("sdcl_code", mesMoSdclDataRow.getString("sdcl_code"));
            mesMoSdclLb.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            mesMoSdclLb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            mesMoSdclLb.setString("sku_code", mesMoSdclDataRow.getString("prod_sku_code"));
            totalLbQty = NumberUtils.add(totalLbQty, mesMoSdclLb.getNumeric("lb_qty"));
        }
        mesMoSdclDataRow.setNumeric("lb_qty", totalLbQty);
        // 增加合并子批接口
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesLbSdclCheckForApi(mesMoSdclDataRow));

        this.masterDaoHelper.insertTable("mes_mo_sdcl_lb", sdclLbDataTable);
        // These fields are set after the first insert, so only the mes_mo_sdcl_flb insert sees
        // them.
        for (DataRow sdclLb : sdclLbDataTable.getRows()) {
            sdclLb.setInt("lbcl_rs", 0);
            sdclLb.setInt("ng_deal_type", 0);
            sdclLb.setNumeric("clscrap_qty", BigDecimal.ZERO);
            sdclLb.setNumeric("spin_qty", BigDecimal.ZERO);
        }
        this.masterDaoHelper.insertTable("mes_mo_sdcl_flb", sdclLbDataTable);

        // 质检
        if (this.grantHelper.enableQc()) {
            sendQcs(mesMoSdclDataRow);
        }

    }

}
