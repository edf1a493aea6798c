/*
 * Static helpers that classify the current corp from the ourinfo and options tables, plus a
 * one-time notice shown after a workflow sign-off.
 */
package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.Options;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.ui.UICustomPage;

/** 帐套的性质：业务中心及其下属公司，以及云仓的检查 */
public class ObvoroCommon {

    /**
     * Reads ServiceCenter_ of the session's corp. A missing corp and a null flag both give false,
     * because Optional.map turns a null result into empty.
     */
    public static boolean isServiceCenter(IHandle handle) {
        return OurInfoList.get(handle.getCorpNo()).map(corp -> corp.getServiceCenter_()).orElse(false);
    }

    /** 本帐套的下属公司：其帐套代码与简称 */
    public static Map<String, String> getCorpMap(IHandle handle, String corpNo) {
        // LinkedHashMap keeps the order the rows come back in. No child corps gives an empty map,
        // which GroupToken reads as having no children.
        Map<String, String> map = new LinkedHashMap<>();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_ from %s", "ourinfo");
        query.addWhere().eq("ParentCorp_", corpNo).build();
        query.openReadonly();
        while (query.fetch()) {
            map.put(query.getString("CorpNo_"), query.getString("ShortName_"));
        }
        return map;
    }

    /** 签核之后（缓存标记 work_flow_），页面提示一次；页面继续（返回 null） */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        // The flag is cleared before the message is set, so later calls show nothing until
        // work_flow_ is set to true again.
        if (buff.getBoolean("work_flow_")) {
            buff.setValue("work_flow_", false);
            page.setMessage("签核完成！");
        }
        return null;
    }

    /** 本帐套的客户同步到云仓（帐套参数 CsmVerify） */
    public static boolean checkCsmVerify(IHandle handle) {
        return Options.isCorpOn(handle, "CsmVerify");
    }
}
