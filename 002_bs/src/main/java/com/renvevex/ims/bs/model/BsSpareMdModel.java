/*
 * Holds the master data for spare part models. The constructor registers the query, the default
 * values and the verification rules with the MasterDataModel base. beforeUpdateRow keeps the
 * companion table bs_spare_md_feeder in step with each insert, update and delete of a model row.
 * On insert and update it validates feed_type and the four feed_sfx columns, fills empty suffixes
 * with fixed digits, and writes the current row into the feeder table through insertOrUpdate. A
 * separate POST endpoint answers readonly y or n, depending on whether a model is already
 * referenced elsewhere.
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
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @description :  备品备件型号
 */
@DataModel(value = "bs/bsSpareMd",
        supportAtt = true)
public class BsSpareMdModel extends MasterDataModel {
    public BsSpareMdModel() {
        // The model code bs_spare_md is also the main table in the base select below.
        setModelCode("bs_spare_md");

        // Every join except the currency join also matches on org_code, so each lookup resolves
        // within the model row's own organisation; bs_currency matches on currency_code alone.
        // Left joins keep a model row in the result when a referenced type, unit, store, item or
        // feeder row is missing. The feeder columns come from the bs_spare_md_feeder row keyed by
        // smd_code and org_code, which is the row beforeUpdateRow maintains.
        this.setBaseSelectSql("select bs_spare_md.*,\n" +
                "bs_spare_type.smtype_name,\n" +
                "vi_bs_munit.munit_name,\n" +
                "qc_eam_item.eam_item_name,\n" +
                "bs_store.store_name def_store_name,\n" +
                "bs_currency.currency_name,\n" +
                "bs_spare_md_feeder.feed_type,\n" +
                "bs_spare_md_feeder.feed_sfx_0,\n" +
                "bs_spare_md_feeder.feed_sfx_1,\n" +
                "bs_spare_md_feeder.feed_sfx_2,\n" +
                "bs_spare_md_feeder.feed_sfx_3,\n" +
                "bs_spare_md_feeder.fed_desc,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_spare_md\n" +
                "left join ims_org on bs_spare_md.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_spare_md.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_spare_md.updated_by=vi_updated_name.user_code\n" +
                "left join bs_spare_md_feeder on bs_spare_md.smd_code=bs_spare_md_feeder.smd_code and bs_spare_md.org_code = bs_spare_md_feeder.org_code\n" +
                "left join bs_spare_type on bs_spare_type.smtype_code = bs_spare_md.smtype_code and bs_spare_type.org_code = bs_spare_md.org_code\n" +
                "left join vi_bs_munit on vi_bs_munit.munit = bs_spare_md.munit and vi_bs_munit.org_code = bs_spare_md.org_code \n" +
                "left join bs_store on bs_store.store_code = bs_spare_md.def_store_code and bs_store.org_code = bs_spare_md.org_code \n" +
                "left join qc_eam_item on bs_spare_md.org_code = qc_eam_item.org_code and bs_spare_md.eam_item_code = qc_eam_item.eam_item_code \n" +
                "left join bs_currency on bs_spare_md.currency_code = bs_currency.currency_code \n"
        );

        // bs_spare_md_feeder is the same table that beforeUpdateRow fills, updates and deletes, so
        // feeder handling has to be changed in both places.
        setParallelTables(new String[]{"bs_spare_md_feeder", "bs_spare_nid_stock"});

        // smd_type is also the column whose value decides, in beforeUpdateRow, whether feeder data
        // is required on insert and deleted on update.
        setUpdateWhereColumns(new String[]{"smd_type", "def_store_code"});

        // A new model is marked valid with smd_type, smd_mg_type and smd_rp_type set to 1. When
        // these defaults are used, smd_type 1 skips the feeder branch on insert, and smd_mg_type 1
        // enables the extra warning-column checks.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("smd_type", 1);
            values.setInt("smd_mg_type", 1);
            values.setInt("smd_rp_type", 1);
            values.setString("is_spare_rcvtn", "y");
        });

        // Each relation rule ties a code column of this row to the table named second. The plain
        // lookups here all share the flag value 9, while the store and location rules further down
        // use their own flag values plus a column map.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        // Deletion is checked against references in bs_spare; checkBsSpareMdReference queries the
        // same table and, in addition, eam_po_dt.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_spare"));
        addVerificationRule(new UpdateRelationVerificationRule("smtype_code", "bs_spare_type", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("munit", "vi_bs_munit", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));

        // One column map is shared by the store rule and the location rule. It pairs store_code
        // with def_store_code and storeloc_code with def_storeloc_code, naming which column of
        // this row corresponds to each column of the related table.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("store_code", "def_store_code");
        columnMap.setString("storeloc_code", "def_storeloc_code");
        addVerificationRule(new UpdateRelationVerificationRule("def_store_code", "bs_store", CoreUtils.bitOr(new Object[]{Long.valueOf(66569L)}), columnMap));
        addVerificationRule(new UpdateRelationVerificationRule("def_storeloc_code", "bs_storeloc", CoreUtils.bitOr(new Object[]{Long.valueOf(1033L)}), columnMap));
        addVerificationRule(new UpdateRelationVerificationRule("currency_code", "bs_currency", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("eam_item_code", "qc_eam_item", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));

        // Warning counts and day spans must lie between zero and DbConstants.INT_MAX_VALUE, and
        // every numeric rule uses the same flag value 2048. On insert, beforeUpdateRow checks
        // these eight warning columns again with the flag 16384 when smd_mg_type is 1.
        addVerificationRule(new UpdateNumberVerificationRule("uk_warn_times", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("fw_uk_warn_times", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("uk_warn_days", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("fw_uk_warn_days", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("fw_scrap_warn_times", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("fw_scrap_warn_days", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("scrap_warn_times", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("scrap_warn_days", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // Price and the two stock limits below still start at zero but are bounded by
        // DbConstants.AMOUNT_MAX_VALUE instead of the int bound.
        addVerificationRule(new UpdateNumberVerificationRule("price", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
        // 库存量必须大于等于零。
        addVerificationRule(new UpdateNumberVerificationRule("min_sk_qty", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("max_sk_qty", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));

        // Adds ImsAttsDataModel as a child model, alongside supportAtt = true on the DataModel
        // annotation.
        add(new ImsAttsDataModel());
    }

    /**
     * The base hook runs first, so its own handling is finished before any feeder check here can
     * throw. The remaining work applies only when the event's model is this instance, compared by
     * identity. Insert and update end by copying the current row into bs_spare_md_feeder, so the
     * feeder receives the suffix values left after the defaults below are filled in; delete
     * removes the feeder row.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();

            if ("insert".equals(event.getUpdateType())) {
                // On insert, smd_type decides whether feeder data is required. Only type 2 gets
                // feed checks and a feeder row; per the comment in the update branch, that is the
                // integrated model.
                int smdType = DataRowUtils.getIntOrOld(dataRow, "smd_type");

                if (smdType == 2) {
                    // feed_type must be present as a column and also non-empty. The two cases
                    // raise different messages: the key-column message when the column is absent,
                    // and the null-value message when it is empty.
                    if (dataRow.notExists("feed_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_type")));
                    }

                    if (dataRow.existsAndIsEmpty("feed_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.feed_type")));
                    }

                    // feedTypeName is the display name of the numeric feed_type and is used only
                    // in bs.msg.3077, which rejects a suffix that the chosen type does not use. A
                    // feed_type other than 1, 2 or 3 matches none of the branches below and goes
                    // straight to insertOrUpdate without suffix checks.
                    int feedType = DataRowUtils.getIntOrOld(dataRow, "feed_type");
                    String feedTypeName = columnMapHelper.getColumnValueName("feed_type", feedType);

                    // Feed type 1 uses only feed_sfx_0, which must be supplied and non-empty and
                    // may not contain a hyphen; feed_sfx_1 to feed_sfx_3 must each be absent or
                    // empty.
                    if (feedType == 1) {
                        if (dataRow.notExistsOrIsEmpty("feed_sfx_0")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_0")));
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_0")) {
                            if (dataRow.getString("feed_sfx_0").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_0")));
                            }
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            dataRow.setString("feed_sfx_0", "0");
                        }
                        if (dataRow.existsAndNotEmpty("feed_sfx_1")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_1")));
                        }
                        if (dataRow.existsAndNotEmpty("feed_sfx_2")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_2")));
                        }
                        if (dataRow.existsAndNotEmpty("feed_sfx_3")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_3")));
                        }
                    }

                    // Feed type 2 uses feed_sfx_0, feed_sfx_1 and feed_sfx_3, and it forbids a
                    // value in feed_sfx_2. The hyphen checks run before the defaults are filled,
                    // so only values supplied by the caller are checked. Example: with feed_sfx_0,
                    // feed_sfx_1 and feed_sfx_3 all empty, they become 0, 1 and 2, and the row
                    // passes.
                    if (feedType == 2) {
                        if (dataRow.notExists("feed_sfx_0")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_0")));
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_0")) {
                            if (dataRow.getString("feed_sfx_0").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_0")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_1")) {
                            if (dataRow.getString("feed_sfx_1").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_1")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_3")) {
                            if (dataRow.getString("feed_sfx_3").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_3")));
                            }
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            dataRow.setString("feed_sfx_0", "0");
                        }

                        // feed_sfx_1 and feed_sfx_3 must exist in the row even when empty; only an
                        // empty value, never an absent column, is replaced by its default.
                        if (dataRow.notExists("feed_sfx_1")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_1")));
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                            dataRow.setString("feed_sfx_1", "1");
                        }

                        if (dataRow.notExists("feed_sfx_3")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_3")));
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                            dataRow.setString("feed_sfx_3", "2");
                        }

                        if (dataRow.exists("feed_sfx_2") && !dataRow.getString("feed_sfx_2").isEmpty()) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_2")));
                        }
                    }

                    // Feed type 3 needs all four suffix columns present. Each empty one is filled
                    // with its own index, feed_sfx_0 to feed_sfx_2 here and feed_sfx_3 at the end,
                    // so four empty suffixes become 0, 1, 2 and 3.
                    if (feedType == 3) {
                        if (dataRow.notExists("feed_sfx_0")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_0")));
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            dataRow.setString("feed_sfx_0", "0");
                        }

                        if (dataRow.notExists("feed_sfx_1")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_1")));
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                            dataRow.setString("feed_sfx_1", "1");
                        }

                        if (dataRow.notExists("feed_sfx_2")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_2")));
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_2")) {
                            dataRow.setString("feed_sfx_2", "2");
                        }

                        if (dataRow.notExists("feed_sfx_3")) {
                            throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.feed_sfx_3")));
                        }

                        // These hyphen checks follow the defaults for the first three suffixes,
                        // but the default digits contain no hyphen, so only supplied values can
                        // fail.
                        if (dataRow.existsAndNotEmpty("feed_sfx_0")) {
                            if (dataRow.getString("feed_sfx_0").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_0")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_1")) {
                            if (dataRow.getString("feed_sfx_1").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_1")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_2")) {
                            if (dataRow.getString("feed_sfx_2").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_2")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_3")) {
                            if (dataRow.getString("feed_sfx_3").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_3")));
                            }
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                            dataRow.setString("feed_sfx_3", "3");
                        }
                    }

                    // For smd_type 2, the current row, with any defaults just filled in, is saved
                    // as the feeder row whether or not feed_type matched one of the branches
                    // above.
                    insertOrUpdate("bs_spare_md_feeder", dataRow);
                }

                // The eight warning columns are checked again only when smd_mg_type is 1, and only
                // if the column holds a value; absent or empty columns are skipped.
                if (1 == dataRow.getInt("smd_mg_type")) {
                    if (dataRow.existsAndNotEmpty("uk_warn_times")) {
                        checkHelper.checkNumberDataRow(dataRow, "uk_warn_times", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("fw_uk_warn_times")) {
                        checkHelper.checkNumberDataRow(dataRow, "fw_uk_warn_times", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("uk_warn_days")) {
                        checkHelper.checkNumberDataRow(dataRow, "uk_warn_days", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("fw_uk_warn_days")) {
                        checkHelper.checkNumberDataRow(dataRow, "fw_uk_warn_days", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("fw_scrap_warn_times")) {
                        checkHelper.checkNumberDataRow(dataRow, "fw_scrap_warn_times", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("fw_scrap_warn_days")) {
                        checkHelper.checkNumberDataRow(dataRow, "fw_scrap_warn_days", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("scrap_warn_times")) {
                        checkHelper.checkNumberDataRow(dataRow, "scrap_warn_times", 16384L);
                    }

                    if (dataRow.existsAndNotEmpty("scrap_warn_days")) {
                        checkHelper.checkNumberDataRow(dataRow, "scrap_warn_days", 16384L);
                    }

                }
            }

            if ("update".equals(event.getUpdateType())) {

                // Only an explicit, non-empty smd_type can trigger the delete. When smd_type is
                // not in the row, the feeder row is left as it is, and a change to type 2 deletes
                // nothing here.
                if (dataRow.existsAndNotEmpty("smd_type")) {
                    // 非集成型号不再需要供料器信息
                    if (2 != dataRow.getInt("smd_type")) {
                        existsAndDelete("bs_spare_md_feeder", dataRow);
                    }
                }

                // When old_feed_type is in the row, the feed type is validated again with the
                // insert rules for hyphens, forbidden suffixes and defaults, but without the
                // presence checks, so an absent suffix column is left alone. feed_type for the
                // branch choice is read through DataRowUtils.getIntOrOld.
                if (dataRow.exists("old_feed_type")) {
                    int feedType = DataRowUtils.getIntOrOld(dataRow, "feed_type");
                    String feedTypeName = columnMapHelper.getColumnValueName("feed_type", feedType);

                    // Type 1 fills an empty feed_sfx_0 with 0 and rejects any value in feed_sfx_1
                    // to feed_sfx_3.
                    if (feedType == 1) {
                        if (dataRow.existsAndNotEmpty("feed_sfx_0")) {
                            if (dataRow.getString("feed_sfx_0").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_0")));
                            }
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            dataRow.setString("feed_sfx_0", "0");
                        }

                        if (dataRow.exists("feed_sfx_1") && !dataRow.getString("feed_sfx_1").isEmpty()) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_1")));
                        }
                        if (dataRow.exists("feed_sfx_2") && !dataRow.getString("feed_sfx_2").isEmpty()) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_2")));
                        }
                        if (dataRow.exists("feed_sfx_3") && !dataRow.getString("feed_sfx_3").isEmpty()) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_3")));
                        }

                    }

                    // Type 2 fills empty feed_sfx_0, feed_sfx_1 and feed_sfx_3 with 0, 1 and 2,
                    // and rejects a value in feed_sfx_2, the same as on insert.
                    if (feedType == 2) {
                        if (dataRow.existsAndNotEmpty("feed_sfx_0")) {
                            if (dataRow.getString("feed_sfx_0").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_0")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_1")) {
                            if (dataRow.getString("feed_sfx_1").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_1")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_3")) {
                            if (dataRow.getString("feed_sfx_3").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_3")));
                            }
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            dataRow.setString("feed_sfx_0", "0");
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                            dataRow.setString("feed_sfx_1", "1");
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                            dataRow.setString("feed_sfx_3", "2");
                        }

                        if (dataRow.exists("feed_sfx_2") && !dataRow.getString("feed_sfx_2").isEmpty()) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3077", feedTypeName, messageHelper.get("column.feed_sfx_2")));
                        }
                    }

                    // Type 3 checks all four suffixes for hyphens first, then fills any empty one
                    // with its index, 0 to 3.
                    if (feedType == 3) {
                        if (dataRow.existsAndNotEmpty("feed_sfx_0")) {
                            if (dataRow.getString("feed_sfx_0").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_0")));
                            }
                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_1")) {
                            if (dataRow.getString("feed_sfx_1").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_1")));
                            }

                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_2")) {
                            if (dataRow.getString("feed_sfx_2").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_2")));
                            }

                        }

                        if (dataRow.existsAndNotEmpty("feed_sfx_3")) {
                            if (dataRow.getString("feed_sfx_3").contains("-")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2318", messageHelper.get("column.feed_sfx_3")));
                            }

                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            dataRow.setString("feed_sfx_0", "0");
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                            dataRow.setString("feed_sfx_1", "1");
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_2")) {
                            dataRow.setString("feed_sfx_2", "2");
                        }

                        if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                            dataRow.setString("feed_sfx_3", "3");
                        }

                    }

                    // The feeder row is written after these checks, including when feed_type is
                    // outside 1 to 3.
                    insertOrUpdate("bs_spare_md_feeder", dataRow);
                }

                // This branch covers updates that leave old_feed_type out of the row: the feeder
                // row is written only if at least one suffix or fed_desc holds a value. One branch
                // needs old_feed_type present and the other needs it absent, so insertOrUpdate
                // runs at most once per update. Example: a row without old_feed_type and with
                // fed_desc set writes the feeder row without any feed checks, while a row whose
                // suffixes are all empty writes nothing.
                boolean hasChangeFeedType = dataRow.notExists("old_feed_type");
                boolean hasChangeFeedSfx = dataRow.existsAndNotEmpty("feed_sfx_0") || dataRow.existsAndNotEmpty("feed_sfx_1")
                        || dataRow.existsAndNotEmpty("feed_sfx_2") || dataRow.existsAndNotEmpty("feed_sfx_3")
                        || dataRow.existsAndNotEmpty("fed_desc");

                if (hasChangeFeedType && hasChangeFeedSfx) {
                    insertOrUpdate("bs_spare_md_feeder", dataRow);
                }

            }
            // Deleting a model also removes its feeder row, through existsAndDelete with the same
            // row.
            if ("delete".equals(event.getUpdateType())) {
                existsAndDelete("bs_spare_md_feeder", dataRow);

            }
        }
    }



    /**
     * 型号已被备件或采购明细引用时返回只读。
     */
    @ResponseBody
    @RequestMapping(value = "/checkBsSpareMdReference",method = RequestMethod.POST)
    public DataRow checkBsSpareMdReference(@RequestBody DataTable dataTable){
        // Only the first posted row is read, and only its org_code and smd_code are passed as
        // named parameters to both queries.
        DataRow result = new DataRowImpl();
        DataRowImpl dataRow = dataTable.getRows().get(0);
        DataRow rowSelect = DataRowImpl.create();
        rowSelect.setString("org_code", dataRow.getString("org_code"));
        rowSelect.setString("smd_code", dataRow.getString("smd_code"));
        // The first query looks for a spare record of this model in bs_spare. The second looks for
        // a purchase detail in eam_po_dt whose eam_model_code equals the model's smd_code.
        String sparereference = "select 1 \n" +
                "from bs_spare \n" +
                "where bs_spare.org_code = :org_code and bs_spare.smd_code = :smd_code";
        String eamsparereference = "select 1 from eam_po_dt where org_code = :org_code and eam_model_code = :smd_code";
        // The || short-circuits, so eam_po_dt is queried only when no bs_spare row matches. Any
        // match answers readonly y, and no match answers n; for example, a model with purchase
        // details but no spares still gets y.
        if (masterDaoHelper.hasData(sparereference,rowSelect) || masterDaoHelper.hasData(eamsparereference,rowSelect)){
            return result.setString("readonly","y");
        }else {
            return result.setString("readonly","n");
        }
    }

}
