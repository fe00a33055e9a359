/*
 * Releases hold detail rows one entry at a time and returns a batch summary. Each entry in
 * aprod_list is first checked and then handled in its own doMasterTransactionWrapper call. That
 * call sets its pcb_hold_dt row from is_hold 'y' to 'n' and records who released it, why and when.
 * If no held detail rows then remain for the same org, product and version, the panel flag in
 * bs_mtrl_sku_hd_pcb is cleared and logged. An entry that throws is logged and counted, and the
 * loop moves on to the next entry. The result carries the counts and a formatted message that
 * includes at most three error texts.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PcbProdUnHoldService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BsService bsService;

    /**
     * There is no transaction around the whole method, so a failure affects only the entry it
     * happens in.
     */
    public DataRow pcbSaveProdUnHold(DataRow inParam) {
        int success = 0;
        int unSuccess = 0;
        StringBuilder errMsg = new StringBuilder();
        // 校验
        checkHelper.checkParams(inParam, new String[]{"aprod_list", "aun_hold_cause"}, 3L);
        // 参数
        String aunHoldCause = inParam.getString("aun_hold_cause");
        List<Map<String, Object>> aprodList = inParam.getObject("aprod_list", ArrayList.class);
        // total is the number of entries requested. An empty list skips the loop and produces the
        // success message with every count at zero.
        int total = aprodList.size();
        DataRow result = new DataRowImpl();
        // result stays 'ok' even when entries fail; failures are reported only through the counts
        // and the message.
        result.setObject("result", "ok");
        result.setInt("total", total);

        for (Map<String, Object> apcbHoldDtMap : aprodList) {
            try {
                DataRow apcbHoldDtDr = new DataRowImpl().addMap(apcbHoldDtMap);
                // 校验
                checkHelper.checkParams(apcbHoldDtDr, new String[]{"hold_code", "seq", "org_code", "prod_code", "prod_ver"}, 1L);
                checkHelper.doMasterTransactionWrapper(() -> {
                    // 校验保留明细是否存在
                    DataRow oldHoldDr = checkHelper.checkData("pcb_hold_dt", apcbHoldDtDr, 1L);
                    DataRow updateParams = new DataRowImpl();
                    updateParams.setObject("old_org_code", apcbHoldDtDr.getObject("org_code"));
                    updateParams.setObject("old_hold_code", apcbHoldDtDr.getObject("hold_code"));
                    updateParams.setLong("old_seq", apcbHoldDtDr.getLong("seq"));
                    updateParams.setObject("old_is_hold", "y");
                    updateParams.setObject("is_hold", "n");
                    updateParams.setObject("old_un_hold_by", oldHoldDr.getObject("un_hold_by"));
                    updateParams.setObject("un_hold_by", requestHelper.getUser().getUserCode());
                    updateParams.setObject("old_un_hold_cause", oldHoldDr.getObject("un_hold_cause"));
                    updateParams.setObject("un_hold_cause", aunHoldCause);
                    updateParams.setDate("old_un_hold_date", oldHoldDr.getDate("un_hold_date"));
                    updateParams.setDate("un_hold_date", masterDaoHelper.getServerDateTime());
                    // 将保留明细的 is_hold 设为 'n'
                    masterDaoHelper.updateTable("pcb_hold_dt", updateParams);
                    // 修改面板保留状态
                    DataRow checkParams = new DataRowImpl();
                    checkParams.setObject("org_code", apcbHoldDtDr.getObject("org_code"));
                    checkParams.setObject("prod_code", apcbHoldDtDr.getObject("prod_code"));
                    checkParams.setObject("prod_ver", apcbHoldDtDr.getObject("prod_ver"));
                    // 该面板已无其他保留中的明细时才解除面板保留
                    String sql = "select 1 \n" +
                            "from pcb_hold_dt\n" +
                            "where org_code=:org_code\n" +
                            "and prod_code=:prod_code\n" +
                            "and prod_ver=:prod_ver\n" +
                            "and is_hold ='y' ";
                    if (!masterDaoHelper.hasData(sql, checkParams)) {
                        // The row is cleared so that the detail-row keys used above do not carry
                        // into the panel update; the cleared and refilled row is also what gets
                        // logged.
                        updateParams.clear();
                        updateParams.setObject("old_org_code", apcbHoldDtDr.getObject("org_code"));
                        updateParams.setObject("old_mtrl_code", apcbHoldDtDr.getObject("prod_code"));
                        updateParams.setObject("old_sku_code", apcbHoldDtDr.getObject("prod_ver"));
                        updateParams.setObject("old_is_hold", "y");
                        updateParams.setObject("is_hold", "n");
                        masterDaoHelper.updateTable("bs_mtrl_sku_hd_pcb", updateParams);
                        // 日志
                        apcbHoldDtDr.setObject("sku_code", apcbHoldDtDr.getObject("prod_ver"));
                        insertLog(apcbHoldDtDr, updateParams, new String[]{"sku_code"});
                    }
                });
                // Counted only when the wrapper returned without throwing.
                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // unSuccess grows with every failure, but only the first three messages are kept,
                // joined by newlines. Five failures give total_error_count 5 and three message
                // lines.
                if (++unSuccess <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message;
        // The plain message key is used when every entry succeeded; otherwise the error key is
        // used, with the collected texts appended.
        if (unSuccess == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", total, success, unSuccess);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, unSuccess) + "\n" + errMsg;
        }
        result.setObject("result_message", message);
        // total_count repeats total under the key name used by the other counts.
        result.setInt("total_count", total);
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }

    /**
     * Same log entry as in the hold service: type 'm', the update row as data, and doc_code from
     * the given columns.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        masterDaoHelper.insertImsLog(logParams);
    }


}
