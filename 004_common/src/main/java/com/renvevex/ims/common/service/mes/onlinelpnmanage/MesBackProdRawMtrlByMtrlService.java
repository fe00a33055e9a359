/*
 * Validates and saves the return of production raw material from an MES work order, where the
 * operator scans either a material code or a lot number. checkMtrlLotno validates the org and work
 * order and sets the scan type. It loads candidate rows through queryBackMtrlByMtrl, tags them
 * with online-check remarks, and runs checkBsMnLpnRowData on the chosen row to merge its latest
 * feed data into params. checkInputBackQty then sets flags and hands the quantity work to the WMS
 * back-LPN service, and saveBack sends the save to either the non-IMS path or the common LPN save.
 * Every step reads and writes the same mutable params row, so SCAN_INPUT_TYPE must be set by
 * checkMtrlLotno before queryBackMtrlByMtrl or checkInputBackQty read it.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByLpnService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlNotImsByLpnService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * mes在线barcode退料-根据物料code退料
 */
public class MesBackProdRawMtrlByMtrlService extends BaseService {
    /**
     * Injected collaborators; queries here go through the inherited masterDaoHelper, checkHelper
     * and messageHelper, and these services handle last-feed lookup, phase parameters and the WMS
     * return steps.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsBackLpnCommonService wmsBackLpnCommonService;
    @Autowired
    private WmsBackMtrlByLpnService wmsBackMtrlByLpnService;
    @Autowired
    private WmsBackMtrlNotImsByLpnService wmsBackMtrlNotImsByLpnService;

    /** 暂存退料List */
    public static final String STAY_BACK_DATA_LIST = "stay_back_data_list";
    /** 扫描输入类型 */
    public static final String SCAN_INPUT_TYPE = "scan_input_type";
    /** 显示物料到期批次(是/否), 确认按钮使用 */
    public static final String SHOW_MTRL_DATA_TABLE = "show_mtrl_data_table";

    /**
     *  校验ims是否启用
     */
    public void checkImsOrgAndWmsEnable(DataRow params) {
        // The org is checked before the WMS grant, so an invalid org reports its own error before
        // the WMS-enabled refusal.
        checkHelper.checkData("ims_org", params, 9L);

        // This flow runs only when WMS is not enabled; when the grant says WMS is on, the return
        // is refused with mes.msg.2407.
        if (grantHelper.enableWms()) {
            throw new BusinessException(messageHelper.get("mes.msg.2407"));
        }
    }

    /**
     *  校验物料批次
     */
    public DataTable checkMtrlLotno(DataRow params) {

        //0.检验
        checkImsOrgAndWmsEnable(params);
        // Required inputs are checked only after the org check, so a missing field is reported
        // second.
        checkHelper.checkParams(params, new String[]{"org_code", "back_type", "mo_code", "mtrl_lotno"}, 3L);

        //获取阶段参数
        //1.1.查询工单(校验工单是否存在、阶段、状态等)
        DataRow drBsMo = new DataRowImpl();
        drBsMo.setString("org_code", params.getString("org_code"));
        drBsMo.setString("mo_code", params.getString("mo_code"));
        // The variable is replaced by the stored work order row; its phase_code selects the phase
        // parameters read below.
        drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);

        String phaseCode = drBsMo.getString("phase_code");
        //允许退料的工单状态
        String wmsp0037 = bsPhasePrmService.getString(params.getString("org_code"), phaseCode, "wmsp0037",false);
        //是否启用按lpn退料的工单产线在线仓库检验
        String wmsp0030 = bsPhasePrmService.getString(params.getString("org_code"), phaseCode, "wmsp0030",false);
        // 按lpn领退料 在线仓库检验不合格时,产线是否可以继续退料(是/否)
        String wmsp0031 = bsPhasePrmService.getString(params.getString("org_code"), phaseCode, "wmsp0031",false);


