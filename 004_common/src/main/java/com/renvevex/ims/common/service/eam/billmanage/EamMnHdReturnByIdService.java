/*
 * Handles scrap returns against a scrap order. It lists the order's model lines that still have
 * uncounted quantity, each with a recommended in-stock item, checks a scanned device, mold or
 * spare code against that order, and records the return. The value of eam_model_src picks the item
 * family and so the tables and columns used: 3 is spares, 2 is molds, 1 is devices, and the
 * ternaries send any other value to the device tables too. State moves between calls inside the
 * params DataRow. checkEamCode stores eam_ref_row and eam_model_code there and puts the scanned
 * model's line at row 0 of mn_md_dt_table, and insertDb then reads both keys. insertDb writes the
 * scan row, decrements one model line, closes the order once nothing is left, scraps the item, and
 * adds transaction and optional queue rows before reloading the list.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 报废退货
 *
 */

public class EamMnHdReturnByIdService extends BaseService {

    /**
     * Key under which the model-line DataTable is held, both in the result of
     * getEamMnMdReturnDtList and in the params that checkEamCode, getEamCodeShowInfo and insertDb
     * share; those methods treat row 0 as the currently selected line.
     */
    public static final String MN_MD_DT_TABLE = "mn_md_dt_table";

    /**
     * Used only by insertBsQueue to read the per-organisation parameter list that decides whether
     * a queue row is written.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Supplies the user store-power check, the spare lookup in checkEamCode and the numbering rule
     * that creates transaction codes.
     */
    @Autowired
    private BsService bsService;

