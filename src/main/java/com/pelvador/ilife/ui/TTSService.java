/*
 * Runs a bound and started Android service that speaks workout feedback, resource strings and
 * incoming push notifications through a main TextToSpeech engine and a US-English fallback engine.
 * onCreate builds both engines through resetEngines, loads the audio-feedback preference, and
 * registers a phone-event detector, a push receiver and a network receiver. onInit then picks the
 * main engine's language, sets ready and locale, and notifies the registered SpeechListeners. The
 * public speak methods resolve text through getFormattedString, which returns an empty string
 * until locale is set, and pass it to speakStrings, speakTextNow or speakResourceNow. The shared
 * flags voiceEnabled, inCall, listening and ready gate spoken output, and a speak failure inside
 * speakStrings recreates both engines.
 */
package com.pelvador.ilife.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.util.CommonUtils;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.receiver.PhoneEventDetecter;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.workout.WorkoutPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 该类主要用于处理有关文本转语音的功能。
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener, StreetViewReceiver.StreetViewListener {

    // region 属性/成员变量
    /// <summary>
    /// 服务类名称
    /// </summary>
    private static final String TAG = TTSService.class.getSimpleName();
    /// <summary>
    /// 是否重新初始化
    /// </summary>
    private boolean reinitPending = false;
    /// <summary>
    /// 服务的本地绑定器
    /// </summary>
    private final IBinder binder = new LocalBinder();
    /// <summary>
    /// TTS引擎
    /// </summary>
    private TextToSpeech engine = null;
    /// <summary>
    /// 备用TTS引擎
    /// </summary>
    private TextToSpeech fallbackEngine = null;
    /// <summary>
    /// 是否已经准备就绪
    /// </summary>
    private boolean ready = false;
    /// <summary>
    /// 是否支持语言区域
    /// </summary>
    private boolean localeSupported = false;
    /// <summary>
    /// 是否启用音频反馈
    /// </summary>
    private boolean voiceEnabled = false;
    /// <summary>
    /// 是否正在监听
    /// </summary>
    private boolean listening = false;
    /// <summary>
    /// 指定语言区域
    /// </summary>
    private Locale locale = null;
    /// <summary>
    /// 是否通话中
    /// </summary>
    private boolean inCall;
    /// <summary>
    /// 检测通话事件的监听
    /// </summary>
    private PhoneEventDetecter.EventListener phoneListener;
    /// <summary>
    /// 用于检测通话事件的类
    /// </summary>
    private PhoneEventDetecter phoneDetector;
    /// <summary>
    /// 接收推送消息，用于朗读通知
    /// </summary>
    private PushReceiver phoneReceiver;
    /// <summary>
    /// 监听网络并在网络发生变化时进行更新
    /// </summary>
    private StreetViewReceiver networkReceiver;
    /// <summary>
    /// 服务创建时网络是否已连接
    /// </summary>
    private boolean ttsEnabled;
    /// <summary>
    /// 用于保存我们的个人资料设置
    /// </summary>
    private FitnessPalsSettings settings;
    /// <summary>
    /// 保存监听文本转语音引擎的初始化。
    /// </summary>
    private ArrayList<SpeechListener> listeners = null;
    // endregion

    // region 方法

    /**
     * 朗读队列
     * @param strings 要朗读的文本字符串
     * @param pause 朗读间隔
     */
    private void speakQueue(ArrayList<String> strings, int pause) {
        // Always uses the main engine and never picks the fallback, so item text in any script
        // goes to the engine whose language onInit chose.
        speakStrings(strings, pause, false);
    }

    /**
     * 朗读文本字符串
     * @param strings 要朗读的文本字符串
     * @param pause 朗读间隔
     * @param smartEngine 是否根据文本选择引擎
     */
    private void speakStrings(ArrayList<String> strings, int pause, boolean smartEngine) {
        // Copies the list into an array first. Each string is then queued with QUEUE_ADD and
        // followed by pause milliseconds of silence, so two strings with pause 500 play as text,
        // 500 ms gap, text, 500 ms gap. No readiness or voiceEnabled check is made here; that
        // gating is done by the callers speakItems and the push listener.
        int count = strings.size();
        String[] ss = new String[count];

        for (int i = 0; i < strings.size(); i++) {
            ss[i] = strings.get(i);
        }

        for (int i = 0; i < count; i++) {
            try {
                TextToSpeech eng;
                // With smartEngine set, pickEngine may send a string made only of basic-Latin
                // characters to the US-English fallback engine.
                if (smartEngine) {
                    eng = pickEngine(ss[i]);
                } else {
                    eng = engine;
                }

                // When the R.string.English_LCIDString resource equals "hr", the rate is forced to
                // 0.5 for every string; otherwise the normal 1.0 rate is used.
                String cn = getString(R.string.English_LCIDString);
                if (TextUtils.equals(cn, "hr")) {
                    // SetSpeedWhenForInstalleHrVoiceEngine
                    eng.setSpeechRate(0.5f);
                } else {
                    eng.setSpeechRate(1f);
                }

                // No utterance id is passed, so these utterances carry none for the progress
                // listener. A result of -1 (TextToSpeech.ERROR) drops the remaining strings and
                // recreates both engines, which also clears ready until the new main engine's
                // onInit runs.
                int res = eng.speak(ss[i], TextToSpeech.QUEUE_ADD, null);
                if (res == -1) {
                    resetEngines();
                    break;
                }

                res = eng.playSilence(pause, TextToSpeech.QUEUE_ADD, null);
                if (res == -1) {
                    resetEngines();
                    break;
                }
            } catch (Exception ignored) {
                // Any exception thrown while speaking is handled like an error return: the loop
                // ends and both engines are rebuilt.
                resetEngines();
                break;
            }
        }

    }

    /**
     * 根据资源ID和速率朗读文本
     * @param resid 要朗读的文本的资源ID
     * @param rate 速率
     * @param queue 是否队列中插队
     */
    private void speakResourceAt(int resid, float rate, boolean queue) {
        // Resource speech never asks for language detection, so it always goes to the main engine.
        speakResourceNow(resid, rate, queue, false);
    }

    /**
     * 根据资源ID和速率即时朗读文本
     * @param resid 要朗读的文本的资源ID
     * @param rate 速率
     * @param queue 是否队列中插队
     * @param autoDetectLanguage 是否自动检测语言
     */
    private void speakResourceNow(int resid, float rate, boolean queue, boolean autoDetectLanguage) {
        // Nothing is spoken before onInit has marked the main engine ready, or while a call is in
        // progress.
        if (!isSpeakerReady() || inCall) {
            return;
        }
        // getFormattedString returns an empty string while locale is still null, so the method
        // returns early before any engine language has been set.
        String txt = getFormattedString(resid, null);
        if (txt.isEmpty()) {
            return;
        }

        try {
            TextToSpeech eng = engine;
            // autoDetectLanguage switches to pickEngine's choice; every caller shown passes false.
            if (autoDetectLanguage) {
                eng = pickEngine(txt);
            }

            String cn = getString(R.string.English_LCIDString);
            // This is the same "hr" override as in speakStrings: the caller's rate is ignored and
            // 0.5 is used instead.
            if (TextUtils.equals(cn, "hr")) {
                // SetSpeedWhenForInstalleHrVoiceEngine
                eng.setSpeechRate(0.5f);
            } else {
                eng.setSpeechRate(rate);
            }

            HashMap<String, String> params = new HashMap<String, String>();
            // The resource id, as a decimal string, becomes the utterance id, so a listener's
            // onUtteranceFinished learns which prompt ended.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(resid));
            // A true queue flag selects QUEUE_FLUSH, which interrupts current speech; false
            // appends with QUEUE_ADD. Exceptions are swallowed here without rebuilding the
            // engines, unlike in speakStrings.
            eng.speak(txt, queue ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        } catch (Exception ignored) {

        }

    }

    /**
     * 根据文本和速率即时朗读文本
     * @param txt 要朗读的文本
     * @param rate 速率
     * @param queue 是否队列中插队
     * @param autoDetectLanguage 是否自动检测语言
     * @param resid 文本的资源ID
     */
    private void speakTextNow(String txt, float rate, boolean queue, boolean autoDetectLanguage, int resid) {
        // Mirrors speakResourceNow but speaks text supplied by the caller. resid is used only as
        // the utterance id, so callers can pass any number they want reported back to listeners.
        if (!isSpeakerReady() || inCall) {
            return;
        }
        // txt must be non-null; an empty string is ignored without speaking.
        if (txt.isEmpty()) {
            return;
        }

        try {
            TextToSpeech eng = engine;
            if (autoDetectLanguage) {
                eng = pickEngine(txt);
            }

            String cn = getString(R.string.English_LCIDString);
            if (TextUtils.equals(cn, "hr")) {
                // SetSpeedWhenForInstalleHrVoiceEngine
                eng.setSpeechRate(0.5f);
            } else {
                eng.setSpeechRate(rate);
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(resid));
            eng.speak(txt, queue ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        } catch (Exception ignored) {

        }

    }

    /**
     * 取消注册电话接收器
     */

    private void unregisterPhoneReceiver() {
        // Nulling the field after unregistering makes later calls do nothing. The receiver was
        // registered on the service context, so it is unregistered there too.
        if (phoneReceiver != null) {
            unregisterReceiver(phoneReceiver);
            phoneReceiver = null;
        }
    }


    /**
     * 取消注册网络接收器
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            // registerNetworkReceiver registers this receiver on the application context, so it
            // has to be unregistered through that same context.
            getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * 重置引擎 - 朗读出错时调用此方法重新创建引擎。
     */
    private void resetEngines() {
        // Stops and shuts down any existing engines before new ones are created, so a rebuild
        // after an error releases the old engine connections.
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
        if (fallbackEngine != null) {
            fallbackEngine.stop();
            fallbackEngine.shutdown();
        }
        // Clearing ready and localeSupported keeps gated speech blocked until onInit of the new
        // main engine sets them again.
        ready = false;
        localeSupported = false;
        // The main engine reports back to this service's onInit.
        engine = new TextToSpeech(this, this);

        // The fallback engine has its own init listener and is fixed to US English. If init fails,
        // or the language is missing or unsupported, the field is set to null, and pickEngine then
        // keeps using the main engine.
        fallbackEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int res;
                    // The availability of English US is queried, but the language is set to English US either way
                    fallbackEngine.isLanguageAvailable(Locale.US);
                    try {
                        res = fallbackEngine.setLanguage(Locale.US);
                    } catch (Exception ex) {
                        // An exception from setLanguage is mapped to -2 (LANG_NOT_SUPPORTED), so
                        // it takes the branch that discards the fallback.
                        res = -2;
                    }

                    if (res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED) {
                        // Good to go
                    } else {
                        fallbackEngine = null;
                    }
                } else {
                    fallbackEngine = null;
                }
            }
        });
    }

    /**
     * 根据文本选择引擎
     * @param txt 文本
     * @return TTS引擎
     */
    private TextToSpeech pickEngine(String txt) {
        // The fallback is returned only when the whole text is basic Latin and a fallback exists.
        // Any other text, for example text containing Chinese characters, stays on the main
        // engine.
        TextToSpeech eng = engine;

        if (isBasicLatin(txt)) {
            // Only do fallback for basic Latin
            if (fallbackEngine != null) {
                eng = fallbackEngine;
            }
        }
        return eng;
    }

    /**
     * 是否全部为基本拉丁字符
     * @param word 文本
     * @return 返回字符串是否全部为基本拉丁字符
     */
    private boolean isBasicLatin(String word) {
        // Scans the characters and stops at the first one outside the Basic Latin block: "Run 5
        // km" gives true, while "Olá" gives false at 'á'. An empty string has no characters and
        // returns true.
        boolean isBasicLatin = true;
        char[] chars=word.toCharArray();

        for(char c : chars){
            if(Character.UnicodeBlock.of(c)!=Character.UnicodeBlock.BASIC_LATIN){
                isBasicLatin=false;
                break;
            }
            else{
                isBasicLatin=true;
            }
        }
        return isBasicLatin;
    }

    /**
     * 是否启用语音
     * @return 返回是否启用语音
     */
    private boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    /**
     * 检查扬声器是否准备就绪（语音引擎是否可用）
     * Checks if engine is ready (i.e. if speech engine is available). */
    private boolean isSpeakerReady() {
        // Speech needs both an engine reference and the ready flag that onInit sets on success.
        return engine != null && ready;
    }
    // endregion

    // region 静态方法

    /**
     * 打开TTS设置界面
     * @param context 活动的上下文
     */
    public static void openTtsSettings(Context context) {
        // Opens the system TTS settings screen by its action name. FLAG_ACTIVITY_NEW_TASK lets a
        // context that is not an activity start it, and any failure, such as no matching activity,
        // is swallowed.
        try {

            Intent checkTtsIntent = new Intent();
            checkTtsIntent.setAction("com.android.settings.TTS_SETTINGS");
            checkTtsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(checkTtsIntent);

        } catch (Exception ex) {

        }
    }
    // endregion

    /// <summary>
    /// 新建TTSService的新实例。
    /// </summary>
    public TTSService() {

        // The listener list exists from construction, before onCreate, so addListener and the
        // callbacks can use it at any time.
        listeners = new ArrayList<SpeechListener>();

    }

    // region TTSService局部类
    /// <summary>
    /// 语音项
    /// </summary>
    public static class SpeechItem {
        /// <summary>
        /// 获取或设置语音项ResId
        /// </summary>
        public int resId;
        /// <summary>
        /// 获取或设置语音参数
        /// </summary>
        public ArrayList<Object> args = new ArrayList<Object>();
    }

    /// <summary>
    /// 服务的本地绑定器类
    /// Defines our local binder class */
    public class LocalBinder extends Binder {
        /**
         * 获取此实例
         * Returns an instance of this */
        public TTSService getService() {
            // Each time a client obtains the service, the audio-feedback preference is reloaded
            // into voiceEnabled, so a changed workout preference takes effect on the next
            // getService call.
            WorkoutPreferences settingsWorkout = WorkoutPreferences.load(getBaseContext());
            voiceEnabled = settingsWorkout.audioFeedback;
            return TTSService.this;
        }
    }
    // endregion

    // region IBinder
    /// <summary>
    /// 实现语音引擎初始化监听器，调用已初始化的侦听器
    /// Implements speech synthesis engine initialisation listener - calls initialization listeners when initialized */
    public interface SpeechListener {

        /**
         * 语音引擎初始化完成时调用。
         * Called when the speech engine has been initialized */
        abstract void onReady(boolean success);

        /**
         * 当文本到语音到达一个语音的终点时被调用。
         * Called when text to speech reaches the end of an utterance */
        abstract void onUtteranceFinished(String utteranceId, boolean error);

    }

    /// <summary>
    /// 当我们调用服务的onBind()方法时会返回LocalBinder，这样我们的实例可以访问服务
    /// </summary>
    /// <param name="intent">绑定这个服务时调用的意图</param>
    /// <returns>IBinder</returns>
    /// // When we call onBind() for the service this returns the LocalBinder - so that
    /// // our instance can access methods on the service
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder instance; clients call getService on it to reach
        // this object directly.
        return binder;
    }
    /// <summary>
    /// 创建服务时调用
    /// </summary>
    /// Called when the service is first created */
    @Override
    public void onCreate() {
        // Both engines are created first; onInit arrives later through the callback and sets
        // ready.
        resetEngines();

        WorkoutPreferences settingsWorkout = WorkoutPreferences.load(getBaseContext());
        voiceEnabled = settingsWorkout.audioFeedback;

        // Only phone events of category 1 are handled. Event code 0 marks a call as active and
        // stops both engines at once, codes 2 and 3 clear inCall, and any other code leaves it
        // unchanged.
        phoneListener = new PhoneEventDetecter.EventListener() {

            @Override
            public void onEvent(PhoneEventDetecter.Event event) {
                if (event.category != 1) {
                    return;
                }
                switch (event.event) {
                    case 0:
                        // Disable input stream
                        inCall = true;
                        if (engine != null) {
                            engine.stop();
                        }
                        if (fallbackEngine != null) {
                            fallbackEngine.stop();
                        }
                        break;
                    case 2:
                    case 3:
                        // Re-enable input stream
                        inCall = false;
                        break;
                    default:
                        return;
                }
            }
        };
        // The detector is started here and stopped in onDestroy.
        phoneDetector = new PhoneEventDetecter(this, phoneListener);
        phoneDetector.start();

        settings = FitnessPalsSettings.load(getApplicationContext());
        registerPhoneReceiver();

        // Connectivity at creation time is captured once in ttsEnabled; onStreetViewUpdate acts
        // only when the service started with a network.
        ttsEnabled = CommonUtils.isNetworkConnected(getApplicationContext());
        registerNetworkReceiver();

        super.onCreate();

    }

    /// <summary>
    /// 服务销毁时调用
    /// </summary>
    /// Called when the service is destroyed */
    @Override
    public void onDestroy() {
        // Stops and shuts down both engines so queued speech ends and their connections are
        // released.
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
        if (fallbackEngine != null) {
            fallbackEngine.stop();
            fallbackEngine.shutdown();
        }

        if (phoneDetector != null) {
            phoneDetector.stop();
        }

        // Both unregister helpers null their fields, so neither receiver is unregistered twice.
        unregisterPhoneReceiver();
        unregisterNetworkReceiver();

        // Once the list is emptied, an init or utterance callback that arrives after destruction
        // finds no one to notify.
        while (listeners.size() > 0) {
            listeners.remove(0);
        }

        super.onDestroy();

    }

    /// <summary>
    /// 这是用于文本转语音。
    /// </summary>
    /// <param name="status">服务处理状态</param>
    /// This is used for text to speech.
    @Override
    public void onInit(int status) {
        // check for successful instantiation
        if (status == TextToSpeech.SUCCESS) {

            // setup stuff
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {

                }

                // Utterance errors are passed to every non-null listener with error set to true.
                // Each listener call has its own try block, so one failing listener does not stop
                // the others.
                @Override
                public void onError(String utteranceId) {
                    try {
                        for (int i = 0; i < listeners.size(); i++) {
                            SpeechListener listener = listeners.get(i);
                            if (listener == null) {
                                continue;
                            }

                            try {
                                listener.onUtteranceFinished(utteranceId, true);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }

                // Successful completion is reported with error set to false, using the utterance
                // id set in speakResourceNow or speakTextNow.
                @Override
                public void onDone(String utteranceId) {
                    for (int i = 0; i < listeners.size(); i++) {
                        SpeechListener listener = listeners.get(i);
                        if (listener == null) {
                            continue;
                        }

                        try {
                            listener.onUtteranceFinished(utteranceId, false);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });

            // The device's default locale is tried first and counts as usable only for
            // LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE. For example, a
            // default of fr_FR that returns LANG_MISSING_DATA makes the engine use Locale.US
            // instead.
            int chk = engine.isLanguageAvailable(Locale.getDefault());
            // handled in case of any error caused by language package; falls back to US English
            int res;
            if (chk == TextToSpeech.LANG_AVAILABLE || chk == TextToSpeech.LANG_COUNTRY_AVAILABLE || chk == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                try {
                    res = engine.setLanguage(Locale.getDefault());
                    // localeSupported becomes true whenever setLanguage for the default locale
                    // returns without throwing, whatever its result. getFormattedString then uses
                    // the localized resources instead of forcing English.
                    localeSupported = true;
                } catch (Exception ignored) {
                    try {
                        res = engine.setLanguage(Locale.US);
                    } catch (Exception ex) {
                        res = TextToSpeech.LANG_NOT_SUPPORTED;
                    }
                }
            } else {
                try {
                    res = engine.setLanguage(Locale.US);
                } catch (Exception ex) {
                    res = TextToSpeech.LANG_NOT_SUPPORTED;
                }
            }

            // A missing-data or unsupported result leaves the service not ready, so every gated
            // speak call stays silent. Otherwise the engine's actual language is stored in locale,
            // which getFormattedString needs before it produces any text.
            if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                ready = false;
            } else {
                ready = true;
                locale = engine.getLanguage();
            }

        } else {
            // Error - not ready, will not go any further
            ready = false;

        }

        // Listeners are told the outcome on every init, including the ones after resetEngines or a
        // network change, so onReady can fire more than once for the same listener.
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                SpeechListener listener = listeners.get(i);
                if (listener == null) {
                    continue;
                }

                try {
                    listener.onReady(ready);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /// <summary>
    /// 跟在startService()方法后被调用
    /// </summary>
    /// <param name="intent">意图</param>
    /// <param name="flags">进程管理器提供的其他数据</param>
    /// <param name="startId"></param>
    /// <returns>System.Int32</returns>
    /// Called after a startService() method call */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }
    /// <summary>
    /// 获取引用TTS初始化的boolean变量
    /// </summary>
    /// <returns>获取引用TTS初始化的boolean变量</returns>
    /// Returns a boolean variable referencing TTS initialization */
    public boolean isInitialized() {
        return ready;
    }
    /// <summary>
    /// 朗读单个语音项
    /// </summary>
    /// Speaks a single item */
    public void speakItem(SpeechItem item, int delay) {
        // Wraps the single item in a list and follows the same path as speakItems, so delay
        // becomes the silence after it.
        if (!voiceEnabled) {
            return; // Disabled
        }
        if (inCall) {
            return;
        }
        ArrayList<SpeechItem> items = new ArrayList<SpeechItem>();
        items.add(item);
        speakItems(items, delay);

    }

    /**
     * 读项目
     * @param items 等待包含文本到语音项目的列表的列表
     * @param delay 延迟时间
     */
    public void speakItems(ArrayList<SpeechItem> items, int delay) {
        if (!voiceEnabled) {
            return; // Disabled
        }
        if (inCall) {
            return;
        }

        // Read out list of items
        ArrayList<String> resolvedItems = new ArrayList<String>();
        // Each item's args are resolved before formatting. A String is used as it is, an Integer
        // is looked up as a string resource, and any other type leaves a null slot that
        // String.format renders as "null".
        for (int i = 0; i < items.size(); i++) {
            SpeechItem item = items.get(i);

            String[] spilt = new String[item.args.size()];
            for (int j = 0; j < item.args.size(); j++) {
                Object o = item.args.get(j);
                if (o instanceof String) {
                    spilt[j] = (String) o;
                } else if (o instanceof Integer) {
                    // Integer arguments are string resource ids
                    spilt[j] = getFormattedString((Integer) o, null);
                }
            }
            // The resolved args fill the item's resource template. For example, a template "%s km
            // in %s" with args "5" and an Integer resource id whose string is "ten minutes" gives
            // "5 km in ten minutes".
            String result = getFormattedString(item.resId, spilt);
            resolvedItems.add(result);
        }

        // Speak the items
        speakQueue(resolvedItems, delay);
    }

    /// <summary>
    /// 执行实际的级别“Now”的命令
    /// </summary>
    /// <param name="resid">要朗读的文本的资源标志符</param>
    public void speakResource(int resid, float rate) {
        // speakResource always interrupts current speech, because it passes queue=true, which
        // speakResourceNow maps to QUEUE_FLUSH.
        if (voiceEnabled) {
            if (inCall) {
                return;
            }
            speakResourceAt(resid, rate, true);
        }
    }

    /**
     * 执行实际的级别“Now”的命令
     *
     * @param resid 要朗读的文本的资源标志符
     * @param rate 速率
     * @param queue 是否打断当前朗读
     */
    public void speakResourceWithFlag(int resid, float rate, boolean queue) {
        // The caller chooses: true flushes current speech and false appends after it.
        if (voiceEnabled) {
            if (inCall) {
                return;
            }
            speakResourceAt(resid, rate, queue);
        }
    }

    /**
     * 添加语音监听器
     * @param listener 语音监听器
     */
    public void addListener(TTSService.SpeechListener listener) {
        // Duplicates are allowed here, and a listener added twice receives each callback twice;
        // toggleListener avoids this.
        listeners.add(listener);
    }

    /// <summary>
    /// 恢复语音
    /// </summary>
    /// Resumes speech */
    public void resumeSpeech() {
        // listening gates only spoken push notifications. It starts false, so alerts stay silent
        // until this method is called.
        listening = true;
    }
    /// <summary>
    /// 停止朗读
    /// </summary>
    /// Stops speaking */
    public void stopSpeaking() {
        // Stop the engine
        if (fallbackEngine != null) {
            // Stops current and queued speech on both engines without shutting them down, so they
            // stay usable for the next call.
            fallbackEngine.stop();
        }
        if (engine != null) {
            engine.stop();
        }
    }


    /// <summary>
    /// 转到StreetView更新时
    /// </summary>
    /// Handles going to StreetView update */
    @Override
    public void onStreetViewUpdate() {
        // Runs when the network receiver reports a change. The main engine is rebuilt only if the
        // service started connected and the network is now gone; the fallback engine is left as it
        // is. The shown code only ever sets reinitPending to true, so this rebuild happens at most
        // once per service instance.
        if (!reinitPending) {
            if (ttsEnabled) {
                if (!CommonUtils.isNetworkConnected(getApplicationContext())) {
                    // Clear old one
                    ready = false;
                    if (engine != null) {
                        engine.stop();
                        engine.shutdown();
                        // The new engine calls onInit again, which sets ready anew and notifies
                        // listeners.
                        engine = new TextToSpeech(this, this);
                    }
                    reinitPending = true;
                }
            }
        }
    }
    /// <summary>
    /// 切换监听器(已存在则删除，否则添加)
    /// </summary>
    /// <param name="listener">要删除或添加的监听器</param>
    /// Toggles change listener (removes or adds) */
    public void toggleListener(TTSService.SpeechListener listener) {
        // A listener already present as the same reference is removed; otherwise it is added.
        // Calling this twice with the same object therefore restores the original state.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                listeners.remove(listener);
                return;
            }
        }
        listeners.add(listener);
    }
    /// <summary>
    /// 执行实际的级别“Now”的命令
    /// </summary>
    /// <param name="vocalisation">要朗读的文本</param>
    /// <param name="rate">速率</param>
    /// <param name="resId">文本的资源标志符</param>
    /// Performs the actual speak "now" command */
    public void speakText(String vocalisation, float rate, int resId) {
        // Unlike the resource methods, text speech does not check voiceEnabled. Only a call or an
        // engine that is not ready blocks it, and it always flushes current speech.
        if (inCall) {
            return;
        }
        speakTextNow(vocalisation, rate, true, false, resId);
    }

    /**
     * 执行实际的级别“Now”的命令
     * @param vocalisation 要朗读的文本
     * @param rate 速率
     * @param resId 文本的资源标志符
     * @param queue 是否打断当前朗读
     */
    public void speakQueued(String vocalisation, float rate, int resId, boolean queue) {
        // Works like speakText, but the caller picks flushing (true) or appending (false).
        if (inCall) {
            return;
        }
        speakTextNow(vocalisation, rate, queue, false, resId);
    }

    /// <summary>
    /// 暂停语音
    /// </summary>
    /// Pauses speech */
    public void pauseSpeech() {
        // Only stops later push alerts from being spoken; speech already queued carries on.
        listening = false;
    }


    /// <summary>
    /// 从字符串资源获取英文字符串
    /// </summary>
    /// <param name="resID">字符串的资源标志符</param>
    /// <returns>字符串</returns>
    /// Gets the US English string from string resources */
    String getEnglishString(int resID) {
        // Builds a Resources object from the app's assets and the current display metrics, with
        // its configuration locale set to Locale.US. The lookup therefore returns the US-English
        // variant of the string whatever the device language is.
        Configuration configuration = getResources().getConfiguration();
        Configuration englishconf = new Configuration(configuration);
        Locale temp = englishconf.locale;
        englishconf.locale = Locale.US;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        Resources currentEnRes = new Resources(getAssets(),dm,englishconf);
        String result = currentEnRes.getString(resID);

        englishconf.locale = temp;
        currentEnRes = new Resources(getAssets(),dm,englishconf);
        return result;
    }

    private String getFormattedString(int resId, String[] args) {
        // Until onInit has stored the engine's language, every lookup gives an empty string, which
        // the speak paths treat as nothing to say.
        if (locale == null) {
            return "";
        }

        String output;
        // English resources are used when the default locale was not accepted or when the engine's
        // language is English. For example, locale en_US matches Locale.US.toString() and gives
        // the English string, while de_DE with localeSupported true uses getString in the device's
        // language.
        if (!localeSupported
                || locale.toString().equals("eng_USA")
                || locale.toString().equals(Locale.ENGLISH.toString())
                || locale.toString().equals(Locale.US.toString())) {
            output = getEnglishString(resId);
        } else {
            output = getString(resId);
        }

        // Only one to five arguments are applied. An array of six or more leaves the template
        // unformatted, and a template with more placeholders than the supplied arguments makes
        // String.format throw.
        if (args != null && args.length > 0) {
            if (args.length == 1) {
                output = String.format(output, args[0]);
            }
            if (args.length == 2) {
                output = String.format(output, args[0], args[1]);
            }
            if (args.length == 3) {
                output = String.format(output, args[0], args[1], args[2]);
            }
            if (args.length == 4) {
                output = String.format(output, args[0], args[1], args[2], args[3]);
            }
            if (args.length == 5) {
                output = String.format(output, args[0], args[1], args[2], args[3], args[4]);
            }
        }
        return output;
    }

    private void registerNetworkReceiver() {
        // Registered once on the application context for connectivity and Wi-Fi state broadcasts;
        // the StreetViewReceiver is given this service as its listener.
        if (networkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            networkReceiver = new StreetViewReceiver(this);
            getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }
    }

    private void speakAlert(FitnessPalsSettings.GcmMessage message) {
        // The display text is cut to its first 128 characters, so at most that much of the body is
        // spoken.
        String body = message.getDisplayMessage(getApplicationContext());
        if (body.length() > 128) {
            body = body.substring(0, 128);
        }

        ArrayList<String> list = new ArrayList<String>();
        getString(R.string.TTNotification);
        // The title template is filled with the sender's userName and spoken before the body, with
        // a 500 ms pause after each. Smart engine choice sends basic-Latin text to the fallback
        // engine.
        String title = getFormattedString(R.string.TTNotification, new String[] {
                message.userName
        });
        list.add(title);
        list.add(body);
        speakStrings(list, 500, true);
    }
    private void registerPhoneReceiver() {
        // Registered on the service context for the push receiver's action, with priority 100.
        if (phoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PushReceiver.ACTION_RECEIVER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            phoneReceiver = new PushReceiver(new PushReceiver.PushListener() {
                @Override
                public void onPushMessage(FitnessPalsSettings.GcmMessage message) {
                    // A push is spoken only when audio feedback is on, listening has been enabled
                    // by resumeSpeech, settings.hasPermission(16) holds, no call is active and the
                    // engine is ready.
                    if (!isVoiceEnabled()) {
                        return;
                    }
                    if (!listening) {
                        return;
                    }
                    if (!settings.hasPermission(16)) {
                        return;
                    }
                    if (inCall || !isSpeakerReady()) {
                        return;
                    }
                    speakAlert(message);
                }
            });
            registerReceiver(phoneReceiver, intentFilter);
        }
    }


    // endregion
}
