/*
 * Defines the data model for sampling-scheme master rows in qc_spl_sch and their detail tables,
 * and routes type-specific work to three injected services. The constructor sets the master query,
 * defaults and rules, then registers fourteen sub-models built by three helper methods. Nine are
 * views of qc_spl_sch105e split by the parent's spl_sch_type and the child's spl_type, four are
 * 1916 tables and one is a C0 table. The update hook, the after-import hook and initSplSch each
 * read spl_sch_type and call the matching service: 1, 2 and 3 go to the 105e service, 5 and 6 to
 * the 1916 service, and 4 to the C0 service. The virtual-import row hook dispatches only for 1, 2
 * and 3.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchC0Service;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchMilStd105eService;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchMilStd1916Service;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under qc/qcSplSch; the master table is qc_spl_sch, and every sub-model added in the
 * constructor is keyed to a master row by org_code and spl_sch_code.
 */
@DataModel("qc/qcSplSch")
public class QcSplSchModel extends MasterDataModel {
    /**
     * Handles init, import and update work for spl_sch_type 1, 2 and 3, the same types whose child
     * rows the nine qc_spl_sch105e sub-models select.
     */
    @Autowired
    private QcSplSchMilStd105eService qcSplSchMilStd105eService;
    /**
     * Handles init, import and update work for spl_sch_type 4, matching the single qc_spl_sch_cz
     * sub-model.
     */
    @Autowired
    private QcSplSchC0Service qcSplSchC0Service;
    /**
     * Handles init and update work for spl_sch_type 5 and 6, and import work only when the import
     * parameters carry one of those types.
     */
    @Autowired
    private QcSplSchMilStd1916Service qcSplSchMilStd1916Service;

