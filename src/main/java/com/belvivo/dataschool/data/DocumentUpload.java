/*
 * Carries a document's type, its name and its content string, stored as given, and toJson writes
 * them under DocumentType, DocumentName and DocumentByteArray. A null value leaves its key out of
 * the output. A JSONException is printed and the partly filled object is returned.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公文上传数据类
 */
public class DocumentUpload {
    private String documentType;
    private String documentName;
    private String documentBytes;

    public DocumentUpload(String documentType, String documentName, String documentBytes) {
        this.documentType = documentType;
        this.documentName = documentName;
        this.documentBytes = documentBytes;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DocumentType", documentType);
            jsonObject.put("DocumentName", documentName);
            jsonObject.put("DocumentByteArray", documentBytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
