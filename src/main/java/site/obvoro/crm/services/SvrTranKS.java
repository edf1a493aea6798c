/*
 * Service that lists one customer's complaint records in the current company, joined with part
 * description and spec and with the customer name, newest first.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CustomerComplaintHEntity.CustomerComplaintPlanEnum;

@Description("客诉单")
@Component
@Scope("prototype")
public class SvrTranKS extends CustomService {

    public IStatus search(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // The customer code is required; the other head fields are optional filters.
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("cus_code_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.corp_no_", getCorpNo());
        f.byField("h.cus_code_", headIn.getString("cus_code_"));
        // Bill date is filtered between start_date_ and end_date_.
        f.byBetween("h.tb_date_", headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"));
        if (headIn.hasValue("status_")) {
            f.byField("h.status_", headIn.getInt("status_"));
        }
        if (headIn.hasValue("plan_")) {
            // plan_ is read as a CustomerComplaintPlanEnum before filtering.
            f.byField("h.plan_", headIn.getEnum("plan_", CustomerComplaintPlanEnum.class));
        }
        if (headIn.hasValue("search_text_")) {
            // Search text is matched across bill numbers, content, and part description and spec.
            f.byLink(new String[] { "h.tb_no_", "h.src_no_", "h.content_", "p.Desc_", "p.Spec_" },
                    headIn.getString("search_text_"));
        }
        f.add("select h.*, p.Desc_, p.Spec_, c.Name_ as cus_name_ from %s h", "t_customer_complaint_h");
        f.add("left join %s p on p.CorpNo_=h.corp_no_ and p.Code_=h.part_code_", "PartInfo");
        f.add("left join %s c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_", "cusinfo");
        // Records with the same date are ordered by bill number, descending.
        f.setOrderText("order by h.tb_date_ desc, h.tb_no_ desc");
        dataOut.appendDataSet(f.open());
        return success();
    }
}
