/*
 * Validates production-line LPNs one scan at a time and then merges them into a single master LPN
 * in one transaction. The client keeps the growing scan_lpn_list. checkLpn resolves a scanned
 * code, runs stock, material, MN, work order and location checks, then appends an enriched
 * bs_mn_lpn row. checkMerge requires two to five rows. insertDb folds every earlier row into the
 * last scanned one, updating stock, MN and mix tables, writing ims and bs logs and removing
 * pre-load records, so the last list entry must be the intended master.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 在线LPN 合批
 */
public class MesOnlineLpnMergeService extends BaseService {

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService; //条码解析服务;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;//组织参数
    @Autowired
    private BsPhasePrmService bsPhasePrmService;// 期别参数
    @Autowired
    private BsLpnStockService bsLpnStockService;//lpn实际库存服务
    @Autowired
    protected WmsMsdManageService wmsMsdManageService;// MSD管理服务
    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Called at the end of insertDb to remove the pre-load record of each merged LPN.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;
    /**
     * Used only to detect pack LPNs, which are refused before any stock lookup.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Looks up the control code quoted when a scanned LPN is flagged is_rc.
     */
    @Autowired
    private BsRcService bsRcService;


    /**
     * @discription 合批扫码校验
     */
    public void checkLpn(DataRow params) {
        // 获取参数
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // Both values are read through checkHelper with level 3, so a missing value fails before
        // any lookup; scan_lpn is the raw scanned code, not yet the LPN.
        String scanLpn = checkHelper.checkParamsAndGetValue(params, "scan_lpn", 3L, String.class);

        // 获取扫码值
        DataTable scanLpnTable = new DataTable();
        // On the first scan there is no list yet, so an empty table is used and every comparison
        // with the first scanned row below is skipped.
        if (params.exists("scan_lpn_list")){
            scanLpnTable = params.getObject("scan_lpn_list", DataTable.class);
        }

        // 获取LPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code",orgCode);
        strategyDataRow.setString("lpn_qrcode",scanLpn);
        // The scanned QR content is resolved to the LPN by the code parser, and the result is
        // written back to params so the caller sees which LPN was used.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn",lpn);

        // Checked first: a list already holding five rows means this scan would make six, which
        // matches the upper bound of five in checkMerge.
        boolean lpnCountBool = scanLpnTable.size() >= 5;
        BusinessAssertion.isFalse(lpnCountBool,messageHelper.getAsFormat("mes.msg.0435"));

        // Pack LPNs are always refused; the message names lpn_type value 2 through the column map.
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if(packLpn){
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt"
                    ,messageHelper.get("column.lpn"),lpn,messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type",2));
            throw new BusinessException(messages);
        }

        // 1.2、校验单据实际库存属性
        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code",params.getString("org_code"));
        checkLpnParams.setString("lpn",lpn);
        // The check type is passed unchanged to the stock attribute check; the returned stock row
        // supplies org_code, lpn_id and init_lqty used later.
        checkLpnParams.setLong("check_type",288971068417L);
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);

