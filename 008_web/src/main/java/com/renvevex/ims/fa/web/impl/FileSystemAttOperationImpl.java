/*
 * Stores attachments on the local file system, one directory per attachment, with each uploaded
 * part saved as "<seq>.dat" next to a JSON metadata file that lists the parts in order along with
 * their raw sizes and a valid flag. upLoad takes the caller's relative spec path or builds one,
 * resolves it under a base directory chosen by att_table_name, writes the part (gzip when
 * compress_flg is "z") and then updates the metadata. commit sets the flag to "y", downLoad
 * streams every listed part to the HTTP response, getData returns one part or all of them as
 * bytes, getInfo sums the raw sizes and delete removes the directory's files. Every method except
 * upLoad maps att_table_name both to a base path and to one of four tables, and all paths pass
 * through resolveAttDir, which rejects a directory outside the base.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AttOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * File-system implementation of AttOperation; it holds no per-call state, so every path is rebuilt
 * from the request's att_table_name and att_spec on each call.
 */
public class FileSystemAttOperationImpl implements AttOperation {

    private static final String COMMIT_FILE_NAME = "commit";

    /**
     * Lives in the same directory as the part files, so listing or deleting the directory covers
     * it too.
     */
    private static final String META_DATA_FILE_NAME = "metadata.dat";

    /**
     * Supplies the base directory for each att_table_name through the param_*_att_base_path keys.
     */
    @Autowired
    private ParamHelper paramHelper;

    /**
     * Generates att_code when an upload arrives without one.
     */
    @Autowired
    private UuidHelper uuidHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * Builds the download response headers and the "column undefined" message used when a lookup
     * finds no row.
     */
    @Autowired
    private CheckHelper checkHelper;

    /**
     * Writes one part and merges it into the directory's metadata; note that it writes a generated
     * att_code back into params, so the caller sees that code after the call.
     */
    @Override
    public DataRow upLoad(final DataRow params) {
        DataRow result = DataRowImpl.create();
        // 附件编码为空时在此生成，后续逻辑中使用
        if (params.notExistsOrIsEmpty("att_code")) {
            // Set before the spec is built, because the generated spec and the returned row both
            // read att_code from params.
            params.setString("att_code", uuidHelper.next());
        }
        // A spec that is absent or empty is treated the same way and is generated below.
        String attSpec = params.notExistsOrIsEmpty("att_spec") ? "" : params.getString("att_spec");
        // 如果附件规格为空，则自动生成
        if (StringUtils.isEmpty(attSpec)) {
            // 操作时间
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1; every time field is zero-padded to two
            // digits (year to four), giving table/year/monthday/hour/minute/att_code.
            calendar.setTime(CoreUtils.getLocalDateTime());

            // 附件的相对子路径
            attSpec = String.format("%s/%04d/%02d%02d/%02d/%02d/%s",
                params.getString("att_table_name"),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                params.getString("att_code"));
        }

        // 获取附件的基本目录
        String baseDir = checkAndGetAttBasePath(params);
        // An empty base path fails here, before any directory is created.
        if (StringUtils.isEmpty(baseDir)) {
            throw new SystemException(messageHelper.get("common.att.base.path.empty"));
        }

        // Throws if the spec escapes the base directory or resolves to the base itself.
        String attDir = resolveAttDir(baseDir, attSpec);
        // 创建目录
        File attDirFile = new File(attDir);
        if (!attDirFile.exists()) {
            // The mkdirs result is not checked; if the directory cannot be made, opening the part
            // file below throws and is wrapped in SystemException.
            attDirFile.mkdirs();
        }

        // 获得服务器附件名称
        String atttShortName = params.getString("seq") + ".dat";
        // 服务器附件名称（全名）
        String attFileName = resolveAttFile(attDir, atttShortName);
        // The metadata path is built by plain concatenation because META_DATA_FILE_NAME is a
        // constant single name.
        String metaFileName = attDir + File.separator + META_DATA_FILE_NAME;
        // 读取元数据信息
        File metaFile = new File(metaFileName);
        FileMetaData metaData = null;
        // Loading the existing metadata keeps parts recorded by earlier uploads; a new directory
        // starts with an empty list and valid "n".
        if (metaFile.exists()) {
            metaData = getMetaData(metaFileName);
        } else {
            metaData = new FileMetaData();
        }
        // 写入附件内容
        long attSize = 0L;
        // Only the exact value "z" selects gzip; any other flag, including none, stores the bytes
        // unchanged.
        if ("z".equals(params.getString("compress_flg"))) {
            try (GZIPOutputStream outputStream = new GZIPOutputStream(new FileOutputStream(attFileName))) {
                outputStream.write(params.getBytes("att_data"));
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }

            // The length is read after try-with-resources has closed the gzip stream, so it
            // includes the flushed trailer; att_size is therefore the compressed size on disk.
            File file = new File(attFileName);
            attSize = file.length();
        } else {
            try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(attFileName))) {
                // When uncompressed, the stored size equals the raw byte count.
                attSize = params.getBytes("att_data").length;
                outputStream.write(params.getBytes("att_data"));
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        }

