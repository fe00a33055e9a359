/*
 * Builds seed rows for iot_dev_driver, keyed by dev_driver_code, with class_name set as a compare
 * column. add(ScriptParams) moves the driver name into a message row and defaults is_valid and
 * is_preset to "y". It also turns manual_path and demo_path into attachment rows queued on attDml,
 * then removes the path fields from the driver row. The six-argument add supplies a fresh
 * global_id and both paths. getArrayDml returns the attachment Dmls only once at least one
 * attachment has been queued.
 */
package com.renvevex.ims.iot.util;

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
 * 设备驱动 <br>
 */
public class BaseIotDevDriverDml extends Dml implements AdditionalDml {

    /**
     * 设备驱动使用说明文件的数据键
     */
    public static final String MANUAL_PATH_KEY = "manual_path";

    /**
     * 设备驱动示例文件的数据键
     */
    public static final String DEMO_PATH_KEY = "demo_path";

    /**
     * 附件表处理DML
     */
    private final BaseImsAttsDml attDml = new BaseImsAttsDml();
    /**
     * 国际化资源处理Dml
     */
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    /**
     * 构造函数
     *
     * @param dbMetaContext
     *            dbMetaContext数据上下文
     */
    public BaseIotDevDriverDml(final DbMetaContext dbMetaContext) {
        // The meta context passed here is what add later uses to look up an existing driver's
        // global_id.
        super("iot_dev_driver", dbMetaContext);
        setKeyColumns(new String[] {"dev_driver_code"});
        // 添加一下判断比较字段
        setCompareColumns(new String[] {"class_name"});
    }

