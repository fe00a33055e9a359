/*
 * Receives a whole box (an LPN holding inner LPN rows) against an RO, with separate check steps
 * and a save step. The check steps run as checkBeforeSave orders them and share one params
 * DataRow: checkStepSelectRoCode stores the header as wms_ro_hd, the material step checks the
 * selected wms_ro_mtrl_dt_table, and checkStepScanLpn resolves the QR code to the box and puts the
 * quantity totals in params. saveByBox then registers the box and marks its inner rows received.
 * It spreads their lpn_qty over the material rows, links the outer package, and updates the header
 * status. Depending on strategy it also creates or extends a store confirmation.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsMtrlSkuService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.sup.SupCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no state of its own beyond injected services; every method reads keys that earlier steps
 * left in the caller's params row and writes keys that later steps read.
 */
public class WmsRoByBoxService extends BaseService {

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsRoTypePrmService wmsRoTypePrmService;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private BsRcService bsRcService;

    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    @Autowired
    private WmsRoCheckService wmsRoCheckService;

    @Autowired
    private BsMtrlSkuService bsMtrlSkuService;

    /**
     * Many per-LPN checks and writes are delegated here, so box receiving follows the same rules
     * as receiving one LPN at a time.
     */
    @Autowired
    private WmsRoByLpnService wmsRoByLpnService;

    @Autowired
    private SupCommonService supCommonService;


