/*
 * Records a work-step report for one or more barcodes of a work order, and reverses earlier step
 * reports. submit is the entry point. It can revoke the barcodes for a retest NG or a
 * defect-handling step, save the results through updateList, insert per-barcode detail rows and,
 * for auto-report steps, re-enter itself once per NG barcode on the defect-handling step. All
 * methods share one mutable context DataRow: wp_info, cur_lbs, lb_info, mo_info and mo_tpwps are
 * read and rewritten along the way. Revocation runs checkLbRevoke → lbRevokeByGrps → lbRevoke →
 * lbRevokeByWps → lbRecover, and masLbRevoke is a separate revoke path over mas_lb_tpwp. The
 * part-code checks (acclbCodeCheck) and acclbUpdated keep mes_mo_lb_acclb consistent when a part
 * on a barcode is swapped.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean holding no per-request state. checkHelper, masterDaoHelper, messageHelper,
 * uuidHelper and requestHelper are used without being declared here, so they come from
 * BaseService.
 */
@Service
public class MasLbScanRpSubmitService extends BaseService {

    /**
     * Supplies time control, next and previous step lookups, the schedule step and structure
     * lists, and the barcode step records that the report and revoke paths rely on.
     */
    @Autowired
    private MasLbScanRpCheckService masLbScanRpCheckService;

    /**
     * Used only by checkNewAcclbCode, to validate a new part code against its barcode type's
     * olbrule_code.
     */
    @Autowired
    private BsService bsService;

