package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The square (post wall), part of the backend replacement: members' posts with pictures,
 * comments (a reply is a comment whose text starts "回复 nickname："), likes once per member,
 * deleting by the owner only, the lists by author and of the comments on a member's posts, and
 * unread counts after an id. Seeded from the "posts" key of data.json ("forbidden_words", which
 * a comment may not hold, and "seed", the posts with their comments); seeded pictures are files
 * of files/posts, served from /posts/. Lists are newest first; a cursor asks for what is older.
 */
public class Posts {

	// Error codes of the app's elgg/ElggException.
	static final int NO_SUCH_ID = 21301;
	static final int ILLEGAL_WORD = 21302;

	/** Web page of a post, the link that sharing hands on. */
	private static final String SHARE_PAGE = "http://carclub.example/post/";

	/** Comments of a post that its detail holds (the first page). */
	private static final int DETAIL_COMMENTS = 10;

	private static class Post {
		int guid;
		String uid;
		long time;
		String text;
		String picmaster;
		String picsmall;
		String picmediu;
		final Set<String> likers = new HashSet<String>();
	}

	private static class Comment {
		int commid;
		int guid;
		String uid;
		long time;
		String text;
	}

	private final Backend backend;
	private final List<String> forbiddenWords = new ArrayList<String>();
	private final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>();
	private final TreeMap<Integer, Comment> comments = new TreeMap<Integer, Comment>();
	private int lastGuid;
	private int lastCommid;
	/** The last creation time given out; times strictly increase with the ids. */
	private long lastTime;

