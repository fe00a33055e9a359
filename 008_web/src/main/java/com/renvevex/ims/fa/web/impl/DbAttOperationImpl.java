/*
 * Stores and reads attachments as numbered chunk rows in one of four per-module data tables. A
 * matching main table holds each attachment's name, compress flag and other attributes. The two
 * private check methods map att_table_name to a table name before any SQL is built, and an unknown
 * name stops the call. upLoad inserts one chunk per call, keyed by att_code and seq, and can gzip
 * it; the chunk stays invalid until auto_commit or commit sets is_valid to y. downLoad and getData
 * list a code's chunks by seq, fetch each chunk's bytes separately, and unzip them when the flag
 * from getAttRow is z.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AttOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据库附件操作实现.
 *
 */
public class DbAttOperationImpl implements AttOperation {
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private UuidHelper uuidHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;

    /**
     * 上传文件.
     * <pre>
     * <b>input:</b>
     *    att_data 以字节码的形式上传
     *    att_code 为空时会自动产生新的，不为空的均为同一附件
     *    seq     字节码的序号
     *    auto_commit: y/n  是否自动提交，如果不自动提交,则is_valid设为n(默认)
     *    compress_flg: n/z  附件压缩(z), 不压缩(n)
     *    mime_type     当mime_type设置时,返回该值，否则返回空
     * <b>output:</b>
     *    att_table_name 表名（ims/ims_mes/ims_iot/ims_im）
     *    att_code  上传后新增的编号。
     *    att_size: 存储大小，字节码大小（压缩后）
     *    compress_flg: n/z 是否压缩
     *    att_st_type  下载时的掩码
     *    att_spec 规格
     *    mime_type mime-type,未设定为空
     * </pre>
     *
     * @param params 参数
     * @return 返回上传文件的相关信息
     */
    @Override
    public DataRow upLoad(final DataRow params) {
        DataRow result = DataRowImpl.create();
        // A missing or empty att_code gets a fresh id from uuidHelper and is written back into
        // params. The result returns it, so the caller can send further chunks under the same
        // code.
        if (params.notExistsOrIsEmpty("att_code")) {
            params.setString("att_code", uuidHelper.next());
        }

        DataRow addRow = DataRowImpl.create();
        addRow.setString("att_code", params.getString("att_code"));
        addRow.setInt("seq", params.getInt("seq"));
        // Each chunk starts with is_valid n and stays that way until commit runs, unless
        // auto_commit is y below.
        addRow.setString("is_valid", "n");

        //压缩处理
        if ("z".equals(params.getString("compress_flg"))) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Closing the gzip stream at the end of try-with-resources writes the gzip trailer, so
            // byteStream holds complete data only after this block ends.
            try (GZIPOutputStream outputStream = new GZIPOutputStream(byteStream)) {
                outputStream.write(params.getBytes("att_data"));
            } catch (IOException e) {
                throw new SystemException(e.getMessage(), e);
            }
            addRow.setBytes("att_data", byteStream.toByteArray());
            result.setInt("att_size", addRow.getBytes("att_data").length);
        } else {
            addRow.setBytes("att_data", params.getBytes("att_data"));
            result.setInt("att_size", params.getBytes("att_data").length);
        }
        // att_raw_size always keeps the uncompressed length. downLoad sums it for the response
        // size, so it must match the bytes written after unzipping.
        addRow.setInt("att_raw_size", params.getBytes("att_data").length);

        if (params.exists("auto_commit") && "y".equals(params.getString("auto_commit"))) {
            addRow.setString("is_valid", "y");
        }

        // An unknown att_table_name throws here, before anything is inserted.
        String attDataTableName = this.checkAndGetDataTableName(params);
        this.masterDaoHelper.insertTable(attDataTableName, addRow);

        // The result echoes params: att_st_type and compress_flg are passed through unchecked, and
        // att_spec is always empty.
        result.setString("att_table_name", params.getString("att_table_name"));
        result.setString("att_code", params.getString("att_code"));

