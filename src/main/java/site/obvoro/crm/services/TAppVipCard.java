/*
 * Manages member cards for the current corporation: searching, creating, editing, point
 * adjustments, recharges, card replacement, yearly point clearing, birthday lookups and the
 * default retail card. Each public method reads its parameters from the head of dataIn and writes
 * rows or head values to dataOut. A card's usable balance is always Values_ minus UseValues_.
 * Point changes are written both as a row in the VipCardD ledger and as an update to the card's
 * counters. Recharges can instead post receivable documents through FinanceServices, and the
 * default card and customer are kept as corporation options saved through remote AdminServices
 * calls.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.Permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.BEDefaultCusCode;
import site.obvoro.common.admin.options.corp.BEDefaultVipCard;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.PyIme;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.crm.entity.VipcarddEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.mall.DiaoyouServices;
import site.obvoro.common.mall.bo.ShopPlatformDiaoyou;
import site.obvoro.common.papi.PApiServices;
import site.obvoro.common.papi.PApiToken;
import site.obvoro.common.pdm.PdmServices;

/**
 * Prototype scope gives each bean lookup a fresh instance, so the dataIn and dataOut held by
 * CustomService belong to one call; getDefaultVipCard relies on this when it refills its own
 * dataIn head and calls Append on the same instance.
 */
@Component
@Scope("prototype")
@Permission("guest")
public class TAppVipCard extends CustomService {
    /**
     * Used only by Search, to record a failed integral load from the Diaoyou service without
     * failing the search.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppVipCard.class);

    /**
     * Returns the corporation's cards with customer short name and current-month balance. Every
     * filter is optional except the corporation, and cards whose customer is not SalesMode_ 1
     * never appear because of the inner join.
     */
    public boolean Search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery bq = new BuildQuery(this);
        bq.byField("v.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            bq.byField("v.Code_", headIn.getString("Code_"));
        }

        if (headIn.hasValue("SearchText_")) {
            bq.byLink(new String[]{"v.Code_", "v.Name_", "v.Phone_", "v.CusCode_", "v.Remark_", "v.Address_", "v.Tel1_", "v.PYCode_", "v.VineCorp_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("CusCode_")) {
            bq.byField("v.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("Phone_")) {
            bq.byField("Phone_", headIn.getString("Phone_"));
        }

        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // A status of -2 is a sentinel meaning "any status from 0 through 1", which leaves out
            // cards with status 2.
            if (status == -2) {
                bq.byRange("v.Status_", new int[]{0, 1});
            } else {
                bq.byField("v.Status_", headIn.getInt("Status_"));
            }
        }

        if (headIn.hasValue("Level_")) {
            bq.byField("v.Level_", headIn.getInt("Level_"));
        }

        if (headIn.hasValue("DisAcountType_")) {
            bq.byField("v.DisAcountType_", headIn.getInt("DisAcountType_"));
        }

        // Only DateFrom_ switches this filter on, yet DateTo_ is read too, so callers must send
        // both. The upper bound is moved one day forward so cards created at any time on the
        // DateTo_ day still fall inside the range.
        if (headIn.hasValue("DateFrom_")) {
            bq.byBetween("v.AppDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_").inc(Datetime.DateType.Day, 1));
        }

        if (headIn.hasValue("AppUser_")) {
            bq.byField("v.AppUser_", headIn.getString("AppUser_"));
        }

        // Without MaxRecord_ the row limit stays at whatever default BuildQuery applies.
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        }