        //2.1.判断输入的是物料编码还是批次号
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", params.getString("org_code"));
        // The scanned value is first tried as a material code in bs_mtrl. For example, a value
        // that exists there sets SCAN_INPUT_TYPE to 1, and any other value is taken as a lot
        // number and sets it to 0.
        mtrlParams.setString("mtrl_code", params.getString("mtrl_lotno"));
        DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
        if (mtrlDataRow != null) {
            // 1. 输入的是物料编码
            params.setInt(SCAN_INPUT_TYPE, 1);

        } else {
            // 2. 输入的是批次号
            params.setInt(SCAN_INPUT_TYPE, 0);
        }

        //2.2.判断物料条码:  物料是否存在,是否可按物料code退料


        // 只校验物料条码
        if (mtrlDataRow != null) {
            // Only a material-code scan gets the mg_type check (2 or 3), which matches the mg_type
            // filter used by the candidate query.
            checkHelper.checkStat(mtrlDataRow, "mtrl_code", "mg_type", new int[]{2, 3});
            checkHelper.checkData("bs_mtrl", mtrlParams, 9L);
        }

        // 3.1获取物料的退料信息: 工单物料退料清单
        DataTable dsMnTable = queryBackMtrlByMtrl(params);

        //3.2 校验物料是否是退料清单中,完全未退料
        if (dsMnTable.isEmpty()) {
            // With no candidates, the code runs a second query to tell the two reasons apart. Both
            // branches throw, so an empty candidate list never reaches the phase or remark steps.
            String orgCode = params.getString("org_code");
            String mtrlLotno = params.getString("mtrl_lotno");
            String moCode = params.getString("mo_code");
            //A.只查询近180天内出库的数据
            Date dateStart = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180);
            Date dateEnd = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1);
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", orgCode);
            checkParams.setString("mo_code", moCode);
            checkParams.setString("mtrl_lotno", mtrlLotno);
            checkParams.setDate("date1", dateStart);
            checkParams.setDate("date2", dateEnd);

            StringBuilder query = new StringBuilder();
            query.append("select 1  from bs_mn_lpn a \ninner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mg_type in (2,3) \n")
                    .append("where a.org_code=:org_code and a.mn_code=:mo_code  \n")
                    .append("and a.mn_out_date between :date1 and :date2\n");
            // Unlike the candidate query, this one has no lpn_out_stat filter, so it finds records
            // of the scanned value in any out status.
            if (params.getInt(SCAN_INPUT_TYPE) == 1) {
                query.append("and a.mtrl_code=:mtrl_lotno \n");
            } else {
                query.append("and a.lotno=:mtrl_lotno");
            }
            String inputTypeName = messageHelper.getColumn("mtrl_code");
            // The label used in messages is the lot number column name only for a lot scan, and
            // the material code column name otherwise.
            if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
                inputTypeName = messageHelper.getColumn("lotno") ;
            }
            if (!masterDaoHelper.hasData(query.toString(), checkParams)) {
                // No record at all in the window: the value was never issued to this work order.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2409", inputTypeName, mtrlLotno, moCode));
            }else {
                // Records exist but none has lpn_out_stat 1, so the message names the lpn_out_stat
                // value 2.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2408", inputTypeName, mtrlLotno, moCode, columnMapHelper.getColumnValueName("lpn_out_stat", 2)));
            }
        }

        //3.3 获取工单状态对应的权限,工单是否允许按单退料
        if (!BsUtils.includeElement(wmsp0037, 1)) {
            // Reached when the phase parameter wmsp0037 does not contain 1; this runs after the
            // candidate list is known to be non-empty.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.2416", params.getString("mo_code")));
        }

        //3.4是否启用按lpn退料的工单产线在线仓库检验
        if (params.getInt("back_type") == 1) {
            // For back_type 1, each row gets a remark based on wmsp0030 and wmsp0031. With both
            // enabled, a row with is_online_chk y and in_qc_stat 2 keeps a null remark,
            // is_online_chk n gets mes.msg.2410, and y with status 3 gets mes.msg.2411. With
            // neither enabled, no branch matches and every remark stays null from the query.
            List<DataRowImpl> dsMnList = dsMnTable.getRows();
            dsMnList.forEach(dataRow -> {
                // 同时启用wmsp0030与wmsp0031
                if (BsUtils.includeElement(wmsp0030, 1) && BsUtils.includeElement(wmsp0031, 1)) {
                    // Any is_online_chk other than y or n, including null, falls to the last
                    // branch and gets mes.msg.2411.
                    if ("y".equals(dataRow.getString("is_online_chk")) && Arrays.asList(1, 2).contains(dataRow.getInt("in_qc_stat"))) {
                        dataRow.setNull("remark");
                    } else if ("n".equals(dataRow.getString("is_online_chk"))) {
                        dataRow.setString("remark", messageHelper.get("mes.msg.2410"));
                    } else {
                        dataRow.setString("remark", messageHelper.get("mes.msg.2411"));
                    }
                } else if (BsUtils.includeElement(wmsp0030, 1) && !BsUtils.includeElement(wmsp0031, 1)) {
                    // 只启用wmsp0030: 只校验是否在线检验
                    if ("y".equals(dataRow.getString("is_online_chk"))) {
                        dataRow.setNull("remark");
                    } else {
                        dataRow.setString("remark", messageHelper.get("mes.msg.2410"));
                    }
                } else if (!BsUtils.includeElement(wmsp0030, 1) && BsUtils.includeElement(wmsp0031, 1)) {
                    // 只启用wmsp0031: 只校验品质状态
                    if (Arrays.asList(1, 2).contains(dataRow.getInt("in_qc_stat"))) {
                        dataRow.setNull("remark");
                    } else {
                        dataRow.setString("remark", messageHelper.get("mes.msg.2411"));
                    }
                }
            });
            // 只有一条且无备注时直接校验, 否则按remark排序
            if (dsMnList.size()== 1 && dsMnList.get(0).notExistsOrIsEmpty("remark")) {
                // 校验bs_mn_lpn物料信息
                checkBsMnLpnRowData(params, dsMnList.get(0));
                // A single clean row is validated at once and returned without setting
                // SHOW_MTRL_DATA_TABLE, so no selection table is requested.
                return dsMnTable;
            }else {
                // The rows are ordered by remark text, and the sorted rows replace the contents of
                // the list returned by getRows.
                List<DataRowImpl> orderList = dsMnList.stream().sorted(Comparator.comparing(dataRow -> dataRow.getString("remark"))).collect(Collectors.toList());
                dsMnList.clear();
                dsMnList.addAll(orderList);
            }
        }

        //3.4 校验物料到期批次数据
        params.setString("ais_bind_storeloc", "n");
        // Both storage-location binding flags are set to n before either branch, so the later WMS
        // calls see them on both paths.
        params.setString("is_bind_storeloc", "n");
        // A stored selection means the confirm button was pressed. The show flag is removed and
        // the selected row is validated directly; otherwise the flag is set to y so the caller
        // shows the candidate table.
        if (params.existsAndNotEmpty(STAY_BACK_DATA_LIST)) {
            //确认按钮，直接退料，需要移除此参数
            params.remove(SHOW_MTRL_DATA_TABLE);

            DataTable selectDt = params.getObject(STAY_BACK_DATA_LIST, DataTable.class);
            List<DataRowImpl> selectDataRows = selectDt.getRows();
            // The stored table must hold at least one row, and only its first row is validated.
            DataRow selectDataRow = selectDataRows.get(0);
            // 校验bs_mn_lpn物料信息
            checkBsMnLpnRowData(params, selectDataRow);
        }else {
            params.setString(SHOW_MTRL_DATA_TABLE, "y");
        }
        return dsMnTable;
    }

    /**
     *  获取物料退料数据
     */
    public DataTable queryBackMtrlByMtrl(DataRow params) {
        // SCAN_INPUT_TYPE must already be in params, because the filter below chooses between
        // material code and lot number from it.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_lotno", "mo_code"}, 3L);
        String orgCode = params.getString("org_code");
        String mtrlLotno = params.getString("mtrl_lotno");
        String moCode = params.getString("mo_code");
        //A.只查询近180天内出库的数据
        Date dateStart = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180);
        Date dateEnd = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("mo_code", moCode);
        checkParams.setString("mtrl_lotno", mtrlLotno);
        checkParams.setDate("date1", dateStart);
        checkParams.setDate("date2", dateEnd);

        StringBuilder query = new StringBuilder();
        // remain_qty is taken from the active load record (ld_stat 1) for the same mn_inc and
        // lpn_id when one exists, and from bs_mn_lpn otherwise. remark starts null so
        // checkMtrlLotno can fill it.
        query.append("select a.mtrl_code,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.lotno,a.sku_code,case when e.mn_inc is null then a.remain_qty else e.remain_qty end remain_qty,a.lpn_init_qty,\n  a.wp_code, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc,d.is_online_chk,d.in_qc_stat,null remark  \n")
                .append("from bs_mn_lpn a   inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3)  \n")
                .append("  left join bs_mn_lpn_qc d on a.mn_inc=d.mn_inc    \n")
                .append("  left join mes_mo_mtrl_ld e on a.mn_inc=e.mn_inc and a.lpn_id=e.lpn_id and e.ld_stat=1   \n")
                .append("where a.org_code=:org_code  and a.mn_code=:mo_code   and a.lpn_out_stat=1 \n")
                .append("  and a.mn_out_date between :date1 and :date2 \n");
         // The lot-number clause lacks a trailing newline; this is fine because it is the last
         // clause of the query.
         if (params.getInt(SCAN_INPUT_TYPE) == 1){
            query.append("and a.mtrl_code=:mtrl_lotno \n");
        }else {
            query.append("and a.lotno=:mtrl_lotno");
        }

        return masterDaoHelper.select(query.toString(),checkParams);
    }

    /**
     *  校验bs_mn_lpn物料信息
     */
    public void checkBsMnLpnRowData(DataRow params, DataRow bsMnLpnRow) {
        // Same label rule as in checkMtrlLotno: lot number for scan type 0, material code
        // otherwise.
        String inputTypeName = messageHelper.getColumn("mtrl_code");
        if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
            inputTypeName = messageHelper.getColumn("lotno") ;
        }
        String mtrlLotno = params.getString("mtrl_lotno");
        // The passed row is re-read from bs_mn_lpn first, so a row from the stored selection is
        // checked against the table.
        bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", bsMnLpnRow, 1L);

        //查询条码的工单物料最近一次上料信息
        DataRow queryBsMnLpnParams = DataRowImpl.create();
        queryBsMnLpnParams.setObject("aorg_code", params.getObject("org_code"));
        queryBsMnLpnParams.setObject("alpn_id", bsMnLpnRow.getObject("lpn_id"));
        // The row is then replaced by the LPN's most recent work order feed info, looked up with
        // a-prefixed keys. Every later check works on this latest record.
        bsMnLpnRow = bsService.bsGetLpnLastMnInfo(queryBsMnLpnParams);

        // A missing last-feed record stops the return with wms.msg.2003, naming the scanned value.
        BusinessAssertion.isTrue(bsMnLpnRow != null, messageHelper.getAsFormat("wms.msg.2003",inputTypeName,mtrlLotno));

        // 获取bs_mtrl物料信息
        bsMnLpnRow.addAll(params);
        // params is merged into the row first so the bs_mtrl lookup has org_code. The material is
        // then refused when mtrl_spcl is 2 or 3.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsMnLpnRow, 3L);
        checkHelper.checkStatNot(bsMtrlRow, "mtrl_code", "mtrl_spcl", 2, 3);
        params.addAll(bsMtrlRow);
        // The material row and the LPN row are both merged into params so later lookups on params,
        // such as the bs_mn_lpn_qc check below, can use their columns.
        params.addAll(bsMnLpnRow);

        // 已出库的条码不允许退料
        if (2 == bsMnLpnRow.getInt("lpn_out_stat")) {
            // An LPN whose lpn_out_stat is 2 cannot be returned; the message shows the status
            // name.
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
                    inputTypeName, mtrlLotno, messageHelper.getColumn("lpn_out_stat"),
                    columnMapHelper.getColumnValueName("lpn_out_stat", bsMnLpnRow.getInt("lpn_out_stat"))));
        }
        //工单来源类型必须为2
        if (bsMnLpnRow.getInt("mn_src_type") != 2) {
            // Only LPN records with mn_src_type 2 are accepted here; other source types are
            // refused with mes.msg.2412.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.2412", inputTypeName, mtrlLotno,
                    bsMnLpnRow.getString("mn_code"), columnMapHelper.getColumnValueName("mn_src_type", bsMnLpnRow.getInt("mn_src_type"))));
        }
        //校验工单信息
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
        // The work order checked is the one on the latest feed record (mn_code), not the mo_code
        // typed in, and its phase is loaded next.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 4097L);
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);

        // mo_code and phase_code from that work order are copied into params, so later steps use
        // the feed record's order.
        BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, "mo_code", "phase_code");
        params.addAll(bsPhaseRow);

        //获取阶段参数
        //允许退料的工单状态
        String wmsp0037 = bsPhasePrmService.getString(params.getString("org_code"), bsPhaseRow.getString("phase_code"), "wmsp0037", false);
        //工单状态是否允许退料
        if (!BsUtils.includeElement(wmsp0037, 1)) {
            // The phase rule wmsp0037 is checked again against this order's phase, which can
            // differ from the order checked in checkMtrlLotno.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.2413",
                    inputTypeName, mtrlLotno, bsMoRow.getString("mo_code"), bsPhaseRow.getString("phase_code")));
        }

        //不允许有用量消耗
        if (3 == bsMnLpnRow.getInt("lpn_mp_stat")) {
            // wmsp0038 is read only when lpn_mp_stat is 3, and it refuses the return when it
            // contains 1.
            String wmsp0038 = bsPhasePrmService.getString(params.getString("org_code"), bsPhaseRow.getString("phase_code"), "wmsp0038", false);
            if (BsUtils.includeElement(wmsp0038, 1)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2414",
                        inputTypeName, mtrlLotno));
            }
        }
        // lpn_mp_stat为2时取最近一次上料记录的剩余数量
        if (bsMnLpnRow.getInt("lpn_mp_stat") == 2) {
            // For lpn_mp_stat 2, the remaining quantity comes from the newest load record of the
            // mn_inc (highest ld_inc), whatever its ld_stat. The row must carry mn_inc to bind the
            // query.
            String querySql = "select ld_qc_qlty,ld_stat,remain_qty from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc) \n";
            DataRow smRow = masterDaoHelper.selectOne(querySql, bsMnLpnRow);
            if (smRow == null) {
                // 没有找到对应到剩余数量
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0160",bsMnLpnRow.getString("mtrl_code")));
            }
            // This overwrites any remain_qty already merged into params, so the later quantity
            // check uses the latest load figure.
            params.setNumeric("remain_qty", smRow.getNumeric("remain_qty"));
        }

        // 查询在线仓库品质状态
        DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", params, 0L);
        if (bsMnLpnQcRow != null) {
            params.setInt("in_qc_stat", bsMnLpnQcRow.getInt("in_qc_stat"));
        }
    }

    /**
     *  根据输入退料数量检查lpn数量（初始化待退数量）
     */
    public void checkInputBackQty(DataRow params) {
        // These flags shape the shared WMS quantity check: no user store power check, and a return
        // by material rather than by scanned LPN.
        params.setString("check_user_store_power", "n");
        params.setString("is_back_by_mtrl", "y");
        if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
            // A lot scan also marks that the input is not a material code.
            params.setString("is_mtrl_code", "n");
        }
        // For back_type 2, opt_src_type follows mn_src_type the same way saveBack does: 44 for
        // source type 2, 21 otherwise.
        if (params.getInt("back_type") == 2  ) {
            if (2 == params.getInt("mn_src_type")) {
                params.setInt("opt_src_type", 44);
            } else {
                params.setInt("opt_src_type", 21);
            }
        }
        // 计算数量
        params.setString("skip_max_back_multiple_check", "y");
        // The return quantity is computed by the common WMS service with the maximum back multiple
        // check skipped.
        wmsBackLpnCommonService.checkStepScanBackQty(params);

        // 校验在线检验品质状态
        if (params.getInt("back_type") == 1) {
            // After quantities are set, a back_type 1 return is refused when the online quality
            // status is 2. A row left without a remark in checkMtrlLotno can still be stopped
            // here.
            DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", params, 0L);
            if (bsMnLpnQcRow != null && 2 == bsMnLpnQcRow.getInt("in_qc_stat")) {
                String message = "";
                String inputTypeName = messageHelper.getColumn("mtrl_code");
                if (params.existsAndNotEmpty(SCAN_INPUT_TYPE) && params.getInt(SCAN_INPUT_TYPE) == 0) {
                    inputTypeName = messageHelper.getColumn("lotno") ;
                }
                String mtrlLotno = params.getString("mtrl_lotno");
                message = messageHelper.getAsFormat("mes.msg.2406", inputTypeName, mtrlLotno, columnMapHelper.getColumnValueName("in_qc_stat", bsMnLpnQcRow.getInt("in_qc_stat")));
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 保存退料数据
     */
    public void saveBack(DataRow params) {
        //1.检查
        wmsBackMtrlByLpnService.checkBeforeSave(params);

        // Only back_type 2 sets event codes and can take the non-IMS path; any other back_type
        // goes from the pre-save check straight to saveByLpn.
        if (params.getInt("back_type") == 2) {
            //获取不良品名称
            if (params.existsAndNotEmpty("ng_item_code")) {
                DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);
                // The defect item is stored in ang_text as JSON whose keys are the localized
                // column labels for the code and the name.
                DataRow drNgText = DataRowImpl.create()
                        .setString(messageHelper.getColumn("ng_item_code"),drNgItem.getString("ng_item_code"))
                        .setString(messageHelper.getColumn("ng_item_name"),drNgItem.getString("ng_item_name"));
                params.setString("ang_text",CoreUtils.objectToJson(drNgText));
            }

            //2.根据工单类型差异化逻辑
            DataRow drBsMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);
            if (2 == drBsMnLpn.getInt("mn_src_type")) {
                params.setString("aevt_code", "EVT_WMS00060");
                params.setString("evt_code", "EVT_WMS00060");
                params.setInt("opt_src_type", 44);

                //获取phase_type值, 为3时走非ims退料
                DataRow drBsMo = new DataRowImpl();
                drBsMo.setString("org_code", params.getString("org_code"));
                drBsMo.setString("mo_code", drBsMnLpn.getString("mn_code"));
                // The work order is loaded from the LPN's mn_code. A phase_type of 3 sends the
                // save to saveNotImsBack and returns, so saveByLpn is not called.
                drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
                int phaseType = drBsMo.getInt("phase_type");
                if (3 == phaseType) {
                    wmsBackMtrlNotImsByLpnService.saveNotImsBack(params);
                    return;
                }
            } else {
                params.setString("aevt_code", "EVT_WMS00026");
                params.setString("evt_code", "EVT_WMS00026");
                params.setInt("opt_src_type", 21);
            }
        }
        //3.保存退料
        wmsBackLpnCommonService.saveByLpn(params);
    }

    /**
     * 校验不良品编码
     */
    public void checkInputNgItemCode(DataRow params) {
        // The defect code is validated and its name is copied into params so the caller can
        // display it.
        checkHelper.checkParams(params, new String[]{"org_code","ng_item_code"}, 3L);
        DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);
        params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
    }
}
