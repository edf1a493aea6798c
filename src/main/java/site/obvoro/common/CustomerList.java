/*
 * Reads the comma-separated corp setting, trims each entry and drops blanks, e.g. " C1, ,C2" gives
 * [C1, C2]. The list from Stream.toList cannot be modified.
 */
package site.obvoro.common;

import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.ServerConfig;

/** 部分定制页面所服务的帐套，取自设置 */
public class CustomerList {

    /** 客户 LangWang 的云仓帐套（设置 custom.langwang.csm.corps，以逗号分隔） */
    public static List<String> langWangCsmCorpNos() {
        return Arrays.stream(ServerConfig.getProperty("custom.langwang.csm.corps").split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).toList();
    }
}
