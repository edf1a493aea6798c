// Stand-in for the summer framework's JSON answer (cn.cerc.mis.core.JsonPage): {"result":..,"message":..}.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

public class JsonPage implements IPage {
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    /** The object written as the whole answer. */
    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("application/json;charset=utf-8");
        form.getResponse().getWriter().print(new Gson().toJson(data != null ? data : items));
        return null;
    }
}
