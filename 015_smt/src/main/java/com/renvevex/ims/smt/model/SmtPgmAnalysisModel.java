/*
 * Serves the SMT program-analysis screen over the mes_pgm_hd header table, its mes_pgm_dt detail
 * rows and a mes_pgm_file_history table of uploaded program files, and exposes POST endpoints that
 * check, parse and copy programs. doPgmAnalysis takes each device's uploaded files and runs the
 * parser registered for it. It then fills defaults, validates the rows and removes duplicate
 * messages, and returns the rows for the client to save. On save, the update hooks write the
 * detail rows themselves and record each insert, update, delete and download in mes_pgm_log. One
 * program is keyed by org_code, prod_code, pl_code, bom_side and bom_ver, and an empty bom_ver is
 * matched as null or ''.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.smt.pgmmanage.SmtPgmCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.ProSchFactoryRegister;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model registered under smt/smtPgmAnalysis with attachment support. The constructor wires
 * the header query, defaults and validation rules, and two sub-models. The overridden hooks take
 * over the writing of detail rows and history rows. The remaining methods are request handlers and
 * SQL helpers that share the key columns org_code, prod_code, pl_code, bom_side and bom_ver.
 */
@DataModel(value = "smt/smtPgmAnalysis", supportAtt = true)
public class SmtPgmAnalysisModel extends MasterDataModel {

    // 程式管理公用組件
    @Autowired
    private SmtPgmCommonService smtPgmCommonService;

    /**
     * Injected Spring bean; no method shown here calls it.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only by getMesp0010Val to read the phase parameter mesp0010, which becomes the default
     * wp_code of parsed rows.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Maps a device's pro_sch_code to the factory that supplies the parser for a given
     * smt_model_pro; doPgmAnalysis throws a BusinessException when either lookup returns null.
     */
    @Autowired
    private ProSchFactoryRegister proSchFactoryRegister;

    /**
     * Customer hook called by doPgmAnalysis after the built-in checks; it receives the result,
     * error, warning and material-location tables in one DataRow and may replace any of them.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Sets up the header query, defaults, relation checks and the two sub-models. The sub-model
     * names smt_analysis_pgm_dt and smt_pgm_analysis_file_history are also the keys under which
     * their tables travel in a header row, and the update hooks compare models against these same
     * names.
     */
    public SmtPgmAnalysisModel() {
        this.setModelCode("smt_pgm_analysis");
        this.setTableName("mes_pgm_hd");
        this.setBaseSelectSql("select mes_pgm_hd.*,\n" +
            "vi_bs_prod.prod_name,\n" +
            "vi_bs_prod.prod_desc,\n" +
            "vi_bs_prod.prod_model,\n" +
            "vi_bs_prod.mtrl_ptype,\n" +
            "vi_bs_prod.phase_code,\n" +
            "vi_bs_prod.is_bomver_ctrl,\n" +
            "bs_phase.phase_name,\n" +
            "bs_phase.phase_type,\n" +
            "bs_pl_smt.is_twoway,\n" +
            "bs_pl.pl_name ,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from mes_pgm_hd\n" +
            "left join vi_bs_prod on vi_bs_prod.org_code = mes_pgm_hd.org_code and mes_pgm_hd.prod_code = vi_bs_prod.prod_code \n" +
            "left join bs_phase on vi_bs_prod.org_code = bs_phase.org_code and vi_bs_prod.phase_code = bs_phase.phase_code\n" +
            "left join bs_pl_smt on mes_pgm_hd.org_code = bs_pl_smt.org_code and mes_pgm_hd.pl_code = bs_pl_smt.pl_code\n" +
            "left join bs_pl on bs_pl.org_code = mes_pgm_hd.org_code and mes_pgm_hd.pl_code = bs_pl.pl_code \n" +
            "left join ims_org on mes_pgm_hd.org_code = ims_org.org_code\n" +
            "left join vi_created_name on mes_pgm_hd.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on mes_pgm_hd.updated_by=vi_updated_name.user_code\n" +
            "order by mes_pgm_hd.updated_date");

        // New header rows start with is_valid 'y' and attr_src_type 0. The other writers in this
        // class (history rows, log rows, completeAnalysisFileHistoryTable) also set attr_src_type
        // to 0.
        this.setDefaultValueProvider(values -> {
            values.setObject("is_valid", "y");
            values.setObject("attr_src_type", 0);
        });
        // Each rule ties a header column to a master table: org_code to ims_org, pl_code to bs_pl
        // and prod_code to vi_bs_prod. All three pass the same flag value built by
        // CoreUtils.bitOr.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));
        // Updates locate the header by these six columns rather than by pgm_id. They are the same
        // columns that getMesPgmHdRow and deleleteIfExistsMesPgmData use to find an existing
        // program.
        this.setUpdateWhereColumns(new String[]{"org_code", "pl_code", "prod_code", "bom_side", "bom_ver", "attr_src_type"});

        // The detail sub-model reads mes_pgm_dt through an inner join to the header on pgm_id, so
        // org_code comes from the header. The device and material names are joined per
        // organization. The :pgm_id parameter is filled from the parent header row.
        SubDataModel smtPgmAnalysisDtModel = new SubDataModel("smt_analysis_pgm_dt");
        smtPgmAnalysisDtModel.setTableName("mes_pgm_dt");
        smtPgmAnalysisDtModel.setBaseSelectSql("select a.*, \n" +
            " b.org_code,c.dev_name, d.mtrl_name, d.mtrl_desc, e.created_name, f.updated_name \n" +
            " from mes_pgm_dt a \n" +
            " inner join mes_pgm_hd b on b.pgm_id = a.pgm_id \n" +
            " left join bs_dev c on c.dev_code = a.dev_code and c.org_code = b.org_code \n" +
            " left join bs_mtrl d on d.mtrl_code = a.mtrl_code and d.org_code = b.org_code \n" +
            " left join vi_created_name e on a.created_by = e.user_code \n" +
            " left join vi_updated_name f on a.updated_by = f.user_code \n" +
            " where  b.pgm_id = :pgm_id");
        // Registering the detail model under smt_analysis_pgm_dt lets afterSelect and the update
        // hooks find the detail table in the parent row under that key.
        this.add(smtPgmAnalysisDtModel);

        // History rows carry no pgm_id. They are tied to the program by its five key columns, so
        // the history survives when an insert replaces the header with a new pgm_id.
        SubDataModel smtPgmAnalysisFileHistoryModel = new SubDataModel("smt_pgm_analysis_file_history");
        smtPgmAnalysisFileHistoryModel.setTableName("mes_pgm_file_history");
        // The query is built per request because the bom_ver condition depends on the parent row.
        // In SQL, bom_ver = :bom_ver never matches a NULL column, so an empty version needs an
        // explicit test for "null or ''". For example, a parent with bom_ver "A1" adds
        // bom_ver=:bom_ver, while a parent with no bom_ver adds the null-or-empty test.
        smtPgmAnalysisFileHistoryModel.setBaseSelectSqlProvider(eventObj -> {
            StringBuilder sb = new StringBuilder();
            sb.append("select mes_pgm_file_history.global_id ,mes_pgm_file_history.hisy_file_inc,mes_pgm_file_history.remark, \n");
            sb.append(" ims_atts.created_date ,ims_atts.updated_date, \n");
            sb.append(" vi_created_name.created_name,vi_updated_name.updated_name ,\n");
            sb.append(" ims_atts.att_code ,ims_atts.att_ref_id ,ims_atts.att_name ,ims_atts.att_st_type , \n");
            sb.append(" ims_atts.compress_flg ,ims_atts.att_size ,ims_atts.mime_type ,ims_atts.model_code ,ims_atts.att_spec \n");
            sb.append(" from mes_pgm_file_history \n");
            sb.append(" inner join ims_atts on mes_pgm_file_history.global_id =ims_atts.att_ref_id \n");
            sb.append(" left join vi_created_name on mes_pgm_file_history.created_by=vi_created_name.user_code \n");
            sb.append(" left join vi_updated_name on mes_pgm_file_history.updated_by=vi_updated_name.user_code \n");
            sb.append(" where mes_pgm_file_history.org_code =:org_code \n");
            sb.append(" and mes_pgm_file_history.prod_code =:prod_code \n");
            sb.append(" and mes_pgm_file_history.pl_code =:pl_code \n");
            sb.append(" and mes_pgm_file_history.bom_side=:bom_side \n");
            // bomVer stays null when there is no parent row or when its bom_ver is missing or
            // empty; both cases take the null-or-empty branch below.
            String bomVer = null;
            DataRow parentRow = eventObj.getParentRow();
            if (null != parentRow) {
                bomVer = parentRow.existsAndNotEmpty("bom_ver") ? parentRow.getString("bom_ver") : null;
            }
            // StringUtils.isEmpty treats null and "" alike, matching the two ways an empty version
            // may be stored.
            if (StringUtils.isEmpty(bomVer)) {
                sb.append(" and (mes_pgm_file_history.bom_ver is null or mes_pgm_file_history.bom_ver ='') ");
            } else {
                sb.append(" and mes_pgm_file_history.bom_ver=:bom_ver");
            }
            return sb.toString();
        });
        // ims_atts rows hang under each history row. Their att_ref_id equals the history row's
        // global_id, the same column the history query joins on. beforeUpdateRow marks their
        // events applied.
        ImsAttsDataModel imsAttsDataModel = new ImsAttsDataModel();
        smtPgmAnalysisFileHistoryModel.add(imsAttsDataModel);
        this.add(smtPgmAnalysisFileHistoryModel);
    }

