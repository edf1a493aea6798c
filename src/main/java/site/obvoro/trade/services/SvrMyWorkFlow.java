/*
 * Handles approval of documents in stages stored as workflow_record rows. check verifies that the
 * requested stage exists, is pending, has all earlier stages agreed and belongs to the caller. It
 * then records the decision and either returns the document to draft or, once every stage is
 * agreed, finalises it, all in one transaction. download and getAuditRecord read the same records
 * through WorkflowConfig.records and render progress text; lines formats one line per stage with
 * escaped remarks. finish and back dispatch on the stage's TB_ type, and only CA has a branch.
 */
package site.obvoro.trade.services;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.HtmlWriter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CreditLimitApplyH;
import site.obvoro.common.oa.workflow.WorkflowConfig;

/**
 * 我的签核：单据送签时按其类别的签核人排出的签核关（表 workflow_record，一关一行，Status_ 0 待签、1 同意、2 拒签），
 * 依序由各关的签核人签核
 */
@Component
@Scope("prototype")
public class SvrMyWorkFlow extends CustomService {

    /**
     * 签核单据的当前一关：头 IsAgree_（同意或拒签）、CheckRemark_（备注，拒签必填），行 TBNo_、It_（签核关）。
     * 最后一关同意时单据生效（由单据自己的服务生效），拒签时单据退回草稿
     */
    public boolean check() throws DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        // TBNo_ and It_ are read from the current body row, so each call signs only the first
        // selected row.
        DataValidateException.stopRun("请选择要签核的单据！", this.dataIn().eof());
        String tbNo = this.dataIn().getString("TBNo_");
        String it = this.dataIn().getString("It_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        boolean agree = headIn.getBoolean("IsAgree_");
        String remark = headIn.getString("CheckRemark_");
        DataValidateException.stopRun("请输入拒签备注！", !agree && Utils.isEmpty(remark.trim()));

        try (Transaction tx = new Transaction(this)) {
            // The records are read inside the transaction, so the stage update and the finish or
            // back step commit or fail together.
            MysqlQuery records = WorkflowConfig.records(this, tbNo);
            DataValidateException.stopRun(String.format("单据 %s 没有第 %s 关签核！", tbNo, it), !records.locate("It_", it));
            DataRow line = records.current();
            DataValidateException.stopRun(String.format("单据 %s 的第 %s 关已签核，不允许重复签核！", tbNo, it),
                    line.getInt("Status_") != 0);
            // Every earlier stage must already be agreed. With stages 1, 2 and 3 where 1 is agreed
            // and 2 is pending, signing 3 stops here. After any refusal (status 2), later stages
            // cannot be signed.
            DataValidateException.stopRun(String.format("单据 %s 的第 %s 关还未轮到签核！", tbNo, it),
                    records.records().stream().anyMatch(row -> row.getInt("It_") < line.getInt("It_") && row.getInt("Status_") != 1));
            DataValidateException.stopRun(String.format("您不是单据 %s 第 %s 关的签核人，不允许签核！", tbNo, it),
                    !this.getUserCode().equals(line.getString("UserCode_")));

            // Edits the row found by locate above.
            records.edit();
            records.setValue("Status_", agree ? 1 : 2);
            records.setValue("Remark_", remark);
            records.setValue("CheckDate_", new Datetime());
            records.post();

            String tb = line.getString("TB_");
            // A refusal sends the document back no matter how many stages were agreed before it.
            if (!agree) {
                back(tb, tbNo);
            } else if (records.records().stream().allMatch(row -> row.getInt("Status_") == 1)) {
                finish(tb, tbNo);
            }
            tx.commit();
        }
        return true;
    }

    /** 签核完成：单据由其自己的服务生效 */
    private void finish(String tb, String tbNo) throws ServiceExecuteException {
        // valueOf throws for a TB_ that is not in TBType; a valid type without a case does
        // nothing.
        switch (TBType.valueOf(tb)) {
        // isOkElseThrow turns a failed status update into an exception before tx.commit in check,
        // so the stage decision is not committed either.
        case CA -> CrmServices.SvrCreditLimitApply.updateStatus.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1))
                .isOkElseThrow();
        }
    }

    /** 拒签：单据退回草稿（签核记录留下，再次送签时重排） */
    private void back(String tb, String tbNo) {
        switch (TBType.valueOf(tb)) {
        // Status_ 0 puts the application back into draft; the workflow rows are left as they are.
        case CA -> EntityOne.open(this, CreditLimitApplyH.class, tbNo).update(item -> item.setStatus_(0));
        }
    }

    /** 单据 TBNo_ 的签核记录：头 Subject_（签核进度）、Remark_（最后一次签核的备注）、Remark（各关的签核，以 br 分行）；没有签核时头为空 */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public boolean download() {
        MysqlQuery records = WorkflowConfig.records(this, this.dataIn().head().getString("TBNo_"));
        // A document with no stages answers an empty head.
        if (records.eof()) {
            return true;
        }
        // Example subject: three stages with one agreed and stage 2 pending reads as 3 stages, 1
        // agreed, followed by the pending user's name. Only the first non-agreed stage is added,
        // because of the break.
        long agreed = records.records().stream().filter(row -> row.getInt("Status_") == 1).count();
        String subject = String.format("共 %d 关签核，已同意 %d 关", records.size(), agreed);
        String remark = "";
        for (DataRow row : records.records()) {
            if (row.getInt("Status_") != 1) {
                subject += row.getInt("Status_") == 0 ? String.format("，待 %s 签核", UserList.getName(row.getString("UserCode_")))
                        : String.format("，%s 已拒签", UserList.getName(row.getString("UserCode_")));
                break;
            }
        }
        // Remark_ ends up as the remark of the last decided stage in list order, whether agreed or
        // refused.
        for (DataRow row : records.records()) {
            if (row.getInt("Status_") != 0) {
                remark = row.getString("Remark_");
            }
        }
        DataRow headOut = this.dataOut().head();
        headOut.setValue("Subject_", subject);
        // Remarks are escaped because this text is shown as HTML, with lines joined by br tags.
        headOut.setValue("Remark_", HtmlWriter.escape(remark));
        headOut.setValue("Remark", String.join("<br>", lines(records)));
        return true;
    }

    /** 单据 TBNo_ 的签核进度：头 result，各关的签核以 br 分行 */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public boolean getAuditRecord() {
        MysqlQuery records = WorkflowConfig.records(this, this.dataIn().head().getString("TBNo_"));
        // When there are no stages, result is an empty string.
        this.dataOut().head().setValue("result", String.join("<br>", lines(records)));
        return true;
    }

    /** 每关一行：第几关、签核人、同意 / 拒签 / 待签核，签核时间与备注 */
    private static List<String> lines(MysqlQuery records) {
        List<String> lines = new ArrayList<>();
        for (DataRow row : records.records()) {
            String name = UserList.getName(row.getString("UserCode_"));
            int status = row.getInt("Status_");
            if (status == 0) {
                lines.add(String.format("第%s关 %s：待签核", row.getString("It_"), name));
            } else {
                // Each decided stage shows its number, the signer's name, agreed or refused, the
                // check date in parentheses, and the escaped remark.
                lines.add(String.format("第%s关 %s：%s（%s）%s", row.getString("It_"), name, status == 1 ? "同意" : "拒签",
                        row.getString("CheckDate_"), HtmlWriter.escape(row.getString("Remark_"))));
            }
        }
        return lines;
    }
}