        bq.add("select v.CorpNo_,v.Code_,v.Phone_,v.Name_,v.Remark_,v.Status_,");
        bq.add("v.Level_,v.DisAcountType_,v.Discount_,v.IntegralRate_,v.Exchange_,v.UpdateUser_,");
        bq.add("v.UpdateDate_,v.AppUser_,v.AppDate_,v.UpdateKey_,v.CusCode_,v.Values_,v.UseValues_,");
        bq.add("v.Default_,c.ShortName_ as CusName_,v.Tel1_,v.Address_,v.BirthDay_,va.EndAmount_ ");
        bq.add("from %s v ", new Object[]{"vipcard"});
        // The inner join drops cards whose customer is missing or not SalesMode_ 1; the left join
        // below keeps cards that have no vipamount row, whose EndAmount_ then comes back empty.
        bq.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_ and c.SalesMode_=1", new Object[]{"cusinfo"});
        bq.add("left join %s va on v.CorpNo_=va.CorpNo_ and v.Code_=va.CardNo_", new Object[]{"vipamount"});
        // The balance row is matched on the current year-month only, so EndAmount_ is always this
        // month's closing amount.
        bq.add("and va.YM_=%s", new Object[]{(new Datetime()).getYearMonth()});
        bq.setOrderText("order by v.Code_");
        MysqlQuery cdsTmp = bq.open();
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        DataSet dataOut = this.dataOut();
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            // The CusName field filled from the cache sits beside the CusName_ alias from SQL;
            // both end up in the output.
            dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            // Derived balance, for example Values_ 500 and UseValues_ 120 give EffectValues_ 380.
            dataOut.setValue("EffectValues_", dataOut.getDouble("Values_") - dataOut.getDouble("UseValues_"));
        }

        // For corporations on the Diaoyou platform list, the points balance from that platform
        // replaces the local one. On a failed call the local values from the loop above are kept
        // and only a warning is logged.
        if (ShopPlatformDiaoyou.getCorpList(this.getSession()).contains(this.getCorpNo())) {
            ServiceSign svr1 = DiaoyouServices.SvrCollect.loadIntegral.callLocal(this, DataRow.of(new Object[]{"shop_no_", this.getCorpNo()}));
            if (svr1.isFail()) {
                log.warn(svr1.message());
            } else {
                dataOut.first();
                DataSet dataSet = svr1.dataOut();
                while (dataOut.fetch()) {
                    String mobile = dataOut.getString("Phone_");
                    // Cards are matched to platform users by phone number. A card with no matching
                    // Mobile_ gets 0, not its local balance, so in this branch the local figure
                    // never survives.
                    if (dataSet.locate("Mobile_", new Object[]{mobile})) {
                        dataOut.setValue("user_code_", dataSet.getString("user_code_"));
                        dataOut.setValue("EffectValues_", dataSet.getDouble("integral_balance_"));
                    } else {
                        dataOut.setValue("EffectValues_", 0);
                    }
                }

                // Sorting by balance happens only in the platform branch; otherwise rows stay in
                // card-code order.
                dataOut.setSort(new String[]{"EffectValues_ desc"});
            }
        }

        return true;
    }

    /**
     * Writes one VipCardD ledger row that records a points carry-over for a newly created card. It
     * does not change the card's own counters.
     */
    private void cusToVipCard(String code, int value) {
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        // A maximum of 0 opens the table only for its structure, so the dataset starts with no
        // rows and the eof check lets exactly one new row be appended.
        bq.setMaximum(0);
        bq.add("select * from %s", new Object[]{"VipCardD"});
        bq.open();
        DataSet ds = bq.dataSet();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("CardNo_", code);
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("TB_", TBType.VC.name());
            // Each ledger row takes a fresh document number of type VC from BuildTBNo.
            ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
            ds.setValue("Amount_", 0.0);
            ds.setValue("Final_", true);
            ds.setValue("Value_", value);
            ds.setValue("Remark_", "客户积分结转会员卡积分");
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }

    }

    /**
     * Returns in VipCard_ a usable card code for a customer, creating one when the customer has
     * none. Order of preference: the customer's default card with status below 2, then any card
     * with status below 2, then a new card.
     */
    public boolean searchRepairVipCard() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        EntityOne<VipCardEntity> one = EntityOne.open(this, VipCardEntity.class, (x) -> {
            x.eq("CusCode_", cusCode).eq("Default_", 1).lt("Status_", 2);
        });
        VipCardEntity item = one.get();
        String vipCard;
        if (item != null) {
            vipCard = item.getCode_();
            this.dataOut().head().setValue("VipCard_", vipCard);
            return true;
        } else {
            EntityMany<VipCardEntity> cards = EntityMany.open(this, VipCardEntity.class, (x) -> {
                x.eq("CusCode_", cusCode).lt("Status_", 2);
            });
            if (cards.isPresent()) {
                // Which card counts as first depends on the order EntityMany loads them in; no
                // sort is applied here.
                vipCard = cards.get(0).getCode_();
                this.dataOut().head().setValue("VipCard_", vipCard);
                return true;
            } else {
                // The customer must exist; otherwise a WorkingException stops the call before
                // anything is written.
                CusInfoEntity cusInfo = EntityOne.open(this, CusInfoEntity.class, new String[]{cusCode})
                        .isEmptyThrow(() -> {
                            return new WorkingException(String.format("客户代码 %s 不存在！", cusCode));
                        }).get();
                // The new card reuses the customer code as its card code, and takes phone and name
                // from the customer record. Exchange 100 and IntegralRate 1 are the defaults for
                // points conversion.
                VipCardEntity entity = cards.newEntity();
                entity.setCode_(cusCode);
                entity.setCusCode_(cusCode);
                entity.setPhone_(cusInfo.getTel1_());
                entity.setName_(cusInfo.getShortName_());
                entity.setStatus_(1);
                entity.setDefault_(true);
                entity.setLevel_(0);
                entity.setDisAcountType_(0);
                entity.setDiscount_(0.0D);
                entity.setExchange_(100);
                entity.setIntegralRate_(1);
                entity.setRemark_("");
                entity.setValues_(0);
                entity.setUseValues_(0);
                entity.setCorpNo_(this.getCorpNo());
                cards.post(entity);
                // Values_ was just set to 0, so the ledger row records a carry-over of 0 points.
                this.cusToVipCard(cusCode, entity.getValues_());
                vipCard = cusCode;
                this.dataOut().head().setValue("VipCard_", vipCard);
                return true;
            }
        }
    }

    /**
     * Adjusts a card's points by Value_ inside one transaction: a VipCardD row with the caller's
     * TB_ and remark, then the card's Values_ counter. Example: Values_ 200 with Value_ -50 leaves
     * 150.
     */
    public boolean Append1() throws WorkingException {
        Transaction tx = new Transaction(this);
        boolean result;
        try {
            DataRow headIn = this.dataIn().head();
            String code = headIn.getString("Code_");
            BuildQuery bq = new BuildQuery(this);
            bq.byField("CorpNo_", this.getCorpNo());
            bq.setMaximum(0);
            bq.add("select * ");
            bq.add("from %s", new Object[]{"VipCardD"});
            bq.open();
            DataSet ds = bq.dataSet();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("CardNo_", code);
                ds.setValue("CusCode_", headIn.getString("CusCode_"));
                ds.setValue("TBDate_", new FastDate());
                ds.setValue("TB_", headIn.getString("TB_"));
                ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
                ds.setValue("Amount_", 0.0);
                ds.setValue("Final_", true);
                ds.setValue("Value_", headIn.getInt("Value_"));
                ds.setValue("Remark_", headIn.getString("Remark_"));
                // An empty remark is replaced by a fixed adjustment remark so ledger rows always
                // carry text.
                if ("".equals(ds.getString("Remark_"))) {
                    ds.setValue("Remark_", "积分调整");
                }

                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }

            // updateVipCard throws when the card is missing. The ledger row above is then left
            // uncommitted, because close runs in finally without commit.
            result = this.updateVipCard(code, headIn.getInt("Value_"));
            if (result) {
                tx.commit();
            }
        } finally {
            tx.close();
        }

        return result;
    }

    /**
     * Adds value to Values_ and forces status 1 (active), even for a card that had another status.
     * It either throws WorkingException for an unknown card or returns true, so callers' false
     * branches never run from here.
     */
    private boolean updateVipCard(String cardNo, Integer value) throws WorkingException {
        EntityOne.open(this, VipCardEntity.class, new String[]{cardNo}).isEmptyThrow(() -> {
            return new WorkingException(String.format("%s 会员卡号未找到！", cardNo));
        }).update((item) -> {
            item.setValues_(item.getValues_() + value);
            item.setStatus_(1);
        });
        return true;
    }

    /**
     * Records a recharge. With AmountToARRB_ set, it posts finance documents and leaves the card's
     * points and ledger alone. Otherwise it writes a ledger row and adds Value_ points. In both
     * cases the flag is then stored on the card.
     */
    public boolean Append2() throws ServiceException {
        Transaction tx = new Transaction(this);

        boolean result;
        try {
            DataRow headIn = this.dataIn().head();
            String cardNo = headIn.getString("Code_");
            boolean amountToARRB = headIn.getBoolean("AmountToARRB_");
            BuildQuery bq = new BuildQuery(this);
            bq.byField("CorpNo_", this.getCorpNo());
            bq.setMaximum(0);
            bq.add("select * ");
            bq.add("from %s", new Object[]{"VipCardD"});
            bq.open();
            DataSet ds = bq.dataSet();
            // In the finance branch the VipCardD dataset opened above stays unused, and no points
            // are added.
            if (amountToARRB) {
                result = this.createARRB(headIn);
            } else {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("CardNo_", cardNo);
                ds.setValue("CusCode_", headIn.getString("CusCode_"));
                ds.setValue("TBDate_", new FastDate());
                ds.setValue("TB_", headIn.getString("TB_"));
                ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
                // The ledger amount includes the free amount, for example Amount_ 100 with
                // FreeAmount_ 20 is stored as 120.
                ds.setValue("Amount_", headIn.getDouble("Amount_") + headIn.getDouble("FreeAmount_"));
                ds.setValue("Final_", true);
                ds.setValue("Value_", headIn.getInt("Value_"));
                ds.setValue("Remark_", headIn.getString("Remark_"));
                if ("".equals(ds.getString("Remark_"))) {
                    ds.setValue("Remark_", "会员卡充值");
                }

                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
                result = this.updateVipCard(cardNo, headIn.getInt("Value_"));
            }

            // Runs after either branch, so a missing card aborts the whole transaction even after
            // finance documents were created in this call.
            EntityOne.open(this, VipCardEntity.class, new String[]{cardNo}).isEmptyThrow(() -> {
                return new WorkingException(String.format("会员卡号 %s 不存在", cardNo));
            }).update((item) -> {
                item.setAmountToARRB_(amountToARRB);
            });
            if (result) {
                tx.commit();
            }
        } finally {
            tx.close();
        }

        return result;
    }

    /**
     * Turns a recharge into finance documents: a receivable for the paid amount and, when there is
     * a free amount, a separate document for it. Example: Amount_ 100 and FreeAmount_ 20 produce a
     * receivable of 100 marked as having a free part, plus a second document of 20.
     */
    private boolean createARRB(DataRow headIn) throws ServiceException {
        String cusCode = headIn.getString("CusCode_");
        String cardNo = headIn.getString("Code_");
        double amount = headIn.getDouble("Amount_");
        double freeAmount = headIn.getDouble("FreeAmount_");
        String bankName = headIn.getString("BankName_");
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // An empty bank name falls back to the default bank from PdmServices; getHeadOutElseThrow
        // throws if that lookup fails.
        if ("".equals(bankName)) {
            ServiceSign callLocal = PdmServices.TAppBankInfo.getDefBank.callLocal(this, new DataSet());
            bankName = callLocal.getHeadOutElseThrow().getString("Name_");
        }

        this.createAR(cusCode, cardNo, amount, cusList, bankName, freeAmount > 0.0D);
        // A free amount of 0 or less creates no second document, which matches the hasFree flag
        // passed to createAR.
        if (freeAmount > 0.0D) {
            this.createRB(cusCode, cardNo, freeAmount);
        }

        return true;
    }

    /**
     * Creates a finance document of type RB for the free amount in two calls: append stores it in
     * the not-yet-effective status, then update_status moves it to effective using the TBNo_ that
     * append returned. DeptCode_ carries the customer code.
     */
    private void createRB(String cusCode, String cardNo, double freeAmount) throws ServiceException {
        DataSet dataRB = new DataSet();
        DataRow headRB = dataRB.head();
        headRB.setValue("TB_", TBType.RB.name());
        headRB.setValue("DueDate_", new FastDate());
        headRB.setValue("TBDate_", new FastDate());
        headRB.setValue("DeptCode_", cusCode);
        headRB.setValue("CardNo_", cardNo);
        headRB.setValue("SalesCode_", this.getUserCode());
        headRB.setValue("ExRate_", 1);
        headRB.setValue("Status_", TBStatusEnum.未生效);
        headRB.setValue("Currency_", "CNY");
        headRB.setValue("Final_", false);
        headRB.setValue("IsBE_", true);
        headRB.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
        headRB.setValue("AccName_", "营业收入-主营业外收入");
        headRB.setValue("OriAmount_", freeAmount);
        headRB.setValue("Remark_", "会员充值转预收款");
        dataRB.append();
        dataRB.setValue("It_", 1);
        dataRB.setValue("OriAmount_", freeAmount);
        dataRB.setValue("Subject_", "会员充值转预收款");
        dataRB.setValue("Remark_", "会员充值赠送金额生成应收增加单");
        dataRB.setValue("Final_", false);
        ServiceSign callLocal = FinanceServices.TAppTranFY.append.callLocal(this, dataRB);
        // getHeadOutElseThrow and isOkElseThrow turn a failed remote step into an exception, which
        // lets the caller's transaction end without commit.
        String tbNo = callLocal.getHeadOutElseThrow().getString("TBNo_");
        FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of(new Object[]{"TBNo_", tbNo, "Status_", TBStatusEnum.已生效})).isOkElseThrow();
    }

    /**
     * Creates and activates the receivable for the paid part through TAppTranAR, first save and
     * then update_status, using the same two-step pattern as createRB. The customer name comes
     * from the cache and falls back to the code.
     */
    private void createAR(String cusCode, String cardNo, double amount, BatchCache<CusInfoEntity> cusList, String bankName, boolean hasFree) throws ServiceException {
        DataSet dataAR = new DataSet();
        DataRow headAR = dataAR.head();
        headAR.setValue("ObjCode_", cusCode);
        headAR.setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        headAR.setValue("CardNo_", cardNo);
        headAR.setValue("BankName_", bankName);
        headAR.setValue("TBDate_", new FastDate());
        headAR.setValue("DueDate_", new FastDate());
        headAR.setValue("OriAmount_", amount);
        headAR.setValue("Amount_", amount);
        headAR.setValue("Currency_", "CNY");
        headAR.setValue("ExRate_", 1);
        headAR.setValue("SalesCode_", this.getUserCode());
        headAR.setValue("Subject_", "会员充值转预收款");
        // The document is created with offset flags set and not final; HasFreeAmount is passed on
        // activation so the finance side knows a free-amount document goes with it.
        headAR.setValue("Offset_", true);
        headAR.setValue("OffsetStatus_", true);
        headAR.setValue("Final_", false);
        headAR.setValue("IsBE_", true);
        dataAR.append();
        dataAR.setValue("It_", 1);
        dataAR.setValue("Amount_", amount);
        dataAR.setValue("Subject_", "会员充值转预收款");
        ServiceSign callLocal = FinanceServices.TAppTranAR.save.callLocal(this, dataAR);
        String tbNo = callLocal.getHeadOutElseThrow().getString("TBNo_");
        FinanceServices.TAppTranAR.update_status.callLocal(this, DataRow.of(new Object[]{"TBNo_", tbNo, "Status_", TBStatusEnum.已生效, "HasFreeAmount", hasFree})).isOkElseThrow();
    }

    /**
     * Replaces an old card with a newly coded one in one transaction: inserts the new card, then
     * retires OldCode_ and moves its remaining balance through ledger rows. Phone and name must be
     * non-empty.
     */
    public boolean Append3() throws DataValidateException, WorkingException {
        Transaction tx = new Transaction(this);

        try {
            DataRow headIn = this.dataIn().head();
            String phone = headIn.getString("Phone_");
            DataValidateException.stopRun("会员电话号码不允许为空", "".equals(phone));
            String name = headIn.getString("Name_");
            DataValidateException.stopRun("会员姓名不允许为空", "".equals(name));
            // VipCardCode.build supplies the new code; a collision with an existing card throws
            // instead of overwriting.
            String code = VipCardCode.build();
            EntityOne<VipCardEntity> vipCardOne = EntityOne.open(this, VipCardEntity.class, new String[]{code});
            vipCardOne.isPresentThrow(() -> {
                return new WorkingException(String.format("会员卡号 %s 已存在！", code));
            }).orElseInsert((item) -> {
                item.setCode_(code);
                item.setOldCode_(headIn.getString("OldCode_"));
                item.setName_(headIn.getString("Name_"));
                item.setRemark_(headIn.getString("Remark_"));
                item.setStatus_(headIn.getInt("Status_"));
                item.setLevel_(headIn.getInt("Level_"));
                item.setDiscount_(headIn.getDouble("Discount_"));
                item.setExchange_(headIn.getInt("Exchange_"));
                item.setIntegralRate_(headIn.getInt("IntegralRate_"));
                item.setCusCode_(headIn.getString("CusCode_"));
                item.setDefault_(headIn.getBoolean("Default_"));
                item.setDisAcountType_(headIn.getInt("DisAcountType_"));
                item.setPhone_(headIn.getString("Phone_").trim());
                item.setTel1_(headIn.getString("Tel1_").trim());
                item.setPYCode_(PyIme.GetShortCode(headIn.getString("Name_")));
                // The new card starts with the caller's Values_ minus UseValues_ and UseValues_
                // reset to 0. Any nonzero result forces status 1 regardless of the Status_ sent.
                item.setValues_(headIn.getInt("Values_") - headIn.getInt("UseValues_"));
                if (item.getValues_() != 0) {
                    item.setStatus_(1);
                }

                item.setUseValues_(0);
                item.setCorpNo_(this.getCorpNo());
                // The address is the concatenation of Area1_ to Area4_, each skipped when empty or
                // one of the two placeholder texts, followed by Area5_, which is always appended.
                // Example: Area1_ "A", Area2_ a placeholder, Area3_ "B", Area4_ empty, Area5_ "C"
                // gives "ABC", and Area2_ and Area4_ are left unset.
                String address = "";
                String area1 = headIn.getString("Area1_").trim();
                if (!"".equals(area1) && !"请选择".equals(area1) && !"(无)".equals(area1)) {
                    item.setArea1_(area1);
                    address = address + area1;
                }

                String area2 = headIn.getString("Area2_").trim();
                if (!"".equals(area2) && !"请选择".equals(area2) && !"(无)".equals(area2)) {
                    address = address + area2;
                    item.setArea2_(area2);
                }

                String area3 = headIn.getString("Area3_").trim();
                if (!"".equals(area3) && !"请选择".equals(area3) && !"(无)".equals(area3)) {
                    address = address + area3;
                    item.setArea3_(area3);
                }

                String area4 = headIn.getString("Area4_").trim();
                if (!"".equals(area4) && !"请选择".equals(area4) && !"(无)".equals(area4)) {
                    address = address + area4;
                    item.setArea4_(area4);
                }

                String area5 = headIn.getString("Area5_").trim();
                address = address + area5;
                item.setArea5_(area5);
                item.setAddress_(address);
            });

            // OldCode_ must name an existing card. Otherwise disOldVipCard throws, and the new
            // card inserted above is not committed.
            this.disOldVipCard(headIn.getString("OldCode_"), code);

            this.dataOut().head().setValue("Code_", code);
            tx.commit();
        } finally {
            tx.close();
        }

        return true;
    }

    /**
     * Retires a card: if it still has a usable balance, writes a negative ledger row on it and a
     * matching positive one on the replacement, then sets status 2 and zeroes both counters.
     * Example: Values_ 300 and UseValues_ 100 give rows of -200 on oldCode and +200 on code.
     */
    private void disOldVipCard(String oldCode, String code) throws WorkingException {
        EntityOne.open(this, VipCardEntity.class, new String[]{oldCode}).isEmptyThrow(() -> {
            return new WorkingException(String.format("%s 旧会员卡号有误，请检查！", oldCode));
        }).update((item) -> {
            int effectValues = item.getValues_() - item.getUseValues_();
            if (effectValues != 0) {
                // Only ledger rows are written for the new card; its Values_ counter is the one
                // Append3 already set from the caller's input.
                this.appendVipCardD(oldCode, -(item.getValues_() - item.getUseValues_()));
                this.appendVipCardD(code, item.getValues_() - item.getUseValues_());
            }

            item.setStatus_(2);
            item.setValues_(0);
            item.setUseValues_(0);
        });
    }

    /**
     * Appends one VipCardD ledger row of type VC with the given points and amount 0, using the
     * same empty-dataset pattern as cusToVipCard.
     */
    private void appendVipCardD(String code, int values) {
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.setMaximum(0);
        bq.add("select * ");
        bq.add("from %s", new Object[]{"VipCardD"});
        bq.open();
        DataSet ds = bq.dataSet();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("CardNo_", code);
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("TB_", "VC");
            ds.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.VC));
            ds.setValue("Amount_", 0.0);
            ds.setValue("Final_", true);
            ds.setValue("Value_", values);
            ds.setValue("Remark_", "会员卡更换积分结转");
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }

    }

    /**
     * Returns one card in the dataOut head, plus the customer short name and the display names of
     * the creating and last updating users. A missing card stops with a validation error.
     */
    public boolean Download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cardNo = headIn.getString("Code_");
        DataValidateException.stopRun("调用错误，会员卡号号不允许为空！", "".equals(cardNo));
        BuildQuery bq = new BuildQuery(this);
        bq.byField("vi.CorpNo_", this.getCorpNo());
        bq.byField("vi.Code_", cardNo);
        bq.add("select vi.* from %s vi", new Object[]{"vipcard"});
        MysqlQuery cdsTmp = bq.open();
        DataValidateException.stopRun(String.format("会员卡 %s 不存在或已被删除！", cardNo), cdsTmp.eof());
        DataRow record = this.dataOut().head();
        // All card columns are copied first; the derived name fields are then added beside them.
        record.copyValues(cdsTmp.current());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        record.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
        String appUser = cdsTmp.getString("AppUser_");
        String updateUser = cdsTmp.getString("UpdateUser_");
        record.setValue("AppName", UserList.getName(appUser));
        record.setValue("UpdateName", UserList.getName(updateUser));
        return true;
    }

    /**
     * Lists a card's ledger rows, sorted by TBDate_, each with user and customer names. An empty
     * result is reported as an exception rather than as an empty list.
     */
    public boolean Download_VipCardD() throws WorkingException {
        DataRow dataIn = this.dataIn().head();
        String cardNo = dataIn.getString("Code_");
        if (cardNo != null && !"".equals(cardNo)) {
            BuildQuery bq = new BuildQuery(this);
            // The date filter is used only when TBDate_From is present, and it then also reads
            // TBDate_To.
            if (dataIn.exists("TBDate_From")) {
                bq.byBetween("TBDate_", dataIn.getString("TBDate_From"), dataIn.getString("TBDate_To"));
            }

            bq.byField("CorpNo_", this.getCorpNo());
            bq.byField("CardNo_", cardNo);
            bq.add("select * from %s ", new Object[]{"VipCardD"});
            MysqlQuery cdsTmp = bq.open();
            if (cdsTmp.eof()) {
                throw new WorkingException(String.format("此 %s 会员卡不存在交易明细！", cardNo));
            } else {
                DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                // Enrichment runs over the rows just appended to dataOut. AppName comes from the
                // current row's AppUser_, and CusName_ falls back to the customer code when the
                // customer is not cached.
                while (dataOut.fetch()) {
                    String appUser = this.dataOut().getString("AppUser_");
                    dataOut.setValue("AppName", UserList.getName(appUser));
                    dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
                }
                dataOut.setSort(new String[]{"TBDate_"});
                return true;
            }
        } else {
            throw new WorkingException("会员卡号不允许为空！");
        }
    }

    /**
     * Creates a new card with a generated code. It returns false with a message, rather than
     * throwing, when a card with status below 2 already uses the phone. getDefaultVipCard depends
     * on that false result.
     */
    public boolean Append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String phone = headIn.getString("Phone_");
        DataValidateException.stopRun("会员电话号码不允许为空", "".equals(phone));
        String name = headIn.getString("Name_");
        DataValidateException.stopRun("会员姓名不允许为空", "".equals(name));
        String code = VipCardCode.build();
        EntityOne<VipCardEntity> vipCardOne = EntityOne.open(this, VipCardEntity.class, (x) -> {
            x.eq("Phone_", phone).lt("Status_", 2);
        });
        // Any card with status 0 or 1 and the same phone blocks creation, whether or not its
        // customer differs.
        if (vipCardOne.isPresent()) {
            this.dataOut().setMessage(String.format("会员电话号码【%s】已存在，不允许重复建立资料", phone));
            return false;
        } else {
            vipCardOne.orElseInsert((item) -> {
                item.setCode_(code);
                item.setPhone_(headIn.getString("Phone_").trim());
                item.setName_(headIn.getString("Name_"));
                item.setSex_(headIn.getEnum("Sex_", VipCardEntity.SexEnum.class));
                item.setRemark_(headIn.getString("Remark_"));
                item.setStatus_(headIn.getInt("Status_"));
                item.setLevel_(headIn.getInt("Level_"));
                item.setDiscount_(headIn.getDouble("Discount_"));
                item.setExchange_(headIn.getInt("Exchange_"));
                item.setIntegralRate_(headIn.getInt("IntegralRate_"));
                item.setCusCode_(headIn.getString("CusCode_"));
                item.setDefault_(headIn.getBoolean("Default_"));
                item.setTel1_(headIn.getString("Tel1_").trim());
                item.setDisAcountType_(headIn.getInt("DisAcountType_"));
                item.setPYCode_(PyIme.GetShortCode(name));
                // Unlike Append3, both counters are stored exactly as sent, so the balance is
                // Values_ minus UseValues_ from the input.
                item.setValues_(headIn.getInt("Values_"));
                item.setUseValues_(headIn.getInt("UseValues_"));
                item.setCorpNo_(this.getCorpNo());
                String address = "";
                String area1 = headIn.getString("Area1_").trim();
                if (!"".equals(area1) && !"请选择".equals(area1) && !"(无)".equals(area1)) {
                    item.setArea1_(area1);
                    address = address + area1;
                }

                String area2 = headIn.getString("Area2_").trim();
                if (!"".equals(area2) && !"请选择".equals(area2) && !"(无)".equals(area2)) {
                    address = address + area2;
                    item.setArea2_(area2);
                }

                String area3 = headIn.getString("Area3_").trim();
                if (!"".equals(area3) && !"请选择".equals(area3) && !"(无)".equals(area3)) {
                    address = address + area3;
                    item.setArea3_(area3);
                }

                String area4 = headIn.getString("Area4_").trim();
                if (!"".equals(area4) && !"请选择".equals(area4) && !"(无)".equals(area4)) {
                    address = address + area4;
                    item.setArea4_(area4);
                }

                String area5 = headIn.getString("Area5_").trim();
                address = address + area5;
                item.setArea5_(area5);
                item.setAddress_(address);
                if (!Utils.isEmpty(address)) {
                    // The remote geocoder is asked for coordinates only when an address was built.
                    // Failure or an empty answer is ignored and the card is saved without
                    // coordinates.
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of(new Object[]{"address_", address}));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            // location_ is expected as "longitude,latitude", for example
                            // "116.4,39.9" gives longitude 116.4 and latitude 39.9.
                            String[] positionArr = position.split(",");
                            item.setLongitude_(positionArr[0]);
                            item.setLatitude_(positionArr[1]);
                        }
                    }
                }

                // BirthDay_ is taken when the field exists even if empty, while WxCode_ below
                // needs a value.
                if (headIn.exists("BirthDay_")) {
                    item.setBirthDay_(headIn.getDatetime("BirthDay_"));
                }

                if (headIn.hasValue("WxCode_")) {
                    item.setWxCode_(headIn.getString("WxCode_"));
                }

            });
            this.dataOut().head().setValue("Code_", code);
            return true;
        }
    }

    /**
     * Partly updates a card: most fields change only when sent with a value. The area fields and
     * Address_ are always rewritten, and Modify stamps the updating user and time.
     */
    public boolean Modify() {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        if ("".equals(code)) {
            return this.fail("会员卡号不允许为空！");
        } else {
            // Raw SQL with the code passed through Utils.safeString; the row is edited in place
            // and posted back.
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_=N'%s' and Code_=N'%s'", new Object[]{"vipcard", this.getCorpNo(), Utils.safeString(code)});
            cdsTmp.open();
            if (cdsTmp.eof()) {
                return this.fail(String.format("会员卡 %s 不存在或已被删除！", code));
            } else {
                cdsTmp.edit();
                // Code_ always has a value here, since an empty code returned earlier, so this
                // rewrites the code with itself.
                if (headIn.hasValue("Code_")) {
                    cdsTmp.setValue("Code_", headIn.getString("Code_"));
                }

                if (headIn.hasValue("Phone_")) {
                    cdsTmp.setValue("Phone_", headIn.getString("Phone_").trim());
                }

                if (headIn.hasValue("Name_")) {
                    cdsTmp.setValue("Name_", headIn.getString("Name_"));
                    cdsTmp.setValue("PYCode_", PyIme.GetShortCode(headIn.getString("Name_")));
                }

                if (headIn.hasValue("Remark_")) {
                    cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
                }

                if (headIn.hasValue("Status_")) {
                    cdsTmp.setValue("Status_", headIn.getString("Status_"));
                }

                if (headIn.hasValue("Level_")) {
                    cdsTmp.setValue("Level_", headIn.getString("Level_"));
                }

                if (headIn.hasValue("DisAcountType_")) {
                    cdsTmp.setValue("DisAcountType_", headIn.getInt("DisAcountType_"));
                }

                if (headIn.hasValue("Discount_")) {
                    cdsTmp.setValue("Discount_", headIn.getString("Discount_"));
                }

                if (headIn.hasValue("Exchange_")) {
                    cdsTmp.setValue("Exchange_", headIn.getString("Exchange_"));
                }

                if (headIn.hasValue("IntegralRate_")) {
                    cdsTmp.setValue("IntegralRate_", headIn.getString("IntegralRate_"));
                }

                if (headIn.hasValue("Default_")) {
                    cdsTmp.setValue("Default_", headIn.getBoolean("Default_"));
                }

                if (headIn.hasValue("Tel1_")) {
                    cdsTmp.setValue("Tel1_", headIn.getString("Tel1_").trim());
                }

                if (headIn.hasValue("WxCode_")) {
                    cdsTmp.setValue("WxCode_", headIn.getString("WxCode_"));
                }

                // Areas that are empty or placeholders are cleared to null, so a caller that
                // leaves them out erases the stored areas. Area5_ and Address_ are replaced even
                // when empty.
                String address = "";
                String area1 = headIn.getString("Area1_").trim();
                if (!"".equals(area1) && !"请选择".equals(area1) && !"(无)".equals(area1)) {
                    cdsTmp.setValue("Area1_", area1);
                    address = address + area1;
                } else {
                    cdsTmp.setValue("Area1_", null);
                }

                String area2 = headIn.getString("Area2_").trim();
                if (!"".equals(area2) && !"请选择".equals(area2) && !"(无)".equals(area2)) {
                    address = address + area2;
                    cdsTmp.setValue("Area2_", area2);
                } else {
                    cdsTmp.setValue("Area2_", null);
                }

                String area3 = headIn.getString("Area3_").trim();
                if (!"".equals(area3) && !"请选择".equals(area3) && !"(无)".equals(area3)) {
                    address = address + area3;
                    cdsTmp.setValue("Area3_", area3);
                } else {
                    cdsTmp.setValue("Area3_", null);
                }

                String area4 = headIn.getString("Area4_").trim();
                if (!"".equals(area4) && !"请选择".equals(area4) && !"(无)".equals(area4)) {
                    address = address + area4;
                    cdsTmp.setValue("Area4_", area4);
                } else {
                    cdsTmp.setValue("Area4_", null);
                }

                String area5 = headIn.getString("Area5_").trim();
                address = address + area5;
                cdsTmp.setValue("Area5_", area5);
                cdsTmp.setValue("Address_", address);
                // Coordinates change only on a successful geocode; otherwise the previous
                // longitude and latitude stay on the record.
                if (!Utils.isEmpty(address)) {
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of(new Object[]{"address_", address}));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            String[] positionArr = position.split(",");
                            cdsTmp.setValue("Longitude_", positionArr[0]);
                            cdsTmp.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }

                if (headIn.hasValue("BirthDay_")) {
                    cdsTmp.setValue("BirthDay_", headIn.getString("BirthDay_"));
                }

                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
                // The saved row, including computed address and audit fields, is echoed back in
                // the dataOut head.
                this.dataOut().head().copyValues(cdsTmp.current());
                return true;
            }
        }
    }

    /**
     * Fetches one card by CardNo_ into the dataOut head, throwing when the number is empty or
     * unknown.
     */
    public boolean DownloadSingle() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        if ("".equals(cardNo)) {
            throw new WorkingException("卡号不允许为空，请确认！");
        } else {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s' ", new Object[]{"vipcard", this.getCorpNo(), Utils.safeString(cardNo)});
            cdsTmp.open();
            if (cdsTmp.eof()) {
                throw new WorkingException("该客户的会员卡资料不存在，请确认！");
            } else {
                this.dataOut().head().copyValues(cdsTmp.current());
                return true;
            }
        }
    }

    /**
     * Clears the points of every card with status 0 or 1 and a nonzero balance: writes a ledger
     * row for minus the balance, then zeroes both counters. Example: Values_ 500 and UseValues_
     * 120 give a row of -380 and leave 0 and 0.
     */
    public boolean clearIntegral() {
        SqlText sqlText = SqlWhere.create(this, VipCardEntity.class).build();
        sqlText.add("and Status_ in(0,1) and Values_-UseValues_<>0");
        EntityMany<VipCardEntity> cdsTmp = EntityMany.open(this, VipCardEntity.class, sqlText);

        // Filtered on UID_ 0 so that it serves as the container for the new ledger rows that
        // appendToDetail adds.
        EntityMany<VipcarddEntity> cdsDetail = EntityMany.open(this, VipcarddEntity.class, (x) -> {
            x.eq("UID_", 0);
        });

        for (VipCardEntity item : cdsTmp) {
            this.appendToDetail(cdsDetail, item.getCode_(), item.getCusCode_(), item.getUseValues_() - item.getValues_());
            item.setUseValues_(0);
            item.setValues_(0);
            // Each card is posted on its own right after its ledger row, so cards handled before a
            // failure keep their reset.
            item.post();
        }

        return true;
    }

    /**
     * Lists every card with the given phone that is not disabled (status 2) and whose customer is
     * SalesMode_ 1. No match gives an empty result, not an error.
     */
    public boolean verifyCard() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsVip = new MysqlQuery(this);
        String verifyPhone = headIn.getString("Phone_");
        DataValidateException.stopRun("调用错误，手机号码不允许为空！", "".equals(verifyPhone));
        cdsVip.add("select * from %s v", new Object[]{"vipcard"});
        cdsVip.add("inner join %s c on v.CorpNo_ = c.CorpNo_ and v.CusCode_ = c.Code_", new Object[]{"cusinfo"});
        cdsVip.add("where v.CorpNo_ = '%s' and v.Phone_ = '%s'", new Object[]{this.getCorpNo(), Utils.safeString(verifyPhone)});
        cdsVip.add("and v.Status_ <> 2 ");
        cdsVip.add("and c.SalesMode_ = 1");
        cdsVip.open();
        this.dataOut().appendDataSet(cdsVip);
        return true;
    }

    /**
     * Builds and posts one ledger entry of type VC with a fixed yearly-clearing remark, a new VC
     * document number and amount 0.
     */
    private void appendToDetail(EntityMany<VipcarddEntity> ds, String cardNo, String cusCode, double value) {
        String remark = "会员卡年度积分清零";
        VipcarddEntity entity = ds.newEntity();
        entity.setCorpNo_(this.getCorpNo());
        entity.setCardNo_(cardNo);
        entity.setCusCode_(cusCode);
        entity.setTBDate_(new FastDate());
        entity.setTB_("VC");
        entity.setTBNo_(BuildTBNo.CreateOfTB(this, TBType.VC));
        entity.setValue_(value);
        entity.setAmount_(0.0D);
        entity.setFinal_(true);
        entity.setRemark_(remark);
        entity.post();
    }

    /**
     * Resolves the corporation's default retail card and its customer into CardNo_ and CusCode_.
     * It uses the saved option if set, else finds a card by the fixed default name, else creates
     * card (and customer if needed); the last two paths also save both options remotely.
     */
    public boolean getDefaultVipCard() throws CusNotFindException, DataValidateException, WorkingException, ServiceExecuteException {
        String cardNo = Application.getBean(BEDefaultVipCard.class).getValue(this);
        MysqlQuery cdsVip;
        if (!"".equals(cardNo.trim())) {
            cdsVip = new MysqlQuery(this);
            cdsVip.add("select * from %s ", new Object[]{"vipcard"});
            cdsVip.add("where CorpNo_ = '%s' and Code_ = '%s' ", new Object[]{this.getCorpNo(), cardNo});
            cdsVip.open();
            DataValidateException.stopRun(String.format("系统默认会员参数 %s 找不到会员信息，无法登记新的单据！", cardNo), cdsVip.eof());
            // A configured card that is disabled (status 2) is rejected rather than replaced.
            DataValidateException.stopRun(String.format("系统默认会员参数 %s 已停用，无法登记新的单据！", cardNo), cdsVip.getInt("Status_") == 2);
            this.dataOut().head().setValue("CardNo_", cardNo).setValue("CusCode_", cdsVip.getString("CusCode_"));
            return true;
        } else {
            String defVipName = "默认零售会员";
            cdsVip = new MysqlQuery(this);
            cdsVip.add("select * from %s ", new Object[]{"vipcard"});
            cdsVip.add("where CorpNo_='%s' and Name_='%s' and Status_ <> 2", new Object[]{this.getCorpNo(), defVipName});
            cdsVip.open();
            BEDefaultCusCode beCus = Application.getBean(BEDefaultCusCode.class);
            BEDefaultVipCard beVip = Application.getBean(BEDefaultVipCard.class);
            ServiceSign svr2;
            if (!cdsVip.eof()) {
                cardNo = cdsVip.getString("Code_");
                // The card option is saved before the customer option; if the second save fails,
                // the first stays saved.
                svr2 = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of(new Object[]{"CorpNo_", this.getCorpNo(), "Code_", beVip.getKey(), "Name_", beVip.getTitle(), "Value_", cardNo}));
                if (svr2.isFail()) {
                    throw new WorkingException(svr2.dataOut().message());
                } else {
                    svr2 = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of(new Object[]{"CorpNo_", this.getCorpNo(), "Code_", beCus.getKey(), "Name_", beCus.getTitle(), "Value_", cdsVip.getString("CusCode_")}));
                    if (svr2.isFail()) {
                        throw new WorkingException(svr2.dataOut().message());
                    } else {
                        this.dataOut().head().setValue("CardNo_", cardNo).setValue("CusCode_", cdsVip.getString("CusCode_"));
                        return true;
                    }
                }
            } else {
                String cusCode = beCus.getValue(this);
                // validateCusCode returns true when the configured customer is empty or not a
                // SalesMode_ 1 customer; only then is the default retail customer looked up or
                // created.
                if (this.validateCusCode(cusCode)) {
                    cusCode = this.getDefaultCusCode();
                }

                // The method's own dataIn head is overwritten with fixed default values and passed
                // to Append on this same instance. Any caller input in that head is lost.
                DataRow headIn = this.dataIn().head();
                headIn.setValue("Phone_", "13900000000");
                headIn.setValue("Name_", defVipName);
                headIn.setValue("Remark_", "系统自动生成");
                headIn.setValue("Status_", 1);
                headIn.setValue("Level_", 0);
                headIn.setValue("DisAcountType_", 0);
                headIn.setValue("Discount_", 1);
                headIn.setValue("Exchange_", 100);
                headIn.setValue("IntegralRate_", 1);
                headIn.setValue("CusCode_", cusCode);
                headIn.setValue("Default_", true);
                // Append returns false when a card with status below 2 already has this fixed
                // phone; that case is turned into an exception carrying Append's message.
                if (!this.Append()) {
                    throw new WorkingException(this.dataOut().message());
                }
                cardNo = this.dataOut().head().getString("Code_");
                this.dataOut().head().setValue("CardNo_", cardNo).setValue("CusCode_", cusCode);
                svr2 = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of(new Object[]{"CorpNo_", this.getCorpNo(), "Code_", beVip.getKey(), "Name_", beVip.getTitle(), "Value_", cardNo}));
                DataValidateException.stopRun(svr2.message(), svr2.isFail());
                svr2 = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of(new Object[]{"CorpNo_", this.getCorpNo(), "Code_", beCus.getKey(), "Name_", beCus.getTitle(), "Value_", cusCode}));
                DataValidateException.stopRun(svr2.message(), svr2.isFail());
                return true;
            }
        }
    }

    /**
     * Returns the code of the enabled customer with the fixed default short name. When there is
     * none, it creates one through a separate TAppCusInfo1 bean filled with SalesMode_ 1 and fixed
     * values, then reads Code_ from that bean's output.
     */
    private String getDefaultCusCode() throws CusNotFindException, DataValidateException, WorkingException, ServiceExecuteException {
        String defCusName = "默认零售客户";
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select * from %s ", new Object[]{"cusinfo"});
        cdsCus.add("where CorpNo_='%s' and Disable_=0", new Object[]{this.getCorpNo()});
        cdsCus.add("and ShortName_='%s'", new Object[]{defCusName});
        cdsCus.open();
        if (!cdsCus.eof()) {
            return cdsCus.getString("Code_");
        } else {
            TAppCusInfo1 app = Application.getBean(this, TAppCusInfo1.class);
            DataRow headIn = app.dataIn().head();
            headIn.setValue("SalesMode_", 1);
            headIn.setValue("OutUPLevel_", 2);
            headIn.setValue("ShortName_", defCusName);
            headIn.setValue("Name_", defCusName);
            headIn.setValue("Mobile_", "00000000000");
            headIn.setValue("Remark_", "系统自动生成");
            headIn.setValue("InitAmount_", 0.0D);
            headIn.setValue("CusViewTop_", true);
            // The result of Append is not checked; an empty Code_ from the output would be
            // returned as is.
            app.Append();
            return app.dataOut().head().getString("Code_");
        }
    }

    /**
     * Returns true when the code cannot be used: empty, or not found among the corporation's
     * SalesMode_ 1 customers. It returns false only for a usable code.
     */
    private boolean validateCusCode(String cusCode) {
        if ("".equals(cusCode)) {
            return true;
        } else {
            BuildQuery bq = new BuildQuery(this);
            bq.byField("CorpNo_", this.getCorpNo());
            bq.byField("SalesMode_", 1);
            bq.byField("Code_", cusCode);
            bq.add("select * from %s ", new Object[]{"cusinfo"});
            return bq.open().eof();
        }
    }

    /**
     * Makes the given card and its customer the corporation defaults, saving the customer option
     * first and then the card option. A card that cannot be found stops with a validation error.
     */
    public boolean setDefaultVipCard() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("调用错误，会员卡号不允许为空！", "".equals(cardNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select CusCode_ from %s where CorpNo_='%s' and Code_='%s'", new Object[]{"vipcard", this.getCorpNo(), Utils.safeString(cardNo)});
        cdsTmp.open();
        DataValidateException.stopRun("会员卡号对应的客户代码不允许为空", cdsTmp.eof());
        String cusCode = cdsTmp.getString("CusCode_");
        BEDefaultCusCode beCus = Application.getBean(BEDefaultCusCode.class);
        BEDefaultVipCard beVip = Application.getBean(BEDefaultVipCard.class);
        ServiceSign svr1 = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of(new Object[]{"CorpNo_", this.getCorpNo(), "Code_", beCus.getKey(), "Name_", beCus.getTitle(), "Value_", cusCode}));
        DataValidateException.stopRun(svr1.message(), svr1.isFail());
        ServiceSign svr2 = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), DataRow.of(new Object[]{"CorpNo_", this.getCorpNo(), "Code_", beVip.getKey(), "Name_", beVip.getTitle(), "Value_", cardNo}));
        DataValidateException.stopRun(svr2.message(), svr2.isFail());
        return true;
    }

    /**
     * Reports the card's current-month closing amount from vipamount with its sign reversed.
     * Example: EndAmount_ -150 gives ARAmount_ 150; no row for this month gives 0.
     */
    public boolean getARAmount() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("会员卡号不允许为空！", "".equals(cardNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and CardNo_='%s' and YM_=%s ", new Object[]{"vipamount", this.getCorpNo(), Utils.safeString(cardNo), (new Datetime()).getYearMonth()});
        cdsTmp.open();
        double total = 0.0D;
        if (!cdsTmp.eof()) {
            total = cdsTmp.getDouble("EndAmount_");
        }

        this.dataOut().head().setValue("ARAmount_", -total);
        return true;
    }

    /**
     * Lists active cards (status other than 2) whose birthday falls between BeginDate_ and
     * EndDate_, comparing only month and day so the birth year never matters. Ranges longer than
     * 10 days are rejected.
     */
    public boolean searchVipBrithday() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        if (!headIn.exists("BeginDate_")) {
            throw new WorkingException("开始日期不允许为空!");
        } else if (!headIn.exists("EndDate_")) {
            throw new WorkingException("结束日期不允许为空!");
        } else {
            Datetime BeginDate = headIn.getFastDate("BeginDate_");
            Datetime EndDate = headIn.getFastDate("EndDate_");
            // The span check is in days. For example 1 March to 11 March gives 10 and passes,
            // while 1 March to 12 March gives 11 and is refused.
            if (EndDate.subtract(Datetime.DateType.Day, BeginDate) > 10) {
                throw new WorkingException("只能查询10天以内的生日信息！");
            } else {
                BuildQuery bq = new BuildQuery(this);
                bq.byField("v.CorpNo_", this.getCorpNo());
                bq.byParam("v.Status_<>2");
                if (headIn.hasValue("SearchText_")) {
                    bq.byLink(new String[]{"v.Code_", "v.Name_", "v.Phone_", "v.CusCode_", "v.Remark_", "v.Tel1_", "v.PYCode_"}, headIn.getString("SearchText_"));
                }

                // a range spanning two months is matched as the tail of the first month plus the head of the second
                if (EndDate.get(Datetime.DateType.Month) != BeginDate.get(Datetime.DateType.Month)) {
                    // Example: BeginDate_ 28 January and EndDate_ 3 February match January days 28
                    // to 31 or February days 1 to 3. Because only month and day are compared, a
                    // range from late December to early January works the same way.
                    bq.byParam(String.format("(month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d) or (month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d)", BeginDate.get(Datetime.DateType.Month), BeginDate.get(Datetime.DateType.Day), BeginDate.toMonthEof().get(Datetime.DateType.Day), EndDate.get(Datetime.DateType.Month), EndDate.toMonthBof().get(Datetime.DateType.Day), EndDate.get(Datetime.DateType.Day)));
                } else {
                    bq.byParam(String.format("month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d", BeginDate.get(Datetime.DateType.Month), BeginDate.get(Datetime.DateType.Day), EndDate.get(Datetime.DateType.Day)));
                }

                bq.add("select v.Code_,v.Phone_,v.Name_,v.DisAcountType_,v.Discount_,v.CusCode_,");
                bq.add("c.ShortName_ as CusName_,v.BirthDay_,(v.Values_-v.UseValues_) as EffectValues_ ");
                bq.add("from %s v ", new Object[]{"vipcard"});
                bq.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_ and c.SalesMode_=1", new Object[]{"cusinfo"});
                bq.setOrderText("order by v.Code_");
                MysqlQuery cdsTmp = bq.open();
                this.dataOut().appendDataSet(cdsTmp);
                return true;
            }
        }
    }

    /**
     * Finds corporation cards with DisAcountType 0 whose points ratio IntegralRate_ divided by
     * Exchange_ is above 0.1. Example: 1 and 100 give 0.01 and are not listed, while 20 and 100
     * give 0.2 and are. The ratio is returned as Rate with the balance added per row.
     */
    public boolean searchExchangeError() {
        DataRow headIn = this.dataIn().head();
        BuildQuery bq = new BuildQuery(this);
        bq.byField("v.CorpNo_", this.getCorpNo());
        bq.byParam("v.IntegralRate_ / v.Exchange_ > 0.1");
        bq.byField("v.Disacounttype_", 0);
        if (headIn.hasValue("SearchText_")) {
            // Search text is matched against both the card name and the customer's full name.
            bq.byLink(new String[]{"v.Name_", "c.Name_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("Status_")) {
            bq.byField("v.Status_", headIn.getInt("Status_"));
        }

        bq.add("select v.Phone_,v.Code_,v.Name_,v.IntegralRate_,v.Exchange_,v.Values_,v.UseValues_,v.Status_,");
        bq.add("(v.IntegralRate_ / v.Exchange_ ) Rate,c.Code_ CusCode_,c.Name_ CusName_");
        bq.add("from %s v", new Object[]{"vipcard"});
        bq.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_", new Object[]{"cusinfo"});
        DataSet dataOut = bq.open();

        while (dataOut.fetch()) {
            dataOut.setValue("EffectValues_", dataOut.getDouble("Values_") - dataOut.getDouble("UseValues_"));
        }

        this.dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * Unlike Download, this variant takes the handle and head as parameters and returns the
     * entity's data set instead of filling dataOut. The DataValidate annotation declares Code_ as
     * required.
     */
    @DataValidate(name = "会员卡号", message = "%不允许为空", value = "Code_")
    public DataSet download(IHandle handle, DataRow headIn) {
        EntityOne<VipCardEntity> one = EntityOne.open(handle, VipCardEntity.class, new String[]{headIn.getString("Code_")});
        return one.dataSet().disableStorage();
    }
}
