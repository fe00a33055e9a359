package com.renvevex.ims.bs.util;

/**
 * Every member here is a static final String or int set from a literal, so javac copies these
 * values into each class that uses them. After changing a value, every class that uses it must be
 * recompiled, or it keeps the old value.
 */
public final class BsColumnType {

/**
 * Phase parameter codes: the string key of each parameter and, where a parameter has
 * fixed options, a nested class with its integer option codes.
 */
public static class PhasePrmCode {

    /**
     * The option classes from Mesp0048 through Mesp0093 are grouped here. Their key strings
     * (MESP0048 and the rest) are declared together further down. Here YES is 0 and NO is 1, the
     * reverse of Mesp0074 and Mesp0090, where 1 means yes. Compare against these names rather than
     * treating 0 as false.
     */
    public final static class Mesp0048 {
        public final static int YES = 0;
        public final static int NO = 1;
    }

    public final static class Mesp0049 {
        public final static int BY_TABLE = 0;

        public final static int BY_DATA = 1;
    }

    public final static class Mesp0052 {
        public final static int NOT_TRIGGER = 0;

        public final static int TRIGGER = 1;
    }

    public final static class Mesp0066 {
        public final static int TUBE_STRONG_OR_RIBBON = 0;

        public final static int THE_TRAY = 1;
    }

    public final static class Mesp0071 {
        public final static int STATE_NOT_CHANGE = 0;

        public final static int AUTO = 1;
    }

    public final static class Mesp0072 {
        public final static int OFF = 0;

        public final static int ON = 1;
    }

    public final static class Mesp0074 {
        public final static int NOT = 0;

        public final static int YES = 1;
    }

    /**
     * MANUAL is 0 here, while in Mesp0020 0 is AUTO. The same word does not carry the same code
     * from one parameter to the next.
     */
    public final static class Mesp0075 {

        public final static int MANUAL = 0;

        /**
         * AUTO and AUTO_NO_IOT both equal 1, so a value that matches one always matches the other.
         * They cannot both be case labels in one switch, because Java rejects duplicate case
         * constants.
         */
        @Deprecated
        public final static int AUTO = 1;

        public final static int AUTO_NO_IOT = 1;

        public final static int AUTO_ALL = 2;
    }

    public final static class Mesp0077 {
        public final static int NOT_CLOUD = 0;

        public final static int CLOUD = 1;
    }

    /**
     * Codes start at 1 and no constant here is 0, so a value of 0 matches none of these options.
     * Mesp0028 also uses BAN = 1.
     */
    public final static class Mesp0078 {
        public final static int BAN = 1;

        public final static int ORDER_LESS_PLAN = 2;

        public final static int ORDER_LESS_PROD = 3;

        public final static int BAN_CLOSE = 4;
    }

    public final static class Mesp0080 {

        public final static int NOT = 0;

        public final static int ALLOW = 1;
    }

    public final static class Mesp0083 {

        public final static int NOT = 0;

        public final static int LABEL_LESS_MIN = 1;
    }

    public final static class Mesp0084 {

        public final static int DEMAND_CAL = 0;

        public final static int ACTUAL_CAL = 1;
    }

    /**
     * ALLOW is 0 and NOT is 1, the reverse of Mesp0080 just above, where NOT is 0 and ALLOW is 1.
     */
    public final static class Mesp0085 {

        public final static int ALLOW = 0;

        public final static int NOT = 1;
    }

    public final static class Mesp0089 {

        public final static int NOT = 0;

        public final static int CONTROL = 1;
    }

    public final static class Mesp0090 {

        public final static int NOT = 0;

        public final static int YES = 1;
    }

    /**
     * Same 0/1/2 layout as the TIPS classes further down, except the top level is named CONTROL
     * here instead of STRICT_CONTROL.
     */
    public final static class Mesp0092 {

        public final static int NOT = 0;

        public final static int TIPS = 1;

        public final static int CONTROL = 2;
    }

    public final static class Mesp0093 {

        public final static int BY_USE = 0;

        public final static int BY_PROGRAM = 1;
    }

    /**
     * From here on, a key constant is usually followed by an option class with the same name in
     * mixed case, holding the codes for that key's value. Keys with no such class, like WMSP0003
     * to WMSP0006, have no fixed options listed in this file.
     */
    public final static String BSP0001 = "bsp0001";
    public final static class Bsp0001 {

