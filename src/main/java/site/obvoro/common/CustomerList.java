package site.obvoro.common;

import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.ServerConfig;

/** Corps that some customised pages serve, from the settings. */
public class CustomerList {

    /** The cloud-warehouse corps of the customer LangWang (setting custom.langwang.csm.corps, comma separated). */
    public static List<String> langWangCsmCorpNos() {
        return Arrays.stream(ServerConfig.getProperty("custom.langwang.csm.corps").split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).toList();
    }
}
