/*
 * Keeps local data of Toodledo accounts in step with the server. Every job runs on the single
 * worker thread, whether it comes from startService, the alarm receiver or queueFullSync, so jobs
 * never overlap and the static full-sync state is used by one thread at a time. A full sync takes
 * each account through four passes: queued deletions go up, server deletions come down, server
 * changes are merged, and new or changed local rows are uploaded. Bound clients sit in a list with
 * its own lock and get progress and results from the worker.
 */
package com.quatevio.android.utl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Synchronizes Toodledo accounts (sync_service 1) with the server through ToodledoInterface.
 * startService commands: "full_sync" (optional "send_percent_complete") syncs every such account;
 * "sync_item" ("item_type" 1 task, 2 note, 3 folder, 4 context, 5 goal, 6 location; "item_id";
 * "account_id"; "operation" 1 add, 2 delete with item_id = td_id, 3 modify) uploads one change when
 * instant_upload is on; a failed one is left to the next full sync. Bound clients register with
 * what 1 and unregister with what 2 (replyTo); they get what 1 = progress (arg1 percent) and, after
 * each full sync, what 0 (arg1 result, 1 = success; arg2 1 = items were downloaded).
 * A full sync: pending deletes go up, the server's deletions and changes since last_sync come down
 * (the newer mod time wins over a local change), then new and changed local items go up.
 * All work runs in order on one background thread.
 */
public class Synchronizer extends Service {
	/**
	 * A single thread runs jobs in submission order, so a sync_item queued behind a full sync
	 * waits for it to finish.
	 */
	static final ExecutorService _worker = Executors.newSingleThreadExecutor();
	/**
	 * Guarded by its own monitor, because the main-thread handler adds and removes clients while
	 * the worker sends to them.
	 */
	private static final ArrayList<Messenger> _clients = new ArrayList<Messenger>();
	/**
	 * Counts full syncs queued or running. It is changed and read only under the
	 * Synchronizer.class lock.
	 */
	private static int _fullSyncsQueued = 0;

	/** One kind of item: item_type, table, server kind, pending-delete type, plain columns, and
	 *  columns referring to other items (sent as their td_id) with the item_type they refer to. */
	private static class Kind {
		int type;
		String table, kind, deleteType;
		String[] cols, refCols;
		int[] refTypes;
		/**
		 * Only tasks (1) and notes (2) have a sync_date. Other kinds count as changed locally when
		 * mod_date is later than the account's last_sync.
		 */
		boolean hasSyncDate;

		Kind(int type, String table, String deleteType, String[] cols, String[] refCols, int[] refTypes) {
			this.type = type;
			// The server kind name is the table name, for example "folders".
			this.table = this.kind = table;
			this.deleteType = deleteType;
			this.cols = cols;
			this.refCols = refCols;
			this.refTypes = refTypes;
			hasSyncDate = type <= 2;
		}
	}

	// In sync order: items that others refer to come first.
	private static final Kind[] KINDS = {
		new Kind(3, "folders", "folder", new String[] { "title", "archived", "ordering" }, new String[0], new int[0]),
		new Kind(4, "contexts", "context", new String[] { "title" }, new String[0], new int[0]),
		new Kind(5, "goals", "goal", new String[] { "title", "archived", "level" }, new String[] { "contributes" },
			new int[] { 5 }),
		new Kind(6, "locations", "location", new String[] { "title", "description", "lat", "lon" }, new String[0],
			new int[0]),
		new Kind(2, "notes", "note", new String[] { "title", "note" }, new String[] { "folder_id" }, new int[] { 3 }),
		new Kind(1, "tasks", "task", new String[] { "title", "completed", "completion_date", "location_reminder",
			"priority", "status", "star", "start_date", "due_date", "uses_due_time", "repeat", "rep_advanced",
			"note" }, new String[] { "folder_id", "context_id", "goal_id", "location_id" },
			new int[] { 3, 4, 5, 6 }) };

	// State of the running full sync (worker thread only).
	private static boolean _sendPercent, _downloaded;
	/**
	 * _steps is accounts × (1 + 3 × KINDS.length); with 2 accounts and 6 kinds that is 38 steps.
	 */
	private static int _step, _steps;

	public static synchronized boolean isSyncing() {
		// True from the moment a sync is queued, not only while it runs.
		return _fullSyncsQueued > 0;
	}

