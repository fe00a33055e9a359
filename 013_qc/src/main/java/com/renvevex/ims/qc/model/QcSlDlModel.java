/*
 * Maintains documents whose header (qc_sl_dl) holds a day count, sldl_qty, and whose lines
 * (qc_sl_dl_lpn) list stock labels whose exp_date is shifted by that count. The getLpnStock
 * endpoint treats a scanned value as a pack label, a single label or a lot number, and returns the
 * matching stock with old and new expiry dates for the client. When a header is saved, a document
 * code is generated, and an audited header cannot be deleted. Confirming marks the header audited,
 * rewrites expiry dates on the lines and in bs_lpn_stock, and writes one business log per line.
 * Line imports, real or virtual, run the same label checks through checkLpnImport and reject
 * duplicate labels.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * Model类
 * </p>
 *
 */
@DataModel("qc/qcSlDl")
public class QcSlDlModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Generates document codes in beforeUpdateRow and stores business logs in addBsLog.
     */
    @Autowired
    private BsService bsService;
    /**
     * Tells pack labels from single labels, validates single labels and lists the labels nested
     * under a pack.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 构造函数初始化系统参数
     */
    public QcSlDlModel() {
        setModelCode("qc_sl_dl");

        // Adds the organisation name, the auditing user's name (matched within the same
        // organisation) and the creator and updater names. All joins are left joins, so a header
        // with no audit user still appears.
        setBaseSelectSql("select qc_sl_dl.*,\n" +
            "ims_org.org_name,\n" +
            "audit_user.user_name audit_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from qc_sl_dl \n" +
            "left join ims_org on qc_sl_dl.org_code = ims_org.org_code\n" +
            "left join ims_user audit_user on audit_user.org_code = qc_sl_dl.org_code and audit_user.user_code = qc_sl_dl.audit_user\n" +
            "left join vi_created_name on qc_sl_dl.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on qc_sl_dl.updated_by=vi_updated_name.user_code\n");
        // sldl_code is also overwritten in beforeUpdateRow on insert, using the QC_SLDL_CODE
        // numbering rule.
        setAutoCodeColumns("sldl_code");
        // New headers start with is_audit 'n'. Once it is 'y', beforeUpdateRow refuses the delete
        // and confirmRow refuses the confirm.
        setDefaultValueProvider((values) -> {
            values.setString("is_audit", "n");
            values.setNull("sldl_qty");
        });

        //字段验证规则
        //机构条件的验证
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("sldl_qty", 1L << 9L));


        // Line sub-model. Its query binds :org_code and :sldl_code, so lines load per header, and
        // its rule ties each line's lpn to bs_lpn_stock.
        SubDataModel qcSlDlLpnModel = new SubDataModel("qc_sl_dl_lpn");
        qcSlDlLpnModel.setBaseSelectSql("select qc_sl_dl_lpn.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mg_type,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_sl_dl_lpn\n" +
                "left join bs_mtrl on bs_mtrl.org_code = qc_sl_dl_lpn.org_code and bs_mtrl.mtrl_code = qc_sl_dl_lpn.mtrl_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_sl_dl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_sl_dl_lpn.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_sl_dl_lpn.sku_code \n" +
                "left join ims_org on qc_sl_dl_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_sl_dl_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_sl_dl_lpn.updated_by=vi_updated_name.user_code\n" +
                "where qc_sl_dl_lpn.org_code=:org_code and qc_sl_dl_lpn.sldl_code=:sldl_code");
        qcSlDlLpnModel.addVerificationRule(new UpdateRelationVerificationRule("lpn", "bs_lpn_stock", CoreUtils.bitOr(1L)));
        add(qcSlDlLpnModel);
    }

    /**
     * 根据批次号查询条码
     *
     * @param params
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/getLpnStock", method = RequestMethod.POST)
    public DataRow getLpnStock(@RequestBody Params params) {
        //参数验证
        checkHelper.checkParams(params, new String[]{"org_code", "lpn", "sldl_qty"}, 3L);
        // The scanned value picks the path. A pack label lists the stock of its inner labels;
        // anything else is treated as a single label. If either path leaves table empty, the value
        // is retried as a lot number.
        boolean isPackLpn = bsLpnCommonService.isPackLpn(params);

        DataRow result = DataRowImpl.create();

        DataTable table = new DataTable();
        // type tells the client which path filled lpn_stock_table: seqLpn, packLpn or noLpn.
        String type = "seqLpn";
        String sql = getBaseSql();

        if (isPackLpn) {
            //包装条码
            List<DataRowImpl> dataRowList = checkPackLpn(params);
            if (!dataRowList.isEmpty()) {
                dataRowList.forEach(lpnStock -> {
                    if (lpnStock.existsAndNotEmpty("exp_date")) {
                        lpnStock.setObject("oexp_date", lpnStock.getObject("exp_date"));
                        // The day count is negated before it is passed as the shift, e.g. sldl_qty
                        // 30 gives -30. Single labels, lot rows and confirmRow use the same
                        // negation. Rows without exp_date are kept here without preview fields
                        // instead of being rejected.
                        lpnStock.setObject("nexp_date", CoreUtils.beforeOfDay(lpnStock.getDate("exp_date"), NumberUtils.subtract(BigDecimal.ZERO, params.getNumeric("sldl_qty")).intValue()));
                    }
                });
            }
            table.addRows(dataRowList);
            type = "packLpn";

        } else {
            //流水条码
            bsLpnCommonService.checkSeqLpn(params.getString("lpn"), params.getString("org_code"));

            //2.查询条码库存
            String lpnSql = sql + " and bs_lpn_stock.lpn =:lpn ";
            // Only unscrapped stock of this organisation can match, because getBaseSql filters on
            // is_scrap = 'n'.
            DataRow lpnStockRow = masterDaoHelper.selectOne(lpnSql, params);
            if (lpnStockRow != null) {
                // A found label with no expiry date cannot be shifted. It is rejected here instead
                // of falling through to the lot search.
                if (lpnStockRow.existsAndIsEmpty("exp_date")) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0237", messageHelper.get("column.lpn"), params.getString("lpn")));
                }
                lpnStockRow.setObject("oexp_date", lpnStockRow.getObject("exp_date"));
                lpnStockRow.setObject("nexp_date", CoreUtils.beforeOfDay(lpnStockRow.getDate("exp_date"), (0 - params.getInt("sldl_qty"))));
                table.getRows().add((DataRowImpl) lpnStockRow);
            } else {
                //判断条码是否已报废
                DataRow lpnStockParam = DataRowImpl.create();
                lpnStockParam.setString("org_code", params.getString("org_code"));
                lpnStockParam.setString("lpn", params.getString("lpn"));
                DataRow selectLpnRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 0L);
                if (selectLpnRow != null && "y".equals(selectLpnRow.getString("is_scrap"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0478", messageHelper.get("column.lpn"), selectLpnRow.getString("lpn")));
                }
            }
        }
        if (table.isEmpty()) {
            //3.没有扫描出条码，尝试按批次号转入
            String lpnSql = sql + " and bs_lpn_stock.lotno =:lpn  and bs_mtrl.mg_type = 3 ";
            table = masterDaoHelper.select(lpnSql, params);
            if (!table.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0211", params.getString("lpn")));
            }
            table.forEach(lpnStock -> {
                if (lpnStock.existsAndNotEmpty("exp_date")) {
                    lpnStock.setObject("oexp_date", lpnStock.getObject("exp_date"));
                    lpnStock.setObject("nexp_date", CoreUtils.beforeOfDay(lpnStock.getDate("exp_date"), (0 - params.getInt("sldl_qty"))));
                }
            });
            //获取所有物料库存
            Map<String, List<DataRowImpl>> mtrls = table.stream().collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
            Map<String, DataTable> mtrlsTableMap = new HashMap<>(16);
            List<String> mtrlCodes = new ArrayList<>(16);
            for (String key : mtrls.keySet()) {
                DataTable mtrlTable = new DataTable();
                mtrlTable.addRows(mtrls.get(key));
                mtrlsTableMap.put(key, mtrlTable);
                mtrlCodes.add(key);
            }
            // When more than one material is found, the client also gets the code and name of each
            // in mtrl_table to choose from. With a single material, mtrl_table is not set.
            if (mtrlCodes.size() > 1) {
                //2.多种物料，选择一种物料
                String mtrlSql = "select mtrl_code,mtrl_name from bs_mtrl where org_code=:org_code and mtrl_code in(:mtrl_codes) ";
                DataRow mtrlParam = DataRowImpl.create();
                mtrlParam.setObject("org_code", params.getObject("org_code"));
                mtrlParam.setObject("mtrl_codes", mtrlCodes);
                DataTable mtrlTable = masterDaoHelper.select(mtrlSql, mtrlParam);
                result.setObject("mtrl_table", mtrlTable);
            }

            result.setObject("mtrl_lpn_stock", mtrlsTableMap);
            type = "noLpn";

        }
        // Only pack-label results record the scanned pack label as scanlb_code on every row. A
        // pack with no stock ends as noLpn and gets none.
        if (table.isNotEmpty() && "packLpn".equals(type)) {
            table.forEach(row -> row.setObject("scanlb_code", params.getString("lpn")));
        }
        result.setObject("lpn_stock_table", table);
        result.setString("type", type);
        return result;
    }

    /**
     * Builds the shared stock query: unscrapped stock of :org_code, joined to material, store and
     * SKU names. The string ends inside the where clause, so callers append "and ..." filters on
     * lpn or lotno.
     */
    private String getBaseSql() {
        String sql = "select\n" +
                "bs_lpn_stock.lpn_id,\n" +
                "bs_lpn_stock.lpn,\n" +
                "bs_lpn_stock.lpn_qty,\n" +
                "bs_lpn_stock.mtrl_code,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mg_type,\n" +
                "bs_store.store_name,\n" +
                "bs_lpn_stock.sku_code,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "bs_lpn_stock.lotno,\n" +
                "bs_lpn_stock.exp_date,\n" +
                "bs_lpn_stock.store_code,\n" +
                "bs_lpn_stock.storeloc_code,\n" +
                "bs_lpn_stock.remark\n" +
                "from\n" +
                "bs_lpn_stock\n" +
                "left join bs_mtrl on\n" +
                "bs_lpn_stock.org_code = bs_mtrl.org_code\n" +
                "and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_store on\n" +
                "bs_lpn_stock.org_code = bs_store.org_code\n" +
                "and bs_lpn_stock.store_code = bs_store.store_code\n" +
                "left join bs_mtrl_sku_hd on\n" +
                "bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and bs_lpn_stock.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and bs_lpn_stock.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "where\n" +
                "bs_lpn_stock.org_code =:org_code\n" +
                "and bs_lpn_stock.is_scrap = 'n' ";
        return sql;
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Runs for header and line rows alike, but only header events (model is this) act on them;
        // line rows pass through untouched.
        boolean isIns = "insert".equals(event.getUpdateType());
        if (event.getModel() == this) {
            // The header code comes from the QC_SLDL_CODE numbering rule of the row's organisation
            // and replaces any value the client sent.
            if (isIns) { //生成单据编码
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "QC_SLDL_CODE");
                event.getCurrentRow().setString("sldl_code", bsService.createCode(params));
            }

            // Before a delete, the stored header is reloaded by org_code and sldl_code, read
            // through getStringOrOld, and an already audited header is refused.
            if ("delete".equals(event.getUpdateType())) {
                DataRow dataRow = event.getCurrentRow();
                DataRow checkStatParams = new DataRowImpl();
                checkStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                checkStatParams.setString("sldl_code", DataRowUtils.getStringOrOld(dataRow, "sldl_code"));
                DataRow slDlRow = checkHelper.checkData("qc_sl_dl", checkStatParams, 1L);
                if ("y".equals(slDlRow.getString("is_audit"))) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0209", slDlRow.getString("sldl_code")));
                }
            }
        }
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Reloads the stored header, so the audit flag is checked against the database and not the
        // client row. Confirming twice fails here.
        DataRow checkStatParams = new DataRowImpl();
        checkStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkStatParams.setString("sldl_code", DataRowUtils.getStringOrOld(dataRow, "sldl_code"));
        DataRow slDlRow = checkHelper.checkData("qc_sl_dl", checkStatParams, 1L);
        if ("y".equals(slDlRow.getString("is_audit"))) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0209", slDlRow.getString("sldl_code")));
        }
        // Loads the lines from the database. A header without lines cannot be confirmed.
        String sql = "select org_code,lpn_id,lpn,sldl_code,mtrl_code,oexp_date,remark from qc_sl_dl_lpn where org_code=:org_code and sldl_code=:sldl_code";
        //qc_sl_dl_lpn
        DataTable slDlLpnTable = masterDaoHelper.select(sql, checkStatParams);
        if (slDlLpnTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0238", slDlRow.getString("sldl_code")));
        }
        // The header is marked audited with the current user (null when no user is known) and the
        // server time before the lines are processed. Every later shift uses the sldl_qty read
        // from this stored header.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("is_audit", "y");
        updateParams.setObject("audit_user", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        // Copies the listed columns of the stored header into updateParams as old values for
        // updateTable.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, slDlRow, "is_audit", "audit_user", "org_code", "sldl_code");
        masterDaoHelper.updateTable("qc_sl_dl", updateParams);
        //循环条码明细，更新库存 如果同一条码出现多条，会导致 有效期不一样
        if (slDlLpnTable.isNotEmpty()) {
            List<DataRow> slDlLpnListUp = new ArrayList<>(16);
            List<DataRow> slDlLpnLogListUp = new ArrayList<>(16);
            List<DataRow> lpnStockListUp = new ArrayList<>(16);
            // One params row is reused for every line, so it is cleared first to drop the previous
            // line's keys.
            final DataRow lpnStockParams = DataRowImpl.create();
            slDlLpnTable.forEach(slDlLpn -> {
                lpnStockParams.clear();
                lpnStockParams.setString("org_code", slDlLpn.getString("org_code"));
                lpnStockParams.setString("lpn_id", slDlLpn.getString("lpn_id"));
                // The stock row is looked up by lpn_id. Its current exp_date, not the line's saved
                // preview, is the base for the new line values and for the stock update.
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
                //有效期 移动 sldl_qty 天->  old_exp_date->new_exp_date
                DataRow qcSlDlLpnUpdate = DataRowImpl.create();
                qcSlDlLpnUpdate.setObject("oexp_date", bsLpnStockRow.getDate("exp_date"));
                // Example: with sldl_qty 10, -10 is passed as the shift. The same resulting date
                // goes to the line, the log row and bs_lpn_stock.
                qcSlDlLpnUpdate.setObject("nexp_date", CoreUtils.beforeOfDay(bsLpnStockRow.getDate("exp_date"), (0 - slDlRow.getInt("sldl_qty"))));
                BsUtils.setOldColumnCodeAndValueFromRow(qcSlDlLpnUpdate, slDlLpn, "org_code", "sldl_code", "lpn_id");
                slDlLpnListUp.add(qcSlDlLpnUpdate);

                // The log row carries the line's keys, material and remark. The oexp_date copied
                // from the line is replaced by the date just read from stock.
                DataRow qcSlDlLpnLsRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(qcSlDlLpnLsRow, slDlLpn, "org_code", "mtrl_code", "oexp_date", "lpn_id", "lpn", "remark");
                qcSlDlLpnLsRow.setObject("oexp_date", qcSlDlLpnUpdate.getObject("oexp_date"));
                qcSlDlLpnLsRow.setObject("nexp_date", qcSlDlLpnUpdate.getObject("nexp_date"));

                slDlLpnLogListUp.add(qcSlDlLpnLsRow);

                DataRow lpnStockUpdate = DataRowImpl.create();
                lpnStockUpdate.setObject("exp_date", CoreUtils.beforeOfDay(bsLpnStockRow.getDate("exp_date"), (0 - slDlRow.getInt("sldl_qty"))));
                BsUtils.setOldColumnCodeAndValueFromRow(lpnStockUpdate, bsLpnStockRow, "org_code", "lpn_id");
                lpnStockListUp.add(lpnStockUpdate);
            });
            // After the loop, three batches are written in order: line updates, stock updates,
            // then logs.
            if (!slDlLpnListUp.isEmpty()) {
                masterDaoHelper.updateTable("qc_sl_dl_lpn", slDlLpnListUp);
                masterDaoHelper.updateTable("bs_lpn_stock", lpnStockListUp);
                addBsLog(slDlLpnLogListUp, slDlRow);
            }

        }
    }

    /**
     * Expands a pack label into stock rows. The label must be registered in bs_lpn_reg under the
     * caller's organisation and appear in bs_lpn_tree; otherwise a BusinessException is thrown.
     */
    protected List<DataRowImpl> checkPackLpn(final DataRow params) {
        List<DataRowImpl> packLpnList = new ArrayList<>(16);
        //验证是否外包装条码关联的内部条码，内部条码，如果是就查询内部条码库存列表
        DataRow lpnTreeParams = DataRowImpl.create();
        lpnTreeParams.setString("lpn", params.getString("lpn"));
        lpnTreeParams.setString("org_code", params.getString("org_code"));

        //2.判断是否外包装条码
        DataRow bsLpnRegParams = DataRowImpl.create().setString("lpn", params.getString("lpn"));
        // The registration is looked up by lpn alone. A label registered to another organisation
        // is reported as undefined for org_code and lpn.
        DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 1L);
        if (!bsLpnRegRow.getString("org_code").equals(params.getString("org_code"))) {
            String[] keyColumnCodes = {"org_code", "lpn"};
            String message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
            throw new BusinessException(message);
        }
        //3.获取外包装下面一层的条码清单
        String treeSql = "select 1 from bs_lpn_tree where lpn=:lpn and org_code=:org_code";
        if (masterDaoHelper.hasData(treeSql, lpnTreeParams) == false) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0501", params.getString("lpn")));
        }

        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("lpn", params.getString("lpn"));
        treeParams.setString("org_code", params.getString("org_code"));

        // Children come from the shared service. If there are none, the pack label itself is used
        // as the ext_lpn to search, so stock recorded directly under it is still found.
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(treeParams);
        if (extLpns == null || extLpns.isEmpty()) {
            extLpns = new ArrayList<>(16);
            extLpns.add(params.getString("lpn"));
        }
        if (!extLpns.isEmpty()) {
            // Stock is matched on ext_lpn, not lpn, limited to this organisation and to unscrapped
            // rows. An empty result returns an empty list, which lets getLpnStock try the lot
            // search.
            String sql = " select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.store_code,bs_lpn_stock.storeloc_code, bs_lpn_stock.mtrl_code,bs_mtrl.mtrl_name, bs_store.store_name,bs_lpn_stock.sku_code,bs_mtrl_sku_hd.sku_name,bs_lpn_stock.lotno,bs_lpn_stock.exp_date,bs_lpn_stock.remark from bs_lpn_stock left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code left join bs_store on bs_lpn_stock.org_code = bs_store.org_code and bs_lpn_stock.store_code = bs_store.store_code left join bs_mtrl_sku_hd on bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code and bs_lpn_stock.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_lpn_stock.sku_code = bs_mtrl_sku_hd.sku_code where bs_lpn_stock.ext_lpn in (:ext_lpns) and bs_lpn_stock.org_code=:org_code and bs_lpn_stock.is_scrap = 'n' ";
            treeParams.setObject("ext_lpns", extLpns);
            DataTable lpnsTable = masterDaoHelper.select(sql, treeParams);
            packLpnList = lpnsTable.getRows();
        }
        return packLpnList;
    }

    /**
     * Builds one log entry per confirmed line. Each entry holds the event code EVT_QCS000011, the
     * server time and the current user, plus a bs_lpn_stock section with the old and new expiry.
     * Nothing is inserted for an empty list.
     */
    private void addBsLog(List<DataRow> slDlListUp, DataRow slDlRow) {

        List<BsLogDto> logList = new ArrayList<>(16);
        slDlListUp.forEach(slDlLpn -> {
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", slDlLpn.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_QCS000011");
            bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setObject("evt_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
            bsLogDto.getBody().setObject("mtrl_code", slDlLpn.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("lpn_id", slDlLpn.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn", slDlLpn.getObject("lpn"));
            bsLogDto.getBody().setObject("remark", slDlLpn.getString("remark"));
            //附加表
            DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
            //bs_lpn_stock
            otherBsLogRow.setObject("old_exp_date", slDlLpn.getDate("oexp_date"));
            otherBsLogRow.setObject("exp_date", slDlLpn.getObject("nexp_date"));
            logList.add(bsLogDto);
        });

        if (!logList.isEmpty()) {
            bsService.insertBsLog(logList);
        }

    }

    /**
     * Every imported row first loads the header matching its own keys. For line rows, that
     * header's sldl_qty feeds the preview dates, and a label may appear only once per document in
     * the database.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        //查询数据是否存在
        DataRow slDlRow = checkHelper.checkData("qc_sl_dl", dataRow, 11L);
        if ("qc_sl_dl_lpn".equals(model.getModelCode())) {
            checkLpnImport(dataRow, slDlRow.getInt("sldl_qty"));
            //qc_sl_dl_lpn.sldl_code and qc_sl_dl_lpn.lpn unique
            String sql = "select 1 from qc_sl_dl_lpn where org_code = :org_code and sldl_code = :sldl_code and lpn =:lpn";
            DataRow slDlParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(slDlParams, dataRow, "org_code", "sldl_code", "lpn");
            if (masterDaoHelper.hasData(sql, slDlParams)) {
                String message = messageHelper.getAsFormat("common.record.multi.column.exists", checkHelper.getColumnNameAndValue(dataRow, "lpn"));
                throw new BusinessException(message);
            }
        }
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Marks every virtual import row as handled; only line rows are checked further.
        event.setApplied(true);
        //检测是否存在
        if (event.getModel() == getModel("qc_sl_dl_lpn")) {
            DataRow curDataRow = event.getCurrentRow();
            //输入参数虚拟导入的数据
            DataTable frontTable = event.getImportParams().getObject("qc_sl_dl_lpn", DataTable.class);
            if (frontTable.isNotEmpty()) {
                boolean isOk = frontTable.stream().anyMatch((frontRow -> Objects.equals(curDataRow.getString("lpn"), frontRow.getString("lpn"))));
                if (isOk) {
                    String message = messageHelper.getAsFormat("common.record.multi.column.exists", checkHelper.getColumnNameAndValue(curDataRow, "lpn"));
                    throw new BusinessException(message);
                }
            }
            DataRow parentRow = event.getParentRow();
            // The day count comes from the parent header row of the virtual import, not from the
            // database.
            checkLpnImport(curDataRow, parentRow.getInt("sldl_qty"));
        }
    }

    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Only the import step of a virtual line import is processed here. Grid rows and imported
        // rows are merged and checked for duplicate lpn.
        if ("import".equals(importParams.getString("step"))) {
            if ("qc_sl_dl_lpn".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<>(16);
                DataTable dataTable = null;
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                //list页面虚拟导入的数据
                DataTable gridDataTable = importParams.getObject("qc_sl_dl_lpn", DataTable.class);

                if (!gridDataTable.isEmpty()) {
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                } else {
                    dataTable = excelDataTable;
                }
                List<String> columnCodes = new ArrayList<>();
                // Rows that already carry an error are skipped. The first row with a given lpn
                // text is recorded in map, and each later one gets the duplicate error; e.g. lpns
                // X, Y, X mark only the third row.
                dataTable.forEach((dataRow -> {
                    if (dataRow.notExistsOrIsEmpty("_error_message_")) {
                        columnCodes.add("lpn");
                        // columnCodes is refilled with lpn and cleared for each row, so the key is
                        // always the lpn column name with its value.
                        String unique = checkHelper.getColumnNameAndValue(dataRow, columnCodes.toArray(new String[columnCodes.size()]));
                        String isUnique = map.get(unique);
                        if ("y".equals(isUnique)) {
                            dataRow.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        } else {
                            map.put(unique, "y");
                        }
                        columnCodes.clear();
                    }
                }));
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * Validates one line label and fills the row with stock details. The label must pass the
     * service check, exist and not be scrapped. If unscrapped stock is found, it must have an
     * expiry date.
     */
    private void checkLpnImport(DataRow dataRow, int sldlQty) {
        bsLpnCommonService.checkSeqLpn(dataRow.getString("lpn"), dataRow.getString("org_code"));
        //判断条码是否已报废
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", dataRow.getString("org_code"));
        lpnStockParam.setString("lpn", dataRow.getString("lpn"));
        DataRow selectLpnRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 1027L);
        if ("y".equals(selectLpnRow.getString("is_scrap"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0478", messageHelper.get("column.lpn"), dataRow.getString("lpn")));
        }
        //2.查询条码库存
        String lpnSql = getBaseSql() + " and bs_lpn_stock.lpn =:lpn ";
        DataRow lpnStockRow = masterDaoHelper.selectOne(lpnSql, dataRow);
        if (lpnStockRow != null) {
            if (lpnStockRow.existsAndIsEmpty("exp_date")) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0237", messageHelper.get("column.lpn"), dataRow.getString("lpn")));
            }
            // Copies stock and name columns into the import row, so the saved line carries lpn_id
            // and material data. oexp_date keeps the current stock date.
            dataRow.addAll(lpnStockRow, "lpn_id", "lpn_qty", "mtrl_code", "mtrl_name", "store_name", "sku_code", "sku_name", "lotno", "store_code", "storeloc_code");
            dataRow.setObject("oexp_date", lpnStockRow.getObject("exp_date"));
            //计算后有效期
            dataRow.setObject("nexp_date", CoreUtils.afterOfDay(lpnStockRow.getDate("exp_date"), sldlQty));
        }
    }

}
