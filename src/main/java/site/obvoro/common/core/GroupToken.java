/*
 * Answers group questions for the handle's corp. isChildCorp reads the corp's ParentCorp_ from
 * ourinfo, and isGroupCorp adds a query for corps whose ParentCorp_ is this one.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.cache.OurInfoList;

/** 帐套在集团中的位置：下属公司有其上级帐套；集团帐套有上级帐套或有下属公司 */
public class GroupToken {
    private final IHandle handle;

    public GroupToken(IHandle handle) {
        this.handle = handle;
    }

    public boolean isChildCorp() {
        // A missing corp, or a null or empty ParentCorp_, gives false.
        return OurInfoList.get(handle.getCorpNo()).map(corp -> corp.getParentCorp_() != null && !corp.getParentCorp_().isEmpty())
                .orElse(false);
    }

    public boolean isGroupCorp() {
        // The child check runs first; the query for children runs only when that check is false.
        return isChildCorp() || !ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).isEmpty();
    }
}
