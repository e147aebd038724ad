// Stand-in for the Baidu TTS SDK's synthesizer: no speech engine here, speech is timed silence (150 ms per char).
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "speaker";

    private static final long MS_PER_CHAR = 150;

    private static SpeechSynthesizer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechSynthesizerListener listener;
    private int nextUtteranceId = 0;
    private Runnable startTask;
    private Runnable finishTask;
    private boolean started;
    private boolean paused;
    private long remainingMs;
    private long finishAt;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
    }

    public void setAppId(String appId) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    /**
     * The credentials set above are ignored and an empty AuthInfo always comes back, where the
     * real SDK checks them.
     */
    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo();
    }

    public void setParam(String key, String value) {
    }

    public void initTts(TtsMode mode) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * Only onSpeechStart and onSpeechFinish are ever sent, with no audio; the real SDK also
     * reports synthesis through the onSynthesize callbacks.
     */
    public int speak(String text) {
        stop();
        final String utteranceId = String.valueOf(nextUtteranceId++);
        remainingMs = MS_PER_CHAR * (text == null ? 0 : text.length());
        started = false;
        paused = false;
        finishTask = new Runnable() {
            @Override
            public void run() {
                finishTask = null;
                started = false;
                if (listener != null) {
                    listener.onSpeechFinish(utteranceId);
                }
            }
        };
        startTask = new Runnable() {
            @Override
            public void run() {
                startTask = null;
                started = true;
                if (listener != null) {
                    listener.onSpeechStart(utteranceId);
                }
                if (!paused) {
                    scheduleFinish();
                }
            }
        };
        handler.post(startTask);
        return 0;
    }

    public void pause() {
        if (finishTask == null || paused) {
            return;
        }
        paused = true;
        if (started) {
            handler.removeCallbacks(finishTask);
            remainingMs = Math.max(0, finishAt - SystemClock.uptimeMillis());
        }
    }

    public void resume() {
        if (finishTask == null || !paused) {
            return;
        }
        paused = false;
        if (started) {
            scheduleFinish();
        }
    }

    public void stop() {
        if (startTask != null) {
            handler.removeCallbacks(startTask);
            startTask = null;
        }
        if (finishTask != null) {
            handler.removeCallbacks(finishTask);
            finishTask = null;
        }
        started = false;
        paused = false;
    }

    public void release() {
        stop();
    }

    private void scheduleFinish() {
        finishAt = SystemClock.uptimeMillis() + remainingMs;
        handler.postDelayed(finishTask, remainingMs);
    }
}
