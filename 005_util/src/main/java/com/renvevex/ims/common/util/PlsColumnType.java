/*
 * Holds one selector-code string constant, and the nested EvtCode group declares none.
 */
package com.renvevex.ims.common.util;

public class PlsColumnType {
    public static final class SelectorCode {
       public static final String PLS_PROD_RECIPE = "pls_prod_recipe";
    }

    public static class EvtCode {
    }

}
