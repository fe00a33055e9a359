/*
 * Locks production work steps for a hold source. pcbCheckMoWpHold runs each requested
 * mo_code/wp_code row through a chain of checks: the order, its PCB extension, the routing step,
 * work type 1, the user's power on the step, and the latest progress and PCB progress states. It
 * returns the rows that pass. With atype 1 the first failure throws; any other mode just drops
 * that row without a message. pcbSaveMoWpHold runs under MasterTransactional. It creates one
 * type-1 hold header with a generated code, adds a numbered hold detail per row, flags the step's
 * bs_mo_tpwp_pcb row as held when it is 'n', and writes a document log per row. The save repeats
 * none of the state checks, so it expects rows already filtered by the check.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工序锁定 Service
 */
public class PcbMoWpHoldService extends BaseService {
    /**
     * Used for the user step-power check, hold code generation and the document log.
     */
    @Autowired
    private BsService bsService;

    /**
     * 检查工序
     * @param inParam
     * <p>参数:</p>
     * <ul>
     *     <li><b>aorg_code</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;所属组织</li>
     *     <li><b>ahold_src</b>&nbsp;byte&nbsp;必填&nbsp;-&nbsp;锁定来源</li>
     *     <li><b>amo_list</b>&nbsp;DataTable&nbsp;必填&nbsp;-&nbsp;锁定工单列表(mo_code:String,&nbsp;wp_code:String)</li>
     *     <li><b>ahold_cause</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;锁定原因</li>
     *     <li><b>atype</b>&nbsp;int&nbsp;必填&nbsp;-&nbsp;操作模式(1:验证失败时抛出异常,其他:跳过失败记录)</li>
     * </ul>
     * @return
     * <ul>
     * <li><b>amo_list</b>&nbsp;DataTable(mo_code:String,&nbsp;wp_code:String)&nbsp;-&nbsp;过滤后的锁定工单列表</li>
     * </ul>
     */
    public DataTable pcbCheckMoWpHold(DataRow inParam) {
        // ahold_src and ahold_cause must be present here even though the check does not read them.
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "ahold_src", "amo_list", "ahold_cause", "atype"}, 3);
        DataTable amoList = inParam.getObject("amo_list", DataTable.class);
        String aOrgCode = inParam.getString("aorg_code");
        int moTpWpHoldOptType = inParam.getInt("aType");
        DataTable resultTable = new DataTable();
        // Each input row gains org_code and, if it passes, is added to the result table itself
        // rather than as a copy.
        amoList.forEach(dataRow -> {
            // This check and the one on bsMoTpWpRow sit outside any try, so their failures
            // propagate whatever the operation mode.
            checkHelper.checkParams(dataRow, new String[]{"mo_code", "wp_code"}, 3);
            dataRow.setString("org_code", aOrgCode);
            try {
                // The order must exist with mo_stat 1 or 2, not cancelled, not outsourced, and
                // phase_type 4; any BusinessException raised by these checks goes to the mode
                // handler.
                DataRow bsMoRow = checkHelper.checkData("bs_mo", dataRow, 1);
                //验证工单生产状态为1或2
                checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", new int[]{1, 2});
                checkHelper.checkStat(bsMoRow, "mo_code", "is_cancel", "n");
                checkHelper.checkStat(bsMoRow, "mo_code", "is_outs", "n");
                checkHelper.checkStat(bsMoRow, "mo_code", "phase_type", 4);
            } catch (BusinessException e) {
                // Falls back to the exception's toString when its message is empty.
                this.checkFailHandler(moTpWpHoldOptType, StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                // return only leaves the lambda, so forEach moves on to the next row.
                return;
            }
            // With level 0 a missing row returns null instead of throwing, which is why null is
            // tested next.
            DataRow bsMoPcbRow = checkHelper.checkData("bs_mo_pcb", dataRow, 0);
            if (bsMoPcbRow == null) {
                String msg = messageHelper.getAsFormat("bs.msg.0643", checkHelper.getColumnNameAndValue(dataRow, new String[]{"org_code", "mo_code"}), messageHelper.get("pcb.msg.0210"));
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            String bsMoTpWpSql = "select a.mo_tpwp_id, a.wp_work_type, b.wp_code from bs_mo_tpwp a" +
                    " left join bs_wp b on b.wp_code = a.wp_code and b.org_code = a.org_code" +
                    " where a.org_code =:org_code and a.mo_code = :mo_code and a.wp_code = :wp_code";
            // The left join gives an empty wp_code when the step has no matching bs_wp row; that
            // case gets its own message at the next test.
            DataRow bsMoTpWpRow = masterDaoHelper.selectOne(bsMoTpWpSql, dataRow);
            if (bsMoTpWpRow == null) {
                String msg = messageHelper.getAsFormat("bs.msg.0643", checkHelper.getColumnNameAndValue(dataRow, new String[]{"org_code", "mo_code", "wp_code"}), messageHelper.get("pcb.msg.0402"));
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            if (bsMoTpWpRow.notExistsOrIsEmpty("wp_code")) {
                String msg = messageHelper.getAsFormat("pcb.msg.0403", dataRow.getString("mo_code"), dataRow.getString("wp_code"), dataRow.getString("org_code"));
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            checkHelper.checkParams(bsMoTpWpRow, new String[]{"wp_work_type", "mo_tpwp_id"}, 3);
            // For example, a step with wp_work_type 2 is thrown or skipped depending on the mode.
            if (bsMoTpWpRow.getInt("wp_work_type") != 1) {
                // 工序作业类型必须为1
                String msg = checkHelper.getMultiColumnStatNotOptMsg(dataRow, checkHelper.getColumnNameAndValue(dataRow, new String[]{"org_code", "mo_code", "wp_code"}), "wp_work_type");
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            // 检查工序操作人权限
            DataRow checkUserWpParams = DataRowImpl.create();
            checkUserWpParams.setString("aorg_code", inParam.getString("aorg_code"));
            checkUserWpParams.setString("awp_code", dataRow.getString("wp_code"));
            checkUserWpParams.setString("auser_code", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            // Any exception from the power check, not only BusinessException, is routed through
            // the mode handler.
            try {
                bsService.bsCheckUserWpPower(checkUserWpParams);
            } catch (Exception e) {
                this.checkFailHandler(moTpWpHoldOptType, StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                return;
            }
            // 验证工序stat
            String bsProgWpSql = "select wp_stat,seq,org_code,mo_code from bs_mo_prog_wp where mo_tpwp_id = :mo_tpwp_id order by seq desc";
            DataRow bsProgWpRow = masterDaoHelper.selectOne(bsProgWpSql, bsMoTpWpRow);
            if (bsProgWpRow == null) {
                String msg = messageHelper.getAsFormat("bs.msg.0643", checkHelper.getColumnNameAndValue(dataRow, new String[]{"org_code", "mo_code", "wp_code"}), messageHelper.get("pcb.msg.0404"));
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            // Only wp_stat 1, 2 or 3 pass; for example, a progress record with wp_stat 4 fails
            // here.
            boolean isReadyOrProductingOrCleanTail = Arrays.stream(new int[]{1, 2, 3}).anyMatch(value -> value == bsProgWpRow.getInt("wp_stat"));
            if (!isReadyOrProductingOrCleanTail) {
                String msg = checkHelper.getMultiColumnStatNotOptMsg(dataRow, checkHelper.getColumnNameAndValue(dataRow, new String[]{"mo_code", "wp_code"}), "wp_stat");
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            // 验证pcb工序stat
            DataRow bsProgWpPcbRow = checkHelper.checkData("bs_mo_prog_wp_pcb", bsProgWpRow, 0);
            if (bsProgWpPcbRow == null) {
                String msg = messageHelper.getAsFormat("bs.msg.0643", checkHelper.getColumnNameAndValue(dataRow, new String[]{"org_code", "mo_code", "wp_code"}), messageHelper.get("pcb.msg.0405"));
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            // pcb_wp_stat must be 0 to 3; any other value rejects the row.
            boolean notRollOut = Arrays.stream(new int[]{0, 1, 2, 3}).anyMatch(value -> value == bsProgWpPcbRow.getInt("pcb_wp_stat"));
            if (!notRollOut) {
                String msg = checkHelper.getMultiColumnStatNotOptMsg(dataRow, checkHelper.getColumnNameAndValue(dataRow, new String[]{"mo_code", "wp_code"}), "pcb_wp_stat");
                this.checkFailHandler(moTpWpHoldOptType, msg);
                return;
            }
            resultTable.add(dataRow);
        });
        return resultTable;
    }

    /**
     * 保存锁定工序
     * @param inParam
     * <p>参数:</p>
     * <ul>
     *     <li><b>aorg_code</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;所属组织</li>
     *     <li><b>ahold_src</b>&nbsp;byte&nbsp;必填&nbsp;-&nbsp;锁定来源</li>
     *     <li><b>ahold_src_code</b>&nbsp;String&nbsp;-&nbsp;锁定来源号</li>
     *     <li><b>amo_list</b>&nbsp;DataTable&nbsp;必填&nbsp;-&nbsp;锁定工单列表(mo_code:String,&nbsp;wp_code:String)</li>
     *     <li><b>ahold_cause</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;锁定原因</li>
     * </ul>
     */
    @MasterTransactional
    public void pcbSaveMoWpHold(DataRow inParam) {
        // ahold_src_code is optional and is copied to the header only when the key exists.
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "ahold_src", "amo_list", "ahold_cause"}, 3);
        DataRow dnRuleParams = DataRowImpl.create();
        dnRuleParams.setObject("dn_rule_code", "PCB_HOLDDOC_CODE");
        dnRuleParams.setObject("org_code", inParam.getString("aorg_code"));
        // One code from the PCB_HOLDDOC_CODE number rule of the org is shared by the header and
        // every detail row of this call.
        String holdCode = bsService.createCode(dnRuleParams);
        // 插入pcb_hold_hd
        DataRow pcbHoldHdRow = DataRowImpl.create();
        pcbHoldHdRow.setObject("org_code", inParam.getObject("aorg_code"));
        pcbHoldHdRow.setObject("hold_code", holdCode);
        pcbHoldHdRow.setObject("hold_type", 1);
        pcbHoldHdRow.setObject("hold_src", inParam.getObject("ahold_src"));
        if (inParam.exists("ahold_src_code")) {
            pcbHoldHdRow.setObject("hold_src_code", inParam.getObject("ahold_src_code"));
        }
        masterDaoHelper.insertTable("pcb_hold_hd", pcbHoldHdRow);
        // 锁定工单列表
        DataTable amoList = inParam.getObject("amo_list", DataTable.class);
        // No state checks are repeated here, so rows are expected to come from pcbCheckMoWpHold.
        amoList.forEach(dataRow -> {
            checkHelper.checkParams(dataRow, new String[]{"mo_code", "wp_code"}, 3);
            // 插入pcb_hold_dt
            DataRow pcbHoldDtRow = DataRowImpl.create();
            pcbHoldDtRow.setObject("org_code", inParam.getObject("aorg_code"));
            pcbHoldDtRow.setObject("hold_code", holdCode);
            // autoSeq reads the maximum after the earlier inserts of this loop, so details of the
            // new header get seq 1, 2, 3 in list order.
            pcbHoldDtRow.setObject("seq", this.autoSeq(inParam.getString("aorg_code"), holdCode));
            pcbHoldDtRow.setObject("mo_code", dataRow.getObject("mo_code"));
            pcbHoldDtRow.setObject("wp_code", dataRow.getObject("wp_code"));
            pcbHoldDtRow.setObject("is_hold", "y");
            pcbHoldDtRow.setObject("hold_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            pcbHoldDtRow.setObject("hold_cause", inParam.getObject("ahold_cause"));
            pcbHoldDtRow.setObject("hold_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.insertTable("pcb_hold_dt", pcbHoldDtRow);

            // 修改工序状态锁定
            String bsMoTpwpPcbSql = "select a.mo_tpwp_id,is_hold \n" +
                    "from bs_mo_tpwp a \n" +
                    "inner join bs_mo_tpwp_pcb b on a.mo_tpwp_id = b.mo_tpwp_id \n" +
                    "where a.org_code = :org_code and a.mo_code = :mo_code and a.wp_code = :wp_code\n";
            // The SQL binds :org_code, which the row lacks until it is set here; the inner join
            // needs a bs_mo_tpwp_pcb row for the step.
            dataRow.setString("org_code", inParam.getString("aorg_code"));
            DataRow bsMoTpwpPcbRow = masterDaoHelper.selectOne(bsMoTpwpPcbSql, dataRow);
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("is_hold", "y");
            updateParams.setObject("old_mo_tpwp_id", bsMoTpwpPcbRow.getObject("mo_tpwp_id"));
            updateParams.setObject("old_is_hold", bsMoTpwpPcbRow.getObject("is_hold"));
            // An already held step is not updated, yet it is still logged below with old_is_hold
            // 'y' and is_hold 'y'.
            if ("n".equals(bsMoTpwpPcbRow.getString("is_hold"))) {
                masterDaoHelper.updateTable("bs_mo_tpwp_pcb", updateParams);
            }
            // One EVT_PCB00012 document log with doc_src_type 3 and the order code as doc_code is
            // written per row, whether or not the update ran.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(inParam, "aorg_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_PCB00012");
            bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
            bsLogDto.getBody().setString("doc_code", dataRow.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            bsLogDto.add("bs_mo_tpwp_pcb").addAll(updateParams);
            bsService.insertBsDocLog(bsLogDto);

        });
    }

    /**
     * Returns the next detail number for a hold code: the CASE turns the null max of an empty set
     * into 1. For example, existing seqs 1 and 2 give 3.
     */
    private long autoSeq(String orgCode, String holdCode) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("hold_code", holdCode);
        dtParam.setString("org_code", orgCode);
        String sqlDt = "select \n" +
                    "case  \n" +
                        "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                    "end seq \n" +
                    "from \n" +
                    "pcb_hold_dt \n" +
                    "where \n" +
                    "org_code = :org_code \n" +
                    "and hold_code = :hold_code";
        DataRow row2 = masterDaoHelper.selectOne(sqlDt, dtParam);
        return row2.getLong("seq");
    }

    /**
     * 失败处理，操作模式为1时抛出异常
     */
    private void checkFailHandler(int moTpWpHoldOptType, String msg) {
        // In any mode other than 1 nothing is thrown or recorded, and the caller's return silently
        // drops the row.
        if (moTpWpHoldOptType == 1) {
            throw new BusinessException(msg);
        }
    }
}