        /**
         * YES is 0 and NOT is 1 here, so 0 is the affirmative choice for this key.
         */
        public final static int YES = 0;

        public final static int NOT = 1;
    }

    public final static String WMSP0001 = "wmsp0001";
    /**
     * Codes run from 1 to 4 with no 0. Wmsp0007, Wmsp0008, Wmsp0009, Wmsp0023, Wmsp0029 and
     * Wmsp0036 repeat exactly these four numbers. Each is a separate class, so editing a code here
     * leaves the others as they are.
     */
    public final static class Wmsp0001 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0002 = "wmsp0002";
    public final static class Wmsp0002 {

        /**
         * Unlike most WMSP option classes, this one defines 0, as NONE.
         */
        public final static int NONE = 0;

        //强管控
        public final static int STRICT_CONTROL = 1;

        //优先
        public final static int PREFERRED_USER = 2;
    }

    public final static String WMSP0003 = "wmsp0003";

    public final static String WMSP0004 = "wmsp0004";

    public final static String WMSP0005 = "wmsp0005";

    public final static String WMSP0006 = "wmsp0006";

    public final static String WMSP0007 = "wmsp0007";
    public final static class Wmsp0007 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0008 = "wmsp0008";
    public final static class Wmsp0008 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0009 = "wmsp0009";
    public final static class Wmsp0009 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0010 = "wmsp0010";
    /**
     * Two-option classes like this one reuse MO = 1 and OUT_PROD = 2 from the four-option layout,
     * so a value of 3 or 4 matches none of their constants.
     */
    public final static class Wmsp0010 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0011 = "wmsp0011";
    public final static class Wmsp0011 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0012 = "wmsp0012";
    public final static class Wmsp0012 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0013 = "wmsp0013";
    public final static class Wmsp0013 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0014 = "wmsp0014";

    public final static String WMSP0015 = "wmsp0015";

    public final static String WMSP0016 = "wmsp0016";
    public final static class Wmsp0016 {
        public final static int LOC_USE = 1;

        public final static int MTRL_USE = 2;
    }

    public final static String WMSP0017 = "wmsp0017";
    public final static class Wmsp0017 {

        /**
         * NOT_CLUDE is the 0 option and INCLUDE is the 1 option.
         */
        public final static int NOT_CLUDE = 0;

        public final static int INCLUDE = 1;
    }

    public final static String WMSP0018 = "wmsp0018";

    public final static String WMSP0019 = "wmsp0019";

    public final static String WMSP0020 = "wmsp0020";

    public final static String WMSP0021 = "wmsp0021";
    /**
     * Codes 1 and 3 both combine material and location and differ only in the suffix, while 2 is
     * material alone. Wmsp0040 keeps 1 and 3 with the same numbers but has no 2.
     */
    public final static class Wmsp0021 {

        public final static int MTRL_AND_LOC_TO_MTRL = 1;

        public final static int MTRL = 2;

        public final static int MTRL_AND_LOC_TO_LOC = 3;
    }

    public final static String WMSP0022 = "wmsp0022";

    public final static String WMSP0023 = "wmsp0023";
    public final static class Wmsp0023 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0024 = "wmsp0024";
    public final static class Wmsp0024 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0025 = "wmsp0025";
    public final static class Wmsp0025 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0026 = "wmsp0026";
    public final static class Wmsp0026 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0027 = "wmsp0027";
    public final static class Wmsp0027 {
        /**
         * NOT is 0 here, while the other WMSP option classes around it start at 1.
         */
        public final static int NOT = 0;
        public final static int OUT_PUT_FEEDING = 1;
        public final static int MTRL_FEEDING = 2;
    }

    public final static String WMSP0029 = "wmsp0029";
    public final static class Wmsp0029 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0030 = "wmsp0030";
    public final static class Wmsp0030 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0031 = "wmsp0031";
    public final static class Wmsp0031 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0032 = "wmsp0032";
    public final static class Wmsp0032 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0034 = "wmsp0034";
    public final static class Wmsp0034 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0035 = "wmsp0035";
    public final static class Wmsp0035 {

        public final static int OUT = 1;

        public final static int PICKING = 2;
    }

