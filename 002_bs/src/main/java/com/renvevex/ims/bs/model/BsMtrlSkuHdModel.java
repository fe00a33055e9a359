/*
 * Maintains material SKU headers in bs_mtrl_sku_hd and their attribute rows in bs_mtrl_sku_dt,
 * which the constructor registers as a sub-model. For each row, beforeUpdateRow checks header
 * inserts against the material and allows one default SKU per material on header inserts and
 * updates. For detail inserts it checks the owning header and the SKU type, then inserts the row
 * itself. afterUpdate then rejects a SKU whose attribute set equals that of another SKU of the
 * same material, except in a request that beforeImportRow has flagged as an import.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * bs_mtrl_sku_hd
 * 物料sku
 **/
@DataModel("bs/bsMtrlSkuHd")
public class BsMtrlSkuHdModel extends MasterDataModel {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public BsMtrlSkuHdModel() {
        setModelCode("bs_mtrl_sku_hd");
        // Left joins keep a header row in the result even when its material, organisation or user
        // name lookups find no match; the material columns come from bs_mtrl, matched on org and
        // material code.
        setBaseSelectSql("select bs_mtrl_sku_hd.*,\n"
            + "bm.mtrl_spcl,bm.is_msd,bm.is_led,bm.mtrl_name,bm.mtrl_desc,\n"
            + "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name \n"
            + "from bs_mtrl_sku_hd \n"
            + "left join bs_mtrl bm on bm.org_code = bs_mtrl_sku_hd.org_code "
            + "and bm.mtrl_code = bs_mtrl_sku_hd.mtrl_code "
            + "left join ims_org on bs_mtrl_sku_hd.org_code = ims_org.org_code \n"
            + "left join vi_created_name on bs_mtrl_sku_hd.created_by=vi_created_name.user_code \n"
            + "left join vi_updated_name on bs_mtrl_sku_hd.updated_by=vi_updated_name.user_code \n");

        // New header rows start valid and not the default SKU, so checkIsDefsku lets them through
        // unless is_defsku is set to something other than n.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_defsku", "n");
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        SubDataModel bsMtrlSkuDtModel = new SubDataModel("bs_mtrl_sku_dt");

        // Detail rows are fetched per header through the org_code, mtrl_code and sku_code
        // parameters, with the SKU type name and kind joined from bs_sku_type_hd.
        bsMtrlSkuDtModel.setBaseSelectSql("select dt.*,  sku.sku_type_spcl ,sku.sku_type_name,\n"
                + "vi_created_name.created_name,vi_updated_name.updated_name\n"
                + "from bs_mtrl_sku_dt dt\n"
                + "left join vi_created_name on dt.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on dt.updated_by=vi_updated_name.user_code\n"
                + "left join bs_sku_type_hd sku on sku.org_code = dt.org_code and sku.sku_type_code = dt.sku_type_code \n"
                + "where dt.org_code =:org_code and dt.mtrl_code =:mtrl_code and dt.sku_code =:sku_code");
        bsMtrlSkuDtModel.setDefaultValueProvider(values -> values.setString("is_valid", "y"));

        addVerificationRule(new DeleteReferenceVerificationRule("bs_mn_opts"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_stock"));

        add(bsMtrlSkuDtModel);
    }

    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // 是否正进行sku的导入，导入时不在此处校验
        Object obj = requestHelper.getAttribute("import_sku_data_1");
        // Only beforeImportRow sets this attribute, during an import of this model; then the
        // duplicate check is skipped for the whole table, otherwise every updated row is checked.
        if (null == obj) {
            for (DataRowImpl row : dataTable.getRows()) {
                checkMtrlSkuEq(row);
            }
        }
    }

