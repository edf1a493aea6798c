/*
 * Serves barcode-verification queries for the current corp, scoped as a Spring prototype. The
 * count and per-user detail methods first call a local integral service through
 * DiaoyouServices.ApiIntegral; the detail and barcode methods then read product rows from
 * partbarcode. Every method returns a DataSet whose state is 1 on success, or 0 with a message on
 * failure.
 */
package site.obvoro.crm.membership.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.mall.DiaoyouServices;

@Component
@Scope("prototype")
public class SvrUserAuthenticity extends CustomService {


   @Description("获取该帐套下的用户真伪验证次数")
   @DataValidate(value = "CorpNo_", name = "帐套")
   public DataSet getAuthenticityCount(IHandle handle, DataRow headIn) {
      // The corp code comes from the handle; the CorpNo_ in headIn is only validated, never read.
      String corpNo = handle.getCorpNo();
      ServiceSign svr = DiaoyouServices.ApiIntegral.getUserAuthenticityCount
              .callLocal(handle, DataRow.of("CorpNo_", corpNo));
      // On failure, an empty DataSet carries the callee's message with state 0; on success, the
      // callee's own data is returned with state 1.
      if (svr.isFail()) return new DataSet().setMessage(svr.dataOut().message())
              .setState(0);
      DataSet dataSet = svr.dataOut();
      return dataSet.setState(1);
   }

   @Description("获取用户真伪验证明细")
   @DataValidates({
           @DataValidate(value = "CorpNo_", name = "帐套"),
           @DataValidate(value = "UserCode_", name = "用户编号")
   })
   public DataSet getUserAuthenticityDeatail(IHandle handle, DataRow headIn) {
      String corpNo = handle.getCorpNo();
      String userCode = headIn.getString("UserCode_");

      ServiceSign svr = DiaoyouServices.ApiIntegral.getUserVerifyHistory
              .callLocal(handle, DataRow.of("CorpNo_", corpNo, "UserCode_", userCode));
      if (svr.isFail()) return new DataSet().setMessage(svr.dataOut().message())
              .setState(0);
      DataSet dataSet = svr.dataOut();

      // Each history row's order_sn_ is treated as a product barcode when selecting partbarcode
      // rows.
      List<Object> values = new ArrayList<>();
      for (DataRow row : dataSet) {
         values.add(row.getString("order_sn_"));
      }

      MysqlQuery query = new MysqlQuery(handle);
      query.add("select CorpNo_,Barcode_,PartCode_,Desc_,Spec_,Unit_ from %s", "partbarcode");
      query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Barcode_", values)
              .build();
      query.openReadonly();
      // No partbarcode row matched any order_sn_, so the member is reported as having no
      // verification info.
      if (query.eof()) {
         query.setMessage(String.format("%s 会员没有验证信息", userCode));
         return query.setState(0);
      }

      // locate moves to the first product row with that barcode, and history rows with no match
      // are dropped. If two history rows share order_sn_ A1, the later row's create_time_ and
      // integral_ overwrite the earlier row's on that product row.
      while (dataSet.fetch()) {
         if (query.locate("Barcode_", dataSet.getString("order_sn_"))) {
            query.setValue("create_time_", dataSet.getString("create_time_"));
            query.setValue("integral_", dataSet.getString("integral_"));
         }
      }
      // The history DataSet's head values are carried over to the result's head.
      query.head().copyValues(dataSet.head());
      return query.setState(1);
   }

   @Description("得到防伪码验证记录")
   @DataValidate(value = "Barcode_", name = "防伪号")
   public DataSet getBarcodeDeatail(IHandle handle, DataRow headIn) {
      String barcode = headIn.getString("Barcode_");

      MysqlQuery query = new MysqlQuery(this);
      query.add("select Barcode_,No_,AppDate_ from %s", "t_part_barcode_verify");
      query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Barcode_", barcode)
              .build();
      // Lists the newest verification first.
      query.add("order by UID_ desc");
      query.openReadonly();

      MysqlQuery barcodeQuery = new MysqlQuery(handle);
      barcodeQuery.add("select CorpNo_,Barcode_,PartCode_,Desc_,Spec_,Unit_ from %s", "partbarcode");
      barcodeQuery.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Barcode_", barcode)
              .build();
      // Only one product row is needed for its description and spec.
      barcodeQuery.setMaximum(1);
      barcodeQuery.openReadonly();
      // A missing product row fails the call even when verification records exist.
      if (barcodeQuery.eof()) {
         barcodeQuery.setMessage(String.format("%s 商品防伪码不存在", barcode));
         return barcodeQuery.setState(0);
      }

      // The rows are verification records; product description and spec go only in the head.
      DataRow head = query.head();
      head.setValue("Desc_", barcodeQuery.getString("Desc_"));
      head.setValue("Spec_", barcodeQuery.getString("Spec_"));

      return query.setState(1);
   }


   public static void main(String[] args) {
      // Passes this class to ServiceSign.buildSourceCode.
      ServiceSign.buildSourceCode(SvrUserAuthenticity.class);
   }
}
