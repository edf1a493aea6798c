/*
 * Calls the SvrVipActivityRegistry service with head-only JSON and checks what it writes to
 * t_vip_activity_registry, t_vip_activity_file, mall_integral and mall_integral_log. setUp seeds
 * four activities of corp 100001, UID_ 980001 to 980004, and one member VAU1 with a zero balance.
 * Three of these activities each break one sign-up rule: one has ended, one has final_ 0, and one
 * has status_ 2. Each test uses its own user code, VAU2 to VAU6, so their registrations do not
 * overlap. Only searchDownloadAndAuditPoints changes VAU1's balance. tearDown removes just that
 * member row and leaves the activities and registrations in place.
 */
package site.obvoro.crm.membership;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The public service SvrVipActivityRegistry: members join activities, hand in drafts and images; audit gives points. */
class VipActivityRegistryTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // 980001 is open (published, running until 2099), 980002 ended in 2020, 980003 is
        // unpublished (final_ 0) and 980004 has status_ 2. Each is the activity that one refusal
        // in joinRefusedByActivityStatus needs.
        execute("insert into t_vip_activity_info (UID_,corp_no_,code_,title_,content_,integral_,status_,start_time_,end_time_,final_,create_time_,modify_time_) values "
                + "(980001,'100001','VA1','VA春钓赛','内容',30,1,'2024-01-01','2099-12-31',1,now(),now()),"
                + "(980002,'100001','VA2','VA过期赛','内容',10,1,'2020-01-01','2020-12-31',1,now(),now()),"
                + "(980003,'100001','VA3','VA未发布赛','内容',10,1,'2024-01-01','2099-12-31',0,now(),now()),"
                + "(980004,'100001','VA4','VA取消赛','内容',10,2,'2024-01-01','2099-12-31',1,now(),now())");
        execute("insert into mall_integral (shop_no_,Mobile_,user_code_,integral_balance_) values ('100001','13900009801','VAU1',0)");
    }

    @AfterAll
    static void tearDown() throws Exception {
        execute("delete from mall_integral where user_code_='VAU1'");
    }

    /**
     * The head argument is a run of raw JSON pairs without braces, which is wrapped as
     * {"head":{...}}. No body is sent.
     */
    private static String call(String function, String head) throws Exception {
        return callService("SvrVipActivityRegistry." + function, "{\"head\":{" + head + "}}");
    }

    /**
     * The column is read as whatever Number the query gives back and widened to double, so the
     * assertions compare against 50.0 and 0.0.
     */
    private static double balance() throws Exception {
        return ((Number) query("select integral_balance_ from mall_integral where user_code_='VAU1'").get(0).get("integral_balance_")).doubleValue();
    }

    @Test
    void joinDraftAndFiles() throws Exception {
        assertTrue(call("join", "\"activity_id_\":980001,\"user_code_\":\"VAU2\",\"name_\":\"VA李四\"").contains("\"state\":1"));
        // Joining copies the activity's integral_ (30 for 980001) into the registration row.
        assertEquals(30, ((Number) query("select integral_ from t_vip_activity_registry where user_code_='VAU2'").get(0).get("integral_")).intValue());
        assertTrue(call("draft", "\"activity_id_\":980001,\"user_code_\":\"VAU2\",\"title_\":\"VA大鱼\",\"draft_\":\"十斤鲤鱼\"").contains("\"state\":1"));
        // VAU2 never joined 980002, so a draft for it finds no registration.
        assertTrue(call("draft", "\"activity_id_\":980002,\"user_code_\":\"VAU2\",\"title_\":\"x\",\"draft_\":\"y\"").contains("会员报名记录不存在"));
        // Five images are accepted for one registration and the sixth is refused as over the
        // limit.
        for (int i = 1; i <= 5; i++)
            assertTrue(call("addFile", "\"activity_id_\":980001,\"user_code_\":\"VAU2\",\"oss_url_\":\"va/" + i + ".jpg\"").contains("\"state\":1"));
        assertTrue(call("addFile", "\"activity_id_\":980001,\"user_code_\":\"VAU2\",\"oss_url_\":\"va/6.jpg\"").contains("图片数量已达到上限"));
        // The UID_ of the fifth image is looked up so that exactly that file can be deleted.
        Object id = query("select UID_ from t_vip_activity_file where oss_url_='va/5.jpg'").get(0).get("UID_");
        assertTrue(call("deleteFile", "\"activity_id_\":980001,\"user_code_\":\"VAU2\",\"file_id_\":" + id).contains("\"state\":1"));
        String files = call("loadFiles", "\"activity_id_\":980001,\"user_code_\":\"VAU2\"");
        // After the delete, va/4.jpg is still listed and va/5.jpg is gone.
        assertTrue(files.contains("va/4.jpg") && !files.contains("va/5.jpg"), files);
    }

    @Test
    void joinRefusedByActivityStatus() throws Exception {
        assertTrue(call("join", "\"activity_id_\":980002,\"user_code_\":\"VAU3\"").contains("活动已过期，无法报名了"));
        assertTrue(call("join", "\"activity_id_\":980003,\"user_code_\":\"VAU3\"").contains("活动未发布，现无法报名"));
        assertTrue(call("join", "\"activity_id_\":980004,\"user_code_\":\"VAU3\"").contains("活动已取消，无法报名了"));
        // A join without activity_id_ fails with the required-field message.
        assertTrue(call("join", "\"user_code_\":\"VAU3\"").contains("activity_id_ 不允许为空"));
        // None of the refused joins leaves a registration behind.
        assertTrue(query("select * from t_vip_activity_registry where user_code_='VAU3'").isEmpty());
    }

    @Test
    void loadActivities() throws Exception {
        call("join", "\"activity_id_\":980001,\"user_code_\":\"VAU4\"");
        String out = call("loadActivities", "\"user_code_\":\"VAU4\",\"effective_\":true");
        // effective_ true lists the open activity with the member's status_ 0 (a number) and
        // leaves out the unpublished and cancelled ones.
        assertTrue(out.contains("VA春钓赛") && out.contains("\"status_\":0") && !out.contains("VA未发布赛") && !out.contains("VA取消赛"), out);
        out = call("loadActivities", "\"user_code_\":\"VAU4\",\"effective_\":false");
        // effective_ false lists the ended activity, not the open one. Where the member has no
        // registration, status_ comes back as the quoted string "-1".
        assertTrue(out.contains("VA过期赛") && out.contains("\"status_\":\"-1\"") && !out.contains("VA春钓赛"), out);
    }

    @Test
    void loadActivitiesOfAMemberWhoNeverJoined() throws Exception {
        String out = call("loadActivities", "\"user_code_\":\"VAU5\",\"effective_\":true");
        // A member with no registration still sees open activities, each marked "-1".
        assertTrue(out.contains("VA春钓赛") && out.contains("\"status_\":\"-1\""), out);
    }

    @Test
    void searchDownloadAndAuditPoints() throws Exception {
        call("join", "\"activity_id_\":980001,\"user_code_\":\"VAU1\",\"mobile_\":\"13900009801\",\"name_\":\"VA张三\"");
        // Matches on activity, the name prefix "VA张" and status_ 0, so only VAU1 is returned.
        String out = call("search", "\"activity_id_\":980001,\"SearchText_\":\"VA张\",\"status_\":0");
        assertTrue(out.contains("VAU1") && !out.contains("VAU2"), out);
        // search requires activity_id_ even when search text is given.
        assertTrue(call("search", "\"SearchText_\":\"VA\"").contains("活动代码不允许为空"));
        assertTrue(call("download", "\"activity_id_\":980001,\"user_code_\":\"VAU1\"").contains("\"name_\":\"VA张三\""));
        assertTrue(call("download", "\"activity_id_\":980001,\"user_code_\":\"VAU9\"").contains("会员投稿记录不存在"));

        // The prefix ends in "status_": so each call below only appends the status to set.
        String audit = "\"activity_id_\":980001,\"user_code_\":\"VAU1\",\"mobile_\":\"13900009801\",\"name_\":\"VA张三\",\"integral_\":50,\"prize_\":\"VA鱼竿\",\"status_\":";
        // Setting status_ 1 credits the 50 points to VAU1's balance and writes one log row whose
        // order_sn_ starts with activity_, corp and activity id.
        assertTrue(call("modify", audit + 1).contains("\"state\":1"));
        assertEquals(50.0, balance());
        assertEquals(1, query("select * from mall_integral_log where order_sn_ like 'activity_100001-980001-%' and user_code_='VAU1'").size());
        // Setting status_ back to 0 takes the 50 points away again, bringing the balance back to
        // 0.
        assertTrue(call("modify", audit + 0).contains("\"state\":1"));
        assertEquals(0.0, balance());
        assertTrue(call("modify", "\"activity_id_\":980001,\"user_code_\":\"VAU9\",\"status_\":1").contains("会员报名记录不存在"));
    }

    @Test
    void activityGivenByItsCodeFindsNoRecord() throws Exception {
        call("join", "\"activity_id_\":980001,\"user_code_\":\"VAU6\"");
        call("addFile", "\"activity_id_\":980001,\"user_code_\":\"VAU6\",\"oss_url_\":\"va6/1.jpg\"");
        String id = "\"activity_id_\":\"VA1\",\"user_code_\":\"VAU6\"";
        // join reports no activity record, while download, modify and draft report no registration
        // for the code.
        assertTrue(call("join", id).contains("活动记录不存在"));
        assertTrue(call("download", id).contains("会员投稿记录不存在"));
        assertTrue(call("modify", id + ",\"status_\":1").contains("会员报名记录不存在"));
        assertTrue(call("draft", id + ",\"title_\":\"x\",\"draft_\":\"y\"").contains("会员报名记录不存在"));
        String files = call("loadFiles", id);
        // loadFiles still succeeds but lists none of VAU6's images.
        assertTrue(files.contains("\"state\":1") && !files.contains("va6/1.jpg"), files);
        // deleteFile reports success, yet the check below shows VAU6's one image row is still
        // there.
        assertTrue(call("deleteFile", id + ",\"file_id_\":1").contains("\"state\":1"));
        assertEquals(1, query("select * from t_vip_activity_file where user_code_='VAU6'").size());
    }
}
