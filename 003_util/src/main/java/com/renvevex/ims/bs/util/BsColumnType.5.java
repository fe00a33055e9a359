package com.renvevex.ims.bs.util;

/**
 * Holder for nested groups of code constants. The int groups reuse the same numbers with different
 * meanings. For example, PASS is 1 in MoQltyStat, OutQcStat and InQcStat, and OK is 1 in
 * SendStatus and ImsStatus but 3 in QueueStatus. A stored number can only be read against its own
 * group. Several groups use 0 (UNKNOWN, TO_BE_SEND, NOT, NO_HAND, MO, OTHER, TO_BE_PROCESSED),
 * which is also the value of an int field nobody assigned. In those groups such a field already
 * reads as that state. MoQltyStat has no 0 entry, so there 0 matches no constant.
 */
public final class BsColumnType {

	/**
	 * 消息事件码
	 * 
	 */
	public static class EvtCode {

		/**
		 * Each event code's value is the same text as its name, so the constant and the literal
		 * string compare equal. These are compile-time String constants, so the compiler inlines
		 * them into every class that uses them. Changing a value only takes effect in classes that
		 * are recompiled. Values must stay unique across all groups. If two names share one
		 * string, equals and a switch cannot tell them apart, and a switch with both as case
		 * labels will not compile.
		 */
		public static final String EVT_BS00001 = "EVT_BS00001";
		public static final String EVT_BS00002 = "EVT_BS00002";
		public static final String EVT_BS00003 = "EVT_BS00003";
		public static final String EVT_BS00004 = "EVT_BS00004";
		public static final String EVT_BS00005 = "EVT_BS00005";
		public static final String EVT_BS00006 = "EVT_BS00006";
		

		/*仓库管理*/
		public static final String EVT_BS00007 = "EVT_BS00007";
		public static final String EVT_BS00008 = "EVT_BS00008";
		public static final String EVT_BS00009 = "EVT_BS00009";
		public static final String EVT_BS00010 = "EVT_BS00010";
		public static final String EVT_BS00011 = "EVT_BS00011";
		public static final String EVT_BS00012 = "EVT_BS00012";
		public static final String EVT_BS00013 = "EVT_BS00013";
		public static final String EVT_BS00014 = "EVT_BS00014";
		public static final String EVT_BS00015 = "EVT_BS00015";
		public static final String EVT_BS00016 = "EVT_BS00016";
		public static final String EVT_BS00017 = "EVT_BS00017";
		public static final String EVT_BS00018 = "EVT_BS00018";
		public static final String EVT_BS00019 = "EVT_BS00019";
		public static final String EVT_BS00020 = "EVT_BS00020";
		public static final String EVT_BS00021 = "EVT_BS00021";
		public static final String EVT_BS00022 = "EVT_BS00022";
		public static final String EVT_BS00023 = "EVT_BS00023";
		public static final String EVT_BS00024 = "EVT_BS00024";
		public static final String EVT_BS00025 = "EVT_BS00025";
		public static final String EVT_BS00026 = "EVT_BS00026";
		public static final String EVT_BS00027 = "EVT_BS00027";
		public static final String EVT_BS00028 = "EVT_BS00028";
		public static final String EVT_BS00029 = "EVT_BS00029";
		public static final String EVT_BS00030 = "EVT_BS00030";
		public static final String EVT_BS00031 = "EVT_BS00031";
		public static final String EVT_BS00032 = "EVT_BS00032";
		public static final String EVT_BS00033 = "EVT_BS00033";
		public static final String EVT_BS00034 = "EVT_BS00034";
		public static final String EVT_BS00035 = "EVT_BS00035";
		public static final String EVT_BS00036 = "EVT_BS00036";
		public static final String EVT_BS00037 = "EVT_BS00037";
		