    /**
     * Runs before the framework writes a row, for the header and for each sub-model. For the
     * detail and ims_atts models it marks the event applied, and detail rows are written in
     * afterUpdateRow instead. For history rows it fills sequence and key columns on insert or
     * update, and on delete it removes the history rows itself.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();
        // Models are compared by identity: this for the header, and getModel(name) for the
        // sub-models registered in the constructor.
        if (event.getModel() == this) {
            if (isInsert) {
                // 刪除可能已存在的程式管理資料和行併資料
                this.deleleteIfExistsMesPgmData(parentRow);
                // Any header with the same five keys has already been deleted together with its
                // detail rows, so the new header gets a fresh UUID as pgm_id. Detail rows are
                // linked to it in afterUpdateRow.
                parentRow.setObject("pgm_id", this.uuidHelper.next());
            }
            // When the update carries a detail table, every existing mes_pgm_dt row of this pgm_id
            // is deleted here. afterUpdateRow then inserts only the rows marked "insert", so a
            // detail row kept under any other update type is not written back.
            if (isUpdate && parentRow.existsAndNotEmpty("smt_analysis_pgm_dt")) {
                this.deleteMesPgmDt(parentRow);
            }
        } else if (event.getModel() == this.getModel("smt_analysis_pgm_dt")) {
            // The detail row is written by insertMesPgmDtBatch in afterUpdateRow, which renumbers
            // seq and sets pgm_id for the whole table at once.
            event.setApplied(true);
        } else if (event.getModel() == this.getModel("smt_pgm_analysis_file_history")) {
            // Each inserted or updated history row takes a new value from the hisy_file_inc
            // sequence. Its key columns are copied from the parent header, using the old value
            // when the current one is absent.
            if (isInsert || isUpdate) {
                // 取得流水號
                currentRow.setObject("hisy_file_inc", masterDaoHelper.getSequenceValue("hisy_file_inc"));
                // DataRowUtils.getObjectOrOld reads the column, or its old_ counterpart when the
                // column is absent. This lets the keys be copied even when the parent row carries
                // only old values.
                currentRow.setObject("org_code", DataRowUtils.getObjectOrOld(parentRow, "org_code"));
                currentRow.setObject("prod_code", DataRowUtils.getObjectOrOld(parentRow, "prod_code"));
                currentRow.setObject("pl_code", DataRowUtils.getObjectOrOld(parentRow, "pl_code"));
                currentRow.setObject("bom_side", DataRowUtils.getObjectOrOld(parentRow, "bom_side"));
                // bom_ver is copied only when the parent has a current or old version. Otherwise
                // the history row's bom_ver is left unset, which the null-or-empty queries still
                // match.
                if (parentRow.existsAndNotEmpty("bom_ver") || parentRow.existsAndNotEmpty("old_bom_ver")) {
                    currentRow.setObject("bom_ver", DataRowUtils.getObjectOrOld(parentRow, "bom_ver"));
                }
                currentRow.setObject("attr_src_type", 0);
            }
            // Deleting one history row through this model removes every mes_pgm_file_history row
            // sharing the parent's org_code, prod_code, pl_code, bom_side and bom_ver, not only
            // the row named in the event.
            if (isDelete) {
                event.setApplied(true);

                // The keys are read with the old-value fallback because a row being deleted may
                // carry only its old_ columns.
                String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
                String prodCode = DataRowUtils.getStringOrOld(parentRow, "prod_code");
                String plCode = DataRowUtils.getStringOrOld(parentRow, "pl_code");
                int bomSide = DataRowUtils.getIntOrOld(parentRow, "bom_side");
                // bom_ver becomes null when neither bom_ver nor old_bom_ver is filled.
                // getMesPgmFileHistory then selects rows whose version is null or empty.
                String bomVer = parentRow.existsAndNotEmpty("bom_ver") || parentRow.existsAndNotEmpty("old_bom_ver")
                    ? DataRowUtils.getStringOrOld(parentRow, "bom_ver") : null;

                // Reads every history row for the five keys; the query is built by
                // getMesPgmFileHistory.
                DataTable mesPgmFileHistoryTable = this.getMesPgmFileHistory(orgCode, prodCode, plCode, bomSide, bomVer);
                if (mesPgmFileHistoryTable.isNotEmpty()) {
                    Set<String> globalIdSet = mesPgmFileHistoryTable.stream().map(x -> x.getString("global_id")).collect(Collectors.toSet());
                    // Each fetched row gets old_hisy_file_inc copied from hisy_file_inc before
                    // deleteTable is called. This follows the pattern deleteMesPgmHd uses with
                    // old_pgm_id.
                    mesPgmFileHistoryTable.forEach(x -> x.setObject("old_hisy_file_inc", x.getObject("hisy_file_inc")));
                    // 刪除 mes_pgm_file_history 主資料
                    masterDaoHelper.deleteTable("mes_pgm_file_history", mesPgmFileHistoryTable.getRows());
                }
            }
        } else if (event.getModel() == this.getModel("ims_atts")) {
            // 此物件皆使用方法模式刪除修改
            event.setApplied(true);
        }
    }

    /**
     * Runs after the framework writes a row. Only header events are handled: insert and update
     * write the detail rows and a log entry, and delete writes a log entry. super is called first.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();
        if (event.getModel() == this) {

            // On insert, pgm_id is the UUID assigned in beforeUpdateRow. Every row of the detail
            // table is inserted under it, and the log entry is written with type 1.
            if (isInsert) {
                String pgmId = DataRowUtils.getStringOrOld(parentRow, "pgm_id");
                if (parentRow.existsAndNotEmpty("smt_analysis_pgm_dt")) {
                    DataTable pgmDtTable = parentRow.getObject("smt_analysis_pgm_dt", DataTable.class);
                    this.insertMesPgmDtBatch(pgmId, pgmDtTable);
                }
                this.insertMesPgmLog(parentRow, 1);
            }
            // On update, only detail rows whose _update_type_ is "insert" are kept. The table is
            // cleared and refilled with them before the batch insert. beforeUpdateRow already
            // deleted all stored detail rows, so the result is exactly those rows. The log type is
            // 2.
            if (isUpdate) {
                String pgmId = DataRowUtils.getStringOrOld(parentRow, "pgm_id");
                if (parentRow.existsAndNotEmpty("smt_analysis_pgm_dt")) {
                    DataTable pgmDtTable = parentRow.getObject("smt_analysis_pgm_dt", DataTable.class);
                    // The stream selects the rows first, so clearing the table afterwards does not
                    // affect the collected list.
                    List<DataRowImpl> newPgmDtRowList = pgmDtTable.stream().filter(x -> x.getString("_update_type_").equals("insert")).collect(Collectors.toList());
                    pgmDtTable.clear();
                    pgmDtTable.addRows(newPgmDtRowList);
                    this.insertMesPgmDtBatch(pgmId, pgmDtTable);
                }
                this.insertMesPgmLog(parentRow, 2);
            }
            // Header deletes are logged with type 3; the keys come from the parent row through the
            // old-value fallback in insertMesPgmLog.
            if (isDelete) {
                this.insertMesPgmLog(parentRow, 3);
            }
        }
    }

    /**
     * After the base attachment download finishes, a log entry of type 4 is written from the
     * request params. Its keys, and att_name as the remark, are taken from those params.
     */
    @Override
    protected void afterDownLoadAtt(final Params params, final HttpServletResponse response) {
        super.afterDownLoadAtt(params, response);
        this.insertMesPgmLog(params, 4);
    }

    /**
     * Assigns pgm_id and a 1-based seq to every row in table order, then inserts the rows in
     * batches of at most 10000. For example, 25000 rows are inserted as 10000, 10000 and 5000 rows
     * with seq 1 to 25000. An empty table inserts nothing.
     */
    private void insertMesPgmDtBatch(String pgmId, DataTable pgmDtTable) {
        if (pgmDtTable.isNotEmpty()) {
            int segIndex = 0;
            List<DataRow> tmpList = new ArrayList<>();
            for (int i = 0; i < pgmDtTable.size(); i++) {
                DataRow tmpRow = pgmDtTable.get(i);
                tmpRow.setObject("pgm_id", pgmId);
                // seq follows the row's position in the whole table, not in its batch, so it runs
                // on across batches.
                tmpRow.setObject("seq", i + 1);
                tmpList.add(tmpRow);
                // The batch is flushed when it reaches 10000 rows or when the last row has been
                // added. For 3 rows, that is a single insert of 3 after i reaches 2.
                if (++segIndex >= 10000 || i >= pgmDtTable.size() - 1) {
                    this.masterDaoHelper.insertTable("mes_pgm_dt", tmpList);
                    tmpList.clear();
                    segIndex = 0;
                }
            }
        }
    }

