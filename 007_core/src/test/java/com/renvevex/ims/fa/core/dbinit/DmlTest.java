/*
 * Builds an insert-or-update script for a seed message row keyed on msg_key and locale_code. It
 * checks that global_id appears in the main SQL but not in the additional SQL.
 */
package com.renvevex.ims.fa.core.dbinit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import org.junit.jupiter.api.Test;

/**
 * Seed rows written as insert-or-update: a new row gets a global_id, an existing row keeps its own.
 */
class DmlTest {

    @Test
    void insertOrUpdateKeepsStoredGlobalId() {
        Dml dml = new Dml("ims_message");
        dml.setKeyColumns("msg_key", "locale_code");
        ScriptParams params = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        params.setString("msg_key", "column.qty");
        params.setString("locale_code", "zh_CN");
        params.setString("msg_value", "数量");

        ScriptObject script = dml.getScript(params);

        // Only the text is inspected; the script never runs, so column order and values go
        // unchecked.
        assertTrue(script.getSql().contains("global_id"));
        assertFalse(script.getAdditionSql().contains("global_id"));
    }
}