    public final static String WMSP0036 = "wmsp0036";
    public final static class Wmsp0036 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0037 = "wmsp0037";
    public final static class Wmsp0037 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0038 = "wmsp0038";
    public final static class Wmsp0038 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0040 = "wmsp0040";
    /**
     * Same numbers as the matching names in Wmsp0021. No constant here is 2, so a value of 2
     * matches neither option.
     */
    public final static class Wmsp0040 {

        public final static int MTRL_AND_LOC_TO_MTRL = 1;

        public final static int MTRL_AND_LOC_TO_LOC = 3;
    }

    public final static String WMSP0041 = "wmsp0041";
    public final static class Wmsp0041 {

        /**
         * Codes start at 1. Codes 2 to 4 all share the PRODUCTING_OR_CLEAN_TAIL prefix and differ
         * only in their suffix.
         */
        public final static int SUCCESS_WORK = 1;

        //生产中或者清尾为止 - 完工后产生多余物料
        public final static int PRODUCTING_OR_CLEAN_TAIL_AND_MORE_PRODUCE = 2;

        public final static int PRODUCTING_OR_CLEAN_TAIL_AND_IN_BACK = 3;

        public final static int PRODUCTING_OR_CLEAN_TAIL_AND_RETURN_BACK = 4;
    }

    public final static String WMSP0042 = "wmsp0042";
    public final static class Wmsp0042 {
        /**
         * Codes start at 1, so 0 matches neither option.
         */
        public final static int ALLOW_NOT = 1;
        public final static int LPN_HAS = 2;
    }

    public final static String MESP0001 = "mesp0001";
    public final static class Mesp0001 {
        public final static int RACK = 1;
    }

    public final static String MESP0002 = "mesp0002";
    public final static class Mesp0002 {
        /**
         * Codes run from 1 to 3, with no 0.
         */
        public final static int BULK = 1;
        public final static int ALL = 2;
        public final static int APPOINT = 3;
    }

    public final static String MESP0003 = "mesp0003";
    public final static class Mesp0003 {
        /**
         * NOT is 0 and PRE_USE is 1.
         */
        public final static int NOT = 0;
        public final static int PRE_USE = 1;
    }

    public final static String MESP0004 = "mesp0004";

    public final static String MESP0005 = "mesp0005";

    public final static String MESP0006 = "mesp0006";
    public final static class Mesp0006 {
        /**
         * Codes start at 1 here, so NOT_PART is 1, not 0.
         */
        public final static int NOT_PART = 1;
        public final static int ALLOW_PART = 2;
    }

    public final static String MESP0007 = "mesp0007";
    public final static class Mesp0007 {
        public final static int NOT = 0;

        public final static int YES = 1;
    }

    public final static String MESP0008 = "mesp0008";
    public final static class Mesp0008 {
        public final static int NOT = 0;

        public final static int LOC_YES = 1;
    }

    public final static String MESP0009 = "mesp0009";
    public final static class Mesp0009 {
        public final static int NOT = 0;

        /**
         * A three-way option. 0 is NOT, while ALREADY and NOT_ALLOW are separate codes, 1 and 2.
         */
        public final static int ALREADY = 1;

        public final static int NOT_ALLOW = 2;
    }

    public final static String MESP0010 = "mesp0010";

    public final static String MESP0011 = "mesp0011";
    public final static class Mesp0011 {
        public final static int BOM = 0;

        public final static int MTRL = 1;
    }

    public final static String MESP0012 = "mesp0012";
    public final static class Mesp0012 {
        /**
         * STRICT_CONTROL is 1 and NOT is 2 here. In Mesp0015 to Mesp0019, Mesp0022 and Mesp0023,
         * NOT is 0 and STRICT_CONTROL is 2. Compare only against constants of the class that
         * belongs to the key being read.
         */
        public final static int STRICT_CONTROL = 1;
        public final static int NOT = 2;
    }

    public final static String MESP0013 = "mesp0013";
    public final static class Mesp0013 {
        /**
         * Codes start at 1. NOT_PASS is 1 and ALLOW_PASS is 2.
         */
        public final static int NOT_PASS = 1;

        public final static int ALLOW_PASS = 2;
    }

    public final static String MESP0014 = "mesp0014";
    public final static class Mesp0014 {
        /**
         * Codes start at 1. FROM_BOM is 1 and FROM_BOM_AND_MTRL is 2.
         */
        public final static int FROM_BOM = 1;
        public final static int FROM_BOM_AND_MTRL = 2;
    }

