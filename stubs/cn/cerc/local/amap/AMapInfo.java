// Stand-in for the AMap (高德地图) point of the map services: a place on the map with what its marker shows.
package cn.cerc.local.amap;

public class AMapInfo {
    private String longitude;
    private String latitude;
    private String code;
    private String address;
    private String contact;
    private String mobile;
    private String name;

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }
}
