/*
 * Manages linkcard rows from the upstream side. It lists and filters cards, edits sharing flags
 * and areas, activates cards issued by a downstream account set, binds each card to a local
 * customer or unlinks it, and reports orders and mall logins. linkCus and unlinkCus keep a
 * customer's VineCorp_ and CardNo_ in step with the card's DownCusCode_. Multi-row changes run in
 * one transaction. The static checkCard, openCard and appendCard are also called from SvrApplyLink
 * and filter by the handle's account set.
 */
package site.obvoro.admin.services;

import java.io.IOException;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.crm.services.TAppCusInfo;

/** 互联卡（表 linkcard）：本帐套（CorpNo_）为上游，CusCode_ 为下游帐套，DownCusCode_ 为其在本帐套的客户代码 */
@Component
@Scope("prototype")
public class TAppLinkCard extends CustomService {

    /** 查询本帐套的下游互联卡：SearchText_、CardNo_、CusCode_、CusName（下游简称）、CusArea_（* 为所有）、Final_、激活日期 AppDate_From~To、MaxRecord_；
     *  出卡的各栏及 CusName、AccStartDate_（激活日期）、DownCusName_（下游客户简称） */
    public boolean Download() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("l.CorpNo_", this.getCorpNo());
        // Only fields sent in the head filter the cards. Final_ is compared as a boolean and the
        // others as strings.
        for (String field : new String[]{"CardNo_", "CusCode_", "Final_"}) {
            if (headIn.hasValue(field)) {
                f.byField("l." + field, "Final_".equals(field) ? headIn.getBoolean(field) : headIn.getString(field));
            }
        }
        // "*" stands for all areas, so no area filter is added.
        if (headIn.hasValue("CusArea_") && !"*".equals(headIn.getString("CusArea_"))) {
            f.byField("l.CusArea_", headIn.getString("CusArea_"));
        }
        if (headIn.hasValue("CusName")) {
            f.byLink(new String[]{"o.ShortName_"}, headIn.getString("CusName"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against the card number, the downstream account set, the
            // local customer code and the downstream short name.
            f.byLink(new String[]{"l.CardNo_", "l.CusCode_", "l.DownCusCode_", "o.ShortName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("AppDate_From")) {
            f.byParam("l.AppDate_>=" + SqlWhere.sqlValue(headIn.getFastDate("AppDate_From")));
        }
        if (headIn.hasValue("AppDate_To")) {
            // The upper bound is the start of the following day, exclusive, so a To value of the
            // 10th keeps every card activated during the 10th.
            f.byParam("l.AppDate_<" + SqlWhere.sqlValue(headIn.getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1)));
        }
        // Only a positive MaxRecord_ limits the result.
        if (headIn.getInt("MaxRecord_") > 0) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // o joins the downstream account set through CusCode_, and c joins the local customer
        // through DownCusCode_.
        f.add("select l.*,o.ShortName_ as CusName,l.AppDate_ as AccStartDate_,c.ShortName_ as DownCusName_ from %s l", "linkcard");
        f.add("left join %s o on o.CorpNo_=l.CusCode_", "ourinfo");
        f.add("left join %s c on c.CorpNo_=l.CorpNo_ and c.Code_=l.DownCusCode_", "cusinfo");
        f.setOrderText("order by l.CardNo_");
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 下游互联卡已设的所属区域（Code_） */
    public boolean GetAreaList() {
        MysqlQuery cdsArea = new MysqlQuery(this);
        cdsArea.add("select distinct CusArea_ as Code_ from %s", "linkcard");
        // Cards without an area are left out of the list.
        cdsArea.addWhere().eq("CorpNo_", this.getCorpNo()).neq("CusArea_", "").build();
        this.dataOut().appendDataSet(cdsArea.openReadonly());
        return true;
    }

    /** 资料分享设置：CardNo_、CusDownload_（客户）、SupDownload_（供应商）、CardDownload_（会员） */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsCard = checkCard(this, headIn.getString("CardNo_"));
        cdsCard.edit();
        for (String field : new String[]{"CusDownload_", "SupDownload_", "CardDownload_"}) {
            // All three flags are written on each call, so a caller changing one must send all
            // three.
            cdsCard.setValue(field, headIn.getBoolean(field));
        }
        cdsCard.post();
        return true;
    }

    /** 批次移动所属区域：单头 NewCusArea_，单身 CardNo_ */
    public boolean UpdateCusArea() throws DataValidateException {
        String cusArea = this.dataIn().head().getString("NewCusArea_");
        // An empty area stops before any card changes. Each body row's card must exist, or the
        // whole batch stops before commit.
        DataValidateException.stopRun("请先选择一个客户所处区域！", "".equals(cusArea));
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : this.dataIn().records()) {
                MysqlQuery cdsCard = checkCard(this, row.getString("CardNo_"));
                cdsCard.edit();
                cdsCard.setValue("CusArea_", cusArea);
                cdsCard.post();
            }
            tx.commit();
        }
        return true;
    }