    /**
     * After the base select, every returned header row gets smt_analysis_mtrlloc. If the row
     * carries a detail table, this is the grouped preview built from it; otherwise it is an empty
     * table, so the key is always present.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        // The preview uses the same grouping as doPgmAnalysis, so stored programs and fresh
        // analyses show material locations the same way.
        dataTable.forEach(row -> {
            DataTable mtrllocTable = new DataTable();
            if (row.existsAndNotEmpty("smt_analysis_pgm_dt")) {
                DataTable smtAnalysisPgmDtTable = row.getObject("smt_analysis_pgm_dt", DataTable.class);
                mtrllocTable.mergeDataTable(previewMtrllocFromMesPgmDt(smtAnalysisPgmDtTable));
            }
            row.setObject("smt_analysis_mtrlloc", mtrllocTable);
        });
    }

    /**
     * 取得機種程式管理使用的機種貼裝資訊
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/getDevTable", method = RequestMethod.POST)
    public DataTable getDevTable(@RequestBody final Params params) {
        // Both org_code and pl_code must be present. The result lists the line's devices ordered
        // by dev_seq, with their scheme code, parameters and model data, as built by
        // getPlDevTable.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");

        // The client returns this table as pl_dev_table to doPgmAnalysis, adding att_table and
        // pro_prm to each device it wants parsed.
        DataTable plDevTable = this.getPlDevTable(orgCode, plCode);

        return plDevTable;
    }

    /**
     * 檢查BS_CAD中的座標資料及是否已存在上次的解析資料, 返回需確認的提示訊息
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkExistsCadAndPgmHd", method = RequestMethod.POST)
    public DataRow checkExistsCadAndPgmHd(@RequestBody final Params params) {
        // The four key columns are checked with one flag and bom_ver with another. An empty
        // bom_ver is then carried as null so that the helpers use their null-or-empty version
        // test.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String plCode = params.getString("pl_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        this.getBsBomRow(orgCode, prodCode, bomVer);

        // 取得是否已有CAD資料
        DataRow p = DataRowImpl.create();
        // Existence of CAD data is checked on org_code and prod_code only; bom_ver and the line
        // play no part.
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        DataRow eCadRow = checkHelper.checkData("bs_cad", p, 0L);

        // 取得是否已存在上次的ECAD解析資料
        DataRow mesPgmHdRow = this.getMesPgmHdRow(orgCode, prodCode, plCode, bomSide, bomVer);
        StringBuilder confirmMsg = new StringBuilder();
        // Message 0819 is used when both CAD data and a previous analysis exist. When CAD exists
        // but no header does, no condition below applies and confirm_msg stays empty.
        if (null != eCadRow && null != mesPgmHdRow) {
            confirmMsg.append(messageHelper.getAsFormat("smt.msg.0819", prodCode));
        }
        // When neither exists, two messages are joined with the platform line separator.
        if (null == eCadRow && null == mesPgmHdRow) {
            confirmMsg.append(messageHelper.getAsFormat("smt.msg.0820", prodCode));
            confirmMsg.append(System.lineSeparator());
            confirmMsg.append(messageHelper.getAsFormat("smt.msg.0821"));
        }
        // When only the previous analysis exists, message 0822 receives prodCode twice, and
        // message 0823 follows on a new line.
        if (null == eCadRow && null != mesPgmHdRow) {
            confirmMsg.append(messageHelper.getAsFormat("smt.msg.0822", prodCode, prodCode));
            confirmMsg.append(System.lineSeparator());
            confirmMsg.append(messageHelper.getAsFormat("smt.msg.0823"));
        }
        DataRow r = DataRowImpl.create();
        r.setObject("confirm_msg", confirmMsg);
        return r;
    }

    /**
     * 程式管理-客戶模型新增或修改下編輯時 BOM資料檢查接口
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkBom", method = RequestMethod.POST)
    public DataRow pgmAnalysisCheckBom(@RequestBody final Params params) {
        // Requires org_code and pgm_id, checks the caller's select right for the organization,
        // then hands the whole params to the common service for the BOM check.
        checkHelper.checkParams(params, new String[]{"org_code", "pgm_id"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return smtPgmCommonService.checkBom(params);
    }

    /**
     * 程式管理-客戶模型新增或修改下編輯時 CAD資料檢查接口
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkCad", method = RequestMethod.POST)
    public DataRow pgmAnalysisCheckCad(@RequestBody final Params params) {
        // Same flow as pgmAnalysisCheckBom, with prod_code also required; the CAD check is done by
        // the common service.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pgm_id"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return smtPgmCommonService.checkCad(params);
    }

    /***
     * 複製查詢前的相關檢核
     *
     * @param params
     * @return 返回滿足條件的pl_code
     */
    @ResponseBody
    @RequestMapping(value = "/beforeCopyValidate", method = RequestMethod.POST)
    public DataTable pgmAnalysisBeforeCopyValidate(@RequestBody final Params params) {
        // Validates the source program before a copy. The source line must have at least one
        // device whose model dmd_type is 2 or 4, and a header must already exist for the five
        // keys. Either failure throws a BusinessException; otherwise the lines that can receive
        // the copy are returned.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side", "phase_code"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);

        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String plCode = params.getString("pl_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;

        // The query returns a single row with has_dev_flag 1 when the line exists and has at least
        // one such device, and no row otherwise; a null result fails the test below.
        String sql = "select  1 has_dev_flag\n" +
            " from bs_pl p \n" +
            " where org_code=:org_code \n" +
            " and pl_code=:pl_code \n" +
            " and exists( \n" +
            " select 1 \n" +
            " from bs_pl_dev a \n" +
            " inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n" +
            " inner join bs_dev_md c on b.dmd_code=c.dmd_code and p.org_code=c.org_code \n" +
            " where p.pl_code=a.pl_code and p.org_code=a.org_code and c.dmd_type in(2,4)) ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
        // Both a missing row and a flag other than 1 lead to message 0824 in the else branch.
        if (null != tmpRow && tmpRow.getInt("has_dev_flag") == 1) {
            // Without an existing header for this product, side and version on the source line
            // there is nothing to copy, so message 0825 is thrown.
            DataRow mesPgmHdRow = this.getMesPgmHdRow(orgCode, prodCode, plCode, bomSide, bomVer);
            if (null == mesPgmHdRow) {
                String msg = messageHelper.getAsFormat("smt.msg.0825", plCode);
                throw new BusinessException(msg);
            }
            // 返回滿足條件的 pl_code (複製用)
            DataTable plCodeTable = this.getCopyPlT(params);
            return plCodeTable;
        } else {
            String msg = messageHelper.getAsFormat("smt.msg.0824", plCode);
            throw new BusinessException(msg);
        }
    }

    /***
     * 程式管理複製功能
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/pgmCopy", method = RequestMethod.POST)
    public DataRow pgmAnalysisCopy(@RequestBody final Params params) {
        // pl_code is the source line and pl_code_table lists the target lines, each with its own
        // pl_code and optional att_row_list. A failure on one target is caught and recorded, so
        // the other targets are still processed.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "phase_code", "bom_side", "pl_code_table"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);

        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String sourcePlCode = params.getString("pl_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;

        // Each target row is copied with its own service call, and successes are counted one by
        // one.
        DataTable plCodeTable = params.getObject("pl_code_table", DataTable.class);
        int success = 0;
        List<String> errMsgList = new ArrayList<>();
        // A new parameter row is built for each target so that one target's att_row_list never
        // carries over to the next.
        for (DataRow plCodeRow : plCodeTable.getRows()) {
            try {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("source_pl_code", sourcePlCode);
                p.setObject("prod_code", prodCode);
                p.setObject("bom_side", bomSide);
                p.setObject("bom_ver", bomVer);
                p.setObject("to_pl_code", plCodeRow.getObject("pl_code"));
                if (plCodeRow.existsAndNotEmpty("att_row_list")) {
                    p.setObject("att_row_list", plCodeRow.getObject("att_row_list"));
                }
                // Any exception from the service counts as a failure, and its message goes into
                // err_list.
                smtPgmCommonService.saveWithPgmAnalysisCopy(p);
                success++;
            } catch (Exception e) {
                errMsgList.add(e.getMessage());
            }
        }
        StringBuilder sb = new StringBuilder();
        // When there are errors, the summary shows total, success and error counts, followed by at
        // most the first three error messages, one per line. For example, 5 targets with 4
        // failures show 5, 1, 4 and then errors 0, 1 and 2; all four stay in err_list.
        if (errMsgList.size() > 0) {
            sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", plCodeTable.size(), success, errMsgList.size()));
            sb.append(System.lineSeparator());
            // The index check stops after i == 2. Lines are separated by the platform separator,
            // with none before the first.
            for (int i = 0; i < errMsgList.size(); i++) {
                if (i > 2) {
                    break;
                }
                if (i > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(errMsgList.get(i));
            }
        } else {
            sb.append(messageHelper.getAsFormat("common.ui.batch.operator.msg", plCodeTable.size(), success, errMsgList.size()));
        }
        DataRow r = DataRowImpl.create();
        r.setObject("result_message", sb.toString());
        r.setObject("total_count", plCodeTable.size());
        r.setObject("total_error_count", errMsgList.size());
        r.setObject("total_success_count", success);
        r.setObject("err_list", errMsgList);
        return r;
    }

    /***
     * 依機種貼裝設定解析上傳的程式檔
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/doAnalysis", method = RequestMethod.POST)
    public DataRow doPgmAnalysis(@RequestBody final Params params) {
        // Parses the uploaded program files of every device in pl_dev_table that carries an
        // att_table, and uploads those files. The merged result is then completed, checked and
        // deduplicated, and a material-location preview is built. The customer hook may adjust the
        // tables. The method stores nothing in mes_pgm_hd or mes_pgm_dt; the returned tables are
        // saved later through the model.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side", "pl_dev_table"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        DataRow r = DataRowImpl.create();
        params.getString("org_code");
        params.getString("prod_code");
        String plCode = params.getString("pl_code");
        params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        // pl_dev_table is normally the table returned by getDevTable, with the client's att_table
        // and pro_prm added per device.
        DataTable plDevTable = params.getObject("pl_dev_table", DataTable.class);
        ParserResult parserResult = new ParserResult();
        DataTable smtPgmAnalysisFileHistoryTable = new DataTable();
        // Devices are handled in table order, and every parser result is merged into one
        // ParserResult. A BusinessException on any device stops the whole analysis.
        for (DataRow plCurrentDevRow : plDevTable.getRows()) {
            // 未上傳附件的機台略過
            if (plCurrentDevRow.notExistsOrIsEmpty("att_table")) {
                continue;
            }
            checkHelper.checkParams(plCurrentDevRow, new String[]{"dev_code", "dev_seq", "dmd_code", "pro_ana_id", "att_table"}, 5L);
            boolean attTable = plCurrentDevRow.existsAndNotEmpty("att_table");
            // Every device with files must have pro_prm, a JSON object. It must hold
            // smt_model_pro, which selects the parser within the device's scheme.
            if (attTable && plCurrentDevRow.notExistsOrIsEmpty("pro_prm")) {
                String errMsg = messageHelper.getAsFormat("smt.msg.1331", plCode, plCurrentDevRow.getString("dev_code"));
                throw new BusinessException(errMsg);
            }
            // An empty pro_prm gives an empty map, which then fails the smt_model_pro check with a
            // BusinessException.
            String proPrmStr = plCurrentDevRow.existsAndNotEmpty("pro_prm") ? plCurrentDevRow.getString("pro_prm") : null;
            Map<String, String> proPrmHashMap = null;
            if (StringUtils.isNotEmpty(proPrmStr)) {
                proPrmHashMap = CoreUtils.jsonToObject(proPrmStr, Map.class);
            } else {
                proPrmHashMap = new HashMap<>();
            }
            DataRow proPrmRow = DataRowImpl.create();
            proPrmRow.addMap(proPrmHashMap);
            // The parsed map is wrapped in a DataRow so that checkParams can require
            // smt_model_pro.
            checkHelper.checkParams(proPrmRow, new String[]{"smt_model_pro"}, 5L);
            String smtModelPro = proPrmRow.getString("smt_model_pro");
            // The JSON string in the device row is replaced by the parsed DataRow, so the parser
            // receives the parameters already decoded.
            plCurrentDevRow.setObject("pro_prm", proPrmRow);

            // 依解析方案取得對應的解析器
            String proSchCode = plCurrentDevRow.getString("pro_sch_code");
            // The factory is looked up by pro_sch_code; a code with no registered factory fails
            // with message 0827.
            AbstractProSchFactory proSchFactory = proSchFactoryRegister.getProSchFactory(proSchCode);
            if (null == proSchFactory) {
                String msg = messageHelper.getAsFormat("smt.msg.0827", proSchCode);
                throw new BusinessException(msg);
            }
            // Within the factory, smt_model_pro chooses the parser; message 0835 reports the pair
            // when none exists.
            AbstractPgmAnalysis parser = proSchFactory.getPgmParser(smtModelPro);
            if (null == parser) {
                String msg = messageHelper.getAsFormat("smt.msg.0835", proSchCode, smtModelPro);
                throw new BusinessException(msg);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("PgmAnalysisParser:[{}],proPrmRow:[{}]", parser.getClass().getName(), proPrmStr);
            }
            // The parser gets the whole device table plus the current row. is_active_row marks
            // that row while it is parsed and is removed afterwards, so only one row carries the
            // flag at a time.
            plCurrentDevRow.setObject("is_active_row", "y");
            // The parsed rows, errors and warnings of this device are merged into the running
            // result before the next device is handled.
            ParserResult tmpResult = parser.doParse(params, plDevTable, plCurrentDevRow);
            parserResult.mergeResultDto(tmpResult);
            // Files are uploaded by saveAtt only after the device parsed without throwing. The
            // upload results become history rows for the client to save.
            smtPgmAnalysisFileHistoryTable.mergeDataTable(this.saveAtt(plCurrentDevRow));
            plCurrentDevRow.remove("is_active_row");
        }
        // History rows get the request's key columns only where org_code is still empty.
        this.completeAnalysisFileHistoryTable(params, smtPgmAnalysisFileHistoryTable);

        // A clean key row is built, with bom_ver normalised to null when empty, so the completion
        // and check steps get consistent keys.
        DataRow p = DataRowImpl.create();
        p.addAll(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side"});
        p.setObject("bom_ver", bomVer);
        // Completion must run before the checks: checkDevMd, checkPosLoc and the pos_type lookup
        // depend on the dmd_code, incl_loc, pos_type and mtrl_spcl it fills.
        this.completeResultData(p, parserResult.getResultTable());
        // Checks add errors and warnings to parserResult, and the same message may be added once
        // per row.
        this.checkResultData(p, parserResult);
        // Removes repeated messages after all checks, so the hook and the client see each text
        // once.
        this.distinctErrMsg(parserResult);
        // The preview is built from the completed result table, so its grouping keys already have
        // defaults such as "-" for a missing dev_code.
        DataTable smtAnalyhsisMtrllocTable = this.previewMtrllocFromMesPgmDt(parserResult.getResultTable());

        // 客製化接口, 可調整解析結果
        DataRow customerParam = DataRowImpl.create();
        customerParam.setObject("result_table", parserResult.getResultTable());
        customerParam.setObject("error_table", parserResult.getErrorTable());
        customerParam.setObject("warning_table", parserResult.getWarningTable());
        customerParam.setObject("mtrlloc_table", smtAnalyhsisMtrllocTable);
        // The hook runs inside the check helper's custom-interface wrapper. The tables are read
        // back from customerParam afterwards, so the hook can replace any of them.
        appBeanContext.getCheckHelper().checkCustomInterfaceCall(() -> smtServiceIntercept.afterPgmAnalysis(params, customerParam));
        // The response takes the tables from customerParam, not from parserResult, so any tables
        // the hook replaced are the ones sent back.
        DataTable resultTable = customerParam.getObject("result_table", DataTable.class);
        DataTable errorTable = customerParam.getObject("error_table", DataTable.class);
        DataTable warningTable = customerParam.getObject("warning_table", DataTable.class);
        smtAnalyhsisMtrllocTable = customerParam.getObject("mtrlloc_table", DataTable.class);

        r.setObject("smt_analysis_pgm_dt", resultTable);
        r.setObject("smt_analysis_error", errorTable);
        r.setObject("smt_analysis_warning", warningTable);
        r.setObject("smt_analysis_mtrlloc", smtAnalyhsisMtrllocTable);
        r.setObject("smt_pgm_analysis_file_history", smtPgmAnalysisFileHistoryTable);
        return r;
    }

    /**
     * 補齊解析結果的預設值及機台、站位、物料資訊
     */
    private void completeResultData(DataRow params, DataTable resultTable) {
        // Fills defaults in place on every parsed row, and looks up device, position and material
        // data in bulk first. Device codes and material codes are collected into sets, so each is
        // queried only once.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side"}, 5L);
        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String plCode = params.getString("pl_code");
        // prodWpCode is "-" unless the product has a phase with the mesp0010 parameter set; see
        // getMesp0010Val.
        String prodWpCode = this.getMesp0010Val(orgCode, prodCode);
        // Only non-empty codes are collected. getBsDevMdPosInfoBatch splits them into IN lists of
        // 500.
        Set<String> devCodeSet = resultTable.stream().filter(x -> x.existsAndNotEmpty("dev_code"))
            .map(x -> x.getString("dev_code")).collect(Collectors.toSet());
        DataTable bsDevMdPosInfoTable = this.getBsDevMdPosInfoBatch(orgCode, new ArrayList<>(devCodeSet));
        Set<String> mtrlCodeSet = resultTable.stream().filter(x -> x.existsAndNotEmpty("mtrl_code"))
            .map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
        DataTable mtrlInfoTable = this.getMtrlInfoBatch(orgCode, new ArrayList<>(mtrlCodeSet));
        // The line's device table supplies dev_name, dmd_code and incl_loc for rows that lack
        // them.
        DataTable plDevTable = this.getPlDevTable(orgCode, plCode);
        String prodWpCodeFinal = prodWpCode;
        // Each step below only fills columns that are missing or empty, so values set by the
        // parser are kept, except that is_skip is lower-cased.
        resultTable.forEach(x -> {
            if (x.notExistsOrIsEmpty("org_code")) {
                x.setObject("org_code", orgCode);
            }
            if (x.notExistsOrIsEmpty("wp_code")) {
                x.setObject("wp_code", prodWpCodeFinal);
            }
            // A missing dev_code becomes "-". That placeholder is then looked up in the device
            // table like any real code.
            if (x.notExistsOrIsEmpty("dev_code")) {
                x.setObject("dev_code", "-");
            }
            // The device is looked up once per row, and the result is reused for dev_name,
            // dmd_code and incl_loc.
            Optional<DataRowImpl> devFindFirst = plDevTable.stream()
                .filter(y -> StringUtils.equals(y.getString("dev_code"), x.getString("dev_code"))).findFirst();
            if (x.existsAndNotEmpty("dev_code") && x.notExistsOrIsEmpty("dev_name") && devFindFirst.isPresent()) {
                DataRow tmpRow = devFindFirst.get();
                x.setObject("dev_name", tmpRow.getString("dev_name"));
            }
            // dmd_code and incl_loc are taken from the device together. When the device is not on
            // the line, dmd_code is set to null and incl_loc to 'n', and checkDevMd later reports
            // the row.
            if (x.notExistsOrIsEmpty("dmd_code")) {
                if (devFindFirst.isPresent()) {
                    DataRowImpl tmpRow = devFindFirst.get();
                    x.setObject("dmd_code", tmpRow.getString("dmd_code"));
                    x.setObject("incl_loc", tmpRow.getString("incl_loc"));
                } else {
                    x.setNull("dmd_code");
                    x.setObject("incl_loc", "n");
                }
            }
            // Covers a device row whose incl_loc is empty, and parser rows that already had
            // dmd_code but no incl_loc.
            if (x.notExistsOrIsEmpty("incl_loc")) {
                x.setObject("incl_loc", "n");
            }
            if (x.notExistsOrIsEmpty("sub_code")) {
                x.setObject("sub_code", "-");
            }
            if (x.notExistsOrIsEmpty("pos_code")) {
                x.setObject("pos_code", "-");
            }
            if (x.notExistsOrIsEmpty("dosage")) {
                x.setObject("dosage", BigDecimal.ZERO);
            }
            // pos_type is found by joining dev_code, sub_code and pos_code into one string on both
            // sides, with 0 when no position matches. For example, dev "D1", sub "1" and pos "05"
            // are compared as "D1105".
            if (x.notExistsOrIsEmpty("pos_type")) {
                String tmpThis = x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code");
                Optional<DataRowImpl> findFirstOptional = bsDevMdPosInfoTable.stream()
                    .filter(pos -> StringUtils.equals(pos.getString("dev_code") + pos.getString("sub_code")
                        + pos.getString("pos_code"), tmpThis)).findFirst();
                if (findFirstOptional.isPresent()) {
                    DataRowImpl tmpRow = findFirstOptional.get();
                    x.setObject("pos_type", tmpRow.getObject("pos_type"));
                } else {
                    x.setObject("pos_type", 0);
                }
            }
            if (x.notExistsOrIsEmpty("x_point")) {
                x.setObject("x_point", BigDecimal.ZERO);
            }
            if (x.notExistsOrIsEmpty("y_point")) {
                x.setObject("y_point", BigDecimal.ZERO);
            }
            if (x.notExistsOrIsEmpty("r_point")) {
                x.setObject("r_point", BigDecimal.ZERO);
            }
            if (x.notExistsOrIsEmpty("is_skip")) {
                x.setObject("is_skip", "n");
            }
            // is_skip is normalised to lower case, so a parser's "Y" or "N" is stored as 'y' or
            // 'n'; an empty value became 'n' above.
            if (StringUtils.equals(x.getString("is_skip"), "Y")) {
                x.setObject("is_skip", "y");
            }
            if (StringUtils.equals(x.getString("is_skip"), "N")) {
                x.setObject("is_skip", "n");
            }
            if (x.notExistsOrIsEmpty("locgrp_flag")) {
                x.setObject("locgrp_flag", "n");
            }
            String mtrlCode = x.getString("mtrl_code");
            // When the material is found, only its empty name, desc and spcl are filled. An
            // unknown code clears all three. A row without mtrl_code has all four material columns
            // set to null.
            if (x.existsAndNotEmpty("mtrl_code")) {
                Optional<DataRowImpl> mtrlFindFirst = mtrlInfoTable.stream()
                    .filter(tmp -> StringUtils.equals(tmp.getString("mtrl_code"), mtrlCode)).findFirst();
                if (mtrlFindFirst.isPresent()) {
                    DataRowImpl mtrlRow = mtrlFindFirst.get();
                    if (x.notExistsOrIsEmpty("mtrl_name")) {
                        x.setObject("mtrl_name", mtrlRow.getObject("mtrl_name"));
                    }
                    if (x.notExistsOrIsEmpty("mtrl_desc")) {
                        x.setObject("mtrl_desc", mtrlRow.getObject("mtrl_desc"));
                    }
                    if (x.notExistsOrIsEmpty("mtrl_spcl")) {
                        x.setObject("mtrl_spcl", mtrlRow.getObject("mtrl_spcl"));
                    }
                } else {
                    x.setNull(new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl"});
                }
            } else {
                // Without a material code, checkPosLoc's mtrl_spcl == 1 test does not select the
                // row.
                x.setNull(new String[]{"mtrl_code", "mtrl_name", "mtrl_desc", "mtrl_spcl"});
            }
        });
    }

    /**
     * 補齊附件歷史記錄的主鍵欄位
     */
    private void completeAnalysisFileHistoryTable(DataRow params, DataTable historyTable) {
        params.getString("prod_code");
        params.getString("pl_code");
        params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        // Only rows without org_code receive the five keys and attr_src_type 0; rows that already
        // have org_code are left untouched.
        historyTable.forEach(x -> {
            if (x.notExistsOrIsEmpty("org_code")) {
                x.setObject("org_code", params.getObject("org_code"));
                x.setObject("prod_code", params.getObject("prod_code"));
                x.setObject("pl_code", params.getObject("pl_code"));
                x.setObject("bom_side", params.getObject("bom_side"));
                // bom_ver is set only when the request has a version, so history rows for an empty
                // version keep it unset.
                if (params.existsAndNotEmpty("bom_ver")) {
                    x.setObject("bom_ver", params.getObject("bom_ver"));
                }
                x.setObject("attr_src_type", 0);
            }
        });
    }

    /**
     * 檢核解析結果
     */
    private void checkResultData(DataRow params, ParserResult parserResult) {
        // Runs every check on the completed result. Device, sub-code, position,
        // material-per-position, dosage and location-count checks always run. The BOM comparison
        // runs only when a BOM header exists for the version, and the CAD comparison only when CAD
        // data exists for the product.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String plCode = params.getString("pl_code");
        String bomVer = params.getString("bom_ver");
        // Fetched once and shared by the sub-code and position checks.
        DataTable devMdPosTable = this.getDevMdPos(orgCode, plCode);
        // The check order decides the order in which messages are added; distinctErrMsg later
        // regroups them.
        this.checkDevMd(parserResult);
        this.checkDevSubCode(parserResult, devMdPosTable);
        this.checkPosCode(parserResult, devMdPosTable);
        this.checPosCodeMtrl(parserResult);
        this.checkDosage(parserResult);
        this.checkPosLoc(parserResult);
        // The BOM header is looked up by product and version with the same null-or-empty rule as
        // elsewhere.
        DataRow bsBomRow = this.getBsBomRow(orgCode, prodCode, bomVer);
        if (null != bsBomRow) {
            DataTable bsBomMtrlTable = this.getBomMtrlTable(orgCode, bsBomRow.getString("bom_id"));
            this.checkProdAndBom(parserResult, bsBomRow, bsBomMtrlTable);
        }
        // CAD data is product-level, so it is read without pl_code or bom_side.
        DataRow bsCadRow = this.getBsCadRow(orgCode, prodCode, 0L);
        if (null != bsCadRow) {
            DataTable bsCadPointTable = this.getBsCadPointTable(orgCode, prodCode);
            this.checkCad(parserResult, bsCadRow, bsCadPointTable);
        }
    }

    // 依訊息內容去除重複的警告及錯誤
    private void distinctErrMsg(ParserResult parserResult) {
        // Keeps the first row of each distinct msg text in the warning and error tables.
        // Collectors.groupingBy builds a HashMap, so the rebuilt tables follow the map's iteration
        // order rather than the order in which messages were added. groupingBy rejects a null key,
        // so every row needs a msg.
        DataTable warningTable = parserResult.getWarningTable();
        DataTable errorTable = parserResult.getErrorTable();
        // For example, three warnings "A", "B", "A" become two rows, one with "A" and one with
        // "B", with the first "A" row kept.
        Map<String, List<DataRowImpl>> warningMsgListMap = warningTable.stream()
            .collect(Collectors.groupingBy(x -> x.getString("msg")));
        List<DataRowImpl> warningMsgList = new ArrayList<>();
        for (Map.Entry<String, List<DataRowImpl>> entry : warningMsgListMap.entrySet()) {
            warningMsgList.add(entry.getValue().get(0));
        }
        Map<String, List<DataRowImpl>> errorMsgListMap = errorTable.stream()
            .collect(Collectors.groupingBy(x -> x.getString("msg")));
        List<DataRowImpl> errorMsgList = new ArrayList<>();
        for (Map.Entry<String, List<DataRowImpl>> entry : errorMsgListMap.entrySet()) {
            errorMsgList.add(entry.getValue().get(0));
        }
        // The tables are cleared and refilled in place, so references already held to
        // parserResult's tables see the deduplicated rows.
        parserResult.getWarningTable().clear();
        parserResult.getErrorTable().clear();
        parserResult.getWarningTable().addRows(warningMsgList);
        parserResult.getErrorTable().addRows(errorMsgList);
    }

    /**
     * Reports each row whose dmd_code is still empty after completion, meaning its device was not
     * found on the line; one SMT0601 error is added per row.
     */
    private void checkDevMd(ParserResult parserResult) {
        parserResult.getResultTable().stream().filter(x -> x.notExistsOrIsEmpty("dmd_code")).forEach(x -> {
            String errMsg = messageHelper.getAsFormat("smt.msg.0601", x.getObject("dev_code"));
            parserResult.addError("SMT0601", errMsg);
        });
    }

    /**
     * For rows that have a model, the model and sub_code pair must exist among the line's model
     * positions. Each failing row adds an SMT0603 error, and repeats are removed later by
     * distinctErrMsg.
     */
    private void checkDevSubCode(ParserResult parserResult, DataTable devMdPosTable) {
        DataTable resultTable = parserResult.getResultTable();
        List<DataRowImpl> tmpResultList = resultTable.stream().filter(x -> x.existsAndNotEmpty("dmd_code"))
            .collect(Collectors.toList());
        new ArrayList<>();
        tmpResultList.forEach(x -> {
            String subCode = x.getString("sub_code");
            String dmdCode = x.getString("dmd_code");
            // StringUtils.equals returns true for two nulls, so a null sub_code matches a position
            // row whose sub_code is also null.
            Optional<DataRowImpl> findFirst = devMdPosTable.stream()
                .filter(y -> StringUtils.equals(y.getString("dmd_code"), dmdCode)
                    && StringUtils.equals(y.getString("sub_code"), subCode)).findFirst();
            if (!findFirst.isPresent()) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0603", subCode, dmdCode);
                parserResult.addError("SMT0603", errMsg);
            }
        });
    }

    /**
     * Unlike checkDevSubCode, every result row is checked here, and dmd_code, sub_code and
     * pos_code must match one row of devMdPosTable together. For example, pos "05" on sub "1" of
     * model "M" fails when the model has pos "05" only on sub "2".
     */
    private void checkPosCode(ParserResult parserResult, DataTable devMdPosTable) {
        DataTable resultTable = parserResult.getResultTable();
        resultTable.stream().forEach(x -> {
            String dmdCode = x.getString("dmd_code");
            String subCode = x.getString("sub_code");
            String posCode = x.getString("pos_code");
            Optional<DataRowImpl> findFirst = devMdPosTable.stream()
                .filter(y -> StringUtils.equals(y.getString("dmd_code"), dmdCode)
                    && StringUtils.equals(y.getString("sub_code"), subCode)
                    && StringUtils.equals(y.getString("pos_code"), posCode)).findFirst();
            if (!findFirst.isPresent()) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0604", posCode, dmdCode, subCode);
                parserResult.addError("SMT0604", errMsg);
            }
        });
    }