	public static String getFailureString(int result) {
		return ToodledoInterface.getFailureString(result);
	}

	/**
	 * Handles registration messages on the main thread, so binding never waits on the worker.
	 */
	private final Messenger _messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (_clients) {
				// A client that binds twice is kept once.
				if (msg.what == 1 && msg.replyTo != null && !_clients.contains(msg.replyTo))
					_clients.add(msg.replyTo);
				else if (msg.what == 2)
					_clients.remove(msg.replyTo);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return _messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Util.appInit(this);
		final Handler main = new Handler(Looper.getMainLooper());
		// Queued behind the job it belongs to. It posts stopSelf(startId) to the main thread, and
		// that call does not stop the service if a newer command has arrived.
		Runnable stop = new Runnable() {
			public void run() {
				main.post(new Runnable() {
					public void run() {
						stopSelf(startId);
					}
				});
			}
		};
		// A null intent or an unknown command stops the service at once.
		String command = intent == null ? null : intent.getStringExtra("command");
		if ("full_sync".equals(command)) {
			queueFullSync(intent.getBooleanExtra("send_percent_complete", false), stop);
		} else if ("sync_item".equals(command)) {
			final int type = intent.getIntExtra("item_type", 0), op = intent.getIntExtra("operation", 0);
			final long itemID = intent.getLongExtra("item_id", -1), accountID = intent.getLongExtra("account_id", -1);
			_worker.execute(new Runnable() {
				public void run() {
					syncItem(type, itemID, accountID, op);
				}
			});
			// Runs on the worker after syncItem returns, so the service stops only once the upload
			// is done.
			_worker.execute(stop);
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** The auto-sync alarm (Util.refreshSystemAlarms) lands here: a full sync without progress. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Util.appInit(context);
			// goAsync keeps the broadcast alive until pending.finish runs after the sync.
			final PendingResult pending = goAsync();
			queueFullSync(false, new Runnable() {
				public void run() {
					pending.finish();
				}
			});
		}
	}

	static void queueFullSync(final boolean sendPercent, final Runnable then) {
		synchronized (Synchronizer.class) {
			_fullSyncsQueued++;
		}
		_worker.execute(new Runnable() {
			public void run() {
				// If fullSync throws a RuntimeException, clients receive DB_ERROR.
				int result = ToodledoInterface.DB_ERROR;
				// Reset for each job; merge and deleteLocal set it when anything comes down.
				_downloaded = false;
				try {
					result = fullSync(sendPercent);
				} catch (RuntimeException e) {
					Util.log("Full sync failed: " + e);
				} finally {
					// The count drops before the result is sent, so isSyncing no longer counts
					// this job when clients hear about it.
					synchronized (Synchronizer.class) {
						_fullSyncsQueued--;
					}
				}
				send(0, result, _downloaded ? 1 : 0);
				then.run();
			}
		});
	}

	private static int fullSync(boolean sendPercent) {
		AccountsDbAdapter accountsDB = new AccountsDbAdapter();
		ArrayList<UTLAccount> accounts = new ArrayList<UTLAccount>();
		Cursor c = accountsDB.getAllAccounts();
		while (c.moveToNext()) {
			UTLAccount a = accountsDB.getUTLAccount(c);
			// Only accounts with sync_service 1 are synced.
			if (a.sync_service == 1)
				accounts.add(a);
		}
		c.close();
		_sendPercent = sendPercent;
		_step = 0;
		// Each account has one step for pending deletes and three passes over the kinds.
		_steps = accounts.size() * (1 + 3 * KINDS.length);
		int result = ToodledoInterface.SUCCESS;
		for (UTLAccount a : accounts) {
			try {
				syncAccount(a);
			} catch (ToodledoInterface.TdException e) {
				Util.log("Sync of account " + a._id + " failed with code " + e.code);
				// A failing account does not stop the others. The result is the last failure code,
				// and SUCCESS only if every account passed.
				result = e.code;
			}
			// Saved even after a failure. last_sync moves only when syncAccount reaches its end,
			// so a failed account fetches the same changes again next time.
			accountsDB.modifyAccount(a);
		}
		return result;
	}

