/*
 * Manages label pools, each a range of label codes for a customer, through one master data model
 * and three sub-models. The sub-models hold the label-type/product links, the individual label
 * codes and attachments. Label codes are never written by the default sub-table update. They are
 * inserted in afterUpdateRow of the master, either from client rows or from a generated
 * hexadecimal MAC range, and removed by SQL or by deleteLabelData. After every change to the
 * codes, updateLbpoolCnt recounts them into the master row, and deletes are refused while any code
 * in scope is assigned.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @description 标签池信息（标签范围）
 */
@DataModel(value = "bs/bsLbpool",supportAtt = true)
public class BsLbpoolModel extends MasterDataModel {


    /**
     * 按组查询时每组的数量
     */
    private static final int SPLIT_LIST_SIZE = 50;

    private static final String DEL_LB_DATA_TABLE = "del_lb_data_table";

    /**
     * Registers the master query, defaults, update-condition columns and verification rules, then
     * attaches the sub-models in the order shown. The sub-models are looked up later by table name
     * through getModel.
     */
    public BsLbpoolModel() {
        // （标签池（标签范围），字段（标签池编号，客户编号，标签池描述，标签开始编号，标签结束编号，标签总数量，已分配总数量，未分配总数量，最后分配时间，是否可用，是否标签范围分配完成））
        setModelCode("bs_lbpool");
        // The trailing optional clause keeps only pools that have a label-type row for the given
        // prod_code. When no prod_code is supplied the clause is left out and every pool passes.
        setBaseSelectSql("select bs_lbpool.* ,\n" +
                " bs_cust.cust_name ,\n" +
                " vi_created_name.created_name,\n" +
                " vi_updated_name.updated_name \n" +
                " from bs_lbpool \n" +
                " left join bs_cust on bs_lbpool.cust_code=bs_cust.cust_code \n" +
                " left join vi_created_name on bs_lbpool.created_by=vi_created_name.user_code \n" +
                " left join vi_updated_name on bs_lbpool.updated_by=vi_updated_name.user_code \n" +
                " where 1 =1 \n" +
                " $@and exists (select 1 from bs_lbpool_lbtype a where a.lbpool_code = bs_lbpool.lbpool_code $[a.prod_code=prod_code])#");
        // 权限校验标识，若不需要指定为n或空
        setCheckOrgAuthority("y");
        // A new pool starts valid and not fully assigned. Its counters are filled later by
        // updateLbpoolCnt once codes exist.
        setDefaultValueProvider(dataRow -> {
            dataRow.setString("is_valid", "y");
            dataRow.setString("is_assigned_cmp", "n");
        });
        // The counters and completion flag are update conditions, so a write carrying stale values
        // for them does not match the stored row.
        setUpdateWhereColumns("lbpool_cnt", "assigned_cnt", "unassigned_cnt", "is_assigned_cmp");
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(1L, 8L)));
        // The three counter rules bound each value between zero and the database integer maximum.
        addVerificationRule(new UpdateNumberVerificationRule("lbpool_cnt", 34816L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("assigned_cnt", 34816L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("unassigned_cnt", 34816L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        SubDataModel bsLbpoolLbtypeModel = new SubDataModel("bs_lbpool_lbtype");
        // The org filter in braces is only applied when org_power_list is set, which beforeSelect
        // always does from the caller's select authority.
        bsLbpoolLbtypeModel.setBaseSelectSql("select bs_lbpool_lbtype.* ,\n" +
                " bs_lbtype.lbtype_name,bs_lbtype.lbtype_spcl_code,\n" +
                " vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
                " ims_org.org_name,\n" +
                " vi_created_name.created_name,\n" +
                " vi_updated_name.updated_name\n" +
                " from bs_lbpool_lbtype \n" +
                " left join ims_org on bs_lbpool_lbtype.org_code = ims_org.org_code \n" +
                " left join bs_lbtype on bs_lbpool_lbtype.org_code = bs_lbtype.org_code \n" +
                " and  bs_lbpool_lbtype.lbtype_code = bs_lbtype.lbtype_code \n" +
                " left join vi_bs_prod on bs_lbpool_lbtype.org_code = vi_bs_prod.org_code \n" +
                " and  bs_lbpool_lbtype.prod_code = vi_bs_prod.prod_code \n" +
                " left join vi_created_name on bs_lbpool_lbtype.created_by=vi_created_name.user_code \n" +
                " left join vi_updated_name on bs_lbpool_lbtype.updated_by=vi_updated_name.user_code \n" +
                " where bs_lbpool_lbtype.lbpool_code=:lbpool_code ${ and bs_lbpool_lbtype.org_code in (:org_power_list)}");
        bsLbpoolLbtypeModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(1L, 8L), "org_name"));
        bsLbpoolLbtypeModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(1L, 8L), "prod_name", "prod_desc"));
        // The label-type rule also copies lbtype_name and lbtype_spcl_code back onto the row, as
        // the org and product rules do for their names.
        bsLbpoolLbtypeModel.addVerificationRule(new UpdateRelationVerificationRule("lbtype_code", "bs_lbtype", CoreUtils.bitOr(1L, 8L, 512L), "lbtype_name", "lbtype_spcl_code"));


        //设置修改表格时更新条件
        bsLbpoolLbtypeModel.setUpdateWhereColumns("org_code", "lbtype_code", "prod_code");
        /*为seq列设置自增值*/
        bsLbpoolLbtypeModel.setAutoIncColumnCode("seq");
        // On insert, setBsLbpoolLbTypeAutoSeq also sets seq explicitly from the current maximum.
        bsLbpoolLbtypeModel.setAutoIncBaseNum(1);

        add(bsLbpoolLbtypeModel);

        // 标签范围资料信息表（标签池_标签）
        SubDataModel bsLbpoolLbModel = new SubDataModel("bs_lbpool_lb");
        // Lists every code in one pool. Inserts and deletes on this table bypass the default path;
        // see beforeUpdateRow.
        bsLbpoolLbModel.setBaseSelectSql("select bs_lbpool_lb.* , \n" +
                " ims_org.org_name, \n" +
                " vi_created_name.created_name, \n" +
                " vi_updated_name.updated_name \n" +
                " from bs_lbpool_lb \n" +
                " left join ims_org on bs_lbpool_lb.org_code = ims_org.org_code \n" +
                " left join vi_created_name on bs_lbpool_lb.created_by=vi_created_name.user_code \n" +
                " left join vi_updated_name on bs_lbpool_lb.updated_by=vi_updated_name.user_code \n" +
                " where bs_lbpool_lb.lbpool_code=:lbpool_code");
        bsLbpoolLbModel.setAutoFillColumns("lbpool_code");
        // Each new code row starts unassigned and with no organization.
        bsLbpoolLbModel.setDefaultValueProvider(dataRow -> {
            dataRow.setString("is_assigned", "n");
            dataRow.setNull("org_code");
        });
        // Rows are matched on is_assigned as well. deleteLabelData therefore passes
        // old_is_assigned "n", so only unassigned codes can be removed.
        bsLbpoolLbModel.setUpdateWhereColumns("is_assigned");
        bsLbpoolLbModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        bsLbpoolLbModel.addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(9L)));
        add(bsLbpoolLbModel);

        // 特性附件附表
        add(new ImsAttsDataModel());
    }

    /**
     * Runs the base virtual-import handling first, then applies import authority checks only to
     * label-type/product rows.
     */
    @Override
    public void virtualImportRow(ImportRowEventObject eventObject) {
        super.virtualImportRow(eventObject);
        //权限处理
        if (eventObject.getModel() == getModel("bs_lbpool_lbtype")) {
            authorityHandler("import", eventObject.getCurrentRow());
        }
    }

    /**
     * Deletes selected label codes from a pool in one transaction and returns the reloaded pool
     * row with fresh counters. The request must name an existing pool and contain a
     * del_lb_data_table. If any listed code is already assigned, the whole request fails before
     * anything is deleted.
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/deleteLabelData")
    public DataRow deleteLabelData(@RequestBody Params params) {
        //校验主表数据并获取删除的lb_code
        checkHelper.checkData("bs_lbpool", params, 1L);
        checkHelper.checkParams(params, "del_lb_data_table", 3L);
        // 拆分为指定数量一组进行查询
        DataTable delGridData = params.getObject("del_lb_data_table", DataTable.class);
        // Only lb_code is taken from each grid row; other columns in the table are ignored.
        List<String> lbCodeList = delGridData.stream()
                .map(row -> row.getString("lb_code"))
                .collect(Collectors.toList());
        String querySql = "select lb_code from bs_lbpool_lb where lb_code in (:lb_code_list) and is_assigned ='y' ";
        // Queries run in groups of SPLIT_LIST_SIZE codes to keep each IN list bounded. For
        // example, 120 codes give three queries of 50, 50 and 20. The first assigned code found
        // aborts the request and is named in the message.
        BsUtils.splitList(lbCodeList, SPLIT_LIST_SIZE)
                .forEach(lbCodeGroup -> {
                    DataRow queryParams = DataRowImpl.create();
                    queryParams.setObject("lb_code_list", lbCodeGroup);
                    DataRow isAssignedRow = masterDaoHelper.selectOne(querySql, queryParams);
                    if (isAssignedRow != null) {
                        String isAssignedCode = isAssignedRow.getString("lb_code");
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0222", isAssignedCode));
                    }
                });
        // Each delete row carries the code and an old is_assigned of "n" as its match conditions.
        List<DataRow> delDataList = new ArrayList<>(delGridData.size());
        lbCodeList.forEach(lbCode -> {
            DataRow delRow = DataRowImpl.create();
            delRow.setString("old_lb_code", lbCode);
            delRow.setString("old_is_assigned", "n");
            delDataList.add(delRow);
        });
        masterDaoHelper.deleteTable("bs_lbpool_lb", delDataList);
        // The counters are recomputed from the remaining code rows, and then the pool is read
        // again for the response.
        updateLbpoolCnt(params);
        return checkHelper.checkData("bs_lbpool", params, 1L);
    }

    /**
     * Without an lbpool_code condition, the parameter is set to null so the sub-queries bound to
     * :lbpool_code receive no pool. org_power_list feeds the authority clause of the label-type
     * sub-query.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // 未指定标签池编号条件时将其置空
        if (CollectionUtils.isEmpty(selectParams.getConditionDto("lbpool_code"))) {
            fixedParams.setNull("lbpool_code");
        }
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    /**
     * Dispatches by model and update type before the framework writes a row. Master deletes are
     * checked for assigned codes, label-type rows get authority checks and a sequence number, and
     * label-code rows are marked as already applied.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        //当主表删除前处理
        if (event.getModel() == this && isDelete) {
            // Runs before the master row is removed, so an assigned pool is rejected before any
            // data changes.
            checkBeforeDeleteRow(dataRow);
        }

        //权限处理
        if (event.getModel() == getModel("bs_lbpool_lbtype")) {
            if (isDelete) {
                deleteCheckAuthorityHandler(dataRow);
            }
            if (isUpdate) {
                modifyAuthorityHandler(dataRow);
            }
            if (isInsert) {
                // The authority check comes first so the sequence query only runs for rows the
                // user may add.
                addAuthorityHandler(dataRow);
                //设置当前子表行的序号
                setBsLbpoolLbTypeAutoSeq(dataRow);
            }
        }

        // 标签明细子表由自定义逻辑处理，跳过默认更新
        if (event.getModel() == getModel("bs_lbpool_lb")) {
            // Marking the event applied stops the framework from writing these rows itself. Code
            // inserts come from the master's afterUpdateRow, and code deletes come from
            // deleteLabelData or the master delete.
            event.setApplied(true);
        }


    }

    /**
     * Post-import hook for the "import" step only. Virtual imports of label-type/product rows are
     * checked against the grid and each other, and the result is rebuilt to reflect the error
     * messages written into it.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            String importModeCode = importParams.getString("model_code");
            boolean isVirtualImport = "y".equals(importParams.getString("virtual_import"));

            if ("bs_lbpool_lbtype".equals(importModeCode) && isVirtualImport) {
                checkAfterImportForBsLbpoolLbtype(importParams, result);
                // 校验后重构导入结果
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * Runs after the framework writes a row. It validates label-type combinations and, for master
     * rows, replaces or adds the detail code rows and recounts them.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        String updateType = event.getUpdateType();
        boolean isInsertOrUpdate = "insert".equals(updateType) || "update".equals(updateType);
        boolean isDelete = "delete".equals(updateType);

        //当子表修改时校验标签种类与产品组合
        if (event.getModel() == getModel("bs_lbpool_lbtype") && isInsertOrUpdate) {
            // The check runs after the write, so the current row is already stored.
            // checkLbTypeData excludes it by seq.
            checkLbTypeData(currentRow);
        }

        //对当前主表的子表记录进行操作（标签类型与关联产品子表不需要处理）
        if (event.getModel() == this) {
            // 主表删除时，删除子表记录
            if (isDelete) {
                // Every code of the pool is removed in one statement. checkBeforeDeleteRow has
                // already ensured none is assigned.
                String delSql = "delete from bs_lbpool_lb where lbpool_code =:lbpool_code ";
                DataRow delParams = DataRowImpl.create();
                // A deleted row may carry only the old value of the key, hence getStringOrOld.
                delParams.setString("lbpool_code", DataRowUtils.getStringOrOld(currentRow, "lbpool_code"));
                masterDaoHelper.update(delSql, delParams);
            }


            // 将标签明细记录批量插入
            if (isInsertOrUpdate) {
                List<DataRow> poolLbList = new ArrayList<>(16);
                // Extra code data travels in the ext of the submitted table rather than as a
                // registered sub-table update.
                Params ext = event.getSourceDataTable().getExt();
                String lbpoolCode = DataRowUtils.getStringOrOld(currentRow, "lbpool_code");

                // Only rows flagged insert are taken. They receive the pool code because the
                // client rows may not carry it yet.
                if (ext.existsAndNotNull("bs_lbpool_lb")) {
                    DataTable lbCodeTable = ext.getObject("bs_lbpool_lb", DataTable.class);
                    lbCodeTable.forEach(lbRow -> {
                        if ("insert".equals(lbRow.getString("_update_type_"))) {
                            lbRow.setObject("lbpool_code", lbpoolCode);
                            poolLbList.add(lbRow);
                        }
                    });
                }

                // A range is generated only when both ends are non-empty.
                if (ext.existsAndNotEmpty("mac_start") && ext.existsAndNotEmpty("mac_end")) {
                    List<String> macList = countBetweenMac(ext);
                    if (macList.isEmpty()) {
                        throw new BusinessException(messageHelper.get("bs.msg.0215"));
                    }
                    // Generated codes are fixed-width 12-character upper-case hex, so string order
                    // equals numeric order. BETWEEN on the first and last code therefore finds any
                    // existing code inside the range; for example, a stored 00000000000B blocks a
                    // new range 000000000001–0000000000FF.
                    String querySql = "select lb_code from bs_lbpool_lb where lb_code between :mac_start and :mac_end";
                    DataRow rangeParams = DataRowImpl.create();
                    rangeParams.setString("mac_start", macList.get(0));
                    rangeParams.setString("mac_end", macList.get(macList.size() - 1));
                    DataRow lbRow = masterDaoHelper.selectOne(querySql, rangeParams);
                    if (lbRow != null) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0236", lbRow.getString("lb_code")));
                    }

                    macList.forEach(lbCode -> {
                        DataRow subRow = DataRowImpl.create();
                        subRow.setString("lb_code", lbCode);
                        subRow.setString("lbpool_code", lbpoolCode);
                        subRow.setString("is_assigned", "n");
                        poolLbList.add(subRow);
                    });

                }

                // Inserts run in batches of 10000 rows.
                List<List<DataRow>> groupList = BsUtils.splitList(poolLbList, 10000);
                groupList.forEach(eachList -> {
                    masterDaoHelper.insertTable("bs_lbpool_lb", eachList);
                });
                //更新主表数量信息
                DataRow paramsRow = new DataRowImpl();
                // The pool code is the only input updateLbpoolCnt needs, to reload the pool and
                // count its codes.
                paramsRow.setString("lbpool_code", lbpoolCode);
                updateLbpoolCnt(paramsRow);
            }
        }

    }

    /**
     * 设置标签类型子表行的序号（当前最大序号加1）
     *
     * @param dataRow 当前表格行模型
     */
    private void setBsLbpoolLbTypeAutoSeq(DataRow dataRow) {
        // Returns the highest seq of the pool, so a pool whose largest seq is 3 gives the new row
        // 4.
        String querySql = " select max(seq) seq from bs_lbpool_lbtype  where lbpool_code =:lbpool_code \n";
        DataRow maxRow = masterDaoHelper.selectOne(querySql, dataRow);
        long seq = maxRow != null ? maxRow.getLong("seq") + 1 : 1L;
        dataRow.setLong("seq", seq);
    }

    /**
     * 主表删除前校验
     */
    private void checkBeforeDeleteRow(DataRow dataRow) {
        // 校验已经使用的池不能删除
        DataRow checkParams = DataRowImpl.create();
        // Only the old key value is read, as delete rows hold their values as old values.
        String lbpoolCode = DataRowUtils.getStringOld(dataRow, "lbpool_code");
        checkParams.setString("lbpool_code", lbpoolCode);
        DataRow latestDataRow = checkHelper.checkData("bs_lbpool", checkParams, 1L);
        // The stored assigned_cnt is checked first. The code-level query below also catches an
        // assigned code when the counter is stale.
        if (latestDataRow.getLong("assigned_cnt") > 0) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0223", lbpoolCode));
        }

        // 校验标签范围子表中是否存在已分配的标签编号
        String querySql = "select lb_code from bs_lbpool_lb where lbpool_code =:lbpool_code and is_assigned ='y' ";
        DataRow isAssignedRow = masterDaoHelper.selectOne(querySql, checkParams);
        if (isAssignedRow != null) {
            String lbCode = isAssignedRow.getString("lb_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0222", lbCode));
        }

    }

    /**
     * 导入后数据校验-标签-关联产品导入
     */
    private void checkAfterImportForBsLbpoolLbtype(DataRow importParams, DataRow result) {
        // Each imported row is compared with the rows already in the grid and with the earlier
        // valid rows of the same import. The rule is that an (org, label type) pair has either a
        // single row without product or any number of rows each with a different product, never
        // both. The first violating row gets _error_message_ and is skipped.
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        DataTable gridDataTable = new DataTable();
        if (importParams.existsAndNotEmpty("bs_lbpool_lbtype")) {
            gridDataTable = importParams.getObject("bs_lbpool_lbtype", DataTable.class);
        }
        List<DataRowImpl> gridDataList = gridDataTable.getRows();
        String[] keyArrProd = new String[]{"org_code", "lbtype_code", "prod_code"};
        String[] keyArrLb = new String[]{"org_code", "lbtype_code"};
        // Holds two kinds of keys. The org+type key maps to the product of the first accepted row
        // for that pair (blank if none), and the org+type+product key marks products already taken
        // in this import.
        Map<String, String> labelProdMap = new HashMap<>(16);
        excelDataTable.forEach(excelRow -> {
            // Rows already rejected by earlier import checks are not checked again and do not
            // enter the map.
            if (excelRow.existsAndNotEmpty("_error_message_")) {
                return;
            }
            String lbtypeCode = excelRow.getString("lbtype_code");
            String prodCode = DataRowUtils.getStringOrDef(excelRow, "prod_code", "") ;
            String rowLbKey = BsUtils.getKey(excelRow, keyArrLb);
            String rowLbProdKey = BsUtils.getKey(excelRow, keyArrProd);

            if (excelRow.existsAndNotEmpty("prod_code")) {

                // A product row is refused when the grid already has a product-less row for the
                // same org and type. For example, grid (O1,T1,blank) plus import (O1,T1,P1) gives
                // bs.msg.0241.
                boolean existNoAppoint = gridDataList.stream().anyMatch(a -> {
                    return rowLbKey.equals(BsUtils.getKey(a, keyArrLb)) && a.notExistsOrIsEmpty("prod_code");
                });
                if (existNoAppoint) {
                    excelRow.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0241", lbtypeCode));
                    return;
                }
                boolean existSameData = gridDataList.stream().anyMatch(a -> {
                    return rowLbProdKey.equals(BsUtils.getKey(a, keyArrProd));
                });
                if (existSameData) {
                    String errorMessage = checkHelper.getColumnExistsMsg(excelRow, "org_code", "lbtype_code", "prod_code");
                    excelRow.setString("_error_message_", errorMessage);
                    return;
                }
                //比较导入的数据是否存在指定prod
                if (labelProdMap.containsKey(rowLbKey) && StringUtils.isBlank(labelProdMap.get(rowLbKey))) {
                    excelRow.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0241", lbtypeCode));
                    return;
                }

                // A repeat of the same org, type and product within the import gets the
                // column-exists message. For example, the second of two (O1,T1,P1) rows is
                // refused.
                if (labelProdMap.containsKey(rowLbProdKey)) {
                    String errorMessage = checkHelper.getColumnExistsMsg(excelRow, "org_code", "lbtype_code", "prod_code");
                    excelRow.setString("_error_message_", errorMessage);
                    return;
                }
                labelProdMap.put(rowLbKey, prodCode);
                labelProdMap.put(rowLbProdKey, prodCode);
            }

            // A product-less row is refused if the grid has any row for the pair, with or without
            // product, or if any earlier import row took the pair.
            if (excelRow.notExistsOrIsEmpty("prod_code")) {
                boolean existIsAppoint = gridDataList.stream().anyMatch(a -> {
                    return rowLbKey.equals(BsUtils.getKey(a, keyArrLb)) && a.existsAndNotEmpty("prod_code");
                });
                if (existIsAppoint) {
                    excelRow.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0242", lbtypeCode));
                    return;
                }

                boolean existSameData = gridDataList.stream().anyMatch(a -> {
                    return rowLbKey.equals(BsUtils.getKey(a, keyArrLb)) && a.notExistsOrIsEmpty("prod_code");
                });
                if (existSameData) {
                    excelRow.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0241", lbtypeCode));
                    return;
                }
                //比较导入的数据是否存在指定prod
                if (labelProdMap.containsKey(rowLbKey)) {
                    String val = labelProdMap.get(rowLbKey);
                    if (StringUtils.isNotBlank(val)) {
                        excelRow.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0242", lbtypeCode));
                        return;
                    }
                    if (StringUtils.isBlank(val)) {
                        excelRow.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0241", lbtypeCode));
                        return;
                    }
                }
                labelProdMap.put(rowLbKey, prodCode);

            }
        });

    }


    /**
     * 更新标签池池数量信息
     *
     * @param params 包含标签池编号属性
     */
    private void updateLbpoolCnt(DataRow params) {
        // Loads the current pool row, failing if it does not exist. That row supplies lbpool_code
        // for the count query and the prior values for the update.
        DataRow oldPoolRow = checkHelper.checkData("bs_lbpool", params, 3L);
        // 更新主表
        String queryLbpoolLbSql = "select  count(1) lbpool_cnt,\n" +
                " sum(case when is_assigned = 'y' then 1 else 0 end ) assigned_cnt,\n" +
                " sum(case when is_assigned <> 'y' then 1 else 0 end ) unassigned_cnt\n" +
                " from bs_lbpool_lb where lbpool_code =:lbpool_code \n";
        // count gives the total, and the two conditional sums split it into assigned and the rest.
        // For example, 10 codes with 4 assigned give 10, 4 and 6.
        DataRow resultRow = masterDaoHelper.selectOne(queryLbpoolLbSql, oldPoolRow);
        DataRow updateParams = DataRowImpl.create();
        // The values just read are set as the prior column values, so the update is conditioned on
        // the columns registered with setUpdateWhereColumns.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, oldPoolRow, "lbpool_code", "lbpool_cnt", "assigned_cnt", "unassigned_cnt", "is_assigned_cmp");

        updateParams.setLong("lbpool_cnt", resultRow.getLong("lbpool_cnt"));
        updateParams.setLong("assigned_cnt", resultRow.getLong("assigned_cnt"));
        updateParams.setLong("unassigned_cnt", resultRow.getLong("unassigned_cnt"));
        // The pool is flagged complete only when every code is assigned. For example, 10 of 10
        // gives "y" and 9 of 10 gives "n".
        if (resultRow.getLong("assigned_cnt") == resultRow.getLong("lbpool_cnt")) {
            updateParams.setString("is_assigned_cmp", "y");
        } else {
            updateParams.setString("is_assigned_cmp", "n");
        }
        masterDaoHelper.updateTable("bs_lbpool", updateParams);
    }

    /**
     * Strips one separator style, colon first and otherwise hyphen, and parses the rest as
     * base-16. For example, "00:00:00:00:01:0A" becomes 0x10A = 266. Twelve hex digits are at most
     * 48 bits, so the value fits in a long.
     */
    private long convertMacToLong(String cloumnName, String macAddress) {
        // 去除冒号或连字符
        String hex;
        if (macAddress.contains(":")) {
            hex = macAddress.replaceAll(":", "");
        } else if (macAddress.contains("-")) {
            hex = macAddress.replaceAll("-", "");
        } else {
            hex = macAddress;
        }

        // 解析为十六进制数值类型需要转换为long，否则会丢失精度
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            // A parse failure is rethrown as a business error naming the column and the raw input.
            String message = messageHelper.getAsFormat("bs.msg.0214", cloumnName, macAddress);
            throw new BusinessException(message, e);
        }

    }

    /**
     * Expands mac_start..mac_end into every code in between as 12-digit upper-case hex without
     * separators. It validates the format, order and size of the range, and that neither end
     * already exists. The result is ordered ascending, so the first and last entries are the range
     * ends.
     */
    private List<String> countBetweenMac(DataRow params) {
        checkHelper.checkParams(params, new String[]{"mac_start", "mac_end"}, 5L);
        // Three accepted forms: six two-digit groups joined by colons, the same joined by hyphens,
        // or twelve digits with nothing between. Only upper-case A–F match.
        String macRule = "^[A-F0-9]{2}(:[A-F0-9]{2}){5}$";
        String macRuleSecond = "^[A-F0-9]{2}(-[A-F0-9]{2}){5}$";
        String macRuleThird = "[A-F0-9]{12}";
        // Only the two range keys are format-checked. All other entries in params are skipped.
        for (String key : params.keySet()) {
            if (!"mac_start".equals(key) && !"mac_end".equals(key)) {
                continue;
            }
            String macAddress = params.getString(key);
            if (!Pattern.compile(macRule).matcher(macAddress).matches() && !Pattern.compile(macRuleSecond).matcher(macAddress).matches() && !Pattern.compile(macRuleThird).matcher(macAddress).matches()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0214", "column." + key, params.getString(key)));
            }
        }

        long startLong = convertMacToLong("column.mac_start", params.getString("mac_start"));
        long endLong = convertMacToLong("column.mac_end", params.getString("mac_end"));
        if (startLong > endLong) {
            throw new BusinessException(messageHelper.get("bs.msg.0215"));
        }

        int importMaxRecordCount = paramHelper.getInt("import_max_record_count");
        // The count is inclusive. For example, 000000000001 to 00000000000A is 10 codes, which is
        // refused if import_max_record_count is below 10.
        if (endLong - startLong + 1 > importMaxRecordCount) {
            throw new BusinessException(messageHelper.getAsFormat("common.import.overflow.limit", importMaxRecordCount));
        }

        List<String> macList = new ArrayList<>();
        // A single-address range returns at once, without the per-end existence lookup used in the
        // loop below.
        if (startLong == endLong) {
            // Left-pads with zeros to 12 digits. For example, 255 becomes "FF" and then
            // "0000000000FF".
            StringBuilder temp = new StringBuilder(Long.toHexString(startLong).toUpperCase());
            for (int i = temp.length(); i < 12; i++) {
                temp.insert(0, "0");
            }
            macList.add(temp.toString());
            return macList;
        }
        StringBuilder hex = new StringBuilder();
        for (long j = startLong; j < endLong + 1; j++) {
            hex = new StringBuilder(Long.toHexString(j).toUpperCase());
            for (int k = hex.length(); k < 12; k++) {
                hex.insert(0, "0");
            }

            // 判断标签编号是否重复（两头处理即可）
            if (j == startLong || j == endLong) {
                DataRow checkParams = new DataRowImpl();
                checkParams.setString("lb_code", hex.toString());
                // checkData is called with 0L and its result is null-checked, so a missing code is
                // expected and not an error.
                DataRow lbDtRow = checkHelper.checkData("bs_lbpool_lb", checkParams, 0L);
                if (lbDtRow != null) {
                    String columnName = j == startLong ? messageHelper.getColumn("mac_start") : messageHelper.getColumn("mac_end");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0852", columnName, hex.toString(), lbDtRow.getString("lbpool_code")));
                }
            }

            macList.add(hex.toString());
        }

        return macList;
    }

    /**
     * 校验标签类型的唯一
     */
    private void checkLbTypeData(DataRow dataRow){
        // Checks the saved label-type row against the other rows of the same pool, org and type,
        // found by excluding its own seq. It applies the same one-blank-or-distinct-products rule
        // as the import check, and fails the update through BusinessAssertion.
        DataRow queryParams = DataRowImpl.create();
        // Values are taken from the current row or, when absent, from its old values.
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, dataRow,
                "org_code", "lbpool_code", "seq", "lbtype_code", "prod_code");

        String querySql = "select prod_code \n" +
                "from bs_lbpool_lbtype \n" +
                "where lbpool_code=:lbpool_code and org_code=:org_code and lbtype_code=:lbtype_code and seq<>:seq";
        DataTable subDataTable = masterDaoHelper.select(querySql, queryParams);
        // With no sibling rows for the pair, any product choice is allowed.
        if(subDataTable.isEmpty()){
            return;
        }

        String lbTypeCode = queryParams.getString("lbtype_code");
        String prodCode = queryParams.getString("prod_code");

        if(queryParams.existsAndNotEmpty("prod_code")){

            // A row with a product is refused if a sibling has no product (0241) or has the same
            // product.
            boolean existEmptyProdCode = subDataTable.stream().anyMatch(subRow->{
                return subRow.existsAndIsEmpty("prod_code");
            });

            BusinessAssertion.isFalse(existEmptyProdCode, messageHelper.getAsFormat("bs.msg.0241",lbTypeCode));

            boolean existSameProdCode = subDataTable.stream().anyMatch(subRow->{
                return StringUtils.equals(prodCode, subRow.getString("prod_code"));
            });
            BusinessAssertion.isFalse(existSameProdCode, checkHelper.getColumnExistsMsg(queryParams
                    , "org_code", "lbtype_code", "prod_code"));
        }

        if(queryParams.notExistsOrIsEmpty("prod_code")){

            // A row without a product is refused if any sibling exists, whether without a product
            // (0241) or with one (0789).
            boolean existEmptyProdCode = subDataTable.stream().anyMatch(subRow->{
                return subRow.existsAndIsEmpty("prod_code");
            });

            BusinessAssertion.isFalse(existEmptyProdCode, messageHelper.getAsFormat("bs.msg.0241",lbTypeCode));

            boolean existNotEmptyProdCode = subDataTable.stream().anyMatch(subRow->{
                return subRow.existsAndNotEmpty("prod_code");
            });

            BusinessAssertion.isFalse(existNotEmptyProdCode, messageHelper.getAsFormat("bs.msg.0789",lbTypeCode));

        }
    }
}
