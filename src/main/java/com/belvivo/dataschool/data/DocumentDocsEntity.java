/*
 * Holds one document record with its creator ids, type, name, storage path and ref id, parsed from
 * a JSON object or rebuilt from a parcel. The getters for the document name and path also write an
 * info log entry on every call, so reading them in a loop produces one log line per call.
 * Parcelling writes the six strings in declaration order, and the Creator restores them through
 * the setters in that same order.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

import org.json.JSONObject;

public class DocumentDocsEntity implements Parcelable {
    private static final String TAG = DocumentDocsEntity.class.getSimpleName();
    private String createUserRefId;
    private String type;
    private String createUserId;
    private String documentName;
    private String documentPath;
    private String refId;

    public DocumentDocsEntity() {

    }

    /**
     * Each key is passed to JsonUtils together with an empty-string fallback value.
     */
    public DocumentDocsEntity(JSONObject jsonObject) {
        createUserRefId = JsonUtils.getString(jsonObject, "CreateUserRefId", "");
        type = JsonUtils.getString(jsonObject, "Type", "");
        createUserId = JsonUtils.getString(jsonObject, "CreateUserId", "");
        documentName = JsonUtils.getString(jsonObject, "DocumentName", "");
        documentPath = JsonUtils.getString(jsonObject, "DocumentPath", "");
        refId = JsonUtils.getString(jsonObject, "RefId", "");
    }

    public String getDocumentName() {
        // Logs with a "DocumentName, " prefix before returning, for example "DocumentName,
        // report.pdf".
        DsLog.logInfo(TAG, "DocumentName, " + documentName);
        return documentName;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getDocumentPath() {
        // Same logging pattern as getDocumentName, with a "getDocumentPath, " prefix.
        DsLog.logInfo(TAG, "getDocumentPath, " + documentPath);
        return documentPath;
    }

    public void setCreateUserRefId(String createUserRefId) {
        this.createUserRefId = createUserRefId;
    }

    public String getRefId() {
        return refId;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getType() {
        return type;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(createUserRefId);
        dest.writeString(type);
        dest.writeString(createUserId);
        dest.writeString(documentName);
        dest.writeString(documentPath);
        dest.writeString(refId);
    }

    public static final Creator<DocumentDocsEntity> CREATOR = new Creator<DocumentDocsEntity>() {
        @Override
        public DocumentDocsEntity createFromParcel(Parcel source) {
            // Reads the six strings back in the order writeToParcel wrote them.
            DocumentDocsEntity documentDocsEntity = new DocumentDocsEntity();
            documentDocsEntity.setCreateUserRefId(source.readString());
            documentDocsEntity.setType(source.readString());
            documentDocsEntity.setCreateUserId(source.readString());
            documentDocsEntity.setDocumentName(source.readString());
            documentDocsEntity.setDocumentPath(source.readString());
            documentDocsEntity.setRefId(source.readString());
            return documentDocsEntity;
        }

        @Override
        public DocumentDocsEntity[] newArray(int size) {
            return new DocumentDocsEntity[size];
        }
    };
}
