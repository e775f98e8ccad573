package backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The score side of the backend replacement: a member's score (kept on its record in Members,
 * which the club's events change) and the score rules, the text of the "scores" key of
 * data.json, answered as QueryOut replies.
 */
class Scores {

	/** OK of a reply about a uid that is no member's. */
	static final int NO_SUCH_MEMBER = 1;

	Scores(Backend backend) throws JSONException {
		String rule = backend.data.getJSONObject("scores").getString("rule");
		backend.soap("getUserScore", params -> {
			JSONObject member = backend.members.byUid(String.valueOf(params.get("uid")));
			return member == null ? Backend.queryOut(NO_SUCH_MEMBER, new JSONObject())
					: Backend.queryOut(0, new JSONObject()
							.put("score", backend.members.score(member)));
		});
		backend.soap("getScoreRule",
				params -> Backend.queryOut(0, new JSONObject().put("memo", rule)));
	}
}
