// Stand-in for the Baidu TTS SDK's authorization result: a plain object.
package com.baidu.tts.client;

public class AuthInfo {
}
