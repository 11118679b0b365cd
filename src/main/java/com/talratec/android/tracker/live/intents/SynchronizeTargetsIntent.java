/*
 * Builds target-synchronization requests for LiveService, all sharing one action; the five
 * constructors differ only in which extras they set, so the receiver distinguishes request kinds
 * by which extras are present.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;

import java.util.ArrayList;

public class SynchronizeTargetsIntent extends Intent {

	/**
	 * Sync content is sent as a string; the modified-id list is added only when non-null, and
	 * requestAsync is always false here.
	 */
	public SynchronizeTargetsIntent(Context packageContext,
			String syncContentAsString,
			ArrayList<Integer> arrayListModifiedTargets) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
		putExtra("syncContent", syncContentAsString);
		if (null != arrayListModifiedTargets) {
			putExtra("modiedTargetIds", arrayListModifiedTargets);
		}
		putExtra("requestAsync", false);
	}

	public SynchronizeTargetsIntent(Context packageContext,
			ArrayList<Integer> arrayList) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
		// The String cast is needed because a bare null would match several putExtra overloads and
		// not compile.
		putExtra("syncContent", (String) null);
		putExtra("modiedTargetIds", arrayList);
		putExtra("requestAsync", false);
		// Only this constructor sets hasStaticContent, pairing a null sync string with the id
		// list.
		putExtra("hasStaticContent", true);
	}

	public SynchronizeTargetsIntent(Context packageContext, int iGroupId) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
		putExtra("syncContent", (String) null);
		// -1 means no group
		if (-1 != iGroupId)
			putExtra("groupId", iGroupId);
	}

	/**
	 * Bare request with the action only, so every extra the receiver reads falls back to its
	 * default.
	 */
	public SynchronizeTargetsIntent(Context packageContext) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
	}



	public SynchronizeTargetsIntent(Context packageContext,
			Boolean bFullSyncEnforced) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
		putExtra("syncContent", (String) null);
		// Because bFullSyncEnforced is a Boolean object, this call binds to the Serializable
		// overload of putExtra rather than the boolean one.
		putExtra("zerosync", bFullSyncEnforced);
	}

}
