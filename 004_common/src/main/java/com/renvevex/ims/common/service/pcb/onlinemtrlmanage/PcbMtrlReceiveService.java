/*
 * Checks and records the return receipt of a material LPN (license plate number, a labelled stock
 * unit) onto a PCB line-edge store. checkStepScanLpn resolves the LPN from a scanned QR code and
 * calls pcbCheckMtrlReceive, which checks strategy, org parameter, lock, store, material and any
 * existing receive record, and returns the LPN stock row. The caller stores that row under
 * abs_lpn_stock, and pcbSaveMtrlReceive reads it back. The save step inserts a pcb_mtrl_receive
 * row with status 0, then finds or creates an audited type-2 wms_mn document with its store and
 * material lines, scans the LPN onto it and writes a bs_log event. pcbLpnBackHandle and
 * pcbLpnUseHandle move open receive and device-LPN rows to status 1, which frees the LPN to be
 * received again.
 */
package com.renvevex.ims.common.service.pcb.onlinemtrlmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料退料接收
 */
public class PcbMtrlReceiveService extends BaseService {

    /**
     * Supplies the real-time stock row for an LPN, which becomes the result of the receive check.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Turns a scanned QR code into the LPN code that every later lookup uses.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Applies the sequence-LPN rule before any strategy or stock check runs.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Returns the bsp145 strategy as a comma-separated string that pcbCheckMtrlReceive splits and
     * searches for the value 2.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Reads the org parameter pcbp0001, which only scans of type 1 consult.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Looks up take-stock lock info for the LPN; a ts_code in the result blocks the receive.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Generates document codes from a numbering rule and writes the bs_log event at the end of the
     * save.
     */
    @Autowired
    private BsService bsService;

    /**
     * Performs the checked scan of the LPN onto the chosen document, inside the save transaction.
     */
    @Autowired
    private WmsMnOtherByLpnService wmsMnOtherByLpnService;

    /**
     * 校验组织
     *
     * @param params 组织+t_ims_org
     */
    public void checkStepOrgCode(DataRow params) {
        // Confirms the org in params exists in ims_org; it reads no other state.
        checkHelper.checkData("ims_org", params, 3L);
    }

    /**
     * 扫描lpn
     *
     * @param params a组织
     */
    public void checkStepScanLpn(DataRow params) {
        // The QR code is required, because the LPN and all later checks are derived from it.
        checkHelper.checkParams(params, "lpn_qrcode", 3L);

        // 1.校验lpn是否存在，如果存在则返回最新的lpn编码
        String lpnQrcode = params.getString("lpn_qrcode");

        // 2.物料退料接收策略
        String orgCode = params.getString("org_code");
        // A fresh row is built so the QR lookup receives only org_code and lpn_qrcode, not the
        // whole step payload.
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // The resolved LPN is written back into params so the prefix helper on the next line can
        // copy it along with org_code and type.
        params.setString("lpn", lpn);
        // Builds the alpn, aorg_code and atype keys that pcbCheckMtrlReceive requires, so type
        // must already be present in params.
        strategyDataRow = BsUtils.addColumnCodePrefixA(params, "lpn", "org_code","type");

        DataRow lpnDto = this.pcbCheckMtrlReceive(strategyDataRow);
        // Stored under abs_lpn_stock, the same key pcbSaveMtrlReceive reads the stock row from.
        params.setObject("abs_lpn_stock", lpnDto);
    }