	private static void syncAccount(UTLAccount a) throws ToodledoInterface.TdException {
		SQLiteDatabase db = Util.dbHelper.getWritableDatabase();
		// Every server query and the local change test for kinds without sync_date use this
		// previous sync time.
		long since = a.last_sync;

		PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
		Cursor c = deletes.getPendingDeletes(a._id);
		try {
			while (c.moveToNext()) {
				Kind k = kindOf(0, Util.cString(c, "type"));
				// Rows with an unknown type or a td_id of -1 or less are skipped and stay queued.
				if (k != null && Util.cLong(c, "td_id") > -1) {
					deleteOnServer(a, k, Util.cLong(c, "td_id"));
					// A queue row is removed only after deleteOnServer returns.
					deletes.deletePendingDelete(Util.cLong(c, "_id"));
				}
			}
		} finally {
			c.close();
		}
		progress();

		long start = -1;
		for (Kind k : KINDS) {
			JSONArray gone = ToodledoInterface.getDeleted(a, k.kind, since);
			if (start == -1)
				start = ToodledoInterface.lastServerTime;
			for (int i = 0; gone != null && i < gone.length(); i++) {
				// A server ID with no local row gives -1 and is ignored.
				long localID = localID(k, a._id, gone.optJSONObject(i).optLong("id"));
				if (localID > 0) {
					deleteLocal(k, localID);
					_downloaded = true;
				}
			}
			progress();
		}

		// Items that are already in step with the server after the download.
		HashSet<String> current = new HashSet<String>();
		for (Kind k : KINDS) {
			JSONArray items = ToodledoInterface.getItems(a, k.kind, since);
			for (int i = 0; items != null && i < items.length(); i++)
				merge(db, a, k, items.optJSONObject(i), since, current);
			progress();
		}

		for (Kind k : KINDS) {
			// Upload candidates are rows never sent (td_id -1) or changed since the last exchange:
			// mod_date > sync_date for tasks and notes, mod_date > since for the other kinds.
			c = db.query(k.table, new String[] { "_id" }, "account_id=? and (td_id=-1 or mod_date>" +
				(k.hasSyncDate ? "sync_date)" : "?)"), k.hasSyncDate ? new String[] { Long.toString(a._id) }
				: new String[] { Long.toString(a._id), Long.toString(since) }, null, null, "_id");
			// The IDs are read and the cursor closed before uploading, because upload writes to
			// the same table.
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				ids[i] = c.getLong(0);
			c.close();
			for (long id : ids)
				if (!current.contains(k.table + id))
					upload(db, a, k, id);
			progress();
		}
		// Reached only if every pass succeeded.
		a.last_sync = start;
	}

	/** Applies one server item to the local copy; a local change with a newer mod_date is kept. */
	private static void merge(SQLiteDatabase db, UTLAccount a, Kind k, JSONObject item, long since,
		HashSet<String> current) throws ToodledoInterface.TdException {
		// optLong gives 0 for a missing field.
		long tdID = item.optLong("id"), mod = item.optLong("mod");
		long localID = localID(k, a._id, tdID);
		if (localID > 0) {
			Cursor c = db.query(k.table, new String[] { "mod_date", k.hasSyncDate ? "sync_date" : "mod_date" },
				"_id=?", new String[] { Long.toString(localID) }, null, null, null);
			c.moveToFirst();
			long localMod = c.getLong(0);
			// Local change means mod_date > sync_date for tasks and notes, and mod_date > since
			// for the other kinds.
			boolean changed = k.hasSyncDate ? localMod > c.getLong(1) : localMod > since;
			c.close();
			// Equal mod times mean the same version, so the row is marked current and not
			// uploaded.
			if (localMod == mod)
				current.add(k.table + localID);
			// The local row is kept when both sides are equal, or when it changed locally and is
			// newer. For example, a changed local 500 against server 400 is kept and uploaded in
			// the last pass. A newer local row that is unchanged is still overwritten.
			if (localMod == mod || (changed && localMod > mod))
				return;
		} else {
			// A new server item first gets an empty local row, which is filled below; createLocal
			// throws if the insert fails.
			localID = createLocal(k, a._id);
		}
		ContentValues v = new ContentValues();
		// Only fields present in the item are written, and as strings, so absent fields keep their
		// local value.
		for (String col : k.cols)
			if (item.has(col))
				v.put(col, item.optString(col));
		// Server td_ids are mapped to local IDs, and a reference with no local row becomes 0.
		// Because KINDS lists referred kinds first, folders, contexts and locations are merged
		// before the notes and tasks that refer to them.
		for (int i = 0; i < k.refCols.length; i++)
			if (item.has(k.refCols[i]))
				v.put(k.refCols[i], Math.max(0, localID(kindOf(k.refTypes[i], null), a._id,
					item.optLong(k.refCols[i]))));
		v.put("td_id", tdID);
		// Storing the server's mod makes the next comparison see both sides as equal.
		v.put("mod_date", mod);
		if (k.hasSyncDate)
			v.put("sync_date", mod);
		db.update(k.table, v, "_id=?", new String[] { Long.toString(localID) });
		if (k.type == 1 && item.has("tags"))
			new TasksDbAdapter().setTags(localID, TextUtils.split(item.optString("tags"), ","));
		// Alerts are rescheduled after every merged task or location so they match the new data.
		if (k.type == 1)
			Util.scheduleLocationReminder(new TasksDbAdapter().getTask(localID));
		else if (k.type == 6)
			Util.scheduleLocationReminders(localID);
		current.add(k.table + localID);
		_downloaded = true;
	}

