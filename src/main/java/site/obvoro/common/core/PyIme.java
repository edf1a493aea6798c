/*
 * Builds an uppercase short code with pinyin4j, producing one output character for each input
 * character.
 */
package site.obvoro.common.core;

import net.sourceforge.pinyin4j.PinyinHelper;

/** 拼音输入码 */
public class PyIme {

    /** 每个汉字取拼音首字母（大写），其它字符照写：张三A1 → ZSA1 */
    public static String GetShortCode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // pinyin4j returns null for characters that are not Chinese, so those characters are
            // copied as they are. For a character with several readings, only the initial of the
            // first reading is used.
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : c);
        }
        return sb.toString().toUpperCase();
    }
}