    /**
     * xcx_rt更新LPN和RO代收信息接口
     *
     * @param params org_code; ro_code; lpn必填
     */
    @MasterTransactional
    public void saveByBox(DataRow params) {
        // Box receiving is mode 3 throughout this class, matching the scan_mode 3 written to
        // wms_ro_lpn_dt further down this save.
        params.setObject("menu_scan_model", 3);
        //按箱收货新增箱包到bs_lpn_reg
        this.addBsLpnRegForBoxOne(params);
        // Defaults to an empty string so the box detail and the pack tree get "" rather than null
        // when no outer package was scanned.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        //生成一条自定义箱消息
        wmsRoByLpnService.addWmsRoBoxDtOne(params, extLpn, extLpn);
        // Must run before updateWmsRoHdRoStatAndScfm: it marks the inner rows received, moves
        // their quantities into wms_ro_mtrl_dt and leaves update_wms_ro_lpn_dt in params, which
        // the confirmation step iterates.
        this.updateWmsRoLpnDtListAndOther(params);
        //生成箱包树状联系
        this.addBsLpnTreeListByLpn(params);
        // Runs after the material rows were written, so its status queries see the new ac_qty and
        // mtrl_ro_stat values.
        this.updateWmsRoHdRoStatAndScfm(params);
        checkHelper.checkCustomInterfaceCall(() -> {
            // ro_menu_src is defaulted to 3 only when the caller has not set one.
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 3);
            }
            wmsServiceIntercept.wmsSaveDataForRoApi(params);
        });
    }


    /**
     * xcx_rt箱品收货保存前校验
     */
    public void checkBeforeSave(DataRow params) {
        // Order matters: this step stores wms_ro_hd and ro0002, which the material step and the
        // LPN step read from params.
        this.checkStepSelectRoCode(params);
        this.checkStepSelectMtrlTable(params);
        if(params.existsAndNotEmpty("rma_code")){
            this.checkStepScanRmaCode(params);
        }
        // The outer package is checked here when given, and checkStepScanMtrlCode checks it again
        // with check_mtrl_code set.
        if(params.existsAndNotEmpty("ext_lpn")){
            this.checkStepScanExtLpn(params);
        }
        // Last, because it relies on wms_ro_mtrl_dt_table and wms_ro_hd placed in params by the
        // earlier steps.
        this.checkStepScanLpn(params);
    }

    /**
     * Decides success flags and header status after a save, then, for strategy ro0002 or ro0015
     * equal to 2, books the received box into an unconfirmed store confirmation and may push it on
     * to QC or storage.
     */
    public void updateWmsRoHdRoStatAndScfm(DataRow params) {
        DataRow selParams = DataRowImpl.create();
        // mtrl_code is copied too, because the confirmation header lookup below filters on it.
        BsUtils.copyNotBlankValue(params, selParams, "org_code", "ro_code", "mtrl_code");

        // mtrl_ro_stat 1 marks a material row with quantity still to receive; updateWmsRoMtrlDtOne
        // sets 2 once a row's ac_qty reaches its limit.
        String sql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_ro_stat =1";
        if (masterDaoHelper.hasData(sql, selParams)) {
            // Open rows remain; lpn_ro_success is flagged only when none of them belongs to a
            // material whose bs_mtrl.mg_type is 1.
            StringBuilder query = new StringBuilder();
            query.append("select 1 from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on bs_mtrl.org_code =wms_ro_mtrl_dt.org_code and bs_mtrl.mtrl_code =wms_ro_mtrl_dt.mtrl_code \n");
            query.append("and mg_type =1\n");
            query.append("where wms_ro_mtrl_dt.org_code =:org_code and ro_code =:ro_code and mtrl_ro_stat =1\n");

            if (!masterDaoHelper.hasData(query.toString(), selParams)) {
                params.setString("lpn_ro_success", "y");
            }
        }
        else {
            // No open row is left on the RO, so the whole header counts as received.
            params.setString("hd_ro_success", "y");
        }

        // The header moves from ro_stat 1 to 2 only when no row is open and every row has
        // smqc_stat 2; old_ro_stat 1 restricts the change to headers still at status 1.
        sql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and (mtrl_ro_stat =1 or smqc_stat <>2)";
        if (!masterDaoHelper.hasData(sql, selParams)) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("ro_stat", 2);
            updateParams.setObject("old_ro_stat", 1);
            updateParams.setObject("old_org_code", params.getObject("org_code"));
            updateParams.setObject("old_ro_code", params.getObject("ro_code"));
            masterDaoHelper.updateTable("wms_ro_hd", updateParams);
        }
        int ro0015 = wmsStrategyService.getRoMtrlPointStrategy(params, null, null);
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        wmsStrategyService.getRoCheckModelStrategy(params, null, null);
        // Cleared first so a tip flag left from an earlier call is not reported when ro0002 is no
        // longer 1.
        params.remove("is_pull_to_check_tip");
        if (1 == ro0002) {
            params.setString("is_pull_to_check_tip", "y");
        }
        if (2 == ro0002 || 2 == ro0015) {
            // Uses the first selected row, which getCurMtrlCodeShowInfo replaces with the row for
            // the material just scanned.
            DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
            DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
            DataRow selMtrlParams = DataRowImpl.create();
            BsUtils
                    .copyNotBlankValue(params, selMtrlParams,"org_code", "ro_code");
            BsUtils
                    .copyNotBlankValue(selectMtrlDtRow, selMtrlParams,"mtrl_code", "sku_code");
            // 查询代收货品明细的加急标识和仓库
            sql = "select is_urgent ,store_code from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code ";
            // Supplies store_code for every confirmation detail row written below.
            DataRow firstWmsRoMtrlDtRow = masterDaoHelper.selectOne(sql,selMtrlParams);

            // 查询该货品未确认的入库确认单
            sql = "select global_id ,org_code ,scfm_code ,scfm_type ,scfm_class ,cl_code ,mtrl_code ,m_qty ,good_qty ,bad_qty ,is_qc_scfm ,scfm_stat_by ,scfm_stat_date ,is_sts ,is_urgent ,is_scfm ,scfm_by ,scfm_date ,ro_code ,src_scfm_code from wms_store_cfm_hd where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and scfm_type=1 and scfm_class=1 and is_scfm='n'";
            // Looks for an open confirmation header for this receipt and material (type 1, class 1,
            // is_scfm 'n') so that boxes add to it instead of creating a new one each time.
            DataRowImpl scfmHdDto = (DataRowImpl) masterDaoHelper.selectOne(sql,selParams);

            // Rows captured by updateWmsRoLpnDtListAndOther before their update; they supply seq,
            // sub_seq, lpn, ext_lpn and lpn_qty for the confirmation details.
            List<DataRow> insertLpnDts = (List<DataRow>) params.getObject("update_wms_ro_lpn_dt", List.class);
            // No open header for this material yet, so a new one is created with the box quantity.
            if (scfmHdDto == null) {
                scfmHdDto = this.addWmsStoreCfmHdOne(params);
            }
            else {
                // 已存在入库确认单则累加数量
                DataRow updRow = DataRowImpl.create();
                // Adds the box to the open header: m_qty 50 and good_qty 50 with lpn_qty 20 become
                // 70 and 70, and the old_ values make the update match only if the stored
                // quantities are still 50.
                updRow.setObject("m_qty", scfmHdDto.getNumeric("m_qty").add(params.getNumeric("lpn_qty")));
                updRow.setObject("good_qty", scfmHdDto.getNumeric("good_qty").add(params.getNumeric("lpn_qty"))); // 良品数量
                updRow.setObject("old_m_qty", scfmHdDto.getObject("m_qty"));
                updRow.setObject("old_good_qty", scfmHdDto.getObject("good_qty"));
                updRow.setObject("old_org_code", scfmHdDto.getObject("org_code"));
                updRow.setObject("old_scfm_code", scfmHdDto.getObject("scfm_code"));
                masterDaoHelper.updateTable("wms_store_cfm_hd", updRow);
            }

            // One confirmation detail is built per inner LPN row of the box, all under the same
            // header code.
            List<DataRow> batchInsertScfmDtRows = new ArrayList<>();
            for (DataRow lpnDtListRow : insertLpnDts) {
                DataRow insertScfmDtRow = DataRowImpl.create();
                BsUtils.copyNotBlankValue(scfmHdDto, insertScfmDtRow,"org_code", "scfm_code");
                BsUtils.copyNotBlankValue(lpnDtListRow,insertScfmDtRow, "seq","sub_seq","lpn","ext_lpn","lpn_qty");
                // New details start with qc_scfm_stat 1, qlty_stat 2 and a zero qcdeal_qty.
                insertScfmDtRow.setInt("qc_scfm_stat", 1);
                insertScfmDtRow.setInt("qlty_stat", 2);
                insertScfmDtRow.setString("store_code", firstWmsRoMtrlDtRow.getString("store_code"));
                insertScfmDtRow.setObject("scfm_id", uuidHelper.next());
                insertScfmDtRow.setObject("qcdeal_qty", BigDecimal.ZERO);
                insertScfmDtRow.setObject("prt_md_code", null);
                // When an inner row has no lpn of its own, its ext_lpn is used as the detail lpn.
                if (insertScfmDtRow.existsAndNotEmpty("ext_lpn") && insertScfmDtRow.notExistsOrIsEmpty("lpn")) {
                    insertScfmDtRow.setString("lpn", insertScfmDtRow.getString("ext_lpn"));
                }
                batchInsertScfmDtRows.add(insertScfmDtRow);
            }
            masterDaoHelper.insertTable("wms_store_cfm_dt", batchInsertScfmDtRows);

            int ro0012 = wmsStrategyService.getRoScfmModelStrategy(params, null, null);
            // With ro0012 equal to 1 or ro0015 equal to 2, the header is passed on as a one-row
            // check_table along with ro0002.
            boolean isScfm = 1 == ro0012;
            if (isScfm || 2 == ro0015) {
                DataRow scfmParams = DataRowImpl.create();
                scfmParams.setString("org_code", params.getString("org_code"));
                scfmParams.setString("ro_code", params.getString("ro_code"));
                scfmParams.setInt("ro0002", ro0002);
                DataTable scfmDataTable = new DataTable();
                scfmDataTable.add(scfmHdDto);
                scfmParams.setObject("check_table", scfmDataTable);
                wmsRoCheckService.pullQcsCheckOrToStore(scfmParams);
            }
        }
        // Removed so the captured rows are not carried into the custom save interface that
        // saveByBox calls next.
        params.remove("update_wms_ro_lpn_dt");
    }

    /**
     * Inserts a new unconfirmed store confirmation header numbered by the WMS_SCFM_CODE rule, with
     * m_qty and good_qty both set to lpn_qty and bad_qty zero. It returns the inserted row so its
     * org_code and scfm_code key the detail rows.
     */
    private DataRowImpl addWmsStoreCfmHdOne(DataRow params) {
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code",params.getString("org_code"));
        codeParams.setString("dn_rule_code","WMS_SCFM_CODE");
        String newScfmCode = bsService.createCode(codeParams); //生成单号
        DataRowImpl insertScfmRow = new DataRowImpl();
        BsUtils.copyNotBlankValue(params, insertScfmRow,"org_code", "mtrl_code", "ro_code");
        insertScfmRow.setString("scfm_code",newScfmCode);
        insertScfmRow.setNumeric("m_qty", params.getNumeric("lpn_qty"));
        insertScfmRow.setNumeric("good_qty", params.getNumeric("lpn_qty")); // 良品数量
        insertScfmRow.setString("is_sts", "n"); // 是否sts
        insertScfmRow.setString("is_qc_scfm","n");
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);
        insertScfmRow.setString("is_urgent", wmsRoHdDto.getString("is_urgent"));
        insertScfmRow.setInt("scfm_type", 1);
        // Headers whose RO has rosrc_type 4 get scfm_type 2; all others keep 1.
        if (4 == wmsRoHdDto.getInt("rosrc_type")) {
            insertScfmRow.setInt("scfm_type", 2);
        }
        insertScfmRow.setObject("scfm_class", 1);
        insertScfmRow.setObject("bad_qty", BigDecimal.ZERO);

        insertScfmRow.setObject("is_scfm", "n");
        masterDaoHelper.insertTable("wms_store_cfm_hd", insertScfmRow);
        return insertScfmRow;
    }

    /**
     * Marks every inner LPN row of the box as received by the current user and records any missing
     * code mapping. It spreads each row's lpn_qty over the material rows, then writes the material
     * changes once.
     */
    private void updateWmsRoLpnDtListAndOther(DataRow params) {
        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();

        // 更新wms_ro_lpn_dt 的读取代收时间和代收用户
        String sql
                = "select global_id ,org_code ,ro_code ,seq ,sub_seq ,lpn ,mtrl_code ,ext_lpn ,lpn_qty ,po_code ,lotno ,erp_lotno ,dc ,mf_code ,mf_mtrl_code ,mf_date ,cust_code ,cust_mtrl_code ,sup_code ,sup_mtrl_code ,sku_code ,rma_code ,country_code ,ro_lpn_stat ,ro_date ,ro_user ,srqc_by ,srqc_date ,scan_mode ,du_code ,prt_md_code from wms_ro_lpn_dt where org_code=:org_code and ext_lpn=:lpn and ro_code=:ro_code";
        // The box LPN in params is matched against the ext_lpn column, which selects the inner
        // rows packed in that box.
        DataTable lpnDtTable = masterDaoHelper.select(sql, params);

        StringBuilder query = new StringBuilder();
        query.append("select global_id ,org_code ,ro_code ,seq ,mtrl_code ,store_code ,po_code ,sku_code ,m_qty ,g_qty ,ac_qty ,mtrl_ro_stat ,smqc_qty ,smqc_stat ,is_urgent ,inspect_loc_code ,scfm_qty ,g_scfm_qty ,smqc_ok_qty ,smqc_ng_qty ,cl_code ,srqc_by ,srqc_date ,ref_mn_code ,third_rwn ,mo_code from wms_ro_mtrl_dt\n");
        query.append("where mtrl_code=:mtrl_code\n");
        query.append("and org_code=:org_code and ro_code=:ro_code\n");
        // Loaded once and shared by all loop passes, so quantity given to a material row by one
        // inner LPN reduces the room left for the next.
        DataTable mtrlDtTable = masterDaoHelper.select(query.toString(), params);

        List<DataRow> batchUpdateLpnDtRows = new ArrayList<>();
        List<DataRow> insertBsCodeMaps = new ArrayList<>();

        for (DataRowImpl row : lpnDtTable.getRows()) {
            DataRow updateLpnDtRow = DataRowImpl.create();
            updateLpnDtRow.setObject("ro_user", userCode);
            updateLpnDtRow.setObject("ro_date", curDate);
            updateLpnDtRow.setObject("scan_mode",3);
            updateLpnDtRow.setObject("ro_lpn_stat",1);
            updateLpnDtRow.setObject("updated_by", requestHelper.getUser().getUserCode());
            updateLpnDtRow.setObject("updated_date", masterDaoHelper.getServerDateTime());

            //where
            updateLpnDtRow.setObject("old_scan_mode", 1);
            updateLpnDtRow.setObject("old_ro_lpn_stat", row.getObject("ro_lpn_stat"));
            updateLpnDtRow.setObject("old_ro_code", row.getObject("ro_code"));
            updateLpnDtRow.setObject("old_org_code", row.getObject("org_code"));
            updateLpnDtRow.setObject("old_seq", row.getObject("seq"));
            updateLpnDtRow.setObject("old_sub_seq", row.getObject("sub_seq"));

            batchUpdateLpnDtRows.add(updateLpnDtRow);

            //du_code与lpn不同时，bs_code_map中不存在则添加对应关系
            if(!row.getString("du_code").equals(row.getString("lpn"))){
                DataRow insertBsCodeMapRow = DataRowImpl.create();
                insertBsCodeMapRow.setString("du_code",row.existsAndNotEmpty("du_code")?row.getString("du_code"):row.getString("lpn"));
                insertBsCodeMapRow.setString("si_doc",row.getString("lpn"));
                insertBsCodeMapRow.setInt("du_class",1);
                DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map",insertBsCodeMapRow,0L);
                // checkData with flag 0L returns null here when no bs_code_map row matches, and
                // only then is the mapping queued for insert.
                if(bsCodeMapRow == null){
                    insertBsCodeMaps.add(insertBsCodeMapRow);
                }
            }
            wmsRoByLpnService.updateBsLpnRegAttrIsLpnUsedTrue(row.getString("lpn"));
            //将lpn数量分摊到代收货品明细的已收数量
            this.updateWmsRoMtrlDtOne(row, mtrlDtTable, params);
        }

        query = new StringBuilder();
        query.append("update wms_ro_lpn_dt set ro_user=:ro_user,ro_date=:ro_date,scan_mode=:scan_mode,ro_lpn_stat=:ro_lpn_stat,updated_by=:updated_by,updated_date=:updated_date\n");
        query.append("where ro_code=:old_ro_code and org_code=:old_org_code and seq=:old_seq and sub_seq=:old_sub_seq\n");
        // Together with the old_ conditions, these guards mean a row already received by another
        // scan matches nothing; the result goes to checkRowAffected for wms_ro_lpn_dt.
        query.append("and ro_user is null and ro_date is null\n");
        query.append("and scan_mode=:old_scan_mode and ro_lpn_stat=:old_ro_lpn_stat\n");

        checkHelper.checkRowAffected(masterDaoHelper.batchUpdate(query.toString(), batchUpdateLpnDtRows), "wms_ro_lpn_dt");
        if(insertBsCodeMaps.size()>0){
            masterDaoHelper.insertTable("bs_code_map", insertBsCodeMaps);
        }
        // Material rows are written after all inner LPNs have been allocated, one update per
        // changed row.
        this.updateWmsRoMtrlDtDataTable(mtrlDtTable);

        // Hands the rows, as read before the update, to the confirmation step in
        // updateWmsRoHdRoStatAndScfm.
        params.setObject("update_wms_ro_lpn_dt", lpnDtTable.getRows());

    }

    /**
     * Writes back only the rows that updateWmsRoMtrlDtOne touched, recognised by the old_ac_qty
     * key it sets on first change.
     */
    private void updateWmsRoMtrlDtDataTable(DataTable mtrlDtTable) {
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            if (row.exists("old_ac_qty")) {
                DataRow updateWmsRoMtrlDtRow = DataRowImpl.create();
                updateWmsRoMtrlDtRow.setObject("ac_qty", row.getNumeric("ac_qty"));
                // old_ac_qty is the value read from the database, so the update applies only if no
                // other save changed ac_qty meanwhile.
                updateWmsRoMtrlDtRow.setObject("old_ac_qty", row.getObject("old_ac_qty"));
                // mtrl_ro_stat is written only for rows that the allocation filled completely.
                if (row.exists("old_mtrl_ro_stat")) {
                    updateWmsRoMtrlDtRow.setObject("mtrl_ro_stat", row.getInt("mtrl_ro_stat"));
                    updateWmsRoMtrlDtRow.setObject("old_mtrl_ro_stat", row.getObject("old_mtrl_ro_stat"));
                }
                updateWmsRoMtrlDtRow.setObject("old_org_code", row.getObject("org_code"));
                updateWmsRoMtrlDtRow.setObject("old_ro_code", row.getObject("ro_code"));
                updateWmsRoMtrlDtRow.setObject("old_seq", row.getObject("seq"));
                masterDaoHelper.updateTable("wms_ro_mtrl_dt", updateWmsRoMtrlDtRow);
            }
        }
    }

    // 更新wms_ro_mtrl_dt
    private void updateWmsRoMtrlDtOne(DataRow lpnDtRow, DataTable mtrlDtTable, DataRow params) {

        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        BigDecimal lpnQty = lpnDtRow.getNumeric("lpn_qty");
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            BigDecimal upMqty = row.getNumeric("m_qty");
            BigDecimal upGqty = row.getNumeric("g_qty");
            BigDecimal upAcQty = row.getNumeric("ac_qty");
            BigDecimal smqcOkQty = row.getNumeric("smqc_ok_qty");
            BigDecimal subtract = BigDecimal.ZERO;
            // Room per row is m_qty + g_qty − ac_qty under ro0002 1, and smqc_ok_qty − ac_qty
            // otherwise.
            if (1 == ro0002) {
                subtract = upMqty.add(upGqty).subtract(upAcQty);
            } else {
                subtract = smqcOkQty.subtract(upAcQty);
            }
            // Stops once everything is placed; rows after this point stay untouched.
            if (lpnQty.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
            // Rows with no room left are skipped.
            if (subtract.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Kept from the first change only, so several inner LPNs landing on one row still
            // compare against the stored value.
            if (row.notExists("old_ac_qty")) {
                row.setObject("old_ac_qty", upAcQty);
            }
            // The LPN covers the whole room: the row is filled, marked status 2 from 1, and the
            // remainder carries on.
            if (lpnQty.compareTo(subtract) >= 0) {
                row.setObject("old_mtrl_ro_stat", 1);
                row.setNumeric("ac_qty", upAcQty.add(subtract));
                row.setInt("mtrl_ro_stat", 2);
                lpnQty = lpnQty.subtract(subtract);
            }
            else {
                // Partial fill: the row takes the remaining quantity and keeps its status.
                row.setNumeric("ac_qty", upAcQty.add(lpnQty));
                lpnQty = BigDecimal.ZERO;
            }
        }

        if (lpnQty.compareTo(BigDecimal.ZERO) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0195", new Object[] {lpnDtRow.getString("lpn"), lpnQty}));
        }
    }

    // 调用新增树状联系接口
    private void addBsLpnTreeListByLpn(DataRow params) {
        // Passes the box LPN and its outer ext_lpn ("" when none) to
        // addOrUpdatePackRelationToBsLpnTree.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        String lpn = params.getString("lpn");

        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("org_code", params.getString("org_code"));
        treeParams.setString("ext_lpn", extLpn);
        treeParams.setString("lpn", lpn);

        bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
    }

    /**
     * bs_lpn_reg中不存在该箱号时新增箱包登记
     */
    private void addBsLpnRegForBoxOne(DataRow params) {
        // Does nothing when the box is already in bs_lpn_reg, so a box that is already registered
        // is never inserted twice.
        DataRow boxRow = checkHelper.checkData("bs_lpn_reg", params, 0L);
        if (boxRow != null) {
            return;
        }
        // The new registration is marked used by the current user at server time, with zero
        // quantities, not printed and not RMA.
        DataRow insertBsLpnRegRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, insertBsLpnRegRow,"org_code", "mtrl_code", "lpn");
        insertBsLpnRegRow.setInt("lpn_type", 2);
        insertBsLpnRegRow.setInt("lpn_crs_type", 2);
        insertBsLpnRegRow.setString("is_lpn_used", "y");
        insertBsLpnRegRow.setObject("used_by", requestHelper.getUser().getUserCode());
        insertBsLpnRegRow.setObject("used_date", masterDaoHelper.getServerDateTime());
        insertBsLpnRegRow.setNumeric("mtrl_qtys", BigDecimal.ZERO);
        insertBsLpnRegRow.setNumeric("pack_qty", BigDecimal.ZERO);
        insertBsLpnRegRow.setNumeric("lpn_qty", BigDecimal.ZERO);
        insertBsLpnRegRow.setString("is_print", "n");
        insertBsLpnRegRow.setNumeric("print_cn", BigDecimal.ZERO);
        insertBsLpnRegRow.setString("is_rma","n");

        insertBsLpnRegRow.setInt("lpn_use_type", 0);
        insertBsLpnRegRow.setInt("lpn_nest_type",2);
        insertBsLpnRegRow.setInt("lpn_loc_stat",1);
        insertBsLpnRegRow.setInt("reg_src_type",3);
        insertBsLpnRegRow.setNumeric("lpn_pkg_cap", BigDecimal.ZERO);
        insertBsLpnRegRow.setInt("lpn_unit_type",1);
        masterDaoHelper.insertTable("bs_lpn_reg", insertBsLpnRegRow);
    }


    /**
     * 校验无误后根据代收单code查询代收单表体信息
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // Needs wms_ro_hd already in params from checkStepSelectRoCode, since the RO type code is
        // read from it.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String roCode = checkHelper.checkParamsAndGetValue(params, "ro_code", 3L, String.class);
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

        // This table holds only materials with sub_qty above zero, so an empty result means
        // nothing is left to receive on the RO.
        DataTable mtrlDtTable = getWmsRoMtrlDtTable(params);
        if (mtrlDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }

        if (params.notExists("wms_ro_mtrl_dt_table")) {
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }

        // The caller's selection must exist and hold at least one row; its first row is taken as
        // the material being received.
        DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);

        if (selectMtrlDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }

        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");

        String roTypeCode = wmsRoHdDto.getString("ro_type_code");
        int ro0015 = wmsRoTypePrmService.getInt(orgCode, roTypeCode, "ro0015", true);
        // With RO type parameter ro0015 equal to 2, the selected material row must carry a
        // mo_code.
        if (2 == ro0015) {
            if (selectMtrlDtRow.notExistsOrIsEmpty("mo_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0136", roCode, mtrlCode));
            }
        }
        // 获取单据类型参数ro0003
        String ro0003 = wmsRoTypePrmService.getString(orgCode, roTypeCode, "ro0003", false);

        // ro0003 and collect_lpn y are left in params for later steps.
        params.setString("ro0003", ro0003);
        params.setString("collect_lpn", "y");
    }

    /**
     * 扫描LPN后续校验
     */
    public void checkStepScanLpn(DataRow params) {
        // lpn_qrcode is required; the box and its inner rows are resolved from it.
        checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        //根据二维码获取箱号，根据箱号、顶代收单号、顶货品编号查询详情
        String boxLpn = getRoLpnDataByAnalyLpnQrcode(params);
        // Runs while lpn still holds the last inner LPN copied by the lookup, so an ext_lpn
        // relation check can use it as seq_lpn.
        this.checkStepScanMtrlCode(params);
        // Reset to the box LPN because the quantity totals and the save match it against ext_lpn.
        params.setString("lpn", boxLpn);
        this.getMtrlTotalLpnQty(params);
        // Without lpn_qty, the quantity check and the custom interface call are skipped; the
        // totals are still in params.
        if (params.notExists("lpn_qty")) {
            return;
        }
        this.checkStepScanMtrlQty(params);

        /* 调用自定义校验接口 */
        checkHelper.checkCustomInterfaceCall(() -> {
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 3);
            }
            wmsServiceIntercept.wmsCheckLpnForRoApi(params);
        });
    }

    /**
     * 校验无误后返回货主代收单信息
     */
    public void checkStepSelectRoCode(DataRow params) {

        // Set before the checks so later steps see box mode even if a check here fails partway.
        params.setObject("menu_scan_model", 3);//按箱收货

        checkHelper.checkParams(params, new String[] {"org_code", "ro_code"}, 3L);
        this.checkHelper.checkData("ims_org", params, 1L);
        // Loads the RO header; the flag values passed to checkData are used as they stand.
        DataRow roHdDto = this.checkHelper.checkData("wms_ro_hd", params, 17409L);
        // 获取代收流程参数ro0002
        int ro0002 = wmsRoTypePrmService.getInt(params.getString("org_code"), roHdDto.getString("ro_type_code"), "ro0002", true);
        params.setInt("ro0002", ro0002);
        params.setString("ro_type_code", roHdDto.getString("ro_type_code"));
        // The header is wrapped in Params and stored as wms_ro_hd for the material and
        // confirmation steps; its cust_code and sup_code are copied into params.
        Params wmsRoHdDto = new Params(roHdDto);
        params.setObject("wms_ro_hd",wmsRoHdDto);
        BsUtils
                .copyNotBlankValue(wmsRoHdDto, params,"cust_code", "sup_code");
    }

    /**
     * LPN根据代收单号、货主、货品编号返回箱文件、单据维度信息
     * @params org_code 货主代码，lpn_qrcode
     */
    public DataRow scanLpnFindRo(DataRow params) {
        // Only org_code and lpn_qrcode are passed on, plus src_by_box y, so the shared LPN lookup
        // knows the request comes from box receiving.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, "org_code", "lpn_qrcode");
        checkParams.setString("src_by_box", "y");
        return wmsRoByLpnService.scanLpnFindRo(checkParams);
    }

    /**
     * 根据lpn二维码获取lpn，并根据条件查询该lpn是否存在于单据表体
     * @param params org_code ro_code lpn_qrcode
     * @return 箱号
     */
    private String getRoLpnDataByAnalyLpnQrcode(DataRow params) {
        // The QR text may match either the box lpn or its du_code within this RO.
        String lpn = params.getString("lpn_qrcode");
        String sql = "select lpn,box_src_type from wms_ro_box_dt where org_code=:org_code" +
                " and (lpn=:lpn_qrcode or du_code=:lpn_qrcode) and ro_code=:ro_code";
        DataRow boxRow = masterDaoHelper.selectOne(sql, params);

        if(boxRow ==null){
            // When no box matches and sup is enabled, supGetLpnAsnStat runs before the not-found
            // message is raised.
            if (grantHelper.enableSup()) {
                DataRow supCheckParams = DataRowImpl.create();
                supCheckParams.setString("aorg_code", params.getString("org_code")).setString("alpn", lpn);
                supCommonService.supGetLpnAsnStat(supCheckParams);
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0431", lpn, params.getString("ro_code")));
        }
        // Boxes with box_src_type 1 cannot be received this way.
        if(1 ==boxRow.getInt("box_src_type")){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0940", boxRow.getString("lpn")));
        }
        // box_lpn keeps the box number for messages, while lpn is overwritten per inner row in the
        // loop below.
        params.setString("lpn",boxRow.getString("lpn"));
        params.setString("box_lpn", boxRow.getString("lpn"));
        // 获取箱内lpn明细
        sql = "select du_code, mf_date, scan_mode, lpn, mtrl_code, cust_code, mf_code, sup_code, lotno, erp_lotno, dc, mf_mtrl_code, cust_mtrl_code, sup_mtrl_code, sku_code from wms_ro_lpn_dt where org_code=:org_code and ext_lpn=:lpn and ro_code=:ro_code";
        DataTable lpnDtTable = masterDaoHelper.select(sql, params);
        if(lpnDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0432", lpn));
        }

        String thisMtrlCode = "";
        for (DataRowImpl lpnRow :lpnDtTable.getRows()) {
            // Reset per inner row so an RMA pass granted to one inner LPN by checkRoAndStockAttr
            // does not carry over to the next.
            params.setString("is_can_repeat_rma_ro", "n");
            // Every inner row must have the same material; the first row's mtrl_code sets the
            // expected value.
            if (StringUtils.isBlank(thisMtrlCode)) {
                thisMtrlCode = lpnRow.getString("mtrl_code");
            }
            else if (!thisMtrlCode.equals(lpnRow.getString("mtrl_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0437", lpn));
            }
            /* 扫描模式须为1，已按其他方式扫描的不可按箱收货 */
            if (2 == lpnRow.getInt("scan_mode")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0433", lpn, lpnRow.getString("lpn")));
            }
            if (3 == lpnRow.getInt("scan_mode")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0434", lpn));
            }
            // Rejects a du_code that is present but empty; a missing du_code key passes this
            // check.
            if (lpnRow.existsAndIsEmpty("du_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0435", lpn, lpnRow.getString("lpn")));
            }
            if (1 != lpnRow.getInt("scan_mode")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0433", lpn, lpnRow.getString("lpn")));
            }

            // Copies the inner row's attributes into params so the stock, date, expiry, max-stock
            // and RC checks run against that inner LPN.
            BsUtils.copyNotBlankValue(lpnRow,params,"lpn","mtrl_code","cust_code", "mf_code","sup_code","lotno","erp_lotno",
                    "dc", "mf_mtrl_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code");
            this.checkRoAndStockAttr(params);

            params.setObject("mf_date",lpnRow.getObject("mf_date"));
            this.setMfdDateFormat(params);
            // 根据代收单校验方式对当前表体数据的是否超出有效期进行校验
            wmsRoByLpnService.checkOverExpirateDateManage(params);
            // 根据代收单校验方式对当前表体数据的是否超出最大库存进行校验
            wmsRoByLpnService.checkOverMaxStockManage(params);
            // 校验RC管理货品
            wmsRoByLpnService.checkRcMtrl(params);
        }
        return boxRow.getString("lpn");
    }

    private void setMfdDateFormat(DataRow params) {
        /* 复用按lpn收货的生产日期处理 */
        wmsRoByLpnService.setMfdDateFormatTimeZone(params);
    }

    /**
     * 根据顶代收单code获取货品详情
     */
    public DataRow getWmsRoMtrlDtByBox(DataRow params) {
        // Wraps the material table in a row under wms_ro_mtrl_dt_table, the key the check steps
        // read the selection from.
        DataTable dataTable = this.getWmsRoMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject("wms_ro_mtrl_dt_table", dataTable);
        return result;
    }

    /**
     * 根据顶代收单code获取货品详情
     */
    public DataTable getWmsRoMtrlDtTable(DataRow params) {
        // Returns one row per material, po_code and sku_code on the RO, with its total qty,
        // received ac_qty and remaining sub_qty. Rows with nothing remaining are dropped.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow roHdDto = checkHelper.checkData("wms_ro_hd", params, 3L);
        /* 获取签收数量以哪个为准代收数量还是QC签收数量 */
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, orgCode, roHdDto.getString("ro_type_code"));
        StringBuilder query = new StringBuilder();
        // With ro0002 1 the target is m_qty + g_qty; otherwise it is smqc_ok_qty.
        if (1 == ro0002) {
            query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,null asn\n");
            query.append(",sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty) qty,sum(wms_ro_mtrl_dt.ac_qty) ac_qty,sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append(",wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.sku_code\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            query.append("where \n");
            query.append("wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.sku_code \n");
        } else {
            query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,null asn\n");
            query.append(",sum(wms_ro_mtrl_dt.smqc_ok_qty) qty,sum(wms_ro_mtrl_dt.ac_qty) ac_qty,sum(wms_ro_mtrl_dt.smqc_ok_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append(",wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.sku_code\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            query.append("where \n");
            query.append("wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.sku_code \n");
        }
        // Bound with the header row, so org_code and ro_code come from the stored RO.
        DataTable dataTable = masterDaoHelper.select(query.toString(), roHdDto);

        // The filter also stamps the header's asn on each row it visits; a group with m_qty 10,
        // g_qty 2 and ac_qty 12 has sub_qty 0 and is dropped.
        List<DataRowImpl> collect = dataTable.stream().filter(row -> {
            row.setString("asn", roHdDto.getString("asn"));
            return NumberUtils.greater(row.getNumeric("sub_qty"), BigDecimal.ZERO);
        }).collect(Collectors.toList());

        dataTable.clearRows();
        dataTable.addRows(collect);

        return dataTable;
    }


    /**
     * 根据外部lpn 校验条码是否存在
     * @param params sup_code 供应商代码 mtrl_code 货品代码 ext_lpn 外部lpn lpn 条码lpn
     */
    public void checkStepScanExtLpn(DataRow params) {
        wmsRoByLpnService.checkStepScanExtLpn(params);
    }

    /**
     * 校验RMA
     */
    public void checkStepScanRmaCode(DataRow params) {
        // Only checks that rma_code is present.
        checkHelper.checkParams(params, "rma_code", 3L);
    }

    /**
     * 校验扫描当前货品信息
     * @params mtrl_code 货品编号
     */
    public void getCurMtrlCodeShowInfo(DataRow params) {
        // Fast path: when the scanned material is already the selected row, its name, description
        // and qty are copied and nothing is reloaded.
        DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        if (selectMtrlDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
            params.setString("mtrl_name", selectMtrlDtRow.getString("mtrl_name"));
            params.setString("mtrl_desc", selectMtrlDtRow.getString("mtrl_desc"));
            params.setNumeric("qty", selectMtrlDtRow.getNumeric("qty"));
            return;
        }

        // Otherwise the table is reloaded, and the matching row replaces the selection and records
        // its 1-based position as rownum; a material third in the list gets "3".
        DataTable dataTable = this.getWmsRoMtrlDtTable(params);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0174", params.getString("ro_code")));
        }
        boolean isExists = false;
        int rownum = 1;
        for (DataRowImpl row : dataTable.getRows()) {
            if (!row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                rownum++;
                continue;
            }
            params.setString("mtrl_name", row.getString("mtrl_name"));
            params.setString("mtrl_desc", row.getString("mtrl_desc"));
            params.setNumeric("qty", row.getNumeric("qty"));
            selectMtrlDtTable.remove(0);
            row.setString("rownum", String.valueOf(rownum));
            selectMtrlDtTable.add(row);
            isExists = true;
            break;
        }
        // The message names the LPN when one is known, otherwise just the material.
        if (!isExists) {
            if (params.existsAndNotEmpty("lpn")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0179", params.getString("lpn"), params.getString("mtrl_code")));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0042", params.getString("mtrl_code")));
        }
    }

    /**
     * 校验扫描货品信息
     * 1.校验货品
     * 2.有外部lpn时校验包装与货品关系及外部lpn状态
     * 3.校验SKU
     */
    public void checkStepScanMtrlCode(DataRow params) {
        // Loads the RO header with its own check flag; the scanned material must pass the
        // LPN-managed material check.
        this.checkHelper.checkData("wms_ro_hd", params, 1025L);
        DataRow mtrlDto = this.wmsRoByLpnService.checkMtrlCodeByMgTypeIsLpn(params);
        params.setString("mtrl_name", mtrlDto.getString("mtrl_name"));
        params.setString("mtrl_desc", mtrlDto.getString("mtrl_desc"));
        if (params.existsAndNotEmpty("ext_lpn")) {
            DataRow selParams = DataRowImpl.create();
            selParams.setString("ext_lpn",params.getString("ext_lpn"));
            selParams.setString("mtrl_code",params.getString("mtrl_code"));
            // An sn is preferred over lpn as seq_lpn when checking the package against the inner
            // LPN; with neither, only the package–material relation is checked.
            if(params.existsAndNotEmpty("sn")){
                selParams.setString("seq_lpn",params.getString("sn"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
            }else if(params.existsAndNotEmpty("lpn")){
                selParams.setString("seq_lpn",params.getString("lpn"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
            }else{
                bsLpnCommonService.checkPackAndMtrlRelation(selParams);
            }
            // The outer package must be registered in bs_lpn_reg; one with lpn_nest_type 1 and a
            // lpn_use_type other than 1 is rejected.
            selParams.setString("lpn",params.getString("ext_lpn"));
            DataRow extLpnDataRow = checkHelper.checkData("bs_lpn_reg", selParams,9L);
            if (1 != extLpnDataRow.getInt("lpn_use_type") && 1 == extLpnDataRow.getInt("lpn_nest_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0500", params.getString("ext_lpn")));
            }
            /* 校验外部lpn时同时校验货品 */
            params.setString("check_mtrl_code", params.getString("mtrl_code"));
            this.checkStepScanExtLpn(params);
        }

        // 校验SKU是否显示及必填
        wmsRoByLpnService.checkShowAndRequireSkuCode(params);
        // Overwrites any rosrc_type in params with 2 before the SKU check.
        params.setInt("rosrc_type", 2);
        wmsRoByLpnService.checkMtrlSkuCode(params);

        // Ends by making the scanned material the selected row in wms_ro_mtrl_dt_table.
        this.getCurMtrlCodeShowInfo(params);
    }

    /**
     * 校验扫描货品数量
     */
    public void checkStepScanMtrlQty(DataRow params) {
        // lpn_qty must be above zero, must equal the box total, and must not exceed what remains
        // on the RO. A box total of 30 with 25 remaining passes the first two checks and fails the
        // last.
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        if(lpnQty.compareTo(BigDecimal.ZERO)<=0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0167", messageHelper.get("wms.msg.0430"),
                    lpnQty.stripTrailingZeros().toPlainString()));
        }
        BigDecimal totalLpnQty = params.getNumeric("total_lpn_qty");
        if(lpnQty.compareTo(totalLpnQty) !=0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0436", totalLpnQty));
        }

        BigDecimal totalSubQty = params.getNumeric("total_sub_qty");
        if(lpnQty.compareTo(totalSubQty)>0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0934", params.getString("lpn"),
                    params.getString("mtrl_code"), lpnQty, totalSubQty));
        }
    }

    /**
     * 校验扫描货品信息
     * total_lpn_qty 扫描的包装下所有货品总数量, total_sub_qty  货品的未申请数量
     * */
    private void getMtrlTotalLpnQty(DataRow params) {
        // Puts total_lpn_qty and total_sub_qty in params for checkStepScanMtrlQty.
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        selParams.setString("ro_code", params.getString("ro_code"));

        /* 获取签收数量以哪个为准代收数量还是QC签收数量 */
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        String sql;
        BigDecimal subtractNum = BigDecimal.ZERO;
        // With ro0002 1 the remainder is summed in SQL; otherwise it is summed row by row from
        // smqc_ok_qty − ac_qty.
        if (1 == ro0002) {
            sql = "select sum(m_qty +g_qty -ac_qty ) sub_qty from wms_ro_mtrl_dt where ro_code=:ro_code" +
                    " and org_code =:org_code and mtrl_code =:mtrl_code ";
            DataRow subQtyRow = masterDaoHelper.selectOne(sql,selParams);
            subtractNum = subQtyRow.getNumeric("sub_qty");
        } else {
            sql = "select smqc_ok_qty ,ac_qty from wms_ro_mtrl_dt where ro_code=:ro_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            DataTable dataTable = masterDaoHelper.select(sql, selParams);
            BigDecimal okQty = BigDecimal.ZERO;
            BigDecimal ngQty = BigDecimal.ZERO;
            for (DataRowImpl mtrlRow : dataTable.getRows()) {
                subtractNum = subtractNum.add(mtrlRow.getNumeric("smqc_ok_qty").subtract(mtrlRow.getNumeric("ac_qty")));
                okQty = okQty.add(mtrlRow.getNumeric("smqc_ok_qty"));
                ngQty = ngQty.add(mtrlRow.getNumeric("ac_qty"));
            }
            // okQty sums smqc_ok_qty and ngQty sums ac_qty; when nothing passed QC, the message
            // differs by whether anything was received yet.
            if (okQty.compareTo(BigDecimal.ZERO) <= 0) {
                if(ngQty.compareTo(BigDecimal.ZERO)==0) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0164", params.getString("mtrl_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0165", params.getString("mtrl_code")));
                }
            }
        }
        // Uses params, where lpn is the box LPN, and counts only inner rows still at scan_mode 1.
        sql = "select sum(lpn_qty) lpn_qty from wms_ro_lpn_dt where org_code=:org_code and ext_lpn=:lpn and ro_code=:ro_code and scan_mode=1";
        DataRow lpnDtRow = masterDaoHelper.selectOne(sql, params);
        params.setNumeric("total_lpn_qty", lpnDtRow.getNumeric("lpn_qty"));
        params.setNumeric("total_sub_qty", subtractNum);
    }

    /**
     * Rejects an inner LPN that already has valid stock or is marked used, unless an RMA repeat
     * receipt applies, and writes the decision back as is_can_repeat_rma_ro.
     */
    private void checkRoAndStockAttr(DataRow params) {
        /* 校验箱内lpn是否已有库存或已被使用，RMA重复收货时放行 */
        String mtrlCode = params.getString("mtrl_code");
        boolean isCanRepeatRmaRo = false;
        if (params.existsAndNotEmpty("is_can_repeat_rma_ro")) {
            isCanRepeatRmaRo = "y".equals(params.getString("is_can_repeat_rma_ro"));
        }
        if (params.existsAndNotEmpty("lpn")) {
            /* 1.lpn存在有效库存时，仅允许RMA重复收货 */
            DataRow bsLpnStockDto = wmsRoByLpnService.getValidBsLpnStockDto(params);
            if (bsLpnStockDto != null) {
                /* 有RMA单号、库存已出库且用完、货品相同且质量状态不为1时可重复收货 */
                if (params.existsAndNotEmpty("rma_code")
                        && 2 == bsLpnStockDto.getInt("loc_stat")
                        && "y".equals(bsLpnStockDto.getString("is_useup"))
                        && StringUtils.equals(bsLpnStockDto.getString("mtrl_code"), mtrlCode)
                        && 1 != bsLpnStockDto.getInt("qlty_stat")) {
                    isCanRepeatRmaRo = true;
                }
                if (!isCanRepeatRmaRo) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0986", params.getString("box_lpn"), params.getString("lpn")));
                }
            }
            /* 2.lpn已被使用且不可重复收货时报错 */
            String sql = "select 1 from bs_lpn_reg where lpn=:lpn and is_lpn_used='y' ";
            // A used LPN in bs_lpn_reg is rejected too unless the repeat receipt was allowed
            // above.
            if (masterDaoHelper.hasData(sql, params) && !isCanRepeatRmaRo) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0987", params.getString("box_lpn"), params.getString("lpn")));
            }
        }

        params.setString("is_can_repeat_rma_ro", isCanRepeatRmaRo ? "y" : "n");
    }

    /**
     * 根据顶代收单获取需要质检的货品
     * */
    public DataRow pullToCheckByBox(DataRow params) {
        // Delegates to the RO check service to pull the RO's materials that need inspection.
        return this.wmsRoCheckService.pullRoCodeToCheck(params);
    }
}
