package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIUrl;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.option.IObjOption;
import site.obvoro.common.csm.queue.QueueSyncCus;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {


    public IPage syncToCSM() throws WorkingException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo", "客户档案管理");
        header.setPageTitle("同步客户至云仓");
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        // 获取目标CorpNo_
        String csmCorpNo = getRequest().getParameter("csmCorpNo");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            List<String> codeList = new ArrayList<>();
            if (cusCodes != null && cusCodes.length > 0) {
                for (String codes : cusCodes) {
                    String[] code = codes.split("=");
                    codeList.add(code[0]);
                }
            }

            // 获取要同步的客户信息
            SqlQuery dataCus = EntityMany.open(this, CusInfoEntity.class, where -> {
                if (!codeList.isEmpty()) {
                    where.in("Code_", codeList);
                }
                // 排除[生产客户]
                where.neq("ShortName_", "生产客户");
                if ("131001".equals(getCorpNo())) {
                    where.eq("RegCode_", getCorpNo());
                }
            }).isEmptyThrow(() -> {
                return new WorkingException("未查询到客户信息");
            }).dataSet();
            dataCus.setReadonly(false);
            // 设置CorpNo_
            dataCus.head().setValue("CorpNo_", getCorpNo());
            // 按每包10条客户数据分批发送到同步队列
            DataSet syncDS = new DataSet();

            while (dataCus.fetch()) {
                syncDS.append().copyRecord(dataCus.current(), new String[0]);
                syncDS.setValue("SalesName_", UserList.getName(dataCus.getString("SalesCode_")));
                // 设置每个包的数据量
                if (syncDS.size() < 10 && dataCus.recNo() != dataCus.size()) {
                    continue;
                }


                // 给目标客户服务发送队列信息
                syncDS.head().setValue("CorpNo_",getCorpNo());
                Application.getBean(QueueSyncCus.class).pushByType(this, csmCorpNo, syncDS, null);
                syncDS.clear();
            }

            buff.setValue("msg", "同步队列发送成功！");

            return new RedirectPage(this, "TFrmCusInfo");
        }
    }

    // 绑定客户和登录账号

    public IPage bindCusUser() {
        UICustomPage page = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            String code = page.getValue(buff, "code");
            String mobile = page.getValue(buff, "mobile");
            if (Utils.isEmpty(mobile)) {
                buff.setValue("msg", "客户手机号不能为空");
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }

            ServiceSign svr = AdminServices.TAppUserInfo.getUserInfoByMobile.callRemote(new CenterToken(this), DataRow.of("Mobile_", mobile));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }

            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                buff.setValue("msg", String.format("%s 客户手机号还没有创建用户，请联系管理员创建再绑定", mobile));
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }

            String userCode = dataOut.getString("Code_");
            ServiceSign svr2 = FplCommonServices.SvrOwnerInfo.updateCusCode.callLocal(this, DataRow.of("cus_code_", code, "owner_user_code_", userCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", String.format("客户成功绑定到用户 %s", userCode));
            }

            return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
        }
    }

    /* 客户参数设置
     */
    public IPage ownerDetail() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        String objCode = getRequest().getParameter("objCode");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify?code=" + objCode, "客户资料");
        header.setPageTitle("客户参数设置");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.ownerDetail")) {
            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(this,
                    DataRow.of("obj_code_", objCode, "obj_option_", 0));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid).setAlign("center");
            AbstractField name = new StringField(grid, "参数描述", "name_", 30);
            AbstractField valueField = new StringField(grid, "当前状态", "value_", 10).setAlign("center");
            valueField.setShortName("");
            valueField.createText((row, html) -> {
                String value = row.getString("value_");
                String beanName = row.getString("code_");
                if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                    beanName = row.getString("code_").substring(0, 1).toLowerCase()
                            + row.getString("code_").substring(1);
                }
                IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
                html.println(cusOption.getFieldName(value));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("设置");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.ownerModify");
                url.putParam("obj_code_", objCode);
                url.putParam("code_", record.getString("code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera);
                grid.addLine().addItem(name, valueField).setTable(true);
            }
        }
        return jspPage;
    }

    /* 修改客户参数
     */
    public IPage ownerModify() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.ownerModify")) {
            String objCode = jspPage.getValue(buff, "obj_code_");
            String code = jspPage.getValue(buff, "code_");
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.ownerDetail?objCode=" + objCode, "客户参数设置");
            header.setPageTitle("设置");

            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(
                    this, DataRow.of("obj_code_", objCode, "code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            if (svr.dataOut().eof()) {
                return jspPage.setMessage(String.format("参数 %s 不存在", code));
            }
            DataRow current = svr.dataOut().current();
            UIFormVertical form = jspPage.createForm();
            form.setRecord(current);
            form.setId("form");
            form.setAction("TFrmCusInfo.ownerModify");
            form.setCssClass("ownerModify");
            String beanName = code;
            if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                beanName = code.substring(0, 1).toLowerCase() + code.substring(1);
            }

            new StringField(form, "对象代码", "obj_code_").setHidden(true);
            new StringField(form, "参数代码", "code_").setHidden(true);
            IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
            cusOption.setField(form);

            jspPage.getFooter().addButton("保存",
                    String.format("javascript:submitForm('%s','ownerModify')", form.getId()));

            String sumbit = form.readAll();
            if (!Utils.isEmpty(sumbit)) {
                ServiceSign modify = FinanceServices.SvrObjOption.ownerModify.callLocal(this, form.current());
                if (modify.isFail()) {
                    buff.setValue("msg", modify.message());
                } else {
                    buff.setValue("msg", "修改成功");
                }
                return new RedirectPage(this, new UIUrl().setSite("TFrmCusInfo.ownerModify")
                        .putParam("objCode", objCode).putParam("code", code).getHref());
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return jspPage;
            }
        }
        return jspPage;
    }

}
