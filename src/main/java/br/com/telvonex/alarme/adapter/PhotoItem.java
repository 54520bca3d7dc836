/*
 * Holds one photo's file path and a selection flag that PhotosAdapter toggles.
 */
package br.com.telvonex.alarme.adapter;

public class PhotoItem {

	String sdcardPath;
	boolean isSeleted;

	public void setSDCardPath(String imagePath) {
		this.sdcardPath = imagePath;
	}

	public String getImagePath() {
		return sdcardPath;
	}

}
