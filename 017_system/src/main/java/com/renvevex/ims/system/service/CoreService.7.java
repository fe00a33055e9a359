package com.renvevex.ims.system.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.ClientDescDto;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipInputStream;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CoreService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(CoreService.class);

    @Autowired
    private SqlConvertHelper sqlConvertHelper;

    @Autowired
    private ConfigHelper configHelper;

    @Autowired
    private ParamHelper paramHelper;

    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    @Autowired
    private JdbcResultSetHelper jdbcResultSetHelper;

    @Autowired
    private ClientMonitorHelper clientMonitorHelper;

    @Autowired
    private QueryDaoHelper queryDaoHelper;

    @Autowired
    private SqlTrackerHelper sqlTrackerHelper;

    public DataTable imGetUserStat(final DataRow params) {

        checkHelper.checkParams(params, "im_to_user_code", 3L);

        String sql = "select a.im_from_user_code,b.user_name as im_from_user_name,a.im_group_code,c.im_group_name,\n" +
                "a.im_to_user_code,a.im_msg_count,a.im_msg_code,d.im_msg_text,d.im_msg_time,a.im_un_read_count\n" +
                "from ims_im_user_stat a\n" +
                "left join ims_user b on a.im_from_user_code = b.user_code\n" +
                "left join ims_im_group c on a.im_group_code = c.im_group_code\n" +
                "left join ims_im_msg d on a.im_msg_code = d.im_msg_code\n" +
                "where a.im_to_user_code=:im_to_user_code\n" +
                "and a.im_is_del=:im_is_del\n" +
                "order by d.im_msg_time desc";

        return masterDaoHelper.select(sql,params);
    }

    public DataRow imUserStatAction(final DataRow params) {
        checkHelper.checkParams(params, "im_group_code", 3L);
        checkHelper.checkParams(params, "opt_type", 3L);

        final String optType = params.getString("opt_type");
        if("d".equals(optType)){

            if(".".equals(params.getString("im_group_code"))){

                checkHelper.checkParams(params, "im_from_user_code", 3L);

                String sql = "update ims_im_user_stat set im_is_del=:im_is_del,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_from_user_code=:im_from_user_code and im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("im_is_del", "y");
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                params.setString("im_group_code", ".");

                masterDaoHelper.update(sql, params);
            }
            else {

                String sql = "update ims_im_user_stat set im_is_del=:im_is_del,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("im_is_del", "y");
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                masterDaoHelper.update(sql, params);
            }
        }
        else if("u".equals(optType)){

            if(".".equals(params.getString("im_group_code"))){

                checkHelper.checkParams(params, "im_from_user_code", 3L);

                String sql = "update ims_im_user_stat set im_un_read_count=0,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_from_user_code=:im_from_user_code and im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                params.setString("im_group_code", ".");

                masterDaoHelper.update(sql, params);
            }
            else {

                String sql = "update ims_im_user_stat set im_un_read_count=0,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                masterDaoHelper.update(sql, params);
            }
        }

        return DataRowImpl.create();
    }

    public DataTable imGetUserMsg(final SelectParams selectParams) {

        String sql = "select a.im_msg_stat_code,a.im_from_user_code,c.user_name as im_from_user_name,a.im_group_code,a.im_is_one_self,a.im_to_user_code,\n" +
                "a.im_msg_code,b.im_msg_text,b.im_msg_type,b.im_msg_time,b.att_code,b.mime_type,b.im_msg_size\n" +
                "from ims_im_msg_stat a\n" +
                "left join ims_im_msg b on a.im_msg_code=b.im_msg_code\n" +
                "left join ims_user c on a.im_from_user_code=c.user_code\n" +
                "where 1 = 1\n";

        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("im_msg_stat_code desc");
        }

        return queryDaoHelper.select(sql,selectParams);
    }

    public DataTable imGetUserGroupList(final SelectParams selectParams) {

        String sql = "select a.*\n" +
                "from (\n" +
                "select a.global_id,a.user_code,a.user_name,a.phone,b.dept_name, N'u' as u_type\n" +
                "from ims_user a left join ims_dept b on a.dept_code=b.dept_code\n" +
                "union all\n" +
                "select global_id,im_group_code as user_code,im_group_name as user_name,null,null,N'g' as u_type\n" +
                "from ims_im_group\n" +
                "where exists (select im_group_code from ims_im_group_user where im_group_code=ims_im_group.im_group_code and user_code=:user_code)\n" +
                ") a\n";

        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("user_name,global_id");
        }

        return masterDaoHelper.select(sql,selectParams,DataRowImpl.create().setString("user_code",requestHelper.getUser().getUserCode()));
    }

    public DataTable imGetGroupUsers(final SelectParams selectParams) {

        String sql = "select\n" +
                "a.global_id,a.im_group_code,a.user_code,b.user_name,a.is_admin,b.is_valid,a.created_date\n" +
                "from ims_im_group_user a\n" +
                "left join ims_user b on a.user_code=b.user_code\n";

        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("created_date,global_id");
        }

        return masterDaoHelper.select(sql,selectParams);
    }

    public DataTable imGetNotExistsGroupUsers(final SelectParams selectParams) {

        String sql = "select a.global_id,a.user_code,a.user_name,a.phone, b.dept_name\n" +
                "from ims_user a\n" +
                "left join ims_dept b\n" +
                "on a.dept_code =b.dept_code\n" +
                "where a.is_valid=:is_valid and (not exists (select user_code from ims_im_group_user where im_group_code=:im_group_code and user_code=a.user_code))\n";

        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("user_name,global_id");
        }

        selectParams.getExt().setString("is_valid","y");
        return masterDaoHelper.select(sql, selectParams, selectParams.getExt());
    }

    public DataRow imGroupUserAction(final DataTable dataTable) {
        dataTable.forEach(dataRow -> {
            checkHelper.checkParams(dataRow, "im_group_code", 3L);
            checkHelper.checkParams(dataRow, "user_code", 3L);
            checkHelper.checkParams(dataRow, "log_type", 3L);
            checkHelper.doMasterTransactionWrapper(() -> {
                DataRow optRow = DataRowImpl.create();

                if("a".equals(dataRow.getString("log_type"))){

                    optRow.clear();
                    optRow.addAll(dataRow);
                    DataRow resultRow = checkHelper.checkData("ims_im_group_user",optRow,0L);
                    if(resultRow != null){
                        throw new BusinessException(checkHelper.getColumnExistsMsg(dataRow,new String[]{"im_group_code","user_code"}));
                    }
                    checkHelper.checkData("ims_user",DataRowImpl.create().setString("user_code",dataRow.getString("user_code")),9L);

                    optRow.setString("is_admin", "n");

                    masterDaoHelper.insertTable("ims_im_group_user",optRow);
                }
                else if("d".equals(dataRow.getString("log_type"))){
                    optRow.clear();
                    optRow.addAll(dataRow);
                    checkHelper.checkData("ims_im_group_user",optRow,1L);

                    optRow.clear();
                    optRow.setObject("old_im_group_code",dataRow.getObject("im_group_code"));
                    optRow.setObject("old_user_code",dataRow.getObject("user_code"));
                    masterDaoHelper.deleteTable("ims_im_group_user",optRow);
                }
            });
        });

        return DataRowImpl.create();
    }

    private DataRow extractToDb(final ZipInputStream zipStream, final DataRow upParams, final byte[] buffer) {

        DataRow result = DataRowImpl.create();
        result.setInt("att_size",0);
        result.setString("apk_version","");

        String apkFileName = "";
        FileOutputStream apkOutStream = null;

        int readCount = 0;

        try {

            if("apk".equals(CoreUtils.getFileExt(upParams.getString("att_name").toLowerCase()))){
                String tmpDirPath = Constants.APP_TMP_DIR+File.separator;
                apkFileName = tmpDirPath+upParams.getString("att_name");
                if(!isInsideDir(new File(tmpDirPath), new File(apkFileName))){
                    throw new BusinessException("invalid att_name: " + upParams.getString("att_name"));
                }
                apkOutStream = new FileOutputStream(apkFileName);
            }

            int seq = 1;
            while ((readCount = CoreUtils.possibleRead(zipStream,buffer)) > 0){
                if(readCount == buffer.length){
                    upParams.setBytes("att_data",buffer);
                }
                else {
                    byte[] bytes = Arrays.copyOf(buffer,readCount);
                    upParams.setBytes("att_data",bytes);
                }

                if(apkOutStream != null) {
                    apkOutStream.write(upParams.getBytes("att_data"));
                }

                upParams.setInt("seq",seq++);

                DataRow packResult = this.upLoadPack(upParams);
                result.setInt("att_size",result.getInt("att_size") + packResult.getInt("att_size"));
            }

            String updateSql = "update ims_up_pack_data set is_valid=:is_valid where att_code=:att_code";
            upParams.setString("is_valid", "y");
            masterDaoHelper.update(updateSql,upParams);

            if(StringUtils.isNotEmpty(apkFileName) && apkOutStream != null){
                apkOutStream.flush();
                try (ApkFile apkFile = new ApkFile(apkFileName)) {
                    ApkMeta apkMeta = apkFile.getApkMeta();
                    result.setString("apk_version",Long.toString(apkMeta.getVersionCode()));
                }
            }

        }
        catch (Exception ex){
            throw new SystemException(ex.getMessage(),ex);
        }
        finally {
            if(StringUtils.isNotEmpty(apkFileName) && apkOutStream != null){
                try {
                    apkOutStream.close();
                } catch (IOException e) {
                    throw new SystemException(e.getMessage(),e);
                }

                new File(apkFileName).delete();
            }
        }

        return result;
    }

    private boolean isInsideDir(final File dir, final File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if(!dirPath.endsWith(File.separator)){
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private String extractUpgradePackageInfo(final ZipInputStream inputStream){

        String result = "";

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[1024*128];

            int readCount = 0;
            while ((readCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer,0,readCount);
            }


            result = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (Exception ex){
            throw new SystemException(ex.getMessage(),ex);
        }

        return result;
    }

    private String getMenuWhereSql(final DataRow params) {
        StringBuilder sBuilder = new StringBuilder(" (1 = 2");

        if(params.existsAndNotEmpty("is_web")){
            sBuilder.append(" or ims_menu.is_web=:is_web");
        }

        if(params.existsAndNotEmpty("is_pda")){
            sBuilder.append(" or ims_menu.is_pda=:is_pda");
        }

        if(params.existsAndNotEmpty("is_cs")){
            sBuilder.append(" or ims_menu.is_cs=:is_cs");
        }

        sBuilder.append(")\n");

        return sBuilder.toString();
    }

    /**
     * 内部使用的select方法
     *
     * */
    private DataTable select(final String sql, final SelectParams selectParams, final DataRow fixParams){
        checkHelper.checkSelectParams(selectParams);

        /**
         * 参数处理
         * */
        final DataRow params = selectParams.getParams();
        checkHelper.initialPreSetParams(params);
        if(fixParams != null){
            fixParams.forEach((key, value) -> {
                if(params.notExists(key)){
                    params.setObject(key,value);
                }
            });
        }

        if(selectParams.getPageSize() == 0){
            int maxCount = paramHelper.getInt("query_max_record_count");
            String beforeIncludeTotal = selectParams.getIncludeTotal();
            int beforePageSize = selectParams.getPageSize();
            String sqlText = "";
            try {
                selectParams.setIncludeTotal("y");
                selectParams.setPageSize(maxCount + 1);
                sqlText = sqlConvertHelper.getSelectSql(configHelper.getDatabaseType(), sql, selectParams);
            }
            finally {
                selectParams.setIncludeTotal(beforeIncludeTotal);
                selectParams.setPageSize(beforePageSize);
            }
            logger.info(sqlText);
            DataTable result = null;
            Date beginTime = new Date();
            try {
                result = masterJdbcTemplate.query(sqlText,params.asMap(), (resultSet) -> {
                    DataTable dataTable = new DataTable();
                    jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet,dataTable,maxCount);
                    return dataTable;
                });
                sqlTrackerHelper.tracker(beginTime,sqlText,"execute","s",params.asMap(),"", "");
            }
            catch (Exception ex){
                sqlTrackerHelper.tracker(beginTime,sqlText,"execute","e",params.asMap(),CoreUtils.throwableToStrackMsg(ex), "");
                throw ex;
            }
            result.setTotalSize(result.size());
            return result;
        }

        String sqlText = sqlConvertHelper.getSelectSql(configHelper.getDatabaseType(),sql, selectParams);
        logger.info(sqlText);
        DataTable result = null;
        Date beginTime = new Date();
        try {
            result = masterJdbcTemplate.query(sqlText,params.asMap(), (resultSet) -> {
                DataTable dataTable = new DataTable();
                jdbcResultSetHelper.toDataTable(resultSet,dataTable,selectParams.getPageSize());
                return dataTable;
            });
            sqlTrackerHelper.tracker(beginTime,sqlText,"execute","s",params.asMap(),"", "");
        }
        catch (Exception ex){
            sqlTrackerHelper.tracker(beginTime,sqlText,"execute","e",params.asMap(),CoreUtils.throwableToStrackMsg(ex), "");
            throw ex;
        }

        if("mainlist".equals(selectParams.getSelectModel())){
            result.setPageNo(selectParams.getPageNo());
            result.setPageSize(selectParams.getPageSize());
            if((result.getPageSize() > 0) && "y".equals(selectParams.getIncludeTotal())){
                sqlText = sqlConvertHelper.getRowCountSql(configHelper.getDatabaseType(),sql, selectParams);
                logger.info(sqlText);
                long totalSize = 0;
                beginTime = new Date();
                try {
                    totalSize = masterJdbcTemplate.queryForObject(sqlText,params.asMap(),long.class);
                    sqlTrackerHelper.tracker(beginTime,sqlText,"execute","s",params.asMap(),"", "");
                }
                catch (Exception ex){
                    sqlTrackerHelper.tracker(beginTime,sqlText,"execute","e",params.asMap(),CoreUtils.throwableToStrackMsg(ex), "");
                    throw ex;
                }
                result.setTotalSize(totalSize);
                result.setTotalPage((long)Math.ceil(((double)totalSize)/result.getPageSize()));
            }
        }
        return result;
    }

    private String getClientUrlPrefix(final ClientDescDto clientDto) {
        return clientMonitorHelper.getUrlPrefix(clientDto);
    }

    private String getImMsgCode(final long value) {
        long maxValue = 9999999999999L;
        if(value <= 0 || value > maxValue){
            checkHelper.checkNumberParams(DataRowImpl.create().setLong("value",value),"value",2048L,1L,maxValue);
        }

        return String.format("%013d",value);
    }
}
