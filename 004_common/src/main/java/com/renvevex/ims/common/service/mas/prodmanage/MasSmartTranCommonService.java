/*
 * Runs two batch operations for an order. disSmartTranTf is the whole-order transfer step: saveMo
 * and then upSmartTranTfCom on the same params. disTranMtrlQdBatch loads the order's taken-out
 * batches that have a target order and splits them by mg_type. mg_type 1 batches, with serial
 * numbers attached by disSnList, go to MesTranMtrlQdCommonService; the rest go to
 * MesTranMtrlQdByMtrlCommonService. Both results are then summed into result_message and the count
 * fields.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 系统易用性通用服务类.
 */
public class MasSmartTranCommonService extends BaseService {

    @Autowired
    private MasSmartTranService masSmartTranService;

    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;

    /**
     * 按工单生产数据转出
     *
     * @param params 参数
     */
    public void disSmartTranTf(DataRow params) {
        masSmartTranService.saveMo(params);
        masSmartTranService.upSmartTranTfCom(params);
    }

    /**
     * 系统易用性包物料QD批量调整
     *
     * @param params 参数
     */
    public void disTranMtrlQdBatch(DataRow params) {
        // 1. 参数校验
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);

        // 2. 查询未结批次的批次信息
        DataTable dts = queryBsMnLpns(params);
        // With no matching batch, no service is called and no result fields are written.
        if (dts.isEmpty()) {
            return;
        }

        DataTable lpns = new DataTable();
        DataTable notLpns = new DataTable();

        // Prepares each batch with phase_type 5, its whole remain_qty as qty, the source order as
        // mo_code and, when present, mn_code_t as the target mo_code_t.
        dts.forEach(b -> {
            b.setObject("phase_type", 5);
            b.setObject("qty", b.getObject("remain_qty"));
            b.setObject("mo_code", params.getObject("mo_code"));
            if (b.existsAndNotEmpty("mn_code_t")) {
                b.setObject("mo_code_t", b.getObject("mn_code_t"));
            }

            // 按MG_TYPE分类
            if (1 == b.getInt("mg_type")) {
                lpns.add(b);
            } else {
                notLpns.add(b);
            }
        });

        long total = 0;
        long success = 0;
        long failure = 0;
        List<String> failureMsgList = null;

        // 3. 存在loop,走loop逻辑
        if (lpns.isNotEmpty()) {
            // disSnList adds sn_list to qualifying rows, so it must run before the batch call.
            disSnList(params, lpns);
            DataRow tmpResultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(lpns);
            // Totals start from this path's result, and failureMsgList is taken from its result
            // list.
            total += tmpResultRow.getLong("total");
            success += tmpResultRow.getLong("success");
            failure += tmpResultRow.getLong("failure");
            failureMsgList = tmpResultRow.getObject("failure_msg_list", List.class);
        }

        // 4. 存在包物料，走包物料逻辑
        if (notLpns.isNotEmpty()) {
            // 查询工单
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            // Loads the order header with mode 1L; the header is used here only for phase_code.
            DataRow mo = checkHelper.checkData("bs_mo", temp, 1L);

            // 特别注意：此处后台重新赋值，待转入工单
            temp.setObject("mo_code_t", notLpns.get(0).getObject("mo_code_t"));
            temp.setObject("phase_code", mo.getObject("phase_code"));
            // The request-level mo_code_t comes from the first notLpns row, while each row also
            // carries its own mo_code_t.
            temp.setObject("bs_mn_lpn_table", notLpns);

            DataRow tmpResultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(temp);

            total += tmpResultRow.getLong("total");
            success += tmpResultRow.getLong("success");
            failure += tmpResultRow.getLong("failure");

            // When both paths ran, the second path's messages are appended in place to the first
            // path's list.
            if (null == failureMsgList) {
                failureMsgList = tmpResultRow.getObject("failure_msg_list", List.class);
            } else {
                List<String> failureMsgList2 = tmpResultRow.getObject("failure_msg_list", List.class);
                if (!failureMsgList2.isEmpty()) {
                    for (String s : failureMsgList2) {
                        failureMsgList.add(s);
                    }
                }
            }
        }

        // 5. 重新设置消息
        String msg = null;
        StringBuilder sb = new StringBuilder();