		/**
		 * WMS codes use five digits after the prefix, as in EVT_WMS00001. A new code must keep
		 * that width, or its text will not follow the group's pattern.
		 */
		public static final String EVT_WMS00001 = "EVT_WMS00001";
		public static final String EVT_WMS00002 = "EVT_WMS00002";
		public static final String EVT_WMS00003 = "EVT_WMS00003";
		public static final String EVT_WMS00004 = "EVT_WMS00004";
		public static final String EVT_WMS00005 = "EVT_WMS00005";
		public static final String EVT_WMS00006 = "EVT_WMS00006";
		public static final String EVT_WMS00007 = "EVT_WMS00007";
		public static final String EVT_WMS00008 = "EVT_WMS00008";
		public static final String EVT_WMS00009 = "EVT_WMS00009";
		public static final String EVT_WMS00010 = "EVT_WMS00010";
		public static final String EVT_WMS00011 = "EVT_WMS00011";
		public static final String EVT_WMS00012 = "EVT_WMS00012";
		public static final String EVT_WMS00013 = "EVT_WMS00013";
		public static final String EVT_WMS00014 = "EVT_WMS00014";
		public static final String EVT_WMS00015 = "EVT_WMS00015";
		public static final String EVT_WMS00016 = "EVT_WMS00016";
		public static final String EVT_WMS00017 = "EVT_WMS00017";
		public static final String EVT_WMS00018 = "EVT_WMS00018";
		public static final String EVT_WMS00019 = "EVT_WMS00019";
		public static final String EVT_WMS00020 = "EVT_WMS00020";
		public static final String EVT_WMS00021 = "EVT_WMS00021";
		public static final String EVT_WMS00022 = "EVT_WMS00022";
		public static final String EVT_WMS00023 = "EVT_WMS00023";
		public static final String EVT_WMS00024 = "EVT_WMS00024";
		public static final String EVT_WMS00025 = "EVT_WMS00025";
		public static final String EVT_WMS00026 = "EVT_WMS00026";
		public static final String EVT_WMS00027 = "EVT_WMS00027";
		public static final String EVT_WMS00028 = "EVT_WMS00028";
		public static final String EVT_WMS00029 = "EVT_WMS00029";
		public static final String EVT_WMS00030 = "EVT_WMS00030";
		public static final String EVT_WMS00031 = "EVT_WMS00031";
		public static final String EVT_WMS00032 = "EVT_WMS00032";
		public static final String EVT_WMS00033 = "EVT_WMS00033";
		public static final String EVT_WMS00034 = "EVT_WMS00034";
		public static final String EVT_WMS00035 = "EVT_WMS00035";
		public static final String EVT_WMS00036 = "EVT_WMS00036";
		public static final String EVT_WMS00037 = "EVT_WMS00037";
		public static final String EVT_WMS00038 = "EVT_WMS00038";
		public static final String EVT_WMS00039 = "EVT_WMS00039";
		public static final String EVT_WMS00040 = "EVT_WMS00040";
		public static final String EVT_WMS00041 = "EVT_WMS00041";
		public static final String EVT_WMS00042 = "EVT_WMS00042";
		public static final String EVT_WMS00043 = "EVT_WMS00043";
		public static final String EVT_WMS00044 = "EVT_WMS00044";
		public static final String EVT_WMS00045 = "EVT_WMS00045";
		public static final String EVT_WMS00046 = "EVT_WMS00046";
		public static final String EVT_WMS00047 = "EVT_WMS00047";
		public static final String EVT_WMS00048 = "EVT_WMS00048";
		public static final String EVT_WMS00049 = "EVT_WMS00049";
		public static final String EVT_WMS00050 = "EVT_WMS00050";
		public static final String EVT_WMS00051 = "EVT_WMS00051";
		public static final String EVT_WMS00052 = "EVT_WMS00052";
		public static final String EVT_WMS00053 = "EVT_WMS00053";
		public static final String EVT_WMS00054 = "EVT_WMS00054";
		public static final String EVT_WMS00055 = "EVT_WMS00055";
		public static final String EVT_WMS00056 = "EVT_WMS00056";
		public static final String EVT_WMS00057 = "EVT_WMS00057";
		public static final String EVT_WMS00058 = "EVT_WMS00058";
		public static final String EVT_WMS00059 = "EVT_WMS00059";
		public static final String EVT_WMS00060 = "EVT_WMS00060";
		/**
		 * The numbering goes from EVT_WMS00060 straight to EVT_WMS00062. No constant in this class
		 * has the value EVT_WMS00061.
		 */
		public static final String EVT_WMS00062 = "EVT_WMS00062";
		public static final String EVT_WMS00063 = "EVT_WMS00063";
		public static final String EVT_WMS00064 = "EVT_WMS00064";
		public static final String EVT_WMS00065 = "EVT_WMS00065";
		/**
		 * The numbering goes from EVT_WMS00065 to EVT_WMS00067, so EVT_WMS00066 has no constant
		 * here.
		 */
		public static final String EVT_WMS00067 = "EVT_WMS00067";
		public static final String EVT_WMS00068 = "EVT_WMS00068";



