// Stand-in for the WeChat SDK: the message a share sends (its media object, title, description, thumbnail).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** What the message carries: an image or a web page. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
