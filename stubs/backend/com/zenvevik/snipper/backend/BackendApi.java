/*
 * Stand-in for the app's REST backend, which cannot be had here: the API itself. Checks the request
 * signature, routes each call to the store and answers with the JSON keys of the app's models.
 * Dates are epoch milliseconds; lists come wrapped in an object.
 */
package com.zenvevik.snipper.backend;

import com.zenvevik.snipper.backend.BackendStore.Account;
import com.zenvevik.snipper.backend.BackendStore.ClipRecord;
import com.zenvevik.snipper.backend.BackendStore.CommentRecord;
import com.zenvevik.snipper.backend.BackendStore.Failure;
import com.zenvevik.snipper.backend.BackendStore.NewsEntry;
import com.zenvevik.snipper.backend.BackendStore.TagRecord;
import com.zenvevik.snipper.backend.BackendStore.Weighted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendApi {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** What to answer: a status and a JSON object. */
    public static class Answer {
        public final int mStatus;
        public final JSONObject mJson;

        Answer(int status, JSONObject json) {
            mStatus = status;
            mJson = json;
        }
    }

    private final BackendStore mStore;
    /** Where the stand-in serves its files, e.g. http://127.0.0.1:4321/files/ */
    private final String mFilesUrl;

    public BackendApi(BackendStore store, String filesUrl) {
        mStore = store;
        mFilesUrl = filesUrl;
    }

    public Answer handle(BackendRequest request) {
        try {
            return new Answer(200, route(request));
        } catch (Failure failure) {
            return error(failure.mStatus, failure.getMessage());
        } catch (JSONException e) {
            return error(400, "Bad JSON: " + e.getMessage());
        }
    }

    private static Answer error(int status, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Answer(status, json);
    }

    // ---- routing

    private JSONObject route(BackendRequest r) throws JSONException {
        String root = r.getSegment(0);
        int n = r.mSegments.size();
        String method = r.mMethod;

        // The calls that need no account.
        if ("users".equals(root) && n == 1 && method.equals("POST")) {
            return registerWithEmail(r);
        }
        if ("users".equals(root) && n == 2 && "facebook".equals(r.getSegment(1))) {
            if (method.equals("POST")) {
                Account account = mStore.createFacebookUser(r.getJsonBody().optString("facebook_id", null),
                        r.getJsonBody().optString("access_token", null));
                return users(Arrays.asList(account), account);
            } else if (method.equals("PUT")) {
                Account signedIn = r.mHeaders.containsKey("x-auth-signature") ? signedIn(r, false) : null;
                Account account = mStore.updateFacebookToken(signedIn, r.getJsonBody().optString("facebook_id", null),
                        r.getJsonBody().optString("access_token", null));
                return users(Arrays.asList(account), account);
            }
        }
        if (r.mSegments.equals(Arrays.asList("actions", "password", "request")) && method.equals("POST")) {
            String email = r.getForm().get("email");
            mStore.requestPasswordReset(email);
            return new JSONObject().put("email", email);
        }

        Account me = signedIn(r, n == 2 && "users".equals(root) && "me".equals(r.getSegment(1)));
        if ("users".equals(root)) {
            return routeUsers(r, me);
        } else if ("clips".equals(root)) {
            return routeClips(r, me);
        } else if ("tags".equals(root)) {
            if (n == 1 && method.equals("GET")) {
                String query = r.getParam("q") == null ? "" : r.getParam("q");
                List<TagRecord> tags = mStore.searchTags(query, "true".equals(r.getParam("exact")));
                return tags(page(tags, 0, r.getLongParam("max_items", tags.size())), me, null);
            } else if (n == 2 && method.equals("GET")) {
                return tags(Arrays.asList(mStore.getTag(r.getSegment(1))), me, null);
            }
        } else if ("feeds".equals(root) && n == 4 && "snipper".equals(r.getSegment(2))
                && "clips".equals(r.getSegment(3)) && method.equals("GET")) {
            List<ClipRecord> clips = page(mStore.getFeedClips(mStore.getTagByFeedId(r.getSegment(1))), r);
            JSONArray array = new JSONArray();
            for (ClipRecord clip : clips) {
                array.put(new JSONObject().put("clip", clip(clip, me)));
            }
            return new JSONObject().put("timestamp", mStore.now()).put("feed_clips", array);
        }
        throw new Failure(404, "No resource " + method + " " + r.mRawPathWithQuery);
    }

    private JSONObject routeUsers(BackendRequest r, Account me) throws JSONException {
        int n = r.mSegments.size();
        String method = r.mMethod;
        if (n == 1 && method.equals("GET")) {
            return searchUsers(r, me);
        }
        if (n == 2 && "me".equals(r.getSegment(1)) && method.equals("GET")) {
            return users(Arrays.asList(me), me);
        }
        if (n == 2 && "suggested".equals(r.getSegment(1)) && method.equals("GET")) {
            return users(page(mStore.getSuggestedUsers(me), r), me);
        }
        Account user = "me".equals(r.getSegment(1)) ? me : mStore.getUser(r.getSegment(1));
        if (n == 2 && method.equals("PUT")) {
            requireSelf(me, user);
            return updateUser(r, user);
        }
        String sub = r.getSegment(2);
        if ("settings".equals(sub) && n == 3) {
            requireSelf(me, user);
            if (method.equals("PUT")) {
                JSONObject push = r.getJsonBody().getJSONObject("push_notification_settings");
                for (String key : BackendStore.PUSH_SETTING_KEYS) {
                    if (push.has(key)) {
                        user.mPushSettings.put(key, push.getBoolean(key));
                    }
                }
            } else if (!method.equals("GET")) {
                throw new Failure(405, "Method not allowed");
            }
            return new JSONObject().put("settings",
                    new JSONObject().put("push_notification_settings", new JSONObject(user.mPushSettings)));
        }
        if ("devices".equals(sub)) {
            requireSelf(me, user);
            if (n == 3 && method.equals("PUT")) {
                JSONObject device = r.getJsonBody();
                String deviceId = device.optString("device_id", "");
                if (deviceId.isEmpty()) {
                    throw new Failure(400, "A device needs its device_id");
                }
                user.mDevices.put(deviceId, device.toString());
            } else if (n == 4 && method.equals("DELETE")) {
                if (user.mDevices.remove(r.getSegment(3)) == null) {
                    throw new Failure(404, "No device " + r.getSegment(3));
                }
            } else {
                throw new Failure(405, "Method not allowed");
            }
            JSONArray devices = new JSONArray();
            for (String device : user.mDevices.values()) {
                devices.put(new JSONObject(device));
            }
            return new JSONObject().put("devices", devices);
        }
        if ("timeline".equals(sub)) {
            return routeTimeline(r, me, user);
        }
        if ("news".equals(sub)) {
            requireSelf(me, user);
            if (n == 3 && method.equals("GET")) {
                return news(page(mStore.getNews(user), r), user);
            }
            NewsEntry entry = mStore.getNewsEntry(user, r.getSegment(3));
            if (n == 4 && method.equals("PUT")) {
                mStore.setNewsRead(user, entry, r.getJsonBody().optBoolean("is_read", true));
            } else if (!(n == 4 && method.equals("GET"))) {
                throw new Failure(405, "Method not allowed");
            }
            return news(Arrays.asList(entry), user);
        }
        if ("followers".equals(sub) && n == 3 && method.equals("GET")) {
            return users(page(mStore.getFollowers(user), r), me);
        }
        if ("followees".equals(sub)) {
            if (n == 3 && method.equals("GET")) {
                return users(page(mStore.getFollowees(user), r), me);
            }
            requireSelf(me, user);
            Account other;
            if (n == 3 && method.equals("POST")) {
                other = mStore.getUser(r.getJsonBody().optString("id", ""));
                mStore.follow(user, other);
            } else if (n == 4 && method.equals("DELETE")) {
                other = mStore.getUser(r.getSegment(3));
                mStore.unfollow(user, other);
            } else {
                throw new Failure(405, "Method not allowed");
            }
            return users(Arrays.asList(other), me);
        }
        if ("tags".equals(sub)) {
            if (n == 3 && method.equals("GET")) {
                List<Weighted<TagRecord>> weighted = mStore.getSuggestedTags(user);
                List<TagRecord> tags = new ArrayList<TagRecord>();
                for (Weighted<TagRecord> tag : weighted) {
                    tags.add(tag.mItem);
                }
                return tags(page(tags, r), me, weighted);
            }
            if ("subscriptions".equals(r.getSegment(3))) {
                if (n == 4 && method.equals("GET")) {
                    return tags(mStore.getSubscriptions(user), me, null);
                }
                requireSelf(me, user);
                TagRecord tag;
                if (n == 4 && method.equals("POST")) {
                    tag = mStore.getTag(r.getJsonBody().optString("id", ""));
                    mStore.subscribe(user, tag);
                } else if (n == 5 && method.equals("DELETE")) {
                    tag = mStore.getTag(r.getSegment(4));
                    mStore.unsubscribe(user, tag);
                } else {
                    throw new Failure(405, "Method not allowed");
                }
                return tags(Arrays.asList(tag), me, null);
            }
        }
        throw new Failure(404, "No resource " + method + " " + r.mRawPathWithQuery);
    }

    private JSONObject routeTimeline(BackendRequest r, Account me, Account user) throws JSONException {
        int n = r.mSegments.size();
        String method = r.mMethod;
        if (n == 3 && method.equals("GET")) {
            boolean privateMode = !"public".equals(r.getParam("mode"));
            if (privateMode) {
                requireSelf(me, user);
            }
            String since = r.getParam("since");
            Long sinceTime = since == null || since.isEmpty() ? null : r.getLongParam("since", 0);
            return timeline(page(mStore.getTimeline(user, privateMode, sinceTime), r), user, me);
        }
        requireSelf(me, user);
        if (n == 4 && method.equals("GET")) {
            ClipRecord clip = mStore.getClip(r.getSegment(3));
            if (!mStore.getTimeline(user, true, null).contains(clip)) {
                throw new Failure(404, "No timeline event " + clip.mId);
            }
            return timeline(Arrays.asList(clip), user, me);
        }
        if (n == 5 && "clips".equals(r.getSegment(3)) && method.equals("DELETE")) {
            ClipRecord clip = mStore.getClip(r.getSegment(4));
            mStore.hideClip(user, clip);
            return new JSONObject().put("clip", clip(clip, me));
        }
        throw new Failure(404, "No resource " + method + " " + r.mRawPathWithQuery);
    }

    private JSONObject routeClips(BackendRequest r, Account me) throws JSONException {
        int n = r.mSegments.size();
        String method = r.mMethod;
        if (n == 1 && method.equals("POST")) {
            return new JSONObject().put("clip", clip(postClip(r, me), me));
        }
        if (n == 2 && "suggested".equals(r.getSegment(1)) && method.equals("GET")) {
            JSONArray array = new JSONArray();
            for (Weighted<ClipRecord> suggestion : page(mStore.getSuggestedClips(me), r)) {
                array.put(new JSONObject().put("clip", clip(suggestion.mItem, me)).put("weight", suggestion.mWeight));
            }
            return new JSONObject().put("suggestions", array);
        }
        ClipRecord clip = mStore.getClip(r.getSegment(1));
        if (n == 2 && method.equals("GET")) {
            return new JSONObject().put("clip", clip(clip, me));
        }
        if (n == 2 && method.equals("DELETE")) {
            JSONObject json = clip(clip, me);
            mStore.deleteClip(me, clip);
            return new JSONObject().put("clip", json);
        }
        String sub = r.getSegment(2);
        if ("comments".equals(sub) && n == 3) {
            List<CommentRecord> comments;
            if (method.equals("POST")) {
                comments = Arrays.asList(mStore.comment(me, clip, r.getJsonBody().optString("message", "")));
            } else if (method.equals("GET")) {
                comments = page(clip.mComments, r);
            } else {
                throw new Failure(405, "Method not allowed");
            }
            JSONArray array = new JSONArray();
            for (CommentRecord comment : comments) {
                array.put(comment(comment, me));
            }
            return new JSONObject().put("clip", clip(clip, me)).put("comments", array);
        }
        if ("likes".equals(sub)) {
            if (n == 3 && method.equals("GET")) {
                return users(page(mStore.getLikers(clip), r), me);
            } else if (n == 3 && method.equals("POST")) {
                mStore.like(me, clip);
            } else if (n == 4 && method.equals("DELETE")) {
                requireSelf(me, mStore.getUser(r.getSegment(3)));
                mStore.unlike(me, clip);
            } else {
                throw new Failure(405, "Method not allowed");
            }
            return new JSONObject().put("clip", clip(clip, me));
        }
        throw new Failure(404, "No resource " + method + " " + r.mRawPathWithQuery);
    }

    // ---- calls with bodies

    private JSONObject registerWithEmail(BackendRequest r) throws JSONException {
        JSONObject json;
        BackendRequest.Part picture = null;
        if (r.isMultipart()) {
            Map<String, BackendRequest.Part> parts = r.getParts();
            json = parts.containsKey("user") ? new JSONObject(parts.get("user").getText()) : new JSONObject();
            picture = parts.get("picture_file");
        } else {
            json = r.getJsonBody();
        }
        Account account = mStore.createEmailUser(json.optString("email", null), json.optString("password", null),
                json.optString("first_name", null), json.optString("last_name", null),
                json.optString("display_name", null));
        applyUserFields(account, json, picture);
        return users(Arrays.asList(account), account);
    }

    private JSONObject updateUser(BackendRequest r, Account user) throws JSONException {
        JSONObject json;
        BackendRequest.Part picture = null;
        if (r.isMultipart()) {
            Map<String, BackendRequest.Part> parts = r.getParts();
            json = parts.containsKey("user") ? new JSONObject(parts.get("user").getText()) : new JSONObject();
            picture = parts.get("picture_file");
        } else {
            json = r.getJsonBody();
        }
        if (json.has("email")) {
            mStore.setEmail(user, json.getString("email"));
        }
        if (json.has("password")) {
            user.mPasswordHash = json.getString("password");
        }
        applyUserFields(user, json, picture);
        return users(Arrays.asList(user), user);
    }

    /** Sets the profile fields a user JSON holds (and the picture, when one was uploaded). */
    private void applyUserFields(Account user, JSONObject json, BackendRequest.Part picture) throws JSONException {
        if (json.has("snipper_name")) {
            mStore.setSnipperName(user, json.getString("snipper_name"));
        }
        if (json.has("display_name")) {
            user.mDisplayName = json.getString("display_name");
        }
        if (json.has("first_name")) {
            user.mFirstName = json.getString("first_name");
        }
        if (json.has("last_name")) {
            user.mLastName = json.getString("last_name");
        }
        if (json.has("about")) {
            user.mAbout = json.getString("about");
        }
        if (picture != null) {
            user.mPictureKey = mStore.putFile(picture.mBytes, contentTypeOf(picture, "image/jpeg"));
        }
    }

    private ClipRecord postClip(BackendRequest r, Account me) throws JSONException {
        if (!r.isMultipart()) {
            throw new Failure(400, "A clip is posted as multipart/form-data");
        }
        Map<String, BackendRequest.Part> parts = r.getParts();
        if (!parts.containsKey("clip")) {
            throw new Failure(400, "Missing part clip");
        }
        JSONObject clip = new JSONObject(parts.get("clip").getText());
        // The social_share_info part asks to share on Facebook/Twitter, which cannot be reached
        // from here; only its form is checked.
        if (parts.containsKey("social_share_info") && !parts.get("social_share_info").getText().isEmpty()) {
            new JSONObject(parts.get("social_share_info").getText());
        }
        String repostFromId = clip.has("repost_from") ? clip.getJSONObject("repost_from").optString("id", "") : null;
        String videoKey = null;
        BackendRequest.Part file = parts.get("file");
        if (file != null && repostFromId == null && file.mBytes.length == 0) {
            throw new Failure(400, "The video file is empty");
        }
        if (file != null && repostFromId == null) {
            videoKey = mStore.putFile(file.mBytes, contentTypeOf(file, "video/mp4"));
        }
        JSONObject geo = clip.optJSONObject("geo");
        return mStore.postClip(me, clip.optString("title", null), clip.optString("duration", null),
                geo != null ? geo.optString("latitude", null) : null,
                geo != null ? geo.optString("longitude", null) : null, videoKey, repostFromId);
    }

    private static String contentTypeOf(BackendRequest.Part part, String fallback) {
        String type = part.mFileName != null ? java.net.URLConnection.guessContentTypeFromName(part.mFileName) : null;
        return type != null ? type : fallback;
    }

    private JSONObject searchUsers(BackendRequest r, Account me) throws JSONException {
        // Several q parameters, or one raw q holding a "+"-joined list, give several terms.
        List<String> terms = new ArrayList<String>();
        if (r.mRawQuery.containsKey("q")) {
            for (String raw : r.mRawQuery.get("q")) {
                for (String term : raw.split("\\+")) {
                    terms.add(BackendRequest.decode(term).trim());
                }
            }
        }
        Set<String> scopes = new HashSet<String>(r.getParams("scope"));
        if (scopes.isEmpty()) {
            scopes.addAll(Arrays.asList("DISPLAY_NAME", "SNIPPER_NAME"));
        }
        List<Account> found = mStore.searchUsers(terms, scopes, "true".equals(r.getParam("exact")));
        found.remove(me);
        long max = r.getLongParam("maxHits", r.getLongParam("max_items", found.size()));
        return users(page(found, 0, max), me);
    }

    // ---- authentication

    /**
     * The account that signed the request (see the app's helpers/SecurityHelper): 401 for a
     * missing or wrong signature, and for an unknown account 404 on users/me and 401 elsewhere.
     */
    private Account signedIn(BackendRequest r, boolean isUserMe) {
        String realm = r.mHeaders.get("x-auth-realm");
        String token = r.mHeaders.get("x-auth-token");
        String timestamp = r.mHeaders.get("x-auth-timestamp");
        String signature = r.mHeaders.get("x-auth-signature");
        if (realm == null || token == null || timestamp == null || signature == null) {
            throw new Failure(401, "Request not signed");
        }
        Account account = mStore.findByToken(realm, token);
        if (account == null) {
            throw new Failure(isUserMe ? 404 : 401, "No account " + token + " in realm " + realm);
        }
        String secret = mStore.secretOf(realm, account);
        if (secret == null || !MessageDigest.isEqual(signature.getBytes(UTF_8), hmacSha256Hex(secret,
                r.mMethod + "\n" + r.mRawPathWithQuery + "\n" + timestamp).getBytes(UTF_8))) {
            throw new Failure(401, "Wrong signature");
        }
        return account;
    }

    private static String hmacSha256Hex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void requireSelf(Account me, Account user) {
        if (me != user) {
            throw new Failure(403, "Only for the user's own account");
        }
    }

    // ---- paging

    private static <T> List<T> page(List<T> list, BackendRequest r) {
        return page(list, r.getLongParam("offset", 0), r.getLongParam("max_items", list.size()));
    }

    private static <T> List<T> page(List<T> list, long offset, long maxItems) {
        int from = (int) Math.min(Math.max(offset, 0), list.size());
        int to = (int) Math.min(from + Math.max(maxItems, 0), list.size());
        return new ArrayList<T>(list.subList(from, to));
    }

    // ---- JSON of the app's models

    private JSONObject users(List<Account> accounts, Account viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (Account account : accounts) {
            array.put(user(account, viewer));
        }
        return new JSONObject().put("users", array);
    }

    private JSONObject user(Account user, Account viewer) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", user.mId)
                .put("display_name", user.mDisplayName)
                .put("snipper_name", user.mSnipperName)
                .put("email", user.mEmail)
                .put("username", user.getUsername())
                .put("first_name", user.mFirstName)
                .put("last_name", user.mLastName)
                .put("profile_pic_url", user.mPictureKey != null ? mFilesUrl + user.mPictureKey : null)
                .put("about", user.mAbout)
                .put("facebook_id", user.mFacebookId)
                .put("nr_of_clips", mStore.getClipsOf(user).size())
                .put("nr_of_followers", mStore.getFollowers(user).size())
                .put("nr_of_followees", user.mFollowees.size());
        if (viewer != null && viewer != user) {
            json.put("is_following", mStore.isFollowing(viewer, user));
        }
        return json;
    }

    private JSONObject clip(ClipRecord clip, Account viewer) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", clip.mId)
                .put("title", clip.mTitle)
                .put("user", user(mStore.getUser(clip.mUserId), viewer))
                .put("video", mFilesUrl + clip.mVideoKey)
                .put("thumb", mFilesUrl + BackendServer.PLACEHOLDER_IMAGE)
                .put("still", mFilesUrl + BackendServer.PLACEHOLDER_IMAGE)
                .put("duration", clip.mDuration)
                .put("date_posted", clip.mDatePosted)
                .put("nr_of_likes", clip.mLikes.size())
                .put("nr_of_comments", clip.mComments.size())
                .put("is_liked_by_me", viewer != null && clip.mLikes.containsKey(viewer.mId));
        ClipRecord original = mStore.getRepostedClip(clip);
        if (original != null) {
            json.put("repost_from", clip(original, viewer));
        }
        if (clip.mLatitude != null && clip.mLongitude != null) {
            json.put("geo", new JSONObject().put("latitude", clip.mLatitude).put("longitude", clip.mLongitude));
        }
        return json;
    }

    private JSONObject comment(CommentRecord comment, Account viewer) throws JSONException {
        return new JSONObject()
                .put("message", comment.mMessage)
                .put("user", user(mStore.getUser(comment.mUserId), viewer))
                .put("date", comment.mDate);
    }

    private JSONObject tags(List<TagRecord> tags, Account viewer, List<Weighted<TagRecord>> weights)
            throws JSONException {
        JSONArray array = new JSONArray();
        for (TagRecord tag : tags) {
            JSONObject json = new JSONObject()
                    .put("id", tag.mId)
                    .put("tag", tag.mText)
                    .put("feed_id", tag.mFeedId)
                    .put("is_subscribed", viewer.mSubscribedTagIds.contains(tag.mId));
            if (weights != null) {
                for (Weighted<TagRecord> weighted : weights) {
                    if (weighted.mItem == tag) {
                        json.put("weight", weighted.mWeight);
                    }
                }
            }
            array.put(json);
        }
        return new JSONObject().put("tags", array);
    }

    /** Timeline events of the owner's timeline; an event's id is its clip's id. */
    private JSONObject timeline(List<ClipRecord> clips, Account owner, Account viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (ClipRecord clip : clips) {
            JSONObject event = new JSONObject().put("id", clip.mId);
            if (clip.mUserId.equals(owner.mId)) {
                event.put("self_posted_clip", new JSONObject().put("clip", clip(clip, viewer)));
            } else {
                event.put("followee_posted_clip", new JSONObject().put("clip", clip(clip, viewer))
                        .put("followee", user(mStore.getUser(clip.mUserId), viewer)));
            }
            array.put(event);
        }
        return new JSONObject().put("timestamp", mStore.now()).put("owner", user(owner, viewer))
                .put("timeline", array);
    }

    private JSONObject news(List<NewsEntry> entries, Account user) throws JSONException {
        JSONArray array = new JSONArray();
        for (NewsEntry entry : entries) {
            JSONObject event = new JSONObject();
            if (entry.mType.equals("user_started_following_you")) {
                event.put("follower", user(entry.mActor, user));
            } else {
                event.put("actor", user(entry.mActor, user)).put("clip", clip(entry.mClip, user));
            }
            if (entry.mComment != null) {
                event.put("comment", comment(entry.mComment, user));
            }
            array.put(new JSONObject()
                    .put("id", entry.mId)
                    .put("timestamp", entry.mTimestamp)
                    .put("is_read", user.mReadNewsIds.contains(entry.mId))
                    .put(entry.mType, event));
        }
        return new JSONObject().put("timestamp", mStore.now()).put("news", array);
    }
}
