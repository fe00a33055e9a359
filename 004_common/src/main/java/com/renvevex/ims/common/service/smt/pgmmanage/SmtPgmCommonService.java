/*
 * Copies a surface-mount placement program from one production line to another, and checks a
 * program against its BOM and CAD data. The copy works in a fixed order: it reads the source
 * line's header and details, pairs source and target machines by position, and writes or updates
 * the target header. It then replaces the target details, makes sure a file-history row exists,
 * attaches files to that row and logs the copy. The BOM check resolves a bom_id, loads three
 * datasets in getDsBomCheckData and compares them in getDsBomCheck. The CAD check lists program
 * placement points that have no CAD point.
 */
package com.renvevex.ims.common.service.smt.pgmmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 贴片程式公共服务
 */
public class SmtPgmCommonService extends BaseService {

    /**
     * Used only in the copy, to commit each attachment row after it is inserted into ims_atts.
     */
    @Autowired
    private AttHelper attHelper;

    /**
     * 保存拷相似线程式
     */
    @MasterTransactional
    public void saveWithPgmAnalysisCopy(DataRow params) {
        // The five line, product and side keys are validated together. bom_ver is validated
        // separately with a different mode, and the next lines treat it as optional.
        checkHelper.checkParams(params,
                new String[]{"org_code", "source_pl_code", "prod_code", "bom_side", "to_pl_code"}, 5L);

        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        String orgCode = params.getString("org_code");
        String sourcePlCode = params.getString("source_pl_code");
        String prodCode = params.getString("prod_code");
        int bomSide = params.getInt("bom_side");
        // An empty or absent bom_ver becomes null, so the header and history lookups below take
        // their "bom_ver is null or empty" branch.
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        String toPlCode = params.getString("to_pl_code");
        // The attachment list is optional. When it is absent it stays null, and the attachment
        // step further down is skipped.
        List<Map<String, Object>> attRowList = params.existsAndNotEmpty("att_row_list") ? params.getObject("att_row_list", List.class): null;

        // 机械设备关联
        DataTable sourcePlDevMdTable = getPlDevMdTable(orgCode, sourcePlCode);
        // The source line must already have a program header for this product, side and version,
        // or the copy stops with message smt.msg.0825 naming the source line.
        DataRow sourcePlMesPgmHdRow = getMesPgmHdRow(orgCode, prodCode, sourcePlCode, bomSide, bomVer);
        if (null == sourcePlMesPgmHdRow) {
            String msg = messageHelper.getAsFormat("smt.msg.0825", new Object[]{sourcePlCode});
            throw new BusinessException(msg);
        }
        // These source detail rows are the data that is later written under the target pgm_id,
        // with their dev_code values remapped.
        DataTable sourcePlMesPgmDtTable = getMesPgmDtTable(sourcePlMesPgmHdRow.getString("pgm_id"));
        // 目标线 机械关联设备
        DataTable toPlDevMdTable = getPlDevMdTable(orgCode, toPlCode);
        // 校验有效关联机器行数是否相等
        if (sourcePlDevMdTable.size() != toPlDevMdTable.size()) {
            String msg = messageHelper.getAsFormat("smt.msg.0826", new Object[]{sourcePlCode, toPlCode});
            throw new BusinessException(msg);
        }
        // Keys are source dev_code values and values are the target dev_code in the same position,
        // for example A→X and B→Y.
        Map<String, String> devCodeMap = mappingDev(sourcePlDevMdTable, toPlDevMdTable);
        // 目标线 贴片程式头表
        DataRow toPlMesPgmHdRow = getMesPgmHdRow(orgCode, prodCode, toPlCode, bomSide, bomVer);
        // Log type 1 is written when the target line had no header before this copy, and 2 when
        // one already existed.
        int pgmLogTypeFlg = 1;
        if (null != toPlMesPgmHdRow) {
            pgmLogTypeFlg = 2;
        }
        // Returns either the existing target header or a new copy of the source header with a
        // fresh pgm_id and the target pl_code. The details below always hang off this pgm_id.
        toPlMesPgmHdRow = insertOrUpdateToPlMesPgmHd(toPlCode, sourcePlMesPgmHdRow, toPlMesPgmHdRow);
        String toPlPgmId = toPlMesPgmHdRow.getString("pgm_id");

        // 目标线 贴片程式明细表
        DataTable toPlMesPgmDtTable = new DataTable();
        // Existing target details are read so the next step can clear them. The copy then leaves
        // the target with exactly the source's detail rows, not a merge of the two.
        if (null != toPlMesPgmHdRow) {
            toPlMesPgmDtTable = getMesPgmDtTable(toPlPgmId);
        }

        if (toPlMesPgmDtTable.isNotEmpty()) {
            // This runs before the insert, so the earlier target rows are gone before the remapped
            // source rows are written under the same pgm_id.
            deleteToPlMesPgmDt(toPlPgmId);
        }

        // 新增目标线贴片程式明细数据
        insertToPlMesPgmDt(toPlPgmId, devCodeMap, sourcePlMesPgmDtTable);
        // 目标线 贴片程式版本表
        DataRow toPlMesPgmFileHistoryRow = getMesPgmFileHistory(orgCode, prodCode, toPlCode, bomSide, bomVer);
        if (null == toPlMesPgmFileHistoryRow) {
            insertToPlMesPgmFileHistory(orgCode, prodCode, toPlCode, bomSide, bomVer);
            // The inserted history row does not set global_id in this code, so it is read back to
            // get the global_id that attachments reference.
            toPlMesPgmFileHistoryRow = getMesPgmFileHistory(orgCode, prodCode, toPlCode, bomSide, bomVer);
        }
        // 创建附件
        if (!CollectionUtils.isEmpty(attRowList)) {
            // Every attachment created here points to the target history row through att_ref_id,
            // not to the program header.
            String toPlMesPgmFileHistoryGlobalId = toPlMesPgmFileHistoryRow.getString("global_id");
            // 创建附件
            attRowList.forEach(x -> {
                DataRow p = DataRowImpl.create();
                p.addMap(x);
                // Each attachment map is copied into a new row and given a new global_id, so the
                // same input list can be attached again without key clashes.
                p.setObject("global_id", uuidHelper.next());
                p.setObject("att_ref_id", toPlMesPgmFileHistoryGlobalId);
                masterDaoHelper.insertTable("ims_atts", p);
                attHelper.commit(p);
            });
        }
        // 生成贴片程式日志
        insertMesPgmLog(pgmLogTypeFlg, params);
    }