    /**
     * 重写add方法，进一步处理数据的国际化
     *
     * @param dataRow
     *            数据记录
     * @return 参数信息
     */
    @Override
    public ScriptParams add(final ScriptParams dataRow) {

        // 进行国际化的转换
        if (dataRow.existsAndNotEmpty("dev_driver_name")) {
            // 设备驱动名称国际化键。添加一个name_key
            dataRow.setString("dev_driver_name_key", "dev_driver_name_key." + dataRow.getString("dev_driver_code"));

            // 处理对应的国际化
            ScriptParams row = messageDml.add(dataRow.getString("dev_driver_name_key"), dataRow.getString("dev_driver_name"));
            // The name message row is tagged with msg_type "c", as the other seed classes here do.
            row.setString("msg_type", "c");
        }

        // 根据数据维护结构不需要的字段
        dataRow.remove("dev_driver_name");

        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }

        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }

        // 对数据中存在的附件例如manual_path(使用说明文档) / demo_path(示例)等进行处理
        if (dataRow.existsAndNotEmpty(MANUAL_PATH_KEY)) {
            // 根据资源路径得到一个数据装载器
            DelayLoader delayLoader = new BinaryResourceDelayLoaderImpl(dataRow.getString(MANUAL_PATH_KEY));
            // An attachment is queued only if the loader reports the resource available; otherwise
            // no attachment is written, and the manual_path field is still removed from the driver
            // row.
            if (delayLoader.available()) {
                // The attachment code is built from the driver code, so driver "d1" gets
                // "iot-driver-d1-01" for its manual and "iot-driver-d1-02" for its demo.
                ScriptParams attRow = new ScriptParams(ScriptType.INSERT);
                // 根据驱动编码构建附件编码
                attRow.setString("att_code", "iot-driver-" + dataRow.getString("dev_driver_code") + "-01");

                // The reference starts as the row's own global_id. The four-argument add sets no
                // global_id, so its rows carry no id of their own here.
                String attRefId = dataRow.getString("global_id");
                // When a default org code provider exists, the stored iot_dev_driver record with
                // the same code is fetched. Its global_id replaces the incoming one, so the
                // attachment points at the row already in the database. If no record is found, the
                // incoming id is kept.
                if (this.getDbMetaContext() != null && this.getDbMetaContext().getDefaultOrgCodeProvider() != null) {
                    DataRow sqlParams = new ScriptParams();
                    sqlParams.setObject("dev_driver_code", dataRow.getObject("dev_driver_code"));
                    // 根据编码得到其记录
                    ScriptParams tmpDataRow = this.getDbMetaContext().getDefaultOrgCodeProvider().getData("iot_dev_driver", "global_id,dev_driver_code", sqlParams);
                    // 进行global_id的转换
                    if (tmpDataRow != null) {
                        attRefId = tmpDataRow.getString("global_id");
                    }
                }

                attRow.setString("att_ref_id", attRefId);
                // The stored file name is fixed, whatever the resource path's own name is.
                attRow.setString("att_name", "manual.docx");
                // The loader object itself is stored as the attachment data.
                attRow.setObject("att_data", delayLoader);
                attDml.add(attRow);
            }

            // 移除父记录中，不需要的字段
            dataRow.remove(MANUAL_PATH_KEY);
        }

        // The demo file goes through the same steps as the manual, with suffix "-02" and the fixed
        // name "demo.zip".
        if (dataRow.existsAndNotEmpty(DEMO_PATH_KEY)) {
            // 根据资源路径得到一个数据装载器
            DelayLoader delayLoader = new BinaryResourceDelayLoaderImpl(dataRow.getString(DEMO_PATH_KEY));
            if (delayLoader.available()) {
                ScriptParams attRow = new ScriptParams(ScriptType.INSERT);
                // 根据驱动编码构建附件编码
                attRow.setString("att_code", "iot-driver-" + dataRow.getString("dev_driver_code") + "-02");

                String attRefId = dataRow.getString("global_id");
                if (this.getDbMetaContext() != null && this.getDbMetaContext().getDefaultOrgCodeProvider() != null) {
                    DataRow sqlParams = new ScriptParams();
                    sqlParams.setObject("dev_driver_code", dataRow.getObject("dev_driver_code"));
                    // 根据编码得到其记录
                    ScriptParams tmpDataRow = this.getDbMetaContext().getDefaultOrgCodeProvider().getData("iot_dev_driver", "global_id,dev_driver_code", sqlParams);
                    // 进行global_id的转换
                    if (tmpDataRow != null) {
                        attRefId = tmpDataRow.getString("global_id");
                    }
                }
                attRow.setString("att_ref_id", attRefId);
                attRow.setString("att_name", "demo.zip");
                attRow.setObject("att_data", delayLoader);
                attDml.add(attRow);
            }

            // 移除父记录中，不需要的字段
            dataRow.remove(DEMO_PATH_KEY);
        }

        // Both path fields have been removed by now, so the driver row holds only table columns.
        return super.add(dataRow);
    }

    /**
     * 添加记录，注意：此方法外面不处理国际化
     *
     * @param devDriverCode
     *            设备驱动编码
     * @param className
     *            驱动类名称
     * @param devDriverName
     *            设备驱动名称（国际化）
     * @param remark
     *            备注
     * @return 脚本参数
     */
    protected ScriptParams add(final String devDriverCode, final String className, final String devDriverName,
            final String remark) {
        // This overload uses INSERT_OR_UPDATE, sets no global_id and no paths, so it never creates
        // attachments.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("dev_driver_code", devDriverCode);
        dataRow.setString("class_name", className);
        dataRow.setString("dev_driver_name", devDriverName);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        dataRow.setString("remark", remark);
        return add(dataRow);
    }

    /**
     * 添加记录，注意：此方法外面不处理国际化
     *
     * @param devDriverCode
     *            设备驱动编码
     * @param className
     *            驱动类名称
     * @param devDriverName
     *            设备驱动名称（国际化）
     * @param remark
     *            备注
     * @param manualClassPath
     *            使用说明文档对应的文件
     * @param demoClassPath
     *            相关示例文档
     * @return 脚本参数
     */
    protected ScriptParams add(final String devDriverCode, final String className, final String devDriverName,
            final String remark, final String manualClassPath, final String demoClassPath) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        // A new global_id is generated per call. It is the fallback attachment reference when no
        // stored record is found.
        dataRow.setString("global_id", UUID_HELPER.next());
        dataRow.setString("dev_driver_code", devDriverCode);
        dataRow.setString("class_name", className);
        dataRow.setString("dev_driver_name", devDriverName);
        dataRow.setString("is_preset", "y");
        dataRow.setString("is_valid", "y");
        dataRow.setString("remark", remark);
        // An empty path makes add skip that attachment.
        dataRow.setString(MANUAL_PATH_KEY, manualClassPath);
        dataRow.setString(DEMO_PATH_KEY, demoClassPath);
        return add(dataRow);
    }

    public Dml[] getArrayDml() {
        // The attachment table Dml and its data Dml are added only when attDml holds rows, and
        // they come after the message Dml.
        if (!this.attDml.getParams().isEmpty()) {
            return new Dml[] {messageDml, attDml, attDml.getAttDataDml()};
        }
        return new Dml[] {messageDml};
    }
}
