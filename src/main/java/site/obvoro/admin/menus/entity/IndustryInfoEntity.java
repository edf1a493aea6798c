/*
 * Defines the industry types an account set can belong to; each enum constant carries a fixed
 * string code that getCode returns.
 */
package site.obvoro.admin.menus.entity;

/** 帐套的所属行业 */
public class IndustryInfoEntity {

    public enum IndustryType {
        通用企业("0"), 物流企业普及版("1");

        private final String code;

        IndustryType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
