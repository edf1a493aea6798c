/*
 * Maintains a customer's dated credit-limit records in the cuscreditlimit table for the current
 * corporation and rolls the active ones into the customer's total in cusinfo. Records are created
 * as not final with Status_ 未生效 through append, edited through modify, and read back through
 * search and download. Only updateFinal recalculates the customer total, inside a transaction.
 * Before cusinfo is written, a changed total is pushed to the ERP side through SyncERP.
 * syncErpCredit upserts records received from the ERP side and marks them final and effective
 * straight away.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusCreditLimitEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.stock.bo.SyncERP;

/**
 * Prototype scope gives each lookup of this service a new instance; the methods keep no state
 * between calls other than the request's dataIn and dataOut.
 */
@Component
@Scope("prototype")
public class SvrCusCreditLimit extends CustomService {

    /**
     * Every filter except CorpNo_ is optional; rows are returned newest effective date first, each
     * with a display name added.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("CusCode_"))
            f.byField("CusCode_", headIn.getString("CusCode_"));
        // Date_From alone switches on the range filter, but Date_To supplies the upper bound, so
        // callers should send both.
        if (headIn.hasValue("Date_From"))
            f.byBetween("EffectDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"));
        if (headIn.hasValue("Status_"))
            f.byField("Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("Type_"))
            f.byField("Type_", headIn.getInt("Type_"));
        f.add("select * from %s", "cuscreditlimit");
        f.setOrderText("order by EffectDate_ desc");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Walks every returned row and fills CusName_ from the customer short name found by
        // CusCode_ through the batch cache.
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        }
        return true;
    }

    /**
     * Returns one record by UID_ in the output head, with display fields added for the customer,
     * the applying user, the last updater and the change type.
     */
    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("客户授信额度记录号不允许为空！", "".equals(uid));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        // UID_ goes through Integer.parseInt, so a non-numeric value throws NumberFormatException
        // before any query runs.
        ds.add("where CorpNo_='%s' and UID_=%d", getCorpNo(), Integer.parseInt(uid));
        ds.open();
        if (ds.eof())
            throw new WorkingException("客户授信额度记录不存在！");
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().copyValues(ds.current());
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
        String appUser = ds.getString("AppUser_");
        dataOut().head().setValue("appUserName", UserList.getName(appUser));
        String updateUser = ds.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // Type_ 0 gets the first label and any other value gets the second.
        dataOut().head().setValue("TypeName", ds.getInt("Type_") == 0 ? "增减" : "调整");
        // Overwrites the copied EffectDate_ with its FastDate form.
        dataOut().head().setValue("EffectDate_", ds.getFastDate("EffectDate_"));
        return true;
    }

    /**
     * Creates a new record that is not final and has Status_ 未生效, so it does not count toward the
     * customer total until updateFinal is called.
     */
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许空！", "".equals(cusCode));
        String effectDate = headIn.getString("EffectDate_");
        int type = headIn.getInt("Type_");
        DataValidateException.stopRun("变更类型不允许空！", !headIn.hasValue("Type_"));
        DataValidateException.stopRun("生效日期不允许空！", "".equals(effectDate));
        double allowAmount = headIn.getDouble("AllowAmount_");
        // A type 1 record sets the whole limit, so its amount must be zero or more; type 0 amounts
        // may be negative.
        if (type == 1 && allowAmount < 0) {
            throw new WorkingException("变更类型为调整时,信用额度不允许小于0！");
        }
        String endDate = headIn.getString("EndDate_");
        // Type 0 always needs an end date. Other types must leave it empty, except for the two
        // listed corporation numbers, where an end date is required for every type.
        if (type != 0 && !"171005".equals(getCorpNo()) && !"224025".equals(getCorpNo())) {
            DataValidateException.stopRun("失效日期必须为空！", !"".equals(endDate));
        } else {
            DataValidateException.stopRun("失效日期不允许空！", "".equals(endDate));
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        // The select only gives the dataset its table and columns for the append below; the
        // customer's existing rows are not checked.
        ds.add("where CorpNo_='%s' and CusCode_='%s'", getCorpNo(), escapeSql(cusCode));
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("EffectDate_", effectDate);
        if (!Utils.isEmpty(endDate)) {
            ds.setValue("EndDate_", endDate);
        } else {
            ds.setValue("EndDate_", null);
        }
        ds.setValue("Type_", type);
        ds.setValue("Status_", CusCreditLimitEntity.StatusEnum.未生效);
        ds.setValue("CusCode_", cusCode);
        ds.setValue("AllowAmount_", allowAmount);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("Final_", false);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        // UID_ is read back after post so the caller can refer to the new record.
        dataOut().head().setValue("UID_", ds.getString("UID_"));
        return true;
    }

    /**
     * Changes only the fields present in the input and stamps the updater; Status_, Final_ and the
     * customer total are left as they are.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("客户授信额度记录号不允许为空！", "".equals(uid));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and UID_=%d", getCorpNo(), Integer.parseInt(uid));
        ds.open();
        if (ds.eof())
            throw new WorkingException("客户授信额度记录不存在，无法修改！");
        ds.edit();
        if (headIn.hasValue("EffectDate_")) {
            // Dates are compared by their date part, so moving to the same day, even in a
            // different format, skips the duplicate check.
            String oldDate = ds.getFastDate("EffectDate_").getDate();
            String newDate = headIn.getFastDate("EffectDate_").getDate();
            // Blocks moving a record onto a date that already has a record for the same customer;
            // keeping the record's own date is allowed because oldDate equals newDate.
            if (this.existsDate(headIn.getString("EffectDate_"), ds.getString("CusCode_"))
                    && !oldDate.equals(newDate)) {
                throw new WorkingException(
                        String.format("客户 %s 生效日期 %s 已存在授信额度，不允许修改！",
                                ds.getString("CusCode_"), headIn.getFastDate("EffectDate_")));
            }
            ds.setValue("EffectDate_", headIn.getString("EffectDate_"));
        }
        if (headIn.hasValue("AllowAmount_"))
            ds.setValue("AllowAmount_", headIn.getDouble("AllowAmount_"));
        if (headIn.hasValue("Remark_"))
            ds.setValue("Remark_", headIn.getString("Remark_"));
        if (headIn.hasValue("EndDate_"))
            ds.setValue("EndDate_", headIn.getString("EndDate_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Sets or clears Final_, derives Status_ from it, and then recalculates the customer total in
     * the same transaction.
     */
    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("客户授信额度记录号不允许为空！", "".equals(uid));
        boolean fnl = headIn.getBoolean("Final_");