    // 同一機台站位只能對應一個物料
    private void checPosCodeMtrl(ParserResult parserResult) {
        DataTable resultTable = parserResult.getResultTable();
        // Rows are grouped by dev_code joined with pos_code. A group whose rows carry more than
        // one distinct mtrl_code gets one SMT0641 error, named after its first row. A null
        // mtrl_code counts as one distinct value in the set.
        Map<String, List<DataRow>> posCodeMapList = (Map) resultTable.stream()
            .collect(Collectors.groupingBy(x -> x.getString("dev_code") + x.getString("pos_code")));
        for (Map.Entry<String, List<DataRow>> entry : posCodeMapList.entrySet()) {
            List<DataRow> posCodeRowList = entry.getValue();
            Set<String> mtrlCodeSet = posCodeRowList.stream().map(x -> x.getString("mtrl_code"))
                .collect(Collectors.toSet());
            // For example, two rows on D1/05 with materials M1 and M2 give a set of size 2 and one
            // error.
            if (mtrlCodeSet.size() > 1) {
                DataRow tmpRow = posCodeRowList.get(0);
                String devCode = tmpRow.getString("dev_code");
                String posCode = tmpRow.getString("pos_code");
                String errMsg = messageHelper.getAsFormat("smt.msg.0641", devCode, posCode);
                parserResult.addError("SMT0641", errMsg);
            }
        }
    }

