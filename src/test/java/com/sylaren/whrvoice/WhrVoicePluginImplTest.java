/*
 * Drives the WhrVoice plugin through App against the speech SDK stubs and Robolectric's
 * TextToSpeech shadow, checking both direct results and the callback URLs the plugin loads. Each
 * test gets a new App. The stub understanders answer on their own threads, so awaitUrl waits for
 * those callbacks.
 */
package com.sylaren.whrvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.TextUnderstanderListener;
import com.sylaren.whrsmart.App;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class WhrVoicePluginImplTest {
    private final App app = new App();

    @Test
    public void initAndInitTtsSucceed() throws Exception {
        assertEquals("OK \"success\"", app.exec("WhrVoice", "init").next());
        assertEquals("OK \"OK\"", app.exec("WhrVoice", "init_tts").next());
    }

    @Test
    public void textUnderstanderSendsTheResultToJavaScript() throws Exception {
        assertEquals("OK \"success\"", app.exec("WhrVoice", "text_understander", "打开洗衣机").next());
        assertEquals("javascript:cordova.plugins.WhrVoice.text_understander_callback(true,\"{\\\"rc\\\":0,\\\"text\\\":\\\"打开洗衣机\\\"}\");",
                app.awaitUrl("text_understander_callback"));
        String empty = app.exec("WhrVoice", "text_understander", "").next();
        // The empty text gives an error that carries a nonzero numeric code, whatever its value.
        assertTrue(empty, empty.matches("ERROR \"语义理解失败,错误码:[1-9][0-9]*\""));
    }

    @Test
    public void textUnderstanderErrorReachesJavaScript() throws Exception {
        // getPlugin creates the plugin if it doesn't exist yet, so it is in place before its
        // listener is read.
        app.plugin("WhrVoice");
        Field listener = WhrTextUnderstand.class.getDeclaredField("mTextUnderstanderListener");
        listener.setAccessible(true);
        // the service's answer to a text request is an error
        ((TextUnderstanderListener) listener.get(WhrTextUnderstand.getInstance())).onError(new SpeechError(10118, "no semantic"));
        // The URL carries false and a fixed message, not the SpeechError's own description.
        assertEquals("javascript:cordova.plugins.WhrVoice.text_understander_callback(false,'识别结果不正确');",
                app.awaitUrl("text_understander_callback"));
    }

    @Test
    public void startUnderstanderListensUntilStopped() throws Exception {
        // start_understander toggles: the first call starts listening and the second stops it,
        // each with its own message.
        assertEquals("OK \"开始录音\"", app.exec("WhrVoice", "start_understander").next());
        assertNotNull(app.awaitUrl("voice_understander_callback(true,\"开始说话\");"));
        assertEquals("OK \"停止录音\"", app.exec("WhrVoice", "start_understander").next());
        assertNotNull(app.awaitUrl("voice_understander_callback(true,\"结束说话\");"));
    }

    @Test
    public void understanderStopSendsEndAndResultAndCancelEnds() throws Exception {
        app.exec("WhrVoice", "start_understander");
        assertEquals("OK \"停止语义理解\"", app.exec("WhrVoice", "understander_stop").next());
        assertNotNull(app.awaitUrl("voice_understander_callback(true,\"结束说话\");"));
        // The stub echoes the language and accent set on it, so zh_cn and mandarin are the values
        // the plugin set.
        assertNotNull(app.awaitUrl("voice_understander_callback(true,\"{\\\"rc\\\":0,\\\"language\\\":\\\"zh_cn\\\",\\\"accent\\\":\\\"mandarin\\\"}\");"));
        app.exec("WhrVoice", "start_understander");
        // After cancel the understander no longer counts as listening, so the next
        // start_understander starts again rather than stopping.
        assertEquals("OK \"取消语义理解\"", app.exec("WhrVoice", "understander_cancel").next());
        assertEquals("OK \"开始录音\"", app.exec("WhrVoice", "start_understander").next());
    }

    @Test
    public void startItsSpeaksTheText() throws Exception {
        app.exec("WhrVoice", "start_its", "你好");
        // The shadow records the text that the last TextToSpeech instance was asked to speak.
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void destroyReleasesBothUnderstanders() throws Exception {
        app.exec("WhrVoice", "destroy");
        // After destroy, both the text understander and the voice understander answer with an
        // error.
        assertTrue(app.exec("WhrVoice", "text_understander", "打开洗衣机").next().startsWith("ERROR"));
        assertTrue(app.exec("WhrVoice", "start_understander").next().startsWith("ERROR"));
    }
}