//        权限处理：只有具备“授信额度生效”权限的用户才可以使 Final_ 生效
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        // The permission is checked only when finalizing, so clearing Final_ needs no permission.
        if (fnl) {
            DataValidateException.stopRun("您没有授信额度生效权限，不允许生效！", !ps.isFinish());
        }
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "cuscreditlimit");
            ds.add("where CorpNo_='%s' and UID_=%d", getCorpNo(), Integer.parseInt(uid));
            ds.open();
            if (ds.eof())
                throw new WorkingException("客户授信额度记录不存在，无法操作！");
            ds.edit();
            CusCreditLimitEntity.StatusEnum status;
            if (fnl) {
                // A finalized record becomes 已生效 unless comparing its effect date with today
                // returns 1, in which case it is 待生效.
                status = ds.getFastDate("EffectDate_").compareTo(new FastDate()) != 1 ? CusCreditLimitEntity.StatusEnum.已生效 : CusCreditLimitEntity.StatusEnum.待生效;
            } else {
                status = CusCreditLimitEntity.StatusEnum.未生效;
            }
            ds.setValue("Final_", fnl);
            ds.setValue("Status_", status);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
//          更新客户主档中的信用额度
            dataOut().head().setValue("Status_", ds.getInt("Status_"));
            // Runs before commit, so an exception while recalculating or syncing leaves the status
            // change uncommitted as well.
            updateCusAllowAmount(ds.getString("CusCode_"));
            tx.commit();
        }
        return true;
    }

