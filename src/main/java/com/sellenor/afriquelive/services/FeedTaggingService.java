/*
 * Runs one tagging pass on a new thread for each start command. The pass loads the untagged feeds
 * from MyFeedDao, builds a tag string from each title with makeTags, and writes it back with
 * update. A RuntimeException is logged and ends the pass early. stopSelf with this start's id
 * stops the service only when no later start has come in since.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tags the stored feeds of the code given as the "code" extra (all codes when it is null) that
 * have no tags yet: the tags are the longer words of the title, then it stops.
 */
public class FeedTaggingService extends Service {

    private static final String TAG = FeedTaggingService.class.getSimpleName();

    /**
     * A word needs at least five letters or digits to become a tag, and at most five distinct tags
     * are kept.
     */
    private static final int MIN_WORD_LENGTH = 5;
    private static final int MAX_TAGS = 5;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent leaves code null, and that null is passed on to getUntagged unchanged.
        final String code = intent != null ? intent.getStringExtra("code") : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyFeedDao dao = new MyFeedDao(getApplicationContext());
                    List<Feed> feeds = dao.getUntagged(code);
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            String tags = makeTags(feed.getTitle());
                            // A title with no word long enough gives an empty string, and that
                            // feed is not updated, so its tags stay empty.
                            if (tags.equals("")) continue;
                            feed.setTags(tags);
                            dao.update(feed);
                        }
                    }
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught here, and stopSelf below still runs after
                    // one.
                    Log.w(TAG, "tagging failed: " + e);
                }
                stopSelf(startId);
            }
        }).start();
        // If the process dies mid-pass, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * For example "Le Sénégal gagne la Coupe" gives "sénégal,gagne,coupe".
     */
    static String makeTags(String title) {
        if (title == null) return "";
        Set<String> tags = new LinkedHashSet<String>();
        // Locale.ROOT lower-casing avoids locale-specific rules. Splitting on runs of anything
        // that is neither a letter nor a digit keeps accented letters inside words, so Sénégal
        // stays whole. A leading separator yields an empty first piece, which the length test
        // drops.
        for (String word : title.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= MIN_WORD_LENGTH) tags.add(word);
            // The size check comes after the add, so the loop stops as soon as the fifth distinct
            // tag is in. A repeated word does not grow the set and does not count toward the five.
            if (tags.size() == MAX_TAGS) break;
        }
        StringBuilder sb = new StringBuilder();
        // LinkedHashSet keeps first-seen order, so tags are joined in title order, separated by
        // commas with no spaces.
        for (String tag : tags) {
            if (sb.length() > 0) sb.append(',');
            sb.append(tag);
        }
        return sb.toString();
    }
}