		/*物料管理*/
		public static final String EVT_MES00001 = "EVT_MES00001";
		/**
		 * MES codes use five digits after the prefix, the same width as BS and WMS.
		 */
		public static final String EVT_MES00002 = "EVT_MES00002";
		public static final String EVT_MES00003 = "EVT_MES00003";
		public static final String EVT_MES00004 = "EVT_MES00004";
		public static final String EVT_MES00005 = "EVT_MES00005";
		public static final String EVT_MES00006 = "EVT_MES00006";
		public static final String EVT_MES00007 = "EVT_MES00007";
		public static final String EVT_MES00008 = "EVT_MES00008";
		public static final String EVT_MES00009 = "EVT_MES00009";
		public static final String EVT_MES00010 = "EVT_MES00010";
		public static final String EVT_MES00011 = "EVT_MES00011";
		public static final String EVT_MES00012 = "EVT_MES00012";
		public static final String EVT_MES00013 = "EVT_MES00013";
		public static final String EVT_MES00014 = "EVT_MES00014";
		public static final String EVT_MES00015 = "EVT_MES00015";
		public static final String EVT_MES00016 = "EVT_MES00016";
		public static final String EVT_MES00017 = "EVT_MES00017";
		public static final String EVT_MES00018 = "EVT_MES00018";
		public static final String EVT_MES00019 = "EVT_MES00019";
		public static final String EVT_MES00020 = "EVT_MES00020";
		public static final String EVT_MES00021 = "EVT_MES00021";
		public static final String EVT_MES00022 = "EVT_MES00022";
		public static final String EVT_MES00023 = "EVT_MES00023";
		public static final String EVT_MES00024 = "EVT_MES00024";
		public static final String EVT_MES00025 = "EVT_MES00025";
		public static final String EVT_MES00026 = "EVT_MES00026";
		public static final String EVT_MES00027 = "EVT_MES00027";
		public static final String EVT_MES00028 = "EVT_MES00028";
		public static final String EVT_MES00029 = "EVT_MES00029";
		public static final String EVT_MES00030 = "EVT_MES00030";
		public static final String EVT_MES00031 = "EVT_MES00031";
		public static final String EVT_MES00032 = "EVT_MES00032";
		public static final String EVT_MES00033 = "EVT_MES00033";
		public static final String EVT_MES00034 = "EVT_MES00034";
		public static final String EVT_MES00035 = "EVT_MES00035";
		public static final String EVT_MES00036 = "EVT_MES00036";
		public static final String EVT_MES00037 = "EVT_MES00037";
		public static final String EVT_MES00038 = "EVT_MES00038";
		public static final String EVT_MES00039 = "EVT_MES00039";
		public static final String EVT_MES00040 = "EVT_MES00040";
		public static final String EVT_MES00041 = "EVT_MES00041";
		public static final String EVT_MES00042 = "EVT_MES00042";
		/**
		 * The numbering goes from EVT_MES00042 to EVT_MES00045, so neither 00043 nor 00044 is
		 * defined in this class.
		 */
		public static final String EVT_MES00045 = "EVT_MES00045";
		public static final String EVT_MES00046 = "EVT_MES00046";
		public static final String EVT_MES00047 = "EVT_MES00047";
		public static final String EVT_MES00048 = "EVT_MES00048";
		public static final String EVT_MES00049 = "EVT_MES00049";
		public static final String EVT_MES00050 = "EVT_MES00050";
		/**
		 * The numbering goes from EVT_MES00050 to EVT_MES00055, so 00051 through 00054 are not
		 * defined in this class.
		 */
		public static final String EVT_MES00055 = "EVT_MES00055";
		public static final String EVT_MES00056 = "EVT_MES00056";



