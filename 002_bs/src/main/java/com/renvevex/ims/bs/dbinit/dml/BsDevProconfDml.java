/*
 * Builds a fixed catalogue of device program configuration entries while the object is being
 * constructed. The constructor hands its DbMetaContext to the inherited base constructor, then
 * calls the inherited add once per entry, in the order written. Each call passes a group code such
 * as PRO0001, a model text, an empty string, and two slash-separated resource paths under
 * com/renvevex/ims/bs/dbinit/resource/proconf. The first path ends in _manual.docx and the second
 * in _demo.zip. Apart from the entries whose model text contains a slash or Chinese characters,
 * each path is the code, an underscore, the model text and the suffix. This class keeps none of
 * the data itself: everything after the super call goes through add.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsDevProconfDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;

/**
 * Declares no fields and no methods other than its constructor, so any behaviour beyond building
 * the list comes from BaseBsDevProconfDml. The constructor taking a DbMetaContext is the only way
 * this class offers to create an instance.
 */
@DbMetaData
public class BsDevProconfDml extends BaseBsDevProconfDml {

    /**
     * Runs the whole list during construction, so an instance has made every add call by the time
     * new returns. A second instance repeats every call from scratch, since nothing here is held
     * in a static field.
     */
    public BsDevProconfDml(DbMetaContext dbMetaContext) {
        // Java runs this base constructor before any statement below, so whatever the base class
        // sets up from the context is in place before the first add call. The context is not used
        // anywhere else in this class.
        super(dbMetaContext);

        // First group, code PRO0001, with 18 calls ending at NPM-MM. The third argument is an
        // empty string here and in every other call of this constructor. As an example of the path
        // rule, code PRO0001 and model CM602 give PRO0001_CM602_manual.docx and
        // PRO0001_CM602_demo.zip.
        add("PRO0001", "CM602", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM602_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM602_demo.zip"
        );

        // CM602 and CM602_TPV differ only by a suffix, but each is passed as its own string. They
        // therefore form separate entries, and each keeps its full text in its resource names.
        add("PRO0001", "CM602_TPV", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM602_TPV_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM602_TPV_demo.zip"
        );

        add("PRO0001", "CM402", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM402_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM402_demo.zip"
        );

        add("PRO0001", "CM101", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM101_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_CM101_demo.zip"
        );

        // NPM-D, NPM-D-JZ, NPM-W and NPM-M start a run of NPM entries. The -JZ suffix appears on
        // two of them, here and on NPM-(DX+D/W)-JZ, and is kept in their resource names.
        add("PRO0001", "NPM-D", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-D_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-D_demo.zip"
        );

        add("PRO0001", "NPM-D-JZ", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-D-JZ_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-D-JZ_demo.zip"
        );

        add("PRO0001", "NPM-W", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-W_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-W_demo.zip"
        );

        add("PRO0001", "NPM-M", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-M_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-M_demo.zip"
        );

        // The model text contains a slash, but the resource names drop it and use NPM-(DX+DW).
        // Inside a slash-separated path, the slash would split the name into a directory NPM-(DX+D
        // and a file W)_manual.docx. A new model text with a slash needs the same removal in its
        // two paths.
        add("PRO0001", "NPM-(DX+D/W)", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-(DX+DW)_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-(DX+DW)_demo.zip"
        );

        // Uses the same slash handling as the entry above, with the -JZ suffix kept in both the
        // model text and the resource names.
        add("PRO0001", "NPM-(DX+D/W)-JZ", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-(DX+DW)-JZ_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-(DX+DW)-JZ_demo.zip"
        );

        // Underscores and hyphens are kept exactly as written. NPM_NEW and NPM-MM are therefore
        // unrelated strings for anything that compares model text.
        add("PRO0001", "NPM_NEW", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM_NEW_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM_NEW_demo.zip"
        );

        add("PRO0001", "BM", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_BM_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_BM_demo.zip"
        );

        // AI_RHS2B through AI_RG131_NEW form a run of five model texts with the AI_ prefix.
        // AI_RG131 and AI_RG131_NEW are separate entries, each with its own pair of files.
        add("PRO0001", "AI_RHS2B", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RHS2B_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RHS2B_demo.zip"
        );

        add("PRO0001", "AI_RHSG", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RHSG_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RHSG_demo.zip"
        );

        add("PRO0001", "AI_AVK3", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_AVK3_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_AVK3_demo.zip"
        );

        add("PRO0001", "AI_RG131", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RG131_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RG131_demo.zip"
        );

        add("PRO0001", "AI_RG131_NEW", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RG131_NEW_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_AI_RG131_NEW_demo.zip"
        );

        // NPM-MM comes after the AI_ run rather than beside the other NPM entries. Calls run in
        // the order written, so this is the last PRO0001 entry passed to add.
        add("PRO0001", "NPM-MM", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-MM_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0001_NPM-MM_demo.zip"
        );

        // Second group, code PRO0002, with 16 calls ending at DECAN-D. Every entry in it follows
        // the code_model_suffix rule for both resource paths.
        add("PRO0002", "SM431", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM431_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM431_demo.zip"
        );

        add("PRO0002", "SM421", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM421_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM421_demo.zip"
        );

        add("PRO0002", "SM321", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM321_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM321_demo.zip"
        );

        add("PRO0002", "SM320", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM320_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM320_demo.zip"
        );

        add("PRO0002", "SM411", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM411_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM411_demo.zip"
        );

        add("PRO0002", "SM481", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM481_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM481_demo.zip"
        );

        add("PRO0002", "CP45", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_CP45_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_CP45_demo.zip"
        );

        // The model text contains a space, and the resource names carry the same space, as in
        // PRO0002_EXCEN PRO_manual.docx. The same holds for the DECAN F2, DECAN F2 POINT and DECAN
        // S2L entries below and for the HM520 entries under PRO0104.
        add("PRO0002", "EXCEN PRO", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_EXCEN PRO_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_EXCEN PRO_demo.zip"
        );

        add("PRO0002", "SLM120", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SLM120_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SLM120_demo.zip"
        );

        add("PRO0002", "DECAN F2", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN F2_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN F2_demo.zip"
        );

        add("PRO0002", "DECAN F2 POINT", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN F2 POINT_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN F2 POINT_demo.zip"
        );

        // DECAN is a prefix of four other model texts in this group: DECAN F2, DECAN F2 POINT,
        // DECAN S2L and DECAN-D. The entries are told apart only by their full text, and their
        // files likewise only by the full name.
        add("PRO0002", "DECAN", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN_demo.zip"
        );

        add("PRO0002", "DECAN S2L", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN S2L_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN S2L_demo.zip"
        );

        // SM-GE and SM-GE-ONE differ only by the -ONE suffix. They are two entries with two
        // separate pairs of files.
        add("PRO0002", "SM-GE", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM-GE_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM-GE_demo.zip"
        );

        add("PRO0002", "SM-GE-ONE", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM-GE-ONE_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_SM-GE-ONE_demo.zip"
        );

        add("PRO0002", "DECAN-D", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN-D_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0002_DECAN-D_demo.zip"
        );

        // Third group, code PRO0003, with 14 calls ending at XP-142_NONE. NXT and NXT_1 are
        // distinct model texts that share a start, as are NXT-JOB, NXT-JOB-III and NXT-CSV.
        add("PRO0003", "NXT", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT_demo.zip"
        );

        add("PRO0003", "NXT_1", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT_1_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT_1_demo.zip"
        );
        add("PRO0003", "NXT-JOB", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT-JOB_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT-JOB_demo.zip"
        );
        add("PRO0003", "NXT-CSV", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT-CSV_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT-CSV_demo.zip"
        );
        add("PRO0003", "NXT-JOB-III", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT-JOB-III_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NXT-JOB-III_demo.zip"
        );
        // NEXIM and AIM take the same first argument, PRO0003, as the NXT entries before them.
        // Their resource names start with PRO0003_ in the same way.
        add("PRO0003", "NEXIM", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NEXIM_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_NEXIM_demo.zip"
        );
        add("PRO0003", "AIM", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_AIM_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_AIM_demo.zip"
        );
        add("PRO0003", "CP_842ME", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_CP_842ME_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_CP_842ME_demo.zip"
        );
        // XP-143E, XP-143E-1, XP-143 and XP-143_NONE are four entries built on one stem, each with
        // its own pair of files named after its full text. XP-142 and XP-142_NONE repeat the
        // pattern.
        add("PRO0003", "XP-143E", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143E_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143E_demo.zip"
        );
        add("PRO0003", "XP-143E-1", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143E-1_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143E-1_demo.zip"
        );
        add("PRO0003", "XP-143", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143_demo.zip"
        );
        add("PRO0003", "XP-142", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-142_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-142_demo.zip"
        );
        add("PRO0003", "XP-143_NONE", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143_NONE_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-143_NONE_demo.zip"
        );
        add("PRO0003", "XP-142_NONE", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-142_NONE_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0003_XP-142_NONE_demo.zip"
        );
        // Fourth group, code PRO0004, with 5 calls. Model texts such as 8.0 and 10.0 are passed as
        // strings, not numbers, so 8.0 and 8.0-L4 stay different entries. The file names carry
        // extra dots, as in PRO0004_8.0-L4_manual.docx, where only the last dot starts the
        // extension.
        add("PRO0004", "8.0-L4", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_8.0-L4_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_8.0-L4_demo.zip"
        );

        add("PRO0004", "8.0", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_8.0_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_8.0_demo.zip"
        );

        add("PRO0004", "10.0", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_10.0_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_10.0_demo.zip"
        );

        add("PRO0004", "F5", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_F5_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_F5_demo.zip"
        );

        // SIPLACE-E closes the PRO0004 group. Its hyphen, like every hyphen in this list, is
        // copied unchanged into the paths.
        add("PRO0004", "SIPLACE-E", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_SIPLACE-E_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0004_SIPLACE-E_demo.zip"
        );

        // Fifth group, code PRO0005, with 14 calls ending at YS24. The first two model texts, 121
        // and 122, are digit strings. Like every model text outside the slash and Chinese cases,
        // they go into the path unchanged, giving for example PRO0005_121_demo.zip.
        add("PRO0005", "121", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_121_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_121_demo.zip"
        );

        add("PRO0005", "122", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_122_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_122_demo.zip"
        );

        add("PRO0005", "F8S", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_F8S_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_F8S_demo.zip"
        );

        add("PRO0005", "F8S_DOUBLEFEEDER", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_F8S_DOUBLEFEEDER_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_F8S_DOUBLEFEEDER_demo.zip"
        );

        add("PRO0005", "G5S", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_G5S_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_G5S_demo.zip"
        );

        // F8S and F8S_DOUBLEFEEDER above, like G5S and this entry, are separate pairs. Here the
        // model text and both resource names all use the same spelling, DBOUBLEFEEDER, so the
        // three strings agree letter for letter.
        add("PRO0005", "G5S_DBOUBLEFEEDER", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_G5S_DBOUBLEFEEDER_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_G5S_DBOUBLEFEEDER_demo.zip"
        );

        add("PRO0005", "RL", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_RL_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_RL_demo.zip"
        );

        add("PRO0005", "S20", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_S20_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_S20_demo.zip"
        );

        // YG12, YG12F, YS12, YS12F, YS12P and YS24 are six entries. The trailing letter is part of
        // both the model text and the file names.
        add("PRO0005", "YG12", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YG12_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YG12_demo.zip"
        );

        add("PRO0005", "YG12F", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YG12F_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YG12F_demo.zip"
        );

        add("PRO0005", "YS12", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS12_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS12_demo.zip"
        );

        add("PRO0005", "YS12F", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS12F_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS12F_demo.zip"
        );

        add("PRO0005", "YS12P", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS12P_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS12P_demo.zip"
        );

        add("PRO0005", "YS24", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS24_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0005_YS24_demo.zip"
        );

        // Sixth group, code PRO0006, with 3 calls. 201.0 and 501.0 are text containing a dot and
        // are handled like the PRO0004 entries.
        add("PRO0006", "201.0", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0006_201.0_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0006_201.0_demo.zip"
        );

        add("PRO0006", "501.0", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0006_501.0_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0006_501.0_demo.zip"
        );

        add("PRO0006", "AX301", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0006_AX301_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0006_AX301_demo.zip"
        );

        // Seventh group, code PRO0007, with 17 calls ending at JUKI_JM-100. Several model texts
        // share a stem and differ by suffix, such as JX-300LED and JX-300LED-FD, JUKI-LX and
        // JUKI-LX-2, or JUKI_JM20 and JUKI_JM20-TXT. Each call still yields its own pair of paths.
        add("PRO0007", "JX-300LED", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JX-300LED_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JX-300LED_demo.zip"
        );

        add("PRO0007", "JX-300LED-FD", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JX-300LED-FD_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JX-300LED-FD_demo.zip"
        );

        add("PRO0007", "KE-2060", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_KE-2060_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_KE-2060_demo.zip"
        );

        add("PRO0007", "KE-2050", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_KE-2050_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_KE-2050_demo.zip"
        );

        add("PRO0007", "IS-XLS", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_IS-XLS_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_IS-XLS_demo.zip"
        );

        add("PRO0007", "JX-350", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JX-350_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JX-350_demo.zip"
        );

        // JUKI-LX uses a hyphen after JUKI, while JUKI_FX, JUKI_RS1 and the later JUKI entries use
        // an underscore. The separator is part of each string, so both forms appear as written in
        // the paths.
        add("PRO0007", "JUKI-LX", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI-LX_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI-LX_demo.zip"
        );

        add("PRO0007", "JUKI-LX-2", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI-LX-2_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI-LX-2_demo.zip"
        );

        add("PRO0007", "JUKI_FX", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_FX_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_FX_demo.zip"
        );

        add("PRO0007", "JA_NETS", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JA_NETS_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JA_NETS_demo.zip"
        );

        add("PRO0007", "JUKI_RS1", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_RS1_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_RS1_demo.zip"
        );

        add("PRO0007", "JUKI_JM10", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM10_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM10_demo.zip"
        );

        add("PRO0007", "JUKI_JM20", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM20_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM20_demo.zip"
        );

        add("PRO0007", "JUKI_JM20-TXT", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM20-TXT_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM20-TXT_demo.zip"
        );

        add("PRO0007", "KE-3010", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_KE-3010_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_KE-3010_demo.zip"
        );

        add("PRO0007", "JUKI_RX7", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_RX7_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_RX7_demo.zip"
        );

        add("PRO0007", "JUKI_JM-100", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM-100_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0007_JUKI_JM-100_demo.zip"
        );

        // Eighth group, code PRO0008, with 13 calls ending at FuzionSC2-14. Mixed-case model texts
        // such as Fuzion-120 keep their case in the resource names, as in
        // PRO0008_Fuzion-120_manual.docx.
        add("PRO0008", "GC-120", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_GC-120_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_GC-120_demo.zip"
        );

        add("PRO0008", "AC-30D", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AC-30D_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AC-30D_demo.zip"
        );

        add("PRO0008", "AC-60D", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AC-60D_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AC-60D_demo.zip"
        );

        add("PRO0008", "AC-90", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AC-90_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AC-90_demo.zip"
        );

        add("PRO0008", "AX-72E", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AX-72E_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AX-72E_demo.zip"
        );

        add("PRO0008", "AX-7S", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AX-7S_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AX-7S_demo.zip"
        );

        add("PRO0008", "Fuzion-120", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_Fuzion-120_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_Fuzion-120_demo.zip"
        );

        add("PRO0008", "GI-14D", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_GI-14D_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_GI-14D_demo.zip"
        );

        add("PRO0008", "GX-11D", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_GX-11D_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_GX-11D_demo.zip"
        );

        // AI_6241 and AI_6380 use the AI_ prefix also seen under PRO0001. With code PRO0008 their
        // paths start with PRO0008_, so their file names differ from the PRO0001 ones.
        add("PRO0008", "AI_6241", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AI_6241_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AI_6241_demo.zip"
        );

        add("PRO0008", "AI_6380", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AI_6380_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_AI_6380_demo.zip"
        );

        add("PRO0008", "SMT_DEI", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_SMT_DEI_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_SMT_DEI_demo.zip"
        );

        add("PRO0008", "FuzionSC2-14", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_FuzionSC2-14_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0008_FuzionSC2-14_demo.zip"
        );

        // Group PRO0102 has two entries whose model texts are Chinese characters. Unlike the rest
        // of the list, the resource names do not repeat the model text: this entry uses ws and the
        // next uses ls. The paths therefore cannot be rebuilt from the code and model text alone.
        add("PRO0102", "卧式", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0102_ws_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0102_ws_demo.zip"
        );

        // This second PRO0102 entry uses ls in its paths. Nothing in this file links ls to the
        // model text except this call.
        add("PRO0102", "立式", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0102_ls_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0102_ls_demo.zip"
        );


        // Group PRO0103 holds a single entry, YT, which follows the usual code_model_suffix path
        // rule.
        add("PRO0103", "YT", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0103_YT_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0103_YT_demo.zip"
        );

        // Group PRO0104 has two entries, HM520 HF and HM520 MF. The space in each model text is
        // copied into both resource names.
        add("PRO0104", "HM520 HF", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0104_HM520 HF_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0104_HM520 HF_demo.zip"
        );

        add("PRO0104", "HM520 MF", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0104_HM520 MF_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0104_HM520 MF_demo.zip"
        );

        // Group PRO0105 has four entries. Mirae-Mx110P carries a longer prefix than Mx400 and
        // Mx200P, and the resource names follow each model text exactly as written.
        add("PRO0105", "Mirae-Mx110P", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_Mirae-Mx110P_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_Mirae-Mx110P_demo.zip"
        );

        add("PRO0105", "Mx400", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_Mx400_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_Mx400_demo.zip"
        );

        add("PRO0105", "Mx200P", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_Mx200P_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_Mx200P_demo.zip"
        );

        add("PRO0105", "MPS-1025P", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_MPS-1025P_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0105_MPS-1025P_demo.zip"
        );

        // Last group, code PRO0106, with one entry. The add calls end here, so once this call
        // returns the constructor is done and every entry above has been passed to add in the
        // order written.
        add("PRO0106", "CPM-F2", "",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0106_CPM-F2_manual.docx",
                "com/renvevex/ims/bs/dbinit/resource/proconf/PRO0106_CPM-F2_demo.zip"
        );

    }
}
