/*
 * Handles member sign-ups for activities: it searches and reads registrations, reviews them while
 * granting or reclaiming points, signs members up, stores their draft, and manages the images
 * attached to a submission. Each method takes its parameters from the head of dataIn, checks the
 * required fields, and queries t_vip_activity_registry, t_vip_activity_info or
 * t_vip_activity_file, always limited to the current getCorpNo(). join creates the registration
 * row that modify and draft later require. modify passes the row's UID_ to the integral service as
 * part of an order number. Results go back through dataOut, either as appended datasets or as head
 * values.
 */
package site.obvoro.crm.membership.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.bo.ActivityStatus;
import site.obvoro.common.crm.bo.RegistryStatus;
import site.obvoro.common.mall.DiaoyouServices;

/**
 * Prototype scope makes Spring create a fresh instance for each lookup, so the dataIn and dataOut
 * of one call are never shared with another.
 */
@Component
@Scope("prototype")
public class SvrVipActivityRegistry extends CustomService {

    // 查询会员报名数据
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String activity_id = headIn.getString("activity_id_");
        // activity_id_ is read one line earlier, but the query is only built once this check has
        // passed.
        DataValidateException.stopRun("活动代码不允许为空", !headIn.hasValue("activity_id_"));

        BuildQuery builder = new BuildQuery(this);
        builder.add("select * from %s", "t_vip_activity_registry");
        builder.byField("activity_id_", activity_id);
        builder.byField("corp_no_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            // The single search text is matched across all seven columns together, so one box can
            // find a registration by phone, name, address, draft title or text, remark or prize.
            builder.byLink(new String[]{"mobile_", "name_", "address_", "title_", "draft_", "remark_", "prize_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("status_")) {
            // status_ is compared as an int because RegistryStatus values are stored by their
            // ordinal.
            builder.byField("status_", headIn.getInt("status_"));
        }
        // The dataset is opened read-only because it is only copied into dataOut and never edited.
        builder.openReadonly();
        this.dataOut().appendDataSet(builder.dataSet());
        return true;
    }

    // 读取会员报名记录
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activity_id = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and activity_id_='%s'", Utils.safeString(activity_id));
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();

        // A missing registration is not an error here: the call still succeeds, sets only a
        // message and leaves the output head empty, so callers must check for an empty head.
        if (registry.eof()) {
            this.dataOut().setMessage("会员投稿记录不存在");
            return true;
        }

        // The whole registration row, draft and prize included, is copied into the output head
        // rather than returned as a dataset.
        this.dataOut().head().copyValues(registry.current());
        return true;
    }

    // 审核会员报名，并发放或回收积分
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and activity_id_='%s'", Utils.safeString(activityId));
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();
        // Only an existing registration can be reviewed; the row comes from join.
        DataValidateException.stopRun("会员报名记录不存在", registry.eof());

        // status_ and integral_ are taken from the input as they are, and the same values go both
        // into the row and into the points call below.
        int status = headIn.getInt("status_");
        int integral = headIn.getInt("integral_");
        registry.edit();
        registry.setValue("mobile_", headIn.getString("mobile_"));
        registry.setValue("name_", headIn.getString("name_"));
        registry.setValue("address_", headIn.getString("address_"));
        registry.setValue("status_", status);
        registry.setValue("integral_", integral);
        registry.setValue("prize_", headIn.getString("prize_"));
        registry.setValue("modify_user_", this.getUserCode());
        registry.setValue("modify_time_", new Datetime().getDate());
        registry.post();

        // 使用 t_vip_activity_registry 主键做为订单序号
        int registryId = registry.getInt("UID_");

