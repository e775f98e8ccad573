package com.galrazo.carclub.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows text with its "[name]" emoticon tokens (see Emotions) drawn as pictures, and with web
 * addresses made into links in read-only text.
 */
public class TextAutoLink {

	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");

	/** Drawable id by emoticon name, the inverse of Emotions.getEmotionsList_image. */
	private Map<String, Integer> emotionIds = new HashMap<String, Integer>();

	public TextAutoLink() {
		Emotions emotions = new Emotions();
		Map<String, String> names = emotions.getEmotionsList_image();
		for (int i = 0; i < emotions.emotion.length; i++) {
			int id = emotions.emotion[i];
			emotionIds.put(names.get(String.valueOf(id)), id);
		}
	}

	/**
	 * Sets text on textView with emoticon pictures and clickable web links. A null text shows
	 * nothing.
	 */
	public void addEmotionSpanForTextView(Context context, String text, TextView textView) {
		SpannableString span = getEmotionSpan(context, text, textView.getTextSize());
		if (Linkify.addLinks(span, Linkify.WEB_URLS)) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		textView.setText(span);
	}

	/**
	 * Sets text on editText with emoticon pictures. The caret (and selection) stays where it was,
	 * cut back to the new text's length.
	 */
	public void addEmotionSpan(Context context, String text, EditText editText) {
		int selectionStart = editText.getSelectionStart();
		int selectionEnd = editText.getSelectionEnd();
		editText.setText(getEmotionSpan(context, text, editText.getTextSize()));
		if (selectionStart >= 0 && selectionEnd >= 0) {
			int length = editText.length();
			Selection.setSelection(editText.getText(), Math.min(selectionStart, length),
					Math.min(selectionEnd, length));
		}
	}

	/**
	 * text with an ImageSpan over every token that names a known emoticon; each picture is a
	 * square a little larger than textSize. Unknown names stay as text.
	 */
	private SpannableString getEmotionSpan(Context context, String text, float textSize) {
		SpannableString span = new SpannableString(text == null ? "" : text);
		int size = (int) (textSize * 1.2f);
		Matcher matcher = EMOTION_PATTERN.matcher(span);
		while (matcher.find()) {
			Integer id = emotionIds.get(matcher.group(1));
			if (id != null) {
				Drawable drawable = context.getResources().getDrawable(id);
				drawable.setBounds(0, 0, size, size);
				span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}
}
