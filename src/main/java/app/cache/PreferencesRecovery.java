/*
 * Moves values from a plain SharedPreferences file into an EncryptedPreferences store of the same
 * name and mode, merging them with what the encrypted store already holds. migrate decides which
 * files are merged and which are only marked done. recoverPreferences reads every plain entry and
 * writes through a single editor that is applied once, after which the migration is marked done.
 * For the main file it routes each key by name to a copy rule or to one of three JSON merge
 * helpers; for other files it copies only keys the encrypted store lacks. In each merge the
 * encrypted (current) value is the base, and the plain (origin) value fills gaps or adds history.
 */
package app.cache;

import app.inapp.model.Campaign;

import app.coordinator.InAppManager;
import app.coordinator.SdkHelper;

import app.inbox.InboxMessage;

import app.log.Dispatcher;
import app.log.Logger;

import app.prefs.EncryptedPreferences;
import app.prefs.SecurePrefs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesRecovery implements SecurePrefs.PrefsMigration {

  /**
   * Holds no state; the nested class has only an empty constructor.
   */
  public static final Companion Companion = new Companion();

  /**
   * Recover Shared Preferences from file provide in application context
   */
  @Override
  public void migrate(Context context, String preferenceName, int mode) throws JSONException {
    // Only three names are recovered: the name mainPreferencesName returns for this context, and
    // two fixed names. Objects.equals makes a null preferenceName fall to the else branch unless
    // mainPreferencesName also returns null.
    if ((Objects.equals(preferenceName, Dispatcher.MainThread.mainPreferencesName(context))
          || Objects.equals(preferenceName, "com.syleza.sdk.data_trackers"))
        || Objects.equals(preferenceName, "deep_link")) {
      recoverPreferences(context, preferenceName, mode);
    } else {
      Logger.log.debug("no need to recover preferences: %s", preferenceName);
      // Any other file is marked migrated without its contents being read.
      SecurePrefs.PrefsHelper.setMigrationDone(context, preferenceName, mode);
    }
  }

  /**
   * Runs from the delayed task posted in recoverPreferences once the main file has been merged. It
   * only logs and starts SdkHelper's asynchronous callback registration.
   */
  public static final void logFcmTokenAfterRecovery(Context context) {
    Logger.log.debug("start logging fcm token after main preferences recovered");
    SdkHelper.registerCallbacksAsync(context);
  }

  /**
   * Merges two campaign-history JSON strings: json from the encrypted store and originJson from
   * the plain file. Each may be a JSON object or a JSON array, which the matching InAppManager
   * helper parses into a map keyed by campaign id. Any other value, or a parse failure, counts as
   * absent.
   */
  public final String mergeCampaignHistory(String json, String originJson) {
    LinkedHashMap<Long, Campaign> campaigns;
    LinkedHashMap<Long, Campaign> originCampaigns;
    LinkedHashMap<Long, Campaign> targetCampaigns;
    if (json != null) {
      try {
        // nextValue peeks at the first value only to pick a parser; the whole string is then
        // parsed again by the JSONObject or JSONArray constructor.
        Object nextValue = new JSONTokener(json).nextValue();
        if (nextValue instanceof JSONObject) {
          campaigns = InAppManager.Companion.parseHistoryObject(new JSONObject(json));
        } else if (nextValue instanceof JSONArray) {
          campaigns = InAppManager.Companion.parseHistoryArray(new JSONArray(json));
        } else {
          campaigns = null;
        }
      } catch (Throwable e) {
        // Any failure, including one from the InAppManager parsers, is logged and treated as no
        // current history, so a corrupt value does not stop the recovery.
        Logger.log.error(e, "parse json failed (campaign): %s", json);
        campaigns = null;
      }
    } else {
      campaigns = null;
    }
    if (originJson != null) {
      try {
        Object originValue = new JSONTokener(originJson).nextValue();
        if (originValue instanceof JSONObject) {
          originCampaigns = InAppManager.Companion.parseHistoryObject(new JSONObject(originJson));
        } else if (originValue instanceof JSONArray) {
          originCampaigns = InAppManager.Companion.parseHistoryArray(new JSONArray(originJson));
        } else {
          originCampaigns = null;
        }
      } catch (Throwable e) {
        Logger.log.error(e, "parse origin json failed (campaign): %s", originJson);
        originCampaigns = null;
      }
    } else {
      originCampaigns = null;
    }
    // When both maps exist, current campaigns keep their order and come first, and origin-only
    // campaigns are appended after them.
    if (campaigns != null && originCampaigns != null) {
      LinkedHashMap<Long, Campaign> mergedCampaigns = new LinkedHashMap<>();
      for (Map.Entry<Long, Campaign> entry : campaigns.entrySet()) {
        long campaignId = entry.getKey().longValue();
        Campaign value = entry.getValue();
        Campaign originCampaign = originCampaigns.get(Long.valueOf(campaignId));
        if (originCampaign == null) {
          Logger.log.debug("no need to recover campaign history: %d", Long.valueOf(campaignId));
        } else {
          Logger.log.debug("recover campaign history (merge): %d", Long.valueOf(campaignId));
          // Example: current history [5, 3] and origin [3, 7] give the set {5, 3, 7}. That set
          // replaces the current list in place and is sorted to [3, 5, 7]. The LinkedHashSet
          // collapses duplicates, and the Campaign object from the current map is mutated and
          // reused.
          Set mergedHistory = new LinkedHashSet();
          mergedHistory.addAll(value.getHistory());
          mergedHistory.addAll(originCampaign.getHistory());
          value.getHistory().clear();
          value.getHistory().addAll(mergedHistory);
          Collections.sort(value.getHistory());
        }
        mergedCampaigns.put(Long.valueOf(campaignId), value);
      }
      Iterator<Map.Entry<Long, Campaign>> it = originCampaigns.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Long, Campaign> originEntry = it.next();
        long originCampaignId = originEntry.getKey().longValue();
        Campaign originCampaign = originEntry.getValue();
        // mergedCampaigns already holds every current id, so this adds only ids missing from the
        // current history, for example origin id 2 when current has only id 1.
        if (mergedCampaigns.get(Long.valueOf(originCampaignId)) == null) {
          Logger.log.debug("recover campaign history (origin): %d", Long.valueOf(originCampaignId));
          mergedCampaigns.put(Long.valueOf(originCampaignId), originCampaign);
        }
      }
      targetCampaigns = mergedCampaigns;
    } else if (campaigns != null) {
      Logger.log.debug("no need to recover campaign history (all)");
      targetCampaigns = campaigns;
    } else if (originCampaigns != null) {
      Logger.log.debug("recover campaigns history (all)");
      targetCampaigns = originCampaigns;
    } else {
      Logger.log.debug("no need to recover campaign history (empty)");
      // With both inputs absent the map is empty, so the method returns "[]" rather than null.
      targetCampaigns = new LinkedHashMap<>();
    }
    // The output is always a JSON array, even when an input was a JSON object. It is built from
    // each Campaign's toJson in map order.
    JSONArray jsonArray = new JSONArray();
    Collection<Campaign> values = targetCampaigns.values();
    for (Campaign campaign : values) {
      jsonArray.put(campaign.toJson());
    }
    return jsonArray.toString();
  }

  /**
   * Reads the plain SharedPreferences file for this name and mode and writes merged values through
   * one editor of the EncryptedPreferences store with the same name and mode. Existing values are
   * read from encryptedPrefs itself, not from the editor.
   */
  public final void recoverPreferences(Context context, String preferenceName, int mode) throws JSONException {
    SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, mode);
    Map<String, ?> all = sharedPreferences.getAll();
    // An empty plain file needs no writes: it is marked migrated and the encrypted store is never
    // opened.
    if (all.isEmpty()) {
      Logger.log.debug("no preferences to recover: %s", preferenceName);
      SecurePrefs.PrefsHelper.setMigrationDone(context, preferenceName, mode);
      return;
    }
    Logger.log.debug("start recover preferences: %s", preferenceName);
    EncryptedPreferences encryptedPrefs = new EncryptedPreferences(context, preferenceName, mode);
    SharedPreferences.Editor editor = encryptedPrefs.edit();
    // Only the main preferences file gets per-key rules; every other recovered file uses the
    // copy-if-absent loop in the else branch.
    if (Objects.equals(Dispatcher.MainThread.mainPreferencesName(context), preferenceName)) {
      Iterator<? extends Map.Entry<String, ?>> it = all.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, ?> entry = it.next();
        String key = entry.getKey();
        Object value = entry.getValue();
        if (key != null) {
          switch (key) {
            case "AIQ_INBOX": {
              Logger.LogWriter log = Logger.log;
              log.debug("start merge inbox status: %s", key);
              // A plain value that is not a String is passed as a null origin, so the merge then
              // keeps only the current inbox JSON.
              SecurePrefs.PrefsHelper.putValue(editor, key, mergeInboxStatus(encryptedPrefs.getString(key, null), (String) (!(value instanceof String) ? null : value)));
              log.debug("finish merge inbox status: %s", key);
              continue;
            }
            case "clickAttributionWindow":
            case "attributionWindow":
            case "fep":
            case "appId":
            case "install_referrer_updated":
              // For these keys the encrypted value wins: the plain value is written only when the
              // encrypted store has no entry for the key.
              if (encryptedPrefs.contains(key)) {
                Logger.log.debug("ignore (existed): %s, %s", key, value);
              } else {
                SecurePrefs.PrefsHelper.putValue(editor, key, value);
              }
              continue;
            case "campaignIdentifier": {
              Logger.LogWriter log = Logger.log;
              log.debug("start merge campaign history: %s", key);
              SecurePrefs.PrefsHelper.putValue(editor, key, mergeCampaignHistory(encryptedPrefs.getString(key, null), (String) (!(value instanceof String) ? null : value)));
              log.debug("finish merge campaign history: %s", key);
              continue;
            }
            case "userIdCreateTime":
            case "QG_USER_ID":
            case "firstLaunchTime": {
              SecurePrefs.PrefsHelper helper = SecurePrefs.PrefsHelper;
              // These keys are copied without a check, so the plain-file value replaces any
              // encrypted one.
              helper.putValue(editor, key, value);
              // keep the user id that was stored before the recovery overwrote it
              if (Objects.equals("QG_USER_ID", key)) {
                // A result of -1 is the default and means no id is stored; in that case no
                // userId_before_recovery entry is written.
                long userIdBeforeRecovery = encryptedPrefs.getLong(key, -1L);
                if (userIdBeforeRecovery != -1L) {
                  helper.putValue(editor, "userId_before_recovery", userIdBeforeRecovery);
                }
              }
              continue;
            }
            case "lastGetUserDetailsTime": {
              Logger.log.debug("clear last get user detail time: %s, %s", key, value);
              // The key is written as 0 whatever either side held.
              SecurePrefs.PrefsHelper.putValue(editor, key, 0L);
              continue;
            }
            case "profileAsString":
            case "userDetailsAsString": {
              Logger.LogWriter log = Logger.log;
              log.debug("start recover json: %s", key);
              // mergeJson returns null when neither side parses, and that null is passed on to
              // putValue.
              SecurePrefs.PrefsHelper.putValue(editor, key, mergeJson(encryptedPrefs.getString(key, null), (String) (!(value instanceof String) ? null : value)));
              log.debug("finish recover json: %s", key);
              continue;
            }
          }
        }
        // Reached by null keys and by keys that match no case. Each case above ends with continue
        // to skip this log, so these keys are not written.
        Logger.log.debug("ignore: %s", key);
      }
      // Posted before editor.apply() below, and only for the main file. After 1000 ms it runs
      // logFcmTokenAfterRecovery.
      Dispatcher.MainThread.postDelayed(1000L, () -> logFcmTokenAfterRecovery(context));
    } else {
      Iterator<? extends Map.Entry<String, ?>> originIterator = all.entrySet().iterator();
      while (originIterator.hasNext()) {
        Map.Entry originEntry = originIterator.next();
        String key = (String) originEntry.getKey();
        Object originValue = originEntry.getValue();
        // Copy-if-absent: an entry already in the encrypted store is kept, so for these files the
        // existing encrypted values win.
        if (encryptedPrefs.contains(key)) {
          Logger.log.debug("ignore (existed): %s", key);
        } else {
          SecurePrefs.PrefsHelper.putValue(editor, key, originValue);
        }
      }
    }
    // A single apply writes all merged values together; the migration is marked done only after
    // this call.
    editor.apply();
    SecurePrefs.PrefsHelper.setMigrationDone(context, preferenceName, mode);
    Logger.log.debug("finish recover preferences: %s", preferenceName);
  }

  /**
   * Merges inbox-status JSON objects keyed by inbox id. When both inputs parse, entries that are
   * not JSON objects are dropped from both sides.
   */
  public final String mergeInboxStatus(String json, String originJson) throws JSONException {
    JSONObject inboxes;
    JSONObject originInboxes;
    if (json != null) {
      try {
        inboxes = new JSONObject(json);
      } catch (Throwable e) {
        Logger.log.error(e, "parse json failed (inbox): %s", json);
        inboxes = null;
      }
    } else {
      inboxes = null;
    }
    if (originJson != null) {
      try {
        originInboxes = new JSONObject(originJson);
      } catch (Throwable e) {
        Logger.log.error(e, "parse origin json failed (inbox): %s", originJson);
        originInboxes = null;
      }
    } else {
      originInboxes = null;
    }
    if (inboxes == null || originInboxes == null) {
      if (inboxes != null) {
        Logger.log.debug("no need to recover inbox status (all)");
      } else if (originInboxes != null) {
        Logger.log.debug("recover inbox status (all)");
        inboxes = originInboxes;
      } else {
        Logger.log.debug("no need to recover inbox status (empty)");
        inboxes = new JSONObject();
      }
    } else {
      JSONObject mergedInboxes = new JSONObject();
      Iterator<String> keys = inboxes.keys();
      while (keys.hasNext()) {
        String inboxKey = keys.next();
        JSONObject inbox = inboxes.optJSONObject(inboxKey);
        if (inbox != null) {
          JSONObject originInbox = originInboxes.optJSONObject(inboxKey);
          if (originInbox != null) {
            InboxMessage.Status status;
            try {
              // optString gives an empty string for a missing status, and valueOf rejects it, so a
              // missing or unknown status counts as UNREAD.
              status = InboxMessage.Status.valueOf(inbox.optString("status"));
            } catch (Throwable e) {
              status = InboxMessage.Status.UNREAD;
            }
            InboxMessage.Status originStatus;
            try {
              originStatus = InboxMessage.Status.valueOf(originInbox.optString("status"));
            } catch (Throwable e) {
              originStatus = InboxMessage.Status.UNREAD;
            }
            // the status further along wins
            if (originStatus.ordinal() > status.ordinal()) {
              Logger.log.debug("update inbox status from origin: %s, %s -> %s", inboxKey, status, originStatus);
              inbox.put("status", originStatus.name());
            }
          }
          mergedInboxes.put(inboxKey, inbox);
          Logger.log.debug("recover inbox: %s", inboxKey);
        }
      }
      Iterator<String> originKeys = originInboxes.keys();
      while (originKeys.hasNext()) {
        String originKey = originKeys.next();
        JSONObject originInbox = originInboxes.optJSONObject(originKey);
        // Adds inboxes that exist only in the plain file; keys whose current entry is a JSON
        // object were already handled in the loop above.
        if (originInbox != null && inboxes.optJSONObject(originKey) == null) {
          mergedInboxes.put(originKey, originInbox);
          Logger.log.debug("recover inbox (origin): %s", originKey);
        }
      }
      inboxes = mergedInboxes;
    }
    // Always returns a JSON object string; with both inputs absent it is "{}".
    return inboxes.toString();
  }

  /**
   * Fills missing top-level keys of the current JSON object from the origin object. Example:
   * current {"a":1} and origin {"a":2,"b":3} give {"a":1,"b":3}. Nested objects are not merged.
   */
  public final String mergeJson(String json, String originJson) throws JSONException {
    JSONObject targetJson;
    JSONObject originObject;
    if (json != null) {
      try {
        targetJson = new JSONObject(json);
      } catch (Throwable e) {
        Logger.log.error(e, "parse json failed: %s", json);
        targetJson = null;
      }
    } else {
      targetJson = null;
    }
    if (originJson != null) {
      try {
        originObject = new JSONObject(originJson);
      } catch (Throwable e) {
        Logger.log.error(e, "parse origin json failed: %s", originJson);
        originObject = null;
      }
    } else {
      originObject = null;
    }
    // When one side is absent the other is returned unchanged; when both are absent the result is
    // null.
    if (targetJson == null) {
      if (originObject != null) {
        return originObject.toString();
      }
      return null;
    } else if (originObject == null) {
      return targetJson.toString();
    } else {
      Iterator<String> keys = originObject.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (targetJson.has(key)) {
          Logger.log.debug("ignore json (existed): %s", key);
        } else {
          Object originValue = originObject.get(key);
          Logger.log.debug("put json: %s", key);
          targetJson.put(key, originValue);
        }
      }
      return targetJson.toString();
    }
  }

  /**
   * Empty holder exposed through the static Companion field; it has no members besides its
   * constructor.
   */
  public static final class Companion {
    public Companion() {
    }
  }
}
