/*
 * Builds insert rows for bs_dev_proconf, keyed by pro_sch_code plus smt_model_pro, and turns
 * optional manual and demo resource paths into attachment rows. add(ScriptParams) removes the two
 * path keys from the row. For each path whose resource is available, it queues an attachment row
 * on the shared attDml, holding a delayed binary loader as att_data, and then passes the row to
 * the base add. Both convenience overloads build a row and delegate to add(ScriptParams).
 * getArrayDml returns the companion Dml instances, and it includes attDml and its data Dml only
 * after at least one attachment was queued.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.BinaryResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.DelayLoader;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsAttsDml;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

/**
 * Holds attachment rows across every add call on the same instance, so a single getArrayDml call
 * reflects all attachments queued so far.
 */
public class BaseBsDevProconfDml extends Dml implements AdditionalDml {

    /**
     * 说明书文件名key标识
     */
    public static final String MANUAL_PATH_KEY = "manual_path";

    /**
     * 演示文件名key标识
     */
    public static final String DEMO_PATH_KEY = "demo_path";

    /**
     * 附件数据类
     */
    private final BaseImsAttsDml attDml = new BaseImsAttsDml();

    /**
     * 描述数据类
     */
    private final BaseImsMessageDml messageDml = new BaseImsMessageDml();

    public BaseBsDevProconfDml(DbMetaContext dbMetaContext) {
        super("bs_dev_proconf", dbMetaContext);
        // The same key pair, pro_sch_code and smt_model_pro, also builds the att_code values and
        // the getData lookup of global_id below.
        setKeyColumns("pro_sch_code", "smt_model_pro");
    }

    /**
     * 添加数据
     *
     * @param dataRow 数据
     * @return 数据
     */
    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // The value is a resource name handed to BinaryResourceDelayLoaderImpl. When available()
        // returns false, no attachment is queued, but the key is still removed further down.
        if (dataRow.existsAndNotEmpty(MANUAL_PATH_KEY)) {
            DelayLoader delayLoader = new BinaryResourceDelayLoaderImpl(dataRow.getString(MANUAL_PATH_KEY));
            if (delayLoader.available()) {
                ScriptParams attRow = new ScriptParams(ScriptType.INSERT);
                // Example: pro_sch_code "P1" and smt_model_pro "M1" give "dev-proconf-P1-M1-01".
                // The demo attachment uses the suffix -02, so the two attachments of one row get
                // different codes.
                attRow.setString("att_code", "dev-proconf-" + dataRow.getString("pro_sch_code") + "-" + dataRow.getString("smt_model_pro") + "-01");
                // Starts from the row's own global_id. When a default org code provider exists and
                // getData returns a row for the same key pair, that row's global_id replaces it. A
                // null result keeps the original value.
                String attRefId = dataRow.getString("global_id");
                if(null !=  getDbMetaContext() && null !=  getDbMetaContext().getDefaultOrgCodeProvider()) {
                    DataRow sqlParams = new ScriptParams();
                    sqlParams.setObject("pro_sch_code", dataRow.getObject("pro_sch_code"));
                    sqlParams.setObject("smt_model_pro", dataRow.getObject("smt_model_pro"));
                    ScriptParams driverRow = getDbMetaContext().getDefaultOrgCodeProvider().getData("bs_dev_proconf", "global_id,pro_sch_code,smt_model_pro", sqlParams);
                    if (null != driverRow) {
                        attRefId = driverRow.getString("global_id");
                    }
                }
                attRow.setString("att_ref_id", attRefId);
                attRow.setString("att_name", "manual.docx");
                attRow.setObject("att_data", delayLoader);
                attDml.add(attRow);
            }
            // Removed whether or not the resource was available, so the path key never reaches
            // super.add.
            dataRow.remove(MANUAL_PATH_KEY);
        }
        if (dataRow.existsAndNotEmpty(DEMO_PATH_KEY)) {
            // Mirrors the manual block. The only differences are the att_code suffix -02 and the
            // att_name demo.zip.
            BinaryResourceDelayLoaderImpl delayLoader = new BinaryResourceDelayLoaderImpl(dataRow.getString(DEMO_PATH_KEY));
            if (delayLoader.available()) {
                ScriptParams attRow = new ScriptParams(ScriptType.INSERT);
                attRow.setString("att_code", "dev-proconf-" + dataRow.getString("pro_sch_code") + "-" + dataRow.getString("smt_model_pro") + "-02");
                String attRefId = dataRow.getString("global_id");
                if(null !=  getDbMetaContext() && null !=  getDbMetaContext().getDefaultOrgCodeProvider()) {
                    DataRow sqlParams = new ScriptParams();
                    sqlParams.setObject("pro_sch_code", dataRow.getObject("pro_sch_code"));
                    sqlParams.setObject("smt_model_pro", dataRow.getObject("smt_model_pro"));
                    ScriptParams driverRow = getDbMetaContext().getDefaultOrgCodeProvider().getData("bs_dev_proconf", "global_id,pro_sch_code,smt_model_pro", sqlParams);
                    if (null != driverRow) {
                        attRefId = driverRow.getString("global_id");
                    }
                }
                attRow.setString("att_ref_id", attRefId);
                attRow.setString("att_name", "demo.zip");
                attRow.setObject("att_data", delayLoader);
                attDml.add(attRow);
            }
            dataRow.remove(DEMO_PATH_KEY);
        }
        return super.add(dataRow);
    }

    /**
     * 添加数据
     *
     * @param proSchCode 生产方案编码
     * @param remark     备注
     */
    protected ScriptParams add(final String proSchCode, final String smtModelPro, final String remark) {
        // Sets no global_id and no path keys, so add(ScriptParams) queues no attachments for rows
        // built here.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("pro_sch_code", proSchCode);
        dataRow.setString("smt_model_pro", smtModelPro);
        dataRow.setString("remark", remark);
        return add(dataRow);
    }

    /**
     * 添加数据
     *
     * @param proSchCode 生产方案编码
     * @param remark     备注
     */
    protected ScriptParams add(final String proSchCode, final String smtModelPro, final String remark, final String manuClassPath, final String demoClassPath) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        // A fresh global_id gives att_ref_id a value even when no org code provider is present to
        // look one up.
        dataRow.setString("global_id", UUID_HELPER.next());
        dataRow.setString("pro_sch_code", proSchCode);
        dataRow.setString("smt_model_pro", smtModelPro);
        dataRow.setString("remark", remark);
        // A null or empty path fails existsAndNotEmpty in add, which then queues no attachment for
        // it.
        dataRow.setString(MANUAL_PATH_KEY, manuClassPath);
        dataRow.setString(DEMO_PATH_KEY, demoClassPath);
        return add(dataRow);
    }

    /**
     * Returns the attachment metadata Dml before its data Dml, and messageDml first in both
     * branches.
     */
    public Dml[] getArrayDml() {
        if (!attDml.getParams().isEmpty()) {
            return new Dml[]{messageDml, attDml, attDml.getAttDataDml()};
        } else {
            return new Dml[]{messageDml};
        }
    }
}
