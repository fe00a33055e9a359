/*
 * Serves PCB bill-of-materials headers (pcb_bom) with their material lines (pcb_bom_mtrl) and
 * attachments as a master/detail model, plus endpoints for validation and for reading a BOM as a
 * tree. The import path runs in internalImportData: the import rule trims leading sheet rows, each
 * row gets a level from its level marker, substitutes are tied to their main material, rows are
 * grouped into parent/child sets under a synthetic product header, pairs and depth are checked,
 * and each row with children becomes a pcb_bom insert row. On save, beforeUpdateRow turns an
 * insert that matches an existing product/version/layer BOM into an update that replaces its
 * material lines. During import, errors travel per row in the _error_message_ column, so one bad
 * row does not stop the other rows from being checked.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * pcb bom清单模型
 */
@DataModel(value = "pcb/pcbBom", supportAtt = true)
public class PcbBomModel extends MasterDataModel {
    /**
     * 默认参数检查方式
     */
    private static final Long DEFAULT_PARAMS_CHECK_TYPE = 3L;

    /**
     * 默认模型检查方式
     */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    /**
     * BOM导入层数标志
     */
    private static final String[] BOM_LEVEL_FLAG_ARR = {"+", "-", ".", "*", "0~n", "1.1"};

    /**
     * 最大的BOM结构层
     */
    private static final int MAX_BOM_LEVEL_DEPTH = 20;

    /**
     * bs service
     */
    @Autowired
    private BsService bsService;

