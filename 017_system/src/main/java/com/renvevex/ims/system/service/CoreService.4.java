package com.renvevex.ims.system.service;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.impl.UserDtoImpl;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.UpgradePackageDesc;
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.UserAuthorityDto;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CoreService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(CoreService.class);

    public DataRow getUiMetaData(final DataRow params) {
        this.checkHelper.checkParams(params, "ui_meta_code", 3L);
        String sql = "select\nims_ui_meta.ui_meta_code,\nims_ui_meta.is_modified,\nims_ui_meta.is_preset,\nims_ui_meta.is_valid,\nims_ui_meta.ui_meta_type,\nims_ui_meta_data.ui_meta_data\nfrom ims_ui_meta\nleft join ims_ui_meta_data on\nims_ui_meta.ui_meta_code = ims_ui_meta_data.ui_meta_code\nwhere ims_ui_meta.ui_meta_code=:ui_meta_code\n";
        DataRow result = this.masterDaoHelper.selectOne(sql, params);
        if (result == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"ui_meta_code"}));
        }
        // Any value other than "y", including a missing one, counts as disabled.
        if (!"y".equals(result.getString("is_valid"))) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(params, new String[]{"ui_meta_code"}));
        }
        // A preset entry that was never modified takes its data from the default table. If no
        // default row exists, the joined data is kept.
        if ("n".equals(result.getString("is_modified")) && "y".equals(result.getString("is_preset"))) {
            DataRow dataRow = this.masterDaoHelper.selectOne("select ui_meta_data from ims_ui_meta_data_def where ui_meta_code=:ui_meta_code", params);
            if (dataRow != null) {
                result.setObject("ui_meta_data", dataRow.getObject("ui_meta_data"));
            }
        }
        // Empty metadata is returned as "{}".
        if (result.existsAndIsEmpty("ui_meta_data")) {
            result.setString("ui_meta_data", "{}");
        }
        return result;
    }

    /**
     * This follows the same rules as getUiMetaData, applied to the bi_meta tables.
     */
    public DataRow getBiMetaData(final DataRow params) {
        this.checkHelper.checkParams(params, "bi_meta_code", 3L);
        String sql = "select\nims_bi_meta.bi_meta_code,\nims_bi_meta.is_modified,\nims_bi_meta.is_preset,\nims_bi_meta.is_valid,\nims_bi_meta_data.bi_meta_data\nfrom ims_bi_meta\nleft join ims_bi_meta_data on\nims_bi_meta.bi_meta_code = ims_bi_meta_data.bi_meta_code\nwhere ims_bi_meta.bi_meta_code=:bi_meta_code\n";
        DataRow result = this.masterDaoHelper.selectOne(sql, params);
        if (result == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"bi_meta_code"}));
        }
        if (!"y".equals(result.getString("is_valid"))) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(params, new String[]{"bi_meta_code"}));
        }
        if ("n".equals(result.getString("is_modified")) && "y".equals(result.getString("is_preset"))) {
            DataRow dataRow = this.masterDaoHelper.selectOne("select bi_meta_data from ims_bi_meta_data_def where bi_meta_code=:bi_meta_code", params);
            if (dataRow != null) {
                result.setObject("bi_meta_data", dataRow.getObject("bi_meta_data"));
            }
        }
        if (result.existsAndIsEmpty("bi_meta_data")) {
            result.setString("bi_meta_data", "{}");
        }
        return result;
    }

    /**
     * check user auth and get current user information
     *
     * @param params params
     * @return row
     */
    public DataRow userAuthorityVerify(final DataRow params) {
        // temp_check defaults to "y" before authentication when the caller leaves it absent or
        // empty.
        if (params.notExistsOrIsEmpty("temp_check")) {
            params.setString("temp_check", "y");
        }
        DataRow dataRow = this.authentication(params);
        // Menu rights are checked only when both menu_code and authority_code are given. An
        // org_code adds a second check scoped to that organisation.
        if (params.existsAndNotEmpty("menu_code") && params.existsAndNotEmpty("authority_code")) {
            UserDtoImpl userDto = new UserDtoImpl();
            userDto.setUserCode(dataRow.getString("user_code"));
            userDto.setUserName(dataRow.getString("user_name"));
            userDto.setOrgCode(dataRow.getString("org_code"));
            userDto.setAdmin(StringUtils.equals("y", dataRow.getString("is_admin")));
            UserAuthorityDto authorityDto = this.authorityHelper.getAuthority(userDto);
            this.authorityHelper.checkMenu(authorityDto, params.getString("menu_code"), params.getString("authority_code"));
            if (params.existsAndNotEmpty("org_code")) {
                this.authorityHelper.checkMenu(authorityDto, params.getString("menu_code"), params.getString("authority_code"), params.getString("org_code"));
            }
        }
        return dataRow;
    }

    public DataRow getWorkbenchCfg(final DataRow params) {
        DataRow resultRow = new DataRowImpl();
        resultRow.setString("user_code", this.requestHelper.getUser().getUserCode());
        String sql = "select user_code,cfg_data from ims_workbench\nwhere is_valid=:is_valid and (user_code=:null_user_code or user_code=:user_code)";
        // user code "." holds the global default configuration
        params.setString("null_user_code", ".");
        params.setString("user_code", resultRow.getString("user_code"));
        params.setString("is_valid", "y");
        DataTable cfgTable = this.masterDaoHelper.select(sql, params);
        // The user's own row wins over the global "." row. If the chosen group holds several valid
        // rows, any one of them is taken.
        Collection<DataRowImpl> subRows = cfgTable.subRows("user_code", resultRow.getString("user_code"));
        if (!subRows.isEmpty()) {
            resultRow.setString("cfg_data", CoreUtils.getAnyOne(subRows).getString("cfg_data"));
        } else {
            Collection<DataRowImpl> globalRows = cfgTable.subRows("user_code", ".");
            if (!globalRows.isEmpty()) {
                resultRow.setString("cfg_data", CoreUtils.getAnyOne(globalRows).getString("cfg_data"));
            }
        }
        // With no configuration at all, "{}" is returned.
        if (resultRow.notExistsOrIsEmpty("cfg_data")) {
            resultRow.setString("cfg_data", "{}");
        }
        return resultRow;
    }

    public DataRow saveWorkbenchCfg(final DataRow dataRow) {
        // The mere presence of "reset", whatever its value, deletes the user's configuration
        // instead of saving it. cfg_data is required only when saving.
        if (dataRow.notExists("reset")) {
            this.checkHelper.checkDataRow(dataRow, new String[]{"cfg_data"}, 3L);
        }
        DataRow params = DataRowImpl.create();
        params.setString("user_code", this.requestHelper.getUser().getUserCode());
        DataRow cfgDataRow = this.checkHelper.checkData("ims_workbench", params, 0L);
        if (dataRow.exists("reset")) {
            // Resetting without a stored configuration does nothing.
            if (cfgDataRow != null) {
                DataRow upRow = DataRowImpl.create();
                upRow.setObject("old_user_code", cfgDataRow.getObject("user_code"));
                this.masterDaoHelper.deleteTable("ims_workbench", upRow);
            }
        } else {
            DataRow upRow = DataRowImpl.create();
            if (cfgDataRow != null) {
                upRow.setObject("old_user_code", cfgDataRow.getObject("user_code"));
                upRow.setString("cfg_data", dataRow.getString("cfg_data"));
                this.masterDaoHelper.updateTable("ims_workbench", upRow);
            } else {
                upRow.setString("user_code", params.getString("user_code"));
                upRow.setString("cfg_data", dataRow.getString("cfg_data"));
                upRow.setString("is_valid", "y");
                this.masterDaoHelper.insertTable("ims_workbench", upRow);
            }
        }
        return DataRowImpl.create();
    }

    public DataTable getWidgets(final DataRow params) {
        String localeCode = this.requestHelper.getLocaleCode();
        StringBuilder sBuilder = new StringBuilder();
        // The menu name falls back to the zh_CN message when the current locale has none. The
        // trailing space lets the order clause be appended directly.
        String sql = "select\tims_menu.menu_code,ims_menu.menu_url,\n(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name\nfrom ims_menu\nleft join ims_message\non ims_menu.menu_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\nleft join ims_message def_message\non ims_menu.menu_name_key = def_message.msg_key and def_message.locale_code=:default_locale_code\nwhere ims_menu.is_valid=:is_valid and ims_menu.menu_type=:menu_type and ims_menu.system_code in (:available_systems) ";
        sBuilder.append(sql);
        sBuilder.append("order by ims_menu.menu_sort");
        params.setString("current_locale_code", localeCode);
        params.setString("default_locale_code", "zh_CN");
        params.setString("is_valid", "y");
        params.setString("menu_type", "w");
        params.setObject("available_systems", this.grantHelper.availableSystems());
        return this.masterDaoHelper.select(sBuilder.toString(), params);
    }

    public DataRow updateStatistics(final DataRow params) {
        DataRow result = DataRowImpl.create();
        String menuCode = this.requestHelper.getMenuCode();
        String userCode = this.requestHelper.getUser().getUserCode();
        // Without a menu code in the request, nothing is recorded and an empty row is returned.
        if (StringUtils.isNotEmpty(menuCode)) {
            params.setString("menu_code", menuCode);
            params.setString("user_code", userCode);
            DataRow checkRow = this.checkHelper.checkData("ims_menu_statistics", params, 0L);
            // The first access inserts a count of 1. Later accesses store the previous count plus
            // one.
            if (checkRow == null) {
                DataRow upRow = DataRowImpl.create();
                upRow.setString("menu_code", menuCode);
                upRow.setString("user_code", userCode);
                upRow.setLong("access_count", 1L);
                this.masterDaoHelper.insertTable("ims_menu_statistics", upRow);
            } else {
                DataRow upRow = DataRowImpl.create();
                upRow.setString("old_menu_code", menuCode);
                upRow.setString("old_user_code", userCode);
                upRow.setLong("access_count", checkRow.getLong("access_count") + 1);
                upRow.setObject("old_access_count", checkRow.getObject("access_count"));
                this.masterDaoHelper.updateTable("ims_menu_statistics", upRow);
            }
        }
        return result;
    }

    public DataTable getRecentlyMenuList(final DataRow params) {
        String localeCode = this.requestHelper.getLocaleCode();
        StringBuilder sBuilder = new StringBuilder();
        // The inner join drops statistics for menus no longer in ims_menu, and only web menus are
        // listed. The trailing newline lets the order clause be appended directly.
        String sql = "select\tims_menu_statistics.menu_code,\n(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,ims_menu.icon_code,ims_menu.menu_url,\nims_menu_statistics.updated_date as last_access_time\nfrom ims_menu_statistics\njoin ims_menu on ims_menu_statistics.menu_code=ims_menu.menu_code\nleft join ims_message\non ims_menu.menu_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\nleft join ims_message def_message\non ims_menu.menu_name_key = def_message.msg_key and def_message.locale_code=:default_locale_code\nwhere ims_menu_statistics.user_code=:user_code and ims_menu.is_web=:is_web\n";
        sBuilder.append(sql);
        sBuilder.append("order by ims_menu_statistics.updated_date desc");
        // Without a count, at most 100 rows are returned, most recent access first.
        if (params.notExistsOrIsEmpty("count")) {
            params.setInt("count", 100);
        }
        params.setString("is_web", "y");
        params.setString("user_code", this.requestHelper.getUser().getUserCode());
        params.setString("current_locale_code", localeCode);
        params.setString("default_locale_code", "zh_CN");
        return this.masterDaoHelper.selectTop(sBuilder.toString(), params, params.getInt("count"));
    }

    public DataRow upLoadPack(final DataRow params) {
        this.checkHelper.checkParams(params, "att_name", 3L);
        this.checkHelper.checkParams(params, "att_data", 5L);
        this.checkHelper.checkParams(params, "seq", 3L);
        // Only "z" compresses. A missing flag defaults to "n", and any other value also stores the
        // data unchanged.
        if (params.notExists("compress_flg")) {
            params.setString("compress_flg", "n");
        }
        DataRow result = DataRowImpl.create();
        // The first chunk of an upload carries no att_code and gets a new one. Later chunks must
        // send back the att_code returned here so that all chunks share it.
        if (params.notExistsOrIsEmpty("att_code")) {
            params.setString("att_code", this.uuidHelper.next());
        }
        DataRow addRow = DataRowImpl.create();
        addRow.setString("att_code", params.getString("att_code"));
        addRow.setInt("seq", params.getInt("seq"));
        // Chunks stay invalid until a request with is_complete "y" arrives. That request marks
        // every chunk of this att_code valid at once.
        addRow.setString("is_valid", "n");
        if ("z".equals(params.getString("compress_flg"))) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try (GZIPOutputStream outputStream = new GZIPOutputStream(byteStream)) {
                outputStream.write(params.getBytes("att_data"));
            } catch (IOException e) {
                throw new SystemException(e.getMessage(), e);
            }
            addRow.setBytes("att_data", byteStream.toByteArray());
            // att_size reports the stored size, which is the gzipped size with flag "z".
            // att_raw_size always holds the size received. For example, 1,000 received bytes
            // stored as 300 give att_size 300 and att_raw_size 1000.
            result.setInt("att_size", addRow.getBytes("att_data").length);
        } else {
            addRow.setBytes("att_data", params.getBytes("att_data"));
            result.setInt("att_size", params.getBytes("att_data").length);
        }
        addRow.setInt("att_raw_size", params.getBytes("att_data").length);
        this.masterDaoHelper.insertTable("ims_up_pack_data", addRow);
        boolean isComplete = params.exists("is_complete") && "y".equals(params.getString("is_complete"));
        if (isComplete) {
            params.setString("is_valid", "y");
            String updateSql = "update ims_up_pack_data set is_valid=:is_valid where att_code=:att_code";
            this.masterDaoHelper.update(updateSql, params);
        }
        result.setString("att_code", params.getString("att_code"));
        result.setString("compress_flg", params.getString("compress_flg"));
        result.setString("att_spec", "");
        return result;
    }

    @MasterTransactional
    public DataRow unPackToDb(final File pkgFile, final String packName) {
        String packageInfo = "";
        // One 5 MB buffer (5 * 1024 * 1024 = 5,242,880 bytes) is shared by all entries.
        byte[] buffer = new byte[5 * 1024 * 1024];
        UpgradePackageDesc packageDesc = null;
        ValueWrapper<String> apkVersion = new ValueWrapper("");
        String upPackCode = this.uuidHelper.next();
        Collection<DataRow> dtList = new ArrayList<>(16);
        try (FileInputStream fileInputStream = new FileInputStream(pkgFile)) {
            try (ZipInputStream zipStream = new ZipInputStream(fileInputStream)) {
                int seq = 1;
                ZipEntry nextEntry = null;
                while ((nextEntry = zipStream.getNextEntry()) != null) {
                    String name = nextEntry.getName();
                    // The package description is found by this exact entry name. It must carry the
                    // magic value and a non-empty project type.
                    if ("upgrade_package_info.json".equals(name)) {
                        packageInfo = this.extractUpgradePackageInfo(zipStream);
                        if (StringUtils.isEmpty(packageInfo)) {
                            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
                        }
                        packageDesc = (UpgradePackageDesc) CoreUtils.jsonToObject(packageInfo, UpgradePackageDesc.class);
                        if (!"_v6_upgrade_package_".equals(packageDesc.getMagicNumber())) {
                            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
                        }
                        if (StringUtils.isEmpty(packageDesc.getProjectType())) {
                            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
                        }
                    } else {
                        DataRow upParams = new DataRowImpl();
                        DataRow addRow = new DataRowImpl();
                        upParams.setString("att_code", this.uuidHelper.next());
                        // Jar entries keep flag "n" and every other entry gets flag "z". The flag
                        // is copied to the detail row so readers know how each file was stored.
                        if ("jar".equals(CoreUtils.getFileExt(name))) {
                            upParams.setString("compress_flg", "n");
                        } else {
                            upParams.setString("compress_flg", "z");
                        }
                        upParams.setString("att_name", name);
                        DataRow retRow = this.extractToDb(zipStream, upParams, buffer);
                        // If several entries report an apk_version, the last one read wins. It is
                        // written to the header only for project type "ims-pda".
                        if (retRow.existsAndNotEmpty("apk_version")) {
                            apkVersion.set(retRow.getString("apk_version"));
                        }
                        addRow.setString("up_pack_code", upPackCode);
                        // seq numbers only the file entries, starting at 1. The info entry takes
                        // no number.
                        addRow.setInt("seq", seq++);
                        addRow.setString("compress_flg", upParams.getString("compress_flg"));
                        addRow.setString("att_code", upParams.getString("att_code"));
                        addRow.setString("file_name", upParams.getString("att_name"));
                        addRow.setInt("file_size", retRow.getInt("att_size"));
                        dtList.add(addRow);
                    }
                    this.logger.info(nextEntry.getName());
                    zipStream.closeEntry();
                }
            }
        } catch (Exception ex) {
            // Every failure while reading the archive, including the invalid-package
            // SystemExceptions thrown above, is wrapped again here as a new SystemException with
            // the same message.
            throw new SystemException(ex.getMessage(), ex);
        }
        // The info entry may appear anywhere in the archive. An archive without it is rejected
        // only here, after all other entries have already been passed to extractToDb.
        if (packageDesc == null) {
            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
        }
        // This is copied into an effectively final local so the lambda below can use it.
        UpgradePackageDesc desc = packageDesc;
        dtList.forEach(dataRow -> {
            // Files that the package description does not list get no file_time.
            FileDto dto = desc.getBy(dataRow.getString("file_name"));
            if (dto != null) {
                dataRow.setDate("file_time", dto.getLastUpdate());
            }
        });
        DataRow hdRow = new DataRowImpl();
        hdRow.setString("up_pack_code", upPackCode);
        hdRow.setString("up_pack_name", packName);
        hdRow.setDate("upload_date", this.masterDaoHelper.getServerDateTime());
        hdRow.setString("is_valid", "y");
        hdRow.setString("up_project_type", packageDesc.getProjectType());
        if ("ims-pda".equals(packageDesc.getProjectType())) {
            hdRow.setString("apk_version", apkVersion.get());
        }
        // hdRow is inserted twice. It goes first into ims_up_pack, then into ims_up_pack_info with
        // info_data and change_log added. It is finally reused as the parameter row for the update
        // below.
        this.masterDaoHelper.insertTable("ims_up_pack", hdRow);
        hdRow.setString("info_data", packageInfo);
        hdRow.setString("change_log", packageDesc.getChangeLog());
        this.masterDaoHelper.insertTable("ims_up_pack_info", hdRow);
        this.masterDaoHelper.insertTable("ims_up_pack_dt", dtList);
        // Once the new package is recorded, every other valid package of the same project type is
        // set to "n", leaving this one as the only valid package of its type.
        String sql = "update ims_up_pack set is_valid=:is_valid\nwhere up_pack_code<>:up_pack_code and up_project_type=:up_project_type and is_valid=:old_is_valid";
        hdRow.setString("is_valid", "n");
        hdRow.setString("up_pack_code", upPackCode);
        hdRow.setString("up_project_type", packageDesc.getProjectType());
        hdRow.setString("old_is_valid", "y");
        this.masterDaoHelper.update(sql, hdRow);
        return DataRowImpl.create().setString("up_pack_code", upPackCode);
    }

    public DataRow upPackDataTo(final DataRow params, final OutputStream outputStream) {
        this.checkHelper.checkParams(params, "att_code", 3L);
        if (params.notExists("compress_flg")) {
            params.setString("compress_flg", "n");
        }
        String selectSql = "select att_code,seq from ims_up_pack_data\nwhere att_code=:att_code\norder by seq";
        DataTable dataTable = this.masterDaoHelper.select(selectSql, params);
        if (dataTable.isEmpty()) {
            throw new SystemException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"att_code"}));
        }
        // Chunks are read back one at a time by att_code and seq, in seq order, so only one
        // chunk's bytes are held in memory while the file is reassembled.
        dataTable.forEach(dataRow -> {
            String selectOneSql = "select att_code,seq,att_data from ims_up_pack_data\nwhere att_code=:att_code and seq=:seq";
            DataRow row1 = this.masterDaoHelper.selectOne(selectOneSql, dataRow.asMap());
            // A chunk that is gone between the two queries is skipped without error.
            if (row1 != null) {
                try {
                    if ("z".equals(params.getString("compress_flg"))) {
                        // Each chunk was gzipped on its own when uploaded with compress_flg "z",
                        // so each is inflated as a separate stream. The flag passed here must
                        // match how the chunks were stored, or gzip data is written out raw or raw
                        // data fails to inflate.
                        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(row1.getBytes("att_data")))) {
                            byte[] buffer = new byte[1024 * 1024];
                            for (int readCount = 0; (readCount = zipStream.read(buffer)) > 0; ) {
                                outputStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        outputStream.write(row1.getBytes("att_data"));
                    }
                } catch (Exception ex) {
                    throw new SystemException(ex.getMessage(), ex);
                }
            }
        });
        return DataRowImpl.create();
    }
}
