/*
 * Low-warning service by material that overrides three base hooks: the compared material types,
 * the query that finds where a stocked barcode's material is located, and the final ordering of
 * those candidate locations. getMtrlDtForBlind writes lpn_id, mtrl_code and mo_grp into the shared
 * rows and raises a business error when no location exists. getFinalBlindList then reads the same
 * lpn_stock_row and the saved mo_grp from blindParams, and either returns the barcode's lock
 * target or brings the user's selected row to the front.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 小批量液花-低位预警-按物料
 */
public class MasMoMpForMasLowWarnByMtrlService extends BaseMasMoMpForMasLowWarnService {

    @Override
    protected List<Integer> getCompareMgType() {
        // Material types 2 and 3 are compared.
        return Arrays.asList(2, 3);
    }

    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        // lpn_stock_row must already be in blindParams; its lpn_id and mtrl_code are written into
        // params for the location query.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        // The group is saved before it may be dropped from params, so getFinalBlindList can still
        // compare it.
        blindParams.setString("mo_grp", params.getString("mo_grp"));
        // When the whole group is not shown, the temp query is built without the group.
        if (!showAllMoDateTableInfo(params)) {
            params.remove("mo_grp");
        }
        StringBuilder query = new StringBuilder();
        // Emits the leading WITH part that defines temp_mo; the next line continues it with a
        // comma.
        addTempQuerySql(params, query);
        // Work units per order and process, taken from non-cancelled schedule rows of the orders
        // in temp_mo.
        query.append(",tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join temp_mo on temp_mo.org_code=b.org_code and b.mo_code =temp_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
        // The left join keeps locations that have no schedule row, leaving wu_code null.
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // No location is an error. With the whole group shown, the message names the group (1222
        // with the barcode for barcode types, else 1293); otherwise it names the order (1220 or
        // 0414).
        if (dataTable.isEmpty()) {
            if (showAllMoDateTableInfo(params)) {
                if (isMgTypeForLpn()) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1222", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1293", new Object[]{lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")}));
                }
            } else {
                if (isMgTypeForLpn()) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", new Object[]{lpnStockRow.getString("mtrl_code"), params.getString("mo_code")}));
                }
            }
        }

        return dataTable;
    }

    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        //如果该条码已锁定并且工单和所选工单相同或者工单块和所选工单块相同，将其改为所选点位并返回前端
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // A lock queue entry for the barcode takes priority over the user's selection.
        if (null != lpnLockQueue) {
            // The group is compared only when one was saved; otherwise the lock must match by
            // order.
            boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code")) ||
                    (StringUtils.isNotEmpty(blindParams.getString("mo_grp"))
                            && StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp")));
            // A matching lock appends one row built from the lock's order, process, device and
            // work unit, then returns and skips the reordering below.
            if (isMoLock) {
                DataRow lockRow = DataRowImpl.create();
                lockRow.setString("mo_code", lpnLockQueue.getString("ref_code"));
                lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
                lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
                lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
                lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));
                blindList.add(lockRow);
                return;
            }
        }
        //未锁定则将与所选行匹配的数据放到集合首位
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        String selectKey = getKey(selMpMtrlTableRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
        // The first match is inserted at index 0 only after the stream finishes, so it is not
        // removed from its old place and appears twice. With no match the list is left as is.
        blindList.stream()
                .filter(row -> {
                    String thisKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
                    return StringUtils.equals(selectKey, thisKey);
                })
                .findAny()
                .ifPresent(oneRow -> blindList.add(0, oneRow));
    }
}
