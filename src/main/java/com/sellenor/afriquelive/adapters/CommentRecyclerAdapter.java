/*
 * Shows comments, each a map of string fields, in CommentHolder rows. Binding first decides
 * whether a comment is the user's own, by matching the stored nickname, or a SHA-1 of "me_" plus
 * the stored email, against the entry. It then builds a relative time, parses optional media JSON
 * and hands off to setMyComment or setOtherComment. Like and unlike counts live as strings in the
 * entries and are parsed on each read or increment.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentHolder> implements CommentAdapterInterface {
	private static final String TAG = CommentRecyclerAdapter.class.getName();
	// Data
	static Map<String,String> mDataHolder = new HashMap<String,String>();
	List<Map<String,String>> mData;

	/**
	 * Holds the hashed email once constructed, compared with each entry's feeduser; a null or
	 * empty email is kept unhashed.
	 */
	String mFeedUser = null;
	private String mMe;

	private static final Gson gson = new Gson();

	/**
	 * Each adapter keeps its own context and listeners; the settings and formatters are static, so
	 * each new adapter replaces them for all instances.
	 */
	CommentRecyclerAdapter mInstance = null;
	View.OnClickListener mListener;
	View.OnClickListener mAvatarListener;

	// Others
	Context mContext;
	private static Settings mSettings;
	private FeedManager mFma;

	private static PrettyTime mPrettyTime;
	static SimpleDateFormat mSimpleDateFormater;
	static SimpleDateFormat mSimpleDateFormaterUTC;


	public CommentRecyclerAdapter(Context context, List<Map<String, String>> data,
								  View.OnClickListener commentListener, View.OnClickListener avatarListener)
	{
		super();

		mContext = context;
		mData = data;
		mSettings = Settings.getInstance(mContext);
		mFma = new FeedManager(mContext);

		mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
		mMe = mSettings.getUserNickname();
		mFeedUser = mSettings.getUserEmail();
		if (null!=mFeedUser && !mFeedUser.equals("")) mFeedUser = Utils.getRealSHA1("me_"+mFeedUser);

		// Same pattern in two zones: gmtime values are read as UTC, created values in the device
		// zone.
		mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

		mListener = commentListener;
		mAvatarListener = avatarListener;

		mInstance = this;
	}

	public FeedManager getFeedManager() {
		return mFma;
	}

	public void clear() {
		// Size is taken first and index 0 removed that many times; e.g. 3 entries give three
		// removals and one notifyItemRangeRemoved(0, 3).
		int size = mData.size();
		if (size>0) {
			for (int i = 0; i < size; i++) {
				mData.remove(0);
			}

			notifyItemRangeRemoved(0, size);
		}
	}

	public void setData(List<Map<String, String>> data) {
		// A null list keeps the current one; observers are not notified here.
		if (null==data) return;
		mData = data;
	}

	@Override
	public Map<String, String> getEntry(int i) {
		// Out-of-range indexes give null here, while the count methods below call mData.get
		// directly and throw.
		if (i<0) return null;
		if (null==mData || i>mData.size()-1) return null;
		return mData.get(i);
	}

	@Override
	public int getLikes(int i) {
		int result = 0;
		Map<String, String> item = mData.get(i);
		if (item.containsKey("likes")) {
			try {
				// A missing or non-numeric value counts as 0.
				result = Integer.parseInt(item.get("likes"));
			} catch (NumberFormatException ignored) { }
		}
		return result;
	}

	@Override
	public int getUnLikes(int i) {
		int result = 0;
		Map<String, String> item = mData.get(i);
		if (item.containsKey("unlikes")) {
			try {
				result = Integer.parseInt(item.get("unlikes"));
			} catch (NumberFormatException ignored) { }
		}
		return result;
	}

	@Override
	public int incrementLikes(int i) {
		int result = 0;
		Map<String, String> item = mData.get(i);
		// Only a present, numeric count is bumped and written back, e.g. "4" becomes "5" and 5 is
		// returned; otherwise 0 is returned and the entry is unchanged.
		if (item.containsKey("likes")) {
			try {
				result = Integer.parseInt(item.get("likes"));
				result++;
				this.mData.get(i).put("likes",""+result);
			} catch (NumberFormatException ignored) { }
		}
		return result;
	}

	@Override
	public int incrementUnLikes(int i) {
		int result = 0;
		Map<String, String> item = mData.get(i);
		if (item.containsKey("unlikes")) {
			try {
				result = Integer.parseInt(item.get("unlikes"));
				result++;
				this.mData.get(i).put("unlikes",""+result);
			} catch (NumberFormatException ignored) { }
		}
		return result;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public void onBindViewHolder(CommentHolder holder, int i)
	{

		final Map<String, String> item = mData.get(i);
		String  name = item.get("name");
		final String  commentID = item.get("commentID");
		String message = item.get("comment");
		final String  loading = item.get("loading");
		if (null==name && null==message) {
			holder.commentRoot.setVisibility(View.GONE);
			return;
		}

		if (null!=message) message = message.replace("'","'");
		else message = "";
		if (null==name) name = "";
		final String  avatarUrl = item.get("avatar");
		final String  feeduser = item.get("feeduser");


		// Date
		String created = null;
		String dateAgo = "";
		boolean isMe = false;
		// Re-read on every bind so a nickname saved below during an earlier bind is picked up.
		mMe = mSettings.getUserNickname();
		if (null!= name && null!=mMe && mMe.equals(name))
		{
			isMe = true;
		}
		// A feeduser match also marks the comment as own and, if no nickname is stored yet, saves
		// the entry's name as the nickname.
		if (null!=feeduser && null!=mFeedUser && mFeedUser.equals(feeduser))
		{
			isMe = true;
			if ((null==mMe || mMe.equals(""))
					&& !(null==name || name.equals(""))) {
				mSettings.setUserNickname(name);
			}
		}

		if (item.containsKey("created")) {
			created = item.get("created");
			try {
				Date date = mSimpleDateFormater.parse(created);
				dateAgo = mPrettyTime.format(date);
			} catch (ParseException ignored) {
			}
		}
		// Checked after created, so a usable gmtime overrides it; the all-zero date is skipped and
		// the created-based time stays.
		if (item.containsKey("gmtime")) {
			String gmtime = item.get("gmtime");
			if (null!=gmtime && !gmtime.equals("0000-00-00 00:00:00")) {
				try {
					Date date = mSimpleDateFormaterUTC.parse(gmtime);
					dateAgo = mPrettyTime.format(date);
				} catch (ParseException ignored) {
				}
			}
		}

		HashMap<String, Object> media = null;
		if (item.containsKey("media")) {
			try {
				// Unparsable JSON leaves media null; when parsed, the message, feeduser, row index
				// and commentId are added for the holder.
				media = gson.fromJson(item.get("media"), HashMap.class);
				if (null!=media) {
					media.put("comment",message);
					media.put("feeduser",feeduser);
					media.put("index",i);
					media.put("commentId",commentID);
				}
			} catch (JsonSyntaxException | ClassCastException ignored){
			}
		}

		boolean commentLoading = false;
		// Any non-empty loading value turns the loading state on.
		if (null!=loading && !loading.equals("")) commentLoading = true;
		if (commentLoading) {
			holder.showCommentLoading(true);
		} else {
			holder.showCommentLoading(false);
		}

		// Only other users' comments get this UserComment; own comments get the loading flag
		// instead.
		UserComment userComment = UserComment.fromComment(item);

		if (!isMe) {
			holder.setOtherComment(i,name,message,dateAgo,created,avatarUrl,media,userComment);
		} else {
			holder.setMyComment(i,name,message,dateAgo,created,avatarUrl,media,commentLoading);
		}
	}

	@Override
	public CommentHolder onCreateViewHolder(ViewGroup parent,int type) {
		// The view type is used as an index into mData; an empty entry there hides the inflated
		// view.
		Map<String, String> item = mData.get(type);
		View v;
		// Inflated against the parent without attaching, as RecyclerView attaches rows itself.
		v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_alt, parent, false);
		if (item.isEmpty()) {
			v.setVisibility(View.GONE);
		}

		return new CommentHolder(mContext, this, v, mAvatarListener, mListener);
	}
}