		/*设备管理*/
		public static final String EVT_EAM000001 = "EVT_EAM000001";
		/**
		 * EAM codes use six digits after the prefix, one more than MES. For example, EVT_EAM000002
		 * versus EVT_MES00002. A new code copied from a five-digit group would have the wrong
		 * width.
		 */
		public static final String EVT_EAM000002 = "EVT_EAM000002";
		public static final String EVT_EAM000003 = "EVT_EAM000003";
		public static final String EVT_EAM000004 = "EVT_EAM000004";
		public static final String EVT_EAM000005 = "EVT_EAM000005";
		public static final String EVT_EAM000006 = "EVT_EAM000006";
		public static final String EVT_EAM000007 = "EVT_EAM000007";
		public static final String EVT_EAM000008 = "EVT_EAM000008";
		public static final String EVT_EAM000009 = "EVT_EAM000009";
		public static final String EVT_EAM000010 = "EVT_EAM000010";
		public static final String EVT_EAM000011 = "EVT_EAM000011";
		public static final String EVT_EAM000012 = "EVT_EAM000012";
		public static final String EVT_EAM000013 = "EVT_EAM000013";
		public static final String EVT_EAM000014 = "EVT_EAM000014";
		public static final String EVT_EAM000015 = "EVT_EAM000015";
		public static final String EVT_EAM000016 = "EVT_EAM000016";
		public static final String EVT_EAM000017 = "EVT_EAM000017";
		public static final String EVT_EAM000018 = "EVT_EAM000018";
		public static final String EVT_EAM000019 = "EVT_EAM000019";
		public static final String EVT_EAM000020 = "EVT_EAM000020";
		public static final String EVT_EAM000021 = "EVT_EAM000021";
		public static final String EVT_EAM000022 = "EVT_EAM000022";
		public static final String EVT_EAM000023 = "EVT_EAM000023";
		public static final String EVT_EAM000024 = "EVT_EAM000024";
		public static final String EVT_EAM000025 = "EVT_EAM000025";
		public static final String EVT_EAM000026 = "EVT_EAM000026";
		public static final String EVT_EAM000027 = "EVT_EAM000027";
		public static final String EVT_EAM000028 = "EVT_EAM000028";
		public static final String EVT_EAM000029 = "EVT_EAM000029";
		public static final String EVT_EAM000030 = "EVT_EAM000030";
		public static final String EVT_EAM000031 = "EVT_EAM000031";
		public static final String EVT_EAM000032 = "EVT_EAM000032";
		public static final String EVT_EAM000033 = "EVT_EAM000033";
		public static final String EVT_EAM000034 = "EVT_EAM000034";
		public static final String EVT_EAM000035 = "EVT_EAM000035";
		public static final String EVT_EAM000036 = "EVT_EAM000036";
		public static final String EVT_EAM000037 = "EVT_EAM000037";
		public static final String EVT_EAM000038 = "EVT_EAM000038";
		public static final String EVT_EAM000039 = "EVT_EAM000039";
		public static final String EVT_EAM000040 = "EVT_EAM000040";
		/**
		 * The numbering goes from EVT_EAM000040 to EVT_EAM000043, so 000041 and 000042 are not
		 * defined in this class.
		 */
		public static final String EVT_EAM000043 = "EVT_EAM000043";
		public static final String EVT_EAM000044 = "EVT_EAM000044";
		public static final String EVT_EAM000045 = "EVT_EAM000045";
		public static final String EVT_EAM000046 = "EVT_EAM000046";



		/*质量管理*/
		public static final String EVT_QCS000001 = "EVT_QCS000001";
		/**
		 * QCS codes use six digits, like EAM, and run without a break from 000001 to 000035.
		 */
		public static final String EVT_QCS000002 = "EVT_QCS000002";
		public static final String EVT_QCS000003 = "EVT_QCS000003";
		public static final String EVT_QCS000004 = "EVT_QCS000004";
		public static final String EVT_QCS000005 = "EVT_QCS000005";
		public static final String EVT_QCS000006 = "EVT_QCS000006";
		public static final String EVT_QCS000007 = "EVT_QCS000007";
		public static final String EVT_QCS000008 = "EVT_QCS000008";
		public static final String EVT_QCS000009 = "EVT_QCS000009";
		public static final String EVT_QCS000010 = "EVT_QCS000010";
		public static final String EVT_QCS000011 = "EVT_QCS000011";
		public static final String EVT_QCS000012 = "EVT_QCS000012";
		public static final String EVT_QCS000013 = "EVT_QCS000013";
		public static final String EVT_QCS000014 = "EVT_QCS000014";
		public static final String EVT_QCS000015 = "EVT_QCS000015";
		public static final String EVT_QCS000016 = "EVT_QCS000016";
		public static final String EVT_QCS000017 = "EVT_QCS000017";
		public static final String EVT_QCS000018 = "EVT_QCS000018";
		public static final String EVT_QCS000019 = "EVT_QCS000019";
		public static final String EVT_QCS000020 = "EVT_QCS000020";
		public static final String EVT_QCS000021 = "EVT_QCS000021";
		public static final String EVT_QCS000022 = "EVT_QCS000022";
		public static final String EVT_QCS000023 = "EVT_QCS000023";
		public static final String EVT_QCS000024 = "EVT_QCS000024";
		public static final String EVT_QCS000025 = "EVT_QCS000025";
		public static final String EVT_QCS000026 = "EVT_QCS000026";
		public static final String EVT_QCS000027 = "EVT_QCS000027";
		public static final String EVT_QCS000028 = "EVT_QCS000028";
		public static final String EVT_QCS000029 = "EVT_QCS000029";
		public static final String EVT_QCS000030 = "EVT_QCS000030";
		public static final String EVT_QCS000031 = "EVT_QCS000031";
		public static final String EVT_QCS000032 = "EVT_QCS000032";
		public static final String EVT_QCS000033 = "EVT_QCS000033";
		public static final String EVT_QCS000034 = "EVT_QCS000034";
		public static final String EVT_QCS000035 = "EVT_QCS000035";
		


