/*
 * Describes rows of the bs_code_hd table, keyed by dn_rule_code, and fills in default values
 * before handing each row to the base Dml add. The defaults are: is_preset and is_valid become
 * "y", sn_bit_type and date_bit_type become 1, and sn_bit becomes 5.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;

public class BaseBsCodeHdDml extends Dml {

     public BaseBsCodeHdDml() {
         super("bs_code_hd");
         setKeyColumns("dn_rule_code");
     }

     @Override
     public ScriptParams add(ScriptParams scriptParams) {
         // Each default applies only when notExistsOrIsEmpty reports the column missing or empty,
         // so a value the caller set explicitly, such as is_valid "n", passes through unchanged.
         if (scriptParams.notExistsOrIsEmpty("is_preset")) {
             scriptParams.setString("is_preset", "y");
         }
         if (scriptParams.notExistsOrIsEmpty("is_valid")) {
             scriptParams.setString("is_valid", "y");
         }
         if (scriptParams.notExistsOrIsEmpty("sn_bit_type")) {
             scriptParams.setInt("sn_bit_type", 1);
         }
         if (scriptParams.notExistsOrIsEmpty("date_bit_type")) {
             scriptParams.setInt("date_bit_type", 1);
         }
         if(scriptParams.notExistsOrIsEmpty("sn_bit")) {
             scriptParams.setInt("sn_bit", 5);
         }
         return super.add(scriptParams);
     }
}