//同步过来后Type_全部记为调整
    public boolean syncErpCredit() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String erpCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("ERP客户代码不允许空！", "".equals(erpCode));
        String effectDate = headIn.getString("EffectDate_");
        DataValidateException.stopRun("生效日期不允许空！", "".equals(effectDate));
        double allowAmount = headIn.getDouble("AllowAmount_");
        String cusCode = getVineCusCode(erpCode);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", getCorpNo(), escapeSql(cusCode));
        ds.add("and EffectDate_='%s'", escapeSql(effectDate));
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("EffectDate_", effectDate);
            ds.setValue("CusCode_", cusCode);
            ds.setValue("Remark_", headIn.getString("Remark_"));
            ds.setValue("Type_", CusCreditLimitEntity.TypeEnum.调整);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
            ds.setValue("Type_", CusCreditLimitEntity.TypeEnum.调整);
        }
        ds.setValue("Status_", CusCreditLimitEntity.StatusEnum.已生效);
        ds.setValue("Final_", true);
        ds.setValue("AllowAmount_", allowAmount);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Maps an ERP customer code to the local Code_ through cusinfo.ERPCode_; if no customer
     * matches, the ERP code itself is returned.
     */
    private String getVineCusCode(String erpCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_ from %s", "cusinfo");
        ds.add("where CorpNo_='%s' and ERPCode_='%s'", getCorpNo(), escapeSql(erpCode));
        ds.open();
        return ds.eof() ? erpCode : ds.getString("Code_");
    }

    /**
     * Total = sum of final type 0 rows with Status_=1 and EffectDate_ up to today, plus the amount
     * of the most recently updated matching type 1 row. Example: increments 100 and -30 with an
     * adjustment of 500 give 570; with no adjustment the total is 70.
     */
    private void updateCusAllowAmount(String cusCode) {
        MysqlQuery ds = new MysqlQuery(this);
        // Both queries keep only their first row; for changeQuery this is the latest adjustment,
        // because it is ordered by UpdateDate_ descending.
        ds.setMaximum(1);
        ds.add("select sum(AllowAmount_) as AllowAmount_ from %s",
                "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), escapeSql(cusCode));
        ds.add("and EffectDate_<='%s' and Final_=1 and Type_=0 and Status_=1",
                new Datetime().getDate());
        ds.open();
        MysqlQuery changeQuery = new MysqlQuery(this);
        changeQuery.setMaximum(1);
        changeQuery.add("select AllowAmount_ from %s", "cuscreditlimit");
        changeQuery.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), escapeSql(cusCode));
        changeQuery.add("and EffectDate_<='%s' and Final_=1 and Type_=1 and Status_=1",
                new Datetime().getDate());
        changeQuery.add("order by UpdateDate_ desc");
        changeQuery.open();
        double changeAmount = changeQuery.eof() ? 0 : changeQuery.getDouble("AllowAmount_");
        // Missing rows count as 0, so a customer with no active records ends up with a total of 0.
        double allowAmount = ds.eof() ? 0 : ds.getDouble("AllowAmount_");
        allowAmount = allowAmount + changeAmount;
        MysqlQuery dsCus = new MysqlQuery(this);
        dsCus.add("select * from %s", "cusinfo");
        dsCus.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(cusCode));
        dsCus.open();
        // If the customer code has no cusinfo row, nothing is synced or saved.
        if (!dsCus.eof()) {
            // The ERP upload runs only when the stored total differs; the local row is written
            // either way.
            if (dsCus.getDouble("AllowAmount_") != allowAmount) {
//                若信用额度变化，同步更新ERP客户信用额度
                SyncERP sync = new SyncERP(this);
                DataSet dsErp = new DataSet();
                dsErp.head().copyValues(dsCus.current());
                dsErp.head().setValue("AllowAmount", allowAmount);
                sync.upload(this.dataIn(), "CusCreditLimit", dsErp);
            }
            dsCus.edit();
            dsCus.setValue("AllowAmount_", allowAmount);
            dsCus.post();
        }
    }

    //校验生效日期是否已存在
    private boolean existsDate(String effectDate, String code) throws WorkingException {
        if ("".equals(effectDate)) {
            throw new WorkingException("生效日期不允许为空！");
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cuscreditlimit");
        ds.add("where CorpNo_='%s' and CusCode_='%s'", this.getCorpNo(), escapeSql(code));
        ds.add("and EffectDate_='%s'", escapeSql(effectDate));
        ds.open();
        return !ds.eof();
    }

    /**
     * Doubles backslashes and single quotes so values can sit inside the quoted SQL literals built
     * above, for example a'b becomes a''b; null becomes an empty string.
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
