/*
 * Chat message model holding a conversation id, an integer type, and text and file fields, with a
 * JSON form that RoomJoiner.sendMessage uses as the packet body.
 */
package com.milatro.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends MilatroObject {
    public String conversationId;
    public int type;
    public String text;
    public String filePath;
    public String thumbnail;
    public String fileUrl;
    public String thumbnailUrl;

    public Message(String conversationId, int type) {
        this.conversationId = conversationId;
        this.type = type;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Writes the inherited random id as localId, then the conversation id, type, text and both
     * URLs; filePath and thumbnail are not included. With org.json, putting a null value removes
     * the key, so an unset text or URL is absent rather than null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("localId", id);
        json.put("convId", conversationId);
        json.put("type", type);
        json.put("text", text);
        json.put("fileUrl", fileUrl);
        json.put("thumbnailUrl", thumbnailUrl);
        return json;
    }
}
