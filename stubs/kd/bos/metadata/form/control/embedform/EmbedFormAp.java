/* Stand-in for the host platform: a form embedded in another form, with the parameters it is shown with. */
package kd.bos.metadata.form.control.embedform;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;

public class EmbedFormAp extends ControlAp {

    private final EmbedFormShowParam showParam;

    public EmbedFormAp(JSONObject item) {
        super(item.getString("key"));
        this.showParam = new EmbedFormShowParam(item.getString("refEntity"), item.getString("modelType"), item.getString("rightJoinField"));
    }

    public EmbedFormShowParam getShowParam() { return showParam; }
}
