/*
 * Provides the data model for stock transfer ("allot") documents: a wms_allot header read with
 * joined store, organisation and user names, plus sub-models for material lines, LPN lines,
 * unapply log entries and attachments. Saves pass through beforeUpdateRow, which generates the
 * document code and checks headers and material lines. The confirm, unSubmit and closeDoc entry
 * points hand off to inherited internal operations, while the overridden confirmRow, unSubmitRow
 * and closeDocRow move allot_audit_stat (1 to 2, 2 back to 1, 2 to 3) and write an ims log entry.
 * beforeSelect turns material-code and LPN filters on the header list into exists subqueries over
 * the line tables.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under "wms/wmsAllot" with attachment support; the three operation interfaces expose
 * confirm, unsubmit and close actions for this model.
 */
@DataModel(value = "wms/wmsAllot", supportAtt = true)
public class WmsAllotModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation, CloseDocOperation {

    /**
     * Generates allot_code from the WMS_ALLOT_CODE numbering rule when a header is inserted.
     */
    @Autowired
    private BsService bsService;

    /**
     * Reads per-organisation parameters: bsp035 and bsp079 for bonded checks, and bsp032 to bsp034
     * for the default fl_day.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Builds the header query, header rules and defaults, then adds the sub-models. The sub-model
     * select statements are filtered by the header's org_code and allot_code, or by its global_id
     * for the unapply log.
     */
    public WmsAllotModel() {
        setModelCode("wms_allot");
        // All joins are left joins, so a header whose store, organisation or user no longer
        // resolves is still listed, with null names. src_is_bonded comes from the source store,
        // and checkMtrl reads it from the parent row when bsp035 is 2.
        setBaseSelectSql(
                        "select wms_allot.*,\n" +
                        "pro_info.pro_name pro_name,\n" +
                        "pro_info.pro_name_alias pro_name_alias,\n" +
                        "src_store.store_name src_store_name,\n" +
                        "src_store.is_bonded src_is_bonded,\n" +
                        "to_org.org_name to_org_name,\n" +
                        "to_store.store_name to_store_name,\n" +
                        "audit_user.user_name audit_name,\n" +
                        "unaudit_user.user_name unaudit_name,\n" +
                        "close_user.user_name as close_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from wms_allot\n" +
                        "left join bs_store src_store on src_store.org_code = wms_allot.org_code and src_store.store_code = wms_allot.src_store_code\n" +
                        "left join bs_pro_info pro_info on pro_info.org_code = wms_allot.org_code and pro_info.pro_code = wms_allot.pro_code\n" +
                        "left join ims_org to_org on wms_allot.to_org_code = to_org.org_code\n" +
                        "left join bs_store to_store on to_store.org_code = wms_allot.to_org_code and to_store.store_code = wms_allot.to_store_code\n" +
                        "left join ims_user audit_user on audit_user.user_code = wms_allot.audit_by\n" +
                        "left join ims_user unaudit_user on unaudit_user.user_code = wms_allot.unaudit_by\n" +
                        "left join ims_user close_user on close_user.user_code = wms_allot.close_by\n" +
                        "left join ims_org on wms_allot.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on wms_allot.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on wms_allot.updated_by=vi_updated_name.user_code\n");
        setAutoCodeColumns("allot_code");
        setUpdateWhereColumns("src_store_code","to_store_code","to_org_code","is_of_allot","allot_of_key","src_is_bonded");
        // org_code must reference an ims_org row; the rule flags come from CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // Pairs bs_store's store_code and store_name with this model's src_store_code and
        // src_store_name, because the header holds two store references under different column
        // names.
        DataRow srcStoreCodeColumnMap = new DataRowImpl();
        srcStoreCodeColumnMap.setString("store_code","src_store_code");
        srcStoreCodeColumnMap.setString("store_name","src_store_name");
        addVerificationRule(new UpdateRelationVerificationRule("src_store_code", "bs_store",
                CoreUtils.bitOr(328201L),
                srcStoreCodeColumnMap));
        // Same pairing for the destination organisation: ims_org's org_code and org_name are
        // matched to to_org_code and to_org_name.
        DataRow toOrgCodeColumnMap = new DataRowImpl();
        toOrgCodeColumnMap.setString("org_code","to_org_code");
        toOrgCodeColumnMap.setString("org_name","to_org_name");
        addVerificationRule(new UpdateRelationVerificationRule("to_org_code", "ims_org",
                CoreUtils.bitOr(9L),
                toOrgCodeColumnMap));
        addVerificationRule(new UpdateNumberVerificationRule("allot_of_value",
                4096L));
        // Values for a new header. allot_audit_stat 1 is the only state confirmRow accepts, and
        // allot_of_key 0 means that switching is_of_allot to "y" without also setting a key fails
        // in checkAllotRowData.
        setDefaultValueProvider(values -> {
            // 目标机构编码
            values.setString("to_org_code", authorityHelper.getDefOrgCode("add"));
            // allot_type:调拨方式:包含(1:系统内部调拨,2:目的地调拨,3:锁定发货调拨,4:应急发货)
            values.setInt("allot_type", 1);
            // allot_stat:调拨状态:包含(1:待发货,2:发货中,3:发货结束)
            values.setInt("allot_stat", 1);
            // is_of_allot:是否关务调拨单:包含(y:是,n:否)
            values.setString("is_of_allot", "n");
            // allot_of_key:关务调拨序号
            values.setInt("allot_of_key", 0);
            //unlpn_mtrl_tran:非LPN物料是否自动转入目的地:包含(0:否,1是)默认是1
            values.setInt("unlpn_mtrl_tran", 1);
            // rcv_type:收货方式:包含(0:就地,1:指定库位)批量收货时，可生成波次,默认是0
            values.setInt("rcv_type", 0);
            // rcv_stat:发货结束后，收货状态包含(0:待收货,1:收货中,2:完成收货)
            values.setInt("rcv_stat", 0);
            // allot_audit_stat:调拨单审核状态:包含(1:待确认;2:已确认;3:已关闭;4:已完成)
            values.setInt("allot_audit_stat", 1);
            // allot_src_type包含(1:SKU,2:ASN,3:需关务)默认1:SKU
            values.setInt("allot_src_type", 1);
        });

		// Material lines of the transfer. setUpdateWhereColumns names the same three columns that
		// checkMtrlUnique treats as the line's identity.
		SubDataModel wmsAllotMtrlModel = new SubDataModel( "wms_allot_mtrl");
		wmsAllotMtrlModel.setBaseSelectSql(
                        "select wms_allot_mtrl.*,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "bs_mtrl.mtrl_lev,\n" +
                        "bs_mtrl.is_use_sku,\n" +
                        "bs_mtrl_sku_hd.sku_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from wms_allot_mtrl\n" +
                        "left join bs_mtrl on bs_mtrl.org_code = wms_allot_mtrl.org_code and bs_mtrl.mtrl_code = wms_allot_mtrl.mtrl_code\n" +
                        "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = wms_allot_mtrl.org_code and bs_mtrl_sku_hd.mtrl_code = wms_allot_mtrl.mtrl_code and bs_mtrl_sku_hd.sku_code = wms_allot_mtrl.sku_code\n" +
                        "left join ims_org on wms_allot_mtrl.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on wms_allot_mtrl.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on wms_allot_mtrl.updated_by=vi_updated_name.user_code\n" +
                        "where wms_allot_mtrl.org_code=:org_code and wms_allot_mtrl.allot_code=:allot_code");
        wmsAllotMtrlModel.setUpdateWhereColumns("mtrl_code","sku_code","lotno");
		// mtrl_code is checked against vi_wms_mtrl, and mtrl_name, mtrl_desc and mtrl_spcl are
		// passed as companion columns of that rule.
		wmsAllotMtrlModel.addVerificationRule(
				new UpdateRelationVerificationRule("mtrl_code", "vi_wms_mtrl", CoreUtils.bitOr(9L),
                        "mtrl_name","mtrl_desc","mtrl_spcl"));
        wmsAllotMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd",
                CoreUtils.bitOr(9L),
                "sku_name"));
        // allot_qty is kept between zero and DbConstants.QTY_MAX_VALUE; fl_day below uses the same
        // range.
        wmsAllotMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("allot_qty", 65536L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        wmsAllotMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day",
                34816L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        // seq is numbered automatically starting from 1. checkMtrlUnique always lists seq among
        // the columns in its duplicate message.
        wmsAllotMtrlModel.setAutoIncColumnCode("seq");
        wmsAllotMtrlModel.setAutoIncBaseNum(1);
		add(wmsAllotMtrlModel);
		
		// LPN lines of the transfer, with the receiver's name resolved from rcv_by. closeDocRow
		// looks for rows here whose is_rcv is "n".
		SubDataModel wmsAllotLpnModel = new SubDataModel( "wms_allot_lpn");
		wmsAllotLpnModel.setBaseSelectSql(
                        "select wms_allot_lpn.*,\n" +
                        "bs_mtrl.mtrl_name,\n" +
                        "ims_user.user_name rcv_name,\n" +
                        "bs_mtrl_sku_hd.sku_name,\n" +
                        "bs_mtrl.mtrl_desc,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from wms_allot_lpn\n" +
                        "left join bs_mtrl on bs_mtrl.org_code = wms_allot_lpn.org_code and bs_mtrl.mtrl_code = wms_allot_lpn.mtrl_code\n" +
                        "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = wms_allot_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = wms_allot_lpn.mtrl_code and bs_mtrl_sku_hd.sku_code = wms_allot_lpn.sku_code\n" +
                        "left join ims_user on ims_user.org_code = wms_allot_lpn.org_code and ims_user.user_code = wms_allot_lpn.rcv_by\n" +
                        "left join ims_org on wms_allot_lpn.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on wms_allot_lpn.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on wms_allot_lpn.updated_by=vi_updated_name.user_code\n" +
                        "where wms_allot_lpn.org_code=:org_code and wms_allot_lpn.allot_code=:allot_code");
        add(wmsAllotLpnModel);

        // Unapply reasons are linked to the header through its global_id. unSubmitRow inserts into
        // this table, and rows are listed newest first by unapplylog_inc.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");

        add(unapplyLogModel);
        add(new ImsAttsDataModel());
    }

    /**
     * Delegates to the inherited confirm flow; the per-document work happens in confirmRow.
     */
    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Delegates to the inherited unsubmit flow; the per-document work happens in unSubmitRow.
     */
    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Delegates to the inherited close flow; the per-document work happens in closeDocRow.
     */
    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    /**
     * Called for each row being saved, whether header or sub-model row. Header and material rows
     * are validated here, while LPN, log and attachment rows pass through unchanged.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        final boolean isIns = "insert".equals(event.getUpdateType());

        // Header row: on insert the code is generated first, so checkAllotRowData and any later
        // step already see the final allot_code.
        if (event.getModel() == this) {
            if (isIns) {

                // The numbering rule is scoped by the row's org_code, so each organisation has its
                // own sequence of transfer codes.
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "WMS_ALLOT_CODE");
                event.getCurrentRow().setString("allot_code", bsService.createCode(params));

            }

            // Header checks run only for insert and update; other update types skip them.
            if (isIns || "update".equals(event.getUpdateType())) {
                checkAllotRowData(event.getCurrentRow());
            }
        }

        // Material row: duplicate and lot/SKU consistency checks run only for insert and update.
        // checkMtrl runs for every update type and validates the line against the parent header
        // row.
        if (getModel("wms_allot_mtrl").equals(event.getModel())) {
            if (isIns || "update".equals(event.getUpdateType())) {
                checkMtrlUnique(event.getCurrentRow());
                checkBefAllotMtrl(event.getCurrentRow(), "update".equals(event.getUpdateType()));
            }
            checkMtrl(event.getCurrentRow(), event.getParentRow());
        }

    }

    /**
     * Material-line rules against the header. Header values are taken from parentRow, falling back
     * to old values, so a line saved together with an edited header is judged against the header's
     * new stores and organisations.
     */
    protected void checkMtrl(DataRow dataRow, DataRow parentRow) {
        if (dataRow.existsAndNotEmpty("mtrl_code")) {
            final String mtrlCode = dataRow.getString("mtrl_code");

            // When bsp035 is 2, the line's material must have the same bonded flag as the source
            // store. A material missing from wms_bs_mtrl counts as "n". Example: source store
            // is_bonded "y", material row not found, "n" differs from "y", so bs.msg.0551 is
            // raised.
            int bsp035 = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(parentRow, "org_code"), "bsp035", true);
            if (2 == bsp035) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "wms_bs_mtrl");
                params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                params.setString("mtrl_code", mtrlCode);
                params.setLong("check_type", 0L);

                DataRow wmsMtrlRow = checkHelper.checkData(params);
                String isWmsMtrlBonded = "n";
                if (wmsMtrlRow != null) {
                    isWmsMtrlBonded = wmsMtrlRow.getString("is_bonded");
                }

                if (!isWmsMtrlBonded.equals(DataRowUtils.getStringOrOld(parentRow, "src_is_bonded"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0551", mtrlCode));
                }
            }

            // Cross-organisation transfer: the material is looked up in both organisations and
            // both must have the same mg_type. Example: org A holds mg_type 1 and org B holds
            // mg_type 2, so wms.msg.0568 names the material and B. When the organisations are
            // equal, this step is skipped.
            String toOrgCode = DataRowUtils.getStringOrOld(parentRow, "to_org_code");
            String srcOrgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
            if (!srcOrgCode.equals(toOrgCode)) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "bs_mtrl");
                params.setString("org_code", toOrgCode);
                params.setString("mtrl_code", mtrlCode);
                params.setLong("check_type", 9L);

                DataRow toMtrlRow = checkHelper.checkData(params);
                // The same params object is reused; only org_code changes, so both lookups use the
                // same material code and check type.
                params.setString("org_code", srcOrgCode);
                params.setLong("check_type", 9L);

                DataRow srcMtrlRow = checkHelper.checkData(params);
                if (toMtrlRow.getInt("mg_type") != srcMtrlRow.getInt("mg_type")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0568", mtrlCode, toOrgCode));
                }
            }

            // A SKU is only checked when one is given; the material must then pass the bs_mtrl
            // check with its SKU flags.
            if (dataRow.existsAndNotEmpty("sku_code")) {
                checkBsMtrlDataIsUseSku(dataRow);
            }
        }
    }

    /**
     * Rejects a material line when another line of the same transfer has the same mtrl_code,
     * sku_code and lotno. A blank value matches only a null column, not any value. Example: mtrl
     * M1, no SKU, lot L1 builds "and mtrl_code=:mtrl_code and sku_code is null and lotno =
     * :lotno".
     */
    protected void checkMtrlUnique(DataRow dataRow) {
        StringBuilder where = new StringBuilder();

        // Collects the column codes named in the error message: seq always, plus each column
        // compared by value.
        List<String> codes = new ArrayList<>(16);
        codes.add("seq");

        // Only values present on the row itself are used, not old_ values. Absent or empty columns
        // become null and lead to an "is null" clause.
        final String mtrlCode = dataRow.existsAndNotEmpty("mtrl_code") ? dataRow.getString("mtrl_code") : null;
        final String skuCode = dataRow.existsAndNotEmpty("sku_code") ? dataRow.getString("sku_code") : null;
        final String lotno = dataRow.existsAndNotEmpty("lotno") ? dataRow.getString("lotno") : null;

        if (StringUtils.isNotBlank(mtrlCode)) {
            where.append(" and mtrl_code=:mtrl_code ");
            codes.add("mtrl_code");
        } else {
            where.append(" and mtrl_code is null ");
        }

        if (StringUtils.isNotBlank(skuCode)) {
            where.append(" and sku_code = :sku_code ");
            codes.add("sku_code");
        } else {
            where.append(" and sku_code is null ");
        }

        if (StringUtils.isNotBlank(lotno)) {
            where.append(" and lotno = :lotno ");
            codes.add("lotno");
        } else {
            where.append(" and lotno is null ");
        }

        String sql = "select 1 from wms_allot_mtrl where org_code=:org_code and allot_code=:allot_code "
                + where.toString();

        // All three optional parameters are bound whether or not the built SQL refers to them.
        Params param = new Params();
        param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        param.setString("allot_code", DataRowUtils.getStringOrOld(dataRow, "allot_code"));
        param.setString("mtrl_code", mtrlCode);
        param.setString("sku_code", skuCode);
        param.setString("lotno", lotno);

        if (masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(param, codes.stream().toArray(String[]::new)));
        }
    }

	/**
	 * Header rules on insert and update. The org and store codes fall back to old values, so a
	 * partial update that changes only to_store_code is still compared against the stored source
	 * store and organisations.
	 */
	protected void checkAllotRowData(DataRow dataRow) {
        final String srcOrgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
        final String srcStoreCode = DataRowUtils.getStringOrOld(dataRow, "src_store_code");
        final String toOrgCode = DataRowUtils.getStringOrOld(dataRow, "to_org_code");

        // An explicitly given destination store must exist in the destination organisation under
        // the bs_store check flags.
        if(dataRow.existsAndNotEmpty("to_store_code")) {
            Params params = new Params();
            params.setString("org_code", toOrgCode);
            params.setString("model_code", "bs_store");
            params.setString("store_code", dataRow.getString("to_store_code"));
            params.setLong("check_type", 66059L);
            checkHelper.checkData(params);
        }

        final String toStoreCode = DataRowUtils.getStringOrOld(dataRow, "to_store_code");
        // Store and organisation checks run only when the save touches one of these three columns;
        // edits to other fields skip them.
        boolean isStockCk = dataRow.exists("src_store_code") || dataRow.exists("to_org_code") ||
         dataRow.exists("to_store_code");
        if(isStockCk) {
            // A transfer cannot start and end in the same store of the same organisation. Example:
            // org A, store S1 to org A, store S1 raises wms.msg.0400. Org A, S1 to org B, S1 is
            // allowed.
            if(srcOrgCode.equals(toOrgCode) && srcStoreCode.equals(toStoreCode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0400",
                        srcStoreCode, toStoreCode));
            }


            // Both stores are fetched with the same flags; the params object is reused by
            // switching org_code and store_code to the destination.
            Params params = new Params();
            params.setString("org_code", srcOrgCode);
            params.setString("model_code", "bs_store");
            params.setString("store_code", srcStoreCode);
            params.setLong("check_type", 11L);

            DataRow srcStoreDataRow = checkHelper.checkData(params);

            params.setString("org_code",toOrgCode);
            params.setString("store_code", toStoreCode);
            DataRow toStoreDataRow = checkHelper.checkData(params);

            // Bonded flags differ. params now holds toOrgCode, so bsp079 is read for the
            // destination organisation.
            if(!srcStoreDataRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
                int bsp079Strategy = bsOrgPrmService.getInt(params.getString("org_code"),
                        "bsp079", true);
                boolean isCkError = false;
                // Strategy 1 rejects any mismatch. Strategy 3 rejects only non-bonded to bonded:
                // "n" to "y" fails, but "y" to "n" passes. Any other value allows both directions.
                if (bsp079Strategy == 1) {
                    isCkError = true;
                }
                if (bsp079Strategy == 3
                        && "n".equals(srcStoreDataRow.getString("is_bonded"))
                        && "y".equals(toStoreDataRow.getString("is_bonded"))) {
                    isCkError = true;
                }
                if(isCkError) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0401",
                            srcStoreCode, toStoreCode));
                }
            }
        }

        // A header marked as a customs transfer (is_of_allot "y") must carry a nonzero
        // allot_of_key. This check runs only when either column is part of the save.
        boolean isCb = dataRow.exists("is_of_allot") || dataRow.exists("allot_of_key");
		if(isCb) {
            String isOfAllot = DataRowUtils.getStringOrOld(dataRow, "is_of_allot");
            int allotOfKey = DataRowUtils.getIntOrOld(dataRow, "allot_of_key");
            if("y".equals(isOfAllot) && 0 == allotOfKey) {
                throw new BusinessException(messageHelper.get("wms.msg.0402"));
            }
        }
    }

    /**
     * After a virtual import of material lines, re-checks each row that has no error yet.
     * checkMtrl runs with the import parameters as the parent row. A passing row gets uncmp_qty
     * equal to allot_qty; a failing row keeps the exception message as its error instead of
     * stopping the import. The result is then rebuilt from the updated rows.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            boolean isImport = "y".equals(importParams.getString("virtual_import"));
            if("wms_allot_mtrl".equals(importParams.getString("model_code")) && isImport) {
                DataTable dataTable = result.getObject("result_data", DataTable.class);
                List<DataRowImpl> dataRows = dataTable.getRows();
                for(DataRowImpl row : dataRows) {
                    // Rows that already carry an error message are left as they are.
                    if(row.existsAndIsEmpty("_error_message_")) {
                        try {
                            checkMtrl(row, importParams);
                            row.setObject("uncmp_qty", row.getObject("allot_qty"));
                        } catch (RuntimeException e) {
                            row.setString("_error_message_", e.getMessage());
                        }
                    }
                }
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * Fills a missing fl_day from the material level: level 1 uses bsp032, level 2 uses bsp033 and
     * level 3 uses bsp034 for the row's organisation. Any other level gives zero. A row that
     * already has fl_day is left unchanged.
     */
    private void checkFlDay(DataRow importRow) {
        if(importRow.notExistsOrIsEmpty("fl_day")) {
            DataRow commonParams = DataRowImpl.create();

            String orgCode = importRow.getString("org_code");
            BsUtils.setColumnCodeAndValueFromRow(commonParams, importRow, "org_code","mtrl_code");
            DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", commonParams, 1L);
            int mtrlLev = mtrlDataRow.getInt("mtrl_lev");
            BigDecimal flDay = BigDecimal.ZERO;
            if(1 == mtrlLev) {
                flDay = bsOrgPrmService.getNumeric(orgCode,
                        "bsp032", true);
            } else if (2 == mtrlLev) {
                flDay = bsOrgPrmService.getNumeric(orgCode,
                        "bsp033", true);
            } else if (3 == mtrlLev) {
                flDay = bsOrgPrmService.getNumeric(orgCode,
                        "bsp034", true);
            }
            importRow.setNumeric("fl_day", flDay);
        }
    }

    /**
     * Confirms one transfer. The stored header must be in audit state 1 and have at least one
     * material line. The method then sets state 2, records the auditor and server time, and writes
     * a log entry.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {

        DataRow wmsAllotRow = checkAllotAuditStatByCheckData(dataRow, new int[] {1});

        String sql = "select * from wms_allot_mtrl where org_code = :org_code and allot_code = :allot_code ";

        // dataRow itself supplies :org_code and :allot_code for this query, so it must carry both.
        if (!masterDaoHelper.hasData(sql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0403", dataRow.getString("allot_code")));
        }
        DataRow updateParams = new DataRowImpl();

        updateParams.setObject("allot_audit_stat", 2);
        // With no current user, audit_by is stored as null.
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // Copies the stored values of these columns from wmsAllotRow into updateParams as old
        // values, alongside the new ones passed to updateTable.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsAllotRow,
                "allot_audit_stat","audit_by","org_code","allot_code");
        masterDaoHelper.updateTable("wms_allot", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Reverts a confirmed transfer (state 2) to state 1. This is allowed only while allot_stat is
     * 1; once the transfer has moved to another allot_stat it is refused. The audit fields are
     * cleared, the unauditor is recorded, and the reason is kept in bs_unapply_log.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {

        DataRow wmsAllotRow = checkAllotAuditStatByCheckData(dataRow, new int[] {2});
        String reason = params.getString("reason");

        // allot_stat is read from the incoming dataRow, not from the reloaded wmsAllotRow.
        int allotStat = dataRow.getInt("allot_stat");
        if (1 != allotStat) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "allot_code", "allot_stat"));
        }

        DataRow updateParams = new DataRowImpl();
        updateParams = new DataRowImpl();

        updateParams.setObject("allot_audit_stat", 1);
        updateParams.setNull("audit_by");
        updateParams.setNull("audit_date");
        updateParams.setObject("unaudit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("unaudit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsAllotRow,
                "allot_audit_stat", "audit_by", "unaudit_by", "org_code", "allot_code");

        masterDaoHelper.updateTable("wms_allot", updateParams);

        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // The log row links to the header by global_id, which is how unapplyLogModel finds it. Its
        // key comes from the unapplylog_inc sequence.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * A SKU line needs a material code, either new or old. The material is then checked in bs_mtrl
     * with the given flags.
     */
    private void checkBsMtrlDataIsUseSku(DataRow currentRow) {
        if (checkColumnCodeNotExistOrIsEmpty(currentRow, "mtrl_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                    messageHelper.getColumn("mtrl_code")));
        }
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, "org_code","mtrl_code");
        checkHelper.checkData("bs_mtrl", checkParams,
                513L);
    }

    /**
     * True only when both the column and its "old_" counterpart are missing or empty.
     */
    private boolean checkColumnCodeNotExistOrIsEmpty(DataRow currentRow, String columnCode) {
        return currentRow.notExistsOrIsEmpty(columnCode) && currentRow.notExistsOrIsEmpty("old_"+columnCode);
    }

    /**
     * Closes a confirmed transfer (state 2) by setting state 3. For rcv_type 1 or 2, closing is
     * refused while any LPN line is still unreceived (is_rcv "n"). For rcv_type 0, unreceived LPNs
     * do not block closing.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        DataRow wmsAllotRow = checkAllotAuditStatByCheckData(dataRow, new int[] {2});

        int rcvType = dataRow.getInt("rcv_type");

        String sql = "select * from wms_allot_lpn where org_code=:org_code and allot_code = :allot_code and is_rcv = :is_rcv";
        DataRow allotLpnParams = DataRowImpl.create();
        allotLpnParams.setString("org_code", wmsAllotRow.getString("org_code"));
        allotLpnParams.setString("allot_code", wmsAllotRow.getString("allot_code"));
        allotLpnParams.setString("is_rcv", "n");

        boolean isHav = masterDaoHelper.hasData(sql, allotLpnParams);

        // Example: rcv_type 1 with one LPN whose is_rcv is "n" raises wms.msg.0565. rcv_type 0
        // with the same LPN closes.
        boolean isErr = (1 == rcvType
                || 2 == rcvType) && isHav;
        if(isErr) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0565",
                    wmsAllotRow.getString("allot_code")));
        }
        DataRow updateParams = new DataRowImpl();

        updateParams.setObject("allot_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsAllotRow,
                "allot_audit_stat","close_by","org_code","allot_code", "remark");
        masterDaoHelper.updateTable("wms_allot", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
    }

    /**
     * Writes an ims log of type "m" against the transfer code. It stores the whole updateParams,
     * new and old values, as log data and uses the action's button label as the remark.
     */
    private void insertLog(DataRow dataRow,DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "allot_code"));
        logParams.setString("remark", remark);

        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Loads the stored header by org_code and allot_code, falling back to old values, and fails
     * unless allot_audit_stat is one of statValues. The returned row is the source of the old
     * values in the callers' updates.
     */
    private DataRow checkAllotAuditStatByCheckData(DataRow dataRow, int[] statValues) {
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("allot_code", DataRowUtils.getStringOrOld(dataRow, "allot_code"));
        DataRow wmsAllotRow = checkHelper.checkData("wms_allot", checkPmnAuditStatParams, 1L);
        checkHelper.checkStat(wmsAllotRow, "allot_code", "allot_audit_stat", statValues);
        return wmsAllotRow;
    }


    /**
     * Keeps lot and SKU usage consistent across the lines of one material in a transfer. Either
     * every line of that material has a lotno or none has, and the same holds for sku_code. On
     * update the line itself is excluded by global_id. Example: an existing M1 line has lot L1, so
     * a new M1 line without a lot raises wms.msg.1840.
     */
    protected void checkBefAllotMtrl(DataRow currentRow, boolean isUp) {
        DataRow selectParams = DataRowImpl.create();
        StringBuilder sql = new StringBuilder("select * from wms_allot_mtrl where allot_code = :allot_code and org_code = :org_code and mtrl_code=:mtrl_code");
        if(isUp) {
            sql.append(" and global_id <> :global_id");
            selectParams.setString("global_id", DataRowUtils.getStringOrOld(currentRow, "global_id"));
        }
        final String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
        final String allotCode = DataRowUtils.getStringOrOld(currentRow, "allot_code");
        final String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");

        selectParams.setString("org_code", orgCode);
        selectParams.setString("allot_code", allotCode);
        selectParams.setString("mtrl_code", mtrlCode);

        DataTable allotMtrlTable = this.masterDaoHelper.select(sql.toString(), selectParams);
        if(allotMtrlTable.isNotEmpty()) {
            // The lot rule applies only when lotno is part of this save; a row without the column
            // skips it. The sku_code block below follows the same pattern.
            if(currentRow.exists("lotno")) {
                if(currentRow.existsAndNotEmpty("lotno")) {
                    // The current line has a lot, so any other line of this material without one
                    // is a conflict (wms.msg.1841).
                    boolean isExitErr = allotMtrlTable.stream().anyMatch(row -> row.existsAndIsEmpty("lotno"));
                    if(isExitErr) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1841",
                                mtrlCode, messageHelper.getColumn("lotno"),
                                messageHelper.getColumn("lotno")));
                    }

                } else {
                    boolean isExitErr = allotMtrlTable.stream().
                            anyMatch(row -> row.existsAndNotEmpty("lotno"));
                    if(isExitErr) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1840",
                                mtrlCode, messageHelper.getColumn("lotno"),
                                messageHelper.getColumn("lotno")));
                    }
                }
            }

            if(currentRow.exists("sku_code")) {
                if(currentRow.existsAndNotEmpty("sku_code")) {
                    boolean isExitErr = allotMtrlTable.stream().anyMatch(row -> row.existsAndIsEmpty("sku_code"));
                    if(isExitErr) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1841",
                                mtrlCode, messageHelper.getColumn("sku_code"),
                                messageHelper.getColumn("sku_code")));
                    }

                } else {
                    boolean isExitErr = allotMtrlTable.stream().
                            anyMatch(row -> row.existsAndNotEmpty("sku_code"));
                    if(isExitErr) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1840",
                                mtrlCode, messageHelper.getColumn("sku_code"),
                                messageHelper.getColumn("sku_code")));
                    }
                }
            }
        }
    }

    /**
     * Runs before the header list query so that line-level filters can be applied to headers.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        checkMtrlCodeOrLpnFindAllot(selectParams, fixedParams);
    }

    /**
     * A filter on mtrl_code or lpn has no header column to match, so one condition of each kind is
     * rewritten as a raw SQL exists test against the line table. Its original value moves into
     * fixedParams as a named parameter. Example: mtrl_code M1 lists only transfers having a
     * wms_allot_mtrl line with M1. The subquery correlates with the header through xx.org_code and
     * xx.allot_code.
     */
    private void checkMtrlCodeOrLpnFindAllot(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> mtrlList = selectParams.getConditionDto("mtrl_code");
        Collection<ConditionDto> lpnList = selectParams.getConditionDto("lpn");
        if (mtrlList.isEmpty() && lpnList.isEmpty()) {
            return;
        }
        // Only one condition from the collection is rewritten, whichever CoreUtils.getAnyOne
        // returns; the value is bound as a string.
        if (!mtrlList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(mtrlList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("mtrl_code", conditionDto.getCondition().getValue() + "");
            conditionDto.getCondition().setValue("exists (select 1 from wms_allot_mtrl \n" +
                    " where xx.org_code = wms_allot_mtrl.org_code and xx.allot_code = wms_allot_mtrl.allot_code and\n" +
                    " wms_allot_mtrl.mtrl_code = :mtrl_code)");
        }

        // Same rewrite for LPN filters, matching against wms_allot_lpn.lpn.
        if (!lpnList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(lpnList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue() + "");
            conditionDto.getCondition().setValue("exists (select 1 from wms_allot_lpn \n" +
                    " where xx.org_code = wms_allot_lpn.org_code and xx.allot_code = wms_allot_lpn.allot_code and\n" +
                    " wms_allot_lpn.lpn = :lpn)");
        }
    }

}
