/*
 * Maintains a customer's channel suppliers in cus_channel, where each row links a cus_code_ to a
 * supplier code under a per-customer sequence it_. search lists the existing rows with supplier
 * contact data. searchChannel offers suppliers not yet attached, appendCusChannel adds the chosen
 * ones with default profit settings, and cancelCusChannel removes rows by it_. modify validates
 * the entered rate and converts it to the stored form. openChannel is the shared lookup by
 * customer and it_, and it stops when no row matches.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CusChannelEntity.AllocationType;

/**
 * 客户的渠道供应商（表 cus_channel，按 cus_code_ + it_）：渠道供应商取自我方供应商（supinfo），
 * 分润方式 profit_allocation_type_ 为 AllocationType 的序号；cost_rate_ 按百分比方式存小数（1% 存 0.01），固定金额存金额。
 */
@Component
@Scope("prototype")
public class SvrCusChannel extends CustomService {

    /** 客户的渠道供应商：头 cus_code_；每行带供应商的简称、联系人、手机 */
    public boolean search() throws DataValidateException {
        String cusCode = this.dataIn().head().getString("cus_code_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        MysqlQuery cdsChannel = new MysqlQuery(this);
        cdsChannel.add("select c.*,s.ShortName_ as shortname_,s.Contact_ as contact_,s.Mobile_ as mobile_");
        // The left join keeps channel rows whose supplier no longer exists in supinfo; their
        // shortname_, contact_ and mobile_ come back null.
        cdsChannel.add("from %s c left join %s s on s.CorpNo_=c.CorpNo_ and s.Code_=c.channel_code_", "cus_channel", "supinfo");
        cdsChannel.add("where c.CorpNo_='%s' and c.cus_code_='%s'", this.getCorpNo(), Utils.safeString(cusCode));
        cdsChannel.add("order by c.it_");
        cdsChannel.openReadonly();
        this.dataOut().appendDataSet(cdsChannel);
        return true;
    }

    /** 可选的渠道供应商：我方供应商中还不是该客户渠道的，可按 Code_、Name_ 查找；channel_code_ 为其加入后的渠道代码 */
    public boolean searchChannel() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("cus_code_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byLink(new String[] { "Code_" }, headIn.getString("Code_"));
        }
        if (headIn.hasValue("Name_")) {
            f.byLink(new String[] { "Name_" }, headIn.getString("Name_"));
        }
        // not exists removes suppliers already attached to this customer. The alias s refers to
        // the supinfo table named in the select below.
        f.byParam(String.format("not exists (select * from %s c where c.CorpNo_=s.CorpNo_ and c.cus_code_='%s'"
                + " and c.channel_code_=s.Code_)", "cus_channel", Utils.safeString(cusCode)));
        // channel_code_ repeats Code_ so a picked row already carries the field name that
        // appendCusChannel reads.
        f.add("select s.Code_,s.Name_,s.Code_ as channel_code_ from %s s", "supinfo");
        f.setOrderText("order by s.Code_");
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 增加渠道供应商：每行 cus_code_、channel_code_（供应商代码），序 it_ 接在该客户最大序之后 */
    public boolean appendCusChannel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // An empty selection stops before a transaction is opened.
        DataValidateException.stopRun("请先勾选供应商！", dataIn.size() == 0);
        // All rows are added in one transaction committed after the loop, so a stop on a later row
        // happens before commit.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                String cusCode = row.getString("cus_code_");
                String channelCode = row.getString("channel_code_");
                DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
                DataValidateException.stopRun("渠道供应商代码不允许为空！", Utils.isEmpty(channelCode));
                // Both checks go through exists, which looks up Code_ within the current account
                // set.
                DataValidateException.stopRun(String.format("客户 %s 不存在！", cusCode), !exists("cusinfo", cusCode));
                DataValidateException.stopRun(String.format("供应商 %s 不存在！", channelCode), !exists("supinfo", channelCode));

                MysqlQuery cdsChannel = new MysqlQuery(this);
                cdsChannel.add("select * from %s", "cus_channel");
                cdsChannel.addWhere().eq("CorpNo_", this.getCorpNo()).eq("cus_code_", cusCode).build();
                // Loads all of this customer's rows once, for both the duplicate check and the
                // highest it_. E.g. existing it_ 1, 2 and 5 give the new row 6; gaps left by
                // cancelled rows are not reused.
                cdsChannel.open();
                int maxIt = 0;
                while (cdsChannel.fetch()) {
                    DataValidateException.stopRun(String.format("供应商 %s 已是客户 %s 的渠道供应商！", channelCode, cusCode),
                            channelCode.equals(cdsChannel.getString("channel_code_")));
                    maxIt = Math.max(maxIt, cdsChannel.getInt("it_"));
                }
                cdsChannel.append();
                cdsChannel.setValue("CorpNo_", this.getCorpNo());
                cdsChannel.setValue("cus_code_", cusCode);
                cdsChannel.setValue("it_", maxIt + 1);
                cdsChannel.setValue("channel_code_", channelCode);
                // New rows start as 成交额百分比 with rate 0 and an empty account code until modify sets
                // them.
                cdsChannel.setValue("profit_allocation_type_", AllocationType.成交额百分比.ordinal());
                cdsChannel.setValue("cost_rate_", 0);
                cdsChannel.setValue("acc_code_", "");
                cdsChannel.setValue("AppUser_", this.getUserCode());
                cdsChannel.setValue("AppDate_", new Datetime());
                cdsChannel.setValue("UpdateUser_", this.getUserCode());
                cdsChannel.setValue("UpdateDate_", new Datetime());
                cdsChannel.post();
            }
            tx.commit();
        }
        return true;
    }

    /** 取消渠道供应商：头 cus_code_，每行 it_ */
    public boolean cancelCusChannel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("cus_code_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        DataValidateException.stopRun("请先勾选供应商！", dataIn.size() == 0);
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                // Each body row names one it_. A missing row stops the whole batch before commit.
                MysqlQuery cdsChannel = openChannel(cusCode, row.getString("it_"));
                cdsChannel.delete();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 保存一个渠道供应商：头 cus_code_、it_、profit_allocation_type_、cost_rate_（按页面所示：百分比方式为百分数，固定金额为元）、
     * acc_code_（会计科目）
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("cus_code_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        // A non-numeric type becomes -1 and fails the range check; a valid type must be an ordinal
        // of AllocationType.
        int type = Utils.strToIntDef(headIn.getString("profit_allocation_type_"), -1);
        DataValidateException.stopRun("利润分配方式不正确！", type < 0 || type >= AllocationType.values().length);
        String rate = headIn.getString("cost_rate_").trim();
        // The pattern accepts optional minus, digits and an optional fraction, so values such as
        // "1.", ".5" or "1e3" are rejected. A negative number passes here and is stopped on the
        // next line.
        DataValidateException.stopRun("分润数值必须是数字！", !rate.matches("-?\\d+(\\.\\d+)?"));
        double costRate = Double.parseDouble(rate);
        DataValidateException.stopRun("分润数值不允许为负数！", costRate < 0);
        // Every type except 固定金额 is entered as a percentage and divided by 100, e.g. 12.5 is
        // stored as 0.125. A fixed amount is stored as entered.
        if (type != AllocationType.固定金额.ordinal()) {
            costRate = costRate / 100;
        }

        MysqlQuery cdsChannel = openChannel(cusCode, headIn.getString("it_"));
        cdsChannel.edit();
        cdsChannel.setValue("profit_allocation_type_", type);
        cdsChannel.setValue("cost_rate_", Utils.roundTo(costRate, -6));
        cdsChannel.setValue("acc_code_", headIn.getString("acc_code_").trim());
        cdsChannel.setValue("UpdateUser_", this.getUserCode());
        cdsChannel.setValue("UpdateDate_", new Datetime());
        cdsChannel.post();
        return true;
    }

    private MysqlQuery openChannel(String cusCode, String it) throws DataValidateException {
        // A non-numeric it_ becomes -1. appendCusChannel never assigns that value because it
        // starts at 1, so the lookup stops as not found.
        DataValidateException.stopRun("序不允许为空！", Utils.isEmpty(it));
        MysqlQuery cdsChannel = new MysqlQuery(this);
        cdsChannel.add("select * from %s", "cus_channel");
        cdsChannel.addWhere().eq("CorpNo_", this.getCorpNo()).eq("cus_code_", cusCode)
                .eq("it_", Utils.strToIntDef(it, -1)).build();
        cdsChannel.open();
        DataValidateException.stopRun(String.format("客户 %s 的渠道供应商（序 %s）不存在！", cusCode, it), cdsChannel.eof());
        return cdsChannel;
    }

    /**
     * Serves both cusinfo and supinfo, because both are looked up by CorpNo_ and Code_.
     */
    private boolean exists(String table, String code) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", table);
        query.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        return !query.openReadonly().eof();
    }
}
