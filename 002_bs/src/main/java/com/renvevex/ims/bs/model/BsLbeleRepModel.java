/*
 * Keeps header rows of bs_lbele_rep and their detail rows in bs_lbele_rep_dt, and enforces the
 * rules those detail rows must keep. Each detail row has an order (rep_ord), a start position
 * (rep_bpos), a length (rep_rag) and an element character (ele_char). beforeUpdateRow and
 * beforeVirtualImportRow check each row's own fields through checkRepBposAndRepRag. afterUpdateRow
 * then compares a saved detail row with the other rows of the same org_code and lbrep_code and
 * throws BusinessException on a conflict. afterImport runs the same cross-row rules over staged
 * virtual-import rows, but it writes _error_message_ into them instead of throwing.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsCodeHdInternalService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under the key bs/bsLbeleRep, and plugs its checks in by overriding the
 * MasterDataModel hooks below.
 */
@DataModel("bs/bsLbeleRep")
public class BsLbeleRepModel extends MasterDataModel {

    @Autowired
    private BsCodeHdInternalService bsCodeHdInternalService;

    @Autowired
    private BsService bsService;

    /**
     * Everything is configured here, including one sub model named bs_lbele_rep_dt. The other
     * methods find that sub model with getModel("bs_lbele_rep_dt"), so the name must stay
     * identical in all places.
     */
    public BsLbeleRepModel() {
        setModelCode("bs_lbele_rep");
        // Left joins keep header rows that have no matching org, element or user, with null names.
        // bs_lbele is matched on both lbele_code and org_code, so an element code only resolves
        // within its own org.
        setBaseSelectSql("select bs_lbele_rep.*,\n" +
                "ims_org.org_name,\n" +
                "bs_lbele.lbele_name,bs_lbele.lbele_fdtype,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_lbele_rep\n" +
                "left join ims_org on bs_lbele_rep.org_code = ims_org.org_code\n" +
                "left join bs_lbele on bs_lbele_rep.lbele_code = bs_lbele.lbele_code\n" +
                " and bs_lbele_rep.org_code = bs_lbele.org_code\n" +
                "left join vi_created_name on bs_lbele_rep.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_lbele_rep.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider(values -> values.setString("is_valid", "y"));

        // org_code must relate to ims_org and lbele_code to bs_lbele, each under the flag set
        // built by OR-ing 1 and 8.
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(
                new Object[]{1L, 8L})));
        addVerificationRule(new UpdateRelationVerificationRule(
                "lbele_code", "bs_lbele", CoreUtils.bitOr(
                new Object[]{1L, 8L})));
        // Deleting a header is verified against references in bs_lbrule_dt.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lbrule_dt"));

