/*
 * Holds one shop paper set: its preview bitmaps, summary text, set name and whether it has been
 * bought.
 */
package com.zenreto.memoco;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PaperSetData {
	private ArrayList<Bitmap> _images;
	private String _text;
	private String _name;
	private boolean _isPurchased;

	public PaperSetData() {
		// Starts with an empty image list and not purchased, so addImage works without setImages.
		_images = new ArrayList<Bitmap>();
		_isPurchased = false;
	}

	public void setImages(ArrayList<Bitmap> images) {
		// Keeps the given list itself, so later addImage calls append to the caller's list.
		_images = images;
	}

	public void addImage(Bitmap image) {
		_images.add(image);
	}

	public ArrayList<Bitmap> getImages() {
		return _images;
	}

	public void setText(String text) {
		_text = text;
	}

	public String getText() {
		return _text;
	}

	public boolean isPurchased() {
		return _isPurchased;
	}

	public void setIsPurchased(boolean b) {
		_isPurchased = b;
	}

	public void setName(String text) {
		_name = text;
	}

	public String getName() {
		return _name;
	}

}
