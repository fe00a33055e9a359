/*
 * Maintains the quality-control material record (qc_mtrl) together with three sub-models:
 * inspection items (qc_mtrl_prj, whose us_qctp and qctp_codes are mirrored into the parallel table
 * qc_mtrl_prj_mas), quality levels (qc_mtrl_lev) and attachments. The constructor sets up the
 * select SQL, default values and declarative verification rules for the master and for each
 * sub-model. The row hooks add cross-field checks, derive spl_re from spl_ac, and copy a sampling
 * type's items and attachments onto an imported material. beforeUpdateRow and the import hooks
 * validate single rows, while afterUpdateRow re-reads stored rows to enforce rules that span the
 * whole material. POST endpoints list a material's open inspection reports (qc_cl), sync them
 * through QcClService, and return sampling type items, attachments and qctp types.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcmtrlmanage.QcMtrlCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under qc/qcMtrl with supportAtt set. The constructor adds an
 * ImsAttsDataModel as the attachment sub-model that goes with it.
 */
@DataModel(value = "qc/qcMtrl", supportAtt = true)
public class QcMtrlModel extends MasterDataModel {

    /**
     * Shared inspection-item validation. checkMtrlPrjRowData is called from both beforeUpdateRow
     * and beforeVirtualImportRow, so form edits and virtual imports apply the same item rules once
     * spl_re has been derived.
     */
    @Autowired
    private QcMtrlCommonService qcMtrlCommonService;

    /**
     * Receives the report lists built by updataClAll and updataClPart through syncQcClPrjs,
     * together with org_code, mtrl_code and val_src_type.
     */
    @Autowired
    private QcClService qcClService;

