// Stand-in for the Baidu TTS SDK's synthesis mode.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
