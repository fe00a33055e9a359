/*
 * Maintains return (RMA) material LPN records in bs_lpn_reg through the master data model
 * framework. The constructor fixes the query, default values and verification rules, and the row
 * hooks validate imports, inserts and deletes. A plain manual insert is only marked applied in
 * beforeUpdateRow; afterUpdate then expands the first inserted row into lpn_qty copies with
 * generated label codes and writes them, plus log rows, in one batch. The per-thread judge value,
 * set during the insert event, tells afterUpdate whether to take that batch path or the MD_LPN
 * path. Two endpoints read rows for label printing and then stamp them as printed.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * LPN档案退货(bs/bsLpnRegReturn)
 *
 * <br>ims-business-wms(基础资料)-wms-business(LPN档案 )-BS_LPN_REG_RETURN<br>
 * <br>Table:bs_lpn_reg->LPN档案</br>
 * <br>Table:bs_cust_mtrltf->客供料地图</br>
 * <br>Table:bs_mtrl_sku_hd->物料SKU</br>
 * <br>Table:bs_country->国家</br>
 * <br>Table:bs_mf->制造商</br>
 * <br>Table:bs_sup->供应商</br>
 * <br>Table:bs_cust->客户</br>
 * <br>Table:bs_mtrl->物料</br>
 * <br>Table:bs_mtrl_msd->物料MSD</br>
 * <br>Table:ims_user->用户</br>
 * <br>Table:ims_org->ims_org->查询名称所需的表</br>
 */
@DataModel("bs/bsLpnRegReturn")
public class BsLpnRegReturnModel extends MasterDataModel {

    /** 组织参数服务service */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Supplies createLabelCode, which afterUpdate calls to generate the LPN codes for a batch
     * insert.
     */
    @Autowired
    private BsService bsService;

    /** 标签打印service */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * Used only by getPrintData, to turn date columns into strings when the print tool type is 3.
     */
    @Autowired
    private FormatHelper formatHelper;

    /** 基础资料拦截请求service */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    /**
     * 导入MD_LPN标志
     */
    private String LPN_MD_CODE = "_y_";

    /**
     * 当前新增行的MD_LPN标志 (每个请求线程各存一份, 同时保存的用户互不覆盖)
     */
    private final ThreadLocal<String> judge = ThreadLocal.withInitial(() -> "");

