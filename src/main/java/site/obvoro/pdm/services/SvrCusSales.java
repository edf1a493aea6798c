/*
 * Lists, adds and removes the salespeople responsible for a customer in CusSales. Listing and
 * adding first check the customer through checkCus. Adding also checks that each salesperson is a
 * user of the current account and is not yet linked to that customer, and writes all rows in one
 * transaction. Removal looks up the pair and deletes it without checking the customer.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.entity.Cussales;
import site.obvoro.crm.services.TAppCusInfo;

/** 客户的责任业务（表 CusSales） */
@Component
@Scope("prototype")
public class SvrCusSales extends CustomService {

    /** 查询客户的责任业务：头 CusCode */
    public boolean download() throws DataValidateException {
        String cusCode = this.dataIn().head().getString("CusCode");
        checkCus(cusCode);

        MysqlQuery cdsSales = new MysqlQuery(this);
        cdsSales.add("select CusCode_,Level_,Source_,SalesCode_,Status_,Remark_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        cdsSales.add("from %s", "CusSales");
        cdsSales.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).build();
        // Lower levels come first, then rows are ordered by creation time.
        cdsSales.add("order by Level_,AppDate_");
        cdsSales.openReadonly();

        DataSet dataOut = this.dataOut().appendDataSet(cdsSales);
        // User names come from one batch cache instead of a query per row.
        BatchCache<UserInfoEntity> users = EntityQuery.findBatch(this, UserInfoEntity.class);
        while (dataOut.fetch()) {
            // The same cache fills the salesperson, creator and updater names.
            dataOut.setValue("SalesName_", users.getOrDefault(UserInfoEntity::getName_, dataOut.getString("SalesCode_")));
            dataOut.setValue("AppName", users.getOrDefault(UserInfoEntity::getName_, dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateName", users.getOrDefault(UserInfoEntity::getName_, dataOut.getString("UpdateUser_")));
        }
        // Leaves the cursor on the first row for the caller.
        dataOut.first();
        return true;
    }

    /** 增加责任业务：头 status_（授权状态），每行 CusCode_、Level_、SalesCode_、Source_、Remark_ */
    public boolean append() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // An input with no records stops before the status is checked.
        DataValidateException.stopRun("没有要增加的责任业务！", dataIn.size() == 0);
        int status = dataIn.head().getInt("status_");
        // status_ must be a position of CusSalesStatus; with three constants, 0 to 2 pass and 3
        // fails.
        DataValidateException.stopRun("授权状态不正确：" + status,
                status < 0 || status >= Cussales.CusSalesStatus.values().length);

        // Rows are checked and written one by one, and any failing row stops before commit, so
        // none of the rows are committed.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                String cusCode = row.getString("CusCode_");
                String salesCode = row.getString("SalesCode_");
                checkCus(cusCode);
                DataValidateException.stopRun("业务人员不能为空！", "".equals(salesCode));
                // Level_ must be 1 or more; 0 or a negative value stops.
                DataValidateException.stopRun("业务人员的层级必须大于0！", row.getInt("Level_") <= 0);
                // The salesperson must be a user of the current account.
                boolean isUser = EntityQuery.findOne(this, UserInfoEntity.class, salesCode)
                        .filter(user -> this.getCorpNo().equals(user.getCorpNo_())).isPresent();
                DataValidateException.stopRun(String.format("业务人员 %s 不存在！", salesCode), !isUser);

                MysqlQuery cdsSales = new MysqlQuery(this);
                cdsSales.add("select * from %s", "CusSales");
                cdsSales.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).eq("SalesCode_", salesCode).build();
                cdsSales.open();
                // Each customer and salesperson pair may appear only once, and an existing pair
                // stops the whole batch.
                DataValidateException.stopRun(String.format("业务人员 %s 已是客户 %s 的责任业务，不允许重复增加！", salesCode, cusCode),
                        !cdsSales.eof());
                cdsSales.append();
                cdsSales.setValue("CorpNo_", this.getCorpNo());
                cdsSales.setValue("CusCode_", cusCode);
                cdsSales.setValue("SalesCode_", salesCode);
                cdsSales.setValue("Level_", row.getInt("Level_"));
                // Source_ is read as a CusSalesSource constant and stored as its position.
                cdsSales.setValue("Source_", row.getEnum("Source_", Cussales.CusSalesSource.class).ordinal());
                cdsSales.setValue("Status_", status);
                cdsSales.setValue("Remark_", row.getString("Remark_"));
                cdsSales.setValue("AppUser_", this.getUserCode());
                cdsSales.setValue("AppDate_", new Datetime());
                // On insert, the update fields equal the creation fields.
                cdsSales.setValue("UpdateUser_", this.getUserCode());
                cdsSales.setValue("UpdateDate_", new Datetime());
                cdsSales.post();
            }
            tx.commit();
        }
        return true;
    }

    /** 删除责任业务：头 CusCode_、SalesCode_ */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        String salesCode = headIn.getString("SalesCode_");
        // Only emptiness is checked here, not whether the customer exists.
        DataValidateException.stopRun("客户代码不能为空！", "".equals(cusCode));
        DataValidateException.stopRun("业务人员不能为空！", "".equals(salesCode));

        MysqlQuery cdsSales = new MysqlQuery(this);
        cdsSales.add("select * from %s", "CusSales");
        cdsSales.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).eq("SalesCode_", salesCode).build();
        cdsSales.open();
        // A pair that is not linked stops with a message rather than succeeding silently.
        DataValidateException.stopRun(String.format("客户 %s 没有责任业务 %s，无需删除！", cusCode, salesCode), cdsSales.eof());
        cdsSales.delete();
        return true;
    }

    /**
     * Passes this service's own wording for empty and unknown customer codes.
     */
    private void checkCus(String cusCode) throws DataValidateException {
        TAppCusInfo.checkCus(this, cusCode, "客户代码不能为空！", "客户不存在：%s");
    }
}
