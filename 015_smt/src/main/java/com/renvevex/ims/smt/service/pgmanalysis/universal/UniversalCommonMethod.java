/*
 * Shared helper that turns Universal's quoted key/value text into a plain Java map.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UniversalCommonMethod {

    /**
     * Parses text of the form {@code "key" : "value" "key2" : "value2"} into a key/value map.
     */
    public static Map<String,String> strToMap(String text){
        Map<String,String> resultMap = new HashMap<>(16);

        // The steps run in a fixed order. For example, "a" : "1" "b" : "2" first becomes "a"="1"
        // "b"="2", then "a"="1|b"="2", then a=1|b=2, which splits into a→1 and b→2.
        String tmp = StringUtils.replace(text," : ","=");
        tmp = StringUtils.replace(tmp,"\" \"","|");
        tmp = StringUtils.remove(tmp,"\"");

        String[] arr = tmp.split("\\|",-1);
        for (String item : arr){
            String[] split = item.split("=",-1);
            // If a key appears twice, the later value wins. An item with no "=" makes split[1]
            // throw.
            resultMap.put(split[0],split[1]);
        }

        return resultMap;
    }
}
