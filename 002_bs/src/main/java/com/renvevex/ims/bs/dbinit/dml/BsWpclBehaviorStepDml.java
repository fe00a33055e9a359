/*
 * Seeds the bs_wpcl_behavior_step table with the ordered step rows of nine behaviors,
 * mes_behavior_0001 to mes_behavior_0009. The constructor names the table and its key columns,
 * then calls add once per step. Add turns each call into an INSERT_OR_UPDATE ScriptParams row and
 * hands it to the base Dml. Every behavior begins with start_step at sequence 1, runs consecutive
 * sequence numbers through its middle steps, and finishes with end_step.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class BsWpclBehaviorStepDml extends Dml
{
    /**
     * 构造函数
     */
    public BsWpclBehaviorStepDml()
    {
        // The table name given to the base Dml; every row built by add targets this table.
        super("bs_wpcl_behavior_step");
        // Rows are identified by these three columns, and add sets org_code to "." for every row,
        // so each behavior_code and behavior_seq pair must be unique within this class.
        String keyColumns[] = {"behavior_code", "behavior_seq", "org_code"};
        setKeyColumns(keyColumns);
        //批量采集退货入库功能行为步骤
        add("mes_behavior_0001", 1L, "start_step", 0, "n");
        add("mes_behavior_0001", 2L, "mes_step_0001", 1, "n");
        // mes_step_0042 sits at sequence 3 in behaviors 0001 through 0008, right after each
        // behavior's first middle step.
        add("mes_behavior_0001", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0001", 4L, "mes_step_0002", 1, "n");
        add("mes_behavior_0001", 5L, "mes_step_0003", 1, "n");
        add("mes_behavior_0001", 6L, "mes_step_0045", 1, "n");
        add("mes_behavior_0001", 7L, "end_step", 100, "n");
        //批量退货扣减功能行为步骤
        add("mes_behavior_0002", 1L, "start_step", 0, "n");
        add("mes_behavior_0002", 2L, "mes_step_0004", 1, "n");
        add("mes_behavior_0002", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0002", 4L, "mes_step_0005", 1, "n");
        add("mes_behavior_0002", 5L, "mes_step_0006", 1, "n");
        add("mes_behavior_0002", 6L, "mes_step_0008", 1, "n");
        add("mes_behavior_0002", 7L, "mes_step_0045", 1, "n");
        // Only this row of mes_behavior_0002 has is_step_loop "y", and it is the last middle step
        // before end_step at sequence 9.
        add("mes_behavior_0002", 8L, "mes_step_0007", 1, "y");
        add("mes_behavior_0002", 9L, "end_step", 100, "n");
        //设备台账采集功能行为步骤
        add("mes_behavior_0003", 1L, "start_step", 0, "n");
        add("mes_behavior_0003", 2L, "mes_step_0021", 1, "n");
        add("mes_behavior_0003", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0003", 4L, "mes_step_0022", 1, "n");
        add("mes_behavior_0003", 5L, "mes_step_0023", 1, "n");
        add("mes_behavior_0003", 6L, "mes_step_0025", 1, "n");
        // Here the looping step comes at sequence 7, ahead of mes_step_0045 at sequence 8, unlike
        // mes_behavior_0002 where the loop step follows it.
        add("mes_behavior_0003", 7L, "mes_step_0024", 1, "y");
        add("mes_behavior_0003", 8L, "mes_step_0045", 1, "n");
        add("mes_behavior_0003", 9L, "end_step", 100, "n");
        //设备状态采集功能行为步骤
        add("mes_behavior_0004", 1L, "start_step", 0, "n");
        add("mes_behavior_0004", 2L, "mes_step_0009", 1, "n");
        add("mes_behavior_0004", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0004", 4L, "mes_step_0010", 1, "n");
        add("mes_behavior_0004", 5L, "mes_step_0011", 1, "n");
        add("mes_behavior_0004", 6L, "mes_step_0013", 1, "n");
        add("mes_behavior_0004", 7L, "mes_step_0012", 1, "y");
        add("mes_behavior_0004", 8L, "mes_step_0045", 1, "n");
        add("mes_behavior_0004", 9L, "end_step", 100, "n");
        //批量设备运行参数采集采集功能行为步骤
        add("mes_behavior_0005", 1L, "start_step", 0, "n");
        add("mes_behavior_0005", 2L, "mes_step_0032", 1, "n");
        add("mes_behavior_0005", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0005", 4L, "mes_step_0033", 1, "n");
        add("mes_behavior_0005", 5L, "mes_step_0034", 1, "n");
        add("mes_behavior_0005", 6L, "mes_step_0035", 1, "n");
        add("mes_behavior_0005", 7L, "mes_step_0037", 1, "n");
        add("mes_behavior_0005", 8L, "mes_step_0036", 1, "n");
        add("mes_behavior_0005", 9L, "mes_step_0038", 1, "n");
        add("mes_behavior_0005", 10L, "mes_step_0039", 1, "n");
        add("mes_behavior_0005", 11L, "mes_step_0043", 1, "n");
        add("mes_behavior_0005", 12L, "mes_step_0044", 1, "n");
        // mes_behavior_0005 is the longest behavior, with eleven middle steps, none of which has
        // is_step_loop "y".
        add("mes_behavior_0005", 13L, "end_step", 100, "n");

        //设备操作员信息扫码行为步骤
        add("mes_behavior_0006", 1L, "start_step", 0, "n");
        add("mes_behavior_0006", 2L, "mes_step_0026", 1, "n");
        add("mes_behavior_0006", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0006", 4L, "mes_step_0027", 1, "n");
        add("mes_behavior_0006", 5L, "mes_step_0028", 1, "n");
        add("mes_behavior_0006", 6L, "mes_step_0045", 1, "n");
        add("mes_behavior_0006", 7L, "end_step", 100, "n");
        //设备操作修理员信息扫码行为步骤（此处设型了is_step_loop)
        add("mes_behavior_0007", 1L, "start_step", 0, "n");
        add("mes_behavior_0007", 2L, "mes_step_0026", 1, "n");
        add("mes_behavior_0007", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0007", 4L, "mes_step_0027", 1, "n");
        add("mes_behavior_0007", 5L, "mes_step_0029", 1, "n");
        add("mes_behavior_0007", 6L, "mes_step_0031", 1, "n");
        // The looping step is the last middle step, and this behavior has no mes_step_0045 before
        // end_step, unlike mes_behavior_0006.
        add("mes_behavior_0007", 7L, "mes_step_0030", 1, "y");
        add("mes_behavior_0007", 8L, "end_step", 100, "n");
        //工序运行自检检查项行为步骤
        add("mes_behavior_0008", 1L, "start_step", 0, "n");
        add("mes_behavior_0008", 2L, "mes_step_0014", 1, "n");
        add("mes_behavior_0008", 3L, "mes_step_0042", 1, "n");
        add("mes_behavior_0008", 4L, "mes_step_0015", 1, "n");
        // The loop flag falls on an early step, at sequence 5, with five more middle steps after
        // it.
        add("mes_behavior_0008", 5L, "mes_step_0016", 1, "y");
        add("mes_behavior_0008", 6L, "mes_step_0020", 1, "n");
        add("mes_behavior_0008", 7L, "mes_step_0018", 1, "n");
        add("mes_behavior_0008", 8L, "mes_step_0019", 1, "n");
        add("mes_behavior_0008", 9L, "mes_step_0017", 1, "n");
        add("mes_behavior_0008", 10L, "mes_step_0045", 1, "n");
        add("mes_behavior_0008", 11L, "end_step", 100, "n");
        //初始显示设备台账与设备运行参数采集功能行为步骤
        add("mes_behavior_0009", 1L, "start_step", 0, "n");
        // mes_behavior_0009 is the only behavior without mes_step_0042, and it has just two middle
        // steps.
        add("mes_behavior_0009", 2L, "mes_step_0040", 1, "n");
        add("mes_behavior_0009", 3L, "mes_step_0041", 1, "n");
        add("mes_behavior_0009", 4L, "end_step", 100, "n");
    }

    /**
     * 新增节点行为步骤数据
     */
    public ScriptParams add(String behaviorCode, long behaviorSeq, String stepCode, int nodeType, String isStepLoop)
    {
        // The INSERT_OR_UPDATE row type is applied against the key columns set in the constructor.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // org_code is not a parameter, so all rows share the "." organisation and it adds nothing
        // to the key's uniqueness.
        dataRow.setString("org_code", ".");
        // input_length is fixed at 0 for every step row.
        dataRow.setInt("input_length", 0);
        dataRow.setString("behavior_code", behaviorCode);
        dataRow.setLong("behavior_seq", behaviorSeq);
        dataRow.setString("step_code", stepCode);
        dataRow.setInt("node_type", nodeType);
        dataRow.setString("is_step_loop", isStepLoop);
        // The base Dml receives the row and its result is returned, although the constructor
        // ignores it.
        return super.add(dataRow);
    }

}