    /**
     * completeResultData already sets a missing dosage to zero. In practice a row fails when its
     * dosage is zero or negative, and each failing row adds an SMT0829 error.
     */
    private void checkDosage(ParserResult parserResult) {
        DataTable resultTable = parserResult.getResultTable();
        resultTable.stream()
            .filter(x -> x.notExistsOrIsEmpty("dosage")
                || NumberUtils.lessEqual(x.getNumeric("dosage"), BigDecimal.ZERO)).forEach(x -> {
                String devCode = x.getString("dev_code");
                String posCode = x.getString("pos_code");
                String errMsg = messageHelper.getAsFormat("smt.msg.0829", devCode, posCode);
                parserResult.addError("SMT0829", errMsg);
            });
    }

    // 含位置的站位, 位置數需與用量一致
    private void checkPosLoc(ParserResult parserResult) {
        DataTable resultTable = parserResult.getResultTable();
        // Only rows on models that include locations (incl_loc 'y') with mtrl_spcl 1 are checked.
        // Such a row must have point_loc, and its number of comma-separated locations must equal
        // dosage.
        resultTable.stream().filter(x -> StringUtils.equals(x.getString("incl_loc"), "y") && x.getInt("mtrl_spcl") == 1)
            .forEach(x -> {
                if (x.notExistsOrIsEmpty("point_loc")) {
                    String devCode = x.getString("dev_code");
                    String posCode = x.getString("pos_code");
                    String errMsg = messageHelper.getAsFormat("smt.msg.0830", devCode, posCode);
                    parserResult.addError("SMT0830", errMsg);
                } else {
                    String devCode = x.getString("dev_code");
                    String posCode = x.getString("pos_code");
                    BigDecimal dosage = x.getNumeric("dosage");
                    String pointLoc = x.getString("point_loc");
                    StringUtils.split(pointLoc, ",");
                    // The -1 limit keeps trailing empty fields. For example, "R1,R2," splits into
                    // 3 entries and "R1,R2" into 2, so a dosage of 2 passes only for the second.
                    String[] split = pointLoc.split(",", -1);
                    if (NumberUtils.notEqual(dosage, split.length)) {
                        String errMsg = messageHelper.getAsFormat("smt.msg.0831", devCode, posCode, split.length, dosage);
                        parserResult.addError("SMT0831", errMsg);
                    }
                }
            });
    }

