/*
 * Checks that receiving by box creates a new store confirmation header with is_sts set to n when
 * the material has no open header yet. The schema is built by hand: the receipt detail and
 * material tables by raw SQL, and the header and detail tables through Table definitions plus
 * extra header columns added by DDL. The code generator is mocked to return SC1 and the receipt
 * process strategy to return 2. Both mocks are wired into the service, the update runs, and is_sts
 * is read back from the header with code SC1.
 */
package com.renvevex.ims.common.service.wms.romanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * 按箱收货: 物料还没有未确认的入库确认单时, 新建的确认单头记为未送检 (is_sts n)
 */
class WmsRoByBoxServiceTest {

    @Test
    void firstBoxOfAMaterialOpensAConfirmationHeaderNotSentToInspection() {
        TestDb db = new TestDb("zt_h4_wms_ro_by_box");
        // wms_ro_mtrl_dt holds one detail row for RO1 and material M1 in org O1, which the update
        // works on; bs_mtrl is created but left empty.
        db.exec("create table wms_ro_mtrl_dt (org_code varchar(20), ro_code varchar(40), mtrl_code varchar(60), mtrl_ro_stat int,"
                        + " smqc_stat int, is_urgent varchar(1), store_code varchar(20))",
                "create table bs_mtrl (org_code varchar(20), mtrl_code varchar(60), mg_type int)",
                "insert into wms_ro_mtrl_dt values ('O1', 'RO1', 'M1', 1, 1, 'n', 'S1')");
        Table hd = new Table("wms_store_cfm_hd", "入库确认单");
        // The header columns added with the code type; is_sts is one of them, so the assertion can
        // read it as a string.
        for (String code : new String[]{"org_code", "scfm_code", "mtrl_code", "ro_code", "is_sts", "is_qc_scfm", "is_urgent", "is_scfm"}) {
            hd.addColumn(new Column(code, ColumnDescDef.CODE));
        }
        // The header columns added with the quantity type, scfm_type and scfm_class included, so
        // these hold numbers.
        for (String code : new String[]{"m_qty", "good_qty", "bad_qty", "scfm_type", "scfm_class"}) {
            hd.addColumn(new Column(code, ColumnDescDef.QTY));
        }
        // Both tables are created in one call; the detail table gets no columns added here.
        db.create(hd, new Table("wms_store_cfm_dt", "入库确认明细"));
        // Adds the remaining header columns by DDL: cl_code, the status user and date, the confirm
        // user and date, and src_scfm_code.
        db.exec("alter table wms_store_cfm_hd add cl_code varchar(40), add scfm_stat_by varchar(40), add scfm_stat_date timestamp,"
                + " add scfm_by varchar(40), add scfm_date timestamp, add src_scfm_code varchar(40)");
        BsService bsService = mock(BsService.class);
        // Every code request returns SC1, so the new header can be found by that code afterwards.
        when(bsService.createCode(any(DataRow.class))).thenReturn("SC1");
        WmsStrategyService strategyService = mock(WmsStrategyService.class);
        // Strategy 2 is returned for any arguments.
        when(strategyService.getRoProcessStrategy(any(), any(), any())).thenReturn(2);
        // db.wire injects the two mocks and the test database access into the service.
        WmsRoByBoxService service = db.wire(new WmsRoByBoxService(), bsService, strategyService);

        DataTable mtrlTable = new DataTable();
        mtrlTable.add(DataRowImpl.create().setString("mtrl_code", "M1"));
        // The params carry a received quantity of 10, a material list holding M1, an empty list of
        // LPN rows to update, and a receipt header that is not urgent with rosrc_type 1.
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("ro_code", "RO1").setString("mtrl_code", "M1")
                .setNumeric("lpn_qty", BigDecimal.TEN).setObject("wms_ro_mtrl_dt_table", mtrlTable)
                .setObject("update_wms_ro_lpn_dt", new ArrayList<DataRow>())
                .setObject("wms_ro_hd", DataRowImpl.create().setString("is_urgent", "n").setInt("rosrc_type", 1));
        service.updateWmsRoHdRoStatAndScfm(params);

        // is_sts is looked up by the generated code SC1.
        assertEquals("n", db.jdbc.getJdbcTemplate().queryForObject("select is_sts from wms_store_cfm_hd where scfm_code = 'SC1'", String.class));
    }
}
