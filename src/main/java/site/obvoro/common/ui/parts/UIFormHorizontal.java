package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;

/** A search form of fields side by side; what is submitted is kept in its buffer and read back on the next visit. */
public class UIFormHorizontal extends UIAbstractForm {
    private final MemoryBuffer buffer;

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
        setId("search");
    }

    /** The buffer that keeps what is submitted. */
    public MemoryBuffer getBuffer() {
        return buffer;
    }

    /**
     * Reads each field (a read-only one is filled by its picker) from the request; a posted search keeps what it sent
     * (an unticked box unticked) in the buffer, a visit that posts nothing reads the rest from it. Answers the button
     * pressed, or null.
     */
    public ButtonField readAll() {
        HttpServletRequest request = getRequest();
        boolean submitted = "POST".equals(request.getMethod());
        for (UIComponent child : getComponents()) {
            if (child instanceof AbstractField field) {
                String value = request.getParameter(field.getField());
                if (value == null && !submitted && buffer != null && buffer.hasValue(field.getField())) {
                    value = buffer.getString(field.getField());
                }
                field.readValue(value, submitted);
                if (buffer != null && (value != null || submitted)) {
                    buffer.setValue(field.getField(), field.getString());
                }
            }
        }
        for (UIComponent child : getButtons().getComponents()) {
            if (child instanceof ButtonField button && button.isPressed(request)) {
                return button;
            }
        }
        return null;
    }
}
