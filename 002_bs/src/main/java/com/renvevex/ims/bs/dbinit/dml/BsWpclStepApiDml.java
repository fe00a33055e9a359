/*
 * Seeds the bs_wpcl_step_api table with a fixed list of rows, each linking a step code to one API
 * code at a numbered position. The constructor names the table and declares step_code plus seq as
 * the row key. It then calls the local add overload once per row, in source order. That overload
 * wraps its four values in an INSERT-typed ScriptParams and hands it to the inherited add, so
 * every row is registered with the base Dml before the object is returned.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * Carries the DbMetaData marker from the framework's dbinit annotation package; the class declares
 * no fields of its own.
 */
@DbMetaData
public class BsWpclStepApiDml extends Dml {
    /**
     * All rows are registered here, so constructing the object is enough to fill the row list; no
     * other setup method exists in this class.
     */
    public BsWpclStepApiDml() {
        // The string passed to the base constructor is the target table name, and the column names
        // used in add must belong to that table.
        super("bs_wpcl_step_api");
        // Rows are keyed by the pair of step_code and seq, not by either one alone, so one step
        // can hold many rows and one seq number can repeat across steps; every pair below is
        // distinct, for example mes_step_0003 uses seq 1 through 9 once each.
        setKeyColumns(new String[]{"step_code", "seq"});
        // Every call passes the same number for seq and apiSeq, so api_seq mirrors the row's
        // position within its step; a step with a single API gets 1 for both.
        add("bs_step_0001", 1, 1, "bs_api_0001");
        add("bs_step_0002", 1, 1, "bs_api_0002");
        add("mes_step_0001", 1, 1, "mes_api_0006");
        add("mes_step_0002", 1, 1, "mes_api_0001");
        add("mes_step_0003", 1, 1, "mes_api_0010");
        // A step with several APIs gets one row per API, numbered upward from 1 without gaps and
        // written in seq order; mes_step_0003 runs from seq 1 to seq 9.
        add("mes_step_0003", 2, 2, "mes_api_0015");
        add("mes_step_0003", 3, 3, "mes_api_0011");
        add("mes_step_0003", 4, 4, "mes_api_0012");
        add("mes_step_0003", 5, 5, "mes_api_0013");
        add("mes_step_0003", 6, 6, "mes_api_0014");
        add("mes_step_0003", 7, 7, "mes_api_0016");
        add("mes_step_0003", 8, 8, "mes_api_0017");
        add("mes_step_0003", 9, 9, "mes_api_0018");
        add("mes_step_0004", 1, 1, "mes_api_0056");
        // An API code may appear under more than one step because api_code is not part of the key;
        // mes_api_0001 appears here and also under mes_step_0002 above.
        add("mes_step_0005", 1, 1, "mes_api_0001");
        add("mes_step_0006", 1, 1, "mes_api_0051");
        add("mes_step_0007", 1, 1, "mes_api_0021");
        // mes_step_0008 repeats the sequence of mes_step_0003 shifted down by two seq values.
        // mes_api_0054 and mes_api_0019 come ahead of it, and mes_api_0020 is placed just before
        // mes_api_0018, so the step ends at seq 12.
        add("mes_step_0008", 1, 1, "mes_api_0054");
        add("mes_step_0008", 2, 2, "mes_api_0019");
        add("mes_step_0008", 3, 3, "mes_api_0010");
        add("mes_step_0008", 4, 4, "mes_api_0015");
        add("mes_step_0008", 5, 5, "mes_api_0011");
        add("mes_step_0008", 6, 6, "mes_api_0012");
        add("mes_step_0008", 7, 7, "mes_api_0013");
        add("mes_step_0008", 8, 8, "mes_api_0014");
        add("mes_step_0008", 9, 9, "mes_api_0016");
        add("mes_step_0008", 10, 10, "mes_api_0017");
        add("mes_step_0008", 11, 11, "mes_api_0020");
        add("mes_step_0008", 12, 12, "mes_api_0018");
        add("mes_step_0009", 1, 1, "mes_api_0007");
        add("mes_step_0010", 1, 1, "mes_api_0002");
        add("mes_step_0011", 1, 1, "mes_api_0010");
        add("mes_step_0011", 2, 2, "mes_api_0015");
        add("mes_step_0011", 3, 3, "mes_api_0011");
        add("mes_step_0011", 4, 4, "mes_api_0022");
        add("mes_step_0011", 5, 5, "mes_api_0012");
        add("mes_step_0011", 6, 6, "mes_api_0013");
        add("mes_step_0011", 7, 7, "mes_api_0014");
        add("mes_step_0011", 8, 8, "mes_api_0016");
        add("mes_step_0011", 9, 9, "mes_api_0017");
        add("mes_step_0012", 1, 1, "mes_api_0022");
        add("mes_step_0012", 2, 2, "mes_api_0015");
        add("mes_step_0012", 3, 3, "mes_api_0011");
        add("mes_step_0012", 4, 4, "mes_api_0012");
        add("mes_step_0012", 5, 5, "mes_api_0013");
        add("mes_step_0012", 6, 6, "mes_api_0014");
        add("mes_step_0012", 7, 7, "mes_api_0016");
        add("mes_step_0012", 8, 8, "mes_api_0017");
        add("mes_step_0012", 9, 9, "mes_api_0023");
        add("mes_step_0012", 10, 10, "mes_api_0018");
        add("mes_step_0013", 1, 1, "mes_api_0024");
        add("mes_step_0013", 2, 2, "mes_api_0015");
        add("mes_step_0013", 3, 3, "mes_api_0011");
        add("mes_step_0013", 4, 4, "mes_api_0012");
        add("mes_step_0013", 5, 5, "mes_api_0013");
        add("mes_step_0013", 6, 6, "mes_api_0014");
        add("mes_step_0013", 7, 7, "mes_api_0016");
        add("mes_step_0013", 8, 8, "mes_api_0017");
        add("mes_step_0013", 9, 9, "mes_api_0018");
        add("mes_step_0013", 10, 10, "mes_api_0047");
        add("mes_step_0014", 1, 1, "mes_api_0007");
        add("mes_step_0015", 1, 1, "mes_api_0002");
        add("mes_step_0016", 1, 1, "mes_api_0028");
        add("mes_step_0016", 2, 2, "mes_api_0010");
        add("mes_step_0016", 3, 3, "mes_api_0015");
        add("mes_step_0016", 4, 4, "mes_api_0011");
        add("mes_step_0016", 5, 5, "mes_api_0012");
        add("mes_step_0016", 6, 6, "mes_api_0013");
        add("mes_step_0016", 7, 7, "mes_api_0014");
        add("mes_step_0016", 8, 8, "mes_api_0016");
        add("mes_step_0016", 9, 9, "mes_api_0017");
        add("mes_step_0016", 10, 10, "mes_api_0025");
        add("mes_step_0017", 1, 1, "mes_api_0027");
        add("mes_step_0017", 2, 2, "mes_api_0015");
        add("mes_step_0017", 3, 3, "mes_api_0011");
        add("mes_step_0017", 4, 4, "mes_api_0012");
        add("mes_step_0017", 5, 5, "mes_api_0013");
        add("mes_step_0017", 6, 6, "mes_api_0014");
        add("mes_step_0017", 7, 7, "mes_api_0016");
        add("mes_step_0017", 8, 8, "mes_api_0017");
        // This step opens directly with mes_api_0015 and has no step-specific API at seq 1, which
        // is allowed because only the step_code and seq pair has to be unique.
        add("mes_step_0018", 1, 1, "mes_api_0015");
        add("mes_step_0018", 2, 2, "mes_api_0011");
        add("mes_step_0018", 3, 3, "mes_api_0012");
        add("mes_step_0018", 4, 4, "mes_api_0013");
        add("mes_step_0018", 5, 5, "mes_api_0014");
        add("mes_step_0018", 6, 6, "mes_api_0016");
        add("mes_step_0018", 7, 7, "mes_api_0017");
        add("mes_step_0018", 8, 8, "mes_api_0018");
        add("mes_step_0019", 1, 1, "mes_api_0029");
        add("mes_step_0019", 2, 2, "mes_api_0015");
        add("mes_step_0019", 3, 3, "mes_api_0011");
        add("mes_step_0019", 4, 4, "mes_api_0012");
        add("mes_step_0019", 5, 5, "mes_api_0013");
        add("mes_step_0019", 6, 6, "mes_api_0014");
        add("mes_step_0019", 7, 7, "mes_api_0016");
        add("mes_step_0019", 8, 8, "mes_api_0017");
        add("mes_step_0019", 9, 9, "mes_api_0018");
        add("mes_step_0020", 1, 1, "mes_api_0026");
        add("mes_step_0020", 2, 2, "mes_api_0015");
        add("mes_step_0020", 3, 3, "mes_api_0011");
        add("mes_step_0020", 4, 4, "mes_api_0012");
        add("mes_step_0020", 5, 5, "mes_api_0013");
        add("mes_step_0020", 6, 6, "mes_api_0014");
        add("mes_step_0020", 7, 7, "mes_api_0016");
        add("mes_step_0020", 8, 8, "mes_api_0017");
        add("mes_step_0020", 9, 9, "mes_api_0047");
        add("mes_step_0021", 1, 1, "mes_api_0057");
        add("mes_step_0022", 1, 1, "mes_api_0005");
        add("mes_step_0023", 1, 1, "mes_api_0010");
        add("mes_step_0023", 2, 2, "mes_api_0015");
        add("mes_step_0023", 3, 3, "mes_api_0011");
        add("mes_step_0023", 4, 4, "mes_api_0012");
        add("mes_step_0023", 5, 5, "mes_api_0013");
        add("mes_step_0023", 6, 6, "mes_api_0014");
        add("mes_step_0023", 7, 7, "mes_api_0016");
        add("mes_step_0023", 8, 8, "mes_api_0017");
        add("mes_step_0024", 1, 1, "mes_api_0030");
        add("mes_step_0024", 2, 2, "mes_api_0015");
        add("mes_step_0024", 3, 3, "mes_api_0011");
        add("mes_step_0024", 4, 4, "mes_api_0012");
        add("mes_step_0024", 5, 5, "mes_api_0013");
        add("mes_step_0024", 6, 6, "mes_api_0014");
        add("mes_step_0024", 7, 7, "mes_api_0016");
        add("mes_step_0024", 8, 8, "mes_api_0017");
        add("mes_step_0024", 9, 9, "mes_api_0031");
        add("mes_step_0024", 10, 10, "mes_api_0018");
        add("mes_step_0025", 1, 1, "mes_api_0032");
        add("mes_step_0025", 2, 2, "mes_api_0015");
        add("mes_step_0025", 3, 3, "mes_api_0011");
        add("mes_step_0025", 4, 4, "mes_api_0012");
        add("mes_step_0025", 5, 5, "mes_api_0013");
        add("mes_step_0025", 6, 6, "mes_api_0014");
        add("mes_step_0025", 7, 7, "mes_api_0016");
        add("mes_step_0025", 8, 8, "mes_api_0017");
        add("mes_step_0025", 9, 9, "mes_api_0018");
        add("mes_step_0025", 10, 10, "mes_api_0048");
        add("mes_step_0026", 1, 1, "mes_api_0009");
        add("mes_step_0027", 1, 1, "mes_api_0004");
        add("mes_step_0028", 1, 1, "mes_api_0034");
        add("mes_step_0028", 2, 2, "mes_api_0010");
        add("mes_step_0028", 3, 3, "mes_api_0033");
        add("mes_step_0028", 4, 4, "mes_api_0015");
        add("mes_step_0028", 5, 5, "mes_api_0011");
        add("mes_step_0028", 6, 6, "mes_api_0012");
        add("mes_step_0028", 7, 7, "mes_api_0013");
        add("mes_step_0028", 8, 8, "mes_api_0014");
        add("mes_step_0028", 9, 9, "mes_api_0016");
        add("mes_step_0028", 10, 10, "mes_api_0017");
        add("mes_step_0028", 11, 11, "mes_api_0018");
        add("mes_step_0029", 1, 1, "mes_api_0051");
        add("mes_step_0030", 1, 1, "mes_api_0021");
        add("mes_step_0031", 1, 1, "mes_api_0054");
        add("mes_step_0031", 2, 2, "mes_api_0035");
        add("mes_step_0031", 3, 3, "mes_api_0010");
        add("mes_step_0031", 4, 4, "mes_api_0015");
        add("mes_step_0031", 5, 5, "mes_api_0011");
        add("mes_step_0031", 6, 6, "mes_api_0012");
        add("mes_step_0031", 7, 7, "mes_api_0013");
        add("mes_step_0031", 8, 8, "mes_api_0014");
        add("mes_step_0031", 9, 9, "mes_api_0016");
        add("mes_step_0031", 10, 10, "mes_api_0017");
        add("mes_step_0031", 11, 11, "mes_api_0018");
        add("mes_step_0032", 1, 1, "mes_api_0008");
        add("mes_step_0033", 1, 1, "mes_api_0003");
        add("mes_step_0034", 1, 1, "mes_api_0010");
        add("mes_step_0034", 2, 2, "mes_api_0015");
        add("mes_step_0034", 3, 3, "mes_api_0011");
        add("mes_step_0034", 4, 4, "mes_api_0012");
        add("mes_step_0034", 5, 5, "mes_api_0013");
        add("mes_step_0034", 6, 6, "mes_api_0014");
        add("mes_step_0034", 7, 7, "mes_api_0016");
        add("mes_step_0034", 8, 8, "mes_api_0017");
        add("mes_step_0034", 9, 9, "mes_api_0036");
        // mes_step_0036 through mes_step_0039 and mes_step_0044 all end with mes_api_0042 after
        // the common run mes_api_0011 to mes_api_0017, where many earlier steps end with
        // mes_api_0018 or another step-specific API instead.
        add("mes_step_0036", 1, 1, "mes_api_0037");
        add("mes_step_0036", 2, 2, "mes_api_0041");
        add("mes_step_0036", 3, 3, "mes_api_0011");
        add("mes_step_0036", 4, 4, "mes_api_0012");
        add("mes_step_0036", 5, 5, "mes_api_0013");
        add("mes_step_0036", 6, 6, "mes_api_0014");
        add("mes_step_0036", 7, 7, "mes_api_0016");
        add("mes_step_0036", 8, 8, "mes_api_0017");
        add("mes_step_0036", 9, 9, "mes_api_0042");
        add("mes_step_0037", 1, 1, "mes_api_0038");
        add("mes_step_0037", 2, 2, "mes_api_0041");
        add("mes_step_0037", 3, 3, "mes_api_0011");
        add("mes_step_0037", 4, 4, "mes_api_0012");
        add("mes_step_0037", 5, 5, "mes_api_0013");
        add("mes_step_0037", 6, 6, "mes_api_0014");
        add("mes_step_0037", 7, 7, "mes_api_0016");
        add("mes_step_0037", 8, 8, "mes_api_0017");
        add("mes_step_0037", 9, 9, "mes_api_0042");
        add("mes_step_0038", 1, 1, "mes_api_0039");
        add("mes_step_0038", 2, 2, "mes_api_0011");
        add("mes_step_0038", 3, 3, "mes_api_0012");
        add("mes_step_0038", 4, 4, "mes_api_0013");
        add("mes_step_0038", 5, 5, "mes_api_0014");
        add("mes_step_0038", 6, 6, "mes_api_0016");
        add("mes_step_0038", 7, 7, "mes_api_0017");
        add("mes_step_0038", 8, 8, "mes_api_0042");
        add("mes_step_0039", 1, 1, "mes_api_0040");
        add("mes_step_0039", 2, 2, "mes_api_0011");
        add("mes_step_0039", 3, 3, "mes_api_0012");
        add("mes_step_0039", 4, 4, "mes_api_0013");
        add("mes_step_0039", 5, 5, "mes_api_0014");
        add("mes_step_0039", 6, 6, "mes_api_0016");
        add("mes_step_0039", 7, 7, "mes_api_0017");
        add("mes_step_0039", 8, 8, "mes_api_0042");
        add("mes_step_0040", 1, 1, "mes_api_0043");
        add("mes_step_0041", 1, 1, "mes_api_0010");
        add("mes_step_0041", 2, 2, "mes_api_0044");
        add("mes_step_0041", 3, 3, "mes_api_0045");
        add("mes_step_0042", 1, 1, "mes_api_0052");
        // mes_step_0043 and mes_step_0040 both map to mes_api_0043 at seq 1; the rows differ only
        // in step_code, which keeps their keys distinct.
        add("mes_step_0043", 1, 1, "mes_api_0043");
        add("mes_step_0044", 1, 1, "mes_api_0041");
        add("mes_step_0044", 2, 2, "mes_api_0011");
        add("mes_step_0044", 3, 3, "mes_api_0012");
        add("mes_step_0044", 4, 4, "mes_api_0013");
        add("mes_step_0044", 5, 5, "mes_api_0014");
        add("mes_step_0044", 6, 6, "mes_api_0016");
        add("mes_step_0044", 7, 7, "mes_api_0017");
        add("mes_step_0044", 8, 8, "mes_api_0042");
        // The last row is another single-API step. To add a row, append another call here using a
        // step_code and seq pair not used above, because that pair is the declared key.
        add("mes_step_0045", 1, 1, "mes_api_0058");
    }

    /**
     * Builds one row from its four arguments and registers it through the inherited add. seq and
     * apiSeq are separate parameters even though every call in this class passes the same value.
     * The constructor ignores the returned object.
     */
    public ScriptParams add(String stepCode, long seq, long apiSeq, String apiCode) {
        // Every row built here is tagged as an INSERT, so this class only describes rows to be
        // added and never updates or deletes.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        // These column names must match the key columns set in the constructor, because step_code
        // and seq together form the key declared there.
        dataRow.setString("step_code", stepCode);
        dataRow.setLong("seq", seq);
        // Both numbers are stored as longs, so the int literals from the constructor are widened
        // first; for example, 12 becomes 12L.
        dataRow.setLong("api_seq", apiSeq);
        dataRow.setString("api_code", apiCode);
        // The explicit super call reaches the base class add that takes a ScriptParams rather than
        // this four-argument overload, and its result is passed back unchanged.
        return super.add(dataRow);
    }
}
