package site.obvoro.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 零售客户资料：与客户资料同表（cusinfo），零售客户为 SalesMode_=1 */
@Component
@Scope("prototype")
public class TAppCusInfo1 extends TAppCusInfo {
}
