/*
 * Manages credit limit application documents, each a header (CreditLimitApplyH) with numbered body
 * rows (CreditLimitApplyB). search and download read documents and fill in display names. save
 * writes a draft and its body rows in one transaction. deleteBody removes a row and rebuilds the
 * numbering and total. updateStatus may hand confirmation to a workflow first; otherwise it checks
 * permission and runs the void, cancel or confirm step. The status codes are -1 void, 0 draft or
 * cancelled, 1 effective and 2 in approval. Confirming creates or updates cuscreditlimit records
 * and writes their UID_ back into CreditLimitID_, and cancelling and voiding undo that link in
 * different ways.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CreditLimitApplyB;
import site.obvoro.common.crm.entity.CreditLimitApplyH;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Registered as a Spring component; each public service method returns its DataSet with state 1
 * when it succeeds.
 */
@Component
public class SvrCreditLimitApply implements IService {

    /**
     * Standalone entry point that runs ServiceSign.buildSourceCode on this class; none of the
     * service methods call it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrCreditLimitApply.class);
    }

    /**
     * 查询信用额度申请单
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException, ServiceExecuteException {
        // The eq calls pass only field names, so their values come from headIn, which is bound
        // through setDataRow.
        SqlWhere where = SqlWhere.create(handle, CreditLimitApplyH.class);
        where.setDataRow(headIn);
        where.eq("TBNo_")
                .eq("CusCode_")
                .eq("SalesCode_");
        // Only dateFrom decides whether the date range is added; dateTo is then read from the same
        // row alongside it.
        if (headIn.hasValue("dateFrom"))
            where.between("TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("Remark_", headIn.getString("SearchText_"));
        // 按单据状态筛选，-2 表示查询所有未作废的单据
        if (headIn.hasValue("Status_")) {
            // Status_ 1 filters on exactly 1; -2 becomes Status_ > -1, which keeps 0, 1 and 2 and
            // drops voided documents; any value below -2 adds no status filter.
            if (headIn.getInt("Status_") > -2)
                where.eq("Status_", headIn.getInt("Status_"));
            else if (headIn.getInt("Status_") == -2)
                where.gt("Status_", -1);
        }

        // 搜索
        SqlText sql = where.build();
        sql.add("order By TBNo_,TBDate_");
        // disableStorage lets the loop below add display columns to the rows without them being
        // written back to the table.
        DataSet ds = EntityMany.open(handle, CreditLimitApplyH.class, sql).dataSet().disableStorage();
        // Loads the customers once in a batch, so each row's name lookup does not need its own
        // query.
        var cus = EntityQuery.findBatch(handle, CusInfoEntity.class);

        // 查询客户信息、客户业务员信息、申请人信息、最后修改人信息
        while (ds.fetch()) {
            // The customer code is the key and the short name is the value returned; the code is
            // used in its place when no customer matches.
            ds.setValue("CusName_", cus.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
            ds.setValue("AppName_", UserList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName_", UserList.getName(ds.getString("UpdateUser_")));
            // Only documents in approval carry an audit record; its <br> breaks are turned into
            // spaces so the text fits in a single cell.
            if (ds.getInt("Status_") == 2) {
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", ds.getString("TBNo_"))).getHeadOutElseThrow().getString("result");
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return ds.setState(1);
    }

    /**
     * 下载信用额度申请单的单头及单身
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws IOException, TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");

        // Fails with TBNoNotFindException when no header has this number; the annotation has
        // already rejected an empty number.
        EntityOne<CreditLimitApplyH> entityH = EntityOne.open(handle, CreditLimitApplyH.class,new String[]{tbNo})
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // 查询子项
        DataSet dsB = EntityMany.open(handle, CreditLimitApplyB.class, tbNo).dataSet().disableStorage();
        // The header values go into the head of the body DataSet, so one result holds both; the
        // name columns are then added to that head.
        dsB.head().copyValues(entityH.current());
        DataRow head = dsB.head();
        var cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        dsB.head().setValue("CusName_", cus.getOrDefault(CusInfoEntity::getShortName_, head.getString("CusCode_")));
        dsB.head().setValue("SalesName_", UserList.getName(head.getString("SalesCode_")));
        dsB.head().setValue("AppName_", UserList.getName(head.getString("AppUser_")));
        dsB.head().setValue("UpdateName_", UserList.getName(head.getString("UpdateUser_")));
        return dsB.setState(1);
    }

    /**
     * Creates a new draft or updates an existing draft, and rejects effective documents both in
     * the input and in storage; nothing is stored unless commit is reached.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, SupNotFindException, WorkingException, CusNotFindException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // Checks the Final_ flag in the input; the stored header is checked again below, once
            // it is known to exist.
            DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));
            String tbNo;
            // A missing number means a new document, and a number is generated for type CA.
            if (headIn.hasValue("TBNo_"))
                tbNo = headIn.getString("TBNo_");
            else
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.CA);

            // 查询单头
            EntityOne<CreditLimitApplyH> entityH = EntityOne.open(handle, CreditLimitApplyH.class, tbNo);
            EntityMany<CreditLimitApplyB> entityB = EntityMany.open(handle, CreditLimitApplyB.class, tbNo);

            // 如果已经存在则获取现有数据，否则新增
            CreditLimitApplyH h = entityH.get();
            // Copies only the header entity's own field names from headIn, so extra display
            // columns such as CusName_ are dropped before asEntity.
            if (entityH.isPresent()) {
                DataValidateException.stopRun("调用错误，不能保存已生效的数据！", entityH.get().getFinal_());
                DataRow dataRow = new DataRow();
                dataRow.copyValues(headIn, entityH.current().fields());
                h = dataRow.asEntity(CreditLimitApplyH.class);
            } else {
                h = new CreditLimitApplyH();
                String cusCode = headIn.getString("CusCode_");
                CusInfoEntity cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                        .orElse(null);
                if (cus == null)
                    throw new CusNotFindException(cusCode);
                // The customer's salesman becomes the document's salesman; when the customer has
                // none, the current user takes that role.
                String salesCode = Utils.isEmpty(cus.getSalesCode_()) ? handle.getUserCode() : cus.getSalesCode_();
                // New documents start as drafts (Status_ 0, Final_ false), with the current user
                // as applicant.
                h.setTB_(TBType.CA.name()).setTBNo_(tbNo).setTBDate_(new FastDate())
                        .setCusCode_(cusCode).setSalesCode_(salesCode)
                        .setStatus_(0).setFinal_(false).setCorpNo_(handle.getCorpNo()).setAppUser_(handle.getUserCode()).setAppDate_(new Datetime());
            }

            // 单身
            dataIn.first();
            // dataIn.first() rewinds the cursor so that fetch visits every input row; totalAmount
            // sums Amount_ over those input rows only.
            double totalAmount = 0;
            // Each input row is copied field by field using the body entity's field list, so
            // non-entity columns never reach asEntity.
            Map<String, Field> fields = EntityHelper.get(CreditLimitApplyB.class).fields();
            while (dataIn.fetch()) {
                DataRow row = new DataRow();
                for (String fieldCode : fields.keySet())
                    row.setValue(fieldCode, dataIn.getValue(fieldCode));
                CreditLimitApplyB b = row.asEntity(CreditLimitApplyB.class);
                // A UID_ of null or 0 marks a new row, which is numbered after the current rows:
                // with 3 rows already present it gets It_ 4. Rows that carry a UID_ keep their own
                // It_.
                if (b.getUID_() == null || b.getUID_() == 0)
                    b.setUID_(null).setIt_(entityB.size() + 1).setCorpNo_(handle.getCorpNo());
                entityB.post(b);
                // The header amount is the sum over the submitted rows; for example, rows of 100
                // and 250 give Amount_ 350.
                totalAmount += dataIn.getDouble("Amount_");
            }

            h.setAmount_(totalAmount).setUpdateUser_(handle.getUserCode()).setUpdateDate_(new Datetime());
            entityH.post(h);
            // The result holds the saved body rows, with the posted header copied into its head.
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.current());
            // 提交事务数据
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 删除单身
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        //需删除的单身笔号
        int it = headIn.getInt("It_");
        EntityOne<CreditLimitApplyH> entityH = EntityOne.open(handle, CreditLimitApplyH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // 已生效或已作废的单据不允许删除单身
        DataValidateException.stopRun("已生效或已作废的单据不允许删除单身！", entityH.get().getFinal_() || entityH.get().getStatus_() == -1);
        EntityMany<CreditLimitApplyB> entityB = EntityMany.open(handle, CreditLimitApplyB.class, tbNo);
        // Removes every row whose It_ equals the requested number; an unmatched number removes
        // nothing, but the steps below still run.
        entityB.deleteIf(item -> item.getIt_() == it);
        // The amount is reset to zero and rebuilt from the remaining rows in the loop that
        // follows.
        CreditLimitApplyH h = entityH.get().setAmount_(0.0);
        entityB.updateAll(item -> {
            // Each remaining row takes its record number as It_, which closes the gap left by the
            // deleted row; its Amount_ is added to the header total.
            item.setIt_(item.findRecNo());
            h.setAmount_(h.getAmount_() + item.getAmount_());
        });
        // These writes are not wrapped in a Transaction.
        entityH.post(h);
        return new DataSet().setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        // 新单据状态: -1作废,0撤销 1生效 2审批中
        int status = headIn.getInt("Status_");
        DataSet dataOut = new DataSet();

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<CreditLimitApplyH> entityH = EntityOne.open(handle, CreditLimitApplyH.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<CreditLimitApplyB> entityB = EntityMany.open(handle, CreditLimitApplyB.class, tbNo);

            //前置操作：启用审批流程时转入审批
            if (checkWorkFlow(handle, entityH, status)) {
                // The workflow has taken over, with the header now at Status_ 2, so no permission
                // check or status change runs here.
                dataOut.head().setValue("WorkFlow_", true);
                tx.commit();
                return dataOut.setState(1);
            }
            // Permission is checked only after the workflow step, so sending a document to
            // approval does not need the finish right.
            verifyPassport(handle, status);
            // 处理当前状态
            boolean result;
            switch (status) {
                case -1 -> result = updateStatus3(handle, entityH, entityB, tbNo);
                case 0 -> result = updateStatus0(handle, entityH, entityB, tbNo);
                case 1 -> result = updateStatus1(handle, entityH, entityB, tbNo, dataOut);
                // Any status other than -1, 0 or 1, including 2, is refused here.
                default ->
                        throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(headIn.getInt("Status_")));
            }
            // Each handler either returns true or throws, so commit is skipped only when an
            // exception is raised.
            if (result)
                tx.commit();
        }
        return dataOut.setState(1);
    }

    /**
     * Maps the requested status to the matching right on sell.base.manage: recycle for -1, cancel
     * for 0 and finish for 1. For any other status permission stays false, and the call stops with
     * an empty action name.
     */
    private void verifyPassport(IHandle handle, int status) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "sell.base.manage");
        var msg = "";
        var permission = false;
        switch (status) {
            case -1 -> {
                permission = ps.isRecycle();
                msg = "作废";
            }
            case 0 -> {
                permission = ps.isCancel();
                msg = "撤销";
            }
            case 1 -> {
                permission = ps.isFinish();
                msg = "生效";
            }
        }
        DataValidateException.stopRun(String.format("您没有信用额度申请单的%s权限，不允许%s！", msg, msg), !permission);
    }

    /**
     * Cancelling keeps each row's CreditLimitID_ but marks the row and its linked customer limit
     * as not effective. A later confirm then reuses the same limit record through the UID_ branch.
     */
    private boolean updateStatus0(IHandle handle, EntityOne<CreditLimitApplyH> entityH, EntityMany<CreditLimitApplyB> entityB, String tbNo) throws WorkingException, ServiceExecuteException {
        CreditLimitApplyH caH = entityH.get();
        //如果已经撤销或作废，不允许重复操作
        if (caH.getStatus_() == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        } else if (caH.getStatus_() == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", caH.getUpdateDate_(), caH.getUpdateUser_()));
        }

        // 撤销时需要与cusCreditLimit取消关联
        SqlQuery dsB = entityB.dataSet().setReadonly(false);
        // 查询撤销时，存在已审核的CreditLimitID，需要重置final
        while (dsB.fetch()) {
            int creditLimitID = dsB.getInt("CreditLimitID_");
            // 将撤销的单身的生效标识设为未生效
            dsB.edit().setValue("Final_", false).post();
            // 查询是否有已生效的客户额度
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "cuscreditlimit");
            ds.add("where CorpNo_='%s' and UID_=%d", handle.getCorpNo(), creditLimitID).open();
            // Only limits that are still effective are reverted, through the CRM service and not
            // by a direct update.
            if (ds.getBoolean("Final_")) {
                // 还原信用额度为未生效
                CrmServices.SvrCusCreditLimit.updateFinal.callLocal(handle,
                                DataRow.of("Final_", false, "UID_", creditLimitID))
                        .isOkElseThrow();
            }
        }
        // The header goes back to draft (Status_ 0, not final), so it can be edited or confirmed
        // again.
        entityH.update(item -> item.setStatus_(0).setFinal_(false));

        String tempStr = String.format("%s 撤销了生效状态的信用额度申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Confirming needs a non-voided, non-effective document with at least one body row. Each row
     * is then matched to a customer limit, which is created or updated and made effective, and the
     * row is linked back to it.
     */
    private boolean updateStatus1(IHandle handle, EntityOne<CreditLimitApplyH> entityH, EntityMany<CreditLimitApplyB> entityB, String tbNo, DataSet dataOut) throws ServiceException, UserNotFindException {
        CreditLimitApplyH caH = entityH.get();
        //如果已经确认不允许重复操作
        if ((caH.getStatus_() == 1) || caH.getFinal_())
            throw new WorkingException("不可以重复确认单据！");
        //已经作废的单据不允许确认
        if (caH.getStatus_() == -1) {
            throw new WorkingException("已作废的单据不允许生效！");
        }
        if (entityB.isEmpty())
            throw new WorkingException("单身数据为空，不允许生效！");

        SqlQuery dsB = entityB.dataSet().setReadonly(false);
        while (dsB.fetch()) {
            // The row stays in edit mode until CreditLimitID_ is set, and it is posted at the end
            // of this iteration.
            dsB.edit().setValue("Final_", true);
            // 查找对应的客户信用额度记录
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "cuscreditlimit");
            ds.add("where CorpNo_='%s'", handle.getCorpNo());
            // 如果能关联到已有的客户额度，则不需要做期间是否已有额度的检查
            if (dsB.current().hasValue("CreditLimitID_")) {
                ds.add("and UID_=%d", dsB.getInt("CreditLimitID_"));
            } else {
                //如果不能关联到已有额度
                //有效开始时间
                FastDate startDate = dsB.getFastDate("StartDate_");
                //有效结束时间
                FastDate endDate = dsB.getFastDate("EndDate_");
                ds.add("and CusCode_='%s'", escapeSqlText(caH.getCusCode_()));
                // A limit matches when the row's start or end date falls inside it. If an existing
                // range covers days 10 to 40 and the row covers 30 to 90, day 30 lies inside and
                // it matches. A row range that fully encloses the existing range matches on
                // neither end.
                ds.add("and ('%s' between EffectDate_ and EndDate_ or '%s' between EffectDate_ and EndDate_)",
                        startDate, endDate);
                // Open-ended limits, with no EndDate_, are left out of the overlap match.
                ds.add("and EndDate_ is not null and EndDate_ <>''");
            }
            ds.open();
            // 不存在则新增客户额度，存在则检查是否已被其他生效的申请单占用
            if (ds.eof()) {
                // When no limit matches, a new record is appended, with the current user as
                // applicant.
                ds.append().setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
            } else {
                ds.edit();
                // A matched limit is refused if an effective body row already references it. This
                // row's Final_ true has not been posted yet, and cancelling clears the row flags,
                // so re-confirming a cancelled document does not trip this check.
                var open = EntityMany.open(handle, CreditLimitApplyB.class, where -> {
                    where.eq("CreditLimitID_", ds.getInt("UID_"))
                            .eq("Final_", true);
                });
                open.isPresentThrow(() -> new WorkingException(String.format("存在相同有效期内的 申请单 %s，请勿重复申请！",
                        open.get(0).getTBNo_())));
            }
            // 重新编辑后进行提交
            ds.setValue("Remark_", dsB.getString("Remark_")).setValue("CorpNo_", handle.getCorpNo());
            // New and matched records alike are overwritten with the row's dates, amount and
            // remark and the header's customer.
            ds.setValue("CusCode_", caH.getCusCode_()).setValue("EffectDate_", dsB.getFastDate("StartDate_"));
            ds.setValue("EndDate_", dsB.getFastDate("EndDate_")).setValue("AllowAmount_", dsB.getDouble("Amount_"));
            ds.setValue("UpdateUser_", handle.getUserCode()).setValue("UpdateDate_", new Datetime());
            // Posting first means an appended record has its UID_ before it is made effective and
            // linked.
            ds.post();

            // 生效客户额度，并将其UID_回写到单身的CreditLimitID_
            int uid = ds.getInt("UID_");
            CrmServices.SvrCusCreditLimit.updateFinal.callLocal(handle,
                            DataRow.of("Final_", true, "UID_", uid, "EffectDate_", dsB.getFastDate("StartDate_")))
                    .isOkElseThrow();

            // Storing the UID_ links the row to its limit, which lets later cancel or confirm
            // calls find it directly.
            dsB.setValue("CreditLimitID_", uid).post();
        }

        // 设定单据状态
        entityH.update(item -> item.setStatus_(1).setFinal_(true));

        String tempStr = String.format("%s 确认了草稿状态的信用额度申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Escapes text for a quoted SQL literal: backslashes are doubled, then quotes; for example
     * a\'b becomes a\\''b. A null value becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns true only when the workflow is enabled for CA, the new status is 1 and the
     * configured flow's check fails. In that case the header moves to Status_ 2 and the caller
     * stops there. For other statuses with the workflow enabled, the flow status is updated and
     * normal processing continues.
     */
    private boolean checkWorkFlow(IHandle handle, EntityOne<CreditLimitApplyH> entityH, int status) throws ServiceException, DataException {
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.CA.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            if (status == 1) {
                //已经作废的单据不允许送签
                if (entityH.get().getStatus_() == -1) {
                    throw new WorkingException("已作废的单据不允许生效！");
                }
                //实行审批流程
                String flowClass = WorkflowConfig.getFlowClass(handle, TBType.CA);
                // The flow implementation is looked up as a bean by the class name configured for
                // CA.
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                if (!obj.check(entityH.current())) {
                    entityH.update(item -> item.setStatus_(2));
                    return true;
                }
            } else {
                WorkflowConfig.updateFlowStatus(handle, entityH.get().getTBNo_());
            }
        }
        return false;
    }

    /**
     * Voids only documents that are not effective. The rows' CreditLimitID_ links are cleared,
     * unlike cancelling, so a voided document no longer references any customer limit.
     */
    private boolean updateStatus3(IHandle handle, EntityOne<CreditLimitApplyH> entityH, EntityMany<CreditLimitApplyB> entityB, String tbNo) throws WorkingException {
        CreditLimitApplyH caH = entityH.get();
        // 已经作废的不允许重复操作或者已经生效的单据不允许直接作废
        if (caH.getStatus_() == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (caH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");

        entityB.updateAll(item -> item.setCreditLimitID_(null));
        entityH.update(item -> item.setStatus_(-1).setFinal_(false));

        String tempStr = String.format("%s 作废了草稿状态的信用额度申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Withdraws a document from the workflow and returns it to draft; effective documents are
     * refused. Unlike the other methods, the empty number is checked in code instead of through
     * the annotation.
     */
    public DataSet updateFlowH_B(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");
        EntityOne<CreditLimitApplyH> entityH = EntityOne.open(handle, CreditLimitApplyH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        CreditLimitApplyH h = entityH.get();
        if (h.getStatus_() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        } else {
            WorkflowConfig.updateFlowH_B(handle, tbNo);
            h.setStatus_(0);
            entityH.post(h);
        }
        return new DataSet().setState(1);
    }

}
