/*
 * Defines the label print positions for a product. A header row is keyed by organisation, product
 * and version, and one child model holds detail rows with a rectangle's coordinates, a label genre
 * and a set/panel position. Detail rows arrive either by virtual import or by ordinary updates.
 * Both paths reject a rectangle whose max coordinate is not above its min, force pcs_pnl_pos to 0
 * for genre 1, and require a positive count for any other genre. After an import and after each
 * update, every genre 2 row must name a set_pnl_pos already used by a genre 1 row of the same
 * product version, so that check runs over the whole set rather than row by row.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * 标签产品定义-板件标签信息打印定义
 */
@DataModel(value = "pcb/pcbProdPosHd")
public class PcbProdPosHdModel extends MasterDataModel {

    /**
     * 构造函数
     */
    public PcbProdPosHdModel() {
        setModelCode("pcb_prod_pos_hd");

        // Every lookup is a left join, so a header row is still listed when its product,
        // organisation or user name row is missing; those columns then come back empty.
        setBaseSelectSql("select pcb_prod_pos_hd.*,\n" +
            "vi_pcb_prod.prod_name,vi_pcb_prod.prod_desc,vi_pcb_prod.mtrl_ptype,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from pcb_prod_pos_hd\n" +
            "left join vi_pcb_prod on vi_pcb_prod.org_code = pcb_prod_pos_hd.org_code  and vi_pcb_prod.prod_code = pcb_prod_pos_hd.prod_code\n" +
            "left join ims_org on pcb_prod_pos_hd.org_code = ims_org.org_code\n" +
            "left join vi_created_name on pcb_prod_pos_hd.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on pcb_prod_pos_hd.updated_by=vi_updated_name.user_code\n");

        // Relation rules checked on update for the three key columns; prod_code is registered with
        // a different flag mask from the other two.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
            CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_pcb_prod",
            CoreUtils.bitOr(521L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("prod_ver", "vi_pcb_prod_ver",
            CoreUtils.bitOr(9L)));

        // Child model for the detail rows; its select is filtered by :org_code, :prod_code and
        // :prod_ver, so those three named parameters must be bound for it to return rows.
        SubDataModel pcbProdPosDtModel = new SubDataModel("pcb_prod_pos_dt");
        pcbProdPosDtModel.setBaseSelectSql("select pcb_prod_pos_dt.*,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from pcb_prod_pos_dt\n" +
            "left join ims_org on pcb_prod_pos_dt.org_code = ims_org.org_code\n" +
            "left join vi_created_name on pcb_prod_pos_dt.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on pcb_prod_pos_dt.updated_by=vi_updated_name.user_code\n" +
            "where pcb_prod_pos_dt.org_code=:org_code and pcb_prod_pos_dt.prod_code=:prod_code and pcb_prod_pos_dt.prod_ver=:prod_ver");

        // New detail rows start as genre 1 at set_pnl_pos 1, which the pcs_pnl_pos rule below
        // treats as a product label whose count is forced to 0.
        pcbProdPosDtModel.setDefaultValueProvider(beingAddRow -> {
            beingAddRow.setInt("label_genre", 1);
            beingAddRow.setInt("set_pnl_pos", 1);
        });

        pcbProdPosDtModel.setUpdateWhereColumns("label_genre", "set_pnl_pos", "pcs_pnl_pos", "x_min_coord",
            "y_min_coord", "x_max_coord", "y_max_coord");

        // seq is filled automatically, with 1 as the base number.
        pcbProdPosDtModel.setAutoIncColumnCode("seq");
        pcbProdPosDtModel.setAutoIncBaseNum(1);
        this.add(pcbProdPosDtModel);

    }

