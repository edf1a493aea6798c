/*
 * Keeps customer call records in the CusCare table, each scoped to the caller's corporation.
 * append checks its input and inserts a new record under a random Code_. history filters records
 * by the optional fields given, sorts them by AppDate_ then CusCode_, and adds each customer's
 * short name. modify finds a record by corporation and Code_ and rewrites its talk details.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
public class SvrCusCare extends CustomService {

	/**
	 * 新增电话记录
	 * 
	 * @throws DataValidateException
	 */
	public boolean append() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		String cusCode = headIn.getString("CusCode_");
		DataValidateException.stopRun("客户代码不能为空！", "".equals(cusCode));
		String mobile = headIn.getString("Mobile_");
		DataValidateException.stopRun("客户电话不能为空！", "".equals(mobile));

		int timeLength = headIn.getInt("TalkLength_");
		// Only a talk length of zero is refused here.
		DataValidateException.stopRun("通话时长不允许为零", timeLength == 0);

		MysqlQuery cdsCus = new MysqlQuery(this);
		cdsCus.add("select * from %s where CorpNo_='%s'", "CusCare", this.getCorpNo());
		// A maximum of zero rows means the open loads no existing records, so the query is used
		// only to insert the new row.
		cdsCus.setMaximum(0);
		cdsCus.open();
		cdsCus.append();
		cdsCus.setValue("CorpNo_", this.getCorpNo());
		// This random 8-character code is the key that modify and the Code_ filter of history use
		// to find the record.
		cdsCus.setValue("Code_", Utils.getStrRandom(8));
		cdsCus.setValue("CusCode_", cusCode);
		cdsCus.setValue("Mobile_", mobile);
		cdsCus.setValue("TalkLength_", headIn.getInt("TalkLength_"));
		cdsCus.setValue("Matter_", headIn.getString("Matter_"));
		cdsCus.setValue("Remark_", headIn.getString("Remark_"));
		cdsCus.setValue("AppUser_", this.getUserCode());
		cdsCus.setValue("AppDate_", new Datetime());
		cdsCus.setValue("UpdateUser_", this.getUserCode());
		cdsCus.setValue("UpdateDate_", new Datetime());
		cdsCus.post();
		return true;
	}

	/**
	 * 查询电话通话记录
	 * 
	 * @throws DataValidateException
	 */
	public boolean history() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		if (headIn.hasValue("Code_")) {
			f.byField("Code_", headIn.getString("Code_"));
		}
		if (headIn.hasValue("CusCode_")) {
			f.byField("CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.hasValue("Mobile_")) {
			f.byField("Mobile_", headIn.getString("Mobile_"));
		}
		// The date filter applies only when both bounds are present. The end is moved one day
		// later so that records stamped during the Date_To day are included.
		if (headIn.hasValue("Date_From") && headIn.hasValue("Date_To")) {
			f.byBetween("AppDate_", headIn.getFastDate("Date_From"),
					headIn.getFastDate("Date_To").inc(Datetime.DateType.Day, 1));
		}
		f.add("select * from %s", "CusCare");
		f.setOrderText("order by AppDate_,CusCode_");
		MysqlQuery cdsCus = f.open();

		DataSet dataOut = this.dataOut().appendDataSet(cdsCus);
		// Customer short names come from a batch cache looked up by CusCode_, not from a join in
		// the query.
		BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
		dataOut.first();
		String searchText = headIn.getString("SearchText_").trim();
		while (dataOut.fetch()) {
			String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_"));
			// With search text given, a row is kept only if the text appears in the customer name,
			// Mobile_ or Matter_. Any other row is deleted, and continue skips setting its name.
			if (headIn.hasValue("SearchText_")) {
				if (!cusName.contains(searchText) && !dataOut.getString("Mobile_").contains(searchText)
						&& !dataOut.getString("Matter_").contains(searchText)) {
					dataOut.delete();
					continue;
				}
			}
			dataOut.setValue("CusName_", cusName);
		}
		return true;
	}

	/**
	 * 修改电话记录
	 * 
	 * @throws DataValidateException
	 */
	public boolean modify() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		String code = headIn.getString("Code_");
		DataValidateException.stopRun("通话记录代码不能为空！", "".equals(code));
		int timeLength = headIn.getInt("TalkLength_");
		DataValidateException.stopRun("通话时长不允许为零", timeLength == 0);

		MysqlQuery cdsCus = new MysqlQuery(this);
		cdsCus.add("select * from %s", "CusCare");
		// Matching on corporation and code together keeps one corporation from editing another's
		// record with the same code.
		cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
		cdsCus.open();
		if (cdsCus.eof())
			throw new DataValidateException("记录不存在，无法修改！");

		// Only the talk fields and update stamps change. Customer, mobile and creation stamps keep
		// their stored values.
		cdsCus.edit();
		cdsCus.setValue("TalkLength_", headIn.getInt("TalkLength_"));
		cdsCus.setValue("Matter_", headIn.getString("Matter_"));
		cdsCus.setValue("Remark_", headIn.getString("Remark_"));
		cdsCus.setValue("UpdateUser_", this.getUserCode());
		cdsCus.setValue("UpdateDate_", new Datetime());
		cdsCus.post();

		return true;
	}

}
