/*
 * Service over the credit limit records that the current user entered in the current company.
 * search returns daily totals over a date range, and detail returns one day's records with
 * readable text. Both build their query through changes, which fixes the company, user, date
 * window and optional text filter; each then adds its own select and ordering.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.crm.entity.CusCreditLimitEntity;

/** 信用额度变更记录：当前用户录入的客户授信额度记录（cuscreditlimit），每笔为一次额度变更 */
@Component
@Scope("prototype")
public class SvrCreditChangeRecord extends CustomService {
    /** 生效状态 Status_ 的名称 */
    private static final String[] STATUS = {"未生效", "已生效", "待生效", "失效"};

    /** 按日汇总：dateFrom..dateTo、SearchText_；每日 create_time_（日期）、amount_（金额合计）、num_（笔数） */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Both bounds are required, and stopRun throws when its condition is true.
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("dateFrom"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("dateTo"));
        BuildQuery f = changes(headIn, "select date(l.AppDate_) as create_time_,sum(l.AllowAmount_) as amount_,count(*) as num_",
                headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        // Grouping by calendar day gives one row per day that has records; days without records
        // are absent.
        f.setOrderText("group by date(l.AppDate_) order by create_time_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /** 单日明细：date、SearchText_；每笔 create_time_（时间）、amount_、create_name_（变更人员）、subject_（摘要） */
    public boolean detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("日期不允许为空！", !headIn.hasValue("date"));
        FastDate date = headIn.getFastDate("date");
        // Passing the same date as both bounds selects that single day; CusName_ falls back to the
        // customer code when no customer short name exists.
        BuildQuery f = changes(headIn, "select l.*,coalesce(c.ShortName_,l.CusCode_) as CusName_", date, date);
        f.setOrderText("order by l.AppDate_,l.UID_");
        MysqlQuery ds = f.open();
        BatchCache<UserInfoEntity> users = EntityQuery.findBatch(this, UserInfoEntity.class);
        while (ds.fetch()) {
            String remark = ds.getString("Remark_");
            dataOut().append();
            dataOut().setValue("create_time_", ds.getDatetime("AppDate_"));
            dataOut().setValue("amount_", ds.getDouble("AllowAmount_"));
            // The creator's name comes from a batch cache of user entities, looked up by AppUser_.
            dataOut().setValue("create_name_", users.getOrDefault(UserInfoEntity::getName_, ds.getString("AppUser_")));
            // Type_ indexes the enum's values and Status_ indexes STATUS, so Status_ 1 gives 已生效;
            // the remark is appended after a colon only when it is non-empty.
            dataOut().setValue("subject_", String.format("%s %s（%s），生效日期 %s%s", ds.getString("CusName_"),
                    CusCreditLimitEntity.TypeEnum.values()[ds.getInt("Type_")], STATUS[ds.getInt("Status_")],
                    ds.getFastDate("EffectDate_"), "".equals(remark) ? "" : "：" + remark));
        }
        return true;
    }

    /** 当前用户在 dateFrom..dateTo（含）录入、客户或备注含 SearchText_ 的记录 l，带客户 c */
    private BuildQuery changes(DataRow headIn, String select, FastDate dateFrom, FastDate dateTo) {
        BuildQuery f = new BuildQuery(this);
        f.add(select);
        f.add("from %s l left join %s c on c.CorpNo_=l.CorpNo_ and c.Code_=l.CusCode_", "cuscreditlimit", "cusinfo");
        f.byField("l.CorpNo_", getCorpNo());
        f.byField("l.AppUser_", getUserCode());
        f.byParam("l.AppDate_>=" + SqlWhere.sqlValue(dateFrom));
        // The upper bound is the day after dateTo, compared with <, so dateTo is included in full.
        f.byParam("l.AppDate_<" + SqlWhere.sqlValue(dateTo.inc(Datetime.DateType.Day, 1)));
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against the customer code, the short name and the remark.
            f.byLink(new String[]{"l.CusCode_", "c.ShortName_", "l.Remark_"}, headIn.getString("SearchText_"));
        }
        return f;
    }
}