    /**
     * Reads organisation parameters by code. bsp085 supplies a default qc_lev_target for imported
     * materials, and bsp091 decides how checkSplTypeData resolves a tspl_ctrl of 0.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Builds the model tree once: the master SQL, defaults and rules first, then the inspection
     * item, quality level and attachment sub-models, each registered with add(). The hooks below
     * look the sub-models up again by code through getModel.
     */
    public QcMtrlModel() {
        setModelCode("qc_mtrl");
        // Every join is a left join keyed on org_code, so a material whose bs_mtrl, bs_phase,
        // bs_sl or type rows are missing still appears, with null names. prj_nm is a correlated
        // count of the material's qc_mtrl_prj rows and is not a stored column.
        setBaseSelectSql("select qc_mtrl.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mtrl_ptype,\n" +
                "bs_mtrl.mg_type,\n" +
                "bs_mtrl.phase_code,\n" +
                "bs_mtrl.sl_code,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_sl.sl_name,\n" +
                "bs_phase.phase_name,\n" +
                " (select count(1) from qc_mtrl_prj p where p.org_code = qc_mtrl.org_code and p.mtrl_code = qc_mtrl.mtrl_code) as prj_nm, " +
                "qc_spl_type.spl_type_name,\n" +
                "qc_tspl_type.tspl_type_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mtrl\n" +
                "left join bs_mtrl on bs_mtrl.org_code = qc_mtrl.org_code and bs_mtrl.mtrl_code = qc_mtrl.mtrl_code\n" +
                "left join bs_phase on bs_phase.org_code = bs_mtrl.org_code and bs_phase.phase_code = bs_mtrl.phase_code\n" +
                "left join bs_sl on bs_sl.org_code = bs_mtrl.org_code and bs_sl.sl_code = bs_mtrl.sl_code\n" +
                "left join qc_spl_type on qc_spl_type.org_code = qc_mtrl.org_code and qc_spl_type.spl_type_code = qc_mtrl.spl_type_code\n" +
                "left join qc_tspl_type on qc_tspl_type.org_code = qc_mtrl.org_code and qc_tspl_type.tspl_type_code = qc_mtrl.tspl_type_code\n" +
                "left join ims_org on qc_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mtrl.updated_by=vi_updated_name.user_code\n");

        // Names qc_mtrl_prj_mas as the parallel table. On an item delete, beforeUpdateRow walks
        // getParallelTables(), so a table added here also loses its matching row when an item is
        // deleted. Inserts and updates, however, write only qc_mtrl_prj_mas by name.
        setParallelTables("qc_mtrl_prj_mas");

        // Declares the master's update where columns. mtrl_ptype, ipqc_dpart and ipqc_tqty are
        // also the values that clearMtrlRowData and checkMtrlRowData read or clear, and
        // qc_lev_target is the value afterUpdateRow checks against the stored levels.
        setUpdateWhereColumns("mtrl_ptype", "ipqc_dpart", "ipqc_tqty", "ipqc_type", "qc_lev_target");

        // Defaults for a new material: valid, with ipqc_type and pspl_fst_type at 0, the yes/no
        // flags at n and tspl_ctrl at 0. The IPQC quantities start null while the first-piece
        // numbers start at 0. prj_nm is nulled because it is computed by the select.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("sup_mgr_iqc", 0);
            values.setInt("tspl_ctrl", 0);

            values.setInt("ipqc_type", 0);
            values.setInt("pspl_fst_type", 0);
            values.setString("is_pspl_lst", "n");
            values.setString("is_sts_qc", "n");

            values.setString("is_valid", "y");

            values.setNull("ipqc_dpart");
            values.setNull("ipqc_tqty");
            values.setNull("prj_nm");
            values.setInt("pspl_fst_rate", 0);
            values.setInt("pspl_fst_pqty", 0);
            values.setInt("pspl_fst_times", 0);
        });

        // ipqc_dpart, ipqc_tqty, pspl_fst_pqty and pspl_fst_rate must each lie between zero and
        // DbConstants.QTY_MAX_VALUE under flag value 2048. checkMtrlRowData re-checks the first
        // two with flag value 65536 when the chosen ipqc_type needs them.
        addVerificationRule(new UpdateNumberVerificationRule("ipqc_dpart", 2048L, BigDecimal.ZERO,
            DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("ipqc_tqty", 2048L, BigDecimal.ZERO,
            DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pspl_fst_pqty", 2048L, BigDecimal.ZERO,
            DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pspl_fst_rate", 2048L, BigDecimal.ZERO,
            DbConstants.QTY_MAX_VALUE));
        // org_code, spl_type_code and tspl_type_code must refer to existing ims_org, qc_spl_type
        // and qc_tspl_type rows, checked with flag value 9.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("spl_type_code", "qc_spl_type",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type",
            CoreUtils.bitOr(9L)));
        // mtrl_code must refer to bs_mtrl, and BsCheckType.BsMtrl.IS_NOT_EXIT_QC_MTRL is ORed into
        // the same flags, so that extra condition is checked together with the reference.
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
            CoreUtils.bitOr(9L, BsCheckType.BsMtrl.IS_NOT_EXIT_QC_MTRL)));

        // Registers qc_cl as a table checked for references when a material is deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("qc_cl"));

        // inspection items of the material
        SubDataModel qcsMtrlPrjModel = new SubDataModel("qc_mtrl_prj");
        // Loads the items of one material only: the where clause takes :org_code and :mtrl_code.
        // us_qctp and qctp_codes come from the qc_mtrl_prj_mas row joined on org_code, seq and
        // mtrl_code, so they stay null for an item without such a row.
        qcsMtrlPrjModel.setBaseSelectSql("select qc_mtrl_prj.*,\n" +
                "bs_spl_prj.spl_prj_name,\n" +
                "qc_spl_sch.spl_sch_name,\n" +
                "qc_spl_sch.spl_sch_type,\n" +
                "bs_wp.wp_name,\n" +
                "vi_bs_spl_tool.spl_tool_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "qc_mtrl_prj_mas.us_qctp,\n" +
                "qc_mtrl_prj_mas.qctp_codes\n" +
                "from qc_mtrl_prj\n" +
                "left join bs_spl_prj on bs_spl_prj.org_code = qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code\n" +
                "left join qc_spl_sch on qc_spl_sch.org_code = qc_mtrl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code\n" +
                "left join bs_wp on bs_wp.org_code = qc_mtrl_prj.org_code and bs_wp.wp_code = qc_mtrl_prj.wp_code\n" +
                "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_mtrl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_mtrl_prj.spl_tool_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mtrl_prj.org_code and bs_mtrl_sku_hd.sku_code = qc_mtrl_prj.sku_code and bs_mtrl_sku_hd.mtrl_code = qc_mtrl_prj.mtrl_code\n" +
                "left join ims_org on qc_mtrl_prj.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mtrl_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mtrl_prj.updated_by=vi_updated_name.user_code\n" +
                "left join qc_mtrl_prj_mas on qc_mtrl_prj_mas.org_code = qc_mtrl_prj.org_code \n" +
                "and qc_mtrl_prj_mas.seq = qc_mtrl_prj.seq and qc_mtrl_prj_mas.mtrl_code = qc_mtrl_prj.mtrl_code\n" +
                "where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code=:mtrl_code ");


        // New items default to a spl_count of one and to y for every us_ flag except us_qctp,
        // which is n. The sampling numbers (spl_ac, spl_re, spl_lev, aql, fix_spl_sqty) and
        // us_ol_range start null.
        qcsMtrlPrjModel.setDefaultValueProvider(values -> {
            values.setInt("spl_count", 1);

            values.setString("us_iqc", "y");
            values.setString("us_ov", "y");
            values.setString("us_is", "y");
            values.setString("us_fq", "y");
            values.setString("us_lq", "y");
            values.setString("us_ol", "y");
            values.setString("us_fqc", "y");
            values.setString("us_oqc", "y");
            values.setString("us_ldqc", "y");
            values.setString("us_rtqc", "y");
            values.setString("us_out", "y");
            values.setString("us_pqc", "y");
            values.setString("us_qctp", "n");

            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setNull("us_ol_range");
            values.setNull("fix_spl_sqty");
        });
        // The list includes us_qctp and qctp_codes, which the item select reads from
        // qc_mtrl_prj_mas and which checkMasPrj validates as a pair.
        qcsMtrlPrjModel.setUpdateWhereColumns("spl_sch_type", "aql", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "fix_spl_sqty", "spl_std", "us_ol", "us_fq", "us_lq", "us_qctp", "qctp_codes");

        // Items must belong to an existing ims_org and bs_mtrl, checked with flag value 1. The
        // item's own references below use flag value 9.
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
            CoreUtils.bitOr(1L)));
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
            CoreUtils.bitOr(1L)));
        // Each referenced code is checked against its table. The trailing arguments name the
        // display columns that go with that reference, such as spl_prj_name or spl_sch_name and
        // spl_sch_type.
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj",
            CoreUtils.bitOr(9L), "spl_prj_name"));
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch",
            CoreUtils.bitOr(9L), "spl_sch_name", "spl_sch_type"));
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool",
            CoreUtils.bitOr(9L), "spl_tool_name"));
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
            CoreUtils.bitOr(9L), "wp_name"));
        qcsMtrlPrjModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd",
            CoreUtils.bitOr(9L), "sku_name"));
        // us_ol_range is range checked with flag value 65536 rather than 2048. Separately,
        // afterUpdateRow refuses an online item with a null us_ol_range when the material's
        // ipqc_type is 1.
        qcsMtrlPrjModel.addVerificationRule(new UpdateNumberVerificationRule("us_ol_range", 65536L, BigDecimal.ZERO,
            DbConstants.QTY_MAX_VALUE));


        // spl_count must be at least one and spl_ac at least zero, both up to
        // DbConstants.INT_MAX_VALUE. spl_re has no rule here because the hooks derive it as spl_ac
        // + 1.
        qcsMtrlPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 2048L, BigDecimal.ONE,
            DbConstants.INT_MAX_VALUE));
        qcsMtrlPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_ac", 2048L, BigDecimal.ZERO,
            DbConstants.INT_MAX_VALUE));
        // A fixed sample quantity must be at least one and may go up to
        // DbConstants.AMOUNT_MAX_VALUE.
        qcsMtrlPrjModel.addVerificationRule(new UpdateNumberVerificationRule("fix_spl_sqty", 2048L, BigDecimal.ONE,
            DbConstants.AMOUNT_MAX_VALUE));
        // Numbers items by seq starting at 1. The item select joins qc_mtrl_prj_mas on seq, and
        // getSplTypeTable rows keep their template seq when copied, so seq links an item to its
        // parallel row.
        qcsMtrlPrjModel.setAutoIncColumnCode("seq");
        qcsMtrlPrjModel.setAutoIncBaseNum(1);
        add(qcsMtrlPrjModel);

        // quality levels of the material
        SubDataModel qcsMtrlLevModel = new SubDataModel("qc_mtrl_lev");
        // lev_target_name comes from bs_sup when lev_target_type is 1 and from bs_cust otherwise.
        // Both of those joins match on the code alone, while the other joins also use org_code.
        qcsMtrlLevModel.setBaseSelectSql("select qc_mtrl_lev.*,\n" +
                "case when qc_mtrl_lev.lev_target_type = 1 then bs_sup.sup_name else bs_cust.cust_name end lev_target_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mtrl_lev\n" +

                "left join bs_cust on bs_cust.cust_code = qc_mtrl_lev.lev_target_value\n" +
                "left join bs_sup on bs_sup.sup_code = qc_mtrl_lev.lev_target_value\n" +

                "left join ims_org on qc_mtrl_lev.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mtrl_lev.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mtrl_lev.updated_by=vi_updated_name.user_code\n" +
                "where qc_mtrl_lev.org_code=:org_code and qc_mtrl_lev.mtrl_code=:mtrl_code");

        // New levels start valid, with lev_target_type 0 (which checkLevRowData requires to have
        // no lev_target_value), qc_lev105e 1, qc_lev1916 7, zero lev_works_days, and both level
        // dates set to the server time.
        qcsMtrlLevModel.setDefaultValueProvider(values -> {
            values.setString("is_sts_qc", "n");
            values.setInt("qc_lev105e", 1);
            values.setInt("qc_lev1916", 7);
            values.setInt("lev_works_days", 0);
            values.setString("is_valid", "y");
            values.setInt("lev_target_type", 0);
            values.setDate("qc_lev_date105e", masterDaoHelper.getServerDateTime());
            values.setDate("qc_lev_date1916", masterDaoHelper.getServerDateTime());
        });

        // Levels must point at an existing ims_org and at an existing qc_mtrl row, not only a
        // bs_mtrl row, checked with flag value 1.
        qcsMtrlLevModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
            CoreUtils.bitOr(1L)));
        qcsMtrlLevModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl",
            CoreUtils.bitOr(1L)));
        add(qcsMtrlLevModel);
        // lev_works_days must lie between zero and DbConstants.INT_MAX_VALUE.
        qcsMtrlLevModel.addVerificationRule(new UpdateNumberVerificationRule("lev_works_days", 2048L, BigDecimal.ZERO,
            DbConstants.INT_MAX_VALUE));
        // Levels are numbered by seq from 1 within the material, in the same way as the items.
        qcsMtrlLevModel.setAutoIncColumnCode("seq");
        qcsMtrlLevModel.setAutoIncBaseNum(1);

        add(qcsMtrlLevModel);

        // Adds the attachment sub-model. afterUpdateRow returns at once for its ims_atts rows.
        add(new ImsAttsDataModel());
    }

    /**
     * Returns the qctp codes and names of the logged-in user's organisation. The request body is
     * accepted, but internalGetQctp takes the organisation from requestHelper, not from params.
     */
    @ResponseBody
    @RequestMapping(value = "/getQctp", method = RequestMethod.POST)
    public DataTable getQctp(@RequestBody final Params params) {
        return internalGetQctp(params);
    }


    /**
     * Converts the comma separated Excel value of qc_lev_target into its stored keys.
     *
     * @param columnCode column being imported
     * @param excelValue value read from the Excel cell
     * @return converted value
     */
    public String importColumnCustomConverter(final String columnCode, final String excelValue) {
        // Only qc_lev_target is converted. Each comma separated part is mapped through
        // columnMapHelper and checked on its own, and the results are rejoined with commas. For
        // example, a cell naming two targets yields their two stored values joined by one comma.
        if ("qc_lev_target".equals(columnCode)) {
            StringBuilder sBuilder = new StringBuilder();
            if (StringUtils.isNotEmpty(excelValue)) {
                String[] exceValueArr = excelValue.split(",");
                for (String s : exceValueArr) {
                    String v = this.columnMapHelper.getColumnValue(columnCode, s);
                    this.columnMapHelper.checkColumnValue(columnCode, v);
                    // The separator goes only between parts, so a single part produces no comma.
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(v);
                }
            }
            return sBuilder.toString();
        }
        // Every other column, like an empty qc_lev_target cell, yields an empty string.
        return "";
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // isUp covers insert and update. Deletes skip the item and level checks below but still
        // reach the parallel table sync at the end.
        boolean isUp = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        // Master rows: on insert, clear the type-dependent columns; on import, default the level
        // target; then validate the IPQC and first-piece settings.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                // Runs before checkMtrlRowData, so an inserted material of type 0 or 1 has its
                // IPQC and first-piece values nulled rather than checked.
                this.clearMtrlRowData(dataRow);
            }
            // An imported material without qc_lev_target takes the org parameter bsp085. When that
            // parameter is empty, the column stays empty.
            if (dataRow.exists("_import_type_")) {
                if (dataRow.notExistsOrIsEmpty("qc_lev_target")) {
                    String bsp085 = bsOrgPrmService.getString(dataRow.getString("org_code"), "bsp085", false);
                    if (StringUtils.isNotEmpty(bsp085)) {
                        dataRow.setObject("qc_lev_target", bsp085);
                    }
                }
            }
            this.checkMtrlRowData(dataRow);
        } else if (event.getModel() == this.getModel("qc_mtrl_prj") && isUp) {
            if (dataRow.exists("_import_type_") &&
                "insert".equals(event.getUpdateType())) {
                DataRow params = new DataRowImpl();
                params.setString("mtrl_code", dataRow.getString("mtrl_code"));
                params.setString("org_code", dataRow.getString("org_code"));
                this.checkHelper.checkData("qc_mtrl", params, 1L);
            }
            // checkUniqueSplPrj queries the stored items, so a spl_prj_code already present for
            // this material is refused.
            this.checkUniqueSplPrj(dataRow);
            // the reject number is always the accept number plus one
            if (dataRow.existsAndNotEmpty("spl_ac")) {
                // For example, spl_ac 2 stores spl_re 3. parseInt throws NumberFormatException if
                // spl_ac is not integer text.
                dataRow.setObject("spl_re", Integer.parseInt(dataRow.getString("spl_ac")) + 1);
            }

            // The shared service receives the row with its derived spl_re, together with the
            // parent material row.
            qcMtrlCommonService.checkMtrlPrjRowData(dataRow, event.getParentRow());

            // Validates us_qctp against qctp_codes after the other item rules, before
            // insertOrUpdate writes them to qc_mtrl_prj_mas below.
            checkMasPrj(dataRow);
        } else if (event.getModel() == getModel("qc_mtrl_lev") && isUp) {
            if ("insert".equals(event.getUpdateType())) {
                if (dataRow.exists("_import_type_")) {
                    DataRow params = new DataRowImpl();
                    params.setString("mtrl_code", dataRow.getString("mtrl_code"));
                    params.setString("org_code", dataRow.getString("org_code"));
                    this.checkHelper.checkData("qc_mtrl", params, 1L);
                } else {
                    DataRow parentRow = event.getParentRow();
                    dataRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                    dataRow.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));
                }
            }
            this.checkLevRowData(dataRow);
        }

        // Recomputed for the parallel-table sync, which runs for item rows whatever the branches
        // above did.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        // keep the parallel table qc_mtrl_prj_mas in step with qc_mtrl_prj
        if (event.getModel() == this.getModel("qc_mtrl_prj")) {
            if (isInsert || isUpdate) {
                // Writes the item's qc_mtrl_prj_mas row on both insert and update, after
                // checkMasPrj has accepted us_qctp and qctp_codes.
                insertOrUpdate("qc_mtrl_prj_mas", dataRow);
            }

            if (isDelete) {
                // On item delete, removes the matching row from each parallel table where one
                // exists.
                for (String parallelTableName : getParallelTables()) {
                    existsAndDelete(parallelTableName, dataRow);
                }
            }
        }
    }

    /**
     * Clears the IPQC and first-piece columns for material types 0 and 1.
     *
     * @param dataRow material row
     */
    protected void clearMtrlRowData(final DataRow dataRow) {
        // mtrl_ptype may be missing from an update row, so the old value is used. A null value
        // leaves the row untouched, and a non-numeric value makes parseInt throw.
        Object mtrlPtypeObj = DataRowUtils.getObjectOrOld(dataRow, "mtrl_ptype");
        if (mtrlPtypeObj != null) {
            int mtrlPtype = Integer.parseInt(mtrlPtypeObj.toString());
            // Types 0 and 1 take no IPQC or first-piece settings. For example, mtrl_ptype 1 with
            // ipqc_tqty 50 ends with ipqc_tqty null.
            if (1 == mtrlPtype || 0 == mtrlPtype) {
                dataRow.setNull("ipqc_dpart");
                dataRow.setNull("ipqc_tqty");
                dataRow.setNull("pspl_fst_pqty");
                dataRow.setNull("pspl_fst_rate");
                dataRow.setNull("pspl_fst_times");
            }
        }
    }

    /**
     * Validates the IPQC and first-piece settings for material types 2 and 3.
     *
     * @param dataRow material row
     */
    protected void checkMtrlRowData(final DataRow dataRow) {
        // Only types 2 and 3 are checked, and only when the row carries ipqc_type. ipqc_type is
        // read from the new row only, while the quantities fall back to their old values.
        int mtrlPtype = DataRowUtils.getIntOrOld(dataRow, "mtrl_ptype");
        boolean isTr = (2 == mtrlPtype || 3 == mtrlPtype) && dataRow.existsAndNotEmpty("ipqc_type");
        if (isTr) {
            int ipqcType = dataRow.getInt("ipqc_type");
            Object ipqcTqty = DataRowUtils.getObjectOrOld(dataRow, "ipqc_tqty");
            Object ipqcDpart = DataRowUtils.getObjectOrOld(dataRow, "ipqc_dpart");
            // ipqc_type 2 needs ipqc_tqty and ipqc_type 1 needs ipqc_dpart. A missing value fails
            // with a message naming ipqc_type, its display value and the missing column.
            if (2 == ipqcType) {
                if (ipqcTqty == null) {
                    String message = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                        this.messageHelper.get("column.ipqc_type"), this.columnMapHelper.getColumnValueName("ipqc_type", dataRow.getInt("ipqc_type")), this.messageHelper.get("column.ipqc_tqty"));
                    throw new BusinessException(message);
                }
                // A present value at or below zero is handed to checkNumberDataRow with flag value
                // 65536 and the range from zero to QTY_MAX_VALUE, and that call decides the
                // outcome. Positive values are not rechecked here.
                if (NumberUtils.lessEqual(new BigDecimal(String.valueOf(ipqcTqty)), BigDecimal.ZERO)) {
                    this.checkHelper.checkNumberDataRow(dataRow, "ipqc_tqty", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                }
            }
            if (1 == ipqcType) {
                if (ipqcDpart == null) {
                    String message = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                        this.messageHelper.get("column.ipqc_type"), this.columnMapHelper.getColumnValueName("ipqc_type", dataRow.getInt("ipqc_type")), this.messageHelper.get("column.ipqc_dpart"));
                    throw new BusinessException(message);
                }
                if (NumberUtils.lessEqual(new BigDecimal(String.valueOf(ipqcDpart)), BigDecimal.ZERO)) {
                    this.checkHelper.checkNumberDataRow(dataRow, "ipqc_dpart", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                }
            }

            // First-piece type 3 must leave pspl_fst_pqty and pspl_fst_rate at zero, and then has
            // pspl_fst_times range checked. Any other type checks pspl_fst_times with flag value
            // 2048, and only when it is given.
            if (dataRow.exists("pspl_fst_type")) {
                if (3 == dataRow.getInt("pspl_fst_type")) {
                    // notEqual to zero also catches negative values. For example, pspl_fst_pqty 10
                    // under type 3 fails with qc.msg.0475, naming the type's display value and the
                    // column.
                    if (dataRow.exists("pspl_fst_pqty") && NumberUtils.notEqual(dataRow.getNumeric("pspl_fst_pqty"), BigDecimal.ZERO)) {
                        String fstType = this.columnMapHelper.getColumnValueName("pspl_fst_type", dataRow.getInt("pspl_fst_type"));
                        String fstPqty = this.messageHelper.getColumn("pspl_fst_pqty");
                        throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0475", fstType, fstPqty));
                    }
                    if (dataRow.exists("pspl_fst_rate") && NumberUtils.notEqual(dataRow.getNumeric("pspl_fst_rate"), BigDecimal.ZERO)) {
                        String fstType = this.columnMapHelper.getColumnValueName("pspl_fst_type", dataRow.getInt("pspl_fst_type"));
                        String fstPqty = this.messageHelper.getColumn("pspl_fst_rate");
                        throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0475", fstType, fstPqty));
                    }

                    this.checkHelper.checkNumberDataRow(dataRow, "pspl_fst_times", 65536L, BigDecimal.ZERO,
                        DbConstants.QTY_MAX_VALUE);
                } else if (dataRow.existsAndNotEmpty("pspl_fst_times")) {
                    this.checkHelper.checkNumberDataRow(dataRow, "pspl_fst_times", 2048L, BigDecimal.ZERO,
                        DbConstants.QTY_MAX_VALUE);
                }
            }
        }
    }

    /**
     * Runs whole-material checks against stored data for every model except attachments. orgCode
     * and mtrlCode come from the current row with old-value fallback, so the same parameters serve
     * master, item and level rows.
     */
    protected void afterUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this.getModel("ims_atts")) {
            return;
        }
        DataRow dataRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        // The mixed-scheme check runs only on insert or update of a current row that carries a
        // qc_mtrl_prj entry.
        boolean isPrjUp = ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) && event.getCurrentRow().exists("qc_mtrl_prj");
        String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mtrl_code", mtrlCode);
        if (isPrjUp) {
            // sampling scheme types 1/2/3 and 5/6 must not be mixed on one material
            String sql = "select qc_mtrl_prj.spl_prj_code,qc_spl_sch.spl_sch_type \n" +
                "from qc_mtrl_prj left join qc_spl_sch on qc_mtrl_prj.org_code = qc_spl_sch.org_code \n" +
                "and qc_mtrl_prj.spl_sch_code = qc_spl_sch.spl_sch_code \n" +
                "where qc_mtrl_prj.org_code=:org_code and qc_mtrl_prj.mtrl_code=:mtrl_code \n" +
                "and qc_spl_sch.spl_sch_type in(1,2,3,5,6)";
            // Reads every stored item of the material whose sampling scheme has type 1, 2, 3, 5 or
            // 6. Items without a matching qc_spl_sch row are dropped by the type filter.
            DataTable dataTable = this.masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                boolean isE = false;
                boolean is1916 = false;
                DataRowImpl old105Row = null;
                DataRowImpl old1916Row = null;
                // Scans the rows in order, remembering the last row seen from each group. Once
                // both groups have appeared, it fails with qc.msg.0011 naming one item and its
                // type from each group. For example, items with types 2 and 6 fail, while items
                // with types 1 and 3 pass.
                for (DataRowImpl row2 : (List<DataRowImpl>) (List) dataTable.getRows()) {
                    if (row2.existsAndNotEmpty("_update_type_")) {
                        if (Objects.equals(row2.getString("_update_type_"), "delete")) {
                            continue;
                        }
                    }
                    if (Arrays.asList(1, 2, 3).contains(DataRowUtils.getIntOrOld(row2, "spl_sch_type"))) {
                        isE = true;
                        old105Row = row2;
                    }
                    if ((6 == DataRowUtils.getIntOrOld(row2, "spl_sch_type")) || (5 == DataRowUtils.getIntOrOld(row2, "spl_sch_type"))) {
                        is1916 = true;
                        old1916Row = row2;
                    }
                    if (isE && is1916) {
                        String message = this.messageHelper.getAsFormat("qc.msg.0011", DataRowUtils.getStringOrOld(old105Row, "spl_prj_code"),
                            this.columnMapHelper.getColumnValueName("spl_sch_type", DataRowUtils.getIntOrOld(old105Row, "spl_sch_type")),
                            DataRowUtils.getStringOrOld(old1916Row, "spl_prj_code"),
                            this.columnMapHelper.getColumnValueName("spl_sch_type", DataRowUtils.getIntOrOld(old1916Row, "spl_sch_type")));
                        throw new BusinessException(message);
                    }
                }


            }
        }

        boolean isUp = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
        // Applies only to form edits of the master. Imported rows skip the online-range and
        // level-target checks below.
        if (isUp && dataRow.notExists("_import_type_") && "qc_mtrl".equals(event.getModel().getModelCode())) {
            // with ipqc_type 1, no inspection item may be used online without an online range
            int ipqcType = DataRowUtils.getIntOrOld(parentRow, "ipqc_type");
            if (ipqcType == 1) {
                // ipqc_type is taken from the event's parent row. For example, under ipqc_type 1,
                // an item with us_ol y and no us_ol_range fails with qc.msg.0471 naming its
                // spl_prj_code.
                String mtrlPrjSql = "select spl_prj_code from qc_mtrl_prj where org_code=:org_code and mtrl_code=:mtrl_code and us_ol=:us_ol and us_ol_range is null";
                DataRow mtrlPrjParam = DataRowImpl.create();
                mtrlPrjParam.setObject("org_code", orgCode);
                mtrlPrjParam.setObject("mtrl_code", mtrlCode);
                mtrlPrjParam.setObject("us_ol", "y");
                DataRow mtrlPrj = this.masterDaoHelper.selectOne(mtrlPrjSql, mtrlPrjParam);
                if (mtrlPrj != null) {
                    throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0471",
                            this.columnMapHelper.getColumnValueName("ipqc_type", 1), mtrlPrj.getObject("spl_prj_code"))
                    );
                }
            }
            // every quality level target must have a matching lau_type in qc_mtrl_lev
            if (StringUtils.isNotEmpty(DataRowUtils.getStringOrOld(dataRow, "qc_lev_target"))) {
                // Splits qc_lev_target on commas and compares each part with the distinct lau_type
                // values stored for the material. For example, targets "1,7" with only lau_type 1
                // stored leave "7" in notExitList.
                String[] qcLevTarget = DataRowUtils.getStringOrOld(dataRow, "qc_lev_target").split(",");
                String levSql = "select distinct lau_type from qc_mtrl_lev where org_code =:org_code and mtrl_code = :mtrl_code";
                DataRow levParams = DataRowImpl.create();
                levParams.setObject("org_code", orgCode);
                levParams.setObject("mtrl_code", mtrlCode);
                DataTable levTable = this.masterDaoHelper.select(levSql, levParams);
                // lau_type is read as a string, so the comparison with the split parts is a plain
                // string match.
                List<String> dbLevTarget = levTable.stream().map(lau -> lau.getString("lau_type")).collect(Collectors.toList());
                List<String> notExitList = Arrays.asList(qcLevTarget).stream().filter(a -> !dbLevTarget.contains(a)).collect(Collectors.toList());
                if (!notExitList.isEmpty()) {
                    StringBuilder levTargetStr = new StringBuilder();
                    StringBuilder lauTypeStr = new StringBuilder();
                    // The message lists every configured target by display name, not only the
                    // missing ones, followed by the missing lau_type names. Both loops use
                    // parseInt, so every part must be integer text.
                    Arrays.asList(qcLevTarget).forEach(levTarget -> {
                        levTargetStr.append(this.columnMapHelper.getColumnValueName("qc_lev_target", Integer.parseInt(levTarget)));
                        levTargetStr.append(this.messageHelper.get("common.stopsign"));
                    });
                    String levStr = levTargetStr.toString();
                    // Cuts the text at the last separator to drop the trailing one; for example,
                    // name1, sep, name2, sep becomes name1, sep, name2.
                    levStr = levStr.substring(0, levStr.lastIndexOf(this.messageHelper.get("common.stopsign")));

                    notExitList.forEach(lauType -> {
                        lauTypeStr.append(this.columnMapHelper.getColumnValueName("lau_type", Integer.parseInt(lauType)));
                        lauTypeStr.append(this.messageHelper.get("common.stopsign"));
                    });
                    String lauStr = lauTypeStr.toString();
                    lauStr = lauStr.substring(0, lauStr.lastIndexOf(this.messageHelper.get("common.stopsign")));
                    throw new BusinessException(
                            this.messageHelper.getAsFormat("qc.msg.0476", mtrlCode, levStr, lauStr)
                    );
                }
            }
        }

        // Only an imported master row that carries a spl_type_code gets its sampling type's items
        // and attachments copied.
        boolean isAddSplType = "qc_mtrl".equals(event.getModel().getModelCode()) && dataRow.exists("_import_type_") && dataRow.existsAndNotEmpty("spl_type_code");
        if (isAddSplType) {
            // on import, copy the inspection items of the sampling type to the material
            DataRow splTypeParams = DataRowImpl.create();
            // Copies org_code and spl_type_code into the query parameters. getSplTypeTable also
            // requires both of them.
            BsUtils.setColumnCodeAndValueFromRow(splTypeParams, dataRow, "org_code", "spl_type_code");
            DataTable splTypeTable = getSplTypeTable(splTypeParams);
            if (splTypeTable.isNotEmpty()) {
                // Each template row is retagged with the material's mtrl_code before insertion
                // into qc_mtrl_prj, keeping its template seq.
                splTypeTable.forEach(splTtypeRow -> splTtypeRow.setObject("mtrl_code", dataRow.getObject("mtrl_code")));
                this.masterDaoHelper.insertTable("qc_mtrl_prj", splTypeTable.getRows());
                List<DataRow> addMasList = splTypeTable.stream().filter(splTypeRow -> splTypeRow.existsAndNotNull("qctp_codes") || splTypeRow.existsAndNotNull("us_qctp")).collect(Collectors.toList());
                if (!addMasList.isEmpty()) {
                    addMasList.forEach(mtrlPrjMasRow -> {
                        // Each selected row keeps the seq of its template item, so it joins to the
                        // copied item with the same seq. Only rows that carry qctp_codes or
                        // us_qctp are written.
                        mtrlPrjMasRow.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
                    });
                    this.masterDaoHelper.insertTable("qc_mtrl_prj_mas", addMasList);
                }
            }

            // copy the attachments of the sampling type as well
            DataRow findSplTypeParams = DataRowImpl.create();
            // The sampling type must exist (flag value 1). Its global_id is the att_ref_id under
            // which its attachments are stored.
            findSplTypeParams.setString("spl_type_code", dataRow.getString("spl_type_code"));
            findSplTypeParams.setString("org_code", dataRow.getString("org_code"));
            DataRow qcSqlTypeRow = this.checkHelper.checkData("qc_spl_type", findSplTypeParams, 1L);
            String attSql = "select * from ims_atts where att_ref_id=:att_ref_id ";
            DataRow attParam = DataRowImpl.create();
            attParam.setObject("att_ref_id", qcSqlTypeRow.getString("global_id"));
            DataTable qcSplTypeAttDataTable = this.masterDaoHelper.select(attSql, attParam);
            if (qcSplTypeAttDataTable.isNotEmpty()) {
                // Attachments are copied only when the sampling type has at least one.
                addSplTypeAttToMtrl(qcSplTypeAttDataTable, dataRow);
            }
        }

        if (isUp) {
            if ("qc_mtrl".equals(event.getModel().getModelCode())) {
                // first-piece types 1 and 2 need a quantity, rate or count; type 3 needs a count
                DataRow dbQcMtrlRow = this.checkHelper.checkData("qc_mtrl", params, 1L);
                // The check reads the stored material, so it sees the merged result of the update.
                // For example, type 1 with pqty, rate and times all at 0 fails with qc.msg.0473,
                // while any one of them above zero passes.
                if (1 == dbQcMtrlRow.getInt("pspl_fst_type") || 2 == dbQcMtrlRow.getInt("pspl_fst_type")) {
                    boolean isOk = NumberUtils.lessEqual(dbQcMtrlRow.getNumeric("pspl_fst_pqty"), BigDecimal.ZERO)
                        && NumberUtils.lessEqual(dbQcMtrlRow.getNumeric("pspl_fst_rate"), BigDecimal.ZERO)
                        && NumberUtils.lessEqual(dbQcMtrlRow.getNumeric("pspl_fst_times"), BigDecimal.ZERO);
                    if (isOk) {
                        String str = this.columnMapHelper.getColumnValueName("pspl_fst_type", dbQcMtrlRow.getInt("pspl_fst_type"));
                        throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0473", str));
                    }
                } else if (3 == dbQcMtrlRow.getInt("pspl_fst_type")) {
                    // Type 3 fails with qc.msg.0474 when pspl_fst_times is zero or less.
                    if (NumberUtils.lessEqual(dbQcMtrlRow.getNumeric("pspl_fst_times"), BigDecimal.ZERO)) {
                        String str = this.columnMapHelper.getColumnValueName("pspl_fst_type", dbQcMtrlRow.getInt("pspl_fst_type"));
                        throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0474", str));
                    }
                }
            }
        }
    }


    /**
     * copyAtt is keyed by the att_ref_id of the first row, so the passed rows serve only to supply
     * that key. Each copy is pointed at the material's global_id, inserted into ims_atts, and then
     * committed one by one through attHelper after the insert.
     */
    private void addSplTypeAttToMtrl(DataTable qcSplTypeAttDataTable, DataRow qcMtrlRow) {
        if (qcSplTypeAttDataTable != null && qcSplTypeAttDataTable.isNotEmpty()) {
            DataRow copyAttrParams = DataRowImpl.create();
            copyAttrParams.setString("global_id", qcSplTypeAttDataTable.get(0).getString("att_ref_id"));
            DataTable newAttTable = this.attHelper.copyAtt(copyAttrParams);
            newAttTable.forEach(newAttRow -> newAttRow.setString("att_ref_id", qcMtrlRow.getString("global_id")));
            this.masterDaoHelper.insertTable("ims_atts", newAttTable);
            newAttTable.forEach(newAttRow -> this.attHelper.commit(newAttRow));
        }
    }

    /**
     * Prepares each imported row by model. Master rows take type and group data from bs_mtrl, item
     * rows are checked for duplicate spl_prj_code, and level rows get default dates and the level
     * checks.
     */
    protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {

        if ("qc_mtrl".equals(model.getModelCode())) {
            DataRow params = new DataRowImpl();
            params.setString("model_code", "bs_mtrl");
            params.setLong("check_type", 9L);
            params.setString("mtrl_code", dataRow.getString("mtrl_code"));
            params.setString("org_code", dataRow.getString("org_code"));
            // Looks up bs_mtrl through the generic check, with model_code and flag value 9 in the
            // params. The returned row supplies mtrl_ptype and mg_type.
            DataRow mtrlRow = this.checkHelper.checkData(params);
            int mtrlPtype = mtrlRow.getInt("mtrl_ptype");
            // A base material whose mg_type is not 1 forces tspl_ctrl to 2 and nulls
            // tspl_type_code, so checkSplTypeData then has nothing to object to.
            if (1 != mtrlRow.getInt("mg_type")) {
                dataRow.setInt("tspl_ctrl", 2);
                dataRow.setNull("tspl_type_code");
            }

            // The imported mtrl_ptype is replaced by the base material's. Types 0 and 1 then have
            // their IPQC and first-piece settings reset, as clearMtrlRowData does on insert.
            dataRow.setInt("mtrl_ptype", mtrlPtype);
            if (0 == mtrlPtype || 1 == mtrlPtype) {
                dataRow.setInt("ipqc_type", 0);
                dataRow.setInt("pspl_fst_type", 0);
                dataRow.setString("is_pspl_lst", "n");
                commonSetEmpty(dataRow, "ipqc_dpart");
                commonSetEmpty(dataRow, "ipqc_tqty");
                commonSetEmpty(dataRow, "pspl_fst_pqty");
                commonSetEmpty(dataRow, "pspl_fst_rate");
                commonSetEmpty(dataRow, "pspl_fst_times");
            }
            // Runs after the mg_type override, so it sees the forced tspl_ctrl.
            checkSplTypeData(dataRow);
        }
        if ("qc_mtrl_prj".equals(model.getModelCode())) {
            this.checkUniqueSplPrj(dataRow);
        }
        if ("qc_mtrl_lev".equals(model.getModelCode())) {
            // Missing level dates default to the server time, as in the constructor's level
            // defaults.
            if (dataRow.notExistsOrIsEmpty("qc_lev_date105e")) {
                dataRow.setDate("qc_lev_date105e", this.masterDaoHelper.getServerDateTime());
            }
            if (dataRow.notExistsOrIsEmpty("qc_lev_date1916")) {
                dataRow.setDate("qc_lev_date1916", this.masterDaoHelper.getServerDateTime());
            }
            checkLevRowData(dataRow);
        }

    }

    /**
     * A tspl_ctrl of 0 is resolved from org parameter bsp091: a non-blank value means 1 and a
     * blank one means 2. Under a resolved 1, a missing tspl_type_code is taken from the sampling
     * type; under a resolved 2, a given tspl_type_code is an error. An explicit 1 requires
     * tspl_type_code, and an explicit 2 forbids it. The resolved value is not written back to the
     * row.
     */
    private void checkSplTypeData(DataRow dataRow) {
        int importTsplCtrl = dataRow.getInt("tspl_ctrl");
        boolean isErrInfo = false;
        if (importTsplCtrl == 0) {
            String tsplCtrlPrm = this.bsOrgPrmService.getString(dataRow.getString("org_code"), "bsp091", false);
            // For example, tspl_ctrl 0 with bsp091 blank and a tspl_type_code given ends in the
            // must-be-empty message for tspl_ctrl 2.
            importTsplCtrl = StringUtils.isNotBlank(tsplCtrlPrm) ? 1 : 2;
            if (2 == importTsplCtrl && dataRow.existsAndNotEmpty("tspl_type_code")) {
                isErrInfo = true;
            } else {
                // take tspl_type_code from the sampling type when it is missing
                boolean isGetData = 1 == importTsplCtrl && dataRow.notExistsOrIsEmpty("tspl_type_code") && dataRow.existsAndNotEmpty("spl_type_code");
                if (isGetData) {
                    DataRow splTypeParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(splTypeParams, dataRow, "org_code", "spl_type_code");
                    // The sampling type must exist (flag value 9). If it has no tspl_type_code,
                    // the row stays without one and no error is raised.
                    DataRow splTypeRow = this.checkHelper.checkData("qc_spl_type", splTypeParams, 9L);
                    if (splTypeRow.existsAndNotEmpty("tspl_type_code")) {
                        dataRow.setString("tspl_type_code", splTypeRow.getString("tspl_type_code"));
                    }
                }

            }
        } else if (importTsplCtrl == 1) {
            if (dataRow.notExistsOrIsEmpty("tspl_type_code")) {
                isErrInfo = true;
            }
        } else if (importTsplCtrl == 2) {
            if (dataRow.existsAndNotEmpty("tspl_type_code")) {
                isErrInfo = true;
            }
        }

        // The message follows importTsplCtrl: 1 reports tspl_type_code as required, and any other
        // value reports it as forbidden.
        if (isErrInfo) {
            if (importTsplCtrl == 1) {
                if (dataRow.notExistsOrIsEmpty("tspl_type_code")) {
                    String message = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                        this.messageHelper.getColumn("tspl_ctrl"), this.columnMapHelper.getColumnValueName("tspl_ctrl", 1),
                        this.messageHelper.getColumn("tspl_type_code"));
                    throw new BusinessException(message);
                }
            } else {
                if (dataRow.existsAndNotEmpty("tspl_type_code")) {
                    String message = this.messageHelper.getAsFormat("common.condition.value.must.empty",
                        this.messageHelper.getColumn("tspl_ctrl"), this.columnMapHelper.getColumnValueName("tspl_ctrl", 2),
                        this.messageHelper.getColumn("tspl_type_code"));
                    throw new BusinessException(message);
                }
            }
        }
    }

    /**
     * Ensures an inspection item appears only once per material.
     *
     * @param params inspection item row
     */
    protected void checkUniqueSplPrj(final DataRow params) {
        // org_code and mtrl_code fall back to their old values, but spl_prj_code is read only from
        // the new value. Any stored item with the same three values fails with the column-exists
        // message for spl_prj_code.
        if (params.existsAndNotEmpty("spl_prj_code")) {
            String sql = "select 1 \n" +
                "from qc_mtrl_prj where mtrl_code=:mtrl_code and org_code=:org_code \n" +
                "and spl_prj_code = :spl_prj_code ";
            DataRow prjParams = DataRowImpl.create();
            prjParams.setObject("spl_prj_code", params.getObject("spl_prj_code"));
            prjParams.setObject("org_code", DataRowUtils.getObjectOrOld(params, "org_code"));
            prjParams.setObject("mtrl_code", DataRowUtils.getObjectOrOld(params, "mtrl_code"));
            if (this.masterDaoHelper.hasData(sql, prjParams)) {
                throw new BusinessException(this.checkHelper.getColumnExistsMsg(params, "spl_prj_code"));
            }
        }
    }

    /**
     * Level dates are defaulted first, whatever the model. The event is marked applied only after
     * every check below has passed without throwing.
     */
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        if (dataRow.notExistsOrIsEmpty("qc_lev_date105e")) {
            event.getCurrentRow().setDate("qc_lev_date105e", this.masterDaoHelper.getServerDateTime());
        }
        if (dataRow.notExistsOrIsEmpty("qc_lev_date1916")) {
            event.getCurrentRow().setDate("qc_lev_date1916", this.masterDaoHelper.getServerDateTime());
        }
        // checkVirtualImportRow runs before the item- and level-specific checks.
        checkVirtualImportRow(event);
        // For item rows, checkMasPrj runs first. Then spl_prj_code, spl_sch_code and val_src_type
        // are refused when present but empty, spl_re is derived from spl_ac as in beforeUpdateRow,
        // and the shared item check runs.
        if (event.getModel() == this.getModel("qc_mtrl_prj")) {
            checkMasPrj(dataRow);
            if (dataRow.existsAndIsEmpty("spl_prj_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.get("column.spl_prj_code")));
            }
            if (dataRow.existsAndIsEmpty("spl_sch_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.get("column.spl_sch_code")));
            }
            if (dataRow.existsAndIsEmpty("val_src_type")) {
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.get("column.val_src_type")));
            }
            if (dataRow.existsAndNotEmpty("spl_ac")) {
                dataRow.setObject("spl_re", Integer.parseInt(dataRow.getString("spl_ac")) + 1);
            }
            qcMtrlCommonService.checkMtrlPrjRowData(dataRow, event.getParentRow());
        } else if (event.getModel() == this.getModel("qc_mtrl_lev")) {
            // Level rows take org_code and mtrl_code from the parent row before checkLevRowData,
            // which needs both for its uniqueness query.
            dataRow.setString("org_code", event.getParentRow().getString("org_code"));
            dataRow.setString("mtrl_code", event.getParentRow().getString("mtrl_code"));
            checkLevRowData(dataRow);
        }
        // Reached only when no check above threw.
        event.setApplied(true);
    }


    /**
     * Requires org_code and mtrl_code (flag value 3) and returns the reports from selectClData
     * under the key cllist.
     */
    @ResponseBody
    @RequestMapping(value = "/getQcClList", method = RequestMethod.POST)
    protected DataRow getQcClList(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "mtrl_code", 3L);
        DataRow result = DataRowImpl.create();

        result.setObject("cllist", selectClData(params));
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/updateQcCl", method = RequestMethod.POST)
    protected void updateQcCl(@RequestBody final Params params) {
        // Requires all four keys, checks modify rights for the organisation, and refuses a
        // material with no inspection items (qc.msg.0209 wrapping qc.msg.0044) before any sync.
        this.checkHelper.checkParams(params, new String[]{"val_src_type", "operate", "org_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        String operate = params.getString("operate");
        // val_src_type is a comma separated list of source types
        Object varSrcType = params.getObject("val_src_type");
        String[] types = varSrcType.toString().split(",");
        // For example, val_src_type "1,3" gives [1, 3]. A non-numeric part throws
        // NumberFormatException before any database work.
        int[] valSrcType = Arrays.stream(types).mapToInt(Integer::parseInt).toArray();
        String sql = "select 1 from qc_mtrl_prj where org_code = :org_code  and mtrl_code = :mtrl_code ";
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        if (!this.masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0209",
                this.messageHelper.getAsFormat("qc.msg.0044", params.getString("mtrl_code"))));
        }
        // operate "all" syncs every report that selectClData finds; any other value syncs the
        // caller's qc_cl_list.
        if ("all".equals(operate)) {
            this.updataClAll(params, valSrcType);
        } else {
            this.updataClPart(params, valSrcType);
        }
    }

    /**
     * Sends the queried reports as cl_codes, with org_code, mtrl_code and val_src_type copied from
     * params. Nothing is synced when the query returns no rows.
     */
    protected void updataClAll(final Params params, final int[] type) {
        DataTable qcClListTable = this.selectClData(params);
        if (!qcClListTable.getRows().isEmpty()) {
            DataRow syncRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(syncRow, params, "org_code", "mtrl_code", "val_src_type");
            syncRow.setObject("cl_codes", qcClListTable);
            this.qcClService.syncQcClPrjs(syncRow);
        }

    }

    /**
     * qc_cl_list is required and is read as a DataTable. An empty list syncs nothing.
     */
    protected void updataClPart(final Params params, final int[] type) {
        this.checkHelper.checkParams(params, "qc_cl_list", 3L);
        DataTable clTable = params.getObject("qc_cl_list", DataTable.class);
        if (clTable.isNotEmpty()) {
            DataRow syncRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(syncRow, params, "org_code", "mtrl_code", "val_src_type");
            syncRow.setObject("cl_codes", clTable);
            this.qcClService.syncQcClPrjs(syncRow);
        }
    }

    /**
     * Returns an empty table when org_code or mtrl_code is empty, so callers can test its rows
     * without a null check.
     */
    protected DataTable selectClData(final Params params) {
        DataTable clList = new DataTable();
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        if (StringUtils.isEmpty(orgCode) || StringUtils.isEmpty(mtrlCode)) {
            return clList;
        }
        DataRow mtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrlParams, params, "org_code", "mtrl_code");
        // temp_complex finds the valid complex materials that contain this material. temp_cl takes
        // unaudited reports with cl_stat 0, 1 or 2 for the material or those complex materials,
        // counting each report's sub materials. The final select keeps a report on the material
        // itself only if it has no sub materials, and a complex material's report only if it has
        // some, then counts each report's qc_cl_prj rows. The inner join also requires the
        // report's material to exist in qc_mtrl.
        String sql = " with temp_complex as (\n" +
            "select b.org_code, b.complex_mtrl_code \n" +
            "from bs_complex_mtrl b \n" +
            "inner join bs_complex_mtrl_hd h on h.org_code =b.org_code and h.complex_mtrl_code =b.complex_mtrl_code \n" +
            "where 1=1\n" +
            "and h.is_valid ='y' \n" +
            "and b.org_code =:org_code and b.mtrl_code =:mtrl_code \n" +
            "),\n" +
            "temp_cl as (\n" +
            "select cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date,cl.mtrl_code,cl.sd_user ,count(prj.sub_mtrl_code) count_sub_mtrl from qc_cl cl \n" +
            "left join qc_cl_prj prj on prj.org_code =cl.org_code and prj.cl_code =cl.cl_code\n" +
            "where cl.org_code =:org_code \n" +
            "and (cl.mtrl_code =:mtrl_code or cl.mtrl_code in (select complex_mtrl_code from temp_complex))\n" +
            "and cl.cl_stat in (0,1,2) \n" +
            " and cl.is_audit = 'n' \n" +
            "group by cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date,cl.mtrl_code ,cl.sd_user\n" +
            ")\n" +
            "select cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date ,\n" +
            "count(p.global_id) qc_spl_prj_count, \n" +
            "sdu.user_name sd_by --送检人名称\n" +
            "from qc_mtrl q \n" +
            "inner join temp_cl cl on cl.org_code =q.org_code and cl.mtrl_code =q.mtrl_code \n" +
            "left join qc_cl_prj p on p.org_code =cl.org_code and p.cl_code =cl.cl_code \n" +
            "left join ims_user sdu on sdu.user_code =cl.sd_user \n" +
            "where 1=1 \n" +
            "and q.org_code =:org_code and ((q.mtrl_code =:mtrl_code and cl.count_sub_mtrl = 0) \n" +
            "or (q.mtrl_code in (select complex_mtrl_code from temp_complex) and cl.count_sub_mtrl >0))\n" +
            "group by cl.org_code ,cl.cl_code ,cl.cl_stat ,cl.sd_date,sdu.user_name,cl.mg_type\n" +
            "\n";
        clList = this.masterDaoHelper.select(sql, mtrlParams);
        return clList;
    }

    /**
     * Endpoint form of getSplTypeTable. The same rows are what afterUpdateRow copies onto an
     * imported material.
     */
    @ResponseBody
    @RequestMapping(value = "/getSplTypeDt", method = RequestMethod.POST)
    protected DataTable getSplTypeDt(@RequestBody final Params params) {
        return getSplTypeTable(params);
    }

    /**
     * Requires org_code and spl_type_code (flag value 3), then returns the sampling type's items
     * with their qc_spl_prj_mas columns and display names. Only those two keys are passed to the
     * query.
     */
    protected DataTable getSplTypeTable(final DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "spl_type_code"}, 3L);
        String sql = "select qc_spl_prj.org_code, qc_spl_prj.spl_type_code, qc_spl_prj.seq, qc_spl_prj.spl_prj_code,\n" +
            " qc_spl_prj.spl_sch_code, qc_spl_prj.spl_lev, qc_spl_prj.aql, qc_spl_prj.fix_spl_sqty,\n" +
            " qc_spl_prj.spl_ac, qc_spl_prj.spl_re, qc_spl_prj.spl_tool_code, qc_spl_prj.val_src_type,\n" +
            " qc_spl_prj.spl_std, qc_spl_prj.spl_count, qc_spl_prj.wp_code, qc_spl_prj.us_iqc, qc_spl_prj.us_ov, \n" +
            "qc_spl_prj.us_is, qc_spl_prj.us_fq, qc_spl_prj.us_lq, qc_spl_prj.us_ol, qc_spl_prj.us_fqc, \n" +
            "qc_spl_prj.us_oqc, qc_spl_prj.us_ldqc, qc_spl_prj.us_rtqc, qc_spl_prj.us_out,  qc_spl_prj.us_ol_range,qc_spl_prj.us_pqc,\n" +
            " qc_spl_prj.remark,qc_spl_prj_mas.us_qctp,qc_spl_prj_mas.qctp_codes,bs_spl_prj.spl_prj_name, \n" +
            "qc_spl_sch.spl_sch_name,bs_wp.wp_name,vi_bs_spl_tool.spl_tool_name\n" +
            "from  qc_spl_prj \n" +
            "left join qc_spl_prj_mas on qc_spl_prj_mas.org_code = qc_spl_prj.org_code \n" +
            "and qc_spl_prj_mas.seq = qc_spl_prj.seq and qc_spl_prj_mas.spl_type_code = qc_spl_prj.spl_type_code\n" +
            "left join bs_spl_prj on bs_spl_prj.org_code = qc_spl_prj.org_code and bs_spl_prj.spl_prj_code = qc_spl_prj.spl_prj_code\n" +
            "left join qc_spl_sch on qc_spl_prj.org_code = qc_spl_sch.org_code and qc_spl_prj.spl_sch_code = qc_spl_sch.spl_sch_code\n" +
            "left join bs_wp on qc_spl_prj.org_code = bs_wp.org_code and qc_spl_prj.wp_code = bs_wp.wp_code\n" +
            "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_spl_prj.org_code \n" +
            "  and vi_bs_spl_tool.spl_tool_code = qc_spl_prj.spl_tool_code\n" +
            "where qc_spl_prj.org_code = :org_code  and qc_spl_prj.spl_type_code = :spl_type_code\n";
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("spl_type_code", params.getString("spl_type_code"));
        return this.masterDaoHelper.select(sql, selParams);
    }


    /**
     * Exports with qc_lev_target converted to its display names.
     *
     * @param exportParams export parameters
     * @param response     HTTP response
     */
    protected void internalExport(final Params exportParams, final HttpServletResponse response) {
        // Wraps the export in beforeExport and afterExport. The callback rewrites only the
        // master's qc_lev_target column map and returns null for every other column or model.
        beforeExport(exportParams, response);

        this.exportHelper.export(this, exportParams, response, eventObject -> {
            if (eventObject.getModel() == this) {
                if (eventObject.isColumnMap()) {
                    if ("qc_lev_target".equals(eventObject.getColumnCode())) {
                        StringBuilder sBuilder = new StringBuilder();
                        String val = eventObject.getDataRow().getString("qc_lev_target");
                        // For example, a stored "1,7" becomes the two display names joined by a
                        // comma. Here the parts are looked up as strings, whereas afterUpdateRow
                        // looks them up as integers.
                        String[] values = val.split(",");
                        for (String s : values) {
                            if (sBuilder.length() > 0) {
                                sBuilder.append(",");
                            }
                            sBuilder.append(QcMtrlModel.this.columnMapHelper.getColumnValueName("qc_lev_target", s));
                        }
                        return sBuilder.toString();
                    }
                }
            }
            return null;
        });

        afterExport(exportParams);
    }

    /**
     * qctp_codes counts only when the new or old column is in the row; otherwise it is treated as
     * empty. With us_qctp y, the codes must be non-empty (qc.msg.0513) and each must exist in
     * qc_qctp_type for the organisation. With n, any codes fail with qc.msg.0514. Other us_qctp
     * values pass without checks.
     */
    private void checkMasPrj(DataRow params) {
        String orgCode = DataRowUtils.getStringOrOld(params, "org_code");
        String usQctp = DataRowUtils.getStringOrOld(params, "us_qctp");
        String qctpCodes = "";
        if (params.exists("qctp_codes") || params.exists("old_qctp_codes")) {
            qctpCodes = DataRowUtils.getStringOrOld(params, "qctp_codes");
        }


        if ("y".equals(usQctp)) {
            if ("".equals(qctpCodes)) {
                throw new BusinessException(this.messageHelper
                    .getAsFormat("qc.msg.0513", this.messageHelper.getColumn("qctp_codes")));
            }

            String[] codes = qctpCodes.split(",");
            DataRow checkRow = new DataRowImpl();
            checkRow.setString("org_code", orgCode);
            // Reuses one checkRow, replacing qctp_code on each pass; for example, "A,B" checks A
            // and then B against the same org_code.
            for (int i = 0; i < codes.length; i++) {
                checkRow.setString("qctp_code", codes[i]);
                this.checkHelper.checkData("qc_qctp_type", checkRow, 1L);
            }
        }
        if ("n".equals(usQctp) && !"".equals(qctpCodes)) {
            throw new BusinessException(this.messageHelper
                .getAsFormat("qc.msg.0514", this.messageHelper.getColumn("qctp_codes")));
        }
    }

    /**
     * Passes lau_type with the allowed values 1, 7, 8 and 13 to checkStat, validates the target
     * type and value pair, and then checks that the level key is unique within the material.
     */
    private void checkLevRowData(DataRow dataRow) {
        if (dataRow.existsAndNotEmpty("lau_type")) {
            this.checkHelper.checkStat(dataRow, "mtrl_code", "lau_type", new int[]{1, 7, 8, 13});
        }
        if (dataRow.existsAndNotEmpty("lev_target_type")) {
            // A non-zero target type needs a target value, which must exist in bs_sup for type 1
            // or in bs_cust otherwise. Only that code is passed to the lookup, with flag value 9.
            // Type 0 must leave the value empty.
            if (0 != dataRow.getInt("lev_target_type")) {
                int targetType = dataRow.getInt("lev_target_type");
                if (dataRow.notExistsOrIsEmpty("lev_target_value")) {
                    String message = this.messageHelper.getAsFormat("common.condition.value.not.empty",
                        this.messageHelper.getColumn("lev_target_type"), this.columnMapHelper.getColumnValueName("lev_target_type", targetType),
                        this.messageHelper.getColumn("lev_target_value"));
                    throw new BusinessException(message);
                }
                // target type 1 is a supplier, anything else a customer
                boolean isSup = 1 == targetType;
                DataRow cmParam = DataRowImpl.create();
                cmParam.setString(isSup ? "sup_code" : "cust_code", dataRow.getString("lev_target_value"));
                this.checkHelper.checkData(isSup ? "bs_sup" : "bs_cust", cmParam, 9L);
            } else {
                if (dataRow.existsAndNotEmpty("lev_target_value")) {
                    String message = this.messageHelper.getAsFormat("common.condition.value.must.empty",
                        this.messageHelper.getColumn("lev_target_type"), this.columnMapHelper.getColumnValueName("lev_target_type", 0),
                        this.messageHelper.getColumn("lev_target_value"));
                    throw new BusinessException(message);
                }
            }

            // Builds the duplicate query step by step: lau_type, then lev_target_type, then
            // lev_target_value, each added only when the previous one is present. key collects the
            // same columns for the message. For example, lau_type 1, type 1 and value S1 look for
            // a stored level matching all three. The query runs only when lau_type is present.
            StringBuilder uniSql = new StringBuilder("select 1 from qc_mtrl_lev where org_code =:org_code and mtrl_code = :mtrl_code");
            DataRow uniParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(uniParam, dataRow, "org_code", "mtrl_code");
            List<String> key = new ArrayList<>(16);
            if (dataRow.existsAndNotEmpty("lau_type")) {
                //添加联合唯一（org_code、lau_type、lev_target_type、lev_target_value、mtrl_code）
                uniSql.append(" and lau_type=:lau_type");
                uniParam.setObject("lau_type", dataRow.getObject("lau_type"));
                key.add("lau_type");
                if (dataRow.existsAndNotEmpty("lev_target_type")) {
                    uniSql.append(" and lev_target_type=:lev_target_type ");
                    uniParam.setObject("lev_target_type", dataRow.getObject("lev_target_type"));
                    key.add("lev_target_type");
                    if (dataRow.existsAndNotEmpty("lev_target_value")) {
                        uniSql.append("and lev_target_value=:lev_target_value");
                        uniParam.setObject("lev_target_value", dataRow.getObject("lev_target_value"));
                        key.add("lev_target_value");
                    }
                }
                // Fails with the column-exists message listing the columns that made up the key.
                if (this.masterDaoHelper.hasData(uniSql.toString(), uniParam)) {
                    throw new BusinessException(this.checkHelper.getColumnExistsMsg(dataRow, key.toArray(new String[key.size()])));
                }
            }
        }
    }


    /**
     * Puts the row into the map under seq, filtered by val_src_type when isNotAll is set.
     *
     * @return the next seq
     */
    private int commonTmp(boolean isNotAll, int valSrcType, DataRowImpl qcSplPrjRow, Map qcSplPrjMqpTmp, int seq) {
        // For example, with isNotAll true and valSrcType 2, a row of val_src_type 1 is skipped and
        // seq is returned unchanged, while a row of type 2 is stored under seq and seq + 1 is
        // returned.
        if (isNotAll) {
            if (valSrcType == qcSplPrjRow.getInt("val_src_type")) {
                qcSplPrjMqpTmp.put(seq, qcSplPrjRow);
                seq++;
            }
        } else {
            qcSplPrjMqpTmp.put(seq, qcSplPrjRow);
            seq++;
        }
        return seq;
    }

    /**
     * Nulls the column only when it holds a non-empty value, so a column missing from the row is
     * not added to it.
     */
    private void commonSetEmpty(DataRow qcSplSchRow, String column) {
        if (qcSplSchRow.existsAndNotEmpty(column)) {
            qcSplSchRow.setNull(column);
        }
    }


    /**
     * Lists the qctp types of the current user's organisation, the same table against which
     * checkMasPrj validates item codes.
     */
    private DataTable internalGetQctp(final Params params) {
        String sql = "select\tqc_qctp_type.qctp_code,qc_qctp_type.qctp_name\n" +
            "from qc_qctp_type\n" +
            "where qc_qctp_type.org_code=:org_code";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", requestHelper.getUser().getOrgCode());
        return this.masterDaoHelper.select(sql, dataRow);
    }

    @ResponseBody
    @RequestMapping(value = "/getSplTypeAtts", method = RequestMethod.POST)
    public DataTable getSplTypeAtts(@RequestBody Params params) {
        this.checkHelper.checkParams(params, new String[]{"spl_type_code", "org_code"}, 3L);
        DataRow findSplTypeParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, findSplTypeParams, "spl_type_code", "org_code");
        DataRow qcSqlTypeRow = this.checkHelper.checkData("qc_spl_type", findSplTypeParams, 1L);
        DataRow copyAttrParams = DataRowImpl.create();
        copyAttrParams.setString("global_id", qcSqlTypeRow.getString("global_id"));
        return this.attHelper.copyAtt(copyAttrParams);
    }
}
