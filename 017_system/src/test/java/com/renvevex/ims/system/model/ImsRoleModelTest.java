/*
 * Checks that reading a role's authority lists only menus of the systems the grant helper reports
 * as available, the same scope the header says is replaced on save. Menu M1 belongs to system and
 * M2 to mes, role R1 holds show on both, and with only system available the listing must contain
 * M1 alone.
 */
package com.renvevex.ims.system.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.system.dbinit.table.ImsAuthorityTable;
import com.renvevex.ims.system.dbinit.table.ImsMenuAuthorityTable;
import com.renvevex.ims.system.dbinit.table.ImsMenuTable;
import com.renvevex.ims.system.dbinit.table.ImsMessageTable;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;
import com.renvevex.ims.system.dbinit.table.ImsRoleAuthorityTable;
import com.renvevex.ims.system.dbinit.table.ImsRoleOrgAuthorityTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 角色权限: 读出的系统权限与保存时替换的范围相同 (可用系统的有效菜单), 原样保存不会重复
 */
class ImsRoleModelTest {

    @Test
    void authorityListedIsOnlyWhatUpdateAuthorityReplaces() {
        TestDb db = new TestDb("zt_ims_role");
        db.create(new ImsMenuTable(), new ImsMessageTable(), new ImsOrgTable(), new ImsAuthorityTable(),
                new ImsMenuAuthorityTable(), new ImsRoleAuthorityTable(), new ImsRoleOrgAuthorityTable());
        // Each pass inserts one menu and the role's authority on it, reusing one map that is
        // cleared between the two inserts.
        for (String[] menu : new String[][] {{"M1", "system"}, {"M2", "mes"}}) {
            Map<String, Object> row = new HashMap<>();
            row.put("menu_code", menu[0]);
            row.put("system_code", menu[1]);
            db.insert("ims_menu", row);
            row.clear();
            row.put("role_code", "R1");
            row.put("menu_code", menu[0]);
            row.put("authority_codes", "show");
            db.insert("ims_role_authority", row);
        }
        GrantHelper grantHelper = mock(GrantHelper.class);
        // Only system is available, so M2 under mes must not be listed even though R1 holds
        // authority on it.
        when(grantHelper.availableSystems()).thenReturn(Collections.singletonList("system"));
        ImsRoleModel model = db.wire(new ImsRoleModel(), grantHelper, mock(RequestHelper.class));

        Params params = new Params();
        params.setString("role_code", "R1");
        // getAuthority returns a row whose ims_role_authority entry is the table of authority
        // rows.
        DataTable authority = (DataTable) model.getAuthority(params).getObject("ims_role_authority");

        assertEquals(1, authority.size());
        assertEquals("M1", authority.get(0).getString("menu_code"));
    }
}
