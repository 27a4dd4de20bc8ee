/*
 * Drives a confirmation dialog guarded by an image captcha. generatorCaptcha makes a code, shows
 * its picture in an image control and stores the code and its creation time in the page cache.
 * verifyCodeClick either makes a new code or, on the OK button, checks the typed code against that
 * cache. When the check passes, it returns the pkValue custom parameter to the parent view and
 * closes the dialog. The page cache is the only state linking generation and checking, so a check
 * can pass only after a generation within the last 60 seconds. setConfirmText fills the dialog's
 * label.
 */
package kd.eafc.store.servicehelper;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.param.utils.CaptchaGeneratorUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SecondConfirmPluginService {
    private static final Log LOG = LogFactory.getLog(SecondConfirmPluginService.class);
    private static final String BTN_OK = "btnok";
    private static final String IMG_COUNTDOWN_AP = "img_countdownap";
    private static final int IMG_CODE_TIMEOUT = 60;

    /**
     * The page cache carries the keys "captcha" and "captcha_time" from generatorCaptcha to
     * checkImgCode, so both must work on the same cache instance for a check to pass.
     */
    private final IFormView formView;
    private final IDataModel dataModel;
    private final IPageCache pageCache;

    public SecondConfirmPluginService(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    /**
     * 点击按钮
     *
     * @param evt 事件
     */
    public void verifyCodeClick(EventObject evt) {
        // The key of the control that raised the event picks the action; any key other than
        // imageap and btnok is ignored.
        String key = ((Control) evt.getSource()).getKey();
        if ("imageap".equals(key)) {
            // 生成图形验证码
            generatorCaptcha("imageap");
        } else if (BTN_OK.equals(key)) {
            // 校验图形验证码
            if (this.checkImgCode()) {
                // The pkValue is sent only after the captcha passes, and the data is returned and
                // the notice shown before the view is closed.
                Object pkValue = formView.getFormShowParameter().getShowParameter().getCustomParam("pkValue");
                // 返回数据
                formView.returnDataToParent(pkValue);
                formView.showSuccessNotification("发送成功。");
                formView.close();
            }
        }
    }

    /**
     * 校验图形验证码
     *
     * @return true-验证通过，false-验证不通过
     */
    private boolean checkImgCode() {
        Object imageCode = dataModel.getValue("imagecode");
        if (null == imageCode || "".equals(imageCode)) {
            formView.showErrorNotification("请输入图形验证码。");
            return false;
        }

        //图形验证码过期校验
        // With no code stored yet (its generation failed), the code counts as expired.
        long captchaTime = pageCache.get("captcha_time") == null ? 0L : Long.parseLong(pageCache.get("captcha_time"));
        // The age is in milliseconds. A code made at time t and checked at t+61000 has age 61000,
        // above 60000, so it is rejected. An age of exactly 60000 still passes.
        long captchaAge = System.currentTimeMillis() - captchaTime;
        if (60000L < captchaAge) {
            formView.showErrorNotification("图形验证码超时，请刷新后重新输入。");
            return false;
        }
        // The comparison ignores letter case, so typed input that matches the stored code in any
        // mix of cases passes.
        if (!pageCache.get("captcha").equalsIgnoreCase((String) imageCode)) {
            formView.showErrorNotification("输入图形验证码错误，请重新输入。");
            return false;
        }
        return true;
    }

    /**
     * 倒计时
     *
     * @param countdownap countdownap
     * @param msgTimeout  msgTimeout
     */
    private void countDown(String countdownap, int msgTimeout) {
        CountDown countDown = (CountDown) this.formView.getControl(countdownap);
        // The countdown is set to one less than the timeout passed in, so 59 for IMG_CODE_TIMEOUT
        // of 60.
        countDown.setDuration(msgTimeout - 1);
    }

    /**
     * 生成图形验证码
     *
     * @param key key
     */
    public void generatorCaptcha(String key) {
        try {
            Map<String, Object> map = CaptchaGeneratorUtils.generatorCaptcha();
            // A null or empty result leaves the image, the cache and the countdown unchanged, so
            // any earlier code stays in force until its own timeout.
            if (!ObjectUtils.isEmpty(map)) {
                Image image = (Image) formView.getControl(key);
                image.setUrl(map.get("content").toString());
                pageCache.put("captcha", map.get("verifycode").toString());
                // The time is stored as decimal text, which checkImgCode reads back with
                // Long.parseLong.
                pageCache.put("captcha_time", System.currentTimeMillis() + "");
                // 倒计时
                countDown(IMG_COUNTDOWN_AP, IMG_CODE_TIMEOUT);
                // 倒计时控件隐藏
                formView.setVisible(Boolean.FALSE, IMG_COUNTDOWN_AP);
            }
        } catch (IOException e) {
            // An IOException is only logged; the user gets no notification and the cache keeps any
            // previous code.
            LOG.error("验证码生成失败。", e);
        }
    }

    /**
     * 设置确认文本
     *
     * @param text 文本
     */
    public void setConfirmText(String text) {
        Label confirmText = (Label) formView.getControl("confirmtext");
        confirmText.setText(text);
    }
}
