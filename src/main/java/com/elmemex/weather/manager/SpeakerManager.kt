/*
 * Wraps one online SpeechSynthesizer that reads text aloud and drives an optional frame animation
 * on an ImageView. Construction sets credentials, authenticates and initializes the engine, then
 * attaches a listener. speak acts as a pause/resume toggle for the text already playing and
 * otherwise restarts with the new text. The listener callbacks and pause, resume and stop share
 * two flags, isSpeaker and isResume, which decide which branch speak takes.
 */
package com.elmemex.weather.manager

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import com.baidu.tts.client.SpeechError
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode
import com.elmemex.base.BaseConstant
import com.elmemex.weather.utils.Constant
import kotlin.LazyThreadSafetyMode

class SpeakerManager private constructor(){

    private val speaker : SpeechSynthesizer = SpeechSynthesizer.getInstance()

    /**
     * Last text handed to the engine; speak compares against it to spot repeated calls for the
     * same text.
     */
    private var speakerText = ""

    private var animation : AnimationDrawable? = null

    /**
     * True from onSpeechStart until finish, error or stop; isResume is also false while paused.
     */
    private var isSpeaker = false

    private var isResume = false

    init {
        speaker.setContext(BaseConstant.application)
        speaker.setAppId(Constant.TTS_APP_ID)
        speaker.setApiKey(Constant.TTS_APP_KEY,Constant.TTS_SECRET_KEY)
        speaker.auth(TtsMode.ONLINE) //鉴权
        // Engine configuration runs before initTts, and the listener is attached only after
        // initialization.
        speaker.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0")
        speaker.initTts(TtsMode.ONLINE)
        setSpeechListener()
    }

    private fun setSpeechListener(){
        speaker.setSpeechSynthesizerListener(object : SpeechSynthesizerListener{
            override fun onSpeechStart(utteranceId: String?) {
                // Setting both flags makes a later speak with the same text pause instead of
                // restarting.
                isResume = true
                isSpeaker = isResume
                animation?.start()
            }

            override fun onSynthesizeStart(utteranceId: String?) {

            }

            override fun onSynthesizeDataArrived(utteranceId: String?, audioData: ByteArray?, progress: Int) {
            }

            override fun onSynthesizeFinish(utteranceId: String?) {
            }

            override fun onSpeechFinish(utteranceId: String?) {
                // Frame 0 is selected before stopping so the image returns to its first frame.
                animation?.selectDrawable(0)
                animation?.stop()
                isResume = false
                isSpeaker = isResume
            }

            override fun onSpeechProgressChanged(utteranceId: String?, progress: Int) {
            }

            override fun onError(utteranceId: String?, error: SpeechError?) {
                animation?.selectDrawable(0)
                animation?.stop()
                isResume = false
                isSpeaker = isResume
            }

        })
    }

    fun speak(text : String,imageView: ImageView? = null){
        // For example, speak("A") starts A; after onSpeechStart fires, speak("A") pauses and a
        // third call resumes. A call before onSpeechStart, or one with other text, takes the else
        // branch and restarts.
        if (text == speakerText && isSpeaker) {
            if (isResume) {
                pause()
            } else {
                resume()
            }
        } else {
            stop()
            if (imageView != null){
                // as? leaves animation null when the drawable is not an AnimationDrawable; passing
                // no ImageView keeps the previous animation, which stop has just reset.
                animation = imageView.drawable as? AnimationDrawable
            }
            speaker.speak(text)
            speakerText = text
        }
    }

    fun pause(){
        animation?.stop()
        isResume = false
        speaker.pause()
    }

    fun resume(){
        animation?.start()
        isResume = true
        speaker.resume()
    }

    /**
     * Clears both flags so the next speak takes the restart branch.
     */
    fun stop(){
        animation?.selectDrawable(0)
        animation?.stop()
        isResume = false
        isSpeaker = isResume
        speaker.stop()
    }

    /**
     * Frees only the engine; the animation reference and flags are left as they are.
     */
    fun release(){
        speaker.release()
    }

    companion object {
        val instance: SpeakerManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SpeakerManager() }
    }

}
