/*
 * Reports barcode authenticity checks for the caller's company, read from the success table and
 * the failure table. Every query filters on the handle's company number and an AppDate_ range, and
 * sets state 1 on the result. The range query counts rows per calendar day in each table and
 * merges both counts into one row per date. The day queries return the raw rows of a single day,
 * newest first.
 */
package site.obvoro.crm.membership.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 按日或按日期区间汇总商品防伪验证情况
 */

@Component
@Scope("prototype")
public class SvrAuthenticityStat implements IService {


   /**
    * Passes this class to ServiceSign.buildSourceCode.
    */
   public static void main(String[] args) {
      ServiceSign.buildSourceCode(SvrAuthenticityStat.class);
   }

   @Description("根据日期区间查询防伪验证统计")
   @DataValidates({
           @DataValidate(value = "date_from_", name = "起始日期"),
           @DataValidate(value = "date_to_", name = "截止日期")
   })
   public DataSet queryByMonth(IHandle handle, DataRow headIn) {
      MysqlQuery query = new MysqlQuery(handle);
      query.add("select * from %s", "t_part_barcode_verify");
      query.addWhere().eq("CorpNo_", handle.getCorpNo())
              .between("AppDate_", headIn.getFastDate("date_from_"), headIn.getFastDate("date_to_").toDayEnd())
              .build();
      query.openReadonly();

      MysqlQuery errQuery = new MysqlQuery(handle);
      errQuery.add("select * from %s", "t_part_barcode_verify_err");
      errQuery.addWhere().eq("CorpNo_", handle.getCorpNo())
              .between("AppDate_", headIn.getFastDate("date_from_"), headIn.getFastDate("date_to_").toDayEnd())
              .build();
      errQuery.openReadonly();

      DataSet dataOut = new DataSet();
      {
         CountRecord record = new CountRecord(query);
         // Rows are grouped by the day part of AppDate_, so several checks on one day add to a
         // single count.
         record.run(current -> current.getFastDate("AppDate_").getDate());
         record.getGroups().forEach(key -> {
            // 现存数据
            dataOut.append().setValue("date_", key).setValue("cusseed_total_", record.getCount(key));
         });
      }

      CountRecord errRecord = new CountRecord(errQuery);
      errRecord.run(current -> current.getFastDate("AppDate_").getDate());
      errRecord.getGroups().forEach(key -> {
         // A day found in both tables gets both counts on one row; a day with only failures gets a
         // new row without cusseed_total_. For example, 3 successes and 1 failure on the same day
         // give one row with 3 and 1.
         if (dataOut.locate("date_", key)) {
            dataOut.setValue("error_total_", errRecord.getCount(key));
         } else {
            dataOut.append().setValue("date_", key).setValue("error_total_", errRecord.getCount(key));
         }
      });
      // Merged rows are sorted newest day first, regardless of which table first added them.
      dataOut.setSort("date_ desc");
      return dataOut.setState(1);
   }

   @Description("根据日期查询防伪验证统计")
   @DataValidate(value = "date_", name = "查询日期")
   public DataSet queryByDay(IHandle handle, DataRow headIn) {
      FastDate date = headIn.getFastDate("date_");
      MysqlQuery query = new MysqlQuery(handle);
      query.add("select * from %s", "t_part_barcode_verify");
      query.addWhere().eq("CorpNo_", handle.getCorpNo())
              .between("AppDate_", date.toDayStart(), date.toDayEnd())
              .build();
      query.openReadonly();
      // Sorting applies to the rows already loaded, newest time first.
      query.setSort("AppDate_ desc");

      return query.setState(1);
   }

   @Description("根据日期查询失败防伪验证统计")
   @DataValidate(value = "date_", name = "查询日期")
   public DataSet queryByDayErr(IHandle handle, DataRow headIn) {
      FastDate date = headIn.getFastDate("date_");
      MysqlQuery query = new MysqlQuery(handle);
      query.add("select * from %s", "t_part_barcode_verify_err");
      query.addWhere().eq("CorpNo_", handle.getCorpNo())
              .between("AppDate_", date.toDayStart(), date.toDayEnd())
              .build();
      query.openReadonly();
      query.setSort("AppDate_ desc");

      return query.setState(1);
   }

}
