/*
 * Checks an SMT program against a manufacturing order's BOM, CAD points and line devices, builds
 * the order's material-location rows, and saves or withdraws that check. validate either runs
 * innerValidate or, when the line's is_prochk decision is not n, lets bsService build the rows.
 * innerValidate loads its source tables through getDataSets and passes one tpos table and one
 * error table through a fixed sequence of private steps. The client then sends tpos_table through
 * checkBeforeSave, which rejects stale order data, and save, which replaces the stored rows.
 * checkBeforeCancel and cancelValidate withdraw a saved check, and phase parameters decide whether
 * findings are warnings or errors.
 */
package com.renvevex.ims.common.service.smt.pgmmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Every public entry point reads org_code and order or line codes from a DataRow and returns a
 * DataRow. Intermediate data travels as DataTable instances that the private steps change in
 * place, so the order of calls in innerValidate matters. During validation each tpos row carries
 * its points in a StringBuilder under point_str_builder. Only at the end is that builder turned
 * into the sorted point_str text the caller receives.
 */
public class SmtPgmValidateService extends BaseService {

    /**
     * Source of the per-phase parameters read by the getMesp helpers at the end of the class. Each
     * helper supplies its own default when the phase has no value.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Turns stored code values such as bom_side, joined_type, mg_type, phase_type and track_num
     * into display names for the messages built here. The validation logic reads nothing else from
     * it.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the is_prochk decision for a line, builds the alternative location table when that
     * decision is not n, and writes the document logs for save and cancelValidate.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by cancelValidate, once per distinct sub_code of the removed location rows, to
     * release the pre-lock.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;
    /**
     * Custom hooks: smtProCheckApi runs at the end of validate and checkBeforeCancel, and
     * smtProSaveApi at the end of save and cancelValidate. Each call is wrapped by
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Loads the order, its SMT row, the product material, the schedule and the scheduled line. It
     * returns four of them wrapped in Params under bs_mo_row, bs_mo_smt_row, bs_pl_row and
     * bs_prod_row; checkBeforeSave and save require the first three keys back. The line code comes
     * from bs_mo_sched.pl_code, not from the request, so the schedule row is needed before the
     * line can be read. The schedule row itself is not returned.
     */
    public DataRow getBaseData(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        DataRow bsMoSmtRow = getBsMoSmtRow(orgCode, moCode);
        String prodCode = bsMoRow.getString("prod_code");
        DataRow bsProdRow = getBsMtrlRow(orgCode, prodCode);
        DataRow bsMoSchedRow = getBsMoSchedRow(orgCode, moCode);
        String plCode = bsMoSchedRow.getString("pl_code");
        DataRow bsPlRow = getBsPlRow(orgCode, plCode);
        DataRow r = DataRowImpl.create();
        r.setObject("bs_mo_row", new Params(bsMoRow));
        r.setObject("bs_mo_smt_row", new Params(bsMoSmtRow));
        r.setObject("bs_pl_row", new Params(bsPlRow));
        r.setObject("bs_prod_row", new Params(bsProdRow));
        return r;
    }

    /**
     * Returns required = y only when the product material has is_bomver_ctrl = y and the line's
     * is_prochk decision is n. When mo_code or pl_code is missing or empty, no line decision is
     * requested and aisProchk stays n, so the answer depends on the product flag alone. For
     * example, a product with is_bomver_ctrl y and no pl_code gives y.
     */
    public DataRow isBomVerEnable(DataRow params) {
        String required = "n";
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code"}, 5L);
        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String moCode = params.exists("mo_code") ? params.getString("mo_code") : "";
        String plCode = params.exists("pl_code") ? params.getString("pl_code") : "";
        DataRow bsMtrlRow = getBsMtrlRow(orgCode, prodCode);
        String isBomverCtrl = bsMtrlRow.getString("is_bomver_ctrl");
        String aisProchk = "n";
        if (StringUtils.isNotEmpty(moCode)
                && StringUtils.isNotEmpty(plCode)) {
            DataRow bsMoRow = getBsMoRow(orgCode, moCode);
            // Same request shape as in validate (org_code, pl_code and the order's include_pos),
            // so both methods see the same is_prochk decision for a given order and line.
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("pl_code", plCode);
            p.setObject("include_pos", bsMoRow.getObject("include_pos"));
            DataRow tmpIsProChkResult = bsService.bsGetIsProChkForSmt(p);
            aisProchk = tmpIsProChkResult.getString("is_prochk");
        }
        if (StringUtils.equals(isBomverCtrl, "y")
                && "n".equals(aisProchk)) {
            required = "y";
        }
        DataRow r = DataRowImpl.create();
        r.setString("required", required);
        return r;
    }

