/*
 * Maintains the SKU groups of materials: master rows are the materials in bs_mtrl that own at
 * least one bs_sku_grp row of type 1, and each sub row shows one group with up to four SKU codes
 * pivoted into columns sku_code1 to sku_code4. On import, each group row is validated against the
 * material, supplier and SKU master data, and it gets a generated group code. On save, an updated
 * master row first deletes all existing group rows of its material, and each inserted sub row
 * writes one bs_sku_grp row per filled SKU slot. After the master row is saved, the groups are
 * read back and compared. Two groups with the same supplier and the same SKU codes are rejected.
 * The organization parameters bsp022 (the number of usable SKU slots) and bsp024 (whether a
 * supplier is mandatory) shape these checks.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SKU组
 *
 */


@DataModel("bs/bsSkuGrp")
public class BsSkuGrpModel extends MasterDataModel {


    /**
     * Supplies createCode, which produces new group codes from the BS_SKU_GRP numbering rule for
     * an organization, both on import and when a sub row is inserted.
     */
    @Autowired
    private BsService bsService;


    /**
     * Reads per-organization integer parameters. bsp022 is compared against the SKU slot number,
     * so it caps how many of the four slots may be filled. A bsp024 value of 1 makes sup_code
     * mandatory.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    public BsSkuGrpModel() {
        setModelCode("bs_sku_grp_mtrl");
        setTableName("bs_mtrl");
        // The exists subquery keeps only materials whose org and material code appear in
        // bs_sku_grp with sku_grp_type 1. That is the type written by disFromBsSkuGrp, so a
        // material without groups drops out of the list. The bracketed fragment refers to
        // org_power_list, which beforeSelect fills before every select.
        setBaseSelectSql("select bs_mtrl.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from bs_mtrl \n" +
                "left join ims_org on ims_org.org_code=bs_mtrl.org_code\n" +
                "left join vi_created_name on bs_mtrl.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_mtrl.updated_by=vi_updated_name.user_code \n" +
                "where exists(\n" +
                "select 1 from bs_sku_grp \n" +
                "where bs_mtrl.org_code=bs_sku_grp.org_code and bs_mtrl.mtrl_code=bs_sku_grp.mtrl_code and bs_sku_grp.sku_grp_type=1 \n" +
                "${and bs_sku_grp.org_code in (:org_power_list)})");

        // Ties org_code to ims_org for updates, with the rule flags 1 and 8 combined through
        // bitOr.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(new Object[]{Long.valueOf(1L), Long.valueOf(8L)})));

        SubDataModel subDataModel = new SubDataModel("bs_sku_grp");

        // The inner query numbers each group's rows with row_number, ordered first by sku_code.
        // The outer max(case ...) then folds rows 1 to 4 into sku_code1..4 and sku_name_1..4, so
        // only the first four SKUs of a group appear. Because sup_code is a grouping column, a
        // group holding several suppliers comes back as several rows. The filter on
        // bs_mtrl_sku_hd.mtrl_code also drops group rows whose SKU has no header for this
        // material. Every row gets seq 0 here; afterSelect renumbers seq.
        subDataModel.setBaseSelectSql("select bs_sku_grp.* from (select sku_grp_code,\n" +
                "0 as seq,\n" +
                "max(case when rw=1 then sku_code else null end) sku_code1,\n" +
                "max(case when rw=1 then sku_name else null end) sku_name_1,\n" +
                "  max(case when rw=2 then sku_code else null end) sku_code2,\n" +
                "  max(case when rw=2 then sku_name else null end) sku_name_2,\n" +
                "  max(case when rw=3 then sku_code else null end) sku_code3,\n" +
                "  max(case when rw=3 then sku_name else null end) sku_name_3,\n" +
                "  max(case when rw=4 then sku_code else null end) sku_code4,\n" +
                "  max(case when rw=4 then sku_name else null end) sku_name_4,\n" +
                "  sup_code,org_code,mtrl_code,sup_name\n" +
                "from (\n" +
                "select bs_mtrl_sku_hd.sku_name,bs_sku_grp.sku_grp_code,bs_sku_grp.sku_code,bs_sku_grp.sup_code,bs_sku_grp.org_code," +
                "\n" +
                "bs_sku_grp.mtrl_code,bs_sup.sup_name,\n" +
                "row_number()over(partition by sku_grp_code order by bs_sku_grp.sku_code,bs_sku_grp.org_code,bs_sku_grp.mtrl_code,bs_sup.sup_name,bs_mtrl_sku_hd.sku_name) rw \n" +
                "from bs_sku_grp \n" +
                "left join bs_sup on bs_sup.sup_code = bs_sku_grp.sup_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_sku_grp.org_code and bs_mtrl_sku_hd.sku_code = bs_sku_grp.sku_code \n" +
                "where bs_sku_grp.org_code=:org_code and bs_sku_grp.mtrl_code=:mtrl_code and bs_mtrl_sku_hd.mtrl_code =:mtrl_code \n" +
                ") a group by sku_grp_code,sup_code,org_code,mtrl_code,sup_name) bs_sku_grp where 1=1 ");

        subDataModel.setDefaultValueProvider(values -> {
            // New group sub rows start out marked valid with "y".
            values.setString("is_valid", "y");
        });
        // Registered on the master model, although sku_grp_code is filled explicitly by
        // setImportSkuGrpCode and disFromBsSkuGrp when it is empty.
        setAutoCodeColumns(new String[]{"sku_grp_code"});
        // Numbers new sub rows in seq starting from 1, matching the 1-based numbering afterSelect
        // applies to loaded rows.
        subDataModel.setAutoIncColumnCode("seq");
        subDataModel.setAutoIncBaseNum(1);
        add(subDataModel);

    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Only imported group sub rows get the custom handling; imported master rows pass through
        // unchanged.
        if ("bs_sku_grp".equals(event.getModel().getModelCode())) {
            importBsSkuGrp(event);
        }
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Binds the organizations the current user may select, which the master SQL uses to
        // restrict bs_sku_grp.org_code.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    /**
     * The checks run before the code is generated, so a row that fails validation never consumes a
     * code from the numbering rule. The row is flagged as applied only after every step succeeds.
     */
    private void importBsSkuGrp(UpdateRowEventObject event) {

        // 检查物料导入
        checkImportMtrl(event);

        // 检查供应商导入
        checkImportSup(event);

        // 检查SKU是否存在
        checkImportSkuCode(event);

        // 设置SKU组代码
        setImportSkuGrpCode(event);

        // 处理完成
        event.setApplied(true);

    }