    /** 激活下游开出的互联卡：CardNo_、SupPassword_（激活密码）、DownCusCode_（下游在本帐套的客户） */
    public boolean SupLinkActive() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsCard = checkCard(this, headIn.getString("CardNo_"));
        // The password is checked before the activation state, and it must match exactly.
        DataValidateException.stopRun("激活密码错误，请与下游商家确认！", !cdsCard.getString("SupPassword_").equals(headIn.getString("SupPassword_")));
        DataValidateException.stopRun(String.format("此互联卡 %s 已激活，不允许重复激活！", cdsCard.getString("CardNo_")), cdsCard.getBoolean("Final_"));
        try (Transaction tx = new Transaction(this)) {
            // linkCus runs first, so the customer is bound before the card is marked final.
            // AppDate_ then becomes the activation time that Download shows as AccStartDate_.
            linkCus(cdsCard, headIn.getString("DownCusCode_"));
            cdsCard.edit();
            cdsCard.setValue("Final_", true);
            cdsCard.setValue("AppDate_", new Datetime());
            cdsCard.post();
            tx.commit();
        }
        return true;
    }

    /** 设置互联卡对应的本帐套客户：CardNo_、DownCusCode_ */
    public boolean SetCusLink() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            // The binding can be changed on any existing card, whether final or not.
            linkCus(checkCard(this, headIn.getString("CardNo_")), headIn.getString("DownCusCode_"));
            tx.commit();
        }
        return true;
    }

    /** 解除互联：LinkCard_ 互联卡号，其客户不再对应下游帐套 */
    public boolean delete() throws DataValidateException {
        // The card must exist before the transaction starts. Its customer is unlinked first, then
        // the card is deleted.
        MysqlQuery cdsCard = checkCard(this, this.dataIn().head().getString("LinkCard_"));
        try (Transaction tx = new Transaction(this)) {
            unlinkCus(cdsCard.getString("DownCusCode_"));
            cdsCard.delete();
            tx.commit();
        }
        return true;
    }

    /** 下游的网上订货（订单 OD）逐月笔数：LinkCard_、YMFrom_~YMTo_（yyyyMM），出 YM_、Effect_（生效）、Draft_（草稿） */
    public boolean getdeInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsCard = checkCard(this, headIn.getString("LinkCard_"));
        MysqlQuery cdsTran = new MysqlQuery(this);
        // The doubled %% yields literal percent signs after the format arguments are applied. Each
        // sum of a comparison counts matching rows, so Status_ values other than 0 and 1 fall into
        // neither column.
        cdsTran.add("select date_format(TBDate_,'%%Y%%m') as YM_,sum(Status_=1) as Effect_,sum(Status_=0) as Draft_ from %s", "TranB2H");
        cdsTran.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TB_", "OD").eq("CusCode_", cdsCard.getString("DownCusCode_")).build();
        // Months are compared as yyyyMM strings, inclusive at both ends. Months without orders
        // produce no row.
        cdsTran.add("and date_format(TBDate_,'%%Y%%m') between %s and %s", SqlWhere.sqlValue(headIn.getString("YMFrom_")),
                SqlWhere.sqlValue(headIn.getString("YMTo_")));
        cdsTran.add("group by YM_ order by YM_");
        this.dataOut().appendDataSet(cdsTran.openReadonly());
        return true;
    }

    /** 未登录商城的下游商家：下游帐套负责人的手机在商城没有登录记录 */
    public boolean downloadCusNotLogin() throws IOException {
        // Shares downloadByLogin with downloadCusUseClient, which passes the opposite flag.
        downloadByLogin(false);
        return true;
    }

    /** 下游商家的登录终端：负责人手机在商城最近一次登录的地址、城市与运营商 */
    public boolean downloadCusUseClient() throws IOException {
        downloadByLogin(true);
        return true;
    }

    /** 本帐套的下游互联卡中，负责人手机在商城有（loggedIn）或没有登录记录者，有者带上其最近登录 */
    private void downloadByLogin(boolean loggedIn) throws IOException {
        MysqlQuery cdsCard = new MysqlQuery(this);
        // The downstream account set's manager phone is exposed as Mobile_ and used as the key for
        // the mall lookup.
        cdsCard.add("select l.CardNo_,l.CusCode_,o.ShortName_ as CusName,o.ManagerPhone_ as Mobile_ from %s l", "linkcard");
        cdsCard.add("left join %s o on o.CorpNo_=l.CusCode_", "ourinfo");
        cdsCard.addWhere().eq("l.CorpNo_", this.getCorpNo()).build();
        cdsCard.add("order by l.CardNo_");
        cdsCard.openReadonly();
        // The mall address is resolved once, before the loop.
        String url = MimrcMall.getApi(this, MimrcMall.CMallUrlEnum.UserClient);
        while (cdsCard.fetch()) {
            // Sends one request per card. An IOException ends the whole call.
            DataRow login = lastLogin(url, cdsCard.getString("Mobile_"));
            // Keeps a card only when the presence of a login matches the requested mode. Login
            // fields are then copied into the same output row after the card fields.
            if ((login != null) == loggedIn) {
                this.dataOut().append().current().copyValues(cdsCard.current());
                if (login != null) {
                    this.dataOut().current().copyValues(login);
                }
            }
        }
    }

    /** 商城中此手机最近一次登录（ClientIP_、Country_、Region_、City_、Isp_、LoginTime_），没有时为 null */
    private DataRow lastLogin(String url, String mobile) throws IOException {
        // An empty address or mobile counts as no login, and no request is sent.
        if (url.isEmpty() || mobile.isEmpty()) {
            return null;
        }
        Curl curl = new Curl();
        curl.put("mobile", mobile);
        JsonNode answer = new ObjectMapper().readTree(curl.doPost(url));
        // The answer counts only when result is true and data is present. data holds dataset JSON
        // as text, and its current row is returned.
        if (!answer.path("result").asBoolean() || !answer.has("data")) {
            return null;
        }
        DataSet login = new DataSet().setJson(answer.get("data").asText());
        return login.eof() ? null : login.current();
    }

    /** 互联卡对应到本帐套的客户，客户随之记下下游帐套与互联卡号（原对应的客户不再记） */
    private void linkCus(MysqlQuery cdsCard, String cusCode) throws DataValidateException {
        // An empty customer code and a missing customer both stop before anything changes.
        DataValidateException.stopRun("下游客户不允许为空", "".equals(cusCode));
        MysqlQuery cdsCus = TAppCusInfo.openCus(this, cusCode);
        DataValidateException.stopRun("客户不存在：" + cusCode, cdsCus.eof());
        // Clears the customer previously bound to this card, so a card is recorded on only one
        // customer. Rebinding the same customer clears and then sets it again.
        unlinkCus(cdsCard.getString("DownCusCode_"));
        cdsCus.edit();
        // The customer stores the card's CusCode_, which is the downstream account set.
        cdsCus.setValue("VineCorp_", cdsCard.getString("CusCode_"));
        cdsCus.setValue("CardNo_", cdsCard.getString("CardNo_"));
        cdsCus.post();
        cdsCard.edit();
        cdsCard.setValue("DownCusCode_", cusCode);
        cdsCard.post();
    }

    /**
     * When no customer row is found, nothing changes, so a card without a usable DownCusCode_
     * unlinks silently.
     */
    private void unlinkCus(String cusCode) {
        MysqlQuery cdsCus = TAppCusInfo.openCus(this, cusCode);
        if (!cdsCus.eof()) {
            cdsCus.edit();
            cdsCus.setValue("VineCorp_", "");
            cdsCus.setValue("CardNo_", "");
            cdsCus.post();
        }
    }

    /** 本帐套的互联卡：卡号为空或卡不存在时停止 */
    public static MysqlQuery checkCard(IHandle handle, String cardNo) throws DataValidateException {
        // An empty card number stops before any query; openCard on its own skips this check.
        DataValidateException.stopRun("互联卡号不允许为空！", "".equals(cardNo));
        return openCard(handle, cardNo);
    }

    /** 本帐套的互联卡，不存在时停止 */
    static MysqlQuery openCard(IHandle handle, String cardNo) throws DataValidateException {
        MysqlQuery cdsCard = new MysqlQuery(handle);
        cdsCard.add("select * from %s", "linkcard");
        cdsCard.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).build();
        cdsCard.open();
        DataValidateException.stopRun(String.format("互联卡 %s 不存在！", cardNo), cdsCard.eof());
        return cdsCard;
    }

    /** 新增本帐套（上游）与下游帐套 corpNo 的互联卡 cardNo，下游在本帐套的客户为 downCusCode；final_ 为互联已生效 */
    public static void appendCard(IHandle handle, String cardNo, String corpNo, String downCusCode, boolean final_) {
        MysqlQuery cdsCard = new MysqlQuery(handle);
        cdsCard.add("select * from %s", "linkcard");
        // A maximum of 0 loads no rows; the open only prepares the query to receive the appended
        // row.
        cdsCard.setMaximum(0);
        cdsCard.open();
        // No duplicate check is made here; createApply runs its own check before calling.
        cdsCard.append();
        cdsCard.setValue("CorpNo_", handle.getCorpNo());
        cdsCard.setValue("CardNo_", cardNo);
        // CusCode_ holds the downstream account set number, not a customer code.
        cdsCard.setValue("CusCode_", corpNo);
        cdsCard.setValue("DownCusCode_", downCusCode);
        cdsCard.setValue("Final_", final_);
        cdsCard.setValue("AppUser_", handle.getUserCode());
        cdsCard.setValue("AppDate_", new Datetime());
        cdsCard.post();
    }
}
