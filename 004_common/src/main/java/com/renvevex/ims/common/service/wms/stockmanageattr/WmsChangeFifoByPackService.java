/*
 * Changes the FIFO date of one stock row found under a scanned pack container, moving it to the
 * earliest FIFO date held by eligible stock of the same material in the same store. The methods
 * share one request DataRow p. checkStepScanPack resolves the scanned code to an lpn and sets the
 * node_path pattern that getLpnStockTable needs. checkStockMtrl takes the chosen stock row,
 * derives the new and old dates and writes them back onto p. saveChangeFifoByPackStepEnd reads
 * exactly those keys to update bs_lpn_stock and write a bs_log and an ims_log entry.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsChangeFifoByPackService extends BaseService {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @MasterTransactional
    public void saveChangeFifoByPackStepEnd(DataRow p) {

        Date fifoDate = p.getDate("fifo_date");
        Date oldFifoDate = p.getDate("old_fifo_date");
        String lpnId = p.getString("lpn_id");
        String orgCode = p.getString("org_code");
        String lpn = p.getString("lpn");
        // select_lpn is the lpn of the chosen stock row. The stock list spans the whole container
        // tree, so it can differ from the scanned pack lpn. When present, it replaces the scanned
        // lpn in both logs.
        if (p.existsAndNotEmpty("select_lpn")) {
            lpn = p.getString("select_lpn");
        }
        String mtrlCode = p.getString("mtrl_code");
        // The update row pairs the new fifo_date with old_org_code and old_lpn_id, which hold the
        // stock row's current organization and lpn_id, so the change is tied to that one row.
        final DataRow updateParamsWms = DataRowImpl.create();
        updateParamsWms.setObject("fifo_date", fifoDate);
        updateParamsWms.setObject("old_org_code", p.getObject("org_code"));
        updateParamsWms.setObject("old_lpn_id", lpnId);
        masterDaoHelper.updateTable("bs_lpn_stock", updateParamsWms);

        // 写入bs_log表
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", orgCode);
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00040");
        bsLogDto.getBody().setString("lpn", lpn);
        bsLogDto.getBody().setString("mtrl_code", mtrlCode);
        bsLogDto.getBody().setString("lpn_id", lpnId);
        // The bs_lpn_stock detail row keeps the date before and after the change next to the
        // EVT_WMS00040 event header.
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("old_fifo_date", oldFifoDate);
        otherRow.setObject("fifo_date", fifoDate);
        bsService.insertBsLog(bsLogDto);

        // ims_log
        DataRow imsLogInsertParams = DataRowImpl.create();
        imsLogInsertParams.setString("log_type", "m");
        imsLogInsertParams.setString("doc_code", lpn);
        masterDaoHelper.insertImsLog(imsLogInsertParams);
    }

    /**
     * Validates the scanned pack and prepares p for the stock query by setting lpn and node_path
     * on it. It throws a BusinessException when the pack check fails, when the bs_lpn_reg check
     * fails, or when the lpn is not in bs_lpn_tree for this organization. It also throws when no
     * eligible stock lies under the tree, or when the user lacks material or store permission.
     */
    public void checkStepScanPack(DataRow p) {

        // 参数校验
        checkHelper.checkParams(p, "lpn_qrcode", 3L);
        // 获取条码
        String lpnQrcode = p.getString("lpn_qrcode");
        String orgCode = p.getString("org_code");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        p.setString("lpn", lpn);

        // 包装箱逻辑类型检查
        bsLpnCommonService.checkPackLpn(lpn, orgCode);

        // 容器是否用过
        DataRow bsLpnRegParams = DataRowImpl.create().setString("lpn", lpn);
        checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 1L);

        // 判断在不在自己的树上
        DataRow lpnTreeParams = DataRowImpl.create();
        lpnTreeParams.setString("lpn", lpn);
        lpnTreeParams.setString("org_code", p.getString("org_code"));
        String sql = "select node_path from bs_lpn_tree where lpn=:lpn and org_code=:org_code ";
        DataRow childBsLpnTreeDataRow = masterDaoHelper.selectOne(sql, lpnTreeParams);
        if (childBsLpnTreeDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0501", lpn));
        }
        String nodePath = childBsLpnTreeDataRow.getString("node_path");
        // Keeps only the root segment of the path. For example, ".A.B.C." splits into "", "A",
        // "B", "C", giving ".A.". With "%" appended this becomes ".A.%", which matches every node
        // under that root, not just the scanned pack. The stored path must start with a dot
        // followed by a segment.
        nodePath = "." + nodePath.split("\\.")[1] + ".";
        p.setString("node_path", nodePath + "%");

        // 获取库存明细
        DataTable lpnStockTable = getLpnStockTable(p);
        if (lpnStockTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }

        // 检查用户品维权限
        if (this.isCheckUserMtrlPower(p)) {
            Set<String> mtrlCodes = lpnStockTable.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
            DataRow authParam = DataRowImpl.create();
            authParam.setObject("aorg_code", orgCode);
            authParam.setObject("amtrl_codes", new ArrayList<>(mtrlCodes));
            authParam.setObject("lpn", lpn);
            this.okAuthMtrlTable(authParam, lpnStockTable);
        }

        // 检查用户库区权限
        String storeCode = lpnStockTable.get(0).getString("store_code");
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("store_code", storeCode);
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(paramsPower);
    }

    /**
     * Validates the stock row the user chose and computes the new FIFO date.
     * wms_stock_mtrl_dt_table must be present and non-empty, and only its first row is used. On
     * success, the fifo_date, old_fifo_date, lpn_id, select_lpn and material keys are written onto
     * p.
     */
    public void checkStockMtrl(DataRow p) {

        // 获取选择后的品维信息
        DataTable selectMtrlDtTable = p.getObject("wms_stock_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);

        // 检查品维权限
        DataRow authMtrlParams = DataRowImpl.create();
        authMtrlParams.setString("org_code", p.getString("org_code"));
        authMtrlParams.setString("mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
        // The flag is copied only when it is non-empty. A present but empty flag on p therefore
        // turns the material permission check off here, even though isCheckUserMtrlPower looks
        // only at whether the key exists.
        if (p.existsAndNotEmpty("is_check_user_mtrl_power")) {
            authMtrlParams.setString("is_check_user_mtrl_power", p.getString("is_check_user_mtrl_power"));
        }
        this.checkMtrlPower(authMtrlParams);

        // 查询最先的fifo_date
        String sql = "select min(fifo_date) min_fifo_date from bs_lpn_stock where org_code = :org_code and mtrl_code = :mtrl_code "
                + "and lpn_qty > 0 and loc_stat = 1 and store_code = :store_code and qlty_stat in(2,3) and lpn_lock_type = 0 ";

        // The earliest date is searched across all containers of the same organization, material
        // and store that have positive quantity, loc_stat 1, qlty_stat 2 or 3 and lpn_lock_type 0,
        // not only within the scanned tree.
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", p.getString("org_code"));
        sqlParam.setString("mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
        sqlParam.setString("store_code", selectMtrlDtRow.getString("store_code"));
        DataRow minFifoDataRow = masterDaoHelper.selectOne(sql, sqlParam);

        Date minFifoDate = minFifoDataRow.getDate("min_fifo_date");
        Date aFifoDate = selectMtrlDtRow.getDate("fifo_date");
        // Rejects the row when it already holds the earliest date. For example, with an earliest
        // date of day 3, a row dated day 7 passes and is moved to day 3, while a row dated day 3
        // fails with wms.msg.0559. The message names the material, plus the lot number when the
        // row has one.
        if (DateTimeUtils.greaterEqual(minFifoDate, aFifoDate)) {
            // 品维与批号不能修改更早的日期
            StringBuilder errInfo = new StringBuilder(checkHelper.getColumnNameAndValue(selectMtrlDtRow, "mtrl_code"));
            if (selectMtrlDtRow.existsAndNotEmpty("lotno")) {
                errInfo = new StringBuilder(checkHelper.getColumnNameAndValue(selectMtrlDtRow, "mtrl_code", "lotno"));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0559", errInfo.toString()));
        }

        // 放入参数中
        p.setDate("fifo_date", minFifoDate);
        p.setDate("old_fifo_date", aFifoDate);
        p.setString("mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
        p.setString("mtrl_name", selectMtrlDtRow.getString("mtrl_name"));
        p.setString("mtrl_desc", selectMtrlDtRow.getString("mtrl_desc"));
        p.setString("lpn_id", selectMtrlDtRow.getString("lpn_id"));
        p.setString("select_lpn", selectMtrlDtRow.getString("lpn"));
        p.setObject("lpn_qty", selectMtrlDtRow.getObject("lpn_qty"));
        p.setObject("qlty_stat", selectMtrlDtRow.getObject("qlty_stat"));

    }

    /**
     * Returns stock rows joined to bs_mtrl for name and description, whose ext_lpn is a
     * bs_lpn_tree container of the organization whose node_path matches the LIKE pattern. Only
     * rows with positive quantity, loc_stat 1, qlty_stat other than 1, lpn_type 2 and
     * lpn_lock_type 0 are kept. p itself serves as the bind parameters, so it must carry org_code
     * and node_path.
     */
    public DataTable getLpnStockTable(DataRow p) {

        // 获取库存信息
        checkHelper.checkParams(p, new String[]{"org_code", "node_path"}, 3L);
        String stockSql = "select a.lpn,a.mtrl_code,a.lotno,a.sku_code,a.store_code,a.storeloc_code,a.lpn_qty "
                + ",a.fifo_date,b.mtrl_name,\n" + "b.mtrl_desc,a.lpn_id,a.qlty_stat from bs_lpn_stock a inner join bs_mtrl b "
                + "on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code where exists( select 1 from bs_lpn_tree x where a.org_code = x.org_code  and a.ext_lpn = x.lpn "
                + "and x.org_code = :org_code and x.node_path like :node_path ) and a.lpn_qty  >0 and a.loc_stat = 1 and a.qlty_stat <> 1 "
                + "and a.lpn_type = 2 and a.lpn_lock_type = 0";

        return masterDaoHelper.select(stockSql, p);
    }

    public void checkStepOrgCode(DataRow p) {

        // 检查组织
        checkHelper.checkData("ims_org", p, 3L);
    }

    /**
     * 根据用户的权限过滤库存表的行
     * 
     * @param authParam
     *            提供授权操作所需的相关数据。预期包含以下键值对：
     *            1.aorg_code（组织代码）：字符串类型，表示操作授权的组织代码。
     *            2.lpn（容器条码）：字符串类型，用于错误提示。
     *            3.amtrl_codes（物料代码列表）：字符串列表类型，表示需要授权的物料代码列表。
     * @param lpnStockTable
     *            包含库存数据的表格。该表格通常包括关于可用库存项的信息，例如物料代码等。
     * @return 返回从原始库存数据中根据用户权限过滤后的库存行列表。
     */
    public List<DataRowImpl> okAuthMtrlTable(DataRow authParam, DataTable lpnStockTable) {
        // authParam is changed in place: the current user code and control item 2 are added before
        // the permission lookup.
        String lpn = authParam.getString("lpn");
        authParam.setString("auser_code", requestHelper.getUser().getUserCode());
        authParam.setInt("auser_ctl_item", 2);

        DataTable authMtrlTable = this.bsService.bsGetMtrlUserPower(authParam);
        // Material rows with power_tag 2 are treated as denied. If the lookup marks material X
        // with 2 and Y otherwise, stock rows for X are dropped and rows for Y are kept.
        List<DataRow> notAuthMtrlList = authMtrlTable.stream().filter((authMtrlRow) -> 2 == authMtrlRow.getInt("power_tag"))
                .collect(Collectors.toList());
        // A stock row survives when no denied row has an equal mtrl_code. Objects.equals lets a
        // null code compare without error.
        List<DataRowImpl> okMtrlList = lpnStockTable.stream().parallel()
                .filter((lpnStockRow) -> notAuthMtrlList.stream().noneMatch((notAuthMtrlRow) -> Objects.equals(notAuthMtrlRow.getObject("mtrl_code"),
                        lpnStockRow.getObject("mtrl_code"))))
                .collect(Collectors.toList());

        // Throws only when every stock row was removed. The message carries the user code, the lpn
        // and the display name of user_ctl_range value 2.
        if (okMtrlList.isEmpty()) {
            String userCode = this.requestHelper.getUser().getUserCode();
            String userCtlRangeValueName = this.columnMapHelper.getColumnValueName("user_ctl_range", 2);

            String errMsg = this.messageHelper.getAsFormat("wms.msg.2244", new Object[]{userCode, lpn, userCtlRangeValueName});
            throw new BusinessException(errMsg);
        }
        return okMtrlList;
    }

    /**
     * 校验物料权限
     * 
     * @param params
     *            传入的参数，包含检查所需的数据，此处为物料代码和组织代码。
     * @return 返回一个DataRow对象，包含了校验的结果。
     */
    private DataRow checkMtrlPower(DataRow params) {

        // 物料通用检查
        DataRow checkParams = DataRowImpl.create();
        // The check type starts at 9. When user material permission is on, CHECK_USER_MTRL_POWER
        // is OR-ed in and auser_ctl_item 2 is added, so checkData also tests the current user. The
        // caller ignores the returned row.
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("mtrl_code"));
        long checkType = 9L;
        if (this.isCheckUserMtrlPower(params)) {
            checkParams.setObject("check_type", CoreUtils.bitOr(checkType, BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER));
            checkParams.setObject("auser_ctl_item", 2);
        } else {
            checkParams.setObject("check_type", checkType);
        }
        return checkHelper.checkData(checkParams);
    }

    /**
     * 判断是否启用用户物料权限
     * 
     * @param params
     *            包含请求中所需要的属性，例如：org_code（组织代码）、is_check_user_mtrl_power。
     * @return 参数中含is_check_user_mtrl_power时按当前用户的物料权限判断；否则返回false。
     */
    public boolean isCheckUserMtrlPower(DataRow params) {
        // Only the key's presence matters, not its value. Without a logged-in user, an empty user
        // code is sent to the permission lookup.
        if (params.exists("is_check_user_mtrl_power")) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, "org_code");
            String userCode = this.requestHelper.getUser() == null ? "" : this.requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", 2);
            return this.bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        } else {
            return false;
        }
    }
}
