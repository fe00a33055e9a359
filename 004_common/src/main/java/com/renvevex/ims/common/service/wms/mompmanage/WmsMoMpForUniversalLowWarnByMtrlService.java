/*
 * Handles the universal low-warning flow when the operator scans by material. It reuses the
 * third-party table query and limits compared types to 2 and 3. For blind checks it finds the
 * scanned material's location rows, either for the MO or for its group. It then picks the final
 * blind rows: a matching lock on the package wins; otherwise the row matching the selected table
 * row is put first. getMtrlDtForBlind must run before getFinalBlindList, because it writes lpn_id
 * to params and mo_grp to blindParams, and the second method reads both.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WmsMoMpForUniversalLowWarnByMtrlService extends BaseWmsMoMpForUniversalLowWarnService {
  public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
    // org_code, phase_code and mo_code are required. The status filter defaults to "0,1,3" on a
    // copy of params.
    checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code"}, 3L);

    DataRow tableParams = DataRowImpl.create();
    tableParams.addAll(params);

    if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
      tableParams.setString("show_mtrl_mp_stat",
          StringUtils.join(new Integer[]{0, 1, 3}, ","));
    }

    setSelectTableThirdAttr(tableParams);

    //检测参数的正确性
    checkStepSelectMoCode(tableParams);
    return getMpMnMtrlDtTableForUniversalLowWarnMp(tableParams);
  }

  @Override
  protected List<Integer> getCompareMgType() {
    return Arrays.asList(2, 3);
  }

  @Override
  protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
    DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
    //保存包ID和物料编号到params中
    params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
    // mtrl_code must be in params because the query below binds :mtrl_code.
    params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

    //保存单别组到盲盘参数中
    blindParams.setString("mo_grp", params.getString("mo_grp"));

    // mo_grp is copied to blindParams first, so getFinalBlindList can still match a lock by group
    // after it is removed from params here. It is removed only when the view is not showing all
    // MOs.
    if (!showAllMoDateTableInfo(params)) {
      params.remove("mo_grp");
    }

    // The text appended below starts with a comma and joins temp_mo, so the prefix written by
    // addTempQuerySql has to open a WITH clause that defines temp_mo.
    StringBuilder query = new StringBuilder();

    //添加临时工单查询SQL
    this.addTempQuerySql(params, query);

    // tmp_wu holds each distinct mo_code, wp_code and wu_code from the non-cancelled schedule rows
    // of the temp MOs.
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
    // The left join keeps location rows that have no work unit; their wu_code is null.
    query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
    query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

    DataTable dataTable = masterDaoHelper.select(query.toString(), params);

    // 工单中没有扫码物料的料位数据时报错
    if (dataTable.isEmpty()) {
      // The message depends on scope and management type. Example: not showing all MOs with
      // package management gives wms.msg.1220, filled with lpn, mtrl_code and mo_code. When
      // showing all MOs, mo_grp takes the place of mo_code.
      if (showAllMoDateTableInfo(params)) {
        //按包管理时提示包信息
        if (isMgTypeForLpn()) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.1222", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")));
        } else {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.1293", lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")));
        }
      } else {
        //按包管理时提示包信息
        if (isMgTypeForLpn()) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
        } else {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
        }
      }
    }

    return dataTable;
  }

  @Override
  protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
    DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

    // The lock lookup reads params, which by now carries the lpn_id set in getMtrlDtForBlind.
    DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
    if (lpnLockQueue != null) {
      // A lock belongs to this MO when its ref_code equals mo_code or its mo_grp equals the group
      // saved in blindParams, when one was saved. Then only the lock row is added.
      boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))
          || (StringUtils.isNotEmpty(blindParams.getString("mo_grp"))
          && StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp")));
      // On a matching lock, only this row, built from the lock and the stock row's material, is
      // added. The return skips the reordering by selected row.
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
    //未匹配锁定队列时,将与表格选中行一致的盲盘行插入到首位
    DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
    // Rows are matched by a key of mo_code, dev_code, wp_code, wu_code, main_code and mtrl_code,
    // in that order.
    String selectKey = getKey(selMpMtrlTableRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
    //从blindList中找出与选中行匹配的行
    DataRow oneRow = blindList.stream().filter(row -> {
      String thisKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"});
      return StringUtils.equals(selectKey, thisKey);
    }).findAny().orElse(null);
    if (oneRow != null) {
      // add at index 0 does not remove the row from where it was, so the matching row comes first
      // and also stays at its earlier place. With no match, the list is left as it was.
      blindList.add(0, oneRow);
    }
  }

}