        // The metadata records the raw, uncompressed length (0 when att_data is absent); downLoad
        // and getInfo sum these values, so they report the original size even when the parts are
        // gzipped.
        FileDto fileDto = new FileDto(atttShortName, params.existsAndNotNull("att_data") ? params.getBytes("att_data").length : 0);
        // A part uploaded again under the same seq replaces the earlier entry in its original place.
        boolean replaced = false;
        for (int index = 0; index < metaData.getFiles().size(); index++) {
            if (atttShortName.equals(metaData.getFiles().get(index).getName())) {
                metaData.getFiles().set(index, fileDto);
                replaced = true;
                break;
            }
        }
        // A new seq is appended, so parts follow first-upload order, not numeric order: uploading
        // seq 2 and then seq 1 lists 2.dat before 1.dat, and downLoad streams them in that order.
        if (!replaced) {
            metaData.getFiles().add(fileDto);
        }
        // 自动提交的话
        if (params.exists("auto_commit") && "y".equals(params.getString("auto_commit"))) {
            // Without auto_commit the flag stays as loaded, so a directory committed earlier stays
            // "y" after a later upload.
            metaData.setValid("y");
        }
        // The metadata is written only after the part file has been written, so a failed part
        // write leaves the earlier metadata untouched.
        saveMetaData(metaFileName, metaData);

        result.setString("att_table_name", params.getString("att_table_name"));
        result.setString("att_code", params.getString("att_code"));
        result.setString("att_st_type", params.getString("att_st_type"));
        result.setString("compress_flg", params.getString("compress_flg"));
        result.setString("att_spec", attSpec);
        // 存储的附件大小，不是原始文件大小
        result.setLong("att_size", attSize);

