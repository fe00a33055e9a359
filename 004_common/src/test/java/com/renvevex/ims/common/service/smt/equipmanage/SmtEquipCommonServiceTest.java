/*
 * Runs smtGwOffLineById of SmtEquipCommonService against TestDb tables for tools, tool models, the
 * work-order EAM row and logs. The service is wired to a real SmtSteelMeshOfflineService. Two
 * stencils of model MD1 sit on lines L1 and L2. The request names S1 by agw_code and also carries
 * S2 as bs_mtool_row. The test checks that S1 is taken off its line and that S2 stays exactly as
 * stored.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMtoolMdTable;
import com.renvevex.ims.bs.dbinit.table.BsMtoolTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SMT钢网下线: 下线的是 agw_code 指定的钢网, 请求中另带的工装行不会改动别的钢网
 */
class SmtEquipCommonServiceTest {

    @Test
    void gwOfflineTakesTheStencilNamedByAgwCode() {
        TestDb db = new TestDb("zt_c_smt_gw_offline");
        Table eam = new Table("mes_mo_eam", "工单EAM表");
        // mes_mo_eam keeps only the columns added here and is keyed by moeam_inc.
        eam.addColumn(new Column("moeam_inc", "moeam_inc", ColumnType.NUMERIC, 18, 0, false));
        for (String code : new String[] {"is_rel_mo", "tf_code", "un_rel_by"}) {
            eam.addColumn(new Column(code, code, ColumnType.STRING, 40, 0, true));
        }
        eam.addColumn(new Column("un_rel_date", "un_rel_date", ColumnType.DATE, 0, 0, true));
        eam.addIndex(new Index("pk_mes_mo_eam", IndexType.PRIMARY_KEY, new String[] {"moeam_inc"}));
        db.create(new BsMtoolTable(), new BsMtoolMdTable(), eam, new ImsLogTable(), new ImsLogDataTable());
        db.insert("bs_mtool_md", Map.of("org_code", "O1", "mmd_code", "MD1", "mmd_type", 2));
        // Both stencils start at loc_stat 2, each on its own line and step.
        db.insert("bs_mtool", Map.of("org_code", "O1", "mmd_code", "MD1", "mtool_code", "S1", "loc_stat", 2, "pl_code", "L1", "wp_code", "W1"));
        db.insert("bs_mtool", Map.of("org_code", "O1", "mmd_code", "MD1", "mtool_code", "S2", "loc_stat", 2, "pl_code", "L2", "wp_code", "W2"));
        db.insert("mes_mo_eam", Map.of("moeam_inc", 1, "is_rel_mo", "y"));
        // checkData on bs_mo matches only when the third argument is 5L. Any other value gets the
        // mock default null.
        when(db.checkHelper.checkData(eq("bs_mo"), any(DataRow.class), eq(5L))).thenReturn(DataRowImpl.create().setString("prod_code", "P1"));
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        // The offline service gets its own mocks for BsService and GrantHelper and takes its user
        // from requestHelper. The common service is then wired with this instance, so the call
        // runs the real offline code.
        SmtSteelMeshOfflineService offlineService = db.wire(new SmtSteelMeshOfflineService(), mock(BsService.class), mock(GrantHelper.class),
                requestHelper);
        SmtEquipCommonService service = db.wire(new SmtEquipCommonService(), offlineService);
        // dseam points at EAM row 1 on line L1, step W1, and setNull clears tf_code and un_rel_by.
        DataRow dseam = DataRowImpl.create().setLong("moeam_inc", 1).setString("is_rel_mo", "y").setString("pl_code", "L1")
                .setString("wp_code", "W1").setString("mo_code", "MO1").setNull("tf_code", "un_rel_by");
        // 请求另带了线别 L2 上钢网 S2 的工装行
        DataRow otherTool = DataRowImpl.create().setString("org_code", "O1").setString("mtool_code", "S2").setString("mmd_code", "MD1")
                .setInt("loc_stat", 2).setString("pl_code", "L2").setString("wp_code", "W2");
        DataRow params = DataRowImpl.create().setString("aorg_code", "O1").setString("agw_code", "S1");
        params.setObject("dseam", dseam);
        params.setObject("bs_mtool_row", otherTool);

        service.smtGwOffLineById(params);

        Map<String, Object> s1 = db.jdbc.queryForMap("select loc_stat, pl_code from bs_mtool where mtool_code = 'S1'", Collections.emptyMap());
        Map<String, Object> s2 = db.jdbc.queryForMap("select loc_stat, pl_code from bs_mtool where mtool_code = 'S2'", Collections.emptyMap());
        // S1 moves to loc_stat 1 and its pl_code is cleared. S2 keeps loc_stat 2 and line L2,
        // which shows that nothing from bs_mtool_row was applied to it.
        assertEquals(1, ((Number) s1.get("loc_stat")).intValue());
        assertEquals(null, s1.get("pl_code"));
        assertEquals(2, ((Number) s2.get("loc_stat")).intValue());
        assertEquals("L2", s2.get("pl_code"));
    }
}