        result.setString("att_st_type", params.getString("att_st_type"));
        result.setString("compress_flg", params.getString("compress_flg"));
        result.setString("att_spec", "");
        if (params.exists("mime_type")) {
            result.setString("mime_type", params.getString("mime_type"));
        }
        return result;
    }

    /**
     * 下载文件
     * <p>
     * <b>input:</b>
     * att_table_name, att_code
     * <p>
     * <b>return:</b>
     * 无
     *
     * @param params   参数
     * @param response 通过response直接输出下载文件
     */
    @Override
    public void downLoad(final DataRow params, final HttpServletResponse response) {
        long totalSize;
        // attRow supplies att_name for the response header and the compress flag for every chunk.
        // It comes from params when both are given, otherwise from the main table.
        DataRow attRow = getAttRow(params);
        //针对大附件，进行分块处理
        String selectSql = String.format("select att_code,att_raw_size,seq from %s\nwhere att_code = :att_code\norder by seq", this.checkAndGetDataTableName(params));
        // Only codes, seqs and sizes are listed here, ordered by seq. Each chunk's bytes are
        // fetched one at a time in the loop below, so only one stored chunk is held at once.
        DataTable dataTable = this.masterDaoHelper.select(selectSql, attRow);
        // No chunk rows for the code throws, even if the main row exists.
        if (dataTable.isEmpty()) {
            throw new SystemException(this.checkHelper.getColumnUndefinedMsg(attRow, "att_code"));
        }
        //增加下载总长度
        totalSize = 0;
        // The sum is kept as a long. For example, three chunks of 1,000,000 raw bytes give
        // 3,000,000 for the header.
        for (int index = 0; index < dataTable.size(); index++) {
            totalSize = totalSize + (long) dataTable.get(index).getInt("att_raw_size");
        }
        try {
            OutputStream oStream = response.getOutputStream();
            // Headers are set before the first write, since a servlet response cannot change its
            // headers once output has been committed.
            this.checkHelper.setDownLoadResponseHeader(response, attRow.getString("att_name"), totalSize);
            for (int index = 0; index < dataTable.size(); index++) {
                String selectOneSql = String.format("select att_code,seq,att_data from %s\nwhere att_code=:att_code and seq=:seq", this.checkAndGetDataTableName(params));
                // The listing row, which holds att_code and seq, is reused as the bind parameters.
                // A chunk removed between the two queries returns null and is skipped.
                DataRow row = this.masterDaoHelper.selectOne(selectOneSql, dataTable.get(index));
                if (row != null) {
                    if ("z".equals(attRow.getString("compress_flg"))) {
                        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(row.getBytes("att_data")))) {
                            // Unzipped data is copied through a 1,048,576-byte buffer. read
                            // returns -1 at end of stream, which ends the loop.
                            byte[] buffer = new byte[1 << 20];
                            int readCount = 0;
                            while ((readCount = zipStream.read(buffer)) > 0) {
                                oStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        oStream.write(row.getBytes("att_data"));
                    }
                }
            }
            oStream.flush();
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取附件的内容
     * <p>
     * <b>input:</b>
     * att_table_name, att_code, ?seq(为空默认为第一个), ?fetch_all_data (是否为全部明细，y/n,未设定默认为n)
     * <p>
     * <b>output:</b>
     * att_data,updated_date 如果att_data为空，则表示已经没有附件数据
     * next_seq 当前获得的seq的下一个seq,没有为空
     *
     * @param params 参数
     * @return 返回附件数据
     */
    @Override
    public DataRow getData(final DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow attRow = getAttRow(params);
        //针对大附件，进行分块处理
        String selectSql = String.format("select att_code,att_raw_size,seq from %s\nwhere att_code=:att_code\norder by seq", this.checkAndGetDataTableName(params));
        DataTable dataTable = this.masterDaoHelper.select(selectSql, attRow);
        if (dataTable.isEmpty()) {
            throw new SystemException(this.checkHelper.getColumnUndefinedMsg(attRow, "att_code"));
        }
        // The default seq is the first row of the ordered listing, which is the lowest seq.
        if (params.notExistsOrIsEmpty("seq")) {
            params.setString("seq", dataTable.get(0).getString("seq"));
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // Any value other than y returns a single chunk; y joins all chunks into one array.
        if (!"y".equals(params.getString("fetch_all_data"))) {
            DataRow attDataRow = null;
            for (int index = 0; index < dataTable.size(); index++) {
                // seq is compared as text with each listed chunk. With seqs 1, 2, 3, asking for 2
                // returns chunk 2 and next_seq 3. Asking for 3 returns no next_seq, which marks
                // the last chunk. An unlisted seq matches nothing, so att_data comes back empty.
                if (!params.getString("seq").equals(dataTable.get(index).getString("seq"))) {
                    continue;
                }
                attDataRow = dataTable.get(index);
                if (index + 1 < dataTable.size()) {
                    //下一个的seq
                    result.setString("next_seq", dataTable.get(index + 1).getString("seq"));
                }
                break;
            }
            if (attDataRow != null) {
                String selectOneSql = String.format("select att_code,seq,att_data from %s\nwhere att_code=:att_code and seq=:seq", this.checkAndGetDataTableName(params));
                DataRow row = this.masterDaoHelper.selectOne(selectOneSql, attDataRow);
                try {
                    if (row != null) {
                        if ("z".equals(attRow.getString("compress_flg"))) {
                            try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(row.getBytes("att_data")))) {
                                byte[] buffer = new byte[1 << 20];
                                int readCount = 0;
                                while ((readCount = zipStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, readCount);
                                }
                            }
                        } else {
                            outStream.write(row.getBytes("att_data"));
                        }
                    }
                } catch (Exception e) {
                    throw new SystemException(e.getMessage(), e);
                }
            }
        } else {
            try {
                // Every chunk is appended to outStream in seq order, so the whole attachment is
                // held in memory before it is returned.
                for (int index = 0; index < dataTable.size(); index++) {
                    String selectOneSql = String.format("select att_code,seq,att_data from %s\nwhere att_code=:att_code and seq=:seq", this.checkAndGetDataTableName(params));
                    DataRow row = this.masterDaoHelper.selectOne(selectOneSql, dataTable.get(index));
                    if (row != null) {
                        if ("z".equals(attRow.getString("compress_flg"))) {
                            try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(row.getBytes("att_data")))) {
                                byte[] buffer = new byte[1 << 20];
                                int readCount = 0;
                                while ((readCount = zipStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, readCount);
                                }
                            }
                        } else {
                            outStream.write(row.getBytes("att_data"));
                        }
                    }
                }
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        }

        result.setString("att_table_name", params.getString("att_table_name"));
        result.setString("att_code", attRow.getString("att_code"));
        result.setString("att_name", attRow.getString("att_name"));
        // updated_date exists only when attRow came from the main-table query in getAttRow.
        if (attRow.exists("updated_date")) {
            result.setDate("updated_date", attRow.getDate("updated_date"));
        }
        //返回附件数据,作为字节码
        result.setBytes("att_data", outStream.toByteArray());

        return result;
    }

    /**
     * 获取附件的属性
     * <p>
     * <b>input:</b>
     * att_table_name, att_code
     * <p>
     * <b>output:</b>
     * att_table_name, att_code,att_name,att_raw_size,att_st_type,att_spec(为规格),compress_flg,updated_by,updated_date
     *
     * @param params 参数
     * @return 返回附件属性
     */
    @Override
    public DataRow getInfo(final DataRow params) {

        // Reads every main-table column. If there is no main row, a stub holding only att_code and
        // att_st_type from params is returned instead.
        String sql = String.format("select * from %s where att_code=:att_code", this.checkAndGetAttTableName(params));
        DataRow result = this.masterDaoHelper.selectOne(sql, params);
        if (result == null) {
            result = new DataRowImpl();
            result.setString("att_code", params.getString("att_code"));
            result.setString("att_st_type", params.getString("att_st_type"));
        }
        // att_raw_size is the sum over all chunks of this code, and it replaces any value taken
        // from the main row.
        String sumSql = String.format("select sum(att_raw_size) as att_raw_size from %s where att_code=:att_code", this.checkAndGetDataTableName(params));
        DataRow sumRow = this.masterDaoHelper.selectOne(sumSql, params);
        result.setLong("att_raw_size", sumRow.getLong("att_raw_size"));
        return result;
    }

    /**
     * 删除附件
     * <p>
     * <b>input:</b>
     * att_table_name, att_code
     * <p>
     * <b>return:</b>
     * 无
     *
     * @param params 参数
     */
    @Override
    public DataRow delete(final DataRow params) {
        // Only the chunk rows in the data table are deleted here; the main table is not touched.
        String sql = String.format("delete from %s\nwhere att_code=:att_code", this.checkAndGetDataTableName(params));
        this.masterDaoHelper.update(sql, params);
        return DataRowImpl.create();
    }

    /**
     * 提交附件（使其生效），在attDataTable中的is_valid设为y
     * <p>
     * <b>input:</b>
     * att_table_name, att_code
     * <p>
     * <b>return:</b>
     * 无
     *
     * @param params 参数
     */
    @Override
    public DataRow commit(final DataRow params) {
        String sql = String.format("update %s set is_valid=:is_valid\nwhere att_code=:att_code", this.checkAndGetDataTableName(params));
        // is_valid is put into params so the named parameter can bind, which also adds the key to
        // the caller's row. One statement makes every chunk of the att_code valid.
        params.setString("is_valid", "y");
        this.masterDaoHelper.update(sql, params);
        return DataRowImpl.create();
    }

    /**
     * 主表（attTable）存在的前提下，若存在att_name和compress_flg,则返回相应的值
     *
     * @param params 参数
     * @return 返回DataRow
     */
    private DataRow getAttRow(final DataRow params) {
        DataRow attRow = null;
        // When the caller supplies both att_name and compress_flg, the main table is not read. The
        // row then holds only att_code, att_name and compress_flg, and a code with no main row is
        // not detected here.
        if (params.existsAndNotEmpty("att_name") && params.existsAndNotEmpty("compress_flg")) {
            attRow = DataRowImpl.create();
            attRow.setString("att_code", params.getString("att_code"));
            attRow.setString("att_name", params.getString("att_name"));
            attRow.setString("compress_flg", params.getString("compress_flg"));
        } else {
            String sql = String.format("select att_code,att_name,att_st_type,compress_flg,att_spec,updated_date\nfrom %s\nwhere att_code=:att_code", this.checkAndGetAttTableName(params));
            attRow = this.masterDaoHelper.selectOne(sql, params);
            // A missing main row throws with the undefined-column message for att_code.
            if (attRow == null) {
                throw new SystemException(this.checkHelper.getColumnUndefinedMsg(params, "att_code"));
            }
            // A non-empty att_name in params replaces the stored name, which downLoad then uses in
            // the response header.
            if (params.existsAndNotEmpty("att_name")) {
                attRow.setString("att_name", params.getString("att_name"));
            }
        }
        return attRow;
    }

    /**
     * 检查和获取数据表名
     *
     * @param params 参数
     * @return 返回表名
     */
    private String checkAndGetDataTableName(final DataRow params) {
        // The four accepted values map to fixed table names, so only these names reach the
        // formatted SQL. Any other value, null included, throws with message sys.msg.0306.
        String attTableName = params.getString("att_table_name");
        if ("ims".equals(attTableName)) {
            return "ims_atts_data";
        } else if ("ims_iot".equals(attTableName)) {
            return "ims_iot_atts_data";
        } else if ("ims_mes".equals(attTableName)) {
            return "ims_mes_atts_data";
        } else if ("ims_im".equals(attTableName)) {
            return "ims_im_atts_data";
        } else {
            throw new SystemException(this.messageHelper.getAsFormat("sys.msg.0306", attTableName));
        }
    }

    /**
     * 检查和获取数据的主表名
     *
     * @param params 参数
     * @return 返回表名
     */
    private String checkAndGetAttTableName(final DataRow params) {
        // Accepts the same four values as checkAndGetDataTableName but maps them to the main
        // tables, so the two lists must stay in step.
        String attTableName = params.getString("att_table_name");
        if ("ims".equals(attTableName)) {
            return "ims_atts";
        } else if ("ims_iot".equals(attTableName)) {
            return "ims_iot_atts";
        } else if ("ims_mes".equals(attTableName)) {
            return "ims_mes_atts";
        } else if ("ims_im".equals(attTableName)) {
            return "ims_im_atts";
        } else {
            throw new SystemException(this.messageHelper.getAsFormat("sys.msg.0306", attTableName));
        }
    }
}