    /**
     * beforeVirtualImportRow
     * <p>
     * 对当前需要导入的数据行执行基础校验及坐标、标签属性校验。
     *
     * @param impEventObject impEventObject
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject impEventObject) {
        // The inherited handling and checkVirtualImportRow run first; the checks below then throw
        // on the first rule the current row breaks.
        super.beforeVirtualImportRow(impEventObject);

        checkVirtualImportRow(impEventObject);

        DataRow importRow = impEventObject.getCurrentRow();
        BigDecimal xMinCoord = importRow.getNumeric("x_min_coord");
        BigDecimal yMinCoord = importRow.getNumeric("y_min_coord");

        BigDecimal xMaxCoord = importRow.getNumeric("x_max_coord");
        BigDecimal yMaxCoord = importRow.getNumeric("y_max_coord");

        // lessEqual rejects zero-width boxes as well as inverted ones: with x_min 10, an x_max of
        // 10 fails, and so does an x_max of 5.
        if (NumberUtils.lessEqual(xMaxCoord, xMinCoord)) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0085"));
        }
        if (NumberUtils.lessEqual(yMaxCoord, yMinCoord)) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0086"));
        }

        //如果标签属性为产品标签，那么直接设置板件中拼板数量为0
        if(importRow.getInt("label_genre") == 1){
            // Genre 1 rows carry no position count, so any imported value is overwritten with 0
            // instead of being validated.
            importRow.setInt("pcs_pnl_pos", 0);
        } else {
            // Any other genre needs a count above zero; for example, genre 2 with pcs_pnl_pos 0
            // raises the error that names the genre value and the pcs_pnl_pos column.
            if(NumberUtils.lessEqual(importRow.getNumeric("pcs_pnl_pos"), 0)){
                DataRow where = new DataRowImpl().setInt("label_genre", importRow.getInt("label_genre"));
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0087",
                    checkHelper.getColumnNameAndValue(where, "label_genre"), messageHelper.getColumn("pcs_pnl_pos")));
            }
        }

        // Reached only when no check threw, so a rejected row is never marked as applied.
        impEventObject.setApplied(true);
    }

    /**
     * afterImport
     * <p>
     * 用于导入数据后对结果的校验
     * 主要导入excel和gridData同时导入时用
     * 此处检验主要是避免出现拼板位置，却找不到对应的板件位置的情况
     * @param importParams importParams
     * @param result result
     */
    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        super.afterImport(importParams, result);
        // Cross-row checks run only for the import step of a virtual import into the detail model;
        // every other import goes straight to rebuilding the result.
        if("import".equals(importParams.getString("step")) && "pcb_prod_pos_dt".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))){
            DataTable excelDataTable =  result.getObject("result_data", DataTable.class);
            // Holds the set_pnl_pos values owned by genre 1 rows, taken from error-free Excel rows
            // and from the grid rows sent with the request, so a genre 2 row may refer to either
            // source.
            Set<Integer> labelGenreSet = new HashSet<>(16);
            for(DataRowImpl row : excelDataTable.getRows()){
                // Rows that already hold an error message are left as they are and add no
                // positions to the set.
                if(!row.getString("_error_message_").isEmpty()) continue;
                BigDecimal xMinCoord = row.getNumeric("x_min_coord");
                BigDecimal yMinCoord = row.getNumeric("y_min_coord");

                BigDecimal xMaxCoord = row.getNumeric("x_max_coord");
                BigDecimal yMaxCoord = row.getNumeric("y_max_coord");
                // Here failures are written onto the row instead of thrown, so the rest of the
                // file is still checked and reported in one pass.
                if (NumberUtils.lessEqual(xMaxCoord, xMinCoord)) {
                    row.setString("_error_message_", messageHelper.getAsFormat("pcb.msg.0085"));
                    continue;
                }
                if (NumberUtils.lessEqual(yMaxCoord, yMinCoord)) {
                    row.setString("_error_message_", messageHelper.getAsFormat("pcb.msg.0086"));
                    continue;
                }

                int labelGenre = row.getInt("label_genre");
                int setPnlPos = row.getInt("set_pnl_pos");

                if (labelGenre == 1) {
                    labelGenreSet.add(setPnlPos);
                }
            }

            // Grid rows are not checked for coordinates here; only their genre 1 positions are
            // added to the set.
            if(importParams.exists("pcb_prod_pos_dt")){
                DataTable gridDataTable = (DataTable)importParams.getObject("pcb_prod_pos_dt");
                for(DataRowImpl row : gridDataTable.getRows()){
                    int labelGenre = row.getInt("label_genre");
                    int setPnlPos = row.getInt("set_pnl_pos");
                    //如果标签属性为产品标签，那么记录其板件位置
                    if (labelGenre == 1) {
                        labelGenreSet.add(setPnlPos);
                    }
                }
            }

            // Second pass: an error-free genre 2 row whose set_pnl_pos is not in the set is given
            // an undefined-value message. For example, genre 1 rows at positions 1 and 2 leave a
            // genre 2 row at position 3 flagged.
            for(DataRow row : excelDataTable.getRows()){
                if(!row.getString("_error_message_").isEmpty()) continue;
                int labelGenre = row.getInt("label_genre");
                int setPnlPos = row.getInt("set_pnl_pos");

                if (labelGenre == 2) {
                    if(!labelGenreSet.contains(setPnlPos)){
                        row.setString("_error_message_", checkHelper.getColumnUndefinedMsg(row, "set_pnl_pos"));
                    }

                }
            }


        }
        // Runs on every path, after any error messages set above.
        importHelper.rebuildResult(importParams, result);
    }

    /**
     * beforeUpdateRow
     * <p>
     * 在dao的beforeUpdateRow事件中使用。
     *
     * @param event event
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The three flags come from the event's type string, and each branch below is chosen by
        // comparing the event's model by identity with this header model or with its detail child.
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        String updateType = event.getUpdateType();
        boolean isUpdate = "update".equals(updateType);
        boolean isInsert = "insert".equals(updateType);
        boolean isDelete = "delete".equals(updateType);

        if (event.getModel() == this) {
            if (isDelete) {
                // A header delete is refused while a valid header row with the same organisation,
                // product and version is found; the keys are read through the OrOld helpers.
                DataRow where = new DataRowImpl();
                where.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                where.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                where.setString("prod_ver", DataRowUtils.getStringOrOld(currentRow, "prod_ver"));
                where.setString("is_valid", "y");
                String sql = "select 1 from pcb_prod_pos_hd\n" +
                    "where org_code=:org_code and prod_code=:prod_code and prod_ver=:prod_ver and is_valid=:is_valid";
                if (masterDaoHelper.hasData(sql, where)) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0082", checkHelper.getColumnNameAndValue(where, "org_code", "prod_code", "prod_ver")));
                }
            }
        }

        if (event.getModel() == getModel("pcb_prod_pos_dt")) {
            if (isInsert) {
                // Only detail rows carrying _import_type_ have their parent header checked with
                // checkData against the three key values before insert.
                if (event.getCurrentRow().exists("_import_type_")) {
                    DataRow where = new DataRowImpl();
                    where.setString("org_code", currentRow.getString("org_code"));
                    where.setString("prod_code", currentRow.getString("prod_code"));
                    where.setString("prod_ver", currentRow.getString("prod_ver"));
                    checkHelper.checkData("pcb_prod_pos_hd", where, CoreUtils.bitOr(1L));

                }
            }

            if (isUpdate || isInsert) {

                // An update row may hold only the changed columns, so unchanged coordinates come
                // from the old values before comparing. For example, changing only x_max to 4
                // while the old x_min is 5 is rejected.
                BigDecimal xMinCoord = DataRowUtils.getNumericOrOld(currentRow, "x_min_coord");
                BigDecimal yMinCoord = DataRowUtils.getNumericOrOld(currentRow, "y_min_coord");

                BigDecimal xMaxCoord = DataRowUtils.getNumericOrOld(currentRow, "x_max_coord");
                BigDecimal yMaxCoord = DataRowUtils.getNumericOrOld(currentRow, "y_max_coord");

                if (NumberUtils.lessEqual(xMaxCoord, xMinCoord)) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0085"));
                }
                if (NumberUtils.lessEqual(yMaxCoord, yMinCoord)) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0086"));
                }

                // The same key row is reused for both lookups; after the first block it also
                // carries the min coordinates, which the second query does not reference.
                DataRow where = new DataRowImpl();
                where.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                where.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                where.setString("prod_ver", DataRowUtils.getStringOrOld(currentRow, "prod_ver"));

                // Runs only when a min coordinate is part of the change: another detail row of the
                // same product version with the same (x_min, y_min) corner causes a rejection.
                if(currentRow.exists("x_min_coord") || currentRow.exists("y_min_coord")){
                    where.setNumeric("x_min_coord", xMinCoord);
                    where.setNumeric("y_min_coord", yMinCoord);
                    String sql = "select 1 from pcb_prod_pos_dt\n" +
                            "where org_code=:org_code\n" +
                            "and prod_code=:prod_code\n" +
                            "and prod_ver=:prod_ver\n" +
                            "and x_min_coord=:x_min_coord\n" +
                            "and y_min_coord=:y_min_coord";

                    if (masterDaoHelper.hasData(sql, where)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(where,
                                "x_min_coord", "y_min_coord"));
                    }
                }

                // The same rule applied to the opposite corner, (x_max, y_max).
                if(currentRow.exists("x_max_coord") || currentRow.exists("y_max_coord")){
                    where.setNumeric("x_max_coord", xMaxCoord);
                    where.setNumeric("y_max_coord", yMaxCoord);
                    String sql = "select 1 from pcb_prod_pos_dt\n" +
                            "where org_code=:org_code\n" +
                            "and prod_code=:prod_code\n" +
                            "and prod_ver=:prod_ver\n" +
                            "and x_max_coord=:x_max_coord\n" +
                            "and y_max_coord=:y_max_coord";

                    if (masterDaoHelper.hasData(sql, where)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(where,
                            "x_max_coord", "y_max_coord"));
                    }
                }
                // The genre rule applies only when pcs_pnl_pos is part of the change. The genre
                // itself may come from the old value, so switching a row to genre 1 without
                // sending pcs_pnl_pos leaves the stored count as it is.
                if(currentRow.exists("pcs_pnl_pos")){
                    //如果标签属性为产品标签，那么直接设置板件中拼板数量为0
                    if(DataRowUtils.getIntOrOld(currentRow, "label_genre") == 1){
                        currentRow.setInt("pcs_pnl_pos", 0);
                    } else {
                        if(NumberUtils.lessEqual(currentRow.getNumeric("pcs_pnl_pos"), 0)){
                            DataRow where1 = new DataRowImpl().setInt("label_genre", DataRowUtils.getIntOrOld(currentRow, "label_genre"));
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0087",
                                checkHelper.getColumnNameAndValue(where1, "label_genre"), messageHelper.getColumn("pcs_pnl_pos")));
                        }
                    }
                }
            }
        }
    }

    /**
     * afterUpdate
     * <p>
     * 在dao的afterUpdate事件中使用。
     * 提交完成后校验每个拼板位置都有对应的板件位置。
     *
     * @param dataTable dataTable
     * @param result result
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        super.afterUpdate(dataTable, result);
        // key_values is read by the same index as dataTable, so it must hold one key row per saved
        // row, in the same order.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow kayDr = result.getObject("key_values", DataTable.class).get(i);
            String sql = "select label_genre,set_pnl_pos \n" +
                    "from pcb_prod_pos_dt\n" +
                    "where org_code=:org_code\n" +
                    "and prod_code=:prod_code\n" +
                    "and prod_ver=:prod_ver\n";
            // kayDr supplies org_code, prod_code and prod_ver as the named parameters, so all
            // detail rows of that product version are reloaded and checked together.
            DataTable pcbProdPosDt = masterDaoHelper.select(sql,kayDr);
            // Positions used by genre 1 rows; the second loop throws on the first genre 2 row
            // whose set_pnl_pos is not among them.
            Set<Integer> labelGenreSetSet = new HashSet<>(16);
            for(DataRow row : pcbProdPosDt.getRows()){
                int labelGenre = row.getInt("label_genre");
                int setPnlPos = row.getInt("set_pnl_pos");
                if(labelGenre == 1){
                    labelGenreSetSet.add(setPnlPos);
                }
            }
            for(DataRow row : pcbProdPosDt.getRows()){
                int labelGenre = row.getInt("label_genre");
                int setPnlPos = row.getInt("set_pnl_pos");
                if (labelGenre == 2) {
                    if(!labelGenreSetSet.contains(setPnlPos))
                        throw new BusinessException(checkHelper.getColumnUndefinedMsg(row, "set_pnl_pos"));
                }
            }
        }
    }
}
