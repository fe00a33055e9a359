/*
 * Builds the stock list returned for a scanned pack LPN, with each row remarked according to the
 * back-material strategies. queryBackMtrlDsLpnTable loads the rows and passes them to
 * dealWithDsExt, which takes the first remaining row's mn_code, resolves its phase and strategy
 * element, and calls dealWithByPrm. That method remarks the group, keeps it in the result table
 * only when returns are allowed, and removes it from the working table, so dealWithDsExt recurses
 * until the working table is empty. The result is sorted by remark and stored on aiParams.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @Description: 按库存退料过滤掉套餐库存并进行附加字段提示
 */
public class WmsBackMtrlByLpnService
        extends BaseWmsBackMtrlService {

    /**
     * Rows are reordered by remark and put back into the same table object, so rows with equal
     * remarks sit together; the table goes to pack_mtrl_dt_table on aiParams, which is also the
     * return value.
     */
    public DataRow queryBackMtrlDsLpnTable(DataRow aiParams) {
        // 第一部分：按库存退料扫描库存lpn码后，第一步进行获取所有套餐的库存以及配方半成品上的发料的库存
        DataTable dsExt = getPackMtrlDataTable(aiParams);
        // 第二部分：从每一个套餐或是配方半成品库存中分别去进行处理提示
        DataTable dataTable = dealWithDsExt(aiParams, dsExt, new DataTable());

        // 按提示排序
        List<DataRowImpl> orderList = dataTable.stream().sorted(Comparator.comparing(dataRow -> dataRow.getString("remark"))).collect(Collectors.toList());
        dataTable.clear();
        dataTable.addRows(orderList);
        aiParams.setObject("pack_mtrl_dt_table", dataTable);
        return aiParams;
    }

    /**
     * @param aiParams 查询的时候可能会有多个阶段或是BOM的数据，然后提示会有问题，故需要递归处理
     */
    private DataTable dealWithDsExt(DataRow aiParams, DataTable dsExt, DataTable dsLpn) {
        // dsExt is read at index 0, so it must hold a row on entry, and each pass removes every
        // row of that row's mn_code. Example: rows with mn_code A, A, B give one pass on both A
        // rows, then a pass on B, then an empty dsExt and the return of the accumulated dsLpn.
        String orgCode = aiParams.getString("org_code");
        String packLpn = aiParams.getString("pack_lpn");
        String mnCode = dsExt.get(0).getString("mn_code");
        int mnSrcType = dsExt.get(0).getInt("mn_src_type");
        // 所有当前套餐的数据
        List<DataRowImpl> dsSubExt = dsExt.stream().filter(dataRow -> mnCode.equals(dataRow.getString("mn_code")))
                .collect(Collectors.toList());
        // 筛选参数
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // dealWithByPrm reads mn_code back from aiParams to know which group to remove from dsExt,
        // so it must be set before that call.
        aiParams.setString("mn_code", mnCode);
        // 套餐发料
        if (mnSrcType == 2) {
            // 在生产订单上查询参数，判断有没限定退料
            queryParams.setString("mo_code", mnCode);
            // For mn_src_type 2, mn_code is treated as a production order; its phase is handed
            // over on aiParams and the strategy element is fixed at 1.
            DataRow drBsMo = checkHelper.checkData("bs_mo", queryParams, 1L);
            String phaseCode = drBsMo.getString("phase_code");
            aiParams.setString("phase_code", phaseCode);
            dealWithByPrm(aiParams, dsSubExt, dsExt, dsLpn, 1);
        } else {
            // 在套餐上查询参数，判断限定退料
            queryParams.setString("pmn_code", mnCode);
            // A missing wms_mn row is allowed here, and it drops the whole group without remarking
            // or keeping it.
            DataRow drWmsMn = checkHelper.checkData("wms_mn", queryParams, 0L);
            // 上级套餐，则需要排除后处理
            if (drWmsMn == null) {
                List<DataRowImpl> dsExtList = dsExt.stream().filter(dataRow -> !mnCode.equals(dataRow.getString("mn_code")))
                        .collect(Collectors.toList());
                dsExt.clearRows();
                dsExt.addRows(dsExtList);
            } else {
                // An empty phase_code selects the base strategies checked against the row's
                // pmn_type; otherwise the phase strategies are checked against element 2.
                if (drWmsMn.existsAndIsEmpty("phase_code")) {
                    int pmnType = drWmsMn.getInt("pmn_type");
                    dealWithByPrm(aiParams, dsSubExt, dsExt, dsLpn, pmnType);
                } else {
                    String phaseCode = drWmsMn.getString("phase_code");
                    aiParams.setString("phase_code", phaseCode);
                    dealWithByPrm(aiParams, dsSubExt, dsExt, dsLpn, 2);
                }
            }
        }

        // 判断是否递归
        if (dsExt.isEmpty()) {
            // No accepted rows at all, for example when every group failed the allow strategy,
            // raises wms.msg.1097 with the scanned pack LPN.
            if (dsLpn.isEmpty()) {
                String message = messageHelper.getAsFormat("wms.msg.1097", packLpn);
                throw new BusinessException(message);
            }
            return dsLpn;
        } else {
            // 递归处理
            dealWithDsExt(aiParams, dsExt, dsLpn);
        }
        return dsLpn;
    }

    /**
     * 处理后需要在外层减去所有当前套餐的数据
     */
    private void dealWithByPrm(DataRow aiParams, List<DataRowImpl> dsSubExt, DataTable dsExt, DataTable dsLpn, int element) {
        String orgCode = aiParams.getString("org_code");
        String mnCode = aiParams.getString("mn_code");
        String ct = null;
        String cs = null;
        String ck = null;
        String r1 = messageHelper.get("wms.msg.1095");
        // 根据提示需要处理在线点检的展示
        String r2 = messageHelper.get("wms.msg.1096");
        if (aiParams.existsAndNotEmpty("phase_code")) {
            String phaseCode = aiParams.getString("phase_code");
            ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(aiParams, orgCode, phaseCode);
            cs = wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(aiParams, orgCode, phaseCode);
            ck = wmsStrategyService.getPhasePrmBackMtrlQcCheckRangeStrategy(aiParams, orgCode, phaseCode);
            // Removed so that a later pass for another group, which may set no phase, falls back
            // to the base strategies instead of reusing this one.
            aiParams.remove("phase_code");// 供递归调用
        } else {
            ct = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(aiParams, orgCode);
            cs = wmsStrategyService.getBsPrmBackMtrlConfirmRangeStrategy(aiParams, orgCode);
            ck = wmsStrategyService.getBsPrmBackMtrlQcCheckRangeStrategy(aiParams, orgCode);
        }


        // The three checks below exclude each other by cs and ck membership; with neither, the row
        // keeps whatever remark it came with. Example: cs includes the element, ck does not,
        // is_online_chk is n, so the row gets r1.
        if (BsUtils.includeElement(ct, element)) {
            String finalCs = cs;
            String finalCk = ck;
            dsSubExt.forEach((DataRow drSubExt) -> {
                String isOnlineChk = drSubExt.getString("is_online_chk");
                int inQcStat = drSubExt.getInt("in_qc_stat");
                // 两个配置都在元素中
                if (BsUtils.includeElement(finalCs, element) && BsUtils.includeElement(finalCk, element)) {
                    // Cleared only when under online check with in_qc_stat 1 or 2; otherwise n or
                    // empty is_online_chk gives r1 and any other value gives r2.
                    boolean isRemarkNull = "y".equals(isOnlineChk) && (1 == inQcStat || 2 == inQcStat);
                    if (isRemarkNull) {
                        drSubExt.setNull("remark");
                    } else {
                        // 不是否，不为空，则是在线点检中
                        if ("n".equals(isOnlineChk) || drSubExt.existsAndIsEmpty("is_online_chk")) {
                            // 共线模式点检中，不能退
                            drSubExt.setString("remark", r1);
                        } else {
                            drSubExt.setString("remark", r2);
                        }
                    }
                }

                // 退料要没有包括来源 退料配置要包括来源，做退料合格校验
                if (BsUtils.includeElement(finalCs, element) && !BsUtils.includeElement(finalCk, element)) {
                    // 点检中没有备注且是共线退料
                    if ("y".equals(isOnlineChk)) {
                        drSubExt.setNull("remark");
                    } else {
                        // 共线模式点检中，不能退
                        drSubExt.setString("remark", r1);
                    }
                }
                // 不退料，退料合格校验要包括来源
                if (!BsUtils.includeElement(finalCs, element) && BsUtils.includeElement(finalCk, element)) {
                    // 有些是合格的且是最开始对应的策略的，可以退，不需要能区分在线与共线退料的不同
                    if (1 == inQcStat || 2 == inQcStat) {
                        // 退料合格，合格不需要区分在线点检或共线点检
                        drSubExt.setNull("remark");
                    } else {
                        // 点检中，不能退
                        drSubExt.setString("remark", r2);
                    }
                }
            });
            // Only groups passing the allow strategy reach the result; the else branch just
            // discards them from dsExt.
            dsLpn.addRows(dsSubExt);

            // 全部处理后，就清除掉当前套餐的数据
            List<DataRowImpl> dsExtList = dsExt.stream().filter(dataRow -> !mnCode.equals(dataRow.getString("mn_code")))
                    .collect(Collectors.toList());
            dsExt.clearRows();
            dsExt.addRows(dsExtList);
        } else {
            // 不包括则只需要过滤掉所有扫码的库存即可
            List<DataRowImpl> dsExtList = dsExt.stream().filter(dataRow -> !mnCode.equals(dataRow.getString("mn_code")))
                    .collect(Collectors.toList());
            dsExt.clearRows();
            dsExt.addRows(dsExtList);
        }
    }
}
