/*
 * Unlocks held devices in two calls. pcbCheckDevUnHold finds the type-2 hold header for an org,
 * hold source and source code, confirms every device on it has a model code, and returns the
 * detail rows not yet marked 'n'. The returned rows carry exactly the keys (hold_code, seq,
 * org_code, dev_code, dmd_code) that pcbSaveDevUnHold requires for each entry of
 * apcb_hold_dt_list. The save clears each detail's hold. Only when the device has no other held
 * detail does it also release the device in bs_dev_pcb and write both a table-change log and an
 * equipment event log. The save handles each row on its own, counts successes and failures, and
 * returns a batch summary instead of throwing.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 解锁设备Service
 */
public class PcbDevUnHoldService extends BaseService {
    /**
     * Used only to record the exception behind each failed row in the save batch.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Used only by insertBsEamLog to write the equipment event log.
     */
    @Autowired
    private BsService bsService;

    /**
     * 检查解锁设备
     * @param inParam
     * <p>参数:</p>
     * <ul>
     *     <li><b>aorg_code</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;组织编码</li>
     *     <li><b>ahold_src</b>&nbsp;int&nbsp;必填&nbsp;-&nbsp;锁定来源</li>
     *     <li><b>ahold_src_code</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;锁定来源号</li>
     *     <li><b>aun_hold_cause</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;解锁原因</li>
     * </ul>
     * @return pcb_hold_dt列表
     */
    public List<Map<String, Object>> pcbCheckDevUnHold(DataRow inParam) {
        // aun_hold_cause must be supplied together with the key fields, although this method never
        // reads it.
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "ahold_src", "ahold_src_code", "aun_hold_cause"}, 3);
        String aorgCode = inParam.getString("aorg_code");
        int aholdSrc = inParam.getInt("ahold_src");
        String aholdSrcCode = inParam.getString("ahold_src_code");
        // 待解锁设备列表
        List<Map<String, Object>> pcbHoldDtList = new ArrayList<>();
        // 错误消息
        StringBuilder errMsg = new StringBuilder();
        // 验证锁定单Session
        String sql = "select hold_code \n" +
                "from pcb_hold_hd \n" +
                "where hold_type=2 \n" +
                "and org_code=:aorg_code \n" +
                "and hold_src=:ahold_src \n" +
                "and hold_src_code=:ahold_src_code\n";
        // This query only proves that a type-2 header exists; its hold_code is not used, because
        // the detail query below repeats the same filter through EXISTS.
        DataRow pcbHoldHd = masterDaoHelper.selectOne(sql, inParam);
        if (pcbHoldHd == null) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", aorgCode);
            dataRow.setInt("hold_src", aholdSrc);
            dataRow.setString("hold_src_code", aholdSrcCode);
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "hold_src", "hold_src_code"}));
        }
        // 验证锁定单Session设备
        String dtSql = "select a.hold_code,a.seq,a.org_code,a.is_hold,a.dev_code,d.dmd_code \n" +
                "from pcb_hold_dt a \n" +
                "left join bs_dev d on a.org_code=d.org_code and a.dev_code=d.dev_code \n" +
                "where exists(select 1 \n" +
                "from pcb_hold_hd b \n" +
                "where a.hold_code=b.hold_code \n" +
                "and a.org_code=b.org_code \n" +
                "and b.hold_type=2 \n" +
                "and b.org_code=:aorg_code \n" +
                "and b.hold_src=:ahold_src \n" +
                "and b.hold_src_code=:ahold_src_code)\n";
        // The left join keeps detail rows whose device has no bs_dev entry; dmd_code then comes
        // back empty and is reported in the loop below.
        DataTable pcbHoldDt = masterDaoHelper.select(dtSql, inParam);
        // A header with no detail rows is rejected with the same undefined-key message as a
        // missing header.
        if (pcbHoldDt.isEmpty()) {
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", aorgCode);
            dataRow.setInt("hold_src", aholdSrc);
            dataRow.setString("hold_src_code", aholdSrcCode);
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "hold_src", "hold_src_code"}));
        } else {
            // Errors for every device missing a model are gathered before throwing, so one bad
            // device rejects the whole check but the message names all of them.
            for (int i = 0; i < pcbHoldDt.size(); i++) {
                DataRow dataRow = pcbHoldDt.get(i);
                // 验证设备型号存在性
                if (dataRow.notExistsOrIsEmpty("dmd_code")) {
                    DataRow errorDr = new DataRowImpl();
                    errorDr.setObject("org_code", aorgCode);
                    errorDr.setInt("hold_src", aholdSrc);
                    errorDr.setObject("hold_src_code", aholdSrcCode);
                    errorDr.setObject("dev_code", dataRow.getObject("dev_code"));
                    errMsg.append(checkHelper.getColumnUndefinedMsg(errorDr, new String[]{"org_code", "hold_src", "hold_src_code", "dev_code"}) + "\n");
                } else {
                    // 锁定状态不为n(未锁定)的记录才能加入待解锁列表
                    if (!"n".equals(dataRow.getString("is_hold"))) {
                        // A null is_hold also passes the filter, because "n".equals(null) is
                        // false; the column is dropped so the returned map holds only what the
                        // save needs.
                        dataRow.remove("is_hold");
                        pcbHoldDtList.add(dataRow.asMap());
                    }
                }
            }
            // Each collected message already ends with a newline, so the combined text lists one
            // device per line.
            if (errMsg.length() > 0) {
                throw new BusinessException(errMsg.toString());
            }
        }
        // The list can be empty when every detail is already 'n'; that is not treated as an error.
        return pcbHoldDtList;
    }

    /**
     * 解锁设备
     * @param inParam
     * <p>参数:</p>
     * <ul>
     *     <li><b>apcb_hold_dt_list</b>&nbsp;List&lt;LinkedHashMap&lt;String,&nbsp;Object&gt;&gt;&nbsp;必填&nbsp;-&nbsp;锁定表明细列表</li>
     *     <li><b>aun_hold_cause</b>&nbsp;String&nbsp;必填&nbsp;-&nbsp;解锁原因</li>
     * </ul>
     * @return
     * <dl><dt><b>result</b>&nbsp;String&nbsp;-&nbsp;结果</dt>
     * <dd><dl><dt>包含以下取值:</dt>
     * <dd><ul>
     * <li>ok</li>
     * </ul>
     * </dd></dl></dd></dl>
     * <dl><dt><b>total</b>&nbsp;int&nbsp;-&nbsp;写入数据的条数</dt>
     * <dd>写入数据的条数</dd>
     * </dl>
     * <dl><dt><b>result_message</b>&nbsp;String&nbsp;-&nbsp;执行信息</dt>
     * <dd>执行信息</dd>
     * </dl>
     */
    public DataRow pcbSaveDevUnHold(DataRow inParam) {
        // 成功的条数
        int successNum = 0;
        // 失败的条数
        int ngNum = 0;
        // 错误消息
        StringBuilder errMsg = new StringBuilder();
        // apcb_hold_dt_list normally comes from pcbCheckDevUnHold's return value, with the cause
        // supplied again.
        checkHelper.checkParams(inParam, new String[]{"apcb_hold_dt_list", "aun_hold_cause"}, 5);
        String aunHoldCause = inParam.getString("aun_hold_cause");
        // A raw cast: each element is expected to be a map and is wrapped into a DataRow inside
        // the loop.
        List<LinkedHashMap<String, Object>> apcbHoldDtList = (List) inParam.getObject("apcb_hold_dt_list", ArrayList.class);
        // 总数量
        int total = apcbHoldDtList.size();
        /* 处理结果数据 */
        DataRow result = new DataRowImpl();
        result.setObject("result", "ok");
        result.setInt("total", total);
        // Rows are processed independently, so a failure on one row does not stop the rest.
        for (Map<String, Object> apcbHoldDtMap : apcbHoldDtList) {
            try {
                DataRow apcbHoldDtDr = new DataRowImpl().addMap(apcbHoldDtMap);
                // 验证必填字段
                checkHelper.checkParams(apcbHoldDtDr, new String[]{"hold_code","seq","dev_code","org_code","dmd_code"}, 1);
                // Steps 1 to 4 for a row run inside one doMasterTransactionWrapper call, once per
                // row rather than once for the batch.
                checkHelper.doMasterTransactionWrapper(() -> {
                    // The current detail row supplies the previous un_hold_by, un_hold_cause and
                    // un_hold_date, stored under old_ keys next to the new values.
                    DataRow oldHoldDr = checkHelper.checkData("pcb_hold_dt", apcbHoldDtDr, 1);
                    DataRow updateParams = new DataRowImpl();
                    updateParams.setObject("old_org_code", apcbHoldDtDr.getObject("org_code"));
                    updateParams.setObject("old_hold_code", apcbHoldDtDr.getObject("hold_code"));
                    updateParams.setInt("old_seq", apcbHoldDtDr.getInt("seq"));
                    updateParams.setObject("old_is_hold", "y");
                    updateParams.setObject("is_hold", "n");
                    updateParams.setObject("old_un_hold_by", oldHoldDr.getObject("un_hold_by"));
                    updateParams.setObject("un_hold_by", requestHelper.getUser().getUserCode());
                    updateParams.setObject("old_un_hold_cause", oldHoldDr.getObject("un_hold_cause"));
                    updateParams.setObject("un_hold_cause", aunHoldCause);
                    updateParams.setDate("old_un_hold_date", oldHoldDr.getDate("un_hold_date"));
                    updateParams.setDate("un_hold_date", masterDaoHelper.getServerDateTime());
                    // 1.更新pcb_hold_dt
                    masterDaoHelper.updateTable("pcb_hold_dt", updateParams);
                    // This check runs after step 1, so the detail just cleared no longer matches.
                    // For example, if two hold orders lock the same device, unlocking the first
                    // leaves the other at 'y', and bs_dev_pcb and both logs are skipped.
                    String sql = "select dev_code,org_code from pcb_hold_dt\n" +
                            "where org_code=:org_code and dev_code=:dev_code and is_hold='y' ";
                    // 验证设备是否还有锁定记录
                    if (!masterDaoHelper.hasData(sql, apcbHoldDtDr)) {
                        // The parameters are rebuilt with device-level keys only, reused for the
                        // bs_dev_pcb update and the table log.
                        updateParams.clear();
                        updateParams.setObject("old_org_code", apcbHoldDtDr.getObject("org_code"));
                        updateParams.setObject("old_dev_code", apcbHoldDtDr.getObject("dev_code"));
                        updateParams.setObject("old_is_hold", "y");
                        updateParams.setObject("is_hold", "n");
                        // 2.更新设备表
                        masterDaoHelper.updateTable("bs_dev_pcb", updateParams);
                        // 3.插入表修改日志
                        insertLog(apcbHoldDtDr, updateParams, new String[]{"dev_code"});
                        // 4.插入设备操作日志
                        updateParams.addAll(apcbHoldDtDr);
                        insertBsEamLog(updateParams);
                    }
                });
                // A row counts as a success even when the device stayed held by another detail and
                // only step 1 ran.
                successNum++;
            } catch (Exception e) {
                // Any exception, not only BusinessException, marks the row as failed.
                logger.error(e.getMessage(), e);
                ngNum++;
                // 最多显示3条错误信息
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", total, successNum, ngNum);
        } else {
            // The kept error texts follow the formatted total/success/failure summary on a new
            // line.
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, successNum, ngNum) + "\n" + errMsg;
        }
        result.setObject("result_message", message);
        // result stays "ok" even when rows failed; callers must read total_error_count, and total
        // is also stored under total_count.
        result.setInt("total_count", total);
        result.setInt("total_success_count", successNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Writes one "m"-type log entry whose data is the whole update parameter row, with doc_code
     * built from the given columns of dataRow (here dev_code).
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Builds an EVT_PCB00003 equipment event with model source 1; the recorded bs_dev_pcb change
     * is always the fixed y-to-n pair, not taken from params.
     */
    private void insertBsEamLog(DataRow params) {
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setObject("org_code", params.getObject("org_code"));
        logDto.getBody().setObject("evt_code", "EVT_PCB00003");
        logDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        logDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
        logDto.getBody().setObject("eam_code", params.getObject("dev_code"));
        logDto.getBody().setObject("eam_model_code", params.getObject("dmd_code"));
        logDto.getBody().setInt("eam_model_src", 1);

        DataRow logData = new DataRowImpl();
        logData.setObject("old_is_hold", "y");
        logData.setObject("is_hold", "n");
        logDto.add("bs_dev_pcb").addAll(logData);

        bsService.insertBsEamLog(logDto);
    }
}
