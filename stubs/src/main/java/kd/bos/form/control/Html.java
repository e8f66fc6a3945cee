// Stand-in of the host platform: an HTML panel.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public Html(String key) {
        super(key);
    }

    public void setConent(String content) {
        this.content = content;
    }

    public String getConent() {
        return content;
    }
}
