/*
 * Manages uploaded jar records. On insert the attached jar is written to the app temp directory,
 * its info is read and checked, its version is stored as version_code, and the temp file is
 * removed. Deleting the record whose version matches the jar apiComponentHelper reports as loaded
 * first goes through a status check. loadJar marks every record unloaded and invalid, then marks
 * the chosen version valid in one transaction, logs the change and posts a reset event.
 * afterSelect derives the shown load state from apiComponentHelper's current jar version, not from
 * the stored column.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.ApiComponentHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Attachment support, together with the ImsAttsDataModel child, supplies the ims_atts table that
 * beforeUpdateRow reads on insert.
 */
@DataModel(value = "bs/bsWpclJar",supportAtt = true)
public class BsWpclJarModel extends MasterDataModel{
    @Autowired
    private ApiComponentHelper apiComponentHelper;
    @Autowired
    private EventHelper eventHelper;
    public BsWpclJarModel(){
        setModelCode("bs_wpcl_jar");
        setBaseSelectSql("select bs_wpcl_jar.*,ims_atts.att_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_jar\n" +
                "left join ims_atts on bs_wpcl_jar.global_id=ims_atts.att_ref_id\n" +
                "left join vi_created_name on bs_wpcl_jar.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wpcl_jar.updated_by=vi_updated_name.user_code\n");
        // version_code is an auto-code column, yet on insert it is overwritten with the version
        // read from the jar.
        setAutoCodeColumns(new String[]{"version_code"});
        add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        if(event.getModel()== this){
            if("insert".equals(event.getUpdateType())){
                if(currentRow.exists("ims_atts")){
                    DataTable attTable = currentRow.getObject("ims_atts",DataTable.class);
                    if(attTable.isNotEmpty()){
                        // Only the first attachment is used.
                        DataRow attRow = attTable.get(0);
                        String jarFileName = getJar(attRow);
                        // The finally block removes the temp file even when getJarInfo or
                        // checkJarInfo throws; version_code is set only when both succeed.
                        try{
                            DataRow dataRow = apiComponentHelper.getJarInfo(jarFileName);
                            apiComponentHelper.checkJarInfo(dataRow);
                            currentRow.setString("version_code", dataRow.getString("version"));
                        }finally {
                            // 删除临时文件
                            new File(jarFileName).delete();
                        }
                    }
                }
            }else if("delete".equals(event.getUpdateType())){
                // 当前已加载的jar不能删除
                String apiJarVersion = apiComponentHelper.getJarVersion();
                // The status check runs only when the deleted row holds the version currently
                // reported as loaded; other versions are deleted without it.
                String currentVersion = DataRowUtils.getStringOld(currentRow,"version_code");
                if(StringUtils.equals(apiJarVersion, currentVersion)){
                    DataRow checkParams = new DataRowImpl();
                    checkParams.setString("version_code",currentVersion);
                    checkParams.setInt("jar_load_stat",2);
                    checkHelper.checkStatNot(checkParams,"version_code","jar_load_stat", 2);
                }
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/loadJar", method = RequestMethod.POST)
    public DataRow loadJar(@RequestBody final Params params){
        // version_code is required. The fetched row is what the method returns to the caller.
        checkHelper.checkParams(params,new String[]{"version_code"},1L);
        final DataRow drJarVersion = checkHelper.checkData("bs_wpcl_jar", params,17L);
        checkHelper.doMasterTransactionWrapper(() -> { // 事务
            // 使所有jar的is_valid invalid
            String upSql = "update bs_wpcl_jar set is_valid=:is_valid,jar_load_stat=:jar_load_stat,loaded_date=null,updated_by=:updated_by,updated_date=:updated_date";
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("is_valid", "n");
            dataRow.setInt("jar_load_stat", 1);
            dataRow.setString("updated_by",requestHelper.getUser().getUserCode());
            dataRow.setDate("updated_date",masterDaoHelper.getServerDateTime());
            masterDaoHelper.update(upSql,dataRow);
            // 更新bs_wpcl_jar
            dataRow.clear();
            dataRow.setString("is_valid","y");
            // The chosen row is matched by its old is_valid and version_code, and only is_valid is
            // set to y. jar_load_stat stays 1, because afterSelect derives the loaded state.
            dataRow.setObject("old_is_valid",drJarVersion.getObject("is_valid"));
            dataRow.setObject("old_version_code",drJarVersion.getObject("version_code"));
            masterDaoHelper.updateTable("bs_wpcl_jar",dataRow);
            // 写日志
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            // The log stores the field map of the second update.
            logParams.setObject("log_data", dataRow);
            logParams.setString("doc_code",params.getString("version_code"));
            masterDaoHelper.insertImsLog(logParams);
        });
        // Posted only after the transaction wrapper returns, so a failed switch sends no reset
        // event.
        Params event =Params.create();
        event.setString("event_type","api_jar_reset_event");
        eventHelper.post(event);
        return drJarVersion;
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // 加载成功的显示加载时间
        String apiJarVersion = apiComponentHelper.getJarVersion();
        // Rows stored as 2 are reset to 1, then the row matching the loaded version gets 2 and the
        // helper's load date. For example, stored 2 on v1 while v2 is loaded shows v1 as 1 and v2
        // as 2. Rows without jar_load_stat are left alone.
        dataTable.forEach(dataRow -> {
            if(dataRow.exists("jar_load_stat")){
                if(dataRow.getInt("jar_load_stat") == 2){ // 数据库状态为加载的先处理为未加载
                    dataRow.setInt("jar_load_stat",1);
                    dataRow.setDate("loaded_date",null);
                }
                if(StringUtils.equals(apiJarVersion,dataRow.getString("version_code"))){
                    dataRow.setInt("jar_load_stat",2);
                    dataRow.setDate("loaded_date",apiComponentHelper.getJarLoadedDate());
                }
            }
        });
    }

    /**
     * 获取服务端jar包（在tmp目录）
     * @param dataRow dataRow
     * @return 服务器文件路径
     */
    private String getJar(final DataRow dataRow){
        String jarFileName="";
        // The directory is created before the write so that FileOutputStream can open the file.
        String cacheDir = Constants.APP_TMP_DIR;
        // 确保路径都存在
        new File(cacheDir).mkdirs();
        // 获取jar
        dataRow.setString("fetch_all_data","y");
        // fetch_all_data is written into the caller's attachment row itself before the lookup.
        DataRow attRow = attHelper.getData(dataRow);
        // 将上传的jar文件 写到服务器tmp目录（只取文件名，防止路径穿越）
        jarFileName = Constants.APP_TMP_DIR + File.separator + new File(String.valueOf(attRow.getString("att_name"))).getName();
        // Any write failure becomes a SystemException. String.valueOf turns a null att_name into
        // the file name "null".
        try(FileOutputStream fileOutputStream = new FileOutputStream(jarFileName)){
            fileOutputStream.write(attRow.getBytes("att_data"));
        }catch (Exception ex){
            throw new SystemException(ex.getMessage(), ex);
        }
        return jarFileName;
    }
}
