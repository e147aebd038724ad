/*
 * Builds the settings page, which offers an upgrade check, about and feedback entries, a text-size
 * shortcut, a desktop float entry, a reward video button that extends ad-free time, and extra link
 * items fetched from the server. initView wires every view and starts two asynchronous paths: the
 * reward video flow, which stores a watch count and start time in SPUtil and shows the remaining
 * ad-free time, and the settings link request, which inflates one row per enabled item. APK rows
 * pass through a download state kept in the companion object, so it outlives this activity
 * instance. A background thread updates that state while the UI thread reads it.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.IRewardVideoCallback
import com.elmemex.ad.manager.TT_AD
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.bean.ad.AD
import com.elmemex.base.bean.ad.TypeBean
import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.setting.SettingLinkConfig
import com.elmemex.weather.setting.SettingLinkService
import com.elmemex.weather.ui.AbstractHomeActivity
import com.tencent.bugly.beta.Beta
import com.umeng.analytics.MobclickAgent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_setting.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class SettingActivity : BaseActivity(), View.OnClickListener {
    /**
     * Kept in the companion, so it lasts for the whole process and is shared by every
     * SettingActivity. Reopening the page while a download runs still sees downloading. It is
     * written from the download thread and read from click handlers on the UI thread.
     */
    companion object {
        var fileState = FileState.notDownloaded
        var file: File? = null
    }

    enum class FileState {
        notDownloaded, downloading, downloadComplete
    }

    /**
     * All downloaded APKs go under an apk folder in the external cache directory, and
     * startDownload creates it on first use.
     */
    internal val dir by lazy { File(externalCacheDir, "apk") }

    override fun getLayoutId(): Int = R.layout.activity_setting

    /**
     * Relative weights for picking the reward video source. Both start at 1, an even split, until
     * refreshSeeAdVideoButton replaces them from the stored config.
     */
    private var gdtProportion = 1
    private var ttProportion = 1
    private val gdt = GDT_AD()
    private val tt = TT_AD()
    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        actionBar1.setLeftIcon(R.drawable.ic_back_24dp) { finish() }
        actionBar1.setCenterText(R.string.setting)

        rl_mine_update.setOnClickListener(this)
        rl_about_us.setOnClickListener(this)
        rl_mine_feedback.setOnClickListener(this)
        // Sets a static flag on the home activity and closes this page. The home screen then
        // presents the text size option itself.
        textSizeSetting.setOnClickListener {
            AbstractHomeActivity.showTextSizeSet = true
            finish()
        }
        floatViewSetting.setOnClickListener { startActivity(Intent(this@SettingActivity, DesktopZSActivity::class.java)) }
        // Both ad objects get this activity before the reward button can be tapped.
        gdt.setActivity(this)
        tt.setActivity(this)
        setSettingLinkItem()
        refreshSeeAdVideoButton()
        noAd.setOnClickListener {
            MobclickAgent.onEvent(this, "setting_see_video_click")
            loadVideoToast = Toast.makeText(this@SettingActivity, "加载广告中...", Toast.LENGTH_SHORT)
            loadVideoToast?.show()
            // nextInt(n) returns 0 to n-1. With gdtProportion 3 and ttProportion 1, the values 0,
            // 1 and 2 pick gdt and 3 picks tt, a 3 in 4 share.
            if (kotlin.random.Random.nextInt(gdtProportion + ttProportion) < gdtProportion)
                gdt.showRewardVideoAD(iRewardVideoCallback)
            else
                tt.showRewardVideoAd(iRewardVideoCallback)
        }
        // The key "setting_page" is also the SPUtil key that refreshSeeAdVideoButton reads, so
        // banner and reward settings come from the same stored config.
        AdController.Builder(this, "setting_page").setContainer(frameLayout).setBannerContainer(bannerAd).create().show()
    }

    override fun onClick(view: View?) {
        // Compares by reference against the synthetic view properties. Any other view does
        // nothing.
        when (view) {
            rl_mine_update -> Beta.checkUpgrade()
            rl_about_us -> startActivity(Intent(this, AboutActivity::class.java))
            rl_mine_feedback -> FeedbackAPI.openFeedbackActivity()
        }
    }

    private var loadVideoToast: Toast? = null
    /**
     * Shared by both ad sources. The loading toast shown on tap is dismissed once a video is
     * cached.
     */
    private val iRewardVideoCallback = object : IRewardVideoCallback {

        override fun onRewardVerify(isValid: Boolean, rewardCount: Int, rewardName: String?) {
            // The count grows while the current ad-free window lasts. If the window for the new
            // count has run out since the stored start time, the count resets to 1 with a fresh
            // start time. Otherwise the count goes up and the start time is kept, so
            // getNoAdTime(count) is measured from the first watch.
            val count = SPUtil.getInstance().getInt("see_video_count_key", 0) + 1
            if (System.currentTimeMillis() - SPUtil.getInstance().getLong("see_video_time_key", 0L) > AdController.getNoAdTime(count)) {
                SPUtil.getInstance().putInt("see_video_count_key", 1)
                SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis())
                toast("恭喜获得免广告时长 ${AdController.getNoAdTimeTip(1)}")
            } else {
                SPUtil.getInstance().putInt("see_video_count_key", count)
                toast("恭喜获得免广告时长 ${AdController.getNoAdTimeTip(count)}")
            }
            // Ads are hidden right away, and the page label is recomputed from the values just
            // stored.
            AdController.hideAd()
            refreshHaveNoAdTime()
        }

        override fun onLoadVideoCached() {
            loadVideoToast?.cancel()
        }

        override fun onVideoComplete() {

        }

        override fun onVideoError() {
            Log.e(SettingActivity.javaClass.simpleName, "播放失败")
        }
    }

    /**
     * Parses the stored "setting_page" JSON. The button shows only when incentive_video exists
     * with status true. ad_origin and ad_percent are parallel "_"-separated lists, such as
     * "toutiao_gdt" with "30_70", giving ttProportion 30 and gdtProportion 70.
     */
    private fun refreshSeeAdVideoButton() {
        var canShow = false
        SPUtil.getInstance().getString("setting_page")?.let { s ->
            GsonUtils.parseObject(s, TypeBean::class.java)
                    ?.incentive_video?.let {
                        if (it.status) {
                            val origins = it.ad_origin.split("_")
                            val percents = it.ad_percent.split("_")
                            // When the lists differ in length, no weights change, but the button
                            // still shows with its earlier weights.
                            if (origins.size == percents.size) {
                                for (index in origins.indices) {
                                    when {
                                        origins[index] == AD.AdOrigin.toutiao.name -> {
                                            // A percent that is not a number keeps that source's
                                            // previous weight.
                                            try {
                                                ttProportion = percents[index].toInt()
                                            } catch (e: Exception) {
                                            }
                                        }
                                        origins[index] == AD.AdOrigin.gdt.name -> {
                                            try {
                                                gdtProportion = percents[index].toInt()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                }
                            }
                            canShow = true
                        }
                    }
        }
        if (canShow) {
            noAd.visibility = View.VISIBLE
            refreshHaveNoAdTime()
        } else {
            noAd.visibility = View.GONE
        }
    }

    private fun refreshHaveNoAdTime() {
        // Remaining time equals the window for the stored count, plus the start time, minus now.
        // For example, 5,400,000 ms left gives 1 hour and 30 minutes.
        val noAdTimeLong = AdController.getNoAdTime(SPUtil.getInstance().getInt("see_video_count_key", 0))+
                SPUtil.getInstance().getLong("see_video_time_key", 0L) -
                System.currentTimeMillis()
        // When no time remains, the label is left unchanged.
        if (noAdTimeLong > 0) {
            val hour = noAdTimeLong / (60 * 60 * 1000)
            val minute = noAdTimeLong % (60 * 60 * 1000) / (60 * 1000)
            this.noAdTime?.text = getString(R.string.haveNoAdTime, hour.toInt(), minute.toInt())
        }
    }

    // Disposed when the page is destroyed, so a late answer adds nothing to a closed page.
    private var settingLink: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops the link request so its callback doesn't add rows to a destroyed page.
        settingLink?.dispose()
    }

    private fun setSettingLinkItem() {
        // Sends package name, channel and version name to the settings link service. The request
        // runs on the io scheduler, and its result is delivered on the main thread because views
        // are inflated and added there.
        settingLink = HttpUtils.setServiceForADConfig(SettingLinkService::class.java)
                .getSettingConfig(packageName, BaseConstant.channel, packageManager.getPackageInfo(packageName, 0).versionName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: SettingLinkConfig? ->
                    val list = t?.data
                    // A null response or an empty list adds no rows.
                    if (list.isNullOrEmpty()) return@subscribe
                    list.forEach { item ->
                        if (item.status) {
                            // Inflates without attaching so rootView supplies layout params. The
                            // row is added once it is fully set up.
                            val view = LayoutInflater.from(this).inflate(R.layout.item_setting_activity, this.rootView, false)
                            val imageView: ImageView = view.findViewById(R.id.otherItemIcon)
                            val describe: TextView = view.findViewById(R.id.describe)
                            describe.text = item.name
                            Glide.with(this).load(item.imageUrl).into(imageView)
                            view.findViewById<View>(R.id.otherItem).setOnClickListener {
                                when (item.linkType) {
                                    SettingLinkConfig.LinkType.APK -> {
                                        MobclickAgent.onEvent(this, "setting_apk_click")
                                        // notDownloaded asks first, downloading only shows a
                                        // toast, and downloadComplete tries to open the saved
                                        // file. If the file is missing or won't open, the dialog
                                        // appears again.
                                        when (fileState) {
                                            FileState.notDownloaded -> {
                                                showDownloadDialog(item)
                                            }
                                            FileState.downloading -> {
                                                Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show()
                                            }
                                            FileState.downloadComplete -> {
                                                if (file == null) showDownloadDialog(item)
                                                else try {
                                                    toAppOpenApkFile(file!!)
                                                } catch (e: Exception) {
                                                    showDownloadDialog(item)
                                                }
                                            }
                                        }
                                    }
                                    SettingLinkConfig.LinkType.BMW -> item.openBmw(this)
                                    SettingLinkConfig.LinkType.miniprogram -> {
                                        MobclickAgent.onEvent(this, "setting_mini_progress_click")
                                        item.openMiniProgram()
                                    }
                                }
                            }
                            this.rootView.addView(view)
                        }
                    }
                }, {
                    it.printStackTrace()
                })

    }

    /**
     * Resets the state before asking, so choosing no leaves it at notDownloaded and the next tap
     * asks again. Choosing yes marks the state downloading before the thread starts, so repeated
     * taps only show the toast.
     */
    internal fun showDownloadDialog(settingItem: SettingLinkConfig.SettingItem) {
        //弹出下载对话框
        fileState = FileState.notDownloaded
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.downloadApkAsk, settingItem.name))
                .setNegativeButton(R.string.no) { _, _ -> }
                .setPositiveButton(R.string.yes) { _, _ ->
                    fileState = FileState.downloading
                    startDownload(settingItem)
                }
                .show()
    }

    /**
     * The network and file work runs on a plain thread. Every outcome goes back to the UI thread
     * for toasts and the installer, and every failure path returns the state to notDownloaded.
     */
    private fun startDownload(settingItem: SettingLinkConfig.SettingItem) {
        Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show()
        Thread {
            (URL(settingItem.url).openConnection() as? HttpURLConnection)?.run {
                readTimeout = 5000
                connectTimeout = 5000
                setRequestProperty("Charset", "UTF-8")
                requestMethod = "GET"
                // An unreachable host throws here; it counts as a failed reply.
                if ((try { responseCode } catch (e: IOException) { -1 }) == HttpURLConnection.HTTP_OK) {
                    // Creates the apk folder on first download.
                    if (!dir.exists()) dir.mkdirs()
                    // The saved file takes its name from the last path segment of the URL, so two
                    // items whose URLs end the same share one file.
                    val appName = settingItem.url.split("/").let {
                        if (it.isNotEmpty()) it.last() else "download.apk"
                    }
                    var fileOutputStream: FileOutputStream? = null
                    var inputStream: InputStream? = null
                    try {
                        val appFile = File(dir, appName)
                        // The shared file reference is set before any bytes are written.
                        file = appFile
                        fileOutputStream = FileOutputStream(appFile)
                        inputStream = this.inputStream
                        // Reads the whole response body into memory, then writes it in one call.
                        fileOutputStream.write(inputStream.readBytes())
                        // Opens the installer on the UI thread. The state becomes downloadComplete
                        // only after that attempt, and if opening throws, the download dialog is
                        // shown instead.
                        runOnUiThread {
                            file?.let {
                                try {
                                    toAppOpenApkFile(it)
                                } catch (e: Exception) {
                                    showDownloadDialog(settingItem)
                                }
                            }
                            fileState = FileState.downloadComplete
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        fileState = FileState.notDownloaded
                        runOnUiThread {
                            Toast.makeText(this@SettingActivity, "下载失败", Toast.LENGTH_SHORT).show()
                        }
                    } finally {
                        inputStream?.close()
                        fileOutputStream?.close()
                    }
                } else {
                    fileState = FileState.notDownloaded
                    runOnUiThread {
                        Toast.makeText(this@SettingActivity, "下载失败", Toast.LENGTH_SHORT).show()
                    }
                }
                // Releases the connection after both the success and failure branches.
                disconnect()
            } ?: run {
                // not an HTTP connection
                fileState = FileState.notDownloaded
                runOnUiThread {
                    Toast.makeText(this@SettingActivity, "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException for a file outside its configured
     * paths. Callers catch this and show the download dialog again.
     */
    internal fun toAppOpenApkFile(file: File) {
        //跳转系统安装页面
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority must match a FileProvider that the app declares under packageName plus
        // ".fileprovider".
        val packageUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        // The installer opens the content URI through this temporary read grant, since it cannot
        // read the cache path directly.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(packageUri, "application/vnd.android.package-archive")
        startActivity(intent)
    }
}
