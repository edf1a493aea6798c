/*
 * Serves a customer's contact list for the current corp. download_1 reads rows from CusContact,
 * while append, modify and delete write CuscontactEntity rows keyed by customer code and It_.
 * Whenever contact 1 is written, or a contact becomes first after a delete, updateCusInfo copies
 * that contact's name, mobile and email onto the customer's cusinfo row and logs name and mobile
 * changes. For corp 231229 that copy first passes through a local customer check service and is
 * saved only when the check succeeds. Plugins found through PluginsFactory can add fields to a
 * contact during append and modify through the two nested interfaces.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.WebService;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

import org.springframework.context.annotation.Scope;

import site.obvoro.common.CustomerList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CuscontactEntity;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.mis.other.HistoryLevel;

@WebService(describe = "客户联系人管理")
@Scope("prototype")
@LastModified(name = "李明", date = "2023-10-09")
public class TAppCusContact extends CustomService {

    // 获取客户联系人
    public boolean download_1() {
        // CusCode is always used as a filter, even when it is empty. It_ is added only when the
        // head carries it; otherwise every contact of the customer is returned.
        DataRow headIn = this.dataIn().head();
        String CusCode = headIn.getString("CusCode");
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("CusCode_", CusCode);
        if (headIn.hasValue("It_")) {
            query.byField("It_", headIn.getInt("It_"));
        }
        // All columns are selected, and dataOut receives the rows as they are stored in the table.
        query.add("select * from %s", "CusContact");
        MysqlQuery cdsTmp = query.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 增加客户联系人
    public boolean append() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("CusCode");
        // Stops with a validation error before anything is read or written when the head has no
        // customer code.
        DataValidateException.stopRun("客户代码不允许为空", Utils.isEmpty(cusCode));
        // Plugins are collected once, before the entity is opened, and each one is called inside
        // the insert lambda below.
        List<TAppCusContact_AppendImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppCusContact_AppendImpl.class);
        // The contact is keyed by customer code plus It_. Unlike modify and delete, It_ and the
        // contact fields are read from the current data row, not from the head.
        EntityOne.open(this, CuscontactEntity.class, new String[]{cusCode, dataIn.getString("It_")})
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setCusCode_(cusCode);
                    item.setIt_(dataIn.getInt("It_"));
                    item.setContact_(dataIn.getString("Contact_"));
                    item.setEmail_(dataIn.getString("Email_"));
                    item.setQQ_(dataIn.getString("QQ_"));
                    // An empty Birthday_ clears the date instead of being parsed.
                    if (!"".equals(dataIn.getString("Birthday_"))) {
                        item.setBirthday_(dataIn.getFastDate("Birthday_"));
                    } else {
                        item.setBirthday_(null);
                    }
                    item.setReminderType_(dataIn.getInt("ReminderType_"));
                    // Falls back to 0 so the reminder type is not left null.
                    if (item.getReminderType_() == null) {
                        item.setReminderType_(0);
                    }
                    String inputBirthday = dataIn.getString("InputBirthday_");
                    item.setInputBirthday_(inputBirthday);
                    // substring(5) drops the first five characters, so an input such as 1990-05-12
                    // is stored as reminder 05-12. An empty input stores an empty reminder.
                    if (!"".equals(inputBirthday)) {
                        item.setReminderBirthday_(inputBirthday.substring(5));
                    } else {
                        item.setReminderBirthday_("");
                    }
                    item.setMobile_(dataIn.getString("Mobile_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    // Plugins run after all standard fields are set, so they can read or override
                    // them. Each plugin receives the CorporateCard_ value from the input row.
                    for (TAppCusContact_AppendImpl plugins : pluginsList) {
                        plugins.Append_data(item, dataIn.getString("CorporateCard_"));
                    }
                });
        // Only contact number 1 is copied onto the customer record; other contacts leave cusinfo
        // untouched.
        if (dataIn.getInt("It_") == 1) {
            this.updateCusInfo(cusCode, dataIn.getString("Contact_"), dataIn.getString("Mobile_"), dataIn.getString("Email_"));
        }
        return true;
    }

    // 修改客户联系人
    public boolean modify() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("CusCode");
        DataValidateException.stopRun("客户代码不允许为空", Utils.isEmpty(cusCode));
        // Here It_ must come from the head and must not be empty, because it is part of the key
        // used to find the contact.
        String it = dataIn.head().getString("It_");
        DataValidateException.stopRun("序不允许为空", Utils.isEmpty(it));
        List<TAppCusContact_ModifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppCusContact_ModifyImpl.class);
        // update edits the existing contact with this key, using the same field rules as append:
        // an empty Birthday_ becomes null, a null reminder type becomes 0, and the reminder day is
        // InputBirthday_ without its first five characters.
        EntityOne.open(this, CuscontactEntity.class, new String[]{cusCode, it})
                .update(item -> {
                    item.setContact_(dataIn.getString("Contact_"));
                    item.setEmail_(dataIn.getString("Email_"));
                    item.setQQ_(dataIn.getString("QQ_"));
                    if (!"".equals(dataIn.getString("Birthday_"))) {
                        item.setBirthday_(dataIn.getFastDate("Birthday_"));
                    } else {
                        item.setBirthday_(null);
                    }
                    item.setReminderType_(dataIn.getInt("ReminderType_"));
                    if (item.getReminderType_() == null) {
                        item.setReminderType_(0);
                    }
                    String inputBirthday = dataIn.getString("InputBirthday_");
                    item.setInputBirthday_(inputBirthday);
                    if (!"".equals(inputBirthday)) {
                        item.setReminderBirthday_(inputBirthday.substring(5));
                    } else {
                        item.setReminderBirthday_("");
                    }
                    item.setMobile_(dataIn.getString("Mobile_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    // Each modify plugin gets the updated entity and the CorporateCard_ value from
                    // the row.
                    for (TAppCusContact_ModifyImpl plugins : pluginsList) {
                        plugins.Modify_data(item, dataIn.getString("CorporateCard_"));
                    }
                });
        // Parsing the head's It_ decides whether the edited contact is number 1 and so must be
        // mirrored to cusinfo.
        if (Integer.parseInt(it) == 1) {
            this.updateCusInfo(cusCode, dataIn.getString("Contact_"), dataIn.getString("Mobile_"), dataIn.getString("Email_"));
        }
        return true;
    }

    // 删除客户联系人
    public boolean delete() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        String cusCode = this.dataIn().head().getString("CusCode");
        DataValidateException.stopRun("客户代码不允许为空", Utils.isEmpty(cusCode));
        String it = this.dataIn().head().getString("It_");
        DataValidateException.stopRun("序不允许为空", Utils.isEmpty(it));
        // Removes the one contact first, so the renumbering below sees only the remaining rows.
        EntityOne.open(this, CuscontactEntity.class, new String[]{cusCode, it})
                .delete();
        // Reloads every contact of the customer. Each one gets its position in this set as its new
        // It_ and is saved, which closes the gap left by the deletion.
        EntityMany<CuscontactEntity> cdsTmp = EntityMany.open(this, CuscontactEntity.class, new String[]{cusCode});
        for (CuscontactEntity item : cdsTmp) {
            item.setIt_(cdsTmp.findRecNo(item));
            item.post();
            // The contact that ends up at position 1 is the one copied onto the customer record.
            if (cdsTmp.findRecNo(item) == 1) {
                this.updateCusInfo(cusCode, item.getContact_(), item.getMobile_(), item.getEmail_());
            }
        }
        return true;
    }


    /**
     * Mirrors a contact's name, mobile and email onto the customer's cusinfo row for the current
     * corp. Throws CusNotFindException when no such row exists.
     */
    private void updateCusInfo(String cusCode, String contact, String mobile, String email) throws CusNotFindException, ServiceExecuteException, DataValidateException {
        BuildQuery cusInfoQuery = new BuildQuery(this);
        cusInfoQuery.byField("CorpNo_", this.getCorpNo());
        cusInfoQuery.byField("Code_", cusCode);
        cusInfoQuery.add("select * from %s", "cusinfo");
        MysqlQuery cusInfoData = cusInfoQuery.open();
        if (cusInfoData.eof()) {
            throw new CusNotFindException(cusCode);
        }

        // For the corps listed by CustomerList.langWangCsmCorpNos() and for corp 231229, an empty
        // mobile is rejected before any change is made.
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo()) || "231229".equals(this.getCorpNo())) {
            if (Utils.isEmpty(mobile))
                throw new DataValidateException("手机号不允许为空！");
        }


        // Compares all three fields exactly, without trimming. When none of them differs, nothing
        // is logged and nothing is written.
        if (contact.equals(cusInfoData.getString("Contact_")) && mobile.equals(cusInfoData.getString("Mobile_"))
                && email.equals(cusInfoData.getString("Email_"))) {
            return;
        }

        // 日志记录
        if (!(contact.trim().equals(cusInfoData.getString("Contact_").trim()))) {
            // The log checks compare trimmed values, so a change only in surrounding spaces is
            // written without a log entry. Email changes are never logged.
            String tempStr = String.format("将客户 %s 联系人 %s 改为了 %s ", cusCode, cusInfoData.getString("Contact_"), contact);
            HistoryLevel.General.append(this, tempStr);
        }

        if (!(mobile.trim().equals(cusInfoData.getString("Mobile_").trim()))) {
            String tempStr = String.format("将客户 %s 手机号码 %s 改为了 %s ", cusCode, cusInfoData.getString("Mobile_"), mobile);
            HistoryLevel.General.append(this, tempStr);
        }


        // 231229 需先经过客审流程校验，通过后才更新客户资料
        DataRow record = new DataRow();
        // The record is a copy of the current customer row with the new trimmed contact and
        // mobile, plus cusCode and isAppend set to false. Only the 231229 branch sends it.
        record.copyValues(cusInfoData.current());
        record.setValue("Contact_", contact.trim());
        record.setValue("Mobile_", mobile.trim());
        record.setValue("cusCode", cusCode);
        record.setValue("isAppend", false);

        if ("231229".equals(this.getCorpNo())) {
            DataSet dataOut = CustomServices.Svr231229WorkFlowCus.checkCus.callLocal(this, record)
                    .getDataOutElseThrow();
            // The customer row is written only when the check service returns checkStatic true;
            // otherwise it is left unchanged.
            if (dataOut.head().getBoolean("checkStatic")) {
                cusInfoData.edit();
                cusInfoData.setValue("Contact_", contact.trim());
                cusInfoData.setValue("Mobile_", mobile.trim());
                cusInfoData.setValue("Email_", email);
                cusInfoData.post();
            }

        } else {
            // Other corps write directly. Contact and mobile are trimmed, and email is stored as
            // given.
            cusInfoData.edit();
            cusInfoData.setValue("Contact_", contact.trim());
            cusInfoData.setValue("Mobile_", mobile.trim());
            cusInfoData.setValue("Email_", email);
            cusInfoData.post();
        }
    }

    /**
     * Hook called for each registered plugin while a new contact is being filled in append.
     */
    public interface TAppCusContact_AppendImpl extends PluginsImpl {
        void Append_data(CuscontactEntity item, String corporateCard);
    }

    /**
     * Hook called for each registered plugin while an existing contact is being updated in modify.
     */
    public interface TAppCusContact_ModifyImpl extends PluginsImpl {
        void Modify_data(CuscontactEntity item, String corporateCard);
    }
}
