/*
 * Answers WeChat Work callback messages of each kind by building a text reply through the
 * inherited createMsg helper, addressed with the sender and receiver names passed in. Most
 * handlers echo the received details back, such as the key of a clicked button, a media ID,
 * coordinates or a scanned barcode. Subscribe, view and enter-agent events return null instead of
 * a reply.
 */
package utility.wechat.work.receive;

import java.util.HashMap;

import utility.wechat.work.receive.core.QYWechatMsgRecevier;

/**
 * 企业号消息处理类
 */
public class DefaultQYWechatMsgRecevier extends QYWechatMsgRecevier {

    public static HashMap<String, HashMap<String, Object>> map;

    @Override
    public String switchTextMsg(String Content, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg(Content, FromUserName, ToUserName);
    }

    @Override
    public String switchClickEventMsg(String EventKey, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg("您点击的按钮键值是:" + EventKey, FromUserName, ToUserName);
    }

    @Override
    public String switchImageMsg(String PicUrl, String MediaId, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg("图片地址:" + PicUrl, FromUserName, ToUserName);
    }

    @Override
    public String switchVoiceMsg(String MediaId, String Format, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg("媒体ID:" + MediaId, FromUserName, ToUserName);
    }

    @Override
    public String switchVideoMsg(String MediaId, String ThumbMediaId, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg("媒体ID:" + MediaId, FromUserName, ToUserName);
    }

    @Override
    public String switchShortvideoMsg(String MediaId, String ThumbMediaId, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg("媒体ID:" + MediaId, FromUserName, ToUserName);
    }

    @Override
    public String switchLocationMsg(String Location_X, String Location_Y, String Scale, String Label, String FromUserName, String ToUserName) {
        // Location_X is labelled as latitude and Location_Y as longitude; Scale is left out of the
        // reply.
        return this.createMsg.createTextMsg("纬度：" + Location_X + "\n经度：" + Location_Y + "\n位置描述：" + Label, FromUserName, ToUserName);
    }


    @Override
    public String switchSubscribeEventMsg(String AgentID, String FromUserName, String ToUserName) {
        return null;
    }

    @Override
    public String switchViewEventMsg(String EventKey, String FromUserName, String ToUserName) {
        return null;
    }

    @Override
    public String switchScancode_pushEventMsg(String EventKey, String ScanType, String ScanResult, String FromUserName, String ToUserName) {
        // ScanResult is split at commas. With at least two parts, the first is shown as the
        // barcode format and the second as its content, as in EAN_13,6901234567892; with fewer,
        // the whole result is shown as the content.
        String[] strs = ScanResult.split(",");
        if (strs.length < 2) {
            return this.createMsg.createTextMsg("类型：" + ScanType + "\n条码内容：" + ScanResult, FromUserName, ToUserName);
        }
        return this.createMsg.createTextMsg("类型：" + ScanType + "\n条码格式：" + strs[0] + "\n条码内容：" + strs[1], FromUserName, ToUserName);
    }

    @Override
    public String switchScancode_waitmsgEventMsg(String EventKey, String ScanType, String ScanResult, String FromUserName, String ToUserName) {
        // Only barcode scans are split into format and content; any other scan type echoes the
        // whole result.
        if (ScanType.equals("barcode")) {
            String[] strs = ScanResult.split(",");
            return this.createMsg.createTextMsg("类型：" + ScanType + "\n条码格式：" + strs[0] + "\n条码内容：" + strs[1], FromUserName, ToUserName);
        }
        return this.createMsg.createTextMsg("类型：" + ScanType + "\n条码内容：" + ScanResult, FromUserName, ToUserName);
    }

    @Override
    public String switchEnter_agentEventMsg(String EventKey, String FromUserName, String ToUserName) {
        return null;
    }

    @Override
    public String switchLocationEventMsg(String AgentID, String Latitude, String Longitude, String Precision, String FromUserName, String ToUserName) {
        return this.createMsg.createTextMsg("您当前所处的位置是\n纬度：" + Latitude + "\n经度：" + Longitude, FromUserName, ToUserName);
    }

}
