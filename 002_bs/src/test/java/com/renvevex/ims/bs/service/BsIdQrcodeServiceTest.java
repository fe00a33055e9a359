/*
 * Tests how a text QR code is split into named fields. setUp builds label-field header and detail
 * tables for type T that map relation keys 1, 2 and 3 to mtrl_code, remark and qty, then wires the
 * service. Each test calls rule to stub the QR rule that checkHelper returns for bs_id_qrcode,
 * then passes an '&'-separated string through params to either the lenient or the strict parse
 * method. rule must run before the service call, because the stub is the only place the service
 * gets its rule.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLbFieldRelDtTable;
import com.renvevex.ims.bs.dbinit.table.BsLbFieldRelHdTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 文本二维码解析: 按分隔符依次截取各段, 最后一段后面没有分隔符; 不校验的规则行不占段; 产生条码的段拼成 lpn
 */
class BsIdQrcodeServiceTest {

    private TestDb db;

    private BsIdQrcodeService service;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_id_qrcode");
        db.create(new BsLbFieldRelHdTable(), new BsLbFieldRelDtTable());
        db.insert("bs_lb_field_rel_hd", Map.of("lb_field_type_code", "T", "lb_field_cls", 2));
        // A rule row's field_rel refers to lb_field_rel_key here, so rule row '3' writes into qty.
        db.insert("bs_lb_field_rel_dt", Map.of("lb_field_type_code", "T", "lb_field_rel_key", 1, "field_name", "mtrl_code"));
        db.insert("bs_lb_field_rel_dt", Map.of("lb_field_type_code", "T", "lb_field_rel_key", 2, "field_name", "remark"));
        db.insert("bs_lb_field_rel_dt", Map.of("lb_field_type_code", "T", "lb_field_rel_key", 3, "field_name", "qty"));
        service = db.wire(new BsIdQrcodeService());
    }

    @Test
    void lenientParseKeepsTheLpnOfTheLastSegment() {
        // M1 fills mtrl_code. The second row maps to qty and is marked is_crt_lpn y, and the
        // lenient parse is expected to keep its text R9 as lpn even though R9 is not a number.
        rule("{'field_rel':'1','split_rel':'1','dtype_rel':'1','is_crt_lpn':'n'},"
                + "{'field_rel':'3','split_rel':'1','dtype_rel':'1','is_crt_lpn':'y'}");
        DataRow result = service.analysisLpnQrcodeDataForThird(params("M1&R9"));
        assertEquals("M1", result.getString("mtrl_code"));
        assertEquals("R9", result.getString("lpn"));
    }

    @Test
    void strictParseSkipsRowsNotToBeValidated() {
        rule("{'field_rel':'1','split_rel':'1','dtype_rel':'1','is_crt_lpn':'y'},"
                + "{'field_rel':'2','split_rel':'1','dtype_rel':'1','is_crt_lpn':'n','is_valid':'n'},"
                + "{'field_rel':'3','split_rel':'1','dtype_rel':'1','is_crt_lpn':'n'}");
        // There are three rule rows but only two segments. Row 2 has is_valid n and takes no
        // segment, so M1 goes to row 1 and becomes lpn, and 5 goes to row 3 as qty.
        DataRow result = service.analysisLpnQrcodeData(params("M1&5"));
        assertEquals("M1", result.getString("lpn"));
        assertEquals("5", result.getString("qty"));
    }

    private void rule(final String rows) {
        DataRow rule = DataRowImpl.create();
        rule.setInt("qrcode_type", 1);
        // The JSON is written with single quotes and then switched to double quotes, giving
        // {"data":[...]}.
        rule.setString("qrcode_data", ("{'data':[" + rows + "]}").replace('\'', '"'));
        // The stub matches any row and any long, so every bs_id_qrcode lookup returns this rule,
        // whatever qrcode_code holds.
        when(db.checkHelper.checkData(eq("bs_id_qrcode"), any(DataRow.class), anyLong())).thenReturn(rule);
    }

    private static DataRow params(final String qrcode) {
        DataRow params = DataRowImpl.create();
        // Q1 exists in no table; only the stub answers for it.
        params.setString("qrcode_code", "Q1");
        params.setString("lpn_qrcode", qrcode);
        return params;
    }
}