        // The order number is fixed for each registration, e.g. corp 100, activity 7 and UID_ 42
        // give "activity_100-7-42". Granting and reclaiming points therefore use the same key for
        // one registration.
        String orderSn = String.format("activity_%s-%s-%s", getCorpNo(), activityId, registryId);
        DataRow integralIn = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode, "order_sn_", orderSn);
        ServiceSign svrSign;
        // Only the RegistryStatus.已通过 ordinal grants points, with the row's integral_ amount.
        // Every other status, pending included, goes to recycleIncome under the same order number,
        // without an amount.
        if (RegistryStatus.已通过.ordinal() == status) {
            integralIn.setValue("integral_", integral);
            integralIn.setValue("remark_", "参加活动");
            svrSign = DiaoyouServices.SvrIntegral.append.callLocal(this, integralIn);
        } else {
            svrSign = DiaoyouServices.SvrIntegral.recycleIncome.callLocal(this, integralIn);
        }
        // When the integral service reports failure, its message is passed back through fail
        // instead of returning true.
        if (svrSign.isFail()) {
            return fail(svrSign.message());
        }
        return true;
    }

    // 加载活动列表及会员的报名状态
    public boolean loadActivities() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery activity = new MysqlQuery(this);
        activity.add(
                "select UID_,corp_no_,title_,content_,start_time_,end_time_,integral_,remark_ from %s",
                "t_vip_activity_info");
        activity.add("where corp_no_='%s'", getCorpNo());
        // Only activities flagged final_ are listed, whichever branch below is chosen.
        activity.add("and final_=%s", true);

        // 加载有效与过期的活动需要加不同的查询条件
        boolean effective = headIn.getBoolean("effective_");
        // effective_ chooses between activities that have not ended and are 已发布, and activities
        // that have ended and are 已发布 or 已取消. Both comparisons are strict, so an activity whose
        // end_time_ equals the current date value appears in neither list.
        if (effective) {
            activity.add("and end_time_>'%s'", new Datetime().getDate());
            activity.add("and status_=%s", ActivityStatus.已发布.ordinal());
        } else {
            activity.add("and end_time_<'%s'", new Datetime().getDate());
            activity.add("and (status_=%s or status_=%s)",
                    ActivityStatus.已发布.ordinal(), ActivityStatus.已取消.ordinal());
        }
        activity.openReadonly();
        // status_ and integral_ of the appended rows are overwritten below, so the returned
        // columns no longer hold the activity's own status_ and integral_.
        DataSet dataSet = this.dataOut().appendDataSet(activity);

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        // All of this member's registrations across every activity of the corp are loaded once,
        // and each listed activity then looks up its own row in this set.
        registry.open();
        if (registry.eof()) {
            // 会员未报名任何活动，全部为未报名状态
            dataSet.first();
            while (dataSet.fetch()) {
                // -1 marks an activity that the member has not signed up for, as distinct from any
                // RegistryStatus ordinal.
                dataSet.setValue("status_", "-1");
            }
            return true;
        }

        // 更改原活动状态
        dataSet.first();
        while (dataSet.fetch()) {
            int activityId = dataSet.getInt("UID_");
            // When the member is registered, the row shows the registration's status and the
            // points it recorded at join time in place of the activity's own values.
            if (registry.locate("activity_id_", activityId)) {
                dataSet.setValue("status_", registry.getInt("status_"));
                dataSet.setValue("integral_", registry.getInt("integral_"));
            } else {
                dataSet.setValue("status_", "-1");
            }
        }
        return true;
    }

    // 报名
    public boolean join() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        // 查询活动数据
        MysqlQuery activity = new MysqlQuery(this);
        activity.add("select integral_,end_time_,final_,status_ from %s", "t_vip_activity_info");
        activity.add("where corp_no_='%s'", getCorpNo());
        activity.add("and UID_='%s'", Utils.safeString(activityId));
        activity.open();
        DataValidateException.stopRun("活动记录不存在", activity.eof());
        Datetime endTime = activity.getDatetime("end_time_");
        // compareTo above 0 means the current time is after end_time_, so a sign-up made exactly
        // at the end time is still accepted.
        boolean isTimeOut = new Datetime().compareTo(endTime) > 0;
        if (isTimeOut) {
            return fail("活动已过期，无法报名了");
        }
        boolean activityFinal = activity.getBoolean("final_");
        if (!activityFinal) {
            return fail("活动未发布，现无法报名");
        }
        int status = activity.getInt("status_");
        // 已取消 blocks sign-up. Other statuses pass this check once the activity is final_ and not
        // yet ended.
        if (ActivityStatus.已取消.ordinal() == status) {
            return fail("活动已取消，无法报名了");
        }

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where activity_id_='%s'", Utils.safeString(activityId));
        registry.add("and corp_no_='%s'", getCorpNo());
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();
        // With no row yet, a new registration is created as 待审核. Its integral_ is copied from the
        // activity now, so later edits to the activity's points leave it unchanged.
        if (registry.eof()) {
            registry.append();
            registry.setValue("activity_id_", activityId);
            registry.setValue("corp_no_", getCorpNo());
            registry.setValue("user_code_", headIn.getString("user_code_"));
            registry.setValue("mobile_", headIn.getString("mobile_"));
            registry.setValue("name_", headIn.getString("name_"));
            registry.setValue("address_", headIn.getString("address_"));
            registry.setValue("status_", RegistryStatus.待审核.ordinal());
            registry.setValue("integral_", activity.getInt("integral_"));
            registry.setValue("create_user_", this.getUserCode());
            registry.setValue("create_time_", new Datetime().getDate());
            registry.setValue("modify_user_", this.getUserCode());
            registry.setValue("modify_time_", new Datetime().getDate());
            registry.post();
        } else {
            // Signing up again only refreshes the contact fields. Status, points and any draft
            // already stored are kept, so a reviewed registration does not return to pending.
            registry.edit();
            registry.setValue("mobile_", headIn.getString("mobile_"));
            registry.setValue("name_", headIn.getString("name_"));
            registry.setValue("address_", headIn.getString("address_"));
            registry.setValue("modify_user_", this.getUserCode());
            registry.setValue("modify_time_", new Datetime().getDate());
            registry.post();
        }
        return true;
    }

    // 投稿内容
    public boolean draft() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");
        DataValidateException.stopRun("title_ 不允许为空", !headIn.hasValue("title_"));
        String title = headIn.getString("title_");
        DataValidateException.stopRun("draft_ 不允许为空", !headIn.hasValue("draft_"));
        String draft = headIn.getString("draft_");

        MysqlQuery registry = new MysqlQuery(this);
        registry.add("select * from %s", "t_vip_activity_registry");
        registry.add("where corp_no_='%s'", getCorpNo());
        registry.add("and activity_id_='%s'", Utils.safeString(activityId));
        registry.add("and user_code_='%s'", Utils.safeString(userCode));
        registry.open();
        // A draft needs an existing registration, so join must have succeeded for this member and
        // activity first.
        DataValidateException.stopRun("会员报名记录不存在", registry.eof());

        // Each call overwrites title_ and draft_, so only the latest submission is kept.
        registry.edit();
        registry.setValue("title_", title);
        registry.setValue("draft_", draft);
        registry.post();

        return true;
    }

    // 添加投稿图片
    public boolean addFile() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");
        DataValidateException.stopRun("oss_url_ 不允许为空", !headIn.hasValue("oss_url_"));
        String oss_url = headIn.getString("oss_url_");

        MysqlQuery files = new MysqlQuery(this);
        files.add("select * from %s", "t_vip_activity_file");
        files.add("where activity_id_='%s'", Utils.safeString(activityId));
        files.add("and corp_no_='%s'", getCorpNo());
        files.add("and user_code_='%s'", Utils.safeString(userCode));
        files.open();
        // Five images are allowed for each member and activity: with four already stored the fifth
        // is added, and with five the call fails before anything is appended.
        if (files.size() >= 5) {
            return fail("图片数量已达到上限");
        }
        files.append();
        files.setValue("activity_id_", activityId);
        files.setValue("corp_no_", getCorpNo());
        files.setValue("user_code_", userCode);
        files.setValue("oss_url_", oss_url);
        files.setValue("create_user_", this.getUserCode());
        files.setValue("create_time_", new Datetime().getDate());
        files.setValue("modify_user_", this.getUserCode());
        files.setValue("modify_time_", new Datetime().getDate());
        files.post();
        return true;
    }

    // 删除会员投稿图片
    public boolean deleteFile() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");
        DataValidateException.stopRun("file_id_ 不允许为空", !headIn.hasValue("file_id_"));
        String file_id = headIn.getString("file_id_");

        MysqlQuery files = new MysqlQuery(this);
        files.add("select * from %s", "t_vip_activity_file");
        files.add("where activity_id_='%s'", Utils.safeString(activityId));
        files.add("and corp_no_='%s'", getCorpNo());
        files.add("and user_code_='%s'", Utils.safeString(userCode));
        // The rows are narrowed by UID_ as well as activity, corp and member, so a file can only
        // be removed by the member it belongs to.
        files.add("and UID_='%s'", Utils.safeString(file_id));
        files.open();
        // Each matching row is deleted. When nothing matches, no row is deleted and the call still
        // returns true.
        while (files.fetch()) {
            files.delete();
        }
        return true;
    }

    // 加载会员投稿图片
    public boolean loadFiles() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("activity_id_ 不允许为空", !headIn.hasValue("activity_id_"));
        String activityId = headIn.getString("activity_id_");
        DataValidateException.stopRun("user_code_ 不允许为空", !headIn.hasValue("user_code_"));
        String userCode = headIn.getString("user_code_");

        MysqlQuery files = new MysqlQuery(this);
        files.add("select * from %s", "t_vip_activity_file");
        files.add("where activity_id_='%s'", Utils.safeString(activityId));
        files.add("and corp_no_='%s'", getCorpNo());
        files.add("and user_code_='%s'", Utils.safeString(userCode));
        // Every image row of this member for the activity is returned, in the order the database
        // gives them.
        files.openReadonly();
        this.dataOut().appendDataSet(files);
        return true;
    }
}