        // 1.3、校验MSD有效期
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code",lpnStockRow.getString("org_code"));
        checkParams.setString("alpn_id",lpnStockRow.getString("lpn_id"));
        // Refuses the LPN when its MSD validity has run out, using the stock row's org and id
        // rather than the request values.
        wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);

        // 1.4、校验物料
        DataRow bsMtrl = getBsMtrl(lpnStockRow);

        // 1.5、屏蔽线边仓特殊物料
        boolean spclBool = 2 == bsMtrl.getInt("mtrl_spcl") || 3 == bsMtrl.getInt("mtrl_spcl");
        // mtrl_spcl values 2 and 3 are both refused; the displayed name is looked up for the
        // actual value.
        String mtrlSpclValueName = columnMapHelper.getColumnValueName("mtrl_spcl",bsMtrl.getInt("mtrl_spcl"));
        BusinessAssertion.isFalse(spclBool,messageHelper.getAsFormat("mes.msg.0753",lpn,bsMtrl.getString("mtrl_code"),mtrlSpclValueName));

        // 1.6、判断是否为常规物料，禁止MSD物料
        boolean isMsd = "y".equals(bsMtrl.getString("is_msd"));
        BusinessAssertion.isFalse(isMsd,messageHelper.getAsFormat("mes.msg.0754",lpn,bsMtrl.getString("mtrl_code")));

        // 1.7、校验LPN是否重复扫描
        boolean flag = scanLpnTable.stream().anyMatch(row -> lpn.equals(row.getString("lpn")));
        // Duplicates are found by comparing the resolved lpn with the lpn column of rows already
        // in the list, so the same label scanned in a different QR form is still caught.
        BusinessAssertion.isFalse(flag,messageHelper.getAsFormat("mes.msg.0436",lpn));

        // 1.8、校验mn是否存在
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code",lpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id",lpnStockRow.getString("lpn_id"));
        // The last MN record of the LPN becomes dsMnLpn, the row that is checked, enriched and
        // finally appended; without it the scan fails here.
        DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(dsMnLpn == null,messageHelper.getAsFormat("mes.msg.0411",lpn));

        String sqlMo = "select org_code,cust_code,prod_code,mo_code from bs_mo where mo_code = :mn_code";
        // dsMnLpn is the bind source, so its mn_code is matched against bs_mo.mo_code.
        DataRow bsMo = masterDaoHelper.selectOne(sqlMo, dsMnLpn);
        BusinessAssertion.isFalse(bsMo == null,messageHelper.getAsFormat("mes.msg.0756",dsMnLpn.getString("mn_code")));

        // 需管控的LPN不允许合批
        if("y".equals(dsMnLpn.getString("is_rc"))){
            // Any LPN flagged is_rc always ends in an exception; the message quotes the control
            // code when one is found for its material, customer, product and order, and is generic
            // otherwise.
            DataRow rcParams = new DataRowImpl();
            rcParams.setString("aorg_code",orgCode);
            rcParams.setString("amtrl_code",dsMnLpn.getString("mtrl_code"));
            rcParams.setString("alpn_id",dsMnLpn.getString("lpn_id"));
            rcParams.setString("acust_code",bsMo.getString("cust_code"));
            rcParams.setString("aprod_code",bsMo.getString("prod_code"));
            rcParams.setString("amo_code",bsMo.getString("mo_code"));
            DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcParams);
            String msg = null;
            if(rcRow.existsAndNotEmpty("rc_code")){
                msg = messageHelper.getAsFormat("smt.msg.0218",lpn,rcRow.getString("rc_code"));
            }else {
                msg = messageHelper.getAsFormat("bs.msg.0480",messageHelper.get("column.lpn"),lpn);
            }
            throw new BusinessException(msg);
        }

        // Only MN records with mn_src_type 2 pass, and the order that owns the MN must belong to
        // the requesting org.
        boolean srcTypeBool = dsMnLpn.getInt("mn_src_type") == 2;
        BusinessAssertion.isTrue(srcTypeBool, checkHelper.getColumnStatNotOptMsg(dsMnLpn,"lpn","mn_src_type"));

        boolean orgCodeBool = orgCode.equals(bsMo.getString("org_code"));
        BusinessAssertion.isTrue(orgCodeBool,messageHelper.getAsFormat("mes.msg.0437",lpn,dsMnLpn.getString("mn_code"),bsMo.getString("org_code")));

        // 1.10、MN是否可审核
        bsService.bsCheckPlAuthByMo(bsMo);

        // The order is read again joined with its phase to get phase_type and phase_code; a
        // missing order makes bsMoRow null, which skips the phase-based checks that test for null.
        String sqlPhase = "select bs_mo.*,bs_phase.phase_type from bs_mo \n" +
                "  left join bs_phase on bs_mo.phase_code = bs_phase.phase_code and bs_mo.org_code = bs_phase.org_code \n" +
                "  where bs_mo.org_code = :org_code and bs_mo.mo_code = :mn_code";
        DataRow bsMoRow = masterDaoHelper.selectOne(sqlPhase, dsMnLpn);


        // 1.11、校验 MN是否一致
        if (scanLpnTable.size() > 0) {
            // Every later scan is compared with the first list entry: material and MN code must
            // both match, so all merged LPNs share one material and one MN. Only the first scan is
            // checked against phase_type 3.
            DataRow firstScanLpn = scanLpnTable.get(0);

            boolean mtrlCodeBool = firstScanLpn.getString("mtrl_code").equals(dsMnLpn.getString("mtrl_code"));
            BusinessAssertion.isTrue(mtrlCodeBool,messageHelper.getAsFormat("mes.msg.0438",lpn,dsMnLpn.getString("mtrl_code")));

            boolean mnCodeBool = firstScanLpn.getString("mn_code").equals(dsMnLpn.getString("mn_code"));
            BusinessAssertion.isTrue(mnCodeBool,messageHelper.getAsFormat("mes.msg.0439",lpn,dsMnLpn.getString("mn_code")));

        } else if (bsMoRow != null) {
            boolean phaseTypeBool = bsMoRow.getInt("phase_type") == 3;
            BusinessAssertion.isFalse(phaseTypeBool,messageHelper.getAsFormat("mes.msg.0412"
                    ,lpn,bsMoRow.getString("mo_code")
                    ,columnMapHelper.getColumnValueName("phase_type",bsMoRow.getInt("phase_type"))));
        }
        // 1.12、校验原MN状态
        boolean lpnMpStatBool = dsMnLpn.getInt("lpn_mp_stat") == 1;
        // lpn_mp_stat must be 1; a row that was merged earlier carries 3 and cannot be scanned
        // again.
        BusinessAssertion.isTrue(lpnMpStatBool,checkHelper.getColumnStatNotOptMsg(dsMnLpn,"lpn","lpn_mp_stat"));


        // 1.13、校验剩余数量 是否为0
        boolean remainQtyBool = NumberUtils.lessEqual(dsMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO);
        // A remaining quantity of zero or less is refused, so 0 fails while 0.5 passes.
        BusinessAssertion.isFalse(remainQtyBool,messageHelper.getAsFormat("mes.msg.0440",lpn));

        if (bsMoRow != null) {
            // 1.14、校验工单投产情况
            boolean rcvBool = bsMoRow.getInt("rcv_type") != 0 && "n".equals(dsMnLpn.getString("is_rcv"));
            // Applies only when the order's rcv_type is not 0; then an MN row with is_rcv "n" is
            // refused.
            BusinessAssertion.isFalse(rcvBool,messageHelper.getAsFormat("mes.msg.0441",lpn));

        }
        // 1.15、校验是否绑定
        boolean isBindBool = "y".equals(dsMnLpn.getString("is_bind"));
        // A bound LPN is refused, and its feeder_code is shown in the message.
        BusinessAssertion.isFalse(isBindBool,messageHelper.getAsFormat("mes.msg.0442",lpn,dsMnLpn.getString("feeder_code")));

        if (scanLpnTable.size() > 0){
            DataRow firstScanLpn = scanLpnTable.get(0);
            // Phase parameter mesp0008 equal to 1 turns on the location match against the first
            // scanned row.
            boolean mesp0008 = bsPhasePrmService.getInt(dsMnLpn.getString("org_code"), bsMoRow.getString("phase_code"), "mesp0008", false) == 1;
            if (mesp0008) {
                //校验原MN与首MN的TP、Track、站位、位置是否一致
                StringBuilder scanBuilder = new StringBuilder();
                // The four location fields are joined without separators and compared as strings,
                // so W1, D1, P1, S1 must give the same "W1D1P1S1" as the first row; a null field
                // appends as "null".
                scanBuilder.append(firstScanLpn.getString("wp_code"))
                        .append(firstScanLpn.getString("dev_code"))
                        .append(firstScanLpn.getString("pos_code"))
                        .append(firstScanLpn.getString("sub_code"));
                String wpCode = dsMnLpn.getString("wp_code");
                String devCode = dsMnLpn.getString("dev_code");
                String posCode = dsMnLpn.getString("pos_code");
                String subCode = dsMnLpn.getString("sub_code");
                StringBuffer mnBuilder = new StringBuffer();
                mnBuilder.append(wpCode)
                        .append(devCode)
                        .append(posCode)
                        .append(subCode);
                boolean isSameLocation = StringUtils.equals(scanBuilder.toString(), mnBuilder.toString());
                if (!isSameLocation) {
                    // The message depends on phase_type: for 2 it lists device, position and sub
                    // code, otherwise only the work position.
                    if (2 == bsMoRow.getInt("phase_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0757", lpn, devCode, posCode, subCode));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0758", lpn, wpCode));
                    }
                }
            }

            boolean skuCodeBool = dsMnLpn.getString("sku_code").equals(firstScanLpn.getString("sku_code"));
            BusinessAssertion.isTrue(skuCodeBool,messageHelper.getAsFormat("mes.msg.0444",lpn));
            // olQtyBool holds when this LPN's stock init_lqty equals its MN remain_qty,
            // firstQtyBool the same for the first row using the init_lqty stored when it was
            // appended. The scan fails only when both hold: 100/100 on both rows fails, 100/80 on
            // either row passes.
            boolean olQtyBool = NumberUtils.equal(lpnStockRow.getNumeric("init_lqty"), dsMnLpn.getNumeric("remain_qty"));
            boolean firstQtyBool = NumberUtils.equal(firstScanLpn.getNumeric("init_lqty"), firstScanLpn.getNumeric("remain_qty"));
            // 1.24、校验LPN是否存在未合批记录
            BusinessAssertion.isFalse(olQtyBool && firstQtyBool,messageHelper.getAsFormat("mes.msg.0446",lpn));
        }
        // An MN whose mn_inc already appears in bs_mn_sn_tree cannot be merged.
        String sql = "select 1 from bs_mn_sn_tree where mn_inc = :mn_inc";
        Boolean hasData = masterDaoHelper.hasData(sql, dsMnLpn);
        BusinessAssertion.isFalse(hasData,messageHelper.getAsFormat("mes.msg.0443",lpn));


        // The row gets the stock init_lqty, needed by the quantity check on later scans, and the
        // phase code; its three date columns are removed before it goes into the list.
        dsMnLpn.setObject("init_lqty",lpnStockRow.getNumeric("init_lqty"));
        dsMnLpn.setObject("phase_code",bsMoRow.getString("phase_code"));
        dsMnLpn.remove("created_date");
        dsMnLpn.remove("mn_out_date");
        dsMnLpn.remove("updated_date");
        // The cast requires the MN lookup to return a DataRowImpl. Appending at the end is what
        // makes the latest scan the master in insertDb, and the list is put back into params for
        // the next scan.
        scanLpnTable.add((DataRowImpl) dsMnLpn);
        params.setObject("scan_lpn_list",scanLpnTable);

    }


    /**
     * Loads the material for the row's org and mtrl_code through checkHelper.checkData with model
     * bs_mtrl and check type 1; the result feeds the mtrl_spcl and is_msd checks.
     */
    public DataRow getBsMtrl(DataRow dsMnLpn) {
        DataRow checkDataRow = DataRowImpl.create();
        checkDataRow.setString("model_code","bs_mtrl");
        checkDataRow.setString("org_code",dsMnLpn.getString("org_code"));
        checkDataRow.setString("mtrl_code",dsMnLpn.getString("mtrl_code"));
        checkDataRow.setLong("check_type",1L);
        return checkHelper.checkData(checkDataRow);
    }


    /**
     * 功能：校验合批之前的数据
     */
    public void checkMerge(DataRow params) {
        // A missing or empty list gives the same "please scan" message, a single row fails with
        // its own message and more than five rows fail as in checkLpn, so a merge always has two
        // to five rows.
        boolean scanLpnList = params.exists("scan_lpn_list");
        BusinessAssertion.isTrue(scanLpnList,messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")));
        DataTable scanLpnTable = params.getObject("scan_lpn_list", DataTable.class);
        BusinessAssertion.isFalse(scanLpnTable.size() == 0,messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")));
        BusinessAssertion.isFalse(scanLpnTable.size() < 2,messageHelper.getAsFormat("mes.msg.0449"));
        BusinessAssertion.isFalse(scanLpnTable.size() > 5,messageHelper.getAsFormat("mes.msg.0435"));
    }

    @MasterTransactional
    public void insertDb(DataRow params) {
        // Server time and user are read once, so every source row gets the same bk_date and bk_by.
        Date now = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();
        DataTable scanLpnTable = params.getObject("scan_lpn_list", DataTable.class);
        // The master is the last list entry; rows are matched to it by lpn string, and every other
        // row is a source being consumed.
        DataRow lastScanLpn = scanLpnTable.get(scanLpnTable.size() - 1);
        // 遍历主LPN 做SL的预上料解绑
        for (DataRow row : scanLpnTable.getRows()) {
            //  2、将原来的 LPN实际库存修改为已用光
            DataRow lpnStockParam = DataRowImpl.create();
            lpnStockParam.setString("lpn_id",row.getString("lpn_id"));
            lpnStockParam.setString("org_code",row.getString("org_code"));
            lpnStockParam.setLong("check_type",1L);
            lpnStockParam.setString("model_code","bs_lpn_stock");
            DataRow lpnStockRow = checkHelper.checkData(lpnStockParam);

            // lastLpnBool switches every column below between keeping the master's values and
            // closing out a source row.
            boolean lastLpnBool = lastScanLpn.getString("lpn").equals(row.getString("lpn"));
            if (!lastLpnBool) {
                // Source LPNs only: the stock row is marked used up, with its current is_useup and
                // lpn_id passed as old_ values, and the change is logged by lpn.
                DataRow updateLpnStock = DataRowImpl.create();
                updateLpnStock.setObject("is_useup","y");
                updateLpnStock.setObject("old_is_useup",lpnStockRow.getString("is_useup"));
                updateLpnStock.setObject("old_lpn_id",lpnStockRow.getString("lpn_id"));
                masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStock);
                //日志中添加一条数据
                insertLog(lpnStockRow,updateLpnStock,null, new String[]{"lpn"});
            }
            DataRow updateMnLpn = DataRowImpl.create();
            // Total remaining quantity of all scanned rows, recomputed on every pass. With remains
            // 10, 20 and master 30 the total is 60; the master's lpn_init_qty grows by 60 - 30 =
            // 30 and its remain_qty becomes 60, while source rows keep their init quantity.
            BigDecimal remainQty = scanLpnTable.stream().map(scanRow -> scanRow.getNumeric("remain_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal newLpnInitQty = NumberUtils.add(row.getNumeric("lpn_init_qty"),NumberUtils.subtract(remainQty,lastScanLpn.getNumeric("remain_qty")));
            // 主LPN初始数量加上其余合批LPN的剩余数量 / 被合批的LPN初始数量不变
            updateMnLpn.setObject("lpn_init_qty",lastLpnBool ? newLpnInitQty : row.getObject("lpn_init_qty"));
            // Source rows get status 3, bk_type 4, remain_qty 0, bk_qty plus their remaining
            // quantity (bk 5 and remain 10 give 15), lbk_qty equal to that remaining quantity, and
            // the current user and time; the master keeps its own values here.
            updateMnLpn.setObject("lpn_mp_stat",lastLpnBool ? row.getObject("lpn_mp_stat") : 3);// 3：合批
            updateMnLpn.setObject("bk_qty",lastLpnBool ? row.getObject("bk_qty") : NumberUtils.add(row.getNumeric("bk_qty"),row.getNumeric("remain_qty")));
            updateMnLpn.setObject("bk_by",lastLpnBool ? row.getObject("bk_by") : userCode);
            updateMnLpn.setObject("bk_date",lastLpnBool ? row.getObject("bk_date") : now);
            updateMnLpn.setObject("lbk_qty",lastLpnBool ? row.getObject("lbk_qty") : row.getObject("remain_qty"));// 最后回收数量 = 剩余数量
            updateMnLpn.setObject("bk_type",lastLpnBool ? row.getObject("bk_type") : 4);// 4：合批
            updateMnLpn.setObject("remain_qty",lastLpnBool ? remainQty : BigDecimal.ZERO);// 剩余数量 = 所有扫描LPN的remain_qty之和
            // Every current value, including mn_inc, is also passed with an old_ prefix beside the
            // new values, both to the bs_mn_lpn update and to the log.
            updateMnLpn.setObject("old_lpn_init_qty",row.getObject("lpn_init_qty"));
            updateMnLpn.setObject("old_lpn_mp_stat",row.getObject("lpn_mp_stat"));
            updateMnLpn.setObject("old_bk_qty",row.getObject("bk_qty"));
            updateMnLpn.setObject("old_bk_by",row.getObject("bk_by"));
            updateMnLpn.setObject("old_bk_date",row.getObject("bk_date"));
            updateMnLpn.setObject("old_lbk_qty",row.getObject("lbk_qty"));
            updateMnLpn.setObject("old_bk_type",row.getObject("bk_type"));
            updateMnLpn.setObject("old_remain_qty",row.getObject("remain_qty"));
            updateMnLpn.setObject("old_mn_inc",row.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn",updateMnLpn);

            insertLog(row,updateMnLpn,null, new String[]{"lpn"});

            // Mix records under this row's mn_inc are read before any change; the same result
            // feeds the re-pointing below and the already-mixed quantity of a new record.
            String sql = "select * from mes_mo_lpn_mix where mn_inc = :mn_inc";
            DataTable dataTable = masterDaoHelper.select(sql, row);
            // A source LPN that was itself a merge master hands its child records to the new
            // master: each gets the master's mn_inc and a fresh mix_seq from autoSeq, queried per
            // record.
            if(!lastLpnBool && dataTable.isNotEmpty()){
                // 更新所有子LPN层
                dataTable.forEach(mixRow -> {
                    DataRow updateLpnMin = DataRowImpl.create();
                    Object mixSeq = autoSeq(lastScanLpn.getObject("mn_inc"));
                    updateLpnMin.setObject("mix_seq",mixSeq);
                    updateLpnMin.setObject("mn_inc",lastScanLpn.getObject("mn_inc"));
                    updateLpnMin.setObject("old_mn_inc",mixRow.getObject("mn_inc"));
                    updateLpnMin.setObject("old_sub_mn_inc",mixRow.getObject("sub_mn_inc"));
                    updateLpnMin.setObject("old_lpnmix_id",mixRow.getObject("lpnmix_id"));
                    updateLpnMin.setObject("old_mix_seq",mixRow.getObject("mix_seq"));
                    masterDaoHelper.updateTable("mes_mo_lpn_mix",updateLpnMin);
                });
            }

            sql = "select 1 from mes_mo_lpn_mix where mn_inc = :mn_inc";
            // The check runs again after the re-pointing above, so it reflects those updates; a
            // source row with no records under its mn_inc then gets a new child record, and the
            // master never gets one for itself.
            boolean hasData = masterDaoHelper.hasData(sql, row);
            if (!lastLpnBool && !hasData){
                // 3、新增一条子LPN 合批记录
                DataRow insertLpnMin = DataRowImpl.create();
                insertLpnMin.setObject("lpnmix_id",uuidHelper.next());
                insertLpnMin.setObject("mn_inc",lastScanLpn.getObject("mn_inc"));
                insertLpnMin.setObject("sub_mn_inc",row.getObject("mn_inc"));
                insertLpnMin.setObject("org_code",row.getObject("org_code"));
                insertLpnMin.setObject("mo_code",row.getObject("mn_code"));
                Object mixSeq = autoSeq(lastScanLpn.getObject("mn_inc"));
                insertLpnMin.setObject("mix_seq",mixSeq);
                insertLpnMin.setObject("sub_lpn_id",row.getObject("lpn_id"));
                BigDecimal rowRemainQty = row.getNumeric("remain_qty");
                // Mix quantity is this row's remain_qty minus the mix_qty of the records read
                // earlier, floored at zero: remain 50 with 20 and 10 already mixed gives 20,
                // remain 25 with 30 mixed gives 0. Used and loss start at zero.
                BigDecimal oldMixQty = dataTable.stream().map(mixQtyRow -> mixQtyRow.getNumeric("mix_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal subtract = NumberUtils.subtract(rowRemainQty, oldMixQty);
                BigDecimal qty = NumberUtils.less(subtract, BigDecimal.ZERO) ? BigDecimal.ZERO : subtract;
                insertLpnMin.setObject("mix_qty",qty);// 合批数量 = remain_qty  -  已合批数量
                insertLpnMin.setObject("used_qty",BigDecimal.ZERO);
                insertLpnMin.setObject("loss_qty",BigDecimal.ZERO);
                insertLpnMin.setObject("remain_qty",qty); // 剩余数量 = remain_qty  -  已合批数量
                masterDaoHelper.insertTable("mes_mo_lpn_mix",insertLpnMin);
            }

            // 步骤4 == 当前LPN合批记录写入bs_log中
            BsLogDto bsLogDto = new BsLogDto();
            // One bs_log entry with event EVT_MES00008 per scanned row, holding remain_qty before
            // and after and naming the master in the remark.
            bsLogDto.getBody().setObject("org_code",row.getString("org_code"));
            bsLogDto.getBody().setObject("evt_code","EVT_MES00008");
            bsLogDto.getBody().setObject("lpn_qty",updateMnLpn.getObject("remain_qty"));
            bsLogDto.getBody().setObject("lpn_qty_bf",row.getObject("remain_qty"));
            bsLogDto.getBody().setObject("lpn_id",row.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn",row.getObject("lpn"));
            bsLogDto.getBody().setObject("mtrl_code",row.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("mo_code",row.getObject("mn_code"));
            bsLogDto.getBody().setObject("remark",messageHelper.getAsFormat("mes.msg.0452",lastScanLpn.getString("lpn")));
           // 添加日志的 明细表 操作数据
            if (!lastLpnBool){
                DataRow stockRow = bsLogDto.add("bs_lpn_stock");
                stockRow.setObject("is_useup","y");
                stockRow.setObject("old_is_useup",lpnStockRow.getString("is_useup"));
            }
            DataRow mnLpnRow = bsLogDto.add("bs_mn_lpn");
            // Source rows log every MN change except init quantity, mn_inc and update audit
            // columns; the master logs only init quantity, bk_type and remain_qty with their old
            // values.
            if (!lastLpnBool){
                mnLpnRow.addAll(updateMnLpn);
                mnLpnRow.remove("lpn_init_qty");
                mnLpnRow.remove("old_lpn_init_qty");
                mnLpnRow.remove("old_mn_inc");
                mnLpnRow.remove("update_by");
                mnLpnRow.remove("update_date");
            } else {
                mnLpnRow.setObject("lpn_init_qty",updateMnLpn.getObject("lpn_init_qty"));
                mnLpnRow.setObject("bk_type",updateMnLpn.getObject("bk_type"));
                mnLpnRow.setObject("remain_qty",updateMnLpn.getObject("remain_qty"));
                mnLpnRow.setObject("old_lpn_init_qty",updateMnLpn.getObject("old_lpn_init_qty"));
                mnLpnRow.setObject("old_bk_type",updateMnLpn.getObject("old_bk_type"));
                mnLpnRow.setObject("old_remain_qty",updateMnLpn.getObject("old_remain_qty"));
            }
            bsService.insertBsLog(bsLogDto);

            // 5-通知更新预上料状态 ,扫码信息
            DataRow slParams = DataRowImpl.create();
            // Every scanned LPN, the master included, has its pre-load record for its order
            // removed with remove_tag 0.
            slParams.setObject("aorg_code",row.getObject("org_code"));
            slParams.setObject("amo_code",row.getObject("mn_code"));
            slParams.setObject("remove_tag",0);
            slParams.setObject("alpn_id",row.getObject("lpn_id"));
            slParams.setObject("aremark",messageHelper.getAsFormat("mes.msg.0733",row.getString("lpn")));
            smtRelieveCommonService.smtRemovePreSL(slParams);
        }


    }

    /**
     * Writes an ims log of type "m" whose data is the whole update row and whose doc_code comes
     * from the given columns of the source row, here always lpn; every caller here passes a null
     * remark.
     */
    public void insertLog(DataRow dataRow,DataRow updateParams,String remark,String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type","m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    // 获取下一个合批序号
    private Object autoSeq(Object mnInc){
        // Returns max(mix_seq)+1 for the mn_inc, or 1 when it has no mix records yet, so existing
        // 1, 2 and 4 give 5. The table is queried on every call rather than a counter being kept.
        DataRow dtParam =  DataRowImpl.create();
        dtParam.setObject("mn_inc", mnInc);
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(mix_seq)+1 is null then 1 else max(mix_seq)+1 \n" +
                "end mix_seq \n" +
                "from \n" +
                "mes_mo_lpn_mix \n" +
                "where \n" +
                "mn_inc = :mn_inc";
        DataRow seqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
        return seqRow.getObject("mix_seq");

    }
}
