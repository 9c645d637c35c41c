/*
 * Represents one field of a certificate form: its content, a type code, a text value, picture URLs
 * and a list of option values. The JSON constructor reads these keys and makes relative picture
 * URLs absolute with the server from AppHelper.getServer. A caller can bind an input View with
 * setView; getTextValue then reads the current text from a TextView for types "D" and "P" and from
 * an EditText for type "T". toJson builds the outgoing object from that fresh value. The View is
 * not written to a parcel, so an unparcelled copy returns the stored text.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateParam implements Parcelable  {
    private static final String TAG = CertificateListData.class.getSimpleName();

    private String content;
    private String type;
    private String textValue;
    private ArrayList<String> pictureUrls = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();
    /**
     * Optional binding to the form row's layout; while it is null, getTextValue returns the last
     * stored text unchanged.
     */
    private View view = null;

    public CertificateParam() {

    }

    public CertificateParam(Context context, JSONObject jsonObject) {
        content = JsonUtils.getString(jsonObject, "content", "");
        type = JsonUtils.getString(jsonObject, "type", "");
        textValue = JsonUtils.getString(jsonObject, "textValue", "");
        // A missing or empty "picturesUrl" array leaves pictureUrls empty.
        JSONArray pictures = JsonUtils.getJSONArray(jsonObject, "picturesUrl");
        if (null != pictures && pictures.length() > 0) {
            for (int i = 0; i < pictures.length(); i++) {
                // A bad entry is logged and skipped while the loop goes on, so the list can end up
                // shorter than the JSON array.
                try {
                    String pictureUrl = pictures.getString(i);
                    // "img/a.jpg" becomes the server string followed by "img/a.jpg"; values
                    // starting with "http" and empty strings are added as they are.
                    if (!TextUtils.isEmpty(pictureUrl) && !pictureUrl.startsWith("http")) {
                        pictureUrl = AppHelper.getServer(context) + pictureUrl;
                    }
                    pictureUrls.add(pictureUrl);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }
        // The "value" array fills values in order, with the same log-and-skip handling for entries
        // that cannot be read.
        JSONArray valuesJsonArray = JsonUtils.getJSONArray(jsonObject, "value");
        if (null != valuesJsonArray && valuesJsonArray.length() > 0) {
            for (int i = 0; i < valuesJsonArray.length(); i++) {
                try {
                    String value = valuesJsonArray.getString(i);
                    values.add(value);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }
    }

    public String getContent() {
        return content;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<String> getPictureUrls() {
        return pictureUrls;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    // Refreshes the value from the bound input view, if one is set
    public String getTextValue() {
        if (null != view) {
            try {
                // Any other type code leaves textValue as it was. A view lookup or cast that
                // throws lands in the catch block, which logs and returns the previous value.
                if (type.equals("D") || type.equals("P")) {
                    TextView textView = view.findViewById(R.id.value_textView);
                    textValue = textView.getText().toString();
                } else if (type.equals("T")) {
                    EditText editText = view.findViewById(R.id.value_editText);
                    textValue = editText.getText().toString();
                }
            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
            }
        }
        return textValue;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public View getView() {
        return view;
    }

    /**
     * Output holds type, content, the text freshly read from the bound view and the picture URLs;
     * the values list is not included.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("content", content);
            jsonObject.put("textValue", getTextValue());
            JSONArray picturesUrl = new JSONArray();
            if (pictureUrls.size() > 0) {
                for (int i = 0; i < pictureUrls.size(); i++) {
                    // Empty URLs are dropped, so a list of "a.jpg", "" and "b.jpg" yields a
                    // two-element array.
                    if (pictureUrls.get(i).length() > 0)
                        picturesUrl.put(pictureUrls.get(i));
                }
            }
            jsonObject.put("picturesUrl", picturesUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The view field is skipped: only the three strings and the two lists go into the parcel,
        // in the order createFromParcel reads them.
        dest.writeString(type);
        dest.writeString(content);
        dest.writeString(textValue);
        dest.writeStringList(pictureUrls);
        dest.writeStringList(values);
    }

    public static final Creator<CertificateParam> CREATOR = new Creator<CertificateParam>() {
        @Override
        public CertificateParam createFromParcel(Parcel source) {
            CertificateParam certificateParam = new CertificateParam();
            certificateParam.setType(source.readString());
            certificateParam.setContent(source.readString());
            certificateParam.setTextValue(source.readString());
            // Both lists are read into the ArrayLists the new instance already holds, pictures
            // first, then values.
            source.readStringList(certificateParam.getPictureUrls());
            source.readStringList(certificateParam.getValues());
            return certificateParam;
        }

        @Override
        public CertificateParam[] newArray(int size) {
            return new CertificateParam[size];
        }
    };
}