    /**
     * 检查物料主数据中同一个sku是否存在等同数据
     */
    private void checkMtrlSkuEq(DataRow currentRow) {
        // Builds the query parameters from the row's keys, read through getStringOrOld as
        // elsewhere in this class.
        DataRow temp = new DataRowImpl();
        temp.setString("org_code",DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setString("mtrl_code",DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
        temp.setString("sku_code",DataRowUtils.getStringOrOld(currentRow, "sku_code"));
        // 查询bs_mtrl_sku_hd,bs_mtrl_sku_dt ，看是否有相同数据(多个sku属性一致)
        String sql = "with tmp_mtrl as (\n" +
                "  select a.org_code,a.mtrl_code,a.sku_code,b.sku_type_code,b.sku_type_value,\n"+
                "    row_number() over(partition by a.org_code,a.mtrl_code,a.sku_code order by b.sku_type_code,b.sku_type_value) rw,\n" +
                "    count(1) over(partition by a.org_code,a.mtrl_code,a.sku_code) cn\n" +
                "  from bs_mtrl_sku_hd a \n"+
                "    left join bs_mtrl_sku_dt b  on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code \n" +
                "  where a.org_code=:org_code\n"+
                "    and a.mtrl_code=:mtrl_code      \n"+
                ")\n" +
                "select distinct org_code,mtrl_code,sku_code\n"+
                "from (\n" +
                "  select a.*,count(1)  over(partition by a.org_code,a.mtrl_code,a.sku_code) new_cn\n" +
                "  from tmp_mtrl a\n" +
                "  where sku_code<>:sku_code\n" +
                "    and exists( select 1 from tmp_mtrl x where x.sku_code=:sku_code  and a.rw=x.rw and a.cn=x.cn \n"+
                "      and case when a.sku_type_code is null then N'-' else a.sku_type_code end=case when x.sku_type_code is null then N'-' else x.sku_type_code end\n"+
                "      and case when a.sku_type_value is null then N'-' else a.sku_type_value end=case when x.sku_type_value is null then N'-' else x.sku_type_value end )  \n" +
                ") y\n" +
                "where cn=new_cn ";

        // The query ranks each SKU's detail rows of this material by type code and value (rw) and
        // counts them (cn). It keeps another SKU only when every one of its rows matches the
        // same-ranked row of this SKU, with nulls compared as '-', and the counts agree. Example:
        // this SKU has (COLOR,RED),(SIZE,L); S2 with the same two rows gives cn=new_cn=2 and is
        // returned, while S3 with only (COLOR,RED) has cn=1 and finds no match. A SKU with no
        // details joins as one null row, so two detail-less SKUs also match.
        DataTable dts =  masterDaoHelper.select(sql,temp);
        if(dts.isNotEmpty()){
            String val1 = checkHelper.getColumnNameAndValue(temp,new String[]{"org_code", "mtrl_code", "sku_code"});
            String val2 = "";
            for (int i = 0; i < dts.getRows().size(); i++) {
                // At most three matching SKU codes are listed in the message, each followed by the
                // common.stopsign text.
                if(i==3){
                    break;
                }
                val2= val2+ dts.get(i).getString("sku_code")+ messageHelper.get("common.stopsign");
            }
            // dts is non-empty here, so val2 holds at least one code and separator and the
            // substring length cannot go negative.
            val2 = val2.substring(0, val2.length()-1);
            // Message bs.msg.2576 receives the column names and values of the current key and the
            // matching SKU codes; the exception propagates out of afterUpdate.
            String msg = messageHelper.getAsFormat("bs.msg.2576", val1,val2);
            throw new BusinessException(msg);
        }
    }

    /**
     * 物料导入时
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // Only imports whose model code equals bs_mtrl_sku_hd set the flag, which afterUpdate
        // reads to skip the per-row duplicate check for the rest of that request.
        if(modelDto.getModelCode().equals(this.getModelCode())){
            requestHelper.setAttribute("import_sku_data_1", "y");
        }
    }

    /**
     * 虚拟导入
     */
    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        // Compares by reference against the registered detail sub-model; header rows in a virtual
        // import fall through untouched.
        if (event.getModel() == this.getModel("bs_mtrl_sku_dt")) {
            checkVirtualImportRow(event);

            checkBsMtrlSkuDtImport(event);

            event.setApplied(true);//bsMtrlSkuDt不需要框架添加
        }
    }

    /**
     * bsMtrlSkuDt导入校验，只在insert的场景下执行
     */
    private void checkBsMtrlSkuDtImport(UpdateRowEventObject event) {
        // 如果不是insert操作，直接返回
        if (!"insert".equals(event.getUpdateType())) {
            return;
        }
        checkMtrlSkuDt(event);
    }


    /**
     * 更新数据之前
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Header rows: inserts check the material, and inserts and updates check the default flag;
        // any other update type passes.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                checkMasterImport(event);// 校验主数据的基础属性
            }
            if ("insert".equals(event.getUpdateType())||"update".equals(event.getUpdateType())) {
                checkIsDefsku(event);  //当需把该字段改为 是时，检查该物料是否存在默认sku
            }
        }

        // Rows of a sub-model on insert: the owning header must exist first, then detail rows are
        // validated and inserted here.
        if (this != event.getModel()) {
            if ("insert".equals(event.getUpdateType())) {
                checkMaster(event);

                // 处理子表的新增虚拟值
                disposeMtrlSkuDt(event);
            }
        }
    }


    /**
     * 校验物料主数据
     */
    private void checkMasterImport(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        DataRow sceneData = new DataRowImpl();
        // 指定模型名称
        sceneData.setString("model_code", "bs_mtrl");
        sceneData.setString("org_code", currentRow.getString("org_code"));
        sceneData.setString("mtrl_code", currentRow.getString("mtrl_code"));

        sceneData.setLong("check_type", 65545L);

        checkHelper.checkData(sceneData);
    }


    /**
     * 子表的新增
     */
    private void disposeMtrlSkuDt(final UpdateRowEventObject event){
        // checkMaster has already run for any sub-model row; only bs_mtrl_sku_dt rows go on to the
        // type checks and the manual insert.
        if (!"bs_mtrl_sku_dt".equals(event.getModel().getModelCode())) {
            return;
        }
        checkMtrlSkuDt(event);

        addMtrlSkuDt(event); // 新增
    }


    /**
     * 新增子表数据
     */
    private void addMtrlSkuDt(final UpdateRowEventObject event){
        DataRow currentRow = event.getCurrentRow();
        if (null == currentRow) {
            return;
        }

        // The duplicate-type check runs before the insert, so a repeated sku_type_code under the
        // same SKU fails with a message instead of reaching the table.
        checkAddMtrlSkuDt(currentRow);

        masterDaoHelper.insertTable("bs_mtrl_sku_dt", currentRow);
        // 已手动插入，框架不再插入
        event.setApplied(true);
    }

    /**
     * 相同物料下,不允许存在相同为sku_type_code
     */
    private void checkAddMtrlSkuDt(final DataRow currentRow){
        String sql = "select 1 from bs_mtrl_sku_dt where org_code=:org_code and mtrl_code=:mtrl_code and sku_code=:sku_code and sku_type_code=:sku_type_code";
        if(masterDaoHelper.hasData(sql,currentRow)){
            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",checkHelper.getColumnNameAndValue(currentRow, new String[]{"mtrl_code","sku_code","sku_type_code"})));
        }
    }


    /**
     * 校验bsMtrlSkuDt
     * 1.根据org_code、sku_type_code校验sku类型是否存在
     * 2.sku_type_spcl为2时，以sku_type_value作为mpwork_code，校验机种是否存在
     * 否则sku_type_value不为空时，校验sku类型明细是否存在
     */
    private void checkMtrlSkuDt(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        if (null == currentRow) {
            return;
        }
        DataRow in = new DataRowImpl();
        // 指定模型名称
        in.setString("model_code", "bs_sku_type_hd");
        // The SKU type lookup returns the bs_sku_type_hd row, whose values fill missing columns
        // and decide the branch below.
        in.addAll(currentRow, new String[]{"org_code", "sku_type_code"});
        in.setLong("check_type", 9L);
        // 获取sku类型数据
        DataRow dataRow = checkHelper.checkData(in);

        if (currentRow.notExists("sku_type_name")) {
            currentRow.setObject("sku_type_name", dataRow.getObject("sku_type_name"));
        }
        if (currentRow.notExists("sku_type_spcl")) {
            currentRow.setObject("sku_type_spcl", dataRow.getObject("sku_type_spcl"));
        }

        // The kind is read from the master row, not from currentRow, so a sku_type_spcl supplied
        // with the row does not change which check runs.
        int tempTypeSpcl = dataRow.getInt("sku_type_spcl");

        // Kind 2: the value is treated as an mpwork_code, copied into the row and checked against
        // bs_mpwork; in.clear() drops the earlier keys so the reused row carries only the new
        // check.
        if (2 == tempTypeSpcl) {
            String skuTypeValue = currentRow.getString("sku_type_value");
            currentRow.setString("mpwork_code", skuTypeValue);

            in.clear();
            // 指定模型名称
            in.setString("model_code", "bs_mpwork");
            in.setString("org_code", currentRow.getString("org_code"));
            in.setString("mpwork_code", currentRow.getString("mpwork_code"));
            in.setLong("check_type", 9L);
            checkHelper.checkData(in);
        } else {            // skuTypeSpcl不为2
            in.clear();
            // 指定模型名称
            in.setString("model_code", "bs_sku_type_dt");
            in.addAll(currentRow, new String[]{"org_code", "sku_type_code"});
            in.setLong("check_type", 9L);
            // For other kinds an empty sku_type_value is allowed and skips the bs_sku_type_dt
            // detail check.
            if (currentRow.existsAndNotEmpty("sku_type_value")) {
                in.setObject("sku_type_value", currentRow.getObject("sku_type_value"));
                checkHelper.checkData(in);
            }
        }
    }


    /**
     * 子表新增时，校验所属的物料sku主数据
     */
    private void checkMaster(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        if (null == currentRow) {
            return;
        }
        // Verifies the owning header exists, by its three key columns, before a sub-model row is
        // inserted.
        DataRow sceneData = new DataRowImpl();
        // 指定模型名称
        sceneData.setString("model_code", "bs_mtrl_sku_hd");
        sceneData.setString("org_code", currentRow.getString("org_code"));
        sceneData.setString("mtrl_code", currentRow.getString("mtrl_code"));
        sceneData.setString("sku_code", currentRow.getString("sku_code"));

        sceneData.setLong("check_type", 1L);

        checkHelper.checkData(sceneData);
    }


    /**
     * 物料is_defsku字段校验
     * 1.根据物料sku的 组织，物料，是否默认sku，查找是否已存在默认sku
     * 存在，提示，已存在默认sku
     * 否：成功
     * @param event：更新事件对象
     */
    private void checkIsDefsku(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();

        // 当是更新时，且没有is_defsku值
        if("update".equals(event.getUpdateType()) && currentRow.notExistsOrIsEmpty("is_defsku")){
            return;
        }
        String isDefsku = DataRowUtils.getStringOrOld(currentRow, "is_defsku");

        // 当当前值是否 时，任何数据都可以
        if("n".equals(isDefsku)){
            return;
        }

        // Any other existing header of the same org and material with the same is_defsku value blocks
        // the change. This keeps at most one default SKU per material.
        String sql = "select b.org_code,b.mtrl_code,b.sku_code \n" +
                "from bs_mtrl_sku_hd b \n" +
                "where b.is_defsku = :is_defsku and b.org_code = :org_code and b.mtrl_code = :mtrl_code " +
                "and b.sku_code <> :sku_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("is_defsku",DataRowUtils.getStringOrOld(currentRow,"is_defsku"));
        temp.setObject("org_code",DataRowUtils.getStringOrOld(currentRow,"org_code"));
        temp.setObject("mtrl_code",DataRowUtils.getStringOrOld(currentRow,"mtrl_code"));
        temp.setObject("sku_code",DataRowUtils.getStringOrOld(currentRow,"sku_code"));
        // Example: material M already has S1 with is_defsku y; inserting S2 with y makes the query
        // return S1, so bs.msg.0178 is raised with M and S1, while inserting S2 with n has already
        // returned above.
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

        if (null != dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0178",dataRow.getString("mtrl_code"),dataRow.getString("sku_code")));
        }
    }

}
