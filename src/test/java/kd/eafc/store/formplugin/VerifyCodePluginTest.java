/*
 * Opens the eafc_verifycode_confirm dialog modally with a pkValue parameter, reads the code it
 * drew from the page cache under "captcha", and clicks btnok with various inputs. An accepted code
 * shows success, closes the dialog and returns the pk to the parent through a closed callback.
 * Every refusal shows exactly one error, keeps the dialog open and sends no callback. The
 * timestamp cached under "captcha_time" governs expiry. An image click or the end of the countdown
 * replaces the cached code.
 */
package kd.eafc.store.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import standin.Host;

/** O4: the captcha dialog a notice opens before it sends (VerifyCodePlugin, SecondConfirmPluginService). */
class VerifyCodePluginTest {
    /** Opens the dialog as MessageNoticeFormPlugin does, with the notice's pk. */
    private static IFormView open(Object pkValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_verifycode_confirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("pkValue", pkValue);
        return Host.open(parameter);
    }

    /** The code the image shows. */
    private static String code(IFormView dialog) {
        return dialog.getPageCache().get("captcha");
    }

    private static void assertRefused(IFormView dialog, String message) {
        Host.click(dialog, "btnok");
        assertEquals(Collections.singletonList(message), Host.messages(dialog, "error"));
        // Both checks together show that a refusal neither closes the dialog nor tells the notice
        // to send.
        assertFalse(Host.isClosed(dialog));
        assertTrue(Host.closedCallBacks(dialog.getParentView()).isEmpty());
    }

    @Test
    void theRightCodeReturnsThePkAndCloses() {
        // The pk is beyond int range, so the return-data check shows the long comes back
        // unchanged.
        IFormView dialog = open(3_000_000_000_777L);
        assertEquals("本次操作需要输入验证码，请正确输入【验证码】点击确定完成操作。", ((Label) dialog.getControl("confirmtext")).getText());

        // A lower-cased copy is accepted, so the comparison ignores case.
        Host.setValue(dialog, "imagecode", code(dialog).toLowerCase());
        Host.click(dialog, "btnok");

        assertEquals(Collections.singletonList("发送成功。"), Host.messages(dialog, "success"));
        assertTrue(Host.isClosed(dialog));
        assertEquals(3_000_000_000_777L, Host.closedCallBacks(dialog.getParentView()).get(0).getReturnData());
    }

    @Test
    void anEmptyCodeIsAskedFor() {
        assertRefused(open(1L), "请输入图形验证码。");
    }

    @Test
    void aWrongCodeIsRefused() {
        IFormView dialog = open(1L);
        Host.setValue(dialog, "imagecode", code(dialog) + "X");
        assertRefused(dialog, "输入图形验证码错误，请重新输入。");
    }

    @Test
    void aCodeOlderThanSixtySecondsHasExpired() {
        IFormView dialog = open(1L);
        Host.setValue(dialog, "imagecode", code(dialog));
        // Moves the cached draw time back 60.5 seconds, just past the sixty-second limit, so even
        // the right code is refused as expired.
        dialog.getPageCache().put("captcha_time", String.valueOf(System.currentTimeMillis() - 60_500L));
        assertRefused(dialog, "图形验证码超时，请刷新后重新输入。");
    }

    @Test
    void anImageClickOrTheCountdownEndDrawsANewCode() {
        IFormView dialog = open(1L);
        String first = code(dialog);

        Host.click(dialog, "imageap");
        String second = code(dialog);
        assertNotEquals(first, second);

        Host.endCountdown(dialog, "img_countdownap");
        assertNotEquals(second, code(dialog));

        // After two redraws the first code no longer matches and is refused as wrong, not as
        // expired.
        Host.setValue(dialog, "imagecode", first);
        assertRefused(dialog, "输入图形验证码错误，请重新输入。");
    }
}