    /**
     * 比對解析結果與客戶模型的物料及位置
     */
    private void checkProdAndBom(ParserResult parserResult, DataRow bsBomRow, DataTable bsBomMtrlTable) {
        DataTable resultTable = parserResult.getResultTable();
        List<DataRow> bomPointRowList = new ArrayList<>();
        // Builds one row per BOM material with all locations from its point_str values, split on
        // commas. getBomMtrlTable returns only materials with mtrl_spcl 1, so the comparison
        // covers those alone.
        Map<String, List<DataRow>> mtrlCodeGroupMap = (Map) bsBomMtrlTable.stream()
            .collect(Collectors.groupingBy(x -> x.getString("mtrl_code")));
        for (Map.Entry<String, List<DataRow>> entry : mtrlCodeGroupMap.entrySet()) {
            String mtrlCode = entry.getKey();
            List<DataRow> rowList = entry.getValue();
            List<String> pointLocList = new ArrayList<>();
            for (DataRow dr : rowList) {
                if (dr.existsAndNotEmpty("point_str")) {
                    String pointStr = dr.getString("point_str");
                    pointLocList.addAll(Arrays.asList(pointStr.split(",", -1)));
                }
            }
            DataRow bomPointRow = DataRowImpl.create();
            bomPointRow.setObject("mtrl_code", mtrlCode);
            bomPointRow.setObject("point_loc_list", pointLocList);
            bomPointRowList.add(bomPointRow);
        }
        // Every result row is checked both ways. A material missing from the BOM gives warning
        // 0833 when the BOM has a version and 0832 otherwise. A point_loc not listed for that
        // material gives warning 0834.
        resultTable.forEach(x -> {
            String mtrlCode1 = x.getString("mtrl_code");
            Optional<DataRowImpl> mtrlCodeFindFirst = bsBomMtrlTable.stream()
                .filter(y -> StringUtils.equals(y.getString("mtrl_code"), mtrlCode1)).findFirst();
            // The version decides which of the two messages is used, so the warning names the
            // version when there is one.
            if (!mtrlCodeFindFirst.isPresent()) {
                if (bsBomRow.existsAndNotEmpty("bom_ver")) {
                    String bomVer = bsBomRow.getString("bom_ver");
                    String warningMsg1 = messageHelper.getAsFormat("smt.msg.0833", mtrlCode1, bomVer);
                    parserResult.addWarning("SMT0833", warningMsg1);
                } else {
                    String warningMsg1 = messageHelper.getAsFormat("smt.msg.0832", mtrlCode1);
                    parserResult.addWarning("SMT0832", warningMsg1);
                }
            }
            // The whole point_loc string is looked up as one entry, so a row holding "R1,R2"
            // matches only if the BOM has that exact entry, which splitting point_str on commas
            // never yields.
            if (x.existsAndNotEmpty("point_loc")) {
                String pointLoc = x.getString("point_loc");
                Optional<DataRow> findFirst = bomPointRowList.stream()
                    .filter(y -> StringUtils.equals(y.getString("mtrl_code"), mtrlCode1)).findFirst();
                if (!findFirst.isPresent()) {
                    String warningMsg1 = messageHelper.getAsFormat("smt.msg.0834", mtrlCode1, pointLoc);
                    parserResult.addWarning("SMT0834", warningMsg1);
                } else {
                    DataRow tmpRow = findFirst.get();
                    List<String> pointLocList1 = tmpRow.getObject("point_loc_list", List.class);
                    if (!pointLocList1.contains(pointLoc)) {
                        String warningMsg1 = messageHelper.getAsFormat("smt.msg.0834", mtrlCode1, pointLoc);
                        parserResult.addWarning("SMT0834", warningMsg1);
                    }
                }
            }
        });
        // 客戶模型中有但解析結果中沒有的物料
        Set<String> bomMtrlCodeSet = bsBomMtrlTable.stream().map(x -> x.getString("mtrl_code"))
            .collect(Collectors.toSet());
        // Materials present in the BOM but absent from every result row each get one SMT0608
        // warning. A null result material does not remove anything from the BOM set.
        Set<String> resultMtrlCodeSet = resultTable.stream().map(x -> x.getString("mtrl_code"))
            .collect(Collectors.toSet());
        // removeAll changes bomMtrlCodeSet in place, leaving only the BOM materials the parser
        // never produced.
        bomMtrlCodeSet.removeAll(resultMtrlCodeSet);
        if (bomMtrlCodeSet.size() > 0) {
            for (String bomMtrlCode : bomMtrlCodeSet) {
                String warningMsg = messageHelper.getAsFormat("smt.msg.0608", bomMtrlCode);
                parserResult.addWarning("SMT0608", warningMsg);
            }
        }
    }

