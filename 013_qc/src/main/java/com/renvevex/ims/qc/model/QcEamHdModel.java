/*
 * Keeps quality-check documents in qc_eam_hd, together with their qc_eam_dt detail rows and the
 * qc_eam_cl_item rows under each detail, on top of the MasterDataModel framework. Edits to cl_item
 * rows roll up in two steps: item_rs values set the detail row's eam_rs, and the detail results
 * set the header's cl_stat and cl_user. Confirming a header requires that no detail is still at
 * eam_rs 0. It then marks the header audited and, based on mdt_lau_type, either writes status
 * changes to bs_dev, bs_mtool, bs_spare or bs_spare_nid_stock, or passes the results to
 * EamReceiveService. Imported cl_item rows are checked and matched to a detail seq row by row, and
 * rows with no reference code are then copied onto every detail. POST endpoints provide attachment
 * lookup, bulk item_rs setting and a standard-range check.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.EamReceiveService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model at "qc/qcEamHd" with attachment support. It also implements
 * ConfirmOperation, so confirmation requests reach confirm below.
 */
@DataModel(value = "qc/qcEamHd", supportAtt = true)
public class QcEamHdModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Used to resolve spare rows in getSpareRow and to run the standard-range check on spl_std
     * values.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private EamCommonCheckService eamCommonCheckService;
    /**
     * Receives the per-detail results when a confirmed header has mdt_lau_type 1 or 2.
     */
    @Autowired
    private EamReceiveService eamReceiveService;


    /**
     * Sets up the header select and the sub-model tree: qc_eam_dt under the header, then
     * qc_eam_cl_item, whose own children are two attachment models. The select and update hooks
     * below depend on the column aliases and defaults set here.
     */
    public QcEamHdModel() {
        setModelCode("qc_eam_hd");
        // Each CASE reads a type only from the md table that matches eam_model_type and returns 0
        // otherwise. For example, a header with eam_model_type 2 gets mmd_type from bs_mtool_md,
        // while dmd_type, smd_type and smd_mg_type are all 0. beforeVirtualImportRow later reads
        // smd_mg_type from this parent row.
        setBaseSelectSql("select qc_eam_hd.*,\n" +
                    "case when qc_eam_hd.eam_model_type = 1 then  (select dmd_type from bs_dev_md where dmd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd.org_code )  else 0 end dmd_type," +
                    "case when qc_eam_hd.eam_model_type = 2 then  (select mmd_type from bs_mtool_md where mmd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd.org_code )  else 0 end mmd_type," +
                    "case when qc_eam_hd.eam_model_type = 3 then  (select smd_type from bs_spare_md where smd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd.org_code )  else 0 end smd_type," +
                    "case when qc_eam_hd.eam_model_type = 3 \n" +
                    "then  (select smd_mg_type from bs_spare_md where smd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd.org_code ) \n" +
                    " else 0 end smd_mg_type,\n"+
                    "ims_org.org_name,\n" +
                    "cl_user.user_name cl_user_name,\n" +
                    "au_user.user_name audit_user_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                "from qc_eam_hd \n" +
                    "left join ims_user cl_user on qc_eam_hd.cl_user = cl_user.user_code \n" +
                    "left join ims_user au_user on qc_eam_hd.audit_user = au_user.user_code \n" +
                    "left join ims_org on qc_eam_hd.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on qc_eam_hd.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on qc_eam_hd.updated_by=vi_updated_name.user_code\n");
        setUpdateWhereColumns("eam_model_type");
        // A new header starts unaudited with cl_stat 0. confirmRow rejects any header whose
        // is_audit is already "y".
        setDefaultValueProvider(values -> {
            values.setString("is_audit", "n");
            values.setInt("cl_stat", 0);
        });

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        SubDataModel qcsEamDtModel=new SubDataModel("qc_eam_dt");
        // ref_code is selected three times, under the names mtool_code, dev_code and spare_code,
        // so all three columns carry the same value. The WHERE clause limits the rows to the
        // parent header's org_code and cl_code.
        qcsEamDtModel.setBaseSelectSql("select qc_eam_dt.*,\n" +
                                            "bs_store.store_name,\n" +
                                            "qc_eam_dt.ref_code mtool_code,\n"+
                                            "qc_eam_dt.ref_code dev_code,\n"+
                                            "qc_eam_dt.ref_code spare_code,\n"+
                                            "ims_org.org_name,\n" +
                                            "vi_created_name.created_name,\n" +
                                            "vi_updated_name.updated_name\n" +
                                        "from qc_eam_dt\n" +
                                            "left join bs_store on bs_store.org_code = qc_eam_dt.org_code and bs_store.store_code = qc_eam_dt.store_code\n" +
                                            "left join ims_org on qc_eam_dt.org_code = ims_org.org_code\n" +
                                            "left join vi_created_name on qc_eam_dt.created_by=vi_created_name.user_code\n" +
                                            "left join vi_updated_name on qc_eam_dt.updated_by=vi_updated_name.user_code\n" +
                                        "where qc_eam_dt.org_code=:org_code and qc_eam_dt.cl_code=:cl_code");
        qcsEamDtModel.setUpdateWhereColumns("ref_code");
        // A new detail starts at eam_rs 0. confirmRow refuses to confirm while any detail still
        // has that value, so afterUpdateRow must move each detail to 1 or 2 first.
        qcsEamDtModel.setDefaultValueProvider(values ->{
            values.setInt("eam_rs",0);
        });

        // seq is numbered from 1 within a header. cl_item rows, the import code and afterUpdateRow
        // all use it to point at a detail.
        qcsEamDtModel.setAutoIncColumnCode("seq");
        qcsEamDtModel.setAutoIncBaseNum(1);

        add(qcsEamDtModel);

        SubDataModel qcsEamClItemModel=new SubDataModel("qc_eam_cl_item");
        // The item select joins the detail on org_code, cl_code and seq to get its ref_code under
        // the three aliases. It also joins the header so the same model-type CASE columns as the
        // header select can be built.
        qcsEamClItemModel.setBaseSelectSql("select qc_eam_cl_item.*,\n" +
                                                "qc_eam_item.eam_item_name,\n" +
                                                "qc_eam_dt.ref_code mtool_code,\n"+
                                                "qc_eam_dt.ref_code dev_code,\n"+
                                                "qc_eam_dt.ref_code spare_code,\n"+
                                                "case when qc_eam_hd.eam_model_type = 1 then  (select dmd_type from bs_dev_md where dmd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd \n" +
                                                ".org_code ) \n" +
                                                " else 0 end dmd_type,\n" +
                                                "case when qc_eam_hd.eam_model_type = 2 \n" +
                                                "then  (select mmd_type from bs_mtool_md where mmd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd.org_code ) \n" +
                                                " else 0 end mmd_type,"+
                                                "case when qc_eam_hd.eam_model_type = 3 \n" +
                                                "then  (select smd_type from bs_spare_md where smd_code = qc_eam_hd.eam_model_code and org_code =qc_eam_hd.org_code ) \n" +
                                                " else 0 end smd_type,\n" +
                                                "ims_org.org_name,\n" +
                                                "vi_created_name.created_name,\n" +
                                                "vi_updated_name.updated_name \n" +
                                           "from qc_eam_cl_item \n" +
                                                "left join qc_eam_dt on qc_eam_dt.org_code = qc_eam_cl_item.org_code \n" +
                                                "and qc_eam_dt.cl_code = qc_eam_cl_item.cl_code \n" +
                                                "and qc_eam_dt.seq = qc_eam_cl_item.seq \n" +
                                                "left join qc_eam_hd on qc_eam_dt.org_code = qc_eam_hd.org_code \n" +
                                                "and qc_eam_dt.cl_code = qc_eam_hd.cl_code \n" +
                                                "left join qc_eam_item on qc_eam_item.org_code = qc_eam_cl_item.org_code \n" +
                                                "and qc_eam_item.eam_item_code = qc_eam_cl_item.eam_item_code \n" +
                                                "left join ims_org on qc_eam_cl_item.org_code = ims_org.org_code \n" +
                                                "left join vi_created_name on qc_eam_cl_item.created_by=vi_created_name.user_code \n" +
                                                "left join vi_updated_name on qc_eam_cl_item.updated_by=vi_updated_name.user_code \n" +
                                            "where qc_eam_cl_item.org_code=:org_code and qc_eam_cl_item.cl_code=:cl_code");
        qcsEamClItemModel.setUpdateWhereColumns("seq","val_src_type");
        // New items start at item_rs 0, which keeps their detail at eam_rs 0 until a result is
        // set. val_src_type defaults to 1, the only type that updateItemRs changes.
        qcsEamClItemModel.setDefaultValueProvider(values -> {
            values.setInt("item_rs", 0);
            values.setInt("val_src_type",1);
            values.setNull("eam_item_seq");
        });

        // Reads the ims_atts rows attached to the qc_eam_item_dt row that the item's eam_item_code
        // and eam_item_seq point to. The table name is set to ims_atts, but beforeUpdateRow marks
        // every row event of this model as applied.
        SubDataModel imsItemAttsModel=new SubDataModel("ims_item_atts");
        imsItemAttsModel.setBaseSelectSql(" select * from ims_atts where att_ref_id \n"
                            +" = (select global_id from qc_eam_item_dt \n"
                            +" where org_code = :org_code and eam_item_code=:eam_item_code and seq =:eam_item_seq) \n");
        imsItemAttsModel.setTableName("ims_atts");

        qcsEamClItemModel.add(imsItemAttsModel);
        qcsEamClItemModel.add(new ImsAttsDataModel());
        // sub_seq is numbered from 1. afterImport continues numbering from the current item count
        // when it builds rows.
        qcsEamClItemModel.setAutoIncColumnCode("sub_seq");
        qcsEamClItemModel.setAutoIncBaseNum(1);
        add(qcsEamClItemModel);

    }

    @Override
    public DataRow confirm(Params params) {
        // Hands the work to the inherited internalConfirm. The row-level checks and writes for
        // this model are in confirmRow.
        return internalConfirm(params);
    }

    /**
     * Runs when the confirmed header has mdt_lau_type 4. For every detail of the document it
     * writes the detail's result to the referenced bs_dev, bs_mtool or bs_spare row, chosen by
     * eam_model_type, and sets mdt_pas_stat to 1. bsPam must hold org_code and cl_code. Nothing is
     * written if the document has no details.
     */
    public void auCheckMqc(DataRow bsPam, DataRow dataRow) {
        String orgCode =dataRow.getString("org_code");
        DataRow updateParams =new DataRowImpl();
        DataRow pam = DataRowImpl.create();
        String dtSql ="select ref_code,eam_rs from qc_eam_dt where org_code=:org_code and cl_code = :cl_code ";
        DataTable dtTable = masterDaoHelper.select(dtSql,bsPam);
        if (!dtTable.isEmpty()){
            int modelType = dataRow.getInt("eam_model_type");
            for (DataRowImpl dtRow:dtTable.getRows()){
                // pam and updateParams are reused across the loop. Clearing them stops a previous
                // detail's keys from going into the next lookup or update.
                pam.clear();
                updateParams.clear();
                if (1==modelType){
                    pam.setString("model_code","bs_dev");
                    pam.setLong("check_type",9L);
                    pam.setString("dev_code",dtRow.getString("ref_code"));
                    pam.setString("org_code",orgCode);
                    // Loads the current bs_dev row through checkHelper with check type 9. Its
                    // values are put under the old_ names of the update.
                    DataRow devRow =checkHelper.checkData(pam);
                    // eam_rs 2 sets dev_stat 2 and eam_rs 1 sets dev_stat 8. Any other eam_rs
                    // leaves dev_stat out of the update, so only mdt_pas_stat changes.
                    if (2==dtRow.getInt("eam_rs")){
                        updateParams.setObject("dev_stat",2);
                    }
                    if (1==dtRow.getInt("eam_rs")){
                        updateParams.setObject("dev_stat",8);
                    }
                    updateParams.setObject("mdt_pas_stat",1);
                    updateParams.setObject("old_mdt_pas_stat", devRow.getObject("mdt_pas_stat"));
                    updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
                    updateParams.setObject("old_org_code", orgCode);
                    updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));
                    masterDaoHelper.updateTable("bs_dev",updateParams);
                    // Logs the same update map, keyed by the dev_code that was read, so the log
                    // records both the new and the old values.
                    insertLog(dtRow,updateParams,CoreUtils.getColumnValue(devRow,"dev_code"));
                }
                if (2==modelType){
                    pam.setString("model_code","bs_mtool");
                    pam.setLong("check_type",9L);
                    pam.setString("mtool_code",dtRow.getString("ref_code"));
                    pam.setString("org_code",orgCode);
                    DataRow mtRow =checkHelper.checkData(pam);
                    // For bs_mtool, eam_rs 2 sets mtool_stat 0 and eam_rs 1 sets mtool_stat 6.
                    if (2==dtRow.getInt("eam_rs")){
                        updateParams.setObject("mtool_stat",0);
                    }
                    if (1==dtRow.getInt("eam_rs")){
                        updateParams.setObject("mtool_stat",6);
                    }
                    updateParams.setObject("mdt_pas_stat",1);
                    updateParams.setObject("old_mdt_pas_stat", mtRow.getObject("mdt_pas_stat"));
                    updateParams.setObject("old_mtool_stat", mtRow.getObject("mtool_stat"));
                    updateParams.setObject("old_org_code", orgCode);
                    updateParams.setObject("old_mtool_code", mtRow.getObject("mtool_code"));
                    masterDaoHelper.updateTable("bs_mtool",updateParams);
                    insertLog(dtRow,updateParams,CoreUtils.getColumnValue(mtRow,"mtool_code"));
                }
                if (3 == modelType) {
                    // First checks that the spare exists and is enabled. It then replaces the
                    // detail's ref_code with the spare_code stored on the spare row, and the
                    // select below uses that value.
                    getSpareRow(dtRow, orgCode);
                    pam.setString("spare_code", dtRow.getString("ref_code"));
                    pam.setString("org_code", orgCode);
                    String sql = "select bs_spare.spare_code,bs_spare.spare_stat,bs_spare_md.smd_mg_type,bs_spare.mdt_pas_stat,bs_spare.org_code \n" +
                            "from bs_spare left join bs_spare_md on bs_spare.org_code = bs_spare_md.org_code \n" +
                            "and bs_spare.smd_code = bs_spare_md.smd_code \n" +
                            "where bs_spare.spare_code = :spare_code and bs_spare.org_code = :org_code ";
                    DataRow spRow = masterDaoHelper.selectOne(sql, pam);
                    // spare_stat is changed only when the spare's md row has smd_mg_type 2: 0 for
                    // eam_rs 2 and 6 for eam_rs 1. Otherwise only mdt_pas_stat and the old_ values
                    // are written.
                    if (2 == spRow.getInt("smd_mg_type")) {
                        if (2 == dtRow.getInt("eam_rs")) {
                            updateParams.setObject("spare_stat", 0);
                        }
                        if (1 == dtRow.getInt("eam_rs")) {
                            updateParams.setObject("spare_stat", 6);
                        }
                    }
                    if (1 == spRow.getInt("smd_mg_type")) {
                    }
                    updateParams.setObject("mdt_pas_stat", 1);
                    updateParams.setObject("old_mdt_pas_stat", spRow.getObject("mdt_pas_stat"));
                    updateParams.setObject("old_spare_stat", spRow.getObject("spare_stat"));
                    updateParams.setObject("old_org_code", orgCode);
                    updateParams.setObject("old_spare_code", spRow.getObject("spare_code"));
                    masterDaoHelper.updateTable("bs_spare", updateParams);
                    insertLog(dtRow, updateParams, CoreUtils.getColumnValue(spRow, "spare_code"));
                }
            }
        }
    }

    /**
     * Resolves a detail's ref_code to a spare through BsService, using the row that comes back
     * under "dsspare". It fails with a business error if there is no such row or if is_valid is
     * "n". It then writes the returned spare_code back into dtRow, which changes the caller's row.
     */
    public void getSpareRow(DataRow dtRow , String orgCode ){
        String refCode =dtRow.getString("ref_code");
        DataRow getSpareParams = DataRowImpl.create();
        getSpareParams.setString("org_code", orgCode);
        getSpareParams.setString("spare_code", refCode);
        DataRow getSpareRs = bsService.bsGetSpareDataRow(getSpareParams);
        DataRow spareRow = getSpareRs.getObject("dsspare", DataRow.class);
        BusinessAssertion.isFalse(spareRow == null, messageHelper.getAsFormat("common.undefined.with.org", messageHelper.get("column.spare_code"), refCode, orgCode));
        // valid is true when the spare is disabled. Asserting it false therefore rejects disabled
        // spares and lets any other is_valid value through.
        boolean valid = "n".equals(spareRow.getString("is_valid"));
        BusinessAssertion.isFalse(valid, messageHelper.getAsFormat("common.not.enabled.with.org", messageHelper.get("column.spare_code"), refCode, orgCode));
        refCode =spareRow.getString("spare_code");
        dtRow.setString("ref_code",refCode);
    }

    /**
     * Same flow as auCheckMqc, but runs when mdt_lau_type is 3 and sets mdt_pas_stat to 3. For
     * spares it splits on the header's spare model: smd_mg_type 2 updates each bs_spare row, and
     * smd_mg_type 1 settles the whole document against one bs_spare_nid_stock row.
     */
    public void auCheckRqc(DataRow bsPam, DataRow dataRow) {
        String orgCode = dataRow.getString("org_code");
        DataRow updateParams = new DataRowImpl();
        DataRow pam = DataRowImpl.create();
        String dtSql = "select ref_code,eam_rs from qc_eam_dt where org_code=:org_code and cl_code = :cl_code ";
        DataTable dtTable = masterDaoHelper.select(dtSql, bsPam);
        if (!dtTable.isEmpty()) {
            int modelType = dataRow.getInt("eam_model_type");
            for (DataRowImpl dtRow : dtTable.getRows()) {
                pam.clear();
                updateParams.clear();
                if (1 == modelType) {
                    pam.setString("model_code", "bs_dev");
                    pam.setLong("check_type", 9L);
                    pam.setString("dev_code", dtRow.getString("ref_code"));
                    pam.setString("org_code", orgCode);
                    DataRow devRow = checkHelper.checkData(pam);
                    if (2 == dtRow.getInt("eam_rs")) {
                        updateParams.setObject("dev_stat", 2);
                    }
                    if (1 == dtRow.getInt("eam_rs")) {
                        updateParams.setObject("dev_stat", 8);
                    }
                    updateParams.setObject("mdt_pas_stat", 3);
                    updateParams.setObject("old_mdt_pas_stat", devRow.getObject("mdt_pas_stat"));
                    updateParams.setObject("old_dev_stat", devRow.getObject("dev_stat"));
                    updateParams.setObject("old_org_code", orgCode);
                    updateParams.setObject("old_dev_code", devRow.getObject("dev_code"));
                    masterDaoHelper.updateTable("bs_dev", updateParams);
                    insertLog(dtRow, updateParams, CoreUtils.getColumnValue(devRow, "dev_code"));
                }
                if (2 == modelType) {
                    pam.setString("model_code", "bs_mtool");
                    pam.setLong("check_type", 9L);
                    pam.setString("mtool_code", dtRow.getString("ref_code"));
                    pam.setString("org_code", orgCode);
                    DataRow mtRow = checkHelper.checkData(pam);
                    if (2 == dtRow.getInt("eam_rs")) {
                        updateParams.setObject("mtool_stat", 0);
                    }
                    if (1 == dtRow.getInt("eam_rs")) {
                        updateParams.setObject("mtool_stat", 6);
                    }
                    updateParams.setObject("mdt_pas_stat", 3);
                    updateParams.setObject("old_mdt_pas_stat", mtRow.getObject("mdt_pas_stat"));
                    updateParams.setObject("old_mtool_stat", mtRow.getObject("mtool_stat"));
                    updateParams.setObject("old_org_code", orgCode);
                    updateParams.setObject("old_mtool_code", mtRow.getObject("mtool_code"));
                    masterDaoHelper.updateTable("bs_mtool", updateParams);
                    insertLog(dtRow, updateParams, CoreUtils.getColumnValue(mtRow, "mtool_code"));
                }
                if (3 == modelType) {//如为备件
                    DataRow spareMdParams = DataRowImpl.create();
                    spareMdParams.setString("org_code", orgCode);
                    spareMdParams.setString("smd_code", dataRow.getString("eam_model_code"));
                    // The md row comes from the header's eam_model_code, not from the detail. The
                    // result is the same for every loop pass, so every detail takes the same
                    // branch.
                    DataRow smdRow = checkHelper.checkData("bs_spare_md", spareMdParams, 9L);
                    if (2 == smdRow.getInt("smd_mg_type")) {//子母件
                        // Fills in the canonical spare_code before the select. The status mapping
                        // is the same as in auCheckMqc: eam_rs 2 gives 0 and eam_rs 1 gives 6.
                        getSpareRow(dtRow, orgCode);
                        pam.setString("spare_code", dtRow.getString("ref_code"));
                        pam.setString("org_code", orgCode);
                        String sql = "select bs_spare.org_code,bs_spare.spare_code,bs_spare.spare_stat,bs_spare_md.smd_mg_type,mdt_pas_stat \n" +
                                "from bs_spare left join bs_spare_md on bs_spare.org_code = bs_spare_md.org_code \n" +
                                "and bs_spare.smd_code = bs_spare_md.smd_code \n" +
                                "where bs_spare.spare_code = :spare_code and bs_spare.org_code = :org_code ";
                        DataRow spRow = masterDaoHelper.selectOne(sql, pam);
                        if (2 == dtRow.getInt("eam_rs")) {
                            updateParams.setObject("spare_stat", 0);
                        }
                        if (1 == dtRow.getInt("eam_rs")) {
                            updateParams.setObject("spare_stat", 6);
                        }
                        updateParams.setObject("mdt_pas_stat", 3);
                        updateParams.setObject("old_mdt_pas_stat", spRow.getObject("mdt_pas_stat"));
                        updateParams.setObject("old_spare_stat", spRow.getObject("spare_stat"));
                        updateParams.setObject("old_org_code", orgCode);
                        updateParams.setObject("old_spare_code", spRow.getObject("spare_code"));
                        masterDaoHelper.updateTable("bs_spare", updateParams);
                        insertLog(dtRow, updateParams, CoreUtils.getColumnValue(spRow, "spare_code"));
                    }
                    if (1 == smdRow.getInt("smd_mg_type")) {//库别管理
                        // auCheckRqcOfSpareNid works on all details of the document in one call,
                        // because it groups them by eam_rs. The break stops the loop from running
                        // it once per detail.
                        auCheckRqcOfSpareNid(bsPam, dataRow);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Settles a spare document against the bs_spare_nid_stock row whose nid_stock_id equals the
     * header's sd_trx_code. The detail quantities, summed per eam_rs, must add up to the stock
     * row's spare_qty. Each group then updates the original row or splits a new row off it.
     */
    private void auCheckRqcOfSpareNid(DataRow bsPam, DataRow dataRow) {
        if (dataRow.notExistsOrIsEmpty("sd_trx_code")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("qc.msg.0312", bsPam.getString("cl_code")));
        }

        String sql = "select nid_stock_id,spare_stat,spare_qty,org_code,smd_code,store_code,storeloc_code \n" +
                "from bs_spare_nid_stock \n" +
                "where nid_stock_id=:sd_trx_code \n";
        DataRow p = DataRowImpl.create();
        p.setString("sd_trx_code", dataRow.getString("sd_trx_code"));
        DataRow drNidStock = masterDaoHelper.selectOne(sql, p);
        if (drNidStock == null) {
            p.setString("bs_nid_stock_id", dataRow.getString("sd_trx_code"));
            String msg = checkHelper.getColumnUndefinedMsg(p, "bs_nid_stock_id");
            throw new BusinessException(msg);
        }
        drNidStock.setString("bs_nid_stock_id", dataRow.getString("sd_trx_code"));
        // Passes the stock row, its key column name, spare_stat and 4 to checkStat.
        // bs_nid_stock_id is copied onto the row first so that the check can name the key.
        checkHelper.checkStat(drNidStock, "bs_nid_stock_id", "spare_stat", 4);

        // Sums eam_qty per eam_rs. confirmRow has already rejected any detail with eam_rs 0, so
        // the groups here are the ones for 1 and 2. ORDER BY runs the eam_rs 1 group before the
        // eam_rs 2 group.
        sql = "select eam_rs,sum(eam_qty) spare_qty\n" +
                "from qc_eam_dt \n" +
                "where org_code=:org_code\n" +
                "  and cl_code=:cl_code\n" +
                "group by eam_rs\n" +
                "order by eam_rs\n";
        DataTable dsQcNid = masterDaoHelper.select(sql, bsPam);
        if (dsQcNid.isEmpty()) {
            throw new BusinessException(
                    messageHelper.getAsFormat("qc.msg.0313", bsPam.getString("cl_code")));
        }
        // The total over all groups must equal the stock quantity exactly. For example, groups of
        // 3 and 7 against a stock of 10 pass, while 3 and 6 against 10 fail with qc.msg.0314.
        BigDecimal sumQty = dsQcNid.stream().map(qcRow->qcRow.getNumeric("spare_qty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal nidSpareQty = drNidStock.getNumeric("spare_qty");
        if (NumberUtils.notEqual(sumQty,nidSpareQty)) {
            throw new BusinessException(
                    messageHelper.getAsFormat(
                            "qc.msg.0314",
                            bsPam.getString("cl_code"),
                            NumberUtils.toStr(sumQty),
                            drNidStock.getString("nid_stock_id"),
                            NumberUtils.toStr(nidSpareQty)
                    ));
        }

        for(DataRow drQcNidRow : dsQcNid.getRows()) {
            int curEamRs = drQcNidRow.getInt("eam_rs");
            // One group holds the whole quantity, so the original row only changes status: 6 if
            // the group is eam_rs 1, otherwise 0. Its quantity is left as it is.
            if(NumberUtils.equal(drQcNidRow.getNumeric("spare_qty"),nidSpareQty)) {
                int newSpareStat = curEamRs == 1 ?
                        6 :
                        0;
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("spare_stat", newSpareStat);
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, drNidStock,
                        new String[]{"nid_stock_id", "spare_stat"});
                masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
            }else if(NumberUtils.less(drQcNidRow.getNumeric("spare_qty"),nidSpareQty) &&
                    curEamRs == 1) {
                DataRow insertRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(insertRow, drNidStock,
                        new String[]{"org_code", "smd_code", "store_code", "storeloc_code"});
                insertRow.setObject("spare_stat", 6);
                insertRow.setObject("spare_qty", drQcNidRow.getObject("spare_qty"));
                insertRow.setObject("nid_stock_id", uuidHelper.next());
                masterDaoHelper.insertTable("bs_spare_nid_stock", insertRow);
            }else if(NumberUtils.less(drQcNidRow.getNumeric("spare_qty"),nidSpareQty) &&
                    curEamRs == 2) {
                // Part of the stock passed, so the original stock row keeps the passed quantity
                // and gets status 0.
                int newSpareStat = 0;
                // The original row is shrunk to the passed quantity. Continuing the example, the
                // eam_rs 2 group of 7 changes the original row from 10 to 7 with status 0, so the
                // two rows still add up to 10.
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("spare_stat", newSpareStat);
                updateRow.setObject("spare_qty", drQcNidRow.getObject("spare_qty"));
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, drNidStock,
                        new String[]{"nid_stock_id", "spare_stat"});
                masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
            }
        }
    }
    /**
     * Returns the same attachment rows that the ims_item_atts sub-model reads, with the columns
     * listed explicitly. It uses the qc_eam_item_dt row given by org_code, eam_item_code and
     * eam_item_seq.
     */
    @ResponseBody
    @RequestMapping(value = "/getQcEamItemAtts", method = RequestMethod.POST)
    public DataTable getQcEamItemAtts(@RequestBody Params params) {
        // checkParams is given all three keys and 3L before the select runs.
        checkHelper.checkParams(params, new String[]{"eam_item_code","org_code","eam_item_seq"}, 3L);
        String sql =" select global_id, att_code, att_ref_id, att_name, att_st_type, compress_flg, att_size, mime_type, model_code,\n" +
                " att_spec, created_by, created_date, updated_by, updated_date \n" +
                " from ims_atts \n" +
                " where att_ref_id = ( \n" +
                "  select global_id from qc_eam_item_dt \n" +
                "   where org_code = :org_code and eam_item_code=:eam_item_code and seq =:eam_item_seq \n" +
                ") \n";
        return masterDaoHelper.select(sql, params);

    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        String orgCode = dataRow.getString("org_code");
        String clCode = dataRow.getString("cl_code");
        int mdtLauType =dataRow.getInt("mdt_lau_type");
        DataRow bsPam = DataRowImpl.create();
        bsPam.setString("cl_code", clCode);
        bsPam.setString("org_code", orgCode);

        DataRow pam = DataRowImpl.create();
        pam.setString("model_code", "qc_eam_hd");
        pam.setLong("check_type", 9L);
        pam.setString("cl_code", clCode);
        pam.setString("org_code", orgCode);

        // Check type 9 loads the stored header. This row supplies the old_ values for the update
        // and the sd_trx_code and eam_model_type passed to the service.
        DataRow oldRow = checkHelper.checkData(pam);
        if ("y".equals(oldRow.getString("is_audit"))) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0208", clCode));
        }

        String eamDtSql="select qc_eam_dt.*,qc_eam_dt.ref_code mtool_code, qc_eam_dt.ref_code dev_code, qc_eam_dt.ref_code spare_code,qc_eam_hd.eam_model_type from qc_eam_dt left join qc_eam_hd on qc_eam_dt.cl_code = qc_eam_hd.cl_code and qc_eam_dt.org_code = qc_eam_hd.org_code  where qc_eam_dt.cl_code = :cl_code and qc_eam_dt.org_code = :org_code and qc_eam_dt.eam_rs = :eam_rs ";
        pam.clear();
        pam.setString("cl_code",clCode);
        pam.setString("org_code",orgCode);
        pam.setInt("eam_rs",0);
        // Only one pending detail is needed to block confirmation. The model type picks which code
        // column names the detail in the qc.msg.0217 message. All three columns hold ref_code
        // because of the aliases in this select.
        DataRow eamRow =masterDaoHelper.selectOne(eamDtSql,pam);
        if (eamRow!=null){
            String reelKeyColumnCode="";
            String reelstatColumnCode="eam_rs";
            if (1==eamRow.getInt("eam_model_type")){
                reelKeyColumnCode="dev_code";
            }
            if (2==eamRow.getInt("eam_model_type")){
                reelKeyColumnCode="mtool_code";
            }
            if (3==eamRow.getInt("eam_model_type")){
                reelKeyColumnCode="spare_code";
            }
            String msg= messageHelper.getAsFormat("qc.msg.0217",
                    messageHelper.get("column.cl_code"),
                    clCode,
                    messageHelper.get("column."+reelKeyColumnCode),
                    DataRowUtils.getStringOrOld(eamRow,reelKeyColumnCode),
                    messageHelper.get("column."+reelstatColumnCode),
                    columnMapHelper.getColumnValueName(reelstatColumnCode,eamRow.getString(reelstatColumnCode)));
            throw new BusinessException(msg);
        }
        // The new audit values use plain column names. The header values as read from the stored
        // row use old_ names.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("is_audit", "y");
        updateParams.setObject("audit_user", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_is_audit", oldRow.getObject("is_audit"));
        updateParams.setObject("old_audit_user", oldRow.getObject("audit_user"));
        updateParams.setObject("old_org_code", oldRow.getObject("org_code"));
        updateParams.setObject("old_cl_code", oldRow.getObject("cl_code"));
        masterDaoHelper.updateTable("qc_eam_hd", updateParams);
        if(4==mdtLauType) {
            auCheckMqc(bsPam,dataRow);
        }
        if(3==mdtLauType) {
            auCheckRqc(bsPam,dataRow);
        }
        if(1==mdtLauType) {
            // Converts each detail's eam_rs to qlty_stat with 0→1, 1→3 and anything else →2.
            // Details at eam_rs 0 were already rejected above, so eam_rs 1 arrives as 3 and eam_rs
            // 2 arrives as 2. sd_trx_seq is passed as sub_seq.
            String dataSql="select a.cl_code,a.eam_model_code,b.ref_code,\n" +
                          "case when b.eam_rs = 0 then 1 when b.eam_rs=1 then 3 else 2 end qlty_stat,\n" +
                          "b.sd_trx_seq sub_seq,b.eam_qty qty,b.store_code\n" +
                          "from qc_eam_hd a \n" +
                          "inner join qc_eam_dt b on a.org_code=b.org_code and a.cl_code=b.cl_code \n" +
                          "where a.org_code=:org_code and a.cl_code=:cl_code\n";
            DataTable setTable =masterDaoHelper.select(dataSql,bsPam);
            // The Ro service is called only when the document has at least one detail.
            if (!setTable.isEmpty()) {
                DataRow inParams =DataRowImpl.create();
                inParams.setString("aorg_code",orgCode);
                inParams.setString("aaudit_code", oldRow.getString("sd_trx_code"));
                inParams.setInt("aaudit_type",1);
                inParams.setInt("aeam_model_type", oldRow.getInt("eam_model_type"));
                inParams.setObject("eam_code_data_set",setTable);
                eamReceiveService.eamReceiveQcDataForRo(inParams);
            }
        }
        if(2==mdtLauType) {
            String sql="select a.cl_code,a.eam_model_code, b.ref_code,case when b.eam_rs =0 then 1 when b.eam_rs=1 then 3 else 2 end qlty_stat,b.sd_trx_seq sub_seq ,b.eam_qty qty,b.store_code\n" +
                       "from qc_eam_hd a \n" +
                       "inner join qc_eam_dt b on a.org_code=b.org_code and a.cl_code=b.cl_code \n" +
                       "where a.org_code=:org_code \n" +
                       "and a.cl_code=:cl_code\n";
            // Same select as the mdt_lau_type 1 branch, but bound to dataRow instead of bsPam. The
            // LY service is called even when the result is empty.
            DataTable eamCodeDataSet =masterDaoHelper.select(sql,dataRow);
            DataRow inParams =DataRowImpl.create();
            inParams.setString("aorg_code",orgCode);
            inParams.setString("aaudit_code", oldRow.getString("sd_trx_code"));
            inParams.setInt("aeam_model_type", oldRow.getInt("eam_model_type"));
            inParams.setObject("eam_code_data_set",eamCodeDataSet);
            eamReceiveService.eamReceiveQcDataForLY(inParams);
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        final boolean isUp =  "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
        if("qc_eam_cl_item".equals(event.getModel().getModelCode()) && isUp) {
            checkClItemRowData(event.getCurrentRow());
        }
        if("ims_item_atts".equals(event.getModel().getModelCode())) {
            event.setApplied(true);
        }

    }

    /**
     * Rejects a cl_item whose eam_item_code and eam_item_seq already appear under the same
     * document and seq. The check runs only when all three keys are present on the row. If
     * val_src_type is 2, it also passes spl_std to the standard-range check.
     */
    protected void checkClItemRowData(final DataRow dataRow) {
        // val_src_type and seq fall back to the row's old values, so updates that leave them out
        // still take the right path.
        final int valSrcType = DataRowUtils.getIntOrOld(dataRow,"val_src_type");
        if (dataRow.existsAndNotEmpty("eam_item_code") && dataRow.existsAndNotEmpty("eam_item_seq") && dataRow.existsAndNotEmpty("seq")) {
            Params param = new Params();
            param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            param.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
            param.setInt("seq", DataRowUtils.getIntOrOld(dataRow, "seq"));
            param.setString("eam_item_code", dataRow.getString("eam_item_code"));
            param.setInt("eam_item_seq", dataRow.getInt("eam_item_seq"));
            String sql = "select 1 from qc_eam_cl_item where org_code=:org_code and cl_code=:cl_code \n"
                    + "and seq=:seq and eam_item_code=:eam_item_code and eam_item_seq=:eam_item_seq";
            if (masterDaoHelper.hasData(sql, param)) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(dataRow, "eam_item_code", "eam_item_seq"));
            }
        }
        if(2==valSrcType && dataRow.existsAndNotEmpty("spl_std")) {
            final DataRowImpl comParam = new DataRowImpl();
            comParam.setString("astdvalue", dataRow.getString("spl_std"));
            comParam.setInt("acompvalue", 0);
            // The returned row is not used. The call is made only for the checking that
            // valueWithInStdRange does on the standard string, with a comparison value of 0.
            bsService.valueWithInStdRange(comParam);
        }
    }

    /**
     * After a cl_item write, it recomputes the owning detail's eam_rs from its items and then the
     * header's cl_stat from its details. After a header or detail insert or update, it rejects the
     * document if two details share a ref_code.
     */
    protected void afterUpdateRow(UpdateRowEventObject event) {
        final DataRow dataRow = event.getCurrentRow();
        if("qc_eam_cl_item".equals(event.getModel().getModelCode())) {
            final boolean isItemOk =  "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
            final String itSql="select item_rs from qc_eam_cl_item where org_code = :org_code and cl_code = :cl_code and seq = :seq ";
            DataRow dtParams = new DataRowImpl();
            dtParams.setString("model_code", "qc_eam_dt");
            dtParams.setLong("check_type", 9L);
            dtParams.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
            dtParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            dtParams.setInt("seq", DataRowUtils.getIntOrOld(dataRow, "seq"));
            // Check type 9 loads the detail. Its eam_rs, org_code, cl_code and seq become the old_
            // values for the eam_rs update.
            DataRow dtRow = checkHelper.checkData(dtParams);
            final Params param = new Params();
            param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            param.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
            param.setInt("seq", DataRowUtils.getIntOrOld(dataRow, "seq"));
            final DataRow updateItemRow = new DataRowImpl();
            BsUtils.setOldColumnCodeAndValueFromRow(updateItemRow, dtRow,
                    new String[]{"eam_rs", "org_code", "cl_code", "seq"});
            // For an insert or update: if any item still has item_rs 0, eam_rs becomes 0. If no
            // item is at 0, eam_rs becomes 1 when any item has item_rs 1 and 2 otherwise. For
            // example, items {2,1} give 1 and items {2,2} give 2.
            if(isItemOk) {
                String tSql = itSql + " and item_rs = :item_rs";
                param.setInt("item_rs", 0);
                if(!masterDaoHelper.hasData(tSql, param)) {
                    param.setInt("item_rs", 1);
                    updateItemRow.setObject("eam_rs", 2);
                    if (masterDaoHelper.hasData(tSql, param)) {
                        updateItemRow.setObject("eam_rs", 1);
                    }
                }else {
                    updateItemRow.setObject("eam_rs", 0);
                }
                masterDaoHelper.updateTable("qc_eam_dt", updateItemRow);

            } else if("delete".equals(event.getUpdateType())) {
                // After a delete, the remaining items are read. No items gives eam_rs 0. Otherwise
                // any item_rs 1 gives 1, and anything else gives 2, so remaining items {0,2} give
                // 2 here.
                final DataTable itemTable = masterDaoHelper.select(itSql, param);
                if(itemTable.isEmpty()) {
                    updateItemRow.setObject("eam_rs", 0);
                }else {
                    boolean isExitNg =  itemTable.stream().anyMatch(itemRow -> itemRow.getInt("item_rs") == 1);
                    if (isExitNg) {
                        updateItemRow.setObject("eam_rs", 1);
                    }else {
                        updateItemRow.setObject("eam_rs", 2);
                    }
                }
                masterDaoHelper.updateTable("qc_eam_dt", updateItemRow);
            }
            final DataRow upQcEamHdParam = DataRowImpl.create();
            final String dtSql = "select 1 from qc_eam_dt where org_code = :org_code and cl_code = :cl_code and eam_rs=:eam_rs";
            final DataRow commParam = DataRowImpl.create();
            commParam.setObject("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
            commParam.setObject("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
            commParam.setObject("eam_rs", 0);
            // commParam also carries eam_rs 0 for the detail query below. It is used here with
            // check type 1 to load the header.
            DataRow qcEamHdRow= checkHelper.checkData("qc_eam_hd",commParam,1L);
            // If no detail is still at eam_rs 0, cl_stat becomes 3. cl_user and cl_date are
            // stamped only when cl_user is empty, so the first user to complete the document is
            // kept.
            if(!masterDaoHelper.hasData(dtSql, commParam)) {
                upQcEamHdParam.setObject("cl_stat", 3);
                if (qcEamHdRow.existsAndIsEmpty("cl_user")) {
                    upQcEamHdParam.setObject("cl_user", requestHelper.getUser().getUserCode());
                    upQcEamHdParam.setObject("cl_date", masterDaoHelper.getServerDateTime());
                    upQcEamHdParam.setObject("old_cl_user", qcEamHdRow.getObject("cl_user"));
                }
            }else {
                // While any detail is pending, cl_stat goes back to 2 and cl_user is cleared.
                upQcEamHdParam.setObject("cl_stat", 2);
                upQcEamHdParam.setNull(new String[]{"cl_user"});
                upQcEamHdParam.setObject("old_cl_user", qcEamHdRow.getObject("cl_user"));
            }
            BsUtils.setOldColumnCodeAndValueFromRow(upQcEamHdParam, qcEamHdRow,
                    new String[]{"cl_stat", "org_code", "cl_code"});
            masterDaoHelper.updateTable("qc_eam_hd", upQcEamHdParam);
        }else if("qc_eam_hd".equals(event.getModel().getModelCode()) || "qc_eam_dt".equals(event.getModel().getModelCode())) {
            final boolean isAddOrEdit =  "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
            //同一单据中的明细编码不允许重复
            String dtSql="select * from ( select c.eam_model_type,d.ref_code ,count(1) nm from qc_eam_dt d\n" +
                            "left join qc_eam_hd c on d.org_code = c.org_code and d.cl_code = c.cl_code\n" +
                            "where d.org_code = :org_code and d.cl_code = :cl_code and d.ref_code  is not null\n" +
                            "group by d.ref_code ,c.eam_model_type\n" +
                            ") a where a.nm > 1 ";
            // The duplicate query looks only at details with a non-null ref_code. The first
            // duplicate found names its code through the column for the header's model type. Any
            // other model type produces an empty message.
            if(isAddOrEdit) {
                DataRow dtParams = new DataRowImpl();
                dtParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                dtParams.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
                final DataRow dtRow = masterDaoHelper.selectOne(dtSql, dtParams);
                if(dtRow != null) {
                    final DataRow commonRowm = DataRowImpl.create();
                    String errorMessage="";
                    if (1==dtRow.getInt("eam_model_type")){
                        commonRowm.setString("dev_code", dtRow.getString("ref_code"));
                        errorMessage = messageHelper.getAsFormat("common.record.multi.column.exists",
                                checkHelper.getColumnNameAndValue(commonRowm, "dev_code"));

                    }
                    else if (2==dtRow.getInt("eam_model_type")){
                        commonRowm.setString("mtool_code", dtRow.getString("ref_code"));
                        errorMessage = messageHelper.getAsFormat("common.record.multi.column.exists",
                                checkHelper.getColumnNameAndValue(commonRowm, "mtool_code"));
                    }
                    else if (3==dtRow.getInt("eam_model_type")){
                        commonRowm.setString("spare_code", dtRow.getString("ref_code"));
                        errorMessage = messageHelper.getAsFormat("common.record.multi.column.exists",
                                checkHelper.getColumnNameAndValue(commonRowm, "spare_code"));
                    }
                    throw new BusinessException(errorMessage);
                }
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/updateItemRs", method = RequestMethod.POST)
    protected Params updateItemRs(@RequestBody  final Params  params) {
        final Params result = new Params();
        result.setString("code", "0000");
        checkHelper.checkParams(params, new String[]{"item_rs", "cl_item_list"}, 3L);
        int itemRs =params.getInt("item_rs");
        final DataTable clItemTable = params.getObject("cl_item_list", DataTable.class);
        if(clItemTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0055"));
        }
        final DataRow updateRow = DataRowImpl.create();
        for(DataRowImpl row : clItemTable.getRows()) {
            if(1==row.getInt("val_src_type")) {
                updateRow.clear();
                // updateRow is cleared for each row so that one item's old_ keys cannot carry over
                // to the next item.
                updateRow.setInt("old_item_rs",row.getInt("item_rs"));
                updateRow.setInt("item_rs",itemRs);
                updateRow.setString("old_org_code",row.getString("org_code"));
                updateRow.setString("old_cl_code",row.getString("cl_code"));
                updateRow.setInt("old_seq",row.getInt("seq"));
                updateRow.setInt("old_sub_seq",row.getInt("sub_seq"));
                masterDaoHelper.updateTable("qc_eam_cl_item",updateRow);
            }
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/checkQcValue", method = RequestMethod.POST)
    protected Params checkQcValue(@RequestBody  final Params  params) {
        Params result = new Params();
        checkHelper.checkParams(params, new String[]{"astdvalue", "acompvalue"}, 3L);
        final DataRow rtData = bsService.valueWithInStdRange(params);
        result.setString("msg", rtData.getString("iscomppass"));
        return result;
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        if(event.getModel() == getModel("qc_eam_cl_item")) {
            int modelType = event.getParentRow().getInt("eam_model_type");
            int smdMgType = event.getParentRow().getInt("smd_mg_type");
            DataRow row = event.getCurrentRow();
            // Rows of this kind stay without a seq, and afterImport copies them onto every detail.
            // The header must therefore already have at least one detail.
            if (3 == modelType && smdMgType == 1 ) {
                if (row.existsAndNotEmpty("spare_code")) {
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.must.empty",
                            messageHelper.get("column.smd_mg_type"), columnMapHelper.getColumnValueName("smd_mg_type", smdMgType),
                            messageHelper.get("column.spare_code"));
                    throw new BusinessException(errorMessage);
                }
                String sql="select 1 from qc_eam_dt where org_code = :org_code and cl_code=:cl_code ";
                DataRow pa =DataRowImpl.create();
                pa.setString("org_code",event.getParentRow().getString("org_code"));
                pa.setString("cl_code",event.getParentRow().getString("cl_code"));
                if (!masterDaoHelper.hasData(sql,pa)){
                    throw new BusinessException(
                            messageHelper.getAsFormat("qc.msg.0066", checkHelper.getColumnNameAndValue(event.getParentRow(), "cl_code")));
                }
            } else {
                // refCode stays empty when the code column for the model type is missing. In that
                // case the row is also copied onto every detail later.
                String refCode="";
                if (1==modelType && row.existsAndNotEmpty("dev_code")){
                    refCode=row.getString("dev_code");
                }
                if (2==modelType && row.existsAndNotEmpty("mtool_code")){
                    refCode=row.getString("mtool_code");
                }
                if (3==modelType && row.existsAndNotEmpty("spare_code")){
                    refCode=row.getString("spare_code");
                }
                StringBuilder sql=new StringBuilder("select seq from qc_eam_dt where org_code = :org_code and cl_code=:cl_code ");
                DataRow pa =DataRowImpl.create();
                pa.setString("org_code",event.getParentRow().getString("org_code"));
                pa.setString("cl_code",event.getParentRow().getString("cl_code"));
                if (StringUtils.isEmpty(refCode)){
                    if (!masterDaoHelper.hasData(sql.toString(),pa)){
                        throw new BusinessException(
                                messageHelper.getAsFormat("qc.msg.0066",
                                        checkHelper.getColumnNameAndValue(event.getParentRow(), "cl_code")));
                    }
                }else {
                    // With a code, the row must match a detail whose ref_code is that code. Its
                    // seq is copied onto the row, and ext_ref_code records the code so that
                    // afterImport keeps the row as a single row.
                    sql.append(" and ref_code =:ref_code");
                    pa.setString("ref_code",refCode);
                    String refMsg ="";
                    if (1==modelType){
                        refMsg=checkHelper.getColumnNameAndValue(row, "dev_code");
                    }
                    if (2==modelType){
                        refMsg=checkHelper.getColumnNameAndValue(row, "mtool_code");
                    }
                    if (3==modelType){
                        refMsg=checkHelper.getColumnNameAndValue(row, "spare_code");
                    }
                    DataRow seRow=masterDaoHelper.selectOne(sql.toString(),pa);
                    //加seq
                    row.setObject("seq",null);
                    if (seRow==null){
                        throw new BusinessException(
                                messageHelper.getAsFormat("qc.msg.0066",refMsg));
                    }
                    row.setObject("seq",seRow.getInt("seq"));
                    row.setString("ext_ref_code",refCode);
                }
            }
            // A missing val_src_type defaults to 1. Type 2 needs spl_std, which then goes through
            // the same range check as in checkClItemRowData.
            if (row.notExistsOrIsEmpty("val_src_type")){
                row.setInt("val_src_type",1);
            }
            if (2==row.getInt("val_src_type")) {
                if(row.notExistsOrIsEmpty("spl_std")) {
                    //报错
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                            messageHelper.get("column.val_src_type"), columnMapHelper.getColumnValueName("val_src_type", row.getInt("val_src_type")),
                            messageHelper.getColumn("spl_std"));
                    throw new BusinessException(errorMessage);
                }
                final DataRowImpl comParam = new DataRowImpl();
                comParam.setString("astdvalue", row.getString("spl_std"));
                comParam.setInt("acompvalue", 0);
                bsService.valueWithInStdRange(comParam);
            }
            if (row.notExistsOrIsEmpty("mdt_content")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("mdt_content")));
            }
        }
        event.setApplied(true);//设为true表示导入成功，否则系统会抛出导入失败错误
    }

    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        if("import".equals(importParams.getString("step"))) {
            final boolean isImport = "y".equals(importParams.getString("virtual_import"));
            if("qc_eam_cl_item".equals(importParams.getString("model_code")) ) {
                if (isImport) {
                    DataTable dataTable = result.getObject("result_data", DataTable.class);
                    String sql = "select seq from qc_eam_dt where org_code = :org_code and cl_code=:cl_code";
                    DataRow pa= DataRowImpl.create();
                    pa.setObject("org_code", importParams.getObject("org_code"));
                    pa.setObject("cl_code", importParams.getObject("cl_code"));
                    DataTable dtTable = masterDaoHelper.select(sql,pa);
                    List<DataRowImpl> dataRows = dataTable.getRows();
                    List<DataRowImpl> newListRow = new ArrayList<>(16);
                    final DataTable oldDataTable =  importParams.getObject("qc_eam_cl_item",DataTable.class);
                    AtomicInteger noRefCount = new AtomicInteger();
                    // Numbering continues from the number of cl_item rows in importParams. For
                    // example, with 4 existing items the first kept row gets sub_seq 5.
                    int subSeq = oldDataTable.size();
                    for(int j = 0 ; j < dataRows.size();j++) {
                        DataRowImpl impRow = dataRows.get(j);
                        if(impRow.notExistsOrIsEmpty("_error_message_")) {
                            if(impRow.existsAndNotEmpty("ext_ref_code")) {//有检验编码
                                DataRowImpl newRow = new DataRowImpl();
                                newRow.addAll(impRow);
                                subSeq++;
                                newRow.setObject("sub_seq",  subSeq);
                                newListRow.add(newRow);
                            }else if(impRow.notExistsOrIsEmpty("ext_ref_code")) {
                                noRefCount.set(noRefCount.get()+1);
                                //补充多行数据
                                if(dtTable.isNotEmpty()) {
                                    for(int k = 0;k<dtTable.size();k++) {
                                        DataRow dtRow = dtTable.get(k);
                                        DataRowImpl newRow = new DataRowImpl();
                                        newRow.addAll(impRow);
                                        // Fan-out adds k+1 each pass, so the numbers are not
                                        // consecutive. Starting at 5 with three details, the
                                        // copies get 6, 8 and 11.
                                        subSeq = subSeq + k + 1;
                                        newRow.setObject("sub_seq",  subSeq);
                                        newRow.setObject("seq",  dtRow.getObject("seq"));
                                        newListRow.add(newRow);
                                    }
                                }
                            }
                        }
                    }
                    // Error rows come first in the rebuilt result, followed by the new rows in the
                    // order they were built.
                    List<DataRowImpl> errListRow = dataRows.stream().filter(row->row.existsAndNotEmpty("_error_message_")).collect(Collectors.toList());
                    errListRow.addAll(newListRow);
                    dataTable.clearRows();
                    dataTable.addRows(errListRow);
                    result.setObject("result_data", dataTable);
                }
            }
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Writes an ims log row of type "m". Its log_data holds the whole update map, new values and
     * old_ values together, and it is keyed by the given code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String docCode) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", docCode);
        masterDaoHelper.insertImsLog(logParams);
    }
}
