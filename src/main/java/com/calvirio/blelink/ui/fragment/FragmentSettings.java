/*
 * Settings screen with two items that open other activities and a language spinner. The spinner
 * position is stored under "language" through SharedPreferencesUtil and restored in onResume.
 * Choosing position 0 or 1 sets the app locale with MultiLanguages and, if that succeeds, restarts
 * the app after one second. The fragment registers with EasyBLE in onCreate and unregisters in
 * onDestroy. The remaining static and private methods convert between hex text, bytes and
 * characters.
 */
package com.calvirio.blelink.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.commons.util.StringUtils;
import cn.wandersnail.commons.util.ToastUtils;

import com.hjq.language.MultiLanguages;
import com.calvirio.blelink.MyObserver;
import com.calvirio.blelink.R;
import com.calvirio.blelink.settingview.OnSpinnerItemSelectedListener;
import com.calvirio.blelink.settingview.SettingView;
import com.calvirio.blelink.ui.activity.LoggerActivity;
import com.calvirio.blelink.ui.activity.ParamsettingsActivity;
import com.calvirio.blelink.utils.SharedPreferencesUtil;

import java.util.Locale;
import java.util.UUID;

import org.angmarch.views.NiceSpinner;

public class FragmentSettings extends Fragment implements OnSpinnerItemSelectedListener, MyObserver {
    private static final String TAG = "FragmentSettings";
    private View mRootView;

    private SettingView mSettingItemParam;
    private SettingView mSettingItemInstructions;
    private SettingView mSettingItemLogger;
    private SettingView mSettingItemAboutus;
    private SettingView mSettingItemLanguage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is skipped if the observer is already registered, so re-creation does not
        // add it twice; onDestroy removes it.
        if (!EasyBLE.getInstance().isObserverRegistered(this)) {
            EasyBLE.getInstance().registerObserver(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Items are wired only on the first call. The reused root view is removed from any old
        // parent on every call, because a view cannot have two parents.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

            mSettingItemParam = mRootView.findViewById(R.id.item_param);
            // The click argument is ignored; the item always opens the activity.
            mSettingItemParam.setmOnLSettingItemClick(new SettingView.OnLSettingItemClick() {
                @Override
                public void click(boolean isChecked) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ParamsettingsActivity.class);
                    startActivity(intent);
                }
            });

            mSettingItemLogger = mRootView.findViewById(R.id.item_logger);
            mSettingItemLogger.setmOnLSettingItemClick(new SettingView.OnLSettingItemClick() {
                @Override
                public void click(boolean isChecked) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), LoggerActivity.class);
                    startActivity(intent);
                }
            });

            mSettingItemLanguage = mRootView.findViewById(R.id.item_language);
            mSettingItemLanguage.setOnSpinnerItemSelectedListener(this);
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored index of 2 or more falls back to position 0. Values below 2 are passed to the
        // spinner as they are.
        int iLanguage = SharedPreferencesUtil.getInt("language");

        if (iLanguage < 2) {
            mSettingItemLanguage.setSpinnerSelect(iLanguage);
        } else {
            mSettingItemLanguage.setSpinnerSelect(0);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EasyBLE.getInstance().unregisterObserver(this);
    }

    @Override
    public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
        boolean bSuccess = false;
        Locale locale = null;
        // Positions other than 0 and 1 leave bSuccess false, so nothing is stored and no restart
        // happens.
        if (position == 0) {
            locale = Locale.CHINA;
            bSuccess = MultiLanguages.setAppLanguage(getContext(), locale);
            // The position is stored whatever setAppLanguage returns.
            SharedPreferencesUtil.writeInt("language", position);
        } else if (position == 1) {
            locale = Locale.ENGLISH;
            bSuccess = MultiLanguages.setAppLanguage(getContext(), locale);
            SharedPreferencesUtil.writeInt("language", position);
        }

        if (bSuccess) {
            ToastUtils.showShort(getResources().getString(R.string.setlanguage));

            // Runs off the main thread so the 1 s wait does not block the UI. It then starts the
            // launch activity with CLEAR_TOP and kills this process. The context is taken now, as
            // the user may leave the screen during the wait.
            final Context context = getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                        // CLEAR_TOP brings the launch activity to the top of the task instead of
                        // adding a second copy over its earlier instance.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mStartActivity);
                        // The current process ends immediately after the start request, so no
                        // in-memory state from the old session remains.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Two hex characters per byte, for example "0A7F" gives {0x0A, 0x7F}, and an odd trailing
     * character is ignored. Each pair is narrowed to a signed byte, so "FF" becomes -1.
     */
    public static byte[] hexStr2Bytes(String src) {
        //处理值初始化
        int m=0,n=0;
        // Each output byte takes two characters, so "0A7F" gives 2; a character without a pair is
        // not counted.
        int l=src.length()/2; //计算长度
        // Writes the computed length to standard output.
        System.out.println(l);
        byte[] ret = new byte[l]; //分配存储空间

        for (int i = 0; i < l; i++)
        {
            m=i*2+1;
            n=m+1;
            // The two substrings together are characters i*2 and i*2+1. Any non-hex character
            // makes parseInt throw NumberFormatException.
            ret[i] = (byte) Integer.parseInt(src.substring(i*2, m) + src.substring(m,n), 16);
        }
        return ret;
    }

    /**
     * Each pair of hex characters becomes one char with that code, for example "4142" gives "AB".
     * The loop bound skips an odd trailing character.
     */
    private String hexToString(String s) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length() - 1; i += 2) {
            int value = Integer.parseInt(s.substring(i, i + 2), 16);
            char c = (char) value;
            sb.append(c);
        }
        return sb.toString();

    }

    /**
     * 截取uuid作为标题
     *
     * @param uuid uuid
     * @return 截取后的uuid
     */
    private String substringUuid(UUID uuid) {
        return uuid == null ? "null" : uuid.toString().substring(0, 8);
    }

    /**
     * 字节转换成两位大写十六进制
     *
     * @param b
     * @return String
     */
    private String byteToHex(byte b) {
        // Java gives lowercase hex without leading zeros, so 0x0A becomes "a", is padded to "0a"
        // and returned as "0A"; -1 gives "FF".
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = 0 + hex;
        }
        return hex.toUpperCase();
    }

    /**
     * 字节数组转十六进制字符串
     *
     * @param bytes
     * @return String
     */
    private String toHex(byte[] bytes) {
        // Delegates to StringUtils.toHex with no separator argument.
        return StringUtils.toHex(bytes);
    }
}