    private void setImportSkuGrpCode(UpdateRowEventObject event) {
        // The two tests together cover a missing column as well as an empty one, so a generated
        // code replaces only a blank value and never an imported one.
        if (event.getCurrentRow().existsAndIsEmpty("sku_grp_code") || event.getCurrentRow().notExistsOrIsEmpty("sku_grp_code")) {
            // 生成编码
            DataRow params = new DataRowImpl();
            params.setString("org_code",event.getCurrentRow().getString("org_code"));
            params.setString("dn_rule_code","BS_SKU_GRP");
            event.getCurrentRow().setString("sku_grp_code",bsService.createCode(params));

        }
    }

    /**
     * Validates each filled SKU slot in order 1 to 4 and copies the SKU name into the matching
     * sku_name_n column. sku_code1 and org_code are checked on the current row, and mtrl_code on
     * the parent material row.
     */
    private void checkImportSkuCode(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        checkHelper.checkDataRow(currentRow, "sku_code1", 3L);
        checkHelper.checkDataRow(currentRow, "org_code", 3L);
        checkHelper.checkDataRow(parentRow, "mtrl_code", 3L);
        // Slot 1 is always allowed; slot n (2 to 4) requires ledNum ≥ n. For example, with bsp022
        // = 2, a row filling sku_code3 is rejected with bs.msg.0396.
        int ledNum = bsOrgPrmService.getInt(event.getCurrentRow().getString("org_code"), "bsp022", true);
        // One lookup row is reused for all slots. Only sku_code changes between slots, and sku_row
        // is overwritten by each checkImportBsMtrlSkuHd call before it is read.
        DataRow row = new DataRowImpl();
        row.setString("org_code", currentRow.getString("org_code"));
        row.setString("mtrl_code", parentRow.getString("mtrl_code"));
        if (currentRow.existsAndNotEmpty("sku_code1")) {
            row.setString("sku_code", currentRow.getString("sku_code1"));
            // 检查SKU基本信息是否存在
            checkImportBsMtrlSkuHd(row);
            //检查SKU是否定义是否存在领用BIN
            checkImportBsMtrlSkuHdLedBin(row);
            // 检查SKU编码不能相同
            ckSkuEq(currentRow.getString("sku_code1"), currentRow, new String[]{"2", "3", "4"});
            // sku_row holds the record returned by checkImportBsMtrlSkuHd for the SKU just
            // checked.
            DataRow skuRow = row.getObject("sku_row", DataRow.class);
            currentRow.setString("sku_name_1", skuRow.getString("sku_name"));
        }
        if (currentRow.existsAndNotEmpty("sku_code2")) {
            if (ledNum < 2) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0396",
                        new Object[]{currentRow.getString("org_code"), messageHelper.get("org_prm_name_key.bsp022"), 1, ledNum}));
            }
            row.setString("sku_code", currentRow.getString("sku_code2"));
            // 检查SKU基本信息是否存在
            checkImportBsMtrlSkuHd(row);
            //检查SKU是否定义是否存在领用BIN
            checkImportBsMtrlSkuHdLedBin(row);
            // 检查SKU编码不能相同
            ckSkuEq(currentRow.getString("sku_code2"), currentRow, new String[]{"1", "3", "4"});
            DataRow skuRow = row.getObject("sku_row", DataRow.class);
            currentRow.setString("sku_name_2", skuRow.getString("sku_name"));
        }
        if (currentRow.existsAndNotEmpty("sku_code3")) {
            if (ledNum < 3) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0396",
                        new Object[]{currentRow.getString("org_code"), messageHelper.get("org_prm_name_key.bsp022"), 1, ledNum}));
            }
            row.setString("sku_code", currentRow.getString("sku_code3"));
            // 检查SKU基本信息是否存在
            checkImportBsMtrlSkuHd(row);
            //检查SKU是否定义是否存在领用BIN
            checkImportBsMtrlSkuHdLedBin(row);
            // 检查SKU编码不能相同
            ckSkuEq(currentRow.getString("sku_code3"), currentRow, new String[]{"1", "2", "4"});
            DataRow skuRow = row.getObject("sku_row", DataRow.class);
            currentRow.setString("sku_name_3", skuRow.getString("sku_name"));
        }
        if (currentRow.existsAndNotEmpty("sku_code4")) {
            if (ledNum < 4) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0396",
                        new Object[]{currentRow.getString("org_code"), messageHelper.get("org_prm_name_key.bsp022"), 1, ledNum}));
            }
            row.setString("sku_code", currentRow.getString("sku_code4"));
            // 检查SKU基本信息是否存在
            checkImportBsMtrlSkuHd(row);
            //检查SKU是否定义是否存在领用BIN
            checkImportBsMtrlSkuHdLedBin(row);
            // 检查SKU编码不能相同
            ckSkuEq(currentRow.getString("sku_code4"), currentRow, new String[]{"1", "2", "3"});
            DataRow skuRow = row.getObject("sku_row", DataRow.class);
            currentRow.setString("sku_name_4", skuRow.getString("sku_name"));
        }
    }

    /**
     * Rejects the row if the SKU also appears in one of the listed other slots. For example,
     * sku_code1 = "A" and sku_code3 = "A" fails on the first slot's check, when key sku_code3 is
     * compared. Empty slots are skipped.
     */
    private void ckSkuEq(String sku, DataRow data, String[] seq) {
        for (String s : seq) {
            String key = "sku_code" + s;
            if (data.existsAndNotEmpty(key) && sku.equals(data.getString(key))) {
                DataRow temp = new DataRowImpl();
                temp.setObject("sku_code", sku);
                throw new BusinessException(checkHelper.getColumnExistsMsg(temp, new String[]{"sku_code"}));
            }
        }
    }

    /**
     * Requires the SKU header for this org, material and SKU to have at least one bs_mtrl_sku_dt
     * detail row. If it has none, the error names the material, SKU and org values. When the
     * header passes, checkSkuTypeSpcl decides whether the SKU's type still blocks it.
     */
    private void checkImportBsMtrlSkuHdLedBin(DataRow row) {

        String sql = "select 1 from\n" +
                "(select bs_mtrl_sku_hd.* from bs_mtrl_sku_hd  \n" +
                "where exists (\n" +
                "select 1 from bs_mtrl_sku_dt  \n" +
                "left join bs_sku_type_hd  on bs_sku_type_hd.sku_type_code = bs_mtrl_sku_dt.sku_type_code \n" +
                "and bs_sku_type_hd.org_code = bs_mtrl_sku_dt.org_code \n" +
                "where bs_mtrl_sku_hd.org_code = bs_mtrl_sku_dt.org_code and bs_mtrl_sku_hd.sku_code = bs_mtrl_sku_dt.sku_code \n" +
                ") ) bs_mtrl_sku_hd where org_code =:org_code and mtrl_code =:mtrl_code and sku_code =:sku_code";
        if (!masterDaoHelper.hasData(sql, row)) {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                    new Object[]{checkHelper.getColumnNameAndValue(row, new String[]{"mtrl_code", "sku_code", "org_code"})}));
        } else {
            // A true result means no detail row carries sku_type_spcl 1. The message then shows
            // the value stored into row by checkSkuTypeSpcl, translated into its display name.
            boolean flag = checkSkuTypeSpcl(row);//检查sku是否有特殊属性

            if (flag){
                String columnSkuCode = messageHelper.get("column.sku_code");
                String columnSkuTypeSpcl =  messageHelper.get("column.sku_type_spcl");
                String columnValueName = columnMapHelper.getColumnValueName("sku_type_spcl", row.getInt("sku_type_spcl"));
                String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{columnSkuCode,row.getString("sku_code"),columnSkuTypeSpcl,columnValueName});
                throw new BusinessException(message);
            }
        }


    }

    /**
     * Reads the sku_type_spcl of every detail row of the SKU through its type header. The SKU
     * passes (false) as soon as any row has the value 1.
     */
    private boolean checkSkuTypeSpcl(DataRow row) {
        String sql =" select skuhd.sku_type_spcl\n" +
                "from bs_mtrl_sku_dt dt\n" +
                "left join bs_sku_type_hd skuhd on skuhd.org_code = dt.org_code and skuhd.sku_type_code = dt.sku_type_code\n" +
                "where dt.org_code =:org_code and dt.sku_code =:sku_code and dt.mtrl_code =:mtrl_code ";
        DataTable dataTable = masterDaoHelper.select(sql, row);

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            int skuTypeSpcl = dataRow.getInt("sku_type_spcl");
            if (1 == skuTypeSpcl){
                return false;
            }
        }

        // With no row equal to 1, the first row's value is kept on row so the caller can put it
        // into the error message.
        row.setInt("sku_type_spcl",dataTable.get(0).getInt("sku_type_spcl"));
        return true;
    }

    /**
     * Looks up the SKU header for org, material and SKU through checkHelper. The returned record
     * is stored under sku_row for the caller.
     */
    private void checkImportBsMtrlSkuHd(DataRow row) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtrl_sku_hd");
        in.setString("org_code", row.getString("org_code"));
        in.setString("mtrl_code", row.getString("mtrl_code"));
        in.setString("sku_code", row.getString("sku_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("sku_row", dataRow);
    }

    /**
     * Enforces supplier presence according to bsp024. When a supplier is given, it is checked
     * against bs_sup and its name is copied into sup_name; with bsp024 not 1, an empty supplier is
     * accepted and skipped.
     */
    private void checkImportSup(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        int isSup = bsOrgPrmService.getInt(currentRow.getString("org_code"), "bsp024", true);
        if (1 == isSup && currentRow.notExistsOrIsEmpty("sup_code")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                    new Object[]{messageHelper.get("column.sup_code")}));
        }
        if (currentRow.notExistsOrIsEmpty("sup_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_sup");
        in.setString("sup_code", currentRow.getString("sup_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);
        currentRow.setString("sup_name", dataRow.getString("sup_name"));
    }

    /**
     * The parent's mtrl_code and the current row's org_code must be present. The material lookup
     * itself uses the org_code of the parent row.
     */
    private void checkImportMtrl(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();

        checkHelper.checkDataRow(parentRow, "mtrl_code", 3L);
        checkHelper.checkDataRow(currentRow, "org_code", 3L);

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtrl");
        in.setString("org_code", parentRow.getString("org_code"));
        in.setString("mtrl_code", parentRow.getString("mtrl_code"));
        in.setLong("check_type", 2057L);
        checkHelper.checkData(in);
    }

    /**
     * Runs only for the "complete" select. It replaces the constant seq 0 from the sub query with
     * 1, 2, 3… in the order the group rows were loaded.
     */
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        if (!"complete".equals(selectParams.getSelectModel()) ) {
            return;
        }
        dataTable.forEach(masterRow -> {
            DataTable dt = masterRow.getObject("bs_sku_grp", DataTable.class);
            // A material with no loaded group rows is left untouched.
            if (0 ==dt.size()){
                return;
            }
            for (int i = 0; i < dt.size(); i++) {
                dt.get(i).setInt("seq",i+1);
            }
            masterRow.setObject("bs_sku_grp", dt);
        });
    }

    /**
     * disMaster acts only on this model's own rows and disFromBsSkuGrp only on bs_sku_grp sub
     * rows, so for any one event at most one of them does work.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        //先 删除品目主表bs_sku_grp
        disMaster(event);

        // 品目SKU从表处理
        disFromBsSkuGrp(event);
    }

    /**
     * Turns the pivoted sub row into real bs_sku_grp rows. On insert it writes one row per filled
     * slot; on delete it removes every stored SKU of the group. Both paths flag the event as
     * applied.
     */
    private void disFromBsSkuGrp(UpdateRowEventObject event) {
        if (!"bs_sku_grp".equals(event.getModel().getModelCode())){
            return;
        }
        if ("insert".equals(event.getUpdateType())) {
            DataRow parentRow = event.getParentRow();
            DataRow currentRow = event.getCurrentRow();
            // Unlike import, only a present but empty sku_grp_code triggers generation here.
            if (currentRow.existsAndIsEmpty("sku_grp_code")) {
                // 生成编码
                DataRow params = new DataRowImpl();
                params.setString("org_code",currentRow.getString("org_code"));
                params.setString("dn_rule_code","BS_SKU_GRP");
                currentRow.setString("sku_grp_code",bsService.createCode(params));
            }
            // 每个非空SKU写入一行bs_sku_grp
            for (int i = 1; i < 5; i++) {
                // Slots 1 to 4 are scanned, and empty ones are skipped. For example, sku_code1 =
                // "A", sku_code2 empty and sku_code3 = "B" inserts two rows sharing the same group
                // code, org, material and supplier.
                if (StringUtils.isNotEmpty(currentRow.getString("sku_code"+i))){
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    dataRow.setString("sku_grp_code", DataRowUtils.getStringOrOld(currentRow, "sku_grp_code"));
                    dataRow.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));
                    dataRow.setString("sup_code", DataRowUtils.getStringOrOld(currentRow, "sup_code"));
                    dataRow.setString("sku_code", currentRow.getString("sku_code"+i));
                    // Type 1 is the value the master select requires, so the material stays listed
                    // once it has these rows.
                    dataRow.setInt("sku_grp_type", 1);
                    // Refuses a second row with the same SKU in the same group of the same org and
                    // material.
                    checkSkuCode(dataRow);
                    masterDaoHelper.insertTable("bs_sku_grp", dataRow);
                }
            }
            event.setApplied(true);
        }

        if("delete".equals(event.getUpdateType())){
            // The group's SKUs are read from the table rather than from the sub row, so SKUs
            // beyond the four shown columns are deleted too.
            String sql = "select sku_code from bs_sku_grp \n" +
                    " where org_code=:org_code and mtrl_code=:mtrl_code\n" +
                    " and sku_grp_code=:sku_grp_code";
            DataRow params = new DataRowImpl();
            DataRow currentRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            params.setString("sku_grp_code", DataRowUtils.getStringOrOld(currentRow, "sku_grp_code"));
            params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
            params.setString("mtrl_code", DataRowUtils.getStringOrOld(parentRow, "mtrl_code"));
            DataTable dts = masterDaoHelper.select(sql,params );
            if (dts.isNotEmpty()){
                DataTable dels = new DataTable();
                dts.forEach(oldRow -> {
                    DataRowImpl temp = new DataRowImpl();
                    dels.add(temp);
                    // The keys for deleteTable are passed under old_ names. Group code and org
                    // come from the current and parent rows, and each sku_code comes from the
                    // stored rows.
                    temp.setObject("old_sku_grp_code", DataRowUtils.getStringOrOld(currentRow, "sku_grp_code"));
                    temp.setObject("old_org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                    temp.setObject("old_sku_code", oldRow.getObject("sku_code"));
                });
                if (dels.isNotEmpty()){
                    masterDaoHelper.deleteTable("bs_sku_grp",dels.getRows());
                }
            }
            event.setApplied(true);
        }

    }

    /**
     * For an update of the master row, every bs_sku_grp row of its org and material is deleted,
     * regardless of group code or type. Group rows the material should keep have to be inserted
     * again through the insert branch of disFromBsSkuGrp.
     */
    private void delBsSkuGrp(UpdateRowEventObject event){
        if ("update".equals(event.getUpdateType())) {
            DataRow row = new DataRowImpl();
            DataRow parentRow = event.getParentRow();
            row.setObject("org_code",DataRowUtils.getObjectOrOld(parentRow,"org_code"));
            row.setObject("mtrl_code",DataRowUtils.getObjectOrOld(parentRow,"mtrl_code"));
             String sql = "delete from bs_sku_grp where org_code=:org_code and mtrl_code=:mtrl_code";
            masterDaoHelper.update(sql,row);
        }
    }

    /**
     * Handles only events of this master model: the duplicate check for a newly inserted material,
     * then the wipe for an update. Every such event is flagged as applied.
     */
    private void disMaster(UpdateRowEventObject event) {
        if(event.getModel() != this){
            return;
        }
        checkParentRow(event);
        delBsSkuGrp(event) ;
        event.setApplied(true);
    }

    /**
     * Matches on org, material, SKU and group code, so the same SKU may still belong to a
     * different group of the same material.
     */
    private void checkSkuCode(DataRow dataRow){
        String sql = " select 1 from bs_sku_grp \n" +
                " where org_code=:org_code and mtrl_code=:mtrl_code \n" +
                " and sku_code=:sku_code and sku_grp_code=:sku_grp_code  ";
        if (masterDaoHelper.hasData(sql,dataRow)){
            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",new Object[]{checkHelper.getColumnNameAndValue(dataRow,new String[]{"sku_code"})}));
        }
    }

    /**
     * Validates the saved result rather than the submitted rows: the groups are rebuilt from
     * bs_sku_grp for the org and material after an insert or update.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        if(event.getModel() != this){
            return;
        }
        if ("insert".equals(event.getUpdateType())||"update".equals(event.getUpdateType())) {
            // This pivot orders each group's SKUs only by sku_code. Groups holding the same SKU
            // set therefore produce the same sku_code1..4 values regardless of the order they were
            // entered in.
            String sql = "select bs_sku_grp.* from (select sku_grp_code, 0 as seq,  " +
                    "max(case when rw=1 then sku_code else null end) sku_code1,\n" +
                    "  max(case when rw=2 then sku_code else null end) sku_code2,\n" +
                    "  max(case when rw=3 then sku_code else null end) sku_code3,\n" +
                    "  max(case when rw=4 then sku_code else null end) sku_code4,sup_code from (\n" +
                    "select sku_grp_code,sku_code,sup_code,row_number()over(partition by sku_grp_code order by sku_code) rw \n" +
                    "from bs_sku_grp where org_code=:org_code and mtrl_code=:mtrl_code) a  group by sku_grp_code,sup_code) bs_sku_grp where 1=1 ";
            DataRow params = new DataRowImpl();
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            params.setString("org_code", orgCode);
            params.setString("mtrl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mtrl_code"));
            DataTable dataTable = masterDaoHelper.select(sql, params);
            // A saved material must still have at least one group; otherwise bs.msg.0163 is
            // raised.
            if (dataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0163", new Object[]{}));
            }
            checkFormRowGrp(dataTable, orgCode);
        }
    }

    /**
     * Compares every pair of pivoted rows by their key from groupGrpData. When two keys are equal,
     * it reports both group codes.
     */
    private void checkFormRowGrp(DataTable dataTable, String orgCode) {
        int ledNum = bsOrgPrmService.getInt(orgCode, "bsp022", true);
        int isSup = bsOrgPrmService.getInt(orgCode, "bsp024", true);
        List<String> useds = new ArrayList<>();
        for (int i = 0; i < dataTable.size(); i++) {
            String currGrpCode = dataTable.get(i).getString("sku_grp_code");
            useds.add(currGrpCode);
            String currG1 = groupGrpData(dataTable.get(i), ledNum, isSup);
            for (int j = 0; j < dataTable.size(); j++) {
                String rowGrpCode = dataTable.get(j).getString("sku_grp_code");
                // useds holds each group code already taken as the outer row, including the
                // current one. This skips self-comparison and pairs already checked, and it also
                // skips other rows that carry the same group code.
                if (useds.contains(rowGrpCode)) {
                    continue;
                }
                String rowG1 = groupGrpData(dataTable.get(j), ledNum, isSup);
                if (currG1.equals(rowG1)) {
                    String message1 = checkHelper.getColumnNameAndValue(dataTable.get(j), new String[]{"sku_grp_code"});
                    String message2 = checkHelper.getColumnNameAndValue(dataTable.get(i), new String[]{"sku_grp_code"});
                    throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",
                            new Object[]{message1 + "、" + message2}));
                }
            }
        }
    }

    /**
     * Builds the comparison key by concatenating sup_code with the first ledNum SKU codes. For
     * example, ledNum 2, supplier S1 and SKUs A, B give "S1AB". A null part is concatenated as the
     * text "null", so groups without a supplier still compare equal to each other.
     */
    private String groupGrpData(DataRow dataRow, int ledNum, int isSup) {
        String supCode = dataRow.getString("sup_code");
        String skuCode1 = dataRow.getString("sku_code1");
        String skuCode2 = dataRow.getString("sku_code2");
        String skuCode3 = dataRow.getString("sku_code3");
        String skuCode4 = dataRow.getString("sku_code4");
        // When bsp024 is 1, every stored group must have a supplier.
        if (1 == isSup && StringUtils.isEmpty(supCode)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                    new Object[]{messageHelper.get("column.sup_code")}));
        }
        // A ledNum of 0 or less is treated like 1; any value above 3 uses all four slots.
        if (ledNum <= 1) {
            return supCode + skuCode1;
        } else if (ledNum <= 2) {
            return supCode + skuCode1 + skuCode2;
        } else if (ledNum <= 3) {
            return supCode + skuCode1 + skuCode2 + skuCode3;
        } else {
            return supCode + skuCode1 + skuCode2 + skuCode3 + skuCode4;
        }
    }

    /**
     * Applies only when the parent material row is itself being inserted. Such a row is refused if
     * bs_sku_grp already holds groups for its org and material, and the message names the material
     * and its org.
     */
    private void checkParentRow(UpdateRowEventObject event) {
        DataRow parentRow = event.getParentRow();
        if(parentRow ==null){
            return;
        }
        String updateType = parentRow.getString("_update_type_");
        if (!"insert".equals(updateType)){
            return;
        }
        String sql = "select 1 from bs_sku_grp \n" +
                " where bs_sku_grp.org_code = :org_code and bs_sku_grp.mtrl_code = :mtrl_code ";
        if (masterDaoHelper.hasData(sql,   (parentRow))){
            throw new BusinessException(messageHelper.getAsFormat("common.record.exists.with.org",
                    new Object[]{checkHelper.getColumnNameAndValue(parentRow, new String[]{"mtrl_code"}),parentRow.getObject("org_code")}));
        }
    }
}