    public final static String MESP0015 = "mesp0015";
    public final static class Mesp0015 {
        /**
         * Mesp0016 to Mesp0019, Mesp0022 and Mesp0023 share this layout: NOT 0, TIPS 1,
         * STRICT_CONTROL 2. Each is its own class, so their values do not move together.
         */
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0016 = "mesp0016";
    public final static class Mesp0016 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0017 = "mesp0017";
    public final static class Mesp0017 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0018 = "mesp0018";
    public final static class Mesp0018 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0019 = "mesp0019";
    public final static class Mesp0019 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0020 = "mesp0020";
    public final static class Mesp0020 {
        /**
         * AUTO is 0 here, while Mesp0071 and Mesp0075 give 0 to the choice that is not automatic.
         */
        public final static int AUTO = 0;
        public final static int MANUAL = 1;

    }

    public final static String MESP0021 = "mesp0021";
    public final static class Mesp0021 {
        /**
         * SINGLE_CLIENT is 0 and NOT is 1, so 0 is the active choice for this key.
         */
        public final static int SINGLE_CLIENT = 0;
        public final static int NOT = 1;
    }

    public final static String MESP0022 = "mesp0022";
    public final static class Mesp0022 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }


    public final static String MESP0023 = "mesp0023";
    public final static class Mesp0023 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0024 = "mesp0024";

    public final static String MESP0025 = "mesp0025";

    public final static String MESP0026 = "mesp0026";
    public final static class Mesp0026 {
        public final static int NOT = 0;
        public final static int DISTINCTION = 1;
    }

    public final static String MESP0027 = "mesp0027";
    public final static class Mesp0027 {
        /**
         * PROD is 1, PCB is 2 and PROD_FIRST is 3. No constant here is 0.
         */
        public final static int PROD= 1;

        public final static int PCB = 2;

        public final static int PROD_FIRST = 3;
    }

    public final static String MESP0028 = "mesp0028";
    public final static class Mesp0028 {

        /**
         * BAN is 1 and NOT is 2. No constant here is 0.
         */
        public final static int BAN = 1;

        public final static int NOT = 2;
    }

    public final static String MESP0029 = "mesp0029";

    public final static String MESP0030 = "mesp0030";
    public final static class Mesp0030 {

        public final static int NOT = 0;

        /**
         * NEED_CLEAR is 1 here but 0 in Mesp0035. The same name maps to different codes in the two
         * classes.
         */
        public final static int NEED_CLEAR = 1;
    }

    public final static String MESP0031 = "mesp0031";

    public final static String MESP0032 = "mesp0032";

    public final static String MESP0033 = "mesp0033";
    public final static class Mesp0033 {

        public final static int NOT = 0;

        public final static int NOT_INPUT_NEW_MO = 1;
    }

    public final static String MESP0034 = "mesp0034";
    public final static class Mesp0034 {
        /**
         * QD_MAIN_CODE_ALL is 0 and QD_MAIN_CODE_POS_CODE is 1.
         */
        public final static int QD_MAIN_CODE_ALL = 0;
        public final static int QD_MAIN_CODE_POS_CODE = 1;
    }

    public final static String MESP0035 = "mesp0035";
    public final static class Mesp0035 {
        /**
         * NEED_CLEAR is 0 here, and both 1 and 2 mean no clearing, with 2 being ALL_NOT_CLEAR.
         */
        public final static int NEED_CLEAR = 0;
        public final static int NOT_CLEAR = 1;
        public final static int ALL_NOT_CLEAR = 2;
    }

    public final static String MESP0036 = "mesp0036";

    public final static String MESP0037 = "mesp0037";
    public final static class Mesp0037 {
        /**
         * Mesp0045 uses the same NOT/TIPS/NOT_ALLOW codes, 0/1/2. NOT_ALLOW takes the place that
         * STRICT_CONTROL has in Mesp0015.
         */
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int NOT_ALLOW = 2;
    }

    public final static String MESP0038 = "mesp0038";
    public final static class Mesp0038 {
        /**
         * Mesp0039 and Mesp0040 repeat these three codes exactly.
         */
        public final static int NOT = 0;
        public final static int CAL_BY_STANDARD = 1;//按标准
        public final static int CAL_BY_STANDARD_AND_EXTR = 2;
    }

