/*
 * Maps channel names to logo file names under the app's assets, builds a FinalBitmap image loader
 * that uses one placeholder for both loading and failure, hides the soft keyboard for an activity,
 * and picks a restored fragment over a new one after recreation. The logo table is a static map
 * filled once when the class loads and only read afterwards, so lookups need no setup call. The
 * methods share no other state and may be called in any order.
 */
package com.belnenex.vst.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalletia.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class UIUtil {

	/**
	 * Private and written only in the static block below, so getChannelLogoPath is its sole
	 * reader; a repeated key passed to put would replace the earlier file name.
	 */
	private static final Map<String, String> channelLogos = new HashMap<String, String>();
	static {

		// Lookups match keys exactly and case-sensitively, so a caller's name must equal a key
		// character for character; a key with a trailing 2 is a separate entry from the same name
		// without it.
		channelLogos.put("\u4e0a\u6d77\u4e1c\u65b9\u536b\u89c6", "shanghaidongfangweishi.png");
		channelLogos.put("\u4e0a\u6d77\u536b\u89c6", "shanghaiweishi.png");
		channelLogos.put("\u4e1c\u5357\u536b\u89c6", "dongnanweishi.png");
		channelLogos.put("\u4e1c\u65b9\u536b\u89c6", "dongfangweishi.png");
		channelLogos.put("\u4e1c\u839e\u7535\u89c6\u53f0", "dongguandianshitai.png");
		channelLogos.put("\u4e2d\u56fd\u6559\u80b2", "zhongguojiaoyu.png");
		channelLogos.put("CCTV-1\u7efc\u5408", "zhongyangyitai.png");
		channelLogos.put("CCTV-7\u519b\u4e8b\u519c\u4e1a", "zhongyangqitai.png");
		channelLogos.put("CCTV-3\u7efc\u827a", "zhongyangsantai.png");
		channelLogos.put("CCTV-9\u7eaa\u5f55", "zhongyangjiutai.png");
		channelLogos.put("\u4e2d\u592e\u4e8c\u5341\u4e8c\u53f0", "zhongyangershiertai.png");
		channelLogos.put("CCTV-2\u8d22\u7ecf", "zhongyangertai.png");
		channelLogos.put("CCTV-5\u4f53\u80b2", "zhongyangwutai.png");
		channelLogos.put("CCTV-8\u7535\u89c6\u5267", "zhongyangbatai.png");
		channelLogos.put("CCTV-6\u7535\u5f71", "zhongyangliutai.png");
		channelLogos.put("CCTV-11\u620f\u66f2", "zhongyangshiyi.png");
		channelLogos.put("CCTV-12\u793e\u4f1a\u4e0e\u6cd5", "zhongyangshier.png");
		channelLogos.put("CCTV-10\u79d1\u6559", "zhongyangshitai.png");
		channelLogos.put("CCTV-News", "zhongyangguojixinwen.png");
		channelLogos.put("CCTV-14\u5c11\u513f", "zhongyangshaoer.png");
		channelLogos.put("CCTV-13\u65b0\u95fb", "zhongyangxinwen.png");
		channelLogos.put("CCTV-15\u97f3\u4e50", "zhongyangyinle.png");
		channelLogos.put("\u4e2d\u5c71\u7535\u89c6\u53f0", "zhongshandianshitai.png");
		channelLogos.put("CCTV-4\u4e9a\u6d32", "zhongyangsitai.png");
		channelLogos.put("\u4e39\u4e1c\u7535\u89c6\u53f0", "dandongdianshitai.png");
		channelLogos.put("\u4e3d\u6c34\u7535\u89c6\u53f0", "lishuidianshitai.png");
		channelLogos.put("\u4e3d\u6c5f\u7535\u89c6\u53f0", "lijiangdianshitai.png");
		channelLogos.put("\u4e49\u4e4c\u7535\u89c6\u53f0", "yiwudianshitai.png");
		channelLogos.put("\u4e4c\u6d77\u7535\u89c6\u53f0", "wuhaidianshitai.png");
		channelLogos.put("\u4e5d\u6c5f\u7535\u89c6\u53f0", "jiujiangdianshitai.png");
		channelLogos.put("\u4e91\u5357\u536b\u89c6", "yunnanweishi.png");
		channelLogos.put("\u4f59\u59da\u7535\u89c6\u53f0", "yuyaodianshitai.png");
		channelLogos.put("\u4f5b\u5c71\u7535\u89c6\u53f0", "foshandianshitai.png");
		channelLogos.put("\u4fdd\u5b9a\u7535\u89c6\u53f0", "baodingdianshitai.png");
		channelLogos.put("\u4fee\u6c34\u7535\u89c6\u53f0", "xiushuidianshitai.png");
		channelLogos.put("\u5170\u5dde\u7535\u89c6\u53f0", "lanzhoudianshitai.png");
		channelLogos.put("\u5185\u8499\u53e4\u536b\u89c6", "neimengguweishi.png");
		channelLogos.put("\u51e4\u51f0\u536b\u89c6", "fenghuangweishi.png");
		channelLogos.put("\u5317\u4eac\u536b\u89c6", "beijingweishi.png");
		channelLogos.put("\u5357\u660c\u7535\u89c6\u53f0", "nanchangdianshitai.png");
		channelLogos.put("\u5357\u901a\u7535\u89c6\u53f0", "nantongdianshitai.png");
		channelLogos.put("\u5409\u6797\u536b\u89c6", "jilinweishi.png");
		channelLogos.put("\u547c\u548c\u6d69\u7279\u7535\u89c6\u53f0", "huhehaotedianshitai.png");
		channelLogos.put("\u54c8\u5c14\u6ee8\u7535\u89c6\u53f0", "haerbindianshitai.png");
		channelLogos.put("\u56db\u5ddd\u536b\u89c6", "sichuanweishi.png");
		channelLogos.put("\u5927\u5e86\u7535\u89c6\u53f0", "daqingdianshitai.png");
		channelLogos.put("\u5927\u8fde\u7535\u89c6\u53f0", "daliandianshitai.png");
		channelLogos.put("\u5929\u6d25\u536b\u89c6", "tianjinweishi.png");
		channelLogos.put("\u5b81\u590f\u536b\u89c6", "ningxiaweishi.png");
		channelLogos.put("\u5b81\u6ce2\u7535\u89c6\u53f0", "ningbodianshitai.png");
		channelLogos.put("\u5b81\u6ce2\u7ecf\u6d4e\u5f00\u53d1\u533a\u7535\u89c6\u53f0", "ningbojingjikaifaqudianshitai.png");
		channelLogos.put("\u5b89\u5e86\u7535\u89c6\u53f0", "anqingdianshitai.png");
		channelLogos.put("\u5b89\u5eb7\u7535\u89c6\u53f0", "ankangdianshitai.png");
		channelLogos.put("\u5b89\u5fbd\u536b\u89c6", "anhuiweishi.png");
		channelLogos.put("\u5c71\u4e1c\u536b\u89c6", "shandongweishi.png");
		channelLogos.put("\u5c71\u897f\u536b\u89c6", "shanxiweishi.png");
		channelLogos.put("\u5c71\u897f\u5e7f\u64ad\u7535\u89c6\u53f0", "shanxiguangbodianshitai.png");
		channelLogos.put("\u5e38\u5dde\u7535\u89c6\u53f0", "changzhoudianshitai.png");
		channelLogos.put("\u5e7f\u4e1c\u536b\u89c6", "guangdongweishi.png");
		channelLogos.put("\u5e7f\u4e1c\u536b\u89c62", "guangdongweishi2.png");
		channelLogos.put("\u5e7f\u897f\u536b\u89c6", "guangxiweishi.png");
		channelLogos.put("\u5ef6\u8fb9\u7535\u89c6\u53f0", "yanbiandianshitai.png");
		channelLogos.put("\u5f90\u5dde\u7535\u89c6\u53f0", "xuzhoudianshitai.png");
		channelLogos.put("\u6210\u90fd\u7535\u89c6\u53f0", "chengdoudianshitai.png");
		channelLogos.put("\u627f\u5fb7\u7535\u89c6\u53f0", "chengdedianshitai.png");
		channelLogos.put("\u65b0\u7586\u536b\u89c6", "xinjiangweishi.png");
		channelLogos.put("\u65c5\u6e38\u536b\u89c6", "luyouweishi.png");
		channelLogos.put("\u6606\u660e\u7535\u89c6\u53f0", "kunmingdianshitai.png");
		channelLogos.put("\u661f\u7a7a\u536b\u89c6", "xingkongweishi.png");
		channelLogos.put("\u661f\u7a7a\u536b\u89c6\u7535\u5f71\u53f0", "xingkongweishidianyingtai.png");
		channelLogos.put("\u66f2\u9756\u7535\u89c6\u53f0", "qujingdianshitai.png");
		channelLogos.put("\u677e\u539f\u7535\u89c6\u53f0png", "songyuandianshitaipng.png");
		channelLogos.put("\u6842\u6797\u7535\u89c6\u53f0", "guilindianshitai.png");
		channelLogos.put("\u6b66\u6c49\u7535\u89c6\u53f0", "wuhandianshitai.png");
		channelLogos.put("\u6c49\u4e2d\u7535\u89c6\u53f0", "hanzhongdianshitai.png");
		channelLogos.put("\u6c5f\u82cf\u536b\u89c6", "jiangsuweishi.png");
		channelLogos.put("\u6c5f\u897f\u536b\u89c6", "jiangxiweishi.png");
		channelLogos.put("\u6c5f\u9634\u7535\u89c6\u53f0", "jiangyindianshitai.png");
		channelLogos.put("\u6cb3\u5317\u536b\u89c6", "hebeiweishi.png");
		channelLogos.put("\u6cb3\u5357\u536b\u89c6", "henanweishi.png");
		channelLogos.put("\u6cf0\u5dde\u7535\u89c6\u53f0", "taizhoudianshitai.png");
		channelLogos.put("\u6cf8\u5dde\u7535\u89c6\u53f0", "luzhoudianshitai.png");
		channelLogos.put("\u6d4e\u5b81\u7535\u89c6\u53f0", "jiningdianshitai.png");
		channelLogos.put("\u6d59\u6c5f\u536b\u89c6", "zhejiangweishi.png");
		channelLogos.put("\u6d77\u5357\u536b\u89c6", "hainanweishi.png");
		channelLogos.put("\u6d77\u53e3\u7535\u89c6\u53f0", "haikoudianshitai.png");
		channelLogos.put("\u6df1\u5733\u7535\u89c6\u53f0", "shenzhendianshitai.png");
		channelLogos.put("\u6e56\u5317\u536b\u89c6", "hubeiweishi.png");
		channelLogos.put("\u6e56\u5357\u536b\u89c6", "hunanweishi.png");
		channelLogos.put("\u6e58\u6f6d\u7535\u89c6\u53f0", "xiangtandianshitai.png");
		channelLogos.put("\u6f2f\u6cb3\u7535\u89c6\u53f0", "luohedianshitai.png");
		channelLogos.put("\u6f4d\u574a\u7535\u89c6\u53f0", "weifangdianshitai.png");
		channelLogos.put("\u73e0\u6c5f\u7535\u89c6\u53f0", "zhujiangdianshitai.png");
		channelLogos.put("\u7518\u8083\u536b\u89c6", "gansuweishi.png");
		channelLogos.put("\u781a\u5c71\u7535\u89c6\u53f0", "yanshandianshitai.png");
		channelLogos.put("\u798f\u5efa\u536b\u89c6", "fujianweishi.png");
		channelLogos.put("\u821f\u5c71\u7535\u89c6\u53f0", "zhoushandianshitai.png");
		channelLogos.put("\u8346\u5dde\u7535\u89c6\u53f0", "jingzhoudianshitai.png");
		channelLogos.put("\u83cf\u6cfd\u7535\u89c6\u53f0", "hezedianshitai.png");
		channelLogos.put("\u8499\u57ce\u7535\u89c6\u53f0", "mengchengdianshitai.png");
		channelLogos.put("\u897f\u5b89\u7535\u89c6\u53f0", "xiandianshitai.png");
		channelLogos.put("\u897f\u85cf\u536b\u89c6", "xizangweishi.png");
		channelLogos.put("\u8d35\u9633\u7535\u89c6\u53f0", "guiyangdianshitai.png");
		channelLogos.put("\u8fbd\u5b81\u536b\u89c6", "liaoningweishi.png");
		channelLogos.put("\u8fbd\u5b81\u536b\u89c62", "liaoningweishi2.png");
		channelLogos.put("\u9075\u4e49\u7535\u89c6\u53f0", "zunyidianshitai.png");
		channelLogos.put("\u90d1\u5dde\u7535\u89c6\u53f0", "zhengzhoudianshitai.png");
		channelLogos.put("\u91cd\u5e86\u536b\u89c6", "zhongqingweishi.png");
		channelLogos.put("\u94f6\u5dde\u7535\u89c6\u53f0", "yinzhoudianshitai.png");
		channelLogos.put("\u957f\u6625\u7535\u89c6\u53f0", "zhangchundianshitai.png");
		channelLogos.put("\u957f\u6c99\u7535\u89c6\u53f0", "zhangshadianshitai.png");
		channelLogos.put("\u961c\u9633\u6559\u80b2\u7535\u89c6\u53f0", "fuyangjiaoyudianshitai.png");
		channelLogos.put("\u961c\u9633\u7535\u89c6\u53f0", "fuyangdianshitai.png");
		channelLogos.put("\u9633\u6c5f\u7535\u89c6\u53f0", "yangjiangdianshitai.png");
		channelLogos.put("\u9655\u897f\u536b\u89c6", "shanxiweishi.png");
		channelLogos.put("\u9686\u6797\u7535\u89c6\u53f0", "longlindianshitai.png");
		channelLogos.put("\u9752\u6d77\u536b\u89c6", "qinghaiweishi.png");
		channelLogos.put("\u9999\u6e2fTVB\u7535\u89c6\u53f0", "xianggangTVBdianshitai.png");
		channelLogos.put("\u9e64\u58c1\u7535\u89c6\u53f0", "hebidianshitai.png");
		channelLogos.put("\u9ed1\u9f99\u6c5f\u536b\u89c6", "heilongjiangweishi.png");
		channelLogos.put("\u9f99\u5ca9\u7535\u89c6\u53f0", "longyandianshitai.png");
	}

	/**
	 * Turns a channel name into an asset path for its logo, or null when StringUtils finds the
	 * name empty or the table has no usable file for it.
	 */
	public static String getChannelLogoPath(String name) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}

		// HashMap.get gives null for a name not in the table, and that null then goes through the
		// same isNotEmpty check as a found name.
		String file = channelLogos.get(name);
		if (StringUtils.isNotEmpty(file)) {
			// The path is the fixed prefix plus the mapped file name; for example, a name mapped
			// to beijingweishi.png yields assets//channels/beijingweishi.png, with the prefix kept
			// exactly as written.
			return "assets//channels/" + file;
		}
		return null;
	}


	/**
	 * Configures a FinalBitmap for the given context; defalutResId is shown both while an image
	 * loads and when loading fails, so callers see one placeholder in either case.
	 */
	public static FinalBitmap createImageLoader(Context context, int defalutResId){
		FinalBitmap fb =FinalBitmap.create(context);
		fb.configLoadingImage(defalutResId);
		fb.configLoadfailImage(defalutResId);
		// 1024 * 1024 * 32 = 33,554,432, the memory cache size handed to FinalBitmap; the int
		// product stays far below Integer.MAX_VALUE.
		fb.configMemoryCacheSize(1024 * 1024 *32);
		return fb;
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftKeyboard(Activity activity) {
		// With no focused view there is no window token to pass, so nothing is done; a null
		// activity throws NullPointerException here.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Passing 0 sets neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS, so the keyboard is
			// hidden even when the user opened it explicitly.
			manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * After a recreation the fragment manager has brought back the fragments that were added: the
	 * one under tag is taken, not added a second time; else fresh is.
	 */
	public static Fragment restored(FragmentManager manager, String tag, Fragment fresh) {
		// findFragmentByTag searches the fragments this manager holds, so tag must be the one used
		// when the fragment was first added; a tag never used for an add finds nothing and fresh
		// is returned.
		Fragment kept = manager.findFragmentByTag(tag);
		// The caller builds fresh before this call even when kept is returned, and fresh is not
		// added to the manager here; the caller has to add it under tag so that a later recreation
		// finds it.
		return kept != null ? kept : fresh;
	}
}
