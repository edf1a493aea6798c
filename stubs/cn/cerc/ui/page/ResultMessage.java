// Stand-in for the summer framework's result of an AJAX call (cn.cerc.ui.page.ResultMessage): result and message.
package cn.cerc.ui.page;

public class ResultMessage {
    private boolean result;
    private String message = "";

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The result as JSON: {"result":..,"message":..}. */
    @Override
    public String toString() {
        return new com.google.gson.Gson().toJson(this);
    }
}
