/*
 * Builds the inputs that a program parser expects and runs it without a server. context() wires
 * one message helper and a check helper into an AppBeanContext by reflection. context(schema,
 * rows) adds a master DAO helper over a seeded bs_dev_md_pos table. parser() injects the context
 * into a factory and asks it for the parser of a machine model code. parseFiles assembles the
 * request row, the current machine's parameters and attachments and the line's machine table, then
 * calls doParse. xlsx produces spreadsheet bytes for parsers that read Excel.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 程序解析测试的公共准备: 不启动服务, 经由解析工厂取得解析器, 按 SmtPgmAnalysisModel.doPgmAnalysis 的方式组装参数并解析一个程序文件
 */
public final class PgmTestSupport {

    private PgmTestSupport() {
    }

    /** 只带消息与参数检查辅助的上下文 (不连数据库) */
    public static AppBeanContext context() {
        AppBeanContext appBeanContext = new AppBeanContext();
        MessageHelper messageHelper = new LocalMessageHelperImpl();
        CheckHelper checkHelper = new CheckHelper();
        // The same MessageHelper instance goes into both the check helper and the context, so both
        // sides report through one helper.
        ReflectionTestUtils.setField(checkHelper, "messageHelper", messageHelper);
        ReflectionTestUtils.setField(appBeanContext, "messageHelper", messageHelper);
        ReflectionTestUtils.setField(appBeanContext, "checkHelper", checkHelper);
        return appBeanContext;
    }

    /** 读库的上下文: 测试类自己的 schema 中建机型站位表 bs_dev_md_pos, 行为 org_code, dmd_code, sub_code, pos_code, pos_seq, pos_type, track_num */
    public static AppBeanContext context(String schema, String... devMdPosRows) {
        TestDb db = new TestDb(schema);
        // The table also has is_mixed and remark columns, which the inserts below leave null.
        db.exec("create table bs_dev_md_pos (org_code varchar(128), dmd_code varchar(128), sub_code varchar(128), pos_code varchar(128),"
                + " pos_seq numeric(10), pos_type numeric(4), track_num numeric(10), is_mixed varchar(1), remark varchar(512))");
        for (String row : devMdPosRows) {
            // Each row string is pasted into the values list unchanged. It must therefore be
            // literal SQL in the listed column order with strings quoted, for example "'001',
            // 'MD1', '1', '1-01', 1, 1, 1".
            db.exec("insert into bs_dev_md_pos (org_code, dmd_code, sub_code, pos_code, pos_seq, pos_type, track_num) values (" + row + ")");
        }
        // The database-less context is built first and then given this schema's DAO helper. Its
        // message and check helpers are the same as those from context().
        AppBeanContext appBeanContext = context();
        ReflectionTestUtils.setField(appBeanContext, "masterDaoHelper", db.masterDaoHelper());
        return appBeanContext;
    }

    public static AbstractPgmAnalysis parser(AbstractProSchFactory factory, String smtModelPro, AppBeanContext appBeanContext) {
        // The factory receives its context only through this reflective set, so it must happen
        // before getPgmParser is called.
        ReflectionTestUtils.setField(factory, "appBeanContext", appBeanContext);
        AbstractPgmAnalysis parser = factory.getPgmParser(smtModelPro);
        // A null parser means the factory has no parser for this model code. Failing here names
        // the model instead of letting doParse hit a null.
        if (parser == null) {
            throw new IllegalStateException("no parser for " + smtModelPro);
        }
        return parser;
    }

    /** 机台行: dev_code, dev_seq, dmd_code, pro_ana_id */
    public static DataRow dev(String devCode, int devSeq, String proAnaId) {
        DataRow row = DataRowImpl.create();
        row.setString("dev_code", devCode);
        // dmd_code is always MD1, which matches the 'MD1' rows that callers seed through
        // context(schema, ...).
        row.setString("dmd_code", "MD1");
        row.setInt("dev_seq", devSeq);
        row.setString("pro_ana_id", proAnaId);
        return row;
    }

    public static ParserResult parse(AbstractProSchFactory factory, String smtModelPro, Map<String, String> proPrm, String file,
                              DataRow currentDev, DataRow... otherDevs) {
        // This text overload uses the database-less context. It encodes the file as UTF-8 bytes
        // under the single attachment name "pgm".
        return parse(factory, smtModelPro, context(), proPrm, file.getBytes(StandardCharsets.UTF_8), currentDev, otherDevs);
    }

    public static ParserResult parse(AbstractProSchFactory factory, String smtModelPro, AppBeanContext appBeanContext,
                                     Map<String, String> proPrm, byte[] file, DataRow currentDev, DataRow... otherDevs) {
        return parseFiles(factory, smtModelPro, appBeanContext, proPrm, Collections.singletonMap("pgm", file), currentDev, otherDevs);
    }

    /** 一台机台上传多个文件 (按给定顺序, 键为附件名) */
    public static ParserResult parseFiles(AbstractProSchFactory factory, String smtModelPro, AppBeanContext appBeanContext,
                                          Map<String, String> proPrm, Map<String, byte[]> files, DataRow currentDev, DataRow... otherDevs) {
        DataRow params = DataRowImpl.create();
        // These request values are fixed for every test: organisation 001, product P1, line L1 and
        // side 1, with bom_ver explicitly null.
        params.setString("org_code", "001");
        params.setString("prod_code", "P1");
        params.setString("pl_code", "L1");
        params.setInt("bom_side", 1);
        params.setString("bom_ver", null);
        DataRow proPrmRow = DataRowImpl.create();
        // smt_model_pro is always present in pro_prm, next to whatever keys the test passes, such
        // as device_map or encode_code.
        proPrmRow.setString("smt_model_pro", smtModelPro);
        proPrmRow.addMap(proPrm);
        DataTable attTable = new DataTable();
        // Attachments are added in the map's iteration order. Callers that need a set order must
        // pass an ordered map.
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            DataRow attRow = DataRowImpl.create();
            attRow.setString("att_name", file.getKey());
            attRow.setObject("att_data", file.getValue());
            attTable.add((DataRowImpl) attRow);
        }
        // Only the current machine gets parameters, attachments and the active-row flag "y". The
        // other machines are added exactly as passed.
        currentDev.setObject("pro_prm", proPrmRow);
        currentDev.setObject("att_table", attTable);
        currentDev.setString("is_active_row", "y");
        DataTable plDevTable = new DataTable();
        // The current machine is always first in the line table, followed by otherDevs in argument
        // order.
        plDevTable.add((DataRowImpl) currentDev);
        for (DataRow other : otherDevs) {
            plDevTable.add((DataRowImpl) other);
        }
        // The line table is stored in params and is also passed to doParse on its own.
        params.setObject("pl_dev_table", plDevTable);
        return parser(factory, smtModelPro, appBeanContext).doParse(params, plDevTable, currentDev);
    }

    /** 按二维数组生成 xlsx 文件 (第一个工作表), null 行不写入 */
    public static byte[] xlsx(String[][] cells) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // Rows are created at their array index, so a null entry leaves an empty gap instead
            // of shifting later rows up. Every cell is written as a string.
            for (int r = 0; r < cells.length; r++) {
                if (cells[r] == null) {
                    continue;
                }
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            // The bytes are written before the try block closes the workbook, and are returned
            // afterwards from the stream.
            workbook.write(out);
        }
        return out.toByteArray();
    }
}
