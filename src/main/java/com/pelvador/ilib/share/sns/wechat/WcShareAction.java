/*
 * Shares one picture or a text to the WeChat timeline through the handler's IWXAPI.
 * startWithContent stores this action and its callback in the handler before sending, so the later
 * onResp can answer the caller. sendContent picks the first photo or the message, and
 * sendImageOrText builds the WeChat request. The API instance is read from the handler singleton
 * when the action is created.
 */
package com.pelvador.ilib.share.sns.wechat;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvador.ilib.share.sns.SnsManager;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsShareAction;
import com.pelvador.ilib.share.sns.ShareContent;
import com.pelvador.ilib.share.sns.SnsPhoto;
import com.pelvador.ilib.share.sns.ShareStoryContent;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A {@link SnsRequest} for executing share action for Wechat
 *
 */
class WcShareAction extends SnsShareAction {
    private IWXAPI api;

    WcShareAction() {
        api = ((WcHandler) WcHandler.getInstance()).api;
    }

    /** Convert into PNG
     */
    private static byte[] toPngBytes(Bitmap img, boolean recycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (recycle) img.recycle();
        byte[] bytes = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Appends the current time in milliseconds to the type, for example "img" followed by the
     * millisecond count; a null type gives the bare count.
     */
    private String buildTransactionId(String type) {
        return (type == null)
                ? String.valueOf(System.currentTimeMillis())
                : (type + System.currentTimeMillis());
    }

    private void sendImageOrText(Bitmap bitmap, Uri imageUrl, String message) {
        byte[] thumbData;
        WXImageObject img = null;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXMediaMessage msg = null;

        // A URI with no bitmap is decoded into a bitmap first; if that read fails, the exception
        // is printed and the URI's path is used below instead.
        if ((bitmap == null) && (imageUrl != null)) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(SnsManager.context.getContentResolver(), imageUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            img = new WXImageObject(bitmap);
            // The 150 by 150 thumbnail is made before the source bitmap is recycled, and the
            // thumbnail is itself recycled after its PNG bytes are taken.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            bitmap.recycle();

            msg = new WXMediaMessage();
            thumbData = toPngBytes(thumbBmp, true);
            msg.thumbData = thumbData;
        } else if (imageUrl != null) {
            img = new WXImageObject();
            img.setImagePath(imageUrl.getPath());
        }

        String type;
        // An image wins over text: when there is one, the message text is not attached. Text alone
        // is sent as both the text object and the description.
        if (img != null) {
            if (msg == null) msg = new WXMediaMessage();
            msg.mediaObject = img;

            type = "img";
        } else if ((message != null) && !message.isEmpty()) {
            WXTextObject textObject = new WXTextObject(message);

            msg = new WXMediaMessage();
            msg.mediaObject = textObject;
            msg.description = message;

            type = "text";
        } else {
            // nothing to share
            return;
        }

        req.message = msg;
        // Every share targets the timeline scene.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        req.transaction = buildTransactionId(type);
        api.sendReq(req);
    }

    /**
     * send a text or a picture to Wechat
     * @return false when sharing nothing
     */
    private boolean sendContent(ShareStoryContent content) {
        List<SnsPhoto> pictures = content.getPhotos();
        String message = content.getMessage();

        boolean shared = false;
        // Only the first photo is sent. A photo with neither bitmap nor URI still returns true,
        // but falls through to the text or sends nothing.
        if ((pictures != null) && !pictures.isEmpty()) {
            SnsPhoto photo = pictures.get(0);
            sendImageOrText(photo.getBitmap(), photo.getImageUrl(), message);
            shared = true;
        } else if ((message != null) && !message.isEmpty()) {
            sendImageOrText(null, null, message);
            shared = true;
        }

        return shared;
    }

    @Override
    public void startWithContent(ShareContent content, SnsRequest.ResponseCallback callback) {
        WcHandler handler = (WcHandler) WcHandler.getInstance();
        handler.setPendingRequest(this, callback);

        // Content other than ShareStoryContent throws, after this action has already become the
        // handler's pending request.
        if (content instanceof ShareStoryContent) {
            sendContent((ShareStoryContent) content);
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