    /**
     * 格式化helper
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 默认构造函数
     */
    public PcbBomModel() {
        setModelCode("pcb_bom");
        // The select joins the product material by both org and code, so prod_name, prod_desc and
        // mtrl_ptype come from the bs_mtrl entry of the same organisation as the BOM.
        setBaseSelectSql("select pcb_bom.*, \n" +
            "p.mtrl_name prod_name,p.mtrl_desc prod_desc,p.mtrl_ptype, \n" +
            "ims_org.org_name, \n" +
            "vi_created_name.created_name, \n" +
            "vi_updated_name.updated_name \n" +
            "from pcb_bom \n" +
            "left join bs_mtrl p on p.org_code = pcb_bom.org_code and p.mtrl_code = pcb_bom.prod_code \n" +
            "left join ims_org on pcb_bom.org_code = ims_org.org_code \n" +
            "left join vi_created_name on pcb_bom.created_by=vi_created_name.user_code \n" +
            "left join vi_updated_name on pcb_bom.updated_by=vi_updated_name.user_code \n");

        // New header rows start as valid; createPcbBomDataTable applies the same default to
        // imported headers that arrive without is_valid.
        setDefaultValueProvider(o -> o.setString("is_valid", "y"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // 子模型
        SubDataModel pcbBomMtrlModel = new SubDataModel("pcb_bom_mtrl");
        // Material lines are read per header through :bom_id, and bs_mtrl is joined on the
        // header's org_code so names come from the header's organisation. The constant 's' columns
        // give every line mtrl_seq and bom_level columns, the same names the import rows carry.
        pcbBomMtrlModel.setBaseSelectSql("select 's' as mtrl_seq,'s' as bom_level, \n" +
            "pcb_bom_mtrl.*, \n" +
            "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
            "vi_created_name.created_name, \n" +
            "vi_updated_name.updated_name \n" +
            "from pcb_bom_mtrl \n" +
            "inner join pcb_bom d on pcb_bom_mtrl.bom_id=d.bom_id \n" +
            "left join bs_mtrl on pcb_bom_mtrl.mtrl_code=bs_mtrl.mtrl_code and bs_mtrl.org_code =d.org_code \n" +
            "left join vi_created_name on pcb_bom_mtrl.created_by=vi_created_name.user_code \n" +
            "left join vi_updated_name on pcb_bom_mtrl.updated_by=vi_updated_name.user_code \n" +
            "where pcb_bom_mtrl.bom_id=:bom_id");
        // Lines group by main_code and, because 'y' sorts after 'n', descending is_main puts each
        // main material ahead of its substitutes.
        pcbBomMtrlModel.setOrderBy("main_code,is_main desc");

        // The material-line model is registered before the attachment model; beforeUpdateRow tells
        // them apart by getModel("ims_atts") and treats every other child model as material lines.
        add(pcbBomMtrlModel);
        add(new ImsAttsDataModel());
    }

    /**
     * 自定义的校验方式
     *
     * @param params 参数
     * @return 校验的数据
     */
    @ResponseBody
    @RequestMapping(value = "/pcbBomCustomCheck", method = RequestMethod.POST)
    public DataRow pcbBomCustomCheck(@RequestBody final Params params) {
        // check_type defaults to 3 when absent, so a bare call returns the import rule; any value
        // other than 1, 2 or 3 ends in a BusinessException.
        int checkType = checkHelper.checkParamsAndGetValue(params, "check_type", DEFAULT_PARAMS_CHECK_TYPE, Integer.class);
        switch (checkType) {
            case 1:
                return checkOrgData(params);
            case 2:
                return checkProdData(params);
            case 3:
                return checkImpData(params);
            default:
                throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", checkType));
        }
    }

    /**
     * 获取bom树结构
     *
     * @param params params
     * @return data table
     */
    @ResponseBody
    @RequestMapping(value = "/getBomTreeData", method = RequestMethod.POST)
    public DataTable getBomTreeData(@RequestBody final Params params) {
        // All three keys must be present; prod_layer is optional and, when empty, findBomId
        // matches only headers with a null layer.
        checkHelper.checkDataRow(params, new String[]{"org_code", "prod_code", "prod_ver"}, DEFAULT_PARAMS_CHECK_TYPE);
        DataRow topRow = findBomId(params);
        Set<String> bomSet = new HashSet<>();
        if (topRow != null) {
            // The root has no parent_node; id and text give the tree node its key and label, e.g.
            // prod_code PCB01 with layer 4 shows as PCB01(4).
            topRow.setNull("parent_node");
            topRow.setString("id", topRow.getString("global_id"));
            StringBuilder showText = new StringBuilder(topRow.getString("prod_code"));
            if (topRow.existsAndNotEmpty("prod_layer")) {
                showText.append(String.format("(%s)", topRow.getString("prod_layer")));
            }
            topRow.setString("text", showText.toString());
            // Seeding bomSet with the root id keeps createBomTree from descending into a line
            // whose BOM resolves back to the root.
            bomSet.add(topRow.getString("bom_id"));

            // Depth starts at 1; children are attached under items by createBomTree, and the
            // boolean it returns is not used here.
            createBomTree(topRow, bomSet, 1);
        }
        // The result holds a single row, the root, with the whole tree nested inside it.
        DataTable result = new DataTable();
        result.getRows().add((DataRowImpl) topRow);
        return result;
    }

    /**
     * 修改前对数据进行处理
     *
     * @param event event
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only inserts of the master row are reworked; updates and deletes of the header pass
        // through this branch unchanged.
        boolean isInsert = "insert".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        if (event.getModel() == this) {
            if (isInsert) {
                // When the row carries an attachment table and the source table has ext data,
                // remark and is_valid are taken from that ext row before the duplicate check.
                if (currentRow.exists("ims_atts") && event.getSourceDataTable().getExt() != null) {
                    BsUtils.setColumnCodeAndValueFromRow(currentRow, event.getSourceDataTable().getExt(), new String[]{"remark", "is_valid"});
                }
                // checkProdData validates the product and reports any existing header with the
                // same org, product, version and layer under pcb_bom; the copy is also reused
                // below as input for code generation.
                DataRow checkParams = DataRowImpl.create().addAll(currentRow);
                DataRow result = checkProdData(checkParams);
                if (result.existsAndNotEmpty("pcb_bom")) {
                    // The existing header takes over: its key columns are removed from the
                    // incoming row and then filled as old values from the existing header by
                    // BsUtils.setOldColumnCodeAndValueFromRow, which the child branches below read
                    // back through DataRowUtils.getStringOrOld.
                    currentRow.remove(new String[]{"global_id", "bom_id", "org_code", "prod_code"});
                    DataRow oldPcbBom = result.getObject("pcb_bom", DataRow.class);
                    BsUtils.setOldColumnCodeAndValueFromRow(currentRow, oldPcbBom, new String[]{"global_id", "bom_id", "org_code", "prod_code", "prod_ver", "prod_layer"});
                    // All material lines of the existing BOM are deleted first, so the lines in
                    // this save replace them rather than being added beside them.
                    masterDaoHelper.update(" delete from pcb_bom_mtrl where bom_id=:bom_id ", oldPcbBom);

                    // For prod_ver, prod_layer, is_valid and remark, an unchanged value is dropped
                    // from the update, and a changed one keeps its new value with the previous one
                    // stored in an old_ prefixed column. For example, remark 'rev B' against
                    // stored 'rev A' is written with old_remark 'rev A'.
                    String oldProdVer = oldPcbBom.getString("prod_ver");
                    if (StringUtils.equals(currentRow.getString("prod_ver"), oldProdVer)) {
                        currentRow.remove("prod_ver");
                    } else {
                        currentRow.setString("old_prod_ver", oldProdVer);
                    }
                    String oldProdLayer = oldPcbBom.getString("prod_layer");
                    if (StringUtils.equals(currentRow.getString("prod_layer"), oldProdLayer)) {
                        currentRow.remove("prod_layer");
                    } else {
                        currentRow.setString("old_prod_layer", oldProdLayer);
                    }
                    String oldIsValid = oldPcbBom.getString("is_valid");
                    if (StringUtils.equals(currentRow.getString("is_valid"), oldIsValid)) {
                        currentRow.remove("is_valid");
                    } else {
                        currentRow.setString("old_is_valid", oldIsValid);
                    }
                    String oldRemark = oldPcbBom.getString("remark");
                    if (StringUtils.equals(currentRow.getString("remark"), oldRemark)) {
                        currentRow.remove("remark");
                    } else {
                        currentRow.setString("old_remark", oldRemark);
                    }
                    // The existing header is updated directly with the remaining columns and the
                    // event is marked applied.
                    masterDaoHelper.updateTable("pcb_bom", currentRow);
                    event.setApplied(true);
                } else {
                    // No existing header: a new bom_id is drawn from the BS_BOM_ID numbering rule
                    // via BsService.createCode, using the checked copy as input.
                    checkParams.setString("dn_rule_code", "BS_BOM_ID");
                    currentRow.setString("bom_id", bsService.createCode(checkParams));
                }
            }
        } else if (event.getModel() == getModel("ims_atts")) {
            // Attachment rows point at the header's global_id, falling back to its old value when
            // the header row no longer holds one, as after the takeover above.
            currentRow.setObject("att_ref_id", DataRowUtils.getStringOrOld(parentRow, "global_id"));
        } else {
            // Material lines inherit bom_id from the header the same way, which is how lines saved
            // with a reused header attach to the existing BOM.
            currentRow.setString("bom_id", DataRowUtils.getStringOrOld(parentRow, "bom_id"));
        }
    }

    /**
     * 数据格式化后，保存前进行操作
     *
     * @param params params
     * @return data row
     */
    @Override
    protected DataRow internalImportData(DataRow params) {
        // Only the import step runs the BOM checks; other steps go straight to the base
        // implementation. Order matters: the rule trims leading rows, then each row is levelled
        // and checked, then rows are grouped and checked across levels, and only a run with no
        // errors builds the header rows.
        if ("import".equals(params.getString("step"))) {
            DataRow result = super.internalImportData(params);
            checkImpRule(params, result);
            checkAndInitImportData(params, result);
            // Any error counted so far stops the pipeline here, leaving the per-row messages in
            // the result.
            if (result.getInt("total_error_count") > 0) return result;

            checkBomDataByLevelRelation(params, result);
            if (result.getInt("total_error_count") > 0) return result;

            createPcbBomDataTable(params, result);
            return result;
        } else {
            return super.internalImportData(params);
        }
    }

    /**
     * 检查机构数据
     *
     * @param params params
     * @return 数据row
     */
    private DataRow checkOrgData(DataRow params) {
        // The organisation must exist; without an imp_code the org's default import rule is merged
        // into the returned row, otherwise the given imp_code is simply echoed back.
        DataRow imsOrgRow = checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE);
        if (params.notExistsOrIsEmpty("imp_code")) {
            DataRow bsImpRow = checkImpData(params);
            return imsOrgRow.addAll(bsImpRow);
        } else {
            imsOrgRow.setString("imp_code", params.getString("imp_code"));
            return imsOrgRow;
        }
    }

    /**
     * 获取导入规则
     *
     * @param params params
     * @return data row
     */
    private DataRow checkImpData(DataRow params) {
        // org_code is required, and an explicit imp_code must pass the bs_imp check before the
        // query runs.
        checkHelper.checkDataRow(params, "org_code", DEFAULT_PARAMS_CHECK_TYPE);
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "imp_code"});
        if (params.existsAndNotEmpty("imp_code")) {
            checkHelper.checkData("bs_imp", checkParams, DEFAULT_MODEL_CHECK_TYPE | 0x400L);
        }
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select a.imp_code,a.imp_name,a.is_valid,a.imp_type, \n");
        querySql.append(" b.imp_dt_item,b.imp_dt_value \n");
        querySql.append(" from bs_imp a \n");
        querySql.append(" left join bs_imp_dt b on a.imp_code = b.imp_code and a.org_code = b.org_code \n");
        // Only valid rules of imp_type 1 are read; with no imp_code the rule flagged is_def = 'y'
        // is used instead.
        querySql.append(" where a.org_code =:org_code and a.is_valid='y' and a.imp_type = 1 \n");
        if (params.existsAndNotEmpty("imp_code")) {
            querySql.append(" and a.imp_code =:imp_code \n");
        } else {
            querySql.append(" and a.is_def ='y' ");
        }
        DataTable dataTable = masterDaoHelper.select(querySql.toString(), params);
        DataRow result = DataRowImpl.create();
        // Detail rows are flattened into one row keyed by imp_dt_item, with imp_code and imp_name
        // taken from the first row; for example items bom_1='3' and bom_5='+' give {bom_1: '3',
        // bom_5: '+', imp_code, imp_name}.
        dataTable.forEach(row -> {
            result.setString(row.getString("imp_dt_item"), row.getString("imp_dt_value"));
            if (result.notExists("imp_code")) {
                result.setObject("imp_code", row.getObject("imp_code"));
            }
            if (result.notExists("imp_name")) {
                result.setObject("imp_name", row.getObject("imp_name"));
            }
        });
        // bom_1 becomes an int: '3' becomes 3, while a non-numeric value such as 'A' falls back to
        // 1.
        if (result.existsAndNotEmpty("bom_1")) {
            String bomStartLine = result.getString("bom_1");
            if (StringUtils.isNumeric(bomStartLine)) {
                result.setInt("bom_1", Integer.parseInt(bomStartLine));
            } else {
                result.setInt("bom_1", 1);
            }
        }
        return result;
    }

    /**
     * 检查导入规则
     *
     * @param params params
     * @param result result
     */
    private void checkImpRule(DataRow params, DataRow result) {
        // bom_1, bom_2 and bom_5 are checked on the params first; bom_1 is then read as text and
        // must be a plain digit string.
        checkHelper.checkParams(params, new String[]{"bom_1", "bom_2", "bom_5"}, 1L);
        String startLine = checkHelper.checkParamsAndGetValue(params, "bom_1", DEFAULT_PARAMS_CHECK_TYPE, String.class);
        String startLineMsg = messageHelper.get("imp_dt_item.bom_1") + messageHelper.get("common.colon") + startLine;

        if (!StringUtils.isNumeric(startLine)) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer", startLineMsg));
        }
        int startLineNum = Integer.parseInt(startLine);
        // The accepted start line runs from 0 up to DbConstants.INT_MAX_VALUE.
        if (NumberUtils.greater(BigDecimal.ZERO, startLineNum) || NumberUtils.less(DbConstants.INT_MAX_VALUE, startLineNum)) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error.3", startLineMsg, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        } else {
            DataTable importExcelData = result.getObject("result_data", DataTable.class);
            int excelCount = importExcelData.size();

            // A start line beyond the sheet, e.g. 12 on a 10-row sheet, is rejected with the rule
            // code and the line.
            if (startLineNum > excelCount) {
                String impCode = params.getString("imp_code");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0314", impCode, startLineNum));
            }
            // The level marker, when set, must be one of the six entries of BOM_LEVEL_FLAG_ARR.
            if (params.existsAndNotEmpty("bom_5")) {
                String bomLevelFlag = params.getString("bom_5");
                if (!Arrays.asList(BOM_LEVEL_FLAG_ARR).contains(bomLevelFlag)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("imp_code"), params.getString("imp_code"), columnMapHelper.getColumnValueName("imp_dt_item", "bom_5"), bomLevelFlag));
                }
            }
            // Start lines are 1-based and 0 means the first row: start 3 on 10 rows keeps
            // subList(2, 10), eight rows, while start 0 or 1 keeps all ten. The sublist is copied
            // before clearRows because a subList is a view of the same row list.
            int startIndex = startLineNum > 0 ? startLineNum - 1 : startLineNum;
            List<DataRowImpl> excelList = new ArrayList<>(importExcelData.getRows().subList(startIndex, excelCount));
            importExcelData.clearRows();
            importExcelData.addRows(excelList);
            result.setObject("result_data", importExcelData);
        }
    }

    /**
     * 校验产品数据
     *
     * @param params 参数
     * @return DataRow
     */
    private DataRow checkProdData(DataRow params) {
        // The product is checked as a bs_mtrl material, with prod_code in mtrl_code, on a copy so
        // params keep their own columns.
        checkHelper.checkDataRow(params, new String[]{"org_code", "prod_code", "prod_ver"}, DEFAULT_PARAMS_CHECK_TYPE);
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setString("mtrl_code", params.getString("prod_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, DEFAULT_MODEL_CHECK_TYPE);
        // vi_bs_prod is checked with DEFAULT_MODEL_CHECK_TYPE only when the caller sent
        // check_type, otherwise with 0; when no product row comes back, a copy of the bs_mtrl row
        // stands as the result.
        long checkType = params.existsAndNotEmpty("check_type") ? DEFAULT_MODEL_CHECK_TYPE : 0L;
        DataRow prodRow = checkHelper.checkData("vi_bs_prod", params, checkType);
        if (prodRow == null) {
            prodRow = DataRowImpl.create().addAll(bsMtrlRow);
        }
        // 查询bom头
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select *  from pcb_bom \n");
        querySql.append(" left join vi_updated_name on pcb_bom.updated_by=vi_updated_name.user_code \n");
        // The header match needs org, product and version, and the layer must be equal when given
        // and null when not, the same rule findBomId uses.
        querySql.append(" where pcb_bom.org_code=:org_code and pcb_bom.prod_code=:prod_code and prod_ver =:prod_ver \n");
        if (params.existsAndNotEmpty("prod_layer")) {
            querySql.append(" and pcb_bom.prod_layer=:prod_layer ");
        } else {
            querySql.append(" and pcb_bom.prod_layer is null ");
        }
        DataRow bomRow = masterDaoHelper.selectOne(querySql.toString(), params);
        // When a header exists it is attached under pcb_bom with a confirm_msg built from its key
        // columns (the layer only if set), last updater and formatted update time; beforeUpdateRow
        // uses the pcb_bom key to decide between insert and update.
        if (null != bomRow) {
            String updateName = bomRow.getString("updated_name");
            String updateDate = formatHelper.formatDateTime(bomRow.getDate("updated_date"));
            String[] codeArr;
            if (bomRow.existsAndNotEmpty("prod_layer")) {
                codeArr = new String[]{"prod_code", "prod_ver", "prod_layer"};
            } else {
                codeArr = new String[]{"prod_code", "prod_ver"};
            }
            String prodBomVerMsg = checkHelper.getColumnNameAndValue(bomRow, codeArr);
            String confirmMsg = messageHelper.getAsFormat("bs.msg.0039", prodBomVerMsg, updateName, updateDate);
            prodRow.setObject("pcb_bom", bomRow);
            prodRow.setString("confirm_msg", confirmMsg);
        }
        return prodRow;
    }

    /**
     * 检查并初始化导入数据
     *
     * @param params params
     * @param result result
     */
    private void checkAndInitImportData(DataRow params, DataRow result) {
        // att_name from the request is copied into the result so createPcbBomDataTable can put it
        // on the attachment row.
        result.setObject("att_name", params.getString("att_name"));
        DataTable importData = result.getObject("result_data", DataTable.class);
        //表示是否不导入层级标志
        boolean notImportPoint = importData.stream().noneMatch(a -> a.existsAndNotEmpty("bom_level"));
        params.setString("not_import_level", notImportPoint ? "y" : "n");
        for (int i = 0; i < importData.size(); i++) {
            DataRow curRow = importData.get(i);
            // index is the 0-based position used by the level and main-material lookups; seq is
            // 1-based and becomes parent_seq of child rows. parent_seq, sub_data and main_code are
            // cleared before being derived again.
            curRow.setInt("index", i);
            curRow.setInt("seq", i + 1);
            curRow.setNull(new String[]{"parent_seq", "sub_data", "main_code"});
            curRow.setString("org_code", params.getString("org_code"));
            // An empty dosage becomes 0, which checkImportMtrlData later reads as taking the main
            // material's dosage.
            if (curRow.notExistsOrIsEmpty("dosage")) {
                curRow.setNumeric("dosage", BigDecimal.ZERO);
            }
            // A row whose mtrl_seq equals the rule's bom_2 value is a substitute (is_main 'n')
            // whose main_code is found later; any other row is a main material and its own code is
            // its main_code.
            if (StringUtils.equals(curRow.getString("mtrl_seq"), params.getString("bom_2"))) {
                curRow.setString("is_main", "n");
            } else {
                curRow.setString("is_main", "y");
                curRow.setString("main_code", curRow.getString("mtrl_code"));
            }
            // 处理数据
            try {
                // Level is checked before material data because findMainMtrlData compares levels.
                // Any exception is logged and kept as the row's error, the first message winning,
                // so the loop goes on with the next row.
                checkImportBomLevel(params, importData, curRow);
                checkImportMtrlData(importData, curRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                if (curRow.notExistsOrIsEmpty("_error_message_")) {
                    curRow.setString("_error_message_", ex.getMessage());
                }
            }
        }
    }

    /**
     * 校验导入的bom层级
     *
     * @param params     参数
     * @param importData 导入对象
     * @param curRow     当前正在检查的导入行
     */
    private void checkImportBomLevel(DataRow params, DataTable importData, DataRow curRow) {
        // The level comes from bom_level under the rule's marker bom_5; a flat sheet skips every
        // check below with level 1.
        String impLevelFlag = params.getString("bom_5");
        if ("y".equals(params.getString("not_import_level"))) {
            curRow.setInt("level", 1);
            return;
        }
        // Whitespace is removed inside the marker too, so '+ +' counts as '++'; an empty marker
        // fails.
        String bomLevel = StringUtils.deleteWhitespace(DataRowUtils.getStringOrDef(curRow, "bom_level", ""));
        BusinessAssertion.isNotBlank(bomLevel, messageHelper.get("bs.msg.0121"));

        // For the repeat-character markers (+, -, ., *) the level is the marker length and no
        // other character is allowed: with '+', '+++' is level 3 and '+-' fails.
        if (Arrays.stream(BOM_LEVEL_FLAG_ARR).limit(4).anyMatch(impLevelFlag::equals)) {
            boolean containsOnly = StringUtils.containsOnly(bomLevel, impLevelFlag);
            BusinessAssertion.isTrue(containsOnly, messageHelper.get("bs.msg.0672"));
            curRow.setInt("level", bomLevel.length());
        } else if (StringUtils.equals(impLevelFlag, BOM_LEVEL_FLAG_ARR[4])) {
            boolean flag = (StringUtils.isNumeric(bomLevel) && CoreUtils.isInteger(bomLevel));
            BusinessAssertion.isTrue(flag, messageHelper.get("bs.msg.0672"));
            curRow.setInt("level", Integer.parseInt(bomLevel) + 1);
        } else if (StringUtils.equals(impLevelFlag, BOM_LEVEL_FLAG_ARR[5])) {
            if (!StringUtils.contains(bomLevel, ".")) {
                curRow.setInt("level", 1);
            } else {
                BusinessAssertion.isFalse(bomLevel.startsWith("."), messageHelper.get("bs.msg.0672"));
                BusinessAssertion.isFalse(bomLevel.endsWith("."), messageHelper.get("bs.msg.0672"));
                BusinessAssertion.isFalse(bomLevel.matches(".*\\.{2,}.*"), messageHelper.get("bs.msg.0672"));
                String[] levelArr = StringUtils.split(bomLevel, ".");
                if (levelArr.length == 0) {
                    curRow.setInt("level", 1);
                } else {
                    curRow.setInt("level", levelArr.length);
                }
            }
        } else {
            // Any other marker value is reported with the marker itself.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0267", impLevelFlag));
        }

        // From the second row on, a row may not sit above the first row's level and may go at most
        // one level deeper than the row before: levels 1,2,3,2 pass while 1,3 fails. A neighbour
        // without a level value is skipped.
        int curLevel = curRow.getInt("level");
        int curIndex = curRow.getInt("index");
        if (curIndex > 0) {
            DataRow firstRow = importData.get(0);
            DataRow lastRow = importData.get(curIndex - 1);
            // 从第二层开始
            if (firstRow.existsAndNotEmpty("level")) {
                int firstLevel = firstRow.getInt("level");
                BusinessAssertion.isFalse(curLevel < firstLevel, messageHelper.get("bs.msg.0165"));
            }
            if (lastRow.existsAndNotEmpty("level")) {
                int lastLevel = lastRow.getInt("level");
                int diffLevel = curLevel - lastLevel;
                if (diffLevel > 1) {
                    throw new BusinessException(messageHelper.get("bs.msg.0165"));
                }
                // 多级第一层级的情况，判断前一层级是否对应的上
                if (StringUtils.equals(impLevelFlag, BOM_LEVEL_FLAG_ARR[5])) {
                    String lastBomLevel = DataRowUtils.getStringOrDef(lastRow, "bom_level", "");
                    if (diffLevel == 0 && curLevel != 1) {
                        // 前一个数对应的上
                        String[] levelArr = StringUtils.split(bomLevel, ".");
                        String[] lastLevelArr = StringUtils.split(lastBomLevel, ".");
                        boolean rightFlag = true;
                        for (int i = 0; i < levelArr.length - 1; i++) {
                            if (!StringUtils.equals(levelArr[i], lastLevelArr[i])) {
                                rightFlag = false;
                                break;
                            }
                        }
                        if (!rightFlag) {
                            curRow.setNull("level");
                            throw new BusinessException(messageHelper.get("bs.msg.0165"));
                        }
                    }
                    if (diffLevel == 1) {
                        if (!bomLevel.startsWith(lastBomLevel)) {
                            curRow.setNull("level");
                            throw new BusinessException(messageHelper.get("bs.msg.0165"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验导入的物料数据
     *
     * @param importData 导入对象
     * @param curRow     当前正在检查的导入行
     */
    private void checkImportMtrlData(DataTable importData, DataRow curRow) {
        // The material must pass the bs_mtrl check for the row's org_code, set in
        // checkAndInitImportData.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", curRow, DEFAULT_MODEL_CHECK_TYPE);
        String mtrlCode = bsMtrlRow.getString("mtrl_code");
        int mtrlPtype = bsMtrlRow.getInt("mtrl_ptype");
        int phaseType = bsMtrlRow.getInt("phase_type");
        // mtrl_ptype 2 or 3 marks a self-made item, per the inline note; such an item needs
        // phase_type 4 and both mtrl_ver and mtrl_layer, which createPcbBomDataTable later uses as
        // prod_ver and prod_layer of its own BOM.
        boolean selfProd = Arrays.asList(2, 3).contains(mtrlPtype);// 是否自制品
        //自制品情况下阶段必须为可用，版本层次不能为空
        if (selfProd) {
            String mtrlPtypeMsg = columnMapHelper.getColumnValueName("mtrl_ptype", mtrlPtype);
            BusinessAssertion.isTrue(4 == phaseType, messageHelper.getAsFormat("pcb.msg.0100", mtrlCode, mtrlPtypeMsg));
            BusinessAssertion.isTrue(curRow.existsAndNotEmpty("mtrl_ver"), messageHelper.getAsFormat("pcb.msg.0101", mtrlCode, mtrlPtypeMsg, messageHelper.getColumn("mtrl_ver")));
            BusinessAssertion.isTrue(curRow.existsAndNotEmpty("mtrl_layer"), messageHelper.getAsFormat("pcb.msg.0101", mtrlCode, mtrlPtypeMsg, messageHelper.getColumn("mtrl_layer")));
        }
        // Name, description and phase columns are copied from bs_mtrl; mtrl_spcl and the phase
        // columns are stripped again before the result is rebuilt.
        BsUtils.setColumnCodeAndValueFromRow(curRow, bsMtrlRow, new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl", "phase_code", "phase_type"});
        // A main material is its own main row; a substitute takes the nearest main row above it at
        // the same level, and finding none is an error.
        DataRow mainRow = isMainMtrl(curRow) ? curRow : findMainMtrlData(importData, curRow);
        BusinessAssertion.isFalse(mainRow.isEmpty(), getErrorMsg(curRow, "bs.msg.0040", "mtrl_code"));
        curRow.setString("main_code", mainRow.getString("main_code"));
        // Both dosages are checked against 0..DbConstants.QTY_MAX_VALUE; a failure on the main row
        // is only logged here, leaving mdosage null so this row reports bs.msg.0028 instead.
        checkHelper.checkNumberDataRow(curRow, "dosage", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
        BigDecimal mdosage = null;
        try {
            checkHelper.checkNumberDataRow(mainRow, "dosage", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
            mdosage = mainRow.getNumeric("dosage");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        // 主料用量
        BusinessAssertion.isNotNull(mdosage, getErrorMsg(curRow, "bs.msg.0028", "mtrl_code"));
        // 物料用量
        if (NumberUtils.equal(curRow.getNumeric("dosage"), BigDecimal.ZERO)) {
            curRow.setNumeric("dosage", mdosage);
        }
        BigDecimal dosage = curRow.getNumeric("dosage");
        BusinessAssertion.isTrue(NumberUtils.equal(dosage, mdosage), getErrorMsg(curRow, "bs.msg.0028", "mtrl_code"));
    }

    /**
     * 检查bom数据层级的关系
     *
     * @param params    参数
     * @param result    导入过程结果
     */
    private void checkBomDataByLevelRelation(DataRow params, DataRow result) {
        // The product itself is added as row 0 with seq 0 and a level one above the first imported
        // row, e.g. level 0 when the first row is level 1, so every top-level row becomes its
        // child. Its mtrl_ver and mtrl_layer carry prod_ver and prod_layer so it turns into the
        // main pcb_bom header.
        DataTable importData = result.getObject("result_data", DataTable.class);
        DataRowImpl formRow = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "prod_code", "is_valid", "remark"});
        formRow.setInt("level", importData.get(0).getInt("level") - 1);
        formRow.setString("mtrl_code", formRow.getString("prod_code"));
        formRow.setString("main_code", formRow.getString("mtrl_code"));
        formRow.setString("mtrl_ver", params.getString("prod_ver"));
        formRow.setString("mtrl_layer", params.getString("prod_layer"));
        formRow.setString("is_main", "y");
        formRow.setInt("seq", 0);
        formRow.setNull("parent_seq");
        importData.getRows().add(0, formRow);
        // Each row collects the rows one level below it as sub_data, which also sets their
        // prod_code and parent_seq; a failure is stored on that row.
        for (int i = 0; i < importData.size(); i++) {
            DataRow curRow = importData.get(i);
            try {
                DataTable subMtrlData = findSubMtrlData(importData, i);
                if (subMtrlData.isNotEmpty()) {
                    curRow.setObject("sub_data", subMtrlData);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                curRow.setString("_error_message_", ex.getMessage());
            }
        }
        //检查发生错误时，提前返回导入结果
        if (importData.stream().anyMatch(a -> a.existsAndNotEmpty("_error_message_"))) {
            BsUtils.copyNotBlankValue(formRow, result, new String[]{"_error_message_"});
            importData.remove(formRow);
            importData.forEach(row -> row.remove(new String[]{"index", "parent_seq", "level", "mtrl_spcl", "phase_code", "phase_type", "sub_data"}));
            importHelper.rebuildResult(params, result);
            return;
        }
        // childRow is shared by all recursive calls for the whole sheet and holds parent/child
        // pairs under keys built by BsUtils.getKey in both column orders, so a pair can be looked
        // up with the roles swapped.
        DataRow childRow = CaseSensitiveDataRowImpl.create();
        // 循环检查bom数据
        importData.forEach(row -> {
            String prodCode = row.getString("prod_code");
            boolean gtMaxLevelDepth = checkBomDepth(row, 1, prodCode, childRow);
            if (gtMaxLevelDepth) {
                setErrorMsg(row, "bs.msg.0038", true, "mtrl_code", "prod_ver");
            }
        });
        // The header's message is copied into the result whether or not this block ran.
        if (importData.stream().anyMatch(a -> a.existsAndNotEmpty("_error_message_"))) {
            BsUtils.copyNotBlankValue(formRow, result, new String[]{"_error_message_"});
            importData.remove(formRow);
            importData.forEach(row -> row.remove(new String[]{"index", "parent_seq", "level", "mtrl_spcl", "phase_code", "phase_type", "sub_data"}));
            importHelper.rebuildResult(params, result);
        }
        BsUtils.copyNotBlankValue(formRow, result, new String[]{"_error_message_"});
    }

    /**
     * 校验BOM层级
     *
     * @param row       数据
     * @param curDepth  当前的层级
     * @param prodCode  产品物料
     * @param childRow  数据row
     * @return boolean
     */
    private boolean checkBomDepth(DataRow row, int curDepth, String prodCode, DataRow childRow) {
        // Returns true as soon as the walk is deeper than MAX_BOM_LEVEL_DEPTH, and the true
        // propagates up through every caller without visiting the remaining children.
        if (curDepth > MAX_BOM_LEVEL_DEPTH) {
            return true;
        }
        String mtrlCode = row.getString("mtrl_code");
        DataRow checkRow = DataRowImpl.create();
        checkRow.setString("prod_code", prodCode);
        checkRow.setString("mtrl_code", mtrlCode);
        // The header (seq 0) is not compared; any other row fails when its material equals the
        // product or when the pair is already held with the roles swapped, otherwise the pair is
        // recorded.
        if (row.getInt("seq") != 0) {
            if (StringUtils.equals(mtrlCode, prodCode)) {
                setErrorMsg(row, "common.column.paternity.not.opt", mtrlCode, prodCode);
            } else if (childRow.exists(BsUtils.getKey(checkRow, new String[]{"prod_code", "mtrl_code"}))) {
                setErrorMsg(row, "common.column.paternity.not.opt", mtrlCode, prodCode);
            } else {
                childRow.setNull(BsUtils.getKey(checkRow, new String[]{"mtrl_code", "prod_code"}));
            }
        }
        if (row.notExistsOrIsEmpty("sub_data")) {
            return false;
        }
        // uniqueRow is local to one parent: a repeated mtrl_code/main_code pair among its children
        // reports the seq of the first one, and a pair that repeats with the two codes swapped
        // gets bs.msg.0030.
        DataRow uniqueRow = CaseSensitiveDataRowImpl.create();
        DataTable subMtrlData = row.getObject("sub_data", DataTable.class);
        for (DataRow subRow : subMtrlData.getRows()) {
            String subMtrlCode = subRow.getString("mtrl_code");
            checkRow.setString("mtrl_code", subMtrlCode);
            String uniqueKey = BsUtils.getKey(subRow, new String[]{"mtrl_code", "main_code"});
            if (uniqueRow.exists(uniqueKey)) {
                String valMsg = messageHelper.getAsFormat("bs.msg.0027", uniqueRow.getInt(uniqueKey));
                setErrorMsg(subRow, "bs.msg.0031", valMsg);
            } else if (uniqueRow.exists(BsUtils.getKey(subRow, new String[]{"main_code", "mtrl_code"}))) {
                setErrorMsg(subRow, "bs.msg.0030", true, "mtrl_code", "main_code");
            } else {
                uniqueRow.setInt(uniqueKey, subRow.getInt("seq"));
            }
            // Each child pair is checked and recorded in childRow before descending, with prodCode
            // fixed for the whole walk.
            if (childRow.exists(BsUtils.getKey(checkRow, new String[]{"prod_code", "mtrl_code"}))) {
                setErrorMsg(subRow, "common.column.paternity.not.opt", subMtrlCode, prodCode);
            } else {
                childRow.setNull(BsUtils.getKey(checkRow, new String[]{"mtrl_code", "prod_code"}));
            }
            if (checkBomDepth(subRow, curDepth + 1, prodCode, childRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找主料
     *
     * @param importData 数据集合
     * @param curRow     当前正在判断的导入行
     * @return DataRow
     */
    private DataRow findMainMtrlData(DataTable importData, DataRow curRow) {
        // Walks upward from the row just above; a row with a different level, or none, ends the
        // search with an empty row, rows without main_code or is_main are skipped, and the first
        // is_main 'y' row is the result. For three level-2 rows where the first is main, the third
        // row finds the first.
        int curIndex = curRow.getInt("index");
        int curLevel = curRow.getInt("level");
        for (int j = curIndex - 1; j >= 0; j--) {
            DataRow lastRow = importData.get(j);
            if (lastRow.notExists("level")) {
                return DataRowImpl.create();
            }
            if (curLevel != lastRow.getInt("level")) {
                return DataRowImpl.create();
            }
            if (lastRow.notExistsOrIsEmpty("main_code")) {
                continue;
            }
            if (lastRow.notExistsOrIsEmpty("is_main")) {
                continue;
            }
            if ("y".equals(lastRow.getString("is_main"))) {
                return lastRow;
            }
        }
        return DataRowImpl.create();
    }

    /**
     * 查找下面的子料
     *
     * @param importData 集合
     * @param index      当前行的下标
     * @return DataTable
     */
    private DataTable findSubMtrlData(DataTable importData, int index) {
        // Collects the rows exactly one level below index, walking down until a row at the same
        // level appears; deeper rows are passed over. For levels 0,1,2,1,0 from index 0, rows 1
        // and 3 are children and row 4 ends the scan.
        DataRow curRow = importData.get(index);
        List<DataRowImpl> theBackRows = importData.getRows().subList(index + 1, importData.size());
        DataTable subMtrlData = new DataTable();
        int curLevel = curRow.getInt("level");
        for (DataRowImpl nextRow : theBackRows) {
            int nextLevel = nextRow.getInt("level");
            int diffLevel = nextLevel - curLevel;
            if (diffLevel == 1) {
                // Rows in sub_data are the same objects as in importData, so the prod_code and
                // parent_seq set here show in the import result too.
                subMtrlData.add(nextRow);
                nextRow.setObject("prod_code", curRow.getString("mtrl_code"));
                nextRow.setObject("parent_seq", curRow.getInt("seq"));
            } else if (diffLevel == 0) {
                break;
            }
        }
        return subMtrlData;
    }

    /**
     * 查询bom id
     *
     * @param params params
     * @return data row
     */
    private DataRow findBomId(DataRow params) {
        // Layer matching mirrors checkProdData: equal when given, null when not. Callers treat a
        // null result as no header.
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select global_id,bom_id,prod_code,prod_ver,org_code,prod_layer \n");
        querySql.append(" from pcb_bom \n");
        querySql.append(" where prod_code=:prod_code and org_code =:org_code and prod_ver =:prod_ver \n");
        if (params.existsAndNotEmpty("prod_layer")) {
            querySql.append("and prod_layer =:prod_layer \n");
        } else {
            querySql.append("and prod_layer is null \n");
        }
        return masterDaoHelper.selectOne(querySql.toString(), params);
    }

    /**
     * 友好信息(可以格式化信息)
     *
     * @param row    输入数据
     * @param msgKey 输入的key
     * @param args   参数
     * @return 多语言
     */
    private String getErrorMsg(DataRow row, String msgKey, String... args) {
        // args are column names whose values, or '' when missing, fill the message; a formatting
        // failure returns the exception text as the message.
        if (args == null || args.length == 0) {
            return messageHelper.get(msgKey);
        }
        try {
            Object[] values = Arrays.stream(args).map(a -> DataRowUtils.getStringOrDef(row, a, "")).toArray(Object[]::new);
            return messageHelper.getAsFormat(msgKey, values);
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * 设置错误异常信息
     *
     * @param row    数据
     * @param msgKey 错误信息的key
     * @param args   参数
     */
    private void setErrorMsg(DataRow row, String msgKey, Object... args) {
        // This overload passes args as literal message values.
        setErrorMsg(row, msgKey, false, args);
    }

    /**
     * 设置错误异常信息
     *
     * @param row              数据
     * @param msgKey           错误信息的key
     * @param valueByColumnKey 参数
     * @param args             参数
     */
    private void setErrorMsg(DataRow row, String msgKey, Boolean valueByColumnKey, Object... args) {
        // With valueByColumnKey true each arg is a column name read from the row, as for
        // bs.msg.0038 with mtrl_code and prod_ver; otherwise args are used as they are. The
        // message replaces any earlier _error_message_.
        if (args == null || args.length == 0) {
            row.setString("_error_message_", messageHelper.get(msgKey));
        } else {
            try {
                Object[] values;
                if (valueByColumnKey) {
                    values = Arrays.stream(args).map(a -> DataRowUtils.getStringOrDef(row, (String) a, "")).toArray(Object[]::new);
                } else {
                    values = args;
                }
                row.setString("_error_message_", messageHelper.getAsFormat(msgKey, values));
            } catch (Exception ex) {
                row.setString("_error_message_", ex.getMessage());
            }
        }
    }

    /**
     * 当检查前正确执行完成后创建bom数据table塞到集合中
     *
     * @param params params
     * @param result result
     */
    private void createPcbBomDataTable(DataRow params, DataRow result) {
        // Every row with sub_data, header included, becomes a pcb_bom insert row keyed by its own
        // mtrl_code, mtrl_ver and mtrl_layer, with its children as pcb_bom_mtrl insert lines
        // numbered from 1 in sheet order.
        DataTable importData = result.getObject("result_data", DataTable.class);
        DataTable pcbBomDataTable = new DataTable();
        importData.forEach(importRow -> {
            boolean isBomFlag = importRow.existsAndNotEmpty("sub_data");
            if (isBomFlag) {
                DataRowImpl pcbBomRow = new DataRowImpl();
                DataTable pcbBomMtrlTable = new DataTable();
                BsUtils.copyNotBlankValue(importRow, pcbBomRow, new String[]{"org_code", "is_valid", "remark"});
                pcbBomRow.setString("prod_code", importRow.getString("mtrl_code"));
                pcbBomRow.setString("_update_type_", "insert");
                if (pcbBomRow.notExistsOrIsEmpty("is_valid")) {
                    pcbBomRow.setString("is_valid", "y");
                }
                if (importRow.existsAndNotEmpty("mtrl_ver")) {
                    pcbBomRow.setString("prod_ver", importRow.getString("mtrl_ver"));
                }
                if (importRow.existsAndNotEmpty("mtrl_layer")) {
                    pcbBomRow.setString("prod_layer", importRow.getString("mtrl_layer"));
                }
                DataTable subData = importRow.getObject("sub_data", DataTable.class);
                for (int i = 0; i < subData.size(); i++) {
                    DataRow subRow = subData.get(i);
                    DataRowImpl pcbBomMtrlRow = BsUtils.deepCopyColumnValueRow(subRow, new String[]{"mtrl_code", "main_code", "dosage", "remark", "is_main", "mtrl_ver", "mtrl_layer"});
                    pcbBomMtrlRow.setString("_update_type_", "insert");
                    pcbBomMtrlRow.setInt("seq", i + 1);
                    pcbBomMtrlTable.add(pcbBomMtrlRow);
                }
                // Only the header row (seq 0) gets the uploaded file as an ims_atts insert row
                // built from the result's attachment columns.
                if (importRow.getInt("seq") == 0) {
                    DataTable bomAttsTable = new DataTable();
                    DataRowImpl attRow = BsUtils.deepCopyColumnValueRow(result, new String[]{"att_st_type", "compress_flg", "att_code", "att_spec", "att_size", "att_name"});
                    attRow.setString("_update_type_", "insert");
                    bomAttsTable.add(attRow);
                    pcbBomRow.setObject("ims_atts", bomAttsTable);
                }
                pcbBomRow.setObject("pcb_bom_mtrl", pcbBomMtrlTable);
                pcbBomDataTable.add(pcbBomRow);
            }
            // Helper columns are stripped from every row, and row 0, the synthetic header, is
            // removed before the result is rebuilt.
            importRow.remove(new String[]{"index", "parent_seq", "level", "mtrl_spcl", "phase_code", "phase_type", "sub_data"});
        });
        importData.remove(0);
        result.setObject("pcb_bom", pcbBomDataTable);
        importHelper.rebuildResult(params, result);
    }

    /**
     * 递归查询出所有的bom树
     *
     * @param bomRow       行数据
     * @param bomSet       已存在的bom id
     * @param currentDepth 当前的层级
     * @return boolean
     */
    private boolean createBomTree(DataRow bomRow, Set<String> bomSet, int currentDepth) {
        // Returns true once depth passes MAX_BOM_LEVEL_DEPTH, which stops all further building up
        // the call chain.
        if (currentDepth > MAX_BOM_LEVEL_DEPTH) {
            return true;
        }
        // Line columns are aliased to header column names, with org_code from the header, so each
        // line row can be passed to findBomId to find the BOM that builds that material.
        String querySql = "select a.global_id id,a.bom_id,b.org_code,a.mtrl_code prod_code,a.mtrl_ver prod_ver,a.mtrl_layer prod_layer \n" +
            "from pcb_bom_mtrl a \n" +
            "left join pcb_bom b on a.bom_id = b.bom_id \n" +
            "where a.bom_id =:bom_id order by a.seq \n";
        DataTable result = masterDaoHelper.select(querySql, bomRow);
        // The line rows are attached under items before their own children are filled in.
        bomRow.setObject("items", result.getRows());
        for (int i = 0; i < result.size(); i++) {
            DataRowImpl mtrlRow = result.getRows().get(i);
            // pcb需求特需显示内容
            StringBuilder showText = new StringBuilder(mtrlRow.getString("prod_code"));
            if (mtrlRow.existsAndNotEmpty("prod_layer")) {
                showText.append(String.format("(%s)", mtrlRow.getString("prod_layer")));
            }
            mtrlRow.setString("text", showText.toString());
            // A line with its own header is expanded recursively unless that bom_id is in bomSet;
            // the line's bom_id column is replaced by the child BOM's id for the recursive query.
            DataRow hdRow = findBomId(mtrlRow);
            if (hdRow != null) {
                String bomId = hdRow.getString("bom_id");
                if (!bomSet.contains(bomId)) {
                    mtrlRow.setString("bom_id", bomId);
                    if (createBomTree(mtrlRow, bomSet, currentDepth + 1)) {
                        return true;
                    }
                } else {
                    bomSet.add(hdRow.getString("bom_id"));
                }
            }
        }
        return false;
    }

    /**
     * 判断是否主料
     *
     * @param curRow 当前行
     * @return boolean
     */
    private boolean isMainMtrl(DataRow curRow) {
        // A null row or an empty is_main counts as not main.
        if (curRow == null || !curRow.existsAndNotEmpty("is_main")) {
            return false;
        }
        return "y".equals(curRow.getString("is_main"));
    }

}