		/*供应商管理*/
		public static final String EVT_SUP000001 = "EVT_SUP000001";
		/**
		 * SUP codes use six digits and run without a break from 000001 to 000010.
		 */
		public static final String EVT_SUP000002 = "EVT_SUP000002";
		public static final String EVT_SUP000003 = "EVT_SUP000003";
		public static final String EVT_SUP000004 = "EVT_SUP000004";
		public static final String EVT_SUP000005 = "EVT_SUP000005";
		public static final String EVT_SUP000006 = "EVT_SUP000006";
		public static final String EVT_SUP000007 = "EVT_SUP000007";
		public static final String EVT_SUP000008 = "EVT_SUP000008";
		public static final String EVT_SUP000009 = "EVT_SUP000009";
		public static final String EVT_SUP000010 = "EVT_SUP000010";



		/*推送后台*/
		public static final String EVT_MAS0001 = "EVT_MAS0001";
		/**
		 * MAS codes use only four digits after the prefix, as in EVT_MAS0004. The numbering goes
		 * from EVT_MAS0001 straight to EVT_MAS0004, so 0002 and 0003 are not defined in this
		 * class.
		 */
		public static final String EVT_MAS0004 = "EVT_MAS0004";
		public static final String EVT_MAS0005 = "EVT_MAS0005";
		public static final String EVT_MAS0006 = "EVT_MAS0006";
		public static final String EVT_MAS0007 = "EVT_MAS0007";
		public static final String EVT_MAS0008 = "EVT_MAS0008";
		public static final String EVT_MAS0009 = "EVT_MAS0009";
		public static final String EVT_MAS0010 = "EVT_MAS0010";
		public static final String EVT_MAS0011 = "EVT_MAS0011";
		public static final String EVT_MAS0012 = "EVT_MAS0012";
		public static final String EVT_MAS0013 = "EVT_MAS0013";
		public static final String EVT_MAS0014 = "EVT_MAS0014";
		public static final String EVT_MAS0015 = "EVT_MAS0015";
		public static final String EVT_MAS0016 = "EVT_MAS0016";
		public static final String EVT_MAS0017 = "EVT_MAS0017";
		public static final String EVT_MAS0018 = "EVT_MAS0018";
		public static final String EVT_MAS0019 = "EVT_MAS0019";
		public static final String EVT_MAS0020 = "EVT_MAS0020";
		public static final String EVT_MAS0021 = "EVT_MAS0021";
		public static final String EVT_MAS0022 = "EVT_MAS0022";
		public static final String EVT_MAS0023 = "EVT_MAS0023";
		public static final String EVT_MAS0024 = "EVT_MAS0024";	

		/*段码*/		
		public static final String EVT_PCB00002 = "EVT_PCB00002";
		/**
		 * PCB codes use five digits and start at EVT_PCB00002. No constant in this class has the
		 * value EVT_PCB00001.
		 */
		public static final String EVT_PCB00003 = "EVT_PCB00003";
		public static final String EVT_PCB00004 = "EVT_PCB00004";
		public static final String EVT_PCB00005 = "EVT_PCB00005";
		public static final String EVT_PCB00006 = "EVT_PCB00006";
		public static final String EVT_PCB00007 = "EVT_PCB00007";
		public static final String EVT_PCB00008 = "EVT_PCB00008";
		public static final String EVT_PCB00009 = "EVT_PCB00009";
		/**
		 * The numbering goes from EVT_PCB00009 to EVT_PCB00012, so 00010 and 00011 are not defined
		 * in this class.
		 */
		public static final String EVT_PCB00012 = "EVT_PCB00012";
		public static final String EVT_PCB00013 = "EVT_PCB00013";
		public static final String EVT_PCB00014 = "EVT_PCB00014";
						
	}
	
