// Stand-in for the public API server's geocoding service (PApiServices.SvrGeocode.execute, which asks AMap to
// turn an address into coordinates): a plain local look-up in the small table of places below, no network.
// In: head address_ (the address as the callers join it: province, city, district, street ...).
// Out: one row with location_ = "longitude,latitude" (AMap's order, GCJ-02) of the most precise place of the
// table that the address names; no row (with a message) when the address names none of them.
package site.obvoro.papi.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class SvrGeocode extends CustomService {

    /** A place: its province, city and district (empty where the place is of a higher level) and its centre. */
    private record Place(String province, String city, String district, String location) {
        List<String> names() {
            return List.of(province, city, district).stream().filter(name -> !name.isEmpty()).toList();
        }
    }

    /** The places this stand-in knows (their approximate centres); the city is empty for the municipalities. */
    private static final List<Place> PLACES = List.of(
            new Place("北京市", "", "", "116.407526,39.904030"),
            new Place("北京市", "", "东城区", "116.416357,39.928353"),
            new Place("北京市", "", "朝阳区", "116.443205,39.921506"),
            new Place("北京市", "", "海淀区", "116.298262,39.959893"),
            new Place("上海市", "", "", "121.473701,31.230416"),
            new Place("上海市", "", "黄浦区", "121.484443,31.231763"),
            new Place("上海市", "", "浦东新区", "121.544346,31.221461"),
            new Place("广东省", "", "", "113.266531,23.132191"),
            new Place("广东省", "广州市", "", "113.264385,23.129112"),
            new Place("广东省", "广州市", "天河区", "113.361597,23.124817"),
            new Place("广东省", "广州市", "越秀区", "113.266835,23.128883"),
            new Place("广东省", "深圳市", "", "114.057868,22.543099"),
            new Place("广东省", "深圳市", "南山区", "113.930478,22.533191"),
            new Place("广东省", "深圳市", "福田区", "114.055036,22.521541"),
            new Place("浙江省", "", "", "120.152792,30.267447"),
            new Place("浙江省", "杭州市", "", "120.155070,30.274084"),
            new Place("浙江省", "杭州市", "西湖区", "120.130203,30.259324"),
            new Place("江苏省", "", "", "118.763232,32.061707"),
            new Place("江苏省", "南京市", "", "118.796877,32.060255"),
            new Place("江苏省", "南京市", "玄武区", "118.797757,32.048498"),
            new Place("江苏省", "苏州市", "", "120.585315,31.298886"),
            new Place("江苏省", "苏州市", "姑苏区", "120.617369,31.335965"),
            new Place("福建省", "", "", "119.296494,26.074508"),
            new Place("福建省", "福州市", "", "119.296494,26.074508"),
            new Place("福建省", "福州市", "鼓楼区", "119.303917,26.081983"),
            new Place("福建省", "厦门市", "", "118.089425,24.479833"),
            new Place("福建省", "厦门市", "思明区", "118.082649,24.445484"),
            new Place("四川省", "", "", "104.075931,30.651652"),
            new Place("四川省", "成都市", "", "104.066541,30.572269"),
            new Place("四川省", "成都市", "武侯区", "104.043390,30.641982"));

    /** 地址转经纬度：头 address_；答一行 location_（经度,纬度），查不到时不答行 */
    public boolean execute() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String address = headIn.getString("address_").trim();
        DataValidateException.stopRun("地址不允许为空！", address.isEmpty());

        Place found = null;
        for (Place place : PLACES) {
            if (names(address, place) && (found == null || place.names().size() > found.names().size()))
                found = place;
        }
        if (found == null) {
            this.dataOut().setMessage(String.format("查不到地址【%s】的经纬度", address));
            return true;
        }
        this.dataOut().append();
        this.dataOut().setValue("location_", found.location());
        return true;
    }

    /** Whether the address holds the place's names, each after the one above it. */
    private static boolean names(String address, Place place) {
        int from = 0;
        for (String name : place.names()) {
            int at = address.indexOf(name, from);
            if (at < 0)
                return false;
            from = at + name.length();
        }
        return true;
    }
}
