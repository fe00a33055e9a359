/*
 * Runs the IPQC patrol of material positions on an SMT device. The steps are: validate the
 * selected line, work order and device; list the positions to patrol; check each scanned LPN
 * against what is mounted and bound at the current position, optionally confirming the feeder or
 * position code; then save one passing scan and close the matching open exceptions. All methods
 * share state through the request DataRow: dmd_code set by checkStepSelectMoCode, pos_dt_table
 * whose first row is always the current position, and scan_lpn_row_table, which checkScanLpn fills
 * and later steps read. patrol_type 1 (point patrol) works without a slot and uses tray-scan
 * records. Other patrol types work per sub_code and use sub-scan records. Mismatch failures write
 * a scan record and an exception record before throwing BusinessException.
 */
package com.renvevex.ims.common.service.smt.othermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * IPQC料位巡检<br>
 */

public class SmtMtrllocIpqcService extends BaseService {
    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private SmtInternalService smtInternalService;

    @Autowired
    private BsRcService bsRcService;

    /**
     * Writes the failed scan-list row and the matching exception row that the mismatch paths emit
     * before they throw.
     */
    @Autowired
    private SmtOtherManageCommonService smtOtherManageCommonService;

    /**
     * Used only by invokeIotHandExc, once for each exception row that save closed.
     */
    @Autowired
    private IotExceHandleManageService iotExceHandleManageService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /** 变量：选中的站位信息数据集变量名 */
    public static final String POS_DT_TABLE = "pos_dt_table";

    /** 变量：页面扫码了的lpn数据行集合 */
    public static final String SCAN_LPN_ROW_TABLE = "scan_lpn_row_table";

