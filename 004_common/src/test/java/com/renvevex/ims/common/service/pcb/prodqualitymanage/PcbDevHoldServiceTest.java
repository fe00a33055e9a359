/*
 * Saves a device hold through pcbSaveDevHold and checks that the cause sent in the request reaches
 * the hold header row. The header and detail tables are built from Table definitions. The hold
 * code comes from a mocked BsService, and the current user comes from a mocked RequestHelper.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 设备保留: 保留单头记下保留原因
 */
class PcbDevHoldServiceTest {

    @Test
    void holdHeaderKeepsTheHoldCause() {
        TestDb db = new TestDb("zt_c_pcb_dev_hold");
        Table hd = new Table("pcb_hold_hd", "保留单");
        for (String code : new String[] {"org_code", "hold_code", "hold_src_code", "hold_cause"}) {
            // The third Column argument is false only for org_code and hold_code, the header key,
            // and true for every other column.
            hd.addColumn(new Column(code, ColumnDescDef.CODE, !"org_code".equals(code) && !"hold_code".equals(code)));
        }
        hd.addColumn(new Column("hold_type", ColumnDescDef.STAT));
        hd.addColumn(new Column("hold_src", ColumnDescDef.STAT));
        hd.addIndex(new Index("pk_pcb_hold_hd", IndexType.PRIMARY_KEY, new String[] {"org_code", "hold_code"}));
        Table dt = new Table("pcb_hold_dt", "保留单明细");
        for (String code : new String[] {"org_code", "hold_code", "dev_code", "is_hold", "hold_by", "hold_cause"}) {
            dt.addColumn(new Column(code, ColumnDescDef.CODE, !"org_code".equals(code) && !"hold_code".equals(code)));
        }
        // Detail rows are keyed by org, hold code and seq, with seq taking false as its third
        // argument.
        dt.addColumn(new Column("seq", ColumnDescDef.INT, false));
        dt.addColumn(new Column("hold_date", ColumnDescDef.DATE));
        dt.addIndex(new Index("pk_pcb_hold_dt", IndexType.PRIMARY_KEY, new String[] {"org_code", "hold_code", "seq"}));
        db.create(hd, dt);
        BsService bsService = mock(BsService.class);
        // Every createCode call returns H1, so the assertion can find the header by that code.
        when(bsService.createCode(any(DataRow.class))).thenReturn("H1");
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        PcbDevHoldService service = db.wire(new PcbDevHoldService(), bsService, requestHelper);
        List<Map<String, Object>> devList = new ArrayList<>();
        // One device, D1, marked is_hold y. The list holds plain maps, not DataRow objects.
        devList.add(Map.of("dev_code", "D1", "is_hold", "y"));
        // Request keys carry an a prefix. ahold_cause is the value expected on the header, and no
        // hold code is sent.
        DataRow params = DataRowImpl.create().setString("aorg_code", "O1").setString("ahold_cause", "cause1").setInt("ahold_src", 1);
        params.setObject("abs_dev_list", devList);

        service.pcbSaveDevHold(params);

        assertEquals("cause1", db.jdbc.getJdbcTemplate().queryForObject("select hold_cause from pcb_hold_hd where hold_code = 'H1'", String.class));
    }
}
