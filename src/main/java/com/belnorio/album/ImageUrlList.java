/*
 * Parses a JSON object holding a title, a description, a "current" URL and a "urls" array, and
 * records the index of the current URL within that array. When parsing fails the exception is
 * printed, the title and description keep whatever was already set, and urls may stay null.
 */
package com.belnorio.album;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUrlList {
	private int currentIndex = 0;
	private String json;
	private String desc = "";
	private String title = "";
	private String[] urls;

	public ImageUrlList(String json) {
		this.json = json;
		parseJson();
	}

	private void parseJson() {
		try {
			JSONObject jObj = new JSONObject(this.json);
			this.desc = jObj.optString("desc");
			String currentUrl = jObj.optString("current");
			this.title = jObj.optString("title");
			JSONArray urlList = jObj.optJSONArray("urls");
			this.urls = new String[urlList.length()];
			for (int i = 0; i < urlList.length(); i++) {
				String url = urlList.optString(i);
				this.urls[i] = url;
				// If the current URL appears twice the later index wins; with no match the index
				// stays 0.
				if (url.equals(currentUrl)) {
					this.currentIndex = i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public String[] getUrls() {
		return this.urls;
	}

	public String getDesc() {
		return this.desc;
	}

	public String getTitle() {
		return this.title;
	}
}