    public final static String MESP0039 = "mesp0039";
    public final static class Mesp0039 {
        public final static int NOT = 0;
        public final static int CAL_BY_STANDARD = 1;//按标准
        public final static int CAL_BY_STANDARD_AND_EXTR = 2;
    }

    public final static String MESP0040 = "mesp0040";
    public final static class Mesp0040 {
        public final static int NOT = 0;
        public final static int CAL_BY_STANDARD = 1;//按标准
        public final static int CAL_BY_STANDARD_AND_EXTR = 2;
    }

    public final static String MESP0041 = "mesp0041";

    public final static String MESP0042 = "mesp0042";

    public final static String MESP0043 = "mesp0043";

    public final static String MESP0044 = "mesp0044";
    public final static class Mesp0044 {
        /**
         * WRITE is 0 and NO_WRITE is 1, so 0 is the active choice.
         */
        public final static int WRITE = 0;
        public final static int NO_WRITE = 1;
    }

    public final static String MESP0045 = "mesp0045";
    public final static class Mesp0045 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int NOT_ALLOW = 2;
    }

    /**
     * Mesp0046 is the one MESP option class placed right after its key string. The others from
     * Mesp0048 up sit at the top of PhasePrmCode.
     */
    public final static String MESP0046 = "mesp0046";

    public final static class Mesp0046 {
        public final static int NO = 0;

        public final static int YES = 1;
    }

    public final static String MESP0047 = "mesp0047";

    /**
     * The key strings from MESP0048 to MESP0093 go with the option classes at the top of
     * PhasePrmCode that share their names.
     */
    public final static String MESP0048 = "mesp0048";

    public final static String MESP0049 = "mesp0049";

    public final static String MESP0050 = "mesp0050";

    public final static String MESP0051 = "mesp0051";

    public final static String MESP0052 = "mesp0052";

    public final static String MESP0053 = "mesp0053";

    public final static String MESP0054 = "mesp0054";

    public final static String MESP0055 = "mesp0055";

    public final static String MESP0056 = "mesp0056";

    public final static String MESP0057 = "mesp0057";

    public final static String MESP0058 = "mesp0058";

    public final static String MESP0059 = "mesp0059";

    public final static String MESP0060 = "mesp0060";

    public final static String MESP0061 = "mesp0061";

    public final static String MESP0062 = "mesp0062";

    public final static String MESP0063 = "mesp0063";

    public final static String MESP0064 = "mesp0064";

    public final static String MESP0065 = "mesp0065";

    public final static String MESP0066 = "mesp0066";

    public final static String MESP0067 = "mesp0067";

    public final static String MESP0068 = "mesp0068";

    public final static String MESP0069 = "mesp0069";

    public final static String MESP0070 = "mesp0070";

    public final static String MESP0071 = "mesp0071";

    public final static String MESP0072 = "mesp0072";

    public final static String MESP0073 = "mesp0073";

    public final static String MESP0074 = "mesp0074";

    public final static String MESP0075 = "mesp0075";

    public final static String MESP0076 = "mesp0076";

    public final static String MESP0077 = "mesp0077";

    public final static String MESP0078 = "mesp0078";

    public final static String MESP0079 = "mesp0079";

    public final static String MESP0080 = "mesp0080";

    public final static String MESP0081 = "mesp0081";

    public final static String MESP0082 = "mesp0082";

    public final static String MESP0083 = "mesp0083";

    public final static String MESP0084 = "mesp0084";

    public final static String MESP0085 = "mesp0085";

    public final static String MESP0086 = "mesp0086";

    public final static String MESP0087 = "mesp0087";

    public final static String MESP0088 = "mesp0088";

    public final static String MESP0089 = "mesp0089";

    public final static String MESP0090 = "mesp0090";

    public final static String MESP0091 = "mesp0091";

    public final static String MESP0092 = "mesp0092";

    public final static String MESP0093 = "mesp0093";