	/**
	 * 工单质量状态。
	 * 
	 */
	public static class MoQltyStat {

		/** 通过 */
		public static final int PASS = 1;

		/** 不合格。 */
		public static final int NG = 2;
	}
	
	/**
	 * 出货检验状态。
	 * 
	 */
	public static class OutQcStat {

		/** 未知。 */
		public static final int UNKNOWN = 0;

		/** 通过 */
		public static final int PASS = 1;

		/** 不合格。 */
		public static final int NG = 2;

	}

	/**
	 * 质量状态。
	 * 
	 */
	public static class OnlineChkQlty {

		/** 未知。 */
		public static final int UNKNOWN = 0;

		/** 良品。 */
		public static final int GOOD = 1;

		/** 不良品。 */
		public static final int BAD = 2;

	}

	/**
	 * 来料检验状态。
	 * 
	 */
	public static class InQcStat {

		/** 未知。 */
		public static final int UNKNOWN = 0;

		/** 通过 */
		public static final int PASS = 1;

		/** 不合格。 */
		public static final int NG = 2;

	}

	/**
	 * 物料跟踪类型。
	 * 
	 */
	public static class MtrlTfType {

		/** 全部。 */
		public static final int ALL = 1;

		/** 所有新工单上料的物料批次号。 */
		public static final int ALL_NEW_MO = 2;

		/** 不在旧工单（上过线或未上线）的物料批次号。 */
		public static final int ALL_NEW_MO_NOT_US_OLD = 3;

		/** 所有旧工单（上过线或未上线）所绑定的物料批次号。 */
		public static final int ALL_OLD_MO = 4;

	}
	
	/**
	 * 工单状态。
	 * 
	 */
	public static class TfMoStat {

		/** 成功作业 */
		public static final int SUCCESS_WORK = 1;

		/** 中断作业 */
		public static final int STOP_WORK = 2;

	}

	/**
	 * 待下料记录表跟踪成型状态标识
	 */
	public static class TfStat {

		/** 可追溯 */
		public static final int READY = 1;

		/** 已追溯。 */
		public static final int ALREADY = 2;

	}
	
	/**
	 * 头次料、余料检验的物料跟踪类型。 
	 * 
	 */
	public static class MtoolTfType {

		/** 全部。 */
		public static final int ALL = 1;

		/** 所有SSP工单上料的物料批次号（检验一次、检验首次及首次后转余料） */
		public static final int NEW_MO = 2;

		/** SSP工单上料的物料批次号，但未过SMT(检验一次、检验首次) */
		public static final int NEW_MO_SAVE = 3;

		/** 过smt后的新工单的余料批次号，之前的旧工单的余料以及所有MTOOL检验的物料批次号 */
		public static final int ALL_SAVE_OLD_MO = 4;

	}
	
	/**
	 * SMT照板是生成第一次机台时候是生成一个站位及全部站位。 
	 * 
	 */
	public static class SmtCreLb {

		/** 一个站位 */
		public static final int ONE_SIDE = 1;

		/** 全部站位 */
		public static final int ALL_SIDE = 2;

	}
	
	/**
	 * 尾次料跟踪类型。
	 * 
	 */
	public static class PostTfType {

		/** 全部。 */
		public static final int ALL = 1;

		/** 所有后段工单所跟踪的的物料批次号。 */
		public static final int ALL_NEW = 2;
	}
	
	/**
	 * 自定义触发后台异常的数据是否有人工干预。 
	 * 
	 */
	public static class ExceHandStat {

		/** 无人工干预 */
		public static final int NO_HAND = 0;

		/** 有人工干预 */
		public static final int YES_HAND = 1;
		
		/** 不做异常判定 */
		public static final int IGNORE = 2;

	}
	
	/**
	 * 主数据源的标识
	 * 	MO 主数据来源为MO; 
		HAND 主数据来源为手工添加
	 * 
	 */
	public static class ExceSrc {

		/** 来源为MO */
		public static final int MO = 0;

