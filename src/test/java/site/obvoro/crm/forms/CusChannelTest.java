/*
 * Drives a customer's channel-supplier pages and the channel service against a started host. One
 * test walks the form URLs through search, append, rate changes and cancel, and checks both the
 * returned page and the cus_channel rows. The other sends bad requests straight to the service and
 * checks each refusal message. Both tests share the customer Q001 and the suppliers inserted once
 * in setUp.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** A customer's channel suppliers (TFrmCusInfo.cusChannel ... modifyChannel, AdminServices.SvrCusChannel). */
class CusChannelTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','Q001','渠道客户有限公司','渠道客户')");
        // QS09 belongs to another corporation number, so the search must never offer it to Q001
        // and the service must never accept it.
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Mobile_) values "
                + "('100001','QS01','顺达物流','顺达物流有限公司','王五','13900000001'),"
                + "('100001','QS02','远航运输','远航运输有限公司','赵六','13900000002'),"
                + "('100002','QS09','外司供应商','外司供应商有限公司','','')");
    }

    private static List<Map<String, Object>> channels() throws Exception {
        // Rows come back in it_ order, so get(0) is the first-numbered channel; columns are read
        // by the table's lower-case names.
        return query("select * from cus_channel where CorpNo_='100001' and cus_code_='Q001' order by it_");
    }

    @Test
    void suppliersAreSearchedAddedChangedAndCancelled() throws Exception {
        String page = get("/forms/TFrmCusInfo.cusChannel?cusCode=Q001&cusName=" + java.net.URLEncoder.encode("渠道客户有限公司", "UTF-8"));
        assertTrue(page.contains("设置渠道供应商") && page.contains("TFrmCusInfo.setChannel?cusCode=Q001"), page);
        assertTrue(get("/webjars/jquery/3.7.1/jquery.min.js").contains("jQuery v3.7.1"), "the page's jQuery is served");
        get("/forms/TFrmCusInfo.setChannel?cusCode=Q001");
        page = post("/forms/TFrmCusInfo.setChannel", "submit", "search", "Code_", "QS", "Name_", "远航");
        // Code_ QS matches all three codes and the name narrows the result to QS02, while QS09
        // stays out as another corporation's supplier. The offered checkbox value is the customer
        // code followed by the supplier code twice, joined by backticks.
        assertTrue(page.contains("value=\"Q001`QS02`QS02\"") && !page.contains("QS01") && !page.contains("QS09"), page);

        // The append posts that same checkbox value back, so its shape has to match what the
        // search page produced.
        page = post("/forms/TFrmCusInfo.appendChannel", "checkBoxName", "Q001`QS02`QS02", "opera", "form2");
        assertTrue(page.contains("新增完成！") && page.contains("远航运输") && page.contains("赵六"), page);
        assertEquals("QS02", channels().get(0).get("channel_code_"));
        page = post("/forms/TFrmCusInfo.setChannel", "submit", "search", "Code_", "QS", "Name_", "");
        // With the name left empty, the code prefix alone selects, so QS02 is missing only because
        // it is already a channel.
        assertTrue(page.contains("QS01") && !page.contains("QS02"), "a channel of the customer is not offered again");

        // the row's 保存 as saveChannel sends it: 2.5 (%) of the spread, then 8 yuan a bill
        // the unit cell that the page's script rewrites on a new 利润分配
        assertTrue(get("/forms/TFrmCusInfo.cusChannel?cusCode=Q001").contains("<td role=\"unit\"><span>%</span></td>"));
        page = get("/forms/TFrmCusInfo.modifyChannel?cusCode=Q001&it=1&rate=2.5&type=1&accCode=6601");
        assertTrue(page.contains("保存成功！") && page.contains("id=\"cost_rate_1\" name=\"cost_rate_\" value=\"2.5\""), page);
        // Type 1 takes the rate as a percentage: 2.5 is stored as 0.025, and the page shows 2.5
        // back.
        assertEquals(0.025, ((Number) channels().get(0).get("cost_rate_")).doubleValue());
        assertEquals("6601", channels().get(0).get("acc_code_"));
        page = get("/forms/TFrmCusInfo.modifyChannel?cusCode=Q001&it=1&rate=8&type=2&accCode=6601");
        // Type 2 shows the rate in the sum_rate3_ input instead of cost_rate_, and the row's
        // allocation type becomes 2.
        assertTrue(page.contains("id=\"sum_rate3_\" name=\"sum_rate3_\" value=\"8\""), page);
        assertEquals(2, channels().get(0).get("profit_allocation_type_"));

        // Cancel's checkbox carries the row's it_ (1 here), not the backtick value that append
        // takes.
        page = post("/forms/TFrmCusInfo.cancelChannel", "checkBoxName", "1", "opera", "form2");
        assertTrue(page.contains("取消完成！") && !page.contains("远航运输"), page);
        assertTrue(channels().isEmpty());
    }

    @Test
    void channelServiceRefusesBadInput() throws Exception {
        assertTrue(callService("SvrCusChannel.search", "{\"head\":{}}").contains("客户代码不允许为空！"));
        assertTrue(callService("SvrCusChannel.appendCusChannel", "{\"body\":[{\"cus_code_\":\"Q001\",\"channel_code_\":\"\"}]}")
                .contains("渠道供应商代码不允许为空！"));
        assertTrue(callService("SvrCusChannel.appendCusChannel", "{\"body\":[{\"cus_code_\":\"NONE\",\"channel_code_\":\"QS01\"}]}")
                .contains("客户 NONE 不存在！"));
        assertTrue(callService("SvrCusChannel.appendCusChannel", "{\"body\":[{\"cus_code_\":\"Q001\",\"channel_code_\":\"QS09\"}]}")
                .contains("供应商 QS09 不存在！"));
        // QS01 appears twice in one body, so the second entry collides with the first even though
        // neither was stored before.
        assertTrue(callService("SvrCusChannel.appendCusChannel", "{\"body\":[{\"cus_code_\":\"Q001\",\"channel_code_\":\"QS01\"},"
                + "{\"cus_code_\":\"Q001\",\"channel_code_\":\"QS01\"}]}").contains("供应商 QS01 已是客户 Q001 的渠道供应商！"));
        assertTrue(query("select * from cus_channel where cus_code_='Q001' and channel_code_='QS01'").isEmpty(),
                "a refused append adds none of its rows");

        // No channel row has it_ 9, so the first three cases show that the type, number and sign
        // checks run before the row is looked up. Only the valid "0","1" case reaches the
        // not-found message.
        String head = "{\"head\":{\"cus_code_\":\"Q001\",\"it_\":\"9\",\"profit_allocation_type_\":\"%s\",\"cost_rate_\":\"%s\"}}";
        assertTrue(callService("SvrCusChannel.modify", String.format(head, "3", "1")).contains("利润分配方式不正确！"));
        assertTrue(callService("SvrCusChannel.modify", String.format(head, "0", "abc")).contains("分润数值必须是数字！"));
        assertTrue(callService("SvrCusChannel.modify", String.format(head, "0", "-1")).contains("分润数值不允许为负数！"));
        assertTrue(callService("SvrCusChannel.modify", String.format(head, "0", "1")).contains("客户 Q001 的渠道供应商（序 9）不存在！"));
        assertTrue(callService("SvrCusChannel.cancelCusChannel", "{\"head\":{\"cus_code_\":\"Q001\"},\"body\":[]}")
                .contains("请先勾选供应商！"));
        // The form, posted without any checkBoxName, meets the same refusal as an empty body sent
        // to the service.
        assertTrue(post("/forms/TFrmCusInfo.appendChannel", "opera", "form2").contains("请先勾选供应商"));
    }
}