        SubDataModel bsLbeleRepDtModel = new SubDataModel("bs_lbele_rep_dt");
        // Both named parameters come from the header, so detail rows load per header and per org.
        bsLbeleRepDtModel.setBaseSelectSql("select bs_lbele_rep_dt.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_lbele_rep_dt\n" +
                "left join vi_created_name on bs_lbele_rep_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_lbele_rep_dt.updated_by=vi_updated_name.user_code\n" +
                "where bs_lbele_rep_dt.lbrep_code=:lbrep_code\n" +
                "and bs_lbele_rep_dt.org_code=:org_code");
        bsLbeleRepDtModel.setUpdateWhereColumns(new String[]{"rep_ord", "rep_rag", "rep_bpos", "ele_char", "rep_ele_char"});
        // A new detail row defaults to order 0, and checkRepBposAndRepRag requires order-0 rows to
        // keep rep_bpos and rep_rag at 0.
        bsLbeleRepDtModel.setDefaultValueProvider(values -> values.setInt("rep_ord", 0));
        // These rules allow anything from 0 to INT_MAX_VALUE, so order-0 rows can pass. The
        // stricter lower bound of 1 for orders 1 and 2 is applied in checkRepBposAndRepRag.
        bsLbeleRepDtModel.addVerificationRule(new UpdateNumberVerificationRule("rep_bpos", 32768L,
                new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        bsLbeleRepDtModel.addVerificationRule(new UpdateNumberVerificationRule("rep_rag", 32768L,
                new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        // seq is numbered from 1. The cross-row checks use it to skip the row being checked and to
        // name the conflicting row in message bs.msg.0080.
        bsLbeleRepDtModel.setAutoIncColumnCode("seq");
        bsLbeleRepDtModel.setAutoIncBaseNum(1);
        add(bsLbeleRepDtModel);
    }

    /**
     * Acts only on the import step of a virtual import into the detail model. Conflicts are
     * recorded on the staged rows rather than thrown, so every row can be reported at once.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step")) && "bs_lbele_rep_dt".equals(importParams.getString("model_code"))) {
            if ("y".equals(importParams.getString("virtual_import"))) {
                // resultData holds the staged rows. dataTable is the bs_lbele_rep_dt entry passed
                // in importParams, compared against as already-present rows. When that entry is
                // absent it stays empty and its loops do nothing.
                DataTable resultData = result.getObject("result_data", DataTable.class);
                DataTable dataTable = new DataTable();
                if (importParams.exists("bs_lbele_rep_dt")){
                    dataTable = importParams.getObject("bs_lbele_rep_dt", DataTable.class);
                }
                for (int i = 0; i < resultData.size(); i++) {
                    DataRow dataRow = resultData.get(i);
                    // Only staged rows still free of errors are checked. Rows already rejected,
                    // for example by beforeVirtualImportRow, are not checked again.
                    if (dataRow.existsAndIsEmpty("_error_message_")) {
                        // Any dataTable row with order 0 and an empty ele_char marks the current
                        // row with bs.msg.0079. When several rows match, the last one's
                        // rep_ele_char ends up in the message.
                        for(int dtIter = 0;dtIter < dataTable.size(); dtIter++){
                          DataRow row = dataTable.get(dtIter);
                            if (row.getInt("rep_ord") == 0 && row.existsAndIsEmpty("ele_char")) {
                                String errorMessage = messageHelper.getAsFormat("bs.msg.0079", row.getString("rep_ele_char"));
                                dataRow.setString("_error_message_",errorMessage);
                            }
                        }

                        // Marks other error-free staged rows that have order 0 and an empty
                        // ele_char, whatever the current row's order. The first term also catches
                        // row i itself, but only when dataTable is non-empty. Example with
                        // dataTable empty and staged rows 0 and 1 both order 0 with empty
                        // ele_char: at i=0 row 1 is marked, and at i=1 it is skipped, so row 0
                        // passes.
                        List<DataRowImpl> rows = resultData.getRows();
                        for(int dtIter = 0;dtIter < rows.size(); dtIter++) {
                            DataRow row = rows.get(dtIter);
                            if (row.existsAndIsEmpty("_error_message_")) {
                                boolean judge = dataTable.size() > 0 && row.getInt("rep_ord") == 0 && row.existsAndIsEmpty("ele_char");
                                judge = judge || i != dtIter && row.getInt("rep_ord") == 0 && row.existsAndIsEmpty("ele_char");
                                if (judge) {
                                    String errorMessage = messageHelper.getAsFormat("bs.msg.0079", row.getString("rep_ele_char"));
                                    row.setString("_error_message_",errorMessage);
                                }
                            }
                        }

                        // 同一替换顺序、同一要素字符下，起始位置与长度所占区间不能重叠
                        int minNum = dataRow.getInt("rep_bpos");
                        // The span is inclusive, from rep_bpos to rep_bpos + rep_rag - 1. For
                        // example, rep_bpos 3 and rep_rag 4 cover positions 3 to 6.
                        int maxNum = minNum  - 1 + dataRow.getInt("rep_rag");
                        // Spans are compared only among rows of the same order, 1 or 2. Order-0
                        // rows have no span. If the current row's ele_char is null, it is compared
                        // with every row of that order, whatever their ele_char.
                        if (dataRow.getInt("rep_ord") == 1) {
                            // A clash with a dataTable row marks the current row, and the message
                            // carries the other row's seq.
                            for (int dtIter = 0; dtIter < dataTable.size(); dtIter++) {
                                DataRow row = dataTable.get(dtIter);
                                boolean judge =  row.getInt("rep_ord") == 1
                                        && (dataRow.isNull("ele_char") || dataRow.getString("ele_char")
                                        .equals(row.getString("ele_char")));
                                if (judge) {
                                    int oldMin = row.getInt("rep_bpos");
                                    int oldMax = oldMin - 1 + row.getInt("rep_rag");
                                    // Two inclusive spans overlap when each starts no later than
                                    // the other ends. Span 3..6 against 6..7 gives 3 <= 7 and 6 >=
                                    // 6, so they clash. Against 7..8, the test 6 >= 7 fails, so
                                    // they do not.
                                    if (minNum <= oldMax && maxNum >= oldMin) {
                                        String errorMessage = messageHelper.getAsFormat("bs.msg.0080", row.getString("seq"));
                                        dataRow.setString("_error_message_",errorMessage);
                                    }
                                }
                            }

                            // A clash between staged rows marks the other row, not row i. Because
                            // rows are visited in order, the earlier of two clashing rows stays
                            // clean. The message carries the marked row's own seq.
                            for(int dtIter = 0;dtIter < rows.size(); dtIter++) {
                                DataRow row = rows.get(dtIter);
                                if (row.existsAndIsEmpty("_error_message_")) {
                                    boolean judge = i != dtIter && row.getInt("rep_ord") == 1
                                            && (dataRow.isNull("ele_char") || dataRow.getString("ele_char")
                                            .equals(row.getString("ele_char")));
                                    if (judge) {
                                        int oldMin = row.getInt("rep_bpos");
                                        int oldMax = oldMin - 1 + row.getInt("rep_rag");
                                        if (minNum <= oldMax && maxNum >= oldMin) {
                                            String errorMessage = messageHelper.getAsFormat("bs.msg.0080", row.getString("seq"));
                                            row.setString("_error_message_",errorMessage);
                                        }
                                    }
                                }
                            }

                        }else if (dataRow.getInt("rep_ord") == 2) {
                            // Same two passes as for order 1, applied to order 2 only. A row of
                            // order 1 and a row of order 2 are never compared, so their spans may
                            // overlap.
                            for (int dtIter = 0; dtIter < dataTable.size(); dtIter++) {
                                DataRow row = dataTable.get(dtIter);
                                boolean judge =  row.getInt("rep_ord") == 2
                                        && (dataRow.isNull("ele_char") || dataRow.getString("ele_char")
                                        .equals(row.getString("ele_char")));
                                if (judge) {
                                    int oldMin = row.getInt("rep_bpos");
                                    int oldMax = oldMin - 1 + row.getInt("rep_rag");
                                    if (minNum <= oldMax && maxNum >= oldMin) {
                                        String errorMessage = messageHelper.getAsFormat("bs.msg.0080", row.getString("seq"));
                                        dataRow.setString("_error_message_",errorMessage);
                                    }
                                }
                            }

                            for(int dtIter = 0;dtIter < rows.size(); dtIter++) {
                                DataRow row = rows.get(dtIter);
                                if (row.existsAndIsEmpty("_error_message_")) {
                                    boolean judge = i != dtIter && row.getInt("rep_ord") == 2
                                            && (dataRow.isNull("ele_char") || dataRow.getString("ele_char")
                                            .equals(row.getString("ele_char")));
                                    if (judge) {
                                        int oldMin = row.getInt("rep_bpos");
                                        int oldMax = oldMin - 1 + row.getInt("rep_rag");
                                        if (minNum <= oldMax && maxNum >= oldMin) {
                                            String errorMessage = messageHelper.getAsFormat("bs.msg.0080", row.getString("seq"));
                                            row.setString("_error_message_",errorMessage);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // Called once, after every staged row has been checked, so the rebuilt result
                // reflects all error messages set above.
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * Runs per staged row before afterImport. The ImportRowEventObject is passed straight into
     * checkRepBposAndRepRag, which takes an UpdateRowEventObject, so the same single-row field
     * checks apply to imports as to saves.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        checkRepBposAndRepRag(event);
        //表示此行数据已被虚拟导入处理
        event.setApplied(true);
    }

    /**
     * super runs first. Then, for detail rows only, the saved row is checked against the stored
     * rows of its header group, and the first conflict found aborts the save with
     * BusinessException.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);
        if (event.getModel() == getModel("bs_lbele_rep_dt")) {
            DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType())) {
                // The query binds org_code, lbrep_code and seq from the new row. The inserted row
                // is left out by its seq, so it is never compared with itself.
                String selectSql = "select * from " + event.getModel().getTableName()
                                   + " where org_code=:org_code and lbrep_code=:lbrep_code and seq !=:seq";

                DataTable dataTable = masterDaoHelper.select(selectSql, dataRow);
                // With no other rows in the group, there is nothing to conflict with.
                if(dataTable.isEmpty()){
                    return;
                }
                List<DataRowImpl> rows = dataTable.getRows();
                // If any other row has order 0 and an empty ele_char, the insert is refused,
                // whatever the new row's order.
                for (DataRowImpl row: rows) {
                    if(row.getInt("rep_ord") == 0 && row.existsAndIsEmpty("ele_char")){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0079", row.getString("rep_ele_char")));
                    }
                }

                // 同一替换顺序、同一要素字符下，起始位置与长度所占区间不能重叠
                int minNum = dataRow.getInt("rep_bpos");
                // Same inclusive span as in afterImport. For example, rep_bpos 5 and rep_rag 1
                // give the single position 5.
                int maxNum = minNum  - 1 + dataRow.getInt("rep_rag");
                // Only the first overlapping row is reported, because the throw ends the loop.
                if (dataRow.getInt("rep_ord") == 1) {
                    for (DataRowImpl row: rows) {
                        boolean judge = row.getInt("rep_ord") == 1
                                && dataRow.getInt("seq") != row.getInt("seq")
                                && (dataRow.isNull("ele_char") || dataRow.getString("ele_char")
                                .equals(row.getString("ele_char")));
                        if (judge) {
                            int oldMin = row.getInt("rep_bpos");
                            int oldMax = oldMin - 1 + row.getInt("rep_rag");
                            if (minNum <= oldMax && maxNum >= oldMin) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0080",row.getInt("seq")));

                            }
                        }
                    }
                } else if (dataRow.getInt("rep_ord") == 2) {
                    for (DataRowImpl row: rows) {
                        boolean judge = row.getInt("rep_ord") == 2
                                && dataRow.getInt("seq") != row.getInt("seq")
                                && (dataRow.isNull("ele_char") || dataRow.getString("ele_char").equals(row.getString("ele_char")));
                        if (judge) {
                            int oldMin = row.getInt("rep_bpos");
                            int oldMax = oldMin - 1 + row.getInt("rep_rag");
                            if (minNum <= oldMax && maxNum >= oldMin) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0080",row.getInt("seq")));

                            }
                        }
                    }
                }
            }else if ("update".equals(event.getUpdateType())) {
                // Unlike the insert branch, all rows of the group are fetched, including the
                // updated one. Keys are bound through a separate params row filled by
                // DataRowUtils.getStringOrOld, and the updated row is skipped by seq in the loops
                // below.
                String selectSql = "select * from " + event.getModel().getTableName()
                                   + " where org_code=:org_code and lbrep_code=:lbrep_code";
                DataRow params = DataRowImpl.create();
                params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                params.setString("lbrep_code", DataRowUtils.getStringOrOld(dataRow, "lbrep_code"));
                DataTable dataTable = masterDaoHelper.select(selectSql, params);
                if(dataTable.isEmpty()){
                    return;
                }
                List<DataRowImpl> rows = dataTable.getRows();
                // An order-0 row with an empty ele_char blocks the update only when it is a
                // different row. The updated row may itself be such a row.
                for (DataRowImpl row: rows) {
                    if(DataRowUtils.getLongOrOld(dataRow,"seq") != row.getLong("seq")
                            && row.getInt("rep_ord") == 0 && row.existsAndIsEmpty("ele_char")){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0079", row.getString("rep_ele_char")));
                    }
                }

                // 同一替换顺序、同一要素字符下，起始位置与长度所占区间不能重叠
                int minNum = DataRowUtils.getIntOrOld(dataRow,"rep_bpos");
                // Start, length and order are all read through getIntOrOld, matching how the group
                // keys were read.
                int maxNum = minNum  - 1 + DataRowUtils.getIntOrOld(dataRow,"rep_rag");
                if (DataRowUtils.getIntOrOld(dataRow,"rep_ord") == 1) {
                    for(DataRowImpl row: rows){
                        boolean judge = row.getInt("rep_ord") == 1
                                && DataRowUtils.getLongOrOld(dataRow,"seq") != row.getLong("seq")
                                && (DataRowUtils.getStringOrOld(dataRow,"ele_char")==null || DataRowUtils.getStringOrOld(dataRow,"ele_char")
                                .equals(row.getString("ele_char")));
                        if (judge) {
                            int oldMin = row.getInt("rep_bpos");
                            int oldMax = oldMin - 1 + row.getInt("rep_rag");
                            if (minNum <= oldMax && maxNum >= oldMin) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0080",row.getLong("seq")));
                            }
                        }
                    }
                } else if (DataRowUtils.getIntOrOld(dataRow,"rep_ord") == 2) {
                    for(DataRowImpl row: rows){
                        boolean judge = row.getInt("rep_ord") == 2
                                && DataRowUtils.getLongOrOld(dataRow,"seq") != row.getLong("seq")
                                && (DataRowUtils.getStringOrOld(dataRow,"ele_char")==null || DataRowUtils.getStringOrOld(dataRow,"ele_char")
                                    .equals(row.getString("ele_char")));
                        if (judge) {
                            int oldMin = row.getInt("rep_bpos");
                            int oldMax = oldMin - 1 + row.getInt("rep_rag");
                            if (minNum <= oldMax && maxNum >= oldMin) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0080",row.getLong("seq")));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * super runs first, then the per-row field checks, before the row is written. Cross-row checks
     * are left to afterUpdateRow.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        checkRepBposAndRepRag(event);

    }

    /**
     * Acts only on detail rows and reads nothing from the database. Its checks look only at the
     * event's current row.
     */
    private void checkRepBposAndRepRag(UpdateRowEventObject event){
        if (event.getModel() == getModel("bs_lbele_rep_dt")) {
            DataRow currentRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType())) {
                // Orders 1 and 2 need a start and a length of at least 1. A lower value is passed
                // to checkHelper.checkNumberDataRow with the flag 33281. Rows with any order other
                // than 0, 1 or 2 skip both branches.
                if (1 == currentRow.getInt("rep_ord") || 2 == currentRow.getInt("rep_ord")) {
                    if (currentRow.getInt("rep_bpos") < 1) {
                        checkHelper.checkNumberDataRow(currentRow, "rep_bpos", 33281L);
                    }
                    if (currentRow.getInt("rep_rag") < 1) {
                        checkHelper.checkNumberDataRow(currentRow, "rep_rag", 33281L);
                    }

                } else if (0 == currentRow.getInt("rep_ord")) {
                    // An order-0 row must keep both rep_bpos and rep_rag at 0. The error message
                    // names the column through messageHelper.getColumn.
                    if (currentRow.getInt("rep_bpos") != 0) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.1162", messageHelper.getColumn("rep_bpos")));
                    }
                    if (currentRow.getInt("rep_rag") != 0) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.1162", messageHelper.getColumn("rep_rag")));
                    }
                }
                //校验要素字符长度是否超过替换长度
                if(currentRow.isNotNull("ele_char") && currentRow.getInt("rep_rag") > 0 && currentRow.getString("ele_char").length() > currentRow.getInt("rep_rag")){
                    // Thrown when ele_char is longer than a positive rep_rag, for example "ABCD"
                    // with rep_rag 3. With rep_rag 0, as order 0 requires, the length is not
                    // checked.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0070",currentRow.getString("ele_char"), currentRow.getInt("rep_rag")));
                }

            } else if ("update".equals(event.getUpdateType())) {

                // The range checks run only when the update itself carries a non-null rep_ord of 1
                // or 2 together with rep_bpos. An update that sends rep_bpos or rep_rag without
                // rep_ord skips them here. rep_rag is checked only if it is sent.
                if (currentRow.existsAndNotNull("rep_ord")
                        && (1 == currentRow.getInt("rep_ord") || 2 == currentRow.getInt("rep_ord"))
                        && currentRow.exists("rep_bpos")) {
                    if (currentRow.getInt("rep_bpos") < 1) {
                        checkHelper.checkNumberDataRow(currentRow, "rep_bpos", 33281L);
                    }
                    if (currentRow.exists("rep_rag") && currentRow.getInt("rep_rag") < 1) {
                        checkHelper.checkNumberDataRow(currentRow, "rep_rag", 33281L);
                    }
                }

                // 如果替换长度现在存在，则按照现在的值，如果不存在，则按照修改之前的数据值
                int repRag = currentRow.exists("rep_rag") ? currentRow.getInt("rep_rag") : currentRow.getInt("old_rep_rag");
                // The length check runs only when the update sends a non-null ele_char. For
                // example, changing only rep_rag to 2 while the stored ele_char is "ABC" is not
                // checked here.
                if(currentRow.existsAndNotNull("ele_char") && repRag > 0 && currentRow.getString("ele_char").length() > repRag){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0070",currentRow.getString("ele_char"),repRag));
                }
            }
        }
    }

}