		/** 来源为手工添加 */
		public static final int HAND = 1;
		
	}
	
	/**
	 * 调出来源类型
	 * 0其它   1 制令生产调用   2  出货工单BS006102   3  换线工单 bs006661  4 备料上料生产  5 SMT按站位调拨
	 */
	public final static class SwhsrcType{
		/** 其它 */
		public final static int OTHER = 0;
		/**1  制令生产调用*/
		public final static int MO = 1;
		/**2  出货工单  参考 bs006102*/
		public final static int OUT_MN = 2;
		/**3 换线工单 bs006661*/ 
		public final static int TS_MN = 3;
		/** 4 备料上料生产 */
		public final static int AUX_MN = 4;
		/** 5  SMT按站位调拨*/
		public final static int ALLOT = 5;
	}
	
	/** 
	 * 推送状态 
	 */
	public final static class SendStatus{
		/** 待推送 */
		public final static int TO_BE_SEND = 0;
		/** 正常 */
		public final static int OK = 1;
		/** 推送异常 */
		public final static int ERROR = 2;
	}
	
	/** 
	 * IMS业务类型 
	 */
	public final static class ImsType{
		/** 不需要处理的消息 */
		public final static int NOT = 0;
		/** MP绑定储位 */
		public final static int BIND_STORELOC = 1;
		/** MP解绑储位 */
		public final static int UNBIND_STORELOC = 2;
		/** MP初始绑定物料 */
		public final static int MP_FIRST = 3;
		/** TEST绑定储位 */
		public final static int TEST_BIND_STORELOC = 4;
		/** TEST解绑储位 */
		public final static int TEST_UNBIND_STORELOC = 5;
		/** MP库存预警 */
		public final static int MP_LOW_WARN = 6;
		/** MP作业完成出库 */
		public final static int MP_WHOLE_MO = 7;
		/** MP工单差异退料 */
		public final static int MP_DIFF = 8;
		/** MP非扫码返仓 */
		public final static int MP_NOT_IMS = 9;
		/** 生产补料出库 */
		public final static int PROD_SUPPLY = 10;
		/** 维修领料出库。 */
		public final static int REPAIR_PICKING = 11;
		/** MN出库-其它类型 */
		public final static int MN_OTHER = 12;
		/** MN出库-生产领料 */
		public final static int MN_PROD = 13;
		/** MN出库-不良品出库 */
		public final static int MN_BAD = 14;
		/** MN出库-补货领料 */
		public final static int MN_SUP = 15;
		/** MN出库-报废 */
		public final static int MN_SCRAP = 16;
		/** MN出库-自定义类型 */
		public final static int MN_CUSTOM = 17;
		/** MN出库-生产销售 */
		public final static int MN_PROD_SELL = 18;
		/** MP退仓--作业中退仓 */
		public final static int MP_RETURN_BACK_MO = 19;
		/** 波次单 */
		public final static int WAVE = 20;
		/** 调拨 */
		public final static int ALLOT= 21;
		/** MP试产工单接收作业 试产领出作业 试产退仓作业 **/
		public final static int MP_TRIAL_PRODUCE_MO=22;
		/** 盘点入库 */
		public final static int TAKE_STOCK=23;		
	}
	
	/** IMS对应BOS动作推送状态 */
	public final static class ImsStatus{
		/** 待处理 */
		public final static int TO_BE_PROCESSED = 0;
		/** 成功 */
		public final static int OK = 1;
		/** 推送失败  */ 
		public final static int EXCEPTION = 2;
	}
	
	/** 
	 * IMS业务
	 */
	public final static class QueueStatus{
		/** 待推送 */
		public final static int TO_BE_SEND = 0;
		/** 待执行动作 */
		public final static int TO_BE_PERFORM = 1;
		/** 待IMS处理-增加了执行动作成功 */
		public final static int TO_BE_IMS_PROCESSED = 2;
		/** 正常*/
		public final static int OK = 3;
		/** 推送异常 */
		public final static int SEND_FAILED = 4;
		/** 执行异常 */
		public final static int PERFORM_FAILED = 5;
		/** 待下推ims未处理 */
		public final static int IMS_PROCESSED_FAILED_TB = 6;
		/** 异常下推ims未处理 */
		public final static int IMS_PROCESSED_FAILED_YB = 7;
		/** 撤销执行 */
		public final static int CANCLE_PERFORM = 8;
	}
}