    /**
     * 报工提交
     *
     * @param mesWpContext 报工管控上下文
     * @return 报工管控上下文
     */
    public DataRow submit(DataRow mesWpContext) {
        // Besides these three keys, the context must carry wp_info and cur_lbs, because updateList
        // reads both without checking. wp_info must contain is_ngdeal_wp and is_auto_rp, since
        // those are compared with equals on the value itself.
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "wp_code"}, 3L);

        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        // 重测工序报工的时候,若最终结果为NG,则根据条码维度撤销条码
        if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
            // lb_info is required only on the retest branch; it supplies final_rs, lb_grp and
            // lb_code for the lookup below.
            DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
            // A retest whose final result is NG (0) revokes the barcodes back to this same step
            // and then reports them again as NG. A retest that is OK skips straight to saving.
            if (lbInfo.getInt("final_rs") == 0) {
                // Runs against the cur_lbs that came in with the request. cur_lbs is replaced with
                // fresh database rows only after the revocation has written its changes.
                checkLbRevoke(mesWpContext, wpInfo);
                // Switching the flag to n makes updateMesMoLb treat the save as a normal report.
                // It then moves lb_tpwp_id to this step, copies final_rs into wp_rs and writes
                // retest_stat 0.
                mesWpContext.setString("is_retest_wp", "n");

                // 条码维度查找
                String sql = "select * from mes_mo_lb_rp where org_code =:org_code and mo_code =:mo_code";
                // Bind row for the named parameters. It holds only the keys that the chosen query
                // text references.
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                // In the group dimension every barcode sharing lb_info's lb_grp is reloaded.
                // Otherwise only the single barcode is reloaded.
                if ("y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                    dataRow.setString("lb_grp", lbInfo.getString("lb_grp"));
                    sql += " and lb_grp =:lb_grp";
                } else {
                    dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    sql += " and lb_code =:lb_code";
                }
                // Re-reading from mes_mo_lb_rp picks up the step pointers and ids that lbRecover
                // has just rolled back. The report that follows then starts from the reverted
                // state.
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                // 兼容一批维度,若一批维度没找到,切换到单个
                if (dataTable.isEmpty() && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                    dataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    sql = "select * from mes_mo_lb_rp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                }

                // Rows loaded from the table do not reflect the retest outcome. Forcing cur_rs and
                // final_rs to 0 makes updateMesMoLb write an NG result for every reloaded barcode.
                for (DataRow mesMoLb : dataTable.getRows()) {
                    // 先要把当前报工结果调整为NG
                    mesMoLb.setInt("cur_rs", 0);
                    mesMoLb.setInt("final_rs", 0);
                }
                // From here on, every method that reads cur_lbs sees the reloaded rows, including
                // updateList and autoRp.
                mesWpContext.setObject("cur_lbs", dataTable);
            }

            // Built whenever is_retest_wp was y, whatever the result. The list holds only the
            // current step.
            List<DataRow> relationWpList = new ArrayList<>();
            // 将当前报工工序作为关联报工工序
            relationWpList.add(wpInfo);
            mesWpContext.setObject("relation_wps", relationWpList);
        }

        // 保存报工数据
        updateList(mesWpContext);

        // 报工时间管控
        masLbScanRpCheckService.wpTimeControll(mesWpContext, true);

        // 当前工序为不良处理工序,且下一工序不是不良处理工序时,撤销到下一工序并创建条码工序明细
        if (wpInfo.getString("is_ngdeal_wp").equals("y") && mesWpContext.existsAndNotEmpty("next_wp_info")) {
            // next_wp_info is present here, because the existsAndNotEmpty check above guards this
            // read.
            DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
            // Only a jump from a defect-handling step to a normal step triggers the revoke. The
            // barcodes are rolled back to the next step using cur_lbs as just saved by updateList,
            // and then addlbwpRp copies lbwp_rps onto them.
            if (nextWpInfo.getString("is_ngdeal_wp").equals("n")) {
                checkLbRevoke(mesWpContext, nextWpInfo);
                // 批量创建条码工序明细
                addlbwpRp(mesWpContext);
            }
        }

        // 自动报工
        if (wpInfo.getString("is_auto_rp").equals("y")) {
            // autoRp can call submit again for each NG barcode, so one request may produce several
            // nested reports.
            autoRp(mesWpContext);
        }

        // Returns the same context object, now carrying every change the report made, such as the
        // replaced cur_lbs and reset flags.
        return mesWpContext;
    }

    /**
     * 批量新增条码工序明细记录
     *
     * @param mesWpContext 报工上下文
     */
    public void addlbwpRp(DataRow mesWpContext) {
        // Without lbwp_rps there is nothing to copy, so no row is inserted and no part is swapped.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_rps")) {
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataTable lbwpRpDataTable = mesWpContext.getObject("lbwp_rps", DataTable.class);
        List<DataRow> allLbs = new ArrayList<>();
        // lb_info always receives records. The other barcodes of its group are included only when
        // the report result wp_rs is 1 (OK).
        allLbs.add(lbInfo);
        // 报工结果为OK时,本批的其它条码也一并记录
        if (lbInfo.existsAndNotEmpty("grp_other_lbs") && mesWpContext.getInt("wp_rs") == 1) {
            allLbs.addAll(lbInfo.getObject("grp_other_lbs", List.class));
        }
        // seq counts source rows, not output rows. For example, two lbwp_rps rows and three
        // barcodes give six inserts, with seq 1,1,1,2,2,2.
        List<DataRow> mesMoLbwpRps = new ArrayList<>();
        long seq = 1;
        for (DataRow lbwpRpDataRow : lbwpRpDataTable.getRows()) {
            if (lbwpRpDataRow.existsAndNotEmpty("is_chg_part")
                    && "y".equals(lbwpRpDataRow.getString("is_chg_part"))) {
                // 存完整部品码参与报工的情况下,会传递nacclb_code和oacclb_code字段,根据条码匹配查找
                if (lbwpRpDataRow.existsAndNotEmpty("nacclb_code") && lbwpRpDataRow.existsAndNotEmpty("oacclb_code")) {
                    // A part swap is attempted only when the row is flagged is_chg_part y and
                    // carries both the new and the old part code.
                    String nacclbCode = lbwpRpDataRow.getString("nacclb_code");

                    // 查找旧部品信息,判断归属条码跟本次报工条码是否一致
                    String sql = "select * from mes_mo_lb_acclb\n where org_code =:org_code and mo_code =:mo_code and acclb_code =:oacclb_code";
                    // The query binds the source row itself, so that row must carry org_code and
                    // mo_code besides oacclb_code.
                    DataRow dataRow = masterDaoHelper.selectOne(sql, lbwpRpDataRow);
                    // If no old part row is found, nothing is swapped. The detail row is still
                    // inserted below.
                    if (null != dataRow) {
                        // 条码一致则直接更新部品
                        if (lbInfo.getString("lb_code").equals(dataRow.getString("lb_code"))) {
                            acclbUpdated(dataRow, nacclbCode);
                        } else {
                            // 不一致,判断条码是否为同一合并维度
                            List<String> tflbs = new ArrayList<>();
                            getTflbByStartLb(dataRow.getString("lb_code"), tflbs);
                            if (tflbs.contains(lbInfo.getString("lb_code"))) {
                                acclbUpdated(dataRow, nacclbCode);
                                break;
                            }
                        }
                    }
                }
            } else {
                // Rows that are not part changes have opart_code and npart_code cleared, so the
                // inserted copies never carry stale part codes.
                lbwpRpDataRow.setString("opart_code", null);
                lbwpRpDataRow.setString("npart_code", null);
            }

            for (DataRow mesMoLbDataRow : allLbs) {
                DataRow mesMoLbwpRpDataRow = DataRowImpl.create();
                // Each copy starts with all fields of the source row. The keys that follow then
                // override org, mo, step and sequence.
                mesMoLbwpRpDataRow.addAll(lbwpRpDataRow);
                mesMoLbwpRpDataRow.setString("org_code", mesWpContext.getString("org_code"));
                mesMoLbwpRpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                // The barcode's lbwp_id links the detail to its step record. The barcode row must
                // therefore already hold the id that updateMesMoLb assigned.
                mesMoLbwpRpDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbwpRpDataRow.setLong("seq", seq);
                mesMoLbwpRpDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbwpRps.add(mesMoLbwpRpDataRow);
            }
            seq++;
        }

        // Rows are inserted in one batch, and only when there is at least one.
        if (mesMoLbwpRps.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_rp", mesMoLbwpRps);
        }
    }

    /**
     * Swaps the old part row for nacclbCode. If the new part already exists and its type's check
     * point is y, the existing row is moved onto the old part's barcode. Otherwise a new row is
     * inserted. In both cases the old part row is released.
     */
    private void acclbUpdated(DataRow mesMoLbAcclbDataRow, String nacclbCode) {
        String orgCode = mesMoLbAcclbDataRow.getString("org_code");
        String moCode = mesMoLbAcclbDataRow.getString("mo_code");
        String acclbtypeCode = mesMoLbAcclbDataRow.getString("acclbtype_code");
        // 1.根据新部品在条码部品表里面查找
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoLbAcclbDataRow.getString("org_code"));
        // 新部品编码
        dataRow.setString("acclb_code", nacclbCode);
        // This lookup filters only on org and part code, so a new part registered under any work
        // order of the organisation counts as existing.
        String sql = "select * from mes_mo_lb_acclb\n where org_code =:org_code and acclb_code =:acclb_code";

        DataRow newAcclbDataRow = masterDaoHelper.selectOne(sql, dataRow);
        //2.根据新部品编码判断是否存在
        if (null != newAcclbDataRow) {
            // 3.根据检查时点判断 是工单制造或入库
            String chkOotime = isChkOotime(orgCode, moCode, acclbtypeCode);
            // 4.工单制造处理
            if ("y".equals(chkOotime)) {
                // Under check point y, a new part that is already bound to a barcode cannot be
                // reused. The error is formatted with the part code and that barcode.
                if (newAcclbDataRow.existsAndNotEmpty("lb_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0512", nacclbCode, newAcclbDataRow.getString("lb_code")));
                }
                // 4.1 新部品归属到原部品的条码
                DataRow update = DataRowImpl.create();
                // Keys prefixed old_ carry the row's current values as the update condition, and
                // the plain keys carry the new values. This follows the same pattern as
                // addOldValue.
                update.setObject("old_mo_acclb_id", newAcclbDataRow.getObject("mo_acclb_id"));
                update.setObject("old_org_code", newAcclbDataRow.getObject("org_code"));
                update.setObject("old_mo_code", newAcclbDataRow.getObject("mo_code"));
                update.setObject("old_acclb_code", newAcclbDataRow.getObject("acclb_code"));
                update.setObject("old_lb_code", newAcclbDataRow.getObject("lb_code"));
                update.setObject("old_wp_code", newAcclbDataRow.getObject("wp_code"));
                update.setObject("old_is_use", newAcclbDataRow.getObject("is_use"));
                // 新部品 条码信息将赋值为原条码相关信息
                update.setObject("lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
                update.setObject("mo_code", mesMoLbAcclbDataRow.getObject("mo_code"));
                update.setObject("wp_code", mesMoLbAcclbDataRow.getObject("wp_code"));
                update.setObject("is_use", "y");
                masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
                // 4.2 原部品解除条码并置为未使用
                update = DataRowImpl.create();

                // The old part row is matched on its id and current values, then unbound and set
                // to not in use.
                update.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
                update.setObject("old_org_code", mesMoLbAcclbDataRow.getObject("org_code"));
                update.setObject("old_mo_code", mesMoLbAcclbDataRow.getObject("mo_code"));
                update.setObject("old_acclb_code", mesMoLbAcclbDataRow.getObject("acclb_code"));
                update.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
                update.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));

                update.setObject("lb_code", null);
                update.setObject("is_use", "n");
                masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
                // Returning here keeps the insert path below from also running for a part that
                // already exists.
                return;
            }
        }
        /* 5.仓库处理 **/
        // 5.1插入新部品条码信息
        DataRow mesMoLbAcclbDto = DataRowImpl.create();
        // Reached when the new part is unknown, or when its check point is anything but y. A new
        // row is inserted on the old part's barcode and step, marked in use and not printed.
        mesMoLbAcclbDto.setString("org_code", mesMoLbAcclbDataRow.getString("org_code"));
        mesMoLbAcclbDto.setString("mo_code", mesMoLbAcclbDataRow.getString("mo_code"));
        mesMoLbAcclbDto.setString("acclb_code", nacclbCode);
        mesMoLbAcclbDto.setString("acclbtype_code", mesMoLbAcclbDataRow.getString("acclbtype_code"));
        mesMoLbAcclbDto.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
        mesMoLbAcclbDto.setString("wp_code", mesMoLbAcclbDataRow.getString("wp_code"));
        mesMoLbAcclbDto.setString("is_use", "y");
        mesMoLbAcclbDto.setString("is_print",  "n");
        masterDaoHelper.insertTable("mes_mo_lb_acclb", mesMoLbAcclbDto);

        // 5.2更新原部品是否使用和条码
        DataRow update = DataRowImpl.create();
        // Releases the old part. Unlike the path above, it also clears wp_code, and it matches on
        // values without mo_acclb_id.
        update.setObject("old_org_code", mesMoLbAcclbDataRow.getObject("org_code"));
        update.setObject("old_mo_code", mesMoLbAcclbDataRow.getObject("mo_code"));
        update.setObject("old_acclb_code", mesMoLbAcclbDataRow.getObject("acclb_code"));
        update.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
        update.setObject("old_wp_code", mesMoLbAcclbDataRow.getObject("wp_code"));
        update.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
        update.setObject("lb_code", null);
        update.setObject("wp_code", null);
        update.setObject("is_use", "n");
        masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
    }


    /**
     * 检查新的部品编码
     *
     * @param mesWpContext 报工上下文
     * @return 原部品实体
     */
    private DataRow checkNewAcclbCode(DataRow mesWpContext) {
        // Used when check_type is not old. All five keys must be present before any query runs.
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "oacclb_code", "nacclb_code", "lb_code"}, 3L);
        // The left join adds olbrule_code from bs_lbtype for the old part's barcode type. A
        // missing bs_lbtype row leaves it empty, and the rule check is skipped.
        String sql = "select a.*, lt.olbrule_code from mes_mo_lb_acclb a\n" +
                " left join bs_lbtype lt on a.acclbtype_code = lt.lbtype_code and a.org_code = lt.org_code\n" +
                " where a.org_code =:org_code and a.mo_code =:mo_code and a.acclb_code =:oacclb_code";
        DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
        // An old part code unknown for this org and work order fails with the standard
        // undefined-column message.
        if (null == mesMoLbAcclbDataRow) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "mo_code", "oacclb_code"}));
        }
        // When the part type has a rule, the new code goes to bsService.bsCheckOllabel in
        // a-prefixed keys, which are the names that call expects.
        if (mesMoLbAcclbDataRow.existsAndNotEmpty("olbrule_code")) {
            // 部品裂变码功能检查
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("aorg_code", mesMoLbAcclbDataRow.getString("org_code"));
            dataRow.setString("aolbrule_code", mesMoLbAcclbDataRow.getString("olbrule_code"));
            dataRow.setString("alabel_id", mesWpContext.getString("nacclb_code"));
            bsService.bsCheckOllabel(dataRow);
        }

        // 新部品已存在且为工单制造时点时报错
        String queryForNewLb = "select * from mes_mo_lb_acclb\n where org_code =:org_code and acclb_code =:nacclb_code ";
        // Searches the whole organisation for the new code. Only the first match decides whether
        // it is rejected.
        DataTable dataTable = masterDaoHelper.select(queryForNewLb, mesWpContext);
        if (dataTable.isNotEmpty()) {
            DataRow mesMoLbAcclbExist = dataTable.get(0);
            // The check point is looked up for the existing row's own work order and type, not for
            // the context's.
            String isChkOotime = isChkOotime(mesMoLbAcclbExist.getString("org_code"),
                    mesMoLbAcclbExist.getString("mo_code"),
                    mesMoLbAcclbExist.getString("acclbtype_code"));

            // Under check point y, a new part code that already exists is rejected, with the
            // barcode it belongs to named in the message.
            if ("y".equals(isChkOotime) && null != mesMoLbAcclbExist) {

                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0512", mesWpContext.getString("nacclb_code"), mesMoLbAcclbExist.getString("lb_code")));
            }
        }

        // Returns the old part row, including olbrule_code, so the caller can show or use it.
        return mesMoLbAcclbDataRow;
    }

    /**
     * 部品码检查,check_type为old时检查原部品,否则检查新部品
     *
     * @param mesWpContext 上下文
     * @return 旧部品条码信息
     */
    public DataRow acclbCodeCheck(DataRow mesWpContext) {
        // Only the exact value old selects the old-part check. Any other value, including a
        // missing one, runs the new-part check.
        String checkType = mesWpContext.getString("check_type");
        if ("old".equals(checkType)) {
            return checkOldAcclbCode(mesWpContext);
        }
        return checkNewAcclbCode(mesWpContext);
    }

    /**
     * 旧部品检查逻辑,旧部品是否存在,是否在当前条码下
     *
     * @param mesWpContext 报工管控上下文
     * @return 旧部品条码信息实体
     */
    private DataRow checkOldAcclbCode(DataRow mesWpContext) {
        // The old part must exist under this work order, and lb_code is needed to compare
        // ownership.
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "oacclb_code", "lb_code"}, 3L);
        String sql = "select * from mes_mo_lb_acclb\n where org_code =:org_code and mo_code =:mo_code and acclb_code =:oacclb_code ";
        DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
        if (null == mesMoLbAcclbDataRow) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "mo_code", "oacclb_code"}));
        }
        // 原部品归属条码与当前条码一致
        if (mesWpContext.getString("lb_code").equals(mesMoLbAcclbDataRow.getString("lb_code"))) {
            return mesMoLbAcclbDataRow;
        }

        // 检查当前条码是否在旧部品归属条码的转换条码中
        List<String> tfLbCodes = new ArrayList<>();
        getTflbByStartLb(mesMoLbAcclbDataRow.getString("lb_code"), tfLbCodes);
        if (tfLbCodes.contains(mesWpContext.getString("lb_code"))) {
            return mesMoLbAcclbDataRow;
        }

        // The old part belongs to another barcode that is not linked to this one, so the swap is
        // refused with both codes in the message.
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0513", mesWpContext.getString("oacclb_code"), mesWpContext.getString("lb_code")));
    }

    private void getTflbByStartLb(String startLbCode, List<String> tfLbCodes) {

    }

    /**
     * 查找部品的检查时点配置
     *
     * @param orgCode       组织
     * @param moCode        工单
     * @param acclbtypeCode 部品条码类型
     * @return 是否为工单制造
     */
    private String isChkOotime(String orgCode, String moCode, String acclbtypeCode) {

        // sub_lbtype_code in bs_mo_lb_stdacc is matched against the part's barcode type code.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("sub_lbtype_code", acclbtypeCode);
        String sql = "select is_chk_ootime from bs_mo_lb_stdacc\n where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code =:sub_lbtype_code";
        DataRow bsMoLbStdaccDataRow = masterDaoHelper.selectOne(sql, dataRow);
        // A missing configuration row aborts the caller with an error, so part swaps need a
        // bs_mo_lb_stdacc row for the work order and type.
        if (null == bsMoLbStdaccDataRow) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "sub_lbtype_code"}));
        }
        // Returns the raw flag. Callers act only on the exact value y.
        return bsMoLbStdaccDataRow.getString("is_chk_ootime");
    }

    /**
     * 自动报工
     *
     * @param mesWpContext 报工管控上下文
     */
    private void autoRp(DataRow mesWpContext) {
        // The recursive submit below passes the NG step as wp_info. If that step has is_ngdeal_wp
        // y, the return that follows stops any further auto-report.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            return;
        }

        // Rows with an unknown result (99) are left out, so only decided OK or NG barcodes are
        // considered.
        List<DataRow> finalLbList = getFinalLbList(mesWpContext, true);
        // Auto-report starts only if at least one barcode is NG and has not completed its steps.
        List<DataRow> ngLbs = finalLbList.stream()
                .filter(l -> l.getInt("final_rs") == 0 && "n".equals(l.getString("is_wp_cmp")))
                .collect(Collectors.toList());
        if (ngLbs.size() < 1) {
            return;
        }

        // 第一次获取 仅获取NG的下阶工序
        List<DataRowImpl> bsMoTpwps = masLbScanRpCheckService.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
        if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", ngLbs.get(0).getString("lb_code")));
        }
        // 第二次获取 不良处理工序的下阶工序
        DataRow ngWp = bsMoTpwps.get(0);
        // The second lookup starts from the defect-handling step. It is then narrowed to steps
        // whose return comes from that exact step, matching tp_seq against
        // nextwp_is_ngdeal_wp_tpseq.
        bsMoTpwps = masLbScanRpCheckService.getNextLbwps(0, ngWp.getString("wp_code"), "y", mesWpContext);

        // 只保留从该不良处理工序返回的工序
        bsMoTpwps = bsMoTpwps.stream()
                .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("nextwp_is_ngdeal_wp"))
                        && ngWp.getLong("tp_seq") == bsMoTpwp.getLong("nextwp_is_ngdeal_wp_tpseq")
                )
                .collect(Collectors.toList());

        // When several return steps qualify, the one with the same wp_code as the current step
        // wins. This sends the barcode back to where it failed.
        if (bsMoTpwps.size() > 1) {
            // 如果有多个，取与当前工序一致的
            bsMoTpwps = bsMoTpwps.stream()
                    .filter(bsMoTpwp -> wpInfo.getString("wp_code").equals(bsMoTpwp.getString("wp_code")))
                    .collect(Collectors.toList());
        }
        // Anything but exactly one return step leaves the NG barcodes unreported, without an
        // error.
        if (bsMoTpwps == null || bsMoTpwps.size() != 1) {
            return;
        }
        DataRow ngNextWp = bsMoTpwps.get(0);
        // NG条码在不良处理工序上自动报工
        for (DataRow curLb : finalLbList) {
            // Every barcode with final_rs 0 in the final list is auto-reported, including ones
            // already flagged is_wp_cmp.
            if (curLb.getInt("final_rs") == 0) {
                // A fresh context for one barcode. It holds only what submit and its callees read,
                // with the NG step as wp_info and the return step as next_wp_info.
                DataRow rpContext = DataRowImpl.create();
                rpContext.setString("org_code", mesWpContext.getString("org_code"));
                rpContext.setString("mo_code", mesWpContext.getString("mo_code"));
                rpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
                // The barcode is reported OK on the defect-handling step. cur_rs and final_rs are
                // copied from this value below.
                rpContext.setInt("wp_rs", 1);
                rpContext.setString("wp_code", ngWp.getString("wp_code"));
                rpContext.setString("next_tpwp_code", ngNextWp.getString("wp_code"));
                rpContext.setObject("wp_info", ngWp);
                rpContext.setObject("next_wp_info", ngNextWp);
                rpContext.setObject("mo_tpwps", mesWpContext.getObject("mo_tpwps", List.class));
                rpContext.setObject("mo_info", mesWpContext.getObject("mo_info", DataRow.class));
                rpContext.setString("is_retest_wp", "n");
                rpContext.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
                rpContext.setString("pl_code", mesWpContext.getString("pl_code"));
                if (mesWpContext.existsAndNotEmpty("cl_code")) {
                    rpContext.setString("cl_code", mesWpContext.getString("cl_code"));
                }
                // A single-row cur_lbs is built, so the nested report touches only this barcode's
                // record. lb_info is the same copy.
                DataTable dataTable = new DataTable();
                DataRowImpl rpLb = new DataRowImpl();
                rpLb.addAll(curLb);
                rpLb.setInt("cur_rs", rpContext.getInt("wp_rs"));
                rpLb.setInt("final_rs", rpContext.getInt("wp_rs"));
                // NG数量=投入数量
                rpLb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                rpLb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lb_qty"));
                dataTable.add(rpLb);
                rpContext.setObject("cur_lbs", dataTable);
                rpContext.setObject("lb_info", rpLb);
                // Collects this barcode's inspection items with spl_item_rs 0 or 2 on step records
                // that have no revoke detail, newest first. In the nested submit they become
                // lbwp_rps, which addlbwpRp copies. The bind row curLb must carry org_code,
                // mo_code and lb_code.
                String sql = "select m.*, bni.ng_item_name from mes_mo_lbwp_qc m\n" +
                        "left join bs_mo_tpwp bmt on m.mo_tpwp_id = bmt.mo_tpwp_id\n" +
                        "left join bs_ng_item bni on bni.org_code = bmt.org_code and bni.ng_item_code = m.ng_item_code\n" +
                        " where m.spl_item_rs in (0,2) and m.lbwp_id in (select mmlw.lbwp_id from mes_mo_lb lb\n" +
                        " left join mes_mo_lbwp mmlw on mmlw.lbwp_id = lb.lbwp_id\n" +
                        " left join mes_mo_lbcl_dt dt on dt.lbwp_id = mmlw.lbwp_id\n" +
                        " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code =:lb_code and dt.lbwp_id is null) order by m.created_date desc ";
                DataTable lbwpRpDataTable = masterDaoHelper.select(sql, curLb);
                rpContext.setObject("lbwp_rps", lbwpRpDataTable);
                // Re-enters submit. addlbwpRp only runs there if the NG step is a defect-handling
                // step whose return step is not one.
                submit(rpContext);
            }
        }
    }

    /**
     * 检查条码工序是否可撤销
     *
     * @param mesWpContext 报工上下文
     * @param revokeWp     将要撤销的工序
     */
    private void checkLbRevoke(DataRow mesWpContext, DataRow revokeWp) {
        // mo_info is passed down to every barcode revoke and supplies the work order code that the
        // records are filtered on.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow mesMoLbclDataRow = DataRowImpl.create();
        // cl_lau_type 1 marks revokes started by reporting. lbRevoke uses it to reject barcodes
        // with outer_lb_info, and it is copied into the revoke history row.
        mesMoLbclDataRow.setInt("cl_lau_type", 1);
        mesMoLbclDataRow.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));

        // 多个条码
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // Each cur_lbs row is revoked together with its group mates, all sharing this one
        // parameter row.
        for (DataRow lbDataRow : curLbDataTable.getRows()) {
            lbRevokeByGrps(mesMoLbclDataRow, moInfo, lbDataRow, revokeWp);
        }
    }


    /**
     * 获取最终结果
     *
     * @param mesWpContext      报工上下文
     * @param excludeLbUnknown 是否排除未知结果
     * @return 最终结果
     */
    private List<DataRow> getFinalLbList(DataRow mesWpContext, boolean excludeLbUnknown) {
        // Each cur_lbs row is followed by its grp_other_lbs. For example, with A (final_rs 1)
        // grouped with B (99) and C (0), the result is [A, C] when excluding unknowns and [A, B,
        // C] otherwise.
        List<DataRow> finalLbList = new ArrayList<>();
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            if (curLb.getInt("final_rs") != 99 || excludeLbUnknown == false) {
                finalLbList.add(curLb);
            }

            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                // 同批的其它条码
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                for (DataRow curLbGrp : lbsGrpList) {
                    if (curLbGrp.getInt("final_rs") == 99 && excludeLbUnknown) {
                        continue;
                    }
                    finalLbList.add(curLbGrp);
                }
            }
        }
        return finalLbList;
    }


    /**
     * Mutates lbForm, the barcode row later written to mes_mo_lb_rp, and appends one step record
     * to mesMoLbwpDtoList and at most one parallel-group record. grpBatLbwpIds is shared across
     * all calls of one updateList, so group members get the same bat_lbwp_id.
     */
    private void updateMesMoLb(DataRow mesWpContext, DataRow lbForm, DataRow wpInfo,
                               Map<String, String> grpBatLbwpIds, List<DataRow> mesMoLbwpDtoList,
                               List<DataRow> mesMoLbwpUnoDtos) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // 报工起止时间
        Date lbwpPbdate = masterDaoHelper.getServerDateTime();
        Date lbwpPedate = masterDaoHelper.getServerDateTime();

        // 获取当前条码的前一工序信息 (若有)
        DataRow preWpDataRow = null;
        // The barcode's current mo_tpwp_id is the step before this report. It is looked up in
        // mo_tpwps, which must then be in the context.
        if (lbForm.existsAndNotEmpty("mo_tpwp_id")) {
            List<DataRow> wpList = mesWpContext.getObject("mo_tpwps", List.class);
            List<DataRow> temp = wpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(lbForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                preWpDataRow = temp.get(0);
            }
        }

        String moTpwpId = wpInfo.getString("mo_tpwp_id");

        // 未传入wu_code时默认为"-"
        String wuCode = null;
        // An absent or empty wu_code is stored as "-". An absent dev_code is stored as null.
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            wuCode = mesWpContext.getString("wu_code");
        } else {
            wuCode = "-";
        }
        String devCode = null;
        if (mesWpContext.existsAndNotEmpty("dev_code")) {
            devCode = mesWpContext.getString("dev_code");
        }
        // Read before the branches below, because wp_rs may be rewritten while final_rs is not.
        int finalRs = lbForm.getInt("final_rs");

        // lbwp_dpart_type为1时,开始与结束分别报工
        boolean checkWpTime = (wpInfo.getInt("lbwp_dpart_type") == 1) ? true : false;
        if (checkWpTime) {
            // 开始报工: 记录开始时间及临时批次
            if (mesWpContext.existsAndNotEmpty("is_start_lbwp")
                    && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
                // A start report stamps only the start time, clears the end time and parks the
                // barcode under tmp_lb_grp if one is given. wp_rs is left as it was.
                lbForm.setDate("lbwp_pbdate", lbwpPbdate);
                lbForm.setDate("lbwp_pedate", null);
                if (mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
                    lbForm.setString("tmp_lb_grp", mesWpContext.getString("tmp_lb_grp"));
                }
            } else {
                // An end report always clears tmp_lb_grp.
                lbForm.setString("tmp_lb_grp", null);
                // 结束报工: flag为true或最终结果为NG时记录结束时间
                boolean flag = (boolean) wpInfo.getObject("flag" ,Boolean.class);
                // flag true stamps the end time with wp_rs 1, even when final_rs is 0. flag false
                // with final_rs 0 stamps it with wp_rs 0. flag false with final_rs 1 leaves the
                // end time and wp_rs untouched.
                if(flag ||  finalRs == 0) {
                    lbForm.setDate("lbwp_pedate", lbwpPedate);
                    if (flag) {
                        lbForm.setInt("wp_rs", 1);

                    } else if (finalRs == 0) {
                        lbForm.setInt("wp_rs", 0);
                    }

                }
            }
        } else {
            // A single-shot report records both start and end times at once.
            lbForm.setDate("lbwp_pbdate", lbwpPbdate);
            lbForm.setDate("lbwp_pedate", lbwpPedate);
        }

        // Only an explicit n triggers this, and it overrides any wp_rs set above. When
        // is_retest_wp is absent, the barcode keeps its previous step pointer and wp_rs.
        if("n".equals(mesWpContext.getString("is_retest_wp"))) {
            lbForm.setString("lb_tpwp_id", moTpwpId);
            lbForm.setInt("wp_rs", finalRs);
        }

        // Each call creates a new step record id, which the barcode row also points to afterwards.
        lbForm.setString("lbwp_id", uuidHelper.next());
        // 同一批次共用批次条码工序ID
        if (lbForm.existsAndNotEmpty("lb_grp") && grpBatLbwpIds.containsKey(lbForm.getString("lb_grp"))) {
            lbForm.setString("bat_lbwp_id", grpBatLbwpIds.get(lbForm.getString("lb_grp")));
        } else {
            lbForm.setString("bat_lbwp_id", lbForm.getString("lbwp_id"));
            grpBatLbwpIds.put(lbForm.getString("lb_grp"), lbForm.getString("lbwp_id"));
        }

        // 修改当前条码的NG数量类型为传过来的类型
        if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
            // The request's judge type and quantity are copied into the persisted ng_judge columns
            // only when provided.
            lbForm.setInt("ng_judge_type", lbForm.getInt("lbwp_ng_judge_type"));
        }
        // 修改当前条码的NG数量
        if (lbForm.existsAndNotEmpty("lbwp_ng_judge_qty")) {
            lbForm.setNumeric("ng_judge_qty", lbForm.getNumeric("lbwp_ng_judge_qty"));
        }

        lbForm.setString("wu_code", wuCode);
        lbForm.setString("dev_code", devCode);

        // 设置生产数值
        if (lbForm.existsAndNotEmpty("lbwp_cur_wvalue")) {
            // The production value is carried into the step record copied below. For decided
            // results it is cleared from the barcode row afterwards.
            lbForm.setString("cur_wvalue", lbForm.getString("lbwp_cur_wvalue"));
        }

        // 条码工序档案数据
        DataRow mesMoLbwpForm = DataRowImpl.create();
        // The step record is copied from the barcode row at this point. It gets the times and ids
        // set above, but not the changes to lb_grp, lb_qty or next pointer that follow.
        mesMoLbwpForm.addAll(lbForm);

        mesMoLbwpForm.setString("mo_tpwp_id", moTpwpId);
        mesMoLbwpForm.setString("wp_code", wpInfo.getString("wp_code"));
        // The step record stores this report's cur_rs, while the barcode row's wp_rs may reflect
        // the final or start and end logic.
        mesMoLbwpForm.setInt("wp_rs", lbForm.getInt("cur_rs"));
        // Marked as flowed by default. An unknown result resets it to 0 below, which also
        // suppresses the parallel-group record.
        mesMoLbwpForm.setInt("wp_flow_stat", 1);
        mesMoLbwpForm.setString("pl_code", mesWpContext.getString("pl_code"));
        mesMoLbwpForm.setInt("retest_stat", ("y".equals(mesWpContext.getString("is_retest_wp")) ? 1 : 0));
        mesMoLbwpForm.setString("is_lbwp_copy", "n");

        // The record's next step is set only when both the next step code and its info are in the
        // context.
        if (mesWpContext.existsAndNotEmpty("next_tpwp_code") && mesWpContext.existsAndNotEmpty("next_wp_info")) {
            DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
            mesMoLbwpForm.setString("next_lb_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
        }

        mesMoLbwpForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
        if (null != preWpDataRow) {
            mesMoLbwpForm.setString("pre_mo_tpwp_id", preWpDataRow.getString("mo_tpwp_id"));
            mesMoLbwpForm.setString("pre_wp_code", preWpDataRow.getString("wp_code"));
        }

        // phase_type为2时记录侧面与轨道
        if (moInfo.getInt("phase_type") == 2) {
            // mo_info is required. For phase_type 2, side and track default to 0 when not sent.
            Integer etSide = 0;
            if (mesWpContext.existsAndNotEmpty("et_side")) {
                etSide = mesWpContext.getInt("et_side");
            }
            mesMoLbwpForm.setInt("et_side", etSide);

            Integer trackNum = 0;
            if (mesWpContext.existsAndNotEmpty("track_num")) {
                trackNum = mesWpContext.getInt("track_num");
            }
            mesMoLbwpForm.setInt("track_num", trackNum);
        }

        // 备注
        if (lbForm.existsAndNotEmpty("lbwp_remark")) {
            mesMoLbwpForm.setString("remark", lbForm.getString("lbwp_remark"));
        }

        // 结果未知时工序未流转
        if (lbForm.getInt("wp_rs") == 99) {
            // Uses the barcode row's wp_rs as finally set above, not cur_rs.
            mesMoLbwpForm.setInt("wp_flow_stat", 0);
        }

        // 结果已确定时更新条码档案的后续信息
        if (lbForm.getInt("final_rs") != 99) {
            // Only next_tpwp_code is checked here, so next_wp_info must accompany it whenever it
            // is sent. Without it, the barcode's next pointer is cleared.
            if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
                DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);
                lbForm.setString("next_lb_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
            } else {
                // 没有下一工序时清空
                lbForm.setString("next_lb_tpwp_id", null);
            }
            // The barcode leaves its group when the request asks for it, or when the step itself
            // is flagged is_rex_bat y.
            if (mesWpContext.existsAndNotEmpty("is_clear_lb_grp")
                    && mesWpContext.getString("is_clear_lb_grp").equals("y")
                    && lbForm.existsAndNotEmpty("lb_grp")
            ) {
                lbForm.setString("lb_grp", null);
            }

            // is_rex_bat为y时,该道工序的条码合批信息抹去
            if ("y".equals(wpInfo.getString("is_rex_bat"))) {
                lbForm.setString("lb_grp", null);
            }

            lbForm.setString("cur_wvalue", null);

            // For judge type 3, the NG quantity is taken off the barcode. For example, lb_qty 10
            // with ng_judge_qty 4 gives 6, and ng_judge_qty 12 gives -2, clamped to 0. With no
            // ng_judge_qty, the whole lb_qty is used, so the result is 0.
            if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type") && lbForm.getInt("lbwp_ng_judge_type") == 3) {
                // NG判定类型为3时,条码数量扣减NG数量
                BigDecimal ngJudgeQty = lbForm.existsAndNotEmpty("ng_judge_qty") ? lbForm.getNumeric("ng_judge_qty") : lbForm.getNumeric("lb_qty");
                lbForm.setNumeric("ng_judge_qty", ngJudgeQty);
                BigDecimal lbQty = NumberUtils.subtract(lbForm.getNumeric("lb_qty"), ngJudgeQty);
                // lbQty小于0的时候就直接设置为0
                lbQty = NumberUtils.greaterEqual(lbQty, BigDecimal.ZERO) ? lbQty : BigDecimal.ZERO;
                lbForm.setNumeric("lb_qty", lbQty);
            }
        }

        // 并行工序组的工序记录
        if (wpInfo.existsAndNotEmpty("par_wp_grp") && mesMoLbwpForm.getInt("wp_flow_stat") == 1) {
            // Parallel-group steps get one record per flowed barcode, holding the final result and
            // the new step record id.
            DataRow mesMoLbwpUnoDto = DataRowImpl.create();
            mesMoLbwpUnoDto.setString("lbwp_uno_id", uuidHelper.next());
            mesMoLbwpUnoDto.setString("org_code", mesWpContext.getString("org_code"));
            mesMoLbwpUnoDto.setString("mo_code", lbForm.getString("mo_code"));
            mesMoLbwpUnoDto.setString("lb_code", lbForm.getString("lb_code"));
            mesMoLbwpUnoDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
            mesMoLbwpUnoDto.setString("mo_tpwp_id", moTpwpId);
            mesMoLbwpUnoDto.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
            mesMoLbwpUnoDto.setInt("wp_rs", finalRs);
            mesMoLbwpUnoDto.setString("lbwp_id", mesMoLbwpForm.getString("lbwp_id"));
            mesMoLbwpUnoDtos.add(mesMoLbwpUnoDto);
        }

        mesMoLbwpForm.setString("is_lbwp_copy", "n");
        mesMoLbwpDtoList.add(mesMoLbwpForm);
    }

    /**
     * 保存报工结果: 更新条码档案,新增条码工序、不良明细与并行工序记录
     *
     * @param mesWpContext 报工上下文
     */
    private void updateList(DataRow mesWpContext) {
        // cur_lbs is required. Each of its rows may carry grp_other_lbs, which are saved exactly
        // like the lead barcode.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        List<DataRow> allMesMoLbs = new ArrayList<>();
        List<DataRow> oldAllMesMoLbs = new ArrayList<>();
        // Old-value snapshots are taken before any row is changed, so they hold the values the
        // update will be conditioned on. A row flagged is_exist n yields a null snapshot.
        for (DataRow curLb : curLbDataTable.getRows()) {
            allMesMoLbs.add(curLb);
            oldAllMesMoLbs.add(addOldValue(curLb));
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                allMesMoLbs.addAll(lbsGrpList);
                oldAllMesMoLbs.addAll(addOldValue(lbsGrpList));
            }
        }

        Set<String> lbwpIds = new HashSet<>();
        // Shared by all updateMesMoLb calls below, so bat_lbwp_id is assigned per lb_grp across
        // the whole report.
        Map<String, String> grpBatLbwpIds = new HashMap<>(16);
        List<DataRow> mesMoLbwpQcDtolist = new ArrayList<>();
        List<DataRow> mesMoLbwpDtoList = new ArrayList<>();
        List<DataRow> mesMoLbwpUnoDtos = new ArrayList<>();
        List<DataRow> delMesMoLbRpIdList = new ArrayList<>();
        for (DataRow curLb : curLbDataTable.getRows()) {
            // 按NG判定类型记录NG数量
            if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = curLb.existsAndNotEmpty("lbwp_ng_judge_qty")
                        ? curLb.getNumeric("lbwp_ng_judge_qty") : curLb.getNumeric("lb_qty");
                if (curLb.getInt("lbwp_ng_judge_type") == 1) {
                    curLb.setNumeric("wp_rp_qty", ngJudgeQty);
                } else if (curLb.getInt("lbwp_ng_judge_type") == 2) {
                    curLb.setNumeric("wp_mj_qty", ngJudgeQty);
                } else if (curLb.getInt("lbwp_ng_judge_type") == 3) {
                    curLb.setNumeric("wp_sp_qty", ngJudgeQty);
                } else if (curLb.getInt("lbwp_ng_judge_type") == 4) {
                    curLb.setNumeric("wp_rw_qty", ngJudgeQty);
                }
            }
            updateMesMoLb(mesWpContext, curLb, wpInfo, grpBatLbwpIds, mesMoLbwpDtoList, mesMoLbwpUnoDtos);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                // Group mates take the lead barcode's judge type and quantity, not their own,
                // before being saved the same way.
                for (DataRow curLbGrp : lbsGrpList) {
                    BigDecimal ngJudgeQty = curLb.existsAndNotEmpty("lbwp_ng_judge_qty")
                            ? curLb.getNumeric("lbwp_ng_judge_qty") : curLb.getNumeric("lb_qty");
                    if (curLb.getInt("lbwp_ng_judge_type") == 1) {
                        curLbGrp.setNumeric("wp_rp_qty", ngJudgeQty);
                    } else if (curLb.getInt("lbwp_ng_judge_type") == 2) {
                        curLbGrp.setNumeric("wp_mj_qty", ngJudgeQty);
                    } else if (curLb.getInt("lbwp_ng_judge_type") == 3) {
                        curLbGrp.setNumeric("wp_sp_qty", ngJudgeQty);
                    } else if (curLb.getInt("lbwp_ng_judge_type") == 4) {
                        curLbGrp.setNumeric("wp_rw_qty", ngJudgeQty);
                    }
                    updateMesMoLb(mesWpContext, curLbGrp, wpInfo, grpBatLbwpIds, mesMoLbwpDtoList, mesMoLbwpUnoDtos);
                }
            }
        }

        List<DataRow> finalLbList = getFinalLbList(mesWpContext, true);
        // Runs after every barcode is saved and before the completed barcodes are collected for
        // deletion. Only decided rows can be marked complete.
        lbIsWpCmpCheck(mesWpContext, finalLbList);

        // 不良明细,每个条码各记录一份
        if (mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
            // Every barcode, group mates included, gets a copy of every submitted inspection item,
            // with seq restarting at 1 per barcode. For example, 3 barcodes and 2 items give 6
            // rows, each tied to its barcode's new lbwp_id.
            DataTable dataTable = mesWpContext.getObject("lbwp_qcs", DataTable.class);
            if (dataTable.isNotEmpty()) {
                for (DataRow mesMoLb : allMesMoLbs) {
                    for (int i = 0; i < dataTable.size(); i++) {
                        DataRow mesMoLbwpQcDataRow = DataRowImpl.create();
                        mesMoLbwpQcDataRow.addAll(dataTable.get(i));
                        mesMoLbwpQcDataRow.setString("lbwp_id", mesMoLb.getString("lbwp_id"));
                        mesMoLbwpQcDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoLbwpQcDataRow.setString("org_code", mesMoLb.getString("org_code"));
                        mesMoLbwpQcDataRow.setString("mo_code", mesMoLb.getString("mo_code"));
                        mesMoLbwpQcDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                        mesMoLbwpQcDataRow.setLong("seq", i + 1);
                        mesMoLbwpQcDataRow.setInt("spl_item_rs", 2);
                        mesMoLbwpQcDtolist.add(mesMoLbwpQcDataRow);
                    }
                }
            }
        }

        // 工序完成的条码从条码工序档案中删除
        delMesMoLbRpIdList = allMesMoLbs.stream().filter(m -> "y".equals(m.getString("is_wp_cmp")))
                .collect(Collectors.toList());

        // Each barcode is matched to its snapshot by lb_code, and the new values are written
        // conditioned on the old ones. Barcodes with a null snapshot (is_exist n) are not updated.
        if (allMesMoLbs.size() > 0) {
            for (DataRow form : allMesMoLbs) {
                List<DataRow> currentOldLbs = oldAllMesMoLbs.stream()
                        .filter(oldLb -> oldLb != null && oldLb.getString("old_lb_code").equals(form.getString("lb_code")))
                        .collect(Collectors.toList());
                if (currentOldLbs.size() > 0) {
                    DataRow update = currentOldLbs.get(0);
                    update.setNumeric("lb_qty", form.getNumeric("lb_qty"));
                    update.setString("lb_tpwp_id", form.getString("lb_tpwp_id"));
                    update.setDate("lbwp_pbdate", form.getDate("lbwp_pbdate"));
                    update.setDate("lbwp_pedate", form.getDate("lbwp_pedate"));
                    update.setString("is_wp_cmp", form.getString("is_wp_cmp"));
                    update.setInt("wp_rs", form.getInt("wp_rs"));
                    update.setString("lb_grp", form.getString("lb_grp"));
                    update.setString("tmp_lb_grp", form.getString("tmp_lb_grp"));
                    update.setString("lbwp_id", form.getString("lbwp_id"));
                    update.setString("bat_lbwp_id", form.getString("bat_lbwp_id"));
                    update.setString("cur_wvalue", form.getString("cur_wvalue"));
                    update.setString("next_lb_tpwp_id", form.getString("next_lb_tpwp_id"));
                    update.setString("wu_code", form.getString("wu_code"));
                    update.setString("dev_code", form.getString("dev_code"));
                    update.setInt("ng_judge_type", form.getInt("ng_judge_type"));
                    update.setNumeric("wp_rp_qty", form.getNumeric("wp_rp_qty"));
                    update.setNumeric("wp_mj_qty", form.getNumeric("wp_mj_qty"));
                    update.setNumeric("wp_sp_qty", form.getNumeric("wp_sp_qty"));
                    update.setNumeric("wp_rw_qty", form.getNumeric("wp_rw_qty"));
                    masterDaoHelper.updateTable("mes_mo_lb_rp", update);
                }
            }
        }

        // Barcodes that completed their last step are removed from mes_mo_lb_rp, and their
        // schedule in mes_lb_tp is switched from valid y to n.
        if (delMesMoLbRpIdList.size() > 0) {
            List<DataRow> mesMoLbRpDeleteList = new ArrayList<>(delMesMoLbRpIdList.size());
            List<DataRow> mesLbTpUpdateList = new ArrayList<>(delMesMoLbRpIdList.size());
            for (DataRow dataRow : delMesMoLbRpIdList) {
                DataRow del = DataRowImpl.create();
                del.setObject("old_org_code", dataRow.getObject("org_code"));
                del.setObject("old_mo_code", dataRow.getObject("mo_code"));
                del.setObject("old_lb_code", dataRow.getObject("lb_code"));
                mesMoLbRpDeleteList.add(del);

                // 条码排程置为失效
                DataRow update = DataRowImpl.create();
                update.setObject("old_lb_tp_id", dataRow.getObject("lb_tp_id"));
                update.setObject("old_is_valid", "y");
                update.setString("is_valid", "n");
                mesLbTpUpdateList.add(update);
            }
            masterDaoHelper.deleteTable("mes_mo_lb_rp", mesMoLbRpDeleteList);
            masterDaoHelper.updateTable("mes_lb_tp", mesLbTpUpdateList);
        }

        // Inspection items, step records and parallel-group records are inserted only after the
        // barcode updates and deletions, and only when their lists are non-empty.
        if (mesMoLbwpQcDtolist.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_qc", mesMoLbwpQcDtolist);
        }
        if (mesMoLbwpDtoList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwpDtoList);
        }
        if (mesMoLbwpUnoDtos.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", mesMoLbwpUnoDtos);
        }
        mesWpContext.setObject("lbwp_ids", lbwpIds);
    }

    /**
     * 以原值构造更新记录的条件
     *
     * @param source 要更新的新数据
     * @return 带原值的更新记录, is_exist为n时返回null
     */
    private DataRow addOldValue(DataRow source) {
        // Snapshot used as the update condition for mes_mo_lb_rp. The barcode is keyed by org,
        // work order and code, and the other old_ values guard against concurrent changes.
        DataRow dataRow = DataRowImpl.create();
        if (source.existsAndNotEmpty("is_exist") && "n".equals(source.getString("is_exist"))) {
            return null;
        }
        // 工单条码为KEY
        dataRow.setObject("old_org_code", source.getObject("org_code"));
        dataRow.setObject("old_mo_code", source.getObject("mo_code"));
        dataRow.setObject("old_lb_code", source.getObject("lb_code"));
        // 更新的数量及相关数据
        dataRow.setObject("old_lb_qty", source.getObject("lb_qty"));
        dataRow.setObject("old_lb_tpwp_id", source.getObject("lb_tpwp_id"));
        dataRow.setObject("old_is_wp_cmp", source.getObject("is_wp_cmp"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_wp_rs", source.getObject("wp_rs"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_lbwp_id", source.getObject("lbwp_id"));
        dataRow.setObject("old_bat_lbwp_id", source.getObject("bat_lbwp_id"));
        dataRow.setObject("old_cur_wvalue", source.getObject("cur_wvalue"));
        dataRow.setObject("old_next_lb_tpwp_id", source.getObject("next_lb_tpwp_id"));
        dataRow.setObject("old_wu_code", source.getObject("wu_code"));
        dataRow.setObject("old_dev_code", source.getObject("dev_code"));
        dataRow.setObject("old_ng_judge_type", source.getObject("ng_judge_type"));
        dataRow.setObject("old_wp_rp_qty", source.getObject("wp_rp_qty"));
        dataRow.setObject("old_wp_mj_qty", source.getObject("wp_mj_qty"));
        dataRow.setObject("old_wp_sp_qty", source.getObject("wp_sp_qty"));
        dataRow.setObject("old_wp_rw_qty", source.getObject("wp_rw_qty"));
        return dataRow;
    }

    /**
     * Keeps one entry per source in the same order, nulls included.
     */
    private List<DataRow> addOldValue(List<DataRow> sources) {
        List<DataRow> dataRowList = new ArrayList<>(sources.size());
        for (DataRow source : sources) {
            dataRowList.add(addOldValue(source));
        }
        return dataRowList;
    }

    /**
     * 最后工序且最终结果为OK的条码标记为工序完成
     *
     * @param mesWpContext 上下文
     * @param allMesMoLbs  所有的更新条码
     */
    public void lbIsWpCmpCheck(DataRow mesWpContext, List<DataRow> allMesMoLbs) {
        // Marks decided OK barcodes as complete only when the current step is flagged is_last_wp
        // y. For example, on a last step a final_rs 0 barcode keeps its is_wp_cmp value. Flags are
        // never cleared here.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        for (DataRow lbForm : allMesMoLbs) {
            if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))
                    && lbForm.getInt("final_rs") == 1
            ) {
                lbForm.setString("is_wp_cmp", "y");
            }
        }
    }

    /**
     * Looks at the smallest sample group of the step by summed lb_qty. If that group is still
     * under rndWpNu, adds its completed OK sampled quantity to lbQty and reports whether the total
     * reaches rndWpNu. For example, rndWpNu 5, sampled 2 and lbQty 3 gives true.
     */
    private Boolean checkNextRndgrpCmpByLb(String orgCode, String moCode,
                                           String moTpwpId, BigDecimal rndWpDe,
                                           BigDecimal rndWpNu, BigDecimal lbQty) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);

        String sql = "select m.rnd_grp,sum(m.lb_qty) rnd_grp_count\n" +
                " from mes_mo_rndlb m where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id group by m.rnd_grp order by rnd_grp_count asc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoRndlbForms = dataTable.getRows();
        if (mesMoRndlbForms != null && mesMoRndlbForms.size() > 0) {
            // 取数量最少的抽检组
            if (NumberUtils.less(mesMoRndlbForms.get(0).getNumeric("rnd_grp_count"), rndWpNu)) {
                String rndGrp = mesMoRndlbForms.get(0).getString("rnd_grp");
                dataRow.setString("rnd_grp", rndGrp);
                String lbQtySql = "select sum(mmr.lb_qty) lb_qty from mes_mo_rndlb mmr\n" +
                        " left join mes_mo_lb mml on mml.org_code = mmr.org_code and mml.mo_code = mmr.mo_code and mml.lb_code = mmr.lb_code\n" +
                        " where mmr.is_rnd_cmp = 'y' and mml.wp_rs = 1" +
                        " and mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.rnd_grp =:rnd_grp";

                // The sum query returns one row even with no matches, and a null sum is treated as
                // zero.
                DataRow lbQtyRow = masterDaoHelper.selectOne(lbQtySql, dataRow);
                BigDecimal rndGrpQty = lbQtyRow.getNumeric("lb_qty");
                if (rndGrpQty == null) {
                    rndGrpQty = BigDecimal.ZERO;
                }
                rndGrpQty = NumberUtils.add(rndGrpQty, lbQty);
                if (NumberUtils.greaterEqual(rndGrpQty, rndWpNu)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Decides whether the current barcode's sample group has sampled enough. A barcode whose
     * record has no rnd_grp is never sampled.
     */
    private Boolean checkCurRndgrpCmpByLb(String orgCode, String moCode,
                                          String moTpwpId, BigDecimal rndWpDe,
                                          BigDecimal rndWpNu, String lbCode, BigDecimal lbQty,
                                          List<DataRowImpl> lbList) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        String sql = "select * from mes_mo_rndlb\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, dataRow);
        String rndGrp = mesMoRndlbDto.getString("rnd_grp");
        //为空不抽检
        if (StringUtils.isEmpty(rndGrp)) {
            return false;
        } else {
            // The batch quantity is lbQty plus every listed barcode. The required quantity is
            // batch × (rndWpNu / rndWpDe rounded to 4 places), rounded to whole units. For
            // example, 10 + 20 + 30 = 60 at 1/3 → 0.3333 × 60 = 19.998 → 20.
            BigDecimal batchQty = BigDecimal.ZERO;
            batchQty = NumberUtils.add(batchQty, lbQty);
            //集批数量
            for (DataRow rndGrpLb : lbList) {
                batchQty = NumberUtils.add(batchQty, rndGrpLb.getNumeric("lb_qty"));
            }
            BigDecimal shouldRndQty = NumberUtils.multiply(batchQty,
                    NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
            //获取抽检组已抽检数量
            dataRow.setString("rnd_grp", rndGrp);
            String lbQtySql = "select sum(mmr.lb_qty) lb_qty from mes_mo_rndlb mmr\n" +
                    " left join mes_mo_lb mml on mml.org_code = mmr.org_code and mml.mo_code = mmr.mo_code and mml.lb_code = mmr.lb_code\n" +
                    "  where mmr.is_rnd_cmp = 'Y' and mml.wp_rs = 1" +
                    " and mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.rnd_grp =:rnd_grp";
            DataRow lbQtyRow = masterDaoHelper.selectOne(lbQtySql, dataRow);
            BigDecimal rndGrpQty = lbQtyRow.getNumeric("lb_qty");
            if (rndGrpQty == null) {
                rndGrpQty = BigDecimal.ZERO;
            }
            //已抽检数量不小于应抽检数量
            if (NumberUtils.greaterEqual(rndGrpQty, shouldRndQty)) {
                return true;
            }
            // Otherwise this barcode and any listed barcode flagged is_sdcl y count as sampled.
            // For example, required 20, sampled 12 and lbQty 10 gives 22, which returns true.
            rndGrpQty = NumberUtils.add(rndGrpQty, lbQty);
            //加上本次条码及已标记抽检的其它条码后不小于应抽检数量
            List<DataRow> rndGrpList = lbList.stream().filter(lb -> "y".equals(lb.getString("is_sdcl"))).collect(Collectors.toList());
            for (DataRow  rndGrpLb : rndGrpList) {
                rndGrpQty = NumberUtils.add(rndGrpQty, rndGrpLb.getNumeric("lb_qty"));
            }
            if (NumberUtils.greaterEqual(rndGrpQty, shouldRndQty)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 更新工单进度的t_qty
     *
     * @param wpInfo  当前更新的工序信息
     * @param tQty    变动数量
     * @param finalRs 最终状态
     */
    private void updateMoTqtyByWpCmp(DataRow wpInfo, BigDecimal tQty, Integer finalRs) {
        // Only work-order progress rows with no tf_code are considered, and only the first of them
        // is updated.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", wpInfo.getString("org_code"));
        dataRow.setString("mo_code", wpInfo.getString("mo_code"));
        // 排除tf_code不为空的记录
        String sql = "select * from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            List<DataRowImpl> bsMoProgDtoList = dataTable.getRows();
            DataRow updateRecord = DataRowImpl.create();
            updateRecord.setObject("old_org_code", bsMoProgDtoList.get(0).getObject("org_code"));
            updateRecord.setObject("old_mo_code", bsMoProgDtoList.get(0).getObject("mo_code"));
            updateRecord.setObject("old_seq", bsMoProgDtoList.get(0).getObject("seq"));
            updateRecord.setObject("old_t_qty", bsMoProgDtoList.get(0).getObject("t_qty"));
            // finalRs 1 adds tQty and 0 subtracts it. For example, t_qty 100 with tQty 5 becomes
            // 105 or 95. Any other value issues the update with t_qty unchanged, and a null
            // finalRs cannot be unboxed.
            if (finalRs == 1) {
                updateRecord.setNumeric("t_qty", NumberUtils.add(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            } else if (finalRs == 0) {
                updateRecord.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            }
            masterDaoHelper.updateTable("bs_mo_prog", updateRecord);
        }
    }

    /**
     * 条码撤销对应工序
     *
     * @param lbInfo          条码实体
     * @param wpInfo          用来撤销的工序
     * @param mesMoLbclDataRow 条码撤销表
     * @param tpstruList      mo工序结构
     * @param lbwpDataRows    条码工序
     */
    private void lbRecover(DataRow lbInfo, DataRow wpInfo,
                           DataRow mesMoLbclDataRow,
                           List<DataRowImpl> tpstruList,
                           List<DataRowImpl> lbwpDataRows
    ) {
        // Bind row for the lookups below. Its mo_tpwp_id is later overwritten per sampling step.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lbInfo.getString("org_code"));
        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));

        /** 解除该工序上与条码关联的部品 **/
        String sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
        // Every part bound to this barcode on the revoked step is unbound and set to not in use.
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
                DataRow updateMesMoLbAcclb = DataRowImpl.create();
                updateMesMoLbAcclb.setObject("old_org_code", mesMoLbAcclbDataRow.getObject("org_code"));
                updateMesMoLbAcclb.setObject("old_mo_code", mesMoLbAcclbDataRow.getObject("mo_code"));
                updateMesMoLbAcclb.setObject("old_acclb_code", mesMoLbAcclbDataRow.getObject("acclb_code"));
                updateMesMoLbAcclb.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
                updateMesMoLbAcclb.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
                updateMesMoLbAcclb.setString("lb_code", null);
                updateMesMoLbAcclb.setString("is_use", "n");
                masterDaoHelper.updateTable("mes_mo_lb_acclb", updateMesMoLbAcclb);
            }
        }

        /** 删除当前工序的uno记录 **/
        sql = "select * from mes_mo_lbwp_uno\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
        // Parallel-group records of this barcode on the revoked step are deleted by id.
        DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql, dataRow);
        if (mesMoLbwpUnoDataTable.isNotEmpty()) {
            List<DataRow> delList = new ArrayList<>(mesMoLbwpUnoDataTable.size());
            for (DataRow mesMoLbwpUno : mesMoLbwpUnoDataTable.getRows()) {
                DataRow delDataRow = DataRowImpl.create();
                delDataRow.setObject("old_lbwp_uno_id", mesMoLbwpUno.getObject("lbwp_uno_id"));
                delList.add(delDataRow);
            }
            masterDaoHelper.deleteTable("mes_mo_lbwp_uno", delList);
        }

        DataRow updateMesMoLb = DataRowImpl.create();
        updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
        updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
        updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));

        // 若工序完成,撤销后切换到非完成状态
        if ("y".equals(lbInfo.getString("is_wp_cmp")) && lbInfo.getString("is_wp_cmp").equals("y")) {
            // A completed barcode becomes not complete again, conditioned on its current flag.
            updateMesMoLb.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
            updateMesMoLb.setString("is_wp_cmp", "n");
        }

        // The barcode row is written only when it actually moves to an earlier step or is reset at
        // the first step.
        boolean update = false;
        // 撤销工序为撤销终点工序时,条码档案回退到之前的工序
        if (wpInfo.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
            // The first entry returned is taken as the step the barcode falls back to. An empty
            // list means there is no earlier step.
            List<DataRowImpl> prevClctNotRndWps = masLbScanRpCheckService.getPrevClctNotRndWps(0, mesMoLbclDataRow.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
            // 可能不存在之前的工序, 因此要考虑prevClctNotRndWps的合法性
            if (prevClctNotRndWps.size() > 0) {
                DataRow prevWpDataRow = prevClctNotRndWps.get(0);
                List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(lbInfo.getString("mo_code"))
                        && l.getString("mo_tpwp_id").equals(prevWpDataRow.getString("mo_tpwp_id"))
                        && l.getString("lb_code").equals(lbInfo.getString("lb_code"))
                ).collect(Collectors.toList());

                // The barcode must have a step record at the fallback step, otherwise the revoke
                // fails with the barcode and that step named.
                if (mesMoLbwpDataRows.size() == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), prevWpDataRow.getString("wp_code")));
                } else {
                    DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
                    updateMesMoLb.setObject("old_lb_tpwp_id", lbInfo.getObject("lb_tpwp_id"));
                    updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
                    updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
                    updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
                    updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));

                    // The barcode's pointer, record ids, times, work unit and device are taken
                    // from its record at the fallback step.
                    updateMesMoLb.setString("lb_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
                    updateMesMoLb.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
                    updateMesMoLb.setString("bat_lbwp_id", mesMoLbwpDataRow.getString("bat_lbwp_id"));
                    updateMesMoLb.setDate("lbwp_pbdate", mesMoLbwpDataRow.getDate("lbwp_pbdate"));
                    updateMesMoLb.setDate("lbwp_pedate", mesMoLbwpDataRow.getDate("lbwp_pedate"));
                    updateMesMoLb.setString("wu_code", mesMoLbwpDataRow.getString("wu_code"));
                    updateMesMoLb.setString("dev_code", mesMoLbwpDataRow.getString("dev_code"));
                    // 结果未知时切换为OK
                    if (lbInfo.getInt("wp_rs") == 99) {
                        updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
                        updateMesMoLb.setInt("wp_rs", 1);
                    }

                    update = true;
                }
            } else if ("y".equals(wpInfo.getString("is_first_wp"))) {
                // 到达第一道工序, 撤销后将工序相关状态置空
                initlbRecover(updateMesMoLb, lbInfo);
                // With no earlier step but a step flagged is_first_wp y, initlbRecover resets the
                // barcode to its unstarted state. With neither, the barcode row stays unchanged.
                update = true;
            }
        }

        // 需要更新条码档案时,同时恢复之前抽检工序的跳抽标志
        if (update) {

            // Earlier sampling steps of types 1 or 2 whose sample for this barcode is neither
            // group-complete nor complete have is_skip_rnd y turned back to n.
            List<DataRow> prevRndWpList = masLbScanRpCheckService.getPrevRndWps(wpInfo, wpInfo, "y", tpstruList);
            if (prevRndWpList.size() > 0) {
                for (DataRow rndWp : prevRndWpList) {
                    if (rndWp.getInt("rnd_wp_type") != 1
                            && rndWp.getInt("rnd_wp_type") != 2) {
                        continue;
                    }
                    dataRow.setString("mo_tpwp_id", rndWp.getString("mo_tpwp_id"));
                    sql = "select * from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id";
                    DataRow mesMoRndLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
                    //还未抽检  更新跳抽标志
                    if (null != mesMoRndLbDataRow
                            && !"y".equals(mesMoRndLbDataRow.getString("is_rndgrp_cmp"))
                            && !"y".equals(mesMoRndLbDataRow.getString("is_rnd_cmp"))) {
                        if ("y".equals(mesMoRndLbDataRow.getString("is_skip_rnd"))) {
                            DataRow updateDataRow = DataRowImpl.create();
                            updateDataRow.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
                            updateDataRow.setObject("old_is_skip_rnd", mesMoRndLbDataRow.getObject("is_skip_rnd"));
                            updateDataRow.setObject("is_skip_rnd", "n");
                            masterDaoHelper.updateTable("mes_mo_rndlb", updateDataRow);
                        }
                    }
                }
            }
            // Written after the skip flags, conditioned on the old_ values set above.
            masterDaoHelper.updateTable("mes_mo_lb_rp", updateMesMoLb);
        }

        // 维护条码撤销明细
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(lbInfo.getString("mo_code"))
                && l.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))
                && l.getString("lb_code").equals(lbInfo.getString("lb_code"))
        ).collect(Collectors.toList());

        // One revoke detail per revoked step, pointing at the barcode's step record on it. The
        // caller passes only steps taken from this barcode's records, so the filtered list has an
        // entry.
        DataRow mesMoLbclDtDataRow = DataRowImpl.create();
        mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDataRow.getString("lbcl_id"));
        mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));
        // 工序序号,累加
        long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq") + 1 : 1;
        mesMoLbclDtDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
        mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbclDtDataRow.setString("cl_dev_code", mesMoLbwpDataRows.get(0).getString("dev_code"));
        mesMoLbclDtDataRow.setString("cl_wu_code", mesMoLbwpDataRows.get(0).getString("wu_code"));
        // 记录被撤销的条码工序
        mesMoLbclDtDataRow.setString("lbwp_id", mesMoLbwpDataRows.get(0).getString("lbwp_id"));
        // The caller must have put mes_mo_lbcl_dts on the history row, and the detail is appended
        // to that shared list.
        List<DataRow> mesMoLbclDtList = mesMoLbclDataRow.getObject("mes_mo_lbcl_dts", List.class);
        mesMoLbclDtList.add(mesMoLbclDtDataRow);

        // 记录当前撤销序号
        mesMoLbclDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
    }


    /**
     * Resets the barcode to before its first step: pointers and ids null, result 99 (unknown), NG
     * judge type and quantities 0, start and end times cleared. Each cleared field's old value
     * becomes part of the update condition.
     */
    private void initlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        targetDataRow.setObject("old_lb_tpwp_id", sourceDataRow.getObject("lb_tpwp_id"));
        targetDataRow.setString("lb_tpwp_id", null);

        targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
        targetDataRow.setString("lbwp_id", null);

        targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));
        targetDataRow.setString("bat_lbwp_id", null);

        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setInt("wp_rs", 99);

        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
        targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
        targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
        targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
        targetDataRow.setInt("ng_judge_type", 0);
        targetDataRow.setInt("wp_rp_qty", 0);
        targetDataRow.setInt("wp_mj_qty", 0);
        targetDataRow.setInt("wp_rw_qty", 0);
        targetDataRow.setDate("lbwp_pbdate", null);
        targetDataRow.setDate("lbwp_pedate", null);
    }

    /**
     * 检查条码工序上是否可以找到撤销的工序
     *
     * @param lbInfo       条码实体
     * @param mesMoLbwpDataRows 条码工序档案
     * @param startWp      撤销工序
     * @param endWp        条码当前工序
     * @return true: 可以撤销  false: 不能撤销
     */
    private boolean checkLbRevokeLbwp(DataRow lbInfo, List<DataRowImpl> mesMoLbwpDataRows, DataRow startWp, DataRow endWp) {
        // Walks the records in list order. The start step is accepted only once the end step has
        // been seen at or before it. For example, records [end, X, start] accept at index 2, while
        // [start, end] return false. When start and end are the same step, the end record itself
        // is accepted.
        boolean flag = false;
        if (mesMoLbwpDataRows == null || mesMoLbwpDataRows.size() < 1) {
            return flag;
        }

        // 先找到当前工序, 之后再找撤销工序
        int endIndex = -1;
        DataRow revokeLbwpDataRow = null;
        for (int i = 0; i < mesMoLbwpDataRows.size(); i++) {

            if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(endWp.getString("mo_tpwp_id"))) {
                endIndex = i;
                // 撤销工序就是当前工序时,直接找到这道工序即可
                if (endWp.getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
                    flag = true;
                    revokeLbwpDataRow = mesMoLbwpDataRows.get(i);
                    break;
                }
            }

            boolean pass = ((endIndex == -1 && endWp != null) == false) && mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"));
            if (pass) {
                flag = true;
                revokeLbwpDataRow = mesMoLbwpDataRows.get(i);
                break;
            }
        }
        // A matched record flagged self_lbwp n cannot be revoked, and an error naming the barcode
        // and step is raised.
        if (null != revokeLbwpDataRow && "n".equals(revokeLbwpDataRow.getString("self_lbwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), startWp.getString("wp_code")));
        }

        return flag;
    }

    /**
     * 条码撤销指定工序
     *
     * @param lbInfo          条码信息
     * @param lbwpDataRows    条码工序集合
     * @param mesMoLbclDataRow 条码撤销表格
     */
    private void revokeWpLb(DataRow lbInfo, List<DataRowImpl> lbwpDataRows,
                            DataRow mesMoLbclDataRow,
                            List<DataRowImpl> tpstruList, DataRow bsMoTpwpDataRow
    ) {

        // Revokes a single step by delegating to lbRecover with the arguments reordered.
        lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, tpstruList, lbwpDataRows);
    }

    /**
     * 按条码工序逐道撤销,直到撤销工序为止
     *
     * @param moInfo    工单信息
     * @param lbInfo     条码信息
     * @param lbwpDataRows 条码工序
     */
    private void lbRevokeByWps(DataRow moInfo, DataRow lbInfo,
                               List<DataRowImpl> lbwpDataRows,
                               DataRow revokeWpInfo, DataRow mesMoLbclDataRow,
                               List<DataRowImpl> wpList, List<DataRowImpl> tpstruList
    ) {
        // 通过条码查找条码工序
        List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream().filter(l -> l.getString("mo_code").equals(moInfo.getString("mo_code"))
                && l.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
        // Only this barcode's records under the work order are considered, and a barcode without
        // any cannot be revoked.
        if (mesMoLbwpDataRows.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
        }


        List<DataRow> revokedWpList = new ArrayList<>();
        // Records are processed in the order getLbwpsByLbs returns them, and the break rule below
        // depends on that order. Each record's step must be present in wpList.
        for (DataRow mesMoLbwpDataRow : mesMoLbwpDataRows) {
            // 通过条码工序信息查找工序
            List<DataRowImpl> findByMoTpwpId = wpList.stream()
                    .filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id")))
                    .collect(Collectors.toList());

            DataRow bsMoTpwpDataRow = null;
            if (findByMoTpwpId.size() > 0) {
                bsMoTpwpDataRow = findByMoTpwpId.get(0);
            }

            // 跳过不良处理工序
            if ("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                continue;
            }

            // 跳过与撤销工序同一并行工序组的其它工序
            if (revokeWpInfo.existsAndNotEmpty("par_wp_grp")
                    && bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")
                    && bsMoTpwpDataRow.getString("par_wp_grp").equals(revokeWpInfo.getString("par_wp_grp"))
                    && !bsMoTpwpDataRow.getString("lb_tpwp_id").equals(revokeWpInfo.getString("lb_tpwp_id"))) {
                // Other members of the revoke step's parallel group, identified by a different
                // lb_tpwp_id, are left in place.
                continue;
            }

            // 撤销工序已撤销后,遇到其它工序即结束
            if (revokedWpList.size() > 0
                    && revokedWpList.get(revokedWpList.size() - 1).getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))
                    && !bsMoTpwpDataRow.getString("mo_tpwp_id").equals(revokeWpInfo.getString("mo_tpwp_id"))) {
                // Once the revoke step itself has been revoked, the first record for a different
                // step ends the walk. For example, records [A, B, T, C] with target T revoke A, B
                // and T, then stop at C.
                break;
            }

            // 已撤销过的工序不再重复撤销
            List<DataRow> findRevokedByMoTpwpId = revokedWpList.stream()
                    .filter(b -> b.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("mo_tpwp_id")))
                    .collect(Collectors.toList());
            // A step met again through a second record is revoked only once.
            if (findRevokedByMoTpwpId.size() == 0) {
                revokedWpList.add(bsMoTpwpDataRow);
                revokeWpLb(lbInfo, lbwpDataRows, mesMoLbclDataRow, tpstruList, bsMoTpwpDataRow);
            }
        }

    }

    /***
     * 条码批次撤销
     * @param mesMoLbclDataRow 撤销参数
     * @param moInfo 工单信息
     * @param mesMoLbDataRow 条码信息
     * @param revokeBsMoTpwpDataRow 撤销工序
     */
    @MasterTransactional
    public void lbRevokeByGrps(DataRow mesMoLbclDataRow, DataRow
            moInfo, DataRow mesMoLbDataRow, DataRow revokeBsMoTpwpDataRow) {
        // 条码本身
        lbRevoke(mesMoLbclDataRow, moInfo, mesMoLbDataRow, revokeBsMoTpwpDataRow);
        // 同批的其它条码
        if (mesMoLbDataRow.existsAndNotEmpty("grp_other_lbs")) {
            // Group mates are revoked with the same parameter row, so they share its cl_lau_type
            // and rework_tp_code, but each gets its own history.
            List<DataRow> lbsGrp = mesMoLbDataRow.getObject("grp_other_lbs", List.class);
            for (DataRow lbGrp : lbsGrp) {
                lbRevoke(mesMoLbclDataRow, moInfo, lbGrp, revokeBsMoTpwpDataRow);
            }
        }
    }

    /**
     * MAS条码撤销
     * @param mesWpContext 撤销上下文
     */
    @MasterTransactional
    public void masLbRevoke(DataRow mesWpContext) {

        // Only the first cur_lbs row is revoked on this path. Its group mates are not touched.
        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow lbInfo = curLbs.get(0);

        String orgCode = lbInfo.getString("org_code");
        String moCode = lbInfo.getString("mo_code");
        String lbCode = lbInfo.getString("lb_code");

        // The barcode's mo_tpwp_id is looked up as an lb_tpwp_id in mas_lb_tpwp, so that row must
        // exist or an error naming the barcode is raised.
        String curSql = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id";

        DataRow curRow = masterDaoHelper.selectOne(curSql, lbInfo);
        if(null==curRow){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
        }
        // All steps of the same schedule, ordered by tp_seq descending so the latest step comes
        // first.
        String sql = "select * from mas_lb_tpwp where lb_tp_id  " +
                "=  (select lb_tp_id from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id) order by tp_seq desc";

        DataTable table = masterDaoHelper.select(sql, lbInfo);

        // The requested revoke step must belong to this schedule. The first match, with the
        // highest tp_seq, becomes the revoke end.
        List<DataRow> findByWpCode = table.stream()
                .filter(res -> res.getString("wp_code").equals(mesWpContext.getString("revoke_wp_code")))
                .collect(Collectors.toList());
        if (findByWpCode.size() <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0312",
                    mesWpContext.getString("revoke_wp_code"),lbInfo.getString("lb_code"),
                    lbInfo.getString("rp_code")));
        }
        // History row with cl_lau_type 2 and lbcel_stat 3. The current user is recorded as both
        // poster and auditor, with server times.
        DataRow mesMoLbclDto = DataRowImpl.create();
        mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
        mesMoLbclDto.setString("org_code", orgCode);
        mesMoLbclDto.setString("mo_code", moCode);
        mesMoLbclDto.setString("lb_code", lbCode);
        mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code"));
        mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
        mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
        mesMoLbclDto.setString("cle_mo_tpwp_id", findByWpCode.get(0).getString("lb_tpwp_id"));
        mesMoLbclDto.setInt("cl_lau_type", 2);

        if (mesWpContext.existsAndNotEmpty("cl_cause"))
            mesMoLbclDto.setString("cl_cause", mesWpContext.getString("cl_cause"));
        mesMoLbclDto.setInt("lbcel_stat", 3);
        mesMoLbclDto.setString("post_by", requestHelper.getUser().getUserCode());
        mesMoLbclDto.setDate("post_date", masterDaoHelper.getServerDateTime());
        mesMoLbclDto.setString("audit_by", requestHelper.getUser().getUserCode());
        mesMoLbclDto.setDate("audit_date", masterDaoHelper.getServerDateTime());


        // 从当前工序到撤销工序之间的集检工序记录撤销明细
        List<DataRow> mesMoLbclDtList = new ArrayList<>();
        // Walks from the latest step. Collection starts at the current step's wp_code and ends
        // after the revoke step, recording every is_clct_wp y step in between. For example, with
        // [W5, W4, W3, W2, W1], current W4, revoke W2 and flags on W4 and W2, the rows are W4 seq
        // 0 and W2 seq 1.
        int start = 0;
        int end = 0;
        int num = 0;
        for (int i = 0; i < table.size(); i++) {
            DataRow cur = table.get(i);
            if (cur.getString("wp_code").equals(curRow.getString("wp_code"))) {
                start = 1;
            }
            if (cur.getString("wp_code").equals(mesWpContext.getString("revoke_wp_code"))) {
                end = 1;
            }
            if (1 == start) {
                if("y".equals(cur.getString("is_clct_wp"))) {
                    DataRow mesMoLbclDtDataRow = new DataRowImpl();
                    mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDto.getString("lbcl_id"));
                    mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));
                    mesMoLbclDtDataRow.setLong("cl_tpwp_seq",num++);
                    mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", cur.getString("lb_tpwp_id"));
                    mesMoLbclDtDataRow.setString("lbwp_id", null);
                    mesMoLbclDtList.add(mesMoLbclDtDataRow);
                }

            }
            if (1 == end) {
                break;
            }
        }
        // 查找撤销工序之前的集检工序
        String beforeId="";
        // Finds the revoke step from the earliest end, then scans earlier steps for the first
        // collection step. When the revoke step is in a parallel group, collection steps of that
        // same group are passed over.
        String beforeWp="";
        for (int i = table.size()-1; i >=0; i--) {
            DataRow cur=table.get(i);
            if (cur.getString("wp_code").equals(mesWpContext.getString("revoke_wp_code"))) {
                for (int j = i+1; j < table.size(); j++) {
                    DataRow nextRow=table.get(j);

                    if(cur.notExistsOrIsEmpty("par_wp_grp") && "y".equals(nextRow.getString("is_clct_wp"))){
                        beforeWp=nextRow.getString("wp_code");
                        beforeId=nextRow.getString("lb_tpwp_id");
                    }
                    if(cur.existsAndNotEmpty("par_wp_grp") && "y".equals(nextRow.getString("is_clct_wp")) && !cur.getString("par_wp_grp").equals(nextRow.getString("par_wp_grp"))){
                        beforeWp=nextRow.getString("wp_code");
                        beforeId=nextRow.getString("lb_tpwp_id");
                    }
                    if(!"".equals(beforeId)) {
                        break;
                    }
                }
                break;
            }
        }
        // With no earlier collection step, the barcode falls back to the revoke step itself.
        if("".equals(beforeId)){
            beforeWp=mesWpContext.getString("revoke_wp_code");
        }
        DataRow update = new DataRowImpl();
        // Falling back to the revoke step sets mes_mo_lb to that step with result 99 (unknown).
        // Falling back to an earlier collection step sets that step with result 1 (OK).
        if(beforeWp.equals(mesWpContext.getString("revoke_wp_code"))){
            update.setObject("mo_tpwp_id", findByWpCode.get(0).getObject("lb_tpwp_id"));
            update.setObject("wp_rs", 99);
        }else{
            update.setObject("mo_tpwp_id", beforeId);
            update.setObject("wp_rs", 1);
        }
        update.setObject("old_wp_rs",lbInfo.getObject("wp_rs"));
        update.setObject("old_mo_tpwp_id",lbInfo.getObject("mo_tpwp_id"));
        update.setObject("old_mo_code",lbInfo.getObject("mo_code"));
        update.setObject("old_lb_code",lbInfo.getObject("lb_code"));
        update.setObject("old_org_code",lbInfo.getObject("org_code"));

        masterDaoHelper.updateTable("mes_mo_lb", update);

        // Detail rows are inserted before their history header, both after the barcode update.
        masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
        masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);

        // Work and status rollback runs only when the barcode has a current step.
        if(lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            // 撤销工时
            String subListSql = "select m.* from mes_mo_lbwp_sub m \n" +
                    "where m.lb_code =:lb_code \n" +
                    "and m.mo_tpwp_id =:mo_tpwp_id \n";

            // The barcode's sub record on its current step decides whether a started job quantity
            // must be given back.
            DataRow subRow = masterDaoHelper.selectOne(subListSql, lbInfo);

            // Only work type 1 with a job code and a positive start_job_qty is rolled back. For
            // example, now_job_qty 30 and start_job_qty 10 gives 20.
            if (null != subRow && subRow.getInt("lb_work_type") == 1 && subRow.existsAndNotEmpty("mo_job_dt_code") && NumberUtils.greater(subRow.getNumeric("start_job_qty"), BigDecimal.ZERO)) {
                // 扣减作业明细的当前作业数量
                String jobSql = "select * from mas_mo_job_dt where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code";
                DataRow job = masterDaoHelper.selectOne(jobSql, subRow);
                if (null != job) {
                    DataRow upJob = new DataRowImpl();
                    upJob.setObject("now_job_qty", NumberUtils.subtract(job.getNumeric("now_job_qty"), subRow.getNumeric("start_job_qty")));

                    upJob.setObject("old_now_job_qty", job.getObject("now_job_qty"));
                    upJob.setObject("old_mo_job_dt_code", job.getObject("mo_job_dt_code"));
                    upJob.setObject("old_org_code", job.getObject("org_code"));
                    masterDaoHelper.updateTable("mas_mo_job_dt", upJob);
                }


                // 重置条码作业状态
                String jobLbSql = "select * from mas_mo_job_lb where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code and lb_code=:lb_code";
                // The barcode's job entry is reset to not started: quantity 0, lb_job_stat 1, real
                // start time cleared.
                DataRow jobLb = masterDaoHelper.selectOne(jobLbSql, subRow);

                if (null != jobLb) {
                    DataRow upJob = new DataRowImpl();
                    upJob.setObject("now_lb_job_qty", BigDecimal.ZERO);
                    // 将当前作业标识为未作业
                    upJob.setObject("lb_job_stat", 1);
                    // 清空实际开始时间
                    upJob.setObject("real_stime", null);

                    upJob.setObject("old_now_lb_job_qty", jobLb.getObject("now_lb_job_qty"));
                    upJob.setObject("old_lb_job_stat", jobLb.getObject("lb_job_stat"));
                    upJob.setObject("old_real_stime", jobLb.getObject("real_stime"));

                    upJob.setObject("old_mo_job_dt_code", jobLb.getObject("mo_job_dt_code"));
                    upJob.setObject("old_org_code", jobLb.getObject("org_code"));
                    upJob.setObject("old_lb_code", jobLb.getObject("lb_code"));
                    masterDaoHelper.updateTable("mas_mo_job_lb", upJob);
                }

            }

            // A mes_mo_lb_mas row must exist for the barcode, because its old values condition the
            // update.
            String masSql = "select m.* from mes_mo_lb_mas m \n" +
                    "where m.lb_code =:lb_code \n" +
                    "and m.mo_code =:mo_code and m.org_code=:org_code \n";
            DataRow masRow = masterDaoHelper.selectOne(masSql, lbInfo);
            DataRow lbUp = new DataRowImpl();

            // Flow and pass quantities are zeroed either way. Falling back to the revoke step
            // gives lb_stat 0 and wp_flow_stat 0, while an earlier collection step gives lb_stat 2
            // and wp_flow_stat 1.
            if(beforeWp.equals(mesWpContext.getString("revoke_wp_code"))){
                lbUp.setObject("wp_flow_qty",BigDecimal.ZERO);
                lbUp.setObject("wp_pass_qty",BigDecimal.ZERO);
                lbUp.setObject("lb_stat",0);
                lbUp.setObject("wp_flow_stat",0);
            }else {
                lbUp.setObject("wp_flow_qty",BigDecimal.ZERO);
                lbUp.setObject("wp_pass_qty",BigDecimal.ZERO);
                lbUp.setObject("lb_stat",2);
                lbUp.setObject("wp_flow_stat",1);
            }

            lbUp.setObject("old_wp_flow_qty",masRow.getObject("wp_flow_qty"));
            lbUp.setObject("old_wp_pass_qty",masRow.getObject("wp_pass_qty"));
            lbUp.setObject("old_lb_stat",masRow.getObject("lb_stat"));
            lbUp.setObject("old_wp_flow_stat",masRow.getObject("wp_flow_stat"));
            lbUp.setObject("old_mo_code",masRow.getObject("mo_code"));
            lbUp.setObject("old_lb_code",masRow.getObject("lb_code"));
            lbUp.setObject("old_org_code",masRow.getObject("org_code"));

            masterDaoHelper.updateTable("mes_mo_lb_mas", lbUp);
        }


    }
    /**
     * 条码维度撤销,并记录撤销履历
     *
     * @param mesMoLbclDataRow 撤销参数
     * @param moInfo           工单信息
     * @param lbInfo            条码档案
     * @param revokeBsMoTpwpDataRow   撤销工序
     */
    private void lbRevoke(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow lbInfo, DataRow revokeBsMoTpwpDataRow) {
        // Saved because lbInfo is replaced by a fresh query further down, and the schedule id is
        // put back afterwards.
        String lbTpId = lbInfo.getString("lb_tp_id");
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String lbCode = lbInfo.getString("lb_code");
        String reworkTpCode = mesMoLbclDataRow.getString("rework_tp_code");
        // 条码当前工序
        String lbTpwpId = lbInfo.getString("lb_tpwp_id");

        // 获取排程工序
        List<DataRowImpl>wpList = masLbScanRpCheckService.getWpList(lbInfo.getString("lb_tp_id"));
        // 获取排程结构
        List<DataRowImpl> tpstruList = masLbScanRpCheckService.getTpstruList(moCode, lbInfo.getString("lb_tp_id"),wpList);

        // wpList rows are keyed by mo_tpwp_id. The revoke row is matched by its lb_tpwp_id and the
        // barcode by its lb_tpwp_id, and neither may be missing.
        DataRow revokeWpInfo = null; // 撤销工序
        DataRow lbwpInfo = null; // 条码当前工序
        // 在排程工序中查找撤销工序
        List<DataRow> findByWpCode = wpList.stream()
                .filter(b -> b.getString("mo_tpwp_id").equals(revokeBsMoTpwpDataRow.getString("lb_tpwp_id")))
                .collect(Collectors.toList());
        if (findByWpCode != null && findByWpCode.size() > 0) {
            revokeWpInfo = findByWpCode.get(0);

            // The barcode's current step must be in its schedule, otherwise the error names the
            // barcode.
            List<DataRow> findByMoTpwpId = wpList.stream()
                    .filter(w -> w.getString("mo_tpwp_id").equals(lbTpwpId))
                    .collect(Collectors.toList());

            if (findByMoTpwpId.size() > 0) {
                lbwpInfo = findByMoTpwpId.get(0);
            }
            if (lbwpInfo == null) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
            }

            // Records are fetched only for this one barcode, under the context's rework schedule.
            List<String> lbCodes = new ArrayList<>();
            lbCodes.add(lbInfo.getString("lb_code"));


            // 获取条码工序档案信息
            List<DataRowImpl> lbwpDataRows = masLbScanRpCheckService.getLbwpsByLbs(orgCode, moCode, reworkTpCode, lbCodes);


            // 检查撤销工序在条码工序中是否存在
            boolean flag = checkLbRevokeLbwp(lbInfo, lbwpDataRows, revokeWpInfo, lbwpInfo);
            // Without a revocable record, a barcode on a normal step is an error. A barcode on a
            // defect-handling step passes silently and writes no history, unless a reporting
            // revoke (cl_lau_type 1) meets outer_lb_info.
            if (flag == false) {
                // 条码当前工序不是不良处理工序时报错
                if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
                }
                // cl_lau_type为1且存在外部条码信息时报错
                if(1 == mesMoLbclDataRow.getInt("cl_lau_type") && lbInfo.existsAndNotEmpty("outer_lb_info")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
                }
            } else {
                // 条码撤销履历
                DataRow mesMoLbclDto = DataRowImpl.create();
                // One history row per barcode, from its current step (clb) to the revoke step
                // (cle). The parameter row supplies cl_lau_type and an optional cause.
                mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
                mesMoLbclDto.setString("org_code", orgCode);
                mesMoLbclDto.setString("mo_code", moCode);
                mesMoLbclDto.setString("lb_code", lbCode);
                mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code"));
                mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
                mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
                mesMoLbclDto.setString("cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id"));
                mesMoLbclDto.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));
                if (mesMoLbclDataRow.existsAndNotEmpty("cl_cause"))
                    mesMoLbclDto.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
                mesMoLbclDto.setInt("lbcel_stat", 3);
                mesMoLbclDto.setString("post_by", requestHelper.getUser().getUserCode());
                mesMoLbclDto.setDate("post_date", masterDaoHelper.getServerDateTime());
                mesMoLbclDto.setString("audit_by", requestHelper.getUser().getUserCode());
                mesMoLbclDto.setDate("audit_date", masterDaoHelper.getServerDateTime());

                List<DataRow> mesMoLbclDtList = new ArrayList<>();
                // lbRecover appends detail rows to this list through mes_mo_lbcl_dts and numbers
                // them through cl_tpwp_seq on this history row.
                mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);

                String sql = "select * from mes_mo_lb_rp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                // The barcode is reloaded from mes_mo_lb_rp, so the update conditions in lbRecover
                // match the stored values. The incoming row must therefore carry org_code, mo_code
                // and lb_code.
                lbInfo = masterDaoHelper.selectOne(sql, lbInfo);

                // 重新查询后保留原条码排程id
                lbInfo.setString("lb_tp_id", lbTpId);
                lbRevokeByWps(moInfo
                        , lbInfo
                        , lbwpDataRows
                        , revokeWpInfo
                        , mesMoLbclDto
                        , wpList
                        , tpstruList
                );
                // Details and header are inserted after every step of the walk is revoked.
                masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
                masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);
            }


        } else {
            //若撤销工序在排程中找不到 报错提示
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(
                    revokeBsMoTpwpDataRow, new String[]{"org_code", "mo_code", "wp_code"}));
        }
    }

    /**
     * 递归查找转换前的条码
     *
     * @param orgCode   组织
     * @param moCode    工单
     * @param lbCode    条码
     * @param lbCodes   收集到的条码
     */
    private void getTfLbsPrev(String orgCode, String moCode, String lbCode, List<String> lbCodes) {
        // Adds lbCode once, then follows mes_mo_tflb from new_lb_code back to lb_code for each
        // source. For example, if C came from B and B from A, the list becomes [C, B, A].
        if (!lbCodes.contains(lbCode)) {
            lbCodes.add(lbCode);
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("new_lb_code", lbCode);

        String sql = "select * from mes_mo_tflb\n" +
                " where org_code =:org_code and mo_code =:mo_code and new_lb_code =:new_lb_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow mesMoTflb : dataTable.getRows()) {
                getTfLbsPrev(orgCode, moCode, mesMoTflb.getString("lb_code"), lbCodes);
            }
        }
    }

    /**
     * 根据集批编号查询同抽检组的条码
     */
    private List<DataRowImpl> getLbListByClCode(String orgCode, String clCode,
                                            Integer clLevType, String moCode,
                                            String moTpwpId, String lbCode) {
        // lb_code binds the barcode whose sample-group partners are wanted. mo_tpwp_id limits the
        // sample records to one step.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        dataRow.setString("lb_code", lbCode);

        String lbName = "lb_code";
        // clLevType 2 matches on the external barcode column instead of lb_code. The placeholder
        // is filled with one of these two fixed column names.
        if (2 == clLevType) {
            lbName = "ext_lb_code"; //外部条码
        }

        // Returns the other barcodes in the same sample group, with their quantity, result and
        // sampling flags. Barcodes appearing in any mes_mo_sin record of the work order are
        // excluded.
        String sql = "select distinct  mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr.rnd_grp" +
                "   from mes_mo_sdcl mms\n" +
                "  left join mes_mo_sdcl_lb mmsl on mmsl.org_code = mms.org_code and mmsl.sdcl_code = mms.sdcl_code\n" +
                "  left join mes_mo_rndlb mmr on mmr.lb_code = mmsl.${lb_code} and mmr.mo_code = mms.mo_code and mmr.org_code = mms.org_code\n" +
                " left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.org_code = mms.org_code and mmr2.mo_code = mms.mo_code and mmr2.lb_code != mmsl.${lb_code}\n" +
                " left join mes_mo_lb mml on mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code and mml.org_code = mmr2.org_code\n" +
                " where mms.org_code =:org_code and mms.cl_code =:cl_code and mms.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmsl.${lb_code} =:lb_code " +
                " and not exists (select mmsl.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mms.org_code = mms2.org_code and mms.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)  ";
        sql = sql.replace("${lb_code}", lbName);
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        return dataTable.getRows();
    }

    /**
     * 获取当前条码中最早的lbwp_pbdate
     */
    private Date getFirstTfLbData(DataRow mesWpContext) {
        // Returns the earliest lbwp_pbdate among the cur_lbs rows. For example, 10:00 and 09:30
        // give 09:30. An empty table gives null.
        Date date = null;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow mesMoLbDataRow : curLbDataTable.getRows()) {
            if (date == null) {
                date = mesMoLbDataRow.getDate("lbwp_pbdate");
            } else if (date.after(mesMoLbDataRow.getDate("lbwp_pbdate"))) {
                date = mesMoLbDataRow.getDate("lbwp_pbdate");
            }
        }
        return date;
    }
}
