/*
 * Builds a tag cloud of words in a CloudLayout and lets four seek bars tune it: how many words
 * appear, the padding around each word, and the minimum and maximum text size. While a bar is
 * dragged its label shows the value. When the drag ends, the value is stored in SharedPreferences
 * and the cloud is rebuilt through applyTagCloudParams. A rebuild clears the layout and adds one
 * CheckableTagView per word, sized by the word's position so earlier words come out larger.
 */
package com.zenvevik.snipper;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.views.CheckableTagView;
import com.zenvevik.snipper.views.CloudLayout;

import java.util.ArrayList;
import java.util.List;

public class SampleTagCloud extends BaseFragmentActivity {

	/**
	 * Also names the SharedPreferences file that keeps the four bar values between launches.
	 */
	static final String TAG = SampleTagCloud.class.getSimpleName(); 
	private CloudLayout mTagCloud;

	SharedPreferences mSharedPreferences;

	/**
	 * Words currently shown: the whole of mWordList until the word-count bar is first released,
	 * then a subList view over its first entries.
	 */
	List<String> mSubList;

    ArrayList<String> mWordList = new ArrayList<String>();

	/**
	 * These starting values for font sizes and spacing stay in use until the matching bar is
	 * released; the stored bar values are not copied into the fields at startup.
	 */
	private float mMinFontSize = 20;

	private float mMaxFontSize = 40;

	private int mWordSpacing = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
		setContentView(R.layout.edit_video_details);

        mTagCloud = (CloudLayout) findViewById(R.id.tag_cloud);

        // Duplicates such as "cats", "using", "and" and "the" are kept, and each occurrence
        // becomes its own tag with its own weight.
        mWordList.add("dogs");
        mWordList.add("cats");
        mWordList.add("turtles");
        mWordList.add("trees");
        mWordList.add("fishes");
        mWordList.add("diesel");
        mWordList.add("engines");
        mWordList.add("marcoborsato");
        mWordList.add("tvoh");
        mWordList.add("cats");
        mWordList.add("nadia");
        mWordList.add("teun");
        mWordList.add("couchpotato");
        mWordList.add("content");
        mWordList.add("snipper");
        mWordList.add("apes");
        mWordList.add("coffee");
        mWordList.add("check");
        mWordList.add("queensday");
        mWordList.add("amsterdam");
        mWordList.add("mushroom");
        mWordList.add("coffeeshop");
        mWordList.add("layout");
        mWordList.add("point");
        mWordList.add("using");
        mWordList.add("Lorem");
        mWordList.add("Ipsumv");
        mWordList.add("distribution");
        mWordList.add("of");
        mWordList.add("letters");
        mWordList.add("as");
        mWordList.add("opposed");
        mWordList.add("to");
        mWordList.add("using");
        mWordList.add("Many");
        mWordList.add("desktop");
        mWordList.add("publishing");
        mWordList.add("packages");
        mWordList.add("and");
        mWordList.add("web");
        mWordList.add("page");
        mWordList.add("the");
        mWordList.add("years");
        mWordList.add("sometimes");
        mWordList.add("by");
        mWordList.add("accident");
        mWordList.add("sometimes");
        mWordList.add("on");
        mWordList.add("purpose");
        mWordList.add("injected");
        mWordList.add("humour");
        mWordList.add("and");
        mWordList.add("the");
        mWordList.add("like");

		mSubList = mWordList;
		
		final SeekBar amountOfWords = (SeekBar) findViewById(R.id.amount_of_words);
		final TextView amountOfWordsText = (TextView) findViewById(R.id.amount_of_words_text);
		// The list holds 54 words and the bar stops at 40, so subList(0, progress) always stays in
		// range; progress 0 gives an empty cloud.
		amountOfWords.setMax(40);
		amountOfWords.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// subList returns a view backed by mWordList, so mWordList must not be
				// structurally changed while mSubList is in use.
				mSubList = mWordList.subList(0, seekBar.getProgress());
				applyTagCloudParams();
				mSharedPreferences.edit().putInt("AMOUNT_OF_WORDS", seekBar.getProgress()).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				amountOfWordsText.setText("Amount of words: " + progress);
			}
		});
		// setProgress fires onProgressChanged, so the label shows the stored count (default 20),
		// but not onStopTrackingTouch, so the cloud is built only after a bar is released.
		amountOfWords.setProgress(mSharedPreferences.getInt("AMOUNT_OF_WORDS", 20));
		
		final SeekBar spacing = (SeekBar) findViewById(R.id.spacing);
		final TextView spacingText = (TextView) findViewById(R.id.spacing_text);
		
		spacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Reads the captured spacing bar, which is the same bar passed in as seekBar.
				mWordSpacing = spacing.getProgress();
				applyTagCloudParams();
				mSharedPreferences.edit().putInt("SPACING", seekBar.getProgress()).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				spacingText.setText("spacing: " + progress);
			}
		});
		spacing.setProgress(mSharedPreferences.getInt("SPACING", 4));
		
		final SeekBar minFontSize = (SeekBar) findViewById(R.id.min_fontsize);
		final TextView minFontSizeText = (TextView) findViewById(R.id.min_fontsize_text);
		minFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMinFontSize = seekBar.getProgress();
				applyTagCloudParams();
				mSharedPreferences.edit().putInt("MIN_FONT_SIZE", seekBar.getProgress()).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				minFontSizeText.setText("minimum fontsize: " + progress);
			}
		});
		minFontSize.setProgress(mSharedPreferences.getInt("MIN_FONT_SIZE", 10));
		
		final SeekBar maxFontSize = (SeekBar) findViewById(R.id.max_fontsize);
		final TextView maxFontSizeText = (TextView) findViewById(R.id.max_fontsize_text);
		maxFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMaxFontSize = seekBar.getProgress();
				applyTagCloudParams();
				mSharedPreferences.edit().putInt("MAX_FONT_SIZE", seekBar.getProgress()).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				maxFontSizeText.setText("maximum fontsize: " + progress);
			}
		});
		maxFontSize.setProgress(mSharedPreferences.getInt("MAX_FONT_SIZE", 30));
	}

	protected void applyTagCloudParams() {
		// Every rebuild starts from an empty layout, so changing a parameter restyles all words
		// instead of appending to the old ones.
		mTagCloud.removeAllViews();

		int size = mSubList.size();
		for (int i = 0; i < size; i++) {
			String tag = mSubList.get(i);
			addTag(tag, i, size);
		}
	}

	public void addTag(String name, int index, int size) {
		// Weight falls linearly from 1 for the first word to 1/size for the last; with size 20,
		// index 0 gives 1.0 and index 19 gives 0.05. The caller's loop runs only when size is
		// above 0, so there is no division by zero.
		float weight = (float) (size - index) / size;

		addTag(name, weight);
	}

	public void addTag(String name, float weight) {
        CheckableTagView word = new CheckableTagView(getApplicationContext());
		word.setText(name);
		// The same spacing value pads all four sides of each word.
		word.setPadding(mWordSpacing, mWordSpacing, mWordSpacing, mWordSpacing);
		// Text size interpolates between the minimum and maximum: with min 10, max 30 and weight
		// 0.5 the word gets 20, and the first word always gets exactly the maximum. A minimum
		// above the maximum simply reverses the scale.
		word.setTextSize((mMaxFontSize - mMinFontSize) * weight + mMinFontSize);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
		mTagCloud.addView(word);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void doPostHCEffect(CheckableTagView word) {
		final double random = Math.random();

		if (random > 0.5) {
			word.setRotation(-90);
		}
	}

}