    /**
     * Reads the order's phase and returns y only when phase parameter mesp0014 equals 2.
     * getMesp0014 defaults to 1, so a phase without the parameter gets n. The same value 2 lets
     * iteratorTpgmToCreateTposTable accept replacement pairs from bs_mtrl_repl instead of
     * reporting smt.msg.0776 at once.
     */
    public DataRow isShowReplValidateBtn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        String phaseCode = bsMoRow.getString("phase_code");
        int mesp0014Val = getMesp0014(orgCode, phaseCode);
        String showReplValidateBtn = "n";
        if (mesp0014Val == 2) {
            showReplValidateBtn = "y";
        }
        DataRow r = DataRowImpl.create();
        r.setObject("show_repl_validate_btn", showReplValidateBtn);
        return r;
    }

    /**
     * The line's is_prochk decision picks the builder. For n, innerValidate supplies tpos_table,
     * error_table, use_pro_jb and ajb_cnt. Otherwise the order's BOM and SKU rows go to
     * bsService.bsCrtMtrllocForSmt, and the defaults stay: an empty error table, use_pro_jb n and
     * ajb_cnt 1. The four values are placed in apiOutP, and the result row is filled inside the
     * callback after smtProCheckApi has received apiOutP. Whatever that hook leaves in apiOutP is
     * what the caller gets.
     */
    public DataRow validate(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "source"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        params.getString("source");
        // Used here only by the bsCrtMtrllocForSmt branch; innerValidate reads the same key from
        // params again by itself.
        BigDecimal newJoinedBoard = params.existsAndNotEmpty("new_joined_board") ? params.getNumeric("new_joined_board") : null;
        DataRow r = DataRowImpl.create();
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("include_pos", bsMoRow.getObject("include_pos"));
        DataRow getIsProchkResult = bsService.bsGetIsProChkForSmt(p);
        String aisProchk = getIsProchkResult.getString("is_prochk");
        DataTable tposTable = new DataTable();
        DataTable errorTable = new DataTable();
        String useProJb = "n";
        //型板数
        BigDecimal ajbCnt = BigDecimal.ONE;
        // Only an exact n runs the program check in this class; null or any other value goes to
        // the bsService path.
        if ("n".equals(aisProchk)) {
            DataRow innerValidateResult = innerValidate(params);
            tposTable = innerValidateResult.getObject("tpos_table", DataTable.class);
            errorTable = innerValidateResult.getObject("error_table", DataTable.class);
            useProJb = innerValidateResult.getString("use_pro_jb");
            ajbCnt = innerValidateResult.getNumeric("ajb_cnt");
        } else {
            DataTable bsMnMtrlTable = getBsMnMtrlTable(orgCode, moCode);
            DataTable tmnOptsTable = getTmnOptsTable(orgCode, moCode);
            // p is reused: clear drops the org_code, pl_code and include_pos of the first request
            // before the location-building request is assembled.
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("pl_code", plCode);
            p.setObject("bs_mn_mtrl", bsMnMtrlTable);
            p.setObject("bs_mn_opts", tmnOptsTable);
            p.setObject("new_joined_board", newJoinedBoard);
            DataRow mtrllocForSmtResult = bsService.bsCrtMtrllocForSmt(p);
            tposTable = mtrllocForSmtResult.getObject("ds_mtrlloc", DataTable.class);
        }
        DataRow apiInP = DataRowImpl.create();
        // Copies every request field and marks the hook call as a check rather than a cancel;
        // checkBeforeCancel sends the same hook is_cancel_prochk = y.
        apiInP.addAll(params);
        apiInP.setObject("is_cancel_prochk", "n");
        DataRow apiOutP = DataRowImpl.create();
        apiOutP.setObject("tpos_table", tposTable);
        apiOutP.setObject("error_table", errorTable);
        apiOutP.setObject("use_pro_jb", useProJb);
        apiOutP.setObject("ajb_cnt", ajbCnt);
        checkHelper.checkCustomInterfaceCall(() -> {
            smtServiceIntercept.smtProCheckApi(apiInP, apiOutP);
            r.addAll(apiOutP);
        });
        return r;
    }

    /**
     * Runs the full program check for one order on one line and returns tpos_table, error_table,
     * use_pro_jb and ajb_cnt. Conditions that stop the check throw BusinessException: no program
     * header, no matching BOM version, no program rows, no BOM rows, or broken BOM points. Per-row
     * findings are collected in errorTable instead, so one run reports them all. Steps after
     * getDataSets share tposTable and errorTable in a fixed order, and later steps read the rows,
     * dosages and point builders earlier ones wrote.
     */
    private DataRow innerValidate(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "source"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String source = params.getString("source");
        BigDecimal newJoinedBoard = params.existsAndNotEmpty("new_joined_board") ? params.getNumeric("new_joined_board") : null;
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        // 0 is only a placeholder; when bom_side is missing or empty it is replaced from bs_mo_smt
        // just below.
        int bomSide = params.existsAndNotEmpty("bom_side") ? params.getInt("bom_side") : 0;
        String isBatch = params.existsAndNotEmpty("is_batch") ? params.getString("is_batch") : "n";

        DataRow p = DataRowImpl.create();
        DataRow bsPlSmtRow = getBsPlSmtRow(orgCode, plCode);
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        DataRow bsMoSmtRow = getBsMoSmtRow(orgCode, moCode);
        String prodCode = bsMoRow.getString("prod_code");
        DataRow bsProdRow = getBsMtrlRow(orgCode, bsMoRow.getString("prod_code"));
        //- 板面
        if (params.notExistsOrIsEmpty("bom_side")) {
            bomSide = bsMoSmtRow.getInt("bom_side");
        }
        // In batch mode the requested bom_ver is overridden for a product under BOM version
        // control whose order has a bom_ver. The order's version is used when a program header
        // exists for it, otherwise null, which makes getAppointMesPgmHdRowInTableM pick the header
        // without a version. When the product is not under version control, bomVer keeps the
        // request value.
        if (isBatch.equals("y")) {
            String isBomverCtrl = bsProdRow.getString("is_bomver_ctrl");
            if ("y".equals(isBomverCtrl) && bsMoRow.existsAndNotEmpty("bom_ver")) {
                String moBomVer = bsMoRow.getString("bom_ver");
                bomVer = matchBomVerWhenBatch(orgCode, plCode, bomSide, moBomVer, prodCode);
            }
        }
        // Program headers for product, line and board side; an empty result stops the check,
        // naming the side, product and line in smt.msg.0749.
        DataTable mTable = getMesPgmHdTable(orgCode, prodCode, plCode, bomSide);
        if (mTable.isEmpty()) {
            String bomSideName = columnMapHelper.getColumnValueName("bom_side", bomSide);
            String msg = messageHelper.getAsFormat("smt.msg.0749", new Object[]{bomSideName, prodCode, plCode});
            throw new BusinessException(msg);
        }
        //找到選中的M表頭
        DataRow mesPgmHdRow = getAppointMesPgmHdRowInTableM(prodCode, bomVer, mTable);
        String pgmId = mesPgmHdRow.getString("pgm_id");
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pgm_id", pgmId);
        // p was cleared above, so getDataSets receives exactly the five keys it requires.
        DataRow dataSets = getDataSets(p);
        DataTable tcadTable = dataSets.getObject("tcad_table", DataTable.class);
        DataTable tmnTable = dataSets.getObject("tmn_table", DataTable.class);
        DataTable tpgmTable = dataSets.getObject("tpgm_table", DataTable.class);
        DataTable tdmsTable = dataSets.getObject("tdms_table", DataTable.class);
        DataTable tdpsTable = dataSets.getObject("tdps_table", DataTable.class);
        DataTable tmnOptsTable = dataSets.getObject("tmn_opts_table", DataTable.class);
        DataTable tpreTable = dataSets.getObject("tpre_table", DataTable.class);
        // These checks run in a fixed order, so when several tables are empty the user first sees
        // the missing program rows, then the missing BOM rows, then the CAD problem.
        if (tpgmTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0752", new Object[]{prodCode});
            throw new BusinessException(msg);
        }
        if (tmnTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0753", new Object[]{moCode});
            throw new BusinessException(msg);
        }
        // An empty CAD table is accepted as long as no line device has incl_loc = y; if any does,
        // the run stops with smt.msg.0754.
        if (tcadTable.isEmpty()) {
            boolean inclLoc = tdmsTable.stream().anyMatch(x -> StringUtils.equals(x.getString("incl_loc"), "y"));
            if (inclLoc) {
                String msg = messageHelper.getAsFormat("smt.msg.0754", new Object[]{prodCode});
                throw new BusinessException(msg);
            }
        }
        DataTable errorTable = new DataTable();
        DataTable tposTable = null;
        // Expands each BOM main row's point_str into one row per point and already rejects
        // duplicates, so every point_loc appears in tmBomTable at most once.
        DataTable tmBomTable = iteratorTmnToGetTmBomTable(tmnTable, tcadTable);
        // Builds one tpos row per dev_code + sub_code + pos_code of the program and appends
        // position, BOM and replacement findings to errorTable.
        tposTable = iteratorTpgmToCreateTposTable(source, plCode, bsMoRow, tmBomTable, dataSets, errorTable);
        // Runs before hand-placed and non-ordinary rows are added, so a board count derived from
        // the program is based on program rows only.
        DataRow proJbCntResultRow = getProJbCnt(bsPlSmtRow, bsMoRow, bsMoSmtRow, tdmsTable, tposTable, errorTable);
        String useProJb = proJbCntResultRow.getString("use_pro_jb");
        BigDecimal ajbCnt = proJbCntResultRow.getNumeric("ajb_cnt");
        // t is the board multiplier for every later step: hand-placed dosage, non-ordinary dosage
        // and the per-point count in validatePgmAndMoJoinedBoard.
        DataRow joinedBoardReturnRow = validateJoinedBoardAndGetT(newJoinedBoard, proJbCntResultRow, bsPlSmtRow, bsMoRow, bsMoSmtRow, tmnTable, tposTable, errorTable);
        BigDecimal t = joinedBoardReturnRow.getNumeric("t");
        BigDecimal aboard1 = joinedBoardReturnRow.getNumeric("aboard_1");
        // hm_list holds the BOM materials that received a hand-placed row. validateBomPoint leaves
        // them out, because they were missing from the program-built rows.
        DataRow handPosReturnRow = validateHandPosAndAddTpos(t, plCode, bsMoRow, tmnTable, tdmsTable, tdpsTable, tposTable, errorTable);
        List<String> hmList = handPosReturnRow.getObject("hm_list", List.class);
        //验证BOM点位
        validateBomPoint(hmList, bsMoRow, tmBomTable, tpgmTable, errorTable);
        // Non-ordinary BOM main materials (mtrl_spcl other than 1) that are still missing get a
        // location-less row with dosage BOM dosage × t.
        addTposWithUnOrdinaryMtrl(t, plCode, bsMoRow, tmnTable, tposTable);
        // Replacement rows are added only after all main rows exist, so hand-placed and
        // non-ordinary main rows are copied for their replacements as well.
        validateReplMtrlAndAddTpos(tmnTable, tposTable, errorTable);
        // SKU resolution runs after the replacement rows exist, so those rows also receive a
        // sku_code when their own material has SKU rows on the order.
        validateSku(tpreTable, tmnTable, tmnOptsTable, tdmsTable, tposTable, errorTable);
        validateLedHasSku(orgCode, bsMoRow, tmnTable, tposTable, errorTable);
        validatePointLocInDiffDev(bsMoRow, tpgmTable, errorTable);
        validatePgmAndMoJoinedBoard(t, useProJb, bsMoRow, tdmsTable, tposTable, errorTable);
        // Runs after every comparison against t and ds, so those checks see dosages and point
        // lists before the joined_mult multiplication; only the returned table is multiplied.
        calculateJoinedMult(bsMoSmtRow, tcadTable, tposTable);
        //- 按多少couple算就要显示多少couple的【aloc_t】
        if (NumberUtils.greater(aboard1, 0)) {
            useProJb = "y";
            ajbCnt = aboard1;
        }
        // Turns each row's builder into a sorted comma list in point_str and removes the builder,
        // so the returned rows hold only plain values. For example, a builder with R2,R1,R2
        // becomes R1,R2,R2.
        tposTable.forEach(x -> {
            StringBuilder pointStrBuilder = x.getObject("point_str_builder", StringBuilder.class);
            String pointStr = sortPointStr(pointStrBuilder).stream().collect(Collectors.joining(","));
            x.remove("point_str_builder");
            x.setObject("point_str", pointStr);
        });
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("bs_mo_row", bsMoRow);
        p.setObject("tpos_table", tposTable);
        // Fills every column the location rows need and looks up SKU, device and material names.
        // It has to come before appendColumnAttribute, which takes the column set from the first
        // row.
        completeTposTableField(p);
        appendColumnAttribute(tposTable);
        appendColumnAttribute(errorTable);
        // Removes duplicate findings by their visible fields, keeping the first occurrence, and
        // refills the table in that order before material names are added.
        List<DataRow> errRowList = distinctErrorRowList(errorTable);
        errorTable.clear();
        errorTable.addRows(new ArrayList<>(errRowList));
        completeErrorTable(orgCode, errorTable, tmnTable, tpgmTable);
        DataRow r = DataRowImpl.create();
        r.setObject("tpos_table", tposTable);
        r.setObject("error_table", errorTable);
        r.setObject("use_pro_jb", useProJb);
        r.setObject("ajb_cnt", ajbCnt);
        return r;
    }

    /**
     * Re-reads the order, its SMT row and its schedule and compares them with the copies the
     * client got from getBaseData. A difference in pl_code (only for source_type 1, the default),
     * phase, joined_board, joined_mult, joined_type, bom_side, p_qty, mo_stat or is_over throws
     * smt.msg.1336 with the column label and its current value. Then it checks the tpos table:
     * every order SKU row must appear with the same material and SKU, no hand-placed row may lack
     * its assigned position, and no hand-placed position may hold two main materials.
     */
    public void checkBeforeSave(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "org_code", "bs_mo_row",
                "bs_mo_smt_row", "bs_pl_row", "tpos_table"
        }, 5L);
        String orgCode = params.getString("org_code");
        DataRow bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        DataRow bsMoSmtRow = params.getObject("bs_mo_smt_row", DataRow.class);
        DataRow bsPlRow = params.getObject("bs_pl_row", DataRow.class);
        checkHelper.checkParams(params, new String[]{"tpos_table"}, 2L);
        DataTable tposTable = params.getObject("tpos_table", DataTable.class);
        // source_type defaults to 1; any other value skips only the line comparison below.
        int sourceType = params.existsAndNotEmpty("source_type") ? params.getInt("source_type") : 1;
        String moCode = bsMoRow.getString("mo_code");
        // Fresh copies from the database; the comparisons below detect changes made to the order
        // since the client's copies were read.
        DataRow newBsMoRow = getBsMoRow(orgCode, moCode);
        DataRow newBsMoSmtRow = getBsMoSmtRow(orgCode, moCode);
        DataRow newBsMoSchedRow = getBsMoSchedRow(orgCode, moCode);
        if (sourceType == 1) {
            String newPlCode = newBsMoSchedRow.getString("pl_code");
            if (!StringUtils.equals(newPlCode, bsPlRow.getString("pl_code"))) {
                String plCodeName = messageHelper.getColumn("pl_code");
                String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{plCodeName, newPlCode});
                throw new BusinessException(msg);
            }
        }
        //工艺阶段
        String newPhaseCode = newBsMoRow.getString("phase_code");
        if (!StringUtils.equals(newPhaseCode, bsMoRow.getString("phase_code"))) {
            String phaseCodeName = messageHelper.getColumn("phase_code");
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{phaseCodeName, newPhaseCode});
            throw new BusinessException(msg);
        }
        BigDecimal newJoinedBoard = newBsMoSmtRow.getNumeric("joined_board");
        if (NumberUtils.notEqual(newJoinedBoard, bsMoSmtRow.getNumeric("joined_board"))) {
            String joinedBoardName = messageHelper.getColumn("joined_board");
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{joinedBoardName, newJoinedBoard});
            throw new BusinessException(msg);
        }
        BigDecimal newJoinedMult = newBsMoSmtRow.getNumeric("joined_mult");
        if (NumberUtils.notEqual(newJoinedMult, bsMoSmtRow.getNumeric("joined_mult"))) {
            String joinedMultName = messageHelper.getColumn("joined_mult");
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{joinedMultName, newJoinedMult});
            throw new BusinessException(msg);
        }
        int newJoinedType = newBsMoSmtRow.getInt("joined_type");
        if (newJoinedType != bsMoSmtRow.getInt("joined_type")) {
            String joinedTypeName = messageHelper.getColumn("joined_type");
            String newJoinedTypeValueName = columnMapHelper.getColumnValueName("joined_type", newJoinedType);
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{joinedTypeName, newJoinedTypeValueName});
            throw new BusinessException(msg);
        }
        int newBomSide = newBsMoSmtRow.getInt("bom_side");
        if (newBomSide != bsMoSmtRow.getInt("bom_side")) {
            String bomSideName = messageHelper.getColumn("bom_side");
            String newBomSideValueName = columnMapHelper.getColumnValueName("bom_side", newBomSide);
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{bomSideName, newBomSideValueName});
            throw new BusinessException(msg);
        }
        BigDecimal newPqty = newBsMoRow.getNumeric("p_qty");
        if (NumberUtils.notEqual(newPqty, bsMoRow.getNumeric("p_qty"))) {
            String pQtyName = messageHelper.getColumn("p_qty");
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{pQtyName, newPqty});
            throw new BusinessException(msg);
        }
        int newMoStat = newBsMoRow.getInt("mo_stat");
        if (newMoStat != bsMoRow.getInt("mo_stat")) {
            String moStatName = messageHelper.getColumn("mo_stat");
            String newMoStatValueName = columnMapHelper.getColumnValueName("mo_stat", newMoStat);
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{moStatName, newMoStatValueName});
            throw new BusinessException(msg);
        }
        String newIsOver = newBsMoRow.getString("is_over");
        if (!StringUtils.equals(newIsOver, bsMoRow.getString("is_over"))) {
            String isOverName = messageHelper.getColumn("is_over");
            String newIsOverValueName = columnMapHelper.getColumnValueName("is_over", newIsOver);
            String msg = messageHelper.getAsFormat("smt.msg.1336", new Object[]{isOverName, newIsOverValueName});
            throw new BusinessException(msg);
        }
        // SKU rows are read again from bs_mn_opts (only sku_mn_qty above 0) rather than taken from
        // the client, so the check uses the order's current SKU rows.
        DataTable tmnOptsTable = getTmnOptsTable(orgCode, moCode);
        List<DataRow> skuTmnOptsRowList = tmnOptsTable.stream().filter(x -> StringUtils.isNotEmpty(x.getString("sku_code"))).collect(Collectors.toList());
        for (DataRow skuTmnRow : skuTmnOptsRowList) {
            String tmnOptsMtrlCode = skuTmnRow.getString("mtrl_code");
            skuTmnRow.getString("main_code");
            String tmnOptsSkuCode = skuTmnRow.getString("sku_code");
            // For example, an SKU row for material M with SKU S passes only if some tpos row has
            // mtrl_code M and sku_code S; a row for M with an empty sku_code does not count.
            boolean anyMatch = tposTable.stream().anyMatch(x -> StringUtils.equals(x.getString("mtrl_code"), tmnOptsMtrlCode) && StringUtils.equals(x.getString("sku_code"), tmnOptsSkuCode));
            if (!anyMatch) {
                String msg = messageHelper.getAsFormat("smt.msg.0783", new Object[]{tmnOptsMtrlCode, tmnOptsSkuCode});
                throw new BusinessException(msg);
            }
        }
        List<DataRowImpl> handPostTposRowList = tposTable.stream()
                .filter(x -> x.getInt("pos_type") == 4).collect(Collectors.toList());
        // assign_pos_code y on a hand-placed row is set by validateHandPosAndAddTpos when mesp0020
        // is not 0; saving is refused while such a row still has no pos_code.
        Optional<DataRowImpl> findFirst = handPostTposRowList.stream()
                .filter(x -> x.getInt("pos_type") == 4 && StringUtils.equals(x.getString("assign_pos_code"), "y") && StringUtils.isEmpty(x.getString("pos_code"))).findFirst();
        if (findFirst.isPresent()) {
            DataRow tposRow = findFirst.get();
            String msg = messageHelper.getAsFormat("smt.msg.0784", new Object[]{tposRow.getString("mtrl_code")});
            throw new BusinessException(msg);
        }
        // Groups hand-placed rows by the concatenated dev_code + sub_code + pos_code and rejects a
        // position holding more than one main_code. Replacement copies keep their main row's
        // main_code, so they do not trigger this.
        Map<String, List<DataRow>> sameDevPosCodeMap = handPostTposRowList.stream()
                .collect(Collectors.groupingBy(x -> x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code")));
        for (Map.Entry<String, List<DataRow>> entry : sameDevPosCodeMap.entrySet()) {
            Set<String> mainCodeSet = entry.getValue().stream()
                    .map(x -> x.getString("main_code"))
                    .collect(Collectors.toSet());
            if (mainCodeSet.size() > 1) {
                DataRow tposRow = entry.getValue().get(0);
                String msg = messageHelper.getAsFormat("smt.msg.0785", new Object[]{tposRow.getString("dev_code"), tposRow.getString("pos_code")});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Writes a validated program. It replaces the order's bs_mo_mtrlloc rows with tpos_table and
     * rebuilds mes_mo_sub_scan and mes_mo_tray_scan from the same table. It marks bs_mo as checked
     * and updates bs_mo_smt.joined_board only when use_pro_jb is y. It logs event EVT_MES00011
     * with both updates and finally calls smtProSaveApi. Each delete runs only when rows exist and
     * is followed by its insert, so earlier rows are replaced, not merged. insertBsMoMtrlloc
     * changes the tpos_table rows in place before inserting them.
     */
    @MasterTransactional
    public void save(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "org_code", "bs_mo_row",
                "bs_mo_smt_row", "bs_pl_row", "tpos_table"
        }, 5L);
        String orgCode = params.getString("org_code");
        DataRow bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        DataRow bsMoSmtRow = params.getObject("bs_mo_smt_row", DataRow.class);
        DataRow bsPlRow = params.getObject("bs_pl_row", DataRow.class);
        checkHelper.checkParams(params, new String[]{"tpos_table"}, 2L);
        DataTable tposTable = params.getObject("tpos_table", DataTable.class);
        // use_pro_jb defaults to n; ajb_cnt is required only when it is y, because only then is it
        // written to bs_mo_smt.joined_board.
        String useProJb = params.existsAndNotEmpty("use_pro_jb") ? params.getString("use_pro_jb") : "n";
        BigDecimal ajbCnt = null;
        if (StringUtils.equals(useProJb, "y")) {
            checkHelper.checkParams(params, new String[]{"ajb_cnt"}, 5L);
            ajbCnt = params.getNumeric("ajb_cnt");
        }
        String moCode = bsMoRow.getString("mo_code");
        List<DataRow> bsMoMtrllocRowList = getBsMoMtrllocRowList(orgCode, moCode);
        if (!CollectionUtils.isEmpty(bsMoMtrllocRowList)) {
            deleteBsMoMtrlloc(bsMoMtrllocRowList);
        }
        insertBsMoMtrlloc(bsMoRow, tposTable);
        List<DataRow> mesMoSubScanRowList = getMesMoSubScanRowList(orgCode, moCode);
        if (!CollectionUtils.isEmpty(mesMoSubScanRowList)) {
            deleteMesMoSubScan(mesMoSubScanRowList);
        }
        insertMesMoSubScan(orgCode, moCode, tposTable);
        List<DataRow> mesMoTrayScanRowList = getMesMoTrayScanRowList(orgCode, moCode);
        if (!CollectionUtils.isEmpty(mesMoTrayScanRowList)) {
            deleteMesMoTrayScan(mesMoTrayScanRowList);
        }
        insertMesMoTrayScan(orgCode, moCode, tposTable);
        DataRow updateMoParam = updateBsMo(bsMoRow);
        DataRow updateMoSmtParam = updateBsMoSmt(useProJb, ajbCnt, bsMoSmtRow);
        BsLogDto bsDocLog = new BsLogDto();
        DataRow body = bsDocLog.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00011");
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);
        bsDocLog.add("bs_mo").addAll(updateMoParam);
        // updateBsMoSmt returns null unless use_pro_jb is y, so the log gets a bs_mo_smt section
        // only when that table was changed.
        if (null != updateMoSmtParam) {
            bsDocLog.add("bs_mo_smt").addAll(updateMoSmtParam);
        }
        bsService.insertBsDocLog(bsDocLog);
        DataRow apiInP = DataRowImpl.create();
        apiInP.setObject("is_cancel_prochk", "n");
        apiInP.addAll(params);
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtProSaveApi(apiInP));
    }

    /**
     * Picks one of four messages from two facts: whether any tpos row is hand-placed (pos_type 4)
     * and whether any finding is a warning (msg_level 1). Both give smt.msg.0788, only warnings
     * smt.msg.0787, only hand-placed rows smt.msg.0786, and neither the generic success text.
     * Error-level findings (msg_level 2) do not affect the choice.
     */
    public DataRow afterSaveTip(DataRow params) {
        DataRow r = DataRowImpl.create();
        checkHelper.checkParams(params, new String[]{"org_code", "tpos_table", "error_table"}, 5L);
        DataTable tposTable = params.getObject("tpos_table", DataTable.class);
        DataTable errorTable = params.getObject("error_table", DataTable.class);
        boolean hasHandPost = tposTable.stream().anyMatch(x -> x.getInt("pos_type") == 4);
        boolean hasWarning = errorTable.stream().anyMatch(x -> StringUtils.equals(x.getString("msg_level"), "1"));
        String msg = null;
        if (hasWarning && hasHandPost) {
            msg = messageHelper.getAsFormat("smt.msg.0788", new Object[0]);
        } else if (hasWarning && !hasHandPost) {
            msg = messageHelper.getAsFormat("smt.msg.0787", new Object[0]);
        } else if (!hasWarning && hasHandPost) {
            msg = messageHelper.getAsFormat("smt.msg.0786", new Object[0]);
        } else {
            msg = messageHelper.getAsFormat("common.ui.pda.operatesuccess", new Object[0]);
        }
        r.setObject("msg", msg);
        return r;
    }

    /**
     * Allows withdrawing a check only when every gate below holds; each failure throws its own
     * message. The order must already be checked (is_prochk y), checkStat must accept its mo_stat
     * for 1 or 5, and its phase must have phase_type 2. No bs_mn_lpn row of the order may have
     * lpn_mp_stat 1 or 2, and no bs_mo_tf row with tf_stat 1 may name the order. On success the
     * check hook runs with is_cancel_prochk y, and only org_code and mo_code are returned.
     */
    public DataRow checkBeforeCancel(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        String isProchk = bsMoRow.getString("is_prochk");
        if (!StringUtils.equals(isProchk, "y")) {
            String msg = messageHelper.getAsFormat("smt.msg.0161", new Object[]{moCode});
            throw new BusinessException(msg);
        }
        checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", new int[]{1, 5});
        String phaseCode = bsMoRow.getString("phase_code");
        DataRow bsPhaseRow = getBsPhaseRow(orgCode, phaseCode);
        int phaseType = bsPhaseRow.getInt("phase_type");

        // Only phase_type 2 passes; the message shows the order, the phase code and the display
        // name of its phase type.
        if (phaseType != 2) {
            String phaseTypeValueName = columnMapHelper.getColumnValueName("phase_type", phaseType);
            String msg = messageHelper.getAsFormat("mes.msg.0221", new Object[]{moCode, phaseCode, phaseTypeValueName});
            throw new BusinessException(msg);
        }
        // 校验工单是否存在LPN数据
        DataRow p = DataRowImpl.create();
        String sql = "select mn_inc \n from bs_mn_lpn \n where org_code =:org_code \n and mn_code =:mo_code \n and lpn_mp_stat in(1,2)";
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        Boolean hasMnLpnData = masterDaoHelper.hasData(sql, p);

        // 如果工单存在LPN数据，不可取消
        if (hasMnLpnData) {
            String msg = messageHelper.getAsFormat("smt.msg.0789", new Object[]{moCode});
            throw new BusinessException(msg);
        }

        p.clear();
        // Matches the order as either source (mo_code) or target (mo_code_t) of a transfer with
        // tf_stat 1; selectOne takes a single row.
        sql = "select mo_code ,mo_code_t ,mtrl_tf_type \n from bs_mo_tf \n where org_code =:org_code \n and tf_stat =1 \n and (mo_code =:mo_code or mo_code_t =:mo_code) ";
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow moTfRow = masterDaoHelper.selectOne(sql, p);

        if (null != moTfRow) {
            ///原工单
            String sourceMoCode = moTfRow.getString("mo_code");
            ///目标工单
            String targetMoCode = moTfRow.getString("mo_code_t");
            //转料类型
            int mtrlTfType = moTfRow.getInt("mtrl_tf_type");
            // mtrl_tf_type 1 or 4 has its own message. For other types the message depends on
            // whether this order is the target (smt.msg.0790, naming the source) or the source
            // (smt.msg.0880, naming the target).
            if (mtrlTfType == 1 || mtrlTfType == 4) {
                String errMsg = messageHelper.getAsFormat("smt.msg.1332", new Object[]{moCode});
                throw new BusinessException(errMsg);
            }
            if (StringUtils.equals(moCode, targetMoCode)) {
                String msg = messageHelper.getAsFormat("smt.msg.0790", new Object[]{moCode, sourceMoCode});
                throw new BusinessException(msg);
            }
            if (StringUtils.equals(moCode, sourceMoCode)) {
                String msg = messageHelper.getAsFormat("smt.msg.0880", new Object[]{moCode, targetMoCode});
                throw new BusinessException(msg);
            }
        }
        DataRow apiInP = DataRowImpl.create();
        apiInP.addAll(params);
        apiInP.setObject("is_cancel_prochk", "y");
        DataRow apiOutP = DataRowImpl.create();
        // apiOutP is passed empty and is not read afterwards.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtProCheckApi(apiInP, apiOutP));
        DataRow r = DataRowImpl.create();
        r.setObject("org_code", orgCode);
        r.setObject("mo_code", moCode);
        return r;
    }

    /**
     * Undoes save: it clears is_prochk, prochk_by and prochk_date on bs_mo, copies the location
     * rows to bs_mo_mtrlloc_bak and deletes them, and deletes both scan tables for the order. It
     * then releases the pre-lock once per distinct sub_code, logs EVT_MES00012 and calls
     * smtProSaveApi with is_cancel_prochk y. None of the checks of checkBeforeCancel are repeated
     * here.
     */
    @MasterTransactional
    public DataRow cancelValidate(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow bsMoRow = getBsMoRow(orgCode, moCode);
        // Read before any change, so both the backup and the sub_code list below use the rows as
        // they were stored.
        List<DataRow> bsMoMtrllocRowList = getBsMoMtrllocRowList(orgCode, moCode);
        //1.更新工单状态
        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setObject("is_prochk", "n");
        updateMoParam.setNull(new String[]{"prochk_by", "prochk_date"});
        updateMoParam.setObject("old_org_code", bsMoRow.getObject("org_code"));
        updateMoParam.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        updateMoParam.setObject("old_is_prochk", bsMoRow.getObject("is_prochk"));
        updateMoParam.setObject("old_prochk_by", bsMoRow.getObject("prochk_by"));
        updateMoParam.setObject("old_prochk_date", bsMoRow.getObject("prochk_date"));
        masterDaoHelper.updateTable("bs_mo", updateMoParam);
        //- 先把資料複製到 bs_mo_mtrlloc_bak
        bsMoMtrllocRowList.forEach(x -> {
            x.setObject("adj_code", uuidHelper.next());
            x.setObject("old_mtrlloc_id", x.getObject("mtrlloc_id"));
        });
        masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", bsMoMtrllocRowList);
        masterDaoHelper.deleteTable("bs_mo_mtrlloc", bsMoMtrllocRowList);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        String deleteSubScanSql = "delete from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code ";
        masterDaoHelper.update(deleteSubScanSql, p);
        String deleteTrayScanSql = "delete from mes_mo_tray_scan where org_code=:org_code and mo_code=:mo_code ";
        masterDaoHelper.update(deleteTrayScanSql, p);

        // 調用配料模塊接口-调用SMT取消解除预锁定的方法
        // 2.获取接口参数：subCode 接口参数 bsMoMtrllocRowList,注意不要都循环进去
        Set<String> subCodeSet = bsMoMtrllocRowList.stream().map(x -> x.getString("sub_code")).collect(Collectors.toSet());

        // 3.调用接口
        for (String subCode : subCodeSet) {
            // p is reused for each sub_code; clear removes the keys of the delete statements and
            // of the previous iteration. For example, three location rows on sub codes A, A and B
            // lead to two calls.
            p.clear();
            p.setObject("aorg_code", orgCode);
            p.setObject("amo_code", moCode);
            // 2、备料锁定
            p.setObject("remove_tag", 2);
            p.setObject("asub_code", subCode);
            // aremark carries the display name of event EVT_MES00012, the same event logged below.
            p.setObject("aremark", columnMapHelper.getColumnValueName("evt_code", "EVT_MES00012"));
            smtRelieveCommonService.smtRemovePreSL(p);
        }
        // 4.写入单据日志
        BsLogDto bsDocLog = new BsLogDto();
        DataRow body = bsDocLog.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00012");
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);
        bsDocLog.add("bs_mo").addAll(updateMoParam);
        bsService.insertBsDocLog(bsDocLog);
        // 5.调用自定义接口
        DataRow apiInP = DataRowImpl.create();
        apiInP.addAll(params);
        apiInP.setObject("is_cancel_prochk", "y");

        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtProSaveApi(apiInP));

        DataRow r = DataRowImpl.create();
        r.setObject("org_code", orgCode);
        r.setObject("mo_code", moCode);
        return r;
    }

    /**
     * Called by save only when the order already has location rows; the given rows are changed in
     * place before they are deleted.
     */
    private void deleteBsMoMtrlloc(List<DataRow> bsMoMtrllocRowList) {
        //- 設置刪除用的old欄位
        bsMoMtrllocRowList.forEach(x -> {
            x.setObject("old_mtrlloc_id", x.getObject("mtrlloc_id"));
        });
        masterDaoHelper.deleteTable("bs_mo_mtrlloc", bsMoMtrllocRowList);
    }

    /**
     * Completes each tpos row in place and inserts all of them into bs_mo_mtrlloc. Material rows
     * are fetched once for the distinct mtrl_code values in slices of up to 500, and a row gets
     * nctl_ld y when its material has mtrl_spcl 2, 3 or 5. Empty dev, sub and pos codes become -,
     * and an empty track_name becomes 0. fbl_cmp is reset to n and prod_dosage to 1 regardless of
     * what the client sent.
     */
    private void insertBsMoMtrlloc(DataRow bsMoRow, DataTable tposTable) {
        String orgCode = bsMoRow.getString("org_code");
        bsMoRow.getString("mo_code");
        Set<String> mtrlCodeSet = tposTable.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
        List<String> mtrlCodeList = new ArrayList<>();
        mtrlCodeList.addAll(mtrlCodeSet);
        List<DataRow> bsMtrlRowList = getBsMtrlBatch(orgCode, mtrlCodeList);
        // 2.拼接参数
        tposTable.forEach(x -> {
            String mtrlCode = x.getString("mtrl_code");
            Optional<DataRow> bsMtrlFindFirst = bsMtrlRowList.stream()
                    .filter(y -> StringUtils.equals(y.getString("mtrl_code"), mtrlCode) && (y.getInt("mtrl_spcl") == 2 || y.getInt("mtrl_spcl") == 3 || y.getInt("mtrl_spcl") == 5))
                    .findFirst();
            String nctlLd = "n";
            if (bsMtrlFindFirst.isPresent()) {
                nctlLd = "y";
            }
            if (x.notExistsOrIsEmpty("dev_code")) {
                x.setObject("dev_code", "-");
            }
            if (x.notExistsOrIsEmpty("sub_code")) {
                x.setObject("sub_code", "-");
            }
            if (x.notExistsOrIsEmpty("pos_code")) {
                x.setObject("pos_code", "-");
            }
            if (x.notExistsOrIsEmpty("track_name")) {
                x.setObject("track_name", 0);
            }
            x.setObject("fbl_cmp", "n");
            x.setObject("nctl_ld", nctlLd);
            //- 原始bom用量
            x.setObject("prod_dosage", BigDecimal.ONE);
        });
        masterDaoHelper.insertTable("bs_mo_mtrlloc", tposTable.getRows());
    }

    /**
     * Sets the old_ key fields from each row's own values, the same pattern deleteBsMoMtrlloc
     * uses, and then deletes the rows from mes_mo_sub_scan.
     */
    private void deleteMesMoSubScan(List<DataRow> mesMoSubScanRowList) {
        mesMoSubScanRowList.forEach(x -> {
            x.setObject("old_org_code", x.getObject("org_code"));
            x.setObject("old_mo_code", x.getObject("mo_code"));
            x.setObject("old_dev_code", x.getObject("dev_code"));
            x.setObject("old_sub_code", x.getObject("sub_code"));
        });
        masterDaoHelper.deleteTable("mes_mo_sub_scan", mesMoSubScanRowList);

    }

    /**
     * Creates one mes_mo_sub_scan row per distinct wp_code + dev_code + sub_code among tpos rows
     * with pos_type 1 or 3, with both scan flags n. For example, three such rows on D1/S1 and one
     * on D1/S2 give two rows.
     */
    private void insertMesMoSubScan(String orgCode, String moCode, DataTable tposTable) {
        List<DataRow> tmpTposRowList = tposTable.stream().filter(x -> x.getInt("pos_type") == 3 || x.getInt("pos_type") == 1).map(x -> {
            DataRow tmpRow1 = DataRowImpl.create();
            tmpRow1.setObject("wp_code", x.getString("wp_code"));
            tmpRow1.setObject("dev_code", x.getString("dev_code"));
            tmpRow1.setObject("sub_code", x.getString("sub_code"));
            return tmpRow1;
        }).collect(Collectors.toList());
        // Keeps the first row of each key; only the three code values are copied, so the choice of
        // row within a group makes no difference.
        Map<String, DataRow> groupMap = tmpTposRowList.stream().collect(Collectors.groupingBy(x -> x.getString("wp_code") + x.getString("dev_code") + x.getString("sub_code"), Collectors.collectingAndThen(Collectors.toList(), v -> v.get(0))));
        List<DataRow> mesMoSubScanRowList = new ArrayList<>();
        for (Map.Entry<String, DataRow> entry : groupMap.entrySet()) {
            DataRow tmpRow = entry.getValue();
            DataRow row = DataRowImpl.create();
            row.setObject("org_code", orgCode);
            row.setObject("mo_code", moCode);
            row.setObject("dev_code", tmpRow.getObject("dev_code"));
            row.setObject("sub_code", tmpRow.getObject("sub_code"));
            row.setObject("wp_code", tmpRow.getObject("wp_code"));
            row.setObject("is_send_scan", "n");
            row.setObject("is_prod_scan", "n");
            mesMoSubScanRowList.add(row);
        }
        masterDaoHelper.insertTable("mes_mo_sub_scan", mesMoSubScanRowList);
    }

    /**
     * Sets the old_ key fields from each row's own values and then deletes the rows from
     * mes_mo_tray_scan.
     */
    private void deleteMesMoTrayScan(List<DataRow> mesMoTrayScanRowList) {
        mesMoTrayScanRowList.forEach(x -> {
            x.setObject("old_org_code", x.getObject("org_code"));
            x.setObject("old_mo_code", x.getObject("mo_code"));
            x.setObject("old_wp_code", x.getObject("wp_code"));
            x.setObject("old_dev_code", x.getObject("dev_code"));
        });
        masterDaoHelper.deleteTable("mes_mo_tray_scan", mesMoTrayScanRowList);

    }

    /**
     * Creates one mes_mo_tray_scan row per distinct wp_code + dev_code among tray rows (pos_type
     * 2). Unlike the sub scan table, sub_code is not part of the key.
     */
    private void insertMesMoTrayScan(String orgCode, String moCode, DataTable tposTable) {
        //- 插入工单托盘扫描数据
        List<DataRow> tmpRowList = tposTable.stream().filter(x -> x.getInt("pos_type") == 2).map(x -> {
            DataRow tmpRow1 = DataRowImpl.create();
            tmpRow1.setObject("wp_code", x.getString("wp_code"));
            tmpRow1.setObject("dev_code", x.getString("dev_code"));
            return tmpRow1;
        }).collect(Collectors.toList());
        Map<String, DataRow> groupMap = tmpRowList.stream().collect(Collectors.groupingBy(x -> x.getString("wp_code") + x.getString("dev_code"), Collectors.collectingAndThen(Collectors.toList(), v -> v.get(0))));
        List<DataRow> mesMoTrayScanRowList = new ArrayList<>();
        for (Map.Entry<String, DataRow> entry : groupMap.entrySet()) {
            DataRow tmpRow = entry.getValue();
            DataRow row = DataRowImpl.create();
            row.setObject("org_code", orgCode);
            row.setObject("mo_code", moCode);
            row.setObject("wp_code", tmpRow.getObject("wp_code"));
            row.setObject("dev_code", tmpRow.getObject("dev_code"));
            row.setObject("is_send_scan", "n");
            row.setObject("is_prod_scan", "n");
            mesMoTrayScanRowList.add(row);
        }
        masterDaoHelper.insertTable("mes_mo_tray_scan", mesMoTrayScanRowList);

    }

    /**
     * Marks the order as checked by the current user at the database server's time. The old_
     * fields carry the previous values, and the row is returned so save can log it.
     */
    private DataRow updateBsMo(DataRow bsMoRow) {
        DataRow r = DataRowImpl.create();
        r.setObject("is_prochk", "y");  //- 是否已检测
        r.setObject("prochk_by", requestHelper.getUser().getUserCode()); //- 检测员
        r.setObject("prochk_date", masterDaoHelper.getServerDateTime()); //- 检测时间
        r.setObject("old_org_code", bsMoRow.getObject("org_code"));
        r.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        r.setObject("old_is_prochk", bsMoRow.getObject("is_prochk"));
        r.setObject("old_prochk_by", bsMoRow.getObject("prochk_by"));
        r.setObject("old_prochk_date", bsMoRow.getObject("prochk_date"));
        masterDaoHelper.updateTable("bs_mo", r);
        return r;
    }

    /**
     * Writes the board count to bs_mo_smt.joined_board only when use_pro_jb is y and returns the
     * written row; otherwise it writes nothing and returns null. ajbCnt is the ajb_cnt the client
     * sends back from validate.
     */
    private DataRow updateBsMoSmt(String useProJb, BigDecimal ajbCnt, DataRow bsMoSmtRow) {
        DataRow r = null;
        if (StringUtils.equals(useProJb, "y")) {
            r = DataRowImpl.create();
            r.setObject("joined_board", ajbCnt);
            r.setObject("old_org_code", bsMoSmtRow.getObject("org_code"));
            r.setObject("old_mo_code", bsMoSmtRow.getObject("mo_code"));
            r.setObject("old_joined_board", bsMoSmtRow.getObject("joined_board"));
            masterDaoHelper.updateTable("bs_mo_smt", r);
        }
        return r;
    }

    /**
     * Returns all columns of the order's location rows in a new list, empty when there are none.
     * Callers can test it with isEmpty and change the rows before deleting or copying them.
     */
    private List<DataRow> getBsMoMtrllocRowList(String orgCode, String moCode) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select * from bs_mo_mtrlloc \n where org_code=:org_code \n and mo_code=:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        if (tmpTable.isNotEmpty()) {
            resultList.addAll(tmpTable.getRows());
        }
        return resultList;
    }

    /**
     * Reads only the key columns that deleteMesMoSubScan copies into old_ fields; returns an empty
     * list when the order has none.
     */
    private List<DataRow> getMesMoSubScanRowList(String orgCode, String moCode) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mo_code ,dev_code ,sub_code \n from mes_mo_sub_scan \n where org_code=:org_code and mo_code=:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        if (tmpTable.isNotEmpty()) {
            resultList.addAll(tmpTable.getRows());
        }
        return resultList;
    }

    /**
     * Reads only the key columns that deleteMesMoTrayScan copies into old_ fields; returns an
     * empty list when the order has none.
     */
    private List<DataRow> getMesMoTrayScanRowList(String orgCode, String moCode) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mo_code ,wp_code ,dev_code \n from mes_mo_tray_scan \n where org_code=:org_code and mo_code=:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        if (tmpTable.isNotEmpty()) {
            resultList.addAll(tmpTable.getRows());
        }
        return resultList;
    }

    /**
     * Expands every BOM main row (is_main y) with a non-empty point_str into one row per point,
     * holding mtrl_code, point_loc and the CAD side_flag. An empty element stops the run with
     * smt.msg.0755. When CAD points exist, a point missing from them stops it with smt.msg.0756;
     * with no CAD points at all, side_flag is null. A point listed by more than one row stops it
     * with smt.msg.0757.
     */
    private DataTable iteratorTmnToGetTmBomTable(DataTable tmnTable, DataTable tcadTable) {
        DataTable tmBomTable = new DataTable();
        List<DataRow> tmnMainRowList = tmnTable.stream()
                .filter(x -> StringUtils.equals(x.getString("is_main"), "y") && StringUtils.isNotEmpty(x.getString("point_str")))
                .collect(Collectors.toList());
        for (DataRow tmnMainRow : tmnMainRowList) {
            String mtrlCode = tmnMainRow.getString("mtrl_code");
            String pointStr = tmnMainRow.getString("point_str");
            // The -1 limit keeps trailing empty elements, so R1,R2, yields three elements, and the
            // empty last one is reported instead of being dropped.
            String[] locArr = pointStr.split(",", -1);
            for (String loc : locArr) {
                if (StringUtils.isEmpty(StringUtils.trimToEmpty(loc))) {
                    String msg = messageHelper.getAsFormat("smt.msg.0755", new Object[]{mtrlCode});
                    throw new BusinessException(msg);
                }
                DataRow tcadRow = null;
                if (tcadTable.isNotEmpty()) {
                    Optional<DataRowImpl> findFirst = tcadTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("point_loc"), loc)).findFirst();
                    if (!findFirst.isPresent()) {
                        String msg = messageHelper.getAsFormat("smt.msg.0756", new Object[]{mtrlCode, loc});
                        throw new BusinessException(msg);
                    }
                    tcadRow = findFirst.get();
                }
                boolean tmpBool = tcadTable.isEmpty()
                        || tcadTable.isNotEmpty() && null != tcadRow;
                if (tmpBool) {
                    DataRow tmBom = DataRowImpl.create();
                    tmBom.setObject("mtrl_code", mtrlCode);
                    tmBom.setObject("point_loc", loc);
                    if (null != tcadRow) {
                        tmBom.setObject("side_flag", tcadRow.getObject("side_flag"));
                    } else {
                        tmBom.setNull("side_flag");
                    }
                    tmBomTable.add((DataRowImpl) tmBom);
                }
            }
        }
        Map<String, List<DataRow>> pointLocGroupRowMap = tmBomTable.stream()
                .collect(Collectors.groupingBy(x -> x.getString("point_loc")));
        // The message names the material whose row came first in the group; for example, R5 listed
        // under C1 and then C2 reports R5 with C1.
        pointLocGroupRowMap.forEach((k, v) -> {
            if (v.size() > 1) {
                String mtrlCode1 = v.get(0).getString("mtrl_code");
                String msg1 = messageHelper.getAsFormat("smt.msg.0757", new Object[]{k, mtrlCode1});
                throw new BusinessException(msg1);
            }
        });
        return tmBomTable;
    }

    /**
     * Walks the program rows in order and merges them into one tpos row per dev_code + sub_code +
     * pos_code. A row opening a new position must name a line device (error 2) and a position of
     * that device's model (error 3). Its material must not be a BOM row with mtrl_spcl 5 (error
     * 4), and when bs_mtrl knows it, its mg_type must be 1 (error 18). A failing row adds nothing.
     * Surviving rows, merged ones included, are then matched against the BOM points.
     */
    private DataTable iteratorTpgmToCreateTposTable(String source, String plCode,
                                                    DataRow bsMoRow, DataTable tmBomTable,
                                                    DataRow dataSets, DataTable errorTable
    ) {
        DataTable tposTable = new DataTable();

        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        DataTable tpgmTable = dataSets.getObject("tpgm_table", DataTable.class);
        DataTable tmnTable = dataSets.getObject("tmn_table", DataTable.class);
        DataTable tdmsTable = dataSets.getObject("tdms_table", DataTable.class);
        DataTable tdpsTable = dataSets.getObject("tdps_table", DataTable.class);
        DataTable tnhdTable = dataSets.getObject("tnhd_table", DataTable.class);
        DataTable treplTable = dataSets.getObject("trepl_table", DataTable.class);


        // Read once before the loop, since all five depend only on the order's phase.
        String mesp0010Val = getMesp0010(orgCode, phaseCode);
        int mesp0012Val = getMesp0012(orgCode, phaseCode);
        int mesp0013Val = getMesp0013(orgCode, phaseCode);
        int mesp0014Val = getMesp0014(orgCode, phaseCode);
        int mesp0017Val = getMesp0017(orgCode, phaseCode);

        for (DataRow tpgmRow : tpgmTable.getRows()) {
            ///机器代码
            String tpgmDevCode = tpgmRow.getString("dev_code");
            ///机器内部代码
            String tpgmSubCode = tpgmRow.getString("sub_code");
            ///位置代码
            String tpgmPosCode = tpgmRow.getString("pos_code");
            ///位置点，如：1,2,3,4,5
            String tpgmPointLoc = tpgmRow.getString("point_loc");
            ///料号
            String tpgmMtrlCode = tpgmRow.getString("mtrl_code");
            ///物料特殊码
            Object mtrlSpclObj = tpgmRow.getObject("mtrl_spcl");
            ///用量
            BigDecimal tpgmDosage = tpgmRow.getNumeric("dosage");
            ///哪个段用的料
            int tpgmMgType = tpgmRow.getInt("mg_type");
            // The filter tests the trimmed nthd_type for the substring 1, so any value containing
            // that character matches.
            Optional<DataRowImpl> tnhdFindFirst = tnhdTable.stream()
                    .filter(x -> StringUtils.trimToEmpty(x.getString("nthd_type")).contains(String.valueOf(1))
                            && StringUtils.equals(x.getString("mtrl_code"), tpgmMtrlCode)
                    ).findFirst();
            // With mesp0013 equal to 2, a program row for such a material becomes a warning and is
            // skipped completely, so it adds no dosage and no point.
            if (mesp0013Val == 2 && tnhdFindFirst.isPresent()) {
                String msg = messageHelper.getAsFormat("smt.msg.0758", new Object[]{tpgmMtrlCode});
                DataRow errRow = createWarningMsg("1", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, null);
                errorTable.add((DataRowImpl) errRow);
                continue;
            }
            DataRow tposRow = null;
            // The key is the plain concatenation of the three codes, as in the other position
            // groupings of this class.
            Optional<DataRowImpl> tposFindFirst = tposTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code"),
                            tpgmDevCode + tpgmSubCode + tpgmPosCode)).findFirst();
            if (tposFindFirst.isPresent()) {
                tposRow = tposFindFirst.get();
                // 同一位置已存在 - 元件用量增加，点位累加
                StringBuilder tposPointBuilder = tposRow.getObject("point_str_builder", StringBuilder.class);
                // Example: the first program row at a position with point R1 gives dosage 1 and
                // builder R1. A second row with R2 finds a non-empty builder, so dosage becomes 2
                // and the builder R1,R2. If the first row had no point, its program dosage, say 3,
                // was taken, and the next row adds its own program dosage instead of 1.
                BigDecimal tposDosage = tposRow.getNumeric("dosage");

                ///如果位置已有点位，需要加1,否则累加程式中的用量
                tposDosage = (null != tposPointBuilder && tposPointBuilder.length() > 0)
                        ? NumberUtils.add(tposDosage, BigDecimal.ONE) : NumberUtils.add(tposDosage, tpgmDosage);

                tposPointBuilder.append(",").append(tpgmPointLoc);
                tposRow.setNumeric("dosage", tposDosage);
                tposRow.setObject("point_str_builder", tposPointBuilder);
            } else {
                // Only a new position is checked against the line's devices and model positions;
                // later rows at the same position reuse the row created here.
                Optional<DataRowImpl> tdmsFindFirst = tdmsTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("dev_code"), tpgmDevCode)).findFirst();
                if (!tdmsFindFirst.isPresent()) {
                    String msg = messageHelper.getAsFormat("smt.msg.0759", new Object[]{tpgmDevCode, plCode});
                    DataRow errRow = createErrMsg("2", msg, tpgmDevCode, null, null, null, null);
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                DataRowImpl tdmsRow = tdmsFindFirst.get();
                String tdmDmdCode = tdmsRow.getString("dmd_code");
                Optional<DataRowImpl> tdpsFindFirst = tdpsTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("dmd_code") + x.getString("sub_code") + x.getString("pos_code"),
                                tdmDmdCode + tpgmSubCode + tpgmPosCode)).findFirst();
                if (!tdpsFindFirst.isPresent()) {
                    String msg = messageHelper.getAsFormat("smt.msg.0760", new Object[]{tpgmSubCode, tpgmPosCode, tdmDmdCode});
                    DataRow errRow = createErrMsg("3", msg, tpgmDevCode, tpgmPosCode, null, null, null);
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                DataRowImpl tdpsRow = tdpsFindFirst.get();
                Optional<DataRowImpl> tmnFindFirst = tmnTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tpgmMtrlCode) && x.getInt("mtrl_spcl") == 5)
                        .findFirst();
                if (tmnFindFirst.isPresent()) {
                    DataRowImpl tmnRow = tmnFindFirst.get();
                    String msg = messageHelper.getAsFormat("smt.msg.0761", new Object[]{tpgmMtrlCode});
                    DataRow errRow = createErrMsg("4", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmnRow.getString("mtrl_code"));
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                // mtrl_spcl is null when the left join to bs_mtrl found no row or the column is
                // empty, and then the mg_type test is skipped.
                if (null != mtrlSpclObj && tpgmMgType != 1) {
                    String mgTypeValueName = columnMapHelper.getColumnValueName("mg_type", tpgmMgType);
                    String msg = messageHelper.getAsFormat("smt.msg.0767", new Object[]{mgTypeValueName});
                    DataRow errRow = createErrMsg("18", msg, null, null, null, null, tpgmMtrlCode);
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                //点位
                StringBuilder pointStrBuilder = new StringBuilder();
                BigDecimal dosage = null;
                // A row with a point counts one part for that point; a row without a point takes
                // the program dosage as its count.
                if (StringUtils.isNotEmpty(tpgmPointLoc)) {
                    dosage = BigDecimal.ONE;
                    pointStrBuilder.append(tpgmPointLoc);
                } else {
                    dosage = tpgmDosage;
                }
                tposRow = createNewTposRow();
                tposRow.addAll(tpgmRow,
                        new String[]{"mtrl_code", "dev_code", "sub_code"
                                , "pos_code", "pos_type", "fed_desc"
                                , "verb_code", "pole_value", "locgrp_flag"});
                //复制非空字段
                String[] codes = {"dev_name", "sku_code", "sku_name", "is_led"};
                // Copies only non-blank values for these four, so createNewTposRow's nulls stay
                // when the program leaves them empty; the sku_code copied here is nulled again a
                // few lines below.
                BsUtils.copyNotBlankValue(tpgmRow, tposRow, codes);
                tposRow.setString("main_code", tpgmMtrlCode);
                tposRow.setString("is_main", "y");
                tposRow.setString("pl_code", plCode);
                //从位置表获取轨道数
                tposRow.setInt("track_num", tdpsRow.getInt("track_num"));
                //- 是否同位置可共用位置料
                tposRow.setString("is_mixed", tdpsRow.getString("is_mixed"));
                // wp_code comes from phase parameter mesp0010, not from the program row's own
                // wp_code.
                tposRow.setString("wp_code", mesp0010Val);
                tposRow.setNumeric("dosage", dosage);
                tposRow.setObject("point_str_builder", pointStrBuilder);
                //- sku及指定标记需要重新赋值
                tposRow.setNull(new String[]{"sku_code", "assign_pos_code", "assign_sku_code"});
                ///汇总表
                tposTable.add((DataRowImpl) tposRow);
            }
            //-- 是否触放
            Optional<DataRowImpl> tdmsFindFirst = tdmsTable.stream().filter(x -> StringUtils.equals(x.getString("dev_code"), tpgmDevCode)).findFirst();
            // The device is looked up again because merged positions skip the block above; a
            // device not on the line counts as incl_loc n.
            String tdmsInclLoc = "n";
            if (tdmsFindFirst.isPresent()) {
                tdmsInclLoc = tdmsFindFirst.get().getString("incl_loc");
            }
            ///需要校验BOM点位和主料和替代料以及位置点在BOM中是否存在
            if (!StringUtils.isEmpty(tpgmPointLoc) && StringUtils.equals(tdmsInclLoc, "y")) {
                // tmBomTable has unique points, so this finds at most one BOM material for the
                // point.
                Optional<DataRowImpl> tmBomFindFirst = tmBomTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("point_loc"), tpgmPointLoc)).findFirst();
                if (tmBomFindFirst.isPresent()) {
                    DataRowImpl tmBomRow = tmBomFindFirst.get();
                    String tmBomMtrlCode = tmBomRow.getString("mtrl_code");
                    // Accepts the program material when some BOM row has main_code equal to this
                    // point's BOM material and mtrl_code equal to the program material.
                    Optional<DataRowImpl> tmnFindFirst = tmnTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("main_code"), tmBomMtrlCode) && StringUtils.equals(x.getString("mtrl_code"), tpgmMtrlCode))
                            .findFirst();
                    if (!tmnFindFirst.isPresent()) {
                        // When mesp0014 is not 2, a program material not listed for this point is
                        // reported with smt.msg.0776, as an error if mesp0012 is 1 and as a
                        // warning otherwise.
                        if (mesp0014Val != 2) {
                            String msg = messageHelper.getAsFormat("smt.msg.0776", new Object[0]);
                            DataRow errRow = null;
                            if (mesp0012Val == 1) {
                                errRow = createErrMsg("5", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                            } else {
                                errRow = createWarningMsg("5", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                            }
                            errorTable.add((DataRowImpl) errRow);
                        } else {
                            // With mesp0014 equal to 2, bs_mtrl_repl may accept the pair: a row
                            // from program material to BOM material, or a reverse row marked
                            // is_mutual y. An accepted pair is still reported with smt.msg.0762,
                            // following mesp0012 when source is validate_btn and as a warning
                            // otherwise.
                            Optional<DataRowImpl> treplFindFirst = treplTable.stream()
                                    .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tpgmMtrlCode) && StringUtils.equals(x.getString("repl_mtrl_code"), tmBomMtrlCode)
                                            || StringUtils.equals(x.getString("mtrl_code"), tmBomMtrlCode) && StringUtils.equals(x.getString("repl_mtrl_code"), tpgmMtrlCode) && "y".equals(x.getString("is_mutual"))
                                    ).findFirst();
                            if (!treplFindFirst.isPresent()) {
                                String msg = messageHelper.getAsFormat("smt.msg.0776", new Object[0]);
                                DataRow errRow = null;
                                if (mesp0012Val == 1) {
                                    errRow = createErrMsg("5", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                                } else {
                                    errRow = createWarningMsg("5", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                                }
                                errorTable.add((DataRowImpl) errRow);
                            } else if (StringUtils.equals(source, "validate_btn")) {
                                String msg = messageHelper.getAsFormat("smt.msg.0762", new Object[0]);
                                DataRow errRow = null;
                                if (mesp0012Val == 1) {
                                    errRow = createErrMsg("6", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                                } else {
                                    errRow = createWarningMsg("6", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                                }
                                errorTable.add((DataRowImpl) errRow);
                            } else {
                                String msg = messageHelper.getAsFormat("smt.msg.0762", new Object[0]);
                                DataRow errRow = createWarningMsg("6", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, tmBomMtrlCode);
                                errorTable.add((DataRowImpl) errRow);
                            }
                        }
                    }
                    // Whatever the outcome, the position is relabelled to the BOM material so
                    // later steps group it under that main code, and the checks for points absent
                    // from the BOM below are skipped.
                    tposRow.setString("mtrl_code", tmBomMtrlCode);
                    tposRow.setString("main_code", tmBomMtrlCode);
                    continue;
                }
                // The point is not in the BOM. If the program material is some BOM row's
                // main_code, the point is reported with smt.msg.0777, an error when mesp0017 is 2
                // and a warning otherwise; if not, error 17 follows.
                Optional<DataRowImpl> tmnFindFirst = tmnTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("main_code"), tpgmMtrlCode))
                        .findFirst();
                if (tmnFindFirst.isPresent()) {
                    if (StringUtils.equals(tdmsInclLoc, "y")) {
                        String msg = messageHelper.getAsFormat("smt.msg.0777", new Object[]{tpgmPointLoc});
                        DataRow errRow = null;
                        if (mesp0017Val == 2) {
                            errRow = createErrMsg("7", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, null);
                        } else {
                            errRow = createWarningMsg("7", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, null);
                        }
                        errorTable.add((DataRowImpl) errRow);
                    }
                } else {
                    String msg = messageHelper.getAsFormat("smt.msg.0764", new Object[0]);
                    DataRow errRow = createErrMsg("17", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, null);
                    errorTable.add((DataRowImpl) errRow);
                }
            } else {
                //无点位或非触放机种时取BOM点位
                Optional<DataRowImpl> tmnFindFirst = tmnTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("main_code"), tpgmMtrlCode))
                        .findFirst();
                // The position's points are replaced by the point_str of the first BOM row whose
                // main_code is the program material, discarding points gathered from program rows.
                // For example, point_str C1,C2 gives the builder C1,C2 however many program rows
                // share the position.
                if (tmnFindFirst.isPresent()) {
                    DataRowImpl tmnRow = tmnFindFirst.get();
                    String pointStr = tmnRow.getString("point_str");
                    //点位
                    StringBuilder pointStrBuilder = new StringBuilder();
                    pointStrBuilder.append(pointStr);
                    tposRow.setObject("point_str_builder", pointStrBuilder);
                } else {
                    String msg = messageHelper.getAsFormat("smt.msg.0764", new Object[0]);
                    DataRow errRow = createErrMsg("17", msg, tpgmDevCode, tpgmPosCode, tpgmPointLoc, tpgmMtrlCode, null);
                    errorTable.add((DataRowImpl) errRow);
                }
            }
        }
        return tposTable;
    }

    //计算程式型板数
    private DataRow getProJbCnt(DataRow bsPlSmtRow, DataRow bsMoRow,
                                DataRow bsMoSmtRow, DataTable tdmsTable,
                                DataTable tposTable, DataTable errorTable
    ) {
        // Derives the board count from the program when mesp0093 is 1 and the order has no
        // joined_board (null or 0). Within each main code every point must occur the same number
        // of times, and that number must match across main codes. For example, A with R1,R2,R1,R2
        // and B with C1,C1 both give 2, so ajb_cnt is 2 and result y. If B gave 3, error 21 is
        // added, ajb_cnt becomes 0 and result stays n. use_pro_jb is y whenever the derivation was
        // attempted.
        String result = "n";
        String aErrFlg = "n";
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        BigDecimal joinedBoard = bsMoSmtRow.getNumeric("joined_board");// 水线设定型板数
        int joinedType = bsMoSmtRow.getInt("joined_type");// 水线上板方向
        int tQtyType = bsMoSmtRow.getInt("t_qty_type"); // 流道使用方式
        String asside = "n";
        String isTwoway = bsPlSmtRow.getString("is_twoway");
        // Two-track handling applies when the line is two-way and t_qty_type is 4;
        // validateJoinedBoardAndGetT uses the same test.
        if (StringUtils.equals(isTwoway, "y") && tQtyType == 4) {
            asside = "y";
        }
        String useProJb = "n";
        long ajbCnt = 0;
        int mesp0093Val = getMesp0093(orgCode, phaseCode);
        boolean tmpBool = mesp0093Val == 1 && (null == joinedBoard || NumberUtils.equal(joinedBoard, BigDecimal.ZERO));
        if (tmpBool) {
            useProJb = "y";
            //- 按主料料号进行分组
            List<DataRow> newTposRowList = filterLocgrpFlagAndTray(new ArrayList<>(tposTable.getRows()));
            Map<String, List<DataRow>> mainCodeNewTposRowMap = newTposRowList.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("main_code")));
            Set<String> inclLocYesDevCodeSet = tdmsTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("incl_loc"), "y"))
                    .map(x -> x.getString("dev_code")).collect(Collectors.toSet());
            // Both sets are created once before the loop, so in the two-track branch the values
            // gathered for earlier main codes are still present when later main codes are judged.
            Set<String> tmpPointsCountSameSet = new HashSet<>();
            Set<Long> tmpAloctSet = new HashSet<>();
            for (Map.Entry<String, List<DataRow>> entry : mainCodeNewTposRowMap.entrySet()) {
                DataRow tmpR = null;
                String mainCode = entry.getKey();
                List<DataRow> currentMainCodeRowList = entry.getValue();
                //- 校验主料所在机器必须为触放机种
                Set<String> mainCodeDevCodeSet = currentMainCodeRowList.stream()
                        .map(x -> x.getString("dev_code"))
                        .collect(Collectors.toSet());
                // Every device holding this main code must have incl_loc y. Each other device adds
                // error 22 naming its model, and the main code is then skipped.
                mainCodeDevCodeSet.removeAll(inclLocYesDevCodeSet);
                if (mainCodeDevCodeSet.size() > 0) {
                    for (String devCode : mainCodeDevCodeSet) {
                        Optional<DataRowImpl> tdmsFindFirst = tdmsTable.stream()
                                .filter(x -> StringUtils.equals(x.getString("dev_code"), devCode)).findFirst();
                        String dmdCode = tdmsFindFirst.get().getString("dmd_code");
                        String msg = messageHelper.getAsFormat("smt.msg.0778", new Object[]{mainCode, dmdCode});
                        DataRow errRow = createErrMsg("22", msg, null, null, null, null, mainCode);
                        errorTable.add((DataRowImpl) errRow);
                    }
                    continue;
                }
                String allPointsCountSame = "n";
                long alocT = 0;
                if (StringUtils.equals(asside, "y")) {
                    // Rows are split into mixed rows (is_mixed y), single-track rows (track_num
                    // empty, 0 or 1) and two-track rows, and each non-empty group is summarised
                    // separately.
                    Predicate<DataRow> isMixedPredicate = x -> StringUtils.equals(x.getString("is_mixed"), "y");
                    List<DataRow> isMixedRowList = currentMainCodeRowList.stream()
                            .filter(isMixedPredicate).collect(Collectors.toList());
                    String isMixAllPointsCountSame = "n";
                    long isMixAlocT = 0;
                    if (!CollectionUtils.isEmpty(isMixedRowList)) {
                        DataRow isMixR = summaryPointLocBuilder(isMixedRowList);
                        isMixAllPointsCountSame = isMixR.getString("all_points_count_same");
                        isMixAlocT = isMixR.getLong("aloc_t");
                    }
                    //- 非共用位置料并且轨道为一轨道或者为空
                    List<DataRow> unMixedRowList = currentMainCodeRowList.stream()
                            .filter(isMixedPredicate.negate()).collect(Collectors.toList());
                    Predicate<DataRow> oneTrackPredicate = (x) -> (x.notExistsOrIsEmpty("track_num")
                            || x.getInt("track_num") == 0
                            || x.getInt("track_num") == 1);
                    List<DataRow> oneTrackRowList = unMixedRowList.stream()
                            .filter(oneTrackPredicate).collect(Collectors.toList());
                    String oneTrackAllPointsCountSame = "n";
                    long oneTrackAloct = 0;
                    if (!CollectionUtils.isEmpty(oneTrackRowList)) {
                        DataRow oneTrackR = summaryPointLocBuilder(oneTrackRowList);
                        oneTrackAllPointsCountSame = oneTrackR.getString("all_points_count_same");
                        oneTrackAloct = oneTrackR.getLong("aloc_t");
                    }
                    //- 非共用位置料并且轨道为两轨道
                    List<DataRow> twoTrackRowList = unMixedRowList.stream()
                            .filter(oneTrackPredicate.negate()).collect(Collectors.toList());
                    String twoTrackAllPointsCountSame = "n";
                    long twoTrackAloct = 0;
                    if (!CollectionUtils.isEmpty(twoTrackRowList)) {
                        DataRow twoTrackR = summaryPointLocBuilder(twoTrackRowList);
                        twoTrackAllPointsCountSame = twoTrackR.getString("all_points_count_same");
                        twoTrackAloct = twoTrackR.getLong("aloc_t");
                    }
                    if (!CollectionUtils.isEmpty(isMixedRowList)) {
                        tmpPointsCountSameSet.add(isMixAllPointsCountSame);
                        tmpAloctSet.add(isMixAlocT);
                    }
                    if (!CollectionUtils.isEmpty(oneTrackRowList)) {
                        tmpPointsCountSameSet.add(oneTrackAllPointsCountSame);
                        tmpAloctSet.add(oneTrackAloct);
                    }
                    if (!CollectionUtils.isEmpty(twoTrackRowList)) {
                        tmpPointsCountSameSet.add(twoTrackAllPointsCountSame);
                        tmpAloctSet.add(twoTrackAloct);
                    }
                    // The groups agree only if every collected summary had equal counts and all
                    // gave the same count. For example, mixed rows giving 2 and single-track rows
                    // giving 1 leave two values in tmpAloctSet, so the main code fails with error
                    // 20.
                    if (tmpPointsCountSameSet.size() == 1
                            && tmpPointsCountSameSet.contains("y")
                            && tmpAloctSet.size() == 1) {
                        alocT = tmpAloctSet.stream().findFirst().get();
                        allPointsCountSame = "y";
                    } else {
                        allPointsCountSame = "n";
                    }
                } else {
                    tmpR = summaryPointLocBuilder(currentMainCodeRowList);
                    allPointsCountSame = tmpR.getString("all_points_count_same");
                    alocT = tmpR.getLong("aloc_t");
                }
                if (StringUtils.equals(allPointsCountSame, "n")) {
                    aErrFlg = "y";
                    String msg = messageHelper.getAsFormat("smt.msg.0779", new Object[]{mainCode});
                    DataRow errRow = createErrMsg("20", msg, null, null, null, null, mainCode);
                    errorTable.add((DataRowImpl) errRow);
                } else {
                    // The first main code that passes sets the expected count, and each later one
                    // is compared with it.
                    if (ajbCnt == 0) {
                        ajbCnt = alocT;
                        continue;
                    }
                    if (ajbCnt != alocT) {
                        aErrFlg = "y";
                        String msg = messageHelper.getAsFormat("smt.msg.0780", new Object[]{mainCode, alocT});
                        DataRow errRow = createErrMsg("21", msg, null, null, null, null, mainCode);
                        errorTable.add((DataRowImpl) errRow);
                    }
                }
            }
            // Any failure resets the count to 0, so a partly consistent program yields no count.
            if (StringUtils.equals(aErrFlg, "y")) {
                ajbCnt = 0;
            } else {
                result = "y";
            }
        }
        // joined_type 1 or 3 doubles the count, for example 3 becomes 6; when no derivation ran, 0
        // stays 0.
        if (joinedType == 1
                || joinedType == 3) {
            ajbCnt = NumberUtils.multiply(BigDecimal.valueOf(ajbCnt), 2).intValue();
        }
        DataRow r = DataRowImpl.create();
        r.setString("result", result);
        r.setLong("ajb_cnt", ajbCnt);
        r.setString("use_pro_jb", useProJb);
        return r;
    }

    /**
     * Joins the point builders of the given rows and counts each point's occurrences. When every
     * point occurs equally often, it reports all_points_count_same y with that count as aloc_t.
     * For example, R1,R2 and R1,R2 give counts 2 and 2, hence y and 2; R1,R2 and R1 give 2 and 1,
     * hence n and 0. Rows without any points give n and 0.
     */
    private DataRow summaryPointLocBuilder(List<DataRow> tposRowList) {
        String allPointsCountSame = "n";
        long alocT = 0;
        StringBuilder mainCodeAllPointLocBuilder = new StringBuilder();
        tposRowList.forEach(x -> {
            StringBuilder tmpBuilder = x.getObject("point_str_builder", StringBuilder.class);
            if (mainCodeAllPointLocBuilder.length() > 0) {
                mainCodeAllPointLocBuilder.append(",");
            }
            mainCodeAllPointLocBuilder.append(tmpBuilder);
        });
        //- 校验每一个点位hit数都是相同的
        List<String> mainCodePointStrList = sortPointStr(mainCodeAllPointLocBuilder);
        Map<String, Long> tmpMap = mainCodePointStrList.stream()
                .collect(Collectors.groupingBy(x -> x, Collectors.counting()));
        Set<Long> tmpSet = new HashSet<>(tmpMap.values());
        if (tmpSet.size() == 1) {
            allPointsCountSame = "y";
            alocT = tmpSet.iterator().next();
        }
        DataRow r = DataRowImpl.create();
        r.setObject("all_points_count_same", allPointsCountSame);
        r.setObject("aloc_t", alocT);
        return r;
    }

    /**
     * Returns t, the number of boards every BOM dosage is multiplied by, and aboard_1, an accepted
     * new_joined_board or 0. If getProJbCnt succeeded, t is its ajb_cnt; if it was attempted and
     * failed, t is 1; either way no dosage check runs. Otherwise t starts from the order's
     * joined_board (1 when missing or not positive). A positive, differing new_joined_board
     * replaces it, and joined_type 1 or 3 halves it. Each main code's tpos dosage is then compared
     * with t × BOM dosage.
     */
    private DataRow validateJoinedBoardAndGetT(BigDecimal newJoinedBoard, DataRow proJbCntResultRow,
                                               DataRow bsPlSmtRow, DataRow bsMoRow,
                                               DataRow bsMoSmtRow, DataTable tmnTable,
                                               DataTable tposTable, DataTable errorTable
    ) {
        DataRow r = DataRowImpl.create();
        BigDecimal joinedBoard = BigDecimal.ONE;
        if (bsMoSmtRow.existsAndNotEmpty("joined_board")
                && NumberUtils.greater(bsMoSmtRow.getNumeric("joined_board"), 0)) {
            joinedBoard = bsMoSmtRow.getNumeric("joined_board");
        }
        //同時在線板數
        BigDecimal t = joinedBoard;
        BigDecimal aboard = joinedBoard;
        BigDecimal aboard1 = BigDecimal.ZERO;
        String useProJb = proJbCntResultRow.getString("use_pro_jb");
        String aFlg = proJbCntResultRow.getString("result");
        BigDecimal ajbCnt = proJbCntResultRow.getNumeric("ajb_cnt");
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int joinedType = bsMoSmtRow.getInt("joined_type");//上板方向
        int tQtyType = bsMoSmtRow.getInt("t_qty_type"); // 流道使用方式
        String isTwoway = bsPlSmtRow.getString("is_twoway");// 是否双轨
        // Example: program counts of 2 with joined_type 1 reach here as ajb_cnt 4, so t is 4.
        if (StringUtils.equals(aFlg, "y")) {
            t = ajbCnt;
            r.setObject("t", t);
            r.setObject("aboard_1", aboard1);
            return r;
        } else if (StringUtils.equals(useProJb, "y")) {
            t = BigDecimal.ONE;
            r.setObject("t", t);
            r.setObject("aboard_1", aboard1);
            return r;
        }
        if (null != newJoinedBoard) {
            aboard1 = newJoinedBoard;
        }
        // Example: stored joined_board 2 and new_joined_board 4 give aboard 4 and aboard_1 4; a
        // new value of 2 or 0 keeps aboard 2 and resets aboard_1 to 0.
        if (NumberUtils.greater(aboard1, 0) && NumberUtils.notEqual(aboard, aboard1)) {
            aboard = aboard1;
        } else {
            aboard1 = BigDecimal.ZERO;
        }
        // Example: aboard 4 gives t 2. A result equal to zero is raised to 1 so dosages are never
        // compared against zero boards.
        if (joinedType == 1
                || joinedType == 3) {
            t = NumberUtils.divide(aboard, 2);
            if (NumberUtils.equal(t, BigDecimal.ZERO)) {
                t = BigDecimal.ONE;
            }
        } else {
            t = aboard;
        }
        String asside = "n";
        if (StringUtils.equals(isTwoway, "y")
                && tQtyType == 4) {
            asside = "y";
        }
        //过滤共用位置料与托盘的重复数据后再作用量验证
        List<DataRow> tmpTposRowList = filterLocgrpFlagAndTray(new ArrayList<>(tposTable.getRows()));
        Map<String, List<DataRow>> mainCodeMap = tmpTposRowList.stream()
                .collect(Collectors.groupingBy(x -> x.getString("main_code")));
        int mesp0015Val = getMesp0015(orgCode, phaseCode);
        int mesp0016Val = getMesp0016(orgCode, phaseCode);
        for (Map.Entry<String, List<DataRow>> entry : mainCodeMap.entrySet()) {
            String mainCode = entry.getKey();
            List<DataRow> mainCodeTposRowList = entry.getValue();
            // The BOM dosage comes from the first BOM row with this main code; a main code absent
            // from the BOM keeps 0, so ds is 0.
            Optional<DataRowImpl> tmnFindFirst = tmnTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).findFirst();
            BigDecimal tmnDosage = BigDecimal.ZERO;
            if (tmnFindFirst.isPresent()) {
                tmnDosage = tmnFindFirst.get().getNumeric("dosage");
            }
            // Example: t 2 and BOM dosage 3 give ds 6. On the single-track path the group's tpos
            // dosages must add up to 6.
            BigDecimal ds = NumberUtils.multiply(t, tmnDosage);
            List<DataRow> isMixedRowList = mainCodeTposRowList.stream()
                    .filter(x -> StringUtils.equals(x.getString("is_mixed"), "y"))
                    .collect(Collectors.toList());
            //- 处理双轨
            if (StringUtils.equals(asside, "y")
                    && CollectionUtils.isEmpty(isMixedRowList)) {
                // t1 sums dosages on track 0 or 1 and t2 on track 2, and each positive sum must
                // equal ds. For example, with ds 6, t1 6 and t2 0 pass, while t1 4 leads to a
                // track-one finding.
                BigDecimal t1 = mainCodeTposRowList.stream()
                        .filter(x -> x.getInt("track_num") == 0 || x.getInt("track_num") == 1)
                        .map(x -> x.getNumeric("dosage"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal t2 = mainCodeTposRowList.stream()
                        .filter(x -> x.getInt("track_num") == 2)
                        .map(x -> x.getNumeric("dosage"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal tmp = NumberUtils.add(t1, t2);
                // Both sums zero means no dosage on either track; error 19 names the first row,
                // and the main code is skipped.
                if (NumberUtils.equal(tmp, BigDecimal.ZERO)) {
                    DataRow tmpRow = mainCodeTposRowList.get(0);
                    StringBuilder pointStrBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                    String msg = messageHelper.getAsFormat("smt.msg.0766", new Object[0]);
                    DataRow errRow = createErrMsg("19", msg, tmpRow.getString("dev_code")
                            , tmpRow.getString("pos_code"), pointStrBuilder.toString()
                            , tmpRow.getString("mtrl_code"), null);
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                boolean tmpBool = (NumberUtils.greater(t1, BigDecimal.ZERO)
                        && NumberUtils.notEqual(t1, ds))
                        || (NumberUtils.greater(t2, BigDecimal.ZERO)
                        && NumberUtils.notEqual(t2, ds));
                if (tmpBool) {
                    //- 处理双轨第一轨道
                    List<DataRow> trackOneRowList = mainCodeTposRowList.stream()
                            .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)
                                    && (x.getInt("track_num") == 0 || x.getInt("track_num") == 1))
                            .collect(Collectors.toList());
                    if (!trackOneRowList.isEmpty()) {
                        Set<String> trackOneMainCodeAndPosCodeSet = trackOneRowList.stream()
                                .map(x -> x.getString("main_code") + x.getString("pos_code"))
                                .collect(Collectors.toSet());
                        int tmpTrackOnePhasePrmVal = 0;
                        // More than one distinct position on the track selects mesp0015, a single
                        // position mesp0016. Value 1 gives a warning, 2 an error, and any other
                        // value no finding.
                        if (trackOneMainCodeAndPosCodeSet.size() > 1) {
                            tmpTrackOnePhasePrmVal = mesp0015Val;
                        } else {
                            tmpTrackOnePhasePrmVal = mesp0016Val;
                        }
                        if (tmpTrackOnePhasePrmVal == 1 || tmpTrackOnePhasePrmVal == 1) {
                            DataRow tmpRow = trackOneRowList.get(0);
                            StringBuilder pointSrcBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                            String trackOneName = columnMapHelper.getColumnValueName("track_num", 1);
                            String msg = messageHelper.getAsFormat("smt.msg.0773", new Object[]{trackOneName, ds, t1});
                            DataRow errRow = createWarningMsg("8", msg, tmpRow.getString("dev_code")
                                    , tmpRow.getString("pos_code"), pointSrcBuilder.toString()
                                    , tmpRow.getString("mtrl_code"), tmpRow.getString("mtrl_code"));
                            errorTable.add((DataRowImpl) errRow);
                            // A track-one finding ends this main code, so track two is not
                            // examined for it.
                            continue;
                        } else if (tmpTrackOnePhasePrmVal == 2 || tmpTrackOnePhasePrmVal == 2) {
                            DataRow tmpRow = trackOneRowList.get(0);
                            StringBuilder pointSrcBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                            String trackOneName = columnMapHelper.getColumnValueName("track_num", 1);
                            String msg = messageHelper.getAsFormat("smt.msg.0773", new Object[]{trackOneName, ds, t1});
                            DataRow errRow = createErrMsg("8", msg, tmpRow.getString("dev_code")
                                    , tmpRow.getString("pos_code"), pointSrcBuilder.toString()
                                    , tmpRow.getString("mtrl_code"), tmpRow.getString("mtrl_code"));
                            errorTable.add((DataRowImpl) errRow);
                            continue;
                        }
                    }
                    //- 处理双轨第二轨道
                    List<DataRow> trackTwoRowList = mainCodeTposRowList.stream()
                            .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)
                                    && x.getInt("track_num") == 2)
                            .collect(Collectors.toList());
                    // Track two follows the same parameter choice and levels as track one and
                    // reports t2.
                    if (!trackTwoRowList.isEmpty()) {
                        Set<String> trackTwoMainCodeAndPosCodeSet = trackTwoRowList.stream()
                                .map(x -> x.getString("main_code") + x.getString("pos_code"))
                                .collect(Collectors.toSet());
                        int tmpTrackTwoPhasePrmVal = 0;
                        if (trackTwoMainCodeAndPosCodeSet.size() > 1) {
                            tmpTrackTwoPhasePrmVal = mesp0015Val;
                        } else {
                            tmpTrackTwoPhasePrmVal = mesp0016Val;
                        }
                        if (tmpTrackTwoPhasePrmVal == 1 || tmpTrackTwoPhasePrmVal == 1) {
                            DataRow tmpRow = trackTwoRowList.get(0);
                            StringBuilder pointSrcBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                            String trackTwoName = columnMapHelper.getColumnValueName("track_num", 2);
                            String msg = messageHelper.getAsFormat("smt.msg.0773", new Object[]{trackTwoName, ds, t2});
                            DataRow errRow = createWarningMsg("8", msg, tmpRow.getString("dev_code")
                                    , tmpRow.getString("pos_code"), pointSrcBuilder.toString()
                                    , tmpRow.getString("mtrl_code"), tmpRow.getString("mtrl_code"));
                            errorTable.add((DataRowImpl) errRow);
                        } else if (tmpTrackTwoPhasePrmVal == 2 || tmpTrackTwoPhasePrmVal == 2) {
                            DataRow tmpRow = trackTwoRowList.get(0);
                            StringBuilder pointSrcBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                            String trackTwoName = columnMapHelper.getColumnValueName("track_num", 2);
                            String msg = messageHelper.getAsFormat("smt.msg.0773", new Object[]{trackTwoName, ds, t2});
                            DataRow errRow = createErrMsg("8", msg, tmpRow.getString("dev_code")
                                    , tmpRow.getString("pos_code"), pointSrcBuilder.toString()
                                    , tmpRow.getString("mtrl_code"), tmpRow.getString("mtrl_code"));
                            errorTable.add((DataRowImpl) errRow);
                        }
                    }
                }
            } else {
                //- 如果不是处理双轨
                BigDecimal dosage = mainCodeTposRowList.stream()
                        .map(x -> x.getNumeric("dosage"))
                        .reduce(BigDecimal.ZERO, NumberUtils::add);
                // Example: t 1, BOM dosage 4 and two rows with dosage 2 each sum to 4 and pass.
                if (NumberUtils.notEqual(dosage, ds)) {
                    // All rows here share mainCode, so only their distinct pos_code values are counted.
                    Set<String> posCodeSet = mainCodeTposRowList.stream().map(x -> x.getString("pos_code")).collect(Collectors.toSet());
                    int tmpPhasePrmVal = 0;
                    // Several positions select mesp0015 and a single position mesp0016, both
                    // defaulting to 2 (error). 1 turns the finding into a warning, and any other
                    // value suppresses it.
                    if (posCodeSet.size() > 1) {
                        tmpPhasePrmVal = mesp0015Val;
                    } else {
                        tmpPhasePrmVal = mesp0016Val;
                    }
                    if (tmpPhasePrmVal == 1 || tmpPhasePrmVal == 1) {
                        DataRow tmpRow = mainCodeTposRowList.get(0);
                        StringBuilder pointSrcBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                        String msg = messageHelper.getAsFormat("smt.msg.0772", new Object[]{ds, dosage});
                        DataRow errRow = createWarningMsg("8", msg, tmpRow.getString("dev_code")
                                , tmpRow.getString("pos_code"), pointSrcBuilder.toString()
                                , tmpRow.getString("mtrl_code"), tmpRow.getString("mtrl_code"));
                        errorTable.add((DataRowImpl) errRow);
                    } else if (tmpPhasePrmVal == 2 || tmpPhasePrmVal == 2) {
                        DataRow tmpRow = mainCodeTposRowList.get(0);
                        StringBuilder pointSrcBuilder = tmpRow.getObject("point_str_builder", StringBuilder.class);
                        String msg = messageHelper.getAsFormat("smt.msg.0772", new Object[]{ds, dosage});
                        DataRow errRow = createErrMsg("8", msg, tmpRow.getString("dev_code")
                                , tmpRow.getString("pos_code"), pointSrcBuilder.toString()
                                , tmpRow.getString("mtrl_code"), tmpRow.getString("mtrl_code"));
                        errorTable.add((DataRowImpl) errRow);
                    }
                }
            }
        }
        r.setObject("t", t);
        r.setObject("aboard_1", aboard1);
        return r;
    }

    /**
     * Adds a hand-placed row (pos_type 4) for every ordinary BOM main material (mtrl_spcl 1) whose
     * mtrl_code + main_code pair is not yet in tposTable. Its dosage is BOM dosage × t, and the
     * BOM point_str is repeated t times. With mesp0020 at 0, each row takes the next free position
     * of the is_vm_dev y devices in dev_seq order; otherwise it is marked assign_pos_code y with
     * no location. If those devices have fewer positions than there are missing materials, one
     * error 23 is added and no rows are created.
     */
    private DataRow validateHandPosAndAddTpos(BigDecimal t, String plCode,
                                              DataRow bsMoRow, DataTable tmnTable,
                                              DataTable tdmsTable, DataTable tdpsTable,
                                              DataTable tposTable, DataTable errorTable
    ) {
        List<String> hmList = new ArrayList<>();
        DataRow r = DataRowImpl.create();
        r.setObject("hm_list", hmList);

        //- 获取BOM的一般物料料号，并去除工单已存在的BOM元件料号，剩下的数量做为手放位置数量是否足够
        //- tmnTable物料数据有可能会重复，下面根据料号分组，只要保留一笔即可
        //- 元件物料
        List<DataRow> tmnMainOrdinaryRowList = tmnTable.stream()
                .filter(x -> StringUtils.equals(x.getString("is_main"), "y")
                        && x.getInt("mtrl_spcl") == 1)
                .collect(Collectors.toList());
        // Without ordinary main BOM rows nothing is hand-placed, and hm_list stays empty.
        if (CollectionUtils.isEmpty(tmnMainOrdinaryRowList)) {
            return r;
        }
        Map<String, List<String>> tmpMtrlCodeTmnGroupMap = tmnMainOrdinaryRowList.stream()
                .collect(Collectors.groupingBy(x -> x.getString("mtrl_code") + x.getString("main_code"),
                        Collectors.mapping(x -> x.getString("mtrl_code"), Collectors.toList())));
        Set<String> tmpMtrlCodeTmnSet = tmpMtrlCodeTmnGroupMap.keySet();
        //- 工单元件料号有可能会有重复数据，下面根据料号分组，只要保留一笔即可
        Set<String> tposMtrlCodeSet = tposTable.stream()
                .map(x -> x.getString("mtrl_code") + x.getString("main_code"))
                .collect(Collectors.toSet());
        // keySet is a view, so this also removes the placed pairs from the map. Example: pairs
        // (C1,M1), (C2,M2) and (C3,M3) with (C1,M1) already in tpos leave 2 materials to
        // hand-place.
        tmpMtrlCodeTmnSet.removeAll(tposMtrlCodeSet);
        int handPutMtrlTotal = tmpMtrlCodeTmnSet.size();
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int mesp0020Val = getMesp0020(orgCode, phaseCode);
        String mesp0010Val = getMesp0010(orgCode, phaseCode);
        List<DataRow> tdmsIsVmDevRowList = tdmsTable.stream()
                .filter(x -> StringUtils.equals(x.getString("is_vm_dev"), "y"))
                .sorted(Comparator.comparingInt(x -> x.getInt("dev_seq")))
                .collect(Collectors.toList());
        Map<String, List<DataRow>> vmDevPosCodeRowListMap = new HashMap<>(16);
        // Each tdpsTable row of the device's model is merged with the device's columns so it
        // carries dev_code for assignment. These are the same row objects as in tdpsTable, and
        // they also receive the deleted marks of getOnePosInVmDevPosCode.
        tdmsIsVmDevRowList.forEach(x -> {
            List<DataRow> currentDevAllPosRowList = new ArrayList<>();
            String vmDevCode = x.getString("dev_code");
            String vmDmdCode = x.getString("dmd_code");
            tdpsTable.stream().filter(tdps -> StringUtils.equals(vmDmdCode, tdps.getString("dmd_code")))
                    .forEach(tdps -> {
                        tdps.addAll(x);
                        currentDevAllPosRowList.add(tdps);
                    });
            vmDevPosCodeRowListMap.put(vmDevCode, currentDevAllPosRowList);
        });
        int allVmDevPosTotal = 0;
        for (Map.Entry<String, List<DataRow>> entry : vmDevPosCodeRowListMap.entrySet()) {
            allVmDevPosTotal += entry.getValue().size();
        }
        //- 如果手放机种位置总数小于需手放的物料数量，则报错
        if (allVmDevPosTotal < handPutMtrlTotal) {
            StringBuilder tmpDevBuilder = new StringBuilder();
            for (DataRow vmDevRow : tdmsIsVmDevRowList) {
                if (tmpDevBuilder.length() > 0) {
                    tmpDevBuilder.append(",");
                }
                tmpDevBuilder.append(vmDevRow.getString("dev_code"));
            }
            // The message names one missing material, the first in the set's iteration order,
            // taken from the map entry of its pair.
            String tmpHandPutMtrlCode = tmpMtrlCodeTmnSet.stream().findFirst().orElseGet(() -> "");
            if (StringUtils.isNotEmpty(tmpHandPutMtrlCode)) {
                tmpHandPutMtrlCode = tmpMtrlCodeTmnGroupMap.get(tmpHandPutMtrlCode).get(0);
            }
            String msg = messageHelper.getAsFormat("smt.msg.0781", new Object[]{handPutMtrlTotal});
            DataRow errRow = createErrMsg("23", msg, tmpDevBuilder.toString(), null, null, null, tmpHandPutMtrlCode);
            errorTable.add((DataRowImpl) errRow);
            return r;
        }
        // The starting device is the first by dev_seq whose position count is at least the number
        // of ordinary BOM main rows, not just the missing ones. If none qualifies, the value stays
        // null and getOnePosInVmDevPosCode starts from the first device with free positions.
        String targetVmDev = null;
        //- 找第一个位置数量足够的手放机种
        for (DataRow tmp : tdmsIsVmDevRowList) {
            String tmpDevCode = tmp.getString("dev_code");
            List<DataRow> tmpPosRowList = vmDevPosCodeRowListMap.get(tmpDevCode);
            if (tmpPosRowList.size() >= tmnMainOrdinaryRowList.size()) {
                targetVmDev = tmpDevCode;
                break;
            }
        }
        for (DataRow tmnRow : tmnMainOrdinaryRowList) {
            String tmnMtrlCode = tmnRow.getString("mtrl_code");
            String tmnMainCode = tmnRow.getString("main_code");
            BigDecimal tmnDosage = tmnRow.getNumeric("dosage");
            String tmnPointStr = tmnRow.getString("point_str");
            Optional<DataRowImpl> tposFindFirst = tposTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("main_code"), tmnMainCode)
                            && StringUtils.equals(x.getString("mtrl_code"), tmnMtrlCode))
                    .findFirst();
            if (tposFindFirst.isPresent()) {
                ///已存在不用处理
                continue;
            }
            DataRow currentVmDevPosCodeRow = null;
            // mesp0020 defaults to 0, automatic assignment; without any is_vm_dev y device each
            // missing material gets error 9 instead of a row.
            if (mesp0020Val == 0) {
                if (CollectionUtils.isEmpty(tdmsIsVmDevRowList)) {
                    String msg = messageHelper.getAsFormat("smt.msg.0774", new Object[0]);
                    DataRow errRow = createErrMsg("9", msg, null, null, null, null, tmnMtrlCode);
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                currentVmDevPosCodeRow = getOnePosInVmDevPosCode(targetVmDev, tdmsIsVmDevRowList, vmDevPosCodeRowListMap);
                if (null == currentVmDevPosCodeRow) {
                    String msg = messageHelper.getAsFormat("smt.msg.0775", new Object[0]);
                    DataRow errRow = createErrMsg("10", msg, targetVmDev, null, null, null, tmnMtrlCode);
                    errorTable.add((DataRowImpl) errRow);
                    continue;
                }
                // Keeps filling the device that supplied the last position until it runs out;
                // getOnePosInVmDevPosCode then moves on to the next one.
                targetVmDev = currentVmDevPosCodeRow.getString("dev_code");
            }
            DataRow tposRow = createNewTposRow();
            tposRow.setObject("wp_code", mesp0010Val);
            tposRow.setObject("pl_code", plCode);
            //- 根据手放位置取用机种
            if (mesp0020Val == 0) {
                tposRow.setObject("dev_code", currentVmDevPosCodeRow.getObject("dev_code"));
                tposRow.setObject("sub_code", currentVmDevPosCodeRow.getObject("sub_code"));
                tposRow.setObject("pos_code", currentVmDevPosCodeRow.getObject("pos_code"));
            } else {
                //- 参数不为0时由人工指定手放位置
                tposRow.setObject("assign_pos_code", "y");
                tposRow.setNull(new String[]{"dev_code", "sub_code", "pos_code"});
            }

            tposRow.setObject("is_mixed", "n");
            tposRow.setObject("locgrp_flag", "n");
            tposRow.setObject("mtrl_code", tmnMtrlCode);
            tposRow.setObject("main_code", tmnMainCode);
            tposRow.setObject("is_main", "y");
            //- 手放位置
            tposRow.setObject("pos_type", 4);
            // Example: t 2, BOM dosage 3 and point_str C1,C2 give dosage 6 and builder
            // C1,C2,C1,C2. intValue drops any fraction of t for the repetition count.
            tposRow.setObject("dosage", NumberUtils.multiply(tmnDosage, t));
            StringBuilder pointStrBuilder = new StringBuilder();
            for (int i = 0; i < t.intValue(); i++) {
                if (pointStrBuilder.length() > 0) {
                    pointStrBuilder.append(",");
                }
                pointStrBuilder.append(tmnPointStr);
            }
            tposRow.setObject("point_str_builder", pointStrBuilder);
            tposTable.add((DataRowImpl) tposRow);
            // Only rows actually created are listed; materials skipped with error 9 or 10 stay out
            // of hm_list, so validateBomPoint still reports their points.
            hmList.add(tmnMtrlCode);
        }
        r.setObject("hm_list", hmList);
        return r;
    }

    /**
     * Hands out one unused position row and marks it deleted = y so it is not handed out again.
     * With no target it takes the first device not yet marked deleted; with a target it uses that
     * device if it is in the list, else returns null. When the device has no unused position, the
     * device is marked deleted and the method calls itself without a target. Each recursive step
     * removes one device, so the recursion ends with a position or with null.
     */
    private DataRow getOnePosInVmDevPosCode(String targetVmDevCode,
                                            List<DataRow> tdmsIsVmDevRowList,
                                            Map<String, List<DataRow>> vmDevPosCodeRowListMap
    ) {
        DataRow r = null;
        DataRow currentDevRow = null;
        if (StringUtils.isEmpty(targetVmDevCode)) {
            for (DataRow tmpDevRow : tdmsIsVmDevRowList) {
                if (!tmpDevRow.notExistsOrIsEmpty("deleted")) {
                    continue;
                }
                currentDevRow = tmpDevRow;
                targetVmDevCode = currentDevRow.getString("dev_code");
                break;
            }
        } else {
            String targetVmDevCodeFinal = targetVmDevCode;
            Optional<DataRow> findAnyOptional = tdmsIsVmDevRowList.stream()
                    .filter(x -> StringUtils.equals(x.getString("dev_code"), targetVmDevCodeFinal))
                    .findAny();
            if (findAnyOptional.isPresent()) {
                currentDevRow = findAnyOptional.get();
            }
        }
        ///很有可能就分配完了或设置的分配规则没用上，因此返回一个null
        if (null == currentDevRow) {
            return r;
        }
        List<DataRow> currentDevAllPosCodeRowList = vmDevPosCodeRowListMap.get(targetVmDevCode);
        Optional<DataRow> findFirstOptional = currentDevAllPosCodeRowList.stream()
                .filter(x -> x.notExistsOrIsEmpty("deleted")).findFirst();
        if (!findFirstOptional.isPresent()) {
            ///当前位置机种的位置分配完了，继续分配下一个
            currentDevRow.setObject("deleted", "y");
            return getOnePosInVmDevPosCode(null, tdmsIsVmDevRowList, vmDevPosCodeRowListMap);
        }
        r = findFirstOptional.get();
        ///分配过的位置不能再使用
        r.setObject("deleted", "y");
        return r;
    }

    /**
     * Reports BOM points that no program row uses: the points of every expanded BOM material
     * except those in hm_list, minus the program's point_loc values. mesp0017 0 skips the check, 1
     * gives warnings and any other value (default 2) errors, one code-11 finding per point.
     * Example: BOM points R1, R2 and R3 against program points R1 and R3 report R2.
     */
    private void validateBomPoint(List<String> hmList, DataRow bsMoRow, DataTable tmBomTable,
                                  DataTable tpgmTable, DataTable errorTable) {
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int mesp0017Val = getMesp0017(orgCode, phaseCode);
        if (mesp0017Val == 0) {
            return;
        }
        Set<String> tpgmPointLocSet = tpgmTable.stream().map(x -> x.getString("point_loc")).collect(Collectors.toSet());
        Map<String, List<String>> tmBomMtrlCodePointLocMap = tmBomTable.stream().collect(Collectors.groupingBy(x -> x.getString("mtrl_code"),
                Collectors.collectingAndThen(Collectors.toList(), rows -> rows.stream().map(row -> row.getString("point_loc")).collect(Collectors.toList()))
        ));

        ///BOM元件key集合，移除手放的BOM元件料号
        Set<String> tmBomMtrlCodeSet = tmBomMtrlCodePointLocMap.keySet();
        // keySet is a view of the map, so removing hand-placed materials also drops their map
        // entries; the loop below reads only the remaining keys.
        tmBomMtrlCodeSet.removeAll(hmList);
        Set<String> pointLocSet = new HashSet<>();
        for (String tmBomMtrlCode : tmBomMtrlCodeSet) {
            List<String> pointLocs = tmBomMtrlCodePointLocMap.get(tmBomMtrlCode);
            pointLocSet.addAll(pointLocs);
        }
        pointLocSet.removeAll(tpgmPointLocSet);
        for (String pointLoc : pointLocSet) {
            if (mesp0017Val == 1) {
                String msg = messageHelper.getAsFormat("smt.msg.0768", new Object[]{pointLoc});
                DataRow errRow = createWarningMsg("11", msg, null, null, pointLoc, null, null);
                errorTable.add((DataRowImpl) errRow);
            } else {
                String msg = messageHelper.getAsFormat("smt.msg.0768", new Object[]{pointLoc});
                DataRow errRow = createErrMsg("11", msg, null, null, pointLoc, null, null);
                errorTable.add((DataRowImpl) errRow);
            }
        }
    }

    /**
     * Adds a row with the placeholder location - and pos_type 0 for each BOM main row with
     * mtrl_spcl other than 1 that has no tpos row for its mtrl_code + main_code. Its dosage is BOM
     * dosage × t and its point builder is empty, so the material appears in the saved table
     * without a machine position. Both assign flags are n, so these rows are not held for manual
     * assignment.
     */
    private void addTposWithUnOrdinaryMtrl(BigDecimal t, String plCode,
                                            DataRow bsMoRow, DataTable tmnTable,
                                            DataTable tposTable){
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        String mesp0010Val = getMesp0010(orgCode, phaseCode);

        List<DataRowImpl> tmpTmnRowList = tmnTable.stream().filter(
                x-> StringUtils.equals(x.getString("is_main"), "y")
                        && x.getInt("mtrl_spcl") != 1).collect(Collectors.toList());

        for (DataRow tmnRow : tmpTmnRowList) {
            String tmnMainCode = tmnRow.getString("main_code");
            String tmnMtrlCode = tmnRow.getString("mtrl_code");
            BigDecimal tmnDosage = tmnRow.getNumeric("dosage");
            Optional<DataRowImpl> tposFindFirst = tposTable.stream().filter(
                    x-> StringUtils.equals(x.getString("main_code"), tmnMainCode)
                    && StringUtils.equals(x.getString("mtrl_code"), tmnMtrlCode)
            ).findFirst();
            if (tposFindFirst.isPresent()) {
                continue;
            }
            DataRow tposRow = createNewTposRow();
            tposRow.setObject("wp_code", mesp0010Val);
            tposRow.setObject("pl_code", plCode);
            //- 不是一般料，dev_code,sub_code,pos_code使用默认值
            tposRow.setObject("dev_code", "-");
            tposRow.setObject("sub_code", "-");
            tposRow.setObject("pos_code", "-");
            tposRow.setObject("mtrl_code", tmnMtrlCode);
            tposRow.setObject("main_code", tmnMainCode);
            tposRow.setObject("is_main", "y");
            tposRow.setObject("is_mixed", "n");
            tposRow.setObject("locgrp_flag", "n");
            tposRow.setObject("pos_type", 0);

            tposRow.setObject("dosage", NumberUtils.multiply(tmnDosage, t));
            tposRow.setObject("point_str_builder", new StringBuilder());
            tposRow.setObject("assign_pos_code","n");
            tposRow.setObject("assign_sku_code","n");
            tposTable.add((DataRowImpl) tposRow);
        }
    }


    //验证替代料的主料存在，并按主料位置添加替代料
    private void validateReplMtrlAndAddTpos(DataTable tmnTable, DataTable tposTable, DataTable errorTable) {
        //替代料
        List<DataRowImpl> unMainTmnRowList = tmnTable.stream()
                .filter(x -> StringUtils.equals(x.getString("is_main"), "n")).collect(Collectors.toList());
        // Each replacement BOM row (is_main n) needs its main material as a main BOM row, else
        // error 12. Every main tpos row of that material is then copied with is_main n and the
        // replacement's mtrl_code, inheriting location, dosage, points and main_code. The copies
        // never match the is_main y filter, so they are not copied again. Example: a main material
        // placed at two positions with one replacement adds two rows.
        for (DataRow tmnRow : unMainTmnRowList) {
            String tmnMainCode = tmnRow.getString("main_code");
            String tmnMtrlCode = tmnRow.getString("mtrl_code");
            //主料
            boolean match = tmnTable.stream().anyMatch(x -> StringUtils.equals(x.getString("is_main"), "y")
                    && StringUtils.equals(x.getString("mtrl_code"), tmnMainCode));
            if (!match) {
                String msg = messageHelper.getAsFormat("smt.msg.0771", new Object[]{tmnMainCode});
                DataRow errRow = createErrMsg("12", msg, null, null, null, null, tmnMainCode);
                errorTable.add((DataRowImpl) errRow);
                continue;
            }
            List<DataRow> tmpTopsRowList = tposTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("is_main"), "y")
                            && StringUtils.equals(x.getString("mtrl_code"), tmnMainCode)
                    ).collect(Collectors.toList());
            for (DataRow tmpRow : tmpTopsRowList) {
                DataRow tposRow = createNewTposRow();
                tposRow.addAll(tmpRow);
                tposRow.setObject("is_main", "n");
                tposRow.setObject("mtrl_code", tmnMtrlCode);
                tposTable.add((DataRowImpl) tposRow);
            }
        }
    }

    /**
     * Resolves sku_code for tpos rows of every material that has SKU rows on the order. LED
     * materials, judged by their BOM row's is_led, take the single SKU or get assign_sku_code y.
     * Other materials first use valid prework rows when prework lists this material and SKU: one
     * gathered SKU is set, several give error 13. Otherwise the order's SKU rows decide: one SKU
     * is set, several mark assign_sku_code y. A material with several SKU rows is processed once
     * per row, revisiting the same tpos rows.
     */
    private void validateSku(DataTable tpreTable, DataTable tmnTable, DataTable tmnOptsTable,
                             DataTable tdmsTable, DataTable tposTable, DataTable errorTable) {
        List<DataRow> tmnOptsSkuCodeRowList = tmnOptsTable.stream().filter(x -> StringUtils.isNotEmpty(x.getString("sku_code"))).collect(Collectors.toList());
        for (DataRow tmnOptsRow : tmnOptsSkuCodeRowList) {
            String tmnOptsMtrlCode = tmnOptsRow.getString("mtrl_code");
            Optional<DataRowImpl> tmnFindFirst = tmnTable.stream().filter(x -> StringUtils.equals(x.getString("mtrl_code"), tmnOptsMtrlCode)).findFirst();
            String tmnMtrlIsLed = "n";
            if (tmnFindFirst.isPresent()) {
                tmnMtrlIsLed = tmnFindFirst.get().getString("is_led");
            }
            String tmnOptsSkuCode = tmnOptsRow.getString("sku_code");
            List<DataRow> sameMtrlCodeTposRowList = tposTable.stream().filter(x -> StringUtils.equals(x.getString("mtrl_code"), tmnOptsMtrlCode)).collect(Collectors.toList());
            for (Iterator<DataRow> sameMtrlCodeTposRowListIterator = sameMtrlCodeTposRowList.iterator(); sameMtrlCodeTposRowListIterator.hasNext(); ) {
                DataRow tposRow = sameMtrlCodeTposRowListIterator.next();
                tposRow.getString("wp_code");
                String tposMtrlcode = tposRow.getString("mtrl_code");
                StringBuilder pointStrBuilder = tposRow.getObject("point_str_builder", StringBuilder.class);
                List<String> pointStrList = sortPointStr(pointStrBuilder);
                if (StringUtils.equals(tmnMtrlIsLed, "y")) {
                    //- BOM元件是LED类型
                    Set<String> currentMtrlCodeSkuCodeSet = tmnOptsTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tmnOptsMtrlCode)
                                    && StringUtils.isNotEmpty(x.getString("sku_code")))
                            .map(x -> x.getString("sku_code"))
                            .collect(Collectors.toSet());
                    /// 如果只有一笔，更新SKU即可
                    if (currentMtrlCodeSkuCodeSet.size() == 1) {
                        tposRow.setString("sku_code", currentMtrlCodeSkuCodeSet.iterator().next());
                        continue;
                    }
                    tposRow.setString("assign_sku_code", "y");
                    continue;
                }
                // This lookup only decides whether the prework path is taken; the set gathered
                // below uses every prework SKU of the material, not only this row's SKU.
                Optional<DataRowImpl> tpreFindAny = tpreTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tmnOptsMtrlCode)
                                && StringUtils.equals(x.getString("sku_code"), tmnOptsSkuCode)
                        ).findAny();
                Set<String> tmpTpreSkuCodeSet = null;
                tmpTpreSkuCodeSet = new HashSet<>();
                if (tpreFindAny.isPresent()) {
                    String tposDevCode = tposRow.getString("dev_code");
                    Optional<DataRowImpl> tdmsFindFirst = tdmsTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("dev_code"), tposDevCode)).findFirst();
                    String inclLoc = "n";
                    if (tdmsFindFirst.isPresent()) {
                        inclLoc = tdmsFindFirst.get().getString("incl_loc");
                    }
                    ///触放
                    if (StringUtils.equals(inclLoc, "y")) {
                        //- 去重复的点位
                        Set<String> tposPointSet = new HashSet<>(pointStrList);
                        // Example: points R1,R1,R2 on an incl_loc y device look up R1 and R2 once
                        // each; if prework gives S1 for R1 and S2 for R2, error 13 follows.
                        for (String tposPoint : tposPointSet) {
                            Set<String> tpreCurrentPointSkuCodeSet = tpreTable.stream()
                                    .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tposMtrlcode)
                                            && StringUtils.equals(x.getString("point_loc"), tposPoint))
                                    .map(x -> x.getString("sku_code"))
                                    .collect(Collectors.toSet());
                            tmpTpreSkuCodeSet.addAll(tpreCurrentPointSkuCodeSet);
                        }
                    } else {
                        Set<String> tpreSkuCodeSet = tpreTable.stream()
                                .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tposMtrlcode))
                                .map(x -> x.getString("sku_code"))
                                .collect(Collectors.toSet());
                        tmpTpreSkuCodeSet.addAll(tpreSkuCodeSet);
                    }
                }
                if (!tmpTpreSkuCodeSet.isEmpty()) {
                    ///如果不止一笔，提示多个SKU
                    if (tmpTpreSkuCodeSet.size() != 1) {
                        String msg = messageHelper.getAsFormat("smt.msg.0765", new Object[0]);
                        DataRow errRow = createErrMsg("13", msg, null, null, pointStrList.stream().collect(Collectors.joining(",")), null, tposMtrlcode);
                        errorTable.add((DataRowImpl) errRow);
                    } else {
                        tposRow.setObject("sku_code", tmpTpreSkuCodeSet.iterator().next());
                    }
                } else {
                    Set<String> tmnOptsSkuCodeSet = tmnOptsTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tposMtrlcode)
                                    && StringUtils.isNotEmpty(x.getString("sku_code")))
                            .map(x -> x.getString("sku_code"))
                            .collect(Collectors.toSet());
                    if (tmnOptsSkuCodeSet.size() == 1) {
                        tposRow.setObject("sku_code", tmnOptsSkuCodeSet.iterator().next());
                    } else {
                        tposRow.setObject("assign_sku_code", "y");
                    }
                }
            }
        }
    }

    /**
     * When mesp0121 is 1, its default, every tpos row of a BOM material with is_led y needs at
     * least one bs_mn_opts row for that material on the order. Otherwise error 14 names the row's
     * device, position and sorted points. Other values of mesp0121 turn the finding off, although
     * the SKU rows are still read.
     */
    private void validateLedHasSku(String orgCode, DataRow bsMoRow, DataTable tmnTable, DataTable tposTable, DataTable errorTable) {
        //BOM元件物料
        List<DataRow> tmnIsLedRowList = tmnTable.stream()
                .filter(x -> StringUtils.equals(x.getString("is_led"), "y")).collect(Collectors.toList());
        Set<String> tmnMtrlCodeSet = tmnIsLedRowList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
        // No LED materials means an empty code list, and getBsMnOptsBatchByMtrlCode then sends no
        // query.
        List<DataRow> bsMnOptsRowList = getBsMnOptsBatchByMtrlCode(orgCode, bsMoRow.getString("mo_code"), new ArrayList<>(tmnMtrlCodeSet));
        int mesp0121Val = getMesp0121(orgCode, bsMoRow.getString("phase_code"));
        // A material on several LED BOM rows is checked once per row, so the same finding can be
        // added more than once before distinctErrorRowList removes repeats.
        for (DataRow tmnRow : tmnIsLedRowList) {
            String tmnMtrlCode = tmnRow.getString("mtrl_code");
            List<DataRow> currentMtrlCodeTposRowList = tposTable.stream()
                    .filter(x -> StringUtils.equals(x.getString("mtrl_code"), tmnMtrlCode))
                    .collect(Collectors.toList());
            for (DataRow tposRow : currentMtrlCodeTposRowList) {
                String tposDevCode = tposRow.getString("dev_code");
                String tposPosCode = tposRow.getString("pos_code");
                StringBuilder pointStrBuilder = tposRow.getObject("point_str_builder", StringBuilder.class);
                List<String> pointStrList = sortPointStr(pointStrBuilder);
                String tposPointStr = pointStrList.stream().collect(Collectors.joining(","));
                String tposMtrlCode = tposRow.getString("mtrl_code");
                Optional<DataRow> bsMtrlSkuHdRowListFindFirst = bsMnOptsRowList.stream().filter(x -> StringUtils.equals(x.getString("mtrl_code"), tposMtrlCode)).findFirst();
                if (!bsMtrlSkuHdRowListFindFirst.isPresent()) {
                    if (1 == mesp0121Val) {
                        String msg = messageHelper.getAsFormat("smt.msg.0770", new Object[0]);
                        DataRow errRow = createErrMsg("14", msg, tposDevCode, tposPosCode, tposPointStr, tposMtrlCode, tmnMtrlCode);
                        errorTable.add((DataRowImpl) errRow);
                    }
                }
            }
        }
    }

    /**
     * Groups program rows by point_loc and reports each point that appears on more than one
     * device, as code 15 with the point only. mesp0018 0 skips the check, 1 gives warnings and
     * other values (default 2) errors. Example: R7 on devices D1 and D2 is reported once, however
     * many rows list it.
     */
    private void validatePointLocInDiffDev(DataRow bsMoRow, DataTable tpgmTable, DataTable errorTable) {
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int mesp0018Val = getMesp0018(orgCode, phaseCode);
        if (mesp0018Val != 0) {
            Map<String, Set<String>> samePointLocDevCodeMap = tpgmTable.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("point_loc"), Collectors.mapping(x -> x.getString("dev_code"), Collectors.toSet())));
            samePointLocDevCodeMap.forEach((k, v) -> {
                String pointLoc = k;
                if (v.size() > 1) {
                    String msg = messageHelper.getAsFormat("smt.msg.0769", new Object[0]);
                    DataRow errRow = null;
                    if (mesp0018Val == 1) {
                        errRow = createWarningMsg("15", msg, null, null, pointLoc, null, null);
                    } else {
                        errRow = createErrMsg("15", msg, null, null, pointLoc, null, null);
                    }
                    errorTable.add((DataRowImpl) errRow);
                }
            });
        }
    }

    /**
     * Runs only when mesp0019 is not 0 and getProJbCnt derived the board count (use_pro_jb y). It
     * looks at rows on incl_loc y devices with pos_type not 0, for materials whose rows all share
     * one pos_code. Each point must then occur exactly t times in the row's points; for example, t
     * 2 and points R1,R1,R2 report R2 with 2 and 1. Findings (code 16) carry no location, so
     * identical messages collapse to one in distinctErrorRowList.
     */
    private void validatePgmAndMoJoinedBoard(BigDecimal t, String useProJb, DataRow bsMoRow,
                                             DataTable tdmsTable, DataTable tposTable,
                                             DataTable errorTable) {
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        int mesp0019Val = getMesp0019(orgCode, phaseCode);
        if (mesp0019Val != 0
                && StringUtils.equals(useProJb, "y")) {
            ///触放机种
            Set<String> inclLocTdmsDevCodeSet = tdmsTable.stream().filter(x -> StringUtils.equals(x.getString("incl_loc"), "y"))
                    .map(x -> x.getString("dev_code")).collect(Collectors.toSet());
            Map<String, List<DataRowImpl>> tmpTposMap = tposTable.stream()
                    .filter(x -> x.getInt("pos_type") != 0 && inclLocTdmsDevCodeSet.contains(x.getString("dev_code")))
                    .collect(Collectors.groupingBy(x -> x.getString("mtrl_code")));
            List<DataRow> onePosCodeTposRowList = new ArrayList<>();
            tmpTposMap.forEach((k, v) -> {
                Set<String> posCodeSet = v.stream().map(x -> x.getString("pos_code")).collect(Collectors.toSet());
                if (posCodeSet.size() == 1) {
                    onePosCodeTposRowList.addAll(v);
                }
            });
            if (onePosCodeTposRowList.size() > 0) {
                for (DataRow tposRow : onePosCodeTposRowList) {
                    StringBuilder pointStrBuilder = tposRow.getObject("point_str_builder", StringBuilder.class);
                    List<String> pointStrList = sortPointStr(pointStrBuilder);
                    Map<String, Long> pointStrCountMap = pointStrList.stream().collect(Collectors.groupingBy(x -> x, Collectors.counting()));
                    pointStrCountMap.forEach((k, v) -> {
                        String pointLoc = k;
                        long times = v;
                        if (NumberUtils.notEqual(t, times)) {
                            String msg = messageHelper.getAsFormat("smt.msg.0763", new Object[]{t, times});
                            DataRow errRow = null;
                            if (mesp0019Val == 1) {
                                errRow = createWarningMsg("16", msg, null, null, null, null, null);
                            } else {
                                errRow = createErrMsg("16", msg, null, null, null, null, null);
                            }
                            errorTable.add((DataRowImpl) errRow);
                        }
                    });
                }
            }
        }
    }

    /**
     * Multiplies every main tpos row by joined_mult, 0 counting as 1. The point builder is
     * repeated that many times, top_dosage and bot_dosage count points whose CAD side_flag is 1 or
     * 2, and dosage is multiplied. Replacement rows at the same main_code and pos_code get the
     * same values and builder object. Example: joined_mult 2, R1 on side 1, R2 on side 2, dosage 2
     * give R1,R2,R1,R2, top 2, bot 2, dosage 4. Rows with an empty builder only get their dosage
     * multiplied.
     */
    private void calculateJoinedMult(DataRow bsMoSmtRow, DataTable tcadTable, DataTable tposTable) {
        BigDecimal joinedMult = bsMoSmtRow.getNumeric("joined_mult");
        joinedMult = NumberUtils.equal(joinedMult, BigDecimal.ZERO)
                ? BigDecimal.ONE : joinedMult;
        List<DataRow> isMainTposRowList = tposTable.stream()
                .filter(x -> StringUtils.equals(x.getString("is_main"), "y")).collect(Collectors.toList());
        List<String> topTcadPointLocList = tcadTable.stream().filter(x -> x.getInt("side_flag") == 1)
                .map(x -> x.getString("point_loc")).collect(Collectors.toList());
        List<String> botTcadPointLocList = tcadTable.stream().filter(x -> x.getInt("side_flag") == 2)
                .map(x -> x.getString("point_loc")).collect(Collectors.toList());
        for (DataRow tposRow : isMainTposRowList) {
            String tposMainCode = tposRow.getString("main_code");
            String tposMainPosCode = tposRow.getString("pos_code");
            BigDecimal tposDosage = tposRow.getNumeric("dosage");
            List<DataRow> tposReplRowList = tposTable.stream().filter(x ->
                            StringUtils.equals(x.getString("main_code"), tposMainCode)
                                    && StringUtils.equals(x.getString("pos_code"), tposMainPosCode)
                                    && StringUtils.equals(x.getString("is_main"), "n"))
                    .collect(Collectors.toList());
            StringBuilder pointStrBuilder = tposRow.getObject("point_str_builder", StringBuilder.class);
            if (pointStrBuilder.length() > 0) {
                String tmpPointStr = pointStrBuilder.toString();
                // The builder is cleared and refilled in place; the replacement rows are pointed
                // at this same builder below.
                pointStrBuilder.delete(0, pointStrBuilder.length());
                for (int i = 0; i < joinedMult.intValue(); i++) {
                    if (pointStrBuilder.length() > 0) {
                        pointStrBuilder.append(",");
                    }
                    pointStrBuilder.append(tmpPointStr);
                }
                List<String> pointStrList = sortPointStr(pointStrBuilder);
                long topDosage = pointStrList.stream().filter(x -> topTcadPointLocList.contains(x)).count();
                long botDosage = pointStrList.stream().filter(x -> botTcadPointLocList.contains(x)).count();
                tposRow.setObject("point_str_builder", pointStrBuilder);
                tposRow.setObject("top_dosage", topDosage);
                tposRow.setObject("bot_dosage", botDosage);
                for (DataRow replRow : tposReplRowList) {
                    replRow.setObject("point_str_builder", pointStrBuilder);
                    replRow.setObject("top_dosage", topDosage);
                    replRow.setObject("bot_dosage", botDosage);
                }
            }
            BigDecimal newDosage = NumberUtils.multiply(tposDosage, joinedMult);
            tposRow.setObject("dosage", newDosage);
            for (DataRow replRow : tposReplRowList) {
                replRow.setObject("dosage", newDosage);
            }
        }
    }

    /**
     * Returns a new list for counting without changing the input. Rows with locgrp_flag other than
     * y are all kept, while locgrp_flag y rows keep only the first per main_code. Among those,
     * tray rows (pos_type 2) keep only the first per main_code + dev_code and are placed after the
     * non-tray rows. Example: three locgrp_flag y rows for main M become one, and two tray rows
     * for M on device D become one.
     */
    private List<DataRow> filterLocgrpFlagAndTray(List<DataRow> tposRowList) {
        List<DataRow> tmpTposRowList = new ArrayList<>();
        Predicate<DataRow> locgrpFlgPredicate = (x) -> (StringUtils.equals(x.getString("locgrp_flag"), "y"));
        //- 第一步，先过滤不允许共用位置料的数据
        List<DataRow> locgrpFlgNotRowList = tposRowList.stream().filter(locgrpFlgPredicate.negate()).collect(Collectors.toList());
        tmpTposRowList.addAll(locgrpFlgNotRowList);
        //- 第二步，先过滤允许共用位置料为Y的数据，并且按料号进行分组，只保留一笔即可
        Map<String, List<DataRow>> locgrpFlgYesRowMap = tposRowList.stream()
                .filter(locgrpFlgPredicate)
                .collect(Collectors.groupingBy(x -> x.getString("main_code")));
        locgrpFlgYesRowMap.forEach((k, v) -> {
            tmpTposRowList.add(v.get(0));
        });
        //- 第三步，托盘位置按料号和机器只保留一笔
        Predicate<DataRow> trayPredicate = (x) -> (x.getInt("pos_type") == 2);
        List<DataRow> unTrayRowList = tmpTposRowList.stream().filter(trayPredicate.negate()).collect(Collectors.toList());
        Map<String, List<DataRow>> trayRowMap = tmpTposRowList.stream().filter(trayPredicate).collect(Collectors.groupingBy(x -> x.getString("main_code") + x.getString("dev_code")));
        List<DataRow> trayRowList = new ArrayList<>();
        trayRowMap.forEach((k, v) -> {
            trayRowList.add(v.get(0));
        });
        List<DataRow> newTposRowList = new ArrayList<>();
        newTposRowList.addAll(unTrayRowList);
        newTposRowList.addAll(trayRowList);
        return newTposRowList;
    }

    /**
     * Splits the builder's text on commas and sorts the parts as plain strings, keeping
     * duplicates; an empty builder gives an empty list. Comparison is character by character, so
     * R10 sorts before R2.
     */
    private List<String> sortPointStr(StringBuilder pointStrBuilder) {
        List<String> pointStrList = new ArrayList<>();
        String result = pointStrBuilder.toString();
        if (pointStrBuilder.length() > 0) {
            String[] splitArr = result.split(",");
            pointStrList.addAll(Arrays.asList(splitArr));
            pointStrList.sort((s1, s2) -> s1.compareTo(s2));
        }
        return pointStrList;
    }

    /**
     * Finding with msg_level 1, the level afterSaveTip treats as a warning.
     */
    private DataRow createWarningMsg(String errCode, String msg, String devCode,
                                     String posCode, String pointLoc,
                                     String pgmMtrlCode, String bomMtrlCode
    ) {
        return createErrOrWarningMsg(errCode, 1, msg, devCode, posCode, pointLoc, pgmMtrlCode, bomMtrlCode);
    }

    /**
     * Finding with msg_level 2, the error level.
     */
    private DataRow createErrMsg(String errCode, String msg, String devCode,
                                 String posCode, String pointLoc,
                                 String pgmMtrlCode, String bomMtrlCode
    ) {
        return createErrOrWarningMsg(errCode, 2, msg, devCode, posCode, pointLoc, pgmMtrlCode, bomMtrlCode);
    }

    /**
     * Builds one error_table row with a fresh global_id. bom_mtrl_name and bom_mtrl_desc start
     * null and are filled by completeErrorTable. pgm_mtrl_name and pgm_mtrl_desc are not set here
     * and appear only when completeErrorTable finds the program material.
     */
    private DataRow createErrOrWarningMsg(String errCode, int msgLevel, String msg,
                                          String devCode, String posCode, String pointLoc,
                                          String pgmMtrlCode, String bomMtrlCode
    ) {
        DataRow r = DataRowImpl.create();
        r.setObject("global_id", uuidHelper.next());
        r.setObject("msg_level", msgLevel);
        r.setObject("err_code", errCode);
        r.setObject("msg", msg);
        r.setObject("dev_code", devCode);
        r.setObject("pos_code", posCode);
        r.setObject("point_loc", pointLoc);
        r.setObject("pgm_mtrl_code", pgmMtrlCode);
        r.setObject("bom_mtrl_code", bomMtrlCode);
        r.setNull(new String[]{"bom_mtrl_name", "bom_mtrl_desc"});
        return r;
    }

    /**
     * Selects the program header. Without bom_ver it takes the first header whose bom_ver is
     * empty; otherwise the first with exactly that version. A missing match stops the run with
     * smt.msg.0750 or smt.msg.0751, and a request without a version never falls back to a
     * versioned header.
     */
    private DataRow getAppointMesPgmHdRowInTableM(String prodCode, String bomVer,
                                                  DataTable mTable
    ) {
        DataRow mesPgmHdRow = null;
        if (StringUtils.isEmpty(bomVer)) {
            //- 不带BOM版本时取不带BOM版本的数据，找不到则报错
            Optional<DataRowImpl> findFirst = mTable.stream().filter(x -> StringUtils.isEmpty(x.getString("bom_ver"))).findFirst();
            if (!findFirst.isPresent()) {
                String msg = messageHelper.getAsFormat("smt.msg.0750", new Object[]{prodCode});
                throw new BusinessException(msg);
            }
            mesPgmHdRow = findFirst.get();
        } else {
            Optional<DataRowImpl> findFirst = mTable.stream().filter(x -> StringUtils.equals(x.getString("bom_ver"), bomVer)).findFirst();
            if (!findFirst.isPresent()) {
                String msg = messageHelper.getAsFormat("smt.msg.0751", new Object[]{prodCode, bomVer});
                throw new BusinessException(msg);
            }
            mesPgmHdRow = findFirst.get();
        }
        return mesPgmHdRow;
    }

    /**
     * Loads the nine tables the check works on, each by org_code plus the product, order, program
     * or line it belongs to. It returns them under the fixed keys read by innerValidate and
     * iteratorTpgmToCreateTposTable, and it only reads, querying every table afresh on each call.
     */
    public DataRow getDataSets(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "prod_code", "pgm_id"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String prodCode = params.getString("prod_code");
        String pgmId = params.getString("pgm_id");
        ///成品CAD数据
        DataTable tcadTable = getCadTable(orgCode, prodCode);
        ///制令单物料
        DataTable tmnTable = getBsMnMtrlTable(orgCode, moCode);
        ///程式用料
        DataTable tpgmTable = getMesPgmDtTable(orgCode, pgmId);
        ///机器维护表
        DataTable tdmsTable = getBsPlDevTable(orgCode, plCode);
        ///位置表
        DataTable tdpsTable = getBsDevMdPosTable(orgCode, plCode);
        ///物料预加工
        DataTable tpreTable = getBsMtrlPreworkTable(orgCode, prodCode);
        ///制令单物料SKU用量
        DataTable tmnOptsTable = getTmnOptsTable(orgCode, moCode);
        ///不能上制地段时录入的料
        DataTable tnhdTable = getTnhdTable(orgCode);
        ///替代料
        DataTable treplTable = getTreplTable(orgCode, prodCode);
        DataRow r = DataRowImpl.create();
        r.setObject("tcad_table", tcadTable);
        r.setObject("tmn_table", tmnTable);
        r.setObject("tpgm_table", tpgmTable);
        r.setObject("tdms_table", tdmsTable);
        r.setObject("tdps_table", tdpsTable);
        r.setObject("tpre_table", tpreTable);
        r.setObject("tmn_opts_table", tmnOptsTable);
        r.setObject("tnhd_table", tnhdTable);
        r.setObject("trepl_table", treplTable);
        return r;
    }

    /**
     * CAD points of the product with their side_flag, which calculateJoinedMult uses to count side
     * 1 and side 2 points.
     */
    private DataTable getCadTable(String orgCode, String prodCode) {
        String sql = "select b.point_loc,b.side_flag  from bs_cad a \n inner join bs_cad_point b on a.org_code =b.org_code and a.prod_code =b.prod_code \n where a.org_code =:org_code and a.prod_code =:prod_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * BOM rows of the order joined with their material master, so mtrl_spcl, is_led and is_use_sku
     * come from bs_mtrl. Rows whose tn_qty_s is 0 or less are left out and take no part in any
     * check.
     */
    private DataTable getBsMnMtrlTable(String orgCode, String moCode) {
        String sql = "select a.seq ,a.mtrl_code ,a.main_code ,b.mtrl_name ,b.mtrl_desc ,a.is_main ,a.dosage ,a.point_str ,a.tn_qty ,b.mtrl_spcl ,b.is_led ,b.is_use_sku \n"
                + " from bs_mn_mtrl a \n"
                + " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
                + " where a.org_code =:org_code and a.mn_code =:mo_code and a.tn_qty_s  >0 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Program rows with is_skip = 'n' only. bs_mtrl and bs_dev are left-joined, so a row with an
     * unknown material still appears with null mtrl_spcl, mg_type and is_led, and an unknown
     * device gives a null dev_name.
     */
    private DataTable getMesPgmDtTable(String orgCode, String pgmId) {
        String sql = "select b.mtrl_desc,b.mtrl_name,d.dev_name,a.wp_code ,a.dev_code ,\n" +
                "a.sub_code ,a.pos_code ,a.mtrl_code ,a.point_loc ,a.dosage ,b.is_led, \n" +
                " a.pos_type ,a.pole_value ,a.verb_code ,a.is_skip ,a.fed_desc ,a.board_code ,b.mtrl_spcl ,\n" +
                " b.mg_type ,a.locgrp_flag \n" +
                " from mes_pgm_dt a \n" +
                " left join bs_mtrl b on b.org_code =:org_code and a.mtrl_code =b.mtrl_code \n" +
                " left join bs_dev d on d.org_code =b.org_code  and a.dev_code =d.dev_code \n" +
                " where a.pgm_id =:pgm_id \n" +
                " and a.is_skip ='n' ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pgm_id", pgmId);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Devices of the line with dev_seq, their model (dmd_code), incl_loc and is_vm_dev; the inner
     * joins leave out devices whose model data is missing.
     */
    private DataTable getBsPlDevTable(String orgCode, String plCode) {
        String sql = "select a.dev_code ,a.dev_seq , \n"
                + "b.is_bjoint ,b.dmd_code , \n"
                + "c.incl_loc ,c.is_vm_dev \n"
                + "from bs_pl_dev a \n"
                + "inner join bs_dev b on a.org_code =b.org_code  and a.dev_code =b.dev_code \n"
                + "inner join bs_dev_md c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n"
                + "where a.org_code =:org_code and a.pl_code =:pl_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Every position of any device model used on the line. Rows are per model, not per device, so
     * two devices of the same model share these rows.
     */
    private DataTable getBsDevMdPosTable(String orgCode, String plCode) {
        String sql = "select dmd_code, pos_code,sub_code ,pos_type , pos_seq,track_num ,is_mixed  \n"
                + "from bs_dev_md_pos a \n"
                + "where exists(select 1 from bs_pl_dev x ,bs_dev y where x.org_code=y.org_code and x.dev_code=y.dev_code \n"
                + "and a.dmd_code=y.dmd_code and x.org_code=:org_code and x.pl_code=:pl_code) \n"
                + "and a.org_code =:org_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Valid prework rows (is_valid 'y') of the product, which give validateSku SKUs by material
     * and point.
     */
    private DataTable getBsMtrlPreworkTable(String orgCode, String prodCode) {
        String sql = "select mtrl_code ,wp_code ,point_loc ,sku_code \n"
                + "from bs_mtrl_prework \n"
                + "where org_code=:org_code and prod_code=:prod_code and is_valid ='y' ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * SKU rows of the order with sku_mn_qty above 0, each carrying the main_code of the BOM row
     * with the same seq.
     */
    private DataTable getTmnOptsTable(String orgCode, String moCode) {
        String sql = "select a.* ,b.main_code \n"
                + "from bs_mn_opts a \n"
                + "inner join bs_mn_mtrl b on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n"
                + "where a.sku_mn_qty >0 \n"
                + "and a.org_code=:org_code \n"
                + "and a.mn_code =:mo_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    ///不能上制地段时录入的料
    private DataTable getTnhdTable(String orgCode) {
        // Wrapping nthd_type in commas makes the like tests match whole list elements: a value of
        // 1,3 matches on element 1, while 11 does not match.
        String sql = "select org_code ,mtrl_code ,nthd_type ,remark \n"
                + "from mes_nthd_mtrl \n"
                + "where \n"
                + " org_code=:org_code \n"
                + " and ( ',' || nthd_type || ',' like  '%,1,%'  or  ',' || nthd_type || ',' like '%,2,%') ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        return masterDaoHelper.select(sql, p);
    }


    //替代料
    private DataTable getTreplTable(String orgCode, String prodCode) {
        // All replacement pairs for the product; iteratorTpgmToCreateTposTable also accepts the
        // reverse direction of a pair only when is_mutual is y.
        String sql = "select org_code,prod_code,mtrl_code,repl_mtrl_code,is_mutual  from bs_mtrl_repl \n"
                + " where org_code =:org_code \n"
                + " and prod_code=:prod_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Single-row reads through checkHelper.checkData with level 5; getBsPlSmtRow below is the one
     * lookup that passes 0 and handles a null result.
     */
    private DataRow getBsMoRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo", p, 5L);
    }

    private DataRow getBsMoSmtRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo_smt", p, 5L);
    }

    private DataRow getBsPhaseRow(String orgCode, String phaseCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("phase_code", phaseCode);
        return checkHelper.checkData("bs_phase", p, 5L);
    }

    private DataRow getBsMoSchedRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo_sched", p, 5L);
    }


    private DataRow getBsPlRow(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        return checkHelper.checkData("bs_pl", p, 5L);
    }

    /**
     * When the line has no SMT row, a row with is_twoway n, dev_model 0 and is_dev_tf n is used
     * instead, so two-track handling stays off for that line.
     */
    private DataRow getBsPlSmtRow(String orgCode, String plCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);

        DataRow bsPlSmt = checkHelper.checkData("bs_pl_smt", p, 0L);
        if (null == bsPlSmt) {
            bsPlSmt = DataRowImpl.create();
            bsPlSmt.setObject("org_code", orgCode);
            bsPlSmt.setObject("pl_code", plCode);
            bsPlSmt.setObject("is_twoway", "n");
            bsPlSmt.setObject("dev_model", 0);
            bsPlSmt.setObject("is_dev_tf", "n");
        }
        return bsPlSmt;
    }


    private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 5L);
    }

    /**
     * Queries bs_mtrl in slices of at most 500 codes; a slice is sent when it reaches 500 codes or
     * at the last code. Example: 1200 codes give queries of 500, 500 and 200. An empty list sends
     * no query and returns an empty list.
     */
    private List<DataRow> getBsMtrlBatch(String orgCode, List<String> mtrlCodeList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mtrl_code ,mtrl_name ,mtrl_desc ,mtrl_spcl \n"
                + "from bs_mtrl \n"
                + "where org_code =:org_code and mtrl_code in (:mtrl_code_list)";
        int segIndex = 0;
        List<String> tmpMtrlCodeList = new ArrayList<>();
        for (int i = 0; i < mtrlCodeList.size(); i++) {
            tmpMtrlCodeList.add(mtrlCodeList.get(i));
            if (++segIndex >= 500 || i >= mtrlCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mtrl_code_list", tmpMtrlCodeList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpMtrlCodeList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    /**
     * Same slicing as getBsMtrlBatch, here for device names; an empty list sends no query.
     */
    private List<DataRow> getBsDevBatch(String orgCode, List<String> devCodeList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,dev_code ,dev_name \n"
                + "from bs_dev \n"
                + "where org_code =:org_code and dev_code in (:dev_code_list)";
        int segIndex = 0;
        List<String> tmpDevCodeList = new ArrayList<>();
        for (int i = 0; i < devCodeList.size(); i++) {
            tmpDevCodeList.add(devCodeList.get(i));
            if (++segIndex >= 500 || i >= devCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("dev_code_list", tmpDevCodeList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpDevCodeList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    /**
     * All program headers for product, line and board side; innerValidate rejects an empty result,
     * and getAppointMesPgmHdRowInTableM picks among them by bom_ver.
     */
    private DataTable getMesPgmHdTable(String orgCode, String prodCode, String plCode, int bomSide) {
        String sql = "select global_id ,pgm_id ,org_code ,prod_code ,pl_code ,bom_side ,bom_ver ,attr_src_type ,remark from mes_pgm_hd \n"
                + " where org_code =:org_code \n"
                + " and prod_code =:prod_code \n"
                + " and pl_code =:pl_code \n"
                + " and bom_side =:bom_side ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pl_code", plCode);
        p.setObject("bom_side", bomSide);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Same 500-code slicing as getBsMtrlBatch, over bs_mtrl_sku_hd by material.
     */
    private List<DataRow> getBsMtrlSkuHdBatchByMtrlCode(String orgCode, List<String> mtrlCodeList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mtrl_code ,sku_code ,sku_name ,is_valid ,is_defsku ,remark \n"
                + "from bs_mtrl_sku_hd \n"
                + "where org_code=:org_code \n"
                + " and mtrl_code in (:mtrl_code_list) ";
        int segIndex = 0;
        List<String> tmpList = new ArrayList<>();
        for (int i = 0; i < mtrlCodeList.size(); i++) {
            tmpList.add(mtrlCodeList.get(i));
            if (++segIndex >= 500 || i >= mtrlCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mtrl_code_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    /**
     * Same 500-code slicing, with each query also limited to the order; validateLedHasSku only
     * needs to know whether a material has any row.
     */
    private List<DataRow> getBsMnOptsBatchByMtrlCode(String orgCode, String moCode, List<String> mtrlCodeList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mn_code ,seq ,sub_seq ,mtrl_code ,sku_code ,sku_grp_code ,sku_mn_qty \n"
                + "from bs_mn_opts \n"
                + "where org_code=:org_code and mn_code=:mo_code \n"
                + "and mtrl_code in (:mtrl_code_list) \n";
        int segIndex = 0;
        List<String> tmpList = new ArrayList<>();
        for (int i = 0; i < mtrlCodeList.size(); i++) {
            tmpList.add(mtrlCodeList.get(i));
            if (++segIndex >= 500 || i >= mtrlCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCode);
                p.setObject("mtrl_code_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    /**
     * Keeps the first row for each combination of msg_level, err_code, msg, dev_code, pos_code,
     * point_loc and both material codes, in the original order. The key is a plain concatenation
     * in which a null value appears as the text null.
     */
    private List<DataRow> distinctErrorRowList(DataTable errorTable) {
        List<DataRow> errRowList = new ArrayList<>();
        Set<String> tmpSet = new HashSet<>();
        errorTable.forEach(x -> {
            String msgLevel = x.getString("msg_level");
            String errCode = x.getString("err_code");
            String msg = x.getString("msg");
            String devCode = x.getString("dev_code");
            String posCode = x.getString("pos_code");
            String pointLoc = x.getString("point_loc");
            String pgmMtrlCode = x.getString("pgm_mtrl_code");
            String bomMtrlCode = x.getString("bom_mtrl_code");
            String tmp = msgLevel + errCode + msg + devCode + posCode + pointLoc + pgmMtrlCode + bomMtrlCode;
            if (!tmpSet.contains(tmp)) {
                tmpSet.add(tmp);
                errRowList.add(x);
            }
        });
        return errRowList;
    }

    /**
     * Registers a column attribute for each key of the first row, using that row's value type.
     * Keys present only in later rows get no attribute, which is why completeTposTableField fills
     * every column first. An empty table is left unchanged.
     */
    private void appendColumnAttribute(DataTable table) {
        if (table.isNotEmpty()) {
            DataRow tmpRow = table.get(0);
            Params tmpP = new Params(tmpRow);
            for (String key : tmpP.keySet()) {
                Attribute attribute = tmpP.getAttribute(key);
                table.setColumnAttribute(new ColumnAttribute(attribute.getName(), attribute.getType()));
            }
        }
    }

    /**
     * mesp0010 gives wp_code for new tpos rows and for rows that lack one; the true argument is
     * passed on to bsPhasePrmService, and no default is supplied here.
     */
    private String getMesp0010(String orgCode, String phaseCode) {
        String mesp0010 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", true);
        return mesp0010;
    }

    /**
     * Default 1. For findings 5 and 6 in iteratorTpgmToCreateTposTable, 1 means error and any
     * other value warning.
     */
    private int getMesp0012(String orgCode, String phaseCode) {
        int mesp0012 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0012", 1);
        return mesp0012;
    }

    /**
     * Default 1; only 2 makes iteratorTpgmToCreateTposTable skip program rows of mes_nthd_mtrl
     * materials with a warning.
     */
    private int getMesp0013(String orgCode, String phaseCode) {
        int mesp0013 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0013", 1);
        return mesp0013;
    }

    /**
     * Default 1; 2 enables the bs_mtrl_repl check in iteratorTpgmToCreateTposTable and the button
     * in isShowReplValidateBtn.
     */
    private int getMesp0014(String orgCode, String phaseCode) {
        int mesp0014 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0014", 1);
        return mesp0014;
    }

    /**
     * Default 2. Used for dosage findings of main codes spread over several positions: 1 gives a
     * warning, 2 an error, any other value none.
     */
    private int getMesp0015(String orgCode, String phaseCode) {
        int mesp0015 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0015", 2);
        return mesp0015;
    }

    /**
     * Default 2. Same levels as mesp0015, for main codes at a single position.
     */
    private int getMesp0016(String orgCode, String phaseCode) {
        int mesp0016 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0016", 2);
        return mesp0016;
    }

    /**
     * Default 2. For smt.msg.0777, 2 means error and anything else warning. In validateBomPoint, 0
     * turns the check off, 1 gives warnings and other values errors.
     */
    private int getMesp0017(String orgCode, String phaseCode) {
        int mesp0017 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0017", 2);
        return mesp0017;
    }

    //一个点位在程式中只能存在于一台机器
    private int getMesp0018(String orgCode, String phaseCode) {
        // Default 2; 0 turns validatePointLocInDiffDev off, 1 gives warnings and other values
        // errors.
        int mesp0018 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0018", 2);
        return mesp0018;
    }

    /**
     * Default 2; 0 turns validatePgmAndMoJoinedBoard off, 1 gives warnings and other values
     * errors.
     */
    private int getMesp0019(String orgCode, String phaseCode) {
        int mesp0019 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0019", 2);
        return mesp0019;
    }

    /**
     * Default 0, automatic assignment of hand-placed positions; any other value leaves them for
     * manual assignment.
     */
    private int getMesp0020(String orgCode, String phaseCode) {
        int mesp0020 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0020", 0);
        return mesp0020;
    }

    /**
     * Default 0; only 1 lets getProJbCnt derive the board count from the program.
     */
    private int getMesp0093(String orgCode, String phaseCode) {
        int mesp0093 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0093", 0);
        return mesp0093;
    }

    /**
     * One query for all SKU codes, without slicing; its caller skips it for an empty set. The
     * query filters by SKU code alone, so rows are matched by mtrl_code + sku_code afterwards.
     */
    private DataTable getBsMtrlSkuHdBatch(String orgCode, Set<String> skuCodeSet) {
        String sql = "select org_code ,mtrl_code ,sku_code ,sku_name \n"
                + "from bs_mtrl_sku_hd \n"
                + "where org_code=:org_code and sku_code in (:sku_code_list)";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("sku_code_list", new ArrayList<>(skuCodeSet));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Gives every tpos row the full column set of bs_mo_mtrlloc. Missing ids get a new mtrlloc_id;
     * order, line and wp codes are filled; empty locations become -; numeric and flag columns get
     * 0 or n. sku_name, dev_name, mtrl_name and mtrl_desc are looked up when missing. Each lookup
     * is one batched query over the distinct codes, matched row by row afterwards.
     */
    private void completeTposTableField(DataRow p) {
        String orgCode = p.getString("org_code");
        String plCode = p.getString("pl_code");
        DataRow bsMoRow = p.getObject("bs_mo_row", DataRow.class);
        DataTable tposTable = p.getObject("tpos_table", DataTable.class);
        String moCode = bsMoRow.getString("mo_code");
        String phaseCode = bsMoRow.getString("phase_code");
        String mesp0010WpCode = getMesp0010(orgCode, phaseCode);
        Set<String> skuCodeSet = tposTable.stream()
                .filter(x -> x.existsAndNotEmpty("sku_code"))
                .map(x -> x.getString("sku_code")).collect(Collectors.toSet());

        DataTable bsMtrlSkuHdTable = new DataTable();
        if (!skuCodeSet.isEmpty()) {
            bsMtrlSkuHdTable.mergeDataTable(getBsMtrlSkuHdBatch(orgCode, skuCodeSet));
        }

        tposTable.forEach(x -> {
            if (x.notExistsOrIsEmpty("mtrlloc_id")) {
                x.setObject("mtrlloc_id", uuidHelper.next());
            }
            if (x.notExistsOrIsEmpty("org_code")) {
                x.setObject("org_code", orgCode);
            }
            if (x.notExistsOrIsEmpty("mo_code")) {
                x.setObject("mo_code", moCode);
            }
            if (x.notExistsOrIsEmpty("wp_code")) {
                x.setObject("wp_code", mesp0010WpCode);
            }
            if (x.notExistsOrIsEmpty("pl_code")) {
                x.setObject("pl_code", plCode);
            }
            if (x.notExistsOrIsEmpty("dev_code")) {
                x.setObject("dev_code", "-");
            }
            if (x.notExistsOrIsEmpty("sub_code")) {
                x.setObject("sub_code", "-");
            }
            if (x.notExistsOrIsEmpty("pos_code")) {
                x.setObject("pos_code", "-");
            }
            // notExists instead of notExistsOrIsEmpty: an existing empty value is kept, and only
            // an absent column is added as null.
            if (x.notExists("mtrl_code")) {
                x.setNull("mtrl_code");
            }
            if (x.notExistsOrIsEmpty("is_main")) {
                x.setObject("is_main", "y");
            }
            if (x.notExists("main_code")) {
                x.setNull("main_code");
            }
            if (x.notExistsOrIsEmpty("dosage")) {
                x.setObject("dosage", BigDecimal.ZERO);
            }
            if (x.notExists("point_str")) {
                x.setNull("point_str");
            }
            // An existing sku_code, even an empty one, triggers the name lookup; only a row whose
            // mtrl_code + sku_code pair is found gets sku_name.
            if (x.notExists("sku_code")) {
                x.setNull("sku_code");
            } else {
                Optional<DataRowImpl> findFirst = bsMtrlSkuHdTable.stream().filter(
                        hd -> StringUtils.equals(hd.getString("mtrl_code") + hd.getString("sku_code"),
                                x.getString("mtrl_code") + x.getString("sku_code"))).findFirst();
                if (findFirst.isPresent()) {
                    DataRowImpl skuHdRow = findFirst.get();
                    x.setObject("sku_name", skuHdRow.getObject("sku_name"));
                }
            }
            if (x.notExistsOrIsEmpty("pos_type")) {
                x.setObject("pos_type", 0);
            }
            if (x.notExists("fed_desc")) {
                x.setNull("fed_desc");
            }
            if (x.notExistsOrIsEmpty("top_dosage")) {
                x.setObject("top_dosage", BigDecimal.ZERO);
            }
            if (x.notExistsOrIsEmpty("bot_dosage")) {
                x.setObject("bot_dosage", BigDecimal.ZERO);
            }
            if (x.notExistsOrIsEmpty("fbl_cmp")) {
                x.setObject("fbl_cmp", "n");
            }
            if (x.notExistsOrIsEmpty("nctl_ld")) {
                x.setObject("nctl_ld", "n");
            }
            if (x.notExistsOrIsEmpty("verb_code")) {
                x.setNull("verb_code");
            }
            if (x.notExistsOrIsEmpty("pole_value")) {
                x.setNull("pole_value");
            }
            if (x.notExistsOrIsEmpty("track_num")) {
                x.setObject("track_num", 0);
            }
            if (x.notExistsOrIsEmpty("is_mixed")) {
                x.setObject("is_mixed", "n");
            }
            if (x.notExistsOrIsEmpty("locgrp_flag")) {
                x.setObject("locgrp_flag", "n");
            }
            if (x.notExistsOrIsEmpty("prod_dosage")) {
                x.setObject("prod_dosage", BigDecimal.ZERO);
            }
            if (x.notExistsOrIsEmpty("remark")) {
                x.setNull("remark");
            }
            if (x.notExistsOrIsEmpty("is_led")) {
                x.setObject("is_led", "n");
            }
        });
        // Rows with a device code but no dev_name. The added - row lets placeholder locations
        // resolve to the name -, and codes missing from bs_dev also end up as -.
        Predicate<DataRow> emptyDevNamePredicate = x -> x.existsAndNotEmpty("dev_code") && x.notExistsOrIsEmpty("dev_name");
        Set<String> emptyDevNameDevCodeSet = tposTable.stream().filter(emptyDevNamePredicate)
                .map(x -> x.getString("dev_code"))
                .collect(Collectors.toSet());
        List<DataRow> bsDevInfoTable = getBsDevBatch(orgCode, new ArrayList<>(emptyDevNameDevCodeSet));
        DataRow specialDevRow = DataRowImpl.create();
        specialDevRow.setObject("dev_code", "-");
        specialDevRow.setObject("dev_name", "-");
        bsDevInfoTable.add((DataRowImpl) specialDevRow);

        tposTable.stream().filter(emptyDevNamePredicate).forEach(x -> {
            String devCode = x.getString("dev_code");
            Optional<DataRow> findFirstOptional = bsDevInfoTable.stream().filter(dev -> StringUtils.equals(dev.getString("dev_code"), devCode)).findFirst();
            if (findFirstOptional.isPresent()) {
                DataRow tmpDevRow = findFirstOptional.get();
                x.setObject("dev_name", tmpDevRow.getString("dev_name"));
            } else {
                x.setObject("dev_name", "-");
            }
        });
        //物料名称，规格
        Predicate<DataRow> emptyMtrlInfoPredicate = x -> x.existsAndNotEmpty("mtrl_code")
                && (x.notExistsOrIsEmpty("mtrl_name") || x.notExistsOrIsEmpty("mtrl_desc"));
        // Only the missing one of mtrl_name and mtrl_desc is filled, from bs_mtrl, or with - when
        // the material is not found.
        Set<String> emptyMtrlInfoMtrlCodeSet = tposTable.stream().filter(emptyMtrlInfoPredicate).map(x -> x.getString("mtrl_code"))
                .collect(Collectors.toSet());
        List<DataRow> bsMtrlInfoRowList = getBsMtrlBatch(orgCode, new ArrayList<>(emptyMtrlInfoMtrlCodeSet));
        tposTable.stream().filter(emptyMtrlInfoPredicate).forEach(x -> {
            String tmpMtrlCode = x.getString("mtrl_code");
            Optional<DataRow> findFirstOptional = bsMtrlInfoRowList.stream().filter(
                    mtrl -> StringUtils.equals(mtrl.getString("mtrl_code"), tmpMtrlCode)).findFirst();
            if (findFirstOptional.isPresent()) {
                DataRow tmpRow = findFirstOptional.get();
                if (x.notExistsOrIsEmpty("mtrl_name")) {
                    x.setObject("mtrl_name", tmpRow.getObject("mtrl_name"));
                }
                if (x.notExistsOrIsEmpty("mtrl_desc")) {
                    x.setObject("mtrl_desc", tmpRow.getObject("mtrl_desc"));
                }
            } else {
                if (x.notExistsOrIsEmpty("mtrl_name")) {
                    x.setObject("mtrl_name", "-");
                }
                if (x.notExistsOrIsEmpty("mtrl_desc")) {
                    x.setObject("mtrl_desc", "-");
                }
            }
        });

    }

    /**
     * Adds material names to findings: the BOM material's name and description from the first BOM
     * row with that code, and the program material's from the first program row. Codes that are
     * not found leave the fields as they are.
     */
    private void completeErrorTable(String orgCode, DataTable errorTable, DataTable tmnTable, DataTable tpgmTable) {
        errorTable.forEach(x -> {
            if (x.existsAndNotEmpty("bom_mtrl_code")) {
                String bomMtrlCode = x.getString("bom_mtrl_code");
                Optional<DataRowImpl> findFirstOptional = tmnTable.stream().filter(m -> StringUtils.equals(m.getString("mtrl_code"), bomMtrlCode)).findFirst();
                if (findFirstOptional.isPresent()) {
                    DataRowImpl tmnRow = findFirstOptional.get();
                    x.setObject("bom_mtrl_name", tmnRow.getObject("mtrl_name"));
                    x.setObject("bom_mtrl_desc", tmnRow.getObject("mtrl_desc"));
                }
            }
            if (x.existsAndNotEmpty("pgm_mtrl_code")) {
                String pgmMtrlCode = x.getString("pgm_mtrl_code");
                Optional<DataRowImpl> findFirstOptional = tpgmTable.stream().filter(p -> StringUtils.equals(p.getString("mtrl_code"), pgmMtrlCode)).findFirst();
                if (findFirstOptional.isPresent()) {
                    DataRowImpl pgmRow = findFirstOptional.get();
                    x.setObject("pgm_mtrl_name", pgmRow.getObject("mtrl_name"));
                    x.setObject("pgm_mtrl_desc", pgmRow.getObject("mtrl_desc"));
                }
            }
        });
    }

    /**
     * Starting row for every tpos row created in this class: text columns null, location codes -,
     * is_main y, zero dosages, pos_type 0, track 0, flags n and prod_dosage 1. Callers overwrite
     * the fields they know. point_str_builder is not set here, so each caller adds its own
     * builder.
     */
    private DataRow createNewTposRow() {
        DataRow tposRow = DataRowImpl.create();
        tposRow.setNull(new String[]{
                "org_code", "mo_code", "pos_code", "mtrl_code"
                , "main_code", "point_str", "sku_code", "fed_desc"
                , "verb_code", "remark", "pl_name", "dev_name"
                , "mtrl_name", "mtrl_desc", "sku_name", "point_str"
                , "assign_pos_code", "assign_sku_code"});
        tposRow.setObject("wp_code", "-");   //- WIP代码
        tposRow.setObject("pl_code", "-");
        tposRow.setObject("dev_code", "-");  //- 机器代码
        tposRow.setObject("sub_code", "-");   //- 机器内部代码
        tposRow.setObject("is_main", "y");   //- 是否主料
        tposRow.setObject("dosage", BigDecimal.ZERO);    //- 用量
        tposRow.setObject("pos_type", 0);  //- 位置种类
        tposRow.setObject("top_dosage", BigDecimal.ZERO);
        tposRow.setObject("bot_dosage", BigDecimal.ZERO);
        tposRow.setObject("fbl_cmp", "n"); //- 完成置件否
        tposRow.setObject("nctl_ld", "n"); //- 无管控锁定
        tposRow.setObject("track_num", 0);   //- 轨道
        tposRow.setObject("is_mixed", "n"); //- 是否共用位置料
        tposRow.setObject("locgrp_flag", "n"); //- 是否允许共用位置料
        tposRow.setObject("prod_dosage", BigDecimal.ONE); //- 原始BOM用量
        return tposRow;
    }

    /**
     * Returns the order's bom_ver when a program header exists for product, board side, line and
     * that version, otherwise null, so innerValidate then selects the header without a version.
     */
    private String matchBomVerWhenBatch(String orgCode, String plCode,
                                        int bomSide,
                                        String moBomVer,
                                        String prodCode
    ) {
        String bomVer = null;
        String sql = "select 1 from mes_pgm_hd \n"
                + "where org_code=:org_code and prod_code=:prod_code \n"
                + "and bom_side=:bom_side and bom_ver=:bom_ver \n"
                + "and pl_code=:pl_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", moBomVer);
        p.setObject("pl_code", plCode);
        Boolean hasData = masterDaoHelper.hasData(sql, p);
        bomVer = hasData ? moBomVer : null;
        return bomVer;
    }


    /**
     * Default 1, which keeps the LED SKU finding in validateLedHasSku active.
     */
    private int getMesp0121(String orgCode, String phaseCode) {
        String phasePrmCode = "mesp0121";
        int mesp0090Val = bsPhasePrmService.getIntDef(orgCode, phaseCode, phasePrmCode, 1);
        return mesp0090Val;
    }

}
