/*
 * Seeds the locale table with one row per supported locale: a locale code, a display name that
 * mostly pairs the English name with the native one, a date pattern and a time pattern, each
 * passed to the inherited add of BaseImsLocaleDml. Only en_US and zh_CN are given is_valid y, by
 * calling setString on the row that add returns; no other row's is_valid is touched here. Every
 * row shares the time pattern HH:mm:ss, a 24-hour clock with zero-padded fields.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsLocaleDml;

/**
 * 数据库初始化设置: 国际化语言
 *
 */
@DbMetaData
public class ImsLocaleDml extends BaseImsLocaleDml {
    /**
     * Rows are added in the order written here, and the list is sorted by neither code nor name,
     * so search for an existing code before adding one to avoid a duplicate.
     */
    public ImsLocaleDml() {
        // The default date pattern yyyy-MM-dd puts a four-digit year first and zero-pads month and
        // day, so month 3, day 7 ends as 03-07.
        add("ca_ES", "Catalan / Català", "yyyy-MM-dd", "HH:mm:ss");
        add("es_DO", "Spanish (DO) / Español (DO)", "yyyy-MM-dd", "HH:mm:ss");
        add("gu_IN", "Gujarati / ગુજરાતી", "yyyy-MM-dd", "HH:mm:ss");
        add("he_IL", "Hebrew / עִבְרִי", "yyyy-MM-dd", "HH:mm:ss");
        add("hi_IN", "Hindi / हिंदी", "yyyy-MM-dd", "HH:mm:ss");
        add("hu_HU", "Hungarian / Magyar", "yyyy-MM-dd", "HH:mm:ss");
        add("id_ID", "Indonesian / Bahasa Indonesia", "yyyy-MM-dd", "HH:mm:ss");
        add("it_IT", "Italian / Italiano", "yyyy-MM-dd", "HH:mm:ss");
        add("ja_JP", "Japanese / 日本語", "yyyy-MM-dd", "HH:mm:ss");
        // Not all codes have a two-letter language part: kab_DZ and fil_PH use three letters, so
        // code length runs from five to six characters.
        add("kab_DZ", "Kabyle / Taqbaylit", "yyyy-MM-dd", "HH:mm:ss");
        add("km_KH", "Khmer / ភាសាខ្មែរ", "yyyy-MM-dd", "HH:mm:ss");
        // The two Korean rows, KP and KR, differ only by region code and label.
        add("ko_KP", "Korean (KP) / 한국어 (KP)", "yyyy-MM-dd", "HH:mm:ss");
        add("ko_KR", "Korean (KR) / 한국어 (KR)", "yyyy-MM-dd", "HH:mm:ss");
        // The row that add returns is set to is_valid y at once, making en_US one of the two rows
        // seeded with that flag.
        add("en_US", "English (US)", "yyyy-MM-dd", "HH:mm:ss").setString("is_valid", "y");
        add("am_ET", "Amharic / አምሃርኛ", "yyyy-MM-dd", "HH:mm:ss");
        add("ar_SY", "Arabic (Syria) / الْعَرَبيّة", "yyyy-MM-dd", "HH:mm:ss");
        add("eu_ES", "Basque / Euskara", "yyyy-MM-dd", "HH:mm:ss");
        add("bn_IN", "Bengali / বাংলা", "yyyy-MM-dd", "HH:mm:ss");
        add("bs_BA", "Bosnian / bosanski jezik", "yyyy-MM-dd", "HH:mm:ss");
        add("bg_BG", "Bulgarian / български език", "yyyy-MM-dd", "HH:mm:ss");
        // zh_HK's label carries no native name, unlike most rows.
        add("zh_HK", "Chinese (HK)", "yyyy-MM-dd", "HH:mm:ss");
        add("hr_HR", "Croatian / hrvatski jezik", "yyyy-MM-dd", "HH:mm:ss");
        add("cs_CZ", "Czech / Čeština", "yyyy-MM-dd", "HH:mm:ss");
        add("da_DK", "Danish / Dansk", "yyyy-MM-dd", "HH:mm:ss");
        add("nl_BE", "Dutch (BE) / Nederlands (BE)", "yyyy-MM-dd", "HH:mm:ss");
        add("nl_NL", "Dutch / Nederlands", "yyyy-MM-dd", "HH:mm:ss");
        add("en_AU", "English (AU)", "yyyy-MM-dd", "HH:mm:ss");
        add("en_CA", "English (CA)", "yyyy-MM-dd", "HH:mm:ss");
        add("en_GB", "English (UK)", "yyyy-MM-dd", "HH:mm:ss");
        add("et_EE", "Estonian / Eesti keel", "yyyy-MM-dd", "HH:mm:ss");
        add("fi_FI", "Finnish / Suomi", "yyyy-MM-dd", "HH:mm:ss");
        add("fil_PH", "Filipino", "yyyy-MM-dd", "HH:mm:ss");
        add("fr_BE", "French (BE) / Français (BE)", "yyyy-MM-dd", "HH:mm:ss");
        add("fr_CH", "French (CH) / Français (CH)", "yyyy-MM-dd", "HH:mm:ss");
        add("fr_FR", "French / Français", "yyyy-MM-dd", "HH:mm:ss");
        add("gl_ES", "Galician / Galego", "yyyy-MM-dd", "HH:mm:ss");
        add("ka_GE", "Georgian / ქართული ენა", "yyyy-MM-dd", "HH:mm:ss");
        add("de_DE", "German / Deutsch", "yyyy-MM-dd", "HH:mm:ss");
        add("de_CH", "German (CH) / Deutsch (CH)", "yyyy-MM-dd", "HH:mm:ss");
        add("el_GR", "Greek / Ελληνικά", "yyyy-MM-dd", "HH:mm:ss");
        add("lo_LA", "Lao / ພາສາລາວ", "yyyy-MM-dd", "HH:mm:ss");
        add("lv_LV", "Latvian / latviešu valoda", "yyyy-MM-dd", "HH:mm:ss");
        add("lt_LT", "Lithuanian / Lietuvių kalba", "yyyy-MM-dd", "HH:mm:ss");
        add("lb_LU", "Luxembourgish", "yyyy-MM-dd", "HH:mm:ss");
        add("mk_MK", "Macedonian / македонски јазик", "yyyy-MM-dd", "HH:mm:ss");
        add("mn_MN", "Mongolian / монгол", "yyyy-MM-dd", "HH:mm:ss");
        add("my_MM", "Burmese / ဗမာစာ", "yyyy-MM-dd", "HH:mm:ss");
        add("nb_NO", "Norwegian Bokmål / Norsk bokmål", "yyyy-MM-dd", "HH:mm:ss");
        add("pt_AO", "Portuguese (AO) / Português (AO)", "yyyy-MM-dd", "HH:mm:ss");
        add("pt_BR", "Portuguese (BR) / Português (BR)", "yyyy-MM-dd", "HH:mm:ss");
        add("pl_PL", "Polish / Język polski", "yyyy-MM-dd", "HH:mm:ss");
        add("pt_PT", "Portuguese / Português", "yyyy-MM-dd", "HH:mm:ss");
        add("ro_RO", "Romanian / română", "yyyy-MM-dd", "HH:mm:ss");
        add("ru_RU", "Russian / русский язык", "yyyy-MM-dd", "HH:mm:ss");
        // The sr_RS label names the Cyrillic script; no Latin-script Serbian row is seeded.
        add("sr_RS", "Serbian (Cyrillic) / српски", "yyyy-MM-dd", "HH:mm:ss");
        add("sk_SK", "Slovak / Slovenský jazyk", "yyyy-MM-dd", "HH:mm:ss");
        add("sl_SI", "Slovenian / slovenščina", "yyyy-MM-dd", "HH:mm:ss");
        // The Latin American Spanish rows from es_AR to es_UY switch to M-d-yyyy: month and day
        // unpadded and the year last, so month 3, day 7 reads 3-7 followed by the year.
        add("es_AR", "Spanish (AR) / Español (AR)", "M-d-yyyy", "HH:mm:ss");
        add("es_BO", "Spanish (BO) / Español (BO)", "M-d-yyyy", "HH:mm:ss");
        add("es_CL", "Spanish (CL) / Español (CL)", "M-d-yyyy", "HH:mm:ss");
        add("es_CO", "Spanish (CO) / Español (CO)", "M-d-yyyy", "HH:mm:ss");
        add("es_CR", "Spanish (CR) / Español (CR)", "M-d-yyyy", "HH:mm:ss");
        add("es_EC", "Spanish (EC) / Español (EC)", "M-d-yyyy", "HH:mm:ss");
        add("es_GT", "Spanish (GT) / Español (GT)", "M-d-yyyy", "HH:mm:ss");
        add("es_MX", "Spanish (MX) / Español (MX)", "M-d-yyyy", "HH:mm:ss");
        add("es_PA", "Spanish (PA) / Español (PA)", "M-d-yyyy", "HH:mm:ss");
        add("es_PE", "Spanish (PE) / Español (PE)", "M-d-yyyy", "HH:mm:ss");
        add("es_PY", "Spanish (PY) / Español (PY)", "M-d-yyyy", "HH:mm:ss");
        add("es_UY", "Spanish (UY) / Español (UY)", "M-d-yyyy", "HH:mm:ss");
        // es_ES returns to yyyy-MM-dd, so the date pattern follows the region, not the language.
        add("es_ES", "Spanish / Español", "yyyy-MM-dd", "HH:mm:ss");
        add("sv_SE", "Swedish / Svenska", "yyyy-MM-dd", "HH:mm:ss");
        add("th_TH", "Thai / ภาษาไทย", "yyyy-MM-dd", "HH:mm:ss");
        add("tr_TR", "Turkish / Türkçe", "yyyy-MM-dd", "HH:mm:ss");
        add("uk_UA", "Ukrainian / українська", "yyyy-MM-dd", "HH:mm:ss");
        add("vi_VN", "Vietnamese / Tiếng Việt", "yyyy-MM-dd", "HH:mm:ss");
        add("te_IN", "Telugu / తెలుగు", "yyyy-MM-dd", "HH:mm:ss");
        // zh_CN is the second row flagged is_valid y; it is also the code the base endpoint of
        // CoreTestController queries.
        add("zh_CN", "Chinese (Simplified) / 简体中文", "yyyy-MM-dd", "HH:mm:ss").setString("is_valid", "y");
        add("sq_AL", "Albanian / Shqip", "yyyy-MM-dd", "HH:mm:ss");
        add("zh_TW", "Chinese (Traditional) / 正體字", "yyyy-MM-dd", "HH:mm:ss");
        // fr_CA is the last row and keeps yyyy-MM-dd, unlike the M-d-yyyy Spanish regions above.
        add("fr_CA", "French (CA) / Français (CA)", "yyyy-MM-dd", "HH:mm:ss");
    }
}
