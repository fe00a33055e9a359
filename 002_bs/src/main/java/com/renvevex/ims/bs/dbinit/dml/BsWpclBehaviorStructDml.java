/*
 * Seeds the bs_wpcl_behavior_struct table with the step graphs of nine behaviors,
 * mes_behavior_0001 to mes_behavior_0009. Each row is one edge: it ties the step at behavior_seq
 * to a predecessor at pre_behavior_seq in the same behavior, with a line_type of 1, 2 or 3 and an
 * optional jump_rule. The constructor passes the table name and key columns to Dml, then sends
 * every edge through add. add packs the nine values plus a fixed org_code into a ScriptParams row
 * of type INSERT_OR_UPDATE and passes it to the inherited Dml.add.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class BsWpclBehaviorStructDml extends Dml {
    /**
     * Rows are grouped by behavior_code and roughly ordered by behavior_seq. In every behavior,
     * seq 1 appears only as a predecessor whose pre_step_code is start_step, never as
     * behavior_seq. The highest seq always has step_code end_step, for example 13 in
     * mes_behavior_0005 and 4 in mes_behavior_0009.
     */
    public BsWpclBehaviorStructDml() {
        super("bs_wpcl_behavior_struct");
        // The key has five columns and includes line_type, so two edges between the same pair of
        // seqs are separate rows, such as seq 4 from seq 3 with line_type 2 and again with
        // line_type 1 just below. org_code is in the key, but add always sets it to ".".
        this.setKeyColumns(new String[]{"behavior_code", "behavior_seq", "pre_behavior_seq", "line_type", "org_code"});
        // In every row here, line_type 1 and 3 rows leave jump_rule null and each line_type 2 row
        // sets it. A step's is_step_loop flag is repeated as is_pre_step_loop wherever that step
        // is the predecessor.
        this.add("mes_behavior_0001", 2L, 1L, 1, "mes_step_0001", "n", "start_step", "n", null);
        this.add("mes_behavior_0001", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0001", "n", null);
        // Seq 4 is reached from seq 3 by both a line_type 2 row with y and a line_type 1 row. It
        // is also reached straight from seq 2 by a line_type 2 row with y, which skips
        // mes_step_0042.
        this.add("mes_behavior_0001", 4L, 3L, 2, "mes_step_0002", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0001", 4L, 2L, 2, "mes_step_0002", "n", "mes_step_0001", "n", "y");
        this.add("mes_behavior_0001", 4L, 3L, 1, "mes_step_0002", "n", "mes_step_0042", "n", null);
        // Seqs 5 and 6 point at each other. Seq 6 is entered from 5 with jump_rule p, and seq 5 is
        // entered back from 6 by a line_type 2 row with n and by a line_type 1 row.
        this.add("mes_behavior_0001", 5L, 6L, 2, "mes_step_0003", "n", "mes_step_0045", "n", "n");
        this.add("mes_behavior_0001", 5L, 4L, 1, "mes_step_0003", "n", "mes_step_0002", "n", null);
        this.add("mes_behavior_0001", 5L, 4L, 2, "mes_step_0003", "n", "mes_step_0002", "n", "y");
        this.add("mes_behavior_0001", 5L, 6L, 1, "mes_step_0003", "n", "mes_step_0045", "n", null);
        // Each line_type 3 row in this data names end_step as the predecessor, with
        // pre_behavior_seq equal to the behavior's final seq, here 7. The final seq itself is
        // entered from seq 5 by a line_type 1 row on the last line of the group.
        this.add("mes_behavior_0001", 5L, 7L, 3, "mes_step_0003", "n", "end_step", "n", null);
        this.add("mes_behavior_0001", 6L, 5L, 2, "mes_step_0045", "n", "mes_step_0003", "n", "p");
        this.add("mes_behavior_0001", 7L, 5L, 1, "end_step", "n", "mes_step_0003", "n", null);
        this.add("mes_behavior_0002", 2L, 1L, 1, "mes_step_0004", "n", "start_step", "n", null);
        this.add("mes_behavior_0002", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0004", "n", null);
        this.add("mes_behavior_0002", 4L, 2L, 2, "mes_step_0005", "n", "mes_step_0004", "n", "y");
        this.add("mes_behavior_0002", 4L, 3L, 1, "mes_step_0005", "n", "mes_step_0042", "n", null);
        this.add("mes_behavior_0002", 4L, 3L, 2, "mes_step_0005", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0002", 5L, 9L, 3, "mes_step_0006", "n", "end_step", "n", null);
        this.add("mes_behavior_0002", 5L, 4L, 1, "mes_step_0006", "n", "mes_step_0005", "n", null);
        this.add("mes_behavior_0002", 5L, 4L, 2, "mes_step_0006", "n", "mes_step_0005", "n", "y");
        // After seq 5, seq 6 follows directly by line_type 1. Seq 8, the looped mes_step_0007, is
        // entered from 5 with n and leads on to 6 by a line_type 1 row and a line_type 2 row with
        // y. Seqs 6 and 7 then point at each other with p and n, as in the first behavior.
        this.add("mes_behavior_0002", 6L, 8L, 2, "mes_step_0008", "n", "mes_step_0007", "y", "y");
        this.add("mes_behavior_0002", 6L, 7L, 2, "mes_step_0008", "n", "mes_step_0045", "n", "n");
        this.add("mes_behavior_0002", 6L, 8L, 1, "mes_step_0008", "n", "mes_step_0007", "y", null);
        this.add("mes_behavior_0002", 6L, 5L, 1, "mes_step_0008", "n", "mes_step_0006", "n", null);
        this.add("mes_behavior_0002", 6L, 7L, 1, "mes_step_0008", "n", "mes_step_0045", "n", null);
        this.add("mes_behavior_0002", 7L, 6L, 2, "mes_step_0045", "n", "mes_step_0008", "n", "p");
        this.add("mes_behavior_0002", 8L, 5L, 2, "mes_step_0007", "y", "mes_step_0006", "n", "n");
        this.add("mes_behavior_0002", 9L, 6L, 1, "end_step", "n", "mes_step_0008", "n", null);
        this.add("mes_behavior_0003", 2L, 1L, 1, "mes_step_0021", "n", "start_step", "n", null);
        this.add("mes_behavior_0003", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0021", "n", null);
        this.add("mes_behavior_0003", 4L, 3L, 2, "mes_step_0022", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0003", 4L, 2L, 2, "mes_step_0022", "n", "mes_step_0021", "n", "y");
        this.add("mes_behavior_0003", 4L, 3L, 1, "mes_step_0022", "n", "mes_step_0042", "n", null);
        this.add("mes_behavior_0003", 5L, 8L, 2, "mes_step_0023", "n", "mes_step_0045", "n", "n");
        this.add("mes_behavior_0003", 5L, 4L, 1, "mes_step_0023", "n", "mes_step_0022", "n", null);
        this.add("mes_behavior_0003", 5L, 9L, 3, "mes_step_0023", "n", "end_step", "n", null);
        this.add("mes_behavior_0003", 5L, 4L, 2, "mes_step_0023", "n", "mes_step_0022", "n", "y");
        this.add("mes_behavior_0003", 5L, 8L, 1, "mes_step_0023", "n", "mes_step_0045", "n", null);
        // Here mes_step_0045 sits at seq 8 rather than 6. After seq 5 the path splits: seq 6
        // follows by line_type 1, seq 7 (the looped mes_step_0024) is entered from 6 with n, and
        // both 6 and 7 lead to end_step at seq 9.
        this.add("mes_behavior_0003", 6L, 5L, 1, "mes_step_0025", "n", "mes_step_0023", "n", null);
        this.add("mes_behavior_0003", 7L, 6L, 2, "mes_step_0024", "y", "mes_step_0025", "n", "n");
        this.add("mes_behavior_0003", 8L, 5L, 2, "mes_step_0045", "n", "mes_step_0023", "n", "p");
        this.add("mes_behavior_0003", 9L, 6L, 1, "end_step", "n", "mes_step_0025", "n", null);
        this.add("mes_behavior_0003", 9L, 7L, 1, "end_step", "n", "mes_step_0024", "y", null);
        // mes_behavior_0004 repeats mes_behavior_0003 seq for seq, with the same line types and
        // jump rules. It uses mes_step_0009 to mes_step_0013 in place of mes_step_0021 to
        // mes_step_0025.
        this.add("mes_behavior_0004", 2L, 1L, 1, "mes_step_0009", "n", "start_step", "n", null);
        this.add("mes_behavior_0004", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0009", "n", null);
        this.add("mes_behavior_0004", 4L, 3L, 2, "mes_step_0010", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0004", 4L, 2L, 2, "mes_step_0010", "n", "mes_step_0009", "n", "y");
        this.add("mes_behavior_0004", 4L, 3L, 1, "mes_step_0010", "n", "mes_step_0042", "n", null);
        this.add("mes_behavior_0004", 5L, 8L, 2, "mes_step_0011", "n", "mes_step_0045", "n", "n");
        this.add("mes_behavior_0004", 5L, 4L, 1, "mes_step_0011", "n", "mes_step_0010", "n", null);
        this.add("mes_behavior_0004", 5L, 9L, 3, "mes_step_0011", "n", "end_step   ", "n", null);
        this.add("mes_behavior_0004", 5L, 4L, 2, "mes_step_0011", "n", "mes_step_0010", "n", "y");
        this.add("mes_behavior_0004", 5L, 8L, 1, "mes_step_0011", "n", "mes_step_0045", "n", null);
        this.add("mes_behavior_0004", 6L, 5L, 1, "mes_step_0013", "n", "mes_step_0011", "n", null);
        this.add("mes_behavior_0004", 7L, 6L, 2, "mes_step_0012", "y", "mes_step_0013", "n", "n");
        this.add("mes_behavior_0004", 8L, 5L, 2, "mes_step_0045", "n", "mes_step_0011", "n", "p");
        this.add("mes_behavior_0004", 9L, 6L, 1, "end_step", "n", "mes_step_0013", "n", null);
        this.add("mes_behavior_0004", 9L, 7L, 1, "end_step", "n", "mes_step_0012", "y", null);
        // This behavior has no mes_step_0045 edge, and seq 6 is a fan-out point instead.
        this.add("mes_behavior_0005", 2L, 1L, 1, "mes_step_0032", "n", "start_step", "n", null);
        this.add("mes_behavior_0005", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0032", "n", null);
        this.add("mes_behavior_0005", 4L, 3L, 1, "mes_step_0033", "n", "mes_step_0042", "n", null);
        this.add("mes_behavior_0005", 4L, 2L, 2, "mes_step_0033", "n", "mes_step_0032", "n", "y");
        this.add("mes_behavior_0005", 4L, 3L, 2, "mes_step_0033", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0005", 5L, 4L, 2, "mes_step_0034", "n", "mes_step_0033", "n", "y");
        this.add("mes_behavior_0005", 5L, 13L, 3, "mes_step_0034", "n", "end_step   ", "n", null);
        this.add("mes_behavior_0005", 5L, 4L, 1, "mes_step_0034", "n", "mes_step_0033", "n", null);
        this.add("mes_behavior_0005", 6L, 5L, 1, "mes_step_0035", "n", "mes_step_0034", "n", null);
        // Seq 6 (mes_step_0035) branches through line_type 2 rows whose jump_rule is a digit: 1 to
        // seq 8, 2 to seq 7, 3 to seq 9, 4 to seq 10 and 5 to seq 11. Only seq 7 also has a
        // line_type 1 row from 6. Seq 11 passes through seq 12, and the five branches meet at
        // end_step, seq 13.
        this.add("mes_behavior_0005", 7L, 6L, 2, "mes_step_0037", "n", "mes_step_0035", "n", "2");
        this.add("mes_behavior_0005", 7L, 6L, 1, "mes_step_0037", "n", "mes_step_0035", "n", null);
        this.add("mes_behavior_0005", 8L, 6L, 2, "mes_step_0036", "n", "mes_step_0035", "n", "1");
        this.add("mes_behavior_0005", 9L, 6L, 2, "mes_step_0038", "n", "mes_step_0035", "n", "3");
        this.add("mes_behavior_0005", 10L, 6L, 2, "mes_step_0039", "n", "mes_step_0035", "n", "4");
        this.add("mes_behavior_0005", 11L, 6L, 2, "mes_step_0043", "n", "mes_step_0035", "n", "5");
        this.add("mes_behavior_0005", 12L, 11L, 1, "mes_step_0044", "n", "mes_step_0043", "n", null);
        this.add("mes_behavior_0005", 13L, 8L, 1, "end_step", "n", "mes_step_0036", "n", null);
        this.add("mes_behavior_0005", 13L, 10L, 1, "end_step", "n", "mes_step_0039", "n", null);
        this.add("mes_behavior_0005", 13L, 7L, 1, "end_step", "n", "mes_step_0037", "n", null);
        this.add("mes_behavior_0005", 13L, 9L, 1, "end_step", "n", "mes_step_0038", "n", null);
        this.add("mes_behavior_0005", 13L, 12L, 1, "end_step", "n", "mes_step_0044", "n", null);
        // mes_behavior_0006 has the same edge set as mes_behavior_0001, with mes_step_0026,
        // mes_step_0027 and mes_step_0028 in the places of mes_step_0001, mes_step_0002 and
        // mes_step_0003.
        this.add("mes_behavior_0006", 2L, 1L, 1, "mes_step_0026", "n", "start_step", "n", null);
        this.add("mes_behavior_0006", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0026", "n", null);
        this.add("mes_behavior_0006", 4L, 3L, 2, "mes_step_0027", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0006", 4L, 2L, 2, "mes_step_0027", "n", "mes_step_0026", "n", "y");
        this.add("mes_behavior_0006", 4L, 3L, 1, "mes_step_0027", "n", "mes_step_0042", "n", null);
        this.add("mes_behavior_0006", 5L, 4L, 2, "mes_step_0028", "n", "mes_step_0027", "n", "y");
        this.add("mes_behavior_0006", 5L, 4L, 1, "mes_step_0028", "n", "mes_step_0027", "n", null);
        this.add("mes_behavior_0006", 5L, 6L, 2, "mes_step_0028", "n", "mes_step_0045", "n", "n");
        this.add("mes_behavior_0006", 5L, 6L, 1, "mes_step_0028", "n", "mes_step_0045", "n", null);
        this.add("mes_behavior_0006", 5L, 7L, 3, "mes_step_0028", "n", "end_step   ", "n", null);
        this.add("mes_behavior_0006", 6L, 5L, 2, "mes_step_0045", "n", "mes_step_0028", "n", "p");
        this.add("mes_behavior_0006", 7L, 5L, 1, "end_step", "n", "mes_step_0028", "n", null);
        // Seqs 2 to 4 match mes_behavior_0006, with the same step codes. Seq 5 becomes
        // mes_step_0029, and no mes_step_0045 edge follows.
        this.add("mes_behavior_0007", 2L, 1L, 1, "mes_step_0026", "n", "start_step", "n", null);
        this.add("mes_behavior_0007", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0026", "n", null);
        this.add("mes_behavior_0007", 4L, 3L, 2, "mes_step_0027", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0007", 4L, 2L, 2, "mes_step_0027", "n", "mes_step_0026", "n", "y");
        this.add("mes_behavior_0007", 4L, 3L, 1, "mes_step_0027", "n", "mes_step_0042", "n", null);
        this.add("mes_behavior_0007", 5L, 4L, 2, "mes_step_0029", "n", "mes_step_0027", "n", "y");
        this.add("mes_behavior_0007", 5L, 4L, 1, "mes_step_0029", "n", "mes_step_0027", "n", null);
        this.add("mes_behavior_0007", 5L, 8L, 3, "mes_step_0029", "n", "end_step", "n", null);
        // Seq 7, the looped mes_step_0030, is entered from 5 with n. It leads to seq 6 by a
        // line_type 1 row and a line_type 2 row with y, the same shape as seqs 5 to 8 of
        // mes_behavior_0002.
        this.add("mes_behavior_0007", 6L, 5L, 1, "mes_step_0031", "n", "mes_step_0029", "n", null);
        this.add("mes_behavior_0007", 6L, 7L, 2, "mes_step_0031", "n", "mes_step_0030", "y", "y");
        this.add("mes_behavior_0007", 6L, 7L, 1, "mes_step_0031", "n", "mes_step_0030", "y", null);
        this.add("mes_behavior_0007", 7L, 5L, 2, "mes_step_0030", "y", "mes_step_0029", "n", "n");
        this.add("mes_behavior_0007", 8L, 6L, 1, "end_step", "n", "mes_step_0031", "n", null);
        this.add("mes_behavior_0008", 2L, 1L, 1, "mes_step_0014", "n", "start_step", "n", null);
        this.add("mes_behavior_0008", 3L, 2L, 1, "mes_step_0042", "n", "mes_step_0014", "n", null);
        this.add("mes_behavior_0008", 4L, 3L, 2, "mes_step_0015", "n", "mes_step_0042", "n", "y");
        this.add("mes_behavior_0008", 4L, 2L, 2, "mes_step_0015", "n", "mes_step_0014", "n", "y");
        this.add("mes_behavior_0008", 4L, 3L, 1, "mes_step_0015", "n", "mes_step_0042", "n", null);
        // Seq 5, mes_step_0016, is the looped step in this behavior. Its y flag appears as
        // is_step_loop on rows entering it and as is_pre_step_loop on rows leaving it.
        // mes_step_0045 sits at seq 10.
        this.add("mes_behavior_0008", 5L, 10L, 2, "mes_step_0016", "y", "mes_step_0045", "n", "n");
        this.add("mes_behavior_0008", 5L, 4L, 1, "mes_step_0016", "y", "mes_step_0015", "n", null);
        this.add("mes_behavior_0008", 5L, 11L, 3, "mes_step_0016", "y", "end_step   ", "n", null);
        this.add("mes_behavior_0008", 5L, 10L, 1, "mes_step_0016", "y", "mes_step_0045", "n", null);
        this.add("mes_behavior_0008", 6L, 5L, 1, "mes_step_0020", "n", "mes_step_0016", "y", null);
        this.add("mes_behavior_0008", 6L, 5L, 2, "mes_step_0020", "n", "mes_step_0016", "y", "y");
        // Seq 7 is reached from seq 6 directly by line_type 1, or through seq 9, which is entered
        // from 6 with n. Seq 8 branches from 7 with y, and both 7 and 8 end at seq 11.
        this.add("mes_behavior_0008", 7L, 6L, 1, "mes_step_0018", "n", "mes_step_0020", "n", null);
        this.add("mes_behavior_0008", 7L, 9L, 1, "mes_step_0018", "n", "mes_step_0017", "n", null);
        this.add("mes_behavior_0008", 8L, 7L, 2, "mes_step_0019", "n", "mes_step_0018", "n", "y");
        this.add("mes_behavior_0008", 9L, 6L, 2, "mes_step_0017", "n", "mes_step_0020", "n", "n");
        this.add("mes_behavior_0008", 10L, 5L, 2, "mes_step_0045", "n", "mes_step_0016", "y", "p");
        this.add("mes_behavior_0008", 11L, 7L, 1, "end_step", "n", "mes_step_0018", "n", null);
        this.add("mes_behavior_0008", 11L, 8L, 1, "end_step", "n", "mes_step_0019", "n", null);
        // mes_behavior_0009 is the shortest chain: start_step, then mes_step_0040 at seq 2,
        // mes_step_0041 at seq 3 and end_step at seq 4. It has no mes_step_0042 and no line_type 2
        // rows, so it has no jump rules.
        this.add("mes_behavior_0009", 2L, 1L, 1, "mes_step_0040", "n", "start_step", "n", null);
        this.add("mes_behavior_0009", 3L, 2L, 1, "mes_step_0041", "n", "mes_step_0040", "n", null);
        this.add("mes_behavior_0009", 3L, 4L, 3, "mes_step_0041", "n", "end_step   ", "n", null);
        this.add("mes_behavior_0009", 4L, 3L, 1, "end_step", "n", "mes_step_0041", "n", null);
    }

    /**
     * Parameters follow the constructor's call order, not the column order: the two seqs, then
     * line_type, then each step code followed by its loop flag, with jump_rule last. A null
     * jump_rule goes to setString as given. The method returns whatever the inherited Dml.add
     * returns, and the constructor ignores that value.
     */
    public ScriptParams add(String behaviorCode, long behaviorSeq, long preBehaviorSeq, int lineType, String stepCode, String isStepLoop, String preStepCode, String isPreStepLoop, String jumpRule) {
        // Each call builds a new ScriptParams, and every row in this table gets the
        // INSERT_OR_UPDATE script type.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // org_code is a key column but not a parameter, so every row gets "." and rows differ in
        // key only by behavior_code, the two seqs and line_type.
        dataRow.setString("org_code", ".");
        dataRow.setString("behavior_code", behaviorCode);
        dataRow.setLong("behavior_seq", behaviorSeq);
        dataRow.setLong("pre_behavior_seq", preBehaviorSeq);
        dataRow.setInt("line_type", lineType);
        dataRow.setString("step_code", stepCode);
        dataRow.setString("is_step_loop", isStepLoop);
        dataRow.setString("pre_step_code", preStepCode);
        dataRow.setString("is_pre_step_loop", isPreStepLoop);
        dataRow.setString("jump_rule", jumpRule);
        return super.add(dataRow);
    }
}
