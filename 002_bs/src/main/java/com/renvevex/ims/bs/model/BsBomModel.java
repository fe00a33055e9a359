/*
 * Manages bill-of-materials headers (bs_bom) as a master data model, with three child models:
 * material lines, placement points and attachments. It also imports whole BOM trees from
 * spreadsheet rows. The import step runs in order: checkColumnMapIncludePoint, the base import,
 * checkImpRule, checkAndInitImportData, checkBomDataByLevelRelation and createBsBomDataTable.
 * These stages pass state through working columns on each row, such as index, level, seq,
 * main_code, point_list and sub_data, and strip those columns before the result is rebuilt. On
 * save, beforeUpdateRow turns an insert of an existing org/product/version into an update, and
 * afterUpdate walks the stored tree to enforce MAX_BOM_LEVEL_DEPTH.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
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
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsBom", supportAtt = true)
public class BsBomModel extends MasterDataModel {
    /**
     * Check-type flag passed to checkHelper for parameter checks. It is also the fallback for
     * check_type in bsBomCustomCheck, so a request without check_type runs checkImpData.
     */
    private static final Long DEFAULT_PARAMS_CHECK_TYPE = 3L;
    /**
     * Check-type flag for record lookups through checkHelper.checkData; checkImpData ORs 0x400L
     * onto it for the bs_imp lookup.
     */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;
    /**
     * Allowed values of the import setting bom_5. The order matters: checkBomLevel treats the
     * first four as repeat-count markers and compares index 4 and index 5 by position.
     */
    private static final String[] BOM_LEVEL_FLAG_ARR = {"+", "-", ".", "*", "0~n", "1.1"};
    /**
     * Warning column set by queryCadPointData; it is copied from the root row to the import result
     * together with _error_message_.
     */
    private static final String WARN_MESSAGE_COLUMN = "_warn_message_";
    /**
     * Depth limit shared by createBomTree, checkBomDepth and getChildData. Each returns true once
     * a call would go deeper than this, and that true value propagates up the recursion.
     */
    private static final int MAX_BOM_LEVEL_DEPTH = 20;

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * The child models registered here are bs_bom_mtrl, bs_bom_point and ims_atts.
     * createBsBomDataTable fills these same column names on each generated header row, so the
     * names must stay aligned.
     */
    public BsBomModel() {
        setModelCode("bs_bom");

        // The left joins keep a BOM in the result even when its product material, phase, org or
        // user rows are missing. Phase data is reached through the product material's phase_code.
        String baseSelectSql = "select bs_bom.*,\n" +
                "p.mtrl_name prod_name,p.mtrl_desc prod_desc,p.phase_code,p.mtrl_ptype,p.prod_model , \n" +
                "b.phase_type,b.phase_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_bom \n" +
                "left join bs_mtrl p on p.org_code = bs_bom.org_code and  p.mtrl_code = bs_bom.prod_code \n" +
                "left join bs_phase b on b.org_code = p.org_code and b.phase_code = p.phase_code \n" +
                "left join ims_org on bs_bom.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_bom.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_bom.updated_by=vi_updated_name.user_code \n";
        setBaseSelectSql(baseSelectSql);

        // Updates locate the header by org, product and version, not by bom_id.
        setUpdateWhereColumns(new String[]{"org_code", "prod_code", "bom_ver"});

        // New headers default to valid and not default; createBsBomDataTable applies the same two
        // defaults to imported headers.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_def", "n");
        });

        // beforeUpdateRow also fills bom_id itself from the BS_BOM_ID code rule when an inserted
        // BOM does not already exist.
        setAutoCodeColumns(new String[]{"bom_id"});
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // Maps the rule's mtrl_code onto the header's prod_code, so the product is checked against
        // bs_mtrl.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("mtrl_code", "prod_code");
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L), columnMap));
        SubDataModel bsBomMtrlModel = new SubDataModel("bs_bom_mtrl");
        // The two constant columns give line rows the mtrl_seq and bom_level columns that import
        // rows carry. Material name and description come from bs_mtrl in the header's org.
        String bomMtrlSelectSql = "select 's' as mtrl_seq,'s' as bom_level, \n" +
                "bs_bom_mtrl.*, \n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_bom_mtrl \n" +
                "inner join bs_bom d on bs_bom_mtrl.bom_id=d.bom_id \n" +
                "left join bs_mtrl on bs_bom_mtrl.mtrl_code=bs_mtrl.mtrl_code and bs_mtrl.org_code =d.org_code \n" +
                "left join vi_created_name on bs_bom_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_bom_mtrl.updated_by=vi_updated_name.user_code\n" +
                "where bs_bom_mtrl.bom_id=:bom_id";
        bsBomMtrlModel.setBaseSelectSql(bomMtrlSelectSql);
        // Line dosage must lie between zero and QTY_MAX_VALUE, the same bounds checkDosageAndPoint
        // applies during import.
        bsBomMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 2049L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        bsBomMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L)));
        // Lines sort by main_code, and within each main_code group the row with is_main 'y' sorts
        // first, because 'y' comes after 'n' in descending order.
        bsBomMtrlModel.setOrderBy("main_code,is_main desc");
        add(bsBomMtrlModel);

        SubDataModel bsBomPointModel = new SubDataModel("bs_bom_point");

        // Each point row takes side_flag from the product's CAD point at the same location, and
        // material data through the point's main_code.
        String bomPointSelectSql = "select a.*, \n" +
                "c.mtrl_code,c.mtrl_spcl,c.mtrl_name,c.mtrl_desc,b.side_flag, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_bom_point a \n" +
                "inner join bs_bom d on a.bom_id=d.bom_id \n" +
                "left join bs_cad_point b on d.org_code=b.org_code and d.prod_code=b.prod_code and a.point_loc=b.point_loc \n" +
                "left join bs_mtrl c on d.org_code=c.org_code and a.main_code=c.mtrl_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" +
                "where a.bom_id =:bom_id \n";
        bsBomPointModel.setBaseSelectSql(bomPointSelectSql);
        add(bsBomPointModel);
        // Attachment rows are linked to the header by global_id in beforeUpdateRow.
        add(new ImsAttsDataModel());
    }

    @ResponseBody
    @RequestMapping(value = "/bsBomCustomCheck", method = RequestMethod.POST)
    public DataRow bsBomCustomCheck(@RequestBody final Params params) {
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

    @ResponseBody
    @RequestMapping(value = "/getBomTreeData", method = RequestMethod.POST)
    public DataTable getBomTreeData(@RequestBody final Params params) {
        // Both org_code and prod_code are required; bom_ver is optional and findBomId treats an
        // empty value as "-".
        checkHelper.checkDataRow(params, new String[]{"org_code", "prod_code"}, DEFAULT_PARAMS_CHECK_TYPE.longValue());
        DataRow topRow = findBomId(params);
        Set<String> bomSet = new HashSet<>();

        if (topRow != null) {
            // The root gets no parent_node. Its id and text columns are filled the same way the
            // child query aliases global_id and mtrl_code for child rows.
            topRow.setNull("parent_node");
            topRow.setString("id", topRow.getString("global_id"));
            topRow.setString("text", topRow.getString("prod_code"));
            // The root's bom_id is seeded into bomSet before the walk, so a line pointing back to
            // the root BOM is not expanded again.
            bomSet.add(topRow.getString("bom_id"));
            // The root counts as depth 1.
            createBomTree(topRow, bomSet, 1);
        }
        DataTable result = new DataTable();
        result.getRows().add((DataRowImpl) topRow);
        return result;
    }

    /**
     * Reads the lines of bomRow's bom_id in seq order and stores them under items. For each line
     * whose material has its own BOM (its mtrl_code and mbom_ver looked up as product and
     * version), it sets that BOM's id on the line and recurses. A true return means the depth
     * limit was passed and ends the whole walk early.
     */
    private boolean createBomTree(DataRow bomRow, Set<String> bomSet, int currentDepth) {
        // Example: the root is depth 1, so the deepest expanded level is 20, and a call at depth
        // 21 returns before querying.
        if (currentDepth > MAX_BOM_LEVEL_DEPTH) {
            return true;
        }
        String querySql = "select a.global_id id,a.bom_id,b.org_code,a.mtrl_code prod_code,a.mbom_ver bom_ver,a.mtrl_code text \n" +
                "from bs_bom_mtrl a \n" +
                "left join bs_bom b on a.bom_id = b.bom_id \n" +
                "where a.bom_id =:bom_id order by a.seq \n";

        DataTable result = masterDaoHelper.select(querySql, bomRow);
        bomRow.setObject("items", result.getRows());

        for (int i = 0; i < result.size(); i++) {
            DataRowImpl mtrlRow = result.getRows().get(i);
            // findBomId writes "-" into the line's bom_ver when it is empty, so lines without a
            // version match headers with a null or empty version.
            DataRow hdRow = findBomId(mtrlRow);
            if (hdRow != null) {
                String bomId = hdRow.getString("bom_id");

                if (!bomSet.contains(bomId)) {
                    // Overwriting bom_id with the sub-BOM's id makes the recursive query read that
                    // sub-BOM's lines.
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

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The update type is read once; only header inserts get special handling below.
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final DataRow currentRow = event.getCurrentRow();
        final DataRow parentRow = event.getParentRow();
        if (event.getModel() == this) {
            // 社内用生産品目BOM情報导入后信息更新
            if (isInsert) {
                // The ims_atts column appears on headers built by createBsBomDataTable. In that
                // case is_def, remark and is_valid are taken from the source table's ext row.
                if (currentRow.exists("ims_atts") && event.getSourceDataTable().getExt() != null) {
                    BsUtils.setColumnCodeAndValueFromRow(currentRow, event.getSourceDataTable().getExt(),
                            new String[]{"is_def", "remark", "is_valid"});
                }
                // Works on a copy, so the defaults and lookups in checkProdData do not change
                // currentRow directly. checkProdData also rejects a second default BOM for the
                // product.
                DataRow checkParams = DataRowImpl.create().addAll(currentRow);
                DataRow result = checkProdData(checkParams);
                // A bs_bom entry in the result means a header with this org, product and version
                // already exists, so the insert is turned into an update of that header.
                if (result.existsAndNotEmpty("bs_bom")) {
                    // The key columns are dropped from the new values and the old header's values
                    // are stored as their old counterparts, so updateTable targets the existing
                    // row. Child rows later read the parent's keys through getStringOrOld.
                    currentRow.remove(new String[]{"global_id", "bom_id", "org_code", "prod_code", "bom_ver"});
                    DataRow oldBsBom = result.getObject("bs_bom", DataRow.class);
                    BsUtils.setOldColumnCodeAndValueFromRow(currentRow, oldBsBom,
                            new String[]{"global_id", "bom_id", "org_code", "prod_code", "bom_ver"});

                    // 删除处理 bs_bom_mtrl, bs_bom_point
                    masterDaoHelper.update(" delete from bs_bom_mtrl where bom_id=:bom_id ", oldBsBom);
                    // The old lines and points are deleted before the imported ones are inserted
                    // under the same bom_id, which replaces them.
                    masterDaoHelper.update(" delete from bs_bom_point where bom_id=:bom_id ", oldBsBom);

                    String oldIsDef = oldBsBom.getString("is_def");
                    // A flag equal to the stored value is removed so it is not written again. A
                    // changed flag keeps the new value and records the previous one under
                    // old_is_def. is_valid and remark follow the same pattern below.
                    if (StringUtils.equals(currentRow.getString("is_def"), oldIsDef)) {
                        currentRow.remove("is_def");
                    } else {
                        currentRow.setString("old_is_def", oldIsDef);
                    }

                    String oldIsValid = oldBsBom.getString("is_valid");
                    if (StringUtils.equals(currentRow.getString("is_valid"), oldIsValid)) {
                        currentRow.remove("is_valid");
                    } else {
                        currentRow.setString("old_is_valid", oldIsValid);
                    }

                    String oldRemark = oldBsBom.getString("remark");
                    if (StringUtils.equals(currentRow.getString("remark"), oldRemark)) {
                        currentRow.remove("remark");
                    } else {
                        currentRow.setString("old_remark", oldRemark);
                    }

                    // The header is written here, and the event is marked applied.
                    masterDaoHelper.updateTable("bs_bom", currentRow);
                    event.setApplied(true);
                } else {
                    // Only a brand-new BOM gets a generated id, built from the BS_BOM_ID code rule
                    // and the checked row values.
                    checkParams.setString("dn_rule_code", "BS_BOM_ID");
                    currentRow.setString("bom_id", bsService.createCode(checkParams));
                }
            }
        } else if (event.getModel() == getModel("ims_atts")) {
            // Attachments reference the header's global_id, falling back to the old value when the
            // current one is absent.
            currentRow.setObject("att_ref_id", DataRowUtils.getStringOrOld(parentRow, "global_id"));
        } else {
            // Line and point rows take the header's bom_id, which for a replaced header is the old
            // id.
            currentRow.setString("bom_id", DataRowUtils.getStringOrOld(parentRow, "bom_id"));
        }
    }


    /**
     * Runs after a save. For inserts it fills the first key row from the first saved row, returns
     * just that key row, and walks the saved tree with getChildData. If the tree is deeper than
     * MAX_BOM_LEVEL_DEPTH, the save fails with bs.msg.0038, naming the product and version.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        DataTable keyValues = result.getObject("key_values", DataTable.class);
        // Only the first data row and the first key row are read.
        DataRowImpl firstRow = dataTable.getRows().get(0);
        DataRowImpl firstKeyDt = keyValues.getRows().get(0);

        // 社内用生産品目BOM情報导入后信息更新
        if ("insert".equals(firstRow.getString("_update_type_"))) {
            // Copies bom_id, org_code, prod_code and bom_ver from the first saved row into the key
            // row.
            BsUtils.setColumnCodeAndValueFromRowOrOld(firstKeyDt, firstRow, new String[]{"bom_id", "org_code",
                    "prod_code", "bom_ver"});

            // 设置新增加新的bom主键数据
            DataTable newKeyValue = new DataTable();
            newKeyValue.add(firstKeyDt);

            DataRow topRow = findBomId(firstKeyDt);

            if (topRow != null) {
                DataTable bomTreeTable = new DataTable();
                // A null parent_node marks the root of the flat tree table.
                topRow.setString("parent_node", null);
                bomTreeTable.getRows().add((DataRowImpl) topRow);
                // Depth starts at 1 for the saved header, matching createBomTree.
                boolean exceedDepthFlg = getChildData(topRow, bomTreeTable, 1);
                BusinessAssertion.isFalse(exceedDepthFlg,
                        getErrorMsg(firstKeyDt, "bs.msg.0038", new String[]{"prod_code", "bom_ver"}));
            }
            // key_values is replaced by the single-row table built above.
            result.setObject("key_values", newKeyValue);
        }
    }

    @Override
    protected DataRow internalImportData(DataRow params) {
        // 检查产品是否存在默认bom表
        if(BsUtils.checkColumnEquals(params, "is_def", "y")){
            checkHelper.checkData("vi_bs_prod", params, DEFAULT_MODEL_CHECK_TYPE.longValue());
            checkProdExistDefBomData(params);
        }

        // Only the import step runs the BOM-specific stages; every other step is handled by the
        // base import alone.
        if ("import".equals(params.getString("step"))) {
            // Must run first: it stores column_map_rows, is_smt and prm_cloud_point in params,
            // which later stages read.
            checkColumnMapIncludePoint(params);
            DataRow result = super.internalImportData(params);
            checkImpRule(params, result);
            checkAndInitImportData(params, result);

            // 若错误标红在选择页面上
            if (result.getInt("total_error_count") > 0) {
                return result;
            }
            // Adds a root row, links parents and children, and checks for loops and depth.
            checkBomDataByLevelRelation(params, result);
            // 若错误标红在选择页面上
            if (result.getInt("total_error_count") > 0) {
                return result;
            }
            // Only reached when no row has an error; it produces the bs_bom header table.
            createBsBomDataTable(params, result);
            return result;
        } else {
            return super.internalImportData(params);
        }
    }

    /**
     * Parses column_maps pairs of the form left=right into column_map_rows, keyed by the
     * lower-cased right side. For example, "Qty=dosage" stores dosage -> "qty". Items without
     * exactly one '=' are skipped. It also derives is_smt and prm_cloud_point from the product's
     * phase.
     */
    private void checkColumnMapIncludePoint(DataRow params) {
        String importColumnMaps = params.getString("column_maps");
        String[] mapItems = importColumnMaps.split(",");
        DataRow columnRows = DataRowImpl.create();
        for (String item : mapItems) {
            String[] s = item.split("=");
            if (s.length == 2) {
                columnRows.setString(s[1].trim().toLowerCase(), s[0].trim().toLowerCase());
            }
        }
        params.setObject("column_map_rows", columnRows);

        // The phase must exist; phase_type 2 sets is_smt to "y".
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 1L);

        boolean isSmt = 2 == bsPhaseRow.getInt("phase_type");
        params.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
        params.setString("is_smt", isSmt ? "y" : "n");

        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        // A blank parameter value makes prm_cloud_point follow is_smt. The value "1" sets it to
        // "y" and any other number to "n". A non-numeric value throws, is logged, and leaves it
        // "n".
        String mesp0077 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0077", false);
        boolean prmCloudPoint = false;

        try {
            if (StringUtils.isBlank(mesp0077)) {
                prmCloudPoint = isSmt;
            } else {
                prmCloudPoint = 1 == Integer.parseInt(mesp0077);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        params.setString("prm_cloud_point", prmCloudPoint ? "y" : "n");

        // When the sheet maps a point_str column, nothing more is required.
        if (columnRows.exists("point_str")) {
            return;
        }

        // 云点料备料工程，EXCEL导入数据必须包含位置信息列
        BusinessAssertion.isFalse(prmCloudPoint, messageHelper.getAsFormat("bs.msg.0678", phaseCode));
    }

    /**
     * Validates the import settings: bom_1 is the start line, bom_3 the split character, bom_4 the
     * range character and bom_5 the level marker. It then drops the sheet rows before the start
     * line.
     */
    private void checkImpRule(DataRow params, DataRow result) {
        checkHelper.checkParams(params, new String[]{"bom_1", "bom_2", "bom_3", "bom_4", "bom_5"}, 1L);

        String startLine = checkHelper.checkParamsAndGetValue(params, "bom_1", DEFAULT_PARAMS_CHECK_TYPE,
                String.class);
        String startLineMsg = messageHelper.get("imp_dt_item.bom_1") + messageHelper.get("common.colon") + startLine;

        // isNumeric rejects signs and decimal points, so "-1" fails here. A digit string beyond
        // int range passes this check but makes parseInt throw NumberFormatException.
        if (!StringUtils.isNumeric(startLine)) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer", startLineMsg));
        }

        int startLineNum = Integer.parseInt(startLine);

        if (NumberUtils.greater(BigDecimal.ZERO, startLineNum) || NumberUtils.less(DbConstants.INT_MAX_VALUE, startLineNum)) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error.3", startLineMsg,
                    BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        }

        DataTable importExcelData = result.getObject("result_data", DataTable.class);

        int excelCount = importExcelData.size();
        // Example: with 10 rows, a start line of 10 keeps only the last row, and 11 raises
        // bs.msg.0314.
        if (startLineNum > excelCount) {
            String impCode = params.getString("imp_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0314", impCode, startLineNum));
        }

        // 检查分割符
        String splitFlg = params.getString("bom_3");
        String rangeFlg = params.getString("bom_4");

        // The two characters may not be equal, for example "," and ",". An empty split character
        // skips this check.
        if (StringUtils.isNotEmpty(splitFlg) && StringUtils.equals(splitFlg, rangeFlg)) {
            String splitMsg = messageHelper.get("imp_dt_item.bom_3") + messageHelper.get("common.colon") + splitFlg;
            String rangeMsg = messageHelper.get("imp_dt_item.bom_4") + messageHelper.get("common.colon") + rangeFlg;
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq", splitMsg, rangeMsg));
        }

        if (params.existsAndNotEmpty("bom_5")) {
            String bomLevelFlag = params.getString("bom_5");

            // A non-empty bom_5 must be one of the six markers.
            if (!Arrays.asList(BOM_LEVEL_FLAG_ARR).contains(bomLevelFlag)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.getColumn("imp_code"), params.getString("imp_code"),
                        columnMapHelper.getColumnValueName("imp_dt_item", "bom_5"), bomLevelFlag));
            }
        }

        int startIndex = startLineNum > 0 ? (startLineNum - 1) : startLineNum;
        // subList is a view of the row list, so it is copied before clearRows empties that list.
        List<DataRowImpl> excelList = new ArrayList<>(importExcelData.getRows().subList(startIndex, excelCount));
        importExcelData.clearRows();
        importExcelData.addRows(excelList);

        result.setObject("result_data", importExcelData);
    }

    /**
     * Prepares working columns on each imported row and runs the per-row level, dosage and point
     * checks. An exception is stored on its row, so all rows are checked in one pass.
     */
    private void checkAndInitImportData(DataRow params, DataRow result) {
        result.setObject("att_name", params.getString("att_name"));

        DataTable importData = result.getObject("result_data", DataTable.class);

        // "y" when no row has bom_level, in which case checkBomLevel places every row at level 1.
        boolean notImportPoint = importData.stream().noneMatch(row -> row.existsAndNotEmpty("bom_level"));
        params.setString("not_import_level", notImportPoint ? "y" : "n");

        for (int i = 0; i < importData.size(); i++) {
            DataRow curRow = importData.get(i);
            // index is 0-based and used for the backward searches; seq is 1-based and used as the
            // line order and as parent_seq.
            curRow.setInt("index", i);
            curRow.setInt("seq", i + 1);
            curRow.setString("org_code", params.getString("org_code"));
            curRow.setNull(new String[]{"parent_seq", "sub_data", "main_code"});
            curRow.setObject("point_list", new ArrayList<>());

            // 数量未填时，设置为0
            if (curRow.notExistsOrIsEmpty("dosage")) {
                // A zero dosage is later replaced by the main material's dosage in
                // checkDosageAndPoint.
                curRow.setNumeric("dosage", BigDecimal.ZERO);
            }

            // 位置信息未填时，设置为空
            if (curRow.notExists("point_str")) {
                curRow.setNull("point_str");
            }

            // A row whose mtrl_seq equals the bom_2 setting is an alternate, with is_main "n". Any
            // other row is a main material and is its own main_code.
            if (StringUtils.equals(curRow.getString("mtrl_seq"), params.getString("bom_2"))) {
                curRow.setString("is_main", "n");
            } else {
                curRow.setString("is_main", "y");
                curRow.setString("main_code", curRow.getString("mtrl_code"));
            }
            try {
                // checkBomLevel must run before checkDosageAndPoint, because findMainMtrlData
                // compares the level of earlier rows.
                checkBomLevel(params, importData, curRow);
                checkDosageAndPoint(params, importData, curRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // An existing message on the row is kept rather than replaced by the exception
                // text.
                if (curRow.notExistsOrIsEmpty("_error_message_")) {
                    curRow.setString("_error_message_", ex.getMessage());
                }
            }
        }

        boolean errorFlg = importData.stream().anyMatch(row -> row.existsAndNotEmpty("_error_message_"));
        if (errorFlg) {
            // Working columns are stripped so the rebuilt result shows only the sheet columns and
            // the error messages.
            importData.forEach(row -> row.remove(new String[]{"index", "parent_seq", "level",
                    "mtrl_spcl", "phase_code", "phase_type", "sub_data", "prm_cloud_point", "point_list"}));
            importHelper.rebuildResult(params, result);
        }
    }

    /**
     * Turns bom_level into a numeric level according to the bom_5 marker, then checks it against
     * the first row and the previous row. On failure it throws; for "1.1" relation errors it first
     * clears the level.
     */
    private void checkBomLevel(DataRow params, DataTable importData, DataRow curRow) {
        String impLevelFlag = params.getString("bom_5");

        if ("y".equals(params.getString("not_import_level"))) {
            curRow.setInt("level", 1);
            return;
        }

        // Whitespace is removed before parsing, so "1. 2" reads as "1.2".
        String bomLevel = StringUtils.deleteWhitespace(getStringOrEmpty(curRow, "bom_level"));
        BusinessAssertion.isNotBlank(bomLevel, messageHelper.get("bs.msg.0121"));

        // Repeat markers: the level is the marker count. Example: with "+", "++" gives level 2,
        // and "+-" fails with bs.msg.0672.
        if (Arrays.stream(BOM_LEVEL_FLAG_ARR).limit(4).anyMatch(impLevelFlag::equals)) {
            boolean containsOnly = StringUtils.containsOnly(bomLevel, impLevelFlag);
            BusinessAssertion.isTrue(containsOnly, messageHelper.get("bs.msg.0672"));
            curRow.setInt("level", bomLevel.length());
        } else if (StringUtils.equals(impLevelFlag, BOM_LEVEL_FLAG_ARR[4])) {
            boolean flag = StringUtils.isNumeric(bomLevel) && CoreUtils.isInteger(bomLevel);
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
            // 不支持的阶层标识符
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0267", impLevelFlag));
        }

        int curLevel = curRow.getInt("level");
        int curIndex = curRow.getInt("index");

        // The first row has nothing earlier to compare with.
        if (curIndex > 0) {
            DataRow firstRow = importData.get(0);
            DataRow lastRow = importData.get(curIndex - 1);

            if (firstRow.existsAndNotEmpty("level")) {
                int firstLevel = firstRow.getInt("level");
                // No row may be shallower than the first row, since the first row's level sets the
                // root level.
                BusinessAssertion.isFalse(curLevel < firstLevel, messageHelper.get("bs.msg.0165"));
            }

            if (lastRow.existsAndNotEmpty("level")) {
                int lastLevel = lastRow.getInt("level");
                int diffLevel = curLevel - lastLevel;
                // A row may go at most one level deeper than the previous row. Example: previous
                // level 1 and current level 3 fail with bs.msg.0165.
                if (diffLevel > 1) {
                    throw new BusinessException(messageHelper.get("bs.msg.0165"));
                } else if (StringUtils.equals(impLevelFlag, BOM_LEVEL_FLAG_ARR[5])) {
                    String lastBomLevel = getStringOrEmpty(lastRow, "bom_level");

                    // Same-depth rows must share every segment but the last. Example: "1.2" after
                    // "1.1" passes; "2.1" after "1.3" fails.
                    if (diffLevel == 0 && curLevel != 1) {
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
                            // Clearing the level makes later rows skip their comparisons with this
                            // row.
                            curRow.setNull("level");
                            throw new BusinessException(messageHelper.get("bs.msg.0165"));
                        }
                    }

                    // Going one level deeper needs the previous number as a prefix. Example:
                    // "1.2.1" after "1.2" passes; "1.3.1" after "1.2" fails.
                    if (diffLevel == 1 && !bomLevel.startsWith(lastBomLevel)) {
                        curRow.setNull("level");
                        throw new BusinessException(messageHelper.get("bs.msg.0165"));
                    }
                }
            }
        }
    }

    /**
     * Returns the row's point_list. When both the CAD list and the point list are non-empty, every
     * point must be in the CAD list. Example: missing points P2 to P6 collect P2, P3, P4, P5 and
     * produce "P2,P3,P4..." in bs.msg.0041.
     */
    private List<String> checkPointExistCad(List<String> cadPointList, DataRow bomMtrlRow) {
        List<String> pointList = bomMtrlRow.getObject("point_list", List.class);
        if (CollectionUtils.isEmpty(cadPointList)) {
            return pointList;
        }
        if (CollectionUtils.isEmpty(pointList)) {
            return pointList;
        }

        // 检查位置是否存在于CAD数据中
        List<String> notExistPointList = new ArrayList<>();
        pointList.forEach(point -> {
            // Once four missing points are collected, later points are skipped, which is enough to
            // know that "..." is needed.
            if (notExistPointList.size() > 3) {
                return;
            }
            if (!cadPointList.contains(point)) {
                notExistPointList.add(point);
            }
        });

        String pointListStr;

        if (notExistPointList.size() > 3) {
            pointListStr = StringUtils.join(notExistPointList.subList(0, 3), ",") + "...";
        } else {
            pointListStr = StringUtils.join(notExistPointList, ",");
        }

        BusinessAssertion.isBlank(pointListStr, messageHelper.getAsFormat("bs.msg.0041", pointListStr));
        return pointList;
    }

    /**
     * Reads the CAD point locations of the row's material as a product. When no CAD exists, it
     * sets a warning on the row and returns an empty list, which disables the CAD check in
     * checkPointExistCad.
     */
    private List<String> queryCadPointData(DataRow curRow) {
        final String querySql = "select bs_cad_point.point_loc from bs_cad left join bs_cad_point \n" +
                "on bs_cad.prod_code = bs_cad_point.prod_code where bs_cad.org_code =:org_code \n" +
                "and bs_cad.prod_code =:prod_code \n";

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", curRow.getString("org_code"));
        queryParams.setString("prod_code", curRow.getString("mtrl_code"));

        DataTable res = masterDaoHelper.select(querySql, queryParams);
        if (res.isNotEmpty()) {
            return res.stream().map(row -> row.getString("point_loc")).collect(Collectors.toList());
        } else {
            // CAD数据不存在时设置警告信息
            curRow.setString(WARN_MESSAGE_COLUMN, getErrorMsg(curRow, "bs.msg.3406", "mtrl_code"));
            return new ArrayList<>();
        }
    }

    /**
     * Finds the main material of an alternate row by walking back through rows at the same level.
     * It returns an empty row at the first row with a different level or without a level. Example:
     * main A, alternate B, alternate C at one level: C skips B and returns A.
     */
    private DataRow findMainMtrlData(DataTable importData, DataRow curRow) {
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
     * Collects the rows exactly one level deeper, starting after the given list position, and sets
     * their prod_code and parent_seq from the current row. Deeper rows are passed over and the
     * scan stops at the next row at the same level. Example: levels 0 (root), 1, 2, 2, 1: the root
     * gets both level-1 rows, and the first level-1 row gets both level-2 rows.
     */
    private DataTable findSubMtrlData(DataTable importData, int index) {
        DataRow curRow = importData.get(index);
        // The root row sits at list position 0 here, so the position differs from the index column
        // by one.
        List<DataRowImpl> theBackRows = importData.getRows().subList(index + 1, importData.size());
        DataTable subMtrlData = new DataTable();
        int curLevel = curRow.getInt("level");

        for (DataRowImpl nextRow : theBackRows) {
            int nextLevel = nextRow.getInt("level");
            int diffLevel = nextLevel - curLevel;

            if (diffLevel == 1) {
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
     * Per-row material checks. The material must exist; the row copies its attributes; the row's
     * main row is found; and dosage and point positions are checked against that main row. An
     * alternate with neither points nor mtrl_spcl 2, 3, 4 or 5 inherits the main row's points.
     */
    private void checkDosageAndPoint(DataRow params, DataTable importData, DataRow curRow) {
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", curRow, DEFAULT_MODEL_CHECK_TYPE.longValue());

        int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
        curRow.setInt("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
        curRow.setInt("phase_type", bsMtrlRow.getInt("phase_type"));
        curRow.setString("phase_code", bsMtrlRow.getString("phase_code"));
        curRow.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        curRow.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));

        // For a main row, mainRow is the row itself, so its dosage and point checks compare the
        // row with itself.
        DataRow mainRow = isMainMtrl(curRow) ? curRow : findMainMtrlData(importData, curRow);

        // 找不到阶层前一级的主材料数据时报错
        BusinessAssertion.isFalse(mainRow.isEmpty(), getErrorMsg(curRow, "bs.msg.0040", "mtrl_code"));
        curRow.setString("main_code", mainRow.getString("main_code"));

        checkHelper.checkNumberDataRow(curRow, "dosage", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);

        boolean isSmtFlg = "y".equals(params.getString("is_smt"));
        // These mtrl_spcl values may not carry point positions and never inherit them from the
        // main row.
        boolean isPcbSgMaMtrl = Arrays.asList(new Integer[]{4, 3, 2, 5}).contains(mtrlSpcl);

        if (curRow.existsAndNotEmpty("point_str")) {
            // BS026: [材料特性]为[{0}]的材料不能设置位置信息
            BusinessAssertion.isFalse(isPcbSgMaMtrl,
                    messageHelper.getAsFormat("bs.msg.0026", columnMapHelper.getColumnValueName("mtrl_spcl",
                            mtrlSpcl)));
            DataRow parseParams = DataRowImpl.create();
            parseParams.setString("split_char", params.getString("bom_3"));
            parseParams.setString("range_char", params.getString("bom_4"));
            parseParams.setString("point_str", curRow.getString("point_str"));
            // The service expands point_str using the split and range characters. The resulting
            // comma list in loc_str becomes point_list and must contain no duplicates
            // (bs.msg.0033).
            DataRow parseResult = bsService.bsExplainPointStr(parseParams);

            if (parseResult.existsAndNotEmpty("loc_str")) {
                String locStr = parseResult.getString("loc_str");
                List<String> pointList = Arrays.asList(StringUtils.split(locStr, ","));
                String dupPoint = getDuplicatePoint(pointList);
                BusinessAssertion.isBlank(dupPoint, messageHelper.getAsFormat("bs.msg.0033", dupPoint));
                curRow.setString("loc_str", locStr);
                curRow.setObject("point_list", pointList);
            }
        }

        // BS028: 此材料在阶层前一级的材料保留量不存在或不能大于0:{0}
        BigDecimal mdosage = null;
        // An invalid or missing main dosage is logged, leaving mdosage null for the assertion
        // below.
        try {
            checkHelper.checkNumberDataRow(mainRow, "dosage", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
            mdosage = mainRow.getNumeric("dosage");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        BusinessAssertion.isNotNull(mdosage, getErrorMsg(curRow, "bs.msg.0028", "mtrl_code"));

        // 数量为0时赋值为主材料数量
        if (NumberUtils.equal(curRow.getNumeric("dosage"), BigDecimal.ZERO)) {
            curRow.setNumeric("dosage", mdosage);
        }

        BigDecimal dosage = curRow.getNumeric("dosage");

        // 保留量和阶层前一级保留量不一样提示报错
        BusinessAssertion.isTrue(NumberUtils.equal(dosage, mdosage), getErrorMsg(curRow, "bs.msg.0028", "mtrl_code"));

        // For mtrl_spcl 4 in a phase with is_smt "y", the dosage must be 1. The message shows the
        // value as written in the sheet.
        if (4 == mtrlSpcl && NumberUtils.notEqual(dosage, BigDecimal.ONE)) {
            // BS132: 跟随料BOM的数量只能是1:{0}
            if (isSmtFlg) {
                String dosageVal = getOriginalValue(params, curRow, "dosage");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0132", dosageVal));
            }
        }

        List<String> pointList = curRow.getObject("point_list", List.class);
        List<String> mpointList = mainRow.getObject("point_list", List.class);

        // BS035: 位置信息的数量：{0} 与 保留量 [{1}] 不匹配；
        // 非主材料的位置点须与主材料一致
        // isPcbSgMaMtrl PCB或SG或MA不能设置点位
        if (CollectionUtils.isNotEmpty(pointList)) {
            // The number of points must equal the dosage. Example: three points with dosage 2 fail
            // with bs.msg.0035.
            if (NumberUtils.notEqual(dosage, pointList.size())) {
                String dosageVal = getOriginalValue(params, curRow, "dosage");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0035", pointList.size(), dosageVal));
            } else if (!isMainMtrl(curRow)) {
                // An alternate's points must match its main's points as a collection, ignoring
                // order but counting repeats.
                if (!CollectionUtils.isEqualCollection(pointList, mpointList)) {
                    throw new BusinessException(getErrorMsg(curRow, "bs.msg.0032", "mtrl_code"));
                }
            }
        } else {
            if (!isMainMtrl(curRow) && !isPcbSgMaMtrl) {
                if (CollectionUtils.isNotEmpty(mpointList)) {
                    curRow.setObject("loc_str", mainRow.getString("loc_str"));
                    curRow.setObject("point_str", mainRow.getString("point_str"));
                    curRow.setObject("point_list", mpointList);
                }
            }
        }
    }

    /**
     * Recursive loop, duplicate and depth check under one product. childRow is shared across calls
     * and holds a key for each parent-child pair seen, built from mtrl_code and prod_code in that
     * order. A pair whose reverse key is already present is marked as a loop. Returns true past
     * MAX_BOM_LEVEL_DEPTH.
     */
    private boolean checkBomDepth(DataRow row, int curDepth, String prodCode, DataRow childRow) {
        if (curDepth > MAX_BOM_LEVEL_DEPTH) {
            return true;
        }

        String mtrlCode = row.getString("mtrl_code");
        DataRow checkRow = DataRowImpl.create();
        checkRow.setString("prod_code", prodCode);
        checkRow.setString("mtrl_code", mtrlCode);

        // 非主表数据检查
        if (row.getInt("seq") != 0) {
            // 检查父子循环关系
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

        // Case-sensitive keys, so material codes differing only in case count as different. The
        // keys are built from mtrl_code then main_code, and each maps to the first row's seq.
        DataRow uniqueRow = CaseSensitiveDataRowImpl.create();
        DataTable subMtrlData = row.getObject("sub_data", DataTable.class);
        for (DataRow subRow : subMtrlData.getRows()) {
            String subMtrlCode = subRow.getString("mtrl_code");
            checkRow.setString("mtrl_code", subMtrlCode);

            String uniqueKey = BsUtils.getKey(subRow, new String[]{"mtrl_code", "main_code"});
            // The same material under the same main twice is a duplicate; the message names the
            // seq of the first occurrence.
            if (uniqueRow.exists(uniqueKey)) {
                // BS027: 重复BOM材料：检查位置[{0}]
                String valMsg = messageHelper.getAsFormat("bs.msg.0027", uniqueRow.getInt(uniqueKey));
                setErrorMsg(subRow, "bs.msg.0031", valMsg);
            } else if (uniqueRow.exists(BsUtils.getKey(subRow, new String[]{"main_code", "mtrl_code"}))) {
                // BS030: 可选材料：[{0}] 与被可选材料：[{1}] 有可选的相同项；
                setErrorMsg(subRow, "bs.msg.0030", true, new Object[]{"mtrl_code", "main_code"});
            } else {
                uniqueRow.setInt(uniqueKey, subRow.getInt("seq"));
            }

            // Checks the pair of the fixed product and this child against the reverse keys, and
            // otherwise records it.
            if (childRow.exists(BsUtils.getKey(checkRow, new String[]{"prod_code", "mtrl_code"}))) {
                setErrorMsg(subRow, "common.column.paternity.not.opt", subMtrlCode, prodCode);
            } else {
                childRow.setNull(BsUtils.getKey(checkRow, new String[]{"mtrl_code", "prod_code"}));
            }

            // Depth grows by one per sub_data level, and a true result ends the scan of the
            // remaining siblings.
            if (checkBomDepth(subRow, curDepth + 1, prodCode, childRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the product itself at the top of the import rows as a seq-0 root and attaches each
     * row's direct children as sub_data. It checks children per parent, then loops and depth.
     * After each stage with errors, it copies the root's messages to the result, removes the root,
     * strips working columns and rebuilds the result.
     */
    private void checkBomDataByLevelRelation(DataRow params, DataRow result) {
        DataTable importData = result.getObject("result_data", DataTable.class);

        // The root takes its header values (org, product, is_def, phase_type, is_valid, remark)
        // from the import form, so only the top BOM uses form values.
        DataRowImpl formRow = BsUtils.deepCopyColumnValueRow(params, "org_code", "prod_code", "is_def", "phase_type",
                "is_valid", "remark");

        // 设置当前母材料
        formRow.setInt("level", importData.get(0).getInt("level") - 1);
        // The root's mbom_ver becomes the top header's bom_ver in createBsBomDataTable.
        formRow.setString("mbom_ver", params.getString("bom_ver"));
        formRow.setString("mtrl_code", formRow.getString("prod_code"));
        formRow.setString("main_code", formRow.getString("mtrl_code"));
        formRow.setString("is_main", "y");
        formRow.setInt("seq", 0);
        formRow.setNull("parent_seq");
        // The root uses the prm_cloud_point computed from the form's phase, so checkSubMtrlData
        // does not re-read the phase parameter for it.
        formRow.setString("prm_cloud_point", params.getString("prm_cloud_point"));
        importData.getRows().add(0, formRow);

        // 对每个当前数据所有的子数据
        for (int i = 0; i < importData.size(); i++) {
            DataRow curRow = importData.get(i);
            try {
                // 获取子数据放入当前数据的sub_data
                DataTable subMtrlData = findSubMtrlData(importData, i);
                if (subMtrlData.isNotEmpty()) {
                    curRow.setObject("sub_data", subMtrlData);
                    // An error from the parent-level checks lands on the parent row; errors for a
                    // single child are stored on that child inside checkSubMtrlData.
                    checkSubMtrlData(curRow);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                curRow.setString("_error_message_", ex.getMessage());
            }
        }

        boolean errorFlg = importData.stream().anyMatch(row -> row.existsAndNotEmpty("_error_message_"));
        if (errorFlg) {
            BsUtils.copyNotBlankValue(formRow, result, new String[]{"_error_message_", "_warn_message_"});
            // The root is removed so the rebuilt result holds only sheet rows; its messages were
            // already copied to the result.
            importData.remove(formRow);
            importData.forEach(row -> row.remove(new String[]{"index", "parent_seq", "level",
                    "mtrl_spcl", "phase_code", "phase_type", "sub_data", "prm_cloud_point", "point_list"}));
            importHelper.rebuildResult(params, result);
            return;
        }

        // 产品的层级深度最大为20，不能大于20；
        final DataRow childRow = CaseSensitiveDataRowImpl.create();
        importData.forEach(row -> {
            String prodCode = row.getString("prod_code");
            // Each row is checked under its own prod_code, which findSubMtrlData set from the
            // row's parent; the root uses the form product.
            boolean gtMaxLevelDepth = checkBomDepth(row, 1, prodCode, childRow);
            if (gtMaxLevelDepth) {
                // BS038:因[可选BOM母件]设置了循环父子关系，故层级无法超过 20 级：材料：[{0}] 与产品：[{1}]；
                setErrorMsg(row, "bs.msg.0038", true, new Object[]{"mtrl_code", "mbom_ver"});
            }
        });

        errorFlg = importData.stream().anyMatch(row -> row.existsAndNotEmpty("_error_message_"));
        if (errorFlg) {
            BsUtils.copyNotBlankValue(formRow, result, new String[]{"_error_message_", "_warn_message_"});
            importData.remove(formRow);
            importData.forEach(row -> row.remove(new String[]{"index", "parent_seq", "level",
                    "mtrl_spcl", "phase_code", "phase_type", "sub_data", "prm_cloud_point", "point_list"}));
            importHelper.rebuildResult(params, result);
        }
        // Copies the root's messages to the result in every case; when there are no errors this
        // carries any CAD warning set on the root.
        BsUtils.copyNotBlankValue(formRow, result, new String[]{"_error_message_", "_warn_message_"});
    }

    /**
     * Checks the children of one parent: mtrl_spcl 1 children need positions when cloud points
     * apply, positions must exist in the parent's CAD, and main children may not share points.
     * Child errors are stored on each child so every child is checked. Finally a parent with
     * phase_type 2 must have a child with mtrl_spcl 4.
     */
    private void checkSubMtrlData(DataRow prodRow) {
        DataTable subMtrlData = prodRow.getObject("sub_data", DataTable.class);
        boolean coludPointFlag = "y".equals(getStringOrEmpty(prodRow, "prm_cloud_point"));

        // Rows other than the root carry phase_code from bs_mtrl but no prm_cloud_point, so their
        // own phase parameter decides; only the value 1 enables the check.
        if (prodRow.existsAndNotEmpty("phase_code") && prodRow.notExists("prm_cloud_point")) {
            String orgCode = prodRow.getString("org_code");
            String phaseCode = prodRow.getString("phase_code");
            final int prmVal = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0077", false);
            coludPointFlag = 1 == prmVal;
        }

        // The parent's mtrl_code is looked up as a CAD product; for the root it equals the form
        // product.
        List<String> cadPointList = queryCadPointData(prodRow);
        boolean hasPcb = false;

        // 验证bom材料的点位信息；
        for (int i = 0; i < subMtrlData.size(); i++) {
            DataRow bomMtrlRow = subMtrlData.get(i);

            // Records whether any child has mtrl_spcl 4, which the phase_type 2 check at the end
            // requires.
            if (!hasPcb && 4 == bomMtrlRow.getInt("mtrl_spcl")) {
                hasPcb = true;
            }

            try {
                // 如果当前工程的精密参数&位置信息=1，&&& 数据不包含位置信息loc_str列，或者包含了位置点信息列，但是位置点信息列没有数据：
                // 贴片材料 &&&& 须填写位置点信息；
                if (coludPointFlag && bomMtrlRow.notExistsOrIsEmpty("point_str")) {
                    // BS036: 当前工程的精密参数&位置信息=1，贴片材料 须填写位置点信息；
                    BusinessAssertion.isFalse(1 == bomMtrlRow.getInt("mtrl_spcl"), getErrorMsg(bomMtrlRow,
                            "bs.msg.0036", "mtrl_code"));
                }

                List<String> pointList = checkPointExistCad(cadPointList, bomMtrlRow);

                // 这种材料里面查找所有前面的材料，材料位置不能和之前的材料位置有相同的点位信息；
                if (isMainMtrl(bomMtrlRow) && CollectionUtils.isNotEmpty(pointList)) {
                    String errorMsg = "";
                    for (int j = i - 1; j >= 0; j--) {
                        DataRow lastRow = subMtrlData.get(j);
                        if (isMainMtrl(lastRow)) {
                            List<String> lastPointList = lastRow.getObject("point_list", List.class);
                            String str = getDuplicatePoint(pointList, lastPointList);

                            // BS034: 与材料：[{1}] 的位置点 有相同的点位信息：[{0}]
                            if (StringUtils.isNotBlank(str)) {
                                String dupCode = lastRow.getString("mtrl_code");
                                errorMsg = messageHelper.getAsFormat("bs.msg.0034", str, dupCode);
                                break;
                            }
                        }
                    }
                    // Throws when a message was built, and the catch below stores it on the child.
                    BusinessAssertion.isBlank(errorMsg, errorMsg);
                }
            } catch (Exception ex) {
                bomMtrlRow.setString("_error_message_", ex.getMessage());
            }
        }

        // BS037: 当前产品所属的工程为SMT 产品必须包含一个PCB；
        if (BsUtils.checkColumnEquals(prodRow, "phase_type", 2)) {
            BusinessAssertion.isTrue(hasPcb, getErrorMsg(prodRow, "bs.msg.0037", "mtrl_code"));
        }
    }

    /**
     * With is_def "y", any bs_bom row with is_def 'y' for the same org and product fails with
     * bs.msg.0134, whatever its version or validity.
     */
    private void checkProdExistDefBomData(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "prod_code", "is_def"},
                DEFAULT_PARAMS_CHECK_TYPE.longValue());

        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "prod_code");
        // BS134: 当前产品{0}已存在有效的默认BOM表
        if (BsUtils.checkColumnEquals(params, "is_def", "y")) {
            String query = "select 1 from bs_bom where org_code=:org_code and prod_code=:prod_code and bs_bom.is_def='y' ";
            boolean existFlg = masterDaoHelper.hasData(query, checkParams);
            BusinessAssertion.isFalse(existFlg, messageHelper.getAsFormat("bs.msg.0134", params.getString("prod_code")));
        }
    }

    // 求得当前的pointList中的重复点位数据
    private String getDuplicatePoint(List<String> pointList) {
        if (CollectionUtils.isEmpty(pointList)) {
            return "";
        }

        Map<String, Integer> pointMap = new HashMap<>(16);
        for (String point : pointList) {
            pointMap.put(point, pointMap.getOrDefault(point, 0) + 1);
        }

        StringBuilder sb = new StringBuilder();
        int count = 1;
        for (Map.Entry<String, Integer> entry : pointMap.entrySet()) {
            if (entry.getValue() <= 1) {
                continue;
            }

            if (count > 3) {
                sb.append("...");
                break;
            }

            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(entry.getKey());
            count++;
        }
        return sb.toString();
    }

    /**
     * Collects up to four points of currentList that also appear in comparList, then shows three
     * plus "..." when there are more than three. currentList must not be null.
     */
    private String getDuplicatePoint(List<String> currentList, List<String> comparList) {
        List<String> dupPointList = new ArrayList<>();
        currentList.forEach(point -> {
            if (dupPointList.size() > 3) {
                return;
            }
            if (comparList.contains(point)) {
                dupPointList.add(point);
            }
        });

        if (dupPointList.size() > 3) {
            return StringUtils.join(dupPointList.subList(0, 3), ",") + "...";
        } else {
            return StringUtils.join(dupPointList, ",");
        }
    }

    /**
     * Maps a column code back to the sheet header through column_map_rows and returns the raw cell
     * from _original_data_. Example: dosage -> "qty" returns the qty cell as typed. Needs
     * checkColumnMapIncludePoint to have run.
     */
    private String getOriginalValue(DataRow params, DataRow curRow, String column) {
        DataRow columnRows = params.getObject("column_map_rows", DataRow.class);
        DataRow excelRow = curRow.getObject("_original_data_", DataRow.class);
        return excelRow.getString(columnRows.getString(column));
    }

    // 获取字符串或者返回空值
    private String getStringOrEmpty(DataRow row, String columnCode) {
        // A null row and a missing or empty value both give "".
        if (row == null) {
            return "";
        }
        return row.existsAndNotEmpty(columnCode) ? row.getString(columnCode) : "";
    }

    // 获取错误信息
    private String getErrorMsg(DataRow row, String msgKey, String... args) {
        if (args == null || args.length == 0) {
            return messageHelper.get(msgKey);
        }
        try {
            Object[] values = Arrays.stream(args).map(arg -> DataRowUtils.getStringOrDef(row, arg, "")).toArray(Object[]::new);
            return messageHelper.getAsFormat(msgKey, values);
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    // 设置错误信息
    private void setErrorMsg(DataRow row, String msgKey, Object... args) {
        // Passes args as literal message values, not column codes.
        setErrorMsg(row, msgKey, false, args);
    }

    /**
     * Writes into _error_message_, replacing any earlier message on the row. With
     * valueByColumnCode true, each arg is a column code read from the row.
     */
    private void setErrorMsg(DataRow row, String msgKey, Boolean valueByColumnCode, Object... args) {
        if (args == null || args.length == 0) {
            row.setString("_error_message_",
                    messageHelper.get(msgKey));
            return;
        }
        try {
            Object[] values = valueByColumnCode ?
                    Arrays.stream(args).map(arg -> DataRowUtils.getStringOrDef(row, (String) arg, "")).
                            toArray(Object[]::new) : args;
            row.setString("_error_message_",
                    messageHelper.getAsFormat(msgKey, values));
        } catch (Exception ex) {
            row.setString("_error_message_", ex.getMessage());
        }
    }

    /**
     * Builds one bs_bom insert row for each import row that has children: the root and every
     * sub-assembly. Each carries its lines, its points from main lines, and an attachment for the
     * root only. Then it strips working columns, removes the root and rebuilds the result.
     */
    private void createBsBomDataTable(DataRow params, DataRow result) {
        DataTable importData = result.getObject("result_data", DataTable.class);
        DataTable bsBomDataTable = new DataTable();

        importData.forEach(importRow -> {
            boolean isBomFlag = importRow.existsAndNotEmpty("sub_data");

            if (isBomFlag) {
                DataRowImpl bsBomRow = new DataRowImpl();
                DataTable bsBomMtrlTable = new DataTable();
                DataTable bsBomPointTable = new DataTable();

                // Point numbering runs across the whole BOM. Example: main A with R1,R2 and main B
                // with R3 give point seq 1, 2, 3.
                int pointSeq = 0;
                BsUtils.copyNotBlankValue(importRow, bsBomRow, new String[]{"org_code", "is_def", "is_valid",
                        "remark"});

                // A sub-assembly row's material becomes the product of its own BOM.
                bsBomRow.setString("prod_code", importRow.getString("mtrl_code"));
                bsBomRow.setString("_update_type_", "insert");

                if (bsBomRow.notExistsOrIsEmpty("is_def")) {
                    bsBomRow.setString("is_def", "n");
                }

                if (bsBomRow.notExistsOrIsEmpty("is_valid")) {
                    bsBomRow.setString("is_valid", "y");
                }

                // Without mbom_ver no bom_ver is set; findBomId later treats that version as "-".
                if (importRow.existsAndNotEmpty("mbom_ver")) {
                    bsBomRow.setString("bom_ver", importRow.getString("mbom_ver"));
                }

                DataTable subData = importRow.getObject("sub_data", DataTable.class);

                for (int i = 0; i < subData.size(); i++) {
                    DataRow subRow = subData.get(i);
                    DataRowImpl bsBomMtrlRow = new DataRowImpl();

                    bsBomMtrlRow.setString("_update_type_", "insert");
                    // 复制材料信息
                    BsUtils.copyNotBlankValue(subRow, bsBomMtrlRow, new String[]{"mtrl_code", "main_code",
                            "dosage", "mbom_ver", "remark", "is_main"});

                    // point_str stores the expanded comma list from loc_str, not the sheet text.
                    bsBomMtrlRow.setString("point_str", getStringOrEmpty(subRow, "loc_str"));
                    // Line seq follows child order within this BOM, starting at 1.
                    bsBomMtrlRow.setInt("seq", i + 1);
                    bsBomMtrlTable.add(bsBomMtrlRow);

                    // 如果是主被动物料，子数据中存在point_list数据
                    if (isMainMtrl(subRow) && subRow.existsAndNotEmpty("point_list")) {
                        List<String> pointList = subRow.getObject("point_list", List.class);

                        for (String s : pointList) {
                            pointSeq++;
                            DataRowImpl pointRow = new DataRowImpl();
                            pointRow.setInt("seq", pointSeq);
                            pointRow.setString("point_loc", s);
                            pointRow.setString("main_code", subRow.getString("main_code"));
                            pointRow.setString("remark", getStringOrEmpty(subRow, "remark"));
                            pointRow.setString("_update_type_", "insert");
                            bsBomPointTable.add(pointRow);
                        }
                    }
                }

                // Only the top BOM (the root, seq 0) gets the uploaded file as an attachment,
                // built from the att_ columns in the result.
                if (importRow.getInt("seq") == 0) {
                    DataTable bomAttsTable = new DataTable();
                    DataRowImpl attRow = new DataRowImpl();
                    BsUtils.setColumnCodeAndValueFromRow(attRow, result, new String[]{"att_st_type",
                            "compress_flg", "att_code", "att_spec", "att_size", "att_name"});
                    attRow.setString("_update_type_", "insert");
                    bomAttsTable.add(attRow);
                    bsBomRow.setObject("ims_atts", bomAttsTable);
                }

                bsBomRow.setObject("bs_bom_mtrl", bsBomMtrlTable);
                bsBomRow.setObject("bs_bom_point", bsBomPointTable);

                bsBomDataTable.add(bsBomRow);
            }

            importRow.remove(new String[]{"index", "parent_seq", "level", "mtrl_spcl", "phase_code", "phase_type",
                    "sub_data", "prm_cloud_point", "point_list"});
        });

        // The root added in checkBomDataByLevelRelation is still at position 0 and is removed so
        // result_data again holds only sheet rows.
        importData.remove(0);
        result.setObject("bs_bom", bsBomDataTable);
        importHelper.rebuildResult(params, result);
    }

    private boolean isMainMtrl(DataRow curRow) {
        // A null row or an empty is_main counts as not main.
        if (curRow != null && curRow.existsAndNotEmpty("is_main")) {
            return "y".equals(curRow.getString("is_main"));
        }
        return false;
    }

    private DataRow findBomId(final DataRow params) {
        // bom_ver为空时按默认-处理
        if (params.notExistsOrIsEmpty("bom_ver")) {
            // Writes "-" into the caller's row, which createBomTree and getChildData rely on when
            // they pass line rows in.
            params.setString("bom_ver", "-");
        }

        // Null and empty versions compare as "-", so a requested "-" matches a header stored with
        // either.
        final String selectBomHdSql = "select a.global_id,a.bom_id,a.prod_code,a.bom_ver,a.org_code,0 p_qty \n" +
                "from bs_bom a \n" +
                " where a.prod_code=:prod_code and a.org_code =:org_code \n" +
                " and case when a.bom_ver is null or a.bom_ver = '' then N'-' else a.bom_ver end =:bom_ver \n";

        return masterDaoHelper.selectOne(selectBomHdSql, params);
    }

    /**
     * Builds the flat tree of a saved BOM in bomTreeTable. Each line gets parent_node set to its
     * parent bom_id; sub-assemblies take their header's bom_id and are expanded, and leaf lines
     * take their own global_id as bom_id. Returns true past MAX_BOM_LEVEL_DEPTH.
     */
    private boolean getChildData(DataRow bomRow, DataTable bomTreeTable, int currentDepth) {
        if (currentDepth > MAX_BOM_LEVEL_DEPTH) {
            return true;
        }

        final String querySql = "select a.global_id,a.bom_id,a.mtrl_code prod_code,a.mbom_ver bom_ver,b.org_code \n" +
                "from bs_bom_mtrl a \n" +
                "left join bs_bom b on a.bom_id = b.bom_id \n" +
                "where a.bom_id =:bom_id order by a.seq \n";

        DataTable result = masterDaoHelper.select(querySql, bomRow);

        for (int i = 0; i < result.size(); i++) {
            final DataRowImpl mtrlRow = result.getRows().get(i);
            mtrlRow.setString("parent_node", bomRow.getString("bom_id"));

            DataRow hdRow = findBomId(mtrlRow);
            if (hdRow != null) {
                String hdBomId = hdRow.getString("bom_id");
                boolean existFlg = bomTreeTable.stream().anyMatch(row -> hdBomId.equals(row.getString("bom_id")));
                // A header already in the table ends the scan of this line list and returns false.
                if (existFlg) {
                    return false;
                }
                mtrlRow.setString("bom_id", hdBomId);
                bomTreeTable.add(mtrlRow);

                if (getChildData(hdRow, bomTreeTable, currentDepth + 1)) {
                    return true;
                }
            } else {
                mtrlRow.setString("bom_id", mtrlRow.getString("global_id"));
                bomTreeTable.add(mtrlRow);
            }
        }
        return false;
    }

    /**
     * The org must exist. Without imp_code, the org row is merged with the default BOM import
     * settings; otherwise the given imp_code is echoed back.
     */
    private DataRow checkOrgData(DataRow params) {
        DataRow imsOrgRow = checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE.longValue());
        if (params.notExistsOrIsEmpty("imp_code")) {
            DataRow bsImpRow = checkImpData(params);
            return imsOrgRow.addAll(bsImpRow);
        } else {
            imsOrgRow.setString("imp_code", params.getString("imp_code"));
        }
        return imsOrgRow;
    }

    /**
     * Collects the settings of a valid imp_type 1 import definition into one row: the given
     * imp_code, or the org's default when none is given. Each detail row becomes column
     * imp_dt_item = imp_dt_value. Example: details (bom_1,"3") and (bom_3,",") give bom_1=3 and
     * bom_3="," plus imp_code and imp_name.
     */
    private DataRow checkImpData(DataRow params) {
        checkHelper.checkDataRow(params, "org_code", DEFAULT_PARAMS_CHECK_TYPE.longValue());

        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "imp_code");

        if (params.existsAndNotEmpty("imp_code")) {
            checkHelper.checkData("bs_imp", checkParams, DEFAULT_MODEL_CHECK_TYPE.longValue() | 0x400L);
        }

        StringBuilder querySql = new StringBuilder();
        querySql.append(" select a.imp_code,a.imp_name,a.is_valid,a.imp_type, \n");
        querySql.append(" b.imp_dt_item,b.imp_dt_value \n");
        querySql.append(" from bs_imp a \n");
        querySql.append(" left join bs_imp_dt b on a.imp_code = b.imp_code and a.org_code = b.org_code \n");
        querySql.append(" where a.org_code =:org_code and a.is_valid='y' and a.imp_type = 1 \n");

        if (params.existsAndNotEmpty("imp_code")) {
            querySql.append(" and a.imp_code =:imp_code \n");
        } else {
            querySql.append(" and a.is_def ='y' ");
        }

        DataTable dataTable = masterDaoHelper.select(querySql.toString(), params);
        DataRow result = DataRowImpl.create();

        dataTable.forEach(row -> {
            result.setString(row.getString("imp_dt_item"), row.getString("imp_dt_value"));
            // imp_code and imp_name are taken from the first joined row only.
            if (result.notExists("imp_code")) {
                result.setObject("imp_code", row.getObject("imp_code"));
            }
            if (result.notExists("imp_name")) {
                result.setObject("imp_name", row.getObject("imp_name"));
            }
        });

        if (result.existsAndNotEmpty("bom_1")) {
            String bomStartLine = result.getString("bom_1");
            // A non-numeric start line falls back to 1.
            if (StringUtils.isNumeric(bomStartLine)) {
                result.setInt("bom_1", Integer.parseInt(bomStartLine));
            } else {
                result.setInt("bom_1", 1);
            }
        }

        return result;
    }

    /**
     * Checks that the product exists and looks for a BOM with the same org, product and version.
     * When one is found, it attaches it as bs_bom with a confirmation message showing the last
     * updater and update time. beforeUpdateRow relies on that bs_bom entry to replace the stored
     * BOM.
     */
    private DataRow checkProdData(DataRow params) {
        if (params.notExistsOrIsEmpty("is_def")) {
            // Writes the default "n" into the caller's params.
            params.setString("is_def", "n");
        }
        checkHelper.checkDataRow(params, new String[]{"org_code", "prod_code"}, DEFAULT_PARAMS_CHECK_TYPE.longValue());

        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setString("mtrl_code", params.getString("prod_code"));

        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, DEFAULT_MODEL_CHECK_TYPE.longValue());

        // The product view lookup uses DEFAULT_MODEL_CHECK_TYPE only when params carry check_type,
        // and 0 otherwise.
        long checkType = params.existsAndNotEmpty("check_type") ? DEFAULT_MODEL_CHECK_TYPE.longValue() : 0L;

        DataRow prodRow = checkHelper.checkData("vi_bs_prod", params, checkType);

        if (prodRow == null) {
            // Falls back to a copy of the bs_mtrl row when the product view returns nothing.
            prodRow = DataRowImpl.create().addAll(bsMtrlRow);
        }

        checkProdExistDefBomData(params);

        StringBuilder querySql = new StringBuilder();
        querySql.append(" select *  from bs_bom ");
        querySql.append(" left join vi_updated_name on bs_bom.updated_by=vi_updated_name.user_code ");
        querySql.append(" where bs_bom.org_code=:org_code and bs_bom.prod_code=:prod_code ");

        if (params.existsAndNotEmpty("bom_ver")) {
            querySql.append(" and bs_bom.bom_ver=:bom_ver ");
        } else {
            // Without a version, only headers whose bom_ver is NULL match; empty strings and "-"
            // are not treated as equal here.
            querySql.append(" and bs_bom.bom_ver is null ");
        }

        DataRow bomRow = masterDaoHelper.selectOne(querySql.toString(), params);
        if (null != bomRow) {
            String updateName = bomRow.getString("updated_name");
            String updateDate = formatHelper.formatDateTime(bomRow.getDate("updated_date"));

            // The message names the version only when the found header has one.
            String[] codeArr = bomRow.existsAndNotEmpty("bom_ver")
                    ? new String[]{"prod_code", "bom_ver"} : new String[]{"prod_code"};

            String prodBomVerMsg = checkHelper.getColumnNameAndValue(bomRow, codeArr);
            // BS039:产品:[{0}] 已存在BOM表，最后更新人：[{1}],最后更新时间：[{2}]
            String confirmMsg = messageHelper.getAsFormat("bs.msg.0039", prodBomVerMsg, updateName, updateDate);

            prodRow.setObject("bs_bom", bomRow);
            prodRow.setString("confirm_msg", confirmMsg);
        }
        return prodRow;
    }
}
