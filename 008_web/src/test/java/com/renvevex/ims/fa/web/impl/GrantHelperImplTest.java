/*
 * Runs GrantHelperImpl against a real ims_auth_data table in a PostgreSQL test schema, with its
 * master JDBC template and a key-echoing message helper set by reflection. One test checks the
 * state of an empty table. The other inserts a row the helper cannot verify and shows that the
 * stored status changes only after reset(). assertRefused collects every grant query and expects
 * each one to deny.
 */
package com.renvevex.ims.fa.web.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.GrantStatus;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The licence check reads ims_auth_data (PostgreSQL test database, own schema) and refuses both
 * without data and with data it cannot verify.
 */
class GrantHelperImplTest {

    private NamedParameterJdbcTemplate jdbcTemplate;
    private GrantHelperImpl grantHelper;

    @BeforeEach
    void setUp() {
        // The table is created here, before each test, and both tests start by expecting
        // NO_AUTH_DATA.
        TestDb db = new TestDb("grant_helper_test");
        jdbcTemplate = db.jdbc;
        db.exec("create table ims_auth_data (auth_code varchar(50) primary key, auth_date timestamp not null,"
                + " auth_data text, is_valid varchar(1) not null default 'y', remark varchar(500))");

        MessageHelper messageHelper = mock(MessageHelper.class);
        // Returning the key unchanged lets getStatusMessage be compared with the message codes
        // sys.msg.0297 and sys.msg.0364.
        when(messageHelper.get(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
        grantHelper = new GrantHelperImpl();
        ReflectionTestUtils.setField(grantHelper, "masterJdbcTemplate", jdbcTemplate);
        ReflectionTestUtils.setField(grantHelper, "messageHelper", messageHelper);
    }

    @Test
    void refusesWithoutAuthData() {
        assertEquals(GrantStatus.NO_AUTH_DATA, grantHelper.getStatus());
        assertFalse(grantHelper.isOk());
        assertEquals("sys.msg.0297", grantHelper.getStatusMessage());
        assertRefused();
    }

    @Test
    void refusesAuthDataItCannotVerify() {
        assertEquals(GrantStatus.NO_AUTH_DATA, grantHelper.getStatus());
        // Only the three listed columns are set. is_valid takes its default 'y' and remark stays
        // null.
        jdbcTemplate.update("insert into ims_auth_data (auth_code, auth_date, auth_data) values ('a1', now(), :auth_data)",
                Collections.singletonMap("auth_data", "unverifiable auth data"));
        // the stored status holds until the auth data event resets it
        assertEquals(GrantStatus.NO_AUTH_DATA, grantHelper.getStatus());
        grantHelper.reset();

        // After reset the helper reports INVALID_AUTH_DATA for the inserted row, which shows the
        // status is worked out again from the table.
        assertEquals(GrantStatus.INVALID_AUTH_DATA, grantHelper.getStatus());
        assertFalse(grantHelper.isOk());
        assertEquals("sys.msg.0364", grantHelper.getStatusMessage());
        assertRefused();
        // new auth data is refused and nothing is stored
        assertThrows(SystemException.class, () -> grantHelper.persistence("other unverifiable auth data"));
        // The count is still 1, the row inserted above, so the refused persistence call wrote
        // nothing.
        assertEquals(1, jdbcTemplate.getJdbcTemplate().queryForObject("select count(*) from ims_auth_data", Integer.class));
    }

    /**
     * Every module flag and the wms_ft001 feature must be off, the user limit must be 0 and the
     * raw map empty. The earliest expiry must already be in the past, while toJson must still
     * return a value in the refused state.
     */
    private void assertRefused() {
        assertFalse(grantHelper.enableWms() || grantHelper.enableMes() || grantHelper.enableQc() || grantHelper.enableEam()
                || grantHelper.enableIot() || grantHelper.enableSup() || grantHelper.enableSmt() || grantHelper.enableMas()
                || grantHelper.enablePcb() || grantHelper.enablePls() || grantHelper.enableFeature("wms", "wms_ft001"));
        assertEquals(0, grantHelper.getMaxUsers());
        assertTrue(grantHelper.getRawMap().isEmpty());
        assertTrue(grantHelper.getMinExpireTime().before(new Date()));
        assertNotNull(grantHelper.toJson());
    }
}