	Posts(Backend backend) throws JSONException {
		this.backend = backend;
		JSONObject data = backend.data.getJSONObject("posts");
		JSONArray words = data.getJSONArray("forbidden_words");
		for (int i = 0; i < words.length(); i++) {
			forbiddenWords.add(words.getString(i));
		}
		JSONArray seed = data.getJSONArray("seed");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject item = seed.getJSONObject(i);
			JSONArray files = item.optJSONArray("pictures");
			Post post = add(item.getString("uid"), item.getString("text"),
					pictures(files, "master"), pictures(files, "small"), pictures(files, "medium"));
			JSONArray likers = item.optJSONArray("likers");
			for (int j = 0; likers != null && j < likers.length(); j++) {
				post.likers.add(likers.getString(j));
			}
			JSONArray seedComments = item.optJSONArray("comments");
			for (int j = 0; seedComments != null && j < seedComments.length(); j++) {
				JSONObject comment = seedComments.getJSONObject(j);
				comment(comment.getString("uid"), post.guid, comment.getString("text"));
			}
		}
		backend.files("/posts/", new File(backend.folder, "files/posts"));
		backend.rest("post.get_list", this::getList);
		backend.rest("post.get_detail", this::getDetail);
		backend.rest("post.get_comments", this::getComments);
		backend.rest("post.get_unread_count", this::getUnreadCount);
		backend.rest("post.get_unread_comment_count", this::getUnreadCommentCount);
		backend.rest("post.add", this::addPost);
		backend.rest("post.comment", this::addComment);
		backend.rest("post.praise", this::praise);
		backend.rest("post.delete", this::delete);
	}

	/**
	 * The seeded pictures' URLs of one size, in the form the app's uploads give them (with a
	 * query, so that the ";" after each falls outside the path); all sizes are the one file.
	 */
	private String pictures(JSONArray files, String size) throws JSONException {
		String urls = "";
		for (int i = 0; files != null && i < files.length(); i++) {
			urls += "http://" + backend.address() + "/posts/" + files.getString(i) + "?size="
					+ size + ";";
		}
		return urls;
	}

	/** Operator: the member uid posts the text; returns the post's guid. */
	public synchronized int post(String uid, String text) {
		return add(uid, text, "", "", "").guid;
	}

	/** Operator: the member uid comments on the post guid; returns the comment's id. */
	public synchronized int comment(String uid, int guid, String text) {
		Comment comment = new Comment();
		comment.commid = ++lastCommid;
		comment.guid = guid;
		comment.uid = uid;
		comment.time = nextTime();
		comment.text = text;
		comments.put(comment.commid, comment);
		return comment.commid;
	}

	/** A new post; the picture fields are ";"-terminated lists of full URLs, or "". */
	synchronized Post add(String uid, String text, String picmaster, String picsmall,
			String picmediu) {
		Post post = new Post();
		post.guid = ++lastGuid;
		post.uid = uid;
		post.time = nextTime();
		post.text = text;
		post.picmaster = picmaster;
		post.picsmall = picsmall;
		post.picmediu = picmediu;
		posts.put(post.guid, post);
		return post;
	}

	/** The forbidden word that the text holds, or null. */
	String forbiddenWord(String text) {
		for (String word : forbiddenWords) {
			if (text.contains(word)) {
				return word;
			}
		}
		return null;
	}

	private long nextTime() {
		lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
		return lastTime;
	}

	/** Those of the items (newest last) with an id below the cursor (0: all), newest first. */
	private static <T> List<T> page(TreeMap<Integer, T> items, int cursor, int limit,
			Predicate<T> wanted) {
		List<T> page = new ArrayList<T>();
		NavigableMap<Integer, T> older = cursor > 0 ? items.headMap(cursor, false) : items;
		for (T item : older.descendingMap().values()) {
			if (page.size() < limit && wanted.test(item)) {
				page.add(item);
			}
		}
		return page;
	}

	private JSONObject owner(String uid) throws JSONException {
		JSONObject profile = backend.members.profile(backend.members.byUid(uid));
		return new JSONObject().put("uid", uid).put("nickname", profile.getString("nickname"))
				.put("avatar_url", profile.getString("avator_url"));
	}

	private JSONObject json(Post post) throws JSONException {
		int count = 0;
		for (Comment comment : comments.values()) {
			count += comment.guid == post.guid ? 1 : 0;
		}
		return new JSONObject().put("guid", post.guid).put("owner", owner(post.uid))
				.put("time_created", post.time).put("description", post.text)
				.put("commentcount", count).put("recommendcount", post.likers.size())
				.put("audio", "").put("audiolen", 0).put("picmaster", post.picmaster)
				.put("picsmall", post.picsmall).put("picmediu", post.picmediu)
				.put("sharelink", SHARE_PAGE + post.guid);
	}

	private JSONObject json(Comment comment) throws JSONException {
		return new JSONObject().put("commid", comment.commid).put("owner", owner(comment.uid))
				.put("time_created", comment.time).put("comment", comment.text)
				.put("posterid", comment.guid)
				.put("description", posts.get(comment.guid).text);
	}

	private JSONObject infos(List<Comment> list) throws JSONException {
		JSONArray infos = new JSONArray();
		for (Comment comment : list) {
			infos.put(json(comment));
		}
		return new JSONObject().put("infos", infos);
	}

	/** type "all", or "mine": uid's posts. */
	private synchronized JSONObject getList(Map<String, String> params) throws JSONException {
		final String uid = "mine".equals(params.get("type")) ? params.get("uid") : null;
		JSONArray infos = new JSONArray();
		for (Post post : page(posts, Backend.number(params, "maxid"),
				Backend.number(params, "limit"), p -> uid == null || p.uid.equals(uid))) {
			infos.put(json(post));
		}
		return Backend.ok(new JSONObject().put("infos", infos));
	}

	private synchronized JSONObject getDetail(Map<String, String> params) throws JSONException {
		Post post = posts.get(Backend.number(params, "guid"));
		if (post == null) {
			return Backend.error(NO_SUCH_ID, "招贴不存在");
		}
		return Backend.ok(json(post).put("comments",
				infos(page(comments, 0, DETAIL_COMMENTS, c -> c.guid == post.guid))));
	}

	/** type 1: the post guid's comments; 2: others' comments on uid's posts; 3: uid's comments. */
	private synchronized JSONObject getComments(Map<String, String> params)
			throws JSONException {
		final int type = Backend.number(params, "type");
		final int guid = Backend.number(params, "guid");
		final String uid = params.get("uid");
		return Backend.ok(infos(page(comments, Backend.number(params, "lastid"),
				Backend.number(params, "limit"), c -> type == 1 ? c.guid == guid
						: type == 2 ? onPostOf(uid, c) : c.uid.equals(uid))));
	}

	/** Whether the comment is another member's, on one of uid's posts. */
	private boolean onPostOf(String uid, Comment comment) {
		return !comment.uid.equals(uid) && posts.get(comment.guid).uid.equals(uid);
	}

	/** The posts after lastid. */
	private synchronized JSONObject getUnreadCount(Map<String, String> params)
			throws JSONException {
		return Backend.ok(new JSONObject().put("count",
				posts.tailMap(Backend.number(params, "lastid"), false).size()));
	}

	/** Others' comments on uid's posts after lastid. */
	private synchronized JSONObject getUnreadCommentCount(Map<String, String> params)
			throws JSONException {
		int count = 0;
		for (Comment comment : comments.tailMap(Backend.number(params, "lastid"), false)
				.values()) {
			count += onPostOf(params.get("uid"), comment) ? 1 : 0;
		}
		return Backend.ok(new JSONObject().put("count", count));
	}

	/** The error for a member's call on a post: no member logged in, or no such post. */
	private static JSONObject refused(JSONObject member, Post post) throws JSONException {
		if (member == null) {
			return Members.notLoggedIn();
		}
		return post == null ? Backend.error(NO_SUCH_ID, "招贴不存在") : null;
	}

	/**
	 * A member's new post: its text and its pictures' URLs, each size a ";"-terminated list of
	 * full URLs (or ""), stored as given.
	 */
	private synchronized JSONObject addPost(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		if (member == null) {
			return Members.notLoggedIn();
		}
		if (forbiddenWord(params.get("description")) != null) {
			return Backend.error(ILLEGAL_WORD, "不合法词语");
		}
		add(member.getString("uid"), params.get("description"), params.get("picmaster"),
				params.get("picsmall"), params.get("picmediu"));
		return Backend.ok(new JSONObject().put("success", 1));
	}

	private synchronized JSONObject addComment(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		String text = params.get("comment");
		JSONObject refused = refused(member, posts.get(Backend.number(params, "guid")));
		if (refused != null) {
			return refused;
		}
		if (text == null || text.trim().isEmpty()) {
			return Backend.ok(new JSONObject().put("success", 0));
		}
		if (forbiddenWord(text) != null) {
			return Backend.error(ILLEGAL_WORD, "不合法词语");
		}
		comment(member.getString("uid"), Backend.number(params, "guid"), text);
		return Backend.ok(new JSONObject().put("success", 1));
	}

	/** A like, once per member: success 1 with the new count, or -1 when already liked. */
	private synchronized JSONObject praise(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		Post post = posts.get(Backend.number(params, "guid"));
		JSONObject refused = refused(member, post);
		if (refused != null) {
			return refused;
		}
		if (!post.likers.add(member.getString("uid"))) {
			return Backend.ok(new JSONObject().put("success", -1));
		}
		return Backend.ok(new JSONObject().put("success", 1)
				.put("recommendcount", post.likers.size()));
	}

	/** Deletes the post with its comments; only its owner may (success 0 for anyone else). */
	private synchronized JSONObject delete(Map<String, String> params) throws JSONException {
		JSONObject member = backend.members.member(params);
		Post post = posts.get(Backend.number(params, "guid"));
		JSONObject refused = refused(member, post);
		if (refused != null) {
			return refused;
		}
		if (!post.uid.equals(member.getString("uid"))) {
			return Backend.ok(new JSONObject().put("success", 0));
		}
		posts.remove(post.guid);
		comments.values().removeIf(c -> c.guid == post.guid);
		return Backend.ok(new JSONObject().put("success", 1));
	}
}