    /**
     * Binds the model to bs_lpn_reg and registers the query, defaults and rules the framework
     * applies; the lpn_qty number rule allows zero up to DbConstants.QTY_MAX_VALUE, while
     * afterUpdate narrows a batch count to 1..9999.
     */
    public BsLpnRegReturnModel() {
        setModelCode("bs_lpn_reg");
        // The where clause limits this model to return rows of LPN type 1, and it must stay the
        // last clause because getPrintData appends " and ..." to this text. Every join is a left
        // join, so a row whose material, supplier or user is missing still appears, with null
        // names.
        setBaseSelectSql("select bs_lpn_reg.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_mtrl_msd.msd_lv_code,\n" +
                "bs_sup.sup_name,\n" +
                "bs_cust.cust_name,\n" +
                "bs_cust_mtrltf.cust_mtrlver,\n" +
                "bs_mf.mf_name,\n" +
                "ims_org.org_name,\n" +
                "bs_country.country_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n"+
                "u1.user_name print_name,\n"+
                "u2.user_name used_name,\n"+
                "vi_created_name.created_name,\n"+
                "vi_updated_name.updated_name\n"+
                "from bs_lpn_reg\n"+
                "left join bs_cust_mtrltf on bs_lpn_reg.org_code = bs_cust_mtrltf.org_code\n"+
                "and bs_lpn_reg.cust_code = bs_cust_mtrltf.cust_code\n"+
                "and bs_lpn_reg.cust_mtrl_code = bs_cust_mtrltf.cust_mtrl_code\n"+
                "left join bs_mtrl_sku_hd on bs_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n"+
                "and bs_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n"+
                "and bs_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n"+
                "left join bs_country on bs_lpn_reg.country_code = bs_country.country_code\n"+
                "left join bs_mf on bs_lpn_reg.mf_code = bs_mf.mf_code\n"+
                "left join bs_sup on bs_lpn_reg.sup_code = bs_sup.sup_code\n"+
                "left join bs_cust on bs_lpn_reg.cust_code = bs_cust.cust_code\n"+
                "left join bs_mtrl on bs_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n"+
                "and bs_lpn_reg.org_code = bs_mtrl.org_code\n"+
                "left join bs_mtrl_msd on bs_lpn_reg.mtrl_code = bs_mtrl_msd.mtrl_code\n"+
                "and bs_lpn_reg.org_code = bs_mtrl_msd.org_code\n"+
                "left join ims_user u1 on bs_lpn_reg.print_by =u1.user_code \n"+
                "left join ims_user u2 on bs_lpn_reg.used_by  =u2.user_code \n"+
                "left join ims_org on bs_lpn_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_lpn_reg.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n"+
                "where is_rma='y' and lpn_type=1");

        // 设置默认值提供器
        setDefaultValueProvider(values -> {
            // Defaults fill a new row before the user edits it; reg_src_type 1 is later replaced
            // by 2 for imported rows in the update hooks.
            values.setInt("lpn_crs_type", 1);
            values.setInt("lpn_loc_stat", 1);
            values.setInt("lpn_use_type", 0);
            values.setInt("lpn_nest_type", 0);
            values.setInt("reg_src_type", 1);
            values.setInt("lpn_unit_type", 0);
            // 设置为未打印
            values.setString("is_print", "n");
            // New LPNs start unprinted and unused, which is what keeps them deletable in the
            // delete branch of beforeUpdateRow.
            values.setString("is_lpn_used", "n");
            // 设置为退货
            values.setString("is_rma", "y");
        });

        // 添加删除验证
        addVerificationRule(new DeleteReferenceVerificationRule("wms_ro_lpn_dt"));
        //更新关联验证
        // 1.组织
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr
                (9L)));
        // 2.物料
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr
                (8201L)));
        // 3. 供应商
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr
                (9L)));
        // 4. 供应商物料地图
        addVerificationRule(new UpdateRelationVerificationRule("sup_mtrl_code", "bs_sup_mtrltf", CoreUtils.bitOr
                (9L)));
        // 5. 客户
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr
                (9L)));
        // 6. 客供料地图
        addVerificationRule(new UpdateRelationVerificationRule("cust_mtrl_code", "bs_cust_mtrltf", CoreUtils.bitOr
                (9L)));
        // 7. 制造商
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr
                (9L)));
        // 8. 制造商物料地图
        addVerificationRule(new UpdateRelationVerificationRule("mf_mtrl_code", "bs_mf_mtrltf", CoreUtils.bitOr
                (9L)));
        // 9. 国家
        addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country", CoreUtils.bitOr
                (9L)));
        // 10. 物料SKU
        addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr
                (9L)));
        //数字检查
        addVerificationRule(new UpdateNumberVerificationRule("lpn_qty", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
    }

    /**
     * 在导入前置操作中对插入的数据行加额外检查:1.客户编码有效性检查;2.物料编码有效性检查;3.物料是否启用SKU;<br>
     * 4.生产日期不能大于当前系统时间;5.当客供料编码存在时检查客供料地图
     *
     * @param model 当前模型对象
     * @param modelDto 模型传输对象
     * @param dataRow 插入的数据行
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // The parent hook runs first, so its checks see the row before the type and return flags
        // are forced below.
        super.beforeImportRow(model, modelDto, dataRow);
        // 设置lpn类型为1:材料
        dataRow.setInt("lpn_type", 1);
        // 设置是否是退货为:y
        dataRow.setString("is_rma", "y");
        // 1.客户编码有效性检查
        // 2.物料编码有效性检查
        checkHelper.checkDataRow(dataRow, new String[]{"cust_code", "mtrl_code"}, 3L);
        // Used only by step 5, which clears it before filling it.
        DataRowImpl checkParams = new DataRowImpl();
        // 3.物料是否启用SKU
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", dataRow, 8201L);
        // checkData returns the bs_mtrl row for the row's material; when is_use_sku is 'n', any
        // row carrying a sku_code is rejected, while 'y' or null leaves the SKU optional here.
        if ("n".equals(bsMtrl.getString("is_use_sku")) && dataRow.existsAndNotNull("sku_code")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803", new Object[]{dataRow.getString("mtrl_code")}));
        }
        // 4.生产日期不能大于当前时间
        if (dataRow.existsAndNotNull("mf_date")) {
            // The limit is database server time, not the application clock; a mf_date equal to
            // server time passes and only later values fail.
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            if (DateTimeUtils.greater(dataRow.getDate("mf_date"), serverDateTime)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.less.equal", new Object[]{
                        checkHelper.getColumnNameAndValue(dataRow, "mf_date"), messageHelper.get("common.ui.current.time")}));
            }
        }
        // 5.当客供料编码存在时检查客供料地图
        if (dataRow.existsAndNotNull("cust_mtrl_code")) {
            // The customer material map lookup matches org, customer, customer material and
            // material together, so a mapping that exists only for a different material fails the
            // check.
            checkParams.clear();
            checkParams.setString("model_code", "bs_cust_mtrltf");
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("cust_code", dataRow.getString("cust_code"));
            checkParams.setString("cust_mtrl_code", dataRow.getString("cust_mtrl_code"));
            checkParams.setString("mtrl_code",dataRow.getString("mtrl_code"));
            checkParams.setLong("check_type", 521L);
            checkHelper.checkData(checkParams);
        }
    }

    /**
     * 在新增和删除前对数据进行检查:<br>
     * 1.新增时,设置LPN类型为1：材料LPN;<br>
     * 2.新增时,生产日期不能大于当前系统时间;<br>
     * 3.新增时,设置为退货; <br>
     * 4.生产MD_LPN时,进行相关准备工作<br>
     * 5.删除LPN时,LPN不能存在"wms_ro_lpn_dt"表中,否则不能删除;<br>
     * 6.删除LPN时,已打印或已使用的LPN不能删除;<br>
     *
     * @param event 更新行事件对象
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Filled only in the delete branch below.
        DataRowImpl checkParams = new DataRowImpl();
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        // needApply is true only for a plain insert on this model: no _import_type_ key and
        // lpn_md_code not equal to the MD_LPN flag. Example: a form insert with lpn_md_code null
        // gives true; an import row, or one carrying "_y_", gives false.
        boolean needApply = event.getModel() == this && "insert".equals(event.getUpdateType()) && currentRow.notExists("_import_type_") && !LPN_MD_CODE.equals(currentRow.getString("lpn_md_code"));
        if (needApply) {
            // Marking the event applied leaves this row to afterUpdate, which inserts all lpn_qty
            // copies itself in one batch.
            event.setApplied(true);
        }
        // 对数据进行检查
        if (event.getModel() == this) {
            // Events raised for other models skip every check in this block.
            if ("insert".equals(event.getUpdateType())) {
                // judge is held per thread and outlives this call. afterUpdate reads whatever the
                // last insert event of this request left here to choose between batch generation
                // and the MD_LPN branch.
                judge.set(currentRow.getString("lpn_md_code"));
                // 仅导入或生成MD_LPN时在此检查,其余新增在afterUpdate中批量处理
                if (!needApply) {
                    // Same row as currentRow; this mf_date check mirrors the import check but
                    // tests existsAndNotEmpty.
                    DataRow dataRow = event.getCurrentRow();
                    // 2.生产日期(mf_date)不能大于当前系统时间;
                    if (dataRow.existsAndNotEmpty("mf_date")) {
                        if (DateTimeUtils.greater(dataRow.getDate("mf_date"), masterDaoHelper.getServerDateTime())) {
                            throw new BusinessException(messageHelper.getAsFormat("common.column.value.less.equal", new Object[]{
                                    checkHelper.getColumnNameAndValue(dataRow, "mf_date"), messageHelper.get("common.ui.current.time")}));
                        }
                    }

                    // judge already holds the flag for afterUpdate, so the row value can be
                    // cleared here.
                    if (dataRow.existsAndNotEmpty("lpn_md_code")) {
                        // 4.生产MD_LPN时,进行相关准备工作
                        // 4.1当MD_LPN标志时将标志值置为空
                        if (LPN_MD_CODE.equals(dataRow.getString("lpn_md_code"))) {
                            // Keeps the MD_LPN marker itself out of the stored row.
                            dataRow.setNull("lpn_md_code");
                        }
                    }
                    // 1.LPN类型设置为1：材料LPN
                    dataRow.setInt("lpn_type", 1);

                    // 退货
                    dataRow.setString("is_rma", "y");

                    // 导入
                    if(dataRow.exists("_import_type_") && "y".equals(dataRow.getString("_import_type_"))){
                        // Replaces the default reg_src_type 1 so imported rows can be told apart
                        // from manual ones.
                        dataRow.setInt("reg_src_type", 2);
                    }

                    // 插入(修改)是组LPN时(即:LPN_TYPE=2),要设置LPN嵌套类型为组LPN
                    if (dataRow.isNotNull("lpn_nest_type") && dataRow.isNotNull("lpn_type")) {
                        if (dataRow.getInt("lpn_type") == 2) {
                            dataRow.setInt("lpn_nest_type", 1);
                        }
                    }
                }
            } else if (!"insert".equals(event.getUpdateType())) {
                // Updates and deletes reset judge, so an MD_LPN flag left on this thread by an
                // earlier insert cannot steer afterUpdate.
                judge.set("");
            }
            // Delete checks run in order: the LPN must be found (check type 1), must be neither
            // printed nor used, and must not be referenced by wms_ro_lpn_dt.
            if ("delete".equals(event.getUpdateType())) {
                // 获取lpn
                checkParams.setString("lpn", DataRowUtils.getStringOrOld(currentRow, "lpn"));
                checkParams.setString("model_code", "bs_lpn_reg");
                checkParams.setLong("check_type", 1L);
                // The lpn is read with getStringOrOld here and in the reference query below, so
                // both checks look at the same value.
                DataRow bsLpnReg = checkHelper.checkData(checkParams);
                // 6.要求删除LPN时,已打印或已使用的不能删除
                if("y".equals(bsLpnReg.getString("is_print"))
                || "y".equals(bsLpnReg.getString("is_lpn_used"))){
                    // Printed or used LPNs are refused with a business message that names the LPN.
                    throw new BusinessException(messageHelper.getAsFormat("common.delete.printed.error",new Object[] {bsLpnReg.getString("lpn")}));
                }
                // 5.要求删除LPN时,LPN不能存在"wms_ro_lpn_dt"表中,否则不能删除
                String getQ = "select 1 from wms_ro_lpn_dt \n" +
                        "where lpn = :lpn";
                DataRow params = DataRowImpl.create();
                params.setObject("lpn", DataRowUtils.getStringOrOld(currentRow, "lpn"));
                // Any wms_ro_lpn_dt row with this lpn blocks the delete; unlike the printed check,
                // this raises a SystemException.
                if (masterDaoHelper.hasData(getQ, params)) {
                    throw new SystemException(checkHelper.getDeleteReferenceMsg(event.getCurrentRow(),
                            "lpn", "wms_ro_lpn_dt"));
                }
            }
        }
    }

    /**
     * 作用:如果需要新增,则在最后动作中将批量新增数据写入表中
     *
     * @param dataTable LPN档案模型数据表
     * @param result 数据行
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // The batch path runs when the first table row is an insert and the thread's judge is not
        // the MD_LPN flag. Example: a manual insert with lpn_qty 3 leaves judge null or empty, so
        // three rows are built below.
        if ("insert".equals(dataTable.get(0).getString("_update_type_")) && !LPN_MD_CODE.equals(judge.get())) {
            // The first row's lpn_qty only sizes the lists; it is read here before the loop below
            // nulls that column.
            List<DataRow> needAddRows = new ArrayList<>(dataTable.get(0).getInt("lpn_qty"));
            List<DataRow> logAddRows = new ArrayList<>(dataTable.get(0).getInt("lpn_qty"));
            DataRow firstAddRow = null;
            // Stays 0 when no insert row is found, which the range check then rejects.
            long addCount = 0;
            // Only the first insert row serves as the template; later insert rows in the same
            // table are not used. Its quantity moves into addCount, and the template's lpn_qty is
            // nulled, so the copies are stored with a null lpn_qty.
            for (DataRow dataRow : dataTable.getRows()) {
                if ("insert".equals(dataRow.getString("_update_type_"))) {
                    //仅取批量生成的第一行
                    if (firstAddRow == null) {
                        addCount = dataRow.getInt("lpn_qty");
                        dataRow.setNull("lpn_qty");
                        firstAddRow = dataRow;
                    }
                }
            }
            //判断lpn数量是否在正确范围内,否则抛出异常
            if (addCount > 9999 || addCount < 1) {
                // The allowed count is 1..9999 inclusive; 0 or 10000 fails here before any code is
                // generated.
                throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error",
                        new Object[]{messageHelper.get("bs.msg.0744"), 1, 9999}));
            }
            List<String> codes = null;
            //标签规则参数设置
            String prmValue = bsOrgPrmService.getString(firstAddRow.getString("org_code"),
                    "bsp016", true);
            // The label rule code comes from org parameter bsp016 of the template row's org and,
            // along with the count and the template's material, supplier, customer, country and
            // org, drives code generation.
            DataRow params = new DataRowImpl();
            if (firstAddRow.existsAndNotEmpty("cust_mtrl_code")) {
                //生成条码传入参数:客供料地图版本号
                checkHelper.checkData("bs_cust_mtrltf", firstAddRow, 1L);
                params.setString("cust_mtrlver", firstAddRow.getString("cust_mtrlver"));
            } else {
                params.setNull("cust_mtrlver");
            }
            params.setString("label_rule_code", prmValue);
            params.setLong("count", addCount);
            params.setString("mtrl_code", firstAddRow.getString("mtrl_code"));
            params.setString("sup_code", firstAddRow.getString("sup_code"));
            params.setString("cust_code", firstAddRow.getString("cust_code"));
            params.setString("country_code", firstAddRow.getString("country_code"));
            params.setString("org_code", firstAddRow.getString("org_code"));
            params.setString("cust_mtrl_code", firstAddRow.getString("cust_mtrl_code"));
            params.setNull("cust_bd");
            // Requested with count addCount; the codes are consumed in order below, one for each
            // copy whose lpn is empty.
            codes = bsService.createLabelCode(params);

            int index = 0;
            // Each copy is a fresh row filled from the template, so the copies share every
            // template column and differ only in lpn. Example: a template with an empty lpn and
            // addCount 3 yields rows with codes.get(0), codes.get(1) and codes.get(2).
            for (int i = 0; i < addCount; i++) {
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(firstAddRow);
                if ("insert".equals(dataRow.getString("_update_type_"))) {
                    // Generated codes are used only when the lpn column exists and is empty;
                    // otherwise the given lpn is checked against bs_lpn_reg and bs_lpn_stock and
                    // kept.
                    if (dataRow.existsAndIsEmpty("lpn")) {
                        dataRow.setString("lpn", codes.get(index++));
                    } else {
                        //用户导入LPN
                        checkLpn(dataRow);
                        dataRow.setString("lpn", dataRow.getString("lpn"));
                    }
                    // 插入或修改数据表的LPN类型为1:材料LPN
                    dataRow.setInt("lpn_type", 1);

                    // 设置是否是退货
                    dataRow.setString("is_rma", "y");

                    // 1表示手工录入，2表示系统导入
                    if(dataRow.exists("_import_type_") && "y".equals(dataRow.getString("_import_type_"))){
                        dataRow.setInt("reg_src_type", 2);
                    }

                    // 插入或修改时,如果LPN类型是组LPN(2),则设置LPN嵌套类型为1
                    if (dataRow.isNotNull("lpn_nest_type") && dataRow.isNotNull("lpn_type")) {
                        if (dataRow.getInt("lpn_type") == 2) {
                            dataRow.setInt("lpn_nest_type", 1);
                        }
                    }
                    // Each new row gets a log row of type "a", keyed by its lpn, that carries the
                    // row itself as log data.
                    needAddRows.add(dataRow);
                    DataRow logRow = new DataRowImpl();
                    logRow.setString("log_type", "a");
                    logRow.setString("doc_code", dataRow.getString("lpn"));
                    logRow.setObject("log_data", dataRow);
                    logAddRows.add(logRow);
                }
            }
            // The rows are written in one insert call and then the log rows; the built rows are
            // returned to the caller under "rows".
            masterDaoHelper.insertTable("bs_lpn_reg", needAddRows);
            masterDaoHelper.insertImsLog(logAddRows);
            result.setObject("rows", needAddRows);
        }
        // MD_LPN path: no codes are generated; the first table row alone is returned, with its
        // flag cleared.
        if (LPN_MD_CODE.equals(judge.get())) {
            // The first row's lpn_qty only sizes this list, which receives one row.
            List<DataRow> needAddRows = new ArrayList<>(dataTable.get(0).getInt("lpn_qty"));
            //设置存储标志为空
            dataTable.get(0).setNull("lpn_md_code");
            needAddRows.add(dataTable.get(0));
            result.setObject("rows", needAddRows);
        }
    }

    /**
     * 检查LPN是否在 bs_lpn_reg 和 bs_lpn_stock中存在
     *
     * @param params 含lpn的数据行
     */
    private void checkLpn(DataRow params) {
        // One parameter row serves both lookups, with only model_code changing; a non-null result
        // means the lpn already exists there, which is an error.
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("lpn", params.getString("lpn"));
        paramsRow.setString("model_code", "bs_lpn_reg");
        paramsRow.setLong("check_type", 0L);
        DataRow dataRow = checkHelper.checkData(paramsRow);
        if (dataRow != null) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"lpn"}));
        }

        // The same lpn must also be absent from stock records.
        paramsRow.setString("model_code", "bs_lpn_stock");
        paramsRow.setLong("check_type", 0L);
        dataRow = checkHelper.checkData(paramsRow);
        if (dataRow != null) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"lpn"}));
        }
    }

    /**
     * 获取打印数据
     *
     * @param params 请求参数对象
     * @return 打印数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // label_temp_code, print_method and select_data must all be present.
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        // The label template check result supplies prt_tool_type and becomes the response that
        // receives the print data.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Selected ids go into an IN list and the results are ordered by global_id, so print order
        // follows global_id, not selection order.
        String sql = getBaseSelectSql() + " and bs_lpn_reg.global_id in (:global_list) order by bs_lpn_reg.global_id";
        // 此处的select_data的每行要有global_id字段
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        int segIndex = 0;
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            // A query sends the ids collected since the previous one and runs once segIndex
            // reaches 500 and at the last selected row; an empty select_data runs no query and
            // prints an empty table.
            if ((++segIndex >= 500) || (index >= (selectDataTable.size() - 1))) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                // Column attributes from each query result are copied onto the merged table.
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        checkHelper.translationColumnMap(printDataTable);
        // 打印工具类型为3时格式化日期型字段
        if (result.getInt("prt_tool_type") == 3) {
            // Only for tool type 3 do these four date columns become formatted strings; other tool
            // types keep their Date values.
            List<String> dateAttrKeyList = Arrays.asList(new String[]{"mf_date", "used_date", "created_date", "updated_date"});
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }

        // The table name and print data are set before the custom hooks run, so both hooks see the
        // finished result.
        printDataTable.setTableName("bs_lpn_reg");
        result.setObject("print_datas", printDataTable);
        // Both custom interface calls receive the request and the result and run in this order
        // before the result is returned.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.getPrintDataOfLpnRegReturn(params, result));
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * 更新打印数据
     *
     * @param params 请求参数对象
     * @return 更新的打印数据
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // select_data is required and read as a DataTable.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // Each update row starts from the listed columns of the selected row and then gets the
            // new print values.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The count comes from the row sent by the client plus one; a row sent with print_cn 2
            // is saved as 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1);
            updateList.add(updateRow);
        }
        // All rows are updated in one call inside the transaction opened by @MasterTransactional,
        // and the update rows are echoed back under update_list.
        masterDaoHelper.updateTable("bs_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
