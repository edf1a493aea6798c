/*
 * Sets up an open retail bill BE2101 for customer V210, registers a member on the card page with
 * opera append, and checks that the bill head takes the new card and the posted remark while its
 * lines are repriced. The shopping row ties user 100001001 to the bill; it is deleted in finally
 * so no later test finds the bill open.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 保存并更新到当前单据: a member registered while a retail bill is open is put on that bill, and its prices recomputed. */
class VipCardToRetailTest extends TestHost {

    @Test
    void aNewMemberIsPutOnTheOpenRetailBill() throws Exception {
        startHost();
        // Customer discount 0.9 with OutUPLevel_ 1; the part's OutUP2_ 50, not its OutUP_ 80, is
        // the base price on the bill.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesMode_,Discount_,OutUPLevel_) values ('100001','V210','门市','门市',1,0.9,1)");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,OutUP_,OutUP2_) values ('100001','RZ21','鱼竿',80,50)");
        execute("insert into tranbeh (CorpNo_,TBNo_,CusCode_,Remark_) values ('100001','BE2101','V210','门市单')");
        // Bill item 1 is two units with discount allowed; item 2 is one unit at 45 with no
        // discount allowed.
        execute("insert into tranbeb (CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,AllowDiscount_,GoodUP_,OriUP_,OriAmount_) values "
                + "('100001','BE2101',1,'RZ21','A',2,1,50,50,100),('100001','BE2101',2,'RZ21','A',1,0,50,45,45)");
        execute("insert into shopping (CorpNo_,UserCode_,TB_,TBNo_) values ('100001','100001001','BE','BE2101')");
        try {
            get("/forms/TFrmVipCard?cusCode=V210");
            // With the bill open, the register page offers the button that posts append.
            assertTrue(get("/forms/TFrmVipCard.append").contains("onclick=\"submitForm(&#39;myForm&#39;,&#39;append&#39;)\">保存并更新到当前单据"));
            // disAcountType 1 with Discount_ 0.8 gives the member its own discount; wRemark is
            // added to the end of the bill's remark.
            post("/forms/TFrmVipCard.append", "opera", "append", "Name_", "郑一", "Phone_", "13900021001", "Status_", "1",
                    "disAcountType", "1", "Discount_", "0.8", "wRemark", "，会员到店");
            String card = (String) query("select Code_ from vipcard where Phone_='13900021001'").get(0).get("Code_");
            Map<String, Object> head = query("select * from tranbeh where TBNo_='BE2101'").get(0);
            // CardNo_ takes the new card, CusCode_ and RecCode_ stay V210, and the remark gains
            // the posted text.
            assertEquals(List.of(card, "V210", "V210", "门市单，会员到店"), List.of(head.get("CardNo_"), head.get("CusCode_"), head.get("RecCode_"),
                    head.get("Remark_")));
            // 0.9 (customer) x 0.8 (member) on the wholesale price 50 of line 1; line 2 allows no discount
            assertEquals("0.7200|50.0000|36.0000|72.0000;1.0000|50.0000|45.0000|45.0000", query("select group_concat(concat_ws('|',Discount_,"
                    + "GoodUP_,OriUP_,OriAmount_) order by It_ separator ';') as L from tranbeb where TBNo_='BE2101'").get(0).get("L"));
        } finally {
            execute("delete from shopping where TBNo_='BE2101'");
        }
    }
}
