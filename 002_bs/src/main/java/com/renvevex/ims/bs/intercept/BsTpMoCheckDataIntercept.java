/*
 * Validates a tp_code chosen for a bs_tp_mo record against bs_tp, bs_fixtp and bs_fixtp_mas rows,
 * and implements getModelCode, getKeyColumns and getSql for that model. check reads a bit mask
 * from check_type and runs one block per set bit in a fixed order. Each block re-checks the bs_tp
 * row through CheckHelper, runs one of the three checkDataFixTpTo queries, and throws a
 * BusinessException with a formatted message when no row comes back. The block for bit 16384 also
 * writes prod_fixtp_ver, wc_code and team_code back into the passed dataRow. The judge methods
 * compare a has_params row with a has_ds_fixtp table carried in params, and throw when no table
 * row agrees on pl_code, bom_ver or bom_side. The fixtp queries treat null or empty bs_fixtp
 * columns, and fix_mo_type 100, as matching any input value.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsTpMoCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Given a model_code and check_type in a DataRow, returns the bs_tp, bs_wc, bs_team_pt and
     * bs_mtrl rows that the checks compare against.
     */
    @Autowired
    protected CheckHelper        checkHelper;
    @Autowired
    protected MessageHelper      messageHelper;
    /**
     * Runs the hand-written SQL below through selectOne, with the DataRow passed alongside as the
     * source of the :name parameters.
     */
    @Autowired
    protected MasterDaoHelper    masterDaoHelper;
    /**
     * Turns mo_type and bom_side codes into display names, which are used only inside error
     * messages.
     */
    @Autowired
    private ColumnMapHelper      columnMapHelper;
    @Autowired
    private BsOrgPrmService      bsOrgPrmService;

    /**
     * Model code this intercept answers for; the same string is the alias of the outer derived
     * table in the is_mas query.
     */
    public String getModelCode() {
        return "bs_tp_mo";
    }

    /**
     * Records are keyed by tp_code alone, whatever params hold.
     */
    public String[] getKeyColumns(final DataRow params) {
        return new String[] { "tp_code" };
    }

    /**
     * Builds one of two queries, both narrowed to :tp_code only at the outermost level, so callers
     * must supply org_code, phase_code, prod_code, pl_code, mo_type, bom_ver and tp_code; the
     * second query also needs is_valid, and bom_side when is_smt is present.
     */
    public String getSql(final DataRow params) {
        final StringBuilder sql = new StringBuilder();
        // The presence of is_mas, whatever its value, selects the query that joins bs_fixtp_mas;
        // it mirrors checkDataFixTpToMas and, like it, fixes is_valid to 'y' and bom_side to 0.
        if(params.exists("is_mas")) {
            // count(bm.prod_fixtp_ver) over() counts non-null versions across every valid tp of
            // the org and phase, because the tp_code filter is applied only outside. AND binds
            // tighter than OR, so a row survives when that count is above zero and the row has a
            // version, or when the count is zero and the org and product have no valid bom_side 0
            // bs_fixtp row. Example: if tp A has a versioned match and tp B has none, asking for B
            // returns nothing.
            sql.append(
                "select * from" +
                " (select t.* from " +
                "( select a.global_id, \n" +
                "a.org_code, \n" +
                "a.tp_code, \n" +
                "a.tp_name, \n" +
                "x.is_def, \n" +
                "a.phase_code, \n" +
                "a.is_valid, \n" +
                "bs_phase.phase_name, \n" +
                "ims_org.org_name, \n" +
                "bm.prod_fixtp_ver, \n" +
                "count(bm.prod_fixtp_ver) over() ver_count \n" +
                "from bs_tp a \n" +
                "left join bs_fixtp x on \n" +
                "x.org_code = a.org_code \n" +
                "and prod_code =:prod_code \n" +
                "and x.is_valid = 'y' \n" +
                "and a.tp_code = x.tp_code \n" +
                "and x.bom_side =0 \n"+
                "and ((x.pl_code is null or x.pl_code='') or x.pl_code=:pl_code ) \n"+
                "and (x.fix_mo_type is null or x.fix_mo_type=100 or x.fix_mo_type = :mo_type ) \n" +
                "and ((x.bom_ver is null or x.bom_ver='') or x.bom_ver=:bom_ver ) \n" +
                "left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code \n" +
                "left join ims_org on ims_org.org_code = a.org_code \n" +
                "left join bs_phase on bs_phase.org_code = a.org_code and bs_phase.phase_code = a.phase_code \n" +
                "where a.org_code =:org_code \n" +
                "and a.phase_code =:phase_code \n" +
                "and a.is_valid = 'y') t \n" +
                "where t.ver_count>0 and t.prod_fixtp_ver is not null or (t.ver_count=0 and not exists (select 1 from bs_fixtp n where n.org_code=:org_code \n" +
                "and n.prod_code=:prod_code \n" +
                "and n.is_valid='y'\n" +
                "and n.bom_side =0 ))\n" +
                " order by \n" +
                "case when t.is_def = 'y' then 0 else 1 end) bs_tp_mo where tp_code = :tp_code");
            return sql.toString();
        }
        // Otherwise tmp_tp holds the tps of the org and phase with the requested is_valid, and
        // tmp_fixtp keeps those that have a matching bs_fixtp row; the union all adds tmp_tp only
        // when tmp_fixtp is empty. Example: if bs_fixtp matches only tp A, tp B yields no row, but
        // if it matches no tp, every tp in tmp_tp qualifies.
        sql.append(
            "select bs_mo_tp_code.tp_code,bs_mo_tp_code.tp_name, bs_mo_tp_code.org_code, bs_mo_tp_code.phase_code,bs_mo_tp_code.is_valid\n" +
            "from\n" +
            "(with tmp_tp as ( \n" +
            "select bs_tp.global_id,bs_tp.tp_code,bs_tp.tp_name,bs_tp.is_valid,bs_tp.org_code,ims_org.org_name,bs_tp.phase_code,bs_phase.phase_name \n" +
            "from bs_tp \n" +
            "left join ims_org on ims_org.org_code = bs_tp.org_code \n" +
            "left join bs_phase on bs_tp.org_code = bs_phase.org_code and bs_tp.phase_code = bs_phase.phase_code \n" +
            "where bs_tp.org_code=:org_code and bs_tp.phase_code=:phase_code and bs_tp.is_valid=:is_valid \n" +
            "),\n" +
            "tmp_fixtp as (\n" +
            "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name \n" +
            "from tmp_tp a where exists(select 1 from bs_fixtp x where x.org_code=:org_code and prod_code=:prod_code and is_valid=:is_valid \n" +
            "and a.tp_code=x.tp_code \n");

        // bom_side is filtered only when is_smt is present, which makes this text match the
        // checkDataFixTpToSmt query; without it the query matches checkDataFixTpToGeneral apart
        // from that method's repeated outer org_code test.
        if(params.exists("is_smt")) {
            sql.append(" and x.bom_side=:bom_side \n");
        }
        // Each case expression yields 1 when the bs_fixtp column is null or empty (or fix_mo_type
        // is 100) or equals the parameter. So a row with an empty pl_code passes for any :pl_code,
        // while a row with pl_code L1 passes only for L1.
        sql.append(" and 1=case when x.pl_code is null or x.pl_code='' then 1 when x.pl_code=:pl_code then 1 else 0 end  \n" +
                   "and 1=case when x.fix_mo_type is null or x.fix_mo_type=100 then 1 when x.fix_mo_type=:mo_type then 1 else 0 end \n" +
                   "and 1=case when x.bom_ver is null or x.bom_ver='' or x.bom_ver=:bom_ver then 1 else 0 end \n" +
                   ") \n" +
                   ") \n" +
                   "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name from tmp_fixtp \n" +
                   "union all\n" +
                   "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name from tmp_tp where not exists(select 1 from tmp_fixtp)) bs_mo_tp_code \n" +
                   " where tp_code = :tp_code ");
        return sql.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // Each set bit of check_type runs its own block, in the order 4096, 512, 16384, 8192, so
        // one call can run several blocks; the first block that throws stops the rest. Every block
        // reads org_code and tp_code from params.
        final BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // The phase comparison is skipped when params hold no phase_code or an empty one;
        // bs.msg.2363 reports the tp_code together with its stored phase.
        if(CoreUtils.bitIsSet(checkType, 4096L)) {
            // Each block builds this same bs_tp request from org_code and tp_code; the value 9 is
            // passed to CheckHelper unchanged.
            final DataRow tpParam = DataRowImpl.create();
            tpParam.setString("model_code", "bs_tp");
            tpParam.setLong("check_type", 9L);
            tpParam.setString("org_code", params.getString("org_code"));
            tpParam.setString("tp_code", params.getString("tp_code"));
            final DataRow tpRow = checkHelper.checkData(tpParam);
            if(params.existsAndNotEmpty("phase_code") && !tpRow.getString("phase_code").equals(params.getString("phase_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2363", new Object[] { params.getString("tp_code"), tpRow.getString("phase_code") }));
            }
        }
        // Runs the general fixtp query with params as its parameter source, so is_valid must be
        // present there as well as the other placeholders.
        if(CoreUtils.bitIsSet(checkType, 512L)) {
            final DataRow tpParam = DataRowImpl.create();
            tpParam.setString("model_code", "bs_tp");
            tpParam.setLong("check_type", 9L);
            tpParam.setString("org_code", params.getString("org_code"));
            tpParam.setString("tp_code", params.getString("tp_code"));
            // The returned row is ignored here; only the call itself, made before the fixtp query,
            // is kept.
            checkHelper.checkData(tpParam);
            final DataRow tpRow = checkDataFixTpToGeneral(params);
            // A null row means the query matched nothing for tp_code; which message is used
            // depends on whether pl_code and bom_ver were supplied.
            if(tpRow == null) {
                  final String moTypeName = columnMapHelper.getColumnValueName("mo_type", params.getInt("mo_type"));
                  // When pl_code and bom_ver are both absent or empty, bs.msg.2379 names only
                  // prod_code, tp_code and the mo_type display name.
                  if(params.notExistsOrIsEmpty("pl_code") && params.notExistsOrIsEmpty("bom_ver")) {
                      throw new BusinessException(messageHelper.getAsFormat("bs.msg.2379", new Object[] { params.getString("prod_code"),params.getString("tp_code"),moTypeName }));
                  }
                  // Builds the detail text for bs.msg.2380: the bom_ver part first, then pl_code,
                  // joined by common.stopsign only when both are present. Example: bom_ver A and
                  // pl_code L1 give label, colon, A, stopsign, label, colon, L1.
                  StringBuilder errorColum = new StringBuilder();
                  if(params.existsAndNotEmpty("bom_ver")) {
                      errorColum.append(messageHelper.getColumn("bom_ver"));
                      errorColum.append(messageHelper.get("common.colon"));
                      errorColum.append(params.getString("bom_ver"));
                  }
                  if(params.existsAndNotEmpty("pl_code")) {
                      if(errorColum.length()>0) {
                          errorColum.append(messageHelper.get("common.stopsign"));
                          errorColum.append(messageHelper.getColumn("pl_code"));
                          errorColum.append(messageHelper.get("common.colon"));
                          errorColum.append(params.getString("pl_code"));
                      }else {
                          errorColum.append(messageHelper.getColumn("pl_code"));
                          errorColum.append(messageHelper.get("common.colon"));
                          errorColum.append(params.getString("pl_code"));
                      }
                  }
                  throw new BusinessException(messageHelper.getAsFormat("bs.msg.2380", new Object[] { params.getString("prod_code"),params.getString("tp_code"),moTypeName,errorColum.toString() }));
            }
        }
        // Same shape as the 512 block, but uses the bs_fixtp_mas query, which fixes is_valid to
        // 'y' and bom_side to 0. On success it copies derived values into dataRow.
        if(CoreUtils.bitIsSet(checkType, 16384L)) {
            final DataRow tpParam = DataRowImpl.create();
            tpParam.setString("model_code", "bs_tp");
            tpParam.setLong("check_type", 9L);
            tpParam.setString("org_code", params.getString("org_code"));
            tpParam.setString("tp_code", params.getString("tp_code"));
            checkHelper.checkData(tpParam);
            final DataRow tpRow = checkDataFixTpToMas(params);
            if(tpRow == null) {
                final String moTypeName = columnMapHelper.getColumnValueName("mo_type", params.getInt("mo_type"));
                // Here the test is notExists rather than notExistsOrIsEmpty, so a pl_code or
                // bom_ver key present with an empty value leads to bs.msg.2380, whose detail then
                // leaves that column out.
                if(params.notExists("pl_code") && params.notExists("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2379", new Object[] { params.getString("prod_code"),params.getString("tp_code"),moTypeName }));
                }
                StringBuilder errorColum = new StringBuilder();
                if(params.existsAndNotEmpty("bom_ver")) {
                    errorColum.append(messageHelper.getColumn("bom_ver"));
                    errorColum.append(messageHelper.get("common.colon"));
                    errorColum.append(params.getString("bom_ver"));
                }
                if(params.existsAndNotEmpty("pl_code")) {
                    if(errorColum.length()>0) {
                        errorColum.append(messageHelper.get("common.stopsign"));
                        errorColum.append(messageHelper.getColumn("pl_code"));
                        errorColum.append(messageHelper.get("common.colon"));
                        errorColum.append(params.getString("pl_code"));
                    }else {
                        errorColum.append(messageHelper.getColumn("pl_code"));
                        errorColum.append(messageHelper.get("common.colon"));
                        errorColum.append(params.getString("pl_code"));
                    }
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2380", new Object[] { params.getString("prod_code"),params.getString("tp_code"),moTypeName,errorColum.toString() }));
            }
            // When dataRow is given, prod_fixtp_ver is copied if the matched row has one and
            // cleared otherwise, so an earlier value is not left behind. Under the ver_count rule,
            // a row without a version comes back only when the product has no valid bom_side 0
            // bs_fixtp row.
            if(dataRow!=null) {
                if(tpRow.existsAndNotEmpty("prod_fixtp_ver")) {
                    dataRow.setString("prod_fixtp_ver", tpRow.getString("prod_fixtp_ver"));
                }else {
                    dataRow.setNull("prod_fixtp_ver");
                }
            }
            
            // When pt_code is given, wc_code and team_code come from the bs_fixtp row that
            // selectOne returns for tp_code and org_code, with no product, pl_code or bom_ver
            // filter. Each value is kept only if it belongs to that pt_code.
            if(dataRow!=null && params.existsAndNotEmpty("pt_code")) {
                final String ptCode = params.getString("pt_code");
                final String querySql = "select bm.team_code, \n" +
                                        "bm.wc_code, \n" +
                                        "x.tp_code, \n" +
                                        "x.org_code \n" +
                                        "from bs_fixtp x \n" +
                                        "left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code\n" +
                                        "where x.tp_code = :tp_code \n" +
                                        "and x.org_code = :org_code";
                final DataRow queryParam = DataRowImpl.create();
                queryParam.setString("org_code", params.getString("org_code"));
                queryParam.setString("tp_code", params.getString("tp_code"));
                final DataRow queryResult = masterDaoHelper.selectOne(querySql, queryParam);
                // With no such row, wc_code and team_code in dataRow are left as they were.
                if(queryResult!=null) {
                    final String wcCode = queryResult.getString("wc_code");
                    final String teamCode = queryResult.getString("team_code");
                    // An empty wc_code leaves dataRow's wc_code unchanged; otherwise the bs_wc
                    // row's pt_code decides whether wc_code is set or cleared.
                    if(!wcCode.isEmpty()) {
                        final DataRow wcParam = DataRowImpl.create();
                        wcParam.setString("model_code", "bs_wc");
                        wcParam.setLong("check_type", 9L);
                        wcParam.setString("org_code", params.getString("org_code"));
                        wcParam.setString("wc_code", wcCode);
                        final DataRow wcRow = checkHelper.checkData(wcParam);
                        if(ptCode.equals(wcRow.getString("pt_code"))) {
                            dataRow.setString("wc_code", wcCode);
                        }else {
                            dataRow.setNull("wc_code");
                        }
                    }
                    // team_code is kept only when CheckHelper returns a bs_team_pt row for the
                    // org, pt_code and team_code with check_type 0; it is cleared when the call
                    // returns null.
                    if(!teamCode.isEmpty()) {
                        final DataRow teamParam = DataRowImpl.create();
                        teamParam.setString("model_code", "bs_team_pt");
                        teamParam.setLong("check_type", 0L);
                        teamParam.setString("org_code", params.getString("org_code"));
                        teamParam.setString("pt_code", ptCode);
                        teamParam.setString("team_code", teamCode);
                        final DataRow teamRow = checkHelper.checkData(teamParam);
                        if(teamRow!=null) {
                            dataRow.setString("team_code", teamCode);
                        }else {
                            dataRow.setNull("team_code");
                        }
                    }
                }
            }
        }
        
        // Uses the bom_side-filtered query. bom_side and mo_type become display names; bs.msg.2381
        // is used when bom_ver is absent or empty, and bs.msg.2382 adds bom_ver otherwise.
        if(CoreUtils.bitIsSet(checkType, 8192L)) {
            final DataRow tpParam = DataRowImpl.create();
            tpParam.setString("model_code", "bs_tp");
            tpParam.setLong("check_type", 9L);
            tpParam.setString("org_code", params.getString("org_code"));
            tpParam.setString("tp_code", params.getString("tp_code"));
            checkHelper.checkData(tpParam);
            final DataRow tpRow = checkDataFixTpToSmt(params);
            if(tpRow == null) {
                final String bomSideName = columnMapHelper.getColumnValueName("bom_side", params.getInt("bom_side"));
                final String moTypeName = columnMapHelper.getColumnValueName("mo_type", params.getInt("mo_type"));
                if(params.notExistsOrIsEmpty("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2381", new Object[] { params.getString("prod_code"),params.getString("tp_code"),moTypeName,bomSideName,params.getString("pl_code") }));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2382", new Object[] { params.getString("prod_code"),params.getString("tp_code"),moTypeName,bomSideName,params.getString("pl_code"),params.getString("bom_ver") }));
           }
        }
    }

    /**
     * Runs the same query as getSql without is_mas or is_smt, plus an outer org_code test; check
     * treats a null result as no match. params must carry org_code, phase_code, is_valid,
     * prod_code, pl_code, mo_type, bom_ver and tp_code.
     */
    public DataRow checkDataFixTpToGeneral(DataRow params) {
        final String bsFixTpSql = "select bs_mo_tp_code.tp_code,bs_mo_tp_code.tp_name, bs_mo_tp_code.org_code, bs_mo_tp_code.phase_code,bs_mo_tp_code.is_valid\n" +
                "from\n" +
                "(with tmp_tp as ( \n" +
                "select bs_tp.global_id,bs_tp.tp_code,bs_tp.tp_name,bs_tp.is_valid,bs_tp.org_code,ims_org.org_name,bs_tp.phase_code,bs_phase.phase_name \n" +
                "from bs_tp \n" +
                "left join ims_org on ims_org.org_code = bs_tp.org_code \n" +
                "left join bs_phase on bs_tp.org_code = bs_phase.org_code and bs_tp.phase_code = bs_phase.phase_code \n" +
                "where bs_tp.org_code=:org_code and bs_tp.phase_code=:phase_code and bs_tp.is_valid=:is_valid \n" +
                "),\n" +
                "tmp_fixtp as (\n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name \n" +
                "from tmp_tp a where exists(select 1 from bs_fixtp x where x.org_code=:org_code and prod_code=:prod_code and is_valid=:is_valid \n" +
                "and a.tp_code=x.tp_code \n" +
                "and 1=case when x.pl_code is null or x.pl_code='' then 1 when x.pl_code=:pl_code then 1 else 0 end  \n" +
                "and 1=case when x.fix_mo_type is null or x.fix_mo_type=100 then 1 when x.fix_mo_type=:mo_type then 1 else 0 end \n" +
                "and 1=case when x.bom_ver is null or x.bom_ver='' or x.bom_ver=:bom_ver then 1 else 0 end \n" +
                ") \n" +
                ") \n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name from tmp_fixtp \n" +
                "union all\n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name from tmp_tp where not exists(select 1 from tmp_fixtp)) bs_mo_tp_code where org_code = :org_code \n" +
                "and tp_code = :tp_code \n";

        return masterDaoHelper.selectOne(bsFixTpSql, params);
    }

    /**
     * Matches getSql's is_mas query. Because ver_count is counted over the whole org and phase, a
     * tp_code is dropped when another tp has a versioned match. When the count is zero, every row
     * is dropped if the product has any valid bom_side 0 bs_fixtp row, even one whose pl_code,
     * mo_type or bom_ver did not match.
     */
    public DataRow checkDataFixTpToMas(DataRow params) {
        final String bsFixTpSql =
                "select * from" +
                        " (select t.* from " +
                        "( select a.global_id, \n" +
                        "a.org_code, \n" +
                        "a.tp_code, \n" +
                        "a.tp_name, \n" +
                        "x.is_def, \n" +
                        "a.phase_code, \n" +
                        "a.is_valid, \n" +
                        "bs_phase.phase_name, \n" +
                        "ims_org.org_name, \n" +
                        "bm.prod_fixtp_ver, \n" +
                        "count(bm.prod_fixtp_ver) over() ver_count \n" +
                        "from bs_tp a \n" +
                        "left join bs_fixtp x on \n" +
                        "x.org_code = a.org_code \n" +
                        "and prod_code =:prod_code \n" +
                        "and x.is_valid = 'y' \n" +
                        "and a.tp_code = x.tp_code \n" +
                        "and x.bom_side =0 \n"+
                        "and ((x.pl_code is null or x.pl_code='') or x.pl_code=:pl_code ) \n"+
                        "and (x.fix_mo_type is null or x.fix_mo_type=100 or x.fix_mo_type = :mo_type ) \n" +
                        "and ((x.bom_ver is null or x.bom_ver='') or x.bom_ver=:bom_ver ) \n" +
                        "left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code \n" +
                        "left join ims_org on ims_org.org_code = a.org_code \n" +
                        "left join bs_phase on bs_phase.org_code = a.org_code and bs_phase.phase_code = a.phase_code \n" +
                        "where a.org_code =:org_code \n" +
                        "and a.phase_code =:phase_code \n" +
                        "and a.is_valid = 'y') t \n" +
                        "where t.ver_count>0 and t.prod_fixtp_ver is not null or (t.ver_count=0 and not exists (select 1 from bs_fixtp n where n.org_code=:org_code \n" +
                        "and n.prod_code=:prod_code \n" +
                        "and n.is_valid='y'\n" +
                        "and n.bom_side =0 ))\n" +
                        "\n" +
                        "order by \n" +
                        "case when t.is_def = 'y' then 0 else 1 end) bs_tp_mo where tp_code = :tp_code";
        return masterDaoHelper.selectOne(bsFixTpSql, params);
    }

    /**
     * Same as checkDataFixTpToGeneral with an added x.bom_side = :bom_side test, so bom_side must
     * be in params; the union all fallback returns every tp of the org and phase when no bs_fixtp
     * row matches that side.
     */
    public DataRow checkDataFixTpToSmt(DataRow params) {
        final String bsFixTpSql = "select bs_mo_tp_code.tp_code,bs_mo_tp_code.tp_name, bs_mo_tp_code.org_code, bs_mo_tp_code.phase_code,bs_mo_tp_code.is_valid\n" +
                "from\n" +
                "(with tmp_tp as ( \n" +
                "select bs_tp.global_id,bs_tp.tp_code,bs_tp.tp_name,bs_tp.is_valid,bs_tp.org_code,ims_org.org_name,bs_tp.phase_code,bs_phase.phase_name \n" +
                "from bs_tp \n" +
                "left join ims_org on ims_org.org_code = bs_tp.org_code \n" +
                "left join bs_phase on bs_tp.org_code = bs_phase.org_code and bs_tp.phase_code = bs_phase.phase_code \n" +
                "where bs_tp.org_code=:org_code and bs_tp.phase_code=:phase_code and bs_tp.is_valid=:is_valid \n" +
                "),\n" +
                "tmp_fixtp as (\n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name \n" +
                "from tmp_tp a where exists(select 1 from bs_fixtp x where x.org_code=:org_code and prod_code=:prod_code and is_valid=:is_valid \n" +
                "and a.tp_code=x.tp_code \n" +
                "and x.bom_side=:bom_side \n" +
                "and 1=case when x.pl_code is null or x.pl_code='' then 1 when x.pl_code=:pl_code then 1 else 0 end  \n" +
                "and 1=case when x.fix_mo_type is null or x.fix_mo_type=100 then 1 when x.fix_mo_type=:mo_type then 1 else 0 end \n" +
                "and 1=case when x.bom_ver is null or x.bom_ver='' or x.bom_ver=:bom_ver then 1 else 0 end \n" +
                ") \n" +
                ") \n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name from tmp_fixtp \n" +
                "union all\n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,phase_code,phase_name from tmp_tp where not exists(select 1 from tmp_fixtp)) bs_mo_tp_code where org_code = :org_code \n" +
                "and tp_code = :tp_code \n";
        return masterDaoHelper.selectOne(bsFixTpSql, params);
    }

    /**
     * Expects params to carry has_ds_fixtp, a DataTable, and has_params, the row being checked.
     * Throws bs.msg.2376 when the table rows name pl_codes and none of them equals has_params'
     * pl_code.
     */
    public void judgePl(DataRow params) {
        DataTable hasDsFixTp = params.getObject("has_ds_fixtp", DataTable.class);
        DataRow hasplParams = params.getObject("has_params", DataRow.class);
        // One row with an absent or empty pl_code accepts any pl_code, so the check stops here
        // without error.
        if(hasDsFixTp.stream().anyMatch(o->o.notExistsOrIsEmpty("pl_code"))){
            return;
        }
        // After that return every row has a pl_code, so this copy holds the whole table and is
        // empty only when has_ds_fixtp is; an empty table passes. Example: rows L1 and L2 with
        // pl_code L3 throw, and with L2 they pass.
        DataTable plCodeForHasDsFixTp = new DataTable();
        plCodeForHasDsFixTp.addRows(hasDsFixTp.stream().filter(o -> o.existsAndNotEmpty("pl_code")).collect(Collectors.toList()));
        if(plCodeForHasDsFixTp.isNotEmpty()){
            boolean plNotEq = plCodeForHasDsFixTp.stream().noneMatch(o -> hasplParams.getString("pl_code").equals(o.getString("pl_code")));
            if(plNotEq) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2376", new Object[] { hasplParams.getString("tp_code"),hasplParams.getString("prod_code"),hasplParams.getString("pl_code") }));
            }
        }
    }

    /**
     * Compares bom_ver only for products whose bs_mtrl row, fetched by prod_code with check_type
     * 1, does not hold is_bomver_ctrl 'n'; any other value, null included, goes on to the
     * comparison.
     */
    public void judgeBomVer(DataRow params) {
        DataTable hasDsFixTp = params.getObject("has_ds_fixtp", DataTable.class);
        DataRow hasplParams = params.getObject("has_params", DataRow.class);
        final DataRow prodParam = DataRowImpl.create();
        prodParam.setString("model_code", "bs_mtrl");
        prodParam.setLong("check_type", 1L);
        prodParam.setString("org_code", hasplParams.getString("org_code"));
        prodParam.setString("mtrl_code", hasplParams.getString("prod_code"));
        final DataRow dsProd = checkHelper.checkData(prodParam);
        final String isUseBomVer = dsProd.getString("is_bomver_ctrl");
        if("n".equals(isUseBomVer)){
            return;
        }
        // Unlike judgePl, rows with an empty bom_ver are skipped rather than accepting everything.
        // The check passes when no row has a bom_ver, and throws bs.msg.2374 when some do and none
        // equals has_params' bom_ver. Example: rows A, blank and B with bom_ver C throw, and with
        // B they pass.
        DataTable bomVerForHasDsFixTp = new DataTable();
        bomVerForHasDsFixTp.addRows(hasDsFixTp.stream().filter(o -> o.existsAndNotEmpty("bom_ver")).collect(Collectors.toList()));
        if(bomVerForHasDsFixTp.isNotEmpty()){
            boolean bomVerNotEq = bomVerForHasDsFixTp.stream().noneMatch(o -> hasplParams.getString("bom_ver").equals(o.getString("bom_ver")));
            if(bomVerNotEq) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2374", new Object[] { hasplParams.getString("tp_code"),hasplParams.getString("prod_code"),hasplParams.getString("bom_ver") }));
            }
        }
    }

    /**
     * Same pattern for bom_side: rows without a bom_side are ignored and values are compared with
     * ==. When no remaining row matches, bs.msg.2375 shows the bom_side display name. Example:
     * rows 1 and 2 with bom_side 0 throw.
     */
    public void judgeBomSide(DataRow params) {
        DataTable hasDsFixTp = params.getObject("has_ds_fixtp", DataTable.class);
        DataRow hasplParams = params.getObject("has_params", DataRow.class);
        DataTable bomSideForHasDsFixTp = new DataTable();
        bomSideForHasDsFixTp.addRows(hasDsFixTp.stream().filter(o -> o.existsAndNotEmpty("bom_side")).collect(Collectors.toList()));
        if(bomSideForHasDsFixTp.isNotEmpty()){
            boolean bomSideNotEq = bomSideForHasDsFixTp.stream().noneMatch(o -> hasplParams.getInt("bom_side")==o.getInt("bom_side"));
            if(bomSideNotEq) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2375", new Object[] { hasplParams.getString("tp_code"),hasplParams.getString("prod_code"),columnMapHelper.getColumnValueName("bom_side", hasplParams.getInt("bom_side")) }));
            }
        }
    }
}