	/** Sends a local item to the server (add or edit), first any item it refers to that the server
	 *  lacks, and stores the server's td_id and mod time. */
	private static void upload(SQLiteDatabase db, UTLAccount a, Kind k, long localID)
		throws ToodledoInterface.TdException {
		Cursor c = db.query(k.table, null, "_id=? and account_id=?", new String[] { Long.toString(localID),
			Long.toString(a._id) }, null, null, null);
		// A row that is missing or belongs to another account has nothing to send.
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String col : k.cols)
			fields.put(col, Util.cString(c, col));
		long tdID = Util.cLong(c, "td_id");
		long[] refs = new long[k.refCols.length];
		for (int i = 0; i < refs.length; i++)
			refs[i] = Util.cLong(c, k.refCols[i]);
		// Closed before tdIDOf, which may upload and write the referenced rows.
		c.close();
		for (int i = 0; i < refs.length; i++)
			fields.put(k.refCols[i], Long.toString(refs[i] == 0 ? 0 : tdIDOf(db, a, kindOf(k.refTypes[i], null),
				refs[i])));
		if (k.type == 1)
			fields.put("tags", TextUtils.join(",", new TasksDbAdapter().getTags(localID)));
		// A td_id of -1 means the item was never sent, so it is added; otherwise it is edited.
		JSONObject item = tdID == -1 ? ToodledoInterface.addItem(a, k.kind, fields)
			: ToodledoInterface.editItem(a, k.kind, tdID, fields);
		// A null reply throws BAD_REPLY and ends this account's sync.
		if (item == null)
			throw new ToodledoInterface.TdException(ToodledoInterface.BAD_REPLY);
		ContentValues v = new ContentValues();
		// The server's mod goes into mod_date (and sync_date), so the row no longer counts as
		// changed.
		v.put("td_id", item.optLong("id"));
		v.put("mod_date", item.optLong("mod"));
		if (k.hasSyncDate)
			v.put("sync_date", item.optLong("mod"));
		db.update(k.table, v, "_id=?", new String[] { Long.toString(localID) });
	}

	private static long tdIDOf(SQLiteDatabase db, UTLAccount a, Kind k, long localID)
		throws ToodledoInterface.TdException {
		// Reads td_id and uploads the item after each read of -1, at most twice, then gives 0. A
		// missing row also gives 0.
		for (int attempt = 0; attempt < 2; attempt++) {
			Cursor c = db.query(k.table, new String[] { "td_id" }, "_id=?", new String[] { Long.toString(localID) },
				null, null, null);
			long tdID = c.moveToFirst() ? c.getLong(0) : 0;
			c.close();
			if (tdID != -1)
				return tdID;
			upload(db, a, k, localID);
		}
		return 0;
	}

	private static void deleteOnServer(UTLAccount a, Kind k, long tdID) throws ToodledoInterface.TdException {
		try {
			ToodledoInterface.deleteItem(a, k.kind, tdID);
		} catch (ToodledoInterface.TdException e) {
			// NOT_FOUND counts as done, since the item is already gone on the server.
			if (e.code != ToodledoInterface.NOT_FOUND)
				throw e;
		}
	}

	static void syncItem(int type, long itemID, long accountID, int operation) {
		Kind k = kindOf(type, null);
		UTLAccount a = new AccountsDbAdapter().getAccount(accountID);
		// An unknown type, a missing or non-Toodledo account, or instant_upload off (default on)
		// skips the job, leaving the change to the full sync.
		if (k == null || a == null || a.sync_service != 1 || !Util.settings.getBoolean("instant_upload", true))
			return;
		try {
			// For a delete, itemID is the server td_id, not a local _id.
			if (operation == 2) {
				deleteOnServer(a, k, itemID);
				PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
				Cursor c = deletes.getPendingDeletes(accountID);
				// Queue rows for this same item are removed, since the delete has already been
				// sent.
				while (c.moveToNext())
					if (k.deleteType.equals(Util.cString(c, "type")) && Util.cLong(c, "td_id") == itemID)
						deletes.deletePendingDelete(Util.cLong(c, "_id"));
				c.close();
			} else {
				upload(Util.dbHelper.getWritableDatabase(), a, k, itemID);
			}
		} catch (ToodledoInterface.TdException e) {
			Util.log("sync_item failed with code " + e.code + "; the next full sync sends it.");
		}
		new AccountsDbAdapter().modifyAccount(a);
	}

	/** The kind with this item_type, or (type 0) with this pending-delete type; null if none. */
	private static Kind kindOf(int type, String deleteType) {
		for (Kind k : KINDS)
			if (k.type == type || k.deleteType.equals(deleteType))
				return k;
		return null;
	}

	/** The local _id of the account's item with this td_id, or -1. */
	private static long localID(Kind k, long accountID, long tdID) {
		Cursor c = Util.dbHelper.getWritableDatabase().query(k.table, new String[] { "_id" },
			"account_id=? and td_id=?", new String[] { Long.toString(accountID), Long.toString(tdID) }, null, null,
			null);
		// -1 when the account has no row with this td_id.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	private static long createLocal(Kind k, long accountID) throws ToodledoInterface.TdException {
		long id = -1;
		switch (k.type) {
			case 1:
				UTLTask t = new UTLTask();
				t.account_id = accountID;
				id = new TasksDbAdapter().addTask(t);
				break;
			case 2:
				UTLNote n = new UTLNote();
				n.account_id = accountID;
				id = new NotesDbAdapter().addNote(n);
				break;
			case 3:
				id = new FoldersDbAdapter().addFolder(-1, accountID, "", false);
				break;
			case 4:
				id = new ContextsDbAdapter().addContext(-1, accountID, "");
				break;
			case 5:
				id = new GoalsDbAdapter().addGoal(-1, accountID, "", false, 0, 0);
				break;
			case 6:
				UTLLocation l = new UTLLocation();
				l.account_id = accountID;
				id = new LocationsDbAdapter().addLocation(l);
				break;
		}
		// An unknown type also leaves -1 and throws.
		if (id == -1)
			throw new ToodledoInterface.TdException(ToodledoInterface.DB_ERROR);
		return id;
	}

	/** Deletes a local item that the server deleted, and clears the references to it. */
	private static void deleteLocal(Kind k, long id) {
		switch (k.type) {
			case 1: new TasksDbAdapter().deleteTask(id); break;
			case 2: new NotesDbAdapter().deleteNote(id); break;
			case 3: new FoldersDbAdapter().deleteFolder(id); break;
			case 4: new ContextsDbAdapter().deleteContext(id); break;
			case 5: new GoalsDbAdapter().deleteGoal(id); break;
			case 6: new LocationsDbAdapter().deleteLocation(id); break;
		}
		// Every column that refers to this kind is set to 0 on rows holding this ID. For example,
		// deleting folder 5 clears folder_id 5 in notes and tasks.
		for (Kind other : KINDS)
			for (int i = 0; i < other.refCols.length; i++)
				if (other.refTypes[i] == k.type) {
					ContentValues v = new ContentValues();
					v.put(other.refCols[i], 0);
					Util.dbHelper.getWritableDatabase().update(other.table, v, other.refCols[i] + "=?",
						new String[] { Long.toString(id) });
				}
	}

	private static void progress() {
		_step++;
		// Integer percent; for example, step 19 of 38 sends 50.
		if (_sendPercent && _steps > 0)
			send(1, _step * 100 / _steps, 0);
	}

	private static void send(int what, int arg1, int arg2) {
		synchronized (_clients) {
			for (Iterator<Messenger> it = _clients.iterator(); it.hasNext();) {
				try {
					it.next().send(Message.obtain(null, what, arg1, arg2));
				} catch (RemoteException e) {
					// A client that cannot be reached is dropped from the list.
					it.remove();
				}
			}
		}
	}
}
