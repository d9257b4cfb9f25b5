/*
 * RecyclerView adapter over a static, shared list of CardContents. Binding copies each card's text
 * into a card layout and scales its size by the user setting. Tapping a card opens
 * ArticleViewActivity with the card's four strings when the network is available; offline, it
 * shows a toast instead. Because the list and the context are static, every adapter instance reads
 * and changes the same cards.
 */
package com.zaltalio.oneplusBlog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CardsAdapter extends
		RecyclerView.Adapter<CardsAdapter.CardViewHolder> implements
		View.OnClickListener {
	private static Context context;
	private OnRecyclerViewItemClickListener<CardContents> itemClickListener;
	private final RecyclerView recList;
	/**
	 * Static, so the cards outlive any single adapter instance.
	 */
	private static final ArrayList<CardContents> cards = new ArrayList<CardContents>();

	public CardsAdapter(Context context_, RecyclerView rv) {
		context = context_;
		recList = rv;
	}

	/**
	 * New cards are appended at the end, and the whole list is rebound after each one.
	 */
	public void addEverything(CardContents[] newCards) {
		for (int i = 0; i < newCards.length; i++) {
			cards.add(newCards[i]);
			notifyItemInserted(i);
			notifyDataSetChanged();
		}
	}
	/**
	 * One pass skips cards because removeCard drops up to two and shifts the list, so the method
	 * recurses until the list is empty. With A, B, C, D: i=0 removes A and C, i=1 removes D, then
	 * the recursive call removes B.
	 */
	public void removeAll(){
		Log.d("c size", Integer.toString(cards.size()));
		for (int i = 0; i < getItemCount(); i++) {
				removeCard(i);
		}
		if (cards.size() > 0){
			removeAll();
		}
	}
	public void addCard(CardContents content) {
		cards.add(0, content);
		notifyItemInserted(0);
		notifyDataSetChanged();
	}

	/**
	 * After the first removal, index pos+1 holds the card that was at pos+2, and that card is
	 * removed too. An out-of-range index there is swallowed.
	 */
	public void removeCard(int pos) {
		cards.remove(pos);
		notifyItemRemoved(pos);
		try {
			cards.remove(pos + 1);
			notifyItemRemoved(pos + 1);
		} catch (Throwable mException) {
			
		}
		notifyDataSetChanged();

	}

	@Override
	public int getItemCount() {
		return cards.size();
	}

	public static class CardViewHolder extends RecyclerView.ViewHolder {
		final TextView vTitle;
		final TextView vMeta;
		final TextView vContent;

		public CardViewHolder(View v) {
			super(v);
			vTitle = (TextView) v.findViewById(R.id.article_title);
			vMeta = (TextView) v.findViewById(R.id.article_meta);
			vContent = (TextView) v.findViewById(R.id.article_content);
		}
	}

	@Override
	public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
		try {

			// A failing bind is logged and skipped, and dismissPD still runs after every bind.
			CardContents currentCard = cards.get(i);
			cardViewHolder.vTitle.setText(currentCard.title);
			cardViewHolder.vMeta.setText(currentCard.meta);
			cardViewHolder.vContent.setText(currentCard.content);

			float scaleValue = SettingsActivity.getTextScaling(context);
			cardViewHolder.vTitle.setTextSize(22 * scaleValue);
			cardViewHolder.vMeta.setTextSize(14 * scaleValue);
			cardViewHolder.vContent.setTextSize(15 * scaleValue);

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		MainActivity.dismissPD();
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null) {
			CardContents model = (CardContents) v.getTag();
			itemClickListener.onItemClick(v, model);
		}
		// The potato button setting plays MainActivity's sound on each tap.
		if (SettingsActivity.getPotatoButton(context)) {
			MainActivity.mp.start();
		}

		String[] noInternet = context.getResources().getStringArray(
				R.array.no_internet);

		if (ArticleGet.isNetworkAvailable(context)) {
			// A card whose link equals the no-internet placeholder link is not opened.
			int itemPosition = recList.getChildAdapterPosition(v);
			CardContents clickedCard = cards.get(itemPosition);
			if (!clickedCard.link.equals(noInternet[3])) {
				String[] cardForIntent = new String[4];
				cardForIntent[0] = clickedCard.title;
				cardForIntent[1] = clickedCard.meta;
				cardForIntent[2] = clickedCard.content;
				cardForIntent[3] = clickedCard.link;

				Intent intent = new Intent(context, ArticleViewActivity.class);
				intent.putExtra("com.zaltalio.oneplusBlog.ARTICLE",
						cardForIntent);
				context.startActivity(intent);
			}
		} else {
			Toast.makeText(context, noInternet[0], Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public CardsAdapter.CardViewHolder onCreateViewHolder(
			ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.card_layout, viewGroup, false);
		// The adapter itself handles clicks for every card view it creates.
		itemView.setOnClickListener(this);

		return new CardViewHolder(itemView);
	}
}
