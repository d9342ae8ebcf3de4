/*
 * Stand-in for the app's REST backend, which cannot be had here: the store behind it. Keeps, in
 * memory, the users and their credentials, follows, clips with their uploaded files, likes,
 * comments, tags, tag subscriptions, hidden clips, read news, push settings and devices, and
 * derives from them timelines, tag feeds, news and suggestions.
 */
package com.zenvevik.snipper.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStore {

    /** The app's own pattern for #tags and @mentions (helpers/SnipperTextParser). */
    static final Pattern TAG_PATTERN = Pattern.compile("#([A-Za-z0-9_]+)");
    static final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-z0-9_]+)");
    static final Pattern SNIPPER_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

    static final String[] PUSH_SETTING_KEYS = {"user_liked_your_clip", "user_commented_on_your_clip",
            "user_started_following_you", "followee_posted_new_clip", "user_mentioned_you"};

    /** A refused request: the HTTP status to answer and why. */
    public static class Failure extends RuntimeException {
        public final int mStatus;

        public Failure(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    public static class Account {
        public final String mId;
        public String mEmail;
        /** Upper-case hex SHA-1 of the password, the secret of the "snipper" realm. */
        public String mPasswordHash;
        public String mFacebookId;
        /** The access token last sent for mFacebookId, the secret of the "facebook" realm. */
        public String mFacebookToken;
        public String mDisplayName;
        public String mSnipperName;
        public String mFirstName;
        public String mLastName;
        public String mAbout;
        public String mPictureKey;
        /** Followee id to the time the follow started, oldest first. */
        public final Map<String, Long> mFollowees = new LinkedHashMap<String, Long>();
        public final Set<String> mSubscribedTagIds = new LinkedHashSet<String>();
        public final Set<String> mHiddenClipIds = new HashSet<String>();
        public final Set<String> mReadNewsIds = new HashSet<String>();
        public final Map<String, Boolean> mPushSettings = new LinkedHashMap<String, Boolean>();
        /** Device id to the device as the app sent it (a UserDevice JSON object, as text). */
        public final Map<String, String> mDevices = new LinkedHashMap<String, String>();

        Account(String id) {
            mId = id;
            for (String key : PUSH_SETTING_KEYS) {
                mPushSettings.put(key, true);
            }
        }

        /** The login name: the e-mail, or the Facebook id for a Facebook-only account. */
        public String getUsername() {
            return mEmail != null ? mEmail : mFacebookId;
        }
    }

    public static class ClipRecord {
        public final String mId;
        public final String mUserId;
        public final long mDatePosted;
        public String mTitle;
        public String mDuration;
        public String mVideoKey;
        public String mRepostFromId;
        public String mLatitude;
        public String mLongitude;
        /** Liker id to the time of the like, oldest first. */
        public final Map<String, Long> mLikes = new LinkedHashMap<String, Long>();
        public final List<CommentRecord> mComments = new ArrayList<CommentRecord>();
        public final Set<String> mTagIds = new LinkedHashSet<String>();

        ClipRecord(String id, String userId, long datePosted) {
            mId = id;
            mUserId = userId;
            mDatePosted = datePosted;
        }
    }

    public static class CommentRecord {
        public final String mId;
        public final String mUserId;
        public final String mMessage;
        public final long mDate;

        CommentRecord(String id, String userId, String message, long date) {
            mId = id;
            mUserId = userId;
            mMessage = message;
            mDate = date;
        }
    }

    public static class TagRecord {
        public final String mId;
        public final String mText;
        public final String mFeedId;

        TagRecord(String id, String text) {
            mId = id;
            mText = text;
            mFeedId = "feed" + id;
        }
    }

    public static class StoredFile {
        public final byte[] mBytes;
        public final String mContentType;

        StoredFile(byte[] bytes, String contentType) {
            mBytes = bytes;
            mContentType = contentType;
        }
    }

    /** A derived news item of one user. */
    public static class NewsEntry {
        public final String mId;
        public final String mType;
        public final long mTimestamp;
        public final Account mActor;
        public final ClipRecord mClip;
        public final CommentRecord mComment;

        NewsEntry(String id, String type, long timestamp, Account actor, ClipRecord clip, CommentRecord comment) {
            mId = id;
            mType = type;
            mTimestamp = timestamp;
            mActor = actor;
            mClip = clip;
            mComment = comment;
        }
    }

    /** Something ranked by a weight, higher first. */
    public static class Weighted<T> {
        public final T mItem;
        public final double mWeight;

        Weighted(T item, double weight) {
            mItem = item;
            mWeight = weight;
        }
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final Map<String, ClipRecord> mClips = new LinkedHashMap<String, ClipRecord>();
    private final Map<String, TagRecord> mTags = new LinkedHashMap<String, TagRecord>();
    private final Map<String, StoredFile> mFiles = new LinkedHashMap<String, StoredFile>();
    private final List<String> mPasswordResetRequests = new ArrayList<String>();
    private long mNextId = 1;
    private long mLastTime;

    private String nextId() {
        return String.valueOf(mNextId++);
    }

    /** The current time in epoch milliseconds, strictly increasing so that order is kept. */
    synchronized long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    // ---- accounts

    public synchronized Account createEmailUser(String email, String passwordHash, String firstName,
                                                String lastName, String displayName) {
        if (isEmpty(email) || !email.contains("@") || isEmpty(passwordHash)) {
            throw new Failure(400, "An e-mail address and a password are needed");
        }
        if (findByEmail(email) != null) {
            throw new Failure(409, "E-mail address already registered");
        }
        Account account = new Account(nextId());
        account.mEmail = email;
        account.mPasswordHash = passwordHash;
        account.mFirstName = firstName;
        account.mLastName = lastName;
        account.mDisplayName = displayName;
        mAccounts.put(account.mId, account);
        return account;
    }

    public synchronized Account createFacebookUser(String facebookId, String accessToken) {
        if (isEmpty(facebookId) || isEmpty(accessToken)) {
            throw new Failure(400, "A Facebook id and an access token are needed");
        }
        if (findByFacebookId(facebookId) != null) {
            throw new Failure(409, "Facebook account already registered");
        }
        Account account = new Account(nextId());
        account.mFacebookId = facebookId;
        account.mFacebookToken = accessToken;
        mAccounts.put(account.mId, account);
        return account;
    }

    /**
     * Stores a new access token for a Facebook id: links it to the signed-in account when there is
     * one, else updates the account registered with that Facebook id.
     */
    public synchronized Account updateFacebookToken(Account signedIn, String facebookId, String accessToken) {
        if (isEmpty(facebookId) || isEmpty(accessToken)) {
            throw new Failure(400, "A Facebook id and an access token are needed");
        }
        Account owner = findByFacebookId(facebookId);
        Account account = signedIn != null ? signedIn : owner;
        if (account == null) {
            throw new Failure(404, "No account with this Facebook id");
        }
        if (owner != null && owner != account) {
            throw new Failure(409, "Facebook account linked to another user");
        }
        account.mFacebookId = facebookId;
        account.mFacebookToken = accessToken;
        return account;
    }

    public synchronized void requestPasswordReset(String email) {
        if (isEmpty(email) || findByEmail(email) == null) {
            throw new Failure(400, "Unknown e-mail address");
        }
        // No mail can be sent from here; the request is only recorded.
        mPasswordResetRequests.add(email);
    }

    public synchronized List<String> getPasswordResetRequests() {
        return new ArrayList<String>(mPasswordResetRequests);
    }

    public synchronized Account findByEmail(String email) {
        for (Account account : mAccounts.values()) {
            if (account.mEmail != null && account.mEmail.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Account findByFacebookId(String facebookId) {
        for (Account account : mAccounts.values()) {
            if (account.mFacebookId != null && account.mFacebookId.equals(facebookId)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Account findBySnipperName(String snipperName) {
        for (Account account : mAccounts.values()) {
            if (account.mSnipperName != null && account.mSnipperName.equalsIgnoreCase(snipperName)) {
                return account;
            }
        }
        return null;
    }

    /** The account of a realm's token: the e-mail for "snipper", the Facebook id for "facebook". */
    public synchronized Account findByToken(String realm, String token) {
        if ("snipper".equals(realm)) {
            return findByEmail(token);
        } else if ("facebook".equals(realm)) {
            return findByFacebookId(token);
        }
        return null;
    }

    /** The secret a realm's requests are signed with, or null. */
    public synchronized String secretOf(String realm, Account account) {
        return "snipper".equals(realm) ? account.mPasswordHash : account.mFacebookToken;
    }

    public synchronized Account getUser(String id) {
        Account account = mAccounts.get(id);
        if (account == null) {
            throw new Failure(404, "No user " + id);
        }
        return account;
    }

    public synchronized void setSnipperName(Account account, String snipperName) {
        if (!SNIPPER_NAME_PATTERN.matcher(snipperName).matches()) {
            throw new Failure(400, "A snipper name holds only letters, digits and _");
        }
        Account owner = findBySnipperName(snipperName);
        if (owner != null && owner != account) {
            throw new Failure(409, "Snipper name taken");
        }
        account.mSnipperName = snipperName;
    }

    public synchronized void setEmail(Account account, String email) {
        if (!email.contains("@")) {
            throw new Failure(400, "Invalid e-mail address");
        }
        Account owner = findByEmail(email);
        if (owner != null && owner != account) {
            throw new Failure(409, "E-mail address already registered");
        }
        account.mEmail = email;
    }

    public synchronized List<Account> searchUsers(List<String> terms, Set<String> scopes, boolean exact) {
        List<Account> result = new ArrayList<Account>();
        for (Account account : mAccounts.values()) {
            for (String term : terms) {
                if (matches(account, term, scopes, exact)) {
                    result.add(account);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean matches(Account account, String term, Set<String> scopes, boolean exact) {
        // E-mail and Facebook lookups are always exact; names match as the exact flag says.
        return (scopes.contains("EMAIL") && account.mEmail != null && account.mEmail.equalsIgnoreCase(term))
                || (scopes.contains("FACEBOOK_ID") && term.equals(account.mFacebookId))
                || (scopes.contains("DISPLAY_NAME") && textMatches(account.mDisplayName, term, exact))
                || (scopes.contains("SNIPPER_NAME") && textMatches(account.mSnipperName, term, exact));
    }

    private static boolean textMatches(String text, String term, boolean exact) {
        if (text == null || term.isEmpty()) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerTerm = term.toLowerCase(Locale.ROOT);
        return exact ? lowerText.equals(lowerTerm) : lowerText.contains(lowerTerm);
    }

    // ---- follows

    public synchronized void follow(Account follower, Account followee) {
        if (follower == followee) {
            throw new Failure(400, "Cannot follow oneself");
        }
        if (!follower.mFollowees.containsKey(followee.mId)) {
            follower.mFollowees.put(followee.mId, now());
        }
    }

    public synchronized void unfollow(Account follower, Account followee) {
        follower.mFollowees.remove(followee.mId);
    }

    public synchronized boolean isFollowing(Account follower, Account followee) {
        return follower.mFollowees.containsKey(followee.mId);
    }

    /** The followers of a user, the latest first. */
    public synchronized List<Account> getFollowers(final Account user) {
        List<Account> result = new ArrayList<Account>();
        for (Account account : mAccounts.values()) {
            if (account.mFollowees.containsKey(user.mId)) {
                result.add(account);
            }
        }
        Collections.sort(result, new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                return Long.compare(b.mFollowees.get(user.mId), a.mFollowees.get(user.mId));
            }
        });
        return result;
    }

    /** The users a user follows, the latest first. */
    public synchronized List<Account> getFollowees(Account user) {
        List<Account> result = new ArrayList<Account>();
        for (String id : user.mFollowees.keySet()) {
            result.add(0, mAccounts.get(id));
        }
        return result;
    }

    /** Users the user does not follow yet, the most followed first, then those with most clips. */
    public synchronized List<Account> getSuggestedUsers(Account user) {
        final Map<Account, int[]> ranks = new LinkedHashMap<Account, int[]>();
        for (Account account : mAccounts.values()) {
            if (account != user && !user.mFollowees.containsKey(account.mId)) {
                ranks.put(account, new int[] {getFollowers(account).size(), getClipsOf(account).size()});
            }
        }
        List<Account> result = new ArrayList<Account>(ranks.keySet());
        Collections.sort(result, new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                int[] rankA = ranks.get(a);
                int[] rankB = ranks.get(b);
                return rankA[0] != rankB[0] ? rankB[0] - rankA[0] : rankB[1] - rankA[1];
            }
        });
        return result;
    }

    // ---- clips

    public synchronized String putFile(byte[] bytes, String contentType) {
        String key = "f" + nextId();
        mFiles.put(key, new StoredFile(bytes, contentType));
        return key;
    }

    public synchronized StoredFile getFile(String key) {
        return mFiles.get(key);
    }

    /** Posts a clip with its uploaded video, or, when repostFromId is set, a repost of that clip. */
    public synchronized ClipRecord postClip(Account poster, String title, String duration, String latitude,
                                            String longitude, String videoKey, String repostFromId) {
        ClipRecord clip = new ClipRecord(nextId(), poster.mId, now());
        clip.mLatitude = latitude;
        clip.mLongitude = longitude;
        if (repostFromId != null) {
            ClipRecord original = getClip(repostFromId);
            clip.mRepostFromId = original.mId;
            clip.mTitle = original.mTitle;
            clip.mDuration = original.mDuration;
            clip.mVideoKey = original.mVideoKey;
        } else {
            if (videoKey == null) {
                throw new Failure(400, "A clip needs its video file");
            }
            clip.mTitle = title;
            clip.mDuration = duration;
            clip.mVideoKey = videoKey;
            for (String text : findAll(TAG_PATTERN, title)) {
                clip.mTagIds.add(tagFor(text).mId);
            }
        }
        mClips.put(clip.mId, clip);
        return clip;
    }

    public synchronized ClipRecord getClip(String id) {
        ClipRecord clip = mClips.get(id);
        if (clip == null) {
            throw new Failure(404, "No clip " + id);
        }
        return clip;
    }

    /** The clip a repost points to, or null when it is no repost or the original was deleted. */
    public synchronized ClipRecord getRepostedClip(ClipRecord clip) {
        return clip.mRepostFromId != null ? mClips.get(clip.mRepostFromId) : null;
    }

    public synchronized void deleteClip(Account user, ClipRecord clip) {
        if (!clip.mUserId.equals(user.mId)) {
            throw new Failure(403, "Only the poster can delete a clip");
        }
        mClips.remove(clip.mId);
    }

    public synchronized void hideClip(Account user, ClipRecord clip) {
        user.mHiddenClipIds.add(clip.mId);
    }

    public synchronized List<ClipRecord> getClipsOf(Account user) {
        List<ClipRecord> result = new ArrayList<ClipRecord>();
        for (ClipRecord clip : mClips.values()) {
            if (clip.mUserId.equals(user.mId)) {
                result.add(0, clip);
            }
        }
        return result;
    }

    /**
     * A user's timeline, the latest first: in private mode the clips of the user and of those the
     * user follows, less the hidden ones; in public mode the user's own clips. Only clips posted
     * after since (epoch ms) when it is given.
     */
    public synchronized List<ClipRecord> getTimeline(Account owner, boolean privateMode, Long since) {
        List<ClipRecord> result = new ArrayList<ClipRecord>();
        for (ClipRecord clip : mClips.values()) {
            boolean wanted = privateMode
                    ? (clip.mUserId.equals(owner.mId) || owner.mFollowees.containsKey(clip.mUserId))
                    && !owner.mHiddenClipIds.contains(clip.mId)
                    : clip.mUserId.equals(owner.mId);
            if (wanted && (since == null || clip.mDatePosted > since)) {
                result.add(0, clip);
            }
        }
        return result;
    }

    public synchronized void like(Account user, ClipRecord clip) {
        if (!clip.mLikes.containsKey(user.mId)) {
            clip.mLikes.put(user.mId, now());
        }
    }

    public synchronized void unlike(Account user, ClipRecord clip) {
        clip.mLikes.remove(user.mId);
    }

    /** The users who like a clip, the latest first. */
    public synchronized List<Account> getLikers(ClipRecord clip) {
        List<Account> result = new ArrayList<Account>();
        for (String id : clip.mLikes.keySet()) {
            result.add(0, mAccounts.get(id));
        }
        return result;
    }

    public synchronized CommentRecord comment(Account user, ClipRecord clip, String message) {
        if (isEmpty(message)) {
            throw new Failure(400, "A comment needs a message");
        }
        CommentRecord comment = new CommentRecord(nextId(), user.mId, message, now());
        clip.mComments.add(comment);
        return comment;
    }

    /** Clips of users the user does not follow, weighted by their likes and comments. */
    public synchronized List<Weighted<ClipRecord>> getSuggestedClips(Account user) {
        List<Weighted<ClipRecord>> result = new ArrayList<Weighted<ClipRecord>>();
        for (ClipRecord clip : mClips.values()) {
            if (!clip.mUserId.equals(user.mId) && !user.mFollowees.containsKey(clip.mUserId)
                    && !user.mHiddenClipIds.contains(clip.mId)) {
                result.add(0, new Weighted<ClipRecord>(clip, 1 + clip.mLikes.size() + clip.mComments.size()));
            }
        }
        sortByWeight(result);
        return result;
    }

    // ---- tags

    private TagRecord tagFor(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (TagRecord tag : mTags.values()) {
            if (tag.mText.equals(lower)) {
                return tag;
            }
        }
        TagRecord tag = new TagRecord(nextId(), lower);
        mTags.put(tag.mId, tag);
        return tag;
    }

    public synchronized TagRecord getTag(String id) {
        TagRecord tag = mTags.get(id);
        if (tag == null) {
            throw new Failure(404, "No tag " + id);
        }
        return tag;
    }

    public synchronized TagRecord getTagByFeedId(String feedId) {
        for (TagRecord tag : mTags.values()) {
            if (tag.mFeedId.equals(feedId)) {
                return tag;
            }
        }
        throw new Failure(404, "No feed " + feedId);
    }

    public synchronized List<TagRecord> searchTags(String query, boolean exact) {
        String lower = query.replace("#", "").toLowerCase(Locale.ROOT);
        List<TagRecord> result = new ArrayList<TagRecord>();
        for (TagRecord tag : mTags.values()) {
            if (exact ? tag.mText.equals(lower) : tag.mText.contains(lower)) {
                result.add(tag);
            }
        }
        return result;
    }

    /** The clips tagged with a tag, the latest first. */
    public synchronized List<ClipRecord> getFeedClips(TagRecord tag) {
        List<ClipRecord> result = new ArrayList<ClipRecord>();
        for (ClipRecord clip : mClips.values()) {
            if (clip.mTagIds.contains(tag.mId)) {
                result.add(0, clip);
            }
        }
        return result;
    }

    public synchronized List<TagRecord> getSubscriptions(Account user) {
        List<TagRecord> result = new ArrayList<TagRecord>();
        for (String id : user.mSubscribedTagIds) {
            result.add(mTags.get(id));
        }
        return result;
    }

    public synchronized void subscribe(Account user, TagRecord tag) {
        user.mSubscribedTagIds.add(tag.mId);
    }

    public synchronized void unsubscribe(Account user, TagRecord tag) {
        user.mSubscribedTagIds.remove(tag.mId);
    }

    /**
     * Tags weighted by how many clips carry them, clips of the user and of those the user follows
     * counting double; the weight is relative to the heaviest tag (1.0).
     */
    public synchronized List<Weighted<TagRecord>> getSuggestedTags(Account user) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        int max = 0;
        for (ClipRecord clip : mClips.values()) {
            int add = clip.mUserId.equals(user.mId) || user.mFollowees.containsKey(clip.mUserId) ? 2 : 1;
            for (String tagId : clip.mTagIds) {
                Integer count = counts.get(tagId);
                int value = (count == null ? 0 : count) + add;
                counts.put(tagId, value);
                max = Math.max(max, value);
            }
        }
        List<Weighted<TagRecord>> result = new ArrayList<Weighted<TagRecord>>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            result.add(new Weighted<TagRecord>(mTags.get(entry.getKey()), entry.getValue() / (double) max));
        }
        sortByWeight(result);
        return result;
    }

    // ---- news

    /**
     * A user's news, the latest first, derived from the likes of and comments on the user's clips,
     * the clips and comments of others that mention the user's snipper name, and the user's
     * followers.
     */
    public synchronized List<NewsEntry> getNews(Account user) {
        List<NewsEntry> result = new ArrayList<NewsEntry>();
        for (ClipRecord clip : mClips.values()) {
            boolean own = clip.mUserId.equals(user.mId);
            if (own) {
                for (Map.Entry<String, Long> like : clip.mLikes.entrySet()) {
                    if (!like.getKey().equals(user.mId)) {
                        result.add(new NewsEntry("like-" + clip.mId + "-" + like.getKey(), "user_liked_your_clip",
                                like.getValue(), mAccounts.get(like.getKey()), clip, null));
                    }
                }
            } else if (clip.mRepostFromId == null && mentions(clip.mTitle, user)) {
                result.add(new NewsEntry("mention-clip-" + clip.mId, "user_mentioned_you_in_clip",
                        clip.mDatePosted, mAccounts.get(clip.mUserId), clip, null));
            }
            for (CommentRecord comment : clip.mComments) {
                if (comment.mUserId.equals(user.mId)) {
                    continue;
                }
                if (own) {
                    result.add(new NewsEntry("comment-" + comment.mId, "user_commented_on_your_clip",
                            comment.mDate, mAccounts.get(comment.mUserId), clip, comment));
                } else if (mentions(comment.mMessage, user)) {
                    result.add(new NewsEntry("mention-comment-" + comment.mId, "user_mentioned_you_in_comment",
                            comment.mDate, mAccounts.get(comment.mUserId), clip, comment));
                }
            }
        }
        for (Account follower : getFollowers(user)) {
            result.add(new NewsEntry("follow-" + follower.mId, "user_started_following_you",
                    follower.mFollowees.get(user.mId), follower, null, null));
        }
        Collections.sort(result, new Comparator<NewsEntry>() {
            @Override
            public int compare(NewsEntry a, NewsEntry b) {
                return Long.compare(b.mTimestamp, a.mTimestamp);
            }
        });
        return result;
    }

    public synchronized NewsEntry getNewsEntry(Account user, String newsId) {
        for (NewsEntry entry : getNews(user)) {
            if (entry.mId.equals(newsId)) {
                return entry;
            }
        }
        throw new Failure(404, "No news item " + newsId);
    }

    public synchronized void setNewsRead(Account user, NewsEntry entry, boolean read) {
        if (read) {
            user.mReadNewsIds.add(entry.mId);
        } else {
            user.mReadNewsIds.remove(entry.mId);
        }
    }

    private static boolean mentions(String text, Account user) {
        if (user.mSnipperName == null) {
            return false;
        }
        for (String name : findAll(MENTION_PATTERN, text)) {
            if (name.equalsIgnoreCase(user.mSnipperName)) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers

    private static List<String> findAll(Pattern pattern, String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }
        }
        return result;
    }

    private static <T> void sortByWeight(List<Weighted<T>> list) {
        Collections.sort(list, new Comparator<Weighted<T>>() {
            @Override
            public int compare(Weighted<T> a, Weighted<T> b) {
                return Double.compare(b.mWeight, a.mWeight);
            }
        });
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
