/*
 * Holds five position values with defaults, 1.0 for the video and 0 for the companion and three
 * end cards, and renders them as a debug string or as a JSONObject keyed video, companion, ec1,
 * ec2 and last_ec.
 */
package com.vallania.sdk.base.network.bean;

public final class AutoOpenInlineInstallPos {

    public float video = 1.0f;

    public int companion = 0;

    public int endCardOne = 0;

    public int endCardTwo = 0;

    public int lastEndCard = 0;

    @Override
    public String toString() {
        return "AutoOpenInlineInstallPos{" +
                "video=" + video +
                ", companion=" + companion +
                ", ec1=" + endCardOne +
                ", ec2=" + endCardTwo +
                ", lastEc=" + lastEndCard +
                '}';
    }

    /**
     * The keys that AdResponse reads back: video, companion, ec1, ec2, last_ec.
     */
    public org.json.JSONObject toJsonObject() {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            // A non-finite video value makes this put throw; the catch then skips the remaining
            // keys, so an empty object is returned.
            json.put("video", (double) video);
            json.put("companion", companion);
            json.put("ec1", endCardOne);
            json.put("ec2", endCardTwo);
            json.put("last_ec", lastEndCard);
        } catch (org.json.JSONException ignore) {
        }
        return json;
    }
}