    /**
     * 校验物料退料接收
     *
     * @param params aorg_code+组织, alpn+lpn, atype+扫码类型
     */
    public DataRow pcbCheckMtrlReceive(DataRow params) {
        checkHelper.checkParams(params, new String[]{"alpn", "aorg_code", "atype"}, 3L);
        // Strips the a prefix back off, so the rest of the method works with lpn, org_code and
        // type.
        params = BsUtils.removeColumnCodePrefixA(params, "org_code", "lpn", "type");
        String lpn = params.getString("lpn");
        String orgCode = params.getString("org_code");
        int type = params.getInt("type");

        // 1.校验顺序lpn
        bsLpnCommonService.checkSeqLpn(lpn, params.getString("org_code"));

        // 2.校验策略(退料接收策略是否允许扫码)
        String bsp145Str = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params,orgCode);
        // A null or empty strategy falls through to the final else, which throws the same
        // rejection. Receipt is therefore allowed only when the list contains 2: "2,3" passes,
        // while "1,3" or "" is rejected.
        if (StringUtils.isNotEmpty(bsp145Str)) {
            String[] elements = bsp145Str.split(",");
            List<String> elementList = Arrays.asList(elements);
            if (!elementList.contains(Integer.toString(2))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0809", orgCode, messageHelper.get("wms.msg.0805"),
                        messageHelper.get("bsp145." + 2)));
            }
            // Only type 1 scans are also bound by the org parameter; other types skip this check.
            if (type == 1){
                // 3.校验组织参数pcbp0001
                int pcbp0001 = bsOrgPrmService.getInt(orgCode, "pcbp0001", false);
                // A pcbp0001 value of 2 rejects the scan, and the message names the parameter
                // value.
                if (pcbp0001 == 2) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0238", orgCode, messageHelper.get("pcb.msg.0239"),
                            messageHelper.get("pcbp0001." + pcbp0001)));
                }
            }
            // Parameter row for the stock lookup; auser_ctl_item and check_type are passed to the
            // stock service as given.
            DataRow lpnStockCheckDataRow = DataRowImpl.create();
            lpnStockCheckDataRow.setString("lpn",lpn);
            lpnStockCheckDataRow.setString("org_code", orgCode);
            lpnStockCheckDataRow.setObject("auser_ctl_item",2);
            lpnStockCheckDataRow.setLong("check_type", 2322452030182401L);

            // 4.获取实时库存
            DataRow dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

            // 5.校验当前lpn是否被上锁
            DataRow lockRow = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(dataRow, "org_code","lpn_id"));
            // A lock row with a non-empty ts_code means the LPN is held by that take-stock
            // document, which the error message names.
            if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0906",
                        checkHelper.getColumnNameAndValue(params, "lpn"), lockRow.getString("ts_code")));
            }

            // 6.获取存储，获取判断是否存在且是产线边仓
            checkHelper.checkData("bs_store", dataRow, 9L);
            // A null result means the store has no bs_store_pcb extension row, which is reported
            // as not maintained for PCB.
            DataRow bsStorePcb = checkHelper.checkData("bs_store_pcb", dataRow, 0L);
            if (bsStorePcb == null) {
                String msg = checkHelper.getColumnNameAndValue(dataRow, "org_code", "store_code");
                String message = messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104"));
                throw new BusinessException(message);
            }
            // Stores whose is_line_edge flag is "n" are rejected, because returned material may be
            // received only onto a line-edge store.
            if (bsStorePcb.getString("is_line_edge").equals("n")) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0229",
                        checkHelper.getColumnNameAndValue(dataRow, "org_code", "store_code"),
                        messageHelper.get("column.is_line_edge")));
            }


            // 7.获取物料，判断是否存在pcb物料
            DataRow mtrlData = checkHelper.checkData("bs_mtrl", dataRow, 9L);
            // Same pattern for material: the bs_mtrl row must have a bs_mtrl_pcb extension,
            // otherwise the material is reported by org and mtrl_code.
            DataRow mtrlPcb = checkHelper.checkData("bs_mtrl_pcb", mtrlData, 0L);
            if (mtrlPcb == null) {
                String msg = checkHelper.getColumnNameAndValue(dataRow, "org_code", "mtrl_code");
                String message = messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104"));
                throw new BusinessException(message);
            }

            // 8.校验pcb_mtrl_receive中不能有状态为0,2,3,4的lpn
            String reSql = "select re_lpn_stat from pcb_mtrl_receive where re_lpn_stat in (0,2,3,4) and org_code =:org_code and lpn_id =:lpn_id";
            // Any receive row in status 0, 2, 3 or 4 blocks a repeat receipt of the same lpn_id.
            // Status 1, which the back and use handlers set, is excluded, so the LPN can then be
            // received again.
            DataRow reData = masterDaoHelper.selectOne(reSql, dataRow);
            if (reData != null) {
                // The found status is copied into params so the not-operable message can show it
                // next to org and LPN.
                params.setObject("re_lpn_stat", reData.getObject("re_lpn_stat"));
                checkHelper.getColumnNameAndValue(params, "lpn");
                throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(dataRow, checkHelper.getColumnNameAndValue(params, "org_code", "lpn"), "re_lpn_stat"));
            }

            // 9.设置物料名称和物料描述
            dataRow.setString("mtrl_name", mtrlData.getString("mtrl_name"));
            dataRow.setString("mtrl_desc", mtrlData.getString("mtrl_desc"));

            // pcbSaveMtrlReceive later reads org_code, lpn_id, lpn, store_code, mtrl_code,
            // init_lqty and lpn_qty from this row.
            return dataRow;
        } else {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0809", orgCode, messageHelper.get("wms.msg.0805"),
                    messageHelper.get("bsp145." + 2)));
        }
    }

    /**
     * 保存物料退料接收
     *
     * @param params aopt_src_type+操作类型 apmn_code+杂发单号 abs_lpn_stock+校验物料退料接收返回的行
     * @return 杂发单号
     */
    public String pcbSaveMtrlReceive(DataRow params) {
        // 1.校验参数
        checkHelper.checkParams(params, new String[]{"abs_lpn_stock", "aopt_src_type"}, 3L);
        // The row produced by the check step is used as received and is not checked again here.
        DataRow lpnStock = params.getObject("abs_lpn_stock", DataRowImpl.class);
        // An optional apmn_code is copied to pmn_code, the name the document queries bind to.
        if (params.existsAndNotEmpty("apmn_code")) {
            params.setString("pmn_code", params.getString("apmn_code"));
        }
        // The org always comes from the stock row, overriding any org_code already in params.
        params.setString("org_code", lpnStock.getString("org_code"));
        // Time and user are read once, before the transactional block, and are reused for the
        // bs_log event.
        Date curDate = masterDaoHelper.getServerDateTime();
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();
        // 2.执行业务逻辑
        checkHelper.doMasterTransactionWrapper(() -> {
            String pmnCode = null;
            // 2.1.保存pcb_mtrl_receive
            DataRow reData = new DataRowImpl();
            // The generated id is kept because the log's child row repeats it.
            String mtrlReceiveId = uuidHelper.next();
            reData.setObject("mtrl_receive_id", mtrlReceiveId);
            reData.setObject("org_code", lpnStock.getString("org_code"));
            reData.setObject("lpn_id", lpnStock.getObject("lpn_id"));
            reData.setObject("lpn", lpnStock.getObject("lpn"));
            reData.setObject("init_lqty", lpnStock.getObject("init_lqty"));
            reData.setObject("lpn_qty", lpnStock.getObject("lpn_qty"));
            // Status 0 is one of the values that makes pcbCheckMtrlReceive refuse the same LPN
            // again.
            reData.setObject("re_lpn_stat", 0);
            reData.setObject("mtrl_code", lpnStock.getObject("mtrl_code"));
            masterDaoHelper.insertTable("pcb_mtrl_receive", reData);
            // 2.2.获取杂发单
            if (params.existsAndNotEmpty("pmn_code")) {
                // A supplied code is reused only if it names a wms_mn document of this org with
                // pmn_type 2 and pmn_audit_stat 2. An unknown or unaudited code silently leads to
                // a new document instead.
                String mnSql = "select pmn_code from wms_mn where pmn_type = 2 and pmn_audit_stat = 2 and org_code=:org_code and pmn_code =:pmn_code";
                if (!masterDaoHelper.hasData(mnSql, params)) {
                    pmnCode = this.createMnMaster(params);
                } else {
                    pmnCode = params.getString("pmn_code");
                }
            } else {
                pmnCode = this.createMnMaster(params);
            }
            // The chosen code is written into params because the lambda cannot assign the outer
            // local, and the later queries and the return value read it from here.
            params.setString("pmn_code", pmnCode);
            // 2.3.获取杂发单存储
            String storeSql = "select 1 from bs_mn_store where org_code=:org_code and mn_code=:pmn_code and store_code=:store_code";
            params.setString("store_code", lpnStock.getString("store_code"));
            // Each store is added to a document once; later LPNs from the same store reuse the
            // existing bs_mn_store row.
            if (!masterDaoHelper.hasData(storeSql, params)) {
                params.setString("store_code", params.getString("store_code"));
                this.createMnStore(params);
            }
            // 2.4.获取杂发单物料
            String mtrlSql = "select org_code,seq,mn_code, mtrl_code,nn_qty,tn_qty,nn_qty_s,tn_qty_s,audit_uncmp_qty \n" +
                    "from bs_mn_mtrl where org_code=:org_code and mtrl_code=:mtrl_code and mn_code=:pmn_code";
            // mtrl_code and lpn_qty are placed in params both to bind the line query and for
            // createMnMtrl to read.
            params.setString("mtrl_code", lpnStock.getString("mtrl_code"));
            params.setNumeric("lpn_qty",lpnStock.getNumeric("lpn_qty"));
            DataRow mtrlData = masterDaoHelper.selectOne(mtrlSql, params);
            // No line yet for this material creates one with the LPN quantity; otherwise the
            // existing line's quantities are raised by it.
            if (mtrlData == null) {
                this.createMnMtrl(params);
            } else {
                // updateMnMtrl reads pmn_code and lpn_qty from the same row, so both are added to
                // the fetched line.
                mtrlData.setString("pmn_code", pmnCode);
                mtrlData.setNumeric("lpn_qty",lpnStock.getNumeric("lpn_qty"));
                this.updateMnMtrl(mtrlData);
            }
            // 2.5.wms_mn_other_by_lpn
            params.setObject("scan_lpn", lpnStock.getObject("lpn"));
            params.setObject("lpn", lpnStock.getObject("lpn"));
            // scan_lpn and lpn are both set before the check and save, and opt_src_type is taken
            // from aopt_src_type.
            wmsMnOtherByLpnService.checkBeforeSaveForSeqLpn(params);
            params.setInt("opt_src_type",params.getInt("aopt_src_type"));
            wmsMnOtherByLpnService.saveByLpnForSeqLpn(params);

            // 3.保存bs_log
            BsLogDto bsLogDto = new BsLogDto();
            // Event EVT_PCB00014 records the receipt, with the document code as ref_trx_code;
            // lpn_qty_bf carries the same value as lpn_qty.
            bsLogDto.getBody().setString("org_code", lpnStock.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_PCB00014");
            bsLogDto.getBody().setDate("evt_ate", curDate);
            bsLogDto.getBody().setString("evt_by", userCode);
            bsLogDto.getBody().setString("lpn_id", lpnStock.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", lpnStock.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", lpnStock.getString("mtrl_code"));
            bsLogDto.getBody().setNumeric("lpn_qty", lpnStock.getNumeric("lpn_qty"));
            bsLogDto.getBody().setNumeric("lpn_qty_bf", lpnStock.getNumeric("lpn_qty"));
            bsLogDto.getBody().setString("ref_trx_code", params.getString("pmn_code"));
            // The child row mirrors the pcb_mtrl_receive row inserted above, including its status
            // 0.
            DataRow otherMnLpnRow = bsLogDto.add("pcb_mtrl_receive");
            otherMnLpnRow.setObject("mtrl_receive_id", mtrlReceiveId);
            otherMnLpnRow.setObject("org_code", lpnStock.getObject("org_code"));
            otherMnLpnRow.setObject("lpn", lpnStock.getObject("lpn"));
            otherMnLpnRow.setObject("lpn_id", lpnStock.getObject("lpn_id"));
            otherMnLpnRow.setObject("mtrl_code", lpnStock.getObject("mtrl_code"));
            otherMnLpnRow.setObject("init_lqty", lpnStock.getObject("init_lqty"));
            otherMnLpnRow.setObject("lpn_qty", lpnStock.getObject("lpn_qty"));
            otherMnLpnRow.setObject("re_lpn_stat", reData.getObject("re_lpn_stat"));

            bsService.insertBsLog(bsLogDto);
        });
        // Returns the document code the lambda chose: either the reused code or a newly generated
        // one.
        return params.getString("pmn_code");
    }

    /**
     * 根据LPN回退处理
     *
     * @param inParam aorg_code + 组织 alpn_id+lpn_id
     */
    public void pcbLpnBackHandle(DataRow inParam) {
        // With PCB disabled the handler returns before any parameter check or query.
        boolean enablePcb = grantHelper.enablePcb();
        if (!enablePcb) {
            return;
        }
        // 1.校验参数
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "alpn_id"}, 3L);
        // Only org_code and lpn_id are required; they are unprefixed for the SQL binds below.
        inParam = BsUtils.removeColumnCodePrefixA(inParam,"org_code","lpn_id");
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();
        // The same user and server time stamp both tables updated below.
        Date currenDate = masterDaoHelper.getServerDateTime();
        // 2.查询pcb_mtrl_receive
        String reSql = "select mtrl_receive_id, re_lpn_stat, lpn_back_by, lpn_back_date \n" +
                "from pcb_mtrl_receive where org_code=:org_code and lpn_id=:lpn_id and re_lpn_stat in (0,3,4)";
        // Only receive rows in status 0, 3 or 4 are picked up, and selectOne takes a single row.
        DataRow reData = masterDaoHelper.selectOne(reSql, inParam);
        // 3.回退pcb_mtrl_receive
        if (reData != null) {
            // The old_ keys carry the values as read, alongside the new values, the same pairing
            // updateMnMtrl passes to updateTable.
            reData.setObject("old_mtrl_receive_id", reData.getObject("mtrl_receive_id"));
            reData.setObject("old_re_lpn_stat", reData.getObject("re_lpn_stat"));
            reData.setObject("old_lpn_back_by", reData.getObject("lpn_back_by"));
            reData.setObject("old_lpn_back_date", reData.getObject("lpn_back_date"));
            // Status 1 is excluded by the re-receive check, so after this update the LPN can be
            // received again.
            reData.setObject("re_lpn_stat", 1);
            reData.setObject("lpn_back_by", userCode);
            reData.setObject("lpn_back_date", currenDate);
            masterDaoHelper.updateTable("pcb_mtrl_receive", reData);
        }

        // 4.查询pcb_dev_lpn
        String topSql = "select top_lpn_stat, down_by, down_time, dev_lpn_id from pcb_dev_lpn where org_code=:org_code and lpn_id=:lpn_id and top_lpn_stat=0";
        // The receive row and the device-LPN row are handled independently, so either update can
        // happen without the other, or neither.
        DataRow topData = masterDaoHelper.selectOne(topSql, inParam);
        // 5.回退pcb_dev_lpn
        if (topData != null) {
            topData.setObject("old_top_lpn_stat", topData.getObject("top_lpn_stat"));
            topData.setObject("old_down_by", topData.getObject("down_by"));
            topData.setObject("old_down_time", topData.getObject("down_time"));
            topData.setObject("old_dev_lpn_id", topData.getObject("dev_lpn_id"));
            // Moves the open (status 0) device-LPN row to status 1, stamping down_by and down_date
            // with the current user and time.
            topData.setObject("top_lpn_stat", 1);
            topData.setObject("down_by", userCode);
            topData.setObject("down_date", currenDate);
            masterDaoHelper.updateTable("pcb_dev_lpn", topData);
        }
    }

    /**
     * 根据LPN用料处理
     *
     * @param inParam aorg_code + 组织 alpn_id+lpn_id
     */
    public void pcbLpnUseHandle(DataRow inParam) {
        // Performs the same steps as pcbLpnBackHandle: when PCB is enabled it sets open receive
        // rows and open pcb_dev_lpn rows to status 1.
        boolean enablePcb = grantHelper.enablePcb();
        if (!enablePcb) {
            return;
        }
        // 1.校验参数
        checkHelper.checkParams(inParam, new String[]{"aorg_code", "alpn_id"}, 3L);
        inParam = BsUtils.removeColumnCodePrefixA(inParam,"org_code","lpn_id");
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();
        Date currenDate = masterDaoHelper.getServerDateTime();
        // 2.查询pcb_mtrl_receive
        String reSql = "select mtrl_receive_id, re_lpn_stat, lpn_back_by, lpn_back_date \n" +
                "from pcb_mtrl_receive where org_code=:org_code and lpn_id=:lpn_id and re_lpn_stat in (0,3,4)";
        // Selects the same receive statuses 0, 3 and 4 as the back handler, so both handlers
        // release an LPN in the same cases.
        DataRow reData = masterDaoHelper.selectOne(reSql, inParam);
        // 3.回退pcb_mtrl_receive
        if (reData != null) {
            reData.setObject("old_mtrl_receive_id", reData.getObject("mtrl_receive_id"));
            reData.setObject("old_re_lpn_stat", reData.getObject("re_lpn_stat"));
            reData.setObject("old_lpn_back_by", reData.getObject("lpn_back_by"));
            reData.setObject("old_lpn_back_date", reData.getObject("lpn_back_date"));
            reData.setObject("re_lpn_stat", 1);
            reData.setObject("lpn_back_by", userCode);
            reData.setObject("lpn_back_date", currenDate);
            masterDaoHelper.updateTable("pcb_mtrl_receive", reData);
        }

        // 4.查询pcb_dev_lpn
        String topSql = "select top_lpn_stat, down_by, down_time, dev_lpn_id \n" +
                "from pcb_dev_lpn where org_code=:org_code and lpn_id=:lpn_id and top_lpn_stat=0";
        // Only device-LPN rows still at top_lpn_stat 0 are picked up and moved to 1.
        DataRow topData = masterDaoHelper.selectOne(topSql, inParam);
        // 5.回退pcb_dev_lpn
        if (topData != null) {
            topData.setObject("old_top_lpn_stat", topData.getObject("top_lpn_stat"));
            topData.setObject("old_down_by", topData.getObject("down_by"));
            topData.setObject("old_down_time", topData.getObject("down_time"));
            topData.setObject("old_dev_lpn_id", topData.getObject("dev_lpn_id"));
            topData.setObject("top_lpn_stat", 1);
            topData.setObject("down_by", userCode);
            topData.setObject("down_date", currenDate);
            masterDaoHelper.updateTable("pcb_dev_lpn", topData);
        }
    }

    /**
     * 更新杂发单物料
     *
     * @param mnMtrl 收集的杂发单物料数据
     */
    private void updateMnMtrl(DataRow mnMtrl) {
        // The key columns seq, mn_code, mtrl_code and org_code are copied from the existing line;
        // mn_code comes from the pmn_code key.
        DataRow updateData = new DataRowImpl();
        updateData.setObject("seq", mnMtrl.getObject("seq"));
        updateData.setObject("mn_code", mnMtrl.getObject("pmn_code"));
        updateData.setObject("mtrl_code", mnMtrl.getObject("mtrl_code"));
        updateData.setObject("org_code", mnMtrl.getObject("org_code"));
        // Each of the five quantities is increased by the LPN quantity; for example, nn_qty 100
        // plus lpn_qty 30 gives 130, and the same addition applies to tn_qty, both _s columns and
        // audit_uncmp_qty.
        updateData.setObject("nn_qty",NumberUtils.add(mnMtrl.getNumeric("nn_qty"),mnMtrl.getNumeric("lpn_qty")));
        updateData.setObject("tn_qty",NumberUtils.add(mnMtrl.getNumeric("tn_qty"),mnMtrl.getNumeric("lpn_qty")));
        updateData.setObject("nn_qty_s",NumberUtils.add(mnMtrl.getNumeric("nn_qty_s"),mnMtrl.getNumeric("lpn_qty")));
        updateData.setObject("tn_qty_s",NumberUtils.add(mnMtrl.getNumeric("tn_qty_s"),mnMtrl.getNumeric("lpn_qty")));
        updateData.setObject("audit_uncmp_qty",NumberUtils.add(mnMtrl.getNumeric("audit_uncmp_qty"),mnMtrl.getNumeric("lpn_qty")));
        // The old_ values hold the line as fetched before the addition.
        updateData.setObject("old_mn_code",mnMtrl.getObject("pmn_code"));
        updateData.setObject("old_mtrl_code",mnMtrl.getObject("mtrl_code"));
        updateData.setObject("old_seq",mnMtrl.getObject("seq"));
        updateData.setObject("old_org_code", mnMtrl.getObject("org_code"));
        updateData.setObject("old_nn_qty",mnMtrl.getObject("nn_qty"));
        updateData.setObject("old_tn_qty",mnMtrl.getObject("tn_qty"));
        updateData.setObject("old_nn_qty_s",mnMtrl.getObject("nn_qty_s"));
        updateData.setObject("old_tn_qty_s",mnMtrl.getObject("tn_qty_s"));
        updateData.setObject("old_audit_uncmp_qty",mnMtrl.getObject("audit_uncmp_qty"));
        masterDaoHelper.updateTable("bs_mn_mtrl", updateData);
    }

    /**
     * 创建杂发单物料
     *
     * @param params 收集的杂发单物料数据
     */
    private void createMnMtrl(DataRow params) {
        DataRow mnData = new DataRowImpl();
        // The descending order puts the highest seq first, and selectOne takes it: a document
        // whose last line is 3 gets seq 4, and an empty document gets 1.
        String mnSql = "select seq from bs_mn_mtrl where org_code=:org_code and mn_code=:pmn_code order by seq desc";
        DataRow seqData = masterDaoHelper.selectOne(mnSql, params);
        long seq = 1;
        if (seqData != null){
            seq = seqData.getLong("seq") + 1;
        }
        mnData.setObject("org_code",params.getObject("org_code"));
        mnData.setObject("mn_code",params.getObject("pmn_code"));
        mnData.setObject("seq",seq);
        mnData.setObject("mn_src_type",1);
        mnData.setObject("mtrl_code",params.getObject("mtrl_code"));
        // A new line starts every quantity column, including audit_uncmp_qty, at the scanned LPN's
        // quantity.
        mnData.setObject("nn_qty",params.getObject("lpn_qty"));
        mnData.setObject("tn_qty",params.getObject("lpn_qty"));
        mnData.setObject("nn_qty_s",params.getObject("lpn_qty"));
        mnData.setObject("tn_qty_s",params.getObject("lpn_qty"));
        // The line is marked as its own main item, with main_code equal to mtrl_code.
        mnData.setObject("is_main","y");
        mnData.setObject("main_code",params.getObject("mtrl_code"));
        mnData.setObject("audit_uncmp_qty",params.getObject("lpn_qty"));
        masterDaoHelper.insertTable("bs_mn_mtrl", mnData);
    }

    /**
     * 创建杂发单存储
     *
     * @param params 收集的杂发单存储数据
     */
    private void createMnStore(DataRow params) {
        // Links the document to the store of the scanned LPN; only org_code, mn_code and
        // store_code are written.
        DataRow sData = new DataRowImpl();
        sData.setObject("org_code",params.getObject("org_code"));
        sData.setObject("mn_code",params.getObject("pmn_code"));
        sData.setObject("store_code",params.getObject("store_code"));
        masterDaoHelper.insertTable("bs_mn_store", sData);
    }

    /**
     * 创建杂发单
     *
     * @param params 收集的杂发单数据
     * @return 杂发单code
     */
    private String createMnMaster(DataRow params) {
        // The code comes from numbering rule WMS_PMN_CODE; dn_rule_code is left set on the
        // caller's params.
        params.setString("dn_rule_code", "WMS_PMN_CODE");
        String pmnCode = bsService.createCode(params);
        Date currentDate = masterDaoHelper.getServerDateTime();
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();
        DataRow mnData = new DataRowImpl();
        mnData.setObject("org_code",params.getObject("org_code"));
        mnData.setObject("pmn_code",pmnCode);
        // The new document gets pmn_type 2 and pmn_audit_stat 2, the same values the save query
        // uses to accept an existing code, so later scans that pass this code reuse it.
        mnData.setObject("pmn_type",2);
        mnData.setObject("ref_pmn_date",currentDate);
        mnData.setObject("fl_rule",3);
        mnData.setObject("pmn_audit_stat",2);
        // Posting and audit are both stamped with the current user and server time, so the
        // document is created already audited.
        mnData.setObject("post_by",userCode);
        mnData.setObject("post_date",currentDate);
        mnData.setObject("audit_by",userCode);
        mnData.setObject("audit_date",currentDate);
        mnData.setObject("pmn_src_type",2);
        masterDaoHelper.insertTable("wms_mn",mnData);
        return pmnCode;
    }
}
