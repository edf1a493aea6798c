package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.Options;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.ui.UICustomPage;

/** What a corp is: a service centre (业务中心) with its companies, and its cloud-warehouse checks. */
public class ObvoroCommon {

    public static boolean isServiceCenter(IHandle handle) {
        return OurInfoList.get(handle.getCorpNo()).map(corp -> corp.getServiceCenter_()).orElse(false);
    }

    /** The companies of the corp: their corp numbers and short names. */
    public static Map<String, String> getCorpMap(IHandle handle, String corpNo) {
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

    /** After a sign-off (the buffer's flag work_flow_), the page says so, once; the page goes on (null). */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        if (buff.getBoolean("work_flow_")) {
            buff.setValue("work_flow_", false);
            page.setMessage("签核完成！");
        }
        return null;
    }

    /** The corp sends its customers to a cloud warehouse (corp option CsmVerify). */
    public static boolean checkCsmVerify(IHandle handle) {
        return Options.isCorpOn(handle, "CsmVerify");
    }
}