    /**
     * Custom hooks called with type 7: the check hook at the end of checkEamCode and the save hook
     * near the end of insertDb.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 查询报废清点明细需退货的设备
     *
     * @param params 参数
     *               <ol>
     *               <li>org_code string 机构编码 不能为空</li>
     *               <li>eam_mn_code string 报废单号 不能为空</li>
     *               <li>eam_model_src string 设备类型 不能为空</li>
     *               </ol>
     * @return DataRow[mn_md_dt_table {DataTable} 明细信息 见 <code>查询eam_mn_md_dt表</code>}]
     */
    public DataRow getEamMnMdReturnDtList(DataRow params) {
        // The Javadoc marks all three of these parameters as required; eam_model_src is read here
        // as a string and compared with "3" and "2" below.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        String eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, String.class);

        DataRow result = DataRowImpl.create();

        // The value "3" selects spare tables and "2" selects mold tables; every other value,
        // including "1", falls through to the device tables in the ternaries and the else branch.
        boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
        boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));

        String sqlSub = "";
        String sqlType = "";
        String sqlEamModelName = smdBool ? "smd_name" : mmdBool ? "mmd_name" : "dmd_name";
        String sqlEamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";
        if (smdBool) {
            // Only spares whose model has smd_mg_type 2 are listed, which is the same management
            // type that checkEamCode demands of a scanned spare.
            sqlSub = "inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code";
            // Stays empty for molds and devices, so the only extra filter it adds to the WHERE
            // clause applies to spares.
            sqlType = "and b.smd_mg_type=2";
        } else if (mmdBool) {
            sqlSub = "inner join bs_mtool_md b on a.org_code=b.org_code and a.eam_model_code=b.mmd_code";
        } else {
            sqlSub = "inner join bs_dev_md b on a.org_code=b.org_code and a.eam_model_code=b.dmd_code";
        }

        // Picks only lines with audit_uncmp_qty above zero, ordered by model code. The
        // recommend_info and recommend_info_bool columns are placeholders that getRecommendInfo
        // overwrites on each row.
        String sql = "  select a.org_code,a.seq,a.eam_mn_code,a.eam_model_code,a.po_code,a.po_seq,a.audit_qty,a.audit_cmp_qty," +
                "\n" +
                "a.audit_uncmp_qty,b." + sqlEamModelName + " eam_model_name,b." + sqlEamModelType + "," +
                "\n" +
                "'1' as recommend_info,'2' as recommend_info_bool\n" +
                "  from eam_mn_md_dt a\n " + sqlSub +
                "\n" +
                "  where a.org_code=:org_code\n" +
                "    and a.eam_mn_code=:eam_mn_code\n" +
                "    and a.audit_uncmp_qty>0\n " + sqlType + "\n" +
                "order by a.eam_model_code ";

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("eam_mn_code", eamMnCode);
        dataRow.setString("ref_obj_code", requestHelper.getUser().getUserCode());
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // The table is stored before the loop runs; the loop then changes its rows in place, so
        // the result returned already carries the recommendation fields.
        result.setObject(MN_MD_DT_TABLE, dataTable);

        // Each row gets eam_model_src and sup_code copied from params because getRecommendInfo
        // reads them from the row it is given, not from params.
        for (DataRow row : dataTable.getRows()) {
            row.setString("eam_model_src", params.getString("eam_model_src"));
            row.setString("sup_code", params.getString("sup_code"));
            // Runs one extra query per listed line, so a list with n lines makes n + 1 queries.
            getRecommendInfo(row);
        }
        return result;
    }

    /**
     * 获取推荐在库数据
     */
    public void getRecommendInfo(DataRow params) {
        // All three values are read from the single model line passed in, and the results are
        // written back into that same row.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, String.class);
        String eamModelCode = checkHelper.checkParamsAndGetValue(params, "eam_model_code", 3L, String.class);

        boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
        boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));
        boolean dmdBool = Objects.equals(eamModelSrc, String.valueOf(1));

        // bsCode names the item-code column read back from the result, and tableCode names the
        // bind parameter that carries the model code.
        String bsCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
        String tableCode = smdBool ? "smd_code" : mmdBool ? "mmd_code" : "dmd_code";
        // The supplier filter is appended only when sup_code is present and non-empty; otherwise
        // items from any supplier qualify.
        boolean supBool = params.existsAndNotEmpty("sup_code");

        StringBuilder sql = new StringBuilder();

        // tmp_valid_store holds the stores this user has a valid power row for (ref_obj_type 1,
        // is_valid 'y'). If the user has no such row at all, it holds every store of the
        // organisation. Example: the organisation has S1, S2 and S3 and the user is granted only
        // S1, so only S1 is searched; with no grants, all three are searched.
        sql.append("with tmp_all_store as (\n" +
                "  select org_code,store_code from bs_store where org_code =:org_code \n" +
                "), \n" +
                "tmp_store_fp as (\n" +
                "  select b.* \n" +
                "  from bs_store_power a \n" +
                "    inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n" +
                "  where a.ref_obj_type =1 \n" +
                "    and a.ref_obj_code=:ref_obj_code \n" +
                "    and a.is_valid='y'\n" +
                "),\n" +
                "tmp_valid_store as (\n" +
                "  select * from tmp_store_fp\n" +
                "  union all\n" +
                "  select * \n" +
                "  from tmp_all_store \n" +
                "  where not exists(select 1 from tmp_store_fp)\n" +
                ")\n");
        // A spare qualifies when it is on a location (loc_stat 1) with spare_stat 0 or 6, and
        // descending order puts stat 6 before stat 0. These are the same state rules checkEamCode
        // applies to a scanned spare.
        if (smdBool) {
            sql.append("select a.store_code,a.storeloc_code,a.spare_code from bs_spare a \n" +
                    "inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code\n" +
                    "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "where b.org_code=:org_code and b.smd_code=:smd_code and a.loc_stat=1 and a.spare_stat in(0,6)\n");
            if (supBool) {
                sql.append("and a.sup_code=:sup_code\n");
            }
            sql.append("order by a.spare_stat desc\n");
        } else if (mmdBool) {
            // Molds follow the same rules as spares: loc_stat 1, mtool_stat 0 or 6, with 6 listed
            // first.
            sql.append("select a.store_code,a.storeloc_code,a.mtool_code from bs_mtool a \n" +
                    "inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n" +
                    "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "where b.org_code=:org_code and b.mmd_code=:mmd_code and a.loc_stat=1 and a.mtool_stat in(0,6)\n");
            if (supBool) {
                sql.append("and a.sup_code=:sup_code\n");
            }
            sql.append("order by a.mtool_stat desc\n");
        } else if (dmdBool) {
            // Devices are filtered on dev_stat 2 or 8 only, with no loc_stat condition, and 8 is
            // listed ahead of 2; this matches the device checks in checkEamCode.
            sql.append("select a.store_code,a.storeloc_code,a.dev_code from bs_dev a \n" +
                    "inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n" +
                    "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" +
                    "where b.org_code=:org_code and b.dmd_code=:dmd_code and a.dev_stat in(2,8)\n");
            if (supBool) {
                sql.append("and a.sup_code=:sup_code\n");
            }
            sql.append("order by a.dev_stat desc\n");
        }
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", orgCode);
        // The model code is bound under smd_code, mmd_code or dmd_code to match the named
        // parameter in whichever SELECT was appended.
        sqlParam.setString(tableCode, eamModelCode);
        sqlParam.setString("sup_code", params.getString("sup_code"));
        sqlParam.setString("ref_obj_code", requestHelper.getUser().getUserCode());
        // Only a single row is used as the recommendation, taken from a result ordered by
        // descending status.
        DataRow dataRow = masterDaoHelper.selectOne(sql.toString(), sqlParam);
        // With no match, only the flag becomes "n" and recommend_info keeps the '1' placeholder
        // from the list query. With a match it reads, for example, "S01 / L03", and recommend_code
        // holds that item's code.
        if (dataRow == null) {
            params.setString("recommend_info_bool", "n");
        } else {
            params.setString("recommend_info_bool", "y");
            params.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
            params.setString("recommend_code", dataRow.getString(bsCode));
        }
    }

    /**
     * Checks a scanned item before insertDb runs. It throws through BusinessAssertion or
     * BusinessException on the first rule that fails, and on success it leaves eam_model_code,
     * eam_ref_row and an aligned mn_md_dt_table in params.
     */
    public void checkEamCode(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        // Unlike the list methods, eam_model_src is read as an Integer here, and only 1, 2 and 3
        // enter a branch below.
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        boolean dmdBool = 1 == eamModelSrc;

        String tableEamCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
        // The scanned code is read from a key named after the family's column: for eam_model_src 3
        // that is params' spare_code, for 2 mtool_code, otherwise dev_code.
        String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);

        String tableMdCode = smdBool ? "smd_code" : mmdBool ? "mmd_code" : "dmd_code";
        // Loads the scrap order header from the keys in params; only its sup_code is used, for the
        // supplier checks in each branch.
        DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", params, 1051137L);
        DataRow eamRefRow = null;
        DataRow eamParam = DataRowImpl.create();
        eamParam.setString("org_code", params.getString("org_code"));
        // The three branches all demand a store_code, a usable status, a matching supplier when
        // the order names one, and user power on the item's store. Each branch ends by writing the
        // item's model code into params.
        if (dmdBool) {
            // 设备
            eamParam.setString("dev_code", eamCode);
            DataRow devDb = checkHelper.checkData("bs_dev", eamParam, 9L);
            eamRefRow = devDb;

            // An item that is in no store cannot be returned, so message eam.msg.0298 is raised
            // with the column label and the code.
            if (devDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0298",
                        messageHelper.get("column.dev_code"), devDb.getString("dev_code")));
            }

            // 判断设备状态
            boolean statBool = 2 == devDb.getInt("dev_stat") ||
                    8 == devDb.getInt("dev_stat");

            BusinessAssertion.isTrue(statBool, checkHelper.getColumnStatNotOptMsg(devDb, "dev_code", "dev_stat"));
            // 判断设备与报废单供应商是否一致
            if (eamMnHdDb.existsAndNotEmpty("sup_code")) {
                boolean supCodeBool = eamMnHdDb.getString("sup_code").equals(devDb.getString("sup_code"));
                BusinessAssertion.isTrue(supCodeBool, messageHelper.getAsFormat("eam.msg.0218",
                        messageHelper.get("column.dev_code"), devDb.getString("dev_code"),
                        eamMnHdDb.getString("sup_code")));
            }

            // 检查用户仓库权限
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", devDb.getString("org_code"));
            storePowerParam.setString("store_code", devDb.getString("store_code"));
            storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
            // Store power is checked against the store the item sits in now, not the store the
            // order names.
            bsService.bsCheckUserStorePower(storePowerParam);
            // getEamCodeShowInfo compares this value with row 0 of mn_md_dt_table to decide
            // whether the selected line has to change.
            params.setString("eam_model_code", devDb.getString("dmd_code"));
        } else if (mmdBool) {
            // 模具
            eamParam.setString("mtool_code", eamCode);
            DataRow mtoolDb = checkHelper.checkData("bs_mtool", eamParam, 9L);
            eamRefRow = mtoolDb;

            if (mtoolDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0298",
                        messageHelper.get("column.mtool_code"), mtoolDb.getString("mtool_code")));
            }

            // 判断模具状态
            boolean statBool = 0 == mtoolDb.getInt("mtool_stat") ||
                    6 == mtoolDb.getInt("mtool_stat");

            BusinessAssertion.isTrue(statBool, checkHelper.getColumnStatNotOptMsg(mtoolDb, "mtool_code", "mtool_stat"));

            // 库位状态
            boolean locStatBool = 1 == mtoolDb.getInt("loc_stat");
            BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(mtoolDb, "mtool_code", "loc_stat"));

            // 判断模具与报废单供应商是否一致
            if (eamMnHdDb.existsAndNotEmpty("sup_code")) {
                boolean supCodeBool = eamMnHdDb.getString("sup_code").equals(mtoolDb.getString("sup_code"));
                BusinessAssertion.isTrue(supCodeBool, messageHelper.getAsFormat("eam.msg.0218",
                        messageHelper.get("column.mtool_code"), mtoolDb.getString("mtool_code"),
                        eamMnHdDb.getString("sup_code")));
            }

            // 检查用户仓库权限
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", mtoolDb.getString("org_code"));
            storePowerParam.setString("store_code", mtoolDb.getString("store_code"));
            storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(storePowerParam);
            params.setString("eam_model_code", mtoolDb.getString("mmd_code"));
        } else if (smdBool) {
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", orgCode);
            paramsRow.setString("spare_code", eamCode);
            // Spares are looked up through bsService instead of checkData, and the row comes back
            // under the key dsspare.
            DataRow bsGetSpare = bsService.bsGetSpareDataRow(paramsRow);
            DataRow spareDb = bsGetSpare.getObject("dsspare", DataRow.class);
            BusinessAssertion.isFalse(spareDb == null, checkHelper.getColumnUndefinedMsg(params, "spare_code", "org_code"));
            // 判断编码是否启用
            BusinessAssertion.isFalse("n".equals(spareDb.getString("is_valid")),
                    checkHelper.getColumnNotEnableMsg(params, "spare_code", "org_code"));
            if (spareDb.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0298",
                        messageHelper.get("column.spare_code"), spareDb.getString("spare_code")));
            }
            eamRefRow = spareDb;
            // From here on, eamCode holds the spare_code stored on the spare row, so the
            // uncompleted-quantity message and the duplicate-scan lookup use the stored code.
            eamCode = spareDb.getString("spare_code");

            // 判断备件状态
            boolean statBool = 0 == spareDb.getInt("spare_stat") ||
                    6 == spareDb.getInt("spare_stat");

            BusinessAssertion.isTrue(statBool, checkHelper.getColumnStatNotOptMsg(spareDb, "spare_code", "spare_stat"));
            // 库位状态
            boolean locStatBool = 1 == spareDb.getInt("loc_stat");
            BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(spareDb, "spare_code", "loc_stat"));
            // 管理类型
            boolean smdMgTypeBool = 2 == spareDb.getInt("smd_mg_type");
            // Spares must have management type 2, matching the smd_mg_type=2 filter in
            // getEamMnMdReturnDtList.
            BusinessAssertion.isTrue(smdMgTypeBool, checkHelper.getColumnStatNotOptMsg(spareDb, "spare_code", "smd_mg_type"));

            // 判断备件与报废单供应商是否一致
            if (eamMnHdDb.existsAndNotEmpty("sup_code")) {
                boolean supCodeBool = eamMnHdDb.getString("sup_code").equals(spareDb.getString("sup_code"));
                BusinessAssertion.isTrue(supCodeBool, messageHelper.getAsFormat("eam.msg.0218",
                        messageHelper.get("column.spare_code"), spareDb.getString("spare_code"),
                        eamMnHdDb.getString("sup_code")));
            }

            // 检查用户仓库权限
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", spareDb.getString("org_code"));
            storePowerParam.setString("store_code", spareDb.getString("store_code"));
            storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(storePowerParam);
            params.setString("eam_model_code", spareDb.getString("smd_code"));
        }

        // The model code comes from the item row itself, so the quantity check uses the item's
        // real model even if the selected line belongs to another model.
        String curMdCode = eamRefRow.getString(tableMdCode);
        DataRow mnDtParam = DataRowImpl.create();
        mnDtParam.setObject("org_code", orgCode);
        mnDtParam.setObject("eam_mn_code", eamMnCode);
        mnDtParam.setObject("eam_model_code", curMdCode);
        // Sums the uncompleted quantity over every line of this model on the order. If no line has
        // the model, SUM returns a null value, which raises eam.msg.0219; if the total is 0,
        // eam.msg.0501 is raised instead.
        String sqlMnDt = "select sum(audit_uncmp_qty) audit_uncmp_qty from eam_mn_md_dt" +
                " where eam_model_code = :eam_model_code" +
                " and org_code = :org_code" +
                " and eam_mn_code = :eam_mn_code ";
        DataRow mnDtDb = masterDaoHelper.selectOne(sqlMnDt, mnDtParam);

        BusinessAssertion.isTrue(mnDtDb.existsAndNotEmpty("audit_uncmp_qty"), messageHelper.getAsFormat("eam.msg.0219",
                messageHelper.get("column." + tableEamCode), eamCode, curMdCode, eamMnCode));
        // Example: two lines of the model with audit_uncmp_qty 0 and 2 give a total of 2, so the
        // check passes; with 0 and 0 it fails.
        boolean flag = NumberUtils.greater(mnDtDb.getNumeric("audit_uncmp_qty"), 0);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0501", messageHelper.get("column." + tableEamCode), eamCode, curMdCode));

        // 判断报废单是否在清点明细表中已存在此编码
        String mnIdDtSql = "select 1" +
                " from eam_mn_id_dt" +
                " where " +
                "org_code=:org_code " +
                "and eam_mn_code=:eam_mn_code " +
                "and ref_code=:ref_code" +
                " ";
        // Rejects an item that already has a scan row under this order, matched by ref_code, so
        // the same code cannot be returned twice.
        DataRow mnIdDtParam = DataRowImpl.create();
        mnIdDtParam.setString("org_code", orgCode);
        mnIdDtParam.setString("eam_mn_code", eamMnCode);
        mnIdDtParam.setString("ref_code", eamCode);
        boolean mnIdDtHasData = masterDaoHelper.hasData(mnIdDtSql, mnIdDtParam);
        // The code is also added under its family column only so that the duplicate message can
        // read it; the query has already run.
        mnIdDtParam.setString(tableEamCode, eamCode);
        BusinessAssertion.isFalse(mnIdDtHasData, checkHelper.getColumnExistsMsg(mnIdDtParam, "eam_mn_code", tableEamCode));

        // 自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // 不会传外部参数进入自定义接口，外部参数单独传给外部接口
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            // The hook is given a copy of params, and whatever it puts into outParams is merged
            // back into params, which lets it add or overwrite fields.
            eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 7);
            // 将外部接口返回字段更新至外部参数
            params.addAll(outParams);
        });

        // insertDb reads this row back from params, so it has to stay in params between the two
        // calls.
        params.setObject("eam_ref_row", eamRefRow);

        // 当前输入编码的相关信息
        getEamCodeShowInfo(params);
    }

    /**
     * 新增数据
     */
    @MasterTransactional
    public void insertDb(DataRow params) {
        // Runs in one master transaction, so a failed assertion at any later step, for example the
        // negative quantity check in updateEamMnMdDt, undoes the scan row and updates written
        // before it.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;

        // 设备编码列
        String tableEamCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";


        String table = smdBool ? "bs_spare" : mmdBool ? "bs_mtool" : "bs_dev";

        // 设备状态列
        String tableEamStat = smdBool ? "spare_stat" : mmdBool ? "mtool_stat" : "dev_stat";

        // 设备类型列
        String tableEamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";

        // 型号编码列
        String tableEamModelCode = smdBool ? "smd_code" : mmdBool ? "mmd_code" : "dmd_code";

        // Set by checkEamCode; this method expects it to be present, because it calls methods on
        // it directly.
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

        String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);

        // Uses the spare code stored on the item row, the same substitution checkEamCode makes, so
        // the scan row and the duplicate check stay on one code.
        if (smdBool) {
            eamCode = eamRefRow.getString("spare_code");
        }

        // extParam holds one server timestamp plus the family-specific column names and code, and
        // the helper methods share them so every write in this call uses the same time and
        // columns.
        DataRow extParam = DataRowImpl.create();
        // 当前时间
        Date now = masterDaoHelper.getServerDateTime();
        extParam.setDate("now", now);
        // 设备编码列
        extParam.setString("table_eam_code", tableEamCode);
        // 设备编码
        extParam.setString("eam_code", eamCode);
        // 设备类型
        extParam.setString("table_eam_model_type", tableEamModelType);
        // 型号编码列
        extParam.setString("table_eam_model_code", tableEamModelCode);
        // 设备状态列
        extParam.setString("table_eam_stat", tableEamStat);

        // The scan row is attached to the seq of row 0 of mn_md_dt_table, which getEamCodeShowInfo
        // set to a line of the scanned model.
        insertEamMnIdDt(params, extParam);

        // Only the org, order and model of row 0 are used below; the line that is actually
        // decremented is chosen again by the next query.
        DataRow eamMnMdDtRow = params.getObject("mn_md_dt_table", DataTable.class).get(0);

        // 查询该报废单同型号未完成的明细
        String sqlSub = "";
        String sqlEamModelName = smdBool ? "smd_name" : mmdBool ? "mmd_name" : "dmd_name";
        String sqlEamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";
        if (smdBool) {
            sqlSub = "inner join bs_spare_md b on eam_mn_md_dt.org_code=b.org_code and eam_mn_md_dt.eam_model_code=b.smd_code";
        } else if (mmdBool) {
            sqlSub = "inner join bs_mtool_md b on eam_mn_md_dt.org_code=b.org_code and eam_mn_md_dt.eam_model_code=b.mmd_code";
        } else {
            sqlSub = "inner join bs_dev_md b on eam_mn_md_dt.org_code=b.org_code and eam_mn_md_dt.eam_model_code=b.dmd_code";
        }
        // Picks an uncompleted line of the same model, ranked by purchase order: a line whose
        // po_code equals the item's comes first (0), then lines without a po_code (1), then the
        // rest (2). Example: the item has P1 and the lines have P2, null and P1, so the P1 line is
        // chosen.
        String sql = "select eam_mn_md_dt.org_code,eam_mn_md_dt.eam_mn_code,eam_mn_md_dt.seq," +
                "\n" +
                "eam_mn_md_dt.eam_model_code,eam_mn_md_dt.audit_qty,eam_mn_md_dt.audit_cmp_qty," +
                "\n" +
                "eam_mn_md_dt.audit_uncmp_qty,eam_mn_md_dt.src_store_code,eam_mn_md_dt.to_store_code," +
                "\n" +
                "eam_mn_md_dt.remark,eam_mn_md_dt.po_code,eam_mn_md_dt.po_seq," +
                "\n" +
                "b." + sqlEamModelName + " eam_model_name,b." + sqlEamModelType + "" +
                "\n" +
                "from eam_mn_md_dt \n " +
                sqlSub +
                "\n" +
                "where eam_mn_md_dt.org_code=:org_code and eam_mn_md_dt.eam_mn_code=:eam_mn_code and eam_mn_md_dt.eam_model_code=:eam_model_code and eam_mn_md_dt.audit_uncmp_qty>0" +
                "\n" +
                "order by case when eam_mn_md_dt.po_code=:po_code then 0 when eam_mn_md_dt.po_code is null then 1 else 2 end" +
                "\n";

        DataRow dtP = DataRowImpl.create();
        dtP.setObject("org_code", eamMnMdDtRow.getObject("org_code"));
        dtP.setObject("eam_mn_code", eamMnMdDtRow.getObject("eam_mn_code"));
        dtP.setObject("eam_model_code", eamMnMdDtRow.getObject("eam_model_code"));
        // An empty string is bound when the item has no po_code, and the CASE expression still
        // ranks the lines with that value.
        if (eamRefRow.existsAndNotEmpty("po_code")) {
            dtP.setObject("po_code", eamRefRow.getObject("po_code"));
        } else {
            dtP.setObject("po_code", "");
        }
        // Only a single row is used as dsMd; when none is found, no line is decremented and the
        // queue row gets no po fields.
        DataRow dsMd = masterDaoHelper.selectOne(sql, dtP);

        if (dsMd != null) {
            // Runs before updateEamMnHd so that the header's check for open lines already sees
            // this decrement.
            updateEamMnMdDt(dsMd);
        }
        // May close the order; it has to follow the decrement above, or a return that completes
        // the last line would leave the order open.
        updateEamMnHd(params, extParam);
        // Marks the item scrapped and clears its location, using the old values kept in
        // eam_ref_row.
        updateEamRef(params, extParam);

        // 获取交易编码
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // A new code comes from the BS_TRX_CODE numbering rule, and both the queue row and the
        // transaction row use it with seq 1.
        String aTrxCode = bsService.createCode(codeParams);
        extParam.setString("trx_code", aTrxCode);

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject(tableEamCode, eamCode);
        // Reads the item row again, after updateEamRef has run, only to take its current sup_code
        // for the queue row.
        DataRow dsEamCode = checkHelper.checkData(table, p, 1L);
        extParam.setString("sup_code", dsEamCode.getString("sup_code"));

        insertBsQueue(params, extParam, dsMd);
        insertEamTrans(params, extParam);

        checkHelper.checkCustomInterfaceCall(() -> {
            // 不会传外部参数进入自定义接口，外部参数单独传给外部接口
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 7);
            params.addAll(outParams);
        });

        // Reloading the list tells the caller what is still open. An empty list sets all_done "y";
        // otherwise mn_md_dt_table is narrowed to the line that was just decremented.
        DataTable dataTable = getEamMnMdReturnDtList(params).getObject(MN_MD_DT_TABLE, DataTable.class);
        if (dataTable.isEmpty()) {
            params.setString("all_done", "y");
        } else if (dataTable.isNotEmpty() && dsMd != null) {
            // If the decremented line still has quantity left, its fresh row from the reloaded
            // list, with new recommendation fields, is used. If it is now complete, dsMd, which
            // holds the values read before the decrement, is used with rownum 0. When dsMd is
            // null, mn_md_dt_table is left as it was.
            List<DataRowImpl> collect = dataTable.stream()
                    .filter(row -> row.getString("eam_mn_code").equals(dsMd.getString("eam_mn_code"))
                            && row.getLong("seq") == dsMd.getLong("seq"))
                    .collect(Collectors.toList());
            DataTable newTable = new DataTable();
            if (collect.size() > 0) {
                newTable.addRows(collect);
                params.setObject(MN_MD_DT_TABLE, newTable);
            } else {
                dsMd.setObject("rownum", 0);
                newTable.add((DataRowImpl) dsMd);
                params.setObject(MN_MD_DT_TABLE, newTable);
            }
        }
    }

    /**
     * 获取当前输入编码的相关信息
     */
    public void getEamCodeShowInfo(DataRow params) {
        // Row 0 of mn_md_dt_table is treated as the selected line, and this method uses
        // eam_model_code from params as set by checkEamCode.
        DataTable mnMdDtTable = params.getObject(MN_MD_DT_TABLE, DataTable.class);
        DataRow selMnDtRow = mnMdDtTable.get(0);

        // If the selected line already has the scanned model, the table stays as it is and the
        // reload below is skipped.
        if (selMnDtRow.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
            return;
        } else {
            // 查询报废清点明细表
            DataTable dataTable = getEamMnMdReturnDtList(params).getObject(MN_MD_DT_TABLE, DataTable.class);
            if (dataTable.isEmpty()) {
                // No open line at all means nothing is left to return on this order.
                throw new BusinessException(messageHelper.get("common.not.data.operator"));
            }
            // rownum records the position of the matching line in the reloaded list. Example:
            // models A, B and C with C scanned gives "2".
            int rownum = 0;
            for (DataRowImpl row : dataTable.getRows()) {
                if (row.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
                    // The first row is removed and the match appended; if no line has the scanned
                    // model, the loop ends and the table is left unchanged.
                    mnMdDtTable.remove(0);
                    row.setString("rownum", String.valueOf(rownum));
                    mnMdDtTable.add(row);
                    break;
                }
                rownum++;
            }
        }
    }

    /**
     * 新增交易记录
     */
    private void insertEamTrans(DataRow params, DataRow extParam) {
        // Writes one transaction row for the scanned item. Its seq comes from row 0 of
        // mn_md_dt_table, which insertDb has not yet replaced when this runs.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        DataRow eamMnMdDtRow = params.getObject("mn_md_dt_table", DataTable.class).get(0);

        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        String trxCode = extParam.getString("trx_code");
        Date now = extParam.getDate("now");
        String eamCode = extParam.getString("eam_code");
        String tableEamModelCode = extParam.getString("table_eam_model_code");
        String tableEamCode = extParam.getString("table_eam_code");

        // 插入交易记录
        // 是否为备件
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;

        // The family picks both the table and the transaction type: spares use eam_smd_trans with
        // EAM0035, molds eam_mmd_trans with EAM0034, and devices eam_dmd_trans with EAM0033.
        String tableTrans = smdBool ? "eam_smd_trans" : mmdBool ? "eam_mmd_trans" : "eam_dmd_trans";
        String trxType = smdBool ? "EAM0035" : mmdBool ? "EAM0034" : "EAM0033";

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", trxCode);
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", trxType);
        transDataRow.setObject("trx_date", now);
        transDataRow.setObject(tableEamModelCode, eamModelCode);
        transDataRow.setObject(tableEamCode, eamCode);
        // Each scan moves exactly one unit, so qty is 1, and io_type 2 is written as a fixed
        // value. The source order and line seq link the row back to the scrap order.
        transDataRow.setObject("io_type", 2);
        // The store is the one held in eam_ref_row when checkEamCode ran, before updateEamRef
        // changed the item.
        transDataRow.setObject("store_code", eamRefRow.getString("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", eamMnCode);
        transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));

        masterDaoHelper.insertTable(tableTrans, transDataRow);
    }

    /**
     * 新增接口队列
     */
    private void insertBsQueue(DataRow params, DataRow extParam, DataRow dsMd) {
        // Writes a queue row only when the organisation enables it for this item's model type.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        DataRow eamMnMdDtRow = params.getObject("mn_md_dt_table", DataTable.class).get(0);
        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        String trxCode = extParam.getString("trx_code");
        Date now = extParam.getDate("now");
        String userCode = requestHelper.getUser().getUserCode();
        String eamCode = extParam.getString("eam_code");
        String tableEamModelType = extParam.getString("table_eam_model_type");
        // The model type is read from the item row under the family's type column, for example
        // dmd_type for devices.
        int eamModelType = eamRefRow.getInt(tableEamModelType);

        // 插入接口队列
        // 是否为备件
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;

        String bspCode = smdBool ? "bsp171" : mmdBool ? "bsp170" : "bsp169";
        int optSrcType = smdBool ? 111 : mmdBool ? 110 : 112;
        // Looks up the org parameter list named by the family (bsp171 for spares, bsp170 for
        // molds, bsp169 for devices) and checks whether it contains the model type as text.
        // Example: a list of "1" and "3" with a device of dmd_type 3 gives a queue row.
        boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false).contains(String.valueOf(eamModelType));

        // 是否打开接口队列(机构参数)进行限制
        if (containsDmdType) {
            String trxType = smdBool ? "EAM0035" : mmdBool ? "EAM0034" : "EAM0033";
            DataRow insertRow = DataRowImpl.create();
            // Each queue row takes a new value from the queue_inc sequence as its key.
            insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            insertRow.setObject("org_code", orgCode);
            insertRow.setObject("sup_code", extParam.getString("sup_code"));
            // The purchase order fields are copied only when insertDb found a line to decrement.
            if (dsMd != null) {
                insertRow.setObject("po_code", dsMd.getObject("po_code"));
                insertRow.setObject("third_rwn", dsMd.getObject("po_seq"));
            }
            insertRow.setObject("trx_code", trxCode);
            insertRow.setObject("trx_seq", 1);
            insertRow.setObject("trx_date", now);
            insertRow.setObject("trx_by", userCode);
            insertRow.setObject("trx_type", trxType);
            // The scanned item code goes into lpn and the model code into mtrl_code, with a
            // quantity of 1 for the single item.
            insertRow.setObject("lpn", eamCode);
            insertRow.setObject("mtrl_code", eamModelCode);
            insertRow.setObject("store_code", eamRefRow.getString("store_code"));
            insertRow.setObject("quantity", BigDecimal.ONE);
            insertRow.setObject("ref_trx_code", eamMnCode);
            insertRow.setObject("opt_src_type", optSrcType);
            insertRow.setObject("o_inf_type", 1);
            insertRow.setObject("ref_trx_seq", 0);
            insertRow.setObject("merge_qty", BigDecimal.ZERO);
            // The row starts with trx_post "n", post_num 0, merge_qty 0 and is_del "n", as fixed
            // initial values.
            insertRow.setObject("trx_post", "n");
            insertRow.setObject("post_num", BigDecimal.ZERO);
            insertRow.setObject("is_del", "n");

            masterDaoHelper.insertTable("bs_queue", insertRow);
        }

    }

    /**
     * 更新对应设备状态
     */
    private void updateEamRef(DataRow params, DataRow extParam) {
        // Updates the scanned item's row in its family table and logs the same update row.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

        DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
        Date now = extParam.getDate("now");
        String tableEamCode = extParam.getString("table_eam_code");
        String tableEamStat = extParam.getString("table_eam_stat");

        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        String eamTable = smdBool ? "bs_spare" : mmdBool ? "bs_mtool" : "bs_dev";
        // The new status is 7 for spares and molds and 10 for devices.
        int eamRefStat = smdBool ? 7 : mmdBool ? 7 : 10;

        DataRow updateRow = DataRowImpl.create();

        // 旧值
        updateRow.setObject("old_org_code", orgCode);
        // The old_ entries carry the key and the status and location read during checkEamCode; the
        // unprefixed entries below hold the new values.
        updateRow.setObject("old_" + tableEamCode, eamRefRow.getObject(tableEamCode));
        updateRow.setObject("old_" + tableEamStat, eamRefRow.getObject(tableEamStat));
        updateRow.setObject("old_storeloc_code", eamRefRow.getObject("storeloc_code"));

        // 新值
        updateRow.setObject(tableEamStat, eamRefStat);
        updateRow.setObject("scrap_time", now);
        // Clearing storeloc_code takes the item off its location; the store_code column is not set
        // in updateRow.
        updateRow.setNull("storeloc_code");

        masterDaoHelper.updateTable(eamTable, updateRow);
        // The log document code is read from params under the family's code column, which is the
        // code that was scanned.
        insertLog(params, updateRow, new String[]{tableEamCode});
    }

    /**
     * 更新报废单状态
     */
    private void updateEamMnHd(DataRow params, DataRow extParam) {
        // Closes the scrap order once none of its lines has audit_uncmp_qty above 0, counting the
        // decrement made earlier in the same transaction.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        String userCode = requestHelper.getUser().getUserCode();
        Date now = extParam.getDate("now");

        DataRow param = DataRowImpl.create();
        param.setObject("eam_mn_code", eamMnCode);
        param.setObject("org_code", orgCode);
        String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
        Boolean flog = masterDaoHelper.hasData(sql, param);
        // While any line still has quantity left, the header is not changed.
        if (!flog) {
            // 明细已全部完成，关闭报废单
            DataRow eamMnHdParam = DataRowImpl.create();
            eamMnHdParam.setString("org_code", orgCode);
            eamMnHdParam.setString("eam_mn_code", eamMnCode);
            // The header is read again to record its current status and close user as old values
            // in the update row and the log.
            DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", eamMnHdParam, 3L);

            DataRow dataRow = DataRowImpl.create();
            // Sets status 3 and stamps the close user and date with the current user and the
            // shared timestamp.
            dataRow.setObject("eam_mn_stat", 3);
            dataRow.setObject("close_user", userCode);
            dataRow.setObject("close_date", now);
            // 旧值
            String tableEamMnStat = "eam_mn_stat";
            String oldTableEamMnStat = "old_" + tableEamMnStat;
            dataRow.setObject(oldTableEamMnStat, eamMnHdDb.getObject(tableEamMnStat));
            String tableCloseUser = "close_user";
            String oldTableCloseUser = "old_" + tableCloseUser;
            dataRow.setObject(oldTableCloseUser, eamMnHdDb.getObject(tableCloseUser));
            dataRow.setObject("old_org_code", orgCode);
            dataRow.setObject("old_eam_mn_code", eamMnCode);

            masterDaoHelper.updateTable("eam_mn_hd", dataRow);

            // 插入日志
            insertLog(params, dataRow, new String[]{"eam_mn_code"});
        }
    }

    /**
     * 记录日志
     */
    private void insertLog(final DataRow dataRow, final DataRow updateParams, String[] codeNames) {
        // 记录日志
        DataRow logParams = new DataRowImpl();
        // The whole update row, with old and new values, is stored as log_data under log type "m".
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // The document code is built from the named columns of dataRow, which every caller passes
        // as params.
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));

        masterDaoHelper.insertImsLog(logParams);
    }


    /**
     * 更新明细状态
     */
    private void updateEamMnMdDt(DataRow eamMnMdDtRow) {
        // Moves one unit from uncompleted to completed on a single line keyed by org, order and
        // seq. Example: cmp 2 and uncmp 3 become 3 and 2.
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");
        BigDecimal newUncmpQty = NumberUtils.subtract(auditUncmpQty, BigDecimal.ONE);
        // 未完成数量判断
        boolean uncmpQtyBool = NumberUtils.less(newUncmpQty, BigDecimal.ZERO);
        // A line that already has 0 uncompleted would drop to -1, so message eam.msg.0502 is
        // raised with the model code.
        BusinessAssertion.isFalse(uncmpQtyBool, messageHelper.getAsFormat("eam.msg.0502", eamModelCode));


        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("audit_cmp_qty", NumberUtils.add(auditCmpQty, BigDecimal.ONE));
        dataRow.setObject("audit_uncmp_qty", newUncmpQty);

        // The old quantities are kept next to the key fields in the update row.
        dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
        dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);

        dataRow.setObject("old_org_code", eamMnMdDtRow.getObject("org_code"));
        dataRow.setObject("old_eam_mn_code", eamMnMdDtRow.getObject("eam_mn_code"));
        dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));

        masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
    }

    /**
     * 新增清点扫描明细表
     */
    private void insertEamMnIdDt(DataRow params, DataRow extParam) {
        // Adds one scan row for the item under the order line in row 0 of mn_md_dt_table, with
        // quantity 1 and is_scan "y". checkEamCode's duplicate check reads rows of this kind by
        // ref_code.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        DataRow eamMnMdDtRow = params.getObject("mn_md_dt_table", DataTable.class).get(0);
        String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
        String eamCode = extParam.getString("eam_code");
        Date now = extParam.getDate("now");


        // 获取 子序号
        Object autoSubSeq = autoSubSeq(orgCode, eamMnCode, eamMnMdDtRow.getObject("seq"));

        DataRow idDtParam = DataRowImpl.create();
        idDtParam.setObject("org_code", orgCode);
        idDtParam.setObject("eam_mn_code", eamMnCode);
        idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
        idDtParam.setObject("sub_seq", autoSubSeq);
        idDtParam.setObject("ref_code", eamCode);
        idDtParam.setObject("eam_model_code", eamModelCode);
        idDtParam.setObject("qty", BigDecimal.ONE);
        idDtParam.setObject("is_scan", "y");
        idDtParam.setObject("scan_date", now);
        idDtParam.setObject("devid_rs", 1);

        masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
    }

    /**
     * 自动获取子序号
     */
    private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {
        // Returns the next sub_seq for one order line as the current maximum plus one. Example:
        // existing 1 and 2 give 3. With no rows, the maximum is null and the result is 1.
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("eam_mn_code", eamMnCode);
        dtParam.setObject("org_code", orgCode);
        dtParam.setObject("seq", seq);

        String sqlDt = "select case " +
                " when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 end sub_seq from " +
                "eam_mn_id_dt where org_code = :org_code and " +
                "eam_mn_code = :eam_mn_code" +
                " and " + "seq = :seq";
        DataRow subSeqRow = masterDaoHelper.selectOne(sqlDt, dtParam);

        // The value comes back as the database returned it and is stored into the scan row without
        // conversion.
        return subSeqRow.getObject("sub_seq");
    }
}
