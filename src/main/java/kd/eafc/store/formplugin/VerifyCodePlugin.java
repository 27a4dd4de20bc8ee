/*
 * Drives a captcha confirmation dialog through a SecondConfirmPluginService built in initialize,
 * before any listener or data event uses it. When data is created, it renders a captcha into
 * imageap and sets the prompt text. Clicks on btnok, btncancel and imageap all go to the service's
 * verifyCodeClick. Each time the img_countdownap countdown ends, a fresh captcha is generated.
 */
package kd.eafc.store.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.store.servicehelper.SecondConfirmPluginService;

public class VerifyCodePlugin extends AbstractFormPlugin implements RowClickEventListener, ClickListener {
    private static final String BTN_OK = "btnok";
    private static final String IMG_COUNTDOWN_AP = "img_countdownap";

    private SecondConfirmPluginService confirmPluginService;

    @Override
    public void initialize() {
        // Created once per plugin instance; every handler below dereferences this field, so it
        // must be set before registration or data events run.
        this.confirmPluginService = new SecondConfirmPluginService(getView(), getModel(), getPageCache());
    }

    // 注册监听
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_OK, "btncancel", "imageap"});
        addImgCountDownListener(IMG_COUNTDOWN_AP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The captcha is drawn into imageap before the prompt text is set, so the dialog opens
        // with both in place.
        confirmPluginService.generatorCaptcha("imageap");
        String text = ResManager.loadKDString("本次操作需要输入验证码，请正确输入【验证码】点击确定完成操作。", "VerifyCodePlugin_0", "eafc-store", new Object[0]);
        confirmPluginService.setConfirmText(text);
    }

    @Override
    public void click(EventObject evt) {
        // All registered click sources share this handler, so the service must tell the ok, cancel
        // and image clicks apart.
        confirmPluginService.verifyCodeClick(evt);
    }


    private void addCountDownListener(final String btnKey, final String countdownap, final String lableap) {
        CountDown countDown = this.getControl(countdownap);
        countDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                getView().setVisible(Boolean.TRUE, new String[]{btnKey});
                getView().setEnable(Boolean.TRUE, new String[]{btnKey});
                getView().setVisible(Boolean.FALSE, new String[]{countdownap});
                getView().setVisible(Boolean.FALSE, new String[]{lableap});
            }
        });
    }


    /**
     * Ties captcha refresh to the countdown: whenever the countdown ends, imageap receives a newly
     * generated captcha.
     */
    private void addImgCountDownListener(final String imgCountdownAp) {
        CountDown countDown = this.getControl(imgCountdownAp);
        countDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                confirmPluginService.generatorCaptcha("imageap");
            }
        });
    }
}
