/*
 * Reads side-by-side form fields from the current request. When given a MemoryBuffer, it stores
 * each value it reads there and falls back to the stored value on later non-POST visits that lack
 * the parameter, so the last query comes back.
 */
package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;

/** 栏位并排的查询表单；所提交的值保存于其缓存，下次访问时读回 */
public class UIFormHorizontal extends UIAbstractForm {
    /**
     * May be null; then values come only from the request and nothing is stored.
     */
    private final MemoryBuffer buffer;

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
        setId("search");
    }

    /** 保存所提交值的缓存 */
    public MemoryBuffer getBuffer() {
        return buffer;
    }

    /**
     * 从请求中读取每个栏位（只读栏位由其选择窗口填入）；提交的查询将所送出的值（未勾选的勾选框即为未勾选）保存于
     * 缓存，未提交任何值的访问从缓存中读取其余的值。返回所按下的按钮，或 null。
     */
    public ButtonField readAll() {
        HttpServletRequest request = getRequest();
        boolean submitted = "POST".equals(request.getMethod());
        for (UIComponent child : getComponents()) {
            if (child instanceof AbstractField field) {
                String value = request.getParameter(field.getField());
                // Falls back to the buffer only on a non-POST request whose parameter is absent.
                if (value == null && !submitted && buffer != null && buffer.hasValue(field.getField())) {
                    value = buffer.getString(field.getField());
                }
                field.readValue(value, submitted);
                // On POST the read result is saved even when the parameter is null, as with an
                // unchecked checkbox, so the stored value is overwritten; on other requests only a
                // value actually found is saved back.
                if (buffer != null && (value != null || submitted)) {
                    buffer.setValue(field.getField(), field.getString());
                }
            }
        }
        for (UIComponent child : getButtons().getComponents()) {
            // The first pressed button in the button bar is returned.
            if (child instanceof ButtonField button && button.isPressed(request)) {
                return button;
            }
        }
        return null;
    }
}