    /**
     * 校验第一步：选择工单
     * 
     * @param params
     */
    public DataRow checkStepSelectMoCode(final DataRow params) {
        // 校验组织信息
        checkHelper.checkData("ims_org", params, 9L);

        // 校验线别信息
        DataRow checkParams = DataRowImpl.create();
        // A fresh row holds only org and line, so the line check sees no other request keys. The
        // phase filter accepts only phase type 2, the same phase_type that scanLpnFindMo puts into
        // its SQL.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[] { "org_code", "pl_code" });
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));// 验证阶段类型
        checkHelper.checkData("bs_pl", checkParams, 4137L);

        // 校验工单信息
        DataRow checkMoParams = DataRowImpl.create();
        // patrol_type is copied along with the order keys. The work order passes only in state 2
        // or 3, the same set checkScanLpn accepts, so an order chosen here is also valid when LPNs
        // are scanned.
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, new String[] { "org_code", "pl_code", "mo_code", "patrol_type" });
        checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));// 验证阶段类型
        checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));
        DataRow moDb = checkHelper.checkData("bs_mo", checkMoParams, 9007199306258465L);

        // 获取设备信息，并校验状态
        DataRow checkDevParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkDevParams, params, new String[] { "org_code", "dev_code", "mo_code", "patrol_type" });
        // The device row supplies dmd_code, which is written back into params.
        // feederCodeToFindLpn, checkScanLpn and scanFeederToCheck read dmd_code from params
        // without looking up the device, so callers must keep passing the params row enriched
        // here.
        DataRow devDb = checkHelper.checkData("bs_dev", checkDevParams, 67108873L);
        params.setString("dmd_code", devDb.getString("dmd_code"));// 设备型号编号

        // 获取设备型号信息
        DataRow dmdParams = DataRowImpl.create();
        // The model keys come from the device row rather than from the request, so the model
        // looked up is the one the stored device really uses.
        BsUtils.setColumnCodeAndValueFromRow(dmdParams, devDb, new String[] { "org_code", "dmd_code" });
        DataRow dmdDb = checkHelper.checkData("bs_dev_md", dmdParams, 9L);
        // joinl_type and is_need_bind are copied into the caller's params as well, so later steps
        // can branch on them without reloading the model.
        params.setInt("joinl_type", dmdDb.getInt("joinl_type"));// 物料集中类型
        params.setString("is_need_bind", dmdDb.getString("is_need_bind"));// 是否需要绑定

        // Only the order and device rows are returned. All other derived values reach the caller
        // by mutating params in place.
        DataRow result = DataRowImpl.create();
        result.setObject("mo_db", moDb);
        result.setObject("dev_db", devDb);
        return result;
    }

    /**
     * 查询线别下站位信息
     * 
     * @param params
     *            <table border="1">
     *            <tr>
     *            <th>变量名</th>
     *            <th>类型</th>
     *            <th>长度</th>
     *            <th>说明</th>
     *            </tr>
     *            <tr>
     *            <td>org_code</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>组织编号</td>
     *            </tr>
     *            </table>
     * @return
     */
    public DataRow queryPosDetail(DataRow params) {
        // patrol_type must be present because it is read as an int to choose between the two
        // queries below.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "dev_code", "patrol_type" }, 3L);
        int patrolType = params.getInt("patrol_type");

        // The default query is used for every patrol_type except 1. It lists main-material
        // positions of type 1 or 3 in the single slot given by sub_code, limited to materials with
        // mtrl_spcl 1. Rows are ordered by the device model's pos_seq. The left join keeps
        // positions that have no model position row, but such rows have no pos_seq to sort by.
        String sql =
                // 全部巡检（0）
                "select a.sub_code,a.pos_code,a.wp_code,b.mtrl_code,b.mtrl_name,b.mtrl_desc,0 flag "
                        + "\nfrom bs_mo_mtrlloc a "
                        + "\n  inner join bs_mtrl b on a.org_code=b.org_code and a.main_code=b.mtrl_code"
                        + "\ninner join bs_dev c on a.org_code=c.org_code and a.dev_code=c.dev_code"
                        + "\nleft join bs_dev_md_pos d on c.org_code=d.org_code and c.dmd_code=d.dmd_code and a.sub_code=d.sub_code and a.pos_code=d.pos_code"
                        + "\nwhere a.org_code=:org_code" + "\nand a.mo_code=:mo_code "
                        + "\n  and a.dev_code=:dev_code" + "\nand a.sub_code=:sub_code" + "\nand a.pos_type in (1,3)"
                        + "\nand a.is_main='y'" + "\nand b.mtrl_spcl=1" + "\norder by d.pos_seq";
        // 点巡检（1）
        if (patrolType == 1) {
            // The point-patrol query ignores the slot and takes positions of type 2. A position is
            // kept only if it has a load record with ld_stat 1 and ld_date on or after date1. This
            // is how stale positions drop out.
            sql = "select a.sub_code,a.pos_code,b.mtrl_code,a.wp_code,b.mtrl_name,b.mtrl_desc,0 flag "
                    + "\nfrom bs_mo_mtrlloc a "
                    + "\n  inner join bs_mtrl b on a.org_code=b.org_code and a.main_code=b.mtrl_code"
                    + "\ninner join bs_dev c on a.org_code=c.org_code and a.dev_code=c.dev_code"
                    + "\nleft join bs_dev_md_pos d on c.org_code=d.org_code and c.dmd_code=d.dmd_code and a.sub_code=d.sub_code and a.pos_code=d.pos_code"
                    + "\nwhere a.org_code=:org_code" + "\nand a.mo_code=:mo_code "
                    + "\n  and a.dev_code=:dev_code"
                    + "\n  and a.pos_type =2" + "\nand a.is_main='y'" + "\nand b.mtrl_spcl=1"
                    + "\nand exists(select 1 from mes_mo_mtrl_ld x \n  where a.org_code=x.org_code and a.mo_code=x.mo_code and a.dev_code=x.dev_code and x.ld_stat=1 and a.main_code=x.main_code and a.pos_code=x.pos_code and x.ld_date>=:date1  )"
                    + "\norder by d.pos_seq\n";

        }

        // date1 is the server time minus 180 days. It is bound for both queries, but only the
        // point-patrol SQL refers to it.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        DataTable dateTable = masterDaoHelper.select(sql, params);
        DataRow result = DataRowImpl.create();
        // This key equals POS_DT_TABLE. The client sends this table back, and getCurPosDtRow
        // treats its first row as the position currently being checked.
        result.setObject("pos_dt_table", dateTable);
        return result;
    }

    /**
     * 步骤二 扫lpn找工单
     * 
     * @param params
     * @return
     */
    public DataRow scanLpnFindMo(final Params params) {
        // 验证数据
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // The scanned barcode is resolved to an LPN through the org's barcode strategy before any
        // stock lookup, so all checks below work on the parsed LPN, not the raw scan.
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);
        DataRow result = DataRowImpl.create();

        // 解析条码
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // 生成的LPN号格式检查
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        // 验证LPN的库存信息
        // 验证LPN状态是否可操作
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // The stock row must exist. The org comparison that follows reports both the LPN and the
        // org found on the stock row.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        // 如果组织不一致则抛出提示信息
        if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", new Object[] { lpn, bsLpnStockRow.getString("org_code") }));
        }
        // loc_stat
        if (1 == bsLpnStockRow.getInt("loc_stat")) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[] { messageHelper.getColumn("lpn"), bsLpnStockRow.getString("lpn"), messageHelper.getColumn("loc_stat"),
                            columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat")) });
            throw new BusinessException(msg);
        }

        // 获取Lpn上机信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // Looks up the LPN's latest mount. A null result means the LPN was never mounted and
        // raises 0126, and only source type 2 is allowed past the next test.
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // 如果未上机，则抛出提示信息
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", new Object[] { lpn }));
        // 上机来源类型：生产上机 2
        if (2 != dsLpnMnRow.getInt("mn_src_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", new Object[] { lpn, dsLpnMnRow.getString("mn_code") }));
        }
        // 获取工单信息
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        // 检查工单信息
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);


        // The order must be in phase type 2, the same phase the line and order queries below
        // filter on.
        if (2 != moDataRow.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128",
                    new Object[] { lpn, dsLpnMnRow.getString("mn_code"), columnMapHelper.getColumnValueName("phase_type", moDataRow.getString("phase_type")) }));
        }
        // 验证组织是同一个，第一行读取的组织和扫描的条码的组织比较
        if (!orgCode.equals(dsLpnMnRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", new Object[] { lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code") }));
        }

        // 线体校验
        // 检查这个线别下是否有权限
        DataRow plParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, new String[] { "org_code" });
        // 通过lpn获取工单编号下的线别
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);

        // 验证是否有线别权限
        plParams.setObject("is_valid", "y");
        // A line is accepted only if it is valid and belongs to a phase of type 2. Because
        // bs_phase.phase_type is filtered in WHERE, the left join behaves like an inner join.
        String plSql = " select bs_pl.pl_code " + " from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code "
                + " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
        if (plDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", new Object[] { lpn, moDataRow.getString("mo_code") }));
        }
        // The permission check is given the same 0130 text that a missing line raises, so a user
        // without rights on the line gets the same message as for an unknown line.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        String msg = messageHelper.getAsFormat("smt.msg.0130", new Object[] { lpn, moDataRow.getString("mo_code") });
        paramsPower.setString("_error_message_", msg);
        bsService.bsCheckUserPlPower(paramsPower);
        // pl_code is written into params so later copies into moParams and into the result pick up
        // the verified line.
        params.setString("pl_code", plDataRow.getString("pl_code"));

        // 工单校验
        DataRow moParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[] { "org_code", "pl_code" });
        // 阶段类型
        moParams.setObject("phase_type", 2);
        // 工序检查
        moParams.setObject("is_prochk", "y");// y 才是工艺检查
        // 已准备，已指令工单
        List<Integer> statList = new ArrayList<>(16);
        statList.add(2);
        statList.add(3);
        moParams.setObject("mo_stat", statList);// 2，3 是准备和锁定
        // 是否结束
        moParams.setObject("is_over", "n");// n 是没有结束工单
        // 是否取消
        moParams.setObject("is_cancel", "n");// n 是没有取消
        // 是否包含站位信息
        moParams.setObject("include_pos", 1);
        moParams.setObject("mo_code", moDataRow.getString("mo_code"));
        moParams.setObject("pl_code", plDataRow.getString("pl_code"));
        moParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

        // patrol 1 requires a tray-scan record for the order, and patrol 0 requires a production
        // sub-scan record. The device query below repeats the same choice.
        String extSql = null;
        // 点巡检
        if (params.getInt("patrol_type") == 1) {
            extSql = " and exists(select 1 from mes_mo_tray_scan x where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code) ";
        } else if (params.getInt("patrol_type") == 0) {
            extSql = " and exists(select 1 from mes_mo_sub_scan x where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code and x.is_prod_scan='y' ) ";
        }

        // The order qualifies only if every filter holds: process check on, state 2 or 3, not
        // over, not cancelled, includes positions, phase type 2, and scheduled on the verified
        // line.
        String moSql = " select bs_mo.mo_code "
                + " from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n"
                + " left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n"
                + " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk \n"
                + " and bs_mo.mo_stat in(:mo_stat) and bs_mo.is_over =:is_over \n" + " and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos \n"
                + " and bs_phase.phase_type=:phase_type \n" + " and bs_mo.mo_code=:mo_code \n" + " and bs_mo_sched.pl_code=:pl_code \n" + extSql;

        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", new Object[] { lpn, moDataRow.getString("mo_code") }));
        }
        // The confirmed order code replaces whatever mo_code the caller sent, so the device and
        // slot checks use the order the LPN is mounted on.
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));
        // 设备校验
        DataRow devParams = DataRowImpl.create();
        devParams.setObject("org_code", params.getString("org_code"));
        devParams.setObject("mo_code", params.getString("mo_code"));
        devParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
        devParams.setObject("is_valid", "y");

        // 点巡检
        if (params.getInt("patrol_type") == 1) {
            // The device must be valid and carry a scan record of the patrol's kind for this same
            // order. This ties the device to the order, not just to the org.
            extSql = " and exists(select 1 from mes_mo_tray_scan x where bs_dev.org_code=x.org_code and bs_dev.dev_code=x.dev_code and x.mo_code=:mo_code ) ";
        } else if (params.getInt("patrol_type") == 0) {
            extSql = " and exists(select 1 from mes_mo_sub_scan x where bs_dev.org_code=x.org_code and bs_dev.dev_code=x.dev_code and x.is_prod_scan='y' and x.mo_code=:mo_code ) ";
        }

        String devSql = " select bs_dev.dev_code from bs_dev \n" + " where bs_dev.org_code=:org_code \n" + " and bs_dev.is_valid =:is_valid \n"
                + " and bs_dev.dev_code =:dev_code \n" + extSql;

        DataRow devRow = masterDaoHelper.selectOne(devSql, devParams);

        if (devRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0132", new Object[] { lpn, dsLpnMnRow.getString("dev_code") }));
        }
        // dev_code in params likewise becomes the device from the LPN's mount row.
        params.setString("dev_code", devRow.getString("dev_code"));
        // 点巡检（不需要选槽）
        if (params.getInt("patrol_type") == 1) {
            BsUtils.setColumnCodeAndValueFromRow(result, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code" });
            return result;
        }
        // 槽位校验
        DataRow subParams = DataRowImpl.create();
        subParams.setObject("org_code", params.getString("org_code"));
        subParams.setObject("mo_code", params.getString("mo_code"));
        subParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
        // selectSub returns only the slots that are due for inspection. The LPN's mounted slot
        // must be among them, so an empty list and a missing slot raise the same 0133 message.
        DataTable subDataTable = this.selectSub(subParams);
        if (subDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0133", new Object[] { lpn, dsLpnMnRow.getString("sub_code") }));
        }

        // Matches on the "value" column because selectSub returns option rows
        // (value/label/selected) rather than raw sub_code rows.
        Optional<DataRowImpl> subOpt = subDataTable.stream().filter((e) -> {
            return dsLpnMnRow.getString("sub_code").equals(e.getString("value"));
        }).findAny();

        if (!subOpt.isPresent()) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0133", new Object[] { lpn, dsLpnMnRow.getString("sub_code") }));
        }
        DataRow subRow = subOpt.get();
        params.setString("sub_code", subRow.getString("value"));
        BsUtils.setColumnCodeAndValueFromRow(result, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code" });
        return result;
    }


    /**
     * Builds a list of dropdown options for the slots of an order and device that have a
     * production sub-scan record and are due for a patrol. The SQL filters which slots are listed.
     */
    public DataTable selectSub(final DataRow params) {
        DataTable dataTable = new DataTable();
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code" }, 3L);

        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[] { "org_code", "mo_code", "dev_code" });
        // This phase parameter holds the threshold in minutes. When it is missing or empty for the
        // order's phase, the SQL falls back to 30.
        selectParams.setString("phase_prm_code", "mesp0068");

        // The current time is sent as a yyyyMMddHHmmss string and parsed in SQL with the matching
        // yyyymmddhh24miss pattern, so both ends of the interval come from server time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        selectParams.setString("current_time", sdf.format(masterDaoHelper.getServerDateTime()));

        // A slot is listed if it has no passing scan for this order (b.dev_code is null), or if
        // the minutes since its latest passing scan plus 10 reach the threshold. Minutes come from
        // the interval's days, hours and minutes; seconds are dropped. With threshold 30 and a
        // last pass 22 minutes ago, 22+10=32≥30 and the slot is listed. With a last pass 15
        // minutes ago, 25<30 and the slot is hidden.
        String querySql = "select a.sub_code\nfrom mes_mo_sub_scan a \n" + "  left join (\n" + "    select dev_code,sub_code,\n"
                + "      to_timestamp(:current_time,'yyyymmddhh24miss') - to_timestamp(to_char(max(created_date),'yyyymmddhh24miss'),'yyyymmddhh24miss') times    \n"
                + "    from mes_mo_scan_list \n" + "    where org_code=:org_code and mo_code=:mo_code and is_scan_pass='y' group by dev_code,sub_code\n"
                + "  ) b on a.dev_code=b.dev_code and a.sub_code=b.sub_code\n"
                + "  left join bs_mo e on a.org_code=e.org_code and a.mo_code=e.mo_code   \n"
                + "  left join bs_phase_prm d on e.org_code=d.org_code and e.phase_code=d.phase_code and d.phase_prm_code=:phase_prm_code\n" + "where a.org_code=:org_code \n"
                + "  and a.mo_code=:mo_code\n" + "  and a.dev_code=:dev_code\n" + "  and a.is_prod_scan='y'\n"
                + "  and (b.dev_code is null  \n"
                + "   or extract(day from times)*24*60 +extract(hour from times)*60 + extract(minute from times)+10>=\n"
                + "      case when d.phase_prm_value is null or d.phase_prm_value='' then 30.0 else cast(d.phase_prm_value as numeric(16,4)) end \n" + "   )\n" + "order by a.sub_code";
        // Same filter for DatabaseType.DM, where the minute difference comes from datediff instead
        // of extracting fields from a timestamp interval.
        if (configHelper.getDatabaseType() == DatabaseType.DM) {
            // 达梦数据库采用datediff函数计算时间差
            querySql = "select a.sub_code\nfrom mes_mo_sub_scan a \n" + "  left join (\n"
                    + "   select  dev_code,sub_code,\n" + "   datediff(minute,to_timestamp(to_char(max(created_date),'yyyymmddhh24miss')),to_timestamp(:current_time,'yyyymmddhh24miss'))times   \n "
                    + "   from mes_mo_scan_list \n " + "   where org_code=:org_code and mo_code=:mo_code and is_scan_pass='y' group by dev_code,sub_code\n "
                    + " ) b on a.dev_code=b.dev_code and a.sub_code=b.sub_code\n "
                    + " left join bs_mo e on a.org_code=e.org_code and a.mo_code=e.mo_code   \n "
                    + " left join bs_phase_prm d on e.org_code=d.org_code and e.phase_code=d.phase_code and d.phase_prm_code=:phase_prm_code\n" + "where a.org_code=:org_code \n "
                    + " and a.mo_code=:mo_code\n " + " and a.dev_code=:dev_code\n " + " and a.is_prod_scan='y'\n " + " and (b.dev_code is null  \n "
                    + "  or times+10>=\n      case when d.phase_prm_value is null or d.phase_prm_value='' then 30.0 else cast(d.phase_prm_value as numeric(16,4)) end \n   )"
                    + "\norder by a.sub_code";
        }

        DataTable subCodeTable = masterDaoHelper.select(querySql, selectParams);

        // With no due slots the method returns an empty table that has no column attributes set.
        if (subCodeTable.isNotEmpty()) {
            subCodeTable.forEach((subRow) -> {
                // Each slot becomes one option whose value and label are both the sub_code, and
                // none is preselected.
                DataRowImpl info = new DataRowImpl();
                info.setObject("value", subRow.getObject("sub_code"));
                info.setObject("label", subRow.getObject("sub_code"));
                info.setObject("selected", "n");
                dataTable.add(info);
            });

            // Column attributes typed "s" are declared only when rows exist.
            dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
            dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
            dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        }
        return dataTable;
    }

    /**
     * 根据扫描的料站码自动弹出当前料站当前绑定的lpn信息,如果有绑定的lpn则返回绑定的lpn信息
     * 
     * @param params
     * @return
     */
    public DataRow feederCodeToFindLpn(final DataRow params) {
        // Org_code ,mo_code, dev_code, spare_code, 及feeder_code校验并获取值.
        checkHelper.checkParams(params,
                new String[] { "org_code", "mo_code", "dev_code", "sub_code", "patrol_type", "feeder_code_to_find_lpn", POS_DT_TABLE }, 5L);
        // The earlier parameter check ensures these keys are present, including patrol_type and
        // pos_dt_table, even though patrol_type is not read in this method.
        String orgCode = params.getString("org_code");
        String devCode = params.getString("dev_code");
        DataRow result = DataRowImpl.create();

        // The current position is the first row of pos_dt_table. Its slot, position and material
        // drive the bound-LPN lookup below.
        DataRow curPosDtRow = getCurPosDtRow(params);

        // 1:料站扫描
        String oid = params.getString("feeder_code_to_find_lpn");

        // 1.0:料站码不能已存在于当前表中。
        DataTable scanLpnRowListTable = this.getTableObjFromParam(params, SCAN_LPN_ROW_TABLE);
        // Each feeder code may appear only once in the rows already scanned. If scan_lpn_row_table
        // is absent, getTableObjFromParam stores an empty table in params, so the check passes.
        List<String> feederCodeList = scanLpnRowListTable.stream().map((e) -> e.getString("feeder_code")).collect(Collectors.toList());
        if (feederCodeList.contains(oid)) {
            String msg = messageHelper.getAsFormat("smt.msg.0635", new Object[] { oid });
            throw new BusinessException(msg);
        }

        // 1.1:检查料站码格式
        boolean isCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
        if (!isCorrect) {
            String msg = messageHelper.getAsFormat("smt.msg.0134", new Object[] {});
            throw new BusinessException(msg);
        }

        // 1.2:拆分料站码，前缀为料位编号
        String sid = smtEquipCommonService.getFeederCodePrefix(oid);
        smtEquipCommonService.getFeederCodeSuffix(oid);
        DataRow p = DataRowImpl.create();
        // 1.3:检查料位明细表
        p.setString("org_code", orgCode);
        p.setString("spare_code", sid);
        // A missing spare row is handled by the null test. The error names the prefix under
        // feeder_code, so the user sees it as an undefined feeder code.
        DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
        if (bsSpareRow == null) {
            p.setString("feeder_code", sid);
            String msg = checkHelper.getColumnUndefinedMsg(p, new String[] { "org_code", "feeder_code" });
            throw new BusinessException(msg);
        }
        // feeder_code is set on the spare row so that checkStat reports the state failure under
        // the feeder code column.
        bsSpareRow.setString("feeder_code", sid);
        // 检查料位状态是否未生效
        checkHelper.checkStat(bsSpareRow, "feeder_code", "spare_stat", 0);

        // 1.4:检查料位类型,料位类型是否为槽位类型.
        String smdCode = bsSpareRow.getString("smd_code");
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("smd_code", smdCode);
        DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p, 5L);
        int smdType = bsSpareMdRow.getInt("smd_type");
        // Only spare models of smd_type 2 are accepted. The message shows the type's display name.
        if (smdType != 2) {
            String smdTypeName = columnMapHelper.getColumnValueName("smd_type", smdType);
            String msg = messageHelper.getAsFormat("smt.msg.0135", new Object[] { sid, smdCode, smdTypeName });
            throw new BusinessException(msg);
        }

        // 1.5:设备型号参数取设备信息;
        // 设备检查
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dev_code", devCode);
        // The device must exist. Its row is not used further, because the model code comes from
        // params.
        checkHelper.checkData("bs_dev", p, 5L);

        // dmd_code is the value checkStepSelectMoCode put into params. The method trusts it rather
        // than reading it from the device row just checked.
        String dmdCode = params.getString("dmd_code");// 设备型号编号
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dmd_code", dmdCode);
        DataRow bsDevMdRow = checkHelper.checkData("bs_dev_md", p, 5L);
        String isNeedBind = bsDevMdRow.getString("is_need_bind");
        // Only the literal "n" is rejected. StringUtils.equals is null-safe, so a null
        // is_need_bind falls through to the bind-type check.
        if (StringUtils.equals(isNeedBind, "n")) {
            String msg = messageHelper.getAsFormat("smt.msg.0136", new Object[] { bsDevMdRow.getString("dmd_code") });
            throw new BusinessException(msg);
        }

        // 1.6:绑定方式等于0的报错
        int fedBindType = bsDevMdRow.getInt("fed_bind_type");// 供料器绑定类型
        // fed_bind_type 0 is refused. Any other value is passed on to the feeder suffix
        // calculation below.
        if (fedBindType == 0) {
            String fedBindTypeName = columnMapHelper.getColumnValueName("fed_bind_type", fedBindType);
            String msg = messageHelper.getAsFormat("smt.msg.0270", new Object[] { bsDevMdRow.getString("dmd_code"), fedBindTypeName });
            throw new BusinessException(msg);
        }


        // 2 当前站位信息:
        DataRow finalBsMnLpnRow = null;
        // 取当前绑定lpn的站位和料站，与当前正在扫描的料站码做对比，不相同或者 没有绑定lpn则报错。
        DataRow curPosCodeBindLpnRow = getCurrentPosCodeBindLpn(params, curPosDtRow);
        // With no bound row or an empty feeder_code the else branch throws 0137, so this method
        // only succeeds for positions that already have a bound feeder.
        if ((curPosCodeBindLpnRow != null) && !curPosCodeBindLpnRow.notExistsOrIsEmpty("feeder_code")) {
            // 当前站位已绑定lpn的料站号
            String fid = curPosCodeBindLpnRow.getString("feeder_code");
            // 绑定料站号在料位明细表中的料位编号
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("spare_code", fid);
            // The bound feeder_code is used as a spare code here, which matches treating the
            // scanned prefix as a spare code above.
            DataRow fidBsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
            if (fidBsSpareRow == null) {
                p.setString("feeder_code", fid);
                String msg = checkHelper.getColumnUndefinedMsg(p, new String[] { "org_code", "feeder_code" });
                throw new BusinessException(msg);
            }

            // 绑定料站码中对应的料位类型.
            String fidSmdCode = fidBsSpareRow.getString("smd_code");
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("smd_code", fidSmdCode);
            // The feeder model row of the bound spare is one of the inputs to the suffix
            // calculation.
            DataRow fidBsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);
            // 根据站位获取料站码后缀
            // 组装查询条件
            p.clear();
            p.setObject("fed_bind_type", fedBindType);
            p.setObject("pos_code", curPosCodeBindLpnRow.getObject("pos_code")); // 站位编号
            p.setObject("bs_spare_md_feeder_row", fidBsSpareMdFeederRow); // 绑定料站码中对应的料位类型对应的数据
            // The expected code is the bound feeder plus "-" plus the suffix derived from the bind
            // type and position. For bound feeder "A01" with suffix "3", only "A01-3" is accepted.
            // The match is case-sensitive here, while scanFeederToCheck ignores case.
            String fidSuffix = smtEquipCommonService.getFeederSfxByPosCode(p);
            String idealFeederCode = fid + "-" + fidSuffix; // 拼接后的正确的料站码
            // 如果当前正在扫描的料站码和理论的料站码相同，则验证成功，否则失败。
            if (!idealFeederCode.equals(oid)) {
                String msg = messageHelper.getAsFormat("smt.msg.0637", new Object[] { idealFeederCode, oid });

                // 写入扫描记录（响应一行）和错误记录
                DataRow scanListParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code" });
                // 站位信息从查询的站位信息DataRow中获取
                scanListParams.setString("pos_code", curPosDtRow.getString("pos_code"));
                scanListParams.setString("wp_code", curPosDtRow.getString("wp_code"));
                scanListParams.setString("err_msg", msg);
                scanListParams.setString("lpn_id", curPosCodeBindLpnRow.getString("lpn_id"));
                scanListParams.setString("lpn", curPosCodeBindLpnRow.getString("lpn"));
                scanListParams.setString("mtrl_code", curPosCodeBindLpnRow.getString("mtrl_code"));

                smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
                smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);

                throw new BusinessException(msg);
            } else {
                finalBsMnLpnRow = curPosCodeBindLpnRow;
            }

            // 当前站位信息保存feeder_code料站码与lpn,字符串保存
            if (null != finalBsMnLpnRow) {
                params.setString("feeder_code", oid);
                params.setString("spare_code", sid);
                params.setString("lpn_qrcode", finalBsMnLpnRow.getString("lpn"));
            }

            // 返回lpn信息
            result.setString("lpn_id", finalBsMnLpnRow.getString("lpn_id"));
            result.setString("lpn", finalBsMnLpnRow.getString("lpn"));

            return result;
        } else {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0137", new Object[] { params.getString("dev_code"), curPosDtRow.getString("pos_code") }));
        }
    }

    /**
     * 通过Mn_Lpn表获取当前位置的绑定的Lpn
     * 
     * @param params
     * @param posDtTableRow
     * @return
     */
    private DataRow getCurrentPosCodeBindLpn(DataRow params, DataRow posDtTableRow) {

        // Finds the bound (is_bind 'y') mount of the given main material at this exact slot and
        // position for the order. Mounts whose mn_out_date is not later than 180 days before
        // server time are excluded. Returns null when nothing matches.
        String sql = "select mn_inc,lpn_id,lpn,org_code,mn_code,mtrl_code,is_main,main_code,lpn_mp_stat, dev_code,sub_code,pos_code,wp_code,pos_type,feeder_code,is_bind,lpn_init_qty,remain_qty \n"
                + " from bs_mn_lpn \n" + " where \n" + " org_code =:org_code \n" + " and mn_code =:mo_code \n" + " and dev_code =:dev_code \n" + " and sub_code =:sub_code \n"
                + " and pos_code =:pos_code \n" + " and main_code =:mtrl_code \n" + " and is_bind ='y' \n" + " and mn_out_date >:mn_out_date ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", params.getString("org_code"));
        p.setObject("mo_code", params.getString("mo_code"));
        p.setObject("dev_code", params.getString("dev_code"));
        // Slot, position and material come from the selected position row, not from params. The
        // position row's mtrl_code is the main_code it was joined on in queryPosDetail.
        p.setObject("sub_code", posDtTableRow.getString("sub_code"));
        p.setObject("pos_code", posDtTableRow.getString("pos_code"));
        p.setObject("mtrl_code", posDtTableRow.getString("mtrl_code"));
        p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180)); // 最大180天

        DataRow bindLpnRow = masterDaoHelper.selectOne(sql, p);
        return bindLpnRow;
    }

    /**
     * <p>
     * 验证扫码lpn</p>
     * 
     * @param params
     *            <table border="1">
     *            <tr>
     *            <th>变量名</th>
     *            <th>类型</th>
     *            <th>长度</th>
     *            <th>说明</th>
     *            </tr>
     *            <tr>
     *            <td>{@code org_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>组织代码(主键)</td>
     *            </tr>
     *            <tr>
     *            <td>{@code mo_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>工单代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code dev_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>设备代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code sub_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>槽位代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code pos_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>站位代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code spare_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>料架码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code feeder_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>料站码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code scan_feeder_checkbox}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>扫料站编号Checkbox</td>
     *            </tr>
     *            <tr>
     *            <td>{@code lpn_qrcode}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>lpn码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code mtrl_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>物料代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code mtrl_desc}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>物料描述</td>
     *            </tr>
     *            <tr>
     *            <td>{@code scan_lpn_row_table}</td>
     *            <td>DataTable</td>
     *            <td>*</td>
     *            <td>扫描记载列表</td>
     *            </tr>
     *            <tr>
     *            <td>{@code sub_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>槽位</td>
     *            </tr>
     *            <tr>
     *            <td>{@code patrol_type}</td>
     *            <td>Int</td>
     *            <td>*</td>
     *            <td>巡检类型</td>
     *            </tr>
     *            <tr>
     *            <td>{@code pos_code}</td>
     *            <td>String</td>
     *            <td>*</td>
     *            <td>站位</td>
     *            </tr>
     *            </table>
     */
    public void checkScanLpn(final DataRow params) {
        // pl_code is required because the failure records written below copy it from params.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "pl_code", "dev_code", "patrol_type", "lpn_qrcode" }, 3L);
        String orgCode = params.getString("org_code");

        // The current position is the first row of pos_dt_table. The same row object may be
        // appended to scan_lpn_row_table at the end.
        DataRow curPosDtRow = getCurPosDtRow(params);

        // 验证Lpn的正确性
        DataRow extParam = DataRowImpl.create();
        // 解析条码
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", params.getString("org_code"));
        inParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        // The resolved LPN replaces nothing yet. It is stored as lpn for checkLpnStock, and later
        // overwritten with the stock row's LPN.
        String lpn = bsIdQrcodeService.getLpn(inParams);
        params.setString("lpn", lpn);


        // ==========================检查工单===========================
        // 验证工单信息
        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, new String[] { "org_code", "mo_code" });
        checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 3));
        // The order row goes into extParam so checkLpnStock and checkIsRc can reuse it without
        // another lookup.
        DataRow moDb = checkHelper.checkData("bs_mo", checkMoParams, 33L);
        extParam.setObject("mo_db", moDb);

        // ==========================检查lpn是否已扫描===========================
        // 已检查过的请求不再重复检查
        if (params.notExistsOrIsEmpty("not_check_lpn_repeat")) {
            // lpn不能与一张工单上的多个料位绑定
            DataTable scanLpnRowListTable = this.getTableObjFromParam(params, SCAN_LPN_ROW_TABLE);
            List<String> scanLpnList = scanLpnRowListTable.stream().map((e) -> e.getString("lpn")).collect(Collectors.toList());
            if (scanLpnList.contains(lpn)) {
                String msg = messageHelper.getAsFormat("smt.msg.0638", new Object[] { lpn });
                throw new BusinessException(msg);
            }
            // 再次请求检查不需要去重
            params.setString("not_check_lpn_repeat", "y");
        }

        // ==========================检查lpn库存===========================
        DataRow bsLpnStockDb = this.checkLpnStock(params, extParam);
        extParam.setObject("bs_lpn_stock_db", bsLpnStockDb);

        // ==========================检查物料===========================
        // 获取物料信息
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        // 检查物料信息
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
        extParam.setObject("mtrl_db", bsMtrl);
        // 如果是湿敏物料需要验证
        // 湿敏物料检查
        if ("y".equals(bsMtrl.getString("is_msd"))) {
            smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
        }

        // ==========================检查工单lpn用料库存料位(bs_mo_mtrlloc)===========================
        // 获取bs_mo_mtrlloc的料位信息
        DataRow mtrllocParams = DataRowImpl.create();
        // sub_code is passed only when present. For patrol 1 the position query ignores it anyway.
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParams, params, new String[] { "org_code", "mo_code", "dev_code" });
        // 如果槽位信息存在则作为参数输入
        if (params.existsAndNotEmpty("sub_code")) {
            mtrllocParams.setString("sub_code", params.getString("sub_code"));
        }
        mtrllocParams.setString("pos_code", curPosDtRow.getString("pos_code"));
        mtrllocParams.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        // 当前巡检类型
        mtrllocParams.setInt("patrol_type", params.getInt("patrol_type"));
        DataTable mtrllocTable = this.getBsMoMtrllocWithPosAndMtrl(mtrllocParams);
        // bs_mo_mtrlloc工单用料的料位为空，则报错
        if (mtrllocTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0143", new Object[] { lpn, mtrllocParams.getString("dev_code"), mtrllocParams.getString("pos_code") });

            // 写入扫描记录（响应一行）和错误记录
            DataRow scanListParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code" });
            // 如果槽位信息存在则作为参数输入
            if (params.existsAndNotEmpty("sub_code")) {
                scanListParams.setString("sub_code", params.getString("sub_code"));
            } else {
                scanListParams.setString("sub_code", "-");
            }
            // 站位信息从查询的站位信息DataRow中获取
            scanListParams.setString("pos_code", curPosDtRow.getString("pos_code"));
            scanListParams.setString("wp_code", curPosDtRow.getString("wp_code"));
            scanListParams.setString("err_msg", msg);
            scanListParams.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
            scanListParams.setString("lpn", bsLpnStockDb.getString("lpn"));
            scanListParams.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));

            smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
            // For point patrol the exception row's slot is forced to "-" after the scan row is
            // written. updateBsExceHandle later looks up point-patrol exceptions with sub_code
            // "-".
            if (params.getInt("patrol_type") == 1) {
                scanListParams.setString("sub_code", "-");
            }
            smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);
            throw new BusinessException(msg);
        }
        extParam.setObject("mtrlloc_table", mtrllocTable);

        // ==========================获取设备型号===========================
        String dmdCode = params.getString("dmd_code");// 设备型号编号
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dmd_code", dmdCode);
        DataRow bsDevMdRow = checkHelper.checkData("bs_dev_md", p, 5L);
        extParam.setObject("bs_dev_md_row", bsDevMdRow);

        // ==========================检查lpn的lpn_mn数据===========================
        DataRow bsMnLpnDb = this.checkBsMnLpn(params, extParam);

        // 保存获取的信息,包括lpn对应的详细录，用于后续保存工单和物料链接使用.
        // 取到这个已绑定的lpn数据
        params.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
        // 因为可能前端输入的lpn非库存最细粒度的lpn数据.
        // 如果有可能输入lpn就是最细粒度的则不需要修改现有lpn的值.
        params.setString("lpn", bsLpnStockDb.getString("lpn"));
        params.setObject("mn_inc", bsMnLpnDb.getObject("mn_inc"));
        params.setInt("lpn_mp_stat", bsMnLpnDb.getInt("lpn_mp_stat"));
        params.setObject("remain_qty", bsMnLpnDb.getObject("remain_qty"));

        // 保存物料信息
        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));

        // ==========================页面显示当前扫描的所有Lpn===========================
        // 页面显示列：物料，lpn,工单编号，站位编号，料站码，扫描时间
        DataTable scanLpnRowTable = this.getTableObjFromParam(params, SCAN_LPN_ROW_TABLE);
        // Any earlier row with the same lpn_id is found. When one exists nothing is added, so
        // rescanning the same LPN leaves the table unchanged.
        DataRow existsScanLpnRow = null;
        for (DataRow scanLpnRow : scanLpnRowTable.getRows()) {
            // 同一lpn不能重复进入待提交的表格数据中
            if (bsMnLpnDb.getString("lpn_id").equals(scanLpnRow.getString("lpn_id"))) {
                existsScanLpnRow = scanLpnRow;
            }
        }
        if (existsScanLpnRow == null) {
            // The current position row itself is filled with the LPN's mount data and appended.
            // The first row of pos_dt_table and the new scanned row are therefore the same object.
            curPosDtRow.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
            curPosDtRow.setString("lpn", lpn);
            curPosDtRow.setLong("mn_inc", bsMnLpnDb.getLong("mn_inc"));
            curPosDtRow.setInt("lpn_mp_stat", bsMnLpnDb.getInt("lpn_mp_stat"));
            curPosDtRow.setObject("remain_qty", bsMnLpnDb.getObject("remain_qty"));

            // Spare and feeder are copied only when spare_code is present, which
            // feederCodeToFindLpn sets after a verified feeder scan.
            if (params.existsAndNotEmpty("spare_code")) {
                BsUtils.setColumnCodeAndValueFromRow(curPosDtRow, params, new String[] { "spare_code", "feeder_code" });
            }
            scanLpnRowTable.add((DataRowImpl) curPosDtRow);
        }
        // The table is stored back under scan_lpn_row_table so the caller sees rows created by
        // getTableObjFromParam as well.
        params.setObject("scan_lpn_row_table", scanLpnRowTable);
    }

    /**
     * 检查Bs_Mn_Lpn LPN上机信息
     * 
     * @param params
     * @param extParam
     * @return
     */
    private DataRow checkBsMnLpn(DataRow params, DataRow extParam) {
        // moCode is the request order. The mount's order is compared with it only after the load
        // record lookup.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        // 提取工单信息
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsDevMdRow = extParam.getObject("bs_dev_md_row", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String lpn = bsLpnStockDb.getString("lpn");
        // 工单用料信息
        DataTable mtrllocTable = extParam.getObject("mtrlloc_table", DataTable.class);
        // The first material-location row is the reference for the position comparison and for
        // pos_type. The caller guarantees the table is not empty.
        DataRow firstMtrllocRow = mtrllocTable.get(0);
        // 物料信息
        DataRow bsMtrlDb = extParam.getObject("mtrl_db", DataRow.class);
        // 通过lpn查询上机信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", orgCode);
        bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
        // A missing mount raises the same not-mounted message as scanLpnFindMo.
        DataRow lpnLastMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        if (lpnLastMnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0126", new Object[] { lpn }));
        }
        // 检查来料异常信息
        if ((lpnLastMnRow.existsAndNotEmpty("is_rc")) && ("y".equals(lpnLastMnRow.getString("is_rc")))) {
            DataRow rcParam = DataRowImpl.create();
            rcParam.setString("aorg_code", lpnLastMnRow.getString("org_code"));
            rcParam.setString("alpn_id", lpnLastMnRow.getString("lpn_id"));
            rcParam.setString("amo_code", moDb.getString("mo_code"));
            rcParam.setString("amtrl_code", lpnLastMnRow.getString("mtrl_code"));
            DataRow rcRow = bsRcService.bsGetMnLpnRc(rcParam);
            String msg = messageHelper.getAsFormat("smt.msg.0218", new Object[] { lpnLastMnRow.getString("lpn"), rcRow.getString("rc_code") });
            if (rcRow.notExistsOrIsEmpty("rc_code")) {
                // [%0(%1)]存在来料异常信息，不能进行操作
                msg = messageHelper.getAsFormat("bs.msg.0480", new Object[] { messageHelper.get("column.lpn"), lpnLastMnRow.getString("lpn") });
            }
            throw new BusinessException(msg);
        }
        // 对应工单
        String mnCode = lpnLastMnRow.getString("mn_code");
        // 状态需要在机中即2才可以
        checkHelper.checkStat(lpnLastMnRow, "lpn", "lpn_mp_stat", 2);

        // 要添加的lpn一定是提交到MES中的lpn,根据当前工单号,去提交到mes该lpn表查询是否提交过
        String sql = "select x.mo_code,x.lpn,x.ld_stat from mes_mo_mtrl_ld x \n" + "  where x.org_code=:org_code and x.mo_code=:mo_code and x.lpn_id=:lpn_id \n"
                + " order by x.ld_inc desc ";
        DataRow ldParam = DataRowImpl.create();
        ldParam.setString("org_code", orgCode);
        ldParam.setString("mo_code", moCode);
        ldParam.setString("lpn_id", lpnLastMnRow.getString("lpn_id"));
        DataRow ldRow = masterDaoHelper.selectOne(sql, ldParam);
        if (ldRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0417", new Object[] { lpn }));
        }
        checkHelper.checkStat(ldRow, "lpn", "ld_stat", 1);
        // 检查lpn
        if (!moCode.equals(mnCode)) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", new Object[] { lpn, lpnLastMnRow.getString("mn_code") }));
        }
        // 检查位置是否相同(在机位置和用料位置不一致)
        boolean notSameFlag = !lpnLastMnRow.getString("wp_code").equals(firstMtrllocRow.getString("wp_code"))
                || !lpnLastMnRow.getString("dev_code").equals(firstMtrllocRow.getString("dev_code"))
                || !lpnLastMnRow.getString("sub_code").equals(firstMtrllocRow.getString("sub_code"))
                || !lpnLastMnRow.getString("pos_code").equals(firstMtrllocRow.getString("pos_code"));
        if (notSameFlag) {
            // The failure record for a wrong position quotes the expected position from the
            // material-location row, not the current position row.
            String msg = messageHelper.getAsFormat("smt.msg.0143",
                    new Object[] { lpn, firstMtrllocRow.getString("dev_code"), firstMtrllocRow.getString("pos_code") });

            // 写入扫描记录（响应一行）和错误记录
            DataRow scanListParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code" });
            // 如果槽位信息存在则作为参数输入
            if (params.existsAndNotEmpty("sub_code")) {
                scanListParams.setString("sub_code", params.getString("sub_code"));
            } else {
                scanListParams.setString("sub_code", "-");
            }
            // 站位信息从查询的站位信息DataRow中获取
            scanListParams.setString("pos_code", firstMtrllocRow.getString("pos_code"));
            scanListParams.setString("wp_code", firstMtrllocRow.getString("wp_code"));
            scanListParams.setString("err_msg", msg);
            scanListParams.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
            scanListParams.setString("lpn", bsLpnStockDb.getString("lpn"));
            scanListParams.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));

            smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
            if (params.getInt("patrol_type") == 1) {
                scanListParams.setString("sub_code", "-");
            }
            smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);
            throw new BusinessException(msg);
        }

        // ==========================SKU校验===========================
        // 查询当前物料是否使用sku
        if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
            DataRow crtSkuParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[] { "org_code", "mo_code" });
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, firstMtrllocRow, new String[] { "mtrl_code", "main_code" });
            DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
            int tag = crtSkuTet.getInt("tag"); // 1:上料
            if (tag == 1) {
                for (DataRow mtrllocRow : mtrllocTable.getRows()) {
                    // lpn或料位任一存在sku编码时都需要校验
                    if ((!bsLpnStockDb.existsAndNotEmpty("sku_code")) && (!mtrllocRow.existsAndNotEmpty("sku_code"))) {
                        continue;
                    }

                    DataRow p = DataRowImpl.create();
                    p.setString("org_code", orgCode);
                    p.setString("mo_code", moCode);
                    p.setString("dev_code", mtrllocRow.getString("dev_code"));
                    p.setString("pos_code", mtrllocRow.getString("pos_code"));
                    p.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
                    p.setString("main_code", mtrllocRow.getString("main_code"));
                    p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
                    p.setString("pos_code_sku_code", mtrllocRow.getString("sku_code"));
                    smtEquipCommonService.checkSkuCode(p);
                }
            }
        }

        // 最后判断是否需要绑定
        if (firstMtrllocRow.getInt("pos_type") == 2) {
            // 站位类型为2时无需绑定
            return lpnLastMnRow;
        }
        // 检查物料站位是否绑定/需要绑定并且没有绑定
        boolean notBindFlag = "y".equals(bsDevMdRow.getString("is_need_bind"))
                && ("n".equals(lpnLastMnRow.getString("is_bind")) || lpnLastMnRow.notExistsOrIsEmpty("feeder_code"));
        if (notBindFlag) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0141", new Object[] { lpn });
            // 写入扫描记录（响应一行）和错误记录
            DataRow scanListParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code" });
            // 如果槽位信息存在则作为参数输入
            if (params.existsAndNotEmpty("sub_code")) {
                scanListParams.setString("sub_code", params.getString("sub_code"));
            } else {
                scanListParams.setString("sub_code", "-");
            }
            // 站位信息从查询的站位信息DataRow中获取
            scanListParams.setString("pos_code", firstMtrllocRow.getString("pos_code"));
            scanListParams.setString("wp_code", firstMtrllocRow.getString("wp_code"));
            scanListParams.setString("err_msg", errMsg);
            scanListParams.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
            scanListParams.setString("lpn", bsLpnStockDb.getString("lpn"));
            scanListParams.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));

            smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
            if (params.getInt("patrol_type") == 1) {
                scanListParams.setString("sub_code", "-");
            }
            smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);
            throw new BusinessException(errMsg);
        }
        return lpnLastMnRow;
    }

    /**
     * 验证错误校验类型验证步骤
     * 
     * @param params
     * @return 返回下一个步骤状态名称
     */
    public DataRow validateErrProofTypeProcess(final DataRow params) {
        // Chooses the next dialog step from the device model's error-proof type, the model's
        // is_need_bind and the scan_feeder_checkbox flag.
        checkHelper.checkParams(params, new String[] { "org_code", "dmd_code", "patrol_type" }, 3L);
        // 从设备型号表查询该设备型号信息,以备使用.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("dmd_code", params.getString("dmd_code"));
        DataRow bsDevMdRow = checkHelper.checkData("bs_dev_md", p, 5L);
        String isNeedBind = bsDevMdRow.getString("is_need_bind");

        // 获取错误防错类型
        int errProofType = bsDevMdRow.getInt("err_proof_type");

        // 当前巡检类型
        int patrolType = params.getInt("patrol_type");
        DataRow result = DataRowImpl.create();
        // 点巡检
        if (patrolType == 1) {
            result.setString("next_step", "single_end");// 弹出的下一个步骤名称.
            return result;
        }

        // 需要扫描料站码的防错类型
        List<Integer> errProofTypeScanFeederList = new ArrayList<>(16);
        errProofTypeScanFeederList.add(2);
        errProofTypeScanFeederList.add(3);
        // 需要扫描站位码的防错类型
        List<Integer> errProofTypeScanPosList = new ArrayList<>(16);
        errProofTypeScanPosList.add(1);
        errProofTypeScanPosList.add(3);
        // The box counts as unticked when it is missing, empty or anything other than "y".
        boolean untickFlag = (params.notExistsOrIsEmpty("scan_feeder_checkbox")) || (!"y".equals(params.getString("scan_feeder_checkbox")));
        // With the box unticked, the feeder step wins when the type is 2 or 3 and binding is
        // required. For example, type 3 with is_need_bind "y" gives scan_feeder_to_check, type 3
        // with "n" gives scan_pos_to_check, and type 2 with "n" gives single_end.
        if (untickFlag) {
            // 未点选CheckBox时，根据错误防错类型验证
            // 防错检查为站位枪:1 或者同时存在:3,则弹出站位扫描步骤
            // 防错检查为料站枪:2 或者同时存在和需要绑定时:3,则弹出料站扫描步骤
            if ((errProofTypeScanFeederList.contains(errProofType)) && ("y".equals(isNeedBind))) {
                result.setString("next_step", "scan_feeder_to_check"); // 弹出的下一个步骤名称.
            } else if (errProofTypeScanPosList.contains(errProofType)) {
                result.setString("next_step", "scan_pos_to_check"); // 弹出的下一个步骤名称.
            } else {
                result.setString("next_step", "single_end"); // 弹出的下一个步骤名称.
            }
        } else {
            // 已点选Checkbox时，根据错误防错类型验证
            if (errProofTypeScanPosList.contains(errProofType)) {
                // 需要扫描站位码:1,3则直接弹出站位扫码步骤
                result.setString("next_step", "scan_pos_to_check"); // 弹出的下一个步骤名称.
            } else {
                // 无需后续作业，结束
                result.setString("next_step", "single_end"); // 弹出的下一个步骤名称.
            }
        }
        return result;
    }

    /**
     * 是否需要扫描站位码
     * 
     * @param params
     * @return
     */
    public DataRow validateErrProofTypeScanPos(final DataRow params) {
        // Decides the step after the feeder scan. It applies the same rule as the ticked-checkbox
        // branch of validateErrProofTypeProcess: types 1 and 3 need a position scan, others end.
        checkHelper.checkParams(params, new String[] { "org_code", "dmd_code", "patrol_type" }, 3L);
        // 从设备型号表查询该设备型号信息,以备使用.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("dmd_code", params.getString("dmd_code"));
        DataRow bsDevMdRow = checkHelper.checkData("bs_dev_md", p, 5L);

        // 获取错误防错类型
        int errProofType = bsDevMdRow.getInt("err_proof_type");
        // 当前巡检类型
        int patrolType = params.getInt("patrol_type");
        DataRow result = DataRowImpl.create();
        // 点巡检
        if (patrolType == 1) {
            result.setString("next_step", "single_end"); // 弹出的下一个步骤名称.
            return result;
        }

        // 需要扫描站位码的防错类型
        List<Integer> errProofTypeScanPosList = new ArrayList<>(16);
        errProofTypeScanPosList.add(1);
        errProofTypeScanPosList.add(3);
        // Point patrol has already returned, so only the error-proof type matters here.
        if (errProofTypeScanPosList.contains(errProofType)) {
            // 需要扫描站位码:1,3则直接弹出站位扫码步骤
            result.setString("next_step", "scan_pos_to_check"); // 弹出的下一个步骤名称.
        } else {
            // 无需后续作业，结束
            result.setString("next_step", "single_end"); // 弹出的下一个步骤名称.
        }
        return result;
    }

    /**
     * 通过料站码获取Lpn - 仅仅用于校验是否是当前站位的料站码.
     * 
     * @param params
     *            <table border="1">
     *            <tr>
     *            <th>变量名</th>
     *            <th>类型</th>
     *            <th>长度</th>
     *            <th>说明</th>
     *            </tr>
     *            <tr>
     *            <td>{@code org_code}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>组织编号</td>
     *            </tr>
     *            <tr>
     *            <td>{@code mo_code}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>工单编号</td>
     *            </tr>
     *            <tr>
     *            <td>{@code dev_code}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>设备代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code sub_code}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>槽位代码</td>
     *            </tr>
     *            <tr>
     *            <td>{@code feeder_code_to_check}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>要验证的料站编号</td>
     *            </tr>
     *            <tr>
     *            <td>{@code spare_code}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>料站</td>
     *            </tr>
     *            <tr>
     *            <td>{@code feeder_code}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>料站</td>
     *            </tr>
     *            <tr>
     *            <td>{@code lpn}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>lpn</td>
     *            </tr>
     *            <tr>
     *            <td>{@code pos_dt_table}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>料站</td>
     *            </tr>
     *            <tr>
     *            <td>{@code scan_lpn_row_table}</td>
     *            <td>String</td>
     *            <td>100</td>
     *            <td>扫描记录列表</td>
     *            </tr>
     *            </table>
     */
    public void scanFeederToCheck(DataRow params) {
        // Org_code ,mo_code, dev_code, spare_code, 及feeder_code校验并获取值.
        checkHelper.checkParams(params,
                new String[] { "org_code", "mo_code", "dev_code", "sub_code", "lpn", "feeder_code_to_check", POS_DT_TABLE }, 5L);
        // lpn must be the LPN of a row already in scan_lpn_row_table. Only rows with that LPN get
        // the verified feeder at the end.
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");

        // 1:料站扫描
        String oid = params.getString("feeder_code_to_check");

        DataRow p = DataRowImpl.create();

        // 1.1:检查料站码格式
        boolean formatCorrect = smtEquipCommonService.isFeederCodeFormatCorrect(oid);
        if (!formatCorrect) {
            String msg = messageHelper.getAsFormat("smt.msg.0134", new Object[] {});
            throw new BusinessException(msg);
        }
        // The suffix px is kept only for the mismatch message. The accepted suffix is recomputed
        // from the position below.
        String sid = smtEquipCommonService.getFeederCodePrefix(oid);
        String px = smtEquipCommonService.getFeederCodeSuffix(oid);

        // 1.2:检查料位明细表
        p.setString("org_code", orgCode);
        p.setString("spare_code", sid);
        // As in feederCodeToFindLpn, a missing spare row is reported as an undefined feeder code
        // for the prefix.
        DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 0L);
        if (bsSpareRow == null) {
            p.setString("feeder_code", sid);
            String msg = checkHelper.getColumnUndefinedMsg(p, new String[] { "org_code", "feeder_code" });
            throw new BusinessException(msg);
        }

        // 1.3:检查料位类型
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("smd_code", bsSpareRow.getString("smd_code"));
        // The feeder model of the scanned spare is an input to the suffix calculation.
        DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5L);

        // 2 当前站位信息
        DataRow curPosDtRow = getCurPosDtRow(params);

        // 2.1:当前站位是否已绑定
        // 当前站位的料站是否与输入的料站一致
        DataRow curPosCodeBindLpnRow = this.getCurrentPosCodeBindLpn(params, curPosDtRow);
        if (!sid.equals(curPosCodeBindLpnRow.getString("feeder_code"))) {
            // 当前站位[%0.%1]对应的料站码为[%2]模块,与质检传入的料站码[%3]不一致
            String msg = messageHelper.getAsFormat("smt.msg.0640",
                    new Object[] { params.getString("dev_code"), curPosDtRow.getString("pos_code"), curPosCodeBindLpnRow.getString("feeder_code"), sid });

            // 写入扫描记录（响应一行）和错误记录
            DataRow scanListParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code" });
            // 站位信息从查询的站位信息DataRow中获取
            scanListParams.setString("pos_code", curPosDtRow.getString("pos_code"));
            scanListParams.setString("wp_code", curPosDtRow.getString("wp_code"));
            scanListParams.setString("err_msg", msg);
            scanListParams.setString("lpn_id", curPosCodeBindLpnRow.getString("lpn_id"));
            scanListParams.setString("lpn", curPosCodeBindLpnRow.getString("lpn"));
            scanListParams.setString("mtrl_code", curPosCodeBindLpnRow.getString("mtrl_code"));

            smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
            smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);

            throw new BusinessException(msg);
        }

        // 3 最后校验理论料站编号
        // 从设备型号表查询该设备型号信息,以备使用.
        String dmdCode = params.getString("dmd_code");// 设备型号编号
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dmd_code", dmdCode);
        // A missing model row is reported through 0710, which quotes the LPN and device code.
        DataRow devMdRow = checkHelper.checkData("bs_dev_md", p, 0L);
        if (null == devMdRow) {
            // "lpn[%0]的设备型号为[%1]，相关信息未配置，请联系管理员"
            String msg = messageHelper.getAsFormat("smt.msg.0710", new Object[] { lpn, params.getString("dev_code") });
            throw new BusinessException(msg);
        }
        // Unlike feederCodeToFindLpn, the bind type here comes from bs_dev_md_smt. A value of 0 is
        // rejected.
        DataRow devMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
        checkHelper.checkStatNot(devMdSmtRow, "dmd_code", "fed_bind_type", 0);

        p.clear();
        p.setObject("fed_bind_type", devMdSmtRow.getObject("fed_bind_type"));
        p.setObject("pos_code", curPosDtRow.getObject("pos_code")); // 站位编号
        p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow); // 绑定料站码中对应的料位类型对应的数据
        // The expected code is prefix, "-" and the suffix for this position. The comparison
        // ignores case, so "a01-3" is accepted where "A01-3" is expected.
        String suffix = smtEquipCommonService.getFeederSfxByPosCode(p);
        String targetFeederCode = sid + "-" + suffix; // 拼接后的正确的料站码
        if (!StringUtils.equalsIgnoreCase(targetFeederCode, oid)) {
            String msg = messageHelper.getAsFormat("smt.msg.0139", new Object[] { params.getString("dev_code"), curPosDtRow.getString("pos_code"), suffix, px });

            // 写入扫描记录（响应一行）和错误记录
            DataRow scanListParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code" });
            // 站位信息从查询的站位信息DataRow中获取
            scanListParams.setString("pos_code", curPosDtRow.getString("pos_code"));
            scanListParams.setString("wp_code", curPosDtRow.getString("wp_code"));
            scanListParams.setString("err_msg", msg);
            scanListParams.setString("lpn_id", curPosCodeBindLpnRow.getString("lpn_id"));
            scanListParams.setString("lpn", curPosCodeBindLpnRow.getString("lpn"));
            scanListParams.setString("mtrl_code", curPosCodeBindLpnRow.getString("mtrl_code"));

            smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
            smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);
            throw new BusinessException(msg);
        }

        // 4:料站校验成功,返回新的料站字段值,修改页面值.
        params.setString("feeder_code", oid);
        params.setString("spare_code", sid);

        // 5 更新扫描列表中该lpn的料站信息
        DataTable scanLpnRowTable = this.getTableObjFromParam(params, SCAN_LPN_ROW_TABLE);
        // Every scanned row with this LPN takes the verified feeder. Rows for other LPNs are left
        // as they were.
        for (DataRow scanLpnRow : scanLpnRowTable.getRows()) {
            if (lpn.equals(scanLpnRow.getString("lpn"))) {
                scanLpnRow.setString("feeder_code", oid);
                scanLpnRow.setString("spare_code", sid);
            }
        }
    }

    /**
     * 验证扫描站位码
     * 
     * @param params
     */
    public void scanPosToCheck(DataRow params) {
        // Only the position code and table are checked. org, pl, mo, dev and sub codes are read
        // unchecked for the bound lookup and the failure record.
        checkHelper.checkParams(params, new String[] { "pos_code_to_check", POS_DT_TABLE }, 5L);
        DataRow curPosDtRow = getCurPosDtRow(params);
        // 当前站位的站位编号
        String posCodeToCheck = params.getString("pos_code_to_check");// 输入的站位编号
        // The typed position must match the current position exactly. A match returns without
        // changing anything.
        if (!posCodeToCheck.equals(curPosDtRow.getString("pos_code"))) {
            String msg = messageHelper.getAsFormat("smt.msg.0639", new Object[] {});
            // 获取当前站位应该绑定的lpn
            DataRow curPosCodeBindLpnRow = this.getCurrentPosCodeBindLpn(params, curPosDtRow);
            // 写入扫描记录（响应一行）和错误记录
            DataRow scanListParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(scanListParams, params, new String[] { "org_code", "pl_code", "mo_code", "dev_code", "sub_code" });
            // 站位信息从查询的站位信息DataRow中获取
            scanListParams.setString("pos_code", curPosDtRow.getString("pos_code"));
            scanListParams.setString("wp_code", curPosDtRow.getString("wp_code"));
            scanListParams.setString("err_msg", msg);
            // The bound LPN is optional here. Without one, the failure record has no LPN or
            // material fields.
            if (curPosCodeBindLpnRow != null) {
                scanListParams.setString("lpn_id", curPosCodeBindLpnRow.getString("lpn_id"));
                scanListParams.setString("lpn", curPosCodeBindLpnRow.getString("lpn"));
                scanListParams.setString("mtrl_code", curPosCodeBindLpnRow.getString("mtrl_code"));
            }

            smtOtherManageCommonService.insertMesMoScanListOfMtrllocIpqc(scanListParams);
            smtOtherManageCommonService.insertBsExceHandleOfMtrllocIpqc(scanListParams);
            throw new BusinessException(msg);
        }
    }

    /**
     * 通知工单接口处理异常
     * 
     * @param exceHandleTable
     */
    public void invokeIotHandExc(DataTable exceHandleTable) {
        // A null or empty table is a no-op, so the table save returns can be passed straight
        // through even when no exceptions were closed.
        if ((exceHandleTable == null) || (exceHandleTable.isEmpty())) {
            return;
        }
        for (DataRow exceHandleRow : exceHandleTable.getRows()) {

            DataRow p = DataRowImpl.create();
            p.setString("org_code", exceHandleRow.getString("org_code"));
            p.setObject("exce_hand_inc", exceHandleRow.getObject("exce_hand_inc")); // 异常处理inc
            // The exception's doc_code is passed as the order code, which matches how
            // updateBsExceHandle looks up exceptions by doc_code=mo_code.
            p.setString("mo_code", exceHandleRow.getString("doc_code")); // 通知工单号
            iotExceHandleManageService.handExc(p);
        }
    }

    /**
     * 保存巡检结果
     * 
     * @param params
     * @return
     * @throws BusinessException
     */
    @MasterTransactional
    public DataTable save(final DataRow params) {
        // scan_lpn_row_table must be present and non-empty, because its first row supplies
        // wp_code.
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code", SCAN_LPN_ROW_TABLE, "patrol_type" }, 3L);
        final DataTable scanLpnRowTable = params.getObject(SCAN_LPN_ROW_TABLE, DataTable.class);
        DataRow firstScanLpnRow = scanLpnRowTable.get(0);
        int patrolType = params.getInt("patrol_type");
        // The first scanned row's wp_code is used for the whole save: the single scan record and,
        // for point patrol, the tray-scan key.
        params.setString("wp_code", firstScanLpnRow.getString("wp_code"));
        // ==========================写入扫描记录===========================
        insertMesMoScanList(params);

        // ==========================更新SUB扫描记录(mes_mo_sub_scan)的最新扫描时间===========================
        DataTable exceHandleTable = null;
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code", "dev_code" });
        // 槽位号
        if (params.existsAndNotEmpty("sub_code")) {
            p.setString("sub_code", params.getString("sub_code"));
        }

        // ==========================更新异常Bs_Exce_Handle状态========================
        if (patrolType == 1) {
            // 点巡检
            // 点巡检更新托盘扫描记录
            p.setString("wp_code", firstScanLpnRow.getString("wp_code"));
            updateMesMoTrayScan(p);
            p.setString("sub_code", "-");

            // Both branches close only exceptions with these two codes. The codes are fixed here.
            List<String> exceCodeList = Arrays.asList("exce_029", "exce_030");
            p.setObject("exce_code_list", exceCodeList);
            exceHandleTable = this.updateBsExceHandle(p);
        } else {
            // 全部巡检
            updateMesMoSubScan(p);

            List<String> exceCodeList = Arrays.asList("exce_029", "exce_030");
            p.setObject("exce_code_list", exceCodeList);
            exceHandleTable = this.updateBsExceHandle(p);
        }
        // Returns the exceptions as read before their update, for passing to invokeIotHandExc.
        return exceHandleTable;
    }

    /**
     * 处理异常
     * 
     * @param params
     * @return
     */
    private DataTable updateBsExceHandle(DataRow params) {
        // All five keys must be present. An empty exception list comes back unchanged.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "dev_code", "sub_code", "exce_code_list" }, 3L);

        // Only open exceptions (exce_hand_stat 0) for this order, device and slot with a listed
        // code are selected.
        String sql = "select * \n" + " from bs_exce_handle a \n" + " where a.org_code =:org_code \n" + " and a.doc_code =:mo_code \n" + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n" + " and a.exce_code in (:exce_code_list) \n" + " and a.exce_hand_stat =0 \n";
        final DataTable exceHandleTable = masterDaoHelper.select(sql, params);
        if (exceHandleTable.isEmpty()) {
            return exceHandleTable;
        }
        for (DataRow exceHandleRow : exceHandleTable.getRows()) {
            // Each row is marked done with the server time and the current user.
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("exce_hand_stat", 1); // 已完成
            updateRow.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime()); // 当前日期
            updateRow.setObject("exce_hand_user", requestHelper.getUser().getUserCode());// 当前用户
            // Old values of inc, state and user are copied from the row as read, so the update
            // targets that row in the state it was selected.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, exceHandleRow, new String[] { "exce_hand_inc", "exce_hand_stat", "exce_hand_user" });
            masterDaoHelper.updateTable("bs_exce_handle", updateRow);
        }
        // The returned rows are the selected ones and still show exce_hand_stat 0.
        return exceHandleTable;
    }

    /**
     * Sets last_scan_date on the sub-scan row identified by order, device and slot.
     */
    private void updateMesMoSubScan(DataRow params) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("last_scan_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, params, new String[] { "org_code", "mo_code", "dev_code", "sub_code" });
        masterDaoHelper.updateTable("mes_mo_sub_scan", updateRow);
    }

    /**
     * Tray-scan rows are keyed by work position (wp_code) instead of slot.
     */
    private void updateMesMoTrayScan(DataRow params) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("last_scan_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, params, new String[] { "org_code", "mo_code", "dev_code", "wp_code" });
        masterDaoHelper.updateTable("mes_mo_tray_scan", updateRow);
    }

    /**
     * 插入扫描记录表，流水号自生成
     * 
     * @param params
     */
    private void insertMesMoScanList(DataRow params) {
        // Writes a passing row into mes_mo_scan_list, the table selectSub reads passing scans from
        // when deciding which slots are due.
        int patrolType = params.getInt("patrol_type");

        // 插入一行扫描记录。
        DataRow insertRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(insertRow, params, new String[] { "org_code", "mo_code", "dev_code", "wp_code" });
        // Each row gets a new id from uuidHelper.
        insertRow.setString("moscan_id", uuidHelper.next());
        insertRow.setString("is_scan_pass", "y");

        // Point patrol stores "-" as the slot. Other types store the request's sub_code.
        if (patrolType == 1) {
            insertRow.setString("sub_code", "-");
        } else {
            insertRow.setString("sub_code", params.getString("sub_code"));
        }
        masterDaoHelper.insertTable("mes_mo_scan_list", insertRow);
    }

    /**
     * 查询工单用料表信息
     * 
     * @param params
     * @return
     */
    private DataTable getBsMoMtrllocWithPosAndMtrl(DataRow params) {
        // patrol_type decides whether the slot is part of the filter. sub_code is not in the
        // required list.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "dev_code", "pos_code", "mtrl_code", "patrol_type" }, 3L);

        // Selects order material-location rows for the exact device, position and material.
        // Several rows can match, and checkBsMnLpn compares against the first.
        String sql = "select * \n" + " from bs_mo_mtrlloc \n" + " where org_code =:org_code \n" + " and mo_code =:mo_code \n" + " and dev_code =:dev_code \n"
                + " and pos_code=:pos_code \n" + " and mtrl_code =:mtrl_code ";
        // 非点巡检时按槽位过滤
        if (params.getInt("patrol_type") != 1) {
            sql += " and sub_code =:sub_code \n";
        }
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 校验lpn库存 - 这里取库存的lpn可能不是最小粒度的lpn数据
     * 
     * @param params
     * @param extParam
     * @return
     */
    private DataRow checkLpnStock(DataRow params, DataRow extParam) {
        // lpn is the value checkScanLpn resolved from the scanned barcode.
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        // 提取获取工单信息
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);

        // 生成的LPN号格式检查
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        // 获取Lpn库存信息
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn", lpn);
        // The stock row must exist. This is the row whose LPN and lpn_id checkScanLpn later copies
        // into params.
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 275012158465L);
        // Runs the incoming-material exception checks for this order before the stock row is
        // returned.
        checkIsRc(params, moDb, bsLpnStockDb);
        return bsLpnStockDb;
    }

    /**
     * 检查来料异常信息
     * 
     * @param params
     * @param bsMo
     * @param bsLpnStockDb
     */
    private void checkIsRc(DataRow params, DataRow bsMo, DataRow bsLpnStockDb) {
        // First looks up a part-level RC code by org, material, customer, product, order and LPN.
        // A non-null rc_code raises 0218 with that code.
        DataRow selectDataRow = new DataRowImpl();
        selectDataRow.setString("aorg_code", bsMo.getString("org_code"));
        selectDataRow.setString("amtrl_code", bsLpnStockDb.getString("mtrl_code"));
        selectDataRow.setString("acust_code", bsMo.getString("cust_code"));
        selectDataRow.setString("aprod_code", bsMo.getString("prod_code"));
        selectDataRow.setString("amo_code", bsMo.getString("mo_code"));
        selectDataRow.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
        DataRow rcRow = bsRcService.bsGetLpnPartRcCode(selectDataRow);
        if (rcRow.existsAndNotNull("rc_code")) {
            String msg = messageHelper.getAsFormat("smt.msg.0218", new Object[] { bsLpnStockDb.getString("lpn"), rcRow.getString("rc_code") });
            throw new BusinessException(msg);
        }
        // 是否存在来料异常
        if ((bsLpnStockDb.existsAndNotEmpty("is_rc")) && ("y".equals(bsLpnStockDb.getString("is_rc")))) {
            // [%0(%1)]存在来料异常信息，不能进行操作
            String msg = messageHelper.getAsFormat("bs.msg.0480", new Object[] { messageHelper.get("column.lpn"), bsLpnStockDb.getString("lpn") });
            throw new BusinessException(msg);
        }
    }

    /**
     * 获取已选择的站位数据
     * 
     * @param params
     * @return
     */
    private DataRow getCurPosDtRow(DataRow params) {
        // Only the first row is read. pos_dt_table must hold the position being checked as its
        // first row, and an empty table fails on get(0).
        DataTable table = params.getObject(POS_DT_TABLE, DataTable.class);
        // 获取当前需要处理的站位DataRow信息
        DataRow selectedRow = table.get(0);
        return selectedRow;
    }

    /**
     * 从Params中取值,如果没有取空表.
     * 
     * @param params
     * @param objName
     * @return
     */
    private DataTable getTableObjFromParam(DataRow params, String objName) {
        // When the value is missing or empty, a new empty table is stored under objName. Rows
        // later added to the returned table are then visible in params too.
        DataTable table = new DataTable();
        // 如果params中包含,则附上,没有则设置为空表,并将该表写入params中
        if (params.existsAndNotEmpty(objName)) {
            // The stored table object itself is returned, not a copy, so callers that add to it
            // change params directly.
            table = params.getObject(objName, DataTable.class);
        } else {
            params.setObject(objName, table);
        }
        return table;
    }

    /**
     * 判断当前是否退出窗口
     * 
     * @param params
     * @return
     */
    public String isLpnLastPos(DataRow params) {
        // pos_dt_size is the number of positions the client is patrolling.
        checkHelper.checkParams(params, new String[] { "pos_dt_size", SCAN_LPN_ROW_TABLE }, 3L);
        String flag = "n";// n 不关闭 y 关闭
        // 已扫描数量达到站位数量时关闭
        long posDtSize = params.getLong("pos_dt_size");
        DataTable scanLpnRowListTable = this.getTableObjFromParam(params, SCAN_LPN_ROW_TABLE);
        // "y" means every position has a scanned row. For example, pos_dt_size 5 with 5 rows gives
        // "y" and with 4 rows gives "n".
        if (scanLpnRowListTable.size() >= posDtSize) {
            flag = "y";
        }
        return flag;
    }
}
