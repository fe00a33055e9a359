/*
 * Serves upgrade pack metadata and file contents from the ims_up_pack tables through
 * masterDaoHelper. getUpPackInfo looks up a pack either by its code or as the most recently
 * uploaded valid pack of a project type, and returns its fields or an empty row. getPackData finds
 * a file's att_code in ims_up_pack_dt and lists its chunks in ims_up_pack_data by seq. It then
 * loads chunk bytes one query at a time, gunzipping each chunk when compress_flg is "z". Depending
 * on fetch_all_data, it returns either one chunk plus the next seq for paging or all chunks
 * concatenated. Both methods write derived values back into the caller's params map.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class UpPackService extends BaseService {

    public DataRow getUpPackInfo(final DataRow params) {
        // up_project_type is checked first because both branches use it: as a filter below, or as
        // the expected type of a pack found by code.
        checkHelper.checkParams(params, "up_project_type", 3L);
        DataRow result = new DataRowImpl();
        DataRow selectRow = null;
        if (params.existsAndNotEmpty("up_pack_code")) {
            String sql = "select a.up_pack_code,a.up_pack_name,a.up_project_type,a.apk_version,b.info_data\n" +
                    "from ims_up_pack a\n" +
                    "join ims_up_pack_info b\n" +
                    "on a.up_pack_code = b.up_pack_code\n" +
                    "where a.up_pack_code=:up_pack_code";
            selectRow = masterDaoHelper.selectOne(sql, params);
            // A code that matches no joined pack and info row is reported as a BusinessException.
            if (selectRow == null) {
                throw new BusinessException(
                        checkHelper.getColumnUndefinedMsg(params, "up_pack_code"));
            }
            // If the stored project type differs from the requested one, the row and the expected
            // type are handed to checkHelper.checkStat.
            if (!(selectRow.getString("up_project_type").equals(
                    params.getString("up_project_type")))) {
                checkHelper.checkStat(selectRow,
                        "up_pack_code",
                        "up_project_type",
                        params.getString("up_project_type"));
            }
        } else {
            String sql = "select a.up_pack_code,a.up_pack_name,a.up_project_type,a.apk_version,b.info_data\n" +
                    "from ims_up_pack a\n" +
                    "join ims_up_pack_info b\n" +
                    "on a.up_pack_code = b.up_pack_code\n" +
                    "where a.is_valid=:is_valid and a.up_project_type=:up_project_type\n" +
                    "order by a.upload_date desc";
            // is_valid is written into the caller's params. The descending upload_date order puts
            // the newest valid pack of that type first.
            params.setString("is_valid", "y");
            selectRow = masterDaoHelper.selectOne(sql, params);
        }

        // The row is empty only when no valid pack of that type is found, because a missing code
        // has already thrown.
        if (selectRow != null) {
            result.setString("up_pack_code",
                    selectRow.getString("up_pack_code"));
            result.setString("up_pack_name",
                    selectRow.getString("up_pack_name"));
            result.setString("up_project_type",
                    selectRow.getString("up_project_type"));
            result.setString("apk_version",
                    selectRow.getString("apk_version"));
            result.setString("info_data",
                    selectRow.getString("info_data"));
        }
        return result;
    }

    public DataRow getPackData(final DataRow params) {
        checkHelper.checkParams(params, "up_pack_code", 3L);
        checkHelper.checkParams(params, "att_name", 3L);
        // Full mode is the default. Only the exact value "y" selects it, so any other value, for
        // example "n", returns a single chunk.
        if (params.notExists("fetch_all_data")) {
            params.setString("fetch_all_data", "y");
        }

        String dtSql = "select up_pack_code,att_code,file_name,compress_flg\n" +
                "from ims_up_pack_dt\n" +
                "where up_pack_code=:up_pack_code and file_name=:att_name\n";
        // att_name is matched against file_name within the given pack. No match raises a
        // SystemException.
        DataRow dtRow = masterDaoHelper.selectOne(dtSql, params);
        if (dtRow == null) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(params,
                    "up_pack_code",
                    "att_name"));
        }
        // compress_flg and att_code are copied into params so the chunk query below can bind
        // :att_code and the decompression check can read the flag.
        params.setString("compress_flg",
                dtRow.getString("compress_flg"));
        params.setString("att_code",
                dtRow.getString("att_code"));

        DataRow result = DataRowImpl.create();

        // Only chunk metadata is listed here, without att_data, so the byte content is loaded one
        // chunk per query later.
        String selectSql = "select att_code,seq,att_raw_size\n" +
                "from ims_up_pack_data a\n" +
                "where att_code=:att_code\n" +
                "order by seq";
        DataTable dataTable = masterDaoHelper.select(selectSql, params);
        if (dataTable.isEmpty()) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(params,
                    "att_code"));
        }
        // With no seq given, paging starts at the first chunk in seq order.
        if (params.notExistsOrIsEmpty("seq")) {
            params.setString("seq",
                    dataTable.get(0).getString("seq"));
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        if (!"y".equals(params.getString("fetch_all_data"))) {
            DataRow attDataRow = null;
            int index = 0;
            // Seq values are compared as strings. For chunks 1, 2, 3 and seq "2", the result gets
            // next_seq "3"; for seq "3", no next_seq is set, which marks the last chunk. If seq
            // matches no chunk, attDataRow stays null and att_data comes back empty.
            while (index < dataTable.size()) {
                if (!params.getString("seq").equals(
                        dataTable.get(index).getString("seq"))) {
                    index++;
                    continue;
                }
                attDataRow = dataTable.get(index);
                if (index + 1 < dataTable.size()) {
                    result.setString("next_seq",
                            dataTable.get(index + 1).getString("seq"));
                }
                break;
            }
            if (attDataRow != null) {
                String selectOneSql = "select att_code,seq,att_data from ims_up_pack_data\n" +
                        "where att_code=:att_code and seq=:seq";
                // attDataRow comes from the metadata query, so it carries the att_code and seq
                // this query binds.
                DataRow row2 = masterDaoHelper.selectOne(selectOneSql, attDataRow);
                try {
                    if (row2 != null) {
                        // Each chunk is an independent gzip stream, read through a 1 MiB buffer.
                        // Without "z", the stored bytes are copied as they are.
                        if ("z".equals(
                                params.getString("compress_flg"))) {
                            try (GZIPInputStream zipStream =
                                         new GZIPInputStream(
                                                 new ByteArrayInputStream(
                                                         row2.getBytes("att_data")))) {
                                byte[] buffer = new byte[1048576];
                                int readCount = 0;
                                while ((readCount = zipStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, readCount);
                                }
                            }
                        } else {
                            outStream.write(row2.getBytes("att_data"));
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a corrupt gzip stream, is rethrown as a
                    // SystemException.
                    throw new SystemException(e.getMessage(), e);
                }
            }
        } else {
            try {
                int index = 0;
                // Chunks are appended in seq order. Each one is decompressed separately, so the
                // output is the concatenation of the decompressed pieces.
                while (index < dataTable.size()) {
                    String selectOneSql = "select att_code,seq,att_data from ims_up_pack_data\n" +
                            "where att_code=:att_code and seq=:seq";
                    DataRow row2 = masterDaoHelper.selectOne(selectOneSql, dataTable.get(index));
                    if (row2 != null) {
                        if ("z".equals(
                                params.getString("compress_flg"))) {
                            try (GZIPInputStream zipStream =
                                         new GZIPInputStream(
                                                 new ByteArrayInputStream(
                                                         row2.getBytes("att_data")))) {
                                byte[] buffer = new byte[1048576];
                                int readCount = 0;
                                while ((readCount = zipStream.read(buffer)) > 0) {
                                    outStream.write(buffer, 0, readCount);
                                }
                            }
                        } else {
                            outStream.write(row2.getBytes("att_data"));
                        }
                    }
                    index++;
                }
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        }
        result.setString("att_code", params.getString("att_code"));
        result.setString("att_name", params.getString("att_name"));
        // att_code, att_name and att_data are always set; next_seq appears only in single-chunk
        // mode.
        result.setBytes("att_data", outStream.toByteArray());
        return result;
    }
}