    /**
     * Writes one mes_pgm_log row for the target line, with a new pgm_log_id, the caller's client
     * address, attr_src_type 0 and the new-or-update flag from the copy.
     */
    private void insertMesPgmLog(int pgmLogTypeFlg, DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "source_pl_code", "prod_code", "bom_side", "to_pl_code"}, 5L);

        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        String orgCode = params.getString("org_code");
        params.getString("source_pl_code");
        String prodCode = params.getString("prod_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        String toPlCode = params.getString("to_pl_code");
        // 贴片程式日志
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("pgm_log_id", uuidHelper.next());
        updateP.setObject("org_code", orgCode);
        updateP.setObject("prod_code", prodCode);
        updateP.setObject("pl_code", toPlCode);
        updateP.setObject("bom_side", bomSide);
        updateP.setObject("bom_ver", bomVer);
        updateP.setObject("computer_ip", requestHelper.getClientAddress());
        updateP.setObject("attr_src_type", 0);
        updateP.setObject("pgm_log_type", pgmLogTypeFlg);
        masterDaoHelper.insertTable("mes_pgm_log", updateP);
    }

    /**
     * Resolves the BOM for a program and returns {data: rows from getDsBomCheck}. The header row
     * is merged into params so the later queries receive org_code, prod_code, bom_side and
     * bom_ver.
     */
    public DataRow checkBom(DataRow params) {
        checkHelper.checkParams(params, new String[]{"pgm_id"}, 3L);
        DataRow drSmtPgmHd = checkHelper.checkData("mes_pgm_hd", params, 1L);
        params.addAll(drSmtPgmHd);

        String prodCode = drSmtPgmHd.getString("prod_code");
        // The product is looked up from the header row. Its is_bomver_ctrl flag set to "y" decides
        // whether the BOM must match the header's bom_ver.
        DataRow drProd = checkHelper.checkData("vi_bs_prod", drSmtPgmHd, 1L);
        boolean isBomverCtrl = "y".equals(drProd.getString("is_bomver_ctrl"));

        StringBuilder query = new StringBuilder();
        query.append("select bom_id, is_valid \n");
        query.append("from bs_bom \n");
        query.append("where org_code=:org_code \n");
        query.append("and prod_code=:prod_code \n");

        DataRow drBom = new DataRowImpl();
        // For a version-controlled product, the query first tries the header's bom_ver. If that
        // finds nothing, the version condition is replaced with "bom_ver is null", so the query at
        // 159 falls back to the unversioned BOM. Example: header version "A" with no BOM "A" leads
        // to a search for a BOM with no version.
        if (isBomverCtrl) {
            query.append("and bom_ver=:bom_ver \n");
            drBom = masterDaoHelper.selectOne(query.toString(), drSmtPgmHd);
            if (drBom == null) {
                query.replace(query.indexOf("and bom_ver=:bom_ver"), query.length(), "and bom_ver is null \n");
            }
        } else {
            query.append("and bom_ver is null \n");
        }

        // Runs whichever query text was built above. When the versioned lookup already matched, it
        // runs that same query again.
        drBom = masterDaoHelper.selectOne(query.toString(), drSmtPgmHd);

        // Message smt.msg.0625 names both product and version when version control applies and the
        // header has a version. Any other miss uses smt.msg.0600 with the product only.
        if (drBom == null) {
            if (isBomverCtrl && drSmtPgmHd.existsAndNotEmpty("bom_ver")) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "smt.msg.0625",
                        new Object[] { prodCode, drSmtPgmHd.getString("bom_ver") }));
            } else {
                throw new BusinessException(messageHelper.getAsFormat(
                        "smt.msg.0600",
                        new Object[]{prodCode}));
            }
        }

        // The later queries filter BOM tables by this bom_id, so it is put into params before they
        // run.
        params.setString("bom_id", drBom.getString("bom_id"));

        DataRow bomInfo = getDsBomCheckData(params);
        DataTable resultTable = getDsBomCheck(params, bomInfo);

        DataRow result = new DataRowImpl();
        result.setObject("data", resultTable);

        return result;
    }

    /**
     * Returns {data: list}, one row per program material that has placement points missing from
     * the product's CAD points. It fails with smt.msg.0616 when the product has no bs_cad row.
     */
    public DataRow checkCad(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pgm_id"}, 3L);
        // A missing CAD row is handled here rather than inside checkData, so the error can name
        // the product.
        DataRow drCad = checkHelper.checkData("bs_cad", params, 0L);
        if (drCad == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0616", new Object[]{params.getString("prod_code")}));
        }
        String queryCadDt = "select a.point_loc \n" +
                "from bs_cad_point a \n" +
                "where a.org_code = :org_code and a.prod_code = :prod_code ";

        DataTable dsCadPoint = masterDaoHelper.select(queryCadDt, params);

        String queryPgmDt = "select a.mtrl_code,a.point_loc \n" +
                "from mes_pgm_dt a \n" +
                "inner join mes_pgm_hd mph on mph.pgm_id = a.pgm_id \n" +
                "where a.pgm_id = :pgm_id";
        DataTable dsPgmDt = masterDaoHelper.select(queryPgmDt, params);
        List<DataRow> dsCheckResult = new ArrayList<>();
        // Program details are grouped by mtrl_code. Each group is compared as a whole, so a
        // material yields at most one result row.
        Map<String, List<DataRowImpl>>  pgmDtMtrlGroup = dsPgmDt.stream().collect(Collectors.groupingBy(drPgmDt -> drPgmDt.getString("mtrl_code")));
        pgmDtMtrlGroup.forEach((mtrlCode, pgmDtPointList) -> {
            List<String> diffPointLocList = new ArrayList<>();
            pgmDtPointList.forEach(drPgmDt -> {
                String pointLoc = drPgmDt.getString("point_loc");
                // Each point is checked against the whole CAD point list for the org and product,
                // not only against points of the same material.
                boolean isExistCadPoint = dsCadPoint.stream().anyMatch(drCadPoint -> pointLoc.equals(drCadPoint.getString("point_loc")));
                if (!isExistCadPoint) {
                    diffPointLocList.add(pointLoc);
                }
            });

            if (!diffPointLocList.isEmpty()) {
                DataRow drCheckResult = new DataRowImpl();
                drCheckResult.setString("mtrl_code", mtrlCode);
                // Missing points are de-duplicated and joined with commas. Example: program points
                // R1, R2, R1 with CAD holding only R2 produce "R1".
                drCheckResult.setString("point_loc", diffPointLocList.stream().distinct().collect(Collectors.joining(",")));
                drCheckResult.setString("remark", messageHelper.getAsFormat("smt.msg.0617", new Object[]{}));
                dsCheckResult.add(drCheckResult);
            }
        });

        DataRow result = new DataRowImpl();
        result.setObject("data", dsCheckResult);

        return result;
    }

    /**
     *
     * @param params 查询条件,含bom_id、bom_side、pgm_id
     * @return BOM贴点、BOM物料及程式明细数据
     */
    private DataRow getDsBomCheckData(DataRow params) {
        // Besides bom_id and bom_side, the queries below also bind org_code, prod_code and pgm_id.
        // checkBom supplies these from the program header.
        checkHelper.checkParams(params, new String[]{"bom_id", "bom_side"}, 3L);
        DataRow bomInfo = DataRowImpl.create();
        int bomSide = params.getInt("bom_side");

        StringBuilder query = new StringBuilder();
        query.append("select b.mtrl_code, a.main_code, a.point_loc \n");
        query.append("from bs_bom_point a \n");
        query.append("  inner join bs_mtrl b on a.main_code = b.mtrl_code and b.org_code = :org_code \n");
        query.append("  inner join bs_cad e on e.org_code = :org_code and e.prod_code = :prod_code \n");
        query.append("  inner join bs_cad_point c on a.point_loc = c.point_loc and e.org_code=c.org_code and e.prod_code = c.prod_code \n");
        query.append("where a.bom_id = :bom_id and b.mtrl_spcl = 1 \n");
        // Only side values 1 and 2 filter BOM points by the CAD side_flag. Any other value keeps
        // the points of both sides.
        if (1 == bomSide || 2 == bomSide) {
            query.append("and c.side_flag = :bom_side \n");
        }

        // BOM placement points, restricted to materials with mtrl_spcl 1 whose point_loc also
        // exists among the product's CAD points.
        DataTable dsBomPoint = masterDaoHelper.select(query.toString(), params);
        bomInfo.setObject("ds_bom_point", dsBomPoint);

        // BOM material rows, again limited to mtrl_spcl 1. Each row carries the main_code it
        // belongs to.
        query = new StringBuilder();
        query.append("select x.mtrl_code,x.is_main,x.dosage,x.main_code\n");
        query.append("from bs_bom_mtrl x \n");
        query.append("  inner join bs_bom bb on bb.bom_id = x.bom_id \n");
        query.append("  inner join bs_mtrl y on bb.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n");
        query.append("where x.bom_id=:bom_id\n");
        query.append("and y.mtrl_spcl=1 \n");
        // For side 1 or 2, a material row is kept only if its main_code has at least one placement
        // point on that side, using the same joins as the point query.
        if (1 == bomSide || 2 == bomSide) {
            query.append("and exists( \n");
            query.append(" select 1 \n");
            query.append(" from bs_bom_point a \n");
            query.append(" inner join bs_mtrl b on b.org_code = :org_code  and a.main_code = b.mtrl_code \n");
            query.append(" inner join bs_cad e on e.org_code= :org_code and e.prod_code= :prod_code \n");
            query.append(" inner join bs_cad_point c on a.point_loc = c.point_loc and e.org_code=c.org_code and e.prod_code = c.prod_code\n");
            query.append(" where a.bom_id = :bom_id \n");
            query.append(" and c.side_flag= :bom_side \n");
            query.append(" and b.mtrl_spcl=1 \n");
            query.append(" and x.main_code=a.main_code\n");
            query.append(")\n");
        }
        DataTable dsBomMtrl = masterDaoHelper.select(query.toString(), params);
        bomInfo.setObject("ds_bom_mtrl", dsBomMtrl);

        // Program detail rows with their machine. The inner join to bs_dev drops any detail whose
        // dev_code has no bs_dev row in the header's org.
        String dsMcSql = "select a.mtrl_code,a.point_loc,a.dosage,b.dev_code,a.pos_code \n" +
                "from mes_pgm_dt a\n" +
                " inner join mes_pgm_hd mph on mph.pgm_id = a.pgm_id \n" +
                " inner join bs_dev b on mph.org_code = b.org_code and a.dev_code = b.dev_code \n" +
                "where a.pgm_id = :pgm_id";
        DataTable dsMc = masterDaoHelper.select(dsMcSql, params);
        bomInfo.setObject("ds_mc", dsMc);

        return bomInfo;
    }

    /**
     * Compares the BOM with the program in two passes: first per BOM main_code against the
     * program, then per program material against the BOM. Rows from the first pass fill the bom_*
     * columns and null the pgm_* columns; rows from the second pass do the reverse.
     */
    private DataTable getDsBomCheck(DataRow params, DataRow dataRow) {
        String orgCode = params.getString("org_code");
        DataTable dsBomCheckResult = new DataTable();
        DataTable dsBomPoint = dataRow.getObject("ds_bom_point", DataTable.class);
        DataTable dsBomMtrl = dataRow.getObject("ds_bom_mtrl", DataTable.class);
        DataTable dsMc = dataRow.getObject("ds_mc", DataTable.class);
        // 按main_code分组
        Map<String, List<DataRowImpl>> mainGroup = dsBomMtrl.stream().collect(Collectors.groupingBy(drBomMtrl -> drBomMtrl.getString("main_code")));
        mainGroup.forEach((mainCode, value) ->  {
            boolean isBomPointLocDiff = false;
            boolean isBomMtrlHandPost = false;
            boolean isBomMtrlUndefinedInBom = false;
            String compareMtrlCode = mainCode;
            List<String> diffBomPointLocList = new ArrayList<>();
            // 校验本阶与bom本阶物料的贴点位置是否存在
            List<DataRowImpl> dsBomPointMainMtrl = dsBomPoint.stream().filter(drBomPoint -> mainCode.equals(drBomPoint.getString("main_code"))).collect(Collectors.toList());
            // If the main material itself is in the program, its own program points are compared.
            // Otherwise another material of the same group may stand in for it.
            boolean isMainExistMc = dsMc.stream().anyMatch(drMc -> mainCode.equals(drMc.getString("mtrl_code")));

            // 检查本阶 是否存在贴片程式
            if (!isMainExistMc) {
                // 这里获取本阶之外的物料编码
                List<DataRowImpl> dsNotMainBomMtrl = value.stream().filter(r -> !mainCode.equals(r.getString("mtrl_code"))).collect(Collectors.toList());
                // 获取Bom中的物料是否存在贴片程式
                boolean anyNotMainMtrlExistMc = false;
                // The first other material in the group that appears in the program becomes
                // compareMtrlCode. Later matches are ignored after the break.
                for (DataRow drNotMainBomMtrl : dsNotMainBomMtrl) {
                    boolean isNotMainExistMc = dsMc.stream().anyMatch(drMc -> drNotMainBomMtrl.getString("mtrl_code").equals(drMc.getString("mtrl_code")));
                    if (isNotMainExistMc) {
                        compareMtrlCode =drNotMainBomMtrl.getString("mtrl_code");
                        anyNotMainMtrlExistMc = true;
                        break;
                    }
                }
                // 本阶与bom中物料匹配存在的贴片程式
                if (anyNotMainMtrlExistMc) {
                    // 校验本阶贴点位置
                    String finalNotMainMtrlCode = compareMtrlCode;
                    List<String> mcNotMainMtrlPointLocList = dsMc.stream().filter(drMc -> finalNotMainMtrlCode.equals(drMc.getString("mtrl_code"))).map(drMc -> drMc.getString("point_loc")).collect(Collectors.toList());
                    for (DataRowImpl drBomPointMainMtrl : dsBomPointMainMtrl) {
                        String pointLoc = drBomPointMainMtrl.getString("point_loc");
                        boolean isPointLocExistMc = mcNotMainMtrlPointLocList.stream().anyMatch(pointLoc::equals);
                        if (!isPointLocExistMc) {
                            isBomPointLocDiff = true;
                            diffBomPointLocList.add(pointLoc);
                        }
                    }
                } else { // 该阶&Bom无贴片程式
                    // 校验该阶状态
                    DataRow drNthdMtrl = new DataRowImpl();
                    drNthdMtrl.setString("org_code", orgCode);
                    drNthdMtrl.setString("mtrl_code", mainCode);
                    // When neither the main material nor any other material of the group is in the
                    // program, mes_nthd_mtrl decides the outcome. A missing row there counts as
                    // undefined in the BOM.
                    drNthdMtrl = checkHelper.checkData("mes_nthd_mtrl", drNthdMtrl, 0L);
                    if (drNthdMtrl != null) {
                        String nthdType = drNthdMtrl.getString("nthd_type");
                        // 需求类型包含手工贴片
                        boolean isContainHandPost = Arrays.asList(nthdType.split(",")).contains(String.valueOf(2));
                        if (isContainHandPost) {
                            isBomMtrlHandPost = true;
                        } else {
                            isBomMtrlUndefinedInBom = true;
                        }
                    } else {
                        isBomMtrlUndefinedInBom = true;
                    }
                }
            } else { // 本阶存在程式
                // 校验bom本阶物料的贴点位置是否存在
                List<String> mcMainMtrlPointLocList = dsMc.stream().filter(drMc -> mainCode.equals(drMc.getString("mtrl_code"))).map(drMc -> drMc.getString("point_loc")).collect(Collectors.toList());
                for (DataRowImpl drBomPointMainMtrl : dsBomPointMainMtrl) {
                    String pointLoc = drBomPointMainMtrl.getString("point_loc");
                    boolean isPointLocExistMc = mcMainMtrlPointLocList.stream().anyMatch(pointLoc::equals);
                    if (!isPointLocExistMc) {
                        isBomPointLocDiff = true;
                        diffBomPointLocList.add(pointLoc);
                    }
                }
            }
            if (isBomPointLocDiff) {
                DataRowImpl checkBomResult = new DataRowImpl();
                checkBomResult.setString("global_id", uuidHelper.next());
                checkBomResult.setString("bom_mtrl_code", compareMtrlCode);
                checkBomResult.setString("bom_point_loc", diffBomPointLocList.stream().distinct().collect(Collectors.joining(",")));
                checkBomResult.setString("info_type", messageHelper.getAsFormat("smt.msg.0619", new Object[]{}));
                checkBomResult.setString("info_text", messageHelper.getAsFormat("smt.msg.0624", new Object[]{}));
                checkBomResult.setNull(new String[]{"pgm_mtrl_code", "pgm_point_loc"});
                dsBomCheckResult.add(checkBomResult);
            }
            if (isBomMtrlHandPost) {
                DataRowImpl checkBomResult = new DataRowImpl();
                checkBomResult.setString("global_id", uuidHelper.next());
                checkBomResult.setString("bom_mtrl_code", compareMtrlCode);
                String finalCompareMtrlCode = compareMtrlCode;
                // compareMtrlCode is still the main code on this path, so this collects every BOM
                // point of that main code, with duplicates kept.
                String bomPointLoc = dsBomPoint.stream().filter(drBomPoint -> drBomPoint.getString("main_code").equals(finalCompareMtrlCode)).map(drBomPoint -> drBomPoint.getString("point_loc")).collect(Collectors.joining(","));
                checkBomResult.setString("bom_point_loc", bomPointLoc);
                checkBomResult.setString("info_type", messageHelper.getAsFormat("smt.msg.0620", new Object[]{}));
                checkBomResult.setString("info_text", messageHelper.getAsFormat("smt.msg.0621", new Object[]{}));
                checkBomResult.setNull(new String[]{"pgm_mtrl_code", "pgm_point_loc"});
                dsBomCheckResult.add(checkBomResult);
            }
            // Undefined row: no program match and no hand-placement type. It has no point list, so
            // bom_point_loc is also set to null.
            if (isBomMtrlUndefinedInBom) {
                DataRowImpl checkBomResult = new DataRowImpl();
                checkBomResult.setString("global_id", uuidHelper.next());
                checkBomResult.setString("bom_mtrl_code", compareMtrlCode);
                checkBomResult.setString("info_type", messageHelper.getAsFormat("smt.msg.0619", new Object[]{}));
                checkBomResult.setString("info_text", messageHelper.getAsFormat("smt.msg.0618", new Object[]{}));
                checkBomResult.setNull(new String[]{"pgm_mtrl_code", "pgm_point_loc","bom_point_loc"});
                dsBomCheckResult.add(checkBomResult);
            }
        });
        // 校验程式与BOM
        // 按型号分组
        Map<String, List<DataRowImpl>> mcMtrlGroup = dsMc.stream().collect(Collectors.groupingBy(drMc -> drMc.getString("mtrl_code")));
        mcMtrlGroup.forEach(((mtrlCode, dsMcList) -> {
            boolean isMcPointLocDiff = false;
            boolean isMcMtrlNoDemand = false;
            boolean isMcMtrlUndefinedInBom = false;
            List<String> diffMcPointLocList = new ArrayList<>();
            for (DataRow drMc : dsMcList) {
                String pointLoc = drMc.getString("point_loc");
                // Whether the material is in the BOM depends only on mtrlCode, so every row in the
                // group takes the same branch.
                boolean isExistBomMtrl = dsBomMtrl.stream().anyMatch(drBomMtrl -> mtrlCode.equals(drBomMtrl.getString("mtrl_code")));

                // 程式型号存在于 bom中
                if (isExistBomMtrl) {
                    // 获取型号所在bom中的本阶编码
                    List<String> mainCodeList = dsBomMtrl.stream().filter(drBomMtrl -> mtrlCode.equals(drBomMtrl.getString("mtrl_code"))).map(drBomMtrl -> drBomMtrl.getString("main_code")).collect(Collectors.toList());
                    // 校验贴点位置
                    for (String mainCode : mainCodeList) {
                        // The BOM point rows carry the main material as mtrl_code. This therefore
                        // gathers the points of each main code the program material belongs to.
                        List<String> bomPointMainMtrlPointLocList = dsBomPoint.stream().filter(drBomPoint -> mainCode.equals(drBomPoint.getString("mtrl_code"))).map(drBomPoint -> drBomPoint.getString("point_loc")).collect(Collectors.toList());
                        // When a material appears under several main codes, a point missing from
                        // more than one of them is added more than once. The distinct() at 446
                        // collapses the repeats.
                        boolean isPointLocExistBomPoint = bomPointMainMtrlPointLocList.stream().anyMatch(pointLoc::equals);
                        if (!isPointLocExistBomPoint) {
                            isMcPointLocDiff = true;
                            diffMcPointLocList.add(pointLoc);
                        }
                    }
                    // 程式型号不存在于 bom中
                } else {
                    // 校验该阶状态
                    DataRow drNthdMtrl = new DataRowImpl();
                    drNthdMtrl.setString("org_code", orgCode);
                    drNthdMtrl.setString("mtrl_code", mtrlCode);
                    drNthdMtrl = checkHelper.checkData("mes_nthd_mtrl", drNthdMtrl, 0L);
                    if (drNthdMtrl != null) {
                        String nthdType = drNthdMtrl.getString("nthd_type");
                        // 需求类型包含无需求
                        boolean isContainNoDemand = Arrays.asList(nthdType.split(",")).contains(String.valueOf(1));
                        if (isContainNoDemand) {
                            isMcMtrlNoDemand = true;
                        } else {
                            isMcMtrlUndefinedInBom = true;
                        }
                    } else {
                        isMcMtrlUndefinedInBom = true;
                    }
                }
            }
            // Program-side difference row: lists the distinct program points of this material that
            // are not among the BOM points of its main codes.
            if (isMcPointLocDiff) {
                DataRowImpl checkBomResult = new DataRowImpl();
                checkBomResult.setString("global_id", uuidHelper.next());
                checkBomResult.setString("info_type", messageHelper.getAsFormat("smt.msg.0619", new Object[]{}));
                checkBomResult.setString("info_text", messageHelper.getAsFormat("smt.msg.0624", new Object[]{}));
                checkBomResult.setString("pgm_mtrl_code", mtrlCode);
                checkBomResult.setString("pgm_point_loc", diffMcPointLocList.stream().distinct().collect(Collectors.joining(",")));
                checkBomResult.setNull(new String[]{"bom_mtrl_code", "bom_point_loc"});
                dsBomCheckResult.add(checkBomResult);
            }
            // No-demand and undefined rows carry only the program material code. All point and BOM
            // columns are null.
            if (isMcMtrlNoDemand) {
                DataRowImpl checkBomResult = new DataRowImpl();
                checkBomResult.setString("global_id", uuidHelper.next());
                checkBomResult.setString("info_type", messageHelper.getAsFormat("smt.msg.0620", new Object[]{}));
                checkBomResult.setString("info_text", messageHelper.getAsFormat("smt.msg.0622", new Object[]{}));
                checkBomResult.setString("pgm_mtrl_code", mtrlCode);
                checkBomResult.setNull(new String[]{"bom_mtrl_code", "bom_point_loc", "pgm_point_loc"});
                dsBomCheckResult.add(checkBomResult);
            }
            if (isMcMtrlUndefinedInBom) {
                DataRowImpl checkBomResult = new DataRowImpl();
                checkBomResult.setString("global_id", uuidHelper.next());
                checkBomResult.setString("info_type", messageHelper.getAsFormat("smt.msg.0619", new Object[]{}));
                checkBomResult.setString("info_text", messageHelper.getAsFormat("smt.msg.0623", new Object[]{}));
                checkBomResult.setString("pgm_mtrl_code", mtrlCode);
                checkBomResult.setNull(new String[]{"bom_mtrl_code", "bom_point_loc", "pgm_point_loc"});
                dsBomCheckResult.add(checkBomResult);
            }

        }));


        // The list holds all first-pass rows followed by all second-pass rows. Within each pass
        // the order follows the grouping maps' iteration order.
        return dsBomCheckResult;
    }

    /**
     * 查询pl_dev列表
     */
    private DataTable getPlDevMdTable(String orgCode, String plCode) {
        // Returns the line's machines, limited to models of dmd_type 2 or 4 and ordered by
        // dev_seq. Because only one pl_code is selected, row_num runs 1, 2, 3 in that order, which
        // is the order mappingDev pairs on.
        String sql = "select a.pl_code ,a.dev_seq ,b.dev_code ,c.dmd_code, \n" +
                " row_number() over (partition by a.pl_code  order by a.dev_seq ) row_num \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c on a.org_code =c.org_code and b.dmd_code =c.dmd_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.pl_code =:pl_code \n" +
                " and c.dmd_type in (2,4) \n" +
                " order by row_num \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     *  目标线设备映射
     */
    private Map<String, String> mappingDev(DataTable sourcePlDevMdTable, DataTable toPlDevMdTable) {
        Map<String, String> map = new HashMap<>(16);
        // If either list is empty, an empty map is returned. All source details are then written
        // with dev_code "-".
        if (sourcePlDevMdTable.isEmpty() || toPlDevMdTable.isEmpty()) {
           return map;
        }
        // Pairs entries by index, so the source list must not be longer than the target list. The
        // caller checks that the sizes are equal.
        for (int i = 0; i < sourcePlDevMdTable.size(); i++) {
            DataRow sourcePldevMdRow = sourcePlDevMdTable.get(i);
            DataRow toPlDevMdRow = toPlDevMdTable.get(i);
            // If a source dev_code appears twice, the later position overwrites the earlier
            // mapping.
            map.put(sourcePldevMdRow.getString("dev_code"), toPlDevMdRow.getString("dev_code"));
        }
        return map;
    }

    /**
     * 根据条件获取头表数据
     *
     * @param orgCode 地点代码
     * @param prodCode 产品代码
     * @param plCode 生产线代码
     * @param bomSide bom面
     * @param bomVer bom版本
     * @return 返回结果
     */
    private DataRow getMesPgmHdRow(String orgCode, String prodCode, String plCode, int bomSide, String bomVer) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pl_code", plCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        StringBuilder sql = new StringBuilder("select pgm_id ,org_code ,prod_code ,pl_code ,bom_side ,bom_ver ," +
                "attr_src_type ,remark\n" +
                " from mes_pgm_hd \n" +
                " where org_code=:org_code \n" +
                " and prod_code=:prod_code \n" +
                " and pl_code=:pl_code \n" +
                " and bom_side=:bom_side \n");
        // An empty version matches headers whose bom_ver is either null or an empty string, so
        // both stored forms are found.
        if (StringUtils.isEmpty(bomVer)) {
            sql.append(" and (bom_ver is null or bom_ver='') \n");
        } else {
            sql.append(" and bom_ver=:bom_ver \n");
        }
        return masterDaoHelper.selectOne(sql.toString(), p);
    }

    /**
     * 根据贴片程式头表id获取明细表数据
     *
     * @param pgmId 头表id
     * @return 返回结果
     */
    private DataTable getMesPgmDtTable(String pgmId) {
        // Returns every column, so the copied rows keep all source detail fields apart from those
        // overwritten during the insert.
        String sql = "select * \n from mes_pgm_dt \n where pgm_id=:pgm_id ";
        DataRow p = DataRowImpl.create();
        p.setObject("pgm_id", pgmId);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 根据条件获取文件历史表数据
     *
     * @param orgCode 地点代码
     * @param prodCode 产品代码
     * @param plCode 生产线代码
     * @param bomSide bom面
     * @param bomVer bom版本
     * @return 返回结果
     */
    private DataRow getMesPgmFileHistory(String orgCode, String prodCode, String plCode, int bomSide, String bomVer) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pl_code", plCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        StringBuilder sql = new StringBuilder("select global_id ,hisy_file_inc ,org_code ,prod_code ,pl_code ," +
                "bom_side ,bom_ver ,attr_src_type ,remark\n" +
                " from mes_pgm_file_history \n" +
                " where org_code=:org_code \n" +
                " and prod_code=:prod_code \n" +
                " and pl_code=:pl_code \n" +
                " and bom_side=:bom_side \n");
        // Uses the same version rule as getMesPgmHdRow, so a history row and a header with the
        // same keys are matched consistently.
        if (StringUtils.isEmpty(bomVer)) {
            sql.append(" and (bom_ver is null or bom_ver='') \n");
        } else {
            sql.append(" and bom_ver=:bom_ver \n");
        }
        return masterDaoHelper.selectOne(sql.toString(), p);
    }

    /**
     * 保存到目标线贴片程式头表,如果目标线不存在则按源线新增数据,如果存在且来源为1,则更新来源为0,否则不做处理
     *
     * @param toPlCode 目标线
     * @param sourcePlMesPgmHdRow 源线贴片程式头表
     * @param toPlMesPgmHdRow 目标线贴片程式头表
     * @return 目标线贴片程式头表
     */
    private DataRow insertOrUpdateToPlMesPgmHd(String toPlCode, DataRow sourcePlMesPgmHdRow, DataRow toPlMesPgmHdRow) {
        // An existing target header is not overwritten with source values. Only an attr_src_type
        // of 1 is changed, to 0.
        if (null != toPlMesPgmHdRow) {
            int attrSrcType = toPlMesPgmHdRow.getInt("attr_src_type");
            if (attrSrcType == 1) {
                DataRow updateP = DataRowImpl.create();
                updateP.setObject("attr_src_type", 0);
                // The update row carries the new attr_src_type 0 together with the header's
                // current pgm_id and attr_src_type under old_ keys.
                updateP.setObject("old_pgm_id", toPlMesPgmHdRow.getObject("pgm_id"));
                updateP.setObject("old_attr_src_type", toPlMesPgmHdRow.getObject("attr_src_type"));
                masterDaoHelper.updateTable("mes_pgm_hd", updateP);
            }
        } else {
            // A new target header copies every source header column, then takes a fresh pgm_id and
            // the target line code. bom_side, bom_ver and attr_src_type come from the source.
            toPlMesPgmHdRow = DataRowImpl.create();
            toPlMesPgmHdRow.addAll(sourcePlMesPgmHdRow);
            toPlMesPgmHdRow.setObject("pgm_id", uuidHelper.next());
            toPlMesPgmHdRow.setObject("pl_code", toPlCode);
            masterDaoHelper.insertTable("mes_pgm_hd", toPlMesPgmHdRow);
        }
        return toPlMesPgmHdRow;
    }

    /**
     * 删除目标线贴片程式明细数据
     *
     * @param pgmId 头表id
     */
    private void deleteToPlMesPgmDt(String pgmId) {
        String sql = "delete from mes_pgm_dt \n where pgm_id=:pgm_id ";
        DataRow p = DataRowImpl.create();
        p.setObject("pgm_id", pgmId);
        masterDaoHelper.update(sql, p);
    }

    /**
     * 新增目标线贴片程式明细数据
     *
     * @param pgmId 头表id
     * @param devCodeMap 目标线设备映射关系
     * @param sourcePlMesPgmDtTable 源线贴片程式明细数据
     */
    private void insertToPlMesPgmDt(String pgmId, Map<String, String> devCodeMap, DataTable sourcePlMesPgmDtTable) {
        // All copied rows are collected and passed to a single insertTable call on the detail
        // table.
        DataTable toPlMesPgmDtTable = new DataTable();
        for (DataRow dtRow : sourcePlMesPgmDtTable.getRows()) {
            String sourcePlDevCode = dtRow.getString("dev_code");
            String toPlDevCode = devCodeMap.get(sourcePlDevCode);
            // A source machine with no mapped target machine is stored as "-", so the insert still
            // has a dev_code.
            if (null == toPlDevCode) {
                toPlDevCode = "-";
            }
            DataRow row = DataRowImpl.create();
            row.addAll(dtRow);
            row.setObject("pgm_id", pgmId);
            row.setObject("dev_code", toPlDevCode);
            // updated_by and updated_date are cleared so the copied rows do not carry the source
            // rows' update audit values.
            row.setNull(new String[]{"updated_by","updated_date"});
            toPlMesPgmDtTable.add((DataRowImpl) row);
        }
        masterDaoHelper.insertTable("mes_pgm_dt", toPlMesPgmDtTable);
    }

    /**
     * 生成目标线程式文件历史表
     *
     * @param orgCode 地点代码
     * @param prodCode 产品代码
     * @param plCode 生产线代码
     * @param bomSide bom面代码
     * @param bomVer bom版本
     */
    private void insertToPlMesPgmFileHistory(String orgCode, String prodCode, String plCode,
                                             int bomSide, String bomVer) {
        DataRow insertP = DataRowImpl.create();
        // hisy_file_inc takes the next value of the sequence of the same name. Each new history
        // row gets a new number.
        insertP.setObject("hisy_file_inc",masterDaoHelper.getSequenceValue("hisy_file_inc"));
        insertP.setObject("org_code", orgCode);
        insertP.setObject("prod_code", prodCode);
        insertP.setObject("bom_side", bomSide);
        insertP.setObject("bom_ver", bomVer);
        insertP.setObject("pl_code", plCode);
        // A history row created by a copy always starts with attr_src_type 0, matching the value
        // the header update sets.
        insertP.setObject("attr_src_type", 0);
        masterDaoHelper.insertTable("mes_pgm_file_history", insertP);
    }

    private void insertToPlAttrs(String sourcePlAttRefId, String targetPlAttRefId) {
        DataRow p = DataRowImpl.create();
        String sql = "select * from ims_atts where att_ref_id =:att_ref_id";
        p.setObject("att_ref_id", sourcePlAttRefId);
        masterDaoHelper.select(sql, p);
    }

    private void relatedAttCodes(String targetPlAttRefId, List<String> attCodeList) {

    }

}
