/*
 * Configures the complex-material header data model over bs_complex_mtrl_hd, with a
 * bs_complex_mtrl detail sub-model, and enforces the pairing rules between a header's
 * complex_mtrl_code/complex_prod_code and each detail row's mtrl_code/prod_code. The constructor
 * registers the SQL, the defaults and the field rules. beforeUpdateRow guards the header pair
 * itself. afterUpdateRow reloads the stored detail rows through queryBsComplexMtrlByHdPrimary and
 * runs checkSubRows, and afterImport reuses checkSingleSubRow for virtually imported detail rows.
 * Every check reports failure by throwing BusinessException.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.ObjectUtils;

/**
 * 主数据：复合物料主表model对象.
 */
@DataModel("bs/bsComplexMtrlHd")
public class BsComplexMtrlHdModel extends MasterDataModel {

    public BsComplexMtrlHdModel() {
        setModelCode("bs_complex_mtrl_hd");

        // Joins bs_mtrl twice under different aliases: am resolves complex_mtrl_code into
        // complex_mtrl_name, complex_mtrl_desc and mtrl_spcl, and bm resolves complex_prod_code
        // into complex_prod_name and complex_prod_desc. Both joins also match on org_code, so a
        // code that belongs to another organisation yields null names.
        setBaseSelectSql("select bs_complex_mtrl_hd.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "am.mtrl_name complex_mtrl_name,am.mtrl_desc complex_mtrl_desc,am.mtrl_spcl, \n" +
                "bm.mtrl_name complex_prod_name,bm.mtrl_desc complex_prod_desc\n" +
                "from bs_complex_mtrl_hd\n" +
                "left join ims_org on bs_complex_mtrl_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_complex_mtrl_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_complex_mtrl_hd.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl am on bs_complex_mtrl_hd.complex_mtrl_code=am.mtrl_code and bs_complex_mtrl_hd.org_code=am.org_code \n" +
                "left join bs_mtrl bm on bs_complex_mtrl_hd.complex_prod_code=bm.mtrl_code and bs_complex_mtrl_hd.org_code=bm.org_code \n");

        // New header rows start valid and with is_only_pcb = n, which afterUpdateRow treats as
        // needing at least two detail rows.
        setDefaultValueProvider(row -> {
            row.setString("is_valid", "y");
            row.setString("is_only_pcb", "n");
        });

        setUpdateWhereColumns("complex_prod_code", "is_only_pcb");
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // One mapping instance is shared by the bs_mtrl and vi_bs_prod relation rules below; it
        // pairs mtrl_code with complex_mtrl_code and prod_code with complex_prod_code.
        DataRowImpl sameValueColumnMap = new DataRowImpl();
        sameValueColumnMap.put("mtrl_code", "complex_mtrl_code");
        sameValueColumnMap.put("prod_code", "complex_prod_code");
        addVerificationRule(new UpdateRelationVerificationRule("complex_mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L), sameValueColumnMap));

        // complex_prod_code is validated against vi_bs_prod, while the header select above reads
        // its display name from bs_mtrl.
        addVerificationRule(new UpdateRelationVerificationRule("complex_prod_code", "vi_bs_prod",
                CoreUtils.bitOr(9L), sameValueColumnMap));

        SubDataModel bsComplexMtrlModel =
                new SubDataModel("bs_complex_mtrl");
        // Detail rows are loaded per header through the :org_code and :complex_mtrl_code
        // parameters. mtrl_code is resolved against bs_mtrl and prod_code against vi_bs_prod, both
        // within the same organisation.
        bsComplexMtrlModel.setBaseSelectSql("select bs_complex_mtrl.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "am.mtrl_name,am.mtrl_desc,am.mtrl_spcl,bp.prod_name,bp.prod_desc\n" +
                "from bs_complex_mtrl\n" +
                "left join ims_org on bs_complex_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_complex_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_complex_mtrl.updated_by=vi_updated_name.user_code\n" +
                "left join bs_complex_mtrl_hd hd on hd.org_code=bs_complex_mtrl.org_code and hd.complex_mtrl_code=bs_complex_mtrl.complex_mtrl_code\n" +
                "left join bs_mtrl am on bs_complex_mtrl.mtrl_code=am.mtrl_code and bs_complex_mtrl.org_code=am.org_code \n" +
                "left join vi_bs_prod bp on bs_complex_mtrl.prod_code=bp.prod_code and bs_complex_mtrl.org_code=bp.org_code \n" +
                "where bs_complex_mtrl.org_code=:org_code and bs_complex_mtrl.complex_mtrl_code=:complex_mtrl_code ");

        // seq and board_qty both default to 1, which lies inside the 0 to
        // DbConstants.INT_MAX_VALUE range that the number rules below enforce.
        bsComplexMtrlModel.setDefaultValueProvider(row -> {
            row.setString("is_valid", "y");
            row.setInt("seq", 1);
            row.setInt("board_qty", 1);
        });

        // The column arrays list display fields that the detail select also returns; mtrl_spcl
        // appears in both the bs_mtrl rule and the vi_bs_prod rule.
        bsComplexMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L), new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl"}));
        bsComplexMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(9L), new String[]{"prod_name", "prod_desc", "mtrl_spcl"}));
        //数量范围校验
        bsComplexMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("seq",
                65537L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        bsComplexMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("board_qty",
                65537L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        add(bsComplexMtrlModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject updateRowEventObject) {
        super.beforeUpdateRow(updateRowEventObject);

        // The event also fires for the sub-model, so only header rows are checked here, and
        // deletes skip the check.
        if (updateRowEventObject.getModel() == this) {
            DataRow row = updateRowEventObject.getCurrentRow();
            if ("insert".equals(updateRowEventObject.getUpdateType()) || "update".equals(updateRowEventObject.getUpdateType())) {
                String complexMtrlCode = DataRowUtils.getStringOrOld(row, "complex_mtrl_code");
                String complexProdCode = DataRowUtils.getStringOrOld(row, "complex_prod_code");
                // A header may not name the same code as both complex material and complex
                // product; for example, A/A is rejected.
                if (complexMtrlCode.equals(complexProdCode)) {
                    throw new BusinessException(messageHelper.get("bs.msg.0156"));
                }

                DataRow conditions = DataRowImpl.create();
                conditions.setString("complex_mtrl_code", complexMtrlCode);
                conditions.setString("complex_prod_code", complexProdCode);
                // The parameters are bound crosswise, so this query looks for an existing header
                // with the pair reversed: with A/B saved, inserting B/A finds that row and fails.
                // The query has no org_code condition, so a reversed header in any organisation
                // counts.
                String sql = "select bs_complex_mtrl_hd.*\n" +
                        "from bs_complex_mtrl_hd\n" +
                        "where bs_complex_mtrl_hd.complex_mtrl_code=:complex_prod_code and bs_complex_mtrl_hd.complex_prod_code"
                        + "=:complex_mtrl_code ";
                DataRow bsComplexMtrlHdRow = masterDaoHelper.selectOne(sql, conditions);
                if (bsComplexMtrlHdRow != null) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0157", complexMtrlCode, complexProdCode));
                }
            }
        }
    }

    /**
     * After a virtual import of bs_complex_mtrl detail rows, reruns the single-row pairing check
     * on each row that the import left without an error. Any failure is written into that row's
     * _error_message_ before the result is rebuilt. params is passed as the header row, so it must
     * carry complex_mtrl_code and complex_prod_code.
     */
    protected void afterImport(DataRow params, DataRow importResult) {
        if ("import".equals(params.getString("step"))) {
            if ("bs_complex_mtrl".equals(params.getString("model_code"))) {
                if ("y".equals(params.getString("virtual_import"))) {
                    DataTable dataTable = importResult.getObject("result_data", DataTable.class);
                    dataTable.getRows();
                    for (int i = 0; i < dataTable.size(); i++) {
                        DataRow r = dataTable.get(i);
                        // existsAndIsEmpty limits this to rows whose error column is present and
                        // blank, so rows that already failed keep their first message.
                        if (r.existsAndIsEmpty("_error_message_")) {
                            try {
                                //校验导入的子表行
                                checkSingleSubRow(r, params);
                            } catch (Exception ex) {
                                // Catching here lets the loop continue, so one bad row does not
                                // stop the remaining rows from being checked.
                                logger.error(ex.getMessage(), ex);
                                r.setString("_error_message_", ex.getMessage());
                            }
                        }
                    }
                    importHelper.rebuildResult(params, importResult);
                }
            }
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject updateRowEventObject) {
        if (updateRowEventObject.getModel() == this) {
            DataRow row = updateRowEventObject.getCurrentRow();
            boolean isInsert = "insert".equals(updateRowEventObject.getUpdateType());
            if (isInsert || "update".equals(updateRowEventObject.getUpdateType())) {
                String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
                // complex_mtrl_code is read from the parent row, while org_code comes from the
                // current row; this pair keys both the header lookup and the detail query.
                String complexMtrlCode = DataRowUtils.getStringOrOld(updateRowEventObject.getParentRow(), "complex_mtrl_code");
                DataRow conditions = DataRowImpl.create();
                conditions.setString("org_code", orgCode);
                conditions.setString("complex_mtrl_code", complexMtrlCode);
                // checkResult is the header data returned by checkHelper, and it later serves as
                // parentRow for checkSubRows. The call runs before the import shortcut below, so
                // imported rows still go through it.
                DataRow checkResult = checkHelper.checkData("bs_complex_mtrl_hd", conditions, 1L);
                //导入时不在这里再验证了
                if (row.exists("_import_type_") && "y".equals(row.getString("_import_type_"))) {
                    return;
                }

                DataTable bsComplexMtrlDt = queryBsComplexMtrlByHdPrimary(complexMtrlCode, orgCode);
                String isOnlyPcb = DataRowUtils.getStringOrOld(row, "is_only_pcb");
                // The counts come from the stored detail rows. When is_only_pcb is anything other
                // than y, zero or one detail row fails with bs.msg.0173. When it is y, two or more
                // rows fail with bs.msg.2426.
                if (!"y".equals(isOnlyPcb) && bsComplexMtrlDt.getRows().size() < 2) {
                    throw new BusinessException(messageHelper.get("bs.msg.0173"));
                }
                if ("y".equals(isOnlyPcb) && bsComplexMtrlDt.getRows().size() > 1) {
                    throw new BusinessException(messageHelper.get("bs.msg.2426"));
                }

                List<DataRowImpl> subRowList = bsComplexMtrlDt.getRows();
                checkSubRows(subRowList, checkResult);
            }
        }
    }

    /**
     * Per-row checks run first, so a row-level error is reported before any conflict between rows.
     */
    private void checkSubRows(List<DataRowImpl> subRowList, DataRow parentRow) {
        for (DataRow subDataRow : subRowList) {
            checkSingleSubRow(subDataRow, parentRow);
        }

        //行与行的关系
        checkSubRowRelation(subRowList, parentRow);
    }

    private void checkSubRowRelation(List<DataRowImpl> subRowList, DataRow parentRow) {
        // Compares every unordered pair of rows once. Rows (M1, P1) and (P1, M1), where each row's
        // material is the other's product, fail with bs.msg.0174. nullSafeEquals treats two nulls
        // as equal, so two rows with both codes null also match.
        for (int i = 0; i < subRowList.size() - 1; i++) {
            DataRowImpl subRow = subRowList.get(i);
            for (int j = i + 1; j < subRowList.size(); j++) {
                DataRowImpl _subRow = subRowList.get(j);
                String eqMtrlCode = subRow.getString("mtrl_code");
                String eqProdCode = subRow.getString("prod_code");
                if (ObjectUtils.nullSafeEquals(eqMtrlCode, _subRow.getString("prod_code"))
                        && ObjectUtils.nullSafeEquals(eqProdCode, _subRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0174", eqMtrlCode, eqProdCode));
                }
            }
        }

        String isOnlyPcb = parentRow.getString("is_only_pcb");
        //只做pcb时，子表只能有一个物料编码
        if ("y".equals(isOnlyPcb)) {
            // With is_only_pcb = y, all detail rows must share one mtrl_code. distinct() keeps
            // null as a value, so a null code and a filled code count as two.
            List<String> mtrlList = subRowList.stream().map(r -> r.getString("mtrl_code")).distinct()
                    .collect(Collectors.toList());
            if (mtrlList != null && mtrlList.size() > 1) {
                throw new BusinessException(messageHelper.get("bs.msg.0175"));
            }
        } else {
            //同一产品编码只能对应一个物料编码，同一物料编码只能对应一个产品编码
            Map<String, List<DataRowImpl>> subProdGroup =
                    subRowList.stream().collect(Collectors.groupingBy(r -> r.getString("prod_code")));
            // Each product code may map to only one material: rows (M1, P1) and (M2, P1) give two
            // distinct materials for P1 and fail with bs.msg.0443. groupingBy throws
            // NullPointerException on a null key, so every row in this branch needs a filled
            // prod_code and mtrl_code.
            for (Map.Entry<String, List<DataRowImpl>> entry : subProdGroup.entrySet()) {
                String prodCode = entry.getKey();
                List<DataRowImpl> list = entry.getValue();
                if (list != null && list.size() > 1) {
                    long difMtrlCount =
                            list.stream().map(r -> r.getString("mtrl_code")).distinct().count();
                    if (difMtrlCount > 1) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0443", prodCode));
                    }
                }
            }

            // Mirrors the product check: one material with two different product codes, for
            // example (M1, P1) and (M1, P2), fails with bs.msg.0444.
            Map<String, List<DataRowImpl>> subMtrlGroup =
                    subRowList.stream().collect(Collectors.groupingBy(r -> r.getString("mtrl_code")));
            for (Map.Entry<String, List<DataRowImpl>> entry : subMtrlGroup.entrySet()) {
                String mtrlCode = entry.getKey();
                List<DataRowImpl> list = entry.getValue();
                if (list != null && list.size() > 1) {
                    long difPordCount =
                            list.stream().map(r -> r.getString("prod_code")).distinct().count();
                    if (difPordCount > 1) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0444", mtrlCode));
                    }
                }
            }
        }
    }

    /**
     * Rejects a detail row whose mtrl_code or prod_code repeats either header code, or whose two
     * codes are equal. The checks run in order, and the first match throws. nullSafeEquals treats
     * two nulls as equal, so a row without mtrl_code fails the first check when the header also
     * lacks complex_mtrl_code.
     */
    private void checkSingleSubRow(DataRow subDataRow, DataRow parentRow) {
        String complexMtrlCode = parentRow.getString("complex_mtrl_code");
        String complexProdCode = parentRow.getString("complex_prod_code");

        String mtrlCode = subDataRow.getString("mtrl_code");
        String prodCode = subDataRow.getString("prod_code");
        if (ObjectUtils.nullSafeEquals(mtrlCode, complexMtrlCode)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("mtrl_code"),
                    subDataRow.getString("mtrl_code"), messageHelper.getColumn("complex_mtrl_code"),
                    subDataRow.getString("complex_mtrl_code")));
        }
        if (ObjectUtils.nullSafeEquals(mtrlCode, complexProdCode)) {
            // The header's product code is copied into the detail row first, because the message
            // reads it back from subDataRow. The complex_mtrl_code branches read the row's own
            // value without copying.
            subDataRow.setString("complex_prod_code", complexProdCode);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("mtrl_code"),
                    subDataRow.getString("mtrl_code"), messageHelper.getColumn("complex_prod_code"),
                    subDataRow.getString("complex_prod_code")));
        }
        if (ObjectUtils.nullSafeEquals(prodCode, complexMtrlCode)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("prod_code"),
                    subDataRow.getString("prod_code"), messageHelper.getColumn("complex_mtrl_code"),
                    subDataRow.getString("complex_mtrl_code")));
        }
        if (ObjectUtils.nullSafeEquals(prodCode, complexProdCode)) {
            subDataRow.setString("complex_prod_code", complexProdCode);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("prod_code"),
                    subDataRow.getString("prod_code"), messageHelper.getColumn("complex_prod_code"),
                    subDataRow.getString("complex_prod_code")));
        }
        // A row such as (M1, M1) fails here.
        if (ObjectUtils.nullSafeEquals(mtrlCode, prodCode)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0169", mtrlCode, prodCode));
        }
    }

    /**
     * 查询复合物料主表主键关联的数据.<br/>
     *
     * @param complexMtrlCode 复合物料编码
     * @param orgCode         组织编码
     * @return 返回复合物料主表主键关联的数据
     */
    public DataTable queryBsComplexMtrlByHdPrimary(String complexMtrlCode, String orgCode) {
        // Returns only the six key and quantity columns, with no ORDER BY. afterUpdateRow relies
        // only on the row count and the codes.
        String sql = "select bcm.org_code, bcm.complex_mtrl_code, bcm.mtrl_code, bcm.seq, bcm.prod_code, bcm.board_qty from bs_complex_mtrl bcm "
                + "where bcm.org_code=:org_code and bcm.complex_mtrl_code=:complex_mtrl_code ";
        DataRow conditions = DataRowImpl.create();
        conditions.setString("complex_mtrl_code", complexMtrlCode);
        conditions.setString("org_code", orgCode);
        DataTable bsComplexMtrlDt = masterDaoHelper.select(sql, conditions);

        return bsComplexMtrlDt;
    }
}
