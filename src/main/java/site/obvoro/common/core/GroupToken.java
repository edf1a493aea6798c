package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.cache.OurInfoList;

/** The corp's place in a group of companies: a child company has a parent corp; a group has one or the other. */
public class GroupToken {
    private final IHandle handle;

    public GroupToken(IHandle handle) {
        this.handle = handle;
    }

    public boolean isChildCorp() {
        return OurInfoList.get(handle.getCorpNo()).map(corp -> corp.getParentCorp_() != null && !corp.getParentCorp_().isEmpty())
                .orElse(false);
    }

    public boolean isGroupCorp() {
        return isChildCorp() || !ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).isEmpty();
    }
}
