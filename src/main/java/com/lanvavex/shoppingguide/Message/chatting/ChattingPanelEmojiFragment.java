package com.lanvavex.shoppingguide.Message.chatting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavex.shoppingguide.R;

import java.util.List;

import me.majiajie.emoji.AppleEmojis;
import me.majiajie.emoji.Emoji;

/**
 * The emoji panel of the chat input: pages of AppleEmojis, each a grid of 20 emojis and the
 * delete button, with dots under them. Clicks go to the listener the chat screen sets.
 */
public class ChattingPanelEmojiFragment extends Fragment {

    // three rows of seven, the last cell being the delete button
    private static final int PAGE_SIZE = 20;

    private EmojisLayout.OnEmojisClickListener mListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chatting_panel_emoji, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.chatting_emoji_pager);
        PageIndicator indicator = (PageIndicator) view.findViewById(R.id.chatting_emoji_indicator);

        final List<Emoji> emojis = AppleEmojis.getEmojis();
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return (emojis.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                EmojisLayout page = new EmojisLayout(container.getContext());
                page.setEmojis(emojis.subList(position * PAGE_SIZE, Math.min(emojis.size(), (position + 1) * PAGE_SIZE)));
                page.setOnEmojisClickListener(mPageListener);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        indicator.setupWithViewPager(viewPager);
        return view;
    }

    public void setOnEmojisClickListener(EmojisLayout.OnEmojisClickListener listener) {
        mListener = listener;
    }

    /**
     * Pages may be built before or after the listener is set, so they hand clicks on through this.
     */
    private EmojisLayout.OnEmojisClickListener mPageListener = new EmojisLayout.OnEmojisClickListener() {
        @Override
        public void onClickEmoji(Emoji emoji) {
            if (mListener != null) {
                mListener.onClickEmoji(emoji);
            }
        }

        @Override
        public void onClickDeleteBtn() {
            if (mListener != null) {
                mListener.onClickDeleteBtn();
            }
        }
    };
}