    /**
     * All setup happens here, so sub-models and rules exist before any request reaches the model;
     * the helper methods build fresh SubDataModel objects on each call and keep no state of their
     * own.
     */
    public QcSplSchModel() {
        setModelCode("qc_spl_sch");
        // The left joins keep master rows that have no matching org or user, so org_name,
        // created_name and updated_name are null for those rows rather than the row being dropped.
        setBaseSelectSql(
                "select qc_spl_sch.*,\n" + "ims_org.org_name,\n"
                        + "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n" + "from\n"
                        + "qc_spl_sch left join ims_org on qc_spl_sch.org_code = ims_org.org_code\n"
                        + "left join vi_created_name on qc_spl_sch.created_by=vi_created_name.user_code\n"
                        + "left join vi_updated_name on qc_spl_sch.updated_by=vi_updated_name.user_code\n");
        // New master rows start valid with spl_sch_type 0. Zero is in none of the dispatch lists,
        // so until the type is changed no service hook runs for the scheme and none of the 105e
        // views (which need type 1, 2 or 3) return its child rows.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("spl_sch_type", 0);
        });
        // spl_sch_type is registered as an update where-column; the 105e sub-model queries and
        // every dispatch method below key on this one value, so it decides which child rows and
        // which service apply to a scheme.
        setUpdateWhereColumns(new String[] { "spl_sch_type" });
        // Links org_code to ims_org for update checks, the same table the base select joins for
        // org_name; the flag argument comes from CoreUtils.bitOr and is passed on as it stands.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // Registers delete-reference rules naming qc_spl_prj and qc_cl_prj, so deleting a scheme
        // is checked against both tables.
        addVerificationRule(new DeleteReferenceVerificationRule("qc_spl_prj"));
        addVerificationRule(new DeleteReferenceVerificationRule("qc_cl_prj"));

        // The three groups are collected into one list and then each registered with add, in the
        // order 105e, 1916, C0.
        List<SubDataModel> subDataModels = new ArrayList<SubDataModel>();
        subDataModels.addAll(get105eSchModels());
        subDataModels.addAll(get1916SchModels());
        subDataModels.addAll(getC0SchModels());
        subDataModels.forEach((m) -> {
            add(m);
        });

    }

    /**
     * Builds nine sub-models that all read and write qc_spl_sch105e and differ only in the pair of
     * filters in their where clause. For example, qc_spl_sch28282 returns rows whose parent has
     * spl_sch_type 2 and whose own spl_type is 2, while qc_spl_sch90153 needs parent type 3 and
     * spl_type 3.
     */
    private List<SubDataModel> get105eSchModels() {
        List<SubDataModel> subDataModels = new ArrayList<SubDataModel>();
        // 一般检验水平
        SubDataModel qcSplSch105e1Model = new SubDataModel("qc_spl_sch105e1");
        // The sub-model code and the table name differ on purpose: all nine codes map onto the one
        // physical table, and the spl_type value in each query is what separates their rows.
        qcSplSch105e1Model.setTableName("qc_spl_sch105e");
        // Although qc_spl_sch is left-joined, the condition on qc_spl_sch.spl_sch_type in the
        // where clause fails when no parent matches, so child rows without a parent scheme are
        // never returned. The named parameters org_code and spl_sch_code must be supplied for the
        // query to run.
        qcSplSch105e1Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 1 and qc_spl_sch105e.spl_type = 1 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        // seq is filled automatically for new rows, counting from the base number 1.
        qcSplSch105e1Model.setAutoIncColumnCode("seq");
        qcSplSch105e1Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch105e1Model);
        // 特殊检验水平
        SubDataModel qcSplSch105e2Model = new SubDataModel("qc_spl_sch105e2");
        qcSplSch105e2Model.setTableName("qc_spl_sch105e");
        qcSplSch105e2Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 1 and qc_spl_sch105e.spl_type = 2 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch105e2Model.setAutoIncColumnCode("seq");
        qcSplSch105e2Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch105e2Model);
        // 特殊检验水平
        SubDataModel qcSplSch105e3Model = new SubDataModel("qc_spl_sch105e3");
        qcSplSch105e3Model.setTableName("qc_spl_sch105e");
        qcSplSch105e3Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 1 and qc_spl_sch105e.spl_type = 3 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch105e3Model.setAutoIncColumnCode("seq");
        qcSplSch105e3Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch105e3Model);
        // This group of three, like the two that follow it, repeats the first group's query with
        // only the required parent spl_sch_type changed, here from 1 to 2.
        SubDataModel qcSplSch28281Model = new SubDataModel("qc_spl_sch28281");
        qcSplSch28281Model.setTableName("qc_spl_sch105e");
        qcSplSch28281Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 2 and  qc_spl_sch105e.spl_type = 1 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch28281Model.setAutoIncColumnCode("seq");
        qcSplSch28281Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch28281Model);
        // 特殊检验水平
        SubDataModel qcSplSch28282Model = new SubDataModel("qc_spl_sch28282");
        qcSplSch28282Model.setTableName("qc_spl_sch105e");
        qcSplSch28282Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 2 and  qc_spl_sch105e.spl_type = 2 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch28282Model.setAutoIncColumnCode("seq");
        qcSplSch28282Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch28282Model);
        // 特殊检验水平
        SubDataModel qcSplSch28283Model = new SubDataModel("qc_spl_sch28283");
        qcSplSch28283Model.setTableName("qc_spl_sch105e");
        qcSplSch28283Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 2 and  qc_spl_sch105e.spl_type = 3 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch28283Model.setAutoIncColumnCode("seq");
        qcSplSch28283Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch28283Model);
        // 跳批抽样
        SubDataModel qcSplSch90151Model = new SubDataModel("qc_spl_sch90151");
        // Same table and filters again, now requiring parent spl_sch_type 3; with types 1, 2 and 3
        // and spl_type 1 to 3 this covers every pair those nine views can show.
        qcSplSch90151Model.setTableName("qc_spl_sch105e");
        qcSplSch90151Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 3 and  qc_spl_sch105e.spl_type = 1 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch90151Model.setAutoIncColumnCode("seq");
        qcSplSch90151Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch90151Model);
        // 跳批抽样
        SubDataModel qcSplSch90152Model = new SubDataModel("qc_spl_sch90152");
        qcSplSch90152Model.setTableName("qc_spl_sch105e");
        qcSplSch90152Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 3 and  qc_spl_sch105e.spl_type = 2 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch90152Model.setAutoIncColumnCode("seq");
        qcSplSch90152Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch90152Model);
        // 跳批抽样
        SubDataModel qcSplSch90153Model = new SubDataModel("qc_spl_sch90153");
        qcSplSch90153Model.setTableName("qc_spl_sch105e");
        qcSplSch90153Model.setBaseSelectSql("select qc_spl_sch105e.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch105e left join ims_org on qc_spl_sch105e.org_code = ims_org.org_code \n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_sch105e.org_code "
                + "and qc_spl_sch.spl_sch_code=qc_spl_sch105e.spl_sch_code \n"
                + "left join vi_created_name on qc_spl_sch105e.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch105e.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch.spl_sch_type = 3 and  qc_spl_sch105e.spl_type = 3 "
                + "and qc_spl_sch105e.org_code=:org_code and qc_spl_sch105e.spl_sch_code=:spl_sch_code \n");
        qcSplSch90153Model.setAutoIncColumnCode("seq");
        qcSplSch90153Model.setAutoIncBaseNum(1);
        subDataModels.add(qcSplSch90153Model);
        // The returned list holds the nine views in type order, which is the order they are
        // registered in the constructor.
        return subDataModels;
    }

    /**
     * Builds four sub-models for schemes of type 5 and 6, each on its own table. Unlike the 105e
     * views, their queries filter only by org_code and spl_sch_code, not by the parent's
     * spl_sch_type, so their rows show for any scheme that has them.
     */
    private List<SubDataModel> get1916SchModels() {
        List<SubDataModel> subDataModels = new ArrayList<SubDataModel>();
        // 检验批
        SubDataModel qcSplSch1916jlModel = new SubDataModel("qc_spl_sch1916jl");
        qcSplSch1916jlModel.setTableName("qc_spl_sch1916jl");
        qcSplSch1916jlModel.setBaseSelectSql("select qc_spl_sch1916jl.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch1916jl left join ims_org on qc_spl_sch1916jl.org_code = ims_org.org_code \n"
                + "left join vi_created_name on qc_spl_sch1916jl.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch1916jl.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch1916jl.org_code=:org_code and qc_spl_sch1916jl.spl_sch_code=:spl_sch_code \n");
        qcSplSch1916jlModel.setAutoIncColumnCode("seq");
        qcSplSch1916jlModel.setAutoIncBaseNum(1);
        // bat_b and bat_e are checked on update to lie between BigDecimal.ZERO and
        // DbConstants.INT_MAX_VALUE; the same pair of rules, with the same flag value, is repeated
        // on each 1916 sub-model and on the C0 sub-model.
        qcSplSch1916jlModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_b", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        qcSplSch1916jlModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_e", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        subDataModels.add(qcSplSch1916jlModel);
        // 检验批K值
        SubDataModel qcSplSch1916jlkModel = new SubDataModel("qc_spl_sch1916jl_k");
        qcSplSch1916jlkModel.setTableName("qc_spl_sch1916jl_k");
        qcSplSch1916jlkModel.setBaseSelectSql("select qc_spl_sch1916jl_k.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch1916jl_k left join ims_org on qc_spl_sch1916jl_k.org_code = ims_org.org_code \n"
                + "left join vi_created_name on qc_spl_sch1916jl_k.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch1916jl_k.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch1916jl_k.org_code=:org_code and qc_spl_sch1916jl_k.spl_sch_code=:spl_sch_code \n");
        qcSplSch1916jlkModel.setAutoIncColumnCode("seq");
        qcSplSch1916jlkModel.setAutoIncBaseNum(1);
        qcSplSch1916jlkModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_b", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        qcSplSch1916jlkModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_e", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        subDataModels.add(qcSplSch1916jlkModel);
        // 检验批F值
        SubDataModel qcSplSch1916jlfModel = new SubDataModel("qc_spl_sch1916jl_f");
        qcSplSch1916jlfModel.setTableName("qc_spl_sch1916jl_f");
        qcSplSch1916jlfModel.setBaseSelectSql("select qc_spl_sch1916jl_f.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch1916jl_f left join ims_org on qc_spl_sch1916jl_f.org_code = ims_org.org_code \n"
                + "left join vi_created_name on qc_spl_sch1916jl_f.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch1916jl_f.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch1916jl_f.org_code=:org_code and qc_spl_sch1916jl_f.spl_sch_code=:spl_sch_code \n");
        qcSplSch1916jlfModel.setAutoIncColumnCode("seq");
        qcSplSch1916jlfModel.setAutoIncBaseNum(1);
        qcSplSch1916jlfModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_b", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        qcSplSch1916jlfModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_e", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        subDataModels.add(qcSplSch1916jlfModel);
        // The fourth 1916 sub-model follows the same pattern as the three above, with its own
        // table and the same bat_b and bat_e bounds.
        SubDataModel qcSplSch1916jsModel = new SubDataModel("qc_spl_sch1916js");
        qcSplSch1916jsModel.setTableName("qc_spl_sch1916js");
        qcSplSch1916jsModel.setBaseSelectSql("select qc_spl_sch1916js.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch1916js left join ims_org on qc_spl_sch1916js.org_code = ims_org.org_code \n"
                + "left join vi_created_name on qc_spl_sch1916js.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch1916js.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch1916js.org_code=:org_code and qc_spl_sch1916js.spl_sch_code=:spl_sch_code \n");
        qcSplSch1916jsModel.setAutoIncColumnCode("seq");
        qcSplSch1916jsModel.setAutoIncBaseNum(1);
        qcSplSch1916jsModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_b", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        qcSplSch1916jsModel.addVerificationRule(
                new UpdateNumberVerificationRule("bat_e", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        subDataModels.add(qcSplSch1916jsModel);
        return subDataModels;
    }

    /**
     * Builds the single sub-model for type 4 schemes, on qc_spl_sch_cz, with the same seq
     * numbering and bat_b and bat_e bounds as the 1916 sub-models.
     */
    private List<SubDataModel> getC0SchModels() {
        List<SubDataModel> subDataModels = new ArrayList<SubDataModel>();
        // 抽样规则
        SubDataModel qcSplSchCz0Model = new SubDataModel("qc_spl_sch_cz");
        qcSplSchCz0Model.setTableName("qc_spl_sch_cz");
        qcSplSchCz0Model.setBaseSelectSql("select qc_spl_sch_cz.*, \n" + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_spl_sch_cz left join ims_org on qc_spl_sch_cz.org_code = ims_org.org_code \n"
                + "left join vi_created_name on qc_spl_sch_cz.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on qc_spl_sch_cz.updated_by=vi_updated_name.user_code \n"
                + "where qc_spl_sch_cz.org_code=:org_code and qc_spl_sch_cz.spl_sch_code=:spl_sch_code \n");
        qcSplSchCz0Model.setAutoIncColumnCode("seq");
        qcSplSchCz0Model.setAutoIncBaseNum(1);
        qcSplSchCz0Model.addVerificationRule(
                new UpdateNumberVerificationRule("bat_b", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        qcSplSchCz0Model.addVerificationRule(
                new UpdateNumberVerificationRule("bat_e", 34816L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));
        subDataModels.add(qcSplSchCz0Model);
        return subDataModels;
    }

    /**
     * Runs for each row during a virtual import, hands detail rows to the 105e service when their
     * scheme is of type 1, 2 or 3, then runs the shared row check and marks the row applied.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Master rows come through with this model as their model and skip the service call; only
        // sub-model rows are handed on.
        if (event.getModel() != this) {
            // The type is read from the parent row, not the detail row, because the detail tables
            // do not carry spl_sch_type; a scheme of type 4, 5 or 6 gets no service call here.
            if (Arrays.asList(1, 2, 3)
                    .contains(DataRowUtils.getIntOrOld(event.getParentRow(), "spl_sch_type"))) {
                qcSplSchMilStd105eService.beforeVirtualImportRow(event);
            }
        }
        // The shared check runs for every row, master or detail, whatever the type.
        checkVirtualImportRow(event);
        // Marking the event applied is the last step, so it only happens after the service hook
        // and the check return.
        event.setApplied(true);
    }

    /**
     * Runs before each row update; detail rows are sent to the service that matches their parent's
     * spl_sch_type.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The inherited handling runs before any service hook, so the service sees the event only
        // after the base model has processed it.
        super.beforeUpdateRow(event);
        // As in the import hook, updates to the master row itself are not dispatched.
        if (event.getModel() != this) {
            // Only one branch runs per row. For example, a detail row whose parent has type 6 goes
            // to the 1916 service, while a parent still at the default type 0 matches no list and
            // the row passes with only the inherited handling.
            if (Arrays.asList(1, 2, 3)
                    .contains(DataRowUtils.getIntOrOld(event.getParentRow(), "spl_sch_type"))) {
                qcSplSchMilStd105eService.beforeUpdateRow(event);
            } else if (Arrays.asList(5, 6)
                    .contains(DataRowUtils.getIntOrOld(event.getParentRow(), "spl_sch_type"))) {
                qcSplSchMilStd1916Service.beforeUpdateRow(event);
            } else if (Arrays.asList(4)
                    .contains(DataRowUtils.getIntOrOld(event.getParentRow(), "spl_sch_type"))) {
                qcSplSchC0Service.beforeUpdateRow(event);
            }
        }
    }

    /**
     * Runs after an import finishes; nothing happens unless the import step is "import", and a
     * null step fails the equals test the same way.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            // Comparing the constant with the value means a missing virtual_import flag reads as
            // false instead of failing.
            boolean isImport = "y".equals(importParams.getString("virtual_import"));
            if (isImport) {
                // Here the type is read from the import parameters themselves, not from a parent
                // row; types outside 1 to 6 reach no service.
                if (Arrays.asList(1, 2, 3)
                        .contains(DataRowUtils.getIntOrOld(importParams, "spl_sch_type"))) {
                    qcSplSchMilStd105eService.afterImport(importParams, result);
                } else if (Arrays.asList(5, 6)
                        .contains(DataRowUtils.getIntOrOld(importParams, "spl_sch_type"))) {
                    qcSplSchMilStd1916Service.afterImport(importParams, result);
                } else if (Arrays.asList(4)
                        .contains(DataRowUtils.getIntOrOld(importParams, "spl_sch_type"))) {
                    qcSplSchC0Service.afterImport(importParams, result);
                }
            }
            // The result is rebuilt for every "import" step, virtual or not, and after any service
            // has already written into it.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * POST endpoint that returns initial table rows for a scheme, keyed as tableRows in the
     * result.
     */
    @ResponseBody
    @RequestMapping(value = "/initSplSch", method = RequestMethod.POST)
    public DataRow initSplSch(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // The list passed to checkStat holds exactly the types the branches below dispatch on,
        // together with spl_sch_code.
        checkHelper.checkStat(params, "spl_sch_code", "spl_sch_type", new int[] { 1, 2, 3, 5, 6, 4 });
        // Each branch stores its service's initData output under the same tableRows key, so
        // callers read one field whatever the type.
        if (Arrays.asList(1, 2, 3).contains(params.getInt("spl_sch_type"))) {
            result.setObject("tableRows", qcSplSchMilStd105eService.initData(params));
        } else if (Arrays.asList(5, 6).contains(params.getInt("spl_sch_type"))) {
            result.setObject("tableRows", qcSplSchMilStd1916Service.initData(params));
        } else if (Arrays.asList(4).contains(params.getInt("spl_sch_type"))) {
            result.setObject("tableRows", qcSplSchC0Service.initData(params));
        }
        // If spl_sch_type matches no branch, the row is returned empty, without a tableRows entry.
        return result;
    }
}
