/*
 * Manages a corp's membership activity records in t_vip_activity_info, always filtered by the
 * caller's corp number. search lists the records and adds a registration count to each row. append
 * inserts a new record in the ActivityStatus.待发布 state with final_ false. download returns one
 * record, modify rewrites one, and audit flips its final_ flag. download, modify and audit find
 * their row the same way, by corp and numeric UID_, so an unknown UID_ or another corp's UID_
 * stops with the same not-found error.
 */
package site.obvoro.crm.membership.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.bo.ActivityStatus;

/**
 * Prototype scope makes the container build a fresh instance for each lookup instead of sharing
 * one.
 */
@Component
@Scope("prototype")
public class SvrVipActivityInfo extends CustomService {

    /**
     * With no SearchText_ and no status_ in the input head, every activity of the corp is
     * returned. SearchText_ is matched through byLink against title, content, leader and remark
     * together.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.add("select * from %s", "t_vip_activity_info");
        builder.byField("corp_no_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"title_", "content_", "leader_", "remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("status_")) {
            builder.byField("status_", headIn.getInt("status_"));
        }
        builder.openReadonly();
        dataOut().appendDataSet(builder.dataSet());
        // 统计每个活动的报名人数
        while (dataOut().fetch()) {
            String activity_id = dataOut().getString("UID_");
            MysqlQuery query = new MysqlQuery(this);
            query.add("select count(*) as number_ from %s", "t_vip_activity_registry");
            query.add("where activity_id_=%s", activity_id);
            query.openReadonly();
            dataOut().setValue("number_", query.getInt("number_"));
        }
        return true;
    }

    /*
     * 新增方法
     */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", getCorpNo());
        // A maximum of zero loads no rows, so the opened query only serves as an empty dataset
        // that the new row is appended to and posted from.
        query.setMaximum(0);
        query.open();

        DataValidateException.stopRun("开始时间 不允许为空", !headIn.hasValue("start_time_"));
        String start_time = headIn.getString("start_time_");

        DataValidateException.stopRun("截止时间 不允许为空", !headIn.hasValue("end_time_"));
        String end_time = headIn.getString("end_time_");

        DataValidateException.stopRun("活动标题 不允许为空", !headIn.hasValue("title_"));
        String title = headIn.getString("title_");

        DataValidateException.stopRun("活动内容 不允许为空", !headIn.hasValue("content_"));
        String content = headIn.getString("content_");

        query.append();
        query.setValue("corp_no_", getCorpNo());
        query.setValue("code_", headIn.getString("code_"));
        query.setValue("title_", title);
        query.setValue("content_", content);
        query.setValue("leader_", headIn.getString("leader_"));
        query.setValue("integral_", headIn.getInt("integral_"));
        // Status is stored as the enum's ordinal, so reordering ActivityStatus would change the
        // meaning of stored rows.
        query.setValue("status_", ActivityStatus.待发布.ordinal());
        query.setValue("start_time_", start_time);
        query.setValue("end_time_", end_time);
        query.setValue("remark_", headIn.getString("remark_"));
        // Creation and modification stamps start out identical, and only the modify stamps change
        // later.
        query.setValue("create_time_", new Datetime().getDate());
        query.setValue("create_user_", getUserCode());
        query.setValue("modify_time_", new Datetime().getDate());
        query.setValue("modify_user_", getUserCode());
        query.setValue("final_", false);
        query.post();
        return true;
    }

    /**
     * Copies every column of the matched row into the output head. A UID_ that is not a whole
     * number makes Long.parseLong throw NumberFormatException before any query runs.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("id 不允许为空", !headIn.hasValue("UID_"));
        String id = headIn.getString("UID_");
        MysqlQuery query = new MysqlQuery(this);

        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", getCorpNo());
        // Parsing to long means only a number is placed unquoted into the where clause.
        query.add("and UID_=%s", Long.parseLong(id));
        query.open();
        DataValidateException.stopRun("活动记录不存在", query.eof());

        dataOut().head().copyValues(query.current());
        return true;
    }

    /*
     * 修改方法
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("id 不允许为空", !headIn.hasValue("UID_"));
        String id = headIn.getString("UID_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", getCorpNo());
        query.add("and UID_=%s", Long.parseLong(id));
        query.open();
        DataValidateException.stopRun("活动记录不存在", query.eof());

        DataValidateException.stopRun("开始时间 不允许为空", !headIn.hasValue("start_time_"));
        String start_time = headIn.getString("start_time_");

        DataValidateException.stopRun("截止时间 不允许为空", !headIn.hasValue("end_time_"));
        String end_time = headIn.getString("end_time_");

        DataValidateException.stopRun("活动标题 不允许为空", !headIn.hasValue("title_"));
        String title = headIn.getString("title_");

        DataValidateException.stopRun("活动内容 不允许为空", !headIn.hasValue("content_"));
        String content = headIn.getString("content_");

        DataValidateException.stopRun("奖励积分 不允许为空", !headIn.hasValue("integral_"));
        int integral = headIn.getInt("integral_");

        query.edit();
        query.setValue("code_", headIn.getString("code_"));
        query.setValue("title_", title);
        query.setValue("content_", content);
        query.setValue("integral_", integral);
        query.setValue("leader_", headIn.getString("leader_"));
        // status_ is written straight from the input, so a caller must send the current status
        // again to keep it unchanged.
        query.setValue("status_", headIn.getInt("status_"));
        query.setValue("start_time_", start_time);
        query.setValue("end_time_", end_time);
        query.setValue("remark_", headIn.getString("remark_"));
        query.setValue("modify_time_", new Datetime().getDate());
        query.setValue("modify_user_", getUserCode());
        query.post();

        return true;
    }

    public boolean audit() throws DataValidateException {

        // The permission check runs before the input is read, so a user without the finish right
        // is refused even when UID_ is missing.
        boolean vipFinal = SecurityPolice.check(this, "other.vipcard.manage", "finish");
        if (!vipFinal)
            return fail("对不起，你没有会员管理的审核权限，无法对活动进行审核操作");
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("id 不允许为空", !headIn.hasValue("UID_"));
        String id = headIn.getString("UID_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_vip_activity_info");
        query.add("where corp_no_='%s'", getCorpNo());
        query.add("and UID_=%s", Long.parseLong(id));
        query.open();
        DataValidateException.stopRun("活动记录不存在", query.eof());
        int status = query.getInt("status_");
        // Only records in the 已发布 status, compared by ordinal, can be audited. append never sets
        // that status, while modify writes whatever status_ the caller sends.
        if (ActivityStatus.已发布.ordinal() != status) {
            return fail("活动不是已发布状态不允许进行审核操作");
        }
        // 审核与取消审核切换
        boolean activityFinal = query.getBoolean("final_");
        query.edit();
        query.setValue("final_", !activityFinal);
        query.setValue("modify_time_", new Datetime().getDate());
        query.setValue("modify_user_", getUserCode());
        query.post();
        return true;
    }
}
