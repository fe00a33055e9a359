/*
 * Handles finished-goods inbound orders: approval switches a stored inbound order to status 3, and
 * a consistency check makes sure inspection results agree within each pallet and within each
 * outer-box label. The check loads the order's label rows twice, once for labels with a pallet and
 * once for labels with an outer label, and matches both against the caller's qc_cl_lpn table by
 * label code. Each group whose matched inspection rows carry more than one lpn_rs value stops the
 * check with a business error.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 成品入库单
 */
@Service
public class MesMoSinService extends BaseService
{

    /**
     * 审核成品入库单
     *
     * @param params
     */
    public DataRow audit(@RequestBody final DataRow params)
    {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "sin_code"}, 3L);

        // 按入库单号查询
        String sql = "select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code\n"
            + " from mes_mo_sin where org_code =:org_code and sin_code =:sin_code";

        // A missing order returns null with no update, so callers must handle null.
        DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, params);

        if (null == mesMoSinDataRow)
        {
            return null;
        }

        // 更新入库单状态
        DataRow update = DataRowImpl.create();

        // The old_ keys carry org code, order code and current status from the loaded row, sent to
        // updateTable together with the new sin_stat.
        update.setObject("old_org_code", mesMoSinDataRow.getObject("org_code"));
        update.setObject("old_sin_code", mesMoSinDataRow.getObject("sin_code"));
        update.setObject("old_sin_stat", mesMoSinDataRow.getObject("sin_stat"));

        // sin_stat becomes 3 whatever its current value; the returned row is the same one passed
        // to updateTable.
        update.setInt("sin_stat", 3);

        masterDaoHelper.updateTable("mes_mo_sin", update);

        return update;

    }

    /**
     * 校验同一托盘、同一外箱标签下的标签检验结果是否一致
     */
    public void mesCheckMoSinPalletAndExtLb(@RequestBody final DataRow params)
    {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "sin_code", "qc_cl_lpn"}, 3L);

        // 根据sin_code过滤数据
        String sql1 = "select lb_code, lb_qty, ext_lb_code, pallet_code, wp_rs, mo_code\n"
            + " from mes_mo_sin_lb\n"
            + " where org_code =:org_code and sin_code =:sin_code and pallet_code is not null";

        DataTable dataTable1 = masterDaoHelper.select(sql1, params);

        // 根据sin_code过滤数据
        String sql2 = "select lb_code, lb_qty, ext_lb_code, wp_rs, mo_code\n"
            + " from mes_mo_sin_lb\n"
            + " where org_code =:org_code and sin_code =:sin_code and ext_lb_code is not null";

        DataTable dataTable2 = masterDaoHelper.select(sql2, params);

        // Each qc_cl_lpn row is read below for lpn, ext_lpn and lpn_rs.
        DataTable qcClLpnDataTable = params.getObject("qc_cl_lpn", DataTable.class);

        // Either table being empty skips the pallet pass entirely.
        if (dataTable1.isNotEmpty() && qcClLpnDataTable.isNotEmpty())
        {
            // 按照pallet_code分组
            Map<String, List<DataRowImpl>> mesMoSinLbByPalletCode = (Map) dataTable1.stream()
                .collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("pallet_code")));

            for (Map.Entry<String, List<DataRowImpl>> entry : mesMoSinLbByPalletCode.entrySet())
            {
                String palletCode = entry.getKey();

                List<DataRowImpl> mesMoSinLbList = entry.getValue();

                List<DataRowImpl> qcClLpnList = new ArrayList<>();

                // 按标签号找出待校验的lpn
                for (DataRowImpl mesMoSinLb : mesMoSinLbList)
                {
                    String lbCode = mesMoSinLb.getString("lb_code");

                    // An inspection row matches a label when either its lpn or its ext_lpn equals
                    // the label code; labels with no match add nothing to the group.
                    List<DataRowImpl> temp = qcClLpnDataTable.stream()
                        .filter(qcClLpn -> qcClLpn.getString("lpn").equals(lbCode)
                        || qcClLpn.getString("ext_lpn").equals(lbCode))
                        .collect(Collectors.toList());

                    qcClLpnList.addAll(temp);
                }

                if (qcClLpnList.size() > 0)
                {
                    // 按照lpn_rs分组
                    Map<Integer, List<DataRowImpl>> qcClLpnByLpnRs = qcClLpnList.stream()
                        .collect(Collectors.groupingBy(qcClLpn -> qcClLpn.getInt("lpn_rs")));

                    // More than one distinct lpn_rs means mixed results on one pallet: pallet P1
                    // with labels L1 at lpn_rs 1 and L2 at lpn_rs 2 gives two groups and throws
                    // mes.msg.1205 naming P1. Rows matched twice fall into the same group and
                    // change nothing.
                    if (qcClLpnByLpnRs.size() > 1)
                    {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1205", new Object[]{palletCode}));
                    }
                }
            }
        }

        // Same comparison again, grouped by outer label code and reported with mes.msg.1208; it
        // runs only after every pallet group has passed.
        if (dataTable2.isNotEmpty() && qcClLpnDataTable.isNotEmpty())
        {
            // 按照ext_lb_code分组
            Map<String, List<DataRowImpl>> mesMoSinLbByExtLbCode = (Map) dataTable2.stream()
                .collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));

            for (Map.Entry<String, List<DataRowImpl>> entry : mesMoSinLbByExtLbCode.entrySet())
            {
                String extLbCode = entry.getKey();

                List<DataRowImpl> mesMoSinLbList = entry.getValue();

                List<DataRowImpl> qcClLpnList = new ArrayList<>();

                // 按标签号找出待校验的lpn
                for (DataRowImpl mesMoSinLb : mesMoSinLbList)
                {
                    String lbCode = mesMoSinLb.getString("lb_code");

                    List<DataRowImpl> temp = qcClLpnDataTable.stream()
                        .filter(qcClLpn -> qcClLpn.getString("lpn").equals(lbCode)
                        || qcClLpn.getString("ext_lpn").equals(lbCode))
                        .collect(Collectors.toList());

                    qcClLpnList.addAll(temp);
                }

                if (qcClLpnList.size() > 0)
                {
                    // 按照lpn_rs分组
                    Map<Integer, List<DataRowImpl>> qcClLpnByLpnRs = qcClLpnList.stream()
                        .collect(Collectors.groupingBy(qcClLpn -> qcClLpn.getInt("lpn_rs")));

                    if (qcClLpnByLpnRs.size() > 1)
                    {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1208", new Object[]{extLbCode}));
                    }
                }
            }
        }
    }
}
