/*
 * Feeds the shop list: row 0 is a fixed remove-ads row, and each later row shows one PaperSetData
 * with up to five preview bitmaps, its text and a buy button. getCount reports one more row than
 * the backing list, and getView maps row n to item n - 1. Buy clicks go to the ShopPurchase set
 * through setShopPurchase, which must be called before any button is pressed; setIsRemoveAds
 * decides whether the ads button is active.
 */
package com.zenreto.memoco;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PaperSetArrayAdapter extends ArrayAdapter<PaperSetData> {

    private ShopPurchase shopPurchase;
    private boolean isRemoveAds = false;
    private LayoutInflater layoutInflater_;

    /**
     * @param context
     * @param textViewResourceId
     * @param objects            datas
     */
    public PaperSetArrayAdapter(Context context, int textViewResourceId,
                                List<PaperSetData> objects) {
        super(context, textViewResourceId, objects);
        layoutInflater_ = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * for purchase.
     *
     * @param shopPurchase
     */
    public void setShopPurchase(ShopPurchase shopPurchase) {
        this.shopPurchase = shopPurchase;
    }

    public void setIsRemoveAds(boolean removeAds) {
        isRemoveAds = removeAds;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (position == 0) {
            // A new row is inflated on every call; convertView is never reused.
            convertView = layoutInflater_.inflate(R.layout.item_ads, null);
            Button adsButton = (Button) convertView
                    .findViewById(R.id.buttonBuyPaperSet);

            // Once ads are removed, the button stays disabled and gets no listener.
            if (isRemoveAds) {
                // disable buy button for remove ads
                adsButton.setEnabled(false);

            } else {
                adsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shopPurchase.onBuyRemoveAdsButtonClicked();
                    }
                });
            }
        } else if (position > 0) {

            // Row 3, for example, shows item 2, because row 0 is the ads row.
            PaperSetData item = getItem(position - 1);

            convertView = layoutInflater_.inflate(R.layout.item_pageset, null);
            ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();
            imageViewList.add((ImageView) convertView.findViewById(R.id.image1));
            imageViewList.add((ImageView) convertView.findViewById(R.id.image2));
            imageViewList.add((ImageView) convertView.findViewById(R.id.image3));
            imageViewList.add((ImageView) convertView.findViewById(R.id.image4));
            imageViewList.add((ImageView) convertView.findViewById(R.id.image5));

            // set image
            ArrayList<Bitmap> imageList = item.getImages();

            // The row layout has five image views, so an item with more than five bitmaps makes
            // get throw IndexOutOfBoundsException; with fewer, the remaining views keep what the
            // layout gives them.
            int index = 0;
            for (Bitmap image : imageList) {
                imageViewList.get(index++).setImageBitmap(image);
            }
            TextView textView = (TextView) convertView
                    .findViewById(R.id.textViewPaperSetSummary);

            textView.setText(item.getText());

            Button buyButton = (Button) convertView
                    .findViewById(R.id.buttonBuyPaperSet);
            // The set name travels on the button's tag, so the click handler can pass it to
            // onBuyPaperSetButtonClicked.
            buyButton.setTag(item.getName());

            if (item.isPurchased()) {
                // disable buy button
                buyButton.setEnabled(false);
            } else {
                buyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shopPurchase.onBuyPaperSetButtonClicked((String) v.getTag());
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0, the ads row, is reported as not selectable as a list item.
        if (position == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getCount() {
        // One extra row for the ads entry at position 0.
        return super.getCount() + 1;
    }
}