        // mime_type is echoed only when the caller sent it.
        if (params.exists("mime_type")) {
            result.setString("mime_type", params.getString("mime_type"));
        }
        return result;
    }

    /**
     * Streams the whole attachment, all parts in metadata order, to the response; the directory,
     * the metadata and every part are checked before the output stream is obtained, so a missing
     * part fails before any bytes are sent.
     */
    @Override
    public void downLoad(final DataRow params, final HttpServletResponse response) {
        // 获取信息
        DataRow attRow = getAttRow(params);
        // 获取附件的基本目录
        String baseDir = checkAndGetAttBasePath(params);
        if (StringUtils.isEmpty(baseDir)) {
            throw new SystemException(messageHelper.get("common.att.base.path.empty"));
        }
        // 附件的存储路径
        String attSpec = attRow.getString("att_spec");
        String attDir = resolveAttDir(baseDir, attSpec);
        File fileAttDir = new File(attDir);
        if (!fileAttDir.exists()) {
            throw new SystemException(messageHelper.getAsFormat("common.att.path.not.exists", attDir));
        }

        // 读取元数据信息
        String metaFileName = attDir + File.separator + META_DATA_FILE_NAME;
        File metaFile = new File(metaFileName);
        if (!metaFile.exists()) {
            throw new SystemException(messageHelper.getAsFormat("common.att.file.not.exists", metaFile));
        }

        // A metadata file that exists but is empty reads as an empty list, so a download then
        // sends zero bytes.
        FileMetaData metaData = getMetaData(metaFileName);

        // 计算大小
        long totalSize = 0;
        // The sum uses the recorded raw sizes; because compressed parts are decompressed while
        // streaming, this total matches the number of bytes actually written.
        for (FileDto fileDto : metaData.getFiles()) {
            totalSize += fileDto.getSize();

            String fileName = attDir + File.separator + fileDto.getName();
            File file = new File(fileName);
            if (!file.exists()) {
                throw new SystemException(messageHelper.getAsFormat("common.att.file.not.exists", fileName));
            }
        }

        // 返回信息
        try {
            OutputStream oStream = response.getOutputStream();

            // The attachment name and the raw total go to the header helper before any body bytes
            // are written.
            checkHelper.setDownLoadResponseHeader(response, attRow.getString("att_name"), totalSize);

            for (FileDto fileDto : metaData.getFiles()) {
                String fileName = attDir + File.separator + fileDto.getName();

                // The row's compress_flg decides the decoding for every part of the attachment.
                if ("z".equals(attRow.getString("compress_flg"))) {
                    try (GZIPInputStream inputStream = new GZIPInputStream(new FileInputStream(fileName))) {
                        // 1 MiB copy buffer; read returns -1 at end of stream, which ends the
                        // loop.
                        byte[] buffer = new byte[1024 * 1024 * 1];
                        int readCount = 0;

                        while ((readCount = inputStream.read(buffer)) > 0) {
                            oStream.write(buffer, 0, readCount);
                        }
                    }
                } else {
                    try (FileInputStream inputStream = new FileInputStream(fileName)) {
                        byte[] buffer = new byte[1024 * 1024 * 1];
                        int readCount = 0;

                        while ((readCount = inputStream.read(buffer)) > 0) {
                            oStream.write(buffer, 0, readCount);
                        }
                    }
                }
            }
            // Flushes but does not close the response stream, leaving that to the container.
            oStream.flush();
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Returns one part's raw bytes, or with fetch_all_data "y" all parts joined in list order, in
     * att_data; next_seq lets a caller page through the parts one call at a time.
     */
    @Override
    public DataRow getData(final DataRow params) {
        DataRow result = DataRowImpl.create();
        // 获取信息
        DataRow attRow = getAttRow(params);
        // 获取附件的基本目录
        String baseDir = checkAndGetAttBasePath(params);
        if (StringUtils.isEmpty(baseDir)) {
            throw new SystemException(messageHelper.get("common.att.base.path.empty"));
        }
        // 附件的存储路径
        String attSpec = attRow.getString("att_spec");
        String attDir = resolveAttDir(baseDir, attSpec);
        File fileAttDir = new File(attDir);
        if (!fileAttDir.exists()) {
            throw new SystemException(messageHelper.getAsFormat("common.att.path.not.exists", attDir));
        }

        // 读取元数据信息
        String metaFileName = attDir + File.separator + META_DATA_FILE_NAME;
        File metaFile = new File(metaFileName);
        if (!metaFile.exists()) {
            throw new SystemException(messageHelper.getAsFormat("common.att.file.not.exists", metaFile));
        }

        // Like downLoad, this fails if any listed part file is missing, even when only one part is
        // requested.
        FileMetaData metaData = getMetaData(metaFileName);

        // 计算大小
        long rawTotalSize = 0;
        for (FileDto fileDto : metaData.getFiles()) {
            rawTotalSize += fileDto.getSize();

            String fileName = attDir + File.separator + fileDto.getName();
            File file = new File(fileName);
            if (!file.exists()) {
                throw new SystemException(messageHelper.getAsFormat("common.att.file.not.exists", fileName));
            }
        }

        // Part names include ".dat", so seq here is a file name: with parts [1.dat, 2.dat] and no
        // seq it becomes "1.dat", the call returns that part plus next_seq "2.dat", and passing
        // "2.dat" back returns the last part with no next_seq.
        if (params.notExistsOrIsEmpty("seq") && metaData.getFiles().size() > 0) {
            params.setString("seq", metaData.getFiles().get(0).getName());
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // Any value other than "y" selects single-part mode.
        if (!"y".equals(params.getString("fetch_all_data"))) {
            FileDto fileDto = null;
            for (int index = 0; index < metaData.getFiles().size(); index++) {
                if (params.getString("seq").equals(metaData.getFiles().get(index).getName())) {
                    fileDto = metaData.getFiles().get(index);

                    // next_seq is set only when a later entry exists, so its absence marks the
                    // last part.
                    if (index + 1 < metaData.getFiles().size()) {
                        result.setString("next_seq", metaData.getFiles().get(index + 1).getName());
                    }

                    break;
                }
            }

            // 返回信息
            try {
                // A seq that matches no entry leaves fileDto null and returns an empty att_data
                // array rather than an error.
                if (fileDto != null) {
                    String fileName = attDir + File.separator + fileDto.getName();
                    if ("z".equals(attRow.getString("compress_flg"))) {
                        try (GZIPInputStream inputStream = new GZIPInputStream(new FileInputStream(fileName))) {
                            byte[] buffer = new byte[1024 * 1024 * 1];
                            int readCount = 0;

                            while ((readCount = inputStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        try (FileInputStream inputStream = new FileInputStream(fileName)) {
                            byte[] buffer = new byte[1024 * 1024 * 1];
                            int readCount = 0;

                            while ((readCount = inputStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, readCount);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        } else {
            // 返回信息
            try {
                // All parts are gathered in memory, so the result size equals the attachment's
                // full raw size.
                for (FileDto fileDto : metaData.getFiles()) {
                    String fileName = attDir + File.separator + fileDto.getName();
                    if ("z".equals(attRow.getString("compress_flg"))) {
                        try (GZIPInputStream inputStream = new GZIPInputStream(new FileInputStream(fileName))) {
                            byte[] buffer = new byte[1024 * 1024 * 1];
                            int readCount = 0;

                            while ((readCount = inputStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        try (FileInputStream inputStream = new FileInputStream(fileName)) {
                            byte[] buffer = new byte[1024 * 1024 * 1];
                            int readCount = 0;

                            while ((readCount = inputStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, readCount);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        }

        // att_table_name comes from params while the other fields come from the looked-up row.
        result.setString("att_table_name", params.getString("att_table_name"));
        result.setString("att_code", attRow.getString("att_code"));
        result.setString("att_name", attRow.getString("att_name"));
        // Rows built from caller fields in getAttRow carry no updated_date, so it appears only
        // when the table was queried.
        if (attRow.exists("updated_date")) {
            result.setDate("updated_date", attRow.getDate("updated_date"));
        }

        result.setBytes("att_data", outStream.toByteArray());

        return result;
    }

    /**
     * 查询附件信息，并根据元数据计算附件的原始大小
     */
    @Override
    public DataRow getInfo(final DataRow params) {
        // The table name is one of four fixed names from checkAndGetAttTableName, and att_code is
        // bound as a named parameter.
        String sql = String.format("select * from %s where att_code=:att_code", checkAndGetAttTableName(params));
        DataRow result = masterDaoHelper.selectOne(sql, params);
        // With no table row, the code, type and spec from params are used, so sizes can still be
        // reported for files not yet recorded in the table.
        if (result == null) {
            result = new DataRowImpl();
            result.setString("att_code", params.getString("att_code"));
            result.setString("att_st_type", params.getString("att_st_type"));
            result.setString("att_spec", params.getString("att_spec"));
        }

        // Raw sizes are summed as int and returned as a long.
        int attRawSize = 0;

        // 获取附件的基本目录
        String baseDir = checkAndGetAttBasePath(params);
        if (StringUtils.isEmpty(baseDir)) {
            throw new SystemException(messageHelper.get("common.att.base.path.empty"));
        }

        // 附件的存储路径
        String attSpec = result.getString("att_spec");
        String attDir = resolveAttDir(baseDir, attSpec);

        // 读取元数据信息
        String metaFileName = attDir + File.separator + META_DATA_FILE_NAME;
        File metaFile = new File(metaFileName);
        // Missing metadata gives an att_raw_size of 0 instead of an error, unlike downLoad and
        // getData.
        if (metaFile.exists()) {
            FileMetaData fileMetaData = getMetaData(metaFileName);
            if (fileMetaData.getFiles() != null) {
                for (FileDto fileDto : fileMetaData.files) {
                    attRawSize += fileDto.getSize();
                }
            }
        }

        result.setLong("att_raw_size", attRawSize);

        return result;
    }

    @Override
    public DataRow delete(final DataRow params) {
        DataRow attRow = null;
        if (params.existsAndNotEmpty("att_spec")) {
            attRow = DataRowImpl.create();
            attRow.setString("att_code", params.getString("att_code"));
            attRow.setString("att_spec", params.getString("att_spec"));
        } else {
            String sql = String.format("select att_code,att_spec from %s\nwhere att_code=:att_code", checkAndGetAttTableName(params));
            attRow = masterDaoHelper.selectOne(sql, params);
            if (attRow == null) {
                throw new SystemException(checkHelper.getColumnUndefinedMsg(params, "att_code"));
            }
        }

        if (attRow != null) {
            // 获取附件的基本目录
            String baseDir = checkAndGetAttBasePath(params);
            if (StringUtils.isEmpty(baseDir)) {
                throw new SystemException(messageHelper.get("common.att.base.path.empty"));
            }

            // 附件的存储路径
            String attSpec = attRow.getString("att_spec");
            String attDir = resolveAttDir(baseDir, attSpec);
            File fileAttDir = new File(attDir);
            // File.delete on a directory succeeds only when it is empty, so a directory that still
            // has subdirectories, or files whose delete failed, stays in place without an error.
            if (fileAttDir.exists()) {
                // 只删除指定文件夹下的文件，不删除子目录
                String[] files = fileAttDir.list();
                if (files != null) {
                    for (String fn : files) {
                        File file = new File(attDir + File.separator + fn);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                // 尝试删除目录
                fileAttDir.delete();
            }
        }

        // Always returns an empty row; the file results are not reported.
        return new DataRowImpl();
    }

    @Override
    public DataRow commit(final DataRow params) {
        DataRow attRow = null;
        if (params.existsAndNotEmpty("att_spec")) {
            attRow = DataRowImpl.create();
            attRow.setString("att_code", params.getString("att_code"));
            attRow.setString("att_spec", params.getString("att_spec"));
        } else {
            String sql = String.format("select att_code,att_spec from %s\nwhere att_code=:att_code", checkAndGetAttTableName(params));
            attRow = masterDaoHelper.selectOne(sql, params);
            if (attRow == null) {
                throw new SystemException(checkHelper.getColumnUndefinedMsg(params, "att_code"));
            }
        }

        if (attRow != null) {
            // 获取附件的基本目录
            String baseDir = checkAndGetAttBasePath(params);
            if (StringUtils.isEmpty(baseDir)) {
                throw new SystemException(messageHelper.get("common.att.base.path.empty"));
            }

            // 附件的存储路径
            String attSpec = attRow.getString("att_spec");

            // The same path check as upload applies, so a spec outside the base directory throws
            // before any file is touched.
            String attDir = resolveAttDir(baseDir, attSpec);

            String metaFileName = attDir + File.separator + META_DATA_FILE_NAME;
            File metaFile = new File(metaFileName);
            if (metaFile.exists()) {
                try {
                    // Reading and rewriting the whole file keeps the part list unchanged and
                    // changes only the flag.
                    FileMetaData fileMetaData = getMetaData(metaFileName);
                    fileMetaData.setValid("y");
                    saveMetaData(metaFileName, fileMetaData);
                } catch (Exception e) {
                    throw new SystemException(e.getMessage(), e);
                }
            }
        }

        return new DataRowImpl();
    }

    /**
     * Builds the row that download and getData use, either from caller fields or from the table.
     */
    private DataRow getAttRow(final DataRow params) {
        DataRow attRow = null;
        // 调用方已提供附件名称、压缩标志和规格时，不再查询表
        if (params.existsAndNotEmpty("att_name") && params.existsAndNotEmpty("compress_flg") && params.existsAndNotEmpty("att_spec")) {
            attRow = DataRowImpl.create();
            attRow.setString("att_code", params.getString("att_code"));
            attRow.setString("att_name", params.getString("att_name"));
            attRow.setString("compress_flg", params.getString("compress_flg"));
            attRow.setString("att_spec", params.getString("att_spec"));
        } else {
            String sql = String.format("select att_code,att_name,att_st_type,compress_flg,att_spec,updated_date from %s\nwhere att_code=:att_code", checkAndGetAttTableName(params));
            attRow = masterDaoHelper.selectOne(sql, params);
            if (attRow == null) {
                throw new SystemException(checkHelper.getColumnUndefinedMsg(params, "att_code"));
            }
            // A caller-supplied att_name replaces the stored name in the queried row.
            if (params.existsAndNotEmpty("att_name")) {
                attRow.setString("att_name", params.getString("att_name"));
            }
        }
        return attRow;
    }

    /**
     * Only four fixed values are accepted, and each maps to a constant table name; anything else,
     * including null, throws sys.msg.0306, so only these constants reach the SQL format strings.
     */
    private String checkAndGetAttTableName(final DataRow params) {
        String attTableName = params.getString("att_table_name");
        if ("ims".equals(attTableName)) {
            return "ims_atts";
        } else if ("ims_iot".equals(attTableName)) {
            return "ims_iot_atts";
        } else if ("ims_mes".equals(attTableName)) {
            return "ims_mes_atts";
        } else if ("ims_im".equals(attTableName)) {
            return "ims_im_atts";
        }
        throw new SystemException(messageHelper.getAsFormat("sys.msg.0306", attTableName));
    }

    /**
     * Uses the same four keys as checkAndGetAttTableName, so adding a table means updating both
     * methods.
     */
    private String checkAndGetAttBasePath(final DataRow params) {
        String attTableName = params.getString("att_table_name");
        if ("ims".equals(attTableName)) {
            return paramHelper.getString("param_att_base_path");
        } else if ("ims_iot".equals(attTableName)) {
            return paramHelper.getString("param_iot_att_base_path");
        } else if ("ims_mes".equals(attTableName)) {
            return paramHelper.getString("param_mes_att_base_path");
        } else if ("ims_im".equals(attTableName)) {
            return paramHelper.getString("param_im_att_base_path");
        }
        throw new SystemException(messageHelper.getAsFormat("sys.msg.0306", attTableName));
    }

    /**
     * Both paths are normalized before comparing: with base /data/att, the spec "ims/../../etc"
     * becomes /etc and is rejected, and "" or "." resolves to the base itself and is rejected too,
     * so delete can never empty the base directory.
     */
    private String resolveAttDir(final String baseDir, final String attSpec) {
        String attDir = baseDir + File.separator + attSpec.replace("/", File.separator);
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path dir = Paths.get(attDir).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data/attx does not count as inside
        // /data/att.
        if (!dir.startsWith(base) || dir.equals(base)) {
            throw new SystemException(messageHelper.getAsFormat("common.att.path.not.exists", attSpec));
        }
        return attDir;
    }

    /**
     * The file's normalized parent must be the directory itself, so a name such as "../x.dat" or
     * "a/b.dat" is rejected.
     */
    private String resolveAttFile(final String attDir, final String name) {
        String fileName = attDir + File.separator + name;
        Path dir = Paths.get(attDir).toAbsolutePath().normalize();
        Path file = Paths.get(fileName).toAbsolutePath().normalize();
        if (!dir.equals(file.getParent())) {
            throw new SystemException(messageHelper.getAsFormat("common.att.file.not.exists", name));
        }
        return fileName;
    }

    /**
     * An empty metadata file reads as a new FileMetaData with valid "n"; otherwise the JSON text
     * is mapped to the class.
     */
    private FileMetaData getMetaData(final String fileName) {
        try {
            String text = TextFileUtils.getText(fileName);
            if (StringUtils.isEmpty(text)) {
                return new FileMetaData();
            }
            return CoreUtils.jsonToObject(text, FileMetaData.class);
        } catch (IOException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Replaces the whole metadata file with the JSON of the given object.
     */
    private void saveMetaData(final String fileName, final FileMetaData metaData) {
        try {
            TextFileUtils.writeText(fileName, CoreUtils.objectToJson(metaData));
        } catch (IOException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * JSON-mapped contents of metadata.dat: a version string, the valid flag and the ordered part
     * list.
     */
    public static class FileMetaData {

        private String version = "1.0";

        /**
         * Stays "n" until commit runs or an upload sends auto_commit "y".
         */
        private String valid = "n";

        /**
         * List order is the order in which downLoad and getData return parts.
         */
        private List<FileDto> files = new ArrayList<>();

        public String getValid() {
            return valid;
        }

        public void setValid(final String valid) {
            this.valid = valid;
        }

        public List<FileDto> getFiles() {
            return files;
        }

        public void setFiles(final List<FileDto> files) {
            this.files = files;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(final String version) {
            this.version = version;
        }
    }

    /**
     * One part entry, holding the part's file name within the attachment directory and its raw
     * length in bytes.
     */
    public static class FileDto {

        private String name;

        /**
         * An int, so the raw size of each part is held as an int value.
         */
        private int size = 0;

        public FileDto() {
        }

        public FileDto(final String name, final int size) {
            this.name = name;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public int getSize() {
            return size;
        }

        public void setSize(final int size) {
            this.size = size;
        }
    }

}
