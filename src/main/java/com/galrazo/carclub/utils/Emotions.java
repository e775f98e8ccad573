package com.galrazo.carclub.utils;

import com.galrazo.carclub.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The emoticon set. In text an emoticon is written as "[" + name + "]"; TextAutoLink turns such
 * tokens back into pictures.
 */
public class Emotions {

	/** Drawable ids of the emoticon grid, in display order. */
	public int[] emotion = { R.drawable.emotion_smile, R.drawable.emotion_laugh,
			R.drawable.emotion_cry, R.drawable.emotion_angry,
			R.drawable.emotion_surprise, R.drawable.emotion_shy,
			R.drawable.emotion_cool, R.drawable.emotion_love };

	/** Names of the emoticons, at the same positions as emotion. */
	private String[] names = { "微笑", "大笑", "流泪", "生气", "惊讶", "害羞", "酷",
			"爱心" };

	public Emotions() {
	}

	/**
	 * Emoticon names keyed by drawable id written as a decimal string, e.g.
	 * String.valueOf(R.drawable.emotion_smile) gives "微笑".
	 */
	public Map<String, String> getEmotionsList_image() {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < emotion.length; i++) {
			map.put(String.valueOf(emotion[i]), names[i]);
		}
		return map;
	}
}