    /**
     * Every result row's point_loc must appear among the product's CAD points; each missing one
     * adds an SMT0611 error with the material and location. bsCadRow is not read here.
     */
    private void checkCad(ParserResult parserResult, DataRow bsCadRow, DataTable bsCadPointTable) {
        DataTable resultTable = parserResult.getResultTable();
        resultTable.stream().forEach(x -> {
            String mtrlCode = x.getString("mtrl_code");
            String pointLoc = x.getString("point_loc");
            Optional<DataRowImpl> findFirst = bsCadPointTable.stream()
                .filter(y -> StringUtils.equals(y.getString("point_loc"), pointLoc)).findFirst();
            if (!findFirst.isPresent()) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0611", mtrlCode, pointLoc);
                parserResult.addError("SMT0611", errMsg);
            }
        });
    }

    /**
     * 依機台、站位、物料彙總用量及位置, 產生料站預覽資料
     */
    private DataTable previewMtrllocFromMesPgmDt(DataTable mesPgmDtTable) {
        // Groups rows by dev_code, pos_code and mtrl_code joined into one string. Each group
        // becomes one row: a copy of its first row without dosage and point_loc, plus dosages, the
        // sum of all dosages with null counted as zero, and point_str, the sorted point_loc values
        // joined by commas. An empty input gives an empty table.
        DataTable mtrllocTable = new DataTable();
        if (mesPgmDtTable.isNotEmpty()) {
            // The key joins the three codes with no separator; a null code appears in it as
            // "null".
            Map<String, List<DataRowImpl>> groupCollect = mesPgmDtTable.stream()
                .collect(Collectors.groupingBy(dr -> dr.getString("dev_code") + dr.getString("pos_code")
                    + dr.getString("mtrl_code")));
            groupCollect.forEach((k, v) -> {
                DataRow mtrllocRow = DataRowImpl.create();
                // Columns other than dosage and point_loc, such as dev_name or mtrl_name, come
                // from the group's first row only.
                mtrllocRow.addAll(v.get(0));
                mtrllocRow.remove(new String[]{"dosage", "point_loc"});
                // For example, rows with dosage 1, null and 2 sum to dosages 3.
                BigDecimal dosages = v.stream().map(x -> null == x.getNumeric("dosage") ? BigDecimal.ZERO : x.getNumeric("dosage"))
                    .collect(Collectors.reducing(BigDecimal.ZERO, NumberUtils::add));
                // Sorting makes point_str independent of row order. For example, "R2" and "R1"
                // become "R1,R2".
                String pointStr = v.stream().map(x -> x.getString("point_loc")).sorted(String::compareTo)
                    .collect(Collectors.joining(","));
                mtrllocRow.setString("point_str", pointStr);
                mtrllocRow.setNumeric("dosages", dosages);
                mtrllocTable.add((DataRowImpl) mtrllocRow);
            });
        }
        return mtrllocTable;
    }

    @ResponseBody
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public void save(@RequestBody final Params params) {
    }

    /**
     * 取得使用的機種貼裝資訊
     */
    private DataTable getDevMdPos(String orgCode, String plCode) {
        // Lists every position (dmd_code, sub_code, pos_code) of the models used by devices on the
        // line, together with the device data. checkDevSubCode and checkPosCode compare parsed
        // rows against this table.
        String sql = "select a.org_code ,a.dmd_code ,a.sub_code ,a.pos_code ,a.pos_seq ,a.pos_type ,a.track_num ,a.is_mixed , \n" +
            " b.dev_code ,b.dev_name ,b.pt_code ,b.pl_code ,b.wu_code \n" +
            " from bs_dev_md_pos a \n" +
            " inner join bs_dev b on a.org_code =b.org_code and a.dmd_code =b.dmd_code \n" +
            " inner join bs_pl_dev c on a.org_code =c.org_code and b.dev_code =c.dev_code \n" +
            " where a.org_code =:org_code \n" +
            " and c.pl_code =:pl_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Rows are ordered by dev_seq. tmp_flag is 'y' when the device has a pro_sch_code and 'n'
     * otherwise. pro_prm is returned as stored, and doPgmAnalysis later expects it to be JSON.
     */
    private DataTable getPlDevTable(String orgCode, String plCode) {
        String sql = "select a.dev_seq,a.pro_sch_code,a.pro_prm,a.dev_code, b.dev_name,b.dmd_code,c.incl_loc,c.pro_ana_id, \n" +
            " case when a.pro_sch_code is null or a.pro_sch_code='' then 'n' else 'y' end as tmp_flag \n" +
            " from bs_pl_dev a \n" +
            " inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n" +
            " inner join bs_dev_md c on b.org_code=c.org_code and b.dmd_code=c.dmd_code \n" +
            " where a.org_code=:org_code \n" +
            " and a.pl_code= :pl_code \n" +
            " and case when c.pro_ana_id is null or a.pro_sch_code='' then 'n' else 'y' end='y' \n" +
            " order by a.dev_seq";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 取得客戶模型期頭檔
     */
    private DataRow getBsBomRow(String orgCode, String prodCode, String bomVer) {
        // Returns the BOM header for the product and version, or whatever selectOne yields when
        // none exists. An empty version matches bom_ver null or '' and binds no parameter.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        StringBuilder sql = new StringBuilder("select bom_id ,org_code ,prod_code ,bom_ver ,is_def ,is_valid  \n" +
            " from bs_bom \n" +
            " where org_code=:org_code \n" +
            " and prod_code=:prod_code \n");
        // bom_ver is bound only in the non-empty branch, because the null-or-empty branch has no
        // placeholder.
        if (StringUtils.isEmpty(bomVer)) {
            sql.append(" and (bom_ver is null or bom_ver='') ");
        } else {
            sql.append(" and bom_ver=:bom_ver");
            p.setObject("bom_ver", bomVer);
        }
        DataRow row = masterDaoHelper.selectOne(sql.toString(), p);
        return row;
    }

    // 取得程式管理主資料
    private DataRow getMesPgmHdRow(String orgCode, String prodCode, String plCode, int bomSide, String bomVer) {
        // Finds the program header by the five keys. bom_ver is always bound, but it is referenced
        // only when non-empty.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pl_code", plCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        StringBuilder sql = new StringBuilder("select pgm_id ,org_code ,prod_code ,pl_code ,bom_side ,bom_ver ,attr_src_type ,remark\n" +
            " from mes_pgm_hd \n" +
            " where org_code=:org_code \n" +
            " and prod_code=:prod_code \n" +
            " and pl_code=:pl_code \n" +
            " and bom_side=:bom_side \n");
        // The same null-or-empty rule as the history query in the constructor, so both find the
        // same program for an empty version.
        if (StringUtils.isEmpty(bomVer)) {
            sql.append(" and (bom_ver is null or bom_ver='') \n");
        } else {
            sql.append(" and bom_ver=:bom_ver \n");
        }
        return masterDaoHelper.selectOne(sql.toString(), p);
    }

    /**
     * 取得程式管理附件歷史記錄
     */
    private DataTable getMesPgmFileHistory(String orgCode, String prodCode, String plCode, int bomSide, String bomVer) {
        // Returns all history rows for the five keys, with an empty version matched as null or ''.
        // beforeUpdateRow deletes these rows when a history row is deleted.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pl_code", plCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        StringBuilder sql = new StringBuilder("select global_id ,hisy_file_inc ,org_code ,prod_code ,pl_code ,bom_side ,bom_ver ,attr_src_type ,remark\n" +
            " from mes_pgm_file_history \n" +
            " where org_code=:org_code \n" +
            " and prod_code=:prod_code \n" +
            " and pl_code=:pl_code \n" +
            " and bom_side=:bom_side \n");
        if (StringUtils.isEmpty(bomVer)) {
            sql.append(" and (bom_ver is null or bom_ver='') \n");
        } else {
            sql.append(" and bom_ver=:bom_ver \n");
        }
        return masterDaoHelper.select(sql.toString(), p);
    }

    /***
     * 取得滿足複製條件之pl_code行
     *
     * @param params
     * @return
     */
    private DataTable getCopyPlT(DataRow params) {
        // Builds the list of target lines for a copy: lines in the same phase, other than the
        // source, whose devices of model types 2 and 4 match the source's model by model in
        // dev_seq order. Lines that already have a program for this product, side and version are
        // excluded.
        checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "prod_code", "pl_code", "bom_side"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String plCode = params.getString("pl_code");
        String prodCode = params.getString("prod_code");
        int bomSide = params.getInt("bom_side");

        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        // temp_all numbers each line's qualifying devices by dev_seq as dmd_seq and gives each row
        // its total count cn. A candidate row survives when the source has the same dmd_code at
        // the same dmd_seq with the same cn. The grouping then keeps lines where every row
        // survived.
        StringBuilder sql = new StringBuilder("with temp_all as ( \n" +
            " select p.pl_code,p.pl_name,b.dmd_code, \n" +
            " row_number() over(partition by p.pl_code order by p.pl_code, a.dev_seq)  dmd_seq, \n" +
            " count(1) over(partition by p.pl_code) cn \n" +
            " from bs_pl p \n" +
            " inner join bs_pl_dev a on p.org_code=a.org_code and p.pl_code=a.pl_code \n" +
            " inner join bs_dev b on p.org_code=b.org_code and a.dev_code=b.dev_code \n" +
            " inner join bs_dev_md c on p.org_code=c.org_code and b.dmd_code=c.dmd_code \n" +
            " where c.dmd_type in(2,4) \n" +
            " and p.phase_code=:phase_code \n" +
            " and p.org_code=:org_code \n" +
            " ) \n" +
            " select b.pl_code,b.pl_name \n" +
            " from temp_all b \n" +
            " where b.pl_code<>:pl_code \n" +
            " and exists(select 1 from temp_all a \n" +
            " where a.pl_code=:pl_code and a.dmd_code=b.dmd_code and a.dmd_seq=b.dmd_seq and a.cn=b.cn) \n" +
            " and not exists(select 1 from mes_pgm_hd x \n" +
            " where x.org_code=:org_code and b.pl_code=x.pl_code and x.prod_code=:prod_code and x.bom_side=:bom_side \n");
        // The existing-program test uses the same null-or-empty version rule as getMesPgmHdRow.
        if (StringUtils.isNotEmpty(bomVer)) {
            sql.append(" and x.bom_ver=:bom_ver \n");
        } else {
            sql.append(" and (x.bom_ver is null or x.bom_ver='')");
        }
        // For example, a source with models A then B accepts a line with A, B. It rejects a line
        // with B, A because the sequences differ, and a line with A, B, C because cn is 3 against
        // 2.
        sql.append(") group by b.pl_code,b.pl_name having count(1)=max(b.cn) ");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("phase_code", phaseCode);
        p.setObject("prod_code", prodCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        return masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * Reads the product's row from bs_mtrl, using prodCode as mtrl_code; checkType is passed
     * straight to checkData.
     */
    private DataRow getProdInfo(String orgCode, String prodCode, long checkType) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mtrl_code", prodCode);
        return checkHelper.checkData("bs_mtrl", p, checkType);
    }

    /**
     * 取得機種對應之站位資訊
     * org_code,dev_code,dmd_code,sub_code,pos_code,pos_type
     *
     * @param orgCode
     * @param devCodeList
     * @return
     */
    private DataTable getBsDevMdPosInfoBatch(String orgCode, List<String> devCodeList) {
        // Looks up positions with their pos_type for the given device codes, passing at most 500
        // codes per IN list. For example, 1200 codes run three selects of 500, 500 and 200. An
        // empty list runs no query and returns an empty table.
        DataTable resultTable = new DataTable();
        String sql = "select a.org_code ,b.dev_code ,a.dmd_code ,a.sub_code ,a.pos_code ,a.pos_type \n" +
            " from bs_dev_md_pos a \n" +
            " inner join bs_dev b on a.org_code =b.org_code and a.dmd_code =b.dmd_code \n" +
            " where a.org_code =:org_code and b.dev_code in(:dev_code_list) \n";
        List<String> tmpList = new ArrayList<>();
        int segIndex = 0;
        // The loop flushes on a full chunk or after the last code, and the list is cleared for the
        // next chunk.
        for (int index = 0; index < devCodeList.size(); index++) {
            tmpList.add(devCodeList.get(index));
            if (++segIndex >= 500 || index >= devCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("dev_code_list", tmpList);
                resultTable.mergeDataTable(masterDaoHelper.select(sql, p));
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultTable;
    }

    /**
     * Same 500-per-query chunking as getBsDevMdPosInfoBatch, returning the name, description and
     * mtrl_spcl of each material found in the organization.
     */
    private DataTable getMtrlInfoBatch(String orgCode, List<String> mtrlCodeList) {
        DataTable resultTable = new DataTable();
        String sql = "select org_code ,mtrl_code ,mtrl_name ,mtrl_desc ,mtrl_spcl \n" +
            " from bs_mtrl \n" +
            " where org_code =:org_code \n" +
            " and mtrl_code in (:mtrl_code_list) ";
        List<String> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int index = 0; index < mtrlCodeList.size(); index++) {
            tmpList.add(mtrlCodeList.get(index));
            if (++segIndex >= 500 || index >= mtrlCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mtrl_code_list", tmpList);
                resultTable.mergeDataTable(masterDaoHelper.select(sql, p));
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultTable;
    }

    /**
     * 取得客戶模型(物料)及位置資訊
     */
    private DataTable getBomMtrlTable(String orgCode, String bomId) {
        // The condition on b.org_code and b.mtrl_spcl in the where clause drops rows without a
        // bs_mtrl match. Only BOM materials with mtrl_spcl 1 are returned, and checkProdAndBom
        // compares only those.
        String sql = " select a.bom_id ,a.seq ,a.mtrl_code ,a.is_main ,a.main_code ,a.dosage ,a.point_str ,a.mbom_ver ,a.remark \n" +
            " from bs_bom_mtrl a \n" +
            " left join bs_mtrl b on a.mtrl_code =b.mtrl_code \n" +
            " where b.org_code =:org_code and a.bom_id=:bom_id \n" +
            " and b.mtrl_spcl =1 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("bom_id", bomId);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * The CAD header is looked up by organization and product through checkData; the caller
     * supplies checkType.
     */
    private DataRow getBsCadRow(String orgCode, String prodCode, long checkType) {
        // 取得客戶產品座標期頭檔
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        return checkHelper.checkData("bs_cad", p, checkType);
    }

    /**
     * 取得產品上的座標資訊
     *
     * @param orgCode
     * @return
     */
    private DataTable getBsCadPointTable(String orgCode, String prodCode) {
        // All CAD points of the product are returned regardless of side_flag, so checkCad accepts
        // a location from either side.
        String sql = "select org_code ,prod_code ,point_loc ,side_flag ,x_point ,y_point ,r_point ,remark \n" +
            " from bs_cad_point \n" +
            " where org_code=:org_code and prod_code=:prod_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 取得產品工程段行mesp0010之值
     *
     * @param orgCode
     * @param prodCode
     * @return
     */
    private String getMesp0010Val(String orgCode, String prodCode) {
        // 取得產品資訊
        DataRow prodRow = this.getProdInfo(orgCode, prodCode, 0L);
        // 判斷是否可取得工程段
        String prodWpCode = "-";
        // Returns "-" when the product is not found or has no phase_code. Otherwise it returns the
        // phase's mesp0010 value, which bsPhasePrmService also defaults to "-". This value becomes
        // wp_code for parsed rows that lack one.
        if (null != prodRow && prodRow.existsAndNotEmpty("phase_code")) {
            String phaseCode = prodRow.getString("phase_code");
            // 取得工程段參數mesp0010
            String mesp0010Val = bsPhasePrmService.getStringDef(orgCode, phaseCode, "mesp0010", "-");
            prodWpCode = mesp0010Val;
        }
        return prodWpCode;
    }

    /**
     * 保存附件
     *
     * @param plCrrentDevRow
     */
    private DataTable saveAtt(DataRow plCrrentDevRow) {
        // Uploads each file in the device's att_table and returns one result row per file, in
        // att_table order. These rows become history rows for the client to save.
        DataTable attResultTable = new DataTable();
        // 調用上傳方法
        DataTable attTable = plCrrentDevRow.getObject("att_table", DataTable.class);
        for (DataRow attRow : attTable.getRows()) {
            // A missing storage type falls back to the system parameter param_att_st_type, and a
            // missing compress_flg to "z"; both are written into the request row before upload.
            if (attRow.notExistsOrIsEmpty("att_st_type")) {
                attRow.setString("att_st_type", this.paramHelper.getString("param_att_st_type"));
            }
            if (attRow.notExistsOrIsEmpty("compress_flg")) {
                attRow.setString("compress_flg", "z");
            }
            // The uploaded row's att_name is overwritten with the request row's att_name, so the
            // history shows the name the client sent.
            DataRow resultRow = this.attHelper.upLoad(attRow);
            resultRow.setString("att_name", attRow.getString("att_name"));
            attResultTable.add((DataRowImpl) resultRow);
        }
        return attResultTable;
    }

    private void updateMesPgmHdAttrSrcType(DataRow currentRow, DataRow existsMesPgmHdRow) {
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("attr_src_type", 0);
        if (currentRow.existsAndNotEmpty("remark")) {
            updateP.setObject("remark", currentRow.getObject("remark"));
            updateP.setObject("old_remark", existsMesPgmHdRow.getObject("remark"));
        }
        updateP.setObject("old_pgm_id", existsMesPgmHdRow.getObject("pgm_id"));
        updateP.setObject("old_attr_src_type", existsMesPgmHdRow.getObject("attr_src_type"));
        this.masterDaoHelper.updateTable("mes_pgm_hd", updateP);
    }

    /**
     * Writes one mes_pgm_log row with a new UUID, the five keys (with old-value fallback), the
     * client address and pgm_log_type. This class passes 1 for insert, 2 for update, 3 for delete
     * and 4 after a download. att_name becomes the remark when present.
     */
    private void insertMesPgmLog(DataRow params, int pgmLogType) {
        DataRow mesPgmLog = DataRowImpl.create();
        mesPgmLog.setObject("pgm_log_id", this.uuidHelper.next());
        mesPgmLog.setObject("org_code", DataRowUtils.getObjectOrOld(params, "org_code"));
        mesPgmLog.setObject("prod_code", DataRowUtils.getObjectOrOld(params, "prod_code"));
        mesPgmLog.setObject("pl_code", DataRowUtils.getObjectOrOld(params, "pl_code"));
        mesPgmLog.setObject("bom_side", DataRowUtils.getObjectOrOld(params, "bom_side"));
        mesPgmLog.setObject("bom_ver", DataRowUtils.getObjectOrOld(params, "bom_ver"));
        mesPgmLog.setObject("computer_ip", this.requestHelper.getClientAddress());
        mesPgmLog.setObject("attr_src_type", 0);
        mesPgmLog.setObject("pgm_log_type", pgmLogType);
        // Only requests that carry att_name, such as a download request, get a remark.
        if (params.existsAndNotEmpty("att_name")) {
            mesPgmLog.setObject("remark", params.getObject("att_name"));
        }
        this.masterDaoHelper.insertTable("mes_pgm_log", mesPgmLog);
    }

    /**
     * Looks up the current header by the five keys, using old values when current ones are absent,
     * then deletes that header and its detail rows. Both deletes do nothing when no header exists,
     * so inserting a brand-new program is unaffected.
     */
    private void deleleteIfExistsMesPgmData(DataRow parentRow) {
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String prodCode = DataRowUtils.getStringOrOld(parentRow, "prod_code");
        String plCode = DataRowUtils.getStringOrOld(parentRow, "pl_code");
        int bomSide = DataRowUtils.getIntOrOld(parentRow, "bom_side");
        String bomVer = DataRowUtils.getStringOrOldDef(parentRow, "bom_ver", null);
        // getStringOrOldDef with a null default gives a null version when none is set, which
        // getMesPgmHdRow matches as null or ''.
        DataRow existsMesPgmHdRow = this.getMesPgmHdRow(orgCode, prodCode, plCode, bomSide, bomVer);
        this.deleteMesPgmHd(existsMesPgmHdRow);
        this.deleteMesPgmDt(existsMesPgmHdRow);
    }

    /**
     * Deletes the header through deleteTable, keyed by old_pgm_id; a null row is ignored.
     */
    private void deleteMesPgmHd(DataRow existsMesPgmHdRow) {
        if (null != existsMesPgmHdRow) {
            DataRow r = DataRowImpl.create();
            r.setObject("old_pgm_id", existsMesPgmHdRow.getObject("pgm_id"));
            masterDaoHelper.deleteTable("mes_pgm_hd", r);
        }
    }

    /**
     * Removes all detail rows of the header's pgm_id in one statement; a null row is ignored. This
     * runs before the detail rows are inserted again in afterUpdateRow.
     */
    private void deleteMesPgmDt(DataRow existsMesPgmHdRow) {
        if (null != existsMesPgmHdRow) {
            String pgmId = DataRowUtils.getStringOrOld(existsMesPgmHdRow, "pgm_id");
            String sql = "delete from mes_pgm_dt where pgm_id=:pgm_id";
            DataRow p = DataRowImpl.create();
            p.setObject("pgm_id", pgmId);
            this.masterDaoHelper.update(sql, p);
        }
    }

    private void deleteMesPgmFileHistory(DataTable mesPgmFileHistoryTable) {
        if (mesPgmFileHistoryTable.isNotEmpty()) {
            List<DataRow> deleteRowList = new ArrayList<>();
            if (mesPgmFileHistoryTable.isNotEmpty()) {
                mesPgmFileHistoryTable.forEach(x -> {
                    DataRow tmp = DataRowImpl.create();
                    tmp.setObject("old_hisy_file_inc", x.getObject("hisy_file_inc"));
                    deleteRowList.add(tmp);
                });
                this.masterDaoHelper.deleteTable("mes_pgm_file_history", deleteRowList);
            }
        }
    }

    private void deleteAtts(DataTable imsAttsTable) {
        if (imsAttsTable.isNotEmpty()) {
            String attStType = this.paramHelper.getString("param_att_st_type");
            List<DataRow> tmpRowList = new ArrayList<>();
            imsAttsTable.forEach(x -> {
                DataRow tmpRow = DataRowImpl.create();
                tmpRow.setObject("old_att_code", x.getString("att_code"));
                tmpRowList.add(tmpRow);
                tmpRow.setObject("att_code", x.getString("att_code"));
                tmpRow.setObject("att_st_type", attStType);
                this.attHelper.delete(tmpRow);
            });
            this.masterDaoHelper.deleteTable("ims_atts", tmpRowList);
        }
    }

    /***
     * 取得附件檔
     *
     * @param attRefIdList
     * @return
     */
    private DataTable getImsAttsTable(List<String> attRefIdList) {
        DataTable resultTable = new DataTable();
        if (null != attRefIdList && attRefIdList.size() > 0) {
            String sql = "select att_code ,att_ref_id from ims_atts where att_ref_id in (:att_ref_id_list)";
            List<String> tmpList = new ArrayList<>();
            int segIndex = 0;
            for (int i = 0; i < attRefIdList.size(); i++) {
                tmpList.add(attRefIdList.get(i));
                if (++segIndex >= 500 || i >= attRefIdList.size() - 1) {
                    DataRow p = DataRowImpl.create();
                    p.setObject("att_ref_id_list", tmpList);
                    DataTable tmpTable = masterDaoHelper.select(sql, p);
                    resultTable.mergeDataTable(tmpTable);
                    tmpList.clear();
                    segIndex = 0;
                }
            }
        }
        return resultTable;
    }
}