        // With failure messages, the summary uses the error format and adds up to three messages,
        // each on its own line. Example: 5 messages give the header plus the first three.
        if (!failureMsgList.isEmpty()) {
            // 重新记录消息，最多附加三条失败信息
            sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, failure));
            for (int i = 0; i < failureMsgList.size(); i++) {
                if (sb.length() > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(failureMsgList.get(i));
                if (i == 2) {
                    break;
                }
            }
        } else {
            // With no failure messages, the plain summary format is used with the same three
            // counts.
            sb.append(messageHelper.getAsFormat("common.ui.batch.operator.msg", total, success, failure));
        }

        msg = sb.toString();
        params.setString("result_message", msg);
        params.setLong("total_count", total);
        params.setLong("total_success_count", success);
        // total_error_count is the number of collected failure messages, while the summed failure
        // count appears only in the summary text.
        params.setLong("total_error_count", failureMsgList.size());
    }

    /**
     * 系统易用性loop物料QD批量调整中序列号处理逻辑
     * @param params 参数
     * @param lpns 批次
     */
    public void disSnList(DataRow params, DataTable lpns) {
        // 1. 参数校验
        if (lpns.isEmpty()) {
            // Only rows of lpns are changed; nothing is returned.
            return;
        }

        // 2. 查询序列号
        String sql = "select a.lpn,a.ext_lpn \n"
                + " from bs_mn_sn_tree a \n"
                + " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n"
                + " where b.org_code=:org_code and b.mn_code=:mo_code \n";

        // One query fetches every serial in bs_mn_sn_tree for the order's batches, linked by
        // mn_inc; ext_lpn holds the batch lpn to match against.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", params.getObject("org_code"));
        p.setObject("mo_code", params.getObject("mo_code"));

        DataTable ls = masterDaoHelper.select(sql, p);

        // 3. 按条件匹配序列号
        if (ls.isNotEmpty()) {
            // A batch gets serials when its lpn_init_qty equals remain_qty, or when mes_mo_mtrl_ld
            // has no row for its mn_inc. Example: 100 initial and 100 remaining qualifies at once;
            // 100 and 60 qualifies only when there is no load record.
            lpns.forEach(b -> {
                boolean flag = false;

                // 相同
                if (NumberUtils.equal(b.getNumeric("lpn_init_qty"), b.getNumeric("remain_qty"))) {
                    flag = true;
                }

                // 不相同，但没有换料
                if (!flag) {
                    String sqlT = "select 1 from mes_mo_mtrl_ld \n"
                            + " where mn_inc =:mn_inc ";

                    // p is reused for every row, so mn_inc is overwritten each time while org_code
                    // and mo_code stay set.
                    p.setObject("mn_inc", b.getObject("mn_inc"));

                    if (!masterDaoHelper.hasData(sqlT, p)) {
                        flag = true;
                    }
                }

                if (flag) {
                    List<String> snList = new ArrayList<>();

                    // Collects the lpn of each serial whose ext_lpn equals the batch's lpn.
                    // sn_list is set only when at least one serial matches.
                    for (DataRowImpl k : ls.getRows()) {
                        if (b.existsAndNotEmpty("lpn") && b.getString("lpn").equals(k.getString("ext_lpn"))) {
                            snList.add(k.getString("lpn"));
                        }
                    }

                    if (!snList.isEmpty()) {
                        b.setObject("sn_list", snList);
                    }
                }
            });
        }
    }

    private DataTable queryBsMnLpns(DataRow params) {
        DataRow temp = new DataRowImpl();
        // Selects the order's batches with lpn_mp_stat 6, is_check_qty 'n' and a non-null
        // mn_code_t. The left join keeps batches without a bs_mtrl row, whose mg_type is then
        // null.
        String sql = "select a.lpn_init_qty,b.mg_type,a.org_code,a.lpn_id,a.lpn,a.remain_qty, a.is_wrqueue,a.feeder_code, \n"
                + " a.mn_inc,a.mn_code ,a.dev_code ,a.sub_code ,a.pos_code ,a.mtrl_code ,a.main_code ,\n"
                + " a.mn_code_t ,a.dev_code_t ,a.sub_code_t ,a.pos_code_t ,a.wp_code_t ,a.pl_code_t ,a.wu_code_t \n"
                + " from bs_mn_lpn a\n"
                + " left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n"
                + " where a.org_code =:org_code \n"
                + " and a.mn_code =:mo_code \n"
                + " and a.lpn_mp_stat =6 \n"
                // 剔除已处理的记录
                + " and a.is_check_qty ='n' \n"
                + " and a.mn_out_date between :date1 and :date2 and a.mn_code_t is not null ";

        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // The mn_out_date window is built from server time with CoreUtils.beforeOfDay(…, 180) and
        // afterOfDay(…, 1).
        temp.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        temp.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        DataTable dts = masterDaoHelper.select(sql, temp);

        return dts;
    }
}
