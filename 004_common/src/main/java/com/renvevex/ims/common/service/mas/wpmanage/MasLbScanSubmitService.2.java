package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Scan-submit logic: auto stock-in, MO sin creation, and the checks that
 * validate account-lot and standard-account links.
 */
@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService; // 生产参数

    private void autInStock(DataRow mesWpContext) {
        // c. 判断批次是否最后工序；是，
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
            // i. lbwp_pass_qty取彩码数量lb_qty；
            mesWpContext.setNumeric("lbwp_pass_qty", lbInfo.getNumeric("lb_qty"));
            // ii. 自动入库；
            this.createMoSin(mesWpContext);
        }
    }


    private void createMoSin(DataRow lbReportPrams) {
        // 插入mes_mo_sin表 和 mes_mo_sin_lb 表
        DataRow moInfo = lbReportPrams.getObject("mo_info", DataRow.class);

        // 是否自动入库
        DataRow moTpRow = this.selMoTpMasInfo(moInfo);
        // A missing tp row or auto_in = "n" skips stock-in entirely. Any other auto_in value goes
        // on to insert.
        if (moTpRow == null || "n".equals(moTpRow.getString("auto_in"))) {
            // 不自动入库时不生成入库单
            return;
        }

        // 生产参数
        String mesp0102 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0102", false);

        // 彩码信息
        DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);

        // 欲入库数量
        BigDecimal lbwpPassQty = lbReportPrams.getNumeric("lbwp_pass_qty");

        // 入库单表
        DataRow moSinParams = new DataRowImpl();
        moSinParams.setObject("org_code", moInfo.getString("org_code"));

        // bs_dn_rule 编码规则
        DataRow params = new DataRowImpl();
        params.setString("org_code", moInfo.getString("org_code"));
        params.setString("dn_rule_code", "MES_MO_SIN_CODE");

        // 入库单号  	sin_code
        String sinCode = bsService.createCode(params);
        moSinParams.setObject("sin_code", sinCode);
        // 入库操作者	sin_user
        moSinParams.setObject("sin_user", requestHelper.getUser().getUserCode());
        // 入库时间	sin_date
        moSinParams.setObject("sin_date", masterDaoHelper.getServerDateTime());
        // 生产指令	mo_code
        moSinParams.setObject("mo_code", moInfo.getString("mo_code"));
        // The stock-in quantity is the label's wp_pass_qty plus the pass quantity for this submit.
        // For example, 10 + 5 = 15. The same value goes to both the header and the label detail
        // row.
        BigDecimal qtys =NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbwpPassQty);
        // 入库量	sin_lb_qty
        moSinParams.setObject("sin_lb_qty", qtys);
        // 入库类型	ro_type_code
        moSinParams.setObject("ro_type_code", mesp0102);
        // 入库状态	sin_stat
        moSinParams.setObject("sin_stat", 1);
        // 入库仓库	store_code
        DataRow moTpMasRow = this.selMoTpMasInfo(moInfo);
        moSinParams.setObject("store_code", moTpMasRow.getString("autoin_store_code"));
        // The header is inserted before its detail row, and both use the same org_code and
        // sin_code.
        masterDaoHelper.insertTable("mes_mo_sin", moSinParams);

        // 添加入库单包装明细
        // 生产组织 org_code
        // 入库单号 sin_code
        // 彩码 	lb_code
        // 包装类型 lbtype_code
        // 码包类型 lb_lpn_type
        // 彩码数量 lb_qty
        // 包装成套标记 	wp_rs
        // 生产指令 	mo_code
        DataRow moSinLbParams = new DataRowImpl();
        moSinLbParams.setObject("org_code", moInfo.getString("org_code"));
        moSinLbParams.setObject("sin_code", sinCode);
        moSinLbParams.setObject("lb_code", lbInfo.getString("lb_code"));
        moSinLbParams.setObject("lbtype_code", lbInfo.getString("lbtype_code"));
        moSinLbParams.setObject("lb_lpn_type", 1);
        moSinLbParams.setObject("lb_qty", qtys);
        moSinLbParams.setObject("wp_rs", 1);
        moSinLbParams.setObject("mo_code", moInfo.getString("mo_code"));
        masterDaoHelper.insertTable("mes_mo_sin_lb", moSinLbParams);
    }


    private DataRow selMoTpMasInfo(DataRow moInfo) {
        DataRow moTpParam = new DataRowImpl();
        moTpParam.setString("org_code", moInfo.getString("org_code"));
        moTpParam.setString("mo_code", moInfo.getString("mo_code"));
        moTpParam.setString("tp_code", moInfo.getString("tp_code"));
        DataRow moTpMasRow = checkHelper.checkData("bs_mo_tp_mas", moTpParam, 1L);
        return moTpMasRow;
    }

    /**
     * 取生产批次-工序-零包装实绩(支持多个)和新老账批
     */
    public void addlbwpRp(DataRow mesWpContext) {
        // Returns with no writes when no performance rows were submitted.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_rps")) {
            return;
        }
        // <变量>实绩信息
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // <变量>彩码数据
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        // 生产批次-工序-零包装实绩
        DataTable lbwpRpDataTable = mesWpContext.getObject("lbwp_rps", DataTable.class);
        // 包装彩码列表(支持多个彩码)
        List<DataRow> allLbs = getFinalLbList(mesWpContext, true, true);
        List<DataRow> mesMoLbwpRps = new ArrayList<>();
        // seq
        long seq = 1L;
        for (DataRow lbwpRpDataRow : lbwpRpDataTable.getRows()) {
            lbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
            lbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));

            // Account-lot validation runs only when both the new and old codes are present. The
            // literal text "undefined" counts as absent.
            if (lbwpRpDataRow.existsAndNotEmpty("is_chg_part") && "y".equals(lbwpRpDataRow.getString("is_chg_part"))) {
                if (lbwpRpDataRow.existsAndNotEmpty("nacclb_code") &&
                        lbwpRpDataRow.existsAndNotEmpty("oacclb_code") &&
                        !"undefined".equals(lbwpRpDataRow.getString("nacclb_code")) &&
                        !"undefined".equals(lbwpRpDataRow.getString("oacclb_code"))) {
                    // accLbCheck requires lb_code along with the other keys it checks, so the
                    // context label code is put on the row before the call.
                    lbwpRpDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    DataRow returnRow = accLbCheck(lbwpRpDataRow);

                    DataTable dataTable = returnRow.getObject("mes_mo_lb_acclb", DataTable.class);
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", mesWpContext.getString("org_code"));
                    dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                    dataRow.setString("lbwp_id", lbInfo.getString("lbwp_id"));
                    dataRow.setString("nacclb_code", lbwpRpDataRow.getString("nacclb_code"));
                    this.acclbUpdated(dataRow, dataTable);
                }
            }

            for (DataRow mesMoLbDataRow : allLbs) {
                DataRow mesMoLbwpRpDataRow = DataRowImpl.create();
                // Every field of the performance row is copied first. The keys set below then
                // override the copied values for this label.
                mesMoLbwpRpDataRow.addAll(lbwpRpDataRow);
                mesMoLbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
                mesMoLbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                mesMoLbwpRpDataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                mesMoLbwpRpDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbwpRpDataRow.setLong("seq", seq);
                mesMoLbwpRpDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbwpRps.add(mesMoLbwpRpDataRow);
            }
            // seq advances once per performance row, not once per label. With 2 performance rows
            // and 3 labels, 6 rows are written with seq 1,1,1,2,2,2.
            seq++;
        }
        // Nothing is inserted when no label rows were produced, for example when the label list is
        // empty.
        if (mesMoLbwpRps.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_rp", mesMoLbwpRps);
        }
    }


    /**
     * 检查新旧账批(旧账批须存在，新账批须匹配管码关系)
     *
     * @param params {org_code, mo_code, oacclb_code, nacclb_code, lb_code}
     * @return 旧账批信息
     */
    public DataRow accLbCheck(DataRow params) {
        // All five keys must be present; oacclb_code selects the existing link, and nacclb_code is
        // the lot being validated.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "oacclb_code", "nacclb_code", "lb_code"}, 3L);

        // 取旧账批对应的生产批次-账批关系
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));

        dataRow.setString("lb_code", params.getString("lb_code"));
        dataRow.setString("acclb_code", params.getString("oacclb_code"));

        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and acclb_code =:acclb_code";
        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        // The old account lot must already be linked to this org, MO and label, otherwise the scan
        // is rejected.
        if (dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "acclb_code"}));
        }

        for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
            DataRow accLb = DataRowImpl.create();
            accLb.setString("org_code", params.getString("org_code"));
            accLb.setString("acclb_code", params.getString("nacclb_code"));
            accLb.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));

            //管码关系存在性验证  是否匹配管码关系(取子码类型、来源)
            String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.bs_mo_lb_stdacc_id, b.org_code, b.mo_code, b.mo_tpwp_id, b.sub_lbtype_code, b.sub_lbrule_code, b.olbrule_code, b.lb_cnt, b.label_temp_code, b.is_chk_ootime, b.is_inside_lb, b.is_chk_tfcmp, b.cust_code, b.mtrl_code\n" +
                    " from bs_mo_lb_stdacc b\n left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n" +
                    " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
            // Binds org_code, mo_code, mo_tpwp_id and bs_mo_lb_stdacc_id from the old link row.
            // The new lot is therefore checked against the same standard-account setting the old
            // lot used.
            DataTable bsMoLbStdaccDataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if (bsMoLbStdaccDataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117", params.getString("nacclb_code")));
            }
            if (bsMoLbStdaccDataTable.isNotEmpty()) {
                // 前检查
                DataRow moInfo = checkHelper.checkData("bs_mo", params, 1);
                for (DataRow bsMoLbStdAcclb : bsMoLbStdaccDataTable.getRows()) {
                    // phase_code is copied onto each setting because the per-setting check reads
                    // it to look up mesp0125.
                    bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                }
                List<String> errorMsgs = new ArrayList<>();
                // accLb is built fresh for each link row. The check overwrites its org_code and
                // mo_code and may write mtrl_code and mtrl_name into it.
                List<DataRowImpl> bsMoLbStdaccDataRows = this.checkBsMoLbStdacc(bsMoLbStdaccDataTable.getRows(), accLb, errorMsgs);
                // Throws only when no setting passed, and shows the first collected message. One
                // passing setting is enough to accept the new account lot.
                if (bsMoLbStdaccDataRows.size() == 0 && errorMsgs.size() > 0) {
                    throw new BusinessException(errorMsgs.get(0));
                }
            }
        }
        // Returns the old lot's link rows, not the settings that passed.
        DataRow returnRow = DataRowImpl.create();
        returnRow.setObject("mes_mo_lb_acclb", dataTable);
        return returnRow;
    }

    /**
     * 账批检查
     *
     * @param bsMoLbStdaccDataRows 管码关系设定表
     * @param accLb                账批号
     * @param errorMsgs            错误信息
     * @return 账批检查通过的管码关系设定
     */
    public List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb, List<String> errorMsgs) {
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();
        // A single setting is checked without a catch, so its BusinessException reaches the caller
        // directly and errorMsgs stays empty. With several settings, each is tried in order. A
        // failure adds its message to errorMsgs, and the first setting that passes is returned as
        // the only element. If none pass, the list comes back empty.
        if (bsMoLbStdaccDataRows.size() == 1) {
            DataRow bsMoLbStdaccForm = bsMoLbStdaccDataRows.get(0);
            this.checkBsMoLbStdacc(bsMoLbStdaccForm, accLb);
            return bsMoLbStdaccDataRows;
        } else {
            for (DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows) {
                boolean check = true;
                try {
                    this.checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
                } catch (Exception e) {
                    check = false;
                    errorMsgs.add(e.getMessage());
                }
                if (check) {
                    bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
                    // Stops at the first passing setting, so later settings are neither checked
                    // nor add messages, even when earlier ones failed.
                    break;
                }
            }
        }

        return bsMoLbStdaccFormList;
    }

    /**
     * Throws a BusinessException at the first rule that fails. On success, material code and name
     * may be written into accLb.
     */
    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb) {
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));
        // 实绩被包装物料
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code", accLb.getString("acclb_code"));
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp  from mes_mo_lb m\n" +
                " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n" +
                " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";

        // Rows are ordered newest first (created_date, then global_id), so get(0) below is the
        // latest label record for this account lot.
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        //更新验证存在性  验证新/旧账批是否存在彩码实绩和是否允许包装成品
        // 内包彩码且匹配原有彩码时，彩码必须存在
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");
        // An inside label that matches an existing label (lb_crt_type 3) must already exist in
        // mes_mo_lb.
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3) {
            if (dataTable.isEmpty()) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"}));
            }
        }
        // 允许包装成品验证
        //当允许包装成品=是，验证账批彩码(mes_mo_lb)状态：是否存在合法的彩码且彩码未完工且彩码未被替换 否则提示“”无法使用账批号XXX（mes_mo_lb考核）&& 验证是否有被包装物料、若存在提示“账批号XXX已被包装（mes_mo_lb考核）" 若不存在、执行下一步
        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        // When set, the lot must have a label record whose is_wp_cmp is not "n" and whose
        // new_lb_code is empty. When the setting has a material, the lot's product must also equal
        // it.
        if ("y".equals(isChkTfcmp)) {
            if (!dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072", accLb.getString("acclb_code")));
            } else {
                DataRow existAccLbForm = dataTable.get(0);
                if ("n".equals(existAccLbForm.getString("is_wp_cmp"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876", existAccLbForm.getString("lb_code")));
                }
                if (existAccLbForm.existsAndNotEmpty("new_lb_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877", existAccLbForm.getString("lb_code")));
                }
                // 有无被包装物料(同样名称规格的零件编号，跟换过后还是可以进行工序报工)
                if (bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") && !existAccLbForm.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878", existAccLbForm.getString("lb_code")));
                }
            }
        }

        // 子码包装类型
        // 判断是否存在对应的旧账批彩码
        if (bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3) { //匹配原有彩码, 取账批(新账批)对应物料的彩码规则验证
            if (bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code")) {
                dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));
                bsService.bsCheckOllabel(dataRow);
            }
        } else {
            // 取新旧账批信息
            String acclbSql = "select m.*, b.sub_lbtype_code, b.mo_tpwp_id acc_mo_tpwp_id from mes_mo_lb_acclb m\n" +
                    "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";
            DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(acclbSql, accLb);
            if (null == mesMoLbAcclbDataRow) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "mo_code", "acclb_code"}));
            }
            // 子码包装类型验证
            if (!mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879", mesMoLbAcclbDataRow.getString("acclb_code"), mesMoLbAcclbDataRow.getString("sub_lbtype_code")));
            }
            // 生产参数
            int mesp0125 = bsPhasePrmService.getInt(bsMoLbStdaccDataRow.getString("org_code"), bsMoLbStdaccDataRow.getString("phase_code"), "mesp0125", false);
            // Only when mesp0125 is 2 must the lot also have been packed at the same MO process
            // and under the same setting id.
            if (mesp0125 == 2) {
                // 生产指令下包装工序不匹配
                if (!bsMoLbStdaccDataRow.getString("mo_tpwp_id").equals(mesMoLbAcclbDataRow.getString("acc_mo_tpwp_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1210", mesMoLbAcclbDataRow.getString("acclb_code"), bsMoLbStdaccDataRow.getString("chk_wp_code")));
                }
                // 未按照管码设置包装
                if (!mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129", mesMoLbAcclbDataRow.getString("acclb_code")));
                }
            }
        }

        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        if ("y".equals(isChkOotime)) {
            //检查生产批次-工序-账批-关系实绩
            //若 mes_mo_lb_acclb 不存在 提示 "XX不存在于mes_mo_lb_acclb,无法查询对应的实绩"， 存在、执行下一步
            //若 mes_mo_lb_accllb.lb_code 不为空，提示 "XXX被彩码：YYY使用，无法重用"，  为空、执行下一步
            // 取账批信息
            DataTable mesMoLbAcclbDataTable = this.getAcclbInfo(bsMoLbStdaccDataRow.getString("org_code"), accLb.getString("acclb_code"));
            // An account lot with no link rows is accepted only for lb_crt_type 3. A link row
            // carrying an lb_code means the lot is already used, and the first such code is
            // reported.
            if (mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "acclb_code"}));
            } else if (mesMoLbAcclbDataTable.isNotEmpty()) {
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.existsAndNotEmpty("lb_code")).map(mesMoLbAcclb -> mesMoLbAcclb.getString("lb_code")).collect(Collectors.toList());
                if (lbCodeList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237", accLb.getString("acclb_code"), lbCodeList.get(0)));
                }
            }
        }

        // 有无被包装物料   只有是内包时，提示被包装物料
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            //前端扫内箱号、在某些情况下，特定账批的物料编码与内部彩码下mes_mo_lb的物料编码会不一致，故去内部彩码so单是否存在该物料编码
            boolean checkMtrl = false;
            // The material is accepted from the first source that matches: the mes_mo_lb product,
            // then bs_lpn_stock by lpn, then the MN tree lpn material.
            List<DataRowImpl> list = dataTable.stream().filter(data -> data.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))).collect(Collectors.toList());
            if (list.size() > 0) {
                checkMtrl = true;
            } else {
                // 取bs_lpn_stock中
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("lpn", accLb.getString("acclb_code"));
                DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0);
                // A null stock row counts as no match and falls through to the MN lookup.
                if (null != bsLpnStockDataRow && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    checkMtrl = true;
                } else {
                    // 取mn信息中
                    sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                            " left join bs_mn_lpn b on a.mn_inc = b.mn_inc where a.lpn =:lpn and b.org_code =:org_code";
                    // Reuses dataRow, which holds org_code and lpn, as the bind parameters.
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        boolean anyMatch = dataTable.stream().anyMatch(obj -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                        if (anyMatch) {
                            checkMtrl = true;
                        }
                    }
                }
            }
            if (!checkMtrl) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881", accLb.getString("acclb_code"), bsMoLbStdaccDataRow.getString("mtrl_code")));
            }

        }

        // 重新写入物料信息
        if (dataTable.isNotEmpty()) {
            DataRow existAccLbForm = dataTable.get(0);
            if (null != existAccLbForm) {
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }
        if (accLb.notExistsOrIsEmpty("prod_code") && accLb.notExistsOrIsEmpty("prod_name") && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);
            accLb.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
            accLb.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
        }

    }

    /**
     * Matches on org and account lot only, across every MO, unlike the per-MO lookup in
     * checkBsMoLbStdacc.
     */
    private DataTable getAcclbInfo(String orgCode, String acclbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);
        String acclbSql = "select m.* from mes_mo_lb_acclb m\n" +
                "  where m.org_code =:org_code and m.acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }
}