    /**
     * These keys use the prefix "mespp", with a double p. MESPP0001 ("mespp0001") and MESP0001
     * ("mesp0001") are different keys, so a one-letter slip in the name selects another parameter.
     */
    public static final String MESPP0001 = "mespp0001";
    public static final String MESPP0002 = "mespp0002";
    public static final String MESPP0003 = "mespp0003";
    public static final String MESPP0004 = "mespp0004";
    public static final String MESPP0005 = "mespp0005";
    public static final String MESPP0006 = "mespp0006";
    public static final String MESPP0007 = "mespp0007";
    public static final String MESPP0009 = "mespp0009";
    public static final String MESPP0010 = "mespp0010";
    public static final String MESPP0011 = "mespp0011";
    public static final String MESPP0012 = "mespp0012";
    public static final String MESPP0013 = "mespp0013";
    public static final String MESPP0014 = "mespp0014";
    public static final String MESPP0015 = "mespp0015";
    public static final String MESPP0016 = "mespp0016";
    public static final String MESPP0017 = "mespp0017";
    public static final String MESPP0018 = "mespp0018";
    public static final String MESPP0019 = "mespp0019";
    public static final String MESPP0020 = "mespp0020";
    public static final String MESPP0021 = "mespp0021";

    /**
     * The numbering of the MESP keys continues here from MESP0093 after the MESPP block.
     */
    public static final String MESP0094 = "mesp0094";
    public static final String MESP0095 = "mesp0095";
    public static final String MESP0096 = "mesp0096";
    public static final String MESP0097 = "mesp0097";
    public static final String MESP0098 = "mesp0098";
    public static final String MESP0099 = "mesp0099";
    public static final String MESP0100 = "mesp0100";

    public static final String MESP0101 = "mesp0101";

    public static final String MESP0102 = "mesp0102";

    public static final String MESP0103 = "mesp0103";
    public final static class Mesp0103 {
        /**
         * Codes run from 1 to 3, with no 0. CONTROL_N is 1 and CONTROL_Y is 2, not 0 and 1.
         */
        public final static int CONTROL_N = 1;
        public final static int CONTROL_Y = 2;
        public final static int CONTROL_INQUIRY = 3;
    }

    public static final String MESP0105 = "mesp0105";
    public static final String MESP0106 = "mesp0106";
    public static final String MESP0107 = "mesp0107";
    public static final String MESP0108 = "mesp0108";
    public static final String MESP0109 = "mesp0109";
    public static final String MESP0110 = "mesp0110";
    public static final String MESP0111 = "mesp0111";
    public static final String MESP0112 = "mesp0112";


    public final static String MESP0113 = "mesp0113";

    public final static String MESP0114 = "mesp0114";

    public static final String MESP0115 = "mesp0115";

    public static final String MESP0116 = "mesp0116";

    public static final String MESP0117 = "mesp0117";

    public static final String MESP0118 = "mesp0118";

    public final static String MESP0120 = "mesp0120";

    public final static String MESP0121 = "mesp0121";

    public final static String MESP0122 = "mesp0122";

    public final static String MESP0123 = "mesp0123";

    public final static String MESP0124 = "mesp0124";

    public final static String MESP0125 = "mesp0125";

    public final static String MESP0126 = "mesp0126";

    public final static String MESP0127 = "mesp0127";

    public final static String MESP0128 = "mesp0128";

    public final static String MESP0129 = "mesp0129";

    public final static String MESP0134 = "mesp0134";

    public final static String QCSP0001 = "qcsp0001";

    public final static String QCSP0002 = "qcsp0002";

    public final static String MASP0001 = "masp0001";

    public final static String MASP0002 = "masp0002";

    public final static String MASP0003 = "masp0003";

    public final static String MASP0004 = "masp0004";

    public final static String MASP0005 = "masp0005";

    public final static String MASP0006 = "masp0006";

    public final static String MASP0007 = "masp0007";

    public final static String MASP0008 = "masp0008";

    public final static String MASP0009 = "masp0009";

    public final static String MASP0010 = "masp0010";

    public final static String MASP0011 = "masp0011";

    public final static String MASP0012 = "masp0012";

    public final static String MASP0013 = "masp0013";

    public final static String MASP0014 = "masp0014";

    public final static String MASP0015 = "masp0015";

    public final static String MASP0016 = "masp0016";

    public final static String MASP0017 = "masp0017";

    public final static String MASP0018 = "masp0018";

    public final static String MASP0019 = "masp0019";

    public final static String MASP0020 = "masp0020";

    public final static String MASP0021 = "masp0021";
}
}
