/*
 * Parses the "posts" array into PostModel objects once at construction and returns that same list.
 * Type only tells podcast and video lists apart for the caller.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class PostsModel extends Model {

    public enum Type {
        PODCASTS, VIDEOS
    }

    private final ArrayList<PostModel> mPosts = new ArrayList<>();

    public PostsModel(JSONObject json) {
        super(json);
        JSONArray posts = mJson.optJSONArray("posts");
        // A missing array gives an empty list. Posts keep their array order.
        for (int i = 0; posts != null && i < posts.length(); i++) {
            mPosts.add(new PostModel(posts.optJSONObject(i)));
        }
    }

    public ArrayList<PostModel> getPosts() {
        return mPosts;
    }
}
